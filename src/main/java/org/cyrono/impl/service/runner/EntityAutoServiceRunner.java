/*
 * ServiceFacadeImpl hands itself over through init. After that, runService resolves the entity
 * definition, dispatches on the verb to a static handler, and returns the HashMap that the handler
 * filled. The handlers share pkMap and isEmpty. update and delete require every primary key field
 * before they touch the database. store chooses between update and create depending on whether the
 * whole key is given and a row is found. Handler failures are added to the message facade rather
 * than thrown; only an unknown entity or an unknown verb throws ServiceException.
 */
package org.cyrono.impl.service.runner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.entity.EntityDefinition;
import org.cyrono.impl.service.ServiceDefinition;
import org.cyrono.impl.service.ServiceFacadeImpl;
import org.cyrono.impl.service.ServiceRunner;
import org.cyrono.service.ServiceException;

/**
 * Runs type="entity-auto" services, create/update/store/delete#entity: the entity is the
 * location of the definition when given, else its noun. Fields are taken from the parameters by
 * name. create generates a missing primary key (a sequenced id for a single pk field, the next
 * sequence number for a missing last pk field); update and delete need the whole primary key;
 * store updates the record when it exists and creates it otherwise; update returns oldStatusId and
 * statusChanged when the entity has a statusId. A missing primary key or
 * record is added as an error to the message facade.
 */
public class EntityAutoServiceRunner implements ServiceRunner {
    private static final Set<String> verbSet = Set.of("create", "update", "store", "delete");
    /**
     * Set by init and read by runService to reach the entity facade and the execution context.
     * runService cannot work before init has been called.
     */
    private ServiceFacadeImpl sfi = null;

    public static Set<String> getVerbSet() { return verbSet; }

    @Override
    public ServiceRunner init(ServiceFacadeImpl sfi) {
        this.sfi = sfi;
        return this;
    }

    @Override
    public Map<String, Object> runService(ServiceDefinition sd, Map<String, Object> parameters) {
        // A non-empty location takes precedence. For example, create#Foo with no location works on
        // entity Foo.
        String entityName = sd.location != null && !sd.location.isEmpty() ? sd.location : sd.noun;
        EntityDefinition ed = sfi.ecfi.getEntityFacade().getEntityDefinition(entityName);
        if (ed == null) throw new ServiceException("Entity " + entityName + " of service " + sd.serviceName + " not found");
        ExecutionContextImpl eci = sfi.ecfi.getEci();
        Map<String, Object> result = new HashMap<>();
        Collection<String> outParamNames = sd.getOutParameterNames();
        switch (sd.verb) {
            case "create" -> createEntity(eci, ed, parameters, result, outParamNames);
            case "update" -> updateEntity(eci, ed, parameters, result, outParamNames);
            case "store" -> storeEntity(eci, ed, parameters, result, outParamNames);
            case "delete" -> deleteEntity(eci, ed, parameters, result, outParamNames);
            default -> throw new ServiceException("Verb " + sd.verb + " of service " + sd.serviceName
                    + " is not one of " + verbSet);
        }
        return result;
    }

    /**
     * Creates the record. Generated primary key values are put into result; with outParamNames
     * the primary key fields named there are put into result as well.
     */
    public static void createEntity(ExecutionContextImpl eci, EntityDefinition ed, Map<String, Object> parameters,
                                    Map<String, Object> result, Collection<String> outParamNames) {
        EntityValue value = eci.getEntityFacade().makeValue(ed.fullEntityName);
        // Copies the matching parameters onto the new value before any key checks, so primary key
        // values that the caller gave are kept.
        value.setFields(parameters, true, null, null);
        List<String> pkFieldNames = ed.getPkFieldNames();
        // A primary key fromDate left out starts now (callers such as create#PostalAddress rely on it).
        if (pkFieldNames.contains("fromDate") && isEmpty(value.get("fromDate")))
            value.set("fromDate", eci.getUser().getNowTimestamp());
        List<String> missing = new ArrayList<>();
        for (String pkName : pkFieldNames) if (isEmpty(value.get(pkName))) missing.add(pkName);
        if (!missing.isEmpty()) {
            // A single-field key gets a new sequenced id. If only the last field of a longer key
            // is missing, the secondary sequence fills it; for example, with key (A, B) and only B
            // empty. Any other gap adds an error and nothing is created.
            if (pkFieldNames.size() == 1) {
                value.setSequencedIdPrimary();
            } else if (missing.size() == 1 && missing.get(0).equals(pkFieldNames.get(pkFieldNames.size() - 1))) {
                value.setSequencedIdSecondary();
            } else {
                eci.getMessage().addError("Cannot create " + ed.fullEntityName + ": primary key field(s) " + missing + " missing");
                return;
            }
            // The generated values are read back after sequencing and go into result even when
            // outParamNames is null.
            for (String pkName : missing) if (result != null) result.put(pkName, value.get(pkName));
        }
        value.create();
        // Both the caller's key values and the generated ones are copied out, but only for key
        // names listed as out parameters.
        if (outParamNames != null && result != null) {
            for (String pkName : pkFieldNames) if (outParamNames.contains(pkName)) result.put(pkName, value.get(pkName));
        }
    }

    private static void updateEntity(ExecutionContextImpl eci, EntityDefinition ed, Map<String, Object> parameters,
                                     Map<String, Object> result, Collection<String> outParamNames) {
        Map<String, Object> pkMap = pkMap(eci, ed, parameters, "update");
        if (pkMap == null) return;
        // Reads the row with forUpdate(true) before changing it.
        EntityValue value = eci.getEntityFacade().find(ed.fullEntityName).condition(pkMap).forUpdate(true).one();
        if (value == null) {
            eci.getMessage().addError("Could not find " + ed.fullEntityName + " " + pkMap + " to update");
            return;
        }
        boolean hasStatus = ed.isField("statusId");
        // The old status must be captured before setFields changes the value. For example, a
        // change from A to B gives oldStatusId A and statusChanged true.
        Object oldStatusId = hasStatus ? value.get("statusId") : null;
        value.setFields(parameters, true, null, false);
        if (hasStatus) {
            result.put("oldStatusId", oldStatusId);
            result.put("statusChanged", !Objects.equals(oldStatusId, value.get("statusId")));
        }
        value.update();
    }

    /** Updates the record when the whole primary key is given and the record exists, else creates it. */
    public static void storeEntity(ExecutionContextImpl eci, EntityDefinition ed, Map<String, Object> parameters,
                                   Map<String, Object> result, Collection<String> outParamNames) {
        boolean pkComplete = true;
        // Empty strings count as missing in the same way as null.
        for (String pkName : ed.getPkFieldNames()) if (isEmpty(parameters.get(pkName))) pkComplete = false;
        EntityValue existing = null;
        if (pkComplete) {
            Map<String, Object> pkMap = new LinkedHashMap<>();
            for (String pkName : ed.getPkFieldNames()) pkMap.put(pkName, parameters.get(pkName));
            existing = eci.getEntityFacade().find(ed.fullEntityName).condition(pkMap).forUpdate(true).one();
        }
        // A partial key, or a full key with no matching row, is passed to createEntity, which may
        // generate the missing key values.
        if (existing == null) {
            createEntity(eci, ed, parameters, result, outParamNames);
            return;
        }
        // An existing row is changed in place, and no status outputs are produced, unlike update.
        existing.setFields(parameters, true, null, false);
        existing.update();
        if (outParamNames != null && result != null) {
            for (String pkName : ed.getPkFieldNames()) if (outParamNames.contains(pkName)) result.put(pkName, existing.get(pkName));
        }
    }

    private static void deleteEntity(ExecutionContextImpl eci, EntityDefinition ed, Map<String, Object> parameters,
                                     Map<String, Object> result, Collection<String> outParamNames) {
        Map<String, Object> pkMap = pkMap(eci, ed, parameters, "delete");
        if (pkMap == null) return;
        // When no row matches, delete silently does nothing. Only a missing key field is reported
        // as an error.
        EntityValue value = eci.getEntityFacade().find(ed.fullEntityName).condition(pkMap).one();
        if (value != null) value.delete();
    }

    /** The primary key values from the parameters, or null (with an error added) when one is missing. */
    private static Map<String, Object> pkMap(ExecutionContextImpl eci, EntityDefinition ed, Map<String, Object> parameters,
                                             String verb) {
        Map<String, Object> pkMap = new LinkedHashMap<>();
        // Stops at the first missing field, so the error names only that field.
        for (String pkName : ed.getPkFieldNames()) {
            Object value = parameters.get(pkName);
            if (isEmpty(value)) {
                eci.getMessage().addError("Cannot " + verb + " " + ed.fullEntityName + ": primary key field " + pkName + " missing");
                return null;
            }
            pkMap.put(pkName, value);
        }
        return pkMap;
    }

    private static boolean isEmpty(Object value) {
        // Only null and zero-length character sequences count as empty; whitespace or a numeric
        // zero counts as a value.
        return value == null || value instanceof CharSequence && ((CharSequence) value).isEmpty();
    }

    @Override
    public void destroy() { }
}
