/*
 * Built once per service from its XML node. The constructor fills the attributes with their
 * defaults and reads the in and out parameters into ordered ParameterInfo trees, expanding
 * auto-parameters from an entity's fields. Entity-auto services get a node built from the entity,
 * which then goes through the same constructor. At call time, convertValidateClean walks the
 * in-parameter tree, applying defaults, type conversion, required checks and HTML checks, and
 * records problems on the message facade so the caller can stop. Static helpers convert values,
 * map entity field types to simple type names, and split or join service names.
 */
package org.cyrono.impl.service;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.cyrono.impl.actions.XmlAction;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.entity.EntityDefinition;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;
import org.cyrono.service.ServiceException;
import org.cyrono.util.MNode;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One service, read from a &lt;service&gt; element of a services file (or made on the fly for an
 * entity-auto service): its name, type, location and method, transaction settings and in/out
 * parameters.
 */
public class ServiceDefinition {
    private static final Logger logger = LoggerFactory.getLogger(ServiceDefinition.class);
    /**
     * Parses JSON text given for Map and List parameters.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    public final ServiceFacadeImpl sfi;
    public final MNode serviceNode;
    public final String path;
    public final String verb;
    public final String noun;
    public final String serviceName;
    /** java, entity-auto or inline. */
    public final String serviceType;
    public final String location;
    public final String method;
    /** true (the default), false or anonymous-all. */
    public final String authenticate;
    public final boolean allowRemote;
    /** use-or-begin (the default), force-new or ignore. */
    public final String transaction;
    public final Integer transactionTimeout;
    /** Where the definition was read from, for messages. */
    public final String definitionLocation;

    /**
     * Insertion order keeps declaration order, so parameters are checked and listed in the order
     * the file gives them. A later parameter of the same name replaces the earlier one but keeps
     * its position.
     */
    private final LinkedHashMap<String, ParameterInfo> inParameters = new LinkedHashMap<>();
    private final LinkedHashMap<String, ParameterInfo> outParameters = new LinkedHashMap<>();
    /**
     * Volatile, so an action built by one thread is visible to the others without locking.
     */
    private volatile XmlAction xmlAction = null;

    public ServiceDefinition(ServiceFacadeImpl sfi, String path, MNode serviceNode, String definitionLocation) {
        this.sfi = sfi;
        this.serviceNode = serviceNode;
        // An empty path is stored as null, so the rest of the code sees only one form of absence.
        this.path = path == null || path.isEmpty() ? null : path;
        this.verb = serviceNode.attribute("verb");
        String nounAttr = serviceNode.attribute("noun");
        this.noun = nounAttr == null || nounAttr.isEmpty() ? null : nounAttr;
        this.serviceName = makeServiceName(this.path, verb, noun);
        String typeAttr = serviceNode.attribute("type");
        // No type means inline, whose actions getXmlAction builds from the node.
        this.serviceType = typeAttr == null || typeAttr.isEmpty() ? "inline" : typeAttr;
        this.location = serviceNode.attribute("location");
        this.method = serviceNode.attribute("method");
        String authAttr = serviceNode.attribute("authenticate");
        this.authenticate = authAttr == null || authAttr.isEmpty() ? "true" : authAttr;
        this.allowRemote = "true".equals(serviceNode.attribute("allow-remote"));
        String txAttr = serviceNode.attribute("transaction");
        this.transaction = txAttr == null || txAttr.isEmpty() ? "use-or-begin" : txAttr;
        String timeoutAttr = serviceNode.attribute("transaction-timeout");
        // A non-numeric timeout makes the constructor throw NumberFormatException.
        this.transactionTimeout = timeoutAttr == null || timeoutAttr.isEmpty() ? null : Integer.valueOf(timeoutAttr);
        this.definitionLocation = definitionLocation;

        MNode inNode = serviceNode.first("in-parameters");
        // Only the first in-parameters element and the first out-parameters element are read.
        if (inNode != null) readParameters(inNode, inParameters);
        MNode outNode = serviceNode.first("out-parameters");
        if (outNode != null) readParameters(outNode, outParameters);
    }

    private void readParameters(MNode parametersNode, Map<String, ParameterInfo> target) {
        for (MNode child : parametersNode.getChildren()) {
            if ("parameter".equals(child.getName())) {
                String name = child.attribute("name");
                String type = child.attribute("type");
                String allowHtml = child.attribute("allow-html");
                // A qualified type such as java.math.BigDecimal is reduced to BigDecimal. No type
                // means String, and allow-html defaults to none.
                ParameterInfo pi = new ParameterInfo(name, type == null || type.isEmpty() ? "String" : simpleTypeName(type),
                        "true".equals(child.attribute("required")), child.attribute("default-value"),
                        allowHtml == null || allowHtml.isEmpty() ? "none" : allowHtml);
                target.put(name, pi);
                // Recursing on the parameter's own element collects Map fields and List entry
                // parameters as its children.
                readParameters(child, pi.children);
            } else if ("auto-parameters".equals(child.getName())) {
                String entityName = child.attribute("entity-name");
                // Without an entity-name, the service location names the entity.
                if (entityName == null || entityName.isEmpty()) entityName = location;
                EntityDefinition ed = sfi.ecfi.getEntityFacade().getEntityDefinition(entityName);
                if (ed == null) {
                    logger.error("Entity {} in auto-parameters of service {} not found", entityName, serviceName);
                    // A missing entity is logged and skipped, so the service still loads without
                    // those parameters.
                    continue;
                }
                String include = child.attribute("include");
                boolean required = "true".equals(child.attribute("required"));
                String allowHtml = child.attribute("allow-html");
                for (FieldInfo fi : ed.getFieldInfos()) {
                    // The update stamp never becomes a parameter.
                    if ("lastUpdatedStamp".equals(fi.name)) continue;
                    // include pk keeps only key fields and nonpk only the others; any other value
                    // keeps all fields.
                    if ("pk".equals(include) && !fi.isPk || "nonpk".equals(include) && fi.isPk) continue;
                    target.put(fi.name, new ParameterInfo(fi.name, javaTypeForField(fi.type), required, null,
                            allowHtml != null && !allowHtml.isEmpty() ? allowHtml : fi.allowHtml != null ? fi.allowHtml : "none"));
                }
            }
        }
    }

    /**
     * The definition of the entity-auto service verb#entityName, made from the entity definition:
     * every field is an in-parameter (the primary key fields required for update and delete), and
     * create and store return the primary key fields.
     */
    static ServiceDefinition makeEntityAutoDefinition(ServiceFacadeImpl sfi, String verb, String entityName) {
        MNode serviceNode = new MNode("service", new LinkedHashMap<>(Map.of("verb", verb, "noun", entityName,
                "type", "entity-auto", "authenticate", "true")));
        MNode inNode = serviceNode.append("in-parameters", new LinkedHashMap<>());
        // For example, create on an entity takes optional key fields and the other fields, and
        // returns the key fields. Update needs the key fields, and delete takes only the key
        // fields, as required.
        boolean pkRequired = "update".equals(verb) || "delete".equals(verb);
        inNode.append("auto-parameters", new LinkedHashMap<>(Map.of("entity-name", entityName, "include", "pk",
                "required", String.valueOf(pkRequired))));
        if (!"delete".equals(verb)) inNode.append("auto-parameters", new LinkedHashMap<>(Map.of("entity-name", entityName,
                "include", "nonpk")));
        if ("create".equals(verb) || "store".equals(verb)) serviceNode.append("out-parameters", new LinkedHashMap<>())
                .append("auto-parameters", new LinkedHashMap<>(Map.of("entity-name", entityName, "include", "pk")));
        // There is no file, so the location names the entity.
        return new ServiceDefinition(sfi, null, serviceNode, "entity " + entityName);
    }

    /**
     * Read-only views of the maps, in declaration order.
     */
    public Collection<String> getInParameterNames() { return Collections.unmodifiableSet(inParameters.keySet()); }
    public Collection<String> getOutParameterNames() { return Collections.unmodifiableSet(outParameters.keySet()); }

    /** The XML actions of an inline service, built on first use. */
    public XmlAction getXmlAction() {
        // Built only on first use; later calls return the same action.
        if (xmlAction == null) {
            MNode actionsNode = serviceNode.first("actions");
            // A service without actions fails here at first use, not when it is loaded.
            if (actionsNode == null) throw new ServiceException("Service " + serviceName + " has no actions");
            xmlAction = new XmlAction(sfi.ecfi, actionsNode, serviceName);
        }
        return xmlAction;
    }

    /**
     * Converts the in-parameters present to their declared types, applies default values, checks
     * required parameters and disallowed HTML, and cleans HTML where allowed as safe. Problems are
     * added as validation errors to the message facade of eci; parameters not declared pass
     * through unchanged. Returns the same (now converted) map.
     */
    public Map<String, Object> convertValidateCleanParameters(Map<String, Object> parameters, ExecutionContextImpl eci) {
        // Strict mode: every problem becomes a validation error.
        return convertValidateClean(parameters, eci, false);
    }

    /** With soft true problems are only logged, the values concerned are left as they were. */
    Map<String, Object> convertValidateClean(Map<String, Object> parameters, ExecutionContextImpl eci, boolean soft) {
        return convertValidateClean(parameters, inParameters, eci, soft);
    }

    /** Converts by the given parameters, then the Maps of a value (itself, or those in a List) by its nested parameters. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> convertValidateClean(Map<String, Object> parameters, Map<String, ParameterInfo> infos,
                                                     ExecutionContextImpl eci, boolean soft) {
        for (ParameterInfo pi : infos.values()) {
            Object value = parameters.get(pi.name);
            // Defaults apply to null or empty-text values, not only to missing keys.
            if (isEmpty(value) && pi.defaultValue != null) {
                String dv = pi.defaultValue;
                // A default that is one whole ${expression} keeps the expression's value (a
                // Timestamp, a Map...); a template with text around it expands to a String.
                if (dv.startsWith("${") && dv.indexOf('}') == dv.length() - 1) {
                    // Pushing the parameters lets the expression refer to other parameters by
                    // name. Those declared earlier are already converted at this point; later ones
                    // are not.
                    eci.contextStack.push(parameters);
                    try { value = eci.getResource().expression(dv.substring(2, dv.length() - 1), serviceName); }
                    finally { eci.contextStack.pop(); }
                } else {
                    // Text without "${" is used literally.
                    value = dv.contains("${") ? eci.getResource().expand(dv, null, parameters) : dv;
                }
                parameters.put(pi.name, value);
            }
            // A default that produced null or empty text also ends up here.
            if (isEmpty(value)) {
                if (pi.required) {
                    problem(eci, soft, pi.name, pi.name + " is required");
                } else if (value != null && !"String".equals(pi.type) && !"Object".equals(pi.type)) {
                    // an empty string for a non-string parameter means no value
                    parameters.put(pi.name, null);
                }
                // Empty values skip conversion and the HTML checks.
                continue;
            }
            Object converted;
            try {
                converted = convertType(value, pi.type);
            } catch (Exception e) {
                // When conversion fails, the unconverted value stays in the map.
                problem(eci, soft, pi.name, "Value '" + value + "' of " + pi.name + " is not a valid " + pi.type);
                continue;
            }
            // Text without '<' cannot contain tags, so it skips the HTML checks.
            if (converted instanceof String text && text.indexOf('<') >= 0) {
                if ("safe".equals(pi.allowHtml)) {
                    // With "safe", the text is replaced by jsoup's cleaned version under the
                    // relaxed safelist, without reformatting.
                    converted = Jsoup.clean(text, "", Safelist.relaxed(), ParameterInfo.outputSettings);
                } else if (!"any".equals(pi.allowHtml) && !Jsoup.isValid(text, Safelist.none())) {
                    problem(eci, soft, pi.name, "HTML not allowed in " + pi.name);
                    continue;
                }
            }
            parameters.put(pi.name, converted);
            // The nested pass runs on the stored value, so a Map parsed from JSON is the one
            // converted in place.
            if (converted instanceof Map) convertValidateClean((Map<String, Object>) converted, pi.children, eci, soft);
            // For a List, each child parameter's own children are applied to every Map element;
            // non-Map elements are left alone.
            if (converted instanceof List<?> list) for (ParameterInfo entry : pi.children.values())
                for (Object element : list)
                    if (element instanceof Map) convertValidateClean((Map<String, Object>) element, entry.children, eci, soft);
        }
        return parameters;
    }

    private void problem(ExecutionContextImpl eci, boolean soft, String field, String message) {
        // In soft mode the value stays as it was and nothing is added to the messages.
        if (soft) {
            logger.warn("Service {} parameter {}: {}", serviceName, field, message);
            return;
        }
        // The validation error carries the parameter name and the service name.
        eci.messageFacade.addValidationError(field, serviceName, message);
    }

    private static boolean isEmpty(Object value) {
        // Only null and empty text count as empty; whitespace does not.
        return value == null || value instanceof CharSequence && ((CharSequence) value).isEmpty();
    }

    /** Converts value to the simple type name; throws an unchecked exception when it can't. */
    @SuppressWarnings("unchecked")
    static Object convertType(Object value, String type) throws Exception {
        switch (type) {
            case "String":
                // Other values, such as a Map or a List, pass through unchanged for a String
                // parameter.
                if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                        || value instanceof Character || value instanceof java.util.Date) return value.toString();
                return value;
            case "Integer":
                if (value instanceof Integer) return value;
                // intValueExact rejects fractions and out-of-range values: "12.0" gives 12, but
                // "12.5" throws ArithmeticException.
                return toBigDecimal(value).intValueExact();
            case "Long":
                if (value instanceof Long) return value;
                return toBigDecimal(value).longValueExact();
            case "BigDecimal":
                return toBigDecimal(value);
            case "Double":
                if (value instanceof Double) return value;
                return toBigDecimal(value).doubleValue();
            case "Float":
                if (value instanceof Float) return value;
                return toBigDecimal(value).floatValue();
            case "BigInteger":
                return toBigDecimal(value).toBigIntegerExact();
            case "Boolean":
                if (value instanceof Boolean) return value;
                String b = value.toString().trim();
                // Y and N are case-sensitive, while true and false are not: "TRUE" and "Y" give
                // true, but "y" throws.
                if ("true".equalsIgnoreCase(b) || "Y".equals(b)) return Boolean.TRUE;
                if ("false".equalsIgnoreCase(b) || "N".equals(b)) return Boolean.FALSE;
                throw new IllegalArgumentException("Not a boolean: " + b);
            case "Timestamp":
                return toTimestamp(value);
            case "Date":
                if (value instanceof Date) return value;
                if (value instanceof LocalDate ld) return Date.valueOf(ld);
                // Ten characters are read as yyyy-mm-dd.
                if (value instanceof CharSequence && value.toString().trim().length() == 10)
                    return Date.valueOf(value.toString().trim());
                return new Date(toTimestamp(value).getTime());
            case "Time":
                if (value instanceof Time) return value;
                if (value instanceof LocalTime lt) return Time.valueOf(lt);
                if (value instanceof CharSequence) {
                    String t = value.toString().trim();
                    // hh:mm gains seconds: "09:30" becomes 09:30:00.
                    return Time.valueOf(t.length() == 5 ? t + ":00" : t);
                }
                return new Time(toTimestamp(value).getTime());
            case "Map":
                if (value instanceof Map) return value;
                // Only text starting with { is parsed as JSON.
                if (value instanceof CharSequence && value.toString().trim().startsWith("{"))
                    return jsonMapper.readValue(value.toString(), Map.class);
                throw new IllegalArgumentException("Not a Map");
            case "List":
                if (value instanceof List) return value;
                if (value instanceof Collection) return new ArrayList<>((Collection<Object>) value);
                if (value instanceof Object[] array) return new ArrayList<>(List.of(array));
                if (value instanceof CharSequence) {
                    String text = value.toString().trim();
                    if (text.startsWith("[")) return jsonMapper.readValue(text, List.class);
                    List<Object> list = new ArrayList<>();
                    // Text that is not a JSON array is split on commas and trimmed: "a, b" gives
                    // ["a", "b"].
                    for (String part : text.split(",")) list.add(part.trim());
                    return list;
                }
                // Any other single value becomes a one-element list.
                return new ArrayList<>(List.of(value));
            default:
                // Unknown types, including Object, pass through unchanged.
                return value;
        }
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal bd) return bd;
        // Integral types convert exactly through longValue. Other Numbers go through their text,
        // so 0.1f becomes 0.1 rather than its binary expansion.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return BigDecimal.valueOf(((Number) value).longValue());
        if (value instanceof Number n) return new BigDecimal(n.toString());
        return new BigDecimal(value.toString().trim());
    }

    private static Timestamp toTimestamp(Object value) {
        if (value instanceof Timestamp ts) return ts;
        if (value instanceof java.util.Date d) return new Timestamp(d.getTime());
        if (value instanceof Number n) return new Timestamp(n.longValue());
        if (value instanceof LocalDateTime ldt) return Timestamp.valueOf(ldt);
        if (value instanceof LocalDate ld) return Timestamp.valueOf(ld.atStartOfDay());
        if (value instanceof OffsetDateTime odt) return Timestamp.from(odt.toInstant());
        if (value instanceof ZonedDateTime zdt) return Timestamp.from(zdt.toInstant());
        String text = value.toString().trim();
        // Digit strings longer than ten characters are read as epoch milliseconds, for example
        // "1700000000000".
        if (text.chars().allMatch(Character::isDigit) && text.length() > 10) return new Timestamp(Long.parseLong(text));
        // Ten characters are read as a date at midnight in the server zone.
        if (text.length() == 10) return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
        // A 'T' at index 10 marks an ISO date-time. An offset form is tried first, and text
        // without an offset is read as local time.
        if (text.indexOf('T') == 10) {
            try {
                return Timestamp.from(OffsetDateTime.parse(text).toInstant());
            } catch (RuntimeException e) {
                return Timestamp.valueOf(LocalDateTime.parse(text));
            }
        }
        // Otherwise the text must be in the JDBC form yyyy-mm-dd hh:mm:ss with optional fraction;
        // seconds are added when only minutes are given.
        return Timestamp.valueOf(text.length() == 16 ? text + ":00" : text);
    }

    private static String simpleTypeName(String type) {
        int dot = type.lastIndexOf('.');
        return dot >= 0 ? type.substring(dot + 1) : type;
    }

    /**
     * Unknown or null entity field types map to String.
     */
    private static String javaTypeForField(String fieldType) {
        switch (fieldType == null ? "" : fieldType) {
            case "date-time": return "Timestamp";
            case "date": return "Date";
            case "time": return "Time";
            case "number-integer": return "Long";
            case "number-decimal": case "currency-amount": case "currency-precise": return "BigDecimal";
            case "number-float": return "Double";
            case "binary-very-long": return "Object";
            default: return "String";
        }
    }

    /** path.verb#noun; the path and the noun may be null or empty. */
    public static String makeServiceName(String path, String verb, String noun) {
        // For example, path a.b, verb create and noun X give a.b.create#X.
        return (path != null && !path.isEmpty() ? path + "." : "") + verb + (noun != null && !noun.isEmpty() ? "#" + noun : "");
    }

    /** The part of path.verb#noun before the verb, null when there is none. The noun may contain dots. */
    public static String getPathFromName(String serviceName) {
        if (serviceName == null) return null;
        // Only the text before '#' is searched for the last dot, so dots in the noun do not count:
        // "a.b.create#x.y" gives the path "a.b". A leading dot gives no path.
        String pathVerb = serviceName.contains("#") ? serviceName.substring(0, serviceName.indexOf('#')) : serviceName;
        int dot = pathVerb.lastIndexOf('.');
        return dot > 0 ? pathVerb.substring(0, dot) : null;
    }

    public static String getVerbFromName(String serviceName) {
        if (serviceName == null) return null;
        String pathVerb = serviceName.contains("#") ? serviceName.substring(0, serviceName.indexOf('#')) : serviceName;
        // Without a dot, the whole part before '#' is the verb.
        return pathVerb.substring(pathVerb.lastIndexOf('.') + 1);
    }

    /** The part after the '#', null when there is none. */
    public static String getNounFromName(String serviceName) {
        if (serviceName == null || !serviceName.contains("#")) return null;
        return serviceName.substring(serviceName.indexOf('#') + 1);
    }

    @Override
    public String toString() { return serviceName; }
}
