package com.ellefen.opc;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Parses the connector properties a driver connection passes on at login.
 */
public class ConnectorProperties
{
  /** "id=limit,id=limit,..." into (id, limit) pairs. */
  public static Collection<Map.Entry<Integer, Long>> parseDataSourceLimits(String limits)
  {
    Collection<Map.Entry<Integer, Long>> parsed = new ArrayList<>();
    for (String limit : limits.split(","))
    {
      String[] pair = limit.split("=");
      parsed.add(new SimpleImmutableEntry<>(Integer.valueOf(pair[0].trim()), Long.valueOf(pair[1].trim())));
    }
    return parsed;
  }

  /**
   * "name=value;name=value;..." with DataStoreUserId and DataStorePassword taken out; the rest
   * stays in extendedProperties, null when nothing is left.
   */
  public static class ExtendedProperties
  {
    public String dataStoreUserId;
    public String dataStorePassword;
    public String extendedProperties;

    public ExtendedProperties(String properties)
    {
      StringBuilder rest = new StringBuilder();
      for (String property : properties.split(";"))
      {
        int equals = property.indexOf('=');
        String name = equals < 0 ? property : property.substring(0, equals).trim();
        if (name.equalsIgnoreCase("DataStoreUserId"))
          dataStoreUserId = property.substring(equals + 1);
        else if (name.equalsIgnoreCase("DataStorePassword"))
          dataStorePassword = property.substring(equals + 1);
        else if (property.length() > 0)
          rest.append(rest.length() > 0 ? ";" : "").append(property);
      }
      extendedProperties = rest.length() > 0 ? rest.toString() : null;
    }
  }
}
