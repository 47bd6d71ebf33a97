/*
 * Builds the stack trace the debugger shows by dropping frames in accessor classes and frames
 * stopped on marked lines, and wraps each frame that remains through vm.stackFrame.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.talnolio.jdi.JRVirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class StackFrameUtil {

  // special line numbers of JRebel generated code that should be ignored
  private static final int LINE_STEP_INTO = 0xFFFB;
  private static final int LINE_STEP_OVER = 0xFFFC;
  private static final int LINE_STEP_OUT = 0xFFFD;

  public static List<StackFrame> filter(JRVirtualMachine vm, List<StackFrame> frames) {
    // Works on a copy, reversed so that frames run from outermost to innermost. Index counts down
    // so each kept frame keeps its original position: with 3 frames, the outermost gets index 2.
    frames = new ArrayList<StackFrame>(frames);
    Collections.reverse(frames);
    int index = frames.size();

    List<StackFrame> result = new ArrayList<StackFrame>();
    StackFrame proxyFrame = null;
    for (Iterator<StackFrame> i = frames.iterator(); i.hasNext();) {
      StackFrame sf = i.next();
      Location loc = sf.location();
      String className = loc.declaringType().name();
      int lineNumber = loc.lineNumber();
      --index;
      if (RebelConventions.isAccessorClassName(className)) {
        continue;
      }
      // proxyFrame is set before the line check, so a frame that is later dropped can still become
      // the proxy that inner versioned frames are paired with.
      if (!RebelConventions.isVersionedClassName(className)) {
        proxyFrame = sf;
      }
      if (isRebelLine(lineNumber)) {
        continue;
      }
      result.add(vm.stackFrame(sf, index, proxyFrame));
    }
    // Reversing again restores innermost-first order.
    Collections.reverse(result);
    return result;
  }

  private static boolean isRebelLine(int lineNumber) {
      return lineNumber >= 50001 && lineNumber <= 50003
          || lineNumber == LINE_STEP_INTO
          || lineNumber == LINE_STEP_OVER
          || lineNumber == LINE_STEP_OUT;
  }
}
