/*
 * Reads one record of a fixed set of business record types from the entity layer for a caller, and
 * returns either a granted read with a filtered, normalised field map or a denial that carries
 * only a decision reference. A static table gives each type its entity, key field, allowed fields,
 * fixed extra conditions, viewer and route target. authorizeAndRead looks up the type and checks
 * that the caller is the context's active user. It then queries by key plus the fixed conditions,
 * copies the allowed non-null fields through stableValue, and picks a version from the first date
 * or revision field that is present. Every failing path returns the same kind of denied result.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;

public class CyronoBusinessRecordEvidenceSourcePort implements BusinessRecordEvidenceSourcePort {
    /**
     * Immutable table keyed by record type, looked up only after trimming, so unknown types are
     * denied rather than rejected with an error. allowedFields both limits which columns leave the
     * entity and fixes their order in the projection. "project" and "project-task" share one
     * entity and key field. Only their required workEffortTypeEnumId condition stops a task id
     * from being read as a project, or a project id as a task. Map.of rejects duplicate keys, so
     * adding an entry under an existing type name fails when the class loads.
     */
    private static final Map<String, RecordDefinition> RECORDS = Map.of(
            "purchase-order", new RecordDefinition(
                    "mantle.order.OrderHeader",
                    "orderId",
                    List.of(
                            "orderId",
                            "orderName",
                            "statusId",
                            "parentOrderId",
                            "currencyUomId",
                            "grandTotal",
                            "placedDate",
                            "entryDate"
                    ),
                    Map.of(),
                    "business-record",
                    "magicball://business-suite/procurement/orders"
            ),
            "receipt-qc", new RecordDefinition(
                    "cyrono.api.ProcurementReceiptQc",
                    "receiptQcId",
                    List.of(
                            "receiptQcId",
                            "orderId",
                            "orderItemSeqId",
                            "productId",
                            "supplierPartyId",
                            "receivedQty",
                            "qcStatusId",
                            "inspectionResult",
                            "holdFlag",
                            "inspectorPartyId",
                            "receivedDate",
                            "updatedDate"
                    ),
                    Map.of(),
                    "business-record",
                    "magicball://business-suite/procurement/receipt-qc"
            ),
            "invoice", new RecordDefinition(
                    "mantle.account.invoice.Invoice",
                    "invoiceId",
                    List.of(
                            "invoiceId",
                            "invoiceTypeEnumId",
                            "fromPartyId",
                            "toPartyId",
                            "statusId",
                            "invoiceDate",
                            "currencyUomId",
                            "invoiceTotal",
                            "description"
                    ),
                    Map.of(),
                    "business-record",
                    "magicball://business-suite/accounting/invoices"
            ),
            "three-way-match", new RecordDefinition(
                    "cyrono.api.ProcurementThreeWayMatch",
                    "matchId",
                    List.of(
                            "matchId",
                            "invoiceId",
                            "orderId",
                            "supplierPartyId",
                            "invoiceTotal",
                            "orderTotal",
                            "receivedQty",
                            "invoiceQty",
                            "priceMatched",
                            "quantityMatched",
                            "matchStatus",
                            "differenceAmount",
                            "reportText",
                            "matchedDate",
                            "updatedDate"
                    ),
                    Map.of(),
                    "business-record",
                    "magicball://business-suite/procurement/three-way-match"
            ),
            "project", new RecordDefinition(
                    "mantle.work.effort.WorkEffort",
                    "workEffortId",
                    List.of(
                            "workEffortId",
                            "workEffortName",
                            "workEffortTypeEnumId",
                            "purposeEnumId",
                            "statusId",
                            "ownerPartyId",
                            "percentComplete",
                            "estimatedStartDate",
                            "estimatedCompletionDate",
                            "actualStartDate",
                            "actualCompletionDate",
                            "revisionNumber",
                            "lastUpdatedStamp"
                    ),
                    Map.of("workEffortTypeEnumId", "WetProject"),
                    "business-record",
                    "cyrono://hivemind/admin-project"
            ),
            "project-task", new RecordDefinition(
                    "mantle.work.effort.WorkEffort",
                    "workEffortId",
                    List.of(
                            "workEffortId",
                            "workEffortName",
                            "workEffortTypeEnumId",
                            "purposeEnumId",
                            "statusId",
                            "parentWorkEffortId",
                            "rootWorkEffortId",
                            "ownerPartyId",
                            "priority",
                            "percentComplete",
                            "estimatedStartDate",
                            "estimatedCompletionDate",
                            "actualStartDate",
                            "actualCompletionDate",
                            "estimatedWorkTime",
                            "remainingWorkTime",
                            "actualWorkTime",
                            "revisionNumber",
                            "lastUpdatedStamp"
                    ),
                    Map.of("workEffortTypeEnumId", "WetTask"),
                    "business-record",
                    "cyrono://hivemind/execution-task"
            )
    );

    /**
     * The type is trimmed before lookup, so " invoice " is supported, while null becomes "" and
     * returns false; this matches the lookup that authorizeAndRead performs.
     */
    public static boolean supports(String recordType) {
        return RECORDS.containsKey(text(recordType));
    }

    @Override
    public BusinessRecord authorizeAndRead(ExecutionContext ec, String applicationPrincipalId, String recordType, String recordId) {
        // The reference is created before any check, so every result, granted or denied, carries a
        // fresh reference, and two reads of the same record get different ones.
        String decisionRef = "authz://business-record-read/" + UUID.randomUUID();
        String normalizedType = text(recordType);
        String normalizedId = text(recordId);
        RecordDefinition definition = RECORDS.get(normalizedType);
        // A null context, unknown type or blank id is denied before any query is built.
        if (ec == null || definition == null || normalizedId.isEmpty()) {
            return denied(decisionRef);
        }
        // The requesting principal must be the user active in the execution context
        String callerUserId = text(applicationPrincipalId);
        // Both ids are trimmed before comparing, so surrounding whitespace on either side does not
        // cause a mismatch.
        String activeUserId = text(ec.getUser().getUserId());
        if (!callerUserId.equals(activeUserId)) {
            return denied(decisionRef);
        }
        // Any exception thrown while building or running the query, or while reading fields,
        // becomes a plain denial, and its cause is dropped.
        try {
            EntityFind find = ec.getEntity().find(definition.entityName()).condition(definition.primaryKey(), normalizedId);
            // Each required condition is added alongside the key condition. For a project lookup
            // this adds workEffortTypeEnumId = WetProject, so a task row with the same id returns
            // null and is denied exactly like a missing id.
            for (Map.Entry<String, String> condition : definition.requiredConditions().entrySet()) {
                find = find.condition(condition.getKey(), condition.getValue());
            }
            EntityValue value = find.one();
            // A missing row and a row excluded by a condition both end here, so the caller cannot
            // tell "does not exist" from "not readable".
            if (value == null) {
                return denied(decisionRef);
            }
            // LinkedHashMap keeps the allowedFields order. Null fields are left out rather than
            // stored, which Map.copyOf below requires because it rejects null values.
            Map<String, Object> projection = new LinkedHashMap<>();
            for (String field : definition.allowedFields()) {
                Object fieldValue = value.getNoCheckSimple(field);
                if (fieldValue != null) {
                    projection.put(field, stableValue(fieldValue));
                }
            }
            // Candidates are tried in this order, and the projected values are already normalised,
            // so timestamps appear as instant strings. An invoice has none of the first six fields
            // and so uses its invoiceDate. A three-way match with updatedDate set uses that ahead
            // of matchedDate. "record-v1" is used when none is present.
            String version = firstNonBlank(
                    text(projection.get("updatedDate")),
                    text(projection.get("lastUpdatedStamp")),
                    text(projection.get("revisionNumber")),
                    text(projection.get("matchedDate")),
                    text(projection.get("receivedDate")),
                    text(projection.get("invoiceDate")),
                    text(projection.get("placedDate")),
                    "record-v1"
            );
            // For type "invoice" and id "INV1" this gives the key "entity-record-invoice-INV1" and
            // the title "invoice INV1". Map.copyOf hands out an unmodifiable projection.
            return new BusinessRecord(
                    true,
                    "entity-record-" + normalizedType + "-" + normalizedId,
                    normalizedType,
                    normalizedId,
                    version,
                    normalizedType + " " + normalizedId,
                    Map.copyOf(projection),
                    definition.viewer(),
                    definition.routeTarget(),
                    decisionRef
            );
        } catch (Exception ignored) {
            return denied(decisionRef);
        }
    }

    /**
     * Every field is empty and no data is included, so denials for an unknown type, a user
     * mismatch, a missing row or an exception all look identical apart from decisionRef.
     */
    private static BusinessRecord denied(String decisionRef) {
        return new BusinessRecord(false, "", "", "", "", "", Map.of(), "", "", decisionRef);
    }

    /**
     * Timestamp is tested before Date because it is a subclass of java.util.Date. Both become
     * ISO-8601 UTC instant strings, numbers and booleans keep their type, and anything else
     * becomes its String.valueOf text.
     */
    private static Object stableValue(Object value) {
        if (value instanceof Timestamp timestamp) {
            return timestamp.toInstant().toString();
        }
        if (value instanceof Date date) {
            return date.toInstant().toString();
        }
        if (value instanceof Instant instant) {
            return instant.toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return String.valueOf(value);
    }

    /**
     * Returns the first value that is non-empty after trimming, already trimmed. The final literal
     * argument in authorizeAndRead means the "" fallback is never reached there.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (!text(value).isEmpty()) {
                return text(value);
            }
        }
        return "";
    }

    /**
     * Null becomes "" and anything else is converted with String.valueOf and trimmed, so callers
     * can use isEmpty and equals without null checks.
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Per-type settings. requiredConditions are equality conditions applied together with the key
     * condition, and viewer and routeTarget are passed through unchanged to a granted record.
     */
    private record RecordDefinition(
            String entityName,
            String primaryKey,
            List<String> allowedFields,
            Map<String, String> requiredConditions,
            String viewer,
            String routeTarget
    ) {
    }
}
