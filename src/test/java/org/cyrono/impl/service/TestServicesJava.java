/*
 * Static bodies for the java services of the test runtime. Each one takes the ExecutionContext and
 * reads its inputs from the context map. Its outputs are either returned as a map or, for the void
 * recordCall, put back into the context. ServiceFacadeTest reads the shared recorded queue to see
 * asynchronous calls and the thread that ran them.
 */
package org.cyrono.impl.service;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.cyrono.context.ExecutionContext;

/** Bodies of the java services in src/test/resources/service-test-runtime. */
public final class TestServicesJava {
    /**
     * A blocking queue because worker-pool threads add to it while the test thread polls. It is
     * unbounded, so add never blocks.
     */
    static final BlockingQueue<String> recorded = new LinkedBlockingQueue<>();

    private TestServicesJava() { }

    public static Map<String, Object> addNumbers(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        // These casts hold only because the service definition has already converted first to
        // Integer and second to BigDecimal, with second's default applied.
        Integer first = (Integer) ctx.get("first");
        BigDecimal second = (BigDecimal) ctx.get("second");
        // Map.of rejects null values, so whenType goes through String.valueOf. An absent when
        // gives the string null instead of a null entry.
        return Map.of("sum", second.add(BigDecimal.valueOf(first)), "whenType", String.valueOf(ctx.get("when") == null ? null
                : ctx.get("when").getClass().getSimpleName()));
    }

    /** Creates a widget, then adds an error: the call's transaction must roll the widget back. */
    public static Map<String, Object> failWithError(ExecutionContext ec) {
        ec.getEntity().makeValue("test.widget.Widget").set("widgetId", ec.getContext().get("widgetId")).create();
        ec.getMessage().addError("Widget failed");
        return Map.of();
    }

    /** A void service: its result is the out-parameter it puts into the context. */
    public static void recordCall(ExecutionContext ec) {
        String marker = (String) ec.getContext().get("marker");
        // marker:threadName lets the async test check that the call ran off the test thread.
        recorded.add(marker + ":" + Thread.currentThread().getName());
        ec.getContext().put("recorded", marker);
    }
}
