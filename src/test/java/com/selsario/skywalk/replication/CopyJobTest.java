package com.selsario.skywalk.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.selsario.skywalk.TestPeer;
import com.selsario.skywalk.TestServer;

/**
 * A one-shot copy of a project to the other array (TestPeer, a second instance on 127.0.0.2), trusted
 * first (machine trust), through the public API as a user runs it: the copy lands on the peer with its snapshot, and the
 * copy's status and lists answer.
 */
public class CopyJobTest {

	/** Copies t21src/t21proj to the peer's pool as t21copy, through the public API, with the given snapshot. */
	private static String[] copy(String cookie, String snapshot) throws Exception {
		String[] r = TestServer.post("/v2/copyDataset", "[{\"poolName\":\"t21src\",\"projectName\":\"t21proj\",\"snapshot\":\"" + snapshot + "\"},"
				+ "{\"hostName\":\"" + TestPeer.ADDRESS + "\",\"poolName\":\"t21tgt\",\"projectName\":\"t21copy\"}]", cookie);
		assertEquals(r[1], "200", r[0]);
		return r;
	}

	/** The copy's status once it has ended. */
	private static String[] copyStatus(String cookie, String task) throws Exception {
		String[] r = { "", "" };
		for (int i = 0; i < 150 && !r[1].matches(".*\"status\":\"(COMPLETED|ERROR|ABORTED)\".*"); i++) {
			Thread.sleep(200);
			r = TestServer.post("/v2/getCopyStatus", "[\"" + task + "\"]", cookie);
		}
		return r;
	}

	/**
	 * A local copy of a project with a LUN runs to its end (the volume is copied range by range up to its end);
	 * its share shared over SMB under a name stays shared under a new name.
	 */
	@Test
	public void localCopyOfAProjectWithALun() throws Exception {
		String a = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		TestServer.createPool("t21loc");
		try {
			TestServer.createProject("t21loc", "t21lproj");
			String[] r = TestServer.post("/v1/createVolume", "[{\"poolName\":\"t21loc\",\"projectName\":\"t21lproj\",\"name\":\"t21vol\","
					+ "\"protocol\":\"iSCSI\",\"thinProvision\":true,\"volSize\":67108864},false]", a);
			assertEquals(r[1], "0", r[1]);
			assertEquals("200", TestServer.post("/v2/createShare", "[\"t21loc\",\"t21lproj\",\"t21lshare\",[]]", a)[0]);
			r = TestServer.post("/v2/setSMBSharingOnShare", "[\"t21loc/Local/t21lproj/t21lshare\",true,\"t21smb\",false]", a);
			assertEquals(r[1], "200", r[0]);
			r = TestServer.post("/v2/copyDataset", "[{\"poolName\":\"t21loc\",\"projectName\":\"t21lproj\"},"
					+ "{\"hostName\":\"\",\"poolName\":\"t21loc\",\"projectName\":\"t21lcopy\"}]", a);
			assertEquals(r[1], "200", r[0]);
			String task = r[1].replace("\"", "");
			r = copyStatus(a, task);
			assertTrue(r[1], r[1].contains("\"status\":\"COMPLETED\""));
			r = TestServer.post("/v2/getShare", "[\"t21loc/Local/t21lcopy/t21lshare\"]", a);
			assertTrue(r[1], r[1].contains("\"cifsDisplayName\":\"t21lshare\"") && r[1].contains("\"sharesmb\":\"on\""));
		} finally {
			TestServer.destroyPool("t21loc");
		}
	}

	/**
	 * A copy to the other array without a snapshot named for it, whose target cannot be reached (the peer is
	 * trusted but down), ends in an error and leaves no replication config of the copy behind in the source pool.
	 */
	@Test
	public void copyToAnUnreachablePeerLeavesNoConfig() throws Exception {
		TestPeer.start();
		File customerInfo = new File("/etc/zebi/cu.info");
		try {
			String a = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			assertEquals("200", TestServer.post("/customerInfoService/saveCustomerInfo",
					"[{\"customerName\":\"t21\",\"contactEmail\":\"t21@example.com\"}]", a)[0]);
			String[] r = TestServer.post("/replicationConfigService/requestReplicationTrust", "[\"admin\",\"admin\",\"" + TestPeer.ADDRESS + "\"]", a);
			assertEquals(r[1], "200", r[0]);
			TestPeer.stop();

			TestServer.createPool("t21down");
			TestServer.createProject("t21down", "t21dproj");
			r = TestServer.post("/v2/copyDataset", "[{\"poolName\":\"t21down\",\"projectName\":\"t21dproj\"},"
					+ "{\"hostName\":\"" + TestPeer.ADDRESS + "\",\"poolName\":\"t21tgt\",\"projectName\":\"t21dcopy\"}]", a);
			assertEquals(r[1], "200", r[0]);
			r = copyStatus(a, r[1].replace("\"", ""));
			assertTrue(r[1], r[1].contains("\"status\":\"ERROR\""));
			// (the config is deleted just after the task reports the error)
			int configs = -1;
			for (int i = 0; i < 50 && configs != 0; i++) {
				Thread.sleep(200);
				configs = TestServer.poolDb("t21down").queryForObject("select count(*) from replication_config where project = ?", Integer.class, "t21dproj");
			}
			assertEquals(0, configs);
		} finally {
			TestPeer.stop();
			customerInfo.delete();
			TestServer.destroyPool("t21down");
		}
	}

	@Test
	public void copyProjectToThePeer() throws Exception {
		TestPeer.start();
		File customerInfo = new File("/etc/zebi/cu.info");
		try {
			String a = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			String b = TestPeer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			assertEquals("200", TestServer.post("/customerInfoService/saveCustomerInfo",
					"[{\"customerName\":\"t21\",\"contactEmail\":\"t21@example.com\"}]", a)[0]);
			String[] r = TestServer.post("/replicationConfigService/requestReplicationTrust", "[\"admin\",\"admin\",\"" + TestPeer.ADDRESS + "\"]", a);
			assertEquals(r[1], "200", r[0]);
			String disk = java.nio.file.Files.readAllLines(new File("stubs/native/disks.conf").toPath()).stream()
					.filter(l -> !l.startsWith("#")).findFirst().get().split("\\s+")[0];
			r = TestPeer.post("/poolService/createPool", "[{\"poolName\":\"t21tgt\"},\"" + disk + "\",true,false]", b);
			assertEquals(r[1], "200", r[0]);
			Thread.sleep(3000);

			TestServer.createPool("t21src");
			TestServer.createProject("t21src", "t21proj");
			assertEquals("200", TestServer.post("/v2/createShare", "[\"t21src\",\"t21proj\",\"t21share\",[]]", a)[0]);
			// the project is shared over SMB (its SMB name is its own name)
			String project = TestServer.post("/projectService/getProject", "[\"t21src/Local/t21proj\"]", a)[1];
			r = TestServer.post("/projectService/saveCIFSPropertiesOfProject", "[" + project.replace("\"sharesmb\":\"off\"", "\"sharesmb\":\"on\"") + "]", a);
			assertEquals(r[1], "200", r[0]);
			r = copy(a, "t21snap");
			String task = r[1].replace("\"", "");
			r = copyStatus(a, task);
			assertTrue(r[1], r[1].contains("\"status\":\"COMPLETED\""));
			assertTrue(r[1], r[1].contains("\"completedDatasets\":[\"t21tgt/Local/t21copy\"]"));
			assertTrue(TestServer.post("/v2/listAllCopyOperations", "[]", a)[1].contains(task));
			assertEquals("[]", TestServer.post("/v2/listRunningCopyOperations", "[]", a)[1]);
			// the web UI's route to the same task
			r = TestServer.post("/copyUIService/getCopyOperationsInPool", "[\"t21src\",false]", a);
			assertEquals(r[1], "[\"" + task + "\"]", r[1]);
			// on the peer: the copy is a local project there, with its share and the snapshot
			r = TestPeer.post("/v2/listShares", "[\"t21tgt\",\"t21copy\",true]", b);
			assertTrue(r[1], r[1].contains("t21share"));
			r = TestPeer.post("/v2/listSnapshots", "[\"t21tgt/Local/t21copy/t21share\",\"\"]", b);
			assertEquals("[\"t21snap\"]", r[1]);

			// the same copy again (on a snapshot of its own) collides with the first and leaves no snapshot behind
			r = copyStatus(a, copy(a, "")[1].replace("\"", ""));
			assertTrue(r[1], r[1].contains("already exist at target and contain datasets that would cause name collision"));
			// (the task deletes its snapshot just after it reports the error)
			String snapshots = "";
			for (int i = 0; i < 50 && !snapshots.equals("[]"); i++) {
				Thread.sleep(200);
				snapshots = TestServer.post("/v2/listSnapshots", "[\"t21src/Local/t21proj/t21share\",\"\"]", a)[1];
			}
			assertEquals("[]", snapshots);
			// the copy's SMB name was set there (the program shows it only in its log when it cannot)
			assertTrue(!FileUtils.readFileToString(new File("target/peer.log"), StandardCharsets.UTF_8).contains("cannot change SHARESMB property"));
		} finally {
			TestPeer.stop();
			customerInfo.delete();
			TestServer.destroyPool("t21src");
			org.apache.commons.io.FileUtils.deleteDirectory(new File("/t21tgt"));
		}
	}
}
