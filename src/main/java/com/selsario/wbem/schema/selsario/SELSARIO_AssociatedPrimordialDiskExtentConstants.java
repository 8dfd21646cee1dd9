/*
 * Names the association that groups SELSARIO_DiskExtent parts into SELSARIO_PrimordialStoragePool.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_AssociatedComponentExtentConstants;

public class SELSARIO_AssociatedPrimordialDiskExtentConstants extends CIM_AssociatedComponentExtentConstants {
    public static final String CCN_NAME = "SELSARIO_AssociatedPrimordialDiskExtent";
    
    public static final String CCN_PARTCOMPONENT = "SELSARIO_DiskExtent";
    /**
     * Here the group end is a storage pool, not the array, although the property names match those
     * of the array device associations.
     */
    public static final String CCN_GROUPCOMPONENT = "SELSARIO_PrimordialStoragePool";
    
    public static final String CPN_GROUPCOMPONENT = "GroupComponent";
    public static final String CPN_PARTCOMPONENT = "PartComponent";
}
