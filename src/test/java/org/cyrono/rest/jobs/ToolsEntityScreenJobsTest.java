/*
 * Renders tool screens through the screen render API in text mode as admin and checks the content,
 * headers and side effects each screen leaves in the database or on disk. render() appends its
 * argument to screenPath unencoded, so '&' segments become separate query parameters. Callers
 * therefore encode values with enc() and write '#' as %23. postBody() goes around RestTestServer
 * to send a raw body with a chosen content type, for form posts and multipart uploads. Tests share
 * one database, so they seed rows with TE ids.
 */
package org.cyrono.rest.jobs;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.junit.jupiter.api.Assertions.*;

/**
 * On the started program: the tools screens of ToolsAutoServiceScreenJava (auto find/edit
 * screens, status flow, service list, load runner, database views) and of ToolsEntityScreenJava (ECA rules, record
 * JSON, table statistics, SQL scripts, data export, import and diff, snapshots), each rendered through the screen API.
 */
class ToolsEntityScreenJobsTest {

    /**
     * E.g. "tools/StatusFlow&statusTypeId=OrderHeader" becomes screenPath=tools/StatusFlow plus a
     * separate statusTypeId parameter.
     */
    private static Response render(String pathAndQuery) {
        return get("/api/v1/screens/render?renderMode=text&screenPath=" + pathAndQuery, adminToken());
    }

    /**
     * Same as render() but with extra request headers; the data import test uses it to send back a
     * session cookie.
     */
    private static Response render(String pathAndQuery, Map<String, String> headers) {
        return RestTestServer.send("GET", "/api/v1/screens/render?renderMode=text&screenPath=" + pathAndQuery, null,
                adminToken(), headers);
    }

    /**
     * Asserts 200 first, so a failed render reports its body instead of an empty content string.
     */
    private static String content(Response response) {
        assertEquals(200, response.status(), response.body());
        return response.data().path("content").asText();
    }

    /**
     * Form encoding, so spaces become '+', which both the query string and a form-urlencoded body
     * read back as spaces.
     */
    private static String enc(String text) { return URLEncoder.encode(text, StandardCharsets.UTF_8); }

    /**
     * Builds the request by hand so the body goes out as raw bytes; the bearer header is set
     * explicitly because RestTestServer is bypassed.
     */
    private static HttpResponse<String> postBody(String screenPath, String contentType, byte[] body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(RestTestServer.baseUrl()
                        + "/api/v1/screens/render?renderMode=text&screenPath=" + screenPath))
                .header("Authorization", "Bearer " + adminToken()).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    // ========== ToolsAutoServiceScreenJava ==========

    @Test
    void autoFindAnswersItsFormsAsAScreenFileOfTheEntity() {
        // The file name is "Find" plus the entity's last name part, here FindStatusType.xml.
        Response xml = render("tools/AutoScreen/AutoFind/formXml&aen=cyrono.basic.StatusType");
        assertEquals(200, xml.status(), xml.body());
        assertEquals("attachment; filename=\"FindStatusType.xml\"", xml.headers().firstValue("Content-Disposition").orElse(""));
        assertTrue(xml.body().contains("<entity-find entity-name=\"cyrono.basic.StatusType\" list=\"entityValueList\">"), xml.body());
        // Asserts exact newlines and indentation, so any change to the generated XML's layout
        // fails this test.
        assertTrue(xml.body().contains("<form-single name=\"FindEntityValue\">\n            <field name=\"statusTypeId\">\n"
                + "                <default-field>\n                    <text-find/>"), xml.body());
    }

    @Test
    void autoEditMasterAnswersItsFormAndExportsTheRecord() {
        Response xml = render("tools/AutoScreen/AutoEditMaster/formXml&aen=cyrono.basic.StatusType");
        assertEquals("attachment; filename=\"EditStatusType.xml\"", xml.headers().firstValue("Content-Disposition").orElse(""));
        assertTrue(xml.body().contains("<service-call name=\"update#cyrono.basic.StatusType\"/>"), xml.body());
        assertTrue(xml.body().contains("<form-single name=\"UpdateMasterEntityValue\">"), xml.body());

        // Exports the single Payment record; the file name joins the entity name and the key
        // value, and the JSON is an array of one row.
        Response export = render("tools/AutoScreen/AutoEditMaster/export&aen=cyrono.basic.StatusType&statusTypeId=Payment"
                + "&output=browser&fileType=JSON");
        assertEquals(200, export.status(), export.body());
        assertTrue(export.headers().firstValue("Content-Disposition").orElse("").contains("StatusType_Payment.json"), export.headers().toString());
        assertEquals("Payment", export.json().path(0).path("statusTypeId").asText(), export.body());
        assertEquals(1, export.json().size(), export.body());
    }

    @Test
    void autoEditDetailAnswersTheDetailFormsOfTheMaster() {
        Response xml = render("tools/AutoScreen/AutoEditDetail/formXml&aen=cyrono.basic.StatusType&den=cyrono.basic.StatusItem");
        assertEquals("attachment; filename=\"StatusTypeStatusItems.xml\"", xml.headers().firstValue("Content-Disposition").orElse(""));
        assertTrue(xml.body().contains("<service-call name=\"create#cyrono.basic.StatusItem\"/>"), xml.body());
        assertTrue(xml.body().contains("<form-list name=\"ListEntityValue\" list=\"entityValueList\">"), xml.body());
    }

    @Test
    void statusFlowDrawsTheItemsAndTransitionsAsAStateDiagram() {
        // The diagram starts with the items of the requested type in sequence order, with
        // transitions labelled by name, and leaves out items of other types such as PmntProposed.
        String mermaid = content(render("tools/StatusFlow&statusTypeId=OrderHeader&statusFlowId=Default"));
        assertTrue(mermaid.startsWith("stateDiagram-v2\n    OrderCreated: Created (10)\n    OrderOpen: Open (20)\n"), mermaid);
        assertTrue(mermaid.contains("    OrderCreated --> OrderPlaced: Place\n"), mermaid);
        assertFalse(mermaid.contains("PmntProposed:"), mermaid);
    }

    @Test
    void serviceListKeepsTheNamesHoldingTheFilter() {
        // The filter matches without regard to case: "screenservices.RENDER" keeps
        // org.cyrono.impl.ScreenServices.render#ScheduledScreen.
        String names = content(render("tools/AutoService&serviceName=screenservices.RENDER"));
        assertTrue(names.contains("[org.cyrono.impl.ScreenServices.render#ScheduledScreen]"), names);
    }

    @Test
    void loadRunnerTakesAServiceAndAnswersItsSettings() {
        // '#' in the service name is sent as %23; this call only stores the settings and does not
        // start the runner, so executorInfo reports it as not running.
        assertEquals(200, render("tools/LoadRunner/setServiceInfo&serviceName=org.cyrono.impl.ScreenServices.render%23ScheduledScreen"
                + "&targetThreads=2&runDelayMs=0").status());
        Response info = render("tools/LoadRunner/info");
        assertEquals(200, info.status(), info.body());
        assertFalse(info.json().path("executorInfo").path("running").asBoolean(), info.body());
        String services = info.json().path("serviceInfos").toString();
        assertTrue(services.contains("\"serviceName\":\"org.cyrono.impl.ScreenServices.render#ScheduledScreen\",\"parametersExpr\":null,"
                + "\"targetThreads\":2,\"currentThreads\":0,\"runDelayMs\":100,\"rampDelayMs\":505"), services);
    }

    @Test
    void dbViewGetsTheMasterFieldsAndTheFieldsOfARelatedEntity() {
        String token = adminToken();
        // Seeds a party, its person row and a view member with alias MASTER, which setMasterFields
        // needs to resolve fields against.
        assertEquals(201, post("/api/v1/entities/mantle.party.Party", Map.of("partyId", "TE-P1", "partyTypeEnumId", "PtyPerson"), token).status());
        assertEquals(201, post("/api/v1/entities/mantle.party.Person", Map.of("partyId", "TE-P1", "firstName", "Ann"), token).status());
        assertEquals(201, post("/api/v1/entities/cyrono.entity.view.DbViewEntityMember", Map.of("dbViewEntityName", "TePersonView",
                "entityAlias", "MASTER", "entityName", "mantle.party.Person"), token).status());

        // Indexed parameters pair a view name with a field: field_0 names a field of the master
        // entity in full, and field_1 reaches a related entity through the relationship name
        // Party.
        Response set = render("tools/DbView/setMasterFields&dbViewEntityName=TePersonView&dbViewEntityName_0=TePersonView"
                + "&field_0=mantle.party.Person.firstName&dbViewEntityName_1=TePersonView&field_1=Party.partyTypeEnumId");
        assertEquals(200, set.status(), set.body());
        String rows = content(render("tools/DbView&dbViewEntityName=TePersonView"));
        assertTrue(rows.contains("firstName=Ann") && rows.contains("partyTypeEnumId=PtyPerson"), rows);

        // An unknown relationship name is reported in the response body; the status is not
        // asserted.
        Response unknown = render("tools/DbView/setMasterFields&dbViewEntityName=TePersonView&dbViewEntityName_0=TePersonView"
                + "&field_0=NoSuchRel.x");
        assertTrue(unknown.body().contains("No relationship definition found for name NoSuchRel"), unknown.body());
    }

    // ========== ToolsEntityScreenJava ==========

    @Test
    void entityDetailListsTheEntityEcaRules() {
        // The rule list starts with the entity's EECA line, naming its source file, and is
        // followed by an empty "[]" line.
        String rules = content(render("tools/EntityDetail&selectedEntity=mantle.order.OrderItem"));
        assertTrue(rules.startsWith("[EECA mantle.order.OrderItem ("), rules);
        assertTrue(rules.contains("OrderEntities.eecas.xml)]\n[]"), rules);
    }

    @Test
    void entityRecordShowsTheRecordAsPlainJson() {
        String json = content(render("tools/EntityRecord&selectedEntity=cyrono.basic.StatusType&statusTypeId=Payment"));
        // Pretty-printed with four-space indentation, with statusTypeId first.
        assertTrue(json.startsWith("{\n    \"statusTypeId\": \"Payment\",\n    \"description\": \"Payment\","), json);
    }

    @Test
    void tableStatsCountTheRowsOfEachTable() {
        String all = content(render("tools/TableStats"));
        // Each line is the entity name, a tab and its row count; the "empty" view keeps only
        // tables with 0 rows, so StatusType, which has rows, is missing.
        assertTrue(all.contains("\ncyrono.basic.StatusType\t9\n"), all);
        String empty = content(render("tools/TableStats&viewOption=empty"));
        assertFalse(empty.contains("cyrono.basic.StatusType\t"), empty);
        assertTrue(empty.contains("\t0\n"), empty);
    }

    @Test
    void sqlScriptRunsEachStatementOfTheBodyAndReportsTheFailingOne() throws Exception {
        // Five statements split at ';': the CREATE alters 0 rows, each INSERT 1, the UPDATE 2, and
        // the DROP of a missing table gives an H2 syntax exception, which is listed in place of a
        // count.
        String script = "CREATE TABLE TE_SCRIPT (A INT); INSERT INTO TE_SCRIPT VALUES (1); INSERT INTO TE_SCRIPT VALUES (2); "
                + "UPDATE TE_SCRIPT SET A = 3; DROP TABLE TE_NO_SUCH";
        // Sent as a form body, so the script travels in the POST body instead of the query.
        HttpResponse<String> run = postBody("tools/SqlScript", "application/x-www-form-urlencoded",
                ("sql=" + enc(script)).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, run.statusCode(), run.body());
        assertTrue(run.body().contains("[Query altered 0 rows., Query altered 1 rows., Query altered 1 rows., Query altered 2 rows., "
                + "org.h2.jdbc.JdbcSQLSyntaxErrorException"), run.body());

        // The same screen also reads sql from the query, and a DROP leaves the content as the text
        // "null".
        String fromQuery = content(render("tools/SqlScript&sql=" + enc("DROP TABLE TE_SCRIPT")));
        assertEquals("null", fromQuery.strip());
    }

    @Test
    void dataExportWritesTheRecordsAndTheTablesChangelog() throws Exception {
        Response json = render("tools/DataExport/export&entityNames=cyrono.basic.StatusType&fileType=JSON&output=browser");
        assertEquals(200, json.status(), json.body());
        assertTrue(json.headers().firstValue("Content-Type").orElse("").startsWith("application/json"), json.headers().toString());
        // 9 records, the same count TableStats reports for StatusType.
        assertEquals(9, json.json().size(), json.body());
        // The test reads back a file that the server writes to the path it was given, so the
        // server must see the same file system as the test.
        Path file = Files.createTempFile("data-export", ".xml");
        Response toFile = render("tools/DataExport/export&entityNames=cyrono.basic.StatusType&fileType=XML&output=file&path="
                + enc(file.toString()));
        assertEquals(200, toFile.status(), toFile.body());
        assertTrue(Files.readString(file).contains("<cyrono.basic.StatusType "), file.toString());

        // An unknown name in the comma-separated list is reported in the body.
        Response unknown = render("tools/DataExport/export&entityNames=cyrono.basic.StatusType,TeNoSuch&output=browser");
        assertTrue(unknown.body().contains("Could not find entity with name TeNoSuch"), unknown.body());

        // The pattern matches names ending in ".StatusType", so STATUS_TYPE is created but
        // STATUS_ITEM is not.
        Response changelog = render("tools/DataExport/liquibaseInit&filterRegexp=" + enc(".*\\.StatusType"));
        assertTrue(changelog.body().contains("<createTable tableName=\"STATUS_TYPE\">"), changelog.body());
        assertFalse(changelog.body().contains("STATUS_ITEM"), changelog.body());
    }

    @Test
    void dataImportLoadsTheRecordsAndShowsItsMessagesOnce() {
        Response load = render("tools/DataImport/load&xmlText=" + enc("<entity-facade-xml><cyrono.basic.Uom uomId=\"TE_UOM\" "
                + "description=\"Imported\"/></entity-facade-xml>"));
        assertEquals(200, load.status(), load.body());
        assertEquals("[\"Loaded 1 records from [XML Text Box]\"]", load.data().path("messages").toString());
        assertEquals("Imported", get("/api/v1/entities/cyrono.basic.Uom/TE_UOM", adminToken()).data().path("description").asText());

        // Keeps only the cookie's name=value part. The next render shows the load message held in
        // the session, and the render after that shows "null", so the message is shown once and
        // then cleared.
        String cookie = load.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
        assertEquals("[Loaded 1 records from xml text]", content(render("tools/DataImport", Map.of("Cookie", cookie))).strip());
        assertEquals("null", content(render("tools/DataImport", Map.of("Cookie", cookie))).strip());
    }

    @Test
    void dataDiffShowsTheDifferencesAndStoresTheChosenRows() {
        String token = adminToken();
        assertEquals(201, post("/api/v1/entities/cyrono.basic.Uom", Map.of("uomId", "TE_DIFF", "description", "Old"), token).status());
        String diff = content(render("tools/DataDiff&xmlText=" + enc("<entity-facade-xml><cyrono.basic.Uom uomId=\"TE_DIFF\" "
                + "description=\"New\"/><cyrono.basic.Uom uomId=\"TE_DIFF2\" description=\"Added\"/></entity-facade-xml>")));
        assertTrue(diff.startsWith("[Checked "), diff);
        assertTrue(diff.contains("cyrono.basic.Uom\t{uomId=TE_DIFF}\tdescription\tNew\tOld\n"), diff);
        assertTrue(diff.contains("cyrono.basic.Uom\t{uomId=TE_DIFF2}\t\t\t\n"), diff);

        // rowOps is a comma-separated list of URL-safe Base64 JSON operations: one sets a field on
        // an existing row and one creates a row from createValues. Together they give the single
        // message "Updated 2 fields".
        String update = Base64.getUrlEncoder().encodeToString(
                "{\"entity\":\"cyrono.basic.Uom\",\"pk\":{\"uomId\":\"TE_DIFF\"},\"field\":\"description\",\"value\":\"New\"}".getBytes(StandardCharsets.UTF_8));
        String create = Base64.getUrlEncoder().encodeToString(("{\"entity\":\"cyrono.basic.Uom\",\"pk\":{\"uomId\":\"TE_DIFF2\"},"
                + "\"createValues\":{\"description\":\"Added\"}}").getBytes(StandardCharsets.UTF_8));
        Response store = render("tools/DataDiff/storeRows&rowOps=" + enc(update + "," + create));
        assertEquals("[\"Updated 2 fields\"]", store.data().path("messages").toString(), store.body());
        assertEquals("New", get("/api/v1/entities/cyrono.basic.Uom/TE_DIFF", token).data().path("description").asText());
        assertEquals("Added", get("/api/v1/entities/cyrono.basic.Uom/TE_DIFF2", token).data().path("description").asText());
    }

    @Test
    void snapshotsTakeAnUploadedZipOnceAndListIt() throws Exception {
        // nanoTime makes the name unlikely to match a file left by an earlier run.
        String name = "te-snapshot-" + System.nanoTime() + ".zip";
        String boundary = "TeBoundary";
        // A hand-built multipart body with CRLF line ends and one part named snapshotFile; its
        // content is plain text, not a real zip.
        byte[] body = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"snapshotFile\"; filename=\"" + name
                + "\"\r\nContent-Type: application/zip\r\n\r\nPK-zip-bytes\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // A path relative to the working directory, which only matches the server's upload target
        // if both run from the same directory.
        Path stored = Paths.get("runtime", "db", "snapshot", name);
        try {
            assertEquals(200, postBody("tools/Snapshots/upload", "multipart/form-data; boundary=" + boundary, body).statusCode());
            assertEquals("PK-zip-bytes", Files.readString(stored));
            HttpResponse<String> again = postBody("tools/Snapshots/upload", "multipart/form-data; boundary=" + boundary, body);
            assertTrue(again.body().contains("File " + name + " already exists"), again.body());
            assertTrue(content(render("tools/Snapshots")).contains(name), name);
        } finally {
            Files.deleteIfExists(stored);
        }
        // The export is asserted to report a missing service job in its body.
        Response export = render("tools/Snapshots/export&fileType=XML");
        assertTrue(export.body().contains("No service job found with name ExportEntityDataSnapshot"), export.body());
    }
}
