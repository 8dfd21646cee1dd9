/*
 * Builds SELSARIO_RemoteServiceAccessPoint CIM instances from RemoteServiceAccessPointData.
 * generateInstance first turns the four key values into an object path on the caller's scheme,
 * host, port and namespace. It then puts AccessInfo and InfoFormat after those same keys to form
 * the full instance. getInstrumentationData constructs a data object without handing it to the
 * iterator, and it closes the iterator on every path.
 */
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

public class RemoteServiceAccessPointProvider extends BaseProvider<RemoteServiceAccessPointData> {

    @Override
    protected String getClassName() {
        return "SELSARIO_RemoteServiceAccessPoint";
    }

    /**
     * Any failure while building the keys, path or instance is rethrown as CIM_ERR_FAILED, keeping
     * only the message of the original throwable.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, RemoteServiceAccessPointData remoteServiceAccessPointData) throws WBEMException {
        try {
            CIMProperty<?>[] keys = getKeys(remoteServiceAccessPointData);
            // Only the key properties go into the path; the non-key properties appear on the
            // instance alone.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            CIMProperty<?>[] props = getProperties(remoteServiceAccessPointData, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    /**
     * done() is in finally, so it runs both after success and after a failure has been logged and
     * converted to an enumerate-instances failure.
     */
    @Override
    protected void getInstrumentationData(CloseableAddableIterator<RemoteServiceAccessPointData> pIter, final String[] pPropertyList) throws WBEMException {

        try {
            RemoteServiceAccessPointData remoteServiceAccessPointData = new RemoteServiceAccessPointData(pPropertyList);
            // no instances are added
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), th);
            throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_RemoteServiceAccessPoint"), th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        } finally {
            pIter.done();
        }
    }

    /**
     * The order is fixed because getProperties copies the entries at indices 0 to 3, so reordering
     * or adding keys here must be matched there.
     */
    private CIMProperty<?>[] getKeys(final RemoteServiceAccessPointData remoteServiceAccessPointData) {
        CIMProperty<?>[] keys = {
            new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, remoteServiceAccessPointData.getSystemCreationClassName(), true),
            new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, remoteServiceAccessPointData.getCreationClassName(), true),
            new CIMProperty<String>("SystemName", CIMDataType.STRING_T, remoteServiceAccessPointData.getSystemName(), true),
            new CIMProperty<String>("Name", CIMDataType.STRING_T, remoteServiceAccessPointData.getName(), true)};
        return keys;
    }

    /**
     * Reuses the key property objects, so the instance's first four properties are the same
     * objects as the path's keys; the last two are built without the key flag.
     */
    private CIMProperty<?>[] getProperties(final RemoteServiceAccessPointData remoteServiceAccessPointData, CIMProperty<?>[] keys) {
        CIMProperty<?>[] props = {
            keys[0], keys[1], keys[2], keys[3],
            new CIMProperty<String>("AccessInfo", CIMDataType.STRING_T, remoteServiceAccessPointData.getAccessInfo()),
            new CIMProperty<UnsignedInteger16>("InfoFormat", CIMDataType.UINT16_T, remoteServiceAccessPointData.getInfoFormat())
        };

        return props;
    }
}
