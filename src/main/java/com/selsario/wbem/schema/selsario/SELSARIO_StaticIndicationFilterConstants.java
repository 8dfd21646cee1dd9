/*
 * Defines only the class name SELSARIO_StaticIndicationFilter, on top of the indication-filter
 * constants it extends.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_IndicationFilterConstants;

public class SELSARIO_StaticIndicationFilterConstants extends CIM_IndicationFilterConstants {

    public final static String CCN_NAME = "SELSARIO_StaticIndicationFilter";

}
