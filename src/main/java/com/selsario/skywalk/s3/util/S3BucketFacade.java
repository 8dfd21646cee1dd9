/*
 * Wraps one S3 bucket for backup code. init copies the target's bucket, pool and identity, fills
 * in missing concurrency settings and builds the S3 client, so it must run before any other
 * method. Single-object reads, writes, deletes and listings go through the consistency service,
 * which is given this facade's pool name. Bulk fetches fan out over a temporary thread pool. Large
 * transfers are handed to pooled streaming uploaders and downloaders, which are always disposed
 * afterward. Being prototype-scoped, each injected facade holds its own target state.
 */
package com.selsario.skywalk.s3.util;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.s3.dto.S3ObjectRecord;
import com.selsario.skywalk.s3.dto.S3Target;
import com.selsario.skywalk.s3.service.S3BackupService;
import com.selsario.skywalk.s3.service.S3ConsistencyService;
import com.selsario.skywalk.security.service.AuthenticationService;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("s3BucketFacade")
@Scope("prototype")
public class S3BucketFacade {
    @Autowired S3ConsistencyService s3ConsistencyService;
    @Autowired S3BackupService s3BackupService;
    @Autowired AuthenticationService authService;
    private static Logger logger = LoggerFactory.getLogger(S3BucketFacade.class);
    
    /* This determines the number of concurrent threads used for pooled uploads and downloads.
     * When no value is configured, half the available processors (capped at defaultMaxConcurrency)
     * is used, but never fewer than one.
     */
    @Value("${s3.backup.upload.concurrency}") private Integer s3UploadConcurrency = null;
    @Value("${s3.backup.download.concurrency}") private Integer s3DownloadConcurrency = null;
    
    @Value("${s3.endpoint.retry.interval.ms:300000}") private int s3EndpointRetyIntervalMs = 300000;
    @Value("${s3.connection.timeout.ms :30000}") private int s3ConnectionTimeoutMs = 30000;
    /**
     * Bounds the client's listing calls and also the total wait in getAllObjects for every fetch
     * to finish.
     */
    @Value("${s3.listing.timeout.ms:300000}") private int s3ListingTimeoutMs = 300000;
    /**
     * Upper bound on the worker threads getAllObjects starts; fewer are used when there are fewer
     * records.
     */
    @Value("${s3.listing.concurrency:30}") private int s3ListingThreads = 30;
    
    /**
     * Caps the processor count before halving, so derived concurrency never exceeds four.
     */
    private final static int defaultMaxConcurrency = 8;
    /**
     * Created in init; every S3 call below goes through it, so nothing works before init runs.
     */
    private S3MultiClient s3Client;
    private String bucketName;
    private String poolName;
    private String targetGuid;
    private String targetName;
    
    public void init(S3Target target, String poolName) throws Exception {
        this.bucketName = target.getBucketName();
        this.poolName = poolName;
        this.targetGuid = target.getGuid();
        this.targetName = target.getName();
        
        // Example: 12 processors give min(12, 8) = 8, so each unset concurrency becomes 4; a
        // single processor gives 1 / 2 = 0, which Math.max raises to 1.
        int cpus = Math.min(Runtime.getRuntime().availableProcessors(), defaultMaxConcurrency);
        
        if (s3UploadConcurrency == null) {
            s3UploadConcurrency = Math.max(1, cpus / 2);
        }
        
        if (s3DownloadConcurrency == null) {
            s3DownloadConcurrency = Math.max(1, cpus / 2);
        }
        
        // Certificate checking and proxy settings are looked up per target from the backup
        // service.
        this.s3Client = new S3MultiClient(target, s3ConnectionTimeoutMs, s3ListingTimeoutMs, s3BackupService.ignoreCertErrorsForS3Target(target), s3BackupService.getProxyConfigForS3Target(target));
    } 
    
    public String getObjectNoConsistencyCheck(String key) throws Exception {
        return getObjectNoConsistencyCheck(key, false);
    }
    
    public String getObjectNoConsistencyCheck(String key, boolean HAConsistency) throws Exception {
        return s3ConsistencyService.getObjectNoConsistencyCheck(s3Client, bucketName, key);
    }
    
    public List<S3ObjectRecord> listObjects(String prefix) throws Exception {
        return listObjects(prefix, false);
    }
    
    public List<S3ObjectRecord> listObjects(String prefix, boolean HAConsistency) throws Exception {
        // When HA consistency is requested the pool name is replaced with null; otherwise the
        // listing carries this facade's pool name.
        return s3ConsistencyService.listObjects(s3Client, bucketName, prefix, HAConsistency ? null: poolName);
    }
    
    public void putObject(String key, String content) throws Exception {
        s3ConsistencyService.putObject(s3Client, bucketName, key, content, poolName);
    }
    
    public void deleteObject(String key) {
        s3ConsistencyService.deleteObject(s3Client, bucketName, key, poolName);
    }
    
    /**
     * Lists without HA consistency, then deletes each key with its own request; an empty listing
     * deletes nothing.
     */
    public void deleteObjects(String prefix) throws Exception {
        List<S3ObjectRecord> records = listObjects(prefix);
        for (S3ObjectRecord record: records) {
            deleteObject(record.getKey());
        }
    }
    
    public Map<S3ObjectRecord, String> getAllObjects(String prefix) throws Exception {
        return getAllObjects(prefix, false, null);
    }
    
    /**
     * Maps each listed record to its content, keeping only keys for which filterFunc returns true;
     * a null filter keeps all. The filter runs on the key before any fetch, so skipped objects
     * cost no request.
     */
    public Map<S3ObjectRecord, String> getAllObjects(String prefix, boolean HAConsistency, Function<String, Boolean> filterFunc) throws Exception {
        // Synchronized because worker threads insert concurrently; the map's iteration order is
        // not the listing order.
        Map<S3ObjectRecord, String> results = Collections.synchronizedMap(new HashMap<>());
        List<S3ObjectRecord> records = listObjects(prefix, HAConsistency);
        // The early return also avoids a zero-sized pool, which newFixedThreadPool rejects.
        if (records.isEmpty()) return results;
        
        // Example: 5 records with 30 listing threads start 5 workers; 500 records start 30 workers
        // and the rest of the fetches queue.
        ExecutorService threadedExecutor = Executors.newFixedThreadPool(Math.min(s3ListingThreads, records.size()), new SelsarioThreadFactory("S3ObjectGetter"));
        List<Throwable> poolExceptions = Collections.synchronizedList(new ArrayList<>());
        
        for (S3ObjectRecord record : records) {
            if (filterFunc != null && filterFunc.apply(record.getKey()) == false) {
                continue;
            }
            threadedExecutor.execute(()-> {
                try {
                    // Each fetch uses the one-argument overload, skipping the consistency check
                    // whatever HAConsistency was.
                    results.put(record, getObjectNoConsistencyCheck(record.getKey()));
                } catch (Exception e) {
                    // A missing key is left out of the result instead of failing the whole call;
                    // the match relies on the text of the S3 error message.
                    if (e.getMessage() != null && e.getMessage().contains("The specified key does not exist")) {
                        // ignore this exception, and do not add it to the result
                    } else {
                        logger.error("Error retrieving S3 Object '{}': ", record.getKey(), e);
                        // Other failures are only collected here and reported once all tasks have
                        // finished.
                        poolExceptions.add(e);
                    }
                }
            });
        }
        // Stops new submissions; fetches already queued still run.
        threadedExecutor.shutdown();
        
        // Waits at most s3ListingTimeoutMs for all fetches combined, not per object.
        boolean terminated = threadedExecutor.awaitTermination(s3ListingTimeoutMs, TimeUnit.MILLISECONDS);
        if (!terminated) {
            logger.error("Timeout retrieving all objects {} under prefix '{}'", records.size(), prefix);
            // A timeout takes precedence over any collected fetch errors.
            throw new ZebiException("Timed out while trying to list " + records.size() + " S3 objects.", ZebiErrorCode.EZEBI_REQUEST_TIMEOUT);
        } else if (!poolExceptions.isEmpty()) {
                // Only a generic exception surfaces; the individual causes were logged above.
                throw new Exception("One or more exceptions while retrieving S3 objects");
        }
        
        return results;
    }
    
    public void uploadWithPool(final FileChannel chan, final String key,
            final int partSize, final long chunkSize, final int startingPart, final long startingChunk, final String uploadId, S3UploadCallback callback) throws Exception {
        uploadWithPool(chan, key, partSize, chunkSize, startingPart, startingChunk, uploadId, callback, s3UploadConcurrency);
    }
    
    /**
     * Continues a multipart upload of the channel from startingPart and startingChunk under
     * uploadId; the uploader is disposed even when upload throws.
     */
    public void uploadWithPool(final FileChannel chan, final String key,
            final int partSize, final long chunkSize, final int startingPart, final long startingChunk, final String uploadId, S3UploadCallback callback,
            int threadPoolSize) throws Exception {
        S3PooledStreamUploader uploader = new S3PooledStreamUploader(s3Client, partSize, chunkSize, threadPoolSize, callback);
        try {
            uploader.upload(chan, bucketName, key, startingChunk, startingPart, uploadId);
        } finally {
            uploader.dispose();
        }
    }
    
    /**
     * Requests a byte range starting at offset 0 and copies it into a buffer of exactly size
     * bytes.
     */
    public byte[] getFirstBytes(String key, int size) throws IOException {
        GetObjectRequest request = new GetObjectRequest(bucketName, key).withRange(0, size);
        S3Object object = s3Client.getObject(request);
        try (S3ObjectInputStream objectContent = object.getObjectContent()) {
            byte[] buffer = new byte[size];
            int written = 0;
            // A single read may return fewer bytes than asked, so it loops, advancing written
            // until the buffer is full or read returns 0 or -1; any part left unfilled stays zero.
            for (int bytes=0; (bytes = ((InputStream) objectContent).read(buffer, written, size-written)) > 0; written += bytes);
            return buffer;
        }
    }
    
    public void downloadWithPool(OutputStream os, String key,
            long partSize, long chunkSize, long numChunks, long resumeBytes, S3DownloadCallback callback) throws Exception {
        downloadWithPool(os, key, partSize, chunkSize, numChunks, resumeBytes, callback, s3DownloadConcurrency);
    }
    
    /**
     * Writes the object to os through parallel part downloads, starting after resumeBytes; the
     * downloader is disposed whatever the outcome.
     */
    public void downloadWithPool(OutputStream os, String key,
            long partSize, long chunkSize, long numChunks, long resumeBytes, S3DownloadCallback callback, int threadPoolSize) throws Exception {
        S3PooledStreamDownloader downloader = new S3PooledStreamDownloader(s3Client, partSize, chunkSize, threadPoolSize, callback);
        try {
            downloader.download(os, bucketName, key, resumeBytes, numChunks);
        } finally {
            downloader.dispose();
        }
    }

    public String getTargetGuid() {
        return targetGuid;
    }

    public String getErrorString() {
        // Delegates to the client, so init must have run first.
        return s3Client.getErrorString();
    }

    public String getTargetName() {
        return targetName;
    }

    public String getPoolName() {
        return poolName;
    }

    public Integer getS3UploadConcurrency() {
        return s3UploadConcurrency;
    }
}
