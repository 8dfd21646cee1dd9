package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AssociatedInitiatorMaskingGroup
 */
public class CIM_AssociatedInitiatorMaskingGroupConstants extends CIM_AssociatedMaskingGroupConstants {
   /** Class CIM_AssociatedInitiatorMaskingGroup class name */
   public static final String CCN_NAME = "CIM_AssociatedInitiatorMaskingGroup";
   /** Class CIM_AssociatedInitiatorMaskingGroup CIM_InitiatorMaskingGroup dependent name */
   public static final String CCN_DEPENDENT = "CIM_InitiatorMaskingGroup";
   /** Class CIM_AssociatedInitiatorMaskingGroup CIM_SCSIProtocolController antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_SCSIProtocolController";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

}
