package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.iscsi.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto.IC_HostGroup;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;

/**
 * Copy of an IscsiInitiator. It holds the CHAP user name and secret as plain strings next to the
 * converted host group.
 */
public class IC_IscsiInitiator implements IntellicareDataObject<IscsiInitiator> {
	private String chapUserName;

	/**
	 * Holds the text exactly as the source getter returns it. getChapSecret hands it back
	 * unchanged.
	 */
	private String chapSecret;

	private String alias;

	private String initiatorName;

	private IntellicareDataObject<HostGroup> hostGroup;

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
	 * @return the chapSecret
	 */
	public String getChapSecret() {
		return chapSecret;
	}

	/**
	 * @param chapSecret
	 *            the chapSecret to set
	 */
	public void setChapSecret(String chapSecret) {
		this.chapSecret = chapSecret;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the initiatorName
	 */
	public String getInitiatorName() {
		return initiatorName;
	}

	/**
	 * @param initiatorName
	 *            the initiatorName to set
	 */
	public void setInitiatorName(String initiatorName) {
		this.initiatorName = initiatorName;
	}

	/**
	 * @return the hostGroup
	 */
	public IntellicareDataObject<HostGroup> getHostGroup() {
		return hostGroup;
	}

	/**
	 * @param hostGroup
	 *            the hostGroup to set
	 */
	public void setHostGroup(IntellicareDataObject<HostGroup> hostGroup) {
		this.hostGroup = hostGroup;
	}

	/**
	 * obj must be non-null. All five fields are overwritten; only the host group is converted, to
	 * IC_HostGroup through ConversionHelper.
	 */
	@Override
	public void copyContents(IscsiInitiator obj) {
		chapUserName = obj.getChapUserName();
		chapSecret = obj.getChapSecret();
		alias = obj.getAlias();
		initiatorName = obj.getInitiatorName();
		hostGroup = new ConversionHelper<HostGroup>().cloneObject(obj.getHostGroup(),IC_HostGroup.class);
	}

}
