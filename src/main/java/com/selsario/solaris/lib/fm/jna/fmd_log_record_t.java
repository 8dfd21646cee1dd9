/*
 * JNA mapping of a native fault-manager log record; getFieldOrder fixes the field sequence JNA
 * uses for the memory layout.
 */
package com.selsario.solaris.lib.fm.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

public class fmd_log_record_t extends Structure {
    public Pointer 	rec_grp;
	public nvlist_t	rec_nvl;
	public String	rec_class;
	public long		rec_sec;
	public long		rec_nsec;
	public ByRef 	rec_xrefs;
	public int		rec_nrefs;
	public long		rec_off;

	public fmd_log_record_t() {
		super();
	}

	protected List getFieldOrder() {
		return Arrays.asList("rec_grp", "rec_nvl", "rec_class", "rec_sec", "rec_nsec",
				"rec_xrefs", "rec_nrefs", "rec_off");
	}
	
	/**
	 * Pointer-typed variant, so rec_xrefs maps to a reference rather than an inline struct.
	 */
	public static class ByRef extends fmd_log_record_t implements Structure.ByReference  {
	}
}
