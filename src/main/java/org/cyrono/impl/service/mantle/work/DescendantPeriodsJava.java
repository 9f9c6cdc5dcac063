/*
 * Collects every time period of a requested type under a parent period, descending through
 * intermediate period types by calling the get#DescendantPeriods service for each child whose type
 * differs. Results, intermediate lookups and service outputs all pass through the shared execution
 * context, which helper methods read and write by key. When createMissing is set, gaps are filled
 * first: the parent is loaded, a first child is found or created, and following children are
 * created until the parent's thru date is covered. Any error message recorded by a called service
 * stops the work and returns the periods gathered so far.
 */
package org.cyrono.impl.service.mantle.work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Stateless holder of the service logic; the private constructor prevents instances.
 */
public final class DescendantPeriodsJava {
    private static final String PERIOD = "mantle.party.time.TimePeriod";
    private static final String TYPE = "mantle.party.time.TimePeriodType";
    private static final String SERVICES = "mantle.party.TimeServices.";
    private DescendantPeriodsJava() {}

    public static Map<String, Object> getDescendantPeriods(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        boolean createMissing = truth(ctx.get("createMissing"));
        // Loads the parent into the context key parentPeriod, which the creation branch below
        // reads.
        if (createMissing) findOne(ec, PERIOD, "parentPeriod", "timePeriodId", ctx.get("parentPeriodId"));
        List<Object> periods = new ArrayList<>();
        // The same list object is put into the context before it is filled, so the context sees
        // every later addition.
        ctx.put("timePeriodList", periods);
        EntityList children = ec.getEntity().find(PERIOD).condition("parentPeriodId", ctx.get("parentPeriodId"))
            .orderBy("thruDate").list();
        ctx.put("childPeriodList", children);
        if (createMissing) {
            Map<String, Object> parent = (Map<String, Object>) ctx.get("parentPeriod");
            if (!children.isEmpty()) {
                // Children are sorted by thruDate, so the last one covers the latest span and is
                // where following periods start.
                ctx.put("lastChildPeriod", children.get(children.size() - 1));
            } else {
                findOne(ec, TYPE, "targetPeriodType", "timePeriodTypeId", ctx.get("timePeriodTypeId"));
                ctx.put("childPeriodType", ctx.get("targetPeriodType"));
                // walk up the type hierarchy until reaching the type directly below the parent's type
                Map<String, Object> childType = (Map<String, Object>) ctx.get("childPeriodType");
                // Stops at a type with no parent type or whose parent type equals the parent
                // period's type; for example target Day under a Year parent climbs Day, Month,
                // Quarter until reaching a type whose parent is Year.
                while (childType != null && truth(childType.get("parentPeriodTypeId")) &&
                    !Objects.equals(childType.get("parentPeriodTypeId"), parent.get("timePeriodTypeId"))) {
                    findOne(ec, TYPE, "childPeriodType", "timePeriodTypeId", childType.get("parentPeriodTypeId"));
                    childType = (Map<String, Object>) ctx.get("childPeriodType");
                }
                // A type lookup that returns nothing leaves childType null, so the chain to the
                // parent's type cannot be resolved.
                if (childType == null) {
                    Map<String, Object> target = (Map<String, Object>) ctx.get("targetPeriodType");
                    String message = "Tried to create missing children but could not find parent period type for target type ${targetPeriodType.description}";
                    ec.getMessage().addError(ec.getL10n().localize(message)
                        .replace("${targetPeriodType.description}", String.valueOf(target.get("description"))));
                    return result(periods);
                }

                // Looks for the latest period of the child type for the parent's party, by any
                // parent, so existing periods are continued rather than duplicated.
                EntityList recent = ec.getEntity().find(PERIOD).limit(1)
                    .condition("partyId", parent.get("partyId"))
                    .condition("timePeriodTypeId", childType.get("timePeriodTypeId"))
                    .orderBy("-thruDate").list();
                ctx.put("mostRecentPeriodList", recent);
                if (!recent.isEmpty()) {
                    ctx.put("lastChildPeriod", recent.get(0));
                } else {
                    // With no existing period at all, the first child starts at the parent's
                    // fromDate.
                    Map<String, Object> out = call(ec, "getOrCreate#TimePeriod", fields(
                        "partyId", parent.get("partyId"), "timePeriodTypeId", childType.get("timePeriodTypeId"),
                        "fromDate", parent.get("fromDate"), "parentPeriodId", parent.get("timePeriodId")));
                    // Merges into an existing lastChildOut map if one is already in the context,
                    // so callers holding that map see the output.
                    out = merge(ctx, "lastChildOut", out);
                    if (ec.getMessage().hasError()) return result(periods);
                    ctx.put("lastChildPeriod", out.get("timePeriod"));
                    children.add((EntityValue) ctx.get("lastChildPeriod"));
                }
            }
            // create following periods until the parent's thru date is covered
            Map<String, Object> lastChild = (Map<String, Object>) ctx.get("lastChildPeriod");
            // Each pass extends from the newest child; null thru dates are handled by before, so a
            // parent with no thru date creates nothing here.
            while (before(lastChild.get("thruDate"), parent.get("thruDate"))) {
                Map<String, Object> out = call(ec, "getOrCreate#NextTimePeriod", fields("timePeriodId", lastChild.get("timePeriodId")));
                ctx.put("createNextChildOut", out);
                if (ec.getMessage().hasError()) return result(periods);
                lastChild = (Map<String, Object>) out.get("nextTimePeriod");
                ctx.put("lastChildPeriod", lastChild);
                children.add((EntityValue) lastChild);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            Map<String, Object> child = (Map<String, Object>) children.get(i);
            ctx.put("childPeriod", child);
            // Tells template consumers of childPeriod whether more children follow this one.
            ctx.put("childPeriod_has_next", i + 1 < children.size());
            // A child of the requested type is a result itself; other children are searched one
            // level deeper with the same type and createMissing settings.
            if (Objects.equals(child.get("timePeriodTypeId"), ctx.get("timePeriodTypeId"))) {
                periods.add(child);
            } else {
                Map<String, Object> out = call(ec, "get#DescendantPeriods", fields("parentPeriodId", child.get("timePeriodId"),
                    "timePeriodTypeId", ctx.get("timePeriodTypeId"), "createMissing", ctx.get("createMissing")));
                ctx.put("childGetOut", out);
                if (ec.getMessage().hasError()) return result(periods);
                Object list = out.get("timePeriodList");
                // The nested result may be any collection, iterable, iterator or array; append
                // flattens it into periods.
                if (truth(list)) append(periods, list);
            }
        }
        return result(periods);
    }

    /**
     * Prefixes the short service name with the time services namespace and calls it synchronously.
     */
    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> parameters) {
        return ec.getService().sync().name(SERVICES + name).parameters(parameters).call();
    }

    // a plain map already in the context is filled in place, anything else is replaced
    private static void findOne(ExecutionContext ec, String entity, String field, String expr, Object value) {
        EntityValue found = ec.getEntity().find(entity).condition(expr, value).one();
        Map<String, Object> ctx = ec.getContext();
        Object existing = ctx.get(field);
        // Also covers an absent or null value, which is replaced by the lookup result, possibly
        // null.
        if (!(existing instanceof Map) || existing instanceof EntityValue) {
            ctx.put(field, found); return; }
        // Only non-empty results are copied in, so a failed lookup leaves a plain map's fields
        // unchanged.
        if (found != null && !found.isEmpty()) ((Map<Object, Object>) existing).putAll(found);
    }
    private static Map<String, Object> merge(Map<String, Object> ctx, String field, Map<String, Object> value) {
        Map<String, Object> existing = (Map<String, Object>) ctx.get(field);
        if (existing != null) {
            if (value != null) existing.putAll(value);
            return existing;
        }
        ctx.put(field, value);
        return value;
    }
    /**
     * Null left counts as earlier than any non-null right; a null right always yields false;
     * otherwise the natural ordering decides.
     */
    private static boolean before(Object left, Object right) {
        if (left == null) return right != null;
        if (right == null) return false;
        return ((Comparable<Object>) left).compareTo(right) < 0;
    }
    private static void append(List<Object> target, Object source) {
        if (source instanceof Collection<?> list) target.addAll(list);
        else if (source instanceof Iterable<?> list) list.forEach(target::add);
        else if (source instanceof Iterator<?> list) list.forEachRemaining(target::add);
        else if (source instanceof Object[] list) target.addAll(Arrays.asList(list));
        else target.add(source);
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static Map<String, Object> result(List<Object> periods) { return fields("timePeriodList", periods); }
    /**
     * Takes alternating keys and values, so fields("a", 1, "b", 2) gives {a=1, b=2} in insertion
     * order.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
