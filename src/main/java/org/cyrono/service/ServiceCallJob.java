/*
 * Declares the job-run builder: parameters chains, and run starts the job and may throw
 * ServiceException.
 */
package org.cyrono.service;

import java.util.Map;

/**
 * Builder for running a scheduled service job now. run returns the id of the job run.
 */
public interface ServiceCallJob extends ServiceCall {
    ServiceCallJob parameters(Map<String, Object> parameters);

    String run() throws ServiceException;
}
