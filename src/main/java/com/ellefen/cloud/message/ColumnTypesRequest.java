/*
 * Column-pattern request with type id 38 that also sends a list of integer column types after the
 * inherited catalog and pattern strings, as a count followed by each value.
 */
package com.ellefen.cloud.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ColumnTypesRequest extends ColumnPatternRequest
{
  private int[] columnTypes;

  public ColumnTypesRequest()
  {
    super(38);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    super.writeFields(oc);

    // A null array is sent as a count of 0, so nothing follows the count.
    int n = columnTypes == null ? 0 : columnTypes.length;
    oc.writeCompressedInt(n);

    for (int i = 0; i < n; i++)
      oc.writeCompressedInt(columnTypes[i]);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    super.readFields(ic);

    int tLen = ic.readPackedInt();
    // A count of 0 leaves the array untouched, so a fresh request keeps columnTypes null. A count
    // of 2 followed by 4 and 12 yields {4, 12}.
    if (tLen > 0)
    {
      List<Integer> read = new ArrayList<>();
      for (int i = 0; i < tLen; i++)
      {
        read.add(ic.readPackedInt());
      }
      columnTypes = new int[read.size()];
      for (int i = 0; i < columnTypes.length; i++)
      {
        columnTypes[i] = read.get(i);
      }
    }

  }

  public int[] getColumnTypes()
  {
    return columnTypes;
  }

  public void setColumnTypes(int[] columnTypes)
  {
    this.columnTypes = columnTypes;
  }
}
