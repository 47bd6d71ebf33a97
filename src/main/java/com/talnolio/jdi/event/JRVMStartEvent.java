/*
 * Adapts a JDI VM start event so its initial thread is passed through JRWrapper.wrap with the
 * owning virtual machine instead of returning the raw reference.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.VMStartEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRVMStartEvent extends JREvent implements VMStartEvent {

    public JRVMStartEvent(JRVirtualMachine virtualMachine, VMStartEvent underlying) {
        super(virtualMachine, underlying);
    }

    protected VMStartEvent underlying() {
        return (VMStartEvent) super.underlying();
    }

    public ThreadReference thread() {
        return JRWrapper.wrap(virtualMachine(), underlying().thread());
    }
}
