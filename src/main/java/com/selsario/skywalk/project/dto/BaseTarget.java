/*
 * Common base for SAN targets. It holds the target name, target group, a status, the node name, a
 * local flag and an offlineNeeded flag. Jackson uses the subclassType property to rebuild the FC
 * or iSCSI subclass, and AddVolumeWizardData holds its target as this type.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

/**
 * 'fcTarget' maps to FcHbaPort and 'iscsiTarget' maps to IscsiTarget. Only these two names are
 * registered for the subclassType property.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="subclassType")
@JsonSubTypes({
    @JsonSubTypes.Type(value=FcHbaPort.class, name="fcTarget"),
    @JsonSubTypes.Type(value=IscsiTarget.class, name="iscsiTarget")
})
public class BaseTarget extends BaseDomain {

	private static final long serialVersionUID = 719849092628011018L;

	// A boxed Boolean that starts at false, so it is non-null by default, but setStatus(null)
	// makes getStatus return null.
	private Boolean status = false;

	private String targetName;

	private TargetGroup targetGroup;

	// local and offlineNeeded both default to true, while nodeName and targetName start null.
	private boolean local = true;
	private String nodeName; 
	
	private boolean offlineNeeded = true;

	private String subclassType;
	
	public String getSubclassType() {
		return subclassType;
	}

	public void setSubclassType(String subclassType) {
		this.subclassType = subclassType;
	}
	
	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public TargetGroup getTargetGroup() {
		return targetGroup;
	}

	public void setTargetGroup(TargetGroup group) {
		this.targetGroup = group;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}
	
	public boolean isLocal() {
		return local;
	}

	public boolean isOfflineNeeded() {
		return offlineNeeded;
	}

	public void setOfflineNeeded(boolean offlineNeeded) {
		this.offlineNeeded = offlineNeeded;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
}
