/*
 * Publishes the appliance's block volumes, their snapshots and their clones as CIM storage-volume
 * instances for a WBEM server. Each volume, snapshot or clone is first turned into a
 * StorageVolumeData by processVolumeDataExec, which fills keys, names, redundancy, block counts
 * and status. processVolumeDataType then overrides some fields for snapshots and clones, and
 * generateInstance turns the data into a CIMInstance. Enumeration, association and replica queries
 * run as background tasks through threadedExecTask and stream results into a shared
 * CloseableAddableIterator. The worker that fills an iterator must call done() on it exactly once,
 * and the needToCloseIter flags pass that duty down the call chain. Single lookups come through
 * the two getInstance overloads, which send snapshot device IDs and plain volume device IDs down
 * separate paths.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventData;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.smi.library.RedundantPool;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents the storage volumes in the system.
 * <p>
 * The storage volume class contains a list of all volumes(IE lun's dataset's)
 * and some volume information. There can be an association between a storage
 * volume and a storage pool, we return all volumes and snapshots from a pool.
 */
public class StorageVolumeProvider extends BaseProvider<StorageVolumeData> {
    /**
     * Service beans looked up from the Spring context in initialize; they stay null until
     * initialize succeeds, so every other method depends on it having run first.
     */
    private ClusterService clusterService;
    private DiskService diskService;
    private PoolService poolService;
    private SubProjectService subProjectService;
    private SnapshotService snapshotService;

    /**
     * Multiplier applied by convertBlockSizeToBytes to both the "KB" and the "KiB" suffix, so the
     * two are treated as the same 1024-byte unit.
     */
    public static final double KB = 1024.0;

    /**
     * Runs the base initialization first, then resolves the five service beans by name; any
     * failure, including a missing bean or a failed cast, is logged and rethrown as a CIM failure,
     * so the provider never starts half-wired.
     */
    @Override
    public void initialize(final ProviderHandle handle)
            throws WBEMException { 
        super.initialize(handle);
        // Catching Throwable here also catches ClassCastException from a bean of the wrong type
        // and errors raised inside the Spring lookup.
        try {
            clusterService =  (ClusterService) SpringApplicationContext
                    .getBean("clusterService");
            diskService = (DiskService) SpringApplicationContext.getBean("diskService");
            subProjectService = (SubProjectService) SpringApplicationContext
                    .getBean("subProjectService");
            poolService = (PoolService)SpringApplicationContext.getBean("poolService");
            snapshotService= (SnapshotService)SpringApplicationContext.getBean("snapshotService");
        } catch (final Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation in "
                            + getClassName() + " .", th);
            throw GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }

    }

    /**
     * Builds the CIM object path from the request's scheme, host, port and namespace, but always
     * uses this provider's own class name rather than the name in pOP; keys are built once and
     * reused as the first four properties.
     */
    @Override
    public CIMInstance generateInstance(final CIMObjectPath pOP,
            final StorageVolumeData volumeData) throws WBEMException {
        final String classname = pOP.getObjectName();
        // Any failure while building keys or properties, such as a null array element, is turned
        // into a CIM_ERR_FAILED WBEMException that carries only the original message.
        try {
            /** Generate the properties we need. */
            final CIMProperty<?>[] keys = getKeys(volumeData);
            /** Generate the new op. */
            final CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
                    pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    getClassName(), keys);
            /** Add the properties to the property set. */
            final CIMProperty<?>[] props = getProperties(volumeData, classname,
                    keys);
            return new CIMInstance(op, props);
        } catch (final Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    /**
     * Dispatches an association request by the class name of the CIMObjectPath stored in
     * searchKeys, then hands the matching lookup to a background task that fills iter; when no
     * branch starts a task, the finally block closes iter so the caller is never left waiting.
     */
    @Override
    public void getAssociationData(final CloseableAddableIterator<CIMInstance> iter,
            final Map<String, Object> searchKeys, final String[] propertyList,
            final FQLParser fqlParser) throws WBEMException {
        // Ownership flag for iter: it starts true and is set false only once a background task has
        // been queued, since from then on that task is responsible for calling done().
        boolean needToCloseIter = true;
        try {
            if (null != searchKeys && !searchKeys.isEmpty()) {
                // The object path is stored in searchKeys under the simple class name, i.e. the
                // key "CIMObjectPath".
                final String objPathKey = CIMObjectPath.class.getSimpleName();
                CIMObjectPath objPathLocal = null;
                if (!StringUtil.isWhite(objPathKey)) {
                    objPathLocal = (CIMObjectPath) searchKeys.get(objPathKey);
                }
                // Placeholder used when no object path was supplied; it matches none of the class
                // names below, so the request falls through to the warning branch and iter is
                // closed.
                String classNameOp = "Invalid Class Name Operation - object Path invalid?";
                if (null != objPathLocal) {
                    classNameOp = objPathLocal.getObjectName();
                }
                final CIMObjectPath objPath = objPathLocal;

                // Pool-side associations: the "PoolID" search key is passed on as the pool name
                // whose volumes and snapshots are listed.
                if (classNameOp.equalsIgnoreCase("SELSARIO_ConcreteStoragePool")
                        || classNameOp
                                .equalsIgnoreCase("SELSARIO_AllocatedFromConcretePool")) {
                    final String poolID = (String) searchKeys.get("PoolID");
                    // Both the pool ID and the object path must be present; otherwise no task is
                    // queued and the finally block closes iter.
                    if (null != poolID && null != objPath) {
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                getStorageVolumesInPool(poolID, iter, propertyList, objPath, fqlParser);
                            }
                        };
                        // The lambda captures iter, propertyList, objPath and fqlParser, so these
                        // must stay valid after this method returns.
                        threadedExecTask(r);
                        needToCloseIter = false;
                    }
                } else if (classNameOp
                        .equals("SELSARIO_FixedStorageSetting")) {
                    // This class-name test uses equals, so it is case-sensitive, unlike the
                    // equalsIgnoreCase tests in the other branches.
                    final String redundancyType = (String) searchKeys.get("redundancyType");
                    if (null != redundancyType && null != objPath) {
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                getRedundancyVolumes(redundancyType, iter, propertyList, objPath, fqlParser);
                            }
                        };
                        threadedExecTask(r);
                        needToCloseIter = false;
                    }
                } else if (classNameOp.equalsIgnoreCase("SELSARIO_StorageVolumeSetting")
                        || classNameOp.equalsIgnoreCase("SELSARIO_StorageVolume")) {
                    // Setting and self associations look up a single volume or snapshot by its
                    // DeviceID; an empty DeviceID skips the lookup and closes iter.
                    final String deviceId = (String) searchKeys.get("DeviceID");
                    if (!StringUtil.isEmpty(deviceId) && null != objPath) {
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                getVolumesById(deviceId, iter, propertyList, objPath, fqlParser);
                            }
                        };
                        threadedExecTask(r);
                        needToCloseIter = false;
                    }
                } else if (classNameOp.equalsIgnoreCase("SELSARIO_StorageVolumeSynchronized")) {
                    // Replica associations: the DeviceID names the source volume or snapshot, and
                    // the SELSARIO_StorageVolume entry, which may be null, is passed along as the
                    // source instance.
                    final String deviceID = (String) searchKeys.get("DeviceID");
                    final CIMInstance instVolume = (CIMInstance) searchKeys.get("SELSARIO_StorageVolume");
                    if (!StringUtil.isEmpty(deviceID) && null != objPath) {
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // Passing true makes getLocalReplicasForVolumePath the owner of
                                // iter, so it closes iter when it finishes.
                                getLocalReplicasForVolumePath(deviceID, instVolume, iter, propertyList, objPath,
                                        fqlParser,
                                        true);
                            }
                        };
                        threadedExecTask(r);
                        needToCloseIter = false;
                    }
                } else {
                    // A new Exception is passed only to record a stack trace in the log; nothing
                    // is thrown to the caller.
                    log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName()
                            + " search keys missing required property: "
                            + searchKeys, new Exception());
                }
            } else {
                log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName()
                        + " no search keys passed into assocation function",
                        new Exception());
            }
        } finally {
            // Reached both after a task was queued, when the flag is false and the task closes
            // iter, and after early exits, when the flag is true and iter is closed here.
            if (needToCloseIter) {
                iter.done();
            }
        }
    }

    /**
     * Method to return the volume path of the zfsVolume.
     * @param objPathVolume
     */
    public static String getZfsVolumePath(final CIMObjectPath objPathVolume) {
        // Returns the raw DeviceID key value, which is the dataset path of the volume, or the
        // snapshot path for a snapshot; a missing key gives null, and a non-String value throws
        // ClassCastException.
        return (String) objPathVolume.getKeyValue("DeviceID");
    }

    /**
     * Method to return the volume path of the zfsVolume.
     * @param instance
     */
    public static String getZfsVolumePath(final CIMInstance instance) {
        // Delegates to the object-path overload using the instance's own object path.
        return getZfsVolumePath(instance.getObjectPath());
    }
    
    /**
     * Method to return the leaf name of the zfsVolume.
     * @param instance
     */
    public static String getZfsVolumePathLeaf(final CIMInstance instance) {
    	// Parses the instance's DeviceID as a DatasetPath and returns only its leaf component.
    	DatasetPath path = new DatasetPath(getZfsVolumePath(instance.getObjectPath()));
        return path.getDatasetPathLeaf();
    }
   
    /**
     * Method to return the leaf name of the zfsVolume.
     * @param objPathVolume
     */
    public static String getZfsVolumePathLeaf(CIMObjectPath objPathVolume) {
        // Same as the instance overload, but starts directly from an object path.
        DatasetPath path = new DatasetPath(getZfsVolumePath(objPathVolume));
        return path.getDatasetPathLeaf();
    }

    /**
     * Method to return the pool name of the zfsVolume.
     * @param objPathVolume
     */
    public static String getZfsPathPool(final CIMObjectPath objPathVolume) {
        // Parses the DeviceID and returns the pool component of the dataset path.
        DatasetPath path = new DatasetPath(getZfsVolumePath(objPathVolume));
        return path.getPoolName();
    }

    /**
     * Background task for pool associations: lists the volumes in poolName, emits each volume
     * followed by its snapshots into iter, and always closes iter when done.
     */
    private void getStorageVolumesInPool(final String poolName,
            final CloseableAddableIterator<CIMInstance> iter, final String[] propertyList,
            final CIMObjectPath objPath,
            FQLParser fqlParser) {
        try {
            HashMap<String, Pool> poolsMap = new HashMap<String, Pool>();
            // The library both returns the volumes and fills poolsMap with the pools it read, so
            // processVolumeData can look up each volume's pool without another service call.
            List<SubProject> subProjects = StorageVolumeLibrary.getStorageVolumesInPool(poolsMap, poolName,
                    poolService,
                    subProjectService);

            for (final SubProject subProject : subProjects) {
                // Stops early if the consumer has already closed the iterator.
                if (iter.isDone()) {
                    break;
                }
                try {
                    StorageVolumeData volumeData = new StorageVolumeData(propertyList);
                    // A false result means the volume is a clone that is not listed (clone type
                    // 1), so neither it nor its snapshots are emitted.
                    boolean volumesEnumerated = processVolumeData(volumeData, subProject, poolsMap);
                    if (!volumesEnumerated) {
                        continue;
                    }
                    // The FQL filter, when present, is applied to the full instance before
                    // properties are trimmed, so queries can test properties that are not in
                    // propertyList.
                    CIMInstance inst = generateInstance(objPath, volumeData);
                    // Snapshots are requested with needToCloseIter false because this loop still
                    // owns iter; the snapshot helper mutates subProject, which is not used again
                    // in this iteration.
                    if (null == fqlParser || fqlParser.evaluate(inst)) {
                        iter.add(inst.filterProperties(propertyList));
                    }

                    /** Get the snapshots now for this volume and add them to the iterator. */
                    getSnapshotsForVolume(iter, volumeData.getDeviceID(), subProject, poolsMap, propertyList, objPath,
                            fqlParser, false);
                } catch (Exception ex) {
                    // Per-volume failures are logged and the loop moves on to the next volume, so
                    // one bad dataset does not end the enumeration.
                    String msg = String.format("Error enumerating %s getStorageVolumesInPool volume. msg:%s",
                            subProject.getZfsDataSetName(), ex.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        } catch (Throwable th) {                        
            // Failures outside the loop, such as the initial library call, are reported to the
            // consumer through iter.setException before the finally block closes it.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    "Unable to talk to instrumentation in method getStorageVolumesInPool", th);
            iter.setException(GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath(getClassName()), th, "EnumerateInstances",
                            "GetInstrumentationData"));
        } finally {
            // Closing in finally guarantees the consumer is released even after an exception.
            iter.done();
            
        }
    }

    /**
     * Method to return volumes by redundancy.
     * 
     * 
     * @param redundancyType
     * @param iter
     * @param propertyList
     * @param op 
     */
    private void getRedundancyVolumes(String redundancyType, final CloseableAddableIterator<CIMInstance> iter,
            String[] propertyList, CIMObjectPath op, FQLParser fqlParser) {

        // Follows the same volume-then-snapshots flow as getStorageVolumesInPool, but the volumes
        // are chosen by redundancy type of their pools rather than by pool name.
        try {
            HashMap<String, Pool> poolsMap = new HashMap<String, Pool>();
            // Fills poolsMap as a side effect, like getStorageVolumesInPool, so the pool of each
            // returned volume is found in the map later.
            List<SubProject> subProjects = StorageVolumeLibrary.getStorageVolumesByRedundancy(poolsMap,
                    redundancyType,
                    poolService, subProjectService);

            for (final SubProject subProject : subProjects) {
                if (iter.isDone()) {
                    break;
                }
                try {
                    StorageVolumeData volumeData = new StorageVolumeData(propertyList);
                    boolean volumesEnumerated = processVolumeData(volumeData, subProject, poolsMap);
                    if (!volumesEnumerated) {
                        continue;
                    }
                    CIMInstance inst = generateInstance(op, volumeData);
                    if (null == fqlParser || fqlParser.evaluate(inst)) {
                        iter.add(inst.filterProperties(propertyList));
                    }

                    /** Get the snapshots now for this volume and add them to the iterator. */
                    getSnapshotsForVolume(iter, volumeData.getDeviceID(), subProject, poolsMap, propertyList, op,
                            fqlParser, false);
                } catch (Exception ex) {
                    String msg = String.format("Error enumerating %s volume subprojects. msg:%s",
                            subProject.getZfsDataSetName(), ex.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    "Unable to talk to instrumentation in method getRedundancyVolumes()", th);
            iter.setException(GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData"));
            
        } finally {
            iter.done();
            
        }
    

    }

    /**
     * Method to return single instance of volume by Id.
     * 
     * @param deviceId
     * @param iter
     * @param propertyList
     * @param op 
     */
    private void getVolumesById(final String deviceId,
            final CloseableAddableIterator<CIMInstance> iter, final String[] propertyList,
            final CIMObjectPath op,
            FQLParser fqlParser) {
        // getInstance throws an instance-not-found WBEMException when the device does not resolve;
        // it lands in the catch below and is passed to the consumer, so a missing volume ends as
        // an error on iter rather than an empty result.
        try {
            // Accepts either a volume or a snapshot DeviceID; getInstance picks the path by
            // whether the ID is a snapshot.
            CIMInstance instance = getInstance(deviceId, op, propertyList);
            if (null == fqlParser || fqlParser.evaluate(instance)) {
                iter.add(instance.filterProperties(propertyList));
            }
        } catch (final Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    "Unable to talk to instrumentation in method getVolumesById()", th);
            iter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
                    getClassName()),
                    th, "EnumerateInstances", "GetInstrumentationData"));
           
        } finally {
            iter.done();
        }
    }

    /**
     * Lists the local replicas of a source: clones of a snapshot, or, for a plain volume, its
     * clones and snapshots as enabled by the library's mode switches.
     */
    private void getLocalReplicasForVolumePath(final String volumeDeviceId, final CIMInstance instVolume,
            final CloseableAddableIterator<CIMInstance> iter,
            final String[] propertyList,
            final CIMObjectPath objPath, FQLParser fqlParser, final boolean needToCloseIter) {
        try {
            DatasetPath volPath = new DatasetPath(volumeDeviceId);
            // A snapshot source only has clones below it, so only getClonesForSnapshot runs, with
            // the caller's ownership flag.
            if (volPath.isSnapshot()) {
                /** Volume Path is a snapshot, clones will be children. */
                getClonesForSnapshot(volumeDeviceId, instVolume, iter, propertyList, objPath, fqlParser,
                        needToCloseIter);
            } else {
                // Clones are fetched with false so iter stays open for the snapshot pass that may
                // follow.
                if (StorageVolumeLibrary.isCloneChildOfVolumeMode()) {
                    getClonesOfVolume(volumeDeviceId, instVolume, iter, propertyList, objPath, fqlParser,
                            false);
                }

                // Only this last call gets the caller's flag; if snapshot mode is off, nothing
                // inside closes iter and the finally block below does it.
                if (StorageVolumeLibrary.isSnapshotChildOfVolumeMode()) {
                    getSnapshotsForVolume(iter, volumeDeviceId, null, null, propertyList, objPath, fqlParser,
                            needToCloseIter);
                }
            }
        } catch (final Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unexpected exception in method getLocalReplicasForVolumePath",
                    th);
            iter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
                    getClassName()),
                    th, "EnumerateInstances", "GetInstrumentationData"));
            
        } finally {
            // Some inner calls were given the same flag and may already have closed the iterator.
            // It is only closed here if it is still open, so done() is not called twice.
            if (needToCloseIter && !iter.isDone()) {
                iter.done();
            }
        }
    }

    /**
     * Emits the clones that depend on a plain volume, each as a volume instance; the mode check at
     * the top makes it a no-op unless clones are modelled as children of volumes.
     */
    private void getClonesOfVolume(final String volumeDeviceId, final CIMInstance instVolume,
            final CloseableAddableIterator<CIMInstance> iter,
            final String[] propertyList,
            final CIMObjectPath objPath, FQLParser fqlParser, final boolean needToCloseIter) {
        try {
            // Returning here still runs the finally block, so iter is closed if this call owns it.
            if (!StorageVolumeLibrary.isCloneChildOfVolumeMode()) {
                return;
            }

            DatasetPath volPath = new DatasetPath(volumeDeviceId);
            // No pool is looked up for clones of a volume, so each clone's redundancy type in
            // OtherIdentifyingInfo stays "unknown".
            Pool pool = null;
            // The library finds the datasets cloned from this volume's snapshots; a null or empty
            // list is only logged at debug and ends the call normally.
            List<String> childClonePaths = StorageVolumeLibrary.findChildClones(volPath.toString(),
                    snapshotService,
                    getLogger());
            if (null == childClonePaths || childClonePaths.size() <= 0) {
                log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
                        "Unable to find clone dependents for parent volume " + volumeDeviceId + " .",
                        null);
                return;
            }
            for (String childClonePath : childClonePaths) {
                try {
                    if (iter.isDone()) {
                        break;
                    }
                    SubProject subProject = subProjectService.getSubProject(childClonePath);
                    // A dependent that is not a clone is treated as an error; the ZebiException is
                    // caught below, logged, and the loop continues with the next path.
                    if (!subProject.isClone()) {
                        throw new ZebiException(String.format("Unexpected non clone dataset enumerated:%s",
                                childClonePath));
                    }

                    StorageVolumeData volumeData = new StorageVolumeData(propertyList);
                    // Calls the Exec variant directly because the pool is already known (here
                    // null) and no pools map exists.
                    boolean volumesEnumerated = processVolumeDataExec(volumeData, subProject, pool);
                    if (!volumesEnumerated) {
                        continue;
                    }
                    CIMInstance inst = generateInstance(objPath, volumeData);
                    // Skipping on a failed filter happens before properties are trimmed, so the
                    // filter sees every property.
                    if (null != fqlParser && !fqlParser.evaluate(inst)) {
                        continue;
                    }

                    iter.add(inst.filterProperties(propertyList));

                } catch (final Exception ex) {
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Exception in getClonesOfVolume, path:%s",
                            childClonePath), ex);
                }
            }
        } catch (final Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unexpected exception in method getClonesOfVolume", th);
            iter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()),
                    th,
                    "EnumerateInstances", "GetInstrumentationData"));
           
        } finally {
            if (needToCloseIter) {
                iter.done();
            }
        }

    }

    /**
     * Emits the clones created from one snapshot as volume instances, looking up their pool once
     * and reusing it for every clone in the list.
     */
    private void getClonesForSnapshot(final String volumeDeviceId, final CIMInstance instVolume,
            final CloseableAddableIterator<CIMInstance> iter,
            final String[] propertyList,
            final CIMObjectPath objPath, FQLParser fqlParser, final boolean needToCloseIter) {
        try {
            // Pool is resolved lazily from the first clone's pool name and then reused, since
            // clones of one snapshot are taken to share that pool.
            Pool pool = null;
            DatasetPath snapshotPath = new DatasetPath(volumeDeviceId);
            // The snapshot service returns the paths of datasets cloned from this snapshot; a null
            // result ends the call, and the finally block still closes iter when owned.
            List<String> clonePaths = snapshotService.getAllClonesForSubProjectSnapshot(snapshotPath.toString());
            if (null == clonePaths) {
                return;
            }

            for (String clonePath : clonePaths) {
                try {
                    if (iter.isDone()) {
                        break;
                    }
                    SubProject cloneSubProject = subProjectService.getSubProject(clonePath);
                    StorageVolumeData cloneVolumeData = new StorageVolumeData(propertyList);

                    // The lookup happens only once; if findPool returns null, it is tried again
                    // for the next clone.
                    if (null == pool) {
                        pool = StoragePoolLibrary.findPool(poolService, cloneSubProject.getPoolName());
                    }
                    boolean volumesEnumerated = processVolumeDataExec(cloneVolumeData, cloneSubProject,
                            pool);
                    if (!volumesEnumerated) {
                        continue;
                    }
                    CIMInstance cloneInst = generateInstance(objPath, cloneVolumeData);
                    if (null != fqlParser && !fqlParser.evaluate(cloneInst)) {
                        continue;
                    }

                    iter.add(cloneInst.filterProperties(propertyList));
                } catch (final Exception ex) {
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
                            "Exception in method getClonesForSnapshot, path:%s",
                            clonePath), ex);
                }

            }
        } catch (final Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unexpected exception in method getClonesForSnapshot", th);
            iter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()),
                    th,
                    "EnumerateInstances", "GetInstrumentationData"));
           
        } finally {
            if (needToCloseIter) {
                iter.done();
            }
        }

    }

    /**
     * Emits the snapshots of one volume as CIM instances: it collects StorageVolumeData through
     * the data overload into a private iterator, then turns each into a filtered instance on iter.
     */
    private void getSnapshotsForVolume(final CloseableAddableIterator<CIMInstance> iter, final String volumeDeviceId,
            SubProject subProject, HashMap<String, Pool> poolsMap, final String[] propertyList,
            final CIMObjectPath objPath,
            FQLParser fqlParser,
            final boolean needToCloseIter) {
        try {
            if (!StorageVolumeLibrary.isSnapshotChildOfVolumeMode()) {
                return;
            }

            // Callers such as getLocalReplicasForVolumePath pass null; the volume is then loaded
            // from the dataset part of the device ID, which strips any snapshot suffix.
            if (null == subProject) {
                DatasetPath path = new DatasetPath(volumeDeviceId);
                subProject = subProjectService.getSubProject(path.getDatasetPath());
            }
            // Without a pools map, a one-entry map is built from the volume's pool, so
            // processVolumeData can still find the pool and fill in redundancy.
            if (null == poolsMap) {
                poolsMap = new HashMap<String, Pool>();
                Pool pool = StoragePoolLibrary.findPool(poolService, subProject.getPoolName());
                poolsMap.put(subProject.getPoolName(), pool);
            }
            // A private iterator keeps the StorageVolumeData step separate from the CIM conversion
            // and filtering done here.
            CloseableAddableIterator<StorageVolumeData> iterSnap = new CloseableAddableIterator<>();
            // The inner call is given true, so it calls done() on iterSnap in its finally block
            // before the loop below reads it.
            getSnapshotsForVolume(iterSnap, volumeDeviceId, subProject, poolsMap, propertyList, true);
            while (iterSnap.hasNext()) {
                StorageVolumeData volumeData = iterSnap.next();
                CIMInstance instSnap = generateInstance(objPath, volumeData);
                if (null != fqlParser && !fqlParser.evaluate(instSnap)) {
                    continue;
                }

                iter.add(instSnap.filterProperties(propertyList));
            }
        } catch (final Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    "Unexpected exception in method getSnapshotsForVolume(inst)", th);

            iter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()),
                    th,
                    "EnumerateInstances", "GetInstrumentationData"));
           
        } finally {
            if (needToCloseIter) {
                iter.done();
            }
        }
    }

    /**
     * Builds one StorageVolumeData per snapshot of the volume by pointing the volume object at
     * each snapshot path in turn and running the normal volume processing on it.
     */
    private void getSnapshotsForVolume(final CloseableAddableIterator<StorageVolumeData> iter,
            final String volumeDeviceId, SubProject subProject,
            HashMap<String, Pool> poolsMap, final String[] propertyList, final boolean needToCloseIter) {
        try {
            if (!StorageVolumeLibrary.isSnapshotChildOfVolumeMode()) {
                return;
            }

            // The subProject must be a Volume; any other SubProject type throws
            // ClassCastException, caught by the outer catch.
            Volume volume = (Volume) subProject;
            DatasetPath volPath = new DatasetPath(volumeDeviceId);
            // Snapshots are listed by dataset path, so a device ID that already names a snapshot
            // still lists its volume's snapshots.
            List<Snapshot> snapshotsFound = snapshotService.getSnapshotListForPath(volPath.getDatasetPath());
            if (null == snapshotsFound || snapshotsFound.size() <= 0) {
                log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
                        "Unable to find snapshot dependents for parent volume " + volumeDeviceId + " .",
                        null);
                return;
            }
            for (Snapshot snapshot : snapshotsFound) {
                try {
                    // The private iterator in the caller is never closed by the consumer, but
                    // callers that pass their own iterator can stop this loop this way.
                    if (iter.isDone()) {
                        break;
                    }
                    StorageVolumeData volumeData = new StorageVolumeData(propertyList);
                    // A fresh path is parsed for every snapshot so the previous snapshot name
                    // never leaks into the next path.
                    DatasetPath snapshotPath = new DatasetPath(volumeDeviceId);
                    snapshotPath.setSnapshotName(snapshot.getSnapshotName());
                    // Changes the caller's Volume object in place; after the loop, its dataset
                    // name and name belong to the last snapshot processed.
                    volume.setZfsDataSetName(snapshotPath.toString());
                    volume.setName(snapshotPath.getSnapshotName());
                    // Because the dataset path now names a snapshot, processVolumeDataType inside
                    // this call applies the snapshot overrides to device ID, usage, access and
                    // redundancy.
                    boolean volumesEnumerated = processVolumeData(volumeData, volume, poolsMap);

                    if (!volumesEnumerated) {
                        continue;
                    }
                    iter.add(volumeData);
                } catch (ZebiException ex) {
                    String msg = String.format("Error enumerating getSnapshotsForVolume, snapshot path:%s",
                            snapshot.getSnapshotName());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        } catch (final Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    "Unexpected exception in method getSnapshotsForVolume(data)", th);
            iter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()),
                    th,
                    "EnumerateInstances", "GetInstrumentationData"));
           
        } finally {
            if (needToCloseIter) {
                iter.done();
            }
        }
    }

    /**
     * Background task for enumeration: processes every volume on the system into pIter, optionally
     * followed by each volume's snapshots, and always closes pIter at the end.
     */
    private void getVolumes(final CloseableAddableIterator<StorageVolumeData> pIter,
            final String[] pPropertyList, boolean includeSnapshots) {
        try {

            HashMap<String, Pool> poolsMap = new HashMap<String, Pool>();
            List<SubProject> subProjects = StorageVolumeLibrary.getAllVolumes(poolsMap, poolService,
                    subProjectService);
            for (SubProject subProject : subProjects) {
                try {
                    StorageVolumeData volumeData = new StorageVolumeData(pPropertyList);
                    boolean volumesEnumerated = processVolumeData(volumeData, subProject, poolsMap);

                    if (!volumesEnumerated) {
                        continue;
                    }
                    pIter.add(volumeData);
                
                    // Snapshots are fetched after the volume data is added, with false so pIter
                    // stays open for the remaining volumes.
                    if (includeSnapshots) {
                        getSnapshotsForVolume(pIter, volumeData.getDeviceID(), subProject, poolsMap, pPropertyList,
                                false);
                    }
                } catch (Exception ex) {
                    String msg = String.format("Error enumerating %s volume. msg:%s",
                            subProject.getZfsDataSetName(), ex.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        } catch (final Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    "Unable to talk to instrumentation in " + getClassName() + " .", th);
            pIter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
                    getClassName()),
                    th, "EnumerateInstances", "GetInstrumentationData"));
            
        } finally {
            // pIter is always closed here, on success and on failure.
            pIter.done();
        }

    }

    /**
     * The CIM class name used for object paths, CreationClassName and error paths throughout this
     * provider.
     */
    @Override
    protected String getClassName() {
        return "SELSARIO_StorageVolume";
    }

    /**
     * Default enumeration includes snapshots alongside volumes.
     */
    @Override
    public void getInstrumentationData(final CloseableAddableIterator<StorageVolumeData> pIter,
            final String[] pPropertyList) throws WBEMException {
        getInstrumentationData(pIter, pPropertyList, true);
    }

    /**
     * Returns at once; the queued task fills pIter and closes it, so callers must read from pIter
     * instead of expecting results on return.
     */
    public void getInstrumentationData(final CloseableAddableIterator<StorageVolumeData> pIter,
            final String[] pPropertyList, final boolean includeSnapshots) throws WBEMException {

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                getVolumes(pIter, pPropertyList, includeSnapshots);
            }
        };
        threadedExecTask(r);
    }

    /**
     * Builds the four key properties in a fixed order; getProperties copies them by index 0 to 3,
     * so the order must stay the same in both methods.
     */
    private CIMProperty<?>[] getKeys(final StorageVolumeData volumeData) {
        /** Set up the keys. */
        final CIMProperty<?>[] keys = {
                new CIMProperty("SystemCreationClassName",
                        CIMDataType.STRING_T, volumeData.getSystemCreationClassName(), true),
                new CIMProperty("SystemName",
                        CIMDataType.STRING_T, volumeData.getSystemName(), true),
                new CIMProperty("CreationClassName",
                        CIMDataType.STRING_T, volumeData.getCreationClassName(), true),
                new CIMProperty("DeviceID",
                        CIMDataType.STRING_T, volumeData.getDeviceID(), true)

        };
        return keys;
    }

    /**
     * Lists all 28 properties of the instance: the four keys followed by 24 values read from
     * volumeData; the CIM type of each entry must match the Java type its getter returns.
     */
    private CIMProperty<?>[] getProperties(final StorageVolumeData volumeData,
            final String pClassname, final CIMProperty<?>[] keys) {

        /** Add the properties to the property set. */
        final CIMProperty<?>[] props = {
                keys[0],
                keys[1],
                keys[2],
                keys[3],
                new CIMProperty("ElementName",
                        CIMDataType.STRING_T, volumeData.getElementName()),
                new CIMProperty("Name",
                        CIMDataType.STRING_T, volumeData.getName()),
                new CIMProperty("OtherIdentifyingInfo",
                        CIMDataType.STRING_ARRAY_T, volumeData.getOtherIdentifyingInfo()),
                new CIMProperty("IdentifyingDescriptions",
                        CIMDataType.STRING_ARRAY_T, volumeData.getIdentifyingDescriptions()),
                new CIMProperty("NameFormat",
                        CIMDataType.UINT16_T, volumeData.getNameFormat()),
                new CIMProperty("NameNamespace",
                        CIMDataType.UINT16_T, volumeData.getNameNamespace()),
                new CIMProperty("ExtentStatus",
                        CIMDataType.UINT16_ARRAY_T, volumeData.getExtentStatus()),
                new CIMProperty("OperationalStatus",
                        CIMDataType.UINT16_ARRAY_T, volumeData.getOperationalStatus()),
                new CIMProperty("BlockSize",
                        CIMDataType.UINT64_T, volumeData.getBlockSize()),
                new CIMProperty("NumberOfBlocks",
                        CIMDataType.UINT64_T, volumeData.getNumberOfBlocks()),
                new CIMProperty("ConsumableBlocks",
                        CIMDataType.UINT64_T, volumeData.getConsumableBlocks()),
                new CIMProperty("IsBasedOnUnderlyingRedundancy",
                        CIMDataType.BOOLEAN_T, volumeData.getIsBasedOnUnderlyingRedundancy()),
                new CIMProperty("NoSinglePointOfFailure",
                        CIMDataType.BOOLEAN_T, volumeData.getNoSinglePointOfFailure()),
                new CIMProperty("DataRedundancy",
                        CIMDataType.UINT16_T, volumeData.getDataRedundancy()),
                new CIMProperty("PackageRedundancy",
                        CIMDataType.UINT16_T, volumeData.getPackageRedundancy()),
                new CIMProperty("DeltaReservation",
                        CIMDataType.UINT8_T, volumeData.getDeltaReservation()),
                new CIMProperty("Primordial",
                        CIMDataType.BOOLEAN_T, volumeData.getPrimordial()),
                new CIMProperty("ExtentDiscriminator",
                        CIMDataType.STRING_ARRAY_T, volumeData.getExtentDiscriminator()),
                new CIMProperty("CanDelete",
                        CIMDataType.BOOLEAN_T, volumeData.getCanDelete()),
                new CIMProperty("HealthState",
                        CIMDataType.UINT16_T, volumeData.getHealthState()),
                new CIMProperty("Access",
                        CIMDataType.UINT16_T, volumeData.getAccess()),
                new CIMProperty("ExtentStripeLength",
                        CIMDataType.UINT64_T, volumeData.getExtentStripeLength()),
                new CIMProperty("ThinlyProvisioned",
                        CIMDataType.BOOLEAN_T, volumeData.getThinlyProvisioned()),
                new CIMProperty("Usage",
                        CIMDataType.UINT16_T, volumeData.getUsage())
        };
        return props;
    }

    /**
     * Picks the volume's pool from poolsMap by pool name, then delegates to processVolumeDataExec;
     * returns false when the volume should not be listed.
     */
    public boolean processVolumeData(final StorageVolumeData volumeData, final SubProject subProject,
            HashMap<String, Pool> poolsMap) {
        // A null volumeData is rejected at once rather than failing partway through filling
        // fields.
        if (null == volumeData) {
            throw new ZebiException("Invalid null volume data passed to process volume data");
        }
        Pool pool = null;
        // A null map or an empty pool name leaves pool null, so the redundancy type reported stays
        // "unknown".
        if (null != poolsMap && !StringUtils.isEmpty(subProject.getPoolName())) {
            pool = poolsMap.get(subProject.getPoolName());
        }
        return processVolumeDataExec(volumeData, subProject, pool);
    }

    /**
     * Fills every field of volumeData from a volume, its pool and its space info, and returns
     * true, or false for clones of type 1; processVolumeDataType runs last and overrides the
     * fields that differ for snapshots and clones.
     */
    private boolean processVolumeDataExec(final StorageVolumeData volumeData, final SubProject subProject, Pool pool) {
        // The key fields are set before the clone check, so even a skipped clone leaves volumeData
        // with valid keys and device ID.
        volumeData.setSystemCreationClassName(StorageArrayLibrary
                .getScopingSystemClass(SMIConst.SystemScope.EntireArray));

        volumeData.setCreationClassName(getClassName());

        /** Pull out the system name. */
        volumeData.setSystemName(StorageArrayLibrary
                .getScopingSystemName(clusterService,
                        SMIConst.SystemScope.LocalController));

        /** Pull the device id here. */
        volumeData.setDeviceID(subProject.getZfsDataSetName());

        // The cast requires every SubProject reaching this method to be a Volume; anything else
        // throws ClassCastException, which callers log and skip.
        Volume vol = (Volume) subProject;
        DatasetPath volPath = new DatasetPath(subProject.getZfsDataSetName());
        // Clones whose clone type is 1 return false here, and callers skip them without emitting
        // an instance.
        if (vol.isClone() && 1L == vol.getCloneType()) {
            /** Only enumerate clones by name (not data replication paths)*. */
            return false;

        }
        // For a dataset path with project "proj" and dataset "lun1", ElementName becomes
        // "proj/lun1"; if either part is blank, the subproject's own name is used.
        String elementName = subProject.getName();
        if (!StringUtil.isWhite(volPath.getProjectName()) && !StringUtil.isWhite(volPath.getDatasetName())) {
            elementName = volPath.getProjectName() + "/" + volPath.getDatasetName();
        }
        volumeData.setElementName(elementName);

        volumeData.setName(vol.getLuName());

        // The block size string is converted to bytes and truncated, e.g. "8KB" becomes 8192.0 and
        // is stored as "8192".
        volumeData.setBlockSize(String.valueOf((long) convertBlockSizeToBytes(vol.getBlockSize())));

        // The identifying-info array and its description array below are parallel, so each value
        // at index i is labelled by the description at the same index.
        String redundancyType = "unknown";
        String redundancyName = "redundancyType";
        if (null != pool && !StringUtil.isEmpty(pool.getRedundancyType())) {
            redundancyType = pool.getRedundancyType();
        }
        // The RedundantPool wrapper supplies the copy count and RAID fault tolerance used in the
        // redundancy sums below, even when pool is null.
        RedundantPool redundantPool = new RedundantPool(pool, true);
        /** Set the other identifying info. */
        volumeData.SetOtherIdentifyingInfo(new String[] {
                subProject.getGuid(),
                subProject.getPurpose(),
                String.valueOf(subProject.isClone()),
                String.valueOf(subProject.isLocalDataset()),
                redundancyType
        });
        // These five labels must stay in step with the five values in OtherIdentifyingInfo above.
        volumeData.setIdentifyingDescriptions(new String[] {"guid", "purpose", "clone", "localDataset",
                redundancyName});
        /** The name will always be this format. */
        volumeData.setNameFormat(SMIConst.NameFormat.NAA.ordinal());

        /** The name will always be this namespace. */
        volumeData.setNameNamespace(SMIConst.NameNamespace.VPD83Type3.ordinal());

        /** We are always based on underlying redundancy. */
        volumeData.setIsBasedOnUnderlyingRedundancy(true);

        /** There are no single points of failure here. */
        volumeData.setNoSinglePointOfFailure(true);

        /** Set the redundancy messages up correctly. */
        int zfsDataCopies = Integer.parseInt(subProject.getCopies());
        // The dataset's extra copies are added to the pool's copies: a pool copy count of 2 with
        // copies "2" gives 2 + (2 - 1) = 3; a non-numeric copies value throws
        // NumberFormatException from parseInt.
        int dataRedundancy = redundantPool.getRedundancyCopyCount() + (zfsDataCopies - 1);
        volumeData.setDataRedundancy(dataRedundancy);
        // Same rule for fault tolerance: a RAID fault tolerance of 1 with copies "2" gives 1 + 1 =
        // 2.
        int packageRedundancy = redundantPool.getRaidFaultTolerance() + (zfsDataCopies - 1);
        volumeData.setPackageRedundancy(packageRedundancy);

        /** Read the space info of the volume. */
        ZfsObjectSpaceInfo spaceInfo = subProjectService.getLunSpaceInfo(vol);
        // Dataset space feeds the thin-provisioned block count, and all reserved space feeds the
        // thick one and the reservation percentage.
        double datasetSpace = spaceInfo.getDatasetSpace();
        double reservedSpace = spaceInfo.getAllReservedSpace();
        // The volume size is converted to bytes from its size and unit so it can be divided by the
        // block size in bytes.
        double totalVolumeSize = ProjectServiceHelper.getBytesFromVariousScales(vol.getVolSize(), vol.getVolSizeUnit());

        /*
         * Set the number of thin space blocks if we have thin provisioning
         * otherwise the #reserved.
         */
        double consumableBlocks = (vol.getThinProvisioning().booleanValue())
                ? datasetSpace / convertBlockSizeToBytes(vol.getBlockSize())
                : reservedSpace / convertBlockSizeToBytes(vol.getBlockSize());
        // Reservation as a percentage of volume size: 5368709120 reserved bytes of a
        // 10737418240-byte volume gives 50.0, stored as "50".
        double reservationPercent = (100.0 * reservedSpace / totalVolumeSize);

        /** Set the # of blocks. */
        double blocks = totalVolumeSize / convertBlockSizeToBytes(vol.getBlockSize());
        // ConsumableBlocks is capped at the volume's block count, e.g. 10737418240 / 8192 =
        // 1310720 blocks, so reserved or used space beyond the volume size never reports more
        // consumable blocks than the volume has.
        if (blocks < consumableBlocks) {
            consumableBlocks = blocks;
        }
        // All three counts are truncated toward zero by the long cast before being stored as
        // strings.
        volumeData.setConsumableBlocks(String.valueOf((long) consumableBlocks));
        volumeData.setDeltaReservation(String.valueOf((long) reservationPercent));
        volumeData.setNumberOfBlocks(String.valueOf((long) blocks));

        /** We can always be deleted. */
        volumeData.setCanDelete(true);

        /** No, we are not considered primordial. */
        volumeData.setPrimordial(false);

        /** The extent stripe length is not set. */
        volumeData.setExtentStripeLength(null);

        /** Set the health state from the volume status. */
        volumeData.setHealthState(StorageArrayLibrary.getIntegerHealthState(vol.getLuStatus()));

        /** Set the operational status from the volume status. */
        volumeData.setOperationalStatus(new int[] {
                StorageArrayLibrary.getIntegerOperationalState(vol.getLuStatus())
        });

        /** The pool name is part of this volume. */
        volumeData.setPoolID(subProject.getPoolName());
        volumeData.setThinlyProvisioned(vol.getThinProvisioning());
        // Reserved space size defaults to zero bytes and is computed from the reservation value
        // and its metric only when the reservation is enabled.
        String reservationSpace = "0";
        if (vol.isReservationEnabled()) {
            final long reservedSpaceSizeValue = ProjectServiceHelper.getBytesFromVariousScales(vol.getReservation(),
                    vol.getReservationMetric());
            reservationSpace = Long.toString(reservedSpaceSizeValue);
        }
        volumeData.setReservedSpaceSize(new UnsignedInteger64(reservationSpace));
        // Must run after all other fields are set, since for snapshots it replaces device ID,
        // names, operational status and the redundancy values computed above.
        processVolumeDataType(volumeData, volPath, vol.isClone());

        return true;
    }

    /**
     * Sets usage, access, extent discriminators and extent status by kind of dataset: snapshots
     * become read-only delta replicas with fixed redundancy, clones local replica targets, and
     * anything else unrestricted read-write volumes.
     */
    public void processVolumeDataType(final StorageVolumeData volumeData, final DatasetPath path,
            final boolean isClone) {
        // Both lists are built per call and copied into arrays at the end, so the arrays always
        // match what was chosen for this path.
        List<String> descriminatorList = new ArrayList<String>();
        List<Integer> extentStatusList = new ArrayList<Integer>();

        /** Snapshots are delta replicas, clones local replicas, all else unrestricted. */
        if (path.isSnapshot()) {
            // The snapshot's full path becomes the device ID, so snapshot instances are keyed by
            // the snapshot path rather than the volume path.
            volumeData.setDeviceID(path.toString());
            String elementName = path.getSnapshotName();
            volumeData.setElementName(elementName);
            // Snapshots report an empty Name, replacing the LU name set earlier.
            volumeData.setName("");
            volumeData.setUsage(SMIConst.StorageUsage.DeltaReplicaTarget.ordinal());
            descriminatorList.add("SNIA:Allocated");
            descriminatorList.add("SNIA:Reserved");

            // The operational status for a snapshot replaces the value taken from the LU status.
            volumeData.setOperationalStatus(new int[] {
                SMIConst.OperationalStatus.Completed.ordinal()
            });

            extentStatusList.add(SMIConst.ExtentStatus.Unknown.ordinal());
            volumeData.setAccess(new UnsignedInteger16(SMIConst.Access.Readable.ordinal()));
            volumeData.setIsBasedOnUnderlyingRedundancy(false);

            volumeData.setNoSinglePointOfFailure(false);

            // Fixed redundancy values for snapshots replace the pool-based sums computed in
            // processVolumeDataExec.
            volumeData.setDataRedundancy(1);
            volumeData.setPackageRedundancy(0);

        } else {
            // Clones are told apart from plain volumes only by the isClone flag, because their
            // paths look like ordinary volume paths.
            if (isClone) {
                volumeData.setUsage(SMIConst.StorageUsage.LocalReplicaTarget.ordinal());
            } else {
                volumeData.setUsage(SMIConst.StorageUsage.Unrestricted.ordinal());
            }
            // The first discriminator is built from the class schema, e.g. a schema prefix "X"
            // gives "X:Volume".
            descriminatorList.add(String.format("%s:Volume", getClassSchema()));
            descriminatorList.add("SNIA:Allocated");
            extentStatusList.add(SMIConst.ExtentStatus.Unknown.ordinal());
            volumeData.setAccess(new UnsignedInteger16(SMIConst.Access.ReadWriteable.ordinal()));
        }

        /** Get a string array (of course). */
        String[] descriminatorArray = new String[descriminatorList.size()];
        // toArray fills the pre-sized array, so the stored arrays hold exactly the entries added
        // above.
        volumeData.setExtentDiscriminator(descriminatorList.toArray(descriminatorArray));
        Integer[] extentStatusArray = new Integer[extentStatusList.size()];
        volumeData.setExtentStatus(extentStatusList.toArray(extentStatusArray));

    }

    /**
     * Convert the block size to bytes.
     *
     * @param blockSize the block size to convert.
     *
     * @return the block size in bytes.
     * @throws ZebiException It is an error to have an invalid block size.
     */
    private double convertBlockSizeToBytes(final String blockSize) {
        // Parses the block size string by its suffix: "8KB" gives 8 * 1024 = 8192.0, "4KiB" gives
        // 4096.0 and "512B" gives 512.0; a null string throws NullPointerException and a
        // non-numeric prefix throws NumberFormatException.
        double blkSize = 0;
        // The "KB" and "KiB" tests must come before the "B" test, since both also end in "B"; with
        // "B" first, "8KB" would try to parse "8K" and fail.
        if (blockSize.endsWith("KB")) {
            /** Get the size and put it into bytes. */
            final String size = blockSize.substring(0, blockSize.length() - 2);
            blkSize = Double.parseDouble(size) * KB;
        } else if (blockSize.endsWith("KiB")) {
            final String size = blockSize.substring(0, blockSize.length() - 3);
            blkSize = Double.parseDouble(size) * KB;
        } else if (blockSize.endsWith("B")) {
            final String size = blockSize.substring(0, blockSize.length() - 1);
            blkSize = Double.parseDouble(size);
        } else {
            /** Unknown unit. */
            throw new ZebiException("Incorrect volume block size. ");
        }
        // Zero or negative sizes are rejected, so every caller can divide by the result.
        if (blkSize <= 0) {
            /** The size has to be positive. */
            throw new ZebiException("Incorrect volume block size. ");
        }
        return blkSize;
    }

    /**
     * Declares the indication filters this provider serves: creation, deletion and any
     * modification of a storage volume, plus modifications limited to changes in ElementName,
     * NumberOfBlocks or OperationalStatus.
     */
    @Override
    public String[] getSupportedIndicationQueries() {
        return new String[] {
            "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume",
            "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageVolume",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume AND SourceInstance.CIM_StorageVolume::ElementName <> PreviousInstance.CIM_StorageVolume::ElementName",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume AND SourceInstance.CIM_StorageVolume::NumberOfBlocks <> PreviousInstance.CIM_StorageVolume::NumberOfBlocks",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume AND SourceInstance.CIM_StorageVolume::OperationalStatus <> PreviousInstance.CIM_StorageVolume::OperationalStatus" };
    }

    /**
     * For volume events, builds a keys-only instance whose device ID is rebuilt from the event's
     * pool, container, project and name; other event types are handed to the base provider.
     */
    @Override
    public CIMInstance[] constructIndicationInstances(CIMObjectPath objectPath, Object eventData) {
        // Only VolumeEventData is handled here; this branch does no service lookup, so the
        // instance holds just the four keys.
        if (eventData instanceof VolumeEventData) {
            StorageVolumeData volumeData = new StorageVolumeData(null);
            volumeData.setSystemCreationClassName(StorageArrayLibrary
                    .getScopingSystemClass(SMIConst.SystemScope.EntireArray));
            volumeData.setCreationClassName(getClassName());

            /** Pull out the system name. */
            volumeData.setSystemName(StorageArrayLibrary
                    .getScopingSystemName(clusterService,
                            SMIConst.SystemScope.LocalController));

            VolumeEventData volumeEventData = (VolumeEventData) eventData;
            // The device ID is joined as pool/container/project/name, e.g. "p1", "c1", "proj",
            // "lun1" gives "p1/c1/proj/lun1".
            volumeData.setDeviceID(String.format("%s/%s/%s/%s",
                    volumeEventData.getPoolName(),
                    volumeEventData.getContainerName(),
                    volumeEventData.getProjectName(),
                    volumeEventData.getName()));
            CIMProperty<?>[] keys = getKeys(volumeData);
            CIMObjectPath op = new CIMObjectPath(objectPath.getScheme(), objectPath.getHost(),
                    objectPath.getPort(), objectPath.getNamespace(),
                    getClassName(), keys);
            // The key array doubles as the property array, so the instance carries the four keys
            // and nothing else.
            return new CIMInstance[] {
                new CIMInstance(op, keys)
            };
        }
        return super.constructIndicationInstances(objectPath, eventData);
    }

    /**
     * Returns the snapshots of a volume path whose leaf matches the given name; exceptions from
     * the library are not caught and reach the caller.
     */
    public List<Snapshot> findSnapshotByPath(String datasetVolumePath, String snapshotNameLeafToFind) {
        List<Snapshot> snapshotsOut = new ArrayList<Snapshot>();
        try {
            // The empty list created above is only returned if the library call itself returns
            // one; the library's result, even null, replaces it.
            snapshotsOut = StorageVolumeLibrary.findSnapshotByPath(datasetVolumePath,
                    snapshotNameLeafToFind, snapshotService, getLogger());
        } finally {
            // The debug line is written in finally, so it is logged whether the lookup succeeds or
            // throws.
            log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
                    String.format("TDBG-SNAP, Finding snapshot %s %s", datasetVolumePath,
                            snapshotNameLeafToFind),
                    null);
        }
        return snapshotsOut;
    }

    /**
     * Builds an instance for a replica of a source volume: with an empty cloneNameLeaf it
     * describes the named snapshot of the source, otherwise the clone dataset with that leaf name;
     * returns null when the snapshot or dataset is not found.
     */
    public CIMInstance generateInstanceByReplica(final CIMObjectPath objPathSource,
            String sourceDatasetVolumePath,
            final String snapshotNameLeaf, final String cloneNameLeaf)
                    throws Throwable {
        CIMInstance instance = null;
        try {
            List<Snapshot> snapshots = findSnapshotByPath(sourceDatasetVolumePath, snapshotNameLeaf);
            // The snapshot must exist even when a clone is requested, so a missing snapshot
            // returns null before any dataset lookup.
            if (null == snapshots || snapshots.size() == 0) {
                return instance;
            }
            
            StorageVolumeData volumeData = new StorageVolumeData(null);
            
            String datasetToFindPath = sourceDatasetVolumePath;
            // For a clone, only the dataset name in the source path is replaced, so the clone is
            // looked up beside the source in the same pool, container and project.
            if (!StringUtil.isEmpty(cloneNameLeaf)) {
                DatasetPath datasetPath = new DatasetPath(sourceDatasetVolumePath);
                datasetPath.setDatasetName(cloneNameLeaf);
                datasetToFindPath = datasetPath.getDatasetPath();
            }
            // A missing dataset gives a null volume, and the method then returns null without
            // building anything.
            Volume volume = ((Volume) subProjectService.getSubProject(datasetToFindPath));
            if (null != volume) {
                Pool pool = StoragePoolLibrary.findPool(poolService, volume.getPoolName());
                /*
                 * Change the path to the snapshot one so we mock up an instance here
                 */
                if (StringUtil.isEmpty(cloneNameLeaf)) {
                    // For a snapshot, the loaded volume is pointed at the snapshot path so
                    // processVolumeDataType sees a snapshot and applies the snapshot fields.
                    DatasetPath path = new DatasetPath(datasetToFindPath);
                    path.setSnapshotName(snapshotNameLeaf);
                    volume.setZfsDataSetName(path.toString());
                    volume.setName(snapshotNameLeaf);
                }
                // The boolean result is ignored, so a clone of type 1 still yields an instance
                // here, built from its keys and device ID only.
                processVolumeDataExec(volumeData, volume, pool);
                instance = generateInstance(objPathSource, volumeData);                
            }
        } catch (Throwable th) {
            // Failures are logged with the source path and rethrown unchanged, so callers see the
            // original exception.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    String.format("Failure generating replica instance by path :%s", sourceDatasetVolumePath),
                    th);
            throw th;
        }
        return instance;
    }
    
    /**
     * Resolves a snapshot device ID to a filtered instance through generateInstanceByReplica;
     * every failure, including a path without "@" or a null result, is logged at debug and
     * reported as instance not found.
     */
    private CIMInstance getIntanceOfVolumeSnapshot(final String snapshotDeviceID,  final CIMObjectPath objPath,
            final String[] propertyList) throws WBEMException {
        CIMInstance instance = null;
        try {
            log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
                    String.format("TDBG getInstanceOfVolumeSnapshot start - %s[%s]",
                            objPath.toString(), snapshotDeviceID), null);
            // Snapshot device IDs must contain "@"; any other value is refused here before any
            // service call.
            if (!snapshotDeviceID.contains("@")) {
                throw new ZebiException(String.format("Failed to pass a snapshot path to getInstnaceOfVolumeSnapshot: %s", snapshotDeviceID));
            }
            DatasetPath path = new DatasetPath(snapshotDeviceID);
            // An empty clone leaf makes generateInstanceByReplica describe the snapshot itself
            // rather than a clone.
            instance = generateInstanceByReplica(objPath, path.getDatasetPath(), path.getSnapshotName(), "");
            if (null == instance) {
                throw new ZebiException(String.format("Failed to generate instace by replica name: %s", snapshotDeviceID));
            }
            return instance.filterProperties(propertyList);
        } catch (Throwable th) {
            // Errors are logged at debug only, because they all end as an instance-not-found error
            // below.
            log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
                    String.format("Failed to find snapshot %s", snapshotDeviceID), th);            
        }
        // Reached only when the try block did not return, i.e. after some failure.
        throw GenericOperationErrors.getInstanceNotFoundException(objPath, "GetInstance", snapshotDeviceID);
    }
    
    /**
     * Loads the volume by device ID, fills its data with its pool and returns a filtered instance;
     * a null volume or any exception ends as instance not found.
     */
    private CIMInstance getInstanceOfStorageVolume(final String volumeDeviceID,  final CIMObjectPath objPath, 
            final String[] propertyList) throws WBEMException {
        try {
            Volume volume = (Volume) subProjectService.getSubProject(volumeDeviceID);
            // A null volume skips the block and falls through to the not-found error below.
            if (null != volume) {
                Pool pool = StoragePoolLibrary.findPool(poolService, volume.getPoolName());
                StorageVolumeData volumeData = new StorageVolumeData(propertyList);
                processVolumeDataExec(volumeData, volume, pool);
                CIMInstance volInst = generateInstance(objPath, volumeData);
                return volInst.filterProperties(propertyList);
            }

        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
                    String.format("Failed to find volume %s", volumeDeviceID), th);            
        }
        // Reached after a null volume or a logged exception; a successful lookup returns inside
        // the try block.
        throw GenericOperationErrors.getInstanceNotFoundException(objPath, "GetInstance", volumeDeviceID);
    }
 

    /**
     * Sends snapshot device IDs to the snapshot path and all others to the plain volume path; both
     * throw instance not found rather than returning null.
     */
    public CIMInstance getInstance(final String deviceID, final CIMObjectPath objPath, final String[] propertyList) throws WBEMException {
   
        DatasetPath datasetPath = new DatasetPath(deviceID);
        // The choice rests only on how DatasetPath parses the ID, not on what exists in storage.
        if (datasetPath.isSnapshot()) {
            return getIntanceOfVolumeSnapshot(deviceID, objPath, propertyList);
        }

        return getInstanceOfStorageVolume(deviceID, objPath, propertyList);
    }

    /**
     * Reads the DeviceID key from the target path and resolves it as a volume or snapshot, using
     * target both for the new path and for not-found errors.
     */
    @Override
    public CIMInstance getInstance(final CIMObjectPath target, final String[] propertyList)
            throws WBEMException {
        // A target without a DeviceID key gives null here, which is passed on to DatasetPath as it
        // is.
        String deviceID = getZfsVolumePath(target);
        return getInstance(deviceID, target, propertyList);
    }
   
}
