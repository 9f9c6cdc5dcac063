/*
 * Pairs an invocation's response map with its transaction metadata. Null metadata is replaced by
 * an empty map, while the response is kept as given, even null.
 */
package org.cyrono.rest.service;

import java.util.Collections;
import java.util.Map;

public final class ServiceInvocationResult {
    private final Map<String, Object> response;
    private final Map<String, Object> transactionMeta;

    public ServiceInvocationResult(Map<String, Object> response, Map<String, Object> transactionMeta) {
        this.response = response;
        this.transactionMeta = transactionMeta != null ? transactionMeta : Collections.emptyMap();
    }

    public Map<String, Object> response() { return response; }
    public Map<String, Object> transactionMeta() { return transactionMeta; }
}
