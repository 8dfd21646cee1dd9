/*
 * Marks objects stored in S3 as JSON, each exposing a version number.
 */
package com.selsario.skywalk.s3.util;

public interface S3BackedObject {
    public int getVersion();
}
