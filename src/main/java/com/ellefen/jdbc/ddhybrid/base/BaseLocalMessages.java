package com.ellefen.jdbc.ddhybrid.base;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Message texts by id, from messages.properties beside this class.
 */
public class BaseLocalMessages
{
  private final Properties texts = new Properties();

  public BaseLocalMessages()
  {
    try (InputStream stream = BaseLocalMessages.class.getResourceAsStream("messages.properties"))
    {
      texts.load(stream);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The text for id with args filled in, the bare pattern when args is null, or null for an id
   * that has no text.
   */
  public String getMessage(int id, String[] args)
  {
    String text = texts.getProperty(Integer.toString(id));
    if (text == null || args == null)
      return text;
    return MessageFormat.format(text, (Object[]) args);
  }
}
