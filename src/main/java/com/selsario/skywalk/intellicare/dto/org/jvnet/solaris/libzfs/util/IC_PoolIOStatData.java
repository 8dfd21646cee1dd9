/*
 * Copies a pool's name and per-disk I/O statistics from a PoolIOStatData. Each disk entry becomes
 * its own IC_DiskIOStatData through that class's copyContents.
 */
package com.selsario.skywalk.intellicare.dto.org.jvnet.solaris.libzfs.util;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;

import java.util.ArrayList;
import java.util.List;

import org.jvnet.solaris.libzfs.util.DiskIOStatData;
import org.jvnet.solaris.libzfs.util.PoolIOStatData;

public class IC_PoolIOStatData implements IntellicareDataObject<PoolIOStatData> {
	
    private String name;

    /**
     * Null until copyContents or setDiskStatData assigns it.
     */
    private List<IC_DiskIOStatData> diskStatData;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public List<IC_DiskIOStatData> getDiskStatData() {
		return diskStatData;
	}

	public void setDiskStatData(final List<IC_DiskIOStatData> diskStatData) {
		this.diskStatData = diskStatData;
	}

	/**
	 * obj and its disk list must be non-null. An empty source list yields an empty list, and
	 * entries keep the source order.
	 */
	@Override
    public void copyContents(final PoolIOStatData obj) {
        name = obj.getName();
        List<IC_DiskIOStatData> diskStatDataList = new ArrayList<IC_DiskIOStatData>();
        for (DiskIOStatData disd : obj.getDiskStatData()) {
            IC_DiskIOStatData icDisd = new IC_DiskIOStatData();
            icDisd.copyContents(disd);
            diskStatDataList.add(icDisd);
        }
        // Assigned only after every disk is copied, so if a copy throws, the earlier list stays in
        // place.
        this.diskStatData = diskStatDataList;
    }
}
