package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.TypeInfoRequest;
import com.ellefen.jdbc.ddhybrid.base.BaseColumnInfo;
import com.ellefen.jdbc.ddhybrid.base.BaseData;
import com.ellefen.jdbc.ddhybrid.base.BaseImplDatabaseMetaData;
import com.ellefen.jdbc.ddhybrid.base.BaseTypeInfo;
import com.ellefen.jdbc.ddhybrid.base.BaseTypeInfos;

import java.sql.SQLException;

/**
 * The catalog functions, answered by the service.
 */
class DDHybridImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
  final DDHybridImplConnection connection;

  DDHybridImplDatabaseMetaData(DDHybridImplConnection connection)
  {
    this.connection = connection;
  }

  /** The service's type information; each type's index is its row number. */
  BaseTypeInfos getTypeInfos() throws SQLException
  {
    DDHybridRequest request = new DDHybridRequest(connection);
    request.send(new TypeInfoRequest());
    BaseColumnInfo[] columns = request.readColumns();
    BaseData[] row = request.createRow(columns);
    int name = column(columns, "TYPE_NAME"), type = column(columns, "DATA_TYPE"), unsigned = column(columns, "UNSIGNED_ATTRIBUTE");
    BaseTypeInfos infos = new BaseTypeInfos();
    while (request.nextRow(row))
    {
      BaseTypeInfo info = new BaseTypeInfo();
      info.typeIndex = (short) infos.size();
      info.typeName = (String) row[name].getObject();
      info.dataType = ((Number) row[type].getObject()).shortValue();
      info.unsignedAttribute = (Boolean) row[unsigned].getObject();
      infos.add(info);
    }
    return infos;
  }

  static int column(BaseColumnInfo[] columns, String label)
  {
    for (int i = 0; i < columns.length; i++)
      if (columns[i].label.equalsIgnoreCase(label))
        return i;
    throw new IllegalArgumentException(label);
  }
}
