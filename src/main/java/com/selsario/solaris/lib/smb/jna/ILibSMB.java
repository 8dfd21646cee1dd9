package com.selsario.solaris.lib.smb.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.jvnet.solaris.jna.Memory;

/**
 * JNA-based interface to libsmb
 *
 */
public interface ILibSMB extends Library
{
    /**
     * Static reference to the SMB library interface
     */
    public static final ILibSMB LIBSMB = Native.loadLibrary("smb", ILibSMB.class);

    /**
     * Out of memory
     */
    public static final int SMBD_SMF_NO_MEMORY = 1;

    /**
     * Max buffer length
     */
    public static final int BUFSZ = 2048;

    /**
     * Use this to retrieve content of forbiddenip config param into given memory buffer.
     */
    public int smb_config_get_forbiddenips(Memory memory, IntByReference bufferLength);

    /**
     * Use this to delete a key value pair from forbiddenip config param
     */
    public int smb_config_delete_forbiddenip(String key);

    /**
     * Use this to add new key value pair to forbiddenip config param
     */
    public int smb_config_set_forbiddenips(String val);

    /**
     * Use this to get encrypted string
     */
    Pointer smb_encrypt_data(String val);

    /**
     *
     * @param val
     * @return Use this to get decrypted string
     */
    Pointer smb_decrypt_data(String val);

}
