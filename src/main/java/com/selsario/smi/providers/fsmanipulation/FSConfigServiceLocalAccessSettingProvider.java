/*
 * Publishes one SELSARIO_FSConfigServiceLocalAccessSetting CIM instance, keyed by InstanceID.
 * initialize fetches the clusterService bean. getInstrumentationData then fills one data object:
 * its InstanceID is built from the class schema, the class name and the array management address,
 * and its ElementName leaves out the address. generateInstance turns that object into a
 * CIMInstance whose object path and first property share the same InstanceID key, followed by
 * ElementName. initialize has to run before enumeration, because the service field is used there.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

//SELSARIO_FSConfigServiceLocalAccessSetting
public class FSConfigServiceLocalAccessSettingProvider extends BaseProvider<FSConfigServiceLocalAccessSettingData> 
{
	/**
	 * Assigned in initialize and used only to read the array management address for InstanceID.
	 */
	private ClusterService clusterService;

	@Override
	public void initialize(ProviderHandle inProviderHandle) throws WBEMException 
	{
		super.initialize(inProviderHandle);

		try 
		{
			// Any lookup or cast failure is logged and rethrown as an other-failure WBEMException
			// instead of leaving the field null.
			this.clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
		} 
		catch (Throwable th) 
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
			throw WBEMOperationErrors.getOtherFailureException(
					new CIMObjectPath("SELSARIO_FSConfigServiceLocalAccessSetting"), th,
					WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FSConfigServiceLocalAccessSettingData fSConfigServiceLocalAccessSettingData) throws WBEMException 
	{
		try 
		{
			CIMProperty<?>[] keys = getKeys(fSConfigServiceLocalAccessSettingData);
			// Scheme, host, port and namespace come from the request path; the class name and keys
			// come from this provider.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
			
			CIMProperty<?>[] props = getProperties(fSConfigServiceLocalAccessSettingData, keys);

			return new CIMInstance(op, props);
		} 
		catch (Throwable th) 
		{
			// All failures are reported with code 1 and only the cause's message.
			throw new WBEMException(1, th.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<FSConfigServiceLocalAccessSettingData> pIter, String[] pPropertyList) throws WBEMException 
	{
		try 
		{
			FSConfigServiceLocalAccessSettingData fSConfigServiceLocalAccessSettingData = new FSConfigServiceLocalAccessSettingData(pPropertyList);

			// Example: schema S and management address A give
			// S:SELSARIO_FSConfigServiceLocalAccessSetting_A; ElementName is the same string
			// without the _A suffix.
			fSConfigServiceLocalAccessSettingData.setInstanceID(String.format("%s:%s_%s", this.getClassSchema(), this.getClassName(), this.clusterService.getArrayManagementAddress()));
			fSConfigServiceLocalAccessSettingData.setElementName(String.format("%s:%s", this.getClassSchema(), this.getClassName()));

			// One instance per enumeration.
			pIter.add(fSConfigServiceLocalAccessSettingData);
		} 
		catch (Throwable th) 
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format(
							"Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
							getClassName()), th);

			throw WBEMOperationErrors.getOtherFailureException(
					new CIMObjectPath("SELSARIO_FSConfigServiceLocalAccessSetting"), th,
					WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		} 
		finally 
		{
			// Runs on every path, including after the exception in the catch block is thrown, so
			// the iterator is always marked done.
			pIter.done();
		}
	}
	
	private CIMProperty<?>[] getKeys(FSConfigServiceLocalAccessSettingData fSConfigServiceLocalAccessSettingData)
	{
		return new CIMProperty[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, fSConfigServiceLocalAccessSettingData.getInstanceID(), true) };
	}
	
	private CIMProperty<?>[] getProperties(FSConfigServiceLocalAccessSettingData fSConfigServiceLocalAccessSettingData, CIMProperty<?>[] keys) 
	{
		// Reuses the key object from the path as the first property, so InstanceID appears
		// identically in both.
		CIMProperty<?>[] props = new CIMProperty<?>[] {
				keys[0],
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, fSConfigServiceLocalAccessSettingData.getElementName())
		};
		return props;
	}

	@Override
	protected String getClassName() 
	{
		return "SELSARIO_FSConfigServiceLocalAccessSetting";
	}
}
