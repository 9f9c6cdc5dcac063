/*
 * Wraps one form element of a screen and, when asked, builds an expanded node in which auto-fields
 * elements are replaced by generated field nodes, using the entity and service definitions found
 * through the current execution context. The expansion runs again on every call and always builds
 * a new node. A separate static helper turns a saved form-list find into a parameter map by
 * querying its records through the entity facade.
 */
package org.cyrono.impl.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.entity.EntityDefinition;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;
import org.cyrono.impl.service.ServiceDefinition;
import org.cyrono.util.MNode;

/**
 * A form-single or form-list widget of a screen. Its {@code auto-fields-entity} (entity-name, include
 * all|pk|nonpk) and {@code auto-fields-service} (service-name) children stand for one {@code field} per entity field
 * or service in-parameter, with a {@code default-field} widget by field-type: find gives text-find, display gives
 * display, edit (the default) gives text-line. A {@code field} of the form replaces the auto field of its name.
 */
public class ScreenForm {
    protected final ScreenFacadeImpl sfi;
    protected final MNode formNode;
    /**
     * The screen location, used when expanding entity and service names and in error messages.
     */
    protected final String location;

    public ScreenForm(ScreenFacadeImpl sfi, MNode formNode, String location) {
        this.sfi = sfi;
        this.formNode = formNode;
        this.location = location;
    }

    public MNode getFormNode() { return formNode; }

    /**
     * A new form node with the attributes of this form and its auto-fields expanded into field nodes; the other
     * children are those of the form itself.
     */
    public MNode getAutoCleanedNode() {
        // Entity and service names are resolved through the execution context that getEci returns
        // at call time.
        ExecutionContextImpl eci = sfi.ecfi.getEci();
        MNode cleaned = new MNode(formNode.getName(), formNode.getAttributes());
        Map<String, MNode> fieldByName = new LinkedHashMap<>();
        // Holds the names of explicit fields seen so far. An auto-fields element after a field
        // skips that name. A field after auto-fields replaces the auto field and, since
        // LinkedHashMap.put keeps position, takes its slot. Example: auto fields a, b, c then
        // field b gives a, b (explicit), c; field b first gives b, a, c.
        Set<String> explicitNames = new HashSet<>();
        List<MNode> others = new ArrayList<>();
        for (MNode child : formNode.getChildren()) {
            switch (child.getName()) {
                case "auto-fields-entity" -> {
                    String entityName = eci.resourceFacade.expand(child.attribute("entity-name"), location);
                    EntityDefinition ed = eci.getEntityFacade().getEntityDefinition(entityName);
                    if (ed == null) throw new IllegalArgumentException("Entity " + entityName + " of auto-fields-entity in form "
                            + formNode.attribute("name") + " at " + location + " not found");
                    String include = child.attribute("include");
                    for (FieldInfo fi : ed.getFieldInfos()) {
                        // lastUpdatedStamp never becomes an auto field, whatever include says.
                        if ("lastUpdatedStamp".equals(fi.name)) continue;
                        // include pk keeps only primary key fields and nonpk keeps only the
                        // others; a missing or different value keeps all fields.
                        if ("pk".equals(include) && !fi.isPk || "nonpk".equals(include) && fi.isPk) continue;
                        if (!explicitNames.contains(fi.name)) fieldByName.put(fi.name, makeAutoField(fi.name, child.attribute("field-type")));
                    }
                }
                case "auto-fields-service" -> {
                    String serviceName = eci.resourceFacade.expand(child.attribute("service-name"), location);
                    ServiceDefinition sd = eci.ecfi.getServiceFacade().getServiceDefinition(serviceName);
                    if (sd == null) throw new IllegalArgumentException("Service " + serviceName + " of auto-fields-service in form "
                            + formNode.attribute("name") + " at " + location + " not found");
                    // When two auto-fields sources give the same name, the later one replaces the
                    // earlier but keeps its position.
                    for (String parmName : sd.getInParameterNames()) if (!explicitNames.contains(parmName)) fieldByName.put(parmName, makeAutoField(parmName, child.attribute("field-type")));
                }
                case "field" -> {
                    explicitNames.add(child.attribute("name"));
                    fieldByName.put(child.attribute("name"), child);
                }
                default -> others.add(child);
            }
        }
        for (MNode fieldNode : fieldByName.values()) cleaned.append(fieldNode);
        // Non-field children are appended after every field, so their order relative to the fields
        // is not kept.
        for (MNode other : others) cleaned.append(other);
        return cleaned;
    }

    private static MNode makeAutoField(String name, String fieldType) {
        MNode fieldNode = new MNode("field", Map.of("name", name));
        // Any field-type other than find or display, including none, gives text-line.
        String widget = "find".equals(fieldType) ? "text-find" : "display".equals(fieldType) ? "display" : "text-line";
        // append returns the new child, so this builds field, then default-field, then the widget
        // element nested inside it.
        fieldNode.append("default-field", null).append(widget, null);
        return fieldNode;
    }

    /**
     * The parameters of a saved find of a form-list (cyrono.screen.form.FormListFind and its FormListFindField
     * records): formListFindId, orderByField when set, and per field its value under the field name plus operator
     * (_op), not (_not), ignore case (_ic), from (_from), thru (_thru), period (_period) and period offset (_poffset).
     */
    public static Map<String, Object> makeFormListFindParameters(String formListFindId, ExecutionContext ec) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        // formListFindId is always present, even when no find record exists.
        parameters.put("formListFindId", formListFindId);
        EntityValue formListFind = ec.getEntity().find("cyrono.screen.form.FormListFind")
                .condition("formListFindId", formListFindId).one();
        // orderByField is read only when the FormListFind record exists.
        if (formListFind != null && formListFind.get("orderByField") != null)
            parameters.put("orderByField", formListFind.get("orderByField"));
        for (EntityValue field : ec.getEntity().find("cyrono.screen.form.FormListFindField")
                .condition("formListFindId", formListFindId).list()) {
            String fieldName = (String) field.get("fieldName");
            // Example: a record with fieldName statusId and fieldOperator equals adds
            // statusId_op=equals. Two records with the same fieldName overwrite each other's keys.
            putIfSet(parameters, fieldName, field.get("fieldValue"));
            putIfSet(parameters, fieldName + "_op", field.get("fieldOperator"));
            putIfSet(parameters, fieldName + "_not", field.get("fieldNot"));
            putIfSet(parameters, fieldName + "_ic", field.get("fieldIgnoreCase"));
            putIfSet(parameters, fieldName + "_from", field.get("fieldFrom"));
            putIfSet(parameters, fieldName + "_thru", field.get("fieldThru"));
            putIfSet(parameters, fieldName + "_period", field.get("fieldPeriod"));
            putIfSet(parameters, fieldName + "_poffset", field.get("fieldPerOffset"));
        }
        return parameters;
    }

    private static void putIfSet(Map<String, Object> parameters, String name, Object value) {
        // Only null and the empty string are skipped; other values, such as Boolean false or 0,
        // are kept.
        if (value != null && !"".equals(value)) parameters.put(name, value);
    }
}
