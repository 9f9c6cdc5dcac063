/*
 * Boots the REST backend and keeps it running until the JVM shuts down. start() loads the
 * configuration and copies the JWT settings into system properties. It then brings up the
 * execution context factory through a lightweight bootstrap, builds the permission registry and
 * server, and constructs the services, several of them shared between controllers. Each controller
 * registers its routes on the server's single router, and only then does the server begin
 * listening. Start-up throws IllegalStateException, before any port is opened, when a capability
 * catalog check does not report "active" or when a critical write route has no registry
 * permission. main() may first relaunch the JVM with required --add-opens flags, and a shutdown
 * hook calls stop(), which closes the server before the factory.
 */
package org.cyrono.rest;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.rest.controller.AdminController;
import org.cyrono.rest.controller.ApiCatalogController;
import org.cyrono.rest.controller.ApplicationDelegatedSessionController;
import org.cyrono.rest.controller.ArchitectureGovernanceController;
import org.cyrono.rest.controller.AuthController;
import org.cyrono.rest.controller.BomController;
import org.cyrono.rest.controller.CalendarController;
import org.cyrono.rest.controller.CapabilityAuthorizationController;
import org.cyrono.rest.controller.CommercialFinanceReadController;
import org.cyrono.rest.controller.CommercialLedgerController;
import org.cyrono.rest.controller.CommercialMasterDataController;
import org.cyrono.rest.controller.ConcurrentOrderSourceController;
import org.cyrono.rest.controller.CostController;
import org.cyrono.rest.controller.DashboardController;
import org.cyrono.rest.controller.DataMigrationValidationController;
import org.cyrono.rest.controller.DelegatedKnowledgeEvidenceHttpAdapter;
import org.cyrono.rest.controller.DocsController;
import org.cyrono.rest.controller.EmbeddedDesktopSessionController;
import org.cyrono.rest.controller.EngineeringChangeController;
import org.cyrono.rest.controller.EntityController;
import org.cyrono.rest.controller.EquipmentController;
import org.cyrono.rest.controller.FacilityController;
import org.cyrono.rest.controller.FlowerDemoSetupController;
import org.cyrono.rest.controller.GeneralAccessAuditSummaryController;
import org.cyrono.rest.controller.GeneralBusinessDocumentSearchController;
import org.cyrono.rest.controller.GeneralContextController;
import org.cyrono.rest.controller.GeneralRestCapabilityDiscoveryController;
import org.cyrono.rest.controller.HrController;
import org.cyrono.rest.controller.InboundShipmentSourceController;
import org.cyrono.rest.controller.InventoryController;
import org.cyrono.rest.controller.InvoiceController;
import org.cyrono.rest.controller.MagicballAuthSessionController;
import org.cyrono.rest.controller.KnowledgeEvidenceController;
import org.cyrono.rest.controller.MagicballCommunicationController;
import org.cyrono.rest.controller.MagicballCoordinationController;
import org.cyrono.rest.controller.MagicballOfficialReleaseActivationController;
import org.cyrono.rest.controller.MetaController;
import org.cyrono.rest.controller.MonitoringController;
import org.cyrono.rest.controller.MrpPlanningController;
import org.cyrono.rest.controller.OrderController;
import org.cyrono.rest.controller.PartyController;
import org.cyrono.rest.controller.ProcurementController;
import org.cyrono.rest.controller.ProductController;
import org.cyrono.rest.controller.ProductionRunController;
import org.cyrono.rest.controller.ProjectWbsController;
import org.cyrono.rest.controller.ProjectWorkItemController;
import org.cyrono.rest.controller.PurchaseInvoicePostingController;
import org.cyrono.rest.controller.PurchaseOrderSourceController;
import org.cyrono.rest.controller.PurchaseReceiptSourceController;
import org.cyrono.rest.controller.QualityInspectionController;
import org.cyrono.rest.controller.ReceivedInventoryMoveSourceController;
import org.cyrono.rest.controller.ReportingOpsController;
import org.cyrono.rest.controller.ReturnController;
import org.cyrono.rest.controller.RoutingController;
import org.cyrono.rest.controller.SceneCommandController;
import org.cyrono.rest.controller.SceneTransactionController;
import org.cyrono.rest.controller.ScreenController;
import org.cyrono.rest.controller.SearchController;
import org.cyrono.rest.controller.ServiceController;
import org.cyrono.rest.controller.ServiceSupportController;
import org.cyrono.rest.controller.ShipmentController;
import org.cyrono.rest.controller.SuiteAccountSetupController;
import org.cyrono.rest.controller.SuiteInstanceController;
import org.cyrono.rest.controller.SupplierController;
import org.cyrono.rest.controller.SupplierShipmentSourceController;
import org.cyrono.rest.controller.SupportKnowledgeController;
import org.cyrono.rest.controller.ToolFixtureController;
import org.cyrono.rest.controller.WebrootRestController;
import org.cyrono.rest.controller.WorkflowApprovalController;
import org.cyrono.rest.service.ApplicationDelegatedSessionService;
import org.cyrono.rest.service.ArchitectureGovernanceService;
import org.cyrono.rest.service.AuthService;
import org.cyrono.rest.service.BatchBenchmarkService;
import org.cyrono.rest.service.BomService;
import org.cyrono.rest.service.CalendarService;
import org.cyrono.rest.service.CapabilityAuthorizationGovernanceService;
import org.cyrono.rest.service.CommercialFinanceReadService;
import org.cyrono.rest.service.CommercialLedgerService;
import org.cyrono.rest.service.CommercialMasterDataService;
import org.cyrono.rest.service.ConcurrentOrderReservationService;
import org.cyrono.rest.service.CostService;
import org.cyrono.rest.service.CustomerOrderPermissionGuard;
import org.cyrono.rest.service.DashboardService;
import org.cyrono.rest.service.DataIntegrationSnapshotService;
import org.cyrono.rest.service.DataMigrationValidationService;
import org.cyrono.rest.service.DelegatedApplicationRouteDispatcher;
import org.cyrono.rest.service.DelegatedExecutionContextRunner;
import org.cyrono.rest.service.DelegatedKnowledgeEvidenceTransport;
import org.cyrono.rest.service.EmbeddedDesktopSessionService;
import org.cyrono.rest.service.EngineeringChangeService;
import org.cyrono.rest.service.EnhancedShipmentService;
import org.cyrono.rest.service.EntityCatalogService;
import org.cyrono.rest.service.EntityCrudService;
import org.cyrono.rest.service.EquipmentService;
import org.cyrono.rest.service.ErpProcurementExceptionSceneFixtureBootstrap;
import org.cyrono.rest.service.FacilityService;
import org.cyrono.rest.service.FlowerCase04PreparationService;
import org.cyrono.rest.service.FlowerCase06PreparationService;
import org.cyrono.rest.service.FlowerCase07PreparationService;
import org.cyrono.rest.service.FlowerCase08PreparationService;
import org.cyrono.rest.service.FlowerCase09PreparationService;
import org.cyrono.rest.service.FlowerCase10PreparationService;
import org.cyrono.rest.service.FlowerCase11PreparationService;
import org.cyrono.rest.service.FlowerCase14PreparationService;
import org.cyrono.rest.service.FlowerCase17PreparationService;
import org.cyrono.rest.service.FlowerDemoSetupService;
import org.cyrono.rest.service.GeneralAccessAuditSummaryService;
import org.cyrono.rest.service.GeneralBusinessDocumentSearchService;
import org.cyrono.rest.service.GeneralContextService;
import org.cyrono.rest.service.GeneralRestCapabilityDiscoveryService;
import org.cyrono.rest.service.GovernedCapitalInvestmentService;
import org.cyrono.rest.service.GovernedConcurrentOrderReservationService;
import org.cyrono.rest.service.GovernedCustomerRegistrationService;
import org.cyrono.rest.service.GovernedDividendPaymentService;
import org.cyrono.rest.service.GovernedInboundShipmentService;
import org.cyrono.rest.service.GovernedInventoryExceptionService;
import org.cyrono.rest.service.GovernedInventoryReservationService;
import org.cyrono.rest.service.GovernedInventoryTransferService;
import org.cyrono.rest.service.GovernedOperatingExpenseService;
import org.cyrono.rest.service.GovernedOrderTransitionService;
import org.cyrono.rest.service.GovernedProfitClosingService;
import org.cyrono.rest.service.GovernedPurchaseInvoiceApprovalService;
import org.cyrono.rest.service.GovernedPurchaseOrderService;
import org.cyrono.rest.service.GovernedPurchaseReceiptService;
import org.cyrono.rest.service.GovernedReceivedInventoryMoveService;
import org.cyrono.rest.service.GovernedReferenceLocalizationService;
import org.cyrono.rest.service.GovernedRepostTransactionService;
import org.cyrono.rest.service.GovernedReturnTransitionService;
import org.cyrono.rest.service.GovernedShipmentTransitionPreviewService;
import org.cyrono.rest.service.GovernedSupplierShipmentService;
import org.cyrono.rest.service.GovernedUnpostTransactionService;
import org.cyrono.rest.service.HrService;
import org.cyrono.rest.service.InboundShipmentService;
import org.cyrono.rest.service.InventoryService;
import org.cyrono.rest.service.InvoiceService;
import org.cyrono.rest.service.KnowledgeEvidenceSceneFixtureBootstrap;
import org.cyrono.rest.service.MagicballAuthSessionService;
import org.cyrono.rest.service.MagicballCommunicationService;
import org.cyrono.rest.service.MagicballCoordinationService;
import org.cyrono.rest.service.MagicballOfficialReleaseActivationService;
import org.cyrono.rest.service.CyronoKnowledgeEvidenceCaptureService;
import org.cyrono.rest.service.CyronoKnowledgeEvidenceReplayService;
import org.cyrono.rest.service.CyronoReferenceLocaleBootstrap;
import org.cyrono.rest.service.MrpPlanningService;
import org.cyrono.rest.service.OrderService;
import org.cyrono.rest.service.PartyService;
import org.cyrono.rest.service.ProcurementService;
import org.cyrono.rest.service.ProductService;
import org.cyrono.rest.service.ProductionRunService;
import org.cyrono.rest.service.ProjectWbsService;
import org.cyrono.rest.service.ProjectWorkItemService;
import org.cyrono.rest.service.PurchaseInvoiceApprovalService;
import org.cyrono.rest.service.PurchaseOrderService;
import org.cyrono.rest.service.PurchaseReceiptService;
import org.cyrono.rest.service.QualityInspectionService;
import org.cyrono.rest.service.ReceivedInventoryMoveService;
import org.cyrono.rest.service.ReportingOpsService;
import org.cyrono.rest.service.ReturnService;
import org.cyrono.rest.service.RoutingService;
import org.cyrono.rest.service.RuntimeUsageSnapshotService;
import org.cyrono.rest.service.SceneCommandDispatcherService;
import org.cyrono.rest.service.SceneTransactionService;
import org.cyrono.rest.service.ScreenCatalogService;
import org.cyrono.rest.service.ScreenService;
import org.cyrono.rest.service.SearchService;
import org.cyrono.rest.service.SecuritySnapshotService;
import org.cyrono.rest.service.ServiceAsyncJobTracker;
import org.cyrono.rest.service.ServiceCatalogService;
import org.cyrono.rest.service.ServiceInvocationService;
import org.cyrono.rest.service.ServiceSupportService;
import org.cyrono.rest.service.ShipmentService;
import org.cyrono.rest.service.SuiteAccountSetupService;
import org.cyrono.rest.service.SuiteInstanceIdentity;
import org.cyrono.rest.service.SupplierService;
import org.cyrono.rest.service.SupplierShipmentService;
import org.cyrono.rest.service.SupportKnowledgeService;
import org.cyrono.rest.service.SystemConfigService;
import org.cyrono.rest.service.ToolFixtureService;
import org.cyrono.rest.service.TransactionalProductService;
import org.cyrono.rest.service.UserManagementService;
import org.cyrono.rest.service.WorkflowApprovalService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API 应用入口类
 * <p>
 * 负责启动 Cyrono Framework 并初始化 REST API Server
 */
public class RestApplication {
    private static final Logger logger = LoggerFactory.getLogger(RestApplication.class);

    /**
     * Assigned in start() once configuration, factory and registry exist. It stays null if start()
     * fails earlier, which is why stop() checks it before use.
     */
    private RestServer server;
    /**
     * Shared by almost every service built in start(). stop() releases it through the bootstrap
     * when one exists, or by destroying it directly otherwise.
     */
    private ExecutionContextFactory ecf;
    /**
     * Kept after start() so that stop() can hand the same factory back to the bootstrap that
     * created it.
     */
    private LightweightBootstrap bootstrap;
    /**
     * Built before the server because RestServer takes it in its constructor. The same instance
     * goes to the capability discovery service and to the final check for critical write
     * permissions, and getPermissionRegistry() exposes it.
     */
    private RoutePermissionRegistry permissionRegistry;

    /**
     * The order of steps matters. Configuration and JWT system properties come first, then the
     * factory, locale bootstrap and registry, then the server and router, then services and route
     * registration, then the permission check. Only after all of these does the server start
     * listening and the shutdown hook get installed. Any exception propagates to the caller;
     * main() turns it into exit code 1.
     */
    public void start() throws Exception {
        logger.info("=== 331-POC Pure REST API Backend ===");

        // Taken before configuration is loaded, so the logged start-up time also covers bootstrap,
        // capability checks, route registration and server start.
        long startupBegin = System.currentTimeMillis();

        // 1. 加载配置
        RestConfig config = RestConfig.load("application.properties");
        // Logs the loaded settings before anything else runs, so a failure further down can be
        // read against the values actually in use.
        config.logConfig();
        // Runs before the factory and services are built, so anything that reads these system
        // properties while being constructed already sees them. Properties passed with -D on the
        // command line and holding a non-blank value take precedence over the file.
        applyJwtRuntimeConfig(config);

        // 2. 初始化 ExecutionContextFactory (使用 LightweightBootstrap)
        logger.info("Initializing Cyrono ExecutionContextFactory via LightweightBootstrap...");
        // The field is assigned before initialize() runs. If initialize() throws, bootstrap is set
        // but ecf stays null, and stop() then leaves the factory alone because both of its
        // branches need ecf.
        bootstrap = new LightweightBootstrap();
        this.ecf = bootstrap.initialize(config);
        // Runs right after the factory exists and before any service is constructed.
        CyronoReferenceLocaleBootstrap.initialize(ecf);
        // Must exist before RestServer is created, since the server receives it in its
        // constructor.
        this.permissionRegistry = createDefaultPermissionRegistry();

        // 3. 创建 REST Server
        this.server = new RestServer(config, ecf, permissionRegistry);
        // Every register() call below goes onto this one router. The server is started only after
        // the whole routing table is built and checked.
        Router router = server.getRouter();

        // 4. 注册 Controller 路由
        EntityCrudService entityService = new EntityCrudService(ecf);
        EntityCatalogService entityCatalog = new EntityCatalogService(ecf);
        // A single tracker instance is handed to the service invoker.
        ServiceAsyncJobTracker asyncJobTracker = new ServiceAsyncJobTracker();
        // This invoker is also passed into ScreenService below, so service calls made by screens
        // and by the service controller share the same async job tracker.
        ServiceInvocationService serviceInvoker = new ServiceInvocationService(ecf, asyncJobTracker);
        ServiceCatalogService serviceCatalog = new ServiceCatalogService(ecf);
        AuthService authService = new AuthService(ecf);
        ScreenCatalogService screenCatalog = new ScreenCatalogService(ecf);
        // Reuses serviceInvoker rather than building another one, which keeps screen-driven
        // invocations on the same tracker as direct service calls.
        ScreenService screenService = new ScreenService(serviceInvoker, ecf);
        UserManagementService userMgmtService = new UserManagementService(ecf);
        SecuritySnapshotService securitySnapshotService = new SecuritySnapshotService(ecf);
        RuntimeUsageSnapshotService runtimeUsageSnapshotService = new RuntimeUsageSnapshotService(ecf);
        DataIntegrationSnapshotService dataIntegrationSnapshotService = new DataIntegrationSnapshotService(ecf);
        SystemConfigService systemConfigService = new SystemConfigService(ecf);
        PartyService partyService = new PartyService(ecf);
        CommercialMasterDataService commercialMasterDataService = new CommercialMasterDataService(ecf);
        GeneralContextService generalContextService = new GeneralContextService(ecf);
        GeneralBusinessDocumentSearchService generalBusinessDocumentSearchService =
            new GeneralBusinessDocumentSearchService(ecf);
        GeneralAccessAuditSummaryService generalAccessAuditSummaryService =
            new GeneralAccessAuditSummaryService(ecf);
        // The variable has the ProductService type but holds a TransactionalProductService.
        // ProductController therefore receives this subclass instance while depending only on the
        // ProductService type.
        ProductService productService = new TransactionalProductService(ecf);
        FacilityService facilityService = new FacilityService(ecf);
        RoutingService routingService = new RoutingService(ecf);
        InvoiceService invoiceService = new InvoiceService(ecf);
        // Same pattern as products: the shipment controller receives an EnhancedShipmentService
        // instance through the ShipmentService type.
        ShipmentService shipmentService = new EnhancedShipmentService(ecf);
        SupplierService supplierService = new SupplierService(ecf);
        ProcurementService procurementService = new ProcurementService(ecf);
        // procurementService is one instance shared by OrderService, MrpPlanningService and
        // ProcurementController.
        OrderService orderService = new OrderService(ecf, procurementService);
        MagicballAuthSessionService magicballAuthSessionService = new MagicballAuthSessionService(ecf);
        MagicballCommunicationService magicballCommunicationService = new MagicballCommunicationService(ecf);
        MagicballOfficialReleaseActivationService magicballOfficialReleaseActivationService =
            new MagicballOfficialReleaseActivationService(ecf);
        // This instance is used for the three start-up checks below, is passed into
        // SceneTransactionService, and later backs CapabilityAuthorizationController.
        CapabilityAuthorizationGovernanceService capabilityGovernance =
            new CapabilityAuthorizationGovernanceService(ecf);
        // Each ensure call returns a map whose "status" entry must equal "active". Because the
        // comparison starts from the literal, a missing status entry counts as failure instead of
        // throwing NullPointerException. No controller has registered routes yet, so a failure
        // here stops start-up before any route exists.
        if (!"active".equals(capabilityGovernance.ensureKnowledgeCapability().get("status"))) {
            throw new IllegalStateException("Knowledge capability catalog initialization failed");
        }
        // Checked only after the knowledge capability succeeded; the first failing check ends
        // start().
        if (!"active".equals(capabilityGovernance.ensureCommercialReadCapabilities().get("status"))) {
            throw new IllegalStateException("Commercial read capability catalog initialization failed");
        }
        // The last catalog check. The governed mutation services built below depend on
        // SceneTransactionService, which in turn receives this governance object.
        if (!"active".equals(capabilityGovernance.ensureGovernedCommercialMutationCapabilities().get("status"))) {
            throw new IllegalStateException("Governed commercial mutation capability initialization failed");
        }
        // Receives the whole process environment and decides from it whether to run. It is placed
        // after the capability checks have passed.
        KnowledgeEvidenceSceneFixtureBootstrap.bootstrapIfEnabled(ecf, System.getenv());
        // Held in a local because two consumers use it: the HTTP adapter registered later, and the
        // replay lambda given to KnowledgeEvidenceController.
        DelegatedKnowledgeEvidenceTransport delegatedKnowledgeTransport =
            new DelegatedKnowledgeEvidenceTransport(ecf, new DelegatedExecutionContextRunner(ecf),
                new CyronoKnowledgeEvidenceCaptureService(ecf), new CyronoKnowledgeEvidenceReplayService(ecf));
        ApplicationDelegatedSessionService applicationDelegatedSessions =
            new ApplicationDelegatedSessionService(ecf);
        // Wraps the same MagicballAuthSessionService instance that later backs
        // MagicballAuthSessionController, so order permission checks and the auth session routes
        // work against one service object.
        CustomerOrderPermissionGuard customerOrderPermissionGuard =
            new CustomerOrderPermissionGuard(magicballAuthSessionService);
        InventoryService inventoryService = new InventoryService(ecf);
        BomService bomService = new BomService(ecf);
        ProductionRunService productionRunService = new ProductionRunService(ecf);
        // Receives the same productionRunService and procurementService instances that their own
        // controllers use.
        MrpPlanningService mrpPlanningService = new MrpPlanningService(ecf, productionRunService, procurementService);
        QualityInspectionService qualityInspectionService = new QualityInspectionService(ecf);
        CostService costService = new CostService(ecf);
        DashboardService dashboardService = new DashboardService(ecf);
        SearchService searchService = new SearchService(ecf);
        EngineeringChangeService engineeringChangeService = new EngineeringChangeService(ecf);
        EquipmentService equipmentService = new EquipmentService(ecf);
        HrService hrService = new HrService(ecf);
        CalendarService calendarService = new CalendarService(ecf);
        ReturnService returnService = new ReturnService(ecf);
        // Built from the returnService and invoiceService instances that also back
        // ReturnController and InvoiceController.
        CommercialFinanceReadService commercialFinanceReadService =
            new CommercialFinanceReadService(ecf, returnService, invoiceService);
        CommercialLedgerService commercialLedgerService = new CommercialLedgerService(ecf);
        ProjectWbsService projectWbsService = new ProjectWbsService(ecf);
        ProjectWorkItemService projectWorkItemService = new ProjectWorkItemService(ecf);
        ServiceSupportService serviceSupportService = new ServiceSupportService(ecf);
        ToolFixtureService toolFixtureService = new ToolFixtureService(ecf);
        WorkflowApprovalService workflowApprovalService = new WorkflowApprovalService(ecf);
        // Depends on capabilityGovernance and workflowApprovalService. Every governed service
        // below receives this same scene transaction service and the same workflow approval
        // service.
        SceneTransactionService sceneTransactionService =
            new SceneTransactionService(ecf, capabilityGovernance, workflowApprovalService);
        GovernedInventoryReservationService governedInventoryReservationService =
            new GovernedInventoryReservationService(ecf, sceneTransactionService, workflowApprovalService);
        GovernedCustomerRegistrationService governedCustomerRegistrationService =
            new GovernedCustomerRegistrationService(ecf, sceneTransactionService, workflowApprovalService);
        GovernedShipmentTransitionPreviewService governedShipmentTransitionPreviewService =
            new GovernedShipmentTransitionPreviewService(ecf, sceneTransactionService, workflowApprovalService);
        GovernedOrderTransitionService governedOrderTransitionService =
            new GovernedOrderTransitionService(ecf, sceneTransactionService, workflowApprovalService);
        GovernedReturnTransitionService governedReturnTransitionService =
            new GovernedReturnTransitionService(ecf, sceneTransactionService, workflowApprovalService);
        GovernedReferenceLocalizationService governedReferenceLocalizationService =
            new GovernedReferenceLocalizationService(ecf, sceneTransactionService, workflowApprovalService);
        GovernedCapitalInvestmentService governedCapitalInvestmentService =
            new GovernedCapitalInvestmentService(ecf, sceneTransactionService, workflowApprovalService);
        GovernedUnpostTransactionService governedUnpostTransactionService =
            new GovernedUnpostTransactionService(ecf, sceneTransactionService, workflowApprovalService);
        GovernedInventoryTransferService governedInventoryTransferService =
            new GovernedInventoryTransferService(ecf, sceneTransactionService, workflowApprovalService);
        GovernedInventoryExceptionService governedInventoryExceptionService =
            new GovernedInventoryExceptionService(ecf, sceneTransactionService, workflowApprovalService);
        // The dispatcher's constructor takes the governed services by position, so the argument
        // order here must match its parameter order. The last two arguments are both purchase
        // invoice approval services: one comes from the constructor and one from the static
        // adjustment factory.
        SceneCommandDispatcherService sceneCommandDispatcherService = new SceneCommandDispatcherService(
            governedInventoryReservationService, governedCustomerRegistrationService,
            governedShipmentTransitionPreviewService, governedOrderTransitionService,
            governedInventoryTransferService, governedInventoryExceptionService, governedReturnTransitionService,
            governedReferenceLocalizationService, governedCapitalInvestmentService,
            governedUnpostTransactionService,
            new GovernedRepostTransactionService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedProfitClosingService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedDividendPaymentService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedOperatingExpenseService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedConcurrentOrderReservationService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedPurchaseOrderService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedInboundShipmentService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedSupplierShipmentService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedPurchaseReceiptService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedReceivedInventoryMoveService(ecf, sceneTransactionService, workflowApprovalService),
            new GovernedPurchaseInvoiceApprovalService(ecf, sceneTransactionService, workflowApprovalService),
            GovernedPurchaseInvoiceApprovalService.adjustment(ecf, sceneTransactionService, workflowApprovalService));
        // Each of these source controllers gets its own freshly built service that nothing else in
        // start() shares. Each registers immediately, so its routes are on the router before the
        // auth routes are added.
        InboundShipmentSourceController inboundShipmentSourceController =
            new InboundShipmentSourceController(new InboundShipmentService(ecf));
        inboundShipmentSourceController.register(router);
        SupplierShipmentSourceController supplierShipmentSourceController =
            new SupplierShipmentSourceController(new SupplierShipmentService(ecf));
        supplierShipmentSourceController.register(router);
        ReceivedInventoryMoveSourceController receivedInventoryMoveSourceController =
            new ReceivedInventoryMoveSourceController(new ReceivedInventoryMoveService(ecf));
        receivedInventoryMoveSourceController.register(router);
        PurchaseReceiptSourceController purchaseReceiptSourceController =
            new PurchaseReceiptSourceController(new PurchaseReceiptService(ecf));
        purchaseReceiptSourceController.register(router);
        PurchaseInvoicePostingController purchaseInvoicePostingController =
            new PurchaseInvoicePostingController(new PurchaseInvoiceApprovalService(ecf));
        purchaseInvoicePostingController.register(router);
        PurchaseOrderSourceController purchaseOrderSourceController =
            new PurchaseOrderSourceController(new PurchaseOrderService(ecf));
        purchaseOrderSourceController.register(router);
        ConcurrentOrderSourceController concurrentOrderSourceController =
            new ConcurrentOrderSourceController(new ConcurrentOrderReservationService(ecf));
        concurrentOrderSourceController.register(router);
        // Runs after the source controllers are registered. It receives the environment map and
        // the orderService instance that OrderController later uses.
        ErpProcurementExceptionSceneFixtureBootstrap.bootstrapIfEnabled(ecf, orderService, System.getenv());
        // Shares the server's metrics service with DataMigrationValidationService,
        // SupportKnowledgeService and MonitoringController.
        ReportingOpsService reportingOpsService = new ReportingOpsService(ecf, server.getMetricsService());
        DataMigrationValidationService dataMigrationValidationService =
            new DataMigrationValidationService(ecf, server.getMetricsService());
        // Built without the factory. MonitoringController is its only consumer here.
        BatchBenchmarkService batchBenchmarkService = new BatchBenchmarkService();
        SupportKnowledgeService supportKnowledgeService =
            new SupportKnowledgeService(entityCatalog, server.getMetricsService());
        // Receives the live router while further routes are still being added to it below.
        ArchitectureGovernanceService architectureGovernanceService =
            new ArchitectureGovernanceService(entityCatalog, workflowApprovalService, router);

        // 登录 & Auth 路由
        new AuthController(authService).register(router);
        // The desktop instance token is read from the environment separately for each controller
        // that needs it. If the variable is unset, getenv returns null and that null is what the
        // controller receives.
        new SuiteAccountSetupController(
            new SuiteAccountSetupService(ecf),
            System.getenv("MAGICBALL_DESKTOP_INSTANCE_TOKEN")
        ).register(router);
        // The controller gets one FlowerDemoSetupService as its first argument, and each case
        // preparation service is built with a separate FlowerDemoSetupService of its own.
        new FlowerDemoSetupController(
            new FlowerDemoSetupService(ecf),
            System.getenv("MAGICBALL_DESKTOP_INSTANCE_TOKEN"),
            new FlowerCase04PreparationService(ecf, new FlowerDemoSetupService(ecf)),
            new FlowerCase06PreparationService(ecf, new FlowerDemoSetupService(ecf)),
            new FlowerCase07PreparationService(ecf, new FlowerDemoSetupService(ecf)),
            new FlowerCase08PreparationService(ecf, new FlowerDemoSetupService(ecf)),
            new FlowerCase09PreparationService(ecf, new FlowerDemoSetupService(ecf)),
            new FlowerCase10PreparationService(ecf, new FlowerDemoSetupService(ecf)),
            new FlowerCase11PreparationService(ecf, new FlowerDemoSetupService(ecf)),
            new FlowerCase14PreparationService(ecf, new FlowerDemoSetupService(ecf)),
            new FlowerCase17PreparationService(ecf, new FlowerDemoSetupService(ecf))
        ).register(router);
        // The identity is loaded from, or created under, the factory's runtime path, so it stays
        // tied to that runtime directory from one start to the next.
        new SuiteInstanceController(
            SuiteInstanceIdentity.loadOrCreate(Path.of(ecf.getRuntimePath())),
            SuiteInstanceIdentity.artifactVersion(),
            authService
        ).register(router);

        // Entity CRUD
        new EntityController(entityService, entityCatalog).register(router);

        // Service 调用
        new ServiceController(serviceInvoker, serviceCatalog).register(router);
        // Screen 实用接口
        new ScreenController(screenService, screenCatalog).register(router);
        // The webroot's REST screen under /rest
        new WebrootRestController(screenService, ecf).register(router);
        // API 文档
        new DocsController().register(router);

        // Meta / Monitoring 路由
        new MetaController().register(router);
        // Combines the service, entity and screen catalogs, the same instances the entity, service
        // and screen controllers use.
        new ApiCatalogController(serviceCatalog, entityCatalog, screenCatalog).register(router);
        // Receives the server's metrics service together with the batch benchmark service.
        new MonitoringController(server.getMetricsService(), batchBenchmarkService).register(router);
        // Groups user management, system configuration and three snapshot services behind one
        // controller.
        new AdminController(userMgmtService, systemConfigService, securitySnapshotService,
            runtimeUsageSnapshotService, dataIntegrationSnapshotService).register(router);
        new PartyController(partyService).register(router);
        new CommercialMasterDataController(commercialMasterDataService).register(router);
        new CommercialFinanceReadController(commercialFinanceReadService).register(router);
        new CommercialLedgerController(commercialLedgerService).register(router);
        // Each General* controller gets a new DelegatedApplicationRouteDispatcher wrapped around a
        // new DelegatedExecutionContextRunner; no dispatcher is shared between them.
        new GeneralContextController(generalContextService,
            new DelegatedApplicationRouteDispatcher(new DelegatedExecutionContextRunner(ecf))).register(router);
        new GeneralBusinessDocumentSearchController(generalBusinessDocumentSearchService,
            new DelegatedApplicationRouteDispatcher(new DelegatedExecutionContextRunner(ecf))).register(router);
        new GeneralAccessAuditSummaryController(generalAccessAuditSummaryService,
            new DelegatedApplicationRouteDispatcher(new DelegatedExecutionContextRunner(ecf))).register(router);
        // The discovery service is given the router and permission registry themselves. Routes
        // registered after this line still end up on the same router it holds.
        new GeneralRestCapabilityDiscoveryController(
            new GeneralRestCapabilityDiscoveryService(router, permissionRegistry),
            new DelegatedApplicationRouteDispatcher(new DelegatedExecutionContextRunner(ecf))).register(router);

        // 业务模块路由
        new ProductController(productService).register(router);
        // The only business module controller here that also takes a permission guard.
        new OrderController(orderService, customerOrderPermissionGuard).register(router);
        new FacilityController(facilityService).register(router);
        new RoutingController(routingService).register(router);
        new InvoiceController(invoiceService).register(router);
        new ShipmentController(shipmentService).register(router);
        new SupplierController(supplierService).register(router);
        new ProcurementController(procurementService).register(router);
        new InventoryController(inventoryService).register(router);
        new BomController(bomService).register(router);
        new ProductionRunController(productionRunService).register(router);
        new MrpPlanningController(mrpPlanningService).register(router);
        new QualityInspectionController(qualityInspectionService).register(router);
        new CostController(costService).register(router);
        new DashboardController(dashboardService).register(router);
        new SearchController(searchService).register(router);
        new EngineeringChangeController(engineeringChangeService).register(router);
        new EquipmentController(equipmentService).register(router);
        new HrController(hrService).register(router);
        new CalendarController(calendarService).register(router);
        new ReturnController(returnService).register(router);
        new ProjectWbsController(projectWbsService).register(router);
        new ProjectWorkItemController(projectWorkItemService).register(router);
        new ServiceSupportController(serviceSupportService).register(router);
        new ToolFixtureController(toolFixtureService).register(router);
        // Workflow approval routes use the same workflowApprovalService that every governed
        // service and SceneTransactionService depend on.
        new WorkflowApprovalController(workflowApprovalService).register(router);
        new SceneTransactionController(sceneTransactionService).register(router);
        // Commands arriving here go to the dispatcher built earlier, which passes them on to the
        // governed services it was given.
        new SceneCommandController(sceneCommandDispatcherService).register(router);
        new ReportingOpsController(reportingOpsService).register(router);
        new DataMigrationValidationController(dataMigrationValidationService).register(router);
        new SupportKnowledgeController(supportKnowledgeService).register(router);
        new ArchitectureGovernanceController(architectureGovernanceService).register(router);

        // Magicball 及委托会话路由
        new MagicballAuthSessionController(magicballAuthSessionService).register(router);
        new MagicballCommunicationController(magicballCommunicationService).register(router);
        new MagicballOfficialReleaseActivationController(magicballOfficialReleaseActivationService).register(router);
        // Unlike the other Magicball controllers, its service is created inline and referenced
        // nowhere else.
        new MagicballCoordinationController(new MagicballCoordinationService(ecf)).register(router);
        new ApplicationDelegatedSessionController(applicationDelegatedSessions).register(router);
        // Reads the same desktop token variable as the suite account and demo setup controllers.
        new EmbeddedDesktopSessionController(
            new EmbeddedDesktopSessionService(ecf),
            System.getenv("MAGICBALL_DESKTOP_INSTANCE_TOKEN")
        ).register(router);
        // Exposes the same governance instance that the start-up capability checks used.
        new CapabilityAuthorizationController(capabilityGovernance).register(router);
        // Holds the capture and replay routes for delegated knowledge evidence, backed by the
        // shared transport.
        new DelegatedKnowledgeEvidenceHttpAdapter(delegatedKnowledgeTransport).register(router);
        // The adapter holds the capture and replay routes; the controller adds only the open-authorization route,
        // which replays as the adapter's GET route does for the session user.
        new KnowledgeEvidenceController(new CyronoKnowledgeEvidenceCaptureService(ecf),
            (actor, evidenceId) -> delegatedKnowledgeTransport.executeNative(actor, "replay", java.util.Map.of(), evidenceId))
            .registerOpenAuthorization(router);
        // Registered through publicRoute rather than a controller. GET on the root path redirects
        // to /docs.
        router.publicRoute("GET", "/", ctx -> ctx.redirect("/docs"));

        // Must run after the last route is registered and before server.start(). A route added
        // after this line would escape the check, and one added after start() would already be
        // served.
        List<String> missingPermissions = findMissingCriticalWritePermissions(permissionRegistry, router);
        // All missing entries are reported in one message, joined with ", ". Two missing routes A
        // and B give "A, B".
        if (!missingPermissions.isEmpty()) {
            throw new IllegalStateException(
                "RBAC permission registry incomplete for critical write routes: " + String.join(", ", missingPermissions));
        }

        // 5. 启动 HTTP 服务器
        server.start();

        // 6. 注册关闭钩子
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook runs on its own thread during JVM shutdown, so an exception from stop() is
            // logged here instead of propagating.
            try {
                stop();
            } catch (Exception e) {
                logger.error("Error during shutdown", e);
            }
        }));

        // Measured after server.start() has returned, so the figure includes binding the HTTP
        // server.
        long startupElapsed = System.currentTimeMillis() - startupBegin;
        logger.info("REST API startup completed in {} ms", startupElapsed);
        // Host and port come from the loaded configuration, not from the socket the server
        // actually bound.
        logger.info("=== REST API ready at http://{}:{}/docs (OpenAPI: /openapi.json) ===", config.getHost(), config.getPort());
    }

    /**
     * 停止 REST API 服务器
     */
    public void stop() throws Exception {
        // The null check lets stop() run safely whether start() never ran or failed before the
        // server was created.
        if (server != null) {
            server.stop();
        }
        // Prefers handing the factory back to its bootstrap. The direct destroy() branch covers a
        // factory that is set while the bootstrap is not.
        if (bootstrap != null && ecf != null) {
            bootstrap.shutdown(ecf);
        } else if (ecf != null) {
            ecf.destroy();
        }
    }

    /**
     * 获取路由权限注册表
     */
    public RoutePermissionRegistry getPermissionRegistry() {
        // Returns null until start() has built the registry.
        return permissionRegistry;
    }

    // ---- Magicball route registration helpers ----

    static void registerMagicballAuthSessionRoutes(Router router, ExecutionContextFactory ecf) {
        // Each static helper builds a fresh service from the given factory and registers its
        // controller on the given router. These instances are separate from the ones start()
        // creates.
        new MagicballAuthSessionController(new MagicballAuthSessionService(ecf)).register(router);
    }

    static void registerMagicballCommunicationRoutes(Router router, ExecutionContextFactory ecf) {
        new MagicballCommunicationController(new MagicballCommunicationService(ecf)).register(router);
    }

    static void registerMagicballOfficialReleaseActivationRoutes(Router router, ExecutionContextFactory ecf) {
        new MagicballOfficialReleaseActivationController(new MagicballOfficialReleaseActivationService(ecf))
            .register(router);
    }

    // ---- RBAC permission ----

    static RoutePermissionRegistry createDefaultPermissionRegistry() {
        // Delegates to RestApplicationPermissionRuntime. start() calls it once, and the result is
        // shared by the server, the discovery service and the final check.
        return RestApplicationPermissionRuntime.createDefaultPermissionRegistry();
    }

    /**
     * Delegates to RestApplicationPermissionRuntime. start() treats any non-empty result as fatal.
     */
    static List<String> findMissingCriticalWritePermissions(RoutePermissionRegistry registry, Router router) {
        return RestApplicationPermissionRuntime.findMissingCriticalWritePermissions(registry, router);
    }

    /**
     * Does nothing for a null config. For each JWT setting it only fills in a system property that
     * is missing or blank.
     */
    static void applyJwtRuntimeConfig(RestConfig config) {
        if (config == null) return;
        // String settings are skipped when blank, so an empty secret, issuer, audience or
        // algorithm leaves the property untouched.
        setSystemPropertyIfAbsent("cyrono.jwt.secret", config.getJwtSecret());
        setSystemPropertyIfAbsent("cyrono.jwt.issuer", config.getJwtIssuer());
        setSystemPropertyIfAbsent("cyrono.jwt.audience", config.getJwtAudience());
        setSystemPropertyIfAbsent("cyrono.jwt.algorithm", config.getJwtAlgorithm());
        // Numbers and booleans go through String.valueOf and are never blank. They are therefore
        // always applied unless the property already holds a non-blank value; an access expiry of
        // 15 minutes becomes "15".
        setSystemPropertyIfAbsent("cyrono.jwt.access.expire.minutes", String.valueOf(config.getJwtAccessExpireMinutes()));
        setSystemPropertyIfAbsent("cyrono.jwt.refresh.expire.days", String.valueOf(config.getJwtRefreshExpireDays()));
        // Booleans are written as "true" or "false".
        setSystemPropertyIfAbsent("cyrono.jwt.refresh.rotation.enabled", String.valueOf(config.isJwtRefreshRotationEnabled()));
        setSystemPropertyIfAbsent("cyrono.jwt.ip.validation.enabled", String.valueOf(config.isJwtIpValidationEnabled()));
        setSystemPropertyIfAbsent("cyrono.jwt.audit.enabled", String.valueOf(config.isJwtAuditEnabled()));
        setSystemPropertyIfAbsent("cyrono.jwt.debug.logging", String.valueOf(config.isJwtDebugLogging()));
        setSystemPropertyIfAbsent("cyrono.jwt.rate.limit.enabled", String.valueOf(config.isJwtRateLimitEnabled()));
        setSystemPropertyIfAbsent("cyrono.jwt.rate.limit.requests.per.minute", String.valueOf(config.getJwtRateLimitRequestsPerMinute()));
    }

    /**
     * Blank keys and blank values are skipped. An existing blank property is treated as unset and
     * gets overwritten. Example: with -Dcyrono.jwt.issuer="" and an issuer of "poc" in the
     * configuration, the property becomes "poc".
     */
    private static void setSystemPropertyIfAbsent(String key, String value) {
        if (key == null || key.isBlank() || value == null || value.isBlank()) return;
        String existing = System.getProperty(key);
        if (existing == null || existing.isBlank()) {
            System.setProperty(key, value);
        }
    }

    /**
     * 主方法
     */
    public static void main(String[] args) {
        // A failed relaunch is only logged as a warning, and start-up then continues in the
        // current JVM.
        try {
            // When a relaunch happens, this call does not return: it waits for the child process
            // and exits with the child's exit code.
            maybeRelaunchWithAddOpens(args);
        } catch (Exception e) {
            logger.warn("Failed to auto-relaunch with add-opens arguments: {}", e.toString());
        }
        // Reached only when no relaunch took place: the JVM already had every flag, it is not
        // running from a jar, it is itself a relaunched child, or the relaunch attempt failed.
        RestApplication app = new RestApplication();
        try {
            // start() returns once the server is up. The process then stays alive on whatever
            // threads the server keeps running.
            app.start();
        } catch (Exception e) {
            logger.error("Failed to start REST API server", e);
            // 打印更详细的错误信息
            e.printStackTrace(System.err);
            // Exit code 1 marks a failed start. The stack trace has already been written to stderr
            // just above.
            System.exit(1);
        }
    }

    /**
     * Restarts the application in a child JVM when any required --add-opens flag is missing. It
     * does so only when the code runs from a jar file and the process has not already been
     * relaunched.
     */
    private static void maybeRelaunchWithAddOpens(String[] args) throws Exception {
        // The child is started with -Dcyrono.relaunched=true, so this check keeps a relaunched
        // process from relaunching itself again in a loop.
        if ("true".equals(System.getProperty("cyrono.relaunched"))) {
            // The child is started with -Dcyrono.relaunched=true, so this check keeps a relaunched
            // process from relaunching itself again in a loop.
            return;
        }

        // Each flag has to appear among the JVM input arguments as this exact string for the
        // current process to be accepted as it is.
        List<String> requiredAddOpens = Arrays.asList(
            "--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED",
            "--add-opens=java.base/java.io=ALL-UNNAMED",
            "--add-opens=java.base/java.net=ALL-UNNAMED",
            "--add-opens=java.base/java.security=ALL-UNNAMED",
            "--add-opens=java.base/sun.net.util=ALL-UNNAMED",
            "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED",
            "--add-opens=java.management/sun.management=ALL-UNNAMED",
            "--add-opens=java.naming/com.sun.jndi.ldap=ALL-UNNAMED"
        );
        // These are the JVM options of the running process, not the program arguments passed to
        // main.
        List<String> currentJvmArgs = ManagementFactory
            .getRuntimeMXBean()
            .getInputArguments();
        // Matching is by exact string equality. A flag given in the space-separated form
        // "--add-opens java.base/java.lang=ALL-UNNAMED" does not match, so it counts as missing
        // and triggers a relaunch.
        boolean missingAddOpens = requiredAddOpens.stream()
            .anyMatch(required -> currentJvmArgs.stream().noneMatch(required::equals));
        // With every flag present, the application starts in the current JVM without a relaunch.
        if (!missingAddOpens) {
            return;
        }

        // Points at the java launcher of the JVM now running, so the child uses the same Java
        // installation.
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Resolves where this class was loaded from. A URISyntaxException from toURI propagates to
        // main, which logs it and carries on.
        File codeSource = new File(RestApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // When the code runs from a classes directory or anything other than a .jar file, no
        // relaunch is attempted and start-up continues in this process.
        if (!codeSource.isFile() || !codeSource.getName().endsWith(".jar")) {
            return;
        }

        // The child command is the java launcher, every required flag, the relaunch marker, -jar
        // with the absolute jar path, and then the original program arguments. Other JVM options
        // of the parent are not carried over.
        List<String> command = new ArrayList<>();
        command.add(javaBin);
        command.addAll(requiredAddOpens);
        command.add("-Dcyrono.relaunched=true");
        command.add("-jar");
        command.add(codeSource.getAbsolutePath());
        command.addAll(Arrays.asList(args));

        // inheritIO gives the child this process's stdin, stdout and stderr, so its logs appear on
        // the same console.
        Process process = new ProcessBuilder(command)
            .inheritIO()
            .start();
        // The parent blocks here for the child's whole lifetime and never runs start() itself.
        int exitCode = process.waitFor();
        // The parent exits with the child's exit code, so a child that failed with exit code 1
        // makes the parent exit with 1 as well.
        System.exit(exitCode);
    }
}
