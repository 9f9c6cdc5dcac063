/*
 * Describes an asynchronous service call set up through chainable setters for name, parameters and
 * distribution, then run by call(), by callFuture() for the result map, or taken out as a Runnable
 * or Callable.
 */
package org.cyrono.service;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ServiceCallAsync extends ServiceCall {
    ServiceCallAsync name(String callName);
    ServiceCallAsync name(String v, String n);
    ServiceCallAsync name(String v, String n, String noun);
    ServiceCallAsync parameters(Map<String, Object> parameters);
    ServiceCallAsync parameter(String name, Object value);
    ServiceCallAsync distribute(boolean dist);

    void call() throws ServiceException;
    Future<Map<String, Object>> callFuture() throws ServiceException;

    Runnable getRunnable();
    Callable<Map<String, Object>> getCallable();
}
