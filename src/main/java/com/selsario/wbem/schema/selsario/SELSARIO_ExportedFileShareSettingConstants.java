/*
 * Names the exported file share setting class and the properties read from its instances,
 * including the sharing protocol and its versions.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ExportedFileShareSettingConstants;

public class SELSARIO_ExportedFileShareSettingConstants extends CIM_ExportedFileShareSettingConstants {
    
    /**
     * SELSARIO_ExportedSettingForFileShareConstants reads this value as its setting data class name.
     */
    public static final String CCN_NAME = "SELSARIO_ExportedFileShareSetting";
    
    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_ELEMENTNAME = "ElementName";
    public static final String CPN_FILESHARINGPROTOCOL = "FileSharingProtocol";
    /**
     * The capabilities class lists FileSharingProtocol but has no property for the protocol
     * versions.
     */
    public static final String CPN_PROTOCOLVERSIONS = "ProtocolVersions";

}
