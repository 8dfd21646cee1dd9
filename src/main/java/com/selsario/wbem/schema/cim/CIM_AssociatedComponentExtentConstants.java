package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AssociatedComponentExtent
 */
public class CIM_AssociatedComponentExtentConstants extends CIM_ComponentConstants {
   /** Class CIM_AssociatedComponentExtent class name */
   public static final String CCN_NAME = "CIM_AssociatedComponentExtent";
   /** Class CIM_AssociatedComponentExtent CIM_StorageExtent partcomponent name */
   public static final String CCN_PARTCOMPONENT = "CIM_StorageExtent";
   /** Class CIM_AssociatedComponentExtent CIM_StoragePool groupcomponent name */
   public static final String CCN_GROUPCOMPONENT = "CIM_StoragePool";


   /** Property GroupComponent name */
   public static final String CPN_GROUPCOMPONENT = "GroupComponent";

   /** Property PartComponent name */
   public static final String CPN_PARTCOMPONENT = "PartComponent";

}
