package com.selsario.wbem.schema.cim;

/**
 * The reference names match CIM_ElementStatisticalData, but here ManagedElement points at a
 * CIM_View instead of a CIM_ManagedElement.
 */
public class CIM_ElementStatisticalDataViewConstants extends CIM_AbstractElementStatisticalDataConstants {
//	This relationship associates statistical data to the element for which it applies.
	
	public static final String CCN_NAME = "CIM_ElementStatisticalDataView";
	
// Refers to the CIM_StatisticalData created by the provider associated with the element.
	public static final String CCN_STATS = "CIM_StatisticalData";
	
//	The element to which the statistics apply
	public static final String CCN_MANAGEDELEMENT = "CIM_View";
	
//	The element to which the statistics apply
	public static final String CPN_MANAGEDELEMENT = "ManagedElement";
	
//	Refers to the CIM_StatisticalData created by the provider associated with the element.
	public static final String CPN_STATS = "Stats";
}
