/*
 * Wraps a JDI EventSet whose contents are fixed at construction. The constructor first records the
 * event thread, then builds a JRSuspendStrategy from the underlying set. It then passes the raw
 * events and that strategy to the event manager's handleEvents, and the list returned becomes this
 * set's events. Size, emptiness, containment, iteration and toArray() all use that list, wrapping
 * events on the way out. resume() goes through the suspend strategy, not the underlying set. The
 * mutators, containsAll and the typed toArray warn through ExceptionFilter and then throw
 * UnsupportedOperationException.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMStartEvent;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.JRSuspendStrategy;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper of the EventSet, likely the most important JR object.
 * Takes the incoming EventSet, for all such events we have EventListeners executes them, 
 * updates the resume strategy accordingly and provides a list of events that can be 
 * delivered to the caller.
 */

public class JREventSet extends JRMirror implements EventSet {
  private static final Logger log = Logger.getLogger("eventset");

  private final List<Event> events;
  private final JRSuspendStrategy suspendStrategy;
  private final ThreadReference eventThread;

  public JREventSet(JRVirtualMachine vm, EventSet underlying) {
    super(vm, underlying);

    // must come before any other processing on the underlying eventset happens
    this.eventThread = getEventThread(underlying);

    // the strategy must be available asap, so we grab it first, underlying eventset might be disposed shortly
    this.suspendStrategy = new JRSuspendStrategy(this, underlying);

    this.events = vm.eventManager().handleEvents(suspendStrategy, getEvents(underlying));
  }

  /**
   * Returns the thread of the first event that carries one, checking the kinds in the order shown;
   * ClassPrepareEvent is tested separately because it is not a LocatableEvent. A set holding none
   * of these kinds, for example only a class unload, gives null.
   */
  private ThreadReference getEventThread(EventSet underlying) {
    for (EventIterator it = underlying.eventIterator(); it.hasNext();) {
      Event e = it.nextEvent();
      if (e instanceof ClassPrepareEvent)
        return ((ClassPrepareEvent) e).thread();
      if (e instanceof LocatableEvent)
        return ((LocatableEvent) e).thread();
      if (e instanceof ThreadDeathEvent)
        return ((ThreadDeathEvent) e).thread();
      if (e instanceof ThreadStartEvent)
        return ((ThreadStartEvent) e).thread();
      if (e instanceof VMStartEvent)
        return ((VMStartEvent) e).thread();
    }
    return null;
  }

  /**
   * Collects the raw, unwrapped events in iterator order for handleEvents.
   */
  private static List<Event> getEvents(EventSet eventSet) {
    List<Event> result = new ArrayList<Event>();
    for (EventIterator it = eventSet.eventIterator(); it.hasNext();) {
      result.add(it.nextEvent());
    }
    return result;
  }

  public ThreadReference getEventThread() {
    return eventThread;
  }

  @Override
  protected EventSet underlying() {
    return (EventSet) super.underlying();
  }

  @Override
  public EventIterator eventIterator() {
    try {
      // The handled list, not the underlying set, backs this iterator, and the EventIt is then
      // wrapped for this virtual machine.
      return JREventWrapper.wrap(jrVirtualMachine(), new EventIt(events.iterator()));
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * Read-only iterator over the list: nextEvent() behaves like next(), and remove() is refused.
   */
  private static class EventIt implements EventIterator {
    final Iterator<Event> it;

    EventIt(Iterator<Event> it) {
      this.it = it;
    }

    public boolean hasNext() {
      return it.hasNext();
    }

    public Event next() {
      return it.next();
    }

    public Event nextEvent() {
      return it.next();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public void resume() {
    try {
      // Resuming is left to the suspend strategy built in the constructor rather than
      // underlying().resume(). Failures are logged here and then passed to ExceptionFilter.
      suspendStrategy.onResume();
    } catch (Throwable thr) {
      log.error(thr);
      ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public int suspendPolicy() {
    try {
      // Read from the underlying set, so it does not depend on which events handleEvents kept.
      return underlying().suspendPolicy();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Pretending to be a Set, since underlying object is
  // ------------------------------------------------------------------------------------------------------------------
  
  @Override
  public int size() {
    return events.size();
  }

  @Override
  public boolean isEmpty() {
    // Counts handled events only, so a set can be empty even when the underlying set had events;
    // JREventQueue.removeFromOurQueue skips such sets.
    return events.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    // The list is searched with unwrapped events, so a JREvent argument is unwrapped before the
    // lookup.
    if (o instanceof JREvent)
      o = JREventWrapper.unwrap(o);
    return events.contains(o);
  }

  @Override
  public Iterator<Event> iterator() {
    try {
      final Iterator<Event> it = events.iterator();
      if (it == null)
        return null;
      return new Iterator<Event>() {
        @Override
        public boolean hasNext() {
          return it.hasNext();
        }

        @Override
        public Event next() {
          // Events are wrapped one at a time, as each is returned.
          return JREventWrapper.wrap(jrVirtualMachine(), it.next());
        }

        @Override
        public void remove() {
          it.remove();
        }
      };
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public Object[] toArray() {
    // Wrapped as iterator() wraps them.
    Object[] objects = events.toArray();
    for (int i = 0; i < objects.length; i++)
      objects[i] = JREventWrapper.wrap(jrVirtualMachine(), (Event) objects[i]);
    return objects;
  }

  @Override
  public <T> T[] toArray(T[] a) {
    // Only the untyped toArray() is supported. This method and the ones below warn through
    // ExceptionFilter and then throw.
    ExceptionFilter.warning(this, "Called toArray()");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean add(Event o) {
    ExceptionFilter.warning(this, "Called add(Event)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object o) {
    ExceptionFilter.warning(this, "Called remove(Object)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    ExceptionFilter.warning(this, "Called containsAll(Collection)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends Event> c) {
    ExceptionFilter.warning(this, "Called addAll(Collection)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    ExceptionFilter.warning(this, "Called retainAll(Collection)");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    ExceptionFilter.warning(this, "Called removeAll(Collection)");
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    ExceptionFilter.warning(this, "Called clear()");
    throw new UnsupportedOperationException();
  }
}
