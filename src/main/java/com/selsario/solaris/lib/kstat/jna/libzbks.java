package com.selsario.solaris.lib.kstat.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface libzbks extends Library {
	/**
	 * The library is loaded when this interface is first used; if it cannot be found, loading the
	 * interface fails.
	 */
	libzbks   LIBZBKSTAT     = Native.loadLibrary("zbks",libzbks.class);

	/** Maximum number of characters in ks_module, ks_name and ks_class_ fields */
	public static final int KS_STR_LEN = 31;

	/**
	 * Retrieves some required information about stat
	 * 
	 * @param ctl
	 *            - [IN]
	 * 
	 * @return count of stat items. (-1) for errors.
	 */
	int zbks_get_count(zbks_ctl_t ctl);

	/**
	 * Fetches stat raw binary data. Caller is responsible that buffer is big
	 * enough to hold everything.
	 * 
	 * @param ctl
	 *            - [IN]
	 * @param data_ptr
	 *            - [IN/OUT]
	 * @param buf_size
	 *            - [IN]
	 * 
	 * @return 0 = ok, else (-1) with errno
	 */
	int zbks_get_data(zbks_ctl_t ctl, zbks_data[] data_ptr, int buf_size);

	/**
	 * SDL specific funcs
	 */

	/**
	 * Fetches instance 'name/stat_name' pairs matching filter criteria. Will
	 * return 0 nmatches if cannot get timely data. Will fail if userspace
	 * buffers are too small.
	 * 
	 * @param filter
	 * @param amt
	 *            - kstat data amount to fetch
	 * 
	 * @return structure of instances/stats matching criteria. Maybe empty if
	 *         nothing matches or -1 (with errno) on errors.
	 */
	zbks_named_matches_t zbks_get_named_matches(
			zbks_named_filter_t.ByReference filter, int amt);

	/**
	 * Undoes all the allocations done by zbks_get_named_matches. data cannot be
	 * used after this call.
	 * 
	 * @param data
	 */
	void zbks_free_named_matches(zbks_named_matches_t data);

}
