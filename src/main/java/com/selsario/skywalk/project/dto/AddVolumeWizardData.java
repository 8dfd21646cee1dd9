/*
 * Carries the choices made in an add-volume wizard: the volume, an optional target and initiator,
 * flags for whether the target, initiator and their groups should be created, and the member names
 * for those groups. The class holds state only and does no checks between the flags and the
 * objects.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class AddVolumeWizardData extends BaseDomain {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts true, so an instance reports the basic wizard until setBasicWizard(false) is called.
	 */
	private boolean basicWizard = true;
	private Volume volume;
	/**
	 * All four create flags start false until a caller sets them.
	 */
	private boolean createTargetGroup = false;
	private boolean createInitiatorGroup = false;
	private boolean createTarget = false;
	private boolean createInitiator = false;
	/**
	 * These are typed as base classes so that, when Jackson deserializes this object, the
	 * subclassType property on BaseTarget and BaseInitiator picks the FC or iSCSI subclass.
	 */
	private BaseTarget target;
	private BaseInitiator initiator;
	//members in group
	private List<String> membersInTargetGroup;
	/**
	 * Unlike the flags, both member lists start null, so readers must check for null before
	 * iterating.
	 */
	private List<String> membersInInitiatorGroup;
	
	public Volume getVolume() {
		return volume;
	}
	public void setVolume(Volume volume) {
		this.volume = volume;
	}
	public BaseTarget getTarget() {
		return target;
	}
	public void setTarget(BaseTarget target) {
		this.target = target;
	}
	public BaseInitiator getInitiator() {
		return initiator;
	}
	public void setInitiator(BaseInitiator initiator) {
		this.initiator = initiator;
	}
	
	public List<String> getMembersInTargetGroup() {
		return membersInTargetGroup;
	}
	public void setMembersInTargetGroup(List<String> membersInTargetGroup) {
		this.membersInTargetGroup = membersInTargetGroup;
	}
	public List<String> getMembersInInitiatorGroup() {
		return membersInInitiatorGroup;
	}
	public void setMembersInInitiatorGroup(List<String> membersInInitiatorGroup) {
		this.membersInInitiatorGroup = membersInInitiatorGroup;
	}
	public boolean isBasicWizard() {
		return basicWizard;
	}
	public void setBasicWizard(boolean val) {
		basicWizard = val;
	}
	public boolean isCreateTargetGroup() {
		return createTargetGroup;
	}
	public void setCreateTargetGroup(boolean val) {
		this.createTargetGroup = val;
	}
	public boolean isCreateInitiatorGroup() {
		return createInitiatorGroup;
	}
	public void setCreateInitiatorGroup(boolean val) {
		this.createInitiatorGroup = val;
	}
	public boolean isCreateTarget() {
		return createTarget;
	}
	public void setCreateTarget(boolean val) {
		this.createTarget = val;
	}
	public boolean isCreateInitiator() {
		return createInitiator;
	}
	public void setCreateInitiator(boolean val) {
		this.createInitiator = val;
	}
	
	
}
