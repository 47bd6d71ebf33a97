/*
 * Strips the first parameter from a JVM method descriptor using ASM's Type.
 */
package com.talnolio.jdi.util;

public class TypeUtil {

  /**
   * This method assumes that first argument should be always removed
   */
  public static String removeFirstArgument(String methodDescriptor) {
    org.objectweb.asm.Type[] parameterTypes = org.objectweb.asm.Type.getArgumentTypes(methodDescriptor);
    // A descriptor with no parameters gives a length of -1 here, which throws. For example,
    // "(Ljava/lang/Object;I)V" becomes "(I)V".
    org.objectweb.asm.Type[] result = new org.objectweb.asm.Type[parameterTypes.length - 1];
    System.arraycopy(parameterTypes, 1, result, 0, parameterTypes.length - 1);
    return org.objectweb.asm.Type.getMethodDescriptor(org.objectweb.asm.Type.getReturnType(methodDescriptor), result);
  }
}
