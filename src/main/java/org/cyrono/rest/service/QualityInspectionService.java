/*
 * Stores quality inspections as WorkEffort records tagged with an inspection type, and provides
 * list, read, create, update, delete, submit and status-change operations on them. Each public
 * method gets its own ExecutionContext from the factory, turns authorization checks off while it
 * works, and in finally restores the earlier authz state and destroys the context. Every result is
 * a plain map: an inspection row built by toInspectionMap, a page envelope from paginate, or an
 * error map from errorResult. Exceptions are logged and returned as INTERNAL_ERROR maps, never
 * thrown. changeStatus goes through updateInspection.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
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
 * The only field is the factory, and every call makes and destroys its own context, so no
 * per-request state is kept on the instance.
 */
public class QualityInspectionService {

    private static final Logger logger = LoggerFactory.getLogger(QualityInspectionService.class);

    private static final String WORK_EFFORT_ENTITY = "mantle.work.effort.WorkEffort";
    /**
     * Create always writes this type and every read filters on it, so WorkEffort rows of other
     * types are never listed, changed or deleted here.
     */
    private static final String INSPECTION_TYPE = "WetQualityInspection";
    private static final String STATUS_CREATED = "WeCreated";
    /**
     * Status that submitInspection writes when the input names no status of its own.
     */
    private static final String STATUS_SUBMITTED = "WeComplete";

    private final ExecutionContextFactory ecf;

    public QualityInspectionService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    public Map<String, Object> listInspections(int pageIndex, int pageSize, String status, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether authz was already off, and the finally block uses that flag
        // to avoid turning authz back on under a caller that had disabled it.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind ef = ec.getEntity().find(WORK_EFFORT_ENTITY)
                    .condition("workEffortTypeEnumId", INSPECTION_TYPE)
                    .orderBy("-createdStamp");
            // A blank status means no status filter, so every inspection status is returned.
            if (!isBlank(status)) ef.condition("statusId", status);

            // Loads all matching rows, then filters by keyword and pages in memory, so totalCount
            // counts rows after the keyword filter.
            EntityList list = ef.list();
            List<Map<String, Object>> filtered = new ArrayList<>();
            // A null keyword becomes "" and means no filtering. The keyword is lowercased but not
            // trimmed, so surrounding spaces become part of the match.
            String keyword = text(searchKeyword).toLowerCase();
            for (EntityValue value : list) {
                Map<String, Object> row = toInspectionMap(value);
                // Case-insensitive keyword match over id, name, product and description
                if (!keyword.isEmpty()) {
                    // Fields are joined with single spaces, so a keyword can match across a field
                    // boundary. For example, productId "P1" followed by description "x" matches
                    // the keyword "p1 x".
                    String combined = String.join(" ",
                            text(row.get("inspectionId")),
                            text(row.get("inspectionName")),
                            text(row.get("productId")),
                            text(row.get("description"))
                    ).toLowerCase();
                    if (!combined.contains(keyword)) continue;
                }
                filtered.add(row);
            }
            return paginate(filtered, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing quality inspections", e);
            return errorResult("INTERNAL_ERROR", "Failed to list quality inspections: " + e.getMessage());
        } finally {
            // Authz is re-enabled only when this call was the one that disabled it.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            // Runs on every path, including early returns from inside the try block.
            ec.destroy();
        }
    }

    public Map<String, Object> getInspectionById(String inspectionId) {
        // Validation happens before a context is acquired, so a blank id never opens or destroys
        // one.
        if (isBlank(inspectionId)) return errorResult("VALIDATION_ERROR", "inspectionId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue value = findInspection(ec, inspectionId);
            // A WorkEffort with this id but a different type also counts as not found.
            if (value == null) return errorResult("RESOURCE_NOT_FOUND", "Quality inspection not found: " + inspectionId);
            return toInspectionMap(value);
        } catch (Exception e) {
            logger.error("Error getting quality inspection {}", inspectionId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get quality inspection: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> createInspection(Map<String, Object> data) {
        Map<String, Object> input = data != null ? data : new HashMap<>();
        // The name falls back in order through inspectionName, workEffortName, description and the
        // literal "Quality Inspection". For example, {description:"Seal check"} yields the name
        // "Seal check".
        String inspectionName = firstNonBlank(asString(input.get("inspectionName")), asString(input.get("workEffortName")));
        if (isBlank(inspectionName)) inspectionName = firstNonBlank(asString(input.get("description")), "Quality Inspection");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue value = ec.getEntity().makeValue(WORK_EFFORT_ENTITY);
            value.set("workEffortTypeEnumId", INSPECTION_TYPE);
            value.set("workEffortName", inspectionName);
            // Description defaults to the chosen name, so both fields are always filled on create.
            value.set("description", firstNonBlank(asString(input.get("description")), inspectionName));
            // Precedence is statusId, then status, then WeCreated. Values are trimmed by asString.
            value.set("statusId", firstNonBlank(asString(input.get("statusId")), asString(input.get("status")), STATUS_CREATED));
            // productId wins over orderId, and both are stored in sourceReferenceId.
            // toInspectionMap reads that field back as productId, so a given orderId comes back
            // under the key productId.
            value.set("sourceReferenceId", firstNonBlank(asString(input.get("productId")), asString(input.get("orderId"))));
            // facilityId, lotId and serialNumber are stored raw and untrimmed, and they may be
            // null.
            value.set("facilityId", input.get("facilityId"));
            value.set("location", input.get("lotId"));
            value.set("universalId", input.get("serialNumber"));
            if (input.get("inspectionDate") != null) value.set("estimatedStartDate", input.get("inspectionDate"));
            // The entity layer assigns a sequenced primary id. The QI-prefixed random id is used
            // only if that still leaves workEffortId blank.
            value.setSequencedIdPrimary();
            if (isBlank(asString(value.getNoCheckSimple("workEffortId")))) {
                value.set("workEffortId", nextId("QI"));
            }
            value.create();

            // The result is built from the in-memory value that was just created, not re-read from
            // the store.
            Map<String, Object> result = toInspectionMap(value);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error creating quality inspection", e);
            return errorResult("INTERNAL_ERROR", "Failed to create quality inspection: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> updateInspection(String inspectionId, Map<String, Object> data) {
        if (isBlank(inspectionId)) return errorResult("VALIDATION_ERROR", "inspectionId is required");
        Map<String, Object> input = data != null ? data : new HashMap<>();

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue value = findInspection(ec, inspectionId);
            if (value == null) return errorResult("RESOURCE_NOT_FOUND", "Quality inspection not found: " + inspectionId);

            // Presence of the key is what counts. A key with a blank or null value makes
            // firstNonBlank return null, so {"inspectionName":""} clears the stored name.
            if (input.containsKey("inspectionName") || input.containsKey("workEffortName")) {
                value.set("workEffortName", firstNonBlank(asString(input.get("inspectionName")), asString(input.get("workEffortName"))));
            }
            // Description is written as given, with no trimming and no null check.
            if (input.containsKey("description")) value.set("description", input.get("description"));
            // Like the name, a present but blank statusId or status clears the stored status.
            if (input.containsKey("statusId") || input.containsKey("status")) {
                value.set("statusId", firstNonBlank(asString(input.get("statusId")), asString(input.get("status"))));
            }
            if (input.containsKey("productId") || input.containsKey("orderId")) {
                value.set("sourceReferenceId", firstNonBlank(asString(input.get("productId")), asString(input.get("orderId"))));
            }
            if (input.containsKey("facilityId")) value.set("facilityId", input.get("facilityId"));
            // Keys that are absent leave their fields untouched. lotId, serialNumber and
            // inspectionDate cannot be changed through this method.
            value.update();

            Map<String, Object> result = toInspectionMap(value);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating quality inspection {}", inspectionId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update quality inspection: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> deleteInspection(String inspectionId) {
        if (isBlank(inspectionId)) return errorResult("VALIDATION_ERROR", "inspectionId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue value = findInspection(ec, inspectionId);
            if (value == null) return errorResult("RESOURCE_NOT_FOUND", "Quality inspection not found: " + inspectionId);
            value.delete();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            // Echoes the requested id, because the deleted value is not mapped back.
            result.put("inspectionId", inspectionId);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting quality inspection {}", inspectionId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete quality inspection: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> submitInspection(String inspectionId, Map<String, Object> data) {
        if (isBlank(inspectionId)) return errorResult("VALIDATION_ERROR", "inspectionId is required");
        Map<String, Object> input = data != null ? data : new HashMap<>();

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue value = findInspection(ec, inspectionId);
            if (value == null) return errorResult("RESOURCE_NOT_FOUND", "Quality inspection not found: " + inspectionId);
            // Precedence is statusId, then qcStatusId, then WeComplete. The current status is not
            // checked, so submitting again overwrites the status and the completion time.
            String resultStatus = firstNonBlank(asString(input.get("statusId")), asString(input.get("qcStatusId")), STATUS_SUBMITTED);
            value.set("statusId", resultStatus);
            if (input.containsKey("description")) value.set("description", input.get("description"));
            // The completion time comes from the server clock at the moment of each call.
            value.set("actualCompletionDate", new Timestamp(System.currentTimeMillis()));
            value.update();

            Map<String, Object> result = toInspectionMap(value);
            result.put("success", true);
            result.put("submitted", true);
            return result;
        } catch (Exception e) {
            logger.error("Error submitting quality inspection {}", inspectionId, e);
            return errorResult("INTERNAL_ERROR", "Failed to submit quality inspection: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> changeStatus(String inspectionId, String statusId) {
        // Only statusId is validated here; updateInspection checks for a blank inspectionId. The
        // one-key payload means no other field changes.
        if (isBlank(statusId)) return errorResult("VALIDATION_ERROR", "statusId is required");
        Map<String, Object> payload = new HashMap<>();
        payload.put("statusId", statusId);
        return updateInspection(inspectionId, payload);
    }

    /**
     * Both conditions together select at most one row; the type condition hides non-inspection
     * WorkEfforts that share the id.
     */
    private static EntityValue findInspection(ExecutionContext ec, String inspectionId) {
        return ec.getEntity().find(WORK_EFFORT_ENTITY)
                .condition("workEffortId", inspectionId)
                .condition("workEffortTypeEnumId", INSPECTION_TYPE)
                .one();
    }

    // Maps WorkEffort fields to the inspection view (e.g. location holds the lot, universalId the serial number)
    private static Map<String, Object> toInspectionMap(EntityValue value) {
        // LinkedHashMap keeps key order stable in responses. inspectionId and workEffortId carry
        // the same value.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("inspectionId", value.getNoCheckSimple("workEffortId"));
        row.put("workEffortId", value.getNoCheckSimple("workEffortId"));
        row.put("inspectionName", value.getNoCheckSimple("workEffortName"));
        row.put("description", value.getNoCheckSimple("description"));
        row.put("statusId", value.getNoCheckSimple("statusId"));
        row.put("productId", value.getNoCheckSimple("sourceReferenceId"));
        row.put("facilityId", value.getNoCheckSimple("facilityId"));
        row.put("lotId", value.getNoCheckSimple("location"));
        row.put("serialNumber", value.getNoCheckSimple("universalId"));
        row.put("inspectionDate", value.getNoCheckSimple("estimatedStartDate"));
        row.put("submittedDate", value.getNoCheckSimple("actualCompletionDate"));
        return row;
    }

    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        // A pageSize of zero or less becomes 20, and a negative pageIndex is clamped to 0.
        int size = pageSize > 0 ? pageSize : 20;
        int index = Math.max(pageIndex, 0);
        int totalCount = all.size();
        // Rounds up. For example, 45 rows at size 20 gives 3 pages.
        int totalPages = size <= 0 ? 0 : (int) Math.ceil((double) totalCount / size);
        // Page index 2 at size 20 starts at row 40, and toExclusive caps it at 45, so that page
        // holds 5 rows.
        int from = index * size;
        int toExclusive = Math.min(from + size, totalCount);
        // subList is a view backed by the filtered list. A page past the end returns an empty list
        // while still reporting the totals. The from >= 0 check keeps a negative offset caused by
        // int overflow away from subList.
        List<Map<String, Object>> data = from < totalCount && from >= 0 ? all.subList(from, toExclusive) : new ArrayList<>();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        result.put("pageIndex", index);
        result.put("pageSize", size);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        // The error flag lets callers tell failure maps apart from inspection rows and page
        // envelopes.
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    private static String nextId(String prefix) {
        // The id is the prefix, a dash, and the first 12 hex characters of a random UUID with its
        // dashes removed, uppercased. It is random, not sequential.
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    private static String asString(Object raw) {
        if (raw == null) return null;
        // Trims the value and maps empty to null, so whitespace-only input counts as absent in
        // every firstNonBlank chain.
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    private static String text(Object raw) {
        // Unlike asString, this keeps whitespace and turns null into "" for string building.
        return raw == null ? "" : String.valueOf(raw);
    }

    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            // Returns the first non-blank argument unchanged, or null when all are blank.
            if (!isBlank(value)) return value;
        }
        return null;
    }

    private static boolean isBlank(String value) {
        // Treats null, empty and whitespace-only strings all as blank.
        return value == null || value.trim().isEmpty();
    }
}
