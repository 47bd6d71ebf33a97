/*
 * Builds an event set from a JDI event set by passing it through the virtual machine's event
 * manager and keeping only the events the manager returns. Under the VM's thread lock, the
 * constructor records the event thread for SUSPEND_EVENT_THREAD sets and resumes the debugger
 * integration's thread until its suspend count is at most one. resume() later re-suspends that
 * thread once, wherever the policy would also stop it, before it resumes the underlying set.
 * Readers get events wrapped for the same virtual machine, and mutators such as add, remove and
 * clear throw UnsupportedOperationException.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Event set holding the events left after the event manager has handled them.
 * Resume calls are ignored when no events remain.
 */
public class JREventSet extends JRMirror implements EventSet {

  private static final Logger log = Logger.getLogger("eventset");
  
  /**
   * Holds the events that handleEvents returned, kept as handed back; the iterator, toArray and
   * eventIterator wrap them on the way out.
   */
  private final List<Event> events = new ArrayList<Event>();

  /**
   * Set once from the handled events; when it is true, resume() neither touches the debugger
   * thread nor resumes the underlying set.
   */
  private final boolean ignoreResume;
  private final JRVirtualMachine vm;
  
  /**
   * Stays null unless the policy is SUSPEND_EVENT_THREAD and some event carries a thread; a null
   * value makes the equals check in resume() fail, so no re-suspend happens for that policy.
   */
  private ThreadReference eventThread;

  public JREventSet(JRVirtualMachine vm, EventSet underlying) {
    super(vm, underlying);
    this.vm = vm;

    // if eventsetpolicy == suspend event thread we need to store the eventthread for later resume
    synchronized (vm.threadLock()) {

      // The scan takes the thread of the first ClassPrepareEvent or LocatableEvent and stops
      // there; other event kinds are skipped.
      if (underlying.suspendPolicy() == EventRequest.SUSPEND_EVENT_THREAD) {
        EventIterator it = underlying.eventIterator();
        while (it.hasNext()) {
          Event e = it.nextEvent();
          if (e instanceof ClassPrepareEvent) {
            eventThread = ((ClassPrepareEvent) e).thread();
            break;
          }
          if (e instanceof LocatableEvent) {
            eventThread = ((LocatableEvent) e).thread();
            break;
          }
        }
      }

      try {
        DebuggerIntegration di = virtualMachine().getDebuggerIntegration();
        if (di != null && !di.isInvoking()) {
          ThreadReference t = di.getDebuggerThread();
          if (t != null) {
            // Each resume() lowers the count by one, so a count of 3 takes two passes and stops at
            // 1.
            while (t.suspendCount() > 1) {
              t.resume();
            }
          }
        }
      } catch (Exception e) {
        // A failure here is logged and construction carries on.
        log.log("got exception while resuming debugger thread");
        log.error(e);
      }
    }

    // The handler runs after the lock is released; whatever it returns becomes the whole content
    // of this set.
    events.addAll(vm.eventManager().handleEvents(underlying));

    this.ignoreResume = events.isEmpty();
  }

  @Override
  protected EventSet underlying() {
    return (EventSet) super.underlying();
  }

  /**
   * EventIt hands out the stored events as they are, and JREventWrapper wraps the whole iterator
   * instead.
   */
  public EventIterator eventIterator() {
    return JREventWrapper.wrap(virtualMachine(), new EventIt(events.iterator()));
  }

  private class EventIt implements EventIterator {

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

    /**
     * Throws, so the set cannot be changed through eventIterator().
     */
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  public void resume() {
    if (log.isEnabled()) {
      log.log("resume, ignore " + ignoreResume + ", policy " + suspendPolicy());
    }
    synchronized (vm.threadLock()) {
      if (!ignoreResume) {
        try {
          DebuggerIntegration di = virtualMachine().getDebuggerIntegration();
          if (di != null && !di.isInvoking()) {
            ThreadReference t = di.getDebuggerThread();
            // A count of 1 becomes 2 here, and the underlying resume below lowers it back to 1, so
            // the debugger thread stays suspended while the set is resumed. This happens only
            // under SUSPEND_ALL, or under SUSPEND_EVENT_THREAD when the debugger thread is the
            // recorded event thread.
            if (t != null && t.suspendCount() == 1 && (suspendPolicy() == EventRequest.SUSPEND_ALL || suspendPolicy() == EventRequest.SUSPEND_EVENT_THREAD && t.equals(eventThread))) {
              t.suspend();
            }
          }
        } catch (Exception e) {
          log.log("got exception while resuming");
          log.error(e);
        }
        underlying().resume();
      }

      if (log.isEnabled()) {
        // Every thread of the underlying VM is logged in its own try, so one failing thread does
        // not stop the listing of the rest.
        for (ThreadReference tr : virtualMachine().underlying().allThreads()) {
          try {
            log.log("after eventset resume " + tr.name() + " " + tr.suspendCount());
          } catch (Exception e) {
            log.log("got exception while logging: " + e);
          }
        }
      }
    }
  }

  public int suspendPolicy() {
    return underlying().suspendPolicy();
  }

  // Collection

  public int size() {
    return events.size();
  }

  public boolean isEmpty() {
    return events.isEmpty();
  }

  public boolean contains(Object o) {
    // A JREvent argument is unwrapped first, since the list holds the events as handleEvents
    // returned them.
    if (o instanceof JREvent)
      o = JREventWrapper.unwrap(o);
    return events.contains(o);
  }

  public Iterator<Event> iterator() {
    final Iterator<Event> it = events.iterator();
    if (it == null)
      return null;
    return new Iterator<Event>() {
      public boolean hasNext() {
        return it.hasNext();
      }

      public Event next() {
        return JREventWrapper.wrap(virtualMachine(), it.next());
      }

      public void remove() {
        // Deletes from the backing events list, unlike remove(Object), which throws.
        it.remove();
      }
    };
  }

  public Object[] toArray() {
    // The copy is a fresh array, so each element is replaced in place by its wrapper without
    // touching the list.
    Object[] objects = events.toArray();
    for (int i = 0; i < objects.length; i++)
      objects[i] = JREventWrapper.wrap(virtualMachine(), (Event) objects[i]);
    return objects;
  }

  public <T> T[] toArray(T[] a) {
    throw new UnsupportedOperationException();
  }

  public boolean add(Event o) {
    throw new UnsupportedOperationException();
  }

  public boolean remove(Object o) {
    throw new UnsupportedOperationException();
  }

  public boolean containsAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  public boolean addAll(Collection<? extends Event> c) {
    throw new UnsupportedOperationException();
  }

  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  public void clear() {
    throw new UnsupportedOperationException();
  }

}
