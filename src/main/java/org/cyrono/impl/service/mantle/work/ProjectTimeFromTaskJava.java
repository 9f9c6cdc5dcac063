/*
 * Copies rolled-up task time and cost totals for a root work effort from its TaskTimeSummary rows
 * onto the work effort record itself, then saves it.
 */
package org.cyrono.impl.service.mantle.work;

import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class ProjectTimeFromTaskJava {
    private ProjectTimeFromTaskJava() {
    }

    public static Map<String, Object> updateProjectTimeFromTask(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object rootWorkEffortId = ctx.get("rootWorkEffortId");
        EntityList taskSummaryList = ec.getEntity().find("mantle.work.time.TaskTimeSummary")
                .condition("rootWorkEffortId", rootWorkEffortId)
                .condition("workEffortTypeEnumId", "WetTask")
                .list();
        // With no task summary rows the work effort is left unchanged.
        if (taskSummaryList == null || taskSummaryList.isEmpty()) return Map.of();

        EntityValue project = ec.getEntity().find("mantle.work.effort.WorkEffort")
                .condition("workEffortId", rootWorkEffortId)
                .one();
        // Only the first summary row is copied, and only these five fields are set;
        // totalTimeAllowed and other project fields keep their values.
        EntityValue summary = taskSummaryList.get(0);
        project.set("actualWorkTime", summary.get("actualWorkTime"));
        project.set("estimatedWorkTime", summary.get("estimatedWorkTime"));
        project.set("remainingWorkTime", summary.get("remainingWorkTime"));
        project.set("actualCost", summary.get("actualCost"));
        project.set("actualClientCost", summary.get("actualClientCost"));
        project.update();
        return Map.of();
    }
}
