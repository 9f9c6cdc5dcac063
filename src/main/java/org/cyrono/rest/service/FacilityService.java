/*
 * Exposes facility list, read, write, delete and status operations as calls that return maps. Each
 * call opens its own execution context and turns authorization checks off for that call. A finally
 * block then restores the checks and destroys the context. Reads load facility, asset or
 * enumeration rows through the entity finder and flatten each record into an ordered map, and
 * lists then go through paginate, which slices in memory. Writes copy only the keys present in the
 * request body onto the entity value. Failures never throw: validation, missing-record and
 * unexpected errors all come back as an errorResult map with an error flag, a code and a message.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facility business logic.
 * Manages facilities, facility types, and associated assets.
 */
public class FacilityService {

    private static final Logger logger = LoggerFactory.getLogger(FacilityService.class);

    /**
     * Entity names passed to the entity finder; FACILITY_ENTITY is also passed to makeValue when
     * creating.
     */
    private static final String FACILITY_ENTITY = "mantle.facility.Facility";
    private static final String ASSET_ENTITY = "mantle.product.asset.Asset";
    private static final String ENUMERATION_ENTITY = "cyrono.basic.Enumeration";

    /**
     * Source of a fresh ExecutionContext for every public call; the service keeps no context
     * between calls.
     */
    private final ExecutionContextFactory ecf;

    public FacilityService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    // -----------------------------------------------------------------------
    // 1. List facilities
    // -----------------------------------------------------------------------

    public Map<String, Object> listFacilities(int pageIndex, int pageSize, String facilityTypeEnumId,
                                               String statusId, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz returns whether authorization was already off, so the finally block
        // re-enables it only when this call turned it off and leaves a caller's own disabled state
        // alone.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Type and status filters go to the database as equality conditions; the keyword
            // filter cannot, so it runs in memory over every row those conditions return.
            EntityFind ef = ec.getEntity().find(FACILITY_ENTITY).orderBy("facilityName");
            if (!isBlank(facilityTypeEnumId)) {
                ef.condition("facilityTypeEnumId", facilityTypeEnumId);
            }
            if (!isBlank(statusId)) {
                ef.condition("statusId", statusId);
            }

            EntityList facilityList = ef.list();

            List<Map<String, Object>> filtered = new ArrayList<>();
            // The keyword is lower-cased once here; a null or empty keyword skips matching and
            // keeps every row.
            String keyword = text(searchKeyword).toLowerCase();
            for (EntityValue ev : facilityList) {
                Map<String, Object> row = toFacilityMap(ev);
                if (!keyword.isEmpty()) {
                    // Matching is a case-insensitive substring test over id, pseudo id, name and
                    // description joined by spaces, so a keyword such as "a b" can match the end
                    // of one field and the start of the next; null fields become empty strings
                    // through text.
                    String searchValue = String.join(" ", text(row.get("facilityId")), text(row.get("pseudoId")), text(row.get("facilityName")), text(row.get("description")))
                            .toLowerCase();
                    if (!searchValue.contains(keyword)) {
                        continue;
                    }
                }
                filtered.add(row);
            }

            // Pagination runs after keyword filtering, so totalCount counts only rows that
            // matched.
            return paginate(filtered, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing facilities", e);
            // The exception becomes an INTERNAL_ERROR map instead of propagating, so callers must
            // check the error key.
            return errorResult("INTERNAL_ERROR", "Failed to list facilities: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // Runs on every path, including the early returns inside try, so no context outlives
            // the call.
            ec.destroy();
        }
    }

    // -----------------------------------------------------------------------
    // 2. List facility types (Enumeration FacilityType)
    // -----------------------------------------------------------------------

    public Map<String, Object> listFacilityTypes() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Facility types are enumeration rows whose enumTypeId is FacilityType, ordered by
            // sequenceNum; the list is not paginated and totalCount is just the number of rows.
            EntityList enumList = ec.getEntity().find(ENUMERATION_ENTITY)
                    .condition("enumTypeId", "FacilityType")
                    .orderBy("sequenceNum")
                    .list();

            List<Map<String, Object>> types = new ArrayList<>();
            for (EntityValue ev : enumList) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("enumId", ev.getNoCheckSimple("enumId"));
                row.put("description", ev.getNoCheckSimple("description"));
                row.put("enumCode", ev.getNoCheckSimple("enumCode"));
                row.put("sequenceNum", ev.getNoCheckSimple("sequenceNum"));
                types.add(row);
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", types);
            result.put("totalCount", types.size());
            return result;
        } catch (Exception e) {
            logger.error("Error listing facility types", e);
            return errorResult("INTERNAL_ERROR", "Failed to list facility types: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // -----------------------------------------------------------------------
    // 3. Get facility by ID
    // -----------------------------------------------------------------------

    public Map<String, Object> getFacilityById(String facilityId) {
        // Validation runs before a context is acquired, so a blank id does no database work and
        // needs no cleanup.
        if (isBlank(facilityId)) return errorResult("VALIDATION_ERROR", "facilityId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // findFacility yields null when no row matches, which becomes RESOURCE_NOT_FOUND
            // rather than an exception.
            EntityValue ev = findFacility(ec, facilityId);
            if (ev == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Facility not found: " + facilityId);
            }
            return toFacilityMap(ev);
        } catch (Exception e) {
            logger.error("Error getting facility {}", facilityId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get facility: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // -----------------------------------------------------------------------
    // 4. Get assets in facility
    // -----------------------------------------------------------------------

    public Map<String, Object> getFacilityAssets(String facilityId, int pageIndex, int pageSize) {
        if (isBlank(facilityId)) return errorResult("VALIDATION_ERROR", "facilityId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The facility is looked up first so that an unknown id gives RESOURCE_NOT_FOUND
            // instead of an empty asset page.
            EntityValue facility = findFacility(ec, facilityId);
            if (facility == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Facility not found: " + facilityId);
            }

            EntityList assetList = ec.getEntity().find(ASSET_ENTITY)
                    .condition("facilityId", facilityId)
                    .orderBy("assetName")
                    .list();

            List<Map<String, Object>> items = new ArrayList<>();
            for (EntityValue ev : assetList) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("assetId", ev.getNoCheckSimple("assetId"));
                // A missing name falls back to serial number; asString treats whitespace-only
                // values as missing, so a name of two spaces also falls back, and null results
                // when both are missing.
                row.put("assetName", firstNonBlank(asString(ev.getNoCheckSimple("assetName")), asString(ev.getNoCheckSimple("serialNumber"))));
                row.put("productId", ev.getNoCheckSimple("productId"));
                row.put("statusId", ev.getNoCheckSimple("statusId"));
                row.put("facilityId", ev.getNoCheckSimple("facilityId"));
                row.put("quantityOnHandTotal", ev.getNoCheckSimple("quantityOnHandTotal"));
                row.put("availableToPromiseTotal", ev.getNoCheckSimple("availableToPromiseTotal"));
                row.put("lotId", ev.getNoCheckSimple("lotId"));
                items.add(row);
            }

            // The facility id is added after slicing so the caller can tell which facility the
            // page belongs to.
            Map<String, Object> result = paginate(items, pageIndex, pageSize);
            result.put("facilityId", facilityId);
            return result;
        } catch (Exception e) {
            logger.error("Error listing facility assets {}", facilityId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list facility assets: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // -----------------------------------------------------------------------
    // 5. Create facility
    // -----------------------------------------------------------------------

    public Map<String, Object> createFacility(Map<String, Object> data) {
        // A null body is treated as empty, which then fails the facilityName check below.
        Map<String, Object> body = data != null ? data : new HashMap<>();
        String facilityName = asString(body.get("facilityName"));
        if (isBlank(facilityName)) {
            return errorResult("VALIDATION_ERROR", "facilityName is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = ec.getEntity().makeValue(FACILITY_ENTITY);
            // A non-blank facilityId from the caller is used; otherwise nextId builds "FAC-"
            // followed by twelve upper-case hex characters.
            String facilityId = firstNonBlank(asString(body.get("facilityId")), nextId("FAC"));
            ev.set("facilityId", facilityId);
            ev.set("facilityName", facilityName);
            // pseudoId defaults to the facility id when the body has none.
            ev.set("pseudoId", firstNonBlank(asString(body.get("pseudoId")), facilityId));

            // Optional fields are copied only when their key is present; a key sent with a null
            // value sets that field to null.
            copyIfPresent(ev, body, "facilityTypeEnumId", "parentFacilityId", "statusId", "ownerPartyId",
                    "facilitySize", "facilitySizeUomId", "description", "openedDate", "closedDate", "geoId", "defaultDaysToShip");

            // FacActive is applied whenever statusId is still null, whether the key was absent or
            // sent as null.
            if (ev.getNoCheckSimple("statusId") == null) {
                ev.set("statusId", "FacActive");
            }

            if (isBlank(asString(ev.getNoCheckSimple("facilityId")))) {
                ev.setSequencedIdPrimary();
            }
            if (isBlank(asString(ev.getNoCheckSimple("facilityId")))) {
                ev.set("facilityId", facilityId);
            }
            // Any exception from create is caught below and returned as INTERNAL_ERROR.
            ev.create();

            // The response is built from the entity value after create, so it includes the
            // defaults filled in above.
            Map<String, Object> created = toFacilityMap(ev);
            created.put("success", true);
            return created;
        } catch (Exception e) {
            logger.error("Error creating facility", e);
            return errorResult("INTERNAL_ERROR", "Failed to create facility: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // -----------------------------------------------------------------------
    // 6. Update facility
    // -----------------------------------------------------------------------

    public Map<String, Object> updateFacility(String facilityId, Map<String, Object> data) {
        if (isBlank(facilityId)) return errorResult("VALIDATION_ERROR", "facilityId is required");

        Map<String, Object> body = data != null ? data : new HashMap<>();
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findFacility(ec, facilityId);
            if (ev == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Facility not found: " + facilityId);
            }

            // Unlike create, update also copies facilityName and pseudoId; facilityId is not in
            // the list, so the body cannot change the primary key.
            copyIfPresent(ev, body, "facilityName", "pseudoId", "facilityTypeEnumId", "parentFacilityId", "statusId", "ownerPartyId",
                    "facilitySize", "facilitySizeUomId", "description", "openedDate", "closedDate", "geoId", "defaultDaysToShip");

            // Writes back the record loaded by findFacility; with an empty body nothing is changed
            // and the current row is returned with success true.
            ev.update();

            Map<String, Object> updated = toFacilityMap(ev);
            updated.put("success", true);
            return updated;
        } catch (Exception e) {
            logger.error("Error updating facility {}", facilityId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update facility: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // -----------------------------------------------------------------------
    // 7. Delete facility
    // -----------------------------------------------------------------------

    public Map<String, Object> deleteFacility(String facilityId) {
        if (isBlank(facilityId)) return errorResult("VALIDATION_ERROR", "facilityId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findFacility(ec, facilityId);
            if (ev == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Facility not found: " + facilityId);
            }
            // Only the facility row is deleted here; assets that reference the facility are not
            // touched by this method.
            ev.delete();

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            // The id echoed back is the argument, since the entity value has just been deleted.
            result.put("facilityId", facilityId);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting facility {}", facilityId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete facility: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // -----------------------------------------------------------------------
    // 8. Change facility status
    // -----------------------------------------------------------------------

    public Map<String, Object> changeStatus(String facilityId, String statusId) {
        // statusId is checked here because updateFacility would otherwise write a blank or null
        // status as given.
        if (isBlank(facilityId)) return errorResult("VALIDATION_ERROR", "facilityId is required");
        if (isBlank(statusId)) return errorResult("VALIDATION_ERROR", "statusId is required");

        Map<String, Object> data = new HashMap<>();
        data.put("statusId", statusId);
        // Reuses updateFacility, so it gets the same not-found and error handling and returns the
        // full updated facility map.
        return updateFacility(facilityId, data);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private static EntityValue findFacility(ExecutionContext ec, String facilityId) {
        // one() gives the single matching value or null when none matches.
        return ec.getEntity().find(FACILITY_ENTITY)
                .condition("facilityId", facilityId)
                .one();
    }

    /**
     * Common response shape for list, get, create and update; geoId is written by create and
     * update but is not included here.
     */
    private static Map<String, Object> toFacilityMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("facilityId", ev.getNoCheckSimple("facilityId"));
        row.put("pseudoId", ev.getNoCheckSimple("pseudoId"));
        row.put("facilityName", ev.getNoCheckSimple("facilityName"));
        row.put("description", ev.getNoCheckSimple("description"));
        row.put("facilityTypeEnumId", ev.getNoCheckSimple("facilityTypeEnumId"));
        row.put("parentFacilityId", ev.getNoCheckSimple("parentFacilityId"));
        row.put("statusId", ev.getNoCheckSimple("statusId"));
        row.put("ownerPartyId", ev.getNoCheckSimple("ownerPartyId"));
        row.put("facilitySize", ev.getNoCheckSimple("facilitySize"));
        row.put("facilitySizeUomId", ev.getNoCheckSimple("facilitySizeUomId"));
        row.put("defaultDaysToShip", ev.getNoCheckSimple("defaultDaysToShip"));
        row.put("openedDate", ev.getNoCheckSimple("openedDate"));
        row.put("closedDate", ev.getNoCheckSimple("closedDate"));
        return row;
    }

    /**
     * containsKey is used instead of a null check, so an absent key leaves the stored field
     * unchanged while a key with null clears it.
     */
    private static void copyIfPresent(EntityValue ev, Map<String, Object> data, String... keys) {
        for (String key : keys) {
            if (data.containsKey(key)) {
                ev.set(key, data.get(key));
            }
        }
    }

    /**
     * Sizes below 1 fall back to 20 and negative indexes to 0. Example: 45 rows with pageIndex 2
     * and pageSize 20 gives totalPages ceil(45/20)=3, fromIndex 40, toIndex 45, so five rows;
     * pageIndex 3 gives fromIndex 60, past the end, so an empty page with the same totals.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int ps = pageSize > 0 ? pageSize : 20;
        int pi = Math.max(pageIndex, 0);
        int totalCount = all.size();
        int totalPages = ps <= 0 ? 0 : (int) Math.ceil((double) totalCount / ps);
        int fromIndex = pi * ps;
        int toIndex = Math.min(fromIndex + ps, totalCount);
        // fromIndex >= 0 covers a product pi * ps that wraps negative in int; subList returns a
        // view backed by the input list, not a copy.
        List<Map<String, Object>> pageData = (fromIndex < totalCount && fromIndex >= 0) ? all.subList(fromIndex, toIndex) : new ArrayList<>();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", pi);
        result.put("pageSize", ps);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Error maps are unordered and carry error true plus a code and message; the success maps
     * built in this class never contain the error key.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> err = new HashMap<>();
        err.put("error", true);
        err.put("errorCode", errorCode);
        err.put("errorMessage", errorMessage);
        return err;
    }

    /**
     * The id comes from twelve hex characters of a random UUID with dashes removed; nothing here
     * checks it against existing facilities.
     */
    private static String nextId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    /**
     * Returns the trimmed String.valueOf form, or null when the value is null or only whitespace.
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value).trim().isEmpty() ? null : String.valueOf(value).trim();
    }

    /**
     * Unlike asString, keeps whitespace and maps null to an empty string so the result can be
     * joined and lower-cased without null checks.
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Returns the first argument that is neither null nor whitespace-only, or null when none is.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    private static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
