/*
 * Loads a properties file found as a class resource of owner, opening the stream anew on each load
 * call and closing it before returning.
 */
package com.ellefen.jdbc.ddhybrid.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties resource beside a class.
 */
public class PropertiesResource
{
  private final Class owner;
  private final String name;

  public PropertiesResource(Class owner, String name)
  {
    this.owner = owner;
    this.name = name;
  }

  public Properties load() throws IOException
  {
    // A name without a leading slash resolves inside owner's package.
    try (InputStream stream = owner.getResourceAsStream(name))
    {
      // A missing resource becomes FileNotFoundException carrying the name, instead of a null
      // stream.
      if (stream == null)
        throw new FileNotFoundException(name);
      Properties properties = new Properties();
      properties.load(stream);
      return properties;
    }
  }
}
