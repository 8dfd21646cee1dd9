package com.selsario.wbem.schema.cim;

/**
 * Constants for the CIM_DiskDrive class and its properties, methods and method parameters. Values
 * are compile-time constants copied into the classes that use them, so changing one requires
 * recompiling those classes. Per the method comments below, a result of 0 means success, 1 means
 * not supported, and any other value means an error. A nonzero result therefore must not be read
 * as "not supported" alone.
 */
public class CIM_DiskDriveConstants extends CIM_MediaAccessDeviceConstants {
//	Capabilities and management of a disk drive. A disk drive provides nonvolatile
//	storage via rotating magnetic platters, or by using other, equivalent technology. A
//	disk drive is a single unit, as opposed to a disk system containing disk drives.
	
	public static final String CCN_NAME = "CIM_DiskDrive";
//	The type of Disk. Note that drives that cannot be characterized as 
//	'Floppy Disks', 'Tape Drives', 'Compact Disks', or 'Digital Versatile Disks' should 
//	be modeled using the CIM_DiskDrive, or a subclass thereof.
	public static final String CPN_DISKTYPE = "DiskType";
	
//	Used to describe the encryption algorithm associated with a disk drive.
	public static final String CPN_ENCRYPTION = "Encryption";
	
//	The physical form factor of this disk drive.
	public static final String CPN_FORMFACTOR = "FormFactor";
	
//	The bidirectional data rate (in kilobits per second) supported by 
//	the device.
	public static final String CPN_INTERCONNECTSPEED = "InterconnectSpeed";
	
//	The type of interconnect to the device.
	public static final String CPN_INTERCONNECTTYPE = "InterconnectType";
	
//	Used with the string, 'Other,' in the InterconnectType property to identify 
//	the interconnect protocol and data transfer modes, that a NIC or 
//	Disk Drive is capable of using.
	public static final String CPN_OTHERINTERCONNECTTYPE = "OtherInterconnectType";
	
//	The media speed of the drive in revolutions per minute (RPM). A value of 0 is undefined.
	public static final String CPN_RPM = "RPM";
	
//	Locks or unlocks the media (door) for the device, if lockable.
	public static final String CMN_LOCKMEDIA = "LockMedia";
	/**
	 * Lock is the only parameter name declared for LockMedia, and it applies only to devices whose
	 * media is lockable.
	 */
	public static final String CAN_LOCKMEDIA_LOCK = "Lock";
	
//	Sets the power state of the device to the state defined in the parameter list. The return 
//	value should be 0 if the request was successfully executed, 1 if the request is not supported, and
//	some other value if any error occurred. In a subclass, the set of possible return codes could be
//	specified, using a ValueMap qualifier on the method. The strings to which the ValueMap contents
//	are 'translated' may also be specified in the subclass as a Values array qualifier.
	public static final String CMN_SETPOWERSTATE = "SetPowerState";
	/**
	 * PowerState and Time form the parameter list of SetPowerState. They are sent as input
	 * argument names, so their spelling must match the method's parameters exactly.
	 */
	public static final String CAN_SETPOWERSTATE_POWERSTATE = "PowerState";
	/**
	 * Time goes with PowerState in the same SetPowerState call and is not a parameter of any other
	 * method in this class.
	 */
	public static final String CAN_SETPOWERSTATE_TIME = "Time";
	
//	Reset the Device. The return value should be 0 if the request was successfully executed, 1 if the request 
//	is not supported and some other value if an error occurred. In a subclass, the set of possible 
//	return codes could be specified, using a ValueMap qualifier on the method. The strings to which 
//	the ValueMap contents are 'translated' may also be specified in the subclass as a Values array 
//	qualifier.
	public static final String CMN_RESET = "Reset";

//	EnableDevice enables (Enabled=TRUE) or disables the device. A disabled device can not be used, until 
//	it is re-enabled. The return value should be 0 if the request was successfully executed, 1 if the 
//	request is not supported and some other value if any error occurred. In a subclass, the set of 
//	possible return codes could be specified, using a ValueMap qualifier on the method. The strings 
//	to which the ValueMap contents are 'translated' may also be specified in the subclass as a Values 
//	array qualifier.
	public static final String CMN_ENABLEDEVICE = "EnableDevice";
	/**
	 * TRUE enables the device and any other value disables it. A disabled device cannot be used
	 * until EnableDevice is called again with TRUE.
	 */
	public static final String CAN_ENABLEDEVICE_ENABLED = "Enabled";
	
//	The OnlineDevice method places the device in an online (Online=TRUE) or offline state. The return 
//	value should be 0 if the request was successfully executed, 1 if the request is not supported and some 
//	other value if an error occurred. In a subclass, the set of possible return codes could be specified, 
//	using a ValueMap qualifier on the method. The strings to which the ValueMap contents are 'translated' 
//	may also be specified in the subclass as a Values array qualifier.
	public static final String CMN_ONLINEDEVICE = "OnlineDevice";
	/**
	 * TRUE brings the device online and FALSE takes it offline; the one method handles both
	 * directions.
	 */
	public static final String CAN_ONLINEDEVICE_ONLINE = "Online";
	
//	The QuiesceDevice method places the device in a quiesce (Quiesce=TRUE) or un-quiesced state. The 
//	return value should be 0 if the request was successfully executed, 1 if the request is not 
//	supported and some other value if an error occurred. In a subclass, the set of possible return 
//	codes could be specified, using a ValueMap qualifier on the method. The strings to which the 
//	ValueMap contents are 'translated' may also be specified in the subclass as a Values array 
//	qualifier.
	public static final String CMN_QUIESCEDEVICE = "QuiesceDevice";
	/**
	 * TRUE quiesces the device and FALSE un-quiesces it. As with the other device methods, a
	 * result of 1 means the request is not supported, not that it failed.
	 */
	public static final String CAN_QUIESCEDEVICE_QUIESCE = "Quiesce";
	
//	Requests that the Device's current configuration parameters be saved, so that they can be 
//	reapplied in the future (via RestoreProperties). The new, saved property and configuration 
//	settings are placed in a new object - CIM_DeviceSettings. The ElementSettingData association 
//	is used to tie the setting data to the Device. And SAPAvailableForElement associates the 
//	settings to the ConfigurationCapabilities object that defines the parameter set being managed 
//	(via the PropertiesSupported property). The return value should be 0 if the request was 
//	successfully executed, 1 if the request is not supported and some other value if an error 
//	occurred. In a subclass, the set of possible return codes could be specified, using a 
//	ValueMap qualifier on the method. The strings to which the ValueMap contents are 'translated' 
//	may also be specified in the subclass as a Values array qualifier.
	public static final String CMN_SAVEPROPERTIES = "SaveProperties";

//	Reapplies a set of previously saved device configuration parameters. The parameters are 
//	specified via a StoredConfiguration object, referenced as an input parameter. The return 
//	value should be 0 if the request was successfully executed, 1 if the request is not 
//	supported and some other value if an error occurred. In a subclass, the set of possible 
//	return codes could be specified, using a ValueMap qualifier on the method. The strings to 
//	which the ValueMap contents are 'translated' may also be specified in the subclass as a 
//	Values array qualifier.
	public static final String CMN_RESTOREPROPERTIES = "RestoreProperties";
	
//	Requests the device to transition to a new state. The return value should be 0 if the request 
//	was successfully executed, 1 if the request is not supported and some other value if any error 
//	occurred. In a subclass, the set of possible return codes could be specified, using a 
//	ValueMap qualifier on the method. The strings to which the ValueMap contents are 'translated' 
//	may also be specified in the subclass as a Values array qualifier.
	public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";

//	Defines the desired state of the logical device.
	public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
	
// Reference to a job (maybe null) for this operation.
	public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
	
//	On input, the timeout period (interval) specifying how long the client should wait before 
//	returning control to the caller (i.e. this method should run synchronously). On output, 
//	the timeout period specifying how long the client should wait before checking to see if the 
//	operation has completed. The latter situation will occur if the state change cannot be 
//	executed immediately.
	public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
