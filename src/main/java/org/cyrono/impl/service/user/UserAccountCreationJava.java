/*
 * Registers a user account from the values in the execution context. It rejects mismatched
 * passwords and any username or email already stored, then builds the record, stores a salted hash
 * instead of the plain password, and saves it. Each failure adds an error message and returns an
 * empty map, so callers must check the messages rather than expect an exception.
 */
package org.cyrono.impl.service.user;

import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;

/** Creates a {@code cyrono.security.UserAccount} with a salted password hash after checking that the username and
 * email address are not already in use. */
public final class UserAccountCreationJava {
    private UserAccountCreationJava() {}

    public static Map<String, Object> createUserAccount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();

        String username = str(c.get("username"));
        String password = str(c.get("newPassword"));
        String verify = str(c.get("newPasswordVerify"));
        // A missing username or a missing password field is treated as a mismatch and gets the
        // same error.
        if (username == null || password == null || verify == null || !password.equals(verify)) {
            ec.getMessage().addError("New Password and New Password Verify do not match");
            return Map.of();
        }

        // The cache is bypassed so that an account created moments ago is still found as a
        // duplicate.
        if (!ec.getEntity().find("cyrono.security.UserAccount").condition("username", username).useCache(false).list().isEmpty()) {
            ec.getMessage().addError("Username [" + username + "] is already in use. Please choose another.");
            return Map.of();
        }
        String email = str(c.get("emailAddress"));
        // Email uniqueness is checked only when an email address was given.
        if (email != null && !ec.getEntity().find("cyrono.security.UserAccount").condition("emailAddress", email).useCache(false).list().isEmpty()) {
            ec.getMessage().addError("Email " + email + " is already in use.");
            return Map.of();
        }

        EntityValue ua = ec.getEntity().makeValue("cyrono.security.UserAccount");
        // Every context entry is copied first, and then the identity fields are overwritten, so a
        // userId passed in is cleared before a sequenced one is assigned.
        ua.setAll(c);
        ua.set("username", username);
        ua.set("partyId", c.get("partyId"));
        ua.set("userId", null);
        ua.setSequencedIdPrimary();
        // hash password with a random salt
        String salt = ExecutionContextFactoryImpl.getRandomSalt();
        ExecutionContextFactoryImpl ecfi = (ExecutionContextFactoryImpl) ec.getFactory();
        ua.set("currentPassword", ecfi.getSimpleHash(password, salt));
        ua.set("passwordSalt", salt);
        ua.set("passwordHashType", ecfi.getPasswordHashType());
        ua.set("passwordBase64", "N");
        ua.set("passwordSetDate", ec.getUser().getNowTimestamp());

        // set defaults not passed in
        if (c.get("userFullName") != null) ua.set("userFullName", c.get("userFullName"));
        // Flags the caller leaves out default to N.
        ua.set("requirePasswordChange", c.getOrDefault("requirePasswordChange", "N"));
        ua.set("disabled", c.getOrDefault("disabled", "N"));

        ua.create();
        return Map.of("userId", ua.get("userId"));
    }

    /**
     * Turns any non-null value into its string form and passes null through.
     */
    private static String str(Object o) { return o == null ? null : String.valueOf(o); }
}
