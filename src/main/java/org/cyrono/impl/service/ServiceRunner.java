package org.cyrono.impl.service;

import java.util.Map;

import org.cyrono.service.ServiceException;

/**
 * Implementations are set up through init, which returns the runner so calls can be chained, and
 * are torn down through destroy.
 */
public interface ServiceRunner {
    /** Init with the service facade, returns this runner */
    ServiceRunner init(ServiceFacadeImpl sfi);
    /** Run the service defined by sd with the given parameters and return its results */
    Map<String, Object> runService(ServiceDefinition sd, Map<String, Object> parameters) throws ServiceException;
    void destroy();
}
