/*
 * Turns a map of DriverPropertyInfo into one JSON object keyed by each property's own name; the
 * map's keys are ignored.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.props;

import org.json.JSONObject;

import java.sql.DriverPropertyInfo;
import java.util.LinkedHashMap;

public class DriverPropertiesJson
{
  /** One object a DriverPropertyInfo, under its name: value, description, required and choices. */
  public static JSONObject toJson(LinkedHashMap properties)
  {
    JSONObject json = new JSONObject();
    for (Object value : properties.values())
    {
      // Every value must be a DriverPropertyInfo, else the cast throws.
      DriverPropertyInfo info = (DriverPropertyInfo) value;
      // A null value is kept as JSON null, while putOpt leaves choices out when it is null.
      json.put(info.name, new JSONObject()
          .put("value", info.value == null ? JSONObject.NULL : info.value)
          .put("description", info.description)
          .put("required", info.required)
          .putOpt("choices", info.choices));
    }
    return json;
  }
}
