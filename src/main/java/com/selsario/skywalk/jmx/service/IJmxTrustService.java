package com.selsario.skywalk.jmx.service;

import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.network.dto.SystemHost;

import java.util.Map;

/**
 * It contains the functionality for trusting the caller, based on the given credentials.
 */
public interface IJmxTrustService {
	/**
	 * Names of the keys in the string maps exchanged for machine trust.
	 */
	String KEY_SHARED_KEY = "shared_key";
	String KEY_TARGET_ID = "target_id";
	String KEY_ZEBI_NAME = "zebi_hostname";
	String KEY_ZEBI_KEY = "zebi_serialkey";
	String KEY_SERVICE_IPS = "service_ips";
	String KEY_ZEBI_VERSION = "zebi_version";
	String KEY_ZEBI_MODEL = "zebi_model";
	/**
	 * Joins several values held in one string entry.
	 */
	String LIST_SEPARATOR = ",";

	/**
	 * Same as requestMachineTrust, but without a caller-supplied shared key.
	 */
	Map<String, String> requestMachineTruest(String username, String password, String machineId, String targetIp);

	/**
	 * Adds a machine account after authenticating the given credentials.
	 * @param username
	 * @param password
	 * @param myMachineId: id of host machine where it is run.
	 * @param mySecret
	 * @param targetHost: ip of the host to grant trust to.
	 * @param targetGuid
	 */
	void grantMachineTrust(String username, String password, String myMachineId, String mySecret, String targetHost, String targetGuid);

	Map<String, String> requestMachineTrust(String username, String password, String sharedKey, String machineId, String targetIp);

	/**
	 * Authenticates the credentials, then returns this system's host information.
	 */
	SystemHost getTargetSystemHost(String username, String password, String targetIp);

	/**
	 * Registers the source for replication.
	 * @param zebiInfo
	 * @param userName
     */
	void registerSource(ZebiInfo zebiInfo, String userName);

	/**
	 * Authenticates the credentials, then returns this system's ZebiInfo.
	 */
	ZebiInfo getTargetSystemInfo(String username, String password, String targetIp);
}
