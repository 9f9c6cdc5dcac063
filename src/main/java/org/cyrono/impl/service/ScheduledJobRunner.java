/*
 * A single daemon thread polls the database every few seconds. For each job with a cron
 * expression, it compares the start time of the job's newest run with the latest time the cron has
 * fired up to now, and starts the jobs found due through the service facade's job call. Once a run
 * with a later start time exists, the job stays not due until the next firing. Each poll uses the
 * thread's execution context and destroys it at the end, so nothing carries over between polls.
 * Parsing a cron, getting its execution times and describing it are also offered as static
 * helpers.
 */
package org.cyrono.impl.service;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.cronutils.descriptor.CronDescriptor;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the scheduled service jobs: every few seconds each cyrono.service.job.ServiceJob with a
 * cronExpression whose last run (the latest ServiceJobRun) was before its last scheduled time is
 * run as a job, with its cyrono.service.job.ServiceJobParameter records as parameters. Cron
 * expressions use the Quartz format (seconds minutes hours day-of-month month day-of-week [year]),
 * in the server time zone.
 */
public final class ScheduledJobRunner {
    private static final Logger logger = LoggerFactory.getLogger(ScheduledJobRunner.class);
    private static final CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    /**
     * Used both as the initial delay and as the pause between the end of one poll and the start of
     * the next, so a slow poll pushes later ones back instead of overlapping them.
     */
    private static final long CHECK_SECONDS = 5;

    private final ExecutionContextFactoryImpl ecfi;
    /**
     * A daemon thread, so the pending schedule never keeps the JVM alive, and a single thread, so
     * two polls never run at the same time.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CyronoScheduledJobs");
        t.setDaemon(true);
        return t;
    });

    /** Starts checking for due jobs of the factory, the first check after one interval. */
    public ScheduledJobRunner(ExecutionContextFactoryImpl ecfi) {
        this.ecfi = ecfi;
        executor.scheduleWithFixedDelay(this::runDueJobs, CHECK_SECONDS, CHECK_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Interrupts a poll in progress and cancels all later ones; checking cannot be restarted on
     * this instance.
     */
    public void destroy() { executor.shutdownNow(); }

    private void runDueJobs() {
        // Context of the polling thread; the finally block destroys it so that each poll starts
        // with a fresh one.
        ExecutionContextImpl eci = ecfi.getEci();
        try {
            // One instant for the whole poll, so every job is judged against the same now.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // Authorization is disabled on every lookup here, so the poll does not depend on the
            // permissions of the thread's context.
            for (EntityValue job : eci.getEntity().find("cyrono.service.job.ServiceJob")
                    .condition("cronExpression", EntityCondition.NOT_EQUAL, null).disableAuthz().list()) {
                String jobId = job.getString("jobId");
                // Newest run by descending start time. It is null when the job never ran, and such
                // a job is due as soon as the cron has any firing at or before now.
                EntityValue lastRun = eci.getEntity().find("cyrono.service.job.ServiceJobRun").condition("jobId", jobId)
                        .orderBy("-startTime").disableAuthz().one();
                // The jobId serves as the description in the warning for an invalid cron; such a
                // job is skipped instead of stopping the poll.
                if (!isLastRunBeforeLastSchedule(job.getString("cronExpression"),
                        lastRun == null ? null : lastRun.getTimestamp("startTime"), jobId, now)) continue;
                Map<String, Object> parameters = new HashMap<>();
                // Stored values are passed as they are; a later record with the same parameterName
                // replaces an earlier one in the map.
                for (EntityValue parameter : eci.getEntity().find("cyrono.service.job.ServiceJobParameter")
                        .condition("jobId", jobId).disableAuthz().list())
                    parameters.put(parameter.getString("parameterName"), parameter.get("parameterValue"));
                // Caught per job, so one failing start does not skip the remaining jobs of this
                // poll.
                try {
                    eci.getService().job(jobId).parameters(parameters).run();
                } catch (RuntimeException e) {
                    logger.error("Error starting scheduled service job {}", jobId, e);
                }
            }
        } catch (Throwable t) {
            // Any other failure ends only this poll. Catching Throwable keeps the scheduled task
            // alive, since an exception escaping a fixed-delay task cancels all its later runs.
            logger.error("Error running scheduled service jobs", t);
        } finally {
            ecfi.destroyActiveExecutionContext();
        }
    }

    /** Parses the cron expression; throws IllegalArgumentException when it is not valid. */
    private static Cron getCron(String cronString) {
        // Checked here so that a null reaches callers as the same IllegalArgumentException as a
        // malformed expression.
        if (cronString == null) throw new IllegalArgumentException("Cron expression is null");
        return parser.parse(cronString);
    }

    /** The execution times of the cron expression; throws IllegalArgumentException when it is not valid. */
    public static ExecutionTime getExecutionTime(String cronString) {
        return ExecutionTime.forCron(getCron(cronString));
    }

    /**
     * True when the job is due: the cron has a scheduled time at or before now and the last run
     * (null for never) was before it. An invalid cron is logged with the description and gives false.
     */
    public static boolean isLastRunBeforeLastSchedule(String cronString, Timestamp lastRunTime, String description,
                                                      Timestamp nowTimestamp) {
        try {
            // A null now means the current time. A given Timestamp is placed in the server zone,
            // so the cron fields are read as local times.
            ZonedDateTime now = nowTimestamp != null ? ZonedDateTime.ofInstant(nowTimestamp.toInstant(), ZoneId.systemDefault())
                    : ZonedDateTime.now();
            // lastExecution is strictly before now, so a schedule falling exactly on now counts as well
            ExecutionTime executionTime = getExecutionTime(cronString);
            // Cron firings have whole-second resolution, so nanoseconds are dropped before
            // matching. For a cron firing each minute at second 0 and now 10:05:00.300, the
            // truncated 10:05:00 matches and becomes the last schedule, where lastExecution would
            // give 10:04:00.
            Optional<ZonedDateTime> lastSchedule = executionTime.isMatch(now.withNano(0)) ? Optional.of(now.withNano(0))
                    : executionTime.lastExecution(now);
            // No firing at or before now means the job is not due, even if it never ran.
            if (lastSchedule.isEmpty()) return false;
            if (lastRunTime == null) return true;
            // Strictly before, so a run started exactly on the scheduled second covers it. With
            // schedule 10:05:00, a last run at 10:04:59 gives true and one at 10:05:00 gives
            // false.
            return lastRunTime.toInstant().isBefore(lastSchedule.get().toInstant());
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid cron expression '{}' for {}: {}", cronString, description, e.getMessage());
            return false;
        }
    }

    /**
     * Human readable description of the cron expression in the locale (default Locale.US); with
     * includeZone the server time zone the cron runs in is appended. Null for a null or empty cron.
     */
    public static String getCronDescription(String cronString, Locale locale, Boolean includeZone) {
        if (cronString == null || cronString.isEmpty()) return null;
        // Unlike isLastRunBeforeLastSchedule, this lets an invalid expression throw
        // IllegalArgumentException to the caller.
        String description = CronDescriptor.instance(locale != null ? locale : Locale.US).describe(getCron(cronString));
        // Only Boolean.TRUE appends the zone; null or false leave it off.
        if (Boolean.TRUE.equals(includeZone)) description += " (" + ZoneId.systemDefault().getId() + ")";
        return description;
    }
}
