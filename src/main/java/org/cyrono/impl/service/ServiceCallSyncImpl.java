package org.cyrono.impl.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        int errorsBefore = errorCount(messages);
        Map<String, Object> callParameters = sd.convertValidateClean(new HashMap<>(parameters), eci, softValidate);
        if (errorCount(messages) > errorsBefore) return null;

        String transaction = ignoreTransaction ? "ignore" : requireNewTransaction ? "force-new" : sd.transaction;
        Integer timeout = transactionTimeout != null ? transactionTimeout : sd.transactionTimeout;
        TransactionFacadeImpl tf = sfi.ecfi.getTransactionFacade();
        boolean authzWasDisabled = disableAuthz && eci.getArtifactExecution().disableAuthz();
        boolean suspended = false;
        boolean began = false;
        try {
            if ("force-new".equals(transaction)) {
                suspended = tf.isTransactionInPlace() && tf.suspend();
                began = tf.begin(timeout);
            } else if (!"ignore".equals(transaction)) {
                began = tf.begin(timeout);
            }
            Map<String, Object> result;
            try {
                result = runner.runService(sd, callParameters);
            } catch (RuntimeException | Error t) {
                if (!"ignore".equals(transaction)) tf.rollback(began, "Error running service " + sd.serviceName, t);
                notifyCallbacks(sd, callParameters, null, t);
                throw t;
            }
            if (!"ignore".equals(transaction)) {
                if (errorCount(messages) > errorsBefore) {
                    tf.rollback(began, "Error running service " + sd.serviceName + ": " + messages.getErrorsString(), null);
                } else {
                    tf.commit(began);
                }
            }
            notifyCallbacks(sd, callParameters, result, null);
            return result;
        } finally {
            if (suspended) tf.resume();
            if (disableAuthz && !authzWasDisabled) eci.getArtifactExecution().enableAuthz();
        }
    }

    private void notifyCallbacks(ServiceDefinition sd, Map<String, Object> callParameters, Map<String, Object> result,
                                 Throwable t) {
        List<ServiceCallback> callbacks = sfi.getCallbacks(sd.serviceName);
        if (callbacks == null) return;
        for (ServiceCallback callback : callbacks) {
            if (!callback.isEnabled()) continue;
            if (t != null) callback.receiveEvent(callParameters, t);
            else callback.receiveEvent(callParameters, result);
        }
    }

    private static int errorCount(MessageFacadeImpl messages) {
        return messages.getErrors().size() + messages.getValidationErrors().size();
    }
}
