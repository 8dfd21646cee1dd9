/*
 * Exposes storage-service control and status to remote clients, plus node reboot, power-off and
 * peer checks passed on to HAService. Services are switched in one of two ways. The ServiceStatus
 * overloads map display names (CIFS, NFS, IDMap) to system names and run a misc.pl command at
 * once. The named enable/disable methods instead write "enabled" or "disabled" into a properties
 * file at serviceStatusFilePath. Status reads go the other way: findAllServicesStatus output is
 * parsed into entries keyed by display name, and getServiceList picks five of them in a fixed
 * order.
 */
package com.selsario.skywalk.service.servicesStatus.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.service.servicesStatus.dto.ServiceStatus;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("servicesStatusService")
@RemotingDestination
public class ServicesStatusService  extends BaseService {
	@Logging
	private Logger logger;

	@Autowired
	private CommandExecutor commandExecutor;
	@Autowired
	private ServiceStatusLogCommandExecutor serviceStatusLogCommandExecutorBridge;
	@Autowired
	private DiskService diskService;
	@Autowired
	private HAService haService;

	@Value("${appliance.model}")
	public String applianceModel;

	@Value("${service.status.file}")
	public String serviceStatusFilePath;

	private final Object statusFileLock = new Object();

	/**
	 * Allows only letters, digits and the characters _ . / : , - with no spaces. For example,
	 * "smb/server" matches, while "smb server" or an empty string fails.
	 */
	private static final Pattern SERVICE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_./:,-]+");

	/**
	 * Throws IllegalArgumentException for null or any non-matching name, and otherwise returns the
	 * name unchanged so it can be checked inline while the command string is built.
	 */
	private static String checkServiceName(String serviceName) {
		if (serviceName == null || !SERVICE_NAME_PATTERN.matcher(serviceName).matches()) {
			throw new IllegalArgumentException("Invalid service name: " + serviceName);
		}
		return serviceName;
	}

	@RemotingInclude
	@Secured("method#data_service#update_property")
	public void enableService(ServiceStatus s) {
		String serviceName = s.getServiceName();
		if ("CIFS".equals(serviceName)) {
			serviceName = "smb/server";
		} else if ("NFS".equals(serviceName)) {
			serviceName = "nfs/server";
		} else if ("IDMap".equals(serviceName)) {
			serviceName = "idmap";
		}
		commandExecutor.executeCBCommand("enableService " + checkServiceName(serviceName), "misc.pl");
	}

	/**
	 * Creates the file if needed, then loads it as properties and sets each changed state. It
	 * rewrites the file only when at least one value differs. A failed create, read or write is
	 * logged and the method returns without changing anything further.
	 */
	private void updateStatusFile( Map<String,String> serviceStateMap) {
		logger.debug("in updatestatusfile {}", serviceStatusFilePath);

		// create the service status file if it does not exist
		File serviceStatusFile = new File(serviceStatusFilePath);

		try {
			if (!serviceStatusFile.exists()) {
				serviceStatusFile.createNewFile();
			}
		} catch (Exception e) {
			logger.error("Create new service status file failed. Err: {}", e.getMessage());
			return;
		}
		// load the current service states from the file
		synchronized (statusFileLock) {
		// The lock spans load, compare and store, so concurrent calls on this instance cannot lose
		// each other's changes. The file is created outside the lock.
		Properties serviceStatusProp = new Properties();
		FileReader fr = null;
		try {
			fr = new FileReader(serviceStatusFile);
			serviceStatusProp.load(fr);
			logger.debug("loaded service status file to properties");
		} catch (Exception e) {
			logger.error("Unable to read service status file. Err: {}", e.getMessage());
			return;
		} finally {
			try {
				if (fr != null)
					fr.close();
			} catch (Exception fe) {
				logger.debug(fe.getMessage());
			}
		}
		boolean needStatusFileUpdate = false;

		for (Map.Entry<String, String> entry : serviceStateMap.entrySet()) {
			String service = entry.getKey().replaceAll(":", "\\:").replaceAll("=", "\\=");
			String newState = entry.getValue();

			// leave nfs/server untouched while its state is marked as ignore
			if (service.equals("nfs/server") && "ignore".equals(serviceStatusProp.getProperty("nfs/server")))
				continue;
			// A service missing from the file gives null here, which never equals the new state,
			// so the key is added. For example, the first enable of "iscsi/target" writes
			// iscsi/target=enabled.
			String oldState = serviceStatusProp.getProperty(service);
			if (!newState.equals(oldState)) { // modify if the state is different.
				logger.debug("setProperty service={} and state={}", service, newState);
				serviceStatusProp.setProperty(service, newState);
				needStatusFileUpdate = true;
			} else {
				logger.info("Service '{}' is already in '{}' state.", service, newState);
			}
		}

		// if nothing to be updated, don't do store file etc
		if (!needStatusFileUpdate) {
			// When nothing changed, the method returns before the write and also skips the pause.
			return;
		}

		// store rewrites the whole file from the loaded properties and adds a timestamp comment
		// line. Keys not present in the map are kept as they were loaded.
		try (FileWriter fw = new FileWriter(serviceStatusFile) ) {

			// update properties and store file
			serviceStatusProp.store(fw, "Modified on " + new Date().toString());
			logger.debug("stored service status file from properties");
		} catch (Exception e) {
			logger.error("Unable to write to service status file. Err: {}", e.getMessage());
			return;
		}
		}
		// pause after updating the status file
		try {
			// The 10-second pause runs outside the lock and only after a successful store. An
			// interrupt ends it early and is not passed on.
			Thread.sleep(10000);
		} catch(InterruptedException e) {
			// ignore it
		}

	}

	/**
	 * Puts each name into one map with the same state, so a name listed twice still becomes a
	 * single key, and all names go into one file update.
	 */
	private void enableService(List <String > serviceNameList) {
		Map<String, String> serviceStatusMap = new HashMap<>();
		for (String serviceName: serviceNameList) {
			serviceStatusMap.put(serviceName, "enabled");
		}
		updateStatusFile(serviceStatusMap);
	}
	private void disableService(List <String > serviceNameList)
	{
		Map<String, String> serviceStatusMap = new HashMap<>();
		for (String serviceName : serviceNameList) {
			serviceStatusMap.put(serviceName, "disabled");
		}
		updateStatusFile(serviceStatusMap);
	}
	@RemotingInclude
	@Secured("method#data_service/cifs#update_property")
	public void enableCIFSService() {
		List <String>serviceList = new LinkedList<>();
		serviceList.add("idmap");
		serviceList.add("smb/server");
		enableService(serviceList);
	}

	@RemotingInclude
	@Secured("method#data_service/cifs#update_property")
	public void disableCIFSService() {
		List <String>serviceList = new LinkedList<>();
		serviceList.add("idmap");
		serviceList.add("smb/server");
		disableService(serviceList);
	}

	@RemotingInclude
	@Secured("method#data_service/nfs#update_property")
	public void enableNFSService() {
		List <String>serviceList = new LinkedList<>();
		serviceList.add("nfs/server");
		enableService(serviceList);
	}

	@RemotingInclude
	@Secured("method#data_service/nfs#update_property")
	public void disableNFSService() {
		List <String>serviceList = new LinkedList<>();
		serviceList.add("nfs/server");
		disableService(serviceList);
	}

	@RemotingInclude
	@Secured("method#data_service/iscsi#update_property")
	public void enableIscsiService() {
		List <String>serviceList = new LinkedList<>();
		serviceList.add("iscsi/target");
		enableService(serviceList);
	}

	@RemotingInclude
	@Secured("method#data_service/iscsi#update_property")
	public void disableIscsiService() {
		List <String>serviceList = new LinkedList<>();
		serviceList.add("iscsi/target");
		disableService(serviceList);
	}

	@RemotingInclude
	@Secured( "method#data_service/fc#update_property")
	public void enableFcService () {
		// nothing to do
	}

	@RemotingInclude
	@Secured( "method#data_service/fc#update_property")
	public void disableFcService () {
		// nothing to do
	}


	/**
	 * Marks system/stmfproxy as enabled in the status file.
	 */
	@Secured( { "method#data_service#update_property", "method#ha#update" })
	public void enableStmfProxyService () {
		List <String>serviceList = new LinkedList<>();
		serviceList.add("system/stmfproxy");
		enableService(serviceList);
	}

	@Secured( { "method#data_service#update_property", "method#ha#update" })
	public void disableStmfProxyService () {
		List<String> serviceList = new LinkedList<>();
		serviceList.add("system/stmfproxy");
		disableService(serviceList);
	}
	
	@RemotingInclude
	@Secured("method#data_service#update_property")
	public void disableService(ServiceStatus s) {
		String serviceName = s.getServiceName();
		if ("CIFS".equals(serviceName)) {
			serviceName = "smb/server";
		} else if ("NFS".equals(serviceName)) {
			serviceName = "nfs/server";
		} else if ("IDMap".equals(serviceName)) {
			serviceName = "idmap";
		}
		commandExecutor.executeCBCommand("disableService " + checkServiceName(serviceName), "misc.pl");
	}

	@RemotingInclude
	@Secured("method#data_service#read")
	public List<String> getServiceStatusLogList() {
		List<String> logList = new ArrayList<>();
		String value = serviceStatusLogCommandExecutorBridge.getServiceStatusLogString();
		if (value != null) {
			String[] details = value.split("\\|");
			if (details != null && details.length > 0) {
				for (String log : details) {
					logList.add(log);
				}
			}
		}
		return logList;
	}

	private HashMap<String, ServiceStatus> getAllServicesStatus() {
		String response = commandExecutor.executeCBCommandString("findAllServicesStatus", "misc.pl");
		int exitStatus = commandExecutor.getExitStatus();

		HashMap<String, ServiceStatus> statusMap = new HashMap<>();

		if (exitStatus != 0) { // command failed: report every service as offline
			statusMap = getDefaultDisabledStatusMap();
		} else {
			// Each output line is expected to hold a system service name, a space, and then its
			// state.
			String serviceArray[] = response.split("\n");
			for (String service : serviceArray) {
				String statusArray[] = service.split(" ");
				ServiceStatus serviceStatus = new ServiceStatus();
				String serviceName = statusArray[0];
				// Only these five system names are renamed. Any other name is stored under its own
				// text.
				if ("smb/server".equals(serviceName)) {
					serviceName = "CIFS";
				} else if ("nfs/server".equals(serviceName)) {
					serviceName = "NFS";
				} else if ("idmap".equals(serviceName)) {
					serviceName = "IDMap";
				} else if ("iscsi/target".equals(serviceName)) {
					serviceName = "iSCSI";
				}  else if ("fc-fabric".equals(serviceName)) {
					serviceName = "FC";
				} 
				serviceStatus.setServiceName(serviceName);	
				String status = statusArray[1];
				status = status.trim();	
				// The test checks whether "online" starts with the reported state. So "online" (or
				// a prefix such as "on") is treated as Online, and "offline" or "maintenance" as
				// Offline.
				if ("online".startsWith(status)) {
					serviceStatus.setEnabled(true);
					serviceStatus.setServiceStatus("Online");
				} else {
					serviceStatus.setEnabled(false);
					serviceStatus.setServiceStatus("Offline");
				}
				statusMap.put(serviceName, serviceStatus);
			}
		}
		return statusMap;
	}

	/**
	 * Uses the same five display-name keys that getServiceList reads, so a failed status command
	 * still yields an entry for each of them.
	 */
	private HashMap<String, ServiceStatus> getDefaultDisabledStatusMap() {
		HashMap<String, ServiceStatus> statusMap = new HashMap<>();
		//cifs
		ServiceStatus s = new ServiceStatus();
		s.setEnabled(false);
		s.setServiceName("CIFS");
		s.setServiceStatus("Offline");
		statusMap.put("CIFS", s);
		//nfs
		s = new ServiceStatus();
		s.setEnabled(false);
		s.setServiceName("NFS");
		s.setServiceStatus("Offline");
		statusMap.put("NFS", s);
		//idmap
		s = new ServiceStatus();
		s.setEnabled(false);
		s.setServiceName("IDMap");
		s.setServiceStatus("Offline");
		statusMap.put("IDMap", s);
		//iscsi
		s = new ServiceStatus();
		s.setEnabled(false);
		s.setServiceName("iSCSI");
		s.setServiceStatus("Offline");
		statusMap.put("iSCSI", s);
		//fc
		s = new ServiceStatus();
		s.setEnabled(false);
		s.setServiceName("FC");
		s.setServiceStatus("Offline");
		statusMap.put("FC", s);
		return statusMap;
	}

	@RemotingInclude
	@Secured("method#data_service#read")
	public ArrayList<ServiceStatus> getServiceList() {
		ArrayList<ServiceStatus> serviceList = new ArrayList<>();
		HashMap<String, ServiceStatus> statusMap = getAllServicesStatus();		
		serviceList.add(statusMap.get("CIFS"));
		serviceList.add(statusMap.get("IDMap"));
		serviceList.add(statusMap.get("FC"));
		ServiceStatus nfs = statusMap.get("NFS");
		if (diskService.isHAAppliance()) {
			nfs.setServiceStatus ("Ignore");
		}
		serviceList.add(nfs);

		ServiceStatus iscsi = statusMap.get("iSCSI");
		serviceList.add(iscsi);
		return serviceList;
	}
	
	@Deprecated
	@RemotingInclude
	@Secured("method#hardware#reboot")
	public void poweroffZebiBox() {
		// The deprecated no-argument forms act on HAService.LOCAL_NODE. The named-node overloads
		// below pass the given node instead.
		haService.poweroffNode(HAService.LOCAL_NODE);
	}

	@Deprecated
	@RemotingInclude
	@Secured("method#hardware#reboot")
	public void restartZebiBox() {
		haService.rebootNode(HAService.LOCAL_NODE, 1);
	}

	@RemotingInclude
	@Secured("method#hardware#reboot")
	public void poweroffZebiBox(String nodeName) {
		haService.poweroffNode(nodeName);
	}

	@RemotingInclude
	@Secured("method#hardware#reboot")
	public void restartZebiBox(String nodeName) {
		haService.rebootNode(nodeName, 1);
	}

	@RemotingInclude
	@Secured("method#main#read")
	public boolean testPeerNode(String nodeName)  {
		// A result of 0 from HAService is the only value reported as true.
		return (haService.testPeerNode(nodeName) == 0);
	}

	@RemotingInclude
	@Secured("method#main#read")
	public String getControllerName (boolean local)
	{
		return haService.getControllerName(local);
	}
}
