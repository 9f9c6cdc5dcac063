/*
 * Holds one service ECA rule built from its XML element and runs it against a call's context. The
 * constructor compiles the condition and actions into XmlAction objects once, and the service
 * facade calls runIfMatches for each rule whose phase matches.
 */
package org.cyrono.impl.service;

import java.util.Map;

import org.cyrono.impl.actions.XmlAction;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.util.MNode;

/**
 * A service ECA rule from a *.secas.xml file: when the named service reaches the rule's phase
 * (pre-validate, pre-service, post-service or post-commit) and the optional condition holds, the
 * actions run with the call's parameters (and, after the service, its results) in the context.
 */
public class ServiceEcaRule {
    public final String serviceName;
    public final String when;
    public final String location;
    private final XmlAction condition;
    private final XmlAction actions;

    public ServiceEcaRule(ServiceFacadeImpl sfi, MNode secaNode, String location) {
        this.serviceName = secaNode.attribute("service");
        this.when = secaNode.attribute("when");
        this.location = location;
        MNode conditionNode = secaNode.first("condition");
        // Only the first child of the condition element is used as the expression; a missing or
        // empty condition leaves condition null, so the rule always matches.
        MNode expressionNode = conditionNode == null || conditionNode.getChildren().isEmpty() ? null : conditionNode.getChildren().get(0);
        condition = expressionNode == null ? null : new XmlAction(sfi.ecfi, expressionNode, location + ".condition");
        MNode actionsNode = secaNode.first("actions");
        actions = actionsNode == null ? null : new XmlAction(sfi.ecfi, actionsNode, location + ".actions");
    }

    /**
     * Runs the rule with the given map (the call's parameters, plus its results after the service)
     * as the top context level; what the actions set there stays in the map, so pre rules can set
     * call parameters.
     */
    public void runIfMatches(Map<String, Object> context, ExecutionContextImpl eci) {
        // A rule without actions does nothing, and it returns before the push, so nothing is left
        // to pop.
        if (actions == null) return;
        // The push comes before the condition so the condition can read the call's values; the
        // finally pops it whether the condition fails, the actions run or they throw.
        eci.contextStack.push(context);
        try {
            if (condition != null && !condition.checkCondition(eci)) return;
            actions.run(eci);
        } finally {
            eci.contextStack.pop();
        }
    }

    @Override
    public String toString() { return "SECA " + when + " " + serviceName + " (" + location + ")"; }
}
