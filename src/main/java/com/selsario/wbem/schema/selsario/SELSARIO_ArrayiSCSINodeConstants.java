/*
 * Names the association under which SELSARIO_Array owns SELSARIO_iSCSINode, with the array as
 * GroupComponent and the node as PartComponent.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SystemDeviceConstants;

public class SELSARIO_ArrayiSCSINodeConstants extends CIM_SystemDeviceConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayiSCSINode";
    
    /**
     * It uses the same GroupComponent and PartComponent property names as the other array-owned
     * device associations.
     */
    public static final String CCN_PARTCOMPONENT = "SELSARIO_iSCSINode";
    public static final String CCN_GROUPCOMPONENT = "SELSARIO_Array";
    
    public static final String CPN_GROUPCOMPONENT = "GroupComponent";
    public static final String CPN_PARTCOMPONENT = "PartComponent";
}
