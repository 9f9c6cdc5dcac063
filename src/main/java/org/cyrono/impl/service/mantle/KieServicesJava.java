package org.cyrono.impl.service.mantle;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;

/** Executes a named stateless KIE session through the optional KIE tool. */
public final class KieServicesJava {
    private KieServicesJava() {}

    public static Map<String, Object> executeSession(ExecutionContext ec) {
        String sessionName = String.valueOf(ec.getContext().get("kieSessionName"));
        // Without a registered KIE tool, or when it returns no session, nothing runs and the
        // result is empty.
        Object runtime = ec.getTool("KIE", null);
        if (runtime != null) {
            try {
                Method getSession = runtime.getClass().getMethod("getStatelessKieSession", String.class);
                Object session = getSession.invoke(runtime, sessionName);
                if (session != null) {
                    Method execute = session.getClass().getMethod("execute", Object.class);
                    // The session runs with an empty fact list.
                    execute.invoke(session, List.of());
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures, including exceptions thrown inside the session, are
                // rethrown unchecked with the session name.
                throw new IllegalStateException("Unable to execute KIE session " + sessionName, e);
            }
        }
        return Map.of();
    }

    /**
     * Runs the stateless KIE session named by kieSessionName with the service context as its one
     * fact, so rules read the inputs from it and set their results in it (e.g. shippingTotal for
     * the shipping rate rules). Returns shippingTotal as the rules left it.
     */
    public static Map<String, Object> executeKieSession(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        String sessionName = String.valueOf(context.get("kieSessionName"));
        Object runtime = ec.getTool("KIE", null);
        if (runtime == null) {
            ec.getMessage().addError("No KIE tool available to run session " + sessionName);
            return Map.of();
        }
        try {
            Object session = runtime.getClass().getMethod("getStatelessKieSession", String.class).invoke(runtime, sessionName);
            if (session == null) {
                ec.getMessage().addError("KIE session " + sessionName + " not found");
                return Map.of();
            }
            session.getClass().getMethod("execute", Object.class).invoke(session, List.of(context));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to execute KIE session " + sessionName, e);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("shippingTotal", context.get("shippingTotal"));
        return result;
    }
}
