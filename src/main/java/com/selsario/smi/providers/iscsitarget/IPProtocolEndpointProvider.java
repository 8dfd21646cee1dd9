/*
 * Serves the IP protocol endpoint class by turning the cluster's floating IP list into one
 * endpoint instance per address, skipping the array management address. initialize must run first
 * to fetch the cluster service bean. getInstrumentationData then lists the resources,
 * fillEndpointData builds a data object for each one, and generateInstance turns that object into
 * a CIMInstance with four key properties plus descriptive ones. fillEndpointData and
 * generateInstance are also called from TCPBindsToIPProvider to build matching antecedent
 * instances.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.dto.Resource;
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
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

public class IPProtocolEndpointProvider extends BaseProvider<IPProtocolEndpointData>
{
    /**
     * Null until initialize succeeds; enumeration and fillEndpointData both read it.
     */
    private ClusterService clusterService;

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException
    {
        super.initialize(handle);
        // A failure to get the bean is logged and rethrown as a CIM failure, so the provider does
        // not come up without a cluster service.
        try
        {
            clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
        }
        catch (Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, IPProtocolEndpointData ipProtocol) throws WBEMException
    {
        // The new path's class comes from mClassName; only the scheme, host, port and namespace
        // are taken from pOP.
        String classname=pOP.getObjectName();
        try
        {
            CIMProperty<?> [] keys=getKeys(ipProtocol);
            CIMObjectPath op=new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                    pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            CIMProperty<?> [] props=getProperties(ipProtocol, classname, keys);

            return new CIMInstance(op, props);
        }
        catch(Throwable th)
        {
            // Any failure while building keys or properties surfaces as CIM_ERR_FAILED carrying
            // only the message text.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData( CloseableAddableIterator<IPProtocolEndpointData> pIter, String[] pPropertyList) throws WBEMException
    {
        try
        {
            List<Resource> ipList =  clusterService.getFloatingIpList();
            String arrayManagementIP = clusterService.getArrayManagementAddress();
            
            // A missing or empty list counts as an error. It reaches the outer catch, which logs
            // it and rethrows it as a failure.
            if(null == ipList || ipList.size() <= 0)
            {
                throw new ZebiException("IP interface list is empty. ");
            }
            
            for (Resource  resource : ipList)
            {
                try
                {
                    String ip = resource.getHostname();
                    
                    if(ip.equalsIgnoreCase(arrayManagementIP))
                    {
                        continue;
                    }
                    
                    IPProtocolEndpointData ipProtocol = fillEndpointData( pPropertyList, resource);
                    pIter.add(ipProtocol);
                }
                catch(ZebiException ex)
                {
                    String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(), ex.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        }
        catch(Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
        }
        finally
        {
            // done runs on every path, success or failure, so the iterator's reader is always
            // released.
            pIter.done();
        }
    }
    
    private CIMProperty<?>[] getKeys(IPProtocolEndpointData ipProtocol){
        // The order matters, because getProperties copies these keys by index 0 to 3.
        CIMProperty<?> [] keys=new CIMProperty<?> []{
                new CIMProperty<String>("SystemName", CIMDataType.STRING_T, ipProtocol.getSystemName(), true),
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, ipProtocol.getCreationClassName(), true),
                new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, ipProtocol.getSystemCreationClassName(), true),
                new CIMProperty<String>("Name", CIMDataType.STRING_T, ipProtocol.getName(), true),
        };
        return keys;
    }

    private CIMProperty<?>[] getProperties(IPProtocolEndpointData ipProtocol, String pClassname, CIMProperty<?>[] keys){
        // The keys come first so that the instance also carries them as properties; the rest are
        // non-key values.
        CIMProperty<?> [] props=new CIMProperty<?> []{
                keys[0],
                keys[1],
                keys[2],
                keys[3],
                new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, ipProtocol.getProtocolIFType()),
                new CIMProperty<String>("IPv4Address", CIMDataType.STRING_T, ipProtocol.getIPv4Address()),
                new CIMProperty<String>("IPv6Address", CIMDataType.STRING_T, ipProtocol.getIPv6Address()),
                new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ipProtocol.getHealthState()),
                new CIMProperty<String>("SubnetMask", CIMDataType.STRING_T, ipProtocol.getSubnetMask()),
                new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, ipProtocol.getOperationalStatus()),
            };

            return props;
    }
    
    @Override
    protected String getClassName(){
        return "SELSARIO_IPProtocolEndpoint";
    }
    
    /**
     * Returns the text before the underscore when name splits on '_' into exactly two parts, and
     * "unknown" otherwise. For example, "ipmp0_a" gives "ipmp0", while "a_b_c", "abc", "" and
     * "ipmp0_" (a trailing empty part is dropped by split) give "unknown".
     */
    public static String pauseIpmpGroup(String name)
    {
        String ipmpGroup = "unknown";
        if( !StringUtils.isEmpty(name))
        {        
            String components[] = name.split("_");
            if(null != components && 2 == components.length)
            {
                ipmpGroup = components[0];
            }
        }
        return ipmpGroup;
    }

    /**
     * Builds one endpoint from a resource. The hostname serves as both the Name key and
     * IPv4Address, and the system name and system class come from the whole-array scope.
     */
    IPProtocolEndpointData fillEndpointData(String[] pPropertyList, Resource resource)
    {
        IPProtocolEndpointData ipProtocol=new IPProtocolEndpointData(pPropertyList);
        String ip = resource.getHostname();
        
        String scopingClass = StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray);
        ipProtocol.setSystemCreationClassName(scopingClass);
        ipProtocol.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
        ipProtocol.setCreationClassName(getClassName());
        ipProtocol.setName(ip);
        ipProtocol.setIPv4Address(ip);
        ipProtocol.setProtocolIFType(SMIConst.ProtocolIFType.IPv4.getValue());
        ipProtocol.setHealthState( SMIConst.HealthState.OK.getValue());
        ipProtocol.setSubnetMask(resource.getNetmask());
        // OperationalStatus takes the enum's ordinal while HealthState and ProtocolIFType use
        // getValue, so reordering the OperationalStatus enum changes the number reported.
        ipProtocol.setOperationalStatus( new int[] {SMIConst.OperationalStatus.OK.ordinal()} );
        return ipProtocol;
    }
}
