/*
 * Gives the WS-Management listener destination class its SELSARIO_ name and adds no method or
 * property names to the inherited constants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ListenerDestinationWSManagementConstants;

public class SELSARIO_ListenerDestinationWSManagementConstants extends CIM_ListenerDestinationWSManagementConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_ListenerDestinationWSManagement";
}
