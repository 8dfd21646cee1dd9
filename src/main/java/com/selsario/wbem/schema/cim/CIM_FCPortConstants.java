package com.selsario.wbem.schema.cim;

/**
 * Constants for CIM_FCPort. SupportedCOS and ActiveCOS are bitmasks built by OR-ing the class
 * flags listed below. A port supporting Class 2 and Class 3 reports 0x01000000 | 0x00100000 =
 * 0x01100000. DetailedPortState may hold several values at once, for example {3, 5} for a port
 * that is powered up and has a port defined by another adapter plugged into it. Method results
 * follow the convention of 0 for success, 1 for not supported, and anything else for an error.
 */
public class CIM_FCPortConstants extends CIM_NetworkPortConstants {
//	Conceptually represents the end point of a fibre channel communications facility.
//	An instance of CIM_FCPort represents a single unit; not a type of port
//	(e.g. E_Port) or the complete interconnection of all ports.
	
	public static final String CCN_NAME = "CIM_FCPort";
	
//	Fibre Channel port type
	public static final String CPN_PORTTYPE = "PortType";
	
//	Bitmask that defines the classes of service that this controller supports. This operand 
//	is composed of one or more of the following flags:
//	0x10000000 Class 1
//	0x01000000 Class 2
//	0x00100000 Class 3
//	0x00010000 Class 4
//	0x00001000 Class 5
//	0x00000100 Class 6
//	0x00000010 Class F
	public static final String CPN_SUPPORTEDCOS = "SupportedCOS";
	
//	Bitmask that defines the classes of service that this controller is currently using. 
	public static final String CPN_ACTIVECOS = "ActiveCOS";
	
//	Array defines the set of FC-4 protocol types that are supported. Integers defined are:
//	IP/FC(2)  
//	SNA/FC (3)  
//	HIPPI-FP (4)  
//	Reserved type (5)  
//	SP/FC(6)  
//	SBCCS/FC(7)  
//	FC-AL-2 (8)  
//	iSCSI (9)  
//	Reserved type 0xA-0x11  
//	FCP-2 (0x12)  
//	FCP-3 (0x13)  
//	FCP-4 (0x14)  
//	Reserved type 0x15-0xFF  
	public static final String CPN_SUPPORTEDFC4TYPES = "SupportedFC4Types";
	
//	Defines the protocol types that are currently active on this interface.
//	Values defined here are valid values of the SupportedFC4Types property.
	public static final String CPN_ACTIVEFC4TYPES = "ActiveFC4Types";
	
//	The status of this interface. Multiple values can be specified to define
//	the status of the UnitPort. For example, the UnitPort can be both powered
//	up (value=3) and have a port defined by another adapter plug to it 
//	(Value=5).
	public static final String CPN_DETAILEDPORTSTATE = "DetailedPortState";
	
	/**
	 * DomainPortNumber and LogicalModulePortNumber have no descriptions here and are distinct from
	 * PortNumber. Each is read only under its own exact name.
	 */
	public static final String CPN_DOMAINPORTNUMBER = "DomainPortNumber";
	public static final String CPN_LOGICALMODULEPORTNUMBER = "LogicalModulePortNumber";
	
//	This specifies the availability and status of the device.
	public static final String CPN_PORTAVAILABILITY = "PortAvailability";
	
//	This property specifies the port type that uniquely identifies 
//	this port, using the same values as PortType, but only one value 
//	is allowed. 
	public static final String CPN_PORTDISCRIMINATOR = "PortDiscriminator";
	
//	The port number.
	public static final String CPN_PORTNUMBER = "PortNumber";

//	The Decommission method prepares the FCPort for administrative 
//	actions by taking the component offline and allowing the administrator 
//	to perform diagnostics prior to re-initializing the unit port.
//	Force - Boolean where true forces the action and false does a gentle 
//			request that may fail if the component is actively servicing 
//			other network traffic.
	public static final String CMN_DECOMMISSION = "Decommission";
	/**
	 * Force true forces Decommission, while false is a gentle request that can fail while the port
	 * is servicing other traffic. In that case the Messages parameter describes the error.
	 */
	public static final String CAN_DECOMMISSION_FORCE = "Force";
	
//	The Decommission method prepares the FCPort for administrative 
//	actions by taking the component offline and allowing the 
//	administrator to perform diagnostics prior to re-initializing the 
//	unit port.
//	Force - Boolean where true forces the action and false does a gentle 
//	request that may fail if the component is actively servicing other 
//	network traffic.  
//	Messages - Messages that describe the error condition if the action fails.
	public static final String CAN_DECOMMISSION_MESSAGES = "Messages";
	
//	Restores the unit port to operation and places it online.
	public static final String CMN_RECOMMISSION = "Recommission";
	/**
	 * This value equals CAN_DECOMMISSION_MESSAGES, so the string alone does not say which method
	 * it belongs to. Keep it paired with the method name.
	 */
	public static final String CAN_RECOMMISSION_MESSAGES = "Messages";
	
//	Sets the power state of the device to the state defined in 
//	the parameter list. The return value should be 0 if the request 
//	was successfully executed, 1 if the request is not supported, 
//	and some other value if any error occurred. In a subclass, the 
//	set of possible return codes could be specified, using a 
//	ValueMap qualifier on the method. The strings to which the ValueMap 
//	contents are 'translated' may also be specified in the subclass 
//	as a Values array qualifier.
	public static final String CMN_SETPOWERSTATE = "SetPowerState";
	/**
	 * PowerState and Time are the input parameter names of SetPowerState and must be spelled
	 * exactly as the method declares them.
	 */
	public static final String CAN_SETPOWERSTATE_POWERSTATE = "PowerState";
	/**
	 * Time is used only with SetPowerState among the methods in this class.
	 */
	public static final String CAN_SETPOWERSTATE_TIME = "Time";
	
//	Reset the Device. The return value should be 0 if the request 
//	was successfully executed, 1 if the request is not supported and 
//	some other value if an error occurred. In a subclass, the set 
//	of possible return codes could be specified, using a ValueMap 
//	qualifier on the method. The strings to which the ValueMap contents 
//	are 'translated' may also be specified in the subclass as a 
//	Values array qualifier.
	public static final String CMN_RESET = "Reset";
	
//	EnableDevice enables (Enabled=TRUE) or disables the device. A disabled 
//	device can not be used, until it is re-enabled. The return value should 
//	be 0 if the request was successfully executed, 1 if the request is 
//	not supported and some other value if any error occurred. In a subclass, 
//	the set of possible return codes could be specified, using a ValueMap 
//	qualifier on the method. The strings to which the ValueMap contents 
//	are 'translated' may also be specified in the subclass as a Values 
//	array qualifier.
	public static final String CMN_ENABLEDEVICE = "EnableDevice";
	/**
	 * TRUE enables the port and any other value disables it until EnableDevice is called again
	 * with TRUE.
	 */
	public static final String CAN_ENABLEDEVICE_ENABLED = "Enabled";
	
//	The OnlineDevice method places the device in an online (Online=TRUE) 
//	or offline state. The return value should be 0 if the request was 
//	successfully executed, 1 if the request is not supported and some 
//	other value if an error occurred. In a subclass, the set of possible 
//	return codes could be specified, using a ValueMap qualifier on the 
//	method. The strings to which the ValueMap contents are 'translated' 
//	may also be specified in the subclass as a Values array qualifier.
	public static final String CMN_ONLINEDEVICE = "OnlineDevice";
	/**
	 * TRUE places the port online and FALSE takes it offline. Recommission is the separate method
	 * that restores a decommissioned port.
	 */
	public static final String CAN_ONLINEDEVICE_ONLINE = "Online";
	
//	The QuiesceDevice method places the device in a quiesce (Quiesce=TRUE) 
//	or un-quiesced state. The return value should be 0 if the request 
//	was successfully executed, 1 if the request is not supported and 
//	some other value if an error occurred. In a subclass, the set of 
//	possible return codes could be specified, using a ValueMap qualifier 
//	on the method. The strings to which the ValueMap contents are 
//	'translated' may also be specified in the subclass as a Values 
//	array qualifier.
	public static final String CMN_QUIESCEDEVICE = "QuiesceDevice";
	/**
	 * TRUE quiesces and FALSE un-quiesces. A result of 1 means not supported, and any other
	 * nonzero value means an error.
	 */
	public static final String CAN_QUIESCEDEVICE_QUIESCE = "Quiesce";
	
//	Requests that the Device's current configuration parameters be saved, 
//	so that they can be reapplied in the future (via RestoreProperties). 
//	The new, saved property and configuration settings are placed in 
//	a new object - CIM_DeviceSettings. The ElementSettingData association 
//	is used to tie the setting data to the Device. And SAPAvailableForElement 
//	associates the settings to the ConfigurationCapabilities object 
//	that defines the parameter set being managed (via the PropertiesSupported 
//	property). The return value should be 0 if the request was successfully 
//	executed, 1 if the request is not supported and some other value 
//	if an error occurred. In a subclass, the set of possible return 
//	codes could be specified, using a ValueMap qualifier on the method. 
//	The strings to which the ValueMap contents are 'translated' may 
//	also be specified in the subclass as a Values array qualifier.
	public static final String CMN_SAVEPROPERTIES = "SaveProperties";
	
//	Reapplies a set of previously saved device configuration parameters. 
//	The parameters are specified via a StoredConfiguration object, 
//	referenced as an input parameter. The return value should be 0 
//	if the request was successfully executed, 1 if the request is 
//	not supported and some other value if an error occurred. In a 
//	subclass, the set of possible return codes could be specified, 
//	using a ValueMap qualifier on the method. The strings to which 
//	the ValueMap contents are 'translated' may also be specified in 
//	the subclass as a Values array qualifier.
	public static final String CMN_RESTOREPROPERTIES = "RestoreProperties";
	
//	Requests the device to transition to a new state. The return value 
//	should be 0 if the request was successfully executed, 1 if the 
//	request is not supported and some other value if any error occurred. 
//	In a subclass, the set of possible return codes could be specified, 
//	using a ValueMap qualifier on the method. The strings to which 
//	the ValueMap contents are 'translated' may also be specified in 
//	the subclass as a Values array qualifier.
	public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";

//	Defines the desired state of the logical device.
	public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
	
//	Reference to a job (maybe null) for this operation. 
	public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
	
//	On input, the timeout period (interval) specifying how long the 
//	client should wait before returning control to the caller (i.e. 
//	this method should run synchronously). On output, the timeout 
//	period specifying how long the client should wait before checking 
//	to see if the operation has completed. The latter situation will 
//	occur if the state change cannot be executed immediately.
	public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
