/*
 * Exposes a JDI step request through a wrapper that forwards every call to the underlying
 * StepRequest given at construction. Mirror arguments are unwrapped before being passed down, and
 * the returned thread is wrapped with this wrapper's virtual machine. Any Throwable is handed to
 * ExceptionFilter.processException, whose return value becomes the getter's result. Class
 * exclusion patterns are also reported to the virtual machine's step manager.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

public class JRStepRequest extends JREventRequest implements StepRequest {

    public JRStepRequest(JRVirtualMachine virtualMachine, StepRequest underlying) {
        super(virtualMachine, underlying);
    }

    /**
     * The cast holds because the constructor only accepts a StepRequest.
     */
    protected StepRequest underlying() {
        return (StepRequest) super.underlying();
    }

    public void addClassExclusionFilter(String classPattern) {
        try {
            underlying().addClassExclusionFilter(classPattern);
            // The step manager learns of the pattern only after the underlying request accepted
            // it, so a rejected pattern is never recorded there.
            jrVirtualMachine().stepManager().addClassExclusionFilter(underlying(), classPattern);
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, classPattern);
        }
    }

    public void addClassFilter(ReferenceType rt) {
        try {
            underlying().addClassFilter(JRWrapper.unwrap(rt));
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, rt);
        }
    }

    public void addClassFilter(String classPattern) {
        try {
            underlying().addClassFilter(classPattern);
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, classPattern);
        }
    }

    public void addInstanceFilter(ObjectReference or) {
        try {
            underlying().addInstanceFilter(JRWrapper.unwrap(or));
        } catch (Throwable thr) {
            ExceptionFilter.processException(this, thr, or);
        }
    }

    public int depth() {
        try {
            return underlying().depth();
        } catch (Throwable thr) {
            // Whatever the exception filter returns is cast to Integer and used as the depth.
            return (Integer) ExceptionFilter.processException(this, thr);
        }
    }

    public int size() {
        try {
            return underlying().size();
        } catch (Throwable thr) {
            return (Integer) ExceptionFilter.processException(this, thr);
        }
    }

    public ThreadReference thread() {
        try {
            // Wrapping with this virtual machine gives callers a wrapped thread rather than the
            // raw underlying one.
            return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
        } catch (Throwable thr) {
            return (ThreadReference) ExceptionFilter.processException(this, thr);
        }
    }
}
