/*
 * Tests MessageFacadeImpl on its own. Plain messages never count as errors, while errors and
 * validation errors both set hasError until clearErrors, which keeps plain messages. Public
 * messages are listed among the messages too, and clearAll drops everything.
 */
package org.cyrono.impl.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessageFacadeImplTest {
    @Test
    void errorsAndValidationErrorsCountAsErrorsUntilCleared() {
        MessageFacadeImpl mf = new MessageFacadeImpl();
        mf.addMessage("saved");
        assertFalse(mf.hasError());
        mf.addError("Order not found");
        assertTrue(mf.hasError());
        // Each error is followed by a newline in the joined text.
        assertEquals("Order not found\n", mf.getErrorsString());
        mf.clearErrors();
        mf.addValidationError("quantity", "create#Order", "Quantity is required");
        assertTrue(mf.hasError());
        assertEquals(1, mf.getValidationErrors().size());
        assertTrue(mf.getErrorsString().contains("Quantity is required"));
        mf.clearErrors();
        assertFalse(mf.hasError());
        // The plain message added first survives both clearErrors calls.
        assertEquals(1, mf.getMessages().size());
    }

    @Test
    void publicMessagesAreAlsoMessagesAndClearAllDropsEverything() {
        MessageFacadeImpl mf = new MessageFacadeImpl();
        mf.addPublic("Welcome", "success");
        mf.addError("x");
        assertEquals(1, mf.getPublicMessageInfos().size());
        // The type given to addPublic is kept in the message info map.
        assertEquals("success", mf.getMessageInfos().get(0).get("type"));
        mf.clearAll();
        assertTrue(mf.getMessages().isEmpty() && mf.getPublicMessageInfos().isEmpty() && !mf.hasError());
    }
}
