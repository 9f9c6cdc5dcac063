/*
 * A call runs fixed steps in order: pre-validate rules on a copy of the parameters, conversion and
 * validation, choice of transaction mode, pre-service rules, the service runner, post-service
 * rules, commit or rollback, and finally post-commit rules and callbacks. Success is judged by
 * comparing the message facade's error count with the count taken at the start, so errors present
 * before the call do not fail it. The finally block undoes the suspension and the authorization
 * change whatever happened.
 */
package org.cyrono.impl.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.context.MessageFacadeImpl;
import org.cyrono.impl.context.TransactionFacadeImpl;
import org.cyrono.service.ServiceCallSync;
import org.cyrono.service.ServiceCallback;
import org.cyrono.service.ServiceException;

/**
 * Runs a service in the current thread: converts and validates the parameters (validation errors
 * stop the call, which then returns null), then runs the service in the transaction its
 * definition asks for. Errors the service adds to the message facade roll that transaction back;
 * the result is returned either way. Exceptions roll back and go on to the caller.
 */
public class ServiceCallSyncImpl extends ServiceCallImpl implements ServiceCallSync {
    private boolean disableAuthz = false;
    /**
     * Null means the definition's timeout is used.
     */
    private Integer transactionTimeout = null;
    private boolean requireNewTransaction = false;
    private boolean ignoreTransaction = false;
    private boolean softValidate = false;

    public ServiceCallSyncImpl(ServiceFacadeImpl sfi) { super(sfi); }

    @Override
    public ServiceCallSync name(String serviceName) { this.serviceName = serviceName; return this; }
    @Override
    public ServiceCallSync name(String verb, String noun) { setName(null, verb, noun); return this; }
    @Override
    public ServiceCallSync name(String path, String verb, String noun) { setName(path, verb, noun); return this; }
    @Override
    public ServiceCallSync parameters(Map<String, Object> parameters) { addParameters(parameters); return this; }
    @Override
    public ServiceCallSync parameter(String name, Object value) { parameters.put(name, value); return this; }

    @Override
    public ServiceCallSync disableAuthz() { disableAuthz = true; return this; }
    @Override
    public ServiceCallSync transactionTimeout(int timeout) { transactionTimeout = timeout; return this; }
    @Override
    public ServiceCallSync requireNewTransaction(boolean requireNewTransaction) {
        this.requireNewTransaction = requireNewTransaction;
        return this;
    }
    @Override
    public ServiceCallSync ignoreTransaction(boolean ignoreTransaction) { this.ignoreTransaction = ignoreTransaction; return this; }
    /** There is no transaction cache, so this changes nothing. */
    @Override
    public ServiceCallSync useTransactionCache(boolean useTransactionCache) { return this; }
    /** With soft validation parameter problems are logged rather than added as errors, and the service runs. */
    @Override
    public ServiceCallSync softValidate(boolean softValidate) { this.softValidate = softValidate; return this; }

    @Override
    public Map<String, Object> call() {
        ExecutionContextImpl eci = sfi.ecfi.getEci();
        ServiceDefinition sd = sfi.getServiceDefinition(serviceName);
        if (sd == null) throw new ServiceException("Could not find service with name " + serviceName);
        ServiceRunner runner = sfi.getServiceRunner(sd.serviceType);
        if (runner == null) throw new ServiceException("Service " + sd.serviceName + " has unknown type " + sd.serviceType);

        MessageFacadeImpl messages = eci.messageFacade;
        // Baseline, so only errors added during this call count against it.
        int errorsBefore = errorCount(messages);
        // A copy, so rules and conversion never change the builder's own map.
        Map<String, Object> rawParameters = new HashMap<>(parameters);
        sfi.runSecaRules(sd.serviceName, "pre-validate", rawParameters, eci);
        Map<String, Object> callParameters = sd.convertValidateClean(rawParameters, eci, softValidate);
        // Validation errors stop the call before any transaction starts; the caller sees null, not
        // an exception.
        if (errorCount(messages) > errorsBefore) return null;

        // ignoreTransaction takes precedence over requireNewTransaction, which takes precedence
        // over the definition; with both set the mode is ignore.
        String transaction = ignoreTransaction ? "ignore" : requireNewTransaction ? "force-new" : sd.transaction;
        Integer timeout = transactionTimeout != null ? transactionTimeout : sd.transactionTimeout;
        TransactionFacadeImpl tf = sfi.ecfi.getTransactionFacade();
        // Holds what disableAuthz() returns, named as whether authorization was already off; the
        // finally block re-enables authorization only when it was not.
        boolean authzWasDisabled = disableAuthz && eci.getArtifactExecution().disableAuthz();
        boolean suspended = false;
        boolean began = false;
        Map<String, Object> postCommitContext = null;
        try {
            if ("force-new".equals(transaction)) {
                // The outer transaction is suspended only when there is one, and the finally block
                // resumes it only if this flag is set.
                suspended = tf.isTransactionInPlace() && tf.suspend();
                began = tf.begin(timeout);
            } else if (!"ignore".equals(transaction)) {
                // When begin returns false, the service runs in the transaction already in place;
                // the post-commit handling below relies on that.
                began = tf.begin(timeout);
            }
            Map<String, Object> result;
            try {
                sfi.runSecaRules(sd.serviceName, "pre-service", callParameters, eci);
                result = runner.runService(sd, callParameters);
                // Post-service rules run only when the service added no errors, and they see the
                // parameters with the results merged over them.
                if (errorCount(messages) == errorsBefore) sfi.runSecaRules(sd.serviceName, "post-service", secaContext(callParameters, result), eci);
            } catch (RuntimeException | Error t) {
                // In ignore mode nothing was begun here, so there is nothing to roll back.
                // Callbacks hear of the failure before it is rethrown.
                if (!"ignore".equals(transaction)) tf.rollback(began, "Error running service " + sd.serviceName, t);
                notifyCallbacks(sd, callParameters, null, t);
                throw t;
            }
            boolean failed = errorCount(messages) > errorsBefore;
            if (!failed && sfi.hasSecaRules(sd.serviceName, "post-commit")) {
                // Post-commit rules run once the transaction in place commits, else right away.
                Map<String, Object> secaContext = secaContext(callParameters, result);
                Transaction tx = null;
                try {
                    // Only a joined outer transaction gets a synchronization. A transaction begun
                    // here commits just below, and ignore mode has none, so in both cases the
                    // rules run directly after this call's commit step.
                    tx = began || "ignore".equals(transaction) ? null : tf.getTransactionManager().getTransaction();
                    if (tx != null) tx.registerSynchronization(new Synchronization() {
                        @Override public void beforeCompletion() { }
                        @Override public void afterCompletion(int status) {
                            // Runs later, when the outer transaction completes, on whatever thread
                            // completes it; a rollback skips the rules.
                            if (status == Status.STATUS_COMMITTED) sfi.runSecaRules(sd.serviceName, "post-commit", secaContext, sfi.ecfi.getEci());
                        }
                    });
                } catch (SystemException | RollbackException e) {
                    throw new ServiceException("Could not register post-commit rules of " + sd.serviceName, e);
                }
                // tx is also null when no transaction is found, so the rules still run once, right
                // after this call.
                if (tx == null) postCommitContext = secaContext;
            }
            if (!"ignore".equals(transaction)) {
                if (failed) {
                    // The error text becomes the rollback reason; the result is still returned
                    // below.
                    tf.rollback(began, "Error running service " + sd.serviceName + ": " + messages.getErrorsString(), null);
                } else {
                    tf.commit(began);
                }
            }
            // Runs only after the commit step above.
            if (postCommitContext != null) sfi.runSecaRules(sd.serviceName, "post-commit", postCommitContext, eci);
            notifyCallbacks(sd, callParameters, result, null);
            return result;
        } finally {
            if (suspended) tf.resume();
            // Re-enables authorization only if this call was the one that turned it off.
            if (disableAuthz && !authzWasDisabled) eci.getArtifactExecution().enableAuthz();
        }
    }

    /** The rules' context after the service: a copy of the parameters with the results over them. */
    private static Map<String, Object> secaContext(Map<String, Object> callParameters, Map<String, Object> result) {
        // Results overwrite parameters of the same name.
        Map<String, Object> context = new HashMap<>(callParameters);
        if (result != null) context.putAll(result);
        return context;
    }

    private void notifyCallbacks(ServiceDefinition sd, Map<String, Object> callParameters, Map<String, Object> result,
                                 Throwable t) {
        List<ServiceCallback> callbacks = sfi.getCallbacks(sd.serviceName);
        // When no callbacks are registered for the service, there is nothing to notify.
        if (callbacks == null) return;
        for (ServiceCallback callback : callbacks) {
            if (!callback.isEnabled()) continue;
            // Failure and success go to different receiveEvent overloads.
            if (t != null) callback.receiveEvent(callParameters, t);
            else callback.receiveEvent(callParameters, result);
        }
    }

    private static int errorCount(MessageFacadeImpl messages) {
        // General and validation errors both count, so either kind marks the call as failed.
        return messages.getErrors().size() + messages.getValidationErrors().size();
    }
}
