/*
 * Runs XML action trees of MNode nodes in Java, in two passes over the same tree. preflight first
 * checks every tag, attribute, child and expression for a shape this class knows, and reads the
 * live context stack only to vet iterate sources. execute then walks the tree again, evaluates
 * text through JavaResourceExpression against eci.contextStack, and calls the user, web, service,
 * entity, resource, cache and elastic facades. tryRun joins the passes: a false preflight means
 * nothing ran, while an Unsupported thrown during execute becomes a BaseArtifactException because
 * side effects may already have happened. Loop and early-exit control travel as private stackless
 * exceptions, and both passes share small hand-written parsers for scripts, date statements and
 * field paths.
 */
package org.cyrono.impl.actions;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;

import org.cyrono.BaseArtifactException;
import org.cyrono.context.ElasticFacade;
import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.impl.context.ElasticFacadeImpl;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.screen.ScreenRenderImpl;
import org.cyrono.resource.ResourceReference;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.JavaPropertyAccess;
import org.cyrono.util.JavaResourceExpression;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes XML action nodes in Java.
 * 
 * A node only runs when preflight accepts its shape; any unsupported attribute, child or expression is rejected
 * before any side effects.
 */
public final class JavaXmlActionExecutor {
    /**
     * Receives the output of log actions and the warning written when a service error is ignored
     * under ignore-error.
     */
    private static final Logger logger = LoggerFactory.getLogger(JavaXmlActionExecutor.class);
    /**
     * Upper bound in characters for a script body; simpleScriptSupported rejects a 2049-character
     * body before splitting it into statements.
     */
    private static final int MAX_SIMPLE_SCRIPT_LENGTH = 2048;

    /**
     * supported tells whether this executor took the action at all. value is null for action
     * blocks, the last child's result for a then or else root, and null whenever a ReturnSignal
     * ended the run, since every ReturnSignal thrown here carries null.
     */
    public record Attempt(boolean supported, Object value) { }

    /**
     * Holds only static entry points and helpers, so no instance is ever made.
     */
    private JavaXmlActionExecutor() { }

    /** Runs a supported action body; unsupported shapes are detected before any side effects. */
    public static Attempt tryRun(MNode root, ExecutionContextImpl eci) {
        // Missing input is reported as an unsupported attempt, not thrown, so the caller can treat
        // it like any other shape this class does not take.
        if (root == null || eci == null) return new Attempt(false, null);

        // A block holding only a bare return does nothing.
        if (isActionBlock(root.getName()) && root.getChildren().size() == 1 &&
                "return".equals(root.first().getName()) && root.first().getChildren().isEmpty() &&
                root.first().getAttributes().isEmpty()) {
            // A bare return ends the block with no message, so it is answered here without
            // preflight and without throwing a ReturnSignal. A return that has any attribute, such
            // as message, still takes the normal path below.
            return new Attempt(true, null);
        }

        try {
            // Each run gets a fresh assigned set. It is filled in document order so that a later
            // iterate can tell whether its list name was written by an earlier action in the same
            // tree.
            if (!preflight(root, new HashSet<>(), eci.contextStack, false)) {
                return new Attempt(false, null);
            }
        } catch (Unsupported u) {
            // An Unsupported thrown by a helper while checking counts as a plain rejection,
            // because nothing has run yet.
            return new Attempt(false, null);
        }
        // From here on, actions may already have changed data or sent responses.
        try {
            return new Attempt(true, execute(root, eci));
        } catch (ReturnSignal r) {
            // return, check-errors and a failing service-call all end the run through this signal,
            // and tryRun then reports success with a null value.
            return new Attempt(true, r.value);
        } catch (Unsupported u) {
            // A value of the wrong type found only at run time, such as a non-Map service
            // parameters expression, cannot be undone. It is therefore raised as an error and not
            // handed back as unsupported.
            throw new BaseArtifactException("Java XML action encountered an unsupported runtime value after execution started; " +
                    "legacy replay is forbidden", u);
        }
    }

    /**
     * These four container tags run their children in order and discard the results. Only then and
     * else blocks pass their last child's result up.
     */
    private static boolean isActionBlock(String tag) {
        return "actions".equals(tag) || "always-actions".equals(tag) || "pre-actions".equals(tag) ||
                "row-actions".equals(tag);
    }

    /**
     * Recursive shape check that stops at the first false. assigned collects field roots written
     * so far, and "*" means any name may have changed. context is the live stack and is read only
     * by the iterate rule. inIterate lets break and continue through, and becomes true inside
     * iterate and while bodies.
     */
    private static boolean preflight(MNode node, Set<String> assigned, Map<String, Object> context, boolean inIterate) {
        String tag = node.getName();
        // Containers and the listed control tags record their own writes. Any other action, for
        // example service-call or entity-find, may put arbitrary names into the context, so it
        // widens the set to "*".
        if (!isActionBlock(tag) && !Set.of("then", "else", "if", "iterate", "while", "set", "break", "continue").contains(tag)) {
            assigned.add("*"); // Dynamic actions may populate anything.
        }

        // An expression node must be bare script text with no attributes or children, and that
        // text must be accepted by JavaResourceExpression.supports.
        if ("expression".equals(tag)) return node.getChildren().isEmpty() && node.getAttributes().isEmpty() &&
                JavaResourceExpression.supports(node.getText());
        // Children share one assigned set, so a set in an earlier sibling counts as written for a
        // later iterate.
        if (isActionBlock(tag) || "then".equals(tag) || "else".equals(tag)) {
            for (MNode child : node.getChildren()) {
                if (!preflight(child, assigned, context, inIterate)) return false;
            }
            return true;
        }
        // A set needs a parseable field path. Its from text may be a normal expression, a Calendar
        // statement sequence, or a MaskFormatter constructor, and execute tries them in that same
        // order.
        if ("set".equals(tag)) {
            String field = node.attribute("field");
            if (field == null || !fieldPathSupported(field, context)) return false;
            String from = node.attribute("from");
            String literal = node.attribute("value");
            if (from != null) {
                if (!expressionSupported(from, context) && !dateStatementSupported(from) &&
                        !maskFormatterConstructorSupported(from, context)) return false;
            }
            // A value without "${" is stored as plain text. With a template, it must be either a
            // simple template or a text that works as a double-quoted string expression.
            if (literal != null && literal.contains("${") && !setValueTemplateSupported(literal)) {
                return false;
            }
            String type = node.attribute("type");
            // These six names are exactly the cases convertSetValue handles. Any other type is
            // refused here and never reaches execution.
            if (type != null && !Set.of("Integer", "Long", "BigDecimal", "Boolean", "String", "Timestamp").contains(type)) return false;
            // Only the root counts as written. For "order.total" the recorded name is "order", so
            // a later iterate over "order" skips the context check.
            FieldPath target = parseFieldPath(field);
            assigned.add(target.root());
            // Writing through the context object itself can replace any name, so it widens the set
            // like an unknown action does.
            if ("context".equals(target.root())) assigned.add("*");
            return true;
        }
        if ("set-preference".equals(tag)) {
            String key = node.attribute("key");
            String value = node.attribute("value");
            return key != null && value != null && JavaResourceExpression.supportsExpression(key) &&
                    JavaResourceExpression.supportsExpression(value);
        }
        // Tags whose execution reads no input must carry no attributes or children. A stray
        // attribute rejects the node instead of being silently ignored.
        if ("clear-errors".equals(tag) || "check-errors".equals(tag)) return node.getChildren().isEmpty() && node.getAttributes().isEmpty();
        // Requires exactly the two attributes route and renderer, with route taken from the fixed
        // WebrootRestActions.ROUTES set. The renderer expression is checked here; that it yields a
        // ScreenRenderImpl is checked only at run time.
        if ("handle-rest-request".equals(tag)) return node.getChildren().isEmpty() && node.getAttributes().keySet()
                .equals(Set.of("route", "renderer")) && WebrootRestActions.ROUTES.contains(node.attribute("route")) &&
                expressionSupported(node.attribute("renderer"), context);
        if (Set.of("rest-login", "rest-logout", "rest-verify-otp").contains(tag)) return node.getChildren().isEmpty() && node.getAttributes().isEmpty();
        if ("send-json-response".equals(tag)) return node.getChildren().isEmpty() && node.attribute("value") != null &&
                expressionSupported(node.attribute("value"), context);
        // include-errors may be absent or "true". Any other value, including "false", rejects the
        // node.
        if ("send-status-json".equals(tag)) return node.getChildren().isEmpty() && (node.attribute("include-errors") == null ||
                node.attribute("include-errors").equals("true"));
        if ("send-error".equals(tag)) return node.getChildren().isEmpty() && node.attribute("status") != null && node.attribute("message") != null &&
                expressionSupported(node.attribute("status"), context) && expressionSupported(node.attribute("message"), context);
        if ("send-text-response".equals(tag)) return node.getChildren().isEmpty() && node.attribute("text") != null &&
                expressionSupported(node.attribute("text"), context) && (node.attribute("content-type") == null ||
                expressionSupported(node.attribute("content-type"), context)) && (node.attribute("filename") == null ||
                expressionSupported(node.attribute("filename"), context));
        if ("send-resource-response".equals(tag)) return node.getChildren().isEmpty() && node.attribute("location") != null &&
                expressionSupported(node.attribute("location"), context) && (node.attribute("inline") == null ||
                expressionSupported(node.attribute("inline"), context));
        if ("resource-delete".equals(tag)) return node.getChildren().isEmpty() && node.attribute("location") != null &&
                expressionSupported(node.attribute("location"), context);
        if ("resource-reference-delete".equals(tag)) return node.getChildren().isEmpty() && node.attribute("target") != null &&
                fieldPathSupported(node.attribute("target"), context);
        if ("resource-reference-move".equals(tag)) return node.getChildren().isEmpty() && node.attribute("target") != null &&
                node.attribute("location") != null && fieldPathSupported(node.attribute("target"), context) &&
                JavaResourceExpression.supports(node.attribute("location"));
        if ("resource-reference-put-text".equals(tag)) return node.getChildren().isEmpty() && node.attribute("target") != null &&
                node.attribute("text") != null && fieldPathSupported(node.attribute("target"), context) &&
                JavaResourceExpression.supports(node.attribute("text"));
        if ("resource-reference-copy-text".equals(tag)) return node.getChildren().isEmpty() && node.attribute("target") != null &&
                node.attribute("source") != null && fieldPathSupported(node.attribute("target"), context) &&
                fieldPathSupported(node.attribute("source"), context);
        if ("resource-reference-walk".equals(tag)) return node.getChildren().isEmpty() && node.attribute("target") != null &&
                node.attribute("flat") != null && fieldPathSupported(node.attribute("target"), context) &&
                fieldPathSupported(node.attribute("flat"), context) && (node.attribute("tree") == null ||
                fieldPathSupported(node.attribute("tree"), context));
        // name is required. parameters, if present, must later evaluate to a Map, and out is a
        // field path that receives the job run id.
        if ("service-job-run".equals(tag)) {
            String name = node.attribute("name");
            String params = node.attribute("parameters");
            String out = node.attribute("out");
            return node.getChildren().isEmpty() && name != null && expressionSupported(name, context) && (params == null ||
                    expressionSupported(params, context)) && (out == null || fieldPathSupported(out, context));
        }
        if ("view-email-message".equals(tag) || "handle-json-rpc".equals(tag)) return node.getChildren().isEmpty() && node.getAttributes().isEmpty();
        // field must be a plain identifier because execute writes the login result straight onto
        // the context stack, without field-path handling.
        if ("internal-user-login".equals(tag)) {
            String field = node.attribute("field");
            return node.getChildren().isEmpty() && node.attribute("username") != null &&
                    expressionSupported(node.attribute("username"), context) && (field == null || field.matches("[A-Za-z_][A-Za-z0-9_]*"));
        }
        if ("elastic-client".equals(tag)) return node.getChildren().isEmpty() && node.attribute("field") != null &&
                node.attribute("client-name") != null && fieldPathSupported(node.attribute("field"), context) &&
                expressionSupported(node.attribute("client-name"), context);
        if ("elastic-verify-indexes".equals(tag) || "elastic-bulk-index".equals(tag)) return node.getChildren().isEmpty() &&
                node.attribute("client") != null && node.attribute("documents") != null &&
                fieldPathSupported(node.attribute("client"), context) && expressionSupported(node.attribute("documents"), context);
        if ("elastic-put-mappings".equals(tag)) return node.getChildren().isEmpty() && node.attribute("client") != null &&
                node.attribute("index") != null && fieldPathSupported(node.attribute("client"), context) &&
                expressionSupported(node.attribute("index"), context);
        if ("resource-expression-add".equals(tag)) return node.getChildren().isEmpty() && node.attribute("target") != null &&
                node.attribute("expression") != null && fieldPathSupported(node.attribute("target"), context) &&
                expressionSupported(node.attribute("expression"), context);
        // The action attribute must be one of the three names handled by execute's switch; an
        // absent action is rejected because a Set cannot match null.
        if ("load-runner".equals(tag)) return node.getChildren().isEmpty() &&
                Set.of("begin", "stopNow", "stopWait").contains(node.attribute("action"));
        if ("session-put".equals(tag)) return node.getChildren().isEmpty() && node.attribute("key") != null &&
                node.attribute("value") != null && expressionSupported(node.attribute("key"), context) &&
                expressionSupported(node.attribute("value"), context);
        if ("cache-clear-all".equals(tag)) return node.getChildren().isEmpty() && node.getAttributes().isEmpty();
        if ("cache-clear".equals(tag)) return node.getChildren().isEmpty() && node.attribute("name") != null &&
                expressionSupported(node.attribute("name"), context);
        if ("entity-db-meta-runtime-check".equals(tag)) return node.getChildren().isEmpty() && node.attribute("entity") != null &&
                expressionSupported(node.attribute("entity"), context);
        if (Set.of("clear-query-stats", "entity-db-meta-check", "system-gc", "elastic-init").contains(tag)) {
            return node.getChildren().isEmpty() && node.getAttributes().isEmpty();
        }
        // A missing mode is allowed and runs the scheduled re-init; only "dynamic" selects the
        // other one.
        if ("factory-reinit".equals(tag)) return node.getChildren().isEmpty() && (node.attribute("mode") == null ||
                Set.of("scheduled", "dynamic").contains(node.attribute("mode")));
        if ("paginate".equals(tag)) return node.getChildren().isEmpty() && node.attribute("list") != null &&
                fieldPathSupported(node.attribute("list"), context);
        if ("order-map-list".equals(tag)) {
            // The target form is checked here; the list form with order-by children is checked further below.
            if (node.attribute("target") != null) return node.getChildren().isEmpty() && node.attribute("fields") != null &&
                fieldPathSupported(node.attribute("target"), context) && expressionSupported(node.attribute("fields"), context);
        }
        // All six collection and map tags need a field-path target and no children. map-put also
        // needs a key; every other tag in the group falls through to the single value check at the
        // end.
        if ("collection-add".equals(tag) || "collection-add-all".equals(tag) || "collection-remove".equals(tag) ||
                "map-put".equals(tag) || "map-put-all".equals(tag) || "map-remove".equals(tag)) {
            String target = node.attribute("target");
            if (target == null || !fieldPathSupported(target, context) || node.getChildren().size() != 0) return false;
            if ("collection-add-all".equals(tag)) {
                String value = node.attribute("value");
                return value != null && expressionSupported(value, context);
            }
            if ("map-put-all".equals(tag)) {
                String value = node.attribute("value");
                return value != null && expressionSupported(value, context);
            }
            if ("map-put".equals(tag)) {
                String key = node.attribute("key");
                String value = node.attribute("value");
                return key != null && value != null && expressionSupported(key, context) &&
                    expressionSupported(value, context);
            }
            String value = node.attribute("value");
            return value != null && expressionSupported(value, context);
        }

        // field must be a plain identifier because the login result is put directly on the context
        // stack.
        if ("user-login".equals(tag)) {
            String field = node.attribute("field");
            return node.attribute("username") != null && node.attribute("password") != null &&
                JavaResourceExpression.supportsExpression(node.attribute("username")) &&
                JavaResourceExpression.supportsExpression(node.attribute("password")) &&
                (field == null || field.matches("[A-Za-z_][A-Za-z0-9_]*"));
        }

        // Marks every name as possibly written before the branches are checked. This turns off the
        // iterate source check for any later iterate in this tree.
        if ("if".equals(tag)) {
            assigned.add("*");
            String condition = node.attribute("condition");
            if (!JavaResourceExpression.supportsCondition(condition)) return false;
            // else-if children are checked one by one because the else-if node itself is not a
            // container tag. then, else and any bare action placed directly in the if go through
            // the normal recursion.
            for (MNode child : node.getChildren()) {
                if ("else-if".equals(child.getName())) {
                    String elseCondition = child.attribute("condition");
                    if (!JavaResourceExpression.supportsCondition(elseCondition)) return false;
                    for (MNode branchChild : child.getChildren()) {
                        if (!preflight(branchChild, assigned, context, inIterate)) return false;
                    }
                } else if (!preflight(child, assigned, context, inIterate)) {
                    return false;
                }
            }
            return true;
        }

        // entry must be a plain identifier because each item is put directly on the context stack
        // under that name.
        if ("iterate".equals(tag)) {
            String list = node.attribute("list");
            String entry = node.attribute("entry");
            if (list == null || entry == null || !entry.matches("[A-Za-z_][A-Za-z0-9_]*")) return false;
            if (!JavaResourceExpression.supports(list)) return false;
            // A plain name not written earlier must not already hold a value that cannot be iterated.
            if (!inIterate && list.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                // Example: with list="orders" and a String "abc" already in the context, and no
                // earlier action having written orders, the node is rejected before anything runs.
                // Had a set written orders earlier, the stored value would be stale, so it is not
                // checked.
                if (!assigned.contains("*") && !assigned.contains(list)) {
                    Object source = context.get(list);
                    if (source != null && !(source instanceof Iterable) && !(source instanceof Map) && !source.getClass().isArray()) return false;
                }
            }
            // The entry name, and the key name if given, count as written for the rest of the
            // tree.
            assigned.add(entry);
            if (node.attribute("key") != null) assigned.add(node.attribute("key"));
            for (MNode child : node.getChildren()) {
                if (!preflight(child, assigned, context, true)) return false;
            }
            return true;
        }

        // Children are checked with inIterate true so that break and continue are allowed in the
        // body. The trailing attribute check lets no attribute other than condition through.
        if ("while".equals(tag)) {
            assigned.add("*");
            String condition = node.attribute("condition");
            if (condition == null || !JavaResourceExpression.supportsCondition(condition)) return false;
            for (MNode child : node.getChildren()) {
                if (!preflight(child, assigned, context, true)) return false;
            }
            return node.getAttributes().keySet().stream().allMatch((String attr) -> "condition".equals(attr));
        }

        // break and continue are accepted only inside an iterate or while body, which keeps their
        // signals from escaping to tryRun.
        if ("continue".equals(tag) || "break".equals(tag)) return inIterate && node.getChildren().isEmpty() && node.getAttributes().isEmpty();

        // The service name may hold "${...}" templates that are expanded at run time. A blank name
        // is refused because it would give no service to call.
        if ("service-call".equals(tag)) {
            String name = node.attribute("name");
            if (name == null || name.isBlank()) return false;
            if (name.contains("${")) {
                if (!interpolatedMessageSupported(name)) return false;
            }
            // in-map is a keyword, a Map expression, or a bare "key: value" list. For the bare
            // list, inMapExpressionSupported tests the list wrapped in square brackets.
            String inMap = node.attribute("in-map");
            if (inMap != null && !inMap.equals("true") && !inMap.equals("context") && !inMap.equals("false") &&
                    !inMapExpressionSupported(inMap)) return false;
            // out-map names a plain context key when it is not one of the three keywords. A dotted
            // path is refused because execute writes it with a direct put.
            String outMap = node.attribute("out-map");
            if (outMap != null && !outMap.equals("context") && !outMap.equals("true") && !outMap.equals("false") &&
                    !outMap.matches("[A-Za-z_][A-Za-z0-9_]*")) return false;
            String async = node.attribute("async");
            if (async != null && !"true".equals(async) && !"distribute".equals(async)) return false;
            String transaction = node.attribute("transaction");
            if (transaction != null && !Set.of("true", "false", "ignore", "force-new", "cache").contains(transaction)) return false;
            // multi is refused outright. transaction-timeout must be a literal of one to six
            // digits with no leading zero, so Integer.parseInt in execute cannot fail on it.
            if (node.attribute("multi") != null || !validBooleanAttribute(node, "ignore-error") ||
                    !validBooleanAttribute(node, "disable-authz") || !positiveIntegerAttribute(node, "transaction-timeout")) return false;
            // Only field-map children are allowed. Their field-name must be a plain identifier
            // because it becomes the parameter key unchanged.
            for (MNode child : node.getChildren()) {
                if (!"field-map".equals(child.getName())) return false;
                String fn = child.attribute("field-name");
                if (fn == null || !fn.matches("[A-Za-z_][A-Za-z0-9_]*")) return false;
                String from = child.attribute("from");
                if (from != null && !JavaResourceExpression.supportsExpression(from)) return false;
            }
            return true;
        }

        // value-field names the context key for the found record. When that key already holds a
        // plain Map, execute copies the fields into it in place.
        if ("entity-find-one".equals(tag)) {
            String entity = node.attribute("entity-name");
            String field = node.attribute("value-field");
            if (entity == null || entity.isBlank() || field == null || !field.matches("[A-Za-z_][A-Za-z0-9_]*")) return false;
            if (!validBooleanAttribute(node, "for-update") || !validBooleanAttribute(node, "use-cache") ||
                    !validBooleanAttribute(node, "distinct") || !validBooleanAttribute(node, "use-clone") ||
                    !validBooleanAttribute(node, "require-search-form-parameters") || !paginationSupported(node) ||
                    !positiveIntegerAttribute(node, "max-rows") || !positiveIntegerAttribute(node, "fetch-size")) return false;
            if (!validBooleanAttribute(node, "cache")) return false;
            // auto-field-map "true" or "false" picks the whole-context mode. Any other text is an
            // expression that must yield a condition Map at run time.
            String automatic = node.attribute("auto-field-map");
            if (automatic != null && !Set.of("true", "false").contains(automatic)) {
                if (!JavaResourceExpression.supports(automatic)) return false;
            }
            for (MNode child : node.getChildren()) if (!findChildSupported(child, context)) return false;
            return true;
        }

        // list names the plain context key that receives the result list. Its children go through
        // the same checks as entity-find-one.
        if ("entity-find".equals(tag)) {
            String entity = node.attribute("entity-name");
            String field = node.attribute("list");
            if (entity == null || entity.isBlank() || field == null || !field.matches("[A-Za-z_][A-Za-z0-9_]*")) return false;
            if (!validBooleanAttribute(node, "for-update") || !validBooleanAttribute(node, "use-cache") ||
                    !validBooleanAttribute(node, "distinct") || !validBooleanAttribute(node, "use-clone") ||
                    !validBooleanAttribute(node, "require-search-form-parameters") || !paginationSupported(node) ||
                    !positiveIntegerAttribute(node, "max-rows") || !positiveIntegerAttribute(node, "fetch-size")) return false;
            for (MNode child : node.getChildren()) if (!findChildSupported(child, context)) return false;
            return true;
        }

        // The count is stored under count-field, which must be a plain identifier. cache may be
        // absent, "true" or "false".
        if ("entity-find-count".equals(tag)) {
            String entity = node.attribute("entity-name");
            String field = node.attribute("count-field");
            if (entity == null || entity.isBlank() || field == null || !field.matches("[A-Za-z_][A-Za-z0-9_]*")) return false;
            String cache = node.attribute("cache");
            boolean useCache = "true".equals(node.attribute("use-cache"));
            if (!validBooleanAttribute(node, "use-cache") || !validBooleanAttribute(node, "distinct") ||
                    (cache != null && !"true".equals(cache) && !"false".equals(cache)) || !paginationSupported(node)) return false;
            for (MNode child : node.getChildren()) if (!findChildSupported(child, context)) return false;
            return true;
        }

        // Attributes are limited to these four names. A relationship name is any non-blank text
        // and is not resolved until run time.
        if ("entity-find-related-one".equals(tag)) {
            String valueField = node.attribute("value-field");
            String relationship = node.attribute("relationship-name");
            String toField = node.attribute("to-value-field");
            if (valueField == null || !valueField.matches("[A-Za-z_][A-Za-z0-9_]*") || relationship == null ||
                    relationship.isBlank() || toField == null || !toField.matches("[A-Za-z_][A-Za-z0-9_]*") ||
                    !node.getChildren().isEmpty()) return false;
            String cache = node.attribute("cache");
            return node.getAttributes().keySet().stream().allMatch(attr -> "value-field".equals(attr) || "relationship-name".equals(attr) ||
                    "to-value-field".equals(attr) || "cache".equals(attr)) && (cache == null || "true".equals(cache) || "false".equals(cache));
        }

        if ("entity-find-related".equals(tag)) {
            String valueField = node.attribute("value-field");
            String relationship = node.attribute("relationship-name");
            String listField = node.attribute("list");
            if (valueField == null || !valueField.matches("[A-Za-z_][A-Za-z0-9_]*") || relationship == null ||
                    relationship.isBlank() || listField == null || !listField.matches("[A-Za-z_][A-Za-z0-9_]*") ||
                    !node.getChildren().isEmpty()) return false;
            String cache = node.attribute("cache");
            // order-by-list must be a literal list of quoted names such as "['lastName',
            // 'firstName']". Expressions are not allowed there.
            String orderBy = node.attribute("order-by-list");
            if (cache != null && !"true".equals(cache) && !"false".equals(cache)) return false;
            return node.getAttributes().keySet().stream().allMatch(attr -> "value-field".equals(attr) ||
                    "relationship-name".equals(attr) || "list".equals(attr) || "order-by-list".equals(attr) ||
                    "cache".equals(attr)) && (orderBy == null || staticStringList(orderBy) != null);
        }

        // Only value-field, include and set-if-empty may appear. include is passed to setFields
        // unchanged at run time.
        if ("entity-set".equals(tag)) {
            String valueField = node.attribute("value-field");
            if (valueField == null || !valueField.matches("[A-Za-z_][A-Za-z0-9_]*") || !node.getChildren().isEmpty()) return false;
            for (String attr : node.getAttributes().keySet()) {
                if (!"value-field".equals(attr) && !"include".equals(attr) && !"set-if-empty".equals(attr)) return false;
            }
            String setIfEmpty = node.attribute("set-if-empty");
            return setIfEmpty == null || "true".equals(setIfEmpty) || "false".equals(setIfEmpty);
        }

        // list must be a plain context key because execute reads it with a direct get. At least
        // one filter child is required.
        if ("filter-map-list".equals(tag)) {
            String list = node.attribute("list");
            String toList = node.attribute("to-list");
            if (list == null || !list.matches("[A-Za-z_][A-Za-z0-9_]*") || node.getChildren().isEmpty()) return false;
            if (toList != null && !toList.matches("[A-Za-z_][A-Za-z0-9_]*")) return false;
            for (MNode child : node.getChildren()) {
                if ("date-filter".equals(child.getName())) {
                    if (!dateFilterSupported(child)) return false;
                } else if (!"field-map".equals(child.getName())) {
                    return false;
                } else {
                    String field = child.attribute("field-name");
                    String from = child.attribute("from");
                    if (!fieldMapNameSupported(field)) return false;
                    // A from text must pass both the general support test and the expression test,
                    // since it is evaluated as a value expression.
                    if (from != null && (!JavaResourceExpression.supports(from) ||
                            !JavaResourceExpression.supportsExpression(from))) return false;
                    for (String attr : child.getAttributes().keySet()) {
                        if (!"field-name".equals(attr) && !"value".equals(attr) && !"from".equals(attr)) return false;
                    }
                }
            }
            return node.getAttributes().keySet().stream().allMatch(attr -> "list".equals(attr) || "to-list".equals(attr));
        }

        // The list form needs one or more order-by children with a field or field-name the sort
        // can read. Only the list attribute is allowed here.
        if ("order-map-list".equals(tag)) {
            String list = node.attribute("list");
            if (list == null || !fieldPathSupported(list, context) || node.getChildren().isEmpty()) return false;
            for (MNode child : node.getChildren()) {
                if (!"order-by".equals(child.getName()) || !orderBySupported(child)) return false;
            }
            return node.getAttributes().keySet().stream().allMatch(attr -> "list".equals(attr));
        }

        // Every child must be an econdition that conditionSupported accepts. Execution turns each
        // one into an entity condition through the condition factory.
        if ("entity-delete-by-condition".equals(tag)) {
            String entity = node.attribute("entity-name");
            if (entity == null || entity.isBlank()) return false;
            for (MNode child : node.getChildren()) {
                if (!"econdition".equals(child.getName()) || !conditionSupported(child, context)) return false;
            }
            return node.getAttributes().keySet().stream().allMatch(attr -> "entity-name".equals(attr));
        }

        // Creates a value object only; nothing is written to the database until a later
        // entity-create.
        if ("entity-make-value".equals(tag)) {
            String entity = node.attribute("entity-name");
            String field = node.attribute("value-field");
            return entity != null && !entity.isBlank() && field != null && field.matches("[A-Za-z_][A-Za-z0-9_]*") &&
                    node.getChildren().isEmpty();
        }
        // or-update, if present, must be "true" or "false"; "true" switches the call to
        // createOrUpdate.
        if ("entity-create".equals(tag)) {
            String field = node.attribute("value-field");
            return field != null && field.matches("[A-Za-z_][A-Za-z0-9_]*") && node.getChildren().isEmpty() &&
                    validBooleanAttribute(node, "or-update");
        }
        // value-field may also be an expression such as "order.item", which entityValueAt
        // evaluates when no plain context key holds an entity value. for-update is refused for
        // these two tags.
        if ("entity-update".equals(tag) || "entity-delete".equals(tag)) {
            String field = node.attribute("value-field");
            return field != null && (field.matches("[A-Za-z_][A-Za-z0-9_]*") ||
                    JavaResourceExpression.supportsExpression(field)) && node.getChildren().isEmpty() &&
                    node.attribute("for-update") == null;
        }

        // Both tags need a plain value-field that holds an entity value at run time.
        if ("entity-sequenced-id-primary".equals(tag) || "entity-sequenced-id-secondary".equals(tag)) {
            String field = node.attribute("value-field");
            return field != null && field.matches("[A-Za-z_][A-Za-z0-9_]*") && node.getChildren().isEmpty();
        }

        // A return may carry only error, message, type and public. Any "${...}" or "$name" part of
        // the message must be an expression this class supports.
        if ("return".equals(tag)) {
            if (!node.getChildren().isEmpty()) return false;
            for (String attr : node.getAttributes().keySet()) {
                if (!"error".equals(attr) && !"message".equals(attr) && !"type".equals(attr) && !"public".equals(attr)) return false;
            }
            String message = node.attribute("message");
            return message == null || interpolatedMessageSupported(message);
        }

        // The message text is the node body, so a message with no text is refused.
        if ("message".equals(tag)) {
            if (!node.getChildren().isEmpty() || node.getText() == null) return false;
            for (String attr : node.getAttributes().keySet()) {
                if (!"error".equals(attr) && !"type".equals(attr) && !"public".equals(attr)) return false;
            }
            return true;
        }

        // The level must be one of the five logger levels; an absent level logs at info.
        if ("log".equals(tag)) {
            String message = node.attribute("message");
            String level = node.attribute("level");
            if (message == null || !interpolatedMessageSupported(message) || !node.getChildren().isEmpty()) return false;
            return level == null || level.equals("debug") || level.equals("info") || level.equals("warn") ||
                    level.equals("error") || level.equals("trace");
        }

        // The same class and method patterns are checked again in execute, which also requires a
        // static method with one ExecutionContext parameter.
        if ("java-call".equals(tag)) {
            String className = node.attribute("class");
            String methodName = node.attribute("method");
            // class must lie in the org.cyrono package tree, and no attribute other than class and
            // method is allowed.
            return node.getChildren().isEmpty() && className != null &&
                    className.matches("org\\.cyrono(\\.[A-Za-z_][A-Za-z0-9_]*)+") &&
                    methodName != null && methodName.matches("[A-Za-z_][A-Za-z0-9_]*") &&
                    node.getAttributes().keySet().equals(Set.of("class", "method"));
        }

        // A script body is accepted only if every statement in it matches one of the simple forms
        // in simpleScriptSupported.
        if ("script".equals(tag)) {
            return simpleScriptSupported(node.getText(), context);
        }

        // Any tag not listed above, including an unknown custom tag, makes the whole tree
        // unsupported.
        return false;
    }

    /**
     * Dispatches on the tag and runs one node against eci.contextStack. Most actions return null.
     * if returns its condition, and entity and service actions return what they found or called.
     * return, check-errors, break and continue leave through signal exceptions. A value of the
     * wrong type at run time throws Unsupported, which tryRun turns into a BaseArtifactException.
     */
    private static Object execute(MNode node, ExecutionContextImpl eci) {
        String tag = node.getName();
        if ("expression".equals(tag)) {
            String text = node.getText();
            // Empty text cannot reach here after preflight; the check keeps compile from getting
            // blank input.
            if (text == null || text.isBlank()) throw new Unsupported();
            return JavaResourceExpression.compile(text).evaluate(eci.contextStack);
        }

        // Children run in order and each result replaces the last.
        if (isActionBlock(tag) || "then".equals(tag) || "else".equals(tag)) {
            Object result = null;
            for (MNode child : node.getChildren()) result = execute(child, eci);
            // Example: a then with a set followed by an entity-find returns the found list, while
            // an actions block with the same children returns null.
            return isActionBlock(tag) ? null : result;
        }

        // The value comes from from, or else from the value literal. It is then subject to
        // set-if-empty, optionally converted by type, and written through putValue.
        if ("set".equals(tag)) {
            String field = node.attribute("field");
            Object value;
            String from = node.attribute("from");
            // This exact text is answered from the user facade directly, without expression
            // evaluation.
            if (from != null && "ec.user.nowTimestamp".equals(from.trim())) {
                value = eci.getUser().getNowTimestamp();
            } else if (from != null) {
                // The constructor form is checked before tryExpression and used only when the
                // general expression evaluator declines the text.
                boolean maskConstructor = maskFormatterConstructorSupported(from, eci.contextStack);
                JavaResourceExpression.Attempt expression =
                        JavaResourceExpression.tryExpression(from, eci.contextStack);
                // Example: "Calendar c = ec.user.nowCalendar; c.add(Calendar.DAY_OF_MONTH, 1); new
                // Timestamp(c.getTimeInMillis())" is declined by the expression evaluator and
                // gives tomorrow's Timestamp here.
                if (!expression.supported() && dateStatementSupported(from)) expression = evaluateDateStatement(from, eci);
                if (!expression.supported() && maskConstructor)
                    expression = evaluateMaskFormatterConstructor(from, eci);
                value = required(expression);
            }
            else {
                String literal = node.attribute("value");
                // Plain text is kept as is; ${...} templates are expanded.
                value = evaluateSetValue(literal, eci);
            }
            // The new value has already been evaluated at this point, so expressions in from still
            // run even when the existing value is kept.
            if ("true".equals(node.attribute("set-if-empty"))) {
                Object prior = eci.contextStack.get(field);
                // Keep an existing non-empty value.
                if (prior != null && !JavaResourceFacadeTruth.isEmpty(prior)) return null;
            }

            // Conversion happens after the emptiness check. A failed conversion throws
            // Unsupported, so a bad "abc" with type Integer stops the run after earlier actions
            // have happened.
            String type = node.attribute("type");
            if (type != null) value = convertSetValue(value, type);
            // putValue is strict, so a path through a missing parent, such as "order.total" when
            // order is null, fails instead of creating the parent.
            putValue(eci, field, value);
            return null;
        }

        // Both key and value are evaluated first. The key must be a String, and the value must be
        // a String or null.
        if ("set-preference".equals(tag)) {
            Object key = required(JavaResourceExpression.tryExpression(node.attribute("key"), eci.contextStack));
            Object value = required(JavaResourceExpression.tryExpression(node.attribute("value"), eci.contextStack));
            if (!(key instanceof String) || value != null && !(value instanceof String)) throw new Unsupported();
            eci.getUser().setPreference((String) key, (String) value);
            return null;
        }

        if ("clear-errors".equals(tag)) {
            eci.messageFacade.clearErrors();
            return null;
        }
        // Stops the whole run, not just this block, as soon as the message facade reports an
        // error.
        if ("check-errors".equals(tag)) {
            if (eci.messageFacade.hasError()) throw new ReturnSignal(null);
            return null;
        }
        if ("send-json-response".equals(tag)) {
            eci.getWeb().sendJsonResponse(required(JavaResourceExpression.tryExpression(node.attribute("value"),
                    eci.contextStack)));
            return null;
        }
        // The status map is built by the factory implementation; include-errors="true" asks it to
        // include error details.
        if ("send-status-json".equals(tag)) {
            eci.getWeb().sendJsonResponse(((ExecutionContextFactoryImpl) eci.getFactory())
                    .getStatusMap("true".equals(node.attribute("include-errors"))));
            return null;
        }
        if ("send-error".equals(tag)) {
            // The status value is cast to Number and truncated with intValue, so 404.0 becomes
            // 404.
            int status = ((Number) required(JavaResourceExpression.tryExpression(node.attribute("status"),
                    eci.contextStack))).intValue();
            Object message = required(JavaResourceExpression.tryExpression(node.attribute("message"), eci.contextStack));
            eci.getWeb().sendError(status, String.valueOf(message), null);
            return null;
        }
        if ("send-text-response".equals(tag)) {
            Object text = required(JavaResourceExpression.tryExpression(node.attribute("text"), eci.contextStack));
            // Content type defaults to text/plain when the attribute is absent. filename stays
            // null unless given.
            Object type = node.attribute("content-type") == null ? "text/plain" :
                    required(JavaResourceExpression.tryExpression(node.attribute("content-type"), eci.contextStack));
            Object file = node.attribute("filename") == null ? null :
                    required(JavaResourceExpression.tryExpression(node.attribute("filename"), eci.contextStack));
            eci.getWeb().sendTextResponse(String.valueOf(text), String.valueOf(type), file == null ? null : String.valueOf(file));
            return null;
        }
        if ("send-resource-response".equals(tag)) {
            Object location = required(JavaResourceExpression.tryExpression(node.attribute("location"), eci.contextStack));
            // Only a Boolean true value sends inline. The String "true" from an expression does
            // not count, because Boolean.TRUE.equals compares types.
            Object inline = node.attribute("inline") == null ? Boolean.FALSE :
                    required(JavaResourceExpression.tryExpression(node.attribute("inline"), eci.contextStack));
            eci.getWeb().sendResourceResponse(String.valueOf(location), Boolean.TRUE.equals(inline));
            return null;
        }
        if ("resource-delete".equals(tag)) {
            Object location = required(JavaResourceExpression.tryExpression(node.attribute("location"), eci.contextStack));
            // The location is stringified, so a null value becomes the text "null" here, unlike
            // the reference actions below, which keep null.
            eci.getResource().getLocationReference(String.valueOf(location)).delete();
            return null;
        }
        if ("resource-reference-delete".equals(tag)) {
            resourceReference(eci, node.attribute("target")).delete();
            return null;
        }
        if ("resource-reference-move".equals(tag)) {
            // The target path must resolve to a ResourceReference; resourceReference throws
            // Unsupported otherwise.
            ResourceReference reference = resourceReference(eci, node.attribute("target"));
            Object location = required(JavaResourceExpression.tryExpression(node.attribute("location"), eci.contextStack));
            // nullableString keeps a null location as null instead of the text "null".
            reference.move(nullableString(location));
            return null;
        }
        if ("resource-reference-put-text".equals(tag)) {
            ResourceReference reference = resourceReference(eci, node.attribute("target"));
            Object value = required(JavaResourceExpression.tryExpression(node.attribute("text"), eci.contextStack));
            reference.putText(nullableString(value));
            return null;
        }
        if ("resource-reference-copy-text".equals(tag)) {
            ResourceReference target = resourceReference(eci, node.attribute("target"));
            ResourceReference source = resourceReference(eci, node.attribute("source"));
            // Copies text only: the source is read fully with getText and written to the target
            // with putText.
            target.putText(source.getText());
            return null;
        }
        if ("resource-reference-walk".equals(tag)) {
            ResourceReference reference = resourceReference(eci, node.attribute("target"));
            Object flat = resolvePath(eci, node.attribute("flat"));
            Object tree = node.attribute("tree") == null ? null : resolvePath(eci, node.attribute("tree"));
            // flat must already be a List in the context. tree is optional, but when given it must
            // also be a List.
            if (!(flat instanceof List) || tree != null && !(tree instanceof List)) throw new Unsupported();
            reference.walkChildTree((List) flat, (List) tree);
            return null;
        }
        if ("service-job-run".equals(tag)) {
            Object name = required(JavaResourceExpression.tryExpression(node.attribute("name"), eci.contextStack));
            org.cyrono.service.ServiceCallJob job = eci.getService().job(String.valueOf(name));
            if (node.attribute("parameters") != null) {
                Object params = required(JavaResourceExpression.tryExpression(node.attribute("parameters"), eci.contextStack));
                // A non-Map parameters value is refused only now, after the job handle has been
                // created.
                if (!(params instanceof Map)) throw new Unsupported();
                job.parameters((Map<String, Object>) params);
            }
            // run returns the job run id, which goes to out when that attribute is given.
            String jobRunId = job.run();
            if (node.attribute("out") != null) putValue(eci, node.attribute("out"), jobRunId);
            return null;
        }
        if ("view-email-message".equals(tag)) {
            eci.getWebImpl().viewEmailMessage();
            return null;
        }
        if ("handle-json-rpc".equals(tag)) {
            eci.getWeb().handleJsonRpcServiceCall();
            return null;
        }
        if ("internal-user-login".equals(tag)) {
            Object username = required(JavaResourceExpression.tryExpression(node.attribute("username"), eci.contextStack));
            // The username is stringified before login; the boolean outcome goes to field if that
            // attribute is present.
            boolean loggedIn = ((UserFacadeImpl) eci.getUser()).internalLoginUser(String.valueOf(username));
            String field = node.attribute("field");
            if (field != null) eci.contextStack.put(field, loggedIn);
            return null;
        }
        if ("elastic-client".equals(tag)) {
            Object name = required(JavaResourceExpression.tryExpression(node.attribute("client-name"), eci.contextStack));
            // The client is looked up by its stringified name and written through a strict field
            // path.
            putValue(eci, node.attribute("field"), eci.getElastic().getClient(String.valueOf(name)));
            return null;
        }
        if ("elastic-verify-indexes".equals(tag) || "elastic-bulk-index".equals(tag)) {
            Object client = resolvePath(eci, node.attribute("client"));
            Object docs = required(JavaResourceExpression.tryExpression(node.attribute("documents"), eci.contextStack));
            // The client must be an ElasticClient and the documents a List. The list elements are
            // passed on as Maps without checking each one.
            if (!(client instanceof ElasticFacade.ElasticClient && docs instanceof List)) throw new Unsupported();
            List<Map> list = (List<Map>) docs;
            if ("elastic-verify-indexes".equals(tag)) ((ElasticFacade.ElasticClient) client).verifyDataDocumentIndexes(list);
            else ((ElasticFacade.ElasticClient) client).bulkIndexDataDocument(list);
            return null;
        }
        if ("elastic-put-mappings".equals(tag)) {
            Object client = resolvePath(eci, node.attribute("client"));
            Object index = required(JavaResourceExpression.tryExpression(node.attribute("index"), eci.contextStack));
            if (!(client instanceof ElasticFacade.ElasticClient)) throw new Unsupported();
            ((ElasticFacade.ElasticClient) client).putDataDocumentMappings(String.valueOf(index));
            return null;
        }
        if ("resource-expression-add".equals(tag)) {
            Object target = resolvePath(eci, node.attribute("target"));
            Object expr = required(JavaResourceExpression.tryExpression(node.attribute("expression"), eci.contextStack));
            if (!(target instanceof Collection<?>) || !(expr instanceof String)) throw new Unsupported();
            // The evaluated String is itself treated as an expression by the resource facade, and
            // its result is added to the target collection.
            Object value = eci.getResource().expression((String) expr, null);
            ((Collection<Object>) target).add(value);
            return null;
        }
        if ("load-runner".equals(tag)) {
            org.cyrono.impl.service.ServiceFacadeImpl.LoadRunner runner =
                    ((org.cyrono.impl.service.ServiceFacadeImpl) eci.getService()).getLoadRunner();
            // The three cases match the values preflight allows.
            switch (node.attribute("action")) {
                case "begin": runner.begin(); break;
                case "stopNow": runner.stopNow(); break;
                case "stopWait": runner.stopWait(); break;
                default: throw new Unsupported();
            }
            return null;
        }
        if ("session-put".equals(tag)) {
            Object key = required(JavaResourceExpression.tryExpression(node.attribute("key"), eci.contextStack));
            Object value = required(JavaResourceExpression.tryExpression(node.attribute("value"), eci.contextStack));
            // The key is stringified; the value is stored as evaluated.
            eci.getWeb().getSessionAttributes().put(String.valueOf(key), value);
            return null;
        }
        if ("cache-clear-all".equals(tag)) {
            eci.getCache().clearAllCaches();
            return null;
        }
        if ("cache-clear".equals(tag)) {
            Object name = required(JavaResourceExpression.tryExpression(node.attribute("name"), eci.contextStack));
            // The cache name is stringified before lookup, and the whole named cache is cleared.
            eci.getCache().getCache(String.valueOf(name)).clear();
            return null;
        }
        if ("entity-db-meta-runtime-check".equals(tag)) {
            // The entity expression yields a name, which is resolved to a definition before the
            // runtime table check.
            Object entity = required(JavaResourceExpression.tryExpression(node.attribute("entity"), eci.contextStack));
            ((EntityFacadeImpl) eci.getEntity()).getEntityDbMeta().forceCheckTableRuntime(
                    ((EntityFacadeImpl) eci.getEntity()).getEntityDefinition(String.valueOf(entity)));
            return null;
        }
        if ("clear-query-stats".equals(tag)) {
            ((EntityFacadeImpl) eci.getEntity()).clearQueryStats();
            return null;
        }
        if ("entity-db-meta-check".equals(tag)) {
            ((EntityFacadeImpl) eci.getEntity()).getEntityDbMeta().forceCheckExistingTables();
            return null;
        }
        if ("factory-reinit".equals(tag)) {
            // Only "dynamic" triggers the dynamic re-init; an absent mode or "scheduled" runs
            // scheduledReInit.
            if ("dynamic".equals(node.attribute("mode"))) ((ExecutionContextFactoryImpl) eci.getFactory()).triggerDynamicReInit();
            else ((ExecutionContextFactoryImpl) eci.getFactory()).scheduledReInit();
            return null;
        }
        if ("system-gc".equals(tag)) {
            System.gc();
            return null;
        }
        if ("elastic-init".equals(tag)) {
            ((ElasticFacadeImpl) eci.getElastic()).init();
            return null;
        }
        if ("paginate".equals(tag)) {
            // The list attribute is passed as a name, not a value. CollectionUtilities reads and
            // writes the context itself.
            CollectionUtilities.paginateList(node.attribute("list"), null, eci.contextStack);
            return null;
        }
        if ("order-map-list".equals(tag) && node.attribute("target") != null) {
            Object target = resolvePath(eci, node.attribute("target"));
            Object fields = required(JavaResourceExpression.tryExpression(node.attribute("fields"), eci.contextStack));
            // Both target and fields must already be Lists. The target list is ordered by the
            // utility, and nothing is written back here.
            if (!(target instanceof List<?>) || !(fields instanceof List<?>)) throw new Unsupported();
            CollectionUtilities.orderMapList((List) target, (List) fields);
            return null;
        }

        if ("collection-add".equals(tag) || "collection-add-all".equals(tag) || "collection-remove".equals(tag) ||
                "map-put".equals(tag) || "map-put-all".equals(tag) || "map-remove".equals(tag)) {
            // The value is evaluated before the tag-specific branches, so for map-put the value
            // expression runs before the key expression.
            Object target = resolvePath(eci, node.attribute("target"));
            Object operand = required(JavaResourceExpression.tryExpression(node.attribute("value"), eci.contextStack));
            if ("map-put-all".equals(tag)) {
                if (!(target instanceof Map) || !(operand instanceof Map)) throw new Unsupported();
                ((Map<Object, Object>) target).putAll((Map<Object, Object>) operand);
            } else if ("map-put".equals(tag)) {
                if (!(target instanceof Map)) throw new Unsupported();
                // The key is evaluated as an expression, so a quoted literal is needed for a fixed
                // key.
                Object key = required(JavaResourceExpression.tryExpression(node.attribute("key"), eci.contextStack));
                ((Map<Object, Object>) target).put(key, operand);
            } else if ("map-remove".equals(tag)) {
                if (!(target instanceof Map)) throw new Unsupported();
                ((Map<Object, Object>) target).remove(operand);
            } else if ("collection-add-all".equals(tag)) {
                if (!(target instanceof Collection) || !(operand instanceof Iterable)) throw new Unsupported();
                Collection<Object> collection = (Collection<Object>) target;
                // Items are added one at a time, so any Iterable works as the source, not only a
                // Collection.
                for (Object item : (Iterable<?>) operand) collection.add(item);
            } else if ("collection-remove".equals(tag)) {
                if (!(target instanceof Collection)) throw new Unsupported();
                ((Collection<Object>) target).remove(operand);
            } else {
                if (!(target instanceof Collection)) throw new Unsupported();
                ((Collection<Object>) target).add(operand);
            }
            return null;
        }

        if ("user-login".equals(tag)) {
            Object username = required(JavaResourceExpression.tryExpression(node.attribute("username"), eci.contextStack));
            Object password = required(JavaResourceExpression.tryExpression(node.attribute("password"), eci.contextStack));
            if (!(username instanceof String) || !(password instanceof String)) throw new Unsupported();
            // Username and password must both evaluate to Strings; the boolean login result goes
            // to field when that attribute is present.
            boolean loggedIn = eci.getUser().loginUser((String) username, (String) password);
            String field = node.attribute("field");
            if (field != null) eci.contextStack.put(field, loggedIn);
            return null;
        }

        if ("rest-login".equals(tag)) {
            WebrootRestActions.login(eci);
            return null;
        }
        if ("rest-logout".equals(tag)) {
            WebrootRestActions.logout(eci);
            return null;
        }
        if ("rest-verify-otp".equals(tag)) {
            WebrootRestActions.verifyOtp(eci);
            return null;
        }
        if ("handle-rest-request".equals(tag)) {
            Object renderer = required(JavaResourceExpression.tryExpression(node.attribute("renderer"), eci.contextStack));
            if (!(renderer instanceof ScreenRenderImpl)) throw new Unsupported();
            // The route was checked against WebrootRestActions.ROUTES during preflight, and the
            // renderer type is checked just above.
            WebrootRestActions.run(eci, (ScreenRenderImpl) renderer, node.attribute("route"));
            return null;
        }

        if ("java-call".equals(tag)) {
            // Only public static methods of org.cyrono classes taking an ExecutionContext are called; a returned map is
            // merged into the context.
            String className = node.attribute("class");
            String methodName = node.attribute("method");
            if (className == null || methodName == null || !className.matches("org\\.cyrono(\\.[A-Za-z_][A-Za-z0-9_]*)+") ||
                    !methodName.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new Unsupported();
            // Class.forName loads and initializes the named class. getMethod finds only public
            // methods with a single ExecutionContext parameter.
            try {
                Class<?> cls = Class.forName(className);
                Method method = cls.getMethod(methodName, ExecutionContext.class);
                if (!Modifier.isStatic(method.getModifiers())) throw new Unsupported();
                Object result = method.invoke(null, eci);
                // Each non-null key of a returned Map is stringified and written to the context.
                // Any other return value, including null, is dropped.
                if (result instanceof Map<?, ?>) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) result).entrySet()) {
                        if (e.getKey() != null) eci.contextStack.put(String.valueOf(e.getKey()), e.getValue());
                    }
                }
                return null;
            } catch (Unsupported u) {
                throw u;
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                throw new BaseArtifactException("java-call failed: " + className + "." + methodName, cause);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new BaseArtifactException("java-call failed: " + className + "." + methodName, e);
            }
        }

        if ("script".equals(tag)) {
            executeSimpleScript(node.getText(), eci);
            return null;
        }

        // The condition must evaluate to a Boolean. then runs when branchMatched is true; an
        // else-if runs its children only if no branch has matched yet; else runs only if nothing
        // matched.
        if ("if".equals(tag)) {
            boolean selected = (Boolean) required(JavaResourceExpression.tryCondition(node.attribute("condition"), eci.contextStack));
            boolean branchMatched = selected;
            for (MNode child : node.getChildren()) {
                if ("then".equals(child.getName())) {
                    if (branchMatched) execute(child, eci);
                } else if ("else-if".equals(child.getName())) {
                    // Example: with condition false, an else-if whose condition is true runs its
                    // children and sets branchMatched, so a following else is skipped.
                    if (!branchMatched && Boolean.TRUE.equals(required(JavaResourceExpression.tryCondition(child.attribute("condition"), eci.contextStack)))) {
                        for (MNode branchChild : child.getChildren()) execute(branchChild, eci);
                        branchMatched = true;
                    }
                } else if ("else".equals(child.getName())) {
                    if (!branchMatched) {
                        execute(child, eci);
                        branchMatched = true;
                    }
                } else if (selected && !"else".equals(child.getName())) {
                    // Actions written directly inside the if, outside then, else-if and else, run
                    // when the main condition is true.
                    execute(child, eci);
                }
            }
            // The if yields the main condition, not the result of any branch, so a then result is
            // not passed up.
            return selected;
        }
        if ("iterate".equals(tag)) {
            // A null list runs no passes, and a Map runs once per entry. iterateItems throws
            // Unsupported for any other non-iterable value.
            Object source = required(JavaResourceExpression.tryExpression(node.attribute("list"), eci.contextStack));
            String entry = node.attribute("entry");
            for (Object item : iterateItems(source)) {
                // The entry name is written with a plain put on each pass and still holds the last
                // item after the loop, since nothing here pushes or pops a scope.
                eci.contextStack.put(entry, item);
                try {
                    for (MNode child : node.getChildren()) execute(child, eci);
                } catch (ContinueSignal ignored) {
                } catch (BreakSignal ignored) {
                    break;
                }
            }
            return null;
        }
        if ("while".equals(tag)) {
            int iterations = 0;
            // The condition is evaluated again before each pass and must yield a Boolean true to
            // continue; null or false ends the loop.
            while (Boolean.TRUE.equals(required(JavaResourceExpression.tryCondition(node.attribute("condition"),
                    eci.contextStack)))) {
                // Caps the loop at 10,000 passes: the 10,001st true condition throws instead of
                // running the body.
                if (++iterations > 10_000) throw new IllegalStateException("Java XML while exceeded 10000 iteration budget");
                try {
                    for (MNode child : node.getChildren()) execute(child, eci);
                } catch (ContinueSignal ignored) {
                } catch (BreakSignal ignored) {
                    break;
                }
            }
            return null;
        }
        if ("continue".equals(tag)) throw new ContinueSignal();
        if ("break".equals(tag)) throw new BreakSignal();
        if ("service-call".equals(tag)) {
            String name = node.attribute("name");
            // Templates in the name are expanded against the current context just before the call.
            if (name.contains("${")) name = JavaTemplateExpander.expand(name, eci);
            String inMap = node.attribute("in-map");
            final Map<String, Object> parameters;
            // An absent in-map, "true" and "context" all send a copy of the whole context stack.
            // "false" sends an empty map. Any other text is evaluated as a Map, and its keys are
            // stringified.
            if (inMap == null || "true".equals(inMap) || "context".equals(inMap)) {
                parameters = new HashMap<>(eci.contextStack);
            } else if ("false".equals(inMap)) {
                parameters = new HashMap<>();
            } else {
                Object value = required(JavaResourceExpression.tryExpression(inMapExpression(inMap), eci.contextStack));
                if (!(value instanceof Map<?, ?>)) throw new Unsupported();
                parameters = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) if (entry.getKey() != null)
                    parameters.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            // A field-map value comes from from if present, else from the literal value, else from
            // the context entry of the same name. It overwrites any key taken from in-map.
            for (MNode child : node.getChildren()) {
                if (!"field-map".equals(child.getName())) continue;
                String fn = child.attribute("field-name");
                String from = child.attribute("from");
                Object value = from != null ? required(JavaResourceExpression.tryExpression(from, eci.contextStack)) :
                        child.attribute("value") != null ? child.attribute("value") : eci.contextStack.get(fn);
                parameters.put(fn, value);
            }
            // ignore-error matters only for the synchronous path, where errors are checked after
            // the call.
            boolean ignoreError = "true".equals(node.attribute("ignore-error"));
            String async = node.attribute("async");
            // An async call returns null right away. No result is written and no error check is
            // made.
            if (async != null) {
                org.cyrono.service.ServiceCallAsync asyncCall = eci.serviceFacade.async().name(name).parameters(parameters);
                if ("distribute".equals(async)) asyncCall.distribute(true);
                asyncCall.call();
                return null;
            }
            org.cyrono.service.ServiceCallSync call = eci.serviceFacade.sync().name(name).parameters(parameters);
            // disable-authz="true" is applied to this single call only.
            if ("true".equals(node.attribute("disable-authz"))) call.disableAuthz();
            String txTimeout = node.attribute("transaction-timeout");
            if (txTimeout != null) call.transactionTimeout(Integer.parseInt(txTimeout));
            String transaction = node.attribute("transaction");
            // Only force-new and ignore change the transaction handling here.
            if ("force-new".equals(transaction)) call.requireNewTransaction(true);
            else if ("ignore".equals(transaction)) call.ignoreTransaction(true);
            Map<String, Object> result = call.call();
            String outMap = node.attribute("out-map");
            // An absent out-map, "context" and "true" merge the result into the context. "false"
            // drops it. Any other name receives the result map, or an empty map when the service
            // returned null.
            if (outMap == null || "context".equals(outMap) || "true".equals(outMap)) {
                if (result != null) eci.contextStack.putAll(result);
            } else if (!"false".equals(outMap)) {
                eci.contextStack.put(outMap, result == null ? new HashMap<>() : result);
            }
            // After the result is stored, any message-facade error stops the run unless
            // ignore-error is set, in which case it is logged and cleared.
            if (eci.messageFacade.hasError()) {
                if (!ignoreError) throw new ReturnSignal(null);
                logger.warn("Ignoring error running service {}: {}", name, eci.messageFacade.getErrorsString());
                eci.messageFacade.clearErrors();
            }
            return result;
        }
        if ("entity-find-one".equals(tag)) {
            EntityFind find = openFind(node, eci);
            String automatic = node.attribute("auto-field-map");
            // Example: with no auto-field-map and no field-map children, every context entry is
            // offered as a candidate condition. One field-map child switches this off, so only the
            // listed fields constrain the find.
            if ("true".equals(automatic) || (automatic == null && node.children("field-map").isEmpty()))
                find.condition(eci.contextStack);
            else if (automatic != null && !"false".equals(automatic))
                find.condition((Map<String, Object>) required(JavaResourceExpression.tryExpression(automatic, eci.contextStack)));
            Object value = find.one();
            // A plain Map already under value-field is filled in place with the found fields. When
            // nothing is found it stays unchanged instead of becoming null.
            Object destination = eci.contextStack.get(node.attribute("value-field"));
            if (destination instanceof Map && !(destination instanceof org.cyrono.entity.EntityValue)) {
                if (value != null) ((Map<String, Object>) destination).putAll((Map<String, Object>) value);
            } else eci.contextStack.put(node.attribute("value-field"), value);
            return value;
        }
        if ("entity-find".equals(tag)) {
            EntityFind find = openFind(node, eci);
            org.cyrono.entity.EntityList value = find.list();
            // When the find is served from cache, date-filter children are applied to the returned
            // list in memory.
            if (find.shouldCache()) value = applyCachedDateFilters(value, node, eci);
            eci.contextStack.put(node.attribute("list"), value);
            return value;
        }
        if ("entity-find-count".equals(tag)) {
            EntityFind find = openFind(node, eci);
            // The count is stored as a Long under count-field and also returned.
            long value = find.count();
            eci.contextStack.put(node.attribute("count-field"), value);
            return value;
        }
        if ("entity-find-related-one".equals(tag)) {
            Object source = eci.contextStack.get(node.attribute("value-field"));
            if (!(source instanceof org.cyrono.entity.EntityValue)) throw new Unsupported();
            String cache = node.attribute("cache");
            // useCache stays null when cache is absent, so the entity value decides for itself;
            // otherwise "true" or "false" is passed.
            Boolean useCache = cache == null ? null : Boolean.valueOf(cache);
            Object related = ((org.cyrono.entity.EntityValue) source).findRelatedOne(node.attribute("relationship-name"), useCache, null);
            eci.contextStack.put(node.attribute("to-value-field"), related);
            return related;
        }
        if ("entity-find-related".equals(tag)) {
            Object source = eci.contextStack.get(node.attribute("value-field"));
            if (!(source instanceof org.cyrono.entity.EntityValue)) throw new Unsupported();
            String cache = node.attribute("cache");
            String orderBy = node.attribute("order-by-list");
            Boolean useCache = cache == null ? null : Boolean.valueOf(cache);
            // The order list was checked as a literal during preflight, so staticStringList cannot
            // return null here.
            List<String> orderByList = orderBy == null ? null : staticStringList(orderBy);
            Object related = ((org.cyrono.entity.EntityValue) source).findRelated(node.attribute("relationship-name"), null,
                    orderByList, useCache, null);
            eci.contextStack.put(node.attribute("list"), related);
            return related;
        }
        if ("entity-set".equals(tag)) {
            Object source = eci.contextStack.get(node.attribute("value-field"));
            if (!(source instanceof org.cyrono.entity.EntityValue)) throw new Unsupported();
            String setIfEmpty = node.attribute("set-if-empty");
            // Only "true" lets empty context values overwrite fields. include is passed through
            // unchanged to select which fields are set.
            boolean includeEmpty = "true".equals(setIfEmpty);
            ((org.cyrono.entity.EntityValue) source).setFields(eci.contextStack, includeEmpty,
                    node.attribute("include"), null);
            return source;
        }
        if ("filter-map-list".equals(tag)) {
            Object source = eci.contextStack.get(node.attribute("list"));
            if (!(source instanceof Iterable<?>)) throw new Unsupported();
            String toList = node.attribute("to-list");
            List<Map> working;
            // With no to-list and a List source, the list in the context is filtered in place.
            // Otherwise the items are copied into a new list, and every item must be a Map.
            if (toList == null && source instanceof List<?>) working = (List<Map>) source;
            else {
                working = new ArrayList<>();
                for (Object item : (Iterable<?>) source) {
                    if (!(item instanceof Map<?, ?>)) throw new Unsupported();
                    working.add((Map<String, Object>) item);
                }
            }
            for (MNode child : node.getChildren()) {
                if ("date-filter".equals(child.getName())) {
                    // A date-filter whose ignore condition evaluates to Boolean true is skipped
                    // entirely.
                    if (conditionIgnored(child, eci.contextStack)) continue;
                    String from = child.attribute("from-field-name");
                    String thru = child.attribute("thru-field-name");
                    Timestamp moment;
                    // A valid-date value must be a Timestamp or a Date; a Date is converted to a
                    // Timestamp with its epoch milliseconds.
                    if (child.attribute("valid-date") != null) {
                        Object parsed = required(JavaResourceExpression.tryExpression(child.attribute("valid-date"), eci.contextStack));
                        if (parsed instanceof Timestamp) moment = (Timestamp) parsed;
                        else if (parsed instanceof Date) moment = new Timestamp(((Date) parsed).getTime());
                        else throw new Unsupported();
                    } else {
                        moment = eci.getUser().getNowTimestamp();
                    }
                    // When valid-date is absent, the user's current timestamp is used.
                    CollectionUtilities.filterMapListByDate(working, from, thru, moment,
                            "true".equals(child.attribute("ignore-if-empty")));
                    continue;
                }
                Map<String, Object> fields = new LinkedHashMap<>();
                String field = child.attribute("field-name");
                String from = child.attribute("from");
                // Without from or value, the expected value is read from the context at the
                // field-name path, so "order.statusId" matches items on statusId against the
                // order's own statusId.
                Object expected = from != null ? required(JavaResourceExpression.tryExpression(from, eci.contextStack)) :
                        child.attribute("value") != null ? child.attribute("value") : resolvePath(eci, field);
                // Only the last segment of a dotted field name is matched against the map entries.
                fields.put(field.contains(".") ? field.substring(field.lastIndexOf('.') + 1) : field, expected);
                CollectionUtilities.filterMapList(working, fields);
            }
            // The filtered list goes to to-list when given, otherwise back under the list name.
            eci.contextStack.put(toList == null ? node.attribute("list") : toList, working);
            return working;
        }
        if ("order-map-list".equals(tag)) {
            // The source is copied into a new list, sorted, and then written back at the same
            // path, so the original Iterable is replaced, not sorted in place.
            Object source = resolvePath(eci, node.attribute("list"));
            if (!(source instanceof Iterable<?>)) throw new Unsupported();
            List<Object> ordered = new ArrayList<>();
            for (Object item : (Iterable<?>) source) ordered.add(item);
            List<String> fields = new ArrayList<>();
            for (MNode child : node.getChildren()) {
                String fieldName = child.attribute("field-name");
                // Each order-by field may be a template expanded now and may list several
                // comma-separated specs, which are added in order.
                if (fieldName != null && fieldName.contains("${")) fieldName = JavaTemplateExpander.expand(fieldName, eci);
                if (fieldName == null || fieldName.isBlank()) throw new Unsupported();
                for (String field : fieldName.split(",")) fields.add(field.trim());
            }
            // Specs are compared in order and the first unequal one decides. List.sort is stable,
            // so items equal on every spec keep their input order.
            ordered.sort((left, right) -> {
                for (String spec : fields) {
                    // A leading '-' sorts the field in descending order; a following '^' compares
                    // it case-insensitively.
                    int sign = spec.startsWith("-") ? -1 : 1;
                    String field = sign < 0 ? spec.substring(1) : spec;
                    // Example: "-^name" compares names lowercased and descending, so "bob" comes
                    // before "Alice".
                    boolean ignoreCase = field.startsWith("^");
                    if (ignoreCase) field = field.substring(1);
                    Object leftValue = valueAt(left, field);
                    Object rightValue = valueAt(right, field);
                    if (ignoreCase && leftValue != null) leftValue = String.valueOf(leftValue).toLowerCase();
                    if (ignoreCase && rightValue != null) rightValue = String.valueOf(rightValue).toLowerCase();
                    if (Objects.equals(leftValue, rightValue)) continue;
                    // In ascending order a null field value sorts before any non-null one.
                    if (leftValue == null) return -sign;
                    if (rightValue == null) return sign;
                    // Mixed types that throw ClassCastException fall back to comparing their
                    // string forms. For example, Integer 5 against String "10" compares "5" with
                    // "10", which puts "10" first.
                    if (leftValue instanceof Comparable) {
                        try {
                            int comparison = ((Comparable<Object>) leftValue).compareTo(rightValue);
                            if (comparison == 0) continue;
                            return sign * comparison;
                        } catch (ClassCastException ignored) {
                            return sign * String.valueOf(leftValue).compareTo(String.valueOf(rightValue));
                        }
                    }
                    // Values that are not Comparable are ordered by their string forms.
                    int comparison = String.valueOf(leftValue).compareTo(String.valueOf(rightValue));
                    if (comparison != 0) return sign * comparison;
                }
                return 0;
            });
            // The sorted list replaces the value at the list path through a strict write.
            putValue(eci, node.attribute("list"), ordered);
            return ordered;
        }
        if ("entity-delete-by-condition".equals(tag)) {
            EntityFind find = eci.getEntity().find(node.attribute("entity-name"));
            // Every econdition child is turned into an entity condition and added to the same find
            // before the delete runs.
            for (MNode child : node.getChildren())
                find.condition(eci.getEntityFacade().getConditionFactoryImpl().makeActionCondition(child));
            return find.deleteAll();
        }
        if ("entity-make-value".equals(tag)) {
            // The new value is stored under value-field and returned; it is not created in the
            // database here.
            Object entityObject = eci.getEntityFacade().makeValue(node.attribute("entity-name"));
            eci.contextStack.put(node.attribute("value-field"), entityObject);
            return entityObject;
        }
        if ("entity-create".equals(tag)) {
            Object entityObject = eci.contextStack.get(node.attribute("value-field"));
            if (!(entityObject instanceof org.cyrono.entity.EntityValue)) throw new Unsupported();
            // The entity value must already be in the context under value-field.
            if ("true".equals(node.attribute("or-update"))) ((org.cyrono.entity.EntityValue) entityObject).createOrUpdate();
            else ((org.cyrono.entity.EntityValue) entityObject).create();
            return entityObject;
        }
        if ("entity-update".equals(tag) || "entity-delete".equals(tag)) {
            // entityValueAt first looks up a plain context key and falls back to evaluating
            // value-field as an expression.
            Object entityObject = entityValueAt(eci, node.attribute("value-field"));
            if (!(entityObject instanceof org.cyrono.entity.EntityValue)) throw new Unsupported();
            if ("entity-update".equals(tag)) ((org.cyrono.entity.EntityValue) entityObject).update();
            else ((org.cyrono.entity.EntityValue) entityObject).delete();
            return entityObject;
        }
        if ("entity-sequenced-id-primary".equals(tag)) {
            Object entityObject = eci.contextStack.get(node.attribute("value-field"));
            if (!(entityObject instanceof org.cyrono.entity.EntityValue)) throw new Unsupported();
            ((org.cyrono.entity.EntityValue) entityObject).setSequencedIdPrimary();
            return entityObject;
        }
        if ("entity-sequenced-id-secondary".equals(tag)) {
            Object entityObject = eci.contextStack.get(node.attribute("value-field"));
            if (!(entityObject instanceof org.cyrono.entity.EntityValue)) throw new Unsupported();
            ((org.cyrono.entity.EntityValue) entityObject).setSequencedIdSecondary();
            return entityObject;
        }
        if ("return".equals(tag)) {
            String message = node.attribute("message");
            if (message != null) {
                // The message is expanded through the resource facade with a location label used
                // for this action kind.
                String expanded = eci.resourceFacade.expand(message, "xml-action-return");
                // An error is flagged by error="true" or by type error or danger.
                boolean error = "true".equals(node.attribute("error")) || "error".equals(node.attribute("type")) ||
                        "danger".equals(node.attribute("type"));
                boolean isPublic = "true".equals(node.attribute("public"));
                if (error) eci.messageFacade.addError(expanded);
                // Example: public="true" with type="warning" adds a public warning and no error. A
                // public message with error="true" is recorded both as an error and as public with
                // type danger.
                if (isPublic)
                    eci.messageFacade.addPublic(expanded, node.attribute("type") != null ? node.attribute("type") :
                            error ? "danger" : "info");
                else if (!error) eci.messageFacade.addMessage(expanded);
            }
            // The signal ends the whole run, so actions after a return in enclosing blocks are
            // skipped.
            throw new ReturnSignal(null);
        }
        if ("message".equals(tag)) {
            // The body text is expanded the same way as a return message, with the same error,
            // type and public rules.
            String expanded = eci.resourceFacade.expand(node.getText(), "xml-action-message");
            boolean error = "true".equals(node.attribute("error")) || "error".equals(node.attribute("type")) ||
                    "danger".equals(node.attribute("type"));
            boolean isPublic = "true".equals(node.attribute("public"));
            if (error) eci.messageFacade.addError(expanded);
            if (isPublic)
                eci.messageFacade.addPublic(expanded, node.attribute("type") != null ? node.attribute("type") :
                        error ? "danger" : "info");
            else if (!error) eci.messageFacade.addMessage(expanded);
            return null;
        }
        if ("log".equals(tag)) {
            // The message is expanded through the resource facade before being logged.
            String message = eci.resourceFacade.expand(node.attribute("message"), "xml-action-log");
            String level = node.attribute("level");
            if ("error".equals(level)) logger.error(message);
            else if ("warn".equals(level)) logger.warn(message);
            else if ("debug".equals(level)) logger.debug(message);
            else if ("trace".equals(level)) logger.trace(message);
            else logger.info(message);
            return null;
        }

        throw new Unsupported();
    }

    /**
     * Splits the body at top-level semicolons and matches each statement against a fixed order of
     * forms. executeSimpleScript keeps the same order, so both passes take the same branch for a
     * given statement. An empty statement, such as the one after a trailing semicolon, is skipped.
     */
    private static boolean simpleScriptSupported(String source, Map<String, Object> context) {
        if (source == null || source.isBlank() || source.length() > MAX_SIMPLE_SCRIPT_LENGTH) return false;
        for (String statement : splitStatements(source)) {
            String s = statement.trim();
            if (s.isEmpty()) continue;
            // The two setter forms are tested first so that their dotted calls are not taken for
            // an assignment or a method-call statement.
            if (maskFormatterSetterSupported(s, context)) continue;
            if (userPreferenceSetterSupported(s, context)) continue;
            // An if statement is split into condition and body, and the body is checked
            // recursively as its own script.
            if (s.startsWith("if (")) {
                String[] conditional = conditionalParts(s);
                if (conditional == null || !JavaResourceExpression.supportsCondition(conditional[0]) ||
                        !simpleScriptSupported(conditional[1], context)) return false;
                continue;
            }
            // Only a bare path followed by ".clear()" matches, with nothing after it.
            if (s.matches("[A-Za-z_][A-Za-z0-9_.]*\\.clear\\(\\)")) {
                String target = s.substring(0, s.lastIndexOf(".clear()"));
                if (!fieldPathSupported(target, context)) return false;
                continue;
            }
            // Any statement containing ".append(" must be a pure append chain on a path, and each
            // argument must be a supported expression.
            if (s.contains(".append(")) {
                String[] chain = appendChainParts(s);
                if (chain == null || !fieldPathSupported(chain[0], context)) return false;
                for (int i = 1; i < chain.length; i++) if (!expressionSupported(chain[i], context)) return false;
                continue;
            }
            // Matches "Collections.reverse(path)" with a parseable path as the argument.
            String reverseTarget = reverseTarget(s);
            if (reverseTarget != null) {
                if (!fieldPathSupported(reverseTarget, context)) return false;
                continue;
            }
            // Bare or fully qualified calls to the four CollectionUtilities helpers are checked
            // for argument count and expression support.
            String[] utility = collectionUtilityParts(s);
            if (utility != null) {
                if (!collectionUtilitySupported(utility, context)) return false;
                continue;
            }
            // An assignment splits at the first '=': the left side must be a field path and the
            // right side a supported expression.
            if (s.matches("[A-Za-z_][A-Za-z0-9_.]*\\s*=.*")) {
                int eq = s.indexOf('=');
                String field = s.substring(0, eq).trim();
                String expression = s.substring(eq + 1).trim();
                if (!fieldPathSupported(field, context) || !expressionSupported(expression, context)) return false;
                continue;
            }
            // Statements that have none of the add, addAll, remove or putAll calls must be a put.
            // A "context." put needs an identifier or quoted literal key, and any other put needs
            // a path target with two supported expressions.
            if (!s.contains(".add(") && !s.contains(".addAll(") && !s.contains(".remove(") && !s.contains(".putAll(")) {
                if (s.startsWith("context.")) {
                    String[] p = methodParts(s, "put");
                    String[] args = p == null ? null : splitArguments(p[1]);
                    if (p == null || args == null || args.length != 2 || (!args[0].trim().matches("[A-Za-z_][A-Za-z0-9_]*") &&
                            !args[0].trim().matches("'[^']*'|\"[^\"]*\"")) ||
                            !expressionSupported(args[1], context)) return false;
                    continue;
                }
                if (s.contains(".put(")) {
                    String[] p = methodParts(s, "put");
                    String[] args = p == null ? null : splitArguments(p[1]);
                    if (p == null || args == null || args.length != 2 || !fieldPathSupported(p[0], context) ||
                            !expressionSupported(args[0], context) || !expressionSupported(args[1], context)) return false;
                    continue;
                }
                return false;
            }
            // addAll is tested before remove and putAll, and add is the fallback for the remaining
            // statements.
            String method = s.contains(".addAll(") ? "addAll" : s.contains(".remove(") ? "remove" :
                    s.contains(".putAll(") ? "putAll" : "add";
            String[] p = methodParts(s, method);
            if (p == null || !fieldPathSupported(p[0], context) || !expressionSupported(p[1], context)) return false;
        }
        return true;
    }

    /**
     * Runs a script that simpleScriptSupported accepted, trying each statement against the same
     * forms in the same order. A value of the wrong type at run time throws Unsupported.
     */
    private static void executeSimpleScript(String source, ExecutionContextImpl eci) {
        for (String statement : splitStatements(source)) {
            String s = statement.trim();
            if (s.isEmpty()) continue;
            // The mask setter check reads only the statement text, so it picks the same statements
            // as preflight did.
            if (maskFormatterSetterSupported(s, eci.contextStack)) {
                executeMaskFormatterSetter(s, eci);
                continue;
            }
            if (userPreferenceSetterSupported(s, eci.contextStack)) {
                executeUserPreferenceSetter(s, eci);
                continue;
            }
            if (s.startsWith("if (")) {
                String[] conditional = conditionalParts(s);
                if (conditional == null ||
                        Boolean.TRUE.equals(required(JavaResourceExpression.tryCondition(conditional[0], eci.contextStack)))) {
                    executeSimpleScript(conditional[1], eci);
                }
                continue;
            }
            if (s.matches("[A-Za-z_][A-Za-z0-9_.]*\\.clear\\(\\)")) {
                String target = s.substring(0, s.lastIndexOf(".clear()"));
                // The clear target may be a Collection or a Map; anything else, including null, is
                // refused.
                Object value = resolvePath(eci, target);
                if (value instanceof Collection<?>) ((Collection<?>) value).clear();
                else if (value instanceof Map<?, ?>) ((Map<?, ?>) value).clear();
                else throw new Unsupported();
                continue;
            }
            if (s.contains(".append(")) {
                String[] chain = appendChainParts(s);
                if (chain == null) throw new Unsupported();
                Object target = resolvePath(eci, chain[0]);
                // The target must be a StringBuilder. Each argument is evaluated and appended in
                // order, so "sb.append(a).append(b)" appends a and then b.
                if (!(target instanceof StringBuilder)) throw new Unsupported();
                StringBuilder builder = (StringBuilder) target;
                for (int i = 1; i < chain.length; i++)
                    builder.append(required(JavaResourceExpression.tryExpression(chain[i], eci.contextStack)));
                continue;
            }
            String reverseTarget = reverseTarget(s);
            if (reverseTarget != null) {
                Object target = resolvePath(eci, reverseTarget);
                if (!(target instanceof List<?>)) throw new Unsupported();
                // Reverses the target List in place; an array or other Iterable is refused.
                Collections.reverse((List<?>) target);
                continue;
            }
            String[] utility = collectionUtilityParts(s);
            if (utility != null) {
                executeCollectionUtility(utility, eci);
                continue;
            }
            if (s.matches("[A-Za-z_][A-Za-z0-9_.]*\\s*=.*")) {
                int eq = s.indexOf('=');
                String field = s.substring(0, eq).trim();
                String expression = s.substring(eq + 1).trim();
                // The right side is evaluated and written with a strict putValue, just as a set
                // action would.
                putValue(eci, field, required(JavaResourceExpression.tryExpression(expression, eci.contextStack)));
                continue;
            }
            // A statement starting with "context." that resolves to put writes into the context.
            // addAll is tried before add, and put is the fallback.
            String method = s.contains(".addAll(") ? "addAll" : s.contains(".add(") ? "add" :
                    s.contains(".remove(") ? "remove" : s.contains(".putAll(") ? "putAll" : "put";
            String[] p = methodParts(s, method);
            if (p == null) throw new Unsupported();
            if (s.startsWith("context.") && "put".equals(method)) {
                String[] args = splitArguments(p[1]);
                // The key is used as text and never evaluated. Both context.put(name, x) and
                // context.put('name', x) store x under "name".
                String key = args[0].trim();
                if (key.startsWith("'") && key.endsWith("'") || key.startsWith("\"") && key.endsWith("\""))
                    key = key.substring(1, key.length() - 1);
                eci.contextStack.put(key, required(JavaResourceExpression.tryExpression(args[1].trim(), eci.contextStack)));
            } else if ("add".equals(method) || "addAll".equals(method)) {
                Object target = resolvePath(eci, p[0]);
                if (!(target instanceof Collection<?>)) throw new Unsupported();
                Collection<Object> collection = (Collection<Object>) target;
                Object value = required(JavaResourceExpression.tryExpression(p[1], eci.contextStack));
                if ("addAll".equals(method)) {
                    if (!(value instanceof Iterable<?>)) throw new Unsupported();
                    for (Object item : (Iterable<?>) value) collection.add(item);
                } else collection.add(value);
            } else if ("remove".equals(method)) {
                Object target = resolvePath(eci, p[0]);
                // remove works on a Collection element or on a Map key.
                if (!(target instanceof Collection<?>) && !(target instanceof Map<?, ?>)) throw new Unsupported();
                Object value = required(JavaResourceExpression.tryExpression(p[1], eci.contextStack));
                if (target instanceof Collection<?>) ((Collection<Object>) target).remove(value);
                else ((Map<Object, Object>) target).remove(value);
            } else if ("putAll".equals(method)) {
                Object target = resolvePath(eci, p[0]);
                Object value = required(JavaResourceExpression.tryExpression(p[1], eci.contextStack));
                if (!(target instanceof Map<?, ?>) || !(value instanceof Map<?, ?>)) throw new Unsupported();
                ((Map<Object, Object>) target).putAll((Map<Object, Object>) value);
            } else {
                // Both the key and the value of a non-context put are evaluated as expressions.
                String[] args = splitArguments(p[1]);
                Object target = resolvePath(eci, p[0]);
                if (!(target instanceof Map<?, ?>) || args == null || args.length != 2) throw new Unsupported();
                ((Map<Object, Object>) target).put(required(JavaResourceExpression.tryExpression(args[0], eci.contextStack)),
                        required(JavaResourceExpression.tryExpression(args[1], eci.contextStack)));
            }
        }
    }

    /**
     * The context argument is not read; support depends only on the expression text.
     */
    private static boolean expressionSupported(String expression, Map<String, Object> context) {
        return JavaResourceExpression.supportsExpression(expression);
    }

    /**
     * Matches only this setter called with false on a dotted path.
     */
    private static boolean maskFormatterSetterSupported(String statement, Map<String, Object> context) {
        if (!statement.matches("[A-Za-z_][A-Za-z0-9_.]*\\.setValueContainsLiteralCharacters\\(false\\)")) return false;
        // The target must resolve to a MaskFormatter at runtime; execution rejects any other object.
        return true;
    }

    private static boolean userPreferenceSetterSupported(String statement, Map<String, Object> context) {
        // Matches "ec.user.setPreference(key, value)" and requires exactly two top-level
        // arguments, both supported expressions.
        if (!statement.startsWith("ec.user.setPreference(") || !statement.endsWith(")")) return false;
        String[] args = splitArguments(statement.substring("ec.user.setPreference(".length(),
                statement.length() - 1));
        return args != null && args.length == 2 && expressionSupported(args[0], context) &&
            expressionSupported(args[1], context);
    }

    /**
     * The key must evaluate to a String, and the value to a String or null, as in the
     * set-preference action.
     */
    private static void executeUserPreferenceSetter(String statement, ExecutionContextImpl eci) {
        String[] args = splitArguments(statement.substring("ec.user.setPreference(".length(), statement.length() - 1));
        if (args == null || args.length != 2) throw new Unsupported();
        Object key = required(JavaResourceExpression.tryExpression(args[0], eci.contextStack));
        Object value = required(JavaResourceExpression.tryExpression(args[1], eci.contextStack));
        if (!(key instanceof String) || value != null && !(value instanceof String)) throw new Unsupported();
        eci.getUser().setPreference((String) key, (String) value);
    }

    private static boolean maskFormatterConstructorSupported(String expression, Map<String, Object> context) {
        // Accepts only the fully qualified constructor with one argument text between the first
        // '(' and the final ')'.
        if (!expression.matches("new javax\\.swing\\.text\\.MaskFormatter\\(.+\\)")) return false;
        String argument = expression.substring(expression.indexOf('(') + 1, expression.length() - 1);
        return JavaResourceExpression.supportsExpression(argument);
    }

    /**
     * The mask argument must evaluate to a String. A mask the formatter cannot parse throws
     * Unsupported instead of a ParseException.
     */
    private static JavaResourceExpression.Attempt evaluateMaskFormatterConstructor(String expression,
            ExecutionContextImpl eci) {
        String argument = expression.substring(expression.indexOf('(') + 1, expression.length() - 1);
        Object mask = required(JavaResourceExpression.tryExpression(argument, eci.contextStack));
        if (!(mask instanceof String)) throw new Unsupported();
        try {
            MaskFormatter formatter = new MaskFormatter((String) mask);
            return new JavaResourceExpression.Attempt(true, formatter);
        } catch (java.text.ParseException ex) {
            throw new Unsupported();
        }
    }

    private static void executeMaskFormatterSetter(String statement, ExecutionContextImpl eci) {
        String target = statement.substring(0, statement.indexOf('.'));
        Object value = resolvePath(eci, target);
        if (!(value instanceof MaskFormatter)) throw new Unsupported();
        ((MaskFormatter) value).setValueContainsLiteralCharacters(false);
    }

    /**
     * Accepts a semicolon-separated sequence of at most 512 characters made of calendar sources
     * and operations on them. Each operation must name a declared calendar, or any name once an
     * undeclared ec.user source has appeared. found makes sure at least one source exists.
     */
    private static boolean dateStatementSupported(String source) {
        if (source == null || source.length() > 512) return false;
        Set<String> calendars = new HashSet<>();
        boolean found = false;
        // Example: "Calendar c = ec.user.nowCalendar; c.add(Calendar.MINUTE, offset)" passes when
        // offset is a supported expression, while "c.add(...)" alone fails because c is never
        // declared.
        for (String raw : source.trim().split("\\s*;\\s*")) {
            String s = raw.trim();
            if (s.isEmpty()) continue;
            Matcher declaration = Pattern.compile("Calendar (\\w+) = ec\\.user\\." +
                    "(nowCalendar|getNowCalendar\\(\\)|getCalendarSafe\\(\\))").matcher(s);
            // A declaration records its variable name; the implicit form below records "*", which
            // allows any calendar name after it.
            if (declaration.matches()) {
                calendars.add(declaration.group(1));
                found = true;
                continue;
            }
            Matcher implicit = Pattern.compile("ec\\.user\\." +
                    "(nowCalendar|getNowCalendar\\(\\)|getCalendarSafe\\(\\))").matcher(s);
            if (implicit.matches()) {
                calendars.add("*");
                found = true;
                continue;
            }
            Matcher setter = Pattern.compile("(\\w+)\\.(?:setTime|setTimeInMillis)\\((.+)\\)").matcher(s);
            if (setter.matches() && (calendars.contains(setter.group(1)) || calendars.contains("*")) &&
                    dateOperandSupported(setter.group(2))) continue;
            // Only these five calendar fields may be added to. The field name may be written with
            // or without the java.util package.
            Matcher add = Pattern.compile("(\\w+)\\.add\\((?:Calendar|java\\.util\\.Calendar)\\." +
                    "(DAY_OF_YEAR|DAY_OF_MONTH|MINUTE|MONTH|SECOND), (.+)\\)").matcher(s);
            if (add.matches() && (calendars.contains(add.group(1)) || calendars.contains("*")) &&
                    dateOperandSupported(add.group(3))) continue;
            Matcher timestamp = Pattern.compile("new (?:java\\.sql\\.)?Timestamp\\((\\w+)\\.getTimeInMillis\\(\\)\\)")
                    .matcher(s);
            if (timestamp.matches() && (calendars.contains(timestamp.group(1)) || calendars.contains("*"))) continue;
            return false;
        }
        // A sequence made only of setters and timestamps, with no calendar source, is refused.
        return found;
    }

    /**
     * Strips an "(int)" prefix, an "as int" suffix and a trailing ".time" or ".getTime()" before
     * testing the remaining expression. For example, "order.dueDate.time" is tested as
     * "order.dueDate".
     */
    private static boolean dateOperandSupported(String text) {
        String value = text.trim().replaceAll("^\\(int\\)\\s*", "").replaceAll("\\s+as\\s+int$", "");
        if (value.endsWith(".time") || value.endsWith(".getTime()")) value = value.substring(0, value.lastIndexOf('.'));
        return JavaResourceExpression.supportsExpression(value);
    }

    /**
     * Replays the statements checked by dateStatementSupported. The result is the value of the
     * last statement: a Calendar after a source or operation, or a Timestamp after the final
     * constructor.
     */
    private static JavaResourceExpression.Attempt evaluateDateStatement(String source, ExecutionContextImpl eci) {
        String[] statements = source.trim().split("\\s*;\\s*");
        Map<String, Calendar> calendars = new HashMap<>();
        Object result = null;
        for (String raw : statements) {
            String s = raw.trim();
            if (s.isEmpty()) continue;
            Matcher declaration = Pattern.compile("Calendar \\w+ = ec\\.user\\." +
                    "(nowCalendar|getNowCalendar\\(\\)|getCalendarSafe\\(\\))").matcher(s);
            if (declaration.matches()) {
                // The name is the text between "Calendar " and " =". All three source forms use
                // the user's current calendar.
                String name = s.substring("Calendar ".length(), s.indexOf(" ="));
                calendars.put(name, eci.getUser().getNowCalendar());
                result = calendars.get(name);
                continue;
            }
            Matcher implicit = Pattern.compile("ec\\.user\\." +
                    "(nowCalendar|getNowCalendar\\(\\)|getCalendarSafe\\(\\))").matcher(s);
            if (implicit.matches()) {
                Calendar cal = eci.getUser().getNowCalendar();
                calendars.put("*", cal);
                result = cal;
                continue;
            }
            Matcher setMillis = Pattern.compile("(\\w+)\\.setTimeInMillis\\((.+)\\)").matcher(s);
            if (setMillis.matches()) {
                Calendar cal = dateCalendar(calendars, setMillis.group(1));
                // setTimeInMillis needs a Number. setTime below needs a Date, and add needs a
                // Number, which is truncated with intValue.
                Object value = dateOperand(setMillis.group(2), eci);
                if (!(value instanceof Number)) throw new Unsupported();
                cal.setTimeInMillis(((Number) value).longValue());
                result = cal;
                continue;
            }
            Matcher setTime = Pattern.compile("(\\w+)\\.setTime\\((.+)\\)").matcher(s);
            if (setTime.matches()) {
                Calendar cal = dateCalendar(calendars, setTime.group(1));
                Object value = dateOperand(setTime.group(2), eci);
                if (!(value instanceof Date)) throw new Unsupported();
                cal.setTime((Date) value);
                result = cal;
                continue;
            }
            Matcher add = Pattern.compile("(\\w+)\\.add\\((?:Calendar|java\\.util\\.Calendar)\\." +
                    "([A-Z_]+), (.+)\\)").matcher(s);
            if (add.matches()) {
                Calendar cal = dateCalendar(calendars, add.group(1));
                Object value = dateOperand(add.group(3), eci);
                if (!(value instanceof Number)) throw new Unsupported();
                // The add pattern accepts any uppercase field name, but only the five mapped ones
                // run; any other throws Unsupported.
                Integer field = Map.of("DAY_OF_YEAR", Calendar.DAY_OF_YEAR, "DAY_OF_MONTH", Calendar.DAY_OF_MONTH,
                    "MINUTE", Calendar.MINUTE, "MONTH", Calendar.MONTH, "SECOND", Calendar.SECOND).get(add.group(2));
                if (field == null) throw new Unsupported();
                cal.add(field, ((Number) value).intValue());
                result = cal;
                continue;
            }
            Matcher timestamp = Pattern.compile("new (?:java\\.sql\\.)?Timestamp\\((\\w+)\\.getTimeInMillis\\(\\)\\)")
                    .matcher(s);
            if (timestamp.matches()) {
                Calendar cal = dateCalendar(calendars, timestamp.group(1));
                // Builds the Timestamp from the calendar's current millisecond value.
                result = new Timestamp(cal.getTimeInMillis());
                continue;
            }
            throw new Unsupported();
        }
        // The result is always marked supported; when every statement was empty, its value is
        // null.
        return new JavaResourceExpression.Attempt(true, result);
    }

    /**
     * An unknown name falls back to the calendar under "*" and is then stored under that name.
     * After "ec.user.nowCalendar; cal.add(...)", cal and "*" refer to the same Calendar.
     */
    private static Calendar dateCalendar(Map<String, Calendar> calendars, String name) {
        Calendar cal = calendars.get(name);
        if (cal == null) cal = calendars.get("*");
        if (cal == null) throw new Unsupported();
        calendars.put(name, cal);
        return cal;
    }

    /**
     * Applies the same stripping as dateOperandSupported. When the text ended in ".time" or
     * ".getTime()" and the value is a Date, its epoch milliseconds are returned instead.
     */
    private static Object dateOperand(String text, ExecutionContextImpl eci) {
        String value = text.trim().replaceAll("^\\(int\\)\\s*", "").replaceAll("\\s+as\\s+int$", "");
        boolean millis = value.endsWith(".time") || value.endsWith(".getTime()");
        if (millis) value = value.substring(0, value.lastIndexOf('.'));
        Object result = JavaResourceExpression.tryExpression(value, eci.contextStack).value();
        if (millis && result instanceof Date) return ((Date) result).getTime();
        return result;
    }

    /**
     * A path is supported when it parses and every bracket index inside it is a supported
     * expression.
     */
    private static boolean fieldPathSupported(String field, Map<String, Object> context) {
        FieldPath path = parseFieldPath(field);
        if (path == null) return false;
        for (FieldPart part : path.parts()) {
            if (part.indexExpression() != null && !expressionSupported(part.indexExpression(), context)) return false;
        }
        return true;
    }

    /**
     * Allows dotted identifiers such as "order.orderId"; brackets and quoted names are refused.
     */
    private static boolean fieldMapNameSupported(String field) {
        return field != null && field.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    }

    /**
     * A bare list such as "a: x, b: y" is accepted when its bracketed form "[a: x, b: y]" is a
     * supported expression. Text that already starts with '[' is never wrapped again.
     */
    private static boolean inMapExpressionSupported(String inMap) {
        if (JavaResourceExpression.supportsExpression(inMap)) return true;
        return inMap.contains(":") && !inMap.startsWith("[") && JavaResourceExpression.supportsExpression("[" + inMap + "]");
    }

    /**
     * Mirrors inMapExpressionSupported, so execute evaluates the same text that preflight
     * accepted.
     */
    private static String inMapExpression(String inMap) {
        return JavaResourceExpression.supportsExpression(inMap) ? inMap : "[" + inMap + "]";
    }

    /**
     * Returns the helper name and the raw argument text when the statement is a whole call to one
     * of the four helpers, written bare or with the full class name. Any other call returns null.
     */
    private static String[] collectionUtilityParts(String statement) {
        int open = statement.indexOf('(');
        int close = statement.lastIndexOf(')');
        if (open < 0 || close != statement.length() - 1) return null;
        String call = statement.substring(0, open).trim();
        String method;
        if (call.startsWith("org.cyrono.util.CollectionUtilities.")) {
            method = call.substring("org.cyrono.util.CollectionUtilities.".length());
        } else if (call.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            method = call;
        } else {
            return null;
        }
        // Example: "addToListInMap('k', v, m)" gives ["addToListInMap", "'k', v, m"].
        if (!Set.of("addToListInMap", "addToSetInMap", "addToMapInMap", "addToBigDecimalInMap").contains(method)) return null;
        return new String[] { method, statement.substring(open + 1, close).trim() };
    }

    /**
     * addToMapInMap takes four arguments and the other three helpers take three, and every
     * argument must be a supported expression.
     */
    private static boolean collectionUtilitySupported(String[] utility, Map<String, Object> context) {
        String[] args = splitArguments(utility[1]);
        int expected = "addToMapInMap".equals(utility[0]) ? 4 : 3;
        if (args == null || args.length != expected) return false;
        for (String arg : args) if (!expressionSupported(arg, context)) return false;
        return true;
    }

    /**
     * All arguments are evaluated first, in order. The map argument is always the last one and
     * must be a Map.
     */
    private static void executeCollectionUtility(String[] utility, ExecutionContextImpl eci) {
        String[] args = splitArguments(utility[1]);
        if (args == null) throw new Unsupported();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = required(JavaResourceExpression.tryExpression(args[i], eci.contextStack));
        switch (utility[0]) {
            case "addToListInMap":
                if (!(values[2] instanceof Map)) throw new Unsupported();
                CollectionUtilities.addToListInMap(values[0], values[1], (Map) values[2]);
                break;
            case "addToSetInMap":
                if (!(values[2] instanceof Map)) throw new Unsupported();
                CollectionUtilities.addToSetInMap(values[0], values[1], (Map) values[2]);
                break;
            case "addToMapInMap":
                if (!(values[3] instanceof Map)) throw new Unsupported();
                CollectionUtilities.addToMapInMap(values[0], values[1], values[2], (Map) values[3]);
                break;
            case "addToBigDecimalInMap":
                // addToBigDecimalInMap also needs its amount, the second argument, to be a
                // BigDecimal, so a Long amount is refused.
                if (!(values[1] instanceof BigDecimal) || !(values[2] instanceof Map)) throw new Unsupported();
                CollectionUtilities.addToBigDecimalInMap(values[0], (BigDecimal) values[1], (Map) values[2]);
                break;
            default: throw new Unsupported();
        }
    }

    /**
     * Returns the argument of "Collections.reverse(...)" when it parses as a field path, and null
     * otherwise.
     */
    private static String reverseTarget(String statement) {
        String prefix = "Collections.reverse(";
        if (!statement.startsWith(prefix) || !statement.endsWith(")")) return null;
        String target = statement.substring(prefix.length(), statement.length() - 1).trim();
        return parseFieldPath(target) == null ? null : target;
    }

    /**
     * An absent attribute counts as valid; only the exact lowercase "true" and "false" are
     * allowed.
     */
    private static boolean validBooleanAttribute(MNode node, String name) {
        String value = node.attribute(name);
        return value == null || "true".equals(value) || "false".equals(value);
    }

    /**
     * Accepts 1 to 999999, written without a leading zero; "0" and "007" are refused.
     */
    private static boolean positiveIntegerAttribute(MNode node, String name) {
        String value = node.attribute(name);
        return value == null || value.matches("[1-9][0-9]{0,5}");
    }

    private static void applyForUpdate(EntityFind find, String value) {
        if (value != null) find.forUpdate("true".equals(value));
    }

    private static void applyUseCache(EntityFind find, String value) {
        if (value != null) find.useCache("true".equals(value));
    }

    /**
     * offset and limit may be literals from 0 to 999999999 or supported expressions.
     */
    private static boolean paginationSupported(MNode node) {
        for (String attr : List.of("offset", "limit")) {
            String value = node.attribute(attr);
            if (value != null && !value.matches("0|[1-9][0-9]{0,8}") &&
                    !JavaResourceExpression.supportsExpression(value)) return false;
        }
        return true;
    }

    private static void applyPagination(EntityFind find, MNode node) {
        String offset = node.attribute("offset");
        String limit = node.attribute("limit");
        if (offset != null) find.offset(Integer.parseInt(offset));
        if (limit != null) find.limit(Integer.parseInt(limit));
    }

    private static void applyDistinct(EntityFind find, String value) {
        if (value != null) find.distinct("true".equals(value));
    }

    /**
     * Both values passed preflight's digit pattern, so parseInt cannot fail here.
     */
    private static void applyResultLimits(EntityFind find, MNode node) {
        String maxRows = node.attribute("max-rows");
        String fetchSize = node.attribute("fetch-size");
        if (maxRows != null) find.maxRows(Integer.parseInt(maxRows));
        if (fetchSize != null) find.fetchSize(Integer.parseInt(fetchSize));
    }

    /**
     * The attribute is applied only when present, so the find keeps its own default otherwise.
     */
    private static void applySearchFormRequirement(EntityFind find, MNode node) {
        String value = node.attribute("require-search-form-parameters");
        if (value != null) find.requireSearchFormParameters("true".equals(value));
    }

    private static void applyUseClone(EntityFind find, String value) {
        if (value != null) find.useClone("true".equals(value));
    }

    /**
     * Splits at the last "." + method + "(" and requires the statement to end with ')'.
     * "list.add(x)" gives ["list", "x"]. A statement that starts with the marker has no target and
     * gives null.
     */
    private static String[] methodParts(String statement, String method) {
        String marker = "." + method + "(";
        int dot = statement.lastIndexOf(marker);
        int open = dot < 0 ? -1 : dot + marker.length() - 1;
        int close = statement.lastIndexOf(')');
        if (dot < 1 || open < 0 || close != statement.length() - 1) return null;
        return new String[] { statement.substring(0, dot).trim(), statement.substring(open + 1, close).trim() };
    }

    /**
     * Parses "target.append(a).append(b)" into [target, a, b] by counting parentheses. Any text
     * between appends or after the last one makes the result null.
     */
    private static String[] appendChainParts(String statement) {
        int first = statement.indexOf(".append(");
        if (first < 1) return null;
        String target = statement.substring(0, first).trim();
        List<String> args = new ArrayList<>();
        int pos = first;
        while (pos < statement.length()) {
            if (!statement.startsWith(".append(", pos)) return null;
            int open = pos + ".append(".length();
            int depth = 1;
            int i = open;
            while (i < statement.length() && depth > 0) {
                char c = statement.charAt(i);
                // Parentheses are counted even inside string literals, so an argument like "')'"
                // unbalances the count.
                if (c == '(') depth++;
                else if (c == ')') depth--;
                i++;
            }
            if (depth != 0) return null;
            args.add(statement.substring(open, i - 1).trim());
            pos = i;
        }
        if (args.isEmpty()) return null;
        String[] result = new String[args.size() + 1];
        result[0] = target;
        for (int i = 0; i < args.size(); i++) result[i + 1] = args.get(i);
        return result;
    }

    /**
     * The condition is the text from index 4 up to the first ')'. "if (flag) x = 1" gives ["flag",
     * "x = 1"], and braces around the body are removed. A missing or empty body gives null.
     */
    private static String[] conditionalParts(String statement) {
        int close = statement.indexOf(')', 4);
        if (close < 0 || !statement.endsWith("}") && close == statement.length() - 1) return null;
        String body = statement.substring(close + 1).trim();
        if (body.startsWith("{") && body.endsWith("}")) body = body.substring(1, body.length() - 1).trim();
        if (body.isEmpty()) return null;
        return new String[] { statement.substring(4, close).trim(), body };
    }

    /**
     * A null text gives null, and an empty text gives one empty argument.
     */
    private static String[] splitArguments(String text) {
        return text == null ? null : splitTopLevel(text, ',').toArray(new String[0]);
    }

    private static List<String> splitStatements(String text) {
        return splitTopLevel(text, ';');
    }

    /**
     * Splits at the delimiter only outside () and [] nesting. "a, f(b, c), [d, e]" split at commas
     * gives three parts. Quotes and braces are not tracked, and a trailing delimiter leaves a
     * final empty part.
     */
    private static List<String> splitTopLevel(String text, char delimiter) {
        if (text == null) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == '[') depth++;
            else if (c == ')' || c == ']') depth--;
            else if (c == delimiter && depth == 0) {
                result.add(text.substring(start, i));
                start = i + 1;
            }
        }
        result.add(text.substring(start));
        return result;
    }

    /**
     * The bare name "context" returns the context stack itself; every other path is read from it.
     */
    private static Object resolvePath(ExecutionContextImpl eci, String field) {
        if ("context".equals(field)) return eci.contextStack;
        return readFieldPath(eci.contextStack, field, eci.contextStack);
    }

    /**
     * Throws Unsupported unless the path holds a ResourceReference.
     */
    private static org.cyrono.resource.ResourceReference resourceReference(ExecutionContextImpl eci, String field) {
        Object value = resolvePath(eci, field);
        if (value instanceof org.cyrono.resource.ResourceReference) return (org.cyrono.resource.ResourceReference) value;
        throw new Unsupported();
    }

    /**
     * Keeps null as null instead of turning it into the text "null".
     */
    private static String nullableString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Strict write: a path that cannot be completed throws Unsupported.
     */
    private static void putValue(ExecutionContextImpl eci, String field, Object value) {
        if (!writeField(eci.contextStack, field, value, eci.contextStack, true)) throw new Unsupported();
    }

    /**
     * root is the first identifier, and parts are the property and index steps after it, in order.
     */
    private record FieldPath(String root, List<FieldPart> parts) { }

    /**
     * Each part sets either property or indexExpression, never both. optional marks a step written
     * with "?.".
     */
    private record FieldPart(String property, String indexExpression, boolean optional) {
        static FieldPart property(String name) { return new FieldPart(name, null, false); }
        static FieldPart optionalProperty(String name) { return new FieldPart(name, null, true); }
        static FieldPart index(String expression) { return new FieldPart(null, expression, false); }
    }

    /**
     * Grammar: an identifier root followed by any mix of ".name", "?.name", ".'quoted name'" and
     * "[expression]". "order?.items[0].'ship-to'" parses to root order, then optional items, then
     * index 0, then ship-to. Any syntax error returns null, and the parts list is unmodifiable.
     */
    private static FieldPath parseFieldPath(String text) {
        if (text == null || text.isBlank()) return null;
        int i = 0;
        if (!identifierStart(text.charAt(i))) return null;
        int start = i++;
        while (i < text.length() && identifierPart(text.charAt(i))) i++;
        String root = text.substring(start, i);
        List<FieldPart> parts = new ArrayList<>();
        while (i < text.length()) {
            char marker = text.charAt(i);
            // A '?' counts as a marker only when a '.' follows it.
            if (marker == '.' || marker == '?' && i + 1 < text.length() && text.charAt(i + 1) == '.') {
                boolean optional = marker == '?';
                i += optional ? 2 : 1;
                if (i >= text.length()) return null;
                if (text.charAt(i) == '\'' || text.charAt(i) == '"') {
                    char quote = text.charAt(i++);
                    int propertyStart = i;
                    while (i < text.length() && text.charAt(i) != quote) {
                        // Escapes and line breaks in quoted names are not supported.
                        if (text.charAt(i) == '\\' || text.charAt(i) == '\n' || text.charAt(i) == '\r') return null;
                        i++;
                    }
                    if (i >= text.length()) return null;
                    String name = text.substring(propertyStart, i);
                    if (name.isEmpty()) return null;
                    parts.add(optional ? FieldPart.optionalProperty(name) : FieldPart.property(name));
                    i++;
                    continue;
                }
                if (!identifierStart(text.charAt(i))) return null;
                int propertyStart = i++;
                while (i < text.length() && identifierPart(text.charAt(i))) i++;
                parts.add(optional ? FieldPart.optionalProperty(text.substring(propertyStart, i)) : FieldPart.property(text.substring(propertyStart, i)));
                continue;
            }
            if (marker == '[') {
                int close = findClosingBracket(text, i);
                if (close < 0) return null;
                String expression = text.substring(i + 1, close).trim();
                if (expression.isEmpty()) return null;
                parts.add(FieldPart.index(expression));
                i = close + 1;
                continue;
            }
            return null;
        }
        return new FieldPath(root, List.copyOf(parts));
    }

    /**
     * Only ASCII letters and underscore can start a name, so accented identifiers are refused.
     */
    private static boolean identifierStart(char c) {
        return c == '_' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
    }
    private static boolean identifierPart(char c) { return identifierStart(c) || c >= '0' && c <= '9'; }
    /**
     * Returns the index of the ']' that closes the bracket at open, skipping quoted text with
     * backslash escapes. In "a[b[c]]" with open at 1, it returns 6. An unclosed bracket gives -1.
     */
    private static int findClosingBracket(String text, int open) {
        int depth = 0;
        char quote = 0;
        boolean escaped = false;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == quote) quote = 0;
                continue;
            }
            if (c == '\'' || c == '"') quote = c;
            else if (c == '[') depth++;
            else if (c == ']' && --depth == 0) return i;
        }
        return -1;
    }

    /**
     * An unparseable path throws Unsupported. Each step reads from the previous value, with
     * bracket indexes evaluated against expressionContext.
     */
    private static Object readFieldPath(Map<String, Object> root, String field, Map<String, Object> expressionContext) {
        FieldPath path = parseFieldPath(field);
        if (path == null) throw new Unsupported();
        Object current = root.get(path.root());
        for (FieldPart part : path.parts()) current = readFieldPart(current, part, expressionContext);
        return current;
    }

    /**
     * A null value stays null through every later step. Properties are read from an entity value,
     * a Map, or a bean; a missing bean property gives null only on an optional step.
     */
    private static Object readFieldPart(Object current, FieldPart part, Map<String, Object> expressionContext) {
        if (current == null) return null;
        if (part.property() != null) {
            if (current instanceof org.cyrono.entity.EntityValue) return ((org.cyrono.entity.EntityValue) current).get(part.property());
            if (current instanceof Map<?, ?>) return ((Map<?, ?>) current).get(part.property());
            try { return JavaPropertyAccess.get(current, part.property()); }
            catch (JavaPropertyAccess.MissingProperty e) { if (part.optional()) return null; throw new Unsupported(); }
        }
        Object key = required(JavaResourceExpression.tryExpression(part.indexExpression(), expressionContext));
        if (current instanceof Map<?, ?>) return ((Map<?, ?>) current).get(key);
        // List and array indexes must be Numbers and are truncated with intValue. An index outside
        // the range reads as null instead of throwing.
        if (current instanceof List<?> && key instanceof Number) {
            int actual = ((Number) key).intValue();
            return actual >= 0 && actual < ((List<?>) current).size() ? ((List<?>) current).get(actual) : null;
        }
        if (current.getClass().isArray() && key instanceof Number) {
            int actual = ((Number) key).intValue();
            return actual >= 0 && actual < Array.getLength(current) ? Array.get(current, actual) : null;
        }
        throw new Unsupported();
    }

    /**
     * Walks every step except the last, then writes the leaf. With strict set, a failed write
     * throws Unsupported; without it the method returns false. A null parent on an optional step
     * makes the write a silent no-op that returns true.
     */
    private static boolean writeField(Map<String, Object> root, String field, Object value,
            Map<String, Object> expressionContext, boolean strict) {
        FieldPath path = parseFieldPath(field);
        if (path == null) throw new Unsupported();
        // A bare name is put directly on the root map, with no parent to resolve.
        if (path.parts().isEmpty()) { root.put(path.root(), value); return true; }
        Object current = root.get(path.root());
        for (int i = 0; i < path.parts().size() - 1; i++) {
            FieldPart part = path.parts().get(i);
            if (current == null) {
                // Example: "customer?.address.city" with customer null writes nothing and reports
                // success.
                if (part.optional()) return true;
                if (!strict) return false;
                throw new Unsupported();
            }
            // Without strict, a path that passes through an entity value is declined instead of
            // being written.
            if (!strict && current instanceof org.cyrono.entity.EntityValue) return false;
            current = readFieldPart(current, part, expressionContext);
        }
        FieldPart leaf = path.parts().getLast();
        if (current == null) {
            if (leaf.optional()) return true;
            if (!strict) return false;
            throw new Unsupported();
        }
        if (!strict && current instanceof org.cyrono.entity.EntityValue) return false;
        if (leaf.property() != null) {
            if (current instanceof org.cyrono.entity.EntityValue) ((org.cyrono.entity.EntityValue) current).set(leaf.property(), value);
            else if (current instanceof Map) ((Map<Object, Object>) current).put(leaf.property(), value);
            else if (current instanceof MaskFormatter && "valueContainsLiteralCharacters".equals(leaf.property()) &&
                    value instanceof Boolean)
                ((MaskFormatter) current).setValueContainsLiteralCharacters((Boolean) value);
            else {
                try { JavaPropertyAccess.set(current, leaf.property(), value); }
                catch (RuntimeException e) { if (leaf.optional()) return true; if (strict) throw new Unsupported(); return false; }
            }
            return true;
        }
        // A Map takes any evaluated key. A List or array takes only a Number index inside its
        // current size, so "items[5]" on a three-element list fails.
        Object key = required(JavaResourceExpression.tryExpression(leaf.indexExpression(), expressionContext));
        if (current instanceof Map) ((Map<Object, Object>) current).put(key, value);
        else if (current instanceof List && key instanceof Number) {
            int actual = ((Number) key).intValue();
            if (actual < 0 || actual >= ((List<?>) current).size()) {
                if (strict) throw new Unsupported();
                return false;
            }
            ((List<Object>) current).set(actual, value);
        } else if (current != null && current.getClass().isArray() && key instanceof Number) {
            int actual = ((Number) key).intValue();
            if (actual < 0 || actual >= Array.getLength(current)) {
                if (strict) throw new Unsupported();
                return false;
            }
            Array.set(current, actual, value);
        }
        else if (strict) throw new Unsupported();
        else return false;
        return true;
    }


    /**
     * A simple template is expanded by JavaTemplateExpander; anything else must work as a quoted
     * string expression.
     */
    private static boolean setValueTemplateSupported(String literal) {
        if (JavaTemplateExpander.isSimple(literal)) return true;
        return quotedTemplateSupported(literal);
    }

    /**
     * The literal is wrapped in double quotes and parsed as a string expression. Backslashes,
     * quotes and line breaks are refused because they would change what the wrapped string means.
     */
    private static boolean quotedTemplateSupported(String literal) {
        if (literal.indexOf('\\') >= 0 || literal.indexOf('"') >= 0 || literal.indexOf('\n') >= 0 || literal.indexOf('\r') >= 0)
            return false;
        return JavaResourceExpression.supportsExpression("\"" + literal + "\"");
    }

    /**
     * Text without "${" is returned unchanged. A simple template is expanded, and a null expansion
     * is refused. Other templates are evaluated as a double-quoted string expression.
     */
    private static Object evaluateSetValue(String literal, ExecutionContextImpl eci) {
        if (literal == null) return null;
        if (!literal.contains("${")) return literal;
        if (JavaTemplateExpander.isSimple(literal)) {
            String expanded = JavaTemplateExpander.expand(literal, eci);
            if (expanded == null) throw new Unsupported();
            return expanded;
        }
        if (!quotedTemplateSupported(literal)) throw new Unsupported();
        return required(JavaResourceExpression.tryExpression("\"" + literal + "\"", eci.contextStack));
    }

    /**
     * Each "${...}" body and each "$name" run of letters, digits, '_' and '.' must be supported.
     * "Total ${order.total} for $customer.name" tests "order.total" and "customer.name", and a
     * lone trailing '$' makes the message unsupported.
     */
    private static boolean interpolatedMessageSupported(String message) {
        if (message.indexOf('$') < 0) return true;
        int cursor = 0;
        while (cursor < message.length()) {
            int dollar = message.indexOf('$', cursor);
            if (dollar < 0) return true;
            if (dollar + 1 < message.length() && message.charAt(dollar + 1) == '{') {
                int end = message.indexOf('}', dollar + 2);
                if (end < 0 || message.substring(dollar + 2, end).isBlank()) return false;
                if (!JavaResourceExpression.supports(message.substring(dollar + 2, end))) return false;
                cursor = end + 1;
                continue;
            }
            int end = dollar + 1;
            while (end < message.length() && (Character.isLetterOrDigit(message.charAt(end)) || message.charAt(end) == '_' || message.charAt(end) == '.')) end++;
            if (end == dollar + 1 || !JavaResourceExpression.supports(message.substring(dollar + 1, end))) return false;
            cursor = end;
        }
        return true;
    }

    /**
     * The field comes from field, or from field-name when field is absent. An order-by with
     * children is refused.
     */
    private static boolean orderBySupported(MNode child) {
        String field = orderByField(child);
        if (field != null) field = field.trim();
        return field != null && orderFieldSupported(field) && child.getChildren().isEmpty();
    }

    /**
     * Accepts a literal spec list such as "-^name, date". Otherwise each "${...}" is checked and
     * replaced by "x", and the rest may hold only spec characters. "${sortField},-createdDate"
     * becomes "x,-createdDate" and passes.
     */
    private static boolean orderFieldSupported(String field) {
        if (field.matches("-?\\^?[A-Za-z_][A-Za-z0-9_]*(?:\\s*,\\s*-?\\^?[A-Za-z_][A-Za-z0-9_]*)*")) return true;
        if (!field.contains("${")) return false;
        Matcher matcher = Pattern.compile("\\$\\{([^}]+)\\}").matcher(field);
        StringBuffer stripped = new StringBuffer();
        boolean found = false;
        while (matcher.find()) {
            found = true;
            if (!JavaResourceExpression.supportsExpression(matcher.group(1))) return false;
            matcher.appendReplacement(stripped, "x");
        }
        if (!found) return false;
        matcher.appendTail(stripped);
        return stripped.toString().matches("[-^A-Za-z0-9_,.\\s]*");
    }

    /**
     * field takes priority when both field and field-name are present.
     */
    private static String orderByField(MNode child) {
        String field = child.attribute("field");
        return field != null ? field : child.attribute("field-name");
    }

    /**
     * A plain context key that holds an entity value wins. Otherwise value-field is evaluated as
     * an expression, and if that is unsupported the plain lookup result is returned.
     */
    private static Object entityValueAt(ExecutionContextImpl eci, String field) {
        Object value = eci.contextStack.get(field);
        if (value instanceof org.cyrono.entity.EntityValue) return value;
        JavaResourceExpression.Attempt expression = JavaResourceExpression.tryExpression(field, eci.contextStack);
        return expression.supported() ? expression.value() : value;
    }

    /**
     * Numbers are narrowed with intValue or longValue, so 3.9 becomes 3 for Integer. Boolean
     * accepts "true" in any case and "Y", so "yes" gives false. Any parse failure becomes
     * Unsupported.
     */
    private static Object convertSetValue(Object value, String type) {
        if (value == null) return null;
        try {
            switch (type) {
                case "Integer": return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
                case "Long": return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
                case "BigDecimal": return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                case "Boolean": return value instanceof Boolean ? (Boolean) value : Boolean.valueOf("true".equalsIgnoreCase(value.toString()) || "Y".equals(value.toString()));
                case "String": return String.valueOf(value);
                case "Timestamp": return value instanceof Timestamp ? (Timestamp) value : Timestamp.valueOf(value.toString());
                default: throw new Unsupported();
            }
        } catch (RuntimeException e) { throw new Unsupported(); }
    }

    /**
     * Checks one child of an entity find. econditions and having-econditions are checked
     * recursively, so nested groups follow the same rules. Any other child name rejects the find.
     */
    private static boolean findChildSupported(MNode child, Map<String, Object> context) {
        switch (child.getName()) {
            case "field-map": {
                String fn = child.attribute("field-name");
                if (!fieldMapNameSupported(fn)) return false;
                String from = child.attribute("from");
                return from == null || JavaResourceExpression.supportsExpression(from);
            }
            case "select-field":
                return selectFieldsSupported(child);
            case "order-by":
                return orderBySupported(child);
            case "econdition":
                return conditionSupported(child, context);
            case "econditions":
            case "having-econditions":
                for (MNode nested : child.getChildren()) if (!findChildSupported(nested, context)) return false;
                return true;
            case "date-filter":
                return dateFilterSupported(child);
            case "search-form-inputs":
                return searchFormInputsSupported(child);
            case "econdition-object":
                return child.attribute("field") != null &&
                        JavaResourceExpression.supportsExpression(child.attribute("field"));
            default: return false;
        }
    }

    /**
     * Allows only the five date-filter attributes and no children. valid-date must be an
     * expression and ignore a condition.
     */
    private static boolean dateFilterSupported(MNode child) {
        if (!child.getChildren().isEmpty()) return false;
        for (String attr : child.getAttributes().keySet())
            if (!Set.of("valid-date", "from-field-name", "thru-field-name", "ignore-if-empty", "ignore").contains(attr)) return false;
        String valid = child.attribute("valid-date");
        String ignore = child.attribute("ignore");
        return (valid == null || JavaResourceExpression.supportsExpression(valid)) &&
                (ignore == null || JavaResourceExpression.supportsCondition(ignore));
    }

    /**
     * paginate must be "true" or "false", input-fields-map a supported expression, and nested
     * children may only be default-parameters.
     */
    private static boolean searchFormInputsSupported(MNode child) {
        for (String attr : child.getAttributes().keySet())
            if (!Set.of("paginate", "require-parameters", "input-fields-map", "skip-fields", "default-order-by").contains(attr)) return false;
        if (child.attribute("paginate") != null && !Set.of("true", "false").contains(child.attribute("paginate"))) return false;
        String inputs = child.attribute("input-fields-map");
        if (inputs != null && !JavaResourceExpression.supportsExpression(inputs)) return false;
        for (MNode nested : child.getChildren()) if (!"default-parameters".equals(nested.getName())) return false;
        return true;
    }

    /**
     * The find is built from the node by the entity facade, which is then given row limits and the
     * search-form requirement. Each field-map becomes an equality condition. For "order.orderId"
     * the entity field is orderId and the value is read at the full path.
     */
    private static EntityFind openFind(MNode node, ExecutionContextImpl eci) {
        EntityFind find = eci.getEntity().find(node);
        applyResultLimits(find, node);
        applySearchFormRequirement(find, node);
        for (MNode child : node.getChildren()) {
            if (!"field-map".equals(child.getName())) continue;
            String fn = child.attribute("field-name");
            String from = child.attribute("from");
            // Only the last segment of a dotted field-name names the entity field.
            String entityField = fn.contains(".") ? fn.substring(fn.lastIndexOf('.') + 1) : fn;
            Object value = from != null ? required(JavaResourceExpression.tryExpression(from, eci.contextStack)) :
                    child.attribute("value") != null ? child.attribute("value") : resolvePath(eci, fn);
            find.condition(entityField, value);
        }
        return find;
    }

    /**
     * A valid-date that is neither a Timestamp nor a Date leaves the moment null, and that null is
     * passed on to filterByDate. The from and thru field names default to fromDate and thruDate.
     */
    private static org.cyrono.entity.EntityList applyCachedDateFilters(org.cyrono.entity.EntityList value, MNode node, ExecutionContextImpl eci) {
        for (MNode child : node.children("date-filter")) {
            if (conditionIgnored(child, eci.contextStack)) continue;
            String from = child.attribute("from-field-name");
            String thru = child.attribute("thru-field-name");
            Timestamp moment = null;
            if (child.attribute("valid-date") != null) {
                Object parsed = required(JavaResourceExpression.tryExpression(child.attribute("valid-date"), eci.contextStack));
                if (parsed instanceof Timestamp) moment = (Timestamp) parsed;
                else if (parsed instanceof Date) moment = new Timestamp(((Date) parsed).getTime());
            }
            value = value.filterByDate(from == null ? "fromDate" : from, thru == null ? "thruDate" : thru, moment,
                    "true".equals(child.attribute("ignore-if-empty")));
        }
        return value;
    }

    /**
     * Matches a bracketed list of "name: value" pairs whose values are dotted identifiers or
     * single-quoted text, such as "[a: b.c, d: 'x']".
     */
    static boolean isStaticMap(String text) {
        return text != null && text.matches("\\[\\s*(?:[A-Za-z_][A-Za-z0-9_]*\\s*:\\s*(?:[A-Za-z_][A-Za-z0-9_.]*|'[^']*'))(?:\\s*,\\s*[A-Za-z_][A-Za-z0-9_]*\\s*:\\s*(?:[A-Za-z_][A-Za-z0-9_.]*|'[^']*'))*\\s*\\]");
    }

    /**
     * The field name must be a plain identifier. from must be an expression and ignore a
     * condition, and a missing operator counts as equals. Only the fourteen listed operators are
     * accepted.
     */
    private static boolean conditionSupported(MNode node, Map<String, Object> context) {
        String fn = node.attribute("field-name");
        String op = node.attribute("operator");
        if (fn == null || !fn.matches("[A-Za-z_][A-Za-z0-9_]*")) return false;
        String from = node.attribute("from");
        if (from != null && !JavaResourceExpression.supportsExpression(from)) return false;
        String ignore = node.attribute("ignore");
        if (ignore != null && !JavaResourceExpression.supportsCondition(ignore)) return false;
        if (op == null) op = "equals";
        switch (op) {
            case "equals": case "not-equals": case "in": case "not-in": case "greater": case "greater-equals":
            case "less": case "less-equals": case "is-null": case "is-not-null": case "like": case "not-like":
            case "between": case "not-between": return true;
            default: return false;
        }
    }

    /**
     * Requires field-name as the only attribute. Its templates are checked as in
     * orderFieldSupported, but without the '-' and '^' sort markers.
     */
    private static boolean selectFieldsSupported(MNode node) {
        if (!node.getChildren().isEmpty() || node.getAttributes().size() != 1) return false;
        String field = node.attribute("field-name");
        if (field == null) return false;
        field = field.trim();
        if (field.matches("[A-Za-z_][A-Za-z0-9_]*(?:\\s*,\\s*[A-Za-z_][A-Za-z0-9_]*)*")) return true;
        if (!field.contains("${")) return false;
        Matcher matcher = Pattern.compile("\\$\\{([^}]+)\\}").matcher(field);
        StringBuffer stripped = new StringBuffer();
        boolean found = false;
        while (matcher.find()) {
            found = true;
            if (!JavaResourceExpression.supportsExpression(matcher.group(1))) return false;
            matcher.appendReplacement(stripped, "x");
        }
        if (!found) return false;
        matcher.appendTail(stripped);
        return stripped.toString().matches("[A-Za-z0-9_,.\\s]*");
    }

    /**
     * Parses a literal such as "['a', 'b']" into [a, b]. Empty quotes and anything that is not a
     * quoted item give null.
     */
    private static List<String> staticStringList(String text) {
        if (text == null || !text.matches("\\[\\s*(?:'[^']+'\\s*)(?:,\\s*'[^']+'\\s*)*\\]")) return null;
        String body = text.substring(1, text.length() - 1).trim();
        if (body.isEmpty()) return List.of();
        List<String> values = new ArrayList<>();
        for (String item : body.split("\\s*,\\s*")) values.add(item.substring(1, item.length() - 1));
        return values;
    }

    private static void applySelectFields(EntityFind find, MNode node) {
        for (String field : node.attribute("field-name").split(",")) find.selectField(field.trim());
    }

    /**
     * Follows a dotted path through entity values and Maps. Any other object along the way,
     * including null, gives null.
     */
    private static Object valueAt(Object source, String path) {
        Object current = source;
        for (String part : path.split("\\.")) {
            if (current instanceof org.cyrono.entity.EntityValue) current = ((org.cyrono.entity.EntityValue) current).get(part);
            else if (current instanceof Map<?, ?>) current = ((Map<?, ?>) current).get(part);
            else return null;
        }
        return current;
    }

    /**
     * true only when an ignore condition is present and evaluates to Boolean true.
     */
    private static boolean conditionIgnored(MNode node, Map<String, Object> context) {
        String ignore = node.attribute("ignore");
        return ignore != null && Boolean.TRUE.equals(required(JavaResourceExpression.tryCondition(ignore, context)));
    }

    private static Map<String, Object> staticMap(String text, Map<String, Object> context) {
        if (!isStaticMap(text)) throw new Unsupported();
        Map<String, Object> result = new HashMap<>();
        String body = text.substring(1, text.length() - 1);
        for (String pair : body.split("\\s*,\\s*")) {
            String[] kv = pair.split(":", 2);
            JavaResourceExpression.Attempt attempt = JavaResourceExpression.tryExpression(kv[1], context);
            if (!attempt.supported()) throw new Unsupported();
            Object value = attempt.value();
            result.put(kv[0].trim(), value);
        }
        return result;
    }

    /**
     * Turns a declined evaluation into Unsupported. A supported evaluation may still return null.
     */
    private static Object required(JavaResourceExpression.Attempt attempt) {
        if (!attempt.supported()) throw new Unsupported();
        return attempt.value();
    }

    /**
     * Null becomes an empty sequence, and a Map gives its entry set. An array is copied element by
     * element into a new list, so writes to the array during the loop do not change the items.
     */
    private static Iterable<?> iterateItems(Object source) {
        if (source == null) return Collections.emptyList();
        if (source instanceof Iterable<?>) return (Iterable<?>) source;
        if (source instanceof Map<?, ?>) return ((Map<?, ?>) source).entrySet();
        if (source.getClass().isArray()) {
            List<Object> items = new ArrayList<>(Array.getLength(source));
            for (int i = 0; i < Array.getLength(source); i++) items.add(Array.get(source, i));
            return items;
        }
        throw new Unsupported();
    }

    /**
     * Built without a message, cause, suppression or stack trace, so it is cheap to throw as a
     * control signal.
     */
    private static final class Unsupported extends RuntimeException {
        private Unsupported() { super(null, null, false, false); }
    }

    /**
     * Carries the value that tryRun reports once a return, check-errors or failing service-call
     * ends the run.
     */
    private static final class ReturnSignal extends RuntimeException {
        private final Object value;
        private ReturnSignal(Object value) { super(null, null, false, false); this.value = value; }
    }

    /**
     * Thrown by continue and caught by the nearest iterate or while, which then moves to the next
     * pass.
     */
    private static final class ContinueSignal extends RuntimeException {
        private ContinueSignal() { super(null, null, false, false); }
    }

    /**
     * Thrown by break and caught by the nearest iterate or while, which then leaves its loop.
     */
    private static final class BreakSignal extends RuntimeException {
        private BreakSignal() { super(null, null, false, false); }
    }

    /** Emptiness test used by set-if-empty. */
    static final class JavaResourceFacadeTruth {
        /**
         * Null, empty text, empty collections and empty maps count as empty. Anything else,
         * including 0 and false, is not empty, so set-if-empty keeps a prior 0.
         */
        private static boolean isEmpty(Object value) {
            if (value == null) return true;
            if (value instanceof CharSequence) return ((CharSequence) value).isEmpty();
            if (value instanceof Collection<?>) return ((Collection<?>) value).isEmpty();
            if (value instanceof Map<?, ?>) return ((Map<?, ?>) value).isEmpty();
            return false;
        }
    }
}
