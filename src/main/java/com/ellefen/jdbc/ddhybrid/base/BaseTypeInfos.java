package com.ellefen.jdbc.ddhybrid.base;

import java.util.ArrayList;

/**
 * The service's type information, one entry a type.
 */
public class BaseTypeInfos extends ArrayList<BaseTypeInfo>
{
}
