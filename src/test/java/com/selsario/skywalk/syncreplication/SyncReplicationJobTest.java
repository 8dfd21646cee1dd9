package com.selsario.skywalk.syncreplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import com.selsario.skywalk.TestPeer;

import stubs.quorum.QuorumWitness;

/**
 * Synchronous replication between two HA-pair arrays (TestPeer.startHaArray: array 1 at 127.0.0.5, array 2
 * at 127.0.0.7), as the UI runs it from array 1, with the quorum witness stand-in (stubs/quorum) at 127.0.0.1:9443.
 */
public class SyncReplicationJobTest {

	@AfterClass
	public static void stopArrays() {
		TestPeer.stopHaPair(1, "sp1");
		TestPeer.stopHaPair(2, "sp2");
	}

	static final String ACTIVE_IN_SYNC = ".*\"active\":true,.*\"currentState\":\"INSYNC\".*";

	/** The synchronous replication group as HA node n lists it, once it matches the pattern. */
	static String group(int n, String pattern) throws Exception {
		String l = "";
		for (int i = 0; i < 60 && !l.matches(pattern); i++) {
			Thread.sleep(5000);
			l = TestPeer.postHa(n, "/syncReplicationService/loadAllSyncRepConfig", "[]", TestPeer.loginHa(n))[1];
		}
		assertTrue(l, l.matches(pattern));
		return l.substring(1, l.length() - 1);
	}

	/**
	 * Partner and witness registered from array 1 (a wrong pass phrase refused), pools sp1 and sp2 as HA pool
	 * resources with floating addresses, the pool pair wizard, a project replicated until in sync, then giveover and
	 * takeover.
	 */
	@Test
	public void syncReplicationBetweenTwoHaArrays() throws Exception {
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

			// the wizard's partner pool, with the addresses connecting the pools: the pools' floating addresses
			r = TestPeer.postHa(2, "/syncReplicationService/getSyncRepWizardDestinationPoolData", "[{\"poolName\":\"sp1\",\"flags\":0},\"127.0.0.7\"]", a);
			assertTrue(r[1], r[1].contains("\"remoteToLocalMap\":{\"127.0.0.17\":[\"127.0.0.15\"]}"));

			// a project with a LUN, replicated to sp2 as the wizard saves it: the pool pair with its addresses in the pair's configuration
			assertEquals("\"success\"", TestPeer.postHa(2, "/projectService/saveGeneralPropertiesOfProject", "[{\"poolName\":\"sp1\",\"projectName\":\"sprj\","
					+ "\"mountPoint\":\"/sp1/sprj\",\"dedup\":\"off\",\"copies\":\"1\",\"primaryCache\":\"all\",\"secondaryCache\":\"all\",\"readonly\":\"off\",\"logbias\":\"latency\"}]", a)[1]);
			r = TestPeer.postHa(2, "/volumeService/addVolumeFromWizard", "[{\"target\":{\"subclassType\":\"iscsiTarget\",\"targetName\":\"iqn.2012-02.com.selsario:array1-sp1\","
					+ "\"targetGroup\":{\"targetGroupName\":\"default-sp1-iscsi-target-group\"}},\"initiatorList\":[{\"subclassType\":\"iscsiInitiator\",\"initiatorName\":"
					+ "\"iqn.1998-01.com.host:h1\",\"hostGroup\":{\"hostGroupName\":\"hg1\"}}]},{\"type\":\"Volume\",\"edit\":false,\"poolName\":\"sp1\",\"projectName\":\"sprj\","
					+ "\"name\":\"sv\",\"volSize\":64,\"volSizeUnit\":\"MiB\",\"blockSize\":\"16KiB\",\"thinProvisioning\":true}]", a);
			assertEquals(r[1], "200", r[0]);
			String guid = TestPeer.postHa(2, "/projectService/getProject", "[\"sp1/Local/sprj\"]", a)[1].replaceAll(".*?\"guid\":\"([^\"]*)\".*", "$1");
			String pair = TestPeer.postHa(2, "/syncReplicationService/getSyncRepPairConfiguration", "[]", a)[1].replace("\"syncRepPoolPairConfig\":[]",
					"\"syncRepPoolPairConfig\":[{\"localPoolName\":\"sp1\",\"partnerPoolName\":\"sp2\",\"partnerHostName\":\"127.0.0.7\","
					+ "\"localPoolFloatingIPList\":[\"127.0.0.15\"],\"partnerPoolFloatingIPList\":[\"127.0.0.17\"]}]");
			r = TestPeer.postHa(2, "/syncReplicationService/startSyncReplication", "[{\"guid\":\"" + guid + "\",\"poolName\":\"sp1\",\"projectName\":\"sprj\","
					+ "\"partnerHostName\":\"127.0.0.7\",\"partnerPoolName\":\"sp2\",\"partnerProjectName\":\"sprj\",\"syncRepPairConfig\":" + pair + "}]", a);
			assertTrue(r[1], r[1].contains("\"currentState\":\"SYNCING\""));
			group(2, ACTIVE_IN_SYNC);
			// the first sync ends by telling the witness that the group is in sync: a giveover before that collides with it
			for (int i = 0; i < 60 && !r[1].contains("\"status\":\"In Sync\""); i++) {
				Thread.sleep(1000);
				r = TestPeer.postHa(2, "/quorumService/test", "[\"getSRGStatus\",null,\"" + guid + "\",null,null]", a);
			}
			assertTrue(r[1], r[1].contains("\"status\":\"In Sync\""));
			String c = group(2, ACTIVE_IN_SYNC);

			// giveover from array 1: array 2's copy becomes the active one; takeover from array 1 takes it back
			assertEquals("200", TestPeer.postHa(2, "/syncReplicationService/giveOverSrg", "[" + c + "]", TestPeer.loginHa(2))[0]);
			group(4, ACTIVE_IN_SYNC);
			c = group(2, ".*\"active\":false,.*");
			assertEquals("200", TestPeer.postHa(2, "/syncReplicationService/takeOverSrg", "[" + c + "]", TestPeer.loginHa(2))[0]);
			group(4, ".*\"active\":false,.*");
			group(2, ACTIVE_IN_SYNC);
		} finally {
			witness.close();
		}
	}
}
