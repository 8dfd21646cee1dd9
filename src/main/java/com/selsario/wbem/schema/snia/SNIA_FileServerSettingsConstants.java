/*
 * Holds the SNIA_FileServerSettings class name; further constants come from
 * CIM_SettingDataConstants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_SettingDataConstants;

public class SNIA_FileServerSettingsConstants extends CIM_SettingDataConstants {

    public final static String CCN_NAME = "SNIA_FileServerSettings";

}
