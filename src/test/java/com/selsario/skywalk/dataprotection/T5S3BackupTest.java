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
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.s3.dao.S3SnapshotS3Dao;
import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.dto.S3BackupHistory;
import com.selsario.skywalk.s3.dto.S3RestoreRequest;
import com.selsario.skywalk.s3.dto.S3Snapshot;
import com.selsario.skywalk.s3.dto.S3Target;
import com.selsario.skywalk.s3.service.S3BackupService;
import com.selsario.skywalk.s3.service.S3ConsistencyService;

import io.findify.s3mock.S3Mock;

/** 24: cloud backup of a project to an S3 server (the in-process S3Mock) and its restore as another project. */
public class T5S3BackupTest {

	static final String POOL = "t5s3pool";
	static final String PROJECT = "t5s3proj";

	static S3Mock s3;
	static String endpoint;

	@BeforeClass
	public static void startS3AndCreatePool() throws Exception {
		int port = Integer.getInteger("cbce.server.port", 4560) + 18;
		endpoint = "http://127.0.0.1:" + port;
		s3 = new S3Mock.Builder().withPort(port).withInMemoryBackend().build();
		s3.start();
		TestServer.createPool(POOL);
		T5DataProtectionTest.createProject(POOL, PROJECT);
	}

	@AfterClass
	public static void stopS3AndRemovePool() throws Exception {
		s3.shutdown();
		TestServer.destroyPool(POOL);
	}

	@Test
	public void backsUpAProjectToTheBucketAndRestoresIt() throws Exception {
		AmazonS3 client = AmazonS3ClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
				.withPathStyleAccessEnabled(true)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("t5access", "t5secret"))).build();
		client.createBucket("t5bucket");
		TestServer.login("admin", "admin");
		S3Target target = T5DataProtectionTest.insertS3Target("t5mock", endpoint);

		S3BackupService service = TestServer.bean(S3BackupService.class);
		S3BackupConfig config = new S3BackupConfig();
		config.setProjectPath(POOL + "/Local/" + PROJECT);
		config.setTargetGuid(target.getGuid());
		config.setScopeOption(S3BackupConfig.ScopeOption.FULL);
		config = service.createS3BackupConfig(config);
		service.startS3Backup(config, true);
		List<S3BackupHistory> history = null;
		for (int i = 0; i < 120; i++) {
			history = service.getS3BackupHistory(config);
			if (!history.isEmpty() && !"START".equals(history.get(0).getStatus()) && history.get(0).getEndTime() > 0) {
				break;
			}
			Thread.sleep(500);
		}
		S3BackupConfig stored = service.getConfigByGuid(config.getGuid(), POOL);
		assertEquals(stored.getErrorMessage(), "COMPLETED", history.get(0).getStatus());
		assertFalse(stored.isLastFailed());
		assertNotNull(stored.getLastSnapshotName());
		assertFalse(client.listObjects("t5bucket").getObjectSummaries().isEmpty());

		List<S3Snapshot> snapshots = new S3SnapshotS3Dao(TestServer.bean(S3ConsistencyService.class).getBucketFacade(target, POOL))
				.getSnapshotsByProjectGuidAndDatasetGuid(stored.getProjectGuid(), stored.getProjectGuid());
		assertEquals(1, snapshots.size());
		S3RestoreRequest request = new S3RestoreRequest();
		request.setSnapshot(snapshots.get(0));
		request.setPoolName(POOL);
		request.setProjectName("t5restored");
		service.startS3Restore(request);
		ProjectService projects = TestServer.bean(ProjectService.class);
		boolean restored = false;
		for (int i = 0; i < 120 && !restored; i++) {
			Thread.sleep(500);
			restored = projects.checkIfDatasetExists(POOL + "/Local/t5restored", true);
		}
		assertTrue(restored);
	}
}
