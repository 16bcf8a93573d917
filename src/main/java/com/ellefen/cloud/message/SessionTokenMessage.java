/*
 * Message with type id 1 that carries a session token string. The static writeSessionToken emits
 * the same bytes as writeFields without building an instance, and logFields reports only whether a
 * token is present, never its value.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;

public class SessionTokenMessage extends Message
{
  private String sessionToken;

  protected SessionTokenMessage()
  {
    super(1);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
    oc.writeString(sessionToken);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    sessionToken = ic.readString();
  }

  public void logFields(Logger2 logger)
  {
    super.logFields(logger);
    logger.logString("sessionToken", sessionToken != null ? "<specified>" : "<null>");
  }

  public String getSessionToken()
  {
    return sessionToken;
  }

  public void setSessionToken(String sessionToken)
  {
    this.sessionToken = sessionToken;
  }

  /**
   * Writes the literal 1, which matches the type id the constructor passes.
   */
  public static void writeSessionToken(String sessionToken, MessageOutput oc) throws IOException
  {
    oc.writeRawByte(1);
    oc.writeString(sessionToken);
  }
}
