/*
 * Reads the current user's organization context through a synchronous Mantle service call and
 * reduces it to a filtered, read-only list plus locale and currency defaults.
 * readOrganizationContext takes a fresh execution context from the factory, delegates to
 * readOrganizationContextInContext and destroys the context afterwards, while callers holding
 * their own context call the second method directly. The raw service result then passes through
 * sanitize, which builds rows with organizationRow, keeps only authorized organizations and
 * applies the keyword and active filters. Failures come back as error maps rather than thrown
 * exceptions.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralContextService {
    private static final Logger logger = LoggerFactory.getLogger(GeneralContextService.class);
    private static final String ORGANIZATION_SERVICE_PATH = "mantle.party.PartyServices";
    private static final String ORGANIZATION_SERVICE_VERB = "setup";
    private static final String ORGANIZATION_SERVICE_NOUN = "UserOrganizationInfo";

    private final ExecutionContextFactory ecf;

    public GeneralContextService(ExecutionContextFactory ecf) { this.ecf = ecf; }

    public Map<String, Object> readOrganizationContext(String searchKeyword, String active) {
        ExecutionContext ec = ecf.getExecutionContext();
        // The finally destroys the context on every exit, including error results, because this
        // method obtained it; the InContext variant never destroys the context it is given.
        try { return readOrganizationContextInContext(ec, searchKeyword, active); }
        finally { ec.destroy(); }
    }

    public Map<String, Object> readOrganizationContextInContext(
            ExecutionContext ec, String searchKeyword, String active) {
        if (ec == null) return errorResult("INTERNAL_ERROR", "Cyrono execution context is required");
        try {
            // The service is called with no parameters; a null result or any error message
            // recorded on the context is reported as an upstream failure.
            Map<String, Object> serviceResult = ec.getService().sync()
                    .name(ORGANIZATION_SERVICE_PATH, ORGANIZATION_SERVICE_VERB, ORGANIZATION_SERVICE_NOUN).call();
            if (serviceResult == null || ec.getMessage().hasError()) {
                return errorResult("UPSTREAM_FAILURE", "Mantle organization context service failed");
            }
            Object localePreference = ec.getUser().getPreference("locale");
            String locale = text(localePreference);
            // A missing or blank "locale" preference falls back to the user's locale object
            // rendered as trimmed text.
            if (locale.isEmpty()) locale = text(ec.getUser().getLocale());
            String defaultCurrencyUomId = text(ec.getUser().getPreference("CurrencyDefault"));
            if (defaultCurrencyUomId.isEmpty()) defaultCurrencyUomId = "USD";
            return sanitize(serviceResult, searchKeyword, active, locale, defaultCurrencyUomId);
        } catch (Exception error) {
            logger.error("Failed to read governed Mantle organization context", error);
            return errorResult("INTERNAL_ERROR", "Failed to read organization context: " + error.getMessage());
        }
    }

    /**
     * Works only on the plain result map with no context access, and always returns a single
     * unpaged result whose pageSize equals the row count.
     */
    static Map<String, Object> sanitize(
            Map<String, Object> source, String searchKeyword, String active, String locale,
            String defaultCurrencyUomId) {
        String normalizedKeyword = text(searchKeyword).toLowerCase(Locale.ROOT);
        String normalizedActive = text(active).toLowerCase(Locale.ROOT);
        HashSet<String> authorizedOrgIds = new HashSet<>();
        Object rawAuthorizedOrgIds = source.get("userOrgIds");
        // Only trimmed, non-blank ids from an iterable userOrgIds count as authorized; any other
        // type leaves the set empty, so every row is dropped.
        if (rawAuthorizedOrgIds instanceof Iterable<?> authorizedIds) {
            for (Object rawId : authorizedIds) { String id = text(rawId); if (!id.isEmpty()) authorizedOrgIds.add(id); }
        }
        String activeOrgId = text(source.get("activeOrgId"));
        // An active id outside the authorized set is blanked, so no row is flagged active and the
        // result reports an empty activeOrgId.
        if (!authorizedOrgIds.contains(activeOrgId)) activeOrgId = "";
        List<Map<String, Object>> organizations = new ArrayList<>();
        Object rawOrganizations = source.get("userOrgList");
        if (rawOrganizations instanceof Iterable<?> organizationItems) {
            for (Object raw : organizationItems) {
                Map<String, Object> row = organizationRow(raw, activeOrgId);
                if (row == null || !authorizedOrgIds.contains(text(row.get("partyId")))) continue;
                // The keyword is a case-insensitive substring match over name, pseudoId and
                // partyId joined by spaces; for example, "acme" matches the name "ACME Corp". The
                // active filter applies only to "true" or "false" after trimming and lowercasing,
                // so values such as "yes" or an empty string keep every row.
                String searchable = (text(row.get("organizationName")) + " " + text(row.get("pseudoId"))
                        + " " + text(row.get("partyId"))).toLowerCase(Locale.ROOT);
                // skip rows not matching the keyword, or not matching an explicit true/false active filter
                if ((!normalizedKeyword.isEmpty() && !searchable.contains(normalizedKeyword))
                        || (("true".equals(normalizedActive) || "false".equals(normalizedActive))
                            && Boolean.parseBoolean(normalizedActive) != Boolean.TRUE.equals(row.get("active")))) continue;
                organizations.add(row);
            }
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("data", organizations); result.put("totalCount", organizations.size());
        result.put("pageIndex", 0); result.put("pageSize", organizations.size());
        result.put("activeOrgId", activeOrgId); result.put("currentLocale", text(locale));
        result.put("defaultCurrencyUomId", text(defaultCurrencyUomId));
        result.put("authorityService", "mantle.party.PartyServices.setup#UserOrganizationInfo");
        result.put("readOnly", true);
        return result;
    }

    /**
     * Accepts an EntityValue or a Map, reads the same four fields from either and trims them; it
     * returns null for other types or a blank partyId. A row is marked active only when its id
     * equals activeOrgId, which cannot happen when that id is blank because row ids are never
     * blank.
     */
    private static Map<String, Object> organizationRow(Object raw, String activeOrgId) {
        Object partyId, pseudoId, organizationName, officeSiteName;
        if (raw instanceof EntityValue entity) {
            partyId = entity.getNoCheckSimple("partyId"); pseudoId = entity.getNoCheckSimple("pseudoId");
            organizationName = entity.getNoCheckSimple("organizationName");
            officeSiteName = entity.getNoCheckSimple("officeSiteName");
        } else if (raw instanceof Map<?, ?> map) {
            partyId = map.get("partyId"); pseudoId = map.get("pseudoId");
            organizationName = map.get("organizationName"); officeSiteName = map.get("officeSiteName");
        } else return null;
        String id = text(partyId); if (id.isEmpty()) return null;
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("partyId", id); row.put("pseudoId", text(pseudoId));
        row.put("organizationName", text(organizationName));
        row.put("officeSiteName", text(officeSiteName)); row.put("active", id.equals(activeOrgId));
        return row;
    }

    /**
     * Error maps are immutable and carry no data key, so callers tell them apart from success
     * results by the error flag.
     */
    private static Map<String,Object> errorResult(String code,String message){return Map.of("error",true,"errorCode",code,"errorMessage",message);}
    private static String text(Object value){return value == null ? "" : String.valueOf(value).trim();}
}
