package com.selsario.wbem.schema.cim;

/**
 * Constants for the CIM_DiskDriveView class. Its property names carry prefixes such as SE, DD, PP
 * and SI as part of the name itself. A value like "SEBlockSize" must be used whole, never as
 * "BlockSize".
 */
public class CIM_DiskDriveViewConstants extends CIM_LogicalDeviceViewConstants {
//	Capabilities and management of a disk drive. A disk drive provides nonvolatile
//	storage via rotating magnetic platters, or by using other, equivalent technology. A
//	disk drive is a single unit, as opposed to a disk system containing disk drives.
	
	public static final String CCN_NAME = "CIM_DiskDriveView";
	/**
	 * The names from here through CPN_DDDEVICEID have no descriptions. Each value is exactly the
	 * property name, and Java string comparison on it is case-sensitive.
	 */
	public static final String CPN_SESYSTEMCREATIONCLASSNAME = "SESystemCreationClassName";
	public static final String CPN_SESYSTEMNAME = "SESystemName";
	public static final String CPN_SECREATIONCLASSNAME = "SECreationClassName";
	public static final String CPN_SEDEVICEID = "SEDeviceID";
	public static final String CPN_SEBLOCKSIZE = "SEBlockSize";
	public static final String CPN_SENUMBEROFBLOCKS = "SENumberOfBlocks";
	public static final String CPN_SECONSUMABLEBLOCKS = "SEConsumableBlocks";
	public static final String CPN_SEEXTENTSTATUS = "SEExtentStatus";
	public static final String CPN_SEOPERATIONALSTATUS = "SEOperationalStatus";
	public static final String CPN_DDSYSTEMCREATIONCLASSNAME = "DDSystemCreationClassName";
	public static final String CPN_DDSYSTEMNAME = "DDSystemName";
	public static final String CPN_DDCREATIONCLASSNAME = "DDCreationClassName";
	public static final String CPN_DDDEVICEID = "DDDeviceID";
	
//	A user-friendly name.
	public static final String CPN_DDNAME = "DDName";
	
	/**
	 * DDOperationalStatus and SEOperationalStatus are separate properties with separate names, and
	 * reading one never yields the other.
	 */
	public static final String CPN_DDOPERATIONALSTATUS = "DDOperationalStatus";
	public static final String CPN_PPCREATIONCLASSNAME = "PPCreationClassName";
	public static final String CPN_PPTAG = "PPTag";
	public static final String CPN_PPMANUFACTURER = "PPManufacturer";
	public static final String CPN_PPMODEL = "PPModel";
	/**
	 * SIVersionString sits beside SIMajorVersion, SIMinorVersion and SIRevisionNumber below, and
	 * each is fetched under its own name.
	 */
	public static final String CPN_SIINSTANCEID = "SIInstanceID";
	public static final String CPN_SIVERSIONSTRING = "SIVersionString";
	public static final String CPN_DDLOCATIONINDICATOR = "DDLocationIndicator";
	
//	A manufacturer-allocated number used to identify the Physical Element.
	public static final String CPN_PPSERIALNUMBER = "PPSerialNumber";
	
//	The end-user visible part number of the Physical Element.
	public static final String CPN_PPPARTNUMBER = "PPPartNumber";
	
//	The organisation that manufactured this software.
	public static final String CPN_SIMANUFACTURER = "SIManufacturer";
	
//	A manufacturer-defined number for a build of software.
	public static final String CPN_SIBUILDNUMBER = "SIBuildNumber";
	
//	The major version.
	public static final String CPN_SIMAJORVERSION = "SIMajorVersion";
	
//	The revision number.
	public static final String CPN_SIREVISIONNUMBER = "SIRevisionNumber";
	
//	The minor version.
	public static final String CPN_SIMINORVERSION = "SIMinorVersion";
	
//	The type of disk. Note that drives that cannot be characterized as 'Floppy
//	Disks', 'Tape Drives', 'Compact Disks', or 'Digital Versatile Disks' should be modeled
//	using the CIM_DiskDrive, or a subclass thereof.
	public static final String CPN_DDDISKTYPE = "DDDiskType";
		
//	Used to describe the encryption algorithm associated with a disk drive.
	public static final String CPN_DDENCRYPTION = "DDEncryption";
	
//	The physical form factor of this disk drive.
	public static final String CPN_DDFORMFACTOR = "DDFormFactor";
	
//	The type of protocol port.
	public static final String CPN_LPPORTTYPE = "LPPortType";
}
