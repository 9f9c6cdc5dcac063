/*
 * Drives the transaction facade through begin, commit, rollback, nested begin, suspend and resume
 * on a factory from ContextTestRuntime. A UserGroup row is the visible write in every case.
 * groupCount reads past the cache, so each assertion shows whether that row is in the database as
 * the current transaction sees it. Every test leaves no transaction in place when it ends.
 */
package org.cyrono.impl.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.cyrono.context.TransactionException;
import org.cyrono.context.TransactionFacade;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransactionFacadeImplTest {
    static ExecutionContextFactoryImpl ecfi;

    @BeforeAll
    static void start() throws Exception { ecfi = ContextTestRuntime.newFactory("context_tx_test"); }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        System.clearProperty("entity_ds_url");
    }

    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    private static void createGroup(ExecutionContextImpl eci, String id) {
        eci.getEntity().makeValue("cyrono.security.UserGroup").set("userGroupId", id).create();
    }

    private static long groupCount(ExecutionContextImpl eci, String id) {
        // useCache(false) makes the count a real query, so uncommitted and rolled-back writes show
        // up exactly as the database holds them.
        return eci.getEntity().find("cyrono.security.UserGroup").condition("userGroupId", id).useCache(false).count();
    }

    @Test
    void commitKeepsAndRollbackDropsTheWrites() {
        ExecutionContextImpl eci = ecfi.getEci();
        TransactionFacade tx = eci.getTransaction();
        // begin returns true only when it starts a new transaction, and that caller then owns the
        // commit or rollback.
        assertTrue(tx.begin(null));
        createGroup(eci, "TX_COMMIT");
        tx.commit();
        assertFalse(tx.isTransactionInPlace());
        assertEquals(1L, groupCount(eci, "TX_COMMIT"));

        assertTrue(tx.begin(null));
        createGroup(eci, "TX_ROLLBACK");
        // Inside its own transaction the uncommitted row is already visible.
        assertEquals(1L, groupCount(eci, "TX_ROLLBACK"));
        tx.rollback("test rollback", null);
        assertEquals(0L, groupCount(eci, "TX_ROLLBACK"));
    }

    @Test
    void innerRollbackMarksTheOuterTransactionRollbackOnly() {
        ExecutionContextImpl eci = ecfi.getEci();
        TransactionFacade tx = eci.getTransaction();
        assertTrue(tx.begin(null));
        createGroup(eci, "TX_INNER");
        // A second begin joins the running transaction and returns false, so the inner caller does
        // not own it.
        boolean innerBegan = tx.begin(null);
        assertFalse(innerBegan);
        // Passing the inner call's false result means the rollback cannot end the outer
        // transaction. It only marks it rollback-only, so the later commit throws, ends the
        // transaction and discards TX_INNER.
        tx.rollback(innerBegan, "inner failure", null);
        assertTrue(tx.isTransactionInPlace());
        assertThrows(TransactionException.class, tx::commit);
        assertFalse(tx.isTransactionInPlace());
        assertEquals(0L, groupCount(eci, "TX_INNER"));
    }

    @Test
    void suspendedTransactionIsIndependentUntilResumed() {
        ExecutionContextImpl eci = ecfi.getEci();
        TransactionFacade tx = eci.getTransaction();
        assertTrue(tx.begin(null));
        createGroup(eci, "TX_OUTER");
        // suspend sets the outer transaction aside, so the next begin starts a separate one. That
        // transaction's commit keeps TX_NEW even though the outer transaction is rolled back after
        // resume: the counts are 1 and 0.
        assertTrue(tx.suspend());
        assertFalse(tx.isTransactionInPlace());
        assertTrue(tx.begin(null));
        createGroup(eci, "TX_NEW");
        tx.commit();
        tx.resume();
        assertTrue(tx.isTransactionInPlace());
        tx.rollback("drop outer", null);
        assertEquals(1L, groupCount(eci, "TX_NEW"));
        assertEquals(0L, groupCount(eci, "TX_OUTER"));
    }
}
