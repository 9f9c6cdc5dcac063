/*
 * Loads locale seed data from a classpath XML file into entities in create-only mode. Before
 * loading, it drops each StatusItem entry whose language already has a translation, either as a
 * LocalizedEntityField for the same key and field or as a LocalizedMessage for the status's
 * current text. Entries for other entities are left in. The work runs in its own execution context
 * with authz disabled, then authz is restored and the context destroyed.
 */
package org.cyrono.rest.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.MNode;

/** Loads reference locale data, skipping status translations that already exist for the language. */
public final class CyronoReferenceLocaleBootstrap {

    private CyronoReferenceLocaleBootstrap() {
    }

    public static void initialize(ExecutionContextFactory ecf) throws Exception {
        try (InputStream input = CyronoReferenceLocaleBootstrap.class.getResourceAsStream(
                "/data/MagicballReferenceLocaleData.xml")) {
            // A missing resource fails loudly instead of silently loading nothing.
            if (input == null) {
                throw new IllegalStateException("Missing reference locale configuration");
            }
            String xml = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            ExecutionContext ec = ecf.getExecutionContext();
            boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                MNode defaults = MNode.parseText(
                        "MagicballReferenceLocaleData.xml", xml);
                // Iterating backwards lets entries be removed without shifting the indices still
                // to visit.
                for (int index = defaults.getChildren().size() - 1; index >= 0; index--) {
                    if (hasExistingStatusTranslation(ec, defaults.child(index))) {
                        defaults.remove(index);
                    }
                }
                // The filtered tree is serialized back to XML and loaded in create-only mode.
                ec.getEntity().makeDataLoader()
                        .xmlText(defaults.toString()).onlyCreate(true).load();
            } finally {
                if (!disabled) ec.getArtifactExecution().enableAuthz();
                ec.destroy();
            }
        }
    }

    private static boolean hasExistingStatusTranslation(
            ExecutionContext ec, MNode configured) {
        String entityName = configured.attribute("entityName");
        if (!"cyrono.basic.StatusItem".equals(entityName)) return false;
        // Only the language part is compared, so an existing "fr_CA" translation also suppresses a
        // seed entry for "fr".
        String language = language(configured.attribute("locale"));
        for (EntityValue translation : ec.getEntity().find("cyrono.basic.LocalizedEntityField")
                .condition("entityName", entityName)
                .condition("fieldName", configured.attribute("fieldName"))
                .condition("pkValue", configured.attribute("pkValue"))
                .useCache(false).list()) {
            if (language.equals(language(translation.getString("locale")))) return true;
        }
        // The status's current field text is needed to match LocalizedMessage originals; if the
        // status row is missing, the entry is kept.
        EntityValue status = ec.getEntity().find(entityName)
                .condition("statusId", configured.attribute("pkValue")).useCache(false).one();
        if (status == null) return false;
        for (EntityValue translation : ec.getEntity().find("cyrono.basic.LocalizedMessage")
                .condition("original", status.getNoCheckSimple(configured.attribute("fieldName")))
                .useCache(false).list()) {
            if (language.equals(language(translation.getString("locale")))) return true;
        }
        return false;
    }

    private static String language(String locale) {
        // Underscores become hyphens so "pt_BR" parses as the tag "pt-BR", giving "pt".
        return Locale.forLanguageTag(locale.replace('_', '-')).getLanguage();
    }
}
