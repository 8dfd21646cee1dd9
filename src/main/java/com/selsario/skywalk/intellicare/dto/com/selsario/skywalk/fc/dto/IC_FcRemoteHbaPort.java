package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.fc.dto;

import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto.IC_HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;

/**
 * Copy of an FcRemoteHbaPort. IC_FcHbaPort uses this class as the element type when it converts
 * its remote port list.
 */
public class IC_FcRemoteHbaPort implements IntellicareDataObject<FcRemoteHbaPort>{
	
	
	private String initiatorName;
	private IntellicareDataObject<HostGroup> hostGroup;
	private int index;
	private String portWWN;
	private String alias;
	/**
	 * Defaults to true until set or copied.
	 */
	private boolean local = true;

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
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index
	 *            the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @return the portWWN
	 */
	public String getPortWWN() {
		return portWWN;
	}

	/**
	 * @param portWWN
	 *            the portWWN to set
	 */
	public void setPortWWN(String portWWN) {
		this.portWWN = portWWN;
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
	 * obj must be non-null. All six fields are overwritten.
	 */
	@Override
	public void copyContents(FcRemoteHbaPort obj) {
		initiatorName =obj.getInitiatorName();
		// The host group is converted to IC_HostGroup through ConversionHelper, the same way
		// IC_IscsiInitiator converts its host group.
		hostGroup=new ConversionHelper<HostGroup>().cloneObject(obj.getHostGroup(), IC_HostGroup.class);	
		index=obj.getIndex();
		portWWN=obj.getPortWWN();
		alias=obj.getAlias();
		local=obj.isLocal();
		
	}

	
}
