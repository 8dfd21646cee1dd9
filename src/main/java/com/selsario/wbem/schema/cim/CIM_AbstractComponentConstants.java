package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AbstractComponent
 */
public class CIM_AbstractComponentConstants {
   /** Class CIM_AbstractComponent class name */
   public static final String CCN_NAME = "CIM_AbstractComponent";
   /** Class CIM_AbstractComponent CIM_ManagedElement partcomponent name */
   public static final String CCN_PARTCOMPONENT = "CIM_ManagedElement";
   /** Class CIM_AbstractComponent CIM_ManagedElement groupcomponent name */
   public static final String CCN_GROUPCOMPONENT = "CIM_ManagedElement";


   /** Property GroupComponent name */
   public static final String CPN_GROUPCOMPONENT = "GroupComponent";

   /** Property PartComponent name */
   public static final String CPN_PARTCOMPONENT = "PartComponent";

}
