package com.ellefen.jdbc.ddhybrid.base;

/**
 * One column of a result: its label, wire type, precision and scale.
 */
public class BaseColumnInfo
{
  public final String label;
  public final int type;
  private final int precision;
  private final int scale;

  public BaseColumnInfo(String label, int type, int precision, int scale)
  {
    this.label = label;
    this.type = type;
    this.precision = precision;
    this.scale = scale;
  }

  public int getPrecision()
  {
    return precision;
  }

  public int getScale()
  {
    return scale;
  }
}
