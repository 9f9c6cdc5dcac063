/*
 * Prepares a retail organization's general-ledger accounts, expense mappings and expense supplier
 * so that case 06 expenses can post, using only native create services inside one transaction.
 * prepare() reads the readiness status and template from the setup service, then checks or fills
 * each piece in turn: the operator-group permission, per-account organization and period
 * summaries, item-type mappings, the payable invoice mapping and the supplier party. Missing rows
 * are created with zero balances only while an account has no entries. Any existing row that
 * disagrees aborts the whole run, which rolls back. The ledger's transaction count must be
 * unchanged at the end.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/** 用原生服务准备 06 费用所需的科目入口，不用驱动或主数据文件创建业务科目。 */
public final class FlowerCase06PreparationService {
    /**
     * Source of the shared execution context; one context is obtained per prepare() call and
     * destroyed in its finally block.
     */
    private final ExecutionContextFactory ecf;
    /**
     * Supplies the status map whose "template" entry holds the organizations, the case 06 accounts
     * and the supplier data this preparation checks against.
     */
    private final FlowerDemoSetupService foundation;

    public FlowerCase06PreparationService(ExecutionContextFactory ecf, FlowerDemoSetupService foundation) {
        this.ecf = ecf;
        this.foundation = foundation;
    }

    /**
     * Synchronized so that runs in one JVM never interleave; the row locks taken below serialize
     * runs at the database as well.
     */
    public synchronized Map<String, Object> prepare() {
        Map<String, Object> status = foundation.status();
        // Only a Boolean TRUE counts as ready; a missing value or a string "true" is rejected.
        if (!Boolean.TRUE.equals(status.get("ready")))
            throw new IllegalStateException("请先完成原演示项目准备；06不会重建原账本。");
        // A missing or non-map template becomes an empty map, so the later lookups find nothing
        // and fail.
        Map<String, Object> template = child(status, "template");
        Map<String, Object> organization = CommercialLedgerService.maps(template.get("organizations")).stream()
                .filter(row -> "retailOrganization".equals(row.get("alias"))).findFirst().orElseThrow();
        String organizationPartyId = CommercialLedgerService.text(organization.get("partyId"));
        ExecutionContext ec = ecf.getExecutionContext();
        // Keeps what disableAuthz returned, so that the finally block re-enables authorization
        // only when this call should restore it.
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            // Placed inside the try so that authorization is still restored and the context
            // destroyed if the database check throws.
            SuiteDemoEnvironment.requireIsolatedDatabase(ecf, ec);
            // Starts a transaction with a 120-second timeout. A false result is refused, so that
            // the commit and rollback here never act on a transaction begun elsewhere.
            began = ec.getTransaction().begin(120);
            if (!began) throw new IllegalStateException("06准备需要独立事务。");
            ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
                    .condition("organizationPartyId", organizationPartyId).forUpdate(true).one();
            if (ec.getEntity().find("cyrono.security.UserGroup")
                    .condition("userGroupId", "MB74_LEDGER_OPERATOR").one() == null)
                throw new IllegalStateException("原演示财务组缺失，06不会重建账户。");
            // Counts only date-active grants of INVOICE_APPROVE. An expired grant therefore leads
            // to a new grant stamped with the current time.
            if (ec.getEntity().find("cyrono.security.UserGroupPermission")
                    .condition("userGroupId", "MB74_LEDGER_OPERATOR")
                    .condition("userPermissionId", "INVOICE_APPROVE")
                    .conditionDate("fromDate", "thruDate", null).count() == 0L)
                create(ec, "cyrono.security.UserGroupPermission", Map.of("userGroupId", "MB74_LEDGER_OPERATOR",
                        "userPermissionId", "INVOICE_APPROVE", "fromDate", Timestamp.from(Instant.now())));
            // Baseline count that is compared again just before commit, to prove that preparation
            // added or removed no transactions.
            long transactionCount = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("organizationPartyId", organizationPartyId).count();
            // Collects every transaction id of the organization for the IN condition below; when
            // the list is empty, each account counts as unused without a query.
            List<String> ids = new ArrayList<>();
            for (EntityValue tx : ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("organizationPartyId", organizationPartyId).list())
                ids.add(CommercialLedgerService.text(tx.get("acctgTransId")));
            int createdAssociations = 0, createdSummaries = 0;
            List<Map<String, Object>> accounts = CommercialLedgerService.maps(template.get("case06Accounts"));
            // The template must hold exactly 12 rows, and their id set must equal the item-account
            // values plus payable account 212000000. Otherwise preparation stops before any
            // account work.
            if (accounts.size() != 12 || !new HashSet<>(accounts.stream()
                    .map(row -> CommercialLedgerService.text(row.get("glAccountId"))).toList()).equals(new HashSet<>(
                    Stream.concat(OperatingExpenseLedgerService.ITEM_ACCOUNTS.values().stream(),
                            Stream.of("212000000")).toList()))) throw new IllegalStateException("06科目配方缺失或不一致。");
            for (Map<String, Object> account : accounts) {
                String id = CommercialLedgerService.text(account.get("glAccountId"));
                EntityValue nativeAccount = ec.getEntity().find("mantle.ledger.account.GlAccount")
                        .condition("glAccountId", id).one();
                // The account must exist, its class enum must match the template's nativeClass and
                // it must not be flagged disallowPosting "Y".
                if (nativeAccount == null || !account.get("nativeClass").equals(nativeAccount.get("glAccountClassEnumId"))
                        || "Y".equals(nativeAccount.get("disallowPosting")))
                    throw new IllegalStateException("06原生科目配置不匹配。");
                // An account is used if any entry of this organization's transactions posts to it.
                // A used account's missing balances are never filled with zeros, since that would
                // hide real totals.
                boolean used = !ids.isEmpty() && ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
                        .condition("acctgTransId", EntityCondition.IN, ids)
                        .condition("glAccountId", id).count() > 0L;
                EntityValue association = ec.getEntity().find("mantle.ledger.account.GlAccountOrganization")
                        .condition("organizationPartyId", organizationPartyId).condition("glAccountId", id)
                        .forUpdate(true).one();
                // A missing association on an unused account is created with a zero posted
                // balance; on a used account it aborts.
                if (association == null) {
                    if (used) throw new IllegalStateException("科目已有业务分录但组织关联缺失，不能推断余额。");
                    create(ec, "mantle.ledger.account.GlAccountOrganization", Map.of("organizationPartyId",
                            organizationPartyId, "glAccountId", id, "postedBalance", BigDecimal.ZERO));
                    createdAssociations++;
                } else if (association.get("postedBalance") == null) {
                    if (used) throw new IllegalStateException("科目已有业务但组织余额缺失，不能用零补齐。");
                    association.set("postedBalance", BigDecimal.ZERO);
                    association.update();
                }
                // For each fiscal year, quarter and month period of the organization, a missing
                // account-period summary is created with all six balance fields set to zero. For
                // example, 12 accounts over one year, four quarters and twelve months can add up
                // to 204 summaries.
                for (EntityValue period : ec.getEntity().find("mantle.party.time.TimePeriod")
                        .condition("partyId", organizationPartyId).list()) {
                    if (!List.of("FiscalYear", "FiscalQuarter", "FiscalMonth")
                            .contains(CommercialLedgerService.text(period.get("timePeriodTypeId")))) continue;
                    if (ec.getEntity().find("mantle.ledger.account.GlAccountOrgTimePeriod")
                            .condition("organizationPartyId", organizationPartyId).condition("glAccountId", id)
                            .condition("timePeriodId", period.get("timePeriodId")).one() != null) continue;
                    if (used) throw new IllegalStateException("科目已有业务但期间记录缺失，不能推断期间余额。");
                    Map<String, Object> fields = new LinkedHashMap<>(Map.of("organizationPartyId", organizationPartyId,
                            "glAccountId", id, "timePeriodId", period.get("timePeriodId")));
                    for (String field : List.of("beginningBalance", "endingBalance", "postedDebits",
                            "postedCredits", "postedDebitsNoClosing", "postedCreditsNoClosing"))
                        fields.put(field, BigDecimal.ZERO);
                    create(ec, "mantle.ledger.account.GlAccountOrgTimePeriod", fields);
                    createdSummaries++;
                }
            }
            for (Map.Entry<String, String> mapping : OperatingExpenseLedgerService.ITEM_ACCOUNTS.entrySet()) {
                // Checks both directions "I" and "E". No row gives a new "I" mapping, while one
                // row with the expected account is accepted. Two rows, or one row pointing at
                // another account, abort without overwriting.
                EntityList rows = ec.getEntity().find("mantle.ledger.config.ItemTypeGlAccount")
                        .condition("organizationPartyId", organizationPartyId)
                        .condition("itemTypeEnumId", mapping.getKey())
                        .condition("direction", EntityCondition.IN, List.of("I", "E")).forUpdate(true).list();
                if (rows.isEmpty()) create(ec, "mantle.ledger.config.ItemTypeGlAccount", Map.of(
                        "organizationPartyId", organizationPartyId, "itemTypeEnumId", mapping.getKey(),
                        "direction", "I", "glAccountId", mapping.getValue()));
                else if (rows.size() != 1 || !mapping.getValue().equals(rows.get(0).get("glAccountId")))
                    throw new IllegalStateException("06已有费用映射不一致，不覆盖。");
            }
            // The payable sales-invoice mapping must use AttPurchaseInvoice and account 212000000;
            // it is created when absent and an existing mismatch aborts.
            EntityValue payable = ec.getEntity().find("mantle.ledger.config.InvoiceTypeTransType")
                    .condition("organizationPartyId", organizationPartyId)
                    .condition("invoiceTypeEnumId", "InvoiceSales").condition("isPayable", "Y").forUpdate(true).one();
            if (payable == null) create(ec, "mantle.ledger.config.InvoiceTypeTransType", Map.of(
                    "organizationPartyId", organizationPartyId, "invoiceTypeEnumId", "InvoiceSales",
                    "isPayable", "Y", "acctgTransTypeEnumId", "AttPurchaseInvoice", "glAccountId", "212000000"));
            else if (!"AttPurchaseInvoice".equals(payable.get("acctgTransTypeEnumId"))
                    || !"212000000".equals(payable.get("glAccountId")))
                throw new IllegalStateException("06已有应付映射不一致，不覆盖。");
            Map<String, Object> vendor = child(template, "case06Supplier");
            String supplier = CommercialLedgerService.text(vendor.get("partyId"));
            // The template's supplier id must equal MB74_EXPENSE_VENDOR exactly; a missing
            // supplier entry also ends here.
            if (!"MB74_EXPENSE_VENDOR".equals(supplier)) throw new IllegalStateException("06供应商配方缺失。");
            EntityValue party = ec.getEntity().find("mantle.party.Party").condition("partyId", supplier).one();
            // A new supplier gets its party, organization, Supplier role and a supplier
            // relationship to the organization with a fixed start instant.
            if (party == null) {
                create(ec, "mantle.party.Party", Map.of("partyId", supplier, "partyTypeEnumId", "PtyOrganization"));
                create(ec, "mantle.party.Organization", Map.of("partyId", supplier,
                        "organizationName", vendor.get("organizationName")));
                create(ec, "mantle.party.PartyRole", Map.of("partyId", supplier, "roleTypeId", "Supplier"));
                create(ec, "mantle.party.PartyRelationship", Map.of("fromPartyId", supplier,
                        "fromRoleTypeId", "Supplier", "toPartyId", organizationPartyId,
                        "toRoleTypeId", "OrgInternal", "relationshipTypeEnumId", "PrtSupplier",
                        "fromDate", Timestamp.from(Instant.parse("2020-01-01T00:00:00Z"))));
            } else if (ec.getEntity().find("mantle.party.Organization").condition("partyId", supplier).one() == null
                    || ec.getEntity().find("mantle.party.PartyRole").condition("partyId", supplier)
                    .condition("roleTypeId", "Supplier").one() == null
                    || ec.getEntity().find("mantle.party.PartyRole").condition("partyId", supplier)
                    .condition("roleTypeId", "OrgInternal").one() != null
                    || ec.getEntity().find("mantle.party.PartyRelationship").condition("fromPartyId", supplier)
                    .condition("toPartyId", organizationPartyId).condition("relationshipTypeEnumId", "PrtSupplier")
                    .conditionDate("fromDate", "thruDate", null).count() != 1L)
                throw new IllegalStateException("06供应商现有身份不匹配，准备停止。");
            if (transactionCount != ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("organizationPartyId", organizationPartyId).count())
                throw new IllegalStateException("06准备不得产生或删除业务交易。");
            // Resets began after commit, so that a failure while building the result does not
            // trigger a rollback.
            ec.getTransaction().commit();
            began = false;
            return Map.of("schemaVersion", "magicball.flower-case06-preparation/v1",
                    "organizationPartyId", organizationPartyId, "createdAssociations", createdAssociations,
                    "createdSummaries", createdSummaries, "businessMutationPerformed", false,
                    "originalTransactionsPreserved", true);
        } catch (Exception failure) {
            if (began) ec.getTransaction().rollback("Case06 preparation failed", failure);
            // Every failure, including this method's own IllegalStateExceptions, is rethrown as
            // IllegalStateException with the original message and cause.
            throw new IllegalStateException(failure.getMessage(), failure);
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            // Destroys the context on every path, after authorization has been restored.
            ec.destroy();
        }
    }

    private static void create(ExecutionContext ec, String entity, Map<String, Object> fields) {
        // Calls the entity's native create#<entity> service synchronously, then turns any error
        // message on the context into an exception. The transaction is then rolled back by
        // prepare().
        ec.getService().sync().name("create#" + entity).parameters(fields).call();
        if (ec.getMessage().hasError()) throw new IllegalStateException("06原生会计准备未完成。");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> source, String key) {
        // Returns the nested map under key, or an empty immutable map when the value is absent or
        // not a map. The cast to String keys is unchecked.
        return source.get(key) instanceof Map<?, ?> value
                ? (Map<String, Object>) value : Map.of();
    }
}
