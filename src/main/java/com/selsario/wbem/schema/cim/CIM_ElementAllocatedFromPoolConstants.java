package com.selsario.wbem.schema.cim;

/**
 * The Antecedent reference points at a CIM_ResourcePool and the Dependent at a CIM_LogicalElement.
 * Swapping the two names reverses the association.
 */
public class CIM_ElementAllocatedFromPoolConstants extends CIM_AbstractElementAllocatedFromPoolConstants {
//	describes storage pool containment.
	public static final String CCN_NAME = "CIM_ElementAllocatedFromPool";
	
//	An element that is stored in pool.
	public static final String CCN_DEPENDENT = "CIM_LogicalElement";
	
//	A pool that provides storage for element.
	public static final String CCN_ANTECEDENT = "CIM_ResourcePool";
	
//	A pool that provides storage for element.
	public static final String CPN_ANTECEDENT = "Antecedent";
	
//	An element that is stored in pool.
	public static final String CPN_DEPENDENT = "Dependent";
}
