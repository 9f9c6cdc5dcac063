/*
 * Checks the static cron helpers of ScheduledJobRunner using fixed times, so results do not depend
 * on the clock. The helpers find the next run of a six-field cron with seconds and ?, decide
 * whether a job is due given its last run, and produce a readable description. An invalid
 * expression throws from getExecutionTime, while isLastRunBeforeLastSchedule answers false for it.
 */
package org.cyrono.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ScheduledJobRunnerTest {

    @Test
    void executionTimeOfQuartzCronAndInvalidCronThrows() {
        // From 10:15 on 1 March, that day's 02:30 has passed, so the next run is 02:30 on 2 March
        // in the same zone and offset.
        ZonedDateTime from = ZonedDateTime.parse("2024-03-01T10:15:00+01:00[Europe/Berlin]");
        // every day at 02:30:00
        assertEquals(ZonedDateTime.parse("2024-03-02T02:30:00+01:00[Europe/Berlin]"),
                ScheduledJobRunner.getExecutionTime("0 30 2 * * ?").nextExecution(from).orElseThrow());
        assertThrows(IllegalArgumentException.class, () -> ScheduledJobRunner.getExecutionTime("not a cron"));
    }

    @Test
    void lastRunBeforeLastSchedule() {
        // This cron fires at minute 0 of every hour. With now at 10:15, the last scheduled time is
        // 10:00, so a null last run or one at 9:59 counts as due, and one at 10:05 does not.
        String hourly = "0 0 * * * ?";
        Timestamp now = Timestamp.valueOf(LocalDateTime.of(2024, 3, 1, 10, 15));
        assertTrue(ScheduledJobRunner.isLastRunBeforeLastSchedule(hourly, null, "job", now));
        assertTrue(ScheduledJobRunner.isLastRunBeforeLastSchedule(hourly,
                Timestamp.valueOf(LocalDateTime.of(2024, 3, 1, 9, 59)), "job", now));
        assertFalse(ScheduledJobRunner.isLastRunBeforeLastSchedule(hourly,
                Timestamp.valueOf(LocalDateTime.of(2024, 3, 1, 10, 5)), "job", now));
        assertFalse(ScheduledJobRunner.isLastRunBeforeLastSchedule("bad cron", null, "job", now));
    }

    @Test
    void cronDescription() {
        // An empty expression gives null rather than a description.
        assertNull(ScheduledJobRunner.getCronDescription("", Locale.US, false));
        String description = ScheduledJobRunner.getCronDescription("0 30 2 * * ?", Locale.US, false);
        assertTrue(description.contains("2:30"), description);
    }
}
