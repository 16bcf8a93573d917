/*
 * Version block followed by one result count. Both methods handle the inherited fields first and
 * then the count as a compressed or packed int, and both are public here.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class VersionInfoWithResultCount extends VersionInfo
{
  private int resultCount;

  public void writeFields(MessageOutput oc) throws IOException
  {
    super.writeFields(oc);
    oc.writeCompressedInt(resultCount);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    super.readFields(ic);
    resultCount = ic.readPackedInt();
  }

  public int getResultCount()
  {
    return resultCount;
  }

  public void setResultCount(int resultCount)
  {
    this.resultCount = resultCount;
  }
}
