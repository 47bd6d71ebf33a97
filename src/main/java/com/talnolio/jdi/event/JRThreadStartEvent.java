/*
 * Adapts a JDI thread start event so the thread it reports is passed through JRWrapper.wrap with
 * the owning virtual machine instead of returning the raw reference.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ThreadStartEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRThreadStartEvent extends JREvent implements ThreadStartEvent {

    public JRThreadStartEvent(JRVirtualMachine virtualMachine, ThreadStartEvent underlying) {
        super(virtualMachine, underlying);
    }

    protected ThreadStartEvent underlying() {
        return (ThreadStartEvent) super.underlying();
    }

    public ThreadReference thread() {
        return JRWrapper.wrap(virtualMachine(), underlying().thread());
    }
}
