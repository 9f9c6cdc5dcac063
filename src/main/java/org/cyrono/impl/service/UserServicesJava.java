/*
 * Holds account and credential helpers that are called as services with the execution context.
 * Several of them stage their results in the context map and return a snapshot of the keys they
 * set. These include Shiro token and authentication info for password checks, TOTP verifier and
 * secret-generator objects, generated single-use codes, and a TOTP QR code as a data URI.
 * updateUserAccount and incrementUserAccountFailedLogins instead update the UserAccount record.
 * The unified-auth methods pass straight through to JwtXmlServicesJava.
 */
package org.cyrono.impl.service;

import dev.samstevens.totp.code.CodeGenerator;
import dev.samstevens.totp.code.CodeVerifier;
import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.code.HashingAlgorithm;
import dev.samstevens.totp.qr.QrData;
import dev.samstevens.totp.qr.QrGenerator;
import dev.samstevens.totp.qr.ZxingPngQrGenerator;
import dev.samstevens.totp.secret.DefaultSecretGenerator;
import dev.samstevens.totp.time.SystemTimeProvider;
import dev.samstevens.totp.time.TimeProvider;
import dev.samstevens.totp.util.Utils;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.util.SimpleByteSource;
import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.jwt.JwtXmlServicesJava;
import org.cyrono.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserServicesJava {
    private static final Logger logger = LoggerFactory.getLogger(UserServicesJava.class);
    private UserServicesJava() {}

    /**
     * Updates userFullName and emailAddress (when given) of the account of userId, by default the
     * current user's; an email address used by another account is refused.
     */
    public static Map<String, Object> updateUserAccount(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        // Falls back to the logged-in user when no userId is passed. If both are null, the lookup
        // is skipped and the not-found error is added.
        Object userId = ctx.get("userId") != null ? ctx.get("userId") : ec.getUser().getUserId();
        EntityValue account = userId == null ? null
                : ec.getEntity().find("cyrono.security.UserAccount").condition("userId", userId).useCache(false).one();
        if (account == null) {
            ec.getMessage().addError("User account " + userId + " not found");
            return new LinkedHashMap<>();
        }
        Object email = ctx.get("emailAddress");
        // The uniqueness check runs only when the email changes. Any other account holding the
        // address aborts the whole update, including the name change.
        if (email != null && !email.equals(account.get("emailAddress"))) {
            for (EntityValue other : ec.getEntity().find("cyrono.security.UserAccount").condition("emailAddress", email).useCache(false).list()) {
                if (!userId.equals(other.get("userId"))) {
                    ec.getMessage().addError("Email " + email + " is already in use.");
                    return new LinkedHashMap<>();
                }
            }
            account.set("emailAddress", email);
        }
        if (ctx.get("userFullName") != null) account.set("userFullName", ctx.get("userFullName"));
        account.update();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userId", userId);
        return out;
    }

    public static Map<String, Object> buildPasswordMatchToken(ExecutionContext ec) {
        Map<String, Object> cntx = ec.getContext();
        Object userAccount = cntx.get("userAccount");
        // field returns null for anything that is not a Map or EntityValue, so the token then
        // carries a null username.
        String username = (String) field(userAccount, "username");
        UsernamePasswordToken token = new UsernamePasswordToken(
                username, (String) cntx.get("oldPassword"));
        cntx.put("token", token);
        Object passwordSalt = field(userAccount, "passwordSalt");
        // An empty or missing salt gives a null ByteSource rather than an empty one, through
        // truth.
        org.apache.shiro.util.ByteSource bs = truth(passwordSalt)
                ? new SimpleByteSource((String) passwordSalt) : null;
        // The info carries the stored currentPassword and salt under the realm name "cyronoRealm".
        // A credentials matcher can then compare it with the token holding oldPassword.
        SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(username,
                field(userAccount, "currentPassword"), bs, "cyronoRealm");
        cntx.put("info", info);
        return snapshot(cntx, "token", "info");
    }

    public static Map<String, Object> buildPasswordResetInfo(ExecutionContext ec) {
        Map<String, Object> cntx = ec.getContext();
        Object userAccount = cntx.get("userAccount");
        Object username = field(userAccount, "username");
        Object passwordSalt = field(userAccount, "passwordSalt");
        org.apache.shiro.util.ByteSource bs = truth(passwordSalt)
                ? new SimpleByteSource((String) passwordSalt) : null;
        // The same as buildPasswordMatchToken, except the credential is the account's
        // resetPassword, for checking a reset code.
        SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(username,
                field(userAccount, "resetPassword"), bs, "cyronoRealm");
        cntx.put("info", info);
        return snapshot(cntx, "info");
    }

    public static Map<String, Object> createTotpVerifier(ExecutionContext ec) {
        Map<String, Object> cntx = ec.getContext();
        // New instances are created on every call and left in the context for later steps. This
        // call itself keeps no state.
        TimeProvider timeProvider = new SystemTimeProvider();
        cntx.put("timeProvider", timeProvider);
        CodeGenerator codeGenerator = new DefaultCodeGenerator();
        cntx.put("codeGenerator", codeGenerator);
        CodeVerifier verifier =
                new DefaultCodeVerifier(codeGenerator, timeProvider);
        cntx.put("verifier", verifier);
        return snapshot(cntx, "timeProvider", "codeGenerator", "verifier");
    }

    public static Map<String, Object> generateSingleUseCodes(ExecutionContext ec) {
        Map<String, Object> cntx = ec.getContext();
        @SuppressWarnings("unchecked")
        List<Object> singleUseCodes = (List<Object>) cntx.get("singleUseCodes");
        int numberOfCodes = ((Number) cntx.get("numberOfCodes")).intValue();
        for (int i = 0; i < numberOfCodes; i++) {
            // nextInt gives 0 to 99999998, and padding makes every code 8 digits. For example,
            // 4821 becomes "00004821". Duplicates are not checked.
            String randNumStr = Integer.toString(new SecureRandom().nextInt(99999999));
            String paddedNum = padLeft(randNumStr, 8, '0');
            singleUseCodes.add(paddedNum);
        }
        cntx.put("singleUseCodes", singleUseCodes);
        return snapshot(cntx, "singleUseCodes");
    }

    public static Map<String, Object> createTotpSecretGenerator(ExecutionContext ec) {
        Map<String, Object> cntx = ec.getContext();
        DefaultSecretGenerator gen = new DefaultSecretGenerator();
        cntx.put("gen", gen);
        return snapshot(cntx, "gen");
    }

    public static Map<String, Object> buildTotpQr(ExecutionContext ec) throws Exception {
        Map<String, Object> cntx = ec.getContext();
        Object userAccount = cntx.get("userAccount");
        String username = (String) field(userAccount, "username");

        // TOTP parameters encoded in the QR code
        String issuer = ec.getWeb().getHostName(false);
        // The algorithm, digit count and period are written into the QR code for the app. Codes
        // are checked with DefaultCodeGenerator and DefaultCodeVerifier built without arguments,
        // so these values must match whatever those use.
        HashingAlgorithm algorithm = HashingAlgorithm.SHA1;
        int digits = 6;
        int interval = 30;

        QrData data = new QrData.Builder()
                .label(username)
                .secret(asString(cntx.get("factorOption")))
                .issuer(issuer)
                .algorithm(algorithm)
                .digits(digits)
                .period(interval)
                .build();
        cntx.put("data", data);

        QrGenerator generator = new ZxingPngQrGenerator();
        cntx.put("generator", generator);
        cntx.put("qrLabel", data.getLabel());
        cntx.put("qrIssuer", data.getIssuer());
        cntx.put("qrSecret", data.getSecret());
        // The QR code is rendered as PNG bytes and turned into a data URI so a page can embed the
        // image inline.
        byte[] imageData = generator.generate(data);
        String mimeType = generator.getImageMimeType();
        String dataUri = Utils.getDataUriForImage(imageData, mimeType);
        cntx.put("dataUri", dataUri);

        return snapshot(cntx, "data", "generator", "qrLabel", "qrIssuer",
                "qrSecret", "dataUri");
    }

    // delegators to JwtXmlServicesJava
    public static Map<String, Object> loginUnifiedAuth(ExecutionContext ec) throws Exception {
        return JwtXmlServicesJava.loginUnifiedAuth(ec);
    }
    public static Map<String, Object> verifyUnifiedAuth(ExecutionContext ec) {
        return JwtXmlServicesJava.verifyUnifiedAuth(ec);
    }
    public static Map<String, Object> refreshAuthToken(ExecutionContext ec) {
        return JwtXmlServicesJava.refreshAuthToken(ec);
    }
    public static Map<String, Object> logoutUnifiedAuth(ExecutionContext ec) {
        return JwtXmlServicesJava.logoutUnifiedAuth(ec);
    }

    public static Map<String, Object> incrementUserAccountFailedLogins(ExecutionContext ec) {
        Map<String, Object> cntx = ec.getContext();
        Object userId = cntx.get("userId");
        EntityValue userAccount = ec.getEntity().find("cyrono.security.UserAccount")
                .condition("userId", userId).one();
        // An unknown userId changes nothing and returns an empty map.
        if (userAccount == null) return Map.of();

        Object successiveLogins = userAccount.get("successiveFailedLogins");
        // A null or zero count starts at 1. Otherwise it grows by one, for example 2 becomes 3.
        int newSuccessiveLogins = truth(successiveLogins) ? ((Number) successiveLogins).intValue() + 1 : 1;
        userAccount.set("successiveFailedLogins", newSuccessiveLogins);

        // read max failed logins from the user-facade login configuration, disable account if exceeded
        int maxFailures = 3;
        // The default of 3 applies unless the context is an ExecutionContextImpl and the
        // user-facade/login element has a max-failures attribute. A non-numeric value throws
        // NumberFormatException.
        if (ec instanceof ExecutionContextImpl eci) {
            MNode loginNode = eci.ecfi.getConfXmlRoot().first("user-facade");
            if (loginNode != null) loginNode = loginNode.first("login");
            String sysMaxStr = loginNode == null ? null : loginNode.attribute("max-failures");
            if (sysMaxStr != null && !sysMaxStr.isEmpty()) maxFailures = Integer.parseInt(sysMaxStr.trim());
        }
        // The comparison is strict, so with max 3 the fourth successive failure disables the
        // account.
        if (newSuccessiveLogins > maxFailures) {
            // disabledDateTime is set only when the account is first disabled, so later failures
            // keep the original time.
            if (!"Y".equals(userAccount.get("disabled"))) {
                userAccount.set("disabled", "Y");
                userAccount.set("disabledDateTime", ec.getUser().getNowTimestamp());
            }
        }

        logger.warn("User {} failed logins [{}], maxFailures [{}], disabled [{}]",
                userId, userAccount.get("successiveFailedLogins"),
                Integer.valueOf(maxFailures), userAccount.get("disabled"));
        // The update always runs, so the new failure count is saved even when the account stays
        // enabled.
        userAccount.update();
        return Map.of();
    }

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------
    private static String padLeft(String value, int length, char padChar) {
        // Values already at or above the length come back unchanged and are never truncated.
        if (value.length() >= length) return value;
        StringBuilder sb = new StringBuilder(length);
        for (int i = value.length(); i < length; i++) sb.append(padChar);
        sb.append(value);
        return sb.toString();
    }

    private static Object field(Object bean, String name) {
        if (bean instanceof Map<?, ?> m) return m.get(name);
        if (bean instanceof EntityValue ev) return ev.get(name);
        return null;
    }

    /**
     * Treats null, false, empty strings, zero numbers, empty maps and empty iterables as false,
     * and any other object as true. For example, "" and 0.0 are false while "0" is true.
     */
    static boolean truth(Object val) {
        if (val == null) return false;
        if (val instanceof Boolean b) return b.booleanValue();
        if (val instanceof CharSequence cs) return cs.length() > 0;
        if (val instanceof Number n) return n.doubleValue() != 0.0;
        if (val instanceof java.util.Map<?, ?> m) return !m.isEmpty();
        if (val instanceof Iterable<?> it) {
            if (it instanceof java.util.Collection<?> col) return !col.isEmpty();
            return it.iterator().hasNext();
        }
        return true;
    }

    private static String asString(Object o) {
        return o == null ? null : o.toString();
    }

    /** Copies the values of the given keys that are present in the context into a new map. */
    private static Map<String, Object> snapshot(Map<String, Object> cntx, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys absent from the context are left out of the result, while keys present with a null
        // value are copied as null.
        for (String k : keys) if (cntx.containsKey(k)) out.put(k, cntx.get(k));
        return out;
    }
}
