/*
 * A run happens in two halves. On the calling thread, run looks up the job and its service,
 * creates the run record in a transaction of its own and queues the work. On a worker thread,
 * runJob logs in the caller, runs the service synchronously and writes the end time, results and
 * errors back to the same record. The jobRunId links the two halves, so the record must be
 * committed before the worker reads it.
 */
package org.cyrono.impl.service;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.context.TransactionFacadeImpl;
import org.cyrono.service.ServiceCallJob;
import org.cyrono.service.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the service job named jobName (a cyrono.service.job.ServiceJob record, jobId = the name,
 * giving the serviceName) on the worker pool. Each run is recorded as a
 * cyrono.service.job.ServiceJobRun with its parameters, start and end time, results and errors.
 */
public class ServiceCallJobImpl extends ServiceCallImpl implements ServiceCallJob {
    private static final Logger logger = LoggerFactory.getLogger(ServiceCallJobImpl.class);
    private final String jobName;

    public ServiceCallJobImpl(String jobName, ServiceFacadeImpl sfi) {
        super(sfi);
        this.jobName = jobName;
    }

    @Override
    public ServiceCallJob parameters(Map<String, Object> parameters) { addParameters(parameters); return this; }

    /** Starts the job run and returns its jobRunId. */
    @Override
    public String run() {
        ExecutionContextImpl eci = sfi.ecfi.getEci();
        // The job is looked up by its name as jobId, with authorization disabled.
        EntityValue job = eci.getEntity().find("cyrono.service.job.ServiceJob").condition("jobId", jobName)
                .disableAuthz().one();
        if (job == null) throw new ServiceException("No service job found with name " + jobName);
        serviceName = job.getString("serviceName");
        // Checked up front, so an unknown service fails the caller instead of leaving a run record
        // that only the worker could mark as failed.
        if (sfi.getServiceDefinition(serviceName) == null)
            throw new ServiceException("Service " + serviceName + " of job " + jobName + " not found");

        // A snapshot that is both stored in the record and handed to the worker, so later builder
        // changes affect neither.
        Map<String, Object> runParameters = new HashMap<>(parameters);
        EntityValue jobRun = eci.getEntity().makeValue("cyrono.service.job.ServiceJobRun");
        jobRun.set("jobId", jobName).set("userId", eci.getUser().getUserId())
                .set("parameters", ServiceFacadeImpl.toJson(runParameters))
                .set("startTime", new Timestamp(System.currentTimeMillis()));
        // Assigns the jobRunId before create, so the id can be returned and passed to the worker.
        jobRun.setSequencedIdPrimary();
        // committed on its own so the worker thread sees the record
        inOwnTransaction(() -> jobRun.create());
        String jobRunId = jobRun.getString("jobRunId");

        String username = eci.getUser().getUsername();
        // Captured in a local, so the worker runs the service found now even if the builder's
        // field changes later.
        String runServiceName = serviceName;
        sfi.ecfi.workerPool.execute(() -> runJob(jobRunId, username, runServiceName, runParameters));
        return jobRunId;
    }

    private void runJob(String jobRunId, String username, String runServiceName, Map<String, Object> runParameters) {
        Map<String, Object> results = null;
        String errors = null;
        try {
            ExecutionContextImpl eci = sfi.ecfi.getEci();
            try {
                if (username != null) ((org.cyrono.impl.context.UserFacadeImpl) eci.getUser()).internalLoginUser(username);
                results = sfi.sync().name(runServiceName).parameters(runParameters).call();
                // Message errors do not throw, so they are collected here to mark the run as
                // failed.
                if (eci.getMessage().hasError()) errors = eci.getMessage().getErrorsString();
            } catch (Throwable t) {
                logger.error("Error running job {} service {}", jobName, runServiceName, t);
                // A thrown failure is recorded as its toString, which carries the class name and
                // message.
                errors = t.toString();
            }
            // Cleared before the record is written, since the errors are already captured in the
            // local value.
            eci.getMessage().clearErrors();
            EntityValue jobRun = eci.getEntity().find("cyrono.service.job.ServiceJobRun").condition("jobRunId", jobRunId)
                    .disableAuthz().one();
            // If the run record is gone, there is nothing to update.
            if (jobRun == null) return;
            // hasError is Y exactly when errors were captured; results is null when the service
            // threw.
            jobRun.set("endTime", new Timestamp(System.currentTimeMillis())).set("hasError", errors != null ? "Y" : "N")
                    .set("errors", errors).set("results", ServiceFacadeImpl.toJson(results));
            inOwnTransaction(jobRun::update);
        } catch (Throwable t) {
            logger.error("Error recording run {} of job {}", jobRunId, jobName, t);
        } finally {
            // Always releases the worker's context, including the login made above.
            sfi.ecfi.destroyActiveExecutionContext();
        }
    }

    /**
     * Suspends any transaction in place, runs the work in a new transaction and resumes the outer
     * one afterwards, so the write commits on its own. A failure rolls back only the new
     * transaction and is rethrown.
     */
    private void inOwnTransaction(Runnable work) {
        TransactionFacadeImpl tf = sfi.ecfi.getTransactionFacade();
        boolean suspended = tf.isTransactionInPlace() && tf.suspend();
        try {
            boolean began = tf.begin(null);
            try {
                work.run();
                tf.commit(began);
            } catch (RuntimeException | Error t) {
                tf.rollback(began, "Error writing service job run", t);
                throw t;
            }
        } finally {
            if (suspended) tf.resume();
        }
    }
}
