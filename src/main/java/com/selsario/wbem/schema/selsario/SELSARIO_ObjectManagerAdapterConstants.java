/*
 * Gives the schema class name SELSARIO_ObjectManagerAdapter, alongside the constants inherited
 * from CIM_ObjectManagerAdapterConstants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ObjectManagerAdapterConstants;

/**
 * Constant names for SELSARIO_ObjectManagerAdapter.
 */
public class SELSARIO_ObjectManagerAdapterConstants extends CIM_ObjectManagerAdapterConstants {
    public static final String CCN_NAME = "SELSARIO_ObjectManagerAdapter";
}
