package org.cyrono.impl.service.mantle.party;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.UserFacade;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.service.mantle.GeneralServicesJava;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PartyServicesJava {
    private static final Logger logger = LoggerFactory.getLogger(PartyServicesJava.class);
    private static final String FIND_PARTY_VIEW = "mantle.party.FindPartyView";

    private PartyServicesJava() {}

    /**
     * Returns one page of distinct partyIds. Each filter applies only when its parameter is given.
     */
    public static Map<String, Object> findParty(ExecutionContext ec) {
        ContextStack context = ec.getContext();
        EntityConditionFactory conditionFactory = ec.getEntity().getConditionFactory();
        try {
            EntityFind ef = ec.getEntity().find(FIND_PARTY_VIEW).distinct(true);
            ef.selectField("partyId");

            // With leadingWildcard set, LIKE filters match anywhere in the field instead of only
            // as a prefix.
            boolean leadingWildcard = getBoolean(context, "leadingWildcard", false);
            addLikeCondition(ef, conditionFactory, "partyId", getString(context, "partyId"), leadingWildcard, true);
            addLikeCondition(ef, conditionFactory, "pseudoId", getString(context, "pseudoId"), leadingWildcard, true);
            addFieldCondition(ef, "partyTypeEnumId", context.get("partyTypeEnumId"));
            addFieldCondition(ef, "disabled", context.get("disabled"));
            addFieldCondition(ef, "customerStatusId", context.get("customerStatusId"));
            addFieldCondition(ef, "hasDuplicates", context.get("hasDuplicates"));
            addFieldCondition(ef, "roleTypeId", context.get("roleTypeId"));
            addLikeCondition(ef, conditionFactory, "username", getString(context, "username"), leadingWildcard, true);

            // Splits at the first space only. For "Ann Marie Lee", firstName matches "Ann%",
            // lastName "Marie Lee%" and organizationName "Ann Marie Lee%", joined by OR. Without a
            // space, the full value goes to all three.
            String combinedName = getString(context, "combinedName");
            if (combinedName != null) {
                String firstNameSplit = combinedName;
                String lastNameSplit = combinedName;
                int firstSpaceIndex = combinedName.indexOf(' ');
                if (firstSpaceIndex >= 0) {
                    firstNameSplit = combinedName.substring(0, firstSpaceIndex);
                    lastNameSplit = combinedName.substring(firstSpaceIndex + 1);
                }
                List<EntityCondition> combinedNameConditions = new ArrayList<>(3);
                combinedNameConditions.add(likeCondition(conditionFactory, "organizationName", combinedName, leadingWildcard, true));
                combinedNameConditions.add(likeCondition(conditionFactory, "firstName", firstNameSplit, leadingWildcard, true));
                combinedNameConditions.add(likeCondition(conditionFactory, "lastName", lastNameSplit, leadingWildcard, true));
                ef.condition(conditionFactory.makeCondition(combinedNameConditions, EntityCondition.OR));
            }

            addLikeCondition(ef, conditionFactory, "organizationName", getString(context, "organizationName"), leadingWildcard, true);
            addLikeCondition(ef, conditionFactory, "firstName", getString(context, "firstName"), leadingWildcard, true);
            addLikeCondition(ef, conditionFactory, "lastName", getString(context, "lastName"), leadingWildcard, true);
            addLikeCondition(ef, conditionFactory, "suffix", getString(context, "suffix"), leadingWildcard, true);

            addLikeCondition(ef, conditionFactory, "address1", getString(context, "address1"), leadingWildcard, true);
            addLikeCondition(ef, conditionFactory, "address2", getString(context, "address2"), leadingWildcard, true);
            addLikeCondition(ef, conditionFactory, "city", getString(context, "city"), leadingWildcard, true);
            addFieldCondition(ef, "stateProvinceGeoId", context.get("stateProvinceGeoId"));
            addLikeCondition(ef, conditionFactory, "postalCode", getString(context, "postalCode"), leadingWildcard, true);
            addFieldCondition(ef, "countryCode", context.get("countryCode"));
            addFieldCondition(ef, "areaCode", context.get("areaCode"));
            // The contact number is matched case-sensitively, unlike the other text filters.
            addLikeCondition(ef, conditionFactory, "contactNumber", getString(context, "contactNumber"), leadingWildcard, false);
            addLikeCondition(ef, conditionFactory, "emailAddress", getString(context, "emailAddress"), leadingWildcard, true);

            addLikeCondition(ef, conditionFactory, "assetSerialNumber", getString(context, "assetSerialNumber"), leadingWildcard, true);

            String orderByField = getString(context, "orderByField");
            if (orderByField != null) {
                // Any "-" in the value sorts all three name fields descending.
                if (orderByField.contains("combinedName")) {
                    if (orderByField.contains("-")) {
                        ef.orderBy("-organizationName,-firstName,-lastName");
                    } else {
                        ef.orderBy("organizationName,firstName,lastName");
                    }
                } else {
                    ef.orderBy(orderByField);
                }
            }

            // With pageNoLimit set, no offset or limit is applied.
            if (!getBoolean(context, "pageNoLimit", false)) {
                int pageIndex = getInteger(context.get("pageIndex"), 0);
                int pageSize = getInteger(context.get("pageSize"), 20);
                ef.offset(pageIndex, pageSize);
                ef.limit(pageSize);
            }

            List<String> partyIdList = new ArrayList<>();
            EntityList entityList = ef.list();
            for (EntityValue ev : entityList) {
                Object partyIdObj = ev.getNoCheckSimple("partyId");
                partyIdList.add(partyIdObj != null ? String.valueOf(partyIdObj) : null);
            }

            int partyIdListCount = (int) ef.count();
            int partyIdListPageIndex = ef.getPageIndex();
            int partyIdListPageSize = ef.getPageSize();
            // The page count is truncated. For 45 rows at size 20, 44/20 gives a max index of 2.
            // For 0 rows, -1/20 rounds toward zero to 0. A page size of 0 or below skips the
            // division.
            int partyIdListPageMaxIndex = partyIdListPageSize <= 0 ? 0 :
                    BigDecimal.valueOf(partyIdListCount - 1L).divide(BigDecimal.valueOf(partyIdListPageSize),
                            0, RoundingMode.DOWN).intValue();
            // For page 2 at size 20 with 45 rows, low is 41 and high is 60, clamped to 45. With no
            // rows, low is 1 and high is 0.
            int partyIdListPageRangeLow = partyIdListPageIndex * partyIdListPageSize + 1;
            int partyIdListPageRangeHigh = partyIdListPageIndex * partyIdListPageSize + partyIdListPageSize;
            if (partyIdListPageRangeHigh > partyIdListCount) partyIdListPageRangeHigh = partyIdListCount;

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("partyIdList", partyIdList);
            result.put("partyIdListCount", partyIdListCount);
            result.put("partyIdListPageIndex", partyIdListPageIndex);
            result.put("partyIdListPageSize", partyIdListPageSize);
            result.put("partyIdListPageMaxIndex", partyIdListPageMaxIndex);
            result.put("partyIdListPageRangeLow", partyIdListPageRangeLow);
            result.put("partyIdListPageRangeHigh", partyIdListPageRangeHigh);
            return result;
        } catch (RuntimeException e) {
            logger.error("Error running mantle.party.PartyServices.find#Party", e);
            throw e;
        }
    }

    public static Map<String, Object> getUserNoticeCounts(ExecutionContext ec) {
        UserFacade user = ec.getUser();

        ArrayList<Timestamp> curWeekRange = user.getPeriodRange("week", "");

        EntityValue account = user.getUserAccount();
        // partyId is null when there is no user account, and it is still used in the conditions
        // below.
        Object partyId = account == null ? null : account.get("partyId");

        // A notification counts as unread while viewedDate is null.
        long notificationCount = ec.getEntity().find("cyrono.security.user.NotificationMessageUser")
                .condition("userId", user.getUserId())
                .condition("viewedDate", null)
                .count();

        long messageCount = ec.getEntity().find("mantle.party.communication.CommunicationEvent")
                .condition("toPartyId", partyId)
                .condition("statusId", "CeReceived")
                .condition("communicationEventTypeId", "in", "Email,Message,Comment")
                .count();

        long eventCount = ec.getEntity().find("mantle.work.effort.WorkEffortAndParty")
                .condition("partyId", partyId)
                .condition("estimatedStartDate", "greater-equals", curWeekRange.get(0))
                .condition("estimatedStartDate", "less-equals", curWeekRange.get(1))
                .condition("workEffortTypeEnumId", "WetEvent")
                .conditionDate("", "", user.getNowTimestamp())
                .count();

        // Tasks are counted whatever their dates, unless closed or cancelled.
        long taskCount = ec.getEntity().find("mantle.work.effort.WorkEffortAndParty")
                .condition("partyId", partyId)
                .condition("statusId", "not-in", "WeClosed,WeCancelled")
                .condition("workEffortTypeEnumId", "WetTask")
                .conditionDate("", "", user.getNowTimestamp())
                .count();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("partyId", partyId);
        result.put("notificationCount", notificationCount);
        result.put("messageCount", messageCount);
        result.put("eventCount", eventCount);
        result.put("taskCount", taskCount);
        return result;
    }

    /**
     * Collects all user and party ids found anywhere in the nested {@code document} map.
     */
    public static Map<String, Object> findNotificationRecipientIds(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object document = ctx.get("document");
        Set<Object> userIdSet = new HashSet<>();
        Set<Object> partyIdSet = new HashSet<>();
        // A document that is not a map gives two empty sets. The sets drop repeated ids across all
        // nested keys.
        if (document instanceof Map<?, ?> map) {
            CollectionUtilities.findAllFieldsNestedMap("userId", map, userIdSet);
            CollectionUtilities.findAllFieldsNestedMap("fromUserId", map, userIdSet);
            CollectionUtilities.findAllFieldsNestedMap("toUserId", map, userIdSet);
            CollectionUtilities.findAllFieldsNestedMap("partyId", map, partyIdSet);
            CollectionUtilities.findAllFieldsNestedMap("fromPartyId", map, partyIdSet);
            CollectionUtilities.findAllFieldsNestedMap("toPartyId", map, partyIdSet);
        }
        // also publish the sets in the context for callers reading them from there
        ctx.put("userIdSet", userIdSet);
        ctx.put("partyIdSet", partyIdSet);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("userIdSet", userIdSet);
        result.put("partyIdSet", partyIdSet);
        return result;
    }

    /**
     * Delegates to {@link GeneralServicesJava#appendOrganizationSearchFilter(ExecutionContext)}.
     */
    public static Map<String, Object> applyPartySearchOrganizationFilter(ExecutionContext ec) {
        return GeneralServicesJava.appendOrganizationSearchFilter(ec);
    }

    /**
     * Only null is skipped. Empty strings are still applied as conditions.
     */
    private static void addFieldCondition(EntityFind ef, String fieldName, Object value) {
        if (value != null) ef.condition(fieldName, value);
    }

    private static void addLikeCondition(EntityFind ef, EntityConditionFactory conditionFactory, String fieldName,
                                        String value, boolean leadingWildcard, boolean ignoreCase) {
        if (value == null) return;
        ef.condition(likeCondition(conditionFactory, fieldName, value, leadingWildcard, ignoreCase));
    }

    private static EntityCondition likeCondition(EntityConditionFactory conditionFactory, String fieldName, String value,
                                                boolean leadingWildcard, boolean ignoreCase) {
        // The value is used raw, so a % or _ in it also acts as a wildcard. "smi" becomes "smi%",
        // or "%smi%" when leadingWildcard is set.
        String likeValue = (leadingWildcard ? "%" : "") + value + "%";
        EntityCondition condition = conditionFactory.makeCondition(fieldName, EntityCondition.LIKE, likeValue);
        return ignoreCase ? condition.ignoreCase() : condition;
    }

    /**
     * The value is trimmed, and a blank value becomes null, so that filter is skipped.
     */
    private static String getString(ContextStack context, String name) {
        Object value = context.get(name);
        if (value == null) return null;
        String stringValue = String.valueOf(value).trim();
        return stringValue.isEmpty() ? null : stringValue;
    }

    /**
     * Strings other than "true" (any case) give false.
     */
    private static boolean getBoolean(ContextStack context, String name, boolean defaultValue) {
        Object value = context.get(name);
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * A non-numeric string throws NumberFormatException. Other numbers are truncated by intValue.
     */
    private static int getInteger(Object value, int defaultValue) {
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).intValue();
        String valueString = String.valueOf(value).trim();
        if (valueString.isEmpty()) return defaultValue;
        return Integer.parseInt(valueString);
    }
}
