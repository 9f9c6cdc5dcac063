/*
 * Counts requests per identity in fixed windows and refuses requests over the quota; a new window
 * starts at the first request after the previous window has lapsed.
 */
package org.cyrono.api;

import java.util.concurrent.ConcurrentHashMap;

/** Fixed one-minute window request counter per caller identity; thread-safe. */
public class RateLimiter {
    private static final long WINDOW_MS = 60_000L;
    /** Key used for a null identity, so all such callers share one quota. */
    private static final String ANONYMOUS = "";

    private final int requestsPerMinute;
    /**
     * Holds one Window per identity key; a window is replaced once its minute has passed.
     */
    private final ConcurrentHashMap<String, Window> windows = new ConcurrentHashMap<>();

    public RateLimiter(int requestsPerMinute) {
        this.requestsPerMinute = requestsPerMinute;
    }

    /**
     * Counts a request for the identity and returns true while it is within its per-minute quota;
     * returns false, without counting, once the quota is used up.
     */
    public boolean checkAndRecord(String identity) {
        String key = identity == null ? ANONYMOUS : identity;
        long now = System.currentTimeMillis();
        // The one-element array lets the compute lambda report its decision, because a lambda
        // cannot assign a local variable.
        boolean[] allowed = new boolean[1];
        // compute runs atomically for each key, so the check and the increment cannot interleave
        // between threads on the same identity.
        windows.compute(key, (k, window) -> {
            // Example with a quota of 2: requests at 0 ms and 10 ms pass, one at 20 ms is refused,
            // and one at 60000 ms starts a new window and passes.
            if (window == null || now - window.start >= WINDOW_MS) window = new Window(now);
            // With a quota of zero or less, every request is refused.
            if (window.count < requestsPerMinute) {
                window.count++;
                allowed[0] = true;
            }
            return window;
        });
        return allowed[0];
    }

    private static final class Window {
        final long start;
        int count;

        Window(long start) {
            this.start = start;
        }
    }
}
