package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SystemDeviceConstants;

/**
 * The array owns its SAS PHY devices: the array is GroupComponent and SELSARIO_SASPHY is
 * PartComponent.
 */
public class SELSARIO_ArraySASPHYConstants extends CIM_SystemDeviceConstants {
    public static final String CCN_NAME = "SELSARIO_ArraySASPHY";
    
    public static final String CCN_PARTCOMPONENT = "SELSARIO_SASPHY";
    public static final String CCN_GROUPCOMPONENT = "SELSARIO_Array";
    
    public static final String CPN_GROUPCOMPONENT = "GroupComponent";
    public static final String CPN_PARTCOMPONENT = "PartComponent";
}
