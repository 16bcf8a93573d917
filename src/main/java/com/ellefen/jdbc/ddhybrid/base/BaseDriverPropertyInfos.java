/*
 * Collects a driver's declared properties, in declaration order, as DriverPropertyInfo entries.
 */
package com.ellefen.jdbc.ddhybrid.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;

/**
 * The properties a driver knows, with their defaults.
 */
public class BaseDriverPropertyInfos extends ArrayList<DriverPropertyInfo>
{
  /**
   * Names are not checked for duplicates, and getPropertyInfo reports entries in the order they
   * were added.
   */
  public void add(String name, String description, String defaultValue, String[] choices, boolean required)
  {
    DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
    info.description = description;
    info.choices = choices;
    info.required = required;
    add(info);
  }
}
