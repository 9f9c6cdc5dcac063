/*
 * Answers who is acting and when: it logs users in and out, checks permissions and group
 * membership, stores preferences and supplies the time used as now.
 */
package org.cyrono.context;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyrono.entity.EntityValue;

/**
 * The current user: login and logout, account, groups and permissions, preferences, locale and
 * the effective "now" time.
 */
public interface UserFacade {
    Locale getLocale();
    Map<String, Object> getContext();

    /** Now, or the effective time when one was set. */
    Timestamp getNowTimestamp();
    Calendar getNowCalendar();
    void setEffectiveTime(Timestamp effectiveTime);

    /** From and thru timestamps of a period ("day", "week", "month", ...) shifted by offset periods. */
    ArrayList<Timestamp> getPeriodRange(String period, String poffset);
    /**
     * For example, getPeriodRange("day", "0") gives the from and thru of the current day, and an
     * offset of "-1" gives the previous day; the other overloads take the offset from a map or as
     * an int with a date.
     */
    ArrayList<Timestamp> getPeriodRange(String period, Map<String, Object> inputFieldMap);
    List<Timestamp> getPeriodRange(String period, int offset, Date sqlDate);

    String getPreference(String preferenceKey);
    void setPreference(String preferenceKey, String preferenceValue);

    /**
     * Each login method returns true when a user ends up logged in; loginUserKey uses a key
     * instead of a username and password.
     */
    boolean loginUser(String username, String password);
    boolean loginUserKey(String loginKey);
    boolean loginAnonymousIfNoUser();
    void logoutUser();

    boolean hasPermission(String userPermissionId);
    boolean isInGroup(String userGroupId);

    String getUserId();
    String getUsername();
    EntityValue getUserAccount();
    String getVisitId();
    String getClientIp();
}
