package com.selsario.wbem.schema.cim;

/**
 * Constants for CIM_ExportedFileShareSetting. FileSharingProtocol here is a single uint16 from 2
 * (NFS) to 8 (WebDAV). ProtocolVersions is an array kept in the same order as FileSharingProtocol,
 * so a setting for 3 (CIFS/SMB) might carry {"SMB 2.1"}.
 */
public class CIM_ExportedFileShareSettingConstants extends CIM_SettingDataConstants {
	
	/**
	 * Redeclaring CCN_NAME hides any same-named field of CIM_SettingDataConstants rather than
	 * overriding it.
	 */
	public static final String CCN_NAME = "CIM_ExportedFileShareSetting";
//	This property is a uint16 that documents the protocols supported by the 
//	ExportedFileShare. Valid values are:
//	2 = NFS
//	3 = CIFS/SMB
//	4 = FTP
//	5 = HTTP
//	6 = SFTP
//	7 = HTTPS
//	8 = WebDAV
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
	/**
	 * InitialEnabledState and OtherEnabledState have no descriptions here, and each value is the
	 * exact property name.
	 */
	public static final String CPN_INITIALENABLEDSTATE = "InitialEnabledState";
	public static final String CPN_OTHERENABLEDSTATE = "OtherEnabledState";
	/**
	 * DefaultReadWrite and DefaultExecute are separate from ExecuteSupport and RootAccess below.
	 * Per those comments, ExecuteSupport and RootAccess both default to false, and WritePolicy
	 * defaults to Automatic (3).
	 */
	public static final String CPN_DEFAULTREADWRITE = "DefaultReadWrite";
	public static final String CPN_DEFAULTEXECUTE = "DefaultExecute";
	
//	This property defines the ability of a client to execute the contents of the file share. 
//	Some management application modules treat this as a security setting assuring that the 
//	system can support executables that have been stored in a file system controlled by 
//	an external system. Other modules treat this as simply stating the desire of a 
//	client-side application to use executables known to be stored by the application 
//	in a private form, such as scripts tested and stored in a repository. The valid 
//	values of this property  are:
//	true -  The client has been setup to run executables
//	false - The default -- The client has been setup to disallow the execution of any 
//	content on this device.
	public static final String CPN_EXECUTESUPPORT = "ExecuteSupport";
	
//	If true, this property indicates that the default user is honored when a request is 
//	received. If the underlying file system is a POSIX file system, the numeric value 
//	is most likely mapped to a POSIX user ID.
//	true - the default (if no default user is set, this default has no effect)
//	false-
	public static final String CPN_DEFAULTUSERIDSUPPORTED = "DefaultUserIdSupported";
	
//	Indicates whether the client has 'root' like access into the file system. If this 
//	field is FALSE (the default) then the client prevented from creating files with 
//	Set-UID bits set and the requesting identity may be changed.
//	true
//	false (default)
	public static final String CPN_ROOTACCESS = "RootAccess";
	
//	Specifies the write policy for this share. When data is written to a client system, 
//	it may be cached. This property indicates if this caching is done in a 
//	client-initiated and the client will decide when the data is shipped over, or 
//	in a server-initiated mode, where the write is shipped immediately to the server. 
//	Valid values are:
//	Custom (2)
//	Automatic (3) - Default
//	None (4)
	public static final String CPN_WRITEPOLICY = "WritePolicy";
	
//	Array documenting access points (e.g., IP addresses) where this file system can 
//	be found by clients.
	public static final String CPN_ACCESSPOINTS = "AccessPoints";
	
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
}
