/*
 * Reports NFS stats per VMware VM rather than per share. The paths polled are the file names known
 * to the VM service, and each file maps to a VM. The VM's first mountpoint that matches a share
 * sets its pool, which gives a "pool/esxServer/vm" name. Stats roll up into a pool key and a VM
 * key, and a datasource-counter refresh also reloads the VM list from the VMware servers for every
 * pool except the system pool.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.extServers.vmware.dto.VMInfo;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.solaris.lib.nasstat.util.BaseNasStat;

import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class VMNFSMonitorCollector extends NFSMonitorCollector {

    public static final String ID = "zebi-vmnfs-monitor";

    @Autowired
    private ServiceStateMaintainer ssm;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected AnalyticsKey[] findEntityNames(String entity) {
    	// For "tank/esx1/vm1" this gives the keys "tank" (POOL) and "tank/esx1/vm1" (VM). A name
    	// with fewer than three parts, or a file that cannot be resolved, gives null.
    	String entityName = figureOutVMNameFromFileName(entity);
        if (entityName == null) {
            return null;
        }
        String[] components = entityName.split("/");
        if (components.length < 3) {
            return null;
        }
        AnalyticsKey[] entityNames = new AnalyticsKey[2];
        entityNames[0] = new AnalyticsKey(components[0], UserDataAggregationType.POOL.toString());
        entityNames[1] = new AnalyticsKey(entityName, UserDataAggregationType.VM.toString());
        return entityNames;
	}

    private String figureOutVMNameFromFileName(String fileName) {
        // Files unknown to the VM service, or before the share mountpoint map is loaded, resolve
        // to no VM.
        VMInfo vm = vmas.lookupVMName(fileName);
        if (vm == null) {
            return null;
        }

        if (shareMountpointMap != null) {
            for (String mountpoint : vm.getMountpointList()) {
                String shareName = shareMountpointMap.get(mountpoint);
                if (shareName != null) {
                    // The pool is the share name up to its first slash, for example "tank" from
                    // "tank/proj/vmstore".
                    String vmPoolName = shareName.substring(0, shareName.indexOf("/"));
                    return (vmPoolName + "/" + vm.getEsxServer() + "/" + vm.getVmName());
                }
            }
        }

        return null;
    }

    @Override
    protected void refreshPathInfo() {
    	// The paths polled are the file names held as keys of the VM service's mapping; a null
    	// mapping keeps the previous list.
    	HashMap<String, VMInfo> tempCache = vmas.getFileToVMMapping();
        if (tempCache != null) {
        	if (pathInfo.size() > 0) {
        		pathInfo.clear();
        	}
        	pathInfo.addAll(tempCache.keySet());
            logger.debug("pathInfo size :" + pathInfo.size()+", tempcache size:"+tempCache.size());
        } else {
            logger.debug("Got fileToVMMapping as null.");
        }
    }

    @Override
    protected BaseNasStat getStat(List<String> pathInfo) {
        return ssm.getVMNfsStat(pathInfo);
    }

    @Override
    protected void refreshDataSourceCounter(String poolName) {
        try {
            // The system pool is skipped; all other pools trigger a reload of the VM list, and any
            // failure is only logged.
            if (!"ZebiSystem".equals(poolName)) {
                vmas.refreshVMListFromVMWareServers();
            }
        } catch (Exception e) {
            logger.error("Error in refreshing data source counter.", e);
        }
    }
}
