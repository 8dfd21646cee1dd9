package com.selsario.skywalk.s3.util;

/**
 * Called from upload worker threads once per uploaded part, one call at a time.
 */
public interface S3UploadCallback {
    // part size, chunkId, partId and uploadId serve as a resume token
    public void callback(long partSize, long chunkId, int partId, String uploadId);
}
