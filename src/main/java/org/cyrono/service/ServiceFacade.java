/*
 * Entry point for service calls in sync, async, job or special style, plus JSON-RPC and REST
 * requests and per-service callback registration.
 */
package org.cyrono.service;

import java.util.Map;

import org.cyrono.util.RestClient;

public interface ServiceFacade {
    ServiceCallSync sync();
    ServiceCallAsync async();
    ServiceCallJob job(String jobName);
    ServiceCallSpecial special();
    Map<String, Object> callJsonRpc(String url, String method, Map<String, Object> parameters);
    RestClient rest();
    void registerCallback(String serviceName, ServiceCallback callback);
}
