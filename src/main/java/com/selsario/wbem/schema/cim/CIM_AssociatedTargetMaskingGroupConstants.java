package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AssociatedTargetMaskingGroup
 */
public class CIM_AssociatedTargetMaskingGroupConstants extends CIM_AssociatedMaskingGroupConstants {
   /** Class CIM_AssociatedTargetMaskingGroup class name */
   public static final String CCN_NAME = "CIM_AssociatedTargetMaskingGroup";
   /** Class CIM_AssociatedTargetMaskingGroup CIM_TargetMaskingGroup dependent name */
   public static final String CCN_DEPENDENT = "CIM_TargetMaskingGroup";
   /** Class CIM_AssociatedTargetMaskingGroup CIM_SCSIProtocolController antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_SCSIProtocolController";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

}
