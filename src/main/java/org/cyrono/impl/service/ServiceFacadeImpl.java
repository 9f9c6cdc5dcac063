/*
 * Builds the service registry at construction, first from the framework location and then from
 * each component, so a later component's definition with the same full name replaces an earlier
 * one. Lookups go through getServiceDefinition, which falls back to entity-auto definitions made
 * and cached on demand, and then to a verb#noun index. Call objects receive this facade and reach
 * back for definitions, runners by type, callbacks and SECA rules. A lazily created LoadRunner
 * drives repeated calls on a scheduled pool and records timing statistics per service in
 * ServiceInfo and TimeBin objects.
 */
package org.cyrono.impl.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.service.runner.EntityAutoServiceRunner;
import org.cyrono.impl.service.runner.InlineServiceRunner;
import org.cyrono.impl.service.runner.JavaServiceRunner;
import org.cyrono.service.ServiceCallAsync;
import org.cyrono.service.ServiceCallJob;
import org.cyrono.service.ServiceCallSpecial;
import org.cyrono.service.ServiceCallSync;
import org.cyrono.service.ServiceCallback;
import org.cyrono.service.ServiceException;
import org.cyrono.service.ServiceFacade;
import org.cyrono.util.MNode;
import org.cyrono.util.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service engine: reads the service definitions (service/**.xml under the framework and each
 * component), makes entity-auto definitions on the fly, and hands out the sync, async, job and
 * special calls that run services through the runner of their type.
 */
public class ServiceFacadeImpl implements ServiceFacade {
    private static final Logger logger = LoggerFactory.getLogger(ServiceFacadeImpl.class);
    /**
     * Shared by callJsonRpc and toJson for serialising requests and values.
     */
    static final ObjectMapper jsonMapper = new ObjectMapper();

    public final ExecutionContextFactoryImpl ecfi;
    /** Service ECA rules (service/**.secas.xml) by service name, in load order. */
    public final Map<String, List<ServiceEcaRule>> secaRulesByServiceName = new HashMap<>();

    /**
     * Keyed by full service name; when two files define the same name, the last one loaded wins.
     */
    private final Map<String, ServiceDefinition> serviceDefinitions = new ConcurrentHashMap<>();
    /** Definitions by verb#noun, for names given without a path. */
    private final Map<String, ServiceDefinition> definitionsByVerbNoun = new ConcurrentHashMap<>();
    /**
     * Cache of generated entity-auto definitions, keyed by the name they were requested under.
     */
    private final Map<String, ServiceDefinition> entityAutoDefinitions = new ConcurrentHashMap<>();
    /**
     * Filled once in the constructor and only read afterwards, so a plain HashMap is used.
     */
    private final Map<String, ServiceRunner> runnersByType = new HashMap<>();
    /**
     * Lists are CopyOnWriteArrayList so callbacks can be registered while calls iterate over them.
     */
    private final Map<String, List<ServiceCallback>> callbacksByServiceName = new ConcurrentHashMap<>();
    private LoadRunner loadRunner = null;

    public ServiceFacadeImpl(ExecutionContextFactoryImpl ecfi) {
        this.ecfi = ecfi;
        // Three runner types are registered, so a definition whose type is none of java,
        // entity-auto or inline gets null from getServiceRunner.
        runnersByType.put("java", new JavaServiceRunner().init(this));
        runnersByType.put("entity-auto", new EntityAutoServiceRunner().init(this));
        runnersByType.put("inline", new InlineServiceRunner().init(this));

        loadServiceDefinitions(ecfi.getFrameworkLocation());
        for (String location : ecfi.getComponentBaseLocations().values()) loadServiceDefinitions(location);
        logger.info("Loaded {} service definitions", serviceDefinitions.size());
        // SECA rules load after all definitions, again framework first and then components, so
        // each service's rule list keeps that order.
        loadSecaRules(ecfi.getFrameworkLocation());
        for (String location : ecfi.getComponentBaseLocations().values()) loadSecaRules(location);
    }

    /** Reads the service/**.secas.xml files: root secas, one seca element per rule. */
    private void loadSecaRules(String baseLocation) {
        Path serviceDir = new File(baseLocation, "service").toPath();
        if (!Files.isDirectory(serviceDir)) return;
        List<Path> files;
        try (Stream<Path> stream = Files.walk(serviceDir)) {
            // Sorting gives a fixed load order, which decides the order in which rules for the
            // same service run.
            files = stream.filter(p -> p.toString().endsWith(".secas.xml")).sorted().toList();
        } catch (IOException e) {
            throw new ServiceException("Could not read service directory " + serviceDir, e);
        }
        for (Path file : files) {
            MNode root = MNode.parse(file.toFile());
            // Files that fail to parse or whose root element is not secas are skipped without
            // error.
            if (root == null || !"secas".equals(root.getName())) continue;
            for (MNode secaNode : root.children("seca")) {
                ServiceEcaRule rule = new ServiceEcaRule(this, secaNode, file.toString());
                // Rules are grouped by their service attribute; a rule for a service that has no
                // definition is still kept.
                secaRulesByServiceName.computeIfAbsent(rule.serviceName, name -> new ArrayList<>()).add(rule);
            }
        }
    }

    /** Runs the rules of the service for the phase (when) with the given context map. */
    void runSecaRules(String serviceName, String when, Map<String, Object> context, ExecutionContextImpl eci) {
        List<ServiceEcaRule> rules = secaRulesByServiceName.get(serviceName);
        if (rules == null) return;
        // Rules run in load order and share the same context map, so a later rule sees what an
        // earlier one set.
        for (ServiceEcaRule rule : rules) if (when.equals(rule.when)) rule.runIfMatches(context, eci);
    }

    /**
     * Lets callers skip building a context map when no rule exists for the phase.
     */
    boolean hasSecaRules(String serviceName, String when) {
        List<ServiceEcaRule> rules = secaRulesByServiceName.get(serviceName);
        if (rules != null) for (ServiceEcaRule rule : rules) if (when.equals(rule.when)) return true;
        return false;
    }

    /** Reads service/&lt;package path&gt;/&lt;Name&gt;.xml files; the path of their services is package.Name. */
    private void loadServiceDefinitions(String baseLocation) {
        Path serviceDir = new File(baseLocation, "service").toPath();
        if (!Files.isDirectory(serviceDir)) return;
        List<Path> files;
        try (Stream<Path> stream = Files.walk(serviceDir)) {
            // The secas files share the service directory and are excluded here because
            // loadSecaRules reads them separately.
            files = stream.filter(p -> p.toString().endsWith(".xml") && !p.toString().endsWith(".secas.xml")).sorted().toList();
        } catch (IOException e) {
            throw new ServiceException("Could not read service directory " + serviceDir, e);
        }
        for (Path file : files) {
            MNode root = MNode.parse(file.toFile());
            if (root == null || !"services".equals(root.getName())) continue;
            String relative = serviceDir.relativize(file).toString();
            // Strips the 4-character ".xml" and turns separators into dots, so
            // example/OrderServices.xml gives the path example.OrderServices.
            String path = relative.substring(0, relative.length() - 4).replace(File.separatorChar, '.');
            for (MNode serviceNode : root.children("service")) {
                ServiceDefinition sd = new ServiceDefinition(this, path, serviceNode, file.toString());
                ServiceDefinition previous = serviceDefinitions.put(sd.serviceName, sd);
                // Logged at info because overriding is the expected way for a component to replace
                // a framework service.
                if (previous != null) logger.info("Service {} in {} overrides the one in {}", sd.serviceName,
                        sd.definitionLocation, previous.definitionLocation);
                // putIfAbsent keeps the first definition loaded for a verb#noun, unlike the
                // full-name map where the last one wins.
                definitionsByVerbNoun.putIfAbsent(ServiceDefinition.makeServiceName(null, sd.verb, sd.noun), sd);
            }
        }
    }

    /**
     * The definition of the named service, or null when unknown. Names are path.verb#noun; a
     * verb#noun without a path is an entity-auto service when the verb is create, update, store or
     * delete and the noun an entity name, else the defined service with that verb and noun.
     */
    public ServiceDefinition getServiceDefinition(String serviceName) {
        if (serviceName == null || serviceName.isEmpty()) return null;
        ServiceDefinition sd = serviceDefinitions.get(serviceName);
        if (sd != null) return sd;
        // A name that carries a path must match exactly; only path-less names go on to the
        // fallbacks.
        if (ServiceDefinition.getPathFromName(serviceName) != null) return null;
        sd = entityAutoDefinitions.get(serviceName);
        if (sd != null) return sd;
        String verb = ServiceDefinition.getVerbFromName(serviceName);
        String noun = ServiceDefinition.getNounFromName(serviceName);
        // Entity-auto is tried before the verb#noun index, so create#Order with an Order entity
        // gives the generated service even when a defined service also has verb create and noun
        // Order.
        if (noun != null && EntityAutoServiceRunner.getVerbSet().contains(verb)
                && ecfi.getEntityFacade().getEntityDefinition(noun) != null) {
            // computeIfAbsent builds the definition once per name even when several threads ask at
            // the same time.
            return entityAutoDefinitions.computeIfAbsent(serviceName,
                    name -> ServiceDefinition.makeEntityAutoDefinition(this, verb, noun));
        }
        // Last fallback: a defined service found by verb and noun alone, or null when none
        // matches.
        return definitionsByVerbNoun.get(serviceName);
    }

    /** Names of the services defined in the service files. */
    public Set<String> getKnownServiceNames() { return new TreeSet<>(serviceDefinitions.keySet()); }

    /**
     * Returns null for a type with no registered runner.
     */
    ServiceRunner getServiceRunner(String serviceType) { return runnersByType.get(serviceType); }

    /**
     * Returns null, not an empty list, when no callback was registered for the service.
     */
    List<ServiceCallback> getCallbacks(String serviceName) { return callbacksByServiceName.get(serviceName); }

    @Override
    public ServiceCallSync sync() { return new ServiceCallSyncImpl(this); }

    @Override
    public ServiceCallAsync async() { return new ServiceCallAsyncImpl(this); }

    @Override
    public ServiceCallJob job(String jobName) { return new ServiceCallJobImpl(jobName, this); }

    @Override
    public ServiceCallSpecial special() { return new ServiceCallSpecialImpl(this); }

    /**
     * Calls method on the JSON-RPC 2.0 endpoint at url with the parameters. Returns the result; an
     * error response or a failed request is added to the message facade and gives null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> callJsonRpc(String url, String method, Map<String, Object> parameters) {
        ExecutionContextImpl eci = ecfi.getEci();
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("jsonrpc", "2.0");
        // The id is always 1, since each request is sent on its own and only one response is read
        // back.
        request.put("id", 1);
        request.put("method", method);
        request.put("params", parameters);
        Object response;
        try {
            RestClient.RestResponse restResponse = new RestClient().method(RestClient.Method.POST).uri(url)
                    .addHeader("Content-Type", "application/json").text(jsonMapper.writeValueAsString(request)).call();
            // Any status outside 200 to 299 is reported through the message facade with its reason
            // phrase rather than thrown.
            if (restResponse.getStatusCode() < 200 || restResponse.getStatusCode() >= 300) {
                eci.getMessage().addError("Remote service " + method + " at " + url + " failed: "
                        + restResponse.getStatusCode() + " " + restResponse.getReasonPhrase());
                return null;
            }
            response = restResponse.jsonObject();
        } catch (Exception e) {
            logger.error("Error calling remote service {} at {}", method, url, e);
            eci.getMessage().addError("Error calling remote service " + method + " at " + url + ": " + e.getMessage());
            return null;
        }
        // A JSON array, scalar or empty body is not a JSON-RPC response object.
        if (!(response instanceof Map)) {
            eci.getMessage().addError("Remote service " + method + " at " + url + " gave no JSON-RPC response");
            return null;
        }
        Map<String, Object> responseMap = (Map<String, Object>) response;
        Object error = responseMap.get("error");
        if (error != null) {
            // The error member is usually an object with a message field; any other value is
            // reported as it is.
            Object message = error instanceof Map ? ((Map<String, Object>) error).get("message") : error;
            eci.getMessage().addError("Remote service " + method + " error: " + message);
            return null;
        }
        Object result = responseMap.get("result");
        // A Map or null result is returned as it is; any other value is wrapped, so a result of 42
        // comes back as {result: 42}.
        if (result == null || result instanceof Map) return (Map<String, Object>) result;
        Map<String, Object> wrapped = new LinkedHashMap<>();
        wrapped.put("result", result);
        return wrapped;
    }

    @Override
    public RestClient rest() { return new RestClient(); }

    /** The callback receives the parameters and the result (or the error) of each call of the service. */
    @Override
    public void registerCallback(String serviceName, ServiceCallback callback) {
        // Callbacks accumulate; registering the same one twice makes it run twice.
        callbacksByServiceName.computeIfAbsent(serviceName, name -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /**
     * Synchronized so concurrent first calls still create a single LoadRunner.
     */
    public synchronized LoadRunner getLoadRunner() {
        if (loadRunner == null) loadRunner = new LoadRunner();
        return loadRunner;
    }

    public void destroy() {
        // The load runner is stopped first so that scheduled calls are not still running while the
        // runners are destroyed.
        if (loadRunner != null) loadRunner.stopNow();
        for (ServiceRunner runner : runnersByType.values()) runner.destroy();
    }

    /**
     * Load testing: runs each configured service repeatedly on a scheduled pool, adding a thread
     * every rampDelayMs until targetThreads run, each calling the service every runDelayMs (plus a
     * random delay up to runDelayVaryMs), and keeps run statistics in time bins.
     */
    public class LoadRunner {
        public final List<ServiceInfo> serviceInfos = new CopyOnWriteArrayList<>();
        /**
         * Volatile so stopNow and stopWait, which are not synchronized, see the executor that
         * begin set.
         */
        public volatile ScheduledThreadPoolExecutor scheduledExecutor = null;
        /**
         * Counts runs across all services; it is also used in the names of the pool threads.
         */
        public final AtomicInteger execIndex = new AtomicInteger(0);
        private final Random random = new Random();

        /** Adds the service, or changes its settings when already there. */
        public synchronized void setServiceInfo(String serviceName, String parametersExpr, int targetThreads, int runDelayMs,
                                                int runDelayVaryMs, int rampDelayMs, int timeBinLength, int timeBinsKeep) {
            ServiceInfo serviceInfo = null;
            // Matching is by service name, so calling again for the same service changes its
            // settings instead of adding a second entry.
            for (ServiceInfo si : serviceInfos) if (si.serviceName.equals(serviceName)) serviceInfo = si;
            if (serviceInfo == null) {
                serviceInfo = new ServiceInfo(serviceName);
                serviceInfos.add(serviceInfo);
            }
            serviceInfo.parametersExpr = parametersExpr;
            serviceInfo.targetThreads = targetThreads;
            serviceInfo.runDelayMs = runDelayMs;
            serviceInfo.runDelayVaryMs = runDelayVaryMs;
            serviceInfo.rampDelayMs = rampDelayMs;
            serviceInfo.timeBinLength = timeBinLength;
            serviceInfo.timeBinsKeep = timeBinsKeep;
        }

        public synchronized void begin() {
            // A call while a previous run is still active is ignored; a new pool is made only once
            // the old one has terminated.
            if (scheduledExecutor != null && !scheduledExecutor.isTerminated()) return;
            int threads = 0;
            for (ServiceInfo si : serviceInfos) threads += si.targetThreads;
            // One thread per target thread of every service, plus one for the ramp tasks; with no
            // services it still gets two threads.
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(Math.max(threads, 1) + 1, r -> {
                Thread t = new Thread(r, "CyronoLoadRunner-" + execIndex.get());
                // Daemon threads keep a running load test from holding the JVM open at shutdown.
                t.setDaemon(true);
                return t;
            });
            scheduledExecutor = executor;
            for (ServiceInfo si : serviceInfos) {
                // Statistics are cleared on every begin, so numbers from an earlier run are lost.
                si.reset(System.currentTimeMillis());
                // Runs at once and then every rampDelayMs; a rampDelayMs of 0 or less becomes 1 ms
                // because a fixed-rate period must be positive.
                si.rampFuture = executor.scheduleAtFixedRate(() -> rampUp(executor, si), 0,
                        Math.max(si.rampDelayMs, 1), TimeUnit.MILLISECONDS);
            }
        }

        private void rampUp(ScheduledThreadPoolExecutor executor, ServiceInfo si) {
            // When the target is reached the ramp task cancels itself; rampFuture can still be
            // null on the very first tick, which may run before begin stores it, and the next tick
            // then cancels.
            if (si.currentThreads.get() >= si.targetThreads) {
                ScheduledFuture<?> rampFuture = si.rampFuture;
                if (rampFuture != null) rampFuture.cancel(false);
                return;
            }
            si.currentThreads.incrementAndGet();
            // Each new thread gets its own random offset from 0 to runDelayVaryMs inclusive, used
            // both as its start delay and added to its repeat delay.
            int vary = si.runDelayVaryMs > 0 ? random.nextInt(si.runDelayVaryMs + 1) : 0;
            // With runDelayMs 100 and vary 30, the thread starts after 30 ms and then waits 130 ms
            // after each call ends.
            executor.scheduleWithFixedDelay(() -> runOnce(si), vary, Math.max(si.runDelayMs + vary, 1), TimeUnit.MILLISECONDS);
        }

        @SuppressWarnings("unchecked")
        private void runOnce(ServiceInfo si) {
            // Counted before the call, so it includes runs that fail.
            execIndex.incrementAndGet();
            ExecutionContextImpl eci = ecfi.getEci();
            long startTime = System.currentTimeMillis();
            boolean error;
            Object lastResult;
            try {
                Map<String, Object> parameters = new HashMap<>();
                if (si.parametersExpr != null && !si.parametersExpr.isBlank()) {
                    // The parameters expression is evaluated again on every run, so it can give
                    // different values each time; a result that is not a Map is ignored and the
                    // call goes out with no parameters.
                    Object value = eci.getResource().expression(si.parametersExpr, null);
                    if (value instanceof Map) parameters.putAll((Map<String, Object>) value);
                }
                // Authorization is disabled so that load calls run whatever user the context has.
                Map<String, Object> result = sync().name(si.serviceName).parameters(parameters).disableAuthz().call();
                // A call can fail without throwing, so errors in the message facade also count as
                // an error run.
                error = eci.getMessage().hasError();
                lastResult = error ? eci.getMessage().getErrorsString() : result;
            } catch (Throwable t) {
                logger.warn("Load runner error in service {}", si.serviceName, t);
                error = true;
                lastResult = t.toString();
            } finally {
                // Each run gets its execution context from ecfi and destroys it here, so no state
                // carries over to the next run on the same pool thread.
                eci.destroy();
            }
            si.record(startTime, System.currentTimeMillis() - startTime, error, lastResult);
        }

        public void stopNow() {
            ScheduledThreadPoolExecutor executor = scheduledExecutor;
            // Interrupts running calls and drops everything queued, including the ramp tasks.
            if (executor != null) executor.shutdownNow();
        }

        public void stopWait() {
            ScheduledThreadPoolExecutor executor = scheduledExecutor;
            if (executor == null) return;
            // Lets running calls finish but starts no new ones, then waits up to 60 seconds.
            executor.shutdown();
            try {
                executor.awaitTermination(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Settings and statistics of one service in the load runner; times are in milliseconds (epoch for begin/lastRun). */
    public static class ServiceInfo {
        public final String serviceName;
        public String parametersExpr;
        public int targetThreads, runDelayMs, runDelayVaryMs, rampDelayMs, timeBinLength, timeBinsKeep;
        /**
         * Count of repeating call tasks scheduled so far; rampUp compares it with targetThreads.
         */
        public final AtomicInteger currentThreads = new AtomicInteger(0);
        /**
         * Written only inside the synchronized reset and record methods; totalSquaredTime lets a
         * reader work out the variance.
         */
        public long runCount, errorCount, beginTime, lastRunTime, totalTime, totalSquaredTime, minTime, maxTime;
        public Object lastResult;
        public final ArtifactTypeStats artifactTypeStats = new ArtifactTypeStats();
        public final List<TimeBin> timeBinList = new CopyOnWriteArrayList<>();
        volatile ScheduledFuture<?> rampFuture;

        ServiceInfo(String serviceName) { this.serviceName = serviceName; }

        /**
         * Synchronized with record so that a reset never mixes with a run being recorded.
         */
        synchronized void reset(long now) {
            currentThreads.set(0);
            runCount = errorCount = totalTime = totalSquaredTime = maxTime = 0;
            // Minimum starts at 0, and record takes the first run's time whatever it is.
            minTime = 0;
            beginTime = lastRunTime = now;
            lastResult = null;
            timeBinList.clear();
            // The first bin ends one bin length after the start, with a length of 0 or less
            // treated as 1 ms.
            timeBinList.add(new TimeBin(now + Math.max(timeBinLength, 1)));
        }

        synchronized void record(long startTime, long runTime, boolean error, Object result) {
            runCount++;
            if (error) errorCount++;
            lastResult = result;
            lastRunTime = startTime + runTime;
            totalTime += runTime;
            // Kept as long, so a 100000 ms run adds 10^10 without overflow.
            totalSquaredTime += runTime * runTime;
            // The runCount check makes the first run set the minimum even though it starts at 0.
            if (runCount == 1 || runTime < minTime) minTime = runTime;
            if (runTime > maxTime) maxTime = runTime;
            TimeBin bin = timeBinList.get(timeBinList.size() - 1);
            // Adds bins until one covers the run's end time; with length 1000 and the first bin
            // ending at 11000, a run ending at 12500 adds bins ending at 12000 and 13000 and is
            // counted in the 13000 one.
            while (lastRunTime >= bin.binEndTime) {
                bin = new TimeBin(bin.binEndTime + Math.max(timeBinLength, 1));
                timeBinList.add(bin);
                while (timeBinList.size() > Math.max(timeBinsKeep, 1)) timeBinList.remove(0);
            }
            bin.runCount++;
            bin.totalTime += runTime;
        }
    }

    /** Runs of a load runner service that ended within one time bin. */
    public static class TimeBin {
        /**
         * Exclusive end; a run ending exactly at this time goes into the next bin.
         */
        final long binEndTime;
        public long runCount, totalTime;
        public final ArtifactTypeStats artifactTypeStats = new ArtifactTypeStats();

        TimeBin(long binEndTime) { this.binEndTime = binEndTime; }
    }

    /**
     * Entity operation counts and times (ns) of load runner runs, a record so they read as a map;
     * the entity engine keeps no per-operation counts, so they are all 0.
     */
    public record ArtifactTypeStats(long entityFindOneCount, long entityFindOneTime, long entityFindListCount,
                                    long entityFindListTime, long entityFindIteratorCount, long entityFindIteratorTime,
                                    long entityFindCountCount, long entityFindCountTime, long entityCreateCount,
                                    long entityCreateTime, long entityUpdateCount, long entityUpdateTime,
                                    long entityDeleteCount, long entityDeleteTime) {
        ArtifactTypeStats() { this(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0); }
    }

    static String toJson(Object value) {
        // Null in gives null out rather than the JSON text null.
        if (value == null) return null;
        try {
            return jsonMapper.writeValueAsString(value);
        } catch (Exception e) {
            // Values Jackson cannot serialise fall back to their toString form instead of failing.
            return String.valueOf(value);
        }
    }
}
