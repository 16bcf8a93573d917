package com.ellefen.jdbc.ddhybrid.base;

/**
 * The driver's side of a statement.
 */
public abstract class BaseImplStatement
{
}
