/*
 * Gathers the fixed names, placeholder values and numeric codes that the SMI provider classes
 * share, along with two small name-comparison helpers. Most nested enums wrap a CIM integer code
 * in a private final field that getValue returns. Others carry no number but their ordinal, which
 * matches the value in each trailing comment. Three enums (StorageConfigurationCopyType,
 * SettingType, CopyReplicaModification) turn a number back into a constant through a static map
 * filled once while the class initializes, and ReplicaModification does so by indexing values().
 * Nothing here changes after class initialization, so any thread can read it freely.
 */
package com.selsario.smi.providers.common;

import com.selsario.skywalk.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;

/**
 * Holds only static members and nested types; nothing reads or writes instance state, so creating
 * an instance gains nothing.
 */
public class SMIConst {
    
    /**
     * Zero placeholders for properties that have no real value; the unsigned forms wrap the same
     * zero in javax.cim types, and each is a single shared instance handed out to every caller.
     */
    public final static int unknownInt = 0;
    public final static long unknowLong = 0;
    public final static UnsignedInteger16 unknownUint16 = new UnsignedInteger16(0);
    public final static UnsignedInteger64 unknownUint64 = new UnsignedInteger64("0");
    /**
     * All static final String fields here are compile-time constants, so classes that use them get
     * the text inlined; changing a value means recompiling those classes too.
     */
    public final static String EmptyString = "";
    public final static String NotExposed = "NotExposed";
    
    /**
     * Minimum and maximum are both 1, so the advertised iSCSI range is exactly one version;
     * widening it means raising only the maximum.
     */
    public final static UnsignedInteger8 iSCSIMinimumSpecificationVersionSupported = new UnsignedInteger8("1");
    public final static UnsignedInteger8 iSCSIMaximumSpecificationVersionSupported = new UnsignedInteger8("1");
    /**
     * Two length limits kept as UnsignedInteger16: 256 for the general case and 16 for the Fc
     * variant below.
     */
    public final static UnsignedInteger16 StorageHardwareIDMaxElementLength = new UnsignedInteger16(256);
    public final static UnsignedInteger16 StorageHardwareIDMaxElementLengthFc = new UnsignedInteger16(16);

    /**
     * Default names for pool, project and volume objects, used when no other name is given.
     */
    public final static String DefaultSMIPoolName = "SMIPool";
    public final static String DefaultSMIProjectName = "SMIProject";
    public final static String DefaultSMIVolumeName = "SMIVolume";
    /**
     * Prefix for clone and snapshot names; prepending it to vol1, for example, yields Smis-vol1.
     */
    public final static String SmiCloneSnapshotPrefix = "Smis-";
    
    public final static String SELSARIO_NAMESPACE = "Selsario";
    /**
     * Also feeds PrimordialPoolDefaultRaid below, so changing this text changes both constants.
     */
    public final static String DEFAULT_RAID_TYPE = "mirror2";
    public final static String PrimordialPoolName = "PrimordialPool";
    public final static String PrimordialPoolID = "PrimordialPoolID";
    /**
     * An alias, not a separate value: it always equals DEFAULT_RAID_TYPE.
     */
    public final static String PrimordialPoolDefaultRaid = DEFAULT_RAID_TYPE;
    /**
     * Kept apart from the default RAID type: the primordial redundancy type is jbod while its
     * default RAID is mirror2.
     */
    public final static String PrimordialRedundancyType = "jbod";
    /**
     * Textual on/off switches for dedupe and the value for caching everything, kept as the exact
     * strings written into settings.
     */
    public final static String DEDUPE_OFF = "off";
    public final static String DEDUPE_ON = "on";
    public final static String CACHE_ALL = "all";

    // A null first argument counts as a match
    public static boolean isNullOrEquals(String str1, String str2) {
    	if (null == str1) {
    		return true;
    	}
    	// Ignores case, so "Pool" matches "pool"; a null str2 with a non-null str1 returns false,
    	// since equalsIgnoreCase(null) is false.
    	return str1.equalsIgnoreCase(str2); 
    }
    
    /**
     * Returns false when either argument is null, or when the path reports a null object name,
     * because objectName is the receiver of equalsIgnoreCase; for example, a path named
     * CIM_StoragePool matches "cim_storagepool".
     */
    public static boolean isEqualiObject(CIMObjectPath objectPath, String objectName) {
    	return (null != objectPath) && (null != objectName) && objectName.equalsIgnoreCase(objectPath.getObjectName());
    }
    
    /**
     * Has no value field, so ordinal() is the only number it carries; each ordinal equals the
     * number in its trailing comment, and reordering the constants would break that match.
     */
    public enum ChangeableType { 
        FixedNotChangeable, // (0),
        ChangeableTransient, // (1),
        ChangeablePersistent // (2)
    }

    /**
     * Ordinals 0 to 9 equal the numbers in the comments, but convertElementTypePoolToSmi below
     * maps incoming codes on a different scale, so an incoming code must never be read as an
     * ordinal.
     */
    public enum ElementType {
        Unknown, // (0),
        Reserved, // (1),
        AnyType, // (2),
        StorageVolume, // (3),
        StorageExtent, // (4),
        StoragePool, // (5)
        StorageConfigurationService, // (6)
        LogicalDisk, // (7)
        ThinProvisionedVolume, // (8)
        ThinProvisionedLogicalDisk // (9)
    }
    
    /**
     * Translates a pool element-type code into ElementType with a switch, not by ordinal: code 2
     * gives StoragePool, whose ordinal is 5, and code 5 gives ThinProvisionedVolume, ordinal 8.
     * Null and any unlisted code give Unknown. Reserved, AnyType, StorageExtent and
     * StorageConfigurationService are never returned.
     */
    public static ElementType convertElementTypePoolToSmi(UnsignedInteger16 elementTypeIn) {
    	ElementType elementType = ElementType.Unknown;
    	if (null == elementTypeIn) {
    		return elementType;
    	}
		// intValue spans 0 to 65535; only 2 through 6 have cases, so 0, 1 and 7 or above all land
		// in default.
		switch (elementTypeIn.intValue()) {
		case 2: 
			elementType = ElementType.StoragePool; 
			break;
		case 3: 
			elementType = ElementType.StorageVolume; 
			break;
		case 4: 
			elementType = ElementType.LogicalDisk; 
			break;
		case 5: 
			elementType = ElementType.ThinProvisionedVolume; 
			break;
		case 6: 
			elementType = ElementType.ThinProvisionedLogicalDisk; 
			break;
		default: 
			elementType = ElementType.Unknown;
		} 
		return elementType;
    }
    
    /**
     * Ordinal-only codes, 0 to 2 as in the comments.
     */
    public enum ParityRotation { 
        Unknown, // (0),
        NonRotatedParity, // (1),
        RotatedParity // (2)
    }
    
    /**
     * Starts at 2 and has no reverse lookup: turning an incoming number into a constant means
     * scanning values() and comparing getValue, as in every value enum here without a map.
     */
    public enum StoragePoolSpaceLimitDetermination {
    	Allocated(2),
    	Quota(3),
    	Limitless(4);

      private final int value; 

      private StoragePoolSpaceLimitDetermination(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
    }    
    
    /**
     * Codes 2 to 4 for how pools may be built from extents or pools.
     */
    public enum StorageConfigurationStoragePoolFeatures {
    	InExtents(2),
    	SingleInPool(3),
    	MultipleInPools(4);

      private final int value; 

      private StorageConfigurationStoragePoolFeatures(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }    	
    }    
    
    /**
     * Codes run from 2 to 15 with 11 and 14 left out, so a number cannot be reached by counting
     * positions in values().
     */
    public enum StorageConfigurationSupportedActions { // StorageConfigurationCapabilities.SupportedActions
        StoragePoolCreation(2),
        StoragePoolDeletion(3),
        StoragePoolModification(4),
        StorageElementCreation(5),
        StorageElementReturn (6),
        StorageElementModification (7),
        ReplicaCreation(8),
        ReplicaModification(9),
        ReplicaAttachment(10),
        StorageElementfromElementCreation(12),
        StorageElementfromElementModification(13),
        StoragePoolUsageModification(15);

      private final int value; 

      private StorageConfigurationSupportedActions(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
    }

    /**
     * Contiguous codes 2 to 9, but declaration index plus 2 gives the code only while no gap is
     * introduced.
     */
    public enum StorageConfigurationStorageElementTypes { // StorageConfigurationCapabilities.SupportedStorageElementTypes
        StorageVolume(2),
        StorageExtent(3),
        LogicalDisk(4),
        ThinlyProvisionedStorageVolume(5),
        ThinlyProvisionedLogicalDisk(6),
        ThinlyProvisionedAllocatedStoragePool(7),
        ThinlyProvisionedQuotaStoragePool(8),
        ThinlyProvisionedLimitlessStoragePool(9);

      private final int value; 

      private StorageConfigurationStorageElementTypes(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
    }
    
    /**
     * Starts at 3, not 2, unlike the neighbouring capability enums.
     */
    public enum StorageConfigurationStorageElementFeatures {
    	StorageVolumeCreation(3),
    	StorageExtentModification(4),
    	StorageVolumeModification(5),
    	SingleInPool(6),
    	MultipleInPools(7),
    	LogicalDiskCreation(8),
    	LogicalDiskModification(9);

      private final int value; 

      private StorageConfigurationStorageElementFeatures(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
    }
    
    /**
     * Has a static map for reverse lookup; UnSyncUnAssoc is 5 here but 6 in
     * StorageReplicationSupportedSynchronizationType, so the two cannot share numbers.
     */
    public enum StorageConfigurationCopyType {
    	Async(2),
    	Sync(3),
    	UnSyncAssoc(4),
    	UnSyncUnAssoc(5);

        private final int value; 

        /**
         * Declared after the constants, as enums require; the constructor must not touch it
         * because the constants are built before this field is initialized. The static block below
         * fills it, and only fromInt reads it.
         */
        private static final Map<Integer, StorageConfigurationCopyType> map = new HashMap<Integer, StorageConfigurationCopyType>();

        private StorageConfigurationCopyType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        static { 
            // Codes are unique, so each put adds a new key: 2 to Async, 3 to Sync, 4 to
            // UnSyncAssoc, 5 to UnSyncUnAssoc.
            for (StorageConfigurationCopyType op : StorageConfigurationCopyType.values()) { 
                map.put(op.getValue(), op); 
            } 
        }

        /**
         * Looks the code up in the map; fromInt(3) returns Sync, while fromInt(1) throws
         * NoSuchElementException with the message "1 not found in StorageConfigurationCopyType".
         */
        public static StorageConfigurationCopyType fromInt(int valueToConvert) {
            Integer key = new Integer(valueToConvert);
            if (map.containsKey(key)) {
                return map.get(key);
            }
            throw new NoSuchElementException(String.valueOf(valueToConvert) + " not found in " +
                    StorageConfigurationCopyType.class.getSimpleName());
        }
        
        /**
         * Rejects null with NoSuchElementException instead of letting intValue fail, then defers
         * to fromInt, so unknown codes fail exactly as there.
         */
        public static StorageConfigurationCopyType fromUInt16(UnsignedInteger16 valueToConvert) {
            if (null == valueToConvert) {
                throw new NoSuchElementException("Value to convert from unsigned integer to copy type was null");
            }
            return fromInt(valueToConvert.intValue());
        }
    }
    
    /**
     * Same names as StorageReplicationInitialReplicationState, but without Idle; Synchronized is 4
     * in both.
     */
    public enum StorageConfigurationInitialReplicationState {
    	Initialized(2),
    	Prepared(3),
    	Synchronized(4);

      private final int value; 
     
      private StorageConfigurationInitialReplicationState(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }    	
    }    

    /**
     * Codes 2 to 5; None is itself a code (2), not the absence of one.
     */
    public enum AuthenticationMethodsSupported {
        None(2),
        SRP(3),
        CHAP (4),
        Kerberos(5);

      private final int value; 

      private AuthenticationMethodsSupported(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
    }

    /**
     * No numbers and no comments; ordinals run 0 to 2 in the order listed.
     */
    public enum SystemScope {
    	LocalController,
    	PeerController,
    	EntireArray
    }
    
    /**
     * Ordinal-only; Unknown through OverallFailure hold 0 to 5 as commented, and the trailing
     * comma before the closing brace is legal.
     */
    public enum RedundancyStatus {
        Unknown, // (0),
        Other, // (1),
        FullyRedundant, // (2),
        DegradedRedundancy, // (3),
        RedundancyLost, // (4),
        OverallFailure, // (5)
    }
    
    /**
     * Ordinal-only, 0 to 5 matching the comments.
     */
    public enum RedundancyLevel {
        Unknown, // (0),
        Other, // (1),
        Nplus1, // (2),
        LoadBalanced, // (3),
        Sparing, // (4),
        LimitedSparing, // (5)
    }
    
    /**
     * Values are not unique: 2 belongs to four constants, 3 to three, and 4100 to two, so a
     * returned number cannot be mapped back to a single name; choose the constant that fits the
     * method being answered.
     */
    public enum MethodStatus { 
    	CompletedOK(0), // when success
    	NotSupported(1), // if method is not supported
    	UnspecifiedError(2), // for general error 
    	NotAvailableForThisInstance(2),
    	ChoicesNotAvailableForThisCapability(2),
    	UseOtherGetSupportedSizeMethodInstead(2),
    	InvalidElementType(3),
    	UseDifferentMethodInstead(3),
    	Timeout(3),
    	Failed(4),
    	InvalidParameter(5),
    	/**
    	 * Codes from 4096 up are method-specific results, above the general ones 0 to 5.
    	 */
    	MethodParametersCheckedJobStarted(4096),
    	InvalidLogicalUnitID(4097),
    	InvalidInitiatorPortID(4098),
    	InvalidTargetPortID(4099),
    	TargetInitiatorCombinationNotExposed(4100),
    	InvalidPermission(4100),
    	TargetInitiatorCombinationAlreadyExposed(4101),
    	RequestedLogicalUnitNumberInUse(4102),
    	MaximumMapCountExceeded(4103);
    	

        private final int value; 

        private MethodStatus(int value) {
          this.value = value;
        }

        public int getValue() {
            return this.value;
        }

      }
    
    /**
     * Ordinal-only status codes; each ordinal from 0 to 19 matches its comment, so adding a state
     * anywhere but the end shifts the later ones.
     */
    public enum OperationalStatus {
        Unknown, // (0),
        Other, // (1),
        OK, // (2),
        Degraded, // (3),
        Stressed, // (4),
        PredictiveFailure, // (5),
        Error, // (6),
        NonRecoverable, // (7),
        Starting, // (8),
        Stopping, // (9),
        Stopped, // (10),
        InService, // (11),
        NoContact, // (12),
        LostCommunication, // (13),
        Aborted, // (14)
        Dormant, // (15)
        SupportingEntityError, // (16)
        Completed, // (17)
        PowerMode, // (18)
        Relocating, // (19)            
    }
    
    /**
     * Ordinal-only, 0 for NotDedicated through 38 for EthernetSwitch, each matching its comment.
     */
    public enum Dedicated {
        NotDedicated, // (0),
        Unknown, // (1),
        Other, // (2),
        Storage, // (3),
        Router, // (4),
        Switch, // (5),
        Layer3Switch, // (6),
        CentralOfficeSwitch, // (7),
        Hub, // (8),
        AccessServer, // (9),
        Firewall, // (10),
        Print, // (11),
        IO, // (12),
        WebCaching, // (13),
        Management, // (14),
        BlockServer, // (15),
        FileServer, // (16),
        MobileUserDevice, // (17),
        Repeater, // (18),
        BridgeExtender, // (19),
        Gateway, // (20),
        StorageVirtualizer, // (21),
        MediaLibrary, // (22),
        ExtenderNode, // (23),
        NASHead, // (24),
        SelfContainedNAS, // (25),
        UPS, // (26),
        IPPhone, // (27),
        ManagementController, // (28),
        ChassisManager, // (29),
        HostBasedRAIDController, // (30),
        StorageDeviceEnclosure, // (31),
        Desktop, // (32),
        Laptop, // (33),
        VirtualTapeLibrary, // (34),
        VirtualLibrarySystem, // (35),
        NetworkPCThinClient, // (36),
        FCSwitch, // (37),
        EthernetSwitch, // (38),
    }
    
    /**
     * Codes rise in steps of 5 from Unknown at 0 to NonRecoverable at 30, so a higher value means
     * worse health.
     */
    public enum HealthState {
            Unknown(0),
            OK(5),
            Warning(10),
            MinorFailure(15),
            MajorFailure(20),
            CriticalFailure(25),
            NonRecoverable(30);

          private final int value; 

          private HealthState(int value) {
            this.value = value;
          }

          public int getValue() {
              return this.value;
          }
    }
    
    /**
     * Skips 1, so Unknown is 0 and the restrictions run 2 to 4.
     */
    public enum UsageRestriction {
        Unknown(0),
        FrontEndOnly(2),
        BackEndOnly(3),
        NotRestricted(4);

      private final int value; 

      private UsageRestriction(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
    }
    
    /**
     * Codes jump from 1 to 10 and from 18 to 94 for SAS, so ordinal and value differ for every
     * constant after Other.
     */
    public enum PortType {
        Unknown(0),
        Other(1),
        N(10),
        NL(11),
        FNL(12),
        Nx(13),
        E(14),
        F(15),
        FL(16),
        B(17),
        G(18),
		SAS(94);

      private final int value; 

      private PortType(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
    }
    
    /**
     * Ordinal-only with no comments: None 0, Other 1, IscsiSession 2.
     */
    public enum SupportedIscsiFeatures {
            None,
            Other,
            IscsiSession
    }
  
    /**
     * Sparse codes, with 5 and 7 to 9 absent; Enabled is 2 and Disabled is 3.
     */
    public enum EnabledState {
        Enabled(2),
        Disabled(3),
        ShuttingDown(4),
        EnabledOffline(6),
        Starting(10);

          private final int value; 

          private EnabledState(int value) {
            this.value = value;
          }

          public int getValue() {
              return this.value;
          }
    }
    
    /**
     * Ordinal-only: Unknown 0, Other 1, HardDisk 2, SolidState 3.
     */
    public enum DiskType {
    	Unknown,
    	Other,
    	HardDisk, 
    	SolidState
    }
    
    /**
     * name() returns the identifier such as FivePt25Inch, not the "5.25-inch" text in the comment;
     * that text has to be produced elsewhere.
     */
    public enum DiskFormFactor {
    	Unknown,
    	Other,
    	NotReported,
    	FivePt25Inch,  // "5.25-inch"
    	ThreePt5Inch,  // "3.5-inch"
    	TwoPt5Inch, // "2.5-inch"
    	OnePt8Inch // "1.8-inch"
    }
    
    /**
     * Ordinal-only, Unknown through Locked at 0 to 3.
     */
    public enum Encryption {
    	Unknown,
    	NotSupported, 
    	Unlocked, 
    	Locked 
    }
    
    /**
     * Ordinal-only; each ordinal from 0 to 21 equals its commented value, so Unknown is 2 and
     * Undefined is 0.
     */
    public enum Availability {
        Undefined, // Value = 0
        Other, // Value = 1 
        Unknown, // Value = 2 
        RunningFullPower, // Value = 3 
        Warning, // Value = 4 
        InTest, // Value = 5 
        NotApplicable, // Value = 6 
        PowerOff, // Value = 7 
        Offline, // Value = 8 
        OffDuty, // Value = 9 
        Degraded, // Value = 10 
        NotInstalled, // Value = 11 
        InstallError, // Value = 12 
        PowerSaveUnknown, // Value = 13 
        PowerSaveLowPowerMode, // Value = 14 
        PowerSaveStandby, // Value = 15 
        PowerCycle, // Value = 16 
        PowerSaveWarning, // Value = 17 
        Paused, // Value = 18 
        NotReady, // Value = 19 
        NotConfigured, // Value = 20 
        Quiesced, // Value = 21 
    }
    
    /**
     * Ordinal-only capability flags in declared order, starting with Unknown at 0.
     */
    public enum DiskCapabilities {
    	Unknown,
    	Other,
    	SequentialAccess,
    	RandomAccess,
    	SupportsWriting,
    	Encryption,
    	Compression,
    	SupportsRemoveableMedia,
    	ManualCleaning,
    	AutomaticCleaning,
    	SMARTNotification,
    	SupportsDualSidedMedia,
    	PredismountEjectNotRequired
    }
    
    /**
     * Ordinal-only: ATA is 3 and SOP is 7 by position.
     */
    public enum InterconnectType {
    	Unknown,
    	Other,
    	NotApplicable,
    	ATA ,
    	SATA,
    	SAS,
    	FC,
    	SOP
    }
    
    /**
     * Ordinal-only, but unlike most enums here Other comes first at 0 and Unknown is 1.
     */
    public enum ExtentStatus {
    	Other,
    	Unknown,
    	NotApplicable,
    	Broken,
    	DataLost,
    	DynamicReconfig,
    	Exposed,
    	FractionallyExposed,
    	PartiallyExposed,
    	ProtectionDisabled,
    	Readying,
    	Rebuild,
    	Recalculate,
    	SpareInUse,
    	VerifyInProgress,
    	InBandAccessGranted,
    	Imported,
    	Exported,
    	Relocating
    }
    
    /**
     * name() gives EUI64, while the comment shows "EUI-64"; OsDeviceName has no comment string at
     * all.
     */
    public enum NameFormat { 
        Unknown, // "Unknown"
        Other, // "Other "
        VPD83NAA6, // "VPD83NAA6"
        VPD83NAA5, // "VPD83NAA5"
        VPD83Type2, // "VPD83Type2"
        VPD83Type1, // "VPD83Type1"
        VPD83Type0, // "VPD83Type0"
        SNVM, // "SNVM"
        NodeWWN, // "NodeWWN"
        NAA, // "NAA"
        EUI64, // "EUI-64"
        T10VID, // "T10VID"
        OsDeviceName
    }
    
    /**
     * Ordinal-only names; name() matches the commented text except for the trailing space shown on
     * Other.
     */
    public enum NameNamespace {
        Unknown, // "Unknown"
        Other, // "Other "
        VPD83Type3, // "VPD83Type3"
        VPD83Type2, // "VPD83Type2"
        VPD83Type1, // "VPD83Type1"
        VPD80, // "VPD80"
        NodeWWN, // "NodeWWN"
        SNVM, // "SNVM"
        OsDeviceNamespace
    }
    
    /**
     * Ordinal-only; Unknown is 0 and the four access kinds follow in the order of their comment
     * strings.
     */
    public enum Access {
    	Unknown,
    	Readable , // "Readable"
    	Writeable  , // "Writeable" 
    	ReadWriteable , //"ReadWriteable" 
    	WriteOnce  // "WriteOnce"
    }
    
    /**
     * Skips 1: Unknown 0, then ReadWrite 2 to NoAccess 4.
     */
    public enum DiskAccess {
    	Unknown(0),
    	ReadWrite(2),
    	ReadOnly(3),
    	NoAccess(4);
    	private final int value; 

        private DiskAccess(int value) {
          this.value = value;
        }

        public int getValue() {
            return this.value;
        }    	
    }
    
    /**
     * Ordinal-only and uncommented by number; name() returns exactly the string in each comment.
     */
    public enum StorageUsage {
        UndefinedOutOfBounds, // "UndefinedOutOfBounds" 	
        Other, // "Other" 	
        Unrestricted, // "Unrestricted" 	
        ReservedForServer, // "ReservedForServer" 	
        ReservedForReplication, // "ReservedForReplication" 	
        ReservedForMigration, // "ReservedForMigration" 	
        LocalReplicaSource  ,//"LocalReplicaSource" 	
        RemoteReplicaSource  , //"RemoteReplicaSource" 	
        LocalReplicaTarget  ,//"LocalReplicaTarget" 	
        RemoteReplicaTarget  , //"RemoteReplicaTarget" 	
        LocalReplicaSourceOrTarget  , //"LocalReplicaSourceOrTarget" 	
        RemoteReplicaSourceOrTarget  ,//"RemoteReplicaSourceOrTarget" 	
        DeltaReplicaTarget  , //"DeltaReplicaTarget" 	
        ElementComponent  , //"ElementComponent" 	
        ReservedUnrestrictedPoolContributor  , //"ReservedUnrestrictedPoolContributor" 	
        CompositeVolumeMember  , //"CompositeVolumeMember" 	
        CompositeLogicalDiskMember  , //"CompositeLogicalDiskMember" 	
        ReservedForSparing  , //"ReservedForSparing" 	
        InUseUnrestrictedPoolContributor  , //"InUseUnrestrictedPoolContributor" 
        ReservedDeltaReplicaPoolContributor  , //"ReservedDeltaReplicaPoolContributor" 	
        ReservedLocalReplicationPoolContributor  , //"ReservedLocalReplicationPoolContributor" 	
        ReservedRemoteReplicationPoolContributor  , //"ReservedRemoteReplicationPoolContributor" 
        InUseDeltaReplicaPoolContributor  , //"InUseDeltaReplicaPoolContributor" 	
        InUseLocalReplicationPoolContributor  , //"InUseLocalReplicationPoolContributor" 	
        InUseRemoteReplicationPoolContributor , //"InUseRemoteReplicationPoolContributor" 
    }
    
    
    /**
     * Not declared in numeric order (TCP 4111 comes before IPv4 4096), and values() follows
     * declaration order, not value order.
     */
    public enum ProtocolIFType {
        Other(1),
        TCP(4111),
        IPv4(4096),
        IPv6(4097),
        IPv4IPv6(4098),
        NFS(4200),
        CIFS(4201);

          private final int value; 

          private ProtocolIFType(int value) {
            this.value = value;
          }

          public int getValue() {
              return this.value;
          }
    }
    
    /**
     * Ordinal-only, each ordinal from 0 to 11 matching its comment.
     */
    public enum LinkTechnology {
            Unknown, // Value = 0 
            Other, // Value = 1
            Ethernet, // Value = 2 
            IB, // Value = 3 
            FC, // Value = 4 
            FDDI, // Value = 5 
            ATM, // Value = 6 
            TokenRing, // Value = 7 
            FrameRelay, // Value = 8 
            Infrared, // Value = 9 
            BlueTooth, // Value = 10 
            WirelessLAN, // Value = 11 
    }
    
    /**
     * Ordinal-only, 0 to 9 matching the comments, so iSCSI is 7 and SAS is 8.
     */
    public enum ConnectionType {
            Unknown, // Value = 0    
            Other, // Value = 1    
            FibreChannel, // Value = 2    
            ParallelSCSI, // Value = 3    
            SSA, // Value = 4    
            IEEE1394, // Value = 5    
            RDMA, // Value = 6    
            iSCSI, // Value = 7    
            SAS, // Value = 8    
            ADT, // Value = 9    
    }
	
    /**
     * Codes 2 to 13, local and remote alternating in synchronous/asynchronous pairs.
     */
    public enum SupportedReplicationTypes {
        SynchronousMirrorLocal(2),
        AsynchronousMirrorLocal(3),
        SynchronousMirrorRemote(4),
        AsynchronousMirrorRemote(5),
        SynchronousSnapshotLocal (6),
        AsynchronousSnapshotLocal(7),
        SynchronousSnapshotRemote(8),
        AsynchronousSnapshotRemote(9),
        SynchronousCloneLocal(10),
        AsynchronousCloneLocal(11),
        SynchronousCloneRemote(12),
        AsynchronousCloneRemote(13);

      private final int value; 

      private SupportedReplicationTypes(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
    }

    /**
     * Same numbers as ElementReplicaSyncTypes for Mirror, Snapshot and Clone, plus TokenizedClone
     * at 9.
     */
    public enum ReplicationResultSyncType {
        Mirror(6),
        Snapshot(7),
        Clone(8),
        TokenizedClone(9);

      private final int value; 

      private ReplicationResultSyncType(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
    }
   
    /**
     * Codes 1 to 7 with no zero constant.
     */
    public enum AuthorizedPrivilegeActivities {
    	Other(1),
    	Create(2),
    	Delete(3),
    	Detect(4),
    	Read(5),
    	Write(6),
    	Execute(7);
    	
        private final int value; 

        private AuthorizedPrivilegeActivities(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
    
    /**
     * Contiguous codes 2 to 18.
     */
    public enum ProtocolControllerMaskingSupportedActions {
        CreateStorageHardwareID(2),
        CreateStorageHardwareIDByExposePaths(3),
        DeleteStorageHardwareID(4),
        CreateGatewayPathID(5),
        DeleteGatewayPathID(6),
        CreateStorageHardwareIDCollection(7),
        DeleteStorageHardwareIDCollection(8),
        AddStorageHardwareIDsToCollection(9),
        RemoveStorageHardwareIDsFromCollection(10),
        ExposePaths(11),
        HidePaths(12),
        ExposeDefaultViews(13),
        HideDefaultViews(14),
        AttachDevice(15),
        DetachDevice(16),
        CreateProtocolControllerWithPorts(17),
        DeleteProtocolController(18);

      private final int value; 

      private ProtocolControllerMaskingSupportedActions(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }
   }

    /**
     * Ordinal-only with no comments; position is the only number, so the three newest entries at
     * the end take ordinals 19 to 22.
     */
    public enum StorageClientSettingTypes {
    	Unknown,
    	Other,
    	Standard,
    	Solaris,
    	HPUX,
    	OpenVMS,
    	Tru64,
    	Netware,
    	Sequent,
    	AIX,
    	DGUX,
    	Dynix,
    	Irix,
    	CiscoiSCSIStorageRouter,
    	Linux,
    	MicrosoftWindows,
    	OS400,
    	TRESPASS,
    	HIUX,
        VMwareESXi,
        MicrosoftWindowsServer2008,
        MicrosoftWindowsServer2003,
        MicrosoftWindowsServer2012;
    }    

    /**
     * Skips 6, so SASAddress is 7; the semicolon after the closing brace is an empty member and
     * has no effect.
     */
    public enum MaskingCapabilitiesValidHardwareTypes {
       
    	Other(1),
		PortWWN(2),
		NodeWWN(3),
		HostName(4),
		iSCSIName(5),
		SASAddress(7);

      private final int value; 

      private MaskingCapabilitiesValidHardwareTypes(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;

      }

    };
    
    /**
     * Codes 2 to 4.
     */
    public enum MaskingCapabilitiesPortsPerView {
    	OnePortPerView(2),
    	MultiplePortsPerView(3),
    	AllPortsShareTheSameView(4);
        private final int value; 

        private MaskingCapabilitiesPortsPerView(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
   
    /**
     * Same numbers as MaskingCapabilitiesValidHardwareTypes, but a separate type: converting
     * between them must go through getValue.
     */
    public enum StorageIDType {
        Other(1),
        PortWWN(2),
        NodeWWN(3),
        Hostname(4),
        iSCSIName(5),
        SASAddress(7);
        private final int value; 

        private StorageIDType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }


  /**
   * Only two roles, Target at 3 and BothInitiatorAndTarget at 4.
   */
  public enum ProtocolEndpointRole {
      Target(3),
      BothInitiatorAndTarget(4);

      private final int value; 

      private ProtocolEndpointRole(int value) {
          this.value = value;
      }

      public int getValue() {
          return this.value;
      }
  }
  
    /**
     * Skips 1; has a map for reverse lookup through fromInteger, fromInt and fromString.
     */
    public enum SettingType {
        Unknown(0),
        Default(2),
        Goal(3),
        Current(4);
        private final int value; 
        /**
         * Declared after the constants and filled by the static block that follows it, which must
         * stay below this field so the map exists before the loop runs.
         */
        private static final Map<Integer, SettingType> map = new HashMap<Integer, SettingType>(); 
  
        private SettingType(int value) { this.value = value; } 

        static { for (SettingType op : SettingType.values()) { map.put(op.getValue(), op); } } 
  
        public int getValue() {
            return this.value; 
        } 
        
        /**
         * Null throws NoSuchElementException before lookup; fromInteger(4) returns Current, while
         * fromInteger(1) throws with "1 not found in SettingType".
         */
        public static SettingType fromInteger(Integer valueToConvert) {
            if (null == valueToConvert) {
                throw new NoSuchElementException("Value to convert from integer to storage setting type was null");
            }
            if (map.containsKey(valueToConvert)) {
              return map.get(valueToConvert);
            }
            throw new NoSuchElementException(String.valueOf(valueToConvert) + " not found in " +
                    SettingType.class.getSimpleName());
        }
        
        /**
         * Boxes the int and defers to fromInteger, so the null check there never fires on this
         * path.
         */
        public static SettingType fromInt(int valueToConvertIn) {
            return fromInteger(new Integer(valueToConvertIn));
        }
        
        /**
         * Rejects what StringUtil.isWhite flags, then parses with Integer.valueOf: "3" gives Goal,
         * "1" throws NoSuchElementException, and "abc" or " 3" throws NumberFormatException
         * instead.
         */
        public static SettingType fromString(String settingTypeDesc) {
            if (StringUtil.isWhite(settingTypeDesc)) {
                throw new NoSuchElementException("Value to convert to storage setting type was null or empty");
            }
            return fromInteger(Integer.valueOf(settingTypeDesc));
        }
    };
    
    /**
     * Ordinal-only: Unknown 0, IsCurrent 1, IsNotCurrent 2.
     */
    public enum CurrentSetting {
        Unknown,
        IsCurrent,
        IsNotCurrent
    }
    /**
     * Ordinal-only, following the same Unknown, yes, no pattern as CurrentSetting.
     */
    public enum DefaultSetting {
        Unknown,
        IsDefault,
        IsNotDefault
    }

    /**
     * Codes 2 to 6; UnSyncUnAssoc is 6 here but 5 in StorageConfigurationCopyType.
     */
    public enum StorageReplicationSupportedSynchronizationType {
      	Async(2),
      	Sync(3),
      	UnSyncAssocFull(4),
      	UnSyncAssocDelta(5),
      	UnSyncUnAssoc(6);

        private final int value; 

      	private StorageReplicationSupportedSynchronizationType(int value) {
            this.value = value;
      	}

        public int getValue() {
            return this.value;
        }
    }
    
    /**
     * Contiguous codes 2 to 8.
     */
    public enum StorageReplicationSupportedActions {
    	LocalReplicaCreation(2),
    	RemoteReplicaCreation(3),
    	LocalReplicaModification(4),
    	RemoteReplicaModification(5),
    	LocalReplicaAttachment (6),
    	RemoteReplicaAttachment(7),
    	BufferCreation(8);

      private final int value; 

      private StorageReplicationSupportedActions(int value) {
        this.value = value;
      }

      public int getValue() {
          return this.value;
      }    	
    }
    
    /**
     * Like StorageConfigurationInitialReplicationState but adds Idle at 5.
     */
    public enum StorageReplicationInitialReplicationState {
    	Initialized(2),
    	Prepared(3),
    	Synchronized(4),
    	Idle(5);

        private final int value; 

      	private StorageReplicationInitialReplicationState(int value) {
            this.value = value;
      	}

        public int getValue() {
            return this.value;
        }    	
    }

    /**
     * Codes 2 to 5.
     */
    public enum StorageReplicationReplicaHostAccessibility {
      	NotAccessible(2),
      	NoRestrictions(3),
      	SourceHostsOnly(4),
      	SourceHostsExcluded(5);

        private final int value; 

      	private StorageReplicationReplicaHostAccessibility(int value) {
            this.value = value;
      	}

        public int getValue() {
            return this.value;
        }    	
    }	
    
    /**
     * Only two codes, Synchronous 2 and Asynchronous 3.
     */
    public enum ReplicationMode {
      	Synchronous(2),
      	Asynchronous(3);

        private final int value; 

      	private ReplicationMode(int value) {
            this.value = value;
      	}

        public int getValue() {
            return this.value;
        }    	
    }	
    
    /**
     * Shares names with the initial-state enums but not numbers: Synchronized is 6 here and 4
     * there.
     */
    public enum StorageReplicationHostAccessibleState {
    	Initialized(2),
    	PrepareInProgress(3),
    	Prepared(4),
    	ResyncInProgress(5),
    	Synchronized(6),
    	FractureInProgress(7),
    	QuiesceInProgress(8),
    	Quiesced(9),
    	RestoreInProgress(10),
    	Idle(11),
    	Broken(12),
    	Fractured(13),
    	Frozen(14),
    	CopyInProgress(15);

        private final int value; 

    	private StorageReplicationHostAccessibleState(int value) {
            this.value = value;
    	}

        public int getValue() {
            return this.value;
        }    	
    }	   
    
    /**
     * Ordinal-only, 0 to 3 as commented.
     */
    public enum SpareStatus {
        Unknown, // Value = 0,
        Reserved, // Value = 1,
        HotStandby, // Value = 2,
        ColdStandby, // Value = 3,
    }
    
    /**
     * Ordinal-only, 0 to 4 as commented.
     */
    public enum FailoverSupport {
        Unknown, // Value = 0,
        Reserved, // Value = 1,
        Automatic, // Value = 2,
        Manual, // Value = 3,
        BothManualAndAutomatic, // Value = 4,
    }
    
    /**
     * Has constants for 0 and 1, so fromInt(0) returns UndefinedTooLow0 instead of throwing;
     * Detach is 2 here but 8 in ReplicaModification.
     */
    public enum CopyReplicaModification {
    	UndefinedTooLow0(0),
    	UndefinedTooLow1(1),
    	Detach(2),
    	Fracture(3),
    	Resync(4),
    	Restore(5),
    	Prepare(6),
    	Unprepare(7),
    	Quiesce(8),
    	Unquiesce(9),
    	ResetToSync(10),
    	ResetToAsync(11),
    	StartCopy(12),
    	StopCopy(13);

    	private final int value; 
        /**
         * The constants are declared first, so the static block on the next line runs after this
         * map exists; moving the block above the map would put into a null map.
         */
        private static final Map<Integer, CopyReplicaModification> map = new HashMap<Integer, CopyReplicaModification>(); 

        static { for (CopyReplicaModification op : CopyReplicaModification.values()) { map.put(op.getValue(), op); } }
  
        private CopyReplicaModification(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value; 
        }
        
        /**
         * Map lookup: fromInt(5) returns Restore, and fromInt(14) throws NoSuchElementException
         * with "14 not found in CopyReplicaModification".
         */
        public static CopyReplicaModification fromInt(int valueToConvert) {
            Integer key = new Integer(valueToConvert);
            if (map.containsKey(key)) {
                return map.get(key);
            }
            throw new NoSuchElementException(Integer.toString(valueToConvert) + " not found in " +
                    CopyReplicaModification.class.getSimpleName());
        }
    }	

    /**
     * Values 0 to 25 sit in declaration order without gaps, which fromInteger depends on;
     * inserting, removing or reordering constants breaks that lookup.
     */
    public enum ReplicaModification {
    	UndefinedTooLow0(0),
    	UndefinedTooLow1(1),
    	Abort(2),
    	ActivateConsistency(3),
    	Activate(4),
    	AddSyncPair(5),
    	DeactivateConsistency(6),
    	Deactivate(7),
    	Detach(8),
    	Dissolve(9),
    	Failover(10),
    	Failback(11),
    	Fracture(12),
    	RemoveSyncPair(13),
    	ResyncReplica(14),
    	RestoreFromReplica(15),
    	Resume(16),
    	ResetToSync(17),
    	ResetToAsync(18),
    	ReturnToResourcePool(19),
    	ReverseRoles(20),
    	Split(21),
    	Suspend(22),
    	Unprepare(23),
    	Prepare(24),
    	ResetToAdaptive(25),
    	;	    	
    	private final int value; 

    	private ReplicaModification(int value) {
            this.value = value;
    	}

        public int getValue() {
            return this.value; 
        }
        
        // Values match the ordinals, so the value is used as an index
        public static ReplicaModification fromInteger(int valueToConvert) {
            // fromInteger(14) returns ResyncReplica; any value below 0 or above 25 throws
            // ArrayIndexOutOfBoundsException rather than NoSuchElementException.
            return ReplicaModification.values()[valueToConvert];
        }

    }
    
    // Filesystem
    public enum FSConfigServiceMethods {
        /**
         * Starts at 1 with the lowercase constant none.
         */
        none(1),
        CreateFileSystem(2),
        DeleteFileSystem(3),
        ModifyFileSystem(4),
        CreateGoalSettings(5),
        GetRequiredStorageSize(6);

        private final int value;

        private FSConfigServiceMethods(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
    
    /**
     * Contiguous codes 2 to 10.
     */
    public enum FSCapabilitiesSupportedProperties {
        DataExtentsSharing(2),
        CopyTarget(3),
        FilenameCaseAttributes(4),
        FilenameStreamFormats(5),
        FilenameFormats(6),
        LockingSemantics(7),
        AuthorizationProtocols(8),
        AuthenticationProtocols(9),
        Persistence(10);

        private final int value;

        private FSCapabilitiesSupportedProperties(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
    
    /**
     * Reserved is 1000 and VendorDefined is 0x8000 (32768), both still within an unsigned 16-bit
     * range.
     */
    public enum FileServerCapabilitiesMethods {
        CreateFileServer(2),
        DeleteFileServer(3),
        ModifyFileServer(4),
        AddIPInterface(5),
        ModifyIPInterface(6),
        DeleteIPInterface(7),
        CreateGoalSettings(8),
        Reserved(1000),
        VendorDefined(0x8000);

        private final int value;

        private FileServerCapabilitiesMethods(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
    
    /**
     * Same 1000 and 0x8000 markers as the file server methods, with operations from 2 to 5.
     */
    public enum FESConfigCapabilitiesMethods {  
        CreateExportedShare(2),
        ModifyExportedShare(3),
        ReleaseExportedShare(4),
        CreateGoalSettings(5),
        DMTFReserved(1000),
        VendorDefined(0x8000);

        private final int value;

        private FESConfigCapabilitiesMethods(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
    
    /**
     * Skips 1; Unknown is 0 and the protocols run 2 to 7.
     */
    public enum FileSharingProtocol {
        Unknown(0),
        NFS(2),
        CIFS(3),
        DAFS(4),
        WebDAV(5),
        HTTP(6),
        FTP(7),
        DMTFReserved(1000),
        VendorDefined(0x8000);

        private final int value;

        private FileSharingProtocol(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
    
    /**
     * Codes 2 to 8, plus the 1000 and 0x8000 markers.
     */
    public enum ExportedFileShareSupportedProperties {
        DefaultReadWrite(2),
        DefaultExecute(3),
        DefaultUserId(4),
        RootAccess(5),
        WritePolicy(6),
        AccessPoints(7),
        InitialEnabledState(8),
        DMTFReserved(1000),
        VendorDefined(0x8000);

        private final int value;

        private ExportedFileShareSupportedProperties(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    // Replications
    public enum SupportedStorageObjects {
    	/**
    	 * Codes 2 to 4.
    	 */
    	StorageVolume(2),
    	LogicalDisk(3),
    	ReplicationEntity(4);
    	
        private final int value;

        private SupportedStorageObjects(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }    	
    }
    
    /**
     * Contiguous codes 2 to 15.
     */
    public enum SupportedReplicationActions {
    	CreateElementReplica(2),
    	CreateGroupReplica(3),
    	CreateSynchronizationAspect(4),
    	ModifyReplicaSynchronization(5),
    	ModifyListSynchronization(6),
    	ModifySettingsDefineState(7),
    	GetAvailableTargetElements(8),
    	GetPeerSystems(9),
    	GetReplicationRelationships(10),
    	GetServiceAccessPoints(11),
    	CreateGroup(12),
    	DeleteGroup(13),
    	AddMembers(14),
    	RemoveMembers(15);
    	
        private final int value;

        private SupportedReplicationActions(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }    	
    }
    
    /**
     * Mirror 6, Snapshot 7, Clone 8, the same numbers as in ReplicationResultSyncType.
     */
    public enum ElementReplicaSyncTypes {
    	Mirror(6),
    	Snapshot(7),
    	Clone(8);
    	
        private final int value;

        private ElementReplicaSyncTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
    
    // Masking
    public enum GroupMaskingMappingSupportedActions {
    	/**
    	 * Starts at 19, not 2, so these codes do not overlap the lower action numbers used
    	 * elsewhere.
    	 */
    	CreateGroup(19),
    	DeleteGroup(20),
    	AddMembers(21),
    	RemoveMembers(22),
    	CreateMaskingView(23),
    	DeleteMaskingView(24),
    	ModifyMaskingView(25);
    	
        private final int value;

        private GroupMaskingMappingSupportedActions(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }    	
    }
    
    /**
     * Contiguous codes 2 to 11.
     */
    public enum GroupMaskingMappingSupportedFeatures {
    	SupportsInitiatorMaskingGroup(2),
    	SupportsTargetMaskingGroup(3),
    	SupportsDeviceMaskingGroup(4),
    	AutoAssignsHostDeviceNumbers(5),
    	MaskviewCreationRequiresInitiatorMaskingGroup(6),
    	MaskviewCreationRequiresTargetMaskingGroup(7),
    	MaskviewCreationRequiresDeviceMaskingGroup(8),
    	MaskviewRequiresNonEmptyInitiatorMaskingGroup(9),
    	MaskviewRequiresNonEmptyTargetMaskingGroup(10),
    	MaskviewRequiresNonEmptyDeviceMaskingGroup(11);
    	
        private final int value;

        private GroupMaskingMappingSupportedFeatures(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }    	
    }


    /**
     * Contiguous codes 2 to 11, separate from the masking features despite using the same range.
     */
    public enum GroupMaskingMappingSupportedGroupFeatures {
    	GroupIsNameable(2),
    	CanAddToAnAssociatedGroup(3),
    	EmptyGroupIsAllowed(4),
    	GroupAssociatedWithViewCanBeEmpty(5),
    	NestedGroupsAllowed(6),
    	OnlyOneLevelOfNestedGroups(7),
    	GroupCanParticipateInMultipleViews(8),
    	MaskviewDeletionDeletesUnassociatedMaskingGroup(9),
    	AssociatedEmptyGroupIndicatesNoAccess(10),
    	ConsistentLogicalUnitNumberMustBeTrue(11);
    	
        private final int value;

        private GroupMaskingMappingSupportedGroupFeatures(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }    	
    }
	 
    /**
     * Ordinal-only; name() matches each comment string, and DeviceMaskingGroup is 4 by position.
     */
    public enum GroupMaskingMappingType {
        Unknown,// "Unknown"
        Other,// "Other"
        InitiatorMaskingGroup,// "InitiatorMaskingGroup"
        TargetMaskingGroup,// "TargetMaskingGroup"
        DeviceMaskingGroup
     }

    /**
     * Holds lowercase keys, returned by getValue, where name() would give the capitalized Type,
     * Pool and Volume.
     */
    public enum AlertIndicationDataConstants {
    	Type("type"), Pool("pool"), Volume("volume");
    	
        private final String value;

        private AlertIndicationDataConstants(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
    
}
