package com.selsario.skywalk.project;

import static org.junit.Assert.assertEquals;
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

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.project.dto.GenericProjectTemplate;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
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

	/** The system pool's database upgrade writes the trust store to /etc/zebi/ssl, which the host lacks. */
	static final File SSL = new File("/etc/zebi/ssl");
	static File createdSsl;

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
		FileUtils.deleteDirectory(new File("/export/" + PROJECT));
		if (createdSsl != null) {
			FileUtils.deleteDirectory(createdSsl);
			createdSsl = null;
		}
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

	/** Jobs 7 and 11: a pool on stand-in disks, a project from the template and a share, listed back. */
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

	/** Job 7: what the pool creation refuses - a taken name, too few disks left, an unknown layout. */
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

	/** Job 9: project NFS and SMB sharing and general properties saved and read back; a bad purpose refused. */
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

	/** Job 8: scrub, clear errors, upgrade, export and import of the pool. */
	@Test
	public void d_maintainsExportsAndImportsPool() throws Exception {
		Pool pool = pool(POOL);
		pools.scanPool(pool, 1);
		assertEquals(1, pools.getPoolConfig(pool).getData().getScanType());
		assertEquals(2, pools.getPoolConfig(pool).getData().getScanState());
		assertEquals(POOL, pools.clearPoolError(pool, null, false, false).getPoolName());
		pool = pools.upgradePool(pool);
		assertEquals(pool.getSpaVersion(), pool.getVersion());

		if (!SSL.exists()) {
			createdSsl = SSL.getParentFile().exists() ? SSL : SSL.getParentFile();
			assertTrue(SSL.mkdirs());
		}
		String guid = pool.getGuid();
		pools.exportPool(pool, false, false);
		assertNull(pool(POOL));
		pools.importPool(guid, POOL);
		assertNotNull(pool(POOL));
		assertNotNull(project(PROJECT));
	}

	/** Jobs 8 and 9: the project is deleted (by the delete worker), then the pool destroyed. */
	@Test
	public void e_deletesProjectAndDestroysPool() throws Exception {
		String job = projects.deleteProject(project(PROJECT));
		assertTrue(job, !job.startsWith("Error"));
		assertNotNull(waitFor(() -> projects.checkIfDatasetExists(POOL + "/Local/" + PROJECT, true) ? null : Boolean.TRUE));
		pools.destroyPool(pool(POOL), true);
		assertNotNull(waitFor(() -> pool(POOL) == null ? Boolean.TRUE : null));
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
