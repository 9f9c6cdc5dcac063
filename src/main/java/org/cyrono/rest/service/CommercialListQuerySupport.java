/*
 * Shared paging and keyword-search helpers for entity list queries: they clamp the requested page
 * index and size, add a case-insensitive contains-any condition, and run a count plus one page
 * fetch into a Page.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.List;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;

final class CommercialListQuerySupport {
    static final int DEFAULT_PAGE_SIZE = 20;
    static final int MAXIMUM_PAGE_SIZE = 100;
    private CommercialListQuerySupport() {}

    static int pageIndex(int value) { return Math.max(0, value); }
    /**
     * Non-positive sizes fall back to 20 and larger ones cap at 100; for example, 0 gives 20, 7
     * stays 7 and 250 gives 100.
     */
    static int pageSize(int value) { return Math.max(1, Math.min(value > 0 ? value : DEFAULT_PAGE_SIZE, MAXIMUM_PAGE_SIZE)); }

    /**
     * Adds one OR group of ignore-case LIKE %keyword% conditions, so a row matches when any listed
     * field contains the trimmed keyword; a blank keyword or no fields adds nothing.
     */
    static void addContainsAny(ExecutionContext ec, EntityFind finder, String rawKeyword, String... fieldNames) {
        String keyword = rawKeyword == null ? "" : rawKeyword.trim();
        if (keyword.isEmpty() || fieldNames == null || fieldNames.length == 0) return;
        EntityConditionFactory factory = ec.getEntity().getConditionFactory();
        List<EntityCondition> conditions = new ArrayList<>();
        for (String fieldName : fieldNames) {
            conditions.add(factory.makeCondition(fieldName, EntityCondition.LIKE, "%" + keyword + "%").ignoreCase());
        }
        finder.condition(factory.makeCondition(conditions, EntityCondition.OR));
    }

    static Page execute(EntityFind finder, int requestedPageIndex, int requestedPageSize) {
        int pageIndex = pageIndex(requestedPageIndex);
        int pageSize = pageSize(requestedPageSize);
        // The count runs before offset and limit are set, so totalCount covers all matching rows,
        // capped at Integer.MAX_VALUE.
        long rawCount = finder.count();
        int totalCount = rawCount > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rawCount;
        EntityList rows = finder.offset(pageIndex, pageSize).limit(pageSize).list();
        // Zero rows give zero pages, while 41 rows at size 20 give 3.
        int totalPages = totalCount == 0 ? 0 : (int) Math.ceil((double) totalCount / pageSize);
        return new Page(rows, pageIndex, pageSize, totalCount, totalPages);
    }

    record Page(EntityList rows, int pageIndex, int pageSize, int totalCount, int totalPages) {}
}
