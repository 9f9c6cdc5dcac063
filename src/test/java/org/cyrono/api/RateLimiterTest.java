/*
 * Checks that a RateLimiter with a limit of 2 allows two calls for an identity and refuses the
 * third, that another identity has its own count, and that null is counted as one key of its own
 * with the same limit.
 */
package org.cyrono.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RateLimiterTest {
    @Test
    void quotaIsPerIdentityAndNullIsOneSharedKey() {
        RateLimiter limiter = new RateLimiter(2);
        assertTrue(limiter.checkAndRecord("a"));
        assertTrue(limiter.checkAndRecord("a"));
        assertFalse(limiter.checkAndRecord("a"));
        assertTrue(limiter.checkAndRecord("b"));
        assertTrue(limiter.checkAndRecord(null));
        assertTrue(limiter.checkAndRecord(null));
        assertFalse(limiter.checkAndRecord(null));
    }
}
