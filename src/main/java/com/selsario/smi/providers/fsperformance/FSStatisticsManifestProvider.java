/*
 * Serves a manifest instance that declares every file-system statistic as included. initialize
 * must run first, since it looks up the cluster service that getInstrumentationData needs to build
 * the identifier. getInstrumentationData fills one data object and hands it to the iterator, and
 * generateInstance turns such an object into a CIM instance, using getKeys for the object path and
 * getProperties for the full property list. initialize and getInstrumentationData log their
 * failures before rethrowing them as WBEM exceptions.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class FSStatisticsManifestProvider extends BaseProvider<FSStatisticsManifestData> {
	/**
	 * Set only by initialize; if enumeration runs while this is still null, the resulting
	 * NullPointerException is caught there and reported as an enumeration failure.
	 */
	private ClusterService clusterService;
	
	@Override
	public void initialize(ProviderHandle handle) 
			throws WBEMException {
		super.initialize(handle);
		
		try {
			// Any Throwable from the lookup, including a missing bean or a ClassCastException from
			// the cast, is logged and rethrown as an other-failure WBEM exception.
			clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
		} catch(final Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
			throw WBEMOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()), th,
					WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_FSStatisticsManifest";
	}
	
	@Override
	protected CIMInstance generateInstance(final CIMObjectPath pOP, final FSStatisticsManifestData fSStatisticsManifestData) throws WBEMException {
		try {
			final CIMProperty<?>[] keys = getKeys(fSStatisticsManifestData);
			// The new path keeps the scheme, host, port and namespace of the requested path but
			// takes the class name from mClassName and the keys from this data object.
			final CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
			// The key array is passed in so that the same InstanceID property object appears both
			// in the path and among the instance properties.
			final CIMProperty<?>[] props = getProperties(fSStatisticsManifestData, keys);
	
			return new CIMInstance(op, props);
		} catch(final Throwable th) {
			// Every failure, checked or unchecked, becomes a WBEMException with code 1 that
			// carries only the message text.
			throw new WBEMException(1, th.getMessage());
		}				
	}
	
	@Override
	protected void getInstrumentationData(
			CloseableAddableIterator<FSStatisticsManifestData> pIter,
			String[] pPropertyList) throws WBEMException {
		try {
			FSStatisticsManifestData fSStatisticsManifestData = new FSStatisticsManifestData(pPropertyList);
			
			// For example, with a class schema of S and a management address of mgmt0, the
			// identifier is S:SELSARIO_FSStatisticsManifest_mgmt0, and the same string is also
			// used as the element name.
			String id = String.format("%s:%s_%s", getClassSchema(), getClassName(),
					clusterService.getArrayManagementAddress());
			fSStatisticsManifestData.setInstanceID(id);
			fSStatisticsManifestData.setElementName(id);
			fSStatisticsManifestData.setElementType(103);
			fSStatisticsManifestData.setOtherElementTypeDescription(null);
			// All sixteen include flags are set to true, so the manifest claims every statistic;
			// the calls can be made in any order.
			fSStatisticsManifestData.setIncludeBytesRead(true);
			fSStatisticsManifestData.setIncludeBytesWritten(true);
			fSStatisticsManifestData.setIncludeMetadataBytesRead(true);
			fSStatisticsManifestData.setIncludeMetadataBytesWritten(true);
			fSStatisticsManifestData.setIncludeMetadataReadIOs(true);
			fSStatisticsManifestData.setIncludeMetadataWriteIOs(true);
			fSStatisticsManifestData.setIncludeOtherIOs(true);
			fSStatisticsManifestData.setIncludeReadIOs(true);
			fSStatisticsManifestData.setIncludeReadIOTimeCounter(true);
			fSStatisticsManifestData.setIncludeWriteIOs(true);
			fSStatisticsManifestData.setIncludeWriteIOTimeCounter(true);
			fSStatisticsManifestData.setIncludeStatisticTime(true);
			fSStatisticsManifestData.setIncludeTotalBytesTransferred(true);
			fSStatisticsManifestData.setIncludeTotalIdleTimeCounter(true);
			fSStatisticsManifestData.setIncludeTotalIOs(true);
			fSStatisticsManifestData.setIncludeTotalIOTimeCounter(true);
			
			// One data object is added for each enumeration.
			pIter.add(fSStatisticsManifestData);			
		} catch(final Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method %s", getClassName(), "getInstrumentationData"), th);
			throw GenericOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()), th,
					"EnumerateInstances", "GetInstrumentationData");
		} finally {
			// done is called on success and on failure, so the consumer of the iterator is told
			// that the enumeration ended even when the exception propagates.
			pIter.done();
		}
	}
	
	/**
	 * Returns a one-element array holding the InstanceID as a string property; getProperties
	 * relies on that property sitting at index 0.
	 */
	private CIMProperty<?>[] getKeys(FSStatisticsManifestData fSStatisticsManifestData) {
		return new CIMProperty[] { 
			new CIMProperty("InstanceID", CIMDataType.STRING_T, fSStatisticsManifestData.getInstanceID(), true),
		};
	}

	/**
	 * Lists InstanceID first, then every other data field in the order the data class declares
	 * them, typing the element type as UINT16 and each include flag as BOOLEAN.
	 */
	private CIMProperty<?>[] getProperties(FSStatisticsManifestData fSStatisticsManifestData, CIMProperty<?>[] keys) {
		return new CIMProperty[] { 
			keys[0],
			new CIMProperty("ElementName", CIMDataType.STRING_T, fSStatisticsManifestData.getElementName()),
			new CIMProperty("ElementType", CIMDataType.UINT16_T, fSStatisticsManifestData.getElementType()),
			new CIMProperty("OtherElementTypeDescription", CIMDataType.STRING_T, fSStatisticsManifestData.getOtherElementTypeDescription()),
			new CIMProperty("IncludeStatisticTime", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeStatisticTime()),
			new CIMProperty("IncludeTotalIOs", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeTotalIOs()),
			new CIMProperty("IncludeTotalBytesTransferred", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeTotalBytesTransferred()),
			new CIMProperty("IncludeReadIOs", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeReadIOs()),
			new CIMProperty("IncludeWriteIOs", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeWriteIOs()),
			new CIMProperty("IncludeOtherIOs", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeOtherIOs()),
			new CIMProperty("IncludeMetadataReadIOs", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeMetadataReadIOs()),
			new CIMProperty("IncludeMetadataWriteIOs", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeMetadataWriteIOs()),
			new CIMProperty("IncludeTotalIOTimeCounter", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeTotalIOTimeCounter()),
			new CIMProperty("IncludeTotalIdleTimeCounter", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeTotalIdleTimeCounter()),
			new CIMProperty("IncludeReadIOTimeCounter", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeReadIOTimeCounter()),
			new CIMProperty("IncludeBytesRead", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeBytesRead()),
			new CIMProperty("IncludeWriteIOTimeCounter", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeWriteIOTimeCounter()),
			new CIMProperty("IncludeBytesWritten", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeBytesWritten()),
			new CIMProperty("IncludeMetadataBytesRead", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeMetadataBytesRead()),
			new CIMProperty("IncludeMetadataBytesWritten", CIMDataType.BOOLEAN_T, fSStatisticsManifestData.getIncludeMetadataBytesWritten()),
			};
	}
}
