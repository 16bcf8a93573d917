/*
 * True for null and for a zero-length string; whitespace counts as content.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.util;

public class StringUtil
{
  public static boolean isEmpty(String value)
  {
    return value == null || value.isEmpty();
  }
}
