/*
 * Exposes party records to a REST layer as plain maps: paged lists, a single party's detail, party
 * creation and updates, contact mechanisms, roles and relationships, plus role and relationship
 * type lookups. Each public method takes a fresh ExecutionContext from the factory and turns
 * authorization off while it runs. In finally it turns authorization back on and destroys the
 * context. Reads run their entity finds directly. Writes pass a lambda to writeParty, which runs
 * it in a transaction, commits on success and rolls back when the lambda returns an error map. No
 * method throws to its caller. Every failure comes back as the error, errorCode and errorMessage
 * map built by errorResult, so callers must check the "error" key rather than catch exceptions.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for Party resource operations.
 * Handles party CRUD, contact mechanisms, roles, and relationships.
 */
public class PartyService {
    /**
     * Shared by every method. Read failures log the full exception here, while the caller only
     * receives its message text.
     */
    private static final Logger logger = LoggerFactory.getLogger(PartyService.class);
    /**
     * The only instance state. No ExecutionContext is kept between calls: each method gets its own
     * from this factory and destroys it before returning, so the service holds no per-request
     * data.
     */
    private final ExecutionContextFactory ecf;

    public PartyService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    // ================== List & Detail ==================

    /**
     * List parties with pagination and filtering.
     *
     * @param pageIndex 0-based page index
     * @param pageSize  page size
     * @param partyType "PtyPerson" or "PtyOrganization" (optional)
     * @param disabled  "Y" or "N" (optional)
     * @param search    search keyword matching organizationName, firstName, lastName, pseudoId
     * @return paginated party list
     */
    public Map<String, Object> listParties(int pageIndex, int pageSize, String partyType,
                                            String disabled, String search) {
        // A null role makes listPartiesByRole query the plain PartyDetail view with no role
        // condition, so the result has no customer status columns.
        return listPartiesByRole(pageIndex, pageSize, partyType, disabled, search, null);
    }

    /**
     * Lists parties holding the Customer role, read from the party detail and role view.
     */
    public Map<String, Object> listCustomers(int pageIndex, int pageSize, String partyType,
                                            String disabled, String search) {
        // Passing "Customer" switches the query to the PartyDetailAndRole view and adds the
        // customer status and owner fields to each row.
        return listPartiesByRole(pageIndex, pageSize, partyType, disabled, search, "Customer");
    }

    /**
     * Builds the paged list shared by listParties and listCustomers. It filters one detail view,
     * orders and pages it through CommercialListQuerySupport, and then turns each row into a map.
     * Roles, relationships and classifications are added to each map through separate finds, so
     * the number of queries grows with the page size. Any exception becomes an INTERNAL_ERROR map
     * whose message includes the exception text.
     */
    private Map<String, Object> listPartiesByRole(int pageIndex, int pageSize,
            String partyType, String disabled, String search, String roleTypeId) {
        ExecutionContext ec = ecf.getExecutionContext();
        // The returned flag is kept so that finally re-enables authorization only when it was
        // false here. A caller that had already turned authorization off keeps it off.
        boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The role view is only needed when filtering by role. It also supplies the
            // customerStatus and ownerPartyId columns that are read further down.
            String detailEntity = roleTypeId == null
                    ? "mantle.party.PartyDetail" : "mantle.party.PartyDetailAndRole";
            EntityFind ef = ec.getEntity().find(detailEntity);
            // The roleTypeId condition applies only to the role view, because the plain
            // PartyDetail view is queried without one.
            if (roleTypeId != null) ef.condition("roleTypeId", roleTypeId);

            // Null and empty strings both mean "no filter", so an empty query parameter returns
            // every party type.
            if (partyType != null && !partyType.isEmpty()) {
                ef.condition("partyTypeEnumId", partyType);
            }
            // The same null-or-empty rule applies here: disabled is matched as given, and no
            // filter is added when it is blank.
            if (disabled != null && !disabled.isEmpty()) {
                ef.condition("disabled", disabled);
            }
            // The search keyword is handed to the shared helper together with the four columns it
            // may match. How it is split and matched is decided there.
            CommercialListQuerySupport.addContainsAny(ec, ef, search,
                    "organizationName", "firstName", "lastName", "pseudoId");

            // Persons have no organizationName and organizations have no first or last name, so
            // those columns alone can tie. partyId comes last as a unique tie-breaker, which keeps
            // the row order, and so the page contents, the same between requests.
            String orderBy = "organizationName,firstName,lastName,partyId";
            // The returned page carries the rows for the requested page plus the normalised
            // pageIndex, pageSize and totals that are copied into the response below.
            CommercialListQuerySupport.Page result = CommercialListQuerySupport.execute(
                    ef.orderBy(orderBy), pageIndex, pageSize);
            List<Map<String, Object>> dataList = new ArrayList<>();
            for (EntityValue party : result.rows()) {
                // partyId and partyTypeEnumId are held in locals because they feed the display
                // name and the per-party sub-queries as well as the map.
                String pid = (String) party.getNoCheckSimple("partyId");
                String typeEnumId = (String) party.getNoCheckSimple("partyTypeEnumId");

                // A LinkedHashMap keeps the keys in insertion order, so every row serialises its
                // fields in the same order.
                Map<String, Object> partyMap = new LinkedHashMap<>();
                partyMap.put("partyId", pid);
                partyMap.put("pseudoId", party.getNoCheckSimple("pseudoId"));
                partyMap.put("partyTypeEnumId", typeEnumId);
                partyMap.put("partyTypeDescription", party.getNoCheckSimple("partyTypeDescription"));
                partyMap.put("disabled", party.getNoCheckSimple("disabled"));
                // The customer columns exist only on the role view. roleTypeId is echoed from the
                // argument rather than read from the row.
                if (roleTypeId != null) {
                    partyMap.put("customerStatusId", party.getNoCheckSimple("customerStatusId"));
                    partyMap.put("customerStatusDescription", party.getNoCheckSimple("customerStatusDescription"));
                    partyMap.put("customerStatusTypeId", party.getNoCheckSimple("customerStatusTypeId"));
                    partyMap.put("ownerPartyId", party.getNoCheckSimple("ownerPartyId"));
                    partyMap.put("roleTypeId", roleTypeId);
                }
                String organizationName = (String) party.getNoCheckSimple("organizationName");
                String firstName = (String) party.getNoCheckSimple("firstName");
                String lastName = (String) party.getNoCheckSimple("lastName");
                partyMap.put("organizationName", organizationName);
                partyMap.put("firstName", firstName);
                partyMap.put("lastName", lastName);
                // This builds the name from the columns already in the view, without another find.
                // For example, a PtyPerson with firstName "Ana" and a null lastName gets the
                // displayName "Ana".
                partyMap.put("displayName", displayNameFromDetail(
                        typeEnumId, organizationName, firstName, lastName));
                // Each row gets all of its roles, its active relationships and its active
                // classifications. That is several extra finds per party on top of the paged
                // query.
                partyMap.put("roles", getPartyRoles(ec, pid));
                partyMap.put("relationships", getPartyRelationships(ec, pid));
                partyMap.put("classifications", getPartyClassifications(ec, pid));
                dataList.add(partyMap);
            }

            // The page metadata comes from the Page record rather than from the arguments, so
            // callers see the values actually used.
            Map<String, Object> response = new HashMap<>();
            response.put("data", dataList);
            response.put("pageIndex", result.pageIndex());
            response.put("pageSize", result.pageSize());
            response.put("totalCount", result.totalCount());
            response.put("totalPages", result.totalPages());

            return response;
        } catch (Exception e) {
            logger.error("Error listing parties", e);
            // Reads report the exception message to the caller, while writeParty reports only the
            // operation name.
            return errorResult("INTERNAL_ERROR", "Failed to list parties: " + e.getMessage());
        } finally {
            // Undoes the disableAuthz above only if this call turned authorization off, so the
            // outer state is restored exactly.
            if (!authzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // The context is destroyed on every path, including early returns and errors, because
            // each call opened its own.
            ec.destroy();
        }
    }

    /**
     * Runs one write inside a transaction and decides its outcome from the returned map. A map
     * with error == Boolean.TRUE, such as a not-found or validation result, rolls back every row
     * the lambda had already written and is still returned to the caller. Any other map commits.
     * An exception rolls back and is replaced by a generic INTERNAL_ERROR map. Every mutating
     * public method goes through here.
     */
    private Map<String, Object> writeParty(String operation,
            Function<ExecutionContext, Map<String, Object>> work) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        // This is read before begin. When a transaction was already in place on this context,
        // finally leaves the context undestroyed.
        boolean completedByAction = ec.getTransaction().isTransactionInPlace();
        try {
            // begin returns whether this call started a new transaction. That flag is passed to
            // commit and rollback so they act according to who owns the transaction.
            beganTransaction = ec.getTransaction().begin(null);
            Map<String, Object> result = work.apply(ec);
            // Only an exact Boolean.TRUE counts as an error. A missing or false "error" key
            // commits the work.
            if (Boolean.TRUE.equals(result.get("error"))) {
                ec.getTransaction().rollback(beganTransaction,
                        operation + " rejected", null);
            } else {
                ec.getTransaction().commit(beganTransaction);
            }
            // The lambda's map is returned unchanged, including error maps, so codes such as
            // RESOURCE_NOT_FOUND reach the caller.
            return result;
        } catch (Exception e) {
            // The rollback has its own try so that a failure while rolling back is only logged.
            // The method still returns the INTERNAL_ERROR map instead of throwing.
            try {
                ec.getTransaction().rollback(beganTransaction, operation + " failed", e);
            } catch (Exception rollbackError) {
                logger.error("Party transaction rollback failed", rollbackError);
            }
            logger.error("Party operation failed: " + operation, e);
            // The exception text is logged but left out of the returned message, which names only
            // the operation.
            return errorResult("INTERNAL_ERROR",
                    "Party operation failed: " + operation);
        } finally {
            if (!authzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // The context is destroyed only when no transaction was in place at the start.
            if (!completedByAction) {
                ec.destroy();
            }
        }
    }

    /**
     * Derives a display name from values already loaded, with no query. An organization gets its
     * organizationName, or "" when that is null. A person gets first and last name joined by a
     * space. Any other or null type gets "".
     */
    private static String displayNameFromDetail(String typeEnumId, String organizationName,
            String firstName, String lastName) {
        if ("PtyOrganization".equals(typeEnumId)) {
            return organizationName != null ? organizationName : "";
        }
        if (!"PtyPerson".equals(typeEnumId)) return "";
        String first = firstName != null ? firstName : "";
        String last = lastName != null ? lastName : "";
        // trim removes the joining space when one part is missing. For example, first "" and last
        // "Lee" give " Lee", which trims to "Lee". Both parts missing gives "".
        return (first + " " + last).trim();
    }

    /**
     * Get party detail including contact mechs, roles, and relationships.
     *
     * @param partyId party ID
     * @return party detail with contact mechs, roles, relationships
     */
    public Map<String, Object> getPartyDetail(String partyId) {
        // Loads one party with its display name, person fields, active contact mechanisms, roles
        // and active relationships, all in one context. Classifications are not included here,
        // unlike in listParties. A missing party returns RESOURCE_NOT_FOUND and any exception
        // returns INTERNAL_ERROR with the message text.
        ExecutionContext ec = ecf.getExecutionContext();
        boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue party = ec.getEntity().find("mantle.party.Party")
                    .condition("partyId", partyId).one();
            // Party.one() returns null for an unknown partyId, which is reported as not found
            // instead of being treated as an error.
            if (party == null) {
                logger.info("Party not found: {}", partyId);
                return errorResult("RESOURCE_NOT_FOUND", "Party not found: " + partyId);
            }

            // The type decides which sub-entity supplies the name fields. A type that is neither
            // PtyPerson nor PtyOrganization leaves displayName as "".
            String typeEnumId = (String) party.getNoCheckSimple("partyTypeEnumId");

            // A HashMap is used here, so unlike listParties the key order in the output is not
            // fixed.
            Map<String, Object> result = new HashMap<>();
            result.put("partyId", partyId);
            result.put("pseudoId", party.getNoCheckSimple("pseudoId"));
            result.put("partyTypeEnumId", typeEnumId);
            result.put("disabled", party.getNoCheckSimple("disabled"));

            // Build displayName based on party type
            String displayName = buildDisplayName(ec, partyId, typeEnumId, result);
            // buildDisplayName has already written organizationName, or firstName and lastName,
            // into result, so they are not copied again here.
            result.put("displayName", displayName);

            // Person-specific fields
            if ("PtyPerson".equals(typeEnumId)) {
                // This is a second Person find, separate from the one in buildDisplayName, and it
                // fetches the optional person fields. A missing Person row simply leaves those
                // keys out.
                EntityValue person = ec.getEntity().find("mantle.party.Person")
                        .condition("partyId", partyId).one();
                if (person != null) {
                    result.put("salutation", person.getNoCheckSimple("salutation"));
                    result.put("middleName", person.getNoCheckSimple("middleName"));
                    result.put("nickname", person.getNoCheckSimple("nickname"));
                    result.put("gender", person.getNoCheckSimple("gender"));
                    result.put("birthDate", person.getNoCheckSimple("birthDate"));
                }
            }

            // Contact mechs (active only: thruDate not before now or thruDate is null)
            List<Map<String, Object>> contactMechList = getActiveContactMechs(ec, partyId);
            result.put("contactMechs", contactMechList);

            // Roles (all roles, no date filter)
            List<Map<String, Object>> roleList = getPartyRoles(ec, partyId);
            result.put("roles", roleList);

            // Relationships (active only)
            List<Map<String, Object>> relList = getPartyRelationships(ec, partyId);
            result.put("relationships", relList);

            return result;
        } catch (Exception e) {
            logger.error("Error getting party detail for {}", partyId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get party detail: " + e.getMessage());
        } finally {
            if (!authzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Returns the party's contact mechanisms whose association has not ended, each merged with its
     * ContactMech row and, for phones and addresses, the type-specific row. There is one
     * ContactMech find per association, plus one more for each phone or address. fromDate is not
     * consulted, so an association that starts in the future is still listed.
     */
    private List<Map<String, Object>> getActiveContactMechs(ExecutionContext ec, String partyId) {
        // now is captured once, so every row is compared against the same instant.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Map<String, Object>> contactMechList = new ArrayList<>();
        EntityList pcmList = ec.getEntity().find("mantle.party.contact.PartyContactMech")
                .condition("partyId", partyId).list();
        for (EntityValue pcm : pcmList) {
            Object thruDate = pcm.getNoCheckSimple("thruDate");
            // Only a thruDate strictly before now hides a row. A null thruDate or one still in the
            // future keeps the row visible, which is how deleteContactMech's soft-delete takes
            // effect.
            if (thruDate != null && ((Timestamp) thruDate).before(now)) continue;

            String contactMechId = (String) pcm.getNoCheckSimple("contactMechId");
            EntityValue cm = ec.getEntity().find("mantle.party.contact.ContactMech")
                    .condition("contactMechId", contactMechId).one();
            // An association whose ContactMech row is missing is skipped rather than returned with
            // null fields.
            if (cm == null) continue;

            Map<String, Object> cmMap = new HashMap<>();
            cmMap.put("contactMechId", contactMechId);
            String cmType = (String) cm.getNoCheckSimple("contactMechTypeEnumId");
            cmMap.put("contactMechTypeEnumId", cmType);
            // The purpose comes from the association, not from the ContactMech. The same mechanism
            // linked twice with different purposes therefore appears twice, once per purpose.
            cmMap.put("purposeId", pcm.getNoCheckSimple("contactMechPurposeId"));
            cmMap.put("infoString", cm.getNoCheckSimple("infoString"));

            // Only phones and postal addresses have a sub-entity. Other types, such as email,
            // carry their value only in infoString.
            if ("CmtTelecomNumber".equals(cmType)) {
                EntityValue tn = ec.getEntity().find("mantle.party.contact.TelecomNumber")
                        .condition("contactMechId", contactMechId).one();
                if (tn != null) {
                    cmMap.put("countryCode", tn.getNoCheckSimple("countryCode"));
                    cmMap.put("areaCode", tn.getNoCheckSimple("areaCode"));
                    cmMap.put("contactNumber", tn.getNoCheckSimple("contactNumber"));
                }
            } else if ("CmtPostalAddress".equals(cmType)) {
                EntityValue addr = ec.getEntity().find("mantle.party.contact.PostalAddress")
                        .condition("contactMechId", contactMechId).one();
                if (addr != null) {
                    cmMap.put("address1", addr.getNoCheckSimple("address1"));
                    cmMap.put("address2", addr.getNoCheckSimple("address2"));
                    cmMap.put("city", addr.getNoCheckSimple("city"));
                    cmMap.put("stateProvinceGeoId", addr.getNoCheckSimple("stateProvinceGeoId"));
                    cmMap.put("postalCode", addr.getNoCheckSimple("postalCode"));
                    cmMap.put("countryGeoId", addr.getNoCheckSimple("countryGeoId"));
                }
            }

            contactMechList.add(cmMap);
        }
        return contactMechList;
    }

    /**
     * Returns every PartyRole of the party with no date filter. There is one RoleType find per
     * role to fetch its description, and the description is null when the role type row is absent.
     */
    private List<Map<String, Object>> getPartyRoles(ExecutionContext ec, String partyId) {
        List<Map<String, Object>> roleList = new ArrayList<>();
        EntityList prList = ec.getEntity().find("mantle.party.PartyRole")
                .condition("partyId", partyId).list();
        for (EntityValue pr : prList) {
            String roleTypeId = (String) pr.getNoCheckSimple("roleTypeId");
            Map<String, Object> roleMap = new HashMap<>();
            roleMap.put("roleTypeId", roleTypeId);
            EntityValue rt = ec.getEntity().find("mantle.party.RoleType")
                    .condition("roleTypeId", roleTypeId).one();
            roleMap.put("description", rt != null ? rt.getNoCheckSimple("description") : null);
            roleList.add(roleMap);
        }
        return roleList;
    }

    /**
     * Collects the relationships in which the party is on either side, skipping those that have
     * already ended. Each row gets fromPartyName and toPartyName through lookupPartyName, which
     * costs up to two more finds per side.
     */
    private List<Map<String, Object>> getPartyRelationships(ExecutionContext ec, String partyId) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Map<String, Object>> relList = new ArrayList<>();

        // Query where this party is "from" — filtered by fromPartyId
        EntityList relAsFrom = ec.getEntity().find("mantle.party.PartyRelationship")
                .condition("fromPartyId", partyId).list();
        // Query where this party is "to" — filtered by toPartyId
        EntityList relAsTo = ec.getEntity().find("mantle.party.PartyRelationship")
                .condition("toPartyId", partyId).list();

        // Combine both lists
        List<EntityValue> allRels = new ArrayList<>();
        // Rows where the party is the "from" side come first, followed by rows where it is the
        // "to" side. No other ordering is applied.
        for (EntityValue ev : relAsFrom) allRels.add(ev);
        for (EntityValue ev : relAsTo) allRels.add(ev);

        for (EntityValue rel : allRels) {

            Object thruDate = rel.getNoCheckSimple("thruDate");
            // The active rule is the same as for contact mechanisms: a null or future thruDate is
            // kept, while a past thruDate is dropped. removeRelationship relies on this to hide
            // rows.
            if (thruDate != null && ((Timestamp) thruDate).before(now)) continue;

            Map<String, Object> relMap = new HashMap<>();
            relMap.put("partyRelationshipId", rel.getNoCheckSimple("partyRelationshipId"));
            relMap.put("relationshipTypeEnumId", rel.getNoCheckSimple("relationshipTypeEnumId"));
            String fromId = (String) rel.getNoCheckSimple("fromPartyId");
            String toId = (String) rel.getNoCheckSimple("toPartyId");
            relMap.put("fromPartyId", fromId);
            relMap.put("toPartyId", toId);
            relMap.put("fromRoleTypeId", rel.getNoCheckSimple("fromRoleTypeId"));
            relMap.put("toRoleTypeId", rel.getNoCheckSimple("toRoleTypeId"));
            relMap.put("fromDate", rel.getNoCheckSimple("fromDate"));
            // The thruDate already read is reused. For kept rows it is either null or still in the
            // future.
            relMap.put("thruDate", thruDate);
            relMap.put("statusId", rel.getNoCheckSimple("statusId"));
            relMap.put("comments", rel.getNoCheckSimple("comments"));

            // Add display names for fromParty and toParty
            relMap.put("fromPartyName", lookupPartyName(ec, fromId));
            relMap.put("toPartyName", lookupPartyName(ec, toId));

            relList.add(relMap);
        }
        return relList;
    }
    /**
     * Returns the party's classification assignments that have not ended, each joined with its
     * PartyClassification row. Only listParties uses it. A missing classification row keeps the
     * item, with null type, parent and description.
     */
    private List<Map<String, Object>> getPartyClassifications(ExecutionContext ec,
                                                               String partyId) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Map<String, Object>> result = new ArrayList<>();
        EntityList applications = ec.getEntity()
                .find("mantle.party.PartyClassificationAppl").condition("partyId", partyId)
                .list();
        for (EntityValue application : applications) {
            Object thruDate = application.getNoCheckSimple("thruDate");
            // The pattern match means a thruDate that is not a Timestamp is treated as active
            // instead of failing a cast as in the other filters. A past Timestamp is dropped.
            if (thruDate instanceof Timestamp timestamp && timestamp.before(now)) {
                continue;
            }
            String classificationId = (String) application.getNoCheckSimple("partyClassificationId");
            EntityValue classification = ec.getEntity().find("mantle.party.PartyClassification")
                    .condition("partyClassificationId", classificationId).one();
            // A LinkedHashMap keeps a fixed key order, matching the list rows this feeds.
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("partyClassificationId", classificationId);
            item.put("classificationTypeEnumId", classification == null ? null
                    : classification.getNoCheckSimple("classificationTypeEnumId"));
            item.put("parentClassificationId", classification == null ? null
                    : classification.getNoCheckSimple("parentClassificationId"));
            item.put("description", classification == null ? null
                    : classification.getNoCheckSimple("description"));
            item.put("fromDate", application.getNoCheckSimple("fromDate"));
            item.put("thruDate", thruDate);
            result.add(item);
        }
        return result;
    }

    // ================== Create ==================

    /**
     * Create a party with type-specific sub-entity in a single transaction.
     *
     * @param partyType PtyPerson or PtyOrganization
     * @param data      party data
     * @return created partyId
     */
    public Map<String, Object> createParty(String partyType, Map<String, Object> data) {
        // Validate required fields
        if ("PtyOrganization".equals(partyType)) {
            // Validation runs before any context or transaction is opened, so bad input costs no
            // database work. A null data map fails here because the required name counts as
            // missing.
            String orgName = data != null ? (String) data.get("organizationName") : null;
            // A blank name made only of whitespace is rejected as well. The value stored later is
            // the untrimmed original.
            if (orgName == null || orgName.trim().isEmpty()) {
                return errorResult("VALIDATION_ERROR",
                        "organizationName is required for Organization");
            }
        } else if ("PtyPerson".equals(partyType)) {
            // A person needs both names. firstName is checked first, so input missing both reports
            // only firstName.
            String firstName = data != null ? (String) data.get("firstName") : null;
            String lastName = data != null ? (String) data.get("lastName") : null;
            if (firstName == null || firstName.trim().isEmpty()) {
                return errorResult("VALIDATION_ERROR",
                        "firstName is required for Person");
            }
            if (lastName == null || lastName.trim().isEmpty()) {
                return errorResult("VALIDATION_ERROR",
                        "lastName is required for Person");
            }
        } else {
            // Any partyType other than the two supported values, including null, is rejected here.
            // This is why the lambda's else branch can assume PtyPerson.
            return errorResult("VALIDATION_ERROR", "Invalid partyType: " + partyType);
        }
        // Both creates run in one transaction, so if creating the Person or Organization throws,
        // the Party row is rolled back too.
        return writeParty("createParty", ec -> {

            // Create Party
            EntityValue party = ec.getEntity().makeValue("mantle.party.Party");
            // Map.of rejects null values. partyType is known to be non-null here because
            // validation passed.
            party.setAll(Map.of(
                    "partyTypeEnumId", partyType,
                    "disabled", "N"));
            // The primary key is assigned from a sequence before create, and it is read back just
            // below to link the sub-entity and fill the response.
            party.setSequencedIdPrimary();
            party.create();
            String partyId = (String) party.getNoCheckSimple("partyId");

            // Create type-specific sub-entity
            if ("PtyOrganization".equals(partyType)) {
                EntityValue org = ec.getEntity().makeValue("mantle.party.Organization");
                org.set("partyId", partyId);
                org.set("organizationName", data.get("organizationName"));
                org.create();
                logger.info("Created Organization party: {}", partyId);
            } else {
                EntityValue person = ec.getEntity().makeValue("mantle.party.Person");
                person.set("partyId", partyId);
                person.set("firstName", data.get("firstName"));
                person.set("lastName", data.get("lastName"));
                // containsKey rather than a null check means a key sent with a null value is
                // stored as null, while an absent key leaves the field unset.
                if (data.containsKey("middleName"))
                    person.set("middleName", data.get("middleName"));
                if (data.containsKey("salutation"))
                    person.set("salutation", data.get("salutation"));
                if (data.containsKey("nickname"))
                    person.set("nickname", data.get("nickname"));
                if (data.containsKey("gender"))
                    person.set("gender", data.get("gender"));
                if (data.containsKey("birthDate"))
                    person.set("birthDate", data.get("birthDate"));
                person.create();
                logger.info("Created Person party: {}", partyId);
            }

            Map<String, Object> result = new HashMap<>();
            result.put("partyId", partyId);
            return result;
        });
    }

    // ================== Update ==================

    /**
     * Update party fields. Only fields present in data are updated.
     *
     * @param partyId party ID
     * @param data    fields to update
     * @return updated partyId
     */
    public Map<String, Object> updateParty(String partyId, Map<String, Object> data) {
        // Applies a partial update to the party's Person or Organization row. Only keys present in
        // data change, and a key present with a null value clears that field. The Party row itself
        // is never modified, and fields meant for the other type are ignored.
        return writeParty("updateParty", ec -> {

            EntityValue party = ec.getEntity().find("mantle.party.Party")
                    .condition("partyId", partyId).one();
            // Returning an error map rather than throwing makes writeParty roll back and pass
            // RESOURCE_NOT_FOUND through to the caller.
            if (party == null) {
                logger.info("Update failed: party not found - partyId={}", partyId);
                return errorResult("RESOURCE_NOT_FOUND", "Party not found: " + partyId);
            }

            // The stored type, not anything in data, chooses which sub-entity is edited, so a
            // party's type cannot change through this call.
            String typeEnumId = (String) party.getNoCheckSimple("partyTypeEnumId");

            // Update type-specific sub-entity
            if ("PtyOrganization".equals(typeEnumId)) {
                EntityValue org = ec.getEntity().find("mantle.party.Organization")
                        .condition("partyId", partyId).one();
                // A missing Organization or Person row, or a type outside the two handled, skips
                // the update and still reports success.
                if (org != null) {
                    if (data.containsKey("organizationName"))
                        org.set("organizationName", data.get("organizationName"));
                    // update runs even when data had no matching keys. In that case nothing
                    // changes and success is still returned.
                    org.update();
                    logger.info("Updated Organization: {}", partyId);
                }
            } else if ("PtyPerson".equals(typeEnumId)) {
                EntityValue person = ec.getEntity().find("mantle.party.Person")
                        .condition("partyId", partyId).one();
                if (person != null) {
                    if (data.containsKey("firstName"))
                        person.set("firstName", data.get("firstName"));
                    if (data.containsKey("lastName"))
                        person.set("lastName", data.get("lastName"));
                    if (data.containsKey("middleName"))
                        person.set("middleName", data.get("middleName"));
                    if (data.containsKey("salutation"))
                        person.set("salutation", data.get("salutation"));
                    if (data.containsKey("nickname"))
                        person.set("nickname", data.get("nickname"));
                    if (data.containsKey("gender"))
                        person.set("gender", data.get("gender"));
                    if (data.containsKey("birthDate"))
                        person.set("birthDate", data.get("birthDate"));
                    person.update();
                    logger.info("Updated Person: {}", partyId);
                }
            }

            Map<String, Object> result = new HashMap<>();
            result.put("partyId", partyId);
            result.put("success", true);
            return result;
        });
    }

    // ================== Toggle Status ==================

    /**
     * Toggle party disabled status (Y/N).
     *
     * @param partyId party ID
     * @return updated party with new disabled value
     */
    public Map<String, Object> toggleStatus(String partyId) {
        // Flips the party's disabled flag and returns the new value.
        return writeParty("toggleStatus", ec -> {

            EntityValue party = ec.getEntity().find("mantle.party.Party")
                    .condition("partyId", partyId).one();
            if (party == null) {
                logger.info("Toggle status failed: party not found - partyId={}", partyId);
                return errorResult("RESOURCE_NOT_FOUND", "Party not found: " + partyId);
            }

            // Any value other than "Y", including "N", null or anything else, is treated as
            // enabled. For example, null becomes "Y" and "Y" becomes "N".
            String currentDisabled = (String) party.getNoCheckSimple("disabled");
            String newDisabled = "Y".equals(currentDisabled) ? "N" : "Y";
            party.set("disabled", newDisabled);
            party.update();

            logger.info("Party status toggled - partyId={}, disabled={} -> {}",
                    partyId, currentDisabled, newDisabled);

            Map<String, Object> result = new HashMap<>();
            result.put("partyId", partyId);
            result.put("disabled", newDisabled);
            return result;
        });
    }

    // ================== Add ContactMech ==================

    /**
     * Add a contact mechanism to a party.
     *
     * @param partyId party ID
     * @param data    contact mech data
     * @return created contactMechId
     */
    public Map<String, Object> addContactMech(String partyId, Map<String, Object> data) {
        // Creates a ContactMech, its phone or address row when the type has one, and a
        // PartyContactMech association starting now, all in one transaction. Unknown types get
        // only the ContactMech and the association. Passing a null data map throws inside the
        // lambda, which becomes INTERNAL_ERROR.
        return writeParty("addContactMech", ec -> {

            // Verify party exists
            EntityValue party = ec.getEntity().find("mantle.party.Party")
                    .condition("partyId", partyId).one();
            if (party == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Party not found: " + partyId);
            }

            // The type is taken as given and is not checked against known types. It decides both
            // the validation and which sub-entity is created.
            String contactMechTypeEnumId = (String) data.get("contactMechTypeEnumId");

            // Validate email format if CmtEmailAddress
            if ("CmtEmailAddress".equals(contactMechTypeEnumId)) {
                String infoString = (String) data.get("infoString");
                // Only a minimal shape is checked. The text is split at the first "@", and both
                // sides must be non-empty. For example, "a@" and "@b" fail, but "a@b@c" passes
                // because its domain part is "b@c".
                if (infoString == null || !infoString.contains("@")) {
                    return errorResult("VALIDATION_ERROR", "Invalid email format");
                }
                int atIndex = infoString.indexOf("@");
                String localPart = infoString.substring(0, atIndex);
                String domainPart = infoString.substring(atIndex + 1);
                if (localPart.isEmpty() || domainPart.isEmpty()) {
                    return errorResult("VALIDATION_ERROR", "Invalid email format");
                }
            }

            // Create ContactMech
            EntityValue cm = ec.getEntity().makeValue("mantle.party.contact.ContactMech");
            cm.set("contactMechTypeEnumId", contactMechTypeEnumId);
            if ("CmtEmailAddress".equals(contactMechTypeEnumId)) {
                // infoString is stored only for email addresses. For phones and addresses it is
                // never set from data, even if it is supplied.
                cm.set("infoString", data.get("infoString"));
            }
            // The new contactMechId comes from a sequence. It is read after create to key the
            // sub-entity and the association.
            cm.setSequencedIdPrimary();
            cm.create();
            String contactMechId = (String) cm.getNoCheckSimple("contactMechId");

            // Create sub-entities based on contactMechTypeEnumId
            if ("CmtTelecomNumber".equals(contactMechTypeEnumId)) {
                EntityValue tn = ec.getEntity().makeValue("mantle.party.contact.TelecomNumber");
                tn.set("contactMechId", contactMechId);
                // Fields are copied straight from data. Absent keys become null, and none of them
                // are checked for presence.
                tn.set("countryCode", data.get("countryCode"));
                tn.set("areaCode", data.get("areaCode"));
                tn.set("contactNumber", data.get("contactNumber"));
                tn.create();
            } else if ("CmtPostalAddress".equals(contactMechTypeEnumId)) {
                EntityValue addr = ec.getEntity().makeValue("mantle.party.contact.PostalAddress");
                addr.set("contactMechId", contactMechId);
                addr.set("address1", data.get("address1"));
                addr.set("address2", data.get("address2"));
                addr.set("city", data.get("city"));
                addr.set("stateProvinceGeoId", data.get("stateProvinceGeoId"));
                addr.set("postalCode", data.get("postalCode"));
                addr.set("countryGeoId", data.get("countryGeoId"));
                addr.create();
            }

            // Create PartyContactMech association
            EntityValue pcm = ec.getEntity().makeValue("mantle.party.contact.PartyContactMech");
            pcm.set("partyId", partyId);
            pcm.set("contactMechId", contactMechId);
            pcm.set("contactMechPurposeId", data.get("contactMechPurposeId"));
            // The association starts now and has no thruDate, so getActiveContactMechs lists it
            // immediately.
            pcm.set("fromDate", new Timestamp(System.currentTimeMillis()));
            pcm.create();

            logger.info("Added contact mech {} to party {}", contactMechId, partyId);

            Map<String, Object> result = new HashMap<>();
            result.put("contactMechId", contactMechId);
            return result;
        });
    }

    // ================== Update ContactMech ==================

    /**
     * Update a contact mechanism for a party.
     *
     * @param partyId       party ID
     * @param contactMechId contact mech ID
     * @param data          fields to update
     * @return result
     */
    public Map<String, Object> updateContactMech(String partyId, String contactMechId,
                                                  Map<String, Object> data) {
        // Updates the fields of a contact mechanism linked to the party, leaving its type and
        // purpose unchanged. The party must exist and at least one PartyContactMech row must link
        // the two. The type stored on the ContactMech selects which fields may change, and
        // contactMechTypeEnumId in data is ignored.
        return writeParty("updateContactMech", ec -> {

            // Verify party exists
            EntityValue party = ec.getEntity().find("mantle.party.Party")
                    .condition("partyId", partyId).one();
            if (party == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Party not found: " + partyId);
            }

            // A list is used because a party can be linked to the same mechanism by several rows,
            // for example with different purposes. Rows are not filtered by thruDate, so a
            // soft-deleted link still allows the update.
            EntityList ownedList = ec.getEntity().find("mantle.party.contact.PartyContactMech")
                    .condition("partyId", partyId)
                    .condition("contactMechId", contactMechId)
                    .list();
            if (ownedList == null || ownedList.isEmpty()) {
                return errorResult("RESOURCE_NOT_FOUND",
                        "PartyContactMech not found for party " + partyId
                                + " and contactMech " + contactMechId);
            }

            EntityValue cm = ec.getEntity().find("mantle.party.contact.ContactMech")
                    .condition("contactMechId", contactMechId).one();
            if (cm == null) {
                return errorResult("RESOURCE_NOT_FOUND", "ContactMech not found: " + contactMechId);
            }

            String cmType = (String) cm.getNoCheckSimple("contactMechTypeEnumId");

            // Validate email if applicable
            if ("CmtEmailAddress".equals(cmType)) {
                String infoString = (String) data.get("infoString");
                // For email, an absent or null infoString leaves the mechanism untouched. Only a
                // supplied value is validated, with the same first-"@" rule as addContactMech, and
                // then saved.
                if (infoString != null) {
                    if (!infoString.contains("@")) {
                        return errorResult("VALIDATION_ERROR", "Invalid email format");
                    }
                    int atIndex = infoString.indexOf("@");
                    String localPart = infoString.substring(0, atIndex);
                    String domainPart = infoString.substring(atIndex + 1);
                    if (localPart.isEmpty() || domainPart.isEmpty()) {
                        return errorResult("VALIDATION_ERROR", "Invalid email format");
                    }
                    cm.set("infoString", infoString);
                    cm.update();
                }
            } else if ("CmtTelecomNumber".equals(cmType)) {
                EntityValue tn = ec.getEntity().find("mantle.party.contact.TelecomNumber")
                        .condition("contactMechId", contactMechId).one();
                // A missing TelecomNumber or PostalAddress row is skipped silently and the call
                // still reports success.
                if (tn != null) {
                    if (data.containsKey("countryCode")) tn.set("countryCode", data.get("countryCode"));
                    if (data.containsKey("areaCode")) tn.set("areaCode", data.get("areaCode"));
                    if (data.containsKey("contactNumber"))
                        tn.set("contactNumber", data.get("contactNumber"));
                    // update runs even when no phone keys were present, in which case nothing
                    // changes.
                    tn.update();
                }
            } else if ("CmtPostalAddress".equals(cmType)) {
                EntityValue addr = ec.getEntity().find("mantle.party.contact.PostalAddress")
                        .condition("contactMechId", contactMechId).one();
                if (addr != null) {
                    if (data.containsKey("address1")) addr.set("address1", data.get("address1"));
                    if (data.containsKey("address2")) addr.set("address2", data.get("address2"));
                    if (data.containsKey("city")) addr.set("city", data.get("city"));
                    if (data.containsKey("stateProvinceGeoId"))
                        addr.set("stateProvinceGeoId", data.get("stateProvinceGeoId"));
                    if (data.containsKey("postalCode")) addr.set("postalCode", data.get("postalCode"));
                    if (data.containsKey("countryGeoId"))
                        addr.set("countryGeoId", data.get("countryGeoId"));
                    addr.update();
                }
            }

            logger.info("Updated contact mech {} for party {}", contactMechId, partyId);

            Map<String, Object> result = new HashMap<>();
            result.put("contactMechId", contactMechId);
            result.put("success", true);
            return result;
        });
    }

    // ================== Delete ContactMech (soft-delete) ==================

    /**
     * Soft-delete a party contact mech association by setting thruDate.
     *
     * @param partyId       party ID
     * @param contactMechId contact mech ID
     * @return result
     */
    public Map<String, Object> deleteContactMech(String partyId, String contactMechId) {
        // Ends the party's link to a contact mechanism by setting thruDate to now instead of
        // deleting rows. The ContactMech and its phone or address rows stay in place. There is no
        // separate check that the party exists: an unknown party simply has no matching links and
        // gets RESOURCE_NOT_FOUND.
        return writeParty("deleteContactMech", ec -> {
            // Find all PartyContactMech rows for this party + contactMech
            EntityList pcmList = ec.getEntity().find("mantle.party.contact.PartyContactMech")
                    .condition("partyId", partyId)
                    .condition("contactMechId", contactMechId)
                    .list();

            if (pcmList == null || pcmList.isEmpty()) {
                return errorResult("RESOURCE_NOT_FOUND",
                        "PartyContactMech not found for party " + partyId
                                + " and contactMech " + contactMechId);
            }

            Timestamp now = new Timestamp(System.currentTimeMillis());
            // Every matching association is ended, including one that had already ended. Its
            // earlier thruDate is replaced with now. All rows get the same timestamp.
            for (EntityValue pcm : pcmList) {
                pcm.set("thruDate", now);
                pcm.update();
            }

            logger.info("Soft-deleted contact mech {} for party {}", contactMechId, partyId);

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        });
    }

    // ================== Add Role ==================

    /**
     * Add a role to a party.
     *
     * @param partyId     party ID
     * @param roleTypeId  role type to add
     * @return result
     */
    public Map<String, Object> addRole(String partyId, String roleTypeId) {
        // Assigns a role type to a party once. The party must exist, and an existing assignment
        // returns DUPLICATE_ERROR instead of a second row. The roleTypeId is not looked up in
        // RoleType here.
        return writeParty("addRole", ec -> {

            // Verify party exists
            EntityValue party = ec.getEntity().find("mantle.party.Party")
                    .condition("partyId", partyId).one();
            if (party == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Party not found: " + partyId);
            }

            // Check for duplicate role
            EntityValue existing = ec.getEntity().find("mantle.party.PartyRole")
                    .condition("partyId", partyId)
                    .condition("roleTypeId", roleTypeId)
                    .one();
            // The duplicate check runs inside the same transaction as the create that follows.
            if (existing != null) {
                return errorResult("DUPLICATE_ERROR",
                        "Role " + roleTypeId + " already assigned to party " + partyId);
            }

            EntityValue pr = ec.getEntity().makeValue("mantle.party.PartyRole");
            pr.set("partyId", partyId);
            pr.set("roleTypeId", roleTypeId);
            pr.create();

            logger.info("Added role {} to party {}", roleTypeId, partyId);

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        });
    }

    // ================== Remove Role ==================

    /**
     * Remove a role from a party.
     *
     * @param partyId     party ID
     * @param roleTypeId  role type to remove
     * @return result
     */
    public Map<String, Object> removeRole(String partyId, String roleTypeId) {
        // Removes the role assignment outright with delete, unlike contact mechanisms and
        // relationships, which are ended with a thruDate.
        return writeParty("removeRole", ec -> {

            EntityValue pr = ec.getEntity().find("mantle.party.PartyRole")
                    .condition("partyId", partyId)
                    .condition("roleTypeId", roleTypeId)
                    .one();
            if (pr == null) {
                return errorResult("RESOURCE_NOT_FOUND",
                        "PartyRole not found for party " + partyId + " and role " + roleTypeId);
            }
            pr.delete();

            logger.info("Removed role {} from party {}", roleTypeId, partyId);

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        });
    }

    // ================== List Role Types ==================

    /**
     * List all available role types.
     *
     * @return role type list
     */
    public Map<String, Object> listRoleTypes() {
        // Returns every RoleType row with no filter or explicit ordering, wrapped under "data"
        // with no paging fields.
        ExecutionContext ec = ecf.getExecutionContext();
        boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityList roleTypeList = ec.getEntity().find("mantle.party.RoleType").list();
            List<Map<String, Object>> resultList = new ArrayList<>();

            for (EntityValue rt : roleTypeList) {
                Map<String, Object> rtMap = new HashMap<>();
                rtMap.put("roleTypeId", rt.getNoCheckSimple("roleTypeId"));
                rtMap.put("description", rt.getNoCheckSimple("description"));
                rtMap.put("parentTypeId", rt.getNoCheckSimple("parentTypeId"));
                resultList.add(rtMap);
            }

            Map<String, Object> result = new HashMap<>();
            result.put("data", resultList);
            return result;
        } catch (Exception e) {
            logger.error("Error listing role types", e);
            return errorResult("INTERNAL_ERROR", "Failed to list role types: " + e.getMessage());
        } finally {
            if (!authzDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ================== Add Relationship ==================

    /**
     * Add a party relationship.
     *
     * @param partyId    from party ID (path param)
     * @param data       relationship data
     * @return created partyRelationshipId
     */
    public Map<String, Object> addRelationship(String partyId, Map<String, Object> data) {
        // Creates a relationship from partyId to data's toPartyId, starting now. Both parties must
        // exist. The relationship type is copied from data without validation, and nothing checks
        // for an existing relationship between the same parties, so repeated calls create separate
        // rows.
        return writeParty("addRelationship", ec -> {

            // Verify from party exists
            EntityValue fromParty = ec.getEntity().find("mantle.party.Party")
                    .condition("partyId", partyId).one();
            if (fromParty == null) {
                return errorResult("RESOURCE_NOT_FOUND", "From party not found: " + partyId);
            }

            // Verify to party exists
            String toPartyId = (String) data.get("toPartyId");
            EntityValue toParty = ec.getEntity().find("mantle.party.Party")
                    .condition("partyId", toPartyId).one();
            if (toParty == null) {
                return errorResult("RESOURCE_NOT_FOUND", "To party not found: " + toPartyId);
            }

            // Create PartyRelationship
            EntityValue rel = ec.getEntity().makeValue("mantle.party.PartyRelationship");
            rel.set("fromPartyId", partyId);
            rel.set("toPartyId", toPartyId);
            rel.set("relationshipTypeEnumId", data.get("relationshipTypeEnumId"));
            if (data.containsKey("fromRoleTypeId"))
                rel.set("fromRoleTypeId", data.get("fromRoleTypeId"));
            if (data.containsKey("toRoleTypeId"))
                rel.set("toRoleTypeId", data.get("toRoleTypeId"));
            // fromDate is always the server's current time and ignores any fromDate in data. No
            // thruDate is set, so the new row counts as active.
            rel.set("fromDate", new Timestamp(System.currentTimeMillis()));
            if (data.containsKey("comments"))
                rel.set("comments", data.get("comments"));
            // The relationship id comes from a sequence and is read back after create for the
            // response.
            rel.setSequencedIdPrimary();
            rel.create();
            String partyRelationshipId = (String) rel.getNoCheckSimple("partyRelationshipId");

            logger.info("Added relationship {} from party {} to party {}",
                    partyRelationshipId, partyId, toPartyId);

            Map<String, Object> result = new HashMap<>();
            result.put("partyRelationshipId", partyRelationshipId);
            return result;
        });
    }

    // ================== Remove Relationship (soft-delete) ==================

    /**
     * Soft-delete a party relationship by setting thruDate.
     *
     * @param partyRelationshipId relationship ID
     * @return result
     */
    public Map<String, Object> removeRelationship(String partyRelationshipId) {
        // Ends a relationship by setting its thruDate to now, so getPartyRelationships stops
        // listing it. A relationship that had already ended gets its thruDate moved to now.
        return writeParty("removeRelationship", ec -> {
            EntityValue rel = ec.getEntity().find("mantle.party.PartyRelationship")
                    .condition("partyRelationshipId", partyRelationshipId).one();
            if (rel == null) {
                return errorResult("RESOURCE_NOT_FOUND",
                        "PartyRelationship not found: " + partyRelationshipId);
            }

            rel.set("thruDate", new Timestamp(System.currentTimeMillis()));
            rel.update();

            logger.info("Soft-deleted relationship {}", partyRelationshipId);

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        });
    }

    // ================== List Relationship Types ==================

    /**
     * List all available party relationship types.
     *
     * @return relationship type list
     */
    public Map<String, Object> listRelationshipTypes() {
        // Relationship types are the Enumeration rows whose enumTypeId is PartyRelationshipType,
        // returned as enumId and description under "data" with no explicit ordering.
        ExecutionContext ec = ecf.getExecutionContext();
        boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityList enumList = ec.getEntity().find("cyrono.basic.Enumeration")
                    .condition("enumTypeId", "PartyRelationshipType").list();
            List<Map<String, Object>> resultList = new ArrayList<>();

            for (EntityValue en : enumList) {
                Map<String, Object> typeMap = new HashMap<>();
                typeMap.put("enumId", en.getNoCheckSimple("enumId"));
                typeMap.put("description", en.getNoCheckSimple("description"));
                resultList.add(typeMap);
            }

            Map<String, Object> result = new HashMap<>();
            result.put("data", resultList);
            return result;
        } catch (Exception e) {
            logger.error("Error listing relationship types", e);
            return errorResult("INTERNAL_ERROR", "Failed to list relationship types: " + e.getMessage());
        } finally {
            if (!authzDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ================== Helper Methods ==================

    private String buildDisplayName(ExecutionContext ec, String partyId, String typeEnumId,
                                     Map<String, Object> partyMap) {
        // Loads the Organization or Person row for the party and returns its display name. As a
        // side effect it writes the raw name fields into partyMap, which getPartyDetail relies on.
        // The result is "" when the sub-entity is missing or the type is neither Organization nor
        // Person.
        if ("PtyOrganization".equals(typeEnumId)) {
            EntityValue org = ec.getEntity().find("mantle.party.Organization")
                    .condition("partyId", partyId).one();
            if (org != null) {
                String orgName = (String) org.getNoCheckSimple("organizationName");
                partyMap.put("organizationName", orgName);
                // A null organizationName yields "", matching displayNameFromDetail.
                return orgName != null ? orgName : "";
            }
        } else if ("PtyPerson".equals(typeEnumId)) {
            EntityValue person = ec.getEntity().find("mantle.party.Person")
                    .condition("partyId", partyId).one();
            if (person != null) {
                String firstName = (String) person.getNoCheckSimple("firstName");
                String lastName = (String) person.getNoCheckSimple("lastName");
                partyMap.put("firstName", firstName);
                partyMap.put("lastName", lastName);
                String fn = firstName != null ? firstName : "";
                String ln = lastName != null ? lastName : "";
                // The same join-and-trim as displayNameFromDetail: "Ana" plus null gives "Ana ",
                // which trims to "Ana".
                return (fn + " " + ln).trim();
            }
        }
        return "";
    }

    /**
     * Turns a party id into a display name for relationship rows. A null id returns "" without a
     * query. Otherwise it takes two or three finds: Party, then Organization or Person.
     */
    private String lookupPartyName(ExecutionContext ec, String partyId) {
        if (partyId == null) return "";
        EntityValue party = ec.getEntity().find("mantle.party.Party")
                .condition("partyId", partyId).one();
        if (party == null) return "";
        String typeEnumId = (String) party.getNoCheckSimple("partyTypeEnumId");
        // A throwaway map absorbs the name fields that buildDisplayName writes, so only the string
        // is kept.
        return buildDisplayName(ec, partyId, typeEnumId, new HashMap<>());
    }

    /**
     * The single error shape used throughout. writeParty rolls back when it sees error == true,
     * and callers distinguish failures by errorCode, for example RESOURCE_NOT_FOUND,
     * VALIDATION_ERROR, DUPLICATE_ERROR or INTERNAL_ERROR.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }
}
