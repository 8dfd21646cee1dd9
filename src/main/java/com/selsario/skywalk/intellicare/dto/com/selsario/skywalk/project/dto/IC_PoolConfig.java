/*
 * Mirrors a PoolConfig by converting every VDevice it references into IC_VDevice objects through
 * ConversionHelper: the children list via cloneDataList and the six single slots data, log, cache,
 * spare, rw and meta via cloneObject. Device name and pool state are copied as plain values.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.VDevice;

import java.util.ArrayList;
import java.util.List;

public class IC_PoolConfig implements IntellicareDataObject<PoolConfig> {
	/**
	 * Starts as an empty ArrayList so a fresh object returns a list, not null, from getChildren;
	 * copyContents replaces the whole list with the one cloneDataList returns, and getter and
	 * setter both pass the same list reference, so changes made through either side show here.
	 */
	private List<IntellicareDataObject<VDevice>> children = new ArrayList<>();
	private String devName;
	private int poolState;
	private IntellicareDataObject<VDevice> data;
	private IntellicareDataObject<VDevice> log;
	private IntellicareDataObject<VDevice> cache;
	private IntellicareDataObject<VDevice> spare;
	private IntellicareDataObject<VDevice> rw;
	private IntellicareDataObject<VDevice> meta;

	public List<IntellicareDataObject<VDevice>> getChildren() {
		return children;
	}

	public void setChildren(List<IntellicareDataObject<VDevice>> children) {
		this.children = children;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public int getPoolState() {
		return poolState;
	}

	public void setPoolState(int poolState) {
		this.poolState = poolState;
	}

	public IntellicareDataObject<VDevice> getData() {
		return data;
	}

	public void setData(IntellicareDataObject<VDevice> data) {
		this.data = data;
	}

	public IntellicareDataObject<VDevice> getLog() {
		return log;
	}

	public void setLog(IntellicareDataObject<VDevice> log) {
		this.log = log;
	}

	public IntellicareDataObject<VDevice> getCache() {
		return cache;
	}

	public void setCache(IntellicareDataObject<VDevice> cache) {
		this.cache = cache;
	}

	public IntellicareDataObject<VDevice> getSpare() {
		return spare;
	}

	public void setSpare(IntellicareDataObject<VDevice> spare) {
		this.spare = spare;
	}

	public IntellicareDataObject<VDevice> getRw() {
		return rw;
	}

	public void setRw(IntellicareDataObject<VDevice> rw) {
		this.rw = rw;
	}

	public IntellicareDataObject<VDevice> getMeta() {
		return meta;
	}

	public void setMeta(IntellicareDataObject<VDevice> meta) {
		this.meta = meta;
	}

	/**
	 * Rebuilds every field from the source on each call, using a new ConversionHelper per
	 * converted field, so nothing from an earlier copy survives; the converted children come
	 * first, then the two scalars, then the six single devices. A null argument throws
	 * NullPointerException at getChildren.
	 */
	@Override
	public void copyContents(PoolConfig obj) {
		this.children = new ConversionHelper<VDevice>().cloneDataList(obj.getChildren(), IC_VDevice.class);
		this.devName = obj.getDevName();
		this.poolState = obj.getPoolState();
		this.data = new ConversionHelper<VDevice>().cloneObject(obj.getData(), IC_VDevice.class);
		this.log = new ConversionHelper<VDevice>().cloneObject(obj.getLog(), IC_VDevice.class);
		this.cache = new ConversionHelper<VDevice>().cloneObject(obj.getCache(), IC_VDevice.class);
		this.spare = new ConversionHelper<VDevice>().cloneObject(obj.getSpare(), IC_VDevice.class);
		this.rw = new ConversionHelper<VDevice>().cloneObject(obj.getRw(), IC_VDevice.class);
		this.meta = new ConversionHelper<VDevice>().cloneObject(obj.getMeta(), IC_VDevice.class);

	}
}
