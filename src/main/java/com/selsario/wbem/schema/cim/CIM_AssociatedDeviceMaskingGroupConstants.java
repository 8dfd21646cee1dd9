package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AssociatedDeviceMaskingGroup
 */
public class CIM_AssociatedDeviceMaskingGroupConstants extends CIM_AssociatedMaskingGroupConstants {
   /** Class CIM_AssociatedDeviceMaskingGroup class name */
   public static final String CCN_NAME = "CIM_AssociatedDeviceMaskingGroup";
   /** Class CIM_AssociatedDeviceMaskingGroup CIM_DeviceMaskingGroup dependent name */
   public static final String CCN_DEPENDENT = "CIM_DeviceMaskingGroup";
   /** Class CIM_AssociatedDeviceMaskingGroup CIM_SCSIProtocolController antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_SCSIProtocolController";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

}
