/*
 * Names the association that links the expansion shelf product to its package, and the two role
 * properties that hold each end.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ProductPhysicalComponentConstants;

public class SELSARIO_ExpansionShelfPhysicalComponentConstants extends CIM_ProductPhysicalComponentConstants {
    
    public static final String CCN_NAME = "SELSARIO_ExpansionShelfPhysicalComponent";
    /**
     * Follows the product class's name, while the part end below is a literal that has to be
     * renamed by hand.
     */
    public static final String CCN_GROUPCOMPONENT = SELSARIO_ExpansionShelfProductConstants.CCN_NAME;
    public static final String CCN_PARTCOMPONENT = "SELSARIO_ExpansionShelfPackage";
    
    public static final String CPN_PARTCOMPONENT = "PartComponent"; 
    public static final String CPN_GROUPCOMPONENT = "GroupComponent"; 

}
