/*
 * Names the array product class and the properties that identify and describe it.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ProductConstants;

/**
 * Product identity of the array, also used as GroupComponent by SELSARIO_ArrayPhysicalComponent.
 */
public class SELSARIO_ArrayProductConstants extends CIM_ProductConstants {
    /**
     * As a compile-time constant, this value is also inlined into
     * SELSARIO_ArrayPhysicalComponentConstants, so both classes must be recompiled after a change.
     */
    public static final String CCN_NAME = "SELSARIO_ArrayProduct";
    
    public static final String CPN_NAME = "Name";
    public static final String CPN_IDENTIFYINGNUMBER = "IdentifyingNumber";
    public static final String CPN_VENDOR = "Vendor";
    public static final String CPN_VERSION = "Version";
    public static final String CPN_ELEMENTNAME = "ElementName";
    
   
    
    
}
