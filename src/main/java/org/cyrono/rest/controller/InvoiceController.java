/*
 * Serves invoice CRUD, invoice items and three-way-match checks over REST, wiring each route to a
 * handler that calls InvoiceService. Every route is registered twice, under a singular and a
 * plural base path, with the same handlers. Handlers check only that required path ids are
 * non-blank, pass bodies through unread except for the status change, and funnel every service
 * result through writeResult. writeResult turns a map holding an "error" key into an error
 * response via mapErrorCodeToStatus, and sends anything else as success or created. Query values
 * accept two spellings each, resolved by firstNonBlank.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.InvoiceService;

public class InvoiceController {
    private final InvoiceService invoiceService;

    public InvoiceController(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    public void register(Router router) {
        // Both bases get the full route set, so /invoice/7 and /invoices/7 reach the same handler
        // with invoiceId 7.
        registerInvoiceRoutes(router, "/api/v1/invoice");
        registerInvoiceRoutes(router, "/api/v1/invoices");
    }

    private void registerInvoiceRoutes(Router router, String base) {
        router.get(base, this::listInvoices);
        router.post(base, this::createInvoice);
        router.get(base + "/{invoiceId}", this::getInvoiceDetail);
        router.put(base + "/{invoiceId}", this::updateInvoice);
        router.delete(base + "/{invoiceId}", this::deleteInvoice);
        router.put(base + "/{invoiceId}/status", this::changeInvoiceStatus);

        router.get(base + "/{invoiceId}/items", this::listInvoiceItems);
        router.post(base + "/{invoiceId}/items", this::addInvoiceItem);
        router.put(base + "/{invoiceId}/items/{invoiceItemSeqId}", this::updateInvoiceItem);
        router.delete(base + "/{invoiceId}/items/{invoiceItemSeqId}", this::deleteInvoiceItem);

        router.get(base + "/{invoiceId}/three-way-match", this::listThreeWayMatches);
        router.post(base + "/{invoiceId}/three-way-match", this::verifyThreeWayMatch);
    }

    /**
     * Each paging or filter value has a short and a long query name; the short one wins when it is
     * non-blank.
     */
    private void listInvoices(RequestContext ctx) throws Exception {
        // For page=" " and pageIndex=3, firstNonBlank skips the blank and yields "3", giving index
        // 3; if neither parses, index 0 and size 20 are used.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String statusId = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        String invoiceTypeEnumId = ctx.queryParam("invoiceTypeEnumId");
        String fromPartyId = ctx.queryParam("fromPartyId");
        String toPartyId = ctx.queryParam("toPartyId");
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("searchKeyword"));

        Map<String, Object> result = invoiceService.listInvoices(
                pageIndex,
                pageSize,
                statusId,
                invoiceTypeEnumId,
                fromPartyId,
                toPartyId,
                keyword
        );
        // false selects a plain success response; only createInvoice and addInvoiceItem pass true.
        writeResult(ctx, result, false);
    }

    private void getInvoiceDetail(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        // The id is only tested for blankness and is passed on untrimmed.
        if (isBlank(invoiceId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId is required");
            return;
        }
        writeResult(ctx, invoiceService.getInvoiceDetail(invoiceId), false);
    }

    private void createInvoice(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // No checks happen here; the body, whatever it holds, goes straight to the service.
        writeResult(ctx, invoiceService.createInvoice(body), true);
    }

    private void updateInvoice(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        if (isBlank(invoiceId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId is required");
            return;
        }
        writeResult(ctx, invoiceService.updateInvoice(invoiceId, ctx.bodyAsMap()), false);
    }

    private void deleteInvoice(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        if (isBlank(invoiceId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId is required");
            return;
        }
        writeResult(ctx, invoiceService.deleteInvoice(invoiceId), false);
    }

    private void changeInvoiceStatus(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        if (isBlank(invoiceId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // The body's "status" is preferred over "statusId"; if both are blank, null reaches the
        // service, which decides how to answer.
        String status = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        writeResult(ctx, invoiceService.updateStatus(invoiceId, status), false);
    }

    private void listInvoiceItems(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        if (isBlank(invoiceId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId is required");
            return;
        }
        writeResult(ctx, invoiceService.getInvoiceItems(invoiceId), false);
    }

    private void addInvoiceItem(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        if (isBlank(invoiceId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId is required");
            return;
        }
        writeResult(ctx, invoiceService.addInvoiceItem(invoiceId, ctx.bodyAsMap()), true);
    }

    private void updateInvoiceItem(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        String invoiceItemSeqId = ctx.pathParam("invoiceItemSeqId");
        // Both path ids must be non-blank; a single message covers either one missing.
        if (isBlank(invoiceId) || isBlank(invoiceItemSeqId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId and invoiceItemSeqId are required");
            return;
        }
        writeResult(ctx, invoiceService.updateInvoiceItem(invoiceId, invoiceItemSeqId, ctx.bodyAsMap()), false);
    }

    private void deleteInvoiceItem(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        String invoiceItemSeqId = ctx.pathParam("invoiceItemSeqId");
        if (isBlank(invoiceId) || isBlank(invoiceItemSeqId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId and invoiceItemSeqId are required");
            return;
        }
        writeResult(ctx, invoiceService.deleteInvoiceItem(invoiceId, invoiceItemSeqId), false);
    }

    private void listThreeWayMatches(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        if (isBlank(invoiceId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId is required");
            return;
        }
        writeResult(ctx, invoiceService.listThreeWayMatches(invoiceId), false);
    }

    private void verifyThreeWayMatch(RequestContext ctx) throws Exception {
        String invoiceId = ctx.pathParam("invoiceId");
        if (isBlank(invoiceId)) {
            ctx.error(400, "VALIDATION_ERROR", "invoiceId is required");
            return;
        }
        writeResult(ctx, invoiceService.verifyThreeWayMatch(invoiceId, ctx.bodyAsMap()), false);
    }

    /**
     * A result without an "error" key, including a null result, is sent as success or created
     * unchanged.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result != null && result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    /**
     * The code set differs from the inventory controller: DUPLICATE_ERROR maps to 409 and
     * FORBIDDEN to 403, while a code not listed here, such as INSUFFICIENT_QUANTITY, falls to 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "DUPLICATE_ERROR" -> 409;
            case "FORBIDDEN" -> 403;
            default -> 500;
        };
    }

    /**
     * Blank or unparsable text yields the fallback; a value with surrounding spaces, such as " 5",
     * is not blank but fails Integer.parseInt, so it also gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        if (isBlank(value)) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first value that is non-blank after trimming, but returns it untrimmed; null
     * when all are blank or the array is null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
