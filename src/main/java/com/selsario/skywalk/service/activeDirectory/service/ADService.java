/*
 * Joins this system, or both nodes of a cluster, to an Active Directory domain or a workgroup, and
 * stores the resulting settings on the system share pool's ZFS dataset. saveAD runs the
 * adclient.sh script through the command executor, writes the settings as one '#'-separated user
 * property, and sets a default autohome ACL. getCurrentActiveDirectoryConfig and isCIFSConfigured
 * read that property back, and unJoinAD clears it. saveActiveDirectoryConfig sends join requests
 * to every node through HAService in parallel and unjoins all of them if any join fails. The OU is
 * converted between the UI's comma-separated form and the stored semicolon-separated form by
 * parseOUFromUI and parseOUFromBackend.
 */
package com.selsario.skywalk.service.activeDirectory.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.UserAccountEventData;
import com.selsario.skywalk.project.dto.AutohomeACL;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.cifsAutoHome.service.AutoHomeService;
import com.selsario.skywalk.service.kerberosAccess.service.KerberosAccessService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.smb.LibSMB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("activeDirectoryService")
@RemotingDestination
public class ADService extends BaseZFSService {
	
	/**
	 * Maps adclient.sh exit statuses to messages for the user. It is filled once by the static
	 * block and read by saveAD only for non-zero statuses; a status missing here is reported as
	 * "Unknown error".
	 */
	private static final HashMap<Integer,String> errorMessageMapAD = new HashMap<Integer, String>();
	
	/**
	 * Join log read by getActiveDirectoryErrorDetails; lines that contain RESULT_STRING carry the
	 * summary messages.
	 */
	private static final String AD_JOIN_ERROR_DTRACE_LOG_FILE = "/var/log/selsario/adjoin.log";

	/**
	 * Marker inside a log line; the text after its first occurrence is treated as a result
	 * message.
	 */
	private static final String RESULT_STRING = "@RESULT@";
	/**
	 * Pool opened through libzfs to store and read the AD configuration user property.
	 */
	@Value("${system.share.pool}")
	private String systemSharePool;

	@Autowired
	private AutoHomeService ahService;

	@Autowired
	private HAService haservice;
	
	@Autowired
	private SystemInfoService systemInfoService;
	
	@Autowired
	private ClusterService clusterService;
	
	@Autowired 
	private AuthenticationService authenticationService;
	
	@Autowired
	private EventCreatorIF eventCreatorIF;
	
	@Autowired
	private KerberosAccessService kerberosAccessService;
	
	@Autowired
	private LibSMB libSMB;
	
	@Logging
	private Logger logger;
	
	@Autowired
	private CommandExecutor commandExecutor;

	/**
	 * Wall-clock time of the previous saveAD call in milliseconds, with -1 meaning none yet; it is
	 * static, so every instance shares it.
	 */
	private static long lastConfigMillis = -1;


	
	static{	

		errorMessageMapAD.put(-1,"Internal error: The adclient.sh script could not be run.");
		errorMessageMapAD.put(1,"Unknown error.");
		errorMessageMapAD.put(2,"Unknown error.");
		errorMessageMapAD.put(3,"Login failure, please check the password for correctness.");//login failure
		errorMessageMapAD.put(4,"Unsuccessful, LDAP/Kerberos operation failure.");//ldap
		errorMessageMapAD.put(5,"Internal error, check smb/server smf or log file");
		errorMessageMapAD.put(6,"Unable to find/connect to DC.");//no-domain-server
		errorMessageMapAD.put(7,"LDAP configuration error.");//ldap-config-error
		errorMessageMapAD.put(8, "Error: Workgroup name cannot exceed 15 characters.");
		errorMessageMapAD.put(9, "Unknown error while joining workgroup");
		errorMessageMapAD.put(10, "LDAP/NETR-RPC connection failure");
		errorMessageMapAD.put(11, "Machine-password generation failure");
		errorMessageMapAD.put(12, "Failed to get DC-level");
		errorMessageMapAD.put(13, "Duplicate computer account");
		errorMessageMapAD.put(14, "Failed to update computer-account's OU");
		errorMessageMapAD.put(15, "Unexpected computer-account lookup error");
		errorMessageMapAD.put(16, "Kerberos operation failure");
		errorMessageMapAD.put(17, "Failed to update computer-account attributes");
		errorMessageMapAD.put(100,"Time out.");
	}
	
	
	@RemotingInclude
	@Secured("method#data_service/cifs#read")
	public String getActiveDirectoryErrorDetails() {

		File f = new File(AD_JOIN_ERROR_DTRACE_LOG_FILE);
		StringBuilder fileContents = new StringBuilder();
		StringBuilder importantMessages = new StringBuilder();
		HashSet<String> importantMessagesHashSet = new HashSet<>();
	
		try
		(
			BufferedReader br = new BufferedReader(new FileReader(f));

		)
		{
			String readLine = "";
			while ((readLine = br.readLine()) != null)
			{
				if(readLine.contains(RESULT_STRING))
				{
					// Only the segment after the first marker is used; text after a second marker
					// on the same line is dropped.
					String[] split = readLine.split(RESULT_STRING);
					if(split.length > 1)
					{
						String result = split[1];
						// The set suppresses repeated results, while the builder keeps them in the
						// order they first appeared.
						if(StringUtil.isWhite(result) || importantMessagesHashSet.contains(result))
						{
							//do nothing
						}
						else
						{
							importantMessages.append("<b>").append(result).append("</b><br/>");
							importantMessagesHashSet.add(result);
						}
					}
					// The marker is stripped and the line trimmed, so the detail line keeps the
					// result text without the marker.
					readLine = readLine.replace(RESULT_STRING,"").trim();
				}
				fileContents.append(readLine).append("<br/>");
			}
		}
		catch(Exception e)
		{
			logger.error("Exception in reading ad join dtrace log file",e);
			// A missing or unreadable file leaves RESULT empty; DETAILS keeps any lines read
			// before the failure, followed by "No details found".
			fileContents.append("No details found");
		}
		
		String impMessages = "RESULT:<br/>" + importantMessages.toString() + "<br/><br/>DETAILS:<br/>";
		impMessages += fileContents.toString();
		return impMessages; 
	}
	
	
	/**
	 * Joins this node and persists the configuration. It returns "success" or "successwg" on
	 * success, or an error string (never an exception) naming the first step that failed: the
	 * script, the ZFS property or the autohome ACL. saveActiveDirectoryConfig accepts exactly
	 * these two strings as success. The join mode must be non-null.
	 */
	@Secured({"method#data_service/cifs#update_property","method#ha#update"})
	public String saveAD(ActiveDirectory ad) {

		// A blank OU becomes CN=Computers; parseOUFromUI reduces it to "Computers" and
		// parseOUFromBackend restores CN=Computers.
		if(StringUtil.isWhite(ad.getOu()))
		{
			ad.setOu("CN=Computers");
		}
		logger.debug("Inside saveADConfig()");
		logger.debug("{} {} {} {} {}",ad.getAdminName(),ad.getDomainName(),ad.getKdcPasswdServer(),
				ad.getKdcServer(),ad.getLmAuthLevel());

		//Sleep for 10 seconds if AD configuration is changed
		// within 15 seconds from last configuration change.
		// For this add current time millis to a global variable.
		try {
			long curTimeMillis = System.currentTimeMillis();
			
			// Example: the previous save at 100000 ms and this one at 110000 ms differ by 10000,
			// which is below 15000, so this call waits 10 s. The recorded time is the one read
			// before the wait.
			if(lastConfigMillis != -1 && curTimeMillis - lastConfigMillis < 15*1000L) {
				logger.debug("Sleeping for 10 seconds as configuration has been changed too quickly.");
				Thread.sleep(10*1000L);	
			}
			
			lastConfigMillis = curTimeMillis;
		} 
		catch(Exception e){
			
		}
		// Receives a copy of the command in which prepareADCommand masks the password; it is
		// passed to the executor alongside the real command.
		StringBuffer log=new StringBuffer();
		String command=null;
		if(ad.getJoinMode().equals("WORKGROUP")) {
			command = prepareADWorkgroupCommand(log, ad);
		}
		else {
			
			//remove spaces from the kdc server name and use it as the
			//kdc password server too.
			ad.setKdcServer(ad.getKdcServer().replaceAll(" ", ""));
			ad.setKdcPasswdServer(ad.getKdcServer());
			
			command = prepareADCommand(log, ad);
		}
		
		try {
			
			//execute command.
			int exitStatus = commandExecutor.executeCBCommand(command, "adclient.sh", log.toString());
			
			// A non-zero status means the join failed; the mapped message is followed by the
			// parsed join log so the user sees the script's own results.
			if(exitStatus != 0) {
				
				StringBuilder adJoinResult = new StringBuilder();
				//Get the error message.
				if(errorMessageMapAD.containsKey(exitStatus)){
					adJoinResult.append(errorMessageMapAD.get(exitStatus)).append("<br/><br/>");
				}
				else {
					adJoinResult.append("Unknown error").append("<br/><br/>");
				}
				
				adJoinResult.append(getActiveDirectoryErrorDetails());
				return adJoinResult.toString();
			}
		}
		catch(Exception e)
		{
			// The property and ACL steps are skipped, so the stored configuration stays unchanged.
			return "Technical Error : " + e.toString();
		}
		
		//set zfs config system properties.
		try{
			// Runs only after the script returned 0. If it fails, the node has joined but the
			// stored configuration, which getCurrentActiveDirectoryConfig reads, still shows the
			// previous state.
			updateADConfigToZFSProperty(ad);
		}
		catch(Exception e) {
			String errorMessage = "Unable to set ZFS property.";
			logger.debug(errorMessage, e);
			return errorMessage;
		}
		
		
		//Make this as the default auto home acl.
		try {
			
			// The ACL is scoped to the workgroup name in workgroup mode and to the domain name
			// otherwise.
			String domainOrWorkgroup = null;
			if(ad.getJoinMode().equals("WORKGROUP")) {
				domainOrWorkgroup = ad.getWorkgroup();
			}
			else {
				domainOrWorkgroup = ad.getDomainName();
			}
			
			// Saves a single "Everyone / Allow" entry as the new autohome ACL list.
			ArrayList<AutohomeACL> aclList = new ArrayList<AutohomeACL>();
			AutohomeACL ahAcl = new AutohomeACL();
			ahAcl.setAclType("Everyone");
			ahAcl.setAclMode("Allow");
			ahAcl.setDomainOrWorkgroup(domainOrWorkgroup);
			aclList.add(ahAcl);
			ahService.saveAutohomeAcls(aclList);
		}
		catch(Exception e) {
			String errorMessage = "Unable to set Autohome ACLs.";
			logger.debug(errorMessage, e);
			return errorMessage;
		}
		
		if(ad.getJoinMode().equals("WORKGROUP"))
			return "successwg";
		return "success";

	}
	
	@RemotingInclude
	@Secured({"method#data_service/cifs#delete","method#data_service/cifs#update_property"})
	public void unConfigureAD() {
		ActiveDirectory ad = getCurrentActiveDirectoryConfig();
		
		if(ad.isIdmuEnabled() && kerberosAccessService.isKerberosConfigured())
		{
			throw new ZebiException("Unconfigure Kerberos before trying to unconfigure AD.");
		}
		
		String result = haservice.unJoinAD(HAService.LOCAL_NODE);
		if(result.equals("success")) {
			
			if(haSupported()) {
				result = haservice.unJoinAD(HAService.PEER_NODE);
				if(!result.equals("success")) {
					String errorMessage = "Unable to unconfigure active directory on the peer node." +
										 (StringUtil.isEmpty(result) ? "" : " Reason: " + result);
					throw new ZebiException(errorMessage);
				}
			}	
		}
		else {
			
			result = "Failed to unconfigure activedirectory." + 
					 (StringUtil.isEmpty(result) ? "" : " Reason: " + result);
			throw new ZebiException(result);
		}
	}	
	
	@RemotingInclude
	@Secured("method#data_service/cifs#update_property")
	public String saveActiveDirectoryConfig(final ActiveDirectory ad, boolean forceJoin) {
		
		
		if(kerberosAccessService.isKerberosConfigured())
		{
			throw new ZebiException("Unconfigure Kerberos before trying to modify AD configuration.");
		}
		
		handleHostNameLengthExceedingLimit(forceJoin);
		
		if(StringUtil.isWhite(ad.getOu()))
		{
			ad.setOu("CN=Computers");
		}

		// Node identifiers are booleans. The true key is treated as the local node when host names
		// are resolved below.
		boolean nodes[] = null;
		
		if(haSupported())
		{
			nodes = new boolean[] {HAService.LOCAL_NODE, HAService.PEER_NODE};
		}
		else
		{
			nodes = new boolean[] {HAService.LOCAL_NODE};
		}
		
		//Create a join / unjoin pool of 2.
		ExecutorService joinUnjoinPool = Executors.newFixedThreadPool(2);
		
		//Messages that count as a successful join.
		ArrayList<String> successMessages = new ArrayList<String>(Arrays.asList("successwg", "success"));
		HashMap<Boolean,Future<Pair<String,Long>>> results = new HashMap<Boolean, Future<Pair<String,Long>>>();
		
		// Runs on a pool thread. The caller's Authentication is captured when the task is built
		// and installed in the worker's SecurityContext, because the holder is thread-local by
		// default and the secured HAService calls would otherwise run without it.
		class JoinUnjoinTask implements Callable<Pair<String,Long>> {
			
			private Authentication authentication;
			private boolean node;
			private final boolean join;
			
			JoinUnjoinTask(boolean node, Authentication authentication, boolean join)
			{
				this.authentication = authentication;
				this.node = node;
				this.join = join;
			}

			@Override
			public Pair<String,Long> call() {
				String message = null;
				SecurityContextHolder.getContext().setAuthentication(authentication);
				long startTime = System.currentTimeMillis();
				if(join)
					message = haservice.joinAD(node, ad);
				else
					message = haservice.unJoinAD(node);
				// Elapsed time is in milliseconds and is logged as whole seconds through /1000, so
				// 2500 ms prints as 2.
				long elapsed = System.currentTimeMillis() - startTime;
				return new Pair<String, Long>(message, elapsed);
			}
			
		}
		
		// Every task is submitted before any get(), so the nodes join concurrently; the pool of
		// two covers the local and peer node.
		for (final boolean node : nodes) {
			
			JoinUnjoinTask joinTask = new JoinUnjoinTask(node, SecurityContextHolder.getContext().getAuthentication(), true);
			
			Future<Pair<String,Long>> result = joinUnjoinPool.submit(joinTask);
			results.put(node, result);
		}
		
		HashMap<Boolean,String> messages = new HashMap<Boolean,String>(3);
		StringBuilder errorBuilder = new StringBuilder();
		errorBuilder.append("<b>AD configuration failed.</b>");
		boolean joinFailed = false;
		for (boolean node : nodes) {
			
			Pair<String,Long> nodeResult = null;
			String errorMessage = null;
			String hostname = node ? clusterService.getLocalHostName() : clusterService.getPeerHostName();
			
			
			try {
				// Blocks until that node's join finishes; the error branches record a failure and
				// continue with the next node, so every host's outcome is collected.
				nodeResult = results.get(node).get();
			}
			catch (InterruptedException e) {
				errorMessage = "Join operation is interrupted.";
				joinFailed = true;
				errorBuilder.append("<br/><br/>").append("<b>Failure on host: ").append(hostname).append("</b><br/>")
					.append(errorMessage);
				continue;
			}
			catch(ExecutionException e) {
				
				// Connection failures are recognised by the exception text. Other failures use the
				// cause's message up to its first ';', so "Join failed; details" becomes "Join
				// failed".
				if(e.getMessage().contains("MBeanConnectFailureException")) {
					errorMessage = "Connection failure. Unable to connect to host '" + hostname + ";";
				}
				else {
					Throwable cause = e.getCause();
					if(cause != null && cause.getMessage() != null) {
						String[] split = cause.getMessage().split(";");
						errorMessage = split[0];
					}
					else {
						errorMessage = e.getMessage();
					}
				}
				joinFailed = true;
				errorBuilder.append("<br/><br/>").append("<b>Failure on host: ").append(hostname).append("</b><br/>")
					.append(errorMessage);
				continue;
			}
			
			String first = nodeResult.getFirst();
			// Any returned message other than "success" or "successwg" is the node's error text
			// and marks the whole join as failed.
			if(!successMessages.contains(first)) {
				errorMessage = first;
				joinFailed = true;
			}
			
			if(!StringUtil.isWhite(errorMessage)) {
				errorBuilder.append("<br/><br/>").append("<b>Failure on host: ").append(hostname).append("</b><br/>")
					.append(errorMessage);
			}
			else { 
				String controller = node ? "Local" : "Peer";
				logger.debug("Join on {} node complete in {} seconds with message {}", controller, 
						nodeResult.getSecond()/1000, first);
			}
			
			messages.put(node, first);
		}
		
		// Rollback unjoins every node, including those that joined successfully. Unjoin failures
		// are only logged, and the collected join errors are returned either way.
		if(joinFailed) {
			
			//unjoin all nodes after a failed join.
			try {
				
				for (boolean node : nodes) {
					JoinUnjoinTask unjoinTask = new JoinUnjoinTask(
							node, SecurityContextHolder.getContext().getAuthentication(), false);
					Future<Pair<String,Long>> result = joinUnjoinPool.submit(unjoinTask);
					results.put(node, result);
				}
				
				for (boolean node : nodes) {
					Pair<String,Long> nodeResult = null;
					
					try {
						nodeResult = results.get(node).get();
					}
					catch (InterruptedException | ExecutionException e) {
						String hostname = node ? clusterService.getLocalHostName() : clusterService.getPeerHostName();
						logger.debug("Unjoin failed on host '{}'.", hostname);
						continue;
					}
					
					String controller = node ? "Local" : "Peer";
					logger.debug("Unjoin on {} node complete in {} seconds with message {}", controller, 
							nodeResult.getSecond()/1000, nodeResult.getFirst());
				}
			}
			catch(Exception e) {
				// do nothing
			}
			
			joinUnjoinPool.shutdown();
			return errorBuilder.toString();
		}
		else
		{
			joinUnjoinPool.shutdown();
			// On success this returns the local node's message, "success" or "successwg".
			return messages.get(HAService.LOCAL_NODE);
		}
	}
	
	
	

	/**
	 * Enforces the 15-character host-name limit on the local node and, under HA, on the peer too.
	 * Without forceJoin an over-long name throws ZebiException; with forceJoin the join proceeds
	 * and a notification is sent instead. Example: a 16-character local name fails unless
	 * forceJoin is true.
	 */
	private void handleHostNameLengthExceedingLimit(boolean forceJoin) 
	{
		if(!forceJoin)
		{
			if(haSupported())
			{
				String localHostName = clusterService.getLocalHostName();
				String peerHostName = clusterService.getPeerHostName();
				if(localHostName.length()>15 || peerHostName.length()>15)
				{
					logger.error("Local host or peer host name too long (over 15 char). Local host name : {}. Peer host name : {}",localHostName, peerHostName);
					throw new ZebiException("Microsoft Active Directory doesn't support host names of length greater than 15 characters.");
				}
			}
			else
			{
				String localHostName = systemInfoService.getLocalHostName();
				if(localHostName.length()>15)
				{
					logger.error("Local host name too long (over 15 char). Local host name : {}",localHostName);
					throw new ZebiException("Microsoft Active Directory doesn't support host name of length greater than 15 characters.");
				}
			}
		}
		else
		{
			if(haSupported())
			{
				String localHostName = clusterService.getLocalHostName();
				String peerHostName = clusterService.getPeerHostName();
				if(localHostName.length()>15 || peerHostName.length()>15)
				{
					// The order of the two names in the event depends on the local suffix: with
					// suffix "A" the peer name is passed first, otherwise the local name is.
					if(systemInfoService.getLocalSuffix().equals("A"))
					{
						logger.error("Local host or peer host name too long (over 15 char). Local host name : {}. Peer host name : {}",localHostName, peerHostName);
						sendArrayLengthExceededNotification(peerHostName, localHostName, IntelliFlashEventTypeIF.ADJOIN_WITH_HOSTNAME_LENGTH_OUT_OF_LIMIT);
					}
					else
					{
						sendArrayLengthExceededNotification(localHostName, peerHostName, IntelliFlashEventTypeIF.ADJOIN_WITH_HOSTNAME_LENGTH_OUT_OF_LIMIT);
					}
				}
			}
			else
			{
				String localHostName = systemInfoService.getLocalHostName();
				if(localHostName.length()>15)
				{
					logger.error("Local host name too long (over 15 char). Local host name : {}",localHostName);
					sendArrayLengthExceededNotification(localHostName, null, IntelliFlashEventTypeIF.ADJOIN_WITH_HOSTNAME_LENGTH_OUT_OF_LIMIT);
				}
			}
		}
		
		
	}




	/**
	 * Sends an event for an over-long host name. Its target entity is "hostNameA_hostNameB" under
	 * HA and hostNameA otherwise, it has a random UUID as its id, and "<user_name>" in its
	 * description is filled with the logged-in user. Any failure is only logged, so a forced join
	 * is never blocked by it.
	 */
	private void sendArrayLengthExceededNotification(
			String hostNameA, 
			String hostNameB,
			IntelliFlashEventTypeIF intelliFlashEventTypeIF) 
	{
		try
		{
			String username = authenticationService.getLoggedInUserName();
			boolean haSupported = haSupported();
			String targetEntity = haSupported ? hostNameA+"_"+hostNameB : hostNameA;
			HashMap<String, String> eventDescriptionParams = new HashMap<>();
			eventDescriptionParams.put("<user_name>", username);
			UserAccountEventData userAccountEventData = new UserAccountEventData(null, username, 
					null, null);
			IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(userAccountEventData);
			intelliFlashEventDataIF.setNodeA(hostNameA);
			if(haSupported)
				intelliFlashEventDataIF.setNodeB(hostNameB);
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
					targetEntity,
					"network-service", eventDescriptionParams);

			eventCreatorIF.createAndSendEvent(
					IntelliFlashEventIF.class,
					intelliFlashEventTypeIF,
					eventGeneralData,
					intelliFlashEventDataIF);
		}
		catch(Exception e)
		{
			logger.error("Could not send hostname length exceeded limit.");
		}
	}




	/**
	 * Writes the '#'-separated configuration; dispose runs in finally so the dataset handle is
	 * released even if setProperty throws.
	 */
	private void updateADConfigToZFSProperty(ActiveDirectory ad) {
		String propVal = getAdConfValString(ad);
		ZFSObject systemShare = libzfs.open(systemSharePool);
		try {
			systemShare.setProperty("adconfig:com.selsario.active_directory.config", propVal);
		} finally {
			systemShare.dispose();
		}
	}

	/**
	 * Undoes updateADConfigToZFSProperty by making the property inherit again instead of keeping
	 * the locally set value.
	 */
	private void resetADConfigToZFSProperty() {
		ZFSObject systemShare = libzfs.open(systemSharePool);
		try {
			systemShare.inheritProperty("adconfig:com.selsario.active_directory.config", false);
		} finally {
			systemShare.dispose();
		}
	}

	/**
	 * Serialises the configuration. Workgroup mode gives three fields, "WORKGROUP#name#lmLevel".
	 * Domain mode gives eleven fields in the order getCurrentActiveDirectoryConfig reads them by
	 * index, ending with the semicolon-form OU. A field that contains '#' would shift every later
	 * index.
	 */
	private String getAdConfValString(final ActiveDirectory ad) {
		StringBuilder s=new StringBuilder();
        if(ad.getJoinMode().equals("WORKGROUP")){
                s.append("WORKGROUP").append("#").append(ad.getWorkgroup()).append("#").append(ad.getLmAuthLevel());
        }
        else{
                s.append("DOMAIN").append("#").append(ad.getAdminName()).append("#").append(ad.getDomainName()).append("#").append(ad.getKdcPasswdServer());
                s.append("#").append(ad.getKdcServer()).append("#").append(ad.getLmAuthLevel()).append("#").append(ad.getWindowsServerType()).append("#").append(ad.isSigningEnabled()).append("#").append(ad.isSigningRequired()).append("#").append(ad.isIdmuEnabled()).append("#").append(parseOUFromUI(ad.getOu()));
        }
        return s.toString();
	}


	//This method returns whether CIFS is configured on the system or not.
	public boolean isCIFSConfigured() {
		// Reports configured whenever the property has any value, including one written in
		// workgroup mode.
		ZFSObject systemShare = libzfs.open(systemSharePool);

		String adConfigVal = systemShare.getUserProperty("adconfig:com.selsario.active_directory.config");
		systemShare.dispose();

		if(adConfigVal == null)
			return false;

		return true;
	}

	/**
	 * Rebuilds the configuration from the stored property. A missing property gives an empty
	 * ActiveDirectory; a first field other than "DOMAIN" is parsed as workgroup mode; the admin
	 * password is never restored. The autohome status is added best-effort, so any failure there
	 * leaves it unset.
	 */
	@RemotingInclude
	@Secured("method#data_service/cifs#read")
	public ActiveDirectory getCurrentActiveDirectoryConfig() {

		logger.debug("System share pool obtained as : " + systemSharePool);
		ZFSObject systemShare = libzfs.open(systemSharePool);

		String adConfigVal = systemShare.getUserProperty("adconfig:com.selsario.active_directory.config");

		systemShare.dispose();

		if(adConfigVal == null)
		{
			return new ActiveDirectory();
		}
		String []components = adConfigVal.split("#");

		ActiveDirectory ad = new ActiveDirectory();
		if(components[0].equals("DOMAIN")){
			ad.setJoinMode("DOMAIN");
			ad.setWorkgroup(null);
			ad.setAdminName(components[1]);
			ad.setAdminPassword(null);
			ad.setDomainName(components[2]);
			ad.setKdcPasswdServer(components[3]);
			ad.setKdcServer(components[4]);
			ad.setLmAuthLevel(Integer.parseInt(components[5]));
			ad.setWindowsServerType(components[6]);
			ad.setSigningEnabled(Boolean.valueOf(components[7]));
			ad.setSigningRequired(Boolean.valueOf(components[8]));
			ad.setIdmuEnabled(Boolean.valueOf(components[9]));
			// The stored OU is in semicolon form, so "Sales;East" is returned to the UI as
			// "OU=Sales,OU=East".
			ad.setOu(parseOUFromBackend(components[10]));
			ad.setActiveDirectoryConfigStatus("Configured. Joined to "+ad.getDomainName()+" domain.");	
			ad.setActiveDirectoryConfig(true);
		} else {
			ad.setJoinMode("WORKGROUP");
			ad.setWorkgroup(components[1]);
			ad.setLmAuthLevel(Integer.parseInt(components[2]));
			ad.setAdminName(null);
			ad.setAdminPassword(null);
			ad.setDomainName(null);
			ad.setKdcPasswdServer(null);
			ad.setKdcServer(null);
			ad.setActiveDirectoryConfigStatus("Configured. Joined to "+ad.getWorkgroup()+" workgroup.");	
			ad.setActiveDirectoryConfig(true);

		}

		//set autohome status.
		try {
			boolean ahConfigured = ahService.isAutoHomeConfigured();
			StringBuilder ahStatus = new StringBuilder();
			if(ahConfigured) {
				ahStatus.append("Enabled.");
			}
			else {
				ahStatus.append("Disabled.");
			}

			if(ahConfigured) {
				String ahDataset = ahService.getAHProp("com.selsario.zebi:ah_dataset");
				String ahPath = ahService.getAHProp("com.selsario.zebi:ah_path");

				if(ahDataset != null && !"".equals(ahDataset.trim())) {
					// Removes the first "/Local" segment, which is six characters long:
					// "pool/Local/home" becomes "pool/home".
					int index = ahDataset.indexOf("/Local");
					ahDataset = ahDataset.substring(0,index) + ahDataset.substring(index+6,ahDataset.length());
					ahStatus.append(" Share:").append(ahDataset);
				}

				if(ahPath != null && !"".equals(ahPath.trim())) {
					ahStatus.append(" Path:").append(ahPath);
				}
			}

			ad.setAhStatus(ahStatus.toString());
		}
		catch(Exception e) {
			//do nothing.
		}
		return ad;
	}

	/**
	 * Workgroup command and log are identical, "WORKGROUP <name> <lmLevel>", since no secret is
	 * involved.
	 */
	private String prepareADWorkgroupCommand(StringBuffer log, ActiveDirectory ad) {
		
		StringBuffer s=new StringBuffer();
		s.append("WORKGROUP ").append(ad.getWorkgroup()).append(" ").append(ad.getLmAuthLevel());
		log.append("WORKGROUP ").append(ad.getWorkgroup()).append(" ").append(ad.getLmAuthLevel());

		return s.toString();
	}
	
	/**
	 * Builds the space-separated domain-join arguments: mode, "0", domain, admin, quoted encrypted
	 * password, KDC, password server, LM level, the three flags, and the semicolon-form OU. The
	 * log buffer receives the same sequence with "********" in place of the password. Only the
	 * password is quoted, so no other field can contain spaces without splitting.
	 */
	private String prepareADCommand(StringBuffer log, ActiveDirectory ad){
		StringBuffer s=new StringBuffer();
		String encryptedPassword="";
		// The admin password is encrypted through LibSMB before it goes into the command and never
		// reaches the log buffer.
		encryptedPassword = libSMB.smb_encrypt_data(ad.getAdminPassword()); 
        s.append("DOMAIN ");
        log.append("DOMAIN ");

        s.append("0 ");
        log.append("0 ");

        s.append(ad.getDomainName()).append(" ");
        s.append(ad.getAdminName()).append(" \"");
        s.append(encryptedPassword) .append("\" ");
        s.append(ad.getKdcServer()).append(" ");
        s.append(ad.getKdcPasswdServer()).append(" ");
        s.append(ad.getLmAuthLevel()).append(" ");
        s.append(ad.isSigningEnabled()).append(" ");
        s.append(ad.isSigningRequired()).append(" ");
        s.append(ad.isIdmuEnabled()).append(" ");
        s.append(parseOUFromUI(ad.getOu())).append(" ");



        log.append(ad.getDomainName()).append(" ");
        log.append(ad.getAdminName()).append(" ");
        log.append("********").append(" ");
        log.append(ad.getKdcServer()).append(" ");
        log.append(ad.getKdcPasswdServer()).append(" ");
        log.append(ad.getLmAuthLevel()).append(" ");
        log.append(ad.isSigningEnabled()).append(" ");
        log.append(ad.isSigningRequired()).append(" ");
        log.append(ad.isIdmuEnabled()).append(" ");
        log.append(parseOUFromUI(ad.getOu())).append(" ");

        return s.toString();
	}

	
	
	/**
	 * When a configuration is stored, runs adclient.sh with an empty command and clears the
	 * property only on exit status 0. It returns "fail" on a non-zero status or any exception, and
	 * "success" without running the script when nothing is configured.
	 */
	@Secured({"method#data_service/cifs#update_property","method#ha#update"})
	public String unJoinAD() {
		try {
			ActiveDirectory currentAD = getCurrentActiveDirectoryConfig();
			if(currentAD.isActiveDirectoryConfig()) {
				String command = "";
				//execute command.
				int index = commandExecutor.executeCBCommand(command, "adclient.sh");
				if(index == 0) {
					resetADConfigToZFSProperty();
				}
				else {
					logger.error("Error in AD unJoin.");
					return "fail";
				}
			}
			return "success";
		}
		catch(Exception e) {
			logger.error("Technical Error : " + e.toString() + ".");
			return "fail";
		}
	}

	/**
	 * Converts a comma-separated DN into its values joined by ';', stopping at the first component
	 * that starts with "dc" in any case. Example: "OU=Sales, OU=East, DC=corp" becomes
	 * "Sales;East", and "CN=Computers" becomes "Computers". A component without '=' or a null
	 * input ends in ZebiException.
	 */
	public String parseOUFromUI(String ouInput){
		try
		{
			String[] ouSubPaths=ouInput.split(",");

			StringBuilder sb=new StringBuilder();
			boolean first=true;
			for(String ouDir:ouSubPaths){
				ouDir=ouDir.trim();
				if(ouDir.toLowerCase().startsWith("dc")) {    //if the string starts with dc, we are at the end of the line

					break;
				}
				else{
					// Only the text between the first and second '=' is kept; the attribute name
					// (OU or CN) is dropped here and rebuilt by parseOUFromBackend.
					String[] ouKeyValue=ouDir.split("=");
					if(ouKeyValue.length<2){
						String message = "Invalid domain 'OU': "+ouInput;
						logger.error(message);
						throw new ZebiException(message);
					}
					String dirName=ouKeyValue[1];
					if(first){
						first=false;
					}
					else{
						sb.append(";");
					}
					sb.append(dirName); 
				}
			}
			return sb.toString();
		}
		catch(Exception e) {
			String message = "Invalid domain 'OU': "+ouInput;
			logger.error(message);
			throw new ZebiException(message);
		}
	}

	/**
	 * Reverses parseOUFromUI: each ';'-separated value becomes "OU=value", except "computers" in
	 * any case, which becomes "CN=Computers". Example: "Sales;Computers" becomes
	 * "OU=Sales,CN=Computers". Any other CN entered in the UI therefore comes back as OU.
	 */
	public String parseOUFromBackend(String ou){
		try
		{
			String[] ouDirs=ou.split(";");
			StringBuilder sb= new StringBuilder();
			boolean first=true;
			for(String ouDir:ouDirs){
				if(first){
					first=false;
				}
				else{
					sb.append(",");
				}
				if(ouDir.compareToIgnoreCase("computers")==0){
					sb.append("CN=Computers");
				}
				else{
					sb.append("OU=").append(ouDir);
				}
			}
			return sb.toString();
		}
		catch(Exception e){
			logger.error("Error in fetching the domain ou.",e);
			throw new ZebiException("Error in fetching the domain ou. Please check logs.");
		}
	}



}
