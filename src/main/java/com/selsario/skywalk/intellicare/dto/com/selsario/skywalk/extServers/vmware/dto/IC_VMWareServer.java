/*
 * Holds a flat copy of a VMWareServer's fields, filled by copyContents, which reads each getter of
 * the source once and stores the result in the matching field; plain getters and setters then
 * expose the values. No field is derived or checked, so the copy reflects whatever the source held
 * at the moment of the call.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.extServers.vmware.dto;

import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;

public class IC_VMWareServer implements IntellicareDataObject<VMWareServer> {

	private long id;
	private String hostname;
	private String username;
	private boolean vcenter;

	/**
	 * Starts false until a setter or copyContents overwrites it.
	 */
	private boolean quiesceEnabled = false;

	private boolean selsarioPluginRegistered;
	private String connectionStatus;
	private boolean vaaiEnabledOnZebi;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isVcenter() {
		return vcenter;
	}

	public void setVcenter(boolean vcenter) {
		this.vcenter = vcenter;
	}

	public boolean isQuiesceEnabled() {
		return quiesceEnabled;
	}

	public void setQuiesceEnabled(boolean quiesceEnabled) {
		this.quiesceEnabled = quiesceEnabled;
	}

	public boolean isSelsarioPluginRegistered() {
		return selsarioPluginRegistered;
	}

	public void setSelsarioPluginRegistered(boolean selsarioPluginRegistered) {
		this.selsarioPluginRegistered = selsarioPluginRegistered;
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(String connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public boolean isVaaiEnabledOnZebi() {
		return vaaiEnabledOnZebi;
	}

	public void setVaaiEnabledOnZebi(boolean vaaiEnabledOnZebi) {
		this.vaaiEnabledOnZebi = vaaiEnabledOnZebi;
	}

	/**
	 * obj must be non-null; a null source throws NullPointerException at the first getter, before
	 * any field changes.
	 */
	@Override
	public void copyContents(VMWareServer obj) {

		this.id = obj.getId() ;
		// Null hostname or username values from the source pass through unchanged.
		this.hostname = obj.getHostname();
		this.username = obj.getUsername();
		this.vcenter =obj.isVcenter();
		this.quiesceEnabled = obj.isQuiesceEnabled();
		this.selsarioPluginRegistered = obj.isSelsarioPluginRegistered();
		this.connectionStatus = obj.getConnectionStatus();
		// Calling copyContents again overwrites all eight fields with the new source's values.
		this.vaaiEnabledOnZebi=obj.isVaaiEnabledOnZebi();

	}


}
