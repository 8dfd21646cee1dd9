package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

/* structure to fetch. Will be used to gather data about STMF LUs from different nodes */
public class zbks_stmf_lu_t extends zbks_data {
	/**
	 * A header, then 256 + 256 + 16 = 528 bytes of fixed buffers; changing any size breaks the
	 * layout.
	 */
	public zbks_header_t header;
	public byte alias[] = new byte[256];
	public byte name[] = new byte[256];
	/* could be iscsi or sas etc ? */
	public byte proto[] = new byte[16];

	protected List getFieldOrder() {
		String ff[] = { "header", "alias", "name", "proto" };
		return Arrays.asList(ff);
	}
}
