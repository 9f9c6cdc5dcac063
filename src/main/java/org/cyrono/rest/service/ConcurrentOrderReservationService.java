/*
 * Previews, launches and read-back-verifies a fixed run of five concurrent order placements for
 * one organization, each placing 60 units of each of two products. preview runs preflight, which
 * checks the prepared configuration, takes an inventory snapshot and fingerprints the approved
 * recipe. apply repeats preflight and requires the caller's fingerprints to still match. It then
 * stores five PENDING intent rows in one transaction and releases five pool threads together
 * through latches. Each thread locks its intent, places an order through the order services and
 * marks the intent COMMITTED. reconcileNative then rereads every intent, order, item, reservation
 * and payment, and checks timing overlap and inventory conservation. All request-side work runs
 * through context, which turns failures into error maps.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;

/** Native entity path for the <code>inventory.place-concurrent-orders</code> operation. */
public class ConcurrentOrderReservationService implements GovernedConcurrentOrderReservationService.LedgerGateway {
    /**
     * Entity names shared by the read, apply and reconcile paths. WORKER rows are the per-command
     * intents, one per workerIndex from 0 to 4, and each links a thread to the order it placed.
     */
    static final String WORKER = "magicball.scene.ConcurrentOrderWorker";
    static final String HEADER = "mantle.order.OrderHeader";
    static final String ITEM = "mantle.order.OrderItem";
    static final String RESERVATION = "mantle.product.issuance.AssetReservation";
    static final String ASSET = "mantle.product.asset.Asset";
    /**
     * Sorting map entries by key keeps the serialized bytes, and so the SHA-256 fingerprint,
     * independent of insertion order.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(com.fasterxml.jackson.databind.SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    private final ExecutionContextFactory ecf;
    /**
     * Runs each worker body under the acting application principal. Only the pool threads use it;
     * the request-side methods go through context instead.
     */
    private final ApprovedApplicationPrincipalRunner runner;

    public ConcurrentOrderReservationService(ExecutionContextFactory executionContextFactory) {
        ecf = executionContextFactory;
        runner = new ApprovedApplicationPrincipalRunner(ecf);
    }

    /**
     * The reconcile flag is not consulted. If the isolation check or an authorization lookup
     * throws, context returns an error map that has no authorized key, and the comparison with
     * Boolean.TRUE then yields false.
     */
    @Override public boolean authorized(String applicationPrincipalId, String organizationPartyId, boolean reconcile) {
        return Boolean.TRUE.equals(context(ec -> Map.of("authorized",
                allowed(ec, applicationPrincipalId, organizationPartyId))).get("authorized"));
    }
    /**
     * Isolation is checked first, so a failing check throws before any authorization lookup. The
     * fixed organization test short-circuits both lookups for any other organization. After that,
     * the ledger authorization and the CONCURRENT_ORDER_RESERVE permission must both hold.
     */
    private boolean allowed(ExecutionContext ec, String applicationPrincipalId, String organizationPartyId) {
        SuiteDemoEnvironment.requireIsolatedDatabase(ecf, ec);
        return "MB74_ORG_RETAIL".equals(organizationPartyId) && CommercialLedgerService.authorized(ec,
                applicationPrincipalId, organizationPartyId, true)
                && SuiteAccountAuthorization.hasPermission(ec, applicationPrincipalId,
                        "CONCURRENT_ORDER_RESERVE", false);
    }

    /**
     * After the authorization gate this only runs preflight. A caller can therefore obtain the
     * plan and fingerprints that apply needs without any order being created.
     */
    @Override public Map<String, Object> preview(String applicationPrincipalId, Map<String, Object> input) {
        return context(ec -> {
            if (!allowed(ec, applicationPrincipalId, CommercialLedgerService.text(input.get("organizationPartyId"))))
                return CommercialLedgerService.denied();
            return preflight(ec, input);
        });
    }

    /**
     * Returns the raw entity rows for one command, but only to the actor who owns its scene
     * transaction within this suite's execution scope.
     */
    public Map<String, Object> readNativeSource(String actorId, String commandId) {
        return context(ec -> {
            if (!allowed(ec, actorId, "MB74_ORG_RETAIL")) return CommercialLedgerService.denied();
            EntityValue command = ec.getEntity().find("magicball.scene.SceneCommand")
                    .condition("sceneCommandId", commandId).one();
            // A missing command and a command of another type give the same not-found error.
            if (command == null || !"inventory.place-concurrent-orders".equals(command.get("commandType")))
                return CommercialLedgerService.error("RESOURCE_NOT_FOUND", "07原命令不存在。");
            EntityValue transaction = ec.getEntity().find("magicball.scene.SceneTransaction")
                    .condition("sceneTransactionId", command.get("sceneTransactionId")).one();
            // The tenant scope is derived from the suite identity kept under the runtime path, and
            // it must equal the transaction's tenantId.
            String suiteScope = SuiteInstanceIdentity.executionScope(SuiteInstanceIdentity.loadOrCreate(
                    java.nio.file.Path.of(ecf.getRuntimePath())));
            // A missing transaction, a different actor and another tenant scope all return the
            // denied map rather than not-found.
            if (transaction == null || !actorId.equals(transaction.get("applicationPrincipalId"))
                    || !suiteScope.equals(transaction.get("tenantId")))
                return CommercialLedgerService.denied();
            return nativeSource(ec, commandId);
        });
    }

    /**
     * Collects rows without verifying them. Unlike reconcileNative it never throws on mismatched
     * data, so it shows what the entities hold for a command even after a failed or partial run.
     */
    static Map<String, Object> nativeSource(ExecutionContext ec, String commandId) {
        List<Map<String, Object>> workers = new ArrayList<>(), orders = new ArrayList<>(), items = new ArrayList<>(),
                reservations = new ArrayList<>(), payments = new ArrayList<>(), assets = new ArrayList<>(),
                details = new ArrayList<>(), parts = new ArrayList<>(), issuances = new ArrayList<>(),
                shipmentSources = new ArrayList<>();
        // Workers come back sorted by index; indexes that never got an intent row are simply
        // absent here.
        for (EntityValue item : ec.getEntity().find(WORKER).condition("sceneCommandId", commandId)
                .orderBy("workerIndex").list())
            workers.add(CommercialLedgerService.fields(item, "sceneCommandId", "workerIndex", "organizationPartyId",
                    "applicationPrincipalId", "workerState", "orderId", "launchedAt", "startedAt", "finishedAt",
                    "elapsedMillis", "executionThread", "errorCode"));
        // Orders are found by name. Each worker names its order commandId + ":worker-" + index, so
        // this LIKE pattern matches every order placed for the command, whatever its intent's
        // state.
        for (EntityValue order : ec.getEntity().find(HEADER).condition("orderName", EntityCondition.LIKE, commandId + ":worker-%")
                .orderBy("orderId").list()) {
            Object orderId = order.get("orderId");
            orders.add(CommercialLedgerService.fields(order, "orderId", "orderName", "statusId", "productStoreId",
                    "currencyUomId", "entryDate", "placedDate", "grandTotal"));
            // Parts, issuances, shipment sources, items, reservations and payments are gathered
            // per order and sorted by their own ids, so each flat list keeps the order-by-order
            // grouping.
            for (EntityValue part : ec.getEntity().find("mantle.order.OrderPart").condition("orderId", orderId)
                    .orderBy("orderPartSeqId").list()) parts.add(CommercialLedgerService.fields(part,
                    "orderId", "orderPartSeqId", "vendorPartyId", "customerPartyId",
                    "postalContactMechId", "telecomContactMechId"));
            for (EntityValue issuance : ec.getEntity().find("mantle.product.issuance.AssetIssuance")
                    .condition("orderId", orderId).orderBy("assetIssuanceId").list()) issuances.add(CommercialLedgerService.fields(issuance,
                    "assetIssuanceId", "orderId", "orderItemSeqId", "productId", "quantity"));
            for (EntityValue source : ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                    .condition("orderId", orderId).orderBy("shipmentItemSourceId").list()) shipmentSources.add(CommercialLedgerService.fields(source,
                    "shipmentItemSourceId", "orderId", "orderItemSeqId", "productId", "quantity"));
            for (EntityValue item : ec.getEntity().find(ITEM).condition("orderId", orderId)
                    .orderBy("orderItemSeqId").list()) items.add(CommercialLedgerService.fields(item,
                    "orderId", "orderItemSeqId", "orderPartSeqId", "itemTypeEnumId", "productId", "quantity", "unitAmount"));
            for (EntityValue reservation : ec.getEntity().find(RESERVATION).condition("orderId", orderId)
                    .orderBy("assetReservationId").list()) reservations.add(CommercialLedgerService.fields(reservation,
                    "assetReservationId", "assetId", "productId", "orderId", "orderItemSeqId", "quantity",
                    "quantityNotAvailable", "quantityNotIssued", "reservedDate"));
            for (EntityValue payment : ec.getEntity().find("mantle.account.payment.Payment")
                    .condition("orderId", orderId).orderBy("paymentId").list()) payments.add(CommercialLedgerService.fields(payment,
                    "paymentId", "orderId", "statusId", "paymentMethodId", "paymentGatewayConfigId",
                    "paymentInstrumentEnumId", "amount", "amountUomId"));
        }
        // Assets and asset details are read for the two products as a whole, not filtered to this
        // command, so they also include rows from other runs.
        for (String product : List.of("MB74_STOCK_ONE", "MB74_UNIT"))
            for (EntityValue asset : ec.getEntity().find(ASSET).condition("productId", product).orderBy("assetId").list())
                assets.add(CommercialLedgerService.fields(asset, "assetId", "productId", "facilityId",
                        "ownerPartyId", "statusId", "quantityOnHandTotal", "availableToPromiseTotal"));
        for (String product : List.of("MB74_STOCK_ONE", "MB74_UNIT"))
            for (EntityValue detail : ec.getEntity().find("mantle.product.asset.AssetDetail")
                    .condition("productId", product).orderBy("assetDetailId").list())
                details.add(CommercialLedgerService.fields(detail, "assetDetailId", "assetId", "productId",
                        "effectiveDate", "quantityOnHandDiff", "availableToPromiseDiff", "assetReservationId"));
        // Map.of has no defined iteration order, so the nine keys copied here appear in an
        // unspecified order. The three keys put afterwards follow them in insertion order; Map.of
        // accepts at most ten pairs.
        Map<String, Object> result = new LinkedHashMap<>(Map.of(
                "readOnly", true, "authority", "native-entities", "workers", workers,
                "orders", orders, "items", items, "reservations", reservations,
                "payments", payments, "assets", assets, "assetDetails", details));
        result.put("parts", parts); result.put("issuances", issuances); result.put("shipmentSources", shipmentSources);
        EntityValue gateway = ec.getEntity().find("mantle.account.method.PaymentGatewayConfig")
                .condition("paymentGatewayConfigId", "MB74_TEST_AUTH").useCache(false).one();
        // A missing gateway config yields an empty map instead of null.
        result.put("paymentGateway", gateway == null ? Map.of() : CommercialLedgerService.fields(gateway,
                "paymentGatewayConfigId", "paymentGatewayTypeEnumId", "authorizeServiceName",
                "captureServiceName", "releaseServiceName", "refundServiceName"));
        return result;
    }

    /**
     * Throws KnownFailure on any configuration drift, and the calling context turns that into an
     * error map, so neither preview nor apply continues on an unprepared or altered setup. The
     * returned map's configurationFingerprint and approvedRecipe are what apply later compares.
     */
    private Map<String, Object> preflight(ExecutionContext ec, Map<String, Object> input) {
        List<Map<String, Object>> configuration = new ArrayList<>();
        for (FlowerCase07PreparationService.Row row : FlowerCase07PreparationService.recipe()) {
            // Each recipe row is read with the cache turned off; a missing row means preparation
            // has not been run.
            EntityValue value = ec.getEntity().find(row.entity()).condition(row.key()).useCache(false).one();
            if (value == null) throw new CommercialLedgerService.KnownFailure("CASE07_PREPARATION_REQUIRED",
                    "请先准备07的客户、双商品、仓库与测试支付配置。");
            // Every recipe field must be equivalent to the stored value. The first difference
            // fails, and the message names the entity and the field.
            for (Map.Entry<String, Object> field : row.fields().entrySet())
                if (!FlowerCase07PreparationService.equivalent(field.getValue(), value.get(field.getKey())))
                    throw new CommercialLedgerService.KnownFailure("CASE07_CONFIGURATION_MISMATCH",
                            "07配置发生变化，不能推断或覆盖：" + row.entity() + " / " + field.getKey());
            // The recorded fields are the recipe's own key and field values, sorted by name, which
            // the loop above has just found equivalent to the stored ones. They form the
            // configuration list that gets fingerprinted.
            Map<String, Object> observed = new TreeMap<>();
            observed.putAll(row.key()); observed.putAll(row.fields());
            configuration.add(Map.of("entity", row.entity(), "fields", observed));
        }
        EntityValue gateway = ec.getEntity().find("mantle.account.method.PaymentGatewayConfig")
                .condition("paymentGatewayConfigId", "MB74_TEST_AUTH").useCache(false).one();
        // Only authorization may be configured on the test gateway. Any non-empty capture, release
        // or refund service name stops the run.
        for (String service : List.of("captureServiceName", "releaseServiceName", "refundServiceName"))
            if (!CommercialLedgerService.text(gateway.get(service)).isEmpty()) throw new CommercialLedgerService.KnownFailure(
                    "CASE07_SANDBOX_REQUIRED", "07只允许本地测试授权，不允许捕获、退款或真实支付。");
        // The demo store must have no promotions, and exactly one price row per product.
        if (ec.getEntity().find("mantle.product.store.ProductStorePromotion")
                .condition("productStoreId", "MB74_STORE").count() != 0)
            throw new CommercialLedgerService.KnownFailure("CASE07_CONFIGURATION_MISMATCH", "07演示门店不得混入促销规则。");
        for (String product : List.of("MB74_STOCK_ONE", "MB74_UNIT")) if (ec.getEntity().find("mantle.product.ProductPrice")
                .condition("productId", product).condition("productStoreId", "MB74_STORE").count() != 1)
            throw new CommercialLedgerService.KnownFailure("CASE07_CONFIGURATION_MISMATCH",
                    "07每种商品需要唯一显式门店价格。");
        // Throws if the inventory scope check fails. The snapshot is stored in the approved
        // recipe, where apply compares it, and is also the base of the expected projection below.
        List<Map<String, Object>> inventoryBefore = inventory(ec);
        // A mutable copy, so transactionDate can be replaced by its resolved instant.
        Map<String, Object> normalizedInput = new LinkedHashMap<>(GovernedConcurrentOrderReservationService.normalizedInput(input));
        String rawTransactionDate = CommercialLedgerService.text(input.get("transactionDate"));
        // A bare yyyy-MM-dd value is read as 12:00 that day in Asia/Shanghai, which is 04:00 UTC
        // the same day. Any other text goes through CommercialLedgerService.timestamp.
        // transactionInstant repeats this rule for the workers.
        java.time.Instant transactionDate = rawTransactionDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                ? java.time.LocalDate.parse(rawTransactionDate).atTime(12, 0)
                .atZone(java.time.ZoneId.of("Asia/Shanghai")).toInstant()
                : CommercialLedgerService.timestamp(rawTransactionDate).toInstant();
        normalizedInput.put("transactionDate", transactionDate.toString());
        List<Map<String, Object>> expectedInventory = new ArrayList<>();
        for (Map<String, Object> row : inventoryBefore) {
            LinkedHashMap<String, Object> next = new LinkedHashMap<>(row);
            // The projection subtracts 300 (five workers times 60 units) from each product's
            // available-to-promise total. quantityNotAvailable is the shortfall below zero. With
            // 250 available, the expected total is -50 and 50 are not available; with 400 it is
            // 100 and 0.
            BigDecimal atp = CommercialLedgerService.decimal(row.get("availableToPromiseTotal")).subtract(new BigDecimal("300"));
            next.put("availableToPromiseTotal", atp.toPlainString());
            next.put("quantityNotAvailable", atp.negate().max(BigDecimal.ZERO).toPlainString());
            expectedInventory.add(next);
        }
        Map<String, Object> preview = new LinkedHashMap<>();
        preview.put("normalizedInput", normalizedInput);
        preview.put("configurationFingerprint", fingerprint(configuration));
        // The recipe pairs the configuration with the inventory snapshot, so apply's comparison
        // rejects both configuration drift and stock movement since the preview.
        preview.put("approvedRecipe", Map.of("configuration", configuration, "inventoryBefore", inventoryBefore));
        preview.put("inventoryBefore", inventoryBefore);
        preview.put("expectedInventory", expectedInventory);
        // Even-indexed workers list MB74_STOCK_ONE first and odd ones list MB74_UNIT first, the
        // same alternation worker uses when adding lines. Indexes 0, 2 and 4 start with one
        // product, and 1 and 3 with the other.
        preview.put("workerPlan", IntStream.range(0, 5).mapToObj(index -> Map.of("workerIndex", index,
                "firstProductId", index % 2 == 0 ? "MB74_STOCK_ONE" : "MB74_UNIT", "secondProductId",
                index % 2 == 0 ? "MB74_UNIT" : "MB74_STOCK_ONE", "quantityPerProduct", "60")).toList());
        // These entries only describe the run. The 30-second timeout matches the deadline that
        // apply and the workers use.
        preview.put("commercialMutationPerformed", false);
        preview.put("sandboxPaymentOnly", true);
        preview.put("timeoutSeconds", 30);
        preview.put("pricingPolicy", "显式单价；无促销、税费及运费；仅本地测试授权、不扣款");
        return preview;
    }

    /**
     * Runs in two phases. The first, inside one context, authorizes, detects an earlier launch of
     * the same command, re-runs preflight and stores five intents. The second, outside any
     * context, starts the threads and finally reconciles. The input must carry the
     * configurationFingerprint and approvedRecipe returned by preview.
     */
    @Override public Map<String, Object> apply(String applicationPrincipalId, String commandId,
                                               Map<String, Object> input) {
        Map<String, Object> slots = context(ec -> {
            if (!allowed(ec, applicationPrincipalId, CommercialLedgerService.text(input.get("organizationPartyId"))))
                return CommercialLedgerService.denied();
            // Any intent row for this command means it was launched before, and the early return
            // leads to reconcile. Repeating apply with the same commandId therefore never launches
            // a second set of workers.
            long existing = ec.getEntity().find(WORKER).condition("sceneCommandId", commandId).count();
            if (existing > 0) return Map.of("existingIntents", true);
            Map<String, Object> now = preflight(ec, input);
            // canonical lets values that came back through JSON compare equal to freshly read
            // ones, such as the number 60 and 60.00. Any difference in configuration or inventory
            // since preview forces a new preview.
            if (!Objects.equals(input.get("configurationFingerprint"), now.get("configurationFingerprint"))
                    || !fingerprint(input.get("approvedRecipe")).equals(fingerprint(now.get("approvedRecipe"))))
                throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE", "预览后的配置或库存已变化，请重新预览。");
            // Persist all five intents in one transaction before exposing any worker.
            if (!ec.getTransaction().begin(30)) throw new CommercialLedgerService.KnownFailure(
                    "NATIVE_TRANSACTION_FAILED", "并发意图需要独立事务。");
            // A false return from begin counts as failure before any intent is written. All five
            // intents share one launchedAt value, which reconcile later subtracts from finishedAt
            // for the 30-second check.
            try {
                java.sql.Timestamp launchStarted = java.sql.Timestamp.from(java.time.Instant.now());
                for (int index = 0; index < 5; index++) ec.getEntity().makeValue(WORKER).setAll(Map.of(
                        "sceneCommandId", commandId, "workerIndex", index, "organizationPartyId", "MB74_ORG_RETAIL",
                        "applicationPrincipalId", applicationPrincipalId, "workerState", "PENDING",
                        "launchedAt", launchStarted)).create();
                ec.getTransaction().commit();
            } catch (Exception failure) {
                // Rolling back discards any intents already created in this loop. The exception is
                // then rethrown for context to turn into an error map.
                ec.getTransaction().rollback("Concurrent worker intent failed", failure);
                throw failure;
            }
            return Map.of("existingIntents", false);
        });
        // A result carrying an error key stops here, before any thread is started.
        if (slots.containsKey("error")) return slots;
        // Intents already exist, so no threads are launched and the current state is reconciled
        // instead.
        if (Boolean.TRUE.equals(slots.get("existingIntents")))
            return reconcile(applicationPrincipalId, commandId, input);
        // ready reaches zero once all five workers hold their checked intent. start is the single
        // gate they then wait on. done counts each worker's exit, whether it succeeded or failed.
        CountDownLatch ready = new CountDownLatch(5), start = new CountDownLatch(1), done = new CountDownLatch(5);
        // Daemon threads named "case07-" + commandId + "-" followed by 0 to 4. They do not keep
        // the JVM alive, and each name is what a worker stores as executionThread.
        ExecutorService pool = Executors.newFixedThreadPool(5, Thread.ofPlatform().daemon(true)
                .name("case07-" + commandId + "-", 0).factory());
        // One deadline covers both waits, so ready and done together get 30 seconds in total, not
        // 30 each.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        for (int index = 0; index < 5; index++) { final int worker = index;
            // A worker exception is logged, and the intent is moved to FAILED if it is still
            // pending. done is counted down in finally, so a worker that threw never leaves the
            // main thread waiting.
            pool.submit(() -> { try { worker(applicationPrincipalId, commandId, worker, input, ready, start); }
                catch (Exception failure) { org.slf4j.LoggerFactory.getLogger(getClass())
                        .warn("Case07 native worker {} failed for command {}", worker, commandId, failure);
                recordWorkerFailure(commandId, worker); } finally { done.countDown(); } }); }
        boolean finished = false;
        try {
            // The gate opens only after every worker is ready; if ready times out, finished stays
            // false. The finally block counts start down in every case, which releases workers
            // still waiting at the gate. shutdown stops accepting tasks but does not wait for
            // running ones.
            if (ready.await(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                start.countDown();
                finished = done.await(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            }
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        finally { start.countDown(); pool.shutdown(); }
        // Reconcile reads whatever has committed by now. Workers still running after a timeout
        // show up as not committed.
        Map<String, Object> reconciled = reconcile(applicationPrincipalId, commandId, input);
        // Copied so the flag can be overwritten whatever map type reconcile returned.
        reconciled = new LinkedHashMap<>(reconciled);
        // Both checks must hold: the latch wait ended in time, and every intent's own finishedAt
        // minus launchedAt stayed within 30 000 ms.
        reconciled.put("allWorkersFinishedWithin30Seconds",
                finished && Boolean.TRUE.equals(reconciled.get("allWorkersFinishedWithin30Seconds")));
        return reconciled;
    }

    /** Hook run by each worker just before it creates its order. */
    protected void beforeOrder(int workerIndex) { }

    /**
     * Runs on a pool thread with an execution context obtained on that thread. The intent row is
     * read with a row lock and must still be PENDING, otherwise the worker fails before ordering.
     * Times are captured before the gate, so startedAt and elapsedMillis include the wait for the
     * other workers.
     */
    private void worker(String actorId, String commandId, int workerIndex, Map<String, Object> input,
                        CountDownLatch ready, CountDownLatch start) {
        runner.execute(actorId, () -> {
            ExecutionContext worker = ecf.getExecutionContext();
            // Authorization is disabled for this thread's context and re-enabled in finally only
            // if it was on before.
            boolean authzDisabled = worker.getArtifactExecution().disableAuthz();
            try {
                // Authorization is checked again on the worker thread, so a permission revoked
                // between apply and launch stops that worker before it counts down ready.
                if (!allowed(worker, actorId, "MB74_ORG_RETAIL"))
                    throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "并发下单权限已变化。");
                EntityValue intent = worker.getEntity().find(WORKER).condition("sceneCommandId", commandId)
                        .condition("workerIndex", workerIndex).forUpdate(true).one();
                if (intent == null || !"PENDING".equals(intent.get("workerState")))
                    throw new CommercialLedgerService.KnownFailure("WORKER_ALREADY_STARTED", "持久化意图不允许再次下单。");
                java.time.Instant started = java.time.Instant.now();
                long nanos = System.nanoTime();
                // Counting down only after the intent check means a worker that fails earlier
                // never reaches ready, and the main thread's ready wait then times out.
                ready.countDown();
                // Each worker also waits at most 30 seconds at the gate on its own.
                if (!start.await(30, TimeUnit.SECONDS))
                    throw new CommercialLedgerService.KnownFailure("CONCURRENT_START_TIMEOUT", "五线程启动屏障超时。");
                // Each worker's effective time is the transaction instant plus its index in
                // milliseconds. Worker 3 runs at that instant plus 3 ms, so the five workers get
                // distinct timestamps.
                worker.getUser().setEffectiveTime(new java.sql.Timestamp(transactionInstant(
                        CommercialLedgerService.text(input.get("transactionDate"))).toEpochMilli() + workerIndex));
                // The hook runs after the gate has opened and the effective time is set.
                beforeOrder(workerIndex);
                // reconcileNative and nativeSource use this orderName to find and check the order.
                Map<String, Object> shell = call(worker, "mantle.order.OrderServices.create#Order", Map.of(
                        "productStoreId", "MB74_STORE", "currencyUomId", "USD",
                        "customerPartyId", "MB74_CUSTOMER_PERSON", "orderName", commandId + ":worker-" + workerIndex));
                String orderId = CommercialLedgerService.text(shell.get("orderId"));
                String part = CommercialLedgerService.text(shell.get("orderPartSeqId"));
                // An empty orderId or orderPartSeqId ends the worker before any lines are added.
                if (orderId.isEmpty() || part.isEmpty())
                    throw new CommercialLedgerService.KnownFailure("NATIVE_TRANSACTION_FAILED", "原生订单未返回身份。");
                // Adds 60 of each product, in opposite product order for even and odd workers.
                // requireInventory is false here and on place#Order. Reconcile later accepts
                // reservations whose quantityNotAvailable covers a shortfall.
                for (String product : workerIndex % 2 == 0
                        ? List.of("MB74_STOCK_ONE", "MB74_UNIT")
                        : List.of("MB74_UNIT", "MB74_STOCK_ONE"))
                    call(worker, "mantle.order.OrderServices.add#OrderProductQuantity", Map.of(
                            "orderId", orderId, "orderPartSeqId", part, "productId", product,
                            "quantity", new BigDecimal("60"), "customerPartyId", "MB74_CUSTOMER_PERSON",
                            "currencyUomId", "USD", "productStoreId", "MB74_STORE",
                            "requireInventory", false));
                // Payment method and contact mechanisms set here are the ones reconcile checks on
                // the order part and the payment.
                call(worker, "mantle.order.OrderServices.set#OrderBillingShippingInfo", Map.of(
                        "orderId", orderId, "paymentMethodId", "MB74_CUSTOMER_TEST",
                        "paymentInstrumentEnumId", "PiCreditCard", "shippingPostalContactMechId", "MB74_CUSTOMER_SHIP",
                        "shippingTelecomContactMechId", "MB74_CUSTOMER_PHONE", "carrierPartyId", "_NA_",
                        "shipmentMethodEnumId", "ShMthGround"));
                call(worker, "mantle.order.OrderServices.place#Order", Map.of(
                        "orderId", orderId, "requireInventory", false,
                        "placedDate", worker.getUser().getNowTimestamp()));
                // Reached only when every service call succeeded, because call throws on any error
                // message. elapsedMillis comes from nanoTime: 1 250 000 000 ns gives 1250 ms.
                intent.set("workerState", "COMMITTED").set("orderId", orderId)
                        .set("startedAt", java.sql.Timestamp.from(started))
                        .set("finishedAt", java.sql.Timestamp.from(java.time.Instant.now()))
                        .set("elapsedMillis", (System.nanoTime() - nanos) / 1_000_000L)
                        .set("executionThread", Thread.currentThread().getName()).update();
                // runner.execute receives this map, and worker ignores the result.
                return Map.of("orderId", orderId);
            } finally {
                if (!authzDisabled) worker.getArtifactExecution().enableAuthz();
            }
        });
    }

    /**
     * Called from the pool task's catch block with a fresh context. Only a still-PENDING intent
     * becomes FAILED, so a worker that already committed keeps its outcome. If begin returns
     * false, this code neither commits nor rolls back.
     */
    private void recordWorkerFailure(String commandId, int workerIndex) {
        context(ec -> {
            boolean began = ec.getTransaction().begin(30);
            try {
                EntityValue intent = ec.getEntity().find(WORKER).condition("sceneCommandId", commandId)
                        .condition("workerIndex", workerIndex).forUpdate(true).one();
                if (intent != null && "PENDING".equals(intent.get("workerState")))
                    intent.set("workerState", "FAILED").set("errorCode", "NATIVE_WORKER_FAILED")
                            .set("finishedAt", java.sql.Timestamp.from(java.time.Instant.now())).update();
                if (began) ec.getTransaction().commit();
                return Map.of("recorded", true);
            } catch (Exception failure) { if (began)
                    ec.getTransaction().rollback("Worker outcome unavailable", failure);
                // On failure the intent stays as it was, so reconcile reports that index as
                // unknown. The caller discards this error map.
                return CommercialLedgerService.error("WORKER_OUTCOME_UNCERTAIN", "无法保存线程结果，必须核验来源。"); }
        });
    }

    /**
     * Re-checks the caller's authorization, then delegates to reconcileNative.
     */
    @Override public Map<String, Object> reconcile(String applicationPrincipalId, String commandId,
                                                   Map<String, Object> input) {
        return context(ec -> {
            if (!allowed(ec, applicationPrincipalId, CommercialLedgerService.text(input.get("organizationPartyId"))))
                return CommercialLedgerService.denied();
            return reconcileNative(ec, applicationPrincipalId, commandId, input);
        });
    }

    /**
     * Any identity or scope mismatch throws KnownFailure and aborts the whole reconcile. Missing,
     * pending or failed intents only clear outcomesKnown, so the receipt reports them as
     * partial-or-unknown.
     */
    static Map<String, Object> reconcileNative(ExecutionContext ec, String applicationPrincipalId, String commandId,
                                               Map<String, Object> input) {
        // Collect and verify all intended thread facts before inventory is evaluated.
        List<Map<String, Object>> workers = new ArrayList<>();
        // Flags start true and are only ever cleared. latestStart and earliestFinish start at
        // opposite extremes, so the first timed worker sets both.
        boolean finishedWithin30 = true, outcomesKnown = true, concurrent = true;
        List<String> orderIds = new ArrayList<>();
        long latestStart = Long.MIN_VALUE, earliestFinish = Long.MAX_VALUE;
        // Always walks indexes 0 to 4, so every worker is accounted for even when its intent row
        // is missing.
        for (int index = 0; index < 5; index++) {
            EntityValue worker = ec.getEntity().find(WORKER).condition("sceneCommandId", commandId)
                    .condition("workerIndex", index).useCache(false).one();
            Map<String, Object> item = new LinkedHashMap<>(); item.put("workerIndex", index);
            if (worker == null) { outcomesKnown = false; item.put("workerState", "NOT_STARTED"); workers.add(item); continue; }
            item.putAll(CommercialLedgerService.fields(worker, "workerState", "orderId", "launchedAt", "startedAt", "finishedAt",
                    "elapsedMillis", "executionThread", "errorCode"));
            // Each intent must belong to the fixed organization and to the principal doing the
            // reconcile.
            if (!"MB74_ORG_RETAIL".equals(worker.get("organizationPartyId"))
                    || !applicationPrincipalId.equals(worker.get("applicationPrincipalId")))
                throw new CommercialLedgerService.KnownFailure("SOURCE_SCOPE_MISMATCH", "线程意图不属于原组织和操作者。");
            if (!"COMMITTED".equals(worker.get("workerState"))) { outcomesKnown = false; workers.add(item); continue; }
            String orderId = CommercialLedgerService.text(worker.get("orderId"));
            // Two workers reporting the same order id is a source identity error.
            if (orderIds.contains(orderId)) throw new CommercialLedgerService.KnownFailure(
                    "SOURCE_IDENTITY_MISMATCH", "不同线程不得共享订单。");
            orderIds.add(orderId);
            EntityValue header = ec.getEntity().find(HEADER).condition("orderId", orderId).useCache(false).one();
            // The header must carry this worker's index in its name, and only placed or approved
            // status is accepted.
            if (header == null || !"MB74_STORE".equals(header.get("productStoreId"))
                    || !"USD".equals(header.get("currencyUomId"))
                    || !(commandId + ":worker-" + index).equals(header.get("orderName"))
                    || !List.of("OrderPlaced", "OrderApproved").contains(CommercialLedgerService.text(header.get("statusId"))))
                throw new CommercialLedgerService.KnownFailure("ORDER_READ_BACK_MISMATCH", "原生订单身份或状态不符。");
            List<EntityValue> orderParts = ec.getEntity().find("mantle.order.OrderPart")
                    .condition("orderId", orderId).useCache(false).list();
            // Exactly one order part is allowed, with the expected vendor, customer and shipping
            // contact mechanisms.
            if (orderParts.size() != 1 || !"MB74_ORG_RETAIL".equals(orderParts.get(0).get("vendorPartyId"))
                    || !"MB74_CUSTOMER_PERSON".equals(orderParts.get(0).get("customerPartyId"))
                    || !"MB74_CUSTOMER_SHIP".equals(orderParts.get(0).get("postalContactMechId"))
                    || !"MB74_CUSTOMER_PHONE".equals(orderParts.get(0).get("telecomContactMechId")))
                throw new CommercialLedgerService.KnownFailure("ORDER_READ_BACK_MISMATCH", "原生订单客户、组织或配送来源不符。");
            // Only rows with a productId count as product lines. There must be exactly two, one
            // per product, each for quantity 60; the Set rejects a product appearing twice.
            List<EntityValue> items = ec.getEntity().find(ITEM).condition("orderId", orderId)
                    .condition("productId", EntityCondition.IS_NOT_NULL, null).orderBy("orderItemSeqId").useCache(false).list();
            if (items.size() != 2) throw new CommercialLedgerService.KnownFailure("ORDER_READ_BACK_MISMATCH", "每单必须有两条商品行。");
            List<Map<String, Object>> itemRows = new ArrayList<>(); Set<String> products = new HashSet<>();
            for (EntityValue orderItem : items) { String product = CommercialLedgerService.text(orderItem.get("productId"));
                if (!List.of("MB74_STOCK_ONE", "MB74_UNIT").contains(product) || !products.add(product)
                        || CommercialLedgerService.decimal(orderItem.get("quantity")).compareTo(new BigDecimal("60")) != 0)
                    throw new CommercialLedgerService.KnownFailure("ORDER_READ_BACK_MISMATCH", "商品或60件数量不符。");
                List<EntityValue> reservations = ec.getEntity().find(RESERVATION).condition("orderId", orderId)
                        .condition("orderItemSeqId", orderItem.get("orderItemSeqId")).orderBy("assetReservationId").useCache(false).list();
                BigDecimal reserved = BigDecimal.ZERO, missing = BigDecimal.ZERO; List<Map<String, Object>> reservationRows = new ArrayList<>();
                // Each reservation's asset must hold the same product for the organization, in
                // MB74_WAREHOUSE.
                for (EntityValue reservation : reservations) { EntityValue asset = ec.getEntity().find(ASSET)
                        .condition("assetId", reservation.get("assetId")).useCache(false).one();
                    if (!product.equals(reservation.get("productId")) || asset == null || !product.equals(asset.get("productId"))
                            || !"MB74_ORG_RETAIL".equals(asset.get("ownerPartyId"))
                            || !"MB74_WAREHOUSE".equals(asset.get("facilityId")))
                        throw new CommercialLedgerService.KnownFailure("RESERVATION_READ_BACK_MISMATCH", "预留商品、资产组织或仓库不符。");
                    reserved = reserved.add(CommercialLedgerService.decimal(reservation.get("quantity")));
                    missing = missing.add(CommercialLedgerService.decimal(reservation.get("quantityNotAvailable")));
                    reservationRows.add(CommercialLedgerService.fields(reservation, "assetReservationId", "assetId", "productId",
                            "orderId", "orderItemSeqId", "quantity", "quantityNotAvailable", "quantityNotIssued", "reservedDate"));
                }
                // Reservations for a line must add up to exactly 60, with the not-available part
                // between 0 and the reserved total. Reservations of 45 and 15, with 15 not
                // available, pass; a single reservation of 45 fails.
                if (reserved.compareTo(new BigDecimal("60")) != 0 || missing.signum() < 0 || missing.compareTo(reserved) > 0)
                    throw new CommercialLedgerService.KnownFailure("RESERVATION_READ_BACK_MISMATCH", "商品行预留合计未达60。");
                Map<String, Object> row = CommercialLedgerService.fields(orderItem, "orderId", "orderItemSeqId",
                        "productId", "quantity", "unitAmount");
                row.put("reservations", reservationRows); itemRows.add(row);
            }
            // Exactly one payment per order is allowed, authorized through the test gateway with
            // the test method.
            List<EntityValue> payments = ec.getEntity().find("mantle.account.payment.Payment")
                    .condition("orderId", orderId).list();
            if (payments.size() != 1 || !"MB74_CUSTOMER_TEST".equals(payments.get(0).get("paymentMethodId"))
                    || !"MB74_TEST_AUTH".equals(payments.get(0).get("paymentGatewayConfigId"))
                    || !"PmntAuthorized".equals(payments.get(0).get("statusId")))
                throw new CommercialLedgerService.KnownFailure("SANDBOX_READ_BACK_MISMATCH", "订单只应产生本地测试授权，不能扣款。");
            // Any asset issuance or shipment item source for the order fails the read-back.
            if (ec.getEntity().find("mantle.product.issuance.AssetIssuance").condition("orderId", orderId).count() > 0
                    || ec.getEntity().find("mantle.shipment.ShipmentItemSource").condition("orderId", orderId).count() > 0)
                throw new CommercialLedgerService.KnownFailure("UNEXPECTED_SHIPMENT_EFFECT", "07不能出库或创建发货来源。");
            item.put("order", CommercialLedgerService.fields(header, "orderId", "orderName", "statusId", "productStoreId",
                    "currencyUomId", "grandTotal", "entryDate", "placedDate"));
            item.put("items", itemRows); item.put("sourceVerified", true); workers.add(item);
            // Concurrency requires one instant inside every worker's startedAt to finishedAt span.
            // Starts at 100, 105 and 110 ms with finishes at 200, 150 and 180 give 110 <= 150, so
            // the spans overlapped. A missing timestamp clears all three flags.
            if (worker.get("startedAt") != null && worker.get("finishedAt") != null && worker.get("launchedAt") != null) {
                latestStart = Math.max(latestStart, worker.getTimestamp("startedAt").getTime());
                earliestFinish = Math.min(earliestFinish, worker.getTimestamp("finishedAt").getTime());
                // A finish exactly 30 000 ms after launch still passes; 30 001 fails.
                finishedWithin30 &= worker.getTimestamp("finishedAt").getTime()
                        - worker.getTimestamp("launchedAt").getTime() <= 30_000L;
            } else {
                outcomesKnown = false; concurrent = false; finishedWithin30 = false;
            }
        }
        // If a purchase-receipt continuation is found for this command, its inventoryAfter
        // replaces the live inventory and the conservation loop below is skipped.
        Map<String, Object> continuation = PurchaseReceiptService.verifiedReservationContinuation(
                ec, applicationPrincipalId, commandId);
        List<Map<String, Object>> inventory = continuation.isEmpty() ? inventory(ec)
                : CommercialLedgerService.maps(continuation.get("inventoryAfter"));
        // Concurrency cannot be claimed unless every outcome is known.
        concurrent &= outcomesKnown && latestStart <= earliestFinish;
        // The baseline comes from the caller's approvedRecipe. An absent recipe gives an empty
        // list, which makes before.size() == 2 false.
        List<Map<String, Object>> before = CommercialLedgerService.maps(child(input, "approvedRecipe").get("inventoryBefore"));
        boolean conservation = before.size() == 2;
        for (Map<String, Object> row : continuation.isEmpty() ? inventory : List.<Map<String, Object>>of()) {
            Map<String, Object> original = before.stream().filter(value -> row.get("productId").equals(value.get("productId")))
                    .findFirst().orElse(Map.of());
            // Conservation per product: on-hand unchanged, and available-to-promise reduced by 60
            // per completed order. With five orders and 250 available before, the row must show
            // 250 - 300 = -50; with three orders it must show 70.
            BigDecimal reserved = new BigDecimal(orderIds.size() * 60);
            conservation &= !original.isEmpty()
                    && CommercialLedgerService.decimal(row.get("quantityOnHandTotal")).compareTo(
                    CommercialLedgerService.decimal(original.get("quantityOnHandTotal"))) == 0
                    && CommercialLedgerService.decimal(row.get("availableToPromiseTotal")).compareTo(
                    CommercialLedgerService.decimal(original.get("availableToPromiseTotal")).subtract(reserved)) == 0;
            // Not-available must equal the shortfall below zero: -50 needs 50 and 70 needs 0.
            BigDecimal expectMissing = CommercialLedgerService.decimal(row.get("availableToPromiseTotal"))
                    .negate().max(BigDecimal.ZERO);
            conservation &= CommercialLedgerService.decimal(row.get("quantityNotAvailable")).compareTo(expectMissing) == 0;
        }
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("schemaVersion", "magicball.concurrent-order-reservation-receipt/v1");
        receipt.put("operationId", "inventory.place-concurrent-orders");
        receipt.put("sceneCommandId", commandId);
        receipt.put("organizationPartyId", "MB74_ORG_RETAIL");
        receipt.put("orderIds", orderIds);
        receipt.put("after", Map.of("workers", workers, "inventory", inventory));
        receipt.put("concurrentTransactionsObserved", concurrent);
        // Unknown outcomes also clear this flag, so a missing worker can never count as finished
        // in time.
        receipt.put("allWorkersFinishedWithin30Seconds", finishedWithin30 && outcomesKnown);
        receipt.put("inventoryConserved", conservation);
        // readBackVerified leaves out the 30-second check, while status requires it as well. A
        // slow but otherwise correct run is therefore read-back-verified yet still
        // partial-or-unknown.
        receipt.put("readBackVerified", outcomesKnown && concurrent && conservation);
        receipt.put("completedOrderCount", orderIds.size());
        // The continuation ids appear only when that continuation replaced the inventory.
        if (!continuation.isEmpty()) receipt.put("inventoryContinuation", Map.of(
                "purchaseReceiptCommandId", continuation.get("purchaseReceiptCommandId"),
                "shipmentId", continuation.get("shipmentId")));
        receipt.put("status", outcomesKnown && concurrent && conservation && finishedWithin30 ? "verified" : "partial-or-unknown");
        return receipt;
    }

    /**
     * Builds one row per product that sums all of its assets, after checking that every asset and
     * reservation stays within the expected organization, warehouse and order scope. Any deviation
     * throws.
     */
    private static List<Map<String, Object>> inventory(ExecutionContext ec) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String product : List.of("MB74_STOCK_ONE", "MB74_UNIT")) {
            List<EntityValue> assets = ec.getEntity().find(ASSET).condition("productId", product)
                    .orderBy("assetId").useCache(false).list();
            // The opening asset, named product + "_OPENING", must exist for each product.
            if (assets.stream().noneMatch(item -> (product + "_OPENING").equals(item.get("assetId"))))
                throw new CommercialLedgerService.KnownFailure("CASE07_INVENTORY_SCOPE_MISMATCH", "07原期初资产缺失。");
            BigDecimal qoh = BigDecimal.ZERO, atp = BigDecimal.ZERO;
            List<String> assetIds = new ArrayList<>();
            for (EntityValue asset : assets) {
                // Every asset must have AstAvailable status, be owned by the organization and be
                // kept in MB74_WAREHOUSE.
                if (!"MB74_ORG_RETAIL".equals(asset.get("ownerPartyId")) || !"MB74_WAREHOUSE".equals(asset.get("facilityId"))
                        || !"AstAvailable".equals(asset.get("statusId")))
                    throw new CommercialLedgerService.KnownFailure("CASE07_INVENTORY_SCOPE_MISMATCH", "07库存资产组织或仓库不符。");
                String assetId = CommercialLedgerService.text(asset.get("assetId"));
                // Any asset other than the opening one is accepted only as a shortfall
                // placeholder. It needs details, zero on hand and a non-positive available total.
                if (!(product + "_OPENING").equals(assetId)) {
                    List<EntityValue> details = ec.getEntity().find("mantle.product.asset.AssetDetail")
                            .condition("assetId", assetId).useCache(false).list();
                    if (details.isEmpty() || CommercialLedgerService.decimal(asset.get("quantityOnHandTotal")).signum() != 0
                            || CommercialLedgerService.decimal(asset.get("availableToPromiseTotal")).signum() > 0)
                        throw new CommercialLedgerService.KnownFailure("CASE07_INVENTORY_SCOPE_MISMATCH",
                                "额外资产不符合原生缺货占位合同。");
                    for (EntityValue detail : details) {
                        String reservationId = CommercialLedgerService.text(detail.get("assetReservationId"));
                        // Each detail needs a reservation of the same product whose order has a
                        // worker intent for the organization. A detail with no reservation id, a
                        // dangling reservation and an order with no intent all end in the same
                        // failure.
                        EntityValue reservation = reservationId.isEmpty() ? null : ec.getEntity().find(RESERVATION)
                                .condition("assetReservationId", reservationId).useCache(false).one();
                        EntityValue lifecycle = reservation == null ? null : ec.getEntity().find(WORKER)
                                .condition("orderId", reservation.get("orderId"))
                                .condition("organizationPartyId", "MB74_ORG_RETAIL")
                                .useCache(false).one();
                        if (reservation == null || lifecycle == null || !product.equals(reservation.get("productId"))
                                || CommercialLedgerService.decimal(detail.get("quantityOnHandDiff")).signum() != 0
                                || CommercialLedgerService.decimal(detail.get("availableToPromiseDiff")).signum() > 0)
                            throw new CommercialLedgerService.KnownFailure("CASE07_INVENTORY_SCOPE_MISMATCH",
                                    "缺货资产明细未绑定原受治理订单。");
                    }
                }
                assetIds.add(assetId);
                // Totals run over every in-scope asset, so they include the placeholders' negative
                // available amounts.
                qoh = qoh.add(CommercialLedgerService.decimal(asset.get("quantityOnHandTotal")));
                atp = atp.add(CommercialLedgerService.decimal(asset.get("availableToPromiseTotal")));
            }
            BigDecimal missing = BigDecimal.ZERO, reserved = BigDecimal.ZERO;
            // Every reservation for the product, across all orders, must reference an asset in
            // this row; their quantities and not-available amounts are totalled.
            for (EntityValue reservation : ec.getEntity().find(RESERVATION).condition("productId", product)
                    .useCache(false).list()) {
                if (!assetIds.contains(CommercialLedgerService.text(reservation.get("assetId"))))
                    throw new CommercialLedgerService.KnownFailure("CASE07_INVENTORY_SCOPE_MISMATCH", "预留指向范围外资产。");
                missing = missing.add(CommercialLedgerService.decimal(reservation.get("quantityNotAvailable")));
                reserved = reserved.add(CommercialLedgerService.decimal(reservation.get("quantity")));
            }
            // quantityOnHandTotal and availableToPromiseTotal stay BigDecimal while the other two
            // amounts are plain strings. canonical renders both kinds the same way when
            // fingerprinting.
            Map<String, Object> row = new LinkedHashMap<>(Map.of(
                    "productId", product, "assetIds", assetIds, "ownerPartyId", "MB74_ORG_RETAIL",
                    "facilityId", "MB74_WAREHOUSE", "quantityOnHandTotal", qoh,
                    "availableToPromiseTotal", atp));
            row.put("quantityNotAvailable", missing.toPlainString());
            row.put("reservedQuantity", reserved.toPlainString());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Runs the service synchronously and throws when the context holds any error message, joining
     * all errors into one text.
     */
    private static Map<String, Object> call(ExecutionContext ec, String service, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(service).parameters(parameters).call();
        if (ec.getMessage().hasError()) throw new CommercialLedgerService.KnownFailure(
                "NATIVE_TRANSACTION_FAILED", "原生订单服务失败：" + String.join("; ", ec.getMessage().getErrors()));
        return result;
    }

    /**
     * Each call gets its own execution context with authorization disabled. KnownFailure becomes
     * an error map carrying its code; any other exception is logged and reported as
     * NATIVE_READ_UNAVAILABLE. The context is destroyed in every case, after authorization is
     * re-enabled if it was on before.
     */
    private Map<String, Object> context(Work work) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
        try { return work.run(ec); }
        catch (CommercialLedgerService.KnownFailure failure) { return CommercialLedgerService.error(failure.code, failure.getMessage()); }
        catch (Exception error) { org.slf4j.LoggerFactory.getLogger(getClass()).error("Concurrent order source unavailable", error);
            return CommercialLedgerService.error("NATIVE_READ_UNAVAILABLE", "无法读取并发订单来源，请保留原命令核验。"); }
        finally { if (!authzDisabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }
    /**
     * Canonicalizes the value, serializes it with sorted keys and hashes it with SHA-256, giving
     * "sha256:" followed by 64 lowercase hex digits. A serialization failure surfaces as
     * IllegalArgumentException, which context reports as NATIVE_READ_UNAVAILABLE.
     */
    static String fingerprint(Object value) {
        try { return "sha256:" + java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(JSON.writeValueAsBytes(canonical(value)))); }
        catch (Exception invalid) { throw new IllegalArgumentException(invalid); }
    }
    /**
     * Normalizes values so that equal data hashes alike whatever its Java types. Map keys become
     * strings in sorted order and lists keep their order. Numbers become plain strings without
     * trailing zeros, so Integer 60 and BigDecimal 60.00 both give "60". Dates become epoch
     * milliseconds, and other values pass through unchanged.
     */
    private static Object canonical(Object value) {
        if (value instanceof Map<?, ?> map) { Map<String, Object> sorted = new TreeMap<>();
            map.forEach((key, item) -> sorted.put(String.valueOf(key), canonical(item))); return sorted; }
        if (value instanceof List<?> list) return list.stream().map(ConcurrentOrderReservationService::canonical).toList();
        if (value instanceof Number number) return new BigDecimal(number.toString()).stripTrailingZeros().toPlainString();
        if (value instanceof Date date) return Long.toString(date.getTime());
        return value;
    }
    /** Same reading of transactionDate as preflight: a bare date means noon in Asia/Shanghai. */
    private static java.time.Instant transactionInstant(String raw) {
        return raw.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                ? java.time.LocalDate.parse(raw).atTime(12, 0).atZone(java.time.ZoneId.of("Asia/Shanghai")).toInstant()
                : CommercialLedgerService.timestamp(raw).toInstant();
    }
    /**
     * Returns the nested map under key, or an empty map when the entry is absent or not a map.
     */
    @SuppressWarnings("unchecked") private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map<?, ?> nested ? (Map<String, Object>) nested : Map.of();
    }
    /**
     * Lets context bodies throw checked exceptions, which context catches and converts.
     */
    @FunctionalInterface private interface Work { Map<String, Object> run(ExecutionContext ec) throws Exception; }
}
