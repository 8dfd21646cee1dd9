/*
 * Names the association that packages SELSARIO_Array: the array package is the Antecedent and the
 * array is the Dependent.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ComputerSystemPackageConstants;

public class SELSARIO_ArrayPackagingConstants extends CIM_ComputerSystemPackageConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayPackaging";
    
    public static final String CCN_DEPENDENT = "SELSARIO_Array";
    /**
     * This is taken from SELSARIO_ArrayPackageConstants so the two names cannot drift apart.
     */
    public static final String CCN_ANTECEDENT = SELSARIO_ArrayPackageConstants.CCN_NAME;
    
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
}
