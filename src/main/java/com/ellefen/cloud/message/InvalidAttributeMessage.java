/*
 * Attribute message whose readFields always throws an IOException naming the inherited
 * attributeName. The constructor passes 2 and the given id to its superclass.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class InvalidAttributeMessage extends AttributeMessage
{
  public InvalidAttributeMessage(int attributeId)
  {
    super(2, attributeId);
  }

  public void readFields(MessageInput ic) throws IOException
  {
    throw new IOException("Invalid attribute: "+attributeName);
  }
}
