package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AbstractProtocolControllerForDevice
 */
public class CIM_AbstractProtocolControllerForDeviceConstants extends CIM_DependencyConstants {
   /** Class CIM_AbstractProtocolControllerForDevice class name */
   public static final String CCN_NAME = "CIM_AbstractProtocolControllerForDevice";
   /** Class CIM_AbstractProtocolControllerForDevice CIM_ManagedElement dependent name */
   public static final String CCN_DEPENDENT = "CIM_ManagedElement";
   /** Class CIM_AbstractProtocolControllerForDevice CIM_ManagedElement antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_ManagedElement";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

   /** Property DeviceNumber name */
   public static final String CPN_DEVICENUMBER = "DeviceNumber";

   /** Property AccessPriority name */
   public static final String CPN_ACCESSPRIORITY = "AccessPriority";

   /** Property AccessState name */
   public static final String CPN_ACCESSSTATE = "AccessState";

}
