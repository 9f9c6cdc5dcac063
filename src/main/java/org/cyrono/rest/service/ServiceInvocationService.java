/*
 * Runs named services for the REST layer, either synchronously or on a background pool, validates
 * their parameters and reports job status. Methods that use the framework obtain a fresh
 * ExecutionContext from the factory and destroy it in a finally block, so a context is not kept
 * past the call that made it. invokeSyncWithTransaction picks a transaction runner from the
 * options mode. The runners and invokeSync all funnel into invokeSyncInContext, which turns the
 * context's message errors into a 400 envelope. invokeAsync records a PENDING job in the tracker
 * before submitting work, and getJobStatus reads that tracker first and falls back to the
 * persisted ServiceJob entity.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.cyrono.api.ApiResponse;
import org.cyrono.api.InputSanitizer;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.context.TransactionException;
import org.cyrono.context.TransactionFacade;
import org.cyrono.context.ValidationError;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.service.ServiceDefinition;
import org.cyrono.impl.service.ServiceFacadeImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronous + async service invocation.
 *
 * <p>X-Tx-Policy semantics:
 * <ul>
 *   <li>{@code service} (default): service modifiers own begin/commit/rollback.</li>
 *   <li>{@code use-or-begin}: API only wraps if no TX exists; commit only that locally-owned TX.</li>
 *   <li>{@code require-new}: API suspends existing TX, starts new TX, then resumes existing TX.</li>
 * </ul>
 */
public class ServiceInvocationService {

    private static final Logger logger = LoggerFactory.getLogger(ServiceInvocationService.class);

    private final ExecutionContextFactory ecf;
    /**
     * Shared between invokeAsync, which creates and updates jobs, and getJobStatus, which reads
     * them; the one-argument constructor gives each service instance its own tracker.
     */
    private final ServiceAsyncJobTracker asyncJobTracker;
    private final ExecutorService asyncExecutor;

    public ServiceInvocationService(ExecutionContextFactory ecf) {
        this(ecf, new ServiceAsyncJobTracker());
    }

    public ServiceInvocationService(ExecutionContextFactory ecf, ServiceAsyncJobTracker asyncJobTracker) {
        this.ecf = ecf;
        this.asyncJobTracker = asyncJobTracker;
        // A cached pool starts a new thread whenever no idle one is free and reuses idle ones, so
        // the number of concurrent async jobs is not capped here.
        this.asyncExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final ThreadFactory delegate = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = delegate.newThread(r);
                t.setName("service-async-" + t.getId());
                // Daemon threads do not keep the JVM running, so jobs still in flight at shutdown
                // are not waited for.
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Result of validateParameters: the factories set exactly one of the two maps, so isValid
     * reduces to a null check on the error map.
     */
    public static final class ValidationOutcome {
        private final Map<String, Object> cleanedParameters;
        private final Map<String, Object> errorResponse;

        private ValidationOutcome(Map<String, Object> cleanedParameters, Map<String, Object> errorResponse) {
            this.cleanedParameters = cleanedParameters;
            this.errorResponse = errorResponse;
        }

        public static ValidationOutcome ok(Map<String, Object> cleanedParameters) {
            return new ValidationOutcome(cleanedParameters, null);
        }

        public static ValidationOutcome error(Map<String, Object> errorResponse) {
            return new ValidationOutcome(null, errorResponse);
        }

        public boolean isValid() {
            return errorResponse == null;
        }

        public Map<String, Object> cleanedParameters() {
            return cleanedParameters;
        }

        public Map<String, Object> errorResponse() {
            return errorResponse;
        }
    }

    /**
     * Validate service parameters by:
     * 1) rejecting unknown keys from declared service inParameterNames
     * 2) rejecting failed service-level sanitization/validation
     */
    public ValidationOutcome validateParameters(String serviceName, Map<String, Object> params) {
        // A null map is treated as empty, so a call without parameters still goes through the
        // service lookup and convertValidateCleanParameters.
        Map<String, Object> rawParams = params != null ? params : Collections.emptyMap();

        ExecutionContext ec = ecf.getExecutionContext();
        try {
            InputSanitizer.sanitizeServiceName(serviceName);

            // Without the concrete context and facade there is no ServiceDefinition to check
            // against, so the raw parameters are passed back as valid without any checking.
            if (!(ec instanceof ExecutionContextImpl)) {
                return ValidationOutcome.ok(rawParams);
            }
            if (!(ec.getService() instanceof ServiceFacadeImpl)) {
                return ValidationOutcome.ok(rawParams);
            }

            ServiceFacadeImpl sfi = (ServiceFacadeImpl) ec.getService();
            ServiceDefinition serviceDefinition = sfi.getServiceDefinition(serviceName);
            // An unknown service name yields 404 here, before any parameter is looked at.
            if (serviceDefinition == null) {
                return ValidationOutcome.error(ApiResponse.error(404, "RESOURCE_NOT_FOUND",
                        "Service not found: " + serviceName));
            }

            // Unknown keys are rejected before conversion; for example allowed {orderId, qty} with
            // request {orderId, color} returns a 400 naming only color, and the definition's
            // conversion never runs.
            LinkedHashSet<String> allowedNames = new LinkedHashSet<>(serviceDefinition.getInParameterNames());
            List<Map<String, String>> unknowns = ServiceParameterValidator.findUnknownParameters(allowedNames, rawParams);
            if (!unknowns.isEmpty()) {
                return ValidationOutcome.error(
                        ServiceParameterValidator.buildValidationErrorResponse(serviceName, unknowns));
            }

            // The definition gets a copy, so the caller's map is not handed to it; problems it
            // finds are read back from the context's message in the next step.
            Map<String, Object> converted = serviceDefinition.convertValidateCleanParameters(
                    new LinkedHashMap<>(rawParams), (ExecutionContextImpl) ec);

            // Structured validation errors become per-field details carrying field and serviceName
            // where present.
            if (ec.getMessage().hasError()) {
                List<ValidationError> validationErrors = ec.getMessage().getValidationErrors();
                ArrayList<Map<String, String>> details = new ArrayList<>(
                        ServiceParameterValidator.toDetailList(validationErrors));
                // When there are no structured errors, or every entry was null, each plain error
                // string becomes a detail with reason validation_error and no field.
                if (details.isEmpty()) {
                    for (String errorMessage : ec.getMessage().getErrors()) {
                        LinkedHashMap<String, String> detail = new LinkedHashMap<>();
                        detail.put("reason", "validation_error");
                        detail.put("message", errorMessage);
                        details.add(detail);
                    }
                }
                return ValidationOutcome.error(
                        ServiceParameterValidator.buildValidationErrorResponse(serviceName, details));
            }

            // A null result from the conversion is reported as an empty parameter map.
            return ValidationOutcome.ok(converted != null ? converted : Collections.emptyMap());
        } catch (IllegalArgumentException e) {
            logger.warn("Service parameter validation rejected: {}", serviceName, e);
            return ValidationOutcome.error(ApiResponse.error(400, "VALIDATION_ERROR", e.getMessage()));
        } catch (Exception e) {
            logger.error("Service parameter validation failed: {}", serviceName, e);
            return ValidationOutcome.error(ApiResponse.error(500, "INTERNAL_ERROR",
                    "Service parameter validation failed: " + e.getMessage()));
        } finally {
            // Runs on every path, including the early returns above.
            ec.destroy();
        }
    }

    /**
     * Invoke a synchronous service and return the standardized envelope plus
     * transaction metadata.
     */
    public ServiceInvocationResult invokeSyncWithTransaction(String serviceName, Map<String, Object> params,
                                                             ServiceTransactionOptions txOptions) {
        // A null options object falls back to defaults, which is SERVICE mode with no timeout.
        ServiceTransactionOptions options = txOptions != null ? txOptions : ServiceTransactionOptions.defaults();
        try {
            return switch (options.mode()) {
                // In SERVICE mode the API opens no transaction, so the meta reports began and
                // suspended as false with outcome service-managed.
                case SERVICE -> new ServiceInvocationResult(
                        invokeSync(serviceName, params),
                        options.toMeta(false, false, "service-managed"));
                case USE_OR_BEGIN -> runWithUseOrBegin(serviceName, params, options);
                case REQUIRE_NEW -> runWithRequireNew(serviceName, params, options);
                default -> new ServiceInvocationResult(
                        ApiResponse.error(500, "INTERNAL_ERROR", "Unknown transaction policy"),
                        options.toMeta(false, false, "invalid-policy"));
            };
        } catch (IllegalArgumentException e) {
            logger.warn("Transaction option rejected for service {}", serviceName, e);
            return new ServiceInvocationResult(
                    ApiResponse.error(400, "VALIDATION_ERROR", e.getMessage()),
                    options.toMeta(false, false, "rejected"));
        }
    }

    /**
     * Returns the standardized success/error envelope directly, without transaction metadata.
     */
    public Map<String, Object> invokeSync(String serviceName, Map<String, Object> params) {
        // A fresh context per call; exceptions thrown inside the try become 400 or 500 envelopes
        // instead of propagating.
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            return invokeSyncInContext(ec, serviceName, params);
        } catch (IllegalArgumentException e) {
            logger.warn("Service invocation rejected: {}", serviceName, e);
            return ApiResponse.error(400, "VALIDATION_ERROR", e.getMessage());
        } catch (Exception e) {
            logger.error("Service invocation failed: {}", serviceName, e);
            return ApiResponse.error(500, "INTERNAL_ERROR", "Service invocation failed: " + e.getMessage());
        } finally {
            ec.destroy();
        }
    }

    /**
     * Asynchronous execution, submitted to the in-memory tracker. Returns the jobId immediately;
     * status is watchable via {@link #getJobStatus(String, String)}.
     *
     * @param userId caller's userId; stored on the job.
     */
    public Map<String, Object> invokeAsync(String serviceName, Map<String, Object> params, String userId) {
        // Runs on the caller's thread before a job id exists, so a name that makes it throw
        // creates no job.
        InputSanitizer.sanitizeServiceName(serviceName);
        // The job exists in PENDING state before the task is submitted, so a status query made
        // right after this method returns finds it.
        String jobId = asyncJobTracker.createPendingJob(serviceName, userId);

        // The map is copied now so later changes by the caller do not reach the worker thread.
        Map<String, Object> safeParams = params != null ? new LinkedHashMap<>(params) : Collections.emptyMap();
        asyncExecutor.submit(() -> {
            // Runs on a pool thread; invokeSync there gets its own context, separate from any the
            // caller holds.
            asyncJobTracker.markRunning(jobId);
            try {
                Map<String, Object> result = invokeSync(serviceName, safeParams);
                // Only an envelope whose success value is Boolean.TRUE counts as success; a
                // missing or non-boolean flag marks the job failed.
                if (Boolean.TRUE.equals(result.get("success"))) {
                    asyncJobTracker.markSucceeded(jobId, result);
                } else {
                    asyncJobTracker.markFailed(jobId, result);
                }
            } catch (Exception e) {
                asyncJobTracker.markFailed(jobId, ApiResponse.error(500, "INTERNAL_ERROR",
                        "Async invocation failed: " + e.getMessage()));
            }
        });

        // status and statusId carry the same value.
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put("jobId", jobId);
        data.put("status", "PENDING");
        data.put("statusId", "PENDING");
        data.put("serviceName", serviceName);
        return ApiResponse.success(data);
    }

    /**
     * Legacy async submission that persists a {@code cyrono.service.job.ServiceJob} record.
     *
     * @see #invokeAsync(String, Map, String)
     */
    public Map<String, Object> invokeAsyncLegacy(String serviceName, Map<String, Object> params, String userId) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            InputSanitizer.sanitizeServiceName(serviceName);
            // The jobId is a random UUID, separate from the sequenced primary key set below;
            // getJobStatus finds the record by this jobId.
            String jobId = UUID.randomUUID().toString();
            EntityValue jobRecord = ec.getEntity()
                    .makeValue("cyrono.service.job.ServiceJob");
            jobRecord.set("jobId", jobId);
            jobRecord.set("serviceName", serviceName);
            jobRecord.set("statusId", "PENDING");
            jobRecord.set("submitUserId", userId);
            jobRecord.setSequencedIdPrimary();
            jobRecord.create();

            // Submission goes through the framework's async facade, not this class's pool or
            // tracker, so these jobs are visible to getJobStatus only through the entity lookup.
            ec.getService().async().name(serviceName)
                    .parameters(params != null ? params : Collections.emptyMap())
                    .call();

            LinkedHashMap<String, String> data = new LinkedHashMap<>();
            data.put("jobId", jobId);
            data.put("status", "PENDING");
            return ApiResponse.success(data);
        } catch (IllegalArgumentException e) {
            logger.warn("Async service invocation rejected: {}", serviceName, e);
            return ApiResponse.error(400, "VALIDATION_ERROR", e.getMessage());
        } catch (Exception e) {
            logger.error("Async service invocation failed: {}", serviceName, e);
            return ApiResponse.error(500, "INTERNAL_ERROR", "Async invocation failed: " + e.getMessage());
        } finally {
            ec.destroy();
        }
    }

    /**
     * A job that another user submitted is answered as an unknown one.
     *
     * @param userId caller's userId; compared with the job's submitUserId.
     */
    public Map<String, Object> getJobStatus(String jobId, String userId) {
        // The in-memory tracker is checked first; only ids it does not know fall back to the
        // ServiceJob entity.
        Map<String, Object> inMemoryJob = asyncJobTracker.getJob(jobId);
        if (inMemoryJob != null) {
            // A job owned by another user gets the same 404 as a missing one, so callers cannot
            // learn which ids exist.
            return submittedByOther(inMemoryJob.get("submitUserId"), userId)
                    ? ApiResponse.error(404, "RESOURCE_NOT_FOUND", "Job not found: " + jobId)
                    : ApiResponse.success(inMemoryJob);
        }

        // There is no catch here, so an exception from the lookup reaches the caller after the
        // context is destroyed.
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            EntityValue job = ec.getEntity().find("cyrono.service.job.ServiceJob")
                    .condition("jobId", jobId).one();
            if (job == null || submittedByOther(job.getNoCheckSimple("submitUserId"), userId)) {
                return ApiResponse.error(404, "RESOURCE_NOT_FOUND", "Job not found: " + jobId);
            }
            return ApiResponse.success(job.getMap());
        } finally {
            ec.destroy();
        }
    }

    /**
     * Only a recorded submitter that differs from the caller blocks access: submitter u1 with
     * caller u2 gives true, caller u1 gives false, and a null submitter gives false for every
     * caller, including a null userId.
     */
    private static boolean submittedByOther(Object submitUserId, String userId) {
        return submitUserId != null && !submitUserId.equals(userId);
    }

    // --- internal policy runners ---

    private ServiceInvocationResult runWithUseOrBegin(String serviceName, Map<String, Object> params,
                                                      ServiceTransactionOptions options) {
        ExecutionContext ec = ecf.getExecutionContext();
        TransactionFacade tx = ec.getTransaction();
        // Starts false so that, if begin throws, the handlers pass false to rollback and report no
        // new transaction.
        boolean began = false;
        try {
            // began holds what begin returned; it is reported as beganNewTransaction and passed
            // into every commit and rollback so the facade can tell whether this call started the
            // transaction.
            began = tx.begin(options.timeoutSeconds());
            Map<String, Object> result = invokeSyncInContext(ec, serviceName, params);
            // A failed envelope is rolled back either way and the status only picks the outcome
            // label: an httpStatus of 404 gives rolled-back-client-error, while 500 or a missing
            // status gives rolled-back-error.
            if (isFailure(result)) {
                Integer status = extractHttpStatus(result);
                if (status != null && status >= 400 && status < 500) {
                    tx.rollback(began, "Service validation/client error", null);
                    return new ServiceInvocationResult(result, options.toMeta(began, false, "rolled-back-client-error"));
                }
                tx.rollback(began, "Service invocation failed", null);
                return new ServiceInvocationResult(result, options.toMeta(began, false, "rolled-back-error"));
            }
            // Reached only when isFailure is false, which includes a result whose success key is
            // absent.
            tx.commit(began);
            return new ServiceInvocationResult(result, options.toMeta(began, false, "committed"));
        } catch (TransactionException e) {
            logger.error("Transaction execution failed (use-or-begin): {}", serviceName, e);
            safeRollback(tx, began, "Transaction execution failure", e);
            return new ServiceInvocationResult(
                    ApiResponse.error(500, "TRANSACTION_ERROR", "Transaction execution failed: " + e.getMessage()),
                    options.toMeta(began, false, "tx-error"));
        } catch (IllegalArgumentException e) {
            safeRollback(tx, began, "Service validation/client error", e);
            return new ServiceInvocationResult(
                    ApiResponse.error(400, "VALIDATION_ERROR", e.getMessage()),
                    options.toMeta(began, false, "rolled-back-client-error"));
        } catch (Exception e) {
            logger.error("Service invocation failed in managed transaction: {}", serviceName, e);
            safeRollback(tx, began, "Service invocation failed", e);
            return new ServiceInvocationResult(
                    ApiResponse.error(500, "INTERNAL_ERROR", "Service invocation failed: " + e.getMessage()),
                    options.toMeta(began, false, "rolled-back-error"));
        } finally {
            // Runs after commit or rollback, since the return value is computed before the finally
            // block.
            ec.destroy();
        }
    }

    private ServiceInvocationResult runWithRequireNew(String serviceName, Map<String, Object> params,
                                                      ServiceTransactionOptions options) {
        ExecutionContext ec = ecf.getExecutionContext();
        TransactionFacade tx = ec.getTransaction();
        boolean suspended = false;
        boolean began = false;
        try {
            // Suspension is attempted only when a transaction is active; suspended keeps what
            // suspend returned and alone decides whether resume runs below.
            if (tx.isTransactionInPlace()) {
                suspended = tx.suspend();
            }
            // The new transaction begins after the suspension, so the service runs in it and not
            // in the caller's.
            began = tx.begin(options.timeoutSeconds());
            Map<String, Object> result = invokeSyncInContext(ec, serviceName, params);
            // Same outcome rules as use-or-begin; here the meta also reports whether an outer
            // transaction was suspended.
            if (isFailure(result)) {
                Integer status = extractHttpStatus(result);
                if (status != null && status >= 400 && status < 500) {
                    tx.rollback(began, "Service validation/client error", null);
                    return new ServiceInvocationResult(result, options.toMeta(began, suspended, "rolled-back-client-error"));
                }
                tx.rollback(began, "Service invocation failed", null);
                return new ServiceInvocationResult(result, options.toMeta(began, suspended, "rolled-back-error"));
            }
            tx.commit(began);
            return new ServiceInvocationResult(result, options.toMeta(began, suspended, "committed"));
        } catch (TransactionException e) {
            logger.error("Transaction execution failed (require-new): {}", serviceName, e);
            safeRollback(tx, began, "Transaction execution failure", e);
            return new ServiceInvocationResult(
                    ApiResponse.error(500, "TRANSACTION_ERROR", "Transaction execution failed: " + e.getMessage()),
                    options.toMeta(began, suspended, "tx-error"));
        } catch (IllegalArgumentException e) {
            safeRollback(tx, began, "Service validation/client error", e);
            return new ServiceInvocationResult(
                    ApiResponse.error(400, "VALIDATION_ERROR", e.getMessage()),
                    options.toMeta(began, suspended, "rolled-back-client-error"));
        } catch (Exception e) {
            logger.error("Service invocation failed in require-new transaction: {}", serviceName, e);
            safeRollback(tx, began, "Service invocation failed", e);
            return new ServiceInvocationResult(
                    ApiResponse.error(500, "INTERNAL_ERROR", "Service invocation failed: " + e.getMessage()),
                    options.toMeta(began, suspended, "rolled-back-error"));
        } finally {
            // Resume runs after the new transaction was committed or rolled back and before the
            // context is destroyed; a failed resume is only logged, so the result already chosen
            // is still returned.
            if (suspended) {
                try {
                    tx.resume();
                } catch (TransactionException e) {
                    logger.warn("Failed to resume suspended transaction for service {}", serviceName, e);
                }
            }
            ec.destroy();
        }
    }

    /**
     * Used only from catch blocks, where the rollback runs while a failure is already being
     * handled.
     */
    private static void safeRollback(TransactionFacade tx, boolean began, String message, Throwable throwable) {
        try {
            tx.rollback(began, message, throwable);
        } catch (Exception ignored) {
            // Never replace original failure with secondary rollback errors.
        }
    }

    /**
     * Does not destroy ec; the caller that obtained it owns it and destroys it.
     */
    private Map<String, Object> invokeSyncInContext(ExecutionContext ec, String serviceName, Map<String, Object> params) {
        InputSanitizer.sanitizeServiceName(serviceName);
        Map<String, Object> result = ec.getService().sync().name(serviceName)
                .parameters(params != null ? params : Collections.emptyMap())
                .call();

        // Errors on the message turn the call into a failure even though call returned; plain
        // errors come first, then validation messages, so errors A and B with validation message C
        // give "A; B; C", while only C gives "C".
        if (ec.getMessage().hasError()) {
            String errorMsg = String.join("; ", ec.getMessage().getErrors());
            // Validation errors of a service the called one calls are joined too.
            for (ValidationError error : ec.getMessage().getValidationErrors())
                errorMsg += (errorMsg.isEmpty() ? "" : "; ") + error.getMessage();
            return ApiResponse.error(400, "SERVICE_ERROR", errorMsg);
        }
        // The service's output map is wrapped as the success payload.
        return ApiResponse.success(result);
    }

    /**
     * Only an explicit Boolean.FALSE counts; a null result or a map without success is not a
     * failure, so the runners commit it.
     */
    private static boolean isFailure(Map<String, Object> result) {
        return result != null && Boolean.FALSE.equals(result.get("success"));
    }

    @SuppressWarnings("unchecked")
    private static Integer extractHttpStatus(Map<String, Object> result) {
        // Returns null unless error is a map whose httpStatus is an Integer; a Long 404 or the
        // string "404" gives null, which the runners treat as a non-client error.
        if (result == null) return null;
        Object errorObj = result.get("error");
        if (!(errorObj instanceof Map)) return null;
        Object status = ((Map<String, Object>) errorObj).get("httpStatus");
        return status instanceof Integer ? (Integer) status : null;
    }
}
