package com.selsario.skywalk.syncreplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.selsario.skywalk.TestPeer;
import com.selsario.skywalk.TestServer;

import stubs.quorum.QuorumWitness;

/**
 * Job 23: synchronous replication between this array and the peer (TestPeer), with the quorum witness stand-in
 * (stubs/quorum) at ${syncrep.quorum.port} of 127.0.0.1. The partner itself can't be added between two
 * standalone arrays (no array management address without HA), so the job is followed through its witness.
 */
public class SyncReplicationJobTest {

	private static int quorumRows() throws Exception {
		return TestServer.db().queryForObject("select count(*) from syncrep_quorum", Integer.class);
	}

	/** Job 23: the witness saved on both arrays registers both with it (each reads its status with its signed token); deleting the pair unregisters them. */
	@Test
	public void job23QuorumWitnessSavedOnBothArraysAndDeletedWithThePair() throws Exception {
		TestPeer.start();
		QuorumWitness witness = QuorumWitness.start("127.0.0.1", 9443, "/quorum/v1/", "t23pass");
		File customerInfo = new File("/etc/zebi/cu.info");
		try {
			String a = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			String b = TestPeer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			TestServer.post("/customerInfoService/saveCustomerInfo", "[{\"customerName\":\"t23\",\"contactEmail\":\"t23@example.com\"}]", a);
			String[] r = TestServer.post("/replicationConfigService/requestReplicationTrust", "[\"admin\",\"admin\",\"" + TestPeer.ADDRESS + "\"]", a);
			assertEquals(r[1], "200", r[0]);

			// the witness refuses a wrong pass phrase: neither array keeps it
			r = TestServer.post("/syncReplicationService/saveSyncRepQuorumWitness", "[\"127.0.0.1\",\"wrong\",\"w\",\"" + TestPeer.ADDRESS + "\"]", a);
			assertEquals(r[1], "400", r[0]);
			assertEquals(0, quorumRows());
			r = TestServer.post("/syncReplicationService/saveSyncRepQuorumWitness", "[\"127.0.0.1\",\"t23pass\",\"w\",\"" + TestPeer.ADDRESS + "\"]", a);
			assertEquals(r[1], "200", r[0]);
			assertEquals(1, quorumRows());
			r = TestServer.post("/quorumService/test", "[\"getArrayStatus\",null,null,null,null]", a);
			assertTrue(r[1], r[1].contains("\"status\":\"Registered\""));
			r = TestPeer.post("/quorumService/test", "[\"getArrayStatus\",null,null,null,null]", b);
			assertTrue(r[1], r[1].contains("\"status\":\"Registered\""));

			r = TestServer.post("/syncReplicationService/deletePairConfiguration", "[\"" + TestPeer.ADDRESS + "\"]", a);
			assertEquals(r[1], "200", r[0]);
			assertEquals(0, quorumRows());
			r = TestPeer.post("/quorumService/test", "[\"getArrayStatus\",null,null,null,null]", b);
			assertEquals(r[1], "500", r[0]);
		} finally {
			witness.close();
			TestPeer.stop();
			customerInfo.delete();
		}
	}
}
