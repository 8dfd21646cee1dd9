/*
 * Gives SNIA_MaskingMappingView its class name; every other constant comes from
 * CIM_MaskingMappingViewConstants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_MaskingMappingViewConstants;

public class SNIA_MaskingMappingViewConstants extends CIM_MaskingMappingViewConstants {

    public final static String CCN_NAME = "SNIA_MaskingMappingView";

}
