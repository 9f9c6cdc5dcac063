/*
 * Holds the login state of one execution context in fields. The login methods look up a
 * cyrono.security.UserAccount with authorization checks turned off. On success setUser records the
 * account, userId and username and clears the cached group set, which getUserGroupIdSet reloads on
 * first use. Web logins also put the userId into the HTTP session. Group memberships, permissions
 * and login keys are valid only within fromDate and thruDate, judged against getNowTimestamp,
 * which honours any effective time set on the context. Period ranges are built with a Calendar in
 * the user's time zone and locale.
 */
package org.cyrono.impl.context;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.util.SimpleByteSource;
import org.cyrono.context.UserFacade;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/**
 * The user of one execution context: login by password, login key or internally by username,
 * anonymous login, the user's groups and permissions (through cyrono.security.UserGroupMember and
 * UserGroupPermission), preferences, locale, time zone and the effective time.
 */
public class UserFacadeImpl implements UserFacade {
    private static final String USER_ACCOUNT = "cyrono.security.UserAccount";
    /** The HTTP session attribute that keeps the userId of a web login for the later requests of the session. */
    public static final String SESSION_USER_ID = "cyronoUserId";

    private final ExecutionContextImpl eci;
    private String userId = null;
    private String username = null;
    /**
     * The account row as read at login; later changes to it in the database do not show up here.
     */
    private EntityValue userAccount = null;
    /**
     * Lazy cache of the user's group ids, where null means not loaded yet; setUser and logoutUser
     * reset it.
     */
    private Set<String> userGroupIdSet = null;
    private boolean loggedInAnonymous = false;
    /**
     * When set, the time that every "now" in this class uses, so memberships and periods can be
     * judged as of another moment.
     */
    private Timestamp effectiveTime = null;
    /**
     * Set only through the package-private setter that RequestLocaleScope uses, and it wins over
     * the request locale.
     */
    private Locale localeOverride = null;
    /**
     * getContext returns this live map, so callers write into it directly.
     */
    private final Map<String, Object> userContext = new HashMap<>();
    /**
     * Preferences kept in memory when no user is logged in. They last as long as this object, and
     * after a login they still answer keys that have no stored preference.
     */
    private final Map<String, String> sessionPreferences = new HashMap<>();

    public UserFacadeImpl(ExecutionContextImpl eci) { this.eci = eci; }

    // ========== login and logout ==========

    /**
     * Checks the password against the account's stored hash. On a failure an error is added to
     * the messages and, for a wrong password, the failed-login count of the account goes up.
     */
    @Override
    public boolean loginUser(String username, String password) {
        if (username == null || username.isEmpty()) {
            eci.getMessage().addError("No username specified");
            return false;
        }
        if (password == null || password.isEmpty()) {
            eci.getMessage().addError("No password specified");
            return false;
        }
        // Checks run in order: the account exists, is not disabled, the password matches, no
        // password change is pending, and no second factor is pending. The first failure ends the
        // login with no user set.
        EntityValue account = findAccountByUsername(username);
        if (account == null) {
            eci.getMessage().addError("No account found for username " + username);
            return false;
        }
        if ("Y".equals(account.get("disabled"))) {
            eci.getMessage().addError("Account for username " + username + " is disabled");
            return false;
        }

        // A non-empty salt is handed to Shiro as the bytes of its string; without one the hash is
        // checked unsalted.
        Object salt = account.get("passwordSalt");
        SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(username, account.get("currentPassword"),
                salt != null && !salt.toString().isEmpty() ? new SimpleByteSource(salt.toString()) : null, "cyronoRealm");
        // An account with no stored password never matches; the matcher is chosen by the account's
        // hash type and whether the stored hash is Base64.
        boolean matches = account.get("currentPassword") != null && eci.ecfi.getCredentialsMatcher(
                (String) account.get("passwordHashType"), "Y".equals(account.get("passwordBase64")))
                .doCredentialsMatch(new UsernamePasswordToken(username, password), info);
        if (!matches) {
            // Counted in a new transaction, so the increment is kept even when the caller's
            // transaction rolls back after this failed login.
            eci.getService().sync().name("org.cyrono.impl.UserServices.increment#UserAccountFailedLogins")
                    .parameter("userId", account.get("userId")).requireNewTransaction(true).disableAuthz().call();
            eci.getMessage().addError("Password incorrect for username " + username);
            return false;
        }

        Map<String, Object> session = eci.getWeb() != null ? eci.getWeb().getSessionAttributes() : null;
        // The password was right but must be changed; the session flag marks this for the web
        // layer, and the user stays logged out.
        if ("Y".equals(account.get("requirePasswordChange"))) {
            if (session != null) session.put("cyronoPasswordChangeRequired", Boolean.TRUE);
            eci.getMessage().addError("Password change required for username " + username);
            return false;
        }
        // The second-factor check is made only for web logins, so without a session a correct
        // password logs straight in.
        if (session != null) {
            Map<String, Object> factorOut = eci.getService().sync()
                    .name("org.cyrono.impl.UserServices.get#UserAuthcFactorRequired")
                    .parameter("userId", account.get("userId")).disableAuthz().call();
            if (factorOut != null && Boolean.TRUE.equals(factorOut.get("secondFactorRequired"))) {
                session.put("cyronoAuthcFactorRequired", Boolean.TRUE);
                // The username is kept so a later second-factor step knows whose login to finish.
                session.put("cyronoPreAuthcUsername", username);
                return false;
            }
        }

        Object failed = account.get("successiveFailedLogins");
        // The failed-login counter is reset only when above zero, which avoids an update on every
        // normal login.
        if (failed instanceof Number n && n.longValue() > 0L) {
            // disableAuthz reports whether authorization was already off, so the finally block
            // re-enables it only when this method turned it off, and a caller's disabled state
            // survives.
            boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
            try { account.set("successiveFailedLogins", 0L).update(); }
            finally { if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz(); }
        }
        setUser(account);
        // Stored after setUser, so the session gets the new userId.
        if (session != null) session.put(SESSION_USER_ID, userId);
        return true;
    }

    /**
     * Logs in the user of an unexpired cyrono.security.UserLoginKey whose stored hash is the
     * login-key hash of the given raw key.
     */
    @Override
    public boolean loginUserKey(String loginKey) {
        if (loginKey == null || loginKey.isEmpty()) {
            eci.getMessage().addError("No login key specified");
            return false;
        }
        // The raw key is hashed with an empty salt, so a given key always gives the same hash and
        // can be matched by equality in the query.
        String hashedKey = eci.ecfi.getSimpleHash(loginKey, "", eci.ecfi.getLoginKeyHashType(), false);
        Timestamp now = getNowTimestamp();
        boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
        try {
            EntityList keys = eci.getEntity().find("cyrono.security.UserLoginKey")
                    .condition("loginKey", hashedKey).useCache(false).disableAuthz().list();
            for (EntityValue key : keys) {
                // Keys outside their validity window are skipped, and the first valid one decides.
                if (!effective(key, now)) continue;
                EntityValue account = eci.getEntity().find(USER_ACCOUNT).condition("userId", key.get("userId"))
                        .useCache(false).disableAuthz().one();
                // A missing or disabled account behind a valid key fails the login without trying
                // further keys.
                if (account == null || "Y".equals(account.get("disabled"))) break;
                setUser(account);
                return true;
            }
        } finally {
            if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz();
        }
        eci.getMessage().addError("Login key not valid");
        return false;
    }

    /** Logs in the account with this username without checking credentials. */
    public boolean internalLoginUser(String username) { return internalLoginUser(username, true); }

    /** As {@link #internalLoginUser(String)}; the flag marks a web login, kept in the HTTP session of a web request. */
    public boolean internalLoginUser(String username, boolean updateVisit) {
        if (username == null || username.isEmpty()) {
            eci.getMessage().addError("No username specified");
            return false;
        }
        EntityValue account = findAccountByUsername(username);
        if (account == null) {
            eci.getMessage().addError("No account found for username " + username);
            return false;
        }
        setUser(account);
        // Unlike loginUser, this checks no disabled flag, password change or second factor.
        if (updateVisit && eci.getWeb() != null) eci.getWeb().getSessionAttributes().put(SESSION_USER_ID, userId);
        return true;
    }

    /** With no user logged in, marks the context as logged in anonymously; true when it did. */
    @Override
    public boolean loginAnonymousIfNoUser() {
        // Does nothing when a user is logged in or the anonymous flag is already set, so only the
        // first call returns true.
        if (userId == null && !loggedInAnonymous) {
            loggedInAnonymous = true;
            return true;
        }
        return false;
    }

    public boolean isLoggedInAnonymous() { return loggedInAnonymous; }

    @Override
    public void logoutUser() {
        // The effective time, locale override, user context and in-memory preferences all survive
        // logout.
        userId = null;
        username = null;
        userAccount = null;
        userGroupIdSet = null;
        loggedInAnonymous = false;
        // Invalidating a session that is already invalid throws IllegalStateException, which is
        // ignored so logout still completes.
        if (eci.getWeb() != null && eci.getWeb().getSession() != null) {
            try { eci.getWeb().getSession().invalidate(); } catch (IllegalStateException ignored) { }
        }
    }

    private EntityValue findAccountByUsername(String username) {
        boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
        try {
            // useCache(false) reads the row fresh, so a password or disabled flag changed a moment
            // ago counts at once.
            return eci.getEntity().find(USER_ACCOUNT).condition("username", username).useCache(false).disableAuthz().one();
        } finally {
            if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz();
        }
    }

    private void setUser(EntityValue account) {
        userAccount = account;
        userId = (String) account.get("userId");
        username = (String) account.get("username");
        // The cached groups belong to the previous user, so they are dropped and reloaded on next
        // use.
        userGroupIdSet = null;
        loggedInAnonymous = false;
    }

    // ========== user, groups and permissions ==========

    @Override public String getUserId() { return userId; }
    @Override public String getUsername() { return username; }
    @Override public EntityValue getUserAccount() { return userAccount; }
    @Override public String getVisitId() { return null; }

    @Override
    public String getClientIp() {
        HttpServletRequest request = eci.getWeb() != null ? eci.getWeb().getRequest() : null;
        return request == null ? null : request.getRemoteAddr();
    }

    /** The ids of the groups the user is a member of now. */
    public Set<String> getUserGroupIdSet(String userId) {
        // A LinkedHashSet keeps query order and drops repeat memberships in the same group.
        Set<String> groups = new LinkedHashSet<>();
        // No user means an empty set, never null.
        if (userId == null) return groups;
        Timestamp now = getNowTimestamp();
        boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
        try {
            for (EntityValue member : eci.getEntity().find("cyrono.security.UserGroupMember").condition("userId", userId)
                    .useCache(false).disableAuthz().list()) {
                if (effective(member, now)) groups.add((String) member.get("userGroupId"));
            }
        } finally {
            if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz();
        }
        return groups;
    }

    public Set<String> getUserGroupIdSet() {
        // Loaded once per login, so memberships that start or end later in this context's life are
        // not seen until setUser or logoutUser resets the cache.
        if (userGroupIdSet == null) userGroupIdSet = getUserGroupIdSet(userId);
        return userGroupIdSet;
    }

    @Override
    public boolean isInGroup(String userGroupId) {
        return userGroupId != null && getUserGroupIdSet().contains(userGroupId);
    }

    /** True when one of the user's groups holds the permission now. */
    @Override
    public boolean hasPermission(String userPermissionId) {
        if (userId == null || userPermissionId == null || userPermissionId.isEmpty()) return false;
        Set<String> groups = getUserGroupIdSet();
        // A user with no groups has no permissions, so the query is skipped.
        if (groups.isEmpty()) return false;
        Timestamp now = getNowTimestamp();
        boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
        try {
            // Loads every grant of this permission and filters them by the user's groups in
            // memory.
            for (EntityValue perm : eci.getEntity().find("cyrono.security.UserGroupPermission")
                    .condition("userPermissionId", userPermissionId).useCache(false).disableAuthz().list()) {
                if (groups.contains((String) perm.get("userGroupId")) && effective(perm, now)) return true;
            }
        } finally {
            if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz();
        }
        return false;
    }

    /** fromDate is inclusive and thruDate exclusive; a missing bound is open. */
    private static boolean effective(EntityValue value, Timestamp now) {
        Object from = value.get("fromDate");
        Object thru = value.get("thruDate");
        // Example: fromDate 10:00 and thruDate 12:00 are in effect at 10:00 and at 11:59 but not
        // at 12:00. A value that is not a Date counts as a missing bound.
        return (!(from instanceof Date f) || !now.before(f)) && (!(thru instanceof Date t) || now.before(t));
    }

    // ========== preferences ==========

    /** The user's cyrono.security.UserPreference value, or one set earlier in this context. */
    @Override
    public String getPreference(String preferenceKey) {
        if (preferenceKey == null) return null;
        if (userId != null) {
            boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
            try {
                EntityValue pref = eci.getEntity().find("cyrono.security.UserPreference").condition("userId", userId)
                        .condition("preferenceKey", preferenceKey).useCache(false).disableAuthz().one();
                // A stored preference wins over one set in memory before login.
                if (pref != null) return (String) pref.get("preferenceValue");
            } finally {
                if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz();
            }
        }
        // With no user, or no stored row, the in-memory value is returned, which may be null.
        return sessionPreferences.get(preferenceKey);
    }

    /** Stores the preference for the logged-in user, or for this context only when there is none. */
    @Override
    public void setPreference(String preferenceKey, String preferenceValue) {
        if (preferenceKey == null) return;
        if (userId == null) {
            sessionPreferences.put(preferenceKey, preferenceValue);
            return;
        }
        boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
        try {
            // createOrUpdate both creates a first value and overwrites an existing one, so
            // setPreference never needs to check first.
            EntityValue pref = eci.getEntity().makeValue("cyrono.security.UserPreference");
            pref.set("userId", userId).set("preferenceKey", preferenceKey).set("preferenceValue", preferenceValue);
            pref.createOrUpdate();
        } finally {
            if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz();
        }
    }

    // ========== locale, time zone and time ==========

    /** The request locale scope's locale, else the web request's, else the JVM default. */
    @Override
    public Locale getLocale() {
        if (localeOverride != null) return localeOverride;
        HttpServletRequest request = eci.getWeb() != null ? eci.getWeb().getRequest() : null;
        // Falls through to the JVM default when there is no web request.
        if (request != null && request.getLocale() != null) return request.getLocale();
        return Locale.getDefault();
    }

    /** Sets the locale that {@link #getLocale()} reports, null to drop it; returns the previous one. */
    Locale setLocaleOverride(Locale locale) {
        Locale previous = localeOverride;
        localeOverride = locale;
        return previous;
    }

    public TimeZone getTimeZone() { return TimeZone.getDefault(); }

    @Override
    public Map<String, Object> getContext() { return userContext; }

    @Override
    public Timestamp getNowTimestamp() {
        // Returns a new Timestamp on every call, so callers can change it without moving the
        // effective time.
        return effectiveTime != null ? new Timestamp(effectiveTime.getTime()) : new Timestamp(System.currentTimeMillis());
    }

    @Override
    public Calendar getNowCalendar() {
        // A new Calendar on every call, so callers may change it freely.
        Calendar cal = Calendar.getInstance(getTimeZone(), getLocale());
        cal.setTimeInMillis(getNowTimestamp().getTime());
        return cal;
    }

    /** A new calendar at the user's now, time zone and locale, free for the caller to change. */
    public Calendar getCalendarSafe() { return getNowCalendar(); }

    @Override
    public void setEffectiveTime(Timestamp effectiveTime) { this.effectiveTime = effectiveTime; }

    // ========== period ranges ==========

    /** [start, end) of the period (day, week, month, quarter, year) holding now, moved by offset periods. */
    @Override
    public ArrayList<Timestamp> getPeriodRange(String period, String poffset) {
        // A null or blank offset means the current period, and text that is not a number throws
        // NumberFormatException.
        int offset = poffset == null || poffset.isBlank() ? 0 : Integer.parseInt(poffset.trim());
        return periodRange(period, offset, getNowTimestamp());
    }

    /** As above with the offset from "offset" (or "poffset") and the base time from "thruDate" or "date". */
    @Override
    public ArrayList<Timestamp> getPeriodRange(String period, Map<String, Object> inputFieldMap) {
        Object offsetObj = inputFieldMap == null ? null : inputFieldMap.get("offset");
        if (offsetObj == null && inputFieldMap != null) offsetObj = inputFieldMap.get("poffset");
        // A Number is cut to an int, and any other value is parsed from its trimmed text, so " -1
        // " gives -1.
        int offset = offsetObj instanceof Number n ? n.intValue()
                : offsetObj == null || offsetObj.toString().isBlank() ? 0 : Integer.parseInt(offsetObj.toString().trim());
        Object base = inputFieldMap == null ? null : inputFieldMap.get("thruDate");
        if (base == null && inputFieldMap != null) base = inputFieldMap.get("date");
        // Any java.util.Date, including java.sql.Date and Timestamp, sets the base; a value of any
        // other type falls back to now.
        Timestamp baseTime = base instanceof Date d ? new Timestamp(d.getTime()) : getNowTimestamp();
        return periodRange(period, offset, baseTime);
    }

    @Override
    public List<Timestamp> getPeriodRange(String period, int offset, Date sqlDate) {
        return periodRange(period, offset, sqlDate != null ? new Timestamp(sqlDate.getTime()) : getNowTimestamp());
    }

    private ArrayList<Timestamp> periodRange(String period, int offset, Timestamp base) {
        Calendar cal = Calendar.getInstance(getTimeZone(), getLocale());
        cal.setTimeInMillis(base.getTime());
        // Truncated to midnight first, so every period starts at 00:00 in the user's time zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String p = period == null ? "day" : period.toLowerCase(Locale.ROOT);
        int field;
        int amount = 1;
        switch (p) {
            // Moves to the locale's first day of the week containing the base.
            case "week" -> { cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek()); field = Calendar.WEEK_OF_YEAR; }
            case "month" -> { cal.set(Calendar.DAY_OF_MONTH, 1); field = Calendar.MONTH; }
            case "quarter" -> {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // The quarter start comes from integer division: month 7, which is August since
                // months count from 0, gives 7/3*3 = 6, July.
                cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) / 3) * 3);
                field = Calendar.MONTH;
                amount = 3;
            }
            case "year" -> { cal.set(Calendar.DAY_OF_YEAR, 1); field = Calendar.YEAR; }
            // Null and any unrecognised period both count as a day.
            default -> field = Calendar.DAY_OF_MONTH;
        }
        // The offset counts whole periods, and a quarter steps three months, so offset -1 from a
        // base in month 7 starts three months before that quarter's first month.
        cal.add(field, offset * amount);
        Timestamp start = new Timestamp(cal.getTimeInMillis());
        // The end is one period after the start and is exclusive: for a day, offset 0 at 14:30
        // gives that day's 00:00 and the next day's 00:00.
        cal.add(field, amount);
        ArrayList<Timestamp> range = new ArrayList<>(2);
        range.add(start);
        range.add(new Timestamp(cal.getTimeInMillis()));
        return range;
    }
}
