/*
 * Server feature description that extends the version block. It writes and reads the VersionInfo
 * fields first, then the server type, four support flags, a quote mode byte and five strings.
 * Neither method writes or reads a type byte, and both must keep exactly the same field order,
 * since nothing on the wire marks which value is which.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class ServerCapabilities extends VersionInfo
{
  private int serverType;
  private boolean supportsPaging;
  private boolean supportsBatch;
  private boolean supportsLob;
  private boolean supportsScroll;
  /**
   * Sent as one raw byte and read back unsigned, so only values 0 to 255 come back as written.
   */
  private int quoteMode;
  private String identifierQuote;
  private String searchEscape;
  private String tableName;
  private String sqlKeywords;
  private String stringFunctions;

  /**
   * Calls the superclass first because readFields expects the version fields before the
   * capabilities; reordering either side shifts every later read.
   */
  protected void writeFields(MessageOutput oc) throws IOException
  {
    super.writeFields(oc);
    oc.writeCompressedInt(serverType);
    oc.writeBoolean(supportsPaging);
    oc.writeBoolean(supportsBatch);
    oc.writeBoolean(supportsLob);
    oc.writeBoolean(supportsScroll);
    oc.writeRawByte(quoteMode);
    oc.writeString(identifierQuote);
    oc.writeString(searchEscape);
    oc.writeString(tableName);
    oc.writeString(sqlKeywords);
    oc.writeString(stringFunctions);
  }

  /**
   * Mirrors writeFields field for field: a packed int, the four booleans in the same order
   * (paging, batch, LOB, scroll), an unsigned byte, then the five strings.
   */
  protected void readFields(MessageInput ic) throws IOException
  {
    super.readFields(ic);
    serverType = ic.readPackedInt();
    supportsPaging = ic.readBoolean();
    supportsBatch = ic.readBoolean();
    supportsLob = ic.readBoolean();
    supportsScroll = ic.readBoolean();
    quoteMode = ic.readUnsignedByte();
    identifierQuote = ic.readString();
    searchEscape = ic.readString();
    tableName = ic.readString();
    sqlKeywords = ic.readString();
    stringFunctions = ic.readString();
  }

  public int getServerType()
  {
    return serverType;
  }

  public void setServerType(int serverType)
  {
    this.serverType = serverType;
  }

  public boolean isSupportsPaging()
  {
    return supportsPaging;
  }

  public void setSupportsPaging(boolean supportsPaging)
  {
    this.supportsPaging = supportsPaging;
  }

  public boolean isSupportsBatch()
  {
    return supportsBatch;
  }

  public void setSupportsBatch(boolean supportsBatch)
  {
    this.supportsBatch = supportsBatch;
  }

  public boolean isSupportsLob()
  {
    return supportsLob;
  }

  public void setSupportsLob(boolean supportsLob)
  {
    this.supportsLob = supportsLob;
  }

  public boolean isSupportsScroll()
  {
    return supportsScroll;
  }

  public void setSupportsScroll(boolean supportsScroll)
  {
    this.supportsScroll = supportsScroll;
  }

  public int getQuoteMode()
  {
    return quoteMode;
  }

  public void setQuoteMode(int quoteMode)
  {
    this.quoteMode = quoteMode;
  }

  public String getIdentifierQuote()
  {
    return identifierQuote;
  }

  public void setIdentifierQuote(String identifierQuote)
  {
    this.identifierQuote = identifierQuote;
  }

  public String getSearchEscape()
  {
    return searchEscape;
  }

  public void setSearchEscape(String searchEscape)
  {
    this.searchEscape = searchEscape;
  }

  public String getTableName()
  {
    return tableName;
  }

  public void setTableName(String tableName)
  {
    this.tableName = tableName;
  }

  public String getSqlKeywords()
  {
    return sqlKeywords;
  }

  public void setSqlKeywords(String sqlKeywords)
  {
    this.sqlKeywords = sqlKeywords;
  }

  public String getStringFunctions()
  {
    return stringFunctions;
  }

  public void setStringFunctions(String stringFunctions)
  {
    this.stringFunctions = stringFunctions;
  }

}
