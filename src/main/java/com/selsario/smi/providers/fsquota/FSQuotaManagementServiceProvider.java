/*
 * Publishes the single quota management service of the array. initialize must run first, because
 * it fetches the cluster service. getInstrumentationData uses that service to fill one
 * FSStatisticsServiceData whose keys name the array's management address and its NAS scoping
 * system. generateInstance turns the data into an instance whose only properties are those four
 * keys.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.fsperformance.FSStatisticsServiceData;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The one quota management service of the array. Its keys are those of every service of the NAS
 * system, so it is held in the same data class as the statistics service.
 */
public class FSQuotaManagementServiceProvider extends BaseProvider<FSStatisticsServiceData> {

    /**
     * Looked up once in initialize; each enumeration reads the management address and the scoping
     * system name from it.
     */
    private ClusterService clusterService;

    @Override
    public void initialize(ProviderHandle ph) throws WBEMException {
        super.initialize(ph);
        try {
            this.clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        } catch (Throwable ex) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", ex);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), ex,
                    "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath op, FSStatisticsServiceData data) throws WBEMException {
        try {
            // The same four-key array serves as both the path keys and the instance properties, so
            // the instance has no non-key properties.
            CIMProperty<?>[] keys = new CIMProperty[] {
                    new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, data.getSystemCreationClassName(), true),
                    new CIMProperty<String>("SystemName", CIMDataType.STRING_T, data.getSystemName(), true),
                    new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, data.getCreationClassName(), true),
                    new CIMProperty<String>("Name", CIMDataType.STRING_T, data.getName(), true) };
            return new CIMInstance(new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                    this.mClassName, keys), keys);
        } catch (Throwable ex) {
            // Any error while building the instance becomes CIM_ERR_FAILED, which carries only the
            // original message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, ex.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<FSStatisticsServiceData> iter, String[] propertyList)
            throws WBEMException {
        try {
            // Exactly one element is added per enumeration, so the array has a single service
            // instance.
            FSStatisticsServiceData data = new FSStatisticsServiceData(propertyList);
            // Name is the array management address, the same value that
            // iSCSIConfigurationServiceProvider uses as its Name.
            data.setName(clusterService.getArrayManagementAddress());
            data.setCreationClassName(getClassName());
            // The system class comes from the NAS scoping lookup, while the system name comes from
            // the generic scoping lookup for the entire array.
            data.setSystemCreationClassName(
                    StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
            data.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
            iter.add(data);
        } catch (Throwable th) {
            // The failure is logged and rethrown as an other-failure for this class.
            log(SMI_LOG_LEVEL.error, String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
                    getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
                    "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // In finally, so the iterator is closed whether or not the enumeration succeeded.
            iter.done();
        }
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_FSQuotaManagementService";
    }
}
