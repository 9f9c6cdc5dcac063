/*
 * Creates a party of kind Organization or Person through a chain of entity services called by
 * name, stopping after the first step that leaves an error message. The Party record is made first
 * with partyTypeEnumId set to "Pty" plus the kind. Its results, such as a generated partyId, are
 * merged into the context, and the whole context then feeds the kind-specific record. A PartyRole
 * is added when roleTypeId is given, and for a Person only, a classification through
 * set#PartyClassification. The result carries only partyId.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.util.JavaTemplateExpander;

public final class PartyCreationJava {
    private PartyCreationJava() {}

    public static Map<String, Object> createOrganization(ExecutionContext ec) {
        return create(ec, "Organization");
    }

    public static Map<String, Object> createPerson(ExecutionContext ec) {
        return create(ec, "Person");
    }

    private static Map<String, Object> create(ExecutionContext ec, String kind) {
        Map<String, Object> c = ec.getContext();
        // The type id goes into a copy, so the context keeps any partyTypeEnumId it had.
        Map<String, Object> partyInput = new LinkedHashMap<>(c);
        partyInput.put("partyTypeEnumId", "Pty" + kind);
        Map<String, Object> created = ec.getService().sync().name("create#mantle.party.Party").parameters(partyInput).call();
        // Merging the output makes the generated partyId visible to every later step.
        if (created != null) c.putAll(created);
        if (ec.getMessage().hasError()) return output(c);

        ec.getService().sync().name("create#mantle.party." + kind).parameters(c).call();
        if (ec.getMessage().hasError()) return output(c);

        if (JavaTemplateExpander.truth(c.get("roleTypeId"))) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("partyId", c.get("partyId"));
            fields.put("roleTypeId", c.get("roleTypeId"));
            ec.getService().sync().name("create#mantle.party.PartyRole").parameters(fields).call();
            if (ec.getMessage().hasError()) return output(c);
        }

        if (kind.equals("Person") && JavaTemplateExpander.truth(c.get("partyClassificationId"))) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("partyId", c.get("partyId"));
            fields.put("partyClassificationId", c.get("partyClassificationId"));
            // Errors from this last call are not checked, since the result is returned next either
            // way.
            ec.getService().sync().name("mantle.party.PartyServices.set#PartyClassification").parameters(fields).call();
        }
        return output(c);
    }

    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Key absent when the Party create failed before partyId was known, giving an empty
        // result.
        if (c.containsKey("partyId")) result.put("partyId", c.get("partyId"));
        return result;
    }
}
