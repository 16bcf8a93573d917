package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.cloud.message.StringMessage;
import com.ellefen.jdbc.ddhybrid.base.BaseData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Message type 42, a prepared execution: the statement id, the SQL, the parameter count, each
 * parameter's wire type and whether it is OUT, the row count, then each row's IN values as the
 * parameters send them.
 */
class DDHybridExecuteMessage extends StringMessage
{
  static final int TYPE = 42;
  private final DDHybridImplStatement statement;
  private final List<BaseData[]> rows;
  private final boolean[] out;
  private final DDHybridRequest request;

  DDHybridExecuteMessage(DDHybridImplStatement statement, String sql, List<BaseData[]> rows, boolean[] out, DDHybridRequest request)
  {
    super(TYPE);
    setString(sql);
    this.statement = statement;
    this.rows = rows;
    this.out = out;
    this.request = request;
  }

  @Override
  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
    oc.writeCompressedInt(statement.statementId);
    oc.writeString(getString());
    DDHybridParameter[] parameters = statement.parameters;
    oc.writeCompressedInt(parameters.length);
    for (int i = 0; i < parameters.length; i++)
    {
      oc.writeCompressedInt(statement.parameterTypes[i]);
      oc.writeBoolean(out[i]);
    }
    oc.writeCompressedInt(rows.size());
    try
    {
      for (BaseData[] row : rows)
        for (int i = 0; i < parameters.length; i++)
          if (!out[i])
            parameters[i].sendValue(row[i], oc, request);
    }
    catch (SQLException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }
}
