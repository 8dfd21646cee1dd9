/*
 * Gives the class name SELSARIO_IndicationFilter and adds nothing else to the inherited filter
 * constants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_IndicationFilterConstants;

public class SELSARIO_IndicationFilterConstants extends CIM_IndicationFilterConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationFilter";
}
