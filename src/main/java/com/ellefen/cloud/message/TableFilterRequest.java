/*
 * Request with type id 36 that carries a catalog name, a schema pattern and a table-name pattern.
 * writeFields sends the type byte and then the three strings, and readFields reads the strings
 * back in that order without the type byte. It shares the layout of TablePatternRequest but does
 * not extend it and keeps the inherited logFields.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class TableFilterRequest extends Message
{
  private String catalog;
  private String schemaPattern;
  private String tableNamePattern;

  public TableFilterRequest()
  {
    super(36);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
    oc.writeString(catalog);
    oc.writeString(schemaPattern);
    oc.writeString(tableNamePattern);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    catalog = ic.readString();
    schemaPattern = ic.readString();
    tableNamePattern = ic.readString();
  }

  public String getCatalog()
  {
    return catalog;
  }

  public void setCatalog(String catalog)
  {
    this.catalog = catalog;
  }

  public String getSchemaPattern()
  {
    return schemaPattern;
  }

  public void setSchemaPattern(String schemaPattern)
  {
    this.schemaPattern = schemaPattern;
  }

  public String getTableNamePattern()
  {
    return tableNamePattern;
  }

  public void setTableNamePattern(String tableNamePattern)
  {
    this.tableNamePattern = tableNamePattern;
  }
}
