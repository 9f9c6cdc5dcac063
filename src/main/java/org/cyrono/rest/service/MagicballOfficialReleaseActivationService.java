/*
 * Records that an official-release installation has been activated. recordActivation validates
 * five required identifiers, builds a parameter map including optional account context and
 * defaults, and calls a synchronous service with authorization suspended. It then assembles a
 * response whose empty fields fall back to fixed defaults. Validation failures return before any
 * execution context is requested; once one is obtained, the finally block restores authorization
 * and destroys it.
 */
package org.cyrono.rest.service;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;

public class MagicballOfficialReleaseActivationService {
    private static final String SERVICE_NAME = "MagicballIdentityServices";
    private static final String SERVICE_VERB = "record";
    private static final String SERVICE_NOUN = "OfficialReleaseActivation";

    private final ExecutionContextFactory ecf;

    public MagicballOfficialReleaseActivationService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    public Map<String, Object> recordActivation(Map<String, Object> body) {
        // A null body is treated as empty, so it fails the installationId check.
        Map<String, Object> payload = body == null ? Map.of() : body;
        String installationId = text(payload.get("installationId"));
        String deviceId = text(payload.get("deviceId"));
        String releaseId = text(payload.get("releaseId"));
        String appVersion = text(payload.get("appVersion"));
        String releaseChannel = text(payload.get("releaseChannel"));

        // Checked in order, so only the first missing field is reported; whitespace-only values
        // count as missing.
        if (installationId.isEmpty()) return error("VALIDATION_ERROR", "installationId is required");
        if (deviceId.isEmpty()) return error("VALIDATION_ERROR", "deviceId is required");
        if (releaseId.isEmpty()) return error("VALIDATION_ERROR", "releaseId is required");
        if (appVersion.isEmpty()) return error("VALIDATION_ERROR", "appVersion is required");
        if (releaseChannel.isEmpty()) return error("VALIDATION_ERROR", "releaseChannel is required");

        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) {
            return error("SERVICE_UNAVAILABLE", "ExecutionContext is unavailable");
        }

        // Keeps the prior authorization state so the finally block re-enables only what this
        // method disabled.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (ec.getUser() != null) {
                ec.getUser().loginAnonymousIfNoUser();
            }

            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("installationId", installationId);
            parameters.put("deviceId", deviceId);
            parameters.put("appId", text(payload.get("appId")));
            parameters.put("productName", text(payload.get("productName")));
            parameters.put("appVersion", appVersion);
            parameters.put("releaseChannel", releaseChannel);
            parameters.put("releaseId", releaseId);
            // A blank distributionSource defaults to "official-site".
            parameters.put("distributionSource", firstNonBlank(text(payload.get("distributionSource")), "official-site"));
            parameters.put("campaignId", text(payload.get("campaignId")));
            parameters.put("platform", text(payload.get("platform")));
            parameters.put("arch", text(payload.get("arch")));
            parameters.put("osRelease", text(payload.get("osRelease")));
            // Only a real Boolean true maps to "Y"; the string "true", null or absence map to "N".
            parameters.put("isPackaged", Boolean.TRUE.equals(payload.get("isPackaged")) ? "Y" : "N");
            // accountContext is re-read for each field; a missing or non-map value gives empty
            // strings for all four.
            parameters.put("accountSessionKind", text(readMap(payload.get("accountContext")).get("sessionKind")));
            parameters.put("accountMagicballId", text(readMap(payload.get("accountContext")).get("magicballId")));
            parameters.put("accountUserId", text(readMap(payload.get("accountContext")).get("userId")));
            parameters.put("accountEmailHash", text(readMap(payload.get("accountContext")).get("emailHash")));
            // Passed through unconverted, possibly null, for the service to interpret.
            parameters.put("observedAt", payload.get("observedAt"));

            Map<String, Object> serviceResult = ec.getService()
                    .sync()
                    .name(SERVICE_NAME, SERVICE_VERB, SERVICE_NOUN)
                    .disableAuthz()
                    .parameters(parameters)
                    .call();

            // A service-level error becomes INTERNAL_ERROR, and a blank errorMessage falls back to
            // the code inside error.
            if (Boolean.TRUE.equals(serviceResult.get("error"))) {
                return error("INTERNAL_ERROR", text(serviceResult.get("errorMessage")));
            }

            Map<String, Object> result = new LinkedHashMap<>();
            // Each blank service field falls back to a default, so a sparse result still yields a
            // complete response.
            result.put("status", firstNonBlank(text(serviceResult.get("status")), "registered"));
            // Server-assigned identifiers override the client's; the client values are echoed when
            // the server returns none.
            result.put("installationId", firstNonBlank(text(serviceResult.get("serverInstallationId")), installationId));
            result.put("deviceId", firstNonBlank(text(serviceResult.get("serverDeviceId")), deviceId));
            result.put("receivedAt", text(serviceResult.get("receivedAt")));
            // The default message is a fixed localized confirmation used when the service supplies
            // none.
            result.put("message", firstNonBlank(text(serviceResult.get("message")), "官方发布安装身份已登记。"));
            result.put("account", map(
                    "status", firstNonBlank(text(serviceResult.get("accountBindingStatus")), "anonymous"),
                    "magicballId", text(serviceResult.get("accountMagicballId"))
            ));
            result.put("entitlement", map(
                    "status", firstNonBlank(text(serviceResult.get("entitlementStatus")), "trial"),
                    "plan", firstNonBlank(text(serviceResult.get("entitlementPlan")), "community")
            ));
            // channel and releaseId echo the validated request values, not service output.
            result.put("update", map(
                    "status", firstNonBlank(text(serviceResult.get("updateStatus")), "current"),
                    "channel", releaseChannel,
                    "releaseId", releaseId
            ));
            return result;
        } catch (Exception e) {
            return error("INTERNAL_ERROR", "Failed to record MagicBall official release activation: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // Runs after authorization is restored, so the context is released on every path after
            // acquisition.
            ec.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readMap(Object value) {
        // Any non-map value, including null, becomes an immutable empty map.
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", code);
        // A blank message is replaced by the code, so errorMessage is never empty.
        result.put("errorMessage", firstNonBlank(message, code));
        return result;
    }

    // Builds an ordered map from alternating key/value arguments.
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Expects an even argument count; an odd count throws ArrayIndexOutOfBoundsException when
        // it reads the missing value.
        for (int i = 0; i < kv.length; i += 2) out.put(String.valueOf(kv[i]), kv[i + 1]);
        return out;
    }

    private static String firstNonBlank(String first, String fallback) {
        // Blank means null, empty or whitespace-only, which isBlank detects.
        return first == null || first.isBlank() ? fallback : first;
    }

    private static String text(Object raw) {
        if (raw == null) return "";
        String v = String.valueOf(raw).trim();
        return v.isEmpty() ? "" : v;
    }
}
