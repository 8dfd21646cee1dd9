package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AbstractElementAllocatedFromPool
 */
public class CIM_AbstractElementAllocatedFromPoolConstants extends CIM_DependencyConstants {
   /** Class CIM_AbstractElementAllocatedFromPool class name */
   public static final String CCN_NAME = "CIM_AbstractElementAllocatedFromPool";
   /** Class CIM_AbstractElementAllocatedFromPool CIM_ManagedElement dependent name */
   public static final String CCN_DEPENDENT = "CIM_ManagedElement";
   /** Class CIM_AbstractElementAllocatedFromPool CIM_ManagedElement antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_ManagedElement";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

}
