package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_BasedOnView
 */
public class CIM_BasedOnViewConstants extends CIM_AbstractBasedOnConstants {
   /** Class CIM_BasedOnView class name */
   public static final String CCN_NAME = "CIM_BasedOnView";
   /** Class CIM_BasedOnView CIM_ManagedElement dependent name */
   public static final String CCN_DEPENDENT = "CIM_ManagedElement";
   /** Class CIM_BasedOnView CIM_ManagedElement antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_ManagedElement";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

   /** Property BOEndingAddress name */
   public static final String CPN_BOENDINGADDRESS = "BOEndingAddress";

   /** Property BOOrderIndex name */
   public static final String CPN_BOORDERINDEX = "BOOrderIndex";

   /** Property BOStartingAddress name */
   public static final String CPN_BOSTARTINGADDRESS = "BOStartingAddress";

}
