/*
 * Routes named scene commands to governed services. The constructor wraps each supplied service in
 * a SceneCommandAdapter keyed by an operation id string, and the public methods look that id up
 * and forward one lifecycle step (preview, approve-and-execute, execute, recover, compensate or
 * reconcile). Ids are trimmed before lookup and null input maps become empty maps. An unknown id
 * gets the same error map that adapters return for steps their service does not offer. Apart from
 * the first two, services passed as null are not registered, which is what lets the shorter
 * constructors supply only a prefix of the parameter list. The registry is frozen at the end of
 * construction.
 */
package org.cyrono.rest.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Instances hold no per-call state. Each dispatch method is one map lookup followed by one
 * delegated call, and the selected service's result map is returned unaltered.
 */
public class SceneCommandDispatcherService {
    /**
     * Maps each operation id to its adapter. The keys are the literal strings put in the
     * constructor plus whatever each invoice service's operation() returned. Built with
     * Map.copyOf, so it is unmodifiable, holds no null keys or values and does not keep the
     * staging map's insertion order.
     */
    private final Map<String, SceneCommandAdapter> operations;
    /**
     * Second lookup table for ids that answer only preview. registered() counts its keys and
     * preview() falls back to it when operations has no entry. Every other dispatch method looks
     * only in operations, so such ids get the error map for any later step.
     */
    private final Map<String, PreviewAdapter> previewOnlyOperations;

    /**
     * Shortest entry point, registering only inventory.reserve-order-item and customer.register.
     * For example, new SceneCommandDispatcherService(inv, cust) passes null through each longer
     * constructor in turn. It reaches the main constructor with every optional service null and an
     * empty invoice array, so the registry ends with exactly those two keys.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer) {
        this(inventory, customer, null);
    }

    /**
     * Adds the shipment transition service under shipment.transition. It gets the full five-step
     * adapter, which forwards compensate and the actor-less reconcile to the service.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition) {
        this(inventory, customer, shipmentTransition, null);
    }

    /**
     * Adds order.transition. A null here just omits the key, so a later execute for that id
     * returns the COMMAND_NOT_ALLOWED map instead of throwing.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition) {
        this(inventory, customer, shipmentTransition, orderTransition, null);
    }

    /**
     * Adds inventory.transfer-asset with a five-step adapter. This constructor, like the others,
     * forwards null for every service beyond the ones it names.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer, null);
    }

    /**
     * Adds inventory.record-exception, whose compensate and actor-less reconcile are routed
     * straight to the service.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, null);
    }

    /**
     * Adds return.transition, the last service wired with the five-step shape. Services added
     * after it reconcile with an actor and reject compensate.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, null);
    }

    /**
     * Adds reference-localization.ensure-description. Its adapter rejects compensate and the
     * actor-less reconcile, and reconciles only through the four-argument reconcile overload,
     * which passes the actor through.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, null);
    }

    /**
     * Adds accounting.record-capital-investment, the first service whose adapter also overrides
     * recover. From this parameter on, every named service gets the same shape: preview,
     * approve-and-execute, execute, actor-aware reconcile and recover are forwarded, and
     * compensate is rejected.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment, null);
    }

    /**
     * Adds accounting.unpost-transaction. Recover and the four-argument reconcile reach the
     * service, while compensate and the three-argument reconcile return the error map.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment, unpostTransaction, null);
    }

    /**
     * Adds accounting.repost-transaction, using the same recover-capable adapter shape as
     * unposting.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, null);
    }

    /**
     * Adds the profit closing service, registered under the id accounting.record-profit-dividends.
     * Callers must dispatch with that exact string, after trimming.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, profitClosing, null);
    }

    /**
     * Adds accounting.pay-dividends. Its adapter forwards the caller's actor on approve, execute,
     * reconcile and recover alike.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing,
                                         GovernedDividendPaymentService dividendPayment) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, profitClosing, dividendPayment, null);
    }

    /**
     * Adds accounting.post-operating-expense with the recover-capable shape.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing,
                                         GovernedDividendPaymentService dividendPayment,
                                         GovernedOperatingExpenseService operatingExpense) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, profitClosing, dividendPayment,
                operatingExpense, null);
    }

    /**
     * Adds inventory.place-concurrent-orders. The dispatcher adds no locking of its own around
     * this or any other call.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing,
                                         GovernedDividendPaymentService dividendPayment,
                                         GovernedOperatingExpenseService operatingExpense,
                                         GovernedConcurrentOrderReservationService concurrentOrders) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, profitClosing, dividendPayment,
                operatingExpense, concurrentOrders, null);
    }

    /**
     * Adds procurement.approve-purchase-order. The id names the purchase-order step, and the
     * dispatcher still forwards preview, execute and approveExecute separately.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing,
                                         GovernedDividendPaymentService dividendPayment,
                                         GovernedOperatingExpenseService operatingExpense,
                                         GovernedConcurrentOrderReservationService concurrentOrders,
                                         GovernedPurchaseOrderService purchaseOrder) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, profitClosing, dividendPayment,
                operatingExpense, concurrentOrders, purchaseOrder, null);
    }

    /**
     * Adds procurement.create-inbound-shipment with the recover-capable shape.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing,
                                         GovernedDividendPaymentService dividendPayment,
                                         GovernedOperatingExpenseService operatingExpense,
                                         GovernedConcurrentOrderReservationService concurrentOrders,
                                         GovernedPurchaseOrderService purchaseOrder,
                                         GovernedInboundShipmentService inboundShipment) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, profitClosing, dividendPayment,
                operatingExpense, concurrentOrders, purchaseOrder, inboundShipment, null);
    }

    /**
     * Adds procurement.ship-supplier-shipment with the recover-capable shape.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing,
                                         GovernedDividendPaymentService dividendPayment,
                                         GovernedOperatingExpenseService operatingExpense,
                                         GovernedConcurrentOrderReservationService concurrentOrders,
                                         GovernedPurchaseOrderService purchaseOrder,
                                         GovernedInboundShipmentService inboundShipment,
                                         GovernedSupplierShipmentService supplierShipment) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, profitClosing, dividendPayment,
                operatingExpense, concurrentOrders, purchaseOrder, inboundShipment,
                supplierShipment, null);
    }

    /**
     * Adds procurement.receive-purchase-shipment. It is registered after the invoice loop, so it
     * replaces any invoice adapter that claims the same id.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing,
                                         GovernedDividendPaymentService dividendPayment,
                                         GovernedOperatingExpenseService operatingExpense,
                                         GovernedConcurrentOrderReservationService concurrentOrders,
                                         GovernedPurchaseOrderService purchaseOrder,
                                         GovernedInboundShipmentService inboundShipment,
                                         GovernedSupplierShipmentService supplierShipment,
                                         GovernedPurchaseReceiptService purchaseReceipt) {
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, profitClosing, dividendPayment,
                operatingExpense, concurrentOrders, purchaseOrder, inboundShipment,
                supplierShipment, purchaseReceipt, null);
    }

    /**
     * Adds inventory.move-received-inventory. This is the last fixed-arity constructor and the
     * only one that ends the chain with an invoice array instead of null.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing,
                                         GovernedDividendPaymentService dividendPayment,
                                         GovernedOperatingExpenseService operatingExpense,
                                         GovernedConcurrentOrderReservationService concurrentOrders,
                                         GovernedPurchaseOrderService purchaseOrder,
                                         GovernedInboundShipmentService inboundShipment,
                                         GovernedSupplierShipmentService supplierShipment,
                                         GovernedPurchaseReceiptService purchaseReceipt,
                                         GovernedReceivedInventoryMoveService receivedMove) {
        // An empty array, not null, so the main constructor's enhanced-for loop runs zero times
        // rather than failing on a null array.
        this(inventory, customer, shipmentTransition, orderTransition, inventoryTransfer,
                inventoryException, returnTransition, referenceLocalization, capitalInvestment,
                unpostTransaction, repostTransaction, profitClosing, dividendPayment,
                operatingExpense, concurrentOrders, purchaseOrder, inboundShipment,
                supplierShipment, purchaseReceipt, receivedMove, new GovernedPurchaseInvoiceApprovalService[0]);
    }

    /**
     * Builds every adapter into a mutable map and freezes it at the end. Each trailing varargs
     * service registers under its own operation() value. Put order matters only for duplicate ids,
     * where the later put wins. The fixed ids are all distinct, so a collision needs an invoice
     * id. That id overwrites any earlier fixed id or earlier invoice entry, and is itself
     * overwritten by the received-move and purchase-receipt registrations that follow the loop.
     */
    public SceneCommandDispatcherService(GovernedInventoryReservationService inventory,
                                         GovernedCustomerRegistrationService customer,
                                         GovernedShipmentTransitionPreviewService shipmentTransition,
                                         GovernedOrderTransitionService orderTransition,
                                         GovernedInventoryTransferService inventoryTransfer,
                                         GovernedInventoryExceptionService inventoryException,
                                         GovernedReturnTransitionService returnTransition,
                                         GovernedReferenceLocalizationService referenceLocalization,
                                         GovernedCapitalInvestmentService capitalInvestment,
                                         GovernedUnpostTransactionService unpostTransaction,
                                         GovernedRepostTransactionService repostTransaction,
                                         GovernedProfitClosingService profitClosing,
                                         GovernedDividendPaymentService dividendPayment,
                                         GovernedOperatingExpenseService operatingExpense,
                                         GovernedConcurrentOrderReservationService concurrentOrders,
                                         GovernedPurchaseOrderService purchaseOrder,
                                         GovernedInboundShipmentService inboundShipment,
                                         GovernedSupplierShipmentService supplierShipment,
                                         GovernedPurchaseReceiptService purchaseReceipt,
                                         GovernedReceivedInventoryMoveService receivedMove,
                                         GovernedPurchaseInvoiceApprovalService... invoiceOperations) {
        // Mutable staging map. It accepts a null key, but Map.copyOf at the end does not, so a
        // null operation id would fail there rather than here.
        Map<String, SceneCommandAdapter> registry = new LinkedHashMap<>();
        // Registered without a null check, so this key and customer.register are present on every
        // instance. Each anonymous adapter captures the constructor parameter and calls it at
        // dispatch time, not during construction.
        registry.put("inventory.reserve-order-item", new SceneCommandAdapter() {
            @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                return inventory.preview(input, actor);
            }
            // approveExecute maps to the service's approveAndExecute; the adapter renames the
            // method and adds nothing else.
            @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                return inventory.approveAndExecute(id, actor, scope);
            }
            @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                return inventory.execute(id, actor, scope);
            }
            // Compensate and the actor-less reconcile are real delegations in this and the next
            // six adapters. Their recover falls back to the interface default, which returns the
            // error map.
            @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                return inventory.compensate(id, scope);
            }
            @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                return inventory.reconcile(id, scope);
            }
        });
        // Same five-step delegation as the reservation adapter. The four-argument reconcile
        // reaches customer.reconcile(id, scope) through the interface default, dropping the actor.
        registry.put("customer.register", new SceneCommandAdapter() {
            @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                return customer.preview(input, actor);
            }
            @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                return customer.approveAndExecute(id, actor, scope);
            }
            @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                return customer.execute(id, actor, scope);
            }
            @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                return customer.compensate(id, scope);
            }
            @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                return customer.reconcile(id, scope);
            }
        });
        // Optional services are checked for null here instead of in the dispatch methods, so an
        // omitted service produces a missing key, never a null adapter.
        if (shipmentTransition != null) {
            registry.put("shipment.transition", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return shipmentTransition.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return shipmentTransition.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return shipmentTransition.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return shipmentTransition.compensate(id, scope);
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return shipmentTransition.reconcile(id, scope);
                }
            });
        }
        if (orderTransition != null) {
            registry.put("order.transition", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return orderTransition.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return orderTransition.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return orderTransition.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return orderTransition.compensate(id, scope);
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return orderTransition.reconcile(id, scope);
                }
            });
        }
        if (inventoryTransfer != null) {
            registry.put("inventory.transfer-asset", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return inventoryTransfer.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return inventoryTransfer.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return inventoryTransfer.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return inventoryTransfer.compensate(id, scope);
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return inventoryTransfer.reconcile(id, scope);
                }
            });
        }
        if (inventoryException != null) {
            registry.put("inventory.record-exception", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return inventoryException.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return inventoryException.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return inventoryException.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return inventoryException.compensate(id, scope);
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return inventoryException.reconcile(id, scope);
                }
            });
        }
        if (returnTransition != null) {
            registry.put("return.transition", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return returnTransition.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return returnTransition.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return returnTransition.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return returnTransition.compensate(id, scope);
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return returnTransition.reconcile(id, scope);
                }
            });
        }
        if (referenceLocalization != null) {
            // Differs from the blocks above: this service's reconcile needs the actor. The
            // actor-less reconcile therefore answers with the error map, and reconcileAsActor
            // carries the call. Recover is not overridden, so recovery for this id returns the
            // error map.
            registry.put("reference-localization.ensure-description", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return referenceLocalization.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return referenceLocalization.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return referenceLocalization.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }

                // Reached only through the dispatcher's four-argument reconcile. Without this
                // override the default would route to the rejecting reconcile above, and the
                // service would never be reconciled.
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    // Here the service's reconcile takes the actor as its second argument, unlike
                    // the two-argument reconcile of the five-step services.
                    return referenceLocalization.reconcile(id, actor, scope);
                }
            });
        }
        if (capitalInvestment != null) {
            // Template for every remaining adapter: compensate and actor-less reconcile are
            // rejected, while reconcileAsActor and recover are forwarded with the actor.
            registry.put("accounting.record-capital-investment", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return capitalInvestment.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return capitalInvestment.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return capitalInvestment.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return capitalInvestment.reconcile(id, actor, scope);
                }
                // Overriding recover is what makes the dispatcher's recover method work for this
                // id. Adapters that skip it get the default error map.
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return capitalInvestment.recover(id, actor, scope);
                }
            });
        }
        if (unpostTransaction != null) {
            registry.put("accounting.unpost-transaction", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return unpostTransaction.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return unpostTransaction.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return unpostTransaction.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return unpostTransaction.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return unpostTransaction.recover(id, actor, scope);
                }
            });
        }
        if (repostTransaction != null) {
            registry.put("accounting.repost-transaction", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return repostTransaction.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return repostTransaction.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return repostTransaction.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return repostTransaction.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return repostTransaction.recover(id, actor, scope);
                }
            });
        }
        if (profitClosing != null) {
            // The id string differs from the parameter's name; the registry key is what callers
            // dispatch on.
            registry.put("accounting.record-profit-dividends", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return profitClosing.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return profitClosing.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return profitClosing.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return profitClosing.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return profitClosing.recover(id, actor, scope);
                }
            });
        }
        if (dividendPayment != null) {
            // Example: reconcile(" accounting.pay-dividends ", "c1", null) trims the id, finds
            // this adapter and returns the error map. reconcile("accounting.pay-dividends", "c1",
            // "u", null) instead reaches dividendPayment.reconcile("c1", "u", Map.of()).
            registry.put("accounting.pay-dividends", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return dividendPayment.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return dividendPayment.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return dividendPayment.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return dividendPayment.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return dividendPayment.recover(id, actor, scope);
                }
            });
        }
        if (operatingExpense != null) {
            // Same recover-capable shape; only approve, execute, reconcileAsActor and recover ever
            // touch the operating-expense service besides preview.
            registry.put("accounting.post-operating-expense", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return operatingExpense.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return operatingExpense.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return operatingExpense.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return operatingExpense.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return operatingExpense.recover(id, actor, scope);
                }
            });
        }
        if (concurrentOrders != null) {
            registry.put("inventory.place-concurrent-orders", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return concurrentOrders.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return concurrentOrders.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return concurrentOrders.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return concurrentOrders.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return concurrentOrders.recover(id, actor, scope);
                }
            });
        }
        if (purchaseOrder != null) {
            registry.put("procurement.approve-purchase-order", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return purchaseOrder.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return purchaseOrder.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return purchaseOrder.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return purchaseOrder.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return purchaseOrder.recover(id, actor, scope);
                }
            });
        }
        if (inboundShipment != null) {
            registry.put("procurement.create-inbound-shipment", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return inboundShipment.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return inboundShipment.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return inboundShipment.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return inboundShipment.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return inboundShipment.recover(id, actor, scope);
                }
            });
        }
        if (supplierShipment != null) {
            registry.put("procurement.ship-supplier-shipment", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return supplierShipment.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return supplierShipment.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return supplierShipment.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return supplierShipment.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return supplierShipment.recover(id, actor, scope);
                }
            });
        }
        // Each array element becomes its own adapter. The enhanced-for variable is a fresh,
        // effectively final binding on each iteration, so every anonymous adapter keeps the
        // element it was built from, not the last one.
        for (GovernedPurchaseInvoiceApprovalService invoiceApproval : invoiceOperations) {
            // Null elements are skipped, so a partly filled array still registers the rest.
            if (invoiceApproval == null) {
                continue;
            }
            // The id comes from the service itself and is read once here, so the key stays fixed
            // even if operation() would later return something else. Two services returning the
            // same id leave only the later one registered.
            registry.put(invoiceApproval.operation(), new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return invoiceApproval.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return invoiceApproval.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return invoiceApproval.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return invoiceApproval.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return invoiceApproval.recover(id, actor, scope);
                }
            });
        }
        // Put after the invoice loop, so this fixed id wins over any invoice service that reports
        // the same id.
        if (receivedMove != null) {
            registry.put("inventory.move-received-inventory", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return receivedMove.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return receivedMove.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return receivedMove.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return receivedMove.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return receivedMove.recover(id, actor, scope);
                }
            });
        }
        // Registered last of all, so it replaces any earlier entry under
        // procurement.receive-purchase-shipment, including an invoice adapter.
        if (purchaseReceipt != null) {
            registry.put("procurement.receive-purchase-shipment", new SceneCommandAdapter() {
                @Override public Map<String, Object> preview(Map<String, Object> input, String actor) {
                    return purchaseReceipt.preview(input, actor);
                }
                @Override public Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope) {
                    return purchaseReceipt.approveAndExecute(id, actor, scope);
                }
                @Override public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
                    return purchaseReceipt.execute(id, actor, scope);
                }
                @Override public Map<String, Object> compensate(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcile(String id, Map<String, Object> scope) {
                    return unsupported();
                }
                @Override public Map<String, Object> reconcileAsActor(String id, String actor, Map<String, Object> scope) {
                    return purchaseReceipt.reconcile(id, actor, scope);
                }
                @Override public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
                    return purchaseReceipt.recover(id, actor, scope);
                }
            });
        }
        // Freezes the registry. Map.copyOf rejects null keys and values with NullPointerException
        // and returns an unmodifiable map whose iteration order is unspecified, so nothing should
        // rely on registration order when iterating operations.
        this.operations = Map.copyOf(registry);
        this.previewOnlyOperations = Map.of();
    }

    /**
     * True when either table holds the trimmed id. An id found only among preview-only operations
     * returns true here, even though approveExecute, execute, recover, compensate and reconcile
     * would reject it.
     */
    public boolean registered(String operationId) {
        // Lookup runs on the trimmed id, so " customer.register " matches. A null id becomes an
        // empty string, so neither immutable map is queried with null, which they reject.
        String normalized = text(operationId);
        return operations.containsKey(normalized) || previewOnlyOperations.containsKey(normalized);
    }

    /**
     * Full adapters take precedence; the preview-only table is tried only when operations lacks
     * the id, and if both miss the error map comes back. Null input becomes an empty immutable
     * map, so the service gets a non-null map but cannot add to it in that case.
     */
    public Map<String, Object> preview(String operationId, Map<String, Object> input, String actor) {
        SceneCommandAdapter adapter = operations.get(text(operationId));
        if (adapter != null) return adapter.preview(safe(input), actor);
        PreviewAdapter preview = previewOnlyOperations.get(text(operationId));
        return preview == null ? unsupported() : preview.preview(safe(input), actor);
    }

    /**
     * Unlike preview, this looks only at the full adapters. commandId and actor are passed on as
     * given, with no trimming or null handling by the dispatcher.
     */
    public Map<String, Object> approveExecute(String operationId, String commandId, String actor, Map<String, Object> scope) {
        SceneCommandAdapter adapter = operations.get(text(operationId));
        return adapter == null ? unsupported() : adapter.approveExecute(commandId, actor, safe(scope));
    }

    /**
     * Same lookup as approveExecute. The dispatcher imposes no order between execute and
     * approveExecute and forwards either one as soon as the id is registered.
     */
    public Map<String, Object> execute(String operationId, String commandId, String actor, Map<String, Object> scope) {
        SceneCommandAdapter adapter = operations.get(text(operationId));
        return adapter == null ? unsupported() : adapter.execute(commandId, actor, safe(scope));
    }

    /**
     * Works only for adapters that override recover: capital investment and every service
     * registered after it, including each invoice adapter. The rest answer through the interface
     * default, which returns the same error map as an unknown id, so the response does not tell
     * the two cases apart.
     */
    public Map<String, Object> recover(String operationId, String commandId, String actor, Map<String, Object> scope) {
        SceneCommandAdapter adapter = operations.get(text(operationId));
        return adapter == null ? unsupported() : adapter.recover(commandId, actor, safe(scope));
    }

    /**
     * Compensation is forwarded for the seven five-step adapters. Every other registered id
     * returns the error map from its own compensate override.
     */
    public Map<String, Object> compensate(String operationId, String commandId, Map<String, Object> scope) {
        SceneCommandAdapter adapter = operations.get(text(operationId));
        return adapter == null ? unsupported() : adapter.compensate(commandId, safe(scope));
    }

    /**
     * Actor-less reconcile, forwarded only by the five-step adapters. Ids whose service reconciles
     * with an actor answer with the error map here and must be called through the four-argument
     * overload.
     */
    public Map<String, Object> reconcile(String operationId, String commandId, Map<String, Object> scope) {
        SceneCommandAdapter adapter = operations.get(text(operationId));
        return adapter == null ? unsupported() : adapter.reconcile(commandId, safe(scope));
    }

    /**
     * Actor-aware reconcile, routed through reconcileAsActor. For the five-step adapters the
     * interface default drops the actor and the call lands on service.reconcile(id, scope); later
     * adapters pass the actor on. This overload reaches a service reconcile for every adapter in
     * operations.
     */
    public Map<String, Object> reconcile(String operationId, String commandId, String actor, Map<String, Object> scope) {
        SceneCommandAdapter adapter = operations.get(text(operationId));
        return adapter == null ? unsupported() : adapter.reconcileAsActor(commandId, actor, safe(scope));
    }

    /**
     * Null becomes Map.of(), which is immutable. A non-null map is handed on as the same instance,
     * so a service that mutates its scope changes the caller's map.
     */
    private static Map<String, Object> safe(Map<String, Object> input) { return input == null ? Map.of() : input; }
    /**
     * Accepts any Object and stringifies it before trimming. Null maps to an empty string, so
     * later map lookups never receive null.
     */
    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
    /**
     * Immutable three-entry map that callers cannot modify. The same response covers an unknown
     * id, a step an adapter rejects and a missing recover override.
     */
    private static Map<String, Object> unsupported() {
        return Map.of("error", true, "errorCode", "COMMAND_NOT_ALLOWED", "errorMessage", "Operation is not registered");
    }

    /**
     * Single-method contract for preview-only entries with the same signature as
     * SceneCommandAdapter.preview, so a lambda of that shape can serve as one.
     */
    interface PreviewAdapter { Map<String, Object> preview(Map<String, Object> input, String actor); }

    /**
     * One adapter per operation id. Each anonymous class must supply the five abstract methods.
     * reconcileAsActor and recover have defaults, which adapters override when their service needs
     * the actor or supports recovery.
     */
    interface SceneCommandAdapter {
        Map<String, Object> preview(Map<String, Object> input, String actor);
        Map<String, Object> approveExecute(String id, String actor, Map<String, Object> scope);
        Map<String, Object> execute(String id, String actor, Map<String, Object> scope);
        Map<String, Object> compensate(String id, Map<String, Object> scope);
        Map<String, Object> reconcile(String id, Map<String, Object> scope);

        /**
         * The default drops the actor and reuses the actor-less reconcile, so an adapter that
         * implements only reconcile still answers the dispatcher's four-argument call. An adapter
         * whose reconcile returns the error map must override this to reach its service.
         */
        default Map<String, Object> reconcileAsActor(String commandId, String actor, Map<String, Object> scope) {
            return reconcile(commandId, scope);
        }

        /**
         * Default refusal, so recovery is opt-in per adapter. It returns the same error map the
         * dispatcher uses for unregistered ids.
         */
        default Map<String, Object> recover(String commandId, String actor, Map<String, Object> scope) {
            return unsupported();
        }
    }
}
