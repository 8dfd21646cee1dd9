package com.selsario.skywalk.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.TestPeer;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_2;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.license.service.ReplicationSourceLicensingService;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationSrcPortConfig;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;

/**
 * Asynchronous replication setup, run, history, ports and licences. The target array is reached over
 * JMX with a machine account that only pairing (machine trust) creates; with none, the jobs are tested up to that call.
 * The peer tests run in name order (setup, run, history and ports), each on what the one before it left, set up once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReplicationJobsTest {

	private static final String POOL = "t4repl";
	private static final String PROJECT = POOL + "/Local/t4rproj";
	private static final String TARGET = "127.0.0.44";

	@BeforeClass
	public static void createPoolAndProject() throws Exception {
		TestServer.context();
		TestServer.login("admin", "admin");
		TestServer.createPool(POOL);
		TestServer.createProject(POOL, "t4rproj");
	}

	@AfterClass
	public static void removePool() throws Exception {
		TestPeer.stop();
		new File("/etc/zebi/cu.info").delete();
		// the peer's pool folder, which the zfs stand-in leaves on the host
		org.apache.commons.io.FileUtils.deleteDirectory(new File("/t20tgt"));
		TestServer.destroyPool(POOL);
	}

	private static int poolCount(String sql, Object... args) throws Exception {
		return TestServer.poolDb(POOL).queryForObject(sql, Integer.class, args);
	}

	private static ReplicationConfig config() {
		ReplicationConfig c = new ReplicationConfig();
		c.setPoolName(POOL);
		c.setProjectName("t4rproj");
		c.setRemoteHost(TARGET);
		c.setRemotePoolName("tpool");
		c.setRemoteProjectName("t4rproj");
		c.setScopeOption(ReplicationConfig.ScopeOption.values()[0]);
		c.setChannelOption(ReplicationConfig.ChannelOption.values()[0]);
		c.setCompressionOption(ReplicationConfig.CompressionOption.values()[0]);
		return c;
	}

	/** Adding a replication to an array this one has no machine account for fails at the JMX call and stores nothing. */
	@Test
	public void a_addReplicationWithoutTrustStoresNothing() throws Exception {
		TestServer.login("admin", "admin");
		ReplicationConfigService configs = TestServer.bean(ReplicationConfigService.class);
		Project project = TestServer.bean(ProjectService.class).getProject(PROJECT);
		try {
			configs.addReplicationConfig(config());
			fail("no machine account for the target: the add must fail");
		} catch (ReplicationException e) {
			assertEquals(ReplicationException.ReplicationErrorCode.NETWORK_ERROR, e.getErrorCode());
		}
		assertTrue(configs.getReplicationConfigList(project).isEmpty());
		assertEquals(0, poolCount("select count(*) from replication_config where project = ?", "t4rproj"));
	}

	/**
	 * Role change: relinquishing the source role of a project whose replication allows source role
	 * changes turns the local project into a replica (Local -> Replica) and its config into a target config.
	 */
	@Test
	public void b_relinquishSourceRoleMakesProjectReplica() throws Exception {
		TestServer.login("admin", "admin");
		TestServer.createProject(POOL, "t4rel");
		ReplicationConfigService configs = TestServer.bean(ReplicationConfigService.class);
		Project project = TestServer.bean(ProjectService.class).getProject(POOL + "/Local/t4rel");
		ReplicationConfig c = config();
		c.setProjectName("t4rel");
		c.setRemoteProjectName("t4rel");
		c.buildDataSetName();
		c.setProjectGuid(project.getGuid());
		c.setSourceRole(true);
		c.setSourcePermission(true);
		configs.createUpdateConfig(c);
		configs.relinquishSourceRole(project);
		org.jvnet.solaris.libzfs.LibZFS zfs = TestServer.bean(org.jvnet.solaris.libzfs.LibZFS.class);
		assertTrue(zfs.exists(POOL + "/Replica/t4rel"));
		assertTrue(!zfs.exists(POOL + "/Local/t4rel"));
		assertEquals(0, poolCount("select count(*) from replication_config where project = ? and source_role = true", "t4rel"));
		assertEquals(1, poolCount("select count(*) from replication_config where project = ? and source_role = false", "t4rel"));
	}

	/**
	 * A stored source config run by the "Replication" worker (as TaskScheduler2 runs it) fails on reaching
	 * the target and records the error on the replication's status; a config without the source role is refused.
	 */
	@Test
	public void e_replicationRunReportsUnreachableTarget() throws Exception {
		TestServer.login("admin", "admin");
		ReplicationConfigService configs = TestServer.bean(ReplicationConfigService.class);
		ReplicationService replication = TestServer.bean(ReplicationService.class);
		Project project = TestServer.bean(ProjectService.class).getProject(PROJECT);
		ReplicationConfig target = config();
		target.buildDataSetName();
		target.setProjectGuid(project.getGuid());
		target.setSourceRole(false);
		configs.createUpdateConfig(target);
		assertNotNull(target.getId());
		try {
			replication.startReplication(target, false);
			fail("a config without the source role must not start");
		} catch (ReplicationException e) {
			assertEquals(ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER, e.getErrorCode());
		}
		configs.deleteConfig(target);

		ReplicationConfig c = config();
		c.buildDataSetName();
		c.setProjectGuid(project.getGuid());
		c.setSourceRole(true);
		configs.createUpdateConfig(c);
		final ReplicationConfig stored = configs.getReplicationConfigList(project).get(0);
		TestServer.context().getBean("replicationService", ISchedulerInterface.class).run(String.valueOf(stored.getId()), POOL);
		ReplicationStatus status = null;
		for (int i = 0; i < 100; i++) {
			status = configs.getReplicationStatus(stored);
			if (status.getCurrentStatus() == ReplicationStatus.State.ERROR) {
				break;
			}
			Thread.sleep(200);
		}
		assertEquals(String.valueOf(status.getErrMsg()), ReplicationStatus.State.ERROR, status.getCurrentStatus());
		assertTrue(status.getErrMsg(), status.getErrMsg().contains("No account for '" + TARGET + "'"));
		configs.deleteConfig(stored);
		assertEquals(0, poolCount("select count(*) from replication_config where project = ?", "t4rproj"));
	}

	/** Source port ranges are saved and read back as a port list, out-of-range ports are refused; licences list. */
	@Test
	public void h_portsHistoryAndLicences() throws Exception {
		TestServer.login("admin", "admin");
		ReplicationPortConfigService ports = TestServer.bean(ReplicationPortConfigService.class);
		ReplicationSrcPortConfig pc = new ReplicationSrcPortConfig();
		pc.setEnabled(true);
		pc.setPorts("60002:60000, 60005");
		ports.saveSourcePortConfig(pc);
		ReplicationSrcPortConfig saved = ports.getSourcePortConfig();
		assertTrue(saved.isEnabled());
		assertEquals("[60000, 60001, 60002, 60005]", saved.getPortList().toString());

		pc.setPorts("70000");
		try {
			ports.saveSourcePortConfig(pc);
			fail("a port above 65535 must be refused");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("exceeds"));
		}
		assertEquals("[60000, 60001, 60002, 60005]", ports.getSourcePortConfig().getPortList().toString());
		// the later runs of this test JVM leave from any port again
		ports.saveSourcePortConfig(new ReplicationSrcPortConfig());
		assertTrue(!ports.getSourcePortConfig().isEnabled());

		assertTrue(TestServer.bean(ReplicationSourceLicensingService.class).getSourceLicenses().isEmpty());
	}

	private static String[] cookies;
	private static JsonNode peerConfig;
	private static boolean peerRun;
	private static final ObjectMapper JSON = new ObjectMapper();

	private static JsonNode postOk(boolean peer, String path, String json) throws Exception {
		String[] r = peer ? TestPeer.post(path, json, cookies[1]) : TestServer.post(path, json, cookies[0]);
		assertEquals(path + ": " + r[1], "200", r[0]);
		return r[1].isEmpty() ? null : JSON.readTree(r[1]);
	}

	/**
	 * Once for the peer tests: the peer (TestPeer, a second instance on 127.0.0.2) trusted both ways (machine trust), a pool
	 * on it, and here a project with a share whose replication to that pool (source permission given) is added from
	 * the UI. The project's guid comes with it, as the UI sends it from the project's page.
	 */
	private static synchronized JsonNode peerReplication() throws Exception {
		if (peerConfig != null) {
			return peerConfig;
		}
		TestPeer.start();
		cookies = new String[] { TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2],
				TestPeer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2] };
		postOk(false, "/customerInfoService/saveCustomerInfo", "[{\"customerName\":\"t20\",\"contactEmail\":\"t20@example.com\"}]");
		postOk(false, "/replicationConfigService/requestReplicationTrust", "[\"admin\",\"admin\",\"" + TestPeer.ADDRESS + "\"]");
		// the peer's pool, which its zfs stand-in announces to the peer's command service as the OS does;
		// a disk of the stand-in inventory: the peer's own pools hold none yet
		String disk = java.nio.file.Files.readAllLines(new File("stubs/native/disks.conf").toPath()).stream()
				.filter(l -> !l.startsWith("#")).findFirst().get().split("\\s+")[0];
		postOk(true, "/poolService/createPool", "[{\"poolName\":\"t20tgt\"},\"" + disk + "\",true,false]");
		Thread.sleep(3000);

		TestServer.login("admin", "admin");
		TestServer.createProject(POOL, "t20proj");
		assertEquals(0, ((IPublicAPI_V1_2) TestServer.context().getBean("publicAPI_V1")).createShare(POOL, "t20proj", "t20share",
				new IPublicAPI_V1_2.SharePermissions[0]));
		JsonNode project = postOk(false, "/projectService/getProject", "[\"" + POOL + "/Local/t20proj\"]");
		ReplicationConfig c = config();
		c.setProjectName("t20proj");
		c.setRemoteProjectName("t20proj");
		c.setRemoteHost(TestPeer.ADDRESS);
		c.setRemotePoolName("t20tgt");
		c.setProjectGuid(project.get("guid").asText());
		c.setSourcePermission(true);
		postOk(false, "/replicationConfigService/addReplicationConfig", "[" + JSON.writeValueAsString(c) + "]");
		peerConfig = postOk(false, "/replicationConfigService/getReplicationConfigList", "[" + project + "]").get(0);
		return peerConfig;
	}

	/** Once for the peer tests: the UI's manual run of the replication, followed on its status until it ends. */
	private static synchronized String runPeerReplication() throws Exception {
		JsonNode stored = peerReplication();
		String project = postOk(false, "/projectService/getProject", "[\"" + POOL + "/Local/t20proj\"]").toString();
		if (!peerRun) {
			postOk(false, "/replicationService/startReplication", "[" + stored + "]");
			peerRun = true;
		}
		JsonNode status = null;
		for (int i = 0; i < 100; i++) {
			status = postOk(false, "/replicationConfigService/getReplicationConfigList", "[" + project + "]").get(0).path("status");
			// READY until the run has started (startReplication returns before)
			if (!status.path("runningState").asBoolean() && !"READY".equals(status.path("currentStatus").asText())) {
				break;
			}
			Thread.sleep(300);
		}
		return status.toString();
	}

	/** Against the peer: the replication is stored on both arrays, as source here and as target there. */
	@Test
	public void c_replicationToThePeerIsStoredOnBothArrays() throws Exception {
		peerReplication();
		assertEquals(1, poolCount("select count(*) from replication_config where project = 't20proj' and source_role = true"));
		JsonNode there = postOk(true, "/replicationConfigService/getReplicationConfigList", "[]");
		assertTrue(there.toString(), there.toString().contains("\"configGuid\":\"" + peerConfig.get("configGuid").asText()));
	}

	/**
	 * Against the peer: a manual run from the UI completes, and the project and its share land in the peer's
	 * pool (received from the zfs stand-in's stream) with the run's snapshot.
	 */
	@Test
	public void d_manualRunLandsInThePeersPool() throws Exception {
		String status = runPeerReplication();
		assertTrue(status, status.contains("\"currentStatus\":\"COMPLETED\""));
		String snapshots = postOk(true, "/snapshotService/getSnapshotListForPathAll", "[\"t20tgt/Replica/t20proj/t20share\"]").toString();
		assertTrue(snapshots, snapshots.contains("replica-"));

		// the public API reports when the run completed, which is after it started
		IPublicAPI_V1_2.ReplicationConfig_V1_2 repl = new IPublicAPI_V1_2.ReplicationConfig_V1_2();
		repl.id = peerConfig.get("id").asLong();
		repl.poolName = POOL;
		TestServer.login("admin", "admin");
		IPublicAPI_V1_2.ReplicationStatus_v1_2 api = ((IPublicAPI_V1_2) TestServer.context().getBean("publicAPI_V1")).getReplicationStatus(repl);
		assertTrue(api.startTimestamp + " / " + api.completeTimestamp, api.completeTimestamp.after(api.startTimestamp));
	}

	/**
	 * Against the peer: a run leaves from a port of the saved source range and reaches the peer on the
	 * target ports saved for it there; with both settings removed, on the peer's default port from another port.
	 */
	@Test
	public void f_dataPortsOfARunAreTheSavedOnes() throws Exception {
		JsonNode stored = peerReplication();
		runPeerReplication();
		postOk(false, "/replicationPortConfigService/saveSourcePortConfig", "[{\"enabled\":true,\"ports\":\"60100:60109\"}]");
		postOk(false, "/replicationPortConfigService/saveReplicationTargetPortConfig",
				"[\"" + TestPeer.ADDRESS + "\",{\"enabled\":true,\"ports\":\"1400:1401\"}]");
		assertEquals("COMPLETED", runAgain(stored));
		Set<Integer> ports = portsConnectedToThePeer(1400);
		assertTrue(ports.toString(), !ports.isEmpty() && ports.stream().allMatch(p -> p >= 60100 && p <= 60109));

		postOk(false, "/replicationPortConfigService/saveSourcePortConfig", "[{\"enabled\":false}]");
		postOk(false, "/replicationPortConfigService/saveReplicationTargetPortConfig", "[\"" + TestPeer.ADDRESS + "\",{\"enabled\":false}]");
		Set<Integer> before = portsConnectedToThePeer(1300);
		assertEquals("COMPLETED", runAgain(stored));
		ports = portsConnectedToThePeer(1300);
		ports.removeAll(before);
		assertTrue(ports.toString(), !ports.isEmpty() && ports.stream().noneMatch(p -> p >= 60100 && p <= 60109));
	}

	/** Runs the replication again from the UI and returns the state it ends in. */
	private static String runAgain(JsonNode stored) throws Exception {
		String project = "[" + postOk(false, "/projectService/getProject", "[\"" + POOL + "/Local/t20proj\"]") + "]";
		String ended = postOk(false, "/replicationConfigService/getReplicationConfigList", project).get(0).path("status").path("completeTimestamp").asText();
		postOk(false, "/replicationService/startReplication", "[" + stored + "]");
		JsonNode status = null;
		for (int i = 0; i < 100 && (status == null || status.path("runningState").asBoolean() || status.path("completeTimestamp").asText().equals(ended)); i++) {
			Thread.sleep(300);
			status = postOk(false, "/replicationConfigService/getReplicationConfigList", project).get(0).path("status");
		}
		return status.path("currentStatus").asText();
	}

	/** The ports this machine's TCP connections (open or closing) to the peer's given port leave from. */
	private static Set<Integer> portsConnectedToThePeer(int peerPort) throws Exception {
		Set<Integer> ports = new TreeSet<>();
		String peer = String.format("0200007F:%04X", peerPort);
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : java.nio.file.Files.readAllLines(new File(table).toPath())) {
				String[] fields = line.trim().split("\\s+");
				// this end's line, or the peer's (which holds the connection once it closed it first); not its listener (0A)
				for (int end = 1; end <= 2; end++) {
					if (fields[end].endsWith(peer) && !"0A".equals(fields[3])) {
						ports.add(Integer.parseInt(fields[3 - end].substring(fields[3 - end].indexOf(':') + 1), 16));
					}
				}
			}
		}
		return ports;
	}

	/**
	 * Against the peer: the run is in this array's replication history; target ports saved for the peer are
	 * read back from it; the peer takes over the source role (its replica becomes its local project, this one a
	 * replica) and records the switch in its history.
	 */
	@Test
	public void g_historyPortsAndTakeOverByThePeer() throws Exception {
		runPeerReplication();
		// the run's row is written PARTIAL task by task and takes the final state as the run's last step
		String history = null;
		for (int i = 0; i < 50 && (history == null || history.contains("PARTIAL")); i++, Thread.sleep(200)) {
			history = postOk(false, "/replicationHistoryService/getReplicationHistory", "[\"" + POOL + "\"]").toString();
		}
		assertTrue(history, history.contains("\"status\":\"COMPLETED\""));

		postOk(false, "/replicationPortConfigService/saveReplicationTargetPortConfig",
				"[\"" + TestPeer.ADDRESS + "\",{\"enabled\":true,\"ports\":\"1400:1401\"}]");
		JsonNode ports = postOk(false, "/replicationPortConfigService/getReplicationTargetPortConfig", "[\"" + TestPeer.ADDRESS + "\"]");
		assertEquals("[1400,1401]", ports.get("portList").toString());

		JsonNode replica = postOk(true, "/projectService/getProject", "[\"t20tgt/Replica/t20proj\"]");
		postOk(true, "/replicationConfigService/takeOverSourceRole", "[" + replica + "]");
		assertTrue(postOk(true, "/projectService/getProject", "[\"t20tgt/Local/t20proj\"]").get("localDataset").asBoolean());
		assertTrue(!postOk(false, "/projectService/getProject", "[\"" + POOL + "/Replica/t20proj\"]").get("localDataset").asBoolean());
		assertEquals(1, poolCount("select count(*) from replication_config where project = 't20proj' and source_role = false"));
		history = postOk(true, "/replicationHistoryService/getReplicationHistory", "[\"t20tgt\"]").toString();
		assertTrue(history, history.contains("\"status\":\"SWITCHED\""));
	}

	/**
	 * Both ways: a project replicated from one array to the other is taken over there and replicated back, the
	 * run landing in the first array's replica. The arrays are the second peer and the peer (TestPeer.startSecond),
	 * as the program never offers TestServer's 127.0.0.1 as a replication address.
	 */
	@Test
	public void i_theTargetTakesOverAndReplicatesBack() throws Exception {
		TestPeer.start();
		TestPeer.startSecond();
		String[] login = { TestPeer.postSecond("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2],
				TestPeer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2] };
		try {
			java.util.List<String> disks = java.nio.file.Files.readAllLines(new File("stubs/native/disks.conf").toPath());
			disks.removeIf(l -> l.startsWith("#"));
			String[] pools = { "t20back", "t20rev" }, addresses = { TestPeer.SECOND_ADDRESS, TestPeer.ADDRESS };
			for (int i = 0; i < 2; i++) {
				onArray(i, login, "/customerInfoService/saveCustomerInfo", "[{\"customerName\":\"t20\",\"contactEmail\":\"t20@example.com\"}]");
				onArray(i, login, "/replicationConfigService/requestReplicationTrust", "[\"admin\",\"admin\",\"" + addresses[1 - i] + "\"]");
				onArray(i, login, "/poolService/createPool", "[{\"poolName\":\"" + pools[i] + "\"},\"" + disks.get(i).split("\\s+")[0] + "\",true,false]");
			}
			Thread.sleep(3000);
			onArray(0, login, "/projectService/saveGeneralPropertiesOfProject", "[{\"poolName\":\"t20back\",\"projectName\":\"t20both\","
					+ "\"mountPoint\":\"/t20back/t20both\",\"dedup\":\"off\",\"copies\":\"1\",\"primaryCache\":\"all\",\"secondaryCache\":\"all\","
					+ "\"readonly\":\"off\",\"logbias\":\"latency\"}]");
			JsonNode project = onArray(0, login, "/projectService/getProject", "[\"t20back/Local/t20both\"]");
			ReplicationConfig c = config();
			c.setPoolName("t20back");
			c.setProjectName("t20both");
			c.setRemoteHost(TestPeer.ADDRESS);
			c.setRemotePoolName("t20rev");
			c.setRemoteProjectName("t20both");
			c.setProjectGuid(project.get("guid").asText());
			c.setSourcePermission(true);
			onArray(0, login, "/replicationConfigService/addReplicationConfig", "[" + JSON.writeValueAsString(c) + "]");
			assertTrue(runOnArray(0, login, project).contains("\"currentStatus\":\"COMPLETED\""));

			JsonNode replica = onArray(1, login, "/projectService/getProject", "[\"t20rev/Replica/t20both\"]");
			onArray(1, login, "/replicationConfigService/takeOverSourceRole", "[" + replica + "]");
			String back = runOnArray(1, login, onArray(1, login, "/projectService/getProject", "[\"t20rev/Local/t20both\"]"));
			assertTrue(back, back.contains("\"currentStatus\":\"COMPLETED\""));
			String snapshots = onArray(0, login, "/snapshotService/getSnapshotListForPathAll", "[\"t20back/Replica/t20both\"]").toString();
			assertTrue(snapshots, snapshots.contains("replica-"));
		} finally {
			TestPeer.stopSecond();
			org.apache.commons.io.FileUtils.deleteDirectory(new File("/t20back"));
			org.apache.commons.io.FileUtils.deleteDirectory(new File("/t20rev"));
		}
	}

	/** POSTs to the second peer (array 0) or the peer (array 1) with its login; the call must answer 200. */
	private static JsonNode onArray(int array, String[] login, String path, String json) throws Exception {
		String[] r = array == 0 ? TestPeer.postSecond(path, json, login[0]) : TestPeer.post(path, json, login[1]);
		assertEquals(path + ": " + r[1], "200", r[0]);
		return r[1].isEmpty() ? null : JSON.readTree(r[1]);
	}

	/** Starts the replication of project on array (as onArray) as the UI does and returns its status once the run ended. */
	private static String runOnArray(int array, String[] login, JsonNode project) throws Exception {
		onArray(array, login, "/replicationService/startReplication", "[" + onArray(array, login,
				"/replicationConfigService/getReplicationConfigList", "[" + project + "]").get(0) + "]");
		JsonNode status = null;
		for (int i = 0; i < 100; i++) {
			Thread.sleep(300);
			status = onArray(array, login, "/replicationConfigService/getReplicationConfigList", "[" + project + "]").get(0).path("status");
			if (!status.path("runningState").asBoolean() && !"READY".equals(status.path("currentStatus").asText())) {
				break;
			}
		}
		return status.toString();
	}
}
