/*
 * Serves the SELSARIO_FSConfigServiceCapabilities class with one instance. getInstrumentationData
 * fills a single FSConfigServiceCapabilitiesData, and generateInstance converts it into a CIM
 * instance keyed by InstanceID. initialize must run before enumeration, because it fetches the
 * ClusterService whose array management address is part of the InstanceID. The published file
 * system types 3 to 7 are the same ones FSCapabilitiesProvider enumerates.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Publishes exactly one SELSARIO_FSConfigServiceCapabilities instance per array.
 */
public class FSConfigServiceCapabilitiesProvider extends BaseProvider<FSConfigServiceCapabilitiesData> {
	
	/**
	 * Assigned only in initialize. Until then, a call to getInstrumentationData fails on the
	 * address lookup and is reported as an other-failure error.
	 */
	private ClusterService clusterService;

	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		
		try {
			// A missing or mistyped bean is logged and rethrown as a WBEM failure, so initialize
			// never returns normally without a cluster service.
			clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
		} catch (Throwable t) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", t);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FSConfigServiceCapabilities"),
				t, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FSConfigServiceCapabilitiesData fSConfigServiceCapabilitiesData) throws WBEMException {
		try {
			CIMProperty<?>[] keys = getKeys(fSConfigServiceCapabilitiesData);
			// Copies the scheme, host, port and namespace from the request path and swaps in this
			// class name, with the InstanceID key alone.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
					mClassName, keys);

			CIMProperty<?>[] props = getProperties(fSConfigServiceCapabilitiesData, keys);
			return new CIMInstance(op, props);
		} catch (Throwable t) {
			// Any throwable becomes CIM_ERR_FAILED with just its message text.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<FSConfigServiceCapabilitiesData> pIter, String[] pPropertyList) throws WBEMException {
		try {
			FSConfigServiceCapabilitiesData fSConfigServiceCapabilitiesData = new FSConfigServiceCapabilitiesData(pPropertyList);

			//Fill the response
			fSConfigServiceCapabilitiesData.setInstanceID(String.format("%s:%s_%s", getClassSchema(), getClassName(), clusterService.getArrayManagementAddress()));
			// ElementName leaves out the array management address that InstanceID appends.
			fSConfigServiceCapabilitiesData.setElementName(String.format("%s:%s", getClassSchema(), getClassName()));
			// Must stay in step with the 3 to 7 loop in FSCapabilitiesProvider, which publishes
			// one capabilities instance per listed type.
			fSConfigServiceCapabilitiesData.setSupportedActualFileSystemTypes(new int[]{3, 4, 5, 6, 7});
			// The synchronous and asynchronous lists name the same five methods, in the same
			// order.
			fSConfigServiceCapabilitiesData.setSupportedSynchronousMethods(new int[]{SMIConst.FSConfigServiceMethods.CreateFileSystem.getValue(), SMIConst.FSConfigServiceMethods.DeleteFileSystem.getValue(), SMIConst.FSConfigServiceMethods.ModifyFileSystem.getValue(), SMIConst.FSConfigServiceMethods.CreateGoalSettings.getValue(), SMIConst.FSConfigServiceMethods.GetRequiredStorageSize.getValue()});
			fSConfigServiceCapabilitiesData.setSupportedAsynchronousMethods(new int[]{SMIConst.FSConfigServiceMethods.CreateFileSystem.getValue(), SMIConst.FSConfigServiceMethods.DeleteFileSystem.getValue(), SMIConst.FSConfigServiceMethods.ModifyFileSystem.getValue(), SMIConst.FSConfigServiceMethods.CreateGoalSettings.getValue(), SMIConst.FSConfigServiceMethods.GetRequiredStorageSize.getValue()});
			fSConfigServiceCapabilitiesData.setInitialAvailability(0);

			//Add to response
			pIter.add(fSConfigServiceCapabilitiesData);

		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format(
							"Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
							getClassName()),
					th);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FSConfigServiceCapabilities"),
					th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
		finally {
			// Signals the end of the enumeration whether or not the record was added.
			pIter.done();
		}
	}
	
	private CIMProperty<?>[] getKeys(FSConfigServiceCapabilitiesData fSConfigServiceCapabilitiesData) {
		CIMProperty<?>[] retProps = new CIMProperty[1];
		// The true flag makes InstanceID a key property.
		retProps[0] = new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, fSConfigServiceCapabilitiesData.getInstanceID(), true);
		
		return retProps;
	}

	private CIMProperty<?>[] getProperties(FSConfigServiceCapabilitiesData fSConfigServiceCapabilitiesData, CIMProperty<?>[] keys) {
		CIMProperty<?>[] retProps = new CIMProperty[6];
		
		// The key property is reused as the first of six positional entries, so InstanceID appears
		// both in the path and among the property values. The array size must match the entries
		// set below.
		retProps[0] = keys[0];
		retProps[1] = new CIMProperty<String>("ElementName", CIMDataType.STRING_T, fSConfigServiceCapabilitiesData.getElementName());
		retProps[2] = new CIMProperty<UnsignedInteger16[]>("SupportedActualFileSystemTypes", CIMDataType.UINT16_ARRAY_T, fSConfigServiceCapabilitiesData.getSupportedActualFileSystemTypes());
		retProps[3] = new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousMethods", CIMDataType.UINT16_ARRAY_T, fSConfigServiceCapabilitiesData.getSupportedSynchronousMethods());
		retProps[4] = new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousMethods", CIMDataType.UINT16_ARRAY_T, fSConfigServiceCapabilitiesData.getSupportedAsynchronousMethods());
		retProps[5] = new CIMProperty<UnsignedInteger16>("InitialAvailability", CIMDataType.UINT16_T, fSConfigServiceCapabilitiesData.getInitialAvailability());
		
		return retProps;
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_FSConfigServiceCapabilities";
	}
	
}
