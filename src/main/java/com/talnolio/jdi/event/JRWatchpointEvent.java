/*
 * Adapts a JDI watchpoint event, inheriting location handling from JRLocatableEvent. The field,
 * the object accessed and the current value are each passed through JRWrapper.wrap with the owning
 * virtual machine before being returned.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;
import com.sun.jdi.event.WatchpointEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRWatchpointEvent extends JRLocatableEvent implements WatchpointEvent {

    public JRWatchpointEvent(JRVirtualMachine virtualMachine, WatchpointEvent underlying) {
        super(virtualMachine, underlying);
    }

    /**
     * The cast relies on the constructor having received a WatchpointEvent.
     */
    protected WatchpointEvent underlying() {
        return (WatchpointEvent) super.underlying();
    }

    public Field field() {
        return JRWrapper.wrap(virtualMachine(), underlying().field());
    }

    public ObjectReference object() {
        return JRWrapper.wrap(virtualMachine(), underlying().object());
    }

    public Value valueCurrent() {
        return JRWrapper.wrap(virtualMachine(), underlying().valueCurrent());
    }
}
