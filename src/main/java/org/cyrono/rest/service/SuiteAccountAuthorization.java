/*
 * Checks user accounts and group permissions by reading the security entities directly, with
 * caching and authorization checks turned off for each query. hasPermission requires isActive and
 * a non-blank permission id. It then walks the user's group memberships and accepts either an
 * administrator group, when the caller allows that, or an effective group permission row.
 * Memberships and permissions pass through the same date window in effective.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.Instant;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/**
 * Suite-own authorization helper that checks accounts and group permissions directly.
 */
public final class SuiteAccountAuthorization {

  private SuiteAccountAuthorization() {}

  public static boolean isActive(ExecutionContext ec, String userId) {
    if (userId == null || userId.isBlank()) {
      return false;
    }

    EntityValue account = ec.getEntity().find("cyrono.security.UserAccount")
        .condition("userId", userId)
        .useCache(false).disableAuthz().one();
    // A missing account counts as inactive, and so does a disabled flag of exactly "Y". A null
    // flag or any other value counts as active.
    return account != null && !"Y".equals(account.getString("disabled"));
  }

  public static boolean hasPermission(
      ExecutionContext ec,
      String userId,
      String userPermissionId,
      boolean administratorGroupsImplyPermissions) {
    if (!isActive(ec, userId) || userPermissionId == null || userPermissionId.isBlank()) {
      return false;
    }

    // One instant is taken so that every membership and permission in this call is judged against
    // the same time.
    Timestamp now = Timestamp.from(Instant.now());
    EntityList memberships = ec.getEntity().find("cyrono.security.UserGroupMember")
        .condition("userId", userId)
        .useCache(false).disableAuthz().list();
    for (EntityValue membership : memberships) {
      if (!effective(membership, now)) {
        continue;
      }

      String groupId = membership.getString("userGroupId");
      if (administratorGroupsImplyPermissions
          && ("ADMIN".equals(groupId) || "ADMIN_ADV".equals(groupId))) {
        return true;
      }

      EntityList permissions = ec.getEntity().find("cyrono.security.UserGroupPermission")
          .condition("userGroupId", groupId)
          .condition("userPermissionId", userPermissionId)
          .useCache(false).disableAuthz().list();
      for (EntityValue permission : permissions) {
        if (effective(permission, now)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean effective(EntityValue value, Timestamp now) {
    Timestamp from = value.getTimestamp("fromDate");
    Timestamp thru = value.getTimestamp("thruDate");
    // The window is half-open: a row from 10:00 thru 12:00 is effective at 10:00 but not at 12:00,
    // and a null bound is open-ended.
    return (from == null || !now.before(from)) && (thru == null || now.before(thru));
  }
}
