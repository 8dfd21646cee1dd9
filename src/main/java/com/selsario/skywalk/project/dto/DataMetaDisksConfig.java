/*
 * Collects a concrete disk choice: the data disks, plus spare data disks and meta disk configs,
 * the last two keyed by an Integer. Unlike the distribution classes, it holds Disk objects rather
 * than counts and is not Serializable.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.maintenance.dto.Disk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataMetaDisksConfig {
	private List<Disk> dataDisksList;
	private Map<Integer, List<Disk>> spareDataDisksMap;
	private Map<Integer, MetaDisksConfig> metaDisksMap;

	/**
	 * All three collections start empty, so the getters return non-null values until a setter
	 * passes null. The getters return the live collections, so callers can add to them directly.
	 */
	public DataMetaDisksConfig() {
		this.dataDisksList = new ArrayList<>();
		this.spareDataDisksMap = new HashMap<Integer, List<Disk>>();
		this.metaDisksMap = new HashMap<Integer, MetaDisksConfig>();
	}

	public List<Disk> getDataDisksList() {
		return dataDisksList;
	}

	public void setDataDisksList(List<Disk> dataDisksList) {
		this.dataDisksList = dataDisksList;
	}

	public Map<Integer, List<Disk>> getSpareDataDisksMap() {
		return spareDataDisksMap;
	}

	public void setSpareDataDisksMap(Map<Integer, List<Disk>> spareDataDisksMap) {
		this.spareDataDisksMap = spareDataDisksMap;
	}

	public Map<Integer, MetaDisksConfig> getMetaDisksMap() {
		return metaDisksMap;
	}

	public void setMetaDisksMap(Map<Integer, MetaDisksConfig> metaDisksMap) {
		this.metaDisksMap = metaDisksMap;
	}
	
}
