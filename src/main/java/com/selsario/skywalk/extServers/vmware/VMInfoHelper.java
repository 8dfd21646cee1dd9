/*
 * Scans the ESX hosts given at construction for datastores backed by Zebi storage and, for
 * datastores on NAS, lists each VM's files there as mountpoint-based paths.
 * getAllDatastoresAndVmInfoBelongingtoZebi first walks the connected hosts and calls
 * retainZebiDatastore to classify each datastore once by its managed object id. In the same pass
 * it merges hosts that see the same datastore name and records which ESX host each VM belongs to.
 * It then walks each Zebi datastore's VMs and hands one VMInfoTask per NAS VM to the shared
 * executor, where the task reads that VM's file layout. A semaphore counts the finished tasks, so
 * the method returns only after every submitted task has ended.
 */
package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.dto.VMInfo;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper that collects the ZebiCloud datastores seen by a set of ESX hosts and the VMs and files on them.
 */
public class VMInfoHelper {

    private final Logger logger = LoggerFactory.getLogger(VMInfoHelper.class);

    /**
     * Inventory entities to scan; any entry that is not a HostSystem is ignored.
     */
    private ManagedEntity[] hosts;

    /**
     * Its id becomes the parent id of the VMWareHost attached to each new datastore.
     */
    VMWareServer vmwareServer;
    /**
     * Executor supplied by the caller; VMInfoTask jobs are submitted to it and this class never
     * shuts it down.
     */
    ExecutorService dsWorkers;
    /**
     * Used by retainZebiDatastore to decide whether a NAS datastore is on Zebi.
     */
    VMWareConnection con;
    
    /**
     * @param con user connection VMware VCenter or ESX
     * @param vmwareServer
     * @param hosts
     * @param dsWorkers 
     */
    public VMInfoHelper(VMWareConnection con, VMWareServer vmwareServer, ManagedEntity [] hosts, ExecutorService dsWorkers) {
        this.con = con;
        this.hosts = hosts;
        this.vmwareServer = vmwareServer;
        this.dsWorkers = dsWorkers;
    }

    /**
     * This method will retrieve all datastores on all the ESX Servers belonging to the ZebiCloud. It will also return information about all VMs and their files on the ZebiCloud NAS datastores.<br/>
     * Host - ManagedEntity object, each host in the vCenter inventory
     * @param luIDSet the known LU ids
     * @param skipVmInfo
     * @return the all datastores and vm info belongingto zebi
     * @throws Exception the exception
     */
    public Pair<List<VMWareZebiDatastore>, List<VMInfo>> getAllDatastoresAndVmInfoBelongingtoZebi(Set<String> luIDSet, boolean skipVmInfo) throws Exception {
        // Two indexes point at the same pairs: zebiDsMap is keyed by datastore name, to merge a
        // datastore that hosts report under different ids, and zebiDsMapByMor is keyed by id, to
        // avoid classifying a datastore twice.
        HashMap<String, Pair<Datastore, VMWareZebiDatastore>> zebiDsMap = new HashMap<String, Pair<Datastore, VMWareZebiDatastore>>();
        HashMap<String, Pair<Datastore, VMWareZebiDatastore>> zebiDsMapByMor = new HashMap<String, Pair<Datastore, VMWareZebiDatastore>>();
        List<VMWareZebiDatastore> vmzdList = new ArrayList<VMWareZebiDatastore>();
        // Ids already found not to be on Zebi, so together with zebiDsMapByMor retainZebiDatastore
        // runs at most once per datastore id.
        Set<String> nonZebiDsIdSet = new HashSet<String>();
        // Names of Zebi NAS datastores; the set is complete before any VMInfoTask is submitted,
        // and the tasks only read it.
        HashSet<String> zebiNasDsNameSet = new HashSet<String>();
        // Maps a VM id to the name of the ESX host that lists it; a VM listed by more than one
        // host keeps the last host seen.
        HashMap<String, String> vm2EsxMap = new HashMap<String, String>();
        for (ManagedEntity host : this.hosts) {
            if (host instanceof HostSystem) {
                HostSystem esxServer = (HostSystem) host;
                // Hosts in any other connection state are skipped entirely, so their VMs never
                // enter vm2EsxMap and are left out below.
                if(esxServer.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)){
                    try {
                        String esxName = esxServer.getName();
                        Datastore dsArray[] = esxServer.getDatastores();
                        for (Datastore ds : dsArray) {
                            String dsId = ds.getMOR().getVal();
                            Pair<Datastore, VMWareZebiDatastore> zebiDatastore = zebiDsMapByMor.get(dsId);
                            if (zebiDatastore == null) { //New datastore
                                if(nonZebiDsIdSet.contains(dsId)){
                                    continue;
                                }
                                VMWareZebiDatastore vmzd = retainZebiDatastore(ds, luIDSet);
                                if (vmzd != null) {
                                    String dsKey = vmzd.getName();
                                    zebiDatastore = zebiDsMap.get(dsKey); //Datastore shared accross ESX vs Datastore listed on multiple ESX
                                    if (zebiDatastore == null) {
                                        // The first host to report the datastore becomes its
                                        // VMWareHost; later hosts only extend the comma-separated
                                        // host lists.
                                        VMWareHost vh = new VMWareHost();
                                        vh.setEsxServerName(esxName);
                                        vh.setParentId(this.vmwareServer.getId());
                                        vmzd.setVmwareHost(vh);
                                        vmzd.setClusterHosts(esxName);
                                        vmzd.setSharedHosts(esxName); // shared => clustered
                                        // Records only the first-seen id; ids reported by other
                                        // hosts reach the same object through zebiDsMapByMor.
                                        vmzd.setVijavaMor(ds.getMOR().getVal());
                                        vmzdList.add(vmzd);
                                        zebiDatastore = new Pair<Datastore, VMWareZebiDatastore>(ds, vmzd);
                                        zebiDsMap.put(dsKey, zebiDatastore);
                                    } else {
                                        // Example: esxA reports ds1 as datastore-10 and esxB
                                        // reports ds1 as datastore-20; the name lookup finds the
                                        // existing pair, clusterHosts becomes "esxA,esxB" and
                                        // datastore-20 is mapped to the same pair.
                                        vmzd = zebiDatastore.getSecond();
                                        vmzd.setClusterHosts(vmzd.getClusterHosts() + "," + esxName);
                                        vmzd.setSharedHosts(vmzd.getClusterHosts()); // shared => clustered
                                    }
                                    zebiDsMapByMor.put(dsId, zebiDatastore);
                                    if("NAS".equals(vmzd.getType())){
                                        zebiNasDsNameSet.add(vmzd.getName());
                                    }
                                }else{
                                    nonZebiDsIdSet.add(dsId);
                                }
                            } else {
                                // Same id already seen on an earlier host: only this host's name
                                // is appended.
                                VMWareZebiDatastore vmzd = zebiDatastore.getSecond();
                                vmzd.setClusterHosts(vmzd.getClusterHosts() + "," + esxName);
                                vmzd.setSharedHosts(vmzd.getClusterHosts()); // shared => clustered
                            }
                        }
                        // VMs are mapped after the datastores, so an exception in the datastore
                        // loop leaves this host's VMs out of vm2EsxMap and therefore out of the
                        // results.
                        for(VirtualMachine vm : esxServer.getVms()){
                            String vmId = vm.getMOR().getVal();
                            vm2EsxMap.put(vmId, esxName);
                        }
                    } catch (RemoteException re) {
                        logger.error("Connection lost while getting info from esx host.", re);
                    } catch (Exception e) {
                        logger.error("Exception thrown while getting info from esx host.", e);
                    }
                }
            }
        }
        HashMap<String, VMInfo> vmInfoMap = new HashMap<String, VMInfo>();
        int numOfTasks = 0;
        // Starts with no permits and each task releases one, so acquiring numOfTasks waits for all
        // of them.
        Semaphore taskSemaphore = new Semaphore(0);
        for(Map.Entry<String, Pair<Datastore, VMWareZebiDatastore>> entry : zebiDsMap.entrySet()){
            Datastore ds = entry.getValue().getFirst();
            VMWareZebiDatastore vmzd = entry.getValue().getSecond();
            boolean isNasDatastore = "NAS".equals(vmzd.getType());
            // Only NAS datastores have a remote share path; SAN datastores get an empty string,
            // which the isEmpty checks below treat as no mountpoint.
            String datastoreMountpoint = isNasDatastore ? datastoreRemoteMountpoint(ds) : "";
            logger.trace("{} is used by ESX {}", vmzd.getName(),vmzd.getClusterHosts());
            VirtualMachine[] dsVms = ds.getVms();
            HashSet<String> dsVmNames = new HashSet<String>();
            // The set is attached before it is filled, so the datastore ends up holding every VM
            // name added below.
            vmzd.setVmNames(dsVmNames);
            logger.trace("Processing {} VMs on {}", dsVms.length, vmzd.getName());
            for (VirtualMachine vm : dsVms) {
                String vmId = vm.getMOR().getVal();
                String esxName = vm2EsxMap.get(vmId);
                // VMs are recorded as "vmName/esxName"
                String vmName = null;
                try{
                    if(esxName != null){
                        vmName = vm.getName();
                    }
                }catch(Exception ex){
                    logger.error("Failed getting vm properties will skip", ex);
                }
                // Skips VMs whose host was not recorded in the first pass, and VMs whose name
                // lookup failed.
                if(esxName == null || null == vmName){
                    continue;
                }
                dsVmNames.add(vmName + "/" + esxName);
                if (!skipVmInfo && "NAS".equals(vmzd.getType())) {
                    // A VM that sits on several Zebi NAS datastores gets one VMInfo and one task;
                    // later datastores only add their mountpoint to its list, without duplicates.
                    VMInfo vmInfo = vmInfoMap.get(vmId);
                    if(vmInfo == null){
                        vmInfo = new VMInfo();
                        vmInfo.setVmName(vmName);
                        vmInfo.setEsxServer(esxName);
                        vmInfo.setMountpointList(new ArrayList<String>());
                        if(!StringUtil.isEmpty(datastoreMountpoint)){
                            vmInfo.getMountpointList().add(datastoreMountpoint);
                        }
                        vmInfo.setFileList(new ArrayList<String>());
                        vmInfo.setMoRefId(vmId);
                        vmInfoMap.put(vmId, vmInfo);
                        // Counted before submission so that the wait below covers this task.
                        numOfTasks ++;
                        // The task receives this datastore's mountpoint as the fallback for files
                        // whose datastore it cannot resolve itself.
                        dsWorkers.submit(new VMInfoTask(vm, vmInfo, zebiNasDsNameSet, datastoreMountpoint, taskSemaphore));
                    }else{
                        if(!StringUtil.isEmpty(datastoreMountpoint) && !vmInfo.getMountpointList().contains(datastoreMountpoint)){
                            vmInfo.getMountpointList().add(datastoreMountpoint);
                        }
                    }
                }
            }
        }
        // Blocks until every submitted task has released its permit; with no tasks it returns at
        // once. The release and acquire pairing also makes the tasks' file-list writes visible
        // here before the lists are returned.
        taskSemaphore.acquire(numOfTasks);
        // Datastores keep first-seen order, while the VMInfo order follows HashMap iteration and
        // is unspecified.
        return new Pair<List<VMWareZebiDatastore>, List<VMInfo>>(vmzdList, new ArrayList<VMInfo>(vmInfoMap.values()));
    }

    /**
     * Builds the ZebiCloud datastore for the given Datastore if it is hosted on Zebi.
     *
     * @param ds the Datastore MoRef.
     * @param luIDSet
     * @return the datastore, or null if it is not hosted on Zebi.
     */
    private VMWareZebiDatastore retainZebiDatastore(Datastore ds, Set<String> luIDSet) {
        VMWareZebiDatastore vmzd = null;
        String dsName = ds.getName();
        logger.trace("Entering retainZebiDatastore() {} ", dsName);
        boolean hostedOnZebi = false;
        if (null != ds) {
            try {
                DatastoreInfo dsInfo = ds.getInfo();
                String type = null;
                String nasType = null;
                String luId = null;
                String mountpoint = null;
                String serviceIp = null;
                boolean nfsV4Kerberos = false;
                int fileSystemVersion = 0;

                // NAS: the connection decides whether the share is on Zebi, and only then are the
                // type, protocol, Kerberos flag, share path and server host recorded.
                if (dsInfo instanceof NasDatastoreInfo) {
                    NasDatastoreInfo nasDsInfo = (NasDatastoreInfo) dsInfo;
                    hostedOnZebi = con.checkIfDatastoreIsHostedOnZebi(nasDsInfo);
                    if(hostedOnZebi){
                        type = "NAS";
                        HostNasVolume nas = nasDsInfo.getNas();
                        nasType = nas.getType();
                        // The Kerberos flag is set only for security type SEC_KRB5; any other
                        // value, including null, leaves it false.
                        if ("SEC_KRB5".equals(nas.getSecurityType())) {
                            nfsV4Kerberos = true;
                        }
                        mountpoint = nas.getRemotePath();
                        serviceIp = nas.getRemoteHost();
                    }
                } else if (dsInfo instanceof VmfsDatastoreInfo) {
                    VmfsDatastoreInfo vdif = (VmfsDatastoreInfo) dsInfo;
                    if (null != vdif) {
                        HostVmfsVolume vmfs = vdif.getVmfs();
                        if (null != vmfs) {
                            fileSystemVersion = vmfs.getMajorVersion();
                            HostScsiDiskPartition extent[] = vmfs.getExtent();
                            if (null != extent && extent.length > 0) {
                                HostScsiDiskPartition hsdp = extent[0];
                                luId = getMatchingLUId(luIDSet, hsdp.getDiskName());
                                if (null != luId) {
                                    hostedOnZebi = true;
                                    type = "SAN";
                                }
                            }
                        }
                    }
                }
                // Any other datastore type leaves hostedOnZebi false, so null is returned.
                if (hostedOnZebi) {
                    vmzd = new VMWareZebiDatastore();
                    vmzd.setName(dsName);
                    vmzd.setLuId(luId);
                    vmzd.setMountpoint(mountpoint);
                    vmzd.setType(type);
                    vmzd.setServiceIp(serviceIp);
                    vmzd.setNfsV4ServiceIPs(new ArrayList<String>(Arrays.asList(serviceIp)));
                    vmzd.setFileSystemVersion(fileSystemVersion);
                    vmzd.setNasProtocol(nasType);
                    vmzd.setNfsV4Kerberos(nfsV4Kerberos);

                    //get datastore capacity.
                    String[] sizeWithMetric = ProjectServiceHelper.findSizeWithMetric(ds.getSummary().getCapacity());
                    vmzd.setCapacity(new Double(sizeWithMetric[1]));
                    vmzd.setCapacityMetric(sizeWithMetric[0]);
                }
            } catch (Exception e) {
                logger.error("Error processing datastore {} in retainZebiDatastore() ", dsName, e);
            }
            logger.trace("Exiting retainZebiDatastore() {} {} ", dsName, hostedOnZebi);
        }
        return vmzd;
    }

    /**
     * Find matching LUID with disk name
     * @param luIDSet
     * @param diskName
     * @return the matching LUID, or null if none matches
     */
    private String getMatchingLUId(Set<String> luIDSet, String diskName) {
        // Case-insensitive substring match that returns the first hit in set iteration order,
        // spelled as in the set. Example: disk name "naa.60AB12" contains LU id "60ab12", so
        // "60ab12" is returned. An empty set gives null.
        for(String luId : luIDSet){
            if(diskName.toLowerCase().contains(luId.toLowerCase())){
                return luId;
            }
        }
        return null;
    }

    /**
     * Get the remote path of the nas datastore.
     *
     * @param datastore the Nas Datastore MoRef.
     * @return The share mountpoint.
     */
    private String datastoreRemoteMountpoint(Datastore datastore) {
        // The cast assumes a NAS datastore; the callers use this for NAS datastores alone.
        DatastoreInfo dsInfo = datastore.getInfo();
        NasDatastoreInfo nasDsInfo = (NasDatastoreInfo) dsInfo;
        // Returns the share path exported by the NAS server, which the tasks prefix to each VM
        // file path.
        return nasDsInfo.getNas().getRemotePath();
    }

    /**
     * Runnable that fills one VM's file list with mountpoint-based paths for the files on Zebi NAS
     * datastores, and releases one permit when it ends.
     */
    private class VMInfoTask implements Runnable {
        VirtualMachine vm;
        VMInfo vmInfo;
        /**
         * Shared with the other tasks and only read here.
         */
        HashSet<String> zebiNasDsNameSet;
        /**
         * Mountpoint of the datastore that scheduled this task, used when a file's datastore is
         * not among the VM's own Zebi NAS datastores.
         */
        String datastoreMountpoint;
        Semaphore taskSemaphore;

        VMInfoTask(VirtualMachine vm, VMInfo vmInfo, HashSet<String> zebiNasDsNameSet, String datastoreMountpoint,
                Semaphore taskSemaphore) {
            this.vm = vm;
            this.vmInfo = vmInfo;
            this.zebiNasDsNameSet = zebiNasDsNameSet;
            this.datastoreMountpoint = datastoreMountpoint;
            this.taskSemaphore = taskSemaphore;
        }

        /**
         * Returns the text between the first '[' and the first ']', so "[ds1]" becomes "ds1".
         * Without a '[', indexOf gives -1 and the cut starts at 0.
         */
        private String removeSquareBrackets(String dsName) {
            int index1 = dsName.indexOf("[");
            int index2 = dsName.indexOf("]");
            dsName = dsName.substring(index1 + 1, index2);
            return dsName;
        }

        @Override
        public void run() {
            try {
                VirtualMachineFileLayoutEx virtualMachineFileLayoutEx = vm.getLayoutEx();
                if (null != virtualMachineFileLayoutEx) {
                    VirtualMachineFileLayoutExFileInfo exFiles[] = virtualMachineFileLayoutEx.getFile();
                    Map<String, String> dsMountpoints = null;
                    for (VirtualMachineFileLayoutExFileInfo fInfo : exFiles) {
                        // file names look like "[datastore] path/file"
                        String fileName = fInfo.getName();
                        // Example: for "[ds1] vm1/vm1.vmx", ']' is at 4 and index becomes 5, so
                        // dsName is "[ds1]" and then "ds1".
                        int index = fileName.indexOf("]");
                        index += 1;
                        String dsName = fileName.substring(0, index);
                        dsName = removeSquareBrackets(dsName);
                        if (zebiNasDsNameSet.contains(dsName)) {
                            // Built lazily, once per VM and only if a file lies on a Zebi NAS
                            // datastore, because it needs a server call for each of the VM's
                            // datastores.
                            if (dsMountpoints == null) {
                                dsMountpoints = new HashMap<String, String>();
                                for (Datastore vmDs : vm.getDatastores()) {
                                    String vmDsName = vmDs.getName();
                                    if (zebiNasDsNameSet.contains(vmDsName)) {
                                        dsMountpoints.put(vmDsName, datastoreRemoteMountpoint(vmDs));
                                    }
                                }
                            }
                            String mountpoint = dsMountpoints.containsKey(dsName) ? dsMountpoints.get(dsName) : datastoreMountpoint;
                            // Skips the character after ']' (the space in the example) to give
                            // "vm1/vm1.vmx"; with mountpoint "/exp/ds1" the entry is
                            // "/exp/ds1/vm1/vm1.vmx".
                            String partFileName = fileName.substring(index + 1, fileName.length());
                            vmInfo.getFileList().add(mountpoint + "/" + partFileName);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are logged, and the VM keeps whatever files were added before the error.
                if(e.getMessage() != null){
                    logger.error("Error processing VM {} because {}. ", vmInfo.getVmName(), e.getMessage());
                }else{
                    logger.error("Error processing VM {}. ", vmInfo.getVmName());
                }
            } finally {
                // Released in finally so that a failed task still counts toward the caller's
                // acquire.
                taskSemaphore.release();
            }
        }
    }

}
