/*
 * Runs each payroll adjustment calculation service listed in "adjCalcServiceList" and merges its
 * output back into the context. For every service it builds one parameter map from the context's
 * taxable pay amounts, the phase and the adjustment list, then layers "calcAdjParameters" and the
 * service's own parameter entries over it. It calls the service named by its register with
 * authorization disabled. Because results go into the context, a later service sees what an
 * earlier one produced. The method itself always returns an empty map.
 */
package org.cyrono.impl.service.mantle.humanres;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/** Runs each configured payroll adjustment calculation service and merges its results into the context. */
public final class PayrollServicesJava {
    private PayrollServicesJava() {
    }

    public static Map<String, Object> runAdjustmentCalculationServices(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object rawList = c.get("adjCalcServiceList");
        // A missing or non-iterable list means no service runs.
        if (!(rawList instanceof Iterable<?> services)) return Map.of();
        for (Object service : services) {
            try {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("adjCalcServiceId", value(service, "adjCalcServiceId"));
                parameters.put("description", value(service, "description"));
                parameters.put("payrollPhaseEnumId", c.get("payrollPhaseEnumId"));
                for (String key : List.of("taxablePayAmount", "socialTaxablePayAmount",
                        "medicalTaxablePayAmount", "taxableYtdIncome", "socialTaxableYtdIncome",
                        "medicalTaxableYtdIncome", "adjustmentList")) parameters.put(key, c.get(key));
                // Later layers win: the base values, then calcAdjParameters, then per-service
                // parameters, so a "rate" given in both maps takes the service's value.
                Object configured = c.get("calcAdjParameters");
                if (configured instanceof Map<?, ?> map)
                    for (Map.Entry<?, ?> entry : map.entrySet())
                        parameters.put(String.valueOf(entry.getKey()), entry.getValue());
                Object parameterList = value(service, "parameters");
                if (parameterList instanceof Iterable<?> entries) for (Object entry : entries)
                    parameters.put(String.valueOf(value(entry, "parameterName")), value(entry, "parameterValue"));
                Object register = value(service, "serviceRegister");
                // value() reads from either a Map or an EntityValue, so services, registers and
                // parameter entries can be either form.
                String serviceName = String.valueOf(value(register, "serviceName"));
                Map<String, Object> result = ec.getService().sync().name(serviceName)
                        .parameters(parameters).disableAuthz().call();
                // hasError checks errors gathered so far, so once any error is on record no
                // further results are merged into the context.
                if (!ec.getMessage().hasError() && result != null) c.putAll(result);
            } catch (Throwable t) {
                ec.getLogger().log(300, "Error calling payroll adjustment calc service "
                        + value(service, "adjCalcServiceId"), t);
                ec.getMessage().addError("Error calling payroll adjustment calc service "
                        + value(service, "adjCalcServiceId"));
                return Map.of();
            }
        }
        return Map.of();
    }

    /**
     * Anything other than a Map or EntityValue, including null, yields null.
     */
    private static Object value(Object object, String field) {
        if (object instanceof Map<?, ?> map) return map.get(field);
        if (object instanceof EntityValue entity) return entity.get(field);
        return null;
    }
}
