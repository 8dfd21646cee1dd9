package com.selsario.wbem.schema.cim;

/**
 * This class extends no other constants class, so only the names declared here are reachable
 * through it. The PhysicalLocation reference pairs with CIM_Location and the Element reference
 * with CIM_ManagedElement, and those pairings must stay as declared.
 */
public class CIM_ElementLocationConstants {
//	CIM_ElementLocation is used to describe the PhysicalLocation of a PhysicalElement or
//	LogicalDevice, superclass of StorageAdapter, StorageVolume, StorageLUN, SCSIProtocolController,
//	etc.
	
	public static final String CCN_NAME = "CIM_ElementLocation";
	
//	Specifies the location of this element. This link is used to provide a location independent, virtual
//	implementation of an element and its physical location. Once an element is located in a place, they are
//	expected to not move. The location may be nested, e.g. to record that something is installed in a rack,
//	which is located in a building, which is located in a city, etc.
	public static final String CCN_PHYSICALLOCATION = "CIM_Location";
	
//	The ManagedElement for which the physical location is defined.
	public static final String CCN_ELEMENT = "CIM_ManagedElement";
	
//	The ManagedElement for which the physical location is defined.
	public static final String CPN_ELEMENT = "Element";
	
//	Specifies the location of this element. This link is used to provide a location independent, virtual
//	implementation of an element and its physical location. Once an element is located in a place, they are
//	expected to not move. The location may be nested, e.g. to record that something is installed in a rack,
//	which is located in a building, which is located in a city, etc.
	public static final String CPN_PHYSICALLOCATION = "PhysicalLocation";
}
