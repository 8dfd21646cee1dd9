/*
 * Reads and changes the cluster's device and quorum setup through ha.sh subcommands. Queries split
 * the script output on '#' into records and tokenise each on whitespace. getQuorumStatusList turns
 * the records into QuorumStatus objects and getDidList turns them into Did objects. The two map
 * methods rebuild getDidList on every call, so they share its alias derivation and filtering. The
 * remaining methods send commands and discard the output.
 */
package com.selsario.skywalk.ha.dao;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dto.Did;
import com.selsario.skywalk.ha.dto.QuorumStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DeviceDao  extends BaseCommandExecutorBridge {

	/**
	 * Splits script output into records before each is tokenised.
	 */
	protected static final String 	RECORD_SEPARATOR = "#";
	
	public DeviceDao() {
		super("ha.sh");
	}

	@Override
	public String executeCommand(String command)
	{
		// Each command string is logged at debug level before it runs.
		logger.debug(command);
		return readScriptOutput(super.executeCommand(command));
	}

	public List<QuorumStatus> getQuorumStatusList()
	{		
		ArrayList<QuorumStatus> quorumStatusList = new ArrayList<QuorumStatus>();
		String qsList = executeCommand("getQuorumStatus");
		
		// Records are "<device> <present> <possible> <status>", after header and separator lines
		if (qsList != null && !qsList.isEmpty())
		{
			String[] qss = qsList.split(RECORD_SEPARATOR);

			for (String qsParams : qss)
			{
				if (qsParams.isEmpty()) continue;
				if (qsParams.startsWith("===")) continue;
				if (qsParams.startsWith("---")) continue;
				// Banner, divider and "Device Name" column-title lines are skipped.
				if (qsParams.startsWith("Device Name")) continue;

				// Trimming first keeps leading whitespace from producing an empty first token.
				String[] tokens = qsParams.trim().split("\\s+");

				if (tokens.length == 4)
				{
					QuorumStatus qs = new QuorumStatus();
					qs.setDeviceName(tokens[0]);
					// Only the exact token "1" counts as a vote; any other value, including "2",
					// is stored as 0. Example: "d4 1 1 Online" gives 1 present vote, 1 possible
					// vote and status Online.
					qs.setPresentVotes(tokens[1].equals("1") ? 1 : 0);
					qs.setPossibleVotes(tokens[2].equals("1") ? 1 : 0);
					qs.setStatus(tokens[3]);
					quorumStatusList.add(qs);	
				}
			}
		}
		
		return quorumStatusList;
	}
	
	public List<Did> getDidList()
	{
		ArrayList<Did> didList = new ArrayList<Did>();
		
		// Records are "<device name> <path>"
		String didResult = executeCommand("getDidList");
		
		if (didResult != null && !didResult.isEmpty())
		{
			String[] dids = didResult.split(RECORD_SEPARATOR);
			
			for (String didParams : dids)
			{
				if (didParams.isEmpty()) continue;

				String[] tokens = didParams.trim().split("\\s+");

				if (tokens.length == 2)
				{
					Did did = new Did();
					did.setDeviceName(tokens[0]);
					String path = tokens[1];
					did.setPath(path);
					
					// The alias is the last component of the path
					int i = path.lastIndexOf("/");
					
					String diskAlias;
					
					if (i + 1 < path.length()){
						diskAlias = path.substring(i + 1);
					} else {
						diskAlias = path;
					}		
					
					// Devices whose alias ends in "t0d0" are left out of the list, and so out of
					// both maps below.
					if (!diskAlias.endsWith("t0d0"))
					{
						did.setAlias(diskAlias);
						didList.add(did);
					}
				}
			}
		}
		
		return didList;
	}
	

	/**
	 * Reruns the script through getDidList; if two devices share a key, the later one wins.
	 */
	public HashMap<String, String> getDidToAliasMap()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		List<Did> didList = getDidList();

		for (Did did : didList){
			map.put(did.getDeviceName(), did.getAlias());
		}
		
		return map;
	}
	
	public HashMap<String, String> getAliasToDidMap()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		List<Did> didList = getDidList();

		for (Did did : didList){
			map.put(did.getAlias(), did.getDeviceName());
		}
		
		return map;
	}
	
	
	public void addQuorum(String did)
	{
		executeCommand("addQuorum " + did);
	}
	
	public void removeQuorum(String did)
	{
		executeCommand("removeQuorum " + did);
	}
		
	public void populateDid()
	{
		executeCommand("populateDid");
	}
	
	public void refreshDid(String nodes)
	{
		// An empty value, as judged by StringUtil.isEmpty, runs the subcommand without arguments;
		// otherwise the string is appended as given.
		if (StringUtil.isEmpty(nodes)){
			executeCommand("refreshDid");
		} else {
			executeCommand("refreshDid " + nodes);
		}
	}
	
	public void clearDid(String nodes)
	{
		// Same rule as refreshDid: empty means no argument.
		if (StringUtil.isEmpty(nodes)){
			executeCommand("clearDid");
		} else {
			executeCommand("clearDid " + nodes);
		}
	}
	
	public void updatePostConfig(String localName, String peerName, List<String> quorumList)
	{
		// Joins the names with ":" in list order, so [q1, q2] gives "q1:q2"; an empty list sends
		// no command.
		String quorumValue = "";
		
		for (String quorum : quorumList){
			if (!quorumValue.isEmpty()){
				quorumValue += ":";
			}
			
			quorumValue += quorum;
		}
		
		if (!quorumValue.isEmpty()){
			executeCommand("updateCcrPostConfig " + localName + " " + peerName + " " + quorumValue);
		}
	}
}
