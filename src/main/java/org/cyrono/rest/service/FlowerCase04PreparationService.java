/*
 * Prepares the retail organization's ledger for the case 04 accounts without creating or removing
 * business transactions. prepare reads the setup status from the foundation service and takes the
 * organization's party id from its template. In one new transaction it checks the three template
 * accounts against ProfitClosingLedgerService.ACCOUNT_IDS and their GlAccount rows. It then adds
 * any missing organization association and fiscal-period summary with zero balances, refusing to
 * assume zeros for an account that already has entries. Before committing it confirms the
 * transaction count is unchanged, and on any failure it rolls back and rethrows.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;

public final class FlowerCase04PreparationService {
    private final ExecutionContextFactory ecf;
    private final FlowerDemoSetupService foundation;

    public FlowerCase04PreparationService(ExecutionContextFactory ecf, FlowerDemoSetupService foundation) {
        this.ecf = ecf;
        this.foundation = foundation;
    }

    /**
     * synchronized so two prepare calls on the same instance cannot interleave; the forUpdate read
     * below also locks the organization's accounting preference row within the transaction.
     */
    public synchronized Map<String, Object> prepare() {
        Map<String, Object> status = foundation.status();
        // This check runs before any context is opened, so its exception is thrown as is and needs
        // no cleanup.
        if (!Boolean.TRUE.equals(status.get("ready")))
            throw new IllegalStateException("请先完成原演示项目准备；04不会重建原账本。");
        Map<String, Object> template = child(status, "template");
        Map<String, Object> organization = CommercialLedgerService.maps(template.get("organizations")).stream()
                .filter(row -> "retailOrganization".equals(row.get("alias"))).findFirst().orElseThrow();
        String org1 = CommercialLedgerService.text(organization.get("partyId"));
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz(), began = false;
        try {
            SuiteDemoEnvironment.requireIsolatedDatabase(ecf, ec);
            // The code requires began to be true and otherwise aborts, so the commit and rollback
            // below act only on a transaction this method opened.
            began = ec.getTransaction().begin(120);
            if (!began) throw new IllegalStateException("04准备需要独立事务。");
            ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference").condition("organizationPartyId", org1).forUpdate(true).one();
            // Taken before any writes and compared again before commit to show preparation neither
            // added nor removed transactions.
            long transactionCount = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").condition("organizationPartyId", org1).count();
            List<String> ids = new ArrayList<>();
            for (EntityValue tx : ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("organizationPartyId", org1).list())
                ids.add(CommercialLedgerService.text(tx.get("acctgTransId")));
            int createdAssociations = 0, createdSummaries = 0;
            List<Map<String, Object>> accounts = CommercialLedgerService.maps(template.get("case04Accounts"));
            // List equality is order-sensitive, so the template must name exactly the three
            // accounts in the same order as ACCOUNT_IDS.
            if (accounts.size() != 3 || !accounts.stream().map(row -> CommercialLedgerService.text(row.get("glAccountId")))
                    .toList().equals(ProfitClosingLedgerService.ACCOUNT_IDS))
                throw new IllegalStateException("04科目配方缺失或不一致。");
            for (Map<String, Object> account : accounts) {
                String id = CommercialLedgerService.text(account.get("glAccountId"));
                EntityValue nativeAccount = ec.getEntity().find("mantle.ledger.account.GlAccount")
                        .condition("glAccountId", id).one();
                // Each account must exist, carry the class given by the template's nativeClass,
                // and allow posting.
                if (nativeAccount == null || !account.get("nativeClass").equals(nativeAccount.get("glAccountClassEnumId")) || "Y".equals(nativeAccount.get("disallowPosting")))
                    throw new IllegalStateException("04原生科目配置不匹配。");
                // An account counts as used when any entry of this organization's transactions
                // posts to it; with no transactions the IN query is skipped and used stays false.
                boolean used = !ids.isEmpty() && ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
                        .condition("acctgTransId", EntityCondition.IN, ids).condition("glAccountId", id).count() > 0;
                EntityValue association = ec.getEntity().find("mantle.ledger.account.GlAccountOrganization")
                        .condition("organizationPartyId", org1).condition("glAccountId", id).forUpdate(true).one();
                // A missing association or balance is filled with zero only for unused accounts,
                // since zero would misstate the balance of a used one.
                if (association == null) {
                    if (used) throw new IllegalStateException("科目已有业务分录但组织关联缺失，不能推断余额。");
                    create(ec, "mantle.ledger.account.GlAccountOrganization", Map.of(
                            "organizationPartyId", org1, "glAccountId", id, "postedBalance", BigDecimal.ZERO));
                    createdAssociations++;
                } else if (association.get("postedBalance") == null) {
                    if (used) throw new IllegalStateException("科目已有业务但组织余额缺失，不能用零补齐。");
                    association.set("postedBalance", BigDecimal.ZERO);
                    association.update();
                }
                // Only the organization's fiscal year, quarter and month periods get summaries;
                // other period types are skipped.
                for (EntityValue period : ec.getEntity().find("mantle.party.time.TimePeriod")
                        .condition("partyId", org1).list()) {
                    if (!List.of("FiscalYear", "FiscalQuarter", "FiscalMonth")
                            .contains(CommercialLedgerService.text(period.get("timePeriodTypeId")))) continue;
                    EntityValue summary = ec.getEntity().find("mantle.ledger.account.GlAccountOrgTimePeriod")
                            .condition("organizationPartyId", org1).condition("glAccountId", id)
                            .condition("timePeriodId", period.get("timePeriodId")).one();
                    // Existing summaries are left unchanged, so a second run on a prepared ledger
                    // creates nothing and reports zero counts.
                    if (summary != null) continue;
                    if (used) throw new IllegalStateException("科目已有业务但期间记录缺失，不能推断期间余额。");
                    Map<String, Object> fields = new LinkedHashMap<>(Map.of("organizationPartyId", org1,
                            "glAccountId", id, "timePeriodId", period.get("timePeriodId")));
                    for (String field : List.of("beginningBalance", "endingBalance", "postedDebits", "postedCredits",
                            "postedDebitsNoClosing", "postedCreditsNoClosing")) fields.put(field, BigDecimal.ZERO);
                    create(ec, "mantle.ledger.account.GlAccountOrgTimePeriod", fields);
                    createdSummaries++;
                }
            }
            if (transactionCount != ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("organizationPartyId", org1).count())
                throw new IllegalStateException("04准备不得产生或删除业务交易。");
            ec.getTransaction().commit();
            // Cleared after commit so a later failure in this block cannot attempt a rollback.
            began = false;
            return Map.of("schemaVersion", "magicball.flower-case04-preparation/v1", "organizationPartyId", org1,
                    "createdAssociations", createdAssociations, "createdSummaries", createdSummaries,
                    "businessMutationPerformed", false, "originalTransactionsPreserved", true);
        } catch (Exception failure) {
            if (began) ec.getTransaction().rollback("Case04 preparation failed", failure);
            // Every failure, including the checks above, is rethrown as IllegalStateException
            // keeping the original message and cause.
            throw new IllegalStateException(failure.getMessage(), failure);
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private static void create(ExecutionContext ec, String entity, Map<String, Object> fields) {
        // Rows are created through the create# service for the entity; errors reported as messages
        // rather than exceptions are turned into an exception so the outer catch rolls back.
        ec.getService().sync().name("create#" + entity).parameters(fields).call();
        if (ec.getMessage().hasError()) throw new IllegalStateException("04原生会计准备未完成。");
    }

    private static Map<String, Object> child(Map<String, Object> source, String key) {
        // A missing or non-map value yields an empty immutable map; the cast to Map<String,
        // Object> is unchecked.
        return source.get(key) instanceof Map<?, ?> value ? (Map<String, Object>) value : Map.of();
    }
}
