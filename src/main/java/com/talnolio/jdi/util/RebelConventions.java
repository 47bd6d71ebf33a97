/*
 * Recognises class and method names that carry the markers from RebelConstants and maps them back
 * to the names they were derived from. The class predicates look for a marker anywhere in the
 * name, or for the accessor interface suffix at its end. The method helpers strip or add the
 * static suffix and translate the init and reinit names to the JVM's constructor and static
 * initializer names.
 */
package com.talnolio.jdi.util;

public class RebelConventions implements RebelConstants {

    public static boolean isAccessorClassName(String className) {
      return className.lastIndexOf(RebelConstants.ACCESSOR_NAME_INSERT) != -1;
    }

    public static boolean isVersionedClassName(String className) {
      return className.lastIndexOf(RebelConstants.VERSIONED_NAME_INSERT) != -1;
    }

    public static boolean isAccessorInterfaceClassName(String className) {
      return className.endsWith(RebelConstants.ACCESSOR_INTERFACE_NAME_SUFFIX);
    }

    public static boolean isRebelClassName(String className) {
      return isVersionedClassName(className)
              || isAccessorClassName(className)
              || isAccessorInterfaceClassName(className);
    }

    /**
     * The versioned marker is checked first, so a name holding both markers is cut at the
     * versioned one; the cut is at its first occurrence, so "a.B" + VERSIONED_NAME_INSERT + "2"
     * gives "a.B". A name that only ends in the accessor interface suffix comes back unchanged.
     */
    public static String originalClassName(String rebelClassName) {
      String result;
      if (isVersionedClassName(rebelClassName)) {
        int i = rebelClassName.indexOf(RebelConstants.VERSIONED_NAME_INSERT);
        result = rebelClassName.substring(0, i);
      } else if (isAccessorClassName(rebelClassName)) {
        int i = rebelClassName.indexOf(RebelConstants.ACCESSOR_NAME_INSERT);
        result = rebelClassName.substring(0, i);
      } else {
        result = rebelClassName;
      }
      return result;
    }

    public static boolean isStaticMethodName(String name) {
      return name.endsWith(RebelConstants.VERSIONED_STATIC_METHOD_SUFFIX);
    }

    public static boolean isVersionedConstructor(String name) {
      return RebelConstants.INIT_METHOD_NAME.equals(name);
    }

    public static boolean isClinitMethodName(String name) {
      return name.equals(RebelConstants.CLASS_REINIT_METHOD_NAME);
    }

    public static String originalMethodName(String name) {
      String result;
      // Cut at the first occurrence of the suffix, so "run" + VERSIONED_STATIC_METHOD_SUFFIX gives
      // "run".
      if (isStaticMethodName(name)) {
        int i = name.indexOf(RebelConstants.VERSIONED_STATIC_METHOD_SUFFIX);
        result = name.substring(0, i);
      } else if (isVersionedConstructor(name)) {
        result = RebelConstants.CONSTRUCTOR_NAME;
      } else if (isClinitMethodName(name)) {
        result = RebelConstants.STATIC_INITIALIZER_NAME;
      } else {
        result = name;
      }
      return result;
    }

    public static String staticMethodName(String name) {
      return name + RebelConstants.VERSIONED_STATIC_METHOD_SUFFIX;
    }

    /**
     * True only for a versioned class name paired with a method that is not a constructor, a
     * suffixed static method, the class reinit method, or a "__jr_" helper.
     */
    public static boolean hasThat(String className, String methodName) {
      return isVersionedClassName(className)
              && !isConstructor(methodName)
              && !isStaticMethodName(methodName)
              && !isClinitMethodName(methodName)
              && !methodName.startsWith("__jr_");
    }

    /**
     * Methods the agent adds to classes: "__jr_..." helpers and "_jr$..." forwarders.
     */
    public static boolean isRebelMethodName(String name) {
      return name.startsWith("__jr_") || name.startsWith("_jr$");
    }

    public static boolean isConstructor(String name) {
      return RebelConstants.CONSTRUCTOR_NAME.equals(name);
    }

    public static boolean isStaticInitializer(String name) {
      return RebelConstants.STATIC_INITIALIZER_NAME.equals(name);
    }
}
