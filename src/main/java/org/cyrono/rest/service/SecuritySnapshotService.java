/*
 * Reports how many records each security entity holds by handing SnapshotCounts a fixed
 * key-to-entity table under the snapshot name "security". The service keeps no state besides the
 * factory and builds a fresh result on every call.
 */
package org.cyrono.rest.service;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContextFactory;

/**
 * Read-only counts of the security configuration: authorization and velocity rules, accounts,
 * groups and permissions; no per-user data. The factory may be null; the snapshot is then a
 * SERVICE_UNAVAILABLE error.
 */
public class SecuritySnapshotService {
    /**
     * Keys become the summary keys. Together with their entity names they also form the entities
     * map, and the LinkedHashMap keeps this order in both.
     */
    private static final Map<String, String> COUNTED = new LinkedHashMap<>();
    static {
        COUNTED.put("artifactAuthzRuleCount", "cyrono.security.ArtifactAuthz");
        COUNTED.put("artifactTarpitRuleCount", "cyrono.security.ArtifactTarpit");
        COUNTED.put("tarpitLockCount", "cyrono.security.ArtifactTarpitLock");
        COUNTED.put("artifactGroupCount", "cyrono.security.ArtifactGroup");
        COUNTED.put("artifactGroupMemberCount", "cyrono.security.ArtifactGroupMember");
        COUNTED.put("userAccountCount", "cyrono.security.UserAccount");
        COUNTED.put("userGroupCount", "cyrono.security.UserGroup");
        COUNTED.put("userGroupMemberCount", "cyrono.security.UserGroupMember");
        COUNTED.put("userPermissionCount", "cyrono.security.UserPermission");
        COUNTED.put("userGroupPermissionCount", "cyrono.security.UserGroupPermission");
    }

    private final ExecutionContextFactory ecf;

    public SecuritySnapshotService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    public Map<String, Object> getSecuritySnapshot() {
        // A factory that was null at construction is passed along as is, and SnapshotCounts turns
        // it into the SERVICE_UNAVAILABLE error.
        return SnapshotCounts.snapshot(ecf, "security", COUNTED);
    }
}
