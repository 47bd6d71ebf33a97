/*
 * Base class for wrapped values: it casts the underlying mirror to Value, and type() wraps the
 * value's type for the same virtual machine.
 */
package com.talnolio.jdi;

import com.sun.jdi.Type;
import com.sun.jdi.Value;

public abstract class JRValue extends JRMirror implements Value {

  public JRValue(JRVirtualMachine virtualMachine, Value underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected Value underlying() {
    return (Value) super.underlying();
  }

  public Type type() {
    return JRWrapper.wrap(virtualMachine(), underlying().type());
  }

}
