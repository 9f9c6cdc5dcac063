/*
 * Sends one stored email message over SMTP and records the result on the same row. send loads the
 * message and its server, merges to, cc and bcc into one recipient list filtered by the server's
 * allowed domains, and builds a message id. It then hands everything to smtpSend. Status, sent
 * date and message id are written only after the transport returns without error. Any earlier
 * failure adds an error and returns an empty map, leaving the row as it was.
 */
package org.cyrono.impl.service.email;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/**
 * send#EmailMessage: sends a stored cyrono.basic.email.EmailMessage over SMTP (Jakarta Mail) with the
 * settings of its cyrono.basic.email.EmailServer, then marks it ES_SENT with the sent date and message id.
 */
final class EmailMessageJava {
    private EmailMessageJava() {}

    /**
     * Entity names also read by the polling and template services, so all three see the same
     * tables.
     */
    static final String MESSAGE_ENTITY = "cyrono.basic.email.EmailMessage";
    static final String SERVER_ENTITY = "cyrono.basic.email.EmailServer";

    /** Input emailMessageId; output emailMessageId and messageId. Failures are added as errors. */
    static Map<String, Object> send(ExecutionContext ec) {
        Object emailMessageId = ec.getContext().get("emailMessageId");
        EntityValue message = ec.getEntity().find(MESSAGE_ENTITY).condition("emailMessageId", emailMessageId)
                .useCache(false).one();
        if (message == null) {
            ec.getMessage().addError("Email message " + emailMessageId + " not found");
            return Map.of();
        }
        EntityValue server = ec.getEntity().find(SERVER_ENTITY).condition("emailServerId", message.get("emailServerId"))
                .useCache(false).one();
        if (server == null || text(server.get("smtpHost")) == null) {
            ec.getMessage().addError("No SMTP server configured for email message " + emailMessageId);
            return Map.of();
        }
        // A blank allowedDomains gives null rather than an empty list, and that null is passed as
        // is to isDomainAllowed for every address.
        List<String> allowedDomains = text(server.get("allowedDomains")) == null ? null
                : EmailServicesJava.splitAddresses(text(server.get("allowedDomains")));
        List<String> recipients = new ArrayList<>();
        String allTo = EmailServicesJava.mergeAddresses(text(message.get("toAddresses")), text(message.get("ccAddresses")));
        // Bcc addresses reach only the envelope recipient list, while to and cc are also written
        // as headers in smtpSend; for example to "a@x", cc "b@y" and bcc "c@z" give three envelope
        // recipients but only To and Cc headers.
        for (String address : EmailServicesJava.splitAddresses(EmailServicesJava.mergeAddresses(allTo, text(message.get("bccAddresses"))))) {
            if (EmailServicesJava.isDomainAllowed(address, allowedDomains)) recipients.add(address);
        }
        // Addresses dropped by the domain filter are skipped silently; the error is raised only
        // when none remain.
        if (recipients.isEmpty()) {
            ec.getMessage().addError("No allowed recipient for email message " + emailMessageId);
            return Map.of();
        }
        // The id is made before sending so that the same value goes into the Message-ID header and
        // onto the stored row.
        String messageId = "<" + UUID.randomUUID() + "@" + text(server.get("smtpHost")) + ">";
        try {
            smtpSend(server, message, recipients, messageId);
        } catch (MessagingException | UnsupportedEncodingException | RuntimeException e) {
            ec.getMessage().addError("Error sending email message " + emailMessageId + ": " + e.getMessage());
            return Map.of();
        }
        message.set("statusId", "ES_SENT");
        message.set("sentDate", new Timestamp(System.currentTimeMillis()));
        message.set("messageId", messageId);
        message.update();
        return Map.of("emailMessageId", emailMessageId, "messageId", messageId);
    }

    private static void smtpSend(EntityValue server, EntityValue message, List<String> recipients, String messageId)
            throws MessagingException, UnsupportedEncodingException {
        // smtpSsl wins when both flags are Y: smtps is used and STARTTLS is not enabled. Property
        // keys are built from the protocol name so they match the transport opened below.
        boolean ssl = "Y".equals(server.get("smtpSsl"));
        boolean startTls = "Y".equals(server.get("smtpStartTls"));
        String protocol = ssl ? "smtps" : "smtp";
        Properties props = new Properties();
        props.put("mail." + protocol + ".host", text(server.get("smtpHost")));
        // Without a stored port the default follows the mode: 465 for SSL, 587 for STARTTLS only,
        // otherwise 25.
        props.put("mail." + protocol + ".port", server.get("smtpPort") == null ? (ssl ? "465" : startTls ? "587" : "25")
                : server.get("smtpPort").toString());
        props.put("mail." + protocol + ".timeout", "60000");
        props.put("mail." + protocol + ".connectiontimeout", "60000");
        if (startTls && !ssl) props.put("mail.smtp.starttls.enable", "true");
        String username = text(server.get("mailUsername"));
        // Authentication is switched on only when a username is stored; the same null test decides
        // what connect receives.
        if (username != null) props.put("mail." + protocol + ".auth", "true");
        Session session = Session.getInstance(props);

        MimeMessage mime = new MimeMessage(session) {
            // Keeps the message id the service hands back instead of the one saveChanges makes.
            @Override protected void updateMessageID() throws MessagingException { setHeader("Message-ID", messageId); }
        };
        String from = text(message.get("fromAddress"));
        String fromName = text(message.get("fromName"));
        mime.setFrom(fromName == null ? new InternetAddress(from) : new InternetAddress(from, fromName, "UTF-8"));
        // To and Cc are written as the stored text, while the envelope recipients come from the
        // filtered list passed in.
        if (text(message.get("toAddresses")) != null) mime.setHeader("To", text(message.get("toAddresses")));
        if (text(message.get("ccAddresses")) != null) mime.setHeader("Cc", text(message.get("ccAddresses")));
        mime.setSubject(text(message.get("subject")) == null ? "" : text(message.get("subject")), "UTF-8");
        mime.setSentDate(new Date());
        // The body always goes out as a single UTF-8 HTML part; a missing body or subject becomes
        // the empty string.
        mime.setText(text(message.get("body")) == null ? "" : text(message.get("body")), "UTF-8", "html");
        mime.saveChanges();

        Address[] to = new Address[recipients.size()];
        for (int i = 0; i < to.length; i++) to[i] = new InternetAddress(recipients.get(i));
        try (Transport transport = session.getTransport(protocol)) {
            // With no username both user and password are null; with a username, a missing
            // password is sent as the empty string.
            transport.connect(username, username == null ? null
                    : text(server.get("mailPassword")) == null ? "" : text(server.get("mailPassword")));
            transport.sendMessage(mime, to);
        }
    }

    /**
     * Null and blank or whitespace-only values become null, so callers test one case; other values
     * keep their toString text untrimmed, for example "  " gives null and " a " stays " a ".
     */
    static String text(Object value) {
        if (value == null) return null;
        String text = value.toString();
        return text.isBlank() ? null : text;
    }
}
