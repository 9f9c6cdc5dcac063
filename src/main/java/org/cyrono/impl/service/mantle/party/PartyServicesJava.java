/*
 * Party services that work over the execution context: a paged, filtered party id search on a
 * view, counts for a user's notices, recipient ids gathered from a document, account and customer
 * creation, classification switching, organization context setup, detail updates and a full-text
 * party search. Several steps call other services by name: create#Person and
 * create#PartyUserAccount from createPersonCustomer, set#OrganizationContext from
 * setupUserOrganizationInfo, and apply#PartySearchOrganizationFilter from searchParty. Context
 * values are read through shared helpers, where getString trims text and treats blank as absent,
 * and getBoolean and getInteger fall back to defaults.
 */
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

    public static Map<String, Object> findParty(ExecutionContext ec) {
        ContextStack context = ec.getContext();
        EntityConditionFactory conditionFactory = ec.getEntity().getConditionFactory();
        try {
            // Only partyId is selected with distinct, so a party matched through several view rows
            // appears once in the list.
            EntityFind ef = ec.getEntity().find(FIND_PARTY_VIEW).distinct(true);
            ef.selectField("partyId");

            // With leadingWildcard each like value matches anywhere in the field, not only as a
            // prefix.
            boolean leadingWildcard = getBoolean(context, "leadingWildcard", false);
            addLikeCondition(ef, conditionFactory, "partyId", getString(context, "partyId"), leadingWildcard, true);
            addLikeCondition(ef, conditionFactory, "pseudoId", getString(context, "pseudoId"), leadingWildcard, true);
            addFieldCondition(ef, "partyTypeEnumId", context.get("partyTypeEnumId"));
            addFieldCondition(ef, "disabled", context.get("disabled"));
            addFieldCondition(ef, "customerStatusId", context.get("customerStatusId"));
            addFieldCondition(ef, "hasDuplicates", context.get("hasDuplicates"));
            addFieldCondition(ef, "roleTypeId", context.get("roleTypeId"));
            addLikeCondition(ef, conditionFactory, "username", getString(context, "username"), leadingWildcard, true);

            String combinedName = getString(context, "combinedName");
            // The text is split at its first space: "Ann Marie Lee" gives firstName "Ann%" and
            // lastName "Marie Lee%", and with no space both use the whole text. The OR also lets
            // an organization name match.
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
            // The phone number is matched case-sensitively, unlike the other like fields.
            addLikeCondition(ef, conditionFactory, "contactNumber", getString(context, "contactNumber"), leadingWildcard, false);
            addLikeCondition(ef, conditionFactory, "emailAddress", getString(context, "emailAddress"), leadingWildcard, true);

            addLikeCondition(ef, conditionFactory, "assetSerialNumber", getString(context, "assetSerialNumber"), leadingWildcard, true);

            String orderByField = getString(context, "orderByField");
            if (orderByField != null) {
                // Any orderByField mentioning combinedName sorts by the three name fields, and a
                // "-" anywhere in it makes all three descending.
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

            // Paging applies unless pageNoLimit, with defaults of page 0 and size 20. A
            // non-numeric page string throws NumberFormatException.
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
                // A null partyId stays in the list as null, so list order follows the rows.
                partyIdList.add(partyIdObj != null ? String.valueOf(partyIdObj) : null);
            }

            // The count is a separate query over the same conditions and is narrowed to int.
            int partyIdListCount = (int) ef.count();
            int partyIdListPageIndex = ef.getPageIndex();
            int partyIdListPageSize = ef.getPageSize();
            // Max index is (count - 1) / size rounded toward zero: 45 rows at size 20 gives 44 /
            // 20 = 2, and 0 rows gives -1 / 20, which is 0.
            int partyIdListPageMaxIndex = partyIdListPageSize <= 0 ? 0 :
                    BigDecimal.valueOf(partyIdListCount - 1L).divide(BigDecimal.valueOf(partyIdListPageSize),
                            0, RoundingMode.DOWN).intValue();
            // Range is one-based. Page 2 at size 20 with 45 rows gives low 41 and high 60, capped
            // to 45.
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

        // Elements 0 and 1 of the week range are used below as inclusive bounds on
        // estimatedStartDate.
        ArrayList<Timestamp> curWeekRange = user.getPeriodRange("week", "");

        EntityValue account = user.getUserAccount();
        Object partyId = account == null ? null : account.get("partyId");

        // Notifications count while viewedDate is unset.
        long notificationCount = ec.getEntity().find("cyrono.security.user.NotificationMessageUser")
                .condition("userId", user.getUserId())
                .condition("viewedDate", null)
                .count();

        // Messages count when received and of type Email, Message or Comment.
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

        // Tasks count while not closed or cancelled.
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
        // Sets merge duplicates found across the three field names. A document that is not a map
        // leaves both sets empty.
        Set<Object> userIdSet = new HashSet<>();
        Set<Object> partyIdSet = new HashSet<>();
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
     * A user account for an existing party: the email address is added to the party as its
     * EmailPrimary contact when the party does not have it yet, then the account is created by
     * org.cyrono.impl.UserServices.create#UserAccount with the person's name as userFullName.
     */
    public static Map<String, Object> createPartyUserAccount(ExecutionContext ec) {
        ContextStack c = ec.getContext();
        Object partyId = c.get("partyId");
        // PartyDetail is read because it carries both organizationName and the person's names for
        // userFullName.
        EntityValue party = ec.getEntity().find("mantle.party.PartyDetail").condition("partyId", partyId).one();
        if (party == null) {
            ec.getMessage().addError("Party " + partyId + " not found");
            return Map.of();
        }
        String email = getString(c, "emailAddress");
        String username = getString(c, "username");
        // Username falls back to the email. Both are trimmed and blank counts as missing.
        if (username == null) username = email;
        if (username == null) {
            ec.getMessage().addError("A username or email address is required to create a user account");
            return Map.of();
        }
        // organizationName wins, otherwise "first last" trimmed, so only firstName "Ann" gives
        // "Ann" and no names give "".
        String fullName = party.get("organizationName") != null ? String.valueOf(party.get("organizationName"))
                : ((party.get("firstName") == null ? "" : party.get("firstName") + " ")
                + (party.get("lastName") == null ? "" : party.get("lastName"))).trim();
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("partyId", partyId);
        account.put("username", username);
        account.put("emailAddress", email);
        account.put("newPassword", c.get("newPassword"));
        account.put("newPasswordVerify", c.get("newPasswordVerify"));
        account.put("userFullName", fullName);
        Map<String, Object> created = ec.getService().sync().name("org.cyrono.impl.UserServices.create#UserAccount")
                .parameters(account).call();
        // On a failed account nothing else runs and the result is empty, so no email contact is
        // added.
        if (created == null || ec.getMessage().hasError()) return Map.of();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("userId", created.get("userId"));
        if (email != null) {
            // Only a current email contact with exactly this address counts as already present.
            EntityList emails = ec.getEntity().find("mantle.party.contact.PartyContactMechInfo").condition("partyId", partyId)
                    .condition("contactMechTypeEnumId", "CmtEmailAddress").condition("infoString", email)
                    .conditionDate("fromDate", "thruDate", null).list();
            if (emails.isEmpty()) {
                Map<String, Object> emailIn = new LinkedHashMap<>();
                emailIn.put("partyId", partyId);
                emailIn.put("emailAddress", email);
                emailIn.put("contactMechPurposeId", "EmailPrimary");
                Map<String, Object> emailOut = ec.getService().sync().name("mantle.party.ContactServices.create#EmailAddress")
                        .parameters(emailIn).call();
                if (emailOut != null) result.put("emailContactMechId", emailOut.get("contactMechId"));
            } else {
                // With several matches, the first row's id is returned.
                result.put("emailContactMechId", emails.get(0).get("contactMechId"));
            }
        }
        return result;
    }

    /**
     * A Person with the Customer role (or roleTypeId), and, when createUserAccount is true, its
     * user account from username, emailAddress and newPassword.
     */
    public static Map<String, Object> createPersonCustomer(ExecutionContext ec) {
        ContextStack c = ec.getContext();
        Map<String, Object> person = new LinkedHashMap<>();
        // Only non-null fields are copied, so absent ones are not passed to create#Person at all.
        for (String field : List.of("partyId", "pseudoId", "firstName", "middleName", "lastName", "partyClassificationId")) {
            if (c.get(field) != null) person.put(field, c.get(field));
        }
        // A blank roleTypeId becomes Customer.
        person.put("roleTypeId", getString(c, "roleTypeId") == null ? "Customer" : c.get("roleTypeId"));
        Map<String, Object> created = ec.getService().sync().name("mantle.party.PartyServices.create#Person")
                .parameters(person).call();
        if (created == null || ec.getMessage().hasError()) return Map.of();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("partyId", created.get("partyId"));
        // A string value counts only when it parses as "true", ignoring case.
        if (getBoolean(c, "createUserAccount", false)) {
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("partyId", created.get("partyId"));
            for (String field : List.of("username", "emailAddress", "newPassword", "newPasswordVerify")) account.put(field, c.get(field));
            Map<String, Object> user = ec.getService().sync().name("mantle.party.PartyServices.create#PartyUserAccount")
                    .parameters(account).call();
            // A failed account leaves the person created and the result still holding partyId.
            if (user != null && user.get("userId") != null) result.put("userId", user.get("userId"));
        }
        return result;
    }

    /**
     * Makes partyClassificationId the party's current classification of its type: other current
     * classifications of the same classificationTypeEnumId are ended now, and the classification
     * is applied from now unless it already is current.
     */
    public static Map<String, Object> setPartyClassification(ExecutionContext ec) {
        ContextStack c = ec.getContext();
        Object partyId = c.get("partyId");
        EntityValue classification = ec.getEntity().find("mantle.party.PartyClassification")
                .condition("partyClassificationId", c.get("partyClassificationId")).one();
        if (classification == null) {
            ec.getMessage().addError("Party classification " + c.get("partyClassificationId") + " not found");
            return Map.of();
        }
        Timestamp now = ec.getUser().getNowTimestamp();
        boolean current = false;
        // All classifications current at now for the party are scanned, whatever their type.
        EntityList appls = ec.getEntity().find("mantle.party.PartyClassificationAppl").condition("partyId", partyId)
                .conditionDate("fromDate", "thruDate", now).list();
        for (EntityValue appl : appls) {
            // The requested one, if current, is left untouched and blocks a duplicate below.
            if (appl.get("partyClassificationId").equals(classification.get("partyClassificationId"))) {
                current = true;
                continue;
            }
            // Each other classification is loaded to compare types: with current A and B of other
            // types, setting C of A's type ends A and keeps B.
            EntityValue other = ec.getEntity().find("mantle.party.PartyClassification")
                    .condition("partyClassificationId", appl.get("partyClassificationId")).one();
            if (other != null && java.util.Objects.equals(other.get("classificationTypeEnumId"), classification.get("classificationTypeEnumId"))) {
                appl.set("thruDate", now);
                appl.update();
            }
        }
        if (!current) {
            EntityValue appl = ec.getEntity().makeValue("mantle.party.PartyClassificationAppl");
            appl.set("partyId", partyId);
            appl.set("partyClassificationId", classification.get("partyClassificationId"));
            appl.set("fromDate", now);
            appl.create();
        }
        return Map.of();
    }

    /**
     * The organizations the user's party is related to as OrgInternal (current
     * PartyRelationship rows from the party), the active one (the ACTIVE_ORGANIZATION preference
     * when it is among them, else the only one), stored in the user context through
     * set#OrganizationContext.
     */
    public static Map<String, Object> setupUserOrganizationInfo(ExecutionContext ec) {
        EntityValue userAccount = ec.getUser().getUserAccount();
        Object userPartyId = userAccount == null ? null : userAccount.get("partyId");
        List<Object> userOrgIds = new ArrayList<>();
        if (userPartyId != null) {
            // Ordered by toPartyId so userOrgIds has a stable order. Repeated relationships to one
            // organization are skipped below.
            EntityList relationships = ec.getEntity().find("mantle.party.PartyRelationship").condition("fromPartyId", userPartyId)
                    .condition("toRoleTypeId", "OrgInternal").conditionDate("fromDate", "thruDate", null).orderBy("toPartyId").list();
            for (EntityValue relationship : relationships) {
                if (!userOrgIds.contains(relationship.get("toPartyId"))) userOrgIds.add(relationship.get("toPartyId"));
            }
        }
        List<EntityValue> userOrgList = new ArrayList<>();
        for (Object orgId : userOrgIds) {
            // Organizations without a PartyDetail row are dropped, so userOrgList can be shorter
            // than userOrgIds.
            EntityValue org = ec.getEntity().find("mantle.party.PartyDetail").condition("partyId", orgId).one();
            if (org != null) userOrgList.add(org);
        }
        String preferred = ec.getUser().getPreference("ACTIVE_ORGANIZATION");
        // The preference counts only when it names one of the user's organizations, otherwise a
        // sole organization becomes active, and with two or more and no valid preference none is
        // active.
        Object activeOrgId = preferred != null && userOrgIds.contains(preferred) ? preferred
                : userOrgIds.size() == 1 ? userOrgIds.get(0) : null;
        // Filtering narrows to the active organization, or else covers every user organization, an
        // empty list when there are none.
        List<Object> filterOrgIds = activeOrgId != null ? List.of(activeOrgId) : userOrgIds;

        Map<String, Object> orgContext = new LinkedHashMap<>();
        orgContext.put("activeOrgId", activeOrgId);
        orgContext.put("userOrgIds", userOrgIds);
        orgContext.put("filterOrgIds", filterOrgIds);
        // The called service's result is not used; the values are returned directly as well.
        ec.getService().sync().name("mantle.party.PartyServices.set#OrganizationContext").parameters(orgContext).call();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("activeOrgId", activeOrgId);
        result.put("userOrgIds", userOrgIds);
        result.put("userOrgList", userOrgList);
        result.put("filterOrgIds", filterOrgIds);
        return result;
    }

    /**
     * Updates the Party, Person and Organization fields given (null values are left alone).
     */
    public static Map<String, Object> updatePartyDetail(ExecutionContext ec) {
        ContextStack c = ec.getContext();
        Object partyId = c.get("partyId");
        EntityValue party = ec.getEntity().find("mantle.party.Party").condition("partyId", partyId).one();
        if (party == null) {
            ec.getMessage().addError("Party " + partyId + " not found");
            return Map.of();
        }
        updateFields(party, c, List.of("pseudoId", "disabled", "comments", "description", "partyName", "externalId",
                "ownerPartyId", "shippingInstructions"));
        EntityValue person = ec.getEntity().find("mantle.party.Person").condition("partyId", partyId).one();
        if (person != null) updateFields(person, c, List.of("firstName", "middleName", "lastName", "nickname",
                "salutation", "suffix", "gender", "birthDate"));
        EntityValue organization = ec.getEntity().find("mantle.party.Organization").condition("partyId", partyId).one();
        if (organization != null) updateFields(organization, c, List.of("organizationName"));
        return Map.of("partyId", partyId);
    }

    /**
     * Updates only when at least one field was given; values are not compared with what is stored.
     */
    private static void updateFields(EntityValue value, ContextStack c, List<String> fields) {
        boolean changed = false;
        for (String field : fields) {
            if (c.get(field) == null) continue;
            value.set(field, c.get(field));
            changed = true;
        }
        if (changed) value.update();
    }

    /**
     * Party documents (DataDocument MantleParty) matching anyField and the partyTypeEnumId,
     * disabled and roleTypeId filters, limited to the user's filterOrgIds when the user context
     * has them, through org.cyrono.search.SearchServices.search#DataDocuments.
     */
    public static Map<String, Object> searchParty(ExecutionContext ec) {
        ContextStack c = ec.getContext();
        List<String> clauses = new ArrayList<>();
        String anyField = getString(c, "anyField");
        // anyField goes in unescaped inside parentheses, so its own query syntax still applies.
        if (anyField != null) clauses.add("(" + anyField + ")");
        for (String[] filter : new String[][] {{"partyTypeEnumId", "partyTypeEnumId"}, {"disabled", "disabled"},
                {"roleTypeId", "roles.roleTypeId"}}) {
            String value = getString(c, filter[0]);
            // Backslashes are escaped before quotes, so the backslash added for a quote is not
            // doubled, for example a"b becomes a\"b.
            if (value != null) clauses.add(filter[1] + ":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        // With no clauses the query string is empty.
        String queryString = String.join(" AND ", clauses);
        Object filterOrgIds = ec.getUser().getContext().get("filterOrgIds");
        // The organization filter runs only when the user context holds a list, and its returned
        // queryString replaces the built one only when non-null.
        if (filterOrgIds instanceof List<?>) {
            Map<String, Object> filterIn = new LinkedHashMap<>();
            filterIn.put("queryString", queryString);
            filterIn.put("entityFilterSetId", "MANTLE_USER_ORG");
            filterIn.put("documentType", "MantleParty");
            filterIn.put("filterOrgIds", filterOrgIds);
            Map<String, Object> filtered = ec.getService().sync().name("mantle.party.PartyServices.apply#PartySearchOrganizationFilter")
                    .parameters(filterIn).call();
            if (filtered != null && filtered.get("queryString") != null) queryString = String.valueOf(filtered.get("queryString"));
        }
        Map<String, Object> searchIn = new LinkedHashMap<>();
        searchIn.put("indexName", getString(c, "searchPartyIndexName") == null ? "mantle_party" : c.get("searchPartyIndexName"));
        searchIn.put("documentType", getString(c, "searchPartyDocType") == null ? "MantleParty" : c.get("searchPartyDocType"));
        searchIn.put("queryString", queryString);
        searchIn.put("pageIndex", c.get("pageIndex"));
        searchIn.put("pageSize", c.get("pageSize"));
        searchIn.put("pageNoLimit", c.get("pageNoLimit"));
        Map<String, Object> found = ec.getService().sync().name("org.cyrono.search.SearchServices.search#DataDocuments")
                .parameters(searchIn).call();
        Map<String, Object> result = new LinkedHashMap<>();
        if (found == null) return result;
        // Keys missing from the search output come back as null.
        for (String key : List.of("documentList", "documentListCount", "documentListPageIndex", "documentListPageSize",
                "documentListPageMaxIndex", "documentListPageRangeLow", "documentListPageRangeHigh")) {
            result.put(key, found.get(key));
        }
        return result;
    }

    /**
     * Only null is skipped here, so an empty string still becomes an equality condition.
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
        // Always a trailing wildcard: "smi" becomes "smi%", or "%smi%" with leadingWildcard.
        String likeValue = (leadingWildcard ? "%" : "") + value + "%";
        EntityCondition condition = conditionFactory.makeCondition(fieldName, EntityCondition.LIKE, likeValue);
        return ignoreCase ? condition.ignoreCase() : condition;
    }

    private static String getString(ContextStack context, String name) {
        Object value = context.get(name);
        if (value == null) return null;
        String stringValue = String.valueOf(value).trim();
        // Trimmed, with blank text returned as null so callers need one absence check.
        return stringValue.isEmpty() ? null : stringValue;
    }

    private static boolean getBoolean(ContextStack context, String name, boolean defaultValue) {
        Object value = context.get(name);
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        // Non-Boolean values are true only for the text "true", ignoring case.
        return Boolean.parseBoolean(String.valueOf(value));
    }

    private static int getInteger(Object value, int defaultValue) {
        if (value == null) return defaultValue;
        // Numbers are truncated by intValue, so 2.9 becomes 2.
        if (value instanceof Number) return ((Number) value).intValue();
        String valueString = String.valueOf(value).trim();
        if (valueString.isEmpty()) return defaultValue;
        return Integer.parseInt(valueString);
    }
}
