/*
 * Wraps a native disk encryption library, reached through the LIBDISKENCRYPT JNA binding, to query
 * and change per-disk authorization, secure-erase disks, and manage the master key and passcode.
 * Bulk operations first read each disk's state through getDiskAuthorizationStatus or
 * getAuthorizationSupportedStatus and sort the disks into lists. The eligible disks are split into
 * batches of at most 150, and each batch goes to a native call with a callback that records the
 * disks the library reports as failed. Native callbacks reach Java through one static proxy, whose
 * handler has the caller's callback installed only while that native call runs. Most native return
 * codes mean success when 0, though master key validity requires 1; failures are logged and
 * returned as false, null or lists, or thrown as DiskException.
 */
package com.selsario.solaris.lib.disk.encryption;

import static com.selsario.solaris.lib.disk.encryption.jna.ILibDiskEncryption.LIBDISKENCRYPT;

import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.selsario.solaris.lib.disk.DiskException;
import com.selsario.solaris.lib.disk.DiskInfo;
import com.selsario.solaris.lib.disk.LibZebiDisk;
import com.selsario.solaris.lib.disk.encryption.jna.ILibDiskEncryption;
import com.selsario.solaris.lib.disk.encryption.jna.ILibDiskEncryption.diskencrypt_op_failed;
import com.selsario.solaris.lib.ses.LibSes;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.jna.BooleanByReference;
import org.jvnet.solaris.jna.CallbackHandler;
import org.jvnet.solaris.jna.Memory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields; the only shared state is the static callback handler and proxy, so every
 * instance of this class uses the same pair.
 */
public class LibDiskEncryption {

    private static final Logger logger = LoggerFactory.getLogger( LibDiskEncryption.class );

    /**
     * Only a native result of exactly 0 counts as initialized; any other value, negative or
     * positive, yields false and an info log.
     */
    public boolean isAuthorizationInitialized() {
        int result = LIBDISKENCRYPT.libdiskencrypt_is_authorization_module_initialized();

        if ( result == 0 ) {
            logger.debug(  "Authorization is initialized" );
            return true;
        } else {
            logger.info( "Authorization is not initialized, can't complete Operation" );
        }
        return false;
    }

    /**
     * Delegates to the LibSes singleton rather than the encryption library, so the answer does not
     * depend on the authorization module being initialized.
     */
    public boolean isSEDPresent() {
        LibSes libSes = LibSes.getInstance();
        return libSes.isSEDPresent();
    }

    /**
     * Static, so all instances and all threads share this handler; the install/uninstall pairs in
     * the three wrapper methods below decide which Java callback it forwards to.
     */
    private static CallbackHandler DEOpFailCbHandler =(
        new CallbackHandler( ILibDiskEncryption.diskencrypt_op_failed.class ) );

    /**
     * The native library is always handed this one proxy, never the caller's callback object
     * directly; calls on the proxy go through DEOpFailCbHandler to whatever callback is installed
     * at that moment.
     */
    private static ILibDiskEncryption.diskencrypt_op_failed DEOpFailCbProxy =
    (ILibDiskEncryption.diskencrypt_op_failed) Proxy.newProxyInstance(
      LibDiskEncryption.class.getClassLoader(), new Class[] {
        ILibDiskEncryption.diskencrypt_op_failed.class
      }, DEOpFailCbHandler );

    /**
     * The callback is installed before the native call and removed in finally, so it is detached
     * even when the native call throws; the native int result is returned unchanged.
     */
    public int libdiskencrypt_enable_authorization(String[] disk_ctd_names, int ndisks,
    diskencrypt_op_failed callback) {
        try {
            DEOpFailCbHandler.install(callback);
            return LIBDISKENCRYPT.libdiskencrypt_enable_authorization(disk_ctd_names, ndisks, DEOpFailCbProxy);
        } finally {
            DEOpFailCbHandler.uninstall();
        }
    }

    /**
     * Same install, call and uninstall sequence as enabling, with the native disable function
     * instead.
     */
    public int libdiskencrypt_disable_authorization(String[] disk_ctd_names, int ndisks,
    diskencrypt_op_failed callback) {
    try {
            DEOpFailCbHandler.install(callback);
            return LIBDISKENCRYPT.libdiskencrypt_disable_authorization(disk_ctd_names, ndisks, DEOpFailCbProxy);
    } finally {
            DEOpFailCbHandler.uninstall();
        }
    }

    /**
     * Same install, call and uninstall sequence, used by secureErase; the native call receives the
     * batch exactly as passed, without any check of its size.
     */
    public int libdiskencrypt_sanitize_disks(String[] disk_ctd_names, int ndisks,
    diskencrypt_op_failed callback) {
    try {
            DEOpFailCbHandler.install(callback);
            return LIBDISKENCRYPT.libdiskencrypt_sanitize_disks(disk_ctd_names, ndisks, DEOpFailCbProxy);
    } finally {
            DEOpFailCbHandler.uninstall();
        }
    }

    /**
     * Checks every disk that getDisks returns, read fresh on each call.
     */
    public boolean isMixedLot() {
        String[] disks = getDisks();
        return isMixedLot( disks );
    }

    /**
     * A lot is mixed when at least one disk supports authorization and at least one does not;
     * disks whose status cannot be read are logged and ignored, so an empty array, or one whose
     * statuses are all unreadable, returns false.
     */
    public boolean isMixedLot( String[] disks ) {

        ArrayList<String> authorizationSupported = new ArrayList<String>();
        ArrayList<String> authorizationNotSupported = new ArrayList<String>();

        for ( String disk : disks ) {
            DiskAuthorizationStatus diskAuthorizationStatus = getDiskAuthorizationStatus( disk );

            if ( diskAuthorizationStatus == null ) {
                logger.info( "Skipping Disk {} as disk encryption status is not available."  , disk );
            } else {
                if ( diskAuthorizationStatus.isAuthorizationSupported() ) {
                    authorizationSupported.add( disk );
                } else {
                    authorizationNotSupported.add( disk );
                }

                // Stops at the first point where both lists are non-empty, so later disks are not
                // queried; for example, with A supported, B unreadable and C unsupported, the loop
                // returns true at C.
                if ( !authorizationNotSupported.isEmpty() && !authorizationSupported.isEmpty() ) {
                    return true;
                }
            }
        }
        // Reached only when the loop never found both kinds; with this early exit in place, it
        // always evaluates to false.
        return !authorizationNotSupported.isEmpty() && !authorizationSupported.isEmpty();
    }

    /**
     * Builds a map keyed by disk alias, where true means authorization is supported; the value
     * says nothing about whether authorization is enabled.
     */
    public Map<String, Boolean> getDisksEncryptionStatus() {
        String[] disks = getDisks();

        Map<String, Boolean> disksEncryptionStatus = new HashMap<String, Boolean>();

        for ( String disk : disks ) {
            DiskAuthorizationStatus diskAuthorizationStatus = getDiskAuthorizationStatus( disk );

            // An unreadable disk is still put in the map as false, so every disk from getDisks
            // gets an entry and callers cannot tell unreadable from unsupported.
            if ( diskAuthorizationStatus == null ) {
                logger.info( "Skipping Disk {} as disk encryption status is not available."  , disk );
                disksEncryptionStatus.put( disk, false );
            } else {
                if ( diskAuthorizationStatus.isAuthorizationSupported() ) {
                    disksEncryptionStatus.put( disk, true );
                } else {
                    disksEncryptionStatus.put( disk, false );
                }
            }
        }

        return disksEncryptionStatus;
    }

    /**
     * Uses the non-throwing form, so a failed second native query falls back to a default status
     * instead of raising DiskException.
     */
    public DiskAuthorizationStatus getDiskAuthorizationStatus(String diskName) {
        return getDiskAuthorizationStatus( diskName, false );
    }

    /**
     * Returns null only when the supported-status query itself fails; callers read null as "status
     * unknown" (isMixedLot skips such disks, enable and disable report them as failed).
     */
    public DiskAuthorizationStatus getDiskAuthorizationStatus(String diskName, boolean throwExcpetionOnAuthorizationFailure) {

        BooleanByReference authorizationSupported = new BooleanByReference();
        BooleanByReference authorizationEnabled = new BooleanByReference();
        BooleanByReference locked = new BooleanByReference();
        IntByReference cert = new IntByReference();

        // The first native call only fills authorizationSupported; the enabled, locked and cert
        // values are fetched only when it reports support.
        int status = LIBDISKENCRYPT.libdiskencrypt_get_supported_status( diskName, authorizationSupported );

        if ( status == 0 ) {
            if ( authorizationSupported.getValue() ) {
                // The same authorizationSupported reference is passed again, so on success the
                // constructed status uses the value from this second call.
                int result = LIBDISKENCRYPT.libdiskencrypt_get_authorization_status(diskName, authorizationSupported, authorizationEnabled, locked,
                                                                                      cert);

                if ( result == 0 ) {
                    DiskAuthorizationStatus diskAuthorizationStatus =
                        new DiskAuthorizationStatus( authorizationEnabled.getValue(), authorizationSupported.getValue(), locked.getValue(),
                                                     cert.getValue() );
                    logger.debug( "Disk status for Disk: {}\n{}", diskName, diskAuthorizationStatus );
                    return diskAuthorizationStatus;
                } else {
                    logger.error( "Failed to fetch the disk authorization status for disk: {} with error code: {}" , diskName, result );
                    // With the flag set, a failed second query throws; otherwise control falls
                    // through to the default status below.
                    if ( throwExcpetionOnAuthorizationFailure ) {
                        throw new DiskException( "Failed to fetch the disk authorization status for disk: " + diskName );
                    }
                }
            }
            // Reached for unsupported disks and for supported disks whose second query failed:
            // enabled and locked are false and cert is 0, while supported comes from
            // authorizationSupported as it currently stands.
            DiskAuthorizationStatus diskAuthorizationStatus =
                    new DiskAuthorizationStatus( false, authorizationSupported.getValue(), false, 0 );
            logger.debug( "Disk status for Disk: {}\n{}", diskName, diskAuthorizationStatus );
            return diskAuthorizationStatus;
        } else {
            logger.error( "Failed to fetch the authorization supported status for disk: {} with error code: {}", diskName, status  );
            return null;
        }
    }

  /**
      api to enable authorization on all disks
   * @return  DiskAuthorizationEnableStatus whose objects are
   * 1: Failed Disk List: disks for which autorization on which authorization operation failed(could not be enabled for some reason)
   * 2: Non Supported Disk List: disks for which authorization is not supported
   * 3: Newly Enabled Disks List: disks on which authorizaion has been newly enabled
   * 4: Already Enabled Disks List: disks on which authorizaion has been already enabled
   */
  public DiskAuthorizationEnableStatus enableAuthorization(){
          // The disk list is read at call time, so disks added or removed since an earlier call
          // are reflected here.
          String[] inputDisks = getDisks();
          return enableAuthorization(inputDisks);
  }

  /**
   * api to enable authorization on set of given disks
   * @param inputDisks
   * @return DiskAuthorizationEnableStatus whose objects are
   * 1: Failed Disk List: disks for which autorization on which authorization operation failed(could not be enabled for some reason)
   * 2: Non Supported Disk List: disks for which authorization is not supported
   * 3: Newly Enabled Disks List: disks on which authorizaion has been newly enabled
   * 4: Already Enabled Disks List: disks on which authorizaion has been already enabled
   */
  public DiskAuthorizationEnableStatus enableAuthorization(String[] inputDisks){
          // The callback lists are final because the anonymous callback class below captures
          // failedEnableAuthorizationDisks.
          DiskAuthorizationEnableStatus diskAuthorizationEnableStatus = new DiskAuthorizationEnableStatus();
          final ArrayList<String> failedEnableAuthorizationDisks = new ArrayList<String>();
          ArrayList<String> authorizationSupportedDrives = new ArrayList<String>();
          ArrayList<String> nonSupportedDisks = new ArrayList<String>();
          final ArrayList<String> authorizationFailedDisks = new ArrayList<String>();
          final ArrayList<String> newlyEnabledDisksList = new ArrayList<String>();
          final ArrayList<String> alreadyEnabledDisksList = new ArrayList<String>();

          for ( String inputDisk : inputDisks ) {
                  DiskAuthorizationStatus diskAuthorizationStatus = getDiskAuthorizationStatus( inputDisk );
                  // Only disks whose status is known, supported and not yet enabled go to the
                  // native call; the remaining branches sort unknown, unsupported and
                  // already-enabled disks into their own lists.
                  if ( ( diskAuthorizationStatus != null ) && ( diskAuthorizationStatus.isAuthorizationSupported() ) && (!diskAuthorizationStatus.isAuthorizationEnabled() ) ) {
                          authorizationSupportedDrives.add( inputDisk );
                  } else if ( diskAuthorizationStatus == null ) {
                          authorizationFailedDisks.add( inputDisk );
                  } else if ( !diskAuthorizationStatus.isAuthorizationSupported() ) {
                          nonSupportedDisks.add( inputDisk );
                  }
                  else if ( diskAuthorizationStatus.isAuthorizationEnabled() ){
                	  alreadyEnabledDisksList.add(inputDisk);
                  }
          }

          if ( !authorizationFailedDisks.isEmpty() ) {
                  logger.error( "Disk authorization failed for disk/s: {}. Disk/s might have failed", authorizationFailedDisks );
          }

          if ( !nonSupportedDisks.isEmpty() ) {
                  logger.error( "Disk authorization is not supported for disks: {}", nonSupportedDisks );
          }

          // A disk count of zero produces no batches, so no native call is made and every eligible
          // list stays empty.
          List<ArrayList<String>> disksList = breakDisksIntoDisksList( authorizationSupportedDrives );

          for ( ArrayList<String> disks : disksList ) {
                  final String[] authorizedDrivesArray = disks.toArray( new String[ disks.size() ] );
               

                  int result =

                      libdiskencrypt_enable_authorization(authorizedDrivesArray, authorizedDrivesArray.length,
                                                                                                                      new diskencrypt_op_failed() {
                                                                                                                                          @Override
                                                                                                                                          public void callback( String ctd_diskname,
                                                                                                                                              int error ) {
                                                                                                                                                  // Runs from native code during the call, once for
                                                                                                                                                  // each disk the library reports as failed; the name
                                                                                                                                                  // is copied into a new String before it is stored.
                                                                                                                                                  failedEnableAuthorizationDisks.add(new String(ctd_diskname) );
                                                                                                                                          }

                                                                                                                              } );
                  // Disks the callback named are removed from this batch, and the rest count as
                  // newly enabled; for example, batch [d1, d2, d3] with d2 reported gives newly
                  // enabled [d1, d3] and failed [d2].
                  disks.removeAll(failedEnableAuthorizationDisks);
                  newlyEnabledDisksList.addAll(disks);
                  if ( result == 0 ) {
                          // Logs the whole batch array, including any disks the callback reported
                          // in this same call.
                          logger.info( "Authorization is Enabled for disks: {}", Arrays.asList( authorizedDrivesArray ) );
                  } else {
                          logger.error( "Enabling of Authorization Failed for following drives: {}. "
                              + "Please check disk Management in order to check status of the drives", failedEnableAuthorizationDisks );
                  }

          }

          // Disks whose status could not be read are added after the native batches, so the failed
          // list holds both native-reported failures and unreadable disks.
          failedEnableAuthorizationDisks.addAll( authorizationFailedDisks );

          logger.info( "Enable Authorization Complete" );

          diskAuthorizationEnableStatus.setFailedDisksList(failedEnableAuthorizationDisks);
          diskAuthorizationEnableStatus.setNonSupportedDisksList(nonSupportedDisks);
          diskAuthorizationEnableStatus.setNewlyEnabledDisksList(newlyEnabledDisksList);
          diskAuthorizationEnableStatus.setAlreadyEnabledDisksList(alreadyEnabledDisksList);
          
          return diskAuthorizationEnableStatus;
  }

  

  /**
   * API to enable Authorization on a single disk.
   * @param diskName
   * @return DiskAuthorizationEnableStatus object
   */
  public DiskAuthorizationEnableStatus enableAuthorization(String diskName){
          // Wraps the single name in a one-element array, so it gets the same classification and
          // reporting as a bulk call.
          String[] disks = new String[1];
          disks[0] = diskName;
          return enableAuthorization(disks);
  }

  /**
   * API to disable Authorization on all existing disks.
   * @return failedDisksList
   */
  public ArrayList<String> disableAuthorization(){
          // Uses every current disk, and the result contains only the disks that failed, not the
          // ones that were disabled.
          final String[] inputDisks = getDisks();
          return disableAuthorization(inputDisks);
  }

  /**
   * API to disable authorization on provided disks
   * @return failedDisksList
   */
  private ArrayList<String> disableAuthorization(String[] inputDisks){
          final ArrayList<String> failedDisableAuthorizationDisks = new ArrayList<String>();
          ArrayList<String> nonSupportedDisks = new ArrayList<String>();
          ArrayList<String> authorizationSupportedDrives = new ArrayList<String>();
          final ArrayList<String> authorizationFailedDisks = new ArrayList<String>();

          for ( String inputDisk : inputDisks ) {
                  DiskAuthorizationStatus diskAuthorizationStatus = getDiskAuthorizationStatus( inputDisk );
                  // Only disks that are known, supported and currently enabled are sent to the
                  // native call; supported disks that are already disabled match no branch and
                  // appear in no list or log.
                  if ( (diskAuthorizationStatus != null) && ( diskAuthorizationStatus.isAuthorizationSupported() ) && ( diskAuthorizationStatus.isAuthorizationEnabled() ) ) {
                          authorizationSupportedDrives.add( inputDisk );
                  } else if ( diskAuthorizationStatus == null ) {
                          authorizationFailedDisks.add( inputDisk );
                  } else if ( !diskAuthorizationStatus.isAuthorizationSupported() ) {
                          nonSupportedDisks.add( inputDisk );
                  }
          }

          if ( !authorizationFailedDisks.isEmpty() ) {
                  logger.error( "Disk authorization failed for disk/s: {}. Disk/s might have failed", authorizationFailedDisks );
          }

          if ( !nonSupportedDisks.isEmpty() ) {
                  logger.error( "Disk authorization is not supported for disks: {}", nonSupportedDisks );
          }

          // Batches are at most 150 disks, and an empty candidate list makes no native call, which
          // leaves only the unreadable disks in the result.
          List<ArrayList<String>> disksList = breakDisksIntoDisksList( authorizationSupportedDrives );

          for ( ArrayList<String> disks : disksList ) {
                  final String[] authorizedDrivesArray = disks.toArray( new String[ disks.size() ] );
                  int result =
                      libdiskencrypt_disable_authorization(authorizedDrivesArray, authorizedDrivesArray.length,
                                                                                                                       new diskencrypt_op_failed() {
                                                                                                                                           @Override
                                                                                                                                           public void callback( String ctd_diskname,
                                                                                                                                               int error ) {
                                                                                                                                                   // Runs from native code once for each disk the
                                                                                                                                                   // library reports; each name is logged and added to
                                                                                                                                                   // the list that the method returns.
                                                                                                                                                   logger.error( "from callback:-- " );
                                                                                                                                                   String string = new String(ctd_diskname);
                                                                                                                                                   logger.error( "from callback: {}" , string );
                                                                                                                                                   failedDisableAuthorizationDisks.add(string);
                                                                                                                                           }

                                                                                                                               } );

                  if ( result == 0 ) {
                          // Logs the full candidate list rather than the current batch, so with
                          // more than 150 disks each batch's success message names every
                          // candidate.
                          logger.info( "Authorization is disabled for disks: {}", Arrays.asList( authorizationSupportedDrives ) );
                  } else {
                          logger.error( "Disabling of Authorization Failed for some drives: {}. "
                              + "Please check disk Management in order to check status of the drives.", failedDisableAuthorizationDisks );
                  }

          }

          // The returned list combines native-reported failures with disks whose status could not
          // be read; unsupported disks are only logged, not returned.
          failedDisableAuthorizationDisks.addAll( authorizationFailedDisks );

          logger.info( "Disable Authorization Complete" );
          return failedDisableAuthorizationDisks;
  }

  /**
   * API to disable Authorization on a single disk.
   * @param diskName
   * @return failedDisksList
   */
  public ArrayList<String> disableAuthorization(String diskName){
          // Wraps the single name in a one-element array; the result is the same failed list as
          // for a bulk call.
          String[] disks = new String[1];
          disks[0] = diskName;
          return disableAuthorization(disks);
  }

  /**
   * Collects the alias of each DiskInfo, keeping the order LibZebiDisk returns; these aliases are
   * the names passed to every native call in this class.
   */
  private String[] getDisks() {
        LibZebiDisk libZebiDisk = new LibZebiDisk();
        List<DiskInfo> disks = libZebiDisk.getDisks( false, false, true );
        List<String> diskNames = new ArrayList<String>();
        for ( DiskInfo disk : disks ) {
            diskNames.add( disk.getAlias() );
        }
        return diskNames.toArray( new String[ diskNames.size() ] );
    }

    /**
     * Uses a different second argument to getDisks than getDisks() does, so it may return a
     * different set of disks than the one secureErase is given.
     */
    private Map<String, DiskInfo> getDisksInfo() {

        LibZebiDisk libZebiDisk = new LibZebiDisk();
        List<DiskInfo> disks = libZebiDisk.getDisks( false, true, true );

        // Keyed by alias; if two DiskInfo objects share an alias, the later one replaces the
        // earlier.
        Map<String, DiskInfo> disksInfo = new HashMap<String, DiskInfo>();

        // A null or empty list still yields an empty map, so callers never receive null and simply
        // find no entry for any disk.
        if ( ( disks != null ) && ( !disks.isEmpty() ) ) {
                for ( DiskInfo disk : disks ) {
                        disksInfo.put( disk.getAlias(), disk );
                }
                return disksInfo;
        } else {
                return disksInfo;
        }


    }

    // Splits the disks into batches of at most 150 for the native calls.
    private List<ArrayList<String>> breakDisksIntoDisksList( List<String> inputDisks ) {
        // Counts the disks in currentList; once it reaches 150, a new batch is started and the
        // count is reset before the current disk is added.
        int count = 0;
        List<ArrayList<String>> disksList = new ArrayList<ArrayList<String>>();
        ArrayList<String> currentList = null;

        for ( String disk : inputDisks ) {
            // The first batch is created lazily, so empty input returns an empty list rather than
            // a list holding one empty batch.
            if ( currentList == null ) {
                currentList = new ArrayList<String>();
                disksList.add( currentList );
            }
            // Checked before adding, so the 151st disk opens a new batch; for example, 301 disks
            // give batches of 150, 150 and 1.
            if ( count == 150 ) {
                currentList = new ArrayList<String>();
                disksList.add( currentList );
                count = 0;
            }
            currentList.add( disk );
            count++;
        }

        return disksList;
    }


  /**
   * Takes no disk list; a native result of 0 gives true, and any other value is logged without its
   * code and gives false.
   */
  public boolean changeAuthorizationKeys(){
          int result = LIBDISKENCRYPT.libdiskencrypt_change_authorization_keys();
          if ( result == 0 ) {
                  logger.info( "Authorization Key has been changed" );
                  return true;
          } else {
                  logger.error( "Authorization Key couldn't be changed" );
          }

          return false;
  }

  /**
   * Copies the key bytes into native memory of the same length and passes that length alongside; a
   * null masterKey throws NullPointerException before any memory is allocated.
   */
  public boolean updateMasterKey( byte[] masterKey, String passcode ) {
          Memory memory = new Memory( masterKey.length );
          memory.write( 0, masterKey, 0, masterKey.length );

        try {
            // A null passcode is sent as null with length 0; the length is the Java char count of
            // the string.
            int passcodeLength = ( passcode == null ) ? 0 : passcode.length();

            int result =
                LIBDISKENCRYPT.libdiskencrypt_update_master_key( memory, masterKey.length, passcode, passcodeLength, false );
            if ( result == 0 ) {
                    logger.info( "Master Key is updated" );
                    return true;

            } else {
                    logger.error( "Master Key couldn't be updated" );
            }
            return false;
        } finally {
            // Disposes of the native copy of the key on every path, including when the native call
            // throws.
            memory.dispose();
        }
    }

    /**
     * The native call returns a pointer and a byte count; on success exactly masterKeyLength bytes
     * are copied from that pointer into a new Java array.
     */
    public byte[] getMasterKey( String passcode ) {
        int passcodeLength = ( passcode == null ) ? 0 : passcode.length();
        PointerByReference pbr = new PointerByReference();
        IntByReference masterKeyLength = new IntByReference();
        int result = LIBDISKENCRYPT.libdiskencrypt_get_master_key( passcode, passcodeLength, pbr, masterKeyLength );
        if ( result == 0 ) {
            return pbr.getValue().getByteArray( 0, masterKeyLength.getValue() );
        } else {
            logger.error( "Master Key couldn't be retrieved" );
        }
        // Null is returned on any non-zero result, so callers must check for null before using the
        // key.
        return null;
    }

    /**
     * Runs secure erase on every current disk and returns the same three-entry map as the array
     * form.
     */
    public Map<String, ArrayList<String>> secureErase() {

          String[] disksArray = getDisks();
          return secureErase( disksArray );
  }

  /**
   * Each disk passes three filters: authorization must be supported, DiskInfo must exist for it,
   * and it must not be in use; only disks that pass all three are sanitized.
   */
  public Map<String, ArrayList<String>> secureErase( String[] disksArray ) {

          ArrayList<String> finalInputDisks = new ArrayList<String>();
          ArrayList<String> diskAssociatedToPools = new ArrayList<String>();
          final ArrayList<String> failedDisks = new ArrayList<String>();
          ArrayList<String> authorizedDrives = new ArrayList<String>();
          ArrayList<String> nonSupportedDisks = new ArrayList<String>();

          for ( String inputDisk : disksArray ) {
                  // Uses the boolean query, which returns false on a native error or exception, so
                  // unreadable disks are reported under "not supported" rather than as failures.
                  boolean diskAuthorizationStatus = getAuthorizationSupportedStatus( inputDisk );
                  if ( diskAuthorizationStatus ) {
                          authorizedDrives.add( inputDisk );
                  } else {
                          nonSupportedDisks.add( inputDisk );
                  }

          }

          if ( !nonSupportedDisks.isEmpty() ) {
                  logger.error( "Disk authorization is not supported for disks: {}. "
                      + "Secure erase shall not be performed on the given disks", nonSupportedDisks );
          }

          // Disk information is read once for the whole call, and each supported disk is then
          // looked up in it by alias.
          Map<String, DiskInfo> disksInfo = getDisksInfo();

          for ( String inputDisk : authorizedDrives ) {
                  DiskInfo diskInfo = disksInfo.get( inputDisk );

                  // Supported disks with no matching DiskInfo are counted as failed before any
                  // erase is attempted.
                  if ( diskInfo == null ) {
                          logger.error( "Disk information is not available for disk: {}. Secure erase shall not be performed on it", inputDisk );
                          failedDisks.add( inputDisk );
                  } else if ( diskInfo.isUsed() ) {
                          diskAssociatedToPools.add( inputDisk );
                  } else {
                          finalInputDisks.add( inputDisk );
                  }
          }

          List<ArrayList<String>> disksList = breakDisksIntoDisksList( finalInputDisks );

          for ( ArrayList<String> disks : disksList ) {
                  String[] inputDisksArray = disks.toArray( new String[ disks.size() ] );

                  int result =
                      libdiskencrypt_sanitize_disks(inputDisksArray, inputDisksArray.length, new diskencrypt_op_failed() {
                                                                                                      @Override
                                                                                                      public void callback( String ctd_diskname,
                                                                                                          int error ) {
                                                                                                              // Runs from native code for each disk that could not
                                                                                                              // be sanitized, adding it to the same list that
                                                                                                              // holds the disks with no DiskInfo.
                                                                                                              failedDisks.add( ctd_diskname );
                                                                                                      }

                                                                                          } );

                  if ( result != 0 ) {
                          logger.info( "Disk Sanitize failed for following disks {}", failedDisks );
                  }
          }

          // All three keys are always present, even when their lists are empty; callers must look
          // up these exact key strings, trailing colons and spaces included.
          Map<String, ArrayList<String>> operationFailedDisksMap = new HashMap<String, ArrayList<String>>();
          operationFailedDisksMap.put( "Disks already associated with Pools: ", diskAssociatedToPools );
          operationFailedDisksMap.put( "Secure Erase Failed for the Disks : ", failedDisks );
          operationFailedDisksMap.put( "Authorization not supported for Disks: ", nonSupportedDisks );
          if ( !diskAssociatedToPools.isEmpty() ) {
                  logger.info( "Skipping Disk {} as Disk are associated with pool", diskAssociatedToPools );
          }

          return operationFailedDisksMap;

  }

  /**
   * Returns false for three separate cases: the native call throws, it returns non-zero, or the
   * disk does not support authorization; callers cannot tell these apart.
   */
  public boolean getAuthorizationSupportedStatus(String diskName){

          BooleanByReference authorizationSupported = new BooleanByReference();
          // Initialized to -1 so that a non-zero value is defined even if the assignment inside
          // try never completes; the catch returns before that value is read.
          int result = -1;

          try {
                  result = LIBDISKENCRYPT.libdiskencrypt_get_supported_status( diskName, authorizationSupported );
          } catch ( Exception e ) {
                  logger.error( "Exception during fetch of the disk authorisation status for disk: {}", diskName );
                  return false;
          }

          if ( result == 0 ) {
                  return authorizationSupported.getValue();
          } else {
                  logger.error( "Failed to fetch the disk authorisation status for disk: {}", diskName );
          }
          return false;
  }

  /**
   * Any exception from the native call is logged and reported as false, meaning no import needed,
   * unlike getPasscodeStatus, which throws.
   */
  public boolean isKeyImportRequired() {
          try {
                  return LIBDISKENCRYPT.libdiskencrypt_is_key_import_required();
          } catch( Exception e ) {
                  logger.error( "Exception while checking whether key import is required" );
                  return false;
          }
  }

  /**
   * Checks the key against every disk currently returned by getDisks.
   */
  public boolean isMasterKeyValid( byte[] masterKey, String passcode ) {

          String[] disks = getDisks();
          return isMasterKeyValid( disks, masterKey, passcode );

  }

  private boolean isMasterKeyValid( String[] disksArray, byte[] masterKey, String passcode ) {

          // Copies the key into native memory exactly as updateMasterKey does; a null masterKey
          // throws before allocation.
          Memory memory = new Memory( masterKey.length );
          memory.write( 0, masterKey, 0, masterKey.length );
          // Starts at -1 so that only an actual native result of 1 can make the method return
          // true.
          int success = -1;
         

          int passcodeLength = ( passcode == null ) ? 0: passcode.length();
          try {
                  success =
                      LIBDISKENCRYPT.libdiskencrypt_is_master_key_valid(disksArray, disksArray.length, memory, masterKey.length, passcode, passcodeLength, false);
          } catch ( Exception e ) {
                  logger.error( "Exception while checking the validity of the Master Key" );
                  return false;
          } finally {
            // Runs after the catch's return as well, so the native copy of the key is disposed on
            // every path.
            memory.dispose();
        }

          // Only exactly 1 means valid here, unlike the 0-is-success convention used elsewhere; 0,
          // -1 and any other value all lead to the invalid log and false.
          if ( success == 1 ) {
                  return true;
          }
          logger.error( "The Master Key is invalid" );
          return false;

  }

  /**
   * Any non-zero native result is logged with its code and gives false; 0 gives true.
   */
  public boolean refreshEncryptionStatusCacheFile() {
          int result = LIBDISKENCRYPT.libdiskencrypt_refresh_cachefile();
          if ( result != 0 ) {
                  logger.error( "Encryption status file could not be refreshed. Error Code: {}", result );
                  return false;
          }

          logger.info( "Encryption status file refreshed." );
          return true;
  }

  /**
   * Exceptions from the native call are wrapped in DiskException with the cause kept, instead of
   * being turned into a default value.
   */
  public boolean getPasscodeStatus() {
        try {
            return LIBDISKENCRYPT.libdiskencrypt_get_passcode_status();
        } catch( Exception e ) {
            throw new DiskException( "Unable to get disk encryption passcode status.", e );
        }
    }

    /**
     * A null passcode throws NullPointerException at passcode.length() before the native call; a
     * non-zero native result is thrown as DiskException carrying that code.
     */
    public void enablePasscode( String passcode ) {
        int result = LIBDISKENCRYPT.libdiskencrypt_enable_passcode( passcode, passcode.length() );
        if ( result != 0 ) {
            throw new DiskException( "Failed to enable disk encryption passcode.", result );
        }
    }

    /**
     * Same null and error handling as enablePasscode; the trailing false is passed to the native
     * call unchanged.
     */
    public void disablePasscode( String passcode ) {
        int result = LIBDISKENCRYPT.libdiskencrypt_disable_passcode( passcode, passcode.length(), false );
        if ( result != 0 ) {
            throw new DiskException( "Failed to disable disk encryption passcode.", result );
        }
    }

    /**
     * Both passcodes must be non-null because their lengths are read first; a non-zero native
     * result throws DiskException with that code.
     */
    public void changePasscode( String currentPasscode, String newPasscode ) {
        int result = LIBDISKENCRYPT.libdiskencrypt_change_passcode( currentPasscode, currentPasscode.length(), newPasscode, newPasscode.length() );
        if ( result != 0 ) {
            throw new DiskException( "Unable to change disk encryption passcode.", result );
        }
    }

    /**
     * Converts the native int through pool_encryption_state_t.fromCode; an exception from either
     * the native call or that conversion is wrapped in DiskException naming the pool.
     */
    public pool_encryption_state_t getPoolEncryptionState(String poolName, String poolCachefile) {
        try {
            int state = LIBDISKENCRYPT.libdiskencrypt_get_pool_encryption_state(poolName, poolCachefile);
            return pool_encryption_state_t.fromCode( state );
        } catch( Exception e ) {
            throw new DiskException( "Unable to get encryption state for pool: " + poolName, e );
        }
    }

    /**
     * Unlocks with one native call rather than per-disk batches; a null passcode throws
     * NullPointerException, and a non-zero result throws DiskException carrying the code.
     */
    public void unlockAllDisks(String passcode) {
        int result = LIBDISKENCRYPT.libdiskencrypt_unlock_disks_all( passcode, passcode.length() );
        if ( result != 0 ) {
            throw new DiskException( "Unable to unlock disks.", result );
        }
    }

}
