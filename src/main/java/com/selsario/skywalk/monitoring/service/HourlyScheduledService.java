/*
 * Runs three clock-drift checks on a one-thread scheduler, first at initialization and then an
 * hour after each run ends, until the bean is destroyed. The local controller is compared with the
 * HA peer (only when HA is supported), with each KDC server of a domain-joined Active Directory
 * setup queried over NTP, and with the first NTP server that answers. Each check looks up a
 * threshold in seconds by event code. No threshold skips it, drift beyond it sends an event, and
 * drift within it deletes the stored event-processed record for that code and target.
 */
package com.selsario.skywalk.monitoring.service;

import com.selsario.skywalk.common.dao.EventProcessedDetailsRecordsDao;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.network.service.SystemConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.common.PoolResourceEventDBHelper;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.ExternalServerTimeDriftEventData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventDataIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventTypeIF;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.activeDirectory.service.ADService;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for scheduling self-activating tasks at 1-hour intervals. 
 *
 * Each run checks the time difference between the controllers, between the AD server(s) and the
 * controller, and between the NTP server and the controller, and sends an alert when the
 * configured threshold is exceeded.
 */

@Service("hourlyScheduledService")
public class HourlyScheduledService extends BaseService{

	@Autowired
	private AuthenticationService authenticationService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private EventCreatorIF eventCreatorIF;
	@Autowired
	private SystemInfoService systemInfoService;
	@Autowired
	private PoolResourceService poolResourceService;
	@Autowired
	private HAService haService;
	@Autowired
	private SystemConfigService systemService;
	@Autowired
	private PeerMonitoringService peerMonitoringService;
	@Autowired
	private ADService adService;
	@Autowired
	private NotificationConfigurationService notificationConfigurationService;
	/**
	 * A single thread means runs never overlap; scheduleWithFixedDelay counts the hour from the
	 * end of one run to the start of the next.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * ID, AD_ID and NTP_ID are the first EventGeneralData argument of the peer, AD and NTP events
	 * respectively.
	 */
	public static final String ID = "peer-monitor";
	public static final String AD_ID = "ad-server";
	public static final String NTP_ID = "ntp-server";

	@PostInitialize
	public void initService() {
		// start with a 0 delay and schedule for every hour
		scheduler.scheduleWithFixedDelay(new HourlyScheduledWorker(), 0, 1, TimeUnit.HOURS);
	}

	@PreDestroy
	public void stopService() {
		// shutdownNow interrupts a run in progress and cancels the pending one; the executor
		// cannot be used again after this.
		scheduler.shutdownNow();
	}

	private class HourlyScheduledWorker implements Runnable{
		@Override
		public void run() {
			// The system role is granted on the scheduler thread before any service call. An
			// exception escaping run would suppress every later execution of this periodic task,
			// which is why each check catches its own exceptions.
			authenticationService.grantSystemRole();
			if(haSupported()) {
				try {
					checkTimeDrift();
				}catch (Exception ignore) {
					logger.debug("Error in getting time difference between controllers.");
				}
			}
			try {
				checkADServiceTimeDrift();
			}catch (Exception ignore) {
				logger.debug("Error in getting time difference between AD server(s) and controller");
			}
			try {
				checkTimeDriftWithNTPServer();
			}catch(Exception ignore) {
				logger.debug("Error in getting time difference between NTP server(s) and controller");
			}
		}

		private void checkTimeDrift() {
			// The dummy event exists only to supply the event code for the threshold lookup; all
			// three checks pass the same "*" second argument.
			NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class,
					PeerEventTypeIF.PEER_CONTROLLER_TIME_DRIFT);
			String configuredThreshold = notificationConfigurationService.getConfiguredThreshold(dummyEvent.getCode(), "*");
			// With no configured threshold the check is off, and nothing is sent or deleted.
			if(null == configuredThreshold) {
				return;
			}
			boolean peerNodeReachableRecently = peerMonitoringService.isPeerNodeReachableRecently();
			boolean peerZebiUp = peerMonitoringService.isPeerZebiUp();
			// If the peer was not reachable recently or is not up, neither branch runs, so any
			// existing record is left as it is.
			if(peerNodeReachableRecently && peerZebiUp) {
				long peerCT = haService.getCurrentTime(HAService.PEER_NODE);
				long localCT = haService.getCurrentTime(HAService.LOCAL_NODE);
				// Integer division truncates: local 1,000,500,900 ms and peer 1,000,000,000 ms
				// give 500,900 ms, so 500 s, and with a threshold of 300 an event is sent.
				long deltaSeconds = (localCT - peerCT)/1000;
				String peerHostName = clusterService.getPeerHostName();
				String peerControllerName = systemInfoService.getPeerControllerName();
				String localHostName = clusterService.getLocalHostName();
				String localControllerName = systemInfoService.getLocalControllerName();
				// Form is localhost-localcontroller-peerhost-peercontroller; the same string is
				// the alert target and the delete key, so both branches must see it unchanged.
				String targetEntity = localHostName + "-" + localControllerName + "-" + peerHostName + "-" + peerControllerName;
				// Long.valueOf throws NumberFormatException for a non-numeric threshold; run
				// catches it and logs at debug level only.
				if(deltaSeconds > Long.valueOf(configuredThreshold)) {
					try {
						PeerEventDataIF peerEventDataIF = new PeerEventDataIF(peerCT, localCT, deltaSeconds, peerHostName, peerControllerName, 
								localHostName, localControllerName);
						PeerEventTypeIF peerEventTypeIF = PeerEventTypeIF.PEER_CONTROLLER_TIME_DRIFT;
						Map<String, String> eventDescriptionParameters = new HashMap<>();
						eventDescriptionParameters.put("<time_difference>", Long.toString(deltaSeconds));
						EventGeneralData eventGeneralData = new EventGeneralData(ID, targetEntity, "", eventDescriptionParameters);
						eventCreatorIF.createAndSendEvent(PeerEventIF.class, peerEventTypeIF, eventGeneralData, peerEventDataIF);
					}
					catch(Exception e){
						logger.error("Failed to send alert for Time Difference detected in controllers");
						logger.debug("Failed to send alert for Time Difference detected in controllers", e);
					}
				} else {
					// A drift at or below the threshold removes the stored record for this event
					// code and target.
					EventProcessedDetailsRecordsDao daoInstance = PoolResourceEventDBHelper.getEventProcessedDetailsDaoInstance(poolResourceService,
							null);
					PeerEventTypeIF peerEventTypeIF = PeerEventTypeIF.PEER_CONTROLLER_TIME_DRIFT;
					dummyEvent = eventCreatorIF.createDummyEvent(PeerEventIF.class, peerEventTypeIF);
					daoInstance.deleteRecordByEventCodeAndTarget(dummyEvent.getCode(), targetEntity);
				}
			}
		}

		private void checkADServiceTimeDrift() throws Exception{
			// Without any AD configuration the method returns before the threshold is even read.
			ActiveDirectory currentADConfig = adService.getCurrentActiveDirectoryConfig();
			if (null == currentADConfig) {
				return;
			}
			NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class,
					IntelliFlashEventTypeIF.AD_SERVER_TIME_DRIFT);
			String configuredThreshold = notificationConfigurationService.getConfiguredThreshold(dummyEvent.getCode(), "*");
			if(null == configuredThreshold) {
				logger.error("No threshold configured for AD time difference");
				return;
			}
			List<Pair<String, Long>> kdcServersWithTimeDrift = new ArrayList<>();
			boolean activeDirectoryConfig = currentADConfig.isActiveDirectoryConfig();
			String joinMode = currentADConfig.getJoinMode();
			// Only a domain join is checked; AD turned off, a null join mode or any other mode
			// just logs at debug level.
			if (activeDirectoryConfig && (null != joinMode) && joinMode.equals("DOMAIN")) {
				List<String> kdcServerList = currentADConfig.getKDCServerList();
				// Returning here on an empty KDC list means a record from an earlier drift is not
				// deleted in this run.
				if (kdcServerList.isEmpty()) {
					logger.debug("AD Server is not configured. "
							+ "Couldn't calculate the time difference between AD Server and controller");
					return;
				}
				for (String kdcServer : kdcServerList) {
					// A SocketException from one server leaves both this loop and the method, so
					// later servers are not queried in that run.
					Pair<String, Long> kdcServerWithTimeDrift = checkADServiceTimeDrift(kdcServer, Long.valueOf(configuredThreshold));
					if (null != kdcServerWithTimeDrift) {
						kdcServersWithTimeDrift.add(kdcServerWithTimeDrift);
					}
				}
				String localHostName = systemInfoService.getLocalHostName();
				String localControllerName = systemInfoService.getLocalControllerName();
				String target = localHostName + "-" + localControllerName;
				// One event covers every drifting KDC server; when none drift, the record for the
				// local host-controller target is deleted.
				if(!kdcServersWithTimeDrift.isEmpty()) {
					sendTimeADServerTimeDriftNotification(kdcServersWithTimeDrift, target, configuredThreshold);
				} else {
					EventProcessedDetailsRecordsDao daoInstance = PoolResourceEventDBHelper
							.getEventProcessedDetailsDaoInstance(poolResourceService, null);
					IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.AD_SERVER_TIME_DRIFT;
					dummyEvent = eventCreatorIF.createDummyEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF);
					daoInstance.deleteRecordByEventCodeAndTarget(dummyEvent.getCode(), target);
				}
			} else {
				logger.debug("Active Directory is not configured. Couldn't calculate the time difference between AD Server and controller"); 
			}
		}

		private Pair<String, Long> checkADServiceTimeDrift(String kdcServer, long threshold) throws SocketException {
			// A new client per server; the finally block closes it on every path, the rethrown
			// SocketException included.
			NTPUDPClient client = new NTPUDPClient();
			// Each request waits up to 30,000 ms; a server that does not answer in time fails with
			// an IOException caught below.
			client.setDefaultTimeout(30000);

			try {
				client.open();
				try {
					InetAddress hostAddress = InetAddress.getByName(kdcServer);
					logger.debug("> " + hostAddress.getHostName() + "/" + hostAddress.getHostAddress());
					TimeInfo info = client.getTime(hostAddress);
					// computeDetails fills in the offset read on the next line, which is in
					// milliseconds.
					info.computeDetails();
					Long offsetValue = info.getOffset();
					// Division truncates before abs: an offset of -4,500 ms gives -4 and then 4 s,
					// which stays within a threshold of 4 because equality counts as in range.
					long offsetValueInSeconds = Math.abs(offsetValue/1000);
					if (offsetValueInSeconds <= threshold) {
						return null;
					} else {
						return new Pair<>(kdcServer, offsetValueInSeconds);
					}
				}
				catch (UnknownHostException e) {
					logger.debug("Unknown host Exception while getting AD Server time", e);
					logger.error("Unknown host Exception while getting AD Server time");
				}
				catch (IOException e) {
					logger.debug("Timeout or IO Exception while getting AD Server time", e);
					logger.error("Timeout or IO Exception while getting AD Server time");
				}
			} catch (SocketException e) {
				logger.debug("Socket Exception while checking AD Server");
				logger.error("Socket Exception while checking AD Server");
				throw e;
			} finally {
				client.close();
			}
			return null;
		}

		public void sendTimeADServerTimeDriftNotification(List<Pair<String, Long>> kdcServersWithTimeDrift, String target, String configuredThreshold) {
			try {
				String localHostName = systemInfoService.getLocalHostName();		
				String localControllerName = systemInfoService.getLocalControllerName();
				
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				eventDescriptionParameters.put("<time_difference>", configuredThreshold);
				eventDescriptionParameters.put("<array_os_name>", systemInfoService.getArrayOSName());
				
				List<IEventSpecificDataIF> eventSpecificDataIFList = new ArrayList<>();
				
				for(Pair<String, Long> kdcServer : kdcServersWithTimeDrift) {
					// Each drifting KDC server becomes an entry with its name and its offset in
					// seconds, host and controller left null.
					eventSpecificDataIFList.add(new ExternalServerTimeDriftEventData(kdcServer.getFirst(), null, null, kdcServer.getSecond()));
				}
				
				// A final entry carries only the local host and controller names.
				eventSpecificDataIFList.add(new ExternalServerTimeDriftEventData(null, localHostName, localControllerName, null));
				
				IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(eventSpecificDataIFList);
				
				
				IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.AD_SERVER_TIME_DRIFT;
				EventGeneralData eventGeneralData = new EventGeneralData(AD_ID, target, "", eventDescriptionParameters);
				eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
			}
			catch(Exception e){
				logger.error("Failed to send alert for Time Difference detected between AD Server and Controller ");
				logger.debug("Failed to send alert for Time Difference detected between AD Server and Controller ", e);
			}
		}

		private void checkTimeDriftWithNTPServer() {
			List<String> timeServers = systemService.getNTP().getTimeServers();
			Triplet<String, Date, ZebiException> ntpServerTime = getFirstNTPServerTime(timeServers);
			// A null result means no server time was obtained; the method returns before the
			// threshold lookup, so no record is deleted either.
			if(null == ntpServerTime) {
				logger.error("Failed to get Time from the configured NTP Servers. "
							+ "Could not send alert for Time Difference detected between NTP Server and Controller.");
				return;
			}
			NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class,
					IntelliFlashEventTypeIF.NTP_SERVER_TIME_DRIFT);
			String configuredThreshold = notificationConfigurationService.getConfiguredThreshold(dummyEvent.getCode(), "*");
			if(null == configuredThreshold) {
				return;
			}
			String ntpServer = ntpServerTime.getFirst();
			// Example: NTP time 1,000,010,000 ms and local 1,000,000,000 ms give 10,000 ms, so 10
			// s; the absolute value makes either direction count.
			long ntpTimeInMilliSeconds = ntpServerTime.getSecond().getTime();
			Date date = Calendar.getInstance().getTime();
			long timeInMilliSeconds = date.getTime();
			long timeDifference = Math.abs(ntpTimeInMilliSeconds - timeInMilliSeconds);
			long timeDifferenceInSeconds = timeDifference / 1000;
			String localHostName = systemInfoService.getLocalHostName();
			String localControllerName = systemInfoService.getLocalControllerName();
			String target = localHostName + "-" + localControllerName;
			// Strictly greater: a difference equal to the threshold counts as in range and deletes
			// the record.
			if (timeDifferenceInSeconds > Long.valueOf(configuredThreshold)) {
				try{
					Map<String, String> eventDescriptionParameters = new HashMap<>();
					eventDescriptionParameters.put("<time_difference>", Long.toString(timeDifferenceInSeconds));
					eventDescriptionParameters.put("<array_os_name>", systemInfoService.getArrayOSName());
					
					ExternalServerTimeDriftEventData serverEventData = new ExternalServerTimeDriftEventData(ntpServer, localHostName, localControllerName, timeDifference);
					IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(serverEventData);
					
					IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.NTP_SERVER_TIME_DRIFT;
					EventGeneralData eventGeneralData = new EventGeneralData(NTP_ID, target, "", eventDescriptionParameters);
					eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
				}
				catch(Exception e){
					logger.error("Failed to send alert for Time Difference detected between NTP Server and Controller.");
					logger.debug("Failed to send alert for Time Difference detected between NTP Server and Controller.", e);
				}
			} else {
				// The target has the same host-controller form as the AD check, but the event code
				// differs, so the two records are kept apart.
				EventProcessedDetailsRecordsDao daoInstance = PoolResourceEventDBHelper
						.getEventProcessedDetailsDaoInstance(poolResourceService, null);
				IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.NTP_SERVER_TIME_DRIFT;
				dummyEvent = eventCreatorIF.createDummyEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF);
				daoInstance.deleteRecordByEventCodeAndTarget(dummyEvent.getCode(), target);
			}
		}

		private Triplet<String, Date, ZebiException> getFirstNTPServerTime(List<String> ntpServers) {
			// Both lists are created here and not read after the call; only the returned triplet
			// is used, its Date giving the server time.
			List<Triplet<String, Date, ZebiException>> ntpServerTimes = new ArrayList<>();
			List<Triplet<String, Date, ZebiException>> failedNtpServerTimes = new ArrayList<>();
			return systemService.getNTPServerTimes(ntpServers, ntpServerTimes, failedNtpServerTimes, true, false);
		}
	}
}
