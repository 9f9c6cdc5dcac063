/*
 * Receives a service call's parameters together with either its result map or a Throwable.
 */
package org.cyrono.service;

import java.util.Map;

public interface ServiceCallback {
    boolean isEnabled();
    void receiveEvent(Map<String, Object> parameters, Map<String, Object> result);
    void receiveEvent(Map<String, Object> parameters, Throwable throwable);
}
