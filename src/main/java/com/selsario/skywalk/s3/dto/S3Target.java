/*
 * Holds one S3 target as it is stored and sent to clients: the bucket, its endpoint lists, the
 * access and secret keys, the kind of store, an error flag with its text, and two connection
 * flags. isAws is derived from targetType.
 */
package com.selsario.skywalk.s3.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

/**
 * An S3 bucket that backups go to, a row of s3_target: the endpoints to reach it (tried primary
 * first, then secondary), the credentials and the kind of store. AWS targets are reached by
 * region rather than by endpoint.
 */
public class S3Target extends BaseDomain {

	private static final long serialVersionUID = 1L;

	/**
	 * Of these values, only AWS is tested in this class, by isAws.
	 */
	public enum TargetType {
		AWS,
		ACTIVESCALE,
		GENERIC
	}


	/**
	 * S3BackupService.addS3Target sets this to a random UUID when it is left null. The service
	 * looks targets up by it, and configs and snapshot records refer to it as targetGuid.
	 */
	private String guid;
	private String name;
	private String bucketName;
	/**
	 * Lists of endpoint strings. This class does not check them and leaves them null until they
	 * are set.
	 */
	private List<String> primaryEndpoints;
	private List<String> secondaryEndpoints;
	private TargetType targetType;
	private String region;
	private String accessKey;
	private String secretKey;
	private boolean hasError;
	private String error;
	/**
	 * S3BackupService.ignoreCertErrorsForS3Target returns this flag unchanged.
	 */
	private boolean ignoreCertErrors;
	private boolean forceUnsigned;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public List<String> getPrimaryEndpoints() {
		return primaryEndpoints;
	}

	public void setPrimaryEndpoints(List<String> primaryEndpoints) {
		this.primaryEndpoints = primaryEndpoints;
	}

	public List<String> getSecondaryEndpoints() {
		return secondaryEndpoints;
	}

	public void setSecondaryEndpoints(List<String> secondaryEndpoints) {
		this.secondaryEndpoints = secondaryEndpoints;
	}

	public TargetType getTargetType() {
		return targetType;
	}

	public void setTargetType(TargetType targetType) {
		this.targetType = targetType;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public boolean isHasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean isIgnoreCertErrors() {
		return ignoreCertErrors;
	}

	public void setIgnoreCertErrors(boolean ignoreCertErrors) {
		this.ignoreCertErrors = ignoreCertErrors;
	}

	public boolean isForceUnsigned() {
		return forceUnsigned;
	}

	public void setForceUnsigned(boolean forceUnsigned) {
		this.forceUnsigned = forceUnsigned;
	}

	/**
	 * JsonIgnore leaves this derived value out of Jackson serialization; it has no field or setter
	 * of its own.
	 */
	@JsonIgnore
	public boolean isAws() {
		return targetType == TargetType.AWS;
	}
}
