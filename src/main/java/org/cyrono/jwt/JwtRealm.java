/*
 * Lets Shiro authenticate BearerTokens by handing them to JwtUtil.validateToken and using the
 * returned user id as principal, then builds authorization from the UserGroupMember and
 * UserGroupPermission entities whose date ranges cover the current time. Both lookups skip entity
 * authorization.
 */
package org.cyrono.jwt;

import java.sql.Timestamp;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.BearerToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/**
 * Shiro realm for Bearer JWTs: the token is checked by JwtUtil (its signature is the
 * credential) and the principal is the user id. Roles are the user's effective groups and
 * permissions those groups' permissions.
 */
public class JwtRealm extends AuthorizingRealm {

    public JwtRealm() {
        // Only BearerToken is accepted, which makes the cast in doGetAuthenticationInfo hold.
        setAuthenticationTokenClass(BearerToken.class);
        // The credential check happens in doGetAuthenticationInfo, so the matcher accepts whatever
        // info that method returns.
        setCredentialsMatcher(new AllowAllCredentialsMatcher());
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        BearerToken bearer = (BearerToken) token;
        // The token's host serves as the client IP for the optional IP binding.
        JwtUtil.ValidationResult result = JwtUtil.validateToken(bearer.getToken(), bearer.getHost());
        if (!result.isValid()) throw new AuthenticationException(result.getMessage());
        return new SimpleAuthenticationInfo(result.getUserId(), bearer.getToken(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        ExecutionContextFactory ecf = Cyrono.getExecutionContextFactory();
        Object userId = getAvailablePrincipal(principals);
        // Without a factory or principal the subject has no roles or permissions.
        if (ecf == null || userId == null) return info;
        ExecutionContext ec = ecf.getExecutionContext();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (EntityValue member : ec.getEntity().find("cyrono.security.UserGroupMember")
                .condition("userId", userId.toString()).disableAuthz().list()) {
            // A membership outside its date range gives neither the role nor that group's
            // permissions.
            if (!effective(member, now)) continue;
            String groupId = member.getString("userGroupId");
            info.addRole(groupId);
            for (EntityValue permission : ec.getEntity().find("cyrono.security.UserGroupPermission")
                    .condition("userGroupId", groupId).disableAuthz().list()) {
                if (effective(permission, now)) info.addStringPermission(permission.getString("userPermissionId"));
            }
        }
        return info;
    }

    private static boolean effective(EntityValue value, Timestamp now) {
        Timestamp from = value.getTimestamp("fromDate");
        Timestamp thru = value.getTimestamp("thruDate");
        // The range is half-open: valid from fromDate inclusive up to thruDate exclusive, and a
        // null bound is open. E.g. a thruDate of 10:00 counts at 09:59 but not at 10:00.
        return (from == null || !now.before(from)) && (thru == null || now.before(thru));
    }
}
