/*
 * Publishes a single capabilities instance that advertises the exported-share methods and the NFS
 * and CIFS protocols. getInstrumentationData fills one FESConfigCapabilitiesData with fixed values
 * and adds it to the iterator. generateInstance then turns that data into a CIMInstance whose path
 * copies scheme, host, port and namespace from the request path, with InstanceID as its only key.
 * getKeys must run before getProperties, since the property array reuses the key object at index
 * 0.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

/**
 * Provider for Selsario Capabilities for NFS/CIFS Share Configuration Service
 */
public class FESConfigCapabilitiesProvider 
       extends BaseProvider<FESConfigCapabilitiesData> 
{

	/**
	 * Any failure while building the path or properties, runtime errors included, is rethrown as a
	 * CIM_ERR_FAILED WBEMException that carries only the original message and not the cause.
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FESConfigCapabilitiesData oData) throws WBEMException {
		try
		{
			final CIMProperty<?> keys[] = getKeys(oData);
			CIMObjectPath op = new CIMObjectPath(
					pOP.getScheme(),
					pOP.getHost(),
					pOP.getPort(),
					pOP.getNamespace(),
					mClassName,
					keys);
			// Passing the keys in keeps the same key property object in both the path and the
			// instance.
			final CIMProperty<?> props[] = getProperties(oData, keys);
			return new CIMInstance(op, props);
		}
		catch(Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
		}
	}

	/**
	 * Every call yields exactly one data object with no outside lookup, so failures can only come
	 * from the setters, the class-name helpers or the iterator.
	 */
	@Override
	protected void getInstrumentationData(CloseableAddableIterator<FESConfigCapabilitiesData> pIter, String[] pPropertyList)
		throws WBEMException
	{
		try
		{
			FESConfigCapabilitiesData oData = new FESConfigCapabilitiesData(pPropertyList);
			// InstanceID is the only key, so this string alone identifies the instance; a schema
			// of "X" gives "X:SELSARIO_FESConfigCapabilities".
			oData.setInstanceID(String.format("%s:%s", getClassSchema(), getClassName()));
			// ElementName gets the same schema:class string as InstanceID.
			oData.setElementName(String.format("%s:%s", getClassSchema(), getClassName()));
			// The synchronous and asynchronous arrays list the same four method codes in the same
			// order, and getProperties publishes each as a uint16 array.
			oData.setSupportedSynchronousMethods( new int[] {
					                                  SMIConst.FESConfigCapabilitiesMethods.CreateExportedShare.getValue(),
					                                  SMIConst.FESConfigCapabilitiesMethods.ModifyExportedShare.getValue(),
					                                  SMIConst.FESConfigCapabilitiesMethods.ReleaseExportedShare.getValue(),
					                                  SMIConst.FESConfigCapabilitiesMethods.CreateGoalSettings.getValue() });
			oData.setSupportedAsynchronousMethods( new int[] {
	                                                  SMIConst.FESConfigCapabilitiesMethods.CreateExportedShare.getValue(),
	                                                  SMIConst.FESConfigCapabilitiesMethods.ModifyExportedShare.getValue(),
	                                                  SMIConst.FESConfigCapabilitiesMethods.ReleaseExportedShare.getValue(),
	                                                  SMIConst.FESConfigCapabilitiesMethods.CreateGoalSettings.getValue() });
			// Two protocol codes, NFS then CIFS, are also published as a uint16 array.
			oData.setFileSharingProtocol( new int[] {
	                                           SMIConst.FileSharingProtocol.NFS.getValue(),
	                                           SMIConst.FileSharingProtocol.CIFS.getValue() });
			pIter.add(oData);
		}
		catch(Throwable t)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
							getClassName()),
					t);
    		// The failure is logged with its cause and then raised as an enumerate-instances
    		// failure on a SELSARIO_FESConfigCapabilities path; that literal mirrors getClassName
    		// and must stay in step with it.
    		throw WBEMOperationErrors.getOtherFailureException(
    				new CIMObjectPath("SELSARIO_FESConfigCapabilities"), 
    				t,
    				WBEMOperation.ENUMERATEINSTANCES,
    				"GetInstrumentationData");
		}
		finally
		{
			// This runs on success and on failure alike, so the iterator is marked finished even
			// when nothing was added.
			pIter.done();
		}
	}
	
	/**
	 * Get Key Properties
	 */
	private CIMProperty<?>[] getKeys(FESConfigCapabilitiesData oData) {
		// There is one key only, and the trailing true marks it as a key; getProperties hard-codes
		// keys[0], so adding a key here means changing that array too.
		return new CIMProperty<?>[] {
				new CIMProperty<>("InstanceID", CIMDataType.STRING_T, oData.getInstanceID(), true)
                };
	}

	/**
	 * Get Instance properties
	 */
	private CIMProperty<?>[] getProperties(FESConfigCapabilitiesData oData, CIMProperty<?>[] keys) {
		// The InstanceID key comes first, followed by ElementName and the three code arrays taken
		// from the data object.
		return new CIMProperty<?>[] {
				keys[0],
		        new CIMProperty<>("ElementName", CIMDataType.STRING_T, oData.getElementName()),
		        new CIMProperty<>("SupportedSynchronousMethods", CIMDataType.UINT16_ARRAY_T, oData.getSupportedSynchronousMethods()),
		        new CIMProperty<>("SupportedAsynchronousMethods", CIMDataType.UINT16_ARRAY_T, oData.getSupportedAsynchronousMethods()),
		        new CIMProperty<>("FileSharingProtocol", CIMDataType.UINT16_ARRAY_T, oData.getFileSharingProtocol())
		};
	}

	/**
	 * The same literal appears in the catch block above and in the
	 * FileExportCapabilitiesOfFESProvider association, so a rename touches all three.
	 */
	@Override
	protected String getClassName() {
		return "SELSARIO_FESConfigCapabilities";
	}
}
