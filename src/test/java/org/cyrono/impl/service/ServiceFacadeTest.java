/*
 * Starts one ExecutionContextFactoryImpl for the whole class over the service-test-runtime
 * resource directory and a named in-memory H2 database. The tests then drive the service facade
 * through sync, async and job calls, checking results, parameter conversion and validation,
 * transaction rollback and the entity auto-services. Each test gets the thread's
 * ExecutionContextImpl from getEci, and the AfterEach hook destroys it, so context values and
 * messages do not carry from one test into the next. The java service bodies live in
 * TestServicesJava, whose static queue lets the async tests see that a call ran and which thread
 * ran it.
 */
package org.cyrono.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cyrono.context.ValidationError;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.actions.XmlAction;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.service.ServiceException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service engine on an in-memory H2 with the definitions of src/test/resources/service-test-runtime. */
class ServiceFacadeTest {
    /**
     * Static so the static BeforeAll and AfterAll hooks can build it once for the class and
     * destroy it at the end.
     */
    static ExecutionContextFactoryImpl ecfi;

    @BeforeAll
    static void start() throws Exception {
        // getResource resolves against the test classpath, and File(URI) accepts only a file: URI,
        // so this needs the resources to be an unpacked directory rather than packed inside a jar.
        String runtime = new File(ServiceFacadeTest.class.getResource("/service-test-runtime").toURI()).getAbsolutePath();
        // Set before the factory is constructed so construction can see it. Clearing
        // cyrono.components keeps a JVM-wide value set by another test class from reaching this
        // factory.
        System.setProperty("entity_ds_url", "jdbc:h2:mem:service_facade_test");
        System.clearProperty("cyrono.components");
        ecfi = new ExecutionContextFactoryImpl(runtime, null);
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        // Clearing after destroy leaves the JVM-wide property unset for the next test class that
        // builds its own factory.
        System.clearProperty("entity_ds_url");
    }

    /**
     * Runs after every test, so the next getEci call works on a fresh context with no leftover
     * context values or errors.
     */
    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    @Test
    void scriptClearsTheNestedListItNames() {
        ExecutionContextImpl eci = ecfi.getEci();
        // Copied into a HashMap and an ArrayList because Map.of and List.of are immutable, and
        // clear() on them would throw UnsupportedOperationException instead of testing the script.
        Map<String, Object> holder = new HashMap<>(Map.of("keep", "yes", "items", new ArrayList<>(List.of(1, 2))));
        eci.getContext().put("holder", holder);
        // The script works on the same map object placed in the context, so its in-place change is
        // visible through the local holder reference. Only the named nested list is emptied, and
        // the sibling key keeps its value.
        new XmlAction(ecfi, "<actions><script>holder.items.clear()</script></actions>", "test.nestedClear").run(eci);
        assertEquals(List.of(), holder.get("items"));
        assertEquals("yes", holder.get("keep"));
    }

    @Test
    void javaServiceConvertsParameters() {
        ExecutionContextImpl eci = ecfi.getEci();
        Map<String, Object> result = eci.getService().sync().name("test.TestServices.add#Numbers")
                .parameters(Map.of("first", "5", "when", "2024-01-31")).call();
        // getErrorsString is the failure message, so a conversion error shows up in the test
        // report.
        assertFalse(eci.getMessage().hasError(), eci.getMessage().getErrorsString());
        // second takes its default-value 10
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) result.get("sum")));
        assertEquals("Timestamp", result.get("whenType"));
        // The three-argument name overload must address the same service as the path.verb#noun
        // string. first passed as the Integer 1 and second as the string 2.5 give 1 + 2.5 = 3.5.
        result = eci.getService().sync().name("test.TestServices", "add", "Numbers").parameter("first", 1)
                .parameter("second", "2.5").call();
        assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) result.get("sum")));
    }

    @Test
    void inlineServiceReturnsItsOutParameters() {
        // Whole-map equality checks that the result holds only the declared out-parameter and no
        // in-parameter such as name comes back.
        Map<String, Object> result = ecfi.getEci().getService().sync().name("test.TestServices.get#Greeting")
                .parameter("name", "Ann").call();
        assertEquals(Map.of("greeting", "Hello Ann"), result);
    }

    @Test
    void missingRequiredOrInvalidParameterStopsTheCall() {
        ExecutionContextImpl eci = ecfi.getEci();
        // With first missing, call returns null instead of throwing. It records a ValidationError
        // that names both the field and the service.
        assertNull(eci.getService().sync().name("test.TestServices.add#Numbers").parameter("second", "1").call());
        assertTrue(eci.getMessage().hasError());
        ValidationError error = eci.getMessage().getValidationErrors().get(0);
        assertEquals("first", error.getField());
        assertEquals("test.TestServices.add#Numbers", error.getServiceName());
        // Without this clear, the first error would still be at index 0, and the next assert would
        // pass on the old error without checking anything new.
        eci.getMessage().clearErrors();

        // A string that cannot convert to the parameter type is a validation error on that field,
        // just like a missing value.
        assertNull(eci.getService().sync().name("test.TestServices.add#Numbers").parameter("first", "abc").call());
        assertEquals("first", eci.getMessage().getValidationErrors().get(0).getField());
    }

    @Test
    void serviceErrorRollsBackItsTransaction() {
        ExecutionContextImpl eci = ecfi.getEci();
        // failWithError creates the widget and then only adds an error message. The call still
        // returns the body's empty map, yet the row is gone afterwards, so an error message alone
        // is enough to roll back the call's transaction.
        Map<String, Object> result = eci.getService().sync().name("test.TestServices.fail#WithError")
                .parameter("widgetId", "ROLLED_BACK").call();
        assertNotNull(result);
        assertEquals("Widget failed", eci.getMessage().getErrors().get(0));
        assertNull(eci.getEntity().find("test.widget.Widget").condition("widgetId", "ROLLED_BACK").one());
    }

    @Test
    void unknownServiceAndNameParts() {
        // An unknown name gives null from getServiceDefinition, both for a path name and for an
        // entity-auto name whose entity does not exist. Only the actual call of an unknown name
        // throws ServiceException.
        assertNull(ecfi.getServiceFacade().getServiceDefinition("test.TestServices.no#Such"));
        assertNull(ecfi.getServiceFacade().getServiceDefinition("create#test.NoSuchEntity"));
        assertThrows(ServiceException.class, () -> ecfi.getEci().getService().sync().name("no#Such").call());
        assertTrue(ecfi.getServiceFacade().getKnownServiceNames().contains("test.TestServices.add#Numbers"));
        // The noun may itself contain dots. So the path is not simply the text before the last
        // dot: here it is the three segments ahead of create, and the noun keeps all three of its
        // own.
        String name = "mantle.order.OrderServices.create#mantle.order.OrderPart";
        assertEquals("mantle.order.OrderServices", ServiceDefinition.getPathFromName(name));
        assertEquals("create", ServiceDefinition.getVerbFromName(name));
        assertEquals("mantle.order.OrderPart", ServiceDefinition.getNounFromName(name));
        // A name that starts with the verb, as entity-auto names do, has no path.
        assertNull(ServiceDefinition.getPathFromName("create#mantle.order.OrderPart"));
        // With a null noun, makeServiceName joins path and verb with a dot and adds no hash sign.
        assertEquals("OrderServices.store", ServiceDefinition.makeServiceName("OrderServices", "store", null));
    }

    @Test
    void entityAutoCreateAndUpdate() {
        ExecutionContextImpl eci = ecfi.getEci();
        // create# on an entity name runs the auto-service. String inputs are converted to the
        // field types, and the missing primary key is generated and returned as widgetId.
        Map<String, Object> created = eci.getService().sync().name("create#test.widget.Widget")
                .parameters(Map.of("widgetName", "First", "quantity", "3", "madeDate", "2024-02-01 10:00:00")).call();
        String widgetId = (String) created.get("widgetId");
        assertNotNull(widgetId);
        EntityValue widget = eci.getEntity().find("test.widget.Widget").condition("widgetId", widgetId).one();
        assertEquals(0, new BigDecimal("3").compareTo(widget.getBigDecimal("quantity")));

        // The short entity name also resolves. Only the fields passed are written, so quantity
        // keeps its value of 3 after the rename.
        eci.getService().sync().name("update#Widget").parameters(Map.of("widgetId", widgetId, "widgetName", "Renamed")).call();
        assertFalse(eci.getMessage().hasError(), eci.getMessage().getErrorsString());
        widget = eci.getEntity().find("test.widget.Widget").condition("widgetId", widgetId).one();
        assertEquals("Renamed", widget.getString("widgetName"));
        assertEquals(0, new BigDecimal("3").compareTo(widget.getBigDecimal("quantity")));

        // a missing last pk field gets the next sequence number
        Map<String, Object> note = eci.getService().sync().name("create#test.widget.WidgetNote")
                .parameters(Map.of("widgetId", widgetId, "noteText", "n")).call();
        assertEquals("01", note.get("noteSeqId"));

        // update needs the primary key
        assertNull(eci.getService().sync().name("update#test.widget.Widget").parameter("widgetName", "x").call());
        // The missing primary key is reported as a ValidationError on widgetId, and call returns
        // null.
        assertEquals("widgetId", eci.getMessage().getValidationErrors().get(0).getField());
    }

    @Test
    void asyncCallRunsOnWorkerPool() throws Exception {
        // recorded is a static queue shared by every call, so it is emptied first to keep entries
        // from earlier tests out of the polls below.
        TestServicesJava.recorded.clear();
        // The timeout on get fails the test instead of hanging it if the worker never runs.
        Map<String, Object> result = ecfi.getEci().getService().async().name("test.TestServices.record#Call")
                .parameter("marker", "future").callFuture().get(10, TimeUnit.SECONDS);
        // a void service returns its out-parameters
        assertEquals(Map.of("recorded", "future"), result);
        // recordCall stores marker:threadName. Not ending with the test thread's name shows that
        // the body ran on another thread.
        String recorded = TestServicesJava.recorded.poll(10, TimeUnit.SECONDS);
        assertTrue(recorded.startsWith("future:") && !recorded.endsWith(":" + Thread.currentThread().getName()), recorded);

        // A plain async call gives nothing to wait on, so polling the queue is the only sign that
        // the service ran.
        ecfi.getEci().getService().async().name("test.TestServices.record#Call").parameter("marker", "call").call();
        assertTrue(TestServicesJava.recorded.poll(10, TimeUnit.SECONDS).startsWith("call:"));
    }

    @Test
    void jobByNameRecordsItsRun() throws Exception {
        ExecutionContextImpl eci = ecfi.getEci();
        // The job is defined as a ServiceJob row. createOrUpdate does not fail if the row already
        // exists.
        eci.getEntity().makeValue("cyrono.service.job.ServiceJob").set("jobId", "RecordJob")
                .set("serviceName", "test.TestServices.record#Call").createOrUpdate();
        // run returns the ServiceJobRun id, and the run record is completed later, which is why
        // the loop below polls for it.
        String jobRunId = eci.getService().job("RecordJob").parameters(Map.of("marker", "job")).run();
        assertNotNull(jobRunId);
        EntityValue jobRun = null;
        // Polls up to 100 times with 100 ms sleeps, about 10 seconds in all, until endTime is set.
        // The assert after the loop fails if it never was.
        for (int i = 0; i < 100; i++) {
            jobRun = eci.getEntity().find("cyrono.service.job.ServiceJobRun").condition("jobRunId", jobRunId).one();
            if (jobRun.get("endTime") != null) break;
            Thread.sleep(100);
        }
        assertNotNull(jobRun.get("endTime"));
        assertEquals("N", jobRun.getString("hasError"));
        assertEquals("RecordJob", jobRun.getString("jobId"));
        // The results column holds the service output as text, so the marker value shows up in it.
        assertTrue(jobRun.getString("results").contains("job"));
        // An unknown job id throws rather than returning a null run id.
        assertThrows(ServiceException.class, () -> eci.getService().job("NoSuchJob").run());
    }
}
