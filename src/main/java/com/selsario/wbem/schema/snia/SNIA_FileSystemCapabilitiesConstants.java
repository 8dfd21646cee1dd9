/*
 * Holds the SNIA_FileSystemCapabilities class name; further constants come from
 * CIM_CapabilitiesConstants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_CapabilitiesConstants;

public class SNIA_FileSystemCapabilitiesConstants extends CIM_CapabilitiesConstants {

    public final static String CCN_NAME = "SNIA_FileSystemCapabilities";

}
