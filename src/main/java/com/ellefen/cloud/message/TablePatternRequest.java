/*
 * Abstract base for requests that start with a catalog name, a schema pattern and a table-name
 * pattern. Each subclass supplies its type id and may append more fields, calling these methods
 * first so the three strings stay at the front. writeFields sends the type byte and then the
 * strings, and readFields reads the strings alone.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;

public abstract class TablePatternRequest extends Message
{
  private String catalog;
  private String schemaPattern;
  private String tableNamePattern;

  public TablePatternRequest(int typeId)
  {
    super(typeId);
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

  /**
   * Null values are skipped, so an unset filter does not appear in the log.
   */
  public void logFields(Logger2 logger)
  {
    super.logFields(logger);
      
    if(catalog != null)
      logger.logString("catalog", catalog);
    
    if(schemaPattern != null)
      logger.logString("schemaPattern", schemaPattern);
    
    if(tableNamePattern != null) 
      logger.logString("tableNamePattern", tableNamePattern);
  }
}
