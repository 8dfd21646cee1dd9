/*
 * Publishes a single capabilities instance for the SCSI protocol controllers. Its ID and element
 * name come from the array's scoping system name, which is looked up through the cluster service.
 * getInstrumentationData fills one data object, and generateInstance turns it into a CIM instance
 * keyed only by InstanceID. initialize has to supply the cluster service before enumeration.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * This class represents the CIMInstance for the SCSI protocol controller capabilities
 */
public class SCSIProtocolControllerCapabilitiesProvider extends BaseProvider<SCSIProtocolControllerCapabilitiesData> {
	private ClusterService clusterService;

	/*
	 * Initialize instrumentation.
	 */
	@Override
	public void initialize(final ProviderHandle handle) throws WBEMException {
		super.initialize(handle);

		try {
			// A lookup failure is only logged, not rethrown, so initialize still returns normally.
			clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");

		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,	String.format("%s: initialize(): Unable to initialize instrumentation", getClassName()), th);
		}
	}

	/*
	 * Generate CIMInstance for given capabilities data
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, SCSIProtocolControllerCapabilitiesData scsi) throws WBEMException {

		// The requested class name is passed on to getProperties. The object path itself always
		// uses this provider's class name.
		String classname = pOP.getObjectName();

		try {

			CIMProperty<?>[] keys = getKeys(scsi);
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
					this.mClassName, keys);

			CIMProperty<?>[] props = getProperties(scsi, classname, keys);

			return new CIMInstance(op, props);
		} catch (Throwable th) {
			// Any failure is rethrown as CIM_ERR_FAILED carrying only the original message.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}

	/*
	 * Method to enumerate instance data and add in iterator
	 * 
	 * @param pIter,
	 * 
	 * @param pPropertyList,
	 */
	@Override
	protected void getInstrumentationData(final CloseableAddableIterator<SCSIProtocolControllerCapabilitiesData> pIter, final String[] pPropertyList) throws WBEMException
	{
		try {
			// The scoping name is asked for at whole-array scope.
			String scopingName = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);

			SCSIProtocolControllerCapabilitiesData capData = new SCSIProtocolControllerCapabilitiesData(pPropertyList);
			// For a scoping name "A1", ElementName is
			// "SELSARIO_SCSIProtocolControllerCapabilities_A1" and InstanceID is that name prefixed
			// by the class schema and ":".
			String elementName = String.format("%s_%s", getClassName(), scopingName);
			String instanceID = String.format("%s:%s", getClassSchema(), elementName);
						
			capData.setInstanceID(instanceID);
			capData.setElementName(elementName);
			capData.setElementNameEditSupported(true);
			capData.setMaxElementNameLen(256);
			capData.setElementNameMask("[a-zA-Z0-9_-]+_[a-zA-Z0-9_-]+_[a-zA-Z0-9_-]/[a-zA-Z0-9_-]/[a-zA-Z0-9_-]/_\\d+");
			
			// Each call adds exactly one data object.
			pIter.add(capData);			
			
		} catch (Throwable th) {
			String msg = String.format("Fatal error enumerating %s data.", getClassName());
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
			// Failures are logged and rethrown as an other-failure error for the
			// EnumerateInstances operation.
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_SCSIProtocolControllerCapabilities"), th, "EnumerateInstances", "GetInstrumentationData");
		} finally {
			// The iterator is marked done on success and failure alike.
			pIter.done();
		}
	}

	private CIMProperty<?>[] getKeys(SCSIProtocolControllerCapabilitiesData scsi) {

		// InstanceID is the only key property and is flagged as a key.
		CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, scsi.getInstanceID(), true) };

		return keys;
	}

	private CIMProperty<?>[] getProperties(SCSIProtocolControllerCapabilitiesData scsi, String pClassname, CIMProperty<?>[] keys) {

		// The same key property object is reused as the first property, so the path and the
		// instance agree on InstanceID.
		CIMProperty<?>[] props = { keys[0], /* inherited: String InstanceID key */
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, scsi.getElementName()),
				new CIMProperty<Boolean>("ElementNameEditSupported", CIMDataType.BOOLEAN_T, scsi.getElementNameEditSupported()), 
				new CIMProperty<UnsignedInteger16>("MaxElementNameLen", CIMDataType.UINT16_T, scsi.getMaxElementNameLen()), 
				new CIMProperty<String>("ElementNameMask", CIMDataType.STRING_T, scsi.getElementNameMask()) };

		return props;
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_SCSIProtocolControllerCapabilities";
	}
}
