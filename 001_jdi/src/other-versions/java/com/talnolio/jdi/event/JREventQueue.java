package com.talnolio.jdi.event;

import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.Configuration;

import java.util.LinkedList;

public class JREventQueue extends JRMirror implements EventQueue {

  /**
   * Read once per queue; when set, a daemon thread drains the underlying queue and readers take
   * from the local list instead.
   */
  private final boolean pumpEvents = Configuration.getInstance().pumpEvents();

  public JREventQueue(JRVirtualMachine virtualMachine, EventQueue underlying) {
    super(virtualMachine, underlying);
    if (pumpEvents)
      pumpEvents();
  }

  @Override
  protected EventQueue underlying() {
    return (EventQueue) super.underlying();
  }
  
  private void pumpEvents() {
    // Wraps each set as it arrives and queues it; only a disconnect ends the loop.
    Thread t = new Thread("rebel-jdi-event-pump") {
      @Override
      public void run() {
        try {
          // noinspection InfiniteLoopStatement
          while (true) {
            try {
              enqueue(JREventWrapper.wrap(virtualMachine(), underlying().remove()));
            } catch (InterruptedException e) {
              // keep pumping after an interrupt
            }
          }
        } catch (VMDisconnectedException e) {
          // wake up waiting readers so they see the disconnect
          synchronized (JREventQueue.this) {
            closed = true;
            JREventQueue.this.notifyAll();
          }
          return;
        }
      }
    };
    // Daemon so this thread alone does not keep the JVM running.
    t.setDaemon(true);
    t.start();
  }

  public EventSet remove() throws InterruptedException {
    if (pumpEvents)
      return removeFromOurQueue(0);
    else
      return JREventWrapper.wrap(virtualMachine(), underlying().remove());
  }

  public EventSet remove(long timeout) throws InterruptedException {
    // A negative timeout is clamped to zero, which waits with no timer.
    if (pumpEvents)
      return removeFromOurQueue(Math.max(timeout, 0));
    else
      return JREventWrapper.wrap(virtualMachine(), underlying().remove(timeout));
  }

  private final LinkedList<EventSet> eventSets = new LinkedList<EventSet>();

  private boolean closed = false;

  /**
   * A timeout of 0 waits with no limit, and a null result means the timeout passed. Empty sets are
   * skipped, and each retry waits up to the full timeout again.
   */
  public EventSet removeFromOurQueue(long timeout) throws InterruptedException {
    EventSet es;
    do {
      es = doRemove(timeout);
    } while (es != null && es.isEmpty()); // skip empty event sets
    return es;
  }

  /**
   * Creates and starts a timer thread.
   *
   * @param timeout
   *          the timeout value to wait for.
   * @return the timer thread
   */
  private TimerThread startTimerThread(long timeout) {
    TimerThread timerThread = new TimerThread(timeout);
    timerThread.setDaemon(true);
    timerThread.start();
    return timerThread;
  }

  /**
   * Checks to see if it's time to wait again.
   *
   * @param timerThread
   *          the timer thread if running
   * @return true if should wait for another event set, false if there's either
   *         an event set ready, the vm has closed, or a timeout occurred.
   */
  private boolean shouldWait(TimerThread timerThread) {
    return !closed && eventSets.isEmpty() && (timerThread == null || !timerThread.timedOut());
  }

  /**
   * Returns null on timeout and throws VMDisconnectedException once closed with nothing queued;
   * sets already queued are still handed out after close.
   */
  private EventSet doRemove(long timeout) throws InterruptedException {
    EventSet es = null;
    synchronized (this) { // for proper visibility
      if (!eventSets.isEmpty()) {
        // Just happens to have been waiting here.
        es = eventSets.removeFirst();
      } else {
        TimerThread timerThread = null;
        try {
          if (timeout > 0) {
            timerThread = startTimerThread(timeout);
          }
          // In case of spurious wakeups, keep waiting for event until there is
          // one ready.
          while (shouldWait(timerThread)) {
            wait();
          }
        } finally {
          // In case an exception was thrown (like InterruptedException), clean up timer thread.
          if (timerThread != null && !timerThread.timedOut()) {
            timerThread.interrupt();
          }
        }
        if (eventSets.isEmpty()) {
          // No events means either VM-disconnected or timeout!
          if (closed) {
            throw new VMDisconnectedException();
          }
        } else {
          // There is an event ready, so return it.
          es = eventSets.removeFirst();
        }
      }
    }
    return es;
  }

  /**
   * Called only from the pump thread; notifyAll wakes every waiting reader, and each rechecks the
   * list.
   */
  private synchronized void enqueue(EventSet es) {
    eventSets.add(es);
    notifyAll();
  }


  /**
   * Sleeps for the timeout, then sets timedOut under the queue monitor and wakes waiters;
   * interrupting it first cancels it silently.
   */
  private class TimerThread extends Thread {
    private boolean timedOut = false;
    private long timeout;

    TimerThread(long timeout) {
      this.timeout = timeout;
    }

    boolean timedOut() {
      return timedOut;
    }

    public void run() {
      try {
        Thread.sleep(timeout);
        // Timer wasn't interrupted and we timed out.
        synchronized (JREventQueue.this) {
          timedOut = true;
          // Since we timed out, no event set was added, but someone could be
          // waiting to have shouldWait method called, so call notifyAll
          // so it can quit.
          JREventQueue.this.notifyAll();
        }
      } catch (InterruptedException exc) {
      }
    }
  }

}
