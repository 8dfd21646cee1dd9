package com.selsario.skywalk.syncreplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import com.selsario.skywalk.TestPeer;

import stubs.quorum.QuorumWitness;

/**
 * Job 23: synchronous replication between two HA-pair arrays (TestPeer.startHaArray: array 1 at 127.0.0.5, array 2
 * at 127.0.0.7), as the UI runs it from array 1, with the quorum witness stand-in (stubs/quorum) at 127.0.0.1:9443.
 */
public class SyncReplicationJobTest {

	@AfterClass
	public static void stopArrays() {
		TestPeer.stopHaPair(1, "sp1");
		TestPeer.stopHaPair(2, "sp2");
	}

	/**
	 * Job 23: partner and witness registered from array 1 (a wrong pass phrase refused), pools sp1 and sp2 as HA pool
	 * resources with floating addresses, then the pool pair wizard (where the job stops).
	 */
	@Test
	public void job23SyncReplicationBetweenTwoHaArrays() throws Exception {
		TestPeer.startHaArray(1);
		TestPeer.startHaArray(2);
		QuorumWitness witness = QuorumWitness.start("127.0.0.1", 9443, "/quorum/v1/", "t23pass");
		try {
			String a = TestPeer.loginHa(2);
			String b = TestPeer.loginHa(4);
			TestPeer.haPool(2, "sp1", "127.0.0.15", a);
			TestPeer.haPool(4, "sp2", "127.0.0.17", b);
			String[] r = TestPeer.postHa(2, "/syncReplicationService/syncrepRegistration", "[{\"partnerHostName\":\"127.0.0.7\",\"userName\":\"admin\","
					+ "\"password\":\"admin\"},{\"hostName\":\"127.0.0.1\",\"passPhrase\":\"t23pass\",\"description\":\"w\"}]", a);
			assertEquals(r[1], "200", r[0]);
			// the witness refuses a wrong pass phrase: both arrays stay registered with the right one
			r = TestPeer.postHa(2, "/syncReplicationService/editQuorumWitnessData", "[{\"hostName\":\"127.0.0.1\",\"passPhrase\":\"wrong\"},\"127.0.0.7\"]", a);
			assertTrue(r[1], r[1].contains("Unable to register syncrep quorum to partner"));
			r = TestPeer.postHa(2, "/quorumService/test", "[\"getArrayStatus\",null,null,null,null]", a);
			assertTrue(r[1], r[1].contains("\"status\":\"Registered\""));
			r = TestPeer.postHa(4, "/quorumService/test", "[\"getArrayStatus\",null,null,null,null]", b);
			assertTrue(r[1], r[1].contains("\"status\":\"Registered\""));

			// the wizard's partner pools and the addresses connecting the pools: the job stops here, as no iSCSI target
			// port (3260) answers on the partner pool's floating address (the reachability check of the pools' addresses)
			r = TestPeer.postHa(2, "/syncReplicationService/getSyncRepWizardDestinationPoolData", "[{\"poolName\":\"sp1\",\"flags\":0},\"127.0.0.7\"]", a);
			assertTrue(r[1], r[1].contains("Unable to fetch connecting data IPs"));
		} finally {
			witness.close();
		}
	}
}
