/*
 * Exposes a service call's name and its current parameter map.
 */
package org.cyrono.service;

import java.util.Map;

public interface ServiceCall {
    String getServiceName();
    Map<String, Object> getCurrentParameters();
}
