/*
 * Runs the server's system jobs end to end against one running test server: usage report e-mail
 * schedules, health checks, customer and call-home settings, support logs, the remote support
 * shell, IPMI, HA status, upgrade package upload, DB schema commands and setup wizard settings.
 * Tests reach the server two ways: over HTTP through TestServer.post with the admin cookie taken
 * once in start, or by calling Spring beans directly after login. The target and field helpers
 * unwrap proxies and open private fields, so tests can get at internals such as the scheduler's
 * worker map. Tests that change shared settings restore them in finally blocks.
 */
package com.selsario.skywalk.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.healthcheck.dto.HCScheduler;
import com.selsario.skywalk.healthcheck.dto.HCView;
import com.selsario.skywalk.healthcheck.service.HealthCheckService;
import com.selsario.skywalk.intellishell.dto.ArrayIntellishellConfig;
import com.selsario.skywalk.intellishell.service.IntellishellService;
import com.selsario.skywalk.ipmi.dto.ArrayIpmiConfig;
import com.selsario.skywalk.ipmi.dto.IpmiConfiguration;
import com.selsario.skywalk.ipmi.service.IpmiService;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.quickWizard.service.QuickWizardConfigService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.DBService;
import com.selsario.skywalk.system.service.FeatureFlagService;
import com.selsario.skywalk.upgrade.Version;
import com.selsario.skywalk.usageReports.UsageReportService;
import com.selsario.skywalk.usageReports.dto.ReportEmailSchedule;
import com.selsario.skywalk.zebiInfo.CustomerInfo;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;

/** Reports, health check, support, IPMI, HA status, upgrade, DB schema, setup wizard. */
public class SystemJobsTest {

	/**
	 * JDBC access to the main database, set once in start; used to read and write rows directly
	 * (upgrade tracking, system info, scheduler) where no service call exposes them.
	 */
	private static JdbcTemplate db;
	/**
	 * Admin session cookie, the third element of the authenticatePrincipal response; every HTTP
	 * call here sends it except logins, which pass null because no session exists yet.
	 */
	private static String cookie;

	@BeforeClass
	public static void start() throws Exception {
		db = TestServer.db();
		cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
	}

	/**
	 * Tests that call service beans directly call this first; HTTP calls carry the cookie instead.
	 */
	private static void login() throws Exception {
		TestServer.login("admin", "admin");
	}

	/**
	 * A proxy class does not declare the bean's private fields, so reflection through field needs
	 * the object behind the proxy; a bean that is not a proxy is returned as it is.
	 */
	private static Object target(Object bean) throws Exception {
		return AopUtils.isAopProxy(bean) ? ((Advised) bean).getTargetSource().getTarget() : bean;
	}

	/**
	 * An e-mailed report schedule of all pools is stored with its scheduler row, listed, its report (the system
	 * pool's row among them) e-mailed, and deleted with it.
	 */
	@Test
	public void usageReportEmailSchedule() throws Exception {
		login();
		UsageReportService reports = TestServer.bean(UsageReportService.class);
		// nextTime is set to the current time, and "All Pools" selects every pool rather than one.
		String[] r = TestServer.post("/usageReportService/saveReportEmailSchedule", "[{\"reportType\":\"Pool\",\"poolName\":\"All Pools\","
				+ "\"email\":\"t8reports@example.com\",\"schedule\":{\"intervalType\":\"Day\",\"repeatInterval\":1,\"hh\":6,\"mm\":30,"
				+ "\"nextTime\":" + System.currentTimeMillis() + "}}]", cookie);
		assertEquals(r[1], "200", r[0]);

		// The saved schedule is found by its e-mail address among all stored ones; if several
		// matched, the last one wins.
		ReportEmailSchedule saved = null;
		for (ReportEmailSchedule res : reports.fetchReportEmailSchedules()) {
			if ("t8reports@example.com".equals(res.getEmail())) {
				saved = res;
			}
		}
		assertNotNull(saved);
		assertFalse(saved.isDefaultEmail());
		// The schedule's id is the token that links it to its scheduler row, together with the
		// worker type EmailReporting.
		String token = String.valueOf(saved.getId());
		// The scheduler table is read through TestServer.poolDb rather than through db.
		JdbcTemplate poolDb = TestServer.poolDb(null);
		assertEquals(1, (int) poolDb.queryForObject("select count(*) from scheduler where worker_type = ? and token = ? and is_active",
				Integer.class, "EmailReporting", token));

		// the scheduler's worker writes the report to the system share and mails it
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The ServerSetup port 0 lets the system pick a free port; the real port is read back from
		// getSmtp() below.
		mail.start();
		SMTPConfigService smtp = TestServer.bean(SMTPConfigService.class);
		try {
			SMTPConfig config = new SMTPConfig();
			config.setEnabled(true);
			config.setEmailHost("127.0.0.1");
			config.setPort(mail.getSmtp().getPort());
			config.setSecurityType(SMTPConfig.SecurityType.NONE);
			config.setSystemAdminAddress("t8admin@example.com");
			// Enabling SMTP with security NONE points the server's outgoing mail at the local
			// GreenMail server, which speaks plain SMTP.
			smtp.saveSMTPConfig(config);
			// workerMap is private and keyed by worker type; calling the worker's run with the
			// row's token sends the report at once instead of waiting for the scheduled time.
			Map<?, ?> workers = (Map<?, ?>) field(TaskScheduler2.class, "workerMap").get(target(TestServer.bean(TaskScheduler2.class)));
			((ISchedulerInterface) workers.get("EmailReporting")).run(token, null);
			// Waits up to 20000 ms for one message; a false result fails the test with the given
			// text.
			assertTrue("no report mailed", mail.waitForIncomingEmail(20000, 1));
			MimeMessage got = mail.getReceivedMessages()[0];
			assertEquals("t8reports@example.com", got.getAllRecipients()[0].toString());
			assertTrue(got.getSubject(), got.getSubject().startsWith("Usage Report for Pool: All Pools"));
		} finally {
			// A fresh config with only enabled=false switches mail off for later tests before the
			// mail server is stopped.
			SMTPConfig off = new SMTPConfig();
			off.setEnabled(false);
			smtp.saveSMTPConfig(off);
			mail.stop();
		}

		// Delete takes the whole schedule serialized as JSON. The count below has no is_active
		// filter, so the scheduler row must be removed, not just deactivated.
		r = TestServer.post("/usageReportService/deleteReportEmailSchedule", "[" + new ObjectMapper().writeValueAsString(saved) + "]", cookie);
		assertEquals(r[1], "200", r[0]);
		assertEquals(0, (int) poolDb.queryForObject("select count(*) from scheduler where worker_type = ? and token = ?",
				Integer.class, "EmailReporting", token));
	}

	/**
	 * On demand, the launcher script runs the checks and writes the report the service reads, and the run is
	 * recorded; a standalone node has no peer to run it too; the check categories are listed.
	 */
	@Test
	public void healthCheckOnDemandAndScheduled() throws Exception {
		login();
		HealthCheckService hc = TestServer.bean(HealthCheckService.class);
		// Counts the stored runs so the single run added below can be checked.
		int before = hc.getHealthCheckReport().size();
		// The call returns false on a standalone node because the peer's part fails, yet the local
		// run is still recorded, as the size check shows.
		assertFalse("the peer's part of the check fails on a standalone node", hc.triggerHealthCheckOnDemand("ALL"));
		List<HCView> after = hc.getHealthCheckReport();
		assertEquals(before + 1, after.size());
		// The newest run is taken as the job id that sorts last as a string.
		String job = after.stream().map(HCView::getJobId).max(String::compareTo).get();
		// The report path is built from the private reportFilePath, the job id and today's date as
		// ddMMyyyy, for example status_report_<job>_<ddMMyyyy>.csv; it only matches if the run
		// wrote its file on the same day.
		File report = new File((String) field(HealthCheckService.class, "reportFilePath").get(target(hc)), "status_report_" + job + "_"
				+ new java.text.SimpleDateFormat("ddMMyyyy").format(new java.util.Date()) + ".csv");
		List<String> rows = hc.getHealthCheckStatusReport(report.getPath());
		// Each row is pipe-separated: a check name in capitals and underscores, the category ALL,
		// a status digit from 0 to 3, then free text.
		assertTrue(rows.toString(), rows.get(0).matches("HC_[A-Z_]+\\|ALL\\|[0-3]\\|.+"));

		// the scheduled run: the scheduler's worker for the default schedule triggers the same check
		Map<?, ?> workers = (Map<?, ?>) field(TaskScheduler2.class, "workerMap").get(target(TestServer.bean(TaskScheduler2.class)));
		((ISchedulerInterface) workers.get(HealthCheckService.HC_SH_TOKEN)).run(HealthCheckService.HC_SH_TOKEN, null);
		// The report count stays at before + 1: the scheduled worker adds no run.
		assertEquals("skipped: the array's resource group is on no controller", before + 1, hc.getHealthCheckReport().size());

		// Changing only the e-mail and updating keeps the schedule; scheduleHealthCheck afterwards
		// must throw ZebiException.
		HCScheduler sch = hc.getHealthCheckSchedule();
		sch.setEmailid("t8hc@example.com");
		assertTrue(hc.updateHealthCheckSchedule(sch));
		assertEquals("t8hc@example.com", hc.getHealthCheckSchedule().getEmailid());
		try {
			hc.scheduleHealthCheck(sch);
			fail("no peer to take the schedule");
		} catch (ZebiException e) {
			// expected
		}

		// the categories of checks, as the OS's /etc/health_check.conf lists them
		String[] r = TestServer.post("/healthCheckService/getCategoryDetails", "[]", cookie);
		// The category list must include the HA category and the quorum check.
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("\"categoryName\":\"HA\"") && r[1].contains("HC_QUORUM_CHECK"));
	}

	@Test
	public void healthCheckLastRunReportWithRunStillInProgress() throws Exception {
		login();
		HealthCheckService hc = TestServer.bean(HealthCheckService.class);
		// The run is triggered and the last-run report is read right away; its job id must be the
		// newest one even while the run may still be going on.
		assertFalse(hc.triggerHealthCheckOnDemand("ALL"));
		String job = hc.getHealthCheckReport().stream().map(HCView::getJobId).max(String::compareTo).get();
		assertEquals(job, hc.getLastRunReport().getJobId());
	}

	/** Customer details and call-home flags are kept; the support server is checked and reported unreachable. */
	@Test
	public void callHomeAndSupport() throws Exception {
		login();
		CustomerInfoService ci = TestServer.bean(CustomerInfoService.class);
		// Only the e-mail is set, so the first save must be refused with ZebiException for the
		// missing name.
		CustomerInfo info = new CustomerInfo();
		info.setContactEmail("t8@example.com");
		try {
			ci.saveCustomerInfo(info);
			fail("a customer name is required");
		} catch (ZebiException e) {
			// expected
		}
		// the details file lives in the array's /etc/zebi, not here: point it into the data folder
		Field path = field(CustomerInfoService.class, "cuInfoFilePath");
		// cuInfoFilePath is static, hence get and set on null; the old value is kept and put back
		// in finally so later tests use the real path.
		Object etc = path.get(null);
		// The redirected file lives under the zebi.data.dir system property.
		path.set(null, new File(System.getProperty("zebi.data.dir"), "t8-cu.info").getPath());
		try {
			info.setCustomerName("t8 customer");
			info.setCustomerCity("Springfield");
			ci.saveCustomerInfo(info);
			// Both values are read back through readCustomerInfo from the redirected file.
			assertEquals("t8 customer", ci.readCustomerInfo().getCustomerName());
			assertEquals("Springfield", ci.readCustomerInfo().getCustomerCity());
		} finally {
			path.set(null, etc);
		}

		// The call-home flag is flipped, checked together with isCallHomeChanged, then set back to
		// its starting value.
		ci.saveIntelliCareEnabled(true);
		assertTrue(ci.getIntelliCareEnabled());
		boolean callHome = ci.getCallHomeEnabled();
		ci.saveCallHomeEnabled(!callHome);
		assertEquals(!callHome, ci.getCallHomeEnabled());
		assertTrue(ci.isCallHomeChanged());
		ci.saveCallHomeEnabled(callHome);

		try {
			// With no support server, testIntellicare must throw ZebiException whose message
			// contains "not reachable".
			TestServer.bean(QuickWizardConfigService.class).testIntellicare();
			fail("the support server is not there");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not reachable"));
		}
	}

	/** The light support logs are collected by the OS's helper and packed for the upload. */
	@Test
	public void lightSupportLogsAreCollected() throws Exception {
		login();
		// The bean is fetched by name and unwrapped, because getDeclaredMethod on a proxy class
		// would not find the private collectLightSupportLogs; overrides are set to an empty map
		// with DAILY before collecting.
		Object uploader = target(TestServer.context().getBean("analyticsHistoryDataUploader"));
		((com.selsario.skywalk.intellicare.AnalyticsHistoryDataUploader) uploader).setOverrides(new java.util.HashMap<>(), com.selsario.skywalk.intellicare.UploadDefinitions.DAILY);
		File dir = new File(System.getProperty("zebi.data.dir"), "t8-logs");
		dir.mkdirs();
		// The private method is invoked by reflection with the target folder, user name and
		// password.
		java.lang.reflect.Method collect = uploader.getClass().getDeclaredMethod("collectLightSupportLogs", String.class, String.class, String.class);
		collect.setAccessible(true);
		collect.invoke(uploader, dir.getPath(), "admin", "admin"); // looks for the helper's marker after 30 s
		// The zip must be in the folder; the folder is deleted only when this check passes.
		assertTrue(new File(dir, "light-support-logs.zip").isFile());
		FileUtils.deleteQuietly(dir);
	}

	/** The remote support shell is enabled, its settings kept, and disabled again through supportHelper.sh. */
	@Test
	public void remoteSupportShell() throws Exception {
		login();
		IntellishellService ish = TestServer.bean(IntellishellService.class);
		ArrayIntellishellConfig cfg = new ArrayIntellishellConfig();
		// Expiry and alert e-mail are stored before enabling, and the enabled config must carry
		// them back.
		cfg.setExpirySeconds(7200);
		cfg.setAlertEmail("t8ish@example.com");
		ish.setArrayIntellishellConfig(cfg);
		ArrayIntellishellConfig on = ish.enableArrayIntellishell();
		assertTrue(on.getIntellishellConfigA().isEnabled());
		assertEquals("t8ish@example.com", on.getAlertEmail());
		assertEquals(7200, on.getExpirySeconds());
		String token = on.getIntellishellConfigA().getAuthToken();
		assertNotNull(token);
		// Asking for a new token must change controller A's auth token.
		assertFalse(token.equals(ish.newArrayIntellishellToken().getIntellishellConfigA().getAuthToken()));
		// Enabling alone does not make the shell active.
		assertFalse(ish.getArrayIntellishellStatus().isActive());
		assertFalse(ish.disableArrayIntellishell().getIntellishellConfigA().isEnabled());
	}

	/** The BMC network settings are saved through ipmiInfo.sh and read back. */
	@Test
	public void ipmiSettings() throws Exception {
		login();
		IpmiService ipmi = TestServer.bean(IpmiService.class);
		// Controller A's settings must be marked as the local controller's.
		ArrayIpmiConfig cfg = ipmi.getArrayIpmiConfig();
		IpmiConfiguration local = cfg.getIpmiConfigA();
		assertTrue(local.isLocal());
		local.setDhcp(false);
		local.setIpAddress("10.8.8.8");
		cfg.setNetmask("255.255.255.0");
		cfg.setGateway("10.8.8.1");
		cfg.setVlan("0");
		// Saved through the service, then read back from a fresh getArrayIpmiConfig call.
		ipmi.saveArrayIpmiConfig(cfg);
		IpmiConfiguration read = ipmi.getArrayIpmiConfig().getIpmiConfigA();
		assertEquals("10.8.8.8", read.getIpAddress());
		assertEquals("10.8.8.1", read.getGateway());
		assertFalse(read.isDhcp());
		// getIpmiIp(true) must return the address just saved.
		assertEquals("10.8.8.8", ipmi.getIpmiIp(true));
	}

	/** A user who may only read accounts cannot change the BMC network settings through the array save. */
	@Test
	public void ipmiSaveNeedsNetworkRights() throws Exception {
		// The role holds a single authority, read permission on the admin feature, and no network
		// rights.
		String[] r = TestServer.post("/roleService/create", "[{\"name\":\"t8ipmireader\",\"description\":\"reads accounts\","
				+ "\"authorities\":[{\"ownerType\":1,\"feature\":\"admin\",\"permission\":\"read\"}],\"authorityDirty\":true}]", cookie);
		assertEquals(r[1], "200", r[0]);
		// The role's JSON is fetched so it can be embedded in the user account.
		String role = TestServer.post("/roleService/findByName", "[\"t8ipmireader\"]", cookie)[1];
		r = TestServer.post("/userAccountService/create", "[{\"username\":\"t8ipmireader\",\"password\":\"T8pass#word\",\"enabled\":true,"
				+ "\"type\":\"USER_DB\",\"roles\":[" + role + "],\"propertyDirty\":true,\"roleDirty\":true}]", cookie);
		assertEquals(r[1], "200", r[0]);
		try {
			login();
			IpmiService ipmi = TestServer.bean(IpmiService.class);
			String before = ipmi.getIpmiIp(true);
			// The reader's own session cookie, index 2 of the login response.
			String reader = TestServer.post("/authenticationService/authenticatePrincipal", "[\"t8ipmireader\",\"T8pass#word\"]", null)[2];
			r = TestServer.post("/ipmiService/saveArrayIpmiConfig", "[{\"ipmiConfigA\":{\"ipAddress\":\"10.8.8.77\",\"dhcp\":false,"
					+ "\"local\":true},\"netmask\":\"255.255.255.0\",\"gateway\":\"10.8.8.1\",\"vlan\":\"0\"}]", reader);
			// The save must answer 403, and getIpmiIp unchanged confirms nothing was written.
			assertEquals(r[1], "403", r[0]);
			assertEquals(before, ipmi.getIpmiIp(true));
		} finally {
			// Cleanup deletes the user, which holds the role, before the role itself.
			String user = TestServer.post("/userAccountService/findByName", "[\"t8ipmireader\"]", cookie)[1];
			TestServer.post("/userAccountService/delete", "[" + user + "]", cookie);
			TestServer.post("/roleService/delete", "[" + role + "]", cookie);
		}
	}

	/** A standalone node reports itself so over the UI route; a failback has nothing to move. */
	@Test
	public void haStatusOfStandaloneNode() throws Exception {
		String[] r = TestServer.post("/clusterService/getHAStatus", "[]", cookie);
		assertEquals(r[1], "200", r[0]);
		// localMode must equal the code of ClusterMode.STANDALONE.
		assertTrue(r[1], r[1].contains("\"localMode\":" + ClusterMode.STANDALONE.code));
		r = TestServer.post("/clusterService/failbackResourceGroups", "[]", cookie);
		assertEquals(r[1], "200", r[0]);
		// resourceGroupList null in the answer shows there was nothing to move.
		assertTrue(r[1], r[1].contains("\"resourceGroupList\":null"));
	}

	/**
	 * A package uploaded as the UI's form sends it lands in the upload folder, is unpacked and offered by its
	 * upgrade.conf, and its pre-check ends with the checks' result; no upgrade server is found.
	 */
	@Test
	public void upgradeUploadAndServerCheck() throws Exception {
		// Before the upload there is no upgrade server and no offered version.
		assertEquals("false", ok("/upgradeService/isUpgradeServerConnected", "[]"));
		assertEquals("[]", ok("/upgradeService/getUpgradeVersions", "[]"));
		// a package of the next version that upgrades from the array OS's (stubs/host-setup.sh), with the checks its
		// pre-check runs
		File dir = java.nio.file.Files.createTempDirectory("t8pkg").toFile();
		try {
			// REQUIRED_MIN_VERSION is the running build's major version, so the package applies to
			// it; PATCH_VERSION 4.0.1 is the version looked for below.
			FileUtils.writeStringToFile(new File(dir, "upgrade.conf"), "PATCH_VERSION=4.0.1\nREQUIRED_MIN_VERSION="
					+ ZebiVersion.getZebiMajorVersion() + "\nRELEASE_TYPE=GA\n", StandardCharsets.UTF_8);
			// The pre-check runs the checks this file lists for the upgrade category.
			FileUtils.writeStringToFile(new File(dir, "health_check.conf"),
					"HC_CATEGORY=upgrade\nHC_UPGRADE_METHODS=HC_UPTIME_CHECK,HC_MGMT_INTERFACE_CHECK\n", StandardCharsets.UTF_8);
			File pkg = new File(dir, "t8-upgrade.tar.gz");
			// tar must exit 0; -C makes the archive hold the bare file names.
			assertEquals(0, new ProcessBuilder("tar", "-czf", pkg.getPath(), "-C", dir.getPath(), "upgrade.conf", "health_check.conf")
					.start().waitFor());

			// Sent as the UI's form does: multipart with the file and user name, the session
			// cookie and the UI header; the answer is the stored file name as a JSON string.
			HttpPost upload = new HttpPost(base() + "/fileupload?type=upgrade");
			upload.setHeader("Cookie", cookie);
			upload.setHeader("Selsario-UI", "true");
			upload.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", pkg).addTextBody("username", "admin").build());
			try (CloseableHttpClient http = HttpClients.createDefault(); CloseableHttpResponse r = http.execute(upload)) {
				String body = EntityUtils.toString(r.getEntity());
				assertEquals(body, 200, r.getStatusLine().getStatusCode());
				assertEquals("\"t8-upgrade.tar.gz\"", body);
			}
			// Processing the manual downloads unpacks the package so its upgrade.conf offers
			// version 4.0.1.
			ok("/haUpgrade/processManualUpgradeDownloads", "[]");
			String versions = ok("/upgradeService/getUpgradeVersions", "[]");
			assertTrue(versions, versions.contains("\"ZEBI_VERSION\":\"4.0.1\""));
			// The unpacked folder comes from the tracking row for 4.0.1; it is passed to the
			// pre-check with job id t8job and deleted afterwards.
			String path = db.queryForObject("select upgrade_folder_path from upgrade_download_tracking where version = ?", String.class, "4.0.1");
			String checked = ok("/upgradeService/executeUpgradePreChecks", "[\"t8job\",\"" + path + "\",\"4.0.1\"]");
			assertTrue(checked, checked.contains("\"subState\":\"UPGPRECHECK_DONE\""));
			FileUtils.deleteQuietly(new File(path));
		} finally {
			// The temporary package folder is removed even when a step fails; the unpacked folder
			// is deleted only on the success path.
			FileUtils.deleteDirectory(dir);
		}
	}

	/** The schema is at the required version, and the command-line runner runs the DB upgrade manager. */
	@Test
	public void dbSchemaVersionAndCommandRunner() throws Exception {
		login();
		// The requiredDBSchemaVersion bean must equal the version DBService reads from the main
		// database.
		String required = TestServer.context().getBean("requiredDBSchemaVersion", Version.class).toString();
		assertEquals(required, TestServer.bean(DBService.class).getMainDatabaseVersion());

		// -ccr compares a version with the database's: exit status 3 when equal, 4 when newer
		File out = File.createTempFile("t8cmd", ".txt");
		// Output goes to a temporary file, which is also used as the assertion message; it must
		// contain "Result:" followed by the version.
		int rc = command(out, "-ccr", required);
		String printed = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
		out.delete();
		assertEquals(printed, 3, rc);
		assertTrue(printed, printed.contains("Result:" + required));
	}

	/** -ccr ranks a two-part version by its second part too: major.(minor+1) is newer than the database's, status 4. */
	@Test
	public void ccrComparesTheSecondPartOfATwoPartVersion() throws Exception {
		String[] required = TestServer.context().getBean("requiredDBSchemaVersion", Version.class).toString().split("\\.");
		File out = File.createTempFile("t8cmd", ".txt");
		int rc = command(out, "-ccr", required[0] + "." + (Integer.parseInt(required[1]) + 1));
		String printed = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
		out.delete();
		assertEquals(printed, 4, rc);
	}

	/** A database newer than the software has no upgrade path; the command-line runner ends with status 1. */
	@Test
	public void commandRunnerFailsWhenTheUpgradeFails() throws Exception {
		String stored = db.queryForObject("select value from skywalk_system_info where name = ?", String.class, "db_version");
		db.update("update skywalk_system_info set value = ? where name = ?", "99.0.0.0", "db_version");
		File out = File.createTempFile("t8cmd", ".txt");
		try {
			// With no arguments the runner runs the upgrade manager, which must end with status 1.
			int rc = command(out);
			assertEquals(FileUtils.readFileToString(out, StandardCharsets.UTF_8), 1, rc);
		} finally {
			db.update("update skywalk_system_info set value = ? where name = ?", stored, "db_version");
			out.delete();
		}
	}

	/** The host name the wizard's network step saves is the one the OS answers. */
	@Test
	public void setupWizardHostNameIsKept() throws Exception {
		ObjectMapper json = new ObjectMapper();
		String before = TestServer.post("/networkService/getArraySystemHost", "[]", cookie)[1];
		ObjectNode host = (ObjectNode) json.readTree(before);
		// The management name, address and netmask are changed and host A is marked local before
		// saving the whole host object.
		host.put("arrayMgmtHostName", "t8host").put("arrayMgmtAddress", "127.0.0.1").put("netmask", "255.0.0.0");
		((ObjectNode) host.get("systemHostA")).put("local", true);
		String[] r = TestServer.post("/networkService/saveArraySystemHost", "[" + host + "]", cookie);
		assertEquals(r[1], "200", r[0]);
		try {
			r = TestServer.post("/networkService/getArraySystemHost", "[]", cookie);
			assertEquals(r[1], "t8host", json.readTree(r[1]).get("systemHostA").get("hostName").asText());
		} finally {
			// Only the name is restored, to systemHostA's former hostName; the changed address and
			// netmask stay saved.
			host.put("arrayMgmtHostName", json.readTree(before).get("systemHostA").get("hostName").asText());
			TestServer.post("/networkService/saveArraySystemHost", "[" + host + "]", cookie);
		}
	}

	/** Terms of service are read and accepted, feature flags kept, and the identity served to the login page. */
	@Test
	public void setupWizardTermsAndFeatureFlags() throws Exception {
		login();
		QuickWizardConfigService qw = TestServer.bean(QuickWizardConfigService.class);
		// The terms text must start with "Terms of Service"; accepting stores tos_accepted as
		// "true".
		assertTrue(qw.getTOS().startsWith("Terms of Service"));
		qw.acceptTOS();
		assertEquals("true", TestServer.bean(CommonInfoService.class).getProperty("tos_accepted"));

		FeatureFlagService flags = TestServer.bean(FeatureFlagService.class);
		// The flag is enabled, disabled, listed while it still exists, then deleted.
		flags.enableFeature("t8feature");
		assertTrue(flags.isEnabled("t8feature"));
		flags.disableFeature("t8feature");
		assertFalse(flags.isEnabled("t8feature"));
		assertFalse(flags.listFeatureFlags().isEmpty());
		flags.deleteFlag("t8feature");

		// zebi-info is fetched without a cookie, as the login page fetches it, and must include a
		// model field.
		HttpURLConnection c = (HttpURLConnection) new URL(base() + "/zebi/zebi-info").openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8).contains("\"model\""));
	}

	/** The setup wizard saves the array's name and reads it back, then the name it had. */
	@Test
	public void setupWizardSavesTheArrayName() throws Exception {
		ObjectMapper om = new ObjectMapper();
		// The current name is read through a JSON pointer so the loop can restore it as its second
		// pass.
		String before = om.readTree(ok("/quickWizardConfigService/getSettingsData", "[]")).at("/arraySystemHost/systemHostA/hostName").asText();
		// Each pass re-reads the settings, so only the management name, address and netmask change
		// between saves.
		for (String name : new String[] { "t8array", before }) {
			ObjectNode data = (ObjectNode) om.readTree(ok("/quickWizardConfigService/getSettingsData", "[]"));
			((ObjectNode) data.get("arraySystemHost")).put("arrayMgmtHostName", name).put("arrayMgmtAddress", "127.0.0.9")
					.put("netmask", "255.0.0.0");
			// saveManagementSettings must be true, with the extra true argument in the call.
			data.put("saveManagementSettings", true);
			ok("/quickWizardConfigService/saveSettingsData", "[" + data + ",true]");
			assertEquals(name, om.readTree(ok("/quickWizardConfigService/getSettingsData", "[]")).at("/arraySystemHost/systemHostA/hostName").asText());
		}
	}

	/** The daily VmwareSnapCleaner row, like every active scheduler row, has a worker; with no vCenter it has nothing to clean. */
	@Test
	public void everyActiveScheduleHasAWorker() throws Exception {
		login();
		Map<?, ?> workers = (Map<?, ?>) field(TaskScheduler2.class, "workerMap").get(target(TestServer.bean(TaskScheduler2.class)));
		// Each distinct worker type of an active scheduler row must have an entry in workerMap.
		for (String type : db.queryForList("select distinct worker_type from scheduler where is_active", String.class)) {
			assertTrue("no worker for " + type, workers.containsKey(type));
		}
		((ISchedulerInterface) workers.get("VmwareSnapCleaner")).run("VmwareSnapCleaner", null);
	}

	/**
	 * Posts with the admin cookie, asserts status 200 and returns the body.
	 */
	private static String ok(String path, String json) throws Exception {
		String[] r = TestServer.post(path, json, cookie);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/**
	 * getDeclaredField finds only fields declared on that exact class, not inherited ones.
	 */
	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * The test server's port is a private static field; the application sits under /zebi.
	 */
	private static String base() throws Exception {
		return "http://127.0.0.1:" + field(TestServer.class, "port").getInt(null) + "/zebi";
	}

	/** Runs the command-line runner as the array runs it: a JVM of its own on the same database. */
	private static int command(File out, String... args) throws Exception {
		// Builds the runner's command line: same Java binary, module opens, copied properties,
		// free ports, classpath, then the Command class with its context list and bean name.
		List<String> cmd = new java.util.ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// --add-opens for java.lang, java.io and java.net to the unnamed module.
		for (String open : new String[] { "java.lang", "java.io", "java.net" }) {
			cmd.add("--add-opens");
			cmd.add("java.base/" + open + "=ALL-UNNAMED");
		}
		// Ports for the child start 100 above cbce.server.port: with the default 4560 they are
		// 4660 to 4663, away from the test server's.
		int free = Integer.getInteger("cbce.server.port", 4560) + 100;
		// Only properties that are set are copied, so the child uses the same database and data
		// folder.
		for (String p : new String[] { "zebi.db.name", "zebi.data.dir", "jna.library.path", "cbce.server.port" }) {
			if (System.getProperty(p) != null) {
				cmd.add("-D" + p + "=" + System.getProperty(p));
			}
		}
		for (String p : new String[] { "skce.server.port", "jmx.registry.port", "snmp.agent.port", "smis.provider.port" }) {
			cmd.add("-D" + p + "=" + free++);
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("com.selsario.skywalk.common.command.Command");
		cmd.add("src/main/resources/main-config/context-files.txt");
		cmd.add("dbUpgradeManager");
		for (String a : args) {
			cmd.add(a);
		}
		// stderr is merged into stdout and both go to the out file.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// After five minutes the process is killed and the test fails; exitValue is read only once
		// the process has ended.
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
			fail("the command did not end");
		}
		return p.exitValue();
	}

	/** The health-check schedule the first start seeds runs first at the hour it keeps, the default 23:00. */
	@Test
	public void healthCheckDefaultScheduleFirstRunAtItsHour() throws Exception {
		// The schedule seeded at first start must keep hour 23.
		String[] r = TestServer.post("/healthCheckService/getHealthCheckSchedule", "[]", cookie);
		assertEquals(r[1], "200", r[0]);
		com.fasterxml.jackson.databind.JsonNode s = new ObjectMapper().readTree(r[1]).get("schedule");
		// Calendar.getInstance uses the default time zone, so nextTime must fall at 23 local time.
		java.util.Calendar next = java.util.Calendar.getInstance();
		next.setTimeInMillis(s.get("nextTime").asLong());
		assertEquals(s.toString(), 23, s.get("hh").asInt());
		assertEquals(s.toString(), 23, next.get(java.util.Calendar.HOUR_OF_DAY));
	}
}
