/*
 * Names the association that ties each file share to its exported share setting, with the two role
 * properties holding its ends.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSettingDataConstants;

public class SELSARIO_ExportedSettingForFileShareConstants extends CIM_ElementSettingDataConstants {

    public static final String CCN_NAME = "SELSARIO_ExportedSettingForFileShare";
    /**
     * Follows the setting class's name, while the managed element end below is a literal instead.
     */
    public static final String CCN_SETTINGDATA = SELSARIO_ExportedFileShareSettingConstants.CCN_NAME;
    /**
     * Same literal as the affected element in SELSARIO_FESAffectsFileShareConstants; rename both
     * together.
     */
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_FileShare";

    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_SETTINGDATA = "SettingData";

}
