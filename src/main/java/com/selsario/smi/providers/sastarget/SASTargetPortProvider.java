/*
 * Publishes one SAS target port instance scoped to the entire array. initialize fetches the
 * cluster service bean. getInstrumentationData uses that service for the system name and the
 * management address, fills a SASTargetPortData with otherwise fixed values and adds it to the
 * iterator. generateInstance converts a data object into a CIMInstance, and the keys from getKeys
 * serve as both its object path and its first four properties.
 */
package com.selsario.smi.providers.sastarget;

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
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class SASTargetPortProvider extends BaseProvider<SASTargetPortData> {

    /**
     * Set only by initialize and used twice in getInstrumentationData. Enumerating before a
     * successful initialize fails inside the try block and ends as the generic failure exception.
     */
    private ClusterService clusterService;

    public SASTargetPortProvider() {
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, SASTargetPortData sas) throws WBEMException {
        String classname = pOP.getObjectName();
        try {
            CIMProperty<?>[] keys = getKeys(sas);
            // Only the class name comes from mClassName. The rest of the path is copied from the
            // request, and the keys are shared with the instance.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            CIMProperty<?>[] props = getProperties(sas, classname, keys);
            return new CIMInstance(op, props);
        } catch(Throwable th) {
            // Every Throwable becomes CIM_ERR_FAILED, keeping only its message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<SASTargetPortData> pIter, String[] pPropertyList)
            throws WBEMException  {
        try {
            SASTargetPortData sasTargetPort = new SASTargetPortData( pPropertyList);
            // Both scoping calls pass SystemScope.EntireArray, whereas
            // SASProtocolEndpointProvider's calls pass no scope.
            String systemClass = StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray);
            sasTargetPort.setSystemCreationClassName(systemClass);
            sasTargetPort.setCreationClassName(getClassName());
            String systemName = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);
            sasTargetPort.setSystemName(systemName);
            // DeviceID is the one key that is not a system field, and it is constant. A given
            // system therefore always yields the same object path.
            sasTargetPort.setDeviceID("SASTargetPort");
            // The status is a one-element array built from ordinal(). Its number tracks the
            // declaration order of SMIConst.OperationalStatus, not a getValue() mapping.
            sasTargetPort.setOperationalStatus(new int[]{ SMIConst.OperationalStatus.OK.ordinal()});
            sasTargetPort.setPermanentAddress("NotExposed");
            sasTargetPort.setPortType(SMIConst.PortType.SAS.getValue());
            sasTargetPort.setUsageRestriction(SMIConst.UsageRestriction.FrontEndOnly.getValue());
            sasTargetPort.setHealthState(SMIConst.HealthState.OK.getValue());
            sasTargetPort.setElementName("SASTargetPort");
            // LinkTechnology also reports an ordinal(), so it depends on the declaration order of
            // SMIConst.LinkTechnology.
            sasTargetPort.setLinkTechnology(SMIConst.LinkTechnology.Other.ordinal());
            // Speed and MaxSpeed both receive the same SMIConst.unknownUint64 object.
            sasTargetPort.setMaxSpeed(SMIConst.unknownUint64);
            sasTargetPort.setName("SASTargetPort");
            // The management address becomes a single-element array. Any exception from this call
            // is caught below and reported as an instrumentation failure.
            sasTargetPort.setNetworkAddresses(new String[]{clusterService.getManagementAddress()});
            sasTargetPort.setPortNumber(0);
            sasTargetPort.setSpeed(SMIConst.unknownUint64);
            pIter.add(sasTargetPort);
        } catch (Throwable th) {
            // The failure is logged and rethrown as a generic failure naming EnumerateInstances
            // and this step.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // The iterator is always marked done, even when an exception is propagating.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys(SASTargetPortData sasTargetPort) {

        // getProperties copies indexes 0 to 3, so these four keys must stay in this order and
        // count.
        CIMProperty<?>[] keys = {
                new CIMProperty<String>("SystemName", CIMDataType.STRING_T, sasTargetPort.getSystemName(), true),
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, sasTargetPort.getCreationClassName(), true),
                new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, sasTargetPort.getSystemCreationClassName(), true),
                new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, sasTargetPort.getDeviceID(), true)
        };
        return keys;
    }

    private CIMProperty<?>[] getProperties(SASTargetPortData sasTargetPort, String pClassname, CIMProperty<?>[] keys) {
        // Four keys come first, followed by twelve non-key values. OperationalStatus and
        // NetworkAddresses use the array CIMDataType forms to match their array getters.
        CIMProperty<?> props[] = {
                keys[0],
                keys[1],
                keys[2],
                keys[3],
                new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
                        sasTargetPort.getOperationalStatus()),
                new CIMProperty<String>("PermanentAddress", CIMDataType.STRING_T, sasTargetPort.getPermanentAddress()),
                new CIMProperty<UnsignedInteger16>("PortType", CIMDataType.UINT16_T, sasTargetPort.getPortType()),
                new CIMProperty<UnsignedInteger16>("UsageRestriction", CIMDataType.UINT16_T, sasTargetPort.getUsageRestriction()),
                new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, sasTargetPort.getHealthState()),
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, sasTargetPort.getElementName()),
                new CIMProperty<UnsignedInteger16>("LinkTechnology", CIMDataType.UINT16_T, sasTargetPort.getLinkTechnology()),
                new CIMProperty<String>("Name", CIMDataType.STRING_T, sasTargetPort.getName()),
                new CIMProperty<UnsignedInteger16>("PortNumber", CIMDataType.UINT16_T, sasTargetPort.getPortNumber()),
                new CIMProperty<UnsignedInteger64>("Speed", CIMDataType.UINT64_T, sasTargetPort.getSpeed()),
                new CIMProperty<UnsignedInteger64>("MaxSpeed", CIMDataType.UINT64_T, sasTargetPort.getMaxSpeed()),
                new CIMProperty<String[]>("NetworkAddresses", CIMDataType.STRING_ARRAY_T, sasTargetPort.getNetworkAddresses())
        };
        return props;
    }

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException
    {
        // The base provider is set up before the bean lookup. A failed lookup is logged and
        // rethrown, so initialization fails.
        super.initialize(handle);
        try {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        } catch(Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected String getClassName() {
        // getInstrumentationData also stores this name as the CreationClassName key.
        return "SELSARIO_SASTargetPort";
    }

}
