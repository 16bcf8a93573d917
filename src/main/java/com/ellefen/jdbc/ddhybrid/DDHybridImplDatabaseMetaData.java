/*
 * Answers catalog calls by sending one request message to the service and reading the answer as a
 * result set. catalogFunction chooses the message by function and DDHybridRequest sends it.
 * getTypeInfos runs the type-information function through the same path to build the list of
 * types.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.CatalogPatternRequest;
import com.ellefen.cloud.message.Message;
import com.ellefen.cloud.message.TableTypesRequest;
import com.ellefen.cloud.message.TypeInfoRequest;
import com.ellefen.jdbc.ddhybrid.base.BaseImplDatabaseMetaData;
import com.ellefen.jdbc.ddhybrid.base.BaseTypeInfo;
import com.ellefen.jdbc.ddhybrid.base.BaseTypeInfos;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The catalog functions, answered by the service.
 */
class DDHybridImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
  /**
   * The connection every catalog request is sent on.
   */
  final DDHybridImplConnection connection;

  DDHybridImplDatabaseMetaData(DDHybridImplConnection connection)
  {
    this.connection = connection;
  }

  /** The service's type information; each type's index is its row number. */
  BaseTypeInfos getTypeInfos() throws SQLException
  {
    ResultSet rows = catalogFunction(TYPE_INFO, null, null, null, null, null);
    BaseTypeInfos infos = new BaseTypeInfos();
    while (rows.next())
    {
      BaseTypeInfo info = new BaseTypeInfo();
      // The first row gets index 0, the second index 1, and so on, because size counts the types
      // added so far.
      info.typeIndex = (short) infos.size();
      info.typeName = rows.getString("TYPE_NAME");
      info.dataType = rows.getShort("DATA_TYPE");
      // The column must hold a Boolean or null; any other object makes the cast throw
      // ClassCastException.
      info.unsignedAttribute = (Boolean) rows.getObject("UNSIGNED_ATTRIBUTE");
      infos.add(info);
    }
    return infos;
  }

  /**
   * Tables go as a TableTypesRequest, type information as a TypeInfoRequest, every other function
   * as a CatalogPatternRequest whose type is the function's number.
   */
  @Override
  protected ResultSet catalogFunction(int function, String catalog, String schema, String name, String column, String[] types) throws SQLException
  {
    Message message;
    // Only the tables request carries the table types. The type-information request takes none of
    // the arguments, so they are dropped.
    if (function == TABLES)
    {
      TableTypesRequest tables = new TableTypesRequest();
      tables.setCatalog(catalog);
      tables.setSchemaPattern(schema);
      tables.setTableNamePattern(name);
      tables.setTypes(types);
      message = tables;
    }
    else if (function == TYPE_INFO)
      message = new TypeInfoRequest();
    else
    {
      // The function number itself becomes the message type byte, and types is not sent.
      CatalogPatternRequest request = new CatalogPatternRequest(function);
      request.setCatalog(catalog);
      request.setSchemaPattern(schema);
      request.setTableNamePattern(name);
      request.setColumnNamePattern(column);
      message = request;
    }
    // Each call uses a request of its own on the shared connection, and the answer is read from
    // that request.
    DDHybridRequest request = new DDHybridRequest(connection);
    request.send(message);
    return request.readResultSet();
  }

}
