package org.cyrono.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ElasticFacade;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import search.SearchClusterStub;

/** Search jobs through the service facade against the search cluster stand-in (stubs/search). */
class SearchClusterStandInTest {
    static SearchClusterStub cluster;
    static ExecutionContextFactoryImpl ecfi;
    /**
     * Holds any elastic_url that was set before the class ran, or null, so stop() can restore the
     * setting that other clients in the JVM rely on.
     */
    static String previousUrl;

    @BeforeAll
    static void start() throws Exception {
        cluster = SearchClusterStub.start(0);
        previousUrl = System.getProperty("elastic_url");
        System.setProperty("elastic_url", cluster.url());
        System.setProperty("entity_ds_url", "jdbc:h2:mem:search_stand_in_test;DB_CLOSE_DELAY=-1");
        System.clearProperty("cyrono.components");
        System.clearProperty("cyrono.conf");
        ecfi = new ExecutionContextFactoryImpl(new File("runtime").getAbsolutePath(), null);
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        // The factory goes down first, so its search client stops before the cluster it talks to.
        cluster.stop();
        // The started program's own setting (RestTestServer) goes back for its clients.
        if (previousUrl == null) System.clearProperty("elastic_url"); else System.setProperty("elastic_url", previousUrl);
        System.clearProperty("entity_ds_url");
    }

    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    /**
     * Pairs alternate name and value. Any error message left in the context fails the test, with
     * the errors string as the failure text.
     */
    private static Map<String, Object> call(String name, Object... pairs) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) parameters.put((String) pairs[i], pairs[i + 1]);
        Map<String, Object> out = ecfi.getEci().getService().sync().name(name).parameters(parameters).call();
        assertFalse(ecfi.getEci().getMessage().hasError(), ecfi.getEci().getMessage().getErrorsString());
        return out;
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void dataDocumentsIndexedFromTheEntitiesAreFoundByQueryString() {
        var entity = ecfi.getEci().getEntity();
        entity.makeValue("mantle.party.Party").setAll(Map.of("partyId", "SP1", "partyTypeEnumId", "PtyOrganization", "partyName", "Acme Tools", "comments", "preferred supplier")).create();
        entity.makeValue("mantle.party.Party").setAll(Map.of("partyId", "SP2", "partyTypeEnumId", "PtyPerson", "partyName", "Ann Baker", "comments", "walk-in customer")).create();
        // Two organisations mention "supplier", but only the third mentions "hold", so the query
        // below can tell them apart.
        entity.makeValue("mantle.party.Party").setAll(Map.of("partyId", "SP3", "partyTypeEnumId", "PtyOrganization", "partyName", "Baker Supplies", "comments", "supplier on hold")).create();
        entity.makeValue("cyrono.entity.document.DataDocument").setAll(Map.of("dataDocumentId", "MantleParty", "primaryEntityName", "mantle.party.Party")).create();
        String[] fields = {"partyId", "partyTypeEnumId", "partyName", "comments"};
        for (int i = 0; i < fields.length; i++)
            entity.makeValue("cyrono.entity.document.DataDocumentField").setAll(Map.of("dataDocumentId", "MantleParty", "fieldSeqId", "0" + i, "fieldPath", fields[i])).create();

        // Builds the documents from the current Party rows using the MantleParty definition.
        List<Map> documents = entity.getDataDocuments("MantleParty", null, null, null);
        ElasticFacade.ElasticClient client = ecfi.getEci().getElastic().getDefault();
        // The index mapping is checked before the bulk write, so the documents go into an index
        // already set up for this document type.
        client.verifyDataDocumentIndexes(documents);
        client.bulkIndexDataDocument(documents);
        // The raw get returns a hit map whose _source holds the indexed fields.
        assertEquals("Ann Baker", ((Map) ((Map) client.get("mantle_party", "SP2")).get("_source")).get("partyName"));

        Map<String, Object> out = call("org.cyrono.search.SearchServices.search#DataDocuments", "documentType", "MantleParty",
                "queryString", "supplier AND partyTypeEnumId:PtyOrganization AND NOT hold");
        List<Map<String, Object>> found = (List<Map<String, Object>>) out.get("documentList");
        assertEquals(List.of("SP1"), ids(found));
        assertEquals("mantle_party", found.get(0).get("_index"));

        out = call("org.cyrono.search.SearchServices.search#DataDocuments", "documentType", "MantleParty",
                "queryString", "bak*", "pageSize", 1, "pageIndex", 1);
        assertEquals(2L, ((Number) out.get("documentListCount")).longValue());
        assertEquals(1, ((List<?>) out.get("documentList")).size());
        assertEquals(1L, ((Number) out.get("documentListPageMaxIndex")).longValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    void priceHistoryAggregatesTheMatchingOrderItemsPerProduct() {
        // The dates are set relative to now, so the ten-day window used below always includes some
        // items and leaves out others.
        long day = 86_400_000L, now = System.currentTimeMillis();
        List<Map> items = new ArrayList<>();
        items.add(item("I1", "WIDGET", "OrderCompleted", 2, 10, now - 3 * day));
        items.add(item("I2", "WIDGET", "OrderPlaced", 1, 13, now - 2 * day));
        items.add(item("I3", "WIDGET", "OrderCancelled", 5, 1, now - day));
        items.add(item("I4", "GADGET", "OrderPlaced", 4, 2.5, now - day));
        // This item is 40 days old, outside the ten-day fromDate, so its quantity of 9 and unit
        // price of 99 must not count.
        items.add(item("I5", "WIDGET", "OrderPlaced", 9, 99, now - 40 * day));
        // Each map carries its own _index and _id, so the bulk call writes them to price_items
        // without a DataDocument definition.
        ecfi.getEci().getElastic().getDefault().bulkIndexDataDocument(items);

        Map<String, Object> out = call("mantle.product.InventoryReportServices.price#History", "indexName", "price_items",
                "productIdList", List.of("WIDGET", "GADGET"), "fromDate", new Timestamp(now - 10 * day));
        Map<String, Map<String, Object>> info = (Map<String, Map<String, Object>>) out.get("infoByProductId");
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) info.get("WIDGET").get("orderQuantitySum")));
        // Only I1 and I2 count for WIDGET. I3 is cancelled and I5 is too old. That gives 2×10 +
        // 1×13 = 33, and 33 / 3 = 11.00 for the average.
        assertEquals(0, new BigDecimal("33").compareTo((BigDecimal) info.get("WIDGET").get("weightedAmountSum")));
        assertEquals(new BigDecimal("11.00"), info.get("WIDGET").get("weightedAmountAvg"));
        // The maximum is 13 from I2. The 99 from I5 is not counted because of its date.
        assertEquals(13.0, ((Number) info.get("WIDGET").get("unitAmountMax")).doubleValue());
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) info.get("GADGET").get("orderQuantitySum")));
    }

    /**
     * Builds one index document. orderItemTotal is quantity times unit price, which is 20 for I1.
     */
    private static Map<String, Object> item(String id, String productId, String status, double quantity, double unitAmount, long placed) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("_index", "price_items");
        doc.put("_id", id);
        doc.put("productId", productId);
        doc.put("partStatusId", status);
        doc.put("orderQuantity", quantity);
        doc.put("unitAmount", unitAmount);
        doc.put("orderItemTotal", quantity * unitAmount);
        doc.put("placedDate", new Timestamp(placed));
        return doc;
    }

    /**
     * Keeps the order of the documents, so the assertion on the list also checks the order of the
     * results.
     */
    private static List<Object> ids(List<Map<String, Object>> documents) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> d : documents) ids.add(d.get("_id"));
        return ids;
    }
}
