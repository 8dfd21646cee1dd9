package com.selsario.skywalk.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.selsario.skywalk.TestPeer;
import com.selsario.skywalk.TestServer;

/**
 * Job 21: a one-shot copy of a project to the other array (TestPeer, a second instance on 127.0.0.2), trusted
 * first (job 5), through the public API as a user runs it: the copy lands on the peer with its snapshot, and the
 * copy's status and lists answer.
 */
public class CopyJobTest {

	/** The copy task's status once it has ended (or after 30 s). */
	private static String copyStatus(String task, String cookie) throws Exception {
		String status = "";
		for (int i = 0; i < 150 && !status.matches(".*\"status\":\"(COMPLETED|ERROR|ABORTED)\".*"); i++) {
			Thread.sleep(200);
			status = TestServer.post("/v2/getCopyStatus", "[\"" + task + "\"]", cookie)[1];
		}
		return status;
	}

	/** Job 21: a local copy of a project with a LUN runs to its end (the volume is copied range by range up to its end). */
	@Test
	public void job21LocalCopyOfAProjectWithALun() throws Exception {
		String a = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		TestServer.createPool("t21loc");
		try {
			TestServer.createProject("t21loc", "t21lproj");
			String[] r = TestServer.post("/v1/createVolume", "[{\"poolName\":\"t21loc\",\"projectName\":\"t21lproj\",\"name\":\"t21vol\","
					+ "\"protocol\":\"iSCSI\",\"thinProvision\":true,\"volSize\":67108864},false]", a);
			assertEquals(r[1], "0", r[1]);
			r = TestServer.post("/v2/copyDataset", "[{\"poolName\":\"t21loc\",\"projectName\":\"t21lproj\"},"
					+ "{\"hostName\":\"\",\"poolName\":\"t21loc\",\"projectName\":\"t21lcopy\"}]", a);
			assertEquals(r[1], "200", r[0]);
			String task = r[1].replace("\"", "");
			r[1] = copyStatus(task, a);
			assertTrue(r[1], r[1].contains("\"status\":\"COMPLETED\""));
		} finally {
			TestServer.destroyPool("t21loc");
		}
	}

	@Test
	public void job21CopyProjectToThePeer() throws Exception {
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
			r = TestServer.post("/v2/copyDataset", "[{\"poolName\":\"t21src\",\"projectName\":\"t21proj\",\"snapshot\":\"t21snap\"},"
					+ "{\"hostName\":\"" + TestPeer.ADDRESS + "\",\"poolName\":\"t21tgt\",\"projectName\":\"t21copy\"}]", a);
			assertEquals(r[1], "200", r[0]);
			String task = r[1].replace("\"", "");
			r[1] = copyStatus(task, a);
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
		} finally {
			TestPeer.stop();
			customerInfo.delete();
			TestServer.destroyPool("t21src");
			org.apache.commons.io.FileUtils.deleteDirectory(new File("/t21tgt"));
		}
	}
}
