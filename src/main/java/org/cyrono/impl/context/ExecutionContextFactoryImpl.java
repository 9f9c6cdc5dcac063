/*
 * Builds the runtime once for each factory. It resolves the runtime directory and conf file,
 * collects component directories, opens an H2 connection pool and sizes a worker thread pool. It
 * then constructs the facades in a fixed order and hands each one this factory. Execution contexts
 * are kept per thread in a ThreadLocal: getEci makes them lazily, and
 * destroyActiveExecutionContext or unbind drops them. The factory also hashes passwords with
 * Shiro, loads seed data into an empty database, reports its status, and can install a newly built
 * factory in its place. destroy runs only once and stops its parts roughly in the reverse of the
 * order they were built.
 */
package org.cyrono.impl.context;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.crypto.hash.SimpleHash;
import org.cyrono.Cyrono;
import org.cyrono.context.ElasticFacade;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.service.ScheduledJobRunner;
import org.cyrono.impl.service.ServiceFacadeImpl;
import org.cyrono.screen.ScreenFacade;
import org.cyrono.util.MNode;
import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide factory: reads the runtime conf, opens the datasource, builds the facades and
 * binds one {@link ExecutionContextImpl} to each thread that asks for one.
 */
public class ExecutionContextFactoryImpl implements ExecutionContextFactory {
    protected static final Logger logger = LoggerFactory.getLogger(ExecutionContextFactoryImpl.class);
    /**
     * One SecureRandom is shared by every salt. The JDK makes it usable from many threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Matches ${name}, with group 1 holding the text up to the first "}".
     */
    private static final Pattern PROPERTY_REF = Pattern.compile("\\$\\{([^}]+)}");

    private final String runtimePath;
    private final String confPath;
    private final MNode confXmlRoot;
    /**
     * Maps each component name to its absolute directory, in the order found. The first location
     * seen for a name wins.
     */
    private final Map<String, String> componentBaseLocations = new LinkedHashMap<>();
    private final JdbcConnectionPool dataSource;
    /**
     * Each thread sees only the context bound on that thread.
     */
    private final ThreadLocal<ExecutionContextImpl> activeContext = new ThreadLocal<>();
    /**
     * Volatile, so isDestroyed reads the latest value without taking the lock.
     */
    private volatile boolean destroyed = false;

    public final ResourceFacadeImpl resourceFacade;
    public final ThreadPoolExecutor workerPool;
    private final TransactionFacadeImpl transactionFacade;
    private final CacheFacadeImpl cacheFacade;
    private final L10nFacadeImpl l10nFacade;
    private final LoggerFacadeImpl loggerFacade;
    private final ElasticFacadeImpl elasticFacade;
    private final EntityFacadeImpl entityFacade;
    private final ServiceFacadeImpl serviceFacade;
    private final ScheduledJobRunner scheduledJobRunner;
    /**
     * Guarded by the lock of getScreenFacade.
     */
    private ScreenFacade screenFacade = null;

    public ExecutionContextFactoryImpl(String runtimePath, String confPath) {
        // The runtime path comes from the argument, then the cyrono.runtime property, then
        // "runtime" relative to the working directory.
        if (runtimePath == null || runtimePath.isBlank()) runtimePath = System.getProperty("cyrono.runtime", "runtime");
        File runtimeDir = new File(runtimePath).getAbsoluteFile();
        String runtime = runtimeDir.getPath();
        // Removes a trailing separator if there is one, but leaves a bare root such as "/" alone,
        // since its length is 1.
        if (runtime.endsWith(File.separator) && runtime.length() > 1) runtime = runtime.substring(0, runtime.length() - 1);
        this.runtimePath = runtime;

        if (confPath == null || confPath.isBlank()) confPath = System.getProperty("cyrono.conf");
        if (confPath == null || confPath.isBlank()) confPath = "conf/CyronoDevConf.xml";
        File confFile = new File(confPath);
        // A relative conf path resolves against the runtime directory, not the working directory.
        if (!confFile.isAbsolute()) confFile = new File(runtimeDir, confPath);
        this.confPath = confFile.getPath();
        MNode conf = MNode.parse(confFile);
        // A null result from parse is treated as a missing conf and stops construction.
        if (conf == null) throw new IllegalStateException("Runtime conf not found at " + confFile);
        this.confXmlRoot = conf;

        // Components: the cyrono.components list when set, else the conf's component-list; each
        // location is relative to the runtime unless absolute, and is named by its last segment.
        String componentsProp = System.getProperty("cyrono.components");
        List<String[]> components = new ArrayList<>();
        if (componentsProp != null && !componentsProp.isBlank()) {
            for (String location : componentsProp.split(",")) {
                location = location.trim();
                // Entries from the property have no name, so the name falls back to the
                // directory's last segment. "a, b" gives the locations "a" and "b" after trimming.
                if (!location.isEmpty()) components.add(new String[] { null, location });
            }
        } else {
            MNode list = conf.first("component-list");
            if (list != null) for (MNode comp : list.children("component"))
                components.add(new String[] { comp.attribute("name"), comp.attribute("location") });
        }
        for (String[] comp : components) {
            File dir = new File(comp[1]);
            if (!dir.isAbsolute()) dir = new File(runtimeDir, comp[1]);
            // A location "component/orders" with no name gives the name "orders".
            String name = comp[0] != null && !comp[0].isBlank() ? comp[0] : dir.getName();
            // A missing directory is logged and skipped, so startup goes on without it.
            if (!dir.isDirectory()) {
                logger.warn("Component {} not found at {}, skipping", name, dir);
                continue;
            }
            // putIfAbsent keeps the first directory for a repeated name.
            componentBaseLocations.putIfAbsent(name, dir.getAbsolutePath());
        }

        // Datasource: entity_ds_url wins over the conf url.
        MNode dsNode = conf.first("entity-facade");
        dsNode = dsNode == null ? null : dsNode.first("datasource");
        String url = System.getProperty("entity_ds_url");
        // The url comes from the property, then the conf, then a default H2 file under the
        // runtime.
        if (url == null || url.isBlank()) url = dsNode == null ? null : dsNode.attribute("url");
        if (url == null || url.isBlank()) url = "jdbc:h2:file:${cyrono.runtime}/db/h2/cyrono_default";
        // Expanding after the choice lets any of the three use ${...}. With the runtime
        // "/srv/app", the default becomes "jdbc:h2:file:/srv/app/db/h2/cyrono_default".
        url = expandProperties(url);
        // An in-memory database outlives a factory, so the factory built after the seed data load
        // finds the data.
        if (url.startsWith("jdbc:h2:mem:") && !url.toUpperCase().contains("DB_CLOSE_DELAY")) url += ";DB_CLOSE_DELAY=-1";
        // Without conf attributes, the user is "sa" and the password is empty.
        String user = dsNode == null || dsNode.attribute("user") == null ? "sa" : dsNode.attribute("user");
        String password = dsNode == null || dsNode.attribute("password") == null ? "" : dsNode.attribute("password");
        dataSource = JdbcConnectionPool.create(url, user, password);
        String poolMax = dsNode == null ? null : dsNode.attribute("pool-maximum");
        // parseInt throws on a value that is not a number, and construction stops.
        if (poolMax != null && !poolMax.isBlank()) dataSource.setMaxConnections(Integer.parseInt(poolMax.trim()));

        MNode toolsNode = conf.first("tools");
        int coreSize = intAttr(toolsNode, "worker-pool-core", 4);
        // The maximum is raised to at least the core size, because ThreadPoolExecutor rejects a
        // maximum below the core size.
        int maxSize = Math.max(coreSize, intAttr(toolsNode, "worker-pool-max", 16));
        int queueSize = intAttr(toolsNode, "worker-queue", 1024);
        AtomicInteger threadCount = new AtomicInteger();
        // With a bounded queue, threads above the core size start only when the queue is full.
        // When the pool is at its maximum and the queue is full, execute throws
        // RejectedExecutionException. Idle threads above the core size end after 60 seconds. The
        // threads are daemons and are named CyronoWorker-1, CyronoWorker-2 and so on.
        workerPool = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueSize),
                r -> { Thread t = new Thread(r, "CyronoWorker-" + threadCount.incrementAndGet()); t.setDaemon(true); return t; });

        // The facades are built in this order, and each constructor gets this partly built
        // factory. The getter of any facade assigned below still returns null while the
        // constructors above run.
        loggerFacade = new LoggerFacadeImpl(this);
        resourceFacade = new ResourceFacadeImpl(this);
        cacheFacade = new CacheFacadeImpl(this);
        l10nFacade = new L10nFacadeImpl(this);
        elasticFacade = new ElasticFacadeImpl(this);
        transactionFacade = new TransactionFacadeImpl(this);
        entityFacade = new EntityFacadeImpl(this);
        // The tables are checked before the service facade and job runner are created.
        entityFacade.checkAllTables();
        serviceFacade = new ServiceFacadeImpl(this);
        scheduledJobRunner = new ScheduledJobRunner(this);
        // a context made while the facades were being built lacks some of them
        activeContext.remove();
        logger.info("ExecutionContextFactory ready: runtime={} conf={} components={}", this.runtimePath, this.confPath,
                componentBaseLocations.keySet());
    }

    private static int intAttr(MNode node, String name, int defaultValue) {
        String value = node == null ? null : node.attribute(name);
        // The value is trimmed before parsing. A value that is not a number throws.
        return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
    }

    /** Replaces ${name} with cyrono.runtime (this runtime) or another system property. */
    private String expandProperties(String value) {
        Matcher m = PROPERTY_REF.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            // cyrono.runtime always resolves to this factory's runtime path, not to the property.
            // An unknown property becomes "", so "${missing}/x" gives "/x".
            String replacement = "cyrono.runtime".equals(name) ? runtimePath : System.getProperty(name, "");
            // quoteReplacement stops a "$" or "\" in the value from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ========== execution contexts ==========

    @Override
    public ExecutionContext getExecutionContext() { return getEci(); }

    /** The thread's execution context, created and bound on first use. */
    public ExecutionContextImpl getEci() {
        ExecutionContextImpl eci = activeContext.get();
        // The first call on a thread creates the context and binds it. Later calls on that thread
        // return the same one until it is removed.
        if (eci == null) {
            eci = new ExecutionContextImpl(this);
            activeContext.set(eci);
        }
        return eci;
    }

    @Override
    public void destroyActiveExecutionContext() {
        ExecutionContextImpl eci = activeContext.get();
        // destroy on the context may already have unbound it, and the remove after it has no
        // effect in that case.
        if (eci != null) eci.destroy();
        activeContext.remove();
    }

    /** Called by ExecutionContextImpl.destroy to drop the thread binding when it is the bound one. */
    void unbind(ExecutionContextImpl eci) {
        // The identity check means that destroying a context which is not this thread's bound one
        // leaves the binding as it is.
        if (activeContext.get() == eci) activeContext.remove();
    }

    // ========== runtime and conf ==========

    @Override
    public String getRuntimePath() { return runtimePath; }

    @Override
    public Map<String, String> getComponentBaseLocations() { return componentBaseLocations; }

    /** Absolute path of runtime/framework, whose definitions load before any component. */
    public String getFrameworkLocation() { return new File(runtimePath, "framework").getAbsolutePath(); }

    public MNode getConfXmlRoot() { return confXmlRoot; }

    public WebappInfo getWebappInfo(String webappId) {
        MNode list = confXmlRoot.first("webapp-list");
        if (list != null) for (MNode webapp : list.children("webapp"))
            if (webappId == null || webappId.equals(webapp.attribute("name"))) return new WebappInfo(webapp);
        // When nothing matches, both hosts are null.
        return new WebappInfo(null);
    }

    /** Host settings of one webapp from the conf's webapp-list. */
    public static class WebappInfo {
        private final String httpHost;
        private final String httpsHost;
        WebappInfo(MNode webapp) {
            httpHost = webapp == null ? null : webapp.attribute("http-host");
            httpsHost = webapp == null ? null : webapp.attribute("https-host");
        }
        public String getHttpHost() { return httpHost; }
        /**
         * Falls back to the http host when the https host is absent or empty.
         */
        public String getHttpsHost() { return httpsHost != null && !httpsHost.isEmpty() ? httpsHost : httpHost; }
    }

    // ========== facades ==========

    public DataSource getDataSource() { return dataSource; }
    public EntityFacadeImpl getEntityFacade() { return entityFacade; }
    public ServiceFacadeImpl getServiceFacade() { return serviceFacade; }
    public TransactionFacadeImpl getTransactionFacade() { return transactionFacade; }
    public CacheFacadeImpl getCacheFacade() { return cacheFacade; }
    public L10nFacadeImpl getL10nFacade() { return l10nFacade; }
    public LoggerFacadeImpl getLoggerFacade() { return loggerFacade; }

    /**
     * The screen facade (org.cyrono.impl.screen.ScreenFacadeImpl, made with this factory), made on
     * first use since REST-only runs never render screens.
     */
    public synchronized ScreenFacade getScreenFacade() {
        if (screenFacade == null) {
            try {
                // Loaded by name and built through its constructor that takes this factory. Any
                // reflective failure, a missing class included, becomes IllegalStateException.
                // screenFacade then stays null, so the next call tries again.
                screenFacade = (ScreenFacade) Class.forName("org.cyrono.impl.screen.ScreenFacadeImpl")
                        .getConstructor(ExecutionContextFactoryImpl.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Screen facade not available", e);
            }
        }
        return screenFacade;
    }

    @Override
    public ElasticFacade getElastic() { return elasticFacade; }

    /** No tool factories are configured, so this is always null. */
    @Override
    public Object getToolFactory(String toolName) { return null; }

    // ========== password and key hashing ==========

    private String userFacadeAttr(String child, String attr, String defaultValue) {
        MNode node = confXmlRoot.first("user-facade");
        node = node == null ? null : node.first(child);
        String value = node == null ? null : node.attribute(attr);
        return value == null || value.isBlank() ? defaultValue : value;
    }

    /**
     * The default hash type is "SHA" for passwords and "SHA-256" for login keys.
     */
    public String getPasswordHashType() { return userFacadeAttr("password", "encrypt-hash-type", "SHA"); }
    public String getLoginKeyHashType() { return userFacadeAttr("login-key", "encrypt-hash-type", "SHA-256"); }

    public static String getRandomSalt() {
        // Eight random bytes become 16 lowercase hex characters.
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(16);
        // %02x treats a Byte as unsigned, so every byte gives two digits: -1 gives "ff" and 10
        // gives "0a".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Hex hash of source and salt with the password hash type, as stored with passwordBase64=N. */
    public String getSimpleHash(String source, String salt) {
        return getSimpleHash(source, salt, getPasswordHashType(), false);
    }

    public String getSimpleHash(String source, String salt, String hashType, boolean isBase64) {
        // A null or empty hash type falls back to the configured one. A null or empty salt means
        // the hash has no salt.
        SimpleHash hash = new SimpleHash(hashType != null && !hashType.isEmpty() ? hashType : getPasswordHashType(),
                source, salt != null && !salt.isEmpty() ? salt : null);
        // Hex or base64 must match how the hash is stored, or comparisons fail.
        return isBase64 ? hash.toBase64() : hash.toHex();
    }

    /** Matches a password token against a hash made by {@link #getSimpleHash(String, String, String, boolean)}. */
    public CredentialsMatcher getCredentialsMatcher(String hashType, boolean isBase64) {
        HashedCredentialsMatcher matcher = new HashedCredentialsMatcher(
                hashType != null && !hashType.isEmpty() ? hashType : getPasswordHashType());
        // One iteration, matching the single-pass hash that getSimpleHash makes.
        matcher.setHashIterations(1);
        // The encoding follows isBase64 in the same way as getSimpleHash, so hashes made there are
        // read back correctly.
        matcher.setStoredCredentialsHexEncoded(!isBase64);
        return matcher;
    }

    // ========== seed data ==========

    /**
     * When no table of the database holds a row, loads the data/*.xml files of the framework and
     * then of each component, in file-name order, and returns true; otherwise returns false.
     */
    public boolean checkEmptyDb() {
        // Data files are collected only after the check. The method also returns false when an
        // empty database has no data files to load.
        if (!isDatabaseEmpty()) return false;
        List<String> locations = new ArrayList<>();
        addDataFiles(getFrameworkLocation(), locations);
        for (String base : componentBaseLocations.values()) addDataFiles(base, locations);
        if (locations.isEmpty()) return false;
        logger.info("Loading seed data into empty database from {} files", locations.size());
        long records = 0;
        ExecutionContextImpl eci = getEci();
        // disableAuthz returns the earlier state, and authz is turned back on only if this call
        // turned it off. The finally block does this even when a load fails.
        boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
        try {
            // Framework files come first, then each component in the order it was found, and
            // within a directory the files go by name. The record counts are added up for the log
            // line.
            for (String location : locations) records += entityFacade.makeDataLoader().location(location).load();
        } finally {
            if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz();
        }
        logger.info("Loaded {} seed records", records);
        return true;
    }

    private static void addDataFiles(String baseDir, List<String> locations) {
        // listFiles returns null when there is no data directory or it is not a directory.
        File[] files = new File(baseDir, "data").listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) return;
        // Sorted by name, because listFiles returns files in no set order.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (File f : files) locations.add(f.getAbsolutePath());
    }

    private boolean isDatabaseEmpty() {
        try (Connection con = dataSource.getConnection()) {
            DatabaseMetaData meta = con.getMetaData();
            List<String[]> tables = new ArrayList<>();
            try (ResultSet rs = meta.getTables(null, null, "%", new String[] { "TABLE" })) {
                while (rs.next()) {
                    String schema = rs.getString("TABLE_SCHEM");
                    // Tables in INFORMATION_SCHEMA describe the database itself, not its data, so
                    // they are skipped.
                    if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema)) continue;
                    tables.add(new String[] { schema, rs.getString("TABLE_NAME") });
                }
            }
            for (String[] table : tables) {
                // Schema and table are quoted exactly as reported, so mixed-case names match, for
                // example "PUBLIC"."ORDERS".
                String name = (table[0] != null ? '"' + table[0] + "\"." : "") + '"' + table[1] + '"';
                try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM " + name + " LIMIT 1");
                     ResultSet rs = ps.executeQuery()) {
                    // Stops at the first table that has a row.
                    if (rs.next()) return false;
                }
            }
            // A database with no tables at all also counts as empty.
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not check for an empty database", e);
        }
    }

    // ========== status, caches and re-init ==========

    public Map<String, Object> getStatusMap(boolean includeErrors) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("runtimePath", runtimePath);
        status.put("confPath", confPath);
        status.put("components", new ArrayList<>(componentBaseLocations.keySet()));
        status.put("destroyed", destroyed);
        Map<String, Object> pool = new LinkedHashMap<>();
        pool.put("poolSize", workerPool.getPoolSize());
        pool.put("activeCount", workerPool.getActiveCount());
        pool.put("maxPoolSize", workerPool.getMaximumPoolSize());
        pool.put("queueSize", workerPool.getQueue().size());
        pool.put("completedTaskCount", workerPool.getCompletedTaskCount());
        status.put("workerPool", pool);
        Map<String, Object> db = new LinkedHashMap<>();
        db.put("activeConnections", dataSource.getActiveConnections());
        db.put("maxConnections", dataSource.getMaxConnections());
        if (includeErrors) {
            // isValid waits up to 5 seconds. A failure is recorded as valid false plus the error
            // text, so a bad connection does not make this method throw.
            try (Connection con = dataSource.getConnection()) { db.put("valid", con.isValid(5)); }
            catch (SQLException e) { db.put("valid", false); db.put("error", e.toString()); }
        }
        status.put("database", db);
        Runtime rt = Runtime.getRuntime();
        // Figures in bytes from the JVM's Runtime.
        status.put("memory", Map.of("free", rt.freeMemory(), "total", rt.totalMemory(), "max", rt.maxMemory()));
        return status;
    }

    /** Loads the entity and service definitions again after the definition caches were cleared. */
    public void warmCache() {
        // Each lookup fills the definition caches again. A null list of names is skipped.
        Collection<String> entityNames = entityFacade.getAllEntityNames();
        if (entityNames != null) for (String name : entityNames) entityFacade.getEntityDefinition(name);
        Collection<String> serviceNames = serviceFacade.getKnownServiceNames();
        if (serviceNames != null) for (String name : serviceNames) serviceFacade.getServiceDefinition(name);
    }

    /** Builds a new factory from the same runtime and conf, installs it, then destroys this one. */
    public void triggerDynamicReInit() {
        // The new factory is built completely, with its own pool, before this one is touched. If
        // construction throws, this factory stays installed and running.
        ExecutionContextFactoryImpl newFactory = new ExecutionContextFactoryImpl(runtimePath, confPath);
        Cyrono.dynamicInit(newFactory);
        // Destroyed only after the new factory is installed, so the switch happens first.
        destroy();
    }

    /** Runs {@link #triggerDynamicReInit()} on a worker thread instead of inline. */
    public void scheduledReInit() {
        // Errors are only logged, because the caller has already returned by the time the task
        // runs.
        workerPool.execute(() -> {
            try { triggerDynamicReInit(); }
            catch (Throwable t) { logger.error("Scheduled re-init failed", t); }
        });
    }

    // ========== lifecycle ==========

    @Override
    public boolean isDestroyed() { return destroyed; }

    @Override
    public synchronized void destroy() {
        // The lock and the flag make a second call return at once.
        if (destroyed) return;
        destroyed = true;
        // Removes only the calling thread's binding. Contexts bound on other threads stay.
        activeContext.remove();
        // The job runner and services stop before the pool is drained. The caches and the
        // connection pool close after the wait, so tasks that are still running can reach them
        // during it.
        scheduledJobRunner.destroy();
        serviceFacade.destroy();
        workerPool.shutdown();
        // Waits at most five seconds, then goes on whether or not the pool has terminated.
        try { workerPool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        cacheFacade.destroy();
        // Disposing the pool closes its idle connections.
        dataSource.dispose();
        logger.info("ExecutionContextFactory destroyed");
    }
}
