/*
 * Serializable holder for NFS server tuning values that NFSConfigService fills from the script
 * output when reading and turns into script arguments when saving; it only stores and returns what
 * it is given.
 */
package com.selsario.skywalk.service.nfs.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class NFSServer extends BaseDomain {
	private static final long serialVersionUID = 1L;
	
    /**
     * Either "major" or "major.minor", such as "3" or "4.1"; the save path splits on the dot, and
     * the read path adds the minor part only when the major is 4 or above.
     */
    private String serverMinVersion;
    private String serverMaxVersion;
    
    /**
     * Kept as text, unlike the other counts, and sent through the argument check on save.
     */
    private String maxConnections;
    
    /**
     * This and the other int fields are written into the command as plain decimal text, and a
     * default of 0 is sent if they are never set.
     */
    private int   servers;
    
    private int   listenBacklog;
    
    private int   lockdListenBacklog;
    
    private int   lockdServers;
    
    private int   gracePeriod;

    /**
     * Included in the saved arguments; read back whole from the tenth '#'-separated field.
     */
    private String svcV4Domain;
    
    /**
     * Filled only when reading; the save path does not send this value.
     */
    private String dnsV4Domain;

	public String getSvcV4Domain() {
		return svcV4Domain;
	}

	public void setSvcV4Domain(String svcV4Domain) {
		this.svcV4Domain = svcV4Domain;
	}

	public String getDnsV4Domain() {
		return dnsV4Domain;
	}

	public void setDnsV4Domain(String dnsV4Domain) {
		this.dnsV4Domain = dnsV4Domain;
	}

	public String getServerMinVersion() {
		return serverMinVersion;
	}

	public void setServerMinVersion(String serverMinVersion) {
		this.serverMinVersion = serverMinVersion;
	}

	public String getServerMaxVersion() {
		return serverMaxVersion;
	}

	public void setServerMaxVersion(String serverMaxVersion) {
		this.serverMaxVersion = serverMaxVersion;
	}

	public String getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(String maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getServers() {
		return servers;
	}

	public void setServers(int servers) {
		this.servers = servers;
	}

	public int getListenBacklog() {
		return listenBacklog;
	}

	public void setListenBacklog(int listenBacklog) {
		this.listenBacklog = listenBacklog;
	}

	public int getLockdListenBacklog() {
		return lockdListenBacklog;
	}

	public void setLockdListenBacklog(int lockdListenBacklog) {
		this.lockdListenBacklog = lockdListenBacklog;
	}

	public int getLockdServers() {
		return lockdServers;
	}

	public void setLockdServers(int lockdServers) {
		this.lockdServers = lockdServers;
	}

	public int getGracePeriod() {
		return gracePeriod;
	}

	public void setGracePeriod(int gracePeriod) {
		this.gracePeriod = gracePeriod;
	}
	
}
