package com.selsario.skywalk.snapshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_2;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_5;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.SnapshotCleanerService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.UserGroupQuota;

/** Snapshots, snapshot schedules and retention, dataset deletion and recycle bin, user/group quotas. */
public class SnapshotJobsTest {

	private static final String POOL = "t4snap";
	private static final String PROJECT = POOL + "/Local/t4proj";

	@BeforeClass
	public static void createPoolAndProject() throws Exception {
		TestServer.context();
		TestServer.login("admin", "admin");
		TestServer.createPool(POOL);
		TestServer.createProject(POOL, "t4proj");
	}

	@AfterClass
	public static void removePool() throws Exception {
		TestServer.destroyPool(POOL);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(200);
		}
		fail("timed out waiting for " + what);
	}

	private static boolean exists(String path) throws Exception {
		return TestServer.bean(LibZFS.class).exists(path);
	}

	/** A thin 64 MiB iSCSI volume (a LUN) of the project. */
	private static void createVolume(String name) throws Exception {
		IPublicAPI_V1_0.Volume_V1_0 v = new IPublicAPI_V1_0.Volume_V1_0();
		v.poolName = POOL;
		v.projectName = "t4proj";
		v.name = name;
		v.protocol = "iSCSI";
		v.thinProvision = true;
		v.volSize = 64L << 20;
		assertEquals(0, v1().createVolume(v, false));
	}

	private static IPublicAPI_V1_2 v1() throws Exception {
		return (IPublicAPI_V1_2) TestServer.context().getBean("publicAPI_V1");
	}

	private static IPublicAPI_V2_5 v25() throws Exception {
		return (IPublicAPI_V2_5) TestServer.context().getBean("publicAPI_V2_5");
	}

	private static List<String> snapshotNames(Project project) throws Exception {
		List<String> names = new ArrayList<>();
		for (Snapshot s : TestServer.bean(SnapshotService.class).getSnapshotListForProject(project)) {
			names.add(s.getSnapshotName());
		}
		return names;
	}

	/** Manual project snapshot (recursive), the same name refused, rollback drops later snapshots, promote without clones, delete. */
	@Test
	public void manualSnapshotRollbackPromoteDelete() throws Exception {
		TestServer.login("admin", "admin");
		SnapshotService snaps = TestServer.bean(SnapshotService.class);
		ProjectService projects = TestServer.bean(ProjectService.class);
		assertEquals(0, v1().createShare(POOL, "t4proj", "t4share", new IPublicAPI_V1_2.SharePermissions[0]));
		String share = PROJECT + "/t4share";

		final Project project = projects.getProject(PROJECT);
		project.setManualSnapshotName("s1");
		snaps.createManualSnapshotForProject(project, "Off");
		waitFor("snapshot s1", () -> exists(PROJECT + "@Manual-P-s1") && exists(share + "@Manual-P-s1"));
		assertTrue(snapshotNames(project).toString(), snapshotNames(project).contains("Manual-P-s1"));
		try {
			snaps.createManualSnapshotForProject(project, "Off");
			fail("a second snapshot of the same name must be refused");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
		}

		// a later snapshot is dropped by the rollback to s1
		project.setManualSnapshotName("s2");
		for (int i = 0;; i++, Thread.sleep(200)) { // as the UI's "try again later": s1's worker clears its mark after s1 appears
			try {
				snaps.createManualSnapshotForProject(project, "Off");
				break;
			} catch (ZebiException e) {
				assertTrue(e.getMessage(), i < 50 && e.getMessage().contains("already in progress"));
			}
		}
		waitFor("snapshot s2", () -> exists(PROJECT + "@Manual-P-s2"));
		snaps.rollbackToProjectSnapshot(project, "Manual-P-s1");
		waitFor("rollback", () -> !exists(PROJECT + "@Manual-P-s2"));
		assertTrue(exists(PROJECT + "@Manual-P-s1"));

		// no snapshot of this share has a clone: promotion finds nothing to promote
		assertEquals(null, snaps.promoteCloneFromLatestSnapshot(share));

		List<Snapshot> toDelete = new ArrayList<>();
		for (Snapshot s : snaps.getSnapshotListForProject(project)) {
			if ("Manual-P-s1".equals(s.getSnapshotName())) {
				toDelete.add(s);
			}
		}
		assertEquals(1, toDelete.size());
		snaps.deleteProjectSnapshots(toDelete.toArray(new Snapshot[0]), project);
		waitFor("delete", () -> !exists(PROJECT + "@Manual-P-s1"));
	}

	/** A share snapshot and a volume snapshot cloned over the JSON API (misc.pl cloneDataset, through the shared zfs state), each clone promoted. */
	@Test
	public void cloneAndPromote() throws Exception {
		TestServer.login("admin", "admin");
		assertEquals(0, v1().createShare(POOL, "t4proj", "t4cshare", new IPublicAPI_V1_2.SharePermissions[0]));
		createVolume("t4cvol");
		TestServer.bean(SnapshotService.class).createFastSnapshotByPath(PROJECT + "/t4cshare", "c1");
		TestServer.bean(SnapshotService.class).createFastSnapshotByPath(PROJECT + "/t4cvol", "c1");
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		for (String name : new String[] { "t4cshare", "t4cvol" }) {
			String[] r = TestServer.post("/v1/cloneSnapshot", "[\"" + PROJECT + "/" + name + "@c1\",\"" + name
					+ "-clone\",false,false,true]", cookie);
			assertEquals(r[1], "200", r[0]);
			// promoted: the clone owns the snapshot now and the source is the clone's dependent
			assertTrue(exists(PROJECT + "/" + name + "-clone@c1"));
			ZFSObject source = TestServer.bean(LibZFS.class).open(PROJECT + "/" + name);
			assertEquals(PROJECT + "/" + name + "-clone@c1", source.getZfsProperty(org.jvnet.solaris.libzfs.jna.zfs_prop_t.ZFS_PROP_ORIGIN));
			source.dispose();
		}
		// promoted back from the clone's latest snapshot that has a clone: the share owns c1 again
		String[] r = TestServer.post("/snapshotService/promoteCloneFromLatestSnapshot", "[\"" + PROJECT + "/t4cshare-clone\"]", cookie);
		assertEquals(r[1], "\"" + PROJECT + "/t4cshare\"", r[1]);
		assertTrue(exists(PROJECT + "/t4cshare@c1"));
		// the volumes and their LUs go again (the source first: it is the promoted clone's dependent)
		v1().deleteDataset(PROJECT + "/t4cvol", true, true);
		v1().deleteDataset(PROJECT + "/t4cvol-clone", true, true);
	}

	private static IPublicAPI_V2_1.SnapshotSchedule_V2_1 dailySchedule(String path) {
		IPublicAPI_V2_1.SnapshotSchedule_V2_1 sch = new IPublicAPI_V2_1.SnapshotSchedule_V2_1();
		sch.datasetPath = path;
		sch.scheduleIntervalType = "Day";
		sch.repeatInterval = 1;
		sch.retentionPeriod = 1;
		sch.startTime = "00:00";
		sch.startDate = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		return sch;
	}

	private static int count(String sql, Object... args) throws Exception {
		return TestServer.poolDb(POOL).queryForObject(sql, Integer.class, args);
	}

	private static List<String> autoSnapshots(String path, String prefix) throws Exception {
		List<String> names = new ArrayList<>();
		ZFSObject o = TestServer.bean(LibZFS.class).open(path);
		for (ZFSSnapshot snap : o.snapshots()) {
			if (snap.getName().startsWith(path + "@" + prefix)) {
				names.add(snap.getName());
			}
			snap.dispose();
		}
		o.dispose();
		return names;
	}

	/**
	 * A daily project schedule lands in the pool DB (snapshot_settings + scheduler row of worker "Snap"),
	 * the "Snap" worker run as TaskScheduler2 runs it snapshots the project's share, and the cleaner keeps only
	 * the schedule's maximum number of auto snapshots (7 for daily, retention 1 week), deleting the oldest.
	 */
	@Test
	public void scheduleSnapWorkerAndRetention() throws Exception {
		TestServer.login("admin", "admin");
		assertEquals(0, v1().createShare(POOL, "t4proj", "t4sched", new IPublicAPI_V1_2.SharePermissions[0]));
		final String share = PROJECT + "/t4sched";
		long id = v25().createSnapshotSchedule(dailySchedule(PROJECT));
		assertTrue(id > 0);
		List<IPublicAPI_V2_1.SnapshotSchedule_V2_1> listed = v25().getSnapshotSchedule(PROJECT);
		assertEquals(1, listed.size());
		assertEquals(id, listed.get(0).scheduleId);
		assertEquals(1, count("select count(*) from scheduler where worker_type = ? and trim(token) = ?", "Snap", String.valueOf(id)));
		try {
			v25().createSnapshotSchedule(dailySchedule(PROJECT + "/nosuchshare"));
			fail("a schedule on a missing dataset must be refused");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
		}
		IPublicAPI_V2_1.SnapshotSchedule_V2_1 noRetention = dailySchedule(PROJECT);
		noRetention.retentionPeriod = 0;
		try {
			v25().createSnapshotSchedule(noRetention);
			fail("a schedule without retention must be refused");
		} catch (javax.validation.ConstraintViolationException e) {
			assertTrue(e.getConstraintViolations().toString(), e.getConstraintViolations().toString().contains("retention"));
		}
		assertEquals(1, v25().getSnapshotSchedule(PROJECT).size());

		SnapshotSchedule ss = TestServer.bean(SnapshotService.class)
				.fetchSnapshotSchedulesForProject(TestServer.bean(ProjectService.class).getProject(PROJECT)).get(0);
		assertEquals(7, ss.getMaxNumberOfSnapshots());
		final String prefix = "Auto-" + ss.getFullSnapshotSuffix() + "-";
		ZFSObject shareObj = TestServer.bean(LibZFS.class).open(share);
		for (int i = 0; i < 8; i++) {
			shareObj.createSnapshot(prefix + "010120-00:0" + i, false).dispose();
		}
		shareObj.dispose();
		// the project's volume too
		createVolume("t4svol");
		ISchedulerInterface snapWorker = TestServer.context().getBean("snapshotSchedulerService", ISchedulerInterface.class);
		snapWorker.run(String.valueOf(id), POOL);
		waitFor("scheduled snapshot", () -> autoSnapshots(share, prefix).size() == 9);
		waitFor("scheduled snapshot of the volume", () -> autoSnapshots(PROJECT + "/t4svol", prefix).size() == 1);

		TestServer.bean(SnapshotCleanerService.class).processDeleteForSnapshotSchedule(ss, false);
		List<String> left = autoSnapshots(share, prefix);
		assertEquals(left.toString(), 7, left.size());
		assertFalse(left.contains(share + "@" + prefix + "010120-00:00"));
		assertFalse(left.contains(share + "@" + prefix + "010120-00:01"));
		assertTrue(left.contains(share + "@" + prefix + "010120-00:07"));
	}

	/**
	 * A share put on the delete list is destroyed by the DeleteService worker, its schedules and its
	 * zfs_delete_list row go, a share of its name is made again; the recycle bin setting is kept in the system DB.
	 */
	@Test
	public void deleteListAndRecycleBin() throws Exception {
		TestServer.login("admin", "admin");
		assertEquals(0, v1().createShare(POOL, "t4proj", "t4del", new IPublicAPI_V1_2.SharePermissions[0]));
		final String share = PROJECT + "/t4del";
		long id = v25().createSnapshotSchedule(dailySchedule(share));
		DeleteService deletes = TestServer.bean(DeleteService.class);
		assertEquals(share + "_delete", deletes.addToDeleteList(share, POOL));
		waitFor("destroy", () -> !exists(share) && count("select count(*) from zfs_delete_list") == 0
				&& !deletes.isMarkedForDelete(share));
		assertEquals(0, count("select count(*) from snapshot_settings where path = ?", share));
		assertEquals(0, count("select count(*) from scheduler where trim(token) = ? and worker_type = ?", String.valueOf(id), "Snap"));
		// its mount folder went with it: a share of the same name is made again
		assertEquals(0, v1().createShare(POOL, "t4proj", "t4del", new IPublicAPI_V1_2.SharePermissions[0]));
		assertTrue(exists(share));

		deletes.enableRecycleBin(true);
		assertTrue(deletes.isRecycleBinEnabled());
		deletes.enableRecycleBin(null); // leaves the setting as it is
		assertTrue(deletes.isRecycleBinEnabled());
		deletes.enableRecycleBin(false);
		assertFalse(deletes.isRecycleBinEnabled());
	}

	/**
	 * A user and a group quota set on a share over the JSON API (/v2, libzfs) read back through
	 * usermgmt.pl (the dataset's quotas in the shared zfs state), the user quota removed; a project path and an
	 * unknown unit are refused.
	 */
	@Test
	public void userAndGroupQuotas() throws Exception {
		TestServer.login("admin", "admin");
		assertEquals(0, v1().createShare(POOL, "t4proj", "t4quota", new IPublicAPI_V1_2.SharePermissions[0]));
		String share = PROJECT + "/t4quota";
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		assertEquals("200", TestServer.post("/v2/setUserGroupQuota", "[\"" + share
				+ "\",{\"name\":\"root\",\"quota\":2,\"quotaMetric\":\"GB\",\"quotaType\":\"user\"}]", cookie)[0]);
		assertEquals("200", TestServer.post("/v2/setUserGroupQuota", "[\"" + share
				+ "\",{\"name\":\"daemon\",\"quota\":3,\"quotaMetric\":\"GB\",\"quotaType\":\"group\"}]", cookie)[0]);
		String[] list = TestServer.post("/v2/getUserAndGroupQuotaList", "[\"" + share + "\"]", cookie);
		assertEquals(list[1], "200", list[0]);
		assertTrue(list[1], list[1].matches("(?s).*\"name\":\"root\",\"quota\":2\\.0,\"quotaMetric\":\"GiB\",\"quotaType\":\"user\".*"));
		assertTrue(list[1], list[1].matches("(?s).*\"name\":\"daemon\",\"quota\":3\\.0,\"quotaMetric\":\"GiB\",\"quotaType\":\"group\".*"));
		assertEquals("200", TestServer.post("/v2/removeUserQuota", "[\"" + share + "\",\"root\"]", cookie)[0]);
		list = TestServer.post("/v2/getUserAndGroupQuotaList", "[\"" + share + "\"]", cookie);
		assertFalse(list[1], list[1].contains("\"root\""));
		assertTrue(list[1], list[1].contains("\"daemon\""));

		IPublicAPI_V2_5 api = v25();
		IPublicAPI_V2_5.UserGroupQuota_V2_5 q = new IPublicAPI_V2_5.UserGroupQuota_V2_5();
		q.name = "daemon";
		q.quota = 2;
		q.quotaMetric = "GB";
		q.quotaType = UserGroupQuota.Type.group;
		try {
			api.setUserGroupQuota(PROJECT, q);
			fail("a project path is not a share");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not valid for Share"));
		}
		q.quotaMetric = "parsecs";
		try {
			api.setUserGroupQuota(share, q);
			fail("an unknown unit must be refused");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to set group quota"));
		}
	}

	/**
	 * An hourly schedule runs at the start of its window and every interval up to its end (08:00, 10:00 ...
	 * 18:00: six runs a day), so with a retention of one day it keeps six auto snapshots.
	 */
	@Test
	public void hourlyScheduleKeepsEveryRunOfItsWindow() throws Exception {
		TestServer.login("admin", "admin");
		IPublicAPI_V2_1.SnapshotSchedule_V2_1 hourly = dailySchedule(PROJECT);
		hourly.scheduleIntervalType = "Hour";
		hourly.repeatInterval = 2;
		hourly.startTime = "08:00";
		hourly.endTime = "18:00";
		long id = v25().createSnapshotSchedule(hourly);
		try {
			assertEquals(6, count("select max_num_snapshots from snapshot_settings where id = ?", id));
		} finally {
			v25().deleteSnapshotSchedule(PROJECT, id);
		}
	}
}
