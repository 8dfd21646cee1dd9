/*
 * Publishes one SELSARIO_PhysicalDisk instance for each cached disk outside the system pool.
 * initialize must fetch the Spring beans first, because getInstrumentationData passes the cluster,
 * pool and disk services to the disk cache. getInstrumentationData fills one PhysicalDiskData per
 * disk and adds it to the iterator. generateInstance later turns each entry into a CIMInstance
 * through getKeys and getProperties. The static helpers build and compare serial ids of the form
 * disk_chassis, turning underscores inside each part into tildes so that the joining underscore
 * stays unique.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.SmisDiskCache;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.HashMap;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

public class PhysicalDiskProvider extends BaseProvider<PhysicalDiskData>
{
	private DiskService diskService;
	private ClusterService clusterService;
	private PoolService poolService;
	private HAService haService;

	public PhysicalDiskProvider()
	{
	}


	/**
	 * Looks up the services used for instrumentation before any data access takes place.
	 */
	@Override
	public void initialize(ProviderHandle handle) throws WBEMException
	{
		// The base initialization runs before the beans are looked up.
		super.initialize(handle);

		try
		{
			diskService = (DiskService) SpringApplicationContext.getBean("diskService");
			clusterService =  (ClusterService) SpringApplicationContext.getBean("clusterService");
			poolService =  (PoolService) SpringApplicationContext.getBean("poolService");
			haService=  (HAService) SpringApplicationContext.getBean("haService");
		}
		catch (Throwable th)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to initialize PhysicalDiskProvider for instrumentation", th);
			// A bean that cannot be found or cast is reported as a generic failure, tagged with
			// EnumerateInstances and initialize.
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
					"SELSARIO_PhysicalDisk"), th, "EnumerateInstances",
					"initialize");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, PhysicalDiskData diskData)
			throws WBEMException
	{
		// The new path uses the base class's mClassName, while the requested object name goes only
		// to getProperties.
		String classname = pOP.getObjectName();
		try
		{
			CIMProperty<?>[] keys = getKeys(diskData);
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(),
					pOP.getNamespace(), mClassName, keys);

			CIMProperty<?>[] props = getProperties(diskData, classname, keys);

			return new CIMInstance(op, props);
		}
		catch (Throwable th)
		{
			// Only the message survives here; the cause is not attached to the thrown exception.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}

	@Override
	protected String getClassName()
	{
		return "SELSARIO_PhysicalDisk";
	}

	/**
	 * Splits at the first underscore only. For example, "AB~1_C~2" gives "C~2", still
	 * tilde-encoded. Null, empty or underscore-free input gives "".
	 */
	public static String getChassisSerialNumber(String serialNumId)
	{
		String chassisSerialId = "";
		if( !StringUtils.isEmpty(serialNumId) )
		{
			String[] serialNumItems = serialNumId.split("_", 2);
			if( null != serialNumItems && 2 == serialNumItems.length )
				chassisSerialId = serialNumItems[1];
		}
		return chassisSerialId;
	}

	public static String encodeSerialNum(String serialNum)
	{
		// A null argument throws NullPointerException. The pattern "_" has no regex meaning, so it
		// is replaced literally.
		return serialNum.replaceAll("_", "~");
	}

	public static String encodeSerialId(String diskSerialNum, String chassisSerialNum)
	{
		// For example, disk "AB_1" and chassis "C_2" give "AB~1_C~2", which getChassisSerialNumber
		// can split back at the single remaining underscore.
		return String.format("%s_%s", encodeSerialNum(diskSerialNum), encodeSerialNum(chassisSerialNum) );
	}

	public static boolean equalsSerialNum(String lhsSerialNum, String rhsSerialNum)
	{
		// Both sides are encoded before comparing, so "a_b" and "A~B" count as equal.
		String lhs = encodeSerialNum(lhsSerialNum);
		String rhs = encodeSerialNum(rhsSerialNum);
		
		return lhs.equalsIgnoreCase(rhs);
	}
	

	/**
	 * Builds a PhysicalDiskData entry for every cached disk outside the system pool
	 * and adds it to the iterator.
	 */
	@Override
	public void
			getInstrumentationData(CloseableAddableIterator<PhysicalDiskData> pIter, String[] pPropertyList)
					throws WBEMException
	{
		try
		{
			// The cache is keyed by String, and only its values are used here.
			HashMap<String,Disk> diskMap = SmisDiskCache.getCache(clusterService, poolService, 
					diskService, getLogger());
			
			for( Disk disk : diskMap.values() )
			{
				try
				{
					// Disks in the system pool are left out of the enumeration entirely.
					if( StoragePoolLibrary.isDiskInSystemPool(disk) )
						continue;
		
					PhysicalDiskData physicalDisk = new PhysicalDiskData(pPropertyList);
		
					physicalDisk.setCreationClassName(getClassName());
					physicalDisk.setTag(disk.getAlias());
					physicalDisk.setManufacturer(disk.getVendor());
					physicalDisk.setModel(disk.getProduct());
					physicalDisk.setSerialNumber( encodeSerialId(disk.getDiskSerial(), disk.getChassisSerial()) );
					physicalDisk.setPartNumber(disk.getProduct());
					physicalDisk.setDescription(String.format("%s %s %s %s %s",disk.getDiskType(),
							disk.getUseType(), disk.getProduct(), disk.getVendor(), disk.getName()));
		
					pIter.add(physicalDisk);
				}
				catch (Exception th) 
				{
					log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error while enumerating disks at %s:getInstrumentationData()", getClassName()), th);
				}
			} // for... each disk in collection
		}
		catch (Throwable th)
		{
			// Failures outside the per-disk loop, such as loading the cache, abort the enumeration
			// with a generic failure.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation, getInstrumentationData", th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
					"SELSARIO_PhysicalDisk"), th, "EnumerateInstances",
					"GetInstrumentationData");
		}
		finally
		{
			// done is called on success and on failure, so the consumer of the iterator always
			// sees the end of the data.
			pIter.done();
		}
	}


	/**
	 * Both entries are flagged as keys. Their order matters, because getProperties reuses keys[0]
	 * and keys[1] by position.
	 */
	private CIMProperty<?>[] getKeys(PhysicalDiskData physicalDisk)
	{
		CIMProperty<?>[] keys = { 
				new CIMProperty("CreationClassName", CIMDataType.STRING_T, physicalDisk.getCreationClassName(),
						true),
				
				new CIMProperty("Tag", CIMDataType.STRING_T, physicalDisk.getTag(),
						true) 
		};
		return keys;
	}

	private CIMProperty<?>[] getProperties(PhysicalDiskData physicalDisk, String pClassname, CIMProperty<?>[] keys)
	{
		// The key properties are repeated in the instance body, so the instance and its path carry
		// the same key values.
		CIMProperty<?>[] props = { keys[0], keys[1],
				new CIMProperty("Manufacturer", CIMDataType.STRING_T, physicalDisk.getManufacturer()),
				
				new CIMProperty("Model", CIMDataType.STRING_T, physicalDisk.getModel()),
				
				new CIMProperty("SerialNumber", CIMDataType.STRING_T, physicalDisk.getSerialNumber()),
				
				new CIMProperty("PartNumber", CIMDataType.STRING_T, physicalDisk.getPartNumber()),
				
				new CIMProperty("Description", CIMDataType.STRING_T, physicalDisk.getDescription())
		};
		return props;
	}
}
