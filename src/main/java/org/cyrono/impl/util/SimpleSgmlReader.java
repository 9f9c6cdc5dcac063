/*
 * Splits SGML text at its first '<' into a KEY:VALUE header and a body, rewrites the body as XML
 * by closing the elements the SGML left open, and hands that XML to MNode.parseText. The
 * constructor does all the work once; the getters only return what it stored.
 */
package org.cyrono.impl.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.util.MNode;

/**
 * Reads an SGML document with a "KEY:VALUE" line header (as OFX 1.x files have) and a body of elements whose end
 * tags may be left out: an element followed by text ends before the next tag, and an end tag also ends every
 * element opened inside it. Processing instructions ({@code <?...?>}) are skipped, so well-formed XML bodies read too.
 */
public class SimpleSgmlReader {
    protected final Map<String, String> header = new LinkedHashMap<>();
    protected final MNode root;

    public SimpleSgmlReader(String sgmlText) {
        // Null input reads as empty text, giving an empty header and a null root.
        String text = sgmlText == null ? "" : sgmlText;
        int bodyStart = text.indexOf('<');
        String headerText = bodyStart < 0 ? text : text.substring(0, bodyStart);
        for (String line : headerText.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            // The line is split at its first colon, so values may hold colons; lines without a key
            // are skipped, and a repeated key keeps its first position but takes its last value.
            if (colon > 0) header.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        root = bodyStart < 0 ? null : MNode.parseText(null, toXml(text.substring(bodyStart)));
    }

    /** The header values by key, in document order. */
    public Map<String, String> getHeader() { return header; }

    /** The root element of the body, or null when there is none. */
    public MNode getRoot() { return root; }

    private static String toXml(String body) {
        StringBuilder xml = new StringBuilder();
        // Stack of element names still open in the output, innermost on top; pendingLeaf names the
        // top one once text has gone into it, so the next tag must close it first. E.g.
        // <A><B>1<C>2</A> becomes <A><B>1</B><C>2</C></A>.
        Deque<String> open = new ArrayDeque<>();
        String pendingLeaf = null;
        int pos = 0;
        while (pos < body.length()) {
            int lt = body.indexOf('<', pos);
            String textPart = lt < 0 ? body.substring(pos) : body.substring(pos, lt);
            // Text before the first element or after all elements are closed is dropped.
            if (!textPart.isBlank() && !open.isEmpty()) {
                xml.append(escape(textPart.strip()));
                pendingLeaf = open.peek();
            }
            if (lt < 0) break;
            int gt = body.indexOf('>', lt);
            if (gt < 0) break;
            String tag = body.substring(lt + 1, gt).trim();
            pos = gt + 1;
            if (tag.startsWith("?") || tag.startsWith("!")) continue;
            if (tag.startsWith("/")) {
                String name = tag.substring(1).trim();
                // An end tag for another name first closes the leaf that holds text.
                if (pendingLeaf != null && !pendingLeaf.equals(name)) {
                    xml.append("</").append(open.pop()).append('>');
                }
                pendingLeaf = null;
                // End tags for names that are not open are dropped; otherwise everything up to and
                // including the matching element is closed.
                if (!open.contains(name)) continue;
                while (!open.isEmpty()) {
                    String closed = open.pop();
                    xml.append("</").append(closed).append('>');
                    if (closed.equals(name)) break;
                }
            } else {
                if (pendingLeaf != null) {
                    xml.append("</").append(open.pop()).append('>');
                    pendingLeaf = null;
                }
                // Self-closing tags are copied but never pushed, since they need no end tag.
                if (tag.endsWith("/")) {
                    xml.append('<').append(tag).append('>');
                } else {
                    xml.append('<').append(tag).append('>');
                    int space = tag.indexOf(' ');
                    open.push(space < 0 ? tag : tag.substring(0, space));
                }
            }
        }
        while (!open.isEmpty()) xml.append("</").append(open.pop()).append('>');
        return xml.toString();
    }

    private static String escape(String text) {
        // An existing &amp; is undone first so it is not escaped twice.
        return text.replace("&amp;", "&").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
