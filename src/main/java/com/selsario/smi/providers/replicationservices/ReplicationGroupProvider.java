/*
 * Maps ReplicationGroupData to SELSARIO_ReplicationGroup CIM instances keyed by InstanceID, with
 * the four Boolean flags as plain properties. Its enumeration completes the iterator without
 * adding any data, so generateInstance gets nothing to convert from that source.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseProvider;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ReplicationGroupProvider extends BaseProvider<ReplicationGroupData> {

    @Override
    protected String getClassName() {
        return "SELSARIO_ReplicationGroup";
    }

    /**
     * A throwable raised while building the keys, path or properties is rethrown as
     * CIM_ERR_FAILED, keeping only its message.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, ReplicationGroupData groupData) throws WBEMException {
        String classname = pOP.getObjectName();
        try {
            CIMProperty<?>[] keys = getKeys(groupData);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    mClassName, keys);

            CIMProperty<?>[] props = getProperties(groupData, classname, keys);

            return new CIMInstance(op, props);

        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<ReplicationGroupData> pIter, final String[] pPropertyList) throws WBEMException {
        // done() is called at once, so enumeration yields zero groups.
        pIter.done();

    }

    /**
     * InstanceID is the sole key, and getProperties reads it at index 0, so adding keys means
     * updating that index use as well.
     */
    private CIMProperty<?>[] getKeys(final ReplicationGroupData groupData) {
        CIMProperty<?>[] keys = {
            new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, groupData.getInstanceID(), true)
        };

        return keys;
    }

    /**
     * Flags never set on the ReplicationGroupData are placed as null values, and the first entry
     * is the key property shared with the path.
     */
    private CIMProperty<?>[] getProperties(final ReplicationGroupData groupData, String pClassname, CIMProperty<?>[] keys) {
        // Build property list

        CIMProperty<?>[] props = {
            keys[0],
            new CIMProperty<Boolean>("Persistent", CIMDataType.BOOLEAN_T, groupData.getPersistent()),
            new CIMProperty<Boolean>("DeleteOnEmptyElement", CIMDataType.BOOLEAN_T, groupData.getDeleteOnEmptyElement()),
            new CIMProperty<Boolean>("DeleteOnUnassociated", CIMDataType.BOOLEAN_T, groupData.getDeleteOnUnassociated()),
            new CIMProperty<Boolean>("ConsistentPointInTime", CIMDataType.BOOLEAN_T, groupData.getConsistentPointInTime())
        };

        return props;
    }

}
