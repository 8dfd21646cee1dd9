/*
 * Names the array software identity class and three of its properties, InstanceID, VersionString
 * and Manufacturer, as plain strings.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SoftwareIdentityConstants;

public class SELSARIO_ArraySoftwareConstants extends CIM_SoftwareIdentityConstants {
    public static final String CCN_NAME = "SELSARIO_ArraySoftware";
    
    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_VERSIONSTRING = "VersionString";
    public static final String CPN_MANUFACTURER = "Manufacturer";
}
