/*
 * Streams a stored object back into an OutputStream in order, starting at a byte offset. The data
 * is kept as numbered chunk objects named key/chunkNumber, and each chunk is split into S3
 * multipart parts. download() walks the chunks and parts in order and submits one Downloader
 * runnable per part to a fixed thread pool; each Downloader fetches its part into its own buffer.
 * Once poolSize Downloaders exist, the calling thread takes the earliest pending one from the
 * TreeSet, waits on its monitor until run() marks it done, writes its bytes and resubmits it for
 * the next part. That way the output keeps chunk/part order while up to poolSize parts download
 * ahead, and dispose() shuts the pool down.
 */
package com.selsario.skywalk.s3.util;

import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;

import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * S3PooledStreamDownloader
 * 
 * 
 * S3 client for downloading streams
 *
 */
public class S3PooledStreamDownloader {

    /**
     * Pending downloads ordered by chunk, then part number; the writer always takes first(), so
     * bytes leave in stream order.
     */
    private TreeSet<Downloader> downloaders;
    Logger logger = LoggerFactory.getLogger(S3PooledStreamDownloader.class);

    // Stream in parts of this number of bytes
    private long partSize;

    // Objects are broken into chunks of this size
    private long chunkSize;

    // Limit of download threads
    private int poolSize;

    private S3MultiClient s3client;

    ExecutorService executorService;

    /**
     * Optional; when non-null it is told the byte count of each finished part, and calls to it are
     * serialized by locking on it.
     */
    S3DownloadCallback callback;

    // retry timeouts this many times before failing
    private static final int maxRetries = 3;

    public S3PooledStreamDownloader(S3MultiClient client, long partSize, long chunkSize, int poolSize,
                                    S3DownloadCallback cb) {
        s3client = client;
        this.poolSize = poolSize;
        this.partSize = partSize;
        this.callback = cb;
        this.chunkSize = chunkSize;
        downloaders = new TreeSet<>();
        // One thread for each possible Downloader, so every submitted part can start at once.
        executorService = Executors.newFixedThreadPool(poolSize, new SelsarioThreadFactory("S3Download"));
    }

    /**
     * Fetches one part of one chunk object into a buffer it owns, and is reused for many parts,
     * with setParams choosing the next one before each submission. Its monitor guards done, the
     * buffer and exception: run holds it for the whole transfer and notifies at the end, and
     * writeBuffer holds it while copying out.
     */
    private class Downloader implements Runnable, Comparable<Downloader> {
        private S3MultiClient s3client;
        private int bufferSize;
        private String bucket;
        private String key;
        private int partNumber;
        private long chunkNumber;
        private byte[] buffer;
        private int dataLen;
        private Exception exception;

        private boolean done = false;

        public Downloader(S3MultiClient s3client, int bufferSize, String bucket, String key) {
            this.s3client = s3client;
            this.bufferSize = bufferSize;
            this.bucket = bucket;
            this.key = key;
            buffer = new byte[bufferSize];
        }

        /**
         * Clearing done here makes the writer block again on a reused Downloader until the new
         * part has arrived.
         */
        public void setParams(long chunkNumber, int partNumber) {
            this.partNumber = partNumber;
            this.chunkNumber = chunkNumber;
            setDone(false);
        }

        /**
         * Orders by chunk, then part, which is also what the TreeSet treats as identity; download
         * submits each pair once, so no two pending Downloaders compare equal.
         */
        public int compareTo(Downloader that) {
            if (Long.compare(getChunkNumber(), that.getChunkNumber()) != 0) {
                return Long.compare(getChunkNumber(), that.getChunkNumber());
            }
            return Integer.compare(getPartNumber(), that.getPartNumber());
        }

        /**
         * Holds the monitor for the whole transfer, so a writer in download stays blocked in wait
         * or on entry until the buffer is final.
         */
        synchronized public void run() {
            exception = null;
            S3ObjectInputStream inputStream = null;
            try {
                // Asks for part partNumber of the object key/chunkNumber, so only that part's
                // bytes come back.
                GetObjectRequest getObjectRequest = new GetObjectRequest(this.bucket,
                        this.key + "/" + this.chunkNumber).withPartNumber(this.partNumber);
                S3Object result = s3client.getObject(getObjectRequest);
                inputStream = result.getObjectContent();
                int bytesRead = 0;
                int numRetries = 0;
                while (true) {
                    int read;
                    try {
                        // Fills the buffer from bytesRead onward. Once it is full, the length
                        // asked for is 0, read returns 0 and the loop ends, so at most bufferSize
                        // bytes of a part are kept.
                        read = inputStream.read(this.buffer, bytesRead, this.bufferSize - bytesRead);
                    } catch (SocketTimeoutException e) {
                        // Up to maxRetries timeouts in a row are tolerated; numRetries goes back
                        // to 0 after every successful read, so scattered timeouts do not add up.
                        if (++numRetries > maxRetries) {
                            throw e;
                        }
                        logger.warn("Timeout while reading part {}/{}, retrying...", chunkNumber, partNumber);
                        // A retry restarts the part from its first byte with a fresh request and
                        // discards what was read so far.
                        result = s3client.getObject(getObjectRequest);
                        bytesRead = 0;
                        inputStream.close();
                        inputStream = null;
                        inputStream = result.getObjectContent();
                        continue;
                    }
                    if (read <= 0) {
                        break;
                    }
                    numRetries = 0;
                    bytesRead += read;
                }
                // dataLen marks how much of the buffer writeBuffer will send.
                this.dataLen = bytesRead;

                if (callback != null) {
                    synchronized (callback) {
                        callback.callback(bytesRead);
                    }
                }
                setDone(true);
                notifyAll();
            } catch (Exception e) {
                logger.error("Error downloading part {} of file {}: ", new Object[] { partNumber, key, e });
                // The failure is stored, not thrown, because the pool thread has no caller;
                // writeBuffer rethrows it on the download thread.
                exception = new Exception("Exception while downloading " + bucket + ":" + key + "/" + chunkNumber, e);
                // Wake the waiting writer so it can rethrow the exception
                setDone(true);
                notifyAll();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignore) {
                    }
                }
            }

        }

        /**
         * Copies dataLen - offset bytes starting at offset. The offset is nonzero only for the
         * first part written, when the requested byte offset falls inside it; offset 7 skips that
         * part's first 7 bytes.
         */
        public synchronized void writeBuffer(OutputStream stream, int offset) throws Exception {
            if (this.exception != null) {
                throw this.exception;
            }
            stream.write(buffer, offset, (dataLen - offset));
        }

        public int getPartNumber() {
            return partNumber;
        }

        public long getChunkNumber() {
            return chunkNumber;
        }

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

    }

    /**
     * Writes the chunks from the one holding byteOffset up to, but not including, chunk number
     * chunks. Example with chunkSize 100 and partSize 10: byteOffset 257 gives chunk 2, part (57 /
     * 10) + 1 = 6, and 257 % 10 = 7 bytes skipped at the start of that part.
     */
    public void download(OutputStream os, String bucket, String key, long byteOffset, long chunks) throws Exception {
        long chunkNum = byteOffset / this.chunkSize;
        int partNum = (int) ((byteOffset % chunkSize) / partSize) + 1; // S3 parts
        // start at 1
        int partOffs = (int) (byteOffset % this.partSize);

        logger.debug("chunk: {} partNum: {} partOffs: {}", new Object[] { chunkNum, partNum, partOffs });
        // Downloaders from an earlier call are discarded; new ones are created below.
        downloaders.clear();
        int downloaderCount = 0;
        String chunkKey = key + "/" + chunkNum;
        boolean needPartCount = true;
        int parts = 0;
        while (chunkNum < chunks) {
            if (needPartCount) {
                // The part count is read once per chunk, from the metadata of part 1; a chunk that
                // has no part count is treated as a single part.
                GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(bucket, chunkKey)
                        .withPartNumber(1);
                ObjectMetadata om = s3client.getObjectMetadata(getObjectMetadataRequest);
                parts = om.getPartCount() == null ? 1 : om.getPartCount();
                needPartCount = false;
            }

            Downloader downloader;
            // Until poolSize Downloaders exist, each part gets a new one with a partSize buffer;
            // after that, a slot is freed only by writing out the earliest pending part.
            if (downloaderCount < poolSize) {
                downloader = new Downloader(s3client, (int) partSize, bucket, key);
                downloaderCount++;
            } else {
                // Take the earliest download in chunk/part order
                synchronized (downloaders) {
                    downloader = downloaders.first();
                    downloaders.remove(downloader);
                }
                synchronized (downloader) {
                    // Loops because wait can return spuriously; run sets done before calling
                    // notifyAll while holding the same monitor.
                    while (!downloader.isDone()) {
                        downloader.wait();
                    }
                }
                // Must come before setParams and resubmission, because the next run overwrites the
                // buffer.
                downloader.writeBuffer(os, partOffs);
                // Only the very first part written starts in the middle of the part.
                partOffs = 0;

                // Checked after each write so that an interrupt stops further parts from being
                // issued; the flag is cleared before throwing.
                if (Thread.currentThread().isInterrupted()) {
                    Thread.interrupted(); // Clear interrupted status
                    throw new InterruptedException();
                }
            }

            logger.debug("submitting {}.{} TID {} {}", new Object[] { chunkNum, partNum, Thread.currentThread().getId(),
                    Thread.currentThread().isInterrupted() });
            downloader.setParams(chunkNum, partNum);
            executorService.submit(downloader);

            downloaders.add(downloader);
            // After a chunk's last part, moves on to part 1 of the next chunk, whose part count is
            // fetched on the next pass.
            if (++partNum > parts) {
                chunkNum++;
                partNum = 1;
                chunkKey = key + "/" + chunkNum;
                needPartCount = true;
            }
        }

        // All chunks requested, drain the downloads
        while (!downloaders.isEmpty()) {
            Downloader nextDownloader;
            synchronized (downloaders) {
                nextDownloader = downloaders.first();
                downloaders.remove(nextDownloader);
            }
            synchronized (nextDownloader) {
                while (!nextDownloader.isDone()) {
                    nextDownloader.wait();
                }
            }
            // partOffs is still nonzero here only when the loop above wrote nothing, that is, when
            // fewer parts than poolSize were requested.
            nextDownloader.writeBuffer(os, partOffs);
            partOffs = 0;
        }
    }

    public void dispose() {
        // Interrupts running Downloaders; queued parts that have not started are dropped.
        executorService.shutdownNow();
    }

}
