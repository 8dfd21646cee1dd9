/*
 * Lists the local FC HBA ports and, when HA is supported, the peer's ports too, producing one
 * endpoint record per port. Each record has four keys: the entire-array scoping system class and
 * name, the class name, and the upper-cased port WWN. generateInstance turns a record into a path
 * and a nine-property instance. getInstance finds one instance by scanning a full enumeration.
 * constructIndicationInstances builds key-only instances from FCEventData using the same key
 * derivation, so indication paths match enumerated ones. initialize must run first to set
 * haService and clusterService.
 */
package com.selsario.smi.providers.fctarget;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventData;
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
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Publishes one SELSARIO_FCProtocolEndpoint per FC HBA port. On HA systems this includes the peer's
 * ports. All endpoints are scoped to the entire array.
 */
public class FCProtocolEndpointProvider extends BaseProvider<FCProtocolEndpointData>
{
    /**
     * Keys are built first and reused as the first four properties. Any Throwable becomes
     * CIM_ERR_FAILED with its message.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, FCProtocolEndpointData fcProtocolEndpoint) throws WBEMException
    {
        String classname = pOP.getObjectName();

        try
        {
            CIMProperty[] keys = getKeys(fcProtocolEndpoint);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);

            CIMProperty[] props = getProperties(fcProtocolEndpoint, classname, keys);
            return new CIMInstance(op, props);
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_FCProtocolEndpoint";
    }

	/**
	 * Both services are set only in initialize and stay null until it succeeds.
	 */
	private HAService haService;
    private ClusterService clusterService;


    public void getInstrumentationData(CloseableAddableIterator<FCProtocolEndpointData> pIter, String[] pPropertyList) throws WBEMException
    {
        try
        {
            // The peer's ports are later appended with addAll, so this returned list must be
            // modifiable.
            List<FcHbaPort> hbaPortList = haService.getFcHbaPortList(true, true);
            if (haService.haSupported())
            {
                try
                {
                    // If the peer call throws ZebiException, a warning naming the peer host is
                    // logged and enumeration goes on with the local ports only.
                    hbaPortList.addAll(haService.getFcHbaPortList(false, true));
                }
                catch (ZebiException ex)
                {
                    log(SMI_LOG_LEVEL.warn, "Could not reach host '" + clusterService.getPeerHostName() + "' in Enumerate FCProtocolEndpoint", ex);
                }
            }
            for (FcHbaPort fcPort : hbaPortList)
            {
                try
                {
                    FCProtocolEndpointData fcProtocolEndpoint = new FCProtocolEndpointData(pPropertyList);
                    // Every endpoint, local or peer, gets the same entire-array system keys, so
                    // the WWN in Name is the only key that tells them apart.
                    fcProtocolEndpoint.setSystemCreationClassName(StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray));

                    fcProtocolEndpoint.setCreationClassName(getClassName());
                    fcProtocolEndpoint.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
                    // The WWN is upper-cased to match the indication path below and
                    // FCPortSAPImplementationProvider's case-insensitive comparison. A null WWN
                    // throws outside the ZebiException catch and fails the whole enumeration.
                    fcProtocolEndpoint.setName(fcPort.getPortWWN().toUpperCase());
                    // ConnectionType uses the enum ordinal, so its number follows the declaration
                    // order in SMIConst. The other enum-based fields use getValue.
                    fcProtocolEndpoint.setConnectionType(SMIConst.ConnectionType.FibreChannel.ordinal());
                    fcProtocolEndpoint.setProtocolIFType(SMIConst.ProtocolIFType.Other.getValue());
                    // With ProtocolIFType set to Other, this string names the actual protocol
                    // type.
                    fcProtocolEndpoint.setOtherTypeDescription("SCSI");
                    fcProtocolEndpoint.setRole(SMIConst.ProtocolEndpointRole.Target.getValue());
                    fcProtocolEndpoint.setHealthState(StorageArrayLibrary.getIntegerHealthState(fcPort.getState()));
                    pIter.add(fcProtocolEndpoint);
                }
                catch (ZebiException ex)
                {
                    // A ZebiException for one port is logged and only that port is skipped.
                    String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(), ex.getMessage());
                    log(SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        }
        catch (Throwable th)
        {
            log(SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            // Any other Throwable ends the enumeration as a CIM failure; the finally block still
            // ends the iterator.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
        }
        finally
        {
            pIter.done();
        }
    }

    /**
     * The order matters, because getProperties copies keys[0] to keys[3] by position.
     */
    private CIMProperty[] getKeys(FCProtocolEndpointData fcProtocolEndpoint)
    {
        CIMProperty[] keys = new CIMProperty[]{

                new CIMProperty("SystemName", CIMDataType.STRING_T, fcProtocolEndpoint.getSystemName(), true),
                new CIMProperty("CreationClassName", CIMDataType.STRING_T, fcProtocolEndpoint.getCreationClassName(), true),
                new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, fcProtocolEndpoint.getSystemCreationClassName(), true),
                new CIMProperty("Name", CIMDataType.STRING_T, fcProtocolEndpoint.getName(), true)
        };
        return keys;
    }

    private CIMProperty[] getProperties(FCProtocolEndpointData fcProtocolEndpoint, String pClassname, CIMProperty[] keys)
    {
        CIMProperty[] props = new CIMProperty[]{

                keys[0],
                keys[1],
                keys[2],
                keys[3],
                new CIMProperty("ConnectionType", CIMDataType.UINT16_T, fcProtocolEndpoint.getConnectionType()),
                new CIMProperty("ProtocolIFType", CIMDataType.UINT16_T, fcProtocolEndpoint.getProtocolIFType()),
                new CIMProperty("OtherTypeDescription", CIMDataType.STRING_T, fcProtocolEndpoint.getOtherTypeDescription()),
                new CIMProperty("Role", CIMDataType.UINT16_T, fcProtocolEndpoint.getRole()),
                new CIMProperty("HealthState", CIMDataType.UINT16_T, fcProtocolEndpoint.getHealthState())
        };

        return props;
    }

    /**
     * Both beans are looked up together; if either lookup fails, the error is logged and rethrown
     * as a CIM failure.
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException
    {
        super.initialize(handle);
        try
        {
			haService = (HAService) SpringApplicationContext.getBean("haService");
			clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        }
        catch (Throwable th)
        {
            log(SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }
    }

    /**
     * Runs a full enumeration and compares each instance's path with the target using
     * equalsModelPath. The first match closes the iterator and is returned with its properties
     * filtered to propertyList. If nothing matches, an instance-not-found error is thrown.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath target, String[] propertyList) throws WBEMException
    {
        // Get an enumeration of the instances
        CloseableIterator<CIMInstance> iterInstances = enumerateInstances(target, propertyList, null, null, false);
        while (iterInstances.hasNext())
        {
            CIMInstance inst = iterInstances.next();

            if (target.equalsModelPath(inst.getObjectPath()))
            {   // Close the iterator
                iterInstances.done();

                // Got the instance of interest, perform the property filtering and return it
                return inst.filterProperties(propertyList);
            }
        }
        // No instance of interest was found, so throw an "instance not found" exception

        throw GenericOperationErrors.getInstanceNotFoundException(target, "GetInstance", target.getObjectName());
    }

    /**
     * Offers creation, deletion and modification indications for CIM_SCSIProtocolEndpoint, plus
     * modification indications for any CIM_ProtocolEndpoint whose OperationalStatus changed.
     */
    @Override
    public String[] getSupportedIndicationQueries()
    {
        return new String[]{
                "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint",
                "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint",
                "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint",
                "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolEndpoint " +
                        "AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus",
        };
    }

    /**
     * A null or non-FC event fails the instanceof test and is passed to the base class.
     */
    @Override
    public CIMInstance[] constructIndicationInstances(CIMObjectPath objectPath, Object eventData)
    {
        // FC events carry the target name used as the endpoint's Name key
        if (eventData instanceof FCEventData)
        {
            // The null property list is passed because this record only needs the key values.
            FCProtocolEndpointData fcProtocolEndpoint = new FCProtocolEndpointData(null);
            fcProtocolEndpoint.setSystemCreationClassName(StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray));
            fcProtocolEndpoint.setCreationClassName(getClassName());
            fcProtocolEndpoint.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
            // The target name is upper-cased, as during enumeration.
            fcProtocolEndpoint.setName(((FCEventData) eventData).getTargetData().getTargetName().toUpperCase());

            CIMProperty[] keys = getKeys(fcProtocolEndpoint);
            CIMObjectPath op = new CIMObjectPath(objectPath.getScheme(), objectPath.getHost(), objectPath.getPort(), objectPath.getNamespace(), getClassName(), keys);

            // The returned instance holds only the four key properties, no status or type values.
            return new CIMInstance[]{new CIMInstance(op, keys)};
        }
        return super.constructIndicationInstances(objectPath, eventData);
    }
}
