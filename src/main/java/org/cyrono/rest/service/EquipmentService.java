/*
 * Serves equipment lifecycle operations over the entity layer: equipment lives in Asset rows of
 * one asset type, maintenance orders in WorkEffort rows of one work-effort type, and categories,
 * preventive-maintenance plans and executions, lease contracts and a lifecycle log live in their
 * own entities. Every public method obtains its own ExecutionContext, turns authorization off for
 * the call, runs its lookups and writes, then restores authorization and destroys the context in
 * finally. Callers always get a plain map back, never an exception: either a success map or one
 * built by error() with an errorCode. Most writes that touch one equipment also append a row to
 * the lifecycle log, and lease status changes and PM order generation update equipment status or
 * plan schedules as side effects.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equipment service providing lifecycle data derived from mantle asset and facility.
 */
public class EquipmentService {
    private static final Logger logger = LoggerFactory.getLogger(EquipmentService.class);
    /**
     * Entity names used with find and makeValue. Equipment has no entity of its own: it is an
     * Asset row whose assetTypeEnumId equals EQUIPMENT_TYPE, so every query on ASSET in this class
     * also filters on that value, and Asset rows of other types never appear as equipment.
     */
    private static final String ASSET = "mantle.product.asset.Asset";
    private static final String FACILITY = "mantle.facility.Facility";
    private static final String PARTY = "mantle.party.Party";
    private static final String WORK_EFFORT = "mantle.work.effort.WorkEffort";
    private static final String EQUIPMENT_CATEGORY = "cyrono.api.EquipmentCategory";
    private static final String EQUIPMENT_PM_PLAN = "cyrono.api.EquipmentPmPlan";
    private static final String EQUIPMENT_PM_EXECUTION = "cyrono.api.EquipmentPmExecution";
    private static final String EQUIPMENT_LEASE_CONTRACT = "cyrono.api.EquipmentLeaseContract";
    private static final String EQUIPMENT_LIFECYCLE_LOG = "cyrono.api.EquipmentLifecycleLog";
    private static final String EQUIPMENT_TYPE = "AstTpEquipment";

    private static final String EQ_ACTIVE = "EqActive";
    private static final String EQ_IDLE = "EqIdle";
    private static final String EQ_MAINTENANCE = "EqMaintenance";
    private static final String EQ_TRANSFERRED = "EqTransferred";
    private static final String EQ_SCRAPPED = "EqScrapped";
    /**
     * Whitelist of stored equipment statuses. Incoming values first go through
     * normalizeEquipmentStatus, which maps aliases such as "running" to EqActive and returns any
     * unrecognised text unchanged, so only this list decides whether a value is accepted.
     */
    private static final List<String> EQ_STATUSES = List.of(EQ_ACTIVE, EQ_IDLE, EQ_MAINTENANCE, EQ_TRANSFERRED, EQ_SCRAPPED);

    private static final String ORDER_TYPE = "WetMaintenanceOrder";
    private static final String MO_PENDING = "MoPending";
    private static final String MO_IN_PROGRESS = "MoInProgress";
    private static final String MO_COMPLETED = "MoCompleted";
    private static final List<String> MO_STATUSES = List.of(MO_PENDING, MO_IN_PROGRESS, MO_COMPLETED);
    /**
     * Allowed forward moves for maintenance orders, read only by changeOrderStatus: pending to in
     * progress, then in progress to completed. Completed maps to an empty list, so a completed
     * order can never move again through that method, and nothing here allows a step backwards.
     */
    private static final Map<String, List<String>> MO_TRANSITIONS = Map.of(
            MO_PENDING, List.of(MO_IN_PROGRESS),
            MO_IN_PROGRESS, List.of(MO_COMPLETED),
            MO_COMPLETED, List.of());

    private static final String PM_PLAN_ACTIVE = "PmPlanActive";
    private static final String PM_PLAN_PAUSED = "PmPlanPaused";
    private static final String PM_PLAN_COMPLETED = "PmPlanCompleted";
    /**
     * Accepted PM plan statuses. Unlike orders and leases there is no transition table, so
     * changePmPlanStatus lets any listed status follow any other, and only ACTIVE plans are picked
     * up by generatePmOrders.
     */
    private static final List<String> PM_PLAN_STATUSES = List.of(PM_PLAN_ACTIVE, PM_PLAN_PAUSED, PM_PLAN_COMPLETED);

    /**
     * Status given to every execution row that generatePmOrders writes; no other status for
     * executions is set anywhere in this class.
     */
    private static final String PM_EXEC_CREATED = "PmExecCreated";

    private static final String LEASE_DRAFT = "LeaseDraft";
    private static final String LEASE_ACTIVE = "LeaseActive";
    private static final String LEASE_CLOSED = "LeaseClosed";
    private static final String LEASE_CANCELLED = "LeaseCancelled";
    private static final List<String> LEASE_STATUSES = List.of(LEASE_DRAFT, LEASE_ACTIVE, LEASE_CLOSED, LEASE_CANCELLED);
    private static final String LEASE_TYPE_IN = "LeaseIn";
    private static final String LEASE_TYPE_OUT = "LeaseOut";
    /**
     * LeaseOut matters beyond labelling: when a lease becomes active, changeLeaseContractStatus
     * marks the equipment EqTransferred for LeaseOut and EqActive for any other type.
     */
    private static final List<String> LEASE_TYPES = List.of(LEASE_TYPE_IN, LEASE_TYPE_OUT);
    /**
     * Allowed lease moves for changeLeaseContractStatus: a draft may become active or cancelled,
     * an active lease may be closed or cancelled, and closed and cancelled are final because their
     * lists are empty.
     */
    private static final Map<String, List<String>> LEASE_TRANSITIONS = Map.of(
            LEASE_DRAFT, List.of(LEASE_ACTIVE, LEASE_CANCELLED),
            LEASE_ACTIVE, List.of(LEASE_CLOSED, LEASE_CANCELLED),
            LEASE_CLOSED, List.of(),
            LEASE_CANCELLED, List.of());

    /**
     * Source of a fresh ExecutionContext for each public call; nothing else is kept between calls,
     * so this service holds no per-request state of its own.
     */
    private final ExecutionContextFactory ecf;

    public EquipmentService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Shorthand for listing equipment by status only, with no category or keyword filter.
     */
    public Map<String, Object> getEquipments(int pageIndex, int pageSize, String status) {
        return getEquipments(pageIndex, pageSize, status, null, null);
    }

    /**
     * Lists equipment newest first by createdStamp, filtering by status and category in the query
     * and by keyword in memory, then pages the filtered rows. Because the keyword is matched
     * against derived names such as category and facility names, every matching row is loaded and
     * converted before paging, so totalCount reflects the keyword filter.
     */
    public Map<String, Object> getEquipments(int pageIndex, int pageSize, String status, String categoryId, String keyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // The flag returned here decides whether finally turns authorization back on, so a caller
        // that had already disabled it finds it still disabled afterwards. The same pattern opens
        // every public method.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Defaults keep paging usable: a size of 0 or less becomes 20, and a negative page
            // index becomes 0, so (-1, 0) is read as page 0 of 20.
            int size = pageSize > 0 ? pageSize : 20;
            int index = Math.max(pageIndex, 0);
            String statusId = normalizeEquipmentStatus(status);
            // The raw value is tested, not the normalised one, so a blank status means no filter
            // at all, while an unknown value such as "broken" passes through normalisation
            // unchanged and is rejected here.
            if (notBlank(status) && !EQ_STATUSES.contains(statusId)) {
                return error("VALIDATION_ERROR", "Unsupported equipment status: " + status);
            }

            EntityFind finder = ec.getEntity().find(ASSET)
                    .condition("assetTypeEnumId", EQUIPMENT_TYPE)
                    .orderBy("-createdStamp");
            if (notBlank(statusId)) {
                finder.condition("statusId", statusId);
            }
            if (notBlank(categoryId)) {
                finder.condition("classEnumId", categoryId.trim());
            }
            // Status and category are query conditions; the keyword is not, because it is compared
            // with values that only exist after toEquipment runs its lookups.
            EntityList list = finder.list();

            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) {
                Map<String, Object> row = toEquipment(ec, item);
                // Rows whose converted fields do not contain the keyword are dropped before
                // paging, so page boundaries count only kept rows.
                if (!matchKeyword(row, keyword)) continue;
                rows.add(row);
            }
            return paginate(rows, index, size);
        } catch (Exception e) {
            logger.error("Error listing equipments", e);
            return error("INTERNAL_ERROR", "Failed to list equipments: " + e.getMessage());
        } finally {
            // Restores authorization only if this call turned it off, then destroys the context;
            // both run on every return path, including the early validation returns inside try.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getEquipmentById(String equipmentId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // findEquipment returns null for a blank id as well as for an unknown one, so both
            // lead to RESOURCE_NOT_FOUND rather than an exception.
            EntityValue item = findEquipment(ec, equipmentId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);
            return toEquipment(ec, item);
        } catch (Exception e) {
            logger.error("Error getting equipment {}", equipmentId, e);
            return error("INTERNAL_ERROR", "Failed to get equipment: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates one equipment. The name is checked before any context is opened, so a request
     * without a name costs no entity access.
     */
    public Map<String, Object> createEquipment(Map<String, Object> data) {
        // Accepts either key; equipmentName wins when both are present and non-blank.
        String equipmentName = firstNonBlank(asString(data.get("equipmentName")), asString(data.get("name")));
        if (isBlank(equipmentName)) return error("VALIDATION_ERROR", "equipmentName is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // status is read before statusId. A missing status defaults to EqActive, while any
            // given value must normalise to one of EQ_STATUSES.
            String status = normalizeEquipmentStatus(firstNonBlank(asString(data.get("status")), asString(data.get("statusId"))));
            if (isBlank(status)) status = EQ_ACTIVE;
            if (!EQ_STATUSES.contains(status)) {
                return error("VALIDATION_ERROR", "Unsupported equipment status: " + status);
            }

            // categoryId and equipmentType are the same field under two names; a non-blank value
            // must match an existing category row or creation stops with RESOURCE_NOT_FOUND.
            String categoryId = firstNonBlank(asString(data.get("categoryId")), asString(data.get("equipmentType")));
            if (notBlank(categoryId) && findCategory(ec, categoryId) == null) {
                return error("RESOURCE_NOT_FOUND", "Equipment category not found: " + categoryId);
            }

            // Field mapping used throughout this class: assetName holds the generated equipment
            // number, comments holds the display name, classEnumId the category id and
            // serialNumber the free-text description. toEquipment reads the same columns back
            // under the API names.
            EntityValue item = ec.getEntity().makeValue(ASSET);
            item.set("assetTypeEnumId", EQUIPMENT_TYPE);
            item.set("assetName", generateEquipmentNumber(ec));
            item.set("comments", equipmentName);
            item.set("statusId", status);
            if (notBlank(categoryId)) item.set("classEnumId", categoryId);
            // Only keys present in the input are written, so an absent facilityId leaves the
            // column unset while a present but blank one is written as null by asString.
            if (data.containsKey("facilityId")) item.set("facilityId", asString(data.get("facilityId")));
            if (data.containsKey("acquiredDate")) item.set("acquiredDate", toTimestamp(data.get("acquiredDate")));
            if (data.containsKey("description")) item.set("serialNumber", asString(data.get("description")));
            // The primary key is assigned before create so assetId can be read back immediately
            // for the response and the lifecycle log.
            item.setSequencedIdPrimary();
            item.create();

            String id = asString(item.getNoCheckSimple("assetId"));
            // The creation event is written after the row exists, so its sourceId is the new
            // assetId and its detail is the display name.
            appendLifecycleEvent(ec, id, "EQUIPMENT_CREATED", "创建设备", equipmentName, "EQUIPMENT", id, null, null);

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("equipmentId", id);
            result.put("assetId", id);
            result.put("equipmentNumber", asString(item.getNoCheckSimple("assetName")));
            return result;
        } catch (Exception e) {
            logger.error("Error creating equipment", e);
            return error("INTERNAL_ERROR", "Failed to create equipment: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Partial update: only keys present in data are applied, and a present key with a blank or
     * null value usually writes null. A name key is the exception, because a blank name is
     * rejected instead of cleared.
     */
    public Map<String, Object> updateEquipment(String equipmentId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findEquipment(ec, equipmentId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);

            if (data.containsKey("equipmentName")) {
                String equipmentName = asString(data.get("equipmentName"));
                if (isBlank(equipmentName)) return error("VALIDATION_ERROR", "equipmentName cannot be empty");
                item.set("comments", equipmentName);
            }
            // When either category key is present but both are blank, firstNonBlank yields null
            // and classEnumId is cleared; a non-blank value must match an existing category.
            if (data.containsKey("categoryId") || data.containsKey("equipmentType")) {
                String categoryId = firstNonBlank(asString(data.get("categoryId")), asString(data.get("equipmentType")));
                if (notBlank(categoryId) && findCategory(ec, categoryId) == null) {
                    return error("RESOURCE_NOT_FOUND", "Equipment category not found: " + categoryId);
                }
                item.set("classEnumId", categoryId);
            }
            if (data.containsKey("facilityId")) item.set("facilityId", asString(data.get("facilityId")));
            // A present status key goes through the same normalisation and whitelist as create,
            // with status taking precedence over statusId.
            if (data.containsKey("status") || data.containsKey("statusId")) {
                String status = normalizeEquipmentStatus(firstNonBlank(asString(data.get("status")), asString(data.get("statusId"))));
                if (!EQ_STATUSES.contains(status)) {
                    return error("VALIDATION_ERROR", "Unsupported equipment status: " + status);
                }
                item.set("statusId", status);
            }
            if (data.containsKey("acquiredDate")) item.set("acquiredDate", toTimestamp(data.get("acquiredDate")));
            if (data.containsKey("description")) item.set("serialNumber", asString(data.get("description")));
            // The row is written once after all checks, so any validation failure above returns
            // before the database changes.
            item.update();
            // The event detail is the new name when one was sent, otherwise null; the event is
            // logged whatever fields changed.
            appendLifecycleEvent(ec, equipmentId, "EQUIPMENT_UPDATED", "更新设备", asString(data.get("equipmentName")), "EQUIPMENT", equipmentId, null, null);

            // The response is rebuilt from the updated row through toEquipment, so it carries
            // resolved category and facility names, plus success.
            Map<String, Object> result = toEquipment(ec, item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating equipment {}", equipmentId, e);
            return error("INTERNAL_ERROR", "Failed to update equipment: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> deleteEquipment(String equipmentId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findEquipment(ec, equipmentId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);
            // Deletes only the Asset row; orders, plans, leases and log rows that reference this
            // id are not touched here.
            item.delete();
            // The event is appended after the delete, keyed by the id string, so the equipment's
            // log keeps a deletion entry even though the asset row is gone.
            appendLifecycleEvent(ec, equipmentId, "EQUIPMENT_DELETED", "删除设备", null, "EQUIPMENT", equipmentId, null, null);
            return ok("equipmentId", equipmentId);
        } catch (Exception e) {
            logger.error("Error deleting equipment {}", equipmentId, e);
            return error("INTERNAL_ERROR", "Failed to delete equipment: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Sets any whitelisted status directly; equipment has no transition table, so EqScrapped back
     * to EqActive is accepted like any other change.
     */
    public Map<String, Object> changeStatus(String equipmentId, String newStatus) {
        String status = normalizeEquipmentStatus(newStatus);
        // The null check runs first, so a blank request is rejected without the whitelist ever
        // being asked about null.
        if (status == null || !EQ_STATUSES.contains(status)) {
            return error("VALIDATION_ERROR", "Unsupported equipment status: " + newStatus);
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findEquipment(ec, equipmentId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);
            // The old status is captured before set so the log can show the change, for example
            // "EqIdle -> EqMaintenance", or "- -> EqActive" when none was stored.
            String previousStatus = asString(item.getNoCheckSimple("statusId"));
            item.set("statusId", status);
            item.update();
            appendLifecycleEvent(ec, equipmentId, "EQUIPMENT_STATUS_CHANGED", "设备状态变更", firstNonBlank(previousStatus, "-") + " -> " + status, "EQUIPMENT", equipmentId, null, null);
            Map<String, Object> result = ok("equipmentId", equipmentId);
            result.put("status", status);
            result.put("statusId", status);
            return result;
        } catch (Exception e) {
            logger.error("Error changing equipment status {}", equipmentId, e);
            return error("INTERNAL_ERROR", "Failed to change equipment status: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Moves equipment to another facility and marks it EqTransferred. Target presence and the date
     * are handled before a context is opened; a missing or unparseable date becomes the current
     * time, because toTimestamp returns null instead of failing.
     */
    public Map<String, Object> transferEquipment(String equipmentId, String targetFacilityId, String note, Object transferDateRaw) {
        if (isBlank(targetFacilityId)) return error("VALIDATION_ERROR", "targetFacilityId is required");
        Timestamp transferDate = toTimestamp(transferDateRaw);
        if (transferDate == null) transferDate = new Timestamp(System.currentTimeMillis());

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue equipment = findEquipment(ec, equipmentId);
            if (equipment == null) return error("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);

            // The target facility must exist in the Facility entity; the equipment's current
            // facility is not required to exist.
            EntityValue targetFacility = ec.getEntity().find(FACILITY)
                    .condition("facilityId", targetFacilityId).one();
            if (targetFacility == null) return error("RESOURCE_NOT_FOUND", "Facility not found: " + targetFacilityId);

            // Read before overwriting so both ends of the move can be logged and returned.
            String sourceFacilityId = asString(equipment.getNoCheckSimple("facilityId"));
            equipment.set("facilityId", targetFacilityId);
            // Status is forced to EqTransferred whatever it was before, including EqScrapped.
            equipment.set("statusId", EQ_TRANSFERRED);
            equipment.update();

            // Detail text, for example "from F1 to F2; note: crane", or "from - to F2" when the
            // equipment had no facility.
            String detail = "from " + firstNonBlank(sourceFacilityId, "-") + " to " + targetFacilityId;
            if (notBlank(note)) detail += "; note: " + note.trim();
            // The event date is the requested transfer date rather than the moment of writing, so
            // lifecycle history sorts by when the transfer happened.
            appendLifecycleEvent(ec, equipmentId, "EQUIPMENT_TRANSFERRED", "设备转移", detail, "EQUIPMENT", equipmentId, null, transferDate);

            Map<String, Object> result = ok("equipmentId", equipmentId);
            result.put("fromFacilityId", sourceFacilityId);
            result.put("toFacilityId", targetFacilityId);
            result.put("status", EQ_TRANSFERRED);
            result.put("statusId", EQ_TRANSFERRED);
            return result;
        } catch (Exception e) {
            logger.error("Error transferring equipment {}", equipmentId, e);
            return error("INTERNAL_ERROR", "Failed to transfer equipment: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists maintenance orders newest first. An order belongs to an equipment through
     * sourceReferenceId, so the equipmentId filter is a plain equality on that column.
     */
    public Map<String, Object> getMaintenanceOrders(int pageIndex, int pageSize, String status, String equipmentId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int size = pageSize > 0 ? pageSize : 20;
            int index = Math.max(pageIndex, 0);
            String statusId = normalizeOrderStatus(status);
            // As with equipment, the raw input decides whether a filter applies; unknown values
            // survive normalisation and fail here.
            if (notBlank(status) && !MO_STATUSES.contains(statusId)) {
                return error("VALIDATION_ERROR", "Unsupported maintenance order status: " + status);
            }

            EntityFind finder = ec.getEntity().find(WORK_EFFORT)
                    .condition("workEffortTypeEnumId", ORDER_TYPE)
                    .orderBy("-createdStamp");
            if (notBlank(statusId)) finder.condition("statusId", statusId);
            if (notBlank(equipmentId)) finder.condition("sourceReferenceId", equipmentId.trim());
            EntityList list = finder.list();

            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) {
                rows.add(toOrder(ec, item));
            }
            return paginate(rows, index, size);
        } catch (Exception e) {
            logger.error("Error listing maintenance orders", e);
            return error("INTERNAL_ERROR", "Failed to list maintenance orders: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * findOrder also requires the maintenance-order type, so a WorkEffort of another type with the
     * same id is reported as not found.
     */
    public Map<String, Object> getMaintenanceOrderById(String orderId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findOrder(ec, orderId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Maintenance order not found: " + orderId);
            return toOrder(ec, item);
        } catch (Exception e) {
            logger.error("Error getting maintenance order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to get maintenance order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates a maintenance order for an existing equipment, accepting equipmentId or assetId for
     * the link.
     */
    public Map<String, Object> createMaintenanceOrder(Map<String, Object> data) {
        String equipmentId = firstNonBlank(asString(data.get("equipmentId")), asString(data.get("assetId")));
        if (isBlank(equipmentId)) return error("VALIDATION_ERROR", "equipmentId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue equipment = findEquipment(ec, equipmentId);
            if (equipment == null) return error("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);

            // The order's facility defaults to the equipment's current facility when none is
            // given; if both are blank the column is left unset.
            String facilityId = firstNonBlank(asString(data.get("facilityId")), asString(equipment.getNoCheckSimple("facilityId")));
            String status = normalizeOrderStatus(firstNonBlank(asString(data.get("status")), asString(data.get("statusId"))));
            // Missing status means MoPending. Creation does not consult MO_TRANSITIONS, so an
            // order may be created already in progress or completed.
            if (isBlank(status)) status = MO_PENDING;
            if (!MO_STATUSES.contains(status)) {
                return error("VALIDATION_ERROR", "Unsupported maintenance order status: " + status);
            }

            EntityValue item = ec.getEntity().makeValue(WORK_EFFORT);
            item.set("workEffortTypeEnumId", ORDER_TYPE);
            // The generated order number goes into workEffortName; the database id is assigned
            // separately by setSequencedIdPrimary.
            item.set("workEffortName", generateMaintenanceOrderNumber(ec));
            item.set("sourceReferenceId", equipmentId);
            if (notBlank(facilityId)) item.set("facilityId", facilityId);
            item.set("statusId", status);
            if (data.containsKey("maintenanceType")) item.set("purposeEnumId", asString(data.get("maintenanceType")));
            // priority goes through toInteger, so "3" and 3 both store 3, while unparseable text
            // stores null.
            if (data.containsKey("priority")) item.set("priority", toInteger(data.get("priority")));
            if (data.containsKey("description")) item.set("description", asString(data.get("description")));
            if (data.containsKey("scheduledDate")) item.set("estimatedStartDate", toTimestamp(data.get("scheduledDate")));
            if (data.containsKey("completedDate")) item.set("actualCompletionDate", toTimestamp(data.get("completedDate")));
            // An order created as completed always gets a completion time: the supplied
            // completedDate if it parsed, otherwise now.
            if (MO_COMPLETED.equals(status) && item.getNoCheckSimple("actualCompletionDate") == null) {
                item.set("actualCompletionDate", new Timestamp(System.currentTimeMillis()));
            }
            item.setSequencedIdPrimary();
            item.create();

            String id = asString(item.getNoCheckSimple("workEffortId"));
            // The event is filed under the equipment, with the new order id as both detail and
            // sourceId.
            appendLifecycleEvent(ec, equipmentId, "MAINTENANCE_ORDER_CREATED", "创建维护工单", id, "MAINTENANCE_ORDER", id, null, null);

            Map<String, Object> result = ok("orderId", id);
            result.put("workEffortId", id);
            result.put("orderNumber", asString(item.getNoCheckSimple("workEffortName")));
            return result;
        } catch (Exception e) {
            logger.error("Error creating maintenance order", e);
            return error("INTERNAL_ERROR", "Failed to create maintenance order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Edits order fields in place. A status change here is checked against the whitelist only, not
     * against MO_TRANSITIONS, and does not stamp start or completion times the way
     * changeOrderStatus does.
     */
    public Map<String, Object> updateMaintenanceOrder(String orderId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findOrder(ec, orderId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Maintenance order not found: " + orderId);

            // Re-linking requires a non-blank id for an existing equipment; the order's facility
            // is left as it was.
            if (data.containsKey("equipmentId") || data.containsKey("assetId")) {
                String equipmentId = firstNonBlank(asString(data.get("equipmentId")), asString(data.get("assetId")));
                if (isBlank(equipmentId)) return error("VALIDATION_ERROR", "equipmentId cannot be empty");
                if (findEquipment(ec, equipmentId) == null) {
                    return error("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);
                }
                item.set("sourceReferenceId", equipmentId);
            }
            if (data.containsKey("maintenanceType")) item.set("purposeEnumId", asString(data.get("maintenanceType")));
            if (data.containsKey("priority")) item.set("priority", toInteger(data.get("priority")));
            if (data.containsKey("description")) item.set("description", asString(data.get("description")));
            if (data.containsKey("scheduledDate")) item.set("estimatedStartDate", toTimestamp(data.get("scheduledDate")));
            if (data.containsKey("completedDate")) item.set("actualCompletionDate", toTimestamp(data.get("completedDate")));
            if (data.containsKey("status") || data.containsKey("statusId")) {
                String status = normalizeOrderStatus(firstNonBlank(asString(data.get("status")), asString(data.get("statusId"))));
                if (!MO_STATUSES.contains(status)) {
                    return error("VALIDATION_ERROR", "Unsupported maintenance order status: " + status);
                }
                item.set("statusId", status);
            }
            // All validated changes are written in one update, after every early return has had
            // its chance.
            item.update();

            // The log key is resolved like in toOrder: sourceReferenceId, or facilityId when that
            // is blank. appendLifecycleEvent skips the write when both are blank.
            String equipmentId = firstNonBlank(asString(item.getNoCheckSimple("sourceReferenceId")), asString(item.getNoCheckSimple("facilityId")));
            appendLifecycleEvent(ec, equipmentId, "MAINTENANCE_ORDER_UPDATED", "更新维护工单", orderId, "MAINTENANCE_ORDER", orderId, null, null);

            Map<String, Object> result = toOrder(ec, item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating maintenance order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to update maintenance order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> deleteMaintenanceOrder(String orderId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findOrder(ec, orderId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Maintenance order not found: " + orderId);
            // Read before delete, because the row's fields are needed to file the deletion event
            // afterwards.
            String equipmentId = firstNonBlank(asString(item.getNoCheckSimple("sourceReferenceId")), asString(item.getNoCheckSimple("facilityId")));
            item.delete();
            appendLifecycleEvent(ec, equipmentId, "MAINTENANCE_ORDER_DELETED", "删除维护工单", orderId, "MAINTENANCE_ORDER", orderId, null, null);
            return ok("orderId", orderId);
        } catch (Exception e) {
            logger.error("Error deleting maintenance order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to delete maintenance order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Moves an order along MO_TRANSITIONS and stamps timing fields. Asking for the status it
     * already has returns success without writing or logging, so repeated calls are harmless.
     */
    public Map<String, Object> changeOrderStatus(String orderId, String newStatus) {
        String target = normalizeOrderStatus(newStatus);
        if (target == null || !MO_STATUSES.contains(target)) {
            return error("VALIDATION_ERROR", "Unsupported maintenance order status: " + newStatus);
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findOrder(ec, orderId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Maintenance order not found: " + orderId);
            String current = asString(item.getNoCheckSimple("statusId"));
            // Same-status requests end here, before the transition check, which is why MoCompleted
            // to MoCompleted succeeds even though completed has no allowed moves.
            if (target.equals(current)) {
                Map<String, Object> same = ok("orderId", orderId);
                same.put("status", target);
                same.put("statusId", target);
                return same;
            }
            // Only the moves listed for the current status are allowed; for example MoPending
            // straight to MoCompleted returns FORBIDDEN.
            List<String> allowed = MO_TRANSITIONS.get(current);
            if (allowed == null || !allowed.contains(target)) {
                return error("FORBIDDEN", "Invalid maintenance order status transition: " + current + " -> " + target);
            }
            item.set("statusId", target);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // actualStartDate is set only on the first move into progress, so an existing start
            // time is never overwritten.
            if (MO_IN_PROGRESS.equals(target) && item.getNoCheckSimple("actualStartDate") == null) {
                item.set("actualStartDate", now);
            }
            // Completion always records the time of this call, replacing any completedDate set
            // earlier by create or update.
            if (MO_COMPLETED.equals(target)) {
                item.set("actualCompletionDate", now);
            }
            item.update();
            String equipmentId = firstNonBlank(asString(item.getNoCheckSimple("sourceReferenceId")), asString(item.getNoCheckSimple("facilityId")));
            // The same now value is used for the stamped dates and the event date, so log and
            // order agree to the millisecond.
            appendLifecycleEvent(ec, equipmentId, "MAINTENANCE_ORDER_STATUS_CHANGED", "维护工单状态变更", firstNonBlank(current, "-") + " -> " + target, "MAINTENANCE_ORDER", orderId, null, now);
            Map<String, Object> result = ok("orderId", orderId);
            result.put("status", target);
            result.put("statusId", target);
            return result;
        } catch (Exception e) {
            logger.error("Error changing maintenance order status {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to change maintenance order status: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns every category with no paging; totalCount is simply the row count.
     */
    public Map<String, Object> listCategories() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Sorting by treePath keeps each subtree together with children right after their
            // parent path, and categoryCode breaks ties.
            EntityList list = ec.getEntity().find(EQUIPMENT_CATEGORY)
                    .orderBy(List.of("treePath", "categoryCode"))
                    .list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) {
                rows.add(toCategory(item));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", rows);
            result.put("totalCount", rows.size());
            return result;
        } catch (Exception e) {
            logger.error("Error listing categories", e);
            return error("INTERNAL_ERROR", "Failed to list categories: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates a category under an optional parent, deriving its level and tree path from that
     * parent.
     */
    public Map<String, Object> createCategory(Map<String, Object> data) {
        String categoryName = asString(data.get("categoryName"));
        if (isBlank(categoryName)) {
            return error("VALIDATION_ERROR", "categoryName is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            String parentCategoryId = asString(data.get("parentCategoryId"));
            // A blank parent id means a root category; a non-blank id that matches nothing is
            // rejected rather than silently treated as root.
            EntityValue parent = isBlank(parentCategoryId) ? null : findCategory(ec, parentCategoryId);
            if (!isBlank(parentCategoryId) && parent == null) {
                return error("RESOURCE_NOT_FOUND", "Parent category not found: " + parentCategoryId);
            }

            EntityValue item = ec.getEntity().makeValue(EQUIPMENT_CATEGORY);
            // The id is assigned before the other fields because treePath must include the
            // category's own id.
            item.setSequencedIdPrimary();
            String categoryId = asString(item.getNoCheckSimple("categoryId"));
            // Level is parent level plus one; a root, or a parent whose level is missing or not a
            // number, gives 1. For example a parent at level 2 gives 3.
            int level = parent == null ? 1
                    : toInteger(parent.getNoCheckSimple("categoryLevel")) == null ? 1
                    : toInteger(parent.getNoCheckSimple("categoryLevel")) + 1;
            // A caller-supplied code wins; otherwise generateCategoryCode makes one, so no
            // uniqueness check is done on supplied codes here.
            String categoryCode = firstNonBlank(asString(data.get("categoryCode")), generateCategoryCode(ec));
            // Root path is the own id; a child appends its id to the parent's path, or to the
            // parent's id if that path is blank. For example parent path "10/12" and new id "15"
            // give "10/12/15".
            String treePath = parent == null ? categoryId
                    : firstNonBlank(asString(parent.getNoCheckSimple("treePath")), asString(parent.getNoCheckSimple("categoryId"))) + "/" + categoryId;
            item.set("categoryCode", categoryCode);
            item.set("categoryName", categoryName);
            item.set("parentCategoryId", parentCategoryId);
            item.set("categoryLevel", level);
            item.set("treePath", treePath);
            // CategoryActive is the default status; a supplied statusId is stored as given, with
            // no whitelist.
            item.set("statusId", firstNonBlank(asString(data.get("statusId")), "CategoryActive"));
            item.set("description", asString(data.get("description")));
            item.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            item.create();

            Map<String, Object> result = ok("categoryId", categoryId);
            result.put("categoryCode", categoryCode);
            return result;
        } catch (Exception e) {
            logger.error("Error creating category", e);
            return error("INTERNAL_ERROR", "Failed to create category: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Edits name, code, status and description only. Parent, level and tree path cannot change
     * here, so the tree built at creation stays fixed.
     */
    public Map<String, Object> updateCategory(String categoryId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findCategory(ec, categoryId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Category not found: " + categoryId);
            if (data.containsKey("categoryName")) {
                String name = asString(data.get("categoryName"));
                if (isBlank(name)) return error("VALIDATION_ERROR", "categoryName cannot be empty");
                item.set("categoryName", name);
            }
            if (data.containsKey("categoryCode")) item.set("categoryCode", asString(data.get("categoryCode")));
            if (data.containsKey("statusId")) item.set("statusId", asString(data.get("statusId")));
            if (data.containsKey("description")) item.set("description", asString(data.get("description")));
            // updatedDate is refreshed on every successful update, even when data contains no
            // known keys.
            item.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            item.update();
            Map<String, Object> result = toCategory(item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating category {}", categoryId, e);
            return error("INTERNAL_ERROR", "Failed to update category: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Deletes a category only when nothing depends on it: direct children or equipment assigned to
     * it each block the delete with FORBIDDEN.
     */
    public Map<String, Object> deleteCategory(String categoryId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findCategory(ec, categoryId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Category not found: " + categoryId);

            // Only direct children are counted; deeper descendants always sit under some direct
            // child, so they are covered by this check.
            long children = ec.getEntity().find(EQUIPMENT_CATEGORY)
                    .condition("parentCategoryId", categoryId).count();
            if (children > 0) {
                return error("FORBIDDEN", "Category has child categories and cannot be deleted");
            }
            // Counts equipment-type assets whose classEnumId is this category, the same column
            // toEquipment reports as categoryId.
            long equipmentCount = ec.getEntity().find(ASSET)
                    .condition("assetTypeEnumId", EQUIPMENT_TYPE)
                    .condition("classEnumId", categoryId).count();
            if (equipmentCount > 0) {
                return error("FORBIDDEN", "Category has equipments and cannot be deleted");
            }

            item.delete();
            return ok("categoryId", categoryId);
        } catch (Exception e) {
            logger.error("Error deleting category {}", categoryId, e);
            return error("INTERNAL_ERROR", "Failed to delete category: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists PM plans by most recent updatedDate. Status and equipment filters go into the query;
     * the dueOnly filter is applied in memory against the current time before paging.
     */
    public Map<String, Object> listPmPlans(int pageIndex, int pageSize, String status, String equipmentId, Boolean dueOnly) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int size = pageSize > 0 ? pageSize : 20;
            int index = Math.max(pageIndex, 0);
            String statusId = normalizePmPlanStatus(status);
            if (notBlank(status) && !PM_PLAN_STATUSES.contains(statusId)) {
                return error("VALIDATION_ERROR", "Unsupported PM plan status: " + status);
            }

            EntityFind finder = ec.getEntity().find(EQUIPMENT_PM_PLAN).orderBy("-updatedDate");
            if (notBlank(statusId)) finder.condition("statusId", statusId);
            if (notBlank(equipmentId)) finder.condition("equipmentId", equipmentId);
            // Taken once before the loop so every plan is compared with the same instant.
            Timestamp now = new Timestamp(System.currentTimeMillis());

            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) {
                Timestamp nextExecutionDate = (Timestamp) item.getNoCheckSimple("nextExecutionDate");
                // With dueOnly set, a plan is kept only if it has a next date at or before now;
                // plans without a next date are left out. A null dueOnly behaves like false.
                if (Boolean.TRUE.equals(dueOnly) && (nextExecutionDate == null || nextExecutionDate.after(now))) {
                    continue;
                }
                rows.add(toPmPlan(ec, item));
            }
            return paginate(rows, index, size);
        } catch (Exception e) {
            logger.error("Error listing PM plans", e);
            return error("INTERNAL_ERROR", "Failed to list PM plans: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getPmPlanById(String planId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findPmPlan(ec, planId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "PM plan not found: " + planId);
            return toPmPlan(ec, item);
        } catch (Exception e) {
            logger.error("Error getting PM plan {}", planId, e);
            return error("INTERNAL_ERROR", "Failed to get PM plan: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates a PM plan for an existing equipment and computes its first due date when none is
     * given. Equipment id and a positive cycle are checked before any context is opened.
     */
    public Map<String, Object> createPmPlan(Map<String, Object> data) {
        String equipmentId = asString(data.get("equipmentId"));
        if (isBlank(equipmentId)) return error("VALIDATION_ERROR", "equipmentId is required");
        // toInteger truncates numbers, so 7.9 becomes 7, while text that is not a whole number
        // becomes null and fails the check below.
        Integer cycleDays = toInteger(data.get("cycleDays"));
        if (cycleDays == null || cycleDays <= 0) return error("VALIDATION_ERROR", "cycleDays must be greater than 0");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue equipment = findEquipment(ec, equipmentId);
            if (equipment == null) return error("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);

            EntityValue item = ec.getEntity().makeValue(EQUIPMENT_PM_PLAN);
            item.setSequencedIdPrimary();
            String planId = asString(item.getNoCheckSimple("planId"));
            String planNo = firstNonBlank(asString(data.get("planNo")), generatePmPlanNo(ec));
            Timestamp lastExecutionDate = toTimestamp(data.get("lastExecutionDate"));
            Timestamp nextExecutionDate = toTimestamp(data.get("nextExecutionDate"));
            // Without an explicit next date, the plan is due one cycle after the last execution,
            // or one cycle from now if there was none; for example 30 days after the supplied last
            // execution.
            if (nextExecutionDate == null) {
                Timestamp base = lastExecutionDate == null ? new Timestamp(System.currentTimeMillis()) : lastExecutionDate;
                nextExecutionDate = addDays(base, cycleDays);
            }

            item.set("equipmentId", equipmentId);
            item.set("planNo", planNo);
            item.set("strategyType", firstNonBlank(asString(data.get("strategyType")), "TimeBased"));
            item.set("cycleDays", cycleDays);
            // With Integer arguments firstNonBlank returns the first non-null value, so leadDays
            // defaults to 3 only when missing or unparseable, and an explicit 0 is kept.
            item.set("leadDays", firstNonBlank(toInteger(data.get("leadDays")), 3));
            // asBoolean yields null for values it does not recognise, so anything other than
            // true/false-like input falls back to true and the plan takes part in auto generation.
            item.set("autoCreateOrder", firstNonBlank(asBoolean(data.get("autoCreateOrder")), true));
            item.set("lastExecutionDate", lastExecutionDate);
            item.set("nextExecutionDate", nextExecutionDate);
            // Unrecognised statuses are stored as normalised, since create does not check
            // PM_PLAN_STATUSES; a blank one becomes PmPlanActive.
            item.set("statusId", firstNonBlank(normalizePmPlanStatus(asString(data.get("statusId"))), PM_PLAN_ACTIVE));
            item.set("maintenanceType", firstNonBlank(asString(data.get("maintenanceType")), "MtPreventive"));
            item.set("priority", toInteger(data.get("priority")));
            item.set("description", asString(data.get("description")));
            item.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            item.create();

            appendLifecycleEvent(ec, equipmentId, "PM_PLAN_CREATED", "创建预防维护计划", planNo, "PM_PLAN", planId, null, null);

            Map<String, Object> result = ok("planId", planId);
            result.put("planNo", planNo);
            return result;
        } catch (Exception e) {
            logger.error("Error creating PM plan", e);
            return error("INTERNAL_ERROR", "Failed to create PM plan: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Partial update of a PM plan. Changing cycleDays or lastExecutionDate does not recompute
     * nextExecutionDate; only an explicit nextExecutionDate or a run of generatePmOrders moves it.
     */
    public Map<String, Object> updatePmPlan(String planId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findPmPlan(ec, planId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "PM plan not found: " + planId);

            // The same positive-cycle rule as create applies whenever the key is present, so a
            // null value is rejected rather than clearing the cycle.
            if (data.containsKey("cycleDays")) {
                Integer cycleDays = toInteger(data.get("cycleDays"));
                if (cycleDays == null || cycleDays <= 0) return error("VALIDATION_ERROR", "cycleDays must be greater than 0");
                item.set("cycleDays", cycleDays);
            }
            if (data.containsKey("leadDays")) item.set("leadDays", toInteger(data.get("leadDays")));
            if (data.containsKey("strategyType")) item.set("strategyType", asString(data.get("strategyType")));
            if (data.containsKey("autoCreateOrder")) item.set("autoCreateOrder", asBoolean(data.get("autoCreateOrder")));
            if (data.containsKey("lastExecutionDate")) item.set("lastExecutionDate", toTimestamp(data.get("lastExecutionDate")));
            if (data.containsKey("nextExecutionDate")) item.set("nextExecutionDate", toTimestamp(data.get("nextExecutionDate")));
            // Status goes through normalisation and must land in PM_PLAN_STATUSES, which update
            // enforces even though create does not.
            if (data.containsKey("statusId")) {
                String status = normalizePmPlanStatus(asString(data.get("statusId")));
                if (!PM_PLAN_STATUSES.contains(status)) return error("VALIDATION_ERROR", "Unsupported PM plan status: " + data.get("statusId"));
                item.set("statusId", status);
            }
            if (data.containsKey("maintenanceType")) item.set("maintenanceType", asString(data.get("maintenanceType")));
            if (data.containsKey("priority")) item.set("priority", toInteger(data.get("priority")));
            if (data.containsKey("description")) item.set("description", asString(data.get("description")));
            item.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            item.update();

            String equipmentId = asString(item.getNoCheckSimple("equipmentId"));
            appendLifecycleEvent(ec, equipmentId, "PM_PLAN_UPDATED", "更新预防维护计划", planId, "PM_PLAN", planId, null, null);

            Map<String, Object> result = toPmPlan(ec, item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating PM plan {}", planId, e);
            return error("INTERNAL_ERROR", "Failed to update PM plan: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Removes only the plan row, and unlike most deletes here writes no lifecycle event.
     */
    public Map<String, Object> deletePmPlan(String planId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findPmPlan(ec, planId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "PM plan not found: " + planId);
            item.delete();
            return ok("planId", planId);
        } catch (Exception e) {
            logger.error("Error deleting PM plan {}", planId, e);
            return error("INTERNAL_ERROR", "Failed to delete PM plan: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Sets any whitelisted plan status with no transition rules, logging the old and new values;
     * setting PmPlanPaused removes the plan from generatePmOrders until it is active again.
     */
    public Map<String, Object> changePmPlanStatus(String planId, String statusId) {
        String status = normalizePmPlanStatus(statusId);
        if (status == null || !PM_PLAN_STATUSES.contains(status)) {
            return error("VALIDATION_ERROR", "Unsupported PM plan status: " + statusId);
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findPmPlan(ec, planId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "PM plan not found: " + planId);
            String previous = asString(item.getNoCheckSimple("statusId"));
            item.set("statusId", status);
            item.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            item.update();

            String equipmentId = asString(item.getNoCheckSimple("equipmentId"));
            appendLifecycleEvent(ec, equipmentId, "PM_PLAN_STATUS_CHANGED", "预防维护计划状态变更", firstNonBlank(previous, "-") + " -> " + status, "PM_PLAN", planId, null, null);

            Map<String, Object> result = ok("planId", planId);
            result.put("statusId", status);
            return result;
        } catch (Exception e) {
            logger.error("Error changing PM plan status {}", planId, e);
            return error("INTERNAL_ERROR", "Failed to change PM plan status: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates pending maintenance orders for every active, auto-creating plan whose next date has
     * come by runDate. Each generated order gets an execution row and moves the plan forward one
     * cycle.
     */
    public Map<String, Object> generatePmOrders(Object runDateRaw, Integer limit) {
        Timestamp runDate = toTimestamp(runDateRaw);
        if (runDate == null) runDate = new Timestamp(System.currentTimeMillis());
        // Caps the number of orders per run: a missing or non-positive limit means 200, and larger
        // requests are cut to 1000, so a limit of 5000 yields at most 1000 orders.
        int maxRows = (limit == null || limit <= 0) ? 200 : Math.min(limit, 1000);

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Earliest due plans come first, so when the cap is hit the most overdue plans have
            // already been handled.
            EntityList plans = ec.getEntity().find(EQUIPMENT_PM_PLAN)
                    .condition("statusId", PM_PLAN_ACTIVE)
                    .orderBy("nextExecutionDate")
                    .list();
            List<Map<String, Object>> generated = new ArrayList<>();
            int touched = 0;
            for (EntityValue plan : plans) {
                // The cap counts orders actually created, not plans inspected, so skipped plans do
                // not use up the limit.
                if (generated.size() >= maxRows) break;
                // Only plans whose autoCreateOrder reads as true take part; a null or unrecognised
                // value skips the plan.
                if (!Boolean.TRUE.equals(asBoolean(plan.getNoCheckSimple("autoCreateOrder")))) continue;
                Timestamp nextExecutionDate = (Timestamp) plan.getNoCheckSimple("nextExecutionDate");
                // Due means a next date at or before runDate; a future date or no date skips the
                // plan.
                if (nextExecutionDate == null || nextExecutionDate.after(runDate)) continue;

                String planId = asString(plan.getNoCheckSimple("planId"));
                String equipmentId = asString(plan.getNoCheckSimple("equipmentId"));
                // Plans pointing at a missing or non-equipment asset are skipped without changing
                // their schedule, so they are looked at again on every run.
                EntityValue equipment = findEquipment(ec, equipmentId);
                if (isBlank(equipmentId) || equipment == null) continue;
                String facilityId = asString(equipment.getNoCheckSimple("facilityId"));

                // An execution row for the same plan and planned date means this due date was
                // already served, so no second order is created for it; the plan's schedule is
                // also left as it is.
                EntityValue duplicated = ec.getEntity().find(EQUIPMENT_PM_EXECUTION)
                        .condition("planId", planId)
                        .condition("plannedDate", nextExecutionDate)
                        .one();
                if (duplicated != null) continue;

                // The generated order mirrors createMaintenanceOrder: new number, equipment link,
                // equipment's facility, pending status, plus the plan's maintenance type, priority
                // and due date as scheduled start.
                EntityValue order = ec.getEntity().makeValue(WORK_EFFORT);
                order.set("workEffortTypeEnumId", ORDER_TYPE);
                order.set("workEffortName", generateMaintenanceOrderNumber(ec));
                order.set("sourceReferenceId", equipmentId);
                if (notBlank(facilityId)) order.set("facilityId", facilityId);
                order.set("statusId", MO_PENDING);
                order.set("purposeEnumId", firstNonBlank(asString(plan.getNoCheckSimple("maintenanceType")), "MtPreventive"));
                order.set("priority", plan.getNoCheckSimple("priority"));
                order.set("description", "Auto generated by PM plan " + firstNonBlank(asString(plan.getNoCheckSimple("planNo")), planId));
                order.set("estimatedStartDate", nextExecutionDate);
                order.setSequencedIdPrimary();
                order.create();

                String orderId = asString(order.getNoCheckSimple("workEffortId"));
                // The execution row records which order served which due date; its plannedDate is
                // what the duplicate check above looks up on later runs.
                EntityValue execution = ec.getEntity().makeValue(EQUIPMENT_PM_EXECUTION);
                execution.setSequencedIdPrimary();
                execution.set("planId", planId);
                execution.set("equipmentId", equipmentId);
                execution.set("plannedDate", nextExecutionDate);
                execution.set("orderId", orderId);
                execution.set("triggerType", "auto");
                execution.set("statusId", PM_EXEC_CREATED);
                execution.set("note", "Generated on " + runDate);
                execution.create();

                // The schedule moves exactly one cycle from the due date, not from runDate; a
                // missing cycle counts as 30 days. A plan two cycles overdue therefore gets one
                // order now, and its new next date is still due, so another order comes on the
                // next run.
                Integer cycleDays = firstNonBlank(toInteger(plan.getNoCheckSimple("cycleDays")), 30);
                plan.set("lastExecutionDate", nextExecutionDate);
                plan.set("nextExecutionDate", addDays(nextExecutionDate, cycleDays));
                plan.set("updatedDate", new Timestamp(System.currentTimeMillis()));
                plan.update();
                // touched rises only on the path that also adds a generated row, so it always
                // equals generatedCount as this loop stands.
                touched++;

                // The event is dated runDate and detailed as "plan=<id>, order=<id>", keyed by the
                // plan as source.
                appendLifecycleEvent(ec, equipmentId, "PM_ORDER_AUTO_CREATED", "自动生成预防维护工单", "plan=" + planId + ", order=" + orderId, "PM_PLAN", planId, null, runDate);

                Map<String, Object> row = new LinkedHashMap<>();
                row.put("planId", planId);
                row.put("orderId", orderId);
                row.put("equipmentId", equipmentId);
                row.put("scheduledDate", nextExecutionDate);
                generated.add(row);
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("runDate", runDate);
            result.put("generatedCount", generated.size());
            result.put("touchedPlans", touched);
            result.put("orders", generated);
            return result;
        } catch (Exception e) {
            logger.error("Error generating PM orders", e);
            return error("INTERNAL_ERROR", "Failed to generate PM orders: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists lease contracts by most recent updatedDate, filtered by status, equipment and lease
     * type in the query, then paged in memory.
     */
    public Map<String, Object> listLeaseContracts(int pageIndex, int pageSize, String status, String equipmentId, String leaseType) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int size = pageSize > 0 ? pageSize : 20;
            int index = Math.max(pageIndex, 0);
            String statusId = normalizeLeaseStatus(status);
            if (notBlank(status) && !LEASE_STATUSES.contains(statusId)) {
                return error("VALIDATION_ERROR", "Unsupported lease status: " + status);
            }
            // Type filtering follows the status pattern: blank means no filter, and unknown text
            // survives normalisation and is rejected.
            String typeId = normalizeLeaseType(leaseType);
            if (notBlank(leaseType) && !LEASE_TYPES.contains(typeId)) {
                return error("VALIDATION_ERROR", "Unsupported lease type: " + leaseType);
            }

            EntityFind finder = ec.getEntity().find(EQUIPMENT_LEASE_CONTRACT).orderBy("-updatedDate");
            if (notBlank(statusId)) finder.condition("statusId", statusId);
            if (notBlank(equipmentId)) finder.condition("equipmentId", equipmentId);
            if (notBlank(typeId)) finder.condition("leaseType", typeId);

            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) rows.add(toLeaseContract(ec, item));
            return paginate(rows, index, size);
        } catch (Exception e) {
            logger.error("Error listing lease contracts", e);
            return error("INTERNAL_ERROR", "Failed to list lease contracts: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getLeaseContractById(String contractId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findLeaseContract(ec, contractId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Lease contract not found: " + contractId);
            return toLeaseContract(ec, item);
        } catch (Exception e) {
            logger.error("Error getting lease contract {}", contractId, e);
            return error("INTERNAL_ERROR", "Failed to get lease contract: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates a lease contract for an existing equipment. The lease type is required and must
     * normalise to LeaseIn or LeaseOut; both checks run before a context is opened.
     */
    public Map<String, Object> createLeaseContract(Map<String, Object> data) {
        String equipmentId = asString(data.get("equipmentId"));
        if (isBlank(equipmentId)) return error("VALIDATION_ERROR", "equipmentId is required");
        String leaseType = normalizeLeaseType(asString(data.get("leaseType")));
        if (leaseType == null || !LEASE_TYPES.contains(leaseType)) {
            return error("VALIDATION_ERROR", "Unsupported lease type: " + data.get("leaseType"));
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findEquipment(ec, equipmentId) == null) {
                return error("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);
            }

            EntityValue item = ec.getEntity().makeValue(EQUIPMENT_LEASE_CONTRACT);
            item.setSequencedIdPrimary();
            String contractId = asString(item.getNoCheckSimple("contractId"));
            String contractNo = firstNonBlank(asString(data.get("contractNo")), generateLeaseContractNo(ec));
            item.set("contractNo", contractNo);
            item.set("equipmentId", equipmentId);
            item.set("leaseType", leaseType);
            item.set("counterpartyPartyId", asString(data.get("counterpartyPartyId")));
            item.set("startDate", toTimestamp(data.get("startDate")));
            item.set("endDate", toTimestamp(data.get("endDate")));
            // A new contract defaults to LeaseDraft. A supplied status is stored as normalised
            // without checking LEASE_STATUSES, and creating it active does not update the
            // equipment status the way changeLeaseContractStatus does.
            item.set("statusId", firstNonBlank(normalizeLeaseStatus(asString(data.get("statusId"))), LEASE_DRAFT));
            item.set("amount", toDecimal(data.get("amount")));
            // CNY is the currency when none is given.
            item.set("currencyUomId", firstNonBlank(asString(data.get("currencyUomId")), "CNY"));
            item.set("note", asString(data.get("note")));
            item.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            item.create();

            appendLifecycleEvent(ec, equipmentId, "LEASE_CONTRACT_CREATED", "创建租赁合同", contractNo, "LEASE", contractId, null, null);

            Map<String, Object> result = ok("contractId", contractId);
            result.put("contractNo", contractNo);
            return result;
        } catch (Exception e) {
            logger.error("Error creating lease contract", e);
            return error("INTERNAL_ERROR", "Failed to create lease contract: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Partial update of a contract. A status set here is only whitelisted: LEASE_TRANSITIONS is
     * not consulted, missing start and end dates are not filled in, and the equipment status is
     * not synchronised.
     */
    public Map<String, Object> updateLeaseContract(String contractId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findLeaseContract(ec, contractId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Lease contract not found: " + contractId);

            if (data.containsKey("counterpartyPartyId")) item.set("counterpartyPartyId", asString(data.get("counterpartyPartyId")));
            if (data.containsKey("startDate")) item.set("startDate", toTimestamp(data.get("startDate")));
            if (data.containsKey("endDate")) item.set("endDate", toTimestamp(data.get("endDate")));
            if (data.containsKey("amount")) item.set("amount", toDecimal(data.get("amount")));
            if (data.containsKey("currencyUomId")) item.set("currencyUomId", asString(data.get("currencyUomId")));
            if (data.containsKey("note")) item.set("note", asString(data.get("note")));
            if (data.containsKey("leaseType")) {
                String value = normalizeLeaseType(asString(data.get("leaseType")));
                if (!LEASE_TYPES.contains(value)) return error("VALIDATION_ERROR", "Unsupported lease type: " + data.get("leaseType"));
                item.set("leaseType", value);
            }
            // A present statusId key must normalise to a listed lease status, or the whole update
            // is rejected before anything is written.
            if (data.containsKey("statusId")) {
                String value = normalizeLeaseStatus(asString(data.get("statusId")));
                if (!LEASE_STATUSES.contains(value)) return error("VALIDATION_ERROR", "Unsupported lease status: " + data.get("statusId"));
                item.set("statusId", value);
            }
            item.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            item.update();

            String equipmentId = asString(item.getNoCheckSimple("equipmentId"));
            appendLifecycleEvent(ec, equipmentId, "LEASE_CONTRACT_UPDATED", "更新租赁合同", contractId, "LEASE", contractId, null, null);

            Map<String, Object> result = toLeaseContract(ec, item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating lease contract {}", contractId, e);
            return error("INTERNAL_ERROR", "Failed to update lease contract: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> deleteLeaseContract(String contractId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findLeaseContract(ec, contractId);
            if (item == null) return error("RESOURCE_NOT_FOUND", "Lease contract not found: " + contractId);
            String status = asString(item.getNoCheckSimple("statusId"));
            // Only active contracts are protected; drafts, closed and cancelled contracts can be
            // deleted, and no lifecycle event is written.
            if (LEASE_ACTIVE.equals(status)) {
                return error("FORBIDDEN", "Active lease contract cannot be deleted");
            }
            item.delete();
            return ok("contractId", contractId);
        } catch (Exception e) {
            logger.error("Error deleting lease contract {}", contractId, e);
            return error("INTERNAL_ERROR", "Failed to delete lease contract: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Moves a contract along LEASE_TRANSITIONS, fills in missing dates, and updates the linked
     * equipment's status to match.
     */
    public Map<String, Object> changeLeaseContractStatus(String contractId, String statusId) {
        String target = normalizeLeaseStatus(statusId);
        if (target == null || !LEASE_STATUSES.contains(target)) {
            return error("VALIDATION_ERROR", "Unsupported lease status: " + statusId);
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue contract = findLeaseContract(ec, contractId);
            if (contract == null) return error("RESOURCE_NOT_FOUND", "Lease contract not found: " + contractId);
            String current = asString(contract.getNoCheckSimple("statusId"));
            // Asking for the current status succeeds without writing, logging or touching the
            // equipment.
            if (target.equals(current)) {
                Map<String, Object> same = ok("contractId", contractId);
                same.put("statusId", target);
                return same;
            }
            // Only listed moves pass; for example LeaseClosed to LeaseActive returns FORBIDDEN
            // because closed allows nothing.
            List<String> allowed = LEASE_TRANSITIONS.get(current);
            if (allowed == null || !allowed.contains(target)) {
                return error("FORBIDDEN", "Invalid lease status transition: " + current + " -> " + target);
            }

            contract.set("statusId", target);
            contract.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            // Dates supplied earlier are kept: activation fills startDate only when empty, and
            // closing or cancelling fills endDate only when empty.
            if (LEASE_ACTIVE.equals(target) && contract.getNoCheckSimple("startDate") == null) {
                contract.set("startDate", new Timestamp(System.currentTimeMillis()));
            }
            if ((LEASE_CLOSED.equals(target) || LEASE_CANCELLED.equals(target)) && contract.getNoCheckSimple("endDate") == null) {
                contract.set("endDate", new Timestamp(System.currentTimeMillis()));
            }
            contract.update();

            String equipmentId = asString(contract.getNoCheckSimple("equipmentId"));
            String leaseType = asString(contract.getNoCheckSimple("leaseType"));
            // Equipment status follows the lease: an active LeaseOut marks it EqTransferred, an
            // active lease of any other type marks it EqActive, and closing or cancelling marks it
            // EqIdle. This write does no checks and silently skips a missing equipment.
            if (LEASE_ACTIVE.equals(target)) {
                updateEquipmentStatusNoValidation(ec, equipmentId, LEASE_TYPE_OUT.equals(leaseType) ? EQ_TRANSFERRED : EQ_ACTIVE);
            } else if (LEASE_CLOSED.equals(target) || LEASE_CANCELLED.equals(target)) {
                updateEquipmentStatusNoValidation(ec, equipmentId, EQ_IDLE);
            }

            appendLifecycleEvent(ec, equipmentId, "LEASE_CONTRACT_STATUS_CHANGED", "租赁合同状态变更", firstNonBlank(current, "-") + " -> " + target, "LEASE", contractId, null, null);

            Map<String, Object> result = ok("contractId", contractId);
            result.put("statusId", target);
            return result;
        } catch (Exception e) {
            logger.error("Error changing lease contract status {}", contractId, e);
            return error("INTERNAL_ERROR", "Failed to change lease contract status: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns one equipment's log newest first, optionally narrowed to one eventType, paged in
     * memory; a blank equipmentId is rejected before a context is opened.
     */
    public Map<String, Object> getLifecycleEvents(String equipmentId, int pageIndex, int pageSize, String eventType) {
        if (isBlank(equipmentId)) return error("VALIDATION_ERROR", "equipmentId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int size = pageSize > 0 ? pageSize : 20;
            int index = Math.max(pageIndex, 0);
            EntityFind finder = ec.getEntity().find(EQUIPMENT_LIFECYCLE_LOG)
                    .condition("equipmentId", equipmentId)
                    .orderBy("-eventDate");
            if (notBlank(eventType)) finder.condition("eventType", eventType.trim());
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) rows.add(toLifecycleEvent(item));
            return paginate(rows, index, size);
        } catch (Exception e) {
            logger.error("Error listing lifecycle events for {}", equipmentId, e);
            return error("INTERNAL_ERROR", "Failed to list lifecycle events: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Public wrapper that opens and closes its own context around the private generator.
     */
    public String generateEquipmentNumber() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            return generateEquipmentNumber(ec);
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Public wrapper for the order-number generator, with the same context and authorization
     * handling.
     */
    public String generateMaintenanceOrderNumber() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            return generateMaintenanceOrderNumber(ec);
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Numbers take the form "EQ-" plus today's date as yyyyMMdd plus a dash and a sequence.
     * Existing equipment names with today's prefix are loaded and passed, with the field and
     * prefix, to GeneratedNumberSupport.nextNumber, which supplies the sequence.
     */
    private String generateEquipmentNumber(ExecutionContext ec) {
        String prefix = "EQ-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = GeneratedNumberSupport.nextNumber(ec.getEntity().find(ASSET)
                .condition("assetTypeEnumId", EQUIPMENT_TYPE)
                .condition("assetName", "like", prefix + "%")
                .list(), "assetName", prefix);
        // Padded to at least four digits, so a sequence of 7 becomes "EQ-yyyyMMdd-0007"; numbers
        // above 9999 simply grow wider.
        return prefix + String.format("%04d", sequence);
    }

    /**
     * Same scheme as equipment numbers with an "MO-" prefix, searching only maintenance-order
     * WorkEffort names.
     */
    private String generateMaintenanceOrderNumber(ExecutionContext ec) {
        String prefix = "MO-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = GeneratedNumberSupport.nextNumber(ec.getEntity().find(WORK_EFFORT)
                .condition("workEffortTypeEnumId", ORDER_TYPE)
                .condition("workEffortName", "like", prefix + "%")
                .list(), "workEffortName", prefix);
        return prefix + String.format("%04d", sequence);
    }

    /**
     * Category, PM plan and lease numbers use the same prefix-and-date scheme but pad to three
     * digits, so a sequence of 12 becomes "ECAT-yyyyMMdd-012".
     */
    private String generateCategoryCode(ExecutionContext ec) {
        String prefix = "ECAT-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = GeneratedNumberSupport.nextNumber(ec.getEntity().find(EQUIPMENT_CATEGORY)
                .condition("categoryCode", "like", prefix + "%")
                .list(), "categoryCode", prefix);
        return prefix + String.format("%03d", sequence);
    }

    private String generatePmPlanNo(ExecutionContext ec) {
        String prefix = "PM-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = GeneratedNumberSupport.nextNumber(ec.getEntity().find(EQUIPMENT_PM_PLAN)
                .condition("planNo", "like", prefix + "%")
                .list(), "planNo", prefix);
        return prefix + String.format("%03d", sequence);
    }

    private String generateLeaseContractNo(ExecutionContext ec) {
        String prefix = "LEASE-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = GeneratedNumberSupport.nextNumber(ec.getEntity().find(EQUIPMENT_LEASE_CONTRACT)
                .condition("contractNo", "like", prefix + "%")
                .list(), "contractNo", prefix);
        return prefix + String.format("%03d", sequence);
    }

    /**
     * Both id and equipment type must match, so an Asset of another type is treated as absent by
     * every caller.
     */
    private EntityValue findEquipment(ExecutionContext ec, String equipmentId) {
        if (isBlank(equipmentId)) return null;
        return ec.getEntity().find(ASSET)
                .condition("assetId", equipmentId)
                .condition("assetTypeEnumId", EQUIPMENT_TYPE)
                .one();
    }

    /**
     * Requires the maintenance-order type in addition to the id.
     */
    private EntityValue findOrder(ExecutionContext ec, String orderId) {
        if (isBlank(orderId)) return null;
        return ec.getEntity().find(WORK_EFFORT)
                .condition("workEffortId", orderId)
                .condition("workEffortTypeEnumId", ORDER_TYPE)
                .one();
    }

    private EntityValue findCategory(ExecutionContext ec, String categoryId) {
        if (isBlank(categoryId)) return null;
        return ec.getEntity().find(EQUIPMENT_CATEGORY)
                .condition("categoryId", categoryId)
                .one();
    }

    private EntityValue findPmPlan(ExecutionContext ec, String planId) {
        if (isBlank(planId)) return null;
        return ec.getEntity().find(EQUIPMENT_PM_PLAN)
                .condition("planId", planId)
                .one();
    }

    private EntityValue findLeaseContract(ExecutionContext ec, String contractId) {
        if (isBlank(contractId)) return null;
        return ec.getEntity().find(EQUIPMENT_LEASE_CONTRACT)
                .condition("contractId", contractId)
                .one();
    }

    /**
     * Sets an equipment status with no whitelist check and no lifecycle event; blank inputs and
     * missing equipment make it return quietly, so callers never fail on it.
     */
    private void updateEquipmentStatusNoValidation(ExecutionContext ec, String equipmentId, String statusId) {
        if (isBlank(equipmentId) || isBlank(statusId)) return;
        EntityValue item = findEquipment(ec, equipmentId);
        if (item == null) return;
        item.set("statusId", statusId);
        item.update();
    }

    /**
     * Writes one log row for an equipment. Any failure is logged and swallowed, so a broken log
     * never undoes or fails the operation that called it.
     */
    private void appendLifecycleEvent(ExecutionContext ec, String equipmentId, String eventType, String eventTitle,
                                      String detail, String sourceType, String sourceId, String operatorPartyId,
                                      Timestamp eventDate) {
        // No row is written without an equipment id and event type; order events whose order has
        // neither a linked equipment nor a facility are dropped here.
        if (isBlank(equipmentId) || isBlank(eventType)) return;
        try {
            EntityValue item = ec.getEntity().makeValue(EQUIPMENT_LIFECYCLE_LOG);
            item.setSequencedIdPrimary();
            item.set("equipmentId", equipmentId);
            item.set("eventType", eventType);
            item.set("eventTitle", eventTitle);
            item.set("eventDetail", detail);
            item.set("sourceType", sourceType);
            item.set("sourceId", sourceId);
            item.set("operatorPartyId", operatorPartyId);
            // A null eventDate means the time of writing; callers pass a date only when the event
            // happened at another time, such as a transfer or a PM run.
            item.set("eventDate", eventDate == null ? new Timestamp(System.currentTimeMillis()) : eventDate);
            item.create();
        } catch (Exception e) {
            logger.warn("Failed to append lifecycle event for equipment {}", equipmentId, e);
        }
    }

    /**
     * Builds the API view of an equipment row, exposing id, status and category under two key
     * names each for callers that use either, and resolving category and facility names with one
     * lookup each.
     */
    private Map<String, Object> toEquipment(ExecutionContext ec, EntityValue item) {
        String id = asString(item.getNoCheckSimple("assetId"));
        String status = asString(item.getNoCheckSimple("statusId"));
        String facilityId = asString(item.getNoCheckSimple("facilityId"));
        String categoryId = asString(item.getNoCheckSimple("classEnumId"));

        Map<String, Object> result = new HashMap<>();
        result.put("equipmentId", id);
        result.put("assetId", id);
        result.put("equipmentNumber", asString(item.getNoCheckSimple("assetName")));
        result.put("equipmentName", asString(item.getNoCheckSimple("comments")));
        result.put("equipmentType", categoryId);
        result.put("categoryId", categoryId);
        // Each converted row costs two extra lookups; failures there yield null names instead of
        // failing the whole conversion.
        result.put("categoryName", lookupCategoryName(ec, categoryId));
        result.put("facilityId", facilityId);
        result.put("facilityName", lookupFacilityName(ec, facilityId));
        result.put("status", status);
        result.put("statusId", status);
        result.put("acquiredDate", item.getNoCheckSimple("acquiredDate"));
        result.put("description", asString(item.getNoCheckSimple("serialNumber")));
        result.put("createdDate", item.getNoCheckSimple("createdStamp"));
        result.put("lastUpdatedDate", item.getNoCheckSimple("lastUpdatedStamp"));
        return result;
    }

    /**
     * Builds the API view of an order, adding the linked equipment's number and name when that
     * equipment can be found.
     */
    private Map<String, Object> toOrder(ExecutionContext ec, EntityValue item) {
        String id = asString(item.getNoCheckSimple("workEffortId"));
        // equipmentId falls back to facilityId when sourceReferenceId is blank, and findEquipment
        // then returns null for any id that is not equipment, leaving number and name null.
        String equipmentId = firstNonBlank(asString(item.getNoCheckSimple("sourceReferenceId")), asString(item.getNoCheckSimple("facilityId")));
        String status = asString(item.getNoCheckSimple("statusId"));
        EntityValue equipment = findEquipment(ec, equipmentId);

        Map<String, Object> result = new HashMap<>();
        result.put("orderId", id);
        result.put("workEffortId", id);
        result.put("orderNumber", asString(item.getNoCheckSimple("workEffortName")));
        result.put("equipmentId", equipmentId);
        result.put("equipmentNumber", equipment != null ? asString(equipment.getNoCheckSimple("assetName")) : null);
        result.put("equipmentName", equipment != null ? asString(equipment.getNoCheckSimple("comments")) : null);
        result.put("maintenanceType", asString(item.getNoCheckSimple("purposeEnumId")));
        result.put("priority", item.getNoCheckSimple("priority"));
        result.put("status", status);
        result.put("statusId", status);
        result.put("description", asString(item.getNoCheckSimple("description")));
        result.put("scheduledDate", item.getNoCheckSimple("estimatedStartDate"));
        result.put("completedDate", item.getNoCheckSimple("actualCompletionDate"));
        result.put("createdDate", item.getNoCheckSimple("createdStamp"));
        result.put("lastUpdatedDate", item.getNoCheckSimple("lastUpdatedStamp"));
        return result;
    }

    /**
     * Plain copy of a category row; LinkedHashMap keeps the key order stable in serialised output.
     */
    private Map<String, Object> toCategory(EntityValue item) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("categoryId", asString(item.getNoCheckSimple("categoryId")));
        result.put("categoryCode", asString(item.getNoCheckSimple("categoryCode")));
        result.put("categoryName", asString(item.getNoCheckSimple("categoryName")));
        result.put("parentCategoryId", asString(item.getNoCheckSimple("parentCategoryId")));
        result.put("categoryLevel", item.getNoCheckSimple("categoryLevel"));
        result.put("treePath", asString(item.getNoCheckSimple("treePath")));
        result.put("statusId", asString(item.getNoCheckSimple("statusId")));
        result.put("description", asString(item.getNoCheckSimple("description")));
        result.put("updatedDate", item.getNoCheckSimple("updatedDate"));
        return result;
    }

    /**
     * Builds the API view of a PM plan, adding the equipment's number and name when it exists.
     */
    private Map<String, Object> toPmPlan(ExecutionContext ec, EntityValue item) {
        String equipmentId = asString(item.getNoCheckSimple("equipmentId"));
        EntityValue equipment = findEquipment(ec, equipmentId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("planId", asString(item.getNoCheckSimple("planId")));
        result.put("planNo", asString(item.getNoCheckSimple("planNo")));
        result.put("equipmentId", equipmentId);
        result.put("equipmentNumber", equipment == null ? null : asString(equipment.getNoCheckSimple("assetName")));
        result.put("equipmentName", equipment == null ? null : asString(equipment.getNoCheckSimple("comments")));
        result.put("strategyType", asString(item.getNoCheckSimple("strategyType")));
        result.put("cycleDays", item.getNoCheckSimple("cycleDays"));
        result.put("leadDays", item.getNoCheckSimple("leadDays"));
        // A missing or unrecognised stored flag reads as false here, although create defaults a
        // missing flag to true, and generatePmOrders likewise treats such a value as not
        // auto-creating.
        result.put("autoCreateOrder", firstNonBlank(asBoolean(item.getNoCheckSimple("autoCreateOrder")), false));
        result.put("lastExecutionDate", item.getNoCheckSimple("lastExecutionDate"));
        result.put("nextExecutionDate", item.getNoCheckSimple("nextExecutionDate"));
        result.put("statusId", asString(item.getNoCheckSimple("statusId")));
        result.put("maintenanceType", asString(item.getNoCheckSimple("maintenanceType")));
        result.put("priority", item.getNoCheckSimple("priority"));
        result.put("description", asString(item.getNoCheckSimple("description")));
        result.put("updatedDate", item.getNoCheckSimple("updatedDate"));
        return result;
    }

    /**
     * Builds the API view of a lease, resolving the equipment and the counterparty.
     */
    private Map<String, Object> toLeaseContract(ExecutionContext ec, EntityValue item) {
        String equipmentId = asString(item.getNoCheckSimple("equipmentId"));
        String partyId = asString(item.getNoCheckSimple("counterpartyPartyId"));
        EntityValue equipment = findEquipment(ec, equipmentId);
        // The counterparty name comes from the Party row's description field; a blank party id
        // skips the query and leaves the name null.
        EntityValue party = isBlank(partyId) ? null : ec.getEntity().find(PARTY).condition("partyId", partyId).one();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("contractId", asString(item.getNoCheckSimple("contractId")));
        result.put("contractNo", asString(item.getNoCheckSimple("contractNo")));
        result.put("equipmentId", equipmentId);
        result.put("equipmentNumber", equipment == null ? null : asString(equipment.getNoCheckSimple("assetName")));
        result.put("equipmentName", equipment == null ? null : asString(equipment.getNoCheckSimple("comments")));
        result.put("leaseType", asString(item.getNoCheckSimple("leaseType")));
        result.put("counterpartyPartyId", partyId);
        result.put("counterpartyName", party == null ? null : asString(party.getNoCheckSimple("description")));
        result.put("startDate", item.getNoCheckSimple("startDate"));
        result.put("endDate", item.getNoCheckSimple("endDate"));
        result.put("statusId", asString(item.getNoCheckSimple("statusId")));
        result.put("amount", item.getNoCheckSimple("amount"));
        result.put("currencyUomId", asString(item.getNoCheckSimple("currencyUomId")));
        result.put("note", asString(item.getNoCheckSimple("note")));
        result.put("updatedDate", item.getNoCheckSimple("updatedDate"));
        return result;
    }

    /**
     * Plain copy of a log row for getLifecycleEvents.
     */
    private Map<String, Object> toLifecycleEvent(EntityValue item) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("eventId", asString(item.getNoCheckSimple("eventId")));
        result.put("equipmentId", asString(item.getNoCheckSimple("equipmentId")));
        result.put("eventType", asString(item.getNoCheckSimple("eventType")));
        result.put("eventTitle", asString(item.getNoCheckSimple("eventTitle")));
        result.put("eventDetail", asString(item.getNoCheckSimple("eventDetail")));
        result.put("sourceType", asString(item.getNoCheckSimple("sourceType")));
        result.put("sourceId", asString(item.getNoCheckSimple("sourceId")));
        result.put("operatorPartyId", asString(item.getNoCheckSimple("operatorPartyId")));
        result.put("eventDate", item.getNoCheckSimple("eventDate"));
        return result;
    }

    /**
     * Returns null for a blank id, an unknown facility or any lookup error, which is logged as a
     * warning, so listing never fails on a facility problem.
     */
    private String lookupFacilityName(ExecutionContext ec, String facilityId) {
        if (isBlank(facilityId)) return null;
        try {
            EntityValue facility = ec.getEntity().find(FACILITY)
                    .condition("facilityId", facilityId)
                    .one();
            return facility == null ? null : asString(facility.getNoCheckSimple("facilityName"));
        } catch (Exception e) {
            logger.warn("Error looking up facility {}", facilityId, e);
            return null;
        }
    }

    /**
     * Same null-on-anything behaviour as the facility lookup, through findCategory.
     */
    private String lookupCategoryName(ExecutionContext ec, String categoryId) {
        if (isBlank(categoryId)) return null;
        try {
            EntityValue category = findCategory(ec, categoryId);
            return category == null ? null : asString(category.getNoCheckSimple("categoryName"));
        } catch (Exception e) {
            logger.warn("Error looking up category {}", categoryId, e);
            return null;
        }
    }

    /**
     * A blank keyword matches every row. Otherwise the trimmed, lower-cased keyword must appear in
     * the number, name, category name or facility name; ids are not searched.
     */
    private static boolean matchKeyword(Map<String, Object> row, String keyword) {
        if (isBlank(keyword)) return true;
        String text = keyword.trim().toLowerCase();
        return containsIgnoreCase(row.get("equipmentNumber"), text)
                || containsIgnoreCase(row.get("equipmentName"), text)
                || containsIgnoreCase(row.get("categoryName"), text)
                || containsIgnoreCase(row.get("facilityName"), text);
    }

    /**
     * The keyword arrives lower-cased, so only the source is lowered; a null field never matches.
     */
    private static boolean containsIgnoreCase(Object source, String keywordLowerCase) {
        if (source == null || isBlank(keywordLowerCase)) return false;
        return String.valueOf(source).toLowerCase().contains(keywordLowerCase);
    }

    /**
     * Cuts one zero-based page from rows already in memory. With 45 rows and size 20, totalPages
     * is 3, page 2 returns rows 40 to 44 and page 3 returns an empty list.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> rows, int pageIndex, int pageSize) {
        int totalCount = rows.size();
        // Integer ceiling via double: 45 / 20 = 2.25 rounds up to 3, and no rows gives 0 pages.
        int totalPages = pageSize <= 0 ? 0 : (int) Math.ceil((double) totalCount / pageSize);
        int offset = pageIndex * pageSize;
        int end = Math.min(offset + pageSize, totalCount);
        // An offset past the end gives an empty page instead of an exception; otherwise subList
        // returns a view of rows, not a copy.
        List<Map<String, Object>> pageData = (offset >= totalCount || pageSize <= 0)
                ? new ArrayList<>()
                : rows.subList(offset, end);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Shape shared by all small success results: success=true plus one identifying key, in
     * insertion order.
     */
    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put(key, value);
        return result;
    }

    /**
     * Shape shared by all failures: error=true, a short code such as VALIDATION_ERROR,
     * RESOURCE_NOT_FOUND, FORBIDDEN or INTERNAL_ERROR, and a message; callers tell success from
     * failure by these keys, not by exceptions.
     */
    private static Map<String, Object> error(String errorCode, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", message);
        return result;
    }

    /**
     * Converts date-like input to a Timestamp, returning null instead of throwing, so callers
     * treat unparseable input like a missing value. Date types convert directly, a LocalDate
     * becomes its start of day, and everything else is parsed as text.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp ts) return ts;
        if (raw instanceof Date dt) return new Timestamp(dt.getTime());
        if (raw instanceof LocalDateTime ldt) return Timestamp.valueOf(ldt);
        if (raw instanceof LocalDate ld) return Timestamp.valueOf(ld.atStartOfDay());
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) return null;
        // Turns ISO "yyyy-MM-ddTHH:mm" style text into the space-separated form Timestamp.valueOf
        // expects.
        value = value.replace("T", " ");
        // Completes short forms: a 10-character date gets midnight, and a 16-character value
        // without seconds gets ":00", so "yyyy-MM-dd HH:mm" parses.
        if (value.length() == 10) value += " 00:00:00";
        if (value.length() == 16) value += ":00";
        try {
            return Timestamp.valueOf(value);
        } catch (Exception ignored) {
            try {
                // The fallback parses the original trimmed text, not the modified value, so offset
                // forms such as "yyyy-MM-ddTHH:mm:ssZ" or with "+08:00" still convert to the
                // matching instant.
                return Timestamp.from(OffsetDateTime.parse(String.valueOf(raw).trim()).toInstant());
            } catch (Exception ignoredOffset) {
                return null;
            }
        }
    }

    /**
     * Adds whole calendar days in local time; a null base gives null rather than an exception.
     */
    private static Timestamp addDays(Timestamp base, int days) {
        if (base == null) return null;
        LocalDateTime next = base.toLocalDateTime().plusDays(days);
        return Timestamp.valueOf(next);
    }

    /**
     * Numbers are truncated by intValue, so 2.9 becomes 2, while text must be a whole number:
     * "2.9" or "abc" yield null.
     */
    private static Integer toInteger(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Number num) return num.intValue();
        try {
            String value = String.valueOf(raw).trim();
            if (value.isEmpty()) return null;
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Recognises true, 1, yes, y and false, 0, no, n, ignoring case and spaces; anything else
     * yields null so callers can apply their own default.
     */
    private static Boolean asBoolean(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Boolean bool) return bool;
        String value = String.valueOf(raw).trim().toLowerCase();
        if ("true".equals(value) || "1".equals(value) || "yes".equals(value) || "y".equals(value)) return true;
        if ("false".equals(value) || "0".equals(value) || "no".equals(value) || "n".equals(value)) return false;
        return null;
    }

    /**
     * Strings are parsed exactly, while numbers other than BigDecimal pass through doubleValue, so
     * an Integer 5 becomes 5.0; bad text yields null.
     */
    private static BigDecimal toDecimal(Object raw) {
        if (raw == null) return null;
        if (raw instanceof BigDecimal decimal) return decimal;
        if (raw instanceof Number num) return BigDecimal.valueOf(num.doubleValue());
        try {
            String value = String.valueOf(raw).trim();
            if (value.isEmpty()) return null;
            return new BigDecimal(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Maps English and Chinese aliases to stored equipment statuses, case-insensitively for
     * English. Anything else is returned trimmed but otherwise unchanged, so exact ids such as
     * EqIdle pass straight through and unknown values are left for the whitelist check to reject.
     */
    private static String normalizeEquipmentStatus(String raw) {
        if (isBlank(raw)) return null;
        String value = raw.trim();
        if ("active".equalsIgnoreCase(value) || "running".equalsIgnoreCase(value) || "运行中".equals(value)) return EQ_ACTIVE;
        if ("idle".equalsIgnoreCase(value) || "stopped".equalsIgnoreCase(value) || "停机".equals(value)) return EQ_IDLE;
        if ("maintenance".equalsIgnoreCase(value) || "维护中".equals(value)) return EQ_MAINTENANCE;
        if ("transferred".equalsIgnoreCase(value) || "transfer".equalsIgnoreCase(value) || "已转移".equals(value)) return EQ_TRANSFERRED;
        if ("scrapped".equalsIgnoreCase(value) || "报废".equals(value)) return EQ_SCRAPPED;
        return value;
    }

    /**
     * Order aliases include "inprogress" and "in-progress", case-insensitive; like the equipment
     * mapper, unknown text is returned trimmed and left to the caller's whitelist.
     */
    private static String normalizeOrderStatus(String raw) {
        if (isBlank(raw)) return null;
        String value = raw.trim();
        if ("pending".equalsIgnoreCase(value) || "待处理".equals(value)) return MO_PENDING;
        if ("inprogress".equalsIgnoreCase(value) || "in-progress".equalsIgnoreCase(value) || "进行中".equals(value)) return MO_IN_PROGRESS;
        if ("completed".equalsIgnoreCase(value) || "已完成".equals(value)) return MO_COMPLETED;
        return value;
    }

    /**
     * Note that "active" and "completed" map to PM plan statuses here, while the same words mean
     * equipment, order or lease statuses in the other mappers; each caller picks the mapper for
     * its entity.
     */
    private static String normalizePmPlanStatus(String raw) {
        if (isBlank(raw)) return null;
        String value = raw.trim();
        if ("active".equalsIgnoreCase(value) || "启用".equals(value)) return PM_PLAN_ACTIVE;
        if ("paused".equalsIgnoreCase(value) || "停用".equals(value)) return PM_PLAN_PAUSED;
        if ("completed".equalsIgnoreCase(value) || "已完成".equals(value)) return PM_PLAN_COMPLETED;
        return value;
    }

    /**
     * Accepts both "cancelled" and "canceled"; unmatched text is returned trimmed.
     */
    private static String normalizeLeaseStatus(String raw) {
        if (isBlank(raw)) return null;
        String value = raw.trim();
        if ("draft".equalsIgnoreCase(value) || "草稿".equals(value)) return LEASE_DRAFT;
        if ("active".equalsIgnoreCase(value) || "执行中".equals(value)) return LEASE_ACTIVE;
        if ("closed".equalsIgnoreCase(value) || "关闭".equals(value)) return LEASE_CLOSED;
        if ("cancelled".equalsIgnoreCase(value) || "canceled".equalsIgnoreCase(value) || "取消".equals(value)) return LEASE_CANCELLED;
        return value;
    }

    /**
     * Accepts "in", "out", "leasein" and "leaseout" case-insensitively, plus Chinese aliases;
     * unmatched text is returned trimmed.
     */
    private static String normalizeLeaseType(String raw) {
        if (isBlank(raw)) return null;
        String value = raw.trim();
        if ("in".equalsIgnoreCase(value) || "leasein".equalsIgnoreCase(value) || "租入".equals(value)) return LEASE_TYPE_IN;
        if ("out".equalsIgnoreCase(value) || "leaseout".equalsIgnoreCase(value) || "租出".equals(value)) return LEASE_TYPE_OUT;
        return value;
    }

    /**
     * Trims and maps empty text to null, so every field written through it stores null rather than
     * blank strings.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the first usable value: strings must be non-blank, other types need only be
     * non-null, so Boolean false and Integer 0 count as values. Used both for fallback keys and
     * for defaults, for example firstNonBlank(null, 3) gives 3.
     */
    @SafeVarargs
    private static <T> T firstNonBlank(T... values) {
        if (values == null) return null;
        for (T value : values) {
            if (value == null) continue;
            if (value instanceof String text) {
                if (!isBlank(text)) return value;
            } else {
                return value;
            }
        }
        return null;
    }

    /**
     * Whitespace-only text counts as blank, matching asString, which turns such text into null.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean notBlank(String value) {
        return !isBlank(value);
    }
}
