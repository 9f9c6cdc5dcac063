/*
 * Purges old server records. Each public method gets a cutoff timestamp from the context's
 * daysToKeep value and deletes entity rows whose date field falls strictly before it, with
 * authorization checks turned off. It then writes the removal counts back into the context, logs
 * them and returns them in an immutable map. Both methods share cutoff, which also leaves
 * basisTimestamp in the context.
 */
package org.cyrono.impl.service;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.impl.context.UserFacadeImpl;

public final class ServerCleanupServicesJava {
    private ServerCleanupServicesJava() {}

    public static Map<String, Object> cleanArtifactData(ExecutionContext ec) {
        var context = ec.getContext();
        Timestamp cutoff = cutoff(ec);
        // LESS_THAN keeps rows stamped exactly at the cutoff; deleteAll yields the number of rows
        // removed.
        long hits = ec.getEntity().find("cyrono.server.ArtifactHit")
                .condition("startDateTime", EntityCondition.LESS_THAN, cutoff).disableAuthz().deleteAll();
        context.put("artifactHitsRemoved", hits);
        // Bins are judged by their end time, so a bin that spans the cutoff is kept.
        long bins = ec.getEntity().find("cyrono.server.ArtifactHitBin")
                .condition("binEndDateTime", EntityCondition.LESS_THAN, cutoff).disableAuthz().deleteAll();
        context.put("artifactHitBinsRemoved", bins);
        ec.getLogger().info("Removed " + hits + " ArtifactHit records and " + bins
                + " ArtifactHitBin records more than " + context.get("daysToKeep") + " days old");
        return Map.of("artifactHitsRemoved", hits, "artifactHitBinsRemoved", bins);
    }

    public static Map<String, Object> cleanPrintJobData(ExecutionContext ec) {
        var context = ec.getContext();
        Timestamp cutoff = cutoff(ec);
        long jobs = ec.getEntity().find("cyrono.basic.print.PrintJob")
                .condition("createdDate", EntityCondition.LESS_THAN, cutoff).disableAuthz().deleteAll();
        context.put("printJobsRemoved", jobs);
        ec.getLogger().info("Removed " + jobs + " PrintJob records more than " + context.get("daysToKeep") + " days old");
        return Map.of("printJobsRemoved", jobs);
    }

    /* Computes now minus daysToKeep days and stores it in the context as basisTimestamp. */
    private static Timestamp cutoff(ExecutionContext ec) {
        // The cast requires the user facade to be a UserFacadeImpl; any other implementation
        // throws ClassCastException.
        var calendar = ((UserFacadeImpl) ec.getUser()).getCalendarSafe();
        // daysToKeep must be an Integer, and a missing value fails on intValue. With 30, the
        // calendar moves back 30 days, rolling across month and year boundaries as needed.
        calendar.add(Calendar.DAY_OF_YEAR, -((Integer) ec.getContext().get("daysToKeep")).intValue());
        Timestamp cutoff = new Timestamp(calendar.getTimeInMillis());
        ec.getContext().put("basisTimestamp", cutoff);
        return cutoff;
    }
}
