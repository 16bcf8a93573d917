package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybrid.base.BaseImplStatement;

/**
 * The driver's side of a statement.
 */
class DDHybridImplStatement extends BaseImplStatement
{
  DDHybridImplStatement(DDHybridImplConnection connection)
  {
    throw new UnsupportedOperationException();
  }
}
