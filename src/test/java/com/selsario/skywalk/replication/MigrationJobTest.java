package com.selsario.skywalk.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import com.selsario.skywalk.TestPeer;

/**
 * A LUN of array 1 (HA pair 1, 127.0.0.5) migrated online to array 2 (HA pair 2, 127.0.0.7) as the
 * migration wizard of the source array runs it: each array's pool is an HA resource with a floating address,
 * array 2 is made the migration partner, the wizard's checks pass, the configuration is saved (on both arrays),
 * the migration is prepared (the destination LUN made, the internal iSCSI paths set), runs until ready to cut over,
 * and is cut over by hand.
 */
public class MigrationJobTest {

	static final int SRC = 2, DST = 4;

	@AfterClass
	public static void stopArrays() {
		TestPeer.stopHaPair(1, "m1");
		TestPeer.stopHaPair(2, "m2");
	}

	/** The saved migration configuration as the source lists it, once its status is one of the given ones. */
	static String config(String cookie, String states) throws Exception {
		String c = "";
		for (int i = 0; i < 120 && !c.matches(".*\"currentStatus\":\"(" + states + ")\".*"); i++) {
			Thread.sleep(5000);
			c = TestPeer.postHa(SRC, "/migrationService/loadAllMigrationConfig", "[]", cookie)[1];
		}
		return c.substring(1, c.length() - 1);
	}

	@Test
	public void onlineLunMigration() throws Exception {
		TestPeer.startHaArray(1);
		TestPeer.startHaArray(2);
		String a = TestPeer.loginHa(SRC), b = TestPeer.loginHa(DST);
		// each pool joins a resource group that already holds another floating address (as SyncReplicationJobTest's pools leave it)
		for (int n : new int[] { SRC, DST }) {
			String other = n == SRC ? "127.0.0.14" : "127.0.0.16";
			String[] r = TestPeer.postHa(n, "/clusterService/addResource", "[{\"resourceName\":\"host_" + other.replace(".", "__") + "\",\"resourceType\":"
					+ "\"SUNW.LogicalHostname\",\"groupName\":\"defaultResourceGroup1\",\"hostname\":\"" + other + "\",\"netmask\":\"255.0.0.0\"}]", n == SRC ? a : b);
			assertEquals(r[1], "200", r[0]);
		}
		TestPeer.haPool(SRC, "m1", "127.0.0.15", a);
		TestPeer.haPool(DST, "m2", "127.0.0.17", b);
		assertEquals("\"success\"", TestPeer.postHa(SRC, "/projectService/saveGeneralPropertiesOfProject", "[{\"poolName\":\"m1\",\"projectName\":\"mp\","
				+ "\"mountPoint\":\"/m1/mp\",\"dedup\":\"off\",\"copies\":\"1\",\"primaryCache\":\"all\",\"secondaryCache\":\"all\",\"readonly\":\"off\",\"logbias\":\"latency\"}]", a)[1]);
		String[] r = TestPeer.postHa(SRC, "/volumeService/addVolumeFromWizard", "[{\"target\":{\"subclassType\":\"iscsiTarget\",\"targetName\":\"iqn.2012-02.com.selsario:array1-m1\","
				+ "\"targetGroup\":{\"targetGroupName\":\"default-m1-iscsi-target-group\"}},\"initiatorList\":[{\"subclassType\":\"iscsiInitiator\",\"initiatorName\":"
				+ "\"iqn.1998-01.com.host:h1\",\"hostGroup\":{\"hostGroupName\":\"hg1\"}}]},{\"type\":\"Volume\",\"edit\":false,\"poolName\":\"m1\",\"projectName\":\"mp\","
				+ "\"name\":\"mv\",\"volSize\":64,\"volSizeUnit\":\"MiB\",\"blockSize\":\"16KiB\",\"thinProvisioning\":true}]", a);
		assertEquals(r[1], "200", r[0]);

		r = TestPeer.postHa(SRC, "/migrationService/addMigrationPartner", "[\"127.0.0.7\",\"admin\",\"admin\"]", a);
		assertEquals(r[1], "200", r[0]);
		r = TestPeer.postHa(SRC, "/migrationService/checkIfMigrationSourceReady", "[\"m1\"]", a);
		assertEquals(r[1], "200", r[0]);
		assertEquals("{\"m2\":\"\"}", TestPeer.postHa(SRC, "/migrationService/getDstPoolErrorStatus", "[\"127.0.0.7\",\"m1\"]", a)[1]);
		r = TestPeer.postHa(SRC, "/migrationService/saveMigrationConfig", "[{\"srcPoolName\":\"m1\",\"srcProjectName\":\"mp\",\"srcDatasetList\":[\"mv\"],"
				+ "\"dstHostName\":\"127.0.0.7\",\"dstPoolName\":\"m2\",\"dstProjectName\":\"mp\",\"dstDatasetName\":\"mv\",\"viewList\":[]}]", a);
		assertEquals(r[1], "200", r[0]);

		// prepared (the destination's project and LUN made, the internal iSCSI paths between the arrays' floating addresses
		// set), migrated (the snapshots sent to the destination pool's floating address) and in sync, then ready to cut
		// over, as no host is logged in to the LUN
		String c = config(a, "CONNECTED|NOT_CONNECTED|ERROR");
		assertTrue(c, c.contains("\"currentStatus\":\"CONNECTED\""));
		assertTrue(c, c.contains("\"lunCreatedCount\":\"1\""));
		r = TestPeer.postHa(SRC, "/migrationService/manualCutover", "[" + c + "]", a);
		assertEquals(r[1], "200", r[0]);
		// cut over to the destination's LU, then (five minutes on) the source's LU and migration records cleaned up
		c = config(a, "COMPLETED|ERROR");
		assertTrue(c, c.contains("\"currentStatus\":\"COMPLETED\""));
		c = TestPeer.postHa(DST, "/migrationService/loadAllMigrationConfig", "[]", b)[1];
		assertTrue(c, c.contains("\"currentStatus\":\"COMPLETED\""));
	}
}
