/*
 * Maps REST routes onto a service catalog and a service invoker. Catalog routes read query or path
 * parameters, use defaults when they are blank or invalid, and hand the catalog's result to
 * ctx.success. Every invocation route ends in invoke(). It builds the service name, checks
 * component ownership, validates the body, and then runs the service either as an async job or
 * synchronously under transaction options taken from headers. Responses from the invoker go out
 * through writeEnvelope, which picks the HTTP status from the envelope. The shared ObjectMapper is
 * used only to test whether output values can be written as JSON.
 */
package org.cyrono.rest.controller;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.cyrono.api.ApiResponse;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ServiceCatalogService;
import org.cyrono.rest.service.ServiceInvocationResult;
import org.cyrono.rest.service.ServiceInvocationService;
import org.cyrono.rest.service.ServiceTransactionOptions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Service invocation by name (synchronous, or asynchronous with the X-Async header and a job polled
 * at /api/v1/services/jobs/{jobId}) and the read-only service catalog.
 *
 * <p>Invocation answers with the service invoker's envelope as it is: 200 on success, 202 for an
 * accepted async job, otherwise the envelope's {@code error.httpStatus}. Synchronous calls honour
 * X-Tx-Policy and X-Tx-Timeout; when the API manages the transaction its metadata is added to the
 * envelope as {@code transaction}.</p>
 */
public class ServiceController {
    /**
     * Values are serialized here only as a probe, and the resulting text is discarded.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final ServiceInvocationService serviceInvoker;
    private final ServiceCatalogService serviceCatalog;

    public ServiceController(ServiceInvocationService serviceInvoker, ServiceCatalogService serviceCatalog) {
        this.serviceInvoker = serviceInvoker;
        this.serviceCatalog = serviceCatalog;
    }

    public void register(Router router) {
        // Catalog (read-only)
        router.get("/api/v1/services", this::listServices);
        router.get("/api/v1/services/{serviceName}", this::getServiceDetail);
        router.get("/api/v1/components", this::listComponents);
        router.get("/api/v1/components/{componentName}/services", this::listComponentServices);

        // Invocation
        router.post("/api/v1/services/{serviceName}", ctx -> invoke(ctx, null, ctx.pathParam("serviceName")));
        // The two-segment form joins its parts with a dot, so servicePath app.orders and
        // serviceVerbNoun create invoke app.orders.create.
        router.post("/api/v1/services/{servicePath}/{serviceVerbNoun}", ctx -> invoke(ctx, null, composedName(ctx)));
        router.post("/api/v1/components/{componentName}/services/{serviceName}",
            ctx -> invoke(ctx, ctx.pathParam("componentName"), ctx.pathParam("serviceName")));
        router.post("/api/v1/components/{componentName}/services/{servicePath}/{serviceVerbNoun}",
            ctx -> invoke(ctx, ctx.pathParam("componentName"), composedName(ctx)));
        // These routes fix the component name, so invoke() checks that the service belongs to
        // framework, mantle-usl or mantle-udm before running it.
        router.post("/api/v1/framework/services/{servicePath}/{serviceVerbNoun}",
            ctx -> invoke(ctx, "framework", composedName(ctx)));
        router.post("/api/v1/mantle-usl/services/{servicePath}/{serviceVerbNoun}",
            ctx -> invoke(ctx, "mantle-usl", composedName(ctx)));
        router.post("/api/v1/mantle-udm/services/{servicePath}/{serviceVerbNoun}",
            ctx -> invoke(ctx, "mantle-udm", composedName(ctx)));

        // The trimmed job id goes to the invoker together with the caller's userId.
        router.get("/api/v1/services/jobs/{jobId}", this::getJobStatus);
    }

    // ---- catalog

    private void listServices(RequestContext ctx) throws Exception {
        // Each parameter has an alias: q or keyword, pageIndex or page (default 0), and pageSize
        // or size (default 100), so page=abc&size=25 gives pageIndex 0 and pageSize 25.
        // includeParams is true only for the text "true", ignoring case.
        ctx.success(serviceCatalog.listServices(blankToNull(ctx.queryParam("component")),
            firstNonBlank(ctx.queryParam("q"), ctx.queryParam("keyword")),
            parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0),
            parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 100),
            Boolean.parseBoolean(ctx.queryParam("includeParams"))));
    }

    private void listComponentServices(RequestContext ctx) throws Exception {
        String componentName = ctx.pathParam("componentName");
        if (isBlank(componentName)) {
            ctx.error(400, "VALIDATION_ERROR", "componentName is required");
            return;
        }
        // Same lookup as listServices, but the component is taken from the path and trimmed; a
        // blank one has already been answered with 400.
        ctx.success(serviceCatalog.listServices(componentName.trim(),
            firstNonBlank(ctx.queryParam("q"), ctx.queryParam("keyword")),
            parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0),
            parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 100),
            Boolean.parseBoolean(ctx.queryParam("includeParams"))));
    }

    private void getServiceDetail(RequestContext ctx) throws Exception {
        String serviceName = ctx.pathParam("serviceName");
        if (isBlank(serviceName)) {
            ctx.error(400, "VALIDATION_ERROR", "serviceName is required");
            return;
        }
        // Parameters are listed unless includeParams=false is asked for.
        String includeParams = ctx.queryParam("includeParams");
        // The default here is the reverse of listServices: an absent includeParams gives true,
        // while "no" or "false" gives false.
        ctx.success(serviceCatalog.getServiceDetail(serviceName, includeParams == null || Boolean.parseBoolean(includeParams)));
    }

    private void listComponents(RequestContext ctx) throws Exception {
        ctx.success(serviceCatalog.listComponents());
    }

    // ---- invocation

    /**
     * Validates the parameters against the service definition, then runs the service. A component
     * given by the route must own the service, else 404.
     */
    private void invoke(RequestContext ctx, String componentName, String serviceName) throws Exception {
        // composedName returns null when either path part is blank, and that case also ends here
        // with 400.
        if (isBlank(serviceName)) {
            ctx.error(400, "VALIDATION_ERROR", "serviceName is required");
            return;
        }
        serviceName = serviceName.trim();
        // On the plain /services routes componentName is null and the ownership check is skipped.
        if (componentName != null && !serviceCatalog.serviceBelongsToComponent(componentName, serviceName)) {
            ctx.error(404, "RESOURCE_NOT_FOUND", "Service " + serviceName + " not found in component " + componentName);
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // A missing body becomes an empty map, so validation still runs and can report required
        // parameters.
        Map<String, Object> params = body != null ? body : new LinkedHashMap<>();

        ServiceInvocationService.ValidationOutcome validation = serviceInvoker.validateParameters(serviceName, params);
        if (!validation.isValid()) {
            // The 200 applies only if the validation envelope lacks success=false; otherwise
            // writeEnvelope uses the envelope's error.httpStatus.
            writeEnvelope(ctx, validation.errorResponse(), 200);
            return;
        }

        // X-Async is read as true for true, 1 or yes, ignoring case and surrounding spaces. On
        // this path the transaction headers are never read.
        if (isTruthy(ctx.header("X-Async"))) {
            try {
                writeEnvelope(ctx, serviceInvoker.invokeAsync(serviceName, validation.cleanedParameters(), ctx.userId()), 202);
            } catch (IllegalArgumentException e) {
                ctx.error(400, "VALIDATION_ERROR", e.getMessage());
            }
            return;
        }

        ServiceTransactionOptions options;
        try {
            // Invalid X-Tx-Policy or X-Tx-Timeout values answer 400 before any service runs.
            options = ServiceTransactionOptions.fromHeaders(ctx.header("X-Tx-Policy"), ctx.header("X-Tx-Timeout"));
        } catch (IllegalArgumentException e) {
            ctx.error(400, "VALIDATION_ERROR", e.getMessage());
            return;
        }
        // the service runs in this thread's context, with the web facade of this request
        if (ctx.ec() instanceof ExecutionContextImpl eci) eci.initWebFacade("webroot", ctx.rawRequest(), ctx.rawResponse());
        ServiceInvocationResult result = serviceInvoker.invokeSyncWithTransaction(serviceName,
            validation.cleanedParameters(), options);
        // The response is copied so that the puts below do not write into the invoker's own map. A
        // null response becomes a 500 error envelope.
        Map<String, Object> response = result.response() != null
            ? new LinkedHashMap<>(result.response())
            : ApiResponse.error(500, "INTERNAL_ERROR", "Service invocation returned no response");
        if (options.managesTransaction()) {
            // Transaction metadata is added only when the options say the API manages the
            // transaction.
            response.put("transaction", result.transactionMeta());
        }
        // Only data that is a Map gets its outputs made writable; any other data is written as it
        // stands.
        if (response.get("data") instanceof Map<?, ?> data) response.put("data", writableOutputs(data));
        writeEnvelope(ctx, response, 200);
    }

    /** The outputs, each one JSON can't write (a plain object such as a screen render) as its text. */
    private static Map<Object, Object> writableOutputs(Map<?, ?> outputs) {
        // Setting values through the entries while iterating is allowed for a LinkedHashMap,
        // because no keys are added or removed.
        Map<Object, Object> writable = new LinkedHashMap<>(outputs);
        for (Map.Entry<Object, Object> entry : writable.entrySet()) {
            try {
                // A value that fails is replaced as a whole by its String.valueOf text, even if
                // only one nested part could not be written.
                JSON.writeValueAsString(entry.getValue());
            } catch (JsonProcessingException e) {
                entry.setValue(String.valueOf(entry.getValue()));
            }
        }
        return writable;
    }

    private void getJobStatus(RequestContext ctx) throws Exception {
        String jobId = ctx.pathParam("jobId");
        if (isBlank(jobId)) {
            ctx.error(400, "VALIDATION_ERROR", "jobId is required");
            return;
        }
        // The status comes from writeEnvelope: 200 for a found job, or the envelope's error
        // status.
        writeEnvelope(ctx, serviceInvoker.getJobStatus(jobId.trim(), ctx.userId()), 200);
    }

    /** A success envelope goes out with successStatus, a failure with its error.httpStatus (500 if absent). */
    @SuppressWarnings("unchecked")
    private static void writeEnvelope(RequestContext ctx, Map<String, Object> envelope, int successStatus) {
        // Only an explicit Boolean.FALSE counts as failure, so a missing success, or the text
        // "false", is sent with successStatus.
        if (!Boolean.FALSE.equals(envelope.get("success"))) {
            ctx.json(successStatus, envelope);
            return;
        }
        int status = 500;
        // An error of {httpStatus: 404} gives 404. A textual "404", or a missing error map, leaves
        // the status at 500.
        if (envelope.get("error") instanceof Map<?, ?> error && error.get("httpStatus") instanceof Number n) {
            status = n.intValue();
        }
        ctx.json(status, envelope);
    }

    /** {servicePath}/{serviceVerbNoun} names the service servicePath + "." + serviceVerbNoun. */
    private static String composedName(RequestContext ctx) {
        String servicePath = ctx.pathParam("servicePath");
        String verbNoun = ctx.pathParam("serviceVerbNoun");
        // The null result is turned into a 400 by invoke().
        if (isBlank(servicePath) || isBlank(verbNoun)) return null;
        return servicePath.trim() + "." + verbNoun.trim();
    }

    private static boolean isTruthy(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase(Locale.ROOT);
        // Any other value, such as "on" or "y", counts as false.
        return v.equals("true") || v.equals("1") || v.equals("yes");
    }

    /**
     * For example, " 25 " parses to 25, while "2.5" or an overflowing number falls back to
     * defaultValue.
     */
    private static int parseInt(String value, int defaultValue) {
        if (isBlank(value)) return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the first value that is not blank, trimmed, or null when all of them are blank or
     * null.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) return value.trim();
        }
        return null;
    }

    private static String blankToNull(String value) {
        return isBlank(value) ? null : value.trim();
    }

    /**
     * Whitespace-only text counts as blank, the same as null or empty.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
