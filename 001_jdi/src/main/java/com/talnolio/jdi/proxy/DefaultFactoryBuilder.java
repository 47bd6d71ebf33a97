package com.talnolio.jdi.proxy;

public class DefaultFactoryBuilder implements FactoryBuilder {

    public Factory newFactory(Class< ? > underlyingClass, Class< ? > wrapperClass) {
        return new DefaultFactory(underlyingClass, wrapperClass);
    }

    /**
     * Accepts every pair, so every wrap goes through a generated proxy.
     */
    public boolean accept(Class< ? > underlyingClass, Class< ? > wrapperClass) {
        return true;
    }
}
