package com.ellefen.jdbc.ddhybrid.base;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The driver's side of a statement. An execution leaves its result set, or its update count,
 * and the values of its OUT parameters.
 */
public abstract class BaseImplStatement
{
  public ResultSet resultSet;
  /** -1 when the execution gave a result set. */
  public long updateCount = -1;
  /** OUT parameter values, by parameter index - 1. */
  public BaseData[] outValues;

  /**
   * Runs sql once. parameters holds one value a parameter, each carrying its SQL type, for a
   * prepared statement, and is null for a plain one; out marks the OUT parameters.
   */
  protected abstract void execute(String sql, BaseData[] parameters, boolean[] out) throws SQLException;

  /**
   * Runs each of sql, or sql.get(0) once for each parameter row; answers the update counts and
   * throws BatchUpdateException with the counts before a failing member.
   */
  protected abstract int[] executeBatch(List<String> sql, List<BaseData[]> parameterRows) throws SQLException;

  /** Cancels the execution running on another thread. */
  protected abstract void cancel() throws SQLException;
}
