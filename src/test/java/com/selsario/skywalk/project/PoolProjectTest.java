package com.selsario.skywalk.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.project.dto.GenericProjectTemplate;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;

/**
 * Pools, projects and shares through the beans as the program wires them, on the stand-in disks:
 * a double-parity pool on the unused disks (the six HDDs: five data, one spare; the two meta SSDs),
 * a project from the custom template and a share in it; then the pool's upkeep, export and import,
 * and its destruction. The pool takes every unused disk, so it needs the other classes' pools gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PoolProjectTest {

	static final String POOL = "t2pool1";
	static final String PROJECT = "t2proj1";

	static PoolService pools;
	static ProjectService projects;
	static SubProjectService subProjects;

	@BeforeClass
	public static void login() throws Exception {
		removePoolFolders();
		TestServer.context();
		TestServer.login("admin", "admin");
		pools = TestServer.bean(PoolService.class);
		projects = TestServer.bean(ProjectService.class);
		subProjects = TestServer.bean(SubProjectService.class);
	}

	@AfterClass
	public static void removePoolFolders() throws Exception {
		FileUtils.deleteDirectory(new File("/" + POOL));
		FileUtils.deleteDirectory(new File("/t2pool2"));
		FileUtils.deleteDirectory(new File("/t2pool3"));
		FileUtils.deleteDirectory(new File("/export/" + PROJECT));
		FileUtils.deleteDirectory(new File("/export/t2vsproj"));
	}

	static Pool pool(String name) {
		for (Pool p : pools.getPoolList(false)) {
			if (p.getPoolName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	static <T> T waitFor(Callable<T> probe) throws Exception {
		for (int i = 0; i < 100; i++) {
			T value = probe.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(200);
		}
		return null;
	}

	/** A pool on stand-in disks, a project from the template and a share, listed back. */
	@Test
	public void a_createsPoolProjectAndShare() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String[] created = TestServer.post("/poolService/createSimplePool", "[\"" + POOL + "\",\"DOUBLE_PARITY\",0,true]", cookie);
		assertEquals(created[1], "200", created[0]);
		// the zfs stand-in announces the new pool to the command service, as the OS does; the server takes it at once
		assertNotNull(waitFor(() -> pools.isPoolCached(POOL) ? POOL : null));
		Pool pool = pool(POOL);
		assertNotNull(pool);
		assertEquals("raidz2-d", pool.getRedundancyType());
		PoolConfig config = pools.getPoolConfig(pool);
		assertEquals(1, config.getData().getChildren().size());
		assertEquals(5, config.getData().getChildren().get(0).getChildren().size());
		assertEquals(1, config.getSpare().getChildren().size());

		GenericProjectTemplate template = (GenericProjectTemplate) projects.getDefaultProjectTemplate("custom");
		template.setPoolName(POOL);
		template.setProjectName("t2proj1");
		template.setEmptyProject(true);
		template.setIntendedProtocolList(Arrays.asList("NFS"));
		template.setNfsSharing("off");
		projects.createProjectUsingTemplate(template);
		Project project = waitFor(() -> project(PROJECT));
		assertNotNull(project);
		assertEquals("/export/t2proj1", project.getMountPoint());
		assertEquals("128KiB", project.getRecordSize());
		assertEquals("off", project.getDedup());

		Share share = new Share();
		share.setPoolName(POOL);
		share.setProjectName("t2proj1");
		share.setName("t2share1");
		share.setPurpose("custom");
		share.setMountPoint("");
		assertEquals("success", subProjects.createSubProject(share, false));
		Share listed = null;
		for (SubProject s : subProjects.getShareList(pool(POOL))) {
			if (s.getName().equals("t2share1")) {
				listed = (Share) s;
			}
		}
		assertNotNull(listed);
		assertEquals("/export/t2proj1/t2share1", listed.getMountPoint());
	}

	/** What the pool creation refuses - a taken name, too few disks left, an unknown layout. */
	@Test
	public void b_refusesBadPoolRequests() throws Exception {
		try {
			pools.createSimplePool("t2pool2", Pool.SimplePoolType.DOUBLE_PARITY, 0, true);
			fail("pool created on the one disk left");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("RAID groups cannot be create"));
		}
		assertNull(pool("t2pool2"));
		try {
			pools.configurePoolToAddSpares(pool(POOL), 1);
			fail("spare configured with no unused HDD");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not sufficient to add 1 spares"));
		}
	}

	/** Project NFS and SMB sharing and general properties saved and read back; a bad purpose refused. */
	@Test
	public void c_savesProjectProperties() throws Exception {
		Project project = project(PROJECT);
		NetworkACL acl = new NetworkACL();
		acl.setIP("192.168.10.0/24");
		acl.setAccessMode("Read-Write");
		project.setNfsNetworkACLList(new ArrayList<>(Arrays.asList(acl)));
		projects.saveNFSPropertiesOfProject(project);
		project.setSharesmb("on");
		projects.saveCIFSPropertiesOfProject(project);
		project = project(PROJECT);
		assertEquals(1, project.getNfsNetworkACLList().size());
		assertEquals("192.168.10.0/24", project.getNfsNetworkACLList().get(0).getIP());
		assertEquals("Read-Write", project.getNfsNetworkACLList().get(0).getAccessMode());
		assertEquals("on", project.getSharesmb());

		project.setEdit(true);
		project.setRecordSize("64K");
		project.setQuotaEnabled(true);
		project.setQuota(5);
		project.setQuotaMetric("GiB");
		assertEquals("success", projects.saveGeneralPropertiesOfProject(project));
		project = project(PROJECT);
		assertEquals("64KiB", project.getRecordSize());
		assertTrue(project.isQuotaEnabled());
		assertEquals(5.0, project.getQuota(), 0.001);

		try {
			projects.getDefaultProjectTemplate("t2_no_such_purpose");
			fail("unknown purpose accepted");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("t2_no_such_purpose"));
		}
	}

	/** A project of a template purpose saved with a null protocol list gets all protocols (ProjectService). */
	@Test
	public void cb_savesPurposeProjectWithoutProtocols() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String[] r = TestServer.post("/projectService/saveGeneralPropertiesOfProject", "[{\"poolName\":\"" + POOL
				+ "\",\"projectName\":\"t2vsproj\",\"purpose\":\"virtual_server\",\"intendedProtocolList\":null,\"mountPoint\":\"/export/t2vsproj\","
				+ "\"dedup\":\"off\",\"copies\":\"1\",\"primaryCache\":\"all\",\"secondaryCache\":\"all\","
				+ "\"readonly\":\"off\",\"logbias\":\"latency\"}]", cookie);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("success"));
		Project project = project("t2vsproj");
		assertNotNull(project);
		assertEquals("virtual_server", project.getPurpose());
		assertEquals(Arrays.asList("NFS", "SMB", "FC", "iSCSI"), project.getIntendedProtocolList());
	}

	/** Scrub, clear errors, upgrade, export and import of the pool; its LUN comes back with its id and view. */
	@Test
	public void d_maintainsExportsAndImportsPool() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String vol = "\"" + POOL + "/Local/" + PROJECT + "/t2lun0\"";
		assertEquals("0", TestServer.post("/v1/createVolume", "[{\"poolName\":\"" + POOL + "\",\"projectName\":\"" + PROJECT
				+ "\",\"name\":\"t2lun0\",\"protocol\":\"iSCSI\",\"thinProvision\":true,\"volSize\":67108864},false]", cookie)[1]);
		assertEquals("0", TestServer.post("/v1/createMappingForVolume", "[" + vol + ",\"All\",\"default-" + POOL + "-iscsi-target-group\",5]", cookie)[1]);
		String lu = new ObjectMapper().readTree(TestServer.post("/subProjectService/getSubProject", "[" + vol + "]", cookie)[1]).get("luName").asText();
		Pool pool = pool(POOL);
		pools.scanPool(pool, 1);
		assertEquals(1, pools.getPoolConfig(pool).getData().getScanType());
		assertEquals(2, pools.getPoolConfig(pool).getData().getScanState());
		assertEquals(POOL, pools.clearPoolError(pool, null, false, false).getPoolName());
		pool = pools.upgradePool(pool);
		assertEquals(pool.getSpaVersion(), pool.getVersion());

		String guid = pool.getGuid();
		pools.exportPool(pool, false, false);
		assertNull(pool(POOL));
		pools.importPool(guid, POOL);
		assertNotNull(pool(POOL));
		assertNotNull(project(PROJECT));
		String[] r = TestServer.post("/v1/listLunsById", "[[\"" + lu + "\"]]", cookie);
		assertTrue(r[1], r[1].contains("\"commandStatus\":0") && r[1].contains("\"viewCount\":1"));
		r = TestServer.post("/volumeService/listViews", "[" + TestServer.post("/subProjectService/getSubProject", "[" + vol + "]", cookie)[1] + "]", cookie);
		assertTrue(r[1], r[1].contains("\"lunNbr\":5"));
	}

	/** The project is deleted (by the delete worker), then the pool destroyed with its datasets, a LUN with no views too. */
	@Test
	public void e_deletesProjectAndDestroysPool() throws Exception {
		String job = projects.deleteProject(project(PROJECT));
		assertTrue(job, !job.startsWith("Error"));
		assertNotNull(waitFor(() -> projects.checkIfDatasetExists(POOL + "/Local/" + PROJECT, true) ? null : Boolean.TRUE));
		TestServer.createProject(POOL, "t2lunproj");
		String[] r = TestServer.post("/v1/createVolume", "[{\"poolName\":\"" + POOL + "\",\"projectName\":\"t2lunproj\",\"name\":\"t2lun\","
				+ "\"protocol\":\"iSCSI\",\"thinProvision\":true,\"volSize\":67108864},false]",
				TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2]);
		assertEquals(r[1], "200", r[0]);
		pools.destroyPool(pool(POOL), true);
		assertNotNull(waitFor(() -> pool(POOL) == null ? Boolean.TRUE : null));
		assertFalse(TestServer.bean(org.jvnet.solaris.libzfs.LibZFS.class).exists(POOL + "/Local/t2lunproj"));
	}

	/**
	 * Through the JSON API: a one-disk pool expanded with a disk and given a spare (both
	 * clear the disks' labels against this node's keys), read back; then a new pool's disks validated.
	 */
	@Test
	public void f_expandsPoolAndValidatesDisks() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String[] r = TestServer.post("/poolService/createPool", "[{\"poolName\":\"t2pool3\"},\"c0t5000C50000A00001d0\",true,false]", cookie);
		assertEquals(r[1], "200", r[0]);
		pools.notifyPoolAdded("t2pool3", "POOL_CREATED");
		try {
			expandsPoolAndValidatesDisks(cookie);
		} finally {
			TestServer.destroyPool("t2pool3");
		}
	}

	private void expandsPoolAndValidatesDisks(String cookie) throws Exception {
		String[] r = TestServer.post("/poolService/addDisks", "[{\"poolName\":\"t2pool3\",\"poolConfig\":{"
				+ "\"data\":{\"children\":[{\"devName\":\"c0t5000C50000A00002d0\"}]},"
				+ "\"spare\":{\"children\":[{\"devName\":\"c0t5000C50000A00003d0\"}]}}},true,false]", cookie);
		assertEquals(r[1], "200", r[0]);
		r = TestServer.post("/poolService/getPoolConfig", "[{\"poolName\":\"t2pool3\"}]", cookie);
		JsonNode config = new ObjectMapper().readTree(r[1]);
		assertEquals(r[1], 2, config.path("data").path("children").size());
		assertEquals("c0t5000C50000A00003d0", config.path("spare").path("children").path(0).path("devName").asText());
		// validatePoolDisks takes a List<Pool>, which the JSON API (BaseWSController) hands over as maps:
		// called on the bean here
		VDevice disk = new VDevice();
		disk.setDevName("c0t5000C50000A00004d0");
		VDevice data = new VDevice();
		data.setChildren(new ArrayList<>(Arrays.asList(disk)));
		Pool pool = new Pool();
		pool.setPoolName("t2pool4");
		pool.setPoolConfig(new PoolConfig());
		pool.getPoolConfig().setData(data);
		pools.validatePoolDisks(Arrays.asList(pool), false);
		assertNull(pool("t2pool4"));
	}

	/** Through the JSON API: an all-SSD hybrid pool whose meta is a raidz group, which also gives the log its s0 slices. */
	@Test
	public void g_createsHybridPoolWithRaidzMeta() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String ssds = "{\"devName\":\"c0t5000CCA000B00001d0\"},{\"devName\":\"c0t5000CCA000B00002d0\"},{\"devName\":\"c0t5000CCA000B00003d0\"}";
		String[] r = TestServer.post("/poolService/createPool", "[{\"poolName\":\"t2pool5\",\"flags\":2,\"poolConfig\":{"
				+ "\"data\":{\"children\":[{\"devName\":\"c0t5000C50000A00001d0\"}]},"
				+ "\"meta\":{\"children\":[{\"devName\":\"raidz\",\"children\":[" + ssds + "]}]}}},true,\"\",\"\",\"\"]", cookie);
		assertEquals(r[1], "200", r[0]);
		try {
			r = TestServer.post("/poolService/getPoolConfig", "[{\"poolName\":\"t2pool5\"}]", cookie);
			assertEquals(r[1], 3, new ObjectMapper().readTree(r[1]).path("log").path("children").path(0).path("children").size());
		} finally {
			TestServer.destroyPool("t2pool5");
		}
	}

	static Project project(String name) {
		Pool pool = pool(POOL);
		if (pool == null) {
			return null;
		}
		for (Project p : projects.getProjectList(pool)) {
			if (p.getProjectName().equals(name)) {
				return p;
			}
		}
		return null;
	}
}
