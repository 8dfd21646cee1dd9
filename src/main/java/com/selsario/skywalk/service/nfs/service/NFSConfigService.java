/*
 * Reads and writes NFS server settings for remote clients by running script commands through
 * CommandExecutor and checking the executor's exit status after each one. Saving builds eleven
 * positional arguments from an NFSServer, runs them, and then pushes the result to the peer
 * controller through syncNFSConfig. Reading parses '#'-separated "key=value" output back into an
 * NFSServer. The exit status lives in the shared executor, so it must be read right after the
 * command it belongs to.
 */
package com.selsario.skywalk.service.nfs.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.service.nfs.dto.NFSServer;
import com.selsario.skywalk.system.service.SystemInfoService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service ("nfsService")
@RemotingDestination
public class NFSConfigService extends BaseService {

	@Logging
	private Logger logger;

	@Autowired
	private CommandExecutor commandExecutor;

	@Autowired 
	private SystemInfoService systemInfoService;

	@RemotingInclude
	@Secured("method#data_service/nfs#update_property")
	public void saveNFSConfig(NFSServer nfsServer) {
		// For example, "4.1" gives major "4" and minor "1", while "3" gives minor "0". A string
		// with two dots, such as "4.1.2", also leaves the minor at "0". A null version throws
		// before any command runs.
		String[] minVersion = nfsServer.getServerMinVersion().split("\\.");
		String minVersion_major = minVersion[0];
		String minVersion_minor = "0";
		if (minVersion.length == 2) {
			minVersion_minor = minVersion[1];
		}
		
		String[] maxVersion = nfsServer.getServerMaxVersion().split("\\.");
		String maxVersion_major = maxVersion[0];
		String maxVersion_minor = "0";
		if (maxVersion.length == 2) {
			maxVersion_minor = maxVersion[1];
		}
		
		// String values must pass checkArg, and a null string becomes the literal "null" through
		// concatenation. The two minor versions come last, after the domain.
		String command = checkArg(minVersion_major) + " " +
				checkArg(maxVersion_major) + " " +
				checkArg(nfsServer.getMaxConnections()) + " " +
				nfsServer.getServers() + " " +
				nfsServer.getListenBacklog() + " " +
				nfsServer.getLockdServers() + " " +
	            nfsServer.getLockdListenBacklog() + " " +
				nfsServer.getGracePeriod() + " " +
				checkArg(nfsServer.getSvcV4Domain()) + " " +
				checkArg(minVersion_minor) + " " +
				checkArg(maxVersion_minor);
		
		commandExecutor.executeCBCommandString ("setNFSParams " + command, 
								"misc.pl");
		int retVal = commandExecutor.getExitStatus();
		// A failed save stops here, so the peer is not synced.
		if (retVal != 0)
			throw new ZebiException ("Unable to save settings to NFS server.");

		// This runs only after a successful local save. If it fails, it throws even though the
		// local settings were already changed.
		syncNFSConfig ();
	}
	
	@RemotingInclude
	@Secured("method#data_service/nfs#read")
	public NFSServer getNFSConfig() {
		String configVal = commandExecutor.executeCBCommandString ("getNFSServiceParams", 
								"misc.pl");
		int retVal = commandExecutor.getExitStatus();
		// The output must start with "server". Fields 0 to 7 are "key=value" pairs, and the text
		// after the first '=' is trimmed, so "x= 4 " gives "4". Missing fields throw
		// ArrayIndexOutOfBoundsException, and non-numeric counts throw NumberFormatException.
		if (retVal == 0 && configVal.startsWith("server")) {
			String[] params = configVal.split("#");
			NFSServer nfsServer = new NFSServer();
			
			String minVersion = params[0].split("=")[1].trim();
			String maxVersion = params[1].split("=")[1].trim();
			nfsServer.setMaxConnections(params[2].split("=")[1].trim());
			nfsServer.setServers(Integer.parseInt(params[3].split("=")[1].trim()));
			nfsServer.setListenBacklog(Integer.parseInt(params[4].split("=")[1].trim()));
			nfsServer.setLockdServers(Integer.parseInt(params[5].split("=")[1].trim()));
			nfsServer.setLockdListenBacklog(Integer.parseInt(params[6].split("=")[1].trim()));
			nfsServer.setGracePeriod(Integer.parseInt(params[7].split("=")[1].trim()));
			// The two domain fields are taken whole, without splitting on '='.
			nfsServer.setSvcV4Domain(params[8].trim());
			nfsServer.setDnsV4Domain(params[9].trim());
			// A major of 4 with field 10 "k=1" becomes "4.1"; a major of 3 stays "3" and field 10
			// is not read, so output with fewer fields still works for lower versions.
			if (Integer.parseInt(minVersion) >= 4) {
				minVersion = minVersion + "." + params[10].split("=")[1].trim();
			}
			nfsServer.setServerMinVersion(minVersion);
			if (Integer.parseInt(maxVersion) >= 4) {
				maxVersion = maxVersion + "." + params[11].split("=")[1].trim();
			}
			nfsServer.setServerMaxVersion(maxVersion);
			
			return nfsServer;
		}
		
		throw new ZebiException ("Unable to fetch NFS server parameters!");
	}
	
	// Allows only letters, digits and . _ = : -, so spaces cannot split a value into extra
	// arguments. An empty string matches, and null is returned unchanged.
	private static String checkArg(String value) {
		if (value != null && !value.matches("[A-Za-z0-9._=:-]*"))
			throw new ZebiException ("Invalid NFS server parameter.");
		return value;
	}

	// Runs two commands in order, and either a non-zero status or any exception ends in a
	// ZebiException. Exceptions thrown inside the try are caught and replaced by one with the same
	// message.
	private void syncNFSConfig () {
		try {
			commandExecutor.executeCBCommandString("getNFSServiceParams 1", "misc.pl");	
			int exitStatus = commandExecutor.getExitStatus();        
			if (exitStatus != 0) {
				String errorMessage = "Error in syncing the NFS config to node: " + systemInfoService.getPeerControllerName();
				logger.debug(errorMessage);
				throw new ZebiException (errorMessage);
			}
			commandExecutor.executeCBCommandString("updateSystemResource sys_nfscfg systemUserResourceGroup .tmp", "ha.sh"); 
			exitStatus = commandExecutor.getExitStatus();        
			if (exitStatus != 0) {
				String errorMessage = "Error in syncing the NFS config to node: " + systemInfoService.getPeerControllerName();
				logger.debug(errorMessage);
				throw new ZebiException (errorMessage);
			}				
		} catch (Exception e) {
			String errorMessage = "Error in syncing the NFS config to node: " + systemInfoService.getPeerControllerName();
			logger.debug(errorMessage);
			throw new ZebiException (errorMessage);
		}
		// Reached only when both commands have exited with status 0.
		logger.info ("NFS configuration is synced to node: " + systemInfoService.getPeerControllerName());
	}
}
