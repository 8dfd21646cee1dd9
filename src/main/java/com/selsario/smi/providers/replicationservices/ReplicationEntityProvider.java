/*
 * Serves SELSARIO_ReplicationEntity instances. getInstrumentationData fills one
 * ReplicationEntityData with fixed values and adds it to the iterator. generateInstance turns each
 * such object into a CIM instance. The instance's object path is keyed by InstanceID alone, and
 * its properties add Type, EntityID, OtherTypeDescription and Persistent.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class ReplicationEntityProvider extends BaseProvider<ReplicationEntityData> {

    /**
     * Only delegates to the base initialize and adds no behavior of its own.
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ReplicationEntity";
    }

    /**
     * Any throwable raised while building the keys, path or properties becomes a CIM_ERR_FAILED
     * exception that keeps only the original message.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, ReplicationEntityData entityData) throws WBEMException {
        String classname = pOP.getObjectName();

        try {
            CIMProperty<?>[] keys = getKeys(entityData);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    mClassName, keys);
            // Build property list
            CIMProperty<?>[] props = getProperties(entityData, classname, keys);

            return new CIMInstance(op, props);

        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<ReplicationEntityData> pIter, final String[] pPropertyList) throws WBEMException {

        try {
            ReplicationEntityData entityData = new ReplicationEntityData(pPropertyList);

            // With a schema prefix S returned by getClassSchema, the ID reads
            // S:ReplicationEntity_LocalID; because it is the sole key, it alone identifies the
            // instance's path.
            String instanceId = String.format("%s:ReplicationEntity_%s", getClassSchema(), "LocalID");
            
            entityData.setInstanceID(instanceId);
            // OtherTypeDescription is never set, so it reaches the instance as null.
            entityData.setType(9);
            entityData.setEntityID("PathOfEntity");
            
            entityData.setPersistent(true);

            // Exactly one entity is added per enumeration.
            pIter.add(entityData);
        } catch (Throwable th) {

            // On failure the error is logged and converted to an EnumerateInstances failure, and
            // the finally block still closes the iterator before the exception propagates.
            String msg = String.format("Fatal error enumerating %s data.", this.getClassName());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ReplicationEntity"), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            pIter.done();
        }

    }

    private CIMProperty<?>[] getKeys(final ReplicationEntityData entityData) {
        CIMProperty<?>[] keys = {
            new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, entityData.getInstanceID(), true)
        };

        return keys;
    }

    /**
     * The first entry reuses the key property, so the instance and the path agree on InstanceID;
     * the other entries carry no key flag.
     */
    private CIMProperty<?>[] getProperties(final ReplicationEntityData entityData, String pClassname, CIMProperty<?>[] keys) {

        CIMProperty<?>[] props = {
            keys[0],
            new CIMProperty<UnsignedInteger16>("Type", CIMDataType.UINT16_T, entityData.getType()),
            new CIMProperty<String>("EntityID", CIMDataType.STRING_T, entityData.getEntityID()),
            new CIMProperty<String>("OtherTypeDescription", CIMDataType.STRING_T, entityData.getOtherTypeDescription()),
            new CIMProperty<Boolean>("Persistent", CIMDataType.BOOLEAN_T, entityData.getPersistent())
        };

        return props;
    }

    
}
