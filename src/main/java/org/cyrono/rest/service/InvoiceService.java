/*
 * Serves invoice and payment requests by reading and writing entity rows through a per-call
 * execution context, and returns plain maps for the REST layer. Each public method validates its
 * arguments, gets a context from the factory, turns authorization off and runs its queries. A
 * finally block then restores authorization and destroys the context, and any failure comes back
 * as a map with error, errorCode and errorMessage rather than as an exception. Every item write
 * goes through one shared item builder followed by a total recalculation, so invoiceTotal and
 * unpaidTotal follow the item rows. List reads filter in the database, then by keyword in memory,
 * then paginate; detail reads gather items, payment applications, ledger transactions, contents
 * and email messages into one map.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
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
 * 发票管理服务
 *
 * 覆盖 /invoices 与 /payments 的 CRUD 与关联查询实体层实现
 */
public class InvoiceService {

    private static final Logger logger = LoggerFactory.getLogger(InvoiceService.class);

    /**
     * Entity names handed to find and makeValue; every query and every new row in this class is
     * built from one of these constants.
     */
    private static final String INVOICE_ENTITY = "mantle.account.invoice.Invoice";
    private static final String INVOICE_ITEM_ENTITY = "mantle.account.invoice.InvoiceItem";
    private static final String INVOICE_CONTENT_ENTITY = "mantle.account.invoice.InvoiceContent";
    private static final String INVOICE_EMAIL_ENTITY = "mantle.account.invoice.InvoiceEmailMessage";
    private static final String PAYMENT_ENTITY = "mantle.account.payment.Payment";
    private static final String PAYMENT_APPLICATION_ENTITY = "mantle.account.payment.PaymentApplication";
    private static final String ACCTG_TRANS_ENTITY = "mantle.ledger.transaction.AcctgTrans";
    private static final String ACCTG_TRANS_ENTRY_ENTITY = "mantle.ledger.transaction.AcctgTransEntry";
    private static final String GL_ACCOUNT_ENTITY = "mantle.ledger.account.GlAccount";
    private static final String ENUMERATION_ENTITY = "cyrono.basic.Enumeration";
    private static final String PARTY_ENTITY = "mantle.party.Party";
    private static final String ORDER_ITEM_ENTITY = "mantle.order.OrderItem";
    private static final String FULFILLMENT_LINK_ENTITY = "cyrono.api.SalesFulfillmentLink";
    private static final String THREE_WAY_MATCH_ENTITY = "cyrono.api.ProcurementThreeWayMatch";
    private static final String RECEIPT_QC_ENTITY = "cyrono.api.ProcurementReceiptQc";

    /**
     * Factory for the per-call contexts; no context outlives a call, since every public method
     * destroys the one it obtains.
     */
    private final ExecutionContextFactory ecf;

    /**
     * The factory is stored as given, and nothing is looked up until a public method runs.
     */
    public InvoiceService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /** 列出发票 */
    public Map<String, Object> listInvoices(int pageIndex, int pageSize,
            String statusId, String invoiceTypeEnumId,
            String fromPartyId, String toPartyId,
            String searchKeyword) {
        // Each call gets its own context, and the finally block destroys it on every exit,
        // including the early error returns inside the try.
        ExecutionContext ec = ecf.getExecutionContext();
        // The flag returned here decides in the finally block whether enableAuthz is called, which
        // happens only when this flag came back false.
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Newest invoiceDate first; the in-memory keyword filter below keeps this order, so
            // pages come out in date order.
            EntityFind ef = ec.getEntity().find(INVOICE_ENTITY).orderBy("-invoiceDate");
            // Blank filters are skipped rather than matched against an empty value, so null or
            // spaces mean no restriction on that field.
            if (!isBlank(statusId)) {
                ef.condition("statusId", statusId);
            }
            if (!isBlank(invoiceTypeEnumId)) {
                ef.condition("invoiceTypeEnumId", invoiceTypeEnumId);
            }
            if (!isBlank(fromPartyId)) {
                ef.condition("fromPartyId", fromPartyId);
            }
            if (!isBlank(toPartyId)) {
                ef.condition("toPartyId", toPartyId);
            }
            // Every row matching the database filters is loaded, and paging only happens after the
            // keyword filter, so totalCount counts keyword matches rather than the raw query
            // result.
            EntityList invoiceList = ef.list();

            List<Map<String, Object>> matched = new ArrayList<>();
            // text turns null into an empty string, and an empty keyword switches the in-memory
            // filter off entirely.
            String kw = text(searchKeyword).toLowerCase();
            for (EntityValue invoiceValue : invoiceList) {
                Map<String, Object> row = toInvoiceSummary(invoiceValue);
                if (!kw.isEmpty()) {
                    // Fields are joined with spaces and matched as a lowercase substring, so the
                    // keyword inv-1 finds both INV-10 and INV-11, and a keyword holding a space
                    // can span two adjacent fields.
                    String searchText = String.join(" ",
                            text(row.get("invoiceId")),
                            text(row.get("referenceNumber")),
                            text(row.get("fromPartyId")),
                            text(row.get("toPartyId")),
                            text(row.get("description")));
                    if (!searchText.toLowerCase().contains(kw)) {
                        continue;
                    }
                }
                matched.add(row);
            }
            // Paging runs over the filtered list; see paginate for out-of-range indexes and
            // non-positive sizes.
            return paginate(matched, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing invoices", e);
            return errorResult("INTERNAL_ERROR", "Failed to list invoices: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // The context is destroyed after authorization is restored, on success and on error
            // alike.
            ec.destroy();
        }
    }

    /** 列出付款 */
    public Map<String, Object> listPayments(int pageIndex, int pageSize,
            String statusId, String paymentTypeEnumId,
            String fromPartyId, String toPartyId,
            String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Same filter, keyword and page flow as listInvoices, ordered by newest effectiveDate.
            EntityFind ef = ec.getEntity().find(PAYMENT_ENTITY).orderBy("-effectiveDate");
            if (!isBlank(statusId)) {
                ef.condition("statusId", statusId);
            }
            if (!isBlank(paymentTypeEnumId)) {
                ef.condition("paymentTypeEnumId", paymentTypeEnumId);
            }
            if (!isBlank(fromPartyId)) {
                ef.condition("fromPartyId", fromPartyId);
            }
            if (!isBlank(toPartyId)) {
                ef.condition("toPartyId", toPartyId);
            }
            EntityList paymentList = ef.list();

            List<Map<String, Object>> matched = new ArrayList<>();
            String kw = text(searchKeyword).toLowerCase();
            for (EntityValue paymentValue : paymentList) {
                Map<String, Object> row = toPaymentMap(paymentValue);
                // The payment keyword covers paymentId, paymentRefNum and both party ids, with no
                // description field as in the invoice search.
                if (!kw.isEmpty()) {
                    String searchText = String.join(" ",
                            text(row.get("paymentId")),
                            text(row.get("paymentRefNum")),
                            text(row.get("fromPartyId")),
                            text(row.get("toPartyId")));
                    if (!searchText.toLowerCase().contains(kw)) {
                        continue;
                    }
                }
                matched.add(row);
            }
            return paginate(matched, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing payments", e);
            return errorResult("INTERNAL_ERROR", "Failed to list payments: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 等同于 getInvoiceDetail */
    public Map<String, Object> getInvoiceById(String invoiceId) {
        // Delegates without change, so validation and error maps are exactly those of
        // getInvoiceDetail.
        return getInvoiceDetail(invoiceId);
    }

    /** 获取发票完整详情 */
    public Map<String, Object> getInvoiceDetail(String invoiceId) {
        // Validation runs before a context is taken, so a blank id never opens or destroys a
        // context.
        if (isBlank(invoiceId)) {
            return errorResult("VALIDATION_ERROR", "invoiceId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue invoice = findInvoice(ec, invoiceId);
            if (invoice == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Invoice not found: " + invoiceId);
            }
            // The summary map is the base and each related collection is added onto it; every
            // loader runs its own queries in this same context.
            Map<String, Object> detail = toInvoiceSummary(invoice);
            detail.put("items", loadItems(ec, invoiceId));
            List<Map<String, Object>> paymentApplications = loadPaymentApplications(ec, invoiceId);
            detail.put("paymentApplications", paymentApplications);
            // One list is stored under both glTransactions and acctgTrans, so the two keys refer
            // to the same list object.
            List<Map<String, Object>> glTransactions = loadGlTransactions(ec, invoiceId);
            detail.put("glTransactions", glTransactions);
            detail.put("acctgTrans", glTransactions);
            detail.put("contents", loadContents(ec, invoiceId));
            detail.put("emailMessages", loadEmailMessages(ec, invoiceId));
            // Audit rows come from SalesLifecycleSupport.listInvoiceAudits with 50 as its last
            // argument; an exception there fails the whole detail call with INTERNAL_ERROR.
            detail.put("auditLogs", SalesLifecycleSupport.listInvoiceAudits(ec, invoiceId, 50));
            return detail;
        } catch (Exception e) {
            logger.error("Error getting invoice detail {}", invoiceId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get invoice detail: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 创建发票 */
    public Map<String, Object> createInvoice(Map<String, Object> data) {
        // A null body is treated as empty, so the three required fields below then fail validation
        // instead of throwing.
        Map<String, Object> req = data == null ? new HashMap<>() : data;
        // asString trims and maps blank to null, so a value of only spaces counts as missing.
        String invoiceTypeEnumId = asString(req.get("invoiceTypeEnumId"));
        String fromPartyId = asString(req.get("fromPartyId"));
        String toPartyId = asString(req.get("toPartyId"));
        if (isBlank(invoiceTypeEnumId)) {
            return errorResult("VALIDATION_ERROR", "invoiceTypeEnumId is required");
        }
        if (isBlank(fromPartyId)) {
            return errorResult("VALIDATION_ERROR", "fromPartyId is required");
        }
        if (isBlank(toPartyId)) {
            return errorResult("VALIDATION_ERROR", "toPartyId is required");
        }

        String orderId = asString(req.get("orderId"));
        String shipmentId = asString(req.get("shipmentId"));
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The fulfillment link is checked only when both ids are given; with one or neither no
            // check runs, and neither id is written to the invoice.
            if (!isBlank(orderId) && !isBlank(shipmentId)) {
                EntityValue link = ec.getEntity().find(FULFILLMENT_LINK_ENTITY)
                        .condition("orderId", orderId)
                        .condition("shipmentId", shipmentId)
                        .one();
                if (link == null) {
                    return errorResult("VALIDATION_ERROR", "orderId and shipmentId do not match a fulfillment link");
                }
            }

            // The value is built in memory, and nothing is written until create.
            EntityValue invoice = ec.getEntity().makeValue(INVOICE_ENTITY);
            // A caller-supplied invoiceId wins; otherwise an id of INV- followed by twelve
            // uppercase hex characters is generated.
            String invoiceId = firstNonBlank(asString(req.get("invoiceId")), nextId("INV"));
            invoice.set("invoiceId", invoiceId);
            invoice.set("invoiceTypeEnumId", invoiceTypeEnumId);
            invoice.set("fromPartyId", fromPartyId);
            invoice.set("toPartyId", toPartyId);
            // Defaults are status InvoiceInProcess, invoiceDate now and currency CNY; dueDate,
            // description, referenceNumber and invoiceMessage are copied as given, null included.
            invoice.set("statusId", firstNonBlank(asString(req.get("statusId")), "InvoiceInProcess"));
            invoice.set("invoiceDate", firstNonNull(req.get("invoiceDate"), new Timestamp(System.currentTimeMillis())));
            invoice.set("dueDate", req.get("dueDate"));
            invoice.set("currencyUomId", firstNonBlank(asString(req.get("currencyUomId")), "CNY"));
            invoice.set("description", req.get("description"));
            invoice.set("referenceNumber", req.get("referenceNumber"));
            invoice.set("invoiceMessage", req.get("invoiceMessage"));
            // setSequencedIdPrimary may assign a primary id of its own; if it leaves invoiceId
            // blank, the chosen id is put back so create never runs without one.
            invoice.setSequencedIdPrimary();
            if (isBlank(asString(invoice.getNoCheckSimple("invoiceId")))) {
                invoice.set("invoiceId", invoiceId);
            }
            // The header row is inserted before any item, since the item rows below are keyed by
            // its id.
            invoice.create();
            // The id is read back from the stored value because the sequencing step may have
            // replaced it, and the items must point at the id actually created.
            invoiceId = asString(invoice.getNoCheckSimple("invoiceId"));

            Object itemsRaw = req.get("items");
            // Items are processed only when the body holds a List; any other type, or no items
            // key, creates a header with no items and no totals computed here.
            if (itemsRaw instanceof List<?>) {
                List<?> items = (List<?>) itemsRaw;
                // seq advances only for Map entries, so with items [map, "x", map] the two items
                // get fallback numbers 1 and 2, formatted 00001 and 00002 unless they carry their
                // own invoiceItemSeqId.
                int seq = 1;
                for (Object raw : items) {
                    if (!(raw instanceof Map<?, ?>)) {
                        continue;
                    }
                    // Keys are copied through String.valueOf into an ordered map, so the builder
                    // sees string keys whatever key type the incoming map has.
                    Map<String, Object> itemData = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) raw).entrySet()) {
                        itemData.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    addInvoiceItemInternal(ec, invoiceId, itemData, seq++);
                }
                // Totals are recomputed once after all items exist rather than once per item.
                recalcTotals(ec, invoice);
            }

            // The response is built from the in-memory value, which after recalcTotals also
            // carries invoiceTotal and unpaidTotal.
            Map<String, Object> result = toInvoiceSummary(invoice);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error creating invoice", e);
            return errorResult("INTERNAL_ERROR", "Failed to create invoice: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 更新发票 */
    public Map<String, Object> updateInvoice(String invoiceId, Map<String, Object> data) {
        if (isBlank(invoiceId)) {
            return errorResult("VALIDATION_ERROR", "invoiceId is required");
        }
        Map<String, Object> req = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The stored row is loaded, and only the fields named in the body are changed on it.
            EntityValue invoice = findInvoice(ec, invoiceId);
            if (invoice == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Invoice not found: " + invoiceId);
            }
            // containsKey is used rather than a null check, so a key sent with null clears that
            // field while an absent key keeps the stored value; statusId and the totals cannot be
            // changed here.
            if (req.containsKey("invoiceTypeEnumId")) invoice.set("invoiceTypeEnumId", req.get("invoiceTypeEnumId"));
            if (req.containsKey("fromPartyId")) invoice.set("fromPartyId", req.get("fromPartyId"));
            if (req.containsKey("toPartyId")) invoice.set("toPartyId", req.get("toPartyId"));
            if (req.containsKey("invoiceDate")) invoice.set("invoiceDate", req.get("invoiceDate"));
            if (req.containsKey("dueDate")) invoice.set("dueDate", req.get("dueDate"));
            if (req.containsKey("currencyUomId")) invoice.set("currencyUomId", req.get("currencyUomId"));
            if (req.containsKey("description")) invoice.set("description", req.get("description"));
            if (req.containsKey("referenceNumber")) invoice.set("referenceNumber", req.get("referenceNumber"));
            if (req.containsKey("invoiceMessage")) invoice.set("invoiceMessage", req.get("invoiceMessage"));
            // Header changes do not trigger recalcTotals, since none of the copied fields enters
            // the total.
            invoice.update();
            Map<String, Object> result = toInvoiceSummary(invoice);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating invoice {}", invoiceId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update invoice: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 删除发票（级联删除发票项） */
    public Map<String, Object> deleteInvoice(String invoiceId) {
        if (isBlank(invoiceId)) {
            return errorResult("VALIDATION_ERROR", "invoiceId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue invoice = findInvoice(ec, invoiceId);
            if (invoice == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Invoice not found: " + invoiceId);
            }
            // Delete invoice items
            EntityList items = ec.getEntity().find(INVOICE_ITEM_ENTITY)
                    .condition("invoiceId", invoiceId).list();
            // Item rows are removed one by one before the invoice row; contents, email messages,
            // payment applications and ledger rows keyed by this invoice are not touched by this
            // method.
            for (EntityValue item : items) {
                item.delete();
            }
            invoice.delete();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("invoiceId", invoiceId);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting invoice {}", invoiceId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete invoice: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 发票状态变更须走受控场景命令，此处直接拒绝 */
    public Map<String, Object> updateStatus(String invoiceId, String newStatus) {
        // Always returns this error without reading its arguments or opening a context, so no
        // status change is ever made by this class.
        return errorResult("COMMAND_REQUIRES_GOVERNED_SCENE",
                "Invoice status changes require the governed invoice.transition scene command");
    }

    /** 发票项列表 */
    public Map<String, Object> getInvoiceItems(String invoiceId) {
        if (isBlank(invoiceId)) {
            return errorResult("VALIDATION_ERROR", "invoiceId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The existence check comes first, so an unknown id gives RESOURCE_NOT_FOUND rather
            // than an empty item list.
            if (findInvoice(ec, invoiceId) == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Invoice not found: " + invoiceId);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("invoiceId", invoiceId);
            // Items are loaded twice and placed under both items and data, so the two keys hold
            // equal but separate lists.
            result.put("items", loadItems(ec, invoiceId));
            result.put("data", loadItems(ec, invoiceId));
            return result;
        } catch (Exception e) {
            logger.error("Error listing invoice items {}", invoiceId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list invoice items: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 新增发票项 */
    public Map<String, Object> addInvoiceItem(String invoiceId, Map<String, Object> data) {
        if (isBlank(invoiceId)) {
            return errorResult("VALIDATION_ERROR", "invoiceId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The invoice row is fetched both to confirm it exists and to hand it to recalcTotals
            // afterwards.
            EntityValue invoice = findInvoice(ec, invoiceId);
            if (invoice == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Invoice not found: " + invoiceId);
            }
            // Passing 0 as fallbackSeq lets the builder pick the next free number from the
            // existing rows; a null body becomes an empty map, giving quantity 1 and amount 0.
            Map<String, Object> created = addInvoiceItemInternal(ec, invoiceId,
                    data == null ? new HashMap<>() : data, 0);
            // Totals are recomputed after each single add, so the returned call leaves
            // invoiceTotal and unpaidTotal including the new line.
            recalcTotals(ec, invoice);
            created.put("success", true);
            return created;
        } catch (Exception e) {
            logger.error("Error adding invoice item {}", invoiceId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add invoice item: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 更新发票项 */
    public Map<String, Object> updateInvoiceItem(String invoiceId, String invoiceItemSeqId, Map<String, Object> data) {
        // Both keys are required because an item is addressed only by the pair of invoice id and
        // sequence id.
        if (isBlank(invoiceId) || isBlank(invoiceItemSeqId)) {
            return errorResult("VALIDATION_ERROR", "invoiceId and invoiceItemSeqId are required");
        }
        Map<String, Object> req = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The item is looked up by both keys, so a sequence id belonging to another invoice is
            // reported as not found.
            EntityValue item = ec.getEntity().find(INVOICE_ITEM_ENTITY)
                    .condition("invoiceId", invoiceId)
                    .condition("invoiceItemSeqId", invoiceItemSeqId)
                    .one();
            if (item == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Invoice item not found: " + invoiceItemSeqId);
            }
            // Same containsKey rule as updateInvoice: a key present with null clears the field.
            if (req.containsKey("productId")) item.set("productId", req.get("productId"));
            if (req.containsKey("itemTypeEnumId")) item.set("itemTypeEnumId", req.get("itemTypeEnumId"));
            if (req.containsKey("description")) item.set("description", req.get("description"));
            if (req.containsKey("quantity")) item.set("quantity", req.get("quantity"));
            if (req.containsKey("amount")) item.set("amount", req.get("amount"));
            item.update();

            // The invoice is read again before recalculating; if it is gone, the item update
            // stands and the totals step is skipped.
            EntityValue invoice = findInvoice(ec, invoiceId);
            if (invoice != null) {
                recalcTotals(ec, invoice);
            }
            // The result reflects the updated item, with success added on top of the item fields.
            Map<String, Object> result = toItemMap(item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating invoice item {}", invoiceItemSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update invoice item: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 删除发票项 */
    public Map<String, Object> deleteInvoiceItem(String invoiceId, String invoiceItemSeqId) {
        if (isBlank(invoiceId) || isBlank(invoiceItemSeqId)) {
            return errorResult("VALIDATION_ERROR", "invoiceId and invoiceItemSeqId are required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = ec.getEntity().find(INVOICE_ITEM_ENTITY)
                    .condition("invoiceId", invoiceId)
                    .condition("invoiceItemSeqId", invoiceItemSeqId)
                    .one();
            if (item == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Invoice item not found: " + invoiceItemSeqId);
            }
            // The item is deleted before recalculating, so the new total excludes it.
            item.delete();
            EntityValue invoice = findInvoice(ec, invoiceId);
            if (invoice != null) {
                recalcTotals(ec, invoice);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("invoiceItemSeqId", invoiceItemSeqId);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting invoice item {}", invoiceItemSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete invoice item: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 查询三方匹配列表 */
    public Map<String, Object> listThreeWayMatches(String invoiceId) {
        if (isBlank(invoiceId)) {
            return errorResult("VALIDATION_ERROR", "invoiceId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findInvoice(ec, invoiceId) == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Invoice not found: " + invoiceId);
            }
            // Past match records for this invoice, newest matchedDate first; each
            // verifyThreeWayMatch call adds one row, so the list is a history of checks.
            EntityList list = ec.getEntity().find(THREE_WAY_MATCH_ENTITY)
                    .condition("invoiceId", invoiceId)
                    .orderBy("-matchedDate")
                    .list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue value : list) {
                rows.add(toMatchMap(value));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("invoiceId", invoiceId);
            result.put("data", rows);
            result.put("matches", rows);
            return result;
        } catch (Exception e) {
            logger.error("Error listing three-way matches {}", invoiceId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list three-way matches: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /** 执行三方匹配校验 */
    public Map<String, Object> verifyThreeWayMatch(String invoiceId, Map<String, Object> data) {
        if (isBlank(invoiceId)) {
            return errorResult("VALIDATION_ERROR", "invoiceId is required");
        }
        Map<String, Object> req = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasAuthzDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue invoice = findInvoice(ec, invoiceId);
            if (invoice == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Invoice not found: " + invoiceId);
            }
            // Without an orderId in the body, the invoice's referenceNumber is used as the order
            // id; if both are blank the request fails validation.
            String orderId = firstNonBlank(asString(req.get("orderId")), asString(invoice.getNoCheckSimple("referenceNumber")));
            if (isBlank(orderId)) {
                return errorResult("VALIDATION_ERROR", "orderId is required");
            }

            // A null or unparseable invoiceTotal reads as zero, which triggers the item-total
            // fallback below.
            BigDecimal invoiceTotal = toDecimal(invoice.getNoCheckSimple("invoiceTotal"));
            BigDecimal invoiceQty = BigDecimal.ZERO;
            // Items are read directly here instead of through recalcTotals, so the stored invoice
            // totals are not changed by a verification.
            EntityList invoiceItems = ec.getEntity().find(INVOICE_ITEM_ENTITY)
                    .condition("invoiceId", invoiceId)
                    .list();
            BigDecimal itemsTotal = BigDecimal.ZERO;
            for (EntityValue item : invoiceItems) {
                // invoiceQty counts a missing quantity as 0 while itemsTotal treats it as 1, so
                // one item with amount 20 and no quantity adds 0 to invoiceQty and 20 to
                // itemsTotal.
                invoiceQty = invoiceQty.add(nz(toDecimal(item.getNoCheckSimple("quantity"))));
                Object qtyRaw = item.getNoCheckSimple("quantity");
                BigDecimal qty = qtyRaw == null ? BigDecimal.ONE : toDecimal(qtyRaw);
                itemsTotal = itemsTotal.add(nz(toDecimal(item.getNoCheckSimple("amount"))).multiply(qty));
            }
            // if invoice total still empty, fallback to item totals
            if (invoiceTotal.compareTo(BigDecimal.ZERO) == 0) {
                invoiceTotal = itemsTotal;
            }

            // The order total is quantity times unitAmount, or unitPrice when unitAmount is null;
            // 3 at 12.50 and 2 at 5 give 37.50 + 10 = 47.50.
            BigDecimal orderTotal = BigDecimal.ZERO;
            EntityList orderItems = ec.getEntity().find(ORDER_ITEM_ENTITY)
                    .condition("orderId", orderId)
                    .list();
            for (EntityValue item : orderItems) {
                BigDecimal qty = nz(toDecimal(item.getNoCheckSimple("quantity")));
                BigDecimal unit = nz(toDecimal(firstNonNull(item.getNoCheckSimple("unitAmount"), item.getNoCheckSimple("unitPrice"))));
                orderTotal = orderTotal.add(qty.multiply(unit));
            }

            // receivedQty sums the receivedQty field over every RECEIPT_QC_ENTITY row for the
            // order, with null rows counting as zero.
            BigDecimal receivedQty = BigDecimal.ZERO;
            EntityList qcs = ec.getEntity().find(RECEIPT_QC_ENTITY)
                    .condition("orderId", orderId)
                    .list();
            for (EntityValue qc : qcs) {
                receivedQty = receivedQty.add(nz(toDecimal(qc.getNoCheckSimple("receivedQty"))));
            }

            // Tolerance defaults to zero, so without toleranceAmount the price check needs equal
            // totals.
            BigDecimal tolerance = nz(toDecimal(req.get("toleranceAmount")));
            // Price matches when the absolute gap is within tolerance: invoiceTotal 100,
            // orderTotal 99.40 and tolerance 1 give 0.60 ≤ 1, matched, while tolerance 0.5 gives a
            // mismatch.
            boolean priceMatched = invoiceTotal.subtract(orderTotal).abs().compareTo(tolerance) <= 0;
            // Quantity has no tolerance; compareTo ignores scale, so 5 and 5.00 count as equal.
            boolean quantityMatched = invoiceQty.compareTo(receivedQty) == 0;
            String matchStatus = (priceMatched && quantityMatched) ? "MATCHED" : "MISMATCH";
            // differenceAmount keeps its sign, invoice minus order, rounded half up to four
            // decimals, so the example stores 0.6000.
            BigDecimal differenceAmount = invoiceTotal.subtract(orderTotal).setScale(4, RoundingMode.HALF_UP);

            // A new match row is written on every call, matched or not, and earlier rows are left
            // in place.
            EntityValue match = ec.getEntity().makeValue(THREE_WAY_MATCH_ENTITY);
            String matchId = nextId("TWM");
            match.set("matchId", matchId);
            match.set("invoiceId", invoiceId);
            match.set("orderId", orderId);
            match.set("supplierPartyId", invoice.getNoCheckSimple("fromPartyId"));
            match.set("invoiceTotal", invoiceTotal);
            match.set("orderTotal", orderTotal);
            match.set("receivedQty", receivedQty);
            match.set("invoiceQty", invoiceQty);
            // The flags are stored as Y and N strings and turned back into booleans by toMatchMap.
            match.set("priceMatched", priceMatched ? "Y" : "N");
            match.set("quantityMatched", quantityMatched ? "Y" : "N");
            match.set("matchStatus", matchStatus);
            match.set("differenceAmount", differenceAmount);
            match.set("matchedDate", new Timestamp(System.currentTimeMillis()));
            // Same id handling as createInvoice: the generated TWM id is put back only if
            // sequencing leaves matchId blank.
            match.setSequencedIdPrimary();
            if (isBlank(asString(match.getNoCheckSimple("matchId")))) {
                match.set("matchId", matchId);
            }
            match.create();

            Map<String, Object> result = toMatchMap(match);
            // The computed booleans replace the flags parsed by toMatchMap; both hold the same
            // values.
            result.put("priceMatched", priceMatched);
            result.put("quantityMatched", quantityMatched);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error verifying three-way match {}", invoiceId, e);
            return errorResult("INTERNAL_ERROR", "Failed to verify three-way match: " + e.getMessage());
        } finally {
            if (!wasAuthzDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Creates one item row and returns its map; the caller owns the context and must run
     * recalcTotals afterwards, since the invoice totals are not touched here.
     */
    private Map<String, Object> addInvoiceItemInternal(ExecutionContext ec, String invoiceId,
            Map<String, Object> req, int fallbackSeq) {
        EntityList existing = ec.getEntity().find(INVOICE_ITEM_ENTITY)
                .condition("invoiceId", invoiceId)
                .list();
        // The next number is the larger of row count + 1 and the highest numeric sequence id + 1:
        // rows 00001 and 00003 give max(3, 4) = 4, that is 00004.
        int next = existing.size() + 1;
        for (EntityValue existingItem : existing) {
            // parseInt accepts leading zeros, so 00003 parses to 3; non-numeric ids throw and are
            // skipped, leaving the count-based value.
            try {
                next = Math.max(next, Integer.parseInt(asString(existingItem.getNoCheckSimple("invoiceItemSeqId"))) + 1);
            } catch (NumberFormatException ignored) {
            }
        }
        // A positive fallbackSeq replaces the computed number outright, without checking whether a
        // row already uses that number.
        if (fallbackSeq > 0) {
            next = fallbackSeq;
        }
        // An explicit invoiceItemSeqId in the request wins over both; otherwise the number is
        // zero-padded to five digits, so 7 becomes 00007.
        String seqId = firstNonBlank(asString(req.get("invoiceItemSeqId")), String.format("%05d", next));
        EntityValue item = ec.getEntity().makeValue(INVOICE_ITEM_ENTITY);
        item.set("invoiceId", invoiceId);
        item.set("invoiceItemSeqId", seqId);
        item.set("productId", req.get("productId"));
        item.set("itemTypeEnumId", req.get("itemTypeEnumId"));
        item.set("description", req.get("description"));
        // quantity defaults to 1; amount falls back to unitAmount and then to 0, and recalcTotals
        // multiplies it by quantity as a per-unit price.
        item.set("quantity", firstNonNull(req.get("quantity"), BigDecimal.ONE));
        item.set("amount", firstNonNull(req.get("amount"), req.get("unitAmount"), BigDecimal.ZERO));
        item.create();
        return toItemMap(item);
    }

    /**
     * Recomputes invoiceTotal from all item rows and saves the invoice; unpaidTotal is that total
     * minus the stored appliedPaymentsTotal, which is only read here.
     */
    private void recalcTotals(ExecutionContext ec, EntityValue invoice) {
        String invoiceId = asString(invoice.getNoCheckSimple("invoiceId"));
        BigDecimal total = BigDecimal.ZERO;
        EntityList items = ec.getEntity().find(INVOICE_ITEM_ENTITY)
                .condition("invoiceId", invoiceId)
                .list();
        for (EntityValue item : items) {
            Object qtyRaw = item.getNoCheckSimple("quantity");
            // Each line adds amount × quantity with a null quantity counted as 1, so items (10, 3)
            // and (5, none) give 30 + 5 = 35.
            BigDecimal qty = qtyRaw == null ? BigDecimal.ONE : toDecimal(qtyRaw);
            total = total.add(nz(toDecimal(item.getNoCheckSimple("amount"))).multiply(qty));
        }
        invoice.set("invoiceTotal", total);
        BigDecimal applied = nz(toDecimal(invoice.getNoCheckSimple("appliedPaymentsTotal")));
        // With appliedPaymentsTotal 20 that example gives unpaidTotal 15; a null applied total
        // counts as 0, and the result goes negative when more was applied than the new total.
        invoice.set("unpaidTotal", total.subtract(applied));
        // After update the passed value also holds the new totals, which is what createInvoice and
        // addInvoiceItem build their responses from.
        invoice.update();
    }

    /**
     * Ordered by the stored sequence id as text; the five-digit padding of generated ids keeps
     * that order numeric.
     */
    private static List<Map<String, Object>> loadItems(ExecutionContext ec, String invoiceId) {
        EntityList list = ec.getEntity().find(INVOICE_ITEM_ENTITY)
                .condition("invoiceId", invoiceId)
                .orderBy("invoiceItemSeqId")
                .list();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue value : list) {
            rows.add(toItemMap(value));
        }
        return rows;
    }

    /**
     * Applications may point at this invoice through invoiceId or through toInvoiceId; both lists
     * are gathered before one sort.
     */
    private static List<Map<String, Object>> loadPaymentApplications(ExecutionContext ec, String invoiceId) {
        List<EntityValue> combined = new ArrayList<>();
        EntityList byInvoice = ec.getEntity().find(PAYMENT_APPLICATION_ENTITY)
                .condition("invoiceId", invoiceId)
                .list();
        EntityList byToInvoice = ec.getEntity().find(PAYMENT_APPLICATION_ENTITY)
                .condition("toInvoiceId", invoiceId)
                .list();
        for (EntityValue value : byInvoice) {
            combined.add(value);
        }
        for (EntityValue value : byToInvoice) {
            combined.add(value);
        }
        // Newest appliedDate first; a row whose appliedDate is not a Timestamp maps to the epoch
        // and so ends up last.
        combined.sort(Comparator.comparing(InvoiceService::appliedDateOf).reversed());

        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue application : combined) {
            Map<String, Object> row = new LinkedHashMap<>();
            String paymentId = asString(application.getNoCheckSimple("paymentId"));
            // Each application triggers its own payment lookup; a blank paymentId or missing
            // payment leaves the payment keys out of the row rather than set to null.
            EntityValue payment = isBlank(paymentId)
                    ? null
                    : ec.getEntity().find(PAYMENT_ENTITY).condition("paymentId", paymentId).one();
            row.put("paymentApplicationId", application.getNoCheckSimple("paymentApplicationId"));
            row.put("paymentId", paymentId);
            row.put("invoiceId", application.getNoCheckSimple("invoiceId"));
            // When the application has no toInvoiceId, the requested invoice id is reported in its
            // place.
            row.put("toInvoiceId", firstNonBlank(asString(application.getNoCheckSimple("toInvoiceId")), invoiceId));
            row.put("amountApplied", application.getNoCheckSimple("amountApplied"));
            row.put("amountOriginallyApplied", application.getNoCheckSimple("amountOriginallyApplied"));
            row.put("appliedDate", application.getNoCheckSimple("appliedDate"));
            row.put("acctgTransResultEnumId", application.getNoCheckSimple("acctgTransResultEnumId"));

            if (payment != null) {
                String paymentTypeEnumId = asString(payment.getNoCheckSimple("paymentTypeEnumId"));
                String instrumentEnumId = asString(payment.getNoCheckSimple("paymentInstrumentEnumId"));
                row.put("paymentTypeEnumId", paymentTypeEnumId);
                // Each enum id is resolved to its description by one query; a blank or unknown id
                // yields null.
                row.put("paymentTypeDescription", enumDescription(ec, paymentTypeEnumId));
                row.put("paymentInstrumentEnumId", instrumentEnumId);
                row.put("paymentInstrumentDescription", enumDescription(ec, instrumentEnumId));
                row.put("paymentStatusId", payment.getNoCheckSimple("statusId"));
                row.put("paymentRefNum", payment.getNoCheckSimple("paymentRefNum"));
                row.put("amount", payment.getNoCheckSimple("amount"));
                row.put("amountUomId", payment.getNoCheckSimple("amountUomId"));
                row.put("effectiveDate", payment.getNoCheckSimple("effectiveDate"));
                row.put("settlementDate", payment.getNoCheckSimple("settlementDate"));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Sort key for applications; it never returns null, so the comparator never meets a null key.
     */
    private static Timestamp appliedDateOf(EntityValue application) {
        Object raw = application.getNoCheckSimple("appliedDate");
        if (raw instanceof Timestamp) {
            return (Timestamp) raw;
        }
        return new Timestamp(0L);
    }

    /**
     * Ledger transactions for the invoice, newest transactionDate first, each with its entries and
     * its debit and credit totals.
     */
    private static List<Map<String, Object>> loadGlTransactions(ExecutionContext ec, String invoiceId) {
        EntityList transList = ec.getEntity().find(ACCTG_TRANS_ENTITY)
                .condition("invoiceId", invoiceId)
                .orderBy("-transactionDate")
                .list();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue trans : transList) {
            String transId = asString(trans.getNoCheckSimple("acctgTransId"));
            EntityList entries = ec.getEntity().find(ACCTG_TRANS_ENTRY_ENTITY)
                    .condition("acctgTransId", transId)
                    .orderBy("acctgTransEntrySeqId")
                    .list();
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            List<Map<String, Object>> entryRows = new ArrayList<>();
            for (EntityValue entry : entries) {
                // Each entry amount is rounded half up to four decimals before summing, so the
                // totals are sums of rounded amounts.
                BigDecimal amount = nz(toDecimal(entry.getNoCheckSimple("amount"))).setScale(4, RoundingMode.HALF_UP);
                String flag = asString(entry.getNoCheckSimple("debitCreditFlag"));
                // Flags match D or C case-insensitively; an entry with another flag or none is
                // still listed but counted in neither total. Entries D 100, C 60 and C 40 give
                // debit 100.0000 and credit 100.0000.
                if ("D".equalsIgnoreCase(flag)) {
                    debit = debit.add(amount);
                } else if ("C".equalsIgnoreCase(flag)) {
                    credit = credit.add(amount);
                }

                String glAccountId = asString(entry.getNoCheckSimple("glAccountId"));
                // One account lookup per entry; a blank or missing account leaves glAccountName
                // and glAccountCode null.
                EntityValue gl = isBlank(glAccountId)
                        ? null
                        : ec.getEntity().find(GL_ACCOUNT_ENTITY).condition("glAccountId", glAccountId).one();
                Map<String, Object> entryRow = new LinkedHashMap<>();
                entryRow.put("acctgTransEntrySeqId", entry.getNoCheckSimple("acctgTransEntrySeqId"));
                entryRow.put("debitCreditFlag", flag);
                entryRow.put("amount", amount);
                entryRow.put("glAccountId", glAccountId);
                entryRow.put("glAccountName", gl == null ? null : gl.getNoCheckSimple("accountName"));
                entryRow.put("glAccountCode", gl == null ? null : gl.getNoCheckSimple("accountCode"));
                entryRow.put("reconcileStatusId", entry.getNoCheckSimple("reconcileStatusId"));
                entryRow.put("invoiceItemSeqId", entry.getNoCheckSimple("invoiceItemSeqId"));
                entryRows.add(entryRow);
            }

            Map<String, Object> row = new LinkedHashMap<>();
            // The transaction id is reported under both transactionId and acctgTransId, and
            // currencyUomId is taken from the transaction's amountUomId.
            row.put("transactionId", transId);
            row.put("acctgTransId", transId);
            row.put("acctgTransTypeEnumId", trans.getNoCheckSimple("acctgTransTypeEnumId"));
            row.put("acctgTransTypeDescription", enumDescription(ec, asString(trans.getNoCheckSimple("acctgTransTypeEnumId"))));
            row.put("organizationPartyId", trans.getNoCheckSimple("organizationPartyId"));
            row.put("organizationName", partyName(ec, asString(trans.getNoCheckSimple("organizationPartyId"))));
            row.put("transactionDate", trans.getNoCheckSimple("transactionDate"));
            row.put("postedDate", trans.getNoCheckSimple("postedDate"));
            row.put("isPosted", trans.getNoCheckSimple("isPosted"));
            row.put("currencyUomId", trans.getNoCheckSimple("amountUomId"));
            // Scaling again gives 0.0000 for a transaction with no entries, where the sums are
            // still the unscaled zero.
            row.put("debitAmount", debit.setScale(4, RoundingMode.HALF_UP));
            row.put("creditAmount", credit.setScale(4, RoundingMode.HALF_UP));
            row.put("entryCount", entryRows.size());
            row.put("entries", entryRows);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Content rows newest contentDate first; invoiceContentId is also copied into contentId.
     */
    private static List<Map<String, Object>> loadContents(ExecutionContext ec, String invoiceId) {
        EntityList list = ec.getEntity().find(INVOICE_CONTENT_ENTITY)
                .condition("invoiceId", invoiceId)
                .orderBy("-contentDate")
                .list();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue item : list) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("invoiceContentId", item.getNoCheckSimple("invoiceContentId"));
            row.put("contentId", item.getNoCheckSimple("invoiceContentId"));
            row.put("contentTypeEnumId", item.getNoCheckSimple("contentTypeEnumId"));
            row.put("description", item.getNoCheckSimple("description"));
            row.put("contentDate", item.getNoCheckSimple("contentDate"));
            row.put("userId", item.getNoCheckSimple("userId"));
            rows.add(row);
        }
        return rows;
    }

    private static List<Map<String, Object>> loadEmailMessages(ExecutionContext ec, String invoiceId) {
        EntityList list = ec.getEntity().find(INVOICE_EMAIL_ENTITY)
                .condition("invoiceId", invoiceId)
                .list();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue item : list) {
            Map<String, Object> row = new LinkedHashMap<>();
            // The id comes from emailMessageId, else messageId, and is reported under both keys.
            Object messageId = firstNonNull(item.getNoCheckSimple("emailMessageId"), item.getNoCheckSimple("messageId"));
            row.put("messageId", messageId);
            row.put("emailMessageId", messageId);
            row.put("partyId", item.getNoCheckSimple("partyId"));
            row.put("statusId", item.getNoCheckSimple("statusId"));
            row.put("subject", item.getNoCheckSimple("subject"));
            row.put("toAddress", item.getNoCheckSimple("toAddress"));
            row.put("sentDate", item.getNoCheckSimple("sentDate"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Returns null when no row matches, which every caller turns into RESOURCE_NOT_FOUND or a
     * skipped step.
     */
    private static EntityValue findInvoice(ExecutionContext ec, String invoiceId) {
        return ec.getEntity().find(INVOICE_ENTITY).condition("invoiceId", invoiceId).one();
    }

    /**
     * Builds the shared header map in LinkedHashMap insertion order; totals are passed through as
     * stored, without defaulting.
     */
    private static Map<String, Object> toInvoiceSummary(EntityValue invoice) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("invoiceId", invoice.getNoCheckSimple("invoiceId"));
        row.put("invoiceTypeEnumId", invoice.getNoCheckSimple("invoiceTypeEnumId"));
        row.put("fromPartyId", invoice.getNoCheckSimple("fromPartyId"));
        row.put("toPartyId", invoice.getNoCheckSimple("toPartyId"));
        row.put("statusId", invoice.getNoCheckSimple("statusId"));
        row.put("invoiceDate", invoice.getNoCheckSimple("invoiceDate"));
        row.put("dueDate", invoice.getNoCheckSimple("dueDate"));
        row.put("currencyUomId", invoice.getNoCheckSimple("currencyUomId"));
        row.put("description", invoice.getNoCheckSimple("description"));
        row.put("referenceNumber", invoice.getNoCheckSimple("referenceNumber"));
        row.put("invoiceTotal", invoice.getNoCheckSimple("invoiceTotal"));
        row.put("appliedPaymentsTotal", invoice.getNoCheckSimple("appliedPaymentsTotal"));
        row.put("unpaidTotal", invoice.getNoCheckSimple("unpaidTotal"));
        return row;
    }

    /**
     * Item fields are copied as stored, so quantity and amount come back in whatever type the
     * entity value holds.
     */
    private static Map<String, Object> toItemMap(EntityValue item) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("invoiceId", item.getNoCheckSimple("invoiceId"));
        row.put("invoiceItemSeqId", item.getNoCheckSimple("invoiceItemSeqId"));
        row.put("productId", item.getNoCheckSimple("productId"));
        row.put("itemTypeEnumId", item.getNoCheckSimple("itemTypeEnumId"));
        row.put("description", item.getNoCheckSimple("description"));
        row.put("quantity", item.getNoCheckSimple("quantity"));
        row.put("amount", item.getNoCheckSimple("amount"));
        return row;
    }

    /**
     * Summary map for listPayments and its keyword search; fields are copied as stored.
     */
    private static Map<String, Object> toPaymentMap(EntityValue payment) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("paymentId", payment.getNoCheckSimple("paymentId"));
        row.put("paymentTypeEnumId", payment.getNoCheckSimple("paymentTypeEnumId"));
        row.put("paymentInstrumentEnumId", payment.getNoCheckSimple("paymentInstrumentEnumId"));
        row.put("statusId", payment.getNoCheckSimple("statusId"));
        row.put("fromPartyId", payment.getNoCheckSimple("fromPartyId"));
        row.put("toPartyId", payment.getNoCheckSimple("toPartyId"));
        row.put("paymentRefNum", payment.getNoCheckSimple("paymentRefNum"));
        row.put("amount", payment.getNoCheckSimple("amount"));
        row.put("amountUomId", payment.getNoCheckSimple("amountUomId"));
        row.put("effectiveDate", payment.getNoCheckSimple("effectiveDate"));
        return row;
    }

    /**
     * Turns the stored Y flags into booleans, and any other value, null included, reads as false.
     */
    private static Map<String, Object> toMatchMap(EntityValue match) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("matchId", match.getNoCheckSimple("matchId"));
        row.put("invoiceId", match.getNoCheckSimple("invoiceId"));
        row.put("orderId", match.getNoCheckSimple("orderId"));
        row.put("supplierPartyId", match.getNoCheckSimple("supplierPartyId"));
        row.put("invoiceTotal", match.getNoCheckSimple("invoiceTotal"));
        row.put("orderTotal", match.getNoCheckSimple("orderTotal"));
        row.put("receivedQty", match.getNoCheckSimple("receivedQty"));
        row.put("invoiceQty", match.getNoCheckSimple("invoiceQty"));
        row.put("priceMatched", "Y".equals(asString(match.getNoCheckSimple("priceMatched"))));
        row.put("quantityMatched", "Y".equals(asString(match.getNoCheckSimple("quantityMatched"))));
        row.put("matchStatus", match.getNoCheckSimple("matchStatus"));
        row.put("differenceAmount", match.getNoCheckSimple("differenceAmount"));
        row.put("matchedDate", match.getNoCheckSimple("matchedDate"));
        return row;
    }

    /**
     * One query per call with no caching; a blank id returns null without a query.
     */
    private static String enumDescription(ExecutionContext ec, String enumId) {
        if (isBlank(enumId)) return null;
        EntityValue item = ec.getEntity().find(ENUMERATION_ENTITY).condition("enumId", enumId).one();
        return item == null ? null : asString(item.getNoCheckSimple("description"));
    }

    private static String partyName(ExecutionContext ec, String partyId) {
        if (isBlank(partyId)) return null;
        EntityValue party = ec.getEntity().find(PARTY_ENTITY).condition("partyId", partyId).one();
        return party == null ? null : asString(party.getNoCheckSimple("partyName"));
    }

    /**
     * Page index is zero-based; a non-positive pageSize becomes 20 and a negative index 0. With 45
     * rows and size 20 there are 3 pages, index 2 gives offset 40 and rows 40 to 44, and index 3
     * gives offset 60 and an empty page.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int size = pageSize > 0 ? pageSize : 20;
        int index = Math.max(pageIndex, 0);
        int totalCount = all.size();
        int totalPages = size <= 0 ? 0 : (int) Math.ceil((double) totalCount / size);
        int offset = index * size;
        int end = Math.min(offset + size, totalCount);
        // offset < 0 catches an index × size product that overflowed int; subList gives a view
        // backed by the filtered list rather than a copy.
        List<Map<String, Object>> pageData = (offset >= totalCount || offset < 0)
                ? new ArrayList<>()
                : all.subList(offset, end);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", index);
        result.put("pageSize", size);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Error maps use a plain HashMap, so unlike the LinkedHashMap results their key order is not
     * fixed.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * Appends a dash and the first twelve hex digits of a random UUID with its dashes removed,
     * uppercased, to the prefix.
     */
    private static String nextId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    /**
     * Null, blank and unparseable values all become zero, so callers never get an exception or
     * null from here.
     */
    private static BigDecimal toDecimal(Object raw) {
        if (raw == null) return BigDecimal.ZERO;
        if (raw instanceof BigDecimal) return (BigDecimal) raw;
        // Other Number types go through doubleValue, and BigDecimal.valueOf then uses the double's
        // shortest decimal string, so 2.5d becomes 2.5.
        if (raw instanceof Number) return BigDecimal.valueOf(((Number) raw).doubleValue());
        try {
            // Strings are trimmed first, so " 12.5 " parses as 12.5.
            String text = String.valueOf(raw).trim();
            if (text.isEmpty()) return BigDecimal.ZERO;
            return new BigDecimal(text);
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Guards possibly-null decimals; toDecimal itself already returns zero for null.
     */
    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Returns the first non-null argument; an empty string counts as a value here, unlike in
     * firstNonBlank.
     */
    private static Object firstNonNull(Object... values) {
        if (values == null) return null;
        for (Object value : values) {
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Trims and maps blank to null, so asString("  ") and asString(null) both give null; other
     * objects go through String.valueOf.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Unlike asString, null becomes an empty string and nothing is trimmed, which suits building
     * search text.
     */
    private static String text(Object raw) {
        return raw == null ? "" : String.valueOf(raw);
    }

    /**
     * Returns the first argument with non-whitespace content, untrimmed, or null when there is
     * none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    /**
     * Whitespace-only strings count as blank, the same rule used for every filter and required
     * field above.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
