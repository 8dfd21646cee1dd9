/*
 * Checks a remote upgrade server and the HA peer for newer packages of five kinds (ZEBI, TDPS,
 * VCP, WEBDOCS, POWERSHELL), fetches them into per-type folders, records each one in the download
 * tracking table, and reports progress through upgrade events. A scheduler call or
 * checkForUpgrades registers a token and starts an UpgradeDownloadWorker thread. The worker cleans
 * stale records, checks the server, pulls missing ZEBI and TDPS versions first from the peer and
 * then from the server, and then handles WEBDOCS, VCP and POWERSHELL. The outer class supplies the
 * HTTP calls, archive extraction, version comparison and the public queries that list upgradable
 * versions for this node and its peer. Static completion flags and a static token set are shared
 * by every worker.
 */
package com.selsario.skywalk.zebiupgrade.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.VMWarePluginRegService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.healthcheck.dao.HealthCheckSchedulerDao;
import com.selsario.skywalk.healthcheck.service.HealthCheckService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeDownloadEventData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventTypeIF;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.ssl.service.SslService;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.tdps.service.TDPSService;
import com.selsario.skywalk.zebiInfo.CustomerInfo;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
import com.selsario.skywalk.zebiupgrade.MessageMapper;
import com.selsario.skywalk.zebiupgrade.UpgradeErrorCode;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;
import com.selsario.skywalk.zebiupgrade.dao.UpgradeDownloadTrackingDao;
import com.selsario.skywalk.zebiupgrade.dto.UpgradeDownloadTracking;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.PreDestroy;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service that is also a scheduler target: run(token, pool) and checkForUpgrades both end
 * in runUpgradeDownloader, which starts one worker thread per call. The two entry points differ
 * only in the token used and in whether "not available" events are sent.
 */
@Service
public class UpgradeDownloadManager extends BaseZFSService implements ISchedulerInterface {

	/**
	 * Which of the two server URLs is used is decided per call by getZebiUpgradeUrl, based on the
	 * internal-server flag below.
	 */
	@Value("${zebi.upgrade.server.url}")
	private String zebiUpgradeUrl;
	@Value("${zebi.upgrade.internal.server.url}")
	private String zebiInternalUpgradeUrl;
	/**
	 * Root download folder, created first in startService. The per-type folders below are joined
	 * to a version string with no separator, so each configured path is expected to end with a
	 * slash.
	 */
	@Value("${base.upgrade.download.path}")
	private String baseUpgradeDownloadPath;
	@Value("${zebi.upgrade.download.path}")
	private String zebiUpgradeDownloadPath;
	@Value("${zebi.upgrade.manual.upload.path}")
	private String manualUploadPath;

	/**
	 * When true, requests go to the internal URL, and the value is also sent to the server as the
	 * "selsarioInternal" form field.
	 */
	@Value("${selsario.internal.server}")
	private boolean selsarioInternalServer = false;

	@Value("${tdps.upgrade.download.path}")
	private String tdpsUpgradeDownloadPath;

	@Value("${powerShell.upgrade.download.path}")
	private String psUpgradeDownloadPath;

	@Value("${zebi.api.version}")
	private String zebiApiVersion;

	/**
	 * Used as both timeouts passed to sslService.getHttpClientInstance for every HTTP client built
	 * here.
	 */
	@Value("${zebi.upgrade.connect.timeout.seconds}")
	private int zebiUpgradeConnectTimeoutSeconds;

	@Value("${webdocs.upgrade.download.path}")
	private String webdocsUpgradeDownloadPath;

	@Value("${vcp.upgrade.download.path}")
	private String vcpUpgradeDownloadPath;

	@Value("${scheduled.health.check.enabled:FALSE}")
	private String scheduledHealthCheckEnabled = "FALSE";

	/**
	 * Compared case-insensitively with "true" after each valid ZEBI download to decide whether
	 * upgradeHealthCheckPackage runs.
	 */
	@Value("${autoupgrade.health.check.package:TRUE}")
	private String autoupgradeHealthCheckPackage = "TRUE";

	@Autowired
	private UpgradeDownloadTrackingDao udtDao;
	@Autowired
	private HAUpgrade haUpgrade;
	@Autowired
	private SystemPropertyDao systemPropertyDao;
	@Autowired
	private UpgradeManager upgradeManager;
	@Autowired
	private CustomerInfoService customerInfoService;
	@Autowired
	private NetworkService networkService;
	@Autowired
	private HAService haService;
	@Autowired
	private DiskService diskService;
	@Autowired
	private AuthenticationService authService;
	@Autowired
	private TDPSService tdpsService;
	@Autowired
	private EventCreatorIF eventCreatorIF;
	@Autowired
	private SystemInfoService systemInfoService;
	@Autowired
	private CommonInfoService commonInfoService;
	@Autowired
	private SslService sslService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private VMWarePluginRegService pluginService;
	@Autowired
	HealthCheckSchedulerDao healthCheckSchedulerDao;
	@Autowired
	private UpgradeService upgradeService;
	@Autowired
	private HealthCheckService healthCheckService;

	/**
	 * Built in startService from the array OS name, so extractUpgradeFile must not run before
	 * startService has finished.
	 */
	private MessageMapper messagesMapper;

	/**
	 * These type strings are stored as the tracking table's upgrade type, sent as the upgradeType
	 * form field, and used as switch labels in notifyDownloadProgress.
	 */
	private static final String UPGRADE_TYPE_ZEBI = "ZEBI";
	protected static final String UPGRADE_TYPE_TDPS = "TDPS";
	public static final String UPGRADE_TYPE_VCP = "VCP";
	protected static final String UPGRADE_TYPE_POWERSHELL = "POWERSHELL";
	private static final String UPGRADE_TYPE_WEBDOCS = "WEBDOCS";

	/**
	 * Fixed locations of the live WEBDOCS content; upgradeWebdocs swaps files in and out of these
	 * paths.
	 */
	private static final String WEBDOCS_ZIP_FILE_DIR_PATH = "/zebi/opt/tomcat/webapps";
	private static final String WEBDOCS_ZIP_FILE_PATH = "/zebi/opt/tomcat/webapps/webdocs.zip";
	private static final String WEBDOCS_FOLDER_PATH = "/zebi/opt/tomcat/webapps/webdocs";

	/**
	 * Backup names used by upgradeWebdocs to hold the previous folder and zip while the new zip is
	 * unpacked.
	 */
	String WEBDOCS_FOLDER_PATH_BACKUP = "/zebi/opt/tomcat/webapps/webdocs.bkp";
	String WEBDOCS_ZIP_FILE_PATH_BACKUP = "/zebi/opt/tomcat/webapps/webdocs.zip.bkp";
	/**
	 * Form field names and values posted to the upgrade server by getDownloadVersionInfo.
	 */
	private static final String PARAM_UPGRADE_TYPE = "upgradeType";
	private static final String PARAM_CURRENT_ZEBI_VERSION = "cv";
	private static final String PARAM_CURRENT_TDPS_VERSION = "tdpsVersion";
	private static final String PARAM_CURRENT_VCP_VERSION = "vcpVersion";
	private static final String PARAM_CURRENT_PS_VERSION = "powerShellVersion";
	private static final String PARAM_TYPE = "t";
	private static final String PARAM_TYPE_VALUE = "getVersionInfo";
	private static final String PARAM_TYPE_ZEBI_API_VERSION = "zebiApiVersion";

	/**
	 * Keys read from the server's version maps and used in the maps this class builds, so both
	 * sides must use the same key text.
	 */
	private static final String ZEBI_VERSION = "ZEBI_VERSION";
	private static final String TDPS_VERSION = "TDPS_VERSION";
	private static final String POWER_SHELL_VERSION = "PS_VERSION";

	private static final String VCP_VERSION = "VCP_VERSION";
	/**
	 * Key that carries the tracking row's upgradable-from value; getCommonAvailableVersionInfo and
	 * getNonAvailableVersionInfo match on it together with ZEBI_VERSION.
	 */
	private static final String UPGRADE_FROM_VERSION = "UPGRADE_FROM_VERSION";
	private static final String RELEASE_NOTES_FILE_NAME = "release-notes.txt";
	// For UNIS OEM versions
	private static final String RELEASE_NOTES_UNIS_FILE_NAME = "release-notes-unis.txt";
	/**
	 * Static flags set when a ZEBI or TDPS package was fetched from the central server (ZEBI) or
	 * stored (TDPS) during the current run. Every worker resets them at the start of run, and run
	 * reads them to decide whether to prompt the peer to download right away.
	 */
	private static boolean DOWNLOAD_COMPLETED = false;
	private static boolean TDPS_DOWNLOAD_COMPLETED = false;
	public static final String PS_FILE_PATH = "/zebi/apps/pstk/";

	/**
	 * The POWERSHELL installer version is read from this XML file under PS_FILE_PATH by
	 * getPowerShellInstallerVersion.
	 */
	private static final String PS_INFO_XML_FILE_NAME = "pstk-properties.xml";
	private static final String PS_INFO_XML_ENTRY_TYPE_VERSION = "version";

	/**
	 * Script passed to commandExecutor to upgrade the health check package from an extracted ZEBI
	 * folder.
	 */
	private static final String HEALTHCHECK_UPGRADE_SCRIPT = "hc_autoupgrade_launch.sh";

	/**
	 * Shared Jackson mapper used to parse the server's JSON list of version maps.
	 */
	private final ObjectMapper om = new ObjectMapper();

	@Logging
	protected Logger logger;
	/**
	 * Tokens of workers now running. A second start with a token already in the set is refused,
	 * and each worker removes its own token when it ends. Access goes only through the static
	 * synchronized helpers below.
	 */
	private static final HashSet<String> ACTIVE_TOKEN_SET = new HashSet<String>();
	/**
	 * Holds only the most recently started worker, so stopService can interrupt that thread alone.
	 */
	private Thread currentWorkerThread = null;
	/**
	 * Default name for messages and event parameters, replaced in startService when
	 * systemInfoService reports a non-blank name.
	 */
	private String arrayOSName = "IntelliFlash";

	/**
	 * Called on bean destruction. It interrupts the last started worker if it is still alive;
	 * earlier workers are not tracked.
	 */
	@PreDestroy
	public void stopService() {
		if (currentWorkerThread != null && currentWorkerThread.isAlive()) {
			currentWorkerThread.interrupt();
			currentWorkerThread = null;
		}
	}

	/**
	 * Runs after initialization to create each download folder that is missing. File.mkdir creates
	 * only the last path element and returns false instead of throwing, so a missing parent leaves
	 * that folder absent without any error.
	 */
	@PostInitialize
	public void startService() {
		File f = new File(baseUpgradeDownloadPath);
		if (!f.exists())
			f.mkdir();
		f = new File(zebiUpgradeDownloadPath);
		if (!f.exists())
			f.mkdir();
		f = new File(manualUploadPath);
		if (!f.exists())
			f.mkdir();
		f = new File(tdpsUpgradeDownloadPath);
		if (!f.exists())
			f.mkdir();

		f = new File(webdocsUpgradeDownloadPath);
		if (!f.exists())
			f.mkdir();

		f = new File(vcpUpgradeDownloadPath);
		if (!f.exists())
			f.mkdir();
		
		f = new File(psUpgradeDownloadPath);
		if (!f.exists())
			f.mkdir();

		// The OS name is fetched twice, once for the blank check and once for the assignment.
		if (!StringUtil.isWhite(systemInfoService.getArrayOSName())) {
			arrayOSName = systemInfoService.getArrayOSName();
		}
		messagesMapper = new MessageMapper(arrayOSName);
	}

	/**
	 * The three token helpers share the class lock, so a check and an add never interleave with a
	 * remove from a finishing worker.
	 */
	private static synchronized boolean isTokenActive(String token) {
		return ACTIVE_TOKEN_SET.contains(token);
	}

	/**
	 * Returns false when the token is already present; runUpgradeDownloader treats that as
	 * "already running".
	 */
	private static synchronized boolean addTokenToActiveSet(String token) {
		return ACTIVE_TOKEN_SET.add(token);
	}

	private static synchronized void removeTokenFromActiveSet(String token) {
		ACTIVE_TOKEN_SET.remove(token);
	}

	public boolean isSelsarioInternalServer() {
		return selsarioInternalServer;
	}

	public void setSelsarioInternalServer(boolean selsarioInternalServer) {
		this.selsarioInternalServer = selsarioInternalServer;
	}

	/**
	 * Every server call (connectivity, version info) reads the URL through this method, so a
	 * change to the flag takes effect on the next call.
	 */
	public String getZebiUpgradeUrl() {
		return selsarioInternalServer ? zebiInternalUpgradeUrl : zebiUpgradeUrl;
	}

	/**
	 * A null argument leaves the stored setting unchanged. Otherwise the Boolean is stored as
	 * "true" or "false" under upgrade_download_enabled.
	 */
	public void setUpgradeDownloadEnabled(Boolean upgradeDownloadEnabled) {
		if (upgradeDownloadEnabled == null)
			return;

		String enabledString = upgradeDownloadEnabled.toString();

		commonInfoService.setProperty("upgrade_download_enabled", enabledString, true);
	}

	/**
	 * An unset property counts as enabled. A stored value other than a case-insensitive "true"
	 * gives false.
	 */
	public Boolean isUpgradeDownloadEnabled() {
		String systemProperty = commonInfoService.getProperty("upgrade_download_enabled");
		if (systemProperty == null)
			return true;

		return Boolean.valueOf(systemProperty);
	}

	/**
	 * One pass of the download cycle, run on its own thread. The token is released in run's
	 * finally block. The flag sendLatestUpgradeRunningNotification makes each step send a "not
	 * available" event when it finds nothing to fetch; only checkForUpgrades sets it.
	 */
	private class UpgradeDownloadWorker implements Runnable {

		private final String token;
		private final boolean sendLatestUpgradeRunningNotification;

		public UpgradeDownloadWorker(String token) {
			this.token = token;
			this.sendLatestUpgradeRunningNotification = false;
		}

		public UpgradeDownloadWorker(String token, boolean sendLatestUpgradeRunningNotification) {
			this.token = token;
			this.sendLatestUpgradeRunningNotification = sendLatestUpgradeRunningNotification;
		}

		/**
		 * Order matters: the completion flags are reset before any download so the peer trigger
		 * near the end reflects only this run, and the cleanups run before the server check so
		 * stale rows are gone even when the server is unreachable. An exception from any step
		 * skips every later step, including the LAST_SUCCESSFUL_UPGRADE_AVAIL_CHECK write, and is
		 * only logged.
		 */
		@Override
		public void run() {
			// These are static flags, so a second worker that starts with another token resets
			// them for any worker still running.
			TDPS_DOWNLOAD_COMPLETED = false;
			DOWNLOAD_COMPLETED = false;
			Thread.currentThread().setName("UpgradeDownloadWorker");
			List<Map<String, String>> peerVersionInfomap = null;
			List<Map<String, String>> availableVersionInfo = null;
			List<Map<String, String>> availableNewVersion = null;
			List<Map<String, String>> availableVersions = null;
			List<Map<String, String>> tdpsPeerVersions = null;
			try {
				// Grants the system role to this thread before any DAO or service call below.
				authService.grantSystemRole();

				cleanupIncompleteDownloads();
				cleanupOldDownloads();

				// When the server is not reachable, the worker sends one event and stops; the
				// finally block still frees the token.
				if (!isServerConnected()) {
					// unable to reach server.
					sendUpgradeServerNotConnectedEvent();
					return;
				}

				// To get the Peer Server Version Info.
				try {
					// Any failure reading the peer's list leaves it null, and null skips the whole
					// ZEBI and TDPS section below.
					peerVersionInfomap = haUpgrade.getPeerUpgradableVersionInfo();
				} catch (Throwable t) {
					logger.error("Error while trying to get PeerUpgradableVersionInfo:- ", t);
					peerVersionInfomap = null;
				}
				if (peerVersionInfomap != null) {

					// getUpgradableVersionInfoFromDB may also contact the server to drop
					// auto-downloads the server no longer lists.
					availableVersionInfo = getUpgradableVersionInfoFromDB();

					// This call removes matching entries from peerVersionInfomap in place and
					// returns that same list, or null. Example: local [6.0.1 from 5.9] and peer
					// [6.0.1 from 5.9, 6.1.0 from 5.9] leaves [6.1.0 from 5.9] to copy from the
					// peer.
					availableNewVersion = getNonAvailableVersionInfo(availableVersionInfo, peerVersionInfomap);
					if (availableNewVersion != null && !availableNewVersion.isEmpty()) {
						// Trying to get zebi package from peer
						synchronized (UpgradeDownloadManager.class) {
							// Peer copies run under the class-level lock; the central-server check
							// below runs without it.
							checkForNewVersionsAndProcessDownload(true, availableNewVersion);
						}
					}

					// Trying to download from central repo only if
					// resource group is on this controller.
					if (clusterService.arrayResourceGroupOnLocalController()) {
						// The central server is asked for ZEBI versions only on the controller
						// that holds the array resource group, whether or not a peer copy just
						// happened.
						logger.info("There is no new version of ZEBI available in Peer Server, Checking central download repo.");
						checkForNewVersionsAndProcessDownload(false, null);
					} else {
						logger.info(
								"There is no new version of ZEBI available in Master Peer.As this controller is not handling Array Resource not checking in central repo.");

					}

					// The same peer-then-central sequence for TDPS. Here the local list holds TDPS
					// versions newer than the installed TDPS installer, and the peer list comes
					// from haUpgrade.
					availableVersions = getTdpsUpgradableVersions();
					// To get the Peer Server TDPS Version Info.
					tdpsPeerVersions = haUpgrade.getPeerUpgradableTdpsVersionInfo();
					// The ZEBI result is cleared so a null TDPS result cannot leave the older list
					// in place.
					availableNewVersion = null;
					// Checking if any new tdps version is available at peer
					// server or not
					availableNewVersion = getNonAvailableTdpsVersionInfo(availableVersions, tdpsPeerVersions);

					// To download
					if (availableNewVersion != null && !availableNewVersion.isEmpty()) {
						// To download tdps package
						synchronized (UpgradeDownloadManager.class) {
							// After a peer copy, TDPS is upgraded at once to the newest stored
							// version, still under the class lock.
							checkForNewTdpsVersionsAndProcessDownload(true, availableNewVersion);
							upgradeManager.upgradeTdpsToLatestUpgradableVersion();
						}
					}

					// Trying to download from central repo only if
					// resource group is on this controller.
					if (clusterService.arrayResourceGroupOnLocalController()) {
						logger.info("There is no new version of TDPS available in Peer Server, Checking central download repo.");
						checkForNewTdpsVersionsAndProcessDownload(false, null);
						upgradeManager.upgradeTdpsToLatestUpgradableVersion();
					} else {
						logger.info(
								"There is no new version of TDPS available in Master Peer.As this controller is not handling Array Resource not checking in central repo.");

					}

				} else {
					logger.error(
							"PeerUpgradableVersionInfo return empty map assuming Peer is down. Download will retry on next cycle");
				}

				// Set only by central ZEBI downloads or by any TDPS download in this run. The peer
				// is told to run its own check now instead of waiting for its next scheduled
				// cycle.
				if (UpgradeDownloadManager.DOWNLOAD_COMPLETED || UpgradeDownloadManager.TDPS_DOWNLOAD_COMPLETED) {
					// If package download started on local controller ,Calling
					// immediate service start on Peer Controller.
					logger.info("Triggering Peer server to download new package rightaway.");
					haUpgrade.getPeerUpgradeService().checkUpdatesAndDownloadRightAway();
				}

				// WEBDOCS, VCP and POWERSHELL do not use the peer and run on both controllers,
				// even when the peer list could not be read.
				upgradeWebdocs();

				upgradeVCPVersionsAndProcessDownload();

				upgradePowerShellAndProcessDownload();

				// Stored as epoch milliseconds in text form, and written only when every step
				// above completed without throwing.
				systemPropertyDao.setSystemProperty("LAST_SUCCESSFUL_UPGRADE_AVAIL_CHECK",
						"" + System.currentTimeMillis());

			} catch (Exception e) {
				logger.error("Exception in UpgradeDownloadWorker", e);
			} finally {
				peerVersionInfomap = null;
				availableVersionInfo = null;
				// Frees the token on every exit path, including the early return when the server
				// is unreachable, so the same token can start again.
				removeTokenFromActiveSet(token);

			}

		}

		/**
		 * Fetches every POWERSHELL version the server lists that has no completed tracking row,
		 * then upgrades to the highest one fetched. One event UUID ties the started, progress,
		 * completed and failed events of this pass together.
		 */
		private void upgradePowerShellAndProcessDownload() {

			Map<String, String> eventDescriptionParameters = new HashMap<>();
			eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());
			eventDescriptionParameters.put("<array_os_name>", arrayOSName);

			String uuid = UUID.randomUUID().toString();
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, "", "download-manager",
					eventDescriptionParameters);

			List<Map<String, String>> availableVersions = null;
			try {
				// A failed server query sends a failed event with the error text and rethrows,
				// which ends the worker's run.
				availableVersions = getDownloadVersionInfo(UPGRADE_TYPE_POWERSHELL);
			} catch (Exception e) {
				String message = e.getMessage();
				UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.POWER_SHELL_PKG_DOWNLOAD_FAILED;
				UpgradeEventData upgradeEventData = new UpgradeEventData(
						new UpgradeDownloadEventData(null, null, message));
				eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
						upgradeEventData);
				throw e;
			}

			if (availableVersions != null && !availableVersions.isEmpty()) {
				List<String> downloadedVersions = new ArrayList<>();
				List<String> failedVersions = new ArrayList<>();
				List<String> alreadyDownloadedVersions = new ArrayList<>();
				boolean downloadStarted = false;
				StringBuilder stringBuilder = new StringBuilder();
				try {
					for (Map<String, String> versionInfo : availableVersions) {
						// POWERSHELL rows use an empty upgradable-from value, so a version counts
						// as done once any completed row of this type has that version.
						String version = versionInfo.get(POWER_SHELL_VERSION);

						// The started event is sent once, before the first version that actually
						// needs downloading; versions that were already downloaded never trigger
						// it.
						List<UpgradeDownloadTracking> udtList = udtDao.getCompletedDownload(version, "",
								UPGRADE_TYPE_POWERSHELL);
						if (udtList.size() > 0) {
							alreadyDownloadedVersions.add(version);
							// Already downloaded..
							continue;
						} else {
							if (!downloadStarted) {
								UpgradeEventData upgradeEventData = new UpgradeEventData();

								UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.POWER_SHELL_PKG_DOWNLOAD_STARTED;
								eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
										eventGeneralData, upgradeEventData);
								downloadStarted = true;
							}

							// The row is inserted as incomplete before the download. If the
							// process dies mid-download, cleanupIncompleteDownloads on the next
							// run removes both the row and the folder.
							UpgradeDownloadTracking udt = new UpgradeDownloadTracking();
							udt.setUpgradeType(UPGRADE_TYPE_POWERSHELL);
							udt.setCompleted(false);
							udt.setUpgradableFrom("");
							udt.setVersion(version);
							udtDao.insert(udt);

							// Folder is the configured path plus the version, for example
							// psUpgradeDownloadPath "…/ps/" and version "2.1.0" give "…/ps/2.1.0".
							String folderPath = psUpgradeDownloadPath + version;
							File upgradeFolderPath = new File(folderPath);
							upgradeFolderPath.mkdir();

							String upgradeFileURL = null;
							String downloadedFilePath = null;

							upgradeFileURL = versionInfo.get("DOWNLOAD_URL");
							downloadedFilePath = downloadUpgrade(version, folderPath, upgradeFileURL, uuid,
									UPGRADE_TYPE_POWERSHELL);

							// downloadUpgrade returns null on an I/O failure. Such a version stays
							// as an incomplete row and is cleaned up on the next run.
							if (downloadedFilePath != null) {
								udt.setCompleted(true);
								udt.setUpgradeFolderPath(downloadedFilePath);
								udtDao.update(udt);

								downloadedVersions.add(version);
							} else {
								failedVersions.add(version);
							}
						}
					}

				} catch (Exception e) {
					// Only ZebiException is rethrown, after its text is kept for the events in
					// finally. Any other exception is logged and the method returns normally, so
					// the worker goes on to the next step.
					logger.error("Error in getting downloading PowerShell upgrade on "
							+ systemInfoService.getLocalHostName());
					logger.debug("Error in getting downloading PowerShell upgrade on "
							+ systemInfoService.getLocalHostName(), e);
					// If the exception was thrown by us, then propogate it.
					if (e instanceof ZebiException) {
						stringBuilder.append(e.getMessage());
						throw e;
					}

				} finally {
					// The finally block sends the summary events even when a ZebiException is on
					// its way out, but only if the started event was sent.
					if (!alreadyDownloadedVersions.isEmpty()) {
						// log this info
						logger.info("PowerShell version(s) {} is/are already downloaded",
								alreadyDownloadedVersions.toString());
					}

					if (downloadStarted) {
						String message = stringBuilder.toString();
						message = StringUtil.isEmpty(message) ? null : message;

						if (!downloadedVersions.isEmpty()) {

							UpgradeEventData upgradeEventData = new UpgradeEventData(
									new UpgradeDownloadEventData(downloadedVersions, failedVersions, message));

							UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.POWER_SHELL_PKG_DOWNLOAD_COMPLETED;
							eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
									eventGeneralData, upgradeEventData);

							// VersionComparator orders highest first, so element 0 is the newest
							// version fetched. Example: ["2.9","2.10"] sorts to ["2.10","2.9"]
							// because each part is compared as an integer.
							Collections.sort(downloadedVersions, new VersionComparator());
							upgradeManager.upgradePowerShellVersion(downloadedVersions.get(0));

						}

						if (!failedVersions.isEmpty()) {

							UpgradeEventData upgradeEventData = new UpgradeEventData(
									new UpgradeDownloadEventData(null, failedVersions, message));

							UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.POWER_SHELL_PKG_DOWNLOAD_FAILED;
							eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
									eventGeneralData, upgradeEventData);

						}
					}
				}
			} else {
				// Empty or null server list: nothing to fetch. The event is sent only for
				// checkForUpgrades runs.
				if (sendLatestUpgradeRunningNotification) {
					UpgradeEventData upgradeEventData = new UpgradeEventData();
					UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.POWER_SHELL_PKG_NOT_AVAILABLE;
					eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
							upgradeEventData);
				}
				// nothing new to download
			}

		}

		/**
		 * Same flow as the POWERSHELL step, for VCP: fetch each listed version that has no
		 * completed row, keep one event UUID for the pass, and upgrade to the highest version
		 * fetched. The event parameters also carry the vendor name from systemInfoService.
		 */
		private void upgradeVCPVersionsAndProcessDownload() {

			List<Map<String, String>> availableVersions = null;

			Map<String, String> eventDescriptionParameters = new HashMap<>();
			eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());
			eventDescriptionParameters.put("<array_os_name>", arrayOSName);
			eventDescriptionParameters.put("<company_name>", systemInfoService.getSwVendor());

			String uuid = UUID.randomUUID().toString();
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, "", "download-manager",
					eventDescriptionParameters);

			try {
				// The VCP query adds the version from pluginService.getLatestVcpAvailable() and
				// the API version as form fields.
				availableVersions = getDownloadVersionInfo(UPGRADE_TYPE_VCP);
			} catch (Exception e) {
				String message = e.getMessage();
				UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.VCP_PKG_DOWNLOAD_FAILED;
				UpgradeEventData upgradeEventData = new UpgradeEventData(
						new UpgradeDownloadEventData(null, null, message));
				eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
						upgradeEventData);
				throw e;
			}

			if (availableVersions != null && !availableVersions.isEmpty()) {
				List<String> downloadedVersions = new ArrayList<>();
				List<String> failedVersions = new ArrayList<>();
				List<String> alreadyDownloadedVersions = new ArrayList<>();
				boolean downloadStarted = false;
				StringBuilder stringBuilder = new StringBuilder();
				try {
					for (Map<String, String> versionInfo : availableVersions) {
						// VCP rows also use an empty upgradable-from value, so the lookup matches
						// on version and type.
						String version = versionInfo.get(VCP_VERSION);

						List<UpgradeDownloadTracking> udtList = udtDao.getCompletedDownload(version, "",
								UPGRADE_TYPE_VCP);
						if (udtList.size() > 0) {
							alreadyDownloadedVersions.add(version);
							// Already downloaded..
							continue;
						} else {
							if (!downloadStarted) {
								UpgradeEventData upgradeEventData = new UpgradeEventData();

								UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.VCP_PKG_DOWNLOAD_STARTED;
								eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
										eventGeneralData, upgradeEventData);
								downloadStarted = true;
							}

							UpgradeDownloadTracking udt = new UpgradeDownloadTracking();
							udt.setUpgradeType(UPGRADE_TYPE_VCP);
							udt.setCompleted(false);
							udt.setUpgradableFrom("");
							udt.setVersion(version);
							// Inserted as incomplete first, for the same reason as the POWERSHELL
							// step: cleanupIncompleteDownloads can then remove a partial download.
							udtDao.insert(udt);

							String folderPath = vcpUpgradeDownloadPath + version;
							File upgradeFolderPath = new File(folderPath);
							upgradeFolderPath.mkdir();

							// The file name saved locally is the last path segment of this URL.
							String upgradeFileURL = versionInfo.get("DOWNLOAD_URL");
							String downloadedFilePath = downloadUpgrade(version, folderPath, upgradeFileURL, uuid,
									UPGRADE_TYPE_VCP);
							if (downloadedFilePath != null) {
								udt.setCompleted(true);
								udt.setUpgradeFolderPath(downloadedFilePath);
								udtDao.update(udt);

								downloadedVersions.add(version);
							} else {
								failedVersions.add(version);
							}
						}
					}

				} catch (Exception e) {
					// Non-ZebiException errors are logged only; the summary in finally still
					// reports the lists built so far.
					logger.error("Error in getting downloading vCenter Plugin upgrade on "
							+ systemInfoService.getLocalHostName());
					logger.debug("Error in getting downloading vCenter Plugin upgrade on "
							+ systemInfoService.getLocalHostName(), e);
					// If the exception was thrown by us, then propogate it.
					if (e instanceof ZebiException) {
						stringBuilder.append(e.getMessage());
						throw e;
					}

				} finally {
					if (!alreadyDownloadedVersions.isEmpty()) {
						// log this info
						logger.info("vCenter Plugin version(s) {} is/are already downloaded",
								alreadyDownloadedVersions.toString());
					}

					if (downloadStarted) {
						String message = stringBuilder.toString();
						message = StringUtil.isEmpty(message) ? null : message;

						if (!downloadedVersions.isEmpty()) {

							UpgradeEventData upgradeEventData = new UpgradeEventData(
									new UpgradeDownloadEventData(downloadedVersions, failedVersions, message));

							UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.VCP_PKG_DOWNLOAD_COMPLETED;
							eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
									eventGeneralData, upgradeEventData);

							// The highest downloaded version is handed to upgradeManager right
							// away.
							Collections.sort(downloadedVersions, new VersionComparator());
							upgradeManager.upgradeVCPVersion(downloadedVersions.get(0));

						}

						if (!failedVersions.isEmpty()) {

							UpgradeEventData upgradeEventData = new UpgradeEventData(
									new UpgradeDownloadEventData(null, failedVersions, message));

							UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.VCP_PKG_DOWNLOAD_FAILED;
							eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
									eventGeneralData, upgradeEventData);

						}
					}
				}

			} else {
				if (sendLatestUpgradeRunningNotification) {
					UpgradeEventData upgradeEventData = new UpgradeEventData();
					UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.VCP_PKG_NOT_AVAILABLE;
					eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
							upgradeEventData);
				}

				// nothing new to download

			}
		}

		/**
		 * Sends the server-down event under a fixed UUID taken from the enum name together with
		 * UPDATE_ON_DUPLICATE, so repeated failures update one event record instead of adding new
		 * ones.
		 */
		private void sendUpgradeServerNotConnectedEvent() {
			logger.info("Unable to reach Zebi Upgrade Server. Hence unable to look for upgrades.");
			String message = "Unable to reach " + arrayOSName + " Upgrade Server";
			String details = "Unable to reach " + arrayOSName + " Upgrade Server. Hence unable to look for upgrades. ";
			String uuid = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_SERVER_DOWN.name();
			Map<String, String> eventDescriptionParameters = new HashMap<>();
			eventDescriptionParameters.put("<array_os_name>", arrayOSName);
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, "", "download-manager", message, details,
					eventDescriptionParameters);
			eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);

			UpgradeEventData upgradeEventData = new UpgradeEventData();

			UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_SERVER_DOWN;
			eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
					upgradeEventData);
		}

		/**
		 * Fetches ZEBI packages either from the peer (isPeerDownload, using the given list) or
		 * from the central server (ignoring the given list), extracts and checks each one, and
		 * records it as completed. It returns the versions fetched this call, an empty list when
		 * downloads are disabled, and null when nothing was listed. The ZebiVersion major version
		 * is the upgradable-from key, so rows and folders are per source version.
		 */
		private List<String> checkForNewVersionsAndProcessDownload(boolean isPeerDownload,
				List<Map<String, String>> availableVersions) throws Exception {

			// An unset or empty property counts as enabled here, and any other text is parsed by
			// Boolean.valueOf, so only case-insensitive "true" keeps downloads on.
			String upgradeDownloadEnabledString = commonInfoService.getProperty("upgrade_download_enabled");

			Boolean upgradeDownloadEnabled;

			if (StringUtil.isEmpty(upgradeDownloadEnabledString)) {
				upgradeDownloadEnabled = true;
			} else {
				upgradeDownloadEnabled = Boolean.valueOf(upgradeDownloadEnabledString);
			}

			if (!upgradeDownloadEnabled) {
				logger.info("Skipping Upgrade Download as it is disabled.");
				return Collections.emptyList();
			}

			// One UUID per call, with UPDATE_ON_DUPLICATE, so the started, progress, completed and
			// failed events of this pass update the same record.
			String uuid = UUID.randomUUID().toString();

			Map<String, String> eventDescriptionParameters = new HashMap<>();
			eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());
			eventDescriptionParameters.put("<array_os_name>", arrayOSName);
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, "intelli-flash", "download-manager",
					eventDescriptionParameters);

			eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);

			// For a central download the passed list is replaced by the server's answer. A failed
			// query sends a failed event and rethrows out of the worker.
			if (!isPeerDownload) {
				try {
					availableVersions = getDownloadVersionInfo(UPGRADE_TYPE_ZEBI);
				} catch (Exception e) {
					String message = e.getMessage();
					UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_DOWNLOAD_FAILED;
					UpgradeEventData upgradeEventData = new UpgradeEventData(
							new UpgradeDownloadEventData(null, null, message));
					eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
							upgradeEventData);
					throw e;
				}
			}

			if (availableVersions != null && !availableVersions.isEmpty()) {

				List<String> downloadedVersions = new ArrayList<>();
				StringBuilder errorMessageBuilder = new StringBuilder();
				List<String> alreadyDownloadedVersions = new ArrayList<>();
				boolean downloadStarted = false;
				try {
					// If HA is not supported, or, in case, peer doesn't hold
					// the latest version, then check if auto downloaded
					// versions are valid or not.

					List<UpgradeDownloadTracking> autoDownloads = udtDao.getAutoDownloads(UPGRADE_TYPE_ZEBI);
					// Before fetching, auto-downloaded rows whose version the given list no longer
					// contains are deleted, unless an upgrade is running or the peer runs a newer
					// version (see that method). In peer mode the list is the peer's remaining
					// versions.
					cleanupInvalidUpgradeDownloads(autoDownloads, availableVersions);

					for (Map<String, String> versionInfo : availableVersions) {
						String version = versionInfo.get(ZEBI_VERSION);
						// Example: a node on 6.0.1.200101 with major version 6.0.1 keys rows and
						// folders by "6.0.1".
						String upgradableFrom = ZebiVersion.getZebiMajorVersion(); // Not
																					// considering
																					// patches
																					// any
																					// more.
						// In the array there are minor versions. When we
						// compare the version with that of the array version
						// (major version), the array version will always will
						// be lesser, and if the major versions are not same,
						// later one will be upgraded to.
						List<UpgradeDownloadTracking> udtList = udtDao.getCompletedDownload(version, upgradableFrom,
								UPGRADE_TYPE_ZEBI);
						// A completed row for this version and source version means nothing to do;
						// the version is counted as already downloaded so it is not reported as
						// failed.
						if (udtList.size() > 0) {
							alreadyDownloadedVersions.add(version);
							// Already downloaded..
							continue;
						} else {
							if (!downloadStarted) {
								// Indicating to admins that download process is
								// starting...

								UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_DOWNLOAD_STARTED;
								UpgradeEventData upgradeEventData = new UpgradeEventData();

								eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
										eventGeneralData, upgradeEventData);

								downloadStarted = true;
							}

							// Auto rows are marked non-manual, which is what
							// udtDao.getAutoDownloads selects for later cleanup.
							UpgradeDownloadTracking udt = new UpgradeDownloadTracking();
							udt.setUpgradeType(UPGRADE_TYPE_ZEBI);
							udt.setCompleted(false);
							udt.setUpgradableFrom(upgradableFrom);
							udt.setVersion(version);
							udt.setManual(false);
							udtDao.insert(udt);

							// Default folder: zebiUpgradeDownloadPath + version + "_" + from, for
							// example "…/6.1.0_6.0.1".
							String folderPath = zebiUpgradeDownloadPath + version + "_" + upgradableFrom;
							// A six-character last part is treated as a build suffix and gets a
							// nested folder. Example: "6.1.0.210405" from "6.0.1" gives parent
							// "…/6.1.0_6.0.1" and folder "…/6.1.0_6.0.1/210405". Both levels are
							// made one at a time because mkdir creates only one level.
							String minorComponent = version.substring(version.lastIndexOf(".") + 1);

							if (minorComponent.length() == 6) {
								String majorComponent = version.substring(0, version.lastIndexOf("."));
								folderPath = zebiUpgradeDownloadPath + majorComponent + "_" + upgradableFrom + "/"
										+ minorComponent;
								File upgradeFolderPath = new File(zebiUpgradeDownloadPath + majorComponent + "_"
										+ upgradableFrom);
								upgradeFolderPath.mkdir();
								upgradeFolderPath = new File(folderPath);
								upgradeFolderPath.mkdir();
							} else {
								File upgradeFolderPath = new File(folderPath);
								upgradeFolderPath.mkdir();
							}

							String upgradeFileURL = null;
							String downloadedFilePath = null;

							// In peer mode DOWNLOAD_URL is the peer's extracted folder path (see
							// getUpgradableVersionInfoFromDB). Adding ".tar.gz" gives the archive
							// path, which is copied to the same local path unless it already
							// exists. A ZebiException from the first copy switches to the
							// ".tar.bz2" name. A ZebiException from the second copy leaves the
							// loop and reaches the catch below.
							if (isPeerDownload) {
								downloadedFilePath = versionInfo.get("DOWNLOAD_URL") + ".tar.gz";
								if (!new File(downloadedFilePath).exists()) {
									try {
										haService.copyFileFromPeer(downloadedFilePath, downloadedFilePath);
									} catch (ZebiException e) {
										downloadedFilePath = versionInfo.get("DOWNLOAD_URL") + ".tar.bz2";
										if (!new File(downloadedFilePath).exists()) {
											haService.copyFileFromPeer(downloadedFilePath, downloadedFilePath);
										}
									}
								}
							} else {
								// A central download returns the absolute path of the saved
								// archive, or null after an I/O failure.
								upgradeFileURL = versionInfo.get("DOWNLOAD_URL");
								downloadedFilePath = downloadUpgrade(version, folderPath, upgradeFileURL, uuid,
										UPGRADE_TYPE_ZEBI);
							}
							String finalUpgradeFolderPath = null;
							if (downloadedFilePath != null) {
								// extractUpgradeFile returns the archive path without its suffix,
								// for example "…/pkg.tar.gz" gives "…/pkg", or null when the file
								// is missing, has another suffix, or fails to unpack.
								finalUpgradeFolderPath = extractUpgradeFile(downloadedFilePath);
							}

							String errorMessage = null;
							if (finalUpgradeFolderPath != null) {
								// Verify upgrade.conf
								boolean upgradeConfValid = checkIfUpgradeConfPresentAndValid(finalUpgradeFolderPath,
										version, udt);
								// A rejected package keeps its incomplete row and is reported
								// through an in-progress event carrying the error.
								// cleanupIncompleteDownloads removes it on the next run.
								if (!upgradeConfValid) {
									errorMessage = "The upgrade file for Version " + version
											+ " is invalid. Unable to find required files in it.";
									errorMessageBuilder.append(errorMessage).append("\n");
									logger.error(errorMessage);
								} else {
									// Only a package whose upgrade.conf passes the check is marked
									// completed, with the extracted folder as its path;
									// checkIfUpgradeConfPresentAndValid has already set the
									// release type on udt.
									udt.setCompleted(true);
									udt.setUpgradeFolderPath(finalUpgradeFolderPath);
									udtDao.update(udt);
									downloadedVersions.add(version);

									// Peer copies do not set the flag, so a peer-sourced package
									// never makes this node prompt the peer in run.
									if (!isPeerDownload) {
										// TODO. Its a flag to mark that an
										// upgrade has been downloaded..
										// Need to review this if download
										// version stops in between when multiple
										// upgrades need to be downloaded..
										DOWNLOAD_COMPLETED = true;
									}

									// Upgrade HealthCheck Package
									if ("true".equalsIgnoreCase(autoupgradeHealthCheckPackage)) {
										// Runs for every valid package when the setting is on;
										// upgradeHealthCheckPackage logs its own failures, so the
										// loop goes on.
										upgradeHealthCheckPackage(finalUpgradeFolderPath, version);
									}

								}

							} else {
								errorMessage = "Extraction of upgrade file for Version " + version
										+ " failed or downloaded upgrade file is invalid.";
								errorMessageBuilder.append(errorMessage).append("\n");
								logger.error(errorMessage);
							}

							// Each failing version gets its own in-progress event with the error
							// text under the shared UUID.
							if (errorMessage != null) {
								UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_DOWNLOAD_IN_PROGRESS;
								UpgradeEventData upgradeEventData = new UpgradeEventData(
										new UpgradeDownloadEventData(null, null, errorMessage));
								eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
										eventGeneralData, upgradeEventData);
							}
						}
					}
				} catch (Exception e) {
					// Only a ZebiException leaves the method after being logged here; other errors
					// end the loop early, and the versions not yet handled are reported as failed
					// in finally.
					logger.error("Error while downloading the " + arrayOSName + " upgrade on "
							+ systemInfoService.getLocalHostName() + " [ " + e.getMessage() + " ]");
					logger.debug("Error while downloading the " + arrayOSName + " upgrade.", e);
					// If the exception was thrown by us, then propogate it.
					if (e instanceof ZebiException) {
						errorMessageBuilder.append(e.getMessage()).append("\n");
						throw e;
					}

				} finally {
					if (!alreadyDownloadedVersions.isEmpty()) {
						// log this info
						logger.info("IntelliFlash version(s) {} already downloaded.",
								alreadyDownloadedVersions.toString());
					}

					// Failed versions are worked out after the loop rather than collected in it,
					// so versions skipped by an early exit also count. Example: listed [6.1, 6.2,
					// 6.3], 6.1 already present, 6.2 fetched, gives failed [6.3].
					if (downloadStarted) {
						// Creating failed versions
						ArrayList<String> failedVersionsList = new ArrayList<>();
						try {
							// The catch around this loop ignores any error building the list, so a
							// partly filled list is still used.
							for (Map<String, String> versionInfo : availableVersions) {
								String version = versionInfo.get(ZEBI_VERSION);
								failedVersionsList.add(version);
							}
						} catch (Exception e) {
						}
						failedVersionsList.removeAll(downloadedVersions);
						failedVersionsList.removeAll(alreadyDownloadedVersions);
						// Generate final upgrade events..
						if (!downloadedVersions.isEmpty()) {

							// The completed event lists the fetched versions, then any failed
							// versions, then every error message gathered in this call.
							StringBuilder message = new StringBuilder(
									"Upgrade(s) " + downloadedVersions.toString() + " available and downloaded successfully. ")
											.append("\n");
							if (!failedVersionsList.isEmpty()) {
								message.append("Failed to download the following versions: ")
										.append(failedVersionsList.toString()).append("\n");
							}
							message.append(errorMessageBuilder.toString());

							UpgradeEventData upgradeEventData = new UpgradeEventData(new UpgradeDownloadEventData(
									downloadedVersions, failedVersionsList, message.toString()));

							UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_DOWNLOAD_COMPLETED;
							eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
									eventGeneralData, upgradeEventData);
						}
						// The failed event is sent as well whenever any version failed, so one
						// pass can send both a completed and a failed event.
						if (!failedVersionsList.isEmpty()) {

							StringBuilder message = new StringBuilder();
							if (!failedVersionsList.isEmpty()) {
								message.append("Failed to download the following versions: ")
										.append(failedVersionsList.toString()).append("\n");
							}
							message.append(errorMessageBuilder.toString());

							UpgradeEventData upgradeEventData = new UpgradeEventData(
									new UpgradeDownloadEventData(null, failedVersionsList, message.toString()));

							UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_DOWNLOAD_FAILED;
							eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
									eventGeneralData, upgradeEventData);
						}

					}

				}
				// Reached after a normal finish or after a swallowed non-ZebiException; the list
				// holds only what was fetched this call.
				return downloadedVersions;

			} else {
				// An empty or null version list means nothing to fetch; the event is sent only for
				// checkForUpgrades runs.
				if (sendLatestUpgradeRunningNotification) {
					UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_DOWNLOAD_NOT_AVAILABLE;
					UpgradeEventData upgradeEventData = new UpgradeEventData();

					eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
							upgradeEventData);
				}

				// nothing new to download
			}
			return null;
		}

		/**
		 * Reads health_check.conf from the extracted package folder. When AUTO_UPGRADE_ENABLED is
		 * true (any case), it launches the upgrade script with mode, folder and version. The exit
		 * code is only logged, and any error, such as a missing conf file, is logged and
		 * swallowed.
		 */
		public void upgradeHealthCheckPackage(String finalUpgradeFolderPath, String version) {

			// Call upgrade for Healthcheck if enabled
			Properties hcConfig = new Properties();
			try (FileInputStream hcConfigStream = new FileInputStream(
					new File(finalUpgradeFolderPath + File.separator + "health_check.conf"))) {
				hcConfig.load(hcConfigStream);
				if ("true".equalsIgnoreCase(hcConfig.getProperty("AUTO_UPGRADE_ENABLED"))) {
					logger.info("Health check package auto upgarade enabled.");
					// Example argument: folder "…/6.1.0_6.0.1" and version "6.1.0" give "-m
					// upgrade -p …/6.1.0_6.0.1 -v 6.1.0".
					String arg = "-m upgrade" + " -p " + finalUpgradeFolderPath + " -v " + version;
					int exitCode = commandExecutor.executeCBCommand(arg, HEALTHCHECK_UPGRADE_SCRIPT);
					logger.info("Auto upgrade of Health check started :- " + exitCode);
				} else {
					logger.info("Health check package auto upgarade disabled. Skipping flow. ");
				}
			} catch (Exception e) {
				logger.error("Error while upgrading Health check package.", e);
			}

		}

		/**
		 * Accepts an extracted ZEBI folder only if its upgrade.conf names this exact version and
		 * lists this node's major version as a source. Only then is the upgrade config fetched
		 * through upgradeManager and the release type copied into udt. Any exception is logged and
		 * not passed on.
		 */
		private boolean checkIfUpgradeConfPresentAndValid(String finalUpgradeFolderPath, String version,
				UpgradeDownloadTracking udt) {
			String currentZebiVersion = ZebiVersion.getZebiMajorVersion();
			boolean isValid = false;
			String filePath = new StringBuilder().append(finalUpgradeFolderPath).append("/").append("upgrade.conf")
					.toString();
			if (FileUtil.isFile(filePath)) {
				try {
					Properties prop = FileUtil.fetchProperties(filePath);
					// PATCH_MIN_VERSION takes precedence; PATCH_VERSION is read only when the
					// first key is absent.
					String versionFromFile = prop.getProperty("PATCH_MIN_VERSION");
					if (versionFromFile == null)
						versionFromFile = prop.getProperty("PATCH_VERSION");
					if (versionFromFile != null && version.equals(versionFromFile.trim())) {
						// REQUIRED_MIN_VERSION is a comma list, and each entry is trimmed before
						// it is compared. Example: "5.9, 6.0.1" accepts a node whose major version
						// is 6.0.1.
						String upgradableFrom = prop.getProperty("REQUIRED_MIN_VERSION");
						String[] upgradableFromVersions = upgradableFrom.split(",");

						for (String upgradableFromVersion : upgradableFromVersions) {
							if (upgradableFromVersion != null
									&& upgradableFromVersion.trim().equals(currentZebiVersion)) {
								isValid = true;
							}
						}

					}
					if (isValid) {
						Map<String, String> upgradeConfig = upgradeManager.fetchUpgradeConfig(finalUpgradeFolderPath);
						if (upgradeConfig == null) {
							throw new ZebiException("Invalid package, Upgrade config doesn't hold information of current "
									+ arrayOSName + " version upgradation.");
						}
						// Set only on the object. The caller's udtDao.update persists it when it
						// marks the row completed.
						udt.setReleaseType(prop.getProperty("RELEASE_TYPE"));
					}
				} catch (Exception e) {
					logger.error("upgrade.conf not valid.", e);
				}
			}
			return isValid;
		}

		/**
		 * Deletes every tracking row still marked incomplete for each of the four downloadable
		 * types, together with its files, so an interrupted download starts fresh. The folder path
		 * is rebuilt from the row's fields because incomplete rows have no stored path. The
		 * trailing "*" also removes the archive and the extracted folder that share the prefix.
		 */
		private void cleanupIncompleteDownloads() {
			List<UpgradeDownloadTracking> incompleteList = udtDao.getIncompleteDownloads(UPGRADE_TYPE_ZEBI);
			for (UpgradeDownloadTracking udt : incompleteList) {
				String upgradeVersion = udt.getVersion();
				String absolutePath = null;
				// Same six-character suffix rule as when the folder was created. Example:
				// "6.1.0.210405" from "6.0.1" deletes "…/6.1.0_6.0.1/210405*", leaving the parent
				// folder in place.
				String upgradeVersionMinorComponent = upgradeVersion.substring(upgradeVersion.lastIndexOf(".") + 1);
				if (upgradeVersionMinorComponent.length() == 6) {
					String upgradeVersionMajorComponent = upgradeVersion.substring(0, upgradeVersion.lastIndexOf("."));
					absolutePath = zebiUpgradeDownloadPath + upgradeVersionMajorComponent + "_"
							+ udt.getUpgradableFrom() + "/" + upgradeVersionMinorComponent + "*";
				} else {
					absolutePath = zebiUpgradeDownloadPath + upgradeVersion + "_" + udt.getUpgradableFrom() + "*";
				}
				// The files are deleted before the row, so a failed delete still drops the row and
				// later runs do not retry that folder.
				commandExecutor.executeCBCommand("deleteFolderRecursively " + absolutePath, "misc.pl");
				udtDao.delete(udt);
			}

			// TDPS, VCP and POWERSHELL incomplete rows map to their type folder plus version plus
			// "*".
			incompleteList = udtDao.getIncompleteDownloads(UPGRADE_TYPE_TDPS);
			for (UpgradeDownloadTracking udt : incompleteList) {
				String absolutePath = tdpsUpgradeDownloadPath + udt.getVersion() + "*";

				commandExecutor.executeCBCommand("deleteFolderRecursively " + absolutePath, "misc.pl");
				udtDao.delete(udt);
			}

			incompleteList = udtDao.getIncompleteDownloads(UPGRADE_TYPE_VCP);
			for (UpgradeDownloadTracking udt : incompleteList) {
				String absolutePath = vcpUpgradeDownloadPath + udt.getVersion() + "*";

				commandExecutor.executeCBCommand("deleteFolderRecursively " + absolutePath, "misc.pl");
				udtDao.delete(udt);
			}
			
			incompleteList = udtDao.getIncompleteDownloads(UPGRADE_TYPE_POWERSHELL);
			for (UpgradeDownloadTracking udt : incompleteList) {
				String absolutePath = psUpgradeDownloadPath + udt.getVersion() + "*";

				commandExecutor.executeCBCommand("deleteFolderRecursively " + absolutePath, "misc.pl");
				udtDao.delete(udt);
			}
		}

		/**
		 * Removes tracking rows, and their stored folders, whose version is not newer than what is
		 * installed now for each type, since such packages can no longer be upgrade targets.
		 * WEBDOCS is not tracked in the table and is not touched.
		 */
		private void cleanupOldDownloads() {

			// ZEBI uses the full installed version here, not the major version. Example: installed
			// "6.1.0.210405" removes a row "6.1.0.210405" but keeps "6.1.0.210601".
			List<UpgradeDownloadTracking> oldDownloadList = getOldDwonloads(ZebiVersion.getZebiVersion(),
					UPGRADE_TYPE_ZEBI);
			oldDownloadList.addAll(
					getOldDwonloads(tdpsService.getTDPSInstallerVersion(), UPGRADE_TYPE_TDPS));

			// For VCP the reference is the latest VCP version pluginService reports as available.
			oldDownloadList.addAll(
					getOldDwonloads(pluginService.getLatestVcpAvailable().getVersion(), UPGRADE_TYPE_VCP));
			
			// If the installer XML cannot be read, the reference version is "0.0.0", which keeps
			// every POWERSHELL row whose version compares above that.
			oldDownloadList.addAll(
					getOldDwonloads(getPowerShellInstallerVersion(), UPGRADE_TYPE_POWERSHELL));
			
			// Uses the stored folder path, which is where the archive was saved for TDPS, VCP and
			// POWERSHELL, or the extracted folder for ZEBI.
			for (UpgradeDownloadTracking udt : oldDownloadList) {
				commandExecutor.executeCBCommand("deleteFolderRecursively " + udt.getUpgradeFolderPath(), "misc.pl");
				udtDao.deleteById(udt.getId());
			}
		}

		/**
		 * Fetches TDPS packages from the peer (given list) or the central server (server list),
		 * records each as completed, and reports started, completed and failed events under one
		 * UUID. Unlike the ZEBI step there is no extraction or validation: the saved file path
		 * itself becomes the row's folder path.
		 */
		public void checkForNewTdpsVersionsAndProcessDownload(boolean isPeerDownload,
				List<Map<String, String>> availableVersions) throws Exception {

			Map<String, String> eventDescriptionParameters = new HashMap<>();
			eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());
			eventDescriptionParameters.put("<array_os_name>", arrayOSName);

			String uuid = UUID.randomUUID().toString();
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, "", "download-manager",
					eventDescriptionParameters);

			// A central query adds the installed TDPS installer version and the API version as
			// form fields.
			if (!isPeerDownload) {
				try {
					availableVersions = getDownloadVersionInfo(UPGRADE_TYPE_TDPS);
				} catch (Exception e) {
					String message = e.getMessage();
					UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.TDPS_UPGRADE_DOWNLOAD_FAILED;
					UpgradeEventData upgradeEventData = new UpgradeEventData(
							new UpgradeDownloadEventData(null, null, message));
					eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
							upgradeEventData);
					throw e;
				}
			}

			// Rows use an empty upgradable-from value, so any completed row with this version
			// counts as already downloaded.
			if (availableVersions != null && !availableVersions.isEmpty()) {
				List<String> downloadedVersions = new ArrayList<>();
				List<String> failedVersions = new ArrayList<>();
				List<String> alreadyDownloadedVersions = new ArrayList<>();
				boolean downloadStarted = false;
				StringBuilder stringBuilder = new StringBuilder();
				try {
					for (Map<String, String> versionInfo : availableVersions) {
						String version = versionInfo.get(TDPS_VERSION);

						List<UpgradeDownloadTracking> udtList = udtDao.getCompletedDownload(version, "",
								UPGRADE_TYPE_TDPS);
						if (udtList.size() > 0) {
							alreadyDownloadedVersions.add(version);
							// Already downloaded..
							continue;
						} else {
							if (!downloadStarted) {
								UpgradeEventData upgradeEventData = new UpgradeEventData();

								UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.TDPS_UPGRADE_DOWNLOAD_STARTED;
								eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
										eventGeneralData, upgradeEventData);
								downloadStarted = true;
							}

							UpgradeDownloadTracking udt = new UpgradeDownloadTracking();
							udt.setUpgradeType(UPGRADE_TYPE_TDPS);
							udt.setCompleted(false);
							udt.setUpgradableFrom("");
							udt.setVersion(version);
							udtDao.insert(udt);

							String folderPath = tdpsUpgradeDownloadPath + version;

							File upgradeFolderPath = new File(folderPath);
							upgradeFolderPath.mkdir();
							String upgradeFileURL = null;

							String downloadedFilePath = null;

							// In peer mode DOWNLOAD_URL is the peer's stored file path, from
							// getTdpsUpgradableVersions, and it is copied to the same local path
							// unless already present. A copy failure leaves the loop and, if it is
							// a ZebiException, is rethrown after the events.
							if (isPeerDownload) {
								downloadedFilePath = versionInfo.get("DOWNLOAD_URL");
								if (!new File(downloadedFilePath).exists()) {
									haService.copyFileFromPeer(downloadedFilePath, downloadedFilePath);
								}
							} else {

								upgradeFileURL = versionInfo.get("DOWNLOAD_URL");

								downloadedFilePath = downloadUpgrade(version, folderPath, upgradeFileURL, uuid,
										UPGRADE_TYPE_TDPS);
							}
							// The flag is set for peer copies too, so any stored TDPS package
							// makes run prompt the peer.
							if (downloadedFilePath != null) {

								udt.setCompleted(true);
								udt.setUpgradeFolderPath(downloadedFilePath);
								udtDao.update(udt);
								downloadedVersions.add(version);
								// TODO. Its a flag to mark that an upgrade has
								// been downloaded..
								// Need to review this if download version stops
								// in between when multiple upgrades need to be
								// downloaded..
								TDPS_DOWNLOAD_COMPLETED = true;
							} else {
								failedVersions.add(version);
							}
						}
					}

				} catch (Exception e) {
					logger.error("Error in getting downloading TDPS upgrade on "
							+ systemInfoService.getLocalHostName());
					logger.debug("Error in getting downloading TDPS upgrade on "
							+ systemInfoService.getLocalHostName(), e);
					if (e instanceof ZebiException) {
						stringBuilder.append(e.getMessage());
						throw e;
					}

				} finally {
					if (!alreadyDownloadedVersions.isEmpty()) {
						// log this info
						logger.info("TDPS version(s) {} is/are already downloaded",
								alreadyDownloadedVersions.toString());
					}

					// With no download started, for example every version already present, no
					// summary events are sent.
					if (downloadStarted) {
						String message = stringBuilder.toString();
						message = StringUtil.isEmpty(message) ? null : message;

						if (!downloadedVersions.isEmpty()) {

							UpgradeEventData upgradeEventData = new UpgradeEventData(
									new UpgradeDownloadEventData(downloadedVersions, failedVersions, message));

							UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.TDPS_UPGRADE_DOWNLOAD_COMPLETED;
							eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
									eventGeneralData, upgradeEventData);

						}

						if (!failedVersions.isEmpty()) {

							UpgradeEventData upgradeEventData = new UpgradeEventData(
									new UpgradeDownloadEventData(null, failedVersions, message));

							UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.TDPS_UPGRADE_DOWNLOAD_FAILED;
							eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF,
									eventGeneralData, upgradeEventData);

						}

					}

				}

			} else {

				// Nothing listed to fetch; the event is sent only for checkForUpgrades runs.
				if (sendLatestUpgradeRunningNotification) {

					UpgradeEventData upgradeEventData = new UpgradeEventData();
					UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.TDPS_UPGRADE_DOWNLOAD_NOT_AVAILABLE;
					eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
							upgradeEventData);
				}

				// nothing new to download

			}
		}

		/**
		 * Replaces the served WEBDOCS content when the server's checksum for its first listed
		 * entry differs from the MD5 of the local webdocs.zip. The new zip is downloaded, copied
		 * into place and unzipped. The previous folder and zip are kept as .bkp until the unzip
		 * result is known, then deleted on success or restored on failure.
		 */
		public void upgradeWebdocs() throws IOException {
			String uuid = UUID.randomUUID().toString();

			Map<String, String> eventDescriptionParameters = new HashMap<>();
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, UPGRADE_TYPE_WEBDOCS,
					"download-manager", eventDescriptionParameters);

			// The parameters are added after the event data object is built; the same map object
			// was passed to it.
			eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());
			eventDescriptionParameters.put("<array_os_name>", arrayOSName);

			boolean newUpgradeAvailable = false;
			List<Map<String, String>> webdocsUpgradeInfo;
			Map<String, String> versionInfo = null;
			try {
				webdocsUpgradeInfo = getDownloadVersionInfo(UPGRADE_TYPE_WEBDOCS);
			} catch (Exception e) {
				String message = e.getMessage();
				UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_DOWNLOAD_FAILED;
				UpgradeEventData upgradeEventData = new UpgradeEventData(
						new UpgradeDownloadEventData(null, null, message));
				eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
						upgradeEventData);
				throw e;
			}

			// The local zip is opened before the list is checked, so a missing webdocs.zip ends in
			// the catch below with a failed event and a rethrow, even when the server lists
			// nothing.
			try (FileInputStream fileInputStream = new FileInputStream(WEBDOCS_ZIP_FILE_PATH);) {

				// Only the first listed entry is considered. Example: checksum "abc" from the
				// server against a local hash "abd" marks an upgrade as available.
				if (!webdocsUpgradeInfo.isEmpty()) {
					versionInfo = webdocsUpgradeInfo.get(0);
					String checksumFromUpgradeServer = versionInfo.get("CHECKSUM");

					String currentChecksum = DigestUtils.md5Hex(fileInputStream);

					if (!currentChecksum.equals(checksumFromUpgradeServer)) {
						newUpgradeAvailable = true;
					}

				}

				// No entry, or an equal checksum, means no download; the event is sent only for
				// checkForUpgrades runs.
				if (versionInfo == null || newUpgradeAvailable == false) {
					if (sendLatestUpgradeRunningNotification) {
						UpgradeEventData upgradeEventData = new UpgradeEventData();
						UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_DOWNLOAD_NOT_AVAILABLE;
						eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
								upgradeEventData);
					}

					return;
				}
			} catch (Exception e) {
				UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_DOWNLOAD_FAILED;
				UpgradeEventData upgradeEventData = new UpgradeEventData();
				eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
						upgradeEventData);
				throw e;
			}

			String downloadedFilePath = null;
			try {
				// Call download-manager to download the latest webdocs.
				UpgradeEventData upgradeEventData = new UpgradeEventData();
				UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_DOWNLOAD_STARTED;
				eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
						upgradeEventData);

				String version = versionInfo.get("WEBDOCS_VERSION");

				// Downloads go to webdocsUpgradeDownloadPath plus the version, so a repeat of the
				// same version reuses and overwrites that folder.
				String folderPath = webdocsUpgradeDownloadPath + version;
				File upgradeFolderPath = new File(folderPath);

				if (!upgradeFolderPath.exists())
					upgradeFolderPath.mkdir();

				String upgradeFileURL = versionInfo.get("DOWNLOAD_URL");
				downloadedFilePath = downloadUpgrade(version, folderPath, upgradeFileURL, uuid, UPGRADE_TYPE_WEBDOCS);

				// An I/O failure returns null from downloadUpgrade: a failed event is sent and the
				// live content is left untouched.
				if (StringUtil.isEmpty(downloadedFilePath)) {
					upgradeEventData = new UpgradeEventData();
					upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_DOWNLOAD_FAILED;
					eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
							upgradeEventData);

					return;
				}

				upgradeEventData = new UpgradeEventData();
				upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_DOWNLOAD_COMPLETED;
				eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
						upgradeEventData);

			} catch (Exception e) {
				String message = e.getMessage();
				UpgradeEventData upgradeEventData = new UpgradeEventData(
						new UpgradeDownloadEventData(null, null, message));
				UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_DOWNLOAD_FAILED;
				eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
						upgradeEventData);
				throw e;
			}

			// unzip the webdocs.
			File webdocs = new File(WEBDOCS_FOLDER_PATH);
			// From here the live content is swapped: rename the current folder and zip to their
			// backup names, copy in the new zip, then unzip it beside them.
			File webdocs_backup = new File(WEBDOCS_FOLDER_PATH_BACKUP);

			File webdocs_zip = new File(WEBDOCS_ZIP_FILE_PATH);
			File webdocs_zip_backup = new File(WEBDOCS_ZIP_FILE_PATH_BACKUP);

			if (webdocs.exists())
				webdocs.renameTo(webdocs_backup);

			if (webdocs_zip.exists())
				webdocs_zip.renameTo(webdocs_zip_backup);

			// The copy reads the downloaded file again, so the file in the download folder stays
			// as it is.
			FileUtils.copyFile(new File(downloadedFilePath), new File(WEBDOCS_ZIP_FILE_PATH));

			// Unzips the zip into the webapps folder through misc.pl; a non-zero exit selects the
			// restore path below.
			int returnVal = commandExecutor.executeCBCommand("unzip " + WEBDOCS_ZIP_FILE_PATH + " " + WEBDOCS_ZIP_FILE_DIR_PATH, "misc.pl");
			String msg = "Webdocs has been upgraded.";
			String message = "Webdocs are available at " + WEBDOCS_ZIP_FILE_PATH + " " + WEBDOCS_ZIP_FILE_DIR_PATH;
			// If the unzip failed, discard the copied web documents and
			// restore the older webdocs.
			UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_COMPLETED;
			// On failure, whatever the unzip produced is removed and the backups are renamed back.
			// The event then reports WEBDOCS_UPGRADE_FAILED with no location message.
			if (returnVal != 0) {
				msg = "Webdocs upgrade has failed.";
				webdocs = new File(WEBDOCS_FOLDER_PATH);
				webdocs_zip = new File(WEBDOCS_ZIP_FILE_PATH);
				upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_FAILED;
				message = null;

				if (webdocs_zip.exists())
					FileUtils.forceDelete(webdocs_zip);
				if (webdocs.exists())
					FileUtils.forceDelete(webdocs);

				// Also copy over the backup here into the webdocs and
				// zip path.
				webdocs_backup.renameTo(webdocs);
				// Both backups are renamed back in turn, folder first, then zip.
				webdocs_zip_backup.renameTo(webdocs_zip);

			} else {
				// On success both backups are removed with forceDelete, which throws if a backup
				// is missing.
				FileUtils.forceDelete(webdocs_zip_backup);
				FileUtils.forceDelete(webdocs_backup);
			}

			logger.info(msg);

			// The final event reports either completion with the file locations or failure,
			// depending on the unzip exit code.
			UpgradeEventData upgradeEventData = new UpgradeEventData(
					new UpgradeDownloadEventData(null, null, message));
			eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
					upgradeEventData);
		}
	}

	/**
	 * Unpacks a .tar.gz or .tar.bz2 archive beside itself through upgradelauncher.sh and returns
	 * the archive path minus its suffix, for example "/dl/6.1.0_6.0.1/pkg.tar.bz2" gives
	 * "/dl/6.1.0_6.0.1/pkg". It returns null when the path is not an existing archive of those
	 * kinds or the script exits non-zero.
	 */
	private String extractUpgradeFile(String downloadPath) {
		String filePath = null;
		if (isUpgradePackage(downloadPath)) {
			String args = "-m upgrade_untar -p " + downloadPath;
			int exitCode = commandExecutor.executeCBCommand(args, "upgradelauncher.sh");
			if (exitCode != 0) {
				String error = messagesMapper.getMessage(UpgradeErrorCode.UPG_PKG_EXTRACT_FAILED.name(), downloadPath);
				logger.error(error);
				return null;
			}
			// The suffix is cut at its first occurrence in the path, found with indexOf.
			if (downloadPath.endsWith(".tar.gz")) {
				filePath = downloadPath.substring(0, downloadPath.indexOf(".tar.gz"));
			} else {
				filePath = downloadPath.substring(0, downloadPath.indexOf(".tar.bz2"));
			}
		}

		return filePath;
	}

	/**
	 * True only for an existing regular file whose name ends in ".tar.gz" or ".tar.bz2".
	 */
	private boolean isUpgradePackage(String downloadPath) {
		if ((FileUtil.isFile(downloadPath) && (downloadPath.endsWith(".tar.gz") || downloadPath.endsWith(".tar.bz2")))) {
			return true;
		}
		return false;
	}

	/**
	 * Lists ZEBI versions this node can upgrade to while keeping the HA pair in step, highest
	 * first. With no peer version it is just the local list. With equal versions it is the
	 * versions both nodes hold from the same source version. When the versions differ, it is the
	 * single entry that lets the lower node reach the higher node's version, if one is present.
	 */
	public List<Map<String, String>> getUpgradableVersionsConsideringHA() {
		String currentZebiVersion = ZebiVersion.getZebiVersion();
		String peerZebiVersion = haUpgrade.getPeerZebiVersion();

		List<Map<String, String>> availableVersionInfo = getUpgradableVersionInfoFromDB();
		// A null peer version skips all HA filtering and returns the local list, sorted.
		if (peerZebiVersion != null) {
			// fetch from both active as well as peer and fetch only the common.

			List<Map<String, String>> currentZebiUpgradableVersions = availableVersionInfo;
			List<Map<String, String>> peerZebiUpgradableVersions = haUpgrade.getPeerUpgradableVersionInfo();

			// Equal versions: keep only local entries whose version and source version also appear
			// in the peer's list.
			if (currentZebiVersion.equals(peerZebiVersion)) {
				availableVersionInfo = getCommonAvailableVersionInfo(currentZebiUpgradableVersions,
						peerZebiUpgradableVersions);
			} else {
				// to fetch the upgrade info using UPGRADE_FROM_VERSION
				// from the leaser version.
				boolean peerZebiVersionLesser = isSecondVersionLesser(currentZebiVersion, peerZebiVersion);
				// This node is ahead: look in the peer's list for an entry whose target is this
				// node's version. Otherwise the peer is ahead and the local list is searched for
				// the peer's version.
				if (peerZebiVersionLesser) {
					availableVersionInfo = getSpecificUpgradeFromAvailableList(peerZebiUpgradableVersions,
							currentZebiVersion);
				} else {
					availableVersionInfo = getSpecificUpgradeFromAvailableList(currentZebiUpgradableVersions,
							peerZebiVersion);
				}
			}
		}

		// Sort the list as highest upgrade first.
		Collections.sort(availableVersionInfo, new ZebiVersionComparator());
		// ZebiVersionComparator sorts highest version first before the list is returned.
		return availableVersionInfo;

	}

	/**
	 * Orders version maps by ZEBI_VERSION, highest first, by comparing the second argument's
	 * version with the first's. Example: "6.2.0" sorts before "6.10.0" is false, because 10 > 2 as
	 * integers, so "6.10.0" comes first.
	 */
	private class ZebiVersionComparator implements Comparator<Map<String, String>> {
		@Override
		public int compare(Map<String, String> version2, Map<String, String> version1) {
			String dVersion = version1.get(ZEBI_VERSION);
			String currentZebiVersion = version2.get(ZEBI_VERSION);

			return UpgradeDownloadManager.this.compareVersions(dVersion, currentZebiVersion);
		}
	}

	/**
	 * Returns at most one entry: the first whose ZEBI_VERSION equals the given version, or an
	 * empty list. Example: a peer list [6.1.0, 6.2.0] searched for "6.2.0" gives [6.2.0].
	 */
	private List<Map<String, String>> getSpecificUpgradeFromAvailableList(
			List<Map<String, String>> peerZebiUpgradableVersions, String currentZebiVersion) {
		List<Map<String, String>> onlyAvailableVersionList = new ArrayList<>();
		for (Map<String, String> availableVersion : peerZebiUpgradableVersions) {
			if (availableVersion.get(ZEBI_VERSION).equals(currentZebiVersion)) {
				onlyAvailableVersionList.add(availableVersion);
				break;
			}
		}
		return onlyAvailableVersionList;
	}

	private class VersionComparator implements Comparator<String> {
		/**
		 * Orders plain version strings highest first by swapping the arguments passed to
		 * compareVersions.
		 */
		@Override
		public int compare(String currentVersion, String dVersion) {
			return UpgradeDownloadManager.this.compareVersions(dVersion, currentVersion);
		}
	}

	/**
	 * Intersection on both ZEBI_VERSION and UPGRADE_FROM_VERSION; the returned maps are the local
	 * ones, and each local entry is added at most once.
	 */
	private List<Map<String, String>> getCommonAvailableVersionInfo(
			List<Map<String, String>> currentZebiUpgradableVersions,
			List<Map<String, String>> peerZebiUpgradableVersions) {

		List<Map<String, String>> commonAvailableVersions = new ArrayList<>();
		for (Map<String, String> currentZebiAvailableVersion : currentZebiUpgradableVersions) {
			for (Map<String, String> peerZebiAvailableVersion : peerZebiUpgradableVersions) {
				if (currentZebiAvailableVersion.get(ZEBI_VERSION).equals(peerZebiAvailableVersion.get(ZEBI_VERSION))
						&& (currentZebiAvailableVersion.get(UPGRADE_FROM_VERSION)
								.equals(peerZebiAvailableVersion.get(UPGRADE_FROM_VERSION)))) {
					commonAvailableVersions.add(currentZebiAvailableVersion);
					break;
				}
			}
		}
		return commonAvailableVersions;
	}

	/**
	 * Removes from the peer list, in place, every entry the local list already has with the same
	 * version and source version, then returns the remaining peer list, or null when nothing
	 * remains or the peer list was null. The caller's list is changed.
	 */
	private List<Map<String, String>> getNonAvailableVersionInfo(
			List<Map<String, String>> currentZebiUpgradableVersions,
			List<Map<String, String>> peerZebiUpgradableVersions) {
		for (Map<String, String> currentZebiAvailableVersion : currentZebiUpgradableVersions) {
			// Null or empty maps on either side are skipped and never matched.
			if (peerZebiUpgradableVersions != null && !peerZebiUpgradableVersions.isEmpty()) {
				for (Map<String, String> peerZebiAvailableVersion : peerZebiUpgradableVersions) {
					if (currentZebiAvailableVersion == null || peerZebiAvailableVersion == null
							|| currentZebiAvailableVersion.isEmpty() || peerZebiAvailableVersion.isEmpty()) {
						continue;
					}
					if (currentZebiAvailableVersion.get(ZEBI_VERSION).equals(peerZebiAvailableVersion.get(ZEBI_VERSION))
							&& (currentZebiAvailableVersion.get(UPGRADE_FROM_VERSION)
									.equals(peerZebiAvailableVersion.get(UPGRADE_FROM_VERSION)))) {
						// The break right after remove ends the inner for-each, so its iterator is
						// not advanced after the list has changed.
						peerZebiUpgradableVersions.remove(peerZebiAvailableVersion);
						break;
					}
				}
			}
		}
		if (peerZebiUpgradableVersions != null && !peerZebiUpgradableVersions.isEmpty()) {
			return peerZebiUpgradableVersions;
		}
		return null;
	}

	/**
	 * TDPS form of the removal above: entries match on TDPS_VERSION only, and what is left on the
	 * peer side, or null, is returned.
	 */
	private List<Map<String, String>> getNonAvailableTdpsVersionInfo(
			List<Map<String, String>> currentZebiUpgradableVersions,
			List<Map<String, String>> peerZebiUpgradableVersions) {
		for (Map<String, String> currentZebiAvailableVersion : currentZebiUpgradableVersions) {
			if (peerZebiUpgradableVersions != null && !peerZebiUpgradableVersions.isEmpty()) {
				for (Map<String, String> peerZebiAvailableVersion : peerZebiUpgradableVersions) {
					if (currentZebiAvailableVersion == null || peerZebiAvailableVersion == null
							|| currentZebiAvailableVersion.isEmpty() || peerZebiAvailableVersion.isEmpty()) {
						continue;
					}
					// A local map without TDPS_VERSION would fail here, since the local value is
					// dereferenced; the local list is built from tracking rows that always set
					// this key.
					if (currentZebiAvailableVersion.get(TDPS_VERSION)
							.equals(peerZebiAvailableVersion.get(TDPS_VERSION))) {
						peerZebiUpgradableVersions.remove(peerZebiAvailableVersion);
						break;
					}
				}
			}
		}
		if (peerZebiUpgradableVersions != null && !peerZebiUpgradableVersions.isEmpty()) {
			return peerZebiUpgradableVersions;
		}
		return null;
	}

	/**
	 * Lists completed-or-not ZEBI tracking rows that target a newer version than the one installed
	 * and accept this node as a source, either by full version or by major version. Each row
	 * becomes a map with the version, release type, local folder path as DOWNLOAD_URL, release
	 * notes and source version. Peers read this list, which is why DOWNLOAD_URL holds a local
	 * path.
	 */
	public List<Map<String, String>> getUpgradableVersionInfoFromDB() {
		// May contact the upgrade server, and only when the download setting is stored as "true".
		cleanupInvalidUpgradeDownloads(UPGRADE_TYPE_ZEBI);

		String currentZebiVersion = ZebiVersion.getZebiVersion();

		List<UpgradeDownloadTracking> allDownloadedVersions = udtDao.loadAllOrderById(UPGRADE_TYPE_ZEBI);
		List<UpgradeDownloadTracking> candidateVersions = new ArrayList<>();

		// Get all the upgrades that support this version
		for (UpgradeDownloadTracking udt : allDownloadedVersions) {
			String dVersion = udt.getVersion();

			// True when the row's version is above the installed one. Example: row "6.1.0",
			// installed "6.0.1.210405": majors 6.1.0 > 6.0.1, so it is a candidate.
			boolean currentVersionLesser = isSecondVersionLesser(dVersion, currentZebiVersion);
			if (currentVersionLesser) {
				// check if upgrade is supported.
				// Check with actual version
				boolean upgradeSupported = findIfUpgradeIsSupported(currentZebiVersion, udt);
				// The full version is tried first, then the major version. Example: row source
				// list "6.0.1" with installed "6.0.1.210405" matches on the second try.
				if (!upgradeSupported) {
					// Upgrade not supported for this actual version. Check with
					// major version
					String currentZebiMajorVersion = ZebiVersion.getZebiMajorVersion();
					upgradeSupported = findIfUpgradeIsSupported(currentZebiMajorVersion, udt);
				}
				if (upgradeSupported) {
					// If the upgrade is supported by this version
					candidateVersions.add(udt);
				}
			}
		}

		List<Map<String, String>> versionInfo = new ArrayList<>();

		for (UpgradeDownloadTracking udt : candidateVersions) {
			Map<String, String> version = new HashMap<>();
			version.put(ZEBI_VERSION, udt.getVersion());
			version.put("RELEASE_TYPE", udt.getReleaseType());
			// For rows written by extractUpgradeFile this is the extracted folder; adding
			// ".tar.gz" or ".tar.bz2" gives the archive the peer copies in
			// checkForNewVersionsAndProcessDownload.
			version.put("DOWNLOAD_URL", udt.getUpgradeFolderPath());

			// read the release notes for this version
			String releaseNotes = readReleaseNotes(udt.getUpgradeFolderPath());
			version.put("RELEASE_NOTES", releaseNotes);

			version.put(UPGRADE_FROM_VERSION, udt.getUpgradableFrom());
			versionInfo.add(version);
		}

		return versionInfo;
	}

	/**
	 * Returns the release notes file of an extracted package as one string with "</br>" after each
	 * line, or "N/A" when the file is absent. The file name depends on
	 * systemInfoService.isUnisOEM(). A read error is logged and leaves "N/A".
	 */
	private String readReleaseNotes(String upgradeFolderPath) {
		File f;
		if (systemInfoService.isUnisOEM()) {
			f = new File(
					new StringBuilder().append(upgradeFolderPath).append("/").append(RELEASE_NOTES_UNIS_FILE_NAME)
							.toString());
		} else {
			f = new File(new StringBuilder().append(upgradeFolderPath).append("/").append(RELEASE_NOTES_FILE_NAME)
					.toString());
		}

		String releaseNotes = "N/A";
		if (f.exists()) {
			BufferedReader br = null;
			StringBuffer sb = new StringBuffer();
			try {
				br = new BufferedReader(new FileReader(f));
				String line;

				// readLine drops the line ending, and the "</br>" appended after each line gives
				// the HTML line breaks.
				while ((line = br.readLine()) != null) {
					line = line.replaceAll("\r\n", "</br>");
					sb.append(line.replaceAll("\n", "</br>")).append("</br>");
				}
				releaseNotes = sb.toString();
			} catch (Exception e) {
				logger.error("Unable to read " + RELEASE_NOTES_FILE_NAME
						+ ". Please make sure it is in the upgrade folder.", e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return releaseNotes;
	}

	/**
	 * Exact match of the trimmed given version against each comma-separated entry of the row's
	 * source list. The entries are not trimmed, so "5.9, 6.0.1" does not match "6.0.1" because of
	 * the leading space.
	 */
	private boolean findIfUpgradeIsSupported(String currentZebiVersion, UpgradeDownloadTracking udt) {
		String upgradableFrom = udt.getUpgradableFrom();
		String[] upgradableFromVersions = upgradableFrom.split(",");

		for (String upgradableFromVersion : upgradableFromVersions) {
			if (currentZebiVersion.trim().equals(upgradableFromVersion)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares dotted versions part by part as integers and returns -1, 0 or 1. When one version
	 * is a prefix of the other, the longer one is greater: "6.1" against "6.1.2" gives -1. A part
	 * that is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	public int compareVersions(String version1, String version2) {
		String[] version1Arr = version1.split("\\.");
		String[] version2Arr = version2.split("\\.");

		int v1Length = version1Arr.length;
		int v2Length = version2Arr.length;

		// Same length: the first differing part decides, for example "6.2.0" against "6.10.0"
		// gives -1 because 2 < 10.
		if (v1Length == v2Length) {
			for (int i = 0; i < v1Length; i++) {
				int compVal = compare(version1Arr[i], version2Arr[i]);
				if (compVal != 0) {
					return compVal;
				}
			}
			return 0;
		} else if (v1Length < v2Length) {
			for (int i = 0; i < v1Length; i++) {
				int compVal = compare(version1Arr[i], version2Arr[i]);
				if (compVal != 0) {
					return compVal;
				}
			}
			return -1;
		} else {
			for (int i = 0; i < v2Length; i++) {
				int compVal = compare(version1Arr[i], version2Arr[i]);
				if (compVal != 0) {
					return compVal;
				}
			}
			return 1;
		}
	}

	/**
	 * Numeric comparison of one version part; leading zeros are ignored by parseInt, so "07"
	 * equals "7".
	 */
	private int compare(String v1, String v2) {
		// TODO I dont expect that version will have an extra 0 prepend at a
		// later time.
		int v1Temp = Integer.parseInt(v1);
		int v2Temp = Integer.parseInt(v2);

		if (v1Temp < v2Temp) {
			return -1;
		}
		if (v1Temp > v2Temp) {
			return 1;
		}
		return 0;
	}

	/**
	 * True when the first version is greater than the second. A six-character last part is split
	 * off as a build suffix. The remaining parts are compared numerically, and equal parts fall
	 * back to a string comparison of the suffixes, with a missing suffix as "". Example:
	 * "6.1.0.210601" against "6.1.0.210405" compares "6.1.0" equal, then "210601" > "210405",
	 * giving true.
	 */
	private boolean isSecondVersionLesser(String firstVersion, String secondVersion) {
		String firstVersion_major_component = firstVersion;
		// A version with no dot yields the whole string here; it is treated as a suffix only if it
		// is six characters long.
		String firstVersion_minor_component = firstVersion.substring(firstVersion.lastIndexOf(".") + 1);
		if (firstVersion_minor_component.length() == 6) {
			firstVersion_major_component = firstVersion.substring(0, firstVersion.lastIndexOf("."));
		} else {
			firstVersion_minor_component = "";
		}

		String secondVersion_major_component = secondVersion;
		String secondVersion_minor_component = secondVersion.substring(secondVersion.lastIndexOf(".") + 1);
		if (secondVersion_minor_component.length() == 6) {
			secondVersion_major_component = secondVersion.substring(0, secondVersion.lastIndexOf("."));
		} else {
			secondVersion_minor_component = "";
		}
		int compVal = compareVersions(firstVersion_major_component, secondVersion_major_component);
		if (compVal == 0) {
			// String comparison fits only because both suffixes have six characters; a version
			// with a suffix beats one without, because any text compares greater than "".
			compVal = firstVersion_minor_component.compareTo(secondVersion_minor_component);
		}
		return compVal > 0;
	}

	/*
	 * This method returns all available versions of the given upgrade type
	 * from the upgrade server.
	 */
	public List<Map<String, String>> getDownloadVersionInfo(String upgradeType) {
		// The installed ZEBI version is always sent, whatever the type asked for.
		String zebiVersion = ZebiVersion.getZebiVersion();
		// TODO check for "*" this can happen if zfs2linux cannot run.
		// or some error goes.
		if (zebiVersion == null) {
			throw new ZebiException("Current " + arrayOSName + " Version obtained as null. Unable to proceed.");
		}

		return getDownloadVersionInfo(zebiVersion, upgradeType);
	}

	/**
	 * Posts an empty form to the upgrade URL with the configured timeouts and treats only HTTP 200
	 * as connected. Any exception yields false after logging. The response, connection and client
	 * are always closed.
	 */
	public boolean isServerConnected() {
		CloseableHttpClient httpClient = sslService.getHttpClientInstance(zebiUpgradeConnectTimeoutSeconds,
				zebiUpgradeConnectTimeoutSeconds, true, true);
		HttpPost postMethod = new HttpPost(getZebiUpgradeUrl());
		boolean connected = false;
		CloseableHttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(postMethod);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				// server is reachable.
				connected = true;
			}
		} catch (Exception e) {
			logger.debug("Error while connecting to web upgrade server {}", getZebiUpgradeUrl(), e);
			logger.error("Error while connecting to web upgrade server {}", getZebiUpgradeUrl(), e.getMessage());
			// unable to reach server
		} finally {
			try {
				postMethod.releaseConnection();
			} catch (Exception ignored) {
			}
			try {
				if (httpResponse != null) {
					httpResponse.close();
				}
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (Exception ignored) {
			}
		}

		return connected;
	}

	/**
	 * Posts a form asking the upgrade server for the versions of one type and parses the JSON
	 * reply, a list of objects, into a list of string maps. The TDPS, VCP and POWERSHELL types add
	 * their installed version and the API version, and every request carries node and peer
	 * identification. Any failure, including a non-200 status or unparsable JSON, is rethrown as a
	 * ZebiException whose message holds the cause.
	 */
	public List<Map<String, String>> getDownloadVersionInfo(String version, String upgradeType) {
		CloseableHttpClient httpClient = sslService.getHttpClientInstance(zebiUpgradeConnectTimeoutSeconds,
				zebiUpgradeConnectTimeoutSeconds, true, true);
		HttpPost postMethod = new HttpPost(getZebiUpgradeUrl());
		CloseableHttpResponse httpResponse = null;
		InputStream is = null;
		List<Map<String, String>> versionsInfo = new ArrayList<>();

		try {
			// Reinitialize
			postMethod = new HttpPost(getZebiUpgradeUrl());

			logger.debug("Fetching download version info for " + upgradeType + version);
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			// Base fields: t=getVersionInfo, cv=<installed version>, upgradeType=<type>.
			formparams.add(new BasicNameValuePair(PARAM_TYPE, PARAM_TYPE_VALUE));
			formparams.add(new BasicNameValuePair(PARAM_CURRENT_ZEBI_VERSION, version));
			formparams.add(new BasicNameValuePair(PARAM_UPGRADE_TYPE, upgradeType));

			if (UPGRADE_TYPE_TDPS.equals(upgradeType)) {
				formparams.add(new BasicNameValuePair(PARAM_CURRENT_TDPS_VERSION,
						tdpsService.getTDPSInstallerVersion()));
				formparams.add(new BasicNameValuePair(PARAM_TYPE_ZEBI_API_VERSION, zebiApiVersion));
			}
			if (UPGRADE_TYPE_VCP.equals(upgradeType)) {
				formparams
						.add(new BasicNameValuePair(PARAM_CURRENT_VCP_VERSION, pluginService.getLatestVcpAvailable()
								.getVersion()));
				formparams.add(new BasicNameValuePair(PARAM_TYPE_ZEBI_API_VERSION, zebiApiVersion));
			}
			
			if (UPGRADE_TYPE_POWERSHELL.equals(upgradeType)) {
				formparams.add(new BasicNameValuePair(PARAM_CURRENT_PS_VERSION, getPowerShellInstallerVersion()));
				formparams.add(new BasicNameValuePair(PARAM_TYPE_ZEBI_API_VERSION, zebiApiVersion));
			}

			// Adds customer, host, chassis, time zone and peer chassis fields; null values are
			// sent as "N/A".
			setupZebiNodeIdentification(formparams);

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, Consts.UTF_8);

			postMethod.setEntity(entity);

			httpResponse = httpClient.execute(postMethod);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				throw new ZebiException("Error in communicating with " + upgradeType + " upgrade server. Reason: "
						+ httpResponse.getStatusLine());
			}

			logger.debug("Successfully fetched the version upgrade information for " + upgradeType + version);

			String response = null;
			List<Object> readValue = null;
			is = httpResponse.getEntity().getContent();
			response = IOUtils.toString(is);

			logger.debug("Populating upgrade supported values for " + upgradeType + version);
			try {
				// The top level must be a JSON array; any other shape throws here and is wrapped
				// by the outer catch.
				readValue = om.readValue(response, List.class);
			} catch (IOException ioe) {
				logger.error("Unable to parse the response received from the upgrade server. Response: {}", response,
						ioe);
				throw ioe;
			}
			if (readValue != null) {
				Map<String, String> versionInfo = null;

				// Each element is copied into a new HashMap, so the returned maps do not share
				// storage with the parser's objects.
				for (Object m : readValue) {
					Map<String, String> mp = (HashMap<String, String>) m;
					versionInfo = new HashMap<String, String>();
					for (Map.Entry<String, String> e : mp.entrySet()) {
						versionInfo.put(e.getKey(), e.getValue());
					}
					versionsInfo.add(versionInfo);
				}
			}
		} catch (Exception ioe) {
			// Errors thrown above, including the ZebiException for a bad status, are all wrapped
			// again here, so callers always see a ZebiException.
			String msg = "Error while fetching the upgrade version information for " + upgradeType + ".";
			logger.error(msg, ioe);
			throw new ZebiException(msg + " Reason: " + ioe.toString());
		} finally {
			try {
				// close connections
				if (is != null) {
					is.close();
				}
				postMethod.releaseConnection();
				if (httpResponse != null) {
					httpResponse.close();
				}
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (Exception ignored) {
			}
		}
		return versionsInfo;
	}

	/**
	 * Adds the identity fields the server receives with each version query. Each value that reads
	 * as null is replaced by "N/A" so every field is always present.
	 */
	private void setupZebiNodeIdentification(List<NameValuePair> formparams) {
		CustomerInfo customerInfo = customerInfoService.readCustomerInfo();
		String customerName = customerInfo.getCustomerName();
		String sysAdminEmail = customerInfo.getContactEmail();
		String contactName = customerInfo.getContactName();
		customerName = customerName == null ? "N/A" : customerName;
		sysAdminEmail = sysAdminEmail == null ? "N/A" : sysAdminEmail;
		contactName = contactName == null ? "N/A" : contactName;

		String customerPhone = customerInfo.getContactPhone();
		customerPhone = customerPhone == null ? "N/A" : customerPhone;
		Map<String, String> networkProps = networkService.populateNetworkProperties();
		String hostName = networkProps.get("HostName");
		hostName = hostName == null ? "N/A" : hostName;
		Appliance applianceInfo = haService.getApplianceInfo(HAService.LOCAL_NODE);

		String systemId = applianceInfo.getHostId();
		systemId = systemId == null ? "N/A" : systemId;
		String chassisId = applianceInfo.getChassisId();
		chassisId = chassisId == null ? "N/A" : chassisId;
		String chassisRevision = applianceInfo.getChassisRevision();
		chassisRevision = chassisRevision == null ? "N/A" : chassisRevision;
		String chassisModel = applianceInfo.getChassisModel();
		chassisModel = chassisModel == null ? "N/A" : chassisModel;

		// Sends the JVM default time zone ID, for example "UTC".
		TimeZone tz = TimeZone.getDefault();
		String displayTZ = tz.getID();
		displayTZ = displayTZ == null ? "N/A" : displayTZ;

		formparams.add(new BasicNameValuePair("customerName", customerName));
		formparams.add(new BasicNameValuePair("sysAdminEmail", sysAdminEmail));
		formparams.add(new BasicNameValuePair("customerPhone", customerPhone));
		formparams.add(new BasicNameValuePair("hostName", hostName));
		formparams.add(new BasicNameValuePair("selsarioInternal", "" + selsarioInternalServer));
		formparams.add(new BasicNameValuePair("contactName", contactName));
		formparams.add(new BasicNameValuePair("chassisId", chassisId));
		formparams.add(new BasicNameValuePair("systemId", systemId));
		formparams.add(new BasicNameValuePair("chassisRevision", chassisRevision));
		formparams.add(new BasicNameValuePair("chassisModel", chassisModel));
		formparams.add(new BasicNameValuePair("displayTZ", displayTZ));

		// Setting Peer HA details.

		setupHAInformation(formparams);
	}

	/**
	 * Peer chassis fields default to "N/A" and are filled only on an HA appliance. A failure while
	 * reading the peer is logged at info level; values read before the failure are kept and the
	 * rest stay "N/A".
	 */
	private void setupHAInformation(List<NameValuePair> formparams) {

		String peerSystemId = "N/A";
		String peerChassisId = "N/A";
		String peerchassisRevision = "N/A";
		String peerChassisModel = "N/A";

		if (diskService.isHAAppliance()) {
			try {
				// Get Peer Chassis Details
				Appliance peerApplianceInfo = haService.getApplianceInfo(HAService.PEER_NODE);
				peerSystemId = peerApplianceInfo.getHostId();
				peerSystemId = peerSystemId == null ? "N/A" : peerSystemId;
				peerChassisId = peerApplianceInfo.getChassisId();
				peerChassisId = peerChassisId == null ? "N/A" : peerChassisId;
				peerchassisRevision = peerApplianceInfo.getChassisRevision();
				peerchassisRevision = peerchassisRevision == null ? "N/A" : peerchassisRevision;
				peerChassisModel = peerApplianceInfo.getChassisModel();
				peerChassisModel = peerChassisModel == null ? "N/A" : peerChassisModel;
			} catch (Exception e) {
				logger.info(
						"Ignoring the excpetion that will be encountered when HA is not configured by this time...", e);
			}
		}
		formparams.add(new BasicNameValuePair("peerChassisId", peerChassisId));
		formparams.add(new BasicNameValuePair("peerSystemId", peerSystemId));
		formparams.add(new BasicNameValuePair("peerchassisRevision", peerchassisRevision));
		formparams.add(new BasicNameValuePair("peerChassisModel", peerChassisModel));

	}

	/**
	 * Downloads the file at url into destinationFolderPath, named after the URL's last path
	 * segment, and returns its absolute path. Progress events are sent under the given UUID. A
	 * non-200 status throws ZebiException, which is not an IOException and so leaves this method;
	 * an I/O failure returns null, possibly leaving a partial file that cleanupIncompleteDownloads
	 * later removes.
	 */
	public String downloadUpgrade(String version, String destinationFolderPath, String url, String uuid,
			String upgradeType) {
		String downloadedFilePath = null;
		CloseableHttpClient httpClient = sslService.getHttpClientInstance(zebiUpgradeConnectTimeoutSeconds,
				zebiUpgradeConnectTimeoutSeconds, true, true);
		HttpPost postMethod = new HttpPost(url);
		CloseableHttpResponse httpResponse = null;
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			httpResponse = httpClient.execute(postMethod);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				// TODO upgrade as MessageSource
				logger.error("Unable to download " + upgradeType + " upgrade file. Response from central server : "
						+ httpResponse.getStatusLine());
				throw new ZebiException(upgradeType + " upgrade file download of " + version
						+ " failed due to response from central server \"" + httpResponse.getStatusLine() + "\"");
			}
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			File downloadFile = new File(destinationFolderPath + "/" + fileName);
			downloadedFilePath = downloadFile.getAbsolutePath();
			logger.info("Downloading " + upgradeType + " upgrade '" + version + "' to " + downloadedFilePath);
			// The total comes from the response's Content-Length, which HttpEntity reports as a
			// negative number when the server sends none.
			String totalFileSizeStr = findTotalDownloadSizeString(httpResponse);

			in = httpResponse.getEntity().getContent();
			fos = new FileOutputStream(downloadFile);
			// The buffer holds 32768 bytes; reads may return fewer.
			byte[] buffer = new byte[32768];
			int readLength = 0;
			long totalReadLength = 0;
			int notificationCounter = 0;
			while ((readLength = in.read(buffer)) > 0) {
				totalReadLength += readLength;
				fos.write(buffer, 0, readLength);
				notificationCounter++;
				// A progress event goes out after every 500 reads, which is at most 500 × 32768 =
				// 16,384,000 bytes between events. One more event after the loop covers the
				// remainder.
				if ((notificationCounter % 500) == 0) {
					notifyDownloadProgress(uuid, totalReadLength, totalFileSizeStr, version, upgradeType);
					notificationCounter = 0;
				}
			}
			if (notificationCounter > 0) {
				notifyDownloadProgress(uuid, totalReadLength, totalFileSizeStr, version, upgradeType);
			}
			fos.flush();
			String msg = upgradeType + " upgrade '" + version + "' download completed.";
			logger.info(msg);
		} catch (IOException ioe) {
			// The path is cleared so callers treat the download as failed.
			downloadedFilePath = null;
			logger.error("Failed to download " + upgradeType + " upgrades.", ioe);
		} finally {
			postMethod.releaseConnection();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.error("Error closing File outputstream: ", e);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					logger.error("Error closing File inputstream: ", ex);
				}
			}
			try {
				if (httpResponse != null) {
					httpResponse.close();
				}
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (Exception ignored) {
			}
		}
		return downloadedFilePath;
	}

	/**
	 * Sends one in-progress event with a message like "<type> upgrade <version> download : <read>
	 * of <total> completed." Sizes come from ProjectServiceHelper.findSizeWithMetric, joining
	 * element 1 then element 0 of its result. Any error while sending is logged and not passed on.
	 */
	private void notifyDownloadProgress(String uuid, long totalReadLength, String totalFileSizeStr, String version,
			String upgradeType) {
		String[] totalReadLengthArray = ProjectServiceHelper.findSizeWithMetric(totalReadLength);
		String totalReadLengthStr = totalReadLengthArray[1] + totalReadLengthArray[0];
		String message = upgradeType + " upgrade " + version + " download : " + totalReadLengthStr + " of "
				+ totalFileSizeStr + " completed.";

		UpgradeEventTypeIF upgradeEventTypeIF = null;
		// A type outside the five constants leaves the event type null.
		switch (upgradeType) {
		case UPGRADE_TYPE_ZEBI:
			upgradeEventTypeIF = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_DOWNLOAD_IN_PROGRESS;
			break;
		case UPGRADE_TYPE_TDPS:
			upgradeEventTypeIF = UpgradeEventTypeIF.TDPS_UPGRADE_DOWNLOAD_IN_PROGRESS;
			break;
		case UPGRADE_TYPE_WEBDOCS:
			upgradeEventTypeIF = UpgradeEventTypeIF.WEBDOCS_UPGRADE_DOWNLOAD_IN_PROGRESS;
			break;
		case UPGRADE_TYPE_VCP:
			upgradeEventTypeIF = UpgradeEventTypeIF.VCP_PKG_DOWNLOAD_IN_PROGRESS;
			break;
		case UPGRADE_TYPE_POWERSHELL:
			upgradeEventTypeIF = UpgradeEventTypeIF.POWER_SHELL_PKG_DOWNLOAD_IN_PROGRESS;
			break;
			
		default:
			break;
		}

		try {
			Map<String, String> eventDescriptionParameters = new HashMap<>();
			eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());
			eventDescriptionParameters.put("<array_os_name>", arrayOSName);
			// Every progress event uses the "intelli-flash" source label, whatever the upgrade
			// type.
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, "intelli-flash", "download-manager",
					eventDescriptionParameters);

			UpgradeEventData upgradeEventData = new UpgradeEventData(
					new UpgradeDownloadEventData(null, null, message));

			eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
					upgradeEventData);
		} catch (Exception e) {
			logger.error("Error in sending In-Progress event for downloading " + upgradeType);
		}
	}

	private String findTotalDownloadSizeString(CloseableHttpResponse httpResponse) {
		long totalFileSize = httpResponse.getEntity().getContentLength();
		String[] totalFileSizeArray = ProjectServiceHelper.findSizeWithMetric(totalFileSize);
		return totalFileSizeArray[1] + totalFileSizeArray[0];
	}

	/**
	 * Entry point for an on-demand check: it uses the fixed "AutoUpgradeDownloader" token, which
	 * updateDownloaderAlreadyRunning reads, and turns on the "not available" events.
	 */
	public void checkForUpgrades() {
		runUpgradeDownloader("AutoUpgradeDownloader", true);
	}

	/**
	 * Scheduler entry point: the scheduler's token guards against overlap and no "not available"
	 * events are sent. The pool name is not used.
	 */
	@Override
	public void run(String token, String poolName) {
		runUpgradeDownloader(token, false);
	}

	/**
	 * Refuses to start when the token is already active by throwing RunnerNotReadyException;
	 * otherwise it starts a new worker thread and returns at once. The token stays active until
	 * that worker's run ends.
	 */
	private void runUpgradeDownloader(String token, boolean sendLatestUpgradeRunningNotification) {
		logger.debug("Inside run method of UpgradeDownloadManager");
		if (!addTokenToActiveSet(token)) {
			throw new RunnerNotReadyException(
					"Checking for newer upgrades" + " to " + arrayOSName
							+ " is already in progress. Please try again after some time.");
		}
		UpgradeDownloadWorker udw = new UpgradeDownloadWorker(token, sendLatestUpgradeRunningNotification);
		Thread t = new Thread(udw);
		// Only this latest thread is kept for stopService; a thread started earlier under another
		// token is no longer referenced here.
		this.currentWorkerThread = t;
		t.start();
	}

	/**
	 * Reports whether the local node ("LOCAL") and the peer ("PEER") have a usable ZEBI upgrade,
	 * using the same HA rules as getUpgradableVersionsConsideringHA. With no peer version, the map
	 * holds LOCAL=true when local versions exist and is otherwise empty.
	 */
	public Map<String, Boolean> getUpgradableStatus() {

		String currentZebiVersion = ZebiVersion.getZebiVersion();
		String peerZebiVersion = haUpgrade.getPeerZebiVersion();

		List<Map<String, String>> availableVersionInfo = getUpgradableVersionInfoFromDB();
		Map<String, Boolean> upgradableStatusMap = new HashMap<String, Boolean>();

		if (availableVersionInfo.size() > 0) {
			upgradableStatusMap.put("LOCAL", true);
		}
		if (peerZebiVersion != null) {
			// fetch from both active as well as peer and fetch only the common.
			List<Map<String, String>> currentZebiUpgradableVersions = availableVersionInfo;
			List<Map<String, String>> peerZebiUpgradableVersions = haUpgrade.getPeerUpgradableVersionInfo();

			// Equal versions: both flags are true only when the nodes share at least one version
			// with the same source version.
			if (currentZebiVersion.equals(peerZebiVersion)) {
				availableVersionInfo = getCommonAvailableVersionInfo(currentZebiUpgradableVersions,
						peerZebiUpgradableVersions);
				if (availableVersionInfo.size() > 0) {
					upgradableStatusMap.put("LOCAL", true);
					upgradableStatusMap.put("PEER", true);
				} else {
					upgradableStatusMap.put("LOCAL", false);
					upgradableStatusMap.put("PEER", false);
				}

			} else {
				// to fetch the upgrade info using UPGRADE_FROM_VERSION
				// from the leaser version.
				boolean peerZebiVersionLesser = isSecondVersionLesser(currentZebiVersion, peerZebiVersion);
				// This node is ahead: only the peer can upgrade, and only if its list reaches this
				// node's version; otherwise only this node can upgrade, if it holds the peer's
				// version.
				if (peerZebiVersionLesser) {
					availableVersionInfo = getSpecificUpgradeFromAvailableList(peerZebiUpgradableVersions,
							currentZebiVersion);
					if (availableVersionInfo.size() > 0) {
						upgradableStatusMap.put("LOCAL", false);
						upgradableStatusMap.put("PEER", true);
					} else {
						upgradableStatusMap.put("LOCAL", false);
						upgradableStatusMap.put("PEER", false);
					}
				} else {
					availableVersionInfo = getSpecificUpgradeFromAvailableList(currentZebiUpgradableVersions,
							peerZebiVersion);
					if (availableVersionInfo.size() > 0) {
						upgradableStatusMap.put("LOCAL", true);
						upgradableStatusMap.put("PEER", false);
					} else {
						upgradableStatusMap.put("LOCAL", false);
						upgradableStatusMap.put("PEER", false);
					}
				}

			}

		}
		return upgradableStatusMap;

	}

	/**
	 * Returns the absolute paths of .tar.gz and .tar.bz2 files in the manual upload folder and
	 * deletes every other regular file there as a side effect. Subfolders are left in place.
	 */
	public List<String> getManualUpldPkgs() {
		File f = new File(manualUploadPath);
		File[] listOfUpgradeFiles = f.listFiles();
		List<String> files = new LinkedList<String>();
		for (File t : listOfUpgradeFiles) {
			if (t.getName().endsWith(".tar.gz") || t.getName().endsWith(".tar.bz2")) {
				files.add(t.getAbsolutePath());
			} else if (!t.isDirectory()) {
				t.delete();
			}
		}
		return files;
	}

	/**
	 * Turns each uploaded ZEBI archive into a completed manual tracking row. Each archive is
	 * extracted, checked with validateUpgradeFile, and its folder renamed to
	 * zebiUpgradeDownloadPath + version + "_" + major version. Every uploaded file is deleted
	 * afterwards, whether it succeeded or not. Errors are gathered and thrown together as one
	 * ZebiException at the end.
	 */
	public void processManualUpgradeDownloads() {

		File f = new File(manualUploadPath);
		File[] listOfUpgradeFiles = f.listFiles();

		// These are the left overs of successful or partial download or any not
		// needed dir..
		for (File file : listOfUpgradeFiles) {
			// Subfolders, for example left over from earlier extractions, are removed first so the
			// second listing holds only the uploaded files.
			if (file.isDirectory()) {
				commandExecutor.executeCBCommand("deleteFolderRecursively " + file.getAbsolutePath(), "misc.pl");
			}
		}
		// The folder is listed again because the first listing still names the deleted folders.
		f = new File(manualUploadPath);
		listOfUpgradeFiles = f.listFiles();
		boolean atleastOneUpgradeAdded = false;
		StringBuilder errors = new StringBuilder();
		for (File upgradeFile : listOfUpgradeFiles) {
			String upgradeFileAbsPath = upgradeFile.getAbsolutePath();

			try {
				// Files with other endings are skipped here but still deleted in finally.
				if (upgradeFileAbsPath.endsWith("tar.gz") || upgradeFileAbsPath.endsWith("tar.bz2")) {

					// Parse manifest version, if above minimum supported
					// version.

					String finalUpgradeFolderPath = extractUpgradeFile(upgradeFileAbsPath);
					// Null means the package is not newer than this node's major version or does
					// not list it as a source.
					HashMap<String, String> propHashMap = validateUpgradeFile(finalUpgradeFolderPath);
					if (propHashMap == null) {
						throw new ZebiException(
								"Failed to process upgrade package, upgrade.conf provided with upgrade package doesn't have upgrade information of current "
										+ arrayOSName + " version");
					}
					String version = propHashMap.get("VERSION");
					String upgradableFrom = ZebiVersion.getZebiMajorVersion();

					List<UpgradeDownloadTracking> udtList = udtDao.getCompletedDownload(version, upgradableFrom,
							UPGRADE_TYPE_ZEBI);
					// A version already recorded from the same source version is not added again,
					// and its extracted folder is removed instead.
					if (udtList.size() <= 0) {
						// do the needful and add to udt
						String newFolderPath = zebiUpgradeDownloadPath + version + "_" + upgradableFrom;
						File fUFolderPath = new File(finalUpgradeFolderPath);
						// The rename moves the extracted folder to the standard location. Example:
						// version "6.1.0" on major "6.0.1" gives zebiUpgradeDownloadPath +
						// "6.1.0_6.0.1".
						fUFolderPath.renameTo(new File(newFolderPath));

						UpgradeDownloadTracking udt = new UpgradeDownloadTracking();
						udt.setUpgradeType(UPGRADE_TYPE_ZEBI);
						udt.setCompleted(true);
						udt.setUpgradableFrom(upgradableFrom);
						udt.setVersion(version);
						udt.setReleaseType(propHashMap.get("RELEASE_TYPE"));
						udt.setUpgradeFolderPath(newFolderPath);
						udt.setManual(true);
						udtDao.insert(udt);

						atleastOneUpgradeAdded = true;
					} else {
						// delete the file
						commandExecutor.executeCBCommand("deleteFolderRecursively " + finalUpgradeFolderPath + "*",
								"misc.pl");
					}
				}

			} catch (Exception e) {
				logger.error("Error processing manually upgraded file!", e);
				errors.append(
						" Unable to process: " + upgradeFileAbsPath + ". Reason: " + e.getMessage() + "\n");

			} finally {
				// The uploaded archive is always deleted, so a failed upload has to be uploaded
				// again.
				new File(upgradeFileAbsPath).delete();

			}
		}
		// When some archives were added, the message says so before listing the errors; otherwise
		// it is just the errors.
		if (errors.length() > 0) {
			if (atleastOneUpgradeAdded) {
				throw new ZebiException("Some upgrade files were processed. But some resulted in errors. Errors: "
						+ errors.toString());
			} else {
				throw new ZebiException(errors.toString());
			}
		}
	}

	/**
	 * Reads upgrade.conf from an extracted folder and returns VERSION, FROM_VERSION (the whole
	 * source list) and RELEASE_TYPE. It returns them only when the package version is above this
	 * node's major version and the source list contains that major version; otherwise, or on any
	 * read error, it returns null.
	 */
	private HashMap<String, String> validateUpgradeFile(String finalUpgradeFolderPath) {
		String currentZebiVersion = ZebiVersion.getZebiMajorVersion();
		File f = new File(
				new StringBuilder().append(finalUpgradeFolderPath).append("/").append("upgrade.conf").toString());
		HashMap<String, String> propHashMap = null;
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				Properties prop = new Properties();
				prop.load(fis);
				String versionFromFile = prop.getProperty("PATCH_MIN_VERSION");
				if (versionFromFile == null)
					versionFromFile = prop.getProperty("PATCH_VERSION");
				// Example: PATCH_VERSION "6.1.0" on major "6.0.1" is newer, so the source list is
				// checked next.
				if (versionFromFile != null
						&& isSecondVersionLesser(versionFromFile.trim(), currentZebiVersion)) {
					String upgradableFrom = prop.getProperty("REQUIRED_MIN_VERSION");
					String[] upgradableFromVersions = upgradableFrom.split(",");

					for (String upgradableFromVersion : upgradableFromVersions) {
						if (upgradableFromVersion != null
								&& upgradableFromVersion.trim().equals(currentZebiVersion)) {
							// A match rebuilds the same map, so repeated matches give the same
							// result.
							propHashMap = new HashMap<>();
							propHashMap.put("VERSION", versionFromFile.trim());
							propHashMap.put("FROM_VERSION", upgradableFrom.trim());
							propHashMap.put("RELEASE_TYPE", prop.getProperty("RELEASE_TYPE"));
						}
					}

				}
			} catch (Exception e) {
				logger.error("upgrade.conf not valid.", e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception ex) {
				}
			}
		}
		return propHashMap;
	}

	/**
	 * True while a check started by checkForUpgrades is running; a scheduler run with another
	 * token does not count.
	 */
	public boolean updateDownloaderAlreadyRunning() {
		return isTokenActive("AutoUpgradeDownloader");
	}

	/**
	 * Returns the rows of one type whose version is not above currentVersion, which includes the
	 * equal version. Example: current "3.2.0" selects rows "3.2.0" and "3.1.5" but not "3.2.1".
	 */
	private List<UpgradeDownloadTracking> getOldDwonloads(String currentVersion, String type) {

		List<UpgradeDownloadTracking> allDownloadedVersions = udtDao.loadAllOrderById(type);
		List<UpgradeDownloadTracking> oldDownloads = new ArrayList<>();

		// Get all the upgrades that is older than the current upgrade
		for (UpgradeDownloadTracking udt : allDownloadedVersions) {
			String dVersion = udt.getVersion();

			boolean currentVersionLesser = isSecondVersionLesser(dVersion, currentVersion);
			if (!currentVersionLesser) {

				oldDownloads.add(udt);
			}
		}
		return oldDownloads;
	}

	/**
	 * Returns TDPS rows whose version is above the installed TDPS installer version, as maps of
	 * TDPS_VERSION and DOWNLOAD_URL, the stored file path. Peers receive this list and copy that
	 * path.
	 */
	public List<Map<String, String>> getTdpsUpgradableVersions() {
		List<Map<String, String>> versionInfo = new ArrayList<>();
		String currentTdpsVersion = tdpsService.getTDPSInstallerVersion();

		List<UpgradeDownloadTracking> allDownloadedVersions = udtDao.loadAllOrderById(UPGRADE_TYPE_TDPS);
		for (UpgradeDownloadTracking udt : allDownloadedVersions) {
			String dVersion = udt.getVersion();

			boolean currentVersionLesser = isSecondVersionLesser(dVersion, currentTdpsVersion);
			if (currentVersionLesser) {
				Map<String, String> version = new HashMap<>();
				version.put(TDPS_VERSION, udt.getVersion());
				version.put("DOWNLOAD_URL", udt.getUpgradeFolderPath());
				versionInfo.add(version);
			}

		}

		return versionInfo;
	}

	/**
	 * Highest TDPS version newer than the installed one, or null when there is none. Each
	 * candidate replaces the current best when it is greater: ["3.1","3.4","3.2"] gives "3.4".
	 */
	public String getTdpsLatestUpgradableVersion() {

		String latestVersion = null;
		boolean isFirst = true;
		List<Map<String, String>> upgradableVersions = getTdpsUpgradableVersions();
		for (Map<String, String> upgradableVersion : upgradableVersions) {
			String version = upgradableVersion.get(TDPS_VERSION);
			if (isFirst) {
				latestVersion = version;
				isFirst = false;
				continue;
			} else {
				if (isSecondVersionLesser(version, latestVersion)) {
					latestVersion = version;
				}
			}
		}
		return latestVersion;
	}

	/**
	 * Server-driven cleanup of auto-downloaded rows for one type. It runs only when the download
	 * setting is stored as "true": unlike isUpgradeDownloadEnabled, an unset value counts as off
	 * here. Any failure, including no server connection, is ignored, and the rows are kept.
	 */
	private void cleanupInvalidUpgradeDownloads(String upgradeType) {
		// If auto-download is disabled, then skip this processing.
		String upgradeDownloadEnabledString = commonInfoService.getProperty("upgrade_download_enabled");
		boolean upgradeDownloadEnabled = Boolean.parseBoolean(upgradeDownloadEnabledString);

		if (!upgradeDownloadEnabled)
			return;

		// With no auto-downloaded rows there is nothing to check, so the server is not contacted.
		List<UpgradeDownloadTracking> autoDownloads = udtDao.getAutoDownloads(upgradeType);
		if (autoDownloads.isEmpty())
			return;

		// Check from server.
		try {
			List<Map<String, String>> availableVersions = getDownloadVersionInfo(upgradeType);
			cleanupInvalidUpgradeDownloads(autoDownloads, availableVersions);
		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * Deletes each auto-downloaded row, and then its folder, whose version is missing from the
	 * given list. It does nothing while upgradeManager reports an upgrade in progress, or on an HA
	 * setup where the peer's version is above this node's version. Versions are matched on
	 * ZEBI_VERSION only.
	 */
	private void cleanupInvalidUpgradeDownloads(List<UpgradeDownloadTracking> autoDownloads,
			List<Map<String, String>> availableVersions) {

		if (upgradeManager.upgradeStatus()) {
			return;
		}

		// isSecondVersionLesser(peer, current) is true when the peer runs the higher version, and
		// that case returns without deleting anything.
		if (haSupported()) {
			String currentZebiVersion = ZebiVersion.getZebiVersion();
			String peerZebiVersion = haUpgrade.getPeerZebiVersion();
			// if peer version is not higher, then this controller doesn't have
			// the latest version
			// In such a case upgrade may not have been downloaded on peer. Do
			// not delete this controller's downloaded upgrades.
			if (isSecondVersionLesser(peerZebiVersion, currentZebiVersion)) {
				return;
			}
		}

		for (UpgradeDownloadTracking udt : autoDownloads) {
			String version = udt.getVersion();

			boolean found = false;

			for (Map<String, String> versionInfo : availableVersions) {
				if (version.equals(versionInfo.get(ZEBI_VERSION))) {
					found = true;
					break;
				}
			}

			// The row is deleted before the folder, so a failed folder delete leaves files that no
			// row points to.
			if (!found) {
				udtDao.deleteById(udt.getId());
				commandExecutor.executeCBCommand("deleteFolderRecursively " + udt.getUpgradeFolderPath(), "misc.pl");
			}
		}
	}

	/**
	 * Deletes each given path as a file; File.delete returns false and leaves a non-empty folder
	 * or a missing path in place, without any error.
	 */
	public void cleanupInvalidUploads(List<String> invalidPkgs) {
		for (String pkg : invalidPkgs) {
			new File(pkg).delete();
		}
	}
	
	/**
	 * Reads the "version" value from the installer's XML file through
	 * FileUtil.getAttributeFromXML, closing the stream afterwards. Any failure, such as a missing
	 * file, is logged and gives "0.0.0", which other methods then use as the installed POWERSHELL
	 * version.
	 */
	public String getPowerShellInstallerVersion() {
		InputStream is;
		String version = "0.0.0";
		try {
			is = new FileInputStream(PS_FILE_PATH + PS_INFO_XML_FILE_NAME);
			try {
				version = FileUtil.getAttributeFromXML(is, PS_INFO_XML_ENTRY_TYPE_VERSION);
			} finally {
				if (is != null)
					is.close();
			}
		} catch (Exception e) {
			logger.error("Error retrieving version info from PowerShell installer. ", e);
		}

		return version;
	}
}
