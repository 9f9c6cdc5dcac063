/*
 * Base state of the call builders: the facade they run through, the service name, and a mutable
 * parameter map that the subclasses' fluent setters fill before a call.
 */
package org.cyrono.impl.service;

import java.util.HashMap;
import java.util.Map;

import org.cyrono.service.ServiceCall;

/** Service name and parameters shared by the call builders. */
abstract class ServiceCallImpl implements ServiceCall {
    protected final ServiceFacadeImpl sfi;
    protected String serviceName = null;
    protected final Map<String, Object> parameters = new HashMap<>();

    ServiceCallImpl(ServiceFacadeImpl sfi) { this.sfi = sfi; }

    void setName(String path, String verb, String noun) { serviceName = ServiceDefinition.makeServiceName(path, verb, noun); }

    /**
     * A null map is ignored, and keys already present are overwritten by the new values.
     */
    void addParameters(Map<String, ?> map) { if (map != null) parameters.putAll(map); }

    @Override
    public String getServiceName() { return serviceName; }

    /**
     * Returns the live map, not a copy.
     */
    @Override
    public Map<String, Object> getCurrentParameters() { return parameters; }
}
