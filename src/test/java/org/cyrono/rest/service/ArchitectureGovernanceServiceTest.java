/*
 * Calls ArchitectureGovernanceService directly, with all three constructor arguments null, and
 * checks the maps it returns. The tests cover the errorCode values for bad input, the null WSDL
 * answer when no SOAP contract exists, and payload protection that opens only with the same alias
 * that sealed it.
 */
package org.cyrono.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ArchitectureGovernanceServiceTest {
    /**
     * With null collaborators, every method called here must answer without them.
     */
    private final ArchitectureGovernanceService service = new ArchitectureGovernanceService(null, null, null);

    @Test
    void moduleLookupValidatesAndReportsUnknownIds() {
        assertEquals("VALIDATION_ERROR", service.getMicroserviceModule(" ").get("errorCode"));
        assertEquals("RESOURCE_NOT_FOUND", service.getMicroserviceModule("no-such-module").get("errorCode"));
    }

    @Test
    void wsdlIsGivenForSoapContractsOnlyOfWhichTheProgramServesNone() {
        assertNull(service.getWebServiceContractXml("no-such-contract"));
        assertNull(service.getWebServiceContractXml("rest-order-create"));
        // totalCount is 0 for soap, so no contract yields a WSDL, including rest-order-create
        // above.
        assertEquals(0, service.listIntegrationContracts("soap", null).get("totalCount"));
    }

    @Test
    void protectedPayloadRoundTripsOnlyWithItsKeyAlias() {
        assertEquals("VALIDATION_ERROR", service.protectPayload(null, null, null).get("errorCode"));
        assertEquals("VALIDATION_ERROR", service.protectPayload("x", "unknown", null).get("errorCode"));
        // sealed holds both cipherText and iv, and both are needed to open it. The third argument
        // is only passed, not checked.
        Map<String, Object> sealed = service.protectPayload("机密数据", "pii", "test");
        assertNotEquals("机密数据", sealed.get("cipherText"));
        Map<String, Object> opened = service.unprotectPayload((String) sealed.get("cipherText"), (String) sealed.get("iv"), "pii");
        assertEquals("机密数据", opened.get("plainText"));
        // Opening with a different alias gives VALIDATION_ERROR rather than wrong plain text.
        Map<String, Object> wrongAlias = service.unprotectPayload((String) sealed.get("cipherText"), (String) sealed.get("iv"), "finance");
        assertEquals("VALIDATION_ERROR", wrongAlias.get("errorCode"));
    }
}
