/*
 * Publishes SELSARIO_NFSSetting instances. getInstrumentationData adds one fixed NFSSettingData to
 * the iterator. generateInstance turns a data object into a CIMInstance whose path copies scheme,
 * host, port and namespace from the requested path and is keyed only by InstanceID. getKeys builds
 * the key array first, and getProperties reuses its first element, so the same InstanceID property
 * appears both in the object path and in the property list.
 */
package com.selsario.smi.providers.fservermanipulation;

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

public class NFSSettingProvider
    extends BaseProvider<NFSSettingData>
{
    //==========================================================================
    @Override
    protected String getClassName()
    {
        return "SELSARIO_NFSSetting";
    }


    //==========================================================================
    @Override
    protected CIMInstance generateInstance(
        CIMObjectPath pOP,
        NFSSettingData aData)
        throws WBEMException
    {
        try
        {
            CIMProperty<?>[] keyProperties = getKeys(aData);
            // The class name comes from the inherited mClassName field, and InstanceID is the only
            // key.
            CIMObjectPath op = new CIMObjectPath(
                pOP.getScheme(),
                pOP.getHost(),
                pOP.getPort(),
                pOP.getNamespace(),
                mClassName,
                keyProperties);

            // Passing the key array lets the property list reuse the exact key property instead of
            // building a second one.
            CIMProperty<?>[] propertyArray = getProperties(aData, keyProperties);

            return new CIMInstance(op, propertyArray);
        }
        catch (Throwable th)
        {
            // Any failure, including a runtime exception, becomes CIM_ERR_FAILED with only the
            // original message attached.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }


    //==========================================================================
    /**
     * Adds the single, fixed NFS setting instance (disabled, port 2049).
     *
     * @param pIter
     * @param pPropertyList
     * @throws WBEMException
     */
    @Override
    protected void getInstrumentationData(
        CloseableAddableIterator<NFSSettingData> pIter,
        String[] pPropertyList)
        throws WBEMException
    {
        try
        {
            // The property list passed in is stored on the data object; every value below is fixed
            // and ignores the request.
            NFSSettingData data = new NFSSettingData(pPropertyList);
            data.setEnabled(false);
            // InstanceID and ElementName are both the bare class name, "SELSARIO_NFSSetting".
            data.setInstanceID(getClassName());
            data.setElementName(getClassName());
            // 2049 lies within the UINT16 range, so the UnsignedInteger16 conversion succeeds.
            data.setPort(2049);

            // This is the only instance added, so an enumeration returns exactly one NFS setting.
            pIter.add(data);
        }
        catch (Throwable th)
        {
            log(
                GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
                    getClassName()),
                th);

            // The error is logged before it is rethrown, so the failure is recorded even if the
            // caller drops the exception.
            throw
                WBEMOperationErrors.getOtherFailureException(
                    new CIMObjectPath(getClassName()),
                    th,
                    WBEMOperation.ENUMERATEINSTANCES,
                    "GetInstrumentationData");
        }
        finally
        {
            // done() runs in finally, so the iterator is closed whether the add succeeded or the
            // exception above was thrown.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys(NFSSettingData data)
    {
        // The fourth argument, true, marks InstanceID as a key property.
        CIMProperty<?>[] keyProperties =
        {
            new CIMProperty<>(
                "InstanceID",
                CIMDataType.STRING_T,
                data.getInstanceID(),
                true),
        };

        return keyProperties;

    }

    private CIMProperty<?>[] getProperties(
        NFSSettingData data,
        CIMProperty<?>[] keyProperties)
    {
        // Index 0 of keyProperties is the InstanceID key from getKeys. The resulting order is
        // InstanceID, ElementName, Enabled, Port.
        CIMProperty<?>[] propertyArray =
        {
            keyProperties[0],

            new CIMProperty<>("ElementName",
                CIMDataType.STRING_T,
                data.getElementName()),

            new CIMProperty<>("Enabled",
                CIMDataType.BOOLEAN_T,
                data.getEnabled()),

            new CIMProperty<>("Port",
                CIMDataType.UINT16_T,
                data.getPort()),
        };

        return propertyArray;
    }
}
