/*
 * Filters JDI stack frames so that frames on special line numbers, forwarding helpers,
 * method-handle plumbing and listed classes or methods are hidden from the debugger client. filter
 * makes two passes over a thread's frames and can wrap kept frames through JRWrapper. When
 * ASYNC_JDI is on, each pass is preceded by a parallel pass on a shared daemon pool; it makes the
 * same location lookups and discards the results. getLocation is used throughout and falls back to
 * reading a location field by reflection, cached in a static field. The other helpers classify
 * line numbers and locations, and RebelStepManager uses isIndyForwardingFrame.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.proxy.MemberAccess;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StackFrameUtil implements RebelConstants {

    private final static Logger log = Logger.getLogger("sfu");
    /**
     * Both flags are read once when the class loads; the async pass is on unless configured off.
     */
    private static final boolean ASYNC_JDI = RebelConf.getBooleanOrDefault("rebel.di.async_jdi", true);
    private static final boolean DEBUG_FRAMES = RebelConf.getBooleanOrDefault("rebel.di.debug_frames", false);
    /**
     * Resolved from the class of the first frame that needed the fallback and reused for all later
     * calls.
     */
    private static Field locationField;
    /**
     * Per-thread flag, false until a thread sets it.
     */
    public static final ThreadLocal<Boolean> showUnfilteredFrames = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return false;
        }
    };


    /**
     * Walks frames from the outermost caller to the top frame. result.getFirst() is therefore the
     * nearest kept caller of the current frame, and addFirst rebuilds top-first order. index is
     * each frame's position in originalFrames and is passed to JRWrapper.wrap; with 5 frames, the
     * first frame visited gets index 4.
     */
    public static List<StackFrame> filter(JRVirtualMachine vm, List<StackFrame> originalFrames, boolean wrapReturnedFrames) {
        StopWatch sw = StopWatchImpl.create("StackFrameUtil#filter");
        if (log.isEnabled()) {
            log.log("using ASYNC_JDI=" + ASYNC_JDI);
        }
        try {
            // Copy before reversing so the caller's list keeps its order.
            List<StackFrame> frames = new ArrayList<>(originalFrames);
            Collections.reverse(frames);
            int index = frames.size();
            boolean skipElements = false;
            boolean indyForwarding = false;
            String searchMethodName = "";
            LinkedList<StackFrame> result = new LinkedList<StackFrame>();

            if (ASYNC_JDI) {
                filterWarmup1(frames);
            }

            if (log.isEnabled()) {
                log.log("filter 1st pass. n=" + frames.size());
            }
            for (Iterator<StackFrame> i = frames.iterator(); i.hasNext(); ) {
                StackFrame sf = i.next();
                index--;
                String className = "";
                String methodName = "";
                // A frame whose location cannot be read is dropped from the result rather than
                // kept.
                try {
                    Location loc = getLocation(sf);

                    className = loc.declaringType().name();
                    methodName = loc.method().name();
                } catch (InvalidStackFrameException e) {
                    if (log.isEnabled()) {
                        log.log("Invalid stackframe (dropping): " + toString(sf));
                        log.error(e);
                    }
                    continue;
                } catch (InternalError e) {
                    if (log.isEnabled()) {
                        log.log("Stepping error (dropping stack frame): " + toString(sf));
                        log.error(e);
                    }
                    continue;
                }
                // While indyForwarding is set, consecutive method-handle frames are skipped; the
                // first other frame clears it and goes on to the checks below.
                if (indyForwarding) {
                    if (canBeIndyForwardingFrame(className)) {
                        continue;
                    } else {
                        indyForwarding = false;
                    }
                } else if (canBeIndyForwardingFrame(className)) {
                    // A method-handle frame whose kept caller sits on a special line removes that
                    // caller and starts skipping. The raw frame is read when frames were wrapped.
                    try {
                        int lineNumber = getLocation(wrapReturnedFrames ? JRWrapper.unwrap(result.getFirst()) : result.getFirst()).lineNumber();
                        if (isRebelLine(lineNumber)) {
                            result.removeFirst();
                            indyForwarding = true;
                            continue;
                        }
                    } catch (InternalError e) {
                        // Ignore obsolete methods
                    }

                }
                // After a forwarding method, frames are skipped until one has the same method name
                // as the caller removed with it; that frame then goes through the checks below.
                if (skipElements) {
                    if (searchMethodName.equals(methodName)) {
                        skipElements = false;
                    } else {
                        continue;
                    }
                }
                // Example, outermost first: A.run, B.foo, X.invokeWithOneParam, Y.bar, C.foo.
                // B.foo is removed, the forwarding frame and Y.bar are skipped, and C.foo is kept,
                // giving C.foo, A.run.
                if (isForwardingMethod(methodName)) {
                    StackFrame ste = result.removeFirst();
                    searchMethodName = getLocation(ste).method().name();
                    skipElements = true;
                } else if (!(vm.getGriffinStackTraceClasses().contains(className) || isGriffinFilterOutMethod(methodName))) {
                    if (wrapReturnedFrames) {
                        result.addFirst(JRWrapper.wrap(vm, sf, index));
                    } else {
                        result.addFirst(sf);
                    }
                }
            }

            if (ASYNC_JDI) {
                filterWarmup2(result);
            }

            if (log.isEnabled()) {
                log.log("filter 2nd pass. n=" + result.size());
            }
            boolean first = true;
            for (Iterator<StackFrame> it = result.iterator(); it.hasNext(); ) {
                StackFrame sf = it.next();
                try {
                    int lineNumber = getLocation(wrapReturnedFrames ? JRWrapper.unwrap(sf) : sf).lineNumber();
                    if (!first && isRebelLine(lineNumber)) {
                        it.remove();
                    }
                } catch (InternalError e) {
                    // Ignore obsolete methods
                }
                first = false;
            }
            if (log.isEnabled()) {
                log.log("filter 2nd pass result size=" + result.size() + " wrapped: " + wrapReturnedFrames);
                if (DEBUG_FRAMES) {
                    if (originalFrames.size() != result.size()) {
                        log.log("Original frame count:" + originalFrames.size());
                        for (StackFrame sf : originalFrames) {
                            log.log("old: " + debugFrame(sf));
                        }
                        log.log("New frame count:" + result.size());
                        for (StackFrame sf : result) {
                            log.log("new: " + debugFrame(sf));
                        }
                    }
                }
            }
            return result;
        } finally {
            sw.stop();
        }
    }

    /**
     * Returns sf.location() when that works. On InvalidStackFrameException it reads the frame's
     * own location field, named according to the configured IDE type. If that read fails for any
     * reason, it rethrows the original exception.
     */
    public static Location getLocation(StackFrame sf) {
        try {
            return sf.location();
        } catch (InvalidStackFrameException isfe) {
            try {
                if (locationField == null) {
                    final String locationFieldName;
                    if (Configuration.getInstance().getIDEType() == Configuration.IDETYPE_ECLIPSE
                            || Configuration.getInstance().getIDEType() == Configuration.IDETYPE_VSCODE) {
                        locationFieldName = "fLocation";
                    } else {
                        locationFieldName = "location";
                    }
                    // Looked up on the concrete class of this frame and cached for all later
                    // calls.
                    locationField = sf.getClass().getDeclaredField(locationFieldName);
                    MemberAccess.setAccessible(locationField, true);
                }
                log.log("Trying to access " + locationField.getName() + " field directly");
                return (com.sun.jdi.Location) MemberAccess.get(locationField, sf);
            } catch (Exception e) {
                log.error(isfe);
                log.error(e);
                throw isfe;
            }
        }
    }

    /**
     * Runs the first pass's location, declaring type and method name lookups for all frames
     * concurrently and waits for them all. The names are kept only in the task objects and then
     * discarded, and failures are logged per frame.
     */
    private static void filterWarmup1(List<StackFrame> frames) {
        if (log.isEnabled()) {
            log.log("filter 1st pass warmup. n=" + frames.size());
        }
        ArrayList<CompletableFuture<Void>> futures = new ArrayList<>();
        for (Iterator<StackFrame> i = frames.iterator(); i.hasNext(); ) {
            StackFrame sf = i.next();
            Runnable asyncTask = new Runnable() {
                String className, methodName;

                @Override
                public void run() {
                    try {
                        Location loc = getLocation(sf);

                        className = loc.declaringType().name();
                        methodName = loc.method().name();
                    } catch (InvalidStackFrameException e) {
                        if (log.isEnabled()) {
                            log.log("Invalid stackframe (dropping): " + StackFrameUtil.toString(sf));
                            log.error(e);
                        }
                    } catch (InternalError e) {
                        if (log.isEnabled()) {
                            log.log("Stepping error (dropping stack frame): " + StackFrameUtil.toString(sf));
                            log.error(e);
                        }
                    }
                }
            };
            CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(asyncTask, async_jdi_executor);
            futures.add(completableFuture);
        }

        waitForFutures(futures);
    }

    /**
     * Runs the second pass's line-number lookups concurrently over the frames the first pass kept,
     * and waits for them all.
     */
    private static void filterWarmup2(List<StackFrame> frames) {
        if (log.isEnabled()) {
            log.log("filter 2nd pass warmup. n=" + frames.size());
        }
        ArrayList<CompletableFuture<Void>> futures = new ArrayList<>();
        for (Iterator<StackFrame> i = frames.iterator(); i.hasNext(); ) {
            StackFrame sf = i.next();
            Runnable asyncTask = new Runnable() {
                public void run() {
                    try {
                        getLocation(sf).lineNumber();
                    } catch (InternalError e) {
                        // Ignore obsolete methods
                    }
                }
            };
            CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(asyncTask, async_jdi_executor);
            futures.add(completableFuture);
        }

        waitForFutures(futures);
    }

    /**
     * Failures and interruption are logged, and an interruption is kept in the thread's status;
     * the caller goes on filtering. An empty list completes at once.
     */
    private static void waitForFutures(ArrayList<CompletableFuture<Void>> futures) {
        // A task that throws anything other than the types it catches makes get throw
        // ExecutionException, which is handled below.
        CompletableFuture<Void> cfAll = CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));
        try {
            cfAll.get(); // this call makes main thread wait for all async tasks to finish
        } catch (InterruptedException | ExecutionException e) {
            if (log.isEnabled()) {
                log.log("some future failed with exception " + e.toString());
                log.error(e);
            }
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Shared by both async passes for all callers, so at most 10 lookups run at once. Daemon
     * threads do not keep the JVM from exiting, and names get the rebel-jdi- prefix.
     */
    private static final ExecutorService async_jdi_executor = Executors.newFixedThreadPool(10,
            new ThreadFactory() {
                ThreadFactory factory = Executors.defaultThreadFactory();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = factory.newThread(r);
                    t.setDaemon(true);
                    t.setName("rebel-jdi-" + t.getName());
                    return t;
                }
            });

    /**
     * Matches by prefix only, e.g. _jr$ip$foo matches and foo does not.
     */
    private static boolean isGriffinFilterOutMethod(String methodName) {
        return methodName.startsWith("_jr$ig$") ||
                methodName.startsWith("_jr$ip$") ||
                methodName.startsWith("_jr$jni$") ||
                methodName.startsWith("_jr$jnim$");
    }

    /**
     * When the frame's own toString throws InternalError, falls back to Class.method:line. If
     * building that also fails, whatever part was built is followed by (obsolete?).
     */
    private static String toString(StackFrame sf) {
        try {
            return sf.toString();
        } catch (InternalError e) {
            String result = "";
            try {
                Location loc = getLocation(sf);
                result += loc.declaringType().name();

                result += "." + loc.method().name();
                result += ":" + loc.lineNumber();
            } catch (InternalError ie) {
                result += " (obsolete?)";
            }
            return result;
        }
    }

    /**
     * Describes the frame and, when JRWrapper.unwrap returns a different object, the wrapped frame
     * recursively. Any Throwable turns the rest of the text into (obsolete?).
     */
    private static String debugFrame(StackFrame sf) {
        StackFrame d = JRWrapper.unwrap(sf);
        String result = "";
        try {
            Location loc = getLocation(sf);
            result += loc.declaringType().name();

            result += "." + loc.method().name();
            result += ":" + loc.lineNumber();
            if (d != sf) {
                result += " (wrapped) ";
            }
            result += " with internals of (" + sf.toString() + ")";
            if (d != sf) {
                result += " inner frame " + debugFrame(d);
            }
        } catch (Throwable ie) {
            result += " (obsolete?)";
        }
        return result;
    }

    /**
     * Exact match on nine method names, whatever the declaring class.
     */
    private static boolean isForwardingMethod(String methodName) {
        return "invokeWithNoParams".equals(methodName) ||
                "invokeWithOneParam".equals(methodName) ||
                "invokeWithTwoParam".equals(methodName) ||
                "invokeWithThreeParam".equals(methodName) ||
                "invokeWithParams".equals(methodName) ||
                "invokeWithParams2".equals(methodName) ||
                "invokeNewConstructorNoParams".equals(methodName) ||
                "invokeNewConstructorOneParam".equals(methodName) ||
                "invokeNewConstructor2".equals(methodName);
    }


    /**
     * Keeps input order and drops every location on a special line; the input list is left
     * unchanged.
     */
    public static List<Location> filterJRebelledStringNumbers(List<Location> locs) {
        List<Location> result = new ArrayList<>(locs.size());
        for (Location l : locs) {
            if (!isRebelLine(l.lineNumber())) {
                result.add(l);
            }
        }
        return result;

    }

    /**
     * Returns dfltLocation unless it sits on a special line; then returns the first of its
     * method's line locations that is not on one. Keeps dfltLocation when the method has no line
     * information, when no such location exists, or when InternalError is thrown. Null comes back
     * as null.
     */
    public static Location findFirstNonGeneratedLocation(Location dfltLocation) {
        Location result = dfltLocation;

        try {
            if (dfltLocation != null && isRebelLine(dfltLocation.lineNumber())) {
                // location is our stub?
                try {
                    List<Location> locations = filterJRebelledStringNumbers(result.method().allLineLocations());
                    if (!locations.isEmpty()) {
                        result = locations.get(0);
                    }
                } catch (AbsentInformationException ai) {
                    // no location info
                }
            }
        } catch (InternalError e) {
            // keep the default location
        }
        return result;
    }

    /**
     * True only when loc's class is a method-handle class and the first frame below it, from frame
     * 1, of another class sits on a special line. Returns false otherwise, including when no such
     * frame exists or the thread is not suspended.
     */
    public static boolean isIndyForwardingFrame(ThreadReference tr, Location loc) {
        try {
            if (canBeIndyForwardingFrame(loc.declaringType().name())) {
                for (int i = 1; i < tr.frameCount(); i++) {
                    Location location = tr.frame(i).location();
                    if (!canBeIndyForwardingFrame(location.declaringType().name())) {
                        return isRebelLine(location.lineNumber());
                    }
                }
            }
        } catch (IncompatibleThreadStateException | InternalError e) {
            // won't help
        }
        return false;
    }

    /**
     * Example: java.lang.invoke.LambdaForm$MH and java.lang.invoke.Invokers$Holder match, and
     * java.lang.invoke.MethodHandle does not.
     */
    private static boolean canBeIndyForwardingFrame(String className) {
        return className.startsWith("java.lang.invoke.") && (className.startsWith("java.lang.invoke.LambdaForm$") || className.endsWith("$Holder"));
    }

    /**
     * Two closed ranges: 50002 and 65535 match, 50004 and 65530 do not.
     */
    public static boolean isRebelLine(int lineNumber) {
        return lineNumber >= 50001 && lineNumber <= 50003 || lineNumber >= 65531 && lineNumber <= 65535;
    }

}
