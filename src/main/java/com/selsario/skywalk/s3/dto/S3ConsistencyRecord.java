package com.selsario.skywalk.s3.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.Date;

/**
 * A PUT or DELETE this array made on a bucket key, with the object's last-modified time, a row of
 * s3_consistency_record.
 */
public class S3ConsistencyRecord extends BaseDomain {

	private static final long serialVersionUID = 1L;

	public enum RequestType {
		PUT,
		DELETE
	}

	private String bucketName;
	private String key;
	private Date lastModified;
	private RequestType type;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public RequestType getType() {
		return type;
	}

	public void setType(RequestType type) {
		this.type = type;
	}
}
