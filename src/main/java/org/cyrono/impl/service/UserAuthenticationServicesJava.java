/*
 * Works out whether a user must pass a second authentication factor, lists the factors that user
 * can use, and checks a submitted code against them. getUserAuthcFactorInfo calls
 * getUserAuthcFactorRequired directly. The External variants read the pre-authenticated username
 * from the web session, look up the account and call the matching internal service by name with
 * authorization disabled. All methods read their inputs from the execution context map and return
 * a result map. validateUserAuthcFactorCode also updates factor records: it expires a used
 * single-use code and marks a TOTP factor, or the factor a single-use code came from, as no longer
 * needing validation.
 */
package org.cyrono.impl.service;

import dev.samstevens.totp.code.CodeGenerator;
import dev.samstevens.totp.code.CodeVerifier;
import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.time.SystemTimeProvider;
import dev.samstevens.totp.time.TimeProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.UserFacadeImpl;

public final class UserAuthenticationServicesJava {
    private UserAuthenticationServicesJava() {}

    public static Map<String, Object> getUserAuthcFactorRequired(ExecutionContext ec) {
        Map<String, Object> cntx = ec.getContext();
        String userId = (String) cntx.get("userId");
        // Counts only factors whose fromDate/thruDate range covers now, so expired single-use
        // codes do not make a second factor required.
        long userFactorCount = ec.getEntity().find("cyrono.security.UserAuthcFactor")
                .conditionDate("fromDate", "thruDate", null)
                .condition("userId", userId).count();
        boolean secondFactorRequired = userFactorCount != 0L;

        if (!secondFactorRequired) {
            // passive: require a second factor if any of the groups the user is in requires one
            Set<String> userGroupIdSet = ((UserFacadeImpl) ec.getUser()).getUserGroupIdSet(userId);
            long reqAuthcFactorGroupCount = ec.getEntity().find("cyrono.security.UserGroup")
                    .condition("userGroupId", EntityCondition.IN, userGroupIdSet)
                    .condition("requireAuthcFactor", "Y").count();
            secondFactorRequired = reqAuthcFactorGroupCount > 0L;
        }
        return Map.of("secondFactorRequired", Boolean.valueOf(secondFactorRequired));
    }

    public static Map<String, Object> getExternalUserAuthcFactorInfo(ExecutionContext ec) {
        // The session attribute is null outside a web request. In that case this falls back to the
        // currently logged-in user's username.
        String cyronoPreAuthcUsername = sessionAttr(ec, "cyronoPreAuthcUsername");
        String username = (cyronoPreAuthcUsername == null || cyronoPreAuthcUsername.isEmpty())
                ? ec.getUser().getUsername() : cyronoPreAuthcUsername;
        EntityValue userAccount = (username == null || username.isEmpty())
                ? null
                : ec.getEntity().find("cyrono.security.UserAccount")
                        .condition("username", username).one();
        if (userAccount == null) {
            ec.getMessage().addError("No user pre-authenticated");
            return Map.of();
        }
        // Returns the internal service's result map unchanged, so callers see the same keys as
        // getUserAuthcFactorInfo.
        return ec.getService().sync().name("org.cyrono.impl.UserServices.get#UserAuthcFactorInfo")
                .parameter("userId", userAccount.get("userId")).disableAuthz().call();
    }

    /** Returns info about the user's authentication factors. A second authentication factor
     *  is required if the user has any active factors, or (passive) if the user is in a
     *  user group that requires a second factor.
     */
    public static Map<String, Object> getUserAuthcFactorInfo(ExecutionContext ec) {
        Map<String, Object> cntx = ec.getContext();
        String userId = (String) cntx.get("userId");

        Map<String, Object> factorRequiredOut = getUserAuthcFactorRequired(ec);
        boolean secondFactorRequired = Boolean.TRUE.equals(factorRequiredOut.get("secondFactorRequired"));

        Object getFactorsIfNotRequiredObj = cntx.get("getFactorsIfNotRequired");
        // A missing flag counts as true, and so do Boolean.TRUE or any value whose string form is
        // "true". Only an explicit false-like value skips the factor lists when no second factor
        // is required.
        boolean getFactorsIfNotRequired = getFactorsIfNotRequiredObj == null
                || Boolean.TRUE.equals(getFactorsIfNotRequiredObj)
                || "true".equals(String.valueOf(getFactorsIfNotRequiredObj));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("secondFactorRequired", Boolean.valueOf(secondFactorRequired));
        // Only when the flag is false and no factor is required does the result contain just
        // secondFactorRequired.
        if (!(getFactorsIfNotRequired || secondFactorRequired)) return out;

        // get the factors, don't include SUF that are only valid after another factor
        //    processed (fromFactorId is not null) because we'll get those later
        List<EntityValue> userAuthcFactors = ec.getEntity().find("cyrono.security.UserAuthcFactor")
                .conditionDate("fromDate", "thruDate", null).condition("userId", userId)
                .condition("fromFactorId", EntityCondition.IS_NULL, null).list();
        List<Map<String, Object>> userFactors = new ArrayList<>();
        // The synthetic "UserAccountEmail" factor is offered only when the user has no active
        // factor without a fromFactorId. An account with no email address gets an empty list.
        if (userAuthcFactors == null || userAuthcFactors.isEmpty()) {
            // see if there is a user email address
            EntityValue userAccount = ec.getEntity().find("cyrono.security.UserAccount")
                    .condition("userId", userId).one();
            Object emailObj = userAccount == null ? null : userAccount.get("emailAddress");
            if (emailObj != null && !emailObj.toString().isEmpty()) {
                Map<String, Object> faMap = new LinkedHashMap<>();
                faMap.put("factorId", "UserAccountEmail");
                faMap.put("userId", userId);
                faMap.put("factorTypeEnumId", "UafEmail");
                faMap.put("factorOption", emailObj);
                userFactors.add(faMap);
            }
        } else {
            for (EntityValue uaf : userAuthcFactors) {
                Map<String, Object> faMap = new LinkedHashMap<>();
                faMap.put("factorId", uaf.get("factorId"));
                faMap.put("userId", uaf.get("userId"));
                faMap.put("factorTypeEnumId", uaf.get("factorTypeEnumId"));
                faMap.put("factorOption", uaf.get("factorOption"));
                userFactors.add(faMap);
            }
        }

        // A TreeSet removes duplicate types and sorts them. The description list built next
        // follows this same sorted order, so the two lists line up index by index.
        Set<String> factorTypeEnumIds = new TreeSet<>();
        for (Map<String, Object> faMap : userFactors) {
            Object ft = faMap.get("factorTypeEnumId");
            if (ft != null) factorTypeEnumIds.add(ft.toString());
        }

        // get factor type descriptions
        List<String> factorTypeDescriptions = new LinkedList<>();
        for (String ft : factorTypeEnumIds) {
            EntityValue fto = ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", ft).one();
            Object desc = fto == null ? null : fto.get("description");
            // If no Enumeration row or description exists, the enum id itself stands in. For
            // example, a missing "UafSms" row yields the description "UafSms".
            factorTypeDescriptions.add(desc != null ? desc.toString() : ft);
        }

        // reduce list of factors to ones that can have a code sent for verification
        List<Map<String, Object>> sendableFactors = new ArrayList<>();
        for (Map<String, Object> userFactor : userFactors) {
            Object ftObj = userFactor.get("factorTypeEnumId");
            String ft = ftObj == null ? "" : ftObj.toString();
            // Only email and SMS factors can have a code sent. TOTP and single-use factors are
            // left out, and userId is not copied into these maps.
            if ("UafEmail".equals(ft) || "UafSms".equals(ft)) {
                Map<String, Object> fa = new LinkedHashMap<>();
                fa.put("factorId", userFactor.get("factorId"));
                fa.put("factorTypeEnumId", userFactor.get("factorTypeEnumId"));
                fa.put("factorOption", userFactor.get("factorOption"));
                sendableFactors.add(fa);
            }
        }

        out.put("factorTypeEnumIds", factorTypeEnumIds);
        out.put("factorTypeDescriptions", factorTypeDescriptions);
        out.put("sendableFactors", sendableFactors);
        return out;
    }

    public static Map<String, Object> validateExternalUserAuthcCode(ExecutionContext ec) {
        String cyronoPreAuthcUsername = sessionAttr(ec, "cyronoPreAuthcUsername");
        // Requires a pre-authenticated username in the web session. Without one, no lookup or
        // verification happens and an empty map is returned.
        if (cyronoPreAuthcUsername == null || cyronoPreAuthcUsername.isEmpty()) {
            ec.getMessage().addError("No user pre-authenticated, cannot send code");
            return Map.of();
        }
        EntityValue userAccount = ec.getEntity().find("cyrono.security.UserAccount")
                .condition("username", cyronoPreAuthcUsername).one();
        if (userAccount == null) {
            ec.getMessage().addError("User " + cyronoPreAuthcUsername + " not found");
            return Map.of();
        }
        Map<String, Object> callResult = ec.getService().sync()
                .name("org.cyrono.impl.UserServices.validate#UserAuthcFactorCode")
                .parameters(Map.of("userId", userAccount.get("userId"), "code", ec.getContext().get("code")))
                .disableAuthz().call();
        // Copies the service result into a new map so that username can be added. A null result
        // still yields a map holding only username.
        Map<String, Object> out = callResult == null ? new LinkedHashMap<>()
                : new LinkedHashMap<>(callResult);
        out.put("username", cyronoPreAuthcUsername);
        return out;
    }

    /** Verifies the code against the user's active factors other than email. For TOTP factors we also
     *  auto-enable the factor (needsValidation=N); for single-use factors we expire the
     *  factor immediately (thruDate=now) and mark the factor it was created from
     *  (fromFactorId) as validated.
     *
     *  <p>Returns {@code verified=false} if there are no factors, no code, or the code
     *  does not validate.
     */
    public static Map<String, Object> validateUserAuthcFactorCode(ExecutionContext ec) {
        Map<String, Object> cntx = ec.getContext();
        String userId = (String) cntx.get("userId");
        // The code is converted with toString, so a numeric code from the request is compared as
        // its decimal text.
        String code = cntx.get("code") == null ? null : cntx.get("code").toString();

        // create a TimeProvider and CodeVerifier
        TimeProvider timeProvider = new SystemTimeProvider();
        CodeGenerator codeGenerator = new DefaultCodeGenerator();
        CodeVerifier verifier = new DefaultCodeVerifier(codeGenerator, timeProvider);
        ExecutionContextFactoryImpl ecfi = (ExecutionContextFactoryImpl) ec.getFactory();

        // Email factors are excluded, so a code can only match a single-use or TOTP factor.
        // Factors of any other type are skipped by the loop below.
        List<EntityValue> userAuthcFactors = ec.getEntity().find("cyrono.security.UserAuthcFactor")
                .conditionDate("fromDate", "thruDate", null).condition("userId", userId)
                .condition("factorTypeEnumId", EntityCondition.NOT_EQUAL, "UafEmail").list();

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("verified", Boolean.FALSE);
        // An empty factor list still reaches the loop and falls through with verified false.
        if (userAuthcFactors == null || code == null) return out;

        for (EntityValue uaf : userAuthcFactors) {
            String factorTypeEnumId = uaf.get("factorTypeEnumId") == null
                    ? "" : uaf.get("factorTypeEnumId").toString();
            if ("UafSingleUse".equals(factorTypeEnumId)) {
                Object foObj = uaf.get("factorOption");
                if (foObj == null) continue;
                // Single-use factors store a hash of the code in factorOption. The submitted code
                // is hashed the same way and compared as a string.
                if (foObj.toString().equals(ecfi.getSimpleHash(code, "SaltySalt"))) {
                    out.put("factorId", uaf.get("factorId"));
                    out.put("verified", Boolean.TRUE);
                    // expire the factor immediately
                    Map<String, Object> update = new LinkedHashMap<>();
                    update.put("factorId", uaf.get("factorId"));
                    update.put("thruDate", ec.getUser().getNowTimestamp());
                    // Setting thruDate to now drops the factor out of every conditionDate query in
                    // this class, so the code cannot be used again.
                    ec.getService().sync().name("update#cyrono.security.UserAuthcFactor")
                            .parameters(update).disableAuthz().call();
                    // mark the factor this one was created from as validated
                    if (uaf.get("fromFactorId") != null) {
                        Map<String, Object> updRel = new LinkedHashMap<>();
                        updRel.put("factorId", uaf.get("fromFactorId"));
                        updRel.put("needsValidation", "N");
                        ec.getService().sync().name("update#cyrono.security.UserAuthcFactor")
                                .parameters(updRel).disableAuthz().call();
                    }
                    // The first matching factor ends the search, so at most one factor is updated
                    // per call.
                    break;
                }
            } else if ("UafTotp".equals(factorTypeEnumId)) {
                Object secretObj = uaf.get("factorOption");
                if (secretObj == null) continue;
                // factorOption holds the TOTP secret, and the verifier checks the code against the
                // current system time.
                if (verifier.isValidCode(secretObj.toString(), code)) {
                    out.put("factorId", uaf.get("factorId"));
                    out.put("verified", Boolean.TRUE);
                    // auto-enable TOTP factor after first successful use
                    Map<String, Object> reduce = new LinkedHashMap<>();
                    reduce.put("factorId", uaf.get("factorId"));
                    reduce.put("needsValidation", "N");
                    ec.getService().sync().name("update#cyrono.security.UserAuthcFactor")
                            .parameters(reduce).disableAuthz().call();
                    break;
                }
            }
        }
        return out;
    }

    private static String sessionAttr(ExecutionContext ec, String name) {
        // Returns null both when there is no web context and when the attribute is absent. Callers
        // treat null like an empty name.
        if (ec.getWeb() == null) return null;
        Object val = ec.getWeb().getSessionAttributes().get(name);
        return val == null ? null : val.toString();
    }
}
