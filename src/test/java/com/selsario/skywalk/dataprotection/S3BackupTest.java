/*
 * Runs one end-to-end cloud backup against an in-memory S3Mock server. The mock, a pool and a
 * project are set up once before the test, and the mock and the pool are removed after it. The
 * test adds an S3 target through the JSON API and finds its guid in the target list. It then
 * creates and starts a full backup config through the S3BackupService bean and polls the config's
 * history until the run ends. It checks the stored config and the bucket, restores the one listed
 * snapshot as a new project over the API, waits for that dataset, and removes the target.
 */
package com.selsario.skywalk.dataprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.dto.S3BackupHistory;
import com.selsario.skywalk.s3.dto.S3Target;
import com.selsario.skywalk.s3.service.S3BackupService;

import io.findify.s3mock.S3Mock;

/**
 * Cloud backup of a project to an S3 server (the in-process S3Mock) and its restore as another project, from a
 * target added and a snapshot listed through the JSON API.
 */
public class S3BackupTest {

	static final String POOL = "t5s3pool";
	static final String PROJECT = "t5s3proj";

	/**
	 * Unknown properties are ignored, so API answers carrying fields that S3Target lacks still
	 * deserialize.
	 */
	static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Both fields are set once in startS3AndCreatePool. The endpoint serves the test's own client
	 * and is also sent as the target's primary endpoint, so the server under test writes to the
	 * same mock.
	 */
	static S3Mock s3;
	static String endpoint;

	@BeforeClass
	public static void startS3AndCreatePool() throws Exception {
		// The mock's port follows the server's port property. With the default 4560 it is 4578.
		int port = Integer.getInteger("cbce.server.port", 4560) + 18;
		endpoint = "http://127.0.0.1:" + port;
		s3 = new S3Mock.Builder().withPort(port).withInMemoryBackend().build();
		s3.start();
		// The pool is created first because the project is made inside it.
		TestServer.createPool(POOL);
		DataProtectionTest.createProject(POOL, PROJECT);
	}

	@AfterClass
	public static void stopS3AndRemovePool() throws Exception {
		s3.shutdown();
		TestServer.destroyPool(POOL);
	}

	@Test
	public void backsUpAProjectToTheBucketAndRestoresIt() throws Exception {
		// Path-style access puts the bucket in the URL path instead of the host name, which an
		// IP-literal endpoint needs. The credentials match those given to the target below.
		AmazonS3 client = AmazonS3ClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
				.withPathStyleAccessEnabled(true)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("t5access", "t5secret"))).build();
		// The bucket must exist before the backup writes into it.
		client.createBucket("t5bucket");
		// TestServer.post answers with status at [0], body at [1] and session cookie at [2]. Only
		// the cookie is kept here, for the later API calls.
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String[] added = TestServer.post("/s3BackupService/addS3Target", "[{\"name\":\"t5mock\",\"bucketName\":\"t5bucket\","
				+ "\"primaryEndpoints\":[\"" + endpoint + "\"],\"secondaryEndpoints\":[],\"targetType\":\"GENERIC\","
				+ "\"region\":\"us-east-1\",\"accessKey\":\"t5access\",\"secretKey\":\"t5secret\"}]", cookie);
		assertEquals(added[1], "200", added[0]);
		String[] targets = TestServer.post("/s3BackupService/listS3Targets", "[]", cookie);
		S3Target target = null;
		// If no listed target is named t5mock, target stays null and the test stops at the next
		// line.
		for (S3Target t : JSON.readValue(targets[1], S3Target[].class)) {
			if ("t5mock".equals(t.getName())) {
				target = t;
			}
		}
		assertEquals("t5bucket", target.getBucketName());

		// Logs in for the direct bean calls that follow, which run outside the HTTP session.
		TestServer.login("admin", "admin");
		S3BackupService service = TestServer.bean(S3BackupService.class);
		S3BackupConfig config = new S3BackupConfig();
		config.setProjectPath(POOL + "/Local/" + PROJECT);
		config.setTargetGuid(target.getGuid());
		config.setScopeOption(S3BackupConfig.ScopeOption.FULL);
		// The returned config replaces the local one because it carries the guid used by
		// getConfigByGuid below.
		config = service.createS3BackupConfig(config);
		service.startS3Backup(config, true);
		List<S3BackupHistory> history = null;
		// Polls up to 120 times, 500 ms apart (about 60 s). It stops once the newest entry, at
		// index 0, has left START and has a positive end time. On timeout the last history read is
		// kept, and the status check below fails with the stored error message.
		for (int i = 0; i < 120; i++) {
			history = service.getS3BackupHistory(config);
			if (!history.isEmpty() && !"START".equals(history.get(0).getStatus()) && history.get(0).getEndTime() > 0) {
				break;
			}
			Thread.sleep(500);
		}
		// The config is re-read from the pool to see the result fields the finished run wrote.
		S3BackupConfig stored = service.getConfigByGuid(config.getGuid(), POOL);
		assertEquals(stored.getErrorMessage(), "COMPLETED", history.get(0).getStatus());
		assertFalse(stored.isLastFailed());
		assertNotNull(stored.getLastSnapshotName());
		assertFalse(client.listObjects("t5bucket").getObjectSummaries().isEmpty());

		// The request body is the JSON array of method arguments; here it holds one element, the
		// stored config.
		String[] listed = TestServer.post("/s3BackupService/listS3Snapshots", "[" + JSON.writeValueAsString(stored) + "]", cookie);
		assertEquals(listed[1], "200", listed[0]);
		// The answer maps project guid to that project's snapshots; a single backup run gives
		// exactly one.
		JsonNode snapshots = JSON.readTree(listed[1]).get(stored.getProjectGuid());
		assertEquals(listed[1], 1, snapshots.size());
		// The snapshot node is embedded as raw JSON through its toString.
		String[] restore = TestServer.post("/s3BackupService/startS3Restore", "[{\"snapshot\":" + snapshots.get(0)
				+ ",\"poolName\":\"" + POOL + "\",\"projectName\":\"t5restored\"}]", cookie);
		assertEquals(restore[1], "200", restore[0]);
		ProjectService projects = TestServer.bean(ProjectService.class);
		boolean restored = false;
		// Sleeps before each check, up to 120 × 500 ms, until the restored dataset exists.
		for (int i = 0; i < 120 && !restored; i++) {
			Thread.sleep(500);
			restored = projects.checkIfDatasetExists(POOL + "/Local/t5restored", true);
		}
		assertTrue(restored);

		// After removal by guid, the target list body must no longer contain the guid.
		assertEquals("200", TestServer.post("/s3BackupService/removeS3Target", "[{\"guid\":\"" + target.getGuid() + "\"}]", cookie)[0]);
		assertFalse(TestServer.post("/s3BackupService/listS3Targets", "[]", cookie)[1].contains(target.getGuid()));
	}
}
