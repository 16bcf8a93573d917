/*
 * Passes type id 39 to its superclass and adds no fields or methods of its own.
 */
package com.ellefen.cloud.message;

public class TypeInfoRequest extends TypedMessage
{
  public TypeInfoRequest()
  {
    super(39);
  }
}
