/*
 * Pairs JRMirror wrappers with their underlying JDI objects through ProxyFactory, and forwards
 * unwrap and is-wrapped checks to it.
 */
package com.talnolio.jdi;

import com.talnolio.jdi.proxy.ProxyFactory;

/**
 * Wrapper factory methods, which return proxy.
 */
public class JRWrapperProxy {

  @SuppressWarnings("unchecked")
  public static <T> T p(T o) {
    // Only JRMirror instances are proxied; anything else is returned as it is.
    if (o instanceof JRMirror) {
      T u = (T)((JRMirror)o).underlying();
      return p(o, u);
    }
    return o;
  }

  static <T> T p(T wrapper, T underlying) {
    return ProxyFactory.wrap(wrapper, underlying);
  }

  public static <T> T up(T o) {
    return ProxyFactory.unwrap(o);
  }

  public static boolean isWrappedProxy(Object o) {
    return ProxyFactory.isWrapped(o);
  }
}
