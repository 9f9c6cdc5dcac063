/*
 * Serves read-only list pages for returns, invoices, payments and GL accounts. The first three
 * delegate the query to ReturnService or InvoiceService. Unless the delegate's map has an error
 * key, they then add the authority entity name, a readOnly flag and status, transition or
 * enumeration options. Each reference lookup opens its own execution context with authorization
 * disabled and restores and destroys it in finally. GL accounts are read directly, then filtered
 * and paged in memory.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public class CommercialFinanceReadService {

    private final ExecutionContextFactory ecf;
    private final ReturnService returns;
    private final InvoiceService invoices;

    public CommercialFinanceReadService(ExecutionContextFactory ecf, ReturnService returns, InvoiceService invoices) {
        this.ecf = ecf;
        this.returns = returns;
        this.invoices = invoices;
    }

    public Map<String, Object> listReturns(int pageIndex, int pageSize, String statusId, String searchKeyword) {
        // The delegate's map is copied into a new map and an error result is returned unchanged;
        // the page index is passed as given while the size is clamped to 1..100.
        Map<String, Object> result = new LinkedHashMap<>(returns.getReturns(pageIndex, bounded(pageSize), statusId, searchKeyword));
        if (result.containsKey("error")) return result;
        sourceEnvelope(result, "mantle.order.return.ReturnHeader");
        result.put("statusOptions", referenceStatusItems("Return"));
        result.put("statusTransitions", referenceTransitions("Return"));
        result.put("returnReasonOptions", referenceEnumerations("ReturnReason"));
        return result;
    }

    public Map<String, Object> listInvoices(int pageIndex, int pageSize, String statusId,
                                            String invoiceTypeEnumId, String fromPartyId, String toPartyId,
                                            String searchKeyword) {
        // The page index is floored at 0 and the size clamped to 1..100 before delegating.
        Map<String, Object> result = new LinkedHashMap<>(invoices.listInvoices(Math.max(0, pageIndex), bounded(pageSize),
                statusId, invoiceTypeEnumId, fromPartyId, toPartyId, searchKeyword));
        if (!result.containsKey("error")) {
            sourceEnvelope(result, "mantle.account.invoice.Invoice");
            result.put("statusOptions", referenceStatusItems("Invoice"));
            result.put("invoiceTypeOptions", referenceEnumerations("InvoiceType"));
        }
        return result;
    }

    public Map<String, Object> listPayments(int pageIndex, int pageSize, String statusId,
                                            String paymentTypeEnumId, String fromPartyId, String toPartyId,
                                            String searchKeyword) {
        Map<String, Object> result = new LinkedHashMap<>(invoices.listPayments(Math.max(0, pageIndex), bounded(pageSize),
                statusId, paymentTypeEnumId, fromPartyId, toPartyId, searchKeyword));
        if (!result.containsKey("error")) {
            sourceEnvelope(result, "mantle.account.payment.Payment");
            result.put("statusOptions", referenceStatusItems("Payment"));
            result.put("paymentTypeOptions", referenceEnumerations("PaymentType"));
        }
        return result;
    }

    public Map<String, Object> listGlAccounts(int pageIndex, int pageSize, String glAccountTypeEnumId,
                                              String searchKeyword) {
        // Authorization stays disabled for the whole read; finally re-enables it only if
        // disableAuthz returned false, and destroys the context on every path.
        ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind find = ec.getEntity().find("mantle.ledger.account.GlAccount").orderBy("accountCode");
            if (!blank(glAccountTypeEnumId)) find.condition("glAccountTypeEnumId", glAccountTypeEnumId);
            // Every account of the requested type is loaded, ordered by accountCode, before the
            // keyword filter and paging run in memory.
            EntityList values = find.list(); List<Map<String, Object>> rows = new ArrayList<>();
            String match = text(searchKeyword).toLowerCase();
            for (EntityValue value : values) {
                String id = text(value.getNoCheckSimple("glAccountId")), code = text(value.getNoCheckSimple("accountCode")),
                        name = text(value.getNoCheckSimple("accountName"));
                // The keyword matches case-insensitively anywhere in id, code and name joined by
                // spaces; for example, cash matches an account named Petty Cash, and a blank
                // keyword keeps every row.
                if (!match.isEmpty() && !(id + " " + code + " " + name).toLowerCase().contains(match)) continue;
                Map<String, Object> row = new LinkedHashMap<>(); row.put("glAccountId", id); row.put("accountCode", code);
                row.put("accountName", name); row.put("glAccountTypeEnumId", value.getNoCheckSimple("glAccountTypeEnumId"));
                row.put("parentGlAccountId", value.getNoCheckSimple("parentGlAccountId")); rows.add(row);
            }
            // An exception becomes an INTERNAL_ERROR map that carries the failure message and no
            // authority or readOnly keys.
            Map<String, Object> result = paginate(rows, pageIndex, bounded(pageSize)); sourceEnvelope(result, "mantle.ledger.account.GlAccount"); return result;
        } catch (Exception failure) { return error("INTERNAL_ERROR", "Failed to list GL accounts: " + failure.getMessage()); }
        finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }

    private List<Map<String, Object>> referenceStatusItems(String statusTypeId) {
        ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz();
        try { return CyronoReferenceDataSupport.loadStatusItems(ec, statusTypeId).values(); }
        finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }

    /**
     * Statuses are loaded first because the transition lookup takes them as input, along with the
     * literal Default.
     */
    private Map<String, List<Map<String, String>>> referenceTransitions(String statusTypeId) {
        ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            CyronoReferenceDataSupport.ReferenceData statuses = CyronoReferenceDataSupport.loadStatusItems(ec, statusTypeId);
            return CyronoReferenceDataSupport.loadStatusTransitions(ec, "Default", statuses);
        }
        finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }

    /**
     * Options are ordered by sequenceNum then description; text() never yields null, which Map.of
     * would reject.
     */
    private List<Map<String, String>> referenceEnumerations(String enumTypeId) {
        ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityList values = ec.getEntity().find("cyrono.basic.Enumeration").condition("enumTypeId", enumTypeId)
                    .orderBy("sequenceNum,description").list();
            List<Map<String, String>> items = new ArrayList<>();
            for (EntityValue value : values) items.add(Map.of("value", text(value.getNoCheckSimple("enumId")),
                    "label", text(value.getNoCheckSimple("description"))));
            return items;
        } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }

    /**
     * Offset and end are clamped to the row count, so a page past the end is empty rather than
     * failing. For example, 45 rows at size 20 and index 2 give rows 40 to 44 and totalPages 3,
     * while index 5 gives no rows. Because size is at least 1, the division never divides by zero.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> rows, int rawIndex, int size) {
        int index = Math.max(0, rawIndex), offset = Math.min(rows.size(), index * size), end = Math.min(rows.size(), offset + size);
        Map<String, Object> result = new LinkedHashMap<>(); result.put("data", new ArrayList<>(rows.subList(offset, end)));
        result.put("pageIndex", index); result.put("pageSize", size); result.put("totalCount", rows.size());
        result.put("totalPages", (int) Math.ceil((double) rows.size() / size)); return result;
    }

    /**
     * Clamps to 1..100; for example, 0 becomes 1 and 250 becomes 100.
     */
    private static int bounded(int pageSize) { return Math.min(100, Math.max(1, pageSize)); }
    private static void sourceEnvelope(Map<String, Object> result, String authority) { result.put("authority", authority); result.put("readOnly", true); }
    private static boolean blank(String value) { return text(value).isEmpty(); } private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
    private static Map<String, Object> error(String code, String message) { return Map.of("error", true, "errorCode", code, "errorMessage", message); }
}
