package com.ellefen.jdbc.ddhybrid.util;

/**
 * Bytes or chars that the codec cannot convert.
 */
public class DecodeException extends Exception
{
  public DecodeException(String message)
  {
    super(message);
  }
}
