/*
 * Reads the email server record for emailServerId and checks that it has a store host and a POP3
 * protocol, reporting any problem through the message facade. It then builds Jakarta Mail
 * properties from that record, connects, and opens INBOX. Each message goes to store(), which
 * skips duplicates and creates one EmailMessage record. When deletion is on, poll() flags each
 * stored message and expunges it on close. poll() returns an empty map on every path, so callers
 * get no outputs and learn of failures only from added errors or a thrown exception.
 */
package org.cyrono.impl.service.email;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/**
 * poll#EmailServer: fetches (Jakarta Mail) the waiting messages of a cyrono.basic.email.EmailServer's POP3
 * mailbox (storeProtocol pop3 or pop3s) and stores each as a cyrono.basic.email.EmailMessage in
 * status ES_RECEIVED, once per message id. With storeDelete "Y" the fetched messages are deleted from the server.
 */
final class EmailPollingJava {
    private EmailPollingJava() {}

    /** Input emailServerId. */
    static Map<String, Object> poll(ExecutionContext ec) throws Exception {
        Object emailServerId = ec.getContext().get("emailServerId");
        EntityValue server = ec.getEntity().find(EmailMessageJava.SERVER_ENTITY).condition("emailServerId", emailServerId)
                .useCache(false).one();
        // Both a missing server record and a storeHost for which text() gives null end the poll
        // here, before any connection is tried.
        if (server == null || EmailMessageJava.text(server.get("storeHost")) == null) {
            ec.getMessage().addError("No mail store configured for email server " + emailServerId);
            return Map.of();
        }
        // The protocol defaults to pop3 when text() gives null for storeProtocol, and any other
        // value such as imap is rejected by the next check.
        String protocol = EmailMessageJava.text(server.get("storeProtocol")) == null ? "pop3" : server.get("storeProtocol").toString();
        if (!"pop3".equals(protocol) && !"pop3s".equals(protocol)) {
            ec.getMessage().addError("Mail store protocol " + protocol + " is not supported, use pop3 or pop3s");
            return Map.of();
        }
        boolean ssl = "pop3s".equals(protocol);
        Properties props = new Properties();
        props.put("mail." + protocol + ".host", server.get("storeHost").toString());
        // The port defaults by protocol: storeProtocol pop3s with no storePort sets
        // mail.pop3s.port to 995, and plain pop3 gets 110.
        props.put("mail." + protocol + ".port", server.get("storePort") == null ? (ssl ? "995" : "110") : server.get("storePort").toString());
        // Both timeouts are 60000 ms, so a server that stalls makes the poll fail after one minute
        // instead of blocking it.
        props.put("mail." + protocol + ".timeout", "60000");
        props.put("mail." + protocol + ".connectiontimeout", "60000");
        boolean delete = "Y".equals(server.get("storeDelete"));
        Store store = Session.getInstance(props).getStore(protocol);
        store.connect(String.valueOf(server.get("mailUsername")), String.valueOf(server.get("mailPassword")));
        try {
            Folder inbox = store.getFolder("INBOX");
            // Read-write access is needed only when messages are flagged as deleted; otherwise the
            // folder is opened read-only.
            inbox.open(delete ? Folder.READ_WRITE : Folder.READ_ONLY);
            for (Message received : inbox.getMessages()) {
                store(ec, emailServerId, (MimeMessage) received);
                if (delete) received.setFlag(Flags.Flag.DELETED, true);
            }
            // Closing with expunge makes the server delete the flagged messages.
            inbox.close(delete);
        } finally {
            // If store() throws for a message, inbox.close is skipped, the store is still closed
            // here, and the exception reaches the caller.
            store.close();
        }
        return Map.of();
    }

    private static void store(ExecutionContext ec, Object emailServerId, MimeMessage received) throws Exception {
        // A message left on the server (storeDelete not "Y") and already received (no sentDate) is not stored again.
        if (received.getMessageID() != null && ec.getEntity().find(EmailMessageJava.MESSAGE_ENTITY).condition("emailServerId", emailServerId)
                .condition("messageId", received.getMessageID()).condition("sentDate", null).useCache(false).count() > 0) return;
        EntityValue message = ec.getEntity().makeValue(EmailMessageJava.MESSAGE_ENTITY);
        message.set("emailServerId", emailServerId);
        message.set("statusId", "ES_RECEIVED");
        message.set("subject", received.getSubject());
        message.set("fromAddress", received.getHeader("From", ", "));
        message.set("toAddresses", received.getHeader("To", ", "));
        message.set("ccAddresses", received.getHeader("Cc", ", "));
        message.set("messageId", received.getMessageID());
        Object content = received.getContent();
        // Only plain-text content is kept as the body, so a multipart message is stored with a
        // null body.
        message.set("body", content instanceof String ? content : null);
        // receivedDate is the time of this poll, not a date taken from the message headers.
        message.set("receivedDate", new Timestamp(System.currentTimeMillis()));
        // The primary key comes from the sequence and must be set before create().
        message.setSequencedIdPrimary();
        message.create();
    }
}
