package com.selsario.skywalk.s3.dto;

import java.util.Date;

/**
 * An object key in a bucket and the time it was last written, as a listing (merged with the
 * local consistency records) reports it.
 */
public class S3ObjectRecord {

	private String key;
	private Date lastModified;

	public S3ObjectRecord(String key, Date lastModified) {
		this.key = key;
		this.lastModified = lastModified;
	}

	public String getKey() {
		return key;
	}

	public Date getLastModified() {
		return lastModified;
	}
}
