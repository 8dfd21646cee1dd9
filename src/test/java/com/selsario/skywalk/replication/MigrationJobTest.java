package com.selsario.skywalk.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.selsario.skywalk.TestPeer;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.replication.license.service.ReplicationSourceLicensingService;

/**
 * Job 22: a LUN of the other array (TestPeer, 127.0.0.2) migrated into this one, as the migration wizard of the
 * source array drives it: migration partner, configuration stored on both arrays, the worker's preparation, restart,
 * abort and delete. Online import and cut-over are not reached: the internal iSCSI path is set up between the two
 * nodes of each array's HA pair, and both arrays here are standalone.
 */
public class MigrationJobTest {

	private static String first(String configs) throws Exception {
		return new com.fasterxml.jackson.databind.ObjectMapper().readTree(configs).get(0).toString();
	}

	@Test
	public void job22LunMigrationFromThePeer() throws Exception {
		TestPeer.start();
		try {
			String b = TestPeer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			assertEquals("200", TestPeer.post("/customerInfoService/saveCustomerInfo",
					"[{\"customerName\":\"t22\",\"contactEmail\":\"t22@example.com\"}]", b)[0]);
			TestServer.createPool("t22dst");
			String disk = Files.readAllLines(new File("stubs/native/disks.conf").toPath()).stream()
					.filter(l -> !l.startsWith("#")).findFirst().get().split("\\s+")[0];
			String[] r = TestPeer.post("/poolService/createPool", "[{\"poolName\":\"t22src\"},\"" + disk + "\",true,false]", b);
			assertEquals(r[1], "200", r[0]);
			Thread.sleep(3000);
			r = TestPeer.post("/projectService/saveGeneralPropertiesOfProject", "[{\"poolName\":\"t22src\",\"projectName\":\"t22proj\","
					+ "\"mountPoint\":\"/t22src/t22proj\",\"dedup\":\"off\",\"copies\":\"1\",\"primaryCache\":\"all\","
					+ "\"secondaryCache\":\"all\",\"readonly\":\"off\",\"logbias\":\"latency\"}]", b);
			assertEquals(r[1], "200", r[0]);
			r = TestPeer.post("/v1/createVolume", "[{\"poolName\":\"t22src\",\"projectName\":\"t22proj\",\"name\":\"t22lun\","
					+ "\"volSize\":67108864,\"thinProvision\":true,\"protocol\":\"iSCSI\"},false]", b);
			assertEquals(r[1], "200", r[0]);

			// on the source array: the destination array becomes its migration partner
			r = TestPeer.post("/migrationService/addMigrationPartner", "[\"127.0.0.1\",\"admin\",\"admin\"]", b);
			assertEquals(r[1], "200", r[0]);
			r = TestPeer.post("/migrationService/listMigrationPartner", "[]", b);
			assertTrue(r[1], r[1].contains("127.0.0.1"));

			// the wizard: destination pools and projects, the project's LUNs
			r = TestPeer.post("/migrationService/getMigrationWizardDestinationPoolData", "[\"127.0.0.1\"]", b);
			assertTrue(r[1], r[0].equals("200") && r[1].contains("t22dst"));
			r = TestPeer.post("/migrationService/listVolumes", "[{\"poolName\":\"t22src\",\"projectName\":\"t22proj\","
					+ "\"zfsDataSetName\":\"t22src/Local/t22proj\",\"purpose\":\"custom\"}]", b);
			assertTrue(r[1], r[0].equals("200") && r[1].contains("t22lun"));

			String config = "{\"srcPoolName\":\"t22src\",\"srcProjectName\":\"t22proj\",\"srcDatasetList\":[\"t22lun\"],"
					+ "\"dstHostName\":\"127.0.0.1\",\"dstPoolName\":\"t22dst\",\"dstProjectName\":\"t22proj\",\"automaticCutOver\":true}";
			r = TestPeer.post("/migrationService/saveMigrationConfig", "[" + config + "]", b);
			assertEquals(r[1], "200", r[0]);
			// stored as source config there and as destination config here, the source array is this one's partner
			assertEquals(1, (int) TestServer.poolDb("t22dst").queryForObject(
					"select count(*) from migration_config where src_project_name = 't22proj' and src_config = false", Integer.class));
			assertEquals(1, (int) TestServer.db().queryForObject("select count(*) from migration_partner where hostname = ?",
					Integer.class, TestPeer.ADDRESS));

			// the worker (a pass a minute) prepares it: the internal iSCSI path takes both nodes of each HA pair;
			// a standalone array has no peer node (BaseJmxService.getPeerService answers null)
			String saved = null;
			for (int i = 0; i < 150 && (saved == null || !saved.contains("\"currentStatus\":\"ERROR\"")); i++) {
				Thread.sleep(1000);
				saved = TestPeer.post("/migrationService/getMigrationConfigByProject", "[\"t22src\",\"t22proj\"]", b)[1];
			}
			assertTrue(saved, saved.contains("Unable to get internal iSCSI initiator from peer node."));

			// a failed migration restarts (aborted, saved again), is aborted and then deleted on both arrays
			r = TestPeer.post("/migrationService/restartMigration", "[" + first(saved) + "]", b);
			assertEquals(r[1], "200", r[0]);
			saved = TestPeer.post("/migrationService/getMigrationConfigByProject", "[\"t22src\",\"t22proj\"]", b)[1];
			assertTrue(saved, saved.contains("\"currentStatus\":\"NOT_STARTED\""));
			r = TestPeer.post("/migrationService/deleteMigrationConfig", "[" + first(saved) + "]", b);
			assertTrue(r[1], r[1].contains("Please abort migration"));
			r = TestPeer.post("/migrationService/abortMigration", "[" + first(saved) + "]", b);
			assertEquals(r[1], "200", r[0]);
			saved = TestPeer.post("/migrationService/getMigrationConfigByProject", "[\"t22src\",\"t22proj\"]", b)[1];
			assertTrue(saved, saved.contains("\"currentStatus\":\"ABORTED\""));
			r = TestPeer.post("/migrationService/deleteMigrationConfig", "[" + first(saved) + "]", b);
			assertEquals(r[1], "200", r[0]);
			assertEquals("[]", TestPeer.post("/migrationService/getMigrationConfigByProject", "[\"t22src\",\"t22proj\"]", b)[1]);
			assertEquals(0, (int) TestServer.poolDb("t22dst").queryForObject("select count(*) from migration_config", Integer.class));
			// and the partner is removed (the source unregistered here)
			r = TestPeer.post("/migrationService/deleteMigrationPartner", "[\"127.0.0.1\"]", b);
			assertEquals(r[1], "200", r[0]);
			assertEquals("[]", TestPeer.post("/migrationService/listMigrationPartner", "[]", b)[1]);
			assertTrue(TestServer.bean(ReplicationSourceLicensingService.class).getSourceLicenses().isEmpty());
		} finally {
			TestPeer.stop();
			new File("/etc/zebi/cu.info").delete();
			TestServer.destroyPool("t22dst");
			org.apache.commons.io.FileUtils.deleteDirectory(new File("/t22src"));
		}
	}
}
