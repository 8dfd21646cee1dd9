package com.selsario.skywalk.extServers.vmware;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.extServers.vmware.dto.VMWareCluster;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VmfsAmbiguousMount;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.ws.Client;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;

/**
 * Wraps one vSphere ServiceInstance connection and uses it to turn SAN LUNs into VMFS datastores,
 * either by formatting a new LUN or by resignaturing a cloned one. Search calls start from
 * rootFolder, and readTimeoutMillis is the normal read timeout that is put back after long calls.
 */
public class VMWareConnection {

    private ServiceInstance si;
    private final VMWareConnectionHelper vmwareConnectionHelper;
    private final Logger logger;
    private Folder rootFolder;
    private final Integer readTimeoutMillis;
    private final Integer createSANDatastoreReadTimeoutMillis;
    private static VMWareError vmwError = new VMWareError();

    /**
     * Returns true only if a connected host whose name equals esxServer exactly has at least one
     * Fibre Channel HBA. A missing or disconnected host gives false. Failures during the scan are
     * rethrown as ZebiException with the cause message appended. A failure of the search itself,
     * which runs before the try, propagates as is.
     */
    public boolean findHostFCAdapter(String esxServer) throws Exception {
        logger.trace("Entering findHostFCAdapter() {}", esxServer);
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem", "name"}}, true);
        try {
            for (ManagedEntity host : hosts) {
                if (host instanceof HostSystem) {
                    HostSystem esxHost = (HostSystem) host;

                    if (esxHost.getName().equals(esxServer) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        HostStorageSystem hss = esxHost.getHostStorageSystem();
                        HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();

                        HostHostBusAdapter[] hhbaList = hsdi.getHostBusAdapter();
                        for (HostHostBusAdapter hhba : hhbaList) {
                            if (hhba instanceof HostFibreChannelHba) {
                                logger.trace("Exiting findHostFCAdapter()");
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            String err = "Failed to retrieve host Fibre Channel HBA information. ";
            if (e.getMessage() != null) {
                err = err + e.getMessage();
            }
            logger.error(err);
            throw new ZebiException(err);
        }
        logger.trace("Exiting findHostFCAdapter() {}", esxServer);
        return false;
    }


    /**
     * Makes a cloned LUN usable on esxServer. It rescans the mapped adapters, resignatures the
     * unresolved VMFS copy whose label equals the source datastore name, and renames the result to
     * the volume name. Then it rescans the other cluster hosts. Returns true when the cluster has
     * more than one host. If no host matches esxServer, nothing is done and no error is raised.
     */
    public boolean cloneVMWareSANDatastore(Volume volume, VMWareZebiDatastore vmzd) throws Exception {

        logger.trace("Entering cloneVMWareSANDatastore() {} to {} ", vmzd.getZfsDatasetPath(), volume.getZfsDataSetName());

        List<IscsiInitiator> projectIscsiInitiatorList = null;
        List<FcRemoteHbaPort> projectFcInitiatorList = null;
        List<IscsiTarget> projectIscsiTargetList = null;

        String esxServer = vmzd.getVmwareHost().getEsxServerName();
        VMWareCluster cluster = getVMWareCluster(vmzd);
        ArrayList<HostSystem> hostsToAdd = cluster.getHostsInCluster();
        // A cluster reporting a single host is treated as a standalone host.
        boolean isHostInCluster = hostsToAdd.size() > 1 ? true : false;
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem", "name"}}, true);
        Project dsProject = vmwareConnectionHelper.findProject(volume.getPoolName(), volume.getProjectName());

        try {
            // A default iSCSI view on the "All" host group exposes the LUN to every initiator, so
            // no initiator filtering is needed. Otherwise only HBAs in the project's initiator
            // list are rescanned.
            boolean isProjectIscsiMappedToAll = false;
            if (vmzd.getSanProtocol().equals("iSCSI")) {
                for (ITView iscsiView : dsProject.getDefaultIscsiViews()) {
                    if (iscsiView.getHostGroup().getHostGroupName().equals("All")) {
                        isProjectIscsiMappedToAll = true;
                        break;
                    }
                }
                if (!isProjectIscsiMappedToAll) {
                    projectIscsiInitiatorList = vmwareConnectionHelper.getIscsiInitiatorListWithChapForProject(dsProject);
                }
            } else if (vmzd.getSanProtocol().equals("FC")) {
                projectFcInitiatorList = vmwareConnectionHelper.getFcRemoteHbaPortListForProject(dsProject);
            }

            for (ManagedEntity host : hosts) {
                if (host instanceof HostSystem) {
                    HostSystem esxHost = (HostSystem) host;
                    if (esxHost.getName().equals(esxServer)) {

                        // Check if the selected esx host supports selected VMFS Version
                        String esxVersion = (String) esxHost.getPropertyByPath("config.product.version");
                        // A version string starting with '4' is an ESX 4.x host, which cannot use
                        // VMFS-5.
                        if (esxVersion.charAt(0) == '4' && vmzd.getFileSystemVersion() == 5) {
                            throw new ZebiException("Selected ESXi host does not support VMFS-" + vmzd.getFileSystemVersion());
                        }

                        HostStorageSystem hss = esxHost.getHostStorageSystem();
                        HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();

                        HostHostBusAdapter[] hhbaList = hsdi.getHostBusAdapter();
                        for (HostHostBusAdapter hhba : hhbaList) {
                            String hhbaStatus = hhba.getStatus();
                            // Only online adapters are rescanned. The 4 second pause after each
                            // rescan gives device discovery time to settle. A failing adapter is
                            // skipped so the others can still be scanned.
                            if (hhbaStatus.equalsIgnoreCase("online")) {
                                String device = hhba.getDevice();

                                if (vmzd.getSanProtocol().equals("iSCSI")) {
                                    if (hhba instanceof HostInternetScsiHba) {
                                        HostInternetScsiHba hish = (HostInternetScsiHba) hhba;

                                        if (isProjectIscsiMappedToAll || containedInIscsiProjectMapping(hish, projectIscsiInitiatorList)) {
                                            try {
                                                hss.rescanHba(device);
                                                Thread.sleep(4000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }
                                } else if (vmzd.getSanProtocol().equals("FC")) {
                                    if (hhba instanceof HostFibreChannelHba) {
                                        HostFibreChannelHba hfch = (HostFibreChannelHba) hhba;
                                        if (containedInFcProjectMapping(hfch, projectFcInitiatorList)) {
                                            try {
                                                hss.rescanHba(device);
                                                Thread.sleep(4000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            // The VMFS rescan must follow the HBA rescans so VMFS volumes on newly
                            // visible devices, including unresolved copies, are detected.
                            hss.rescanVmfs();
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            //Rescan failures are ignored.
                        }

                        // get ambiguous datastore
                        HostDatastoreSystem hds = (HostDatastoreSystem) esxHost.getHostDatastoreSystem();
                        HostUnresolvedVmfsVolume[] unresolvedVolumes = hds.queryUnresolvedVmfsVolumes();

                        HostUnresolvedVmfsResignatureSpec resolutionSpec;
                        String extentDevicePath = null;

                        // A null result means the host reports no unresolved volumes. The LU name
                        // itself then becomes the key for finding the datastore below.
                        if (unresolvedVolumes != null) {
                            for (HostUnresolvedVmfsVolume unresolvedVolume : unresolvedVolumes) {
                                // A clone carries the same VMFS label as its source, so the label
                                // match selects candidates. The extent path check below picks this
                                // volume's LUN.
                                if (unresolvedVolume.getVmfsLabel().equalsIgnoreCase(vmzd.getName())) { //Clone and source labels match
                                    // These checks run in order, each with its own message. Any of
                                    // them aborts the clone, and the volume is then deleted.
                                    if (unresolvedVolume.getResolveStatus().incompleteExtents) {
                                        throw new ZebiException("The cloned volume contains a partial list of extents. " +
                                                "A volume can only be resignatured if all extents composing that volume are " +
                                                "available. ");
                                    }
                                    if (unresolvedVolume.getResolveStatus().multipleCopies) {
                                        throw new ZebiException("Can not resignature the cloned volume due to duplicate extents. " +
                                                "The original volume might contain multiple copies of extents. Check if the volume has " +
                                                "multiple unmounted clones on IntelliFlash. If so, remove the extra clones or " +
                                                "remove the target and ESXi initiator mappings to those extra clones. Clones need to " +
                                                "be presented one at a time for resignaturing. ");
                                    }
                                    if (!unresolvedVolume.getResolveStatus().isResolvable()) {
                                        throw new ZebiException("ESXi server can not resolve the clone volume. ");
                                    }
                                    HostUnresolvedVmfsExtent[] unresolvedExtents = unresolvedVolume.getExtent();
                                    for (HostUnresolvedVmfsExtent unresolvedExtent : unresolvedExtents) {
                                        // This is set for every extent, so after the loop it holds
                                        // the last extent path examined, not only a matching one.
                                        // The datastore search below uses that value.
                                        extentDevicePath = unresolvedExtent.getDevicePath();
                                        if (extentDevicePath != null) {
                                            if (extentDevicePath.toLowerCase().contains(volume.getLuName().toLowerCase())) {
                                                resolutionSpec = new HostUnresolvedVmfsResignatureSpec();
                                                // Only the matching extent is passed, so just this
                                                // LUN's copy is resignatured.
                                                String[] devicePath = new String[]{extentDevicePath};
                                                resolutionSpec.setExtentDevicePath(devicePath);
                                                Task resignatureTask = hds.resignatureUnresolvedVmfsVolume_Task(resolutionSpec);
                                                resignatureTask.waitForTask();
                                                TaskInfo taskInfo = resignatureTask.getTaskInfo();
                                                // The failure message combines the error's localized
                                                // message with the first fault message, when either
                                                // is present.
                                                if (taskInfo.getState() != TaskInfoState.success) {
                                                    String msg = "";
                                                    if (taskInfo.getError() != null) {
                                                        msg = msg + taskInfo.getError().getLocalizedMessage();
                                                    }
                                                    if (taskInfo.getError() != null && taskInfo.getError().getFault() != null && taskInfo.getError().getFault().getFaultMessage() != null) {
                                                        msg = msg + " " + taskInfo.getError().getFault().getFaultMessage()[0].getMessage();
                                                    }
                                                    throw new ZebiException(msg);
                                                }
                                                logger.debug("Successfully resignatured unresolved volume at " + extentDevicePath);
                                                try {
                                                    // Rescanning after the resignature lets the new
                                                    // datastore appear in inventory before the search
                                                    // below.
                                                    hss.rescanVmfs();
                                                    Thread.sleep(3000);
                                                } catch (Exception e) {
                                                    //Rescan failures are ignored.
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            extentDevicePath = volume.getLuName();
                        }

                        // Check if any of the resignatured volume matches the ambiguous datastore
                        boolean cloneFound = false;
                        List<Datastore> allDatastores = getAllManagedEntityDatastores();
                        for (Datastore ds : allDatastores) {
                            DatastoreInfo dsInfo = ds.getInfo();
                            if (dsInfo instanceof VmfsDatastoreInfo) {
                                VmfsDatastoreInfo vmfsDsInfo = (VmfsDatastoreInfo) dsInfo;
                                if (vmfsDsInfo != null) {
                                    // Only the first extent's disk name is compared. A
                                    // case-insensitive substring match in either direction counts.
                                    // Every datastore that matches is renamed, not just the first.
                                    String diskName = vmfsDsInfo.getVmfs().getExtent()[0].getDiskName();
                                    if (extentDevicePath != null && (extentDevicePath.toLowerCase().contains(diskName.toLowerCase())
                                            || diskName.toLowerCase().contains(extentDevicePath.toLowerCase()))) {
                                        cloneFound = true;
                                        ds.renameDatastore(volume.getName());
                                    }
                                }
                            }
                        }
                        if (!cloneFound) {
                            throw new ZebiException("ESXi host could not detect the cloned volume on Zebi. " +
                                    "Check the status of host storage adapters. Make sure the volume is unresolved " +
                                    "and its VMFS version is supported by the host.");
                        }

                        //Scan all the added hosts in cluster
                        for (HostSystem hostToScan : hostsToAdd) {
                            if (!hostToScan.getName().equals(esxServer) && hostToScan.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                                HostStorageSystem hssToScan = (HostStorageSystem) hostToScan.getHostStorageSystem();
                                try {
                                    hssToScan.rescanVmfs();
                                    Thread.sleep(3000);
                                } catch (Exception e) {
                                    //Rescan failures are ignored.
                                }
                            }
                        }
                    }
                }
            }
        } catch (VmfsAmbiguousMount v) {
            logger.debug("VMWare Datastore creation failed. Error: VMFS volume has multiple extents or multiple copies of VMFS volumes are available. " +
                    "ESX is unable to resolve the extents of a VMFS volume unambiguously. ");
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException("VMFS volume has multiple extents or multiple copies of VMFS volumes are available. " +
                    "ESXi is unable to resolve the extents of a VMFS volume unambiguously. ");
        } catch (HostConfigFault f) {
            logger.debug("VMWare Datastore creation failed. Error: Host Configuration Fault.");
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException("Host Configuration Fault.");
        } catch (RuntimeFault rt) {
            String err = "Error: Runtime Fault. ";
            if (rt.getFaultMessage() != null) {
                err = err + rt.getFaultMessage();
            }
            if (rt.getFaultCause() != null) {
                err = err + rt.getFaultCause();
            }
            logger.debug("VMWare Datastore creation failed. " + err);
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException(err);
        } catch (RemoteException re) {
            logger.debug("VMWare Datastore creation failed. Error: Remote Exception. Check VMWare and Zebi logs for details. ");
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException("Remote Exception. Check VMWare and IntelliFlash logs for details. ");
        } catch (Exception e) {
            String err = " ";
            if (e.getMessage() != null) {
                err = err + e.getMessage();
            }
            logger.debug("VMWare Datastore creation failed. " + err);
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException(err);
        }

        logger.trace("Exiting cloneVMWareSANDatastore() {} to {} ", vmzd.getZfsDatasetPath(), volume.getZfsDataSetName());
        return isHostInCluster;
    }


    /**
     * Creates a VMFS datastore named after the volume on the first available disk whose name
     * contains the LU name. Then it rescans the other cluster hosts and stores the resulting
     * datastore name in vmzd. Returns true when the cluster has more than one host. If no host
     * matches esxServer, it returns without creating anything.
     */
    public boolean createVMWareSANDatastore(Volume volume, VMWareZebiDatastore vmzd) throws Exception {

        logger.trace("Entering createVMWareSANDatastore() {} ", volume.getZfsDataSetName());

        Client wsc = si.getServerConnection().getVimService().getWsc();
        // Creating a VMFS datastore can take longer than the normal read timeout. The longer
        // timeout is set only for this call and is restored in the finally block on every path.
        wsc.setReadTimeout(createSANDatastoreReadTimeoutMillis);
        // The root folder is fetched again so the host search starts from the current inventory.
        rootFolder = si.getRootFolder();

        List<IscsiInitiator> projectIscsiInitiatorList = null;
        List<FcRemoteHbaPort> projectFcInitiatorList = null;
        List<IscsiTarget> projectIscsiTargetList = null;
        List<String> successfulHosts = new ArrayList<>();

        String esxServer = vmzd.getVmwareHost().getEsxServerName();
        VMWareCluster cluster = getVMWareCluster(vmzd);

        ArrayList<HostSystem> hostsToAdd = cluster.getHostsInCluster();
        boolean isHostInCluster = hostsToAdd.size() > 1 ? true : false;

        new VMWareError();
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem", "name"}}, true);
        Project dsProject = vmwareConnectionHelper.findProject(volume.getPoolName(), volume.getProjectName());

        if (null == volume || null == vmzd) {
            throw new ZebiException("Datastore creation failed. Invalid argument (null LUN or datastore) passed to create datastore." , ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        try {
            boolean isProjectIscsiMappedToAll = false;
            if (vmzd.getSanProtocol().equals("iSCSI")) {
                for (ITView iscsiView : dsProject.getDefaultIscsiViews()) {
                    if (iscsiView.getHostGroup().getHostGroupName().equals("All")) {
                        isProjectIscsiMappedToAll = true;
                        break;
                    }
                }
                if (!isProjectIscsiMappedToAll) {
                    projectIscsiInitiatorList = vmwareConnectionHelper.getIscsiInitiatorListWithChapForProject(dsProject);
                }
                // Target IPs are added on the hosts before any rescan, so the rescan can reach the
                // portal that serves the new LUN.
                projectIscsiTargetList = vmwareConnectionHelper.getIscsiTargetListForProject(dsProject);

                //Add new target IP address if missing
                addScsiTargets(vmzd.getServiceIp(), hostsToAdd, esxServer, projectIscsiInitiatorList, projectIscsiTargetList);

            } else if (vmzd.getSanProtocol().equals("FC")) {
                projectFcInitiatorList = vmwareConnectionHelper.getFcRemoteHbaPortListForProject(dsProject);
            }

            for (ManagedEntity host : hosts) {
                if (host instanceof HostSystem) {
                    HostSystem esxHost = (HostSystem) host;
                    if (esxHost.getName().equals(esxServer)) {

                        // Check if the selected esx host supports selected VMFS Version
                        String esxVersion = (String) esxHost.getPropertyByPath("config.product.version");
                        if (esxVersion.charAt(0) == '4' && vmzd.getFileSystemVersion() == 5) {
                            throw new ZebiException("Selected ESXi host does not support VMFS-" + vmzd.getFileSystemVersion());
                        }

                        HostStorageSystem hss = esxHost.getHostStorageSystem();
                        HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();

                        HostHostBusAdapter[] hhbaList = hsdi.getHostBusAdapter();
                        for (HostHostBusAdapter hhba : hhbaList) {
                            String hhbaStatus = hhba.getStatus();
                            if (hhbaStatus.equalsIgnoreCase("online")) {
                                String device = hhba.getDevice();

                                if (vmzd.getSanProtocol().equals("iSCSI")) {
                                    if (hhba instanceof HostInternetScsiHba) {
                                        HostInternetScsiHba hish = (HostInternetScsiHba) hhba;

                                        if (isProjectIscsiMappedToAll || containedInIscsiProjectMapping(hish, projectIscsiInitiatorList)) {
                                            try {
                                                hss.rescanHba(device);
                                                Thread.sleep(4000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }
                                } else if (vmzd.getSanProtocol().equals("FC")) {
                                    if (hhba instanceof HostFibreChannelHba) {
                                        HostFibreChannelHba hfch = (HostFibreChannelHba) hhba;
                                        if (containedInFcProjectMapping(hfch, projectFcInitiatorList)) {
                                            try {
                                                hss.rescanHba(device);
                                                Thread.sleep(4000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            hss.rescanVmfs();
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            //Rescan failures are ignored.
                        }

                        HostDatastoreSystem hds = (HostDatastoreSystem) esxHost.getHostDatastoreSystem();
                        // Passing null asks for disks that are free for a new VMFS datastore
                        // rather than for extending an existing one.
                        HostScsiDisk[] availableDisks = hds.queryAvailableDisksForVmfs(null);

                        if (availableDisks != null && availableDisks.length >= 1) {
                            Datastore datastore = null;
                            for (HostScsiDisk hostScsiDisk : availableDisks) {
                                // Matching is a case-insensitive substring test on the device
                                // name. The first match is used, because the method returns or
                                // throws inside this branch.
                                if (hostScsiDisk != null && hostScsiDisk.deviceName.toLowerCase().contains(volume.getLuName().toLowerCase())) {
                                    VmfsDatastoreOption[] vmfsDatastoreOption = hds.queryVmfsDatastoreCreateOptions(hostScsiDisk.getDevicePath());
                                    // The first offered option is taken. Its spec already carries
                                    // the host's suggested partition layout, and only the name,
                                    // version and partition format are overridden.
                                    VmfsDatastoreCreateSpec vmfsDatastoreCreateSpec = (VmfsDatastoreCreateSpec) (vmfsDatastoreOption[0].getSpec());
                                    vmfsDatastoreCreateSpec.getVmfs().setVolumeName(volume.getName());
                                    // On 5.x and later the requested major version is applied:
                                    // VMFS-3 uses an MBR partition, VMFS-5 and VMFS-6 use GPT. Any
                                    // other version keeps the offered format. On a 4.x host the
                                    // offered spec is used unchanged apart from the name.
                                    if (esxVersion.charAt(0) >= '5') {
                                        vmfsDatastoreCreateSpec.getVmfs().setMajorVersion(vmzd.getFileSystemVersion());
                                        if (vmzd.getFileSystemVersion() == 3) {
                                            vmfsDatastoreCreateSpec.getPartition().setPartitionFormat("mbr");
                                        } else if (vmzd.getFileSystemVersion() == 5) {
                                            vmfsDatastoreCreateSpec.getPartition().setPartitionFormat("gpt");
                                        } else if (vmzd.getFileSystemVersion() == 6) {
                                            vmfsDatastoreCreateSpec.getPartition().setPartitionFormat("gpt");
                                        }
                                    }
                                    datastore = hds.createVmfsDatastore(vmfsDatastoreCreateSpec);
                                    // The host is recorded as soon as the datastore exists, before
                                    // the cluster rescans. A later failure then does not delete a
                                    // volume that already backs a datastore.
                                    successfulHosts.add(getHostName(esxHost));

                                    //Scan all the added hosts in cluster
                                    for (HostSystem hostToScan : hostsToAdd) {
                                        if (!hostToScan.getName().equals(esxServer) && hostToScan.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                                            HostStorageSystem hssToScan = (HostStorageSystem) hostToScan.getHostStorageSystem();
                                            try {
                                                hssToScan.rescanVmfs();
                                                Thread.sleep(3000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }

                                    if (datastore != null) {
                                        logger.debug("Created SAN datastore on vmware: {}", datastore.getName());
                                        // The name the host reports is stored, since it can differ
                                        // from the requested volume name.
                                        vmzd.setName(datastore.getName());
                                        logger.trace("Exiting createVMWareSANDatastore()");
                                        return isHostInCluster;
                                    } else {
                                        throw new ZebiException("Unable to create SAN datastore on vmware.");
                                    }
                                }
                            }
                            // No available disk matched the LU name. The LUN-count limit is
                            // checked first, since it can report a more specific error, before
                            // falling back to the mapping hint.
                            if (datastore == null) {
                                vmwError.checkMaxLunLimit(esxHost, volume, esxVersion, vmwareConnectionHelper);
                                throw new ZebiException("Use IntelliFlash web UI to verify and correct SAN mappings in the project.");
                            }
                        } else {
                            throw new ZebiException("Could not get the required disk to create datastore. Try manually create the volume/LUN.");
                        }
                    }
                }
            }
        } catch (Exception e) {
            String err = VMWareError.getMessageWCause("VMWare Datastore creation failed", VMWareError.getRemedy(e), e);
            logger.error(err, e);
            // The volume is deleted only when no host got a datastore and the error is not an
            // "already exists" fault. An existing datastore may still be using the LUN.
            if (successfulHosts.isEmpty() && !VMWareError.isObjectExists(e)) {
                //If datastore creation failed for all hosts, delete volume.
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException(err, e);
        } finally {
            wsc.setReadTimeout(readTimeoutMillis);
            // The root folder is refreshed on every exit so later searches see the new datastore.
            rootFolder = si.getRootFolder();
        }
        logger.trace("Exiting createVMWareSANDatastore() {} ", volume.getZfsDataSetName());
        return isHostInCluster;
    }



}
