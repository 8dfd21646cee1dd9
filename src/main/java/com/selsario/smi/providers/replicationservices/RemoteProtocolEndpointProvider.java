package com.selsario.smi.providers.replicationservices;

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

/**
 * Builds SELSARIO_RemoteProtocolEndpoint instances keyed by SystemCreationClassName, SystemName,
 * CreationClassName and Name.
 */
public class RemoteProtocolEndpointProvider extends BaseProvider<RemoteProtocolEndpointData> {
    
        /**
	 * @see com.selsario.smi.providers.common.BaseProvider#generateInstance(javax.cim.CIMObjectPath, java.lang.Object)
	 */
        @Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, RemoteProtocolEndpointData remoteProtocolEndpointData) throws WBEMException {
	
		// The path takes scheme, host, port and namespace from the request path. It takes the
		// class name from mClassName and the keys from the data.
		try {

			//Set Key Properties
			CIMProperty<?>[] keys = getKeys(remoteProtocolEndpointData);
			
			//Build up object path
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                                mClassName, keys);
			
			//create properties
			CIMProperty<?>[] props = getProperties(remoteProtocolEndpointData, keys);
			
			//build instance
			return new CIMInstance(op, props);
			
		} catch(Throwable th) {
			
			// Any Throwable, including one caused by a null data object, is rethrown as
			// CIM_ERR_FAILED carrying only its message.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
			
		}
		
	}
	
	/**
	 * @see com.selsario.smi.providers.common.BaseProvider#getInstrumentationData(com.ws.wbem.CloseableAddableIterator, java.lang.String[])
	 */
        @Override
	protected void getInstrumentationData(CloseableAddableIterator<RemoteProtocolEndpointData> pIter, String[] pPropertyList)
            throws WBEMException {
		// done() runs in finally, so the iterator is ended on both the success and the error path.
		// Errors are logged first, then rethrown as an enumerate-instances failure.
		try {

			new RemoteProtocolEndpointData(pPropertyList);

		} catch (Throwable th) {

			//Log occurrence
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), th);

			//throw exception
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_RemoteProtocolEndpoint"), th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");

		} finally {
			
			//indicate we're done
			pIter.done();
			
		}
		
	}
	
	/**
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
        @Override
	protected String getClassName() { return "SELSARIO_RemoteProtocolEndpoint"; }
	
	/**
	 * Returns the key properties for this provider
	 * 
	 * @param remoteProtocolEndpointData
	 *            The {@link RemoteProtocolEndpointData} to return key properties for
	 * 
	 * @return an array of CIMProperty objects
	 */
	private CIMProperty<?>[] getKeys(RemoteProtocolEndpointData remoteProtocolEndpointData) {
		
		// The order is fixed because getProperties reads keys[0] to keys[3] by position. The true
		// flag marks each property as a key.
		return new CIMProperty[]{
                        new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, remoteProtocolEndpointData.getSystemCreationClassName(), true),
			new CIMProperty<String>("SystemName", CIMDataType.STRING_T, remoteProtocolEndpointData.getSystemName(), true),
			new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, remoteProtocolEndpointData.getCreationClassName(), true),
			new CIMProperty<String>("Name", CIMDataType.STRING_T, remoteProtocolEndpointData.getName(), true)
		};
		
	}

	/**
	 * Returns the CIMProperties for this provider
	 * 
	 * @param remoteProtocolEndpointData
	 *            The {@link RemoteProtocolEndpointData} to return properties for
	 * @param keys
	 *            An array of the keys 
	 * 
	 * @return an array of CIMProperty objects
	 */
	private CIMProperty<?>[] getProperties(RemoteProtocolEndpointData remoteProtocolEndpointData, CIMProperty<?>[] keys) {
		
		// Reusing the key objects keeps the instance's key values identical to those in its path.
		// The three non-key values are null if never set.
		return new CIMProperty[]{
                        keys[0],
                        keys[1],
                        keys[2],
                        keys[3],
                        new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T,remoteProtocolEndpointData.getProtocolIFType()),
						new CIMProperty<String>("OtherTypeDescription", CIMDataType.STRING_T, remoteProtocolEndpointData.getOtherTypeDescription()),
						new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,remoteProtocolEndpointData.getOperationalStatus())
		};
		
	}
}
