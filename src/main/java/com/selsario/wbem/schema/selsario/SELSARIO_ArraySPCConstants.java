/*
 * Names the association that makes SELSARIO_SCSIProtocolController a part of SELSARIO_Array.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SystemDeviceConstants;

public class SELSARIO_ArraySPCConstants extends CIM_SystemDeviceConstants {
    public static final String CCN_NAME = "SELSARIO_ArraySPC";
    
    /**
     * The same controller class is the Target of SELSARIO_AssociatedPrivilege and the
     * TargetElement of SELSARIO_AuthorizedTarget.
     */
    public static final String CCN_PARTCOMPONENT = "SELSARIO_SCSIProtocolController";
    public static final String CCN_GROUPCOMPONENT = "SELSARIO_Array";
    
    public static final String CPN_GROUPCOMPONENT = "GroupComponent";
    public static final String CPN_PARTCOMPONENT = "PartComponent";
}
