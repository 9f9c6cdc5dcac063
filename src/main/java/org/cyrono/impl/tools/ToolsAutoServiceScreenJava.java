/*
 * Static helpers behind the tool screens: each public method reads its inputs from the execution
 * context map, then writes results back into that map or sends a web response. They build a
 * Mermaid state diagram of status flows and downloadable screen XML for find, detail and master
 * edit forms. They also export an entity value with its dependents, turn indexed request
 * parameters into database view member, key map and alias rows, filter and run services, and
 * report or configure the service load runner as JSON. Framework objects reached only by name go
 * through getProperty and invoke, which return null for a null target, so chained lookups stop
 * quietly. Loose truthiness, string-based equality and BigDecimal arithmetic helpers let values of
 * mixed types be handled alike.
 */
package org.cyrono.impl.tools;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityDataWriter;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.service.ServiceCallSync;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.MNode;
import org.cyrono.util.ObjectUtilities;

/**
 * Holds no state: every method is static and all data travels through the ExecutionContext passed
 * in, so calls are independent and the private constructor blocks instances.
 */
public final class ToolsAutoServiceScreenJava {
    private ToolsAutoServiceScreenJava() {}

    /**
     * Emits one state line per entry of statusItemList, then one edge line per entry of
     * transitionList, and stores the text as mermaidText; a missing list just contributes no
     * lines.
     */
    public static void buildStatusFlowMermaid(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        StringBuilder mermaidBuilder = new StringBuilder("stateDiagram-v2\n");
        for (Object statusItem : iterable(ctx.get("statusItemList"))) {
            mermaidBuilder.append("    ").append(getProperty(statusItem, "statusId")).append(": ")
                    .append(getProperty(statusItem, "description"));
            Object sequenceNum = getProperty(statusItem, "sequenceNum");
            // A null, zero or empty sequence number adds nothing, so status A described as Open
            // with sequenceNum 3 gives "    A: Open (3)", and with sequenceNum 0 just "    A:
            // Open".
            if (truth(sequenceNum)) mermaidBuilder.append(" (").append(sequenceNum).append(")");
            mermaidBuilder.append("\n");
        }
        for (Object transition : iterable(ctx.get("transitionList"))) {
            mermaidBuilder.append("    ").append(getProperty(transition, "statusId")).append(" --> ")
                    .append(getProperty(transition, "toStatusId")).append(": ")
                    .append(getProperty(transition, "transitionName"));
            Object transitionSequence = getProperty(transition, "transitionSequence");
            if (truth(transitionSequence)) mermaidBuilder.append(" (").append(transitionSequence).append(")");
            mermaidBuilder.append("\n");
        }
        ctx.put("mermaidText", mermaidBuilder.toString());
    }

    /**
     * Builds screen XML with an entity-find on aen that fills entityValueList from search inputs,
     * copies three forms from the active screen definition, and sends the result as a text/xml
     * download.
     */
    public static void sendAutoFindFormXml(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        String aen = asString(ctx.get("aen"));
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        MNode screenNode = new MNode("screen", attributes("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance",
                "xsi:noNamespaceSchemaLocation", "http://cyrono.org/xsd/xml-screen-3.xsd"));
        MNode actionsNode = screenNode.append("actions", null);
        actionsNode.append("entity-find", attributes("entity-name", aen, "list", "entityValueList"))
                .append("search-form-inputs", null);
        MNode widgetsNode = screenNode.append("widgets", null);
        Object screenDef = invoke(ctx.get("sri"), "getActiveScreenDef");
        // Forms are appended in the order Find, Create, List, so that is their order in the
        // generated widgets element.
        widgetsNode.append((MNode) invoke(invoke(screenDef, "getForm", "FindEntityValue"), "getAutoCleanedNode"));
        widgetsNode.append((MNode) invoke(invoke(screenDef, "getForm", "CreateEntityValue"), "getAutoCleanedNode"));
        widgetsNode.append((MNode) invoke(invoke(screenDef, "getForm", "ListEntityValue"), "getAutoCleanedNode"));
        xmlBuilder.append(screenNode.toString());
        Object entityName = getProperty(invoke(ec.getEntity(), "getEntityDefinition", aen), "entityName");
        // The file name uses the entityName property of aen's entity definition, giving "Find"
        // plus that name plus ".xml".
        ec.getWeb().sendTextResponse(xmlBuilder.toString(), "text/xml", "Find" + entityName + ".xml");
    }

    /**
     * Like the find form, but for the detail entity den: it adds create and update transitions
     * that call create#den and update#den and return to the current screen.
     */
    public static void sendAutoEditDetailFormXml(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        String aen = asString(ctx.get("aen"));
        String den = asString(ctx.get("den"));
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        MNode screenNode = new MNode("screen", attributes("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance",
                "xsi:noNamespaceSchemaLocation", "http://cyrono.org/xsd/xml-screen-3.xsd"));
        MNode createTransNode = screenNode.append("transition", attributes("name", "create"));
        createTransNode.append("service-call", attributes("name", "create#" + den));
        createTransNode.append("default-response", attributes("url", "."));
        MNode updateTransNode = screenNode.append("transition", attributes("name", "update"));
        updateTransNode.append("service-call", attributes("name", "update#" + den));
        updateTransNode.append("default-response", attributes("url", "."));
        MNode actionsNode = screenNode.append("actions", null);
        actionsNode.append("entity-find", attributes("entity-name", den, "list", "entityValueList"))
                .append("search-form-inputs", null);
        MNode widgetsNode = screenNode.append("widgets", null);
        Object screenDef = invoke(ctx.get("sri"), "getActiveScreenDef");
        widgetsNode.append((MNode) invoke(invoke(screenDef, "getForm", "CreateEntityValue"), "getAutoCleanedNode"));
        widgetsNode.append((MNode) invoke(invoke(screenDef, "getForm", "ListEntityValue"), "getAutoCleanedNode"));
        xmlBuilder.append(screenNode.toString());
        Object aenName = getProperty(invoke(ec.getEntity(), "getEntityDefinition", aen), "entityName");
        Object denName = getProperty(invoke(ec.getEntity(), "getEntityDefinition", den), "entityName");
        // The empty-string prefix makes the plus operator build a String; with entity names Order
        // and Item the file is "OrderItems.xml".
        ec.getWeb().sendTextResponse(xmlBuilder.toString(), "text/xml", "" + aenName + denName + "s.xml");
    }

    /**
     * Requires an EntityValue under entityValue in the context, since its primary keys both filter
     * the export and name the default file.
     */
    public static void exportAutoEditMaster(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        EntityValue entityValue = (EntityValue) ctx.get("entityValue");
        Map<String, Object> pkMap = entityValue.getPrimaryKeys();
        String aen = asString(ctx.get("aen"));
        Object filenameObj = ctx.get("filename");
        // Only a missing or empty filename is replaced: for aen a.b.Item with key values X and 7
        // and fileType JSON it becomes "Item_X_7.json"; any other fileType gives ".xml".
        if (!truth(filenameObj)) {
            // default file name: simple entity name plus primary key values
            filenameObj = (aen.contains(".") ? aen.substring(aen.lastIndexOf('.') + 1) : aen) + "_"
                    + join(pkMap.values(), "_") + "." + (eq(ctx.get("fileType"), "JSON") ? "json" : "xml");
        }
        // The resolved name is written back so later steps see the same filename used for the
        // download header or the output file.
        String filename = asString(filenameObj);
        ctx.put("filename", filename);
        // dependentLevels falls back to "2" when missing, empty or 0, since elvis treats those as
        // false; "3.9" becomes 3 because asInt truncates.
        EntityDataWriter edw = ec.getEntity().makeDataWriter()
                .dependentLevels(asInt(elvis(ctx.get("dependentLevels"), "2")))
                .fileType(eq(ctx.get("fileType"), "JSON") ? EntityDataWriter.JSON : EntityDataWriter.XML)
                .entityName(aen).filterMap(pkMap);
        Object masterName = ctx.get("masterName");
        // The master name is passed on only when one is given; otherwise the writer keeps its own
        // setting.
        if (truth(masterName)) edw.master(asString(masterName));
        boolean noResponse = false;
        Object output = ctx.get("output");
        // Only the exact values "file" and "browser" pick a target; any other output value leaves
        // the writer without a file or writer target and noResponse false.
        if (eq(output, "file")) {
            edw.file(filename);
        } else if (eq(output, "browser")) {
            HttpServletResponse response = ec.getWeb().getResponse();
            response.setContentType(eq(ctx.get("fileType"), "JSON") ? "application/json" : "text/xml");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\";");
            response.setHeader("Cache-Control", "no-cache, must-revalidate, private");
            // The servlet writer is handed over only after content type, encoding and headers are
            // set, as headers set after the body has started are not sent.
            edw.writer(uncheckedWriter(response));
            noResponse = true;
        }
        // True only in the browser case, where the response writer has been given to the data
        // writer.
        ctx.put("noResponse", noResponse);
    }

    /**
     * Builds a screen for editing one aen record: an update transition calling update#aen, a
     * single-record lookup and the UpdateMasterEntityValue form, sent as "Edit" plus the entity
     * name plus ".xml".
     */
    public static void sendAutoEditMasterFormXml(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        String aen = asString(ctx.get("aen"));
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        MNode screenNode = new MNode("screen", attributes("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance",
                "xsi:noNamespaceSchemaLocation", "http://cyrono.org/xsd/xml-screen-3.xsd"));
        MNode updateTransNode = screenNode.append("transition", attributes("name", "update"));
        updateTransNode.append("service-call", attributes("name", "update#" + aen));
        updateTransNode.append("default-response", attributes("url", "."));
        MNode actionsNode = screenNode.append("actions", null);
        // entity-find-one loads a single record into fieldValues, unlike the list finds of the
        // other generated screens.
        actionsNode.append("entity-find-one", attributes("entity-name", aen, "value-field", "fieldValues"));
        MNode widgetsNode = screenNode.append("widgets", null);
        Object screenDef = invoke(ctx.get("sri"), "getActiveScreenDef");
        widgetsNode.append((MNode) invoke(invoke(screenDef, "getForm", "UpdateMasterEntityValue"), "getAutoCleanedNode"));
        xmlBuilder.append(screenNode.toString());
        Object entityName = getProperty(invoke(ec.getEntity(), "getEntityDefinition", aen), "entityName");
        ec.getWeb().sendTextResponse(xmlBuilder.toString(), "text/xml", "Edit" + entityName + ".xml");
    }

    /**
     * Reads parameters dbViewEntityName_N, field_N and functionName_N for N = 0, 1, 2 and so on,
     * and creates the member, key map and alias rows of the view named dbViewEntityName, joined
     * from the alias MASTER.
     */
    public static void setMasterFields(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        String dbViewEntityName = asString(ctx.get("dbViewEntityName"));
        String masterEntityName = asString(ctx.get("masterEntityName"));
        EntityValue masterDbViewEntityMember = (EntityValue) ctx.get("masterDbViewEntityMember");
        // This runs before masterEd is fetched and before any relationship lookup in the loop.
        invoke(ec.getEntity(), "createAllAutoReverseManyRelationships");
        Object masterEd = invoke(ec.getEntity(), "getEntityDefinition", masterEntityName);
        // Caches one created member per relationship name, so several fields through the same
        // relationship share a single entity alias and key map.
        Map<String, EntityValue> members = new LinkedHashMap<>();
        int memberIndex = 1;
        Map<String, Integer> aliasIndexes = new LinkedHashMap<>();
        int parameterIndex = 0;
        Map<String, Object> parameters = ec.getWeb().getParameters();
        // walk the indexed request parameters (dbViewEntityName_N, field_N, functionName_N)
        while (truth(parameters.get("dbViewEntityName_" + parameterIndex))) {
            // The loop stops at the first index whose dbViewEntityName_N is missing or empty, so
            // indexes must run from 0 without gaps.
            String field = asString(parameters.get("field_" + parameterIndex));
            String functionName = asString(parameters.get("functionName_" + parameterIndex));
            // The index is advanced before the empty-field check, so a skipped entry still moves
            // the loop on.
            parameterIndex++;
            if (!truth(field)) continue;
            // Splits at the last dot: "orderPart.partName" gives relationship orderPart and field
            // partName; a value with no dot makes substring throw.
            String relationshipName = field.substring(0, field.lastIndexOf('.'));
            Object relInfo = invoke(masterEd, "getRelationshipInfo", relationshipName);
            String entityName;
            String fieldName;
            // A relationship of the master entity gives the related entity name; a prefix equal to
            // the master entity name itself maps to the master entity; anything else adds an error
            // and skips the field.
            if (relInfo != null) {
                entityName = asString(getProperty(relInfo, "relatedEntityName"));
                fieldName = field.substring(field.lastIndexOf('.') + 1);
            } else if (eq(relationshipName, masterEntityName)) {
                entityName = masterEntityName;
                fieldName = field.substring(field.lastIndexOf('.') + 1);
            } else {
                // The name is put in the context first because expand resolves ${relationshipName}
                // from it.
                ctx.put("relationshipName", relationshipName);
                ec.getMessage().addError(ec.getResource().expand("No relationship definition found for name ${relationshipName}", ""));
                continue;
            }
            EntityValue memberValue;
            // When the prefix matches the entity of the given master member, fields alias that
            // member rather than creating a new one.
            if (eq(relationshipName, masterDbViewEntityMember.get("entityName"))) {
                memberValue = masterDbViewEntityMember;
            } else {
                memberValue = members.get(relationshipName);
            }
            // New members get aliases MEMBER1, MEMBER2 and so on in order of first appearance,
            // each joined optionally from MASTER.
            if (!truth(memberValue)) {
                memberValue = ec.getEntity().makeValue("cyrono.entity.view.DbViewEntityMember");
                memberValue.set("dbViewEntityName", dbViewEntityName);
                memberValue.set("entityName", entityName);
                memberValue.set("entityAlias", "MEMBER" + memberIndex);
                memberValue.set("joinFromAlias", "MASTER");
                memberValue.set("joinOptional", "Y");
                memberIndex++;
                memberValue.create();
                members.put(relationshipName, memberValue);
                // Each key map pair of the relationship becomes one DbViewEntityKeyMap row linking
                // MASTER to the new member alias.
                Map<?, ?> relExpKeyMap = (Map<?, ?>) getProperty(relInfo, "keyMap");
                for (Map.Entry<?, ?> keyMapEntry : relExpKeyMap.entrySet()) {
                    EntityValue keyMapValue = ec.getEntity().makeValue("cyrono.entity.view.DbViewEntityKeyMap");
                    keyMapValue.set("dbViewEntityName", dbViewEntityName);
                    keyMapValue.set("joinFromAlias", memberValue.get("joinFromAlias"));
                    keyMapValue.set("entityAlias", memberValue.get("entityAlias"));
                    keyMapValue.set("fieldName", keyMapEntry.getKey());
                    keyMapValue.set("relatedFieldName", keyMapEntry.getValue());
                    keyMapValue.create();
                }
            }
            // repeated field names get a numeric suffix on the alias
            int fieldAliasIndex = asInt(elvis(aliasIndexes.get(fieldName), 0));
            fieldAliasIndex++;
            aliasIndexes.put(fieldName, fieldAliasIndex);
            EntityValue aliasValue = ec.getEntity().makeValue("cyrono.entity.view.DbViewEntityAlias");
            aliasValue.set("dbViewEntityName", dbViewEntityName);
            // A field name used three times gets aliases amount, amount2 and amount3, since only
            // counts above 1 add a suffix.
            aliasValue.set("fieldAlias", fieldName + (fieldAliasIndex > 1 ? String.valueOf(fieldAliasIndex) : ""));
            aliasValue.set("entityAlias", memberValue.get("entityAlias"));
            aliasValue.set("fieldName", fieldName);
            // The function name is set only when given, leaving the alias as a plain field
            // otherwise.
            if (truth(functionName)) aliasValue.set("functionName", functionName);
            aliasValue.create();
        }
        // Runs once after all rows are created, not per row.
        invoke(ec.getEntity(), "clearEntityDefinitionFromCache", dbViewEntityName);
    }

    /**
     * Keeps only names containing serviceName, ignoring case, then paginates the list in place; a
     * missing or empty serviceName keeps every name.
     */
    public static void filterAndPaginateServiceNames(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object serviceName = ctx.get("serviceName");
        List<String> filteredServiceNames = (List<String>) ctx.get("filteredServiceNames");
        if (truth(serviceName)) {
            String needle = String.valueOf(serviceName).toUpperCase();
            Iterator<String> theIterator = filteredServiceNames.iterator();
            while (theIterator.hasNext()) {
                String curSn = theIterator.next();
                // Removal goes through the iterator, which changes the context list itself and
                // needs a list that supports remove.
                if (!curSn.toUpperCase().contains(needle)) theIterator.remove();
            }
        }
        // The list is looked up by its context key, so the filtered list must already be stored
        // under filteredServiceNames.
        CollectionUtilities.paginateList("filteredServiceNames", null, ctx);
    }

    /**
     * Calls serviceName synchronously with the whole context as parameters and stores the result
     * map as serviceResults.
     */
    public static void runService(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        ServiceCallSync call = ec.getService().sync().name(asString(ctx.get("serviceName"))).parameters(ctx);
        Map<String, Object> serviceResults = call.call();
        ctx.put("serviceResults", serviceResults);
        // Null or empty results skip the log and session steps; otherwise each entry is logged on
        // its own line, such as "==> orderId: 100".
        if (truth(serviceResults)) {
            StringBuilder sb = new StringBuilder("Service Run Results:\n");
            for (Map.Entry<String, Object> resultEntry : serviceResults.entrySet()) {
                Object value = resultEntry.getValue();
                sb.append("==> ").append(resultEntry.getKey()).append(": ")
                        .append(value == null ? "null" : value.toString()).append("\n");
            }
            ec.getLogger().info(sb.toString());
            Object webImpl = webImpl(ec);
            // Results go to the session only when a web implementation is available.
            if (webImpl != null) invoke(webImpl, "saveParametersToSession", serviceResults);
        }
    }

    /**
     * Gathers per-service statistics and executor state from the load runner and sends them as one
     * JSON object with executorInfo and serviceInfos.
     */
    public static void sendLoadRunnerInfo(ExecutionContext ec) {
        Object loadRunner = invoke(ec.getService(), "getLoadRunner");
        List<?> serviceInfos = (List<?>) getProperty(loadRunner, "serviceInfos");
        List<Map<String, Object>> serviceInfoList = new ArrayList<>();
        // A missing serviceInfos list yields an empty serviceInfos array rather than an error.
        int size = serviceInfos == null ? 0 : serviceInfos.size();
        for (int i = 0; i < size; i++) {
            Object serviceInfo = serviceInfos.get(i);
            Object totalTime = getProperty(serviceInfo, "totalTime");
            Object runCount = getProperty(serviceInfo, "runCount");
            Object lastRunTime = getProperty(serviceInfo, "lastRunTime");
            Object beginTime = getProperty(serviceInfo, "beginTime");
            // With runCount 20 and totalTime 5000 ms, totalTime / 1000 is 5 seconds and runs per
            // second is 4; zero or missing totalTime gives 0, which avoids dividing by zero.
            Object runsPerSecAvg = truth(totalTime) ? div(runCount, div(totalTime, 1000)) : 0;
            // lastRunTime minus beginTime is the wall time of the run; when they are equal the
            // rate is 0.
            Object timeSinceBegin = minus(lastRunTime, beginTime);
            Object runsPerSecTime = truth(timeSinceBegin) ? div(runCount, div(timeSinceBegin, 1000)) : 0;
            List<Map<String, Object>> timeBinList = null;
            Object rawBins = getProperty(serviceInfo, "timeBinList");
            if (rawBins != null) {
                timeBinList = new ArrayList<>();
                for (Object it : iterable(rawBins)) {
                    Object stats = getProperty(it, "artifactTypeStats");
                    // plus maps null counters to 0, so a missing statistic simply adds nothing to
                    // the totals.
                    Object findCountTotal = plus(plus(plus(getProperty(stats, "entityFindOneCount"),
                            getProperty(stats, "entityFindListCount")), getProperty(stats, "entityFindIteratorCount")),
                            getProperty(stats, "entityFindCountCount"));
                    Object findTimeTotal = plus(plus(plus(getProperty(stats, "entityFindOneTime"),
                            getProperty(stats, "entityFindListTime")), getProperty(stats, "entityFindIteratorTime")),
                            getProperty(stats, "entityFindCountTime"));
                    Object cudCountTotal = plus(plus(getProperty(stats, "entityCreateCount"),
                            getProperty(stats, "entityUpdateCount")), getProperty(stats, "entityDeleteCount"));
                    Object cudTimeTotal = plus(plus(getProperty(stats, "entityCreateTime"),
                            getProperty(stats, "entityUpdateTime")), getProperty(stats, "entityDeleteTime"));
                    Object binRunCount = getProperty(it, "runCount");
                    Object binTotalTime = getProperty(it, "totalTime");
                    Map<String, Object> bin = new LinkedHashMap<>();
                    bin.put("runCount", binRunCount);
                    bin.put("totalTime", binTotalTime);
                    // Per bin, with runCount 10 and totalTime 500 the average is 50 and the rate
                    // 10 / 0.5 = 20 per second; a zero denominator gives 0.
                    bin.put("timeAverage", truth(binRunCount) ? div(binTotalTime, binRunCount) : 0);
                    bin.put("runsPerSecAvg", truth(binTotalTime) ? div(binRunCount, div(binTotalTime, 1000)) : 0);
                    // entity times are in nanoseconds
                    bin.put("entityFindsPerSec", truth(findTimeTotal) ? div(findCountTotal, div(findTimeTotal, 1000000000L)) : 0);
                    // With cudCountTotal 4 and cudTimeTotal 2000000000, 2000000000 / 1000000000 is
                    // 2 seconds, giving 2 writes per second.
                    bin.put("entityWritePerSec", truth(cudTimeTotal) ? div(cudCountTotal, div(cudTimeTotal, 1000000000L)) : 0);
                    timeBinList.add(bin);
                }
            }
            // drop the last time bin
            if (truth(timeBinList)) timeBinList.remove(timeBinList.size() - 1);
            // The rows below copy raw runner values and add the derived averages and rates worked
            // out above.
            Object totalSquaredTime = getProperty(serviceInfo, "totalSquaredTime");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("serviceName", getProperty(serviceInfo, "serviceName"));
            row.put("parametersExpr", getProperty(serviceInfo, "parametersExpr"));
            row.put("targetThreads", getProperty(serviceInfo, "targetThreads"));
            // currentThreads is read through its get method, so its current value goes into the
            // row rather than the holder object.
            row.put("currentThreads", invoke(getProperty(serviceInfo, "currentThreads"), "get"));
            row.put("runDelayMs", getProperty(serviceInfo, "runDelayMs"));
            row.put("rampDelayMs", getProperty(serviceInfo, "rampDelayMs"));
            row.put("timeBinLength", getProperty(serviceInfo, "timeBinLength"));
            row.put("timeBinsKeep", getProperty(serviceInfo, "timeBinsKeep"));
            row.put("runCount", runCount);
            row.put("errorCount", getProperty(serviceInfo, "errorCount"));
            row.put("lastResult", getProperty(serviceInfo, "lastResult"));
            row.put("beginTime", beginTime);
            row.put("lastRunTime", lastRunTime);
            // lastRunTime is taken as epoch milliseconds; a missing value makes asLong throw.
            row.put("lastRunTimeStr", new Timestamp(asLong(lastRunTime)).toString());
            row.put("totalTime", totalTime);
            row.put("totalSquaredTime", totalSquaredTime);
            row.put("minTime", getProperty(serviceInfo, "minTime"));
            row.put("maxTime", getProperty(serviceInfo, "maxTime"));
            // With totalTime 5000 and runCount 20 the average time is 250; zero runs give 0.
            row.put("timeAverage", truth(runCount) ? div(totalTime, runCount) : 0);
            Object timeStdDev = null;
            // Needs at least two runs, since the formula divides by runCount minus 1.
            if (truth(totalSquaredTime) && asInt(runCount) > 1) {
                // sample standard deviation from the sum and the sum of squares
                Object inner = abs(minus(totalSquaredTime, div(times(totalTime, totalTime), runCount)));
                // For times 2 and 4, sum 6 and sum of squares 20 give |20 - 36 / 2| / 1 = 2, whose
                // square root 1.414 is returned as a double.
                timeStdDev = Math.sqrt(toBigDecimal(div(inner, minus(runCount, 1))).doubleValue());
            }
            row.put("timeStdDev", timeStdDev);
            row.put("runsPerSecAvg", runsPerSecAvg);
            row.put("runsPerSecTime", runsPerSecTime);
            // With runsPerSecTime 2 and runsPerSecAvg 4 this is 100 * 2 / 4 = 50.
            row.put("busyPercent", truth(runsPerSecAvg) ? div(times(100, runsPerSecTime), runsPerSecAvg) : 0);
            // The stats object is turned into a map so it can be serialized in the JSON response.
            row.put("typeStats", ObjectUtilities.objectToMap(getProperty(serviceInfo, "artifactTypeStats")));
            row.put("timeBinList", timeBinList);
            serviceInfoList.add(row);
        }
        // Every executor field is null when no executor exists, except executorExists and running,
        // which are then false.
        Object scheduledExecutor = getProperty(loadRunner, "scheduledExecutor");
        Map<String, Object> executorInfo = new LinkedHashMap<>();
        executorInfo.put("execIndex", invoke(getProperty(loadRunner, "execIndex"), "get"));
        // totalThreads is taken from the size of the executor queue.
        executorInfo.put("totalThreads", scheduledExecutor == null ? null : invoke(invoke(scheduledExecutor, "getQueue"), "size"));
        executorInfo.put("activeThreads", scheduledExecutor == null ? null : invoke(scheduledExecutor, "getActiveCount"));
        executorInfo.put("executorExists", truth(scheduledExecutor));
        // getProperty tries getX and then isX, so these flags come from is-style accessors;
        // running needs all three to be false.
        boolean running = scheduledExecutor != null && !truth(getProperty(scheduledExecutor, "shutdown"))
                && !truth(getProperty(scheduledExecutor, "terminated")) && !truth(getProperty(scheduledExecutor, "terminating"));
        executorInfo.put("running", running);
        executorInfo.put("shutdown", scheduledExecutor == null ? null : getProperty(scheduledExecutor, "shutdown"));
        executorInfo.put("terminated", scheduledExecutor == null ? null : getProperty(scheduledExecutor, "terminated"));
        executorInfo.put("terminating", scheduledExecutor == null ? null : getProperty(scheduledExecutor, "terminating"));
        Map<String, Object> runnerInfo = new LinkedHashMap<>();
        runnerInfo.put("executorInfo", executorInfo);
        runnerInfo.put("serviceInfos", serviceInfoList);
        // The whole map goes out as the JSON body of the response.
        ec.getWeb().sendJsonResponse(runnerInfo);
    }

    /**
     * Missing or zero settings fall back to 100, 5, 505, 2000 and 20 through asIntegerElvis;
     * targetThreads has no fallback, so a missing value makes asInt throw.
     */
    public static void setLoadRunnerServiceInfo(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object runner = invoke(ec.getService(), "getLoadRunner");
        invoke(runner, "setServiceInfo", asString(ctx.get("serviceName")), asString(ctx.get("parametersExpr")),
                asInt(ctx.get("targetThreads")), asIntegerElvis(ctx.get("runDelayMs"), 100),
                asIntegerElvis(ctx.get("runDelayVaryMs"), 5), asIntegerElvis(ctx.get("rampDelayMs"), 505),
                asIntegerElvis(ctx.get("timeBinLength"), 2000), asIntegerElvis(ctx.get("timeBinsKeep"), 20));
    }

    /**
     * Uses the concrete type directly when possible and otherwise looks up getWebImpl by name,
     * which throws if the context has no such method.
     */
    private static Object webImpl(ExecutionContext ec) {
        if (ec instanceof ExecutionContextImpl) return ((ExecutionContextImpl) ec).getWebImpl();
        return invoke(ec, "getWebImpl");
    }

    /**
     * Wraps the checked IOException so the writer can be passed inside the builder chain.
     */
    private static Writer uncheckedWriter(HttpServletResponse response) {
        try {
            return response.getWriter();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads arguments as name, value pairs in order; an odd count overruns the array. The linked
     * map keeps attributes in the order given.
     */
    private static Map<String, String> attributes(String... pairs) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put(pairs[i], pairs[i + 1]);
        return out;
    }

    /**
     * The separator goes only between values, so one value gives just that value and none gives
     * "".
     */
    private static String join(Iterable<?> values, String sep) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object value : values) {
            if (!first) sb.append(sep);
            first = false;
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Null becomes an empty list, arrays are copied into a list, and any other single object
     * becomes a one-element list, so callers can loop over anything.
     */
    private static Iterable<?> iterable(Object value) {
        if (value == null) return java.util.Collections.emptyList();
        if (value instanceof Iterable<?>) return (Iterable<?>) value;
        if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            List<Object> out = new ArrayList<>(len);
            for (int i = 0; i < len; i++) out.add(Array.get(value, i));
            return out;
        }
        return java.util.Collections.singletonList(value);
    }

    /**
     * Null stays null instead of becoming the text "null".
     */
    private static String asString(Object value) { return value == null ? null : String.valueOf(value); }
    // Groovy-style truthiness
    private static boolean truth(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof CharSequence) return ((CharSequence) value).length() > 0;
        if (value instanceof Collection<?>) return !((Collection<?>) value).isEmpty();
        if (value instanceof Map<?, ?>) return !((Map<?, ?>) value).isEmpty();
        if (value.getClass().isArray()) return Array.getLength(value) > 0;
        // Numbers compare as double, so 0, 0L and BigDecimal 0.00 are all false.
        if (value instanceof Number) return ((Number) value).doubleValue() != 0.0;
        return true;
    }
    /**
     * Falls back for every false-like value, not only null: 0, "" and empty collections all give
     * the fallback.
     */
    private static Object elvis(Object value, Object fallback) { return truth(value) ? value : fallback; }
    /**
     * Compares string forms, so the Integer 2 equals "2"; a null equals only another null.
     */
    private static boolean eq(Object left, Object right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return String.valueOf(left).equals(String.valueOf(right));
    }
    /**
     * Numbers are truncated, strings are parsed through BigDecimal so "2.7" gives 2, and null or
     * non-numeric text throws NumberFormatException.
     */
    private static int asInt(Object value) { return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(String.valueOf(value)).intValue(); }
    private static long asLong(Object value) { return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(String.valueOf(value)).longValue(); }
    /**
     * Both null and values that parse to 0 use the fallback: null gives the fallback, "0" the
     * fallback, "250" gives 250.
     */
    private static int asIntegerElvis(Object value, int fallback) { if (value == null) return fallback; int parsed = asInt(value); return parsed == 0 ? fallback : parsed; }
    /**
     * Numbers go through toString, so the Double 0.1 becomes exactly 0.1 rather than its binary
     * expansion.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) return (BigDecimal) value;
        if (value instanceof Number) return new BigDecimal(value.toString());
        return new BigDecimal(String.valueOf(value));
    }
    /**
     * Uses ten more decimal places than the larger input scale, rounding half up: 10 / 3 gives
     * 3.3333333333; a zero divisor throws ArithmeticException.
     */
    private static Object div(Object left, Object right) {
        BigDecimal l = toBigDecimal(left);
        BigDecimal r = toBigDecimal(right);
        int scale = 10 + Math.max(l.scale(), r.scale());
        return l.divide(r, scale, RoundingMode.HALF_UP);
    }
    /**
     * nvl turns a null operand into 0 for plus, minus and times, so sums over missing statistics
     * still work; div and abs have no such mapping.
     */
    private static Object plus(Object left, Object right) { return toBigDecimal(nvl(left)).add(toBigDecimal(nvl(right))); }
    private static Object minus(Object left, Object right) { return toBigDecimal(nvl(left)).subtract(toBigDecimal(nvl(right))); }
    private static Object times(Object left, Object right) { return toBigDecimal(nvl(left)).multiply(toBigDecimal(nvl(right))); }
    private static Object abs(Object value) { return toBigDecimal(value).abs(); }
    private static Object nvl(Object value) { return value == null ? 0 : value; }

    // reads a map entry, entity field, getter or field by name
    private static Object getProperty(Object target, String name) {
        if (target == null) return null;
        if (target instanceof Map<?, ?>) return ((Map<?, ?>) target).get(name);
        if (target instanceof EntityValue) return ((EntityValue) target).get(name);
        // Lookup order is map entry, entity field, getX, isX and then a declared field, and the
        // first kind found wins; names must be non-empty.
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter = findMethod(target.getClass(), "get" + cap, 0);
        if (getter == null) getter = findMethod(target.getClass(), "is" + cap, 0);
        if (getter != null) return invokeMethod(getter, target);
        Field field = findField(target.getClass(), name);
        if (field != null) {
            try {
                field.setAccessible(true);
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * A null target returns null, so chains such as invoke(invoke(a, ...), ...) stop at the first
     * null; an unknown method throws instead.
     */
    private static Object invoke(Object target, String name, Object... args) {
        if (target == null) return null;
        Method method = findMethod(target.getClass(), name, args.length);
        if (method == null) throw new RuntimeException("No signature of method: " + target.getClass().getName() + "." + name);
        return invokeMethod(method, target, args);
    }

    /**
     * Each argument is coerced to the declared parameter type before the call, and the method is
     * made accessible so non-public members can be reached.
     */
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
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null becomes the zero value for primitives; Numbers narrow to int or long, anything becomes
     * a String when one is expected, and other mismatches pass through unchanged for invoke to
     * reject.
     */
    private static Object coerce(Object value, Class<?> type) {
        if (value == null) return type.isPrimitive() ? defaultPrimitive(type) : null;
        if (type.isInstance(value)) return value;
        if ((type == int.class || type == Integer.class) && value instanceof Number) return ((Number) value).intValue();
        if ((type == long.class || type == Long.class) && value instanceof Number) return ((Number) value).longValue();
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) return (Boolean) value;
        if (type == String.class) return String.valueOf(value);
        return value;
    }

    /**
     * Gives the zero value of each primitive type, so a null argument can fill a primitive
     * parameter.
     */
    private static Object defaultPrimitive(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0.0d;
        if (type == float.class) return 0.0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        return null;
    }

    /**
     * Matches by name and parameter count only, checking each class's declared methods, then its
     * interfaces, then its superclass; parameter types are not compared.
     */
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

    /**
     * Walks superclasses but not interfaces and returns the field of the nearest class declaring
     * that name.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            try {
                return cur.getDeclaredField(name);
            } catch (NoSuchFieldException ignore) {
                // try the superclass
            }
        }
        return null;
    }
}
