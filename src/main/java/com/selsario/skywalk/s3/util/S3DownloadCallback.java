/*
 * Receives the total number of bytes downloaded so far during pooled downloads.
 */
package com.selsario.skywalk.s3.util;

public interface S3DownloadCallback {
    void callback(long totalBytesDown);
}
