/*
 * Manages the lifecycle of tool fixtures: a master row per fixture plus borrow records,
 * calibration plans, repair orders and a trace log, all keyed by fixtureId. Each public method
 * opens its own ExecutionContext, turns authorization off, works on the entities and returns a
 * plain map, either a result or an error map built by error(). Fixture status is mostly derived
 * rather than set directly: after a borrow, return, calibration or repair change,
 * syncFixtureStatus recomputes it from the child rows. Overdue borrow and calibration statuses are
 * written lazily by refresh helpers that read methods call before they query. Status inputs pass
 * through normalize helpers, so callers may send English words or the stored codes.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool fixture lifecycle service.
 * Provides fixture master, borrow/return, calibration, repair and barcode tracking.
 */
public class ToolFixtureService {
    /**
     * Shared logger; every public method logs its exception here before turning it into an
     * INTERNAL_ERROR map.
     */
    private static final Logger logger = LoggerFactory.getLogger(ToolFixtureService.class);

    /**
     * Entity names for the master and its four child tables; every child row links back to the
     * master through its fixtureId field.
     */
    private static final String FIXTURE_ENTITY = "cyrono.api.ToolFixtureMaster";
    private static final String BORROW_ENTITY = "cyrono.api.ToolFixtureBorrowRecord";
    private static final String CALIBRATION_ENTITY = "cyrono.api.ToolFixtureCalibrationPlan";
    private static final String REPAIR_ENTITY = "cyrono.api.ToolFixtureRepairOrder";
    private static final String TRACE_ENTITY = "cyrono.api.ToolFixtureTraceLog";

    /**
     * Stored fixture status codes; normalizeFixtureStatus maps input words onto these and
     * FIXTURE_STATUSES holds the set it accepts.
     */
    private static final String FIXTURE_AVAILABLE = "TfmAvailable";
    private static final String FIXTURE_BORROWED = "TfmBorrowed";
    private static final String FIXTURE_CALIBRATING = "TfmCalibrating";
    private static final String FIXTURE_REPAIRING = "TfmRepairing";
    private static final String FIXTURE_SCRAPPED = "TfmScrapped";

    /**
     * Borrow record statuses; a record counts as active (findActiveBorrow, analytics) while it is
     * Borrowed or Overdue, and only Returned ends it.
     */
    private static final String BORROW_BORROWED = "TfbBorrowed";
    private static final String BORROW_RETURNED = "TfbReturned";
    private static final String BORROW_OVERDUE = "TfbOverdue";

    /**
     * Calibration plan statuses; only these three are treated as live by the alert, analytics and
     * overdue-refresh loops, so a row with any other stored status is skipped by all of them.
     */
    private static final String CALIBRATION_PLANNED = "TcpPlanned";
    private static final String CALIBRATION_IN_PROGRESS = "TcpInProgress";
    private static final String CALIBRATION_OVERDUE = "TcpOverdue";

    /**
     * Repair order statuses; Requested and InProgress count as open (findOpenRepair), and
     * Completed and Cancelled are terminal.
     */
    private static final String REPAIR_REQUESTED = "TfrRequested";
    private static final String REPAIR_IN_PROGRESS = "TfrInProgress";
    private static final String REPAIR_COMPLETED = "TfrCompleted";
    private static final String REPAIR_CANCELLED = "TfrCancelled";

    /**
     * Whitelists used to reject a status that a normalize helper could not map; a normalized value
     * that is not in the matching list yields a VALIDATION_ERROR.
     */
    private static final List<String> FIXTURE_STATUSES = List.of(
            FIXTURE_AVAILABLE, FIXTURE_BORROWED, FIXTURE_CALIBRATING, FIXTURE_REPAIRING, FIXTURE_SCRAPPED
    );

    private static final List<String> BORROW_STATUSES = List.of(
            BORROW_BORROWED, BORROW_RETURNED, BORROW_OVERDUE
    );

    private static final List<String> CALIBRATION_STATUSES = List.of(
            CALIBRATION_PLANNED, CALIBRATION_IN_PROGRESS, CALIBRATION_OVERDUE
    );

    private static final List<String> REPAIR_STATUSES = List.of(
            REPAIR_REQUESTED, REPAIR_IN_PROGRESS, REPAIR_COMPLETED, REPAIR_CANCELLED
    );

    /**
     * Allowed repair moves from each current status; completed and cancelled map to empty lists,
     * so once there an order can only be re-set to the same status, which changeRepairStatus lets
     * through via its equality check.
     */
    private static final Map<String, List<String>> REPAIR_TRANSITIONS = Map.of(
            REPAIR_REQUESTED, List.of(REPAIR_IN_PROGRESS, REPAIR_COMPLETED, REPAIR_CANCELLED),
            REPAIR_IN_PROGRESS, List.of(REPAIR_COMPLETED, REPAIR_CANCELLED),
            REPAIR_COMPLETED, List.of(),
            REPAIR_CANCELLED, List.of()
    );

    /**
     * Source of a fresh ExecutionContext for each call; no context is kept between calls, and each
     * method destroys the one it opened in its finally block.
     */
    private final ExecutionContextFactory ecf;

    public ToolFixtureService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Loads all fixtures matching the status and department filters, newest update first, then
     * applies the keyword filter in memory and pages the result. Because keyword matching happens
     * after the query, totalCount and totalPages count only the rows that passed the keyword test.
     * A non-positive pageSize becomes 20 and a negative pageIndex becomes 0.
     */
    public Map<String, Object> listFixtures(int pageIndex, int pageSize, String statusId, String keyword, String deptPartyId) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz returns the prior state; the finally block re-enables only when this is
        // false, so a context that already had authorization off is left as it was.
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            String status = normalizeFixtureStatus(statusId);
            // A blank filter means no status filter; a non-blank one that normalizes to an unknown
            // value is refused rather than silently matching nothing.
            if (!isBlank(statusId) && !FIXTURE_STATUSES.contains(status)) {
                return error("VALIDATION_ERROR", "Unsupported fixture status: " + statusId);
            }
            int safeSize = pageSize > 0 ? pageSize : 20;
            int safeIndex = Math.max(0, pageIndex);

            EntityFind finder = ec.getEntity().find(FIXTURE_ENTITY).orderBy("-updatedDate");
            if (!isBlank(status)) {
                finder.condition("statusId", status);
            }
            if (!isBlank(deptPartyId)) {
                finder.condition("deptPartyId", deptPartyId.trim());
            }

            EntityList rows = finder.list();
            List<Map<String, Object>> all = new ArrayList<>();
            for (EntityValue row : rows) {
                Map<String, Object> item = toFixture(row);
                if (!matchesFixtureKeyword(item, keyword)) {
                    continue;
                }
                all.add(item);
            }
            return paginate(all, safeIndex, safeSize);
        } catch (Exception e) {
            logger.error("Error listing fixtures", e);
            return error("INTERNAL_ERROR", "Failed to list fixtures: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns one fixture with its borrow records, calibration plans and repair orders, each list
     * sorted newest update first. The two refresh calls run before any read so that overdue
     * borrows and plans already show their Overdue status in this response.
     */
    public Map<String, Object> getFixtureDetail(String fixtureId) {
        if (isBlank(fixtureId)) {
            return error("VALIDATION_ERROR", "fixtureId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            refreshBorrowOverdue(ec, fixtureId);
            refreshCalibrationOverdue(ec, fixtureId);

            EntityValue fixture = ec.getEntity().find(FIXTURE_ENTITY)
                    .condition("fixtureId", fixtureId)
                    .one();
            // The refresh calls above run even for an unknown fixtureId; they simply find no rows,
            // and this check then reports the fixture as missing.
            if (fixture == null) {
                return error("RESOURCE_NOT_FOUND", "Tool fixture not found: " + fixtureId);
            }

            Map<String, Object> result = toFixture(fixture);
            List<Map<String, Object>> borrows = mapList(ec.getEntity().find(BORROW_ENTITY)
                    .condition("fixtureId", fixtureId)
                    .orderBy("-updatedDate")
                    .list(), ToolFixtureService::toBorrow);
            List<Map<String, Object>> plans = mapList(ec.getEntity().find(CALIBRATION_ENTITY)
                    .condition("fixtureId", fixtureId)
                    .orderBy("-updatedDate")
                    .list(), ToolFixtureService::toCalibration);
            List<Map<String, Object>> repairs = mapList(ec.getEntity().find(REPAIR_ENTITY)
                    .condition("fixtureId", fixtureId)
                    .orderBy("-updatedDate")
                    .list(), ToolFixtureService::toRepair);

            result.put("borrowRecords", borrows);
            result.put("calibrationPlans", plans);
            result.put("repairOrders", repairs);
            return result;
        } catch (Exception e) {
            logger.error("Error getting fixture detail {}", fixtureId, e);
            return error("INTERNAL_ERROR", "Failed to get fixture detail: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates a fixture master row, a first calibration plan for it and a CREATE trace entry.
     * fixtureName is required; fixtureCode is generated when absent and must be unique; a
     * non-blank barcode2d must also be unique. The returned map is built from the stored row, so
     * it includes the generated fixtureId.
     */
    public Map<String, Object> createFixture(Map<String, Object> payload) {
        Map<String, Object> data = payload == null ? Map.of() : payload;
        String fixtureName = asString(data.get("fixtureName"));
        if (isBlank(fixtureName)) {
            return error("VALIDATION_ERROR", "fixtureName is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // firstNonBlank takes its arguments eagerly, so generateNo always runs its query even
            // when the caller supplies a code; the generated value is simply discarded then.
            String fixtureCode = firstNonBlank(
                    asString(data.get("fixtureCode")),
                    generateNo(ec, FIXTURE_ENTITY, "fixtureCode", "TFX")
            );
            if (existsByField(ec, FIXTURE_ENTITY, "fixtureCode", fixtureCode, null, "fixtureId")) {
                return error("DUPLICATE_ERROR", "fixtureCode already exists: " + fixtureCode);
            }

            String barcode2d = asString(data.get("barcode2d"));
            if (!isBlank(barcode2d) && existsByField(ec, FIXTURE_ENTITY, "barcode2d", barcode2d, null, "fixtureId")) {
                return error("DUPLICATE_ERROR", "barcode2d already exists: " + barcode2d);
            }

            // A missing, non-numeric, zero or negative cycle falls back to 180 days, so cycleDays
            // is never null on this path.
            Integer cycleDays = toPositiveInt(data.get("calibrationCycleDays"), 180);
            Timestamp lastCalibrationDate = toTimestamp(data.get("lastCalibrationDate"));
            Timestamp nextCalibrationDate = toTimestamp(data.get("nextCalibrationDate"));
            Timestamp purchaseDate = firstNonNull(toTimestamp(data.get("purchaseDate")), now());

            // When no next date is given it is derived from the last calibration, or from the
            // purchase date when there is none. Example: no lastCalibrationDate and purchaseDate
            // at day D with a 180-day cycle gives a next date of D plus 180 days, at the same time
            // of day.
            if (nextCalibrationDate == null && cycleDays != null) {
                nextCalibrationDate = addDays(firstNonNull(lastCalibrationDate, purchaseDate), cycleDays);
            }

            // An absent status defaults to available, while an unmapped one is refused; note that
            // a stored code such as TfmBorrowed passes straight through normalization and is
            // accepted.
            String status = normalizeFixtureStatus(data.get("statusId"));
            if (isBlank(status)) status = FIXTURE_AVAILABLE;
            if (!FIXTURE_STATUSES.contains(status)) {
                return error("VALIDATION_ERROR", "Unsupported fixture status: " + status);
            }

            EntityValue row = ec.getEntity().makeValue(FIXTURE_ENTITY);
            // The primary key is assigned from a sequence here, which is why fixtureId is read
            // back from the row after create() rather than taken from the payload.
            row.setSequencedIdPrimary();
            row.set("fixtureCode", fixtureCode);
            row.set("fixtureName", fixtureName);
            row.set("fixtureCategory", asString(data.get("fixtureCategory")));
            row.set("barcode2d", barcode2d);
            row.set("deptPartyId", asString(data.get("deptPartyId")));
            row.set("facilityId", asString(data.get("facilityId")));
            row.set("equipmentId", asString(data.get("equipmentId")));
            row.set("purchaseOrderId", asString(data.get("purchaseOrderId")));
            row.set("statusId", status);
            row.set("calibrationCycleDays", cycleDays);
            row.set("lastCalibrationDate", lastCalibrationDate);
            row.set("nextCalibrationDate", nextCalibrationDate);
            row.set("purchaseDate", purchaseDate);
            row.set("note", asString(data.get("note")));
            row.set("updatedDate", now());
            row.create();

            String fixtureId = asString(row.getNoCheckSimple("fixtureId"));
            // Runs after create() because the plan needs the new fixtureId; ensureCalibrationPlan
            // adds a plan only when the fixture has none yet.
            ensureCalibrationPlan(ec, fixtureId, cycleDays, lastCalibrationDate, nextCalibrationDate, asString(data.get("responsiblePartyId")));
            createTrace(ec, fixtureId, barcode2d, "CREATE", "Fixture created", asString(data.get("operatorPartyId")));

            return toFixture(row);
        } catch (Exception e) {
            logger.error("Error creating fixture", e);
            return error("INTERNAL_ERROR", "Failed to create fixture: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Applies a partial update: only keys present in the payload are touched, and a key present
     * with a null or blank value clears optional fields. Every check returns before update() is
     * reached, so a refused request writes nothing. The uniqueness checks exclude this fixture's
     * own row, so resending its current code or barcode is allowed.
     */
    public Map<String, Object> updateFixture(String fixtureId, Map<String, Object> payload) {
        if (isBlank(fixtureId)) {
            return error("VALIDATION_ERROR", "fixtureId is required");
        }
        Map<String, Object> data = payload == null ? Map.of() : payload;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue row = ec.getEntity().find(FIXTURE_ENTITY).condition("fixtureId", fixtureId).one();
            if (row == null) {
                return error("RESOURCE_NOT_FOUND", "Tool fixture not found: " + fixtureId);
            }

            if (data.containsKey("fixtureCode")) {
                String fixtureCode = asString(data.get("fixtureCode"));
                if (isBlank(fixtureCode)) {
                    return error("VALIDATION_ERROR", "fixtureCode cannot be empty");
                }
                if (existsByField(ec, FIXTURE_ENTITY, "fixtureCode", fixtureCode, fixtureId, "fixtureId")) {
                    return error("DUPLICATE_ERROR", "fixtureCode already exists: " + fixtureCode);
                }
                row.set("fixtureCode", fixtureCode);
            }
            if (data.containsKey("fixtureName")) {
                String fixtureName = asString(data.get("fixtureName"));
                if (isBlank(fixtureName)) {
                    return error("VALIDATION_ERROR", "fixtureName cannot be empty");
                }
                row.set("fixtureName", fixtureName);
            }
            if (data.containsKey("barcode2d")) {
                String barcode2d = asString(data.get("barcode2d"));
                if (!isBlank(barcode2d) && existsByField(ec, FIXTURE_ENTITY, "barcode2d", barcode2d, fixtureId, "fixtureId")) {
                    return error("DUPLICATE_ERROR", "barcode2d already exists: " + barcode2d);
                }
                row.set("barcode2d", barcode2d);
            }
            if (data.containsKey("fixtureCategory")) row.set("fixtureCategory", asString(data.get("fixtureCategory")));
            if (data.containsKey("deptPartyId")) row.set("deptPartyId", asString(data.get("deptPartyId")));
            if (data.containsKey("facilityId")) row.set("facilityId", asString(data.get("facilityId")));
            if (data.containsKey("equipmentId")) row.set("equipmentId", asString(data.get("equipmentId")));
            if (data.containsKey("purchaseOrderId")) row.set("purchaseOrderId", asString(data.get("purchaseOrderId")));
            if (data.containsKey("purchaseDate")) row.set("purchaseDate", toTimestamp(data.get("purchaseDate")));
            // A cycle that is not a positive integer is stored as null here, unlike createFixture,
            // which falls back to 180.
            if (data.containsKey("calibrationCycleDays")) row.set("calibrationCycleDays", toPositiveInt(data.get("calibrationCycleDays"), null));
            if (data.containsKey("lastCalibrationDate")) row.set("lastCalibrationDate", toTimestamp(data.get("lastCalibrationDate")));
            if (data.containsKey("nextCalibrationDate")) row.set("nextCalibrationDate", toTimestamp(data.get("nextCalibrationDate")));
            if (data.containsKey("note")) row.set("note", asString(data.get("note")));

            // A statusId key that is present but blank normalizes to null, fails the whitelist and
            // returns a VALIDATION_ERROR naming null as the status.
            if (data.containsKey("statusId")) {
                String status = normalizeFixtureStatus(data.get("statusId"));
                if (!FIXTURE_STATUSES.contains(status)) {
                    return error("VALIDATION_ERROR", "Unsupported fixture status: " + status);
                }
                String current = normalizeFixtureStatus(row.getNoCheckSimple("statusId"));
                // Scrapped is a one-way status: a scrapped fixture may be set to scrapped again
                // but not moved to any other status.
                if (FIXTURE_SCRAPPED.equals(current) && !FIXTURE_SCRAPPED.equals(status)) {
                    return error("FORBIDDEN", "Scrapped fixture cannot switch to other status");
                }
                row.set("statusId", status);
            }

            row.set("updatedDate", now());
            row.update();
            return toFixture(row);
        } catch (Exception e) {
            logger.error("Error updating fixture {}", fixtureId, e);
            return error("INTERNAL_ERROR", "Failed to update fixture: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Sets a fixture's status directly without consulting borrows, repairs or calibrations, so the
     * next syncFixtureStatus call may replace it with a derived value. The input is validated
     * before a context is opened, and the same scrapped rule as updateFixture applies.
     */
    public Map<String, Object> changeFixtureStatus(String fixtureId, String newStatus) {
        if (isBlank(fixtureId)) {
            return error("VALIDATION_ERROR", "fixtureId is required");
        }
        String status = normalizeFixtureStatus(newStatus);
        if (status == null || !FIXTURE_STATUSES.contains(status)) {
            return error("VALIDATION_ERROR", "Unsupported fixture status: " + newStatus);
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue row = ec.getEntity().find(FIXTURE_ENTITY).condition("fixtureId", fixtureId).one();
            if (row == null) {
                return error("RESOURCE_NOT_FOUND", "Tool fixture not found: " + fixtureId);
            }
            String current = normalizeFixtureStatus(row.getNoCheckSimple("statusId"));
            if (FIXTURE_SCRAPPED.equals(current) && !FIXTURE_SCRAPPED.equals(status)) {
                return error("FORBIDDEN", "Scrapped fixture cannot switch to other status");
            }
            row.set("statusId", status);
            row.set("updatedDate", now());
            row.update();
            return ok("fixtureId", fixtureId, "statusId", status);
        } catch (Exception e) {
            logger.error("Error changing fixture status {}", fixtureId, e);
            return error("INTERNAL_ERROR", "Failed to change fixture status: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Deletes a fixture and all its child rows, but refuses while it has an active (borrowed or
     * overdue) borrow or an open (requested or in-progress) repair. Children are removed before
     * the master row, trace log first, and the borrow, calibration and repair history is removed
     * as well, not only the open items.
     */
    public Map<String, Object> deleteFixture(String fixtureId) {
        if (isBlank(fixtureId)) {
            return error("VALIDATION_ERROR", "fixtureId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue fixture = ec.getEntity().find(FIXTURE_ENTITY).condition("fixtureId", fixtureId).one();
            if (fixture == null) {
                return error("RESOURCE_NOT_FOUND", "Tool fixture not found: " + fixtureId);
            }

            EntityValue activeBorrow = findActiveBorrow(ec, fixtureId);
            if (activeBorrow != null) {
                return error("FORBIDDEN", "Fixture has active borrow records and cannot be deleted");
            }
            EntityValue openRepair = findOpenRepair(ec, fixtureId);
            if (openRepair != null) {
                return error("FORBIDDEN", "Fixture has open repair orders and cannot be deleted");
            }

            deleteRowsByField(ec, TRACE_ENTITY, "fixtureId", fixtureId);
            deleteRowsByField(ec, BORROW_ENTITY, "fixtureId", fixtureId);
            deleteRowsByField(ec, CALIBRATION_ENTITY, "fixtureId", fixtureId);
            deleteRowsByField(ec, REPAIR_ENTITY, "fixtureId", fixtureId);

            fixture.delete();
            return ok("fixtureId", fixtureId, "success", true);
        } catch (Exception e) {
            logger.error("Error deleting fixture {}", fixtureId, e);
            return error("INTERNAL_ERROR", "Failed to delete fixture: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Pages borrow records, optionally filtered by fixture and status, sorted by update date then
     * borrow date, both newest first. Overdue statuses are refreshed first (for one fixture, or
     * for all when fixtureId is blank) so that a filter on overdue sees records that have just
     * passed their expected return date.
     */
    public Map<String, Object> listBorrows(int pageIndex, int pageSize, String fixtureId, String statusId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safeSize = pageSize > 0 ? pageSize : 20;
            int safeIndex = Math.max(0, pageIndex);
            refreshBorrowOverdue(ec, fixtureId);

            String status = normalizeBorrowStatus(statusId);
            if (!isBlank(statusId) && !BORROW_STATUSES.contains(status)) {
                return error("VALIDATION_ERROR", "Unsupported borrow status: " + statusId);
            }

            EntityFind finder = ec.getEntity().find(BORROW_ENTITY).orderBy("-updatedDate,-borrowDate");
            if (!isBlank(fixtureId)) {
                finder.condition("fixtureId", fixtureId.trim());
            }
            if (!isBlank(status)) {
                finder.condition("statusId", status);
            }

            List<Map<String, Object>> rows = mapList(finder.list(), ToolFixtureService::toBorrow);
            return paginate(rows, safeIndex, safeSize);
        } catch (Exception e) {
            logger.error("Error listing borrows", e);
            return error("INTERNAL_ERROR", "Failed to list borrows: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Opens a borrow record for a fixture and marks the fixture as borrowed. Borrowing is refused
     * for scrapped or repairing fixtures and when an active record already exists, so a fixture
     * never has two borrowed-or-overdue records through this path. A fixture that is calibrating
     * can still be borrowed, and its status is then overwritten with borrowed.
     */
    public Map<String, Object> borrow(String fixtureId, Map<String, Object> payload) {
        if (isBlank(fixtureId)) {
            return error("VALIDATION_ERROR", "fixtureId is required");
        }
        Map<String, Object> data = payload == null ? Map.of() : payload;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue fixture = ec.getEntity().find(FIXTURE_ENTITY).condition("fixtureId", fixtureId).one();
            if (fixture == null) {
                return error("RESOURCE_NOT_FOUND", "Tool fixture not found: " + fixtureId);
            }
            String fixtureStatus = normalizeFixtureStatus(fixture.getNoCheckSimple("statusId"));
            if (FIXTURE_SCRAPPED.equals(fixtureStatus) || FIXTURE_REPAIRING.equals(fixtureStatus)) {
                return error("FORBIDDEN", "Fixture cannot be borrowed in current status: " + fixtureStatus);
            }

            if (findActiveBorrow(ec, fixtureId) != null) {
                return error("DUPLICATE_ERROR", "Fixture already borrowed: " + fixtureId);
            }

            EntityValue row = ec.getEntity().makeValue(BORROW_ENTITY);
            row.setSequencedIdPrimary();
            row.set("fixtureId", fixtureId);
            // A caller-supplied borrowNo is used as given with no duplicate check; only a
            // generated number is built from the existing rows with the same prefix.
            row.set("borrowNo", firstNonBlank(asString(data.get("borrowNo")), generateNo(ec, BORROW_ENTITY, "borrowNo", "TFB")));
            row.set("borrowPartyId", asString(data.get("borrowPartyId")));
            row.set("borrowDeptPartyId", asString(data.get("borrowDeptPartyId")));
            row.set("borrowDate", firstNonNull(toTimestamp(data.get("borrowDate")), now()));
            // expectedReturnDate may be null or unparseable, in which case refreshBorrowOverdue
            // never marks this record overdue.
            row.set("expectedReturnDate", toTimestamp(data.get("expectedReturnDate")));
            row.set("statusId", BORROW_BORROWED);
            row.set("purpose", asString(data.get("purpose")));
            row.set("note", asString(data.get("note")));
            row.set("updatedDate", now());
            row.create();

            // The fixture status is set directly here rather than through syncFixtureStatus, so no
            // repair or calibration check runs at this step.
            fixture.set("statusId", FIXTURE_BORROWED);
            fixture.set("updatedDate", now());
            fixture.update();
            createTrace(ec, fixtureId, asString(fixture.getNoCheckSimple("barcode2d")), "BORROW", "Borrowed", asString(data.get("operatorPartyId")));

            return toBorrow(row);
        } catch (Exception e) {
            logger.error("Error borrowing fixture {}", fixtureId, e);
            return error("INTERNAL_ERROR", "Failed to borrow fixture: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Marks a borrow record as returned and recomputes its fixture's status. Both borrowed and
     * overdue records can be returned; a second return of the same record is refused. returnDate
     * defaults to now when absent or unparseable, and the note is only replaced when the payload
     * carries that key.
     */
    public Map<String, Object> returnBorrow(String borrowId, Map<String, Object> payload) {
        if (isBlank(borrowId)) {
            return error("VALIDATION_ERROR", "borrowId is required");
        }
        Map<String, Object> data = payload == null ? Map.of() : payload;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue row = ec.getEntity().find(BORROW_ENTITY).condition("borrowId", borrowId).one();
            if (row == null) {
                return error("RESOURCE_NOT_FOUND", "Borrow record not found: " + borrowId);
            }

            String current = normalizeBorrowStatus(row.getNoCheckSimple("statusId"));
            if (BORROW_RETURNED.equals(current)) {
                return error("FORBIDDEN", "Borrow already returned: " + borrowId);
            }

            row.set("returnDate", firstNonNull(toTimestamp(data.get("returnDate")), now()));
            row.set("statusId", BORROW_RETURNED);
            if (data.containsKey("note")) {
                row.set("note", asString(data.get("note")));
            }
            row.set("updatedDate", now());
            row.update();

            String fixtureId = asString(row.getNoCheckSimple("fixtureId"));
            // The fixture lookup is skipped when the record has no fixtureId; in that case the
            // borrow is still updated but no status sync or trace entry happens.
            EntityValue fixture = isBlank(fixtureId) ? null : ec.getEntity().find(FIXTURE_ENTITY).condition("fixtureId", fixtureId).one();
            if (fixture != null) {
                // After the return, the fixture usually becomes available, unless an open repair,
                // an in-progress calibration or another active borrow remains for it.
                syncFixtureStatus(ec, fixture);
                createTrace(ec, fixtureId, asString(fixture.getNoCheckSimple("barcode2d")), "RETURN", "Returned", asString(data.get("operatorPartyId")));
            }

            return toBorrow(row);
        } catch (Exception e) {
            logger.error("Error returning borrow {}", borrowId, e);
            return error("INTERNAL_ERROR", "Failed to return borrow: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Pages calibration plans, optionally by fixture and status, sorted by update date then next
     * calibration date, both descending. Plans whose next date has passed are first moved to
     * overdue so the status filter and the returned statuses reflect the current time.
     */
    public Map<String, Object> listCalibrations(int pageIndex, int pageSize, String fixtureId, String statusId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safeSize = pageSize > 0 ? pageSize : 20;
            int safeIndex = Math.max(0, pageIndex);
            refreshCalibrationOverdue(ec, fixtureId);

            String status = normalizeCalibrationStatus(statusId);
            if (!isBlank(statusId) && !CALIBRATION_STATUSES.contains(status)) {
                return error("VALIDATION_ERROR", "Unsupported calibration status: " + statusId);
            }

            EntityFind finder = ec.getEntity().find(CALIBRATION_ENTITY).orderBy("-updatedDate,-nextCalibrationDate");
            if (!isBlank(fixtureId)) {
                finder.condition("fixtureId", fixtureId.trim());
            }
            if (!isBlank(status)) {
                finder.condition("statusId", status);
            }

            List<Map<String, Object>> rows = mapList(finder.list(), ToolFixtureService::toCalibration);
            return paginate(rows, safeIndex, safeSize);
        } catch (Exception e) {
            logger.error("Error listing calibrations", e);
            return error("INTERNAL_ERROR", "Failed to list calibrations: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Adds a calibration plan for an existing fixture and copies its cycle and next date onto the
     * fixture. The cycle is taken from the payload, then from the fixture, then 180 days. Without
     * a next date in the payload it is the last calibration date, or now, plus the cycle; for
     * example a last date L with a 90-day cycle gives L plus 90 days.
     */
    public Map<String, Object> createCalibration(Map<String, Object> payload) {
        Map<String, Object> data = payload == null ? Map.of() : payload;
        String fixtureId = asString(data.get("fixtureId"));
        if (isBlank(fixtureId)) {
            return error("VALIDATION_ERROR", "fixtureId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue fixture = ec.getEntity().find(FIXTURE_ENTITY).condition("fixtureId", fixtureId).one();
            if (fixture == null) {
                return error("RESOURCE_NOT_FOUND", "Tool fixture not found: " + fixtureId);
            }

            // The fallback chain is evaluated inside out, so the fixture's stored cycle is parsed
            // on every call even when the payload supplies cycleDays.
            Integer cycleDays = toPositiveInt(data.get("cycleDays"), toPositiveInt(fixture.getNoCheckSimple("calibrationCycleDays"), 180));
            Timestamp lastDate = toTimestamp(data.get("lastCalibrationDate"));
            Timestamp nextDate = toTimestamp(data.get("nextCalibrationDate"));
            if (nextDate == null) {
                nextDate = addDays(firstNonNull(lastDate, now()), cycleDays == null ? 180 : cycleDays);
            }
            String status = normalizeCalibrationStatus(data.get("statusId"));
            if (isBlank(status)) status = CALIBRATION_PLANNED;
            if (!CALIBRATION_STATUSES.contains(status)) {
                return error("VALIDATION_ERROR", "Unsupported calibration status: " + status);
            }

            EntityValue row = ec.getEntity().makeValue(CALIBRATION_ENTITY);
            row.setSequencedIdPrimary();
            row.set("fixtureId", fixtureId);
            row.set("planNo", firstNonBlank(asString(data.get("planNo")), generateNo(ec, CALIBRATION_ENTITY, "planNo", "TCP")));
            row.set("cycleDays", cycleDays);
            row.set("alertDays", toPositiveInt(data.get("alertDays"), 7));
            row.set("lastCalibrationDate", lastDate);
            row.set("nextCalibrationDate", nextDate);
            row.set("statusId", status);
            row.set("resultStatus", asString(data.get("resultStatus")));
            row.set("certificateNo", asString(data.get("certificateNo")));
            row.set("responsiblePartyId", asString(data.get("responsiblePartyId")));
            row.set("note", asString(data.get("note")));
            row.set("updatedDate", now());
            row.create();

            // These fixture fields are only persisted because syncFixtureStatus below ends with
            // fixture.update(); the lastCalibrationDate on the fixture is kept unless the payload
            // provides a new one.
            fixture.set("calibrationCycleDays", cycleDays);
            fixture.set("nextCalibrationDate", nextDate);
            if (lastDate != null) {
                fixture.set("lastCalibrationDate", lastDate);
            }
            syncFixtureStatus(ec, fixture);

            return toCalibration(row);
        } catch (Exception e) {
            logger.error("Error creating calibration", e);
            return error("INTERNAL_ERROR", "Failed to create calibration: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Records a finished calibration on a plan and rolls the plan forward. The completion time
     * defaults to now, and the next date is the payload's value or the completion time plus the
     * plan's cycle (180 days when unset). The plan is set back to planned with the new dates, so
     * one plan row is reused for every cycle rather than a new row per round.
     */
    public Map<String, Object> completeCalibration(String planId, Map<String, Object> payload) {
        if (isBlank(planId)) {
            return error("VALIDATION_ERROR", "planId is required");
        }
        Map<String, Object> data = payload == null ? Map.of() : payload;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue row = ec.getEntity().find(CALIBRATION_ENTITY).condition("planId", planId).one();
            if (row == null) {
                return error("RESOURCE_NOT_FOUND", "Calibration plan not found: " + planId);
            }

            String fixtureId = asString(row.getNoCheckSimple("fixtureId"));
            EntityValue fixture = isBlank(fixtureId) ? null : ec.getEntity().find(FIXTURE_ENTITY).condition("fixtureId", fixtureId).one();

            Timestamp completedAt = firstNonNull(toTimestamp(data.get("calibrationDate")), now());
            Integer cycleDays = toPositiveInt(row.getNoCheckSimple("cycleDays"), 180);
            // Example: completion at time C with a 30-day cycle and no nextCalibrationDate in the
            // payload gives C plus 30 days; a payload next date that fails to parse also leads to
            // this computed value.
            Timestamp nextDate = firstNonNull(
                    toTimestamp(data.get("nextCalibrationDate")),
                    addDays(completedAt, cycleDays)
            );

            row.set("lastCalibrationDate", completedAt);
            row.set("nextCalibrationDate", nextDate);
            row.set("statusId", CALIBRATION_PLANNED);
            // resultStatus is stored as given when present and defaults to PASS otherwise; no
            // check is made against a set of allowed results.
            row.set("resultStatus", firstNonBlank(asString(data.get("resultStatus")), "PASS"));
            if (data.containsKey("certificateNo")) {
                row.set("certificateNo", asString(data.get("certificateNo")));
            }
            if (data.containsKey("note")) {
                row.set("note", asString(data.get("note")));
            }
            row.set("updatedDate", now());
            row.update();

            // The fixture copy and the trace entry only happen when the plan points at an existing
            // fixture; the plan itself is updated either way.
            if (fixture != null) {
                fixture.set("lastCalibrationDate", completedAt);
                fixture.set("nextCalibrationDate", nextDate);
                fixture.set("calibrationCycleDays", cycleDays);
                syncFixtureStatus(ec, fixture);
                createTrace(ec, fixtureId, asString(fixture.getNoCheckSimple("barcode2d")), "CALIBRATION", "Calibration completed", asString(data.get("operatorPartyId")));
            }

            return ok("success", true, "planId", planId, "fixtureId", fixtureId, "nextCalibrationDate", nextDate);
        } catch (Exception e) {
            logger.error("Error completing calibration {}", planId, e);
            return error("INTERNAL_ERROR", "Failed to complete calibration: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists live calibration plans due within alertDays of now, earliest first, and labels each as
     * OVERDUE or WARNING. A negative alertDays is treated as 0, which reduces the list to plans
     * whose next date is now or earlier.
     */
    public Map<String, Object> getCalibrationAlerts(int alertDays) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safeDays = Math.max(alertDays, 0);
            refreshCalibrationOverdue(ec, null);

            Timestamp threshold = addDays(now(), safeDays);
            Timestamp now = now();
            List<Map<String, Object>> alerts = new ArrayList<>();
            int overdueCount = 0;
            int warningCount = 0;

            EntityList rows = ec.getEntity().find(CALIBRATION_ENTITY).orderBy("nextCalibrationDate").list();
            for (EntityValue row : rows) {
                String status = normalizeCalibrationStatus(row.getNoCheckSimple("statusId"));
                if (!CALIBRATION_PLANNED.equals(status)
                        && !CALIBRATION_IN_PROGRESS.equals(status)
                        && !CALIBRATION_OVERDUE.equals(status)) {
                    continue;
                }
                Timestamp nextDate = toTimestamp(row.getNoCheckSimple("nextCalibrationDate"));
                // Plans without a next date, or with one after the threshold, are left out.
                // Example with alertDays 7: a plan due in 3 days is a WARNING, one due yesterday
                // is OVERDUE, and one due in 10 days is skipped.
                if (nextDate == null || nextDate.after(threshold)) {
                    continue;
                }
                Map<String, Object> item = toCalibration(row);
                // A plan due at exactly this instant counts as OVERDUE here, although
                // refreshCalibrationOverdue uses a strict before-now test and would not yet have
                // changed its stored status.
                if (!nextDate.after(now)) {
                    item.put("alertLevel", "OVERDUE");
                    overdueCount++;
                } else {
                    item.put("alertLevel", "WARNING");
                    warningCount++;
                }
                alerts.add(item);
            }

            // ok() adds success=true; the counts are appended afterwards so they follow the data
            // list in the map's insertion order.
            Map<String, Object> result = ok("alertDays", safeDays, "data", alerts);
            result.put("totalCount", alerts.size());
            result.put("overdueCount", overdueCount);
            result.put("warningCount", warningCount);
            return result;
        } catch (Exception e) {
            logger.error("Error getting calibration alerts", e);
            return error("INTERNAL_ERROR", "Failed to get calibration alerts: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Pages repair orders, optionally by fixture and status, sorted by update date then request
     * date, both descending. Unlike the borrow and calibration listings, there is no overdue
     * refresh step, since repair orders have no time-based status.
     */
    public Map<String, Object> listRepairs(int pageIndex, int pageSize, String fixtureId, String statusId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safeSize = pageSize > 0 ? pageSize : 20;
            int safeIndex = Math.max(0, pageIndex);
            String status = normalizeRepairStatus(statusId);
            if (!isBlank(statusId) && !REPAIR_STATUSES.contains(status)) {
                return error("VALIDATION_ERROR", "Unsupported repair status: " + statusId);
            }

            EntityFind finder = ec.getEntity().find(REPAIR_ENTITY).orderBy("-updatedDate,-requestDate");
            if (!isBlank(fixtureId)) {
                finder.condition("fixtureId", fixtureId.trim());
            }
            if (!isBlank(status)) {
                finder.condition("statusId", status);
            }
            return paginate(mapList(finder.list(), ToolFixtureService::toRepair), safeIndex, safeSize);
        } catch (Exception e) {
            logger.error("Error listing repairs", e);
            return error("INTERNAL_ERROR", "Failed to list repairs: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates a repair order for a fixture that is not scrapped and then recomputes the fixture's
     * status. The order may start in any known repair status; it defaults to requested and a
     * priority of MEDIUM. An order created as requested or in progress makes the fixture repairing
     * through syncFixtureStatus, while one created as completed or cancelled does not.
     */
    public Map<String, Object> createRepair(Map<String, Object> payload) {
        Map<String, Object> data = payload == null ? Map.of() : payload;
        String fixtureId = asString(data.get("fixtureId"));
        if (isBlank(fixtureId)) {
            return error("VALIDATION_ERROR", "fixtureId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue fixture = ec.getEntity().find(FIXTURE_ENTITY).condition("fixtureId", fixtureId).one();
            if (fixture == null) {
                return error("RESOURCE_NOT_FOUND", "Tool fixture not found: " + fixtureId);
            }

            if (FIXTURE_SCRAPPED.equals(normalizeFixtureStatus(fixture.getNoCheckSimple("statusId")))) {
                return error("FORBIDDEN", "Scrapped fixture cannot create repair");
            }

            String status = normalizeRepairStatus(data.get("statusId"));
            if (isBlank(status)) status = REPAIR_REQUESTED;
            if (!REPAIR_STATUSES.contains(status)) {
                return error("VALIDATION_ERROR", "Unsupported repair status: " + status);
            }

            EntityValue row = ec.getEntity().makeValue(REPAIR_ENTITY);
            row.setSequencedIdPrimary();
            row.set("fixtureId", fixtureId);
            row.set("repairNo", firstNonBlank(asString(data.get("repairNo")), generateNo(ec, REPAIR_ENTITY, "repairNo", "TFR")));
            row.set("issueDesc", asString(data.get("issueDesc")));
            row.set("requestPartyId", asString(data.get("requestPartyId")));
            row.set("assignedPartyId", asString(data.get("assignedPartyId")));
            row.set("priority", firstNonBlank(asString(data.get("priority")), "MEDIUM"));
            row.set("statusId", status);
            row.set("requestDate", firstNonNull(toTimestamp(data.get("requestDate")), now()));
            row.set("startDate", toTimestamp(data.get("startDate")));
            row.set("completedDate", toTimestamp(data.get("completedDate")));
            // A repairCost that cannot be parsed as a number is stored as null rather than
            // refusing the request.
            row.set("repairCost", toDecimal(data.get("repairCost"), null));
            row.set("note", asString(data.get("note")));
            row.set("updatedDate", now());

            // Start and completion times are filled in when the initial status implies them and
            // the caller gave none; a completed order therefore always carries both dates.
            if ((REPAIR_IN_PROGRESS.equals(status) || REPAIR_COMPLETED.equals(status)) && row.getNoCheckSimple("startDate") == null) {
                row.set("startDate", now());
            }
            if (REPAIR_COMPLETED.equals(status) && row.getNoCheckSimple("completedDate") == null) {
                row.set("completedDate", now());
            }
            row.create();

            syncFixtureStatus(ec, fixture);
            createTrace(ec, fixtureId, asString(fixture.getNoCheckSimple("barcode2d")), "REPAIR_CREATE", "Repair created", asString(data.get("operatorPartyId")));
            return toRepair(row);
        } catch (Exception e) {
            logger.error("Error creating repair", e);
            return error("INTERNAL_ERROR", "Failed to create repair: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Moves a repair order to a new status along REPAIR_TRANSITIONS, then recomputes the fixture
     * status and logs a trace entry without an operator. Setting the status it already has is
     * always accepted, which makes repeated calls harmless. Example: requested to in progress is
     * allowed and stamps startDate, while completed to in progress is refused as FORBIDDEN.
     */
    public Map<String, Object> changeRepairStatus(String repairId, String newStatus) {
        if (isBlank(repairId)) {
            return error("VALIDATION_ERROR", "repairId is required");
        }
        String target = normalizeRepairStatus(newStatus);
        if (target == null || !REPAIR_STATUSES.contains(target)) {
            return error("VALIDATION_ERROR", "Unsupported repair status: " + newStatus);
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue row = ec.getEntity().find(REPAIR_ENTITY).condition("repairId", repairId).one();
            if (row == null) {
                return error("RESOURCE_NOT_FOUND", "Repair not found: " + repairId);
            }

            String current = normalizeRepairStatus(row.getNoCheckSimple("statusId"));
            // A stored status that is not one of the four known codes has no entry in the
            // transition map, so from it only a same-status request is accepted.
            if (!Objects.equals(current, target) && !REPAIR_TRANSITIONS.getOrDefault(current, List.of()).contains(target)) {
                return error("FORBIDDEN", "Invalid repair status transition: " + current + " -> " + target);
            }

            row.set("statusId", target);
            // Existing start and completion dates are kept; only missing ones are set, so a
            // request that jumps straight from requested to completed stamps both with the same
            // moment.
            if ((REPAIR_IN_PROGRESS.equals(target) || REPAIR_COMPLETED.equals(target)) && row.getNoCheckSimple("startDate") == null) {
                row.set("startDate", now());
            }
            if (REPAIR_COMPLETED.equals(target) && row.getNoCheckSimple("completedDate") == null) {
                row.set("completedDate", now());
            }
            row.set("updatedDate", now());
            row.update();

            String fixtureId = asString(row.getNoCheckSimple("fixtureId"));
            EntityValue fixture = isBlank(fixtureId) ? null : ec.getEntity().find(FIXTURE_ENTITY).condition("fixtureId", fixtureId).one();
            if (fixture != null) {
                syncFixtureStatus(ec, fixture);
                createTrace(ec, fixtureId, asString(fixture.getNoCheckSimple("barcode2d")), "REPAIR_STATUS", "Repair status changed", null);
            }

            return ok("repairId", repairId, "statusId", target, "success", true);
        } catch (Exception e) {
            logger.error("Error changing repair status {}", repairId, e);
            return error("INTERNAL_ERROR", "Failed to change repair status: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Looks a fixture up by its trimmed barcode and returns its details together with its active
     * borrow, its open repair and the calibration plan with the earliest next date. Each
     * successful lookup also writes a SCAN trace entry, so this read has a side effect on every
     * call.
     */
    public Map<String, Object> trackByBarcode(String barcode2d, String operatorPartyId) {
        if (isBlank(barcode2d)) {
            return error("VALIDATION_ERROR", "barcode2d is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // one() expects at most one match; barcode uniqueness is only kept by the duplicate
            // checks in createFixture and updateFixture.
            EntityValue fixture = ec.getEntity().find(FIXTURE_ENTITY).condition("barcode2d", barcode2d.trim()).one();
            if (fixture == null) {
                return error("RESOURCE_NOT_FOUND", "Tool fixture not found by barcode: " + barcode2d);
            }

            String fixtureId = asString(fixture.getNoCheckSimple("fixtureId"));
            refreshBorrowOverdue(ec, fixtureId);
            refreshCalibrationOverdue(ec, fixtureId);

            Map<String, Object> result = toFixture(fixture);
            EntityValue activeBorrow = findActiveBorrow(ec, fixtureId);
            if (activeBorrow != null) {
                result.put("activeBorrow", toBorrow(activeBorrow));
            }
            EntityValue openRepair = findOpenRepair(ec, fixtureId);
            if (openRepair != null) {
                result.put("openRepair", toRepair(openRepair));
            }
            // The plans are sorted by next date ascending and the first one is reported, whatever
            // its status; a plan with no next date may sort first, depending on how the database
            // orders nulls.
            List<Map<String, Object>> plans = mapList(ec.getEntity().find(CALIBRATION_ENTITY)
                    .condition("fixtureId", fixtureId)
                    .orderBy("nextCalibrationDate")
                    .list(), ToolFixtureService::toCalibration);
            if (!plans.isEmpty()) {
                result.put("nearestCalibrationPlan", plans.getFirst());
            }

            createTrace(ec, fixtureId, barcode2d.trim(), "SCAN", "Barcode scanned", operatorPartyId);
            return result;
        } catch (Exception e) {
            logger.error("Error tracking by barcode {}", barcode2d, e);
            return error("INTERNAL_ERROR", "Failed to track by barcode: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Computes dashboard counts over every fixture, borrow, plan and repair, after refreshing all
     * overdue statuses so the overdue counts are current. Everything is loaded and counted in
     * memory.
     */
    public Map<String, Object> getAnalytics() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            refreshBorrowOverdue(ec, null);
            refreshCalibrationOverdue(ec, null);

            EntityList fixtures = ec.getEntity().find(FIXTURE_ENTITY).list();
            EntityList borrows = ec.getEntity().find(BORROW_ENTITY).list();
            EntityList plans = ec.getEntity().find(CALIBRATION_ENTITY).list();
            EntityList repairs = ec.getEntity().find(REPAIR_ENTITY).list();

            int available = 0;
            int borrowed = 0;
            int calibrating = 0;
            int repairing = 0;
            int scrapped = 0;
            for (EntityValue row : fixtures) {
                String status = normalizeFixtureStatus(row.getNoCheckSimple("statusId"));
                // Any status other than the four named ones, including null or an unknown code, is
                // counted as available, so the five fixture counts always add up to totalFixtures.
                if (FIXTURE_BORROWED.equals(status)) borrowed++;
                else if (FIXTURE_CALIBRATING.equals(status)) calibrating++;
                else if (FIXTURE_REPAIRING.equals(status)) repairing++;
                else if (FIXTURE_SCRAPPED.equals(status)) scrapped++;
                else available++;
            }

            int activeBorrow = 0;
            int overdueBorrow = 0;
            for (EntityValue row : borrows) {
                String status = normalizeBorrowStatus(row.getNoCheckSimple("statusId"));
                // Overdue borrows are counted in both activeBorrowCount and overdueBorrowCount, so
                // the active count is never below the overdue count.
                if (BORROW_BORROWED.equals(status) || BORROW_OVERDUE.equals(status)) activeBorrow++;
                if (BORROW_OVERDUE.equals(status)) overdueBorrow++;
            }

            int dueCalibration = 0;
            int overdueCalibration = 0;
            Timestamp now = now();
            Timestamp threshold = addDays(now, 7);
            for (EntityValue row : plans) {
                String status = normalizeCalibrationStatus(row.getNoCheckSimple("statusId"));
                if (!CALIBRATION_PLANNED.equals(status)
                        && !CALIBRATION_IN_PROGRESS.equals(status)
                        && !CALIBRATION_OVERDUE.equals(status)) {
                    continue;
                }
                Timestamp next = toTimestamp(row.getNoCheckSimple("nextCalibrationDate"));
                if (next == null) continue;
                // The due window is fixed at 7 days, and an overdue plan also satisfies the due
                // test, so dueCalibrationCount includes overdueCalibrationCount. Example: one plan
                // due yesterday and one due in 5 days gives due 2 and overdue 1.
                if (!next.after(threshold)) dueCalibration++;
                if (!next.after(now)) overdueCalibration++;
            }

            int openRepair = 0;
            for (EntityValue row : repairs) {
                String status = normalizeRepairStatus(row.getNoCheckSimple("statusId"));
                if (REPAIR_REQUESTED.equals(status) || REPAIR_IN_PROGRESS.equals(status)) {
                    openRepair++;
                }
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("totalFixtures", fixtures.size());
            result.put("availableFixtures", available);
            result.put("borrowedFixtures", borrowed);
            result.put("calibratingFixtures", calibrating);
            result.put("repairingFixtures", repairing);
            result.put("scrappedFixtures", scrapped);
            result.put("activeBorrowCount", activeBorrow);
            result.put("overdueBorrowCount", overdueBorrow);
            result.put("dueCalibrationCount", dueCalibration);
            result.put("overdueCalibrationCount", overdueCalibration);
            result.put("openRepairCount", openRepair);
            return result;
        } catch (Exception e) {
            logger.error("Error getting analytics", e);
            return error("INTERNAL_ERROR", "Failed to get analytics: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Marks borrowed records whose expected return date is strictly before now as overdue, for one
     * fixture or, when fixtureId is blank, for all of them. Only records stored with exactly the
     * borrowed code are queried, so already overdue or returned records are never rewritten.
     * Records without an expected date never become overdue.
     */
    private void refreshBorrowOverdue(ExecutionContext ec, String fixtureId) {
        EntityFind finder = ec.getEntity().find(BORROW_ENTITY).condition("statusId", BORROW_BORROWED);
        if (!isBlank(fixtureId)) {
            finder.condition("fixtureId", fixtureId.trim());
        }
        EntityList rows = finder.list();
        Timestamp now = now();
        for (EntityValue row : rows) {
            Timestamp expected = toTimestamp(row.getNoCheckSimple("expectedReturnDate"));
            if (expected != null && expected.before(now)) {
                row.set("statusId", BORROW_OVERDUE);
                row.set("updatedDate", now);
                row.update();
            }
        }
    }

    /**
     * Moves live calibration plans whose next date is strictly before now to overdue, for one
     * fixture or, with a blank fixtureId, for every plan. Status is compared after normalization,
     * so this loads all plans for the scope and filters in memory. Plans already overdue are not
     * rewritten.
     */
    private void refreshCalibrationOverdue(ExecutionContext ec, String fixtureId) {
        EntityFind finder = ec.getEntity().find(CALIBRATION_ENTITY);
        if (!isBlank(fixtureId)) {
            finder.condition("fixtureId", fixtureId.trim());
        }
        EntityList rows = finder.list();
        Timestamp now = now();
        for (EntityValue row : rows) {
            String status = normalizeCalibrationStatus(row.getNoCheckSimple("statusId"));
            if (!CALIBRATION_PLANNED.equals(status)
                    && !CALIBRATION_IN_PROGRESS.equals(status)
                    && !CALIBRATION_OVERDUE.equals(status)) {
                continue;
            }
            Timestamp next = toTimestamp(row.getNoCheckSimple("nextCalibrationDate"));
            if (next != null && next.before(now) && !CALIBRATION_OVERDUE.equals(status)) {
                row.set("statusId", CALIBRATION_OVERDUE);
                row.set("updatedDate", now);
                row.update();
            }
        }
    }

    /**
     * Recomputes a fixture's status from its child rows and saves it, with a fixed precedence: an
     * open repair gives repairing, else an in-progress calibration gives calibrating, else an
     * active borrow gives borrowed, else available. A scrapped fixture is never changed. Because
     * it always calls update(), callers rely on it to persist other fixture fields they set just
     * before.
     */
    private void syncFixtureStatus(ExecutionContext ec, EntityValue fixture) {
        if (fixture == null) return;
        String fixtureId = asString(fixture.getNoCheckSimple("fixtureId"));
        if (isBlank(fixtureId)) return;
        String current = normalizeFixtureStatus(fixture.getNoCheckSimple("statusId"));
        if (FIXTURE_SCRAPPED.equals(current)) {
            return;
        }

        if (findOpenRepair(ec, fixtureId) != null) {
            fixture.set("statusId", FIXTURE_REPAIRING);
        } else if (hasInProgressCalibration(ec, fixtureId)) {
            fixture.set("statusId", FIXTURE_CALIBRATING);
        } else if (findActiveBorrow(ec, fixtureId) != null) {
            fixture.set("statusId", FIXTURE_BORROWED);
        } else {
            fixture.set("statusId", FIXTURE_AVAILABLE);
        }
        fixture.set("updatedDate", now());
        fixture.update();
    }

    /**
     * Loads all plans of the fixture and reports whether any normalizes to in progress; an empty
     * result gives false.
     */
    private boolean hasInProgressCalibration(ExecutionContext ec, String fixtureId) {
        EntityList rows = ec.getEntity().find(CALIBRATION_ENTITY)
                .condition("fixtureId", fixtureId)
                .list();
        for (EntityValue row : rows) {
            if (CALIBRATION_IN_PROGRESS.equals(normalizeCalibrationStatus(row.getNoCheckSimple("statusId")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the most recently updated borrow record of the fixture that is borrowed or overdue,
     * or null when none is active; returned records are skipped.
     */
    private EntityValue findActiveBorrow(ExecutionContext ec, String fixtureId) {
        EntityList rows = ec.getEntity().find(BORROW_ENTITY)
                .condition("fixtureId", fixtureId)
                .orderBy("-updatedDate")
                .list();
        for (EntityValue row : rows) {
            String status = normalizeBorrowStatus(row.getNoCheckSimple("statusId"));
            if (BORROW_BORROWED.equals(status) || BORROW_OVERDUE.equals(status)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns the most recently updated repair order of the fixture that is requested or in
     * progress, or null; completed and cancelled orders do not count as open.
     */
    private EntityValue findOpenRepair(ExecutionContext ec, String fixtureId) {
        EntityList rows = ec.getEntity().find(REPAIR_ENTITY)
                .condition("fixtureId", fixtureId)
                .orderBy("-updatedDate")
                .list();
        for (EntityValue row : rows) {
            String status = normalizeRepairStatus(row.getNoCheckSimple("statusId"));
            if (REPAIR_REQUESTED.equals(status) || REPAIR_IN_PROGRESS.equals(status)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Creates the first calibration plan for a fixture with a 7-day alert window, but only when
     * the fixture has no plan at all and the cycle is a positive number of days. The caller's
     * dates are stored as given, so the plan starts with the same next date as the fixture row.
     */
    private void ensureCalibrationPlan(ExecutionContext ec, String fixtureId, Integer cycleDays, Timestamp lastCalibrationDate, Timestamp nextCalibrationDate, String responsiblePartyId) {
        if (isBlank(fixtureId) || cycleDays == null || cycleDays <= 0) {
            return;
        }
        EntityList exists = ec.getEntity().find(CALIBRATION_ENTITY)
                .condition("fixtureId", fixtureId)
                .list();
        if (!exists.isEmpty()) {
            return;
        }
        EntityValue row = ec.getEntity().makeValue(CALIBRATION_ENTITY);
        row.setSequencedIdPrimary();
        row.set("fixtureId", fixtureId);
        row.set("planNo", generateNo(ec, CALIBRATION_ENTITY, "planNo", "TCP"));
        row.set("cycleDays", cycleDays);
        row.set("alertDays", 7);
        row.set("lastCalibrationDate", lastCalibrationDate);
        row.set("nextCalibrationDate", nextCalibrationDate);
        row.set("statusId", CALIBRATION_PLANNED);
        row.set("responsiblePartyId", responsiblePartyId);
        row.set("updatedDate", now());
        row.create();
    }

    /**
     * Appends one trace log row stamped with the current time; the barcode is copied onto the row
     * so the log keeps the barcode used at the time of the event.
     */
    private void createTrace(ExecutionContext ec, String fixtureId, String barcode2d, String eventType, String note, String operatorPartyId) {
        EntityValue trace = ec.getEntity().makeValue(TRACE_ENTITY);
        trace.setSequencedIdPrimary();
        trace.set("fixtureId", fixtureId);
        trace.set("barcode2d", barcode2d);
        trace.set("eventType", eventType);
        trace.set("eventDate", now());
        trace.set("operatorPartyId", operatorPartyId);
        trace.set("note", note);
        trace.create();
    }

    /**
     * Deletes every row of the entity whose field equals the value, one row at a time; any blank
     * argument makes it do nothing, which keeps a missing id from matching a wide set of rows.
     */
    private void deleteRowsByField(ExecutionContext ec, String entityName, String fieldName, String fieldValue) {
        if (isBlank(entityName) || isBlank(fieldName) || isBlank(fieldValue)) {
            return;
        }
        EntityList rows = ec.getEntity().find(entityName).condition(fieldName, fieldValue).list();
        for (EntityValue row : rows) {
            row.delete();
        }
    }

    /**
     * Builds a number of the form prefix, dash, today's date as yyyyMMdd, dash, then a sequence
     * padded to four digits. It queries existing values starting with that prefix and lets
     * GeneratedNumberSupport pick the next sequence from them. Example: with prefix TFB and a
     * returned sequence of 7, the result ends in -0007; a sequence of 12345 is printed in full, as
     * %04d only sets a minimum width.
     */
    private static String generateNo(ExecutionContext ec, String entityName, String fieldName, String prefix) {
        String valuePrefix = prefix + "-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        // The sequence is derived from rows already stored, so two calls in the same day that run
        // before either row is created can compute the same value.
        int seq = GeneratedNumberSupport.nextNumber(ec.getEntity().find(entityName)
                .condition(fieldName, "like", valuePrefix + "%")
                .list(), fieldName, valuePrefix);
        return valuePrefix + String.format("%04d", seq);
    }

    /**
     * Reports whether another row already holds the value in the given field. A blank value is
     * never a duplicate. With no excludeId any match counts; with one, a match counts only when
     * its id differs, so a fixture's own code does not block its update. The value is trimmed
     * before the query.
     */
    private static boolean existsByField(ExecutionContext ec, String entityName, String fieldName, String fieldValue,
                                         String excludeId, String idField) {
        if (isBlank(fieldValue)) {
            return false;
        }
        EntityList rows = ec.getEntity().find(entityName).condition(fieldName, fieldValue.trim()).list();
        if (rows.isEmpty()) {
            return false;
        }
        if (isBlank(excludeId)) {
            return true;
        }
        for (EntityValue row : rows) {
            String currentId = asString(row.getNoCheckSimple(idField));
            if (!Objects.equals(excludeId, currentId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the fixture fields into an insertion-ordered map; the values are returned in their
     * stored types, with no formatting of dates or numbers.
     */
    private static Map<String, Object> toFixture(EntityValue row) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("fixtureId", row.getNoCheckSimple("fixtureId"));
        result.put("fixtureCode", row.getNoCheckSimple("fixtureCode"));
        result.put("fixtureName", row.getNoCheckSimple("fixtureName"));
        result.put("fixtureCategory", row.getNoCheckSimple("fixtureCategory"));
        result.put("barcode2d", row.getNoCheckSimple("barcode2d"));
        result.put("deptPartyId", row.getNoCheckSimple("deptPartyId"));
        result.put("facilityId", row.getNoCheckSimple("facilityId"));
        result.put("equipmentId", row.getNoCheckSimple("equipmentId"));
        result.put("purchaseOrderId", row.getNoCheckSimple("purchaseOrderId"));
        result.put("statusId", row.getNoCheckSimple("statusId"));
        result.put("calibrationCycleDays", row.getNoCheckSimple("calibrationCycleDays"));
        result.put("lastCalibrationDate", row.getNoCheckSimple("lastCalibrationDate"));
        result.put("nextCalibrationDate", row.getNoCheckSimple("nextCalibrationDate"));
        result.put("purchaseDate", row.getNoCheckSimple("purchaseDate"));
        result.put("note", row.getNoCheckSimple("note"));
        result.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return result;
    }

    /**
     * Converts a borrow row to a response map in a fixed key order; returnDate stays null until
     * returnBorrow sets it.
     */
    private static Map<String, Object> toBorrow(EntityValue row) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("borrowId", row.getNoCheckSimple("borrowId"));
        result.put("fixtureId", row.getNoCheckSimple("fixtureId"));
        result.put("borrowNo", row.getNoCheckSimple("borrowNo"));
        result.put("borrowPartyId", row.getNoCheckSimple("borrowPartyId"));
        result.put("borrowDeptPartyId", row.getNoCheckSimple("borrowDeptPartyId"));
        result.put("borrowDate", row.getNoCheckSimple("borrowDate"));
        result.put("expectedReturnDate", row.getNoCheckSimple("expectedReturnDate"));
        result.put("returnDate", row.getNoCheckSimple("returnDate"));
        result.put("statusId", row.getNoCheckSimple("statusId"));
        result.put("purpose", row.getNoCheckSimple("purpose"));
        result.put("note", row.getNoCheckSimple("note"));
        result.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return result;
    }

    /**
     * Converts a calibration plan row to a response map; getCalibrationAlerts adds an alertLevel
     * key to the map it returns.
     */
    private static Map<String, Object> toCalibration(EntityValue row) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("planId", row.getNoCheckSimple("planId"));
        result.put("fixtureId", row.getNoCheckSimple("fixtureId"));
        result.put("planNo", row.getNoCheckSimple("planNo"));
        result.put("cycleDays", row.getNoCheckSimple("cycleDays"));
        result.put("alertDays", row.getNoCheckSimple("alertDays"));
        result.put("lastCalibrationDate", row.getNoCheckSimple("lastCalibrationDate"));
        result.put("nextCalibrationDate", row.getNoCheckSimple("nextCalibrationDate"));
        result.put("statusId", row.getNoCheckSimple("statusId"));
        result.put("resultStatus", row.getNoCheckSimple("resultStatus"));
        result.put("certificateNo", row.getNoCheckSimple("certificateNo"));
        result.put("responsiblePartyId", row.getNoCheckSimple("responsiblePartyId"));
        result.put("note", row.getNoCheckSimple("note"));
        result.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return result;
    }

    /**
     * Converts a repair row to a response map; repairCost keeps whatever numeric type the entity
     * layer returns.
     */
    private static Map<String, Object> toRepair(EntityValue row) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("repairId", row.getNoCheckSimple("repairId"));
        result.put("fixtureId", row.getNoCheckSimple("fixtureId"));
        result.put("repairNo", row.getNoCheckSimple("repairNo"));
        result.put("issueDesc", row.getNoCheckSimple("issueDesc"));
        result.put("requestPartyId", row.getNoCheckSimple("requestPartyId"));
        result.put("assignedPartyId", row.getNoCheckSimple("assignedPartyId"));
        result.put("priority", row.getNoCheckSimple("priority"));
        result.put("statusId", row.getNoCheckSimple("statusId"));
        result.put("requestDate", row.getNoCheckSimple("requestDate"));
        result.put("startDate", row.getNoCheckSimple("startDate"));
        result.put("completedDate", row.getNoCheckSimple("completedDate"));
        result.put("repairCost", row.getNoCheckSimple("repairCost"));
        result.put("note", row.getNoCheckSimple("note"));
        result.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return result;
    }

    /**
     * Keyword match for listFixtures: a blank keyword keeps every row, otherwise the trimmed
     * keyword is matched case-insensitively as a substring of id, code, name, category, barcode or
     * department. Example: keyword " drill " matches a name "Drill Jig 3" but not a category that
     * only holds "jig".
     */
    private static boolean matchesFixtureKeyword(Map<String, Object> row, String keyword) {
        if (isBlank(keyword)) return true;
        String text = keyword.trim().toLowerCase(Locale.ROOT);
        return contains(row.get("fixtureId"), text)
                || contains(row.get("fixtureCode"), text)
                || contains(row.get("fixtureName"), text)
                || contains(row.get("fixtureCategory"), text)
                || contains(row.get("barcode2d"), text)
                || contains(row.get("deptPartyId"), text);
    }

    /**
     * Null fields never match; other values are compared through their string form in lower case,
     * using the root locale so the result does not depend on the server's language.
     */
    private static boolean contains(Object value, String keyword) {
        return value != null && String.valueOf(value).toLowerCase(Locale.ROOT).contains(keyword);
    }

    /**
     * Cuts one page out of an in-memory list and reports the totals. Example: 45 rows with
     * pageSize 20 give 3 total pages; pageIndex 2 returns rows 40 to 44, and pageIndex 3 starts at
     * 60, past the end, and returns an empty list. The returned page is a subList view of the
     * input list.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> rows, int pageIndex, int pageSize) {
        int totalCount = rows.size();
        int totalPages = totalCount == 0 ? 0 : (int) Math.ceil((double) totalCount / pageSize);
        int offset = pageIndex * pageSize;
        int end = Math.min(offset + pageSize, totalCount);
        List<Map<String, Object>> pageData = offset >= totalCount ? new ArrayList<>() : rows.subList(offset, end);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Applies the mapper to every row in order; an empty EntityList gives an empty, mutable list.
     */
    private static List<Map<String, Object>> mapList(EntityList rows, RowMapper mapper) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (EntityValue row : rows) {
            out.add(mapper.map(row));
        }
        return out;
    }

    /**
     * Maps a status input to a stored fixture code: English words match case-insensitively, each
     * alternate label must match exactly, and blank gives null. Any other input comes back trimmed
     * but unchanged, so a stored code such as TfmAvailable passes through and is accepted, while
     * an unknown word fails the whitelist check in the caller.
     */
    private static String normalizeFixtureStatus(Object raw) {
        String value = asString(raw);
        if (isBlank(value)) return null;
        String upper = value.toUpperCase(Locale.ROOT);
        if ("AVAILABLE".equals(upper) || "\u53ef\u7528".equals(value)) return FIXTURE_AVAILABLE;
        if ("BORROWED".equals(upper) || "\u501f\u51fa".equals(value)) return FIXTURE_BORROWED;
        if ("CALIBRATING".equals(upper) || "\u6821\u51c6\u4e2d".equals(value)) return FIXTURE_CALIBRATING;
        if ("REPAIRING".equals(upper) || "\u7ef4\u4fee\u4e2d".equals(value)) return FIXTURE_REPAIRING;
        if ("SCRAPPED".equals(upper) || "\u62a5\u5e9f".equals(value)) return FIXTURE_SCRAPPED;
        return value;
    }

    /**
     * Same mapping scheme for borrow statuses; an input of OVERDUE becomes the borrow overdue code
     * here, while the calibration helper maps the same word to its own code.
     */
    private static String normalizeBorrowStatus(Object raw) {
        String value = asString(raw);
        if (isBlank(value)) return null;
        String upper = value.toUpperCase(Locale.ROOT);
        if ("BORROWED".equals(upper) || "\u501f\u51fa".equals(value)) return BORROW_BORROWED;
        if ("RETURNED".equals(upper) || "\u5f52\u8fd8".equals(value)) return BORROW_RETURNED;
        if ("OVERDUE".equals(upper) || "\u903e\u671f".equals(value)) return BORROW_OVERDUE;
        return value;
    }

    /**
     * Maps calibration status inputs; both IN_PROGRESS and IN-PROGRESS are accepted for the
     * in-progress code, and unmapped values are returned trimmed for the caller to validate.
     */
    private static String normalizeCalibrationStatus(Object raw) {
        String value = asString(raw);
        if (isBlank(value)) return null;
        String upper = value.toUpperCase(Locale.ROOT);
        if ("PLANNED".equals(upper) || "\u8ba1\u5212".equals(value)) return CALIBRATION_PLANNED;
        if ("IN_PROGRESS".equals(upper) || "IN-PROGRESS".equals(upper) || "\u6267\u884c\u4e2d".equals(value)) return CALIBRATION_IN_PROGRESS;
        if ("OVERDUE".equals(upper) || "\u903e\u671f".equals(value)) return CALIBRATION_OVERDUE;
        return value;
    }

    /**
     * Maps repair status inputs with the same rules; IN_PROGRESS here gives the repair in-progress
     * code, so the meaning of that word depends on which helper is called.
     */
    private static String normalizeRepairStatus(Object raw) {
        String value = asString(raw);
        if (isBlank(value)) return null;
        String upper = value.toUpperCase(Locale.ROOT);
        if ("REQUESTED".equals(upper) || "\u5df2\u7533\u8bf7".equals(value)) return REPAIR_REQUESTED;
        if ("IN_PROGRESS".equals(upper) || "IN-PROGRESS".equals(upper) || "\u7ef4\u4fee\u4e2d".equals(value)) return REPAIR_IN_PROGRESS;
        if ("COMPLETED".equals(upper) || "\u5df2\u5b8c\u6210".equals(value)) return REPAIR_COMPLETED;
        if ("CANCELLED".equals(upper) || "\u5df2\u53d6\u6d88".equals(value)) return REPAIR_CANCELLED;
        return value;
    }

    /**
     * Converts any object to trimmed text and turns an empty result into null, so callers treat
     * missing, null and whitespace-only input the same way.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Accepts a Timestamp as is, converts any Date by its millisecond value, and parses text in
     * the JDBC timestamp format after filling in missing parts. Every T becomes a space, a
     * 10-character date gains midnight, and a 16-character date and minute gains zero seconds.
     * Text that still does not parse yields null rather than an error, so callers fall back to
     * their defaults.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp ts) return ts;
        if (raw instanceof Date date) return new Timestamp(date.getTime());
        String text = String.valueOf(raw).trim();
        if (text.isEmpty()) return null;
        text = text.replace("T", " ");
        if (text.length() == 10) {
            text = text + " 00:00:00";
        }
        if (text.length() == 16) {
            text = text + ":00";
        }
        try {
            return Timestamp.valueOf(text);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Adds calendar days in the JVM's default time zone, keeping the time of day; a null base
     * counts from now. A negative count moves the date back.
     */
    private static Timestamp addDays(Timestamp base, int days) {
        Timestamp safe = base == null ? now() : base;
        return Timestamp.valueOf(safe.toLocalDateTime().plusDays(days));
    }

    private static Timestamp firstNonNull(Timestamp first, Timestamp second) {
        return first == null ? second : first;
    }

    /**
     * Parses a money value: BigDecimal is kept, other numbers pass through their double value, and
     * blank or unparseable text returns the default. A float such as 0.1f therefore becomes its
     * double expansion rather than exactly 0.1.
     */
    private static BigDecimal toDecimal(Object raw, BigDecimal defaultValue) {
        if (raw == null) return defaultValue;
        if (raw instanceof BigDecimal decimal) return decimal;
        if (raw instanceof Number number) return BigDecimal.valueOf(number.doubleValue());
        try {
            String text = String.valueOf(raw).trim();
            if (text.isEmpty()) return defaultValue;
            return new BigDecimal(text);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns a positive int or the default. Numbers are truncated, so 2.9 gives 2 and 0.5 gives
     * 0, which then falls back to the default; text must be a plain integer, so "12" gives 12
     * while "12.0", "-3" or "abc" all give the default.
     */
    private static Integer toPositiveInt(Object raw, Integer defaultValue) {
        if (raw == null) return defaultValue;
        Integer value;
        if (raw instanceof Number number) {
            value = number.intValue();
        } else {
            try {
                String text = String.valueOf(raw).trim();
                if (text.isEmpty()) return defaultValue;
                value = Integer.parseInt(text);
            } catch (Exception ignored) {
                return defaultValue;
            }
        }
        return value == null || value <= 0 ? defaultValue : value;
    }

    /**
     * Returns the first argument that is not null or whitespace only, or null when all are blank;
     * the value is returned as is, without trimming.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Current time at millisecond precision; each call reads the clock again, so two calls in one
     * method can differ slightly.
     */
    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Builds a success map from alternating key and value arguments, keeping their order, and adds
     * success=true unless a success key was passed. Example: ok("fixtureId", id, "statusId", s)
     * yields three entries, the last being success=true.
     */
    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            out.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        out.putIfAbsent("success", true);
        return out;
    }

    /**
     * Every error response has the same three keys; callers tell it apart from a result by the
     * error flag, as successful maps never carry that key.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> out = new HashMap<>();
        out.put("error", true);
        out.put("errorCode", code);
        out.put("errorMessage", message);
        return out;
    }

    /**
     * Lets the private to* converters be passed as method references to mapList.
     */
    @FunctionalInterface
    private interface RowMapper {
        Map<String, Object> map(EntityValue row);
    }
}
