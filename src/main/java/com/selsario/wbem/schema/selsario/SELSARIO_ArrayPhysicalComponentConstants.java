/*
 * Names the association that places the array package, as PartComponent, under the array product,
 * as GroupComponent.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ProductPhysicalComponentConstants;

public class SELSARIO_ArrayPhysicalComponentConstants extends CIM_ProductPhysicalComponentConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayPhysicalComponent";
    
    /**
     * Both ends reuse another class's CCN_NAME, so renaming either class also updates this
     * association.
     */
    public static final String CCN_GROUPCOMPONENT = SELSARIO_ArrayProductConstants.CCN_NAME;
    public static final String CCN_PARTCOMPONENT = SELSARIO_ArrayPackageConstants.CCN_NAME;
    
    public static final String CPN_PARTCOMPONENT = "PartComponent";
    public static final String CPN_GROUPCOMPONENT = "GroupComponent";
}
