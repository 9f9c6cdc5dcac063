/*
 * Unchecked, so transaction calls need no throws clause; the cause constructor keeps the
 * underlying failure attached.
 */
package org.cyrono.context;

/**
 * Unchecked exception for a failed transaction operation (begin, commit, rollback, suspend,
 * resume).
 */
public class TransactionException extends RuntimeException {
    public TransactionException(String message) { super(message); }
    public TransactionException(String message, Throwable cause) { super(message, cause); }
}
