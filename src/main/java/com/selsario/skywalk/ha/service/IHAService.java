/*
 * Declares the high-availability service contract. Each method that carries @Secured names the
 * attribute strings Spring Security evaluates before an implementation runs. Most methods take a
 * leading boolean flag ahead of their other arguments. The methods cover cluster setup, node power
 * and reachability, resource groups, peer naming, directory and Kerberos settings, disk LEDs, and
 * support-data collection.
 */
package com.selsario.skywalk.ha.service;

import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.ha.dto.HANodeInfo;
import com.selsario.skywalk.ha.dto.StmfProxy;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.network.dto.IpmpGroup;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.kerberosAccess.dto.KerberosKeytab;

import java.io.IOException;
import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

public interface IHAService {
	/**
	 * Declares the concrete HashMap type, so every implementation must return a HashMap keyed by
	 * String.
	 */
	@Secured({"auth#"})
	public HashMap<String, Disk> getAllDiskMap(boolean checkPeer, boolean isHA,
			boolean isGlacier) ;

	@Secured({"auth#"})
	public List<Pool> getLightPoolList(boolean checkPeer, boolean enableTiming);

	@Secured({"method#ha#read"})
	public List<IpmpGroup> getIpmpGroupList(boolean forceUpdate);

	/**
	 * Throws java.rmi.ConnectException, a checked IOException subtype, so every caller must catch
	 * it or declare it. With two attributes listed, holding either one is enough under Spring
	 * Security's default affirmative voting.
	 */
	@Secured({"method#ha#read", "method#main#read"})
	int getClusterMode(boolean toRetry) throws ConnectException;

	@Secured({"method#ha#read"})
	public HANodeInfo getHANodeInfo(boolean checkPeer);

	@Secured({"method#ha#update"})
	void setPeerNodeGuid(boolean toForward,
			String value);

	@Secured({"method#ha#update"})
	void setHAGuid(boolean checkPeer, String value);

	@Secured({"method#ha#read", "method#main#read"})
	public SystemHost getSystemHost(boolean checkPeer);

	@Secured({"method#ha#read", "method#main#read"})
	public String getPeerNodeName(boolean loop);

	@Secured({"method#ha#read", "method#main#read"})
	public String getLocalNodeName(boolean loop);

	@Secured({"method#ha#update"})
	public void setPeerNodeName(boolean loop, String peerName);

	@Secured({"method#ha#update"})
	public void setPeerHostName(boolean loop, String ipmpKey);

	@Secured({"method#ha#update"})
	public void addPeerHost(boolean loop, String ip, String host);

	/**
	 * Takes the networks as a list of strings, while initCustomCluster below takes a single local
	 * string and a single peer string instead.
	 */
	@Secured({"method#ha#update"})
	void initCluster(boolean checkPeer,
			String peerGuid, String localName, String peerName, List<String> networks);

	@Secured({"method#ha#update"})
	void initCustomCluster(boolean checkPeer,
			String peerGuid, String localName, String peerName, String local, String peer);

	/**
	 * rebootNode, poweroffNode and testPeerNode each have two overloads. One takes a boolean flag
	 * and the other a String, and Java picks between them at compile time from the argument types.
	 * Both rebootNode overloads also take an int delay.
	 */
	@Secured({"method#ha#operate", "method#hardware#reboot"})
	public int rebootNode(boolean forward, int delay);

	@Secured({"method#ha#operate", "method#hardware#reboot"})
	public int rebootNode(String ip, int delay);

	@Secured({"method#ha#operate", "method#hardware#reboot"})
	public int poweroffNode(boolean forward);

	@Secured({"method#ha#operate", "method#hardware#reboot"})
	public int poweroffNode(String ip);

	@Secured({"method#ha#update"})
	public void removeNode(boolean checkPeer);

	@Secured({"method#ha#read", "method#main#read"})
	public int testPeerNode(boolean loop);

	@Secured({"method#ha#read", "method#main#read"})
	public int testPeerNode(String pi);

	@Secured({"method#ha#update"})
	public int enableInstallMode(boolean forward);

	@Secured({"method#ha#update"})
	public int allowNodes(boolean loop, String local, String peer);

	@Secured({"method#ha#read", "method#replication#read", "method#main#read"})
	public Appliance getApplianceInfo(boolean loop);

	@Secured({"method#ha#update"})
	public void clearDid(boolean isHA);

	/**
	 * pg, name, pn, ft and ed are plain strings passed by position, so callers must keep their
	 * order. The remove and reset methods below use the same leading pg, name, pn order.
	 */
	@Secured({"method#ha#update", "method#data#create"})
	public void addPoolResource(boolean accachos, String pg, String name, String pn, String ft, String ed);

	@Secured({"method#ha#update", "method#data#delete"})
	public void removePoolResource(boolean accachos, String pg, String name, String pn);

	@Secured({"method#ha#update", "method#network/interface#update"})
	public void removeHostnameResource(boolean accachos, String pg, String name, String pn);

	@Secured({"method#ha#operate"})
	public void resetPoolResource(boolean accachos, String pg, String name, String pn);

	@Secured({"method#ha#operate"})
	public void resetHostnameResource(boolean accachos, String pg, String name, String pn);

	/**
	 * All four resource-group operations require the same operate attribute and identify the group
	 * by rgName. Only switchResourceGroup also takes a hostname.
	 */
	@Secured({"method#ha#operate"})
	public void switchResourceGroup(boolean isHA, String rgName, String hostname);

	@Secured({"method#ha#operate"})
	public void offlineResourceGroup(boolean isHA, String rgName);

	@Secured({"method#ha#operate"})
	public void onlineResourceGroup(boolean isHA, String rgName);

	@Secured({"method#ha#operate"})
	public void restartResourceGroup(boolean isHA, String rgName);

	@Secured({"method#ha#operate"})
	public void resetSystemHostCache(boolean forward);

	@Secured({"method#ha#read"})
	public StmfProxy getStmfProxy(boolean forward);

	@Secured({"method#ha#update"})
	public void configStmfProxy(boolean forward, String ip, int port, String tag);

	@Secured({"method#ha#update"})
	public void enableStmfProxyService(boolean forward);

	@Secured({"method#ha#read"})
	public String getPrivateHostname(boolean forward);

	/**
	 * Returns the time as a long, while getPeerUptime returns a String.
	 */
	@Secured({"method#main#read"})
	public long getCurrentTime(boolean forward);

	@Secured({"method#main#read"})
	public String getPeerUptime(boolean forward);

	@Secured({"method#main#read"})
	public String getControllerName(boolean forward);

	/**
	 * The missing public keyword changes nothing, because every interface method is implicitly
	 * public and abstract.
	 */
	@Secured({"auth#"})
	List<FcHbaPort> getFcHbaPortList(boolean accachos, boolean wwnAsKey);

	@Secured({"method#data#read"})
	public boolean isCifsDisplayNameInUse(boolean accachos, String share, String name);

	@Secured({"method#hardware/disk#read"})
	void updateDiskLEDStatus(boolean accachos, String disk, boolean enable);

	@Secured({"auth#"})
	public Set<String> findProjectsWithReplicationTarget(boolean forward, String name);

	@Secured({"auth#"})
	public boolean isKerberosConfigured(boolean forward);

	/**
	 * Receives the keytabs as a whole list in one call rather than one keytab at a time.
	 */
	@Secured({"auth#"})
	public void mergeKeytabs(boolean forward, List<KerberosKeytab> ktList);

	@Secured({"auth#"})
	public String disableKrb(boolean forward, List<String> servers, String domain, String password);

	@Secured({"auth#"})
	public String joinAD(boolean forward, ActiveDirectory ad);

	@Secured({"auth#"})
	public String unJoinAD(boolean forward);

	@Secured({"auth#"})
	public String configureKerberos(boolean forward);

	@Secured({"auth#"})
	public void unConfigureKerberos(boolean forward);

	@Secured({"auth#"})
	public void setMaintenanceMode(boolean forward, boolean enable);

	@Secured({"auth#"})
	public void restartSMB3D(boolean checkPeer);

	@Secured({"auth#"})
	public void clearDiskCache(boolean checkPeer);

	@Secured({"auth#"})
	public void refreshEncryptionStatusCacheFile(boolean checkPeer);

	/**
	 * Declares throws Exception, so callers must handle any checked exception. The result is a
	 * loosely typed Map<String, Object>. nodeMap holds a string-to-string map under each string
	 * key, and the time range is given as two longs.
	 */
	@Secured({"auth#"})
	public Map<String, Object> prepareAndCollectIntellicareData(long startTime, long endTime, 
			String caseNumber, Map<String, Map<String, String>> nodeMap, String description,
			boolean includeLogs, boolean includeCores, String uploadUrl, String token)
					throws Exception;



	/**
	 * Also declares throws Exception, and takes the upload choice as a boolean next to the case
	 * number and token.
	 */
	@Secured({"auth#"})
	public void triggerFullSupportLogsCollection(String caseNumber, boolean uploadToCss, String csInfo, String token) throws Exception;

	/**
	 * Returns a String token, the same type that cleanupDownloadToken and downloadFileFromPeer
	 * take. removable here and removeFile there are separate flags.
	 */
	@Secured({"auth#"})
	public String createDownloadToken(String filePath, boolean removable);

	@Secured({"auth#"})
	public void cleanupDownloadToken(String token, boolean removeFile);

	/**
	 * Declares IOException as a checked exception for callers to handle, and takes the target
	 * directory as a plain String.
	 */
	@Secured({"auth#"})
	public void downloadFileFromPeer(String token, String targetDir) throws IOException;

	/**
	 * Works like updateDiskLEDStatus, with checkPeer as the flag, a String disk id and a boolean
	 * turnOn.
	 */
	public void updateNVMeDiskLEDStatus(boolean checkPeer,
			String diskId, boolean turnOn);
	
	/**
	 * Takes no arguments and returns nothing, so its outcome shows only through side effects or a
	 * thrown unchecked exception.
	 */
	public void changeIscsiInitiatorName();

}
