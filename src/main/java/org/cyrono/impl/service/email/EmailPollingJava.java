package org.cyrono.impl.service.email;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/**
 * poll#EmailServer: fetches the waiting messages of a cyrono.basic.email.EmailServer's POP3
 * mailbox (storeProtocol pop3 or pop3s) and stores each as a cyrono.basic.email.EmailMessage in
 * status ES_RECEIVED. With storeDelete "Y" the fetched messages are deleted from the server.
 */
final class EmailPollingJava {
    private EmailPollingJava() {}

    /** Input emailServerId. */
    static Map<String, Object> poll(ExecutionContext ec) throws Exception {
        Object emailServerId = ec.getContext().get("emailServerId");
        EntityValue server = ec.getEntity().find(EmailMessageJava.SERVER_ENTITY).condition("emailServerId", emailServerId)
                .useCache(false).one();
        if (server == null || EmailMessageJava.text(server.get("storeHost")) == null) {
            ec.getMessage().addError("No mail store configured for email server " + emailServerId);
            return Map.of();
        }
        String protocol = EmailMessageJava.text(server.get("storeProtocol")) == null ? "pop3" : server.get("storeProtocol").toString();
        if (!"pop3".equals(protocol) && !"pop3s".equals(protocol)) {
            ec.getMessage().addError("Mail store protocol " + protocol + " is not supported, use pop3 or pop3s");
            return Map.of();
        }
        boolean ssl = "pop3s".equals(protocol);
        String host = server.get("storeHost").toString();
        int port = server.get("storePort") == null ? (ssl ? 995 : 110) : Integer.parseInt(server.get("storePort").toString());
        boolean delete = "Y".equals(server.get("storeDelete"));
        try (Socket socket = ssl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port)) {
            socket.setSoTimeout(60_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            ok(in.readLine());
            command(in, out, "USER " + server.get("mailUsername"));
            command(in, out, "PASS " + server.get("mailPassword"));
            String stat = command(in, out, "STAT");
            int count = Integer.parseInt(stat.split(" ")[1]);
            for (int number = 1; number <= count; number++) {
                command(in, out, "RETR " + number);
                StringBuilder raw = new StringBuilder();
                String line;
                while (!".".equals(line = in.readLine())) {
                    if (line == null) throw new IOException("POP3 connection closed");
                    // Lines starting with a dot are dot-stuffed by the server.
                    raw.append(line.startsWith("..") ? line.substring(1) : line).append("\n");
                }
                store(ec, emailServerId, raw.toString());
                if (delete) command(in, out, "DELE " + number);
            }
            command(in, out, "QUIT");
        }
        return Map.of();
    }

    private static void store(ExecutionContext ec, Object emailServerId, String raw) {
        int split = raw.indexOf("\n\n");
        String headerText = split < 0 ? raw : raw.substring(0, split);
        Map<String, String> headers = new LinkedHashMap<>();
        String last = null;
        for (String line : headerText.split("\n")) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
                headers.put(last, headers.get(last) + " " + line.trim());
            } else if (line.indexOf(':') > 0) {
                last = line.substring(0, line.indexOf(':')).trim().toLowerCase();
                headers.putIfAbsent(last, line.substring(line.indexOf(':') + 1).trim());
            }
        }
        EntityValue message = ec.getEntity().makeValue(EmailMessageJava.MESSAGE_ENTITY);
        message.set("emailServerId", emailServerId);
        message.set("statusId", "ES_RECEIVED");
        message.set("subject", headers.get("subject"));
        message.set("fromAddress", headers.get("from"));
        message.set("toAddresses", headers.get("to"));
        message.set("ccAddresses", headers.get("cc"));
        message.set("messageId", headers.get("message-id"));
        message.set("body", split < 0 ? "" : raw.substring(split + 2));
        message.set("receivedDate", new Timestamp(System.currentTimeMillis()));
        message.setSequencedIdPrimary();
        message.create();
    }

    private static String command(BufferedReader in, OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return ok(in.readLine());
    }

    private static String ok(String reply) throws IOException {
        if (reply == null || !reply.startsWith("+OK")) throw new IOException("POP3 error: " + reply);
        return reply;
    }
}
