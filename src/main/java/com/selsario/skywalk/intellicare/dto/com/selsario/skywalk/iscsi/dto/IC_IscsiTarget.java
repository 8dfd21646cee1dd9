package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.iscsi.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto.IC_TargetGroup;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Copy of an IscsiTarget. The target group becomes an IC_TargetGroup, and the autobind option is
 * kept as a String instead of the source's enum type.
 */
public class IC_IscsiTarget implements IntellicareDataObject<IscsiTarget> {
	/**
	 * Boxed Boolean defaulting to false. copyContents replaces it with whatever the source
	 * returns.
	 */
	private Boolean status = false;

	private String targetName;

	private IntellicareDataObject<TargetGroup> targetGroup;

	/**
	 * Defaults to true until set or copied.
	 */
	private boolean local = true;

	/**
	 * Defaults to true until set or copied.
	 */
	private boolean offlineNeeded = true;

	private String targetAlias;

	/**
	 * Defaults to "none" only until copied, because copyContents assigns the source's value
	 * unconditionally.
	 */
	private String authMechanism = "none";

	private String chapUserName;

	private String secret;

	private String autobindOption;

	/**
	 * Starts as an empty ArrayList. copyContents and setTpgTagList replace the list rather than
	 * adding to it.
	 */
	private List<String> tpgTagList = new ArrayList<String>();
	
	/**
	 * @return the status
	 */
	public Boolean getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(Boolean status) {
		this.status = status;
	}

	/**
	 * @return the targetName
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * @param targetName
	 *            the targetName to set
	 */
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	/**
	 * @return the targetGroup
	 */
	public IntellicareDataObject<TargetGroup> getTargetGroup() {
		return targetGroup;
	}

	/**
	 * @param targetGroup
	 *            the targetGroup to set
	 */
	public void setTargetGroup(IntellicareDataObject<TargetGroup> targetGroup) {
		this.targetGroup = targetGroup;
	}

	/**
	 * @return the local
	 */
	public boolean isLocal() {
		return local;
	}

	/**
	 * @param local
	 *            the local to set
	 */
	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * @return the offlineNeeded
	 */
	public boolean isOfflineNeeded() {
		return offlineNeeded;
	}

	/**
	 * @param offlineNeeded
	 *            the offlineNeeded to set
	 */
	public void setOfflineNeeded(boolean offlineNeeded) {
		this.offlineNeeded = offlineNeeded;
	}

	/**
	 * @return the targetAlias
	 */
	public String getTargetAlias() {
		return targetAlias;
	}

	/**
	 * @param targetAlias
	 *            the targetAlias to set
	 */
	public void setTargetAlias(String targetAlias) {
		this.targetAlias = targetAlias;
	}

	/**
	 * @return the authMechanism
	 */
	public String getAuthMechanism() {
		return authMechanism;
	}

	/**
	 * @param authMechanism
	 *            the authMechanism to set
	 */
	public void setAuthMechanism(String authMechanism) {
		this.authMechanism = authMechanism;
	}

	/**
	 * @return the chapUserName
	 */
	public String getChapUserName() {
		return chapUserName;
	}

	/**
	 * @param chapUserName
	 *            the chapUserName to set
	 */
	public void setChapUserName(String chapUserName) {
		this.chapUserName = chapUserName;
	}

	/**
	 * @return the secret
	 */
	public String getSecret() {
		return secret;
	}

	/**
	 * @param secret
	 *            the secret to set
	 */
	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * @return the autobindOption
	 */
	public String getAutobindOption() {
		return autobindOption;
	}

	/**
	 * @param autobindOption
	 *            the autobindOption to set
	 */
	public void setAutobindOption(String autobindOption) {
		this.autobindOption = autobindOption;
	}

	/**
	 * @return the tpgTagList
	 */
	public List<String> getTpgTagList() {
		return tpgTagList;
	}

	/**
	 * @param tpgTagList
	 *            the tpgTagList to set
	 */
	public void setTpgTagList(List<String> tpgTagList) {
		this.tpgTagList = tpgTagList;
	}

	/**
	 * obj must be non-null. Every field except autobindOption is overwritten unconditionally.
	 */
	@Override
	public void copyContents(IscsiTarget obj) {
		this.status = obj.getStatus();
		this.targetName=obj.getTargetName();
		this.targetGroup =new ConversionHelper<TargetGroup>().cloneObject(obj.getTargetGroup(),IC_TargetGroup.class);
		this.local = obj.isLocal();
		this.offlineNeeded = obj.isOfflineNeeded();
		this.targetAlias = obj.getTargetAlias();
		this.authMechanism = obj.getAuthMechanism();
		this.chapUserName = obj.getChapUserName();
		this.secret = obj.getSecret();
		// The source option is an enum and is stored by its constant name. When it is null the
		// field keeps its previous value, so a reused object can carry an older option while every
		// other field is refreshed.
		if(obj.getAutobindOption()!=null)
			this.autobindOption = obj.getAutobindOption().name();
		// Assigned as the getter returns it, with no conversion, replacing the default empty list.
		this.tpgTagList = obj.getTpgTagList();
		
	}
}
