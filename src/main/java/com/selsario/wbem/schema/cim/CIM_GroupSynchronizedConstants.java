package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_GroupSynchronized
 *
 * Its schema superclass CIM_Synchronized has no constants class here, so this class extends
 * nothing.
 */
public class CIM_GroupSynchronizedConstants {
   /** Class CIM_GroupSynchronized class name */
   public static final String CCN_NAME = "CIM_GroupSynchronized";

}
