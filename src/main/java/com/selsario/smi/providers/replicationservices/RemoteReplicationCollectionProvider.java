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
 * Builds SELSARIO_RemoteReplicationCollection instances with InstanceID as the only key.
 */
public class RemoteReplicationCollectionProvider extends BaseProvider<RemoteReplicationCollectionData> {
    
    /**
     * @see com.selsario.smi.providers.common.BaseProvider#generateInstance(javax.cim.CIMObjectPath, java.lang.Object)
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, RemoteReplicationCollectionData remoteReplicationCollectionData) throws WBEMException {

        // The path keeps the request's scheme, host, port and namespace. Only the class name and
        // the InstanceID key come from here.
        try {

            //Set Key Properties
            CIMProperty<?>[] keys = getKeys(remoteReplicationCollectionData);

            //Build up object path
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    mClassName, keys);

            //create properties
            CIMProperty<?>[] props = getProperties(remoteReplicationCollectionData, keys);

            //build instance
            return new CIMInstance(op, props);

        } catch (Throwable th) {

            // Every Throwable, including one caused by a null data object, becomes CIM_ERR_FAILED
            // with just its message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());

        }

    }

    /**
     * @see com.selsario.smi.providers.common.BaseProvider#getInstrumentationData(com.ws.wbem.CloseableAddableIterator, java.lang.String[])
     */
    @Override
    protected void getInstrumentationData(CloseableAddableIterator<RemoteReplicationCollectionData> pIter, String[] pPropertyList)
            throws WBEMException {
        // An error is logged before being rethrown as an enumerate-instances failure. done() in
        // finally ends the iterator on either path.
        try {

            new RemoteReplicationCollectionData(pPropertyList);

        } catch (Throwable th) {

            //Log occurrence
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), th);

            //throw exception
            throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_RemoteReplicationCollection"), th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");

        } finally {

            //indicate we're done
            pIter.done();

        }

    }

    /**
     * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
     */
    @Override
    protected String getClassName() {
        return "SELSARIO_RemoteReplicationCollection";
    }

    /**
     * Returns the key properties for this provider
     *
     * @param remoteReplicationCollectionData The {@link RemoteReplicationCollectionData} to return key properties for
     *
     * @return an array of CIMProperty objects
     */
    private CIMProperty<?>[] getKeys(RemoteReplicationCollectionData remoteReplicationCollectionData) {

        // getProperties relies on this being a one-element array with InstanceID at index 0.
        return new CIMProperty[]{
                    new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, remoteReplicationCollectionData.getInstanceID(), true)
                };

    }

    /**
     * Returns the CIMProperties for this provider
     *
     * @param remoteReplicationCollectionData The {@link RemoteReplicationCollectionData} to return properties for
     * @param keys An array of the keys
     *
     * @return an array of CIMProperty objects
     */
    private CIMProperty<?>[] getProperties(RemoteReplicationCollectionData remoteReplicationCollectionData, CIMProperty<?>[] keys) {

        // Active and DeleteOnUnassociated are autoboxed from primitives and so never null.
        // ElementName and ConnectivityStatus are null if never set.
        return new CIMProperty[]{
                    keys[0],
                    new CIMProperty<String>("ElementName", CIMDataType.STRING_T, remoteReplicationCollectionData.getElementName()),
                    new CIMProperty<UnsignedInteger16>("ConnectivityStatus", CIMDataType.UINT16_T, remoteReplicationCollectionData.getConnectivityStatus()),
                    new CIMProperty<Boolean>("Active", CIMDataType.BOOLEAN_T, remoteReplicationCollectionData.getActive()),
                    new CIMProperty<Boolean>("DeleteOnUnassociated", CIMDataType.BOOLEAN_T, remoteReplicationCollectionData.getDeleteOnUnassociated())
                };

    }
}
