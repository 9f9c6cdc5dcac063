/*
 * Binds the inherited governed unpost flow to the repost command type; the public constructor
 * builds an UnpostLedgerService from the context factory with its flag set to true.
 */
package org.cyrono.rest.service;

import org.cyrono.context.ExecutionContextFactory;

/** Governed accounting command that reuses the unpost workflow under the repost command type. */
public final class GovernedRepostTransactionService
        extends GovernedUnpostTransactionService {
    public static final String COMMAND_TYPE = "accounting.repost-transaction";

    public GovernedRepostTransactionService(ExecutionContextFactory ecf,
            SceneTransactionService transactions, WorkflowApprovalService workflows) {
        super(transactions, workflows, new UnpostLedgerService(ecf, true),
                COMMAND_TYPE);
    }

    /**
     * Takes any ledger gateway while keeping the repost command type.
     */
    GovernedRepostTransactionService(SceneTransactionService transactions,
            WorkflowApprovalService workflows, LedgerGateway gateway) {
        super(transactions, workflows, gateway, COMMAND_TYPE);
    }
}
