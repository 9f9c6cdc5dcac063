/*
 * Backs the entity tool screens: each method reads its inputs from the execution context map,
 * calls the entity, service, web or message facilities, and writes results back into that map for
 * the screen. The methods cover entity metadata and rule lookup, row counts, and raw SQL run over
 * a group connection. They also cover data export and import through the entity data writer and
 * loader, review and storing of import differences, and snapshot zip export, upload and listing. A
 * full import passes its load messages to a later request through the HTTP session. Untyped
 * context values go through private helpers for truthiness, string-form equality, number
 * conversion, and reflective calls matched by method name and argument count.
 */
package org.cyrono.impl.tools;

import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityDataLoader;
import org.cyrono.entity.EntityDataWriter;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ContextJavaUtil;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.service.runner.EntityAutoServiceRunner;
import org.cyrono.service.ServiceCallJob;
import org.cyrono.util.CollectionUtilities;

/**
 * Static script methods for the Tools Entity screens; each takes {@code ec} for context access.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ToolsEntityScreenJava {
    // Holds only static methods, so no instance is ever made.
    private ToolsEntityScreenJava() { }

    // Fetches the entity DB meta object by reflection and asks it for an init changelog limited by
    // the optional filterRegexp. Sends its string form as a text/xml download. java.sql.Date
    // prints as yyyy-mm-dd, so the file name carries the current day.
    public static void sendLiquibaseInitXml(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object lbRootNode = invoke(invoke(ec.getEntity(), "getEntityDbMeta"),
                "liquibaseInitChangelog", ctx.get("filterRegexp"));
        String filename = "LiquibaseInit-" + new Date(System.currentTimeMillis()) + ".xml";
        ec.getWeb().sendTextResponse(String.valueOf(lbRootNode), "text/xml", filename);
    }

    // Puts the entity value's plain map, expanded by dependentLevels levels of dependents, into
    // plainJsonStr as indented JSON. Does nothing when no entityValue is present. A missing, empty
    // or zero dependentLevels falls back to 0.
    public static void buildPlainJsonStr(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object entityValueObj = ctx.get("entityValue");
        if (!truth(entityValueObj)) return;
        EntityValue entityValue = (EntityValue) entityValueObj;
        Map<String, Object> plainMap = entityValue.getPlainValueMap(asInt(elvis(ctx.get("dependentLevels"), 0)));
        ctx.put("plainJsonStr", prettyJson(plainMap));
    }

    // Looks up entity ECA rules by the entity's full name. Then, for each auto-service verb, looks
    // up service ECA rules under the name <verb>#<fullEntityName> and collects them into secas.
    // verb, serviceName and rules stay in the context with the values from the last pass of the
    // loop.
    public static void loadEecaAndSecaRules(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object entityDefinition = ctx.get("entityDefinition");
        String fullEntityName = asString(getProperty(entityDefinition, "fullEntityName"));

        Object eecaMap = getProperty(ec.getEntity(), "eecaRulesByEntityName");
        // A missing rule map gives null here rather than an exception from invoke.
        Object eecas = eecaMap == null ? null : invoke(eecaMap, "get", fullEntityName);
        ctx.put("eecas", eecas);

        List<Object> secas = new ArrayList<>();
        for (Object verb : EntityAutoServiceRunner.getVerbSet()) {
            ctx.put("verb", verb);
            String serviceName = asString(verb) + "#" + fullEntityName;
            ctx.put("serviceName", serviceName);
            Object secaMap = getProperty(ec.getService(), "secaRulesByServiceName");
            Object rules = secaMap == null ? null : invoke(secaMap, "get", serviceName);
            ctx.put("rules", rules);

            if (truth(rules)) {
                // A rule collection is flattened into secas; any other non-empty value is added as
                // one element, and null or empty results add nothing.
                if (rules instanceof Collection<?> collection) secas.addAll(collection);
                else secas.add(rules);
            }
        }
        ctx.put("secas", secas);
        ctx.put("secas", secas);
    }

    // Counts the rows of the entity named in entityInfo and stores the count back into that map.
    // Appends the map to entityInfoList when it passes the viewOption filter: empty keeps only a
    // count of 0, non-empty keeps only counts above 0, and any other value keeps every entity.
    public static void addTableStatRow(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Map<String, Object> entityInfo = asMap(ctx.get("entityInfo"));
        List<Object> entityInfoList = (List<Object>) ctx.get("entityInfoList");

        long rowCount = ec.getEntity().find(asString(entityInfo.get("fullEntityName"))).count();
        entityInfo.put("rowCount", rowCount);

        Object viewOption = ctx.get("viewOption");
        if      (eq(viewOption, "empty"))     { if (rowCount == 0L) entityInfoList.add(entityInfo); }
        else if (eq(viewOption, "non-empty")) { if (rowCount > 0L)  entityInfoList.add(entityInfo); }
        else                                   entityInfoList.add(entityInfo);
    }

    // Runs each semicolon-separated piece of the secure sql request parameter as its own statement
    // on a connection for groupName, collecting update-count messages and error texts in
    // messageList. A failing piece is reported and the loop goes on to the next one. Nothing runs
    // when either the sql text or groupName is missing or empty.
    public static void runSqlScript(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Map<String, Object> secure = ec.getWeb().getSecureRequestParameters();
        String sqlScript = asString(secure == null ? null : secure.get("sql"));
        Object groupName = ctx.get("groupName");
        if (!truth(sqlScript) || !truth(groupName)) return;

        // Java's split drops trailing empty strings, so a script ending in a semicolon adds no
        // empty final statement.
        String[] sqlList = sqlScript.split(";");
        ctx.put("sqlList", sqlList);
        List<Object> messageList = new ArrayList<>();
        ctx.put("messageList", messageList);

        // The connection is closed in the outer finally once every piece has run, even if one of
        // them threw.
        Connection con = ec.getEntity().getConnection(asString(groupName));
        Statement stmt = null;
        try {
            for (String sql : sqlList) {
                ctx.put("sql", sql);
                try {
                    // Each piece gets a fresh Statement, which the inner finally closes before the
                    // next piece is tried.
                    stmt = con.createStatement();
                    boolean isResultSet = stmt.execute(sql);
                    SQLWarning warning = stmt.getWarnings();
                    // At most 100 chained warnings are logged per statement, which bounds log
                    // output from a noisy statement.
                    for (int j = 0; j < 100 && warning != null; j++, warning = warning.getNextWarning()) {
                        ec.getLogger().warn(asString(warning.getMessage()));
                    }
                    stmt.clearWarnings();
                    if (isResultSet) {
                        // ignore result rows, this is to run updates/change DDL
                        ResultSet rs = stmt.getResultSet();
                        if (rs != null) rs.close();
                    } else {
                        // An update count of -1 means the statement gave no update count, so no
                        // message is added for it.
                        int rowsAffected = stmt.getUpdateCount();
                        // rowsAffected is put into the context just before the expand call whose
                        // template names it.
                        ctx.put("rowsAffected", rowsAffected);
                        if (rowsAffected != -1)
                            messageList.add(ec.getResource().expand("Query altered ${rowsAffected} rows.", ""));
                    }
                } catch (Exception e) {
                    // The exception text goes into messageList for the screen, and the full stack
                    // trace goes to the log at level 200.
                    messageList.add(e.toString());
                    ec.getLogger().log(200, "Error running SQL query in SqlRunner", e);
                } finally {
                    if (stmt != null) { try { stmt.close(); } catch (Exception ignore) { } }
                }
            }
        } finally {
            if (con != null) { try { con.close(); } catch (Exception ignore) { } }
        }
    }

    // Runs the secure sql request parameter as one statement on a groupName connection and walks
    // its results, up to 100 of them. Each result set adds a column-name list and a row list, in
    // step, to outerColumnsList and outerRecordsList; each update count adds a message. Both outer
    // lists are in the context before any early return, so the screen finds them, empty, when no
    // SQL or group is given.
    public static void runSqlQuery(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<List<String>> outerColumnsList = new ArrayList<>();
        List<List<List<Object>>> outerRecordsList = new ArrayList<>();
        ctx.put("outerColumnsList", outerColumnsList);
        ctx.put("outerRecordsList", outerRecordsList);

        Object sql = null;
        Map<String, Object> secure = ec.getWeb().getSecureRequestParameters();
        if (secure != null) sql = secure.get("sql");
        ctx.put("sql", sql);

        Object groupName = ctx.get("groupName");
        if (!truth(sql) || !truth(groupName)) return;

        // A limit of 0, which is also the default, means no row cap.
        int limitInt = asInt(elvis(ctx.get("limit"), 0));
        ctx.put("limitInt", limitInt);
        List<Object> messageList = new ArrayList<>();
        ctx.put("messageList", messageList);

        Connection con = null;
        Statement stmt = null;
        try {
            con = ec.getEntity().getConnection(asString(groupName));
            stmt = con.createStatement();
            // The first pass executes the SQL and later passes advance with getMoreResults, so a
            // statement that yields several results gives one entry per result.
            for (int i = 0; i < 100; i++) {
                boolean isResultSet = (i == 0) ? stmt.execute(asString(sql)) : stmt.getMoreResults();
                SQLWarning warning = stmt.getWarnings();
                for (int j = 0; j < 100 && warning != null; j++, warning = warning.getNextWarning()) {
                    ec.getLogger().warn(asString(warning.getMessage()));
                }
                stmt.clearWarnings();
                if (isResultSet) {
                    List<String> columns = new ArrayList<>();
                    List<List<Object>> records = new ArrayList<>();
                    outerColumnsList.add(columns);
                    outerRecordsList.add(records);
                    ctx.put("columns", columns);
                    ctx.put("records", records);

                    ResultSet rs = stmt.getResultSet();
                    if (rs != null) {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int columnCount = rsmd.getColumnCount();
                        ctx.put("columnCount", columnCount);
                        for (i = 1; i <= columnCount; i++) columns.add(rsmd.getColumnName(i));

                        boolean limitReached = false;
                        while (rs.next()) {
                            // The cap is checked after rs.next, so one row past the cap is read to
                            // learn that more exist. With limit 2 and five rows, two records are
                            // kept and the third read sets limitReached.
                            if (limitInt > 0 && records.size() >= limitInt) { limitReached = true; break; }
                            List<Object> record = new ArrayList<>(columnCount);
                            for (i = 1; i <= columnCount; i++) record.add(rs.getObject(i));
                            ctx.put("record", record);
                            records.add(record);
                        }
                        rs.close();

                        ctx.put("limitReached", limitReached);
                        if (limitReached) messageList.add(ec.getResource().expand("Only showing first ${limit} rows.", ""));
                        else              messageList.add(ec.getResource().expand("Showing all ${records.size()} results.", ""));
                    }
                } else {
                    int rowsAffected = stmt.getUpdateCount();
                    ctx.put("rowsAffected", rowsAffected);
                    // Under JDBC, no result set together with an update count of -1 means there
                    // are no more results, which ends the loop.
                    if (rowsAffected == -1) break;
                    messageList.add(ec.getResource().expand("Query altered ${rowsAffected} rows.", ""));
                }
            }
        } catch (Exception e) {
            // Any failure ends the whole walk; results gathered before it stay in the context
            // beside the error text.
            messageList.add(e.toString());
            ec.getLogger().log(200, "Error running SQL query in SqlRunner", e);
        } finally {
            if (stmt != null) { try { stmt.close(); } catch (Exception ignore) { } }
            if (con != null)  { try { con.close(); }  catch (Exception ignore) { } }
        }
    }

    // Configures an entity data writer from the context and points it at a file, a directory or
    // the HTTP response. Entity names are checked first, and any error stops the method before
    // output options are set. noResponse is true only for browser output, where the writer is
    // handed the response stream.
    public static void exportEntityData(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        EntityDataWriter edw = ec.getEntity().makeDataWriter();

        Object entityNames = ctx.get("entityNames");
        if (!truth(entityNames)) {
            ec.getMessage().addError(ec.getL10n().localize("No entity names specified, not exporting anything."));
            return;
        }
        // A string holding a comma, e.g. "[A,B]", has its brackets stripped and is split into the
        // list [A, B], which replaces entityNames in the context. A single name without a comma
        // stays a string.
        if (entityNames instanceof String names && names.contains(",")) {
            if (names.startsWith("[")) names = names.substring(1);
            if (names.endsWith("]"))   names = names.substring(0, names.length() - 1);
            entityNames = new ArrayList<String>(Arrays.asList(names.split(",")));
            ctx.put("entityNames", entityNames);
        }
        if (entityNames instanceof List<?> nameList) {
            // Every name is checked, so all unknown names are reported together rather than only
            // the first.
            for (Object entityNameObj : nameList) {
                String entityName = asString(entityNameObj);
                ctx.put("entityName", entityName);
                Object entDef = invoke(ec.getEntity(), "getEntityDefinition", entityName);
                if (entDef == null)
                    ec.getMessage().addError(ec.getResource().expand("Could not find entity with name ${entityName}", ""));
            }
            edw.entityNames((Collection) entityNames);
        } else {
            Object entDef = invoke(ec.getEntity(), "getEntityDefinition", entityNames);
            if (entDef == null)
                ec.getMessage().addError(ec.getResource().expand("Could not find entity with name ${entityNames}", ""));
            edw.entityName(asString(entityNames));
        }
        // Output options are applied only when the message facade reports no error.
        if (ec.getMessage().hasError()) return;

        Object dependentLevels = ctx.get("dependentLevels");
        if (truth(dependentLevels)) edw.dependentLevels(asInt(dependentLevels));

        Object masterName = ctx.get("masterName");
        if (truth(masterName)) edw.master(asString(masterName));

        Object fromDate = ctx.get("fromDate");
        if (truth(fromDate)) edw.fromDate(ec.getL10n().parseTimestamp(asString(fromDate), null));
        Object thruDate = ctx.get("thruDate");
        if (truth(thruDate)) edw.thruDate(ec.getL10n().parseTimestamp(asString(thruDate), null));

        Object filterMap = ctx.get("filterMap");
        // filterMap is evaluated as an expression by the resource facade, and its result is cast
        // to a Map.
        if (truth(filterMap)) edw.filterMap((Map)
                ec.getResource().expression(asString(filterMap), null));

        Object orderBy = ctx.get("orderBy");
        // orderBy is passed as a one-element list holding the whole string.
        if (truth(orderBy)) edw.orderBy(List.of(asString(orderBy)));

        Object fileType = ctx.get("fileType");
        edw.fileType(asString(fileType));
        // tableColumnNames applies only to CSV, and is on only when useTableColumnNames has the
        // string form Yes.
        if (eq(fileType, "CSV"))
            edw.tableColumnNames(eq(ctx.get("useTableColumnNames"), "Yes"));

        boolean noResponse = false;
        Object output = ctx.get("output");
        if (eq(output, "file")) {
            edw.file(asString(ctx.get("path")));
        } else if (eq(output, "dir")) {
            edw.directory(asString(ctx.get("path")));
        } else if (eq(output, "browser")) {
            HttpServletResponse response = ec.getWeb().getResponse();
            // Encoding and headers are set before the writer or stream is taken from the response,
            // since the servlet API ignores a character encoding set after getWriter.
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Cache-Control", "no-cache, must-revalidate, private");
            String stamp = ec.getL10n().format(ec.getUser().getNowTimestamp(), "yyyyMMdd_HHmm");
            // CSV output for more than one entity goes out as a zip through the output stream.
            // Every other case is a single file through the writer, whose content type and
            // extension follow fileType, with XML as the fallback. Each branch takes only one of
            // the stream and the writer, as a servlet response allows.
            if (eq(fileType, "CSV") && entityNames instanceof List<?> list && list.size() > 1) {
                response.setContentType("application/zip");
                response.setHeader("Content-Disposition", "attachment; filename=\"EntityExport_" + stamp + ".zip\";");
                edw.zipDirectory("", uncheckedOutputStream(response));
            } else {
                if      (eq(fileType, "JSON")) response.setContentType("application/json");
                else if (eq(fileType, "CSV"))  response.setContentType("text/csv");
                else                            response.setContentType("text/xml");
                String ext = eq(fileType, "JSON") ? "json" : (eq(fileType, "CSV") ? "csv" : "xml");
                response.setHeader("Content-Disposition",
                        "attachment; filename=\"EntityExport_" + stamp + "." + ext + "\";");
                edw.writer(uncheckedWriter(response));
            }
            noResponse = true;
        }
        ctx.put("noResponse", noResponse);
    }

    // Loads data from the source chosen by configureLoaderSource, applying the optional timeout,
    // dummy foreign key, try-insert and message options. With checkOnly set, it only compares: it
    // adds the loader's messages and a count of differences, then returns before onlyCreate and
    // load. A full load stores its messages in the session under DataImport.messages, where
    // loadImportMessages picks them up and removes them.
    public static void loadEntityData(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        EntityDataLoader edl = ec.getEntity().makeDataLoader();

        String source = configureLoaderSource(ec, edl, true);
        // A null source means no input was given; configureLoaderSource has already added a
        // message.
        if (source == null) return;

        Object timeout = ctx.get("timeout");
        if (truth(timeout)) edl.transactionTimeout(asInt(timeout));
        if (truth(ctx.get("dummyFks"))) edl.dummyFks(true);
        if (truth(ctx.get("useTryInsert"))) edl.useTryInsert(true);
        if (truth(ctx.get("hideNoActionFiles"))) edl.messageNoActionFiles(false);
        if (truth(ctx.get("checkOnly"))) {
            List<String> messages = new LinkedList<>();
            List<Map<String, Object>> diffInfoList = new LinkedList<>();
            edl.checkInfo(diffInfoList, messages);
            for (String message : messages) ec.getMessage().addMessage(message);
            ec.getMessage().addMessage("Found " + diffInfoList.size() + " differences in [" + source + "]");
            return;
        }
        if (truth(ctx.get("onlyCreate"))) edl.onlyCreate(true);

        List<String> messages = new LinkedList<>();
        long recordsLoaded = edl.load(messages);
        ec.getMessage().addMessage("Loaded " + recordsLoaded + " records from [" + source + "]");
        ec.getWeb().getSession().setAttribute("DataImport.messages", messages);
    }

    // Applies selected difference rows. rowOps is a collection or a comma-separated string of
    // Base64 URL-encoded JSON maps. Each map names an entity and a pk, plus either field and value
    // for a one-field update or createValues for a new record. Rows without a pk or with an
    // unknown entity are reported and skipped. Malformed Base64 or JSON throws and stops
    // processing of the remaining rows.
    public static void storeSelectedDiffRows(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        int fieldsUpdated = 0;
        Object rowOps = ctx.get("rowOps");
        List<String> rowOpList = null;
        if (rowOps instanceof Collection<?> collection && !(rowOps instanceof CharSequence)) {
            rowOpList = new ArrayList<>();
            for (Object item : collection) rowOpList.add(asString(item));
        } else if (truth(rowOps)) {
            rowOpList = Arrays.asList(asString(rowOps).split(","));
        }

        if (rowOpList != null) {
            for (String rowOp : rowOpList) {
                byte[] rowOpBytes = Base64.getUrlDecoder().decode(rowOp);
                String rowOpJson = new String(rowOpBytes, StandardCharsets.UTF_8);
                Map<String, Object> rowOpMap;
                try { rowOpMap = ContextJavaUtil.jacksonMapper.readValue(rowOpJson, Map.class); }
                catch (Exception e) { throw wrap(e); }

                if (!truth(rowOpMap.get("pk"))) {
                    ec.getMessage().addMessage("No PK in row: " + rowOpJson);
                    continue;
                }
                Object entityFacade = entityFacade(ec);
                Object ed = invoke(entityFacade, "getEntityDefinition", rowOpMap.get("entity"));
                if (ed == null) {
                    ec.getMessage().addMessage("Entity " + rowOpMap.get("entity") + " not found for row: " + rowOpJson);
                    continue;
                }
                if (truth(rowOpMap.get("field"))) {
                    // The pk map is copied, so adding the field to it does not change the row's
                    // own pk entry.
                    Map<String, Object> valueMap = new LinkedHashMap<>(asMap(rowOpMap.get("pk")));
                    valueMap.put(asString(rowOpMap.get("field")), rowOpMap.get("value"));
                    invokeStatic(EntityAutoServiceRunner.class, "storeEntity",
                            asEci(ec), ed, valueMap, null, null);
                    fieldsUpdated++;
                } else if (truth(rowOpMap.get("createValues"))) {
                    Map<String, Object> valueMap = new LinkedHashMap<>(asMap(rowOpMap.get("createValues")));
                    // pk entries are added last, so they override any createValues entries with
                    // the same names.
                    valueMap.putAll(asMap(rowOpMap.get("pk")));
                    Map<String, Object> results = new HashMap<>();
                    invokeStatic(EntityAutoServiceRunner.class, "createEntity",
                            asEci(ec), ed, valueMap, results, null);
                    // A non-empty results map is reported as a warning-level message, and the row
                    // still counts toward the updated fields.
                    if (results.size() > 0) {
                        ec.getMessage().addMessage("Create entity " + rowOpMap.get("entity") + " PK "
                                + rowOpMap.get("pk") + " was not complete, filled in values: "
                                + results, "warning");
                    }
                    // Counts the non-key fields set. For example, createValues {a, b} with pk {id}
                    // gives 3 - 1 = 2, and createValues {id, a} with pk {id} gives 2 - 1 = 1.
                    fieldsUpdated += valueMap.size() - asMap(rowOpMap.get("pk")).size();
                } else {
                    ec.getMessage().addMessage("Row has no field or create values, not updating: " + rowOpJson);
                }
            }
        }
        ec.getMessage().addMessage("Updated " + fieldsUpdated + " fields");
    }

    // Moves the load messages stored by loadEntityData from the session into the context. The
    // attribute is removed once it is read as non-empty, so the messages are shown only once.
    public static void loadImportMessages(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        HttpSession session = ec.getWeb().getSession();
        Object messages = session.getAttribute("DataImport.messages");
        ctx.put("messages", messages);
        if (truth(messages)) session.removeAttribute("DataImport.messages");
    }

    // Runs the loader's difference check without loading, using the same source selection as
    // loadEntityData. Exposes messageList, diffInfoList and the loader's return value as
    // fieldsChecked.
    public static void checkImportDiffInfo(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        EntityDataLoader edl = ec.getEntity().makeDataLoader();
        String source = configureLoaderSource(ec, edl, false);
        if (source == null) return;
        if (truth(ctx.get("hideNoActionFiles"))) edl.messageNoActionFiles(false);

        List<String> messageList = new LinkedList<>();
        List<Map<String, Object>> diffInfoList = new LinkedList<>();
        ctx.put("messageList", messageList);
        ctx.put("diffInfoList", diffInfoList);
        Object fieldsChecked = edl.checkInfo(diffInfoList, messageList);
        ctx.put("fieldsChecked", fieldsChecked);
        // Ordering by entity, pk and field happens before paginateList, so pages are cut from the
        // ordered list.
        CollectionUtilities.orderMapList(diffInfoList, List.of("entity", "pk", "field"));
        CollectionUtilities.paginateList("diffInfoList", null, ctx);
    }

    // Normalizes the include and skip entity lists, gathers the export parameters, and starts the
    // ExportEntityDataSnapshot job, leaving its run id in jobRunId. Each list value becomes null
    // when empty, stays as is when it is already a List, and is otherwise wrapped into a
    // one-element list.
    public static void exportEntityDataSnapshot(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object entitiesToInclude = ctx.get("entitiesToInclude");
        if (!truth(entitiesToInclude)) entitiesToInclude = null;
        if (entitiesToInclude != null && !(entitiesToInclude instanceof List)) {
            List<Object> wrapped = new ArrayList<>();
            wrapped.add(entitiesToInclude);
            entitiesToInclude = wrapped;
        }
        ctx.put("entitiesToInclude", entitiesToInclude);
        Object entitiesToSkip = ctx.get("entitiesToSkip");
        if (!truth(entitiesToSkip)) entitiesToSkip = null;
        if (entitiesToSkip != null && !(entitiesToSkip instanceof List)) {
            List<Object> wrapped = new ArrayList<>();
            wrapped.add(entitiesToSkip);
            entitiesToSkip = wrapped;
        }
        ctx.put("entitiesToSkip", entitiesToSkip);
        // CSV always sets filePerEntity to true, overriding any value the caller gave.
        if (eq(ctx.get("fileType"), "CSV")) ctx.put("filePerEntity", true);

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("fromDate", ctx.get("fromDate"));
        parameters.put("thruDate", ctx.get("thruDate"));
        parameters.put("baseFilename", ctx.get("baseFilename"));
        parameters.put("fileType", ctx.get("fileType"));
        parameters.put("filePerEntity", ctx.get("filePerEntity"));
        parameters.put("isoDateTime", ctx.get("isoDateTime"));
        parameters.put("tableColumnNames", ctx.get("tableColumnNames"));
        parameters.put("entitiesToSkip", entitiesToSkip);
        parameters.put("entitiesToInclude", entitiesToInclude);

        ServiceCallJob job = ec.getService().job("ExportEntityDataSnapshot");
        String jobRunId = job.parameters(parameters).run();
        ctx.put("jobRunId", jobRunId);
    }

    // Saves an uploaded zip under the runtime db/snapshot directory. Files are refused when the
    // name does not end in .zip, when it resolves outside that directory, or when a file of that
    // name already exists. The upload object is read by reflection through getName and
    // getInputStream.
    public static void uploadEntityDataSnapshot(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object snapshotFile = ctx.get("snapshotFile");
        String filename = asString(invoke(snapshotFile, "getName"));
        if (!filename.endsWith(".zip")) {
            ec.getMessage().addError("File " + filename
                    + " is not a zip file, should be a zip containing one or more xml data files");
            return;
        }
        File snapshotDir = new File(asString(ec.getFactory().getRuntimePath()) + "/db/snapshot");
        File targetFile = new File(snapshotDir, filename);
        try {
            // Compares canonical paths: the target's parent must be the snapshot directory itself.
            // A name such as ../x.zip, or one holding a subdirectory, resolves elsewhere and is
            // refused.
            if (!snapshotDir.getCanonicalFile().equals(targetFile.getCanonicalFile().getParentFile())) {
                ec.getMessage().addError("File " + filename + " is not a valid snapshot file name");
                return;
            }
        } catch (IOException e) { throw wrap(e); }
        // Canonical paths resolve even for paths that do not exist yet, so the name check can run
        // before the directory is created.
        if (!snapshotDir.exists()) snapshotDir.mkdirs();
        if (targetFile.exists()) {
            ec.getMessage().addError("File " + filename + " already exists");
            return;
        }
        InputStream fileStream = (InputStream) invoke(snapshotFile, "getInputStream");
        try { Files.copy(fileStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        catch (Exception e) { throw wrap(e); }
        finally { try { fileStream.close(); } catch (Exception ignore) { } }
    }

    // Lists the non-empty .zip files directly in the snapshot directory into snapshotList.
    // snapshotFiles keeps the raw listing, which is null when the directory is missing.
    public static void listEntityDataSnapshots(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        File snapshotDir = new File(asString(ec.getFactory().getRuntimePath()) + "/db/snapshot");
        File[] snapshotFiles = snapshotDir.exists() ? snapshotDir.listFiles() : null;
        ctx.put("snapshotFiles", snapshotFiles);
        List<File> snapshotList = new ArrayList<>();
        // listFiles can also return null on an I/O error, so this check covers both cases.
        if (snapshotFiles != null) {
            for (File sfile : snapshotFiles) {
                if (!sfile.isDirectory() && sfile.getName().endsWith(".zip") && sfile.length() > 0L)
                    snapshotList.add(sfile);
            }
        }
        ctx.put("snapshotList", snapshotList);
    }

    // ==========================================================
    // Shared loader configuration
    // ==========================================================
    private static String configureLoaderSource(ExecutionContext ec, EntityDataLoader edl, boolean localizeEmpty) {
        // Picks one loader source in priority order: types and/or components, then location,
        // csvText, jsonText and xmlText; only the first one present is applied. Returns a label
        // for messages, e.g. types a,b with no components gives "Types: a,b, Components: N/A".
        // Returns null, after adding a message, when nothing was given.
        Map<String, Object> ctx = ec.getContext();
        String source;
        Object types = ctx.get("types");
        Object components = ctx.get("components");
        if (truth(types) || truth(components)) {
            if (truth(types))
                edl.dataTypes(new HashSet<String>(Arrays.asList(asString(types).split(","))));
            if (truth(components))
                edl.componentNameList(Arrays.asList(asString(components).split(",")));
            source = "Types: " + (truth(types) ? types : "N/A") + ", Components: " + (truth(components) ? components : "N/A");
        } else if (truth(ctx.get("location"))) {
            edl.location(asString(ctx.get("location")));
            source = asString(ctx.get("location"));
        } else if (truth(ctx.get("csvText"))) {
            edl.csvText(asString(ctx.get("csvText")));
            source = "CSV Text Box";
        } else if (truth(ctx.get("jsonText"))) {
            edl.jsonText(asString(ctx.get("jsonText")));
            source = "JSON Text Box";
        } else if (truth(ctx.get("xmlText"))) {
            edl.xmlText(asString(ctx.get("xmlText")));
            source = "XML Text Box";
        } else {
            ec.getMessage().addMessage(ec.getL10n().localize("No parameters specified, not loading data"));
            return null;
        }
        return source;
    }

    // ==========================================================
    // ec/instance adaptation helpers
    // ==========================================================
    /** The entity facade: directly from {@code ExecutionContextImpl}, otherwise via reflection,
     *  falling back to {@code ec.getEntity()}. */
    private static Object entityFacade(ExecutionContext ec) {
        if (ec instanceof ExecutionContextImpl eci) return eci.getEntityFacade();
        // invoke throws when ec has no zero-argument getEntityFacade, so the fallback below
        // applies only when such a method returns null.
        Object ef = invoke(ec, "getEntityFacade");
        return ef == null ? ec.getEntity() : ef;
    }

    /** {@code ec} as {@code ExecutionContextImpl} when it is one, otherwise {@code ec} itself. */
    private static Object asEci(ExecutionContext ec) {
        if (ec instanceof ExecutionContextImpl eci) return eci;
        return ec;
    }

    /** {@code JsonOutput.prettyPrint(JsonOutput.toJson(o))}. */
    private static String prettyJson(Object value) {
        try {
            // Jackson first writes compact JSON, so all layout in the result comes from the
            // printer below whatever the shared mapper's indent setting.
            String compact = ContextJavaUtil.jacksonMapper.writer()
                    .without(SerializationFeature.INDENT_OUTPUT).writeValueAsString(value);
            return groovyJsonPrettyPrint(compact);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Pretty-prints compact JSON in the layout of {@code JsonOutput.prettyPrint}
     *  (4-space indent, {@code ": "} after colons). */
    private static String groovyJsonPrettyPrint(String json) {
        // Makes a single pass with a flag for being inside a string. Outside strings, brackets and
        // commas drive the indent and whitespace is dropped; inside strings, characters are copied
        // unchanged. Example: {"a":1,"b":[2]} becomes lines "{", "    "a": 1,", "    "b": [", "
        // 2", "    ]", "}". The capacity estimate adds 20% plus 16 to limit resizing.
        StringBuilder out = new StringBuilder((int) (json.length() * 1.2) + 16);
        int indent = 0;
        boolean inString = false;
        boolean escape = false;

        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                out.append(c);
                // After a backslash, the next character is copied without checks, so an escaped
                // quote does not close the string.
                if (escape)            { escape = false; continue; }
                if (c == '\\')          { escape = true; continue; }
                if (c == '"')             inString = false;
                continue;
            }
            switch (c) {
                case '"':
                    inString = true;
                    out.append(c);
                    break;
                case '{': case '[':
                    indent += 4;
                    out.append(c).append('\n').append(" ".repeat(indent));
                    break;
                case '}': case ']':
                    // A closing bracket lowers the indent first, so it lines up with the line that
                    // opened it; at level 0 no spaces are written.
                    indent -= 4;
                    out.append('\n');
                    if (indent > 0) out.append(" ".repeat(indent));
                    out.append(c);
                    break;
                case ',':
                    out.append(',').append('\n').append(" ".repeat(indent));
                    break;
                case ':':
                    out.append(": "); // no space before, one after
                    break;
                default:
                    if (!Character.isWhitespace(c)) out.append(c);
                    // otherwise drop whitespace outside strings
            }
        }
        return out.toString();
    }

    // Turns the checked IOException into an unchecked one so the writer can be fetched inline as a
    // call argument.
    private static Writer uncheckedWriter(HttpServletResponse response) {
        try { return response.getWriter(); }
        catch (IOException e) { throw new RuntimeException(e); }
    }
    private static OutputStream uncheckedOutputStream(HttpServletResponse response) {
        try { return response.getOutputStream(); }
        catch (IOException e) { throw new RuntimeException(e); }
    }

    // ---- Groovy value-semantics helpers -------

    private static RuntimeException wrap(Exception e) {
        // Returns runtime exceptions unchanged and wraps checked ones, so callers can write throw
        // wrap(e) without losing the original type.
        return (e instanceof RuntimeException re) ? re : new RuntimeException(e);
    }

    // A non-map value gives a new empty map, so callers can read or copy it without a null check;
    // writes to that map are not seen anywhere else.
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        return new LinkedHashMap<>();
    }

    // Keeps null as null rather than turning it into the text "null".
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** Groovy truth. */
    private static boolean truth(Object value) {
        // null, false, empty strings, empty collections, maps and arrays, and numbers equal to
        // zero are false; every other object is true. So "" and 0.0 are false, while "0" and
        // "false" are true.
        if (value == null) return false;
        if (value instanceof Boolean b) return b;
        if (value instanceof CharSequence cs) return cs.length() > 0;
        if (value instanceof Collection<?> c) return !c.isEmpty();
        if (value instanceof Map<?, ?> m) return !m.isEmpty();
        if (value.getClass().isArray()) return Array.getLength(value) > 0;
        if (value instanceof Number n) return n.doubleValue() != 0d;
        return true;
    }

    // Falls back for any false value, so elvis(0, 5) gives 5, not 0.
    private static Object elvis(Object value, Object fallback) {
        return truth(value) ? value : fallback;
    }

    // Equal references, including two nulls, match; otherwise both sides are compared in string
    // form, so eq(5, "5") is true.
    private static boolean eq(Object left, Object right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        // value equality by string form
        return String.valueOf(left).equals(String.valueOf(right));
    }

    // Numbers are truncated by intValue; other values are parsed as decimal text and truncated, so
    // "12.7" gives 12. Text that is not a number throws NumberFormatException, so callers pass
    // values already checked by truth or given a fallback by elvis.
    private static int asInt(Object value) {
        if (value instanceof Number n) return n.intValue();
        return new BigDecimal(String.valueOf(value)).intValue();
    }

    /** Groovy property read: map key or entity field, then getter/field. */
    private static Object getProperty(Object target, String name) {
        // Looks up in order: a map key, an EntityValue field, a zero-argument getX or isX getter,
        // then a declared field up the superclass chain. Returns null when none exists. name must
        // be non-empty, because its first character is capitalized.
        if (target == null) return null;
        if (target instanceof Map<?, ?> map) return map.get(name);
        if (target instanceof EntityValue entity) return entity.get(name);
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter = findMethod(target.getClass(), "get" + cap, 0);
        if (getter == null) getter = findMethod(target.getClass(), "is" + cap, 0);
        if (getter != null) return invokeMethod(getter, target);
        Field field = findField(target.getClass(), name);
        if (field != null) {
            try { field.setAccessible(true); return field.get(target); }
            catch (IllegalAccessException e) { throw new RuntimeException(e); }
        }
        return null;
    }

    // Calls the first method found with this name and argument count, with its arguments coerced.
    // A null target returns null, which lets calls be chained as in sendLiquibaseInitXml. A
    // missing method throws a RuntimeException naming the class and the method.
    private static Object invoke(Object target, String name, Object... args) {
        if (target == null) return null;
        Method method = findMethod(target.getClass(), name, args.length);
        if (method == null)
            throw new RuntimeException("No signature of method: " + target.getClass().getName() + "." + name);
        return invokeMethod(method, target, args);
    }

    // Static counterpart of invoke: the method is looked up on the given class and called with a
    // null target.
    private static Object invokeStatic(Class<?> type, String name, Object... args) {
        Method method = findMethod(type, name, args.length);
        if (method == null)
            throw new RuntimeException("No signature of method: " + type.getName() + "." + name);
        return invokeMethod(method, null, args);
    }

    // setAccessible allows non-public methods found by findMethod to be called. Exceptions thrown
    // inside the called method are taken out of InvocationTargetException: unchecked ones and
    // errors are rethrown as they are, and checked ones are wrapped in RuntimeException.
    private static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            Class<?>[] types = method.getParameterTypes();
            Object[] coerced = args;
            if (types.length == args.length) {
                coerced = new Object[args.length];
                for (int i = 0; i < args.length; i++) coerced[i] = coerce(args[i], types[i]);
            }
            return method.invoke(target, coerced);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // Adapts one argument to a parameter type. null becomes the primitive's default, e.g. 0 for
    // int. A Long 7L for an int parameter becomes 7. Any value becomes its string form for a
    // String parameter. Anything else passes through for Method.invoke to accept or reject.
    private static Object coerce(Object value, Class<?> type) {
        if (value == null) return type.isPrimitive() ? defaultPrimitive(type) : null;
        if (type.isInstance(value)) return value;
        if ((type == int.class || type == Integer.class) && value instanceof Number n) return n.intValue();
        if ((type == long.class || type == Long.class) && value instanceof Number n) return n.longValue();
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean b) return b;
        if (type == String.class) return String.valueOf(value);
        return value;
    }

    private static Object defaultPrimitive(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class)     return 0;
        if (type == long.class)    return 0L;
        if (type == double.class)  return 0d;
        if (type == float.class)   return 0f;
        if (type == short.class)   return (short) 0;
        if (type == byte.class)    return (byte) 0;
        if (type == char.class)    return '\0';
        return null;
    }

    // Matches on name and parameter count only, never on parameter types. It checks each class's
    // declared methods before recursing into that class's interfaces, then moves to the
    // superclass; the first match wins.
    private static Method findMethod(Class<?> type, String name, int argc) {
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            for (Method method : cur.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == argc) return method;
            }
            for (Class<?> it : cur.getInterfaces()) {
                Method found = findMethod(it, name, argc);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Walks only the superclass chain, returning the first declared field with this name;
    // interfaces are not searched.
    private static Field findField(Class<?> type, String name) {
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            try { return cur.getDeclaredField(name); }
            catch (NoSuchFieldException ignore) { }
        }
        return null;
    }
}
