/*
 * Message with type id 11 that carries one fetch size integer: writeFields sends the type byte and
 * the compressed value, and readFields reads only the packed value.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class FetchSizeMessage extends Message {
    private int fetchSize;

    public FetchSizeMessage() {
       super(11);
    }
    
   public void writeFields(MessageOutput oc) throws IOException
   {
      oc.writeRawByte(typeId);
      oc.writeCompressedInt(fetchSize);
   }

   public void readFields(MessageInput ic) throws IOException
   {
      fetchSize = ic.readPackedInt();
   }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }
}
