/*
 * Pairs collect in one shared buffer until the next log call, which appends them to its message
 * and empties the buffer. Both methods lock the instance, so each message carries exactly the
 * pairs added before it, from any thread.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gathers name=value pairs and logs them with the next message, as "message [name=value]...".
 */
public class PairLogger
{
  private final Logger logger;
  private final StringBuilder pairs = new StringBuilder();

  public PairLogger(Logger logger)
  {
    this.logger = logger;
  }

  public synchronized void addLogPair(String name, Object value)
  {
    pairs.append(" [").append(name).append('=').append(value).append(']');
  }

  public boolean isConfigLoggable()
  {
    return logger.isLoggable(Level.CONFIG);
  }

  public synchronized void log(Level level, String message)
  {
    // Pairs are appended and cleared whatever the level, even when the logger drops the message:
    // addLogPair("rows", 3) then log(INFO, "done") logs "done [rows=3]".
    logger.log(level, message + pairs);
    pairs.setLength(0);
  }
}
