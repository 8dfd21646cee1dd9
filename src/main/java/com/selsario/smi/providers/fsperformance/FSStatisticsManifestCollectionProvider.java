/*
 * Publishes a single SELSARIO_FSStatisticsManifestCollection instance for the array, marked as the
 * default. initialize fetches the cluster service, and getInstrumentationData uses its management
 * address to build the identifier that serves as both InstanceID and ElementName. generateInstance
 * wraps that data in a CIMInstance whose object path is keyed by InstanceID. Failures are logged
 * and rethrown as CIM failures, and the iterator is closed either way.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * The statistics manifest of the file system. This class is the data provider
 * for the table SELSARIO_FSStatisticsManifestCollection.
 *
 */
public class FSStatisticsManifestCollectionProvider extends BaseProvider<FSStatisticsManifestCollectionData>
{
    /**
     * Null until initialize runs, and read on each enumeration for the management address.
     */
    private ClusterService clusterService;
    @Override
    public void initialize(ProviderHandle hdl) throws WBEMException
    {
        super.initialize(hdl);
        try
        {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        }
        catch (Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            // A failed lookup is logged and rethrown, so enumeration never runs with a null
            // cluster service.
            throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
                WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, FSStatisticsManifestCollectionData fSStatisticsManifestCollectionData) throws WBEMException {
        try {
            CIMProperty<?>[] keys = getKeys(fSStatisticsManifestCollectionData);
            // Reuses the requester's scheme, host, port and namespace with this class name and the
            // InstanceID property.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            CIMProperty<?>[] props = getProperties(fSStatisticsManifestCollectionData, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any error becomes CIM_ERR_FAILED carrying only its message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData( CloseableAddableIterator<FSStatisticsManifestCollectionData> pIter, String[] pPropertyList) throws WBEMException {
        try {
            // Exactly one instance is produced per enumeration.
            FSStatisticsManifestCollectionData fSStatisticsManifestCollectionData = new FSStatisticsManifestCollectionData(pPropertyList);

            // The identifier has the form
            // '<schema>:SELSARIO_FSStatisticsManifestCollection_<mgmtIP>', so it differs from the
            // statistics collection's only by class name and changes whenever the management
            // address changes.
            String id = String.format("%s:%s_%s",
                    getClassSchema(),
                    getClassName(),
                    clusterService.getArrayManagementAddress());

            fSStatisticsManifestCollectionData.setElementName(id);
            fSStatisticsManifestCollectionData.setInstanceID(id);
            // IsDefault is always reported true for this single manifest collection.
            fSStatisticsManifestCollectionData.setIsDefault(true);

            pIter.add(fSStatisticsManifestCollectionData);
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method " + "getInstrumentationData", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances",
                    "GetInstrumentationData");
        } finally {
            // Closes the iterator even when building the instance failed.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys( FSStatisticsManifestCollectionData fSStatisticsManifestCollectionData) {
        // InstanceID is the only property in the object path.
        return new CIMProperty<?>[] { new CIMProperty("InstanceID", CIMDataType.STRING_T, fSStatisticsManifestCollectionData.getInstanceID()), };
    }

    private CIMProperty<?>[] getProperties( FSStatisticsManifestCollectionData fSStatisticsManifestCollectionData, CIMProperty<?>[] keys)
    {
        // The key comes first, then ElementName and the boolean IsDefault.
        return  new CIMProperty<?>[] {
                keys[0],
                new CIMProperty("ElementName", CIMDataType.STRING_T, fSStatisticsManifestCollectionData.getElementName()),
                new CIMProperty("IsDefault", CIMDataType.BOOLEAN_T, fSStatisticsManifestCollectionData.getIsDefault()),
        };
    }

    @Override
    protected String getClassName() {
        // Embedded in the identifier, so renaming it changes the instance key.
        return "SELSARIO_FSStatisticsManifestCollection";
    }
}
