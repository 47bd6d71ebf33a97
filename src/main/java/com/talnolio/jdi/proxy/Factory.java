/*
 * Builds one proxy instance from a wrapper and its underlying object.
 */
package com.talnolio.jdi.proxy;

public interface Factory {
    Object newInstance(Object wrapper, Object underlying);
}
