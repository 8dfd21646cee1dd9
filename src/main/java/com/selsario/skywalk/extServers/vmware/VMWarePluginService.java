/*
 * Exposes VMware datastore operations over Flex remoting and ties each vCenter datastore to a
 * local ZFS share or volume. Most methods find the owning vCenter from the datastore's host parent
 * id, open a VMWareConnection through vmwareAccessService with the iSCSI target interfaces, make
 * one call on it, and disconnect in a finally block, turning failures into ZebiException.
 * Provisioning, resizing and cloning change the share or volume first and the vCenter datastore
 * second. Provisioning and deletion poll libzfs once a second until the dataset appears or
 * disappears. Discovery matches vCenter datastores to local datasets by NFS mount point or LU id
 * and stores the result in vmwareAccessService's per-vCenter cache, which the moref, clone and
 * cache lookups read back. Pool add and delete events only mark two cache flags stale, and
 * synchronized checkers rebuild lazily when a flag is set.
 */
package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.extServers.vmware.dto.DatastoreAlarm;
import com.selsario.skywalk.extServers.vmware.dto.VMInfo;
import com.selsario.skywalk.extServers.vmware.dto.VMWareEntity;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareMetricsBase;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareVM;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainer;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.usageReports.UsageReportService;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;
import com.selsario.skywalk.usageReports.dto.UsageReport;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.Extension;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.PlatformConfigFault;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("vmwarePluginService")
@RemotingDestination
public class VMWarePluginService implements IVMWarePluginService {

    /**
     * Alarm name passed to createDatastoreUsageThresholdAlarm when a datastore is provisioned; the
     * description constant holds the same text. deleteUsageAlarm(vmzd) builds its per-datastore
     * name from this prefix, so changing it changes which alarm that method targets.
     */
    private static final String SELSARIO_DS_USAGE_ALARM = "SELSARIO_DS_USAGE_ALARM";

    private static final String SELSARIO_DS_USAGE_ALARM_DESCRIPTION = "SELSARIO_DS_USAGE_ALARM";

    /**
     * Opens every connection, looks up vCenter records by id, and holds the per-vCenter datastore
     * and VM info caches that this service reads and writes.
     */
    @Autowired
    private VMWareAccessService vmwareAccessService;

    @Autowired
    private NetworkService networkService;

    @Logging
    private Logger logger;

    @Autowired
    private UsageReportService usageReportService;

    @Autowired
    private SubProjectService subprojectService;

    @Autowired
    private VolumeService volumeService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private ZebiAnalyticService zas;

    @Autowired
    private PoolService poolService;

    @Autowired
    protected LibZFS libzfs;

    @Autowired
    protected FcService fcService;

    @Autowired
    protected ClusterService clusterService;

    @Autowired
    protected DashboardService dashboardService;

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Datacenter-scoped lookup keyed '<ESX host name>-<datastore name>'; for example, host esx1
     * and datastore ds1 give 'esx1-ds1'. getCurrentDatacenterDatastoresOnZebi replaces the whole
     * reference with a newly built map instead of changing it in place, so a reader holding the
     * old map never sees a half-filled one. It stays null until that method first completes.
     */
    private HashMap<String, VMWareZebiDatastore> zebiDatacenterDatastoreMap = null;

    /**
     * Staleness flag for the per-vCenter datastore cache. It starts true so the first
     * checkAndInitZebiDatastoreMap call rebuilds. The pool listener sets it from the event thread
     * and the synchronized checker clears it after a rebuild; volatile makes the listener's write
     * visible to that checker.
     */
    private volatile boolean zebiDatastoreCacheNeedUpdates = true;

    /**
     * Same contract as the flag above, for the datacenter map that
     * checkAndInitZebiDatacenterDatastoreMap rebuilds.
     */
    private volatile boolean zebiDatacenterDatastoreCacheNeedUpdates = true;

    /**
     * Runs once Spring has injected the fields, so poolService is ready when the listener is
     * registered; 0 is passed as the last argument of addListener.
     */
    @PostInitialize
    public void init() {
        poolService.addListener(PoolEvent.class, new PoolEventListener(), 0);
    }

    @PreDestroy
    public void stop() {
    }

    /**
     * Reacts to pool changes by marking both datastore caches stale instead of rebuilding them
     * here. The vCenter scan then runs lazily on the next checkAndInit call, not on the event
     * thread. ADDED and DELETED are handled the same way; other event types, and events whose
     * source is null, leave both flags untouched.
     */
    protected class PoolEventListener implements ServiceEventListener {
        public void onEvent(PoolEvent event) {
            // The cast assumes a PoolEvent's source is a Pool; the null check below only covers a
            // missing source.
            Pool pool = (Pool) event.getSource();
            if (null == pool) {
                return;
            }
            logger.debug("Received PoolEvent {}.", event);
            switch (event.eventType) {
                case ADDED:
                    zebiDatastoreCacheNeedUpdates = true;
                    zebiDatacenterDatastoreCacheNeedUpdates = true;
                    break;

                case DELETED:
                    zebiDatastoreCacheNeedUpdates = true;
                    zebiDatacenterDatastoreCacheNeedUpdates = true;
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Finds the vCenter that owns the datastore's ESXi host through the host's parent id, connects
     * with the iSCSI target interfaces, and asks the connection whether that host is accessible.
     * Any failure, including a lookup or connect error, becomes a ZebiException rather than false.
     * provisionDatastore then aborts with that error's message instead of its own 'not connected'
     * text.
     */
    private boolean isDatastoreHostAccessible(VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
            con = connect(vmwareServer, ipInterfaceList);
            return con.isHostAccessible(vmzd);
        } catch (Exception e) {
            logger.error("Checking datastore host status failed.", e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Finds the vCenter from vmzd's host parent id, not from currentServer, and returns the text
     * the connection produces for the given pool and project. Any failure while looking up,
     * connecting or querying is rethrown as a ZebiException with the 'Error processing request'
     * prefix.
     */
    @Override
    @RemotingInclude
    @Secured("object#data#read")
    public String isOverwriteEsxHbaChapAndZebiTargetChapSettingsPossible(VMWareZebiDatastore vmzd, String poolName, String projectName, VMWareServer currentServer) {
        VMWareConnection con = null;
        String msg = "";
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
            con = connect(vmwareServer, ipInterfaceList);
            msg = con.isOverwriteEsxHbaChapAndZebiTargetChapSettingsPossible(vmzd, poolName, projectName);
        } catch (Exception e) {
            logger.error("Failed to get esx iscsi hba discovery chap info/IntelliFlash target chap info.", e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }

        return msg;
    }

    /**
     * Method process the client request for provisioning datastore.
     *
     * @param vmzd                             : Virtual machine Zebi datastore object.
     * @param poolName                         : Pool name.
     * @param projectName                      : Project name.
     * @param inheritNFSPropertiesFromProject  : Check if NFS share properties to be promoted from project.
     * @param inheritSANViewSettingsFromProject: Check if SAN volume properties to be promoted from project.
     * @param currentServer                    : Current VMware vCenter server.
     * @param bThinProvisioning                : Check if LUN is thin provisioning.
     * @return result of the datastore creation.
     */
    @Override
    @RemotingInclude
    @Secured("object#data#create")
    public IVCPAPI_V2_0.DatastoreInfoObject provisionDatastore(VMWareZebiDatastore vmzd, String poolName, String projectName,
                                                  boolean inheritNFSPropertiesFromProject, boolean inheritSANViewSettingsFromProject,
                                                  VMWareServer currentServer, boolean bThinProvisioning) {
        // Branches on vmzd.getType(). 'NAS' builds and saves a share and 'SAN' builds and saves a
        // volume; each then waits for the ZFS dataset before creating the vCenter datastore. Any
        // other type matches neither branch and returns the new result object with its fields at
        // their defaults. The local dataset is created before the vCenter side, so if a later step
        // fails the share or volume stays; this method never deletes it.
        logger.trace("Entering provisionDatastore(): {} {}", currentServer.getHostname(), vmzd.getName());
        Share s = null;
        Volume v = null;
        String message = "";
        IVCPAPI_V2_0.DatastoreInfoObject result = new IVCPAPI_V2_0.DatastoreInfoObject();
        int waitsec;
        try {
            if (vmzd.getType().equals("NAS")) {

                try {
                    // Building the share and saving it are in one try, so an exception from either
                    // is rethrown as a ZebiException that keeps only the original message.
                    s = initShare(vmzd, poolName, projectName, inheritNFSPropertiesFromProject);
                    message = subprojectService.saveGeneralPropertiesOfShare(s);
                } catch (Exception e) {
                    logger.error("Failed to create share. ", e);
                    s = null;
                    throw new ZebiException(e.getMessage());
                }

                // saveGeneralPropertiesOfShare reports success with the literal string 'success'.
                // Any other return value is treated as error text and added to the exception
                // message.
                if (!message.equals("success")) {
                    logger.error("Failed to create share. " + message);
                    throw new ZebiException("Failed to create share. " + message);
                }

                // Polls once a second, at most 60 times, until libzfs can open the new dataset,
                // because the save may return before the dataset is visible. The check after the
                // loop runs the test again, so a dataset that appears during the last sleep still
                // counts. For example, if it appears after 5 s the loop stops with waitsec at 5
                // and the check passes.
                for (waitsec = 0; !datasetExists(s.getZfsDataSetName()) && waitsec < 60; waitsec++)
                    Thread.sleep(1000);
                if (!datasetExists(s.getZfsDataSetName())) {
                    logger.error("Failed to create share. Operation timed out. ");
                    throw new ZebiException("Failed to create share. Operation timed out. ");
                }
                // the NFS server check is skipped when HA is supported
                if (!subprojectService.haSupported()) {
                    // Same one-second, 60-attempt wait as above, here for the NFS service, so the
                    // NFS datastore is created only after checkIfNFSEnabled reports true.
                    for (waitsec = 0; !subprojectService.checkIfNFSEnabled() && waitsec < 60; waitsec++)
                        Thread.sleep(1000);
                    if (!subprojectService.checkIfNFSEnabled()) {
                        logger.error("Failed to enable NFS server. Operation timed out. ");
                        throw new ZebiException("Failed to enable NFS server. Operation timed out. ");
                    }
                }

                // For NFS, sanClustered is always false. The status is set to COMMAND_SUCCEED once
                // createVMWareNFSDatastore returns without throwing.
                result = createVMWareNFSDatastore(s, vmzd);
                result.sanClustered = false;
                result.status = ZebiErrorCode.COMMAND_SUCCEED;
            } else if (vmzd.getType().equals("SAN")) {
                // make sure the host is accessible before creating the volume
                if (!isDatastoreHostAccessible(vmzd))
                    throw new ZebiException("The selected ESXi server is not connected. Please check the host status.");
                // The FC adapter check uses currentServer (the vCenter passed in) and the host's
                // ESX server name; requests using any other SAN protocol skip it.
                if (vmzd.getSanProtocol().equals("FC")
                        && !fcAdapterFound(vmzd.getVmwareHost().getEsxServerName(), currentServer)) {
                    throw new ZebiException(
                            "Fibre Channel adapter is not configured for this host. Please configure the FC adapter first and try again.");
                }
                // The reachability and FC checks above both run before the volume is built and
                // saved, so a rejected request leaves nothing behind on the storage side.
                try {
                    v = initVolume(vmzd, inheritSANViewSettingsFromProject, poolName, projectName,
                            bThinProvisioning);
                    volumeService.saveVolume(v);
                } catch (Exception e) {
                    logger.error("Failed to create volume. ", e);
                    v = null;
                    throw new ZebiException(e.getMessage());
                }
                // Same 60-attempt dataset wait as the share path, using the volume's dataset name.
                for (waitsec = 0; !datasetExists(v.getZfsDataSetName()) && waitsec < 60; waitsec++)
                    Thread.sleep(1000);
                if (!datasetExists(v.getZfsDataSetName())) {
                    logger.error("Failed to create volume. Operation timed out. ");
                    throw new ZebiException("Failed to create volume. Operation timed out. ");
                }

                // The boolean from createVMWareSANDatastore becomes sanClustered unchanged; unlike
                // the NAS branch, it can be true.
                result.sanClustered = createVMWareSANDatastore(v, vmzd);
                result.status = ZebiErrorCode.COMMAND_SUCCEED;
            }
        } catch (Exception e) {
            // Every exception is rewrapped with only its message, including ZebiExceptions already
            // built above. The caller still sees text such as 'Failed to create share. Operation
            // timed out. ', but the original stack trace is not attached.
            logger.error("Failed to create datastore. ", e);
            throw new ZebiException(e.getMessage());
        }
        logger.trace("Exiting provisionDatastore(): {} {}", currentServer.getHostname(), vmzd.getName());
        return result;
    }

    /**
     * Finds the share or volume behind the datastore by its ZFS path and saves the new size
     * locally. It then tells vCenter to pick up the change: a refresh for a share, an expansion
     * for a volume. A path that resolves to neither type does nothing and returns normally.
     */
    @Override
    @RemotingInclude
    @Secured("object#data#update")
    public void resizeDatastore(VMWareZebiDatastore vmzd, double newSize, String newSizeMetric) {
        logger.trace("Entering resizeDatastore() {}", vmzd.getZfsDatasetPath());
        Share s = null;
        Volume v = null;
        try {
            SubProject subProject = subprojectService.getSubProject(vmzd.getZfsDatasetPath());

            if (subProject instanceof Share) {

                try {
                    s = (Share) subProject;
                    // A positive size becomes the share quota. Zero or a negative size turns the
                    // quota off instead. For example, newSize 0 with metric 'GB' disables the
                    // quota, and the metric is ignored.
                    if (newSize > 0) {
                        s.setQuotaEnabled(true);
                        s.setQuota(newSize);
                        s.setQuotaMetric(newSizeMetric);
                    } else {
                        s.setQuotaEnabled(false);
                    }

                    // setEdit(true) goes with saving an existing share; initShare sets false when
                    // a share is first created.
                    s.setEdit(true);
                    String message = subprojectService.saveGeneralPropertiesOfShare(s);
                    if (!message.equals("success")) {
                        throw new ZebiException(message);
                    }
                } catch (Exception e) {
                    logger.error("Failed to resize share. ", e);
                    throw new ZebiException(e.getMessage());
                }

                // The vCenter refresh runs only after the save returned 'success', so a rejected
                // resize never reaches vCenter.
                refreshVMWareNFSDatastore(vmzd);

            } else if (subProject instanceof Volume) {

                try {
                    v = (Volume) subProject;
                    // A volume takes the new size directly; there is no branch where zero means
                    // unlimited, as there is for shares.
                    v.setVolSize(newSize);
                    v.setVolSizeUnit(newSizeMetric);
                    v.setEdit(true);
                    volumeService.saveVolume(v);
                } catch (Exception e) {
                    logger.error("Failed to expand volume. ", e);
                    throw new ZebiException(e.getMessage());
                }

                // The thin-provisioning flag is read from the saved volume, not from the request,
                // so the expansion follows how the volume was set up.
                expandVMWareSANDatastore(vmzd, v.getThinProvisioning());

            }
        } catch (Exception e) {
            logger.error("Failed to resize datastore. ", e);
            // Everything is wrapped here, including the ZebiExceptions thrown above. A rejected
            // quota therefore reaches the caller as 'Error processing request. Message: <text>'.
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        }

        logger.trace("Exiting resizeDatastore() {}", vmzd.getZfsDatasetPath());
    }

    /**
     * Builds an unsaved Volume from the datastore request. The same size and unit go into both the
     * allocated size and the volume size, the protocol is vmzd's SAN protocol, and every property
     * override starts off. Views are copied from the project only when inheritance is requested;
     * otherwise the view list stays null. initVolumeWithPurpose then applies purpose-specific
     * block size, cache, dedup and override settings on top of these defaults.
     */
    private Volume initVolume(VMWareZebiDatastore vmzd, boolean inheritSANViewSettingsFromProject, String poolName, String projectName, boolean bThinProvisioning) {
        logger.trace("Entering initVolume() {}", vmzd.getName());
        List<ITView> viewsToBeSetOnVolume = null;
        if (inheritSANViewSettingsFromProject) {
            viewsToBeSetOnVolume = ProjectServiceHelper.fetchDefaultViewsFromProject(poolName, projectName,
                    vmzd.getSanProtocol(), projectService);
        }
        Volume v = new Volume();
        v.setName(vmzd.getName());
        v.setPoolName(poolName);
        v.setProjectName(projectName);
        v.setLocalDataset(true);
        v.setAllocatedSizeUnit(vmzd.getSizeMetric());
        v.setAllocatedSize(vmzd.getSize());
        v.setVolSize(vmzd.getSize());
        v.setVolSizeUnit(vmzd.getSizeMetric());
        v.setEdit(false);
        v.setProtocol(vmzd.getSanProtocol());
        v.setViewList(viewsToBeSetOnVolume);
        v.setOverrideCopies(false);
        v.setOverrideReadonly(false);
        v.setOverrideLogbias(false);
        v.setOverrideSync(false);
        // Default block size. initVolumeWithPurpose replaces it for most named purposes and keeps
        // it for unrecognised ones.
        v.setBlockSize("32KB");
        v.setThinProvisioning(bThinProvisioning);
        v.setOverrideViews(false);
        v.setOverrideCompression(false);
        v.setOverrideDedup(false);
        v.setOverridePrimaryCache(false);
        v.setOverrideSecondaryCache(false);
        v = initVolumeWithPurpose(vmzd.getPurpose(), v);
        logger.trace("Exiting initVolume() {}", vmzd.getName());
        return v;
    }

    /**
     * Creates the VMFS datastore on the vCenter that owns vmzd's host and returns the connection's
     * boolean unchanged. The usage alarm is attempted afterwards, and a ZebiException from it is
     * only logged, so the datastore still counts as created when the alarm fails. A ZebiException
     * from the creation itself is rethrown as is, keeping its message; any other exception is
     * wrapped with the 'Error processing request' prefix.
     */
    private boolean createVMWareSANDatastore(Volume v, VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        boolean isSanAndCluster = false;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
            con = connect(vmwareServer, ipInterfaceList);
            isSanAndCluster = con.createVMWareSANDatastore(v, vmzd);
            try {
                con.createDatastoreUsageThresholdAlarm(vmzd, SELSARIO_DS_USAGE_ALARM, SELSARIO_DS_USAGE_ALARM_DESCRIPTION);
            } catch (ZebiException e) {
                logger.error("Can't create alarm on SAN datastore {}.", vmzd.getName());
            }
        } catch (ZebiException zex) {
            logger.error("Create vmware san datastore failed. zebiException:", zex);
            throw zex;
        } catch (Exception e) {
            logger.error("Create vmware SAN datastore failed.", e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }

        return isSanAndCluster;
    }

    /**
     * Same connection pattern as createVMWareSANDatastore, but for a cloned volume, and no usage
     * alarm is created. Failures other than ZebiException are wrapped with the prefix ' Error: '
     * instead of the longer prefix used elsewhere.
     */
    private boolean cloneVMWareSANDatastore(Volume v, VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        boolean isSanAndCluster = false;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
            con = connect(vmwareServer, ipInterfaceList);
            isSanAndCluster = con.cloneVMWareSANDatastore(v, vmzd);
        } catch (ZebiException zex) {
            logger.error("Clone vmware SAN datastore failed. zebiException:", zex);
            throw zex;
        } catch (Exception e) {
            logger.error("Clone vmware SAN datastore failed.", e);
            throw new ZebiException(" Error: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }

        return isSanAndCluster;
    }

    /**
     * Asks the vCenter to grow the VMFS datastore after its volume was enlarged. thinProvisioning
     * is passed on as the boxed Boolean taken from the volume.
     */
    private void expandVMWareSANDatastore(VMWareZebiDatastore vmzd, Boolean thinProvisioning) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
            con = connect(vmwareServer, ipInterfaceList);
            con.expandVMWareSANDatastore(vmzd, thinProvisioning);
        } catch (Exception e) {
            logger.error("Expand vmware SAN datastore failed.", e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }
    /**
     * Order matters here. The VMs on the datastore are powered off first, and a failure there
     * throws before any snapshot is touched. The clones of later snapshots are listed before the
     * rollback call, so the list reflects the state before the rollback. After a fixed 3-second
     * pause the datastore is refreshed and those clones' datastores are removed; failures in that
     * last step are only logged.
     */
    @Override
    @RemotingInclude
    @Secured("object#data#update")
    public void rollbackToDatastoreSnapshot(VMWareZebiDatastore vz) {
        logger.trace("Entering rollbackToDatastoreSnapshot() {}", vz.getZfsDatasetPath());
        powerOffAllVMs(vz);
        List<String> cloneList = snapshotService.getAllClonesFromLaterSnapshots(vz);
        snapshotService.rollbackToDatastoreSnapshot(vz);
        try {
            // An interrupt during this pause is swallowed, and the refresh and clone cleanup still
            // run.
            Thread.sleep(3000);
        } catch (Exception e) {
        }
        RefreshDatastoreAndUnmountInactiveClones(vz, cloneList);
        logger.trace("Exiting rollbackToDatastoreSnapshot() {}", vz.getZfsDatasetPath());
    }


    /**
     * Matches each clone dataset path to the cached datastore entry with the same ZFS path on this
     * vCenter, taking the first match and skipping paths with no cached entry. It then refreshes
     * the rolled-back datastore and deletes the matched clone datastores in one batch. Errors are
     * logged and not rethrown, so rollbackToDatastoreSnapshot still returns normally if this
     * cleanup fails.
     */
    private void RefreshDatastoreAndUnmountInactiveClones(VMWareZebiDatastore vmzd, List<String> cloneList) {
        ArrayList<VMWareZebiDatastore> vmzdList = new ArrayList<>();
        long vmwareServerId = vmzd.getVmwareHost().getParentId();
        VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
        for (String clonePath : cloneList) {

            // The cache map is keyed by vCenter hostname. The inner scan runs once per clone path,
            // so the work grows with the number of clones times the number of cached datastores.
            for (VMWareZebiDatastore vz : vmwareAccessService.getZebiDatastoresOnVMWareMap().get(vmwareServer.getHostname())) {
                if (vz.getZfsDatasetPath().equals(clonePath)) {
                    vmzdList.add(vz);
                    break;
                }
            }
        }

        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            con = connect(vmwareServer, ipInterfaceList);
            con.refreshVMWareDatastore(vmzd);
            con.batchDeleteDatastores(vmzdList);
        } catch (Exception e) {
            logger.error("Error occurred when unmounting clones of " + vmzd.getName() + " . ", e);
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Powers off every VM on the datastore through its owning vCenter. A failure here is rethrown,
     * which stops a rollback before any snapshot change.
     */
    private void powerOffAllVMs(VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
            con = connect(vmwareServer, ipInterfaceList);
            con.powerOffAllVMs(vmzd);
        } catch (Exception e) {
            logger.error("Error occurred when powering off all virtual machines in datastore " + vmzd.getName() + " . ",
                    e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Mounts the share as an NFS datastore on vmzd's vCenter and returns the connection's result
     * object. The usage alarm is created only when that result's status is COMMAND_SUCCEED. Unlike
     * the SAN path, an alarm failure here is not caught locally, so it fails the whole call.
     * PlatformConfigFault is caught first so that its text field, rather than getMessage(),
     * becomes the error message; a ZebiException passes through unchanged.
     */
    private IVCPAPI_V2_0.DatastoreInfoObject createVMWareNFSDatastore(Share s, VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        IVCPAPI_V2_0.DatastoreInfoObject result = new IVCPAPI_V2_0.DatastoreInfoObject();
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
            con = connect(vmwareServer, ipInterfaceList);
            result = con.createVMWareNFSDatastore(s, vmzd);
            if (ZebiErrorCode.COMMAND_SUCCEED.equals(result.status)) {
                con.createDatastoreUsageThresholdAlarm(vmzd, SELSARIO_DS_USAGE_ALARM, SELSARIO_DS_USAGE_ALARM_DESCRIPTION);
            }
            return result;
        } catch (PlatformConfigFault fault) {
            logger.error("Create vmware nfs datastore failed.", fault);
            throw new ZebiException("Error processing request. Message: " + fault.text);
        } catch (ZebiException zex) {
            logger.error("Create vmware nfs datastore failed. zebiException:", zex);
            throw zex;
        } catch (Exception e) {
            logger.error("Create vmware nfs datastore failed.", e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Builds an unsaved Share for a new NFS datastore. NFS is on and SMB off, a quota is set only
     * when the requested size is positive, the mount point is '/export/<project>/<name>', and the
     * ACL is a single Everyone allow entry. For example, project 'proj' and datastore 'ds1' give
     * the mount point '/export/proj/ds1'. The purpose is first set to 'Virtualization';
     * initShareWithPurpose then replaces it with the request's purpose, together with the cache
     * and atime settings.
     */
    private Share initShare(VMWareZebiDatastore vmzd, String poolName, String projectName,
                            boolean inheritNFSPropertiesFromProject) {
        logger.trace("Entering initShare() {}", vmzd.getName());
        Share s = new Share();
        if (vmzd.getSize() > 0) {
            s.setQuotaEnabled(true);
            s.setQuota(vmzd.getSize());
            s.setQuotaMetric(vmzd.getSizeMetric());
        } else {
            s.setQuotaEnabled(false);
        }
        s.setEdit(false);
        s.setSharenfs("on");
        s.setOverrideSharenfs(true);

        ArrayList<NetworkACL> aclList = new ArrayList<>();
        if (!inheritNFSPropertiesFromProject) {
            // Each comma-separated host becomes one read-write NFS ACL entry with '@' in front;
            // for example, 'hostA,hostB' gives '@hostA' and '@hostB'. The pieces are not trimmed,
            // so a space after a comma stays in the value.
            String[] sharedHostsArray = vmzd.getSharedHosts().split(",");
            for (String host : sharedHostsArray) {
                NetworkACL nAcl = new NetworkACL();
                nAcl.setAccessMode("Read-Write");
                nAcl.setIP("@" + host);
                nAcl.setShareType("NFS");
                aclList.add(nAcl);
            }
            s.setNfsNetworkACLList(aclList);
        } else {
            // With inheritance, the project's NFS ACL entries are added to a new list, so the
            // share does not hold the project's own list object.
            Project p = projectService.findProject(poolName, projectName);
            aclList.addAll(p.getNfsNetworkACLList());
            s.setNfsNetworkACLList(aclList);
        }

        s.setSharesmb("off");
        s.setOverrideSharesmb(true);
        s.setStoreNFSCIFSSharingProps(true);
        s.setOverrideAclInherit(false);
        s.setOverrideRecordSize(false);
        s.setNbmand("off");
        // initShareWithPurpose sets atime in every branch, so this value is always replaced.
        s.setAtime("on");
        ArrayList<UserACL> userAclList = new ArrayList<UserACL>();
        UserACL everyoneAllow = new UserACL();
        // The same Everyone entry, with the same value and inheritance flag, is built again for
        // cloned shares in cloneVMWareDatastoreSnapshot. Change both places together.
        everyoneAllow.setAclVal(2032127);
        everyoneAllow.setAclType("Everyone");
        everyoneAllow.setAclMode("Allow");
        everyoneAllow.setAclInheritanceFlag("Both");
        userAclList.add(everyoneAllow);

        s.setAclList(userAclList);
        s.setName(vmzd.getName());
        s.setPoolName(poolName);
        s.setProjectName(projectName);
        s.setMountPoint("/export/" + projectName + "/" + vmzd.getName());
        s.setPurpose("Virtualization");
        s.setAutohomeFlag(false);
        s.setOverrideCompression(false);
        s.setLocalDataset(true);
        s.setReservationEnabled(false);
        s.setOverrideDedup(false);
        s.setOverrideCopies(false);
        s.setOverridePrimaryCache(false);
        s.setOverrideSecondaryCache(false);
        s.setOverrideReadonly(false);
        s.setOverrideLogbias(false);
        s.setOverrideSync(false);
        // Checks if nfs_v4_kerberos_share is selected to create a datastore
        if (vmzd.getNfsV4Kerberos()) {
            // This method only ever switches Kerberos on. When the flag is false, krbStatus is
            // never set here, so the share keeps whatever value it was constructed with.
            s.setKrbStatus(true);
        }

        s = initShareWithPurpose(vmzd.getPurpose(), s);
        logger.trace("Exiting initShare() {}", vmzd.getName());
        return s;
    }

    /**
     * Asks vmzd's vCenter to refresh the datastore, so that a resized share's new quota is picked
     * up after resizeDatastore saves it.
     */
    private void refreshVMWareNFSDatastore(VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
            con = connect(vmwareServer, ipInterfaceList);

            con.refreshVMWareDatastore(vmzd);
        } catch (Exception e) {
            logger.error("Refresh vmware nfs datastore failed.", e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Returns true when libzfs can open the path, and disposes the handle at once so the repeated
     * polling during provisioning and deletion does not keep ZFS objects open. A ZFSException,
     * such as for a missing path, counts as false. That is why this method can serve as the test
     * in the dataset wait loops.
     */
    @Override
    @RemotingInclude
    public boolean datasetExists(String datasetPath) {
        boolean exists = false;
        try {
            ZFSObject zfsObject = libzfs.open(datasetPath);
            if (null != zfsObject) {
                exists = true;
                zfsObject.dispose();
            }
        } catch (ZFSException e) {
            // do nothing
        }
        return exists;
    }

    /**
     * Removes only the datastore from vCenter; the share or volume behind it stays and is deleted
     * separately through deleteShareOrVolume. A ZebiException is rethrown unchanged; other
     * failures are wrapped.
     */
    @Override
    @RemotingInclude
    @Secured("object#data#delete")
    public void deleteVMWareDatastore(VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);

            con = connect(vmwareServer, ipInterfaceList);

            con.deleteVMWareDatastore(vmzd);
        } catch (ZebiException ze) {
            logger.error("Delete vmware datastore failed.", ze);
            throw ze;
        } catch (Exception e) {
            logger.error("Delete vmware datastore failed.", e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Deletes the share or volume at the ZFS path, then waits up to 300 one-second polls (about
     * five minutes) for the dataset to disappear. That is five times the 60-second wait used when
     * creating one. A path that resolves to neither a share nor a volume returns without doing
     * anything. Both a timeout and any service error are rethrown with the path in the message.
     */
    @Override
    @RemotingInclude
    @Secured("path#data#delete")
    public void deleteShareOrVolume(String path) {
        logger.trace("Entering deleteShareOrVolume() {}", path);

        int waitsec;
        try {
            SubProject subProject = subprojectService.getSubProject(path);
            if (subProject instanceof Share) {

                Share s = (Share) subProject;
                subprojectService.deleteShare(s);

                // The loop condition is the reverse of the one used in provisioning: it keeps
                // waiting while the dataset still exists.
                for (waitsec = 0; datasetExists(s.getZfsDataSetName()) && waitsec < 300; waitsec++)
                    Thread.sleep(1000);
                if (datasetExists(s.getZfsDataSetName())) {
                    logger.error("Error: Operation timed out. ");
                    throw new ZebiException("Error: Operation timed out. ");
                }

            } else if (subProject instanceof Volume) {

                Volume v = (Volume) subProject;
                volumeService.deleteVolume(v);

                for (waitsec = 0; datasetExists(v.getZfsDataSetName()) && waitsec < 300; waitsec++)
                    Thread.sleep(1000);
                if (datasetExists(v.getZfsDataSetName())) {
                    logger.error("Error: Operation timed out. ");
                    throw new ZebiException("Error: Operation timed out. ");
                }

            }
        } catch (Exception e) {
            logger.error("Failed to delete the share or volume at " + path + " . ", e);
            throw new ZebiException("Failed to delete the share or volume at " + path + " . " + e.getMessage());
        }
        logger.trace("Exiting deleteShareOrVolume() {}", path);
    }

    /**
     * Clones a snapshot of the datastore's share or volume on the storage side, then presents the
     * clone to vCenter. The clone path is pool/container/project/cloneName, taken from the source
     * subproject. For example, pool 'p1', container 'Local', project 'proj' and clone 'c1' give
     * 'p1/Local/proj/c1'. A share clone gets NFS-only sharing and an NFS datastore; a volume clone
     * gets a SAN datastore. The returned boolean comes from the SAN clone and stays false for
     * shares.
     */
    @Override
    @RemotingInclude
    @Secured("object#data#create")
    public boolean cloneVMWareDatastoreSnapshot(VMWareZebiDatastore vz, String snapshotName, String cloneName, boolean isReadonlyClone, boolean isCloneFromShareSettings) {
        logger.trace("Entering cloneVMWareDatastoreSnapshot() {} {}", vz.getZfsDatasetPath(), snapshotName);
        boolean isSanAndCluster = false;
        String clonePath = "";

        SubProject clone = null;
        try {
            SubProject subProject = subprojectService.getSubProject(vz.getZfsDatasetPath());
            // The snapshot name, clone name and read-only flag reach cloneShareSnapshot as
            // properties set on the source subproject object.
            subProject.setManualSnapshotName(snapshotName);
            subProject.setCloneName(cloneName);
            subProject.setReadonlyClone(isReadonlyClone);

            // The clone-from-share-settings option is set only for shares; for volumes the
            // parameter is not applied.
            if (subProject instanceof Share) {
                subProject.setCloneFromShareSettings(isCloneFromShareSettings);
            }

            clonePath = subProject.getPoolName() + "/" + subProject.getContainerName() + "/"
                    + subProject.getProjectName() + "/" + cloneName;

            // Only the string 'success' counts as success; any other result aborts before the
            // clone is looked up.
            String message = snapshotService.cloneShareSnapshot(subProject, true);
            if (!message.equals("success")) {
                logger.error("Failed to clone snapshot for datastore " + vz.getName() + " at " + clonePath
                        + ". Check Zebi configuration.");
                throw new ZebiException("Failed to clone snapshot for datastore " + vz.getName() + " at " + clonePath
                        + " on IntelliFlash.");
            }

            clone = subprojectService.getSubProject(clonePath);
            if (clone instanceof Share) {

                Share clonedShare = (Share) clone;
                // The cloned share's settings follow initShare: read-only as requested through an
                // explicit override, NFS on, SMB off, and the same Everyone ACL.
                clonedShare.setEdit(false);
                clonedShare.setOverrideReadonly(true);
                if (isReadonlyClone) {
                    clonedShare.setReadonly("on");
                } else {
                    clonedShare.setReadonly("off");
                }
                clonedShare.setSharenfs("on");
                clonedShare.setOverrideSharenfs(true);

                clonedShare.setSharesmb("off");
                clonedShare.setOverrideSharesmb(true);
                clonedShare.setStoreNFSCIFSSharingProps(true);

                ArrayList<UserACL> userAclList = new ArrayList<UserACL>();
                UserACL everyoneAllow = new UserACL();
                everyoneAllow.setAclVal(2032127);
                everyoneAllow.setAclType("Everyone");
                everyoneAllow.setAclMode("Allow");
                everyoneAllow.setAclInheritanceFlag("Both");
                userAclList.add(everyoneAllow);
                clonedShare.setAclList(userAclList);

                clonedShare.setPurpose("Virtualization");
                clonedShare.setAutohomeFlag(false);

                // Each save stores one group of properties, in this order: read-only, CIFS, NFS,
                // then user ACLs. Their return values are not inspected here; only an exception
                // from one of them stops the clone.
                subprojectService.saveReadonlyPropertiesOfShare(clonedShare);
                subprojectService.saveCIFSPropertiesOfShare(clonedShare);
                subprojectService.saveNFSPropertiesOfShare(clonedShare);
                subprojectService.saveUserAclsOfShare(clonedShare);

                // The source datastore vz is passed together with the cloned share, so the host
                // and vCenter come from the source. The returned result is not read, so for NFS
                // the clone's outcome shows only as the absence of an exception.
                createVMWareNFSDatastore(clonedShare, vz);

            } else if (clone instanceof Volume) {

                Volume clonedVolume = (Volume) clone;

                isSanAndCluster = cloneVMWareSANDatastore(clonedVolume, vz);

            }

        } catch (Exception e) {
            logger.error("Failed to create datastore. ", e);
            // Every failure reaches the caller as a ZebiException that keeps only the original
            // message, including the case where the clone returned something other than 'success'.
            throw new ZebiException(e.getMessage());
        }

        logger.trace("Exiting cloneVMWareDatastoreSnapshot() {} {}", vz.getZfsDatasetPath(), snapshotName);

        return isSanAndCluster;
    }

    /**
     * Returns the last half hour of performance samples for a VMware entity, as one metrics object
     * per timestamp. The list is empty, never null, when no pool is configured, the entity is
     * null, the analytics call throws, nothing comes back, or the result list is empty. A vCenter
     * server is queried with a null entity name, any other entity by its own name, and 30 is
     * passed as the last argument to getSeedDataForGraphing.
     */
    @Override
    @RemotingInclude
    public <T extends VMWareEntity> List<? extends VMWareMetricsBase> getLastHalfHourData(T t) {
        List<VMWareMetricsBase> totals = new ArrayList<VMWareMetricsBase>();
        if (dashboardService.findPools().isEmpty()) {
            logger.info("Can't retrieve analytic data for {}, no pool is configured.", t != null ? t.getEntityName() : null);
            return totals;
        }
        if (t != null) {
            MultiTimestampResultContainer mtrc = null;
            try {
                // This compares getClass() for equality rather than using instanceof, so a
                // subclass of VMWareServer takes the per-name branch.
                if (t.getClass() == VMWareServer.class) {
                    mtrc = zas.getSeedDataForGraphing(t.getAnalyticId(), null, 30);
                } else {
                    mtrc = zas.getSeedDataForGraphing(t.getAnalyticId(), t.getEntityName(), 30);
                }
            } catch (Exception ex) {
                logger.error("Unable to fetch analytics seed data for {}.", t.getEntityName());
                return totals;
            }
            if (mtrc != null) {
                long[] timestamps = mtrc.getTimestamps();
                List<MultiTimestampResult> resultList = mtrc.getResultList();
                if (resultList.size() < 1) {
                    logger.error("No data found for {}.", t.getEntityName());
                    return totals;
                }
                MultiTimestampResult mtr = resultList.get(0);

                // Index i picks the same sample from every metric array of the first result, so
                // those arrays must be at least as long as timestamps. For example, with three
                // timestamps, readMBps[0] to readMBps[2] pair with them in order. t.update builds
                // the entity-specific metrics object that is collected.
                for (int i = 0; i < timestamps.length; i++) {
                    long timestamp = timestamps[i];
                    double readMBps = mtr.getReadMBps()[i];
                    double writeMBps = mtr.getWriteMBps()[i];
                    double readOps = mtr.getReadOps()[i];
                    double writeOps = mtr.getWriteOps()[i];
                    double readLatency = mtr.getReadLatency()[i];
                    double writeLatency = mtr.getWriteLatency()[i];
                    totals.add(t.update(timestamp, readMBps, writeMBps, readOps, writeOps, readLatency, writeLatency));
                }
                return totals;
            } else {
                logger.error("Statistics for {} is empty.", t.getEntityName());
            }
        } else {
            logger.error("VMware Entity is null.");
        }
        return totals;
    }

    /**
     * Lists the VMs on a datastore. The pool name is the first '/' segment of the subproject, for
     * example 'p1' from 'p1/proj/ds1'. The list is empty when the dataset no longer exists. For
     * NAS, a cached VM is kept when its 'vmName/esxServer' key is among the datastore's VM names
     * and its host is one of the cluster hosts, and live NFS analytics are then attached. For SAN,
     * only names and hosts are returned, without metrics.
     */
    @Override
    @RemotingInclude
    @Secured("object#data#read")
    public List<VMWareVM> getVMStats(VMWareZebiDatastore vz) {
        String[] tokens = vz.getSubproject().split("/");
        String poolName = tokens[0];
        logger.trace("Entering getVMStats() {}", vz.getZfsDatasetPath());
        String[] clusterHosts = vz.getClusterHosts().split(",");
        List<VMWareVM> vmStatList = new ArrayList<>();

        if (!datasetExists(vz.getZfsDatasetPath())) {
            return vmStatList;
        }

        if ("NAS".equals(vz.getType())) {
            List<SingleTimestampResult> analyticsResults = new ArrayList<>();
            try {
                // Live analytics for all NFS VMs are fetched in one call and filtered below. A
                // failure here aborts the whole listing with an exception rather than returning
                // the VMs without metrics.
                analyticsResults = zas.getLiveAnalyticsForVMNFSVMs();
            } catch (Exception e) {
                logger.error("Unable to fetch vm analytics {}", e);
                throw new ZebiException("Unable to fetch vm analytics.");
            }
            HashMap<String, VMWareVM> requiredData = new HashMap<>();

            List<VMInfo> vmInfoCache = vmwareAccessService.getVMInfoList();
            for (VMInfo vm : vmInfoCache) {
                if (vz.getVmNames().contains(vm.getVmName() + "/" + vm.getEsxServer())) {

                    vm.setPoolName(poolName);
                    for (String esxServer : clusterHosts) {

                        if (esxServer.equals(vm.getEsxServer())) {
                            // The key is '<datastore>_<vm>', so a VM name found on two ESX hosts
                            // of the cluster shares one entry, and the later match sets its ESX
                            // server.
                            String uniqueKey = vz.getName() + "_" + vm.getVmName();
                            VMWareVM vmStat = requiredData.get(uniqueKey);
                            if (vmStat == null) {
                                vmStat = new VMWareVM();
                                requiredData.put(uniqueKey, vmStat);
                            }
                            vmStat.setName(vm.getVmName());
                            vmStat.setEsxServer(esxServer);
                            vm.setZebiPoolName(vz.getPoolName());
                            vmStat.setVminfo(vm);
                            break;
                        }
                    }

                }
            }
            if (analyticsResults.size() > 0) {
                analyticsResults.forEach(analyticsResult -> {

                     UserDataAnalyticsEntity udae = analyticsResult.getEntity();
                     String vmKey = udae.getVmFilter();
                     double readMBps = analyticsResult.getReadMBps();
                     double writeMBps = analyticsResult.getWriteMBps();
                     double readOps = analyticsResult.getReadOps();
                     double writeOps = analyticsResult.getWriteOps();
                     double readLatency = analyticsResult.getReadLatency();
                     double writeLatency = analyticsResult.getWriteLatency();


                    // Only analytics entries whose VM filter has at least three '/' parts are
                    // used. Part 2 is the VM name, and part 1 must equal that entry's ESX server.
                    // For example, the filter 'a/esx1/vm1' updates the entry keyed
                    // '<datastore>_vm1' only if that entry is on esx1. Each metric is rounded by
                    // DataCollector.roundDecimal before it is stored.
                    String[] components = vmKey.split("/");
                    if (components.length >= 3) {
                        String vmName = components[2];
                        String uniqueKey = vz.getName() + "_" + vmName;
                        VMWareVM vmStat = requiredData.get(uniqueKey);
                        if (vmStat != null) {
                            if (vmStat.getEsxServer().equals(components[1])) {
                                vmStat.metrics.setReadOps(DataCollector.roundDecimal(readOps));
                                vmStat.metrics.setWriteOps(DataCollector.roundDecimal(writeOps));
                                vmStat.metrics.setWriteMBps(DataCollector.roundDecimal(writeMBps));
                                vmStat.metrics.setReadMBps(DataCollector.roundDecimal(readMBps));
                                vmStat.metrics.setReadLatency(DataCollector.roundDecimal(readLatency));
                                vmStat.metrics.setWriteLatency(DataCollector.roundDecimal(writeLatency));
                            }
                        }
                    }
                });
            }

            // A VM with no matching analytics entry is still returned, with its metrics left at
            // their defaults.
            vmStatList.addAll(requiredData.values());

        } else {
            // Each SAN VM name must contain a '/'. The part before the first '/' becomes the VM
            // name and the rest becomes the ESX server; for example, 'vm1/esx1' gives vm1 on esx1.
            for (String vmName : vz.getVmNames()) {
                VMWareVM vmStat = new VMWareVM();
                vmStat.setName(vmName.substring(0, vmName.indexOf("/")));
                vmStat.setEsxServer(vmName.substring(vmName.indexOf("/") + 1));
                vmStatList.add(vmStat);
            }

        }
        logger.trace("Exiting getVMStats() {}", vz.getZfsDatasetPath());
        return vmStatList;
    }

    @Override
    @RemotingInclude
    public String getEsxHostNameFromMoref(String selectedObjType, String selectedObjValue,
                                          VMWareServer currentServer) {
        HostSystem host = mapMorefToHostSystem(selectedObjType, selectedObjValue, currentServer);
        try {
            // The return value is computed before the finally block runs, so the name is read
            // while the connection is still logged in.
            return host.getName();
        } finally {
            // A found host comes with its connection still open, for reading its name.
            host.getServerConnection().logout();
        }
    }

    /**
     * Returns the latest single-sample metrics for an entity, using the same
     * server-versus-named-entity split as getLastHalfHourData. When the entity is null, the fetch
     * throws, or the container is null or empty, it returns an empty VMWareMetricsBase instead of
     * null, so callers always get an object.
     */
    @Override
    @RemotingInclude
    public <E extends VMWareEntity> VMWareMetricsBase getLatestPerformance(E e) {
        if (e != null) {
            SingleTimestampResultContainer strc = null;
            try {
                if (e.getClass() == VMWareServer.class) {
                    strc = zas.getLiveDataForGraphing(e.getAnalyticId(), null);
                } else {
                    strc = zas.getLiveDataForGraphing(e.getAnalyticId(), e.getEntityName());
                }
            } catch (Exception ex) {
                logger.error("Unable to fetch analytics data for: {}", e.getEntityName());
                return new VMWareMetricsBase();
            }
            if (strc != null) {
                long timestamp = strc.getTimestamp();
                List<SingleTimestampResult> resultList = strc.getResult();
                if (resultList.size() < 1) {
                    logger.error("No data found for entity: {}", e.getEntityName());
                    return new VMWareMetricsBase();
                }
                // Only the first result is used, and its timestamp comes from the container rather
                // than from the result.
                SingleTimestampResult str = resultList.get(0);
                double readMBps = str.getReadMBps();
                double writeMBps = str.getWriteMBps();
                double readOps = str.getReadOps();
                double writeOps = str.getWriteOps();
                double readLatency = str.getReadLatency();
                double writeLatency = str.getWriteLatency();
                return e.update(timestamp, readMBps, writeMBps, readOps, writeOps, readLatency, writeLatency);

            }
        }
        return new VMWareMetricsBase();
    }

    /**
     * Rebuilds the datastore cache for currentServer only when startup or a pool event marked it
     * stale. The flag is cleared after the rebuild returns, so if getCurrentDatastoresOnZebi
     * throws, the flag stays true and the next call tries again. synchronized stops two callers
     * from rebuilding at the same time.
     */
    private synchronized void checkAndInitZebiDatastoreMap(VMWareServer currentServer) {
        if (zebiDatastoreCacheNeedUpdates) {
            getCurrentDatastoresOnZebi(currentServer);
            zebiDatastoreCacheNeedUpdates = false;
        }
    }

    /**
     * Same lazy rebuild for the deprecated datacenter map, for one datacenter name per rebuild.
     */
    @Deprecated
    private synchronized void checkAndInitZebiDatacenterDatastoreMap(String datacenterName, VMWareServer currentServer) {
        if (zebiDatacenterDatastoreCacheNeedUpdates) {
            getCurrentDatacenterDatastoresOnZebi(datacenterName, currentServer);
            zebiDatacenterDatastoreCacheNeedUpdates = false;
        }
    }

    /**
     * Asks the given vCenter whether the named ESX host has a Fibre Channel adapter. A null server
     * returns false without connecting. Lookup failures are thrown rather than treated as false.
     */
    private boolean fcAdapterFound(String esxServer, VMWareServer currentServer) {
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
        boolean found = false;
        if (currentServer != null) {
            VMWareConnection con = null;
            try {

                con = connect(currentServer, ipInterfaceList);
                found = con.findHostFCAdapter(esxServer);
            } catch (Exception e) {
                logger.error("Failed to retrieve host Fibre Channel HBA information. ", e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }
        return found;
    }

    /**
     * True when fcService lists at least one FC HBA port; an empty port list means false.
     */
    @Override
    @RemotingInclude
    public boolean isFCSupportedOnZebi() {
        return fcService.getFcHbaPortList(false).size() > 0;
    }

    /**
     * Returns the ESX hosts the vCenter reports, with details when includeDetails is set. A null
     * server gives an empty list, and any connection error is thrown.
     */
    @Override
    @RemotingInclude
    public List<VMWareHost> getESXServers(VMWareServer currentServer, boolean includeDetails) {
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
        List<VMWareHost> esxHostList = new ArrayList<>();

        vmwareAccessService.checkFalsePassword(currentServer);
        if (currentServer != null) {
            VMWareConnection con = null;
            try {

                con = connect(currentServer, ipInterfaceList);

                List<VMWareHost> hosts = con.getESXHosts(currentServer.getId(), includeDetails);
                esxHostList.addAll(hosts);
            } catch (Exception e) {
                logger.error("Unable to get ESX servers.", e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }
        return esxHostList;

    }

    /**
     * Saves ESX host settings through the vCenter connection; a null server makes this a silent
     * no-op. Errors are rethrown with only their message, without the 'Error processing request'
     * prefix.
     */
    @Override
    @RemotingInclude
    public void saveEsxSettings(VMWareServer currentServer, VMWareHost newEsxServer) {
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
        if (currentServer != null) {
            VMWareConnection con = null;
            vmwareAccessService.checkFalsePassword(currentServer);
            try {
                con = connect(currentServer, ipInterfaceList);

                con.saveEsxSettings(newEsxServer);
            } catch (Exception e) {
                logger.error("Unable to save ESX server settings. ", e);
                throw new ZebiException(e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }
    }

    /**
     * Returns the host settings read through the connection, or null when currentServer is null.
     */
    @Override
    @RemotingInclude
    public VMWareHost getEsxSettings(VMWareServer currentServer, VMWareHost esxServer) {
        VMWareHost host = null;
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
        if (currentServer != null) {
            vmwareAccessService.checkFalsePassword(currentServer);
            VMWareConnection con = null;
            try {

                con = connect(currentServer, ipInterfaceList);

                host = con.getEsxSettings(esxServer);
            } catch (Exception e) {
                logger.error("Failed to get Selsario SATP status for ESX {}.", esxServer.getEsxServerName(), e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }

        return host;
    }

    /**
     * Reports whether SSH is running on the ESX host. It also returns false, without connecting,
     * when currentServer is null.
     */
    @Override
    @RemotingInclude
    public boolean checkEsxSshStatus(VMWareServer currentServer, VMWareHost esxServer) {
        boolean sshRunning = false;
        vmwareAccessService.checkFalsePassword(currentServer);
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

        if (currentServer != null) {
            VMWareConnection con = null;
            try {
                con = connect(currentServer, ipInterfaceList);

                sshRunning = con.checkEsxSshStatus(esxServer);
            } catch (Exception e) {
                logger.error("Failed to check ssh status on ESX {}.", esxServer.getEsxServerName(), e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }

        return sshRunning;
    }

    /**
     * Starts SSH on the ESX host through the vCenter; a null server is a no-op. Unlike
     * checkEsxSshStatus, this method does not call checkFalsePassword before connecting, and
     * neither do stopEsxSshService and addEsxSatpRules.
     */
    @Override
    @RemotingInclude
    public void startEsxSshService(VMWareServer currentServer, VMWareHost esxServer) {
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

        if (currentServer != null) {
            VMWareConnection con = null;
            try {
                con = connect(currentServer, ipInterfaceList);

                con.startEsxSshService(esxServer);
            } catch (Exception e) {
                logger.error("Failed to start ssh on ESX {}.", esxServer.getEsxServerName(), e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }
    }

    @Override
    @RemotingInclude
    public void stopEsxSshService(VMWareServer currentServer, VMWareHost esxServer) {
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

        if (currentServer != null) {
            VMWareConnection con = null;
            try {
                con = connect(currentServer, ipInterfaceList);

                con.stopEsxSshService(esxServer);
            } catch (Exception e) {
                logger.error("Failed to stop ssh on ESX {}.", esxServer.getEsxServerName(), e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }
    }

    /**
     * Adds the SATP rules to the ESX host through the vCenter connection; a null server is a
     * no-op.
     */
    @Override
    @RemotingInclude
    public void addEsxSatpRules(VMWareServer currentServer, VMWareHost esxServer) {
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

        if (currentServer != null) {
            VMWareConnection con = null;
            try {
                con = connect(currentServer, ipInterfaceList);

                con.addEsxSatpRules(esxServer);
            } catch (Exception e) {
                logger.error("Failed to add Selsario SATP rules to ESX {}.", esxServer.getEsxServerName(), e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }
    }

    /**
     * Finds the HostSystem for a managed object reference. When a host is found, the connection is
     * left open, because the returned vim25 object reads its properties through it. The caller
     * must then log out through host.getServerConnection(), as getEsxHostNameFromMoref does. When
     * no host is found, or the lookup throws, the connection is closed here. A null server returns
     * null.
     */
    private HostSystem mapMorefToHostSystem(String morType, String morValue, VMWareServer currentServer) {
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
        VMWareConnection con = null;
        HostSystem mappedHost = null;
        if (currentServer != null) {
            try {
                con = connect(currentServer, ipInterfaceList);
                mappedHost = con.getEsxHostByMoref(morType, morValue);
            } catch (Exception e) {
                logger.error("Unable to find the HostSystem with matching moref.", e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                if (mappedHost == null) {
                    try {
                        if (con != null) {
                            con.disconnect();
                        }
                    } catch (Exception ex) {
                        logger.debug("Error disconnecting from vmware server", ex);
                    }
                }
            }
        }
        return mappedHost;
    }

    /**
     * Maps a vCenter datastore reference to the matching cached datastore entry for this vCenter.
     * An NFS datastore matches when its remote path equals a cached mount point. A VMFS datastore
     * matches when the first extent's disk name, lowercased, contains the cached LU id,
     * lowercased. Returns null when no datastore exists for the reference or no cached entry
     * matches.
     */
    @Override
    @RemotingInclude
    public VMWareZebiDatastore mapMorefToZebiDatastore(String morType, String morValue, VMWareServer currentServer) {

        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();

        Datastore ds = null;
        VMWareConnection con = null;
        String diskName = null;
        String mountpoint = null;
        VMWareZebiDatastore mappedDs = null;
        if (currentServer != null) {
            try {
                con = connect(currentServer, ipInterfaceList);
                ds = con.getDatastoreByMoref(morType, morValue);
            } catch (Exception e) {
                logger.error("Unable to find the datastore with matching moref.", e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());

            } finally {
                // The connection is closed here only when nothing was found. Otherwise it stays
                // open, because ds.getInfo() below reads through it, and it is closed after the
                // matching.
                if (ds == null) {
                    try {
                        if (con != null) {
                            con.disconnect();
                        }
                    } catch (Exception ex) {
                        logger.debug("Error disconnecting from vmware server", ex);
                    }
                }
            }
            if (ds == null) {
                return null;
            }

            DatastoreInfo dsInfo = ds.getInfo();
            if(dsInfo instanceof NasDatastoreInfo){
                NasDatastoreInfo nasDsInfo = (NasDatastoreInfo) dsInfo;
                if( nasDsInfo != null) {
                    mountpoint = nasDsInfo.getNas().getRemotePath();

                    for (VMWareZebiDatastore vz : vmwareAccessService.getZebiDatastoresOnVMWareMap().get(currentServer.getHostname())) {
                        if (mountpoint.equals(vz.getMountpoint())) {
                            mappedDs = vz;
                            break;
                        }
                    }
                }
            }else if(dsInfo instanceof VmfsDatastoreInfo){
                VmfsDatastoreInfo vdif = (VmfsDatastoreInfo) dsInfo;
                if(vdif != null){
                    HostVmfsVolume vmfs = vdif.getVmfs();
                    if(vmfs != null){
                        HostScsiDiskPartition[] extent = vmfs.getExtent();
                        if( (extent != null) && (extent.length > 0)){
                            // Only the first extent is checked. For example, the disk name
                            // 'naa.abc123' matches a cached LU id 'ABC123' once both are
                            // lowercased.
                            HostScsiDiskPartition hsdp = extent[0];
                            diskName = hsdp.getDiskName().toLowerCase();
                        }
                    }
                }
                for (VMWareZebiDatastore vz : vmwareAccessService.getZebiDatastoresOnVMWareMap().get(currentServer.getHostname())) {
                    if (vz.getLuId() != null && diskName.contains(vz.getLuId().toLowerCase())) {
                        mappedDs = vz;
                        break;
                    }
                }
            }

            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }

        }

        return mappedDs;
    }

    /**
     * Returns a copy of this vCenter's cached datastore list without contacting the vCenter. If
     * the cache map does not exist yet, it is read again once a second for up to 60 seconds, and
     * then a timeout is thrown. Because the method is synchronized on the service, this wait also
     * holds off getCurrentDatastoresOnZebi and the other synchronized methods. A vCenter with no
     * cached entries gives an empty list.
     */
    @Override
    @RemotingInclude
    public synchronized List<VMWareZebiDatastore> getCacheDatastoresOnZebi(VMWareServer currentServer) {
        logger.trace("Entering getCacheDatastoresOnZebi() {}", currentServer.getHostname());
        List<VMWareZebiDatastore> zebiDatastores = new ArrayList<VMWareZebiDatastore>();
        try {
            HashMap<String, List<VMWareZebiDatastore>> tempZebiDatastoresOnVMWareMap = vmwareAccessService.getZebiDatastoresOnVMWareMap();
            // The loop's update clause both counts the second and reads the map again, so the
            // condition always tests the newest value.
            for (int waitsec = 0; tempZebiDatastoresOnVMWareMap == null && waitsec < 60; waitsec++, tempZebiDatastoresOnVMWareMap = vmwareAccessService.getZebiDatastoresOnVMWareMap())
                Thread.sleep(1000);
            if (tempZebiDatastoresOnVMWareMap == null) {
                logger.error("Failed to load datastore cache. Operation timed out. ");
                throw new ZebiException("Failed to load datastore cache. Operation timed out. ");
            }
            List<VMWareZebiDatastore> datastoreList = tempZebiDatastoresOnVMWareMap.get(currentServer.getHostname());
            if (datastoreList != null && datastoreList.size() > 0)
                zebiDatastores.addAll(datastoreList);

        } catch (Exception e) {
            logger.error("Failed to get datastore cache for vcenter " + currentServer.getHostname(), e);
            throw new ZebiException("Failed to get datastore cache for vcenter " + currentServer.getHostname() + ". "
                    + e.getMessage());
        }
        logger.trace("Exiting getCacheDatastoresOnZebi() {}", currentServer.getHostname());
        return zebiDatastores;
    }

    // Scans vCenter for datastores backed by IntelliFlash, fills in their subproject,
    // size and purpose, and stores the result in the datastore cache.
    @Override
    @RemotingInclude
    public synchronized List<VMWareZebiDatastore> getCurrentDatastoresOnZebi(VMWareServer currentServer) {
        // The LU id set merges the iSCSI and FC mappings so the connection can recognise
        // datastores on either protocol. The two mappings are kept separately so that
        // populateScsiSubprojectInfo can tell the protocols apart. Of the pair the connection
        // returns, only the datastore list is used here.
        logger.trace("Entering getCurrentDatastoresOnZebi() {}", currentServer.getHostname());
        List<VMWareZebiDatastore> zebiDatastoreList = new ArrayList<VMWareZebiDatastore>();
        List<VMWareZebiDatastore> finalDatastoreList = null;
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
        HashMap<String, String> luIdToVolumeNameMappingForISCSI = DataCollector.getLUIdToVolumeNameMapping("iSCSI", true);
        HashMap<String, String> luIdToVolumeNameMappingForFC = DataCollector.getLUIdToVolumeNameMapping("FC", false);
        HashSet<String> luIdHashSet = new HashSet<>();
        luIdHashSet.addAll(luIdToVolumeNameMappingForISCSI.keySet());
        luIdHashSet.addAll(luIdToVolumeNameMappingForFC.keySet());
        HashMap<String, String> mountedShareMap = null;
        boolean getMountedShareMap = true;
        if (currentServer != null) {
            vmwareAccessService.checkFalsePassword(currentServer);
            VMWareConnection con = null;
            try {
                con = connect(currentServer, ipInterfaceList);

                Pair<List<VMWareZebiDatastore>, List<VMInfo>> datastoreInfo = con.getAllDatastoresAndVmInfoBelongingtoZebi(luIdHashSet, true);
                zebiDatastoreList = datastoreInfo.getFirst();
                // Entries are removed from this copy while the loop below iterates the original
                // list, which avoids a ConcurrentModificationException.
                finalDatastoreList = new ArrayList<VMWareZebiDatastore>(zebiDatastoreList);
            } catch (Exception e) {
                logger.error("Unable to get current datastores on IntelliFlash.", e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }

        for (VMWareZebiDatastore vz : zebiDatastoreList) {
            // populate subproject, size info
            try {
                if (vz.getType().equals("NAS")) {
                    // The NFS mount map is fetched on the first NAS datastore and reused for the
                    // rest, so a scan that finds only SAN datastores never reads it.
                    if (getMountedShareMap) {
                        logger.trace("get mountmap");
                        mountedShareMap = DataCollector.getMountedShareMap(true);
                        getMountedShareMap = false;
                    }
                    if (!populateNasSubprojectInfo(vz, mountedShareMap)) {
                        finalDatastoreList.remove(vz);
                        logger.debug("NAS Datastore {} is not found on IntelliFlash array.", vz.getName());
                        continue;
                    }
                } else {
                    if (!populateScsiSubprojectInfo(vz, luIdToVolumeNameMappingForISCSI, luIdToVolumeNameMappingForFC)) {
                        finalDatastoreList.remove(vz);
                        logger.error("SAN Datastore {} is not found on IntelliFlash array.", vz.getName());
                        continue;
                    }
                }
                // Size and purpose are filled in only for datastores matched to a local dataset.
                // An exception in any step drops just that datastore, and the scan continues.
                populateSizeAndPurposeInfo(vz);
            } catch (Exception e) {
                finalDatastoreList.remove(vz);
                logger.error("Something wrong with the datastore: {} of host: {} Error: {}",
                        new Object[]{vz.getName(), vz.getVmwareHost().getEsxServerName(), e.getMessage()});
            }
        }
        // The filtered list is handed to updateZebiDatastoresOnVMWareMap under the vCenter
        // hostname, even when it is empty. getCacheDatastoresOnZebi and the moref and clone
        // lookups read from that cache.
        vmwareAccessService.updateZebiDatastoresOnVMWareMap(currentServer.getHostname(), finalDatastoreList);
        logger.trace("Exiting getCurrentDatastoresOnZebi() {}", currentServer.getHostname());
        return finalDatastoreList;
    }

    /**
     * Deprecated datacenter-scoped version of the scan. It asks the connection for the datastores
     * in one datacenter and keeps only those matched to a local share or volume, adding them to a
     * new list instead of removing from a copy. Kept entries are also indexed by '<ESX
     * host>-<datastore>' in a new map that replaces zebiDatacenterDatastoreMap. Two entries with
     * the same key leave only the later one in the map, but both stay in the returned list.
     */
    @Override
    @Deprecated
    @RemotingInclude
    public synchronized List<VMWareZebiDatastore> getCurrentDatacenterDatastoresOnZebi(String datacenterName,
                                                                                       VMWareServer currentServer) {
        List<VMWareZebiDatastore> zebiDatastores = new ArrayList<VMWareZebiDatastore>();
        List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
        HashMap<String, String> luIdToVolumeNameMappingForISCSI = DataCollector.getLUIdToVolumeNameMapping("iSCSI", true);
        HashMap<String, String> luIdToVolumeNameMappingForFC = DataCollector.getLUIdToVolumeNameMapping("FC", false);
        HashSet<String> luIdHashSet = new HashSet<>();
        luIdHashSet.addAll(luIdToVolumeNameMappingForISCSI.keySet());
        luIdHashSet.addAll(luIdToVolumeNameMappingForFC.keySet());
        if (currentServer != null) {
            VMWareConnection con = null;
            try {

                con = connect(currentServer, ipInterfaceList);

                List<VMWareZebiDatastore> datastores = con.getAllDatastoresOnDatacenterBelongingtoZebi(luIdHashSet,
                        datacenterName);
                if (datastores != null)
                    zebiDatastores.addAll(datastores);
            } catch (Exception e) {
                logger.error("Unable to get current datastores on IntelliFlash.", e);
                throw new ZebiException("Error processing request. Message: " + e.getMessage());
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    logger.debug("Error disconnecting from vmware server", ex);
                }
            }
        }

        HashMap<String, VMWareZebiDatastore> zMap = new HashMap<>();
        List<VMWareZebiDatastore> finalDatastoreList = new ArrayList<>();
        HashMap<String, String> mountedShareMap = null;
        boolean getMountedShareMap = true;
        for (VMWareZebiDatastore vz : zebiDatastores) {
            // populate subproject, size info
            String key = "";
            try {
                if (vz.getType().equals("NAS")) {
                    if (getMountedShareMap) {
                        mountedShareMap = DataCollector.getMountedShareMap(true);
                        getMountedShareMap = false;
                    }
                    if (!populateNasSubprojectInfo(vz, mountedShareMap)) {
                        logger.debug("NAS Datastore {} is not found on IntelliFlash array.", vz.getName());
                        continue;
                    }
                } else {
                    if (!populateScsiSubprojectInfo(vz, luIdToVolumeNameMappingForISCSI, luIdToVolumeNameMappingForFC)) {
                        logger.error("SAN Datastore {} is not found on IntelliFlash array.", vz.getName());
                        continue;
                    }
                }
                populateSizeAndPurposeInfo(vz);
                key = vz.getVmwareHost().getEsxServerName() + "-" + vz.getName();
                zMap.put(key, vz);
                finalDatastoreList.add(vz);
            } catch (Exception e) {
                logger.error("Something wrong with the datastore: {} ", key);
            }
        }
        zebiDatacenterDatastoreMap = zMap;
        return finalDatastoreList;
    }

    /**
     * Adds the prefix 'VMW-' to the snapshot name, so 'daily' becomes 'VMW-daily', and returns the
     * snapshot service's result string.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public String createManualSnapshotForDatastore(String manualSnapshotName, String zfsDatasetPath, String quiesceOption) {
        SubProject subProject = subprojectService.getSubProject(zfsDatasetPath);
        subProject.setManualSnapshotName("VMW-" + manualSnapshotName);
        return snapshotService.createManualSnapshot(subProject, quiesceOption);
    }

    /**
     * Refuses the request when the logged-in user has two-factor authentication enabled. A null
     * snapshot list is passed on as a null array. The dataset's object type, compared
     * case-insensitively with 'Project', decides whether project snapshots or share and volume
     * snapshots are deleted.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public String deleteDatastoreSnapshots(String zfsDatasetName, List<Snapshot> deleteSnapshotList) {
        String username = authenticationService.getLoggedInUserName();
        UserAccount user = userAccountService.validateUser(username);
        if (user.getIsUsing2FA()) {
            throw new ZebiException("Invalid Request, 2FA is enabled for user " + username
                    + ". Please try again as a user with 2FA disabled.");
        }
        Snapshot[] delSnapArray = null;
        if (deleteSnapshotList != null) {
            delSnapArray = deleteSnapshotList.toArray(new Snapshot[0]);
        }

        String type = ProjectServiceHelper.getObjectType(zfsDatasetName);
        if (type.equalsIgnoreCase("Project")) {
            Project project = projectService.getProject(zfsDatasetName);
            return snapshotService.deleteProjectSnapshots(delSnapArray, project);
        } else {
            SubProject subProject = subprojectService.getSubProject(zfsDatasetName);
            return snapshotService.deleteShareSnapshots(delSnapArray, subProject);
        }
    }

    /**
     * Public version of the clone cleanup used after a rollback. It matches clone paths to cached
     * datastores the same way, but skips the datastore refresh and throws connection failures to
     * the caller instead of only logging them.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public void unmountInactiveClones(VMWareZebiDatastore vmzd, List<String> cloneList) {
        ArrayList<VMWareZebiDatastore> vmzdList = new ArrayList<>();
        long vmwareServerId = vmzd.getVmwareHost().getParentId();
        VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);
        for (String clonePath : cloneList) {

            for (VMWareZebiDatastore vz : vmwareAccessService.getZebiDatastoresOnVMWareMap().get(vmwareServer.getHostname())) {
                if (vz.getZfsDatasetPath().equals(clonePath)) {
                    vmzdList.add(vz);
                    break;
                }
            }
        }

        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            con = connect(vmwareServer, ipInterfaceList);
            con.batchDeleteDatastores(vmzdList);
        } catch (Exception e) {
            logger.error("Error occurred when unmounting clones of " + vmzd.getName() + " . ", e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Fills in a datastore's purpose, size and compression percentage from its share or volume. A
     * NAS datastore shows its quota when one is set; otherwise it shows available plus used space,
     * formatted by findSizeWithMetric. A SAN datastore shows the volume size and the
     * thin-provisioning flag. The casts rely on the type string matching the subproject's class.
     */
    public void populateSizeAndPurposeInfo(VMWareZebiDatastore vz) {
        logger.trace("Populating size and purpose for datastore {}", vz.getSubproject());
        SubProject subProject = subprojectService.getSubProject(vz.getZfsDatasetPath());
        vz.setPurpose(subProject.getPurpose());
        ZfsObjectSpaceInfo spaceInfo = null;
        if (vz.getType().equals("NAS")) {
            Share s = (Share) subProject;

            spaceInfo = subprojectService.getShareSpaceInfo(s);
            if (s.getQuota() > 0) {
                vz.setSize(s.getQuota());
                vz.setSizeMetric(s.getQuotaMetric());
            } else {
                // findSizeWithMetric returns the unit at index 0 and the number at index 1, which
                // is how the two setters below read them.
                Double totalSize = spaceInfo.getAvailableSpace() + spaceInfo.getUsedSpace();
                String[] sizeWithMetric = ProjectServiceHelper.findSizeWithMetric(totalSize.longValue());
                vz.setSize(new Double(sizeWithMetric[1]));
                vz.setSizeMetric(sizeWithMetric[0]);
            }
        } else if (vz.getType().equals("SAN")) {
            Volume v = (Volume) subProject;
            spaceInfo = subprojectService.getLunSpaceInfo(v);
            vz.setSize(v.getVolSize());
            vz.setSizeMetric(v.getVolSizeUnit());
            vz.setThinProvisioning(v.getThinProvisioning());
        }
        if (spaceInfo != null) {
            double compressionSaving = spaceInfo.getCompressionSaving();
            double postCompressionDataSize = spaceInfo.getSnapShotSpace() + spaceInfo.getDatasetSpace();
            if (postCompressionDataSize + compressionSaving > 0) {
                // The compression percentage is the saving divided by the sum of saving, snapshot
                // space and dataset space. For example, saving 25, snapshot 15 and dataset 60 give
                // 25 / 100 × 100 = '25.0 %'. When all three are zero, the division is skipped and
                // the string is '0.0 %'. For a type other than NAS or SAN, spaceInfo stays null
                // and the compression string is not changed.
                double compressPercent = compressionSaving / (compressionSaving + postCompressionDataSize) * 100;
                vz.setCompressionString(String.format("%.1f %%", compressPercent));

            } else {
                vz.setCompressionString("0.0 %");
            }
        }

    }

    /**
     * Fetches the usage statistics row for the datastore's share or LUN. The subproject
     * 'pool/project/name' becomes the dataset path 'pool/Local/project/name' and the report names.
     * For example, 'p1/proj/ds1' of type NAS gives the path 'p1/Local/proj/ds1', project
     * 'Local-proj' and subproject 'Share-ds1'; any other type uses 'LUN-ds1'. Returns null when
     * the dataset is gone or the report has no rows; otherwise it returns the first row.
     */
    @Override
    @RemotingInclude
    public SubProjectUsageStat getUsageValues(VMWareZebiDatastore vz) {
        String[] components = vz.getSubproject().split("/");
        String poolName = components[0];
        String projectName = components[1];
        String subprojectName = components[2];
        String path = components[0] + "/Local/" + components[1] + "/" + components[2];
        logger.trace("Entering getUsageValues() {}", path);

        if (!datasetExists(path)) {
            logger.trace("Exiting getUsageValues() {}", path);
            return null;
        }
        UsageReport ur = new UsageReport();
        ur.setReportType("Subproject");
        ur.setPoolName(poolName);
        ur.setProjectName("Local-" + projectName);
        if (vz.getType().equals("NAS")) {
            ur.setSubprojectName("Share-" + subprojectName);
        } else {
            ur.setSubprojectName("LUN-" + subprojectName);
        }
        UsageReport resultReport = usageReportService.fetchReport(ur);
        ArrayList<SubProjectUsageStat> list = resultReport.getSubprojectReportList();
        if (list.size() > 0) {
            logger.trace("Exiting getUsageValues() {}", path);
            return list.get(0);
        }
        logger.trace("Exiting getUsageValues() {}", path);
        return null;
    }

    /**
     * Finds the dataset mounted at the datastore's NFS mount point and stores its formatted name
     * as the subproject. Returns false, with the datastore unchanged, when the map is null or has
     * no entry for that mount point.
     */
    public boolean populateNasSubprojectInfo(VMWareZebiDatastore vz, HashMap<String, String> mountedShareMap) {
        boolean subprojectFound = false;
        String mountpoint = vz.getMountpoint();
        if (mountedShareMap != null) {
            String datasetName = mountedShareMap.get(mountpoint);

            if (datasetName != null) {
                vz.setSubproject(DataCollector.getFormattedDSName(datasetName));
                logger.trace("Populated subproject {} for datastore {}", vz.getSubproject(), vz.getName());
                subprojectFound = true;
            }
        }
        return subprojectFound;
    }

    /**
     * Looks up a VMFS datastore's LU id as a volume, trying the iSCSI map first and recording
     * which protocol matched. The FC map is checked only when the datastore's subproject is still
     * null, not simply when the iSCSI lookup missed, so a datastore that already has a subproject
     * is not looked up in FC. Returns true only when one of the maps matched.
     */
    public boolean populateScsiSubprojectInfo(VMWareZebiDatastore vz, HashMap<String, String> luIdToVolumeNameMappingForISCSI, HashMap<String, String> luIdToVolumeNameMappingForFC) {
        boolean subprojectFound = false;
        String luId = vz.getLuId();

        if (luIdToVolumeNameMappingForISCSI != null) {
            String volumeName = luIdToVolumeNameMappingForISCSI.get(luId);
            if (volumeName != null) {
                vz.setSubproject(volumeName);
                vz.setSanProtocol("iSCSI");
                logger.trace("Populated subproject {} for datastore {}", vz.getSubproject(), vz.getName());
                subprojectFound = true;
            }
        }

        if (vz.getSubproject() == null) {
            if (luIdToVolumeNameMappingForFC != null) {
                String volumeName = luIdToVolumeNameMappingForFC.get(luId);
                if (volumeName != null) {
                    vz.setSubproject(volumeName);
                    vz.setSanProtocol("FC");
                    logger.trace("Populated subproject {} for datastore {}", vz.getSubproject(), vz.getName());
                    subprojectFound = true;
                }
            }
        }
        return subprojectFound;
    }

    /**
     * The single place where connections are opened; every VMWareConnection in this class comes
     * from vmwareAccessService.
     */
    private VMWareConnection connect(VMWareServer vmwareServer, List<IPInterface> ipInterfaceList) throws Exception {
        return vmwareAccessService.connect(vmwareServer, ipInterfaceList);
    }

    /**
     * Checks that the plugin configuration URL answers HTTP 200 with a positive Content-Length,
     * using 10-second connect and read timeouts. getContentLength() returns -1 when the header is
     * missing, so a response without Content-Length is rejected as empty. The method returns
     * normally only when every check passes; each failure becomes a ZebiException.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public void isPluginConfigurationFileReadable(String externalUrl) {
        HttpURLConnection con = null;
        int len = 0;
        try {
            URL url = new URL(externalUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.connect();

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.error("URL " + externalUrl + " returned HTTP error code. ");
                // This exception is thrown inside the try, so the final catch (Exception) catches
                // it. It is then rethrown as the generic 'Cannot read plugin configuration file'
                // message, with this exception as its cause.
                throw new ZebiException("URL " + externalUrl + " returned HTTP error code. ");
            }
            len = con.getContentLength();

        } catch (MalformedURLException e) {
            logger.error("URL " + externalUrl + " has invalid format. ");
            throw new ZebiException("URL " + externalUrl + " has invalid format. ");
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException and MalformedURLException are both IOExceptions, so they are
            // caught before the IOException clause to keep their own messages.
            logger.error(
                    "The Zebi floating IP address is not reachable. Cannot read plugin configuration file located at "
                            + externalUrl + ". ");
            throw new ZebiException("The IntelliFlash floating IP address is not reachable. ");
        } catch (IOException e) {
            logger.error("Failed to initiate I/O for URL " + externalUrl + ". ");
            throw new ZebiException("Failed to initiate I/O for URL " + externalUrl + ". ");
        } catch (Exception e) {
            logger.error("Cannot read plugin configuration file located at " + externalUrl + ". ", e);
            throw new ZebiException("Cannot read plugin configuration file located at " + externalUrl + ". ", e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // The length is checked after the finally block has closed the connection. Only the header
        // value is used; the body is never read.
        if (len <= 0) {
            logger.error("The plugin file located at " + externalUrl + " is empty. ");
            throw new ZebiException("The plugin file located at " + externalUrl + " is empty. ");
        }

        logger.info("Plugin configuration file " + externalUrl + " passed validation. ");
    }

    /**
     * Applies purpose-specific settings to a new volume. Compression is always lz4 and the purpose
     * is always stored. The SQL Server, Exchange and virtualization purposes also set dedup,
     * caches and block size and turn on the matching override flags. An unrecognised purpose keeps
     * initVolume's 32KB block size and leaves every override off.
     */
    public Volume initVolumeWithPurpose(String typeOfVolume, Volume volume) {
        ZFSObject z = libzfs.open(volume.getPoolName());
        // The pool's redundancy type is read from its ZFS user property, and the handle is
        // disposed right after.
        String poolRedundancyType = z.getUserProperty("com.selsario.zebi:pool_redundancy_type");
        z.dispose();

        volume.setCompression("lz4");
        volume.setPurpose(typeOfVolume);

        if (typeOfVolume.equals("sql_server_database") || typeOfVolume.equals("sql_server_temp_db_log")
                || typeOfVolume.equals("sql_server_large_object") || typeOfVolume.equals("sql_server_temp_db")
                || typeOfVolume.equals("sql_server_log")) {
            volume.setDedup("off");
            volume.setPrimaryCache("all");
            volume.setSecondaryCache("all");
            volume.setBlockSize("64KB");
            volume.setOverrideViews(false);
            volume.setOverrideCompression(true);
            volume.setOverrideCompressedLog(true);
            volume.setOverrideDedup(true);
            volume.setOverridePrimaryCache(true);
            volume.setOverrideSecondaryCache(true);

        } else if (typeOfVolume.equals("exchange_2010_server_log") || typeOfVolume.equals("exchange_2007_server_log")) {
            volume.setDedup("off");
            volume.setPrimaryCache("none");
            volume.setSecondaryCache("none");
            String blocksize = "64KB";
            volume.setBlockSize(blocksize);
            volume.setOverrideViews(false);
            volume.setOverrideCompression(true);
            volume.setOverrideCompressedLog(true);
            volume.setOverrideDedup(true);
            volume.setOverridePrimaryCache(true);
            volume.setOverrideSecondaryCache(true);

        } else if (typeOfVolume.equals("exchange_2007_server_database")) {
            volume.setDedup("on");
            volume.setPrimaryCache("all");
            volume.setSecondaryCache("all");

            // Exchange 2007 databases get 16KB on pools whose redundancy type starts with 'raidz2'
            // and 8KB otherwise; for example, 'raidz2' gives 16KB and 'mirror' gives 8KB.
            String blocksize = poolRedundancyType.startsWith("raidz2") ? "16KB"
                    : "8KB";
            volume.setBlockSize(blocksize);
            volume.setOverrideViews(false);
            volume.setOverrideCompression(true);
            volume.setOverrideCompressedLog(true);
            volume.setOverrideDedup(true);
            volume.setOverridePrimaryCache(true);
            volume.setOverrideSecondaryCache(true);

        } else if (typeOfVolume.equals("exchange_2010_server_database")) {
            volume.setDedup("on");
            volume.setPrimaryCache("all");
            volume.setSecondaryCache("all");
            volume.setBlockSize("32KB");
            volume.setOverrideViews(false);
            volume.setOverrideCompression(true);
            volume.setOverrideCompressedLog(true);
            volume.setOverrideDedup(true);
            volume.setOverridePrimaryCache(true);
            volume.setOverrideSecondaryCache(true);

        } else if (typeOfVolume.equals("virtual_server") || typeOfVolume.equals("vmware_vdi")) {
            // Only this branch sets a compressed-log value; hyperv_vdi below sets neither that
            // value nor its override.
            volume.setDedup("on");
            volume.setCompressedLog("lz4");
            volume.setPrimaryCache("all");
            volume.setSecondaryCache("all");
            volume.setBlockSize("32KB");
            volume.setOverrideViews(false);
            volume.setOverrideCompression(true);
            volume.setOverrideCompressedLog(true);
            volume.setOverrideDedup(true);
            volume.setOverridePrimaryCache(true);
            volume.setOverrideSecondaryCache(true);

        } else if (typeOfVolume.equals("hyperv_vdi")) {
            volume.setDedup("on");
            volume.setPrimaryCache("all");
            volume.setSecondaryCache("all");
            volume.setBlockSize("32KB");
            volume.setOverrideViews(false);
            volume.setOverrideCompression(true);
            volume.setOverrideDedup(true);
            volume.setOverridePrimaryCache(true);
            volume.setOverrideSecondaryCache(true);

        } else if (typeOfVolume.equals("custom_backup")) {
            // custom_backup, custom_storage and custom_database change values but leave every
            // override flag at false, as initVolume set them.
            volume.setPrimaryCache("metadata");
            volume.setSecondaryCache("metadata");
            volume.setLogbias("latency");
            volume.setBlockSize("64KB");

        } else if (typeOfVolume.equals("custom_storage")) {
            volume.setBlockSize("16KB");

        } else if (typeOfVolume.equals("custom_database")) {
            volume.setBlockSize("16KB");
        }

        return volume;
    }

    /**
     * Applies purpose settings to a new share. Every branch sets atime and both caches.
     * Compression and dedup are set only for virtual_server, vmware_vdi and hyperv_vdi; logbias
     * 'latency' is set for every other purpose. Any purpose not listed, including
     * 'Virtualization', takes the last branch: atime on, both caches 'all', logbias latency.
     */
    public Share initShareWithPurpose(String typeOfShare, Share share) {

        share.setPurpose(typeOfShare);

        if (typeOfShare.equals("virtual_server") || typeOfShare.equals("vmware_vdi")) {
            share.setCompression("lz4");
            share.setDedup("on");
            share.setCompressedLog("lz4");
            share.setPrimaryCache("all");
            share.setSecondaryCache("all");
            share.setRecordSize("32KB");
            share.setAtime("off");

        } else if (typeOfShare.equals("hyperv_vdi")) {
            share.setCompression("lz4");
            share.setDedup("on");
            share.setPrimaryCache("all");
            share.setSecondaryCache("all");
            share.setRecordSize("32KB");
            share.setAtime("off");

        } else if (typeOfShare.equals("custom_backup")) {
            share.setAtime("off");
            share.setPrimaryCache("metadata");
            share.setSecondaryCache("metadata");
            share.setLogbias("latency");

        } else if (typeOfShare.equals("custom_database")) {
            share.setAtime("off");
            share.setPrimaryCache("all");
            share.setSecondaryCache("all");
            share.setLogbias("latency");

        } else {
            share.setAtime("on");
            share.setPrimaryCache("all");
            share.setSecondaryCache("all");
            share.setLogbias("latency");

        }

        return share;
    }

    /**
     * Creates an extra usage alarm on the datastore's vCenter, named 'Disk_Usage_alarm_' plus a
     * random int, with the description 'None'. Since nextInt can be negative, a name such as
     * 'Disk_Usage_alarm_-42' is possible, and repeated calls normally create distinct alarms. A
     * null interface list is passed to connect here.
     */
    @Override
    @RemotingInclude
    public void createDiskUsageAlarm(VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = null;
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);

            con = connect(vmwareServer, ipInterfaceList);
            Random r = new Random();
            con.createDatastoreUsageThresholdAlarm(
                    vmzd,
                    "Disk_Usage_alarm_" + String.valueOf(r.nextInt()),
                    "None");
        } catch (PlatformConfigFault fault) {
            logger.error("Create vmware nfs datastore failed.", fault);
            throw new ZebiException("Error processing request. Message: " + fault.text);
        } catch (Exception e) {
            logger.error("Create vmware nfs datastore failed.", e);
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Runs space reclamation on the datastore through its vCenter, passing username, password and
     * number through unchanged. A PlatformConfigFault puts its text field into the error; in both
     * catches only the datastore name is logged, not the exception.
     */
    @Override
    @RemotingInclude
    public void unmap(VMWareZebiDatastore vmzd, String username, String password, String number) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);

            con = connect(vmwareServer, ipInterfaceList);
            con.unmap(vmzd, username, password, number);
        } catch (PlatformConfigFault fault) {
            logger.error("Reclaim space on datastore {} failed.", vmzd.getName());
            throw new ZebiException("Error processing request. Message: " + fault.text);
        } catch (Exception e) {
            logger.error("Reclaim space on datastore {} failed.", vmzd.getName());
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Scans every datastore on the vCenter again, which also passes the result to the datastore
     * cache, then collects each datastore's VMs with getVMStats. A HashSet drops entries that
     * VMWareVM's equals and hashCode treat as the same, and the result comes back as a new list in
     * no particular order.
     */
    @Override
    @RemotingInclude
    public List<VMWareVM> getVMListAndItsFileInfoForAllDatastores(VMWareServer vmwareServer) {
        VMWareConnection con = null;

        try {
            List<VMWareZebiDatastore> dsList = getCurrentDatastoresOnZebi(vmwareServer);

            Set<VMWareVM> vmStatList = new HashSet<>();

            if (dsList != null && !dsList.isEmpty()) {
                for (VMWareZebiDatastore ds : dsList) {
                    vmStatList.addAll(getVMStats(ds));
                }
            }

            return new ArrayList<>(vmStatList);

        } catch (Exception e) {
            logger.error("Error retrieving vm list...");
            throw new ZebiException("Error retrieving vm list: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    @Override
    @RemotingInclude
    public String getMgmtName() {
        return clusterService.getManagementName();
    }

    /**
     * Returns the alarms the connection reports for the datastore; failures are rethrown without
     * being logged.
     */
    @Override
    @RemotingInclude
    public DatastoreAlarm retrieveAlarmList(VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = null;
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);

            con = connect(vmwareServer, ipInterfaceList);
            return con.retrieveAlarmList(vmzd);
        } catch (Exception e) {
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    @Override
    @RemotingInclude
    public void reconfigureUsageAlarm(String alarm, VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = null;
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);

            con = connect(vmwareServer, ipInterfaceList);
        } catch (Exception e) {
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Builds the per-datastore alarm name from the constant and passes it to the two-argument
     * overload; for example, datastore 'ds1' gives 'SELSARIO_DS_USAGE_ALARM_ds1'.
     */
    @Override
    @RemotingInclude
    public void deleteUsageAlarm(VMWareZebiDatastore vmzd) {
        String alarmName = SELSARIO_DS_USAGE_ALARM + "_" + vmzd.getName();
        deleteUsageAlarm(alarmName, vmzd);
    }

    /**
     * Deletes the named alarm through the datastore's vCenter; errors are wrapped but not logged.
     */
    @Override
    @RemotingInclude
    public void deleteUsageAlarm(String alarm, VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);

            con = connect(vmwareServer, ipInterfaceList);
            con.deleteAlarm(alarm, vmzd);

        } catch (Exception e) {
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Returns true once the connection has updated the alarm; failures throw instead, so false is
     * never returned.
     */
    @Override
    @RemotingInclude
    public Boolean updateUsageAlarm(VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = null;
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);

            con = connect(vmwareServer, ipInterfaceList);
            con.updateSelsarioUsageAlarm(vmzd);
            return true;
        } catch (Exception e) {
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Performs the same update as updateUsageAlarm, without the Boolean result.
     */
    @Override
    @Deprecated
    @RemotingInclude
    public void updateSelsarioUsageAlarm(VMWareZebiDatastore vmzd) {
        VMWareConnection con = null;
        try {
            List<IPInterface> ipInterfaceList = null;
            long vmwareServerId = vmzd.getVmwareHost().getParentId();
            VMWareServer vmwareServer = vmwareAccessService.getById(vmwareServerId);

            con = connect(vmwareServer, ipInterfaceList);
            con.updateSelsarioUsageAlarm(vmzd);
        } catch (Exception e) {
            throw new ZebiException("Error processing request. Message: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
    }

    /**
     * Returns the vCenter's extension list, or null when currentServer is null. An error is
     * wrapped once by the inner catch and again by the outer one, and each keeps only the message.
     */
    @Override
    public Extension[] getVmwareExtensionList(VMWareServer currentServer) {
        Extension[] list = null;
        try {
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            if (currentServer != null) {
                VMWareConnection con = null;
                try {
                    con = connect(currentServer, ipInterfaceList);

                    list = con.getVmwareExtensionList();
                } catch (Exception e) {
                    logger.error("Unable to save ESX server settings. ", e);
                    throw new ZebiException(e.getMessage());
                } finally {
                    try {
                        if (con != null) {
                            con.disconnect();
                        }
                    } catch (Exception ex) {
                        logger.debug("Error disconnecting from vmware server", ex);
                    }
                }
            }
        }catch(Exception ex){
                logger.error("Error getting VMware extension list: {}",ex.getMessage());
                throw new ZebiException(ex.getMessage());
            }
        return list;
    }

    /**
     * Returns both LU id mappings under the keys 'iSCSI' and 'FC', built with the same
     * DataCollector calls the datastore scan uses.
     */
    @Override
    public Map<String, Map<String, String>> fetchAllDiskLuIDs() {
        HashMap<String, String> luIdToVolumeNameMappingForISCSI = DataCollector.getLUIdToVolumeNameMapping("iSCSI", true);
        HashMap<String, String> luIdToVolumeNameMappingForFC = DataCollector.getLUIdToVolumeNameMapping("FC", false);

        Map<String, Map<String, String>> res = new HashMap<>();

        res.put("iSCSI", luIdToVolumeNameMappingForISCSI);
        res.put("FC", luIdToVolumeNameMappingForFC);

        return res;
    }

    /**
     * Maps every share's mount point to its ZFS dataset name across the pools poolService returns.
     * If two shares report the same mount point, the one seen later wins.
     */
    @Override
    public Map<String, String> fetchAllSharepath() {
        Map<String, String> sharePathMap = new HashMap<>();
        List<Pool> pools = poolService.getLightPoolListHA(false);

        for (Pool pool : pools) {
             List<SubProject> subProjects = subprojectService.getShareList(pool);

             for (SubProject s : subProjects) {
                 sharePathMap.put(s.getMountPoint(), s.getZfsDataSetName());
             }

        }
        return sharePathMap;
    }
}
