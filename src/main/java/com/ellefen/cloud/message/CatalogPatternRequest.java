package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;

/**
 * A catalog function the table pattern requests do not cover: their layout, then a column name
 * pattern. The type byte names the function.
 */
public class CatalogPatternRequest extends TablePatternRequest
{
  private String columnNamePattern;

  public CatalogPatternRequest(int typeId)
  {
    super(typeId);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    super.writeFields(oc);
    oc.writeString(columnNamePattern);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    super.readFields(ic);
    columnNamePattern = ic.readString();
  }

  public String getColumnNamePattern()
  {
    return columnNamePattern;
  }

  public void setColumnNamePattern(String columnNamePattern)
  {
    this.columnNamePattern = columnNamePattern;
  }

  public void logFields(Logger2 logger)
  {
    super.logFields(logger);
    if (columnNamePattern != null)
      logger.logString("columnNamePattern", columnNamePattern);
  }
}
