/*
 * Administers user accounts for the REST layer. listUsers opens its own context to build a
 * filtered page. The three write operations validate input, then hand a callback to withAccount.
 * withAccount opens a context with authorization disabled, starts a transaction and reads the
 * account for update. It commits or rolls back depending on whether the callback's map carries an
 * "error" key. Every opened context is released in finally, and exceptions inside the work come
 * back as error maps.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.rest.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin user management over cyrono.security.UserAccount: list, enable/disable, password reset,
 * and the current user's locale. Results never carry password fields; failures are
 * {@code {error:true, errorCode, errorMessage}} maps.
 */
public class UserManagementService {
    private static final Logger logger = LoggerFactory.getLogger(UserManagementService.class);
    private static final String USER_ACCOUNT = "cyrono.security.UserAccount";

    private final ExecutionContextFactory ecf;

    public UserManagementService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Pages accounts ordered by username. The keyword matches username, email address or full
     * name; status "active"/"N" keeps enabled accounts and "disabled"/"inactive"/"Y" disabled ones.
     */
    public Map<String, Object> listUsers(int pageIndex, int pageSize, String keyword, String status) {
        // The null factory is checked before a context is opened, so nothing needs releasing.
        if (ecf == null) return unavailable();
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Ordering by username keeps paging stable, and useCache(false) reads current values.
            EntityFind find = ec.getEntity().find(USER_ACCOUNT).useCache(false).orderBy("username");
            CommercialListQuerySupport.addContainsAny(ec, find, keyword, "username", "emailAddress", "userFullName");
            // Status is trimmed and uppercased, so " active " matches ACTIVE. A null or blank
            // status adds no filter.
            String normalized = status == null ? "" : status.trim().toUpperCase(Locale.ROOT);
            switch (normalized) {
                case "" -> { }
                // The enabled filter keeps every account whose disabled value is not "Y".
                case "ACTIVE", "ENABLED", "N" -> find.condition("disabled", EntityCondition.NOT_EQUAL, "Y");
                case "DISABLED", "INACTIVE", "Y" -> find.condition("disabled", "Y");
                default -> {
                    // This returns from inside the try, so finally still restores authorization
                    // and destroys the context.
                    return error("VALIDATION_ERROR", "Unknown status: " + status.trim());
                }
            }
            CommercialListQuerySupport.Page page = CommercialListQuerySupport.execute(find, pageIndex, pageSize);
            List<Map<String, Object>> data = new ArrayList<>();
            for (EntityValue account : page.rows()) data.add(userRow(account));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", data);
            result.put("pageIndex", page.pageIndex());
            result.put("pageSize", page.pageSize());
            result.put("totalCount", page.totalCount());
            result.put("totalPages", page.totalPages());
            return result;
        } catch (Exception e) {
            logger.error("Error listing users", e);
            return error("INTERNAL_ERROR", "Failed to list users: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** Disables an enabled account or enables a disabled one; administrator accounts cannot be disabled. */
    public Map<String, Object> toggleUserStatus(String userId) {
        return withAccount(userId, (ec, account) -> {
            // Only "Y" counts as disabled. An account with a null or other value is treated as
            // enabled, so toggling disables it.
            boolean disabled = "Y".equals(account.getString("disabled"));
            if (disabled) {
                account.set("disabled", "N");
                account.set("disabledDateTime", null);
                // Re-enabling clears the disabled timestamp and resets the failed-login counter to
                // 0.
                account.set("successiveFailedLogins", 0);
            } else {
                // The administrator check runs only when disabling. Enabling an administrator
                // account is always allowed.
                if (isAdministrator(ec, account.getString("userId"))) {
                    // The error map makes withAccount roll back. No update has been issued at this
                    // point.
                    return error("FORBIDDEN", "Administrator accounts cannot be disabled");
                }
                account.set("disabled", "Y");
                account.set("disabledDateTime", ec.getUser().getNowTimestamp());
            }
            // The update runs before userRow, so the returned row shows the values just written.
            account.update();
            return userRow(account);
        });
    }

    public Map<String, Object> resetPassword(String userId, String newPassword) {
        // A missing or blank password is rejected before any context or transaction is opened.
        if (newPassword == null || newPassword.isBlank()) return error("VALIDATION_ERROR", "newPassword is required");
        return withAccount(userId, (ec, account) -> {
            // setPassword changes the locked account row. The update stores it inside
            // withAccount's transaction, and the result leaves out every password value.
            PasswordSupport.setPassword(ec, account, newPassword);
            account.update();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("userId", account.getString("userId"));
            result.put("username", account.getString("username"));
            result.put("passwordReset", Boolean.TRUE);
            return result;
        });
    }

    /** Stores the {@code locale} preference of the user authenticated on the current request. */
    public Map<String, Object> updateCurrentUserLocale(String locale) {
        if (locale == null || locale.isBlank()) return error("VALIDATION_ERROR", "locale is required");
        // Underscores are turned into hyphens because forLanguageTag reads hyphenated tags. For
        // example, "en_US" becomes "en-US" with language "en". A tag whose language part does not
        // parse gives an empty language and is rejected.
        Locale parsed = Locale.forLanguageTag(locale.trim().replace('_', '-'));
        if (parsed.getLanguage().isEmpty()) return error("VALIDATION_ERROR", "Invalid locale: " + locale.trim());
        // The user comes from the current request, not from an argument, so a caller can only set
        // its own locale.
        String userId = RequestContext.currentUserId();
        if (userId == null || userId.isBlank()) return error("AUTHENTICATION_REQUIRED", "No current user");
        // The trimmed original text is stored, not the normalized tag, so "en_US" is saved as
        // "en_US".
        String value = locale.trim();
        // withAccount is used to confirm that the account exists and to provide the transaction.
        // The account row itself is not changed here.
        return withAccount(userId, (ec, account) -> {
            AuthService.storePreference(ec, userId, "locale", value);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("userId", userId);
            result.put("locale", value);
            return result;
        });
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private interface AccountWork {
        /**
         * Callback contract: a returned map containing an "error" key makes withAccount roll back,
         * and any other map is committed.
         */
        Map<String, Object> run(ExecutionContext ec, EntityValue account);
    }

    private Map<String, Object> withAccount(String userId, AccountWork work) {
        // userId is validated before the factory check, so a missing id is reported even when the
        // service is unavailable.
        if (userId == null || userId.isBlank()) return error("VALIDATION_ERROR", "userId is required");
        if (ecf == null) return unavailable();
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        // began records whether begin reported starting a transaction. Commit and rollback happen
        // only in that case.
        boolean began = false;
        try {
            began = ec.getTransaction().begin(null);
            EntityValue account = ec.getEntity().find(USER_ACCOUNT).condition("userId", userId.trim())
                    .useCache(false).forUpdate(true).one();
            Map<String, Object> result = account == null
                    ? error("RESOURCE_NOT_FOUND", "User not found: " + userId.trim())
                    : work.run(ec, account);
            if (began) {
                // Refusals such as FORBIDDEN and not-found roll back, so nothing the callback set
                // is kept.
                if (result.containsKey("error")) ec.getTransaction().rollback("User update refused", null);
                else ec.getTransaction().commit();
            }
            // This point is reached only after commit or rollback returns. If commit throws, began
            // is still true and the catch block rolls back.
            began = false;
            return result;
        } catch (Exception e) {
            if (began) ec.getTransaction().rollback("User update failed", e);
            logger.error("User update failed for {}", userId, e);
            return error("INTERNAL_ERROR", "User update failed: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private static boolean isAdministrator(ExecutionContext ec, String userId) {
        // The time comes from the user context and is taken once, so all memberships are judged
        // against the same moment.
        java.sql.Timestamp now = ec.getUser().getNowTimestamp();
        for (EntityValue member : ec.getEntity().find("cyrono.security.UserGroupMember")
                .condition("userId", userId).useCache(false).list()) {
            String groupId = member.getString("userGroupId");
            // Only the two groups "ADMIN" and "ADMIN_ADV" count as administrator groups, and
            // memberships in any other group are skipped.
            if (!"ADMIN".equals(groupId) && !"ADMIN_ADV".equals(groupId)) continue;
            java.sql.Timestamp from = member.getTimestamp("fromDate");
            java.sql.Timestamp thru = member.getTimestamp("thruDate");
            // fromDate is inclusive and thruDate exclusive. A membership starting exactly now is
            // active, while one whose thruDate equals now has already ended. A null on either side
            // leaves that end open.
            if ((from == null || !now.before(from)) && (thru == null || now.before(thru))) return true;
        }
        return false;
    }

    private static Map<String, Object> userRow(EntityValue account) {
        // A null or unexpected disabled value is reported as "N" and "ACTIVE", matching how
        // toggleUserStatus reads it.
        boolean disabled = "Y".equals(account.getString("disabled"));
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("userId", account.getString("userId"));
        row.put("username", account.getString("username"));
        row.put("emailAddress", account.getString("emailAddress"));
        row.put("userFullName", account.getString("userFullName"));
        row.put("partyId", account.getString("partyId"));
        row.put("disabled", disabled ? "Y" : "N");
        row.put("status", disabled ? "DISABLED" : "ACTIVE");
        row.put("disabledDateTime", account.getTimestamp("disabledDateTime"));
        return row;
    }

    private static Map<String, Object> unavailable() {
        return error("SERVICE_UNAVAILABLE", "User management is unavailable");
    }

    /**
     * A LinkedHashMap keeps error, errorCode and errorMessage in that order in the response.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", Boolean.TRUE);
        result.put("errorCode", code);
        result.put("errorMessage", message);
        return result;
    }
}
