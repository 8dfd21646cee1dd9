/*
 * Maps SharedSecretData objects to CIM instances of SELSARIO_SharedSecret. generateInstance builds
 * a five-part key from the system and service class names and names plus RemoteID. It uses that
 * key for an object path that takes scheme, host, port and namespace from the request. It then
 * builds the property list as those same five keys followed by Secret. getInstrumentationData is
 * the enumeration hook and closes the supplied iterator in its finally block.
 */
package com.selsario.smi.providers.replicationservices;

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

/**
 * <p>
 * <b>Title:</b> SharedSecretProvider.java
 * </p>
 *
 * <p>
 * <b>Description:</b> Provider for the "SELSARIO_SharedSecret" class.
 * </p>
 *
 */
public class SharedSecretProvider extends BaseProvider<SharedSecretData>
{
    /**
     * Any Throwable from building keys, path or properties surfaces as a WBEMException with
     * CIM_ERR_FAILED, carrying only the original message text.
     */
    @Override
    protected CIMInstance generateInstance(final CIMObjectPath pOP,
            final SharedSecretData sharedSecretData) throws WBEMException
    {
        try
        {
            // The keys are built once and shared by the path and the property array, so each key
            // property object appears in both.
            final CIMProperty<?>[] keys = getKeys(sharedSecretData);
            final CIMObjectPath op =
                    new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                            pOP.getPort(), pOP.getNamespace(), mClassName, keys);

            final CIMProperty<?>[] props = getProperties(sharedSecretData, keys);
            return new CIMInstance(op, props);
        }
        catch (final Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(
            final CloseableAddableIterator<SharedSecretData> pIter,
            final String[] pPropertyList) throws WBEMException
    {
        try
        {
            new SharedSecretData(pPropertyList);
        }
        catch (final Throwable th)
        {
            // The full Throwable is kept in the log before rethrowing. The caller receives an
            // other-failure exception tagged ENUMERATEINSTANCES and GetInstrumentationData.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    String.format("Unexpected error trying to enumerate "
                            + "instances of %s in method getInstrumentationData",
                            getClassName()), th);

            throw WBEMOperationErrors.getOtherFailureException(
                    new CIMObjectPath("SELSARIO_SharedSecret"), th,
                    WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }
        finally
        {
            // Running in finally, done is reached whether the try block completes or throws.
            pIter.done();
        }
    }

    /**
     * Get the CIM properties that browsers will use for unique keying.
     *
     * @param sharedSecretData The object that represents the
     * instrumentation data.
     * @return The CIM properties that uniquely identify an instance.
     */
    private CIMProperty<?>[] getKeys(final SharedSecretData
            sharedSecretData)
    {
        // The five keys are in a fixed order: SystemCreationClassName, SystemName,
        // ServiceCreationClassName, ServiceName, RemoteID. getProperties copies them by index 0 to
        // 4, so any reorder or addition here must be mirrored there. Null getter values pass
        // through unchanged.
        return new CIMProperty[] {
                new CIMProperty<>("SystemCreationClassName",
                        CIMDataType.STRING_T,
                        sharedSecretData.getSystemCreationClassName(), true),
                new CIMProperty<>("SystemName", CIMDataType.STRING_T,
                        sharedSecretData.getSystemName(), true),
                new CIMProperty<>("ServiceCreationClassName",
                        CIMDataType.STRING_T,
                        sharedSecretData.getServiceCreationClassName(), true),
                new CIMProperty<>("ServiceName",
                        CIMDataType.STRING_T, sharedSecretData.getServiceName(),
                        true),
                new CIMProperty<>("RemoteID", CIMDataType.STRING_T,
                        sharedSecretData.getRemoteID(), true)
        };
    }

    /**
     * Get the CIM properties for an instance of a SharedSecret.
     *
     * @param sharedSecretData The object that represents the
     * instrumentation data.
     * @param keys The CIM properties that uniquely identify an instance.
     * @return The properties associated with a SharedSecret.
     */
    private CIMProperty<?>[] getProperties(final SharedSecretData
            sharedSecretData, final CIMProperty<?>[] keys)
    {
        // The result holds six properties: the five keys at their same positions, then Secret as a
        // plain string property without the key flag.
        return new CIMProperty[] {
                keys[0],
                keys[1],
                keys[2],
                keys[3],
                keys[4],
                new CIMProperty<>("Secret", CIMDataType.STRING_T,
                        sharedSecretData.getSecret())
        };
    }

    @Override
    protected String getClassName()
    {
        // This name is used in the enumeration error log message.
        return "SELSARIO_SharedSecret";
    }
}
