/*
 * Assembles one execution context behind the ExecutionContext interface. The constructor seeds a
 * ContextStack whose base map holds this context under "ec" and pushes a fresh level for caller
 * variables. It then creates this context's own message, user and artifact-execution facades.
 * Resource and service facades are taken from the factory once, at construction. The localization,
 * logging, cache, transaction, entity, elastic and screen facades are fetched from the factory on
 * every call. The web facade stays null until initWebFacade runs, and destroy marks the context
 * before passing it to the factory's unbind.
 */
package org.cyrono.impl.context;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyrono.context.ArtifactExecutionFacade;
import org.cyrono.context.CacheFacade;
import org.cyrono.context.ElasticFacade;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.context.L10nFacade;
import org.cyrono.context.LoggerFacade;
import org.cyrono.context.MessageFacade;
import org.cyrono.context.NotificationMessage;
import org.cyrono.context.ResourceFacade;
import org.cyrono.context.TransactionFacade;
import org.cyrono.context.UserFacade;
import org.cyrono.context.WebFacade;
import org.cyrono.entity.EntityFacade;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.service.ServiceFacadeImpl;
import org.cyrono.screen.ScreenFacade;
import org.cyrono.service.ServiceFacade;
import org.cyrono.util.ContextStack;

/**
 * The execution context of one thread: the context stack plus the user, message, artifact and
 * web state of that thread, and the factory's shared facades.
 */
public class ExecutionContextImpl implements ExecutionContext {
    /**
     * Factory that owns the shared facades; the getters that delegate to it return whatever the
     * factory holds at the time of each call.
     */
    public final ExecutionContextFactoryImpl ecfi;
    public final ContextStack contextStack;
    /**
     * Created for each context, so messages and errors collected here stay separate from those of
     * any other context.
     */
    public final MessageFacadeImpl messageFacade;
    /**
     * Read once in the constructor, so a later change to the factory's resource facade is not seen
     * through this context.
     */
    public final ResourceFacadeImpl resourceFacade;
    public final ServiceFacadeImpl serviceFacade;

    private final UserFacadeImpl userFacade;
    private final ArtifactExecutionFacadeImpl artifactExecutionFacade;
    /**
     * Null until initWebFacade is called, so both getWeb and getWebImpl return null before then.
     */
    private WebFacadeImpl webFacade = null;
    /**
     * Set only by destroy and reported by isDestroyed; nothing here resets it to false.
     */
    private boolean destroyed = false;

    public ExecutionContextImpl(ExecutionContextFactoryImpl ecfi) {
        this.ecfi = ecfi;
        HashMap<String, Object> shared = new HashMap<>();
        // The base map holds only this entry, so code that reads the stack can always find this
        // context under "ec".
        shared.put("ec", this);
        this.contextStack = new ContextStack(shared);
        // user variables go into a level above the one holding ec
        this.contextStack.push();
        this.messageFacade = new MessageFacadeImpl();
        this.resourceFacade = ecfi.resourceFacade;
        this.serviceFacade = ecfi.getServiceFacade();
        // Built after the context stack and message facade are assigned, so those fields are
        // already set when these facades receive this.
        this.userFacade = new UserFacadeImpl(this);
        this.artifactExecutionFacade = new ArtifactExecutionFacadeImpl(this);
    }

    @Override public ExecutionContextFactory getFactory() { return ecfi; }
    @Override public ContextStack getContext() { return contextStack; }

    /** No tools are configured, so this is always null. */
    @Override public <V> V getTool(String toolName, Class<V> instanceClass, Object... parameters) { return null; }

    @Override public ArtifactExecutionFacade getArtifactExecution() { return artifactExecutionFacade; }
    @Override public UserFacade getUser() { return userFacade; }
    @Override public MessageFacade getMessage() { return messageFacade; }
    @Override public L10nFacade getL10n() { return ecfi.getL10nFacade(); }
    @Override public ResourceFacade getResource() { return resourceFacade; }
    @Override public LoggerFacade getLogger() { return ecfi.getLoggerFacade(); }
    @Override public CacheFacade getCache() { return ecfi.getCacheFacade(); }
    @Override public TransactionFacade getTransaction() { return ecfi.getTransactionFacade(); }
    @Override public EntityFacade getEntity() { return ecfi.getEntityFacade(); }
    /**
     * Returns the same value as getEntity, but typed as EntityFacadeImpl.
     */
    public EntityFacadeImpl getEntityFacade() { return ecfi.getEntityFacade(); }
    @Override public ElasticFacade getElastic() { return ecfi.getElastic(); }
    @Override public ServiceFacade getService() { return serviceFacade; }
    @Override public ScreenFacade getScreen() { return ecfi.getScreenFacade(); }
    /**
     * Makes a new builder on each call, bound to this context, which later supplies the sender's
     * user id and the entity access.
     */
    @Override public NotificationMessage makeNotificationMessage() { return new NotificationMessageImpl(this); }

    /** The web facade of the current request, or null outside a web request. */
    @Override public WebFacade getWeb() { return webFacade; }
    public WebFacadeImpl getWebImpl() { return webFacade; }

    /** Binds this context to a servlet request; the web facade lives until {@link #destroy()}. */
    public WebFacadeImpl initWebFacade(String webappName, HttpServletRequest request, HttpServletResponse response) {
        // A second call replaces the earlier web facade, which this context then no longer
        // references.
        webFacade = new WebFacadeImpl(webappName, request, response, this);
        return webFacade;
    }

    public UserFacadeImpl getUserFacade() { return userFacade; }
    public ArtifactExecutionFacadeImpl getArtifactExecutionImpl() { return artifactExecutionFacade; }
    public boolean isDestroyed() { return destroyed; }

    /** Releases the thread binding; the next getExecutionContext() on the thread makes a new context. */
    @Override
    public void destroy() {
        // The flag is set before unbinding, so it already reads true even if unbind throws.
        destroyed = true;
        ecfi.unbind(this);
    }

    /**
     * Fixed text, so logging a context never prints any of its state.
     */
    @Override
    public String toString() { return "ExecutionContext"; }
}
