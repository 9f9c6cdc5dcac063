/*
 * Builds JSON-style response maps for a MagicBall login and session API: it issues WebAuthn
 * passkey registration and login options, verifies and revokes sessions through an identity
 * service, and turns a verified session proof into per-action permissions for internal
 * applications. Every public method returns a LinkedHashMap that carries either "success": true or
 * "error": true with errorCode and errorMessage, so callers branch on those flags rather than on
 * exceptions. Authorization runs authorizeSessionProofAction, then exchangeSessionProof, then
 * verifySessionProof, and finally resolvePlatformCapabilityDecision, which merges active scope
 * grants on top of a read-and-preview baseline. Each backend step opens its own ExecutionContext
 * from the shared factory and destroys it before returning. The passkey completion, step-up,
 * recovery and migration methods check their input and then return an error map naming what they
 * are blocked on.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/**
 * MagicBall auth/session orchestration facade: passkey options, session proof
 * verification and exchange, revocation, and pending step-up, recovery and
 * migration contracts.
 */
public class MagicballAuthSessionService {

    /**
     * Passed with a verb and a noun to ec.getService().name(...), so the session calls are this
     * name plus "verify"/"SessionProof" or "revoke"/"Session".
     */
    private static final String IDENTITY_SERVICE_NAME = "MagicballIdentityServices";
    /**
     * Entities read by resolvePlatformCapabilityDecision: scope grants are searched by account
     * scope, bundle and active status, and each grant's gateId is then looked up in the
     * entitlement gate entity.
     */
    private static final String MAGICBALL_SCOPE_GRANT_ENTITY = "magicball.identity.MagicballScopeGrant";
    private static final String MAGICBALL_ENTITLEMENT_GATE_ENTITY = "magicball.identity.MagicballEntitlementGate";
    /**
     * One SecureRandom shared by all instances and threads; it only fills the 32-byte WebAuthn
     * challenges.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Shared mapper used only to parse grantPolicyJson into plain Maps, Lists and scalars for
     * token collection.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The only app key and the two capability ids that resolveInternalApplicationPermissions
     * accepts; any other pair makes exchangeSessionProof answer FORBIDDEN before the session proof
     * is checked.
     */
    private static final String CUSTOMER_ORDER_APP_KEY = "customer-order-demo";
    private static final String CUSTOMER_ORDER_STANDARD_REVIEW_CAPABILITY = "customer-order.standard-order-review";
    private static final String CUSTOMER_ORDER_SHIPMENT_RISK_CAPABILITY = "customer-order.order-linked-shipment-risk";

    /**
     * Source of a fresh ExecutionContext per backend call; it may be null, in which case verify
     * and revoke return SERVICE_UNAVAILABLE and platform lookups fall back to the baseline grant.
     */
    private final ExecutionContextFactory ecf;

    public MagicballAuthSessionService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Builds WebAuthn creation options without any backend call. Only magicballId is required;
     * rpId and rpName fall back to fixed defaults, displayName and username to magicballId itself.
     * A supplied credentialId becomes the single excludeCredentials entry, otherwise that list is
     * empty. The challenge is fresh per call and is not stored here.
     */
    public Map<String, Object> issuePasskeyRegistrationOptions(Map<String, Object> body) {
        // A null body is treated as an empty immutable map so the field reads below never throw;
        // the same guard opens every public method that takes a body.
        Map<String, Object> request = body == null ? Map.of() : body;
        String magicballId = text(request.get("magicballId"));
        if (magicballId.isEmpty()) return validationError("magicballId is required");
        String rpId = firstNonBlank(text(request.get("rpId")), "magicball.local");
        String rpName = firstNonBlank(text(request.get("rpName")), "MagicBall");
        String displayName = firstNonBlank(text(request.get("displayName")), magicballId);
        String username = firstNonBlank(text(request.get("username")), magicballId);
        String credentialId = text(request.get("credentialId"));

        // okResult appends "success": true after these pairs, so the contract fields come first in
        // the serialized map.
        Map<String, Object> result = okResult(
                "contractVersion", "magicball-webauthn/v1",
                "webauthnOperation", "register-passkey",
                "contractStatus", "challenge-issued",
                "completionRoute", "/api/v1/magicball/auth/passkeys/registration/complete",
                "blockedOn", "webauthn_attestation_verifier");
        // timeout is in milliseconds (120000 is two minutes), and user.id is the URL-safe Base64
        // of magicballId's UTF-8 bytes rather than the raw id.
        Map<String, Object> publicKeyOptions = map(
                "challenge", randomChallenge(),
                "timeout", 120000,
                "rp", map("id", rpId, "name", rpName),
                "user", map("id", encodeUserHandle(magicballId), "name", username, "displayName", displayName),
                "pubKeyCredParams", List.of(
                        map("type", "public-key", "alg", -7),
                        map("type", "public-key", "alg", -257)),
                "authenticatorSelection", map("residentKey", "preferred", "userVerification", "preferred"),
                "attestation", "none",
                "excludeCredentials", credentialId.isEmpty() ? List.of() : List.of(map("type", "public-key", "id", credentialId)));
        result.put("magicballId", magicballId);
        result.put("publicKeyCredentialCreationOptions", publicKeyOptions);
        return result;
    }

    /**
     * Validates magicballId and then always returns the WEBAUTHN_ATTESTATION_VERIFIER_PENDING
     * error map with blockedOn and the contract fields; nothing else in the body is read.
     */
    public Map<String, Object> confirmPasskeyRegistration(Map<String, Object> body) {
        Map<String, Object> request = body == null ? Map.of() : body;
        String magicballId = text(request.get("magicballId"));
        if (magicballId.isEmpty()) return validationError("magicballId is required");
        return pendingError("WEBAUTHN_ATTESTATION_VERIFIER_PENDING",
                "MagicBall passkey registration complete route is frozen, but attestation verifier orchestration is not wired yet.",
                "webauthn_attestation_verifier",
                "contractVersion", "magicball-webauthn/v1",
                "webauthnOperation", "register-passkey",
                "contractStatus", "orchestration-pending",
                "blockerType", "orchestration",
                "magicballId", magicballId);
    }

    /**
     * Login counterpart of issuePasskeyRegistrationOptions: the same magicballId check, rpId
     * default and fresh challenge, but a supplied credentialId fills allowCredentials instead of
     * excluding it. An empty allowCredentials lets any discoverable credential for the rpId
     * answer, as WebAuthn defines.
     */
    public Map<String, Object> issuePasskeyAuthenticationOptions(Map<String, Object> body) {
        Map<String, Object> request = body == null ? Map.of() : body;
        String magicballId = text(request.get("magicballId"));
        if (magicballId.isEmpty()) return validationError("magicballId is required");
        String rpId = firstNonBlank(text(request.get("rpId")), "magicball.local");
        String credentialId = text(request.get("credentialId"));

        Map<String, Object> result = okResult(
                "contractVersion", "magicball-webauthn/v1",
                "webauthnOperation", "login-with-passkey",
                "contractStatus", "challenge-issued",
                "completionRoute", "/api/v1/magicball/auth/passkeys/authentication/complete",
                "blockedOn", "webauthn_assertion_verifier");
        Map<String, Object> publicKeyOptions = map(
                "challenge", randomChallenge(),
                "timeout", 120000,
                "rpId", rpId,
                "userVerification", "preferred",
                "allowCredentials", credentialId.isEmpty() ? List.of() : List.of(map("type", "public-key", "id", credentialId)));
        result.put("magicballId", magicballId);
        result.put("publicKeyCredentialRequestOptions", publicKeyOptions);
        return result;
    }

    /**
     * As with registration, only magicballId is checked before the fixed
     * WEBAUTHN_ASSERTION_VERIFIER_PENDING error map is returned.
     */
    public Map<String, Object> confirmPasskeyAuthentication(Map<String, Object> body) {
        Map<String, Object> request = body == null ? Map.of() : body;
        String magicballId = text(request.get("magicballId"));
        if (magicballId.isEmpty()) return validationError("magicballId is required");
        return pendingError("WEBAUTHN_ASSERTION_VERIFIER_PENDING",
                "MagicBall passkey authentication complete route is frozen, but assertion verifier orchestration is not wired yet.",
                "webauthn_assertion_verifier",
                "contractVersion", "magicball-webauthn/v1",
                "webauthnOperation", "login-with-passkey",
                "contractStatus", "orchestration-pending",
                "blockerType", "orchestration",
                "magicballId", magicballId);
    }

    /**
     * Checks that sessionId and both proof fields are non-blank, then asks the identity service to
     * verify and bind them. A result flagged error is translated by asServiceError; otherwise the
     * backend fields are copied into a magicball-session/v1 snapshot with status
     * "session-proof-verified". Every path yields either a success map or an error map and never
     * null, so callers only need to test the error flag.
     */
    public Map<String, Object> verifySessionProof(String sessionId, Map<String, Object> body) {
        if (isBlank(sessionId)) return validationError("sessionId is required");
        Map<String, Object> request = body == null ? Map.of() : body;
        String proofKeyId = text(request.get("sessionProofKeyId"));
        String proofThumbprint = text(request.get("sessionProofThumbprint"));
        if (proofKeyId.isEmpty()) return validationError("sessionProofKeyId is required");
        if (proofThumbprint.isEmpty()) return validationError("sessionProofThumbprint is required");

        // The context is created only after validation, so early returns never leave one behind;
        // once created, the finally block always destroys it.
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) return errorResult("SERVICE_UNAVAILABLE", "ExecutionContext is unavailable");
        try {
            // Makes the service call run under some user; when the context has no user object at
            // all, the call proceeds without this step.
            if (ec.getUser() != null) ec.getUser().loginAnonymousIfNoUser();
            // proofBindingStatusId defaults to "MbSessionProofBound" unless the body names another
            // status.
            Map<String, Object> params = map(
                    "sessionId", sessionId,
                    "sessionProofKeyId", proofKeyId,
                    "sessionProofThumbprint", proofThumbprint,
                    "proofBindingStatusId", firstNonBlank(text(request.get("proofBindingStatusId")),
                            "MbSessionProofBound"));
            // The call is synchronous, and failure is read from the returned map's error flag;
            // thrown exceptions are handled separately below.
            Map<String, Object> serviceResult = ec.getService().sync()
                    .name(IDENTITY_SERVICE_NAME, "verify", "SessionProof")
                    .parameters(params)
                    .call();
            Map<String, Object> error = asServiceError(serviceResult);
            if (error != null) return error;
            Map<String, Object> result = sessionSnapshot("session-proof-verified", serviceResult);
            result.put("sessionId", sessionId);
            return result;
        } catch (Exception e) {
            return errorResult("INTERNAL_ERROR", "Failed to verify MagicBall session proof: " + e.getMessage());
        } finally {
            ec.destroy();
        }
    }

    /**
     * Turns a session proof into an internal-application bridge for one appKey and capabilityId.
     * The static permission table is checked first, so unsupported pairs are rejected with
     * FORBIDDEN without any backend call. The proof is verified next, and only then are platform
     * grants resolved for the proof's partyId. The can* flags come from the platform grant, not
     * from permissionDecision, which only names the permission id behind each action;
     * canOpenContent is always true once the proof verifies.
     */
    public Map<String, Object> exchangeSessionProof(String sessionId, Map<String, Object> body) {
        if (isBlank(sessionId)) return validationError("sessionId is required");
        Map<String, Object> request = body == null ? Map.of() : body;
        String appKey = text(request.get("appKey"));
        String capabilityId = text(request.get("capabilityId"));
        if (appKey.isEmpty()) return validationError("appKey is required");
        if (capabilityId.isEmpty()) return validationError("capabilityId is required");
        Map<String, Object> permissionDecision = resolveInternalApplicationPermissions(appKey, capabilityId);
        if (permissionDecision.isEmpty()) {
            return errorResult("FORBIDDEN", "Unsupported internal application capability: " + appKey + " / " + capabilityId);
        }

        // The whole request body is passed on, so sessionProofKeyId, sessionProofThumbprint and
        // proofBindingStatusId must be in the same body as appKey and capabilityId.
        Map<String, Object> proof = verifySessionProof(sessionId, request);
        // The proof's error map is returned unchanged, so callers see the identity service's own
        // errorCode and failureCode.
        if (proof != null && Boolean.TRUE.equals(proof.get("error"))) return proof;
        Map<String, Object> platformPermissionDecision = resolvePlatformCapabilityDecision(sessionId, proof, appKey, capabilityId);
        // asMap yields an empty map when grants is missing, and granted() then reports false for
        // every action instead of failing.
        Map<String, Object> permissionGrant = asMap(platformPermissionDecision.get("grants"));
        Map<String, Object> result = okResult(
                "contractVersion", "magicball-internal-application-bridge/v1",
                "contractStatus", "internal-application-session-bound",
                "sessionId", sessionId,
                "appKey", appKey,
                "capabilityId", capabilityId,
                "bridgeSessionKind", "business-backend",
                "canOpenContent", true,
                "canAttemptProtectedData", granted(permissionGrant, "read"),
                "canPreviewWriteback", granted(permissionGrant, "previewWriteback"),
                "canWrite", granted(permissionGrant, "write"),
                "canApprove", granted(permissionGrant, "approve"),
                "canAdmin", granted(permissionGrant, "admin"),
                "permissionDecision", permissionDecision,
                "permissionGrant", permissionGrant,
                "platformPermissionDecision", platformPermissionDecision,
                "cyronoPermissionDecision", resolveCyronoPermissionDecision(permissionDecision, permissionGrant),
                "permissionBoundary", "Session Proof 基线只授予受保护读取和预览回写；写入、审批和管理动作必须由平台 capability permission 决策显式放行。",
                "auditBoundary", "审计必须记录 MagicBall 用户、工作树项目、appKey、capabilityId、权限决策和结果状态。");
        // The identity fields from the verified proof are added after okResult, so they follow
        // "success" in the map order.
        if (proof != null) {
            result.put("magicballId", proof.get("magicballId"));
            result.put("partyId", proof.get("partyId"));
            result.put("deviceId", proof.get("deviceId"));
            result.put("authCredentialId", proof.get("authCredentialId"));
            result.put("statusId", proof.get("statusId"));
            result.put("proofBindingStatusId", proof.get("proofBindingStatusId"));
            result.put("proofVerifiedAt", proof.get("proofVerifiedAt"));
        }
        return result;
    }

    /**
     * Decides whether one action may run in the bridged session. The action is normalized, so
     * "preview-writeback" and "preview_writeback" become previewWriteback, and the full exchange
     * is repeated: each authorization re-verifies the session proof and re-reads platform grants.
     * Allowed is read from the bridge's matching can* flag. Both outcomes carry audit and
     * writeback evidence; a denial is an error map with FORBIDDEN and actionAllowed false that
     * still echoes the bridge's decisions.
     */
    public Map<String, Object> authorizeSessionProofAction(String sessionId, Map<String, Object> body) {
        if (isBlank(sessionId)) return validationError("sessionId is required");
        Map<String, Object> request = body == null ? Map.of() : body;
        String action = normalizeInternalApplicationAction(request.get("action"));
        // An empty action fails here before any backend call; an unknown non-empty action fails
        // only after the exchange below has verified the proof.
        if (action.isEmpty()) return validationError("action is required");

        Map<String, Object> bridge = exchangeSessionProof(sessionId, request);
        // Validation, unsupported-capability and proof errors from the exchange pass through
        // unchanged.
        if (bridge != null && Boolean.TRUE.equals(bridge.get("error"))) return bridge;

        // Example: action "approve" maps to "customer-order.approve" and is allowed only if the
        // bridge's canApprove is true, which needs a platform scope grant because the baseline
        // gives only read and previewWriteback.
        String permissionId = resolveInternalApplicationPermissionId(action);
        if (permissionId.isEmpty()) return validationError("Unsupported internal application action: " + action);

        boolean allowed;
        switch (action) {
            case "read" -> allowed = Boolean.TRUE.equals(bridge.get("canAttemptProtectedData"));
            case "previewWriteback" -> allowed = Boolean.TRUE.equals(bridge.get("canPreviewWriteback"));
            case "write" -> allowed = Boolean.TRUE.equals(bridge.get("canWrite"));
            case "approve" -> allowed = Boolean.TRUE.equals(bridge.get("canApprove"));
            case "admin" -> allowed = Boolean.TRUE.equals(bridge.get("canAdmin"));
            default -> allowed = false;
        }
        // Evidence is built before the branch, so the allowed and denied responses carry the same
        // records; the writeback evidence is derived from the audit map, not from the bridge.
        Map<String, Object> auditEvidence = buildAuthorizationAuditEvidence(bridge, request, action, permissionId, allowed);
        Map<String, Object> writebackEvidence = buildAuthorizationWritebackEvidence(auditEvidence);
        if (!allowed) {
            Map<String, Object> result = errorResult("FORBIDDEN", "Capability permission denied: " + permissionId);
            result.put("contractVersion", bridge.get("contractVersion"));
            result.put("contractStatus", bridge.get("contractStatus"));
            result.put("sessionId", sessionId);
            result.put("appKey", bridge.get("appKey"));
            result.put("capabilityId", bridge.get("capabilityId"));
            result.put("action", action);
            result.put("requiredPermission", permissionId);
            result.put("permissionDecision", bridge.get("permissionDecision"));
            result.put("permissionGrant", bridge.get("permissionGrant"));
            result.put("platformPermissionDecision", bridge.get("platformPermissionDecision"));
            result.put("cyronoPermissionDecision", bridge.get("cyronoPermissionDecision"));
            result.put("permissionBoundary", bridge.get("permissionBoundary"));
            result.put("auditBoundary", bridge.get("auditBoundary"));
            result.put("auditEvidence", auditEvidence);
            result.put("writebackEvidence", writebackEvidence);
            result.put("actionAllowed", false);
            return result;
        }

        Map<String, Object> result = okResult(
                "contractVersion", bridge.get("contractVersion"),
                "contractStatus", "internal-application-action-authorized",
                "sessionId", sessionId,
                "appKey", bridge.get("appKey"),
                "capabilityId", bridge.get("capabilityId"),
                "action", action,
                "requiredPermission", permissionId,
                "actionAllowed", true,
                "permissionDecision", bridge.get("permissionDecision"),
                "permissionGrant", bridge.get("permissionGrant"),
                "platformPermissionDecision", bridge.get("platformPermissionDecision"),
                "cyronoPermissionDecision", bridge.get("cyronoPermissionDecision"),
                "permissionBoundary", bridge.get("permissionBoundary"),
                "auditBoundary", bridge.get("auditBoundary"),
                "auditEvidence", auditEvidence,
                "writebackEvidence", writebackEvidence);
        // Identity fields are appended after "success", in the same order as in the bridge.
        result.put("magicballId", bridge.get("magicballId"));
        result.put("partyId", bridge.get("partyId"));
        result.put("deviceId", bridge.get("deviceId"));
        result.put("authCredentialId", bridge.get("authCredentialId"));
        result.put("statusId", bridge.get("statusId"));
        result.put("proofBindingStatusId", bridge.get("proofBindingStatusId"));
        result.put("proofVerifiedAt", bridge.get("proofVerifiedAt"));
        return result;
    }

    /**
     * Records who, where and what for one authorization outcome: identity ids from the bridge,
     * route and request fields from the caller's body, and the permission decisions. Fields the
     * caller omitted come through text() as "" and, like nulls, are stripped before returning, so
     * the evidence lists only known values.
     */
    private static Map<String, Object> buildAuthorizationAuditEvidence(
            Map<String, Object> bridge, Map<String, Object> request, String action, String permissionId, boolean allowed) {
        Map<String, Object> evidence = map(
                "contractVersion", "magicball-internal-application-audit-evidence/v1",
                "schemaVersion", "magicball.internal-application-audit-evidence/v1",
                "magicballId", bridge.get("magicballId"),
                "partyId", bridge.get("partyId"),
                "workTreeProjectId", text(request.get("workTreeProjectId")),
                "appKey", bridge.get("appKey"),
                "capabilityId", bridge.get("capabilityId"),
                "route", text(request.get("route")),
                "requestPath", text(request.get("requestPath")),
                "requestMethod", text(request.get("requestMethod")),
                "action", action,
                "requiredPermission", permissionId,
                "permissionDecision", bridge.get("permissionDecision"),
                "permissionGrant", bridge.get("permissionGrant"),
                "platformPermissionDecision", bridge.get("platformPermissionDecision"),
                "cyronoPermissionDecision", bridge.get("cyronoPermissionDecision"),
                "resultStatus", allowed ? "authorized" : "denied",
                "actionAllowed", allowed);
        // Removing in place works because map() returns a mutable LinkedHashMap.
        evidence.entrySet().removeIf(entry -> entry.getValue() == null || "".equals(entry.getValue()));
        return evidence;
    }

    /**
     * Classifies the outcome: any denial is "guarded-denied", an allowed read is "read-only", an
     * allowed previewWriteback is "preview", and an allowed write, approve or admin is
     * "committed-eligible". Keys stripped from the audit evidence come back here as null values,
     * since this map is not filtered.
     */
    private static Map<String, Object> buildAuthorizationWritebackEvidence(Map<String, Object> auditEvidence) {
        String action = text(auditEvidence.get("action"));
        boolean actionAllowed = Boolean.TRUE.equals(auditEvidence.get("actionAllowed"));
        String writebackMode;
        if (!actionAllowed) {
            writebackMode = "guarded-denied";
        } else if ("read".equals(action)) {
            writebackMode = "read-only";
        } else if ("previewWriteback".equals(action)) {
            writebackMode = "preview";
        } else {
            writebackMode = "committed-eligible";
        }
        return map(
                "contractVersion", "magicball-internal-application-writeback-evidence/v1",
                "resultStatus", auditEvidence.get("resultStatus"),
                "writebackMode", writebackMode,
                "magicballId", auditEvidence.get("magicballId"),
                "workTreeProjectId", auditEvidence.get("workTreeProjectId"),
                "appKey", auditEvidence.get("appKey"),
                "capabilityId", auditEvidence.get("capabilityId"),
                "action", action,
                "requiredPermission", auditEvidence.get("requiredPermission"),
                "permissionDecision", auditEvidence.get("permissionDecision"),
                "permissionGrant", auditEvidence.get("permissionGrant"),
                "platformPermissionDecision", auditEvidence.get("platformPermissionDecision"),
                "cyronoPermissionDecision", auditEvidence.get("cyronoPermissionDecision"),
                "actionAllowed", actionAllowed);
    }

    /**
     * Calls the identity service's revoke with statusId defaulting to "MbSessionClosed"; context
     * handling, error translation and exception capture follow verifySessionProof, with
     * contractStatus "session-revoked".
     */
    public Map<String, Object> revokeSession(String sessionId, Map<String, Object> body) {
        if (isBlank(sessionId)) return validationError("sessionId is required");
        Map<String, Object> request = body == null ? Map.of() : body;
        String statusId = firstNonBlank(text(request.get("statusId")), "MbSessionClosed");
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) return errorResult("SERVICE_UNAVAILABLE", "ExecutionContext is unavailable");
        try {
            if (ec.getUser() != null) ec.getUser().loginAnonymousIfNoUser();
            Map<String, Object> serviceResult = ec.getService().sync()
                    .name(IDENTITY_SERVICE_NAME, "revoke", "Session")
                    .parameters(map("sessionId", sessionId, "statusId", statusId))
                    .call();
            Map<String, Object> error = asServiceError(serviceResult);
            if (error != null) return error;
            Map<String, Object> result = sessionSnapshot("session-revoked", serviceResult);
            result.put("sessionId", sessionId);
            return result;
        } catch (Exception e) {
            return errorResult("INTERNAL_ERROR", "Failed to revoke MagicBall session: " + e.getMessage());
        } finally {
            ec.destroy();
        }
    }

    /**
     * Fills actionCode and requiredCredentialClass with defaults and echoes them in a
     * STEP_UP_ORCHESTRATION_PENDING error map; no backend call is made.
     */
    public Map<String, Object> startSessionStepUp(String sessionId, Map<String, Object> body) {
        if (isBlank(sessionId)) return validationError("sessionId is required");
        Map<String, Object> request = body == null ? Map.of() : body;
        String actionCode = firstNonBlank(text(request.get("actionCode")), "high-risk-action");
        String requiredCredentialClass = firstNonBlank(text(request.get("requiredCredentialClass")), "device-bound");
        return pendingError("STEP_UP_ORCHESTRATION_PENDING",
                "MagicBall session step-up contract is frozen, but step-up orchestration is still pending.",
                "step_up_orchestration",
                "contractVersion", "magicball-step-up/v1",
                "flowType", "step-up",
                "contractStatus", "orchestration-pending",
                "blockerType", "orchestration",
                "sessionId", sessionId,
                "actionCode", actionCode,
                "requiredCredentialClass", requiredCredentialClass);
    }

    /**
     * Accepts either identifier: firstNonBlank returns null only when both are blank, which is the
     * only validation failure. Both values, possibly "", are echoed in the
     * RECOVERY_ORCHESTRATION_PENDING error map.
     */
    public Map<String, Object> startRecovery(Map<String, Object> body) {
        Map<String, Object> request = body == null ? Map.of() : body;
        String magicballId = text(request.get("magicballId"));
        String username = text(request.get("username"));
        if (firstNonBlank(magicballId, username) == null) return validationError("magicballId or username is required");
        return pendingError("RECOVERY_ORCHESTRATION_PENDING",
                "MagicBall recovery contract is frozen, but recovery orchestration is still pending.",
                "recovery_orchestration",
                "contractVersion", "magicball-recovery/v1",
                "flowType", "recovery",
                "contractStatus", "orchestration-pending",
                "blockerType", "orchestration",
                "magicballId", magicballId,
                "username", username);
    }

    /**
     * Same input rule and response shape as startRecovery, with migration contract fields and
     * MIGRATION_ORCHESTRATION_PENDING.
     */
    public Map<String, Object> startMigration(Map<String, Object> body) {
        Map<String, Object> request = body == null ? Map.of() : body;
        String magicballId = text(request.get("magicballId"));
        String username = text(request.get("username"));
        if (firstNonBlank(magicballId, username) == null) return validationError("magicballId or username is required");
        return pendingError("MIGRATION_ORCHESTRATION_PENDING",
                "MagicBall migration contract is frozen, but migration orchestration is still pending.",
                "migration_orchestration",
                "contractVersion", "magicball-migration/v1",
                "flowType", "migration",
                "contractStatus", "orchestration-pending",
                "blockerType", "orchestration",
                "magicballId", magicballId,
                "username", username);
    }

    /**
     * Copies a backend session's identity fields into a success map, keeping missing ones as null
     * entries. Timestamps go through normalizeTimestamp, so proofVerifiedAt and revokedAt are
     * epoch milliseconds, and 0 when absent or unparseable.
     */
    private static Map<String, Object> sessionSnapshot(String contractStatus, Map<String, Object> backendSession) {
        Map<String, Object> result = okResult(
                "contractVersion", "magicball-session/v1",
                "contractStatus", contractStatus);
        result.put("magicballId", backendSession.get("magicballId"));
        result.put("partyId", backendSession.get("partyId"));
        result.put("deviceId", backendSession.get("deviceId"));
        result.put("authCredentialId", backendSession.get("authCredentialId"));
        result.put("statusId", backendSession.get("statusId"));
        result.put("proofBindingStatusId", backendSession.get("proofBindingStatusId"));
        result.put("failureCode", backendSession.get("failureCode"));
        result.put("proofVerifiedAt", normalizeTimestamp(backendSession.get("proofVerifiedAt")));
        result.put("revokedAt", normalizeTimestamp(backendSession.get("revokedAt")));
        return result;
    }

    /**
     * Decides the effective grants for a party and app. The fallback is the read-and-preview
     * baseline, returned with a platformLookupStatus saying why: no partyId in the proof, no
     * context, no contributing grant, or a lookup exception with its message. Otherwise every
     * active account-scope grant for this party and bundle is checked against its gate and policy,
     * and each usable one ORs its flags into effectiveGrants. Being protected, it can be replaced
     * in a subclass.
     */
    protected Map<String, Object> resolvePlatformCapabilityDecision(String sessionId, Map<String, Object> proof,
            String appKey, String capabilityId) {
        // A null proof still yields "" for magicballId and partyId; platformDecision drops only
        // nulls, so these empty strings stay in the map.
        Map<String, Object> fallback = platformDecision("session-proof-baseline", "read-preview-baseline",
                defaultReadPreviewGrant(), "Session Proof baseline allows read and preview only until an explicit platform capability grant is found.",
                "sessionId", sessionId,
                "magicballId", proof == null ? "" : proof.get("magicballId"),
                "partyId", proof == null ? "" : proof.get("partyId"),
                "appKey", appKey,
                "capabilityId", capabilityId);

        String partyId = proof == null ? "" : text(proof.get("partyId"));
        if (isBlank(partyId)) {
            fallback.put("platformLookupStatus", "party-scope-missing");
            return fallback;
        }
        if (ecf == null) {
            fallback.put("platformLookupStatus", "execution-context-unavailable");
            return fallback;
        }
        ExecutionContext ec = ecf.getExecutionContext();
        if (ec == null) {
            fallback.put("platformLookupStatus", "execution-context-unavailable");
            return fallback;
        }
        try {
            if (ec.getUser() != null) ec.getUser().loginAnonymousIfNoUser();
            // Only active grants that target this party's account scope and name appKey as
            // bundleId are read; a null list is treated as empty below.
            List<EntityValue> grants = ec.getEntity().find(MAGICBALL_SCOPE_GRANT_ENTITY)
                    .condition("targetScopeType", "account")
                    .condition("targetScopeId", partyId)
                    .condition("bundleId", appKey)
                    .condition("statusId", "MbScopeGrantActive")
                    .list();
            // Starts from the baseline, so platform grants can only add write, approve or admin on
            // top of read and previewWriteback, never remove them.
            Map<String, Object> effectiveGrants = defaultReadPreviewGrant();
            String matchedGrantId = "";
            String matchedGateId = "";
            // mergeGrant only sets flags to true, so the merged flags do not depend on list order,
            // but matchedGrantId and matchedGateId record the last grant that contributed.
            // Example: grant A giving write and grant B giving approve yield read,
            // previewWriteback, write and approve, reported with B's ids.
            for (EntityValue grant : grants == null ? List.<EntityValue>of() : grants) {
                EntityValue gate = ec.getEntity().find(MAGICBALL_ENTITLEMENT_GATE_ENTITY)
                        .condition("gateId", text(grant.getNoCheckSimple("gateId")))
                        .one();
                // A missing gate, a gate for another bundle, a non-active gate, or an unaccepted
                // runtimeDecision makes the grant contribute nothing.
                if (!isUsableEntitlementGate(gate, appKey)) continue;
                Map<String, Object> grantFromPolicy = resolvePermissionGrantFromPlatformPolicy(
                        text(grant.getNoCheckSimple("grantPolicyJson")), capabilityId);
                // A policy scoped to a different capability comes back with every flag false and
                // is skipped here.
                if (!containsAnyGrant(grantFromPolicy)) continue;
                mergeGrant(effectiveGrants, grantFromPolicy);
                matchedGrantId = text(grant.getNoCheckSimple("grantId"));
                matchedGateId = text(grant.getNoCheckSimple("gateId"));
            }
            // Grants that exist but contribute nothing lead to "platform-grant-not-found", the
            // same baseline as having no grants at all.
            if (matchedGrantId.isEmpty()) {
                fallback.put("platformLookupStatus", "platform-grant-not-found");
                return fallback;
            }
            // proof is non-null here, because a null proof has a blank partyId and returned above.
            return platformDecision("magicball-scope-grant", "platform-grant-authorized", effectiveGrants,
                    "MagicballScopeGrant authorized one or more customer-order capability permissions.",
                    "sessionId", sessionId,
                    "magicballId", proof.get("magicballId"),
                    "partyId", partyId,
                    "appKey", appKey,
                    "capabilityId", capabilityId,
                    "grantId", matchedGrantId,
                    "gateId", matchedGateId,
                    "platformLookupStatus", "resolved");
        } catch (Exception e) {
            fallback.put("platformLookupStatus", "lookup-failed");
            fallback.put("platformLookupError", e.getMessage());
            return fallback;
        } finally {
            ec.destroy();
        }
    }

    /**
     * Reads a grant policy into five flags for one capability. JSON input contributes keys whose
     * value is true and every scalar leaf; other text is split on commas, semicolons and
     * whitespace. If any token names a capability but none names capabilityId, with or without
     * "capability:", all flags stay false. Example: {"write": true, "capabilities":
     * ["customer-order.standard-order-review"]} gives tokens write, true and that id, so
     * standard-order-review gets write and shipment-risk gets nothing.
     */
    static Map<String, Object> resolvePermissionGrantFromPlatformPolicy(String grantPolicyJson, String capabilityId) {
        Map<String, Object> grant = emptyGrant();
        Set<String> tokens = new LinkedHashSet<>();
        String raw = text(grantPolicyJson);
        // A blank policy grants nothing.
        if (raw.isEmpty()) return grant;
        try {
            collectPolicyTokens(OBJECT_MAPPER.readValue(raw, Object.class), tokens);
        } catch (Exception ignored) {
            // Not JSON: treat the policy as a plain token list
            for (String token : raw.split("[,;\\s]+")) {
                // Each piece is lowercased and unquoted; the empty piece left by a leading
                // separator is dropped.
                String normalized = normalizePolicyToken(token);
                if (!normalized.isEmpty()) tokens.add(normalized);
            }
        }
        if (tokens.isEmpty()) return grant;

        // The capability id is normalized like the tokens, so matching ignores case:
        // "Customer-Order.Standard-Order-Review" matches its lowercase token.
        String normalizedCapabilityId = normalizePolicyToken(capabilityId);
        // A token counts as a capability scope if it has the "capability:" prefix or ends with one
        // of the two known capability suffixes; a policy with no such token applies to every
        // capability.
        boolean scopedToAnotherCapability = tokens.stream().anyMatch(token ->
                token.startsWith("capability:")
                || token.endsWith(".standard-order-review")
                || token.endsWith(".order-linked-shipment-risk"));
        if (scopedToAnotherCapability && tokens.stream().noneMatch(token -> token.equals(normalizedCapabilityId)) && tokens.stream().noneMatch(token -> token.equals("capability:" + normalizedCapabilityId))) {
            return grant;
        }

        // Each flag is set by any of its tags or by the wildcard "*" or "customer-order.*"; tags
        // are normalized before lookup, so "previewWriteback" is matched as "previewwriteback".
        putGrant(grant, "read", tokens, "read", "customer-order.read");
        putGrant(grant, "previewWriteback", tokens, "previewwriteback", "preview-writeback", "preview_writeback", "customer-order.preview-writeback");
        putGrant(grant, "write", tokens, "write", "customer-order.write");
        putGrant(grant, "approve", tokens, "approve", "customer-order.approve");
        putGrant(grant, "admin", tokens, "admin", "customer-order.admin");
        return grant;
    }

    /**
     * Pairs each action's capability permission id with a fixed platform permission id, with read
     * and previewWriteback both mapping to ORDER_VIEW. The granted flag comes only from
     * permissionGrant; permissionDecision supplies just the id.
     */
    private static Map<String, Object> resolveCyronoPermissionDecision(Map<String, Object> permissionDecision,
            Map<String, Object> permissionGrant) {
        Map<String, Object> decision = new LinkedHashMap<>();
        decision.put("read", cyronoPermission("ORDER_VIEW", permissionDecision.get("read"), permissionGrant.get("read")));
        decision.put("previewWriteback", cyronoPermission("ORDER_VIEW", permissionDecision.get("previewWriteback"), permissionGrant.get("previewWriteback")));
        decision.put("write", cyronoPermission("ORDER_MAINT", permissionDecision.get("write"), permissionGrant.get("write")));
        decision.put("approve", cyronoPermission("ORDER_APPROVE", permissionDecision.get("approve"), permissionGrant.get("approve")));
        decision.put("admin", cyronoPermission("ORDER_ADMIN", permissionDecision.get("admin"), permissionGrant.get("admin")));
        return decision;
    }

    /**
     * granted is true only for Boolean.TRUE; a missing value or the string "true" gives false.
     */
    private static Map<String, Object> cyronoPermission(String cyronoPermissionId, Object capabilityPermissionId, Object granted) {
        return map(
                "permissionId", capabilityPermissionId,
                "cyronoPermissionId", cyronoPermissionId,
                "granted", Boolean.TRUE.equals(granted));
    }

    /**
     * A gate is usable only if it exists, belongs to appKey's bundle, is MbEntitlementGateActive,
     * and has an empty or accepted runtimeDecision. Comparisons are exact after trimming, so a
     * difference in case fails.
     */
    private static boolean isUsableEntitlementGate(EntityValue gate, String appKey) {
        if (gate == null) return false;
        if (!appKey.equals(text(gate.getNoCheckSimple("bundleId")))) return false;
        String statusId = text(gate.getNoCheckSimple("statusId"));
        if (!"MbEntitlementGateActive".equals(statusId)) return false;
        String runtimeDecision = text(gate.getNoCheckSimple("runtimeDecision"));
        return runtimeDecision.isEmpty()
                || "runtime_usable".equals(runtimeDecision)
                || "runtime_allowed".equals(runtimeDecision)
                || "usable".equals(runtimeDecision);
    }

    /**
     * Builds a decision map from four fixed keys plus name/value pairs, skipping pairs whose value
     * is null while keeping "". extraPairs must have even length, or reading the value past the
     * end throws.
     */
    private static Map<String, Object> platformDecision(String source, String status, Map<String, Object> grants,
            String message, Object... extraPairs) {
        Map<String, Object> result = map("source", source, "status", status, "grants", grants, "message", message);
        for (int i = 0; i < extraPairs.length; i += 2) {
            Object value = extraPairs[i + 1];
            if (value != null) result.put(String.valueOf(extraPairs[i]), value);
        }
        return result;
    }

    /**
     * Baseline grant for every verified session: read and previewWriteback true, the other three
     * false. A new map is built on each call, so callers may mutate it.
     */
    private static Map<String, Object> defaultReadPreviewGrant() {
        Map<String, Object> grant = emptyGrant();
        grant.put("read", true);
        grant.put("previewWriteback", true);
        return grant;
    }

    /**
     * All five keys are always present, so grant maps serialize with a stable key set and order.
     */
    private static Map<String, Object> emptyGrant() {
        return map("read", false, "previewWriteback", false, "write", false, "approve", false, "admin", false);
    }

    private static boolean containsAnyGrant(Map<String, Object> grant) {
        return granted(grant, "read") || granted(grant, "previewWriteback") || granted(grant, "write")
                || granted(grant, "approve") || granted(grant, "admin");
    }

    /**
     * Only turns flags on; a false in source never clears a true in target.
     */
    private static void mergeGrant(Map<String, Object> target, Map<String, Object> source) {
        for (String key : List.of("read", "previewWriteback", "write", "approve", "admin")) {
            if (Boolean.TRUE.equals(source.get(key))) target.put(key, true);
        }
    }

    /**
     * Sets grantName when a wildcard or any normalized tag is among the tokens, stopping at the
     * first hit; otherwise the flag keeps its current value.
     */
    private static void putGrant(Map<String, Object> grant, String grantName, Set<String> tokens, String... tags) {
        if (tokens.contains("*") || tokens.contains("customer-order.*")) {
            grant.put(grantName, true);
            return;
        }
        for (String tag : tags) {
            if (tokens.contains(normalizePolicyToken(tag))) {
                grant.put(grantName, true);
                return;
            }
        }
    }

    /**
     * Walks parsed JSON depth-first. A map key becomes a token only when its value is Boolean
     * true, and values are always walked further, so {"read": true} yields "read" and "true" while
     * {"read": false} yields only "false". List items and scalar leaves are added as normalized
     * text.
     */
    private static void collectPolicyTokens(Object policy, Set<String> tokens) {
        if (policy == null) return;
        if (policy instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                String normalizedKey = normalizePolicyToken(key);
                if (!normalizedKey.isEmpty() && Boolean.TRUE.equals(value)) {
                    tokens.add(normalizedKey);
                }
                collectPolicyTokens(value, tokens);
            });
            return;
        }
        if (policy instanceof Collection<?> collection) {
            collection.forEach(item -> collectPolicyTokens(item, tokens));
            return;
        }
        String token = normalizePolicyToken(policy);
        if (!token.isEmpty()) tokens.add(token);
    }

    /**
     * Lowercases the trimmed text and strips one pair of surrounding double quotes, trimming again
     * inside, so "\"Write\"" becomes write. A lone quote character is left as is because the
     * length must exceed one.
     */
    private static String normalizePolicyToken(Object value) {
        String token = text(value).toLowerCase();
        if (token.startsWith("\"") && token.endsWith("\"") && token.length() > 1) {
            token = token.substring(1, token.length() - 1).trim();
        }
        return token;
    }

    /**
     * The cast is unchecked and assumes string keys; non-map values give an immutable empty map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        return Map.of();
    }

    private static boolean granted(Map<String, Object> permissionDecision, String key) {
        return Boolean.TRUE.equals(permissionDecision.get(key));
    }

    /**
     * Returns null unless the result is non-null and flagged error. The code comes from errorCode,
     * then from failureCodeToErrorCode, then INTERNAL_ERROR; the message from errorMessage, then
     * message, then a default. Example: {"error": true, "failureCode": "session_expired"} becomes
     * RESOURCE_NOT_FOUND with the default message, and failureCode is kept.
     */
    private static Map<String, Object> asServiceError(Map<String, Object> serviceResult) {
        if (serviceResult == null || !Boolean.TRUE.equals(serviceResult.get("error"))) return null;
        String failureCode = text(serviceResult.get("failureCode"));
        String errorCode = text(serviceResult.get("errorCode"));
        if (errorCode.isEmpty()) errorCode = failureCodeToErrorCode(failureCode);
        if (errorCode.isEmpty()) errorCode = "INTERNAL_ERROR";
        Map<String, Object> result = errorResult(errorCode, firstNonBlank(
                text(serviceResult.get("errorMessage")),
                text(serviceResult.get("message")),
                "MagicBall identity service failed"));
        if (!failureCode.isEmpty()) result.put("failureCode", failureCode);
        return result;
    }

    /**
     * Static permission table: only customer-order-demo with one of its two capabilities maps the
     * five actions to permission ids; anything else gives an empty immutable map, which
     * exchangeSessionProof treats as unsupported.
     */
    private static Map<String, Object> resolveInternalApplicationPermissions(String appKey, String capabilityId) {
        if (CUSTOMER_ORDER_APP_KEY.equals(appKey)
                && (CUSTOMER_ORDER_STANDARD_REVIEW_CAPABILITY.equals(capabilityId)
                || CUSTOMER_ORDER_SHIPMENT_RISK_CAPABILITY.equals(capabilityId))) {
            return map(
                    "read", "customer-order.read",
                    "previewWriteback", "customer-order.preview-writeback",
                    "write", "customer-order.write",
                    "approve", "customer-order.approve",
                    "admin", "customer-order.admin");
        }
        return Map.of();
    }

    /**
     * The same action-to-permission mapping as the table above, looked up for a single action; an
     * unknown action gives "".
     */
    private static String resolveInternalApplicationPermissionId(String action) {
        return switch (action) {
            case "read" -> "customer-order.read";
            case "previewWriteback" -> "customer-order.preview-writeback";
            case "write" -> "customer-order.write";
            case "approve" -> "customer-order.approve";
            case "admin" -> "customer-order.admin";
            default -> "";
        };
    }

    /**
     * Only the two alternate spellings of preview writeback are rewritten; other values, including
     * ones that differ only in case, pass through trimmed and otherwise unchanged.
     */
    private static String normalizeInternalApplicationAction(Object actionValue) {
        String action = text(actionValue);
        return switch (action) {
            case "preview-writeback", "preview_writeback" -> "previewWriteback";
            default -> action;
        };
    }

    /**
     * Maps identity service failure codes to API error codes; an unknown code gives "", so
     * asServiceError falls back to INTERNAL_ERROR.
     */
    private static String failureCodeToErrorCode(String failureCode) {
        switch (failureCode) {
            case "authorization_denied":
            case "credential_revoked":
            case "device_revoked":
                return "FORBIDDEN";
            case "session_expired":
                return "RESOURCE_NOT_FOUND";
            case "credential_not_registered":
            case "device_not_trusted":
            case "session_proof_missing":
            case "session_proof_invalid":
                return "VALIDATION_ERROR";
            default:
                return "";
        }
    }

    /**
     * 32 random bytes in unpadded URL-safe Base64 always give 43 characters: 256 bits divided into
     * 6-bit groups, rounded up.
     */
    private static String randomChallenge() {
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The same id always gives the same handle; for example, "abc" is three UTF-8 bytes and
     * encodes to "YWJj".
     */
    private static String encodeUserHandle(String magicballId) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(magicballId.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> validationError(String message) {
        return errorResult("VALIDATION_ERROR", message);
    }

    /**
     * Error map with blockedOn and the given pairs; unlike platformDecision, null values are kept.
     * extraPairs must have even length.
     */
    private static Map<String, Object> pendingError(String errorCode, String errorMessage, String blockedOn, Object... extraPairs) {
        Map<String, Object> result = errorResult(errorCode, errorMessage);
        result.put("blockedOn", blockedOn);
        for (int i = 0; i < extraPairs.length; i += 2) result.put(String.valueOf(extraPairs[i]), extraPairs[i + 1]);
        return result;
    }

    /**
     * Error maps never include a "success" key, and success maps never include "error".
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * Pairs are inserted in order, and "success": true is appended last; an odd number of
     * arguments throws.
     */
    private static Map<String, Object> okResult(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put(String.valueOf(pairs[i]), pairs[i + 1]);
        result.put("success", true);
        return result;
    }

    /**
     * Mutable ordered map from alternating keys and values; keys go through String.valueOf and
     * null values are kept.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put(String.valueOf(pairs[i]), pairs[i + 1]);
        return result;
    }

    /**
     * Accepts numbers, Dates and numeric strings, and returns 0 for null, blank or unparseable
     * input, so 0 means there is no timestamp.
     */
    private static long normalizeTimestamp(Object value) {
        if (value instanceof Number number) return number.longValue();
        if (value instanceof Date date) return date.getTime();
        String text = text(value);
        if (text.isEmpty()) return 0L;
        try { return Long.parseLong(text); } catch (NumberFormatException ignored) { return 0L; }
    }

    /**
     * Returns the first value with non-whitespace content, or null if none; it never returns "".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) if (!isBlank(value)) return value;
        return null;
    }

    /**
     * Null becomes "", and other values go through String.valueOf and trim, so the result is never
     * null.
     */
    private static String text(Object value) {
        if (value == null) return "";
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? "" : text;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
