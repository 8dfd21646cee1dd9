/*
 * Reads the JBOD list from the disk service and turns each shelf into ExpansionShelfPackageData.
 * generateInstance then converts each one to a CIMInstance keyed by CreationClassName and Tag.
 * Both services are looked up in initialize and must be set before enumeration, since
 * getInstrumentationData calls both. The Model text comes from getJbodChassisModel, the same rule
 * ExpansionShelfProductProvider applies to its Name, so package and product describe a shelf
 * alike.
 */
package com.selsario.smi.providers.physical;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Publishes one SELSARIO_ExpansionShelfPackage instance for each JBOD that the disk service reports.
 */
public class ExpansionShelfPackageProvider extends BaseProvider<ExpansionShelfPackageData> {

	/**
	 * Set by bean name in initialize; systemInfoService supplies the Manufacturer text and
	 * diskService the shelf list.
	 */
	private SystemInfoService systemInfoService;
	private DiskService diskService;

	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {

		super.initialize(handle);
		
		// A failed lookup or a bean of the wrong type is logged and raised as a WBEM other-failure
		// error naming SELSARIO_ExpansionShelfPackage.
		try {
			this.systemInfoService = (SystemInfoService) SpringApplicationContext.getBean("systemInfoService");
			this.diskService = (DiskService) SpringApplicationContext.getBean("diskService");
		} 
		catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ControllerProvider, initialize ", th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ExpansionShelfPackage"), th, "EnumerateInstances", "initialize");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, ExpansionShelfPackageData expansionShelf) throws WBEMException {

		String classname = pOP.getObjectName();
		
		try {
			CIMProperty<?>[] keys = getKeys(expansionShelf);
			// Only the class name differs from the request path: it comes from mClassName, while
			// the keys come from getKeys.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), this.mClassName, keys);
			CIMProperty<?>[] props = getProperties(expansionShelf, classname, keys);
			return new CIMInstance(op, props);
		}
		catch (Throwable th) {
			// Any failure here becomes CIM_ERR_FAILED carrying only the message of the cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}
	
	/**
	 * Method to get the product name of a JBOD.
	 * The product name is the chassis model, followed by the chassis revision when that is not empty.
	 * Example, chassisModel = A2S56-0060S and chassisRevision = 0b10, Product name = A2S56-0060S 0b10 
	 */
	public String getJbodChassisModel(JBOD jbod) {
		
		// Plain string concatenation is used, so a null model with a present revision yields text
		// starting with null.
		String chassisModel = jbod.getChassisModel();
		
		// if the revision number is not empty, include it in the product name 
		if (!StringUtil.isEmpty(jbod.getChassisRevision())) {
			chassisModel = chassisModel + " " + jbod.getChassisRevision();
		}
		
		return chassisModel; 
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<ExpansionShelfPackageData> pIter, String pPropertyList[]) throws WBEMException {

		boolean elevated = false;

		try {
			// get the list of JBOD disk shelves
			Appliance diskAppl = this.diskService.getApplianceDisks(IncludeType.ALL);
			// A null JBOD list gives an empty enumeration rather than an error, while a null
			// appliance throws and fails the whole call.
			List<JBOD> jbods = diskAppl.getJbodList();

			if (null != jbods) {
				for (JBOD jbod : jbods) {
					ExpansionShelfPackageData shelfPackage = new ExpansionShelfPackageData(pPropertyList);
					// CreationClassName is this provider's class name, making it one of the two
					// keys together with Tag.
					shelfPackage.setCreationClassName(getClassName());
					// Tag is a key. As in the product's IdentifyingNumber, the chassis index follows
					// the serial, so two shelves that report the same chassis serial keep apart.
					shelfPackage.setTag(String.format("%s %d", jbod.getChassisSerial(), jbod.getChassisIndex()));
					// Manufacturer comes from the system info service rather than from the JBOD,
					// while Model and SerialNumber come from the shelf itself.
					shelfPackage.setManufacturer(this.systemInfoService.getSwVendor());
					shelfPackage.setModel(getJbodChassisModel(jbod));
					shelfPackage.setSerialNumber(jbod.getChassisSerial());
					
					pIter.add(shelfPackage);
				}
			}
		} catch (Throwable th) {
			// Any failure, including one raised for a single shelf, aborts the whole enumeration
			// and is reported as an other-failure error.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation", th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ExpansionShelfPackage"), th, "EnumerateInstances", "GetInstrumentationData");
		} finally {
			// done() runs in every case, so the iterator is closed after partial output as well.
			pIter.done();
		}
	}

	/**
	 * CreationClassName and Tag are the only keys; getProperties copies them by index, so this
	 * order must be kept.
	 */
	private CIMProperty<?>[] getKeys(ExpansionShelfPackageData shelfPackage) {
		CIMProperty<?>[] keys = {
				new CIMProperty<>("CreationClassName", CIMDataType.STRING_T, shelfPackage.getCreationClassName(), true),
				new CIMProperty<>("Tag", CIMDataType.STRING_T, shelfPackage.getTag(), true)
		};
		return keys;
	}

	/**
	 * Reuses the two key objects and adds Manufacturer, Model and SerialNumber as non-key
	 * properties.
	 */
	private CIMProperty<?>[] getProperties(ExpansionShelfPackageData shelfPackage, String pClassname, CIMProperty<?>[] keys) {

		CIMProperty<?>[] props = {
				keys[0],
				keys[1],
				new CIMProperty<>("Manufacturer", CIMDataType.STRING_T, shelfPackage.getManufacturer()),
				new CIMProperty<>("Model", CIMDataType.STRING_T, shelfPackage.getModel()),
				new CIMProperty<>("SerialNumber", CIMDataType.STRING_T, shelfPackage.getSerialNumber())
		};
		return props;
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_ExpansionShelfPackage";
	}
}
