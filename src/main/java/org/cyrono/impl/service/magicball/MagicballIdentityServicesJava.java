/*
 * Handles account-bound device and passkey registration, backend session opening and proof checks,
 * session revocation, and release activation records. Registration and session opening share
 * checkAccount. Every refusal goes through rejected, which both adds an error and returns the
 * error map, so the first failing check ends the call with nothing written. openBackendSession and
 * loginWithPasskey both reach openSession, which stores the session. verifySessionProof and
 * revokeSession read the session forUpdate before changing it. Successful session calls return the
 * fields listed in snapshot.
 */
package org.cyrono.impl.service.magicball;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/**
 * Static service implementations for MagicBall devices, passkey credentials, backend sessions,
 * session proofs and official release activations. A rejection adds an error to the message
 * facade and returns error true with failureCode, errorCode and errorMessage, the shape
 * MagicballAuthSessionService reads.
 */
public final class MagicballIdentityServicesJava {
    private MagicballIdentityServicesJava() { }

    private static final String ACCOUNT = "magicball.identity.MagicballAccount";
    private static final String DEVICE = "magicball.identity.MagicballDevice";
    private static final String CREDENTIAL = "magicball.identity.MagicballAuthCredential";
    private static final String SESSION = "magicball.identity.BusinessBackendSession";
    private static final String ACTIVATION = "magicball.identity.MagicballReleaseActivation";

    /**
     * The account must exist, belong to partyId and be usable; the deviceId must be new. The
     * device starts MbDeviceActive.
     */
    public static Map<String, Object> registerDevice(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The account is checked first, so an unknown or unusable account is reported before
        // anything about the device.
        Map<String, Object> failure = checkAccount(ec, "registerMagicballDevice");
        if (failure != null) return failure;
        // A missing deviceId and a duplicate one share failureCode device_not_trusted; only
        // errorMessage tells them apart.
        if (!present(c.get("deviceId"))) {
            return rejected(ec, "registerMagicballDevice", "device_not_trusted", null, "deviceId is required");
        }
        if (ec.getEntity().find(DEVICE).condition("deviceId", c.get("deviceId")).one() != null) {
            return rejected(ec, "registerMagicballDevice", "device_not_trusted", null,
                    "device " + c.get("deviceId") + " is already registered");
        }
        EntityValue device = ec.getEntity().makeValue(DEVICE);
        // Fields absent from the context are stored as null; partyId is copied as given, after
        // checkAccount has required it to match the account when present.
        for (String field : List.of("deviceId", "magicballId", "partyId", "deviceName", "deviceType", "publicKey")) {
            device.set(field, c.get(field));
        }
        device.set("statusId", "MbDeviceActive");
        device.create();
        return Map.of("deviceId", c.get("deviceId"));
    }

    /**
     * The account must exist, belong to partyId and be usable; the credentialId must be new.
     */
    public static Map<String, Object> registerPasskey(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<String, Object> failure = checkAccount(ec, "registerPasskey");
        if (failure != null) return failure;
        // Only these two are required; syncClass and deviceId are optional and stored as null when
        // missing.
        if (!present(c.get("credentialId")) || !present(c.get("publicKey"))) {
            return rejected(ec, "registerPasskey", "credential_not_registered", null, "credentialId and publicKey are required");
        }
        if (ec.getEntity().find(CREDENTIAL).condition("credentialId", c.get("credentialId")).one() != null) {
            return rejected(ec, "registerPasskey", "credential_not_registered", null,
                    "credential " + c.get("credentialId") + " is already registered");
        }
        EntityValue credential = ec.getEntity().makeValue(CREDENTIAL);
        for (String field : List.of("credentialId", "magicballId", "partyId", "publicKey", "syncClass", "deviceId")) {
            credential.set(field, c.get(field));
        }
        credential.create();
        return Map.of("credentialId", c.get("credentialId"));
    }

    /** Opens a backend session for a trusted device, with the caller's authMethod. */
    public static Map<String, Object> openBackendSession(ExecutionContext ec) {
        // authMethod is taken from the context unchecked, and no credential is recorded; the cast
        // needs a String or null.
        return openSession(ec, "openBusinessBackendSession", (String) ec.getContext().get("authMethod"), null);
    }

    /**
     * The passkey credential must be registered to the same account (and device, when it names
     * one); the session is then opened with authMethod passkey and the credential recorded.
     */
    public static Map<String, Object> loginWithPasskey(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue credential = ec.getEntity().find(CREDENTIAL).condition("credentialId", c.get("credentialId")).one();
        // The credential must name the same magicballId; the account itself is checked afterwards
        // in openSession.
        if (credential == null || !Objects.equals(credential.get("magicballId"), c.get("magicballId"))) {
            return rejected(ec, "loginWithPasskey", "credential_not_registered", null,
                    "credential " + c.get("credentialId") + " is not registered to account " + c.get("magicballId"));
        }
        // A credential without a deviceId works from any device of the account; one bound to a
        // device works only from that device.
        if (present(credential.get("deviceId")) && !Objects.equals(credential.get("deviceId"), c.get("deviceId"))) {
            return rejected(ec, "loginWithPasskey", "device_not_trusted", null,
                    "credential " + c.get("credentialId") + " is bound to another device");
        }
        return openSession(ec, "loginWithPasskey", "passkey", (String) c.get("credentialId"));
    }

    /**
     * Shared by both login styles. The checks run in a fixed order: account, device ownership,
     * device revocation, proof key presence, expiry, then session id. The first failure is
     * returned, so the failureCode a client sees depends on this order.
     */
    private static Map<String, Object> openSession(ExecutionContext ec, String serviceName, String authMethod,
                                                   String credentialId) {
        Map<String, Object> c = ec.getContext();
        Map<String, Object> failure = checkAccount(ec, serviceName);
        if (failure != null) return failure;
        EntityValue device = ec.getEntity().find(DEVICE).condition("deviceId", c.get("deviceId")).one();
        if (device == null || !Objects.equals(device.get("magicballId"), c.get("magicballId"))) {
            return rejected(ec, serviceName, "device_not_trusted", null,
                    "device " + c.get("deviceId") + " is not registered to account " + c.get("magicballId"));
        }
        // Either the revoked status or a revokedAt value is enough to refuse the device.
        if ("MbDeviceRevoked".equals(device.get("statusId")) || device.get("revokedAt") != null) {
            return rejected(ec, serviceName, "device_revoked", null, "device " + c.get("deviceId") + " is revoked");
        }
        if (!present(c.get("sessionProofKeyId")) || !present(c.get("sessionProofThumbprint"))) {
            return rejected(ec, serviceName, "session_proof_missing", null,
                    "sessionProofKeyId and sessionProofThumbprint are required");
        }
        Timestamp now = ec.getUser().getNowTimestamp();
        Timestamp expiresAt = (Timestamp) c.get("expiresAt");
        // A missing expiresAt is refused rather than defaulted, and an expiry equal to now is
        // already too late.
        if (expiresAt == null || !expiresAt.after(now)) {
            return rejected(ec, serviceName, "session_expired", null, "expiresAt must be after the current time");
        }
        // A blank sessionId and one already stored both give session_proof_invalid with errorCode
        // VALIDATION_ERROR.
        if (!present(c.get("sessionId"))
                || ec.getEntity().find(SESSION).condition("sessionId", c.get("sessionId")).one() != null) {
            return rejected(ec, serviceName, "session_proof_invalid", "VALIDATION_ERROR",
                    "session " + c.get("sessionId") + " is missing or already exists");
        }
        EntityValue session = ec.getEntity().makeValue(SESSION);
        // proofBindingStatusId comes from the caller when the session opens; verifySessionProof
        // may later replace it.
        for (String field : List.of("sessionId", "magicballId", "partyId", "deviceId", "sessionProofKeyId",
                "sessionProofThumbprint", "proofBindingStatusId")) {
            session.set(field, c.get(field));
        }
        // The partyId copied above is replaced by the account's own partyId; checkAccount already
        // found this account earlier in the same call.
        session.set("partyId", ec.getEntity().find(ACCOUNT).condition("magicballId", c.get("magicballId")).one().get("partyId"));
        session.set("authMethod", authMethod);
        session.set("authCredentialId", credentialId);
        // New sessions start active with issuedAt now; proof verification is a separate call.
        session.set("statusId", "MbSessionActive");
        session.set("issuedAt", now);
        session.set("expiresAt", expiresAt);
        session.create();
        return snapshot(session);
    }

    /**
     * The session must be active, unexpired and unrevoked, its device and credential still
     * trusted and its account usable, and the presented key id and thumbprint must equal the bound
     * ones (compared in constant time). On success the proof binding status and proofVerifiedAt
     * are stored.
     */
    public static Map<String, Object> verifySessionProof(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String serviceName = "verifySessionProof";
        // The row is read forUpdate, so it is fetched for change along with the update at the end
        // of this method.
        EntityValue session = ec.getEntity().find(SESSION).condition("sessionId", c.get("sessionId")).forUpdate(true).one();
        if (session == null) {
            return rejected(ec, serviceName, "session_not_found", "RESOURCE_NOT_FOUND",
                    "session " + c.get("sessionId") + " was not found");
        }
        Timestamp now = ec.getUser().getNowTimestamp();
        Timestamp expiresAt = (Timestamp) session.get("expiresAt");
        // A status other than active, a revokedAt, or an expiry at or before now are all reported
        // as session_expired.
        if (!"MbSessionActive".equals(session.get("statusId")) || session.get("revokedAt") != null
                || expiresAt == null || !expiresAt.after(now)) {
            return rejected(ec, serviceName, "session_expired", null,
                    "session " + c.get("sessionId") + " is no longer active");
        }
        // A session stored without a bound key can never verify, whatever is presented. These
        // presence checks come before sameSecret so it never compares the text "null".
        if (!present(session.get("sessionProofKeyId")) || !present(session.get("sessionProofThumbprint"))
                || !present(c.get("sessionProofKeyId")) || !present(c.get("sessionProofThumbprint"))) {
            return rejected(ec, serviceName, "session_proof_missing", null,
                    "session " + c.get("sessionId") + " has no bound proof key or none was presented");
        }
        // sameSecret compares the UTF-8 bytes with MessageDigest.isEqual, whose timing does not
        // depend on where the first difference lies.
        if (!sameSecret(session.get("sessionProofKeyId"), c.get("sessionProofKeyId"))
                || !sameSecret(session.get("sessionProofThumbprint"), c.get("sessionProofThumbprint"))) {
            return rejected(ec, serviceName, "session_proof_invalid", null,
                    "session proof does not match the key bound to session " + c.get("sessionId"));
        }
        // Device and credential are looked up again at every verification, so revoking a device or
        // deleting a credential after login makes later proofs fail.
        EntityValue device = ec.getEntity().find(DEVICE).condition("deviceId", session.get("deviceId")).one();
        if (device == null || !Objects.equals(device.get("magicballId"), session.get("magicballId"))) {
            return rejected(ec, serviceName, "device_not_trusted", null,
                    "device " + session.get("deviceId") + " is not registered to the session account");
        }
        if ("MbDeviceRevoked".equals(device.get("statusId")) || device.get("revokedAt") != null) {
            return rejected(ec, serviceName, "device_revoked", null, "device " + session.get("deviceId") + " is revoked");
        }
        // Sessions opened without a credential skip this step; only a credential that no longer
        // exists is refused.
        if (present(session.get("authCredentialId"))) {
            EntityValue credential = ec.getEntity().find(CREDENTIAL)
                    .condition("credentialId", session.get("authCredentialId")).one();
            if (credential == null) {
                return rejected(ec, serviceName, "credential_revoked", null,
                        "credential " + session.get("authCredentialId") + " is no longer registered");
            }
        }
        // The account status check is repeated without partyId, since this call takes no partyId
        // input.
        EntityValue account = ec.getEntity().find(ACCOUNT).condition("magicballId", session.get("magicballId")).one();
        if (account == null || "MbAccountSuspended".equals(account.get("statusId"))
                || "MbAccountRetired".equals(account.get("statusId"))) {
            return rejected(ec, serviceName, "authorization_denied", null,
                    "account " + session.get("magicballId") + " is missing, suspended or retired");
        }
        // The caller may supply the new binding status; otherwise it becomes MbSessionProofBound.
        session.set("proofBindingStatusId", present(c.get("proofBindingStatusId"))
                ? c.get("proofBindingStatusId") : "MbSessionProofBound");
        session.set("proofVerifiedAt", now);
        session.update();
        return snapshot(session);
    }

    /**
     * Writes the caller's statusId; an already revoked session keeps its first revokedAt.
     */
    public static Map<String, Object> revokeSession(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue session = ec.getEntity().find(SESSION).condition("sessionId", c.get("sessionId")).forUpdate(true).one();
        if (session == null) {
            return rejected(ec, "revokeSession", "session_not_found", "RESOURCE_NOT_FOUND",
                    "session " + c.get("sessionId") + " was not found");
        }
        // The given statusId is written as is, even when null, and is not checked against any
        // list.
        session.set("statusId", c.get("statusId"));
        // Repeat calls change the status but keep the first revocation time.
        if (session.get("revokedAt") == null) session.set("revokedAt", ec.getUser().getNowTimestamp());
        session.update();
        return snapshot(session);
    }

    /**
     * Records (or refreshes) one installation of an official release. The account is bound only
     * when accountMagicballId names an account whose userId matches accountUserId, when given.
     */
    public static Map<String, Object> recordOfficialReleaseActivation(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Timestamp now = ec.getUser().getNowTimestamp();
        // Three outcomes: no accountMagicballId gives anonymous; a found account whose userId
        // matches accountUserId, or with no accountUserId given, gives bound; a missing account or
        // a mismatch gives unverified with no account stored.
        String accountBindingStatus = "anonymous";
        Object accountMagicballId = null;
        if (present(c.get("accountMagicballId"))) {
            EntityValue account = ec.getEntity().find(ACCOUNT).condition("magicballId", c.get("accountMagicballId")).one();
            if (account != null && (!present(c.get("accountUserId"))
                    || Objects.equals(account.get("userId"), c.get("accountUserId")))) {
                accountBindingStatus = "bound";
                accountMagicballId = account.get("magicballId");
            } else {
                accountBindingStatus = "unverified";
            }
        }
        // One row per installationId: the first call creates it and sets firstReceivedAt, and
        // later calls update the same row.
        EntityValue activation = ec.getEntity().find(ACTIVATION)
                .condition("installationId", c.get("installationId")).forUpdate(true).one();
        boolean created = activation == null;
        if (created) {
            activation = ec.getEntity().makeValue(ACTIVATION);
            activation.set("installationId", c.get("installationId"));
            activation.set("firstReceivedAt", now);
        }
        // These fields are overwritten on every call, so one left out of a later report becomes
        // null.
        for (String field : List.of("deviceId", "appId", "productName", "appVersion", "releaseChannel", "releaseId",
                "distributionSource", "campaignId", "platform", "arch", "osRelease", "isPackaged",
                "accountSessionKind", "accountUserId", "accountEmailHash", "observedAt")) {
            activation.set(field, c.get(field));
        }
        activation.set("accountMagicballId", accountMagicballId);
        activation.set("accountBindingStatus", accountBindingStatus);
        activation.set("receivedAt", now);
        if (created) activation.create(); else activation.update();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", created ? "registered" : "updated");
        result.put("serverInstallationId", activation.get("installationId"));
        result.put("serverDeviceId", activation.get("deviceId"));
        // The row stores the Timestamp, while the result carries it as an ISO-8601 instant string.
        result.put("receivedAt", now.toInstant().toString());
        result.put("accountBindingStatus", accountBindingStatus);
        result.put("accountMagicballId", accountMagicballId);
        return result;
    }

    /**
     * The account named by magicballId must exist, belong to partyId when one is given, and be
     * neither suspended nor retired. Returns the rejection, or null when the account is usable.
     */
    private static Map<String, Object> checkAccount(ExecutionContext ec, String serviceName) {
        Map<String, Object> c = ec.getContext();
        EntityValue account = ec.getEntity().find(ACCOUNT).condition("magicballId", c.get("magicballId")).one();
        if (account == null) {
            return rejected(ec, serviceName, "account_not_found", "RESOURCE_NOT_FOUND",
                    "account " + c.get("magicballId") + " was not found");
        }
        // partyId is optional; when given it must equal the account's partyId.
        if (present(c.get("partyId")) && !Objects.equals(account.get("partyId"), c.get("partyId"))) {
            return rejected(ec, serviceName, "authorization_denied", null,
                    "account " + c.get("magicballId") + " does not belong to partyId " + c.get("partyId"));
        }
        if ("MbAccountSuspended".equals(account.get("statusId")) || "MbAccountRetired".equals(account.get("statusId"))) {
            return rejected(ec, serviceName, "authorization_denied", null,
                    "account " + c.get("magicballId") + " is suspended or retired");
        }
        // null means the account is usable; callers return any non-null map at once.
        return null;
    }

    private static boolean sameSecret(Object stored, Object presented) {
        return MessageDigest.isEqual(String.valueOf(stored).getBytes(StandardCharsets.UTF_8),
                String.valueOf(presented).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The field set returned by every successful session call; failureCode is read from the row,
     * not from a rejection.
     */
    private static Map<String, Object> snapshot(EntityValue session) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String field : List.of("sessionId", "magicballId", "partyId", "deviceId", "authCredentialId", "statusId",
                "proofBindingStatusId", "failureCode", "issuedAt", "expiresAt", "proofVerifiedAt", "revokedAt")) {
            result.put(field, session.get(field));
        }
        return result;
    }

    /**
     * errorCode is added only when given, and the same text goes to the facade and to
     * errorMessage. For example, revokeSession with session_not_found for s1 gives "MagicBall
     * revokeSession rejected: session s1 was not found (failureCode=session_not_found)".
     */
    private static Map<String, Object> rejected(ExecutionContext ec, String serviceName, String failureCode,
                                                String errorCode, String reason) {
        String message = "MagicBall " + serviceName + " rejected: " + reason + " (failureCode=" + failureCode + ")";
        ec.getMessage().addError(message);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("failureCode", failureCode);
        if (errorCode != null) result.put("errorCode", errorCode);
        result.put("errorMessage", message);
        return result;
    }

    /**
     * Null, empty and whitespace-only values all count as absent.
     */
    private static boolean present(Object value) {
        return value != null && !String.valueOf(value).trim().isEmpty();
    }
}
