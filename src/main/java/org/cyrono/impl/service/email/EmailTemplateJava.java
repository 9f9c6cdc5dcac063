/*
 * Renders a template into a new email message row and sends it in the same call. send checks the
 * template and that at least one to address is given, then expands the subject and the body text
 * read from bodyScreenLocation. It creates the row in ES_READY and puts the new id into the
 * context. EmailMessageJava.send then reads that id back from the context. Errors from sending
 * stay on the message facade, while the returned map carries only the new id.
 */
package org.cyrono.impl.service.email;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/**
 * send#EmailTemplate: builds a cyrono.basic.email.EmailMessage from a
 * cyrono.basic.email.EmailTemplate (subject and body template text expanded with bodyParameters),
 * stores it and sends it with {@link EmailMessageJava}.
 */
final class EmailTemplateJava {
    private EmailTemplateJava() {}

    static final String TEMPLATE_ENTITY = "cyrono.basic.email.EmailTemplate";

    /**
     * Inputs emailTemplateId, toAddresses (comma-separated), bodyParameters, emailTypeEnumId and
     * toUserId; output emailMessageId. The message is stored before sending, so a failed send
     * leaves it in status ES_READY with the error added.
     */
    static Map<String, Object> send(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object emailTemplateId = c.get("emailTemplateId");
        EntityValue template = ec.getEntity().find(TEMPLATE_ENTITY).condition("emailTemplateId", emailTemplateId).one();
        if (template == null) {
            ec.getMessage().addError("Email template " + emailTemplateId + " not found");
            return Map.of();
        }
        // Only to addresses are checked here; server settings, cc, bcc and domain filtering are
        // handled later by EmailMessageJava.send.
        String toAddresses = c.get("toAddresses") == null ? null : c.get("toAddresses").toString();
        if (EmailServicesJava.splitAddresses(toAddresses).isEmpty()) {
            ec.getMessage().addError("No to address for email template " + emailTemplateId);
            return Map.of();
        }
        Map<String, Object> parameters = new HashMap<>();
        // Keys are turned into strings so expansion can find them by name; a bodyParameters value
        // that is not a map is ignored and expansion sees no parameters.
        if (c.get("bodyParameters") instanceof Map<?, ?> bodyParameters) {
            for (Map.Entry<?, ?> entry : bodyParameters.entrySet()) parameters.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        String location = "EmailTemplate " + emailTemplateId;
        String subject = ec.getResource().expand(EmailMessageJava.text(template.get("subject")) == null ? ""
                : template.get("subject").toString(), location, parameters, false);
        String bodyLocation = EmailMessageJava.text(template.get("bodyScreenLocation"));
        // Without bodyScreenLocation the body is the empty string rather than an error.
        String bodyTemplate = bodyLocation == null ? null : ec.getResource().getLocationText(bodyLocation, true);
        String body = bodyTemplate == null ? "" : ec.getResource().expand(bodyTemplate, bodyLocation, parameters, false);

        EntityValue message = ec.getEntity().makeValue(EmailMessageJava.MESSAGE_ENTITY);
        message.set("emailTemplateId", emailTemplateId);
        message.set("emailServerId", template.get("emailServerId"));
        message.set("emailTypeEnumId", c.get("emailTypeEnumId"));
        message.set("statusId", "ES_READY");
        message.set("subject", subject);
        message.set("body", body);
        message.set("fromAddress", template.get("fromAddress"));
        message.set("fromName", template.get("fromName"));
        message.set("toAddresses", toAddresses);
        message.set("ccAddresses", template.get("ccAddresses"));
        message.set("bccAddresses", template.get("bccAddresses"));
        message.set("toUserId", c.get("toUserId"));
        message.setSequencedIdPrimary();
        message.create();
        Object emailMessageId = message.get("emailMessageId");

        // This context entry is how the id reaches EmailMessageJava.send, and it overwrites any
        // emailMessageId the caller had put there.
        c.put("emailMessageId", emailMessageId);
        EmailMessageJava.send(ec);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("emailMessageId", emailMessageId);
        return result;
    }
}
