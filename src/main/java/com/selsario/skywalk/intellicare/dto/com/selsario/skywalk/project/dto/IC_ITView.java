/*
 * Mirrors an ITView entry: copyContents copies its index, LUN number and name directly and
 * converts its host and target groups into IC_HostGroup and IC_TargetGroup objects through
 * ConversionHelper. The group fields are typed by the IntellicareDataObject interface, so the
 * setters accept any implementation.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto.IC_HostGroup;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto.IC_TargetGroup;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

public class IC_ITView implements IntellicareDataObject<ITView>{

	private int index;
	/**
	 * Starts at -1 until copyContents or setLunNbr assigns another value.
	 */
	private short lunNbr = -1;
	private IntellicareDataObject<HostGroup> hostGroup;
	private IntellicareDataObject<TargetGroup> targetGroup;
	
	private String lunName;

	public String getLunName() {
		return lunName;
	}

	public void setLunName(String lunName) {
		this.lunName = lunName;
	}

	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public short getLunNbr() {
		return lunNbr;
	}

	public void setLunNbr(short lunNbr) {
		this.lunNbr = lunNbr;
	}

	public IntellicareDataObject<HostGroup> getHostGroup() {
		return hostGroup;
	}

	public void setHostGroup(IntellicareDataObject<HostGroup> hostGroup) {
		this.hostGroup = hostGroup;
	}

	public IntellicareDataObject<TargetGroup> getTargetGroup() {
		return targetGroup;
	}

	public void setTargetGroup(IntellicareDataObject<TargetGroup> targetGroup) {
		this.targetGroup = targetGroup;
	}

	@Override
	public void copyContents(ITView iTView) {
		this.index=iTView.getIndex();
		this.lunNbr=iTView.getLunNbr();
		// Each group gets a fresh ConversionHelper, which receives the source group and the IC_
		// class to produce; the returned object replaces any group stored before.
		this.hostGroup=new ConversionHelper<HostGroup>().cloneObject(iTView.getHostGroup(), IC_HostGroup.class);
		this.targetGroup=new ConversionHelper<TargetGroup>().cloneObject(iTView.getTargetGroup(), IC_TargetGroup.class);
		this.lunName=iTView.getLunName();
	}

}
