package com.selsario.wbem.schema.cim;

/**
 * Constants for CIM_ExportedFileShareCapabilities. ProtocolVersions entries follow the order of
 * FileSharingProtocol. For example, protocols {2, 3} (NFS, CIFS/SMB) pair with versions such as
 * {"V3", "SMB 2.0"}, so reordering one array without the other mismatches them.
 */
public class CIM_ExportedFileShareCapabilitiesConstants extends CIM_CapabilitiesConstants {
	
	/**
	 * CCN_NAME hides any same-named field of CIM_CapabilitiesConstants, and the class named at the
	 * access decides which value is read.
	 */
	public static final String CCN_NAME = "CIM_ExportedFileShareCapabilities";

//array defines the file sharing protocol(s) supported. Valid values are:
//2 = NFS
//3 = CIFS/SMB
//4 = FTP
//5 = HTTP
//6 = SFTP
//7 = HTTPS
//8 = WebDAV
	public static final String CPN_FILESHARINGPROTOCOL = "FileSharingProtocol";
	
//	Array documents protocol versions for all FileSharingProtocols listed in 
//	the FileSharingProtocol property. It must be treated as a string array of the form 
//	X.Y and follow the same order as FileSharingProtocol.
//	Informative Strings for this property are:
//	Unknown
//	V2
//	V3
//	V4
//	V4.1
//	SMB 1.0/CIFS
//	SMB 2.0
//	SMB 2.1
	public static final String CPN_PROTOCOLVERSIONS = "ProtocolVersions";
	
//	SupportedProperties defines a list of properties that are supported by this file share. 
//	Valid values for the array are the same ones defined for the CapabilityMask property.
//	The properties that can be defined are:
//	Description of the file share
//	Transaction enabled
//	Don't notify of change
//	Read-only
//	List of file system objects
//	Port restrictions list
//	Long path size
//	Partial volume support
//	Alternate device supported
	public static final String CPN_SUPPORTEDPROPERTIES = "SupportedProperties";
	
//	An array of strings that provides information about what client side caching types are 
//	supported. The valid values for this property are 
//	FExEx -  File leases - Exclusive access (default for NFS)
//	FExSh -  File leases - Shared access
//	FSh - Locks - Exclusive file locking (default for SMB)
//	FExDRCSh - Locks - Shared file locking with client-side caching for 
//	reading  
//	FExDRCShW - Locks - Shared file locking with client-side caching for 
//	reading and writing  
//	OFL - Opportunistic file locks  
	public static final String CPN_CASUPPORTED = "CASupported";
	
//	Defines the desired goal for creating the new element.
	public static final String CMN_CREATEGOAL = "CreateGoal";
	
//	Reference to a job (maybe null) for this operation.
	public static final String CAN_CREATEGOAL_JOB = "Job";
	
//	The template goal from which the new goal should draw its settings.
	public static final String CAN_CREATEGOAL_TEMPLATEGOAL = "TemplateGoal";
	
// The created goal.
	public static final String CAN_CREATEGOAL_SUPPORTEDGOAL = "SupportedGoal";

//	Returns the capabilities for element names, such as the supported features,
//	the maximum name length and the name mask.
	public static final String CMN_GETELEMENTNAMECAPABILITIES = "GetElementNameCapabilities";
	/**
	 * SupportedFeatures, MaxElementNameLen and ElementNameMask carry what
	 * GetElementNameCapabilities returns: the supported features, the maximum name length and the
	 * name mask.
	 */
	public static final String CAN_GETELEMENTNAMECAPABILITIES_SUPPORTEDFEATURES = "SupportedFeatures";
	public static final String CAN_GETELEMENTNAMECAPABILITIES_MAXELEMENTNAMELEN = "MaxElementNameLen";
	public static final String CAN_GETELEMENTNAMECAPABILITIES_ELEMENTNAMEMASK = "ElementNameMask";

//	Documents what can be specified in a CreateOrModifyGoal operation. This parameter 
//	is an instance of CIM_SettingData.
	public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
	/**
	 * TemplateGoalSettings and SupportedGoalSettings mirror TemplateGoal and SupportedGoal of
	 * CreateGoal above. The comment on CreateGoalSettings describes the parameter as a
	 * CIM_SettingData instance.
	 */
	public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
	public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
