/*
 * Registers a person by calling named services in turn: Party of type PtyPerson, Person, an
 * optional role, an optional EmailPrimary address, then a user account when a username or email is
 * available, with an optional login. Each call gets a fresh copy of the context with fixed fields
 * laid over it. The result gathers partyId, emailContactMechId and userId as each one is produced.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;

public final class PartyAccountCreationJava {
    private PartyAccountCreationJava() {
    }

    public static Map<String, Object> createAccount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String first = str(c.get("firstName")), last = str(c.get("lastName"));
        // Only null names are rejected; empty strings pass.
        if (first == null || last == null) { ec.getMessage().addError("First name and last name are required"); return Map.of(); }
        Map<String, Object> pr = call(ec, "create#mantle.party.Party", in(c, Map.of("partyTypeEnumId", "PtyPerson")));
        // Without a new partyId nothing else is created and the result is empty.
        String partyId = str(pr.get("partyId")); if (partyId == null) return Map.of();
        call(ec, "create#mantle.party.Person", in(c, Map.of("partyId", partyId)));
        String role = str(c.get("roleTypeId"));
        if (role != null) call(ec, "create#mantle.party.PartyRole", Map.of("partyId", partyId, "roleTypeId", role));
        Map<String, Object> result = new LinkedHashMap<>(); result.put("partyId", partyId);
        String email = str(c.get("emailAddress"));
        // The email service gets only the address, partyId and purpose, not the rest of the
        // context.
        if (email != null) { Map<String, Object> e = call(ec, "mantle.party.ContactServices.create#EmailAddress", in(Map.of("emailAddress", email, "partyId", partyId, "contactMechPurposeId", "EmailPrimary"), Map.of())); if (e.get("contactMechId") != null) result.put("emailContactMechId", e.get("contactMechId")); }
        // The username falls back to the email, so an email alone is enough to create an account.
        String username = c.get("username") == null ? email : str(c.get("username"));
        if (username != null) {
            // Uniqueness is checked without the cache. On a conflict an error is added and the
            // result so far, with partyId and any email id, is returned.
            if (!ec.getEntity().find("cyrono.security.UserAccount").condition("username", username).useCache(false).list().isEmpty()) { ec.getMessage().addError("Username [" + username + "] is already in use. Please choose another."); return result; }
            if (email != null && !ec.getEntity().find("cyrono.security.UserAccount").condition("emailAddress", email).useCache(false).list().isEmpty()) { ec.getMessage().addError("Email " + email + " is already in use."); return result; }
            // A given newPassword selects the user service; without one the plain entity create
            // runs. The full name is first and last name joined by a space.
            Map<String, Object> ua = call(ec, c.get("newPassword") != null ? "org.cyrono.impl.UserServices.create#UserAccount" : "create#cyrono.security.UserAccount", in(c, Map.of("partyId", partyId, "username", username, "userFullName", (first == null ? "" : first) + " " + (last == null ? "" : last))));
            if (ua.get("userId") != null) result.put("userId", ua.get("userId"));
            // Login needs loginAfterCreate to be Boolean.TRUE; a string "true" does not count.
            if (Boolean.TRUE.equals(c.get("loginAfterCreate")) && c.get("newPassword") != null) ec.getUser().loginUser(username, str(c.get("newPassword")));
        }
        return result;
    }
    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> in) { Map<?, ?> r = ec.getService().sync().name(name).parameters(in).call(); Map<String, Object> o = new LinkedHashMap<>(); return r == null ? o : new LinkedHashMap<>((Map<String, Object>) r); }
    /**
     * Fields in more override context values with the same key.
     */
    private static Map<String, Object> in(Map<String, Object> c, Map<String, Object> more) { Map<String, Object> m = new LinkedHashMap<>(c); m.putAll(more); return m; }
    private static String str(Object v) { return v == null ? null : String.valueOf(v); }
}
