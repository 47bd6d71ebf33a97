/*
 * Stand-in for the debuggee-side class-reloading agent (the real agent is outside code that this
 * project cannot have). This is its marker interface, returned by getMarkerClass: a class or an
 * interface is reloadable when it names this interface among its direct interfaces.
 */
package com.talnolio.javarebel.stub;

public interface Reloadable {
}
