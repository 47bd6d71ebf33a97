/*
 * Wraps a JDI EventIterator so that each event handed out by next() or nextEvent() is wrapped by
 * JREventWrapper for the same JRVirtualMachine. Every call delegates to the underlying iterator.
 * Any Throwable goes to ExceptionFilter.processException, and whatever that returns becomes the
 * method's result.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

/**
 * Very simple wraper around the EventIterator.
 */

public class JREventIterator implements EventIterator {
  private final JRVirtualMachine virtualMachine;
  private final EventIterator underlying;
  
  public JREventIterator(JRVirtualMachine virtualMachine, EventIterator underlying) {
      this.virtualMachine = virtualMachine;
      this.underlying = underlying;
  }

  public JRVirtualMachine virtualMachine() {
      return virtualMachine;
  }

  protected EventIterator underlying() {
      return underlying;
  }

  @Override
  public boolean hasNext() {
      try {
          return underlying().hasNext();
      } catch (Throwable thr) {
          // Only the returned events are wrapped; the answer here is the underlying iterator's, or
          // processException's value on failure.
          return ExceptionFilter.processException(this, thr);
      }
  }

  @Override
  public Event next() {
      try {
          // next() and nextEvent() wrap the same way, so callers get JR events whichever one they
          // use.
          return JREventWrapper.wrap(virtualMachine(), underlying().next());
      } catch (Throwable thr) {
          return ExceptionFilter.processException(this, thr);
      }
  }

  @Override
  public void remove() {
      try {
          underlying().remove();
      } catch (Throwable thr) {
          // remove() has no result, so any value processException returns is dropped.
          ExceptionFilter.processException(this, thr);
      }
  }

  @Override
  public Event nextEvent() {
      try {
          return JREventWrapper.wrap(virtualMachine(), underlying().nextEvent());
      } catch (Throwable thr) {
          return ExceptionFilter.processException(this, thr);
      }
  }
}
