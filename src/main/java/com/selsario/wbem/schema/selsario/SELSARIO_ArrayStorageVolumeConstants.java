package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SystemDeviceConstants;

/**
 * The array owns its storage volumes: the group side is SELSARIO_Array and the part side is
 * SELSARIO_StorageVolume.
 */
public class SELSARIO_ArrayStorageVolumeConstants extends CIM_SystemDeviceConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayStorageVolume";
    
    public static final String CCN_PARTCOMPONENT = "SELSARIO_StorageVolume";
    public static final String CCN_GROUPCOMPONENT = "SELSARIO_Array";
    
    public static final String CPN_GROUPCOMPONENT = "GroupComponent";
    public static final String CPN_PARTCOMPONENT = "PartComponent";
}
