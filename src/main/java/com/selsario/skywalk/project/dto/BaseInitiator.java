/*
 * Common base for SAN initiators. It holds the initiator name and its host group and lets Jackson
 * turn JSON into the FC or iSCSI subclass. AddVolumeWizardData stores its initiator as this type,
 * so the JSON type tag decides which subclass it receives.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;

/**
 * Jackson reads and writes the subclassType JSON property to choose the subclass: 'fcInitiator'
 * gives FcRemoteHbaPort and 'iscsiInitiator' gives IscsiInitiator. Only these two names are
 * registered here.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="subclassType")
@JsonSubTypes({
    @JsonSubTypes.Type(value=FcRemoteHbaPort.class, name="fcInitiator"),
    @JsonSubTypes.Type(value=IscsiInitiator.class, name="iscsiInitiator")
})
public class BaseInitiator extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String initiatorName;
	private HostGroup hostGroup;
	private String subclassType;
	
	public String getSubclassType() {
		return subclassType;
	}

	public void setSubclassType(String subclassType) {
		this.subclassType = subclassType;
	}
	
	public String getInitiatorName() {
		return initiatorName;
	}

	public void setInitiatorName(String username) {
		this.initiatorName = username;
	}

	public HostGroup getHostGroup() {
		return hostGroup;
	}

	public void setHostGroup(HostGroup group) {
		this.hostGroup = group;
	}
}
