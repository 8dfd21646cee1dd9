package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AssociatedMaskingGroup
 */
public class CIM_AssociatedMaskingGroupConstants extends CIM_DependencyConstants {
   /** Class CIM_AssociatedMaskingGroup class name */
   public static final String CCN_NAME = "CIM_AssociatedMaskingGroup";
   /** Class CIM_AssociatedMaskingGroup CIM_MaskingGroup dependent name */
   public static final String CCN_DEPENDENT = "CIM_MaskingGroup";
   /** Class CIM_AssociatedMaskingGroup CIM_ProtocolController antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_ProtocolController";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

}
