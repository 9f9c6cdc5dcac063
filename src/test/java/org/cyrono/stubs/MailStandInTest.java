/*
 * Tests the email services end to end against an in-process GreenMail server that listens on SMTP
 * and POP3 ports chosen at runtime. One framework instance is built for the whole class over an
 * in-memory H2 database. Each test seeds EmailServer and EmailMessage rows through the entity
 * facade and runs the services through the call helper. It then checks either GreenMail's received
 * messages or the rows read back from the database.
 */
package org.cyrono.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/** send#EmailMessage over SMTP and poll#EmailServer over POP3 against a GreenMail server. */
class MailStandInTest {
    /**
     * Dynamic ports let the tests run beside other servers, so the real ports are read back
     * through getSmtp() and getPop3() when the server rows are built.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup[]{ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.POP3.dynamicPort()});
    static ExecutionContextFactoryImpl ecfi;

    @BeforeAll
    static void start() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, so rows stay
        // between tests; the property is set before the factory is constructed.
        System.setProperty("entity_ds_url", "jdbc:h2:mem:mail_stand_in_test;DB_CLOSE_DELAY=-1");
        // Clears component and configuration overrides that other tests in the same JVM may have
        // left.
        System.clearProperty("cyrono.components");
        System.clearProperty("cyrono.conf");
        ecfi = new ExecutionContextFactoryImpl(new File("runtime").getAbsolutePath(), null);
    }

    @AfterAll
    static void stop() {
        // The factory is destroyed before its data source property is removed.
        ecfi.destroy();
        System.clearProperty("entity_ds_url");
    }

    /**
     * Drops the context handed out by getEci during the test, so the next test gets a fresh one.
     */
    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    /**
     * Arguments alternate name and value, so call(n, "emailMessageId", "EM1") passes
     * {emailMessageId=EM1}; an odd count throws ArrayIndexOutOfBoundsException. Any error on the
     * message facade fails the test, with the error text as the failure message.
     */
    private static Map<String, Object> call(String name, Object... pairs) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) parameters.put((String) pairs[i], pairs[i + 1]);
        Map<String, Object> out = ecfi.getEci().getService().sync().name(name).parameters(parameters).call();
        assertFalse(ecfi.getEci().getMessage().hasError(), ecfi.getEci().getMessage().getErrorsString());
        return out;
    }

    @Test
    void messageSentOverSmtpIsReceivedAndPolledBackOverPop3() throws Exception {
        // The login and password registered here must match mailUsername and mailPassword below,
        // or the POP3 poll cannot log in.
        mail.setUser("bob@example.com", "bob", "bob-secret");
        var entity = ecfi.getEci().getEntity();
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("emailServerId", "STUB_MAIL");
        server.put("smtpHost", "127.0.0.1");
        server.put("smtpPort", String.valueOf(mail.getSmtp().getPort()));
        server.put("mailUsername", "bob");
        server.put("mailPassword", "bob-secret");
        server.put("storeHost", "127.0.0.1");
        server.put("storePort", String.valueOf(mail.getPop3().getPort()));
        server.put("storeProtocol", "pop3");
        server.put("storeDelete", "Y");
        // The test expects exactly one received message, even though the message below also has a
        // bcc address outside this domain.
        server.put("allowedDomains", "example.com");
        entity.makeValue("cyrono.basic.email.EmailServer").setAll(server).create();
        entity.makeValue("cyrono.basic.email.EmailMessage").setAll(Map.of("emailMessageId", "EM1", "emailServerId", "STUB_MAIL",
                "statusId", "ES_READY", "fromAddress", "shop@example.com", "fromName", "Shöp", "subject", "Order O1 shipped",
                "body", "<p>Your order is on its way</p>", "toAddresses", "bob@example.com", "bccAddresses", "eve@elsewhere.org")).create();

        Map<String, Object> sent = call("org.cyrono.impl.EmailServices.send#EmailMessage", "emailMessageId", "EM1");
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Order O1 shipped", received[0].getSubject());
        // The messageId returned by send must equal the Message-ID header GreenMail received.
        assertEquals(sent.get("messageId"), received[0].getMessageID());
        assertTrue(GreenMailUtil.getBody(received[0]).length() > 0);
        // useCache(false) reads the status from the database instead of the entity cache.
        assertEquals("ES_SENT", entity.find("cyrono.basic.email.EmailMessage").condition("emailMessageId", "EM1").useCache(false).one().get("statusId"));

        // Poll logs in over POP3 with the store fields and reads back the message sent above.
        call("org.cyrono.impl.EmailServices.poll#EmailServer", "emailServerId", "STUB_MAIL");
        EntityList polled = entity.find("cyrono.basic.email.EmailMessage").condition("statusId", "ES_RECEIVED").useCache(false).list();
        assertEquals(1, polled.size());
        EntityValue got = polled.get(0);
        assertEquals("Order O1 shipped", got.get("subject"));
        assertEquals(sent.get("messageId"), got.get("messageId"));
    }

    @Test
    void messageKeptOnTheServerIsStoredOnceOverTwoPolls() {
        mail.setUser("ann@example.com", "ann", "ann-secret");
        // The message goes straight into the mailbox through GreenMailUtil, so only polling is
        // under test.
        GreenMailUtil.sendTextEmail("ann@example.com", "shop@example.com", "Order O2 shipped", "On its way", mail.getSmtp().getServerSetup());
        var entity = ecfi.getEci().getEntity();
        // No SMTP fields are set, because this server row is only polled.
        entity.makeValue("cyrono.basic.email.EmailServer").setAll(Map.of("emailServerId", "STUB_KEEP", "mailUsername", "ann",
                "mailPassword", "ann-secret", "storeHost", "127.0.0.1", "storePort", String.valueOf(mail.getPop3().getPort()),
                "storeProtocol", "pop3", "storeDelete", "N")).create();
        call("org.cyrono.impl.EmailServices.poll#EmailServer", "emailServerId", "STUB_KEEP");
        // With storeDelete set to N the message stays on the server, so the second poll sees it
        // again; a count of one shows it was not stored twice.
        call("org.cyrono.impl.EmailServices.poll#EmailServer", "emailServerId", "STUB_KEEP");
        var polled = entity.find("cyrono.basic.email.EmailMessage").condition("emailServerId", "STUB_KEEP").useCache(false);
        assertEquals(1, polled.count());
        // Removes the polled rows so they do not remain in the database shared with the other
        // test.
        polled.deleteAll();
    }
}
