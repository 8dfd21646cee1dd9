package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AllocatedFromStoragePoolViewView
 */
public class CIM_AllocatedFromStoragePoolViewViewConstants extends CIM_AbstractElementAllocatedFromPoolConstants {
   /** Class CIM_AllocatedFromStoragePoolViewView class name */
   public static final String CCN_NAME = "CIM_AllocatedFromStoragePoolViewView";
   /** Class CIM_AllocatedFromStoragePoolViewView CIM_View dependent name */
   public static final String CCN_DEPENDENT = "CIM_View";
   /** Class CIM_AllocatedFromStoragePoolViewView CIM_StoragePoolView antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_StoragePoolView";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

   /** Property AFSPSpaceConsumed name */
   public static final String CPN_AFSPSPACECONSUMED = "AFSPSpaceConsumed";

}
