package com.talnolio.jdi.proxy;

/**
 * Chooses whether, and by which factory, wrappers of an underlying class get a proxy.
 */
public interface FactoryBuilder {

	Factory newFactory(Class<?> underlyingClass, Class<?> wrapperClass);

	boolean accept(Class<?> underlyingClass, Class<?> wrapperClass);

}
