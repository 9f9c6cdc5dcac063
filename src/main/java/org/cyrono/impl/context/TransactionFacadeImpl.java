/*
 * Keeps each thread's transaction as a TxState in a ThreadLocal. begin opens a connection with
 * autocommit off, and commit or rollback hand the state to end. end clears the ThreadLocal,
 * finishes and closes the connection, and runs the registered Synchronization callbacks. Suspended
 * transactions sit on a per-thread stack, and resume pops the latest back. TxManager and TxHandle
 * expose the same state as JTA objects by calling back into these methods. Code that borrows a
 * connection should pair getConnection with releaseConnection, so that only connections opened
 * outside a transaction get closed.
 */
package org.cyrono.impl.context;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.cyrono.context.TransactionException;
import org.cyrono.context.TransactionFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transactions over the factory's JDBC datasource, one per thread. A transaction owns one
 * connection with autocommit off; outside a transaction {@link #getConnection()} hands out a new
 * autocommit connection. A rollback asked for by code that did not begin the transaction only
 * marks it rollback-only, and the commit of the owner then rolls back.
 */
public class TransactionFacadeImpl implements TransactionFacade {
    protected static final Logger logger = LoggerFactory.getLogger(TransactionFacadeImpl.class);

    private final ExecutionContextFactoryImpl ecfi;
    /**
     * The thread's active transaction, or null when there is none; begin and isTransactionInPlace
     * test only this.
     */
    private final ThreadLocal<TxState> current = new ThreadLocal<>();
    /**
     * A last-in-first-out stack of suspended transactions; withInitial gives each thread its own
     * deque.
     */
    private final ThreadLocal<Deque<TxState>> suspendedStack = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * One JTA view shared by all threads; it holds no state of its own and reads the calling
     * thread's ThreadLocals.
     */
    private final TxManager transactionManager = new TxManager();

    private static final class TxState {
        final Connection connection;
        final Integer timeout;
        boolean rollbackOnly = false;
        /**
         * The cause message of the latest non-owner rollback, added to the exception that the
         * owner's commit throws.
         */
        String rollbackOnlyMessage = null;
        /**
         * Callbacks registered through TxHandle: beforeCompletion runs only on a real commit, and
         * afterCompletion runs on every end.
         */
        final List<Synchronization> synchronizations = new ArrayList<>();
        TxState(Connection connection, Integer timeout) { this.connection = connection; this.timeout = timeout; }
    }

    public TransactionFacadeImpl(ExecutionContextFactoryImpl ecfi) { this.ecfi = ecfi; }

    // ========== connections ==========

    /** The transaction's connection inside a transaction, else a new autocommit connection. */
    public Connection getConnection() {
        TxState state = current.get();
        // Inside a transaction every caller shares this one connection, which releaseConnection
        // leaves open.
        if (state != null) return state.connection;
        try {
            Connection con = ecfi.getDataSource().getConnection();
            con.setAutoCommit(true);
            return con;
        } catch (SQLException e) {
            throw new TransactionException("Could not get a database connection", e);
        }
    }

    /** Closes the connection unless the current transaction owns it. */
    public void releaseConnection(Connection con) {
        if (con == null) return;
        TxState state = current.get();
        // The transaction's own connection is closed by end, not here.
        if (state != null && state.connection == con) return;
        try { con.close(); } catch (SQLException e) { logger.warn("Error closing connection", e); }
    }

    // ========== transaction demarcation ==========

    @Override
    public TransactionManager getTransactionManager() { return transactionManager; }

    @Override
    public boolean isTransactionInPlace() { return current.get() != null; }

    /** Begins a transaction unless one is in place; true only when this call began one. */
    @Override
    public boolean begin(Integer timeout) {
        // A nested begin joins the outer transaction, and the false result tells the caller to
        // leave commit and rollback to the owner through the boolean overloads.
        if (current.get() != null) return false;
        try {
            Connection con = ecfi.getDataSource().getConnection();
            con.setAutoCommit(false);
            current.set(new TxState(con, timeout));
            return true;
        } catch (SQLException e) {
            throw new TransactionException("Could not begin transaction", e);
        }
    }

    /** Commits the transaction in place, or rolls it back when it was marked rollback-only. */
    @Override
    public void commit() {
        TxState state = current.get();
        if (state == null) {
            logger.warn("Commit called with no transaction in place");
            return;
        }
        // Even a rollback-only transaction is ended before the throw, so the thread is free for a
        // new begin.
        if (state.rollbackOnly) {
            String message = state.rollbackOnlyMessage;
            end(state, false);
            throw new TransactionException("Transaction was marked rollback-only and was rolled back"
                    + (message != null ? ": " + message : ""));
        }
        // beforeCompletion runs while the transaction is still current; if it throws, the
        // exception propagates and the transaction stays in place, not ended.
        for (Synchronization sync : state.synchronizations) sync.beforeCompletion();
        end(state, true);
    }

    @Override
    public void commit(boolean beganTransaction) {
        // A caller that only joined an outer transaction does nothing; the owner commits.
        if (beganTransaction) commit();
    }

    @Override
    public void rollback(String causeMessage, Throwable causeThrowable) {
        TxState state = current.get();
        if (state == null) {
            logger.warn("Rollback called with no transaction in place: {}", causeMessage);
            return;
        }
        // The throwable is passed as the last argument, so SLF4J logs its stack trace along with
        // the message.
        logger.info("Transaction rollback: {}", causeMessage, causeThrowable);
        end(state, false);
    }

    /** Rolls back when this caller began the transaction, else only marks it rollback-only. */
    @Override
    public void rollback(boolean beganTransaction, String causeMessage, Throwable causeThrowable) {
        if (beganTransaction) {
            rollback(causeMessage, causeThrowable);
        } else {
            TxState state = current.get();
            if (state != null) {
                // Only marks the transaction, and the owner finds the flag when it commits. With
                // no transaction this does nothing, whereas the owner form logs a warning.
                state.rollbackOnly = true;
                state.rollbackOnlyMessage = causeMessage;
            }
        }
    }

    private void end(TxState state, boolean commit) {
        // Cleared first, so the thread has no transaction even when commit, rollback or a callback
        // throws.
        current.remove();
        Connection con = state.connection;
        // The status handed to afterCompletion; a failed commit or rollback reports
        // STATUS_ROLLEDBACK.
        int status = commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK;
        try {
            if (commit) con.commit(); else con.rollback();
        } catch (SQLException e) {
            status = Status.STATUS_ROLLEDBACK;
            if (commit) {
                // After a failed commit a rollback is tried, so no half-done work stays pending on
                // the connection before it is closed.
                try { con.rollback(); } catch (SQLException ignored) { }
                throw new TransactionException("Could not commit transaction", e);
            }
            throw new TransactionException("Could not roll back transaction", e);
        } finally {
            // Autocommit is restored before close, so the connection goes back in the mode
            // getConnection uses.
            try { con.setAutoCommit(true); } catch (SQLException ignored) { }
            try { con.close(); } catch (SQLException ignored) { }
            // Callbacks run after close, even after a failure, and each one's runtime exception is
            // only logged so the rest still run.
            for (Synchronization sync : state.synchronizations) {
                try { sync.afterCompletion(status); } catch (RuntimeException e) { logger.warn("Error in transaction synchronization", e); }
            }
        }
    }

    /** Sets the transaction in place aside; true when there was one. */
    @Override
    public boolean suspend() {
        TxState state = current.get();
        if (state == null) return false;
        // Clearing current lets a new transaction begin while this one is set aside with its
        // connection still open.
        current.remove();
        suspendedStack.get().push(state);
        return true;
    }

    /** Puts back the transaction last suspended, if any. */
    @Override
    public void resume() {
        Deque<TxState> stack = suspendedStack.get();
        if (stack.isEmpty()) return;
        // Resuming over an active transaction would lose it, so this throws instead and the
        // suspended one stays on the stack.
        if (current.get() != null) throw new TransactionException("Cannot resume: a transaction is already in place");
        // The latest suspended transaction comes back first: suspend A, begin B, suspend B, and
        // resume gives B.
        current.set(stack.pop());
    }

    @Override
    public boolean isTransactionCacheActive() { return false; }

    private int status() {
        TxState state = current.get();
        if (state == null) return Status.STATUS_NO_TRANSACTION;
        return state.rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
    }

    // ========== JTA views ==========

    private final class TxManager implements TransactionManager {
        @Override public void begin() { TransactionFacadeImpl.this.begin(null); }
        @Override public void commit() { TransactionFacadeImpl.this.commit(); }
        @Override public void rollback() { TransactionFacadeImpl.this.rollback("Rollback through TransactionManager", null); }
        @Override public int getStatus() { return status(); }
        @Override public Transaction getTransaction() {
            TxState state = current.get();
            return state == null ? null : new TxHandle(state);
        }
        @Override public void setRollbackOnly() { TransactionFacadeImpl.this.rollback(false, "Set rollback-only", null); }
        @Override public void setTransactionTimeout(int seconds) { }
        @Override public Transaction suspend() {
            TxState state = current.get();
            // The state is read before suspend clears it, so the handle refers to the transaction
            // just suspended.
            return TransactionFacadeImpl.this.suspend() ? new TxHandle(state) : null;
        }
        @Override public void resume(Transaction tx) { TransactionFacadeImpl.this.resume(); }
    }

    private final class TxHandle implements Transaction {
        private final TxState state;
        TxHandle(TxState state) { this.state = state; }
        private void checkCurrent() {
            // Handles to suspended or finished transactions cannot commit or roll back, since
            // those calls act on the thread's current state.
            if (current.get() != state) throw new TransactionException("Transaction is not the thread's current transaction");
        }
        @Override public void commit() { checkCurrent(); TransactionFacadeImpl.this.commit(); }
        @Override public void rollback() { checkCurrent(); TransactionFacadeImpl.this.rollback("Rollback through Transaction", null); }
        /**
         * Also works on a suspended handle; no message is recorded, so the exception from commit
         * carries none.
         */
        @Override public void setRollbackOnly() { state.rollbackOnly = true; }
        @Override public int getStatus() {
            // A handle whose transaction has ended is neither current nor suspended, so it reports
            // no transaction.
            if (current.get() != state && !suspendedStack.get().contains(state)) return Status.STATUS_NO_TRANSACTION;
            return state.rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }
        @Override public boolean enlistResource(XAResource resource) { return false; }
        @Override public boolean delistResource(XAResource resource, int flag) { return false; }
        @Override public void registerSynchronization(Synchronization sync) { state.synchronizations.add(sync); }
    }
}
