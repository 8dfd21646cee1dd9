/*
 * Emails scheduled usage reports as spreadsheet attachments, one job at a time. The scheduler
 * calls run with a schedule id and pool name; that pair is recorded in a shared set and handed to
 * a single-thread executor, where a worker loads the schedule from the pool's DAO. The worker
 * builds a pool, project or subproject query, fetches the stats, turns them into rows and a
 * spreadsheet, and sends it with generated body content. A failed send raises a failure event, and
 * the pair is always removed from the set when the worker ends.
 */
package com.selsario.skywalk.usageReports;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.email.EmailSender;
import com.selsario.skywalk.common.msExcel.ExcelGenerator;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContent;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContentHelper;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.usageReports.dao.JdbcReportEmailScheduleDao;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;
import com.selsario.skywalk.usageReports.dto.ProjectUsageStat;
import com.selsario.skywalk.usageReports.dto.ReportEmailSchedule;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;
import com.selsario.skywalk.usageReports.dto.UsageReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.LibZFS;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Scheduler runner for usage-report emails; startService must have run before run is called, since
 * run submits to the executor it creates.
 */
@Service
public class UsageReportMailerService implements ISchedulerInterface{

	@Logging
    protected Logger logger;
	
	protected LibZFS libzfs = new LibZFS();
	
	@Autowired
	private AuthenticationService authService;
	
	@Autowired
	private UsageReportService urs;
	
	 @Autowired
	 private ExcelGenerator eg;
	 
	 @Autowired 
	 private PoolResourceService poolResourceService;
	
	 @Autowired 
		private EventCreatorIF eventCreatorIF;
	 
	 @Autowired
	 private SMTPConfigService smtpConfigService;
	
	@Autowired
	private EmailSender emailSender;
	
	@Autowired
	private EmailContentHelper emailContentHelper;

	/**
	 * Holds a single thread, so queued reports are built and sent one after another in submission
	 * order.
	 */
	private ExecutorService singleThreadExec;
	
	/**
	 * Keys of jobs queued or running, in the form id + "_" + pool (for example "42_pool1"); it is
	 * static, so every instance shares it, and the synchronized static helpers below are the only
	 * code that touches it.
	 */
	private static final HashSet<String> ACTIVE_TOKEN_SET = new HashSet<String>();
	
	/**
	 * Title and subject timestamps use this pattern; the file-name pattern below has no spaces,
	 * commas or colons.
	 */
	private static final SimpleDateFormat reportDateSDF = new SimpleDateFormat("EEE, d MMM yyyy HH:mm");
	private static final SimpleDateFormat fileNameSDF = new SimpleDateFormat("EEE-d-MMM-yyyy-HHmm");
	
	private static synchronized boolean isTokenActive(String token) {
		return ACTIVE_TOKEN_SET.contains(token);
	}
	
	private static synchronized void addTokenToActiveSet(String token) {
		ACTIVE_TOKEN_SET.add(token);
	}
	
	private static synchronized void removeTokenFromActiveSet(String token) {
		ACTIVE_TOKEN_SET.remove(token);
	}
	
	/**
	 * Sends one scheduled report; the same id under two pools gives two distinct keys and two
	 * independent jobs.
	 */
	private class UsageReportMailerWorker implements Runnable {

		private final String token;
		private final String poolName;
		
		public UsageReportMailerWorker(String token, String poolName) {
			this.token = token;
			this.poolName = poolName;
		}

		@Override
		public void run() {
			
			try {
				logger.debug("Inside run method of UsageReportMailerWorker");
				authService.grantSystemRole();
				// The token must be a decimal id; a NumberFormatException here skips the inner
				// block and its failure event, and is only logged below.
				Long id = Long.parseLong(token);
				ReportEmailSchedule res = null;
				String datasetName = null;
				// Failures in this block raise a failure event only once the schedule has been
				// read.
				try {
					PoolResource poolResource = poolResourceService.getPoolResource(this.poolName);
					JdbcReportEmailScheduleDao rDao = poolResource.getDao(JdbcReportEmailScheduleDao.class);
					// If no schedule is found and res stays null, the next line throws before res
					// is usable, so no event is sent.
					res = rDao.findById(id);
					String reportType = res.getReportType();
				
					// A report type other than the three cases matches nothing, so no report is
					// sent and no event is raised.
					switch (reportType) {
						case "Pool":
							datasetName = res.getPoolName();
							// Tags the schedule with this node's controller letter so the pool
							// handler can query and name "ZebiSystem" per controller.
							if (datasetName.contentEquals("ZebiSystem")) {
								res.setControllerId(poolResourceService.isControllerA() ? "A" : "B");
							}
							handlePoolBasedReportType(res);
							break;
							
						case "Project":
							datasetName = res.getProjectName();
							handleProjectBasedReportType(res);
							break;
							
						case "Subproject":
							datasetName = res.getSubprojectName();
							handleSubprojectBasedReportType(res);
							break;
					}
				} catch (Exception e) {
					// Without a schedule there is no recipient or dataset to describe, so the
					// error is rethrown for logging only.
					if (res == null) {
						throw e;
					}
					// sending event for send email failed
					com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.SEND_USAGE_REPORT_FAILED;
					// Also receives the sentinel "DEFAULT-EMAIL", which selects the configured
					// default address text in the message.
					String toEmail = res.getEmail();
					Map<String, String> eventDescriptionParameters = new HashMap<>();
					eventDescriptionParameters.put("<dataset_type>", res.getReportType());
					eventDescriptionParameters.put("<dataset_name>", datasetName);
					EventGeneralData eventGeneralData = new EventGeneralData(
							UUID.randomUUID().toString(), 
							null, 
							"usage-report-mailer", 
							eventDescriptionParameters);
					String message;
					if (!"DEFAULT-EMAIL".equals(toEmail)) {
						message = "Could not send email to: " + toEmail;
					} else {
						message = "Could not send email to: " + smtpConfigService.getDefaultEmailDisplay();
					}
					IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(message);
					// the e-mail helpers drop the system role when they end: the worker takes it again for the event
					authService.grantSystemRole();
					eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
					// Rethrown so the outer handler logs the same exception after the event is
					// sent.
					throw e;
				}
				
				
			} catch (Exception e) {
				// Catches everything so the executor thread survives and later jobs still run.
				logger.error("Exception in UsageReportMailerWorker", e);
			} finally {
				// Runs on success and failure alike, letting the scheduler submit this id and pool
				// again.
				removeTokenFromActiveSet(token + "_" + poolName);
			}
		}
		
		/**
		 * Queries one subproject, or all of them when the name is "All Subprojects", and mails the
		 * result.
		 */
		private void handleSubprojectBasedReportType(ReportEmailSchedule res) throws Exception {
			UsageReport ur = new UsageReport();
			  
		      ur.setReportType(res.getReportType());
		      String poolName = res.getPoolName();
		      ur.setPoolName(poolName);
		      String containerName = null;
		      String projectName = res.getProjectName();
		      // The query names carry a container prefix, for example project "p1" becomes
		      // "Local-p1" or "Replica-p1"; the title and subject keep the bare names.
		      if(res.isLocalDataset())
		      {
		    	  ur.setProjectName("Local-" + projectName);
		    	  containerName = "Local";
		      }else
		      {
		    	  ur.setProjectName("Replica-" + projectName);
		    	  containerName = "Replica";
		      }
		      
		      String subProjectName = res.getSubprojectName();
		      // A single subproject gets its type prefix, such as "LUN-vol1"; the "All
		      // Subprojects" value is passed through unprefixed.
		      if (!"All Subprojects".equals(subProjectName)) {
					if (res.isShare()) {
						ur.setSubprojectName("Share-" + subProjectName);
					} else {
						ur.setSubprojectName("LUN-" + subProjectName);
					}
			  } else {
					ur.setSubprojectName(subProjectName);

			  }
		      
		      // Captured once so title, subject and file name share one timestamp.
		      Date d = new Date();
		      UsageReport resultReport = urs.fetchReport(ur);
		      ArrayList<SubProjectUsageStat> list = resultReport.getSubprojectReportList();
			  List<String> subProjectList = new ArrayList<String>();
			  // The names listed in the email body come from the returned rows, printed by
			  // List.toString as "[a, b]".
			  for(SubProjectUsageStat row: list)
		      {
		          subProjectList.add(row.getSubProjectName());
		      }
			  
			  String date = getFormattedDateForTitle(d);
			  String title = "Usage Report for Subproject : " + poolName + "/" + projectName + "/" + subProjectName + " as of " + date;
			  // Spaces are stripped, so "All Subprojects" gives "AllSubprojects-" plus the
			  // timestamp; ".xls" is added only in the attachment name.
			  String fileName = subProjectName.replaceAll(" ", "") + "-" + getFormattedDateForFileName(d);
		      
			  String[] headers = { "Project name","Subproject name","Total size","Used size","Free size","Used Size (%)","Free Size (%)",
		      				"Type","Compression saving","Thin Provisioning Saving"};
			  List<String> headerList = Arrays.asList(headers);
		      // Each row holds ten values in the same order as headers.
		      List<List<Object>> rows = getSubprojectUsageRows(list,headers.length);
		      File f = ExcelGenerator.generateExcelFileWithTabularData(title, fileName, headerList, rows);
		      
		      String toEmail = res.getEmail();
		      // The sentinel maps to a null recipient, leaving the choice of address to sendEmail.
		      if ("DEFAULT-EMAIL".equals(toEmail)) {
		    	  toEmail = null;
		      }
		      EmailContent contentStreams = emailContentHelper.createUsageReportContent(poolName, projectName, containerName, subProjectList.toString());
		      String subject = "Usage Report for Sub Project: " + subProjectName + " as of " + date;
				emailSender.sendEmail(false, toEmail, null, subject,
						contentStreams, true, f, fileName + ".xls", true, null,
						null, null);
		}
		
		/**
		 * Copies each stat into a row in header order; the length argument is not read.
		 */
		private List<List<Object>> getSubprojectUsageRows(
				ArrayList<SubProjectUsageStat> list, int length) {
			List<List<Object>> l = new ArrayList<List<Object>>();
		      for(SubProjectUsageStat p : list)
		      {
		    	  ArrayList<Object> row = new ArrayList<Object>();
		    	  row.add(p.getProjectName());
		    	  row.add(p.getSubProjectName());
		    	  row.add(p.getTotalSizeString());
		    	  row.add(p.getUsedSizeString());
		    	  row.add(p.getFreeSizeString());
		    	  row.add(p.getUsedSizePercentage());
		    	  row.add(p.getFreeSizePercentage());
		    	  row.add(p.getDatasetType());
		    	  row.add(p.getCompressionSavingString());
		    	  row.add(p.getThinSavingString());
		    	  l.add(row);
		      }
		      return l;
		}

		/**
		 * Same flow as the subproject handler, at project level.
		 */
		private void handleProjectBasedReportType(ReportEmailSchedule res) throws Exception {
			UsageReport ur = new UsageReport();
			  
		      ur.setReportType(res.getReportType());
		      String poolName = res.getPoolName();
		      ur.setPoolName(poolName);
		      String projectName = res.getProjectName();
		      String containerName = null;
		      // "All Projects" is sent as is and containerName stays null, so the body gets no
		      // container.
		      if (!"All Projects".equals(projectName)) {
		    	  if(res.isLocalDataset())
			      {
			    	  ur.setProjectName("Local-" + res.getProjectName());
			    	  containerName = "Local";
			      }else
			      {
			    	  ur.setProjectName("Replica-" + res.getProjectName());
			    	  containerName = "Replica";
			      }
		      } else {
		    	  ur.setProjectName(res.getProjectName());
		      }
		      
		      Date d = new Date();
		      UsageReport resultReport = urs.fetchReport(ur);
		      ArrayList<ProjectUsageStat> list = resultReport.getProjectReportList();
		      StringBuilder bld = new StringBuilder();
			  String date = getFormattedDateForTitle(d);
			  bld.append("Usage Report for ").append("Project").append(" : ")
				.append(poolName).append("/").append(res.getProjectName()).append(" as of ").append(date);
			  String title = bld.toString();
		      // The bare project name, without prefix, forms the file name.
		      String fileName = res.getProjectName().replaceAll(" ", "") + "-" + getFormattedDateForFileName(d);
		      String[] headers = { "Project name","Pool name","Total size","Used size","Free size","Used Size (%)","Free Size (%)",
		      				"Num shares","Num LUNs","Compression saving","Thin Provisioning Saving"};
		      List<String> headerList = Arrays.asList(headers);
		      List<List<Object>> rows = getProjectUsageRows(list,headers.length);
		      File f = ExcelGenerator.generateExcelFileWithTabularData(title, fileName, headerList, rows);
		      List<String> projectList = new ArrayList<String>();
		      // Column 0 of each row is the project name, collected for the email body.
		      for(List<Object> row: rows)
		      {
		    	  projectList.add((String)row.get(0));
		      }
		      
		      String toEmail = res.getEmail();
		      if ("DEFAULT-EMAIL".equals(toEmail)) {
		    	  toEmail = null;
		      }
		      EmailContent contentStreams = emailContentHelper.createUsageReportContent(poolName, projectList.toString(), containerName, null);
		      String subject = "Usage Report for Project: " + projectName + " as of " + date;
				emailSender.sendEmail(false, toEmail, null, subject,
						contentStreams, true, f, fileName + ".xls", true, null,
						null, null);
		}


      
		/**
		 * Queries pool usage; for "ZebiSystem" the title, file name and subject are suffixed with
		 * the controller letter.
		 */
		private void handlePoolBasedReportType(ReportEmailSchedule res) throws Exception {
			UsageReport ur = new UsageReport();

			ur.setReportType(res.getReportType());
			String resPoolName = res.getPoolName();
			ur.setPoolName(resPoolName);

			// Set only on the "ZebiSystem" path in run; otherwise whatever the schedule holds is
			// passed on.
			ur.setControllerId(res.getControllerId());

			Date d = new Date();
			// The query sees the unsuffixed pool name, since res is renamed only afterwards.
			UsageReport resultReport = urs.fetchReport(ur);
			ArrayList<PoolUsageStat> list = resultReport.getPoolReportList();

			// With controller "A", "ZebiSystem" becomes "ZebiSystem-A", which the title and file
			// name below read back from res.
			if (resPoolName.contentEquals("ZebiSystem")) {
				resPoolName = resPoolName
						.concat("-").concat(
								res.getControllerId());
				res.setPoolName(resPoolName);
			}

			// Report rows for ZebiSystem get their own row's controller id appended, for example
			// "ZebiSystem-B"; a row without one (a standalone array's) is this controller's.
			for (PoolUsageStat poolUsage : list) {
				if (poolUsage.getPoolName().contentEquals(
						"ZebiSystem")) {
					if (poolUsage.getControllerId() == null) {
						poolUsage.setControllerId(poolResourceService.isControllerA() ? "A" : "B");
					}
					poolUsage.setPoolName(poolUsage.getPoolName()
							.concat("-")
							.concat(poolUsage.getControllerId()));
				}
			}

			String date = getFormattedDateForTitle(d);
			String title = "Usage Report for Pool : "
					+ res.getPoolName() + " as of " + date;
			// For the example above this gives "ZebiSystem-A-" plus the timestamp.
			String fileName = res.getPoolName().replaceAll(" ", "") + "-"
					+ getFormattedDateForFileName(d);
			String[] headers = { "Pool-Name", "Total", "Original-DS",
					"Post-Compression", "Post-Dedup", "Allocated",
					"Unused-Reserved", "Total-Used", "Saved-percent",
					"Available" };
			List<String> headerList = Arrays.asList(headers);
			// Runs after the loop above, so column 0 already holds the suffixed pool names.
			List<List<Object>> rows = getPoolUsageRows(list, headers.length);
			File f = ExcelGenerator.generateExcelFileWithTabularData(title,
					fileName, headerList, rows);
			List<String> poolList = new ArrayList<String>();
			// below for loop is used just to send below list in contentStreams
			// -> while creating body of email
			for (List<Object> row : rows) {
				// Column 0 is the pool name, a String as set by getPoolUsageRows.
				poolList.add((String) row.get(0));
			}

			String toEmail = res.getEmail();
			if ("DEFAULT-EMAIL".equals(toEmail)) {
				toEmail = null;
			}

			// Only the pool list is passed; project, container and subproject are null for this
			// report type.
			EmailContent contentStreams = emailContentHelper
					.createUsageReportContent(poolList.toString(), null, null,
							null);

			String subject = "Usage Report for Pool: "
					+ resPoolName + " as of " + date;
			emailSender.sendEmail(false, toEmail, null, subject, contentStreams,
					true, f, fileName + ".xls", true, null, null, null);
		}
		
		private String generateContentUsingTitle (String title)
		  {
			  StringBuilder s = new StringBuilder();
			  s.append("<p>").append(title).append(" is attached.</p>");
			  return s.toString();
		  }
		  

		  /**
		   * Eleven values per stat, matching the project headers; fieldLength is not read.
		   */
		  private List<List<Object>> getProjectUsageRows(ArrayList<ProjectUsageStat> list,int fieldLength)
		  {
			  List<List<Object>> l = new ArrayList<List<Object>>();
			  for(ProjectUsageStat p : list)
			  {
				  ArrayList<Object> row = new ArrayList<Object>();
				  row.add(p.getProjectName());
				  row.add(p.getPoolName());
				  row.add(p.getTotalSizeString());
				  row.add(p.getUsedSizeString());
				  row.add(p.getFreeSizeString());
				  row.add(p.getUsedSizePercentage());
				  row.add(p.getFreeSizePercentage());
				  row.add(p.getNumShares());
				  row.add(p.getNumLuns());
				  row.add(p.getCompressionSavingString());
				  row.add(p.getThinSavingString());
				  l.add(row);
			  }
			  return l;
		  }

		  /**
		   * Ten values per stat, matching the pool headers; fieldLength is not read.
		   */
		  private List<List<Object>> getPoolUsageRows(ArrayList<PoolUsageStat> list,int fieldLength)
			  {
				  List<List<Object>> l = new ArrayList<List<Object>>();
				  for(PoolUsageStat p : list)
				  {
					  ArrayList<Object> row = new ArrayList<Object>();
					  row.add(p.getPoolName());
					  row.add(p.getTotalPoolSizeString());
					  row.add(p.getOriginalDataAndSnapSizeString());
					  row.add(p.getAfterCompressionSizeString());
					  row.add(p.getAfterDedupSizeString());
					  row.add(p.getAllocatedSizeString());
					  row.add(p.getUnusedReservationSizeString());
					  row.add(p.getTotalUsedSizeString());
					  row.add(p.getPercentSaving());
					  row.add(p.getAvailableSizeString());
					  l.add(row);
				  }
				  return l;
			  }
		  
		  
		  private String getFormattedDateForTitle(Date d)
		  {
			  return reportDateSDF.format(d);
		  }
		  
		  private String getFormattedDateForFileName(Date d)
		  {
			  return fileNameSDF.format(d);
		  }
		  
	}
	
	/**
	 * Creates the executor whose thread is named via the "RMS" factory.
	 */
	@PostInitialize
	public void startService() {
		logger.debug("Inside the startService method of UsageReportMailerService");
		singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("RMS"));
	}
	
	/**
	 * Stops accepting work; queued jobs still run. After this the executor field is null, so run
	 * cannot submit.
	 */
	@PreDestroy
	public void stopService() {
		singleThreadExec.shutdown();
		singleThreadExec = null;
	}

	/**
	 * Called by the scheduler; it only queues the work and returns before the report is sent.
	 */
	@Override
	public void run(String token, String poolName) {
		logger.debug("Inside run method of UsageReportMailerService");
		// A job for this id and pool still queued or running makes the scheduler get
		// RunnerNotReadyException instead of a duplicate.
		if (isTokenActive(token + "_" + poolName)) {
			throw new RunnerNotReadyException();
		}
		// Marked before submission, and cleared only by the worker's finally block.
		addTokenToActiveSet(token + "_" + poolName);
		singleThreadExec.execute(new UsageReportMailerWorker(token, poolName));
	}
	
	

}
