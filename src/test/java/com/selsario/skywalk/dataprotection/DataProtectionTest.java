/*
 * Runs data protection jobs of the live server against one pool, one project and one thin iSCSI
 * volume that the class creates once before its tests and destroys after them. Tests log in as
 * admin on the test thread and call service beans directly, or post JSON argument arrays over HTTP
 * with a session cookie taken once at setup. Results are checked through return values, rows read
 * from the system database through pg, ZFS and STMF queries, and the files the command server
 * keeps in its state folder. Several tests use the shared volume at VOLUME_PATH, so they need the
 * setup to have succeeded.
 */
package com.selsario.skywalk.dataprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jvnet.solaris.libzfs.LibZFS;
import org.springframework.jdbc.core.JdbcTemplate;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.extServers.windows.service.DataProtectionAgent;
import com.selsario.skywalk.extServers.windows.service.WindowsAccessService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ndmp.dto.NDMPConfig;
import com.selsario.skywalk.ndmp.service.NDMPService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.service.CopyService;
import com.selsario.skywalk.replication.service.CopyUIService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.s3.dao.S3TargetDao;
import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.dto.S3BackupHistory;
import com.selsario.skywalk.s3.dto.S3Target;
import com.selsario.skywalk.s3.service.S3BackupService;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.security.util.StringEncryptor;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.sra.service.SRAConfigService;
import com.selsario.skywalk.syncreplication.dto.SyncRepPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.veeam.adapter.IVeeamExportAdapter;
import com.selsario.solaris.lib.stmf.LibStmf;

/** Data protection jobs on a pool and project of their own. */
public class DataProtectionTest {

	static final String POOL = "t5pool";
	static final String PROJECT = "t5proj";
	static final String VOLUME = "t5vol";
	/**
	 * Dataset path of the shared volume, here t5pool/Local/t5proj/t5vol; snapshots are addressed
	 * as this path, an at sign and the snapshot name.
	 */
	static final String VOLUME_PATH = POOL + "/Local/" + PROJECT + "/" + VOLUME;

	/**
	 * Template on the system database, set once in setup; tests check stored rows through it.
	 */
	static JdbcTemplate pg;
	/**
	 * Only the name=value part of the Set-Cookie header of an admin web login; every HTTP post
	 * sends it, and it is null if the login set no cookie.
	 */
	static String cookie;

	@BeforeClass
	public static void createPoolProjectAndVolume() throws Exception {
		// The first call into TestServer starts the server, so this also brings up Jetty, the
		// database and the command server.
		pg = TestServer.db();
		// Logs in as admin, takes the first free disk from the end of the disk list and waits up
		// to ten seconds for the pool to be cached.
		TestServer.createPool(POOL);
		createProject(POOL, PROJECT);
		IPublicAPI_V1_0.Volume_V1_0 v = new IPublicAPI_V1_0.Volume_V1_0();
		v.poolName = POOL;
		v.projectName = PROJECT;
		v.name = VOLUME;
		// 1L << 30 is 1073741824 bytes (1 GiB); as thin provisioned it reserves no pool space up
		// front.
		v.volSize = 1L << 30;
		v.thinProvision = true;
		v.protocol = "iSCSI";
		// The public API bean checks permissions against the thread's security context, so the
		// admin login must come right before the call.
		TestServer.login("admin", "admin");
		((IPublicAPI_V1_0) TestServer.context().getBean("publicAPI_V1")).createVolume(v, true);
		// Index 2 of the post result is the cookie, as TestServer.post returns it.
		cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
	}

	@AfterClass
	public static void removePool() throws Exception {
		// Destroys the pool as admin and deletes its /t5pool folder, even when the destroy call
		// fails.
		TestServer.destroyPool(POOL);
	}

	/**
	 * Shared by the setup and by the sync replication test, which needs a second, empty project.
	 */
	static void createProject(String pool, String project) throws Exception {
		TestServer.login("admin", "admin");
		IPublicAPI_V2_1.Project_V2_1 p = new IPublicAPI_V2_1.Project_V2_1();
		p.poolName = pool;
		p.projectName = project;
		p.quotaEnabled = false;
		// The bean named publicAPI_V2_5 is used through the V2_1 interface; a return value of 0 is
		// taken as success.
		assertEquals(0, ((IPublicAPI_V2_1) TestServer.context().getBean("publicAPI_V2_5")).createProject(p));
	}

	/** An S3 target of the bucket t5bucket at the given endpoint, stored as the target page stores it. */
	static S3Target insertS3Target(String name, String endpoint) throws Exception {
		S3Target target = new S3Target();
		// A fresh GUID per call, so each inserted target is a new row.
		target.setGuid(UUID.randomUUID().toString());
		target.setName(name);
		target.setBucketName("t5bucket");
		target.setPrimaryEndpoints(Arrays.asList(endpoint));
		target.setSecondaryEndpoints(new ArrayList<>());
		target.setTargetType(S3Target.TargetType.GENERIC);
		target.setRegion("us-east-1");
		target.setAccessKey("t5access");
		target.setSecretKey("t5secret");
		TestServer.bean(S3TargetDao.class).insert(target);
		return target;
	}

	/**
	 * Passes only if the call throws a RuntimeException whose message contains text. fail throws
	 * an AssertionError, which this catch does not take, so a call that succeeds fails the test.
	 * With a code given, the exception must be a ZebiException, or the cast itself fails the test.
	 */
	static void expect(ZebiErrorCode code, String text, Runnable call) {
		try {
			call.run();
			fail("no error: " + text);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
			if (code != null) {
				assertEquals(code, ((ZebiException) e).getZebiErrorCode());
			}
		}
	}

	/** A copy to this array's own pool is recorded as a task of both roles; bad requests are refused first. */
	@Test
	public void copyDatasetRecordsTheTaskAndRefusesBadRequests() throws Exception {
		TestServer.login("admin", "admin");
		CopyUIService copy = TestServer.bean(CopyUIService.class);
		IPublicAPI_V2_1.CopySource_V2_1 src = new IPublicAPI_V2_1.CopySource_V2_1();
		src.poolName = POOL;
		src.projectName = PROJECT;
		IPublicAPI_V2_1.CopyDestination_V2_1 dst = new IPublicAPI_V2_1.CopyDestination_V2_1();
		dst.poolName = POOL;
		dst.projectName = "t5copy";
		// With no host name the destination is this array; the returned GUID names the copy task.
		String guid = copy.copyDataset(POOL, src, dst);

		CopyTask task = copy.getCopyStatus(POOL, guid);
		// Source and destination are both on this array, so one task plays both roles.
		assertEquals(CopyService.Role.Both, task.getRole());
		assertEquals(PROJECT, task.getSourceProject());
		assertEquals("t5copy", task.getProjectName());
		assertTrue(Arrays.asList(copy.listAllCopyOperations(false, true)).contains(guid));

		// The .invalid top-level domain never resolves, so the remote host is refused.
		dst.hostName = "t5-no-such-array.invalid";
		expect(ZebiErrorCode.EZEBI_INVALID_ARGUMENT, "Invalid remoteHost", () -> copy.copyDataset(POOL, src, dst));
		dst.hostName = null;
		dst.subProjectNamePrefix = "t5sub";
		// The host name is cleared first so that this call reaches the prefix check.
		expect(ZebiErrorCode.EZEBI_INVALID_ARGUMENT, "must be empty", () -> copy.copyDataset(POOL, src, dst));
		// The prefix is still set here, so the expected message shows that the missing source
		// project is caught before the prefix rule.
		src.projectName = "t5none";
		expect(ZebiErrorCode.EZEBI_INVALID_ARGUMENT, "Unable to find project", () -> copy.copyDataset(POOL, src, dst));
	}

	/** The NDMP settings are stored with the password coded, handed to misc.pl and the service stopped and started. */
	@Test
	public void ndmpConfigIsSavedAndAppliedToTheService() throws Exception {
		TestServer.login("admin", "admin");
		NDMPService ndmp = TestServer.bean(NDMPService.class);
		NDMPConfig config = new NDMPConfig();
		config.setEnabled(false);
		config.setServerUsername("t5ndmp");
		config.setServerPassword("t5secret");
		config.setServerPort(10001);
		// The config is saved disabled first, so the service is stopped.
		ndmp.saveNdmpConfig(config);

		String coded = pg.queryForObject("select password from ndmp_config", String.class);
		// The stored column must not hold the clear password.
		assertFalse("t5secret".equals(coded));
		NDMPConfig ui = ndmp.getNDMPConfigUI();
		assertEquals("t5ndmp", ui.getServerUsername());
		assertEquals(10001, ui.getServerPort());
		// The UI view masks the password as sixteen asterisks.
		assertEquals("****************", ui.getServerPassword());
		// The same folder TestServer empties before starting the command server, so any marker
		// found here comes from this run.
		File state = new File(System.getProperty("java.io.tmpdir"), "cmdsrv-state-" + Integer.getInteger("cbce.server.port", 4560));
		// The command server leaves this marker file when the service is stopped.
		assertTrue(new File(state, "svc-off-ndmpd").exists());
		assertEquals(ndmp.NDMP_IS_DISABLED, ndmp.getNDMPStatusHA().getNdmpStatusOnCtrlA().intValue());

		// the masked password sent back by the UI keeps the stored one
		ui.setServerUsername("t5ndmp2");
		// Saving the view with its masked password must keep the stored coded value, as the next
		// assertion shows.
		ndmp.saveNdmpConfig(ui);
		assertEquals(coded, pg.queryForObject("select password from ndmp_config", String.class));
		assertEquals("t5ndmp2", ndmp.getNDMPConfigUI().getServerUsername());

		ui.setEnabled(true);
		ndmp.saveNdmpConfig(ui);
		assertEquals(ndmp.NDMP_IS_ENABLED, ndmp.getNDMPStatusHA().getNdmpStatusOnCtrlA().intValue());
		// The service is turned off again so that the configuration is left disabled.
		ui.setEnabled(false);
		ndmp.saveNdmpConfig(ui);
	}

	/** An agent that can't be reached is refused; a disabled one is stored without a call, and deleted. */
	@Test
	public void dataProtectionAgentsAreCheckedStoredAndDeleted() throws Exception {
		TestServer.login("admin", "admin");
		WindowsAccessService windows = TestServer.bean(WindowsAccessService.class);
		DataProtectionAgent dpa = new DataProtectionAgent();
		dpa.setHostname("127.0.0.1");
		// A port on which the connection check is expected to find nothing listening; with enable
		// set, the save tries to connect and is refused.
		dpa.setPort(Integer.getInteger("cbce.server.port", 4560) + 19);
		dpa.setUsername("t5win");
		dpa.setPassword("t5pass");
		dpa.setEnable(true);
		dpa.setId(0L);
		expect(null, "Unable to connect to 127.0.0.1", () -> windows.saveDataProtectionAgent(dpa));
		// The refused save must leave no row behind.
		assertEquals(0, (int) pg.queryForObject("select count(*) from windows_server_config where username = ?", Integer.class, "t5win"));

		// A disabled agent is stored without any connection attempt.
		dpa.setEnable(false);
		dpa.setPassword("t5pass");
		windows.saveDataProtectionAgent(dpa);
		assertTrue(dpa.getId() > 0);
		String stored = pg.queryForObject("select password from windows_server_config where username = ?", String.class, "t5win");
		// The password is stored coded, not as given.
		assertFalse("t5pass".equals(stored));
		assertTrue(windows.getDataProtectionAgentList().stream().anyMatch(a -> dpa.getId().equals(a.getId())));

		windows.deleteDataProtectionAgent(dpa);
		assertEquals(0, (int) pg.queryForObject("select count(*) from windows_server_config where username = ?", Integer.class, "t5win"));
		assertFalse(windows.getDataProtectionAgentList().stream().anyMatch(a -> dpa.getId().equals(a.getId())));
	}

	@Test
	public void editedAgentKeepsTheNewPasswordAndMaskedCredentialsUnchanged() throws Exception {
		TestServer.login("admin", "admin");
		WindowsAccessService windows = TestServer.bean(WindowsAccessService.class);
		StringEncryptor encryptor = TestServer.context().getBean("stringEncryptor", StringEncryptor.class);
		DataProtectionAgent dpa = new DataProtectionAgent();
		dpa.setHostname("127.0.0.1");
		// Another port offset, so this agent's row does not mix with the previous test's.
		dpa.setPort(Integer.getInteger("cbce.server.port", 4560) + 21);
		dpa.setUsername("t5edit");
		dpa.setPassword("t5pass");
		dpa.setEnable(false);
		dpa.setId(0L);
		// Saved disabled, so no connection is tried and the save succeeds.
		windows.saveDataProtectionAgent(dpa);
		try {
			// The agent is read back from the list as the UI would show it, then given a new
			// password.
			DataProtectionAgent edited = windows.getDataProtectionAgentList().stream().filter(a -> dpa.getId().equals(a.getId())).findFirst().get();
			edited.setUsername("t5edit");
			edited.setPassword("t5new");
			windows.saveDataProtectionAgent(edited);
			String stored = pg.queryForObject("select password from windows_server_config where username = ?", String.class, "t5edit");
			// The stored value decrypts to the new password, so an edit replaces it.
			assertEquals("t5new", encryptor.decrypt(stored));

			// The list entry is saved back unchanged, with the password as the list returns it;
			// the stored password must still decrypt to the new one.
			windows.saveDataProtectionAgent(windows.getDataProtectionAgentList().stream().filter(a -> dpa.getId().equals(a.getId())).findFirst().get());
			stored = pg.queryForObject("select password from windows_server_config where username = ?", String.class, "t5edit");
			assertEquals("t5new", encryptor.decrypt(stored));
		} finally {
			// Deleting in finally removes the row even when an assertion above fails.
			windows.deleteDataProtectionAgent(dpa);
		}
	}

	/** SRM's discoverArrays over /sra reports this array with its trusted peer; a foreign array id is refused. */
	@Test
	public void sraDiscoversArraysAndChecksTheArrayId() throws Exception {
		TestServer.login("admin", "admin");
		MachineAccountDao accounts = TestServer.bean(MachineAccountDao.class);
		MachineAccount peer = new MachineAccount();
		peer.setPeerHostName("t5peer.example");
		peer.setPeerHostId("t5-peer-array-guid");
		peer.setMyHostName("t5self");
		peer.setSharedKey("t5key");
		peer.setEnabled(true);
		// A trusted peer account that discoverArrays should report as the peer array.
		accounts.insert(peer);
		try {
			String[] r = TestServer.post("/sra/execute", sraCommand("discoverArrays", ""), cookie);
			assertEquals(r[1], "200", r[0]);
			String guid = TestServer.bean(ClusterService.class).getManagementGuid();
			// The response is JSON holding the XML answer as a string, so each attribute quote
			// appears in the body as a backslash followed by a quote.
			assertTrue(r[1], r[1].contains("PeerArray id=\\\"t5-peer-array-guid\\\""));
			assertTrue(r[1], r[1].contains("Array id=\\\"" + guid + "\\\""));

			// An ArrayId that is not this array's management GUID must be refused.
			r = TestServer.post("/sra/execute", sraCommand("discoverDevices",
					"<DiscoverDevicesParameters><ArrayId>t5-not-this-array</ArrayId><PeerArrayId>x</PeerArrayId></DiscoverDevicesParameters>"), cookie);
			assertTrue(r[1], r[1].contains("does not match server's ID"));
			r = TestServer.post("/sra/execute", sraCommand("t5NoSuchCommand", ""), cookie);
			assertTrue(r[1], r[1].contains("Command 't5NoSuchCommand' is not supported"));
		} finally {
			// Removes the peer account even if an assertion fails.
			accounts.deleteById(peer.getId());
		}
	}

	private static String sraCommand(String name, String parameters) {
		// The command XML becomes a JSON string value, so its attribute quotes are written escaped
		// with a backslash.
		String xml = "<Command xmlns=\\\"http://www.vmware.com/srm/sra/v2\\\"><Name>" + name + "</Name>"
				+ "<OutputFile>/tmp/t5-sra-out.xml</OutputFile><StatusFile>/tmp/t5-sra-status.xml</StatusFile>"
				+ "<LogLevel>verbose</LogLevel><LogDirectory>/tmp</LogDirectory>" + parameters + "</Command>";
		// The body is a JSON array with one request object whose sraCmdXml field carries the
		// command.
		return "[{\"taskID\":-1,\"version\":1,\"logLevel\":\"verbose\",\"sraCmdXml\":\"" + xml + "\"}]";
	}

	/** SRA excluded subnets: added, overlaps refused, deleted, unknown ones refused. */
	@Test
	public void sraExcludedSubnetsRefuseOverlapsAndUnknownDeletes() throws Exception {
		TestServer.login("admin", "admin");
		SRAConfigService sra = TestServer.bean(SRAConfigService.class);
		assertTrue(sra.addExcludedSubnetInCidr("10.55.0.0/16").contains("10.55.0.0/16"));
		expect(ZebiErrorCode.EZEBI_RESOURCE_EXIST, "overlapps", () -> sra.addExcludedSubnetInCidr("10.55.7.0/24"));
		// The returned list must no longer hold the deleted subnet.
		assertFalse(sra.deleteExcludedSubnetInCidr("10.55.0.0/16").contains("10.55.0.0/16"));
		// A second delete of the same subnet finds nothing to remove.
		expect(ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND, "Failed to delete", () -> sra.deleteExcludedSubnetInCidr("10.55.0.0/16"));
	}

	/** Veeam over /veeam_v1 snapshots the volume, lists and deletes it; replica datasets and bad types are refused. */
	@Test
	public void veeamSnapshotsTheVolumeAndRefusesReplicas() throws Exception {
		// The snapshot name is built from the type and the job, giving
		// t5pool/Local/t5proj/t5vol@Veeam-Manual-t5job.
		String id = VOLUME_PATH + "@Veeam-Manual-t5job";
		// Arguments are the dataset path, the job name and the snapshot type.
		String[] r = TestServer.post("/veeam_v1/createSnapshot", "[\"" + VOLUME_PATH + "\",\"t5job\",\"Manual\"]", cookie);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains(id));
		r = TestServer.post("/veeam_v1/listSnapshots", "[\"" + VOLUME_PATH + "\",false]", cookie);
		assertTrue(r[1], r[1].contains(id));

		// Only the type the test expects to pass is Manual; Nightly is refused by name.
		r = TestServer.post("/veeam_v1/createSnapshot", "[\"" + VOLUME_PATH + "\",\"t5job\",\"Nightly\"]", cookie);
		assertTrue(r[1], r[1].contains("Invalid snapshot type: Nightly"));
		// A dataset under Replica instead of Local is a replica, on which snapshots are refused.
		r = TestServer.post("/veeam_v1/createSnapshot", "[\"" + POOL + "/Replica/" + PROJECT + "/" + VOLUME + "\",\"t5job\",\"Manual\"]", cookie);
		assertTrue(r[1], r[1].contains("Snapshots of replica datasets are not allowed."));
		r = TestServer.post("/veeam_v1/deleteSnapshot", "[\"" + POOL + "/Replica/" + PROJECT + "/" + VOLUME + "@s\"]", cookie);
		assertTrue(r[1], r[1].contains("Replicated snapshot cannot be deleted."));

		// Deletes the snapshot by its full id; the listing below must no longer show it.
		r = TestServer.post("/veeam_v1/deleteSnapshot", "[\"" + id + "\"]", cookie);
		assertEquals(r[1], "200", r[0]);
		r = TestServer.post("/veeam_v1/listSnapshots", "[\"" + VOLUME_PATH + "\",false]", cookie);
		assertFalse(r[1], r[1].contains(id));
	}

	/** Over /veeam_v1 a snapshot name that is part of a taken one is free, and getSnapshot finds the snapshot of that very name. */
	@Test
	public void veeamSnapshotNamesAreMatchedWhole() throws Exception {
		String[] r = TestServer.post("/veeam_v1/createSnapshot", "[\"" + VOLUME_PATH + "\",\"t5whole\",\"Manual\"]", cookie);
		assertEquals(r[1], "200", r[0]);
		// t5who is a prefix of t5whole, yet its creation must succeed.
		r = TestServer.post("/veeam_v1/createSnapshot", "[\"" + VOLUME_PATH + "\",\"t5who\",\"Manual\"]", cookie);
		assertEquals(r[1], "200", r[0]);
		// getSnapshot must return the snapshot with exactly this id, not the longer t5whole one.
		r = TestServer.post("/veeam_v1/getSnapshot", "[\"" + VOLUME_PATH + "@Veeam-Manual-t5who\"]", cookie);
		assertTrue(r[1], r[1].contains("\"id\":\"" + VOLUME_PATH + "@Veeam-Manual-t5who\""));
		// The same full name again is taken and refused.
		r = TestServer.post("/veeam_v1/createSnapshot", "[\"" + VOLUME_PATH + "\",\"t5whole\",\"Manual\"]", cookie);
		assertTrue(r[1], r[1].contains("already exists"));
		// Cleanup only; the responses are not checked.
		TestServer.post("/veeam_v1/deleteSnapshot", "[\"" + VOLUME_PATH + "@Veeam-Manual-t5whole\"]", cookie);
		TestServer.post("/veeam_v1/deleteSnapshot", "[\"" + VOLUME_PATH + "@Veeam-Manual-t5who\"]", cookie);
	}

	/** A Veeam clone of a volume snapshot over /veeam_v1 appears (misc.pl cloneDataset, shared zfs state), is exported to an iSCSI host and unexported. */
	@Test
	public void veeamClonesExportsAndUnexports() throws Exception {
		String id = VOLUME_PATH + "@Veeam-Manual-t5clone";
		String[] r = TestServer.post("/veeam_v1/createSnapshot", "[\"" + VOLUME_PATH + "\",\"t5clone\",\"Manual\"]", cookie);
		assertEquals(r[1], "200", r[0]);
		// The second argument is sent as null.
		r = TestServer.post("/veeam_v1/createVolumeSnapshotClone", "[\"" + id + "\",null]", cookie);
		assertEquals(r[1], "200", r[0]);
		// The greedy leading .* makes the group capture the last id value in the body; if nothing
		// matches, the whole body is returned unchanged and the next assertion fails.
		String cloneId = r[1].replaceAll("(?s).*\"id\":\"([^\"]*)\".*", "$1");
		assertTrue(r[1], cloneId.startsWith(POOL + "/Local/" + PROJECT + "/Veeam-Clone-"));
		// The clone must also exist as a ZFS dataset, not only in the response.
		assertTrue(cloneId, TestServer.bean(LibZFS.class).exists(cloneId));
		String host = "{\"name\":\"t5veeamhost\",\"ipAddresses\":[\"127.0.0.5\"],\"iqn\":\"iqn.1998-01.com.vmware:t5veeam\"}";
		r = TestServer.post("/veeam_v1/exportIscsiLUNSnapshotClone", "[\"" + cloneId + "\"," + host + ",false]", cookie);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("iqn.1998-01.com.vmware:t5veeam") || r[1].contains("lunNumber"));
		// a second host whose IQN starts with the first one's keeps its mapping when the first is unexported
		String other = "{\"name\":\"t5veeamhost2\",\"ipAddresses\":[\"127.0.0.6\"],\"iqn\":\"iqn.1998-01.com.vmware:t5veeam2\"}";
		r = TestServer.post("/veeam_v1/exportIscsiLUNSnapshotClone", "[\"" + cloneId + "\"," + other + ",false]", cookie);
		assertEquals(r[1], "200", r[0]);
		r = TestServer.post("/veeam_v1/unexportIscsiLUNSnapshotClone", "[\"" + cloneId + "\"," + host + "]", cookie);
		assertEquals(r[1], "200", r[0]);
		// After the first host is unexported, the clone must still carry the second host's view or
		// ACL.
		assertTrue("the other host's view stays", TestServer.bean(IVeeamExportAdapter.class).hasViewsOrAcls(cloneId));
		r = TestServer.post("/veeam_v1/unexportIscsiLUNSnapshotClone", "[\"" + cloneId + "\"," + other + "]", cookie);
		assertEquals(r[1], "200", r[0]);
		// Removing the clone volume leaves the volume as it was before this test.
		r = TestServer.post("/veeam_v1/deleteVolume", "[\"" + cloneId + "\"]", cookie);
		assertEquals(r[1], "200", r[0]);
	}

	/** VSS getTargetLun hands out a free LU id for the clone of a snapshot; taken clone names and missing snapshots are refused. */
	@Test
	public void vssGetTargetLunHandsOutAFreeLuId() throws Exception {
		TestServer.login("admin", "admin");
		// Takes the snapshot through the service, not over HTTP, so that it exists before the VSS
		// calls.
		TestServer.bean(SnapshotService.class).createFastSnapshotByPath(VOLUME_PATH, "VSS-t5");
		String snap = VOLUME_PATH + "@VSS-t5";
		String[] r = TestServer.post("/v1/vssGetTargetLun", "[\"" + snap + "\",\"t5vsclone\"]", cookie);
		assertEquals(r[1], "200", r[0]);
		// The LU id is taken as the 32 characters starting at this prefix in the body.
		int at = r[1].indexOf("61C5A0B0");
		assertTrue(r[1], at >= 0);
		// The handed-out id must not yet belong to an existing LU.
		assertFalse(LibStmf.existsLu(r[1].substring(at, at + 32)));

		// A clone name equal to the volume's own name is taken and refused.
		r = TestServer.post("/v1/vssGetTargetLun", "[\"" + snap + "\",\"" + VOLUME + "\"]", cookie);
		assertTrue(r[1], r[1].contains("already exists"));
		r = TestServer.post("/v1/vssGetTargetLun", "[\"" + VOLUME_PATH + "@t5none\",\"t5vsclone\"]", cookie);
		assertTrue(r[1], r[1].contains("Invalid snapshot path"));
		// vssLocateLun checks the snapshot path in the same way.
		r = TestServer.post("/v1/vssLocateLun", "[\"" + VOLUME_PATH + "@t5none\",\"t5vsclone\",\"x\",[]]", cookie);
		assertTrue(r[1], r[1].contains("Invalid snapshot path"));
	}

	/** An S3 backup config is stored for the project; a run ends FAILED at an unreachable endpoint; unknown targets and projects are refused. */
	@Test
	public void s3BackupConfigIsStoredAndARunFailsAtTheEndpoint() throws Exception {
		TestServer.login("admin", "admin");
		// An endpoint on which the backup run is expected to find nothing answering.
		S3Target target = insertS3Target("t5target", "http://127.0.0.1:" + (Integer.getInteger("cbce.server.port", 4560) + 19));

		S3BackupService s3 = TestServer.bean(S3BackupService.class);
		S3BackupConfig config = new S3BackupConfig();
		config.setProjectPath(POOL + "/Local/" + PROJECT);
		config.setTargetGuid(target.getGuid());
		config.setScopeOption(S3BackupConfig.ScopeOption.FULL);
		// The returned config is filled in from the project path: its pool name and the project's
		// GUID.
		config = s3.createS3BackupConfig(config);
		assertEquals(POOL, config.getPoolName());
		assertNotNull(config.getProjectGuid());
		String guid = config.getGuid();
		assertTrue(s3.getAllS3BackupConfigs().stream().anyMatch(c -> guid.equals(c.getGuid())));

		// The run goes on in the background, so the loop below polls its results.
		s3.startS3Backup(config, true);
		List<S3BackupHistory> history = null;
		S3BackupConfig stored = null;
		// At most 120 rounds of 500 ms, so up to 60 seconds before the assertions below run
		// anyway.
		for (int i = 0; i < 120; i++) {
			// the run records its history, then its config: wait for both
			history = s3.getS3BackupHistory(config);
			stored = s3.getConfigByGuid(guid, POOL);
			if (!history.isEmpty() && "FAILED".equals(history.get(0).getStatus()) && stored.isLastFailed()) {
				break;
			}
			Thread.sleep(500);
		}
		assertEquals("FAILED", history.get(0).getStatus());
		assertTrue(stored.isLastFailed());
		// The message is checked on the stored config, not on the history entry.
		assertEquals("Unable to reach S3 endpoint(s)", stored.getErrorMessage());

		S3BackupConfig missing = new S3BackupConfig();
		missing.setProjectPath(POOL + "/Local/" + PROJECT);
		missing.setTargetGuid("t5-no-such-target");
		missing.setScopeOption(S3BackupConfig.ScopeOption.FULL);
		// The unknown target is refused before anything is stored.
		expect(null, "S3 target t5-no-such-target does not exist.", () -> s3.createS3BackupConfig(missing));
		// With the target still unknown, the expected message shows which check fires; it only has
		// to contain does not exist.
		missing.setProjectPath(POOL + "/Local/t5none");
		expect(null, "does not exist", () -> s3.createS3BackupConfig(missing));
		// Deletes the stored config; the service answers success.
		assertEquals("success", s3.deleteS3BackupConfig(stored, false));
		assertTrue(s3.getAllS3BackupConfigs().stream().noneMatch(c -> guid.equals(c.getGuid())));
	}

	/** Sync replication needs a LUN and a trusted partner (refused at its account); the quorum witness is refused without a partner. */
	@Test
	public void syncReplicationIsRefusedUpToThePartner() throws Exception {
		TestServer.login("admin", "admin");
		SyncReplicationService syncRep = TestServer.bean(SyncReplicationService.class);
		SyncRepPoolPairConfig pair = new SyncRepPoolPairConfig();
		pair.setLocalPoolName(POOL);
		pair.setPartnerPoolName("t5remotepool");
		pair.setPartnerHostName("t5-no-partner.invalid");
		SyncRepPairConfig pairs = new SyncRepPairConfig();
		pairs.setSyncRepPoolPairConfig(Arrays.asList(pair));
		SyncReplicationConfig config = new SyncReplicationConfig();
		config.setGuid(UUID.randomUUID().toString());
		config.setPoolName(POOL);
		config.setProjectName(PROJECT);
		config.setPartnerHostName("t5-no-partner.invalid");
		config.setPartnerPoolName("t5remotepool");
		config.setPartnerProjectName(PROJECT);
		config.setSyncRepPairConfig(pairs);
		// The partner name never resolves, so saving the pool pair fails.
		expect(null, "Unable to save the pool pair config.", () -> syncRep.startSyncReplication(config));
		// The failed start must leave no pool pair row for that partner.
		assertEquals(0, (int) pg.queryForObject("select count(*) from syncrep_pool_pair where partner_host_name = ?", Integer.class, "t5-no-partner.invalid"));

		createProject(POOL, "t5empty");
		config.setProjectName("t5empty");
		// The project has no volume, so it is refused for lacking a LUN; as this refusal replaces
		// the pool pair error of the first call, the LUN check comes before the pair is saved.
		expect(null, "at least one LUN", () -> syncRep.startSyncReplication(config));

		expect(null, "Unable to add syncrep quorum.", () -> syncRep.saveSyncRepQuorumWitness("127.0.0.1", "t5phrase", "t5", "t5-no-partner.invalid"));
		// The count covers the whole table, so no quorum row may exist at all.
		assertEquals(0, (int) pg.queryForObject("select count(*) from syncrep_quorum", Integer.class));
	}

	/** A migration partner is refused before the remote call: no own management address or an unknown name. */
	@Test
	public void migrationPartnerIsRefusedUpToTheRemoteCall() throws Exception {
		TestServer.login("admin", "admin");
		MigrationService migration = TestServer.bean(MigrationService.class);
		try {
			// The name never resolves; the message depends on whether this array has its own
			// management address.
			migration.addMigrationPartner("t5-no-such-array.invalid", "admin", "admin");
			fail("added");
		} catch (ZebiException e) {
			// without a management address of its own the array stops there, else at the name
			assertTrue(e.getMessage(), e.getMessage().startsWith("Array management IP is not configured")
					|| e.getMessage().contains("Unable to resolve hostname"));
		}
		// The refused partner must not appear in the partner list.
		assertTrue(migration.listMigrationPartner().stream().noneMatch(p -> "t5-no-such-array.invalid".equals(p.getHostname())));
	}
}
