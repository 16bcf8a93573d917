package com.ellefen.jdbc.ddhybrid.base;

/**
 * The DatabaseMetaData the user gets; base.properties beside it holds the driver's version.
 */
public class BaseDatabaseMetaData
{
}
