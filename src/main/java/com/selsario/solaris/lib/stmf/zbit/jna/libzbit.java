/*
 * JNA binding to the native zbiscsit library, loaded once into LIBZBIT. Targets, target portal
 * groups, initiators and defaults are created, changed or deleted by passing names and nvlist_t
 * settings. Each call returns an int status. After a failure, zb_iscsit_get_error returns a record
 * holding the message text. The rtpid calls fill, look up and free ids, and the lookup returns its
 * id through an IntByReference.
 */
package com.selsario.solaris.lib.stmf.zbit.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import org.jvnet.solaris.jna.PtrByReference;
import org.jvnet.solaris.nvlist.jna.nvlist_t;

public interface libzbit extends Library {
    final libzbit LIBZBIT = Native.
	loadLibrary("zbiscsit", libzbit.class);
    
    /**
     * Byte size of the message buffer in zb_iscsit_error_t.
     */
    public static final int  ZB_ISCSIT_ERR_LEN =	512;
    
    /**
     * The configuration comes back through the reference as an nvlist_t.
     */
    public abstract int zb_list_iscsi_config(PtrByReference<nvlist_t> nvl);
	
	public abstract int zb_create_target(String targetName, 
        nvlist_t nvl);

	public abstract int zb_modify_target(String targetName,
        String keyName, nvlist_t nvl);

	public abstract int zb_delete_target(String target_name, 
        boolean force);

	/**
	 * count gives how many TPGT strings are passed.
	 */
	public abstract int zb_create_tpg(String target_name, int count, 
        String[] TPGT);

	public abstract int zb_delete_tpg(String tpg, boolean force);

	public abstract int zb_modify_initiator(String initiator, 
        nvlist_t nvl, boolean flag);                                    

	public abstract int zb_delete_initiator(String initiator);
                   
	public abstract int zb_modify_defaults(nvlist_t nvl);
	
	public abstract zb_iscsit_error_t zb_iscsit_get_error();
    
	int zb_iscsit_fill_rtpid();
	int zb_iscsit_get_rtpid(String tpgId, String portal, IntByReference rtpId);
	int zb_iscsit_free_rtpid(int rtpId);

}
