/*
 * Holds the SNIA_FileServerConfigurationService class name; further constants come from
 * CIM_ServiceConstants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_ServiceConstants;

public class SNIA_FileServerConfigurationServiceConstants extends CIM_ServiceConstants {

    public final static String CCN_NAME = "SNIA_FileServerConfigurationService";

}
