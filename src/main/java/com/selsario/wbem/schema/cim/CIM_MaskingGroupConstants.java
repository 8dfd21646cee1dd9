/*
 * Extends CIM_SystemSpecificCollectionConstants; qualify CCN_NAME by this class for this name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_MaskingGroupConstants extends CIM_SystemSpecificCollectionConstants
{

  public static final String CCN_NAME = "CIM_MaskingGroup";
}
