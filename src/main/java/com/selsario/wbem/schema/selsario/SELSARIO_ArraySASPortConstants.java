package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SystemDeviceConstants;

/**
 * The array owns its SAS target ports: GroupComponent is the array and PartComponent is
 * SELSARIO_SASTargetPort.
 */
public class SELSARIO_ArraySASPortConstants extends CIM_SystemDeviceConstants {
    public static final String CCN_NAME = "SELSARIO_ArraySASPort";
    
    public static final String CCN_PARTCOMPONENT = "SELSARIO_SASTargetPort";
    public static final String CCN_GROUPCOMPONENT = "SELSARIO_Array";
    
    public static final String CPN_GROUPCOMPONENT = "GroupComponent";
    public static final String CPN_PARTCOMPONENT = "PartComponent";
}
