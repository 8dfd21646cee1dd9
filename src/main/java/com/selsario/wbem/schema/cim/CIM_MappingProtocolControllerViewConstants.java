/*
 * Extends CIM_ViewConstants; read CCN_NAME through this class for this name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_MappingProtocolControllerViewConstants extends CIM_ViewConstants
{

  public static final String CCN_NAME = "CIM_MappingProtocolControllerView";
}
