/*
 * Runs an inline service by pushing a copy of the call parameters as a new context level, running
 * the definition's compiled actions against the execution context, and then reading the declared
 * out-parameters back from that level. The level is popped whether the actions succeed or throw.
 */
package org.cyrono.impl.service.runner;

import java.util.HashMap;
import java.util.Map;

import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.service.ServiceDefinition;
import org.cyrono.impl.service.ServiceFacadeImpl;
import org.cyrono.impl.service.ServiceRunner;

/**
 * Runs type="inline" services: the &lt;actions&gt; of the definition through XmlAction, with the
 * parameters in a context level pushed for the call. The result is the declared out-parameters
 * the actions set.
 */
public class InlineServiceRunner implements ServiceRunner {
    private ServiceFacadeImpl sfi = null;

    @Override
    public ServiceRunner init(ServiceFacadeImpl sfi) {
        this.sfi = sfi;
        return this;
    }

    @Override
    public Map<String, Object> runService(ServiceDefinition sd, Map<String, Object> parameters) {
        ExecutionContextImpl eci = sfi.ecfi.getEci();
        // A copy, so the actions write into this level and never into the caller's parameter map;
        // the out-parameters are read back from this same map.
        Map<String, Object> serviceContext = new HashMap<>(parameters);
        eci.contextStack.pushContext(serviceContext);
        try {
            sd.getXmlAction().run(eci);
            Map<String, Object> outMap = new HashMap<>();
            for (String name : sd.getOutParameterNames()) {
                // Only declared out-parameters that the actions actually set are returned; a
                // declared name that was never set is left out, not mapped to null.
                if (serviceContext.containsKey(name)) outMap.put(name, serviceContext.get(name));
            }
            return outMap;
        } finally {
            // Popping in finally keeps the context stack balanced when an action throws, so the
            // next call does not see this service's values.
            eci.contextStack.popContext();
        }
    }

    @Override
    public void destroy() { }
}
