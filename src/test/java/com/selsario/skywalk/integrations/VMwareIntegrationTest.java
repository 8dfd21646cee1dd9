/*
 * Exercises the VMware integration with no reachable vCenter. It covers registration flags and
 * pool, project and dataset queries through the /vcp JSON API, and VMWareAccessService's handling
 * of server definitions. Connect attempts go to a free local port with nothing listening, so they
 * fail, and the tests check that nothing is saved. Definitions are inserted directly through
 * VMWareServerDao, with passwords encrypted by the stringEncryptor bean, and are found again by
 * host name in the service's listing. Each test removes the definitions it stored.
 */
package com.selsario.skywalk.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.vmware.dao.VMWareServerDao;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.openstack.service.OpenStackService;
import com.selsario.skywalk.security.util.StringEncryptor;

/**
 * vCenter/ESX registration, VAAI plug-in install and the vCenter plug-in API (/vcp/...). There is no
 * vCenter here: the jobs are followed up to the vim25 connect, which must fail cleanly and save nothing.
 */
public class VMwareIntegrationTest {

	/**
	 * Overwritten before each test with the cookie of a fresh login.
	 */
	private static String cookie;

	@Before
	public void login() throws Exception {
		TestServer.context(); // started first: the start clears this thread's security context
		TestServer.login("admin", "admin");
		// post answers with status at [0], body at [1] and session cookie at [2]. The body serves
		// as the assertion message.
		String[] r = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null);
		assertEquals(r[1], "200", r[0]);
		cookie = r[2];
	}

	/** The plug-in marks the array registered with its vCenter, which saves the vCenter's definition. */
	@Test
	public void vcpRegistersTheArrayWithAVCenter() throws Exception {
		// A one-argument array. Its vcenterName and instance uuid identify the vCenter both for
		// the flag calls and for the saved definition looked up below.
		String spec = "[{\"vcenters\":[{\"vcenterName\":\"127.0.0.61\",\"vcenterInstanceUuid\":\"t6-vc-uuid\"}]}]";
		// The answer is a plain boolean, so the body is trimmed. It starts false, which assumes
		// this uuid is not registered yet.
		assertEquals("false", TestServer.post("/vcp/getArrayRegistered", spec, cookie)[1].trim());
		String[] set = TestServer.post("/vcp/setArrayRegistered", spec, cookie);
		assertEquals(set[1], "200", set[0]);
		assertEquals("true", TestServer.post("/vcp/getArrayRegistered", spec, cookie)[1].trim());
		// setArrayRegistered saved a definition for the uuid. The first match is taken, and its
		// hostname holds the vcenterName sent.
		VMWareServer saved = TestServer.bean(VMWareServerDao.class).findByInstanceUuid("t6-vc-uuid").get(0);
		assertEquals("127.0.0.61", saved.getHostname());
		assertTrue(saved.isArrayRegistered());

		String[] info = TestServer.post("/vcp/getArrayInfo", "[]", cookie);
		assertEquals(info[1], "200", info[0]);
		assertTrue(info[1], info[1].contains("INTELLIFLASH_ARRAY_GUID") && info[1].contains("FCSUPPORT"));

		// a datastore spec is checked for its required properties, then for a vCenter the array knows
		String spec1 = "{\"vcenterName\":\"t6-unknown-vc\",\"name\":\"t6ds\",\"type\":\"nas\",\"nasProtocol\":\"NFS\","
				+ "\"sharedHosts\":\"t6esx\",\"serviceIp\":\"127.0.0.1\",\"poolName\":\"t6pool\",\"projectName\":\"t6proj\","
				+ "\"diskUsageAlertThreshold\":90,\"diskUsageWarningThreshold\":80";
		// spec1 has no closing brace, so each request appends its own ending. The first, without
		// purpose, fails the required-property check. The second adds purpose and gets past that
		// check, only to fail on the unknown vCenter.
		String[] ds = TestServer.post("/vcp/provisionDatastore", "[" + spec1 + "}]", cookie);
		assertNotEquals("200", ds[0]);
		assertTrue(ds[1], ds[1].contains("required properties are not set"));
		ds = TestServer.post("/vcp/provisionDatastore", "[" + spec1 + ",\"purpose\":\"VMware\"}]", cookie);
		assertNotEquals("200", ds[0]);
		assertTrue(ds[1], ds[1].contains("is not registered"));

		// Unsetting the flag and deleting the saved row through the DAO leave no trace of this
		// test.
		assertEquals("200", TestServer.post("/vcp/unsetArrayRegistered", spec, cookie)[0]);
		assertEquals("false", TestServer.post("/vcp/getArrayRegistered", spec, cookie)[1].trim());
		TestServer.bean(VMWareServerDao.class).deleteById(saved.getId());
	}

	/**
	 * The plug-in's pool, project and dataset queries list what the array holds, filtered by their key, each
	 * answer with its id; the existence query answers.
	 */
	@Test
	public void vcpListsPoolsProjectsAndDatasets() throws Exception {
		// The pool is destroyed in finally, which also removes the projects and shares made inside
		// it.
		TestServer.createPool("t6vcpool");
		try {
			TestServer.createProject("t6vcpool", "t6vcproj");
			TestServer.createProject("t6vcpool", "t6vcother");
			// One share per project, so the filters below can be seen working. Project t6vcother
			// holds a share also named t6vcother.
			TestServer.bean(OpenStackService.class).createShare("t6vcpool", "t6vcproj", "t6vcshare", "NFS");
			TestServer.bean(OpenStackService.class).createShare("t6vcpool", "t6vcother", "t6vcother", "NFS");
			String path = "t6vcpool/Local/t6vcproj/t6vcshare";
			String[] pools = TestServer.post("/vcp/querySelsarioPool", "[false]", cookie);
			assertEquals(pools[1], "200", pools[0]);
			assertTrue(pools[1], pools[1].contains("\"name\":\"t6vcpool\""));
			// queryKey name with value t6vcproj keeps only that project. Its id is the path
			// pool/Local/project.
			String[] projects = TestServer.post("/vcp/querySelsarioProject", "[{\"poolName\":\"t6vcpool\",\"protocol\":\"NFS\",\"queryKey\":\"name\",\"queryValue\":\"t6vcproj\"}]", cookie);
			assertTrue(projects[1], projects[1].contains("\"id\":\"t6vcpool/Local/t6vcproj\"") && !projects[1].contains("t6vcother"));
			// Without a queryKey, the share of t6vcproj must be listed with its path, its parent
			// project and a non-null id.
			String[] datasets = TestServer.post("/vcp/querySelsarioDataset", "[{\"poolName\":\"t6vcpool\",\"project\":\"t6vcproj\",\"protocol\":\"NFS\",\"type\":\"NFS_SHARE\",\"queryValue\":\"t6vcproj\"}]", cookie);
			assertTrue(datasets[1], datasets[1].contains("\"path\":\"" + path + "\"") && datasets[1].contains("\"parentProject\":\"t6vcproj\"")
					&& !datasets[1].contains("\"id\":null"));
			// Searching t6vcother for the name t6vcshare finds nothing, since that share lives in
			// t6vcproj. The answer is an empty JSON array.
			datasets = TestServer.post("/vcp/querySelsarioDataset", "[{\"poolName\":\"t6vcpool\",\"project\":\"t6vcother\",\"protocol\":\"NFS\",\"type\":\"NFS_SHARE\",\"queryKey\":\"name\",\"queryValue\":\"t6vcshare\"}]", cookie);
			assertEquals("[]", datasets[1].trim());
			// Existence is asked by full path. Appending x gives a path that does not exist, so
			// the answer is false.
			assertEquals("true", TestServer.post("/vcp/querySelsarioDatasetExistance", "[\"" + path + "\"]", cookie)[1].trim());
			assertEquals("false", TestServer.post("/vcp/querySelsarioDatasetExistance", "[\"" + path + "x\"]", cookie)[1].trim());
		} finally {
			TestServer.destroyPool("t6vcpool");
		}
	}

	/** A stored definition is listed with its password decrypted; new ones are refused when vCenter is not there. */
	@Test
	public void vCenterDefinitionsAndConnectFailures() throws Exception {
		VMWareAccessService vmware = TestServer.bean(VMWareAccessService.class);
		// The stored row must hold the encrypted form; the listing is expected to return it
		// decrypted.
		StringEncryptor encryptor = TestServer.context().getBean("stringEncryptor", StringEncryptor.class);
		VMWareServer stored = server("127.0.0.62", null, encryptor.encrypt("t6secret"));
		stored.setInstanceUuid("t6-vc-uuid2");
		TestServer.bean(VMWareServerDao.class).insert(stored);

		VMWareServer listed = find(vmware, "127.0.0.62");
		assertEquals("t6secret", listed.getPassword());
		try {
			// A second definition with the same host name, even with another password, is refused
			// with EZEBI_RESOURCE_EXIST.
			vmware.saveVMWareServerDefinition(server("127.0.0.62", null, "other"));
			fail("a second definition of the same server was saved");
		} catch (ZebiException e) {
			assertEquals(ZebiErrorCode.EZEBI_RESOURCE_EXIST, e.getZebiErrorCode());
		}

		int port;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so the connects below fail.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		VMWareServer absent = server("127.0.0.1", String.valueOf(port), "t6pass");
		try {
			vmware.saveVMWareServerDefinition(absent);
			fail("saved a vCenter that could not be reached");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Remote connection Failure to 127.0.0.1"));
		}
		// The failed save left no definition for 127.0.0.1.
		assertEquals(null, find(vmware, "127.0.0.1"));
		try {
			vmware.testVMWareServerConnect(server("127.0.0.1", String.valueOf(port), "t6pass"));
			fail("connect test passed without a vCenter");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error accessing vm-ware server"));
		}
		// the masked password is only accepted for a stored server
		VMWareServer masked = server("127.0.0.1", String.valueOf(port), "****************");
		try {
			vmware.testVMWareServerConnect(masked);
			fail("masked password accepted for an unknown server");
		} catch (ZebiException e) {
			assertEquals(ZebiErrorCode.EZEBI_PERMISSION_DENIED, e.getZebiErrorCode());
		}
		// Only the ESX host name is set; the install fails on the vCenter connect, and its message
		// names that host.
		VMWareHost esx = new VMWareHost();
		esx.setEsxServerName("t6esx");
		try {
			vmware.installVAAIPlugin(server("127.0.0.1", String.valueOf(port), "t6pass"), esx);
			fail("VAAI plug-in installed without a vCenter");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error installing VAAI NFS Plugin on ESXi host t6esx"));
		}

		// listed came from the service's listing, so the service itself deletes it.
		vmware.deleteVMWareServerDefinition(listed);
		assertEquals(null, find(vmware, "127.0.0.62"));
	}

	/**
	 * Replacing a stored definition with one whose host cannot be reached fails. The old
	 * definition stays listed, and nothing is listed under the new host.
	 */
	@Test
	public void editingAServerToAnUnreachableHostKeepsTheOldDefinition() throws Exception {
		VMWareAccessService vmware = TestServer.bean(VMWareAccessService.class);
		StringEncryptor encryptor = TestServer.context().getBean("stringEncryptor", StringEncryptor.class);
		VMWareServer stored = server("127.0.0.63", null, encryptor.encrypt("t6secret"));
		stored.setInstanceUuid("t6-vc-uuid3");
		TestServer.bean(VMWareServerDao.class).insert(stored);
		VMWareServer listed = find(vmware, "127.0.0.63");

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		try {
			vmware.editVMWareServerDefinition(listed, server("127.0.0.1", String.valueOf(port), "t6pass"));
			fail("a vCenter that could not be reached replaced the stored one");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.1"));
		}
		assertNotEquals(null, find(vmware, "127.0.0.63"));
		assertEquals(null, find(vmware, "127.0.0.1"));

		vmware.deleteVMWareServerDefinition(listed);
	}

	/**
	 * Builds a vCenter definition with the fixed user t6user. A null port is passed through as is.
	 */
	private static VMWareServer server(String host, String port, String password) {
		VMWareServer s = new VMWareServer();
		s.setHostname(host);
		s.setPort(port);
		s.setUsername("t6user");
		s.setPassword(password);
		s.setVcenter(true);
		return s;
	}

	/**
	 * Linear search of the service's listing by host name, returning the first match or null.
	 * Calling equals on the argument copes with listed entries that have no hostname.
	 */
	private static VMWareServer find(VMWareAccessService vmware, String host) {
		for (VMWareServer s : vmware.getVMServerDefinitions()) {
			if (host.equals(s.getHostname())) {
				return s;
			}
		}
		return null;
	}
}
