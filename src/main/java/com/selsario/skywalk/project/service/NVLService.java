/*
 * Decides which of four NVL log devices, numbered 1 to 4, a pool should hold when it is created,
 * imported, deleted or exported under HA, and asks PoolService to attach or detach them.
 * configureNVLPartition first checks support through nvlSupported. It then pairs the pool's
 * resource group with its peer, reads the current device-to-pool map from PoolService, and
 * branches on the pool operation. Create and import take devices back from a pool in the other
 * group before attaching them to this pool; delete and export either detach the pool's own devices
 * or hand its pair to a remaining pool. Non-zero results from PoolService are reported through
 * sendNVLEvent as failure events.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Service for NVL configuration.
 */
@Service("nvlService")
@RemotingDestination
public class NVLService extends BaseZFSService implements INVLService
{
    /**
     * Passed as the collector name in every event built by sendNVLEvent.
     */
    public static final String              COLLECTOR_NAME = "NVL-Service"; 
    @Autowired
    PoolService poolService;
    
    @Autowired
    private HAService haService;
    
    @Autowired
    private ClusterService clusterService;
    
    @Autowired
    private ResourceDao resourceDao;
    
    @Autowired
    private EventCreatorIF eventCreatorIF;
    
    //NVL Config operations
    public static final String NVL_NONE   = "none";
    /**
     * Values of nvlOperation: only the delete/export branch switches on them, and sendNVLEvent
     * uses NVL_DETACH to pick the event type.
     */
    public static final String NVL_ATTACH = "attach";
    public static final String NVL_DETACH = "detach";
    
    // ZEBI supported pool operations
    public static final String POOL_CREATE    = "create";
    /**
     * Values of poolOperation matched by the switch; any other string matches no case and the
     * method returns 0.
     */
    public static final String POOL_DELETE    = "delete";
    public static final String POOL_EXPORT    = "export";
    public static final String POOL_IMPORT    = "import";
    /**
     * Configure NVL partition across the pool resource groups during HA.
     * The NVL partition is managed at the RG level: devices nv1/nv2 belong to
     * defaultResourceGroup1 and nv3/nv4 to defaultResourceGroup2.
     * 
     * @param pool
     * @param poolRGName
     * @param poolOperation
     * @param nvlOperation
     * @return 0 on success, non-zero on failure
     */
    
    @Override
    @AutoForward (paramType = AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0)
    public int configureNVLPartition(Pool pool, String poolRGName, String poolOperation, String nvlOperation)
    {
        // This dereference sits outside the try, so a null pool throws to the caller instead of
        // yielding -1.
        String poolName = pool.getPoolName();
        logger.info("configureNVLPartition: {} {} {} {} ", poolName, poolRGName,  poolOperation, nvlOperation);
        
        int result = 0;
        
        if (!this.nvlSupported())
        {
            // Returns -1 without raising an event when HA or NVL is not supported.
            return -1;
        }
        try
        {
            HAStatus haStatus = clusterService.getHAStatus();
            // These defaults assume the pool lives in group 2, so its peer is group 1 and nv3 is
            // the first device of its pair.
            String peerRGName = "defaultResourceGroup1";
            Pool otherPool = null;
            ResourceGroup peerRG = null, poolRG = null;
            String otherPoolName="";
            String nvlDevice = "nv3"; //Default device was for RG2.
            Map<String, String> nvlMap = new HashMap<String, String>();
            List<String> nvlDevices = new ArrayList<String>();
      
            // Only a name equal to defaultResourceGroup1, ignoring case, flips to peer group 2 and
            // device nv1; a null, empty or other name keeps the defaults.
            if (!StringUtil.isEmpty(poolRGName) && poolRGName.equalsIgnoreCase("defaultResourceGroup1"))
            {
                peerRGName = "defaultResourceGroup2";
                nvlDevice = "nv1";
            }
            logger.info("Pool RG Name: {}; Peer RG Name: {}",poolRGName, peerRGName);
            // HAStatus reports local and peer groups relative to this node, not the pool, so
            // whichever one is named peerRGName becomes peerRG. Example: pool in group 1 on a node
            // whose local group is group 2; the HA peer is group 1, which does not match, so
            // peerRG is the local group 2 and poolRG is group 1.
            if (peerRGName.equalsIgnoreCase(haStatus.getPeerResourceGroup().getGroupName()))
            {
                peerRG = haStatus.getPeerResourceGroup();
                poolRG = haStatus.getLocalResourceGroup();
            }
            else
            {
                peerRG = haStatus.getLocalResourceGroup();
                poolRG = haStatus.getPeerResourceGroup();                
            }   
            // Keys are device names such as "nv1", values the pool holding that device; an empty
            // map is read as no device attached anywhere.
            nvlMap = poolService.getNVLDevicePoolMapHA();
            switch (poolOperation)
            {   
                case POOL_CREATE:
                case POOL_IMPORT: 
                {
                    // Ensure that the RG has only one pool.
                    for (Resource resource : poolRG.getResourceList())
                    {
                        // Resources with no pool name, or with this pool's own name, are skipped;
                        // any other pool in the group ends the method with the still-zero result
                        // and no device changes.
                        if (StringUtils.isEmpty(resource.getPoolName())|| poolName.equalsIgnoreCase(resource.getPoolName()))
                        {
                            continue;
                        }
                        logger.info("ResourceGroup:{} has more than 1 pool. Can not proceed with NVL configuration.", 
                                poolRGName);
                        return result;    
                    }
                    //Cycle #1: Detach the desired NVL device and also the remaining device.
                    if (null != nvlMap.get(nvlDevice)) //Get the necessary NVL partition for the RG being imported.
                    {
                        //detach both the NVL devices under the desired poolName.
                        otherPool = poolService.findPoolByName(nvlMap.get(nvlDevice));
                        // A missing holder pool sets -1 and breaks out of the case, which also
                        // skips the failure event below.
                        if(null == otherPool)
                        {
                            logger.info("Could not find pool: {}, NVL detach cannot proceed.", nvlMap.get(nvlDevice));
                            result = -1;
                            break;
                        }
                        String otherPoolRGName = clusterService.getResourceGroupNameByPool(otherPool.getPoolName());
                        // A holder in the pool's own group means the pair is already used inside
                        // this group, so nothing is moved and -1 is returned without an event.
                        if (null != poolRGName && poolRGName.equalsIgnoreCase(otherPoolRGName))
                        {
                            logger.info("The desired NVL devices belongs to pool:{}, which is in the same RG as pool:{}", 
                                    otherPool.getPoolName(), poolName);
                            result = -1;
                            break;
                        }
                        nvlDevices.clear();
                        // The holder loses the pool group's pair in descending order. Example:
                        // pool in group 2, peerRGName group 1, nvlDevice nv3; the pool holding nv3
                        // gets 4 then 3 detached.
                        if (peerRGName.equalsIgnoreCase("defaultResourceGroup1"))
                        {
                            nvlDevices.add("4");
                            nvlDevices.add("3");
                        }
                        else
                        {
                            nvlDevices.add("2");
                            nvlDevices.add("1");                            
                        }
                        logger.debug("NVL Devices to be removed: {}", nvlDevices.toString());
                        result = poolService.processNVLConfiguration(otherPool, NVL_DETACH, nvlDevices);
                        logger.info("processNVLConfiguration Detach result: {}", result);
                    }
                    //Cycle #2 : Attach the NVL devices for the RG specified.
                    if (0 == result)
                    {
                        nvlDevices.clear();
                        // With an empty map the pool takes all four devices; otherwise only its
                        // group's pair. Example: a pool in group 1 with nv3 mapped elsewhere gets
                        // 1 and 2.
                        if (0 == nvlMap.size())
                        {
                            //Attach all the 4 devices to this pool.
                            nvlDevices.add("1");
                            nvlDevices.add("2");
                            nvlDevices.add("3");
                            nvlDevices.add("4");
                        }
                        else if ("defaultResourceGroup1".equalsIgnoreCase(poolRGName))
                        {
                            nvlDevices.add("1");
                            nvlDevices.add("2"); 
                        }
                        else
                        {
                            nvlDevices.add("3");
                            nvlDevices.add("4");
                        }
                        result = poolService.processNVLConfiguration(pool, NVL_ATTACH, nvlDevices);
                        logger.info("processNVLConfiguration Attach result: {}", result);
                    }
                    else
                    {
                        logger.info("Detach failed with error {}, no attach attempt was made.", result);
                    }
                    // The event is typed as an attach failure even when the detach step produced
                    // the error.
                    if (0 != result)
                    {
                        sendNVLEvent(poolName, poolOperation, NVL_ATTACH);
                    }
                    break;
                } 
                case POOL_DELETE:
                case POOL_EXPORT:
                {
                    switch (nvlOperation)
                    {    
                        case NVL_DETACH:
                        {
                            //Detach the NVL partition from the pool 
                            nvlDevices.clear();
                            // Collects the suffix after "nv" for every device mapped to this pool,
                            // so "nv3" becomes "3".
                            for (Map.Entry<String, String> entry: nvlMap.entrySet())
                            {
                                if (entry.getValue().equalsIgnoreCase(poolName))
                                {
                                    nvlDevices.add(entry.getKey().substring(2));
                                }
                            }
                            if(0 == nvlDevices.size())
                            {
                                // The empty list is still passed to processNVLConfiguration below.
                                logger.info("No NVL devices are associated with pool: {}. No detach were attempted.", poolName);
                            }
                            logger.debug("NVL Devices to be removed: {}", nvlDevices.toString());
                            // Sort descending so that the highest-numbered log device is detached first.
                            Collections.sort(nvlDevices, Collections.reverseOrder());
                            // Example: nv1 and nv2 mapped to this pool give ["1","2"], sorted to
                            // ["2","1"] before the detach.
                            result = poolService.processNVLConfiguration(pool, NVL_DETACH, nvlDevices);
                            logger.info("processNVLConfiguration Detach result: {}", result);
                            if (0 != result)
                            {
                                sendNVLEvent(poolName, poolOperation, NVL_DETACH);
                            }
                            break;
                        }
                        case NVL_ATTACH:
                        {    
                            //check whether the peer pool exists.
                            for (Resource resource : peerRG.getResourceList())
                            {
                                if (StringUtils.isEmpty(resource.getPoolName()))
                                {
                                    continue;
                                }
                                if (StringUtils.isEmpty(otherPoolName))
                                {
                                    otherPoolName = resource.getPoolName();
                                }
                                else
                                {
                                    logger.info("ResourceGroup:{} has more than 1 pool. Can not proceed with NVL configuration.", 
                                            peerRG.getGroupName());
                                    return -1;                    
                                }
                            }
                            // With no pool in the peer group, a pool in the departing pool's own
                            // group is used instead, under the same one-pool rule.
                            if (StringUtils.isEmpty(otherPoolName))
                            {
                                logger.info("No pools found in the peer resource group: {}. Try to attach the NVL devices" +
                                        " to any other pool current RG may have.",
                                            peerRGName);
                                for (Resource resource : poolRG.getResourceList())
                                {
                                   if (StringUtils.isEmpty(resource.getPoolName()))
                                    {
                                       continue;
                                    }
                                    if (StringUtils.isEmpty(otherPoolName))
                                    {
                                        otherPoolName = resource.getPoolName();
                                    }
                                    else
                                    {
                                        logger.info("ResourceGroup:{} has more than 1 pool. Can not proceed with NVL configuration.", 
                                                poolRG.getGroupName());
                                        return -1;                    
                                    }
                                }
                                // When neither group has a pool, the method returns the unchanged
                                // result, 0.
                                if (StringUtils.isEmpty(otherPoolName))
                                {
                                    logger.info("No pools were found in resource group: {}. Can not proceed with NVL configuration.", 
                                                poolRG.getGroupName());
                                    return result;                    
                                }
                            }
                            otherPool = poolService.findPoolByName(otherPoolName);
                            if(null == otherPool)
                            {
                                logger.info("Could not find pool: {}, NVL attach cannot proceed.", otherPoolName);
                                result = -1;
                                break;
                            }
                            //Attach as per the Res-group numbering scheme nv1,2 for RG1 and nv3,4 for RG2 
                            nvlDevices.clear();
                            // An empty map hands all four devices to otherPool; otherwise the pair
                            // of the departing pool's group, with nvlDevice reset to that pair's
                            // first device for the free check below.
                            if (0 == nvlMap.size())
                            {
                                nvlDevices.add("1");
                                nvlDevices.add("2");
                                nvlDevices.add("3");
                                nvlDevices.add("4");
                            }
                            else if (poolRGName.equalsIgnoreCase("defaultResourceGroup1"))
                            {
                                nvlDevices.add("1");
                                nvlDevices.add("2"); 
                                nvlDevice = "nv1";
                            }
                            else
                            {
                                nvlDevices.add("3");
                                nvlDevices.add("4");
                                nvlDevice = "nv3";
                            }

                            // If the pair's first device is still mapped to any pool, the attach
                            // is refused with -1 and no event.
                            if (null != nvlMap.get(nvlDevice))
                            {
                                logger.error ("Desired NVL devices are not free and part of {}. Exiting", nvlMap.get(nvlDevice));
                                result = -1;
                                break;
                            }
                            // Devices go to otherPool, while any failure event names the departing
                            // pool.
                            result = poolService.processNVLConfiguration(otherPool, NVL_ATTACH, nvlDevices);
                            logger.info("processNVLConfiguration Attach result: {}", result);
                            if (0 != result)
                            {
                                sendNVLEvent(poolName, poolOperation, NVL_ATTACH);
                            }
                            break;
                        }
                        default:
                        {
                            // The result stays 0 for an unknown NVL operation.
                            logger.error ("Unsupported NVL operation: {}", nvlOperation);
                            break;
                        }
                    }
                    break;
                }    
            }
        }
        catch (Exception ex)
        {
            // Any exception inside the try, including from the HA and pool lookups, raises an
            // event and returns -1.
            logger.error(ex.getMessage(), ex);
            // The event type follows nvlOperation. The caller receives -1.
            sendNVLEvent(poolName, poolOperation, nvlOperation);
            result = -1;
        }
        return result;
    }
    
    /**
     * Raises one failure event for poolName, carrying the pool name, operation and local host name
     * as description parameters. Any nvlOperation other than detach, ignoring case, gives an
     * attach-failed event. Exceptions, including one from a null nvlOperation, are logged and
     * swallowed, so it never throws back into configureNVLPartition.
     */
    public void sendNVLEvent(String poolName, String poolOperation, String nvlOperation)
    {
        try
        {   
            PoolEventDataIF poolEventDataIF = new PoolEventDataIF(poolName);
            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
            eventDescriptionParameters.put("<pool_name>", poolName);
            eventDescriptionParameters.put("<pool_operation>", poolOperation);
            eventDescriptionParameters.put("<host_name>", clusterService.getLocalHostName());
            
            PoolEventTypeIF poolEventType = PoolEventTypeIF.POOL_NVL_ATTACH_FAILED;
            
            if (nvlOperation.equalsIgnoreCase(NVL_DETACH))
            {
                poolEventType = PoolEventTypeIF.POOL_NVL_DETACH_FAILED;
            }
            // Each event gets a fresh random UUID as its identifier.
            EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), poolName, 
                    COLLECTOR_NAME, eventDescriptionParameters );
                        
            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventType, eventGeneralData, poolEventDataIF);
        }
        catch (Exception ex)
        {
            logger.error("Failed to raise NVL event: {}", ex.getMessage());            
        }
    }
    
    /**
     * True only when the inherited haSupported check and ResourceDao both report support;
     * ResourceDao is queried only when HA is supported, and the outcome is logged on every call.
     */
    public boolean nvlSupported()
    {
        boolean bNVLSupported = false;
        if ((this.haSupported() && this.resourceDao.isNVLsupported()))
        {
             bNVLSupported = true;
        }
        logger.info("NVL Support: {}", bNVLSupported);        
        return bNVLSupported;
    }
}
