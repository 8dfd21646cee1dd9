/*
 * Publishes a single file-system statistics service instance scoped to the whole array. initialize
 * fetches the cluster service from the Spring context. getInstrumentationData uses it to fill one
 * data object with four key values. generateInstance turns that object into a CIMInstance whose
 * object path and property list both come from getKeys. Enumeration depends on initialize having
 * set the cluster service field first.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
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

public class FSStatisticsServiceProvider extends BaseProvider<FSStatisticsServiceData> {

    private ClusterService clusterService;

    @Override
    public void initialize(ProviderHandle ph) throws WBEMException {
        super.initialize(ph);
        try {
            // A missing bean or a failed cast is logged and rethrown as a CIM failure, so the
            // provider does not initialize without a cluster service.
            this.clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        }
        catch (Throwable ex) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", ex);
            throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FSStatisticsService"), ex,
                    WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath op, FSStatisticsServiceData data) throws WBEMException {
        try {
            //keys
            CIMProperty[] keys = getKeys(data);
            // Keeps the scheme, host, port and namespace of the request and replaces only the
            // class name and the keys.
            CIMObjectPath lCIMObjectPath = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                    op.getNamespace(), this.mClassName, keys);

            //properties
            CIMProperty[] properties = getProperties(data, keys);
            return new CIMInstance(lCIMObjectPath, properties);

        }
        catch (Throwable ex) {
            // Any failure is reported as CIM_ERR_FAILED with only the exception message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, ex.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<FSStatisticsServiceData> iter, String[] propertyList)
            throws WBEMException {
        try {
            FSStatisticsServiceData data = new FSStatisticsServiceData(propertyList);
            // The single instance produced is named by the array management address.
            data.setName(clusterService.getArrayManagementAddress());
            data.setCreationClassName(getClassName());
            // Both scoping values use the EntireArray scope, which ties the service to the whole
            // array.
            data.setSystemCreationClassName(
                    StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
            data.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
            iter.add(data);
        }
        catch (Throwable th) {
            log(SMI_LOG_LEVEL.error, String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
                    getClassName()), th);
            throw GenericOperationErrors
                    .getOtherFailureException(new CIMObjectPath("SELSARIO_FSStatisticsService"), th, "EnumerateInstances",
                            "GetInstrumentationData");
        }
        finally {
            // Signals the end of the enumeration on both success and failure.
            iter.done();
        }
    }

    private CIMProperty<?>[] getKeys(FSStatisticsServiceData data) {
        return new CIMProperty[] {
                new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, data.getSystemCreationClassName(), true),
                new CIMProperty<String>("SystemName", CIMDataType.STRING_T, data.getSystemName(), true),
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, data.getCreationClassName(), true),
                new CIMProperty<String>("Name", CIMDataType.STRING_T, data.getName(), true)

        };
    }

    private CIMProperty<?>[] getProperties(FSStatisticsServiceData data, CIMProperty<?>[] keys) {
        // The instance carries only its four keys, taken in the order getKeys builds them.
        return new CIMProperty[] {
                keys[0],
                keys[1],
                keys[2],
                keys[3]

        };
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_FSStatisticsService";
    }
}
