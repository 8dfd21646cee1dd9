package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.extServers.vmware.dto.VMWareCluster;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventData;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMWareDatastoreData;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmfsDatastoreExpandSpec;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.slf4j.Logger;

/**
 * Runs operations against the vCenter inventory under rootFolder: expanding SAN datastores,
 * stopping or destroying their VMs, deleting datastores, and checking whether an NFS datastore is
 * served from one of ipInterfaceList's addresses.
 */
public class VMWareConnection {
    private final List<IPInterface> ipInterfaceList;
    private final VMWareServer vmwareServer;
    private final Logger logger;
    private Folder rootFolder;
    private final InetAddressService inetAddressService;
    private EventCreatorIF eventCreatorIF;

    /**
     * Expands the VMFS datastore named like vmzd to the size offered by vSphere's first expand
     * option. A null host list is an error; an empty one is a silent no-op.
     */
    public void expandVMWareSANDatastore(VMWareZebiDatastore vmzd, Boolean thinProvisioning) throws Exception {
        
        if (logger.isTraceEnabled()) {
            logger.trace("Entering expandVMWareSANDatastore() {}", vmzd.getZfsDatasetPath());
        }

        ArrayList<HostSystem> hosts = getVMWareCluster(vmzd).getHostsInCluster();

        if (null == hosts) {
            throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
        }
        Datastore datastore = null;

        HostDatastoreSystem hds;
        boolean expanded = false;
        try {
            for (ManagedEntity host : hosts){
                if (host instanceof HostSystem) {
                    HostSystem esxHost = ((HostSystem) host);
                    if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        continue;
                    }
                    Datastore[] dsArray = esxHost.getDatastores();
                    for (Datastore ds : dsArray) {
                        if (!ds.getName().equals(vmzd.getName())) {
                            continue;
                        }

                        hds = esxHost.getHostDatastoreSystem();

                        VmfsDatastoreOption[] vmfsDatastoreOption = hds.queryVmfsDatastoreExpandOptions(ds);
                        // After the first query returns null, it retries up to 4 more times, 2.5 s
                        // apart. That is at most 5 queries and about 10 s of waiting before giving
                        // up.
                        int i = 4;
                        while (null == vmfsDatastoreOption && i > 0) {
                            Thread.sleep(2500);
                            if (logger.isDebugEnabled()) {
                                logger.debug("expandVMWareSANDatastore: queryVmfsDatastoreExpandOptions returned null, retrying...");
                            }
                            vmfsDatastoreOption = hds.queryVmfsDatastoreExpandOptions(ds);
                            i--;
                        }

                        if (null == vmfsDatastoreOption) {
                            throw new ZebiException("unable to expand datastore in the vCenter");
                        }

                        // Only the first option's spec is used. An empty array fails at index 0
                        // and surfaces through the catch below.
                        VmfsDatastoreExpandSpec vmfsDatastoreExpandSpec = (VmfsDatastoreExpandSpec) vmfsDatastoreOption[0].getSpec();

                        datastore = hds.expandVmfsDatastore(ds, vmfsDatastoreExpandSpec);
                        // thinProvisioning is unboxed here, so a null value throws and is reported
                        // as an expand failure.
                        if(thinProvisioning){
                            esxHost.getHostStorageSystem().rescanVmfs();
                        }
                        expanded = true;
                        // The datastore is shared, so expanding it through one connected host is
                        // enough. If no connected host lists a datastore with this name, the
                        // method returns without expanding anything and without error.
                        break;
                    }

                    if (expanded) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including the ZebiException above and an interrupted sleep, is
            // rethrown as a new ZebiException carrying only the message text, not the cause.
            String err = "Expand VMWare SAN datastore failed. ";
            if (null != e.getMessage()) {
                err += e.getMessage();
            }
            logger.debug(err);
            throw new ZebiException(err);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exiting expandVMWareSANDatastore() {}", vmzd.getZfsDatasetPath());
        }
    }


    /**
     * Power down all running vms on the datastore inside vCenter
     *
     * @param vmzd vmware datastore
     * @throws Exception
     */
    public void powerOffAllVMs(VMWareZebiDatastore vmzd) throws Exception {
        
        logger.trace("Entering powerOffAllVMs()");

        ArrayList<HostSystem> hosts = null;
        // Exact, case-sensitive comparison. Any type other than "SAN" uses the comma-separated
        // shared-host list.
        if (vmzd.getType().equals("SAN")){
            hosts = getVMWareCluster(vmzd).getHostsInCluster();
        }else{
            hosts = getSharedHosts(vmzd.getSharedHosts());
        }

        if (null == hosts) {
            throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
        }
        Datastore datastore = null;

        boolean bPoweredOff = false;
        try {

            for (ManagedEntity host : hosts){
                if (host instanceof HostSystem) {

                    HostSystem esxHost = ((HostSystem) host);
                    if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        continue;
                    }
                    Datastore[] dsArray = esxHost.getDatastores();
                    for (Datastore ds : dsArray) {
                        if (!ds.getName().equals(vmzd.getName())) {
                            continue;
                        }

                        VirtualMachine[] vmList = ds.getVms();
                        // Only VMs in the poweredOn state are stopped; suspended and powered-off
                        // VMs are left as they are. Each power-off finishes before the next
                        // starts.
                        for (VirtualMachine vm : vmList) {
                            if (vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOn)) {
                                Task powerOffTask = vm.powerOffVM_Task();
                                powerOffTask.waitForTask();
                            }
                        }
                        // ds.getVms() lists the VMs stored on the datastore, so one connected host
                        // that sees it is enough.
                        bPoweredOff = true;
                        break;
                    }
                    if (bPoweredOff){
                        break;
                    }
                }
            }
        } catch (Exception e) {
            String err = "Power off virtual machines on " + vmzd.getName() + " failed. ";
            if (null != e.getMessage()) {
                err += e.getMessage();
            }
            logger.debug(err);
            throw new ZebiException(err);
        }
        logger.trace("Exiting powerOffAllVMs()");
    }

    /**
     * Power down and destroy all vms on the datastore inside vCenter
     *
     * @param vmzd vmware datastore
     * @throws Exception
     */
    private void powerOffAndDestroyAllVMs(VMWareZebiDatastore vmzd) throws Exception {
        logger.trace("Entering powerOffAndDestroyAllVMs()");

        ArrayList<HostSystem> hosts = null;

        if (vmzd.getType().equals("SAN")) {
            hosts = getVMWareCluster(vmzd).getHostsInCluster();
        } else {
            hosts = getSharedHosts(vmzd.getSharedHosts());
        }

        if (null == hosts) {
            throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
        }

        Datastore datastore = null;

        boolean bPoweredOff = false;
        try {

            for (ManagedEntity host : hosts) {

                if (host instanceof HostSystem) {

                    HostSystem esxHost = ((HostSystem) host);
                    if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        continue;
                    }

                    Datastore[] dsArray = esxHost.getDatastores();
                    for (Datastore ds : dsArray) {
                        if (!ds.getName().equals(vmzd.getName())) {
                            continue;
                        }

                        VirtualMachine[] vmList = ds.getVms();
                        for (VirtualMachine vm : vmList) {
                            if (vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOn)) {
                                Task powerOffTask = vm.powerOffVM_Task();
                                powerOffTask.waitForTask();
                            }
                            // vSphere rejects destroying a running VM, so it is powered off first.
                            // VMs are destroyed one at a time. A failure partway leaves the
                            // earlier VMs already destroyed.
                            Task destroyTask = vm.destroy_Task();
                            destroyTask.waitForTask();
                        }

                        bPoweredOff = true;
                        break;
                    }

                    if (bPoweredOff) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            String err = "Failed to destroy virtual machines on " + vmzd.getName() + ". ";
            if (null != e.getMessage()) {
                err += e.getMessage();
            }
            logger.debug(err);
            throw new ZebiException(err);
        }
        logger.trace("Exiting powerOffAndDestroyAllVMs()");
    }

    /**
     * Delete Datastores from VMWare Side.
     *
     * @param vmzdList : List of VMWare Datastores
     */
    public void batchDeleteDatastores(ArrayList<VMWareZebiDatastore> vmzdList) {
        logger.trace("Entering batchDeleteDatastores()");

        // Each datastore is handled on its own. A failure is logged at debug level and the loop
        // moves on, so this method never reports per-datastore errors to the caller.
        for (VMWareZebiDatastore vmzd : vmzdList) {
            try {
                powerOffAndDestroyAllVMs(vmzd);
                if (vmzd.getType().equals("NAS")) {
                    deleteVMWareDatastore(vmzd);
                    continue;
                }
                // SAN datastores are not removed here. After their VMs are destroyed, each
                // connected cluster host rescans VMFS, with a 3 s pause per host, and rescan
                // errors are ignored. Types other than "NAS" and "SAN" only lose their VMs.
                if (vmzd.getType().equals("SAN")) {

                    VMWareCluster cluster = getVMWareCluster(vmzd);
                    ArrayList<HostSystem> hostsToScan = cluster.getHostsInCluster();

                    for (HostSystem hostToScan : hostsToScan) {
                        if (!hostToScan.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                            continue;
                        }
                        HostStorageSystem hss = hostToScan.getHostStorageSystem();
                        try {
                            hss.rescanVmfs();
                            Thread.sleep(3000);
                        } catch (Exception ignored) {

                        }
                    }
                }
            } catch (Exception e) {
                String err = "Failed to unmount datastore " + vmzd.getName() + " . ";
                if (null != e.getMessage()) {
                    err += e.getMessage();
                }
                logger.debug(err);
            }
        }
        logger.trace("Exiting batchDeleteDatastores()");
    }

    /**
     * Unmount the VMWare Datastore and also delete the SCSI lun.
     *
     * @param vmzd
     * @throws Exception
     */
    public void deleteVMWareDatastore(VMWareZebiDatastore vmzd) throws Exception {

        if (logger.isTraceEnabled()) {
            logger.trace("Entering deleteVMWareDatastore() {}", vmzd.getZfsDatasetPath());
        }

        boolean bRemoved = false;
        String datastoreName = vmzd.getName();
        // Split on bare commas without trimming, so "esx1, esx2" yields " esx2", which never
        // equals a host name. This runs before the try, so a null shared-host string fails here
        // for SAN datastores too.
        String[] sharedHosts = vmzd.getSharedHosts().split(",");
        // Searches every HostSystem under rootFolder recursively, not only the cluster or the
        // shared-host list. Filtering by name happens per branch below.
        ManagedEntity hosts[] = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem", "name"},}, true);
        VMWareCluster cluster = null;
        // Keeps hosts in removal order without duplicates. Its size decides whether the event
        // title names one host or "Multiple ESXi Hosts".
        Set<String> deletedESXList = new LinkedHashSet<>();
        try {
            for (ManagedEntity host : hosts) {
                if (host instanceof HostSystem) {

                    HostSystem esxHost = ((HostSystem) host);
                    if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        continue;
                    }
                    if (vmzd.getType().equals("NAS")) {

                        for (String esxServer : sharedHosts) {

                            if (esxServer.equals(esxHost.getName())) {
                                HostDatastoreSystem hds = esxHost.getHostDatastoreSystem();

                                Datastore[] datastoreList = esxHost.getDatastores();
                                bRemoved = false;
                                for (Datastore ds : datastoreList) {
                                    if (ds.getInfo().getName().equals(datastoreName)) {
                                        hds.removeDatastore(ds);
                                        bRemoved = true;
                                        deletedESXList.add(esxServer);
                                        break;
                                    }
                                }
                                if (bRemoved) {
                                    logger.debug("Deleted datastore: {} on esx host: {}", datastoreName, esxServer);
                                    break;
                                }
                            }
                        }

                    } else if (vmzd.getType().equals("SAN")) {

                        // Only the host named by vmzd's VMware host is used to find the SAN
                        // datastore. The cluster lookup above runs for every connected host before
                        // this name check.
                        String esxServer = vmzd.getVmwareHost().getEsxServerName();
                        cluster = getVMWareCluster(vmzd);
                        ArrayList<HostSystem> clusterHosts = cluster.getHostsInCluster();


                        if (!esxHost.getName().equals(esxServer)) {
                            continue;
                        }

                        Datastore[] datastoreList = esxHost.getDatastores();
                        bRemoved = false;
                        for (Datastore ds : datastoreList) {
                            if (!ds.getInfo().getName().equals(datastoreName)) {
                                continue;
                            }

                            ArrayList<HostSystem> dsHosts = new ArrayList<>();
                            try {
                                DatastoreHostMount[] dsHostMounts = ds.getHost();
                                if (null == dsHostMounts) {
                                    throw new ZebiException("Failed to get host mounts for datastore");
                                }
                                for(DatastoreHostMount dsHostMount : dsHostMounts){
                                    HostSystem hostDs = getEsxHostByMoref(dsHostMount.getKey().getType(), dsHostMount.getKey().getVal());
                                    dsHosts.add(hostDs);
                                }
                                // A non-empty list of hosts that mount the datastore replaces the
                                // cluster list. If there are no mounts, or building the list
                                // throws, the error is logged and the cluster hosts are used
                                // instead.
                                if (!dsHosts.isEmpty()) {
                                    clusterHosts = dsHosts;
                                }
                            } catch (Exception ex){
                                logger.error(String.format("Failed to build host list for datastore (%s - %s)", datastoreName, ds.getMOR().toString()),ex);
                            }
                            // Only delete on one remote host in ESXi 4
                            String hostVersion = (String) esxHost.getPropertyByPath("config.product.version");
                            // Only the first character of the version string is compared. "4.1.0"
                            // takes this branch and removes the datastore once, through the named
                            // host. "5.5.0" or "6.7.0" skips it, and each host unmounts the volume
                            // itself in the loop below.
                            if (hostVersion.charAt(0) < '5') {
                                esxHost.getHostDatastoreSystem().removeDatastore(ds);
                            }


                            // Disconnected hosts are skipped. On 5.x and later, every connected
                            // host unmounts the volume, detaches its LUNs and rescans. On 4.x the
                            // datastore is already removed, so only the other hosts rescan.
                            for (HostSystem clusterHost : clusterHosts) {

                                if (!clusterHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                                    continue;
                                }
                                String esxVersion = (String) clusterHost.getPropertyByPath("config.product.version");
                                HostStorageSystem hss = clusterHost.getHostStorageSystem();
                                if (esxVersion.charAt(0) >= '5') {
                                    // The cast assumes VMFS info. Any other info type fails the
                                    // whole deletion via the catch below.
                                    VmfsDatastoreInfo vdif = (VmfsDatastoreInfo) ds.getInfo();
                                    if ((null == vdif) || (null == vdif.getVmfs())) {
                                        continue;
                                    }
                                    HostVmfsVolume vmfs = vdif.getVmfs();
                                    // The volume is unmounted before its backing LUNs are
                                    // detached. If unmount throws, the whole deletion fails
                                    // through the catch below, and no LUN on this or later hosts
                                    // is detached.
                                    hss.unmountVmfsVolume(vmfs.getUuid());
                                    HostScsiDiskPartition[] extents = vmfs.getExtent();
                                    // A volume with no extents skips both the LUN detach and the
                                    // rescan on this host.
                                    if (null == extents || (extents.length <= 0)) {
                                        continue;
                                    }
                                    ScsiLun[] scsiLunList = hss.getStorageDeviceInfo().getScsiLun();

                                    for (HostScsiDiskPartition ext : extents) {
                                        String luId = ext.getDiskName();
                                        for (ScsiLun s : scsiLunList) {
                                            String lunName = s.getCanonicalName();
                                            // An extent's disk name is matched to a LUN's
                                            // canonical name ignoring case. Only the first
                                            // matching LUN is detached for each extent.
                                            if (luId.equalsIgnoreCase(lunName)) {
                                                hss.detachScsiLun(s.getUuid());
                                                break;
                                            }
                                        }
                                    }
                                    try {
                                        hss.rescanVmfs();
                                        Thread.sleep(3000);
                                    } catch (Exception ignored) {
                                    }
                                } else {
                                    // Don't rescan on local host when we are running in ESXi 4
                                    if (clusterHost.getName().equals(esxServer)) {
                                        continue;

                                    }
                                    try {
                                        hss.rescanVmfs();
                                        Thread.sleep(3000);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            bRemoved = true;

                            break;
                        }
                        if (bRemoved) {
                            logger.debug("Deleted datastore: {} on esx host: {}", datastoreName, esxServer);
                            // deleted on esx host, we don't need to do anything else,
                            // just return
                            return;
                        }

                    }
                }
            }
        } catch (Exception e) {
            String err = VMWareError.getMessageWCause("VMWare Datastore deletion failed",
                    VMWareError.getRemedy(e), e);
            logger.error(err, e);
            throw new ZebiException(err, VMWareError.getErrorCode(e));
        } finally {
            // This runs on success and on failure alike. An event is raised for the hosts already
            // removed even when a later host threw. A failure to raise the event is only logged
            // and never replaces the original exception.
            if (!deletedESXList.isEmpty()) {
                try {
                    String esxHostNameTitle;
                    if (deletedESXList.size() > 1) {
                        esxHostNameTitle = "Multiple ESXi Hosts";
                    } else {
                        esxHostNameTitle = deletedESXList.iterator().next();
                    }
                    Map<String, String> eventDescriptionParameters = new HashMap<>();
                    eventDescriptionParameters.put("<datastore_name>", datastoreName);
                    eventDescriptionParameters.put("<esx_host_name>", esxHostNameTitle);
                    eventDescriptionParameters.put("<vmware_esx>", "ESXi");
                    VMEventTypeIF vmEventTypeIF = VMEventTypeIF.VM_WARE_NFS_DATASTORE_DELETED_SUCCESSFULLY;
                    VMWareDatastoreData vmWareDatastoreData = new VMWareDatastoreData(datastoreName, null, deletedESXList.toString());
                    List<IEventSpecificDataIF> supportingData = new ArrayList<IEventSpecificDataIF>();
                    supportingData.add(vmWareDatastoreData);
                    VMEventData vmEventData = new VMEventData(supportingData);
                    String targetEntity = vmwareServer.getHostname() + "-" + datastoreName;
                    EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "VMWare-access-service", eventDescriptionParameters);
                    NotificationEventIF fmEvent = eventCreatorIF.createNewEvent(VMEventIF.class, vmEventTypeIF, eventGeneralData, vmEventData);
                    fmEvent.sendEvent();
                } catch (Exception e) {
                    logger.warn("Error raising event: {}", e.getMessage());
                }

            }
        }

        // Reached when no host matched. For SAN, a matching host has already returned above.
        if (!bRemoved) {
            throw new ZebiException("VMWare Datastore Deletion failed. Datastore is not found.");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exiting deleteVMWareDatastore() {}", vmzd.getZfsDatasetPath());
        }

    }

    /**
     * For example, instanceUuid "a" and uuid "b" give "a_b". Without an instanceUuid, "b" alone is
     * returned.
     */
    private String getUniqueUuid(VirtualMachineConfigInfo vmci) {
        //When instanceUuid is not set, the uuid alone is used.
        return null == vmci.getInstanceUuid() ? vmci.getUuid() : vmci.getInstanceUuid() + "_" + vmci.getUuid();
    }

    /**
     * Matches the remote host ip of the NAS datastore with the list of IP address of interfaces on the Zebi controller
     * @param nasDsInfo
     * @return true if remote host IP matches to one of the ip interfaces
     */
    protected boolean checkIfDatastoreIsHostedOnZebi(NasDatastoreInfo nasDsInfo) {
        if(logger.isTraceEnabled()){
            logger.trace("Entering checkIfDatastoreIsHostedOnZebi() {}", nasDsInfo.getName());
        }
        HostNasVolume hostNasVolume = nasDsInfo.getNas();
        String remoteHost = hostNasVolume.getRemoteHost();
        String []remoteHostNames = hostNasVolume.getRemoteHostNames();
        // The first pass is an exact, case-sensitive string match against each interface's IP and
        // hostname, with no name resolution, so it stays fast.
        for(IPInterface ipInterface: ipInterfaceList){
            String ipAddress = ipInterface.getIpAddress();
            String hostname = ipInterface.getHostName();
            // An NFS 4.1 volume reports its servers in remoteHostNames. A match on any of them
            // counts. Other NFS types use the single remoteHost.
            if(hostNasVolume.getType().equals("NFS41"))
            {
                for(String host:remoteHostNames)
                {
                    if(host.equals(ipAddress) || host.equals(hostname))
                    {
                        return true;
                    }
                }
            }
            else
            {
                if (remoteHost.equals(ipAddress) || remoteHost.equals(hostname)){
                    return true;
                }
            }
        }
        //if match does not happen, do a DNS lookup 
        //Note: DNS lookup can take a long time in case the DNS server is unreachable, hence only doing it if absolutely necessary.
        if(logger.isDebugEnabled()){
            logger.debug("VMWare server remoteHost did not match with the list of IntelliFlash IP, now proceeding to do a DNS lookup");
        }
        // A name is resolved only after the string match fails. The resolved text address must
        // then equal an interface IP exactly.
        try {
            InetAddress ipAddress = null;
            if(hostNasVolume.getType().equals("NFS41"))
            {
                // Names are resolved in order, and the first one that resolves to an interface IP
                // wins. An unresolvable name ends the whole lookup through the catch below, so
                // names after it are never tried.
                for(String host:remoteHostNames)
                {
                    ipAddress = inetAddressService.getByName(host);

                    if (ipAddress != null) {
                        String ipAddressString = ipAddress.getHostAddress();
                        if(logger.isDebugEnabled()){
                            logger.debug("Got this IP of the remote host after DNS lookup {}", ipAddressString);
                        }

                        if (ipAddressString != null) {
                            for (IPInterface ipInterface : ipInterfaceList) {
                                String zebiIp = ipInterface.getIpAddress();
                                if (ipAddressString.equals(zebiIp)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                ipAddress = inetAddressService.getByName(remoteHost);

                if (ipAddress != null) {
                    String ipAddressString = ipAddress.getHostAddress();
                    if(logger.isDebugEnabled()){
                        logger.debug("Got this IP of the remote host after DNS lookup {}", ipAddressString);
                    }

                    if (ipAddressString != null) {
                        for (IPInterface ipInterface : ipInterfaceList) {
                            String zebiIp = ipInterface.getIpAddress();
                            if (ipAddressString.equals(zebiIp)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
            // Treated as "not hosted here": the method falls through and returns false.
            logger.error("Unknown host exception, when trying to resolve ip address for NAS datastore remote host name {}", remoteHost);
        }
        if(logger.isDebugEnabled()){
            logger.debug("{} mostly does not match with any IntelliFlash IP", remoteHost);
        }
        if(logger.isTraceEnabled()){
            logger.trace("Exiting checkIfDatastoreIsHostedOnZebi() {}", nasDsInfo.getName());
        }
        return false;
    }
}
