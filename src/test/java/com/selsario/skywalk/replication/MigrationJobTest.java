package com.selsario.skywalk.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.selsario.skywalk.TestPeer;

/**
 * Job 22: a LUN of the other array (TestPeer, 127.0.0.2) migrated into this one, as the migration wizard of the
 * source array starts it, by making the destination array its migration partner. Migration runs between two HA
 * pairs: the array management address is an HA setting (ZebiInfoService fills it on an HA node only) and the
 * internal iSCSI path takes both nodes of each pair; a standalone array is refused at the first step.
 */
public class MigrationJobTest {

	@Test
	public void job22MigrationPartnerNeedsAnArrayManagementAddress() throws Exception {
		TestPeer.start();
		try {
			String b = TestPeer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			String[] r = TestPeer.post("/migrationService/addMigrationPartner", "[\"127.0.0.1\",\"admin\",\"admin\"]", b);
			assertTrue(r[1], r[1].contains("Array management IP is not configured for source array."));
			assertEquals("[]", TestPeer.post("/migrationService/listMigrationPartner", "[]", b)[1]);
		} finally {
			TestPeer.stop();
		}
	}
}
