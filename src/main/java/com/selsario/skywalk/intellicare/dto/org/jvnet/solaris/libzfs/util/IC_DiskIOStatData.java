/*
 * Holds one disk's I/O statistics copied from a DiskIOStatData: alias, the rbs, wbs, rops and wops
 * counters, rlatency and wlatency, rerr, werr and ckerr, used and free, and the vdev role.
 * copyContents copies each value field across unchanged and translates the library's
 * VdevConfigType into IC_VdevConfigType by checking each constant in turn. IC_PoolIOStatData
 * creates one of these per disk, and the setters allow filling an instance without a source
 * object.
 */
package com.selsario.skywalk.intellicare.dto.org.jvnet.solaris.libzfs.util;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.org.jvnet.solaris.libzfs.IC_VdevConfigType;

import org.jvnet.solaris.libzfs.VdevConfigType;
import org.jvnet.solaris.libzfs.util.DiskIOStatData;

public final class IC_DiskIOStatData implements IntellicareDataObject<DiskIOStatData> {

     private String alias;
     private long rbs;
     private long wbs;
     private long rops;
     private long wops;
     private double rlatency;
     private double wlatency;
     private long rerr;
     private long werr;
     private long ckerr;
     private long used;
     private long free;
     /**
      * Null on a new object until copyContents finds a matching role or setVdevType is called.
      */
     private IC_VdevConfigType vdevType;

     public IC_VdevConfigType getVdevType() {
		return vdevType;
	}

	public long getUsed() {
		return used;
	}
	
	public long getFree() {
		return free;
	}

	public String getAlias() {
		return alias;
	}

	public long getRbs() {
		return rbs;
	}

	public long getWbs() {
		return wbs;
	}

	public long getRops() {
		return rops;
	}

	public long getWops() {
		return wops;
	}

	public double getRlatency() {
		return rlatency;
	}

	public double getWlatency() {
		return wlatency;
	}

	public long getRerr() {
		return rerr;
	}

	public long getWerr() {
		return werr;
	}

	public long getCkerr() {
		return ckerr;
	}

	public void setAlias(final String alias) {
		this.alias = alias;
	}

	public void setRbs(final long rbs) {
		this.rbs = rbs;
	}

	public void setWbs(final long wbs) {
		this.wbs = wbs;
	}

	public void setRops(final long rops) {
		this.rops = rops;
	}

	public void setWops(final long wops) {
		this.wops = wops;
	}

	public void setRlatency(final double rlatency) {
		this.rlatency = rlatency;
	}

	public void setWlatency(final double wlatency) {
		this.wlatency = wlatency;
	}

	public void setRerr(final long rerr) {
		this.rerr = rerr;
	}

	public void setWerr(final long werr) {
		this.werr = werr;
	}

	public void setCkerr(final long ckerr) {
		this.ckerr = ckerr;
	}

	public void setUsed(final long used) {
		this.used = used;
	}

	public void setFree(final long free) {
		this.free = free;
	}

	public void setVdevType(final IC_VdevConfigType vdevType) {
		this.vdevType = vdevType;
	}

	/**
	 * d and d.getVdevType() must both be non-null, since equals is called on the role. If the role
	 * matches none of the five checked constants, vdevType keeps its previous value, which is null
	 * on a fresh object.
	 */
	@Override
    public void copyContents(final DiskIOStatData d) {
        alias = d.getAlias();
        rbs = d.getRbs();
        wbs = d.getWbs();
        rops = d.getRops();
        wops = d.getWops();
        rlatency = d.getRlatency();
        wlatency = d.getWlatency();
        rerr = d.getRerr();
        werr = d.getWerr();
        ckerr = d.getCkerr();
        used = d.getUsed();
        free = d.getFree();
        // Checked in the order DATA, META, CACHE, LOG, SPARE; for example a LOG source fails the
        // first three tests and then sets IC_VdevConfigType.LOG.
        if (d.getVdevType().equals(VdevConfigType.DATA)) {
        	vdevType = IC_VdevConfigType.DATA;
        } else if (d.getVdevType().equals(VdevConfigType.META)) {
        	vdevType = IC_VdevConfigType.META;
        } else if (d.getVdevType().equals(VdevConfigType.CACHE)) {
        	vdevType = IC_VdevConfigType.CACHE;
        } else if (d.getVdevType().equals(VdevConfigType.LOG)) {
        	vdevType = IC_VdevConfigType.LOG;
        } else if (d.getVdevType().equals(VdevConfigType.SPARE)) {
        	vdevType = IC_VdevConfigType.SPARE;
        }
    }
}
