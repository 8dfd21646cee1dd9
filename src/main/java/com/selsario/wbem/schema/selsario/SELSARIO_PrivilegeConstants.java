/*
 * Names the SELSARIO_Privilege class and its Roles property, with no method constants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_PrivilegeConstants;

public class SELSARIO_PrivilegeConstants extends CIM_PrivilegeConstants {
    public static final String CCN_NAME = "SELSARIO_Privilege";
    public static final String CPN_ROLES = "Roles";
    public SELSARIO_PrivilegeConstants() {
    }
}
