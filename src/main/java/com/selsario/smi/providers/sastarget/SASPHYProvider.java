/*
 * Publishes SELSARIO_SASPHY instances, one per enumeration, built from fixed values. initialize
 * must run first, because it looks up the ClusterService bean that getInstrumentationData passes
 * to StorageArrayLibrary to obtain the system name. getInstrumentationData fills one SASPHYData
 * with the scoping system class and name, this class's name, DeviceID "SASPHY", unknown link rates
 * and an OK health state. It adds that object to the iterator and always closes the iterator.
 * generateInstance then turns each data object into a CIMInstance whose path holds the four keys
 * and whose property list repeats them before six values.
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
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class SASPHYProvider extends BaseProvider<SASPHYData>
{

    /**
     * This field is set only in initialize and stays null before that; getInstrumentationData
     * passes it on without checking.
     */
    private ClusterService clusterService;

    @Override
    protected CIMInstance generateInstance(final CIMObjectPath pOP, final SASPHYData sas)
        throws WBEMException
    {
        // This line is outside the try, so a failure reading the request path here is not
        // converted into CIM_ERR_FAILED.
        final String classname = pOP.getObjectName();
        try
        {
            final CIMProperty<?>[] keys = getKeys(sas);
            // Scheme, host, port and namespace come from the request, the class name from
            // mClassName, and the four keys from the data object.
            final CIMObjectPath op =
                    new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                            mClassName, keys);

            final CIMProperty<?>[] props = getProperties(sas, classname, keys);

            return new CIMInstance(op, props);
        }
        catch (final Throwable th)
        {
            // The WBEMException carries only the original message text, not the exception itself.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(final CloseableAddableIterator<SASPHYData> pIter,
            final String[] pPropertyList) throws WBEMException
    {
        try
        {
            // Each call builds exactly one data object, so one enumeration yields one SASPHY.
            final SASPHYData sasphy = new SASPHYData(pPropertyList);

            // Get the system name and class.
            sasphy.setSystemCreationClassName(StorageArrayLibrary.getScopingSystemClass());
            // Get the current class name
            sasphy.setCreationClassName(getClassName());
            // This depends on clusterService having been set by initialize.
            sasphy.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService));

            // Set device id
            sasphy.setDeviceID("SASPHY");

            // Hardware physical link rates (currently unknown)
            sasphy.setHardwareMinimumPhysicalLinkRate(SMIConst.unknownUint64);
            sasphy.setHardwareMaximumPhysicalLinkRate(SMIConst.unknownUint64);

            // Programmed physical link rates (currently unknown)
            sasphy.setProgrammedMinimumPhysicalLinkRate(SMIConst.unknownUint64);
            sasphy.setProgrammedMaximumPhysicalLinkRate(SMIConst.unknownUint64);

            // Negotiated physical link rate (currently unknown)
            sasphy.setNegotiatedPhysicalLinkRate(SMIConst.unknownUint64);

            // Currently always OK
            sasphy.setHealthState(SMIConst.HealthState.OK.getValue());

            // Add this SASPHY to the list of available SASPHYs.
            pIter.add(sasphy);
        }
        catch (final Throwable th)
        {
            // The full cause is logged first. Callers then get an other-failure exception naming
            // EnumerateInstances and GetInstrumentationData.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
        }
        finally
        {
            // Always close the iterator.
            pIter.done();
        }
    }

    /**
     * The key order is SystemName, CreationClassName, SystemCreationClassName, DeviceID.
     * getProperties copies them as keys[0] to keys[3], so this order and those indexes must change
     * together.
     */
    private CIMProperty<?>[] getKeys(SASPHYData sasphy)
    {
        final CIMProperty<?>[] keys = {
                new CIMProperty<>("SystemName", CIMDataType.STRING_T, sasphy.getSystemName(), true),
                new CIMProperty<>("CreationClassName", CIMDataType.STRING_T,
                        sasphy.getCreationClassName(), true),
                new CIMProperty<>("SystemCreationClassName", CIMDataType.STRING_T,
                        sasphy.getSystemCreationClassName(), true),
                new CIMProperty<>("DeviceID", CIMDataType.STRING_T,
                        sasphy.getDeviceID(), true) };
        return keys;
    }

    private CIMProperty<?>[] getProperties(final SASPHYData sasphy, final String pClassname,
            final CIMProperty<?>[] keys)
    {
        // Ten properties: the four keys at their original positions, the five link rates as
        // UINT64_T, and HealthState as UINT16_T. These match the UnsignedInteger64 and
        // UnsignedInteger16 values SASPHYData stores.
        final CIMProperty<?>[] props = {
                keys[0],
                keys[1],
                keys[2],
                keys[3],

                new CIMProperty<>("HardwareMinimumPhysicalLinkRate",
                                  CIMDataType.UINT64_T,
                                  sasphy.getHardwareMinimumPhysicalLinkRate()),
                new CIMProperty<>("HardwareMaximumPhysicalLinkRate",
                                  CIMDataType.UINT64_T,
                                  sasphy.getHardwareMaximumPhysicalLinkRate()),

                new CIMProperty<>("ProgrammedMinimumPhysicalLinkRate",
                                  CIMDataType.UINT64_T,
                                  sasphy.getProgrammedMinimumPhysicalLinkRate()),
                new CIMProperty<>("ProgrammedMaximumPhysicalLinkRate",
                                  CIMDataType.UINT64_T,
                                  sasphy.getProgrammedMaximumPhysicalLinkRate()),
                new CIMProperty<>("NegotiatedPhysicalLinkRate",
                                  CIMDataType.UINT64_T,
                                  sasphy.getNegotiatedPhysicalLinkRate()),

                new CIMProperty<>("HealthState",
                        CIMDataType.UINT16_T, sasphy.getHealthState()) };

        return props;
    }

    /**
     * super.initialize runs before the bean lookup. A lookup failure is logged and rethrown as an
     * other-failure exception naming initialize, so the provider does not continue with a null
     * service.
     */
    @Override
    public void initialize(final ProviderHandle handle) throws WBEMException {
        super.initialize(handle);
        try
        {
            // A bean of another type fails this cast with a ClassCastException, which the
            // Throwable handler turns into the same failure exception.
            clusterService = (ClusterService) SpringApplicationContext
                    .getBean("clusterService");
        }
        catch (final Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }
    }

    @Override protected String getClassName()
    {
        // The same name becomes the CreationClassName key and the class of the CIMObjectPath in
        // failure exceptions.
        return "SELSARIO_SASPHY";
    }
}
