/*
 * Both public methods get an execution context and turn authorization off for the counts. In
 * finally they re-enable it only if they were the ones that disabled it, and then destroy the
 * context. countStats builds one ordered map of counts, and each count catches its own failure and
 * reports 0, so one unreadable entity does not fail the whole response. getSummary returns those
 * same counts twice, once nested under "stats" and once as top-level keys.
 */
package org.cyrono.rest.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DashboardService - Delegates to Cyrono entity count operations for dashboard statistics.
 * All data access is through Cyrono's find()/count() operations, NOT JDBC.
 */
public class DashboardService {
    private static final Logger logger = LoggerFactory.getLogger(DashboardService.class);
    /**
     * Supplies a new context per public call; both methods destroy it themselves.
     */
    private final ExecutionContextFactory ecf;

    public DashboardService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Get dashboard statistics - count of entities for key metrics.
     */
    public Map<String, Object> getStats() {
        ExecutionContext ec = ecf.getExecutionContext();
        // Keeps the prior authz state so finally restores it only when this call changed it.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            return countStats(ec);
        } catch (Exception e) {
            logger.error("Error loading dashboard stats", e);
            return errorResult("INTERNAL_ERROR", "Failed to load dashboard stats: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Get dashboard summary - the same entity counts, both nested under "stats" and flattened.
     */
    public Map<String, Object> getSummary() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Map<String, Object> stats = countStats(ec);
            // Build a summary that includes the stats under both the stats key and flat
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("stats", stats);
            // No stat key is named "stats", so putAll never overwrites the nested copy; "stats"
            // stays first in iteration order.
            summary.putAll(stats);
            return summary;
        } catch (Exception e) {
            logger.error("Error loading dashboard summary", e);
            return errorResult("INTERNAL_ERROR", "Failed to load dashboard summary: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private Map<String, Object> countStats(ExecutionContext ec) {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("products", count(ec, "mantle.product.Product"));
        stats.put("orders", count(ec, "mantle.order.OrderHeader"));
        stats.put("parties", count(ec, "mantle.party.Party"));
        stats.put("invoices", count(ec, "mantle.account.invoice.Invoice"));
        // Counts only purchase orders, so procurements is a subset of the orders count above.
        stats.put("procurements", count(ec, "mantle.order.OrderHeader", "orderTypeEnumId", "OttPurchase"));
        stats.put("inventory", count(ec, "mantle.product.asset.Asset"));
        stats.put("boms", count(ec, "cyrono.api.BomHeader"));
        stats.put("routings", count(ec, "cyrono.api.RoutingProductBinding"));
        stats.put("facilities", count(ec, "mantle.facility.Facility"));
        stats.put("shipments", count(ec, "mantle.shipment.Shipment"));
        return stats;
    }

    /**
     * Unfiltered count; the null field means no condition is added.
     */
    private long count(ExecutionContext ec, String entityName) {
        return count(ec, entityName, null, null);
    }

    private long count(ExecutionContext ec, String entityName, String field, String value) {
        try {
            EntityFind finder = ec.getEntity().find(entityName);
            // A condition is added only when a field is given, and the value is passed as is, even
            // if null.
            if (field != null) finder.condition(field, value);
            return finder.count();
        } catch (Exception e) {
            // Failures are logged at debug level and counted as 0, so a missing entity shows up as
            // zero rather than as an error.
            logger.debug("Dashboard count skipped for {}", entityName, e);
            return 0L;
        }
    }

    /**
     * Uses a HashMap, so the error keys have no guaranteed order, unlike the stats maps.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }
}
