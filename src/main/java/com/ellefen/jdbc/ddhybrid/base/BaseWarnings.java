/*
 * Builds a connection's SQLWarning chain from message ids, whose texts carry the driver prefix;
 * get returns the chain and clear drops it.
 */
package com.ellefen.jdbc.ddhybrid.base;

import java.sql.SQLWarning;

/**
 * The warning chain of a connection.
 */
public class BaseWarnings
{
  private final BaseMessages messages;
  private SQLWarning first;

  public BaseWarnings(BaseMessages messages)
  {
    this.messages = messages;
  }

  public void addWarning(int id)
  {
    addWarning(id, null);
  }

  public void addWarning(int id, String[] args)
  {
    // Defaults to SQLState 01000, and the vendor code is the same as the message id.
    addWarning(id, args, "01000", id);
  }

  public void addWarning(int id, String[] args, String sqlState, int code)
  {
    SQLWarning warning = new SQLWarning(messages.getMessage(id, args, true), sqlState, code);
    // Later warnings are passed to setNextWarning on the first one, which appends them to the end
    // of the chain.
    if (first == null)
      first = warning;
    else
      first.setNextWarning(warning);
  }

  /** The first warning, or null when there is none. */
  public SQLWarning get()
  {
    return first;
  }

  public void clear()
  {
    first = null;
  }
}
