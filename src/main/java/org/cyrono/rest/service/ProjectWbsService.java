/*
 * Serves project, WBS node, WBS template, document link and cost summary operations as plain maps
 * for a REST layer, reading and writing entities through an ExecutionContext. Each public
 * operation first checks its arguments. It then takes a fresh context from the factory, turns
 * authorization checks off, does its entity work, and in a finally block restores authorization
 * and destroys the context. Failures never reach the caller as exceptions; they come back from
 * errorResult as a map holding error=true, an errorCode and an errorMessage. Loose Object payloads
 * are coerced by the static helpers at the bottom, which trim, default, clamp and scale values
 * before storage. WBS nodes form a tree through parentWbsId, and their dotted wbsCode values are
 * built from the parent's code.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state beyond the factory, so every operation builds and tears down its own
 * ExecutionContext and nothing carries over from one call to the next.
 */
public class ProjectWbsService {
    private static final Logger logger = LoggerFactory.getLogger(ProjectWbsService.class);

    /**
     * Entity names used by every find and makeValue below; rows of COST_ACTUAL_ENTITY are only
     * ever read, and only by the cost summary.
     */
    private static final String PROJECT_ENTITY = "cyrono.api.ProjectMaster";
    private static final String WBS_ENTITY = "cyrono.api.ProjectWbsNode";
    private static final String TEMPLATE_ENTITY = "cyrono.api.ProjectWbsTemplate";
    private static final String TEMPLATE_ITEM_ENTITY = "cyrono.api.ProjectWbsTemplateItem";
    private static final String LINK_ENTITY = "cyrono.api.ProjectDocumentLink";
    private static final String COST_ACTUAL_ENTITY = "cyrono.api.CostActualEntry";

    /**
     * Project lifecycle states checked by isValidStatusTransition. DRAFT is the default at
     * creation and the only state in which deleteProject will remove a project.
     */
    private static final String PROJECT_STATUS_DRAFT = "DRAFT";
    private static final String PROJECT_STATUS_ACTIVE = "ACTIVE";
    private static final String PROJECT_STATUS_PAUSED = "PAUSED";
    private static final String PROJECT_STATUS_CLOSED = "CLOSED";
    private static final String PROJECT_STATUS_ARCHIVED = "ARCHIVED";

    /**
     * Source of the ExecutionContext that each call obtains at its start and destroys in its own
     * finally block.
     */
    private final ExecutionContextFactory ecf;

    public ProjectWbsService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
         * objective: list projects | return: cyrono rest api response map/list
         */
    public Map<String, Object> listProjects(int pageIndex, int pageSize, String statusId, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // The flag returned here decides the finally block: authorization is re-enabled there only
        // when the flag is false. Every entity-touching method below repeats this exact pattern.
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Newest rows come first by updatedDate. The optional status filter and keyword search
            // narrow this finder before CommercialListQuerySupport applies paging to it.
            EntityFind finder = ec.getEntity().find(PROJECT_ENTITY).orderBy("-updatedDate");
            if (!isBlank(statusId)) finder.condition("statusId", statusId.trim());
            // The keyword goes to the helper together with exactly three fields, so projectType is
            // not searched on this path.
            CommercialListQuerySupport.addContainsAny(ec, finder, searchKeyword, "projectId", "projectCode", "projectName");

            // The page object supplies both the rows and the totals echoed by pageResult. Each row
            // then goes through toProjectMap, which runs two count queries per project.
            CommercialListQuerySupport.Page p = CommercialListQuerySupport.execute(finder, pageIndex, pageSize);
            List<Map<String, Object>> data = new ArrayList<>();
            for (EntityValue ev : p.rows()) data.add(toProjectMap(ec, ev));
            return pageResult(data, p);
        } catch (Exception e) {
            logger.error("Error listing projects", e);
            return errorResult("INTERNAL_ERROR", "Failed to list projects: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            // Destroyed only after authorization is restored, because that step still goes through
            // ec; the context is not used after this line.
            ec.destroy();
        }
    }

    /**
         * objective: get project detail | return: cyrono rest api response map/list
         */
    public Map<String, Object> getProjectDetail(String projectId) {
        // Checked before a context is opened, so a blank id costs no database work.
        if (isBlank(projectId)) return errorResult("VALIDATION_ERROR", "projectId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue project = ec.getEntity().find(PROJECT_ENTITY).condition("projectId", projectId).one();
            if (project == null) return errorResult("RESOURCE_NOT_FOUND", "Project not found: " + projectId);

            Map<String, Object> out = toProjectMap(ec, project);

            // listWbsNodes opens its own context and re-reads the project. If it returns an error
            // map, that error is not passed on; the wbsTree key is simply left out.
            Map<String, Object> wbs = listWbsNodes(projectId);
            if (!Boolean.TRUE.equals(wbs.get("error"))) out.put("wbsTree", wbs.get("tree"));

            // Added unconditionally, so when the summary fails this entry holds that call's error
            // map rather than figures.
            out.put("costSummary", getCostSummary(projectId));
            return out;
        } catch (Exception e) {
            logger.error("Error getting project detail {}", projectId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get project detail: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
         * objective: create project | return: cyrono rest api response map/list
         */
    public Map<String, Object> createProject(Map<String, Object> data) {
        // A null payload is treated as empty, so every lookup below yields null and the defaults
        // apply.
        Map<String, Object> payload = data == null ? Map.of() : data;
        String projectName = asString(payload.get("projectName"));
        if (isBlank(projectName)) return errorResult("VALIDATION_ERROR", "projectName is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = ec.getEntity().makeValue(PROJECT_ENTITY);
            // The primary id is assigned before the other fields. toProjectMap later reads
            // projectId from this value to count related rows, and both counts are zero for a new
            // project.
            ev.setSequencedIdPrimary();
            // Without a supplied code, one is generated as "PRJ-" followed by the current time as
            // fourteen digits, year down to seconds.
            ev.set("projectCode", firstNonBlank(asString(payload.get("projectCode")), generateProjectCode()));
            ev.set("projectName", projectName.trim());
            ev.set("projectType", asString(payload.get("projectType")));
            // The status is normalized here (OPEN becomes ACTIVE, CANCELLED becomes ARCHIVED,
            // anything else is upper-cased) but is not checked against the transition rules. Any
            // non-blank value is therefore stored, and a blank or missing one becomes DRAFT.
            ev.set("statusId", firstNonBlank(normalizeProjectStatus(payload.get("statusId")), PROJECT_STATUS_DRAFT));
            ev.set("orgPartyId", asString(payload.get("orgPartyId")));
            ev.set("managerPartyId", asString(payload.get("managerPartyId")));
            ev.set("startDate", toTimestamp(payload.get("startDate")));
            ev.set("endDate", toTimestamp(payload.get("endDate")));
            // A negative budget is stored as 0, and an unparseable one falls back to 0.
            ev.set("budgetAmount", toNonNegativeDecimal(payload.get("budgetAmount"), BigDecimal.ZERO));
            ev.set("currencyUomId", firstNonBlank(asString(payload.get("currencyUomId")), "CNY"));
            // Progress is clamped to 0..100 and scaled to four places: "150" is stored as 100.0000
            // and "-3" as 0.0000.
            ev.set("progressPercent", scale4(toRangePercent(payload.get("progressPercent"), BigDecimal.ZERO)));
            ev.set("note", asString(payload.get("note")));
            ev.set("updatedDate", now());
            ev.create();

            return toProjectMap(ec, ev);
        } catch (Exception e) {
            logger.error("Error creating project", e);
            return errorResult("INTERNAL_ERROR", "Failed to create project: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
         * objective: update project | return: cyrono rest api response map/list
         */
    public Map<String, Object> updateProject(String projectId, Map<String, Object> data) {
        if (isBlank(projectId)) return errorResult("VALIDATION_ERROR", "projectId is required");
        // Only keys present in the payload change the row. A key present with a null or blank
        // value clears most fields, because asString turns it into null.
        Map<String, Object> payload = data == null ? Map.of() : data;

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = ec.getEntity().find(PROJECT_ENTITY).condition("projectId", projectId).one();
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Project not found: " + projectId);

            if (payload.containsKey("projectCode")) ev.set("projectCode", asString(payload.get("projectCode")));
            if (payload.containsKey("projectName")) {
                String name = asString(payload.get("projectName"));
                // This returns before ev.update(), so fields already set on ev during this call
                // are never written.
                if (isBlank(name)) return errorResult("VALIDATION_ERROR", "projectName cannot be empty");
                ev.set("projectName", name.trim());
            }
            if (payload.containsKey("projectType")) ev.set("projectType", asString(payload.get("projectType")));
            if (payload.containsKey("orgPartyId")) ev.set("orgPartyId", asString(payload.get("orgPartyId")));
            if (payload.containsKey("managerPartyId")) ev.set("managerPartyId", asString(payload.get("managerPartyId")));
            if (payload.containsKey("startDate")) ev.set("startDate", toTimestamp(payload.get("startDate")));
            if (payload.containsKey("endDate")) ev.set("endDate", toTimestamp(payload.get("endDate")));
            if (payload.containsKey("budgetAmount")) ev.set("budgetAmount", toNonNegativeDecimal(payload.get("budgetAmount"), BigDecimal.ZERO));
            // A currency key that is present but blank becomes CNY instead of being cleared.
            if (payload.containsKey("currencyUomId")) ev.set("currencyUomId", firstNonBlank(asString(payload.get("currencyUomId")), "CNY"));
            if (payload.containsKey("progressPercent")) ev.set("progressPercent", scale4(toRangePercent(payload.get("progressPercent"), BigDecimal.ZERO)));
            if (payload.containsKey("note")) ev.set("note", asString(payload.get("note")));

            // Status is handled after the other fields. The stored status and the requested one
            // are both normalized, then checked. For example, ACTIVE to PAUSED passes and ACTIVE
            // to DRAFT is rejected. A statusId key with a blank value normalizes to null and is
            // always rejected.
            if (payload.containsKey("statusId")) {
                String source = normalizeProjectStatus(ev.getNoCheckSimple("statusId"));
                String target = normalizeProjectStatus(payload.get("statusId"));
                if (!isValidStatusTransition(source, target)) {
                    return errorResult("VALIDATION_ERROR", "Invalid status transition: " + source + " -> " + target);
                }
                ev.set("statusId", target);
            }

            // updatedDate is refreshed on every successful update, even when the payload changed
            // nothing.
            ev.set("updatedDate", now());
            ev.update();
            return toProjectMap(ec, ev);
        } catch (Exception e) {
            logger.error("Error updating project {}", projectId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update project: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
         * objective: delete project | return: cyrono rest api response map/list
         */
    public Map<String, Object> deleteProject(String projectId) {
        if (isBlank(projectId)) return errorResult("VALIDATION_ERROR", "projectId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = ec.getEntity().find(PROJECT_ENTITY).condition("projectId", projectId).one();
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Project not found: " + projectId);
            // The stored status is normalized first, so a row holding "draft" in lower case still
            // counts as DRAFT.
            String statusId = normalizeProjectStatus(ev.getNoCheckSimple("statusId"));
            // Three guards run in order (DRAFT only, no WBS nodes, no linked documents), and the
            // first one that fails is the error reported.
            if (!PROJECT_STATUS_DRAFT.equals(statusId)) {
                return errorResult("FORBIDDEN", "Only DRAFT project can be deleted");
            }

            List<EntityValue> wbsRows = ec.getEntity().find(WBS_ENTITY).condition("projectId", projectId).list();
            if (!wbsRows.isEmpty()) return errorResult("FORBIDDEN", "Project has WBS nodes and cannot be deleted");
            List<EntityValue> links = ec.getEntity().find(LINK_ENTITY).condition("projectId", projectId).list();
            if (!links.isEmpty()) return errorResult("FORBIDDEN", "Project has linked documents and cannot be deleted");

            ev.delete();
            return Map.of("success", true, "projectId", projectId);
        } catch (Exception e) {
            logger.error("Error deleting project {}", projectId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete project: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
         * objective: list wbs nodes | return: cyrono rest api response map/list
         */
    public Map<String, Object> listWbsNodes(String projectId) {
        if (isBlank(projectId)) return errorResult("VALIDATION_ERROR", "projectId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue project = ec.getEntity().find(PROJECT_ENTITY).condition("projectId", projectId).one();
            if (project == null) return errorResult("RESOURCE_NOT_FOUND", "Project not found: " + projectId);

            // Ordering by levelNum, then sortSeq, then wbsCode decides the order of the flat list
            // and, through buildWbsTree, the order of siblings inside each children list.
            EntityList rows = ec.getEntity().find(WBS_ENTITY)
                .condition("projectId", projectId)
                .orderBy("levelNum,sortSeq,wbsCode")
                .list();

            List<Map<String, Object>> flat = new ArrayList<>();
            // The same map objects go into both outputs. buildWbsTree adds a children list to each
            // of them, so the entries in "data" carry children too.
            for (EntityValue row : rows) flat.add(toWbsMap(row));
            return Map.of("projectId", projectId, "data", flat, "tree", buildWbsTree(flat), "totalCount", flat.size());
        } catch (Exception e) {
            logger.error("Error listing WBS nodes for {}", projectId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list WBS nodes: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
         * objective: create wbs node | return: cyrono rest api response map/list
         */
    public Map<String, Object> createWbsNode(String projectId, Map<String, Object> data) {
        // The payload is defaulted before the projectId check so that the wbsName lookup on the
        // next lines never meets a null map.
        Map<String, Object> payload = data == null ? Map.of() : data;
        if (isBlank(projectId)) return errorResult("VALIDATION_ERROR", "projectId is required");
        String wbsName = asString(payload.get("wbsName"));
        if (isBlank(wbsName)) return errorResult("VALIDATION_ERROR", "wbsName is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue project = ec.getEntity().find(PROJECT_ENTITY).condition("projectId", projectId).one();
            if (project == null) return errorResult("RESOURCE_NOT_FOUND", "Project not found: " + projectId);

            String parentWbsId = asString(payload.get("parentWbsId"));
            // A parent is looked up by wbsId alone. A parent from another project is rejected
            // next. When parentWbsId is blank or matches no row, the node gets level 1 and no code
            // prefix.
            EntityValue parent = isBlank(parentWbsId) ? null : ec.getEntity().find(WBS_ENTITY).condition("wbsId", parentWbsId).one();
            if (parent != null && !projectId.equals(asString(parent.getNoCheckSimple("projectId")))) {
                return errorResult("VALIDATION_ERROR", "parentWbsId does not belong to project");
            }

            // The child sits one level below its parent. A parent whose levelNum can't be read
            // counts as level 1, so its child gets level 2.
            int levelNum = parent == null ? 1 : toInt(parent.getNoCheckSimple("levelNum"), 1) + 1;
            String parentCode = parent == null ? null : asString(parent.getNoCheckSimple("wbsCode"));

            EntityValue ev = ec.getEntity().makeValue(WBS_ENTITY);
            ev.setSequencedIdPrimary();
            ev.set("projectId", projectId);
            ev.set("parentWbsId", parentWbsId);
            // Without an explicit code, the segment is the count of existing siblings plus one.
            // For example, under parent code "1.2" with two children the segment is "3", giving
            // "1.2.3"; the first root in an empty project gets "1".
            String segment = firstNonBlank(asString(payload.get("wbsCode")), String.valueOf(nextSortSeq(ec, projectId, parentWbsId)));
            ev.set("wbsCode", isBlank(parentCode) ? segment : parentCode + "." + segment);
            ev.set("wbsName", wbsName.trim());
            ev.set("levelNum", levelNum);
            // The status is not validated against any list; a missing one becomes PLANNED.
            ev.set("statusId", firstNonBlank(asString(payload.get("statusId")), "PLANNED"));
            ev.set("plannedStartDate", toTimestamp(payload.get("plannedStartDate")));
            ev.set("plannedEndDate", toTimestamp(payload.get("plannedEndDate")));
            ev.set("plannedCost", toNonNegativeDecimal(payload.get("plannedCost"), BigDecimal.ZERO));
            ev.set("actualCost", toNonNegativeDecimal(payload.get("actualCost"), BigDecimal.ZERO));
            ev.set("progressPercent", scale4(toRangePercent(payload.get("progressPercent"), BigDecimal.ZERO)));
            // The default sortSeq runs nextSortSeq again against the same sibling set before
            // create, so it equals the default code segment when neither value is supplied.
            ev.set("sortSeq", toInt(payload.get("sortSeq"), nextSortSeq(ec, projectId, parentWbsId)));
            ev.set("updatedDate", now());
            ev.create();
            return toWbsMap(ev);
        } catch (Exception e) {
            logger.error("Error creating WBS node", e);
            return errorResult("INTERNAL_ERROR", "Failed to create WBS node: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
         * objective: update wbs node | return: cyrono rest api response map/list
         */
    public Map<String, Object> updateWbsNode(String wbsId, Map<String, Object> data) {
        if (isBlank(wbsId)) return errorResult("VALIDATION_ERROR", "wbsId is required");
        Map<String, Object> payload = data == null ? Map.of() : data;

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Only the fields listed below can change. parentWbsId and levelNum are never touched
            // here, so a node can't be moved through this method.
            EntityValue ev = ec.getEntity().find(WBS_ENTITY).condition("wbsId", wbsId).one();
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "WBS node not found: " + wbsId);

            if (payload.containsKey("wbsName")) {
                String name = asString(payload.get("wbsName"));
                if (isBlank(name)) return errorResult("VALIDATION_ERROR", "wbsName cannot be empty");
                ev.set("wbsName", name.trim());
            }
            // Replaces this row's code exactly as given; it is not joined with the parent's code
            // the way createWbsNode does.
            if (payload.containsKey("wbsCode")) ev.set("wbsCode", asString(payload.get("wbsCode")));
            if (payload.containsKey("statusId")) ev.set("statusId", asString(payload.get("statusId")));
            if (payload.containsKey("plannedStartDate")) ev.set("plannedStartDate", toTimestamp(payload.get("plannedStartDate")));
            if (payload.containsKey("plannedEndDate")) ev.set("plannedEndDate", toTimestamp(payload.get("plannedEndDate")));
            if (payload.containsKey("plannedCost")) ev.set("plannedCost", toNonNegativeDecimal(payload.get("plannedCost"), BigDecimal.ZERO));
            if (payload.containsKey("actualCost")) ev.set("actualCost", toNonNegativeDecimal(payload.get("actualCost"), BigDecimal.ZERO));
            if (payload.containsKey("progressPercent")) ev.set("progressPercent", scale4(toRangePercent(payload.get("progressPercent"), BigDecimal.ZERO)));
            // An unparseable sortSeq is stored as 1.
            if (payload.containsKey("sortSeq")) ev.set("sortSeq", toInt(payload.get("sortSeq"), 1));

            ev.set("updatedDate", now());
            ev.update();
            return toWbsMap(ev);
        } catch (Exception e) {
            logger.error("Error updating WBS node {}", wbsId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update WBS node: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
         * objective: delete wbs node | return: cyrono rest api response map/list
         */
    public Map<String, Object> deleteWbsNode(String wbsId) {
        if (isBlank(wbsId)) return errorResult("VALIDATION_ERROR", "wbsId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = ec.getEntity().find(WBS_ENTITY).condition("wbsId", wbsId).one();
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "WBS node not found: " + wbsId);
            // Only leaf nodes are deleted. Children are found through parentWbsId, and any child
            // blocks the delete with FORBIDDEN.
            List<EntityValue> children = ec.getEntity().find(WBS_ENTITY).condition("parentWbsId", wbsId).list();
            if (!children.isEmpty()) return errorResult("FORBIDDEN", "WBS node has children and cannot be deleted");
            ev.delete();
            return Map.of("success", true, "wbsId", wbsId);
        } catch (Exception e) {
            logger.error("Error deleting WBS node {}", wbsId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete WBS node: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
         * objective: list templates | return: cyrono rest api response map/list
         */
    public Map<String, Object> listTemplates(int pageIndex, int pageSize, String statusId) {
        // Templates are filtered and paged in memory by simpleListTemplates, not by the database
        // query.
        return simpleListTemplates(pageIndex, pageSize, statusId);
    }

    /**
         * objective: create template | return: cyrono rest api response map/list
         */
    public Map<String, Object> createTemplate(Map<String, Object> data) {
        // The template row and its item rows are written by simpleCreateTemplate within one
        // context.
        return simpleCreateTemplate(data);
    }

    /**
         * objective: generate wbs from template | return: cyrono rest api response map/list
         */
    public Map<String, Object> generateWbsFromTemplate(String projectId, String templateId, Map<String, Object> data) {
        // WBS rows are copied from template items into the project by simpleGenerate, with parents
        // resolved through the items' line ids.
        return simpleGenerate(projectId, templateId, data);
    }

    /**
         * objective: list document links | return: cyrono rest api response map/list
         */
    public Map<String, Object> listDocumentLinks(String projectId, String docType) {
        // Links are returned unpaged, newest linkedDate first.
        return simpleListLinks(projectId, docType);
    }

    /**
         * objective: bind document | return: cyrono rest api response map/list
         */
    public Map<String, Object> bindDocument(String projectId, Map<String, Object> data) {
        // Upserts the link keyed by project, document type and document id.
        return simpleBind(projectId, data);
    }

    /**
         * objective: get project cost summary | return: cyrono rest api response map/list
         */
    public Map<String, Object> getCostSummary(String projectId) {
        // Also called from getProjectDetail, in which case it runs in a second context of its own.
        return simpleCostSummary(projectId);
    }

    /**
     * Every matching template is loaded and paged afterwards, since each entry also needs an item
     * count from a separate query.
     */
    private Map<String, Object> simpleListTemplates(int pageIndex, int pageSize, String statusId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A non-positive page size falls back to 20 and a negative index to 0. For example,
            // (-1, 0) yields the first page of 20 rows.
            int safeSize = pageSize > 0 ? pageSize : 20;
            int safeIndex = Math.max(pageIndex, 0);

            EntityFind finder = ec.getEntity().find(TEMPLATE_ENTITY).orderBy("-updatedDate");
            if (!isBlank(statusId)) {
                finder.condition("statusId", statusId.trim());
            }
            List<EntityValue> rows = finder.list();

            List<Map<String, Object>> all = new ArrayList<>();
            for (EntityValue row : rows) {
                // One query per template fetches all of its items only to count them.
                int itemCount = ec.getEntity().find(TEMPLATE_ITEM_ENTITY).condition("templateId", row.getNoCheckSimple("templateId")).list().size();
                // fields such as description may be null, so a null-tolerant map is used
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("templateId", row.getNoCheckSimple("templateId"));
                entry.put("templateCode", row.getNoCheckSimple("templateCode"));
                entry.put("templateName", row.getNoCheckSimple("templateName"));
                entry.put("statusId", row.getNoCheckSimple("statusId"));
                entry.put("versionNo", row.getNoCheckSimple("versionNo"));
                entry.put("description", row.getNoCheckSimple("description"));
                entry.put("updatedDate", row.getNoCheckSimple("updatedDate"));
                entry.put("itemCount", itemCount);
                all.add(entry);
            }
            return paginate(all, safeIndex, safeSize);
        } catch (Exception e) {
            logger.error("Error listing templates", e);
            return errorResult("INTERNAL_ERROR", "Failed to list templates: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private Map<String, Object> simpleCreateTemplate(Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        String templateName = asString(payload.get("templateName"));
        if (isBlank(templateName)) return errorResult("VALIDATION_ERROR", "templateName is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue template = ec.getEntity().makeValue(TEMPLATE_ENTITY);
            template.setSequencedIdPrimary();
            // The default code is "TMP-" plus the current time to the second in yyyyMMddHHmmss
            // form.
            template.set("templateCode", firstNonBlank(asString(payload.get("templateCode")), "TMP-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
            template.set("templateName", templateName);
            template.set("statusId", firstNonBlank(asString(payload.get("statusId")), "ACTIVE"));
            template.set("versionNo", firstNonBlank(asString(payload.get("versionNo")), "v1"));
            template.set("description", asString(payload.get("description")));
            template.set("updatedDate", now());
            template.create();

            // A non-list "items" value yields no items, and non-map entries are skipped, so
            // positional numbering counts only the map entries.
            List<Map<String, Object>> items = toMapList(payload.get("items"));
            int index = 1;
            for (Map<String, Object> item : items) {
                EntityValue eitem = ec.getEntity().makeValue(TEMPLATE_ITEM_ENTITY);
                eitem.set("templateId", template.getNoCheckSimple("templateId"));
                // lineSeqId comes from position: the first kept item gets "0001", the second
                // "0002", and so on. A payload's parentLineSeqId must name one of these positional
                // ids; simpleGenerate relies on exactly that link to rebuild the hierarchy.
                eitem.set("lineSeqId", String.format("%04d", index++));
                eitem.set("parentLineSeqId", asString(item.get("parentLineSeqId")));
                eitem.set("wbsCodeSegment", asString(item.get("wbsCodeSegment")));
                // index was already incremented inside the format call above, so index - 1 is this
                // item's position; the first nameless item becomes "WBS-1".
                eitem.set("wbsName", firstNonBlank(asString(item.get("wbsName")), "WBS-" + (index - 1)));
                // levelNum defaults to 1. simpleGenerate orders items by it, so a child must carry
                // a higher level than its parent to be created after it.
                eitem.set("levelNum", toInt(item.get("levelNum"), 1));
                eitem.set("defaultStatusId", firstNonBlank(asString(item.get("defaultStatusId")), "PLANNED"));
                eitem.set("defaultPlannedCost", toNonNegativeDecimal(item.get("defaultPlannedCost"), BigDecimal.ZERO));
                // Without an explicit sortSeq, the item's position is used.
                eitem.set("sortSeq", toInt(item.get("sortSeq"), index - 1));
                eitem.create();
            }

            // itemCount counts the items actually stored, after non-map entries were dropped.
            return Map.of("templateId", template.getNoCheckSimple("templateId"), "templateName", template.getNoCheckSimple("templateName"), "itemCount", items.size());
        } catch (Exception e) {
            logger.error("Error creating template", e);
            return errorResult("INTERNAL_ERROR", "Failed to create template: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private Map<String, Object> simpleGenerate(String projectId, String templateId, Map<String, Object> data) {
        if (isBlank(projectId)) return errorResult("VALIDATION_ERROR", "projectId is required");
        if (isBlank(templateId)) return errorResult("VALIDATION_ERROR", "templateId is required");
        Map<String, Object> payload = data == null ? Map.of() : data;

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue project = ec.getEntity().find(PROJECT_ENTITY).condition("projectId", projectId).one();
            if (project == null) return errorResult("RESOURCE_NOT_FOUND", "Project not found: " + projectId);
            EntityValue template = ec.getEntity().find(TEMPLATE_ENTITY).condition("templateId", templateId).one();
            if (template == null) return errorResult("RESOURCE_NOT_FOUND", "Template not found: " + templateId);

            // The prefix comes from wbsCodePrefix in the payload, else the project's code, else
            // "WBS".
            String prefix = firstNonBlank(asString(payload.get("wbsCodePrefix")), asString(project.getNoCheckSimple("projectCode")), "WBS");
            // The ordering (levelNum, then sortSeq, then lineSeqId) means each parent is created
            // before its children, provided every child has a higher levelNum. That way the
            // parent's new id and code are already in the lookup maps when the child is reached.
            List<EntityValue> items = ec.getEntity().find(TEMPLATE_ITEM_ENTITY)
                .condition("templateId", templateId)
                .orderBy("levelNum,sortSeq,lineSeqId")
                .list();

            // These maps track template line id to new wbsId and full code. They are filled after
            // each create and read by later items that name that line as parent.
            Map<String, String> lineToWbsId = new HashMap<>();
            Map<String, String> lineToCode = new HashMap<>();
            List<Map<String, Object>> generated = new ArrayList<>();

            for (EntityValue item : items) {
                String lineSeqId = asString(item.getNoCheckSimple("lineSeqId"));
                String parentLineSeqId = asString(item.getNoCheckSimple("parentLineSeqId"));
                // A parent line that has not been created yet, or that doesn't exist, gives null
                // here. The item then becomes a root under the prefix.
                String parentWbsId = isBlank(parentLineSeqId) ? null : lineToWbsId.get(parentLineSeqId);
                String parentCode = isBlank(parentLineSeqId) ? null : lineToCode.get(parentLineSeqId);

                String seg = firstNonBlank(asString(item.getNoCheckSimple("wbsCodeSegment")), lineSeqId);
                // With prefix "P1", a root item with segment "0001" gets code "P1.0001", and its
                // child with segment "A" gets "P1.0001.A". An item with no segment uses its
                // lineSeqId.
                String code = isBlank(parentCode) ? prefix + "." + seg : parentCode + "." + seg;

                EntityValue ev = ec.getEntity().makeValue(WBS_ENTITY);
                ev.setSequencedIdPrimary();
                ev.set("projectId", projectId);
                ev.set("parentWbsId", parentWbsId);
                ev.set("wbsCode", code);
                ev.set("wbsName", item.getNoCheckSimple("wbsName"));
                // An explicit levelNum wins; otherwise roots get 1 and children 2, whatever the
                // depth.
                ev.set("levelNum", toInt(item.getNoCheckSimple("levelNum"), isBlank(parentWbsId) ? 1 : 2));
                ev.set("statusId", firstNonBlank(asString(item.getNoCheckSimple("defaultStatusId")), "PLANNED"));
                ev.set("plannedCost", toNonNegativeDecimal(item.getNoCheckSimple("defaultPlannedCost"), BigDecimal.ZERO));
                // Generated nodes always start with zero actual cost and zero progress, whatever
                // the template holds.
                ev.set("actualCost", BigDecimal.ZERO);
                ev.set("progressPercent", BigDecimal.ZERO);
                ev.set("sortSeq", toInt(item.getNoCheckSimple("sortSeq"), 1));
                ev.set("updatedDate", now());
                ev.create();

                // The sequenced id exists only after create, so it is read back here to record it
                // for later children.
                String wbsId = asString(ev.getNoCheckSimple("wbsId"));
                lineToWbsId.put(lineSeqId, wbsId);
                lineToCode.put(lineSeqId, code);
                generated.add(toWbsMap(ev));
            }

            return Map.of("projectId", projectId, "templateId", templateId, "generatedCount", generated.size(), "data", generated);
        } catch (Exception e) {
            logger.error("Error generating WBS for project {}", projectId, e);
            return errorResult("INTERNAL_ERROR", "Failed to generate WBS from template: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private Map<String, Object> simpleListLinks(String projectId, String docType) {
        if (isBlank(projectId)) return errorResult("VALIDATION_ERROR", "projectId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(LINK_ENTITY).condition("projectId", projectId).orderBy("-linkedDate");
            // The filter is upper-cased to match stored values, so "invoice" finds "INVOICE". It
            // is not checked against the allowed list on this path.
            if (!isBlank(docType)) finder.condition("docType", normalizeDocType(docType));
            List<EntityValue> rows = finder.list();
            List<Map<String, Object>> out = new ArrayList<>();
            for (EntityValue row : rows) out.add(toLinkMap(row));
            return Map.of("projectId", projectId, "data", out, "totalCount", out.size());
        } catch (Exception e) {
            logger.error("Error listing project links {}", projectId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list project links: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private Map<String, Object> simpleBind(String projectId, Map<String, Object> data) {
        if (isBlank(projectId)) return errorResult("VALIDATION_ERROR", "projectId is required");
        Map<String, Object> payload = data == null ? Map.of() : data;

        // Normalized before validation, so case and surrounding spaces in the request don't
        // matter.
        String docType = normalizeDocType(payload.get("docType"));
        String docId = asString(payload.get("docId"));
        if (isBlank(docType) || isBlank(docId)) return errorResult("VALIDATION_ERROR", "docType and docId are required");
        if (!isAllowedDocType(docType)) return errorResult("VALIDATION_ERROR", "Unsupported docType: " + docType);

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue project = ec.getEntity().find(PROJECT_ENTITY).condition("projectId", projectId).one();
            if (project == null) return errorResult("RESOURCE_NOT_FOUND", "Project not found: " + projectId);

            // The triple of projectId, docType and docId identifies a link. Binding the same
            // document again updates the existing row in place rather than adding a second one.
            EntityValue ev = ec.getEntity().find(LINK_ENTITY)
                .condition("projectId", projectId)
                .condition("docType", docType)
                .condition("docId", docId)
                .one();

            boolean creating = ev == null;
            if (creating) {
                ev = ec.getEntity().makeValue(LINK_ENTITY);
                ev.setSequencedIdPrimary();
                ev.set("projectId", projectId);
                ev.set("docType", docType);
                ev.set("docId", docId);
            }

            // A WBS node is optional, but when one is given it must exist and belong to this
            // project.
            String wbsId = asString(payload.get("wbsId"));
            if (!isBlank(wbsId)) {
                EntityValue wbs = ec.getEntity().find(WBS_ENTITY).condition("wbsId", wbsId).one();
                if (wbs == null || !projectId.equals(asString(wbs.getNoCheckSimple("projectId")))) {
                    return errorResult("RESOURCE_NOT_FOUND", "WBS node not found for project: " + wbsId);
                }
            }

            // These fields are rewritten on every call. Rebinding without wbsId, costAmount,
            // linkedDate or note therefore resets them to null, 0, the current time and null.
            ev.set("wbsId", wbsId);
            ev.set("costAmount", toNonNegativeDecimal(payload.get("costAmount"), BigDecimal.ZERO));
            ev.set("currencyUomId", firstNonBlank(asString(payload.get("currencyUomId")), "CNY"));
            // A missing or unparseable linkedDate becomes the current time.
            ev.set("linkedDate", firstNonNullTimestamp(toTimestamp(payload.get("linkedDate")), now()));
            ev.set("note", asString(payload.get("note")));

            if (creating) ev.create();
            else ev.update();
            return toLinkMap(ev);
        } catch (Exception e) {
            logger.error("Error binding project link {}", projectId, e);
            return errorResult("INTERNAL_ERROR", "Failed to bind document: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private Map<String, Object> simpleCostSummary(String projectId) {
        if (isBlank(projectId)) return errorResult("VALIDATION_ERROR", "projectId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue project = ec.getEntity().find(PROJECT_ENTITY).condition("projectId", projectId).one();
            if (project == null) return errorResult("RESOURCE_NOT_FOUND", "Project not found: " + projectId);

            // Link costs are summed overall and per docType. A LinkedHashMap keeps types in
            // first-seen order, a blank type is grouped as UNKNOWN, and negative stored amounts
            // count as 0.
            BigDecimal linkedTotal = BigDecimal.ZERO;
            Map<String, BigDecimal> byDocType = new LinkedHashMap<>();
            EntityList links = ec.getEntity().find(LINK_ENTITY).condition("projectId", projectId).list();
            for (EntityValue link : links) {
                String docType = firstNonBlank(asString(link.getNoCheckSimple("docType")), "UNKNOWN");
                BigDecimal cost = toNonNegativeDecimal(link.getNoCheckSimple("costAmount"), BigDecimal.ZERO);
                linkedTotal = linkedTotal.add(cost);
                byDocType.put(docType, byDocType.getOrDefault(docType, BigDecimal.ZERO).add(cost));
            }

            // Actual cost entries for the project are summed separately. The amount of each row is
            // read through the same non-negative coercion.
            BigDecimal actualTotal = BigDecimal.ZERO;
            EntityList actualRows = ec.getEntity().find(COST_ACTUAL_ENTITY).condition("projectId", projectId).list();
            for (EntityValue row : actualRows) {
                actualTotal = actualTotal.add(toNonNegativeDecimal(row.getNoCheckSimple("amount"), BigDecimal.ZERO));
            }

            BigDecimal budget = toNonNegativeDecimal(project.getNoCheckSimple("budgetAmount"), BigDecimal.ZERO);
            // Total cost is link costs plus actual entries, and variance is budget minus total.
            // For example, with budget 1000, links of 300 and 200 and one actual entry of 100,
            // total is 600 and variance 400.
            BigDecimal total = linkedTotal.add(actualTotal);
            BigDecimal variance = budget.subtract(total);
            // Usage is total as a percentage of budget, rounded to four places: 600 against 1000
            // gives 60.0000. A zero budget yields 0 instead of dividing.
            BigDecimal rate = budget.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ZERO
                : total.multiply(BigDecimal.valueOf(100)).divide(budget, 4, RoundingMode.HALF_UP);

            Map<String, Object> byDocTypeOut = new LinkedHashMap<>();
            // Each per-type total is scaled to four places, like the figures in the result.
            for (Map.Entry<String, BigDecimal> entry : byDocType.entrySet()) byDocTypeOut.put(entry.getKey(), scale4(entry.getValue()));

            return Map.of(
                "projectId", projectId,
                "budgetAmount", scale4(budget),
                "linkedCostTotal", scale4(linkedTotal),
                "actualCollectedTotal", scale4(actualTotal),
                "totalCost", scale4(total),
                "varianceAmount", scale4(variance),
                "budgetUsageRate", scale4(rate),
                "documentCostByType", byDocTypeOut,
                "linkedDocumentCount", links.size(),
                "actualCostEntryCount", actualRows.size()
            );
        } catch (Exception e) {
            logger.error("Error project cost summary {}", projectId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get project cost summary: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Copies the stored fields and adds two live counts. It needs ec for those queries, so it must
     * run while that context is still open.
     */
    private Map<String, Object> toProjectMap(ExecutionContext ec, EntityValue row) {
        String projectId = asString(row.getNoCheckSimple("projectId"));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("projectId", projectId);
        map.put("projectCode", row.getNoCheckSimple("projectCode"));
        map.put("projectName", row.getNoCheckSimple("projectName"));
        map.put("projectType", row.getNoCheckSimple("projectType"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("orgPartyId", row.getNoCheckSimple("orgPartyId"));
        map.put("managerPartyId", row.getNoCheckSimple("managerPartyId"));
        map.put("startDate", row.getNoCheckSimple("startDate"));
        map.put("endDate", row.getNoCheckSimple("endDate"));
        map.put("budgetAmount", row.getNoCheckSimple("budgetAmount"));
        map.put("currencyUomId", row.getNoCheckSimple("currencyUomId"));
        map.put("progressPercent", row.getNoCheckSimple("progressPercent"));
        map.put("note", row.getNoCheckSimple("note"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        map.put("wbsCount", ec.getEntity().find(WBS_ENTITY).condition("projectId", projectId).count());
        map.put("linkedDocumentCount", ec.getEntity().find(LINK_ENTITY).condition("projectId", projectId).count());
        return map;
    }

    /**
     * Echoes the paging figures reported by the query helper. A LinkedHashMap keeps data first in
     * the output.
     */
    private static Map<String, Object> pageResult(List<Map<String, Object>> data, CommercialListQuerySupport.Page page) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        result.put("totalCount", page.totalCount());
        result.put("pageIndex", page.pageIndex());
        result.put("pageSize", page.pageSize());
        result.put("totalPages", page.totalPages());
        return result;
    }

    /**
     * Returns a mutable LinkedHashMap so buildWbsTree can add a children key. The note key is
     * always null here.
     */
    private static Map<String, Object> toWbsMap(EntityValue row) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("wbsId", row.getNoCheckSimple("wbsId"));
        map.put("projectId", row.getNoCheckSimple("projectId"));
        map.put("parentWbsId", row.getNoCheckSimple("parentWbsId"));
        map.put("wbsCode", row.getNoCheckSimple("wbsCode"));
        map.put("wbsName", row.getNoCheckSimple("wbsName"));
        map.put("levelNum", row.getNoCheckSimple("levelNum"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("plannedStartDate", row.getNoCheckSimple("plannedStartDate"));
        map.put("plannedEndDate", row.getNoCheckSimple("plannedEndDate"));
        map.put("plannedCost", row.getNoCheckSimple("plannedCost"));
        map.put("actualCost", row.getNoCheckSimple("actualCost"));
        map.put("progressPercent", row.getNoCheckSimple("progressPercent"));
        map.put("sortSeq", row.getNoCheckSimple("sortSeq"));
        map.put("note", null);
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return map;
    }

    /**
     * Copies the link fields as stored; unlike toProjectMap, it needs no context because it runs
     * no queries.
     */
    private static Map<String, Object> toLinkMap(EntityValue row) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("linkId", row.getNoCheckSimple("linkId"));
        map.put("projectId", row.getNoCheckSimple("projectId"));
        map.put("wbsId", row.getNoCheckSimple("wbsId"));
        map.put("docType", row.getNoCheckSimple("docType"));
        map.put("docId", row.getNoCheckSimple("docId"));
        map.put("costAmount", row.getNoCheckSimple("costAmount"));
        map.put("currencyUomId", row.getNoCheckSimple("currencyUomId"));
        map.put("linkedDate", row.getNoCheckSimple("linkedDate"));
        map.put("note", row.getNoCheckSimple("note"));
        return map;
    }

    /**
     * Two passes: the first gives every node an empty children list and indexes it by wbsId; the
     * second attaches each node to its parent. Two passes are needed because a child may precede
     * its parent in the list. A node whose parent is blank or not in the list becomes a root. For
     * example, A (root), B (parent A) and C (parent X, absent) give roots [A, C] with A.children =
     * [B]. The input maps themselves are modified.
     */
    private static List<Map<String, Object>> buildWbsTree(List<Map<String, Object>> flat) {
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
        List<Map<String, Object>> roots = new ArrayList<>();

        for (Map<String, Object> row : flat) {
            row.put("children", new ArrayList<Map<String, Object>>());
            byId.put(asString(row.get("wbsId")), row);
        }

        for (Map<String, Object> row : flat) {
            String parentId = asString(row.get("parentWbsId"));
            if (!isBlank(parentId) && byId.containsKey(parentId)) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> children = (List<Map<String, Object>>) byId.get(parentId).get("children");
                children.add(row);
            } else {
                roots.add(row);
            }
        }
        return roots;
    }

    /**
     * Returns the number of nodes sharing this project and parentWbsId, plus one. Two existing
     * siblings give 3. Full rows are loaded just to count them.
     */
    private static int nextSortSeq(ExecutionContext ec, String projectId, String parentWbsId) {
        EntityFind finder = ec.getEntity().find(WBS_ENTITY).condition("projectId", projectId);
        finder.condition("parentWbsId", parentWbsId);
        return finder.list().size() + 1;
    }

    /**
     * The allowed moves are DRAFT to ACTIVE or ARCHIVED, ACTIVE to PAUSED or CLOSED, PAUSED to
     * ACTIVE or CLOSED, and CLOSED to ARCHIVED. Staying in the same state is always allowed, and a
     * blank target never is.
     */
    private static boolean isValidStatusTransition(String source, String target) {
        if (isBlank(target)) return false;
        if (Objects.equals(source, target)) return true;
        // A row with no stored status may only move to DRAFT.
        if (isBlank(source)) return PROJECT_STATUS_DRAFT.equals(target);

        // ARCHIVED and any unknown source fall to the default case, so they allow no move except
        // staying put.
        return switch (source) {
            case PROJECT_STATUS_DRAFT -> PROJECT_STATUS_ACTIVE.equals(target) || PROJECT_STATUS_ARCHIVED.equals(target);
            case PROJECT_STATUS_ACTIVE -> PROJECT_STATUS_PAUSED.equals(target) || PROJECT_STATUS_CLOSED.equals(target);
            case PROJECT_STATUS_PAUSED -> PROJECT_STATUS_ACTIVE.equals(target) || PROJECT_STATUS_CLOSED.equals(target);
            case PROJECT_STATUS_CLOSED -> PROJECT_STATUS_ARCHIVED.equals(target);
            default -> false;
        };
    }

    /**
     * Upper-cases with Locale.ROOT so results don't depend on the default locale. OPEN and
     * CANCELLED are mapped to ACTIVE and ARCHIVED, and blank input gives null.
     */
    private static String normalizeProjectStatus(Object raw) {
        String value = asString(raw);
        if (isBlank(value)) return null;

        String upper = value.trim().toUpperCase(Locale.ROOT);
        if ("OPEN".equals(upper)) return PROJECT_STATUS_ACTIVE;
        if ("CANCELLED".equals(upper)) return PROJECT_STATUS_ARCHIVED;
        return upper;
    }

    /**
     * asString has already trimmed the value and turned blanks into null, so only upper-casing
     * remains.
     */
    private static String normalizeDocType(Object raw) {
        String value = asString(raw);
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Matches exactly and is case-sensitive, so callers normalize with normalizeDocType first.
     */
    private static boolean isAllowedDocType(String docType) {
        return "ORDER".equals(docType)
            || "PROCUREMENT".equals(docType)
            || "PRODUCTION".equals(docType)
            || "INVENTORY".equals(docType)
            || "SHIPMENT".equals(docType)
            || "INVOICE".equals(docType)
            || "OTHER".equals(docType);
    }

    /**
     * Case-insensitive substring match over id, code, name and type; a blank keyword matches
     * everything.
     */
    private static boolean matchesSearch(Map<String, Object> map, String searchKeyword) {
        if (isBlank(searchKeyword)) return true;
        String keyword = searchKeyword.trim().toLowerCase(Locale.ROOT);
        return contains(map.get("projectId"), keyword)
            || contains(map.get("projectCode"), keyword)
            || contains(map.get("projectName"), keyword)
            || contains(map.get("projectType"), keyword);
    }

    /**
     * Any non-null value is compared through its string form, so numbers match on their digits.
     */
    private static boolean contains(Object value, String keyword) {
        return value != null && String.valueOf(value).toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Accepts Timestamp, LocalDateTime, Date or String; any other type, or a string that can't be
     * parsed, gives null.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp) return (Timestamp) raw;
        if (raw instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime) raw);
        if (raw instanceof Date) return new Timestamp(((Date) raw).getTime());

        if (raw instanceof String) {
            String value = ((String) raw).trim();
            if (value.isEmpty()) return null;
            // Turns the ISO "T" separator into a space. replace changes every "T" in the string,
            // not only the separator.
            value = value.replace("T", " ");
            // A 10-character date-only value is set to midnight, and a 16-character value without
            // seconds gets ":00". Other lengths go straight to Timestamp.valueOf.
            if (value.length() == 10) value = value + " 00:00:00";
            if (value.length() == 16) value = value + ":00";
            try {
                return Timestamp.valueOf(value);
            } catch (Exception ignored) {
                // Parse failures give null, so on update a badly formatted date clears the field
                // instead of raising an error.
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the first non-null argument; bind uses it to fall back to the current time.
     */
    private static Timestamp firstNonNullTimestamp(Timestamp... values) {
        if (values == null) return null;
        for (Timestamp value : values) {
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Numbers are truncated by intValue, so 2.9 becomes 2. Unparseable strings and other types
     * give the default.
     */
    private static int toInt(Object raw, int def) {
        if (raw == null) return def;
        if (raw instanceof Number) return ((Number) raw).intValue();
        if (raw instanceof String) {
            try {
                return Integer.parseInt(((String) raw).trim());
            } catch (Exception ignored) {
                return def;
            }
        }
        return def;
    }

    /**
     * Non-BigDecimal numbers pass through doubleValue, so a float 0.1f becomes 0.10000000149011612
     * and an Integer 5 becomes 5.0. Unparseable strings and other types give the default.
     */
    private static BigDecimal toDecimal(Object raw, BigDecimal def) {
        if (raw == null) return def;
        if (raw instanceof BigDecimal) return (BigDecimal) raw;
        if (raw instanceof Number) return BigDecimal.valueOf(((Number) raw).doubleValue());
        if (raw instanceof String) {
            try {
                return new BigDecimal(((String) raw).trim());
            } catch (Exception ignored) {
                return def;
            }
        }
        return def;
    }

    /**
     * Unparseable input takes the default first; anything below zero is then replaced by 0.
     */
    private static BigDecimal toNonNegativeDecimal(Object raw, BigDecimal def) {
        BigDecimal value = toDecimal(raw, def);
        return value.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : value;
    }

    /**
     * Clamps to 0..100 after parsing, so 150 becomes 100 and -5 becomes 0.
     */
    private static BigDecimal toRangePercent(Object raw, BigDecimal def) {
        BigDecimal value = toDecimal(raw, def);
        if (value.compareTo(BigDecimal.ZERO) < 0) return BigDecimal.ZERO;
        if (value.compareTo(BigDecimal.valueOf(100)) > 0) return BigDecimal.valueOf(100);
        return value;
    }

    /**
     * A null value becomes 0.0000. Rounding is HALF_UP at four places, so 1.23455 becomes 1.2346.
     */
    private static BigDecimal scale4(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Trims every value and maps empty results to null, so "  " and null both read as absent; a
     * number such as 0 becomes "0".
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the first argument that isn't null or whitespace, unchanged, or null when all are
     * blank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    /**
     * Whitespace-only strings count as blank, the same as null and empty.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The code has one-second resolution, from the local clock in yyyyMMddHHmmss form.
     */
    private static String generateProjectCode() {
        return "PRJ-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /**
     * Copies each map entry with its key turned into a String and drops non-map elements. A
     * non-list input gives an immutable empty list.
     */
    private static List<Map<String, Object>> toMapList(Object raw) {
        if (raw instanceof List<?>) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : (List<?>) raw) {
                if (item instanceof Map<?, ?>) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) row.put(String.valueOf(entry.getKey()), entry.getValue());
                    out.add(row);
                }
            }
            return out;
        }
        return List.of();
    }

    /**
     * Pages an in-memory list. Callers pass a page size above zero, since it is used as a divisor.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int totalCount = all.size();
        // Pages round up: 25 rows at 10 per page give 3 pages; no rows give 0.
        int totalPages = totalCount == 0 ? 0 : (int) Math.ceil((double) totalCount / (double) pageSize);
        int offset = pageIndex * pageSize;
        int end = Math.min(offset + pageSize, totalCount);
        // An index past the end gives an empty list; index 3 with 25 rows at size 10 starts at
        // offset 30. Otherwise the page is a subList view of the full list.
        List<Map<String, Object>> pageData = offset >= totalCount ? new ArrayList<Map<String, Object>>() : all.subList(offset, end);

        Map<String, Object> result = new HashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Callers that reuse another method's result detect failure with
     * Boolean.TRUE.equals(result.get("error")), as getProjectDetail does.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }
}
