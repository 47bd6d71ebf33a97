/*
 * Shared name markers and sentinel values; RebelConventions tests for and strips the string
 * markers when mapping generated class and method names back to the names they came from.
 */
package com.talnolio.jdi.util;

public interface RebelConstants {

  /**
   * JVM internal names for instance constructors and static initializers, which originalMethodName
   * maps the init and reinit names back to.
   */
  public static final String CONSTRUCTOR_NAME = "<init>";
  public static final String STATIC_INITIALIZER_NAME = "<clinit>";

  public static final String VERSIONED_NAME_INSERT = "$$M$";
  public static final String ACCESSOR_NAME_INSERT = "$$A$";
  public static final String ACCESSOR_INTERFACE_NAME_SUFFIX = "$$I";
  public static final String VERSIONED_STATIC_METHOD_SUFFIX = "__RS__";
  public static final String INIT_METHOD_NAME = "__init__";
  public static final String CLASS_REINIT_METHOD_NAME = "__rebel_clinit";

  public static final int LINE_STEP_INTO = 0xFFFB; // (-5)
  public static final int LINE_STEP_OVER = 0xFFFC; // (-4)
  public static final int LINE_STEP_OUT = 0xFFFD; // (-3)
}
