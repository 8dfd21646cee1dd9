package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

public class zbks_stmf_itl_io_t extends zbks_data {
	public zbks_header_t header;
	public byte rport_name[] = new byte[256];
	public byte lport_name[] = new byte[256];
	/* lun guid contains target unique id as well TODO */
	public byte lu_guid[] = new byte[32 + 1]; /* TODO use uuid_t here? */

	/**
	 * Past the header, the strings take 256 + 256 + 33 = 545 bytes; alignment pads that to 548 for
	 * this int, ending at 552, an 8-byte boundary for the counters.
	 */
	public int proto;

	public long num_reads;
	public long read_bytes;
	public long read_times;

	public long num_writes;
	public long write_bytes;
	public long write_times;
	public long num_rsync_writes; // rsync stat

	public long rsync_write_bytes; // rsync stat
	public long rsync_write_times; // rsync stat

	protected List getFieldOrder() {
		String ff[] = { "header", "rport_name", "lport_name", "lu_guid",
				"proto", "num_reads", "read_bytes", "read_times", "num_writes",
				"write_bytes", "write_times", "num_rsync_writes",
				"rsync_write_bytes", "rsync_write_times" };
		return Arrays.asList(ff);
	}
}
