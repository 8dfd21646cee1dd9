/*
 * Uploads a FileChannel's content as a sequence of chunk objects named key/chunkNumber. Each chunk
 * is built by an S3 multipart upload of up to partsPerChunk parts of partSize bytes. upload()
 * reads the channel part by part into the direct buffer of an idle Uploader and hands that
 * Uploader to a fixed thread pool; it creates at most poolSize Uploaders and otherwise waits on
 * the uploaders queue for one to come back. Workers finish out of order, so each one records its
 * result in nonContiguousCompletions and, under that set's lock, advances the shared resume
 * position, collects ETags in part order and completes a chunk once its last part is in. The
 * resume position is handed to the callback, and a later upload() call can start from it: it
 * recovers earlier ETags with listParts and skips the bytes already sent.
 */
package com.selsario.skywalk.s3.util;

import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * S3PooledStreamUploader
 * 
 * S3 client for uploading streams
 *
 */
public class S3PooledStreamUploader {
    // s3 client
    private S3MultiClient client;
    // number of bytes to put per part
    private int partSize;
    // number of upload threads to create
    private int poolSize;
    // service for executing a thread pool
    private ExecutorService executorService;
    // the size of the largest possible object to be created
    private long chunkSize;
    // queue of idle uploaders
    private Queue<Uploader> uploaders;
    // callback that uses information received from uploaders
    private S3UploadCallback callback;
    // out-of-order results from upload
    private TreeSet<UploadResult> nonContiguousCompletions;

    /**
     * The next part, in chunk order, not yet known to be uploaded. Together with resumeableChunk
     * and resumeableUploadId it forms the resume token given to the callback, and workers change
     * these fields only while holding the nonContiguousCompletions lock.
     */
    private int resumeablePart = 1;
    private long resumeableChunk = 0;
    private String resumeableUploadId = null;
    /**
     * ETags of the current chunk's contiguous finished parts, in part order; they are passed to
     * completeMultipartUpload and replaced by a new list once a chunk is complete.
     */
    private List<PartETag> tags;
    private long partsPerChunk;

    /**
     * Set by a failing worker, overwritten by any later failure, and rethrown by upload() when it
     * next checks.
     */
    private Exception uploadException = null;
    /**
     * Set by dispose before shutdownNow, so workers interrupted by the shutdown log their failure
     * instead of recording it.
     */
    private volatile boolean shuttingDown = false;

    Logger logger = LoggerFactory.getLogger(S3PooledStreamUploader.class);

    /**
     * 
     * @param client
     *            s3 client
     * @param partSize
     *            number of bytes to put per part
     * @param chunkSize
     *            the size of the largest possible object to be created
     * @param poolSize
     *            number of upload threads to create
     * @param cb
     *            callback that uses information received from uploaders
     */
    public S3PooledStreamUploader(S3MultiClient client, int partSize, long chunkSize, int poolSize,
            S3UploadCallback cb) {
        this.client = client;
        this.partSize = partSize;
        this.poolSize = poolSize;
        executorService = Executors.newFixedThreadPool(poolSize, new SelsarioThreadFactory("S3Upload"));
        nonContiguousCompletions = new TreeSet<>();
        uploaders = new LinkedList<>();
        this.callback = cb;
        this.chunkSize = chunkSize;
        // Rounded down; chunkSize 100 MiB and partSize 5 MiB give 20 parts per chunk.
        partsPerChunk = chunkSize / partSize;
        tags = new ArrayList<>();

    }

    /**
     * Alternate constructor with defaults of 5MB buffers and 20 threads
     */
    public S3PooledStreamUploader(S3MultiClient client, S3UploadCallback cb) {
        // With Integer.MAX_VALUE as chunkSize, partsPerChunk is 2147483647 / 5242880 = 409 parts.
        this(client, 5 * 1024 * 1024, Integer.MAX_VALUE, 20, cb);
    }

    /**
     * 
     * UploadResult
     * 
     * Encapsulates upload metadata result from an uploader
     *
     */
    private class UploadResult implements Comparable<UploadResult> {

        private int partNumber;
        private long chunkNumber;
        private String uploadId;
        private PartETag tag;

        public UploadResult(long chunkNumber, int partNumber, String uploadId, PartETag tag) {
            this.partNumber = partNumber;
            this.chunkNumber = chunkNumber;
            this.uploadId = uploadId;
            this.tag = tag;
        }

        public long getChunkNumber() {
            return chunkNumber;
        }

        public int getPartNumber() {
            return partNumber;
        }

        public PartETag getTag() {
            return tag;
        }

        public String getUploadId() {
            return uploadId;
        }

        /**
         * The same chunk-then-part order as on the download side, so first() is the lowest stored
         * completion.
         */
        public int compareTo(UploadResult that) {
            if (Long.compare(getChunkNumber(), that.getChunkNumber()) != 0) {
                return Long.compare(getChunkNumber(), that.getChunkNumber());
            }
            return Integer.compare(getPartNumber(), that.getPartNumber());
        }

    }

    /**
     * 
     * Uploader
     * 
     * Runnable for creating a thread and uploading a part.
     * 
     *
     */
    private class Uploader implements Runnable {

        private S3MultiClient client;
        private int partNumber;
        private int partSize;
        private long chunkNumber;
        private byte[] buffer;
        private ByteBuffer byteBuffer;
        private String bucket;
        private String key;
        private String uploadId;
        PartETag tag;

        public Uploader(S3MultiClient s3client, int partSize, String bucket, String key) {
            this.client = s3client;
            this.partSize = partSize;
            this.bucket = bucket;
            this.key = key;
            // A direct buffer of the full part size, reused for every part this Uploader sends;
            // its allocation can fail with OutOfMemoryError, which upload() handles.
            byteBuffer = ByteBuffer.allocateDirect(partSize);
        }

        /**
         * partSize here is the number of bytes actually read for this part, which is less than the
         * buffer size for the last part.
         */
        public void setParams(long chunkNumber, int partNumber, int partSize, String uploadId) {
            this.chunkNumber = chunkNumber;
            this.partNumber = partNumber;
            this.partSize = partSize;
            this.uploadId = uploadId;

        }

        public void run() {
            try {
                String chunkKey = this.key + "/" + this.chunkNumber;

                UploadPartRequest uploadRequest = new UploadPartRequest().withBucketName(this.bucket).withKey(chunkKey)
                        .withUploadId(uploadId).withPartSize(partSize).withPartNumber(partNumber);

                // Rewinds the buffer so the part is handed over from its first byte, because
                // upload() leaves the position at the end after filling it.
                byteBuffer.position(0);
                tag = client.uploadPart(uploadRequest, byteBuffer).getPartETag();
                long myResumableChunk;
                int myResumablePart;
                String myResumableUploadId;
                // Merging into the in-order position is serialized, so concurrent workers never
                // interleave updates to tags or to the resume fields.
                synchronized (nonContiguousCompletions) {
                    nonContiguousCompletions.add(new UploadResult(chunkNumber, partNumber, uploadId, tag));
                    UploadResult first = nonContiguousCompletions.first();
                    // Drains every completion that continues the in-order sequence. Example: with
                    // resumeablePart 3 and parts 4 and 5 already stored, finishing part 3 appends
                    // the ETags of parts 3, 4 and 5 and leaves resumeablePart at 6. Only part
                    // numbers are compared here.
                    while (first.getPartNumber() == resumeablePart) {
                        tags.add(first.getTag());
                        nonContiguousCompletions.remove(first);
                        // The chunk's last part is now in order, so all of its ETags are collected
                        // and the chunk object is assembled. The resume point then moves to part 1
                        // of the next chunk.
                        if (first.getPartNumber() == partsPerChunk) {
                            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(this.bucket,
                                    this.key + "/" + first.getChunkNumber(), first.getUploadId(), tags);
                            client.completeMultipartUpload(compRequest);
                            tags = new ArrayList<>();
                            resumeableChunk = first.getChunkNumber() + 1;
                            resumeablePart = 1;
                            resumeableUploadId = "";

                        } else {
                            // Otherwise resuming would continue this chunk's upload after the part
                            // just merged.
                            resumeableChunk = first.getChunkNumber();
                            resumeablePart = first.getPartNumber() + 1;
                            resumeableUploadId = first.getUploadId();
                        }

                        if (!nonContiguousCompletions.isEmpty()) {
                            first = nonContiguousCompletions.first();
                        } else {
                            break;
                        }

                    }
                    // Copied inside the lock, so the callback reports one consistent position even
                    // if other workers move it meanwhile.
                    myResumableChunk = resumeableChunk;
                    myResumablePart = resumeablePart;
                    myResumableUploadId = resumeableUploadId;
                }
                // Called for every part, including one stored out of order, in which case the
                // reported position may not have moved.
                if (callback != null) {
                    synchronized (callback) {
                        callback.callback(partSize, myResumableChunk, myResumablePart, myResumableUploadId);
                    }
                }
            } catch (Exception e) {
                if (!shuttingDown) {
                    logger.error("Exception while uploading {}:{}/{} part {}",
                            new Object[] { bucket, key, chunkNumber, partNumber, e });
                    // Not thrown, because the pool thread has no caller; upload() picks it up
                    // after its next wait.
                    uploadException = new Exception(
                            "Exception while uploading " + bucket + ":" + key + "/" + chunkNumber, e);
                } else {
                    logger.info("Ignoring exception while shutting down uploader {}:{}/{} part {}",
                            new Object[] { bucket, key, chunkNumber, partNumber, e });
                }
            } finally {
                // Runs on success and on failure, returning the Uploader to the idle queue and
                // waking upload(), which counts idle Uploaders to know when all work has ended.
                synchronized (uploaders) {
                    uploaders.add(this);
                    uploaders.notifyAll();
                }
            }
        }

        public byte[] getBuffer() {
            return buffer;
        }

        public ByteBuffer getByteBuffer() {
            return this.byteBuffer;
        }

    }

    /**
     * Rebuilds the ETag list for parts 1 to partNumber - 1 of an existing multipart upload,
     * listing page by page with the number collected so far as the part-number marker; partNumber
     * 5 stops after four ETags. An empty page before that many are found means the server holds
     * fewer parts than the resume token claims, and the method throws.
     */
    private List<PartETag> getPriorPartETags(String bucket, String key, int partNumber, String uploadId)
            throws Exception {
        List<PartETag> tags = new ArrayList<>();
        while (tags.size() < partNumber - 1) {
            ListPartsRequest request = new ListPartsRequest(bucket, key, uploadId).withPartNumberMarker(tags.size());
            PartListing parts = client.listParts(request);
            if (parts.getParts().size() == 0) {
                logger.error(
                        "Part of upload was lost in-flight. Object: {}:{}  S3 Parts: {}, resuming from partNumber: {}",
                        new Object[] { bucket, key, tags.size(), partNumber });
                throw new Exception("Could not resume upload mid-chunk.  Uploaded data did not match local records.");
            }
            for (PartSummary partSummary : parts.getParts()) {
                // A page may hold more parts than needed, and the extra ones are left out.
                if (tags.size() == partNumber - 1) {
                    return tags;
                }
                tags.add(new PartETag(partSummary.getPartNumber(), partSummary.getETag()));
            }
        }

        return tags;

    }

    /**
     * Upload a file with resume capabilities.
     * 
     * @param chan
     *            file channel
     * @param bucket
     *            The bucket
     * @param key
     *            The key
     * @param chunkNumber
     *            the chunk number
     * @param partNumber
     *            the part number
     * @param uploadId
     *            Upload id, must be unique, but needs to be kept consistent across resume invocations
     * @throws Exception
     */
    public void upload(FileChannel chan, String bucket, String key, long chunkNumber, int partNumber, String uploadId)
            throws Exception {
        // Reset on each call; workers of this call fill it in part order.
        tags = new ArrayList<>();
        long chunk = chunkNumber;
        int part = partNumber;
        // Same value as the partsPerChunk field.
        long partsPerChunk = this.chunkSize / this.partSize;

        // The resume position starts at the requested point until workers move it.
        resumeableChunk = chunkNumber;
        resumeablePart = partNumber;

        String chunkKey = key + "/" + chunk;

        logger.info("Starting upload of {} with max threads of {}", key, poolSize);

        // Resuming mid-chunk needs the ETags of the parts already on the server, because
        // completing the chunk requires all of them.
        if (partNumber > 1) {
            logger.info("Will resume upload from chunk {} part {}", chunkNumber, partNumber);
            try {
                tags = getPriorPartETags(bucket, chunkKey, partNumber, uploadId);
            } catch (Exception e) {
                logger.error("Error resuming mid-chunk, starting from beginning: ", e);
                // Falling back to part 1 makes the loop below initiate a fresh multipart upload
                // for this chunk and resend its data from the chunk start.
                part = 1;
                resumeablePart = 1;
            }
        }

        // Skip bytes if resuming mid-stream
        long resumeFromByte =  chunk * this.chunkSize + (long)(part - 1) * partSize;
        // Example: chunkSize 50, partSize 10, chunk 2 and part 3 give 2 * 50 + 2 * 10 = 120 bytes,
        // which are read and dropped before any part is filled.
        if (resumeFromByte > 0) {
            logger.info("Skipping {} bytes of the stream", resumeFromByte);
            ByteBuffer buf = ByteBuffer.allocateDirect(partSize);
            for (long bytesSkipped = 0, bytesRead; bytesSkipped < resumeFromByte; bytesSkipped += bytesRead) {
                // Near the end the buffer position is raised so only the remaining bytes fit: with
                // 4 bytes left and partSize 10 the position becomes 6, so at most 4 bytes are read
                // and the resume point is never overshot.
                if (resumeFromByte - bytesSkipped < partSize) {
                    buf.position((int) (this.partSize - (resumeFromByte - bytesSkipped)));
                } else {
                    buf.position(0);
                }
                bytesRead = chan.read(buf);
                // A read of zero or less means the channel ended before the resume point.
                if (bytesRead <= 0) {
                    throw new Exception("Could not resume stream.  Given resume byte of " + resumeFromByte
                            + " Exceeded stream size");
                }
            }
        }
        
        int uploaderCount = 0;

        while (true) {
            Uploader uploader;
            // tracks outstanding upload requests
            if (uploaderCount < poolSize) {
                // we're under max thread count, allocate new uploader
                try {
                    uploader = new Uploader(client, partSize, bucket, key);
                    uploaderCount++;
                } catch (OutOfMemoryError oom) {
                    // With no Uploader at all nothing can be sent, so the call fails. Otherwise
                    // the pool limit drops to the number already allocated, and the next pass
                    // waits for an idle Uploader.
                    if (uploaderCount == 0) {
                        throw new ZebiException("S3 upload could not begin: Out of heap space",
                                ZebiErrorCode.EZEBI_NOMEMORY);
                    } else {
                        logger.warn(
                                "S3 upload could only allocate {} buffers before running out of heap space.  Continuing on.",
                                uploaderCount);
                        // Degrade gracefully by reducing number of upload threads
                        poolSize = uploaderCount;
                        continue;
                    }
                }
            } else {
                // max upload requests currently outstanding, wait for completion
                synchronized (uploaders) {
                    if (uploaders.isEmpty()) {
                        // no uploaders available, block until one completes
                        uploaders.wait();
                    }
                    uploader = uploaders.remove();
                }
                // A worker failure seen here stops any further parts from being read or submitted.
                if (this.uploadException != null) {
                    logger.info("Throwing upload exception ", this.uploadException);
                    throw this.uploadException;
                }
            }
            // set and increment iterators
            // if at end of chunk, get ready for new chunk
            if (part > partsPerChunk) {
                // After partsPerChunk parts, the next part starts a new chunk object.
                chunk++;
                part = 1;
                chunkKey = key + "/" + chunk;
            }
            // if new chunk allocate new chunk on the server and get new upload
            // ID
            if (part == 1) {
                // Each chunk is its own object, so it needs a new multipart upload and upload id;
                // a resumed call that starts mid-chunk keeps the uploadId it was given.
                InitiateMultipartUploadRequest initReq = new InitiateMultipartUploadRequest(bucket, chunkKey);
                InitiateMultipartUploadResult initRes = client.initiateMultipartUpload(initReq);
                uploadId = initRes.getUploadId();
            }

            ByteBuffer buf = uploader.getByteBuffer();
            buf.position(0);
            int totalRead = 0;

            // Read until the buffer is filled, or EOF
            while (buf.hasRemaining()) {
                // FileChannel.read may return fewer bytes than asked for, so reading repeats until
                // the buffer is full or read returns -1 at end of stream.
                int bytesRead = chan.read(buf);
                if (bytesRead < 0) {
                    break;
                }
                totalRead += bytesRead;
            }
            // Nothing was read after at least one part, so this Uploader is dropped and
            // uploaderCount is lowered so the final wait does not expect it back. At part 1 an
            // empty read is still sent as an empty part.
            if (totalRead == 0 && part > 1) {
                uploaderCount--;
                break;
            }
            // buf.position() is the number of bytes read into this part.
            uploader.setParams(chunk, part, buf.position(), uploadId);
            executorService.execute(uploader);

            // A short part can only come from end of stream, so it is the last one.
            if (totalRead < partSize) {
                break;
            }

            part++;

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        }
        // Waits until every Uploader in use is back in the idle queue, which means all submitted
        // parts have ended, then rethrows any worker failure.
        synchronized (uploaders) {
            while (uploaders.size() < uploaderCount) {
                uploaders.wait();
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (this.uploadException != null) {
                    throw this.uploadException;
                }

            }
            if (this.uploadException != null) {
                throw this.uploadException;
            }

        }
        // Workers complete a chunk only when its last-numbered part arrives, so a final chunk with
        // fewer than partsPerChunk parts is completed here with that chunk's key and upload id. By
        // now every worker is done, so tags holds all of its parts.
        if (!this.tags.isEmpty()) {
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucket, chunkKey, uploadId,
                    tags);
            client.completeMultipartUpload(compRequest);

        }
    }

    public void dispose() {
        // Set first, so failures caused by the interrupt are ignored rather than recorded.
        shuttingDown = true;
        executorService.shutdownNow();
    }
}
