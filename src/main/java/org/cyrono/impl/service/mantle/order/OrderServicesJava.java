package org.cyrono.impl.service.mantle.order;

import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.impl.service.ScheduledJobRunner;

public final class OrderServicesJava {
    private OrderServicesJava() {}

    public static Map<String, Object> validateRecurringCron(ExecutionContext ecfi) {
        // A missing expression becomes the text "null" and is checked as such.
        String cronExpr = String.valueOf(ecfi.getContext().get("recurCronExpression"));
        try {
            ScheduledJobRunner.getExecutionTime(cronExpr);
        } catch (Exception e) {
            // Failures are reported as messages, not thrown. The result is always empty.
            ecfi.getMessage().addError("Invalid Cron expression '" + cronExpr + "': " + e.getMessage());
        }
        return Map.of();
    }
}
