/*
 * Keeps S3 reads and listings consistent with recent writes by storing each PUT and DELETE,
 * stamped with the object's S3 last-modified time, in a per-pool database table and overlaying
 * those records on what S3 returns. Writes go through putObject, recordPut and deleteObject.
 * listObjects and getObject start the S3 call on a worker thread, read the matching records from
 * the pools meanwhile (optionally also from a peer node), and then merge the listing or refuse the
 * object. A daemon task removes records older than a day from every pool once an hour.
 */
package com.selsario.skywalk.s3.service;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.s3.dao.JdbcS3ConsistencyRecordDao;
import com.selsario.skywalk.s3.dto.S3ConsistencyRecord;
import com.selsario.skywalk.s3.dto.S3ConsistencyRecord.RequestType;
import com.selsario.skywalk.s3.dto.S3ObjectRecord;
import com.selsario.skywalk.s3.dto.S3Target;
import com.selsario.skywalk.s3.util.S3BucketFacade;
import com.selsario.skywalk.s3.util.S3MultiClient;
import com.selsario.skywalk.security.service.AuthenticationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("s3ConsistencyService")
public class S3ConsistencyService implements IS3ConsistencyService {
	@Logging
	private Logger logger;

	@Autowired
	PoolService poolService;

	@Autowired
	PoolResourceService poolResourceService;

	@Autowired
	ServiceManager serviceManager;

	@Autowired
	AuthenticationService authService;

	ObjectMapper om = new ObjectMapper();

	/**
	 * Single daemon thread, so the hourly cleanup never keeps the JVM from exiting.
	 */
	private ScheduledExecutorService scheduledExecutor = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = Executors.defaultThreadFactory().newThread(r);
					t.setDaemon(true);
					return t;
				}
			});

	private ExecutorService threadExecutor;

	/**
	 * 24 hours; CleanupThread removes records older than this.
	 */
	private static final long RETENTION_TIME_SECONDS = 24 * 3600;

	public S3ConsistencyService() {
		// First run is 60 minutes after construction, then hourly; the task uses autowired fields,
		// which are not yet injected while this constructor runs.
		scheduledExecutor.scheduleAtFixedRate(new CleanupThread(), 60, 60, TimeUnit.MINUTES);
		// this executor may add an extra thread for every listObjects or getObject call
		threadExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("S3ConsistencyThread"));
	}

	/**
	 * Resolves the DAO for the named pool's database; every write-side insert goes through it.
	 */
	private JdbcS3ConsistencyRecordDao getConsistencyRecordDao(String poolName) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		return poolResource.getDao(JdbcS3ConsistencyRecordDao.class);
	}

	/**
	 * Keeps one record per key, the one with the latest lastModified; on equal times the record
	 * seen first wins. Example: a PUT at 10:00 and a DELETE at 10:02 for the same key leave only
	 * the DELETE. Output order follows the HashMap, not the input.
	 */
	private List<S3ConsistencyRecord> eliminateDuplicates(List<S3ConsistencyRecord> records) {
		Map<String, S3ConsistencyRecord> map = new HashMap<String, S3ConsistencyRecord>();
		for (S3ConsistencyRecord record : records) {
			S3ConsistencyRecord existing = map.get(record.getKey());
			if (existing != null && !existing.getLastModified().before(record.getLastModified())) {
				continue;
			}
			map.put(record.getKey(), record);
		}

		return new ArrayList<S3ConsistencyRecord>(map.values());
	}

	/**
	 * Hourly cleanup; it grants the system role on the scheduler thread before touching any pool.
	 */
	private class CleanupThread implements Runnable {
		@Override
		public void run() {
			// run with the system role to clean up stale records of all pools
			authService.grantSystemRole();

			// Example: at now = 1,000,000,000 ms the cutoff is 1,000,000,000 - 86,400,000 =
			// 913,600,000 ms.
			long cutoff = System.currentTimeMillis() - RETENTION_TIME_SECONDS * 1000;
			// Everything is caught because a scheduleAtFixedRate task that throws has its later
			// runs suppressed; a failure in one pool still ends this hour's pass over the
			// remaining pools.
			try {
				JdbcS3ConsistencyRecordDao dao;
				for (PoolResource poolResource : poolResourceService.getPoolResourceList(true)) {
					// Pools in their cooling-off period are skipped here and on every read path.
					if (poolResource.isCoolingOffPeriod()) {
						continue;
					}
					dao = poolResource.getDao(JdbcS3ConsistencyRecordDao.class);
					dao.deleteBefore(cutoff);
				}
			} catch (Exception e) {
				logger.error("Exception clearing s3Consistency stale records: ", e);
			}
		}
	}

	/**
	 * Reads this node's records only. A named pool that is not imported yields an empty list; a
	 * null pool name searches every pool from getPoolResourceList(true). Duplicates are left in.
	 */
	@Override
	public List<S3ConsistencyRecord> getLocalRecords(String bucketName, String prefix, String poolName) {
		List<PoolResource> pools = new ArrayList<PoolResource>();
		List<S3ConsistencyRecord> allRecords = new ArrayList<S3ConsistencyRecord>();
		
		if (poolName != null) {
			if (poolService.isPoolImported(poolName)) {
				PoolResource poolResource = poolResourceService.getPoolResource(poolName);
				pools.add(poolResource);
			}	
		} else {
			pools.addAll(poolResourceService.getPoolResourceList(true));
		}
		
		for (PoolResource poolResource : pools) {
			if (poolResource.isCoolingOffPeriod()) {
				continue;
			}

			JdbcS3ConsistencyRecordDao dao = poolResource.getDao(JdbcS3ConsistencyRecordDao.class);
			allRecords.addAll(dao.getRecords(bucketName, prefix));
		}
		
		return allRecords;
	}
	
	/**
	 * Local records only (ha false), deduplicated.
	 */
	public List<S3ConsistencyRecord> getRecords(String bucketName, String prefix, String poolName) {
		return getRecords(bucketName, prefix, poolName, false);
	}

	public List<S3ConsistencyRecord> getRecords(String bucketName, String prefix) {
		return getRecords(bucketName, prefix, null, false);
	}
	
	/**
	 * With ha, the peer node's local records join before deduplication, so the newest record per
	 * key across both nodes wins; if the peer call fails it is logged and only local results are
	 * returned.
	 */
	public List<S3ConsistencyRecord> getRecords(String bucketName, String prefix, String poolName, boolean ha) {
		List<S3ConsistencyRecord> allRecords = new ArrayList<S3ConsistencyRecord>();

		allRecords.addAll(getLocalRecords(bucketName, prefix, poolName));

		if (ha) {
			try {
				IS3ConsistencyService peerService = serviceManager.getPeerService(IS3ConsistencyService.class);
				allRecords.addAll(peerService.getLocalRecords(bucketName, prefix, poolName));
			} catch (Exception e) {
				logger.info("Could not get consistency records from peer: ", e);
			}
		}

		return eliminateDuplicates(allRecords);
	}

	/**
	 * Starts from the S3 listing and applies each record. A PUT adds a key S3 does not list yet,
	 * or replaces a listed entry whose time is older. A DELETE removes a listed entry only when it
	 * is not newer than the delete, so an object uploaded again later survives.
	 */
	private List<S3ObjectRecord> mergeResults(List<S3ObjectSummary> results, List<S3ConsistencyRecord> records) {
		Map<String, S3ObjectRecord> map = new HashMap<String, S3ObjectRecord>();

		for (S3ObjectSummary summary : results) {
			map.put(summary.getKey(), new S3ObjectRecord(summary.getKey(), summary.getLastModified()));
		}

		for (S3ConsistencyRecord record : records) {
			S3ObjectRecord existing = map.get(record.getKey());

			switch (record.getType()) {
			case PUT:
				// A listed time equal to or newer than the PUT wins, and the record is ignored.
				if (existing != null && !existing.getLastModified().before(record.getLastModified())) {
					continue;
				}
				map.put(record.getKey(), new S3ObjectRecord(record.getKey(), record.getLastModified()));
				break;
			case DELETE:
				// deleteObject stores the deleted version's own time, so equality is the normal
				// match. Example: listed at 10:00 with a DELETE at 10:00 is removed; listed at
				// 10:05 is kept.
				if (existing != null && existing.getLastModified().compareTo(record.getLastModified()) <= 0) {
					map.remove(record.getKey());
				}
				break;
			}
		}

		return new ArrayList<S3ObjectRecord>(map.values());
	}

	/**
	 * Pages through the whole listing, following isTruncated, on a pool thread while the records
	 * are read here; the records come from this node only.
	 */
	public List<S3ObjectRecord> listObjects(S3MultiClient client, String bucketName, String prefix, String poolName)
			throws Exception {

		// The object listing runs on a separate thread while the
		// consistency records are fetched here.
		Future<List<S3ObjectSummary>> future = threadExecutor.submit(() -> {
			List<S3ObjectSummary> allBatches = new ArrayList<S3ObjectSummary>();
			
			ObjectListing objects = client.listObjects(bucketName, prefix);
			allBatches.addAll(objects.getObjectSummaries());
			while (objects.isTruncated()) {
				objects = client.listNextBatchOfObjects(objects);
				allBatches.addAll(objects.getObjectSummaries());
			}
			
			return allBatches;
		});
		
		List<S3ConsistencyRecord> records = getRecords(bucketName, prefix, poolName);
		List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>();

		try {
			summaries = future.get();
			return mergeResults(summaries, records);
		} catch (ExecutionException ee) {
			// 'ee' is a wrapper around the exception thrown by the lambda
			logger.error("Could not get object listing from S3: ", ee);
			// Unwraps so callers see the S3 client's own exception, while an Error cause keeps the
			// wrapper; this throw is not caught by the clause below, so it is logged once.
			if (ee.getCause() instanceof Exception) {
				throw (Exception)ee.getCause();
			} else {
				throw ee;
			}
		} catch (Exception e) {
			// Covers interruption or cancellation in future.get and failures in mergeResults.
			logger.error("Could not get object listing from S3: ", e);
			throw e;
		}
	}
	
	/**
	 * Newest matching record for one key across this node's pools, or null when none; on equal
	 * times the first pool found wins. Pools are chosen as in getLocalRecords.
	 */
	@Override
	public S3ConsistencyRecord getLocalMatch(String bucketName, String key, String poolName) {
		List<PoolResource> pools = new ArrayList<PoolResource>();
		S3ConsistencyRecord record = null;
		
		if (poolName != null) {
			if (poolService.isPoolImported(poolName)) {
				PoolResource poolResource = poolResourceService.getPoolResource(poolName);
				pools.add(poolResource);
			}	
		} else {
			pools.addAll(poolResourceService.getPoolResourceList(true));
		}
		
		for (PoolResource poolResource : pools) {
			if (poolResource.isCoolingOffPeriod()) {
				continue;
			}
			
			JdbcS3ConsistencyRecordDao dao = poolResource.getDao(JdbcS3ConsistencyRecordDao.class);
			S3ConsistencyRecord thisRecord = dao.getMatch(bucketName, key);

			if (thisRecord != null && (record == null || record.getLastModified().before(thisRecord.getLastModified()))) {
				record = thisRecord;
			}
		}
		
		return record;
	}
	
	/**
	 * With ha, the peer's match replaces the local one only when strictly newer; a peer failure
	 * falls back to the local result.
	 */
	private S3ConsistencyRecord getMatch(S3MultiClient client, String bucketName, String key, String poolName, boolean ha) {
		S3ConsistencyRecord record = getLocalMatch(bucketName, key, poolName);

		if (ha) {
			try {
				IS3ConsistencyService peerService = serviceManager.getPeerService(IS3ConsistencyService.class);
				S3ConsistencyRecord peerRecord = peerService.getLocalMatch(bucketName, key, poolName);
				
				if (peerRecord != null && (record == null || record.getLastModified().before(peerRecord.getLastModified()))) {
					record = peerRecord;
				}
			} catch (Exception e) {
				logger.info("Could not get consistency records from peer: ", e);
			}
		}
		
		return record;
	}
	
	/**
	 * Writes first, then reads the metadata back so the PUT record carries S3's own last-modified
	 * time, which mergeResults and getObject compare against. A null pool name records nothing.
	 */
	public void putObject(S3MultiClient client, String bucketName, String key, String content, String poolName) {
		client.putObject(bucketName, key, content);
		ObjectMetadata objectMetadata = client.getObjectMetadata(bucketName, key);

		if (poolName != null) {
			S3ConsistencyRecord record = new S3ConsistencyRecord();
			record.setBucketName(bucketName);
			record.setKey(key);
			record.setType(RequestType.PUT);
			record.setLastModified(objectMetadata.getLastModified());
			getConsistencyRecordDao(poolName).insert(record);
		}
	}
	
	/**
	 * Records a PUT for an object written by other means; unlike putObject it does not check
	 * poolName.
	 */
	public void recordPut(S3MultiClient client, String bucketName, String key, String poolName) {
		ObjectMetadata objectMetadata = client.getObjectMetadata(bucketName, key);
		S3ConsistencyRecord record = new S3ConsistencyRecord();
		record.setBucketName(bucketName);
		record.setKey(key);
		record.setType(RequestType.PUT);
		record.setLastModified(objectMetadata.getLastModified());
		getConsistencyRecordDao(poolName).insert(record);
	}

	/**
	 * The metadata is read and the DELETE record inserted before the delete, since afterwards
	 * there is no last-modified time to read. The stored time is the deleted version's, which is
	 * why readers treat equal times as deleted.
	 */
	public void deleteObject(S3MultiClient client, String bucketName, String key, String poolName) {
		if (poolName != null) {
			ObjectMetadata objectMetadata = client.getObjectMetadata(bucketName, key);
			S3ConsistencyRecord record = new S3ConsistencyRecord();
			record.setBucketName(bucketName);
			record.setKey(key);
			record.setType(RequestType.DELETE);
			record.setLastModified(objectMetadata.getLastModified());
			getConsistencyRecordDao(poolName).insert(record);
		}
		
		client.deleteObject(bucketName, key);
	}
	
	// allows caller to get the object directly, without going through consistency checks.
	public String getObjectNoConsistencyCheck(S3MultiClient client, String bucketName, String key) throws IOException {
		S3Object s3Object = client.getObject(bucketName, key);
		return readObject(s3Object);
	}
	
	/**
	 * Bytes are decoded as one stream with the platform default charset.
	 */
	public String readObject(S3Object s3Object) throws IOException {
		long contentLength = s3Object.getObjectMetadata().getContentLength();
		// the content is collected in a StringBuilder, whose size is limited to an int
		if (contentLength > Integer.MAX_VALUE) {
			throw new ZebiException("S3 object too large");
		}
		
		// Capacity is set to the byte count; the char count can differ with the charset, and the
		// builder grows if needed.
		StringBuilder sb = new StringBuilder((int)contentLength);
		char[] buffer = new char[8192];
		int len;
		try (InputStream is = s3Object.getObjectContent()) {
			Reader reader = new InputStreamReader(is);
			// read returns -1 at end of stream, which ends the loop.
			while ((len = reader.read(buffer)) > 0) {
				sb.append(buffer, 0, len);
			}
		}
		
		return sb.toString();
	}

	// need to check consistency record, see if there is a match and check if the
	// most recent entry is a DELETE.
	public String getObject(S3MultiClient client, String bucketName, String key, String poolName, boolean ha) throws Exception {
		S3ConsistencyRecord record = null;
		S3Object s3Object = null;

		// The S3 GET starts on a pool thread while the consistency lookup runs here.
		Future<S3Object> future = threadExecutor.submit(() -> {
			return client.getObject(bucketName, key);
		});
		
		// With no pool name and no ha, the lookup is skipped and no DELETE check applies.
		if (poolName != null || ha) {
			record = getMatch(client, bucketName, key, poolName, ha);
		}

		s3Object = future.get();

		// Rejects the object when the newest record is a DELETE whose time is at or after the
		// object's. Example: object time 10:00 with a DELETE at 10:00 is rejected; re-uploaded at
		// 10:05 it is returned.
		if (s3Object != null && record != null && record.getType() == RequestType.DELETE
				&& s3Object.getObjectMetadata().getLastModified().compareTo(record.getLastModified()) <= 0) {
			// The object is closed to release its content stream before failing.
			s3Object.close();
			throw new Exception("GETting a recently deleted object from S3");
		}

		return readObject(s3Object);
	}

	/**
	 * Looks the facade bean up by name and initialises it with the target and pool before handing
	 * it out.
	 */
	public S3BucketFacade getBucketFacade(S3Target target, String poolName) throws Exception {
		S3BucketFacade sbf = (S3BucketFacade)SpringApplicationContext.getBean("s3BucketFacade");
		sbf.init(target, poolName);
		return sbf;
	}
}
