/*
 * Runs cluster administration subcommands of the ha.sh script through the inherited command
 * executor and maps their results into DTOs. Methods returning an int call cmdExec directly and
 * hand back the raw exit status. The others go through the overridden executeCommand and use or
 * discard the script text. getCluster parses '#'-separated property and node records into a
 * Cluster. setClusterProperties calls getCluster first so it can send only the values that differ,
 * which makes it depend on getCluster reading back every property.
 */
package com.selsario.skywalk.ha.dao;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.ha.dto.Cluster;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.ha.dto.Node;
import com.selsario.skywalk.ha.dto.StmfProxy;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ClusterDao extends BaseCommandExecutorBridge {

	protected enum ObjectType {
		UNKNOWN, NODE, INTERCONNECT, DEVICE_GROUP, RESOURCE_GROUP, RESOURCE, QUORUM
	}
	
	/**
	 * Splits script output into records; each record is then tokenised on whitespace.
	 */
	protected static final String 	RECORD_SEPARATOR = "#";
	/**
	 * Sent in place of any property that setClusterProperties found unchanged, so the script
	 * always receives five positional values.
	 */
	private static final String		NO_CHANGE = "no_change";
	
	public ClusterDao() {
		// Names ha.sh as the script the base class runs these subcommands against.
		super("ha.sh");
	}

	/**
	 * Passes the base executor's output through readScriptOutput; the methods that need script
	 * text use this, while int-returning ones read cmdExec's exit status instead.
	 */
	@Override
	public String executeCommand(String command)
	{
		return readScriptOutput(super.executeCommand(command));
	}
	
	/**
	 * The exit status is returned uninterpreted, so the caller decides what non-zero means; the
	 * other int-returning methods follow the same pattern.
	 */
	public int testNode(String node)
	{
		String command = "testNode " + node;
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}
	
	public int enableInstallMode() 
	{
		String command = "enableInstallMode";
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}
	
	public int allowNodes(String node1, String node2) 
	{
		String command = "allowNodes " + node1 + " " + node2;
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}
	
	public void setClusterProperties(Cluster cluster)
	{
		// Each property starts as NO_CHANGE and is replaced only when it differs from the value
		// getCluster reads back.
		String heartbeatQuantum = NO_CHANGE, heartbeatTimeout = NO_CHANGE, globalFencing = NO_CHANGE, failback = NO_CHANGE, pingpongInterval = NO_CHANGE;
		Cluster currentCluster = getCluster();		
		
		if (!currentCluster.getHeartbeatQuantum().equals(cluster.getHeartbeatQuantum()))
		{
			heartbeatQuantum = cluster.getHeartbeatQuantum();
		}
		
		if (!currentCluster.getHeartbeatTimeout().equals(cluster.getHeartbeatTimeout()))
		{
			heartbeatTimeout = cluster.getHeartbeatTimeout();
		}
		
		if (!currentCluster.getGlobalFencing().equals(cluster.getGlobalFencing()))
		{
			globalFencing = cluster.getGlobalFencing();
		}
		
		// failback is a primitive boolean, so it is compared with != and sent as "true" or
		// "false".
		if (currentCluster.isFailback() != cluster.isFailback())
		{
			failback = Boolean.toString(cluster.isFailback());
		}
		
		if (!currentCluster.getPingpongInterval().equals(cluster.getPingpongInterval()))
		{
			pingpongInterval = cluster.getPingpongInterval();
		}
			
		// The script reads arguments by position in this order (fencing, timeout, quantum,
		// failback, pingpong), which differs from the comparison order above. Example: with only
		// the timeout changed to 20, the command is "setClusterProperties no_change 20 no_change
		// no_change no_change".
		String command = "setClusterProperties " + globalFencing + " " + heartbeatTimeout + " " + heartbeatQuantum + " " + failback + " " + pingpongInterval;
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		
		// Unlike the int-returning methods, a failure here is raised as a ZebiException rather
		// than returned.
		if (cmdExec.getExitStatus() != CMD_EXEC_SUCCESS)
		{
			throw new ZebiException("Error setting cluster properties.");
		}
	}
	
	public int rebootNode(int mode)
	{
		String command = "rebootNode " + mode;
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}
	
	public int poweroffNode()
	{		
		String command = "poweroffNode";
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}
	
	public int shutdownNode()
	{
		String command = "shutdownNode";
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}
	
	public int removeLocalNode()
	{
		String command = "removeLocalNode";
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}
	
	public int removePeerNode(String node)
	{
		String command = "removePeerNode " + node;
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}
	
	public ClusterMode getClusterMode()
	{		
		String command = "getClusterMode";				
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		int code = cmdExec.getExitStatus();
	
		// A negative exit status is clamped to 0, so ClusterMode.fromCode never receives a value
		// below zero.
		if (code < 0)
		{
			code = 0;
		}		
		
		return ClusterMode.fromCode(code);
	}	
	
	public Cluster getCluster() 
	{        
		Cluster cluster = new Cluster();
		// The name is a fixed constant, not read from the script.
		cluster.setClusterName("zebi-ha-cluster");
		
		String pList = executeCommand("getClusterProperties");
		
		// Each record is a "key: value" pair of the cluster properties
		if (pList != null && !pList.isEmpty())
		{
			String[] p = pList.split(RECORD_SEPARATOR);

			for (String line : p)
			{
				// Empty fragments between consecutive separators and "===" banner lines carry no
				// property.
				if (line.isEmpty()) continue;
				if (line.startsWith("===")) continue;

				// The line is not trimmed, so leading whitespace yields an empty first token and
				// fails the length check. Example: "heartbeat_timeout: 10" gives
				// ["heartbeat_timeout:", "10"]; a value containing spaces gives more tokens and is
				// dropped.
				String[] tokens = line.split("\\s+");

				if (tokens.length == 2)
				{
					// Keys must match exactly, including the colon and case (note the capitals in
					// "Failback:" and "Pingpong_interval:"); unknown keys are ignored.
					if (tokens[0].equals("heartbeat_timeout:"))
					{
						cluster.setHeartbeatTimeout(tokens[1]);
					}
					else if (tokens[0].equals("heartbeat_quantum:"))
					{
						cluster.setHeartbeatQuantum(tokens[1]);
					}
					else if (tokens[0].equals("global_fencing:"))
					{
						cluster.setGlobalFencing(tokens[1]);
					}
					else if (tokens[0].equals("Failback:"))
					{
						// parseBoolean yields true only for "true" in any case; every other value
						// becomes false.
						cluster.setFailback(Boolean.parseBoolean(tokens[1]));
					}
					else if (tokens[0].equals("Pingpong_interval:"))
					{
						cluster.setPingpongInterval(tokens[1]);
					}
					else if (tokens[0].equals("private_netaddr:"))
					{
						cluster.setPrivateNetaddr(tokens[1]);
					}
					else if (tokens[0].equals("private_netmask:"))
					{
						cluster.setPrivateNetmask(tokens[1]);
					}
					else if (tokens[0].equals("installmode:"))
					{
						cluster.setInstallMode(tokens[1]);
					}
				}
			}
		}

		String cList = executeCommand("getNodeStatus");
		
		// Records are "<node name> <status>", after header and separator lines
		if (cList != null && !cList.isEmpty())
		{
			String[] c = cList.split(RECORD_SEPARATOR);

			for (String line : c)
			{
				// Banner, divider and "Node Name" column-title lines are skipped before parsing.
				if (line.isEmpty()) continue;
				if (line.startsWith("===")) continue;
				if (line.startsWith("---")) continue;
				if (line.startsWith("Node Name")) continue;

				String[] tokens = line.split("\\s+");

				// Example: "node1 Online" adds a Node named node1 with status Online; lines with
				// more or fewer fields add nothing.
				if (tokens.length == 2)
				{
					Node node = new Node();
					node.setNodeName(tokens[0].trim());
					node.setNodeStatus(tokens[1].trim());
					cluster.addNode(node);
				}
			}
		}

		return cluster;
	}

	//========================================================================	
	// Cluster Configuration
	//========================================================================

	public void createSBBCluster(String node1, String node2, String privateSubnet, List<String> quorumDiskList)
	{
		String quorumDisks = "";
		
		// Each disk is prepended, so the order ends up reversed: [d1, d2] builds "d1:", then
		// "d2:d1:", which is trimmed below to "d2:d1".
		for(String disk: quorumDiskList)
		{
			quorumDisks = disk + ":" + quorumDisks; 
		}
		
		// Drops the single trailing colon; an empty list leaves quorumDisks empty, so the command
		// ends in a space.
		if (quorumDisks.endsWith(":"))
		{
			quorumDisks = quorumDisks.substring(0, quorumDisks.length() - 1);
		}

		// The output is discarded and no exit status is checked.
		executeCommand("createSBBCluster " + node1 + " " + node2 + " " + privateSubnet + " " + quorumDisks);
	}

	public void createCustomCluster(String node1, String node2, String privateSubnet, String privateInterface, String quorumDisk)
	{
		executeCommand("createCustomCluster " + node1 + " " + node2 + " " + privateSubnet + " " + privateInterface + " " + quorumDisk);
	}

	public int joinSBBCluster(String localNode, String peerNode)
	{
		String command = "joinSBBCluster " + localNode + " " + peerNode;
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}

	public int joinCustomCluster(String localNode, String peerNode, String interconnect)
	{
		String command = "joinCustomCluster " + localNode + " " + peerNode + " " + interconnect;
		cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		return cmdExec.getExitStatus();
	}

	public StmfProxy getStmfProxy()
	{
		String command = "getStmfProxyMode";
		String params = executeCommand(command);
		// The raw script output is handed to the StmfProxy constructor to parse.
		return new StmfProxy(params);
	}
	
	public void configStmfProxy(String proxyHost, int proxyPort, String proxyOption)
	{
		// The port is appended in decimal form.
		String command = "configStmfProxy " + proxyHost + " " + proxyPort + " " + proxyOption;
		executeCommand(command);
	}
	
	public String getPrivateHostname(String hostname)
	{
		String command = "getPrivateHostname " + hostname;
		// Returns the post-processed script output with no further parsing.
		return executeCommand(command);
	}
}
