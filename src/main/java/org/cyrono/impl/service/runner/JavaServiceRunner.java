/*
 * Runs a java service by finding a static method once per service name and invoking it with the
 * execution context. The call parameters are pushed as a copied context level for the duration of
 * the call. A Map returned by the method is the result as is; otherwise the result is the declared
 * out-parameters found in that level. Checked exceptions from the method are wrapped in
 * ServiceException, while runtime exceptions and errors pass through unchanged.
 */
package org.cyrono.impl.service.runner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cyrono.context.ExecutionContext;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.service.ServiceDefinition;
import org.cyrono.impl.service.ServiceFacadeImpl;
import org.cyrono.impl.service.ServiceRunner;
import org.cyrono.service.ServiceException;

/**
 * Runs type="java" services: the public static method (location = class, method = name) taking
 * one ExecutionContext, with the parameters in an isolated context pushed for the call. A returned
 * Map is the result; for a void method the result is the declared out-parameters the method put
 * into the context.
 */
public class JavaServiceRunner implements ServiceRunner {
    private ServiceFacadeImpl sfi = null;
    /**
     * Keyed by service name, so the reflection lookup in findMethod happens on the first call of
     * each service only; concurrent lookups of different services are allowed.
     */
    private final Map<String, Method> methodCache = new ConcurrentHashMap<>();

    @Override
    public ServiceRunner init(ServiceFacadeImpl sfi) {
        this.sfi = sfi;
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> runService(ServiceDefinition sd, Map<String, Object> parameters) {
        // If findMethod throws, computeIfAbsent stores nothing, so a failed lookup is retried on
        // the next call rather than cached.
        Method method = methodCache.computeIfAbsent(sd.serviceName, name -> findMethod(sd));
        ExecutionContextImpl eci = sfi.ecfi.getEci();
        Map<String, Object> serviceContext = new HashMap<>(parameters);
        // The method reaches the parameters only through the context, so this level must be pushed
        // before invoke and popped after.
        eci.contextStack.pushContext(serviceContext);
        try {
            // A null receiver works because findMethod only returns static methods.
            Object result = method.invoke(null, eci);
            // A returned Map bypasses the out-parameter filtering below entirely, so it may hold
            // undeclared keys; any other return value, including null from a void method, falls
            // through to it.
            if (result instanceof Map) return (Map<String, Object>) result;
            Map<String, Object> outMap = new HashMap<>();
            for (String name : sd.getOutParameterNames()) {
                if (serviceContext.containsKey(name)) outMap.put(name, serviceContext.get(name));
            }
            return outMap;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unchecked causes are rethrown unwrapped so callers see the service's own exception
            // type.
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error error) throw error;
            throw new ServiceException("Error in service " + sd.serviceName + ": " + cause, cause);
        } catch (IllegalAccessException e) {
            throw new ServiceException("Cannot call method of service " + sd.serviceName, e);
        } finally {
            eci.contextStack.popContext();
        }
    }

    /**
     * Searches only the methods declared on the class itself, not inherited ones. A match needs
     * the configured name, the static modifier and exactly one parameter whose type accepts an
     * ExecutionContextImpl, such as ExecutionContext or Object. When several overloads qualify,
     * the first one returned by getDeclaredMethods is used.
     */
    private static Method findMethod(ServiceDefinition sd) {
        if (sd.location == null || sd.method == null)
            throw new ServiceException("Service " + sd.serviceName + " of type java needs location and method");
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(sd.location);
        } catch (ClassNotFoundException e) {
            throw new ServiceException("Class " + sd.location + " of service " + sd.serviceName + " not found", e);
        }
        for (Method method : serviceClass.getDeclaredMethods()) {
            if (method.getName().equals(sd.method) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(ExecutionContextImpl.class)) {
                // Needed so a non-public static method can still be invoked.
                method.setAccessible(true);
                return method;
            }
        }
        throw new ServiceException("No static method " + sd.method + "(" + ExecutionContext.class.getSimpleName()
                + ") in " + sd.location + " for service " + sd.serviceName);
    }

    @Override
    public void destroy() { }
}
