/*
 * Derives a GL account class's root class, contra flag and ancestor set by walking the Enumeration
 * parent chain, with one recursive service call per level. setGlAccountFlags uses these results to
 * set isDebit and isTemporary on the entity value map found in the context.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class GlAccountClassificationJava {
    private static final String ROOT_SERVICE =
            "mantle.ledger.LedgerServices.find#RootGlAccountClassEnum";
    /**
     * If any of these appears among an account's ancestor classes, the account is marked
     * temporary.
     */
    private static final List<String> TEMPORARY_CLASSES = List.of(
            "REVENUE", "COST_OF_SALES", "INCOME", "EXPENSE", "NON_OP_EXPENSE");

    private GlAccountClassificationJava() {}

    /**
     * The root is the first class with no parent. For a chain child → parent → DEBIT, the root is
     * DEBIT and the ancestors are all three ids. isContra comes only from the starting class.
     */
    public static Map<String, Object> findRootGlAccountClassEnum(ExecutionContext ec) {
        String classId = (String) ec.getContext().get("glAccountClassEnumId");
        EntityValue enumeration = ec.getEntity().find("cyrono.basic.Enumeration")
                .condition("enumId", classId).useCache(true).one();
        Object contra = enumeration.get("optionIndicator");
        Map<String, Object> result = new LinkedHashMap<>();
        // A blank optionIndicator becomes "N".
        result.put("isContra", JavaTemplateExpander.truth(contra) ? contra : "N");
        Set<String> ancestors = new HashSet<>(Collections.singleton(classId));
        result.put("ancestorClassEnumIdSet", ancestors);
        Object parent = enumeration.get("parentEnumId");
        if (JavaTemplateExpander.truth(parent)) {
            Map<String, Object> nested = ec.getService().sync().name(ROOT_SERVICE)
                    .parameter("glAccountClassEnumId", parent).call();
            // After an error, the result lacks a root class id.
            if (ec.getMessage().hasError()) return result;
            result.put("rootGlAccountClassEnumId", nested.get("rootGlAccountClassEnumId"));
            ancestors.addAll((Set<String>) nested.get("ancestorClassEnumIdSet"));
        } else {
            result.put("rootGlAccountClassEnumId", classId);
        }
        return result;
    }

    public static Map<String, Object> setGlAccountFlags(ExecutionContext ec) {
        Map<String, Object> entity = (Map<String, Object>) ec.getContext().get("entityValue");
        Map<String, Object> classification = ec.getService().sync().name(ROOT_SERVICE)
                .parameter("glAccountClassEnumId", entity.get("glAccountClassEnumId")).call();
        if (ec.getMessage().hasError()) return Map.of();
        boolean debit = "DEBIT".equals(classification.get("rootGlAccountClassEnumId"));
        boolean contra = "Y".equals(classification.get("isContra"));
        // Acts as an exclusive or. A debit-rooted class gives "Y" unless it is contra, and a
        // contra class under a non-debit root also gives "Y".
        entity.put("isDebit", debit != contra ? "Y" : "N");
        entity.put("isTemporary", "N");
        Set<?> ancestors = (Set<?>) classification.get("ancestorClassEnumIdSet");
        for (String temporaryClass : TEMPORARY_CLASSES) {
            if (ancestors.contains(temporaryClass)) {
                entity.put("isTemporary", "Y");
                break;
            }
        }
        return Map.of();
    }
}
