/*
 * Collects a service name and parameters like the synchronous builder, then hands the call to the
 * worker pool. The Callable captures the name, a copy of the parameters and the calling username
 * when it is made, so later changes to the builder do not affect a submitted call. On the worker,
 * runAs logs in that user, runs the service synchronously and destroys the worker's context.
 */
package org.cyrono.impl.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.service.ServiceCallAsync;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a service on the factory's worker pool, in a new execution context of the worker thread
 * logged in as the calling user. Errors of the service are logged.
 */
public class ServiceCallAsyncImpl extends ServiceCallImpl implements ServiceCallAsync {
    private static final Logger logger = LoggerFactory.getLogger(ServiceCallAsyncImpl.class);

    public ServiceCallAsyncImpl(ServiceFacadeImpl sfi) { super(sfi); }

    @Override
    public ServiceCallAsync name(String serviceName) { this.serviceName = serviceName; return this; }
    @Override
    public ServiceCallAsync name(String verb, String noun) { setName(null, verb, noun); return this; }
    @Override
    public ServiceCallAsync name(String path, String verb, String noun) { setName(path, verb, noun); return this; }
    @Override
    public ServiceCallAsync parameters(Map<String, Object> parameters) { addParameters(parameters); return this; }
    @Override
    public ServiceCallAsync parameter(String name, Object value) { parameters.put(name, value); return this; }
    /** There is a single server, so distributed calls run locally too. */
    @Override
    public ServiceCallAsync distribute(boolean dist) { return this; }

    @Override
    public void call() { sfi.ecfi.workerPool.execute(getRunnable()); }

    @Override
    public Future<Map<String, Object>> callFuture() { return sfi.ecfi.workerPool.submit(getCallable()); }

    @Override
    public Runnable getRunnable() {
        // Built here on the calling thread, so the captured username is the caller's and not a
        // worker's.
        Callable<Map<String, Object>> callable = getCallable();
        return () -> {
            try {
                callable.call();
            } catch (Exception e) {
                logger.error("Error in async call of service {}", serviceName, e);
            }
        };
    }

    @Override
    public Callable<Map<String, Object>> getCallable() {
        String callName = serviceName;
        // A copy, so parameters added to the builder afterwards do not change this call.
        Map<String, Object> callParameters = new HashMap<>(parameters);
        // A null username, meaning no logged-in caller, runs the service without logging anyone
        // in.
        String username = sfi.ecfi.getEci().getUser().getUsername();
        return () -> runAs(sfi, username, callName, callParameters);
    }

    /** Runs the service synchronously in the thread's context logged in as username (if any), then destroys that context. */
    static Map<String, Object> runAs(ServiceFacadeImpl sfi, String username, String serviceName, Map<String, Object> parameters) {
        ExecutionContextImpl eci = sfi.ecfi.getEci();
        try {
            if (username != null) ((UserFacadeImpl) eci.getUser()).internalLoginUser(username);
            Map<String, Object> result = sfi.sync().name(serviceName).parameters(parameters).call();
            // Errors added to the message facade do not throw, so this log is the only place they
            // show; the result is still returned.
            if (eci.getMessage().hasError())
                logger.error("Async call of service {} ended with errors: {}", serviceName, eci.getMessage().getErrorsString());
            return result;
        } finally {
            // Destroyed even on failure, so the next task on this pooled thread does not inherit
            // this login or these messages.
            eci.destroy();
        }
    }
}
