package com.selsario.wbem.schema.cim;

/**
 * Constants for CIM_FileExportCapabilities. FileSharingProtocol and ProtocolVersions are parallel
 * arrays, so {2, 3} with {"V4", "SMB 2.0"} means NFS V4 and CIFS/SMB 2.0.
 */
public class CIM_FileExportCapabilitiesConstants extends CIM_CapabilitiesConstants {
//Describes the capabilities of a file exporting service.
	public static final String CCN_NAME = "CIM_FileExportCapabilities";
	
//array defines the file sharing protocol(s) supported. Valid values are:
//2 = NFS
//3 = CIFS/SMB
//4 = FTP
//5 = HTTP
//6 = SFTP
//7 = HTTPS
//8 = WebDAV
	public static final String CPN_FILESHARINGPROTOCOL = "FileSharingProtocol";
	
//Array documents protocol versions for all FileSharingProtocols listed in 
//the FileSharingProtocol property. It must be treated as a string array of the form 
//X.Y and follow the same order as FileSharingProtocol.
//Informative Strings for this property are:
//Unknown
//V2
//V3
//V4
//V4.1
//SMB 1.0/CIFS
//SMB 2.0
//SMB 2.1
	public static final String CPN_PROTOCOLVERSIONS = "ProtocolVersions";
	
//	The file exporting service supported synchronous methods.
	public static final String CPN_SUPPORTEDSYNCHRONOUSMETHODS = "SupportedSynchronousMethods";
	
//	The file exporting service supported asynchronous methods.
	public static final String CPN_SUPPORTEDASYNCHRONOUSMETHODS = "SupportedAsynchronousMethods";
	/**
	 * These five names have no descriptions here. Each value is the exact property, method or
	 * parameter name, and TemplateGoalSettings and SupportedGoalSettings belong to
	 * CreateGoalSettings.
	 */
	public static final String CPN_INITIALENABLEDSTATE = "InitialEnabledState";
	public static final String CPN_CASUPPORTED = "CASupported";
	public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
	public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
	public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
