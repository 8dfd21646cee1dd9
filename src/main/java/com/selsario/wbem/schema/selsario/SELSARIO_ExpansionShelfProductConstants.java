package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ProductConstants;

// Product representing an expansion shelf; group component of SELSARIO_ExpansionShelfPhysicalComponent.
public class SELSARIO_ExpansionShelfProductConstants extends CIM_ProductConstants {

    /**
     * Compile-time constant inlined where read, so SELSARIO_ExpansionShelfPhysicalComponentConstants
     * keeps the old value until it is recompiled.
     */
    public static final String CCN_NAME = "SELSARIO_ExpansionShelfProduct"; 

    public static final String CPN_NAME = "Name"; 
    public static final String CPN_IDENTIFYINGNUMBER = "IdentifyingNumber"; 
    public static final String CPN_VENDOR = "Vendor"; 
    public static final String CPN_VERSION = "Version"; 
    public static final String CPN_ELEMENTNAME = "ElementName"; 

}
