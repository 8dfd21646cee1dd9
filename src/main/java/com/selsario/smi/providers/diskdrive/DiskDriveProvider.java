/*
 * Turns disks from the shared disk cache into SELSARIO_DiskDrive instances. After initialize
 * fetches the disk, cluster and pool services from the Spring context, getInstrumentationData
 * fills one DiskDriveData per disk through the getSmi* helpers. Each helper maps a disk to an
 * SMIConst or EnabledState constant and sends that constant's ordinal. generateInstance then
 * places the four key properties first in the instance's property list, and
 * constructIndicationInstances reuses the enumeration to find the disk named by an event.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventData;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.SmisDiskCache;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.jserver.profiles.common.EnabledState;

import java.util.HashMap;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Enumerates the array's disks as SELSARIO_DiskDrive instances, skipping system-pool disks, and
 * builds instances for disk indications.
 */
public class DiskDriveProvider extends BaseProvider<DiskDriveData>
{
	/**
	 * Set by initialize from the Spring context. Enumeration needs all three, so nothing works
	 * until initialize has succeeded.
	 */
	private DiskService diskService;
	private ClusterService clusterService;
	private PoolService poolService;	
	
	/**
	 * Any failure looking up a bean is logged and rethrown as a CIM other-failure error for
	 * SELSARIO_DiskDrive, so the provider does not start with missing services.
	 */
	@Override
	public void initialize(ProviderHandle ph) throws WBEMException
	{		
		super.initialize(ph);		
		try
		{
			diskService = (DiskService)SpringApplicationContext.getBean("diskService");
			clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
			poolService = (PoolService) SpringApplicationContext.getBean("poolService");						
		}
		catch(Throwable th)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. initialize " , th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_DiskDrive"), 
									th, "EnumerateInstances", "initialize");
		}
	}
	
	/**
	 * Builds the object path from the request's scheme, host, port and namespace but uses the
	 * provider's own class name. It then lists the same key objects first among the properties,
	 * and any error becomes CIM_ERR_FAILED carrying the cause's message.
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, DiskDriveData diskData) throws WBEMException
	{		
		String classname = pOP.getObjectName();
	
		try
		{
			CIMProperty<?>[] keys = getKeys(diskData);
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
									 mClassName, keys);
	
			CIMProperty<?>[] props = getProperties(diskData, classname, keys);
			return new CIMInstance(op, props);
		 }
		 catch(Throwable th)
		 {
			 throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		 }
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_DiskDrive";
	}

    private SMIConst.OperationalStatus[] getOperationalStatus(Disk disk)
    {
    	return new SMIConst.OperationalStatus[] {SMIConst.OperationalStatus.OK};
	}
	
	/**
	 * Each status is sent as its enum ordinal, so reordering SMIConst.OperationalStatus changes
	 * the numbers clients see. With the fixed OK status, the result is a one-element array.
	 */
	private UnsignedInteger16[] getSmiOperationalStatus(Disk disk)
	{
		SMIConst.OperationalStatus[] opStatuses = getOperationalStatus(disk);
		UnsignedInteger16[] opStatusInts = new UnsignedInteger16[opStatuses.length];
		
		for(int i=0;i<opStatuses.length;i++)
		{
			opStatusInts[i] = new UnsignedInteger16(opStatuses[i].ordinal());
		}			
		
		return opStatusInts;
	}
	
 	private EnabledState getEnabledState(Disk disk)
	{
 		return EnabledState.Enabled;
	}
	
	/**
	 * EnabledState.Enabled is likewise sent by its ordinal position.
	 */
	private UnsignedInteger16 getSmiEnabledState(Disk disk)
	{
		return new UnsignedInteger16(getEnabledState(disk).ordinal());
	}
 	
 	/**
 	 * A null type gives Unknown. Otherwise the upper-cased type must equal the HDD constant
 	 * exactly, while the SSD and NVMe constants need only appear inside it; anything else is
 	 * Unknown.
 	 */
 	private SMIConst.DiskType getDiskType(Disk disk)
 	{
 		String diskType = disk.getDiskType();
		
		if(null == diskType)
		{
			return SMIConst.DiskType.Unknown;
		}
		
		diskType = diskType.toUpperCase();// convert to upper case to avoid case differences
		
		if(0 == diskType.compareTo(Disk.TYPE_HDD))
		{
			return SMIConst.DiskType.HardDisk;
		}
		else if(diskType.contains(Disk.TYPE_GENERIC_SSD) || diskType.contains(Disk.TYPE_NVMe))
		{
			return SMIConst.DiskType.SolidState;
		}
		
		return SMIConst.DiskType.Unknown;
 	}
	
	private UnsignedInteger16 getSmiDiskType(Disk disk)
	{
		return new UnsignedInteger16(getDiskType(disk).ordinal());
	}	
	
	private SMIConst.Encryption getEncryption(Disk disk)
	{	
		// TODO: Find where this is stored
		return SMIConst.Encryption.NotSupported;
	}
	
	private UnsignedInteger16 getSmiEncryption(Disk disk)
	{
		return new UnsignedInteger16(getEncryption(disk).ordinal());
	}
	
	private SMIConst.HealthState getHealthState(Disk disk)
	{		
				
		return SMIConst.HealthState.OK;
	}
	
	private UnsignedInteger16 getSmiHealthState(Disk disk)
	{
		return new UnsignedInteger16(getHealthState(disk).ordinal());
	}
	
	private SMIConst.Availability getAvailability(Disk disk)
	{
		return SMIConst.Availability.RunningFullPower;
	}
	
	private UnsignedInteger16 getSmiAvailability(Disk disk)
	{
		return new UnsignedInteger16(getAvailability(disk).ordinal());
	}
	
	private SMIConst.DiskCapabilities[] getCapabilities(Disk disk)
	{
		return new SMIConst.DiskCapabilities[] { SMIConst.DiskCapabilities.RandomAccess, 
				SMIConst.DiskCapabilities.SupportsWriting,
				SMIConst.DiskCapabilities.SMARTNotification,
				SMIConst.DiskCapabilities.SupportsDualSidedMedia,
				SMIConst.DiskCapabilities.PredismountEjectNotRequired };
	}
	
	/**
	 * Turns the five fixed capabilities into their ordinals in the same order, giving a
	 * five-element array.
	 */
	private UnsignedInteger16[] getSmiCapabilities(Disk disk)
	{
		SMIConst.DiskCapabilities[] caps = getCapabilities(disk);
		UnsignedInteger16[] capInts = new UnsignedInteger16[caps.length];
		
		if(null != capInts && null != caps)
		{
			for(int i=0;i<caps.length;i++)
			{
				capInts[i] = new UnsignedInteger16(caps[i].ordinal());
			}			
			
			return capInts;
		}		
		
		return null;
	}
	
	/**
	 * Disks in the system pool report Unknown and the rest report SAS. Since enumeration skips
	 * system-pool disks, every enumerated drive reports SAS.
	 */
	private SMIConst.InterconnectType getInterconnectType(Disk disk)
	{
		if(StoragePoolLibrary.isDiskInSystemPool(disk))
		{
			return SMIConst.InterconnectType.Unknown;
		}
		
		return SMIConst.InterconnectType.SAS;
	}
	
	private UnsignedInteger16 getSmiInterconnectType(Disk disk)
	{
		return new UnsignedInteger16(getInterconnectType(disk).ordinal());
	}
	
	/**
	 * Solid-state disks report 0. Hard and unknown disks report the disk's own RPM when it is
	 * above 0, else 10000. So an HDD at 7200 gives 7200, one reporting 0 gives 10000, and an NVMe
	 * disk gives 0.
	 */
	private UnsignedInteger32 getSmiRPM(Disk disk)
	{
		long rpm = 0;
		
		switch(getDiskType(disk))
		{
		case SolidState:
			rpm = 0;
			break;
		case HardDisk:
		case Unknown:
		default:
			rpm = 10000;
			if(disk.getDiskRPM() > 0)
			{
				rpm = disk.getDiskRPM();
			}
			break;
		}
		return new UnsignedInteger32(rpm);
	}
	
	/**
	 * Every drive shares the entire-array scoping class and name, fetched once up front. A
	 * ZebiException on one disk is logged and that disk is dropped while the loop goes on; any
	 * other error ends the whole enumeration as an other-failure exception. The finally block
	 * marks the iterator done on both paths.
	 */
	@Override
	public void getInstrumentationData(CloseableAddableIterator<DiskDriveData> pIter, String[] pPropertyList) throws WBEMException
	{
		try
		{
			String scopingClass = StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray);
	    	String scopingName = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);
	    	
	    	// Disks come from SmisDiskCache, which takes the three services and the logger, and
	    	// its map values are walked in whatever order the HashMap gives.
	    	HashMap<String, Disk> diskMap = SmisDiskCache.getCache(clusterService, poolService, diskService, getLogger());	    
	    	for(Disk disk : diskMap.values())
	    	{
	    		try
				{
		    		if(StoragePoolLibrary.isDiskInSystemPool(disk))
		    		{
		    			continue;
		    		}
					
					DiskDriveData diskData = new DiskDriveData(pPropertyList);					
					diskData.setSystemCreationClassName(scopingClass);
					diskData.setSystemName(scopingName);				
					diskData.setCreationClassName(getClassName());				
					// DeviceID is the alias upper-cased while Name keeps the alias as given, so
					// aliases that differ only in case share a DeviceID. A null alias throws
					// NullPointerException here, which is not a ZebiException, so it ends the
					// enumeration.
					String deviceId = disk.getAlias();
					diskData.setDeviceID(deviceId.toUpperCase());
					diskData.setName(disk.getAlias());
					diskData.setOperationalStatus(getSmiOperationalStatus(disk));
					diskData.setEnabledState(getSmiEnabledState(disk));
					diskData.setDiskType(getSmiDiskType(disk));
					diskData.setEncryption(getSmiEncryption(disk));
					diskData.setHealthState(getSmiHealthState(disk));
					diskData.setAvailability(getSmiAvailability(disk));
					diskData.setCapabilities(getSmiCapabilities(disk));
					diskData.setDefaultBlockSize(disk.getBlockSize());
					diskData.setInterconnectType(getSmiInterconnectType(disk));
					diskData.setRPM(getSmiRPM(disk));
										
					pIter.add(diskData);
				}
			    catch (ZebiException ex)
			    {
			    	String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(), ex.getMessage());
			    	log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);			    		
			    }
	    	}							
		}
		catch(Throwable th)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation, getInstrumentationData" , th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_DiskDrive"), 
									th, "EnumerateInstances", "GetInstrumentationData");
		}
		finally
		{		
			pIter.done();
		}
	}

	/**
	 * The four keys must stay in this order, because getProperties copies them by index 0 to 3.
	 */
	private CIMProperty<?>[] getKeys(DiskDriveData diskData)
	{
		@SuppressWarnings("rawtypes")
		CIMProperty[] keys = new CIMProperty[] {
                new CIMProperty<Object>("SystemCreationClassName", CIMDataType.STRING_T, diskData.getSystemCreationClassName(), true),
                new CIMProperty<Object>("SystemName", CIMDataType.STRING_T, diskData.getSystemName(), true),
                new CIMProperty<Object>("CreationClassName", CIMDataType.STRING_T, diskData.getCreationClassName(), true),
				new CIMProperty<Object>("DeviceID", CIMDataType.STRING_T, diskData.getDeviceID(), true)
					};		
		return keys;
	}

	/**
	 * Properties are built from the getters as they are, so a field that was never set goes out
	 * with a null value.
	 */
	private CIMProperty<?>[] getProperties(DiskDriveData diskData, String pClassname, CIMProperty<?>[] keys)
	{
		@SuppressWarnings("rawtypes")
		CIMProperty[] props = new CIMProperty[] {
		keys[0],
		keys[1],
		keys[2],
		keys[3],
        new CIMProperty<Object>("Name", CIMDataType.STRING_T, diskData.getName()),
        new CIMProperty<Object>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, diskData.getOperationalStatus()),
        new CIMProperty<Object>("EnabledState", CIMDataType.UINT16_T, diskData.getEnabledState()),
        new CIMProperty<Object>("DiskType", CIMDataType.UINT16_T, diskData.getDiskType()),                         
        new CIMProperty<Object>("Encryption",CIMDataType.UINT16_T,diskData.getEncryption()),
        new CIMProperty<Object>("HealthState",CIMDataType.UINT16_T,diskData.getHealthState()),
        new CIMProperty<Object>("Availability",CIMDataType.UINT16_T,diskData.getAvailability()),
        new CIMProperty<Object>("Capabilities",CIMDataType.UINT16_ARRAY_T,diskData.getCapabilities()),
		new CIMProperty<Object>("DefaultBlockSize",CIMDataType.UINT64_T,diskData.getDefaultBlockSize()),
		new CIMProperty<Object>("InterconnectType",CIMDataType.UINT16_T,diskData.getInterconnectType()),
		new CIMProperty<Object>("RPM",CIMDataType.UINT32_T,diskData.getRPM())
		};
		return props;
	}
	
	/**
	 * Declares indication support for creation, deletion and modification of any CIM_DiskDrive
	 * instance.
	 */
	@Override
	public String[] getSupportedIndicationQueries()
	{
		return new String[] {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_DiskDrive",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_DiskDrive",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_DiskDrive"
		};
	}

	/**
	 * For a DiskEventData with a non-empty name, re-enumerates every drive with no property filter
	 * and returns the first whose Name matches case-insensitively. System-pool disks are never
	 * matched because enumeration skips them. With no match, a logged WBEMException, or other
	 * event data, the base class builds the result.
	 */
	@Override
    public CIMInstance[] constructIndicationInstances(CIMObjectPath objectPath, Object eventData)
    {
		if(eventData instanceof DiskEventData)
		{
			String diskName = ((DiskEventData)eventData).getDiskName();
			if (diskName != null && !diskName.equalsIgnoreCase("")) {
				CloseableAddableIterator<DiskDriveData> mIter = new CloseableAddableIterator<DiskDriveData>();
				try {
					// The whole array is enumerated for each event, so the cost grows with the
					// number of disks.
					getInstrumentationData(mIter, null);
					while (mIter.hasNext()) {
						DiskDriveData disk = mIter.next();
						if (disk.getName().equalsIgnoreCase(diskName)) {
							mIter.done();
							return new CIMInstance[] { generateInstance(objectPath, disk) };
						}
					}
				} catch (WBEMException e) {
					log(GenericBaseProvider.SMI_LOG_LEVEL.error,
							String.format("%s.constructIndicationInstances: Error constructing Indication Instance", getClassName()),
							e);
				}
			}
		}	
    	
        return super.constructIndicationInstances(objectPath, eventData);
    }
}
