/*
 * Creates a work effort of type WetMilestone from the whole context, rejecting an estimated
 * completion date earlier than the estimated start date.
 */
package org.cyrono.impl.service.mantle.work;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;

public final class MilestoneCreationJava {
    private MilestoneCreationJava() {}

    public static Map<String, Object> createMilestone(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Map<String, Object> parms = new LinkedHashMap<>(ctx);
        parms.put("workEffortTypeEnumId", "WetMilestone");
        Object estimatedStart = ctx.get("estimatedStartDate");
        Object estimatedCompletion = ctx.get("estimatedCompletionDate");
        // Equal dates pass; the check applies only when both values are Comparable, so a missing
        // date skips it.
        if (estimatedStart instanceof Comparable && estimatedCompletion instanceof Comparable
            && ((Comparable) estimatedCompletion).compareTo(estimatedStart) < 0) {
            ec.getMessage().addError("Project date range is not valid.");
            // The empty result and the error message signal the rejection; no work effort is
            // created.
            return Map.of();
        }
        Map<String, Object> output = ec.getService().sync().name("create#mantle.work.effort.WorkEffort")
            .parameters(parms).call();
        return output == null ? Map.of() : output;
    }
}
