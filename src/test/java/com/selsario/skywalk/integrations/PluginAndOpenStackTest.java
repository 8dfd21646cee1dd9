package com.selsario.skywalk.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.dao.DownloadInfoDao;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.openstack.service.OpenStackService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.zebiplugin.service.ZebiPluginService;

/**
 * The OpenStack driver API and the download of tools and plug-ins through FileServlet.
 */
public class PluginAndOpenStackTest {

	/** An AIX plug-in file as the array ships it in /zebi/apps/aix; the highest number of a name is the latest. */
	private static final File AIX_PLUGIN = new File("/zebi/apps/aix/AIX_ODM_t6_aix_odm_2.tar");
	private static final File AIX_OLD_PLUGIN = new File("/zebi/apps/aix/AIX_ODM_t6_aix_odm_1.tar");

	private static final String POOL = "t6pool";
	private static boolean poolCreated;

	/** The topmost folder this test created for the plug-in files, removed afterwards. */
	private static File created;

	@Before
	public void login() throws Exception {
		TestServer.context(); // started first: the start clears this thread's security context
		TestServer.login("admin", "admin");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		for (File f : new File[] { AIX_PLUGIN, AIX_OLD_PLUGIN }) {
			String token = TestServer.bean(DownloadInfoDao.class).getDownloadTokenFromPath(f.getPath());
			if (token != null) {
				TestServer.bean(DownloadInfoDao.class).deleteByToken(token);
			}
			f.delete();
		}
		if (created != null) {
			FileUtils.deleteDirectory(created);
		}
		if (poolCreated) {
			TestServer.destroyPool(POOL);
		}
	}

	/** A plug-in file present on the array and the SNMP MIB are listed with a token link, and the link downloads it. */
	@SuppressWarnings("unchecked")
	@Test
	public void listsAndDownloadsThePluginFiles() throws Exception {
		File top = AIX_PLUGIN.getParentFile();
		while (!top.getParentFile().exists()) {
			top = top.getParentFile();
		}
		if (!top.exists()) {
			created = top;
		}
		FileUtils.writeStringToFile(AIX_PLUGIN, "t6 aix odm 2\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(AIX_OLD_PLUGIN, "t6 aix odm 1\n", StandardCharsets.UTF_8);
		ZebiPluginService plugins = TestServer.bean(ZebiPluginService.class);
		plugins.initialize(); // as at start: registers a download token for each plug-in file present

		String[] cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null);
		String[] info = TestServer.post("/zebiPluginService/getZebiPluginInfo", "[]", cookie[2]);
		assertEquals(info[1], "200", info[0]);
		Map<String, Object> map = new com.fasterxml.jackson.databind.ObjectMapper().readValue(info[1], Map.class);
		Map<String, Map<String, String>> list = (Map<String, Map<String, String>>) map.get("pluginMap");
		assertTrue(info[1], list.containsKey("vCenter Plugin"));
		String link = list.get("AIX Plugin").get("AIX_ODM_t6_aix_odm");
		assertTrue(link, link.startsWith("/zebi/apps/filedownload?token="));

		Object[] got = get(link, cookie[2]);
		assertEquals(200, got[0]);
		assertEquals("t6 aix odm 2\n", got[1]);
		// the agent's MIB, shipped with the web application
		Object[] mib = get(list.get("SNMP MIB").values().iterator().next(), cookie[2]);
		assertEquals(200, mib[0]);
		assertTrue(((String) mib[1]).startsWith("-- The MIB of the array's SNMP agent") && ((String) mib[1]).contains("::= { enterprises 43906 }"));
		assertEquals(404, get("/zebi/apps/filedownload?token=t6-no-such-token", cookie[2])[0]);
		assertEquals(404, get("/zebi/apps/filedownload?token=", cookie[2])[0]);
	}

	/** PluginController: GET /file/{name} serves the plug-in file /WEB-INF/plugins/{name}.html. */
	@Test
	public void servesAPluginFile() throws Exception {
		File plugin = new File("src/main/webapp/WEB-INF/plugins/t6plugin.html");
		boolean folderCreated = plugin.getParentFile().mkdirs();
		FileUtils.writeStringToFile(plugin, "<html>t6 plug-in</html>\n", StandardCharsets.UTF_8);
		try {
			String[] cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null);
			Object[] got = get("/zebi/file/t6plugin", cookie[2]);
			assertEquals(200, got[0]);
			assertEquals("<html>t6 plug-in</html>\n", got[1]);
		} finally {
			FileUtils.deleteQuietly(folderCreated ? plugin.getParentFile() : plugin);
		}
	}

	/** The OpenStack driver (its /openstack route is off as configured) creates, resizes, opens and deletes a share and clones a volume. */
	@Test
	public void openStackDriverManagesAShare() throws Exception {
		String[] cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null);
		assertNotEquals("200", TestServer.post("/openstack/getArrayStats", "[]", cookie[2])[0]);
		TestServer.createPool(POOL);
		poolCreated = true;
		TestServer.login("admin", "admin");
		OpenStackService openstack = TestServer.bean(OpenStackService.class);
		String path = POOL + "/Local/t6proj/t6share";

		// the driver's own default project asks for lz4, which the stand-in pool (compression "off") refuses
		TestServer.createProject(POOL, "t6proj");
		String export = openstack.createShare(POOL, "t6proj", "t6share", "NFS");
		assertTrue(export, export.endsWith(" /" + POOL + "/t6proj/t6share\""));
		assertTrue(openstack.getArrayStats().get(OpenStackService.POOLS).toString().contains(POOL));

		openstack.resizeShare(path, "5", "GB");
		Share share = (Share) TestServer.bean(SubProjectService.class).getSubProject(path);
		assertEquals(5.0, share.getQuota(), 0.0);
		assertEquals("GiB", share.getQuotaMetric()); // sizes are kept in binary units

		openstack.shareAllowAccess(path, "NFS", "ip", "10.61.5.7", "rw");
		assertTrue(openstack.listAccessRules(path, "NFS").toString().contains("10.61.5.7"));

		openstack.deleteShare(path, true, true);
		assertFalse(TestServer.bean(ProjectService.class).dataSetPathExists(path));

		// a Cinder volume cloned from a volume (its temporary snapshot cloned through misc.pl cloneDataset)
		IPublicAPI_V1_0.Volume_V1_0 v = new IPublicAPI_V1_0.Volume_V1_0();
		v.poolName = POOL;
		v.projectName = "t6proj";
		v.name = "t6cinder";
		v.protocol = "iSCSI";
		v.thinProvision = true;
		v.volSize = 64L << 20;
		v.local = true;
		assertEquals(0, openstack.createVolume(v, false));
		IPublicAPI_V1_0.Volume_V1_0 clone = new IPublicAPI_V1_0.Volume_V1_0();
		clone.poolName = POOL;
		clone.projectName = "t6proj";
		clone.name = "t6cinderclone";
		clone.local = true;
		openstack.createClonedVolume(v, clone);
		assertTrue(TestServer.bean(ProjectService.class).dataSetPathExists(POOL + "/Local/t6proj/t6cinderclone"));
		openstack.deleteVolume(POOL + "/Local/t6proj/t6cinderclone", true, true);
		openstack.deleteVolume(POOL + "/Local/t6proj/t6cinder", true, true);
		try {
			openstack.resizeVolume(POOL + "/Local/t6proj/t6vol", "10", "GB");
			fail("resized a volume that does not exist");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Can't resize volume"));
		}
	}

	/** GETs a path of the server (with its /zebi prefix) in the session; returns the status and the body. */
	private static Object[] get(String path, String cookie) throws Exception {
		TestServer.context();
		Field f = TestServer.class.getDeclaredField("port");
		f.setAccessible(true);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + f.get(null) + path).openConnection();
		c.setRequestProperty("Cookie", cookie);
		int status = c.getResponseCode();
		String body = "";
		if (status < 400) {
			try (InputStream in = c.getInputStream()) {
				body = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
		return new Object[] { status, body };
	}
}
