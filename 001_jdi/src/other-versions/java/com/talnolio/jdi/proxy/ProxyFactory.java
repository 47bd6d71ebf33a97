/*
 * Decides per wrap whether to build a proxy and keeps the state that ties proxies back to their
 * wrappers. wrap returns the wrapper unchanged when no builder is configured or the builder
 * rejects the pair. Otherwise it reuses or creates a Factory for the underlying class and records
 * the class of each proxy it produces. isWrapped and unwrap recognize proxies by that recorded
 * class and recover the wrapper through the generated __getWrapper.
 */
package com.talnolio.jdi.proxy;

import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProxyFactory {

    private final static Map<Class< ? >, Factory> factories = new HashMap<Class< ? >, Factory>();
    private final static FactoryBuilder factoryBuilder = Configuration.getInstance().getWrapperProxyBuilder();
    private final static Set<Class< ? >> proxyClasses = Collections.synchronizedSet(new HashSet<Class< ? >>());

    @SuppressWarnings("unchecked")
    public static <T> T wrap(T wrapper, T underlying) {
        if (factoryBuilder == null)
            return wrapper;

        Class< ? > underlyingClass = underlying.getClass();
        Class< ? > wrapperClass = wrapper.getClass();

        if (!factoryBuilder.accept(underlyingClass, wrapperClass))
            return wrapper;

        // An underlying object that is itself a recorded proxy is refused, so proxies never nest.
        if (proxyClasses.contains(underlyingClass))
            throw new IllegalArgumentException("double proxy " + underlyingClass.getName());

        Factory factory = getFactory(underlyingClass, wrapperClass);
        Object proxy = factory.newInstance(wrapper, underlying);
        // Records the generated class, not the underlying class, so isWrapped later matches the
        // proxy and not the original objects.
        proxyClasses.add(proxy.getClass());
        return (T) proxy;
    }

    @SuppressWarnings("unchecked")
    public static <T> T unwrap(T proxy) {
        // unwrap returns the wrapper stored in the proxy, not the underlying object whose state it
        // copied.
        if (isWrapped(proxy))
            return (T) unwrapProxy(proxy);
        return proxy;
    }

    public static boolean isWrapped(Object o) {
        if (factoryBuilder == null || o == null)
            return false;
        return proxyClasses.contains(o.getClass());
    }

    private static Object unwrapProxy(Object o) {
        try {
            Method m = o.getClass().getDeclaredMethod("__getWrapper");
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Factory getFactory(Class< ? > underlyingClass, Class< ? > wrapperClass) {
        synchronized (factories) {
            // The cache is keyed by underlying class only, so the wrapper class passed on the
            // first wrap of that class is the one its factory keeps.
            Factory factory = factories.get(underlyingClass);
            if (factory == null) {
                factory = newFactory(underlyingClass, wrapperClass);
                factories.put(underlyingClass, factory);
            }
            return factory;
        }
    }

    private static Factory newFactory(Class< ? > underlyingClass, Class< ? > wrapperClass) {
        return factoryBuilder.newFactory(underlyingClass, wrapperClass);
    }
}
