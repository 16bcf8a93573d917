package com.ellefen.jdbc.ddhybrid.util;

/**
 * The chars of a string and where they start in that array.
 */
public class StringInternals
{
  public static char[] getChars(String s)
  {
    return s.toCharArray();
  }

  public static int getOffset(String s)
  {
    return 0;
  }
}
