/*
 * Sets up accounting for an organization by copying another organization's configuration. It stops
 * with an info message if the organization already has a PartyAcctgPreference. Otherwise it
 * creates an error GL journal and a copy of the source preference that points to it, then
 * re-creates every source row of the listed config entities under the new organization. Finally it
 * creates fiscal year, quarter and month periods from "startYear" through next year, or, with no
 * start year, delegates to the next-fiscal-periods check. After each service call it checks for
 * reported errors and returns early.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.sql.Date;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/** Creates party accounting configuration by copying the source organization defaults. */
public final class AccountingConfigurationJava {
    /**
     * Entity read both to detect an existing setup and to find the source organization's
     * preference.
     */
    private static final String PREFERENCE = "mantle.ledger.config.PartyAcctgPreference";
    /**
     * Entities whose rows are keyed by organizationPartyId and copied from the source to the new
     * organization.
     */
    private static final List<String> COPY_ENTITIES = List.of(
            "mantle.ledger.account.GlAccountOrganization",
            "mantle.ledger.config.AssetTypeGlAccount",
            "mantle.ledger.config.GlAccountTypeDefault",
            "mantle.ledger.config.InvoiceTypeTransType",
            "mantle.ledger.config.ItemTypeGlAccount",
            "mantle.ledger.config.PaymentTypeGlAccount",
            "mantle.ledger.config.PaymentInstrumentGlAccount",
            "mantle.ledger.config.FinancialAccountTypeGlAccount",
            "mantle.ledger.config.FinancialAccountReasonGlAccount");

    private AccountingConfigurationJava() {
    }

    public static Map<String, Object> initPartyAccountingConfiguration(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object organizationId = context.get("organizationPartyId");
        Object sourceId = context.get("sourcePartyId");
        EntityValue existing = ec.getEntity().find(PREFERENCE)
                .condition("organizationPartyId", organizationId).one();
        // An existing preference counts as already initialized; this is reported as info, not an
        // error.
        if (JavaTemplateExpander.truth(existing)) {
            ec.getMessage().addMessage("Party [" + organizationId
                    + "] already has a PartyAcctgPreference record, so not initializing accounting configuration.", "info");
            return Map.of();
        }

        EntityValue organization = ec.getEntity().find("mantle.party.Organization")
                .condition("partyId", organizationId).one();
        // With no Organization record the journal name falls back to the party id.
        Object organizationName = organization == null ? null : organization.get("organizationName");
        // For an organization "ORG1" the journal id is "ORG1Error"; the same id is stored as the
        // preference's errorGlJournalId.
        String journalId = organizationId + "Error";
        call(ec, "create#mantle.ledger.transaction.GlJournal", parameters(
                "organizationPartyId", organizationId, "glJournalId", journalId,
                "glJournalTypeEnumId", "GLJRNL_ERROR", "isPosted", "N",
                "glJournalName", "Error Journal for "
                        + (JavaTemplateExpander.truth(organizationName) ? organizationName : organizationId)));
        if (ec.getMessage().hasError()) return Map.of();

        EntityValue source = ec.getEntity().find(PREFERENCE).condition("organizationPartyId", sourceId).one();
        if (!JavaTemplateExpander.truth(source)) {
            ec.getMessage().addError("Could not find PartyAcctgPreference for source party [" + sourceId + "]");
            return Map.of();
        }
        // The source value is cloned so it stays unchanged, and context values are then set onto
        // the clone.
        EntityValue preference = source.cloneValue();
        preference.setFields(context, false, null, false);
        Map<String, Object> copiedPreference = new LinkedHashMap<>(preference);
        // These two keys are set after the context overlay, so context values cannot replace them.
        copiedPreference.put("organizationPartyId", organizationId);
        copiedPreference.put("errorGlJournalId", journalId);
        call(ec, "create#mantle.ledger.config.PartyAcctgPreference", copiedPreference);
        if (ec.getMessage().hasError()) return Map.of();

        for (String entityName : COPY_ENTITIES) {
            // Each source row is re-keyed in place and then created, which inserts a new row for
            // the new organization.
            for (EntityValue record : ec.getEntity().find(entityName).condition("organizationPartyId", sourceId).list()) {
                record.put("organizationPartyId", organizationId);
                // This entity has its own sequenced primary key, so the copied id is cleared and a
                // new one is generated to avoid reusing the source row's key.
                if (entityName.equals("mantle.ledger.config.AssetTypeGlAccount")) {
                    record.put("assetTypeGlAccountId", null);
                    record.setSequencedIdPrimary();
                }
                record.create();
            }
        }

        String startYear = (String) context.get("startYear");
        if (JavaTemplateExpander.truth(startYear)) {
            // If the current year is N, the last fiscal year created is N+1, formatted as four
            // digits.
            String lastYear = ec.getL10n().format(ec.getUser().getNowCalendar().get(Calendar.YEAR) + 1, "0000");
            Object previousPeriodId = null;
            // Years are compared as strings, which matches numeric order for four-digit years; a
            // startYear of N-1 creates periods for N-1, N and N+1.
            for (String year = startYear; year.compareTo(lastYear) <= 0;
                    year = Integer.toString(Integer.parseInt(year.trim()) + 1)) {
                Date fromDate = ec.getL10n().parseDate(year + "-01-01", "yyyy-MM-dd");
                Map<String, Object> current = call(ec, "mantle.party.TimeServices.getOrCreate#TimePeriod", parameters(
                        "partyId", organizationId, "timePeriodTypeId", "FiscalYear",
                        "fromDate", fromDate, "previousPeriodId", previousPeriodId));
                if (ec.getMessage().hasError()) return Map.of();
                // Quarters are created under each year and months under each quarter, with missing
                // periods created rather than only looked up.
                Map<String, Object> quarters = call(ec, "mantle.party.TimeServices.get#DescendantPeriods", parameters(
                        "parentPeriodId", current.get("timePeriodId"), "timePeriodTypeId", "FiscalQuarter",
                        "createMissing", true));
                if (ec.getMessage().hasError()) return Map.of();
                for (Map<?, ?> quarter : (Iterable<Map<?, ?>>) quarters.get("timePeriodList")) {
                    call(ec, "mantle.party.TimeServices.get#DescendantPeriods", parameters(
                            "parentPeriodId", quarter.get("timePeriodId"), "timePeriodTypeId", "FiscalMonth",
                            "createMissing", true));
                    if (ec.getMessage().hasError()) return Map.of();
                }
                previousPeriodId = current.get("timePeriodId");
            }
        } else {
            // Without a start year, period creation is left to the ledger's next fiscal period
            // check.
            call(ec, "mantle.ledger.LedgerServices.check#NextFiscalTimePeriods", parameters(
                    "organizationPartyId", organizationId));
        }
        return Map.of();
    }

    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> parameters) {
        return ec.getService().sync().name(name).parameters(parameters).call();
    }

    private static Map<String, Object> parameters(Object... entries) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Arguments alternate key and value, and each key must be a String.
        for (int i = 0; i < entries.length; i += 2) result.put((String) entries[i], entries[i + 1]);
        return result;
    }
}
