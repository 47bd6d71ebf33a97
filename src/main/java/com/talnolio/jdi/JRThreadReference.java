/*
 * Wraps a JDI ThreadReference, wrapping returned mirrors again and unwrapping arguments. When
 * hideRebelStackFrames is configured and the VM reports isRebelPresent, frames are read through
 * StackFrameUtil.filter and indexed within that filtered list, so frame(), frameCount() and
 * frames(start, length) count positions the same way as frames(). The filtered, wrapped list is
 * cached in cachedFrames. The object registers itself with the VM as a thread-state listener, and
 * resume, suspend, stop, popFrames and forceEarlyReturn each clear the cache before acting.
 * resume() may also sleep when called from a hot code replacement step under IDETYPE_VSCODE.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.monitor.ThreadsMonitor;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class JRThreadReference extends JRObjectReference implements ThreadReference, JRThreadStateListener {

    /**
     * Length of the delay in resume(), read once from configuration, with a default of 200 ms.
     */
    private static final int VSCODE_POST_HCR_RESUME_DELAY_MS = RebelConf.getInteger("rebel.di.post.hcr.resume.delay.ms", 200);

    private static final Logger log = Logger.getLogger("tr");
    /**
     * Filtered, wrapped frames from the last framesInternal(true) call; null means stale and
     * forces a refetch.
     */
    private volatile List<StackFrame> cachedFrames;

    public JRThreadReference(JRVirtualMachine virtualMachine, ThreadReference underlying) {
        super(virtualMachine, underlying);
        virtualMachine.registerThreadStateListener(this);
    }

    /**
     * Only clears the cache; the next filtered read fetches the frames again from the wrapped
     * thread.
     */
    public void threadStateMayHaveChanged() {
        cachedFrames = null;
    }

    @Override
    public ThreadReference underlying() {
        return (ThreadReference) super.underlying();
    }


    public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().currentContendedMonitor());
    }


    public void forceEarlyReturn(Value value) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException {
        threadStateMayHaveChanged();
        underlying().forceEarlyReturn(JRWrapper.unwrap(value));
    }

    public StackFrame frame(int index) throws IncompatibleThreadStateException {
        StopWatch sw = StopWatchImpl.create("JRThreadReference#frame");
        try {
            // With filtering active, index counts filtered frames, so frame(2) is the third
            // element of frames(), not of the raw stack.
            if (Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {
                return frames(index, 1).get(0);
            }
            // Passing index lets the JRStackFrame refetch itself from this position later.
            return JRWrapper.wrap(jrVirtualMachine(), underlying().frame(index), index);
        } finally {
            sw.stop();
        }
    }

    public int frameCount() throws IncompatibleThreadStateException {
        if (log.isEnabled()) {
            log.log("AAA frameCount()");
        }
        StopWatch sw = StopWatchImpl.create("JRThreadReference#frameCount");
        try {
            // Filtered counting applies only while showUnfilteredFrames is false. If the filtered
            // read fails with InternalError, frameCountInternal returns null and the raw count is
            // used instead.
            if (shouldFilterFrameCount()) {
                List<StackFrame> unwrappedStackFrames = frameCountInternal();
                if (unwrappedStackFrames != null) {
                    int ret = unwrappedStackFrames.size();
                    if (log.isEnabled()) {
                        log.log("AAA frameCount A returning " + ret);
                    }
                    return ret;
                }
            }
            int ret = underlying().frameCount();
            if (log.isEnabled()) {
                log.log("AAA frameCount B returning " + ret);
            }
            return ret;
        } finally {
            sw.stop();
        }
    }

    private boolean shouldFilterFrameCount() {
        return Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent() && !StackFrameUtil.showUnfilteredFrames.get();
    }

    /**
     * Builds the filtered list without wrapping, since only its size is needed, and returns null
     * on InternalError. The finally block clears cachedFrames whether or not counting succeeded.
     */
    private List<StackFrame> frameCountInternal() throws IncompatibleThreadStateException {
        try {
            return framesInternal(false); // Don't wrap unless it's required
        } catch (InternalError e) {
            log.log("failed to get stack frame count:");
            log.error(e);
            return null;
        } finally {
            // Clears the cache; the unwrapped list built for counting never goes into it, see
            // framesInternal.
            threadStateMayHaveChanged();
        }
    }

    public List<StackFrame> frames() throws IncompatibleThreadStateException {
        StopWatch sw = StopWatchImpl.create("JRThreadReference#frames");
        try {
            if (Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {
                return framesInternal(true);
            }
            return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames());
        } finally {
            sw.stop();
        }
    }

    /**
     * Returns a copy of the cached list when one is present. Otherwise it fetches the raw frames
     * and filters them, and stores the result in the cache only when wrapReturnedFrames is true,
     * so an unwrapped list is never cached for frames() callers.
     */
    private List<StackFrame> framesInternal(boolean wrapReturnedFrames) throws IncompatibleThreadStateException {
        List<StackFrame> result = cachedFrames;
        if (result == null) {
            StopWatch sw = StopWatchImpl.create("JRThreadReference#underlyingFrames");
            List<StackFrame> frames = null;
            try {
                frames = underlying().frames();
            } finally {
                sw.stop();
            }
            result = StackFrameUtil.filter(jrVirtualMachine(), frames, wrapReturnedFrames);
            // Only wrapped frames go into the cache that frames() reads.
            if (wrapReturnedFrames)
                cachedFrames = result;
        }
        return new ArrayList<StackFrame>(result); // return a copy so callers can't modify the cached list
    }

    public List<StackFrame> frames(int start, int length) throws IncompatibleThreadStateException {

        // Bounds are checked against the filtered list. Example: with 10 filtered frames, start 8
        // and length -1 give length 2 and end 10, returning frames 8 and 9; start 8 and length 3
        // give end 11 and throw.
        if (!StackFrameUtil.showUnfilteredFrames.get() && Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {

            List<StackFrame> allFrames = frames();
            int frameCount = allFrames.size();

            if (start < 0 || start >= frameCount) {
                throw new IndexOutOfBoundsException("Invalid index of stack frames given, start: " + start + ", max: " + frameCount);
            }

            if (length < 0) {
                length = frameCount - start;
            }
            int end = start + length;
            if (end > frameCount) {
                throw new IndexOutOfBoundsException("Invalid index of stack frames given, end: " + end + ", max: " + frameCount);
            }

            // Copied so the result does not share storage with the list frames() returned.
            return new ArrayList<StackFrame>(allFrames.subList(start, end));
        }

        return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames(start, length));
    }

    public void interrupt() {
        underlying().interrupt();
    }

    public boolean isAtBreakpoint() {
        return underlying().isAtBreakpoint();
    }

    public boolean isSuspended() {
        return underlying().isSuspended();
    }

    public String name() {
        StopWatch sw = StopWatchImpl.create("JRThreadReference#name");
        try {
            return underlying().name();
        } finally {
            sw.stop();
        }
    }

    public List<ObjectReference> ownedMonitors() throws IncompatibleThreadStateException {
        return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().ownedMonitors());
    }

    public List<MonitorInfo> ownedMonitorsAndFrames() throws IncompatibleThreadStateException {
        return JRWrapper.wrapMonitorInfos(jrVirtualMachine(), underlying().ownedMonitorsAndFrames());
    }

    public void popFrames(StackFrame frame) throws IncompatibleThreadStateException {
        threadStateMayHaveChanged();
        StackFrame target = null;
        // When VmUtil.popToProxyFrame() holds and the frame unwraps to a JRStackFrame, the pop
        // targets that frame's proxy frame if it has one, otherwise its refreshed wrapped frame.
        // In every other case the frame is simply unwrapped.
        if (VmUtil.popToProxyFrame()) {
            StackFrame sf = JRWrapperProxy.up(frame);
            if (sf instanceof JRStackFrame) {
                target = ((JRStackFrame) sf).getTargetFrame();
            }
        }
        if (target == null)
            target = JRWrapper.unwrap(frame);
        underlying().popFrames(target);
    }

    public void resume() {
        // The cache is cleared before resuming because JDI stack frames stop being valid once the
        // thread runs.
        threadStateMayHaveChanged();
        if (log.isEnabled()) {
            log.log("resume thread " + name() + " " + suspendCount());
        }
        underlying().resume();
        ThreadsMonitor.verificationLog("thread " + uniqueID() + " resume", underlying().virtualMachine());
        
        runVSCodeJavaHotCodeReplacementFinalizationHack();
    }

    /**
     * When called from VS Code Java's hot code replacement, delays the return from resume()
     * by the configured "rebel.di.post.hcr.resume.delay.ms" milliseconds.
     */
    private void runVSCodeJavaHotCodeReplacementFinalizationHack() {
        // Sleeps only when the IDE type is IDETYPE_VSCODE and the current call stack contains the
        // stepIntoThread method of the hot code replacement provider class named here; every other
        // resume caller returns at once.
        if (Configuration.getInstance().getIDEType() == Configuration.IDETYPE_VSCODE && Stream.of(Thread.currentThread().getStackTrace()).anyMatch(el -> el.getClassName().equals("com.microsoft.java.debug.plugin.internal.JavaHotCodeReplaceProvider") && el.getMethodName().equals("stepIntoThread"))) {
            log.log("Delaying Thread.resume() at the end of VS Code Java Hot Code Replacement");
            try {
                Thread.sleep(VSCODE_POST_HCR_RESUME_DELAY_MS);
            } catch (Exception ex) {
                // An interruption during the sleep surfaces as an unchecked exception, since
                // resume() declares no checked ones.
                throw new RuntimeException(ex);
            }
        }
    }

    public int status() {
        return underlying().status();
    }

    public void stop(ObjectReference throwable) throws InvalidTypeException {
        threadStateMayHaveChanged();
        underlying().stop(JRWrapper.unwrap(throwable));
    }

    public void suspend() {
        if (log.isEnabled()) {
            log.log("AAA suspend()");
        }
        // Frames read before the suspend are dropped so the next read reflects the suspended
        // state.
        threadStateMayHaveChanged();
        underlying().suspend();
        ThreadsMonitor.verificationLog("thread " + uniqueID() + " suspend", underlying().virtualMachine());
    }

    public int suspendCount() {
        return underlying().suspendCount();
    }

    public ThreadGroupReference threadGroup() {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().threadGroup());
    }
}
