/*
 * Checks that InputSanitizer.sanitizeServiceName trims dotted service names and accepts them with
 * one '#' on either side of the name. It also checks that null, blank, a second '#', ';', "..",
 * spaces or a 256-character name each throw IllegalArgumentException.
 */
package org.cyrono.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InputSanitizerTest {
    @Test
    void acceptsServiceAndEntityAutoNames() {
        assertEquals("mantle.party.PartyServices.search#Party",
                InputSanitizer.sanitizeServiceName(" mantle.party.PartyServices.search#Party "));
        assertEquals("create#cyrono.security.UserGroup", InputSanitizer.sanitizeServiceName("create#cyrono.security.UserGroup"));
    }

    @Test
    void rejectsBlankOrUnsafeNames() {
        for (String bad : new String[]{null, " ", "a#b#c", "x;drop", "../etc#x", "a b#c", "x".repeat(256)}) {
            // The text of the bad value is the failure message, so a failing case names itself.
            assertThrows(IllegalArgumentException.class, () -> InputSanitizer.sanitizeServiceName(bad), String.valueOf(bad));
        }
    }
}
