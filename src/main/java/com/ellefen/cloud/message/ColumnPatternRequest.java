/*
 * Base for requests that carry a catalog name plus schema and column-name patterns. Each subclass
 * passes its own type id and appends further fields after these three strings. writeFields emits
 * the type byte and then the strings, and readFields consumes the strings in the same order.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public abstract class ColumnPatternRequest extends Message
{
  private String catalog;
  private String schemaPattern;
  private String columnNamePattern;

  protected ColumnPatternRequest(int typeId)
  {
    super(typeId);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
    oc.writeString(catalog);
    oc.writeString(schemaPattern);
    oc.writeString(columnNamePattern);
  }

  /**
   * Starts directly with the catalog string and does not read back the type byte that writeFields
   * puts first.
   */
  public void readFields(MessageInput ic) throws IOException
  {
    catalog = ic.readString();
    schemaPattern = ic.readString();
    columnNamePattern = ic.readString();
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

  public String getColumnNamePattern()
  {
    return columnNamePattern;
  }

  public void setColumnNamePattern(String columnNamePattern)
  {
    this.columnNamePattern = columnNamePattern;
  }
}
