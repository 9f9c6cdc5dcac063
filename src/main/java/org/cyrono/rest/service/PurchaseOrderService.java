/*
 * Approves a purchase order through native order services, but only after checking that the
 * supplier, warehouse, price and line configuration still match a previewed recipe, and it
 * verifies that approval adds no ledger rows. preview runs preflight without locks and returns the
 * recipe with a SHA-256 fingerprint. apply runs as the application principal and locks the
 * organization's accounting preference row. It then either reuses the order found under the
 * command-derived name, or reruns preflight with row locks, compares fingerprints and creates,
 * places and approves a four-line order. receipt reads the order back through nativeSource and
 * checks every part, line and payment against fixed expectations, and reconcile and
 * readNativeSource read the same source. Methods routed through context get a fresh execution
 * context with authorization disabled, and KnownFailure comes back from them as an error map
 * instead of an exception.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.LoggerFactory;

/** Native purchase approval through Cyrono order services, read back against the approved recipe without new ledger entries. */
public class PurchaseOrderService implements GovernedPurchaseOrderService.LedgerGateway {
    public static final String CAPABILITY = "procurement.purchase-order-governed";
    public static final String PERMISSION = "PURCHASE_ORDER_APPROVE";
    public static final String HEADER = "mantle.order.OrderHeader";
    /**
     * Fixed party, facility, product, contact and payment-method IDs; every check below compares
     * against these, never against IDs taken from input.
     */
    static final String ORG = "MB74_ORG_RETAIL", SUPPLIER = "MB74_SUPPLIER", WAREHOUSE = "MB74_WAREHOUSE", ONE = "MB74_STOCK_ONE", UNIT = "MB74_UNIT", EQUIP = "MB74_EQUIP_ONE", ADDRESS = "MB74_PO_SHIP", PHONE = "MB74_PO_PHONE", FROM_METHOD = "MB74_PO_BUYER_BA", TO_METHOD = "MB74_PO_SUPPLIER_BA";
    /**
     * Sorting map entries by key makes serialized bytes, and so fingerprints, depend only on
     * content: a LinkedHashMap built here and a map parsed from client JSON hash alike when their
     * entries match.
     */
    private static final ObjectMapper JSON = new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    private final ExecutionContextFactory ecf;
    /**
     * Used only by apply, to run the write under the caller's principal.
     */
    private final ApprovedApplicationPrincipalRunner runner;

    public PurchaseOrderService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
        runner = new ApprovedApplicationPrincipalRunner(ecf);
    }

    /**
     * Answers through context so that any failure yields an error map without an "authorized" key,
     * which compares unequal to TRUE and reads as false; the write flag is not consulted.
     */
    @Override
    public boolean authorized(String actor, String organization, boolean write) {
        return context(ec -> Map.of("authorized", allowed(ec, actor, organization))).get("authorized") == Boolean.TRUE;
    }

    /**
     * Requires the organization to be exactly ORG, ledger authorization for writing, and both the
     * purchase-order and the general order approval permissions; all four must hold.
     */
    private boolean allowed(ExecutionContext ec, String actor, String organization) {
        return ORG.equals(organization) && CommercialLedgerService.authorized(ec, actor, organization, true)
                && SuiteAccountAuthorization.hasPermission(ec, actor, PERMISSION, false)
                && SuiteAccountAuthorization.hasPermission(ec, actor, "ORDER_APPROVE", false);
    }

    /**
     * Denies unless the caller is allowed for the organization named in the input, then runs
     * preflight without row locks, so preview changes nothing.
     */
    @Override
    public Map<String, Object> preview(String actor, Map<String, Object> input) {
        return context(ec -> allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))
                ? preflight(ec, input, false) : CommercialLedgerService.denied());
    }

    /**
     * Builds the approved recipe from live data; lock selects forUpdate on the recipe rows so that
     * apply holds them while it writes.
     */
    private Map<String, Object> preflight(ExecutionContext ec, Map<String, Object> input, boolean lock) {
        List<Map<String, Object>> config = new ArrayList<>();
        // Each prepared recipe row must exist and every expected field must be equivalent to the
        // stored value, otherwise the matching failure code is thrown before anything else is
        // read.
        for (FlowerCase08PreparationService.Row row : FlowerCase08PreparationService.recipe()) {
            EntityValue actual = ec.getEntity().find(row.entity()).condition(row.key()).useCache(false).forUpdate(lock).one();
            if (actual == null) throw new CommercialLedgerService.KnownFailure("CASE08_PREPARATION_REQUIRED", "请先准备08供应商、阶梯采购价、收货资料和付款方法。");
            for (Map.Entry<String, Object> field : row.fields().entrySet()) if (!FlowerCase07PreparationService.equivalent(field.getValue(), actual.get(field.getKey()))) throw new CommercialLedgerService.KnownFailure("CASE08_CONFIGURATION_MISMATCH", "08配置发生变化：" + row.entity() + " / " + field.getKey());
            // Key and field values are stringified and put in a TreeMap, so dates become ISO
            // instants and the configuration section survives a JSON round trip with the same
            // fingerprint.
            TreeMap<String, Object> values = new TreeMap<>();
            row.key().forEach((k, v) -> values.put(k, recipeValue(v)));
            row.fields().forEach((k, v) -> values.put(k, recipeValue(v)));
            config.add(Map.of("entity", row.entity(), "fields", values));
        }
        // The supplier must be external and the receiving warehouse owned by the buying organization.
        if (ec.getEntity().find("mantle.party.PartyRole").condition("partyId", SUPPLIER).condition("roleTypeId", "OrgInternal").count() != 0)
            throw new CommercialLedgerService.KnownFailure("CASE08_CONFIGURATION_MISMATCH", "供方必须为外部供应商。");
        // Requires exactly one match; a missing facility or one owned by another party both give a
        // count of 0 and fail.
        if (ec.getEntity().find("mantle.facility.Facility").condition("facilityId", WAREHOUSE).condition("ownerPartyId", ORG).count() != 1)
            throw new CommercialLedgerService.KnownFailure("CASE08_CONFIGURATION_MISMATCH", "收货仓库必须属于原运营公司。");
        // Preview and apply must resolve transactionDate the same way, since prices are probed at
        // this instant and the order is dated with it.
        Instant date = businessInstant(input.get("transactionDate"));
        List<Map<String, Object>> prices = new ArrayList<>();
        // Each probe is product, quantity and expected unit price; for example ONE at quantity 1
        // must price at 9.00, while ONE at 100 and at 400 must price at 8.00.
        for (String[] probe : List.of(new String[]{ONE, "1", "9.00"}, new String[]{ONE, "100", "8.00"},
                new String[]{ONE, "400", "8.00"}, new String[]{UNIT, "100", "4.50"})) {
            Map<String, Object> price = call(ec, "mantle.product.PriceServices.get#ProductPrice", Map.of(
                    "productId", probe[0], "quantity", new BigDecimal(probe[1]), "priceUomId", "USD",
                    "vendorPartyId", SUPPLIER, "customerPartyId", ORG, "validDate", Timestamp.from(date)));
            // compareTo ignores scale, so a native price of 8.0 passes the 8.00 expectation.
            if (CommercialLedgerService.decimal(price.get("price")).compareTo(new BigDecimal(probe[2])) != 0)
                throw new CommercialLedgerService.KnownFailure("CASE08_PRICE_MISMATCH", "原生采购价与审批配方不符。");
            // productPriceId is recorded too, so a different price row answering with the same
            // amount still changes the fingerprint.
            prices.add(Map.of("productId", probe[0], "quantity", probe[1], "unitAmount",
                    CommercialLedgerService.decimal(price.get("price")).toPlainString(), "productPriceId",
                    CommercialLedgerService.text(price.get("productPriceId"))));
        }
        // Only this recipe is fingerprinted; the normalized input and payment plan are returned
        // but are not covered by the hash.
        LinkedHashMap<String, Object> recipe = new LinkedHashMap<>();
        recipe.put("configuration", config);
        recipe.put("prices", prices);
        recipe.put("lines", lines());
        // 23795.00 is the sum of the lines() amounts: 3200.00 + 450.00 + 20000.00 + 145.00.
        recipe.put("grandTotal", "23795.00");
        // businessDate is the Asia/Shanghai calendar date of the resolved instant, so a noon-local
        // instant keeps the date the caller supplied.
        recipe.put("businessDate", date.atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString());
        // The copy replaces transactionDate with the resolved instant string, so a plain date and
        // a full timestamp for the same moment normalize alike.
        LinkedHashMap<String, Object> normalized = new LinkedHashMap<>(GovernedPurchaseOrderService.normalizedInput(input));
        normalized.put("transactionDate", date.toString());
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("normalizedInput", normalized);
        result.put("approvedRecipe", recipe);
        result.put("configurationFingerprint", fingerprint(recipe));
        result.put("purchaseItems", lines());
        result.put("priceProbes", prices);
        result.put("grandTotal", "23795.00");
        result.put("paymentPlan", Map.of("fromPartyId", ORG, "toPartyId", SUPPLIER, "paymentMethodId",
                FROM_METHOD, "toPaymentMethodId", TO_METHOD, "paymentInstrumentEnumId", "PiAch",
                "statusId", "PmntPromised", "amount", "23795.00"));
        // These flags mark the preview as free of writes; nothing in preflight creates or updates
        // rows.
        result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        return result;
    }

    /**
     * Runs the whole approval as one unit under the runner; KnownFailure here propagates to the
     * runner rather than being turned into an error map by context.
     */
    @Override
    public Map<String, Object> apply(String actor, String command, Map<String, Object> input) {
        return runner.execute(actor, () -> {
            ExecutionContext ec = ecf.getExecutionContext();
            // disableAuthz reports the earlier state, and the finally block re-enables only if
            // authorization was on before, so a caller that had it off keeps it off.
            boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                // Re-checked because identity or permissions may have changed since preview.
                if (!allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId"))))
                    throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "采购身份或权限已变化。");
                // Takes a row lock on the organization's accounting preference before the
                // duplicate lookup, so applies that both take this lock cannot both pass the
                // lookup while one holds it.
                ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
                        .condition("organizationPartyId", ORG).forUpdate(true).one();
                // Idempotency: a second apply with the same command finds the earlier order by
                // name and returns its receipt with reused=true, skipping the fingerprint
                // comparison and creating nothing.
                String prior = findOrder(ec, command);
                if (!prior.isEmpty()) return receipt(ec, actor, command, prior, input, true);
                Map<String, Object> current = preflight(ec, input, true);
                // Both checks are needed: the first catches a stale preview, and the second, which
                // rehashes the client's recipe, catches a client that sent a current fingerprint
                // alongside an edited recipe.
                if (!Objects.equals(input.get("configurationFingerprint"), current.get("configurationFingerprint"))
                        || !fingerprint(input.get("approvedRecipe")).equals(fingerprint(current.get("approvedRecipe"))))
                    throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE", "预览后采购配置或原生价格已变化，请重新预览。");
                // These table-wide counts are compared after approval; rows added anywhere in
                // either table in the meantime also trip that check.
                long books = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").count();
                long entries = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry").count();
                // Setting the effective time makes the order's entry and placed dates equal the
                // business instant, which receipt later requires exactly.
                ec.getUser().setEffectiveTime(Timestamp.from(businessInstant(input.get("transactionDate"))));
                // The orderName built from the command is the key findOrder searches on; changing
                // its format would break reuse and reconcile.
                Map<String, Object> created = call(ec, "mantle.order.OrderServices.create#Order", Map.of("customerPartyId", ORG,
                        "vendorPartyId", SUPPLIER, "currencyUomId", "USD", "facilityId", WAREHOUSE,
                        "orderName", command + ":purchase-order"));
                String id = CommercialLedgerService.text(created.get("orderId"));
                String part = CommercialLedgerService.text(created.get("orderPartSeqId"));
                // receipt expects a single part with sequence "01", so any other result is
                // rejected here before lines are added.
                if (id.isEmpty() || !"01".equals(part)) throw new CommercialLedgerService.KnownFailure("NATIVE_TRANSACTION_FAILED", "原生订单或分段身份缺失。");
                for (Map<String, Object> line : lines()) {
                    LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
                    fields.put("orderId", id);
                    fields.put("orderPartSeqId", part);
                    fields.put("itemTypeEnumId", line.get("itemTypeEnumId"));
                    // The freight line has no product, so it is created as a plain item with fixed
                    // amount and description.
                    if ("ItemShipping".equals(line.get("itemTypeEnumId"))) {
                        fields.put("unitAmount", new BigDecimal("145.00"));
                        fields.put("itemDescription", "Incoming Freight（演示采购运费）");
                        call(ec, "mantle.order.OrderServices.create#OrderItem", fields);
                    } else {
                        fields.put("productId", line.get("productId"));
                        fields.put("quantity", new BigDecimal(CommercialLedgerService.text(line.get("quantity"))));
                        // Only the asset line carries an explicit unit amount; the inventory lines
                        // get theirs from the service, and receipt later requires 8.00 and 4.50
                        // for them.
                        if (EQUIP.equals(line.get("productId"))) fields.put("unitAmount", new BigDecimal("10000.00"));
                        call(ec, "mantle.order.OrderServices.add#OrderProductQuantity", fields);
                    }
                }
                call(ec, "mantle.order.OrderServices.set#OrderBillingShippingInfo", Map.of("orderId", id,
                        "orderPartSeqId", part, "paymentMethodId", FROM_METHOD, "toPaymentMethodId", TO_METHOD,
                        "paymentInstrumentEnumId", "PiAch", "shippingPostalContactMechId", ADDRESS,
                        "shippingTelecomContactMechId", PHONE, "shipmentMethodEnumId", "ShMthPickUp"));
                // Order of calls: place, then the subclass hook, then approve.
                call(ec, "mantle.order.OrderServices.place#Order", Map.of("orderId", id));
                beforeApproval(ec, id);
                call(ec, "mantle.order.OrderServices.approve#Order", Map.of("orderId", id));
                // Approval must leave both ledger tables at their earlier counts; one extra
                // transaction or entry fails the whole apply.
                if (books != ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").count()
                        || entries != ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry").count())
                    throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "采购审批不能新增会计凭证或分录。");
                return receipt(ec, actor, command, id, input, false);
            } finally {
                if (!disabled) ec.getArtifactExecution().enableAuthz();
            }
        });
    }
    /**
     * Hook for subclasses between placing and approving; it does nothing here.
     */
    protected void beforeApproval(ExecutionContext ec, String id) { }

    /**
     * Runs a native service synchronously and treats any error message left in the context as
     * failure, joining all messages into one KnownFailure.
     */
    static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> input) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(input).call();
        if (ec.getMessage().hasError()) throw new CommercialLedgerService.KnownFailure("NATIVE_TRANSACTION_FAILED",
                "原生采购服务拒绝：" + String.join("; ", ec.getMessage().getErrors()));
        return result;
    }

    /**
     * Reads back without writing: no order gives noEffect, otherwise the order is verified as a
     * reused receipt against the given input's date.
     */
    @Override
    public Map<String, Object> reconcile(String actor, String command, Map<String, Object> input) {
        return context(ec -> {
            if (!allowed(ec, actor, ORG)) return CommercialLedgerService.denied();
            String id = findOrder(ec, command);
            return id.isEmpty() ? Map.of("noEffect", true) : receipt(ec, actor, command, id, input, true);
        });
    }

    /**
     * Returns the unverified native source, and only when the scene command is an
     * approve-purchase-order command whose transaction belongs to this actor and this instance's
     * tenant scope.
     */
    public Map<String, Object> readNativeSource(String actor, String command) {
        return context(ec -> {
            if (!allowed(ec, actor, ORG)) return CommercialLedgerService.denied();
            EntityValue cmd = ec.getEntity().find("magicball.scene.SceneCommand").condition("sceneCommandId", command).one();
            if (cmd == null || !"procurement.approve-purchase-order".equals(cmd.get("commandType")))
                return CommercialLedgerService.error("RESOURCE_NOT_FOUND", "08采购原命令不存在。");
            EntityValue tx = ec.getEntity().find("magicball.scene.SceneTransaction").condition("sceneTransactionId", cmd.get("sceneTransactionId")).one();
            // The scope is derived from the identity stored under the runtime path, so sources
            // recorded under another instance are denied.
            String scope = SuiteInstanceIdentity.executionScope(SuiteInstanceIdentity.loadOrCreate(Path.of(ecf.getRuntimePath())));
            if (tx == null || !actor.equals(tx.get("applicationPrincipalId")) || !scope.equals(tx.get("tenantId")))
                return CommercialLedgerService.denied();
            String id = findOrder(ec, command);
            if (id.isEmpty()) return CommercialLedgerService.error("RESOURCE_NOT_FOUND", "采购原生来源尚未创建。");
            return nativeSource(ec, id);
        });
    }

    /**
     * Returns an empty string when no order has the command's name; two or more matches throw,
     * since the name must identify one order.
     */
    private String findOrder(ExecutionContext ec, String command) {
        EntityList list = ec.getEntity().find(HEADER).condition("orderName", command + ":purchase-order").list();
        if (list.size() > 1) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "采购命令来源不唯一。");
        return list.isEmpty() ? "" : CommercialLedgerService.text(list.get(0).get("orderId"));
    }

    /**
     * Verifies the order against the approved content and builds the receipt; reused only marks
     * whether the order already existed.
     */
    private Map<String, Object> receipt(ExecutionContext ec, String actor, String command, String id,
                                        Map<String, Object> input, boolean reused) {
        Map<String, Object> source = nativeSource(ec, id);
        // liveSource keeps the current read for shipment checks and for output even when source is
        // swapped for the historical snapshot.
        Map<String, Object> liveSource = source;
        // A non-empty result means goods were received against this order, which legitimately
        // changes its status and adds receipt and shipment rows.
        Map<String, Object> received = PurchaseReceiptService.verifiedForOrder(ec, actor, id);
        boolean downstream = !received.isEmpty();
        // After receipt, the live source is normalized back to approval-time shape (status
        // approved, receipts and shipment sources emptied) and must hash equal to the "after"
        // snapshot stored on the command.
        if (downstream) {
            EntityValue cmd = ec.getEntity().find("magicball.scene.SceneCommand")
                    .condition("sceneCommandId", command).useCache(false).one();
            Map<String, Object> historical = map(readJson(CommercialLedgerService.text(cmd.get("receiptJson"))).get("after"));
            Map<String, Object> normalized = JSON.convertValue(source, new TypeReference<Map<String, Object>>() { });
            map(normalized.get("order")).put("statusId", "OrderApproved");
            normalized.put("receipts", List.of());
            normalized.put("shipmentSources", List.of());
            require(fingerprint(normalized).equals(fingerprint(historical)), "收货后原采购不可变身份、四行、付款承诺或其他来源发生变化。");
            // From here on the checks run against the stored snapshot, whose receipt lists were
            // empty at approval.
            source = historical;
        }
        Map<String, Object> header = map(source.get("order"));
        List<Map<String, Object>> parts = CommercialLedgerService.maps(source.get("parts"));
        List<Map<String, Object>> items = CommercialLedgerService.maps(source.get("items"));
        List<Map<String, Object>> payments = CommercialLedgerService.maps(source.get("payments"));
        // Amounts are compared with compareTo against 23795, so the stored scale does not matter.
        require((command + ":purchase-order").equals(header.get("orderName"))
                && "OrderApproved".equals(header.get("statusId")) && "USD".equals(header.get("currencyUomId"))
                && CommercialLedgerService.decimal(header.get("grandTotal")).compareTo(new BigDecimal("23795")) == 0,
                "原订单状态、金额或币种不符。");
        // The input date must resolve to the same instant used at apply, or the entry and placed
        // dates will not match.
        String date = businessInstant(input.get("transactionDate")).toString();
        require(date.equals(header.get("entryDate")) && date.equals(header.get("placedDate")), "原订单业务日期不符。");
        // Exactly one part, four items and one payment; extra or missing rows fail before any
        // indexed access.
        require(parts.size() == 1 && items.size() == 4 && payments.size() == 1, "原生采购四行、唯一分段或付款承诺数量不符。");
        Map<String, Object> part = parts.get(0);
        Map<String, Object> payment = payments.get(0);
        require("01".equals(part.get("orderPartSeqId")) && ORG.equals(part.get("customerPartyId"))
                && SUPPLIER.equals(part.get("vendorPartyId")) && WAREHOUSE.equals(part.get("facilityId"))
                && ADDRESS.equals(part.get("postalContactMechId")) && PHONE.equals(part.get("telecomContactMechId"))
                && "ShMthPickUp".equals(part.get("shipmentMethodEnumId")), "原生收货及买卖方不符。");
        List<Map<String, Object>> expected = lines();
        // Items are read sorted by orderItemSeqId, so item i must be sequence i+1 in two digits
        // (i=0 gives "01") and match lines() at the same position.
        for (int i = 0; i < 4; i++) {
            Map<String, Object> actual = items.get(i), wanted = expected.get(i);
            require(id.equals(actual.get("orderId")) && "01".equals(actual.get("orderPartSeqId"))
                    && String.format("%02d", i + 1).equals(actual.get("orderItemSeqId"))
                    && wanted.get("itemTypeEnumId").equals(actual.get("itemTypeEnumId"))
                    && CommercialLedgerService.text(wanted.get("productId")).equals(CommercialLedgerService.text(actual.get("productId")))
                    && CommercialLedgerService.decimal(wanted.get("quantity")).compareTo(CommercialLedgerService.decimal(actual.get("quantity"))) == 0
                    && CommercialLedgerService.decimal(wanted.get("unitAmount")).compareTo(CommercialLedgerService.decimal(actual.get("unitAmount"))) == 0,
                    "原生采购行不同于批准内容。");
        }
        // The single payment must be the promised ACH payment from the buyer to the supplier for
        // the full 23795 in USD, using both configured methods.
        require(id.equals(payment.get("orderId")) && "01".equals(payment.get("orderPartSeqId"))
                && ORG.equals(payment.get("fromPartyId")) && SUPPLIER.equals(payment.get("toPartyId"))
                && "PiAch".equals(payment.get("paymentInstrumentEnumId")) && "PmntPromised".equals(payment.get("statusId"))
                && "USD".equals(payment.get("amountUomId")) && CommercialLedgerService.decimal(payment.get("amount")).compareTo(new BigDecimal("23795")) == 0
                && FROM_METHOD.equals(payment.get("paymentMethodId")) && TO_METHOD.equals(payment.get("toPaymentMethodId")),
                "原生付款承诺与采购订单不符。");
        // Approval may not leave any receipt, issuance, payment application, gateway response or
        // payment-linked ledger transaction.
        for (String key : List.of("receipts", "issuances", "paymentApplications", "paymentGatewayResponses", "paymentTransactions"))
            require(CommercialLedgerService.maps(source.get(key)).isEmpty(), "采购审批不得产生收货、出库、发货或支付账务。");
        // Shipments are checked against the live source, since they appear only after approval.
        validateDownstreamShipments(ec, id, liveSource);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("schemaVersion", "magicball.purchase-order-receipt/v1");
        result.put("operationId", "procurement.approve-purchase-order");
        result.put("sceneCommandId", command);
        result.put("orderId", id);
        result.put("paymentId", payment.get("paymentId"));
        result.put("organizationPartyId", ORG);
        result.put("after", source);
        // currentSource and downstreamReceiptVerified are present only when received goods forced
        // the snapshot comparison.
        if (downstream) {
            result.put("currentSource", liveSource);
            result.put("downstreamReceiptVerified", true);
        }
        result.put("readBackVerified", true);
        result.put("reused", reused);
        return result;
    }

    /**
     * Each shipment item source must name a product from the order, a purchase shipment from the
     * supplier to the organization, a positive quantity and the matching line sequence. Running
     * totals per sequence may not exceed the ordered quantity: two rows of 250 for ONE reach 500,
     * which is over 400, and fail.
     */
    private void validateDownstreamShipments(ExecutionContext ec, String order, Map<String, Object> source) {
        HashMap<String, BigDecimal> totals = new HashMap<>();
        for (Map<String, Object> row : CommercialLedgerService.maps(source.get("shipmentSources"))) {
            // The freight line is skipped because its product ID is empty, so a source row with an
            // empty product finds no line and fails.
            Map<String, Object> expected = lines().stream().filter(x -> !CommercialLedgerService.text(x.get("productId")).isEmpty()
                    && CommercialLedgerService.text(x.get("productId")).equals(row.get("productId"))).findFirst()
                    .orElseThrow(() -> new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "后续物流来源商品不属于原采购。"));
            EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                    .condition("shipmentId", row.get("shipmentId")).one();
            require(order.equals(row.get("orderId")) && shipment != null
                    && "ShpTpPurchase".equals(shipment.get("shipmentTypeEnumId"))
                    && SUPPLIER.equals(shipment.get("fromPartyId")) && ORG.equals(shipment.get("toPartyId"))
                    && CommercialLedgerService.decimal(row.get("quantity")).signum() > 0, "后续物流来源主体或数量不符。");
            String sequence = CommercialLedgerService.text(row.get("orderItemSeqId"));
            // indexOf works because Map.of equality is by content; ONE maps to index 0, so its
            // rows must carry "01".
            require(String.format("%02d", lines().indexOf(expected) + 1).equals(sequence), "后续物流来源未绑定原采购行。");
            totals.merge(sequence, CommercialLedgerService.decimal(row.get("quantity")), BigDecimal::add);
            require(totals.get(sequence).compareTo(CommercialLedgerService.decimal(expected.get("quantity"))) <= 0, "后续物流来源超过原采购数量。");
        }
    }

    /**
     * Assembles the order's native rows into one map, each list sorted by its ID field and read
     * past the entity cache. Payment-linked applications, gateway responses and ledger
     * transactions are gathered per payment and concatenated.
     */
    static Map<String, Object> nativeSource(ExecutionContext ec, String id) {
        EntityValue header = ec.getEntity().find(HEADER).condition("orderId", id).one();
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("readOnly", true);
        result.put("authority", "native-entities");
        result.put("order", CommercialLedgerService.fields(header, "orderId", "orderName", "statusId",
                "currencyUomId", "entryDate", "placedDate", "grandTotal"));
        result.put("parts", rows(ec, "mantle.order.OrderPart", "orderId", id, "orderPartSeqId",
                "orderId", "orderPartSeqId", "vendorPartyId", "customerPartyId", "facilityId",
                "postalContactMechId", "telecomContactMechId", "shipmentMethodEnumId"));
        result.put("items", rows(ec, "mantle.order.OrderItem", "orderId", id, "orderItemSeqId",
                "orderId", "orderItemSeqId", "orderPartSeqId", "productId", "itemTypeEnumId",
                "quantity", "unitAmount"));
        List<Map<String, Object>> payments = rows(ec, "mantle.account.payment.Payment", "orderId", id, "paymentId",
                "paymentId", "orderId", "orderPartSeqId", "fromPartyId", "toPartyId", "paymentMethodId",
                "toPaymentMethodId", "paymentInstrumentEnumId", "statusId", "amount", "amountUomId");
        result.put("payments", payments);
        result.put("receipts", rows(ec, "mantle.product.receipt.AssetReceipt", "orderId", id,
                "assetReceiptId", "assetReceiptId", "orderId", "orderItemSeqId", "quantityAccepted"));
        result.put("issuances", rows(ec, "mantle.product.issuance.AssetIssuance", "orderId", id,
                "assetIssuanceId", "assetIssuanceId", "orderId", "quantity"));
        result.put("shipmentSources", rows(ec, "mantle.shipment.ShipmentItemSource", "orderId", id,
                "shipmentItemSourceId", "shipmentItemSourceId", "orderId", "shipmentId", "productId",
                "orderItemSeqId", "quantity"));
        ArrayList<Map<String, Object>> applications = new ArrayList<>(), responses = new ArrayList<>(), trans = new ArrayList<>();
        for (Map<String, Object> payment : payments) {
            Object pid = payment.get("paymentId");
            applications.addAll(rows(ec, "mantle.account.payment.PaymentApplication", "paymentId", pid,
                    "paymentApplicationId", "paymentApplicationId", "paymentId", "amountApplied"));
            responses.addAll(rows(ec, "mantle.account.method.PaymentGatewayResponse", "paymentId", pid,
                    "paymentGatewayResponseId", "paymentGatewayResponseId", "paymentId"));
            trans.addAll(rows(ec, "mantle.ledger.transaction.AcctgTrans", "paymentId", pid,
                    "acctgTransId", "acctgTransId", "paymentId"));
        }
        result.put("paymentApplications", applications);
        result.put("paymentGatewayResponses", responses);
        result.put("paymentTransactions", trans);
        return result;
    }

    /**
     * Reads all rows of an entity matching one field, ordered by one field with the cache
     * bypassed, keeping only the named fields.
     */
    private static List<Map<String, Object>> rows(ExecutionContext ec, String entity, String key, Object value,
                                                  String order, String... fields) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (EntityValue row : ec.getEntity().find(entity).condition(key, value).orderBy(order).useCache(false).list())
            result.add(CommercialLedgerService.fields(row, fields));
        return result;
    }

    /**
     * The approved lines, in item-sequence order: 400 × 8.00 = 3200.00, 100 × 4.50 = 450.00, 2 ×
     * 10000.00 = 20000.00, plus one freight line at 145.00.
     */
    static List<Map<String, Object>> lines() {
        return List.of(Map.of("productId", ONE, "itemTypeEnumId", "ItemInventory", "quantity", "400", "unitAmount", "8.00", "amount", "3200.00"),
                Map.of("productId", UNIT, "itemTypeEnumId", "ItemInventory", "quantity", "100", "unitAmount", "4.50", "amount", "450.00"),
                Map.of("productId", EQUIP, "itemTypeEnumId", "ItemAsset", "quantity", "2", "unitAmount", "10000.00", "amount", "20000.00"),
                Map.of("productId", "", "itemTypeEnumId", "ItemShipping", "quantity", "1", "unitAmount", "145.00", "amount", "145.00"));
    }

    /**
     * A plain yyyy-MM-dd date becomes noon in Asia/Shanghai, which is 04:00 UTC on the same date;
     * anything else goes to the shared timestamp parser.
     */
    private static Instant businessInstant(Object raw) {
        String date = CommercialLedgerService.text(raw);
        return date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                ? LocalDate.parse(date).atTime(12, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant()
                : CommercialLedgerService.timestamp(date).toInstant();
    }
    private static void require(boolean ok, String message) { if (!ok) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", message); }
    /**
     * Dates, including SQL timestamps, become ISO instants and everything else goes through
     * String.valueOf, so null becomes "null".
     */
    private static String recipeValue(Object value) { return value instanceof Date date ? date.toInstant().toString() : String.valueOf(value); }
    /**
     * Output is "sha256:" followed by lowercase hex of the digest of the key-sorted JSON bytes;
     * any failure becomes IllegalStateException, which context reports as source unavailable.
     */
    private static String fingerprint(Object input) { try { return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JSON.writeValueAsBytes(input))); } catch (Exception failure) { throw new IllegalStateException(failure); } }
    /**
     * A value that is not a map yields an empty immutable map.
     */
    private static Map<String, Object> map(Object value) { return value instanceof Map ? (Map<String, Object>) value : Map.of(); }
    /**
     * A snapshot that cannot be parsed is reported as a read-back mismatch rather than a generic
     * failure.
     */
    private static Map<String, Object> readJson(String value) { try { return JSON.readValue(value, new TypeReference<>() { }); } catch (Exception failure) { throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "原采购来源快照不可读。"); } }

    /**
     * Each call gets its own execution context, which is destroyed in finally. Known failures keep
     * their own code, and any other exception is logged and reported with a generic unavailable
     * code.
     */
    private Map<String, Object> context(Work work) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            return work.run(ec);
        } catch (CommercialLedgerService.KnownFailure failure) {
            return CommercialLedgerService.error(failure.code, failure.getMessage());
        } catch (Exception failure) {
            LoggerFactory.getLogger(getClass()).error("Native purchase source read failed", failure);
            return CommercialLedgerService.error("PURCHASE_SOURCE_UNAVAILABLE", "采购原生来源暂不可读。");
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }
    /**
     * Lets work throw checked exceptions so that context can map them all in one place.
     */
    @FunctionalInterface private interface Work { Map<String, Object> run(ExecutionContext ec) throws Exception; }
}
