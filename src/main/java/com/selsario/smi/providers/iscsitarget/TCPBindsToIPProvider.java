/*
 * Builds the association between IP endpoints (antecedent) and TCP endpoints (dependent) directly
 * from the cluster's floating IP list. For each address it asks the two endpoint providers to
 * build instances and links their object paths. The address string is the link: it is the IP
 * endpoint's Name key and the value passed to the TCP provider's fillEndpointData. The
 * enumeration, associator and reference paths are each overridden; each one writes to the supplied
 * iterator and calls done in a finally block. initialize must run first so that the cluster
 * service bean is available.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.fql.FQLParser;

import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class TCPBindsToIPProvider extends BaseAssociationProvider
{
    /**
     * Null until initialize succeeds; read by enumeration and by the lookups that start from a TCP
     * endpoint.
     */
    private ClusterService clusterService;

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException
    {
        super.initialize(handle);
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
    
    public TCPBindsToIPProvider()
    {
        super("SELSARIO_IPProtocolEndpoint", "SELSARIO_TCPProtocolEndpoint", "Antecedent", "Dependent", 
                IPProtocolEndpointProvider.class, TCPProtocolEndpointProvider.class);
    }
    
    @Override
    protected String getClassName()
    {
        return "SELSARIO_TCPBindsToIP";
    }
    
    
    /**
     * Enumerates one association per floating IP other than the management address. Both end
     * instances are built with the request path op, and only their object paths go into the
     * association.
     */
    @Override
    protected void getAllEnumerationInstances(final CloseableAddableIterator<CIMInstance> iter,
            CIMObjectPath op, final String[] propertyList, final FQLParser fqlParser, final WBEMQuery wbemQuery,
            final boolean enumRequest, final BaseAssociationProvider provider)
    {
        try
        {
            List<Resource> ipList =  clusterService.getFloatingIpList();
            String arrayManagementIP = clusterService.getArrayManagementAddress();
            
            // An empty list throws, but the outer catch only logs it. The caller then gets an
            // empty, completed result instead of an error, unlike the associator and reference
            // paths.
            if(null == ipList || ipList.size() <= 0)
            {
                throw new ZebiException("IP interface list is empty. ");
            }
            
            for (Resource resource : ipList)
            {
                try
                {
                    String ip = resource.getHostname();
                    
                    if(ip.equalsIgnoreCase(arrayManagementIP))
                    {
                        continue;
                    }
                    
                    // The dependent is built from the address string alone, while the antecedent
                    // is built from the full resource so that it also gets the netmask.
                    TCPProtocolEndpointData tcpData = getProviderDependent().fillEndpointData(null, ip);
                    CIMInstance instDependent = getProviderDependent().generateInstance( op, tcpData);

                    IPProtocolEndpointData ipData = getProviderAntecedent().fillEndpointData(null, resource);
                    CIMInstance instAntecedent = getProviderAntecedent().generateInstance(op, ipData);

                    CIMInstance instAssoc = generateInstance(op, instAntecedent.getObjectPath(), instDependent.getObjectPath());
                    
                    // enumRequest selects the filter: the FQL parser plus the property list for
                    // enumeration, or the WBEM query with its select list otherwise.
                    if (null != instAssoc)
                    {
                        if (enumRequest)
                        {
                            if (fqlParserMatch(fqlParser, instAssoc))
                                    iter.add(instAssoc.filterProperties(propertyList));
                        }
                        else
                        {
                            if (wbemQueryMatch(wbemQuery, instAssoc))
                                iter.add(wbemQuery.applySelectList(instAssoc));
                        }
                    }
                }
                catch(ZebiException ex)
                {
                    // Only ZebiException is skipped per address. Any other throw leaves the loop
                    // for the outer catch, which logs it and keeps the instances already added.
                    String msg = String.format("Unexpected error enumerating data in getAllEnumerationInstances(). msg:%s", ex.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        }
        catch (Throwable e)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Error getting enumeration instances", e);
        }
        finally
        {
            iter.done();
        }
    }
    
    /**
     * Returns the instances at the other end from opTarget. Which end that is depends on
     * opTarget's class and on role and resultRole, each of which matches anything when null.
     */
    @Override
    protected void getAllAssociationInstances(final CloseableAddableIterator<CIMInstance> iter,
            CIMObjectPath opAssocName, final String resultClass, final String role,
            final String resultRole, final CIMObjectPath opTarget, final String[] propertyList,
            final FQLParser fqlParser, final BaseAssociationProvider provider)
    {
        try
        {
            // A request for any other association class adds nothing.
            if( SMIConst.isEqualiObject(opAssocName, mClassName))
            {
                if(SMIConst.isEqualiObject(opTarget, mClassNameAntecedent) && SMIConst.isNullOrEquals(role, mPropertyNameAntecedent)
                        && SMIConst.isNullOrEquals(resultRole, mPropertyNameDependent))
                {
                    String ip = (String)opTarget.getKeyValue("Name");
                    
                    TCPProtocolEndpointData endpointData = getProviderDependent().fillEndpointData(null, ip);
                    CIMInstance instDependent = getProviderDependent().generateInstance( opTarget, endpointData);
                    if (fqlParserMatch(fqlParser, instDependent))
                        iter.add(instDependent.filterProperties(propertyList));
                }
                else if(SMIConst.isEqualiObject(opTarget, mClassNameDependent) && SMIConst.isNullOrEquals(role, mPropertyNameDependent)
                        && SMIConst.isNullOrEquals(resultRole, mPropertyNameAntecedent))
                {
                    // Starting from a TCP endpoint, its Name key is read as the address and
                    // matched against floating IP hostnames, ignoring case. No match adds nothing,
                    // and several matches add several instances.
                    String ip = (String)opTarget.getKeyValue("Name");
                    List<Resource> ipList =  clusterService.getFloatingIpList();
                    for (Resource resource: ipList)
                    {
                        if (resource.getHostname().equalsIgnoreCase(ip))
                        {
                            IPProtocolEndpointData endpointData = getProviderAntecedent().fillEndpointData(null, resource);
                            CIMInstance instAntecedent = getProviderAntecedent().generateInstance( opTarget, endpointData);
                            if (fqlParserMatch(fqlParser, instAntecedent))
                                iter.add(instAntecedent.filterProperties(propertyList));
                        }
                    }                    
                }
            }
        }
        catch (Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Error getting association instances", th);
            // The error is handed to the iterator through setException so the caller sees a
            // failure; non-WBEM causes are wrapped as CIM_ERR_FAILED.
            WBEMException we;
            if (th instanceof WBEMException)
            {
                we = (WBEMException) th;
            }
            else
            {
                we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception while enumerating associations,", null, th);
            }

            iter.setException(we);
        }
        finally
        {
            iter.done();
        }
    }
    
    /**
     * Works like the associator path but returns the association instances themselves, with
     * opTarget as one reference. Only role is checked here.
     */
    @Override
    protected void getAllReferenceInstances(final CloseableAddableIterator<CIMInstance> iter,
            CIMObjectPath opAssocName, final String role, final CIMObjectPath opTarget, final String[] propertyList,
            final FQLParser fqlParser, final BaseAssociationProvider provider)
    {
        try
        {

            if( SMIConst.isEqualiObject(opAssocName, mClassName))
            {
                if(SMIConst.isEqualiObject(opTarget, mClassNameAntecedent) && SMIConst.isNullOrEquals(role, mPropertyNameAntecedent))
                {
                    String ip = (String)opTarget.getKeyValue("Name");
                    TCPProtocolEndpointData endpointData = getProviderDependent().fillEndpointData(null, ip);
                    CIMInstance instDependent = getProviderDependent().generateInstance( opTarget, endpointData);
                    // opTarget is both the base path for the new instance and its antecedent
                    // reference, so the antecedent is the caller's path exactly as given.
                    CIMInstance instAssoc = generateInstance( opTarget, opTarget, instDependent.getObjectPath());
                    if (fqlParserMatch(fqlParser, instAssoc))
                        iter.add(instAssoc.filterProperties(propertyList));
                }
                else if(SMIConst.isEqualiObject(opTarget, mClassNameDependent) && SMIConst.isNullOrEquals(role, mPropertyNameDependent))
                {
                    String ip = (String)opTarget.getKeyValue("Name");
                    List<Resource> ipList =  clusterService.getFloatingIpList();
                    
                    for (Resource resource : ipList)
                    {
                        if (resource.getHostname().equalsIgnoreCase(ip))
                        {
                            IPProtocolEndpointData endpointData = getProviderAntecedent().fillEndpointData(null, resource);
                            CIMInstance instAntecedent = getProviderAntecedent().generateInstance( opTarget, endpointData);
                            // The dependent reference is the caller's opTarget unchanged, and the
                            // antecedent is the IP endpoint rebuilt from the matching resource.
                            CIMInstance instAssoc = generateInstance( opTarget, instAntecedent.getObjectPath(), opTarget);
                            if (fqlParserMatch(fqlParser, instAssoc))
                                iter.add(instAssoc.filterProperties(propertyList));
                        }
                    }
                }
            }
        }
        catch (Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Error doing references", th);
            WBEMException we;
            if (th instanceof WBEMException)
            {
                we = (WBEMException) th;
            }
            else
            {
                we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception while enumerating references,", null, th);
            }

            iter.setException(we);
        }
        finally
        {
            iter.done();
        }
    }
    
    /**
     * The narrowed return types give access to the concrete providers' fillEndpointData and
     * generateInstance. The casts rely on the provider classes given to the constructor.
     */
    @Override
    protected IPProtocolEndpointProvider getProviderAntecedent(){
        return (IPProtocolEndpointProvider)super.getProviderAntecedent(); 
    }
    
    @Override
    protected TCPProtocolEndpointProvider getProviderDependent(){
        return (TCPProtocolEndpointProvider)super.getProviderDependent(); 
    }

}
