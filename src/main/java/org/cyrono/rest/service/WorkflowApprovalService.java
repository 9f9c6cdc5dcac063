/*
 * Runs a database-backed approval workflow: definitions with numbered versions, bindings that pick
 * a definition for a module and business type, running instances that move through ordered
 * approval nodes, and per-node tasks with an audit log. Each public method takes its own execution
 * context, turns off authorization checks for the call, and returns either a result map or an
 * error map instead of throwing. Starting an instance resolves a binding to a definition and a
 * version, parses that version's node JSON into NodeConfig records, and opens a pending task for
 * the first node. Approving or rejecting a task re-parses the same version to choose the next node
 * or to finish the instance, and then pushes a matching status onto the linked business record.
 * Every state change is also written as an audit row.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow approval aggregate root service.
 */
public class WorkflowApprovalService {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowApprovalService.class);
    /**
     * One Jackson mapper is shared by all calls and all threads; it is used only to read and write
     * JSON, never reconfigured, so sharing it is fine.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Entity names used in every find and makeValue call. The task-and-instance name is read only
     * by the task list queries, which need instance columns joined onto each task row.
     */
    private static final String WORKFLOW_DEFINITION = "cyrono.api.WorkflowDefinition";
    private static final String WORKFLOW_DEFINITION_VERSION = "cyrono.api.WorkflowDefinitionVersion";
    private static final String WORKFLOW_BINDING = "cyrono.api.WorkflowBinding";
    private static final String WORKFLOW_INSTANCE = "cyrono.api.WorkflowInstance";
    private static final String WORKFLOW_TASK = "cyrono.api.WorkflowTask";
    private static final String WORKFLOW_TASK_AND_INSTANCE = "cyrono.api.WorkflowTaskAndInstance";
    private static final String WORKFLOW_AUDIT_LOG = "cyrono.api.WorkflowAuditLog";

    /**
     * Status values stored in the statusId columns. Definition, version, instance and task states
     * are separate sets even where the words match, and decideTask and recallInstance compare
     * against the instance and task sets to enforce transitions.
     */
    private static final String DEFINITION_STATUS_DRAFT = "DRAFT";
    private static final String DEFINITION_STATUS_PUBLISHED = "PUBLISHED";
    private static final String BINDING_STATUS_ACTIVE = "ACTIVE";
    private static final String BINDING_STATUS_INACTIVE = "INACTIVE";
    private static final String VERSION_STATUS_DRAFT = "DRAFT";
    private static final String VERSION_STATUS_PUBLISHED = "PUBLISHED";
    private static final String INSTANCE_STATUS_RUNNING = "RUNNING";
    private static final String INSTANCE_STATUS_APPROVED = "APPROVED";
    private static final String INSTANCE_STATUS_REJECTED = "REJECTED";
    private static final String INSTANCE_STATUS_CANCELLED = "CANCELLED";
    private static final String TASK_STATUS_PENDING = "PENDING";
    private static final String TASK_STATUS_APPROVED = "APPROVED";
    private static final String TASK_STATUS_REJECTED = "REJECTED";
    private static final String TASK_STATUS_CANCELLED = "CANCELLED";

    /**
     * Each public method gets a new context from this factory and destroys it in its finally
     * block, so no context outlives one call.
     */
    private final ExecutionContextFactory ecf;

    public WorkflowApprovalService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Loads every matching definition, filters by keyword in memory and then pages the filtered
     * list, so totalCount counts keyword matches and not every row in the table.
     */
    public Map<String, Object> listDefinitions(int pageIndex, int pageSize, String moduleType, String statusId, String keyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // The boolean from disableAuthz is read as "checks were already off". The finally block
        // turns them back on only when this call turned them off, which leaves a caller's earlier
        // setting alone.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safePageIndex = Math.max(pageIndex, 0);
            // A pageSize of zero or less falls back to 20. paginate applies the same defaults
            // again, so the two must stay in step.
            int safePageSize = pageSize > 0 ? pageSize : 20;

            EntityFind finder = ec.getEntity().find(WORKFLOW_DEFINITION).orderBy("-updatedDate");
            // moduleType is lowercased and statusId uppercased here, matching how create and
            // update store them, so filters match whatever case the caller sends.
            if (!isBlank(moduleType)) finder.condition("moduleType", normalizeModuleType(moduleType));
            if (!isBlank(statusId)) finder.condition("statusId", normalizeStatus(statusId));

            EntityList rows = finder.list();
            String normalizedKeyword = normalizeText(keyword);
            List<Map<String, Object>> all = new ArrayList<>();
            for (EntityValue row : rows) {
                String code = asString(row.getNoCheckSimple("definitionCode"));
                String name = asString(row.getNoCheckSimple("definitionName"));
                // A row is kept when the keyword is blank or appears, ignoring case, in either the
                // code or the name. A row with a null code and a null name is dropped whenever a
                // keyword is given.
                if (!isBlank(normalizedKeyword) && !containsIgnoreCase(code, normalizedKeyword) && !containsIgnoreCase(name, normalizedKeyword)) {
                    continue;
                }
                // The version summary is left out of list rows, which avoids one extra version
                // query per definition.
                all.add(toDefinitionMap(ec, row, false));
            }
            return paginate(all, safePageIndex, safePageSize);
        } catch (Exception e) {
            logger.error("Error listing workflow definitions", e);
            return error("INTERNAL_ERROR", "Failed to list workflow definitions: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Builds one definition with its active-version summary, all of its versions (newest update
     * first) and all of its bindings (lowest priority number first).
     */
    public Map<String, Object> getDefinitionDetail(String definitionId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue definition = ec.getEntity().find(WORKFLOW_DEFINITION)
                    .condition("definitionId", definitionId)
                    .one();
            // A missing id returns an error map, not an exception, so callers test the "error" key
            // rather than catching.
            if (definition == null) return error("RESOURCE_NOT_FOUND", "Workflow definition not found: " + definitionId);

            Map<String, Object> result = toDefinitionMap(ec, definition, true);
            List<Map<String, Object>> versions = new ArrayList<>();
            EntityList versionRows = ec.getEntity().find(WORKFLOW_DEFINITION_VERSION)
                    .condition("definitionId", definitionId)
                    .orderBy("-updatedDate")
                    .list();
            for (EntityValue row : versionRows) versions.add(toVersionMap(row));
            result.put("versions", versions);

            List<Map<String, Object>> bindings = new ArrayList<>();
            EntityList bindingRows = ec.getEntity().find(WORKFLOW_BINDING)
                    .condition("definitionId", definitionId)
                    .orderBy("priority")
                    .list();
            for (EntityValue row : bindingRows) bindings.add(toBindingMap(row));
            result.put("bindings", bindings);

            return result;
        } catch (Exception e) {
            logger.error("Error getting workflow definition {}", definitionId, e);
            return error("INTERNAL_ERROR", "Failed to get workflow definition: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * The name is checked before a context is opened, so invalid input never touches the database
     * and needs no cleanup.
     */
    public Map<String, Object> createDefinition(Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        String definitionName = normalizeText(payload.get("definitionName"));
        if (isBlank(definitionName)) return error("VALIDATION_ERROR", "definitionName is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            EntityValue definition = ec.getEntity().makeValue(WORKFLOW_DEFINITION);
            // A supplied definitionCode wins. Otherwise a code is generated from the day's prefix
            // plus a three-digit number.
            definition.set("definitionCode", firstNonBlank(normalizeText(payload.get("definitionCode")), generateDefinitionCode(ec)));
            definition.set("definitionName", definitionName);
            definition.set("moduleType", normalizeModuleType(payload.get("moduleType")));
            // A blank statusId becomes DRAFT; any other value is uppercased and stored without
            // being checked against the known definition statuses.
            definition.set("statusId", normalizeStatus(firstNonBlank(normalizeText(payload.get("statusId")), DEFINITION_STATUS_DRAFT)));
            definition.set("description", normalizeText(payload.get("description")));
            definition.set("updatedDate", now);
            // The primary key is assigned from the sequence before create, and definitionId is
            // read back afterwards, so the version created next can point at it.
            definition.setSequencedIdPrimary();
            definition.create();

            String definitionId = asString(definition.getNoCheckSimple("definitionId"));
            // A first version is created only when the payload holds at least one version key. A
            // plain create leaves the definition with no versions until createVersion is called.
            Map<String, Object> versionPayload = extractVersionPayload(payload);
            if (!versionPayload.isEmpty()) {
                // The version shares the definition's timestamp, so both rows carry the same
                // updatedDate.
                createVersionInternal(ec, definitionId, versionPayload, now);
            }
            return Map.of("definitionId", definitionId);
        } catch (Exception e) {
            logger.error("Error creating workflow definition", e);
            return error("INTERNAL_ERROR", "Failed to create workflow definition: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Applies a partial update: only keys present in the payload change, and a present key whose
     * value is null or blank clears that column, except for definitionName, which must stay
     * non-blank.
     */
    public Map<String, Object> updateDefinition(String definitionId, Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue definition = ec.getEntity().find(WORKFLOW_DEFINITION)
                    .condition("definitionId", definitionId)
                    .one();
            if (definition == null) return error("RESOURCE_NOT_FOUND", "Workflow definition not found: " + definitionId);

            if (payload.containsKey("definitionCode")) definition.set("definitionCode", normalizeText(payload.get("definitionCode")));
            if (payload.containsKey("definitionName")) {
                String name = normalizeText(payload.get("definitionName"));
                // This return comes before update(), so any fields already set on the loaded value
                // are thrown away and nothing is written.
                if (isBlank(name)) return error("VALIDATION_ERROR", "definitionName cannot be blank");
                definition.set("definitionName", name);
            }
            if (payload.containsKey("moduleType")) definition.set("moduleType", normalizeModuleType(payload.get("moduleType")));
            if (payload.containsKey("statusId")) definition.set("statusId", normalizeStatus(payload.get("statusId")));
            if (payload.containsKey("description")) definition.set("description", normalizeText(payload.get("description")));
            // updatedDate changes on every successful call, even when the payload holds none of
            // the known keys.
            definition.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            definition.update();

            return Map.of("definitionId", definitionId, "success", true);
        } catch (Exception e) {
            logger.error("Error updating workflow definition {}", definitionId, e);
            return error("INTERNAL_ERROR", "Failed to update workflow definition: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * The id is trimmed before use, so padded ids still match, and a blank id fails before any
     * context is opened.
     */
    public Map<String, Object> deleteDefinition(String definitionId) {
        String normalizedDefinitionId = normalizeText(definitionId);
        if (isBlank(normalizedDefinitionId)) {
            return error("VALIDATION_ERROR", "definitionId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue definition = ec.getEntity().find(WORKFLOW_DEFINITION)
                    .condition("definitionId", normalizedDefinitionId)
                    .one();
            if (definition == null) {
                return error("RESOURCE_NOT_FOUND", "Workflow definition not found: " + normalizedDefinitionId);
            }

            // Any instance at all, in any status, blocks deletion; the whole list is loaded just
            // to count it.
            int instanceCount = ec.getEntity().find(WORKFLOW_INSTANCE)
                    .condition("definitionId", normalizedDefinitionId)
                    .list()
                    .size();
            if (instanceCount > 0) {
                return error("FORBIDDEN", "Workflow definition has instances and cannot be deleted");
            }

            // Bindings and versions are removed before the definition itself, so no binding or
            // version row is left pointing at a deleted definition.
            deleteRowsByField(ec, WORKFLOW_BINDING, "definitionId", normalizedDefinitionId);
            deleteRowsByField(ec, WORKFLOW_DEFINITION_VERSION, "definitionId", normalizedDefinitionId);
            definition.delete();

            return Map.of("definitionId", normalizedDefinitionId, "success", true);
        } catch (Exception e) {
            logger.error("Error deleting workflow definition {}", normalizedDefinitionId, e);
            return error("INTERNAL_ERROR", "Failed to delete workflow definition: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Adds a new version to an existing definition. The version starts as DRAFT unless the payload
     * gives a status, and publishing is a separate call.
     */
    public Map<String, Object> createVersion(String definitionId, Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue definition = ec.getEntity().find(WORKFLOW_DEFINITION).condition("definitionId", definitionId).one();
            if (definition == null) return error("RESOURCE_NOT_FOUND", "Workflow definition not found: " + definitionId);

            Timestamp now = new Timestamp(System.currentTimeMillis());
            EntityValue version = createVersionInternal(ec, definitionId, payload, now);
            // Map.of rejects null values, so a null version number would throw here and come back
            // as an INTERNAL_ERROR map.
            return Map.of("definitionId", definitionId,
                    "versionId", asString(version.getNoCheckSimple("versionId")),
                    "versionNo", asString(version.getNoCheckSimple("versionNo")));
        } catch (Exception e) {
            logger.error("Error creating workflow definition version for {}", definitionId, e);
            return error("INTERNAL_ERROR", "Failed to create workflow version: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Marks the version as published and makes it the definition's active version. Other versions
     * that were published earlier keep their status, and resolveWorkflowVersion prefers
     * activeVersionId over them.
     */
    public Map<String, Object> publishVersion(String definitionId, String versionId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue definition = ec.getEntity().find(WORKFLOW_DEFINITION).condition("definitionId", definitionId).one();
            if (definition == null) return error("RESOURCE_NOT_FOUND", "Workflow definition not found: " + definitionId);

            EntityValue version = ec.getEntity().find(WORKFLOW_DEFINITION_VERSION).condition("versionId", versionId).one();
            // The version must belong to the given definition. A version id from another
            // definition is reported as not found and not published.
            if (version == null || !Objects.equals(definitionId, asString(version.getNoCheckSimple("definitionId")))) {
                return error("RESOURCE_NOT_FOUND", "Workflow version not found: " + versionId);
            }

            Timestamp now = new Timestamp(System.currentTimeMillis());
            // The version row is written before the definition row, and both share one timestamp,
            // so publishedDate equals the definition's updatedDate.
            version.set("statusId", VERSION_STATUS_PUBLISHED);
            version.set("publishedDate", now);
            version.set("updatedDate", now);
            version.update();

            definition.set("activeVersionId", versionId);
            definition.set("statusId", DEFINITION_STATUS_PUBLISHED);
            definition.set("updatedDate", now);
            definition.update();

            return Map.of("definitionId", definitionId, "versionId", versionId, "success", true);
        } catch (Exception e) {
            logger.error("Error publishing workflow definition version {} for {}", versionId, definitionId, e);
            return error("INTERNAL_ERROR", "Failed to publish workflow version: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists bindings in priority order, with each filter normalized the same way findActiveBinding
     * normalizes, then pages the result in memory.
     */
    public Map<String, Object> listBindings(int pageIndex, int pageSize, String moduleType, String businessType, String statusId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safePageIndex = Math.max(pageIndex, 0);
            int safePageSize = pageSize > 0 ? pageSize : 20;

            EntityFind finder = ec.getEntity().find(WORKFLOW_BINDING).orderBy("priority");
            if (!isBlank(moduleType)) finder.condition("moduleType", normalizeModuleType(moduleType));
            if (!isBlank(businessType)) finder.condition("businessType", normalizeBusinessType(businessType));
            if (!isBlank(statusId)) finder.condition("statusId", normalizeStatus(statusId));

            EntityList rows = finder.list();
            List<Map<String, Object>> all = new ArrayList<>();
            for (EntityValue row : rows) all.add(toBindingMap(row));
            return paginate(all, safePageIndex, safePageSize);
        } catch (Exception e) {
            logger.error("Error listing workflow bindings", e);
            return error("INTERNAL_ERROR", "Failed to list workflow bindings: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * All three required fields are normalized before validation, so whitespace-only values count
     * as missing and module and business types are stored lowercased.
     */
    public Map<String, Object> createBinding(Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        String moduleType = normalizeModuleType(payload.get("moduleType"));
        String businessType = normalizeBusinessType(payload.get("businessType"));
        String definitionId = normalizeText(payload.get("definitionId"));
        if (isBlank(moduleType)) return error("VALIDATION_ERROR", "moduleType is required");
        if (isBlank(businessType)) return error("VALIDATION_ERROR", "businessType is required");
        if (isBlank(definitionId)) return error("VALIDATION_ERROR", "definitionId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The definition must exist when the binding is made; later deletion of the definition
            // also removes its bindings.
            EntityValue definition = ec.getEntity().find(WORKFLOW_DEFINITION).condition("definitionId", definitionId).one();
            if (definition == null) return error("RESOURCE_NOT_FOUND", "Workflow definition not found: " + definitionId);

            Timestamp now = new Timestamp(System.currentTimeMillis());
            EntityValue binding = ec.getEntity().makeValue(WORKFLOW_BINDING);
            binding.set("moduleType", moduleType);
            binding.set("businessType", businessType);
            binding.set("definitionId", definitionId);
            // A missing or non-numeric priority becomes 100. Lower numbers are matched first,
            // because findActiveBinding walks bindings in ascending priority.
            binding.set("priority", toInteger(payload.get("priority"), 100));
            // A blank status makes the binding ACTIVE at creation, so new bindings take part in
            // matching right away.
            binding.set("statusId", firstNonBlank(normalizeStatus(payload.get("statusId")), BINDING_STATUS_ACTIVE));
            binding.set("updatedDate", now);
            binding.setSequencedIdPrimary();
            binding.create();

            return Map.of("bindingId", asString(binding.getNoCheckSimple("bindingId")));
        } catch (Exception e) {
            logger.error("Error creating workflow binding", e);
            return error("INTERNAL_ERROR", "Failed to create workflow binding: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Partial update of a binding: only keys present in the payload are applied, and a new
     * definitionId must point at an existing definition.
     */
    public Map<String, Object> updateBinding(String bindingId, Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue binding = ec.getEntity().find(WORKFLOW_BINDING).condition("bindingId", bindingId).one();
            if (binding == null) return error("RESOURCE_NOT_FOUND", "Workflow binding not found: " + bindingId);

            if (payload.containsKey("moduleType")) binding.set("moduleType", normalizeModuleType(payload.get("moduleType")));
            if (payload.containsKey("businessType")) binding.set("businessType", normalizeBusinessType(payload.get("businessType")));
            if (payload.containsKey("definitionId")) {
                String definitionId = normalizeText(payload.get("definitionId"));
                if (isBlank(definitionId)) return error("VALIDATION_ERROR", "definitionId cannot be blank");
                EntityValue definition = ec.getEntity().find(WORKFLOW_DEFINITION).condition("definitionId", definitionId).one();
                if (definition == null) return error("RESOURCE_NOT_FOUND", "Workflow definition not found: " + definitionId);
                binding.set("definitionId", definitionId);
            }
            // A present but non-numeric priority resets to 100 rather than keeping the old value.
            if (payload.containsKey("priority")) binding.set("priority", toInteger(payload.get("priority"), 100));
            // A present but blank statusId stores INACTIVE, whereas createBinding defaults the
            // same case to ACTIVE.
            if (payload.containsKey("statusId")) binding.set("statusId", firstNonBlank(normalizeStatus(payload.get("statusId")), BINDING_STATUS_INACTIVE));
            binding.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            binding.update();

            return Map.of("bindingId", bindingId, "success", true);
        } catch (Exception e) {
            logger.error("Error updating workflow binding {}", bindingId, e);
            return error("INTERNAL_ERROR", "Failed to update workflow binding: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Opens a workflow run for one business record: picks a definition and version, turns the
     * version into ordered nodes, creates the instance at the first node plus its pending task,
     * writes an audit row, and syncs the business status to the START event.
     */
    public Map<String, Object> startInstance(Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        String moduleType = normalizeModuleType(payload.get("moduleType"));
        String businessType = normalizeBusinessType(payload.get("businessType"));
        String businessId = normalizeText(payload.get("businessId"));
        if (isBlank(moduleType)) return error("VALIDATION_ERROR", "moduleType is required");
        if (isBlank(businessType)) return error("VALIDATION_ERROR", "businessType is required");
        if (isBlank(businessId)) return error("VALIDATION_ERROR", "businessId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // An explicit definitionId overrides binding lookup. If that id matches no row, the
            // error below names the module and business type, not the id.
            String definitionId = normalizeText(payload.get("definitionId"));
            EntityValue definition = null;
            if (!isBlank(definitionId)) {
                definition = ec.getEntity().find(WORKFLOW_DEFINITION).condition("definitionId", definitionId).one();
            } else {
                EntityValue binding = findActiveBinding(ec, moduleType, businessType);
                if (binding != null) {
                    definitionId = asString(binding.getNoCheckSimple("definitionId"));
                    definition = ec.getEntity().find(WORKFLOW_DEFINITION).condition("definitionId", definitionId).one();
                }
            }
            if (definition == null) {
                return error("RESOURCE_NOT_FOUND", "No active workflow definition bound for " + moduleType + "/" + businessType);
            }

            String versionId = normalizeText(payload.get("versionId"));
            // Passing a versionId that belongs to another definition gives null here, even if the
            // definition has other usable versions.
            EntityValue version = resolveWorkflowVersion(ec, definition, versionId);
            if (version == null) return error("RESOURCE_NOT_FOUND", "No publishable workflow version found");

            List<NodeConfig> nodes = parseNodes(version);
            String startPartyId = normalizeText(payload.get("startPartyId"));
            // A version with no parseable nodes still runs as one default node, assigned to
            // assigneePartyId or, failing that, to the starter. decideTask re-parses the same
            // version, finds no node, and so ends the instance after one decision.
            if (nodes.isEmpty()) {
                String fallbackAssignee = firstNonBlank(normalizeText(payload.get("assigneePartyId")), startPartyId);
                nodes = List.of(new NodeConfig(1, "NODE_1", "默认审批节点", fallbackAssignee, null, null));
            }
            // parseNodes sorts by nodeSeq, so the first element is the lowest-numbered node, not
            // the first one written in the JSON.
            NodeConfig firstNode = nodes.get(0);

            Timestamp now = new Timestamp(System.currentTimeMillis());
            EntityValue instance = ec.getEntity().makeValue(WORKFLOW_INSTANCE);
            instance.set("instanceNo", generateInstanceNo(ec));
            instance.set("definitionId", asString(definition.getNoCheckSimple("definitionId")));
            instance.set("versionId", asString(version.getNoCheckSimple("versionId")));
            instance.set("moduleType", moduleType);
            instance.set("businessType", businessType);
            instance.set("businessId", businessId);
            instance.set("businessNo", normalizeText(payload.get("businessNo")));
            instance.set("statusId", INSTANCE_STATUS_RUNNING);
            instance.set("currentNodeSeq", firstNode.nodeSeq());
            instance.set("currentNodeKey", firstNode.nodeKey());
            instance.set("currentAssigneePartyId", firstNode.assigneePartyId());
            instance.set("startPartyId", startPartyId);
            instance.set("startDate", now);
            // Stores payloadJson when given as text or an object; otherwise the payload key is
            // serialized; null if neither is present.
            instance.set("payloadJson", normalizeJson(payload.get("payloadJson"), payload.get("payload")));
            instance.set("updatedDate", now);
            instance.setSequencedIdPrimary();
            instance.create();

            // The instance must be created first because the task and the audit row both need its
            // sequenced id.
            EntityValue task = createTask(ec, asString(instance.getNoCheckSimple("instanceId")), firstNode, now);
            appendAudit(ec, asString(instance.getNoCheckSimple("instanceId")), asString(task.getNoCheckSimple("taskId")),
                    "INSTANCE_START", startPartyId, normalizeText(payload.get("comment")), payload, now);
            // Business status sync runs last and swallows its own errors, so a failed sync never
            // undoes the started instance.
            syncBusinessStatus(ec, moduleType, businessId, "START");

            // A LinkedHashMap keeps the response keys in this order and, unlike Map.of, accepts
            // null values.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("instanceId", instance.getNoCheckSimple("instanceId"));
            result.put("instanceNo", instance.getNoCheckSimple("instanceNo"));
            result.put("statusId", instance.getNoCheckSimple("statusId"));
            result.put("currentTaskId", task.getNoCheckSimple("taskId"));
            result.put("currentNodeKey", task.getNoCheckSimple("nodeKey"));
            return result;
        } catch (Exception e) {
            logger.error("Error starting workflow instance", e);
            return error("INTERNAL_ERROR", "Failed to start workflow instance: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns one instance with its tasks in node order and its audit rows newest first.
     */
    public Map<String, Object> getInstanceDetail(String instanceId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue instance = ec.getEntity().find(WORKFLOW_INSTANCE).condition("instanceId", instanceId).one();
            if (instance == null) return error("RESOURCE_NOT_FOUND", "Workflow instance not found: " + instanceId);

            Map<String, Object> result = toInstanceMap(instance);

            List<Map<String, Object>> tasks = new ArrayList<>();
            EntityList taskRows = ec.getEntity().find(WORKFLOW_TASK)
                    .condition("instanceId", instanceId)
                    .orderBy("nodeSeq")
                    .list();
            for (EntityValue row : taskRows) tasks.add(toTaskMap(row, instance));
            result.put("tasks", tasks);

            List<Map<String, Object>> audits = new ArrayList<>();
            EntityList auditRows = ec.getEntity().find(WORKFLOW_AUDIT_LOG)
                    .condition("instanceId", instanceId)
                    .orderBy("-actionDate")
                    .list();
            for (EntityValue row : auditRows) audits.add(toAuditMap(row));
            result.put("audits", audits);

            return result;
        } catch (Exception e) {
            logger.error("Error getting workflow instance detail {}", instanceId, e);
            return error("INTERNAL_ERROR", "Failed to get workflow instance detail: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Persist explicit human approval evidence for a governed write path.
     * The instance id is derived from the business id and payload, so repeated calls return the existing record.
     */
    public Map<String, Object> recordExplicitGovernedActionApproval(String businessId,
                                                                    String operatorPartyId,
                                                                    Map<String, Object> approvalPayload) {
        // Trimmed identity values must be non-blank and the payload non-empty; nothing is written
        // otherwise.
        if (isBlank(normalizeText(businessId)) || isBlank(normalizeText(operatorPartyId)) || approvalPayload == null || approvalPayload.isEmpty()) {
            return error("VALIDATION_ERROR", "Governed action approval identity and payload are required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            // begin returns whether this call started the transaction. Commit and rollback happen
            // only in that case, so a transaction opened by a caller is left for the caller to
            // end.
            began = ec.getTransaction().begin(null);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // The id is derived from a name-based UUID of the business id and the payload's
            // toString, dashes removed and cut to 24 hex characters, then prefixed. The operator
            // is not part of the input, and two maps with equal entries give the same id only when
            // their toString output, and so their iteration order, also matches.
            String instanceId = "wfga" + UUID.nameUUIDFromBytes(
                    (businessId + "|" + String.valueOf(approvalPayload)).getBytes(StandardCharsets.UTF_8)
            ).toString().replace("-", "").substring(0, 24);
            EntityValue existing = ec.getEntity().find(WORKFLOW_INSTANCE).condition("instanceId", instanceId).one();
            // When the derived id already exists, the stored row is returned unchanged, which
            // makes repeated calls with the same input idempotent.
            if (existing != null) {
                if (began) ec.getTransaction().commit();
                return toInstanceMap(existing);
            }

            EntityValue instance = ec.getEntity().makeValue(WORKFLOW_INSTANCE);
            instance.set("instanceId", instanceId);
            // The instance id is 28 characters long (prefix of 4 plus 24), so substring(length -
            // 12) takes its last 12 hex characters for the instance number.
            instance.set("instanceNo", "GOVERNED-" + instanceId.substring(instanceId.length() - 12));
            instance.set("definitionId", "MAGICBALL_GOVERNED_ACTION");
            instance.set("versionId", "MAGICBALL_GOVERNED_ACTION_V1");
            instance.set("moduleType", "magicball");
            instance.set("businessType", "governed_commercial_action");
            instance.set("businessId", businessId);
            instance.set("businessNo", businessId);
            // The record is created already APPROVED with start and end at the same moment. No
            // task row is made, and the audit row below carries a null taskId.
            instance.set("statusId", INSTANCE_STATUS_APPROVED);
            instance.set("currentNodeSeq", 1);
            instance.set("currentNodeKey", "EXPLICIT_APPROVAL");
            instance.set("currentAssigneePartyId", operatorPartyId);
            instance.set("startPartyId", operatorPartyId);
            instance.set("startDate", now);
            instance.set("endDate", now);
            // Unlike startInstance, the payload is always serialized here; a failure throws and
            // rolls back the transaction.
            instance.set("payloadJson", objectMapper.writeValueAsString(approvalPayload));
            instance.set("updatedDate", now);
            instance.create();

            // The audit row is written inside the same transaction as the instance, so both are
            // stored or neither is.
            appendAudit(ec, instanceId, null, "EXPLICIT_APPROVAL", operatorPartyId,
                    "Explicit approval for governed commercial action", approvalPayload, now);
            if (began) ec.getTransaction().commit();
            return toInstanceMap(instance);
        } catch (Exception failure) {
            if (began) {
                try { ec.getTransaction().rollback("Governed action approval failed", failure); }
                catch (Exception rollback) { /* preserve original failure */ }
            }
            return error("INTERNAL_ERROR", "Failed to persist governed action approval: " + failure.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Pending tasks only, optionally for one assignee.
     */
    public Map<String, Object> listTodoTasks(int pageIndex, int pageSize, String assigneePartyId, String moduleType, String businessType) {
        return listTasksByStatus(pageIndex, pageSize, assigneePartyId, moduleType, businessType, true);
    }

    /**
     * Every task that is no longer pending: approved, rejected or cancelled.
     */
    public Map<String, Object> listHistoryTasks(int pageIndex, int pageSize, String assigneePartyId, String moduleType, String businessType) {
        return listTasksByStatus(pageIndex, pageSize, assigneePartyId, moduleType, businessType, false);
    }

    public Map<String, Object> approveTask(String taskId, String operatorPartyId, String comment, Map<String, Object> payload) {
        return decideTask(taskId, operatorPartyId, comment, payload, true);
    }

    public Map<String, Object> rejectTask(String taskId, String operatorPartyId, String comment, Map<String, Object> payload) {
        return decideTask(taskId, operatorPartyId, comment, payload, false);
    }

    /**
     * Cancels a running instance: every pending task becomes CANCELLED, the instance is closed
     * with its current-node fields cleared, an audit row is added, and the business record is
     * synced with the RECALL event.
     */
    public Map<String, Object> recallInstance(String instanceId, String operatorPartyId, String comment) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue instance = ec.getEntity().find(WORKFLOW_INSTANCE).condition("instanceId", instanceId).one();
            if (instance == null) return error("RESOURCE_NOT_FOUND", "Workflow instance not found: " + instanceId);
            String statusId = asString(instance.getNoCheckSimple("statusId"));
            // Approved, rejected and already cancelled instances cannot be recalled, so each
            // instance is closed at most once.
            if (!INSTANCE_STATUS_RUNNING.equals(statusId)) {
                return error("FORBIDDEN", "Only running instance can be recalled");
            }

            Timestamp now = new Timestamp(System.currentTimeMillis());
            EntityList pendingTasks = ec.getEntity().find(WORKFLOW_TASK)
                    .condition("instanceId", instanceId)
                    .condition("statusId", TASK_STATUS_PENDING)
                    .list();
            for (EntityValue pending : pendingTasks) {
                pending.set("statusId", TASK_STATUS_CANCELLED);
                pending.set("completedDate", now);
                pending.set("updatedDate", now);
                pending.update();
            }
            instance.set("statusId", INSTANCE_STATUS_CANCELLED);
            instance.set("endDate", now);
            instance.set("currentNodeSeq", null);
            instance.set("currentNodeKey", null);
            instance.set("currentAssigneePartyId", null);
            instance.set("updatedDate", now);
            instance.update();

            // The recall audit has no task id and an empty payload, because it applies to the
            // whole instance.
            appendAudit(ec, instanceId, null, "INSTANCE_RECALL", operatorPartyId, comment, Map.of(), now);
            syncBusinessStatus(ec, asString(instance.getNoCheckSimple("moduleType")), asString(instance.getNoCheckSimple("businessId")), "RECALL");
            return Map.of("instanceId", instanceId, "statusId", INSTANCE_STATUS_CANCELLED);
        } catch (Exception e) {
            logger.error("Error recalling workflow instance {}", instanceId, e);
            return error("INTERNAL_ERROR", "Failed to recall workflow instance: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists audit rows newest first, across all instances when instanceId is blank, paged in
     * memory.
     */
    public Map<String, Object> listAudits(int pageIndex, int pageSize, String instanceId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safePageIndex = Math.max(pageIndex, 0);
            int safePageSize = pageSize > 0 ? pageSize : 20;
            EntityFind finder = ec.getEntity().find(WORKFLOW_AUDIT_LOG).orderBy("-actionDate");
            if (!isBlank(instanceId)) finder.condition("instanceId", instanceId);
            EntityList rows = finder.list();
            List<Map<String, Object>> all = new ArrayList<>();
            for (EntityValue row : rows) all.add(toAuditMap(row));
            return paginate(all, safePageIndex, safePageSize);
        } catch (Exception e) {
            logger.error("Error listing workflow audits", e);
            return error("INTERNAL_ERROR", "Failed to list workflow audits: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private Map<String, Object> listTasksByStatus(int pageIndex, int pageSize, String assigneePartyId, String moduleType, String businessType, boolean todoOnly) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            String normalizedModuleType = normalizeModuleType(moduleType);
            String normalizedBusinessType = normalizeBusinessType(businessType);
            // The joined task-and-instance entity lets module and business type filters, which
            // live on the instance, apply in the same query as task status.
            EntityFind finder = ec.getEntity().find(WORKFLOW_TASK_AND_INSTANCE).orderBy("-createdDate");
            if (!isBlank(assigneePartyId)) finder.condition("assigneePartyId", assigneePartyId);
            if (todoOnly) {
                finder.condition("statusId", TASK_STATUS_PENDING);
            } else {
                // History uses not-equals PENDING, so any task status other than PENDING is
                // included.
                finder.condition("statusId", "not-equals", TASK_STATUS_PENDING);
            }
            if (!isBlank(normalizedModuleType)) finder.condition("moduleType", normalizedModuleType);
            if (!isBlank(normalizedBusinessType)) finder.condition("businessType", normalizedBusinessType);

            CommercialListQuerySupport.Page page = CommercialListQuerySupport.execute(finder, pageIndex, pageSize);
            List<Map<String, Object>> data = new ArrayList<>();
            for (EntityValue task : page.rows()) {
                data.add(toTaskViewMap(task));
            }
            return pageResult(data, page);
        } catch (Exception e) {
            logger.error("Error listing workflow tasks", e);
            return error("INTERNAL_ERROR", "Failed to list workflow tasks: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Records one approval or rejection and routes the instance. Checks run in order: the task
     * exists, is PENDING, the operator is its assignee, and its instance is RUNNING. Then the task
     * is closed, the next node is chosen from the version's nodes, and either a new pending task
     * is opened or the instance is finished.
     */
    private Map<String, Object> decideTask(String taskId, String operatorPartyId, String comment, Map<String, Object> payload, boolean approved) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue task = ec.getEntity().find(WORKFLOW_TASK).condition("taskId", taskId).one();
            if (task == null) return error("RESOURCE_NOT_FOUND", "Workflow task not found: " + taskId);
            if (!TASK_STATUS_PENDING.equals(asString(task.getNoCheckSimple("statusId")))) {
                return error("FORBIDDEN", "Only pending task can be decided");
            }
            String taskAssigneePartyId = normalizeText(task.getNoCheckSimple("assigneePartyId"));
            // A task with no assignee can be decided by any operator; otherwise the trimmed
            // operator id must match exactly.
            if (!isBlank(taskAssigneePartyId) && !Objects.equals(taskAssigneePartyId, normalizeText(operatorPartyId))) {
                return error("FORBIDDEN", "Only the task assignee can decide this task");
            }

            String instanceId = asString(task.getNoCheckSimple("instanceId"));
            EntityValue instance = ec.getEntity().find(WORKFLOW_INSTANCE).condition("instanceId", instanceId).one();
            if (instance == null) return error("RESOURCE_NOT_FOUND", "Workflow instance not found: " + instanceId);
            if (!INSTANCE_STATUS_RUNNING.equals(asString(instance.getNoCheckSimple("statusId")))) {
                return error("FORBIDDEN", "Workflow instance is not running");
            }

            Timestamp now = new Timestamp(System.currentTimeMillis());
            task.set("statusId", approved ? TASK_STATUS_APPROVED : TASK_STATUS_REJECTED);
            task.set("decisionComment", normalizeText(comment));
            task.set("completedDate", now);
            task.set("updatedDate", now);
            // The task is closed and audited before routing, so its decision stays recorded even
            // when routing finds no further node.
            task.update();

            appendAudit(ec, instanceId, taskId, approved ? "TASK_APPROVE" : "TASK_REJECT",
                    operatorPartyId, comment, payload == null ? Map.of() : payload, now);

            EntityValue version = ec.getEntity().find(WORKFLOW_DEFINITION_VERSION)
                    .condition("versionId", asString(instance.getNoCheckSimple("versionId")))
                    .one();
            // Nodes are re-parsed from the version the instance started on, so edits to other
            // versions never change a running instance's route.
            List<NodeConfig> nodes = parseNodes(version);
            // findNode matches by sequence or by key, whichever hits first while scanning the
            // sorted list; a task with no nodeSeq is treated as node 1.
            NodeConfig currentNode = findNode(nodes, toInteger(task.getNoCheckSimple("nodeSeq"), 1),
                    asString(task.getNoCheckSimple("nodeKey")));

            // The decision picks the node's own jump target: approveNextSeq on approval,
            // rejectNextSeq on rejection. With no current node both stay null and the instance
            // finishes.
            Integer nextNodeSeq = currentNode != null
                    ? (approved ? currentNode.approveNextSeq() : currentNode.rejectNextSeq())
                    : null;
            // An approval without an explicit target moves to the next higher sequence. A
            // rejection without a target is never routed onward and ends the instance as REJECTED.
            if (approved && nextNodeSeq == null && currentNode != null) {
                nextNodeSeq = findNextNodeSeq(nodes, currentNode.nodeSeq());
            }

            if (nextNodeSeq != null) {
                NodeConfig nextNode = findNode(nodes, nextNodeSeq, null);
                // A jump target that names no existing node falls through to the finishing branch
                // below, using the approve or reject outcome of this decision.
                if (nextNode != null) {
                    instance.set("statusId", INSTANCE_STATUS_RUNNING);
                    instance.set("currentNodeSeq", nextNode.nodeSeq());
                    instance.set("currentNodeKey", nextNode.nodeKey());
                    instance.set("currentAssigneePartyId", nextNode.assigneePartyId());
                    instance.set("updatedDate", now);
                    instance.update();

                    // Routing to a node, including a rejection that jumps back to an earlier one,
                    // always creates a fresh PENDING task; earlier tasks for that node keep their
                    // final status.
                    EntityValue nextTask = createTask(ec, instanceId, nextNode, now);
                    appendAudit(ec, instanceId, asString(nextTask.getNoCheckSimple("taskId")), "TASK_NEXT",
                            operatorPartyId, comment, Map.of("nextNodeKey", nextNode.nodeKey(), "nextNodeSeq", nextNode.nodeSeq()), now);

                    return Map.of(
                            "instanceId", instanceId,
                            "statusId", INSTANCE_STATUS_RUNNING,
                            "currentTaskId", asString(nextTask.getNoCheckSimple("taskId")),
                            "currentNodeKey", nextNode.nodeKey()
                    );
                }
            }

            // Reaching here means no further node: the instance closes as APPROVED or REJECTED to
            // match this decision, and the current-node fields are cleared so the instance no
            // longer shows a current node.
            String finalStatus = approved ? INSTANCE_STATUS_APPROVED : INSTANCE_STATUS_REJECTED;
            instance.set("statusId", finalStatus);
            instance.set("endDate", now);
            instance.set("currentNodeSeq", null);
            instance.set("currentNodeKey", null);
            instance.set("currentAssigneePartyId", null);
            instance.set("updatedDate", now);
            instance.update();

            appendAudit(ec, instanceId, taskId, approved ? "INSTANCE_APPROVED" : "INSTANCE_REJECTED",
                    operatorPartyId, comment, payload == null ? Map.of() : payload, now);

            // Business status is synced only when the instance finishes, never on moves between
            // nodes.
            syncBusinessStatus(ec, asString(instance.getNoCheckSimple("moduleType")),
                    asString(instance.getNoCheckSimple("businessId")),
                    approved ? "APPROVE" : "REJECT");

            return Map.of("instanceId", instanceId, "statusId", finalStatus);
        } catch (Exception e) {
            logger.error("Error deciding workflow task {}", taskId, e);
            return error("INTERNAL_ERROR", "Failed to process workflow task: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Picks the version to run, in this order: an explicit version id, which must belong to the
     * definition or null is returned with no fallback; the definition's activeVersionId; the most
     * recently published version; and finally the most recently updated version of any status.
     */
    private EntityValue resolveWorkflowVersion(ExecutionContext ec, EntityValue definition, String targetVersionId) {
        String definitionId = asString(definition.getNoCheckSimple("definitionId"));
        if (!isBlank(targetVersionId)) {
            EntityValue target = ec.getEntity().find(WORKFLOW_DEFINITION_VERSION).condition("versionId", targetVersionId).one();
            if (target != null && Objects.equals(definitionId, asString(target.getNoCheckSimple("definitionId")))) return target;
            return null;
        }

        String activeVersionId = asString(definition.getNoCheckSimple("activeVersionId"));
        if (!isBlank(activeVersionId)) {
            EntityValue active = ec.getEntity().find(WORKFLOW_DEFINITION_VERSION).condition("versionId", activeVersionId).one();
            // The active version is used without checking its definitionId, and a dangling
            // activeVersionId falls through to the published lookup.
            if (active != null) return active;
        }

        EntityValue published = ec.getEntity().find(WORKFLOW_DEFINITION_VERSION)
                .condition("definitionId", definitionId)
                .condition("statusId", VERSION_STATUS_PUBLISHED)
                .orderBy("-publishedDate")
                .one();
        if (published != null) return published;

        // This last step can return a DRAFT version, so a definition that was never published can
        // still start instances if it has any version.
        return ec.getEntity().find(WORKFLOW_DEFINITION_VERSION)
                .condition("definitionId", definitionId)
                .orderBy("-updatedDate")
                .one();
    }

    /**
     * Scans ACTIVE bindings in ascending priority. The first row whose lowercased module and
     * business type both match wins. Rows of the same module with a blank business type act as a
     * wildcard, and the last such row seen is returned only when no exact match exists. Example:
     * bindings (order, blank, 10), (order, quote, 50) and a request for order/quote return the
     * priority 50 row.
     */
    private EntityValue findActiveBinding(ExecutionContext ec, String moduleType, String businessType) {
        EntityList rows = ec.getEntity().find(WORKFLOW_BINDING)
                .condition("statusId", BINDING_STATUS_ACTIVE)
                .orderBy("priority")
                .list();
        EntityValue fallback = null;
        for (EntityValue row : rows) {
            String rowModuleType = normalizeModuleType(row.getNoCheckSimple("moduleType"));
            if (!Objects.equals(rowModuleType, moduleType)) continue;
            String rowBusinessType = normalizeBusinessType(row.getNoCheckSimple("businessType"));
            if (Objects.equals(rowBusinessType, businessType)) return row;
            if (isBlank(rowBusinessType)) fallback = row;
        }
        return fallback;
    }

    /**
     * Creates the PENDING task for a node, copying the node's key, name and assignee so the task
     * keeps them even if the version's JSON changes later.
     */
    private EntityValue createTask(ExecutionContext ec, String instanceId, NodeConfig node, Timestamp now) {
        EntityValue task = ec.getEntity().makeValue(WORKFLOW_TASK);
        task.set("instanceId", instanceId);
        task.set("nodeSeq", node.nodeSeq());
        task.set("nodeKey", node.nodeKey());
        task.set("nodeName", node.nodeName());
        task.set("assigneePartyId", node.assigneePartyId());
        task.set("statusId", TASK_STATUS_PENDING);
        task.set("createdDate", now);
        task.set("updatedDate", now);
        task.setSequencedIdPrimary();
        task.create();
        return task;
    }

    /**
     * Writes one audit row. taskId may be null for instance-wide actions, any payload object is
     * stored as JSON, and a null actionDate is replaced with the current time.
     */
    private void appendAudit(ExecutionContext ec, String instanceId, String taskId, String actionType,
            String operatorPartyId, String comment, Object payload, Timestamp actionDate) {
        EntityValue log = ec.getEntity().makeValue(WORKFLOW_AUDIT_LOG);
        log.set("instanceId", instanceId);
        log.set("taskId", taskId);
        log.set("actionType", actionType);
        log.set("operatorPartyId", normalizeText(operatorPartyId));
        log.set("actionComment", normalizeText(comment));
        log.set("payloadJson", normalizeJson(payload, null));
        log.set("actionDate", actionDate == null ? new Timestamp(System.currentTimeMillis()) : actionDate);
        log.setSequencedIdPrimary();
        log.create();
    }

    /**
     * Turns a version into nodes sorted by nodeSeq: nodesJson first, and approversJson only when
     * nodesJson yields no node. Both parsers return mutable lists, which the in-place sort needs.
     */
    private List<NodeConfig> parseNodes(EntityValue version) {
        if (version == null) return List.of();
        String nodesJson = asString(version.getNoCheckSimple("nodesJson"));
        List<NodeConfig> nodes = parseNodesJson(nodesJson);
        if (nodes.isEmpty()) nodes = parseApproversAsNodes(asString(version.getNoCheckSimple("approversJson")));
        // List.sort is stable, so nodes sharing a sequence keep their JSON order and findNode
        // returns the first of them.
        nodes.sort(Comparator.comparing(NodeConfig::nodeSeq));
        return nodes;
    }

    @SuppressWarnings("unchecked")
    private List<NodeConfig> parseNodesJson(String nodesJson) {
        if (isBlank(nodesJson)) return new ArrayList<>();
        try {
            Object value = objectMapper.readValue(nodesJson, Object.class);
            List<Map<String, Object>> rawNodes = new ArrayList<>();
            if (value instanceof List<?> list) {
                for (Object item : list) if (item instanceof Map<?, ?> map) rawNodes.add((Map<String, Object>) map);
            } else if (value instanceof Map<?, ?> map) {
                Object nested = map.get("nodes");
                if (nested instanceof List<?> list) {
                    for (Object item : list) if (item instanceof Map<?, ?> nodeMap) rawNodes.add((Map<String, Object>) nodeMap);
                }
            }

            List<NodeConfig> parsed = new ArrayList<>();
            int sequence = 1;
            for (Map<String, Object> raw : rawNodes) {
                // A non-numeric nodeSeq falls back to the position counter, so two nodes can end
                // up with the same sequence.
                int nodeSeq = toInteger(raw.get("nodeSeq"), sequence);
                String nodeKey = firstNonBlank(normalizeText(raw.get("nodeKey")), "NODE_" + nodeSeq);
                String nodeName = firstNonBlank(normalizeText(raw.get("nodeName")), "审批节点-" + nodeSeq);
                String assigneePartyId = firstNonBlank(normalizeText(raw.get("assigneePartyId")), normalizeText(raw.get("approverPartyId")));
                // Aliases are tried in order; the first one that parses as an integer wins, and a
                // null result means "no explicit jump".
                Integer approveNextSeq = nullableInteger(raw.get("approveNextSeq"), raw.get("nextNodeSeq"), raw.get("nextOnApprove"));
                Integer rejectNextSeq = nullableInteger(raw.get("rejectNextSeq"), raw.get("nextOnReject"));
                parsed.add(new NodeConfig(nodeSeq, nodeKey, nodeName, assigneePartyId, approveNextSeq, rejectNextSeq));
                sequence++;
            }
            return parsed;
        } catch (JsonProcessingException e) {
            logger.warn("Invalid nodesJson for workflow version: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    @SuppressWarnings("unchecked")
    private List<NodeConfig> parseApproversAsNodes(String approversJson) {
        if (isBlank(approversJson)) return new ArrayList<>();
        try {
            Object value = objectMapper.readValue(approversJson, Object.class);
            List<NodeConfig> nodes = new ArrayList<>();
            if (value instanceof List<?> list) {
                int sequence = 1;
                for (Object item : list) {
                    String assignee = null;
                    if (item instanceof String str) assignee = normalizeText(str);
                    if (item instanceof Map<?, ?> map) {
                        Map<String, Object> row = (Map<String, Object>) map;
                        assignee = firstNonBlank(normalizeText(row.get("assigneePartyId")), normalizeText(row.get("partyId")));
                    }
                    nodes.add(new NodeConfig(sequence, "NODE_" + sequence, "审批节点-" + sequence, assignee,
                            sequence < list.size() ? sequence + 1 : null, null));
                    sequence++;
                }
            }
            return nodes;
        } catch (JsonProcessingException e) {
            logger.warn("Invalid approversJson for workflow version: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Returns the first node in list order whose sequence equals nodeSeq or whose key equals
     * nodeKey. Both tests run on each node, so a key match on an earlier node beats a sequence
     * match on a later one.
     */
    private NodeConfig findNode(List<NodeConfig> nodes, Integer nodeSeq, String nodeKey) {
        if (nodes == null || nodes.isEmpty()) return null;
        for (NodeConfig node : nodes) {
            if (nodeSeq != null && node.nodeSeq() == nodeSeq.intValue()) return node;
            if (!isBlank(nodeKey) && Objects.equals(node.nodeKey(), nodeKey)) return node;
        }
        return null;
    }

    /**
     * Smallest sequence greater than the current one, or null when none is higher. For example,
     * sequences 1, 3, 7 with current 3 give 7.
     */
    private Integer findNextNodeSeq(List<NodeConfig> nodes, int currentNodeSeq) {
        if (nodes == null || nodes.isEmpty()) return null;
        int candidate = Integer.MAX_VALUE;
        for (NodeConfig node : nodes) {
            if (node.nodeSeq() > currentNodeSeq && node.nodeSeq() < candidate) candidate = node.nodeSeq();
        }
        return candidate == Integer.MAX_VALUE ? null : candidate;
    }

    /**
     * Mirrors a workflow event onto the business record for known modules only. Any failure is
     * logged and swallowed, so the workflow change that triggered it is kept.
     */
    private void syncBusinessStatus(ExecutionContext ec, String moduleType, String businessId, String eventType) {
        String normalizedModule = normalizeModuleType(moduleType);
        String normalizedBusinessId = normalizeText(businessId);
        if (isBlank(normalizedModule) || isBlank(normalizedBusinessId)) return;

        try {
            switch (normalizedModule) {
                case "order":
                    // For the order module the status is written through
                    // SalesLifecycleSupport.upsertOrderProfile as approvalStatus; events that map
                    // to null write nothing.
                    String approvalStatus = resolveOrderApprovalStatus(eventType);
                    if (!isBlank(approvalStatus)) {
                        SalesLifecycleSupport.upsertOrderProfile(ec, normalizedBusinessId,
                                Map.of("approvalStatus", approvalStatus));
                    }
                    break;
                case "procurement":
                    // Procurement has no START mapping, so starting an instance leaves the order
                    // header untouched.
                    String targetStatus = resolveBusinessStatus(normalizedModule, eventType);
                    if (!isBlank(targetStatus)) {
                        // A missing order header is skipped silently, with no error.
                        EntityValue order = ec.getEntity().find("mantle.order.OrderHeader")
                                .condition("orderId", normalizedBusinessId)
                                .one();
                        if (order != null) {
                            order.set("statusId", targetStatus);
                            order.update();
                        }
                    }
                    break;
                case "engineering-change":
                case "engineering_change":
                    // targetStatus is declared in the procurement case. The cases of a switch
                    // statement share one block, so this case can assign to it without declaring
                    // it again.
                    targetStatus = resolveBusinessStatus(normalizedModule, eventType);
                    if (!isBlank(targetStatus)) {
                        EntityValue ecn = ec.getEntity().find("mantle.work.effort.WorkEffort")
                                .condition("workEffortId", normalizedBusinessId)
                                .one();
                        if (ecn != null) {
                            ecn.set("statusId", targetStatus);
                            ecn.update();
                        }
                    }
                    break;
                default:
                    logger.debug("No workflow status sync mapping for moduleType={}", normalizedModule);
                    break;
            }
        } catch (Exception e) {
            logger.warn("Failed to sync business status for module={}, businessId={}, event={}",
                    normalizedModule, normalizedBusinessId, eventType, e);
        }
    }

    /**
     * Maps workflow events to the order approval status; the event is trimmed and uppercased, and
     * unknown or blank events give null so no write happens.
     */
    private String resolveOrderApprovalStatus(String eventType) {
        String event = normalizeText(eventType);
        if (isBlank(event)) return null;
        return switch (event.toUpperCase()) {
            case "START" -> "PENDING";
            case "APPROVE" -> "APPROVED";
            case "REJECT" -> "REJECTED";
            case "RECALL" -> "DRAFT";
            default -> null;
        };
    }

    /**
     * Maps a module and event to the target statusId on the business entity. moduleType must
     * already be lowercased, as syncBusinessStatus passes it, and null means leave the record
     * unchanged.
     */
    private String resolveBusinessStatus(String moduleType, String eventType) {
        String event = normalizeText(eventType);
        if (isBlank(event)) return null;
        String normalizedEvent = event.toUpperCase();
        return switch (moduleType) {
            case "procurement" -> switch (normalizedEvent) {
                case "APPROVE" -> "OrderApproved";
                case "REJECT" -> "OrderCancelled";
                case "RECALL" -> "OrderCreated";
                default -> null;
            };
            case "engineering-change", "engineering_change" -> switch (normalizedEvent) {
                case "START" -> "EcnPendingApproval";
                case "APPROVE" -> "EcnApproved";
                case "REJECT" -> "EcnRejected";
                case "RECALL" -> "EcnDraft";
                default -> null;
            };
            default -> null;
        };
    }

    /**
     * Creates a version row. versionNo is taken from the payload or counted from existing
     * versions, status defaults to DRAFT, and each JSON column accepts either its text form
     * (nodesJson) or an object form (nodes).
     */
    private EntityValue createVersionInternal(ExecutionContext ec, String definitionId, Map<String, Object> payload, Timestamp now) {
        EntityValue version = ec.getEntity().makeValue(WORKFLOW_DEFINITION_VERSION);
        version.set("definitionId", definitionId);
        version.set("versionNo", firstNonBlank(normalizeText(payload.get("versionNo")), nextVersionNo(ec, definitionId)));
        version.set("statusId", firstNonBlank(normalizeStatus(payload.get("statusId")), VERSION_STATUS_DRAFT));
        version.set("nodesJson", normalizeJson(payload.get("nodesJson"), payload.get("nodes")));
        version.set("conditionsJson", normalizeJson(payload.get("conditionsJson"), payload.get("conditions")));
        version.set("approversJson", normalizeJson(payload.get("approversJson"), payload.get("approvers")));
        version.set("updatedDate", now);
        version.setSequencedIdPrimary();
        version.create();
        return version;
    }

    /**
     * Copies only the version-related keys present in the payload. Keys present with null values
     * still count, so a payload like {"nodes": null} creates an empty DRAFT version.
     */
    private Map<String, Object> extractVersionPayload(Map<String, Object> payload) {
        Map<String, Object> versionPayload = new LinkedHashMap<>();
        copyIfPresent(payload, versionPayload, "versionNo");
        copyIfPresent(payload, versionPayload, "nodes");
        copyIfPresent(payload, versionPayload, "nodesJson");
        copyIfPresent(payload, versionPayload, "conditions");
        copyIfPresent(payload, versionPayload, "conditionsJson");
        copyIfPresent(payload, versionPayload, "approvers");
        copyIfPresent(payload, versionPayload, "approversJson");
        if (!versionPayload.isEmpty() && !versionPayload.containsKey("statusId")) {
            versionPayload.put("statusId", VERSION_STATUS_DRAFT);
        }
        return versionPayload;
    }

    /**
     * Tests containsKey rather than the value, so explicit nulls are carried across.
     */
    private void copyIfPresent(Map<String, Object> source, Map<String, Object> target, String key) {
        if (source.containsKey(key)) target.put(key, source.get(key));
    }

    /**
     * Prefixes the code with the current date in basic ISO form and asks GeneratedNumberSupport
     * for the next number among codes sharing that prefix, zero-padded to three digits.
     */
    private String generateDefinitionCode(ExecutionContext ec) {
        String prefix = "WF-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        EntityList rows = ec.getEntity().find(WORKFLOW_DEFINITION).condition("definitionCode", "like", prefix + "%").list();
        return prefix + String.format("%03d", GeneratedNumberSupport.nextNumber(rows, "definitionCode", prefix));
    }

    /**
     * Numbers instances per day by counting existing numbers with that day's prefix. For example,
     * twelve matches give suffix 0013. Counting does not reserve the number.
     */
    private String generateInstanceNo(ExecutionContext ec) {
        String prefix = "WFI-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        EntityList rows = ec.getEntity().find(WORKFLOW_INSTANCE).condition("instanceNo", "like", prefix + "%").list();
        return prefix + String.format("%04d", rows.size() + 1);
    }

    /**
     * Counts every version of the definition, so two existing versions give "v3" whatever their
     * own numbers are.
     */
    private String nextVersionNo(ExecutionContext ec, String definitionId) {
        EntityList rows = ec.getEntity().find(WORKFLOW_DEFINITION_VERSION).condition("definitionId", definitionId).list();
        return "v" + (rows.size() + 1);
    }

    /**
     * Copies the definition columns into an ordered map. The active version lookup runs only for
     * detail views, and its fields are left out when the active id is blank or dangling.
     */
    private Map<String, Object> toDefinitionMap(ExecutionContext ec, EntityValue row, boolean includeVersionSummary) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("definitionId", row.getNoCheckSimple("definitionId"));
        map.put("definitionCode", row.getNoCheckSimple("definitionCode"));
        map.put("definitionName", row.getNoCheckSimple("definitionName"));
        map.put("moduleType", row.getNoCheckSimple("moduleType"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("activeVersionId", row.getNoCheckSimple("activeVersionId"));
        map.put("description", row.getNoCheckSimple("description"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        if (includeVersionSummary) {
            String activeVersionId = asString(row.getNoCheckSimple("activeVersionId"));
            if (!isBlank(activeVersionId)) {
                EntityValue activeVersion = ec.getEntity().find(WORKFLOW_DEFINITION_VERSION)
                        .condition("versionId", activeVersionId)
                        .one();
                if (activeVersion != null) {
                    map.put("activeVersionNo", activeVersion.getNoCheckSimple("versionNo"));
                    map.put("activeVersionStatus", activeVersion.getNoCheckSimple("statusId"));
                }
            }
        }
        return map;
    }

    private Map<String, Object> toVersionMap(EntityValue row) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("versionId", row.getNoCheckSimple("versionId"));
        map.put("definitionId", row.getNoCheckSimple("definitionId"));
        map.put("versionNo", row.getNoCheckSimple("versionNo"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("nodesJson", row.getNoCheckSimple("nodesJson"));
        map.put("conditionsJson", row.getNoCheckSimple("conditionsJson"));
        map.put("approversJson", row.getNoCheckSimple("approversJson"));
        map.put("publishedDate", row.getNoCheckSimple("publishedDate"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return map;
    }

    private Map<String, Object> toBindingMap(EntityValue row) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("bindingId", row.getNoCheckSimple("bindingId"));
        map.put("moduleType", row.getNoCheckSimple("moduleType"));
        map.put("businessType", row.getNoCheckSimple("businessType"));
        map.put("definitionId", row.getNoCheckSimple("definitionId"));
        map.put("priority", row.getNoCheckSimple("priority"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return map;
    }

    private Map<String, Object> toInstanceMap(EntityValue row) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("instanceId", row.getNoCheckSimple("instanceId"));
        map.put("instanceNo", row.getNoCheckSimple("instanceNo"));
        map.put("definitionId", row.getNoCheckSimple("definitionId"));
        map.put("versionId", row.getNoCheckSimple("versionId"));
        map.put("moduleType", row.getNoCheckSimple("moduleType"));
        map.put("businessType", row.getNoCheckSimple("businessType"));
        map.put("businessId", row.getNoCheckSimple("businessId"));
        map.put("businessNo", row.getNoCheckSimple("businessNo"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("currentNodeSeq", row.getNoCheckSimple("currentNodeSeq"));
        map.put("currentNodeKey", row.getNoCheckSimple("currentNodeKey"));
        map.put("currentAssigneePartyId", row.getNoCheckSimple("currentAssigneePartyId"));
        map.put("startPartyId", row.getNoCheckSimple("startPartyId"));
        map.put("startDate", row.getNoCheckSimple("startDate"));
        map.put("endDate", row.getNoCheckSimple("endDate"));
        map.put("payloadJson", row.getNoCheckSimple("payloadJson"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return map;
    }

    /**
     * Copies task columns and, when an instance row is given, adds its business fields with its
     * status under instanceStatusId so it does not clash with the task's own statusId.
     */
    private Map<String, Object> toTaskMap(EntityValue task, EntityValue instance) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("taskId", task.getNoCheckSimple("taskId"));
        map.put("instanceId", task.getNoCheckSimple("instanceId"));
        map.put("nodeSeq", task.getNoCheckSimple("nodeSeq"));
        map.put("nodeKey", task.getNoCheckSimple("nodeKey"));
        map.put("nodeName", task.getNoCheckSimple("nodeName"));
        map.put("assigneePartyId", task.getNoCheckSimple("assigneePartyId"));
        map.put("statusId", task.getNoCheckSimple("statusId"));
        map.put("decisionComment", task.getNoCheckSimple("decisionComment"));
        map.put("createdDate", task.getNoCheckSimple("createdDate"));
        map.put("completedDate", task.getNoCheckSimple("completedDate"));
        map.put("updatedDate", task.getNoCheckSimple("updatedDate"));
        if (instance != null) {
            map.put("instanceNo", instance.getNoCheckSimple("instanceNo"));
            map.put("moduleType", instance.getNoCheckSimple("moduleType"));
            map.put("businessType", instance.getNoCheckSimple("businessType"));
            map.put("businessId", instance.getNoCheckSimple("businessId"));
            map.put("businessNo", instance.getNoCheckSimple("businessNo"));
            map.put("instanceStatusId", instance.getNoCheckSimple("statusId"));
        }
        return map;
    }

    /**
     * The joined view row already holds instance columns, so they are read from the same row; the
     * view names the instance status column instanceStatusId.
     */
    private Map<String, Object> toTaskViewMap(EntityValue row) {
        Map<String, Object> map = toTaskMap(row, null);
        map.put("instanceNo", row.getNoCheckSimple("instanceNo"));
        map.put("moduleType", row.getNoCheckSimple("moduleType"));
        map.put("businessType", row.getNoCheckSimple("businessType"));
        map.put("businessId", row.getNoCheckSimple("businessId"));
        map.put("businessNo", row.getNoCheckSimple("businessNo"));
        map.put("instanceStatusId", row.getNoCheckSimple("instanceStatusId"));
        return map;
    }

    /**
     * Builds the same response shape as paginate from a page computed by the query helper.
     */
    private static Map<String, Object> pageResult(List<Map<String, Object>> data, CommercialListQuerySupport.Page page) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        result.put("pageIndex", page.pageIndex());
        result.put("pageSize", page.pageSize());
        result.put("totalCount", page.totalCount());
        result.put("totalPages", page.totalPages());
        return result;
    }

    private Map<String, Object> toAuditMap(EntityValue row) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("auditLogId", row.getNoCheckSimple("auditLogId"));
        map.put("instanceId", row.getNoCheckSimple("instanceId"));
        map.put("taskId", row.getNoCheckSimple("taskId"));
        map.put("actionType", row.getNoCheckSimple("actionType"));
        map.put("operatorPartyId", row.getNoCheckSimple("operatorPartyId"));
        map.put("actionComment", row.getNoCheckSimple("actionComment"));
        map.put("payloadJson", row.getNoCheckSimple("payloadJson"));
        map.put("actionDate", row.getNoCheckSimple("actionDate"));
        return map;
    }

    /**
     * Any blank argument skips the delete entirely, which keeps an empty value from matching a
     * wide set of rows.
     */
    private void deleteRowsByField(ExecutionContext ec, String entityName, String fieldName, String fieldValue) {
        if (isBlank(entityName) || isBlank(fieldName) || isBlank(fieldValue)) {
            return;
        }
        EntityList rows = ec.getEntity().find(entityName)
                .condition(fieldName, fieldValue)
                .list();
        for (EntityValue row : rows) {
            row.delete();
        }
    }

    /**
     * Pages an in-memory list. For example, 45 rows with size 20 give 3 pages; page 2 covers
     * offsets 40 to 44 (5 rows) and page 3 is empty. The returned data is a subList view of the
     * input list, not a copy.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int safePageIndex = Math.max(pageIndex, 0);
        int safePageSize = pageSize > 0 ? pageSize : 20;
        int totalCount = all.size();
        int totalPages = totalCount == 0 ? 0 : (int) Math.ceil((double) totalCount / safePageSize);
        int offset = safePageIndex * safePageSize;
        int end = Math.min(offset + safePageSize, totalCount);
        List<Map<String, Object>> pageData = offset >= totalCount ? new ArrayList<>() : all.subList(offset, end);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", safePageIndex);
        result.put("pageSize", safePageSize);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Returns a non-blank string trimmed but otherwise as given, without checking that it is valid
     * JSON; serializes any other non-null value. If that yields nothing, it serializes the
     * fallback, and uses its toString if serialization fails.
     */
    private static String normalizeJson(Object rawJson, Object fallbackObj) {
        if (rawJson instanceof String str && !str.trim().isEmpty()) return str.trim();
        if (rawJson != null) {
            try {
                return objectMapper.writeValueAsString(rawJson);
            } catch (JsonProcessingException ignored) {
            }
        }
        if (fallbackObj == null) return null;
        try {
            return objectMapper.writeValueAsString(fallbackObj);
        } catch (JsonProcessingException ignored) {
            return fallbackObj.toString();
        }
    }

    /**
     * Returns the first candidate that is a Number, truncated by intValue (2.9 becomes 2), or a
     * string that parses as an int; nulls and unparsable text are skipped. For example, ("x", 3)
     * gives 3.
     */
    private static Integer nullableInteger(Object... candidates) {
        if (candidates == null) return null;
        for (Object candidate : candidates) {
            if (candidate == null) continue;
            if (candidate instanceof Number number) return number.intValue();
            String value = normalizeText(candidate);
            if (!isBlank(value)) {
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }

    private static int toInteger(Object raw, int fallback) {
        Integer value = nullableInteger(raw);
        return value == null ? fallback : value;
    }

    /**
     * Accepts a Timestamp as is, or text that Timestamp.valueOf can read after a 'T' is turned
     * into a space and a missing time part is padded. Ten characters means a date only and gets
     * midnight; sixteen means no seconds and gets ":00". Anything unparsable gives null.
     */
    private static Timestamp asTimestamp(Object raw) {
        if (raw instanceof Timestamp timestamp) return timestamp;
        if (raw == null) return null;
        String text = normalizeText(raw);
        if (isBlank(text)) return null;
        try {
            String normalized = text.replace("T", " ");
            if (normalized.length() == 10) normalized = normalized + " 00:00:00";
            if (normalized.length() == 16) normalized = normalized + ":00";
            return Timestamp.valueOf(normalized);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Module and business types are compared lowercased everywhere and statuses uppercased, so
     * stored values and filters agree whatever case callers send.
     */
    private static String normalizeModuleType(Object raw) {
        String value = normalizeText(raw);
        return value == null ? null : value.toLowerCase();
    }

    private static String normalizeBusinessType(Object raw) {
        String value = normalizeText(raw);
        return value == null ? null : value.toLowerCase();
    }

    private static String normalizeStatus(Object raw) {
        String value = normalizeText(raw);
        return value == null ? null : value.toUpperCase();
    }

    private static String firstNonBlank(String... candidates) {
        if (candidates == null) return null;
        for (String candidate : candidates) {
            if (!isBlank(candidate)) return candidate;
        }
        return null;
    }

    /**
     * Returns false when either side is blank, so a blank keyword never matches here; callers skip
     * the keyword test themselves when it is blank.
     */
    private static boolean containsIgnoreCase(String text, String keyword) {
        if (isBlank(text) || isBlank(keyword)) return false;
        return text.toLowerCase().contains(keyword.toLowerCase());
    }

    /**
     * Trims the string form of any value and turns empty results into null, so "  " and null are
     * treated alike by every caller.
     */
    private static String normalizeText(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    private static String asString(Object raw) {
        return raw == null ? null : String.valueOf(raw);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Error responses carry error=true plus a code and a message. A HashMap is used so that a null
     * message from an exception can still be stored.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", code);
        result.put("errorMessage", message);
        return result;
    }

    /**
     * One approval step. nodeSeq orders the steps and is their main identifier; a null
     * approveNextSeq means "next higher sequence" on approval, and a null rejectNextSeq ends the
     * instance as REJECTED.
     */
    private record NodeConfig(int nodeSeq, String nodeKey, String nodeName, String assigneePartyId,
                              Integer approveNextSeq, Integer rejectNextSeq) {
    }
}
