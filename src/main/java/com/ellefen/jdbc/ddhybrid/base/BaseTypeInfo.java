package com.ellefen.jdbc.ddhybrid.base;

/**
 * One row of the service's type information.
 */
public class BaseTypeInfo
{
  public Short typeIndex;
  public String typeName;
  public Short dataType;
  public Boolean unsignedAttribute;
}
