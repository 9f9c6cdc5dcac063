/*
 * Holds the FreeMarker template texts, one per render mode, and forMode chooses among them. Each
 * template defines a recursive pair of macros: widgets loops over a node's children and widget
 * switches on the element name, so an unknown element recurses into its own children. All data
 * comes from calls on sri: expand for text, renderSubscreen for nested screens, and formFields,
 * fieldTitle, formSingleValues and formListRows for forms.
 */
package org.cyrono.impl.screen;

/**
 * The built-in FreeMarker templates that write a widgets node ({@code widgetsNode} in the data model, with the
 * screen render as {@code sri}) in one render mode. Widgets: label (text, type), container, link (url, text),
 * subscreens-active, render-mode (text children by type), form-single, form-list; any other element writes its
 * children.
 */
final class ScreenTemplates {
    private ScreenTemplates() { }

    /**
     * HTML mode escapes expanded text with ?html. A label's type attribute becomes the element
     * name, defaulting to span, and missing form values print as empty cells through the !
     * default.
     */
    private static final String HTML = """
            <#macro widgets node><#list node.getChildren() as w><@widget w/></#list></#macro>
            <#macro widget w><#switch w.getName()>
            <#case "label"><#assign t = (w.attribute("type"))!"span"><${t}>${sri.expand(w.attribute("text"))?html}</${t}><#break>
            <#case "container"><div><@widgets w/></div><#break>
            <#case "link"><a href="${sri.expand(w.attribute("url"))?html}">${sri.expand(w.attribute("text"))?html}</a><#break>
            <#case "subscreens-active">${sri.renderSubscreen()}<#break>
            <#case "render-mode">${sri.renderModeText(w)}<#break>
            <#case "form-single"><form name="${(w.attribute("name"))!""}"><#assign vals = sri.formSingleValues(w)><#list sri.formFields(w) as f>
            <div><label>${sri.fieldTitle(f)?html}</label> <span>${((vals[f.attribute("name")])!"")?html}</span></div></#list></form><#break>
            <#case "form-list"><table><tr><#list sri.formFields(w) as f><th>${sri.fieldTitle(f)?html}</th></#list></tr>
            <#list sri.formListRows(w) as row><tr><#list sri.formFields(w) as f><td>${((row[f.attribute("name")])!"")?html}</td></#list></tr>
            </#list></table><#break>
            <#default><@widgets w/>
            </#switch></#macro>
            <@widgets widgetsNode/>""";

    /**
     * Text mode separates form-list columns with sep, a tab: the Java text block turns \\t into
     * \t, which FreeMarker reads as a tab. sep is assigned before the widgets are written, so the
     * macros see it. Nothing is escaped here.
     */
    private static final String TEXT = """
            <#macro widgets node><#list node.getChildren() as w><@widget w/></#list></#macro>
            <#macro widget w><#switch w.getName()>
            <#case "label">${sri.expand(w.attribute("text"))}
            <#break>
            <#case "link">${sri.expand(w.attribute("text"))} ${sri.expand(w.attribute("url"))}
            <#break>
            <#case "subscreens-active">${sri.renderSubscreen()}<#break>
            <#case "render-mode">${sri.renderModeText(w)}<#break>
            <#case "form-single"><#assign vals = sri.formSingleValues(w)><#list sri.formFields(w) as f>${sri.fieldTitle(f)}: ${(vals[f.attribute("name")])!""}
            </#list><#break>
            <#case "form-list"><#list sri.formFields(w) as f>${sri.fieldTitle(f)}<#sep>${sep}</#list>
            <#list sri.formListRows(w) as row><#list sri.formFields(w) as f>${(row[f.attribute("name")])!""}<#sep>${sep}</#list>
            </#list><#break>
            <#default><@widgets w/>
            </#switch></#macro>
            <#assign sep = "\\t"><@widgets widgetsNode/>""";

    /**
     * CSV mode writes only form-list tables, render-mode text and nested subscreens, while labels,
     * links and form-single write nothing, so a screen yields plain rows. Every cell passes
     * through sri.csv, and #sep puts commas only between cells, with one line per row.
     */
    private static final String CSV = """
            <#macro widgets node><#list node.getChildren() as w><@widget w/></#list></#macro>
            <#macro widget w><#switch w.getName()>
            <#case "subscreens-active">${sri.renderSubscreen()}<#break>
            <#case "render-mode">${sri.renderModeText(w)}<#break>
            <#case "form-list"><#list sri.formFields(w) as f>${sri.csv(sri.fieldTitle(f))}<#sep>,</#list>
            <#list sri.formListRows(w) as row><#list sri.formFields(w) as f>${sri.csv((row[f.attribute("name")])!"")}<#sep>,</#list>
            </#list><#break>
            <#case "label"><#case "link"><#case "form-single"><#break>
            <#default><@widgets w/>
            </#switch></#macro>
            <@widgets widgetsNode/>""";

    /**
     * FO output is written inside the flow that ScreenRenderImpl opens and closes around it, so
     * only blocks and tables appear here. An empty form-list still gets one empty row, because an
     * XSL-FO table body must hold at least one row.
     */
    private static final String XSL_FO = """
            <#macro widgets node><#list node.getChildren() as w><@widget w/></#list></#macro>
            <#macro widget w><#switch w.getName()>
            <#case "label"><fo:block>${sri.expand(w.attribute("text"))?xml}</fo:block><#break>
            <#case "link"><fo:block>${sri.expand(w.attribute("text"))?xml}</fo:block><#break>
            <#case "subscreens-active">${sri.renderSubscreen()}<#break>
            <#case "render-mode">${sri.renderModeText(w)}<#break>
            <#case "form-single"><#assign vals = sri.formSingleValues(w)><#list sri.formFields(w) as f><fo:block>${sri.fieldTitle(f)?xml}: ${((vals[f.attribute("name")])!"")?xml}</fo:block></#list><#break>
            <#case "form-list"><fo:table table-layout="fixed" width="100%"><fo:table-header><fo:table-row><#list sri.formFields(w) as f><fo:table-cell><fo:block font-weight="bold">${sri.fieldTitle(f)?xml}</fo:block></fo:table-cell></#list></fo:table-row></fo:table-header>
            <fo:table-body><#list sri.formListRows(w) as row><fo:table-row><#list sri.formFields(w) as f><fo:table-cell><fo:block>${((row[f.attribute("name")])!"")?xml}</fo:block></fo:table-cell></#list></fo:table-row>
            </#list><#if !sri.formListRows(w)?has_content><fo:table-row><fo:table-cell><fo:block/></fo:table-cell></fo:table-row></#if></fo:table-body></fo:table><#break>
            <#default><@widgets w/>
            </#switch></#macro>
            <@widgets widgetsNode/>""";

    /** The template text of the render mode, or null when there is no built-in one. */
    static String forMode(String renderMode) {
        // Unknown modes return null rather than falling back to HTML.
        return switch (renderMode) {
            case "html" -> HTML;
            case "text" -> TEXT;
            case "csv" -> CSV;
            case "xsl-fo" -> XSL_FO;
            default -> null;
        };
    }
}
