/*
 * Publishes file share setting instances to a WBEM server. On enumeration, getInstrumentationData
 * hands a task to threadedExecTask. That task runs getShares, which builds a single CIFS record,
 * adds it to the shared iterator, and then marks the iterator done. generateInstance later turns
 * each record into a CIMInstance keyed by InstanceID. initialize must run first: it initializes
 * the base provider and then looks up four services from the Spring context by bean name.
 */
package com.selsario.smi.providers.fileexport;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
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

public class ExportedFileShareSettingProvider extends
		BaseProvider<ExportedFileShareSettingData> {
	private PoolService poolService;
	private SubProjectService subProjectService;
	private ProjectService projectService;
	private ClusterService clusterService;

	/**
	 * Any Throwable from the bean lookups is logged and rethrown as an other-failure
	 * WBEMException, including a missing bean or a failed cast, so the provider does not come up
	 * half-initialized.
	 */
	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);		
		try
		{
			subProjectService = ((SubProjectService)SpringApplicationContext.getBean("subProjectService"));
			poolService = ((PoolService)SpringApplicationContext.getBean("poolService"));
			projectService = ((ProjectService)SpringApplicationContext.getBean("projectService"));
			clusterService = ((ClusterService)SpringApplicationContext.getBean("clusterService"));
		} catch (Throwable pT) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					"Unable to talk to instrumentation in " + getClassName()
							+ " .", pT);
			throw WBEMOperationErrors
					.getOtherFailureException(new CIMObjectPath(getClassName()),
							pT, WBEMOperation.ENUMERATEINSTANCES, "initialize");
		}
	}
	
	/**
	 * Builds the object path from the request path's scheme, host, port and namespace, plus this
	 * class name and the InstanceID key. Any failure, even a runtime one, surfaces only as
	 * CIM_ERR_FAILED carrying the original message.
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP,
			ExportedFileShareSettingData pData) throws WBEMException {
		CIMInstance instance = null;

		try {
			final CIMProperty<?>[] keys = getKeys(pData);
			final CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
					pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
					mClassName, keys);
			final CIMProperty<?>[] props = getProperties(pData, keys);

			instance = new CIMInstance(op, props);
		} catch (Throwable pT) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, pT.getMessage());
		}

		return instance;
	}
	
	/**
	 * Runs on the worker task, so it cannot throw to the caller. Failures are logged and stored on
	 * the iterator with setException, and the consumer sees them there.
	 */
	private void getShares(CloseableAddableIterator<ExportedFileShareSettingData> pIter,
			String[] pPropertyList)
	{
		try{
			ExportedFileShareSettingData exportedFileShareSettingData = new ExportedFileShareSettingData(pPropertyList);
			
			// With schema S this gives "S:SELSARIO_ExportedFileShareSetting_CIFS", which is unique
			// only because a single protocol is published.
			exportedFileShareSettingData.setInstanceID(String.format("%s:%s_%s", getClassSchema(), getClassName(), SMIConst.FileSharingProtocol.CIFS.name()));
			// ElementName is the InstanceID without the schema prefix, giving
			// "SELSARIO_ExportedFileShareSetting_CIFS".
			exportedFileShareSettingData.setElementName(String.format("%s_%s", getClassName(), SMIConst.FileSharingProtocol.CIFS.name()));
			exportedFileShareSettingData.setFileSharingProtocol(SMIConst.FileSharingProtocol.CIFS.getValue());
			// Only one protocol version, "3.0", is reported.
			exportedFileShareSettingData.setProtocolVersions(new String[]{"3.0"});
			
			pIter.add(exportedFileShareSettingData);
		} catch (Throwable pT) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()),
					pT);
			pIter.setException(WBEMOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()), pT,
					WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData"));
		} finally {
			// done() sits in finally so the iterator is closed off on success and on failure
			// alike, and a reader waiting on it is not left blocked.
			pIter.done();
		}
	}

	/**
	 * Returns as soon as the task is handed over. Records reach pIter later, from getShares, and
	 * not before this method returns.
	 */
	@Override
	protected void getInstrumentationData(
			final CloseableAddableIterator<ExportedFileShareSettingData> pIter,
			final String[] pPropertyList) throws WBEMException {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				getShares(pIter, pPropertyList);

			}
		};

		this.threadedExecTask(r);
	}
	
	/**
	 * The single key property is InstanceID. The final true argument marks it as a key.
	 */
	private CIMProperty<?>[] getKeys(ExportedFileShareSettingData pData) {
		return new CIMProperty[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
						pData.getInstanceID(), true)};
	}
	
	/**
	 * keys[0] is reused as the first property so the instance's key value and its object path key
	 * are the same object. The other three properties follow in a fixed order.
	 */
	private CIMProperty<?>[] getProperties(
			ExportedFileShareSettingData pData,
			CIMProperty<?>[] keys) {
		return new CIMProperty[] {
				keys[0],
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
						pData.getElementName()),
				new CIMProperty<UnsignedInteger16>("FileSharingProtocol", CIMDataType.UINT16_T,
						pData.getFileSharingProtocol()),
				new CIMProperty<String[]>("ProtocolVersions", CIMDataType.STRING_ARRAY_T,
						pData.getProtocolVersions()),
		};
	}

	@Override
	protected String getClassName() {
		// This name becomes the CIM class of generated paths and is embedded in InstanceID,
		// ElementName and error paths.
		return "SELSARIO_ExportedFileShareSetting";
	}
}
