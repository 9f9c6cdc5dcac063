package org.cyrono.impl.service.mantle;

import java.lang.reflect.Method;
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
}
