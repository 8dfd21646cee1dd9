/*
 * Holds the connection details, session data and status flags for one VMware server, and treats
 * the hostname as its identity. equals, hashCode and getEntityName all key on hostname, so two
 * instances with the same hostname count as one in hash-based collections whatever their other
 * fields hold. The entity overrides also report a fixed analytic id and six fixed datasource
 * names. cloneVMWareServer builds a new instance from a subset of the fields.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import java.util.ArrayList;
import java.util.List;

public class VMWareServer extends VMWareEntity {
	private static final long serialVersionUID = 1L;

	private String hostname;

	private String port;

	private String username;

	private String password;

	private boolean vcenter;

	private boolean quiesceEnabled = false;

	private boolean selsarioPluginRegistered;

	private VMWarePluginInfo selsarioPluginInfo;

	private String connectionStatus;

	/**
	 * Starts as an empty string rather than null, so a read before any set returns "".
	 */
	private String latestSelsarioPluginVersionAvailable = "";

	private String sessionId;

	private String serviceUrl;

	private String zebiMgmtIp;

	private boolean vaaiEnabledOnZebi;

	private String version;

	private String instanceUuid;

	private boolean arrayRegistered;

	/**
	 * The argument is stored as the hostname; the boolean vcenter flag is left false here.
	 */
	public VMWareServer(String vcenter) {
		super();
		this.hostname = vcenter;
	}

	public VMWareServer() {
		super();
	}

	public boolean isQuiesceEnabled() {
		return quiesceEnabled;
	}

	public void setQuiesceEnabled(boolean quiesceEnabled) {
		this.quiesceEnabled = quiesceEnabled;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isVcenter() {
		return vcenter;
	}

	public void setVcenter(boolean vcenter) {
		this.vcenter = vcenter;
	}

	public boolean isSelsarioPluginRegistered() {
		return selsarioPluginRegistered;
	}

	public void setSelsarioPluginRegistered(boolean selsarioPluginRegistered) {
		this.selsarioPluginRegistered = selsarioPluginRegistered;
	}

	public void setSelsarioPluginInfo(VMWarePluginInfo pluginInfo) {
		selsarioPluginInfo = pluginInfo;

	}

	public VMWarePluginInfo getSelsarioPluginInfo() {
		return selsarioPluginInfo;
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

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getZebiMgmtIp() {
		return zebiMgmtIp;
	}

	public void setZebiMgmtIp(String zebiMgmtIp) {
		this.zebiMgmtIp = zebiMgmtIp;
	}

	public String getInstanceUuid() {
		return instanceUuid;
	}

	public void setInstanceUuid(String instanceUuid) {
		this.instanceUuid = instanceUuid;
	}

	public boolean isArrayRegistered() {
		return arrayRegistered;
	}

	public void setArrayRegistered(boolean arrayRegistered) {
		this.arrayRegistered = arrayRegistered;
	}

	@Override
	public String getEntityName() {
		// Returns the same hostname that equals and hashCode compare, so the entity name and the
		// object identity agree.
		return hostname;
	}

	@Override
	public String getAnalyticId() {
		// Returns the same constant for every instance, whatever its hostname.
		return "zebi-nfs-monitor";
	}

	@Override
	public String[] getFormulateDatasourceNames() {
		// A new list and array are built on each call, so a caller may change the returned array
		// without affecting later calls. The order is fixed: read and write throughput, then read
		// and write ops, then average read and write latency.
		final List<String> datasourceNameList = new ArrayList<String>();

		datasourceNameList.add("Total/Read_MBps");
		datasourceNameList.add("Total/Write_MBps");
		datasourceNameList.add("Total/Read_Ops");
		datasourceNameList.add("Total/Write_Ops");
		datasourceNameList.add("Avg/Read_Latency");
		datasourceNameList.add("Avg/Write_Latency");

		return datasourceNameList.toArray(new String[0]);
	}

	@Override
	public int hashCode() {
		// For an int x, x % Integer.MIN_VALUE is x for every value except MIN_VALUE itself, which
		// gives 0. The multiply wraps on overflow. For example, hostname "a" hashes to 97, 31 * 97
		// = 3007, and 3007 % MIN_VALUE stays 3007.
		final int PRIME = 31;
		final int LIMIT = Integer.MIN_VALUE;
		if(hostname != null) {
			return PRIME * hostname.hashCode() % LIMIT;
		} else {
			// A null hostname gives 0, which matches equals, where two null hostnames are equal.
			return 0;
		}
	}

	@Override
	public boolean equals(Object other) {
		// Two servers are equal when their hostnames are equal or both null. Null or any other
		// type compares unequal.
		if (this == other) {
			return true;
		}
		if (!(other instanceof VMWareServer)) {
			return false;
		}
		String otherHostname = ((VMWareServer) other).hostname;
		return hostname == null ? otherHostname == null : hostname.equals(otherHostname);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLatestSelsarioPluginVersionAvailable() {
		return latestSelsarioPluginVersionAvailable;
	}

	public void setLatestSelsarioPluginVersionAvailable(
			String latestSelsarioPluginVersionAvailable) {
		this.latestSelsarioPluginVersionAvailable = latestSelsarioPluginVersionAvailable;
	}

	/**
	 * Copies the credentials, connection, session and plugin fields into a new instance. version,
	 * instanceUuid, arrayRegistered and connectionStatus are not copied, so they stay null or
	 * false. selsarioPluginInfo is copied by reference, so both servers see changes to that one
	 * object. A null argument throws NullPointerException at the first getter.
	 */
	public static VMWareServer cloneVMWareServer(VMWareServer vcenterServerIn) {
		VMWareServer vcenterServer = new VMWareServer();
		vcenterServer.setHostname(vcenterServerIn.getHostname());
		vcenterServer.setPort(vcenterServerIn.getPort());
		vcenterServer.setUsername(vcenterServerIn.getUsername());
		vcenterServer.setPassword(vcenterServerIn.getPassword());
		vcenterServer.setVcenter(vcenterServerIn.isVcenter());
		vcenterServer.setQuiesceEnabled(vcenterServerIn.isQuiesceEnabled());
		vcenterServer.setSelsarioPluginRegistered(vcenterServerIn.isSelsarioPluginRegistered());
		vcenterServer.setSelsarioPluginInfo(vcenterServerIn.getSelsarioPluginInfo());
		vcenterServer.setLatestSelsarioPluginVersionAvailable(vcenterServerIn.getLatestSelsarioPluginVersionAvailable());
		vcenterServer.setSessionId(vcenterServerIn.getSessionId());
		vcenterServer.setServiceUrl(vcenterServerIn.getServiceUrl());
		vcenterServer.setZebiMgmtIp(vcenterServerIn.getZebiMgmtIp());
		vcenterServer.setVaaiEnabledOnZebi(vcenterServerIn.isVaaiEnabledOnZebi());
		return vcenterServer;
	}
}
