/*
 * Turns ReplicationSettingDataData objects into CIM instances of SELSARIO_ReplicationSettingData
 * for the BaseProvider framework. generateInstance builds the single InstanceID key first. It then
 * builds an object path from that key, the inherited mClassName and the request's scheme, host,
 * port and namespace. Finally it reuses the same key as the first entry of the full property list.
 * getInstrumentationData is the enumeration hook, and it calls done on the supplied iterator
 * whether it returns or throws. getClassName supplies the class name used in the enumeration error
 * log.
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
 * <b>Title:</b> ReplicationSettingDataProvider.java
 * </p>
 *
 * <p>
 * <b>Description:</b> Provider for the "SELSARIO_ReplicationSettingData" class.
 * </p>
 *
 */
public class ReplicationSettingDataProvider extends
        BaseProvider<ReplicationSettingDataData>
{
    /**
     * Any Throwable raised while building keys, path or properties is rethrown as a WBEMException
     * with CIM_ERR_FAILED, including a runtime failure in a getter. Only the message text of the
     * original is carried, and the original exception is not attached.
     */
    @Override
    protected CIMInstance generateInstance(final CIMObjectPath pOP,
            final ReplicationSettingDataData replicationSettingDataData)
            throws WBEMException
    {
        try
        {
            final CIMProperty<?>[] keys = getKeys(replicationSettingDataData);
            // Only scheme, host, port and namespace come from the incoming path. The class name
            // comes from mClassName and the keys from the data object, so any keys on the request
            // path are not reused.
            final CIMObjectPath op =
                    new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                            pOP.getPort(), pOP.getNamespace(), mClassName, keys);

            // The same keys array goes to getProperties, so the InstanceID property object in the
            // instance is the very one placed in the object path.
            final CIMProperty<?>[] props =
                    getProperties(replicationSettingDataData, keys);
            return new CIMInstance(op, props);
        }
        catch (final Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.getMessage());
        }
    }

    /**
     * The catch block logs the full Throwable at error level with the class name. It then throws
     * an other-failure exception tagged ENUMERATEINSTANCES and GetInstrumentationData, so the
     * caller sees a WBEM error rather than the raw cause.
     */
    @Override
    protected void getInstrumentationData(
            final CloseableAddableIterator<ReplicationSettingDataData> pIter,
            final String[] pPropertyList) throws WBEMException
    {
        try
        {
            new ReplicationSettingDataData(pPropertyList);
        }
        catch (final Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    String.format("Unexpected error trying to enumerate "
                            + "instances of %s in method getInstrumentationData",
                            getClassName()), th);

            // The class name here is a literal rather than getClassName(), so renaming the CIM
            // class means changing both places.
            throw WBEMOperationErrors.getOtherFailureException(
                    new CIMObjectPath("SELSARIO_ReplicationSettingData"),
                    th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }
        finally
        {
            // Because done runs in finally, the iterator is closed on the normal path and on the
            // exception path alike.
            pIter.done();
        }
    }

    /**
     * Get the CIM properties that browsers will use for unique keying.
     *
     * @param replicationSettingDataData The object that represents the
     * instrumentation data.
     * @return The CIM properties that uniquely identify an instance.
     */
    private CIMProperty<?>[] getKeys(final ReplicationSettingDataData
            replicationSettingDataData)
    {
        // The array holds exactly one element, InstanceID, flagged as a key by the trailing true.
        // getProperties reads it as keys[0], so adding or reordering keys here needs the matching
        // index changes there.
        return new CIMProperty[] {
                new CIMProperty<>("InstanceID", CIMDataType.STRING_T,
                        replicationSettingDataData.getInstanceID(), true),
        };
    }

    /**
     * Get the CIM properties for an instance of a ReplicationSettingData.
     *
     * @param replicationSettingDataData The object that represents the
     * instrumentation data.
     * @param keys The CIM properties that uniquely identify an instance.
     * @return The properties associated with a ReplicationSettingData.
     */
    private CIMProperty<?>[] getProperties(final ReplicationSettingDataData
            replicationSettingDataData, final CIMProperty<?>[] keys)
    {
        // The result has 17 entries: keys[0] followed by 16 non-key values. Each value is passed
        // from its getter without conversion, so whatever the getter returns, null included, is
        // what the instance carries. The declared CIMDataType (UINT16_T, BOOLEAN_T, DATETIME_T,
        // UINT64_T) is the only type information attached and has to agree with that value.
        return new CIMProperty[] {
                // ReplicationSettingData inherits from SettingData
                keys[0],
                new CIMProperty<>("ElementName", CIMDataType.STRING_T,
                        replicationSettingDataData.getElementName()),
                new CIMProperty<>("Pairing", CIMDataType.UINT16_T,
                        replicationSettingDataData.getPairing()),
                new CIMProperty<>("UnequalGroupsAction",
                        CIMDataType.UINT16_T,
                        replicationSettingDataData.getUnequalGroupsAction()),
                new CIMProperty<>("DesiredCopyMethodology",
                        CIMDataType.UINT16_T,
                        replicationSettingDataData
                                .getDesiredCopyMethodology()),
                new CIMProperty<>("TargetElementSupplier",
                        CIMDataType.UINT16_T,
                        replicationSettingDataData
                                .getTargetElementSupplier()),
                new CIMProperty<>("ThinProvisioningPolicy",
                        CIMDataType.UINT16_T,
                        replicationSettingDataData.getThinProvisioningPolicy()),
                new CIMProperty<>("ConsistentPointInTime",
                        CIMDataType.BOOLEAN_T,
                        replicationSettingDataData.getConsistentPointInTime()),
                new CIMProperty<>("DeltaUpdateInterval",
                        CIMDataType.DATETIME_T, replicationSettingDataData
                                .getDeltaUpdateInterval()),
                new CIMProperty<>("Multihop", CIMDataType.UINT16_T,
                        replicationSettingDataData.getMultihop()),
                new CIMProperty<>("OnGroupOrListError", CIMDataType.UINT16_T,
                        replicationSettingDataData.getOnGroupOrListError()),
                new CIMProperty<>("CopyPriority", CIMDataType.UINT16_T,
                        replicationSettingDataData.getCopyPriority()),
                new CIMProperty<>("FailedCopyStopsHostIO", CIMDataType.BOOLEAN_T,
                        replicationSettingDataData.getFailedCopyStopsHostIO()),
                new CIMProperty<>("CopyRecoveryMode", CIMDataType.UINT16_T,
                        replicationSettingDataData.getCopyRecoveryMode()),
                new CIMProperty<>("UnequalListsAction",
                        CIMDataType.UINT16_T,
                        replicationSettingDataData.getUnequalListsAction()),
                new CIMProperty<>("DeltaUpdateBlocks", CIMDataType.UINT64_T,
                        replicationSettingDataData.getDeltaUpdateBlocks()),
                new CIMProperty<>("ReadOnly", CIMDataType.UINT16_T,
                        replicationSettingDataData.getReadOnly()),
        };
    }

    /**
     * This fixed name appears in the enumeration error log message.
     */
    @Override
    protected String getClassName()
    {
        return "SELSARIO_ReplicationSettingData";
    }
}
