/*
 * A per-VM SMB counter snapshot copied from the native smb3_vmstats_data struct at construction.
 * The pool, hyperv and VM path strings come from native buffers through StringUtil.nullTermStr.
 * NasData picks this type to take the elapsed time from svdSnaptime.
 */
package com.selsario.solaris.lib.nasstat;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.nasstat.jna.smb3_vmstats_data;

public class VMSmbStatData extends BaseNasStatData {
	private final long svdSnaptime;
	private final String poolName;
	private final String hypervName;
	private final String vmPath;
	/**
	 * Joins the pool, hyperv name and VM path with "/", so "p1", "h1" and "vms/a" give
	 * "p1/h1/vms/a".
	 */
	private final String entity;

	public VMSmbStatData(smb3_vmstats_data d) {
		rdbytes = d.rdbytes;
		wrbytes = d.wrbytes;
		rdops = d.rdops;
		wrops = d.wrops;
		rdlat = d.rdlat;
		wrlat = d.wrlat;

		// Nanosecond snapshot time. NasData divides the difference between two of these by
		// NANOSEC.
		svdSnaptime = d.svd_snaptime;
		poolName = StringUtil.nullTermStr(d.svd_pool_name);
		hypervName = StringUtil.nullTermStr(d.svd_hyperv_name);
		vmPath = StringUtil.nullTermStr(d.svd_vm_path);

		this.entity = poolName + "/" + hypervName + "/" + vmPath;

	}

	public long getSvdSnaptime() {
		return svdSnaptime;
	}

	public String getPoolName() {
		return poolName;
	}

	public String getHypervName() {
		return hypervName;
	}

	public String getVmPath() {
		return vmPath;
	}

	public String getEntity() {
		return entity;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("rdbytes=").append(getRdbytes());
		sb.append(", wrbytes=").append(getWrbytes());

		sb.append(", rdops=").append(getRdops());
		sb.append(", wrops=").append(getWrops());
		sb.append(", rdlat=").append(getRdlat());
		sb.append(", wrlat=").append(getWrlat());

		sb.append(", poolName=").append(getPoolName());
		sb.append(", hypervName=").append(getHypervName());
		sb.append(", vmPath=").append(getVmPath());
		sb.append(", svdSnaptime=").append(getSvdSnaptime());

		return sb.toString();
	}

}
