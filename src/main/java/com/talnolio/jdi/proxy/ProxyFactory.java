/*
 * Replaces an object with a generated proxy forwarding to a wrapper, and maps proxies back to
 * their wrapper. wrap returns the wrapper itself when no FactoryBuilder is configured or the
 * builder declines the class pair; otherwise it takes or creates one Factory per underlying class,
 * builds the proxy and records its class so that isWrapped and unwrap recognize it.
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
	/**
	 * Keyed by underlying class only, so the first wrapper class seen for an underlying class
	 * decides the factory for all later wraps of it.
	 */
	private static final Map<Class<?>, Factory> factories = new HashMap<>();
	private static final FactoryBuilder factoryBuilder = Configuration.getInstance().getWrapperProxyBuilder();

	/**
	 * Membership marks an object as a proxy; entries are never removed.
	 */
	private static final Set<Class<?>> proxyClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

	@SuppressWarnings("unchecked")
	public static <T> T wrap(T wrapper, T underlying) {
		if (factoryBuilder == null) {
			return wrapper;
		}

		// wrapper --> WrapperImpl
		// underlying --> UnderlyingImpl
		Class<?> underlyingClass = underlying.getClass();
		Class<?> wrapperClass = wrapper.getClass();

		if (!factoryBuilder.accept(underlyingClass, wrapperClass)) {
			return wrapper;
		}

		// A proxy is refused as underlying object, so its class is never subclassed again.
		if (isWrapped(underlying)) {
			throw new IllegalArgumentException("double proxy " + underlyingClass.getName());
		}

		Factory pf = getFactory(underlyingClass, wrapperClass);
		Object proxy = pf.newInstance(wrapper, underlying);
		// collect proxy classes
		proxyClasses.add(proxy.getClass());
		return (T) proxy;
	}

	@SuppressWarnings("unchecked")
	public static <T> T unwrap(T proxy) {
		if (isWrapped(proxy)) {
			return (T) unwrapProxy(proxy);
		}
		return proxy;
	}

	public static boolean isWrapped(Object o) {
		return o != null && proxyClasses.contains(o.getClass());
	}

	private static Object unwrapProxy(Object o) {
		try {
			// __getWrapper is generated on each proxy class and returns its wrapper field.
			Method m = o.getClass().getDeclaredMethod("__getWrapper");
			MemberAccess.setAccessible(m, true);
			return MemberAccess.invoke(m, o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Factory getFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
		// Lookup and creation share the lock, so concurrent wraps of one underlying class build
		// one factory and generate its class once.
		synchronized (factories) {
			Factory pf = factories.get(underlyingClass);
			if (pf == null) {
				pf = newFactory(underlyingClass, wrapperClass);
				factories.put(underlyingClass, pf);
			}
			return pf;
		}
	}

	private static Factory newFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
		return factoryBuilder.newFactory(underlyingClass, wrapperClass);
	}
}
