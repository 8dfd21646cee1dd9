/*
 * Turns a Disk and its pool into the values of an SMI-S disk record. Most helpers map disk fields
 * such as use type, disk type and the pool's read-only flag to SMIConst enum members and return
 * their ordinals, so the enum declaration order is the value that callers receive.
 * generateSMISDisk_V1_0 creates the record and looks up one cached RedundantPool for the disk's
 * pool. It passes that object to the consumable-block, redundancy, fault-tolerance and
 * extent-status helpers, so they all work from the same pool. Several helpers return the same
 * value for every disk: health OK, operational status OK, encryption NotSupported, availability
 * RunningFullPower and a fixed capability list.
 */
package com.selsario.smi.library;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.service.SMISZebiService;
import com.selsario.smi.servlet.ISMIService;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class DiskLibrary {

	/**
	 * Always puts "SNIA:DiskDrive" first, then at most one role tag chosen by use type, then
	 * "SNIA:Imported" for remote disks and "<schema>:JbodDisk" when the chassis id is white. For
	 * example, a remote data disk with a blank chassis id and schema "X" gives [SNIA:DiskDrive,
	 * X:DataDisk, SNIA:Imported, X:JbodDisk].
	 */
	public static String [] getDiskExtentDiscriminatorsSmi(Disk disk, String schemaName) {
		
		ArrayList<String> descriminatorList = new ArrayList<String> ();
		String useType = disk.getUseType ();
		
		descriminatorList.add ("SNIA:DiskDrive");
		// The later branches call compareTo on useType, so a disk that has a pool must also have a
		// non-null use type.
		if ( StringUtils.isEmpty(useType) && null == disk.getPool() ) {
			descriminatorList.add ("SNIA:Intermediate");
		} else if ( 0 == useType.compareTo (Disk.USETYPE_DATA ) ) {
			String tag = String.format("%s:DataDisk", schemaName);
			descriminatorList.add ( tag );						
		} else if ( 0 == useType.compareTo ( Disk.USETYPE_SPARE ) ) {
			descriminatorList.add ("SNIA:Spare");						
		} else if ((0 == useType.compareTo ( Disk.USETYPE_RW )) || 
			(0 == useType.compareTo ( Disk.USETYPE_SYSTEM )) ||
			(0 == useType.compareTo ( Disk.USETYPE_LOG )) ||
			(0 == useType.compareTo ( Disk.USETYPE_META )) ||
			(0 == useType.compareTo ( Disk.USETYPE_CACHE )) 
			) {
			// A use type outside the listed ones adds no role tag.
			descriminatorList.add ("SNIA:Reserved");						
		}
		
		if ( disk.isRemote ()) {
			descriminatorList.add ("SNIA:Imported");
		}
		
		if ( StringUtil.isWhite(disk.getChassisId())) {
			String tag = String.format("%s:JbodDisk", schemaName);
			descriminatorList.add ( tag );
		}
		
		String [] descriminatorArray = new String [ descriminatorList.size ()];
		return descriminatorList.toArray ( descriminatorArray );		
	}

	
	/**
	 * Access starts as ReadWriteable and is narrowed by disk type: a read SSD becomes Readable and
	 * a write SSD becomes Writeable. A pool whose read-only flag equals "on", in any case, then
	 * overrides both to Readable.
	 */
	public static int getDiskAccessSmi(Disk disk) {
		SMIConst.Access diskAccess = SMIConst.Access.ReadWriteable;
		String diskType = disk.getDiskType ();
		if ( null != diskType ) {
			if ( 0 == diskType.compareTo ( Disk.TYPE_READ_SSD ))
				diskAccess = SMIConst.Access.Readable;
			if ( 0 == diskType.compareTo ( Disk.TYPE_WRITE_SSD ))
				diskAccess = SMIConst.Access.Writeable;
		}

		Pool pool = disk.getPool ();
		String readOnly = "off";
		if ( null != pool ) {
			readOnly = pool.getReadonly (); 
			if ( !StringUtils.isEmpty ( readOnly ) && 0 == readOnly.compareToIgnoreCase ( "on" )) {
				diskAccess = SMIConst.Access.Readable;
			}
		}
		
		return diskAccess.ordinal();
	}


	/**
	 * Without a redundant pool, or when its pool or redundancy type is invalid, every raw block
	 * counts as consumable. Otherwise RedundantPool derives the usable count from the redundancy
	 * type, the disks per group and the raw block count.
	 */
	public static Long getDiskConsumableBlocksSmi (Disk disk, RedundantPool redundantPoolGeneric ) {
		long consumableBlocks = disk.getBlockCount();
		
		if ( null != redundantPoolGeneric ) {
			Pool pool = redundantPoolGeneric.getPool();;
			if (StoragePoolLibrary.isValidPool(pool) && redundantPoolGeneric.isValidRedundancyType()) {
				consumableBlocks = RedundantPool.getConsumeableBlocks (redundantPoolGeneric.getRedundancyType(), 
						redundantPoolGeneric.getDisksPerGroup(), disk.getBlockCount());
			} 
		}
		
		return consumableBlocks;		
	}

	
	private Long getDiskExtentStripeLengthSmi ( Disk disk ) {
		return null;
	}


	/**
	 * The data and spare tests run before the empty/no-pool test, so a data or spare disk without
	 * a pool still reports contributor or sparing; a spare with no pool gives ReservedForSparing.
	 * compareTo runs first, so useType must be non-null.
	 */
	public static int getDiskUsageSmi (Disk disk ) {
		// This starting value is replaced on every branch below.
		SMIConst.StorageUsage usage = SMIConst.StorageUsage.InUseUnrestrictedPoolContributor;
		String useType = disk.getUseType ();
		
		if ( 0 == useType.compareTo ( Disk.USETYPE_DATA ) ) {
			usage = SMIConst.StorageUsage.InUseUnrestrictedPoolContributor;						
		} else if ( 0 == useType.compareTo ( Disk.USETYPE_SPARE ) ) {
			usage = SMIConst.StorageUsage.ReservedForSparing;						
		} else if ( StringUtils.isEmpty(useType) || null == disk.getPool ()) {
			usage = SMIConst.StorageUsage.Unrestricted;
		} else if ((0 == useType.compareTo ( Disk.USETYPE_RW )) || 
			(0 == useType.compareTo ( Disk.USETYPE_SYSTEM )) ||
			(0 == useType.compareTo ( Disk.USETYPE_LOG )) ||
			(0 == useType.compareTo ( Disk.USETYPE_META )) ||
			(0 == useType.compareTo ( Disk.USETYPE_CACHE )) 
			) {
			usage = SMIConst.StorageUsage.ReservedForServer;						
		} else {
			usage = SMIConst.StorageUsage.Other;
		}
		
		return usage.ordinal ();
	}
	
	
	private SMIConst.NameFormat getDiskNameFormatEnum (Disk disk ) {
		return SMIConst.NameFormat.Other;
	}

	private int getDiskNameFormatSmi (Disk disk ) {
		return getDiskNameFormatEnum ( disk ).ordinal();
	}

	private SMIConst.NameNamespace getDiskNameSpaceEnum (Disk disk ) {
		return SMIConst.NameNamespace.Other;
	}

	private int getDiskNameSpaceSmi (Disk disk ) {
		return getDiskNameSpaceEnum ( disk ).ordinal();
	}

	/**
	 * The copy count comes from the redundant pool's pool when a redundant pool is given, and
	 * otherwise from the disk's own pool. If neither pool is available, the count stays 1.
	 */
	public static int getDiskDataRedundancySmi (Disk disk, RedundantPool redundantPoolGeneric) {
		int copyCount = 1;
		Pool pool = disk.getPool ();
		if ( null != redundantPoolGeneric ) {
			// This replaces the disk's pool even when getPool returns null, in which case the
			// count stays 1.
			pool = redundantPoolGeneric.getPool ();
		}
		
		if ( null != pool ) {
			String redundancyType = pool.getRedundancyType();
			copyCount = RedundantPool.getRedundancyCopyCount(redundancyType);
		}
		
		return copyCount;
	}

	/**
	 * System, meta and data disks always count as redundancy-based, and spares never do. Any other
	 * use type counts only if the package fault tolerance is positive.
	 */
	public static boolean getDiskIsBasedOnUnderlyingRedundancySmi (Disk disk, RedundantPool redundantPoolGeneric) {
		boolean redundancyBased = false;
		String useType = disk.getUseType ();
		if ( 0 == useType.compareTo ( Disk.USETYPE_SYSTEM ) ||
			 0 == useType.compareTo ( Disk.USETYPE_META ) ||
			 0 == useType.compareTo ( Disk.USETYPE_DATA )) {
			redundancyBased = true;
		} else if ( 0 == useType.compareTo ( Disk.USETYPE_SPARE ) ) {
			redundancyBased = false;
		} else if ( getDiskPackageRedundancyFaultToleranceSmi (disk, redundantPoolGeneric) > 0 ) {
			redundancyBased = true;
		} else {
			redundancyBased = false;						
		}
		
		return redundancyBased;
	}

	/**
	 * The redundant pool is consulted only when the disk has its own pool, so a disk without a
	 * pool reports 0. In that case redundantPoolGeneric must be non-null, and it supplies both the
	 * redundancy type and the spare count.
	 */
	public static int getDiskPackageRedundancyFaultToleranceSmi (Disk disk, RedundantPool redundantPoolGeneric) {
		int faultTolerance = 0;
		int spareDiskCount = 0;
		
		Pool pool = disk.getPool ();
		if ( null != pool ) {
			pool = redundantPoolGeneric.getPool ();
			spareDiskCount = redundantPoolGeneric.getSpareDiskCount();
		}
		
		if ( null != pool ) {
			String redundancyType = pool.getRedundancyType();
			faultTolerance = RedundantPool.getRaidFaultTolerance (redundancyType, spareDiskCount);
		}
		
		return faultTolerance;
	}

	
	private static SMIConst.HealthState getDiskHealthStateEnum ( Disk disk ) {
		return SMIConst.HealthState.OK;
	}

	private static int getDiskHealthStateSmi ( Disk disk ) {
		return getDiskHealthStateEnum ( disk ).ordinal();
	}

	
	/**
	 * The flags come from independent tests, not an else chain. The list holds at most one role
	 * flag, exactly one of Imported or Exported, and ProtectionDisabled when the disk is not
	 * redundancy-based. A local spare gives [SpareInUse, Exported, ProtectionDisabled], because
	 * spares are never redundancy-based.
	 */
	public static SMIConst.ExtentStatus [] getDiskExtentStatusSmiEnum ( Disk disk, RedundantPool redundantPoolGeneric ) {
		ArrayList<SMIConst.ExtentStatus> statusList = new ArrayList<SMIConst.ExtentStatus> ();
		
		String useType = disk.getUseType ();

		if ( 0 == useType.compareTo ( Disk.USETYPE_DATA ) ) {
			statusList.add ( SMIConst.ExtentStatus.InBandAccessGranted );						
		} 
		
		if ( 0 == useType.compareTo ( Disk.USETYPE_SPARE ) ) {
			statusList.add ( SMIConst.ExtentStatus.SpareInUse );
		}
		
		if ((0 == useType.compareTo ( Disk.USETYPE_RW )) || 
			(0 == useType.compareTo ( Disk.USETYPE_SYSTEM )) ||
			(0 == useType.compareTo ( Disk.USETYPE_LOG )) ||
			(0 == useType.compareTo ( Disk.USETYPE_META )) ||
			(0 == useType.compareTo ( Disk.USETYPE_CACHE )) 
			) {
			statusList.add ( SMIConst.ExtentStatus.Other );						
		}
		
		
		if ( disk.isRemote()) {
			statusList.add( SMIConst.ExtentStatus.Imported );
		} else {
			statusList.add( SMIConst.ExtentStatus.Exported );
		}
		
		boolean baseOnUnderlyingRedundancy = getDiskIsBasedOnUnderlyingRedundancySmi (disk, redundantPoolGeneric);
		if ( false == baseOnUnderlyingRedundancy ) {
			statusList.add( SMIConst.ExtentStatus.ProtectionDisabled );
		}
		
		SMIConst.ExtentStatus [] statusArray = new SMIConst.ExtentStatus [ statusList.size ()];
		return statusList.toArray ( statusArray );		
	}

	/**
	 * Keeps the order of the enum array while converting each entry to its ordinal.
	 */
	public static int [] getDiskExtentStatusSmi (Disk disk, RedundantPool redundantPoolGeneric) {
		SMIConst.ExtentStatus [] statusEnums = getDiskExtentStatusSmiEnum (disk, redundantPoolGeneric );
		int [] statusInts = new int [statusEnums.length];
		for ( int i=0; i<statusEnums.length; i++ ) {
			statusInts[i] = statusEnums[i].ordinal ();
		}
		return statusInts;
	}

	private static SMIConst.OperationalStatus [] getDiskOperationalStatusSmiEnum ( Disk disk ) {
		SMIConst.OperationalStatus opStatus = SMIConst.OperationalStatus.OK;
	
		SMIConst.OperationalStatus [] opStatusList = new SMIConst.OperationalStatus [1];
		opStatusList[0] = opStatus;		
		return opStatusList;		
	}

	/**
	 * Yields a one-element array holding the ordinal of OK.
	 */
	public static int [] getDiskOperationalStatusSmi ( Disk disk ) {
		SMIConst.OperationalStatus [] statusEnums = getDiskOperationalStatusSmiEnum ( disk );
		int [] opStatusInts = new int [statusEnums.length];
		for ( int i=0; i<statusEnums.length; i++ ) {
			opStatusInts[i] = statusEnums[i].ordinal ();
		}
		return opStatusInts;
	}
	
	private static SMIConst.Encryption getDiskEncryptionEnum ( Disk disk ) {
		return SMIConst.Encryption.NotSupported;		
	}

	public static int getDiskEncryptionSmi ( Disk disk ) {
		return getDiskEncryptionEnum ( disk ).ordinal();
	}

	private static SMIConst.Availability getDiskAvailabilityEnum ( Disk disk ) {
		return SMIConst.Availability.RunningFullPower;
	}
	
	public static int getDiskAvailabilitySmi ( Disk disk ) {
		return getDiskAvailabilityEnum ( disk ).ordinal ();
	}

	private static SMIConst.DiskCapabilities [] getDiskCapabilitiesEnum ( Disk disk ) {
		
		SMIConst.DiskCapabilities [] caps = { 
				SMIConst.DiskCapabilities.RandomAccess, 
				SMIConst.DiskCapabilities.SupportsWriting, 
				SMIConst.DiskCapabilities.SMARTNotification, 
				SMIConst.DiskCapabilities.SupportsDualSidedMedia, 
				SMIConst.DiskCapabilities.PredismountEjectNotRequired
		};
		
		return caps;		
	}

	/**
	 * Returns the ordinals of the fixed five-entry capability list, in list order.
	 */
	public static int [] getDiskCapabilitiesSmi ( Disk disk ) {
		SMIConst.DiskCapabilities [] caps = getDiskCapabilitiesEnum ( disk );
		int [] capInts = new int [caps.length];
		
		if ( null != capInts && null != caps ) {
			for ( int i=0; i<caps.length; i++ ) {
				capInts[i] = caps[i].ordinal ();
			}
		} else {
			return null;
		}
		return capInts;
	}

	/**
	 * Solid-state disks report 0 RPM. Any other type, Unknown included, defaults to 10000 unless
	 * the disk reports a positive RPM. The logic matches getDiskRPMSmi, but this returns a
	 * primitive long.
	 */
	public static long getSmiRPM (Disk disk) {
		long rpm = 0;

		switch (getDiskTypeSmi (disk )) {
		case SolidState			: rpm = 0; break;
		default :
			rpm = 10000;
			if ( disk.getDiskRPM() > 0 ) {
				rpm = disk.getDiskRPM();
			}
			break;
		}
		
		return rpm;
	}
	
	/**
	 * Disks in the system pool yield null and get no record. The pool name passed to the
	 * constructor comes from the disk's own pool, or is "" when the disk has none.
	 */
	public static ISMIService.SMISDisk_V1_0 generateSMISDisk_V1_0 (Disk disk, String arrayScope, String controllerScope, String schemaName, 
		SMISZebiService smisZebiService, ClusterService clusterService, PoolService poolService, Logger logger) {
		
		if ( StoragePoolLibrary.isDiskInSystemPool (disk)) {
			return null;
		}
		
		ISMIService.SMISDisk_V1_0 smisDisk = new ISMIService.SMISDisk_V1_0 (
				SMIConst.MethodStatus.CompletedOK.getValue(),
				arrayScope,
				controllerScope,
				disk.getName(),
				((disk.getPool() != null) ? disk.getPool().getPoolName() : "")				
				);

		// The cached redundant pool is looked up once here and shared by the consumable-block,
		// redundancy, status and fault-tolerance helpers below.
		RedundantPool redundantPoolGeneric = RedundantPool.getCachedRedundantPool ( disk.getPool (), poolService, SmiLibrary.redundantPoolGenericCache, null );
		Pool pool = redundantPoolGeneric.getPool ();
		String poolName = "";
		if (StoragePoolLibrary.isValidPool(pool)) {
			poolName = pool.getPoolName ();
		}

		smisDisk.access 				= getDiskAccessSmi ( disk );
		smisDisk.blockSize 				= disk.getBlockSize ();
		smisDisk.consumableBlocks		= getDiskConsumableBlocksSmi ( disk, redundantPoolGeneric );
		smisDisk.numberOfBlocks 		= disk.getBlockCount();
		
		smisDisk.dataRedunancy 			= getDiskDataRedundancySmi ( disk, redundantPoolGeneric );
		smisDisk.extentDiscriminators 	= getDiskExtentDiscriminatorsSmi ( disk, schemaName);
		
		smisDisk.healthState	 		= getDiskHealthStateSmi ( disk ); 		

		smisDisk.extentStatus	 		= getDiskExtentStatusSmi ( disk, redundantPoolGeneric );
		smisDisk.basedOnUnderlyingRedundancy	 
										= getDiskIsBasedOnUnderlyingRedundancySmi ( disk, redundantPoolGeneric );
		smisDisk.operationalStatus 		= getDiskOperationalStatusSmi ( disk ); 
		smisDisk.packageRedunancy 		= getDiskPackageRedundancyFaultToleranceSmi ( disk, redundantPoolGeneric );
		
		// The disk is primordial when the redundant pool's pool is invalid or has a white name.
		smisDisk.primordial		 		= StringUtil.isWhite(poolName); 
		smisDisk.usage					= getDiskUsageSmi ( disk ); 

		smisDisk.encryption				= getDiskEncryptionSmi ( disk );
		smisDisk.availability 			= getDiskAvailabilitySmi ( disk );
		smisDisk.capabilities 			= getDiskCapabilitiesSmi ( disk );


		smisDisk.interconnectBus 		= getDiskInterconnectTypeSmi (disk);
		smisDisk.revPerMinute			= getDiskRPMSmi(disk);

		smisDisk.diskRevision			= getDiskFirmwareVersionStringSmi (disk);
		smisDisk.vendor					= disk.getVendor();
		smisDisk.product				= disk.getProduct();
		smisDisk.chassisId 				= disk.getChassisId();
		smisDisk.diskAlias 				= disk.getAlias();
		smisDisk.deviceId 				= disk.getDeviceId();
		smisDisk.diskType 				= disk.getDiskType();
		// Negative chassis or bay indexes are reported as 0.
		smisDisk.diskChassisIndex 		= Math.max(0, disk.getChassisIndex());
		smisDisk.diskBayIndex         	= Math.max(0, disk.getBayIndex());
		String diskChassisId = disk.getChassisId();
		// The chassis name has the form id[model]: an id of "7" with model "M" gives "7[M]", and a
		// white id gives "[M]".
		if ( StringUtil.isWhite (diskChassisId)) {
			diskChassisId = "";
		}
		
		String chassisModel = disk.getChassisModel();
		// For this SES chassis model, " HD Shelf" is appended to the model and the id is dropped,
		// which gives "[<model> HD Shelf]".
		if ( "HD4000".equals(disk.getSesChassisModel())) {
			chassisModel += " HD Shelf";
			diskChassisId = "";
		}
		smisDisk.diskChassisName         	= String.format("%s[%s]", diskChassisId, chassisModel);
		smisDisk.diskSize                   = String.valueOf(disk.getSize());
	    // Unlike the primordial flag, this field is taken from the disk's own pool, not from the
	    // redundant pool.
	    smisDisk.poolName                   = "";
	    if(disk.getPool()!=null)
	    {
	    	smisDisk.poolName					= disk.getPool().getPoolName();
	    }    
		return smisDisk;
	}

	/**
	 * Joins vendor, product and, when not white, the revision; StoragePoolLibrary.appendName
	 * decides how the parts are separated.
	 */
	private static String getDiskFirmwareVersionStringSmi (Disk disk) {
		StringBuilder firmware = new StringBuilder ();

		StoragePoolLibrary.appendName ( firmware, disk.getVendor());
		StoragePoolLibrary.appendName ( firmware, disk.getProduct());
		
		if ( !StringUtil.isWhite (disk.getDiskRevision()))
			StoragePoolLibrary.appendName ( firmware, disk.getDiskRevision());

		return firmware.toString ();
	}

	
	/**
	 * The type is uppercased before the tests. An exact HDD match gives HardDisk, and any string
	 * containing the generic SSD or NVMe marker gives SolidState.
	 */
	private static SMIConst.DiskType getDiskTypeSmi (Disk disk) {
		String diskType = disk.getDiskType ();
		if (null == diskType) {
			return SMIConst.DiskType.Unknown;
		}
		diskType = diskType.toUpperCase ();
		if (0 == diskType.compareTo ( Disk.TYPE_HDD ) ) {
			return SMIConst.DiskType.HardDisk;
		} 
		else if (diskType.contains(Disk.TYPE_GENERIC_SSD) || diskType.contains(Disk.TYPE_NVMe))
		{
			return SMIConst.DiskType.SolidState;
		} else {
			return SMIConst.DiskType.Unknown;
		}
	}
	
	/**
	 * Boxed form of the same RPM rule as getSmiRPM, and the one used for the record's
	 * revPerMinute.
	 */
	public static Long getDiskRPMSmi (Disk disk) {
		long rpm = 0;

		switch (getDiskTypeSmi (disk )) {
		case SolidState			: rpm = 0; break;
		default :
			rpm = 10000;
			if ( disk.getDiskRPM() > 0 ) {
				rpm = disk.getDiskRPM();
			}
			break;
		}
		
		return new Long (rpm);
	}

	/**
	 * Disks in the system pool report Unknown and all others SAS. generateSMISDisk_V1_0 has
	 * already returned for system-pool disks, so on that path this always gives SAS.
	 */
	private static SMIConst.InterconnectType getDiskInterconnectTypeEnum (Disk disk) {
		
		if (StoragePoolLibrary.isDiskInSystemPool (disk)) {
			return SMIConst.InterconnectType.Unknown;
		}
		return SMIConst.InterconnectType.SAS;
	}
	
	public static int getDiskInterconnectTypeSmi (Disk disk) {
		return getDiskInterconnectTypeEnum (disk).ordinal ();
	}

}
