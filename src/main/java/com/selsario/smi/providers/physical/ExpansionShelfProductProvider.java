/*
 * Builds shelf product instances from the same JBOD list that ExpansionShelfPackageProvider reads.
 * getInstrumentationData fills one ExpansionShelfProductData per JBOD, and generateInstance turns
 * each into a CIMInstance keyed by Name, IdentifyingNumber, Vendor and Version. initialize must
 * run before enumeration so both services are set. IdentifyingNumber uses the same
 * serial-and-index text that the package provider writes as its Tag.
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
 * Publishes one SELSARIO_ExpansionShelfProduct instance for each JBOD that the disk service reports.
 */
public class ExpansionShelfProductProvider extends BaseProvider<ExpansionShelfProductData> {

	/**
	 * Set by bean name in initialize; systemInfoService gives the Vendor key and diskService the
	 * JBOD list.
	 */
	private SystemInfoService systemInfoService;
	private DiskService diskService;

	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {

		super.initialize(handle);
		
		// A failed lookup or a bean of the wrong type is logged and raised as an other-failure
		// error naming SELSARIO_ExpansionShelfProduct.
		try {
			this.systemInfoService = (SystemInfoService) SpringApplicationContext.getBean("systemInfoService");
			this.diskService = (DiskService) SpringApplicationContext.getBean("diskService");
		}
		catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. initialize ", th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ExpansionShelfProduct"), th, "EnumerateInstances", "initialize");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, ExpansionShelfProductData shelfProduct) throws WBEMException {

		String classname = pOP.getObjectName();
		
		try {
			CIMProperty<?>[] keys = getKeys(shelfProduct);
			// The request path supplies scheme, host, port and namespace; mClassName supplies the
			// class name and getKeys the four keys.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), this.mClassName, keys);
			CIMProperty<?>[] props = getProperties(shelfProduct, classname, keys);
			return new CIMInstance(op, props);
		}
		catch (Throwable th) {
			// Failures collapse to CIM_ERR_FAILED with only the message of the cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}

	/**
	 * Method to get the product name of a JBOD.
	 *   The product name is the chassis model, followed by the chassis revision when that is not empty.
	 *   Example, chassisModel = A2S56-0060S and chassisRevision = 0b10, Product name = A2S56-0060S 0b10 
	 */
	public String getJbodChassisModel(JBOD jbod) {
		
		// ExpansionShelfPackageProvider holds its own copy of this rule, so changing only one copy
		// makes the product Name and the package Model differ for the same shelf.
		String chassisModel = jbod.getChassisModel();
		
		// if the revision number is not empty, include it in the product name 
		if (!StringUtil.isEmpty(jbod.getChassisRevision())) {
			chassisModel = chassisModel + " " + jbod.getChassisRevision();
		}
		
		return chassisModel; 
	}
	
	/**
	 * Method to get the identifying number of a JBOD.
	 *   It is the chassis serial followed by the chassis index, e.g. "ie654-7451b0 0" or "ie654-7451b0 1".
	 */
	public String getSmiIdentifyingNumber(JBOD jbod) {
		// Serial S1 with index 2 gives "S1 2", the same text the package provider uses as its Tag.
		return String.format("%s %d",jbod.getChassisSerial(), jbod.getChassisIndex());
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<ExpansionShelfProductData> pIter, String pPropertyList[]) throws WBEMException {

		boolean elevated = false;

		try {
			// get the list of JBOD disk shelves
			Appliance diskAppl = this.diskService.getApplianceDisks(IncludeType.ALL);
			// A null JBOD list gives an empty result, while a null appliance throws and fails the
			// whole enumeration.
			List<JBOD> jbods = diskAppl.getJbodList();

			if (null != jbods) {
				for (JBOD jbod : jbods) {
					ExpansionShelfProductData shelfProduct = new ExpansionShelfProductData(pPropertyList);
					// Name, Version and ElementName all take getJbodChassisModel, so all three
					// hold the same text, e.g. "A2S56-0060S 0b10".
					shelfProduct.setName(getJbodChassisModel(jbod));
					shelfProduct.setIdentifyingNumber(getSmiIdentifyingNumber(jbod));
					// Vendor, a key, is the software vendor from the system info service rather
					// than a value read from the JBOD.
					shelfProduct.setVendor(this.systemInfoService.getSwVendor());
					shelfProduct.setVersion(getJbodChassisModel(jbod));
					shelfProduct.setElementName(getJbodChassisModel(jbod));

					pIter.add(shelfProduct);
				}
			}
		} catch (Throwable th) {
			// Any failure, even for one shelf, aborts the enumeration and is reported as an
			// other-failure error.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation", th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ExpansionShelfProduct"), th, "EnumerateInstances", "GetInstrumentationData");
		} finally {
			// The iterator is marked done in every case, including after partial output.
			pIter.done();
		}
	}

	/**
	 * All four properties are keys, and getProperties copies them by position, so their order must
	 * stay as is.
	 */
	private CIMProperty<?>[] getKeys(ExpansionShelfProductData shelfProduct) {
		CIMProperty<?>[] keys = {
				new CIMProperty<>("Name", CIMDataType.STRING_T, shelfProduct.getName(), true),
				new CIMProperty<>("IdentifyingNumber", CIMDataType.STRING_T, shelfProduct.getIdentifyingNumber(), true),
				new CIMProperty<>("Vendor", CIMDataType.STRING_T, shelfProduct.getVendor(), true),
				new CIMProperty<>("Version", CIMDataType.STRING_T, shelfProduct.getVersion(), true)
		};
		return keys;
	}

	/**
	 * Adds ElementName as the only non-key property after the four key objects.
	 */
	private CIMProperty<?>[] getProperties(ExpansionShelfProductData shelfProduct, String pClassname, CIMProperty<?>[] keys) {

		CIMProperty<?>[] props = {
				keys[0],
				keys[1],
				keys[2],
				keys[3],
				new CIMProperty<>("ElementName", CIMDataType.STRING_T, shelfProduct.getElementName())
		};
		return props;
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_ExpansionShelfProduct";
	}
}
