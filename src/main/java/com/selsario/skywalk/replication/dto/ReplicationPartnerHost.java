/*
 * Holds the identity and network details of a replication peer array as a serializable bean. It
 * records the peer host, the peer's array guid, the management address and name, and an HA flag.
 * It also keeps per-controller host names and addresses, resource group addresses and the peer's
 * version. Each property is a plain field whose setter stores the value unchanged and whose getter
 * returns it, with no validation and no derived state.
 */
package com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.io.Serializable;

/**
 * Inherits whatever state BaseDomain carries; Serializable lets instances travel through Java
 * serialization under the fixed serialVersionUID below.
 */
public class ReplicationPartnerHost extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 7483723793273559851L;
	
	private String peerHost;
	
	// this field holds the Array guid of the peerHost
	private String peerHostArrayGuid;
	
	private String arrayMgmtIp;
	private String arrayMgmtHostName;
	
	/**
	 * Exposed as the bean property "ha" through isHa and setHa, so a field name starting with "is"
	 * does not show up in the accessor names.
	 */
	private boolean isHa;
	
	// internal host name
	private String controllerAhostname;
	
	// internal host name
	private String controllerBhostname;
	
	// actual controller IP Addresses
	private String controllerAipAddress;
	private String controllerBipAddress;
	
	/**
	 * Kept as one string per controller; nothing here splits, parses or validates its contents.
	 */
	private String resourceGroupAipAddresses;
	private String resourceGroupBipAddresses;
	
	private String peerArrayVersion;
	
	/**
	 * The default value is true.
	 */ 
	private boolean upgraded = true; 
	
	public String getPeerHost() {
		return peerHost;
	}
	public void setPeerHost(String peerHost) {
		this.peerHost = peerHost;
	}
	public String getPeerHostArrayGuid() {
		return peerHostArrayGuid;
	}
	/**
	 * The parameter name differs from the field, but the value is stored as the peer's array guid
	 * and returned by getPeerHostArrayGuid.
	 */
	public void setPeerHostArrayGuid(String peerHostId) {
		this.peerHostArrayGuid = peerHostId;
	}

	public String getArrayMgmtIp() {
		return arrayMgmtIp;
	}
	public void setArrayMgmtIp(String arrayMgmtIp) {
		this.arrayMgmtIp = arrayMgmtIp;
	}
	public String getArrayMgmtHostName() {
		return arrayMgmtHostName;
	}
	public void setArrayMgmtHostName(String arrayMgmtHostName) {
		this.arrayMgmtHostName = arrayMgmtHostName;
	}
	/**
	 * Reads true on a new object until setUpgraded(false) is called.
	 */
	public boolean isUpgraded() {
		return upgraded;
	}
	public void setUpgraded(boolean upgraded) {
		this.upgraded = upgraded;
	}
	public boolean isHa() {
		return isHa;
	}
	/**
	 * Bean-style setter paired with isHa, so tools that follow JavaBeans naming map both to the
	 * property "ha".
	 */
	public void setHa(boolean isHa) {
		this.isHa = isHa;
	}
	public String getControllerAhostname() {
		return controllerAhostname;
	}
	public void setControllerAhostname(String controllerAhostname) {
		this.controllerAhostname = controllerAhostname;
	}
	public String getControllerBhostname() {
		return controllerBhostname;
	}
	public void setControllerBhostname(String controllerBhostname) {
		this.controllerBhostname = controllerBhostname;
	}
	public String getControllerAipAddress() {
		return controllerAipAddress;
	}
	public void setControllerAipAddress(String controllerAipAddress) {
		this.controllerAipAddress = controllerAipAddress;
	}
	public String getControllerBipAddress() {
		return controllerBipAddress;
	}
	public void setControllerBipAddress(String controllerBipAddress) {
		this.controllerBipAddress = controllerBipAddress;
	}
	public String getResourceGroupAipAddresses() {
		return resourceGroupAipAddresses;
	}
	public void setResourceGroupAipAddresses(String resourceGroupAipAddresses) {
		this.resourceGroupAipAddresses = resourceGroupAipAddresses;
	}
	public String getResourceGroupBipAddresses() {
		return resourceGroupBipAddresses;
	}
	public void setResourceGroupBipAddresses(String resourceGroupBipAddresses) {
		this.resourceGroupBipAddresses = resourceGroupBipAddresses;
	}
	public String getPeerArrayVersion() {
		return peerArrayVersion;
	}
	public void setPeerArrayVersion(String peerArrayVersion) {
		this.peerArrayVersion = peerArrayVersion;
	}
	
}
