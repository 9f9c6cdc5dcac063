/*
 * Creates an outgoing system message from a stored payment method file. It looks up the
 * PaymentMethodFile by paymentMethodFileId, then finds the PaymentMethodFileType row that matches
 * the file's paymentMethodId and fileTypeEnumId. It passes that row's message type and remote,
 * along with the file's fileText, to the create#cyrono.service.message.SystemMessage service. If
 * either lookup fails, it adds an error and returns an empty map, so the caller gets no
 * systemMessageId.
 */
package org.cyrono.impl.service.mantle.account;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/** Payment method file services: hands a generated payment method file to its remote system. */
public final class PaymentMethodServicesJava {
    /**
     * Holds only static service methods, so it is never instantiated.
     */
    private PaymentMethodServicesJava() {}

    /**
     * Produces an outgoing system message (status SmsgProduced) with the file's text, of the
     * message type and remote configured for the file's payment method and file type, for the
     * system message send job to deliver. Returns systemMessageId.
     */
    public static Map<String, Object> producePaymentMethodFileSystemMessage(ExecutionContext ec) {
        Object paymentMethodFileId = ec.getContext().get("paymentMethodFileId");
        EntityValue file = ec.getEntity().find("mantle.account.method.PaymentMethodFile")
                .condition("paymentMethodFileId", paymentMethodFileId).one();
        if (file == null) {
            ec.getMessage().addError("Payment method file " + paymentMethodFileId + " not found");
            return Map.of();
        }
        EntityValue type = ec.getEntity().find("mantle.account.method.PaymentMethodFileType")
                .condition("paymentMethodId", file.get("paymentMethodId"))
                .condition("fileTypeEnumId", file.get("fileTypeEnumId")).one();
        // The message type and the remote must both be set. A type row that lacks either one is
        // reported the same way as a missing row.
        if (type == null || type.get("systemMessageTypeId") == null || type.get("systemMessageRemoteId") == null) {
            ec.getMessage().addError("No message type or remote system configured for payment method "
                    + file.get("paymentMethodId") + " and file type " + file.get("fileTypeEnumId"));
            return Map.of();
        }
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("systemMessageTypeId", type.get("systemMessageTypeId"));
        in.put("systemMessageRemoteId", type.get("systemMessageRemoteId"));
        in.put("statusId", "SmsgProduced");
        in.put("messageText", file.get("fileText"));
        // The result map keeps its insertion order; the create service receives these four fields
        // and nothing else from the file.
        Map<String, Object> created = ec.getService().sync().name("create#cyrono.service.message.SystemMessage")
                .parameters(in).call();
        Map<String, Object> result = new LinkedHashMap<>();
        // A null service result still gives a map that has the systemMessageId key, with a null
        // value.
        result.put("systemMessageId", created == null ? null : created.get("systemMessageId"));
        return result;
    }
}
