/*
 * Publishes one SELSARIO_Software instance for the local node, using values from a
 * SystemInfoService bean that initialize looks up. getInstrumentationData builds a single
 * SoftwareData whose InstanceID includes the local host IP, adds it to the iterator and closes the
 * iterator. generateInstance then turns each data object into a CIMInstance keyed only by
 * InstanceID. The layout mirrors ArraySoftwareProvider and adds one classification code with its
 * description.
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
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class SoftwareProvider extends BaseProvider<SoftwareData> {

    /**
     * Stays null until initialize succeeds, and getInstrumentationData relies on it.
     */
    private SystemInfoService systemInfoService;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        try {
            systemInfoService = (SystemInfoService)SpringApplicationContext.getBean("systemInfoService");
        }
        catch(Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            // The failure path names the class through getClassName, so the error path refers to
            // SELSARIO_Software.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");

        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, SoftwareData softwareData) throws WBEMException {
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
        return "SELSARIO_Software";
    }

    @Override
    protected void getInstrumentationData(
            CloseableAddableIterator<SoftwareData> pIter,
            String[] pPropertyList) throws WBEMException {
        try {
            SoftwareData softwareData = new SoftwareData(pPropertyList);

            String instanceId = String.format("%s:%s_%s", getClassSchema(), getClassSuffix(), systemInfoService.getLocalHostIp());
            softwareData.setInstanceID(instanceId);
            softwareData.setVersionString(systemInfoService.getSoftwareVersion());
            softwareData.setManufacturer(systemInfoService.getSwVendor());
            // Both arrays hold one entry, so the code and its description line up by index.
            softwareData.setClassifications(new int[]{4});
            softwareData.setClassificationDescriptions(new String[]{"SMI-S"});
            String name = String.format("%s %s%s", instanceId, systemInfoService.getSwVendor(), systemInfoService.getSoftwareVersion());
            softwareData.setName(name.replaceAll("[\\s\\.\\,]+", "_"));
            pIter.add(softwareData);
        }
        catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation, for SoftwareProvider", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // Closes the iterator on both success and failure.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys(SoftwareData softwareData) {
        CIMProperty<?>[] keys = {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, softwareData.getInstanceID(), true),
        };
        return keys;
    }

    private CIMProperty<?>[] getProperties(SoftwareData softwareData, String pClassname, CIMProperty<?>[] keys) {

        // keys[0] is reused so the InstanceID property matches the path key, and the
        // classifications go in as a uint16 array.
        CIMProperty<?>[] props = {
                keys[0],
                new CIMProperty<String>("VersionString", CIMDataType.STRING_T, softwareData.getVersionString()),
                new CIMProperty<String>("Manufacturer", CIMDataType.STRING_T, softwareData.getManufacturer()),
                new CIMProperty<UnsignedInteger16[]>("Classifications", CIMDataType.UINT16_ARRAY_T, softwareData.getClassifications()),
                new CIMProperty<String[]>("ClassificationDescriptions", CIMDataType.STRING_ARRAY_T, softwareData.getClassificationDescriptions()),
                new CIMProperty<String>("Name", CIMDataType.STRING_T, softwareData.getName()),
        };

        return props;
    }

}
