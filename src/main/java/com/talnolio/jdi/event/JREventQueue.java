/*
 * Wraps a JDI EventQueue in one of two modes, fixed by Configuration.pumpEvents() when the object
 * is built. Without pumping, remove() and remove(timeout) take event sets straight from the
 * underlying queue and wrap them. With pumping, a daemon thread started in the constructor moves
 * wrapped sets into a local list. The remove calls then wait on this object's monitor until a set
 * arrives, a TimerThread signals the timeout, or the pump marks the queue closed. The list, the
 * closed flag and the timer flag are changed only under that monitor, and each change is followed
 * by notifyAll.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.InconsistentDebugInfoException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VMOutOfMemoryException;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.Logger;

import java.util.LinkedList;

public class JREventQueue extends JRMirror implements EventQueue {
  /**
   * Field initializers run after super() and before the constructor body, so this flag is already
   * set when the constructor decides whether to start the pump.
   */
  private final boolean pumpEvents = Configuration.getInstance().pumpEvents();

  public JREventQueue(JRVirtualMachine virtualMachine, EventQueue underlying) {
    super(virtualMachine, underlying);
    
    // eventSets and closed are declared further down, but their initializers have also run by now,
    // so the pump thread can use them at once.
    if (pumpEvents)
      pumpEvents();
  }

  @Override
  protected EventQueue underlying() {
    return (EventQueue) super.underlying();
  }
  
  private static final Logger log = Logger.getLogger("evqueue");
  
  private void pumpEvents() {
    // Loops until VMDisconnectedException. Interrupts and the listed JDI exceptions are logged and
    // pumping goes on. Any other Throwable stops the pump and closes the queue like a disconnect,
    // so waiting removers are woken by it.
    Thread t = new Thread("rebel-jdi-event-pump") {
      @Override
      public void run() {
        log.log("rebel-jdi-event-pump started runnig");
        
        try {
          for (;;) {
            try {
              // move events from the underlying queue into our own queue
              enqueue(JREventWrapper.wrap(jrVirtualMachine(), underlying().remove()));
            } catch (InterruptedException e) {
              // keep pumping
            } catch (VMOutOfMemoryException vmme) {
              log.log("VMOutOfMemoryException encountered... we will survive");
              log.error(vmme);
            } catch (InconsistentDebugInfoException idie) {
              log.log("InconsistentDebugInfoException encountered... we will survive");
              log.error(idie);
            } catch (ObjectCollectedException oce) {
              log.log("ObjectCollectedException encountered... we will survive");
              log.error(oce);
            } catch (ClassNotPreparedException cnpe) {
              log.log("ClassNotPreparedException encountered... we will survive");
              log.error(cnpe);
            }
          }
        } catch (VMDisconnectedException vme) {
          // debugged VM disconnected, we can shut down event pumpa
          synchronized (JREventQueue.this) {
            // Setting closed and notifying under the queue's monitor wakes every waiting doRemove.
            // Each one hands out any sets still queued, and throws VMDisconnectedException once
            // the list is empty.
            closed = true;
            JREventQueue.this.notifyAll();
          }
        } catch (Throwable t) {
          log.log("Unrecoverable error encountered, rebel-jdi-event-pump stopped");
          log.error(t);
          synchronized (JREventQueue.this) {
            closed = true;
            JREventQueue.this.notifyAll();
          }
        }
      }
    };

    t.setDaemon(true);
    t.start();
  }
  
  @Override
  public EventSet remove() throws InterruptedException {
    try {
      // In pump mode a timeout of 0 starts no timer, so the call waits until a set arrives or the
      // queue closes.
      return pumpEvents ? removeFromOurQueue(0) : JREventWrapper.wrap(jrVirtualMachine(), underlying().remove());
    } catch (InterruptedException ex) {
      // InterruptedException is instance of Exception, be specific to avoid catch(Exception) block from accidentaly stealing it
      throw ex;
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public EventSet remove(long timeout) throws InterruptedException {
    try {
      // Negative timeouts are clamped to 0, which doRemove treats as no limit; for example,
      // remove(-5) in pump mode blocks like remove(). Without pumping, the timeout is passed on
      // unchanged.
      return pumpEvents ? removeFromOurQueue(Math.max(timeout, 0)) : JREventWrapper.wrap(jrVirtualMachine(), underlying().remove(timeout));
    } catch (InterruptedException ex) {
      // InterruptedException is instance of Exception, be specific to avoid catch(Exception) block from accidentaly stealing it
      throw ex;
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  // ------------------------------------------------------------------------------------------------------------------
  // EventQueue piggy backing
  // ------------------------------------------------------------------------------------------------------------------
  
  private final LinkedList<EventSet> eventSets = new LinkedList<EventSet>();

  private boolean closed = false;

  /**
   * Loops past event sets that are empty, such as a JREventSet whose handled event list came back
   * empty, and keeps waiting. A null from doRemove after a timeout is returned as is. Each retry
   * starts a fresh timer with the full timeout.
   */
  public EventSet removeFromOurQueue(long timeout) throws InterruptedException {
      EventSet es;

      do {
          es = doRemove(timeout);
      } while (es != null && es.isEmpty());

      return es;
  }

  /**
   * Sleeps for the timeout, then sets timedOut and wakes the waiters under the queue's monitor. An
   * interrupt during the sleep ends the thread without setting the flag.
   */
  private final class TimerThread extends Thread {
      private boolean timedOut = false;
      private long timeout;
      
      TimerThread(long timeout) { 
        this.timeout = timeout; 
      }

      boolean getTimedOut() { 
        return timedOut; 
      }

      public void run() {
          try {
              Thread.sleep(timeout);

              JREventQueue queue = JREventQueue.this;
              synchronized (queue) {
                  timedOut = true;
                  queue.notifyAll();
              } 
          } catch (InterruptedException ex) {
              // nobody cares if this thread dies
          }
      }
  }

  private TimerThread startTimerThread(long timeout) {
      TimerThread timerThread = new TimerThread(timeout);
      timerThread.setDaemon(true);
      timerThread.start();
      return timerThread;
  }

  private boolean shouldWait(TimerThread timerThread) {
      // Waiting stops once the queue is closed, a set is queued, or the timer has fired. A null
      // timer means there is no time limit.
      return !closed &&                                     // should not wait if we are already closed
              eventSets.isEmpty() &&                        // should not wait if there are events in queue
              (timerThread == null || !timerThread.getTimedOut());  // should not wait if timed out
  }

  private EventSet doRemove(long timeout) throws InterruptedException {
      EventSet es = null;

      synchronized (this) {
          if (!eventSets.isEmpty()) {
              es = eventSets.removeFirst();
          } else {
              TimerThread timerThread = null;

              try {
                  if (timeout > 0) {
                      timerThread = startTimerThread(timeout);
                  }

                  while (shouldWait(timerThread)) {
                      // wait() releases the monitor so the pump and the timer can take it to
                      // enqueue or signal. shouldWait is checked again after every wake, including
                      // spurious ones.
                      wait();
                  }
              } finally {
                  // Interrupts a pending timer when waiting ended early, or when wait() threw
                  // InterruptedException, which still propagates to the caller.
                  if (timerThread != null) {
                      if (!timerThread.getTimedOut()) {
                          timerThread.interrupt();
                      }
                  }
              }

              // An empty list here means closed or timed out. Closed becomes
              // VMDisconnectedException, while a timeout leaves es null.
              if (eventSets.isEmpty()) {
                  if (closed) {
                      throw new VMDisconnectedException();
                  }
              } else {
                  es = eventSets.removeFirst();
              }
          }
      }
      return es;
  }

  private synchronized void enqueue(EventSet es) {
      eventSets.add(es);                // inform of new event
      notifyAll();
  }
  
}
