/*
 * Publishes a single SAS protocol endpoint instance as a CIM provider. initialize looks up the
 * cluster service bean. getInstrumentationData then uses that service to fill in the scoping
 * system name, builds one SASProtocolEndpointData with otherwise fixed values and adds it to the
 * iterator. generateInstance turns a data object into a CIMInstance, and the keys from getKeys
 * serve both as its object path and as its first four properties. getSupportedIndicationQueries
 * lists the instance life-cycle events this provider declares.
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
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class SASProtocolEndpointProvider extends BaseProvider<SASProtocolEndpointData> {
    /**
     * Null until initialize succeeds. getInstrumentationData passes it to getScopingSystemName, so
     * initialize has to run before any enumeration.
     */
    private ClusterService clusterService;

    public SASProtocolEndpointProvider()
    {
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, SASProtocolEndpointData sas) throws WBEMException {
        String classname = pOP.getObjectName();
        try {
            CIMProperty<?>[] keys = getKeys(sas);
            // Scheme, host, port and namespace come from the request path, but the class name
            // comes from mClassName. The path carries the same key properties as the instance.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            CIMProperty<?>[] props = getProperties(sas, classname, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any failure, unchecked ones included, is reported as CIM_ERR_FAILED carrying only
            // the cause's message text.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<SASProtocolEndpointData> pIter, String[] pPropertyList)
            throws WBEMException  {
        try {
            // Each call produces exactly one endpoint. Every value is a constant except the two
            // system fields and the class name.
            SASProtocolEndpointData sasProtocol = new SASProtocolEndpointData(
                    pPropertyList);
            sasProtocol.setSystemCreationClassName(StorageArrayLibrary.getScopingSystemClass());
            sasProtocol.setCreationClassName(getClassName());
            // Unlike SASTargetPortProvider, these scoping calls pass no SMIConst.SystemScope
            // argument.
            sasProtocol.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService));

            // Name is a key and is fixed. For a given system, every call therefore yields the same
            // key set and the same object path.
            sasProtocol.setName("NotExposed");
            // ordinal() follows the enum's declaration order. Reordering SMIConst.ConnectionType
            // changes the number reported here, unlike the getValue() calls.
            sasProtocol.setConnectionType(SMIConst.ConnectionType.SAS.ordinal());
            sasProtocol.setProtocolIFType(SMIConst.ProtocolIFType.Other.getValue());
            sasProtocol.setOtherTypeDescription("SCSI");
            sasProtocol.setRole(SMIConst.ProtocolEndpointRole.Target.getValue());
            sasProtocol.setHealthState(SMIConst.HealthState.OK.getValue());

            pIter.add(sasProtocol);
        } catch (Throwable th) {
            // The failure is logged and then rethrown as a generic failure tagged with the
            // EnumerateInstances operation and this step's name.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // done() sits in finally, so the iterator is closed whether the add succeeded or the
            // method threw.
            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys(SASProtocolEndpointData sasProtocol) {
        // getProperties copies positions 0 to 3 of this array into the instance. These four keys
        // must therefore stay first and number exactly four. The final true marks each one as a
        // key.
        CIMProperty<?>[] keys = {
                new CIMProperty<String>("SystemName", CIMDataType.STRING_T, sasProtocol.getSystemName(), true),
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, sasProtocol.getCreationClassName(), true),
                new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, sasProtocol.getSystemCreationClassName(), true),
                new CIMProperty<String>("Name", CIMDataType.STRING_T, sasProtocol.getName(),true),
        };
        return keys;
    }

    private CIMProperty<?>[] getProperties(SASProtocolEndpointData sasProtocol,  String pClassname, CIMProperty<?>[] keys) {
        // The four key objects are reused exactly as they appear in the object path. They are
        // followed by the five non-key values read from the data object.
        CIMProperty<?> props[] = {
                keys[0],
                keys[1],
                keys[2],
                keys[3],
                new CIMProperty<UnsignedInteger16>("ConnectionType", CIMDataType.UINT16_T, sasProtocol.getConnectionType()),
                new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, sasProtocol.getProtocolIFType()),
                new CIMProperty<String>("OtherTypeDescription", CIMDataType.STRING_T, sasProtocol.getOtherTypeDescription()),
                new CIMProperty<UnsignedInteger16>("Role", CIMDataType.UINT16_T, sasProtocol.getRole()),
                new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, sasProtocol.getHealthState())
        };
        return props;
    }

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        // The base provider is initialized before the bean lookup. If the lookup fails, the error
        // is logged and rethrown, so initialization fails.
        super.initialize(handle);
        try {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected String getClassName() {
        // getInstrumentationData also stores this name as the CreationClassName key.
        return "SELSARIO_SASProtocolEndpoint";
    }

    @Override
    public String[] getSupportedIndicationQueries() {
        // Each query selects one kind of instance indication by source class. The last one matches
        // only modifications where OperationalStatus differs from the previous instance.
        return new String[] {
                "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint",
                "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint",
                "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint",
                "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolEndpoint AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus"
        };
    }

}
