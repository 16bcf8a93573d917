/*
 * Builds SQLExceptions from numbered messages, from errors the service reports, or by wrapping
 * other exceptions. The numbered forms use the message id as the vendor error code.
 */
package com.ellefen.jdbc.ddhybrid.base;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Builds the SQLExceptions of one connection from message ids or from other exceptions.
 */
public class BaseExceptions
{
  /**
   * SQLSTATE used when a caller gives none.
   */
  static final String GENERAL_ERROR = "HY000";
  private final BaseMessages messages;

  public BaseExceptions(BaseMessages messages)
  {
    this.messages = messages;
  }

  public BaseMessages getMessages()
  {
    return messages;
  }

  public SQLException newException(int id)
  {
    return newException(id, null, GENERAL_ERROR);
  }

  public SQLException newException(int id, String sqlState)
  {
    return newException(id, null, sqlState);
  }

  public SQLException newException(int id, String[] args, String sqlState)
  {
    return new SQLException(messages.getMessage(id, args, true), sqlState, id);
  }

  /** An error the service reported; origin names where it arose. */
  public SQLException newException(String message, String sqlState, int code, String origin)
  {
    return new SQLException(BaseMessages.PREFIX + "[" + origin + "]" + message, sqlState, code);
  }

  public SQLException createException(int id, String[] args, String sqlState, String origin)
  {
    String message = messages.getMessage(id, args, false);
    // With origin svc and message m, the text becomes PREFIX[svc]m. With a null origin it is
    // PREFIX followed directly by m, and the id is still the vendor code.
    return origin == null ? new SQLException(BaseMessages.PREFIX + message, sqlState, id) : newException(message, sqlState, id, origin);
  }

  public SQLException wrapException(Exception exception)
  {
    return wrapException(exception, GENERAL_ERROR);
  }

  public SQLException wrapException(Exception exception, String sqlState)
  {
    // An SQLException comes back unchanged, keeping its own SQLSTATE and ignoring the one passed
    // in.
    if (exception instanceof SQLException)
      return (SQLException) exception;
    return new SQLException(BaseMessages.PREFIX + exception.getMessage(), sqlState, exception);
  }

  public SQLException wrapIOException(IOException exception)
  {
    // 08S01 is the standard SQLSTATE for a communication link failure.
    return wrapException(exception, "08S01");
  }
}
