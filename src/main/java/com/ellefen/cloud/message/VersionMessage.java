/*
 * Message with type id 60 that carries one protocol version number. The no-argument constructor
 * serves readFields, which reads only the packed value, and the field is package-visible with no
 * getter.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;

public class VersionMessage extends Message
{
   int version;

   public VersionMessage()
   {
     super(60);
   }

   public VersionMessage(int version)
   {
     super(60);
     this.version = version;
   }

   public void writeFields(MessageOutput oc) throws IOException
   {
     oc.writeRawByte(typeId);
     oc.writeCompressedInt(version);
   }

   public void readFields(MessageInput ic) throws IOException
   {
     version = ic.readPackedInt();
   }
   public void logFields(Logger2 logger)
   {
     super.logFields(logger);
     logger.logInt("version", version);    
   }
}
