/*
 * Tests MNode, an XML element tree. Trees come from text, Files or path strings and are read
 * through attribute and child lookups by name or index and through element text. They can be
 * changed with append and remove, and toString writes them back to XML that parses to the same
 * tree. Each test builds its own tree, so the tests share no state.
 */
package org.cyrono.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MNodeTest {
    /**
     * The root has two child elements, entity and view-entity. The entity's attributes appear in
     * the order entity-name, package, cache.
     */
    private static final String ENTITIES = """
            <?xml version="1.0" encoding="UTF-8"?>
            <entities>
                <entity entity-name="OrderHeader" package="mantle.order" cache="true">
                    <field name="orderId" type="id" is-pk="true"/>
                    <field name="grandTotal" type="currency-amount"/>
                    <relationship type="many" related="mantle.order.OrderPart">
                        <key-map field-name="orderId"/>
                    </relationship>
                </entity>
                <view-entity entity-name="PartyDetail" package="mantle.party"/>
            </entities>
            """;

    @Test
    void parsesAttributesInOrderChildrenAndLookupsByName() {
        MNode root = MNode.parseText("entities.xml", ENTITIES);
        assertEquals("entities", root.getName());
        assertEquals(2, root.getChildren().size());
        MNode entity = root.first("entity");
        // The attribute map keeps document order, so its keys can be compared as a list.
        assertEquals(List.of("entity-name", "package", "cache"), List.copyOf(entity.getAttributes().keySet()));
        assertEquals("OrderHeader", entity.attribute("entity-name"));
        assertNull(entity.attribute("missing"));
        assertEquals(2, entity.children("field").size());
        assertEquals("grandTotal", entity.children("field").get(1).attribute("name"));
        assertEquals("orderId", entity.first("relationship").first("key-map").attribute("field-name"));
        // The child index counts every child element whatever its name: 0 is entity and 1 is
        // view-entity.
        assertEquals("PartyDetail", root.child(1).attribute("entity-name"));
        assertTrue(root.children("nothing").isEmpty());
        assertNull(root.first("nothing"));
        // first() with no name returns the first child, or null when there is none, as for
        // view-entity.
        assertNull(root.child(1).first());
    }

    @Test
    void textIsOwnCharacterDataAndNullWhenOnlyWhitespace() {
        MNode actions = MNode.parseText("a.xml",
                "<actions>\n  <script><![CDATA[a < b]]></script>\n  <message error=\"true\">Bad &amp; wrong</message>\n</actions>");
        // The root holds only whitespace between its children, so its text is null, not blank.
        assertNull(actions.getText());
        assertEquals("a < b", actions.first("script").getText());
        // The &amp; entity is decoded and the CDATA section above is kept as it stands.
        assertEquals("Bad & wrong", actions.first("message").getText());
        assertNull(MNode.parseText("e.xml", "<empty/>").getText());
    }

    @Test
    void toStringWritesXmlThatParsesBackTheSame() {
        // A null attribute map is accepted.
        MNode screen = new MNode("screen", null);
        // append returns the new child, so actions ends up inside transition, as the check on
        // "again" confirms. The quote and < in the value must be escaped when written.
        screen.append("transition", new java.util.LinkedHashMap<>(java.util.Map.of("name", "a\"<b"))).append("actions", null);
        MNode message = MNode.parseText("m.xml", "<message>x &lt; y</message>");
        screen.append(message);
        String xml = screen.toString();
        // The output has no XML declaration, and child elements are indented four spaces.
        assertTrue(!xml.startsWith("<?xml") && xml.contains("\n    <transition"));
        MNode again = MNode.parseText("again.xml", xml);
        assertEquals("a\"<b", again.first("transition").attribute("name"));
        assertEquals("actions", again.first("transition").first().getName());
        assertEquals("x < y", again.first("message").getText());
    }

    @Test
    void removeDropsTheChildAtTheIndex() {
        MNode data = MNode.parseText("d.xml", "<entity-facade-xml><a/><b/><c/></entity-facade-xml>");
        // remove works by position, so index 1 drops b.
        data.remove(1);
        assertEquals(List.of("a", "c"), data.getChildren().stream().map(MNode::getName).toList());
    }

    @Test
    void parsesFilesAndBlankOrMissingInputGivesNull(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("CyronoDevConf.xml");
        Files.writeString(file, "<cyrono-conf><user-facade><login max-failures=\"3\"/></user-facade></cyrono-conf>");
        // The same file is parsed once as a File and once as a path string.
        assertEquals("3", MNode.parse(file.toFile()).first("user-facade").first("login").attribute("max-failures"));
        assertEquals("cyrono-conf", MNode.parse(file.toString()).getName());
        // A missing file or blank or null text gives null instead of throwing.
        assertNull(MNode.parse(dir.resolve("missing.xml").toFile()));
        assertNull(MNode.parseText("blank.xml", "  "));
        assertNull(MNode.parseText("null.xml", null));
    }

    @Test
    void dataNamingAnExternalDtdParsesWithoutLoadingIt() {
        // The DOCTYPE names a DTD file that does not exist, yet parsing succeeds.
        MNode data = MNode.parseText("d.xml", "<?xml version=\"1.0\"?><!DOCTYPE entity-facade-xml SYSTEM \"entity-facade-xml.dtd\">"
                + "<entity-facade-xml><cyrono.basic.Enumeration enumId=\"E1\"/></entity-facade-xml>");
        assertEquals("E1", data.first().attribute("enumId"));
    }

    @Test
    void malformedXmlThrowsUnchecked() {
        // A mismatched closing tag is reported as an unchecked IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MNode.parseText("bad.xml", "<a><b></a>"));
    }
}
