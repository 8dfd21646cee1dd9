package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_PhysicalElementLocationConstants;

/**
 * Ties the array package to SELSARIO_Location. Element reuses SELSARIO_ArrayPackageConstants.CCN_NAME,
 * so renaming that class name renames this too.
 */
public class SELSARIO_ArrayLocationConstants extends CIM_PhysicalElementLocationConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayLocation";
    
    public static final String CCN_PHYSICALLOCATION = "SELSARIO_Location";
    public static final String CCN_ELEMENT = SELSARIO_ArrayPackageConstants.CCN_NAME;
    
    public static final String CPN_PHYSICALLOCATION = "PhysicalLocation";
    public static final String CPN_ELEMENT = "Element";
}
