/*
 * Puts a locale override on the context's user for the length of a try-with-resources block. The
 * constructor installs the override and keeps the one it replaced, and close puts that one back,
 * so nested scopes unwind in order.
 */
package org.cyrono.impl.context;

import java.util.Locale;

import org.cyrono.context.ExecutionContext;

/**
 * Makes a request's locale the user's locale on one execution context for a try block, without
 * storing it as a preference; close restores the locale in effect before.
 */
public class RequestLocaleScope implements AutoCloseable {
    private final UserFacadeImpl user;
    private final Locale previous;

    public RequestLocaleScope(ExecutionContext ec, Locale locale) {
        // A null context, or a user that is not a UserFacadeImpl, leaves user null, so neither the
        // constructor nor close touches any locale.
        this.user = ec != null && ec.getUser() instanceof UserFacadeImpl ufi ? ufi : null;
        this.previous = user != null && locale != null ? user.setLocaleOverride(locale) : null;
    }

    @Override
    public void close() {
        if (user != null) user.setLocaleOverride(previous);
    }
}
