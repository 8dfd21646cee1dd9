/*
 * Publishes a single capabilities instance for the file-system statistics service through the CIM
 * provider hooks of its base class. initialize looks up the cluster service from the Spring
 * context. getInstrumentationData then uses that service to build one data object keyed by the
 * array management address and hands it to the iterator. generateInstance turns such an object
 * into a CIMInstance whose path and properties come from getKeys and getProperties. initialize has
 * to run before enumeration, because enumeration reads the cluster service field it sets.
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class FSStatisticsServiceConfigCapabilitiesProvider extends BaseProvider<FSStatisticsServiceConfigCapabilitiesData> {

    /**
     * Set only by initialize, so it stays null if that lookup never ran.
     */
    private ClusterService clusterService;

    @Override
    public void initialize(ProviderHandle ph) throws WBEMException {
        super.initialize(ph);
        try {
            // Any failure here, including a missing bean or a failed cast, is logged and rethrown
            // as a CIM failure naming this class, so the provider does not start without a cluster
            // service.
            this.clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        }
        catch (Throwable ex) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", ex);
            throw WBEMOperationErrors.getOtherFailureException(
                    new CIMObjectPath("SELSARIO_FSStatisticsServiceConfigCapabilities"), ex,
                    WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath op, FSStatisticsServiceConfigCapabilitiesData data)
            throws WBEMException {
        try {
            //keys
            CIMProperty[] keys = getKeys(data);
            // Scheme, host, port and namespace are copied from the requested path so the returned
            // path points back where the client asked; only the class name and the InstanceID key
            // are replaced.
            CIMObjectPath lCIMObjectPath = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                    op.getNamespace(), this.mClassName, keys);

            //properties
            CIMProperty[] properties = getProperties(data, keys);
            return new CIMInstance(lCIMObjectPath, properties);
        }
        catch (Throwable ex) {
            // Every failure, whatever its type, becomes CIM_ERR_FAILED carrying only the exception
            // message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, ex.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<FSStatisticsServiceConfigCapabilitiesData> iter,
            String[] propertyList) throws WBEMException {
        try {
            FSStatisticsServiceConfigCapabilitiesData data = new FSStatisticsServiceConfigCapabilitiesData(propertyList);

            // With schema S and management address A, the result is
            // "S:SELSARIO_FSStatisticsServiceConfigCapabilities_A". The same string serves as both
            // the element name and the key.
            String id = String
                    .format("%s:%s_%s", getClassSchema(), getClassName(), clusterService.getArrayManagementAddress());
            data.setElementName(id);
            data.setInstanceID(id);

            // A fixed value, the same on every enumeration, passed in as text.
            data.setClockTickInterval("10000");

            data.setElementTypesSupported(new int[] { 103 });
            data.setSynchronousMethodsSupported(new int[] { 2, 3, 4, 5, 6, 7, 8 });
            // Exactly one instance is added per enumeration.
            iter.add(data);
        }
        catch (Throwable th) {
            log(SMI_LOG_LEVEL.error, String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
                    getClassName()), th);
            throw GenericOperationErrors
                    .getOtherFailureException(new CIMObjectPath("SELSARIO_FSStatisticsServiceConfigCapabilities"), th,
                            "EnumerateInstances", "GetInstrumentationData");
        }
        finally {
            // Runs on success and on failure alike, so the consumer of the iterator is always told
            // the enumeration has ended.
            iter.done();
        }
    }

    private CIMProperty<?>[] getKeys(FSStatisticsServiceConfigCapabilitiesData data) {
        return new CIMProperty[] {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, data.getInstanceID(), true)

        };
    }

    private CIMProperty<?>[] getProperties(FSStatisticsServiceConfigCapabilitiesData data, CIMProperty<?>[] keys) {
        return new CIMProperty[] {
                keys[0],
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, data.getElementName()),
                new CIMProperty("ElementTypesSupported", CIMDataType.UINT16_ARRAY_T,
                        data.getElementTypesSupported()),
                new CIMProperty("SynchronousMethodsSupported", CIMDataType.UINT16_ARRAY_T,
                        data.getSynchronousMethodsSupported()),
                new CIMProperty<UnsignedInteger64>("ClockTickInterval", CIMDataType.UINT64_T, data.getClockTickInterval())

        };
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_FSStatisticsServiceConfigCapabilities";
    }

}
