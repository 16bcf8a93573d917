/*
 * Table-pattern request with type id 17 that adds a list of table type names, sent as a count and
 * then each string after the inherited catalog and patterns.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TableTypesRequest extends TablePatternRequest
{
  private String[] types;

  public TableTypesRequest()
  {
    super(17);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    super.writeFields(oc);

    // A null array goes out as a count of 0. {"TABLE", "VIEW"} goes out as 2, "TABLE", "VIEW".
    int n = types == null ? 0 : types.length;
    oc.writeCompressedInt(n);

    for (int i = 0; i < n; i++)
    {
      oc.writeString(types[i]);
    }
  }

  public void readFields(MessageInput ic) throws IOException
  {
    super.readFields(ic);
    int typesLen = ic.readPackedInt();
    // A count of 0 leaves types as it was, which is null on a fresh request.
    if (typesLen > 0) 
    {
      List<String> read = new ArrayList<>();
      for (int i = 0; i < typesLen; i++) 
      {
        read.add(ic.readString());
      }
      types = read.toArray(new String[0]);
    }
  }

  public String[] getTypes()
  {
    return types;
  }

  public void setTypes(String[] types)
  {
    this.types = types;
  }
  
  public void logFields(Logger2 logger)
  {
    super.logFields(logger);
    if(types != null)
      logger.logStrings("types", types); 
  }

}
