/*
 * Generates API descriptions of the entity REST API and the remotely callable services, and sends
 * them to the web response as JSON Schema, RAML 1.0 or Swagger 2.0. Each public handler first
 * narrows the definitions through firstName and entityDefinitions or serviceDefinitions. It then
 * builds the document from shared pieces: entitySchema and fieldSchema for entities,
 * parametersSchema and jsonType for service parameters, and operation, bodyParameter and swagger
 * for the Swagger skeleton. Maps are LinkedHashMaps so fields, paths and definitions keep the
 * order in which they were added.
 */
package org.cyrono.impl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.entity.EntityDefinition;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;
import org.cyrono.impl.service.ServiceDefinition;
import org.cyrono.impl.service.ServiceFacadeImpl;
import org.cyrono.util.MNode;

/**
 * Writes the descriptions of the entity REST API (e1, m1) and the service REST API (s1) to the web response:
 * JSON Schema, RAML 1.0 and Swagger 2.0. The first extra path name, when given, narrows the document to one entity
 * (its full or short name, a ".json"/".raml" suffix ignored) or to the services whose name starts with it.
 */
public final class RestSchemaUtil {
    /**
     * Only static helpers; no instances.
     */
    private RestSchemaUtil() { }

    /** JSON Schema of an entity (extra path) or, with no extra path, the list of entity schema URLs. */
    public static void handleEntityRestSchema(ExecutionContextImpl eci, List<String> extraPath, String locationBase,
            String restUrl, String schemaUrl, boolean master) {
        String entityName = firstName(extraPath);
        if (entityName == null) {
            List<Map<String, Object>> refs = new ArrayList<>();
            // Each entity is referenced by its full name under schemaUrl, matching the id that the
            // single-entity branch below gives to its schema.
            for (EntityDefinition ed : entityDefinitions(eci, null)) refs.add(Map.of("$ref", schemaUrl + "/" + ed.fullEntityName));
            Map<String, Object> listSchema = new LinkedHashMap<>();
            listSchema.put("$schema", "http://json-schema.org/draft-04/hyper-schema#");
            listSchema.put("id", locationBase);
            listSchema.put("title", master ? "Master Entity REST API" : "Entity REST API");
            listSchema.put("anyOf", refs);
            eci.getWeb().sendJsonResponse(listSchema);
            return;
        }
        // An unknown entity name throws IllegalArgumentException instead of producing an empty
        // schema.
        EntityDefinition ed = requireEntity(eci, entityName);
        Map<String, Object> schema = entitySchema(ed);
        schema.put("$schema", "http://json-schema.org/draft-04/hyper-schema#");
        schema.put("id", schemaUrl + "/" + ed.fullEntityName);
        // For example, primary key fields orderId and orderItemSeqId give
        // "/{orderId}/{orderItemSeqId}", appended to the self, update and delete links.
        String pkPath = pkPath(ed);
        schema.put("links", List.of(
                Map.of("rel", "self", "method", "GET", "href", restUrl + "/" + ed.fullEntityName + pkPath),
                Map.of("rel", "instances", "method", "GET", "href", restUrl + "/" + ed.fullEntityName),
                Map.of("rel", "create", "method", "POST", "href", restUrl + "/" + ed.fullEntityName),
                Map.of("rel", "update", "method", "PATCH", "href", restUrl + "/" + ed.fullEntityName + pkPath),
                Map.of("rel", "delete", "method", "DELETE", "href", restUrl + "/" + ed.fullEntityName + pkPath)));
        eci.getWeb().sendJsonResponse(schema);
    }

    /** RAML 1.0 of the entity REST API: one resource per entity with list/create and, by primary key, get/update/delete. */
    public static void handleEntityRestRaml(ExecutionContextImpl eci, List<String> extraPath, String locationBase,
            String schemaUrl, boolean master) {
        StringBuilder raml = new StringBuilder("#%RAML 1.0\n");
        raml.append("title: ").append(master ? "Master Entity REST API" : "Entity REST API").append('\n');
        raml.append("baseUri: ").append(locationBase).append('\n');
        raml.append("mediaType: application/json\n");
        // With a first extra path name only that entity is described; without one, every non-view
        // entity is.
        List<EntityDefinition> eds = entityDefinitions(eci, firstName(extraPath));
        raml.append("types:\n");
        // Each type is pulled in through !include of the entity's JSON Schema URL, so the RAML
        // relies on handleEntityRestSchema serving that URL.
        for (EntityDefinition ed : eds) raml.append("  ").append(ed.fullEntityName).append(": !include ")
                .append(schemaUrl).append('/').append(ed.fullEntityName).append('\n');
        for (EntityDefinition ed : eds) {
            raml.append('/').append(ed.fullEntityName).append(":\n");
            raml.append("  get:\n    responses:\n      200:\n        body:\n          type: array\n          items: ")
                    .append(ed.fullEntityName).append('\n');
            raml.append("  post:\n    body:\n      type: ").append(ed.fullEntityName).append('\n');
            String pkPath = pkPath(ed);
            // The by-key operations are nested under the entity resource, using the same pkPath
            // that the JSON Schema links use.
            raml.append("  ").append(pkPath).append(":\n");
            raml.append("    get:\n      responses:\n        200:\n          body:\n            type: ").append(ed.fullEntityName).append('\n');
            raml.append("    patch:\n      body:\n        type: ").append(ed.fullEntityName).append('\n');
            raml.append("    put:\n      body:\n        type: ").append(ed.fullEntityName).append('\n');
            raml.append("    delete:\n");
        }
        eci.getWeb().sendTextResponse(raml.toString(), "application/raml+yaml", null);
    }

    /** Swagger 2.0 of the entity REST API under basePath. */
    public static void handleEntityRestSwagger(ExecutionContextImpl eci, List<String> extraPath, String basePath, boolean master) {
        Map<String, Object> paths = new LinkedHashMap<>();
        Map<String, Object> definitions = new LinkedHashMap<>();
        for (EntityDefinition ed : entityDefinitions(eci, firstName(extraPath))) {
            String name = ed.fullEntityName;
            // One $ref map is shared by the list response, the request bodies and the
            // single-entity response, all pointing at the definition added just below.
            Map<String, Object> ref = Map.of("$ref", "#/definitions/" + name);
            definitions.put(name, entitySchema(ed));
            List<String> tags = List.of(name);
            Map<String, Object> listPath = new LinkedHashMap<>();
            listPath.put("get", operation(tags, "Find " + name, List.of(),
                    Map.of("200", Map.of("description", "Success", "schema", Map.of("type", "array", "items", ref)))));
            listPath.put("post", operation(tags, "Create " + name, List.of(bodyParameter(ref)), okResponse()));
            paths.put("/" + name, listPath);
            List<Object> pkParameters = new ArrayList<>();
            // Every key field is declared as a required string path parameter, whatever its field
            // type.
            for (String pkName : ed.getPkFieldNames()) pkParameters.add(Map.of("name", pkName, "in", "path", "required", true,
                    "type", "string"));
            Map<String, Object> onePath = new LinkedHashMap<>();
            onePath.put("get", operation(tags, "Get " + name, pkParameters,
                    Map.of("200", Map.of("description", "Success", "schema", ref))));
            // A separate list, so the body parameter is added for patch and put only, while get
            // and delete keep just the key parameters.
            List<Object> updateParameters = new ArrayList<>(pkParameters);
            updateParameters.add(bodyParameter(ref));
            onePath.put("patch", operation(tags, "Update " + name, updateParameters, okResponse()));
            onePath.put("put", operation(tags, "Store " + name, updateParameters, okResponse()));
            onePath.put("delete", operation(tags, "Delete " + name, pkParameters, okResponse()));
            paths.put("/" + name + pkPath(ed), onePath);
        }
        eci.getWeb().sendJsonResponse(swagger(eci, master ? "Master Entity REST API" : "Entity REST API", basePath, paths, definitions));
    }

    /** Swagger 2.0 of the remotely callable services (allow-remote="true") under basePath; each is a POST of its in-parameters. */
    public static void handleServiceRestSwagger(ExecutionContextImpl eci, List<String> extraPath, String basePath) {
        Map<String, Object> paths = new LinkedHashMap<>();
        Map<String, Object> definitions = new LinkedHashMap<>();
        for (ServiceDefinition sd : serviceDefinitions(eci, firstName(extraPath))) {
            // Each service gets an In and an Out definition, named by appending ".In" and ".Out"
            // to the service name, which the POST below references.
            definitions.put(sd.serviceName + ".In", parametersSchema(sd, sd.getInParameterNames(), "in-parameters"));
            definitions.put(sd.serviceName + ".Out", parametersSchema(sd, sd.getOutParameterNames(), "out-parameters"));
            Map<String, Object> path = new LinkedHashMap<>();
            // The operation is tagged with the service's path, or with "services" when it has
            // none.
            path.put("post", operation(List.of(sd.path == null ? "services" : sd.path), "Call " + sd.serviceName,
                    List.of(bodyParameter(Map.of("$ref", "#/definitions/" + sd.serviceName + ".In"))),
                    Map.of("200", Map.of("description", "Success", "schema", Map.of("$ref", "#/definitions/" + sd.serviceName + ".Out")))));
            paths.put("/" + sd.serviceName, path);
        }
        eci.getWeb().sendJsonResponse(swagger(eci, "Service REST API", basePath, paths, definitions));
    }

    /** RAML 1.0 of the remotely callable services. */
    public static void handleServiceRestRaml(ExecutionContextImpl eci, List<String> extraPath, String locationBase) {
        StringBuilder raml = new StringBuilder("#%RAML 1.0\ntitle: Service REST API\nbaseUri: ").append(locationBase)
                .append("\nmediaType: application/json\n");
        for (ServiceDefinition sd : serviceDefinitions(eci, firstName(extraPath))) {
            raml.append('/').append(sd.serviceName).append(":\n  post:\n    body:\n      properties:\n");
            // The parameter nodes supply each in-parameter's type and required flag; a name
            // without a node becomes a non-required string.
            Map<String, MNode> parmNodes = parameterNodes(sd, "in-parameters");
            for (String parmName : sd.getInParameterNames()) {
                MNode parmNode = parmNodes.get(parmName);
                raml.append("        ").append(parmName).append(":\n          type: ")
                        .append(ramlType(jsonType(parmNode == null ? null : parmNode.attribute("type"))))
                        .append("\n          required: ").append(parmNode != null && "true".equals(parmNode.attribute("required")))
                        .append('\n');
            }
        }
        eci.getWeb().sendTextResponse(raml.toString(), "application/raml+yaml", null);
    }

    // ========== helpers ==========

    private static String firstName(List<String> extraPath) {
        // Only the first extra path element is used. The suffixes are stripped in turn, so
        // "Order.raml.json" ends as "Order". A name that ends up empty, such as ".json", gives
        // null, which means the whole API.
        if (extraPath == null || extraPath.isEmpty()) return null;
        String name = extraPath.get(0);
        for (String suffix : List.of(".json", ".raml", ".yaml")) if (name.endsWith(suffix)) name = name.substring(0, name.length() - suffix.length());
        return name.isEmpty() ? null : name;
    }

    private static EntityDefinition requireEntity(ExecutionContextImpl eci, String entityName) {
        EntityDefinition ed = eci.getEntityFacade().getEntityDefinition(entityName);
        if (ed == null) throw new IllegalArgumentException("Entity not found: " + entityName);
        return ed;
    }

    /** The entity of the name, or every non-view entity when the name is null. */
    private static List<EntityDefinition> entityDefinitions(ExecutionContextImpl eci, String entityName) {
        // Requesting a name always gives exactly one definition, or an exception.
        if (entityName != null) return List.of(requireEntity(eci, entityName));
        EntityFacadeImpl efi = eci.getEntityFacade();
        List<EntityDefinition> eds = new ArrayList<>();
        for (String name : efi.getAllNonViewEntityNames()) {
            EntityDefinition ed = efi.getEntityDefinition(name);
            // Keeps only names equal to the definition's full name, so a name that resolves to an
            // entity under another full name does not add that entity a second time.
            if (ed != null && name.equals(ed.fullEntityName)) eds.add(ed);
        }
        return eds;
    }

    private static List<ServiceDefinition> serviceDefinitions(ExecutionContextImpl eci, String namePrefix) {
        ServiceFacadeImpl sfi = eci.ecfi.getServiceFacade();
        List<ServiceDefinition> sds = new ArrayList<>();
        Collection<String> names = sfi.getKnownServiceNames();
        // A facade with no known names gives an empty document rather than failing.
        if (names == null) return sds;
        for (String name : names) {
            // The filter is a plain string prefix of the full service name, so "a.b" also matches
            // "a.bc".
            if (namePrefix != null && !name.startsWith(namePrefix)) continue;
            ServiceDefinition sd = sfi.getServiceDefinition(name);
            // Only services with allowRemote set are described, whatever prefix is given.
            if (sd != null && sd.allowRemote) sds.add(sd);
        }
        return sds;
    }

    private static String pkPath(EntityDefinition ed) {
        StringBuilder path = new StringBuilder();
        for (String pkName : ed.getPkFieldNames()) path.append("/{").append(pkName).append('}');
        return path.toString();
    }

    private static Map<String, Object> entitySchema(EntityDefinition ed) {
        Map<String, Object> properties = new LinkedHashMap<>();
        // Properties follow the field order from getFieldInfos.
        for (FieldInfo fi : ed.getFieldInfos()) properties.put(fi.name, fieldSchema(fi.type));
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("title", ed.entityName);
        schema.put("type", "object");
        schema.put("properties", properties);
        // Only the primary key fields are marked required, and an entity without key fields gets
        // no required list.
        if (!ed.getPkFieldNames().isEmpty()) schema.put("required", ed.getPkFieldNames());
        return schema;
    }

    /** JSON Schema type (and format) of an entity field type. */
    static Map<String, Object> fieldSchema(String fieldType) {
        // Unknown or missing field types fall back to a plain string.
        Map<String, Object> schema = new LinkedHashMap<>();
        String type = fieldType == null ? "" : fieldType;
        switch (type) {
            case "number-integer" -> { schema.put("type", "integer"); schema.put("format", "int64"); }
            case "number-float" -> { schema.put("type", "number"); schema.put("format", "double"); }
            // Decimal and currency types get number with no format, since they are not bound to a
            // fixed binary size.
            case "number-decimal", "currency-amount", "currency-precise" -> schema.put("type", "number");
            case "date" -> { schema.put("type", "string"); schema.put("format", "date"); }
            case "time" -> { schema.put("type", "string"); schema.put("format", "time"); }
            case "date-time" -> { schema.put("type", "string"); schema.put("format", "date-time"); }
            case "binary-very-long" -> { schema.put("type", "string"); schema.put("format", "byte"); }
            default -> schema.put("type", "string");
        }
        return schema;
    }

    /** JSON Schema type of a service parameter type. */
    static String jsonType(String parmType) {
        if (parmType == null) return "string";
        // Only the simple class name counts, so "java.math.BigDecimal" and "BigDecimal" both give
        // number. Matching is case-sensitive, and anything unlisted becomes string.
        String simple = parmType.contains(".") ? parmType.substring(parmType.lastIndexOf('.') + 1) : parmType;
        return switch (simple) {
            case "Integer", "Long" -> "integer";
            case "BigDecimal", "Double", "Float" -> "number";
            case "Boolean" -> "boolean";
            case "Map" -> "object";
            case "List", "Set", "Collection" -> "array";
            default -> "string";
        };
    }

    private static String ramlType(String jsonType) { return "integer".equals(jsonType) ? "integer" : jsonType; }

    private static Map<String, MNode> parameterNodes(ServiceDefinition sd, String parametersElement) {
        Map<String, MNode> nodes = new LinkedHashMap<>();
        // Parameters are keyed by their name attribute. A service without the given parameters
        // element gives an empty map, so every name is then typed as string.
        MNode parametersNode = sd.serviceNode.first(parametersElement);
        if (parametersNode != null) for (MNode parmNode : parametersNode.children("parameter")) nodes.put(parmNode.attribute("name"), parmNode);
        return nodes;
    }

    private static Map<String, Object> parametersSchema(ServiceDefinition sd, Collection<String> names, String parametersElement) {
        Map<String, MNode> parmNodes = parameterNodes(sd, parametersElement);
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        for (String name : names) {
            MNode parmNode = parmNodes.get(name);
            properties.put(name, Map.of("type", jsonType(parmNode == null ? null : parmNode.attribute("type"))));
            // A parameter is required only when its node says required="true"; undeclared names
            // never are.
            if (parmNode != null && "true".equals(parmNode.attribute("required"))) required.add(name);
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // The required list is left out when empty rather than written as an empty array.
        if (!required.isEmpty()) schema.put("required", required);
        return schema;
    }

    private static Map<String, Object> bodyParameter(Map<String, Object> schema) {
        // Swagger 2.0 passes a request body as a single parameter in "body", which here is always
        // required.
        return Map.of("name", "body", "in", "body", "required", true, "schema", schema);
    }

    private static Map<String, Object> okResponse() { return Map.of("200", Map.of("description", "Success")); }

    private static Map<String, Object> operation(List<String> tags, String summary, List<Object> parameters, Map<String, Object> responses) {
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("tags", tags);
        op.put("summary", summary);
        op.put("parameters", parameters);
        op.put("responses", responses);
        return op;
    }

    private static Map<String, Object> swagger(ExecutionContextImpl eci, String title, String basePath,
            Map<String, Object> paths, Map<String, Object> definitions) {
        Map<String, Object> swagger = new LinkedHashMap<>();
        swagger.put("swagger", "2.0");
        swagger.put("info", Map.of("title", title, "version", "1.0"));
        // The host comes from the current web request, so the document names the host it was
        // requested from.
        swagger.put("host", eci.getWeb().getHostName(true));
        swagger.put("basePath", basePath);
        swagger.put("schemes", List.of("http", "https"));
        swagger.put("consumes", List.of("application/json"));
        swagger.put("produces", List.of("application/json"));
        swagger.put("securityDefinitions", Map.of("basicAuth", Map.of("type", "basic")));
        // Basic authentication is declared once and applied to every operation in the document.
        swagger.put("security", List.of(Map.of("basicAuth", List.of())));
        swagger.put("paths", paths);
        swagger.put("definitions", definitions);
        return swagger;
    }
}
