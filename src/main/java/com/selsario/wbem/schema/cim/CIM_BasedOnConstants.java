package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_BasedOn
 */
public class CIM_BasedOnConstants extends CIM_AbstractBasedOnConstants {
   /** Class CIM_BasedOn class name */
   public static final String CCN_NAME = "CIM_BasedOn";
   /** Class CIM_BasedOn CIM_StorageExtent dependent name */
   public static final String CCN_DEPENDENT = "CIM_StorageExtent";
   /** Class CIM_BasedOn CIM_StorageExtent antecedent name */
   public static final String CCN_ANTECEDENT = "CIM_StorageExtent";


   /** Property Antecedent name */
   public static final String CPN_ANTECEDENT = "Antecedent";

   /** Property Dependent name */
   public static final String CPN_DEPENDENT = "Dependent";

}
