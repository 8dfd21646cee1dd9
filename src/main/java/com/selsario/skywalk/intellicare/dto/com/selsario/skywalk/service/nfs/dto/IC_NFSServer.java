/*
 * Holds NFS server tuning values as a bean: version bounds, connection and server counts, listen
 * backlogs for the server and lockd, a grace period and two domain strings. copyContents fills all
 * ten fields from an NFSServer in one call, while the setters change single fields.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.nfs.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.service.nfs.dto.NFSServer;

public class IC_NFSServer implements IntellicareDataObject<NFSServer>
{
   	/**
   	 * Both version bounds are strings, so nothing here checks numeric order between the minimum
   	 * and the maximum.
   	 */
   	private String serverMinVersion;
    private String serverMaxVersion;
    /**
     * maxConnections is a String while the other counts are ints, so its value passes through
     * exactly as the source gives it.
     */
    private String maxConnections;
    /**
     * The int fields stay 0 until they are set or copied, so a real 0 cannot be told apart from a
     * value that was never filled.
     */
    private int servers;
    private int listenBacklog;
    private int lockdListenBacklog;
    private int lockdServers;
    private int gracePeriod;
    private String svcV4Domain;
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

    
	/**
	 * Assigns fields in a different order from their declarations, but each assignment stands
	 * alone, so the order has no effect. A null obj throws NullPointerException.
	 */
	@Override
	public void copyContents(NFSServer obj) 
	{
		this.serverMinVersion = obj.getServerMinVersion();
		this.serverMaxVersion = obj.getServerMaxVersion();
		this.maxConnections = obj.getMaxConnections();
		this.servers = obj.getServers();
		this.listenBacklog = obj.getListenBacklog();
		this.lockdListenBacklog = obj.getLockdListenBacklog();
		this.lockdServers = obj.getLockdServers();
		this.gracePeriod = obj.getGracePeriod();
		this.svcV4Domain = obj.getSvcV4Domain();
		this.dnsV4Domain = obj.getDnsV4Domain();
	}
}
