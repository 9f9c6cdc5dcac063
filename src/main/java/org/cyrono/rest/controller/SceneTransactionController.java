/*
 * Exposes scene transactions over REST: one route creates or replays a plan version, and two
 * routes read a transaction back. The caller's user id is forced into the principal fields before
 * the service is called, and it is compared with the stored principal on reads. Every service
 * result is a map in which an "error" key marks failure; write turns its errorCode into an HTTP
 * status.
 */
package org.cyrono.rest.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.SceneTransactionService;

/**
 * REST entry for scene transactions: create (or reuse) one plan version and read it back, by id or
 * by its identity. Every route needs SERVICE_INVOKE (permission registry). The principal always
 * comes from the authenticated user, never from the body or the query.
 */
public class SceneTransactionController {

    private final SceneTransactionService transactions;

    public SceneTransactionController(SceneTransactionService transactions) {
        this.transactions = transactions;
    }

    public void register(Router router) {
        router.post("/api/v1/scene-transactions", this::createOrReuse);
        router.get("/api/v1/scene-transactions", this::getByIdentity);
        router.get("/api/v1/scene-transactions/{transactionId}", this::getTransaction);
    }

    /** 201 for a new transaction, 200 when the same plan version was replayed. */
    private void createOrReuse(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // The body is copied so the principal fields are not written into the map that
        // RequestContext caches.
        Map<String, Object> data = body == null ? new LinkedHashMap<>() : new LinkedHashMap<>(body);
        // These overwrite any principal values sent in the body with the authenticated user id,
        // which may be null.
        data.put("applicationPrincipalId", ctx.userId());
        data.put("actorPrincipalId", ctx.userId());
        Map<String, Object> result = transactions.createOrReuse(data);
        // Errors go through write so they get the same code-to-status mapping as the read routes.
        if (result.containsKey("error")) {
            write(ctx, result);
            return;
        }
        // Only a literal Boolean true counts as a replay. A missing flag, or the string "true",
        // answers 201.
        if (Boolean.TRUE.equals(result.get("reused"))) {
            ctx.success(result);
        } else {
            ctx.created(result);
        }
    }

    private void getByIdentity(RequestContext ctx) throws Exception {
        // The user id is passed so the service can limit the lookup to the caller's own
        // transactions.
        write(ctx, transactions.getTransactionByIdentity(ctx.queryParam("applicationId"),
            ctx.queryParam("tenantId"), ctx.queryParam("chainId"), ctx.queryParam("sceneId"),
            parseInteger(ctx.queryParam("decisionVersion")), ctx.userId()));
    }

    /** Transactions of another principal answer 404, as the identity lookup does. */
    private void getTransaction(RequestContext ctx) throws Exception {
        String transactionId = ctx.pathParam("transactionId");
        // text trims the value, so an id made only of spaces is rejected here.
        if (text(transactionId).isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "transactionId is required");
            return;
        }
        Map<String, Object> result = transactions.getTransaction(transactionId);
        // Both sides are trimmed strings, so a null user id only matches a blank stored principal.
        // A mismatch answers 404 rather than 403, which hides whether the transaction exists.
        if (!result.containsKey("error") && !text(ctx.userId()).equals(text(result.get("applicationPrincipalId")))) {
            ctx.error(404, "RESOURCE_NOT_FOUND", "Scene transaction not found");
            return;
        }
        write(ctx, result);
    }

    private static void write(RequestContext ctx, Map<String, Object> result) {
        if (!result.containsKey("error")) {
            ctx.success(result);
            return;
        }
        String code = text(result.get("errorCode"));
        // A missing errorCode becomes "" through text and falls to 500, as does any code not
        // listed.
        int status = switch (code) {
            case "RESOURCE_NOT_FOUND" -> 404;
            case "CAPABILITY_DENIED" -> 403;
            case "VALIDATION_ERROR", "PLAN_HASH_MISMATCH", "INPUT_HASH_MISMATCH", "COMMAND_NOT_ALLOWED",
                    "INVALID_COMMAND_STATE" -> 400;
            case "IDEMPOTENCY_CONFLICT" -> 409;
            default -> 500;
        };
        ctx.error(status, code, text(result.get("errorMessage")));
    }

    /** Blank or not a number gives null, which the service rejects as VALIDATION_ERROR. */
    private static Integer parseInteger(String value) {
        try {
            // The value is trimmed first, so " 3 " parses to 3, while "" and "abc" throw and give
            // null.
            return Integer.valueOf(text(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
