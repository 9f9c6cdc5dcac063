/*
 * Builds invoice items from project time entries and, for client rates, from paid vendor invoices.
 * The three public methods share the service's execution context map as working state, and
 * intermediate results are kept there under fixed keys. createProjectInvoiceItems resolves the
 * bill-to and bill-from parties, picks the invoice and item types, and creates an invoice when
 * none is given. It then calls the time-entry item service and the bill-through service by name.
 * createTimeEntryInvoiceItems and createInvoiceBillThroughItems create the items and tag the
 * source records. After every service call the flow stops and returns the counts gathered so far
 * if the message facade reports an error.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class ProjectInvoiceItemsJava {

    /**
     * Entity-auto create service used for every new invoice item in this class.
     */
    private static final String CREATE_ITEM = "create#mantle.account.invoice.InvoiceItem";

    private ProjectInvoiceItemsJava() {
    }

    /**
     * Returns invoiceId and invoiceItemCreatedCount, each only when set in the context; an early
     * error return may omit both.
     */
    public static Map<String, Object> createProjectInvoiceItems(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Any entryGrouping other than "all" or "worker" leaves both flags false. Both flags are
        // passed on to create#TimeEntryInvoiceItems.
        c.put("createSingleItem", "all".equals(c.get("entryGrouping")));
        c.put("createItemPerWorker", "worker".equals(c.get("entryGrouping")));
        // The find is conditioned with the whole context map rather than a single id field.
        findOne(c, "workEffort", ec.getEntity().find("mantle.work.effort.WorkEffort").condition(c).one());
        EntityList billTo = projectParties(ec, c.get("workEffortId"), "Customer,CustomerBillTo");
        c.put("billToList", billTo);
        // The first matching party is used; with none, this is null and safe() later yields a null
        // partyId.
        c.put("billToWep", billTo.isEmpty() ? null : billTo.get(0));
        EntityList billFrom = projectParties(ec, c.get("workEffortId"), "Vendor,VendorBillFrom");
        c.put("billFromList", billFrom);
        c.put("billFromWep", billFrom.isEmpty() ? null : billFrom.get(0));
        c.put("vendorPartyId", safe(c.get("billFromWep"), "partyId"));
        // The employee lookup only runs for a given worker; otherwise isEmployee stays unset and
        // truth() reads it as false.
        if (truth(c.get("workerPartyId"))) {
            findOne(c, "workerParty", ec.getEntity().find("mantle.party.PartyDetail").condition("partyId", c.get("workerPartyId")).one());
            // An employee is a PrtEmployee relationship from the worker (Employee role) to the
            // vendor party.
            EntityList employees = ec.getEntity().find("mantle.party.PartyRelationship").conditionDate("fromDate", "thruDate", null).condition("fromPartyId", c.get("workerPartyId")).condition("toPartyId", c.get("vendorPartyId")).condition("relationshipTypeEnumId", "PrtEmployee").condition("fromRoleTypeId", "Employee").list();
            c.put("employeeRelationshipList", employees);
            c.put("isEmployee", !employees.isEmpty());
        }
        boolean client = "RaprClient".equals(c.get("ratePurposeEnumId"));
        boolean person = "PtyPerson".equals(safe(c.get("workerParty"), "partyTypeEnumId"));
        // Worked cases: a client rate or a non-person worker gives InvoiceSales and ItemTimeEntry.
        // A person who is an employee gives InvoicePayroll and ItemHourlyEarnings. A person who is
        // not an employee gives InvoicePayrollOther with ItemTimeEntry.
        c.put("invoiceTypeEnumId", client || !person ? "InvoiceSales" : (truth(c.get("isEmployee")) ? "InvoicePayroll" : "InvoicePayrollOther"));
        c.put("itemTypeEnumId", client || !person || !truth(c.get("isEmployee")) ? "ItemTimeEntry" : "ItemHourlyEarnings");
        // A new invoice is only created when no invoiceId was passed in. An existing invoice keeps
        // whatever currencyUomId the caller supplied.
        if (!truth(c.get("invoiceId"))) {
            if (!truth(c.get("currencyUomId"))) {
                // The currency comes from the base currency of the organisation being billed: the
                // customer for client rates, the vendor otherwise. It falls back to USD when
                // neither is set.
                findOne(c, "partyAcctgPreference", ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference").condition("organizationPartyId", client ? safe(c.get("billToWep"), "partyId") : c.get("vendorPartyId")).one());
                Object currency = safe(c.get("partyAcctgPreference"), "baseCurrencyUomId");
                c.put("currencyUomId", truth(currency) ? currency : "USD");
            }
            c.put("description", "Invoice for" + (truth(c.get("workEffort")) ? " project " + expandWork(ec, c.get("workEffort")) : "") + (truth(c.get("workerParty")) ? " worker " + expandParty(ec, c.get("workerParty")) : ""));
            // "context" merges the create#Invoice result straight into the context, which is how
            // invoiceId becomes available to the next call. For client rates the vendor bills the
            // customer; otherwise the worker bills the vendor.
            if (!call(ec, c, "mantle.account.InvoiceServices.create#Invoice", fields("invoiceTypeEnumId", c.get("invoiceTypeEnumId"), "fromPartyId", client ? c.get("vendorPartyId") : c.get("workerPartyId"), "toPartyId", client ? safe(c.get("billToWep"), "partyId") : c.get("vendorPartyId"), "invoiceDate", c.get("invoiceDate"), "currencyUomId", c.get("currencyUomId"), "description", c.get("description")), "context", false)) return projectOutput(c);
        }
        if (!call(ec, c, "mantle.account.InvoiceServices.create#TimeEntryInvoiceItems", fields("invoiceId", c.get("invoiceId"), "workEffortId", c.get("workEffortId"), "thruDate", c.get("thruDate"), "currencyUomId", c.get("currencyUomId"), "ratePurposeEnumId", c.get("ratePurposeEnumId"), "itemTypeEnumId", c.get("itemTypeEnumId"), "workerPartyId", c.get("workerPartyId"), "vendorPartyId", c.get("vendorPartyId"), "createSingleItem", c.get("createSingleItem"), "createItemPerWorker", c.get("createItemPerWorker")), "createResult", false)) return projectOutput(c);
        // The time-entry count seeds the running total that expense bill-through below adds to.
        c.put("invoiceItemCreatedCount", get(c.get("createResult"), "invoiceItemCreatedCount"));
        if (client) {
            // Selects invoices in status InvoicePmtSent dated on or before thruDate whose parties
            // are not already the project's customer and vendor, newest first. They are narrowed
            // to the project and to the worker as sender when those are given.
            EntityFind expenses = ec.getEntity().find("mantle.work.effort.WorkEffortInvoiceDetail").orderBy("-invoiceDate");
            if (truth(c.get("workEffortId"))) expenses.condition("workEffortId", c.get("workEffortId"));
            expenses.condition("statusId", "InvoicePmtSent").condition("invoiceDate", EntityCondition.LESS_THAN_EQUAL_TO, c.get("thruDate")).condition("toPartyId", EntityCondition.NOT_EQUAL, safe(c.get("billToWep"), "partyId")).condition("fromPartyId", EntityCondition.NOT_EQUAL, safe(c.get("billFromWep"), "partyId"));
            if (truth(c.get("workerPartyId"))) expenses.condition("fromPartyId", c.get("workerPartyId"));
            EntityList expenseList = expenses.list();
            c.put("weidList", expenseList);
            for (EntityValue expense : expenseList) {
                c.put("weid", expense);
                if (!call(ec, c, "mantle.account.InvoiceServices.create#InvoiceBillThroughItems", fields("originalInvoiceId", expense.get("invoiceId"), "newInvoiceId", c.get("invoiceId")), "createResult", false)) return projectOutput(c);
                // The count from each bill-through call is added, e.g. 3 time items plus 2 copied
                // expense items gives 5.
                c.put("invoiceItemCreatedCount", ((Number) c.get("invoiceItemCreatedCount")).longValue() + ((Number) get(c.get("createResult"), "invoiceItemCreatedCount")).longValue());
                // Moving the original invoice to InvoiceBilledThrough takes it out of the
                // InvoicePmtSent filter on any later run.
                if (!call(ec, c, "update#mantle.account.invoice.Invoice", fields("invoiceId", expense.get("invoiceId"), "statusId", "InvoiceBilledThrough"), null, false)) return projectOutput(c);
            }
        }
        // A zero total, from time entries and bill-through together, yields an error message;
        // otherwise an info message reports the count.
        if (JavaValueComparison.equal(c.get("invoiceItemCreatedCount"), 0)) {
            ec.getMessage().addError(ec.getResource().expand("No time entries or expenses found for Project ${ec.resource.expand('WorkEffortNameTemplate','',workEffort)}, not creating invoice or adding items to existing invoice.", ""));
        } else {
            ec.getMessage().addMessage(ec.getResource().expand("Added ${invoiceItemCreatedCount} items to Invoice ${invoiceId}", ""), "info");
        }
        return projectOutput(c);
    }

    /**
     * Returns only invoiceItemCreatedCount, set to a Long before any item is created.
     */
    public static Map<String, Object> createTimeEntryInvoiceItems(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        findOne(c, "workEffort", ec.getEntity().find("mantle.work.effort.WorkEffort").condition(c).one());
        findOne(c, "workerParty", ec.getEntity().find("mantle.party.PartyDetail").condition("partyId", c.get("workerPartyId")).one());
        EntityConditionFactory cf = ec.getEntity().getConditionFactory();
        // The id set holds the given effort plus every effort whose root or parent is that effort.
        // Example: project P, task T1 (parent P) and subtask T2 (root P, parent T1) give {P, T1,
        // T2}.
        if (truth(c.get("workEffortId"))) {
            Set<Object> workIds = new HashSet<>();
            workIds.add(c.get("workEffortId"));
            c.put("workEffortIdSet", workIds);
            EntityList descendants = ec.getEntity().find("mantle.work.effort.WorkEffort").selectField("workEffortId").orderBy("workEffortId").condition(cf.makeCondition(List.of(cf.makeCondition("rootWorkEffortId", EntityCondition.EQUALS, c.get("workEffortId")), cf.makeCondition("parentWorkEffortId", EntityCondition.EQUALS, c.get("workEffortId"))), EntityCondition.OR)).list();
            c.put("descendantWorkEffortList", descendants);
            for (EntityValue descendant : descendants) workIds.add(descendant.get("workEffortId"));
        }
        boolean vendor = "RaprVendor".equals(c.get("ratePurposeEnumId"));
        // A condition map with the invoice field set to null keeps only entries not yet invoiced
        // on the relevant side. Vendor rates test vendorInvoiceId; all other rates test invoiceId.
        Map<String, Object> invoiceCondition = fields(vendor ? "vendorInvoiceId" : "invoiceId", null);
        c.put("timeEntryInvoiceCondition", invoiceCondition);
        EntityFind entriesQuery = ec.getEntity().find("mantle.work.time.TimeEntry").orderBy("fromDate");
        if (truth(c.get("workEffortIdSet"))) entriesQuery.condition("workEffortId", EntityCondition.IN, c.get("workEffortIdSet"));
        if (truth(c.get("timesheetId"))) entriesQuery.condition("timesheetId", c.get("timesheetId"));
        if (truth(c.get("workerPartyId"))) entriesQuery.condition("partyId", c.get("workerPartyId"));
        if (truth(c.get("vendorPartyId"))) entriesQuery.condition(cf.makeCondition("vendorPartyId", EntityCondition.EQUALS, c.get("vendorPartyId"), true));
        // Entries count when they end on or before thruDate or are still open with no thruDate.
        entriesQuery.condition(cf.makeCondition(List.of(cf.makeCondition("thruDate", EntityCondition.LESS_THAN_EQUAL_TO, c.get("thruDate")), cf.makeCondition("thruDate", EntityCondition.EQUALS, null)), EntityCondition.OR)).condition(invoiceCondition);
        EntityList entries = entriesQuery.list();
        c.put("timeEntryList", entries);
        c.put("invoiceItemCreatedCount", 0L);
        if (truth(c.get("createSingleItem"))) {
            if (!createGroupedItem(ec, c, entries, false)) return countOutput(c);
        } else if (truth(c.get("createItemPerWorker"))) {
            // The TreeSet yields each distinct worker once, in sorted order.
            Set<Object> workers = new TreeSet<>();
            for (EntityValue entry : entries) workers.add(entry.get("partyId"));
            c.put("workerPartyIdSet", workers);
            for (Object worker : workers) {
                c.put("curWorkerId", worker);
                // Filtering a copy keeps the full entry list intact for the next worker.
                List<Map<String, Object>> workerEntries = new ArrayList<>(entries);
                filterWorker(workerEntries, worker);
                c.put("curWorkerEntryList", workerEntries);
                if (!createGroupedItem(ec, c, workerEntries, true)) return countOutput(c);
            }
        } else {
            for (EntityValue entry : entries) {
                c.put("timeEntry", entry);
                if (!getAmount(ec, c, entry, false)) return countOutput(c);
                Object comments = entry.get("comments");
                // Comments longer than 250 characters are cut to their first 250, e.g. a
                // 300-character comment keeps characters 0 to 249.
                String description = comments == null ? null : comments.toString().substring(0, Math.min(250, comments.toString().length()));
                if (!call(ec, c, CREATE_ITEM, fields("invoiceId", c.get("invoiceId"), "itemTypeEnumId", c.get("itemTypeEnumId"), "amount", get(c.get("getTeaOut"), "amount"), "quantity", get(c.get("getTeaOut"), "quantity"), "description", description, "itemDate", entry.get("thruDate")), "iiOut", false)) return countOutput(c);
                increment(c);
                markEntry(c, entry);
            }
        }
        return countOutput(c);
    }

    /**
     * Sums the amountTotal that get#TimeEntryAmount returns for each entry into one item with
     * quantity 1. It then tags the entries with that item. Returns false only on a service error.
     */
    private static boolean createGroupedItem(ExecutionContext ec, Map<String, Object> c, List<? extends Map<String, Object>> entries, boolean worker) {
        // The total starts as an Integer and is rebuilt as a BigDecimal from its string form on
        // each pass.
        c.put("amountTotal", 0);
        for (Map<String, Object> entry : entries) {
            c.put("timeEntry", entry);
            // With replace set, each entry's amount result replaces the previous one instead of
            // merging over it.
            if (!getAmount(ec, c, entry, true)) return false;
            BigDecimal amount = (BigDecimal) get(c.get("getTeaOut"), "amountTotal");
            c.put("amountTotal", new BigDecimal(c.get("amountTotal").toString()).add(amount));
        }
        // When truth() rejects the total, no item is made and no entry is tagged, yet the group
        // still counts as success.
        if (!truth(c.get("amountTotal"))) return true;
        if (worker) findOne(c, "curWorkerDetail", ec.getEntity().find("mantle.party.PartyDetail").condition("partyId", c.get("curWorkerId")).one());
        String description = "Time entries for task " + expandWork(ec, c.get("workEffort"));
        if (worker) description += " and worker " + expandParty(ec, c.get("curWorkerDetail"));
        c.put("description", description);
        if (!call(ec, c, CREATE_ITEM, fields("invoiceId", c.get("invoiceId"), "itemTypeEnumId", c.get("itemTypeEnumId"), "amount", c.get("amountTotal"), "quantity", 1, "description", description), "iiOut", false)) return false;
        increment(c);
        for (Map<String, Object> entry : entries) {
            c.put("timeEntry", entry);
            // Only entries carrying a rate on the relevant side are tagged. Untagged entries still
            // match the null-invoice condition on a later run.
            Object rateId = entry.get("RaprVendor".equals(c.get("ratePurposeEnumId")) ? "vendorRateAmountId" : "rateAmountId");
            c.put("rateAmountId", rateId);
            if (truth(rateId)) markEntry(c, (EntityValue) entry);
        }
        return true;
    }

    /**
     * Copies each item of originalInvoiceId onto newInvoiceId and links each copy back to its
     * source. Returns the count of copies.
     */
    public static Map<String, Object> createInvoiceBillThroughItems(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        c.put("invoiceItemCreatedCount", 0L);
        findOne(c, "originalInvoice", ec.getEntity().find("mantle.account.invoice.Invoice").condition("invoiceId", c.get("originalInvoiceId")).one());
        EntityList items = ec.getEntity().find("mantle.account.invoice.InvoiceItem").condition("invoiceId", c.get("originalInvoiceId")).list();
        c.put("originalInvoiceItemList", items);
        for (EntityValue item : items) {
            c.put("originalInvoiceItem", item);
            EntityList timeEntries = ec.getEntity().find("mantle.work.time.TimeEntry").condition("vendorInvoiceId", item.get("invoiceId")).condition("vendorInvoiceItemSeqId", item.get("invoiceItemSeqId")).list();
            c.put("timeEntryList", timeEntries);
            // Items already referenced by time entries as their vendor invoice item are not
            // copied.
            if (!timeEntries.isEmpty()) continue;
            if (!call(ec, c, CREATE_ITEM, fields("invoiceId", c.get("newInvoiceId"), "itemTypeEnumId", item.get("itemTypeEnumId"), "amount", item.get("amount"), "quantity", item.get("quantity"), "description", item.get("description"), "itemDate", item.get("itemDate")), "iiOut", false)) return countOutput(c);
            increment(c);
            // The association records source and copy, using the new item's sequence id from
            // iiOut, with type IiatBillThrough and the same amount and quantity.
            if (!call(ec, c, "create#mantle.account.invoice.InvoiceItemAssoc", fields("invoiceId", item.get("invoiceId"), "invoiceItemSeqId", item.get("invoiceItemSeqId"), "toInvoiceId", c.get("newInvoiceId"), "toInvoiceItemSeqId", get(c.get("iiOut"), "invoiceItemSeqId"), "invoiceItemAssocTypeEnumId", "IiatBillThrough", "amount", item.get("amount"), "quantity", item.get("quantity")), null, false)) return countOutput(c);
        }
        return countOutput(c);
    }

    private static EntityList projectParties(ExecutionContext ec, Object workId, String roles) {
        // The roles string such as "Customer,CustomerBillTo" is passed as is to an IN condition on
        // roleTypeId.
        return ec.getEntity().find("mantle.work.effort.WorkEffortParty").conditionDate("fromDate", "thruDate", null).condition("workEffortId", workId).condition("roleTypeId", EntityCondition.IN, roles).list();
    }

    private static boolean getAmount(ExecutionContext ec, Map<String, Object> c, Map<String, Object> entry, boolean replace) {
        // Stores the amount result under getTeaOut; replace decides whether it overwrites or
        // merges into an earlier result.
        return call(ec, c, "mantle.work.TimeServices.get#TimeEntryAmount", fields("timeEntryId", entry.get("timeEntryId"), "timeEntry", entry, "ratePurposeEnumId", c.get("ratePurposeEnumId")), "getTeaOut", replace);
    }

    @SuppressWarnings("unchecked")
    private static void filterWorker(List<Map<String, Object>> entries, Object worker) {
        // Filters the list in place, keeping only entries whose partyId equals the worker.
        CollectionUtilities.filterMapList((List) entries, fields("partyId", worker));
    }

    /**
     * Writes the current invoice and the sequence id of the item just created in iiOut onto the
     * entry, then saves it. Vendor rates use the vendor fields, matching the query condition.
     */
    private static void markEntry(Map<String, Object> c, EntityValue entry) {
        boolean vendor = "RaprVendor".equals(c.get("ratePurposeEnumId"));
        entry.put(vendor ? "vendorInvoiceId" : "invoiceId", c.get("invoiceId"));
        entry.put(vendor ? "vendorInvoiceItemSeqId" : "invoiceItemSeqId", get(c.get("iiOut"), "invoiceItemSeqId"));
        entry.update();
    }

    private static void increment(Map<String, Object> c) {
        // Assumes the count is already a Number in the context.
        c.put("invoiceItemCreatedCount", ((Number) c.get("invoiceItemCreatedCount")).longValue() + 1L);
    }

    // Runs a service and stores its result under "out" (merged into an existing map unless replace is set,
    // or into the whole context for "context"); returns false when the message facade holds errors.
    @SuppressWarnings("unchecked")
    private static boolean call(ExecutionContext ec, Map<String, Object> c, String service, Map<String, Object> input, String out, boolean replace) {
        Map<String, Object> result = ec.getService().sync().name(service).parameters(input).call();
        if ("context".equals(out)) {
            if (truth(result)) c.putAll(result);
        } else if (out != null) {
            // Without replace, a new result is merged over an existing map, so keys the new result
            // lacks keep their older values.
            if (!replace && c.get(out) != null) {
                if (truth(result)) ((Map<String, Object>) c.get(out)).putAll(result);
            } else {
                c.put(out, result);
            }
        }
        // hasError covers errors from any earlier step too, not only this service call.
        return !ec.getMessage().hasError();
    }

    // A plain map already in the context is filled from the record instead of being replaced.
    @SuppressWarnings("unchecked")
    private static void findOne(Map<String, Object> c, String name, EntityValue result) {
        if (c.get(name) instanceof Map && !(c.get(name) instanceof EntityValue)) {
            if (truth(result)) ((Map<String, Object>) c.get(name)).putAll(result);
        } else {
            c.put(name, result);
        }
    }

    private static String expandWork(ExecutionContext ec, Object record) {
        // Expands the named template with the record as its context.
        return ec.getResource().expand("WorkEffortNameTemplate", "", (Map<String, Object>) record);
    }

    private static String expandParty(ExecutionContext ec, Object record) {
        return ec.getResource().expand("PartyNameTemplate", "", (Map<String, Object>) record);
    }

    @SuppressWarnings("unchecked")
    private static Object get(Object record, String name) {
        return ((Map<String, Object>) record).get(name);
    }

    @SuppressWarnings("unchecked")
    private static Object safe(Object record, String name) {
        return record == null ? null : get(record, name);
    }

    @SuppressWarnings("unchecked")
    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Takes alternating key and value arguments in order; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    private static Map<String, Object> projectOutput(Map<String, Object> c) {
        return output(c, "invoiceId", "invoiceItemCreatedCount");
    }

    private static Map<String, Object> countOutput(Map<String, Object> c) {
        return output(c, "invoiceItemCreatedCount");
    }

    private static Map<String, Object> output(Map<String, Object> c, String... names) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Names whose value is null are left out of the result map.
        for (String name : names) if (c.get(name) != null) result.put(name, c.get(name));
        return result;
    }
}
