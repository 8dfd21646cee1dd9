package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ProductSoftwareComponentConstants;

/**
 * Component association: GroupComponent is a SELSARIO_WBEMServerProduct and PartComponent a
 * SELSARIO_WBEMServerSoftware. The CPN_ values name those references.
 */
public class SELSARIO_ProductSoftwareComponentConstants extends CIM_ProductSoftwareComponentConstants {
    public static final String CCN_NAME = "SELSARIO_ProductSoftwareComponent";
    public static final String CCN_PARTCOMPONENT = "SELSARIO_WBEMServerSoftware";
    public static final String CCN_GROUPCOMPONENT = "SELSARIO_WBEMServerProduct";
    public static final String CPN_GROUPCOMPONENT = "GroupComponent";
    public static final String CPN_PARTCOMPONENT = "PartComponent";
    public SELSARIO_ProductSoftwareComponentConstants() {
    }
}
