/*
 * Implements MagicBall account services and the session and device services that account status
 * changes drive. Each static method reads its inputs from the execution context map, looks up
 * entities, and then either changes them or records a failure. A failure adds an error to the
 * message facade and returns a failure map. When an account is suspended or retired,
 * changeAccountStatus synchronously calls the session-close and device-revoke services, and it
 * stops as soon as the message facade reports an error. Account-level rejections go through the
 * four-argument rejected, which shapes the result map by service name, while the session and
 * device methods use serviceRejected, which returns an empty map.
 */
package org.cyrono.impl.service.magicball;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/**
 * Holds static service methods only; the private constructor blocks instantiation.
 */
public final class MagicballAccountServicesJava {
    private MagicballAccountServicesJava() { }

    /**
     * Checks run in a fixed order, and the first failure wins: the account must exist, the caller
     * must own it, the target must be one of the three known statuses, an unchanged status is a
     * no-op, and a retired account is final. For example, going from Active to Suspended updates
     * the row, closes each active session and then revokes each active device.
     */
    public static Map<String, Object> changeAccountStatus(ExecutionContext ec) {
        String magicballId = (String) ec.getContext().get("magicballId");
        String targetStatusId = (String) ec.getContext().get("targetStatusId");
        String serviceName = "changeMagicballAccountStatus";
        // Reads the account row for update, so the status checks and the update below see the same
        // row state.
        EntityValue account = ec.getEntity().find("magicball.identity.MagicballAccount")
                .condition("magicballId", magicballId).forUpdate(true).one();
        if (account == null) {
            return rejected(ec, serviceName, "account_not_found", "account " + magicballId + " was not found");
        }
        String currentUserId = ec.getUser().getUserId();
        // The ownership check runs only when a non-empty current user id exists; a null or empty
        // user id skips it.
        if (currentUserId != null && !currentUserId.isEmpty() && !Objects.equals(currentUserId, account.get("userId"))) {
            return rejected(ec, serviceName, "authorization_denied",
                    "current execution user " + currentUserId + " is not allowed to mutate account " + magicballId);
        }
        if (!List.of("MbAccountActive", "MbAccountSuspended", "MbAccountRetired").contains(targetStatusId)) {
            return rejected(ec, serviceName, "status_transition_denied",
                    "targetStatusId " + targetStatusId + " is outside the canonical account state machine");
        }
        // Returns success without stamping lastActiveAt or cascading. Because this check comes
        // before the retired check, Retired to Retired succeeds, while Retired to Active is
        // rejected.
        if (Objects.equals(account.get("statusId"), targetStatusId)) {
            return Map.of("magicballId", magicballId, "statusId", targetStatusId);
        }
        if ("MbAccountRetired".equals(account.get("statusId"))) {
            return rejected(ec, serviceName, "status_transition_denied",
                    "account " + magicballId + " is retired and cannot transition again");
        }
        account.set("statusId", targetStatusId);
        account.set("lastActiveAt", ec.getUser().getNowTimestamp());
        account.update();
        // Only Suspended and Retired cascade; moving back to Active leaves closed sessions and
        // revoked devices as they are.
        if ("MbAccountSuspended".equals(targetStatusId) || "MbAccountRetired".equals(targetStatusId)) {
            EntityList sessions = ec.getEntity().find("magicball.identity.BusinessBackendSession")
                    .condition("magicballId", magicballId)
                    .condition("statusId", "MbSessionActive")
                    .list();
            for (EntityValue session : sessions) {
                ec.getService().sync().name("MagicballIdentityServices.close#BusinessBackendSession")
                        .parameters(Map.of(
                                "sessionId", session.get("sessionId"),
                                "statusId", "MbSessionClosed"))
                        .call();
                // hasError reads the shared message facade, so any error recorded during this
                // execution ends the cascade. The returned map then has no statusId, even though
                // the account update above has already been issued.
                if (ec.getMessage().hasError()) {
                    return Map.of("magicballId", magicballId);
                }
            }
            EntityList devices = ec.getEntity().find("magicball.identity.MagicballDevice")
                    .condition("magicballId", magicballId)
                    .condition("statusId", "MbDeviceActive")
                    .list();
            for (EntityValue device : devices) {
                ec.getService().sync().name("MagicballIdentityServices.revoke#MagicballDevice")
                        .parameters(Map.of(
                                "deviceId", device.get("deviceId"),
                                "statusId", "MbDeviceRevoked"))
                        .call();
                if (ec.getMessage().hasError()) {
                    return Map.of("magicballId", magicballId);
                }
            }
        }
        return Map.of("magicballId", magicballId, "statusId", targetStatusId);
    }

    /**
     * Applies whatever statusId and failureCode the caller passes and stamps revokedAt, with no
     * check of the session's current status.
     */
    public static Map<String, Object> markBackendSessionFailed(ExecutionContext ec) {
        String sessionId = (String) ec.getContext().get("sessionId");
        EntityValue session = ec.getEntity().find("magicball.identity.BusinessBackendSession")
                .condition("sessionId", sessionId).forUpdate(true).one();
        if (session == null) {
            return serviceRejected(ec, "markBusinessBackendSessionFailed", "session " + sessionId + " was not found");
        }
        session.set("statusId", ec.getContext().get("statusId"));
        session.set("failureCode", ec.getContext().get("failureCode"));
        session.set("revokedAt", ec.getUser().getNowTimestamp());
        session.update();
        return Map.of();
    }

    /**
     * The target status comes from the caller; changeAccountStatus passes MbSessionClosed.
     */
    public static Map<String, Object> closeBackendSession(ExecutionContext ec) {
        String sessionId = (String) ec.getContext().get("sessionId");
        EntityValue session = ec.getEntity().find("magicball.identity.BusinessBackendSession")
                .condition("sessionId", sessionId).forUpdate(true).one();
        if (session == null) {
            return serviceRejected(ec, "closeBusinessBackendSession", "session " + sessionId + " was not found");
        }
        session.set("statusId", ec.getContext().get("statusId"));
        session.set("revokedAt", ec.getUser().getNowTimestamp());
        session.update();
        return Map.of();
    }

    /**
     * Revoking an already revoked device returns an empty map, so revokedAt keeps the time of the
     * first revocation.
     */
    public static Map<String, Object> revokeDevice(ExecutionContext ec) {
        String deviceId = (String) ec.getContext().get("deviceId");
        EntityValue device = ec.getEntity().find("magicball.identity.MagicballDevice")
                .condition("deviceId", deviceId).forUpdate(true).one();
        if (device == null) {
            return serviceRejected(ec, "revokeMagicballDevice", "device " + deviceId + " was not found");
        }
        // This idempotence check looks only at MbDeviceRevoked; any other current status is
        // overwritten with the passed statusId.
        if ("MbDeviceRevoked".equals(device.get("statusId"))) {
            return Map.of();
        }
        device.set("statusId", ec.getContext().get("statusId"));
        device.set("revokedAt", ec.getUser().getNowTimestamp());
        device.update();
        return Map.of();
    }

    /**
     * Unlike the four-argument rejected, the error text carries no failureCode and the result is
     * empty, so callers can detect the failure only through the message facade.
     */
    private static Map<String, Object> serviceRejected(ExecutionContext ec, String serviceName, String reason) {
        ec.getMessage().addError("MagicBall " + serviceName + " rejected: " + reason);
        return Map.of();
    }

    /**
     * Requires that magicballId, partyId and userId are each unused by existing accounts, that
     * partyId is a Person, and that userId is a UserAccount bound to that same partyId. Only after
     * every check passes is the account created from the context inputs.
     */
    public static Map<String, Object> createAccount(ExecutionContext ec) {
        String magicballId = (String) ec.getContext().get("magicballId");
        String partyId = (String) ec.getContext().get("partyId");
        String userId = (String) ec.getContext().get("userId");
        String serviceName = "createMagicballAccount";

        if (ec.getEntity().find("magicball.identity.MagicballAccount")
                .condition("magicballId", magicballId).one() != null) {
            return rejected(ec, serviceName, "account_already_exists",
                    "magicballId " + magicballId + " already exists because account fallback is forbidden");
        }
        // Each identity key has its own query, so the message names the clashing key even though
        // all three share the failure code account_already_exists.
        if (!ec.getEntity().find("magicball.identity.MagicballAccount")
                .condition("partyId", partyId).list().isEmpty()) {
            return rejected(ec, serviceName, "account_already_exists",
                    "partyId " + partyId + " is already bound to a MagicBall account because duplicate root identity fallback is forbidden");
        }
        if (!ec.getEntity().find("magicball.identity.MagicballAccount")
                .condition("userId", userId).list().isEmpty()) {
            return rejected(ec, serviceName, "account_already_exists",
                    "userId " + userId + " is already bound to a MagicBall account because duplicate root identity fallback is forbidden");
        }
        if (ec.getEntity().find("mantle.party.Person").condition("partyId", partyId).one() == null) {
            return rejected(ec, serviceName, "party_binding_missing",
                    "partyId " + partyId + " is not present in Person base layer, so natural-person root identity is missing");
        }
        EntityValue userAccount = ec.getEntity().find("cyrono.security.UserAccount")
                .condition("userId", userId).one();
        if (userAccount == null) {
            return rejected(ec, serviceName, "user_binding_conflict",
                    "userId " + userId + " is not present in UserAccount base layer, so user binding is incomplete");
        }
        // For example, userId u1 whose UserAccount.partyId is p2, requested with partyId p1, is
        // rejected as user_binding_conflict.
        if (!Objects.equals(userAccount.get("partyId"), partyId)) {
            return rejected(ec, serviceName, "user_binding_conflict",
                    "userId " + userId + " is bound to partyId " + userAccount.get("partyId") +
                            ", expected " + partyId + "; UserAccount.partyId -> Party.partyId must stay aligned");
        }

        EntityValue account = ec.getEntity().makeValue("magicball.identity.MagicballAccount");
        // Copies eight input fields as given; a key absent from the context is set to null, and
        // statusId is not checked against the account states here.
        for (String fieldName : List.of(
                "magicballId", "partyId", "userId", "displayName", "avatarAssetId",
                "primaryOrgPartyId", "statusId", "defaultProjectId")) {
            account.set(fieldName, ec.getContext().get(fieldName));
        }
        // Both timestamps come from the execution's current time, so a new account starts with
        // lastActiveAt equal to createdAt or very close to it.
        account.set("createdAt", ec.getUser().getNowTimestamp());
        account.set("lastActiveAt", ec.getUser().getNowTimestamp());
        account.create();
        return Map.of("magicballId", magicballId);
    }

    /**
     * Needs magicballId or partyId. When magicballId is present it takes precedence, and a partyId
     * passed alongside it must match the account. Broken Person or UserAccount links are reported
     * as account_not_found, and suspended or retired accounts get status-specific codes.
     */
    public static Map<String, Object> getView(ExecutionContext ec) {
        String magicballId = (String) ec.getContext().get("magicballId");
        String partyId = (String) ec.getContext().get("partyId");
        String serviceName = "getMagicballAccountView";
        if (!present(magicballId) && !present(partyId)) {
            return rejected(ec, serviceName, "account_not_found",
                    "magicballId or partyId is required because account lookup fallback is forbidden");
        }

        EntityValue accountById = ec.getEntity().find("magicball.identity.MagicballAccount")
                .condition("magicballId", magicballId).one();
        // Both lookups are issued; the selection below decides which result is used.
        EntityList accountByPartyList = ec.getEntity().find("magicball.identity.MagicballAccount")
                .condition("partyId", partyId).list();
        // For example, an empty magicballId with partyId p1 yields the first account bound to p1,
        // or null if there is none. createAccount refuses a second account for the same partyId.
        EntityValue account = present(magicballId)
                ? accountById
                : (accountByPartyList.isEmpty() ? null : accountByPartyList.get(0));
        if (account == null) {
            return rejected(ec, serviceName, "account_not_found",
                    "account was not found for magicballId " + magicballId + " / partyId " + partyId);
        }
        // For example, magicballId m1 requested with partyId p2 while m1 belongs to p1 is rejected
        // as account_not_found, not as an authorization failure.
        if (present(partyId) && !Objects.equals(account.get("partyId"), partyId)) {
            return rejected(ec, serviceName, "account_not_found",
                    "magicballId " + account.get("magicballId") + " is not bound to requested partyId " + partyId);
        }
        EntityValue person = ec.getEntity().find("mantle.party.Person")
                .condition("partyId", account.get("partyId")).one();
        if (person == null) {
            return rejected(ec, serviceName, "account_not_found",
                    "partyId " + account.get("partyId") + " is missing from Person base layer");
        }
        EntityValue userAccount = ec.getEntity().find("cyrono.security.UserAccount")
                .condition("userId", account.get("userId")).one();
        // The account's UserAccount must still exist and point at the account's partyId; otherwise
        // the view is refused.
        if (userAccount == null || !Objects.equals(userAccount.get("partyId"), account.get("partyId"))) {
            return rejected(ec, serviceName, "account_not_found",
                    "account " + account.get("magicballId") + " lost UserAccount.partyId -> Party.partyId alignment");
        }
        if ("MbAccountSuspended".equals(account.get("statusId"))) {
            return rejected(ec, serviceName, "account_suspended",
                    "account " + account.get("magicballId") + " is suspended");
        }
        if ("MbAccountRetired".equals(account.get("statusId"))) {
            return rejected(ec, serviceName, "account_closed",
                    "account " + account.get("magicballId") + " is retired/closed");
        }
        // A LinkedHashMap keeps the field order and accepts null field values, which Map.of would
        // reject.
        Map<String, Object> view = new LinkedHashMap<>();
        for (String fieldName : List.of(
                "magicballId", "partyId", "userId", "displayName", "avatarAssetId",
                "primaryOrgPartyId", "statusId", "defaultProjectId", "createdAt", "lastActiveAt")) {
            view.put(fieldName, account.get(fieldName));
        }
        return view;
    }

    private static boolean present(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * magicballId is required and partyId is an optional ownership filter. Unlike getView, this
     * method does not check the Person or UserAccount links. Failures go through the
     * three-argument rejected, so the result holds only failureCode.
     */
    public static Map<String, Object> requireActive(ExecutionContext ec) {
        String magicballId = (String) ec.getContext().get("magicballId");
        String partyId = (String) ec.getContext().get("partyId");
        EntityValue account = ec.getEntity().find("magicball.identity.MagicballAccount")
                .condition("magicballId", magicballId).one();
        if (account == null) {
            return rejected(ec, "account_not_found", "account " + magicballId + " was not found");
        }
        if (partyId != null && !partyId.isEmpty() && !Objects.equals(account.get("partyId"), partyId)) {
            return rejected(ec, "authorization_denied", "account " + magicballId +
                    " does not belong to requested partyId " + partyId);
        }
        Object statusId = account.get("statusId");
        if ("MbAccountSuspended".equals(statusId)) {
            return rejected(ec, "account_suspended", "account " + magicballId + " is suspended");
        }
        if ("MbAccountRetired".equals(statusId)) {
            return rejected(ec, "account_closed", "account " + magicballId + " is retired/closed");
        }
        // Uses a LinkedHashMap because account fields may be null.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("accountPartyId", account.get("partyId"));
        result.put("accountUserId", account.get("userId"));
        result.put("accountStatusId", account.get("statusId"));
        return result;
    }

    /**
     * Fixes the service name used by requireActive's rejections.
     */
    private static Map<String, Object> rejected(ExecutionContext ec, String failureCode, String reason) {
        return rejected(ec, "requireMagicballAccountActive", failureCode, reason);
    }

    /**
     * Always adds an error that ends with the failureCode. The mutation services get magicballId
     * and failureCode back, the view gets magicballId, partyId and failureCode, and any other
     * service gets failureCode only. Context values may be null, which is why the larger maps are
     * LinkedHashMaps.
     */
    private static Map<String, Object> rejected(ExecutionContext ec, String serviceName, String failureCode, String reason) {
        ec.getMessage().addError("MagicBall " + serviceName + " rejected: " + reason + " (failureCode=" + failureCode + ")");
        if ("createMagicballAccount".equals(serviceName) || "changeMagicballAccountStatus".equals(serviceName)) {
            Map<String, Object> mutationFailure = new LinkedHashMap<>();
            mutationFailure.put("magicballId", ec.getContext().get("magicballId"));
            mutationFailure.put("failureCode", failureCode);
            return mutationFailure;
        }
        if ("getMagicballAccountView".equals(serviceName)) {
            Map<String, Object> queryFailure = new LinkedHashMap<>();
            queryFailure.put("magicballId", ec.getContext().get("magicballId"));
            queryFailure.put("partyId", ec.getContext().get("partyId"));
            queryFailure.put("failureCode", failureCode);
            return queryFailure;
        }
        return Map.of("failureCode", failureCode);
    }
}
