/*
 * Checks and sets UserAccount passwords by hashing with the factory's simple-hash routine. matches
 * recomputes a hash from the candidate password using the account's stored salt, hash type and
 * base64 flag, then compares it to currentPassword. setPassword writes a fresh random salt, the
 * factory's current hash type and the new hash. It also clears the password-change flag and the
 * failed-login count, and leaves saving to the caller.
 */
package org.cyrono.rest.service;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;

/** Checks and sets UserAccount passwords the way UserAccountCreationJava stores them. */
final class PasswordSupport {
    private PasswordSupport() {
    }

    /** True when the password hashes to the account's stored hash with its salt and hash type. */
    static boolean matches(ExecutionContext ec, EntityValue account, String password) {
        String stored = account.getString("currentPassword");
        if (stored == null || password == null) return false;
        ExecutionContextFactoryImpl ecfi = (ExecutionContextFactoryImpl) ec.getFactory();
        String salt = account.getString("passwordSalt");
        String hashType = account.getString("passwordHashType");
        // A missing salt hashes with an empty string and a missing hash type falls back to the
        // factory default, so accounts without these fields can still match.
        String hash = ecfi.getSimpleHash(password, salt == null ? "" : salt,
                hashType == null ? ecfi.getPasswordHashType() : hashType, "Y".equals(account.getString("passwordBase64")));
        return stored.equals(hash);
    }

    /** Sets a new salted hash on the account (not saved). */
    static void setPassword(ExecutionContext ec, EntityValue account, String password) {
        ExecutionContextFactoryImpl ecfi = (ExecutionContextFactoryImpl) ec.getFactory();
        String salt = ExecutionContextFactoryImpl.getRandomSalt();
        account.set("currentPassword", ecfi.getSimpleHash(password, salt));
        account.set("passwordSalt", salt);
        account.set("passwordHashType", ecfi.getPasswordHashType());
        // Recorded as N so that matches later recomputes with the same base64 flag this hash was
        // made with.
        account.set("passwordBase64", "N");
        account.set("passwordSetDate", ec.getUser().getNowTimestamp());
        account.set("requirePasswordChange", "N");
        account.set("successiveFailedLogins", 0);
    }
}
