/*
 * Controls the transaction bound to the current thread, so nested code can join an outer
 * transaction instead of starting its own.
 */
package org.cyrono.context;

import javax.transaction.TransactionManager;

/**
 * Transactions of the current thread. begin returns true when it began a new transaction and
 * false when one was already in place; pass that flag back to commit(boolean) and
 * rollback(boolean, ...) so only the beginner ends it.
 */
public interface TransactionFacade {
    TransactionManager getTransactionManager();

    boolean isTransactionInPlace();
    /** Begins a transaction if none is in place; timeout in seconds, null for the default. */
    boolean begin(Integer timeout) throws TransactionException;
    void commit() throws TransactionException;
    /**
     * Typical use: boolean began = begin(null); do the work; commit(began); on failure call
     * rollback(began, message, throwable). Nested code that joined an outer transaction then
     * leaves ending it to the outer code.
     */
    void commit(boolean beganTransaction) throws TransactionException;
    void rollback(String causeMessage, Throwable causeThrowable) throws TransactionException;
    void rollback(boolean beganTransaction, String causeMessage, Throwable causeThrowable) throws TransactionException;

    /** Suspends the transaction in place, if any; returns true when one was suspended. */
    boolean suspend() throws TransactionException;
    void resume() throws TransactionException;

    boolean isTransactionCacheActive();
}
