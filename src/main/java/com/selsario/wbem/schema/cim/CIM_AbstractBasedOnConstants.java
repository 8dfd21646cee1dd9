package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AbstractBasedOn
 */
public class CIM_AbstractBasedOnConstants extends CIM_DependencyConstants {
   /** Class CIM_AbstractBasedOn class name */
   public static final String CCN_NAME = "CIM_AbstractBasedOn";
   /** Class CIM_AbstractBasedOn CIM_ManagedElement dependent name */
   public static final String CCN_DEPENDENT = "CIM_ManagedElement";
   /** Class CIM_AbstractBasedOn CIM_ManagedElement antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_ManagedElement";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

   /** Property StartingAddress name */
   public static final String CPN_STARTINGADDRESS = "StartingAddress";

   /** Property EndingAddress name */
   public static final String CPN_ENDINGADDRESS = "EndingAddress";

   /** Property OrderIndex name */
   public static final String CPN_ORDERINDEX = "OrderIndex";

}
