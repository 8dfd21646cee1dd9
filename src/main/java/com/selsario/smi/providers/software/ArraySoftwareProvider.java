/*
 * Publishes one SELSARIO_ArraySoftware instance describing the array's software, using values from
 * a SystemInfoService bean that initialize looks up. getInstrumentationData builds a single
 * ArraySoftwareData from that service and adds it to the iterator. generateInstance then turns
 * each data object into a CIMInstance keyed only by InstanceID. initialize must run before
 * enumeration, because getInstrumentationData dereferences the service field.
 */
package com.selsario.smi.providers.software;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class ArraySoftwareProvider extends BaseProvider<ArraySoftwareData> {

    /**
     * Set once in initialize, and stays null if the lookup never ran.
     */
    private SystemInfoService systemInfoService;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        // The base initialization runs first. A failed bean lookup is logged and rethrown as a
        // generic failure, which leaves the provider without a service.
        super.initialize(handle);

        try {
            systemInfoService = (SystemInfoService)SpringApplicationContext.getBean("systemInfoService");
        }
        catch(Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ArraySoftware"), th, "EnumerateInstances", "initialize");

        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, ArraySoftwareData softwareData) throws WBEMException {
        String classname = pOP.getObjectName();
        try {
            CIMProperty<?>[] keys = getKeys(softwareData);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                    pOP.getPort(), pOP.getNamespace(), mClassName, keys);

            CIMProperty<?>[] props = getProperties(softwareData, classname, keys);
            return new CIMInstance(op, props);
        } catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ArraySoftware";
    }

    @Override
    protected void getInstrumentationData(
            CloseableAddableIterator<ArraySoftwareData> pIter,
            String[] pPropertyList) throws WBEMException {
        try {
            ArraySoftwareData softwareData = new ArraySoftwareData(pPropertyList);

            // The InstanceID has the form "<schema>:<suffix>" with no host part. Unlike
            // SELSARIO_Software, every node therefore gets the same ID.
            String instanceId = String.format("%s:%s", getClassSchema(), getClassSuffix());
            softwareData.setInstanceID(instanceId);
            softwareData.setVersionString(systemInfoService.getSoftwareVersion());
            softwareData.setManufacturer(systemInfoService.getSwVendor());
            // Vendor and version are joined with no separator, then each run of whitespace, dots
            // or commas becomes one underscore. Example: ID S:X, vendor Vend and version 1.2 give
            // S:X Vend1.2, then S:X_Vend1_2; the colon is kept.
            String name = String.format("%s %s%s", instanceId, systemInfoService.getSwVendor(), systemInfoService.getSoftwareVersion());
            softwareData.setName(name.replaceAll("[\\s\\.\\,]+", "_"));
            pIter.add(softwareData);
        }
        catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation, for ArraySoftwareProvider", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ArraySoftware"), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // Runs on success and on failure, so the iterator is closed whether or not an
            // exception propagates. At most one item is ever added.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys(ArraySoftwareData softwareData) {
        CIMProperty<?>[] keys = {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, softwareData.getInstanceID(), true),
        };
        return keys;
    }

    /**
     * keys[0] is the InstanceID property from getKeys, reused so the instance value matches the
     * path key.
     */
    private CIMProperty<?>[] getProperties(ArraySoftwareData softwareData, String pClassname, CIMProperty<?>[] keys) {

        CIMProperty<?>[] props = {
                keys[0],
                new CIMProperty<String>("VersionString", CIMDataType.STRING_T, softwareData.getVersionString()),
                new CIMProperty<String>("Manufacturer", CIMDataType.STRING_T, softwareData.getManufacturer()),
                new CIMProperty<String>("Name", CIMDataType.STRING_T, softwareData.getName()),
        };

        return props;
    }

}
