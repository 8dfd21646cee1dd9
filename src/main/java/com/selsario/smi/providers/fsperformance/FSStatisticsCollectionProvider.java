/*
 * Publishes a single SELSARIO_FSStatisticsCollection instance for the array. initialize fetches
 * the cluster service, whose management address getInstrumentationData needs to build the instance
 * identifier. Each enumeration builds one FSStatisticsCollectionData holding that identifier, a
 * fixed sample interval and the current time. generateInstance turns it into a CIMInstance keyed
 * by InstanceID. Failures are logged and rethrown as CIM failures, and the iterator is closed
 * either way.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * The statistics of the file system. This class is the data provider for the
 * table SELSARIO_FSStatisticsCollection.
 *
 */
public class FSStatisticsCollectionProvider extends BaseProvider<FSStatisticsCollectionData>
{
    /**
     * Null until initialize runs, and read on every enumeration for the management address.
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
    protected CIMInstance generateInstance(CIMObjectPath pOP, FSStatisticsCollectionData fSStatisticsCollectionData) throws WBEMException {
        try {
            CIMProperty<?>[] keys = getKeys(fSStatisticsCollectionData);
            // Reuses the requester's scheme, host, port and namespace with this class name and the
            // InstanceID key.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            CIMProperty<?>[] props = getProperties(fSStatisticsCollectionData, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any error becomes CIM_ERR_FAILED carrying only its message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData( CloseableAddableIterator<FSStatisticsCollectionData> pIter, String[] pPropertyList) throws WBEMException {
        try {
            // Exactly one instance is produced per enumeration, whatever the number of shares.
            FSStatisticsCollectionData fSStatisticsCollectionData = new FSStatisticsCollectionData(pPropertyList);

            // "<schema>:SELSARIO_FSStatisticsCollection_<mgmtIP>" serves as both InstanceID and
            // ElementName, so the key changes whenever the management address changes.
            String id = String.format("%s:%s_%s",
                    getClassSchema(),
                    getClassName(),
                    clusterService.getArrayManagementAddress());

            fSStatisticsCollectionData.setElementName(id);
            fSStatisticsCollectionData.setInstanceID(id);
            // The sample interval is a constant literal, the same in every enumeration, and is not
            // read from any collector setting.
            fSStatisticsCollectionData.setSampleInterval(new CIMDateTimeInterval("00000000000000.000000:000"));

            CIMDateTime now = new CIMDateTimeAbsolute();
            // TimeLastSampled is the time of this enumeration.
            fSStatisticsCollectionData.setTimeLastSampled(now);

            pIter.add(fSStatisticsCollectionData);
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method " + "getInstrumentationData", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances",
                    "GetInstrumentationData");
        } finally {
            // Closes the iterator even when building the instance failed.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys( FSStatisticsCollectionData fSStatisticsCollectionData) {
        // InstanceID is the only key; the true argument marks it as a key property.
        return new CIMProperty<?>[] { new CIMProperty("InstanceID", CIMDataType.STRING_T, fSStatisticsCollectionData.getInstanceID(), true), };
    }

    private CIMProperty<?>[] getProperties( FSStatisticsCollectionData fSStatisticsCollectionData, CIMProperty<?>[] keys)
    {
        // The key comes first, followed by the three descriptive properties.
        return  new CIMProperty<?>[] {
                keys[0],
                new CIMProperty("ElementName", CIMDataType.STRING_T, fSStatisticsCollectionData.getElementName()),
                new CIMProperty("SampleInterval", CIMDataType.DATETIME_T, fSStatisticsCollectionData.getSampleInterval()),
                new CIMProperty("TimeLastSampled", CIMDataType.DATETIME_T, fSStatisticsCollectionData.getTimeLastSampled()),
        };
    }

    @Override
    protected String getClassName() {
        // Embedded in the identifier, so renaming it changes the instance key.
        return "SELSARIO_FSStatisticsCollection";
    }
}
