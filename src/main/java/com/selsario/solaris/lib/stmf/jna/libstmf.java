package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import org.jvnet.solaris.jna.BooleanByReference;

public interface libstmf extends Library {
  /**
   * Loaded on first use of the interface, so a missing libstmf fails class initialization.
   */
  libstmf LIBSTMF = Native.loadLibrary("stmf", libstmf.class);

  final int STMF_DISK = 0;

  /**
   * Matches the 255-byte stmfDevid.ident buffer.
   */
  final int STMF_IDENT_LENGTH = 255;
  /**
   * Matches the 256-byte name and alias buffers in the stmf structures.
   */
  final int MAXNAMELEN = 256;

  final int STMF_STATUS_ERROR = 32768; // 0x8000

  /**
   * If DELAYED_EXEC_WAIT_MAX counts waits of this interval, the longest wait is 30 × 1000 ms = 30
   * s.
   */
  final int DELAYED_EXEC_WAIT_INTERVAL = 1 * 1000; // 1 (sec) * 1000 (msec)
  final int DELAYED_EXEC_WAIT_MAX = 30;

  final int TARGET_OFFLINE_ONLINE_RETRY_COUNT = 5; // Retries for target offline/online
  /**
   * Five retries spaced by this interval add up to about 5 × 1000 ms = 5 s of waiting.
   */
  final int TARGET_OFFLINE_ONLINE_RETRY_INTERVAL = 1 * 1000; // 1 (sec) * 1000 (msec)

  final String STMF_MIG_JT_NONE = "NONE";          // No migration
  final String STMF_MIG_JT_LLM  = "LLM";
  final String STMF_MIG_JT_SR   = "SR";

  /********************************************************************/
  /* Initialize and check status                                      */
  /********************************************************************/
  public int stmfGetState(stmfState state);   // Get STMF state

  /********************************************************************/
  /* LUN creation                                                     */
  /********************************************************************/
  public int stmfCreateLu(Pointer properties /* stmfLuCreateProps */,
                          stmfGuid guid);

  /********************************************************************/
  /* LUN configuration management */
  /********************************************************************/

  // Get LU list
  public int stmfGetLogicalUnitList(PstmfGuidList luList);

  // Online logical unit
  public int stmfOnlineLogicalUnit(stmfGuid guid);

  // Offline logical unit
  public int stmfOfflineLogicalUnit(stmfGuid guid);

  // Get LU property
  public int stmfGetLogicalUnitProperties(stmfGuid guid,
                                          stmfLogicalUnitProperties prop);

  // Create an LU provider resource of the given device type
  public int stmfCreateLuResource(short dType, PointerByReference hdl);

  // Get LU provider resource
  public int stmfGetLuResource(stmfGuid guid, PointerByReference prov);

  // Get LU property
  public int stmfGetLuProp(Pointer handle,
                                    int propId,
                                    byte[] value,
                                    LongByReference bytes);

  // Set LU property
  public int stmfSetLuProp(Pointer handle,
                           int propId,
                           String value);

  //Free LU provider resource
  public int stmfFreeLuResource(Pointer handle);

  // Modify LU property
  public int stmfModifyLu(stmfGuid guid, int propId, String value);

  // Modify LU property by file name
  public int stmfModifyLuByFname(short prov, String fname, int propId, String value);

  /**
   * The 16-byte guid struct is passed by pointer, as is every Structure argument here that is not
   * ByValue.
   */
  public int stmfDeleteLu(stmfGuid guid);

  // Free memory allocated by the library
  public void stmfFreeMemory(Pointer ptr);

  /**
   * prov is a 16-bit C short, and fname is converted to a nul-terminated C string for the call.
   */
  public int stmfImportLu(short prov, String fname,
                          stmfGuid guid);

  // Validate view entry
  public int stmfValidateView(stmfViewEntry ve);

  /********************************************************************/
  /* Logical Unit mapping management                                  */
  /********************************************************************/

  // Get view entry list
  public int stmfGetViewEntryList(stmfGuid guid, PstmfViewEntryList vel);

  // Add view entry
  public int stmfAddViewEntry(stmfGuid guid, stmfViewEntry ve);

  // Modify view entry
  public int stmfModifyViewEntry(stmfGuid guid,
                                 stmfViewEntry ve, int viewIndex,
                                 IntByReference viewEntryUsedInPS);

  // Remove view entry
  public int stmfRemoveViewEntry(stmfGuid guid, int viewIndex);


  /********************************************************************/
  /* Initiator configuration management                               */
  /********************************************************************/

  // Get session list
  public int stmfGetSessionList(stmfDevid devid, PstmfSessionList sessions);

  /********************************************************************/
  /* Port Provider configuration management (including target)        */
  /********************************************************************/
  // Get target list
  public int stmfGetTargetList(PstmfDevidList dlist);

  // Get target information
  public int stmfGetTargetProperties(stmfDevid devid, stmfTargetProperties info);

  // Online target
  public int stmfOnlineTarget(stmfDevid devid);

  // Offline target
  public int stmfOfflineTarget(stmfDevid devid);



  /********************************************************************/
  /* Group management                                                 */
  /********************************************************************/

  // Create target group
  public int stmfCreateTargetGroup(stmfGroup name, stmfResourceGroup rname);

  // Add to target group
  public int stmfAddToTargetGroup(stmfGroup name, stmfDevid devid);

  // Remove from target group
  public int stmfRemoveFromTargetGroup(stmfGroup name, stmfDevid devid);

  // Delete target group
  public int stmfDeleteTargetGroup(stmfGroup name);

  // Get target group list
  public int stmfGetTargetGroupList(PstmfGroupList glist);

  // Get target group members
  public int stmfGetTargetGroupMembers(stmfGroup gname,
                                       PstmfGroupProperties prop);

  // --ALUA start
  // Add Resource Group to Target Group
  public int stmfAddRgToTg(stmfGroup tgName, stmfResourceGroup rgName);

  // List Resource Group of Target Group
  public int stmfListRgOfTg(stmfGroup tgName, stmfResourceGroup rgName);
  // --ALUA end

  // Create host group
  public int stmfCreateHostGroup(stmfGroup name);

  // Add to host group
  public int stmfAddToHostGroup(stmfGroup name, stmfDevid devid);

  // Remove from host group
  public int stmfRemoveFromHostGroup(stmfGroup name, stmfDevid devid);

  // Delete host group
  public int stmfDeleteHostGroup(stmfGroup name);

  // Get host group list
  public int stmfGetHostGroupList(PstmfGroupList glist);

  // Get host group members
  public int stmfGetHostGroupMembers(stmfGroup gname,
                                     PstmfGroupProperties prop);


  // LU ALUA Support
  public int stmfLuStandby(stmfGuid guid);
  /**
   * Both arguments are outputs that the library writes and JNA reads back after the call.
   */
  public int stmfGetAluaState(BooleanByReference ppEnabled, IntByReference pnodeType);
  /**
   * The Java boolean is passed as a native int, per JNA's default mapping.
   */
  public int stmfSetAluaState(boolean enabled, int nodeType);

  /********************************************************************/
  /* Creating array  information                                      */
  /********************************************************************/
  public int stmfCreateArrayInfo(stmfArrayInfo info_src, int idType);

  public int stmfRemovePSView(stmfGuid guid);

  //ALUA TPG
  public int stmf_ps_mutex_lock();
  /**
   * Every successful stmf_ps_mutex_lock needs a matching unlock on every path, including errors,
   * so put the unlock in a finally block.
   */
  public int stmf_ps_mutex_unlock();
  /**
   * targetName becomes a nul-terminated C string, and tpgId is a plain int.
   */
  public int stmfAssignTPGid(String targetName, int tpgId);
  /**
   * The id comes back through pTPGid.
   */
  public int stmfGetTPGid(String targetName, IntByReference pTPGid);
  public int stmfFreeTPGid(String targetName);


  /****************************************************************************/
  // LU Live Migration
  public int stmfLuMigStartSend(stmfGuid guid, stmfLuSnapshot snap, stmfLuTarget target);
  /**
   * access_size is a 64-bit C value, and JNA passes a Java long as 64 bits.
   */
  public int stmfLuMigStartRecv(stmfGuid guid, long access_size);
  public int stmfLuMigSyncDone(stmfGuid guid);
  public int stmfLuMigFinish(stmfGuid guid);
  public int stmfLuMigReset(stmfGuid guid);

  /****************************************************************************/
  // LU/snapshot sync
  public int stmfLuSyncTakeSnap(stmfGuid guid, stmfLuSnapshot snap);
  /**
   * snap and target are name-only 256-byte structs passed by pointer.
   */
  public int stmfLuSyncStartSend(stmfGuid guid, stmfLuSnapshot snap, stmfLuTarget target);
  public int stmfLuSyncStartRecv(stmfGuid guid, long access_size);
  public int stmfLuSyncSendDone(stmfGuid guid);
  public int stmfLuSyncRecvDone(stmfGuid guid);
  public int stmfLuSyncGiveOverStart(stmfGuid in_guid);
  public int stmfLuSyncGiveOverDone(stmfGuid in_guid);
  public int stmfLuSyncTakeOver(stmfGuid in_guid);
  public int stmfLuSyncOutOfSyncStart(stmfGuid in_guid);
  public int stmfLuSyncForceTakeOver(stmfGuid in_guid);
  public int stmfLuSyncBringDown(stmfGuid in_guid);
  public int stmfLuSyncReset(stmfGuid in_guid);
}
