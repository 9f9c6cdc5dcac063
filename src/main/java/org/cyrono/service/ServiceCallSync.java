/*
 * Declares the synchronous call builder. The service is named in one of three forms and given
 * parameters singly or as a map. It is tuned by the authorization and transaction setters, then
 * run by call, which returns the result map.
 */
package org.cyrono.service;

import java.util.Map;

/**
 * Fluent builder for synchronous calls. The setters return ServiceCallSync so they chain; call runs
 * the service in the current thread and returns its result map.
 */
public interface ServiceCallSync extends ServiceCall {
    ServiceCallSync name(String serviceName);
    ServiceCallSync name(String verb, String noun);
    ServiceCallSync name(String path, String verb, String noun);
    ServiceCallSync parameters(Map<String, Object> parameters);
    ServiceCallSync parameter(String name, Object value);

    /**
     * Unlike the boolean setters after it, disableAuthz takes no argument.
     */
    ServiceCallSync disableAuthz();
    ServiceCallSync transactionTimeout(int timeout);
    ServiceCallSync requireNewTransaction(boolean requireNewTransaction);
    ServiceCallSync ignoreTransaction(boolean ignoreTransaction);
    ServiceCallSync useTransactionCache(boolean useTransactionCache);
    ServiceCallSync softValidate(boolean softValidate);

    Map<String, Object> call();
}
