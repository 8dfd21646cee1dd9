/*
 * Runs health checks on the local controller and its HA peer, then reports the results. A trigger
 * launches the check script on the peer (through HAHealthCheck) and then locally through the
 * command executor. A background StatusUpdateThread then polls for the report file on both
 * controllers, merges the two reports into an HTML event and email, and updates the history row.
 * The singleton keeps shared mutable state between a trigger and its reporter thread: opType,
 * email_id, the resource-local flag, the current HCHistory and three volatile status flags. Other
 * methods read history and report files for views, read category settings from the config file,
 * and manage the one repeating schedule tagged with HC_SH_TOKEN on both controllers.
 */
package com.selsario.skywalk.healthcheck.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.email.EmailSender;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.healthcheck.HCValidationDetails;
import com.selsario.skywalk.healthcheck.dao.HealthCheckHistoryDao;
import com.selsario.skywalk.healthcheck.dao.HealthCheckSchedulerDao;
import com.selsario.skywalk.healthcheck.dao.JdbcHealthCheckHistoryDao;
import com.selsario.skywalk.healthcheck.dao.JdbcHealthCheckSchedulerDao;
import com.selsario.skywalk.healthcheck.dto.HCCategoryDetails;
import com.selsario.skywalk.healthcheck.dto.HCHistory;
import com.selsario.skywalk.healthcheck.dto.HCReport;
import com.selsario.skywalk.healthcheck.dto.HCScheduler;
import com.selsario.skywalk.healthcheck.dto.HCView;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContent;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContentHelper;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeDownloadEventData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventTypeIF;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.service.scheduler.dto.Schedule;
import com.selsario.skywalk.system.service.SystemInfoService;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.stereotype.Service;

/**
 * One Spring singleton that is also exposed as a Flex remoting destination, so every caller and
 * every reporter thread shares the same instance fields.
 */
@Service("healthCheckService")
@RemotingDestination
public class HealthCheckService implements IHealthCheckService {

	@Logging
	Logger logger;

	@Autowired
	HealthCheckHistoryDao healthCheckHistoryDao;
	
	@Autowired
	HealthCheckSchedulerDao healthCheckSchedulerDao;

	@Autowired
	TaskScheduler2 taskScheduler2;

	/**
	 * Counted in seconds: the reporter sleeps one second per try while it waits for the first sign
	 * of a report file, and gives up after this many tries.
	 */
	@Value("${health.check.tmpfile.wait.time:30}")
	private int healthChecktmpFileWaitTime;

	@Autowired
	@Qualifier("eventCreatorIF")
	private EventCreatorIF eventCreatorIF;

	@Autowired
	private SystemInfoService systemInfoService;

	@Autowired
	private CommandExecutor commandExecutor;

	@Autowired
	private HAHealthCheck haHealthCheck;

	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	public CCRService ccrService;

	@Autowired
	private EmailContentHelper emailContentHelper;

	@Autowired
	private EmailSender emailSender;

	/**
	 * Counted in minutes: for non-upgrade runs it is multiplied by 60 to give the number of
	 * one-second waits allowed while a ".tmp" report file still exists.
	 */
	@Value("${health.check.wait.time:5}")
	private int healthCheckWaitTime;

	/**
	 * Counted in minutes: for upgrade pre-checks it is multiplied by 60, so the default of 10
	 * allows up to 600 one-second waits for both final report files.
	 */
	@Value("${upgrade.pre.check.wait.time:10}")
	private int preCheckWaitTime;

	/**
	 * Directory that holds the CSV report files. The reporter builds each file name from it, and
	 * the peer is asked for the same path.
	 */
	@Value("${health.check.report.file.path}")
	private String reportFilePath;

	/**
	 * Volatile because the reporter thread writes these flags while other threads read them
	 * through the public getters; resetFlags clears all three at the start of each run.
	 */
	private volatile boolean isValidationFinish = false;
	private volatile boolean isValidationSuccess = false;
	private volatile boolean isPeerValidationSuccess = false;
	private String jobId;
	private String opType;
	private String email_id;
	/**
	 * Read by getEvent for HA runs to decide which controller's errors make the whole run an
	 * error.
	 */
	private boolean isResourceLocal = false;
	/**
	 * One shared history record: healthCheckOnDemand replaces it with the inserted row, and the
	 * reporter thread fills in the summary and path, then updates it in its finally block.
	 */
	private HCHistory hcHistory = new HCHistory();

	/**
	 * Script run by commandExecutor; "-m launch" and "-m kill" select its mode.
	 */
	private static final String HEALTHCHECK_LAUNCHER_SCRIPT = "healthcheck_launch.sh";
	/**
	 * Matched case-insensitively against opType in getEvent; HC_TYPE_SWITCH_OVER is matched the
	 * same way.
	 */
	public static final String HC_TYPE_PERIODIC_CHECK = "ALL";
	public static final String HC_TYPE_SWITCH_OVER = "HA";
	public static final String HC_CONF_FILE = "/etc/health_check.conf";
	public static final String HC_SH_TOKEN = "HealthCheckScheduler";
	public static final String SYS_POOL = "ZebiSystem";
	public static final String DEFAULT_EMAIL = "DEFAULT-EMAIL";

	public HealthCheckService() {
		super();
	}

	/**
	 * Turns the sorted local and peer report rows into one two-column HTML page, sets the success
	 * flags, then emails the page and sends it as an event. Each row must be pipe-separated with
	 * the name at index 0, the status at index 2 and the reason at index 3. Any exception falls
	 * back to sendFailureEvent, and the finally block always marks validation as finished.
	 */
	public void sendEvent(ArrayList<String> report, ArrayList<String> peerReport) {
		StringBuffer sb = new StringBuffer();
		// Both lists are sorted in place, so the caller's lists come back reordered.
		Collections.sort(report);
		Collections.sort(peerReport);
		// Status 0= success , 1= info, 2=warning, 3=Error
		boolean isError = false;
		boolean isPeerError = false;
		boolean isWarn = false;

		try {
			sb.append("<html><body><div class=\"row\"><div  class=\"col-md-6\">");
			sb.append("<h3>Health check status in " + systemInfoService.getLocalControllerName() + "</h3>");
			sb.append("<ul>");

			for (String rows : report) {
				// A limit of -1 keeps trailing empty fields, so "HC_X|t|0|" still yields four
				// elements with an empty reason at index 3.
				String[] row = rows.split("\\|", -1);
				sb.append("<li>");

				String healthCheckName = row[0];
				HCValidationDetails healthCheck = HCValidationDetails.fromName(healthCheckName);
				if (null != healthCheck) {
					healthCheckName = healthCheck.getMessage();
				} else {
					logger.error("Unsupported health check please add enum: {} ", healthCheckName,
							new ZebiException("Unsupported health check"));
				}
				sb.append(healthCheckName + " ");
				// Example: status "2" shows WARNING and sets isWarn. "0" or "1" shows SUCCESS, or
				// SKIPPED when the reason is "Disabled". Any other value, including "3", shows
				// FAILED and sets isError.
				switch (row[2]) {
				case "0":
				case "1":
					if (!StringUtil.isEmpty(row[3]) && row[3].equalsIgnoreCase("Disabled")) {
						sb.append("<font color=\"yellow\">SKIPPED</font> ");
					} else {
						sb.append("<font color=\"green\">SUCCESS</font> ");
					}
					break;
				case "2":
					sb.append("<font color=\"yellow\">WARNING</font> ");
					isWarn = true;
					break;
				default:
					sb.append("<font color=\"red\">FAILED</font> ");
					isError = true;
					setValidationSuccess(false);
					break;
				}

				// The reason is appended for every status, including successes, whenever the field
				// is not empty.
				if (!StringUtil.isEmpty(row[3]))

				{
					if (isMultilineAsteriskOutput(row[0])) {
						String str = row[3];
						// For the checks listed in isMultilineAsteriskOutput, each "*" separates
						// lines, so "a*b" renders as "a</br>b".
						str = str.replace("*", "</br>");
						sb.append(" Reason : " + str + " ");
					} else {
						sb.append(" Reason : " + row[3] + " ");
					}
				}

				sb.append("</li>");
			}
			sb.append("</ul>");

			sb.append("</div> <div class=\"col-md-6\">");
			sb.append("<h3>Health check status in " + systemInfoService.getPeerControllerName() + "</h3>");
			sb.append("<ul>");
			// The peer loop uses the same layout and status rules, but a failed row sets only
			// isPeerError and leaves the local validation flag alone.
			for (String rows : peerReport) {
				String row[] = rows.split("\\|", -1);
				sb.append("<li>");

				String healthCheckName = row[0];
				HCValidationDetails healthCheck = HCValidationDetails.fromName(healthCheckName);
				if (null != healthCheck) {
					healthCheckName = healthCheck.getMessage();
				} else {
					logger.error("Unsupported HCValidationDetails please add enum: {} ", healthCheckName,
							new ZebiException("Unsupported health check"));
				}
				sb.append(healthCheckName + " ");
				switch (row[2]) {
				case "0":
				case "1":
					if (!StringUtil.isEmpty(row[3]) && row[3].equalsIgnoreCase("Disabled")) {
						sb.append("<font color=\"yellow\">SKIPPED</font> ");
					} else {
						sb.append("<font color=\"green\">SUCCESS</font> ");
					}
					break;
				case "2":
					sb.append("<font color=\"yellow\">WARNING</font> ");
					isWarn = true;
					break;
				default:
					sb.append("<font color=\"red\">FAILED</font> ");
					isPeerError = true;
					break;
				}
				if (!StringUtil.isEmpty(row[3])) {
					if (isMultilineAsteriskOutput(row[0])) {
						String str = row[3];
						str = str.replace("*", "</br>");
						sb.append(" Reason : " + str + " ");
					} else {
						sb.append(" Reason : " + row[3] + " ");
					}
				}
				sb.append("</li>");
			}
			sb.append("</ul></div></body></html>");
			logger.debug(sb.toString());

			String uuid = UUID.randomUUID().toString();
			// A fresh random id with UPDATE_ON_DUPLICATE, so each report is sent as a new record
			// unless a duplicate is found, in which case that record is updated.
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, "intelli-flash", "health-check", null);
			eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
			// getEvent may also set opType to "UPGRADE" when it is empty, which changes what the
			// summary log below prints.
			UpgradeEventTypeIF upgradeEventTypeIF = getEvent(isError, isPeerError, isWarn);
			// These assignments override the false set inside the local loop, so the final flags
			// depend only on whether any FAILED row was seen on each side.
			if (!isError)
				setValidationSuccess(true);
			else
				setValidationSuccess(false);

			if (!isPeerError)
				setPeerValidationSuccess(true);
			else
				setPeerValidationSuccess(false);

			// The email goes out before the event is created. sendEmail handles its own errors, so
			// a mail failure does not stop the event.
			sendEmail(sb.toString());

			UpgradeEventData upgradeEventData = new UpgradeEventData(
					new UpgradeDownloadEventData(null, null, sb.toString()));
			eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
					upgradeEventData);

			StringBuffer lBuf = new StringBuffer();
			lBuf.append("{  event typ :" + (!isError && !isPeerError && !isWarn ? "success, " : "failure, "));
			lBuf.append("opType :" + getOpType() + ", ");
			lBuf.append("isError :" + isError + ", ");
			lBuf.append("isPeerError :" + isPeerError + ", ");
			lBuf.append("isWarn :" + isWarn + ", ");
			lBuf.append("ValidationSuccess :" + isValidationSuccess() + ", ");
			lBuf.append("PeerValidationSuccess :" + isPeerValidationSuccess() + ", ");
			lBuf.append("ValidationFinish :" + isValidationFinish() + "}");
			logger.info("Event send with following informations  : \n  " + lBuf.toString());

		} catch (Exception e) {
			// Any failure while building or sending turns into a generic failure event with the
			// default message, because null is passed.
			logger.error("Error in sendEvent :- > ", e);
			sendFailureEvent(null);
		} finally {
			// Set last, even after a failure, so code polling isValidationFinish can stop waiting
			// once the flags above are final.
			setValidationFinish(true);
		}

	}

	/**
	 * Only the three names in the set use "*" as a line separator; the name is trimmed first, and
	 * null returns false.
	 */
	private boolean isMultilineAsteriskOutput(String healthCheckName) {
		if (null == healthCheckName)
			return false;

		Set<String> mlineChecks = new HashSet<String>(
				Arrays.asList(new String[] { "HC_SLOW_SATADOM_CHECK", "HC_SAS_FIRMWARE_CHECK", "HC_FIRMWARE_CHECK" }));
		return mlineChecks.contains(healthCheckName.trim());
	}

	/**
	 * Picks the event type from the run type and the error, peer-error and warning flags. Errors
	 * outrank warnings, which outrank success, except in HA runs where only the active side's
	 * error counts as an error.
	 */
	private UpgradeEventTypeIF getEvent(boolean isError, boolean isPeerError, boolean isWarn) {

		UpgradeEventTypeIF eventTypeIF = null;
		// An empty opType is treated as an upgrade and written back to the shared field, so later
		// reads see "UPGRADE".
		if (StringUtil.isEmpty(getOpType())) {
			setOpType("UPGRADE");
		}
		switch (getOpType().toUpperCase()) {

		case HC_TYPE_PERIODIC_CHECK:
			if (isError || isPeerError) {
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_ON_PERIODIC_STATUS_ERROR;
			} else if (isWarn) {
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_ON_PERIODIC_STATUS_WARN;
			} else {
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_ON_PERIODIC_STATUS_SUCCESS;
			}

			break;
		case HC_TYPE_SWITCH_OVER:
			// Example: with the resource local, isError=false and isPeerError=true, neither error
			// branch matches, so the run reports HA WARN instead of ERROR.
			if (isResourceLocal() && isError)
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_ON_HA_STATUS_ERROR;
			else if (!isResourceLocal() && isPeerError)
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_ON_HA_STATUS_ERROR;
			else if (isError || isPeerError || isWarn) {
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_ON_HA_STATUS_WARN;
			} else {
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_ON_HA_STATUS_SUCCESS;
			}

			break;
		default:
			if (isError || isPeerError) {
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_STATUS_ERROR;
			} else if (isWarn) {
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_STATUS_WARN;
			} else {
				eventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_STATUS_SUCCESS;
			}

			break;
		}
		return eventTypeIF;

	}

	/**
	 * Marks the run finished and both sides failed, then emails a fixed text and sends a
	 * HEALTH_CHECK_FAILD event whose body is msg, or a default text when msg is empty.
	 */
	@Deprecated
	public void sendFailureEvent(String msg) {
		setValidationFinish(true);
		setValidationSuccess(false);
		setPeerValidationSuccess(false);
		String uuid = UUID.randomUUID().toString();
		EventGeneralData eventGeneralData = new EventGeneralData(uuid, "intelli-flash", "health-check", null);
		eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
		UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.HEALTH_CHECK_FAILD;

		UpgradeEventData upgradeEventData = new UpgradeEventData(
				new UpgradeDownloadEventData(null, null,
						(StringUtil.isEmpty(msg)
								? "Health Check validation failed please check ui log for more infromation"
								: msg)));
		// The email always uses this fixed text; the detailed msg goes only into the event.
		sendEmail("Health Check validation failed. Please check UI log for more information.");
		eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
				upgradeEventData);
	}

	/**
	 * Emails the given HTML only when an address was stored by the three-argument trigger; when
	 * email_id is empty nothing is sent.
	 */
	public void sendEmail(String msg) {
		if (!StringUtil.isEmpty(getEmail_id())) {
			String toEmail = getEmail_id();
			// The DEFAULT-EMAIL marker stored by schedule updates is passed to the sender as a
			// null recipient.
			if (DEFAULT_EMAIL.equalsIgnoreCase(toEmail)) {
				toEmail = null;
			}

			Pair<String, String> messagePair = new Pair<String, String>("Message", msg);
			logger.info("Sending mail to " + getEmail_id() + "  " + msg);
			try {
				authenticationService.grantSystemRole();

				String subject = "Health Check Report ";
				EmailContent contentStreams = emailContentHelper
						.createGenericEmailContent(Collections.singletonList(messagePair));
				authenticationService.grantSystemRole();
				emailSender.sendEmail(toEmail, null, subject, contentStreams, "Health Check Report", true, null, null);

			} catch (Exception e) {
				// Mail errors are logged and swallowed so that reporting can continue.
				logger.error("Error while sending email to client ", e);
			}
		}
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public boolean isResourceLocal() {
		return isResourceLocal;
	}

	public void setResourceLocal(boolean isResourceLocal) {
		this.isResourceLocal = isResourceLocal;
	}

	/**
	 * Reads the whole file into a list, one entry per line. The scanner is closed by
	 * try-with-resources, and a missing or unreadable file is logged and rethrown.
	 */
	public ArrayList<String> getReport(String fileName) throws Exception {
		ArrayList<String> reportList = new ArrayList<>();

		try (Scanner scanner = new Scanner(new File(fileName));) {
			while (scanner.hasNextLine()) {
				final String lineFromFile = scanner.nextLine();
				reportList.add(lineFromFile);
			}
		} catch (Exception e) {
			logger.error("Error in getReport :- > ", e);
			throw e;
		}
		return reportList;
	}

	/**
	 * Records an IN_PROGRESS history row and then runs the launcher script on this controller.
	 * Returns the script's exit code, or -1 if anything throws, including a failure of the history
	 * insert.
	 */
	@Override
	public int healthCheckOnDemand(String jobId, String hc_type, String resourceGroupName, String category) {

		try {
			logger.info("Running healthcheck script with job id :- {}", jobId);
			hcHistory.setJobId(jobId);
			hcHistory.setDate(new Timestamp(new Date().getTime()));
			hcHistory.setType(getOpType());
			hcHistory.setReportFilePath(null);
			hcHistory.setReportSummary(HCHistory.HealthCheckStatus.IN_PROGRESS.getStatus());

			// The row is inserted before launch so that the reporter thread can later update this
			// same record by its returned identity.
			hcHistory = ((JdbcHealthCheckHistoryDao) healthCheckHistoryDao).insert(hcHistory);
			// Example: jobId 1700, type ALL, group rg1, category disk gives "-m launch -j 1700 -t
			// ALL -r rg1 -g disk"; empty group or category options are left out.
			String arg = "-m launch" + " -j " + jobId + " -t " + hc_type;

			if (!StringUtil.isEmpty(resourceGroupName)) {
				arg += " -r " + resourceGroupName;
			}
			if (!StringUtil.isEmpty(category)) {
				arg += " -g " + category;
			}
			int exitCode = commandExecutor.executeCBCommand(arg, HEALTHCHECK_LAUNCHER_SCRIPT);

			return exitCode;
		} catch (Throwable e) {
			// -1 tells the trigger that the launch failed, since it accepts only exit code 0.
			logger.error("Error healthCheckOnDemand :- > ", e);
		}
		return -1;
	}

	/**
	 * Runs the launcher in kill mode with the given id. Returns the exit code, or -1 if anything
	 * throws.
	 */
	@Override
	public int healthCheckForceStop(String jobId) {
		try {

			logger.info("Killing healthcheck script with job id :- {}", jobId);

			String arg = "-m kill -j " + jobId;
			int exitCode = commandExecutor.executeCBCommand(arg, HEALTHCHECK_LAUNCHER_SCRIPT);

			return exitCode;

		} catch (Throwable e) {
			logger.error("Error in healthCheckForceStop  :- > ", e);
		}
		return -1;
	}

	@Override
	public List<String> getHealthCheckStatusReport(String reportFileName) throws Exception {
		return getReport(reportFileName);
	}

	/**
	 * The one-argument and two-argument overloads start a run without a resource group, with the
	 * resource not local, and without a system event.
	 */
	@Override
	@RemotingInclude
	public synchronized boolean triggerHealthCheckOnDemand(String hc_type) {

		return triggerHealthCheckOnDemand(hc_type, null, false, null);
	}

	@Override
	@RemotingInclude
	public synchronized boolean triggerHealthCheckOnDemand(String hc_type, String category) {
		return triggerHealthCheckOnDemand(hc_type, null, false, category);
	}

	@Override
	@RemotingInclude
	public synchronized boolean triggerHealthCheckOnDemand(String hc_type, String category, String email_id) {
		// Stores the address for sendEmail before the run starts. This overload calls the
		// five-argument method directly, so the address is not cleared.
		setEmail_id(email_id);
		return triggerHealthCheckOnDemand(hc_type, null, false, category, null);
	}

	@Override
	@RemotingInclude
	public boolean triggerHealthCheckOnDemand(String hc_type, String resourceGroupName, boolean isResourceLocal,
			String category) {
		// Clears any earlier email address, so runs started through this overload never send mail.
		setEmail_id(null);
		return triggerHealthCheckOnDemand(hc_type, resourceGroupName, isResourceLocal, category, null);
	}

	/**
	 * Starts a run on the peer first and then locally, using the current time in milliseconds as
	 * the shared job id. The reporter thread starts only when both controllers return 0. Any
	 * exception is rethrown as ZebiException.
	 */
	@Override
	@RemotingInclude
	public synchronized boolean triggerHealthCheckOnDemand(String hc_type, String resourceGroupName,
			boolean isResourceLocal, String category, SystemEventLogIF hcEvent) {
		String jobId = System.currentTimeMillis() + "";
		try {
			if (null != hcEvent) {
				// The caller's event receives the job id so it can be linked to this run's history
				// and report file.
				hcEvent.setJobId(jobId);
			}
			// Flags are cleared before the launch so a poller cannot see the previous run's
			// finished state.
			resetFlags();
			setOpType(hc_type);
			setResourceLocal(isResourceLocal);

			logger.info("Health check triggered with  job id :- {}", jobId);
			int peerStatus = haHealthCheck.healthCheckOnDemandInPeer(jobId, hc_type, resourceGroupName, category);
			logger.info("Health check peer response  :- {}", peerStatus);

			int status = healthCheckOnDemand(jobId, hc_type, resourceGroupName, category);

			logger.info("Health check  response  :-{} ", status);

			// Example: peer 0 and local -1 returns false, and no reporter starts even though the
			// peer run may be going.
			if (peerStatus != 0 || status != 0) {
				return false;
			}
			logger.info("Health check  status thread triggred  ");
			triggerStatusReporter(jobId);
			return true;
		} catch (Exception e) {
			logger.error("Triggering of HealthCheckOnDemand failed.", e);
			throw new ZebiException("Triggering of HealthCheckOnDemand failed.");
		}

	}

	/**
	 * Kills runs on the peer and then locally, passing a job id made from the current time.
	 * Returns true only when both commands return 0.
	 */
	@Override
	@RemotingInclude
	public boolean forceStopHealthCheckOnDemand() {

		String jobId = System.currentTimeMillis() + "";
		try {

			logger.info("Health check force stop triggered with  job id :- {}", jobId);
			int peerStatus = haHealthCheck.healthCheckForceStopInPeer(jobId);
			logger.info("Health check force stop peer response  :- {}", peerStatus);

			int status = healthCheckForceStop(jobId);

			logger.info("Health check force stop response  :- {}", status);

			if (peerStatus != 0 || status != 0) {
				return false;
			}
			logger.info("Health check stoped in both controller ");

			return true;
		} catch (Exception e) {
			logger.error("Health check force stop  failed.", e);
			throw new ZebiException("Triggering of HealthCheckOnDemand failed.");
		}
	}

	public boolean isValidationFinish() {
		return isValidationFinish;
	}

	public void setValidationFinish(boolean isValidationFinish) {
		this.isValidationFinish = isValidationFinish;
	}

	public boolean isValidationSuccess() {
		return isValidationSuccess;
	}

	public void setValidationSuccess(boolean isValidationSuccess) {
		this.isValidationSuccess = isValidationSuccess;
	}

	public boolean isPeerValidationSuccess() {
		return isPeerValidationSuccess;
	}

	public void setPeerValidationSuccess(boolean isPeerValidationSuccess) {
		this.isPeerValidationSuccess = isPeerValidationSuccess;
	}

	public String getEmail_id() {
		return email_id;
	}

	public void setEmail_id(String email_id) {
		this.email_id = email_id;
	}

	/**
	 * Background poller for one job: it waits for report files on both controllers, then either
	 * sends the merged report or reports a timeout or failure, and always stores the final history
	 * record.
	 */
	class StatusUpdateThread implements Runnable {
		private static final String reportFile = "status_report";
		/**
		 * Day stamp used in the report file name; SimpleDateFormat is not thread-safe, which is
		 * why each thread instance keeps its own.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		private String jobId = null;

		public StatusUpdateThread(String jobId) {
			this.jobId = jobId;
		}

		/**
		 * Sets opType on the enclosing service, so it changes the shared type seen by getEvent and
		 * later runs.
		 */
		public StatusUpdateThread(String jobId, String opType) {
			this(jobId);
			setOpType(opType);
		}

		@Override
		public void run() {

			logger.debug("Inside Run...");
			Date runDate = new Date();
			// Example: reportFilePath "/r", jobId "1700" gives
			// "/r/status_report_1700_<ddMMyyyy>.csv" for the day the thread starts.
			String reportFileName = reportFilePath + File.separator + reportFile + "_" + jobId + "_"
					+ sdf.format(runDate) + ".csv";
			File rptFile = null;
			int retryCount = 0;
			int sleepCount = 0;
			boolean timeout = false;
			boolean forceExit = false;
			int timeoutInMin = 10; // in Min

			// Cleared again here because triggerStatusReporter can be called without going through
			// the trigger method.
			resetFlags();

			try {

				// The system role is granted for this new thread before any history, event or peer
				// calls.
				authenticationService.grantSystemRole();
				// Upgrade pre-checks write no ".tmp" file to watch, so this branch waits only for
				// the final file on both controllers.
				if (StringUtil.isEmpty(getOpType()) || "UPGRADE".equalsIgnoreCase(getOpType())) {
					logger.info("Upgrade flow initiated with time out of " + preCheckWaitTime + " Min.");
					retryCount = preCheckWaitTime * 60; // Sec
					timeoutInMin = preCheckWaitTime; // In Min

					// Exits when both files exist, or sets forceExit after retryCount one-second
					// sleeps.
					while (!(isFileExists(reportFileName) && haHealthCheck.isFileExistsOnPeer(reportFileName))) {
						Thread.sleep(1000);
						if (++sleepCount > retryCount) {
							forceExit = true;
							break;
						}
					}
				} else {
					retryCount = healthCheckWaitTime * 60; // Sec
					timeoutInMin = healthCheckWaitTime;

					// Phase one: loop until each controller has either the final file or its
					// ".tmp" file, which shows the script has started writing.
					while ((!(isFileExists(reportFileName) || isFileExists(reportFileName + ".tmp")))
							|| (!(haHealthCheck.isFileExistsOnPeer(reportFileName)
									|| haHealthCheck.isFileExistsOnPeer(reportFileName + ".tmp")))) {
						Thread.sleep(1000);
						sleepCount++;
						// Example: with the default 30, the loop gives up after 30 one-second
						// sleeps if either side has produced neither file.
						if (sleepCount >= healthChecktmpFileWaitTime) {
							timeout = true;
							break;
						}

					}

					// A timeout kills both runs and throws; the catch below then sends a failure
					// event and stores ERROR, not TIMED_OUT.
					if (timeout) {
						logger.warn("No report file generated  even after waiting " + healthChecktmpFileWaitTime
								+ " sec. Exiting ");
						forceStopHealthCheckOnDemand();
						throw new ZebiException("Health check time out, Report file not generated even after "
								+ healthChecktmpFileWaitTime + "s");
					} else {
						// Phase two: a ".tmp" file means that side is still running, so the loop
						// waits until neither controller has one, allowing up to retryCount
						// seconds.
						rptFile = new File(reportFileName + ".tmp");
						int count = 0;
						while (rptFile.exists()
								|| haHealthCheck.isFileExistsOnPeer(reportFileName + ".tmp")) {
							if (count >= retryCount) {
								logger.warn("Health check not yet finish even after waiting " + healthCheckWaitTime
										+ " Min. " + (rptFile.exists()
												? "Validation time out in this controller"
												: "Validation time out in peer controller")
										+ ". Exiting ");
								forceExit = true;
								break;

							}
							Thread.sleep(1000);
							count++;
						}
					}
				}
				// Reached only when both sides finished in time, so both final files are expected
				// to be readable here.
				if (!forceExit) {
					rptFile = new File(reportFileName);

					ArrayList<String> list = getReport(reportFileName);
					// The peer's rows come from the same path on the peer controller.
					ArrayList<String> peerList = (ArrayList<String>) haHealthCheck.getPeerHealthCheckReport(reportFileName);

					hcHistory.setReportFilePath(reportFileName);

					// The summary sorts both lists in place, and sendEvent sorts them again;
					// sorting is idempotent, so the rows keep the same pairing.
					hcHistory.setReportSummary(getreportSummary(list, peerList));

					sendEvent(list, peerList);

				} else {
					// A timeout in the upgrade wait or in phase two kills both runs, sends a
					// failure event naming the minutes waited, and stores TIMED_OUT with no report
					// path.
					forceStopHealthCheckOnDemand();
					sendFailureEvent("Time Out, No response after " + timeoutInMin + " Min");
					hcHistory.setReportSummary(HCHistory.HealthCheckStatus.TIMED_OUT.getStatus());
					hcHistory.setReportFilePath("NA");
				}
			} catch (Throwable e) {
				// Any failure, including the phase-one timeout, ends as an ERROR summary with path
				// "NA", so the views skip reading a report file.
				logger.error("Error :- > ", e);
				sendFailureEvent(e.getMessage());
				hcHistory.setReportSummary(HCHistory.HealthCheckStatus.ERROR.getStatus());
				hcHistory.setReportFilePath("NA");

			} finally {
				// Runs on every path, so the IN_PROGRESS row inserted at launch is always replaced
				// with a final status.
				logger.info("Inserting info :- " + hcHistory);
				((JdbcHealthCheckHistoryDao) healthCheckHistoryDao).update(hcHistory);
				// Pushes the updated history table to the peer controller.
				ccrService.sync("health_check_history");
			}

		}

	}

	/**
	 * Starts a named reporter thread for the job; this overload leaves opType and email_id as they
	 * are.
	 */
	public void triggerStatusReporter(String jobId) {
		Thread t = new Thread(new StatusUpdateThread(jobId));
		t.setName("Health-Check-" + jobId);
		t.start();

	}

	public void triggerStatusReporter(String jobId, String opType) {
		// Clears the email address first, so runs reported through this overload send no mail; the
		// thread constructor then sets opType.
		setEmail_id(null);
		Thread t = new Thread(new StatusUpdateThread(jobId, opType));
		t.setName("Health-Check-" + jobId);
		t.start();

	}

	@Override
	public boolean isFileExists(String fileName) {

		return new File(fileName).exists();

	}

	/**
	 * Reduces both reports to one summary: any "3" gives CRITICAL, otherwise any "2" gives
	 * WARNING, otherwise any "1" gives INFO, otherwise HEALTHY.
	 */
	private String getreportSummary(ArrayList<String> list, ArrayList<String> peerList) {
		boolean isError = false;
		boolean isWarning = false;
		boolean isInfo = false;

		Collections.sort(list);
		Collections.sort(peerList);
		for (int i = 0; i < list.size(); i++) {
			// Without the -1 limit trailing empty fields are dropped, which is harmless here
			// because only the status at index 2 is read.
			String[] row = list.get(i).split("\\|");
			// Rows are paired by position after sorting, so the peer list needs at least as many
			// rows as the local one.
			String[] peerRow = peerList.get(i).split("\\|");

			if (("3").equalsIgnoreCase(row[2]) || "3".equalsIgnoreCase(peerRow[2])) {
				isError = true;
				// Stops at the first error because nothing can outrank CRITICAL.
				break;
			} else if (("2").equalsIgnoreCase(row[2]) || "2".equalsIgnoreCase(peerRow[2])) {
				isWarning = true;
			} else if (("1").equalsIgnoreCase(row[2]) || "1".equalsIgnoreCase(peerRow[2])) {
				isInfo = true;
			}
		}
		if (isError) {
			return HCHistory.HealthCheckStatus.CRITICAL.getStatus();
		} else if (isWarning) {
			return HCHistory.HealthCheckStatus.WARNING.getStatus();
		} else if (isInfo) {
			return HCHistory.HealthCheckStatus.INFO.getStatus();
		} else {
			return HCHistory.HealthCheckStatus.HEALTHY.getStatus();

		}

	}

	/**
	 * Sets all three status flags to false so that no result from an earlier run is visible.
	 */
	private void resetFlags() {
		setPeerValidationSuccess(false);
		setValidationFinish(false);
		setValidationSuccess(false);
	}

	/**
	 * Reads the local and peer report files and merges them row by row after sorting, keeping the
	 * worse status and both reasons when they differ. The peer list needs at least as many rows as
	 * the local list, and the status fields must be integers when they differ.
	 */
	private ArrayList<HCReport> getReportObjectList(String reportFileName) throws Exception {

		ArrayList<String> list = getReport(reportFileName);
		ArrayList<String> peerList = (ArrayList<String>) haHealthCheck.getPeerHealthCheckReport(reportFileName);
		Collections.sort(list);
		Collections.sort(peerList);
		ArrayList<HCReport> reportList = new ArrayList<>();
		HCReport report = null;
		for (int i = 0; i < list.size(); i++) {
			String[] row = list.get(i).split("\\|", -1);
			String[] peerRow = peerList.get(i).split("\\|", -1);
			report = new HCReport();
			String end_message = "";

			// Example: local reason "" and peer reason "disk slow" differ, which gives "local:[]
			// peer:[disk slow]"; equal reasons, ignoring case, are kept once.
			if (!StringUtil.isEmpty(row[3])) {
				end_message += row[3];
			}
			if (!StringUtil.isEmpty(peerRow[3])) {
				if (!end_message.equalsIgnoreCase(peerRow[3])) {
					end_message = String.format("local:[%s] peer:[%s]", end_message, peerRow[3]);
				}
			}

			String healthCheckName = row[0];
			HCValidationDetails healthCheck = HCValidationDetails.fromName(healthCheckName);
			if (null != healthCheck) {
				healthCheckName = healthCheck.getMessage();
			} else {
				logger.error("Unsupported health check please add enum: {} ", healthCheckName,
						new ZebiException("Unsupported health check"));
			}
			report.setValidationDetails(healthCheckName);
			// The larger numeric status wins: "1" and "3" gives "3".
			if (!row[2].equals(peerRow[2])) {
				report.setStatus(Integer.parseInt(row[2]) > Integer.parseInt(peerRow[2]) ? row[2] : peerRow[2]);
			} else {
				report.setStatus(row[2]);
			}
			report.setEndMessage(end_message);
			// The raw check name is kept next to the display text taken from HCValidationDetails,
			// so callers can fall back to it.
			report.setValidationName(row[0]);
			report.setValidationType(row[1]);

			reportList.add(report);
		}

		return reportList;
	}

	/**
	 * Builds the view for one job from its history row. The report rows and other fields are
	 * filled only when the report file exists on both controllers; otherwise an empty HCView comes
	 * back. Any failure is rethrown as ZebiException.
	 */
	@Override
	@RemotingInclude
	public HCView getDetailedReport(String jobId) {
		HCView hcView = new HCView();
		try {
			if (!StringUtil.isEmpty(jobId)) {
				HCHistory hc = ((JdbcHealthCheckHistoryDao) healthCheckHistoryDao).getReport(jobId);
				String reportFileName = null;
				if (hc != null) {
					reportFileName = hc.getReportFilePath();
					if (isFileExists(reportFileName) && haHealthCheck.isFileExistsOnPeer(reportFileName)) {
						// The date is sent as epoch milliseconds in a string;
						// generateHealthCheckErrorMessage parses it back with Long.valueOf.
						hcView.setDate(hc.getDate().getTime() + "");
						hcView.setJobId(jobId);
						hcView.setReport(getReportObjectList(reportFileName));
						hcView.setSummary(hc.getReportSummary());
						hcView.setType(hc.getType());
					}
				}
			}
			return hcView;
		} catch (Throwable e) {
			logger.error("Exception while geting report infromation about job id " + jobId, e);
			throw new ZebiException("Exception while geting report infromation about job id " + jobId);
		}

	}

	/**
	 * Lists history entries without report rows: date, id, summary and type only. Any failure is
	 * rethrown as ZebiException.
	 */
	@Override
	@RemotingInclude
	public List<HCView> getHealthCheckReport() {
		HCView hcView = new HCView();
		List<HCView> hcViews = new ArrayList<HCView>();
		try {
			List<HCHistory> hcList = ((JdbcHealthCheckHistoryDao) healthCheckHistoryDao).getReport(false);
			if (hcList.size() > 0) {
				for (HCHistory hc : hcList) {
					hcView = new HCView();
					hcView.setDate(hc.getDate().getTime() + "");
					hcView.setJobId(hc.getJobId());
					hcView.setSummary(hc.getReportSummary());
					hcView.setType(hc.getType());
					hcViews.add(hcView);
				}
			}
			return hcViews;
		} catch (Throwable e) {
			logger.error("Exception while geting health check history ", e);
			throw new ZebiException("Exception while geting health check history");
		}
	}

	/**
	 * Returns the first entry of getReport(true) with its merged report rows when the file exists
	 * on both controllers, or an empty HCView when there is no history.
	 */
	@Override
	@RemotingInclude
	public HCView getLastRunReport() {
		HCView hcView = new HCView();
		try {
			List<HCHistory> hcList = ((JdbcHealthCheckHistoryDao) healthCheckHistoryDao).getReport(true);
			if (hcList.size() > 0) {
				HCHistory hc = hcList.get(0);
				hcView.setDate(hc.getDate().getTime() + "");
				hcView.setJobId(hc.getJobId());
				hcView.setSummary(hc.getReportSummary());
				hcView.setType(hc.getType());
				if (hc.getReportFilePath() != null && isFileExists(hc.getReportFilePath())
						&& haHealthCheck.isFileExistsOnPeer(hc.getReportFilePath())) {
					hcView.setReport(getReportObjectList(hc.getReportFilePath()));
				}
			}
			return hcView;
		} catch (Throwable e) {
			logger.error("Exception while geting last run details", e);
			throw new ZebiException("Exception while geting last run details");
		}
	}

	/**
	 * Loads the config file and lists each category from the comma-separated HC_CATEGORY with its
	 * method list. A missing file or read error is rethrown as ZebiException.
	 */
	@Override
	@RemotingInclude
	public ArrayList<HCCategoryDetails> getCategoryDetails() {
		Properties hcConfig = new Properties();
		ArrayList<HCCategoryDetails> hcCategoryDetails = new ArrayList<HCCategoryDetails>();
		try {
			try (FileInputStream in = new FileInputStream(new File(HC_CONF_FILE))) {
				hcConfig.load(in);
			}
			String categories = hcConfig.getProperty("HC_CATEGORY");
			if (!StringUtil.isEmpty(categories)) {
				String[] clist = categories.split(",");
				for (int i = 0; i < clist.length; i++) {
					HCCategoryDetails hcCategoryDetail = new HCCategoryDetails();
					hcCategoryDetail.setCategoryName(clist[i]);
					// Example: category "disk" reads key "HC_DISK_METHODS"; a category without
					// that key gets no methods set.
					String methods = hcConfig.getProperty("HC_" + clist[i].toUpperCase() + "_METHODS");
					if (!StringUtil.isEmpty(methods)) {
						hcCategoryDetail.setMethods(Arrays.asList(methods.split(",")));
					}
					hcCategoryDetails.add(hcCategoryDetail);
				}
			}
			return hcCategoryDetails;
		} catch (Exception e) {
			logger.error("Error while getingCategoryDetails.", e);
			throw new ZebiException("Exception while geting category details");
		}
	}

	/**
	 * Stores the schedule on the peer first and then locally; a false peer result becomes an
	 * exception, so nothing is stored locally.
	 */
	@Override
	@RemotingInclude
	public boolean scheduleHealthCheck(HCScheduler hcScheduler) {
		try {
			boolean peerStatus = haHealthCheck.scheduleHealthCheck(hcScheduler);
			if (!peerStatus) {
				throw new ZebiException("Exception inserting schedule health check details in peer controller");
			}
			return insertHealthCheckSchedule(hcScheduler);
		} catch (Exception e) {
			logger.error("Error while inserting scheduleHealthCheck details.", e);
			throw new ZebiException("Exception inserting schedule health check details");
		}
	}

	/**
	 * Adds the schedule to the task scheduler and then inserts the scheduler row, returning true
	 * or throwing ZebiException.
	 */
	@Override
	@RemotingInclude
	public boolean insertHealthCheckSchedule(HCScheduler hcScheduler) {
		try {
			Schedule schedule = hcScheduler.getSchedule();
			// This token lets getHealthCheckSchedule find the schedule again through
			// taskScheduler2.getScheduler.
			schedule.setToken(HC_SH_TOKEN);
			schedule.setWorkerType(HC_SH_TOKEN);
			taskScheduler2.addSchedule(schedule);
			((JdbcHealthCheckSchedulerDao) healthCheckSchedulerDao).insert(hcScheduler);
			return true;
		} catch (Exception e) {
			logger.error("Error while inserting scheduleHealthCheck details.", e);
			throw new ZebiException("Exception inserting schedule health check details");
		}
	}

	/**
	 * Updates the schedule on the peer first and then locally, using the same peer-first rule as
	 * scheduleHealthCheck.
	 */
	@Override
	@RemotingInclude
	public boolean reScheduleHealthCheck(HCScheduler hcScheduler) {
		try {
			boolean peerStatus = haHealthCheck.reScheduleHealthCheck(hcScheduler);
			if (!peerStatus) {
				throw new ZebiException("Exception updating schedule health check details in peer controller");
			}
			return updateHealthCheckSchedule(hcScheduler);
		} catch (Exception e) {
			logger.error("Error while updating scheduleHealthCheck details.", e);
			throw new ZebiException("Exception updating schedule health check details");
		}
	}

	/**
	 * Updates the task scheduler entry, then the stored row. Called directly for this controller
	 * and by the peer-first and reset paths.
	 */
	@Override
	@RemotingInclude
	public boolean updateHealthCheckSchedule(HCScheduler hcScheduler) {
		try {
			Schedule schedule = hcScheduler.getSchedule();
			schedule.setToken(HC_SH_TOKEN);
			schedule.setWorkerType(HC_SH_TOKEN);
			taskScheduler2.updateSchedule(schedule);
			// The default-email choice is stored as the DEFAULT-EMAIL marker, which
			// getHealthCheckSchedule reads back into the flag and sendEmail sends with a null
			// recipient.
			if (hcScheduler.isDefaultEmail()) {
				hcScheduler.setEmailid(DEFAULT_EMAIL);
			}
			((JdbcHealthCheckSchedulerDao) healthCheckSchedulerDao).update(hcScheduler);
			return true;
		} catch (Exception e) {
			logger.error("Error while updating scheduleHealthCheck details.", e);
			throw new ZebiException("Exception updating schedule health check details");
		}
	}

	/**
	 * Returns an empty HCScheduler when no tagged schedule exists, otherwise the stored row joined
	 * with the first tagged schedule. When the row lookup returns null, null is returned.
	 */
	@Override
	@RemotingInclude
	public HCScheduler getHealthCheckSchedule() {
		HCScheduler hcScheduler = new HCScheduler();
		try {
			List<Schedule> scheduleList = taskScheduler2.getScheduler(HC_SH_TOKEN);
			if (scheduleList != null && !scheduleList.isEmpty()) {
				Schedule schedule = scheduleList.get(0);
				hcScheduler = ((JdbcHealthCheckSchedulerDao) healthCheckSchedulerDao).getScheduleInfo();
				if (hcScheduler != null) {
					// Reverses the marker written by updateHealthCheckSchedule so the client sees
					// the default-email flag again.
					if (DEFAULT_EMAIL.equalsIgnoreCase(hcScheduler.getEmailid())) {
						hcScheduler.setDefaultEmail(true);
					}
					hcScheduler.setSchedule(schedule);
				}
			}
			return hcScheduler;
		} catch (Exception e) {
			logger.error("Error while inserting scheduleHealthCheck details.", e);
			throw new ZebiException("Exception fetch schedule health check details");
		}
	}

	/**
	 * Resets the stored schedule to a daily ALL check at 23:00 with no category or email. Throws
	 * ZebiException if no schedule row exists.
	 */
	@Override
	@RemotingInclude
	public boolean reSetScheduleHealthCheck() {
		HCScheduler hcScheduler = null;
		try {
			hcScheduler = ((JdbcHealthCheckSchedulerDao) healthCheckSchedulerDao).getScheduleInfo();
			if (hcScheduler == null)
				throw new Exception("No schedule found.");

			hcScheduler.setCategory(null);
			hcScheduler.setEmailid(null);
			hcScheduler.setHealthCheckType(HCScheduler.HCType.ALL);
			// Only hour and minute are set, so the next run time is today at 23:00 with the
			// current seconds and milliseconds kept.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 23); // 11pm
			c.set(Calendar.MINUTE, 0);
			Schedule schedule = new Schedule();
			schedule.setToken(HC_SH_TOKEN);
			schedule.setWorkerType(HC_SH_TOKEN);
			schedule.setActive(true);
			schedule.setDay(null);
			schedule.setHh(23);
			schedule.setIntervalType("Day");
			schedule.setMinutes(0);
			schedule.setNextTime(c.getTimeInMillis());
			schedule.setOffsetMinutes(0);
			schedule.setRepeatInterval(1);
			hcScheduler.setSchedule(schedule);
			// Goes through the local update only, so the peer's schedule is not changed here.
			updateHealthCheckSchedule(hcScheduler);
			return true;
		} catch (Exception e) {
			logger.error("Error while reseting HealthCheck schedule details.", e);
			throw new ZebiException("Error while reseting HealthCheck schedule details.");
		}

	}

	/**
	 * Builds an HTML list of the checks with status 3 or higher for one job, with a heading that
	 * carries the run date. Returns an empty buffer when the id is blank, the report has no
	 * failures, or an error occurs; errors are logged, not thrown.
	 */
	public StringBuffer generateHealthCheckErrorMessage(String jobId) {
		StringBuffer sb = new StringBuffer();
		try {
			if (!StringUtil.isWhite(jobId)) {
				HCView hcView = getDetailedReport(jobId);
				logger.trace("Health Check, hcSummary:{} hcType:{} hcDate:{}", hcView.getSummary(), hcView.getType(),
						hcView.getDate());
				List<HCReport> hcReportLines = hcView.getReport();
				if (!StringUtil.isListEmpty(hcReportLines)) {
					int hcIdx = 0;
					for (HCReport hcLine : hcReportLines) {
						logger.trace("  hc[{}] status:{} check:{} dtls:{} type:{} msg:{}", hcIdx++, hcLine.getStatus(),
								hcLine.getValidationName(), hcLine.getValidationDetails(), hcLine.getValidationType(),
								hcLine.getEndMessage());
						int hclStatus = 0;
						try {
							// A missing or non-numeric status stays 0, so that row is never listed
							// as an error.
							hclStatus = Integer.valueOf(hcLine.getStatus());
						} catch (Exception e) {
						}
						// 3 and above are error statuses
						if (hclStatus >= 3) {
							sb.append("<li>");
							sb.append(" Check: ");
							sb.append(StringUtil.isWhite(hcLine.getValidationDetails()) ? hcLine.getValidationName()
									: hcLine.getValidationDetails());
							sb.append(" found: ");
							sb.append(StringUtil.isWhite(hcLine.getEndMessage()) ? "Unknown error"
									: hcLine.getEndMessage());
							sb.append("</li>");
						}
					}
					if (sb.length() > 0) {
						// Added only when at least one error row exists; the date comes from the
						// epoch milliseconds string set by getDetailedReport.
						Date hcDate = new Date(Long.valueOf(hcView.getDate()));
						SimpleDateFormat sFmtDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss 'GMT'Z");
						sb.insert(0,
								String.format("<p><br><b>Health Check: %s</b><br></p><ul><b>", sFmtDate.format(hcDate)));
						sb.append("</b></ul>");
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to gather health report error details", ex);
		}
		return sb;
	}

}
