package com.ellefen.jdbc.ddhybrid.portal.impl.props;

import org.json.JSONObject;

import java.util.LinkedHashMap;

public class DriverPropertiesJson
{
  public static JSONObject toJson(LinkedHashMap properties)
  {
    throw new UnsupportedOperationException();
  }
}
