/*
 * Wraps a shell configuration script behind typed calls for hosts, IP interfaces, VLAN, physical,
 * aggregated and IPMP links, routes and the system host name. Each write method builds one command
 * string, a verb followed by records joined with '#', or with spaces for routes, and runs it
 * through the inherited executor. Each read method splits the script's output on the same
 * separators into DTOs. Static appliance settings, injected by Spring, drive isPrivateHAInterface,
 * which hides private interconnect, loopback and custom interconnect interfaces from most read
 * results. Batch writes return the script's error text on failure and "" on success.
 */
package com.selsario.skywalk.network.dao;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.network.dto.AggregatedLink;
import com.selsario.skywalk.network.dto.BaseLink;
import com.selsario.skywalk.network.dto.Host;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.dto.IpmpGroup;
import com.selsario.skywalk.network.dto.IpmpInterface;
import com.selsario.skywalk.network.dto.PhysicalLink;
import com.selsario.skywalk.network.dto.Route;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.network.dto.VlanLink;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring-managed bridge bound to the cbconfig.sh script; its appliance settings are static, so
 * every instance and the static helpers see the values from the last injection.
 */
@Component
public class NetworkCommandExecutorBridge extends BaseCommandExecutorBridge {

	/**
	 * Separates records in both command arguments and script output, so no record produced by a
	 * DTO may itself contain '#'.
	 */
	protected static final String RECORD_SEPARATOR = "#";

	/**
	 * Static fields written by instance setters, so the static helpers below need Spring to have
	 * injected a bean before they run.
	 */
	private static String customInterconnect;
	private static String applianceModel;
	private static String applianceRevision;

	/**
	 * Hands the script name to the base class, which every command in this bridge is run against.
	 */
	public NetworkCommandExecutorBridge() {
		super("cbconfig.sh");
	}

	/**
	 * Although set through an instance method, the value lands in a static field, so
	 * isPrivateHAInterface and getLinkInstanceSuffixId can use it without a bean.
	 */
	@Value("${appliance.interconnect}")
	public void setCustomInterconnect(String value) {
		this.customInterconnect = value;
	}

	@Value("${appliance.model}")
	public void setApplianceModel(String value) {
		this.applianceModel = value;
	}

	@Value("${appliance.revision}")
	public void setApplianceRevision(String value) {
		this.applianceRevision = value;
	}

	/**
	 * @return the parsed script output
	 */
	@Override
	public String executeCommand(String command) {
		// Runs the command through the base executor, then passes its raw output through
		// readScriptOutput, so every caller of this method gets the post-processed text.
		return readScriptOutput(super.executeCommand(command));
	}
	
	/**
	 * This API return the exit status of the script and result after executing given command
	 * @return Returns the exit status of the script
	 */
	public Pair<Integer, String> executeCommandWithoutException(String command){
		// Calls the executor directly rather than super.executeCommand, so the exit status can be
		// read and reported to the caller.
		String result = cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		// Read right after the call, because the status belongs to the most recent command run on
		// this executor.
		int code = cmdExec.getExitStatus();

		// On success the output is trimmed and its line breaks removed, and a null result becomes
		// "", so callers never receive null here.
		if (code == 0) { // success
			if (result != null) {
				result = result.trim();

				// remove the line break(s)
				result = removeLineTerminator(result);

				// The script prints this marker when it has nothing to report, and it is turned
				// into an empty string so callers can test with isEmpty().
				if (result.equals("[[EMPTY]]")) {
					result = "";
				}
			} else {
				result = "";
			}
		} else if (code == 1) { // error
			StringBuilder sb = new StringBuilder();
			// Splits on both \n and \r\n. A null result gives no lines, so the error text becomes
			// "".
			String[] lines = result != null ? result.split("\\r?\\n") : new String[0];
			for (String line : lines) {
				String prefix = "Error:";
				// Worked example: "Error: bad vlan\nInfo: x\nError: no link" yields " bad vlan"
				// and " no link", each followed by a line separator. Only the prefix is removed,
				// so the leading space stays.
				if (line.startsWith(prefix)) {
					line = line.substring(prefix.length());
					sb.append(line).append(System.lineSeparator());
				}
			}

			result = sb.toString();
		}
		
		// The caller gets the exit status as the first value and the processed text as the second.
		return new Pair<>(code, result);
	}
	
	/**
	 * This will clear the network configuration.
	 */
	public String clearNetworkConfiguration() {
		return executeCommand("clearNetworkConfiguration");
	}
	
	/**
	 * This will clear the network configuration based on which networking object is deleted.
	 * 	<ul>
	 *  <li>IP Interfaces (ifconfig)</li>
	 * 	<li>VLAN Links</li>
	 *  <li>Aggregated Links (LACP)</li>
	 *  </ul>
	 * @return the collected error output, empty if all removals succeeded
	 */
	public String clearNetworkConfiguration(List<IPInterface> ipListToRemove,
			List<VlanLink> vlanLinkToRemove, List<AggregatedLink> aggrLinkToRemove) {
		// Removes IP interfaces first, then VLAN links, then aggregated links, with one script
		// call per non-empty list. A failure in one batch is recorded and does not stop the later
		// batches.
		StringBuilder resultBuilder=new StringBuilder();
		if(ipListToRemove.size() > 0) {
			StringBuffer command=new StringBuffer("removeIPInterfaceList ");
			for(IPInterface ipInterface: ipListToRemove) {
				// Each record is ended by '#', so the command always carries a trailing separator,
				// for example "removeIPInterfaceList a#b#".
				command.append(ipInterface.toRemoveParams()).append(RECORD_SEPARATOR);
			}			
			logger.info(command.toString());
			Pair<Integer, String> exitCodeToResult = executeCommandWithoutException(command.toString());
			// Only a non-zero exit adds text to the result, so an empty return means every batch
			// that ran succeeded.
			if (!exitCodeToResult.getFirst().equals(0)) {
				String result = exitCodeToResult.getSecond();
				
				resultBuilder.append("Error(s) occurred while removing IP interfaces: ").append(System.lineSeparator()).append(result).append(System.lineSeparator());	
			}
		}
		
		if (vlanLinkToRemove.size() > 0) {
			StringBuffer command = new StringBuffer("removeVlanLinkList ");
			for (VlanLink link : vlanLinkToRemove) {
				// VLAN links are removed by name alone, while IP interfaces use their full removal
				// parameters.
				command.append(link.getLinkName()).append(RECORD_SEPARATOR);
			}
			logger.info(command.toString());
			Pair<Integer, String> exitCodeToResult = executeCommandWithoutException(command.toString());
			if (!exitCodeToResult.getFirst().equals(0)) {
				String result = exitCodeToResult.getSecond();

				resultBuilder.append("Error(s) occurred while removing Vlan Links: ").append(System.lineSeparator()).append(result).append(System.lineSeparator());
			}
		}
		
		if (aggrLinkToRemove.size() > 0) {
			StringBuffer command = new StringBuffer("removeAggregatedLinkList ");
			for (AggregatedLink link : aggrLinkToRemove) {
				// Aggregated links are likewise identified only by name.
				command.append(link.getLinkName()).append(RECORD_SEPARATOR);
			}
			logger.info(command.toString());
			Pair<Integer, String> exitCodeToResult = executeCommandWithoutException(command.toString());
			if (!exitCodeToResult.getFirst().equals(0)) {
				String result = exitCodeToResult.getSecond();

				resultBuilder.append("Error(s) occurred while removing Aggregated Links: ").append(System.lineSeparator()).append(result).append(System.lineSeparator());
			}
		}
		return resultBuilder.toString();
	}	

	public List<Host> getHostList() {
		// Despite its name this is a list, and the order of the script's entries is kept.
		List<Host> hostMap = new ArrayList<Host>();

		String hostList = executeCommand("getHostList");
		if (hostList != null && !hostList.isEmpty()) {

			// Host entries are separated by ':' rather than RECORD_SEPARATOR. Empty entries and
			// entries starting with '#' are skipped.
			String[] hosts = hostList.split(":");
			for (String hostParams : hosts) {
				if(!hostParams.isEmpty() && !hostParams.startsWith("#")){
					Host host = new Host(hostParams);
					hostMap.add(host);
				}
			}
		}

		return hostMap;
	}

	public String setHostList(List<Host> list) {
		// An empty list sends nothing to the script. Whatever happens, the method returns "".
		if (list.size() > 0) {
			StringBuffer data = new StringBuffer();
			for (Host host : list) {
				String params = host.toParams();
				if (params != null && !params.isEmpty()) {
					
					// skip hosts without an IP address
					if (StringUtil.isEmpty(host.getIpAddress())) {
						logger.error("Skip adding '{}' to /etc/hosts", params);
					} else {
						// Entries are joined with ':', matching the format that getHostList reads
						// back.
						data.append(params).append(":");
					}
				}
			}
			logger.info("setHostList " + data.toString());
			
			File tempFile = null;
			boolean tempFileOK = false;

			BufferedWriter out = null;
			try {
                // The data is written to a temporary file, and the script is given only the file's
                // path.
                tempFile = File.createTempFile("hosts", ".tmp");
                out = new BufferedWriter(new FileWriter(tempFile));
                // tempFileOK becomes true only after the write call returns. Any exception leaves
                // it false, and the inline fallback below is used.
                out.write(data.toString());
                tempFileOK = true;
            } catch (Exception e2) {
                logger.error("Unable to create temp file for hosts");
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e2) {
                }
            }
			
			if (tempFileOK) {
				executeCommand("setHostListByFile " + tempFile.getAbsolutePath());
			} else {
				// Fallback used when the temporary file cannot be written: the same ':'-joined
				// data is passed inline on the command line.
				executeCommand("setHostList " + data.toString());
			}
			// The temporary file is deleted after the script has run, whichever branch was taken.
			if ( tempFile != null ) {
				tempFile.delete();
			}
		}
		return "";
	}
	
	public String addPeerHost(String name, String ip) {
		// Builds "addPeerHost <name> <ip>", so neither value may contain a space without shifting
		// the arguments.
		StringBuffer command = new StringBuffer("addPeerHost ");
		command.append(name);
		command.append(" ");
		command.append(ip);
		logger.info(command.toString());
		return executeCommand(command.toString());
	}
	
	public String removePeerHost(String name) {
		StringBuffer command = new StringBuffer("removePeerHost ");
		command.append(name);
		logger.info(command.toString());
		return executeCommand(command.toString());
	}

	public HashMap<String, IPInterface> getIPInterfaceMap() {
		// Keyed by ifconfig name. If two records share a name, the later one replaces the earlier.
		// Unlike the filtered list below, private interfaces are included.
		HashMap<String, IPInterface> ipMap = new HashMap<String, IPInterface>();

		String ipInterfaceList = executeCommand("getIPInterfaceList");
		if (ipInterfaceList != null && !ipInterfaceList.isEmpty()) {

			String[] ipInterfaces = ipInterfaceList.split(RECORD_SEPARATOR);
			for (String ipParams : ipInterfaces) {
				IPInterface ipInterface = new IPInterface(ipParams);
				ipMap.put(ipInterface.getIfconfigName(), ipInterface);
			}
		}
		return ipMap;
	}
	
	public List<IPInterface> getFilteredIPInterfaceList() {
		List<IPInterface> ipList = new ArrayList<IPInterface>();

		String ipInterfaceList = executeCommand("getIPInterfaceList");
		if (ipInterfaceList != null && !ipInterfaceList.isEmpty()) {

			String[] ipInterfaces = ipInterfaceList.split(RECORD_SEPARATOR);
			for (String ipParams : ipInterfaces) {
				IPInterface ipInterface = new IPInterface(ipParams);
				if(ipInterface.getIpAddress() != null && !ipInterface.getIpAddress().trim().equals("") && !ipInterface.getIpAddress().equals("127.0.0.1")){
					boolean privateInterface = isPrivateHAInterface(ipInterface.getIfconfigName());
					if(!privateInterface){
						ipList.add(ipInterface);						
					}
				}
			}
		}
		return ipList;
	}

	public static boolean isDisplayedInterconnectLink(String linkName){
		// The name is lower-cased, so for example "I40E3" on a revision starting with "E" returns
		// true. On any other revision the result is false.
		linkName = linkName.toLowerCase();
		if(applianceRevision.startsWith("E") && (linkName.equals("i40e1") || linkName.equals("i40e3"))){
			return true;
		}
		return false;
	}
	
	public static String getLinkInstanceSuffixId(String linkName){
		linkName = linkName.toLowerCase();
		// The custom prefix is the configured interconnect name minus its last character, so a
		// value such as "vnic3" gives the prefix "vnic". A value of one character or less, or a
		// blank one, disables the custom branch.
		boolean customValid = !StringUtil.isWhite(customInterconnect) && customInterconnect.length()>1;
		String customPrefix = "";
		if(customValid){
			customPrefix=customInterconnect.substring(0, customInterconnect.length()-1);
		}
		// Returns the text after the first matching driver prefix, for example "ixgbe12" gives
		// "12". Prefixes are tried in this order, and "lo" is checked before the custom prefix. A
		// name equal to a bare prefix, such as "igb", leaves split with one element, and index 1
		// throws ArrayIndexOutOfBoundsException.
		if(linkName.startsWith("igb")){
			return linkName.split("igb")[1];
		} else if(linkName.startsWith("ixgbe")){
			return linkName.split("ixgbe")[1];
		} else if(linkName.startsWith("cxgbe")){
			return linkName.split("cxgbe")[1];
		} else if(linkName.startsWith("i40e")){
			return linkName.split("i40e")[1];
		} else if(linkName.startsWith("qede")){
			return linkName.split("qede")[1];		
		} else if(linkName.startsWith("entb")){
			return linkName.split("entb")[1];
		} else if(linkName.startsWith("haprivnet")){
			return linkName.split("haprivnet")[1];
		} else if(linkName.startsWith("clprivnet")){
			return linkName.split("clprivnet")[1];
		} else if(linkName.startsWith("lo")){
			return linkName.split("lo")[1];
		} else if(customValid && linkName.startsWith(customPrefix)){
			return linkName.split(customPrefix)[1];
		}
		// Names that match no known prefix have no suffix.
		return "";
	}
	

	/**
	 * Tells whether the interface is reserved as a private (HA interconnect,
	 * loopback or custom interconnect) interface for the current appliance.
	 */
	public static boolean isPrivateHAInterface(String ifConfigName) {
		// A null name is never private. Otherwise the match is case-insensitive, because the name
		// is lower-cased first.
		if (ifConfigName != null) {
			ifConfigName = ifConfigName.toLowerCase();
			// The revision is checked before the model, so the model branches only apply when the
			// revision starts with none of D, C, E or F. For example, revision "E1" marks "i40e1"
			// private whatever the model.
			if (applianceRevision.startsWith("D")) {
				if (ifConfigName.startsWith("entb")
						|| ifConfigName.equals("i40e2") || ifConfigName.equals("i40e3"))
				{
					return true;
				}
			} else if (applianceRevision.startsWith("C")) {
				if (ifConfigName.startsWith("entb")
						|| ifConfigName.equals("igb0")) {
					return true;
				}
			} else if (applianceRevision.startsWith("E")) {
				if (ifConfigName.startsWith("entb")
						|| ifConfigName.equals("i40e1")
						|| ifConfigName.equals("i40e3"))
				{
					return true;
				}
			} else if (applianceRevision.startsWith("F")) {
				if (ifConfigName.startsWith("entb")
						|| ifConfigName.equals("igb0")) {
					return true;
				}
			} else if (applianceModel.startsWith("HA")) {
				// For models starting with "HA", revision A reserves the two ixgbe ports, while
				// every other revision reserves only entb links.
				if (applianceRevision.startsWith("A")) {
					if (ifConfigName.equals("ixgbe0")
							|| ifConfigName.equals("ixgbe1")) {
						return true;
					}
				} else {
					if (ifConfigName.startsWith("entb")) {
						return true;
					}
				}
			} else if (applianceModel.startsWith("T")) {
				if (ifConfigName.startsWith("entb")) {
					return true;
				}
			}

			// common to all revisions and models:
			if (ifConfigName.startsWith("haprivnet")
					|| ifConfigName.startsWith("clprivnet")
					|| ifConfigName.equals("lo0")
					|| ifConfigName.equals(customInterconnect)) {
				return true;
			}
		}
		return false;
	}

	// add/update IPs on IP interfaces
	public String setIPInterfaceList(List<IPInterface> list) {

		// An empty list sends nothing and returns "".
		if (list.size() > 0) {
			StringBuffer command = new StringBuffer("setIPInterfaceList ");
			for (IPInterface ipInterface : list) {
				String params = ipInterface.toIfconfigParams();
				// Interfaces whose ifconfig parameters are null are skipped instead of sending an
				// empty record.
				if (params == null) {
					continue;
				}

				command.append(params).append(RECORD_SEPARATOR);
			}
			
			String commandString = command.toString();
			logger.info(commandString);

			// If every interface was skipped, the command is just the verb, so the script is not
			// called.
			if (!commandString.equals("setIPInterfaceList ")) {
				Pair<Integer, String> exitCodeToResult = executeCommandWithoutException(commandString);
				if (!exitCodeToResult.getFirst().equals(0)) {
					// On failure, the processed error text from executeCommandWithoutException is
					// returned, and a non-empty result signals the error to the caller.
					return exitCodeToResult.getSecond();						
				}
			}
		}
		return "";
	}
	
	/**
	 * This will plumb the given physical links.
	 */
	public String plumbPhysicalLinks(List<String> list) {

		if (list.size() > 0) {
			// Links are given by name, each followed by '#'. The script's output is returned as-is
			// through executeCommand, not as an exit-code pair.
			StringBuffer command = new StringBuffer("plumbPhysicalLinks ");
			for (String linkName : list) {
				command.append(linkName).append(RECORD_SEPARATOR);
			}
			String commandString = command.toString();
			logger.info(commandString);
			return executeCommand(commandString);
		}
		return "";
	}

	public HashMap<String, VlanLink> getVlanLinkMap() {
		HashMap<String, VlanLink> vlanMap = new HashMap<String, VlanLink>();

		String vlanLinkList = executeCommand("getVlanLinkList");
		if (vlanLinkList != null && !vlanLinkList.isEmpty()) {

			String[] vlanLinks = vlanLinkList.split(RECORD_SEPARATOR);
			for (String vlanParams : vlanLinks) {
				VlanLink vlanLink = new VlanLink(vlanParams);
				// Private HA VLAN links are dropped, so they never appear in the returned map.
				if (!isPrivateHAInterface(vlanLink.getLinkName())) {
					vlanMap.put(vlanLink.getLinkName(), vlanLink);	
				}
			}
		}

		return vlanMap;
	}

	public String setVlanLinkList(List<VlanLink> list) {

		if (list.size() > 0) {
			StringBuffer command = new StringBuffer("setVlanLinkList ");
			for (VlanLink link : list) {
				// Each VLAN record is ended by '#'. An empty list sends nothing and returns "".
				command.append(link.toVlanParams()).append(RECORD_SEPARATOR);
			}

			logger.info(command.toString());
			
			Pair<Integer, String> exitCodeToResult = executeCommandWithoutException(command.toString());
			if (!exitCodeToResult.getFirst().equals(0)) {
				return exitCodeToResult.getSecond();						
			}
		}
		return "";
	}

	public HashMap<String, PhysicalLink> getPhysicalLinkMap(
			HashMap<String, PhysicalLink> interconnectLinks) {

		// Private links are set aside into the caller's interconnectLinks map and flagged as
		// private interconnects. Every other link goes into the returned map.
		HashMap<String, PhysicalLink> physMap = new HashMap<String, PhysicalLink>();

		String physLinkList = executeCommand("getPhysicalLinkList");
		if (physLinkList != null && !physLinkList.isEmpty()) {

			String[] physLinks = physLinkList.split(RECORD_SEPARATOR);
			for (String physParams : physLinks) {
				PhysicalLink physLink = new PhysicalLink(physParams);
				if (isPrivateHAInterface(physLink.getLinkName())) {
					// When the caller passes null, private links are dropped rather than
					// collected. The caller's map is added to, not cleared first.
					if (null != interconnectLinks) {
						physLink.setPrivateInterconnect(true);
						interconnectLinks.put(physLink.getLinkName(), physLink);	
					}
				} else {
					physMap.put(physLink.getLinkName(), physLink);
				}
			}
		}

		logger.trace("getPhysLinks.size:{}", physMap.size());
		if (null != interconnectLinks) {
			logger.trace("getPhysLinks.interconnects.size:{}",
					interconnectLinks.size());
		}

		return physMap;
	}

	public List<PhysicalLink> getPhysicalLinkList() {
		List<PhysicalLink> physList = new ArrayList<PhysicalLink>();
		String physLinkList = executeCommand("getPhysicalLinkList");
		if (physLinkList != null && !physLinkList.isEmpty()) {
			String[] physLinks = physLinkList.split(RECORD_SEPARATOR);
			for (String physParams : physLinks) {
				PhysicalLink physLink = new PhysicalLink(physParams);
				// Same source as getPhysicalLinkMap, but private links are simply left out and the
				// script's order is kept.
				if (!isPrivateHAInterface(physLink.getLinkName())) {
					physList.add(physLink);
				}
			}
		}
		return physList;

	}

	/**
	 * Unfiltered variant that includes private and interconnect links.
	 */
	public List<PhysicalLink> getPhysicalLinkListAll() {
		List<PhysicalLink> physList = new ArrayList<PhysicalLink>();
		String physLinkList = executeCommand("getPhysicalLinkList");
		if (physLinkList != null && !physLinkList.isEmpty()) {
			String[] physLinks = physLinkList.split(RECORD_SEPARATOR);
			for (String physParams : physLinks) {
				PhysicalLink physLink = new PhysicalLink(physParams);
				physList.add(physLink);
			}
		}
		return physList;
	}

	public String setPhysicalLinkList(List<PhysicalLink> list) {
		if (list.size() > 0) {
			StringBuffer command = new StringBuffer("setPhysicalLinkList ");
			for (PhysicalLink link : list) {
				// One record per link, ended by '#'. The error text is returned only on a non-zero
				// exit.
				command.append(link.toPhysParams()).append(RECORD_SEPARATOR);
			}

			logger.info(command.toString());
			
			Pair<Integer, String> exitCodeToResult = executeCommandWithoutException(command.toString());
			if (!exitCodeToResult.getFirst().equals(0)) {
				return exitCodeToResult.getSecond();						
			}
		}
		return "";
	}

	public HashMap<String, AggregatedLink> getAggregatedLinkMap() {
		// Aggregated links are not filtered for private names, and duplicates by link name keep
		// the last record.
		HashMap<String, AggregatedLink> aggrMap = new HashMap<String, AggregatedLink>();

		String aggrLinkList = executeCommand("getAggregatedLinkList");
		if (aggrLinkList != null && !aggrLinkList.isEmpty()) {

			String[] aggrLinks = aggrLinkList.split(RECORD_SEPARATOR);
			for (String aggrParams : aggrLinks) {
				AggregatedLink aggrLink = new AggregatedLink(aggrParams);
				aggrMap.put(aggrLink.getLinkName(), aggrLink);
			}
		}

		return aggrMap;
	}

	public String setAggregatedLinkList(List<AggregatedLink> list) {

		if (list.size() > 0) {
			StringBuffer command = new StringBuffer("setAggregatedLinkList ");
			for (AggregatedLink link : list) {
				// An empty list skips the script and returns "".
				command.append(link.toAggrParams()).append(RECORD_SEPARATOR);
			}

			logger.info(command.toString());
			
			Pair<Integer, String> exitCodeToResult = executeCommandWithoutException(command.toString());
			if (!exitCodeToResult.getFirst().equals(0)) {
				return exitCodeToResult.getSecond();						
			}
		}
		return "";
	}

	public HashMap<String, BaseLink> getBaseLinkMap() {
		// Base links are returned unfiltered and keyed by link name.
		HashMap<String, BaseLink> baseMap = new HashMap<String, BaseLink>();

		String baseLinkList = executeCommand("getBaseLinkList");
		if (baseLinkList != null && !baseLinkList.isEmpty()) {

			String[] baseLinks = baseLinkList.split(RECORD_SEPARATOR);
			for (String baseParams : baseLinks) {
				BaseLink baseLink = new BaseLink(baseParams);
				baseMap.put(baseLink.getLinkName(), baseLink);
			}
		}

		return baseMap;
	}
	
	public HashMap<String, IpmpInterface> getIpmpInterfaceMap() {
		// IPMP interfaces are keyed by link name. A later record with the same name overwrites an
		// earlier one.
		HashMap<String, IpmpInterface> ipmpInterfaceMap = new HashMap<String, IpmpInterface>();

		String ipmpList = executeCommand("getIpmpInterfaceList");
		if (ipmpList != null && !ipmpList.isEmpty()) {

			String[] ipmpLinks = ipmpList.split(RECORD_SEPARATOR);
			for (String ipmpParams : ipmpLinks) {
				IpmpInterface ipmpInterface = new IpmpInterface(ipmpParams);
				ipmpInterfaceMap.put(ipmpInterface.getLinkName(), ipmpInterface);
			}
		}

		return ipmpInterfaceMap;
	}
	
	public HashMap<String, IpmpGroup> getIpmpGroupMap() {
		// Same script query as getIpmpGroupList, but keyed by group link name, with each group's
		// IP interface left as parsed.
		HashMap<String, IpmpGroup> ipmpGroupMap = new HashMap<String, IpmpGroup>();

		String ipmpList = executeCommand("getIpmpGroupList");
		if (ipmpList != null && !ipmpList.isEmpty()) {

			String[] ipmpLinks = ipmpList.split(RECORD_SEPARATOR);
			for (String ipmpParams : ipmpLinks) {
				IpmpGroup ipmpGroup = new IpmpGroup(ipmpParams);
				ipmpGroupMap.put(ipmpGroup.getLinkName(), ipmpGroup);
			}
		}

		return ipmpGroupMap;
	}

	public List<IpmpGroup> getIpmpGroupList() {

		List<IpmpGroup> ipmpList = new ArrayList<IpmpGroup>();

		String ipmps = executeCommand("getIpmpGroupList");
		if (ipmps != null && !ipmps.isEmpty()) {

			String[] ipmpLinks = ipmps.split(RECORD_SEPARATOR);
			for (String ipmpParams : ipmpLinks) {
				IpmpGroup ipmpGroup = new IpmpGroup(ipmpParams);
				// set a null ip interface
				ipmpGroup.setIpInterface(null);
				ipmpList.add(ipmpGroup);
			}
		}
		return ipmpList;
	}

	public String setIpmpGroupList(List<IpmpGroup> list) {
		if (list.size() > 0) {
			// Sent through executeCommand, so the script's processed output is returned instead of
			// an exit-code pair.
			StringBuffer command = new StringBuffer("setIpmpGroupList ");
			for (IpmpGroup link : list) {
				command.append(link.toGroupParams()).append(RECORD_SEPARATOR);
			}

			logger.info(command.toString());
			return executeCommand(command.toString());
		}
		return "";
	}

	public String resetPermRoutes(List<Route> list) {
		// Routes are space-separated, so an empty list still calls the script with
		// "resetPermRoutes " and no routes.
		StringBuffer routes = new StringBuffer();
		for (Route route : list) {
			String r= route.toRouteParams();
			routes.append(r).append(" ");
		}
		String command = "resetPermRoutes " + routes.toString();
		logger.info(command);
		return executeCommand(command);
	}
	
	public String setPermRoutes(List<Route> listToRemove, List<Route> listToAdd) {
		// If both lists are null or empty, nothing is sent and "" is returned. A single null list
		// is treated as empty.
		if((listToRemove == null || listToRemove.size()==0) && (listToAdd == null || listToAdd.size()==0) ){
			return "";
		}
		StringBuffer routes = new StringBuffer();
		if(listToRemove != null) {
			for (Route route : listToRemove) {
				String r= route.toRouteParams();
				routes.append(r).append(" ");	
			}
		}
		
		StringBuffer routes2=new StringBuffer();
		if(listToAdd != null) {
			for (Route route : listToAdd) {
				String r= route.toRouteParams();
				routes2.append(r).append(" ");
			}
		}
		// routes to remove and routes to add are separated by '#'
		String command = "setPermRoutes " + routes.toString() + "#" + routes2.toString();
		logger.info(command);
		
		return executeCommand(command);
	}

	public List<Route> getPermRoutes() {
		String routes = executeCommand("getPermRoutes");
		List<Route> list = new ArrayList<Route>();
		routes = readScriptOutput(routes);
		if (!routes.isEmpty()) {
			// Routes are split on single spaces, the same separator that the set methods use, so a
			// route's parameters must not contain a space.
			String[] routeStrings = routes.split(" ");
			for (String routeString:routeStrings) {
				Route route = new Route(routeString);
				list.add(route);
			}
		}		
		return list;
	}
	
	public String setSystemHost(SystemHost host) {
		// The host name and domain are passed as two space-separated arguments, matching what
		// getSystemHost splits back apart.
		String command = "setSystemFQDN " + host.getHostName() + " " + host.getDomainName();
		logger.info(command);
		return executeCommand(command);
	}
	
	public String setSystemAddress(SystemHost host) {
		// The netmask goes through IPInterface.mask2cidr before being sent, so the script receives
		// the link, the address and that converted value.
		String command = "setSystemAddress " + host.getIpLink() +
				" " + host.getIpAddress() + " " + IPInterface.mask2cidr(host.getNetmask());
		logger.info(command);
		return executeCommand(command);
	}

	public SystemHost getSystemHost(){
		String values = executeCommand("getSystemFQDN");
		// Exactly two space-separated tokens give a host name and a domain, for example "a b"
		// gives host "a" and domain "b". Any other output becomes the host name with an empty
		// domain.
		String [] valueArray = values.split(" ");
		if( valueArray.length == 2 ){
			return new SystemHost(valueArray[0], valueArray[1]);
		} else {
			return new SystemHost(values, "");
		}
	}
	
	/**
	 * Returns the management physical interface for the appliance revision.
	 */
	public static String getManagementPhysicalInterface() {
		// Only the revision prefix is consulted: D or E, then F, then C. Any other revision,
		// including an empty one, falls back to "igb0".
		if (applianceRevision.startsWith("D")
				|| applianceRevision.startsWith("E")) {
			return "i40e0";
		} else if (applianceRevision.startsWith("F")) {
			return "bnxt0";
		} else if (applianceRevision.startsWith("C")) {
			return "ixgbe0";
		} else {
			return "igb0";
		}
	}

	/**
	 * This will return the max speed supported by the link
	 */
	public int getMaxCapLinkSpeed(String linkName) {
		String command = "getMaxCapLinkSpeed " + linkName;
		String maxCapLinkSpeed = executeCommand(command);
		// The script must print a bare integer. Empty or non-numeric output makes Integer.parseInt
		// throw NumberFormatException.
		return Integer.parseInt(maxCapLinkSpeed);
	}
	
	public String getNpivWWN(String rgName) {
		// rgName is appended as the single argument, and the script's processed output is returned
		// unchanged.
		String command = "generateNpivNodeWWN " + rgName;
		return executeCommand(command);
	}

}
