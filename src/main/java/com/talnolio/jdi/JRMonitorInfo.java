/*
 * Wraps a MonitorInfo so that the monitor object and the owning thread come back as wrappers of
 * the same JRVirtualMachine.
 */
package com.talnolio.jdi;

import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;

public class JRMonitorInfo extends JRMirror implements MonitorInfo {

	public JRMonitorInfo(JRVirtualMachine virtualMachine, MonitorInfo underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected MonitorInfo underlying() {
		return (MonitorInfo)super.underlying();
	}

	public ObjectReference monitor() {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().monitor());
	}

	/**
	 * The depth is the underlying one, counted over the thread's unfiltered frames.
	 */
	public int stackDepth() {
		return underlying().stackDepth();
	}

	public ThreadReference thread() {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
	}

}
