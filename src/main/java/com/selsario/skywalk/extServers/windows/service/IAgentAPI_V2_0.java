/*
 * Defines the version 2 agent protocol: integer codes for id, consistency, backup and application
 * types, the data holders exchanged for snapshot creation, dataset discovery and snapshot
 * disconnect, and three agent operations. A snapshot request carries a list of storage ids and can
 * be run later through CreateSnapshotTask_V2, which hands it to an agent's createSnapshotV2 and
 * returns the response holding the snapResults array. Disconnect results start out marked not
 * attempted, so a result that is never filled in still carries an exception.
 */
package com.selsario.skywalk.extServers.windows.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Agent request and response types
 */
public interface IAgentAPI_V2_0 {

  // ZebiRequestId_V2 types
  public static final int ZEBI_ID_TYPE_UNKNOWN = 0;
  /**
   * Id type codes stored in ZebiRequestId_V2.idType; ProtectedVolume reports LUNID, ProtectedShare
   * reports UNCPATH, and 0 marks an id whose kind is not set.
   */
  public static final int ZEBI_ID_LUNID = 1;
  public static final int ZEBI_ID_UNCPATH = 2;
  public static final int ZEBI_ID_VSS_SHADOWID = 3;

  // CreateDatasetSnapshotRequest_V2 consistency Options
  public static final int CONSISTENCY_TYPE_UNKNOWN = 0;
  public static final int CONSISTENCY_TYPE_DEFAULT = 1;

  // CreateDatasetSnapshotRequest_V2 backup types
  public static final int BACKUP_TYPE_UNKNOWN = 0;
  public static final int BACKUP_TYPE_FULL = 1;
  public static final int BACKUP_TYPE_COPY = 2;

  // CreateDatasetSnapshotRequest_V2 application types
  public static final int APPLICATION_TYPE_UNKNOWN = 0;
  /**
   * Application codes skip 3, so each value is a distinct single bit.
   */
  public static final int APPLICATION_TYPE_EXCHANGE = 1;
  public static final int APPLICATION_TYPE_MSSQL = 2;
  public static final int APPLICATION_TYPE_HYPERV = 4;


  /**
   * Base Dto
   */
  static class ZebiRequestId_V2 implements Serializable {
    /**
     * The same serialVersionUID value is also declared by DisconnectSnapshot.
     */
    private static final long serialVersionUID = 8035015700422901344L;

    public int idType;
    public String name;

    /**
     * The default id has the unknown type and an empty name, so neither field is null after this
     * constructor.
     */
    public ZebiRequestId_V2() {
      this.idType = ZEBI_ID_TYPE_UNKNOWN;
      this.name = "";
    }

    public ZebiRequestId_V2(String nameIn, int idTypeIn) {
      this.name = nameIn;
      this.idType = idTypeIn;
    }
  }

  /**
   * Storage specific name of storage entity
   */
  static class ZebiStorageId_V2 extends ZebiRequestId_V2 {
    /**
     * Neither constructor sets these two fields, so they stay null until a caller assigns them.
     */
    public String zfsDatasetPath;
    public String ownerMachine;

    public ZebiStorageId_V2() {
      super();
    }

    public ZebiStorageId_V2(String nameIn, int idTypeIn) {
      super(nameIn, idTypeIn);
    }
  }


  /**
   * Datasets snapshot criteria
   */
  static class CreateDatasetSnapshotRequest_V2 {
    public List<ZebiStorageId_V2> requestIds;
    /**
     * consistency, backupType and application take the matching *_TYPE_* codes declared above;
     * clusterBackup is a Boolean object and may be null.
     */
    public int consistency;
    public int backupType;
    public int application;
    public String arrayGuid;
    public Boolean clusterBackup;
    public String snapshotSetDescription;
  }

  /**
   * Individual snapshot results
   */
  static class SnapshotDatasetResult_V2 {
    public ZebiStorageId_V2 resultId;
    public String zfsSnapshotPath;
    public String zfsSnapshotFinalName;
    public ZebiException exception;
  }

  /**
   * Holds results for all snapshot tasks
   */
  static class CreateDatasetSnapshotResponse_V2 {
    public SnapshotDatasetResult_V2[] snapResults;
  }

  /**
   * asynchronous task
   */
  static class CreateSnapshotTask_V2 implements Callable<CreateDatasetSnapshotResponse_V2> {

    /**
     * Agent and request are captured at construction so that call() can run the snapshot later, on
     * whatever thread invokes it.
     */
    private final DataProtectionAgent agent;
    private final CreateDatasetSnapshotRequest_V2 request;

    public CreateSnapshotTask_V2(DataProtectionAgent agent, CreateDatasetSnapshotRequest_V2 request) {
      this.agent = agent;
      this.request = request;
    }

    @Override
    public CreateDatasetSnapshotResponse_V2 call() {
      // Pure delegation; since call() declares no checked exception, only unchecked exceptions
      // from createSnapshotV2 can leave it.
      return this.agent.createSnapshotV2(this.request);
    }
  }


  /**
   * Array surveying data based on finding propertied datasets
   */
  static class FindDatasetRequest_V2 {
    public List<ZebiRequestId_V2> requestIds;
    public Boolean clusterSearch;
    public List<String> zebiNodeFqdns;
    public String arrayGuid;
  }

  static class FindDatasetResult_V2 {
    public ZebiStorageId_V2 resultId;
    public String zebiNodeFqdn;
    public int priority;
    public ZebiException exception;
  }

  static class FindDatasetResponse_V2 {
    public List<FindDatasetResult_V2> findResults;
    public String[] initiators;
  }


  /**
   * Snapshot dismount data
   */
  static class DisconnectSnapshotTask_V2 {
    public ZebiRequestId_V2 requestId;
    public String snapshotDevice;
    public String zfsDatasetPath;
    public boolean autoRecovered;            // Set to true if consumer application automatically recovered from snapshot crash
  }

  static class DisconnectSnapshotResult_V2 implements Serializable {
    private static final long serialVersionUID = 8035015700422901342L;
    public ZebiRequestId_V2 resultId;
    public String zfsSnapshotPath;
    public String zfsSnapshotFinalName;
    public ZebiException exception;

    /**
     * Every result starts with empty paths and a COMMAND_NOT_ATTEMPTED exception, so a result that
     * is never updated still reports an error.
     */
    public DisconnectSnapshotResult_V2() {
      this.resultId = new ZebiRequestId_V2();
      this.zfsSnapshotPath = "";
      this.zfsSnapshotFinalName = "";
      this.exception = new ZebiException("Snapshot disconnect not attempted", ZebiErrorCode.COMMAND_NOT_ATTEMPTED);
    }
    /**
     * Keeps the not-attempted exception set by this() and replaces only the id, storing requestId
     * as given even when it is null.
     */
    public DisconnectSnapshotResult_V2( ZebiRequestId_V2 requestId ) {
      this();
      this.resultId = requestId;
    }
    public DisconnectSnapshotResult_V2( DisconnectSnapshotTask_V2 task  ) {
      this();
      // A task counts as identified only if it, its requestId and a non-blank requestId.name all
      // exist.
      if ( null != task && null != task.requestId && !StringUtil.isWhite( task.requestId.name ) ) {
        this.resultId = task.requestId;
        // With a valid id, a blank snapshotDevice or zfsDatasetPath swaps the not-attempted
        // exception for COMMAND_FAILED; for example, name "vol1" with a blank device gives
        // "Uninitialized snapshot device or path". If both are filled, the not-attempted exception
        // stays until the caller records the outcome.
        if ( StringUtil.isWhite( task.snapshotDevice ) || StringUtil.isWhite( task.zfsDatasetPath ) ) {
          this.exception = new ZebiException("Uninitialized snapshot device or path", ZebiErrorCode.COMMAND_FAILED);
        }
      } else {
        // Without a usable id, a random UUID typed as a VSS shadow id gives the result a unique id
        // anyway, paired with a COMMAND_FAILED exception.
        this.resultId = new ZebiRequestId_V2( UUID.randomUUID().toString(), ZEBI_ID_VSS_SHADOWID );
        this.exception = new ZebiException("Uninitialized dismount request id", ZebiErrorCode.COMMAND_FAILED);
      }
    }
  }

  static class DisconnectSnapshot extends DisconnectSnapshotResult_V2 {
    public String vssShadowId;
    public String zfsDatasetPath;
    public String zfsClonePath;
    public boolean autoRecovered;

    private static final long serialVersionUID = 8035015700422901344L;

    /**
     * Inherits the not-attempted exception from the base constructors and sets its own string
     * fields to empty rather than null.
     */
    public DisconnectSnapshot( ZebiRequestId_V2 requestId ) {
      super( requestId );

      this.vssShadowId = "";
      this.zfsDatasetPath = "";
      this.zfsClonePath = "";
      this.autoRecovered = false;
    }
  }

  static class DisconnectSnapshotRequest_V2 {
    public List<DisconnectSnapshotTask_V2> disconnectTasks;
  }

  static class DisconnectSnapshotResponse_V2 implements Serializable {
    private static final long serialVersionUID = 8035015700422901343L;
    public List<DisconnectSnapshotResult_V2> disconnectResults;

    /**
     * Starts with an empty list so results can be added without a null check.
     */
    public DisconnectSnapshotResponse_V2() {
      this.disconnectResults = new ArrayList<DisconnectSnapshotResult_V2>();
    }
  }

  /**
   * rescanHba reports its outcome as a returned ZebiException instead of a response object.
   */
  CreateDatasetSnapshotResponse_V2 createSnapshotV2(CreateDatasetSnapshotRequest_V2 createDatasetSnapshotRequest);

  public FindDatasetResponse_V2 findZebiDataset(FindDatasetRequest_V2 request);

  public ZebiException rescanHba();
}
