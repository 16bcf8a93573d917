/*
 * Carries one attribute id. writeFields emits the type byte and then the id, while readFields
 * reads only the id because the stream reader has already consumed the type byte. Both the
 * constructor and readFields keep attributeName as the id's decimal text for logFields.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;

/**
 * A message about one attribute: the type byte, then the attribute id as a compressed int.
 */
public class AttributeMessage extends Message
{
  protected int attributeId;
  protected String attributeName;

  public AttributeMessage(int typeId, int attributeId)
  {
    super(typeId);
    this.attributeId = attributeId;
    // For example, attribute id 27 is logged as the string "27".
    this.attributeName = Integer.toString(attributeId);
  }

  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
    oc.writeCompressedInt(attributeId);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    attributeId = ic.readPackedInt();
    attributeName = Integer.toString(attributeId);
  }

  public void logFields(Logger2 logger)
  {
    super.logFields(logger);
    logger.logString("attribute", attributeName);
  }
}
