package com.selsario.wbem.schema.cim;

/**
 * Constants for CIM_EthernetPort. Values are compile-time constants inlined into the classes that
 * read them, so any change needs those classes recompiled. The property comments below give
 * several value rules. PVID ranges from 0 to 4095, and 0 stands for the default VLAN ID 1, so a
 * read of 0 is shown as 1. When OtherEnabledCapabilities is populated, Capabilities,
 * CapabilityDescriptions and EnabledCapabilities must each also carry the 'Other' entry. With
 * AccessControlDefaultAction set to Drop, a PortDiscriminator of 4 with AccessControlSetting set
 * to Forward forwards only VLAN 4.
 */
public class CIM_EthernetPortConstants extends CIM_NetworkPortConstants {
	
	/**
	 * Redeclaring CCN_NAME hides any same-named field of CIM_NetworkPortConstants. A reference
	 * through that class reads that class's own field.
	 */
	public static final String CCN_NAME = "CIM_EthernetPort";
	/**
	 * PoEPowerEntityType is valid only when this property is 4 (Remotely Powered) and
	 * EnabledCapabilities is 6 or 7. For example, with PortType 4 and EnabledCapabilities 6, a
	 * PoEPowerEntityType of 2 means Access Point.
	 */
	public static final String CPN_PORTTYPE = "PortType";

//	A list of all addresses assigned to this interface, including unicast, broadcast, 
//	multicast and virtual, as appropriate. These network addresses assigned to 
//	this interface are typically IEEE 802 addresses. For example, these addresses are 
//	48-bit IEEE addresses for Ethernet interfaces.
	public static final String CPN_NETWORKADDRESSES = "NetworkAddresses";
	
//	The maximum size, in bytes, of a data packet on the specific interface.
	public static final String CPN_MAXDATASIZE = "MaxDataSize";
	
//	Array of integers that identifies the types of Ethernet Capabilities supported 
//	by this interface. Implementers should use as many general or standard capabilities 
//	as possible, in this capabilities array. If a capability exists that cannot be described 
//	by the defined values, the string, 'Other' should be added to the Capabilities array 
//	and a more detailed description provided in the CpabilityDescriptions array. 
//	More specific capabilities can be defined by referencing a newly created subclass (of 
//	CIM_EthernetPortConfiguration), that represents these settings. 
//	Also a related ElementCapabilities association to this new subclass, should be specified.
	public static final String CPN_CAPABILITIES = "Capabilities";
	
//	Text description of the Ethernet Capabilities corresponding to the enumeration 
//	values found in the Capabilities array. When an entry in the Capabilities array 
//	contains the value, 1 (Other), the value in the corresponding entry in this array 
//	will describe the Capability. Also, more specific capabilities can be defined by 
//	referencing a newly created subclass (of CIM_EthernetPortConfiguration), that 
//	represents these settings. Also a related ElementCapabilities association to this new 
//	subclass, should be specified.
	public static final String CPN_CAPABILITYDESCRIPTIONS = "CapabilityDescriptions";
	
//	The active capabilities of this EthernetPort. This property is provided as an 
//	alternative to the EnabledState property when a more detailed explanation of the 
//	port operation is required.
	public static final String CPN_ENABLEDCAPABILITIES = "EnabledCapabilities";
	
//	This property is used when EnabledCapabilities is set to 1 ('Other'). Strings conveying 
//	additional enabled capabilities such as 'priority tagged frames', may be captured 
//	in this property. 
//	This property defines free form strings as an alternative to the Capabilities, 
//	CapabilityDescriptions and EnabledCapabilities properties, which have enumerated 
//	values. 
//	Note: When this property is defined and populated, the Capabilities, 
//	CapabilityDescriptions and EnabledCapabilities properties must contain ('append') 
//	the value, 'Other', followed by the string, 'OtherEnabledCapabilities is set'. For example, 
//	the Capabilities field shall contain {2,X} where X is the ordinal used to identify 
//	whether the 'Other' string was specified for EnabledCapabilities. The same usage 
//	applies to Capabilities and CapabilityDescriptions.
	public static final String CPN_OTHERENABLEDCAPABILITIES = "OtherEnabledCapabilities";

//	A default VLAN ID for this port, i.e., all untagged frames are tagged by this VLAN ID. The 
//	range is 0 through 4095. Note: 0 is used to represent the default VLAN ID (1), because 
//	0 is accepted in the CIM unsigned integer field, whereas 1 is not. Management software 
//	is required to modify this property value back to 1, for display, where applicable.
	public static final String CPN_PVID = "PVID";
	
//	The type of PoE-powered device supported by this Port. This property is valid only when 
//	the PortType property is set to 4 (Remotely Powered) and 
//	either EnabledCapabilities is set to 6 (Power over Ethernet Support Enabled) or 7 
//	(Power over Ethernet and Signaling Support Enabled). The valid values are 
//	0 (Telephone), 1 (Personal Computer), 2 (Access Point), and 3 (Phone and Access Point).
	public static final String CPN_POEPOWERENTITYTYPE = "PoEPowerEntityType";
	
//	This property contains a VLAN ID bitmap for VLAN-based port access control. 
//	Following are the properties associated with port access control: 
//	AccessControlDefaultAction	 
//	AccessControlSetting	 
//	PortAccessControlKind  
//	Port Access Control can be set for data or management traffic domains, or both, through 
//	the PortAccessControlKind property. A VLAN ID or range of VLAN IDs, whose traffic 
//	can be dropped or forwarded, can be specified in the PortDisriminator property. All 
//	unspecified IDs are associated (by default) with the action specified in the 
//	AccessControlDefaultAction property. 
//	One extreme example of port access control is that all VLAN IDs are dropped, except 
//	for ID 4, which is forwarded for data traffic (AccessControlDefaultAction=Drop). 
//	In this case, the PortDiscriminator property is set to 4 
//	(AccessControlSetting=Forward, PortAccessControlKind=Data).
	public static final String CPN_PORTDISCRIMINATOR = "PortDiscriminator";
	
//	Sets the power state of the device to the state defined in the parameter list. The return value should 
//	be 0 if the request was successfully executed, 1 if the request is not supported, and some other value if 
//	any error occurred. In a subclass, the set of possible return codes could be specified, using a 
//	ValueMap qualifier on the method. The strings to which the ValueMap contents are 'translated' may also be 
//	specified in the subclass as a Values array qualifier.
	public static final String CMN_SETPOWERSTATE = "SetPowerState";
	/**
	 * PowerState and Time are the input parameter names of SetPowerState. The result follows the
	 * convention of 0 for success, 1 for not supported, and anything else for an error.
	 */
	public static final String CAN_SETPOWERSTATE_POWERSTATE = "PowerState";
	/**
	 * Time belongs only to SetPowerState among the methods declared in this class.
	 */
	public static final String CAN_SETPOWERSTATE_TIME = "Time";
	
//	Reset the Device. The return value should be 0 if the request was successfully executed, 1 if the request 
//	is not supported and some other value if an error occurred. In a subclass, the set of possible 
//	return codes could be specified, using a ValueMap qualifier on the method. The strings to which 
//	the ValueMap contents are 'translated' may also be specified in the subclass as a Values array qualifier.
	public static final String CMN_RESET = "Reset";
	
//	EnableDevice enables (Enabled=TRUE) or disables the device. A disabled device can not be used, until it is 
//	re-enabled. The return value should be 0 if the request was successfully executed, 1 if the request is not 
//	supported and some other value if any error occurred. In a subclass, the set of possible return codes 
//	could be specified, using a ValueMap qualifier on the method. The strings to which the ValueMap contents are 
//	'translated' may also be specified in the subclass as a Values array qualifier.
	public static final String CMN_ENABLEDEVICE = "EnableDevice";
	/**
	 * TRUE enables the port and any other value disables it. The port stays unusable until
	 * EnableDevice is called again with TRUE.
	 */
	public static final String CAN_ENABLEDEVICE_ENABLED = "Enabled";
	
//	The OnlineDevice method places the device in an online (Online=TRUE) or offline state. The return value 
//	should be 0 if the request was successfully executed, 1 if the request is not supported and some other value 
//	if an error occurred. In a subclass, the set of possible return codes could be specified, using a ValueMap 
//	qualifier on the method. The strings to which the ValueMap contents are 'translated' may also be specified 
//	in the subclass as a Values array qualifier.
	public static final String CMN_ONLINEDEVICE = "OnlineDevice";
	/**
	 * TRUE places the port online and FALSE takes it offline; the one method covers both
	 * directions.
	 */
	public static final String CAN_ONLINEDEVICE_ONLINE = "Online";
	
//	The QuiesceDevice method places the device in a quiesce (Quiesce=TRUE) or un-quiesced state. The return 
//	value should be 0 if the request was successfully executed, 1 if the request is not supported and some other 
//	value if an error occurred. In a subclass, the set of possible return codes could be specified, using a 
//	ValueMap qualifier on the method. The strings to which the ValueMap contents are 'translated' may also be 
//	specified in the subclass as a Values array qualifier.
	public static final String CMN_QUIESCEDEVICE = "QuiesceDevice";
	/**
	 * TRUE quiesces and FALSE un-quiesces. A result of 1 means the request is not supported, not
	 * that it failed.
	 */
	public static final String CAN_QUIESCEDEVICE_QUIESCE = "Quiesce";
	
//	Requests that the Device's current configuration parameters be saved, so that they can be reapplied in 
//	the future (via RestoreProperties). The new, saved property and configuration settings are placed in a 
//	new object - CIM_DeviceSettings. The ElementSettingData association is used to tie the setting data to 
//	the Device. And SAPAvailableForElement associates the settings to the ConfigurationCapabilities object 
//	that defines the parameter set being managed (via the PropertiesSupported property). The return value 
//	should be 0 if the request was successfully executed, 1 if the request is not supported and some other 
//	value if an error occurred. In a subclass, the set of possible return codes could be specified, using a 
//	ValueMap qualifier on the method. The strings to which the ValueMap contents are 'translated' may also 
//	be specified in the subclass as a Values array qualifier.
	public static final String CMN_SAVEPROPERTIES = "SaveProperties";
	
//	Reapplies a set of previously saved device configuration parameters. The parameters are specified via a 
//	StoredConfiguration object, referenced as an input parameter. The return value should be 0 if the request 
//	was successfully executed, 1 if the request is not supported and some other value if an error occurred. 
//	In a subclass, the set of possible return codes could be specified, using a ValueMap qualifier on the method. 
//	The strings to which the ValueMap contents are 'translated' may also be specified in the subclass as 
//	a Values array qualifier.
	public static final String CMN_RESTOREPROPERTIES = "RestoreProperties";
	
//	Requests the device to transition to a new state. The return value should be 0 if the request was successfully 
//	executed, 1 if the request is not supported and some other value if any error occurred. In a subclass, the 
//	set of possible return codes could be specified, using a ValueMap qualifier on the method. The strings to 
//	which the ValueMap contents are 'translated' may also be specified in the subclass as a Values array qualifier.
	public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";

//	Defines the desired state of the logical device.
	public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
	
//	Reference to a job (maybe null) for this operation. 
	public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
	
//	On input, the timeout period (interval) specifying how long the client should wait before returning control 
//	to the caller (i.e. this method should run synchronously). On output, the timeout period specifying how 
//	long the client should wait before checking to see if the operation has completed. The latter situation 
//	will occur if the state change cannot be executed immediately.
	public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
