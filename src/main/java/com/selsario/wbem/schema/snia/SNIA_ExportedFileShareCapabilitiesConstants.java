/*
 * Holds the SNIA_ExportedFileShareCapabilities class name; further constants are inherited from
 * CIM_ExportedFileShareCapabilitiesConstants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_ExportedFileShareCapabilitiesConstants;

public class SNIA_ExportedFileShareCapabilitiesConstants extends CIM_ExportedFileShareCapabilitiesConstants {

    public final static String CCN_NAME = "SNIA_ExportedFileShareCapabilities";

}
