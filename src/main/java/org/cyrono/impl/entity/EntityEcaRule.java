/*
 * Holds one parsed eeca element, with its condition and actions built into XmlAction objects once,
 * at construction, under names taken from the file location. The facade groups rules by entity and
 * uses isOn and getOriginalValue to pick the ones that apply to a write. It then calls
 * runIfMatches, which pushes the given map onto the context stack, checks the condition, runs the
 * actions and pops the map.
 */
package org.cyrono.impl.entity;

import java.util.Map;

import org.cyrono.impl.actions.XmlAction;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.util.MNode;

/**
 * An entity ECA rule from an entity/*.eecas.xml file: after a create, update or delete of a record
 * of the named entity that the rule is on (and while the optional condition holds), the actions run
 * with the record's fields, eecaOperation and (when asked) originalValue in the context.
 */
public class EntityEcaRule {
    public final String entityName;
    public final String location;
    private final MNode eecaNode;
    private final XmlAction condition;
    private final XmlAction actions;

    public EntityEcaRule(EntityFacadeImpl efi, MNode eecaNode, String location) {
        this.entityName = eecaNode.attribute("entity");
        this.location = location;
        this.eecaNode = eecaNode;
        MNode conditionNode = eecaNode.first("condition");
        // Only the first child of the condition element is used as the expression; a condition
        // element with no children means no condition.
        MNode expressionNode = conditionNode == null || conditionNode.getChildren().isEmpty() ? null : conditionNode.getChildren().get(0);
        condition = expressionNode == null ? null : new XmlAction(efi.ecfi, expressionNode, location + ".condition");
        MNode actionsNode = eecaNode.first("actions");
        // With no actions element, runIfMatches does nothing.
        actions = actionsNode == null ? null : new XmlAction(efi.ecfi, actionsNode, location + ".actions");
    }

    /** True when the rule is on the operation (create, update or delete). */
    public boolean isOn(String operation) { return "true".equals(eecaNode.attribute("on-" + operation)); }

    public boolean getOriginalValue() { return "true".equals(eecaNode.attribute("get-original-value")); }

    public boolean runOnError() { return "true".equals(eecaNode.attribute("run-on-error")); }

    /** Runs the rule with the given map (the record's fields, eecaOperation, originalValue) as the top context level. */
    public void runIfMatches(Map<String, Object> context, ExecutionContextImpl eci) {
        if (actions == null) return;
        // Skipped when the message facade already holds an error, unless run-on-error is "true".
        if (!runOnError() && eci.messageFacade.hasError()) return;
        // Pushed before the condition is checked so that the condition sees the record's fields.
        // The finally pops it after a false condition, a normal run or a thrown error alike.
        eci.contextStack.push(context);
        try {
            if (condition != null && !condition.checkCondition(eci)) return;
            actions.run(eci);
        } finally {
            eci.contextStack.pop();
        }
    }

    @Override
    public String toString() { return "EECA " + entityName + " (" + location + ")"; }
}
