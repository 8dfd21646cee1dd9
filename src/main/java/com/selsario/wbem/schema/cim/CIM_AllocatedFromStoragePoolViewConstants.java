package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AllocatedFromStoragePoolView
 */
public class CIM_AllocatedFromStoragePoolViewConstants extends CIM_AbstractElementAllocatedFromPoolConstants {
   /** Class CIM_AllocatedFromStoragePoolView class name */
   public static final String CCN_NAME = "CIM_AllocatedFromStoragePoolView";
   /** Class CIM_AllocatedFromStoragePoolView CIM_ManagedElement dependent name */
   public static final String CCN_DEPENDENT = "CIM_ManagedElement";
   /** Class CIM_AllocatedFromStoragePoolView CIM_ManagedElement antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_ManagedElement";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

   /** Property AFSPSpaceConsumed name */
   public static final String CPN_AFSPSPACECONSUMED = "AFSPSpaceConsumed";

}
