/*
 * Tests the event pipeline, event-log queries, analytics collectors, the dashboard and the
 * notification configuration against the running server. Service beans are called directly after
 * one admin login for the class, and the JSON API with a fresh cookie where needed. Events are
 * sent as ACL migration events under a random job id by send, and await polls up to about 30 s
 * until they show in the GUI cache or the local log. Tests delete the log entries they create and
 * restore changed configurations, mostly in finally blocks. Several tests depend on live collector
 * data and on this host's /proc and network links.
 */
package com.selsario.skywalk.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.rrd4j.core.RrdDb;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.analytic.dto.AnalyticsTab;
import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.dto.NotificationConfigurationDto;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.system.CPUMonitorCollector;
import com.selsario.skywalk.monitoring.collectors.system.IOPatternMonitorCollector;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationDeletionPolicyDto;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.notification.NotificationImportance;
import com.selsario.skywalk.notification.service.NotificationService;
import com.selsario.skywalk.notificationSystem.EventsDescriptionGenerator;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventData;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventIF;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.guiEventCache.GUIEventCacheService;
import com.selsario.skywalk.syslogs.EventsQueryFiltersData;
import com.selsario.skywalk.syslogs.SystemLogDisplayService;

/** Analytics, the event log, alerts and in-progress view, and the notification configuration. */
public class EventsAndAnalyticsTest {

	@BeforeClass
	public static void login() throws Exception {
		// The server context is obtained before the login, so starting the server does not wipe
		// the login.
		TestServer.context();
		TestServer.login("admin", "admin");
	}

	/** An event goes through the notification service to the GUI cache while in progress, then to the log; the older progress events too. */
	@Test
	public void eventReachesInProgressViewThenEventLog() throws Exception {
		GUIEventCacheService gui = TestServer.bean(GUIEventCacheService.class);
		SystemLogDisplayService log = TestServer.bean(SystemLogDisplayService.class);
		// A random job id keeps this test's events apart from any others in the cache and the log.
		String job = UUID.randomUUID().toString();

		send(ACLEventTypeIF.ACL_MIGRATION_IN_PROGRESS, job);
		// An in-progress event is expected in the GUI cache and in the HA in-progress list.
		await(() -> gui.getEvent(job));
		assertTrue(log.getInProgressEventsHA().stream().anyMatch(e -> job.equals(e.getJobId())));

		send(ACLEventTypeIF.ACL_MIGRATION_COMPLETED, job);
		// The completed event for the same job moves it out of the GUI cache and into the local
		// log. The log entry takes its code from the event type and its target entity from the
		// general data.
		SystemEventLogIF logged = await(() -> log.getLocalEvent(job));
		assertNull(gui.getEvent(job));
		assertEquals(EventsDescriptionGenerator.getCode(ACLEventTypeIF.ACL_MIGRATION_COMPLETED), logged.getEventCode());
		assertEquals("t7share", logged.getTargetEntity());

		log.deleteSystemEventLogsHA(new SystemEventLogIF[] { logged });
		// After deletion the event is no longer found under its job id.
		assertNull(log.getEvent(job));

		// the older notification service: a progress event, then its failure, shown and logged under one job id
		NotificationService notifications = TestServer.bean(NotificationService.class);
		String task = UUID.randomUUID().toString();
		// The task id serves as the job id. The event appears keyed by it under inProgressEvents.
		notifications.notifyStartProgressEvent("t7 copy running", "t7share", "t7copy", task, NotificationImportance.LOW, true);
		assertTrue(notifications.getNotificationEvents().get("inProgressEvents").containsKey(task));
		// Completing with the failure flag moves the key to completedEvents. The log entry for the
		// task is written in state FAILED.
		notifications.notifyCompleteEvent("t7 copy", "t7 copy failed", task, "t7copy", false, true, NotificationImportance.HIGH);
		assertFalse(notifications.getNotificationEvents().get("inProgressEvents").containsKey(task));
		assertTrue(notifications.getNotificationEvents().get("completedEvents").containsKey(task));
		SystemEventLogIF failed = log.getLocalEvent(task);
		assertEquals(EventStateIF.FAILED.getStateName(), failed.getState());
		assertEquals("t7share", failed.getTargetEntity());
		log.deleteSystemEventLogsHA(new SystemEventLogIF[] { failed });
	}

	@Test
	public void dailyCountsOfTheEventLogForAnEventCode() throws Exception {
		SystemLogDisplayService log = TestServer.bean(SystemLogDisplayService.class);
		String job = UUID.randomUUID().toString();
		send(ACLEventTypeIF.ACL_MIGRATION_COMPLETED, job);
		SystemEventLogIF logged = await(() -> log.getLocalEvent(job));
		try {
			EventsQueryFiltersData filters = new EventsQueryFiltersData();
			filters.setEventCode(logged.getEventCode());
			// Sums the counts of every entry in the count map for the event code. The direct SQL
			// count uses LIKE with % on both sides, so it counts rows whose code contains this one
			// anywhere.
			long counted = TestServer.bean(JdbcSystemEventLogDaoIF.class).getCountMap(filters).values().stream().mapToLong(Long::longValue).sum();
			assertEquals(TestServer.db().queryForObject("select count(*) from system_event_log_if where event_code like ?", Long.class,
					"%" + logged.getEventCode() + "%").longValue(), counted);
		} finally {
			log.deleteSystemEventLogsHA(new SystemEventLogIF[] { logged });
		}
	}

	@Test
	public void latestIoValuesMergeWhileOneControllerHasNone() throws Exception {
		// Only the peer controller has values; the local side is passed as null. The merge must
		// still yield the peer's read latency of 2.0.
		HashMap<AnalyticsKey, Double> peer = new HashMap<>();
		peer.put(new AnalyticsKey(IOPatternMonitorCollector.DS_READ_LATENCY), 2.0);
		peer.put(new AnalyticsKey(IOPatternMonitorCollector.DS_READ_OPS), 10.0);
		HashMap<AnalyticsKey, Double> merged = TestServer.bean(DataCollectorManager.class)
				.getRRDCollectorInstance("zebi-iopattern-monitor").mergeLatestValuesOfBothControllers(null, peer);
		assertEquals(Double.valueOf(2.0), merged.get(new AnalyticsKey(IOPatternMonitorCollector.DS_READ_LATENCY)));
	}

	@Test
	public void progressUpdateOfTheOlderNotificationServiceIsWrittenToTheEventLog() throws Exception {
		SystemLogDisplayService log = TestServer.bean(SystemLogDisplayService.class);
		NotificationService notifications = TestServer.bean(NotificationService.class);
		String task = UUID.randomUUID().toString();
		notifications.notifyStartProgressEvent("t7 copy running", "t7share", "t7copy", task, NotificationImportance.LOW, true);
		notifications.notifyProgressEvent("t7 copy half done", task, true);
		// The progress update replaces the log message of the task's entry, so the entry now reads
		// "t7 copy half done".
		assertEquals("t7 copy half done", log.getLocalEvent(task).getLogMessage());
		notifications.notifyCompleteEvent("t7 copy", "t7 copy done", task, "t7copy", true, true, NotificationImportance.LOW);
		// Completion rewrites the entry, so it is looked up again for deletion.
		log.deleteSystemEventLogsHA(new SystemEventLogIF[] { log.getLocalEvent(task) });
	}

	/** An exception for an event code makes its log entry need acknowledgement until deleted; one that cannot be stored and bad deletion schedules are refused. */
	@Test
	public void notificationExceptionsAndDeletionSchedule() throws Exception {
		NotificationConfigurationService config = TestServer.bean(NotificationConfigurationService.class);
		SystemLogDisplayService log = TestServer.bean(SystemLogDisplayService.class);
		String code = EventsDescriptionGenerator.getCode(ACLEventTypeIF.ACL_MIGRATION_COMPLETED);

		// An exception for one event code, with email and call home off, acknowledgement needed
		// and "No Limits" occurrence policies.
		NotificationConfigurationDto exception = new NotificationConfigurationDto();
		exception.setEventCode(code);
		exception.setEnableEmail(false);
		exception.setEnableCallHome(false);
		exception.setNeedAcknowledgement(true);
		exception.setEmailOccurrencePolicy("No Limits");
		exception.setCallHomeOccurrencePolicy("No Limits");
		config.updateNotificationConfiguration(new NotificationConfigurationDto[] { exception });
		try {
			assertTrue(config.getConfigurationException(code).getNeedAcknowledgement());
			String job = UUID.randomUUID().toString();
			send(ACLEventTypeIF.ACL_MIGRATION_COMPLETED, job);
			SystemEventLogIF logged = await(() -> log.getLocalEvent(job));
			// Because acknowledgement is required, the logged event is not marked as viewed.
			assertFalse(logged.isEventViewed());
			log.deleteSystemEventLogsHA(new SystemEventLogIF[] { logged });
		} finally {
			// Removing the exception in finally restores the default handling for this code, even
			// when the checks fail.
			config.deleteExceptionsConfigurations(Collections.singletonList(code));
		}
		assertNull(config.getConfigurationException(code));

		// an exception the table cannot hold (no occurrence policies) is reported as failed, not as saved
		exception.setEmailOccurrencePolicy(null);
		exception.setCallHomeOccurrencePolicy(null);
		try {
			config.updateNotificationConfiguration(new NotificationConfigurationDto[] { exception });
			fail("exception without occurrence policies reported as saved");
		} catch (ZebiException expected) {
		}
		assertNull(config.getConfigurationException(code));

		// The current schedule is kept and restored at the end.
		NotificationDeletionPolicyDto before = config.getNotificationsDeletionSchedule();
		NotificationDeletionPolicyDto policy = new NotificationDeletionPolicyDto();
		policy.setNotificationPriority("Low");
		policy.setDeleteNotifications(true);
		// Schedule value 9 with constraint 3 is refused, while value 1 with the same constraint
		// passes further down.
		policy.setAlertScheduleValue(9);
		policy.setAlertScheduleConstraint(3);
		try {
			config.setNotificationsDeletionSchedule(policy);
			fail("unknown schedule accepted");
		} catch (ZebiException expected) {
		}
		policy.setAlertScheduleValue(1);
		// With the value now valid, only the unknown priority name causes the refusal.
		policy.setNotificationPriority("nonsense");
		try {
			config.setNotificationsDeletionSchedule(policy);
			fail("unknown priority accepted");
		} catch (ZebiException expected) {
		}
		policy.setNotificationPriority(before.getNotificationPriority());
		// With the earlier priority restored, value 1 and constraint 3 are accepted and read back
		// unchanged.
		config.setNotificationsDeletionSchedule(policy);
		try {
			NotificationDeletionPolicyDto read = config.getNotificationsDeletionSchedule();
			assertEquals(Integer.valueOf(1), read.getAlertScheduleValue());
			assertEquals(Integer.valueOf(3), read.getAlertScheduleConstraint());
		} finally {
			config.setNotificationsDeletionSchedule(before);
		}
	}

	/** Profiles the table cannot hold (no priorities or occurrence policies) are each reported as failed, not as saved. */
	@Test
	public void notificationProfilesThatCannotBeStoredAreRefused() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		// Two profiles that lack priorities and occurrence policies are refused together. The
		// answer is 400 and names both, as [Custom, Default].
		String[] r = TestServer.post("/notificationConfigurationService/updateNotificationConfiguration",
				"[[{\"profileName\":\"Custom\",\"enableEmail\":false,\"enableCallHome\":false},"
						+ "{\"profileName\":\"Default\",\"enableEmail\":false,\"enableCallHome\":false}]]", cookie);
		assertEquals(r[1], "400", r[0]);
		assertTrue(r[1], r[1].contains("[Custom, Default]"));
	}

	/** Resetting the configurations while the Custom profile is in use keeps it the one active profile. */
	@Test
	public void resetOfNotificationConfigurationsKeepsTheActiveProfile() throws Exception {
		NotificationConfigurationService config = TestServer.bean(NotificationConfigurationService.class);
		// Holds the profiles as they were, for the restore in finally.
		Map<String, NotificationConfigurationDto> before = config.getProfileConfigurations();
		Map<String, NotificationConfigurationDto> profiles = config.getProfileConfigurations();
		profiles.get("Custom").setProfileEnabled(true);
		profiles.get("Default").setProfileEnabled(false);
		// Custom is enabled and Default disabled in one update, so the reset below starts with
		// Custom active.
		config.updateNotificationConfiguration(new NotificationConfigurationDto[] { profiles.get("Custom"), profiles.get("Default") });
		try {
			String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			// After the reset over the API, Custom must still be the active profile and Default
			// still disabled.
			String[] r = TestServer.post("/notificationConfigurationService/resetAllConfigurations", "[]", cookie);
			assertEquals(r[1], "200", r[0]);
			assertNotNull("no active profile after reset", config.getActiveProfileConfiguration());
			assertEquals("Custom", config.getActiveProfileConfiguration().getProfileName());
			assertFalse(config.getProfileConfigurations().get("Default").getProfileEnabled());
		} finally {
			config.updateNotificationConfiguration(new NotificationConfigurationDto[] { before.get("Custom"), before.get("Default") });
		}
	}

	/** Analytics tabs belong to the logged-in user; a tab id of nobody's is ignored. */
	@Test
	public void analyticsTabsOfTheUser() throws Exception {
		ZebiAnalyticService analytics = TestServer.bean(ZebiAnalyticService.class);
		AnalyticsTab tab = new AnalyticsTab();
		tab.setName("t7tab");
		tab.setUserName("someoneelse");
		tab.setDurationSeconds(600);
		tab.setGraphStates(new HashMap<>());
		// The user name set on the tab is replaced by the logged-in user, admin. The call returns
		// the new tab's id, which the tab helper uses for lookups.
		long id = analytics.createAnalyticsTab(tab);
		AnalyticsTab saved = tab(analytics.getAnalyticsTabs(), id);
		assertEquals("admin", saved.getUserName());

		saved.setName("t7tab2");
		analytics.saveAnalyticsTab(saved);
		assertEquals("t7tab2", tab(analytics.getAnalyticsTabs(), id).getName());

		// Id -1 belongs to no tab, and deleting it returns without error.
		analytics.deleteAnalyticsTab(-1);
		analytics.deleteAnalyticsTab(id);
		assertFalse(analytics.getAnalyticsTabs().stream().anyMatch(t -> t.getId() == id));
	}

	@Test
	public void analyticsTabWithoutGraphStatesIsCreated() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		// The request leaves out graphStates. The answer body is the new id as a plain number,
		// which is trimmed and parsed for the cleanup.
		String[] r = TestServer.post("/zebiAnalyticService/createAnalyticsTab", "[{\"name\":\"t7bare\",\"durationSeconds\":600}]", cookie);
		assertEquals(r[1], "200", r[0]);
		TestServer.bean(ZebiAnalyticService.class).deleteAnalyticsTab(Long.parseLong(r[1].trim()));
	}

	/**
	 * Maintenance mode is stored and switched back; the CPU widget answers with what the CPU collector gathered,
	 * and the system widget with this host's CPUs and memory.
	 */
	@Test
	public void maintenanceModeAndLiveSystemData() throws Exception {
		DashboardService dashboard = TestServer.bean(DashboardService.class);
		// Switched off again in finally, so later tests do not run in maintenance mode.
		dashboard.setMaintenanceMode(true);
		try {
			assertTrue(dashboard.isMaintenanceModeEnabled());
			assertNotNull(dashboard.getMaintenanceModeSetTime());
		} finally {
			dashboard.setMaintenanceMode(false);
		}
		assertFalse(dashboard.isMaintenanceModeEnabled());
		// Waits until the CPU collector has gathered data; null means not yet. The first timestamp
		// must then be positive.
		GenericAnalyticsResult cpu = await(() -> {
			GenericAnalyticsResult r = dashboard.getCPUAndCacheHitsLiveData().get(SystemAnalyticsType.CPU);
			return r.getData().isEmpty() ? null : r;
		});
		assertTrue(cpu.getTimestamps()[0] > 0);

		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String[] r = TestServer.post("/dashboardService/fetchLatestDataForWidget", "[\"SYSTEM_INFO_WIDGET\"]", cookie);
		// Counts the per-CPU lines of /proc/stat; the pattern skips the total line "cpu ". With
		// lines cpu0 to cpu3 the count is 4, and the widget must show "(4 virtual CPUs)". The
		// memory info must start with a digit from 1 to 9.
		long cpus = Files.readAllLines(Paths.get("/proc/stat")).stream().filter(l -> l.matches("cpu\\d+ .*")).count();
		assertTrue(r[1], r[1].contains("(" + cpus + " virtual CPUs)") && r[1].matches(".*\"memoryInfo\":\"[1-9].*"));
	}

	/** The disk I/O graph and the performance graph of a pool for all protocols answer, as the dashboard asks for them. */
	@Test
	public void diskIostatAndAllProtocolsAnalytics() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String[] disk = TestServer.post("/zebiAnalyticService/getSystemAnalytics",
				"[{\"systemAnalyticsType\":\"DISK_IOSTAT\",\"timeRangeType\":\"LATEST_DATA\"}]", cookie);
		assertEquals(disk[1], "200", disk[0]);
		// The first timestamp of the latest disk I/O data must begin with the digit 1.
		assertTrue(disk[1], disk[1].contains("\"timestamps\":[1"));
		// The pool exists only for the all-protocols graph and is destroyed in finally.
		TestServer.createPool("t7perf");
		try {
			String[] all = TestServer.post("/dashboardService/getLiveDataForPerformanceGraph", "[\"t7perf\",\"ALL\"]", cookie);
			assertEquals(all[1], "200", all[0]);
			assertTrue(all[1], all[1].contains("\"t7perf\""));
		} finally {
			TestServer.destroyPool("t7perf");
		}
	}

	/** Destroying a pool first writes what the collectors gathered for the other pools to their RRD files. */
	@Test
	public void poolStopWritesTheGatheredAnalytics() throws Exception {
		TestServer.createPool("t7stop");
		// Waits until CPU data has been gathered, so there is something to write when the pool
		// stops.
		await(() -> TestServer.bean(DashboardService.class).getCPUAndCacheHitsLiveData().get(SystemAnalyticsType.CPU).getData().isEmpty() ? null : true);
		// an earlier case's pool stop keeps the writes off for 30 s
		Thread.sleep(31000);
		// Seconds, matching the RRD last-update times read below.
		long stop = System.currentTimeMillis() / 1000;
		TestServer.destroyPool("t7stop");
		long last = 0;
		// A missing folder gives null and is treated as empty. last then stays 0 and the assertion
		// fails.
		File[] files = new File("/ZebiSystem/rrdFileStore/" + CPUMonitorCollector.ID).listFiles();
		for (File f : files == null ? new File[0] : files) {
			// Opened read-only and closed at once. Only the newest last-update time over all files
			// is kept.
			RrdDb rrd = new RrdDb(f.getPath(), true);
			last = Math.max(last, rrd.getLastUpdateTime());
			rrd.close();
		}
		// The write must be at most 15 s before the stop; for example, a stop at 1000 needs last ≥
		// 985.
		assertTrue(last + " < " + stop, last >= stop - 15);
	}

	/** The network graph has this host's links beside the total, and the cache graph its hit ratios. */
	@Test
	public void networkAndCacheHitsAnalytics() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String network = "", cache = "";
		// Sleeps first, then polls both graphs up to 60 times, 2 s apart. It stops once the
		// network answer has a /I/ link key and the cache answer a Cache_Reads key.
		for (int i = 0; i < 60 && !(network.contains("/I/") && cache.contains("/Cache_Reads\"")); i++) {
			Thread.sleep(2000);
			network = TestServer.post("/zebiAnalyticService/getSystemAnalytics", "[{\"systemAnalyticsType\":\"NETWORK\",\"timeRangeType\":\"LATEST_DATA\"}]", cookie)[1];
			cache = TestServer.post("/zebiAnalyticService/getSystemAnalytics", "[{\"systemAnalyticsType\":\"CACHE_HITS\",\"timeRangeType\":\"LATEST_DATA\"}]", cookie)[1];
		}
		// A key ending in /I/<link>/Receive_Mbps must hold an array that starts with a number.
		assertTrue(network, network.matches(".*/I/[^/\"]+/Receive_Mbps\":\\[[0-9.]+].*"));
		assertTrue(cache, cache.matches(".*/Cache_Reads\":\\[[0-9.]+].*"));
	}

	private static AnalyticsTab tab(List<AnalyticsTab> tabs, long id) {
		// Returns the first tab with the id, or throws AssertionError when there is none.
		return tabs.stream().filter(t -> t.getId() == id).findFirst().orElseThrow(AssertionError::new);
	}

	/**
	 * Sends an ACL migration event of the given type for the job, with target entity t7share and
	 * path /t7. The params fill the <dataset_info> and <progress_message> placeholders.
	 */
	private static void send(ACLEventTypeIF type, String job) throws Exception {
		HashMap<String, String> params = new HashMap<>();
		params.put("<dataset_info>", "t7share");
		params.put("<progress_message>", "t7");
		TestServer.bean(EventCreatorIF.class).createAndSendEvent(ACLEventIF.class, type,
				new EventGeneralData(job, "t7share", "intelli-flash", params), new ACLEventData(null, "/t7"));
	}

	/**
	 * Calls c up to 300 times, 100 ms apart (about 30 s), and returns the first non-null result.
	 * An exception from c ends the wait at once.
	 */
	private static <T> T await(Callable<T> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = c.call();
			if (t != null) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not there after 30 s");
	}
}
