/*
 * Publishes one file-server settings instance whose account-mapping fields depend on whether the
 * Kerberos configuration can be read. initialize fetches the Kerberos access service from Spring.
 * getInstrumentationData fills fixed IDs and lookup orders, then asks that service for the domain
 * name. generateInstance keys the instance by InstanceID and emits six properties.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.service.kerberosAccess.service.KerberosAccessService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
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

public class FileServerSettingsProvider extends BaseProvider<FileServerSettingsData> {

	/**
	 * Assigned in initialize. If it is still null when getInstrumentationData calls it, the
	 * resulting NullPointerException is caught by the inner fallback.
	 */
	private KerberosAccessService kerberosAccessService;

	@Override
	public void initialize(ProviderHandle pProvider) throws WBEMException {
		super.initialize(pProvider);
		try {
			// Looked up under the bean name "kaService"; a missing bean or a bean of the wrong
			// type is logged and rethrown as a WBEM failure.
			kerberosAccessService = (KerberosAccessService) SpringApplicationContext.getBean("kaService");
		}
		catch(Throwable t) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", t);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FileServerSettings"), t, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FileServerSettingsData instrument) throws WBEMException {
		try {
			CIMProperty<?>[] keys = getKeys(instrument);
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(),
                    pOP.getNamespace(),
                    this.mClassName,
                    keys);

			CIMProperty<?>[] props = getProperties(instrument, keys);
			return new CIMInstance(op, props);
		} 
		catch(Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<FileServerSettingsData> pIter, String[] pPropertyList) throws WBEMException {
		try {
			FileServerSettingsData fileServerSettingsData = new FileServerSettingsData(pPropertyList);

			// InstanceID is 'schema:class' while ElementName is the bare class name, so here the
			// two values differ.
			fileServerSettingsData.setInstanceID(String.format("%s:%s", getClassSchema(), getClassName()));
			fileServerSettingsData.setElementName(getClassName());
			// Both lookup orders are fixed one-element arrays holding 1 and are not read from the
			// system.
			fileServerSettingsData.setHostLookupOrder(new int[] {1});
			fileServerSettingsData.setUserLoginLookupOrder(new int[] {1});
			try{
				// The domain is fetched before the mapping is set, so if the fetch throws, 2 is
				// never written and the catch sets both fields together. An Error, being no
				// Exception, skips this fallback and reaches the outer catch instead.
				fileServerSettingsData.setAccountMappingDomain(kerberosAccessService.getKerberosConfig().getDomainName());
				fileServerSettingsData.setNFSCIFSAccountMapping(2);
			} catch (Exception e) {
				// Kerberos not available: leave the domain blank and report account mapping 0
				fileServerSettingsData.setAccountMappingDomain("");
				fileServerSettingsData.setNFSCIFSAccountMapping(0);
			}
			// One instance is added per enumeration, whichever Kerberos branch ran.
			pIter.add(fileServerSettingsData);
		}
		catch(Throwable e) { 
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), e);			
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FileServerSettings"), e, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
		finally {
			//This needs to be done no matter what. 
			pIter.done();
		}

	}

	private CIMProperty<?>[] getKeys(FileServerSettingsData fileServerSettingsData) {
		CIMProperty<?>[] retVal = new CIMProperty<?>[1];

		retVal[0] = new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, fileServerSettingsData.getInstanceID(), true);

		return retVal;
	}

	private CIMProperty<?>[] getProperties(FileServerSettingsData fileServerSettingsData, CIMProperty<?>[] keys) {
		// The six slots are in a fixed order; the two lookup orders are uint16 arrays and
		// NFSCIFSAccountMapping is a single uint16, matching the types the data setters produce.
		CIMProperty<?>[] retVal = new CIMProperty<?>[6];

		retVal[0] = keys[0]; //InstanceID. Need to get from key.
		retVal[1] = new CIMProperty<String>("ElementName", CIMDataType.STRING_T, fileServerSettingsData.getElementName());
		retVal[2] = new CIMProperty<UnsignedInteger16[]>("HostLookupOrder", CIMDataType.UINT16_ARRAY_T, fileServerSettingsData.getHostLookupOrder());
		retVal[3] = new CIMProperty<UnsignedInteger16[]>("UserLoginLookupOrder", CIMDataType.UINT16_ARRAY_T, fileServerSettingsData.getUserLoginLookupOrder());
		// Carries 2 with the Kerberos domain name below, or 0 with an empty domain string when the
		// Kerberos lookup threw.
		retVal[4] = new CIMProperty<UnsignedInteger16>("NFSCIFSAccountMapping", CIMDataType.UINT16_T, fileServerSettingsData.getNFSCIFSAccountMapping());
		retVal[5] = new CIMProperty<String>("AccountMappingDomain", CIMDataType.STRING_T, fileServerSettingsData.getAccountMappingDomain());

		return retVal;
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_FileServerSettings";
	}

}
