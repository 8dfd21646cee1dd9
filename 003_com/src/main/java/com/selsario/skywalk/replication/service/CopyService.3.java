package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.share.dto.Share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSReceive;
import org.jvnet.solaris.libzfs.ZFSSend;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("copyService")
public class CopyService implements ICopyService, InitializingBean {
    protected class CopyOperationRunner implements Runnable {
        public ReplicationConfig config;
        public CopyTask copyTask;

        public CopyOperationRunner(ReplicationConfig config, CopyTask copyTask) {
            this.config = config;
            this.copyTask = copyTask;
        }

        public void run() {
            try {
                startCopy();
            } catch (Exception e) {
                try {
                    logger.error("Copy operation failed for the project:{}, error:{}", config.getProjectName(), e.getMessage());
                    copyTask.setStatus(State.ERROR);
                    copyTask.setErrorCode(getErrorCodeString(e));

                    // The end time is recorded only for these two exception types. Other failures
                    // keep ERROR status with no end time.
                    if ((e instanceof ReplicationException) || (e instanceof ZebiException)) {
                        copyTask.setEndTime(new Date().getTime());
                    }

                    // The failure is persisted to the source pool. Any error while doing so is
                    // caught so it cannot escape the thread.
                    updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
                } catch (Exception ex) {
                    logger.error("CopyTask '{}': Unexpected error while logging error to DB", copyTask.getTaskGUID(), ex);
                }
            } finally {
                // The system role is removed whether the copy succeeded or failed.
                authService.removeSystemRole();
            }
        }
    }

    public enum State {
        UNKNOWN,        //Unknown, perhaps Copy process is not configured yet
        START,          //Copy is just invoked
        CONNECTED,      //Connected to the peer.
        SENDING,        //Sending data.
        LOCAL_REPLICATION, //Locally replicating received data to HDD pool
        COMPLETED,      //Successfully completed.
        ERROR,          //Error
        PAUSING,        //Requested to pause Copy, waiting for ZFS stream ends
        PAUSED,         //ZFS send/receive is paused.
        ABORTING,      //Requested to stop Copy, waiting for ZFS stream ends
        ABORTED,       //Copy service stops.
        RESUMING,       //Resuming the send/receive
        SOURCE_SENT,    //All the source dataset from the SSD completely sent to other end.
        RECEIVE_STARTED,//First piece of replication data received in the HDD pool. i.e started copying locally.
    }

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private SubProjectService subProjectService;

    LibZFS libzfs = new LibZFS();

    @Logging
    protected Logger logger;

    /**
     * Copies the top dataset, then every filesystem and volume below it. isProject decides whether
     * an existing top-level destination is left alone.
     */
    private void replicateShare(String taskGUID, String source, String destination, String lastSnapshotName, boolean isProject, boolean keepSnapshot, boolean resuming, ReplicationStatus status) {
        replicateFS(taskGUID, source, destination, lastSnapshotName, isProject, keepSnapshot, resuming, status);
        stopCopyLocalOperationsIfRequired(taskGUID);

        ZFSObject zfsObject = libzfs.open(source);
        try {
            List<ZFSObject> list = zfsObject.filesystems(true);
            for (ZFSObject z : list) {
                try {
                    String type = (String) z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);

                    // Keeps the child's path below the source and moves it under the destination.
                    // Example: source "p/a", child "p/a/s1", destination "p/b" gives "p/b/s1".
                    String subDestination = destination + z.getName().substring(source.length());

                    // When resuming, children that lack the snapshot are skipped instead of
                    // failing the whole task.
                    if (resuming && (!libzfs.exists(z.getName() + "@" + lastSnapshotName))) {
                        logger.info("CopyTask '{}': Dataset '{}' does not have snapshot '{}' to copy to '{}', skipping", taskGUID, source, lastSnapshotName, subDestination);
                        continue;
                    }

                    logger.debug("CopyTask '{}': Creating dataset: '{}'", taskGUID, subDestination);

                    if ("filesystem".equals(type)) {
                        // Shares marked with the Autohome purpose are never copied.
                        if ("Autohome".equals(z.getUserProperty("com.selsario.zebi:purpose"))) {
                            logger.info("CopyTask '{}': Skipping Autohome share: '{}'.", taskGUID, z.getName());
                            continue;
                        }

                        // Children always pass false, so they are replicated even if the
                        // destination exists. Only the top level uses the isProject check.
                        replicateFS(taskGUID, z.getName(), subDestination, lastSnapshotName, false, keepSnapshot, resuming, status);
                        stopCopyLocalOperationsIfRequired(taskGUID);
                    } else if ("volume".equals(type)) {
                        replicateLUN(taskGUID, z.getName(), subDestination, lastSnapshotName, keepSnapshot, resuming, status);
                        stopCopyLocalOperationsIfRequired(taskGUID);
                    }
                } finally {
                    // Each child is disposed even when skipped by continue.
                    z.dispose();
                }
            }
        } finally {
            zfsObject.dispose();
        }
    }

    private void replicateFS(String taskGUID, String source, String destination, String lastSnapshotName, boolean returnIfDatasetExist, boolean keepSnapshot, boolean resuming, ReplicationStatus status) {
        stopCopyLocalOperationsIfRequired(taskGUID);

        if (returnIfDatasetExist) {
            if (libzfs.exists(destination)) {
                return;
            }
        }

        // The handle is only needed for the size estimate and is released at once.
        ZFSObject sourceZFS = libzfs.open(source);
        long estimated = sourceZFS.getZfsPropertyLong(zfs_prop_t.ZFS_PROP_REFERENCED);
        sourceZFS.dispose();
        // The first dataset sets the total. Later datasets add to it only while the task size is
        // -1. Example: a 10 GB top dataset plus a 2 GB child gives 12 GB.
        if (status.getTotalEstimatedSize() == 0) {
            status.setTotalEstimatedSize(estimated);
        } else {
            if (status.getTaskSize() == -1) {
                status.setTotalEstimatedSize(status.getTotalEstimatedSize() + estimated);
            }
        }

        ZFSSend sender = new ZFSSend();
        ZFSReceive receiver = new ZFSReceive();
        OutputStream os = null;
        InputStream is = null;

        boolean aborted = false;
        try {
            logger.debug("CopyTask '{}': Creating ZFS send stream for the source:{}", taskGUID, source);

            try {
                is = sender.createSendStream(source, null, lastSnapshotName, false, false, false, false, true, null, true);
            } catch (java.io.IOException e) {
                logger.error("CopyTask '{}': replicateShare Failed to create and initialize the send process for dataset {}.", taskGUID, source, e);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
            }

            logger.debug("CopyTask '{}': Creating ZFS receive stream for the destination:{}", taskGUID, destination);
            try {
                // The resuming flag is passed through so the receive continues an interrupted
                // stream.
                os = receiver.createRecvStream(destination, false, false, resuming, false, true, false);
            } catch (Exception e) {
                logger.error("CopyTask '{}': replicateShare Failed to create and initialize the receive process for dataset {}.", taskGUID, destination, e);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_RECV_ERROR, e);
            }

            byte[] buf = null;
            // Falls back to a 4 KB buffer if 128 KB cannot be allocated, so the copy still
            // proceeds, just with more reads.
            int bufSize = 128 * 1024; //default
            try {
                buf = new byte[bufSize];
            } catch (OutOfMemoryError me) {
                logger.warn("CopyTask '{}': Not enough memory for creating buffer at size {} KB. Using 4KB only.", taskGUID, bufSize / 1024);
                buf = new byte[1024 * 4];
            }
            logger.trace("CopyTask '{}': Created buffer at size {} KB.", taskGUID, buf.length / 1024);
            int len = 0;
            long count = 0;

            final int logEveryRead = 500;  //reads between resets of the trace byte counter
            int traceCount = logEveryRead;
            long traceSize = 0;
            while (true) {
                stopCopyLocalOperationsIfRequired(taskGUID);

                try {
                    len = is.read(buf);
                    // Progress counts only bytes actually read. EOF (-1) and empty reads are not
                    // added.
                    if (len > 0) {
                        status.setDataSent(status.getDataSent() + len);
                    }
                } catch (IOException e) {
                    logger.error("CopyTask '{}': Fail reading from ZFS Send process.", taskGUID, e);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
                }

                // Closing the receive stream first tells the receive side the stream has ended.
                // Only then is the sender's exit code collected.
                if (len < 0) { // EOF from ZFS send process.
                    try {
                        os.close();
                    } catch (IOException e) {
                        logger.error("CopyTask '{}': Fail reading from ZFS Send process.", taskGUID, e);
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
                    }
                    logger.trace("CopyTask '{}': ZFS sender done. wait for 5sec", taskGUID);

                    int ret = 0;
                    try {
                        // The wait is bounded at 5 seconds. If the code cannot be read, ret stays
                        // 0 and the dataset is treated as sent.
                        sender.waitFor(5000);
                        ret = sender.getReturnCode();
                    } catch (Exception e) {
                        logger.warn("CopyTask '{}': Unable to get zfs send return code for:{}.", new Object[]{taskGUID, source, e});
                    }
                    logger.trace("CopyTask '{}': startSendStream: ZFS send returned {}", taskGUID, ret);

                    // Only a non-zero return code is checked, and only two description prefixes
                    // become specific errors. Any other failure is logged and processing continues
                    // as though the send had succeeded.
                    if (ret != 0) {
                        String errDesc = sender.getErrorDescription();
                        logger.error("CopyTask '{}': ZFS send createSendStream error code={} and description:{}", taskGUID, sender.getErrorCode(), errDesc);

                        if (errDesc.startsWith("incremental source")) {
                            throw new ReplicationException(ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING, "start snapshot missing. error:" + errDesc);
                        } else if (errDesc.startsWith("target")) {
                            throw new ReplicationException(ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING, errDesc);
                        }
                    }

                    logger.debug("CopyTask '{}': Sent {} bytes for the dataset:{}.", taskGUID, count, source);

                    // wait for the receive side to finish before touching the destination dataset
                    try {
                        sender.dispose();
                        receiver.waitFor();
                        receiver.dispose();
                    } catch (Exception e) {
                        logger.error("CopyTask '{}': Clean up ZFS sender/receiver.", taskGUID, e);
                    }

                    ZFSObject srcZfsObject = libzfs.open(source);
                    ZFSObject dstZfsObject = libzfs.open(destination);

                    try {
                        // Gives the copy its own guid, set before the remaining properties are
                        // copied.
                        dstZfsObject.setProperty("com.selsario.zebi:guid", UUID.randomUUID().toString());
                        copyZFSProperties(source, destination);

                        String srcMountPoint = srcZfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                        if (srcMountPoint != null) {
                            DatasetPath srcDatasetPath = new DatasetPath(source);
                            DatasetPath dstDatasetPath = new DatasetPath(destination);
                            String dstMountPoint = (String) dstZfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                            // A new mountpoint is needed only when the destination ended up with
                            // the same mountpoint as the source.
                            if (srcMountPoint.equals(dstMountPoint)) {
                                // Drops everything up to and including the first ':'. If there is
                                // no ':', indexOf returns -1 and the whole id is kept.
                                dstMountPoint = getNewMountPoint(taskGUID.substring(taskGUID.indexOf(':') + 1), srcDatasetPath.getDatasetPathLeaf(), dstDatasetPath.getDatasetPathLeaf(), srcMountPoint, dstMountPoint);
                                logger.debug("CopyTask '{}': setting mountpoint {} for  destination dataset {}", taskGUID, dstMountPoint, destination);
                                dstZfsObject.setProperty("mountpoint", dstMountPoint);
                            }

                            ZFSProperty smbProp = dstZfsObject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB);
                            // Only a locally set, enabled sharesmb is rewritten. An inherited
                            // value follows its parent.
                            if ((smbProp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) && !"off".equals(smbProp.getValue())) {
                                // Slashes become underscores, so "proj/share" yields "proj_share".
                                String newCifsDisplayName = getNewCifsDisplayName(taskGUID.substring(taskGUID.indexOf(':') + 1), dstDatasetPath.getDatasetPathLeaf().replaceAll("/", "_"));
                                dstZfsObject.setProperty("sharesmb", replaceCIFSDisplayName(smbProp.getValue(), newCifsDisplayName));

                                logger.debug("CopyTask '{}': setting displayname {} for  destination dataset {}", taskGUID, newCifsDisplayName, destination);
                            }
                            // replaceFS is only called for filesystems. Volumes go to
                            // replicateLUN, so this cast holds for callers shown.
                            ZFSFileSystem fs = (ZFSFileSystem) dstZfsObject;
                            fs.setProperty("canmount", "on");
                            if (!fs.isMounted()) {
                                fs.mount();
                            }

                            String sharedOverNFS = (String) dstZfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
                            String sharedOverCIFS = (String) dstZfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
                            logger.trace("CopyTask '{}': isDatasetSharedOverNFSOrCIFS sharenfs:{}, sharesmb:{}", taskGUID, sharedOverNFS, sharedOverCIFS);

                            //if non of the sharesmb/sharenfs is turned on, then sharing is disabled.
                            if (!("off".equals(sharedOverNFS)) || !("off".equals(sharedOverCIFS))) {
                                fs.share();
                            }
                        }
                    } finally {
                        srcZfsObject.dispose();
                        dstZfsObject.dispose();
                    }

                    // Non-recursive: children clean their own snapshot in their own replicateFS
                    // call.
                    if (!keepSnapshot) {
                        deleteSnapshot(taskGUID, destination, lastSnapshotName, false); //for the top level dataset
                    }
                    break;
                } else {
                    count += len;
                    if (logger.isTraceEnabled()) {
                        // The check is made before the decrement, so the counter goes 500 down to
                        // -1 and resets every 502 reads.
                        if (traceCount-- < 0) {
                            traceCount = logEveryRead;

                            traceSize = 0;
                        } else {
                            traceSize += len;
                        }
                    }
                }

                try {
                    // Reached only for len >= 0, because EOF breaks out above. A zero-length read
                    // writes nothing.
                    os.write(buf, 0, len); // Write the data to the final output stream.
                } catch (IOException e) {
                    logger.error("CopyTask '{}': Fail writing to destination {} at position {}.", new Object[]{taskGUID, destination, count, e});
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_RECV_ERROR, e);
                }
            }
        } catch (ReplicationException e) {
            // ABORTING, PAUSING and UNKNOWN mark the copy as aborted, so the finally block
            // destroys the partial destination. For other codes the destination is left as is. The
            // exception is rethrown in every case.
            switch (e.getErrorCode()) {
                case ABORTING:
                case PAUSING:
                case UNKNOWN:
                    aborted = true;
                    break;

                default:
            }
            throw e;
        } finally {
            // On success these streams were already closed and the sender and receiver already
            // disposed, so this runs a second time. Errors here are only logged, so an exception
            // already in flight still propagates.
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }

                sender.dispose();
                receiver.dispose();
            } catch (Exception e) {
                logger.error("CopyTask '{}': Error while cleaning up", taskGUID, e);
            }

            if (aborted) {
                ZFSObject dstZfsObject = null;
                try {
                    logger.debug("CopyTask '{}': Abort called, cleaning up partially copied destination dataset {}", taskGUID, destination);
                    if (libzfs.exists(destination)) {
                        dstZfsObject = libzfs.open(destination);
                        // Destroys recursively so nothing of the partial copy is left behind.
                        dstZfsObject.destroy(true);
                    }
                } catch (Exception e) {
                    logger.error("CopyTask '{}': Error cleaning up destination dataset {} on abort", taskGUID, destination, e);
                } finally {
                    if (dstZfsObject != null) {
                        dstZfsObject.dispose();
                    }
                }
            }
        }
    }

    /**
     * Tries candidates in this order: replace the trailing dataset leaf, replace the last
     * mountpoint component, add "-copy-" plus 4 task-id characters, add "-copy-" plus the full id,
     * then up to 5 random UUIDs. If all are taken, it throws EZEBI_RESOURCE_EXIST. Leaf strings
     * are used as regular expressions in replaceAll.
     */
    private String getNewMountPoint(String taskGUID, String srcDatasetPathLeaf, String dstDatasetPathLeaf, String srcMountPoint, String dstMountPoint) {
        if (srcMountPoint.equals(dstMountPoint)) {
            String srcDatasetLeaf = srcDatasetPathLeaf;
            dstMountPoint = srcMountPoint.replaceAll(srcDatasetLeaf + "$", dstDatasetPathLeaf);
        }
        if (projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
            srcDatasetPathLeaf = srcMountPoint.substring(srcMountPoint.lastIndexOf('/') + 1);
            dstMountPoint = srcMountPoint.replaceAll(srcDatasetPathLeaf + "$", dstDatasetPathLeaf);
            if (projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
                // Requires taskGUID to have at least 4 characters, otherwise substring throws.
                dstMountPoint = srcMountPoint + "-copy-" + taskGUID.substring(0, 4);
                if (projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
                    dstMountPoint = srcMountPoint + "-copy-" + taskGUID;
                    int i = 0;
                    // && binds tighter than ||, but a suffixed candidate never equals
                    // srcMountPoint. This limits the loop to five random tries.
                    while (i < 5 && projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
                        dstMountPoint = srcMountPoint + "-copy-" + UUID.randomUUID().toString();
                        i++;
                    }
                    if (projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
                        throw new ZebiException("Mountpoint in use: " + srcMountPoint, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                    }
                }
            }
        }
        return dstMountPoint;
    }

    private String getNewCifsDisplayName(String taskGUID, String dstDatasetName) {
        String dstDisplayName = dstDatasetName;
        if (isCifsDisplayNameInUse(dstDisplayName)) {
            dstDisplayName = dstDatasetName + "-copy-" + taskGUID.substring(0, 4);
            if (isCifsDisplayNameInUse(dstDisplayName)) {
                dstDisplayName = dstDatasetName + "-copy-" + taskGUID;
                int i = 0;
                while (i < 3 && isCifsDisplayNameInUse(dstDisplayName)) {
                    // Each retry appends to the previous candidate, so names grow. After three
                    // tries the last candidate is returned without another check.
                    dstDisplayName = dstDisplayName + "-copy-" + UUID.randomUUID().toString();
                    i++;
                }
            }
        }
        return dstDisplayName;
    }

    private boolean isCifsDisplayNameInUse(String cifsDisplayName) {
        Share share = new Share();
        share.setName("*");
        return subProjectService.isCifsDisplayNameInUse(share, cifsDisplayName);
    }

    public String replaceCIFSDisplayName(String oldValue, String displayName) {
        if (!"off".equals(oldValue)) {
            // Replaces only the first "name=" value, up to whitespace or a comma. Example:
            // "name=old,abe=on" becomes "name=new,abe=on". A value with no "name=" is returned
            // unchanged.
            return oldValue.replaceFirst("name=[^\\s,]*", String.format("name=%s", displayName));
        }
        return oldValue;
    }

    private void deleteSnapshot(String taskGUID, String dataset, String snapshotName, boolean recursive) {
        // Clears the in-progress marker by inheriting it. This runs before the prefix check, so it
        // happens for any snapshot name. Errors here are not caught below.
        setZFSProperty(dataset, "com.selsario.zebi:copy_in_progress", null);
        try {
            // Only snapshots named with the "copy-temp-" prefix are destroyed. A null name passes
            // this check but is skipped by the next one.
            if ((snapshotName != null) && (!snapshotName.startsWith("copy-temp-"))) {
                return;
            }

            if ((dataset != null) && (snapshotName != null)) {
                if (libzfs.exists(dataset + "@" + snapshotName)) {
                    logger.debug("CopyTask '{}': Cleaning up created snapshot for copy operations in dataset: {}, snapshot: {} ", taskGUID, dataset, snapshotName);
                    snapshotHelper.destroySnapshot(dataset, snapshotName, false);
                }

                //Process for the children of current 'source'
                ZFSObject zfsObject = libzfs.open(dataset);
                try {
                    List<ZFSObject> list;
                    if (recursive) {
                        // Each child recurses with recursive=true, so the whole subtree is
                        // visited.
                        list = zfsObject.filesystems(false);
                        for (ZFSObject z : list) {
                            try {
                                deleteSnapshot(taskGUID, z.getName(), snapshotName, true);
                            } finally {
                                z.dispose();
                            }
                        }
                    }
                } finally {
                    zfsObject.dispose();
                }
            }
        } catch (Exception e) {
            logger.error("CopyTask '{}': Error while cleaning up created snapshot for copy operations in dataset: {}, snapshot: {} ", taskGUID, dataset, snapshotName, e);
        }
    }

    private void setZFSProperty(String datasetPath, String propertyName, String propertyValue) {
        ZFSObject zfsObject = null;
        try {
            zfsObject = libzfs.open(datasetPath);
            // A null value means inherit from the parent instead of setting a value.
            if (propertyValue == null) {
                zfsObject.inheritProperty(propertyName, false);
            } else {
                zfsObject.setProperty(propertyName, propertyValue);
            }
        } finally {
            if (zfsObject != null) {
                zfsObject.dispose();
            }
        }
    }
}
