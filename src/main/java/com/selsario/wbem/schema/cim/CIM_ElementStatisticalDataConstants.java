package com.selsario.wbem.schema.cim;

/**
 * Stats pairs with CIM_StatisticalData and ManagedElement with CIM_ManagedElement. This class
 * extends nothing, so it inherits no constants.
 */
public class CIM_ElementStatisticalDataConstants {
//	This relationship associates statistical data to the element for which it applies.
	
	public static final String CCN_NAME = "CIM_ElementStatisticalData";
	
// Refers to the CIM_StatisticalData created by the provider associated with the element.
	public static final String CCN_STATS = "CIM_StatisticalData";
	
//	The element to which the statistics apply
	public static final String CCN_MANAGEDELEMENT = "CIM_ManagedElement";
	
//	The element to which the statistics apply
	public static final String CPN_MANAGEDELEMENT = "ManagedElement";
	
//	Refers to the CIM_StatisticalData created by the provider associated with the element.
	public static final String CPN_STATS = "Stats";
}
