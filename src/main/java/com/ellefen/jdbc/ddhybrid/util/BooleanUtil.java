package com.ellefen.jdbc.ddhybrid.util;

/** Reads the boolean words of a form value. */
public class BooleanUtil
{
  /** True for "true", "yes", "on" and "1", in any case. */
  public static boolean parseBoolean(String value)
  {
    return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equals("1"));
  }
}
