/*
 * Lists parties that hold the Supplier role as flat maps with display name, primary contact and
 * postal address. It then filters them by disabled flag and keyword and pages the result in
 * memory. listSuppliers runs every query with authorization off on its own execution context,
 * turns authorization back on only when it was on before, and destroys the context. Each role row
 * costs separate lookups for party, person, organization, contacts and address, so every supplier
 * is loaded before any filtering or paging. Failures are logged and returned as an error map
 * rather than thrown.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business domain service for Supplier records backed by mantle party roles.
 */
public class SupplierService {
  private static final Logger logger = LoggerFactory.getLogger(SupplierService.class);

  private static final String PARTY = "mantle.party.Party";
  private static final String PARTY_ROLE = "mantle.party.PartyRole";
  private static final String PERSON = "mantle.party.Person";
  private static final String ORGANIZATION = "mantle.party.Organization";
  private static final String PARTY_CONTACT_MECH_INFO = "mantle.party.contact.PartyContactMechInfo";
  private static final String PARTY_POSTAL_ADDRESS = "mantle.party.contact.PartyContactMechPostalAddress";
  private static final String SUPPLIER_ROLE = "Supplier";

  private final ExecutionContextFactory ecf;

  public SupplierService(ExecutionContextFactory ecf) {
    this.ecf = ecf;
  }

  public Map<String, Object> listSuppliers(int pageIndex, int pageSize, String searchKeyword) {
    // This keyword-only variant passes a null disabled filter, which keeps suppliers whatever
    // their flag.
    return listSuppliers(pageIndex, pageSize, null, searchKeyword);
  }

  public Map<String, Object> listSuppliers(int pageIndex, int pageSize, String disabled, String searchKeyword) {
    ExecutionContext ec = ecf.getExecutionContext();
    boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
    try {
      // A negative page index becomes 0, and a zero or negative page size becomes 20.
      int safePageIndex = Math.max(pageIndex, 0);
      int safePageSize = pageSize > 0 ? pageSize : 20;
      String keyword = normalizeKeyword(searchKeyword);

      EntityList roles = ec.getEntity().find(PARTY_ROLE)
          .condition("roleTypeId", SUPPLIER_ROLE)
          .list();

      List<Map<String, Object>> rows = new ArrayList<>();
      for (EntityValue role : roles) {
        String partyId = asString(role.getNoCheckSimple("partyId"));
        if (isBlank(partyId)) {
          continue;
        }

        EntityValue party = ec.getEntity().find(PARTY)
            .condition("partyId", partyId)
            .one();
        if (party == null) {
          continue;
        }
        // A non-blank filter is compared case-insensitively with the trimmed party flag, so "y"
        // matches "Y" and a party with no flag is dropped.
        if (!isBlank(disabled) && !disabled.equalsIgnoreCase(asString(party.getNoCheckSimple("disabled")))) {
          continue;
        }

        Map<String, Object> supplier = toSupplier(ec, partyId, party);
        // Matching runs on the built row, so it can hit derived fields such as displayName and
        // addressText.
        if (!matchesKeyword(supplier, keyword)) {
          continue;
        }
        rows.add(supplier);
      }

      return paginate(rows, safePageIndex, safePageSize);
    } catch (Exception e) {
      logger.error("Error listing suppliers", e);
      return error("INTERNAL_ERROR", "Failed to list suppliers: " + e.getMessage());
    } finally {
      if (!alreadyDisabled) {
        ec.getArtifactExecution().enableAuthz();
      }
      ec.destroy();
    }
  }

  private Map<String, Object> toSupplier(ExecutionContext ec, String partyId, EntityValue party) {
    EntityValue person = ec.getEntity().find(PERSON).condition("partyId", partyId).one();
    EntityValue organization = ec.getEntity().find(ORGANIZATION).condition("partyId", partyId).one();

    String firstName = person == null ? null : asString(person.getNoCheckSimple("firstName"));
    String lastName = person == null ? null : asString(person.getNoCheckSimple("lastName"));
    String organizationName = organization == null ? null : asString(organization.getNoCheckSimple("organizationName"));
    // The order is organization name, then the joined first and last name, then pseudoId, then
    // partyId; a person with only lastName Lee yields Lee.
    String displayName = firstNonBlank(
        organizationName,
        joinName(firstName, lastName),
        asString(party.getNoCheckSimple("pseudoId")),
        partyId);

    Map<String, Object> row = new LinkedHashMap<>();
    row.put("partyId", partyId);
    row.put("pseudoId", party.getNoCheckSimple("pseudoId"));
    row.put("externalId", party.getNoCheckSimple("externalId"));
    row.put("gatewayCimId", party.getNoCheckSimple("gatewayCimId"));
    row.put("partyTypeEnumId", party.getNoCheckSimple("partyTypeEnumId"));
    row.put("disabled", party.getNoCheckSimple("disabled"));
    row.put("roleTypeId", SUPPLIER_ROLE);
    row.put("displayName", displayName);
    row.put("organizationName", organizationName);
    row.put("firstName", firstName);
    row.put("lastName", lastName);
    row.put("comments", party.getNoCheckSimple("comments"));

    addPrimaryContactFields(ec, row, partyId);
    return row;
  }

  private void addPrimaryContactFields(ExecutionContext ec, Map<String, Object> row, String partyId) {
    EntityList contactRows = ec.getEntity().find(PARTY_CONTACT_MECH_INFO)
        .condition("partyId", partyId)
        .list();
    // Contact rows are taken in returned order: the first email-type value with content and the
    // first telecom- or phone-type value with content win, and later ones are ignored.
    for (EntityValue contact : contactRows) {
      String type = asString(contact.getNoCheckSimple("contactMechTypeEnumId"));
      // Falls back from infoString to emailAddress to the joined phone parts; country code 1, area
      // 555 and number 0100 give 1 555 0100.
      String value = firstNonBlank(
          asString(contact.getNoCheckSimple("infoString")),
          asString(contact.getNoCheckSimple("emailAddress")),
          formatPhone(contact));
      if (isBlank(value)) {
        continue;
      }
      if (isBlank(asString(row.get("primaryEmail"))) && containsIgnoreCase(type, "email")) {
        row.put("primaryEmail", value);
        row.put("email", value);
      }
      if (isBlank(asString(row.get("primaryPhone"))) && (containsIgnoreCase(type, "telecom") || containsIgnoreCase(type, "phone"))) {
        row.put("primaryPhone", value);
        row.put("phone", value);
      }
    }

    // Only one postal address row is read, and address holds the same text as addressText.
    EntityValue address = ec.getEntity().find(PARTY_POSTAL_ADDRESS)
        .condition("partyId", partyId)
        .one();
    if (address != null) {
      row.put("postalContactMechId", address.getNoCheckSimple("contactMechId"));
      row.put("address1", address.getNoCheckSimple("address1"));
      row.put("address2", address.getNoCheckSimple("address2"));
      row.put("city", address.getNoCheckSimple("city"));
      row.put("stateProvinceGeoId", address.getNoCheckSimple("stateProvinceGeoId"));
      row.put("postalCode", address.getNoCheckSimple("postalCode"));
      row.put("countryGeoId", address.getNoCheckSimple("countryGeoId"));
      row.put("addressText", formatAddress(address));
      row.put("address", row.get("addressText"));
    }
  }

  private static Map<String, Object> paginate(List<Map<String, Object>> rows, int pageIndex, int pageSize) {
    int totalCount = rows.size();
    // With 45 rows and page size 20 there are 3 pages: index 2 returns rows 40 to 44, and index 3
    // starts at 60, past the end, so its data is empty.
    int totalPages = (int) Math.ceil((double) totalCount / (double) pageSize);
    int offset = pageIndex * pageSize;
    int end = Math.min(offset + pageSize, totalCount);
    // subList is a view of rows, not a copy.
    List<Map<String, Object>> pageData = offset >= totalCount ? List.of() : rows.subList(offset, end);

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("data", pageData);
    result.put("pageIndex", pageIndex);
    result.put("pageSize", pageSize);
    result.put("totalCount", totalCount);
    result.put("totalPages", totalPages);
    return result;
  }

  private static boolean matchesKeyword(Map<String, Object> row, String keyword) {
    if (isBlank(keyword)) {
      return true;
    }
    for (String key : List.of("partyId", "pseudoId", "externalId", "displayName", "organizationName", "firstName", "lastName", "email", "phone", "addressText")) {
      Object raw = row.get(key);
      // normalizeKeyword has already lowercased the keyword. Field values are lowercased here with
      // the root locale, so matching does not depend on the default locale.
      if (raw != null && String.valueOf(raw).toLowerCase(Locale.ROOT).contains(keyword)) {
        return true;
      }
    }
    return false;
  }

  private static String normalizeKeyword(String raw) {
    String value = asString(raw);
    // asString trims, so spaces around the keyword are ignored, and a blank keyword becomes empty,
    // which matches every row.
    return isBlank(value) ? "" : value.toLowerCase(Locale.ROOT);
  }

  private static String joinName(String firstName, String lastName) {
    // Missing parts become empty and the result is trimmed, so two nulls give an empty string that
    // firstNonBlank then skips.
    return (firstNonBlank(firstName, "") + " " + firstNonBlank(lastName, "")).trim();
  }

  private static String formatAddress(EntityValue row) {
    List<String> parts = new ArrayList<>();
    addNonBlank(parts, asString(row.getNoCheckSimple("toName")));
    addNonBlank(parts, asString(row.getNoCheckSimple("attnName")));
    addNonBlank(parts, asString(row.getNoCheckSimple("address1")));
    addNonBlank(parts, asString(row.getNoCheckSimple("address2")));
    addNonBlank(parts, asString(row.getNoCheckSimple("city")));
    addNonBlank(parts, asString(row.getNoCheckSimple("stateProvinceGeoId")));
    addNonBlank(parts, asString(row.getNoCheckSimple("postalCode")));
    addNonBlank(parts, asString(row.getNoCheckSimple("countryGeoId")));
    // Only non-blank fields are kept, in recipient-to-country order, with a slash between them.
    return String.join(" / ", parts);
  }

  private static String formatPhone(EntityValue row) {
    List<String> parts = new ArrayList<>();
    addNonBlank(parts, asString(row.getNoCheckSimple("countryCode")));
    addNonBlank(parts, asString(row.getNoCheckSimple("areaCode")));
    addNonBlank(parts, asString(row.getNoCheckSimple("contactNumber")));
    return String.join(" ", parts);
  }

  private static void addNonBlank(List<String> parts, String value) {
    if (!isBlank(value)) {
      parts.add(value);
    }
  }

  private static boolean containsIgnoreCase(String value, String needle) {
    return !isBlank(value) && value.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
  }

  private static String firstNonBlank(String... values) {
    if (values == null) {
      return "";
    }
    for (String value : values) {
      if (!isBlank(value)) {
        return value;
      }
    }
    return "";
  }

  /**
   * Trims the value and maps empty text to null, so callers treat blank and missing alike; the row
   * map itself still stores the raw values.
   */
  private static String asString(Object raw) {
    if (raw == null) {
      return null;
    }
    String value = String.valueOf(raw).trim();
    return value.isEmpty() ? null : value;
  }

  private static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }

  /**
   * This error shape replaces the page map in the result: error true plus a code and a message.
   */
  private static Map<String, Object> error(String errorCode, String errorMessage) {
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("error", true);
    result.put("errorCode", errorCode);
    result.put("errorMessage", errorMessage);
    return result;
  }
}
