package com.selsario.skywalk.network.service;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.network.dto.HostConfiguration;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.dto.IpmpGroup;
import com.selsario.skywalk.network.dto.NetworkConfiguration;

import java.rmi.ConnectException;
import java.util.List;

/**
 * Host, network, IPMP and route settings. Save methods declare java.rmi.ConnectException so
 * callers can handle an unreachable backend.
 */
public interface INetworkService {

	/**
	 * Get the host configuration
	 * @return HostConfiguration 
	 */
	public HostConfiguration getHostConfiguration();

	/**
	 * Save the system host configuration
	 * @param nconfig
	 * @return boolean 
	 * @throws ConnectException
	 */
	public boolean saveSystemHostConfiguration(NetworkConfiguration nconfig)
			throws ConnectException;

	/**
	 * Get the simple network configuration
	 * @return NetworkConfiguration
	 */
	public NetworkConfiguration getSimpleNetworkConfiguration();

	/**
	 * Save the simple network configuration
	 * @param nconfig
	 * @throws ConnectException
	 */
	public void saveSimpleNetworkConfiguration(NetworkConfiguration nconfig)
			throws ConnectException;

	/**
	 * Get list of IPMP Group  
	 * @return List<IpmpGroup>
	 */
	public List<IpmpGroup> getIpmpGroupList();

	/**
	 * Get a list of IP Interface and Bonding Interface Pair   
	 * @return List<Pair<IPInterface, String>>
	 */
	public List<Pair<IPInterface, String>> getAllIPs();

	/**
	 * Applies the route part of nconfig. Like the other save methods, it may throw
	 * ConnectException.
	 */
	public void saveRouteConfiguration(NetworkConfiguration nconfig)
			throws ConnectException;

	/**
	 * Takes the IPMP group by name and answers with a boolean.
	 */
	public boolean checkIfIpmpGroupHas1GInterface(String ipmpGroup);
}
