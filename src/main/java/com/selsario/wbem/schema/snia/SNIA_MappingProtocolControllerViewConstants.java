/*
 * Gives SNIA_MappingProtocolControllerView its class name and inherits all further constants from
 * CIM_MappingProtocolControllerViewConstants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_MappingProtocolControllerViewConstants;

public class SNIA_MappingProtocolControllerViewConstants extends CIM_MappingProtocolControllerViewConstants {

    public final static String CCN_NAME = "SNIA_MappingProtocolControllerView";

}
