package com.selsario.skywalk.service.snapshots.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.dto.FileChangeObject;
import com.selsario.skywalk.service.snapshots.dto.SnapshotFileChangeGUIResponse;
import com.selsario.skywalk.service.snapshots.dto.SnapshotFileChangeResponse;
import com.selsario.skywalk.share.dto.Share;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSend;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService {

  @Logging
  private Logger logger;

  private static final SimpleDateFormat sdf = new SimpleDateFormat(
    "dd MMM yyyy HH:mm");

  @Autowired
  private SubProjectService subProjectService;

  private final LibZFS libzfs = new LibZFS();

  /**
   * Holds open send streams between paged list calls, keyed by start and end snapshot paths.
   * Entries leave on end of stream, on error, on reset or on expiry.
   */
  private final ConcurrentHashMap<String, FileChangeObject> activeMap =
    new ConcurrentHashMap<String, FileChangeObject>();

  @Value("${bufferSize.for.changeFiles}")
  private int bufferSizeForChangeFiles = 64 * 1024;

  @Value("${file.change.thread.time.interval.minutes}")
  public int cleanUpSessionThreadTimeInterval = 5;

  @Value("${max.num.sessions.limit}")
  private int maxSessionsLimit = 256;

  @Value("${session.expiration.threshold.milliseconds}")
  private int sessionExpiryThreshold = 15 * 60 * 1000;

  @Autowired
  SMBService smbService;

  /** Easy access util method for VSS Driver
   */
  public String findVssAutoRecoverySnapshot(String snapshotPath) {

    String autoRecoverySnapshotPath = snapshotPath;
    ZFSObject zfsSnapshot = null;

    try {

      zfsSnapshot = this.libzfs.open(snapshotPath);

      long flags = zfsSnapshot.getUserPropertyLong("com.selsario.zebi:snapshot_flags");
      // Bit 0 of snapshot_flags marks a VSS auto-recovery snapshot. Negative flag values are
      // ignored.
      if (flags > -1L && ((flags & 1L) > 0L)) {
        String autoRecoverySnapshotPathTry = "";

        // A failure reading the final-snapshot property is only logged. The lookup then falls
        // through to the generated clone name.
        try {
          //Do a play-safe check on the final snapshot property
          autoRecoverySnapshotPathTry = zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_finalsnapshot");
          if (!StringUtil.isWhite(autoRecoverySnapshotPathTry) &&
            this.libzfs.exists(autoRecoverySnapshotPathTry))
          {
            autoRecoverySnapshotPath = autoRecoverySnapshotPathTry;
          }
        } catch (Exception ex) {
          this.logger.error("Unexpected Error querying final vss auto-recovery snapshot property, for snapshot: {}",
            snapshotPath, ex);
        }


        //If the final snapshot exists, we should not have this issue,
        //otherwise, lets try to see if the auto-generated name for snapshot exists
        if (autoRecoverySnapshotPath.equals(snapshotPath)) {

          String snapshotPathBeforeRename =
            zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_detail");
          if (!StringUtil.isWhite(snapshotPathBeforeRename)) {
            autoRecoverySnapshotPathTry = this.generateVssCloneSnapshotPath(snapshotPathBeforeRename);

            if (!StringUtil.isWhite(autoRecoverySnapshotPathTry) &&
              this.libzfs.exists(autoRecoverySnapshotPathTry))
            {
              autoRecoverySnapshotPath = autoRecoverySnapshotPathTry;
            }
          }
        }
      }
    } catch (Exception ex) {
      this.logger.error("Unexpected error getting auto-recovery snapshot, for {}",
        snapshotPath, ex);
      // Rethrown after logging. The finally block still disposes the handle.
      throw ex;
    } finally {
      if (null != zfsSnapshot) {
        zfsSnapshot.dispose();
      }
    }

    // Returns the input path unchanged when no existing recovery snapshot is found.
    return autoRecoverySnapshotPath;
  }

  /** Easy access util method for VSS Driver
   * Clones are automated and track local quiesce operations
   */
  @Override
  @AutoForward(paramType= AutoForward.ForwardType.DATA_PATH, paramIndex=0)
  public boolean isInternalVssClone(String zfsPath) {
    boolean isInternalTransitoryClone = false;
    ZFSObject zfsObjectClone = null;

    // Any Throwable, such as a path that cannot be opened, yields false rather than an error.
    try {
      zfsObjectClone = this.libzfs.open(zfsPath);

      String origin = zfsObjectClone.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
      // Only a dataset with a non-blank origin, meaning a clone, is checked for clone_type 1.
      if (!StringUtil.isWhite(origin)) {
        long cloneType = zfsObjectClone.getUserPropertyLong("com.selsario.zebi:clone_type");
        if (1L == cloneType) {
          isInternalTransitoryClone = true;
        }
      }

    } catch (Throwable th) {
      this.logger.debug("Unable to get properties of path to snapshot, zfs path:{}", zfsPath);
    } finally {
      if (null != zfsObjectClone) {
        zfsObjectClone.dispose();
      }
    }

    return isInternalTransitoryClone;
  }

  /** Easy access util method for VSS Driver to disconnect snapshots
   *  Dismounting occurs outside the context of this operation
   */
  @Override
  @AutoForward(paramType= AutoForward.ForwardType.DATA_PATH)
  public void disconnectVssSnapshots(String zfsDatasetPath,
    Map<String, IAgentAPI_V2_0.DisconnectSnapshot> disconnectSnapMap,
    IAgentAPI_V2_0.DisconnectSnapshotResponse_V2 response) {

    // Every result leaves the loop with its exception set. Success is represented by a
    // ZebiException carrying COMMAND_SUCCEED.
    for (IAgentAPI_V2_0.DisconnectSnapshotResult_V2 result : response.disconnectResults) {
      ZebiException statusEx = new ZebiException("Successful snapshot disconnect", ZebiErrorCode.COMMAND_SUCCEED);

      IAgentAPI_V2_0.DisconnectSnapshot disconnectData = disconnectSnapMap.get(result.resultId.name);
      if (null == disconnectData) {
        this.logger.error("Unexpected missing disconnect snapshot data on:{}", result.resultId.name);
        result.exception = new ZebiException(
          "Failed to find and disconnect snapshot, id: " + result.resultId.name,
          ZebiErrorCode.COMMAND_FAILED);
        continue;
      }

      // result.exception must be non-null here. Results already holding any other code keep their
      // status and are skipped.
      if (ZebiErrorCode.COMMAND_NOT_ATTEMPTED != result.exception.getZebiErrorCode()) {
        continue;
      }

      try {
        String propName = "";
        String propValue = "";

        //release the dataset
        ZFSObject zfsShareDataset = null;
        try {
          propName = "com.selsario.zebi:smb3-rvss:" + disconnectData.vssShadowId;
          this.logger.debug("setting disconnect snapshot snapshot, propname[{}] = {}",
            propName, propValue);

          zfsShareDataset = this.libzfs.open(disconnectData.zfsDatasetPath);
          zfsShareDataset.setProperty(propName, propValue);

        } catch (Exception exPD) {
          // A property failure skips both the auto-recovery snapshot and the sharing reset for
          // this result.
          throw new ZebiException("Failed to set disconnect property." + exPD.toString());

        } finally {
          if (zfsShareDataset != null) {
            zfsShareDataset.dispose();
          }
        }

        try {
          // For an auto-recovered clone, the clone is snapshotted as "VSS-<shadowId>". That path
          // is recorded on the source snapshot only if flag bit 0 is set. A failure here
          // downgrades the status but still lets the sharing reset run.
          if (disconnectData.autoRecovered) {
            String snapshotName = "VSS-" + disconnectData.vssShadowId;

            DatasetPath finalVssSnapshotPath = new DatasetPath(disconnectData.zfsClonePath);
            finalVssSnapshotPath.setSnapshotName(snapshotName);
            this.createSnapshotByPath(disconnectData.zfsClonePath, snapshotName, true, "yes",
              false, null);

            ZFSObject zfsSnapshot = null;
            try {
              zfsSnapshot = this.libzfs.open(disconnectData.zfsSnapshotPath);

              long flags = zfsSnapshot.getUserPropertyLong("com.selsario.zebi:snapshot_flags");
              if (flags > -1L && ((flags & 1L) > 0L)) {

                zfsSnapshot.setProperty("com.selsario.zebi:quiesce_finalsnapshot", finalVssSnapshotPath.toString());
                result.zfsSnapshotFinalName = finalVssSnapshotPath.getDatasetPathLeaf();
              }

            } catch (Exception exPAR) {
              this.logger.error("Failed to set auto-recovery final snapshot path property on snapshot: " + disconnectData.zfsSnapshotPath, exPAR);
              throw exPAR;
            } finally {
              if (zfsSnapshot != null) {
                zfsSnapshot.dispose();
              }
            }
          }

        } catch(Exception exAR) {
          this.logger.error("Unable to snapshot or set auto-recovery property for snapshot", exAR);
          statusEx = new ZebiException(String.format("Failed to capture auto-recovered snapshot clone state. %s", exAR.toString()));
        }

        //Turn off SMB sharing on the clone and clear its network ACLs
        try {
          SubProject subProject = subProjectService.getSubProject(disconnectData.zfsClonePath);
          if (!(subProject instanceof Share)) {
            throw new ZebiException("Failed to find share for disconnect");
          }

          Share share = (Share) subProject;
          share.setSharesmb("off");
          share.setOverrideSharesmb(true);

          share.setSmbNetworkACLList(new ArrayList<>());
          if (!subProjectService.saveCIFSPropertiesOfShare(share, true)) {
            throw new ZebiException("Failed to save cifs-smb3 properties of share");
          }

        } catch (Exception exS) {
          this.logger.error("Failed to reset sharing export on {}", disconnectData.zfsClonePath);
          this.logger.error("Failed to reset sharing export. {}", exS);
        }

      }catch (Exception ex) {
        this.logger.error("Unable to disconnect-dismount snapshot", ex);
        statusEx = new ZebiException(String.format("Failed to disconnect snapshot. %s", ex.toString()));
      }

      result.exception = statusEx;
    }
  }

  @RemotingInclude
  public String getSystemTimestamp() {
    Date date = new Date();
    // A local formatter is built per call because SimpleDateFormat holds mutable state and is not
    // thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
    return sdf.format(date);
  }

  public static SimpleDateFormat getSnapshotSimpleDateFormat()
  {
    return sdf;
  }

  /**
   * Turns off NFS on the given object when NFS and SMB are both on and SMB3 is enabled. Nothing is
   * saved here. Returns whether the share was changed.
   */
  public boolean applyShareSMB3Rule(Share share) {

    boolean ruleApplied = false;

    if (share.isNFSEnabled()  && share.isSMBEnabled() && smbService.isSMB3Enabled()) {
        /**its a nfs and smb share, check for SMB3 and flip to SMB*/
        share.setSharenfs("off");
        ruleApplied = true;
    }

    return ruleApplied;
  }

  /*
   * This method is used to get the changed files and folders between two snapshot specified in the request along with session information.
   *
   * @param startSnapPath - It is the full zfs path of the source snapshot.
   *
   * @param endSnapPath - It is the full path of the destination snapshot.
   *
   */
  @Override
  @RemotingInclude
  @Secured("auth#")
  @AutoForward(paramType= AutoForward.ForwardType.DATA_PATH, paramIndex=0)
  public SnapshotFileChangeGUIResponse getListOfChangedFilesBetweenSnapshots(
    String startSnapPath, String endSnapPath) {
    final String method =
      "getListOfChangedFilesBetweenSnapshots -> ";
    this.logger.info(method + "Executing API...");
    SnapshotFileChangeGUIResponse resp = new SnapshotFileChangeGUIResponse();
    String zfsDatasetPath = "";
    String startSnapName = "";
    String endSnapName = "";
    NameFormat.validateSnapshotPath(startSnapPath);
    NameFormat.validateSnapshotPath(endSnapPath);
    // The check is size > limit, so with the default of 256 a new session is still allowed while
    // 256 exist.
    if (activeMap.size() > maxSessionsLimit) {
      throw new ZebiException(
        "Maximum number of session limit reached. Please cleanup session and try again.");
    }

    if (!StringUtil.isEmpty(startSnapPath)) {
      String snap = startSnapPath;
      // The part before the first '@' is the dataset and the part after is the snapshot name. For
      // example, "pool/p/s@a" gives dataset "pool/p/s" and name "a". An '@' at index 0 or a
      // missing '@' leaves the names empty.
      int i = snap.indexOf("@");
      if (i > 0) {
        zfsDatasetPath = snap.substring(0, i);
        startSnapName = snap.substring(i + 1);
      }
    }
    // Only the snapshot name is taken from the end path. The dataset always comes from the start
    // path.
    if (!StringUtil.isEmpty(endSnapPath)) {
      String snap = endSnapPath;
      int i = snap.indexOf("@");
      if (i > 0) {
        endSnapName = snap.substring(i + 1);
      }
    }

    if (null != libzfs) {
      String msg = "Missing changed file snapshot[%s]: %s";
      // The start snapshot is checked first, so if both are missing only "start-from" is reported.
      if (!this.libzfs.exists(startSnapPath)) {

        throw new ZebiException(String.format(msg,"start-from", startSnapName),
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
      } else if (!this.libzfs.exists(endSnapPath)) {

        throw new ZebiException(String.format(msg,"end-to", endSnapName),
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
      }
    }

    ZFSSend send = new ZFSSend();
    InputStream is = null;
    // The session key is the two paths joined by "_". Every caller asking for the same pair shares
    // one stream and resumes where the last read stopped.
    String key = startSnapPath + "_" + endSnapPath;
    try {

        FileChangeObject obj = new FileChangeObject();
        // The timestamp is set only when the session is created. Expiry therefore counts from
        // creation, not from the latest page read.
        if (!activeMap.containsKey(key)) {
          /**
           * Creating ZFS Send Stream to read the changed files data
           */
          is = send.createSendStreamForChangedFiles(
            zfsDatasetPath, startSnapName, endSnapName,
            true);
          obj.setIs(is);
          obj.setTimeStamp(System.currentTimeMillis());
          obj.setZfsSend(send);
          /**
           * adding the session object to the map which will access by session
           * key .
           */
          activeMap.put(key, obj);
          logger.info(method + "Input stream is ready...");

        } else {
          /**Getting the last inputstream on the map where the last read was
           * stopped.
           */
          is = activeMap.get(key).getIs();
        }

      resp = readInputStreamAndParse(key, is);

    } catch (Exception ex) {
      try{
        if (is != null) {
          is.close();
        }
      }catch(IOException e)
      {
        logger.error("Error happened while closing the inputstream",e);
      }
      activeMap.remove(key);
      if (ex instanceof ZFSException) {
        logger.error(method + "Unable to create ZFS send stream for changed files.",ex);
        throw new ZebiException("Unable to create ZFS send stream for changed files.", ex);
      }
      if (ex instanceof IOException) {
        logger.error(method + "Error in IO process while fetching changed files.",ex);
        throw new ZebiException("Error in IO process while fetching changed files.", ex);
      }
      logger.error("Unable to fetch changed files between given snapshots.",ex);
      throw new ZebiException("Unable to fetch changed files between given snapshots.", ex);
    }
    return resp;
  }

  /**
   *
   * @param key
   * @param is
   * @return SnapshotFileChangeGUIResponse
   * @throws IOException
   *           Reading input stream from given Buffer size and transferring to
   *           parser to create List of FileFolder objects.
   */
  private SnapshotFileChangeGUIResponse readInputStreamAndParse(String key,
                                                                InputStream is)
    throws IOException

  {
    final String method =
      "readInputStreamAndParse -> ";
    this.logger.info(method + "Executing API...");
    BufferedInputStream bufferedInputStream = new BufferedInputStream(is, 16 * 1024);
    SnapshotFileChangeGUIResponse obj = new SnapshotFileChangeGUIResponse();
    // Entries are keyed by filesystem object key, so a later record for the same object replaces
    // the earlier one. LinkedHashMap keeps that key at its first-seen position.
    Map<String,SnapshotFileChangeResponse> map = new LinkedHashMap<String,SnapshotFileChangeResponse>();
    String sessionStatus="";
    int i = 0;

    // Each call reads at most bufferSizeForChangeFiles / 16 KB chunks, using integer division. The
    // default of 64 KB gives 4 reads per page. A setting below 16 KB gives zero reads, so
    // sessionStatus stays empty and the result set is empty.
    while (i < (bufferSizeForChangeFiles/(16 * 1024))) {
        byte[] buffer = null;
        try {
          buffer = new byte[16 * 1024];
        } catch (OutOfMemoryError me) {
          logger.error( "Not enough memory for creating buffer at size {} KB." ,16);
          throw new ZebiException(
            "Not enough memory for creating buffer at size "
              + 16 + " KB.",me);
        }
        logger.info(method + "Created buffer at size {} KB." ,buffer.length / 1024);
        int size = 0;
        try {
          size = bufferedInputStream.read(buffer);
          logger.info(method +"read buffer size : "+size);
        } catch (IOException e) {
          logger.error(method +"Fail reading from ZFS Send process for changed files.",e);
          throw new ZebiException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR.name(),
            e);
        }

        // Any non-negative read counts as one chunk. Only -1 (end of stream) closes the stream and
        // drops the session, so a later call for the same pair starts a new send.
        if (size >= 0) {
          sessionStatus = "alive";
          parsingStreamDataToObject(map,buffer);
          i++;

        } else {
          logger.info(method + "end of zfs input stream.");
          sessionStatus = "complete";
          try{
            is.close();
            bufferedInputStream.close();
          }catch(IOException e)
          {
            logger.error("Error happened while closing the inputstream",e);
          }
          activeMap.remove(key);
          break;
        }

      }
    logger.info("total object parsed :"+map.size());
    // The map's values are passed through distinct(), which uses
    // SnapshotFileChangeResponse.equals. The reported count is the map size taken before this
    // step.
    List<SnapshotFileChangeResponse> list = map.values().stream().distinct().collect(Collectors.toCollection(ArrayList::new));
    obj.setObjectCount(map.size());
    obj.setResultSet(list);
    obj.setSessionStatus(sessionStatus);
    return obj;
  }

  /***
   *
   * @param map
   * @param bytesArray
   * @return map of changed files and folders, keyed by file system object key
   */
  private Map<String,SnapshotFileChangeResponse> parsingStreamDataToObject(Map<String,SnapshotFileChangeResponse> map,
                                                                           byte[] bytesArray) {
    logger.info("parsingStreamDataToObject...");
    try {
      // Each 16 KB chunk is unpacked as one nvlist holding "num_records" and entries "record-1" to
      // "record-n". Absent entries are skipped. Any unpack or lookup failure, including a missing
      // count, becomes a ZebiException.
      nvlist_t nvlist = nvlist_t.unpack(bytesArray);
      /**
       *iterating through nvl list to read  the changed files data.
       */
      Integer num_recs = nvlist.getInteger("num_records");
      logger.info("records : "+num_recs);
      for (int i = 1; i <= num_recs; i++) {
        nvlist_t nvlItem =
          nvlist.getNVList("record-" + i);
        if (nvlItem != null) {
          SnapshotFileChangeResponse sb = new SnapshotFileChangeResponse();
          sb.setFullpath(nvlItem.getString("fullpath"));
          sb.setName(nvlItem.getString("name"));
          sb.setStatus(nvlItem.getString("status"));
          sb.setType(nvlItem.getString("type"));
          map.put(sb.makeFilesystemObjectKey(),sb);
        logger.trace(sb.toString());
        }
      }
      return map;
    } catch (Exception e) {
      logger.error("Error happened while parsing stream data to object.",e);
      throw new ZebiException(
        "Error happened while parsing stream data to object.", e);
    }
  }

  /**
   * The field initializer captures the authentication of the thread that constructs the worker.
   * run() installs it on the worker's own thread.
   */
  public class cleanUpSessionForFileChangedWorker implements Runnable {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    @Override
    public void run() {
      logger.info("Starting cleanup session for file changed worker thread.");
      SecurityContextHolder.getContext().setAuthentication(this.auth);
      // Loops forever. Any exception, including an interrupted sleep, is logged and the sweep
      // continues.
      while (true) {
        logger.debug("Dataflow thread is running.");
        try {

          Iterator<Map.Entry<String, FileChangeObject>> iterator =
            activeMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Map.Entry<String, FileChangeObject> entry = iterator.next();
            if (null != entry && entry.getValue() != null) {
              FileChangeObject ob = entry.getValue();
              // With the default threshold of 15 * 60 * 1000 = 900000 ms, a session older than 15
              // minutes is closed.
              if ((System.currentTimeMillis() - ob.getTimeStamp()) > sessionExpiryThreshold) {
                logger.info(
                  "Session is expired. Removing entry from cache for key {}" ,
                  entry.getKey());
                try{
                  ob.getIs().close();
                  // The entry is removed only if closing its stream succeeded. Otherwise it is
                  // retried on the next sweep.
                  activeMap.remove(entry.getKey());
                }catch(IOException e)
                {
                  logger.error("Unable to close input stream.",e);
                }
              }
            }
          }
          try {
            // The interval is in minutes. The default of 5 sleeps 300000 ms between sweeps.
            Thread.sleep(cleanUpSessionThreadTimeInterval * 60 * 1000);
          } catch (InterruptedException e) {
            logger.error(
              "Unable to sleep the cleanup session for file changed worker thread.",
              e);
          }

        } catch (Exception e) {
          logger.error("Error happened in cleanup file change worker.",e);
        }
      }
    }
  }

  @Override
  @RemotingInclude
  @Secured("auth#")
  @AutoForward(paramType= AutoForward.ForwardType.DATA_PATH, paramIndex=0)
  public void resetPaginationFileChangeAPI(String startSnapPath, String endSnapPath) {
    logger.info("resetPaginationFileChangeAPI...");
    NameFormat.validateSnapshotPath(startSnapPath);
    NameFormat.validateSnapshotPath(endSnapPath);
    try {
      String key = startSnapPath + "_" + endSnapPath;

        // Closes and forgets the stream for this pair so the next list call starts from the
        // beginning. Without a session this does nothing.
        if(activeMap.get(key)!=null) {
          activeMap.get(key).getIs().close();
          activeMap.remove(key);
          logger.info("pagination resetted for file changed between start snapshot : {} and end snapshot : {}" ,startSnapPath,endSnapPath);
        }
    } catch (Exception e) {
            logger.error("Error happened while resetting pagination in File change.",e);
            throw new ZebiException("Error happened while resetting pagination in File change.",e);
    }
  }

  /**
   * Logs the keys of the file change sessions held in the cache.
   */

  @RemotingInclude
  @Secured("auth#")
  public void readFileChangeCacheAPI() {
    Iterator<Map.Entry<String, FileChangeObject>> iterator =
      activeMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, FileChangeObject> entry = iterator.next();
      if (null != entry && entry.getValue() != null) {
        logger.info("key : " +entry.getKey());
      }
    }
  }
}
