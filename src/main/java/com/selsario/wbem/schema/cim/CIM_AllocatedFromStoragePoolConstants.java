package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AllocatedFromStoragePool
 */
public class CIM_AllocatedFromStoragePoolConstants extends CIM_ElementAllocatedFromPoolConstants {
   /** Class CIM_AllocatedFromStoragePool class name */
   public static final String CCN_NAME = "CIM_AllocatedFromStoragePool";
   /** Class CIM_AllocatedFromStoragePool CIM_LogicalElement dependent name */
   public static final String CCN_DEPENDENT = "CIM_LogicalElement";
   /** Class CIM_AllocatedFromStoragePool CIM_StoragePool antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_StoragePool";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

   /** Property SpaceConsumed name */
   public static final String CPN_SPACECONSUMED = "SpaceConsumed";

   /** Property SpaceLimit name */
   public static final String CPN_SPACELIMIT = "SpaceLimit";

   /** Property SpaceLimitWarningThreshold name */
   public static final String CPN_SPACELIMITWARNINGTHRESHOLD = "SpaceLimitWarningThreshold";

}
