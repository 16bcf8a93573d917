package com.ellefen.jdbcx.ddhybrid.base;

/**
 * The driver's data source side; it names the unbranded subprotocol prefix of its URLs.
 */
public class BaseDataSource
{
  public static String getSubProtocolPrefix()
  {
    return "datadirect";
  }
}
