package com.selsario.wbem.schema.cim;

/**
 * CCN_NAME and CPN_ELEMENTNAME hide any fields of the same name inherited from
 * CIM_MaskingGroupConstants. The class named at the access decides which value is read.
 */
public class CIM_DeviceMaskingGroupConstants extends CIM_MaskingGroupConstants {
//	The resource group that contains storage devices
	public static final String CCN_NAME = "CIM_DeviceMaskingGroup";
//	As part of the masking function, a Masking Service creates groups of
//	Device Masking Groups, Views or Protocol Controllers with a user friendly
//	name that can be used to describe the set of
//	physical resources contained Protocol Controllers and Views in this set.
//	ElementName is a free-form string field that captures the user-friendly
//	name of the Masking Group. While this name may be used as a key by some systems,
//	administrators can ask for it by this name.
	public static final String CPN_ELEMENTNAME = "ElementName";
}
