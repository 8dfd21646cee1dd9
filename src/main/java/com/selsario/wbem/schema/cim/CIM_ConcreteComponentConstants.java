package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ConcreteComponent
 */
public class CIM_ConcreteComponentConstants extends CIM_ComponentConstants {
   /** Class CIM_ConcreteComponent class name */
   public static final String CCN_NAME = "CIM_ConcreteComponent";

}
