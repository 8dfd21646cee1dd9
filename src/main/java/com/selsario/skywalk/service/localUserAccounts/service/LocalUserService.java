/*
 * Manages local Unix users and groups and Windows-to-Unix identity mappings by building quoted
 * command lines for the usermgmt.pl and idmapmgmt.pl scripts and running them through the injected
 * CommandExecutor. It also answers user and group searches against Active Directory (through
 * Kerberos settings) or OpenLDAP. Methods that change state turn a non-zero script exit status
 * into a message from one of the two error tables, or into the raw script output, and return
 * "success" otherwise. The user, group and directory-search listings come back as the path of a
 * temporary file, which the parsers here read line by line and then delete. Searches query the
 * directory, parse its entries, append matching local accounts, sort by name and wrap the list in
 * a LocalUserSearchResult.
 */
package com.selsario.skywalk.service.localUserAccounts.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.project.dto.SizeUnit;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.activeDirectory.service.ADService;
import com.selsario.skywalk.service.kerberosAccess.dto.KerberosConfig;
import com.selsario.skywalk.service.kerberosAccess.service.KerberosAccessService;
import com.selsario.skywalk.service.localUserAccounts.dto.LocalUser;
import com.selsario.skywalk.service.localUserAccounts.dto.LocalUserSearchResult;
import com.selsario.skywalk.service.openldap.dto.OpenLdapConfig;
import com.selsario.skywalk.service.openldap.service.OpenLdapConfigService;
import com.selsario.skywalk.share.dto.UserGroupQuota;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Spring bean named localUserService, exposed as a Flex remoting destination; each remotely called
 * method carries a Secured permission string that the caller must hold.
 */
@Service("localUserService")
@RemotingDestination
public class LocalUserService extends BaseService {
	
	public static final String GET_USER_QUOTA_METHOD = "getUserQuota";
	public static final String GET_GROUP_QUOTA_METHOD = "getGroupQuota";
	

	@Logging
	private Logger logger;
	
	/**
	 * Runs every script command here. After executeCBCommandString the code reads getExitStatus
	 * from this same executor, so the status belongs to the most recent command and must be read
	 * before another command is run.
	 */
	@Autowired
	private CommandExecutor commandExecutor;
	
	/**
	 * Checked before the OpenLDAP service in every branch, so when both Kerberos and OpenLDAP are
	 * configured the Active Directory path is taken.
	 */
	@Autowired
	private KerberosAccessService kerberosAccessService;
	
	/**
	 * Supplies the current Active Directory settings: the KDC server list and the IDMU flag that
	 * gates the plain user and group searches.
	 */
	@Autowired
	private ADService adService;
	
	@Autowired
	private ServiceManager serviceManager;

	/**
	 * Supplies the OpenLDAP server, bind and search-base settings used when Kerberos is not
	 * configured.
	 */
	@Autowired
	private OpenLdapConfigService openLdapConfigService;
	
	/**
	 * Appended as the last argument of every Active Directory searchUser and searchGroup command.
	 */
	@Value("${ldap.port}")
	private int ldapPort;
	
	/**
	 * Start of the Active Directory user filter in searchUser; the code appends
	 * "(samaccountname=<escaped text>*))", so the last ")" closes a parenthesis this prefix must
	 * open.
	 */
	@Value("${user.search.criteria.prefix}")
	private String userSearchCriteriaPrefix;
	
	/**
	 * Start of the Active Directory group filter used by both group searches, closed in the same
	 * way by the appended text.
	 */
	@Value("${group.search.criteria.prefix}")
	private String groupSearchCriteriaPrefix;

	/**
	 * Start of the OpenLDAP user filter; the search text is appended as typed, without LDAP
	 * escaping, followed by "*))".
	 */
	@Value("${ldap.user.search.criteria.prefix}")
	private String ldapUserSearchCriteriaPrefix;
	
	@Value("${ldap.group.search.criteria.prefix}")
	private String ldapGroupSearchCriteriaPrefix;
	
	/**
	 * Used instead of userSearchCriteriaPrefix only by the Active Directory branch of
	 * searchUserForQuota.
	 */
	@Value("${ldap.search.criteria.prefix}")
    private String ldapSearchCriteriaPrefix;
	
	
	
	/**
	 * Maps usermgmt.pl exit statuses to user-facing messages; a status with no entry makes the
	 * caller return the script's own output instead.
	 */
	private static final HashMap<Integer,String> errorMessageMap = new HashMap<Integer,String>();
	/**
	 * Maps idmapmgmt.pl exit statuses to messages; callers return "Unknown error" for a status
	 * that has no entry.
	 */
	public static final HashMap<Integer,String> adErrorMessageMap = new HashMap<Integer,String>();
	
	private static final String QUOTE = "\"";
		
	/**
	 * Account names hidden from every user listing read from the script output or /etc/passwd, so
	 * built-in service accounts never reach the client.
	 */
	private static final HashSet<String> systemUserSet = new HashSet<String>();
	/**
	 * Group names hidden from every group listing read from the script output or /etc/group.
	 */
	private static final HashSet<String> systemGroupSet = new HashSet<String>();  
	
	private static final int NUM_RESULTS = 100;
	
	static {
		// error messages here
		errorMessageMap.put(-1, "Internal error: The usermgmt.pl script could not be run.");
		errorMessageMap.put(2, "Internal error: Invalid action.");
		errorMessageMap.put(3, "Internal error: Unknown error: Error code: 3.");
		errorMessageMap.put(4, "The specified group Id already belongs to another group.");
		errorMessageMap.put(5, "The specified group name already exists with a different group Id.");
		errorMessageMap.put(6, "The specified user Id already belongs to another user.");
		errorMessageMap.put(7, "The specified user name already exists with a different user Id.");
		errorMessageMap.put(8, "The specified user name does not exist.");
		errorMessageMap.put(9, "Cant create the group because the specified group is already exists.");
		errorMessageMap.put(10, "Unknown group id.");
		
		// Codes for the identity-mapping script; the same number means something different here
		// than in errorMessageMap, so the two tables must not be mixed.
		adErrorMessageMap.put(-1, "Internal error: The idmapmgmt.pl script could not be run.");
		adErrorMessageMap.put(2, "Unknown error");
		adErrorMessageMap.put(3, "Internal error: Unknown action");
		adErrorMessageMap.put(4, "Dataset does not exist.");
		adErrorMessageMap.put(5, "Unknown group id.");
		adErrorMessageMap.put(6, "Unknown user id.");
		adErrorMessageMap.put(7, "Map for user exists.");
		adErrorMessageMap.put(8, "Map for group exists.");
		
		//10 is group id that does not exist
		errorMessageMap.put(10, "Unknown group id.");
		
		// adding system users
		systemUserSet.add("daemon");
		systemUserSet.add("bin");
		systemUserSet.add("sys");
		systemUserSet.add("adm");
		systemUserSet.add("lp");
		systemUserSet.add("uucp");
		systemUserSet.add("nuucp");
		systemUserSet.add("dladm");
		systemUserSet.add("netadm");
		systemUserSet.add("netcfg");
		systemUserSet.add("smmsp");
		systemUserSet.add("listen");
		systemUserSet.add("gdm");
		systemUserSet.add("zfssnap");
		systemUserSet.add("upnp");
		systemUserSet.add("xvm");
		systemUserSet.add("mysql");
		systemUserSet.add("openldap");
		systemUserSet.add("webservd");
		systemUserSet.add("postgres");
		systemUserSet.add("svctag");
		systemUserSet.add("unknown");
		systemUserSet.add("nobody");
		systemUserSet.add("nobody4");
		systemUserSet.add("noaccess");
		systemUserSet.add("tomcat");
		systemUserSet.add("zebiadmin");
		systemUserSet.add("root");
		systemUserSet.add("pkg5srv");
		systemUserSet.add("sshd");
		
		// adding system groups
		systemGroupSet.add("root");
		systemGroupSet.add("other");
		systemGroupSet.add("bin");
		systemGroupSet.add("sys");
		systemGroupSet.add("adm");
		systemGroupSet.add("uucp");
		systemGroupSet.add("mail");
		systemGroupSet.add("tty");
		systemGroupSet.add("lp");
		systemGroupSet.add("nuucp");
		systemGroupSet.add("daemon");
		systemGroupSet.add("sysadmin");
		systemGroupSet.add("games");
		systemGroupSet.add("smmsp");
		systemGroupSet.add("gdm");
		systemGroupSet.add("upnp");
		systemGroupSet.add("xvm");
		systemGroupSet.add("netadm");
		systemGroupSet.add("mysql");
		systemGroupSet.add("openldap");
		systemGroupSet.add("webservd");
		systemGroupSet.add("postgres");
		systemGroupSet.add("slocate");
		systemGroupSet.add("unknown");
		systemGroupSet.add("staff");
		systemGroupSet.add("tomcat");
		systemGroupSet.add("nobody");
		systemGroupSet.add("noaccess");
		systemGroupSet.add("nogroup");
		systemGroupSet.add("pkg5srv");
		systemGroupSet.add("sshd");
	}
	
	/**
	 * Save the password of the local user on the system, and on the HA peer when supported.
	 * @param lu
	 */
	@RemotingInclude
	@Secured("method#data_service/localuser#update_property")
	public String savePasswordForLocalUser(LocalUser lu) {
		
		// Changes the local password first and contacts the HA peer only when that succeeded, so a
		// local failure never leaves the peer with a newer password.
		String result = setPasswordForLocalUser(lu);
		if (haSupported() && "success".equals(result)) {
		    // Calls setPasswordForLocalUser on the peer, not savePasswordForLocalUser, so the peer
		    // does not forward the change again. The peer's result replaces the local "success".
		    result = serviceManager.getPeerService(ILocalUserService.class).setPasswordForLocalUser(lu);
		}
		return result;
	}
	
	public String setPasswordForLocalUser(LocalUser lu) {
		// Both values are wrapped by quoteArgument, so a user "u1" with password pa$s produces
		// changeUserPasswd "u1" "pa\$s".
		String command = "changeUserPasswd " + quoteArgument(lu.getUserName()) + " " + quoteArgument(lu.getPassword());
		// The third argument repeats the command with only the user name, keeping the password out
		// of that copy; any non-zero status is reported with one fixed message.
		int exitStatus = commandExecutor.executeCBCommand(command, "usermgmt.pl", "changeUserPasswd " +  lu.getUserName());
		if (exitStatus != 0 ) {  // failure
			return "Unable to update password"; 
		}else {
			return "success";
		}
	}

	/**
	 * Save the local user on the system.
	 * @param lu
	 */
	@RemotingInclude
	@Secured("method#data_service/localuser#update_property")
	public String saveLocalUser(LocalUser lu) {
		// Builds userAdd "<name>" <uid> "<group>", where uid is 0 when the client sent none or a
		// non-number.
		String command = prepareAddCommand(lu);
		String response = commandExecutor.executeCBCommandString(command, "usermgmt.pl");
		int exitStatus = commandExecutor.getExitStatus();
		// A mapped status such as 7 returns its fixed text; an unmapped one returns whatever the
		// script printed.
		if (exitStatus != 0) {
			if (errorMessageMap.get(exitStatus) != null) {
				return errorMessageMap.get(exitStatus);
			} else {
				return response;
			}
		} else {
			// The password is set in a second script call only after the account exists; if this
			// call fails the user stays created and a distinct message says so.
			exitStatus = commandExecutor.executeCBCommand("changeUserPasswd " + quoteArgument(lu.getUserName()) + " " + quoteArgument(lu.getPassword()),"usermgmt.pl", "changeUserPasswd " + lu.getUserName());
			if (exitStatus != 0) {
				return "User created but unable to set password.";
			}
			// Asks the script for the ids actually assigned and writes them back into the
			// LocalUser object.
			populateInternalIds(lu);
			return "success";
		}
	}
	
	@RemotingInclude
	@Secured("method#data_service/localuser#update_property")
	public String saveLocalGroup(LocalUser lu) {
		// Group id 0 tells the script to pick an id. Integer.parseInt throws for null, "" or
		// "abc", and each of those becomes 0; "1005" stays 1005.
		int groupId = 0; // create group with unspecified ids
		try {
			groupId = Integer.parseInt(lu.getGroupId());
		} catch (Exception e) {
			groupId = 0;
		}
		// Example: group "eng" with id text "1005" becomes groupAdd "eng" 1005.
		String command = "groupAdd " + quoteArgument(lu.getGroupName()) + " " + groupId;
		String response = commandExecutor.executeCBCommandString(command, "usermgmt.pl");
		int exitStatus = commandExecutor.getExitStatus();
		if (exitStatus != 0) {
			if (errorMessageMap.get(exitStatus) != null) {
				return errorMessageMap.get(exitStatus);
			} else
			    return response;
		}else {
			return "success";
		}
	}
	
	@RemotingInclude
	@Secured("method#data_service/localuser#delete")
	public String deleteLocalUser(LocalUser lu) {
		// Produces userDelete "<name>"; results follow the same mapping as saveLocalUser.
		String command = prepareCommandForDelete(lu.getUserName());
		String response = commandExecutor.executeCBCommandString(command, "usermgmt.pl");
		int exitStatus = commandExecutor.getExitStatus();
		if (exitStatus != 0) {
			if (errorMessageMap.get(exitStatus) != null) {
				return errorMessageMap.get(exitStatus);
			} else {
				return response;
			}
		} else {			
			return "success";
		}
		
	
	}
	
	@RemotingInclude
	@Secured("method#data_service/localuser#delete")
	public String deleteLocalGroup(LocalUser lu) {
		// The group is deleted by name only; the group id on the LocalUser is not sent.
		String command = "groupDelete " + quoteArgument(lu.getGroupName());
		String response = commandExecutor.executeCBCommandString(command, "usermgmt.pl");
		int exitStatus = commandExecutor.getExitStatus();
		if (exitStatus != 0) {
			if (errorMessageMap.get(exitStatus) != null) {
				return errorMessageMap.get(exitStatus);
			} else {
				return response;
			}
		} else {			
			return "success";
		}
	}
	
	/**
	 * Builds the idmapmgmt.pl delete command. Rule type "User" gives DEL winuser:"user1@CORP"; any
	 * other rule type is treated as a group and gives DEL wingroup:"<group>@<domain>". A null rule
	 * type throws a NullPointerException.
	 */
	private String adPrepareCommandForDelete(LocalUser lu) {
		StringBuilder strBuilder = new StringBuilder();
		if(lu.getIdmapRuleType().equals("User")) {
			strBuilder.append("DEL").append(" ").append("winuser:").append(quoteArgument(lu.getUserName() + "@" + lu.getDomainName()));
		}
		else {
			strBuilder.append("DEL").append(" ").append("wingroup:").append(quoteArgument(lu.getGroupName() + "@" + lu.getDomainName()));
		}
		return strBuilder.toString();
	}
	
		@RemotingInclude
		@Secured("method#data_service/idmap#delete")
		public String deleteIdMapUser(LocalUser lu) {
			String command = adPrepareCommandForDelete(lu);
			// executeCBCommand returns the exit status directly, so no getExitStatus call is
			// needed here.
			int exitStatus = commandExecutor.executeCBCommand(command, "idmapmgmt.pl");
			if (exitStatus != 0) {
				if (adErrorMessageMap.get(exitStatus) != null) {
					return adErrorMessageMap.get(exitStatus);
				} else {
					return "Unknown error";
				}
			} else {
				return "success";
			}

		}
		
		@RemotingInclude
		@Secured("method#data_service/localuser#read")
		public ArrayList<LocalUser> getLocalUserList() {
			logger.debug("LocalUserService: getting the local users list from the system.");
    		// Without Kerberos or OpenLDAP the script listing is used; with either one configured
    		// the accounts are read straight from /etc/passwd instead.
    		if (!kerberosAccessService.isKerberosConfigured() && !openLdapConfigService.isOpenLdapConfigured()) {
    			return getLocalUsers();
    		}
    		return readUsersFromPasswdFile();
		}

		public ArrayList<LocalUser> getLocalUsers() {
			
			// The script writes the listing to a file and prints that file's path; on a non-zero
			// status an empty list is returned and no file is read.
			String response = commandExecutor.executeCBCommandString("userDetailListing", "usermgmt.pl"); 
			logger.debug("LocalUserService: Got this response: " + response);
			int exitStatus = commandExecutor.getExitStatus();
			if(exitStatus != 0) {
				return new ArrayList<LocalUser>();
			}
			// trim drops the trailing newline of the printed path, which would otherwise be part
			// of the file name.
			File userListFile = new File(response.trim());
			Scanner sc = null;
			ArrayList<LocalUser> list = new ArrayList<LocalUser>();
			try {
				sc = new Scanner(userListFile);
				while(sc.hasNextLine()) {
					String user = sc.nextLine();
					// Each line is name:group:uid:gid; lines with fewer than four fields and all
					// system accounts are skipped.
					String[] components = user.split(":");
					if (components.length < 4) {
						continue;
					}
					if (systemUserSet.contains(components[0])) {
						continue;
					}
					LocalUser localUser = new LocalUser();
					localUser.setUserName(components[0]);
					localUser.setGroupName(components[1]);
					localUser.setUserId(components[2]);
					localUser.setGroupId(components[3]);
					
					list.add(localUser);
				}
			}
			catch (FileNotFoundException e) {
				logger.error(e.toString());
			}
			finally {
				if (sc != null) {
					sc.close();
					// The temporary file is deleted only when the Scanner was opened; if the file
					// was missing, nothing is deleted and an empty list is returned.
					userListFile.delete();
				}
			}
			logger.debug(list.toString());
			return list;
		}
		
		private ArrayList<LocalUser> readGroupsFromGroupFile() {
			logger.debug("Reading group listing from /etc/group file");
			// Lines of /etc/group are name:password:gid:members, so the gid is field 2.
			File groupFile = new File("/etc/group");
			Scanner sc = null;
			ArrayList<LocalUser> list = new ArrayList<LocalUser>();
			try {
				sc = new Scanner(groupFile);
				while(sc.hasNextLine()) {
					String line = sc.nextLine();
					String[] components = line.split(":");
					// At least three fields are required; String.split drops trailing empty
					// fields, so "grp:x:100:" still gives three and is kept.
					if (components.length > 2) {
						String groupName = components[0];
						if (systemGroupSet.contains(groupName)) {
							continue;
						}
						String groupId = components[2];
						LocalUser localGroup = new LocalUser();
						localGroup.setGroupName(groupName);
						localGroup.setGroupId(groupId);
						list.add(localGroup);
					}
				}
			} catch (Exception e) {
				logger.error("Error processing /etc/group file.", e);
			} finally {
				if (sc != null) {
					sc.close();
				}
			}
			return list;
		}
		
		
		private ArrayList<LocalUser> readUsersFromPasswdFile() {
			logger.debug("Reading user listing from /etc/passwd file");
			File passwdFile = new File("/etc/passwd");
			Scanner sc = null;
			ArrayList<LocalUser> list = new ArrayList<LocalUser>();
			try {
				sc = new Scanner(passwdFile);
				while(sc.hasNextLine()) {
					String line = sc.nextLine();
					String[] components = line.split(":");
					// More than four fields are required. "u1:x:1001:100::/home/u1:/bin/sh" splits
					// into seven and is kept, while "u1:x:1001:100:::" splits into four because
					// trailing empty fields are dropped, and is skipped.
					if (components.length > 4) {
						String userName = components[0];
						if (systemUserSet.contains(userName)) {
							continue;
						}
						String userId = components[2];
						String groupId = components[3];
						String groupName = null;
						try {
							// The group name is looked up from the numeric gid; a user whose gid
							// is not numeric or cannot be resolved is left out of the list
							// entirely.
							groupName = ProjectServiceHelper.getGroupNameFromGroupId(Integer.parseInt(groupId));
						} catch (Exception e) {
							continue; // skip users whose group cannot be resolved
						}
						LocalUser localUser = new LocalUser();
						localUser.setUserName(userName);
						localUser.setGroupName(groupName);
						localUser.setUserId(userId);
						localUser.setGroupId(groupId);
						list.add(localUser);
					}
				}
			} catch (Exception e) {
				logger.error("Error processing /etc/passwd file.", e);
			} finally {
				if (sc != null) {
					sc.close();
				}
			}
			return list;
		}		
		
		@RemotingInclude
		@Secured("method#data_service/localuser#read")
	public LocalUserSearchResult searchUser(String searchString, String password) {
    		logger.debug("Getting the local users list from the system.");
    		ArrayList<LocalUser> userList = new ArrayList<LocalUser>();
    		LocalUserSearchResult searchResult = new LocalUserSearchResult();
    		// Kerberos takes priority; with it configured but IDMU disabled, no directory query
    		// runs and only matching local users are returned.
    		if (kerberosAccessService.isKerberosConfigured()) {
    			ActiveDirectory currentADConfig = adService.getCurrentActiveDirectoryConfig();
    			String searchDN = formulateSearchDN(currentADConfig);
        		List<String> kdcServerList = currentADConfig.getKDCServerList();
        		if (currentADConfig.isIdmuEnabled()) {
        			String response = null; 
        			int exitStatus = -1;
        			// Tries each KDC server in list order and stops at the first zero status; a
        			// failed attempt is logged and the next server is tried.
        			for (String krbServer : kdcServerList) {
        				// escapeLdapFilter turns filter metacharacters into backslash-hex form, so
        				// a search for "ad(m" becomes (samaccountname=ad\28m*) and the trailing
        				// "*" still matches any suffix.
        				String searchCriteria = quoteArgument(userSearchCriteriaPrefix + "(samaccountname=" + escapeLdapFilter(searchString) + "*))");
            			String command = "searchUser" + " " + searchDN + " " + searchCriteria + " " + krbServer + " true " + ldapPort;
                		logger.debug("Sending this command for ldap search {}", command);
            			response = commandExecutor.executeCBCommandString(command, "usermgmt.pl");
        				exitStatus = commandExecutor.getExitStatus();
        				logger.debug("Got this response: "+response);
        				if (exitStatus == 0) {
        					break;
        				}
        				logger.error("Unable to get the local users list from the system. " +
        						"'usermgmt.pl " + command + "' returned status " + exitStatus + ".");
        			}
        			// An exception is raised only when the last attempt failed and printed
        			// nothing; any other output is handed to the parser as a file path.
        			if ((exitStatus != 0) && StringUtil.isEmpty(response)) {
        				throw new ZebiException("Unable to get users list.");
        			}
        			// false selects sAMAccountName as the attribute holding the user name.
        			fetchLocalUsersByParsingLdapSearchResult(response, userList, false);
        		}
    		} else if (openLdapConfigService.isOpenLdapConfigured()) {
            	// The OpenLDAP settings object receives the caller's bind password before the
            	// command is built from it.
            	OpenLdapConfig oc = openLdapConfigService.getOpenLdapConfig();
            	oc.setBindPassword(password);
            	StringBuilder log = new StringBuilder();
            	// Fills log with a copy of the command whose password is replaced by asterisks;
            	// that copy is what is passed as the third argument below.
            	String command = prepareUserSearchCommand(log, oc, searchString);

            	String response = commandExecutor.executeCBCommandString(command, "usermgmt.pl", log.toString());
            	int exitStatus = commandExecutor.getExitStatus();
            	if ((exitStatus != 0) && StringUtil.isEmpty(response)) {
    				throw new ZebiException("Unable to get users list.");
    			}
            	// parse the response of the command and populate the list.
            	fetchLocalUsersByParsingLdapSearchResult(response, userList, true);
        	}
    		// Local accounts whose names start with the search text are appended after the
    		// directory results; no de-duplication is done, so a name found in both places appears
    		// twice.
    		mergeLocalUserListToLdapList(userList, searchString); 
    		// Sorting needs every entry to have a user name; the LDAP parser only keeps entries
    		// that have one, and local entries always do.
    		sortUserListByUserName(userList);
    		// LDAP entries carry only a gid, so their group names are resolved here after the
    		// merge.
    		fillMissingGroupNames(userList);
    		searchResult.setMatchesFound(userList.size());
    		searchResult.setLocalUserList(userList);
    		return searchResult;
    	}
    		
    		@RemotingInclude
    		@Secured("method#data_service/localuser#read")
    		public LocalUserSearchResult searchUserForQuota(String searchString, String password) {
    	    	logger.debug("Getting the local users list from the system.");
    	    	
    			ArrayList<LocalUser> userList = new ArrayList<LocalUser>();
    			LocalUserSearchResult searchResult = new LocalUserSearchResult();
    			
    			// Unlike searchUser, this path queries Active Directory whether or not IDMU is
    			// enabled, and builds its filter from ldapSearchCriteriaPrefix.
    			if (kerberosAccessService.isKerberosConfigured()) {
    			    
        			ActiveDirectory currentADConfig = adService.getCurrentActiveDirectoryConfig();
        			String searchDN = formulateSearchDN(currentADConfig);
            		List<String> kdcServerList = currentADConfig.getKDCServerList();
            			String response = null; 
            			int exitStatus = -1;
            			for (String krbServer : kdcServerList) {
            				String searchCriteria = quoteArgument(ldapSearchCriteriaPrefix + "(samaccountname=" + escapeLdapFilter(searchString) + "*))");
                			String command = "searchUser" + " " + searchDN + " " + searchCriteria + " " + krbServer + " true " + ldapPort;
                    		logger.info("Sending this command for ldap search {}", command);
                			response = commandExecutor.executeCBCommandString(command, "usermgmt.pl");
            				exitStatus = commandExecutor.getExitStatus();
            				logger.info("Got this response: "+response);
            				if (exitStatus == 0) {
            					break;
            				}
            				logger.error("Unable to get the local users list from the system. " +
            						"'usermgmt.pl " + command + "' returned status " + exitStatus + ".");
            			}
            			if ((exitStatus != 0) && StringUtil.isEmpty(response)) {
            				throw new ZebiException("Unable to get users list.");
            			}
            			fetchLocalUsersByParsingLdapSearchResult(response, userList, false);
        		} else if (openLdapConfigService.isOpenLdapConfigured()) {
                	OpenLdapConfig oc = openLdapConfigService.getOpenLdapConfig();
                	oc.setBindPassword(password);
                	StringBuilder log = new StringBuilder();
                	
                	String command = prepareUserSearchCommand(log, oc, searchString);

                	String response = commandExecutor.executeCBCommandString(command, "usermgmt.pl", log.toString());
                	int exitStatus = commandExecutor.getExitStatus();
                	if ((exitStatus != 0) && StringUtil.isEmpty(response)) {
        				throw new ZebiException("Unable to get users list.");
        			}
               	// parse the response of the command and populate the list.
                	fetchLocalUsersByParsingLdapSearchResult(response, userList, true);
            	}
        		mergeLocalUserListToLdapList(userList, searchString); 
        		sortUserListByUserName(userList);
        		fillMissingGroupNames(userList);
        		searchResult.setMatchesFound(userList.size());
        		searchResult.setLocalUserList(userList);
        		return searchResult;
        	}
	
	
	private String prepareUserSearchCommand(StringBuilder log, OpenLdapConfig oc, String searchString) {
		StringBuilder s = new StringBuilder();
    	// Unlike the Active Directory filters, the search text is not passed through
    	// escapeLdapFilter here.
    	String searchCriteria = quoteArgument(ldapUserSearchCriteriaPrefix + searchString + "*))");
		s.append("searchOpenLdapUser").append(" ");
		// With no bind password the command carries the two words null null in place of bind DN
		// and password.
		if(StringUtil.isEmpty(oc.getBindPassword()))
			s.append("null null").append(" ");
		else {
			// The bind DN falls back to the bind-search value when no bind entry is set.
			String bindEntry = (StringUtil.isEmpty(oc.getBindEntry())?oc.getBindSearch():oc.getBindEntry());
    		s.append(QUOTE + bindEntry + QUOTE 
    				+ " " + quoteArgument(oc.getBindPassword())).append(" ");
		}
		// Argument order is fixed: bind DN, password, secured flag, server, quoted search base,
		// quoted filter.
		s.append(oc.isSecured()).append(" ");
		s.append(oc.getServer()).append(" ");
		s.append(QUOTE+oc.getUserSearch()+QUOTE).append(" ");
		s.append(searchCriteria);
		
		// The log copy always shows getBindEntry, even when the bind-search fallback was used
		// above, and prints ****** in place of the password.
		log.append("searchOpenLdapUser").append(" ");
		log.append(oc.getBindEntry()).append(" ");
		log.append("******").append(" ");
		log.append(oc.isSecured()).append(" ");
		log.append(oc.getServer()).append(" ");
		log.append(QUOTE+oc.getUserSearch()+QUOTE).append(" ");
		log.append(searchCriteria);
		
		return s.toString();
        }

		/**
		 * Searches with a null bind password, which reaches the OpenLDAP branch through
		 * setBindPassword.
		 */
		public LocalUserSearchResult searchUser(String searchString) {
			return searchUser(searchString, null);
		}

		private String formulateSearchDN(ActiveDirectory currentADConfig) {
			
			KerberosConfig kerberosConfig = kerberosAccessService.getKerberosConfig();
			String searchDN = kerberosConfig.getSearchBaseDn();
			// Drops everything before the first "DC=": "CN=Users,DC=corp,DC=local" becomes
			// "DC=corp,DC=local". The base DN must contain "DC=", because indexOf returns -1
			// otherwise and substring(-1) throws.
			int i = searchDN.indexOf("DC=");
			return searchDN.substring(i);
		}
		
		private void fillMissingGroupNames(ArrayList<LocalUser> userList) {
			for(LocalUser user : userList) {
				// Only entries without a group name are touched; a non-numeric or null gid, or an
				// unresolvable one, throws inside the try and leaves the name null.
				if (user.getGroupName()==null) {
					String groupName = null;
					try {
						groupName = ProjectServiceHelper.getGroupNameFromGroupId(Integer.parseInt(user.getGroupId()));
						user.setGroupName(groupName);
					} catch (Exception e) {
						// ignore the exception
					}
				}
			}
		}

		private void sortUserListByUserName(ArrayList<LocalUser> userList) {
			// Case-sensitive String.compareTo ordering, so "Zed" sorts before "adam".
			Collections.sort(userList, new Comparator<LocalUser>() {

				@Override
				public int compare(LocalUser u1, LocalUser u2) {
					return u1.getUserName().compareTo(u2.getUserName());
				}
			});
		}

		private void mergeLocalUserListToLdapList(ArrayList<LocalUser> userList,
				String searchString) {
			// getLocalUserList chooses the script listing or /etc/passwd by the same configuration
			// checks as the search itself.
			ArrayList<LocalUser> localUserList = getLocalUserList();
			for(LocalUser localUser : localUserList) {
				// Case-sensitive prefix match; an empty search string matches every local user.
				if(localUser.getUserName().startsWith(searchString)) {
					userList.add(localUser);
				}
			}
		}

		private ArrayList<LocalUser> fetchLocalUsersByParsingLdapSearchResult(
				String response, ArrayList<LocalUser> userList, boolean openLdap) {
			// The script response is the path of the LDIF-style output file, which is always
			// deleted in the finally block after reading.
			File userListFile = new File(response.trim());
			Scanner sc = null;
			// OpenLDAP entries name the user in uid, Active Directory entries in sAMAccountName.
			String userKey = openLdap ? "uid" : "sAMAccountName";
			try {
				sc = new Scanner(userListFile);
				LocalUser user = null;
				while(sc.hasNextLine()) {
					String line = sc.nextLine();
					// Lines before the first "dn:" are ignored. Entries must be separated by a
					// line with no colon, because a "dn:" line met inside the inner loop is read
					// as an ordinary attribute.
					if (line.startsWith("dn:")) {
						user = new LocalUser();
						// get additional attributes of this user
						while(sc.hasNextLine()) {
							String innerLine = sc.nextLine();
							if (innerLine.contains(":")) {
								// Splitting on ":" keeps only the text up to the next colon:
								// "uidNumber: 1001" gives "1001" after trim. Attribute names match
								// case-insensitively.
								String[] components = innerLine.split(":");
								if (components[0].equalsIgnoreCase(userKey)) {
									user.setUserName(components[1].trim());
								} else if (components[0].equalsIgnoreCase("uidNumber")) {
									user.setUserId(components[1].trim());
								} else if (components[0].equalsIgnoreCase("gidNumber")) {
									user.setGroupId(components[1].trim());
								}
							} else {
								// end of an entry
								if (user.getUserName() != null) {
									// An entry without a user name is dropped, since the sort and
									// the merge rely on that name.
									userList.add(user);
								}
								user = null;
								break;
							}
						}
					}
				}
				// add the last user in case the file ended within an entry.
				if (user != null && user.getUserName() != null) {
					// Covers an entry that is still open when the file ends without a closing
					// blank line.
					userList.add(user);
				}
			} catch(FileNotFoundException e) {
				logger.error("File not found when trying parse ldap search: ", e);
			}
			finally {
				if (sc != null) {
					sc.close();
				}
				// The File reference is never null here, so this always attempts the delete, even
				// when the file was not found.
				if (userListFile != null) {
					userListFile.delete();
				}
			}
			
			return userList;
		}

    	@RemotingInclude
    	@Secured("method#data_service/localuser#read")
    	public ArrayList<LocalUser> getLocalGroupList() {
    		// Uses the same configuration rule as getLocalUserList: the script listing with no
    		// directory, /etc/group otherwise.
    		if (!kerberosAccessService.isKerberosConfigured() && !openLdapConfigService.isOpenLdapConfigured()) {
    			return getLocalGroups();
    		}
    		return readGroupsFromGroupFile();
    	}
		
		public ArrayList<LocalUser> getLocalGroups() {
			// Like getLocalUsers, the script prints the path of a temporary listing file whose
			// lines are name:gid.
			String response = commandExecutor.executeCBCommandString("groupListing", "usermgmt.pl");
			int exitStatus = commandExecutor.getExitStatus();
			logger.debug("Got this response: "+response);
			if(exitStatus != 0) {
				return new ArrayList<LocalUser>();
			}
			Scanner sc = null;
			File groupListFile = new File(response.trim());
			ArrayList<LocalUser> list = new ArrayList<LocalUser>();
			
			try {
				sc = new Scanner(groupListFile);
				while(sc.hasNextLine()) {
					String group = sc.nextLine();
					// Lines with fewer than two fields and all system groups are skipped.
					String[] components = group.split(":");
					if (components.length < 2) { 
						continue;
					}
					if (systemGroupSet.contains(components[0])) {
						continue;
					}
					LocalUser localUser = new LocalUser();
					localUser.setGroupName(components[0]);
					localUser.setGroupId(components[1]);
					list.add(localUser);
				}
			} catch(FileNotFoundException e) {
				logger.error(e.toString());
				
			}
			
			finally {
				if(null != sc){
					sc.close();
					groupListFile.delete();
				}
			}
			
			return list;
		}
		
		@RemotingInclude
		@Secured("method#data_service/localuser#read")
		public LocalUserSearchResult searchGroup(String searchString, String password) {
    		logger.debug("Getting the local groups list from the system.");
    		ArrayList<LocalUser> groupList = new ArrayList<LocalUser>();
    		LocalUserSearchResult searchResult = new LocalUserSearchResult();
    		if (kerberosAccessService.isKerberosConfigured()) {
    			ActiveDirectory currentADConfig = adService.getCurrentActiveDirectoryConfig();
    			// With Kerberos but no IDMU, no directory search runs and only matching local
    			// groups are returned.
    			if (currentADConfig.isIdmuEnabled()) {
    				String searchDN = formulateSearchDN(currentADConfig);
    				List<String> kdcServerList = currentADConfig.getKDCServerList();
    				String response = null; 
    				int exitStatus = -1;
    				for (String krbServer : kdcServerList) {
    					// (gidNumber=*) restricts results to groups that have a Unix gid;
    					// searchGroupForQuota leaves this clause out.
    					String searchCriteria = quoteArgument(groupSearchCriteriaPrefix + "(samaccountname=" + escapeLdapFilter(searchString) + "*)(gidNumber=*))");
    					String command = "searchGroup" + " " + searchDN + " " + searchCriteria + " " + krbServer + " true " + ldapPort;
                		logger.debug("Sending this command for ldap search {}", command);
    					response = commandExecutor.executeCBCommandString(command, "usermgmt.pl");
    					exitStatus = commandExecutor.getExitStatus();
    					logger.debug("Got this response: "+response);
    					if(exitStatus == 0) {
    						break;
    					}
    					logger.error("Unable to get the local groups list from the system. " +
    							"'usermgmt.pl " + command + "' returned status " + exitStatus + ".");
    				}
    				if ((exitStatus != 0) && StringUtil.isEmpty(response)) {
    					throw new ZebiException("Unable to get groups list.");
    				}
    				fetchLocalGroupsByParsingLdapSearchResult(response, groupList, false);
    			}
    		} else if (openLdapConfigService.isOpenLdapConfigured()) {
            	OpenLdapConfig oc = openLdapConfigService.getOpenLdapConfig();
            	oc.setBindPassword(password);
            	
            	StringBuilder log = new StringBuilder();
            	String command = prepareGroupSearchCommand(log, oc, searchString);

            	String response = commandExecutor.executeCBCommandString(command, "usermgmt.pl", log.toString());
            	
            	int exitStatus = commandExecutor.getExitStatus();
            	if ((exitStatus != 0) && StringUtil.isEmpty(response)) {
    				throw new ZebiException("Unable to get groups list.");
    			}
            	fetchLocalGroupsByParsingLdapSearchResult(response, groupList, true);
        	}
    		mergeLocalGroupListToLdapList(groupList, searchString);
    		sortGroupsByGroupName(groupList);
    		searchResult.setMatchesFound(groupList.size());
    		searchResult.setLocalUserList(groupList);
    		return searchResult;
    	}
		
		@RemotingInclude
		@Secured("method#data_service/localuser#read")
    	public LocalUserSearchResult searchGroupForQuota(String searchString, String password) {
        		logger.debug("Getting the local groups list from the system.");
        		ArrayList<LocalUser> groupList = new ArrayList<LocalUser>();
        		LocalUserSearchResult searchResult = new LocalUserSearchResult();
        		if (kerberosAccessService.isKerberosConfigured()) {
        			ActiveDirectory currentADConfig = adService.getCurrentActiveDirectoryConfig();
        				String searchDN = formulateSearchDN(currentADConfig);
        				List<String> kdcServerList = currentADConfig.getKDCServerList();
        				String response = null; 
        				int exitStatus = -1;
        				for (String krbServer : kdcServerList) {
        					// Same retry loop as searchGroup but without the IDMU check and
        					// without the gidNumber requirement.
        					String searchCriteria = quoteArgument(groupSearchCriteriaPrefix + "(samaccountname=" + escapeLdapFilter(searchString) + "*))");
        					String command = "searchGroup" + " " + searchDN + " " + searchCriteria + " " + krbServer + " true " + ldapPort;
                    		logger.debug("Sending this command for ldap search {}", command);
        					response = commandExecutor.executeCBCommandString(command, "usermgmt.pl");
        					exitStatus = commandExecutor.getExitStatus();
        					logger.debug("Got this response: "+response);
        					if(exitStatus == 0) {
        						break;
        					}
        					logger.error("Unable to get the local groups list from the system. " +
        							"'usermgmt.pl " + command + "' returned status " + exitStatus + ".");
        				}
        				if ((exitStatus != 0) && StringUtil.isEmpty(response)) {
        					throw new ZebiException("Unable to get groups list.");
        				}
        				fetchLocalGroupsByParsingLdapSearchResult(response, groupList, false);
        		} else if (openLdapConfigService.isOpenLdapConfigured()) {
                	OpenLdapConfig oc = openLdapConfigService.getOpenLdapConfig();
                	oc.setBindPassword(password);
                	
                	StringBuilder log = new StringBuilder();
                	String command = prepareGroupSearchCommand(log, oc, searchString);

                	String response = commandExecutor.executeCBCommandString(command, "usermgmt.pl", log.toString());
                	
                	int exitStatus = commandExecutor.getExitStatus();
                	if ((exitStatus != 0) && StringUtil.isEmpty(response)) {
        				throw new ZebiException("Unable to get groups list.");
        			}
                	fetchLocalGroupsByParsingLdapSearchResult(response, groupList, true);
            	}
        		mergeLocalGroupListToLdapList(groupList, searchString);
        		sortGroupsByGroupName(groupList);
        		searchResult.setMatchesFound(groupList.size());
        		searchResult.setLocalUserList(groupList);
        		return searchResult;
        	}

		private void fetchLocalGroupsByParsingLdapSearchResult(String response, 
        			ArrayList<LocalUser> groupList, boolean openldap) {
        		File groupListFile = new File(response.trim());
        		Scanner sc = null;
        		// OpenLDAP groups are named by cn, Active Directory groups by sAMAccountName;
        		// entries are separated and closed exactly as in the user parser.
        		String userKey = openldap ? "cn" : "sAMAccountName";
        		try {
        			sc = new Scanner(groupListFile);
        			LocalUser user = null;
        			while(sc.hasNextLine()) {
        				String line = sc.nextLine();
        				if (line.startsWith("dn:")) {
        					user = new LocalUser();
        					// get additional attributes of this group
        					while(sc.hasNextLine()) {
        						String innerLine = sc.nextLine();
        						if (innerLine.contains(":")) {
        							String[] components = innerLine.split(":");
        							if (components[0].equalsIgnoreCase(userKey)) {
        								user.setGroupName(components[1].trim());
        							} else if (components[0].equalsIgnoreCase("gidNumber")) {
        								user.setGroupId(components[1].trim());
        							}
        						} else {
        							// end of entry
        							if (user.getGroupName() != null) {
        								groupList.add(user);
        							}
        							user = null;
        							break;
        						}
        					}
        				}
        			}
        			// add the last group in case the file ended within an entry.
        			if (user != null && user.getGroupName() != null) {
        				groupList.add(user);
        			}
        		} catch(FileNotFoundException e) {
        			logger.error("File not found when trying parse ldap search: ", e);
        		}
        		finally {
        			if (sc != null) {
        				sc.close();
        			}
        			if (groupListFile != null) {
        				groupListFile.delete();
        			}
        		}
        		
        	}

		/**
		 * Same layout and password masking as prepareUserSearchCommand, but with the
		 * searchOpenLdapGroup action and the group search base.
		 */
		private String prepareGroupSearchCommand(StringBuilder log, OpenLdapConfig oc, String searchString) {
			StringBuilder s = new StringBuilder();
        	String searchCriteria = quoteArgument(ldapGroupSearchCriteriaPrefix + searchString + "*))");
    		s.append("searchOpenLdapGroup").append(" ");
    		if(StringUtil.isEmpty(oc.getBindPassword()))
    			s.append("null null").append(" ");
    		else {
    			String bindEntry = (StringUtil.isEmpty(oc.getBindEntry())?oc.getBindSearch():oc.getBindEntry());
        		s.append(QUOTE + bindEntry + QUOTE 
        				+ " " + quoteArgument(oc.getBindPassword())).append(" ");
    		}
    		s.append(oc.isSecured()).append(" ");
    		s.append(oc.getServer()).append(" ");
    		s.append(QUOTE+oc.getGroupSearch()+QUOTE).append(" ");
    		s.append(searchCriteria);
    		
    		log.append("searchOpenLdapGroup").append(" ");
    		log.append(oc.getBindEntry()).append(" ");
    		log.append("******").append(" ");
    		log.append(oc.isSecured()).append(" ");
    		log.append(oc.getServer()).append(" ");
    		log.append(QUOTE+oc.getGroupSearch()+QUOTE).append(" ");
    		log.append(searchCriteria);
    		
    		return s.toString();
        }
		
		private void sortGroupsByGroupName(ArrayList<LocalUser> list) {
			Collections.sort(list, new Comparator<LocalUser>() {

				@Override
				public int compare(LocalUser u1, LocalUser u2) {
					// Every group entry, from LDAP or local sources, has a group name, so this
					// comparison does not meet a null.
					return u1.getGroupName().compareTo(u2.getGroupName());
				}
			});			
		}

		private void mergeLocalGroupListToLdapList(ArrayList<LocalUser> list,
				String searchString) {
			// Local groups come from the script or /etc/group depending on configuration; the
			// case-sensitive prefix match mirrors the user merge.
			ArrayList<LocalUser> localGroupList = getLocalGroupList();
			for(LocalUser group : localGroupList) {
				if(group.getGroupName().startsWith(searchString)) {
					list.add(group);
				}
			}
			
		}

		@RemotingInclude
		@Secured("method#data_service/localuser#read")
   	public Map<String,List<String>> getUserGroupNameList(){
		
		// Both lists come from the script listings regardless of directory configuration, unlike
		// getLocalUserList and getLocalGroupList.
		ArrayList<String> userNames =  getLocalUserNames();
		ArrayList<String> groupNames = getLocalGroupNames();
		
		Map<String,List<String>> userGroupNames = new HashMap<String,List<String>>();
		userGroupNames.put("userNames", userNames);
		userGroupNames.put("groupNames", groupNames);
		return userGroupNames;
	}	
	
	
	public ArrayList<String> getLocalGroupNames(){
		ArrayList<String> groupNames = new ArrayList<String>();
		 // Blank names are skipped and duplicates removed with List.contains, which keeps
		 // first-seen order at quadratic cost.
		 ArrayList<LocalUser> localGroupList = getLocalGroups();
		 for(LocalUser l: localGroupList){
			 String groupName = l.getGroupName(); 
			 if( groupName != null && groupName.trim().length()> 0 && !groupNames.contains(groupName)){
				 groupNames.add(groupName);
			 }
		}
		return groupNames;
	}
	
	public ArrayList<String> getLocalUserNames(){
		 // System accounts are already removed by getLocalUsers; this only drops blanks and
		 // duplicates.
		 ArrayList<LocalUser> localUserList = getLocalUsers();
		 ArrayList<String> userNames = new ArrayList<String>();
		 for(LocalUser l: localUserList){
			String userName = l.getUserName(); 
			 if(userName != null && userName.trim().length()> 0 && !userNames.contains(userName)){
				 userNames.add(userName);
			 }
		}
		return userNames;
	}
	
	public boolean checkUser(String userName) {
		String command = "checkUser " + quoteArgument(userName);
		// True only when the script exits with status 0; any other status, including a run
		// failure, gives false.
		int response = commandExecutor.executeCBCommand(command, "usermgmt.pl");
		if(response == 0){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean checkGroup(String groupName) {
		String command = "checkGroup " + quoteArgument(groupName);
		int response = commandExecutor.executeCBCommand(command, "usermgmt.pl");
		
		if(response == 0){
			return true;
		}else{
			return false;
		}
	}

    @RemotingInclude
    @Secured("method#data_service/idmap#update_property")
	public String saveIdMapUser(LocalUser lu) {
		// The command string is built from the rule type: User, Group or, for anything else, a
		// wildcard user rule.
		String command = prepareIdMapAddCommand(lu);
		int exitStatus = commandExecutor.executeCBCommand(command, "idmapmgmt.pl");
		if (exitStatus != 0) {
			if (adErrorMessageMap.get(exitStatus) != null) {
				return adErrorMessageMap.get(exitStatus);
			} else {
				return "Unknown error";
			}
		} else {
			// After a successful mapping the Unix ids are looked up with the same list command
			// used after creating a user.
			populateInternalIds(lu);
			return "success";
		}
	}
    
    @RemotingInclude
    @Secured("method#data_service/idmap#delete")
    public void flushIdMapCache() {
    	// Any non-zero status becomes an exception rather than a message string.
    	int exitStatus = commandExecutor.executeCBCommand("FLUSH_CACHE", "idmapmgmt.pl");
    	if(exitStatus!=0) throw new ZebiException("Unable to clear idmap cache.");
    }


    @RemotingInclude
    @Secured("method#data_service/idmap#read")
    public ArrayList<LocalUser> getIdMapUserList() {
            logger.debug("LocalUserService: getting the id mapped users list from the system.");
            String response = commandExecutor.executeCBCommandString("LIST", "idmapmgmt.pl");
            logger.debug("LocalUserService: Got this response: " + response);
            int exitStatus = commandExecutor.getExitStatus();
            if (exitStatus != 0) {
                    return new ArrayList<LocalUser>();
            }
            ArrayList<LocalUser> list = new ArrayList<LocalUser>();
            
            // An exact match on this marker means no mappings exist; any other zero-status output
            // is parsed as records.
            if ("noIdMapUsers".equals(response)) return list;
            // Records are separated by "#" and fields by ":" as type:windowsName:unixName:domain;
            // records with fewer than four fields are skipped.
            String[] mappings = response.split("#");

            for (int i = 0; i < mappings.length; i++) {
                    String user = mappings[i];
                    String[] components = user.split(":");
                    if (components.length < 4) {
                            continue;
                    }                     

                    // The type decides which fields are filled: "User" sets user fields, any other
                    // value sets group fields.
                    String type = components[0];
                    LocalUser localUser = new LocalUser();
                    localUser.setIdmapRuleType(type);
                    if (type.equals("User")) {
                            localUser.setUserName(components[1]);
                            
                            // replacing backslash
                            String localUserName = components[2];
                            if (localUserName != null) {
                            	localUserName = localUserName.replaceAll("\\\\", "");
                            }
                            localUser.setLocalUserName(localUserName);
                            
                            localUser.setDomainName(components[3]);
                            localUser.setWinDisplayName(localUser.getUserName() + "@" + localUser.getDomainName());
                            localUser.setUnixDisplayName(localUser.getLocalUserName());
                    } else {
                            // Display names pair the Windows name with the domain, e.g. group
                            // "Staff" in CORP shows as Staff@CORP.
                            localUser.setGroupName(components[1]);
                            
                            // replacing backslash
                            String localGroupName = components[2];
                            if (localGroupName != null) {
                            	localGroupName = localGroupName.replaceAll("\\\\", "");
                            }
                            localUser.setLocalGroupName(localGroupName);
                            
                            
                            localUser.setDomainName(components[3]);
                            localUser.setWinDisplayName(localUser.getGroupName() + "@" + localUser.getDomainName());
                            localUser.setUnixDisplayName(localUser.getLocalGroupName());
                    }
                    list.add(localUser);
            }

           return list;
    }
    

    	private String prepareIdMapAddCommand(LocalUser lu) {
		StringBuilder s = new StringBuilder();
		// Upper-cases the domain on the caller's object as well, so later reads of lu see CORP
		// rather than corp.
		lu.setDomainName(lu.getDomainName().toUpperCase());
		// A user rule produces USERIDMAPADD winuser:"user1@CORP" unixuser:"user1", with the
		// Windows name trimmed first.
		if (lu.getIdmapRuleType().equals("User")) {
			s.append("USERIDMAPADD").append(" ");
			String winuserName = lu.getUserName().trim();
			if(winuserName.contains(" ")) {
				s.append("winuser:").append(quoteArgument(winuserName + "@" + lu.getDomainName())).append(" ")
				.append("unixuser:").append(quoteArgument(lu.getLocalUserName())).append(" ");
			}else {
				s.append("winuser:").append(quoteArgument(winuserName + "@" + lu.getDomainName())).append(" ")
				.append("unixuser:").append(quoteArgument(lu.getLocalUserName())).append(" ");
			}
		} else if (lu.getIdmapRuleType().equals("Group")) {
			s.append("GROUPIDMAPADD").append(" ");
			String wingroupName = lu.getGroupName().trim();
			if(wingroupName.contains(" ")) {
				s.append("wingroup:").append(quoteArgument(wingroupName + "@" + lu.getDomainName())).append(" ");
				s.append("unixgroup:").append(quoteArgument(lu.getLocalGroupName()));
			}else {
				s.append("wingroup:").append(quoteArgument(wingroupName + "@" + lu.getDomainName())).append(" ");
				s.append("unixgroup:").append(quoteArgument(lu.getLocalGroupName()));
			}
		} else {
			// Any other rule type maps every Windows user in the domain to the matching Unix user:
			// USERIDMAPADD winuser:*@CORP unixuser:*.
			s.append("USERIDMAPADD").append(" ");
			s.append("winuser:").append("*").append("@").append(lu.getDomainName()).append(" ")
			.append("unixuser:").append("*");
		}
		return s.toString();
	}

	private String prepareAddCommand(LocalUser lu) {
		StringBuilder s = new StringBuilder();
		s.append("userAdd").append(" ");
		s.append(quoteArgument(lu.getUserName())).append(" ");
		// 0 means the script chooses the uid; a null or non-numeric user id becomes 0.
		int uId = 0; // unspecified
		try {
			uId = Integer.parseInt(lu.getUserId());
		} catch (Exception e) {
			uId = 0;
		}
		s.append(uId).append(" ");
		s.append(quoteArgument(lu.getGroupName()));
		return s.toString();
	}

	private static String quoteArgument(String value) {
		// Wraps the value in double quotes after putting a backslash before each backslash, double
		// quote, dollar sign and backtick, so a"b$ becomes "a\"b\$". String.valueOf turns null
		// into the text null.
		return QUOTE + String.valueOf(value).replaceAll("([\\\\\"$`])", "\\\\$1") + QUOTE;
	}

	private static String escapeLdapFilter(String value) {
		StringBuilder sb = new StringBuilder();
		// Replaces backslash, asterisk, parentheses and NUL with a backslash and two hex digits,
		// so "a*b" becomes "a\2ab" and matches a literal asterisk.
		for (char c : String.valueOf(value).toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String prepareCommandForDelete(String userName) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("userDelete").append(" ");
		strBuilder.append(quoteArgument(userName));
		return strBuilder.toString();
	}
	
    private void populateInternalIds(LocalUser lu) {
    	// Sends list "<user>" "<group>"; the script is expected to print the two ids separated by
    	// one space.
    	StringBuilder commandToFindIds = new StringBuilder("list ");
    	commandToFindIds.append(quoteArgument(lu.getUserName()));

    	commandToFindIds.append(" ");
    	commandToFindIds.append(quoteArgument(lu.getGroupName()));

    	String result = commandExecutor.executeCBCommandString(commandToFindIds.toString(), "usermgmt.pl");
    	if(result!=null) {
    		 try {
				 logger.debug("Obtained uid gid as" +result.toString());
				 String[] ids = result.split(" ");
				 // Only an output of exactly two space-separated parts is used: "1001 100" sets
				 // userId 1001 and groupId 100. Any other shape leaves the ids unchanged.
				 if (ids!=null && ids.length == 2) {
				 lu.setUserId(ids[0].trim());
				 lu.setGroupId(ids[1].trim());
				 }
			} catch (Exception e) {
				logger.error("Unable to find out uid, gid" + e);
			}
    	}else {
    		logger.error("Unable to find out uid, gid because result from command execution is null or empty.");
    	}
    }
    
    public List<UserGroupQuota> getUserQuotaFromScript(String dataset){
		
		List<UserGroupQuota> userQuotaList = new ArrayList<UserGroupQuota>();
		
		// An empty dataset is refused before any command runs.
		if(StringUtil.isEmpty(dataset)) {
			throw new ZebiException("Dataset is empty");
		}
		
		String response = commandExecutor.executeCBCommandString("getUserQuota "+dataset, "usermgmt.pl");
		logger.debug("LocalUserService: Got this response: " + response);
		int exitStatus = commandExecutor.getExitStatus();
		// On success the output is parsed into one UserGroupQuota per entry; on failure the script
		// output, or a fixed message when there is none, becomes the exception text.
		if (exitStatus == 0) {
			parseResponse(userQuotaList, response, UserGroupQuota.Type.user);
			return userQuotaList;
		}else if(response == null){
			throw new ZebiException("Unable to get the response for \"usermgmt.pl getUserQuota "+dataset+"\"");			
		}else {
			throw new ZebiException(response);
		}
		
	}
    
    public List<UserGroupQuota> getGroupQuotaFromScript(String dataset){
		
		List<UserGroupQuota> groupQuotaList = new ArrayList<UserGroupQuota>();
		
		if(StringUtil.isEmpty(dataset)) {
			throw new ZebiException("Dataset is empty");
		}
		
		String response = commandExecutor.executeCBCommandString("getGroupQuota "+dataset, "usermgmt.pl");
		logger.debug("LocalUserService: Got this response: " + response);
		int exitStatus = commandExecutor.getExitStatus();
		if (exitStatus == 0) {
			parseResponse(groupQuotaList, response, UserGroupQuota.Type.group);
			return groupQuotaList;
		}else if(response == null){
			throw new ZebiException("Unable to get the response for \"usermgmt.pl getGroupQuota "+dataset+"\"");			
		}else {
			throw new ZebiException(response);
		}
		
	}
    
	private void parseResponse(List<UserGroupQuota> quotaList, String response, UserGroupQuota.Type quotaType) {
		// Output with no "#" separator yields an empty list.
		if(response.indexOf("#") > -1) {
			// Collapsing runs of whitespace to one space is what makes the space-position
			// arithmetic below reliable.
			response = response.trim().replaceAll("\\s+", " ");
			String[] resultArr  = response.split("#");
			for(String entry : resultArr) {
				
				// For the entry "a b user1 10M 1G" the second space is at index 3 and the
				// second-from-last at index 9, so the name is "user1" and the sizes are "10M 1G".
				// Names containing spaces survive because the name is taken as the middle span.
				int startPos = StringUtils.ordinalIndexOf(entry, " ", 2);
				int lastPos = StringUtils.lastOrdinalIndexOf(entry, " ", 2) ;
				
				String userName = entry.substring(startPos+1,lastPos);
				
				
				String[] sizesArr = entry.substring(lastPos+1).split(" ");
				
				double usedSize = 0d;
				
				// A used size of exactly "0" stays 0; other values are split into number and unit
				// by the regex and converted to bytes.
				if(sizesArr[0].equals("0")) { 
				} else {
					// If the used size does not match the pattern, it silently stays 0 and the
					// entry is still added.
					Matcher matcher = SizeUtil.PTTRN_SEPERATE_SIZE_AND_METRIC.matcher(sizesArr[0]);
				    if (matcher.find()) {
				    	usedSize = SizeUtil.convertUnitToBytes(Double.valueOf(matcher.group(1)),matcher.group(2));
				    } 
				}
				
				
				// The second size is the quota limit, kept as its number and unit name rather than
				// converted to bytes.
				String quota = sizesArr[1];
				
				Matcher matcher = SizeUtil.PTTRN_SEPERATE_SIZE_AND_METRIC.matcher(quota);				     
				 if (matcher.find()){
					 String s = matcher.group(2);
					 try {
						SizeUnit unit = SizeUnit.fromName(s);
					    quotaList.add(new UserGroupQuota(userName, quotaType, Double.parseDouble(matcher.group(1)), unit.getName(), usedSize));
					} catch (Exception e) {
						logger.error("LocalUserService error: "+e.getMessage());
					}  
				 } else {
					 logger.error("LocalUserService error while parsing response: Size is not in proper format for entry: "+entry);  
				 }
				
			}
		}
	}
    
}
