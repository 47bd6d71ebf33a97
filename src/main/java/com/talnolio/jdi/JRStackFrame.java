/*
 * Wraps a JDI StackFrame so that every value, variable, location and thread it hands out is
 * wrapped again through JRWrapper for the owning JRVirtualMachine. Arguments passed in are
 * unwrapped before they reach the wrapped frame. The wrapped frame sits in a volatile field and
 * underlying() refreshes it lazily: once the debugger integration's invoke count has grown past
 * the count recorded at construction or at the last refresh, it fetches the frame again from the
 * cached thread by its index. Every JDI method below goes through underlying(), so each sees the
 * refreshed frame. An optional proxy frame, set by the four-argument constructor, takes precedence
 * in getTargetFrame().
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.proxy.MemberAccess;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRStackFrame extends JRMirror implements StackFrame {
    private static final Logger log = Logger.getLogger("StackFrame");

    /**
     * Value of the wrapped frame's private id field, read by reflection, or -1 when that read
     * fails.
     */
    private final long id;
    /**
     * Position of this frame in its thread's stack; underlying() refetches only when this is above
     * -1.
     */
    private final int index;
    /**
     * Resolved once at construction so that underlying() can refetch the frame even after the
     * wrapped frame has become invalid.
     */
    private final ThreadReference thread; // cached
    private volatile StackFrame proxyFrame;
    private volatile StackFrame underlying;
    /**
     * Invoke count of the debugger integration when the frame was last fetched, or -1 if no
     * integration existed at construction.
     */
    private volatile int invokeCount;
    /**
     * Shared by all instances and resolved from the class of the first frame whose thread() call
     * failed; later frames reuse it without checking their own class.
     */
    private static Field threadField; // cached

    public JRStackFrame(JRVirtualMachine virtualMachine, StackFrame underlying, int index) {
        super(virtualMachine, underlying);
        this.index = index;
        this.thread = getThread(underlying);
        this.underlying = underlying;
        DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
        // Recording the current count means the first underlying() call refetches only if an
        // invocation happens after construction.
        invokeCount = di != null ? di.getInvokeCount() : -1;

        long idvalue = -1;
        try {
            // Reflective read of a private field; any failure leaves id at -1.
            Field idField = underlying.getClass().getDeclaredField("id");
            MemberAccess.setAccessible(idField, true);
            idvalue = ((Long) MemberAccess.get(idField, underlying)).longValue();
        } catch (Exception ex) {
            // Failures are logged only when the IDE type is neither IDETYPE_ECLIPSE nor
            // IDETYPE_VSCODE.
            if (Configuration.getInstance().getIDEType() != Configuration.IDETYPE_ECLIPSE && Configuration.getInstance().getIDEType() != Configuration.IDETYPE_VSCODE) {
                // not supported by some IDEs
                log.error(ex);
            }
        }
        this.id = idvalue;
    }

    /**
     * Returns the frame's thread. When JDI reports the frame invalid, it reads the thread field by
     * reflection instead; if that also fails, both errors are logged and the original
     * InvalidStackFrameException is rethrown.
     */
    private static ThreadReference getThread(StackFrame sf) {
        try {
            return sf.thread();
        } catch (InvalidStackFrameException isfe) {
            // fall back to reading the thread field of the underlying frame directly
            try {
                if (threadField == null) {
                    // The field name depends on the IDE type: "fThread" for IDETYPE_ECLIPSE and
                    // IDETYPE_VSCODE, "thread" otherwise.
                    String threadFieldName = Configuration.getInstance().getIDEType() != Configuration.IDETYPE_ECLIPSE &&
                            Configuration.getInstance().getIDEType() != Configuration.IDETYPE_VSCODE ? "thread" : "fThread";
                    threadField = sf.getClass().getDeclaredField(threadFieldName);
                    MemberAccess.setAccessible(threadField, true);
                }
                log.log("Trying to access " + threadField.getName() + " field directly");
                return (ThreadReference) MemberAccess.get(threadField, sf);
            } catch (Exception e) {
                log.error(isfe);
                log.error(e);
                throw isfe;
            }
        }
    }

    public JRStackFrame(JRVirtualMachine virtualMachine, StackFrame underlying, int index, StackFrame proxyFrame) {
        this(virtualMachine, underlying, index);
        this.proxyFrame = proxyFrame;
    }

    /**
     * Returns the proxy frame when one was supplied, so callers such as
     * JRThreadReference.popFrames can target it rather than the wrapped frame.
     */
    public StackFrame getTargetFrame() {
        if (log.isEnabled()) {
            log.log("AAA getTargetFrame()");
        }
        return (proxyFrame != null) ? proxyFrame : underlying();
    }

    public StackFrame underlying() {
        // re-fetch the cached frame once new invocations have happened through the debugger integration
        synchronized (this) {
            DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
            // Example: constructed at count 3, after two invocations the count is 5, which is more
            // than 3, so the frame at index is refetched and the stored count becomes 5. A
            // negative index skips refetching.
            if (di != null && di.getInvokeCount() > invokeCount && index > -1) {
                try {
                    // If the thread is not suspended, the old frame is kept, but the count still
                    // advances, so the refetch is not retried until another invocation happens.
                    underlying = thread.frame(index);
                } catch (IncompatibleThreadStateException ex) {
                    // ignore: just don't update and use old value
                }
                invokeCount = di.getInvokeCount();
            }
            return underlying;
        }
    }

    public List<Value> getArgumentValues() {
        return JRWrapper.wrapValues(jrVirtualMachine(), underlying().getArgumentValues());
    }

    public Value getValue(LocalVariable variable) {
        if (log.isEnabled()) {
            log.log("AAA getValue() " + variable);
        }
        return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(variable)));
    }

    public Map<LocalVariable, Value> getValues(List<? extends LocalVariable> variables) {
        List<? extends LocalVariable> unwrapped = JRWrapper.unwrapLocalVariables(variables);
        // The returned map is keyed by unwrapped variables, so both keys and values are wrapped
        // again into a new map.
        Map<LocalVariable, Value> map = underlying().getValues(unwrapped);

        Map<LocalVariable, Value> result = new HashMap<LocalVariable, Value>();
        for (Map.Entry<LocalVariable, Value> e : map.entrySet()) {
            result.put(JRWrapper.wrap(jrVirtualMachine(), e.getKey()), JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
        }
        return result;
    }

    public Location location() {
        // Passes the frame's location through StackFrameUtil.findFirstNonGeneratedLocation before
        // wrapping it, rather than reporting the raw location.
        return JRWrapper.wrap(jrVirtualMachine(), StackFrameUtil.findFirstNonGeneratedLocation(StackFrameUtil.getLocation(underlying())));
    }

    public void setValue(LocalVariable variable, Value value)
            throws InvalidTypeException, ClassNotLoadedException {
        // Both the variable and the value are unwrapped so the wrapped frame receives its own JDI
        // mirrors.
        underlying().setValue(JRWrapper.unwrap(variable), JRWrapper.unwrap(value));
    }

    public ObjectReference thisObject() {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().thisObject());
    }

    public ThreadReference thread() {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
    }

    public LocalVariable visibleVariableByName(String name) throws AbsentInformationException {
        if (log.isEnabled()) {
            log.log("AAA visibleVariableByName() index=" + index + " name=" + name);
        }
        LocalVariable w = JRWrapper.wrap(jrVirtualMachine(), underlying().visibleVariableByName(name));
        if (log.isEnabled()) {
            log.log("AAA vvbn returning " + w);
        }
        return w;
    }

    public List<LocalVariable> visibleVariables()
            throws AbsentInformationException {
        return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().visibleVariables());
    }
}
