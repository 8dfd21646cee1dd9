/*
 * Runs cluster HA operations by building command strings for one helper script and parsing its
 * text output into resource group and resource objects. Each operation goes through a private
 * executeCommand, which either makes one attempt or retries while the message shows a resource
 * group reconfiguration. The two read methods split the output into "#"-separated records and fill
 * maps keyed by group or resource name. getResourceGroupToPoolMap builds on getResourceMap, and
 * addPoolResource recovers from a timeout by chaining enablePoolResource and removePoolResource.
 */
package com.selsario.skywalk.ha.dao;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.dto.ResourceGroupStatus;
import com.selsario.skywalk.ha.dto.ResourceStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;

/**
 * Spring bean that turns each HA call into one command line of the script set up in the
 * constructor and, for the read calls, into parsed DTOs.
 */
@Component
public class ResourceDao extends BaseCommandExecutorBridge {

	/**
	 * Splits the script output into records; the parsers treat each record as one table row.
	 */
	protected static final String RECORD_SEPARATOR = "#";
	
	/**
	 * With retries on, the loop runs this many retries after the first attempt, so 11 tries in
	 * all.
	 */
	private static final int RG_RECONFIGURATION_RETRY_COUNT = 10;
	/**
	 * Seconds to sleep between retries; 10 retries at 5 seconds each wait up to 50 seconds.
	 */
	private static final int RG_RECONFIGURATION_RETRY_INTERVAL = 5;

	public ResourceDao() {
		super("ha.sh");
	}
	
	/**
	 * Public entry point makes a single attempt with no retry. A reconfiguration message therefore
	 * fails at once with the "try again later" exception.
	 */
	@Override
	public String executeCommand(String command) {
		return executeCommand(command,false);
	}

	/**
	 * Each pass returns parsed output, returns null, throws, or sleeps and tries again. An
	 * interrupted-request error code gives null with no retry. A message holding either of the two
	 * listed codes is retried until i equals retryCount, and then the user-facing exception is
	 * thrown. Any other ZebiException is rethrown unchanged.
	 */
	private String executeCommand(String command,boolean rgReconfigurationRetry) {
		logger.debug(command);
		//setting to handle reconfiguration error in command.
		
		int retryCount = rgReconfigurationRetry ? RG_RECONFIGURATION_RETRY_COUNT : 0;
		for(int i=0;i<=retryCount;i++) {
			try {
				return readScriptOutput(super.executeCommand(command));
			} catch(ZebiException ze) {
				if(ZebiErrorCode.EZEBI_REQUEST_INTERRUPTED == ze.getZebiErrorCode()){
					logger.error(ze.getMessage(),ze);
					return null;
				} else if(ze.getMessage() !=null && (ze.getMessage().contains("C983921") || ze.getMessage().contains("C667636"))) {
					logger.error(ze.getMessage(),ze);
					// On the last allowed try, retrying stops and the caller gets a readable
					// message instead of the script's error.
					if(i==retryCount) {
						throw new ZebiException("Resource group is undergoing a reconfiguration, please try again later.");
					}
					try {
						Thread.sleep(1000*RG_RECONFIGURATION_RETRY_INTERVAL);
					} catch(InterruptedException ie) {
						//restoring interrupt status and stopping retries
						Thread.currentThread().interrupt();
						return null;
					}
				} else {
					throw ze;
				}
			}
		} 
		return null;
	}
	
	/**
	 * Returns an empty map when the script output is null or empty. Rows that start a group set
	 * rg, and the node rows after them add statuses to that rg.
	 */
	public HashMap<String,ResourceGroup> getResourceGroupMap() {
		HashMap<String,ResourceGroup> resourceGroupMap = new HashMap<String,ResourceGroup>();
		String rgList = executeCommand("getResourceGroupStatus");

		if (rgList == null || rgList.isEmpty()) {
			return resourceGroupMap;
		}

		String[] rgs = rgList.split(RECORD_SEPARATOR);

		ResourceGroup rg = null;
		for(String rgParams : rgs) {
			// Skips blank records, ruler lines and the header row of the table.
			if ( !rgParams.isEmpty() && 
			     (!rgParams.startsWith("===")) &&
			     (!rgParams.startsWith("---")) && 
			     (!rgParams.startsWith("Group Name")) ) {
				String [] tokens = rgParams.trim().split("\\s+");

				// A row whose third token is Yes/No starts a group: name, node, suspended flag,
				// state. For example, "rg1 nodeA No Online" makes group rg1 with status Online on
				// nodeA.
				if ( tokens[2].equals("No")  || tokens[2].equals("Yes")) {
					rg = new ResourceGroup();
					rg.setGroupName(tokens[0]);
					rg.setPreferredNode(tokens[1]);
					ResourceGroupStatus rgStatus = new ResourceGroupStatus();
					rgStatus.setSuspended(tokens[2].equals("Yes"));
					rgStatus.setState(tokens[3]);

					// Pick this node as active only if the state is not offline
					if (!rgStatus.getState().equals("Offline")) {
						// Each later non-Offline row overwrites the active node, so the last
						// non-Offline node listed wins.
						rg.setActiveNode(tokens[1]);
					}
					rg.addStatus(tokens[1], rgStatus);
					resourceGroupMap.put(rg.getGroupName(), rg);
				} else if ( (tokens[1].equals("No") || tokens[1].equals("Yes")) && rg != null ) {
					ResourceGroupStatus rgStatus = new ResourceGroupStatus();
					rgStatus.setSuspended(tokens[1].equals("Yes"));
					
					// A four-token row holds a two-word state, which is joined back with one
					// space.
					if (tokens.length == 4){
						rgStatus.setState(tokens[2] + " " + tokens[3]);
					} else {
						rgStatus.setState(tokens[2]);
					}

					// Pick this node as active only if the state is not offline
					if (!rgStatus.getState().equals("Offline")) {
						rg.setActiveNode(tokens[0]);
					}
					rg.addStatus(tokens[0], rgStatus);
				}
			}
		}

		return resourceGroupMap;
	}

	/**
	 * Two passes: status rows create each resource, then the property listing fills in fields on
	 * the resources already in the map.
	 */
	public HashMap<String,Resource> getResourceMap() {
		HashMap<String,Resource> resourceMap = new HashMap<String,Resource>();

		// Get resource status first
		String rList = executeCommand("getResourceStatus");

		if ( rList != null && !rList.isEmpty()) {

			String[] rs = rList.split(RECORD_SEPARATOR);
			Resource resource = null;
			ResourceStatus rStatus;

			for(String rgParams : rs) {
				if ( !rgParams.isEmpty() && 
					(!rgParams.startsWith("===")) &&
					(!rgParams.startsWith("---")) && 
					(!rgParams.startsWith("Resource Name")) ) {
					String [] tokens = rgParams.trim().split("\\s+");

					// Rows with fewer than three tokens are ignored.
					if ( tokens.length >= 3 ) {
						// Only these name prefixes start a new resource, and the text after the
						// five-character prefix gives the host, pool or port value.
						if ( tokens[0].startsWith("pool_") || tokens[0].startsWith("host_") || tokens[0].startsWith("sys_") || tokens[0].startsWith("npiv_")) {
							resource = new Resource();
							resource.setResourceName(tokens[0]);

							if (tokens[0].startsWith("host_")) {
								// Double underscores become dots, so "host_a__b" gives hostname
								// "a.b".
								resource.setHostname(tokens[0].substring(5).replace("__", "."));
							} else if (tokens[0].startsWith("pool_")) {
								resource.setPoolName(tokens[0].substring(5));
							} else if (tokens[0].startsWith("npiv_")) {
								resource.setNpivPortWWN(tokens[0].substring(5));
							}

							rStatus = new ResourceStatus();
							rStatus.setState(tokens[2]);
							
							String status="";
							// Joins tokens from index 3 onward with single spaces into the status
							// text, which stays empty when there are only three tokens.
							for(int i=3;i<tokens.length;i++) {
								if (i == 3) {
									status=tokens[i];
								} else {
									status = status + " " + tokens[i];
								}
							}
							
							rStatus.setStatus(status);
							resource.addStatus(tokens[1], rStatus);
							resourceMap.put(resource.getResourceName(), resource);
						} else if ( resource != null ) {
							rStatus = new ResourceStatus();
							rStatus.setState(tokens[1]);

							String status="";
							for(int i=2;i<tokens.length;i++) {
								if (i == 2) {
									status=tokens[i];
								} else {
									status = status + " " + tokens[i];
								}
							}

							rStatus.setStatus(status);
							resource.addStatus(tokens[0], rStatus);
							// Clears the current resource, so only one continuation row per
							// resource is recorded and later rows are dropped until the next
							// prefixed name.
							resource = null;
						}
					}
				}
			}
		}

		//Then show all properties of all resources
		rList = executeCommand("getResourceShow");
		if ( rList != null && !rList.isEmpty()) {

			String[] rs = rList.split(RECORD_SEPARATOR);
			Resource resource = null;
			boolean extensionProperty = false;

			for(String rgParams : rs) {

				if ( !rgParams.isEmpty() &&
				     (!rgParams.startsWith("===")) ) {

					// Must match this exact text, trailing space included. Properties after it are
					// read as extension properties until the next "Resource:" line.
					if ( rgParams.equals("--- Standard and extension properties --- ") ) {
						extensionProperty = true;
					} else {

						String [] tokens = rgParams.trim().split("\\s+");

						// Only name/value pairs of exactly two tokens are read, so a value with
						// spaces is not picked up.
						if ( tokens.length == 2 ) {

							if (tokens[0].equals("Resource:")) {
								// A name missing from the status pass gives null here, so the
								// properties that follow are ignored.
								resource = resourceMap.get(tokens[1]);
								extensionProperty = false;
							} else if ( resource != null ) {
								if ( !extensionProperty ) {
									if ( tokens[0].equals("Type:")) {
										resource.setResourceType(tokens[1]);
									} else if ( tokens[0].equals("Group:")) {
										resource.setGroupName(tokens[1]);
									} else if ( tokens[0].equals("R_description:")) {
										// A literal "null" description is stored as an empty
										// string.
										if (tokens[1].equals("null")) {
											resource.setDescription("");
										} else {
											resource.setDescription(tokens[1]);	
										}
									}
								} else {
									if ( tokens[0].equals("Netmask:")) {
										resource.setNetmask(tokens[1]);
									} else if ( tokens[0].equals("Failover_mode:")) {
										resource.setFailoverMode(tokens[1]);
									} else if ( tokens[0].equals("ZpoolIds:")) {
										resource.setPoolId(tokens[1]);
									} else if ( tokens[0].equals("WWNN:")) {
										resource.setNpivNodeWWN(tokens[1]);
									}
								}
							}
						}
					}
				}
			}
		}

		return resourceMap;
	}

	public void createSystemResources() {
		executeCommand("createSystemResources");
	}

	/**
	 * Both nodes are passed as one comma-joined argument, such as "n1,n2".
	 */
	public void createResourceGroup(String groupName,String node1, String node2) {
		
		executeCommand("createResourceGroup " + groupName + " " + node1 + "," + node2);
	}

	public void switchResourceGroup(String groupName,String node) {
		executeCommand("switchResourceGroup " + groupName + " " + node,true);
	}

	public void failbackResourceGroups() {
		executeCommand("failbackResourceGroup +",true);
	}

	/**
	 * Makes one attempt with no retry. On a timeout it does not fail at once: it tries to enable
	 * the resource, and if that fails it removes the resource and reports the failure.
	 */
	public void addPoolResource(String resourceName, String groupName, String poolName, String poolId, String description) {
		try {

			executeCommand("addPoolResource " + resourceName
					+ " " + groupName + " "
					+ poolName + " "
					+ poolId + " "
					+ getValidString(description));
		} catch(ZebiException e) {
			logger.debug("unable to add pool resource with code {}:{}", e.getCode(),e.getMessage());
			// Any error other than a timeout becomes a user-facing ZebiException, and the original
			// is only logged.
			if( e.getZebiErrorCode() != ZebiErrorCode.EZEBI_REQUEST_TIMEOUT ) {
				logger.error("Unable to create HA resource for pool '{}'.",poolName,e);
				throw new ZebiException("Unable to add pool '" + poolName + "' to HA. Please import the pool later.");
			}

			try {
				enablePoolResource(resourceName);
			} catch (ZebiException enableEx) {
				// Removal is best effort; its failure is logged so that the enable error stays the
				// reported cause.
				try {
					removePoolResource(resourceName);
				} catch (Exception e1) {
					logger.error("Unable to remove the Pool resource for the pool " + poolName, e1);
				}
				throw new ZebiException("Unable to add pool '" + poolName + "' to HA. Please import the pool later.", enableEx);
			} 		
		}
	}

	private void enablePoolResource(String resourceName) {
		String crCommand = "enablePoolResource " + resourceName;
		executeCommand(crCommand,true);
	}

	public void removePoolResource(String resourceName) {
		String cmd = "removePoolResource " + resourceName;
		executeCommand(cmd,true);

	}

	/**
	 * Spring Security checks the listed access attributes on the caller before the method runs.
	 */
	@Secured({"method#ha#update","method#network/interface#update"}) 
	public void addLogicalHostnameResource(String resourceName, String groupName, 
	                                           String hostNames,
	                                           String localNode, String localIpmpGroup,
	                                           String peerNode, String peerIpmpGroup,
	                                           String description, String netmask, String failoverMode) {
		// Joins IPMP groups as group@node pairs, such as "ipmp0@n1,ipmp1@n2". The same string is
		// passed twice in the command.
		String ipmpGroups = localIpmpGroup + "@" + localNode + "," + peerIpmpGroup + "@" + peerNode;
		// A null failover mode defaults to HARD.
		failoverMode = (failoverMode == null ? "HARD" : failoverMode);
		String cmd = "addLogicalHostnameResource "
						+ resourceName + " "
						+ groupName + " "
						+ hostNames + " "
						+ ipmpGroups + " " 
						+ ipmpGroups + " "
						+ netmask + " "
						+ failoverMode;
		executeCommand(cmd);
	}

	public void removeLogicalHostnameResource(String resourceName, String groupName) {
		String cmd = "removeLogicalHostnameResource "
						+ resourceName + " "
						+ groupName;
		executeCommand(cmd);
	}
	
	public void updateLogicalHostnameResource(String resourceName, String failoverMode) {
		String cmd = "updateLogicalHostnameResource "
						+ resourceName + " "
						+ failoverMode;
		executeCommand(cmd,true);
	}

	/**
	 * A null or empty list sends no command. Otherwise the names are joined by single spaces, so
	 * [a, b] gives "a b".
	 */
	public void unMonitorLogicalHostnameResourceList(List<String> resourceNameList) {
		if ( resourceNameList == null || resourceNameList.isEmpty()) {
			return;
		}

	    StringBuilder stringBuilder = new StringBuilder();
	    boolean first = true;

	    for (String resourceName : resourceNameList ) {
		    if ( first ) {
			    stringBuilder.append(resourceName);
	            first = false;
		    } else {
	            stringBuilder.append(" ").append(resourceName);
		    }
	    }

		String cmd = "unMonitorLogicalHostnameResourceList "
				+ stringBuilder.toString();
		executeCommand(cmd,true);
	}
	
	/**
	 * Same joining rule as unMonitorLogicalHostnameResourceList; a null or empty list is a no-op.
	 */
	public void reMonitorLogicalHostnameResourceList(List<String> resourceNameList){
		if( resourceNameList== null || resourceNameList.isEmpty()){
			return;
		}
		
		StringBuilder stringBuilder = new StringBuilder("");
		boolean first = true;
		for (String resourceName : resourceNameList){
			if( first ){
				stringBuilder.append(resourceName);
				first = false;
			} else {
				stringBuilder.append(" ").append(resourceName);
			}
		}
		
		String cmd = "reMonitorLogicalHostnameResourceList "+ stringBuilder.toString();
		executeCommand(cmd, true);
	}
	
	public void resetResource(String resourceName, String groupName) {
		String cmd = "resetResource "
					+ resourceName + " "
					+ groupName;
		executeCommand(cmd,true);
	}

	public void onlineResourceGroup(String groupName) {
		executeCommand("onlineResourceGroup " + groupName,true);
	}

	public void offlineResourceGroup(String groupName) {
		executeCommand("offlineResourceGroup " + groupName,true);
	}
	
	public void restartResourceGroup(String groupName) {
		executeCommand("restartResourceGroup " + groupName,true);
	}

	public void updateSystemResource(String resourceName, String groupName) {
		String cmd = "updateSystemResource " 
						+ resourceName + " " 
						+ groupName;
		executeCommand(cmd,true);
	}

	/**
	 * Passes the data through a temp file when one can be written, and otherwise passes the data
	 * inline on the command line.
	 */
	public void updateDatabaseResource(String resourceName, String groupName, String data ){
		File tempFile = null;
		boolean tempFileOK = false;
		try {
			// createTempFile needs a prefix of at least three characters. A shorter resource name
			// throws, is caught below, and leads to the inline path.
			tempFile = File.createTempFile(resourceName, ".tmp");
			BufferedWriter out = new BufferedWriter(new FileWriter(tempFile));
			out.write(data);
			out.close();
			tempFileOK = true;
		} catch(Exception e){
			logger.error("Unable to create temp file for {}", resourceName);
		}

		if ( tempFileOK ) {
			try {
				executeCommand("updateDatabaseResourceByFile "
						+ resourceName + " "
						+ groupName + " "
						+ tempFile.getAbsolutePath(),true);
			} finally {
				// Deletes the temp file even when the command throws.
				tempFile.delete();
			}
		} else {
			executeCommand("updateDatabaseResource "
					+ resourceName + " "
					+ groupName + " "
					+ data,true);
		}
	}
	
	/**
	 * Groups pool names by resource group, using only resources that have a pool name, which the
	 * status pass sets only for "pool_" names. A pool already in a group's list is not added
	 * again.
	 */
	public Map<String, List<String>> getResourceGroupToPoolMap(){
		Map<String, List<String>> rgToPoolMap = new HashMap<String, List<String>>();
		HashMap<String,Resource> resourceMap = this.getResourceMap();
		for( Resource r : resourceMap.values() ){
			String poolname = r.getPoolName();
			if( StringUtil.isEmpty( poolname ) )
				continue;
			// The group comes from the property pass; if that pass gave none, the key is null,
			// which HashMap accepts.
			String rgName = r.getGroupName();
			if( rgToPoolMap.containsKey( rgName ) ){
				List<String> poolList = rgToPoolMap.get( rgName );
				if( !poolList.contains( poolname ) ){
					poolList.add( poolname );
				}
				
			} else {
				List<String> poolList = new ArrayList<String>();
				poolList.add( poolname );
				rgToPoolMap.put(rgName, poolList);
			}
		}
		return rgToPoolMap;
	}

	
	/**
	 * check if NVL is supported on the system
	 * @return whether NVL is supported on the system
	 */
	public boolean isNVLsupported() {
		// Runs through cmdExec directly, with no retry and no output parsing, and reads only the
		// exit status.
		cmdExec.executeCBCommandString("isNvlSupported ", SCRIPT_FILE);
		
		// An exit status of 1 means supported; any other status means not supported.
		return cmdExec.getExitStatus() == 1;
	}

	public void addNpivResource(String npivResourceName, String resourceGroupName, String npivPortWWN, String npivNodeWWN, String portList, String poolResourceName, String description) {
		String crCommand = "createNPIVPort "
							+ npivResourceName + " "
							+ resourceGroupName + " "
							+ npivPortWWN + " "
							+ npivNodeWWN + " "
							+ portList + " "
							+ poolResourceName + " "
							+ description;
		executeCommand(crCommand,true);
	}

	public void enableNpivResource(String resourceName) {
		String cmd = "enableNPIVPort " + resourceName;
		executeCommand(cmd,true);
	}	

	public void removeNpivResource(String resourceName) {
		String cmd = "deleteNPIVPort " + resourceName;
		executeCommand(cmd,true);
	}	

	public void modifyNPIVPort(String resourceName, String propName, String propValue) {
		// The script takes the property name and value before the resource name, which is the
		// reverse of the parameter order.
		String cmd = "modifyNPIVPort "
							+ propName + " "
							+ propValue + " "
							+ resourceName;
		executeCommand(cmd,true);
	}

	public void modifyNpivPortMembers(String resourceName, String portList, String description) {
		String cmd = "modifyNPIVPortMembers " 
							+ resourceName + " "
					        + portList + " " 
							+ description;
		executeCommand(cmd,true);
	}

	public void checkAndDisableNFSResource(String poolName) {
		//checkAndDisableNFSResource <poolResourceName> <poolName>
		String resourceName = "pool_" + poolName;
		String cmd = "checkAndDisableNFSResource "
				+ resourceName + " "
				+ poolName;
		executeCommand(cmd,true);
	}
	
	public void checkAndEnableNFSResource(String poolName) {
		//checkAndEnableNFSResource <poolResourceName> <poolName>
		String resourceName = "pool_" + poolName;
		String cmd = "checkAndEnableNFSResource "
				+ resourceName + " "
				+ poolName;
		executeCommand(cmd,true);
	}

}
