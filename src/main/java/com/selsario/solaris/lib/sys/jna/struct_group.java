package com.selsario.solaris.lib.sys.jna;

import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/* /usr/include/grp.h */
public class struct_group extends Structure {
	/**
	 * Field order and types must follow the C struct group layout, or every field after a mismatch
	 * is read from the wrong offset.
	 */
	public String	gr_name;	/* the name of the group */
	public String	gr_passwd;	/* the encrypted group password */
	public int	gr_id;		/* the numerical group ID */
	public PointerByReference	gr_mem;	/* vector of pointers to member names */


	@Override
	@SuppressWarnings("rawtypes")
	protected List getFieldOrder(){
		return(Arrays.asList("gr_name","gr_passwd","gr_id","gr_mem"));
	}
}
