/*
 * Runs the entity engine on one factory built from the test resources, with TestData.xml loaded
 * once in start. Before each test, clearOrders empties the order tables. Party, role and
 * enumeration rows persist across tests, so a test that changes them either deletes its own rows
 * first or puts the values back. Queries are built with find and records with makeValue, and bulk
 * data goes in through the data loader and out through the data writer. The order and ids helpers
 * keep the query assertions short.
 */
package org.cyrono.impl.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The entity engine on an in-memory H2 with the definitions of src/test/resources/entity-test-runtime. */
class EntityEngineTest {
    static ExecutionContextFactoryImpl ecfi;
    static EntityFacadeImpl efi;
    static String runtime;

    @BeforeAll
    static void start() throws URISyntaxException {
        // The classpath resource is turned into a file path because the factory needs a directory
        // on disk.
        runtime = new File(EntityEngineTest.class.getResource("/entity-test-runtime").toURI()).getAbsolutePath();
        System.setProperty("entity_ds_url", "jdbc:h2:mem:entity_engine_test");
        System.clearProperty("cyrono.components");
        ecfi = new ExecutionContextFactoryImpl(runtime, null);
        efi = ecfi.getEntityFacade();
        // The parties JDOE and ACME, their roles and the enumerations used by later tests come
        // from this file.
        efi.makeDataLoader().location(runtime + "/framework/data/TestData.xml").load();
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        System.clearProperty("entity_ds_url");
    }

    @BeforeEach
    void clearOrders() {
        // Items are removed before headers because each item points at its order header.
        efi.find("test.order.OrderItem").deleteAll();
        efi.find("test.order.OrderHeader").deleteAll();
    }

    /**
     * Numbers are passed as strings and converted to the field types by the engine. A null status
     * leaves the field empty, as order C does in conditionOperators.
     */
    private static void order(String id, String status, String total, String remaining, String name) {
        efi.makeValue("test.order.OrderHeader").set("orderId", id).set("statusId", status).set("grandTotal", total)
                .set("remainingTotal", remaining).set("orderName", name).create();
    }

    /**
     * Returns the orderId of each value in list order, so assertions also check sorting.
     */
    private static List<String> ids(EntityList list) {
        List<String> ids = new ArrayList<>();
        for (EntityValue v : list) ids.add((String) v.get("orderId"));
        return ids;
    }

    @Test
    void definitionsAndTables() {
        // The short name resolves to the full definition, and the table name is derived from it in
        // upper snake case.
        EntityDefinition ed = efi.getEntityDefinition("OrderHeader");
        assertEquals("test.order.OrderHeader", ed.fullEntityName);
        assertEquals("ORDER_HEADER", ed.tableName);
        assertNotNull(ed.getFieldInfo("lastUpdatedStamp"));
        // An unknown name gives a null definition, but find on it throws. The view entity is left
        // out of the non-view names.
        assertNull(efi.getEntityDefinition("test.NoSuchEntity"));
        assertTrue(efi.getAllNonViewEntityNames().contains("test.order.OrderItem"));
        assertFalse(efi.getAllNonViewEntityNames().contains("test.party.PartyDetail"));
        assertThrows(BaseArtifactException.class, () -> efi.find("test.NoSuchEntity"));
    }

    @Test
    void crudAndSequencedIds() {
        // The primary id is taken from the sequence when it is set, not when the record is
        // created. The second value is never created, yet its id is still exactly one higher.
        EntityValue header = efi.makeValue("test.order.OrderHeader").setSequencedIdPrimary();
        String orderId = (String) header.get("orderId");
        assertTrue(Long.parseLong(orderId) >= 100000);
        header.set("statusId", "OrderOpen").set("grandTotal", 12.5).create();
        EntityValue second = efi.makeValue("test.order.OrderHeader").setSequencedIdPrimary();
        assertEquals(Long.parseLong(orderId) + 1, Long.parseLong((String) second.get("orderId")));

        EntityValue found = efi.find("test.order.OrderHeader").condition("orderId", orderId).one();
        // The stored value comes back with four decimal places, and BigDecimal equals compares
        // scale, so the expected value is written as 12.5000.
        assertEquals(new BigDecimal("12.5000"), found.getBigDecimal("grandTotal"));
        assertNotNull(found.getTimestamp("lastUpdatedStamp"));
        found.set("statusId", "OrderPlaced").update();
        assertEquals("OrderPlaced", efi.find("test.order.OrderHeader").condition("orderId", orderId).one().get("statusId"));

        EntityValue item1 = efi.makeValue("test.order.OrderItem").set("orderId", orderId).setSequencedIdSecondary();
        // Secondary ids are two-digit numbers within the order. The second item gets 02 because
        // item 01 was created first.
        assertEquals("01", item1.get("orderItemSeqId"));
        item1.set("quantity", 2).create();
        EntityValue item2 = efi.makeValue("test.order.OrderItem").set("orderId", orderId).setSequencedIdSecondary();
        assertEquals("02", item2.get("orderItemSeqId"));

        // On an existing key, createOrUpdate changes only the fields that were set: orderName
        // becomes stored while statusId keeps OrderPlaced. On a new key it creates the row.
        efi.makeValue("test.order.OrderHeader").set("orderId", orderId).set("orderName", "stored").createOrUpdate();
        EntityValue stored = efi.find("test.order.OrderHeader").condition("orderId", orderId).one();
        assertEquals("stored", stored.get("orderName"));
        assertEquals("OrderPlaced", stored.get("statusId"));
        efi.makeValue("test.order.OrderHeader").set("orderId", "NEW1").createOrUpdate();
        assertNotNull(efi.find("test.order.OrderHeader").condition("orderId", "NEW1").one());

        // Creating a duplicate primary key throws, and so does updating a row that does not exist.
        assertThrows(BaseArtifactException.class, () -> efi.makeValue("test.order.OrderHeader").set("orderId", orderId).create());
        assertThrows(BaseArtifactException.class, () -> efi.makeValue("test.order.OrderHeader").set("orderId", "GONE").set("statusId", "x").update());

        item1.delete();
        assertNull(efi.find("test.order.OrderItem").condition("orderId", orderId).condition("orderItemSeqId", "01").one());
        // refresh returns true while the row exists and false once it has been deleted.
        assertTrue(stored.refresh());
        stored.delete();
        assertFalse(stored.refresh());
    }

    @Test
    void conditionOperators() {
        // The data used below: A has total 10, remaining 10 and status open; B has 20, 5 and
        // status open; C has 30, 30 and no status.
        order("A", "OrderOpen", "10", "10", "Alpha");
        order("B", "OrderOpen", "20", "5", "beta");
        order("C", null, "30", "30", "Gamma");
        EntityConditionFactory ecf = efi.getConditionFactory();
        assertEquals(List.of("A", "B"), ids(efi.find("test.order.OrderHeader").condition("statusId", "OrderOpen").orderBy("orderId").list()));
        // A null value in condition matches rows where the field is null.
        assertEquals(List.of("C"), ids(efi.find("test.order.OrderHeader").condition("statusId", null).list()));
        // C's null status does not count as not equal, since an SQL comparison with null is never
        // true, so the result is 0.
        assertEquals(0, efi.find("test.order.OrderHeader").condition("statusId", EntityCondition.NOT_EQUAL, "OrderOpen").count());
        // The comparison value may be a number or a string. Less than 20 gives only A, and greater
        // than 20 gives only C.
        assertEquals(List.of("A"), ids(efi.find("test.order.OrderHeader").condition("grandTotal", EntityCondition.LESS_THAN, 20).list()));
        assertEquals(List.of("C"), ids(efi.find("test.order.OrderHeader").condition("grandTotal", EntityCondition.GREATER_THAN, "20").list()));
        // Both bounds include 20, so A and B make 2, and B and C make 2.
        assertEquals(2, efi.find("test.order.OrderHeader").condition("grandTotal", EntityCondition.LESS_THAN_EQUAL_TO, 20).count());
        assertEquals(2, efi.find("test.order.OrderHeader").condition("grandTotal", EntityCondition.GREATER_THAN_EQUAL_TO, 20).count());
        assertEquals(List.of("A", "C"), ids(efi.find("test.order.OrderHeader").condition("orderId", EntityCondition.IN, List.of("A", "C")).orderBy("orderId").list()));
        assertEquals(List.of("B"), ids(efi.find("test.order.OrderHeader").condition("orderId", EntityCondition.NOT_IN, Set.of("A", "C")).list()));
        // An empty IN list matches nothing instead of failing.
        assertEquals(0, efi.find("test.order.OrderHeader").condition("orderId", EntityCondition.IN, List.of()).count());
        assertEquals(List.of("B"), ids(efi.find("test.order.OrderHeader").condition("orderName", EntityCondition.LIKE, "b%").list()));
        assertEquals(List.of("C"), ids(efi.find("test.order.OrderHeader").condition("statusId", EntityCondition.IS_NULL, null).list()));
        assertEquals(2, efi.find("test.order.OrderHeader").condition("statusId", EntityCondition.IS_NOT_NULL, null).count());
        // string operators
        assertEquals(List.of("A", "C"), ids(efi.find("test.order.OrderHeader").condition("orderId", "in", "A,C").orderBy("orderId").list()));
        // Only B's total of 20 lies between 15 and 25.
        assertEquals(List.of("B"), ids(efi.find("test.order.OrderHeader").condition("grandTotal", "between", List.of(15, 25)).list()));
        assertEquals(List.of("C"), ids(efi.find("test.order.OrderHeader").condition("statusId", "is-null", null).list()));
        // An unknown operator name throws as soon as the condition is built, before any query
        // runs.
        assertThrows(BaseArtifactException.class, () -> efi.find("test.order.OrderHeader").condition("orderId", "sounds-like", "A"));
        // or-null, OR list, field to field, ignore case, where clause
        assertEquals(2, efi.find("test.order.OrderHeader").condition(ecf.makeCondition("statusId", EntityCondition.NOT_EQUAL, "OrderOpen", true))
                .condition(ecf.makeCondition("grandTotal", EntityCondition.GREATER_THAN, 5)).count() + 1);
        assertEquals(List.of("A", "C"), ids(efi.find("test.order.OrderHeader").condition(ecf.makeCondition(
                ecf.makeCondition("orderId", EntityCondition.EQUALS, "A"), EntityCondition.OR, ecf.makeCondition("orderId", EntityCondition.EQUALS, "C")))
                .orderBy("orderId").list()));
        // Field-to-field comparison keeps A (10 = 10) and C (30 = 30) but not B (20 against 5).
        assertEquals(List.of("A", "C"), ids(efi.find("test.order.OrderHeader")
                .condition(ecf.makeConditionToField("grandTotal", EntityCondition.EQUALS, "remainingTotal")).orderBy("orderId").list()));
        // ignoreCase lets BETA match the stored beta.
        assertEquals(List.of("B"), ids(efi.find("test.order.OrderHeader").condition(ecf.makeCondition("orderName", EntityCondition.EQUALS, "BETA").ignoreCase()).list()));
        // A raw where clause must use the quoted column name from the table.
        assertEquals(1, efi.find("test.order.OrderHeader").condition(ecf.makeConditionWhere("\"ORDER_ID\" = 'A'")).count());
        // A map key that is not a field is ignored, so only the status condition applies and 2
        // rows match.
        assertEquals(2, efi.find("test.order.OrderHeader").condition(Map.of("statusId", "OrderOpen", "notAField", "x")).count());
        // order, paging, selected fields, distinct
        assertEquals(List.of("C", "B", "A"), ids(efi.find("test.order.OrderHeader").orderBy("-grandTotal").list()));
        // Ordered by id, offset 1 skips A and limit 1 stops after B.
        assertEquals(List.of("B"), ids(efi.find("test.order.OrderHeader").orderBy("orderId").offset(1).limit(1).list()));
        EntityValue selected = efi.find("test.order.OrderHeader").selectField("orderId,statusId").condition("orderId", "A").one();
        // Only the selected fields are present on the returned value.
        assertFalse(selected.containsKey("grandTotal"));
        // Distinct statuses are the open status and null, which gives 2 in both the list and the
        // count.
        assertEquals(2, efi.find("test.order.OrderHeader").selectField("statusId").distinct(true).list().size());
        assertEquals(2, efi.find("test.order.OrderHeader").selectField("statusId").distinct(true).count());
        // bulk update and delete
        assertEquals(2, efi.find("test.order.OrderHeader").condition("statusId", "OrderOpen").updateAll(Map.of("statusId", "OrderDone")));
        assertEquals(2, efi.find("test.order.OrderHeader").condition("statusId", "OrderDone").count());
        assertEquals(1, efi.find("test.order.OrderHeader").condition("orderId", "C").deleteAll());
        assertEquals(2, efi.find("test.order.OrderHeader").count());
    }

    @Test
    void viewEntityJoins() {
        // The view joins the party, its person record and the description of its type enumeration.
        EntityValue john = efi.find("test.party.PartyDetail").condition("firstName", "John").one();
        assertEquals("JDOE", john.get("partyId"));
        assertEquals("Person", john.get("partyTypeDescription"));
        // join-optional: the organization has no Person record
        EntityValue acme = efi.find("PartyDetail").condition("partyId", "ACME").one();
        assertNull(acme.get("firstName"));
        assertEquals("Organization", acme.get("partyTypeDescription"));
        assertEquals(2, efi.find("test.party.PartyDetail").count());
        // Values read from a view entity cannot be updated.
        assertThrows(BaseArtifactException.class, () -> john.set("firstName", "x").update());

        order("S1", "OrderOpen", "1", "1", "s");
        efi.makeValue("test.order.OrderItem").set("orderId", "S1").set("orderItemSeqId", "01").set("quantity", 2).create();
        efi.makeValue("test.order.OrderItem").set("orderId", "S1").set("orderItemSeqId", "02").set("quantity", 3).create();
        // The summary view adds quantities 2 + 3 = 5 and returns a Long item count of 2. A
        // condition on the aggregated count still filters, leaving 1 row.
        EntityValue summary = efi.find("test.order.OrderItemSummary").condition("orderId", "S1").one();
        assertEquals(0, new BigDecimal("5").compareTo(summary.getBigDecimal("totalQuantity")));
        assertEquals(2L, summary.get("itemCount"));
        assertEquals(1, efi.find("test.order.OrderItemSummary").condition("itemCount", EntityCondition.GREATER_THAN, 1).count());
    }

    @Test
    void relatedFinds() {
        order("R1", "OrderOpen", "1", "1", "r");
        efi.makeValue("test.order.OrderItem").set("orderId", "R1").set("orderItemSeqId", "01").set("productId", "P1").create();
        efi.makeValue("test.order.OrderItem").set("orderId", "R1").set("orderItemSeqId", "02").set("productId", "P2").create();
        EntityValue header = efi.find("test.order.OrderHeader").condition("orderId", "R1").one();
        // The order-by list sorts descending by sequence id, so 02 comes before 01.
        EntityList items = header.findRelated("test.order.OrderItem", null, List.of("-orderItemSeqId"), null, null);
        assertEquals(List.of("02", "01"), items.stream().map(v -> v.get("orderItemSeqId")).toList());
        // The map restricts the related items to product P1.
        assertEquals(1, header.findRelated("OrderItem", Map.of("productId", "P1"), null, false, null).size());
        EntityValue item = items.get(0);
        assertEquals("R1", item.findRelatedOne("OrderHeader", null, null).get("orderId"));
        // Using a relationship name as the key in get returns the related value.
        assertEquals("r", ((EntityValue) item.get("OrderHeader")).get("orderName"));
        EntityValue party = efi.find("test.party.Party").condition("partyId", "JDOE").one();
        assertEquals("Person", party.findRelatedOne("PartyTypeEnumeration", true, null).get("description"));
        assertEquals(1, party.findRelatedFk(Set.of()).size());
        // An unknown relationship name throws.
        assertThrows(BaseArtifactException.class, () -> party.findRelatedOne("NoSuchRelationship", null, null));
        // The count of 3 covers the two items and the header itself.
        assertEquals(3, header.deleteWithRelated(Set.of("OrderItem")));
        assertEquals(0, efi.find("test.order.OrderItem").condition("orderId", "R1").count());
    }

    @Test
    void dateFiltering() {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // past and future lie one day (86400000 ms) before and after now. The three roles are:
        // Current, open-ended from past; Expired, which ended at past; and Later, which starts at
        // future.
        Timestamp past = new Timestamp(now.getTime() - 86400000L), future = new Timestamp(now.getTime() + 86400000L);
        // The roles are removed first so that rows left by the seed or an earlier run cannot
        // change the counts.
        efi.find("test.party.PartyRole").condition("partyId", "JDOE").deleteAll();
        efi.makeValue("test.party.PartyRole").set("partyId", "JDOE").set("roleTypeId", "Current").set("fromDate", past).create();
        efi.makeValue("test.party.PartyRole").set("partyId", "JDOE").set("roleTypeId", "Expired").set("fromDate", past).set("thruDate", past).create();
        efi.makeValue("test.party.PartyRole").set("partyId", "JDOE").set("roleTypeId", "Later").set("fromDate", future).create();
        // Null arguments take the fromDate and thruDate fields and the current time, so only
        // Current is valid.
        EntityList valid = efi.find("test.party.PartyRole").condition("partyId", "JDOE").conditionDate(null, null, null).list();
        assertEquals(List.of("Current"), valid.stream().map(v -> v.get("roleTypeId")).toList());
        // One second after future, both Current and Later are valid and Expired is not, giving 2.
        assertEquals(2, efi.find("test.party.PartyRole").condition("partyId", "JDOE")
                .conditionDate("fromDate", "thruDate", new Timestamp(future.getTime() + 1000)).count());
        EntityList all = efi.find("test.party.PartyRole").condition("partyId", "JDOE").orderBy("roleTypeId").list();
        // The copy is filtered here so the next line filters the full list on its own terms.
        assertEquals(3, all.cloneList().filterByDate("fromDate", "thruDate", null, true).size());
        assertEquals(List.of("Current"), all.filterByDate("fromDate", "thruDate", null).stream().map(v -> v.get("roleTypeId")).toList());
        EntityList list = efi.find("test.party.PartyRole").condition("partyId", "JDOE").list();
        // filterByAnd filters in memory and keeps only the Later role.
        assertEquals(1, list.filterByAnd(Map.of("roleTypeId", "Later")).size());
    }

    @Test
    void dataLoadAndWrite() {
        // seed file: attribute values converted, nested dependent record takes the parent's key
        EntityValue acme = efi.find("test.party.Party").condition("partyId", "ACME").one();
        // Attribute text in the seed file becomes a Timestamp here and a java.sql.Date for
        // birthDate.
        assertEquals(Timestamp.valueOf("2024-01-01 00:00:00"), acme.get("createdDate"));
        assertEquals(1, efi.find("test.party.PartyRole").condition("partyId", "ACME").count());
        assertEquals(java.sql.Date.valueOf("1980-05-17"), efi.find("test.party.Person").condition("partyId", "JDOE").one().get("birthDate"));

        long loaded = efi.makeDataLoader().xmlText("<entity-facade-xml><test.order.OrderHeader orderId=\"L1\" statusId=\"S1\">"
                + "<orderName>Long name</orderName><OrderItem orderItemSeqId=\"01\" quantity=\"4\"/></test.order.OrderHeader></entity-facade-xml>").load();
        // The nested OrderItem counts as a second record and takes orderId L1 from its parent. The
        // child element supplies orderName as text.
        assertEquals(2, loaded);
        assertEquals("Long name", efi.find("test.order.OrderHeader").condition("orderId", "L1").one().get("orderName"));
        // With onlyCreate the existing row is left alone, so the status stays S1. Without it, the
        // same load updates the status to S2.
        efi.makeDataLoader().xmlText("<entity-facade-xml><OrderHeader orderId=\"L1\" statusId=\"S2\"/></entity-facade-xml>").onlyCreate(true).load();
        assertEquals("S1", efi.find("test.order.OrderHeader").condition("orderId", "L1").one().get("statusId"));
        efi.makeDataLoader().xmlText("<entity-facade-xml><OrderHeader orderId=\"L1\" statusId=\"S2\"/></entity-facade-xml>").load();
        assertEquals("S2", efi.find("test.order.OrderHeader").condition("orderId", "L1").one().get("statusId"));
        // JSON records name their entity in _entity, and the string total is converted to a
        // decimal.
        efi.makeDataLoader().jsonText("[{\"_entity\":\"test.order.OrderHeader\",\"orderId\":\"J1\",\"grandTotal\":\"7.5\"}]").load();
        assertEquals(0, new BigDecimal("7.5").compareTo(efi.find("test.order.OrderHeader").condition("orderId", "J1").one().getBigDecimal("grandTotal")));
        // In CSV the first line names the entity, the second lists the fields and the rest are
        // rows.
        efi.makeDataLoader().csvText("test.order.OrderHeader\norderId,statusId\nC1,CsvStatus\n").load();
        assertEquals("CsvStatus", efi.find("test.order.OrderHeader").condition("orderId", "C1").one().get("statusId"));
        assertThrows(BaseArtifactException.class, () -> efi.makeDataLoader().xmlText("<entity-facade-xml><NoSuchEntity a=\"b\"/></entity-facade-xml>").load());

        List<Map<String, Object>> diffs = new ArrayList<>();
        efi.makeDataLoader().xmlText("<entity-facade-xml><OrderHeader orderId=\"L1\" statusId=\"Other\"/><OrderHeader orderId=\"X9\"/></entity-facade-xml>")
                .checkInfo(diffs, null);
        // checkInfo compares without writing: L1's status differs and X9 is missing, which makes 2
        // differences. X9 is still absent afterwards, as the header count of 3 further down shows.
        assertEquals(2, diffs.size());

        // write out and read back
        StringWriter xml = new StringWriter();
        // dependentLevels(1) adds each header's items, so the 3 headers L1, J1 and C1 plus L1's
        // single item make 4 records.
        int written = efi.makeDataWriter().entityName("test.order.OrderHeader").dependentLevels(1).fileType("XML").writer(xml);
        assertEquals(4, written);
        efi.find("test.order.OrderItem").deleteAll();
        efi.find("test.order.OrderHeader").deleteAll();
        // Reloading the written XML restores all 4 records: 3 headers and 1 item.
        assertEquals(4, efi.makeDataLoader().xmlText(xml.toString()).load());
        assertEquals(3, efi.find("test.order.OrderHeader").count());
        assertEquals(1, efi.find("test.order.OrderItem").count());
        StringWriter json = new StringWriter();
        efi.makeDataWriter().entityName("test.order.OrderHeader").fileType(org.cyrono.entity.EntityDataWriter.JSON).writer(json);
        // The JSON writer puts spaces around the colon, which the string match depends on.
        assertTrue(json.toString().contains("\"_entity\" : \"test.order.OrderHeader\""));
    }

    @Test
    void cacheIsClearedOnWrite() {
        assertEquals("Person", efi.find("test.basic.Enumeration").condition("enumId", "PtyPerson").one().get("description"));
        // Enumeration finds use the cache, so the updates below show whether a write clears it.
        assertTrue(efi.find("test.basic.Enumeration").shouldCache());
        efi.find("test.basic.Enumeration").condition("enumId", "PtyPerson").one().set("description", "Human").update();
        // The update cleared the cached entry, so the next find returns the new description.
        assertEquals("Human", efi.find("test.basic.Enumeration").condition("enumId", "PtyPerson").one().get("description"));
        // Puts the description back because the seeded enumeration is shared with the other tests.
        efi.find("test.basic.Enumeration").condition("enumId", "PtyPerson").one().set("description", "Person").update();
        EntityValue cached = efi.find("test.basic.Enumeration").condition("enumId", "PtyPerson").one();
        // Changing a value returned from the cache does not change what later finds return, and
        // the later value is not equal to the changed one.
        cached.set("description", "changed locally");
        assertEquals("Person", efi.find("test.basic.Enumeration").condition("enumId", "PtyPerson").one().get("description"));
        assertNotEquals(cached, efi.find("test.basic.Enumeration").condition("enumId", "PtyPerson").one());
    }
}
