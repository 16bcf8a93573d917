package com.ellefen.jdbc.ddhybrid.base;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connect properties of one connection. Keys are matched without regard to case, since the
 * driver reads them in several spellings.
 */
public class BaseConnectProperties
{
  private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public void put(String key, String value)
  {
    properties.put(key, value);
  }

  public String get(String key)
  {
    return properties.get(key);
  }

  public String getProperty(String key)
  {
    return properties.get(key);
  }

  public String getProperty(String key, String defaultValue)
  {
    String value = properties.get(key);
    return value == null ? defaultValue : value;
  }

  /** Empty, never null, when no user is set. */
  public char[] getUser()
  {
    return getProperty("user", "").toCharArray();
  }

  /** Empty, never null, when no password is set. */
  public char[] getPassword()
  {
    return getProperty("password", "").toCharArray();
  }
}
