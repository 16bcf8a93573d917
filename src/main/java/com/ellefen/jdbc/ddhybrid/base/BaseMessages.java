package com.ellefen.jdbc.ddhybrid.base;

/**
 * Message texts for exceptions and warnings; the prefix names the driver.
 */
public class BaseMessages
{
  static final String PREFIX = "[DDHybrid JDBC Driver]";
  private final BaseLocalMessages localMessages = new BaseLocalMessages();

  public String getMessage(int id, String[] args, boolean withPrefix)
  {
    String text = localMessages.getMessage(id, args);
    if (text == null)
      text = "Message " + id;
    return withPrefix ? PREFIX + text : text;
  }

  public BaseLocalMessages getLocalMessages()
  {
    return localMessages;
  }
}
