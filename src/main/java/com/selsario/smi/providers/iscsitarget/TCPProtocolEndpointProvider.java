/*
 * Publishes one TCP protocol endpoint instance for each cluster logical hostname except the array
 * management address. initialize must run first, because it looks up the ClusterService that
 * enumeration reads. getInstrumentationData asks that service for addresses, builds a
 * TCPProtocolEndpointData per address through fillEndpointData, and adds it to the iterator.
 * generateInstance later turns each one into a CIMInstance whose path carries four string keys and
 * whose properties repeat those keys plus four status values.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class TCPProtocolEndpointProvider extends BaseProvider<TCPProtocolEndpointData> {

    /**
     * Every endpoint reports this fixed port, the standard iSCSI listening port, whatever its
     * address.
     */
    public static final int ISCSI_DISCOVERY_PORT = 3260;

    /**
     * Stays null until initialize succeeds.
     */
    private ClusterService clusterService;


    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, TCPProtocolEndpointData tcpProtocolEndpoint)
            throws WBEMException {
        String classname = pOP.getObjectName();
        CIMInstance ci = null;
        try {
            CIMProperty<?>[] keys = getKeys(tcpProtocolEndpoint);

            // The path keeps the scheme, host, port and namespace of the requested path but takes
            // the class name from mClassName, with the four keys attached.
            final CIMObjectPath OP =
                    new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                            mClassName, keys);

            CIMProperty<?>[] props = getProperties(tcpProtocolEndpoint, classname, keys);

            ci = new CIMInstance(OP, props);
        } catch (Throwable th) {
            // Any failure, including a runtime exception from building the properties, reaches the
            // caller as CIM_ERR_FAILED carrying only the original message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
        return ci;
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<TCPProtocolEndpointData> pIter,
            String[] pPropertyList) throws WBEMException {
        try {

            List<String> ipList = clusterService.getLogicalHostnameList();
            String arrayManagementIP = clusterService.getArrayManagementAddress();

            // A null or empty list throws here; the outer catch turns it into the generic failure,
            // so no instances are returned at all.
            if (ipList == null || ipList.size() <= 0) {
                throw new ZebiException("IP interface list is empty. ");
            }
            for (String ip : ipList) {
                try {
                    // Compared without regard to case; for addresses {a, b, m} with m as the
                    // management address, two endpoints result. A null management address matches
                    // nothing, so every address is kept.
                    if (ip.equalsIgnoreCase(arrayManagementIP)) {
                        continue;
                    }
                    final TCPProtocolEndpointData tcpProtocolEndpoint = fillEndpointData(pPropertyList, ip);
                    pIter.add(tcpProtocolEndpoint);
                } catch (ZebiException ex) {
                    String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(), ex.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()),
                    th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // Runs on success and failure alike, so the iterator is always marked done after this
            // method.
            pIter.done();
        }
    }

    TCPProtocolEndpointData fillEndpointData(String[] pPropertyList, String ip) {
        TCPProtocolEndpointData tcpProtocolEndpoint =
                new TCPProtocolEndpointData(pPropertyList);

        // SystemCreationClassName
        String scopingClass =
                StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray);
        tcpProtocolEndpoint.setSystemCreationClassName(scopingClass);

        // SystemName
        tcpProtocolEndpoint.setSystemName(StorageArrayLibrary.getScopingSystemName(
                clusterService, SMIConst.SystemScope.EntireArray));

        //CreationClassName
        tcpProtocolEndpoint.setCreationClassName(getClassName());

        // The address is the only key that differs between endpoints; the system names and class
        // name are the same for all, so Name keeps instance paths distinct.
        tcpProtocolEndpoint.setName(ip);

        //PortNumber
        tcpProtocolEndpoint.setPortNumber(ISCSI_DISCOVERY_PORT);

        //ProtocolIFType
        tcpProtocolEndpoint.setProtocolIFType(SMIConst.ProtocolIFType.TCP.getValue());

        //HealthState
        tcpProtocolEndpoint.setHealthState(SMIConst.HealthState.OK.getValue());

        //OperationalStatus
        tcpProtocolEndpoint.setOperationalStatus(new int[] { SMIConst.OperationalStatus.OK.ordinal()});

        return tcpProtocolEndpoint;
    }

    /**
     * The order here matters: getProperties copies keys[0] to keys[3] by position into the
     * instance properties.
     */
    private CIMProperty<?>[] getKeys(TCPProtocolEndpointData tcpProtocolEndpoint) {
        CIMProperty<?>[] keys =
                { new CIMProperty<>(
                        "SystemName", CIMDataType.STRING_T,
                        tcpProtocolEndpoint.getSystemName(), true),
                  new CIMProperty<>(
                          "CreationClassName",
                          CIMDataType.STRING_T,
                          tcpProtocolEndpoint.getCreationClassName(), true),
                  new CIMProperty<>(
                          "SystemCreationClassName", CIMDataType.STRING_T,
                          tcpProtocolEndpoint.getSystemCreationClassName(),
                          true),
                  new CIMProperty<>(
                          "Name", CIMDataType.STRING_T,
                          tcpProtocolEndpoint.getName(), true)};
        return keys;
    }

    private CIMProperty<?>[] getProperties(TCPProtocolEndpointData tcpProtocolEndpoint, String pClassname,
            CIMProperty<?>[] keys) {
        // The key properties come first, then the four status values, each typed to match the
        // wrapper the data object holds.
        CIMProperty<?>[] props =
                { keys[0],
                  keys[1], keys[2], keys[3],
                  new CIMProperty<>(
                          "OperationalStatus",
                          CIMDataType.UINT16_ARRAY_T,
                          tcpProtocolEndpoint.getOperationalStatus()),
                  new CIMProperty<>(
                          "PortNumber", CIMDataType.UINT32_T,
                          tcpProtocolEndpoint.getPortNumber()),
                  new CIMProperty<>(
                          "ProtocolIFType", CIMDataType.UINT16_T,
                          tcpProtocolEndpoint.getProtocolIFType()),
                  new CIMProperty<>(
                          "HealthState", CIMDataType.UINT16_T,
                          tcpProtocolEndpoint.getHealthState())
                };
        return props;
    }

    @Override
    public void initialize(ProviderHandle providerhandle) throws WBEMException {

        //get bean here
        super.initialize(providerhandle);
        try {
            // Without this bean the provider cannot enumerate, so a failed lookup is logged and
            // rethrown, failing initialize itself.
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()),
                    th, "EnumerateInstances", "initialize");
        }

    }

    @Override
    protected String getClassName() {
        // This name also becomes each instance's CreationClassName key and labels log messages and
        // error paths.
        return "SELSARIO_TCPProtocolEndpoint";
    }

}
