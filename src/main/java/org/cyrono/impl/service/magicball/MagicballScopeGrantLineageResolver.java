/*
 * Walks a scope grant and its sourceGrantId ancestors up to the root. The first, or leaf, grant is
 * checked against the caller's expected gate, bundle and target scope. Each ancestor must share
 * the leaf's gate and bundle and must target exactly the source scope of its child. resolutionKind
 * selects the label and the failure codes used for leaf failures, while ancestor failures use
 * fixed source_grant_* codes. On success, the output holds the leaf attributes, the root source
 * scope and the hop count; on failure, the same map also gets failureCode and a message.
 */
package org.cyrono.impl.service.magicball;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public final class MagicballScopeGrantLineageResolver {
    private MagicballScopeGrantLineageResolver() { }

    /**
     * Maps each resolution kind to a message label and to the failure codes for leaf-level
     * problems. install differs from quota and consume only in reporting install_bundle_mismatch,
     * and grant_delegation uses the source_grant_* codes throughout.
     */
    private static final Map<String, Map<String, String>> LINEAGE_CONFIG_MAP = Map.of(
            "install", Map.of(
                    "label", "install resolution",
                    "leafMissing", "scope_grant_missing",
                    "leafRevoked", "grant_revoked",
                    "leafExpired", "grant_expired",
                    "leafNotActive", "grant_suspended",
                    "leafGateMismatch", "scope_grant_missing",
                    "leafBundleMismatch", "install_bundle_mismatch",
                    "leafTargetMismatch", "scope_grant_missing"),
            "quota", Map.of(
                    "label", "quota resolution",
                    "leafMissing", "scope_grant_missing",
                    "leafRevoked", "grant_revoked",
                    "leafExpired", "grant_expired",
                    "leafNotActive", "grant_suspended",
                    "leafGateMismatch", "scope_grant_missing",
                    "leafBundleMismatch", "scope_grant_missing",
                    "leafTargetMismatch", "scope_grant_missing"),
            "consume", Map.of(
                    "label", "consume resolution",
                    "leafMissing", "scope_grant_missing",
                    "leafRevoked", "grant_revoked",
                    "leafExpired", "grant_expired",
                    "leafNotActive", "grant_suspended",
                    "leafGateMismatch", "scope_grant_missing",
                    "leafBundleMismatch", "scope_grant_missing",
                    "leafTargetMismatch", "scope_grant_missing"),
            "grant_delegation", Map.of(
                    "label", "delegation",
                    "leafMissing", "source_grant_missing",
                    "leafRevoked", "source_grant_revoked",
                    "leafExpired", "source_grant_expired",
                    "leafNotActive", "source_grant_not_active",
                    "leafGateMismatch", "source_grant_gate_mismatch",
                    "leafBundleMismatch", "source_grant_bundle_mismatch",
                    "leafTargetMismatch", "source_grant_scope_mismatch"));

    public static Map<String, Object> resolve(ExecutionContext ec) {
        Map<String, Object> in = ec.getContext();
        Map<String, Object> out = new LinkedHashMap<>();
        String expectedGrantId = (String) in.get("grantId");
        String resolutionKind = (String) in.get("resolutionKind");
        String expectedGateId = (String) in.get("expectedGateId");
        String expectedBundleId = (String) in.get("expectedBundleId");
        String expectedTargetScopeType = (String) in.get("expectedTargetScopeType");
        String expectedTargetScopeId = (String) in.get("expectedTargetScopeId");
        // Accepts a Boolean or any value whose string form parses; for example, "TRUE" gives true,
        // while a missing value becomes "null" and gives false.
        Object enforceValue = in.get("enforceActiveLineage");
        boolean enforceActiveLineage = enforceValue instanceof Boolean b
                ? b.booleanValue()
                : Boolean.parseBoolean(String.valueOf(enforceValue));
        Timestamp now = ec.getUser().getNowTimestamp();
        // Any kind other than the four configured keys is rejected before any grant lookup.
        Map<String, String> config = LINEAGE_CONFIG_MAP.get(resolutionKind);
        if (config == null) {
            return rejected(ec, out, "grant_chain_unsupported",
                    "resolutionKind " + resolutionKind + " is outside the current lineage truth boundary");
        }

        // Tracks the grant ids already walked so that a cyclic sourceGrantId chain is caught
        // instead of looping forever.
        Set<String> visitedIds = new LinkedHashSet<>();
        EntityValue leafGrant = null;
        int hopCount = 0;
        String currentGrantId = expectedGrantId;
        String currentTargetScopeType = expectedTargetScopeType;
        String currentTargetScopeId = expectedTargetScopeId;
        // The walk stops at the first grant whose sourceGrantId is null or empty; that grant is
        // the root. With no grantId input, the loop never runs and the result is just
        // lineageHopCount 0.
        while (present(currentGrantId)) {
            hopCount++;
            // For example, in the chain A to B to A, the third hop fails to add A again and the
            // chain is rejected as grant_chain_unsupported.
            if (!visitedIds.add(currentGrantId)) {
                return rejected(ec, out, "grant_chain_unsupported",
                        "grant " + expectedGrantId + " re-enters an ancestor cycle");
            }
            EntityValue currentGrant = ec.getEntity().find("magicball.identity.MagicballScopeGrant")
                    .condition("grantId", currentGrantId).one();
            if (currentGrant == null) {
                // A missing leaf uses the resolution kind's code, while a missing ancestor is
                // always source_grant_missing.
                String failureCode = hopCount == 1
                        ? String.valueOf(config.get("leafMissing"))
                        : "source_grant_missing";
                String detail = hopCount == 1
                        ? "grant " + expectedGrantId + " is missing for " + config.get("label")
                        : "sourceGrantId " + currentGrantId + " is missing in grant " + expectedGrantId +
                                " ancestor chain for " + config.get("label");
                return rejected(ec, out, failureCode, detail);
            }
            if (leafGrant == null) {
                leafGrant = currentGrant;
                // The gate is compared only when expectedGateId is given, but the bundle is always
                // compared, so a null expectedBundleId matches only a null bundleId. The target
                // scope is checked only when expectedTargetScopeType is present, and then both its
                // type and id must match.
                if (present(expectedGateId) && !Objects.equals(currentGrant.get("gateId"), expectedGateId)) {
                    return rejected(ec, out, String.valueOf(config.get("leafGateMismatch")),
                            "grant " + expectedGrantId + " does not belong to gate " + expectedGateId +
                                    " for " + config.get("label"));
                }
                if (!Objects.equals(currentGrant.get("bundleId"), expectedBundleId)) {
                    return rejected(ec, out, String.valueOf(config.get("leafBundleMismatch")),
                            "grant " + expectedGrantId + " does not authorize bundle " + expectedBundleId +
                                    " for " + config.get("label"));
                }
                if (present(expectedTargetScopeType)
                        && (!Objects.equals(currentGrant.get("targetScopeType"), expectedTargetScopeType)
                        || !Objects.equals(currentGrant.get("targetScopeId"), expectedTargetScopeId))) {
                    return rejected(ec, out, String.valueOf(config.get("leafTargetMismatch")),
                            "grant " + expectedGrantId + " does not authorize targetScope " +
                                    expectedTargetScopeType + ":" + expectedTargetScopeId +
                                    " for " + config.get("label"));
                }
                // The leaf's gate, source scope and owner and quota fields are recorded once, at
                // the first hop.
                out.put("lineageGrantGateId", currentGrant.get("gateId"));
                out.put("lineageLeafGrantSourceScopeType", currentGrant.get("sourceScopeType"));
                out.put("lineageLeafGrantSourceScopeId", currentGrant.get("sourceScopeId"));
                out.put("lineageGrantBillingOwnerRef", currentGrant.get("billingOwnerRef"));
                out.put("lineageGrantQuotaOwnerRef", currentGrant.get("quotaOwnerRef"));
                out.put("lineageGrantGrantedQuota", currentGrant.get("grantedQuota"));
            } else {
                if (!Objects.equals(currentGrant.get("gateId"), leafGrant.get("gateId"))) {
                    return rejected(ec, out, "source_grant_gate_mismatch",
                            "sourceGrantId " + currentGrant.get("grantId") + " does not belong to gate " +
                                    leafGrant.get("gateId"));
                }
                if (!Objects.equals(currentGrant.get("bundleId"), leafGrant.get("bundleId"))) {
                    return rejected(ec, out, "source_grant_bundle_mismatch",
                            "sourceGrantId " + currentGrant.get("grantId") + " does not authorize bundle " +
                                    leafGrant.get("bundleId"));
                }
                // Links the chain: an ancestor's target scope must equal the source scope of the
                // grant below it. For example, a leaf with source scope ORG:o1 needs a parent that
                // targets ORG:o1.
                if (!Objects.equals(currentGrant.get("targetScopeType"), currentTargetScopeType)
                        || !Objects.equals(currentGrant.get("targetScopeId"), currentTargetScopeId)) {
                    return rejected(ec, out, "source_grant_scope_mismatch",
                            "sourceGrantId " + currentGrant.get("grantId") + " delegated target " +
                                    currentGrant.get("targetScopeType") + ":" + currentGrant.get("targetScopeId") +
                                    " does not match child sourceScope " +
                                    currentTargetScopeType + ":" + currentTargetScopeId);
                }
            }
            // Each hop is checked for revoked status first, then for expiry, then for anything
            // other than active. For example, a grant marked MbScopeGrantActive whose
            // effectiveThru is before now fails as expired, and a null effectiveThru never
            // expires.
            if (enforceActiveLineage) {
                String label = hopCount == 1 ? "grant " + currentGrant.get("grantId")
                        : "sourceGrantId " + currentGrant.get("grantId");
                String statusId = (String) currentGrant.get("statusId");
                if ("MbScopeGrantRevoked".equals(statusId)) {
                    String failureCode = hopCount == 1 ? String.valueOf(config.get("leafRevoked")) : "source_grant_revoked";
                    return rejected(ec, out, failureCode, label + " is revoked for " + config.get("label"));
                }
                Timestamp effectiveThru = (Timestamp) currentGrant.get("effectiveThru");
                if ("MbScopeGrantExpired".equals(statusId) || (effectiveThru != null && effectiveThru.before(now))) {
                    String failureCode = hopCount == 1 ? String.valueOf(config.get("leafExpired")) : "source_grant_expired";
                    return rejected(ec, out, failureCode, label + " is expired for " + config.get("label"));
                }
                if (!"MbScopeGrantActive".equals(statusId)) {
                    String failureCode = hopCount == 1 ? String.valueOf(config.get("leafNotActive")) : "source_grant_not_active";
                    return rejected(ec, out, failureCode, label + " is not active for " + config.get("label"));
                }
            }
            // These fields are overwritten on each hop, so after the loop they hold the root
            // grant's source scope.
            out.put("lineageRootSourceScopeType", currentGrant.get("sourceScopeType"));
            out.put("lineageRootSourceScopeId", currentGrant.get("sourceScopeId"));
            // Moves up one level, and the grant's source scope becomes the target that its parent
            // must match.
            currentTargetScopeType = (String) currentGrant.get("sourceScopeType");
            currentTargetScopeId = (String) currentGrant.get("sourceScopeId");
            currentGrantId = (String) currentGrant.get("sourceGrantId");
        }

        // Counts every grant that was checked; for example, a leaf with two ancestors gives 3.
        out.put("lineageHopCount", hopCount);
        return out;
    }

    private static boolean present(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Writes failureCode and the message into the same output map, so any lineage fields already
     * recorded, such as the leaf attributes, stay in the failure result.
     */
    private static Map<String, Object> rejected(ExecutionContext ec, Map<String, Object> out, String failureCode, String reason) {
        String message = "MagicBall resolveMagicballScopeGrantLineage rejected: " + reason + "; system remains fail-close.";
        out.put("failureCode", failureCode);
        out.put("lineageFailureMessage", message);
        ec.getMessage().addError(message);
        return out;
    }
}
