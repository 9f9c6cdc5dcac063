/*
 * Bundles everything one unit of work needs: its context stack of variables plus a facade for each
 * engine. All of these are reached through this one per-thread object, so code passes the context
 * instead of passing each facade.
 */
package org.cyrono.context;

import org.cyrono.entity.EntityFacade;
import org.cyrono.screen.ScreenFacade;
import org.cyrono.service.ServiceFacade;
import org.cyrono.util.ContextStack;

/**
 * Per-thread context of one unit of work: the context map plus the facades for entities,
 * services, messages, the user, resources, transactions, web, localization, caches and logging.
 */
public interface ExecutionContext {
    ExecutionContextFactory getFactory();

    /** The context stack; a Map that service parameters and results live in. */
    ContextStack getContext();

    <V> V getTool(String toolName, Class<V> instanceClass, Object... parameters);

    /**
     * The artifact execution facade is where authorization and entity ECA rules are switched off
     * for this context.
     */
    ArtifactExecutionFacade getArtifactExecution();
    UserFacade getUser();
    MessageFacade getMessage();
    L10nFacade getL10n();
    ResourceFacade getResource();
    LoggerFacade getLogger();
    CacheFacade getCache();
    TransactionFacade getTransaction();
    EntityFacade getEntity();
    ElasticFacade getElastic();
    ServiceFacade getService();
    ScreenFacade getScreen();
    NotificationMessage makeNotificationMessage();

    /** The web facade, or null outside a web request. */
    WebFacade getWeb();

    void destroy();
}
