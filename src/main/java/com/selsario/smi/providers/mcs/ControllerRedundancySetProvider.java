package com.selsario.smi.providers.mcs;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.dto.Cluster;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.rmi.ConnectException;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider for ControllerRedundancySet. This is a provider that exposes the
 * redundancy configuration of the array.
 */

public class ControllerRedundancySetProvider extends BaseProvider<ControllerRedundancySetData>
{
    
    // =============================================================================
    // Instance Variables
    private ClusterService clusterService;
    private HAService haService;

    // =============================================================================
    // initialize method
    
    /**
     * Called once to initialize the provider.
     * 
     * @param ph
     *           The ProviderHandle used by the provider.
     * @throws javax.wbem.WBEMException
     *            If something bad happens.
     */
    @Override
    public void initialize(ProviderHandle ph) throws WBEMException
    {
		// Call the base first.
		super.initialize(ph);
		// Both services are looked up by bean name. Any lookup failure is logged and rethrown, so
		// the provider never runs with a null service.
		try {
			// Initialize instrumentation that we needed,
			clusterService = (ClusterService) SpringApplicationContext
					.getBean("clusterService");

			haService = (HAService) SpringApplicationContext.getBean("haService");

		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					"Unable to talk to instrumentation. ", th);
			throw GenericOperationErrors.getOtherFailureException(
					new CIMObjectPath("SELSARIO_ControllerRedundancySet"), th,
					"EnumerateInstances", "initialize");
		}
    } // initialize

    /**
     * Utility to generate an instance.
     * 
     * @param pOP
     *           The parent class path.
     * @throws javax.wbem.WBEMException
     *            If something bad happens.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, ControllerRedundancySetData ctlData) 
                throws WBEMException
    {
        String           classname;    // The class name
        CIMProperty<?>[] keys;         // The list of keys for the instance.
        CIMProperty<?>[] props;        // Properties.
        CIMObjectPath    op;           // The object path.
        CIMInstance      ci;           // The instance to return.

        classname   = pOP.getObjectName();
        try
        {
            // Generate keys.
            keys = getKeys(ctlData);
            // The path reuses the scheme, host, port and namespace of the parent path, so the
            // instance is addressed where it was requested.
            op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                                   pOP.getPort(), pOP.getNamespace(),
                                   mClassName, keys);

            // Now the properties.
            props = getProperties(ctlData, classname, keys);

            // Create the instance.
            ci = new CIMInstance(op, props);
        }
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                                    th.getMessage());
        }

        return ci;
    }

    /**
     * Returns the CIM class name served by this provider.
     *
     * @return The class name.
     */
    @Override
    protected String getClassName()
    {
        return "SELSARIO_ControllerRedundancySet";
    }

    /**
     * whether node is in HA/Clustered mode or not
     *
     */
    private boolean isClusteredNode(boolean localNode) throws ConnectException {
        boolean clustered = false;
        // When HA is not supported, the HA service is never queried and the node counts as not
        // clustered.
        if(!clusterService.haSupported()) {
           return clustered;
        }

        int clusterMode = haService.getClusterMode(localNode);

        // Only BOOT_AS_CLUSTER and BOOT_AS_PRECLUSTER count as clustered; every other mode falls
        // to default and yields false.
        switch (ClusterMode.fromCode(clusterMode)) {

            case BOOT_AS_CLUSTER:
            case BOOT_AS_PRECLUSTER: {
                clustered = true;
                break;
            }
            default: {
                break;
            }
        }

        return clustered;
    }

    /**
     * Will iterate over all required controller redundancy set data and add it 
     * to the enumeration.
     * 
     * @param pIter The smi iterator we will add data to.
     * @throws javax.wbem.WBEMException If an error occurs. 
     */ 
    @Override
    protected void getInstrumentationData(CloseableAddableIterator<ControllerRedundancySetData> pIter,
                                          String[] pPropertyList) throws WBEMException
    {
        // The peer is queried only when the local node is not clustered. Either node being
        // clustered yields exactly one instance; neither yields none.
        try
        {
           /* if neither the local nor the peer node is clustered, no instance is added */
           if( isClusteredNode(HAService.LOCAL_NODE) || isClusteredNode(HAService.PEER_NODE) ) { 
             
            ControllerRedundancySetData ctlData = new ControllerRedundancySetData(pPropertyList);
            String systemName = StorageArrayLibrary.getScopingSystemName(clusterService,
                                                                         SMIConst.SystemScope.EntireArray);
            Cluster zebiCluster = clusterService.getCluster();
            // A missing cluster becomes an exception, so it is reported through the catch below as
            // a CIM failure rather than building a name from a null cluster.
            if (null == zebiCluster) {
                throw new NullPointerException("Invalid null cluster pointer");
            }
            // ElementName has the form "<suffix>_<clusterName>_<systemName>", e.g. cluster "c1" on
            // system "s1" gives "<suffix>_c1_s1". InstanceID below prefixes it with the schema and
            // a colon, and it is the only key.
            String elementName = String.format("%s_%s_%s", getClassSuffix(), zebiCluster.getClusterName(), systemName);
            
            ctlData.setElementName(elementName);
            
            String instanceID = String.format("%s:%s", getClassSchema(),elementName);
            ctlData.setInstanceID(instanceID);
                   
            // Both codes are enum ordinals, so reordering SMIConst.RedundancyLevel or
            // SMIConst.RedundancyStatus changes the values reported to clients.
            ctlData.setTypeOfSet(new int[]{SMIConst.RedundancyLevel.Sparing.ordinal()});
            ctlData.setRedundancyStatus(SMIConst.RedundancyStatus.FullyRedundant.ordinal());
            
            pIter.add(ctlData);
            
           }
        }
        
        catch (Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                "Unable to talk to instrumentation. ", th);

            throw GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath("SELSARIO_ControllerRedundancySet"), th,
                    "EnumerateInstances", "GetInstrumentationData");
        }
        finally {
            // Closing in finally ends the enumeration on success, on error and when no instance
            // was added.
            pIter.done();
        }
    } 
    /**
     * Utility function to return key properties of Controller Redundancy Set.
     * 
     * @param ctlData The data object for a controller. 
     * @return Returns the list of key values for the instance.
     */
    private CIMProperty<?>[] getKeys(ControllerRedundancySetData ctlData)
    {
        // InstanceID is the sole key; getProperties takes it from index 0.
        CIMProperty<?>[] keys = {
            new CIMProperty<>("InstanceID", CIMDataType.STRING_T,
                                    ctlData.getInstanceID(), true)
        };

        return keys;
    }   

     /**
     * Return the key and non-key properties for the instance.
     * 
     * @param ctlData The data object for a controller.
     * @param pClassname The class name.
     * @param keys The key array.
     * @return Array of properties. 
     */
    private CIMProperty<?>[] getProperties(ControllerRedundancySetData ctlData, String pClassname, CIMProperty<?>[] keys)
    {
        CIMProperty<?>[]        props;                     // The properties.
        
        // The key comes first, then the non-key properties. TypeOfSet is a uint16 array and
        // RedundancyStatus a single uint16.
        props = new CIMProperty<?>[]{
                                     // The keys.
                                    keys[0],
                                    
                                    // The non keys
                                    new CIMProperty<>("ElementName",
                                                      CIMDataType.STRING_T,
                                                      ctlData.getElementName()),     
                                    new CIMProperty<>("RedundancyStatus",
                                                     CIMDataType.UINT16_T,
                                                     ctlData.getRedundancyStatus()),
                                    new CIMProperty<>("TypeOfSet",
                                                     CIMDataType.UINT16_ARRAY_T,
                                                     ctlData.getTypeOfSet()),
                                     
                                 }; // props

        return props;
    }
}
