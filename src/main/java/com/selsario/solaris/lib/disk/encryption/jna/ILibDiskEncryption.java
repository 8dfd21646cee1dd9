package com.selsario.solaris.lib.disk.encryption.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.jvnet.solaris.jna.BooleanByReference;
import org.jvnet.solaris.jna.Memory;

/**
 * JNA binding to the native diskencrypt library. Each String argument is passed as a
 * NUL-terminated C string in the platform encoding. A passlen argument should therefore be the
 * byte length in that encoding, which equals length() only for single-byte characters. Disk arrays
 * travel with an explicit count that should not exceed the array length.
 */
public interface ILibDiskEncryption extends Library {

    /**
     * These are plain constants. Nothing in this interface checks Memory sizes or disk counts
     * against them, so callers must.
     */
    int LIBDISKENCRYPT_KEYFILE_SIZE = 288;
    int LIBDISKENCRYPT_MAX_DISKS = 150;

    /**
     * The library is loaded once, when the interface is initialized. If it cannot be found, the
     * first access to LIBDISKENCRYPT fails with a linkage error instead of yielding null.
     */
    ILibDiskEncryption LIBDISKENCRYPT = Native
            .loadLibrary("diskencrypt", ILibDiskEncryption.class);

    /**
     * Passed to the enable, disable and sanitize calls to report a failure on one disk. JNA keeps
     * only a weak reference to a callback object, so the caller must keep it reachable for as long
     * as the native side may invoke it.
     */
    interface diskencrypt_op_failed extends Callback {
        /**
         * Receives the failing disk name and its error code. It may run on a native thread rather
         * than the Java thread that made the call.
         */
        void callback(String l_cpd, int err);
    }

    /*
     * libdiskencrypt_is_authorization_module_initialized: Checks if the
     * authorization module has been initialized successfully, or not.
     */
    int libdiskencrypt_is_authorization_module_initialized();

    /*
     * libdiskencrypt_get_authorization_status: Get authorization status of pool
     * param0(pool): Name of pool param1(enabled): Pool encryption enabled
     * param2(locked): Whether pool is locked for encryption - due to failed
     * authorization param3(supported): Whether encryption is supported for the
     * pool param4(status): On failure containing failure status
     */
    int libdiskencrypt_get_authorization_status(String pool,
                                                BooleanByReference enabled, BooleanByReference locked,
                                                BooleanByReference supported, IntByReference status);

    /*
     * libdiskencrypt_enable_authorization: Initiate and enable authorization
     * param0(disks): set of disks on which authorization to be enabled
     * param1(cnt): number of disks param2(callback): callback for failure
     */
    int libdiskencrypt_enable_authorization(String[] disks, int cnt,
                                            diskencrypt_op_failed callback);

    /*
     * libdiskencrypt_change_authorization_keys: Change primary Keys Performs
     * keyfile changes for all the enabled disks
     */
    int libdiskencrypt_change_authorization_keys();

    /*
     * libdiskencrypt_update_master_key: Update master key using passcode
     *
     * param0 kf : Current key buffer param1 kflen: key buffer length
     * param2 passcode : passcode param3: Length of passcode param4 cachekey
     */
    int libdiskencrypt_update_master_key(Memory kf, int kflen,
                                         String passcode, int passlen, boolean cachekey);

    /*
     * libdiskencrypt_get_master_key: Function to get key for the pool
     *
     * param0(pool): Name of the pool param1(flags): flags param2(Key): (Output)
     * Output key param3(l_len): (Output) key length
     */
    int libdiskencrypt_get_master_key(String pool, int flags,
                                      PointerByReference Key, IntByReference l_len);

    /*
     * libdiskencrypt_disable_authorization: Revoke authorization keys for all
     * disks, pools and storages. Disables encryption on disk.
     *
     * param0(l_cpd): disk, its pools & zvols for which authorization to be
     * disabled param1(l_cnt): number of disks param2(l_dis_cb): callback
     * function incase of a failure (disk name, error code)
     */
    int libdiskencrypt_disable_authorization(String[] l_cpd,
                                             int l_cnt, diskencrypt_op_failed l_dis_cb);

    /*
     * libdiskencrypt_sanitize_disks: Sanitize disks by revoking authorization
     * and enabling dataset deletion param0(l_cpd): list of disk names
     * param1(l_cnt): number of disks param2(l_dis_cb): Failure callback
     */
    int libdiskencrypt_sanitize_disks(String[] l_cpd,
                                      int l_cnt, diskencrypt_op_failed l_dis_cb);

    /*
     * libdiskencrypt_get_supported_status: Get supported status of pool
     * param0(pool): Name of pool param1(supported): Whether encryption is
     * supported for the pool
     */
    int libdiskencrypt_get_supported_status(String pool,
                                            BooleanByReference supported);

    /*
     * libdiskencrypt_is_key_import_required: Check is cachefile was restored
     * in boot process, hence key import is required, when booting from sd
     * card. false - cachefile was not restored true - cachefile was restored
     * from the cachefile backup.
     */
    boolean libdiskencrypt_is_key_import_required();

    /*
     * libdiskencrypt_is_master_key_valid Checks if the master key found as
     * compared to usb authentication master key is valid. Compare keys on
     * enabled disks and passcode hash and if verified,
     * refresh_disks_cachefile(). false - key matching failure. true - key is
     * matched.
     */

    int libdiskencrypt_is_master_key_valid(String[] cpd, int cnt,
                                           Memory kf, int keylen, String passcode, int passlen,
                                           boolean cachekey);

    /*
     * libdiskencrypt_refresh_cachefile: refresh cache file
     * For enabled disks, refresh the cachefile
     */
    int libdiskencrypt_refresh_cachefile();

    /*
     * libdiskencrypt_get_passcode_status: checks if passcode is enabled
     * true - passcode is enabled
     * false - passcode is not enabled
     */
    boolean libdiskencrypt_get_passcode_status();

    /*
     * libdiskencrypt_enable_passcode: enables the password
     * 0 - success
     * !0 - failure
     */
    int libdiskencrypt_enable_passcode(String passcode, int passlen);

    /*
     * libdiskencrypt_disable_passcode: disable passcode
     */
    int libdiskencrypt_disable_passcode(String old_pass, int passlen, boolean force);

    /*
     * libdiskencrypt_change_passcode: change passcode
     */
    int libdiskencrypt_change_passcode(String oldpass, int oldpasslen,
                                       String newpass, int newpasslen);

    /*
     * libdiskencrypt_get_pool_encryption_state: get encryption state of pool from disk
     * 0 on success, !0 on failure
     */
    int libdiskencrypt_get_pool_encryption_state(String poolname, String disk);

    /*
     * libdiskencrypt_unlock_disks_all: Unlock keys on all disks
     *
     * params: passcode - password string
     *
     * params: passcode length
     *
     */
    int libdiskencrypt_unlock_disks_all(String passcode, int passlen);

}
