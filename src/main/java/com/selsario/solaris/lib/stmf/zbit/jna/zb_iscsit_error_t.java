/*
 * Maps the native error record, a single fixed 512-byte message buffer sized by ZB_ISCSIT_ERR_LEN.
 */
package com.selsario.solaris.lib.stmf.zbit.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zb_iscsit_error_t extends Structure {
    public byte[] error_msg = 
	new byte[libzbit.ZB_ISCSIT_ERR_LEN]; 

    @SuppressWarnings("rawtypes")
	@Override
	protected List getFieldOrder() {
		return Arrays.asList("error_msg");
	}
}
