/*
 * Builds one factory from the runtime directory with a throwaway configuration, naming the three
 * component directories in the cyrono.components property. All tests share its entity facade. The
 * first test queries every definition and gathers all failures. The second resolves short names
 * and relationship aliases. The third writes two detail rows and reads the totals back through a
 * summary view.
 */
package org.cyrono.impl.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loads every entity definition under runtime/ (framework, mantle-udm, mantle-usl, rest-api) into an
 * in-memory H2 database: the tables are created and every entity and view entity can be queried.
 */
class DataModelDefinitionsTest {
    static ExecutionContextFactoryImpl ecfi;
    static EntityFacadeImpl efi;

    @BeforeAll
    static void start() throws IOException {
        File runtime = new File("runtime").getAbsoluteFile();
        // The temporary configuration holds only an empty root element, so no extra settings reach
        // the factory.
        Path conf = Files.createTempFile("datamodel-conf", ".xml");
        Files.writeString(conf, "<cyrono-conf/>");
        System.setProperty("entity_ds_url", "jdbc:h2:mem:data_model_definitions_test");
        // The property takes the component directories as one comma-separated string.
        System.setProperty("cyrono.components", String.join(",",
                new File(runtime, "component/mantle-udm").getPath(), new File(runtime, "component/mantle-usl").getPath(),
                new File(runtime, "component/rest-api").getPath()));
        ecfi = new ExecutionContextFactoryImpl(runtime.getPath(), conf.toString());
        efi = ecfi.getEntityFacade();
    }

    @AfterAll
    static void stop() {
        // The null check covers a start that failed before the factory was assigned.
        if (ecfi != null) ecfi.destroy();
        System.clearProperty("entity_ds_url");
        // Cleared so later test classes in the same JVM do not load these components.
        System.clearProperty("cyrono.components");
    }

    @Test
    void everyEntityAndViewQueries() {
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (String name : efi.getAllEntityNames()) {
            count++;
            try {
                // count runs a real query against each table or view. A failure is recorded rather
                // than thrown, so one run reports every broken definition at once.
                efi.find(name).count();
            } catch (RuntimeException e) {
                failed.add(name + ": " + e.getMessage());
            }
        }
        // The lower bound guards against a load that quietly picked up only some of the
        // components, which would let the empty failure list pass.
        assertTrue(count > 300, "definitions loaded: " + count);
        assertEquals(List.of(), failed);
    }

    @Test
    void shortNamesAndRelationshipAliases() {
        assertEquals("mantle.order.OrderHeader", efi.getEntityDefinition("OrderHeader").fullEntityName);
        EntityDefinition item = efi.getEntityDefinition("mantle.order.OrderItem");
        // The same relationship is found both by its short title and by the full name of the
        // related entity.
        assertNotNull(item.getRelationshipInfo("part"));
        assertEquals("mantle.order.OrderPart", item.getRelationshipInfo("mantle.order.OrderPart").relatedEntityName);
        assertEquals("mantle.shipment.Shipment",
                efi.getEntityDefinition("mantle.shipment.ShipmentItemSource").getRelationshipInfo("shipment").relatedEntityName);
    }

    @Test
    void summaryViewSums() {
        efi.makeValue("mantle.product.asset.Asset").set("assetId", "DMA").create();
        efi.makeValue("mantle.product.asset.AssetDetail").set("assetDetailId", "DMT1").set("assetId", "DMA")
                .set("quantityOnHandDiff", "2").set("availableToPromiseDiff", "1").create();
        efi.makeValue("mantle.product.asset.AssetDetail").set("assetDetailId", "DMT2").set("assetId", "DMA")
                .set("quantityOnHandDiff", "3").set("availableToPromiseDiff", "3").create();
        EntityValue sum = efi.find("mantle.product.asset.AssetDetailSummary").condition("assetId", "DMA")
                .selectField("quantityOnHandTotal").selectField("availableToPromiseTotal").one();
        // The details add up to 2 + 3 = 5 on hand and 1 + 3 = 4 available. Parsing toString and
        // comparing with compareTo lets the test ignore both the returned number type and its
        // scale.
        assertEquals(0, new java.math.BigDecimal("5").compareTo(new java.math.BigDecimal(sum.get("quantityOnHandTotal").toString())));
        assertEquals(0, new java.math.BigDecimal("4").compareTo(new java.math.BigDecimal(sum.get("availableToPromiseTotal").toString())));
    }
}
