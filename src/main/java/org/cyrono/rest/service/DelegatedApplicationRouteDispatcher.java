/*
 * Runs caller work in a delegated execution context, but only after three checks pass: the
 * validated session must belong to the required application, the context user must be that
 * application's principal, and the user must hold the required permission. Missing inputs, a
 * failed check, a run that did not execute, and a null value all produce the same denied result,
 * so callers cannot tell these cases apart.
 */
package org.cyrono.rest.service;

import org.cyrono.context.ExecutionContext;

public class DelegatedApplicationRouteDispatcher {
    private final DelegatedExecutionContextRunner runner;

    public DelegatedApplicationRouteDispatcher(DelegatedExecutionContextRunner runner) {
        this.runner = runner;
    }

    /**
     * Blank handle, application or permission ids, a null runner, or null work are all denied
     * before the runner is called.
     */
    public <T> Result<T> dispatch(String delegatedHandle, String requiredApplicationId, String requiredPermissionId, Work<T> work) {
        if (runner == null || text(delegatedHandle).isEmpty() || text(requiredApplicationId).isEmpty()
                || text(requiredPermissionId).isEmpty() || work == null) {
            return denied();
        }
        DelegatedExecutionContextRunner.Result<T> result = runner.execute(delegatedHandle, (ec, session) -> {
            if (!authorized(ec, session, requiredApplicationId, requiredPermissionId)) {
                // Returning null here marks a failed check; because of the null test below, work
                // that itself returns null is reported as denied too.
                return null;
            }
            return work.run(ec, session);
        });
        if (result == null || !result.executed() || result.value() == null) {
            return denied();
        }
        return new Result<>(true, result.value());
    }

    private static boolean authorized(ExecutionContext ec, ApplicationDelegatedSessionService.ValidatedSession session,
                                      String requiredApplicationId, String requiredPermissionId) {
        if (ec == null || ec.getUser() == null || session == null) {
            return false;
        }
        // Compares with requiredApplicationId as the receiver, so a session with a null
        // applicationId is simply rejected.
        if (!requiredApplicationId.equals(session.applicationId())) {
            return false;
        }
        if (!session.applicationPrincipalId().equals(ec.getUser().getUserId())) {
            return false;
        }
        // Any exception from the permission lookup counts as a denial rather than being passed on.
        try {
            return ec.getUser().hasPermission(requiredPermissionId);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static <T> Result<T> denied() {
        return new Result<>(false, null);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    @FunctionalInterface
    public interface Work<T> {
        T run(ExecutionContext ec, ApplicationDelegatedSessionService.ValidatedSession session) throws Exception;
    }

    /**
     * executed is true only when the checks passed and the work returned a non-null value; value
     * is null whenever executed is false.
     */
    public record Result<T>(boolean executed, T value) {}
}
