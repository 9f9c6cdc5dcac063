package org.cyrono.impl.service.email;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/**
 * send#EmailMessage: sends a stored cyrono.basic.email.EmailMessage over SMTP with the settings of
 * its cyrono.basic.email.EmailServer, then marks it ES_SENT with the sent date and message id.
 */
final class EmailMessageJava {
    private EmailMessageJava() {}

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
        List<String> allowedDomains = text(server.get("allowedDomains")) == null ? null
                : EmailServicesJava.splitAddresses(text(server.get("allowedDomains")));
        List<String> recipients = new ArrayList<>();
        String allTo = EmailServicesJava.mergeAddresses(text(message.get("toAddresses")), text(message.get("ccAddresses")));
        for (String address : EmailServicesJava.splitAddresses(EmailServicesJava.mergeAddresses(allTo, text(message.get("bccAddresses"))))) {
            if (EmailServicesJava.isDomainAllowed(address, allowedDomains)) recipients.add(address);
        }
        if (recipients.isEmpty()) {
            ec.getMessage().addError("No allowed recipient for email message " + emailMessageId);
            return Map.of();
        }
        String messageId = "<" + UUID.randomUUID() + "@" + text(server.get("smtpHost")) + ">";
        try {
            smtpSend(server, message, recipients, messageId);
        } catch (IOException | RuntimeException e) {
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
            throws IOException {
        String host = text(server.get("smtpHost"));
        boolean ssl = "Y".equals(server.get("smtpSsl"));
        boolean startTls = "Y".equals(server.get("smtpStartTls"));
        int port = server.get("smtpPort") == null ? (ssl ? 465 : startTls ? 587 : 25)
                : Integer.parseInt(server.get("smtpPort").toString());
        Socket socket = ssl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        try {
            socket.setSoTimeout(60_000);
            Smtp smtp = new Smtp(socket);
            smtp.expect(220);
            String local = InetAddress.getLocalHost().getHostName();
            smtp.command("EHLO " + local, 250);
            if (startTls && !ssl) {
                smtp.command("STARTTLS", 220);
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, host, port, true);
                tls.startHandshake();
                socket = tls;
                smtp = new Smtp(tls);
                smtp.command("EHLO " + local, 250);
            }
            String username = text(server.get("mailUsername"));
            if (username != null) {
                smtp.command("AUTH LOGIN", 334);
                smtp.command(base64(username), 334);
                smtp.command(base64(text(server.get("mailPassword")) == null ? "" : text(server.get("mailPassword"))), 235);
            }
            String from = text(message.get("fromAddress"));
            smtp.command("MAIL FROM:<" + from + ">", 250);
            for (String recipient : recipients) smtp.command("RCPT TO:<" + recipient + ">", 250, 251);
            smtp.command("DATA", 354);
            smtp.write(mime(message, messageId));
            smtp.command(".", 250);
            smtp.command("QUIT", 221);
        } finally {
            socket.close();
        }
    }

    /** The message in MIME form with CRLF line ends; the HTML body is base64 encoded. */
    private static String mime(EntityValue message, String messageId) {
        StringBuilder sb = new StringBuilder();
        String fromName = text(message.get("fromName"));
        String from = text(message.get("fromAddress"));
        sb.append("From: ").append(fromName == null ? from : encodeHeader(fromName) + " <" + from + ">").append("\r\n");
        if (text(message.get("toAddresses")) != null) sb.append("To: ").append(text(message.get("toAddresses"))).append("\r\n");
        if (text(message.get("ccAddresses")) != null) sb.append("Cc: ").append(text(message.get("ccAddresses"))).append("\r\n");
        sb.append("Subject: ").append(encodeHeader(text(message.get("subject")) == null ? "" : text(message.get("subject")))).append("\r\n");
        sb.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append("\r\n");
        sb.append("Message-ID: ").append(messageId).append("\r\n");
        sb.append("MIME-Version: 1.0\r\n");
        sb.append("Content-Type: text/html; charset=UTF-8\r\n");
        sb.append("Content-Transfer-Encoding: base64\r\n\r\n");
        String body = text(message.get("body")) == null ? "" : text(message.get("body"));
        String encoded = Base64.getMimeEncoder(76, "\r\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(body.getBytes(StandardCharsets.UTF_8));
        sb.append(encoded).append("\r\n");
        return sb.toString();
    }

    /** An RFC 2047 encoded word when the text is not plain ASCII. */
    private static String encodeHeader(String value) {
        if (value.chars().allMatch(c -> c >= 32 && c < 127)) return value;
        return "=?UTF-8?B?" + base64(value) + "?=";
    }

    private static String base64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    static String text(Object value) {
        if (value == null) return null;
        String text = value.toString();
        return text.isBlank() ? null : text;
    }

    /** Line-based SMTP dialogue over one socket. */
    private static final class Smtp {
        private final BufferedReader in;
        private final OutputStream out;

        Smtp(Socket socket) throws IOException {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
        }

        void write(String data) throws IOException {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void command(String line, int... expected) throws IOException {
            write(line + "\r\n");
            expect(expected);
        }

        /** Reads a (multi-line) reply and checks its code. */
        void expect(int... expected) throws IOException {
            String line;
            do {
                line = in.readLine();
                if (line == null) throw new IOException("SMTP connection closed");
            } while (line.length() > 3 && line.charAt(3) == '-');
            int code = line.length() >= 3 ? Integer.parseInt(line.substring(0, 3)) : -1;
            for (int e : expected) if (e == code) return;
            throw new IOException("SMTP error: " + line);
        }
    }
}
