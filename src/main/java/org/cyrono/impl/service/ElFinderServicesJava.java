/*
 * Runs the current command on an ElFinderConnector that the caller put in the context under
 * elFinderConnector, returning an empty result map.
 */
package org.cyrono.impl.service;

import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.impl.util.ElFinderConnector;

public final class ElFinderServicesJava {
    private ElFinderServicesJava() {}

    public static Map<String, Object> runCommand(ExecutionContext ec) {
        ElFinderConnector elFinderConnector = (ElFinderConnector) ec.getContext().get("elFinderConnector");
        elFinderConnector.runCommand();
        return Map.of();
    }
}
