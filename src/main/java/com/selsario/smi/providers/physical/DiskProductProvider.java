/*
 * Turns the cached disk map into SELSARIO_DiskProduct instances in two stages. First,
 * getInstrumentationData walks SmisDiskCache and adds one DiskProductData per kept disk to the
 * iterator. Then generateInstance turns each DiskProductData into a CIMInstance: getKeys supplies
 * four key properties and getProperties supplies the full property set. initialize must run first,
 * because the services it looks up are passed to the cache call.
 */
package com.selsario.smi.providers.physical;

import com.selsario.skywalk.common.exception.ZebiException;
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

/**
 * Publishes one SELSARIO_DiskProduct instance per disk in SmisDiskCache, leaving out disks in the
 * system storage pool.
 */
public class DiskProductProvider extends BaseProvider<DiskProductData> {

	/**
	 * These service handles are looked up by bean name in initialize and stay null until then;
	 * cluster, pool and disk services feed SmisDiskCache.getCache.
	 */
	private DiskService diskService;
	private ClusterService clusterService;
	private PoolService poolService;
	private HAService haService;
	
	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);

		// Any failure of the bean lookups, including a ClassCastException from a bean of the wrong
		// type, is logged and raised as a WBEM other-failure error naming this class and the
		// initialize step.
		try {
			this.diskService = (DiskService) SpringApplicationContext.getBean("diskService");
			this.clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
			this.poolService = (PoolService) SpringApplicationContext.getBean("poolService");
			this.haService = (HAService) SpringApplicationContext.getBean("haService");
		}
		catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("%s: initialize(): Unable to initialize instrumentation", getClassName()), th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_DiskProduct"), th, "EnumerateInstances", "initialize");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, DiskProductData diskProductData) throws WBEMException {

		String classname = pOP.getObjectName();
		
		try {
			CIMProperty<?>[] keys = getKeys(diskProductData);
			// The path keeps the scheme, host, port and namespace of the request path, takes its
			// class name from mClassName rather than from pOP, and carries the keys from getKeys.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), this.mClassName, keys);
			CIMProperty<?>[] props = getProperties(diskProductData, classname, keys);
			return new CIMInstance(op, props);
		}
		catch (Throwable th) {
			// Any failure while building the instance is reported as CIM_ERR_FAILED with only the
			// message of the cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<DiskProductData> pIter, String pPropertyList[]) throws WBEMException {

		try {
			// Only the values of the cached map are used, so its keys have no effect on the
			// output.
			HashMap<String, Disk> diskMap = SmisDiskCache.getCache(this.clusterService, this.poolService, this.diskService, getLogger());

			for(Disk disk : diskMap.values()) {
				// Only a ZebiException is caught per disk; that disk is logged and left out while
				// the loop goes on, but any other exception leaves the loop and reaches the outer
				// catch.
				try {
					// Skip system disks (disks that are a part of the system storage pool)
					if (StoragePoolLibrary.isDiskInSystemPool(disk)) {
						continue;
					}
					
					DiskProductData diskProductData = new DiskProductData(pPropertyList);
					diskProductData.setName(disk.getName());
					// IdentifyingNumber takes the disk alias and Version takes the product string,
					// so a disk with vendor V and product P100 gives Vendor V and Version P100.
					diskProductData.setIdentifyingNumber(disk.getAlias());
					diskProductData.setVendor(disk.getVendor());
					diskProductData.setVersion(disk.getProduct());
					// Vendor, disk type and product are joined with single spaces, e.g. V, SSD and
					// P100 give "V SSD P100"; a null part shows as the text null.
					diskProductData.setElementName(String.format("%s %s %s", disk.getVendor(), disk.getDiskType(), disk.getProduct()));

					pIter.add(diskProductData);
				}
				catch (ZebiException th) {
					log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error while enumerating disks at %s:getInstrumentationData()", getClassName()), th);
				}
			}
		}
		catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation, getInstrumentationData", th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_DiskProduct"), th, "EnumerateInstances", "GetInstrumentationData");
		}
		finally {
			// done() runs on success and on failure alike, so the iterator is closed even when
			// enumeration throws.
			pIter.done();
		}
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_DiskProduct";
	}

	/**
	 * All four properties carry the key flag, and getProperties copies them by index 0 to 3, so
	 * their order must stay as is.
	 */
	private CIMProperty<?>[] getKeys(DiskProductData diskProductData) {
		
		return new CIMProperty<?>[]{
				new CIMProperty<>("Name", CIMDataType.STRING_T, diskProductData.getName(), true),
				new CIMProperty<>("IdentifyingNumber", CIMDataType.STRING_T, diskProductData.getIdentifyingNumber(), true),
				new CIMProperty<>("Vendor", CIMDataType.STRING_T, diskProductData.getVendor(), true),
				new CIMProperty<>("Version", CIMDataType.STRING_T, diskProductData.getVersion(), true)
		};
	}

	/**
	 * Reuses the four key objects from getKeys and adds ElementName as the only non-key property.
	 */
	private CIMProperty<?>[] getProperties(DiskProductData diskProductData, String pClassname, CIMProperty<?>[] keys) {
		
		return new CIMProperty<?>[]{
				keys[0],
				keys[1],
				keys[2],
				keys[3],
				new CIMProperty<>("ElementName", CIMDataType.STRING_T, diskProductData.getElementName())
		};
	}
}
