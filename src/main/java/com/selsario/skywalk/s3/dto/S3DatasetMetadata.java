/*
 * Describes one dataset as recorded with its S3 backup: its origin (array, pool, path and guids),
 * its ZFS type and properties, its children and two size figures. It implements S3BackedObject,
 * and getVersion reports a format version that is 1 for every instance. The other members are
 * plain accessors that store what they are given, including null maps.
 */
package com.selsario.skywalk.s3.dto;

import com.selsario.skywalk.s3.util.S3BackedObject;

import java.util.Map;

import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSType;

public class S3DatasetMetadata implements S3BackedObject {
	/**
	 * No setter exists and nothing else assigns this field, so getVersion always returns 1.
	 */
	private int version = 1;
	private String arrayName;
	private String arrayGuid;
	private String poolName;
	private String datasetPath;
	private String datasetGuid;
	private String projectGuid;
	private String configGuid;
	private String parentDatasetGuid;
	
	private ZFSType type;
	private boolean project;
	/**
	 * Maps String keys to ZFSProperty objects from the libzfs bindings. The setter stores the
	 * caller's map reference, so later changes to that map show through this object, and the same
	 * holds for children.
	 */
	private Map<String, ZFSProperty> zfsProperties;
	
	private Map<String, String> children;
	/**
	 * Both sizes are boxed Longs and may be null. Nothing here derives one from the other or
	 * checks that they agree.
	 */
	private Long logicalSizeBytes;
	private Long s3UsageBytes;
	
	public String getDatasetPath() {
		return datasetPath;
	}

	public void setDatasetPath(String datasetPath) {
		this.datasetPath = datasetPath;
	}

	public ZFSType getType() {
		return type;
	}

	public void setType(ZFSType type) {
		this.type = type;
	}

	public Map<String, ZFSProperty> getZfsProperties() {
		return zfsProperties;
	}

	public void setZfsProperties(Map<String, ZFSProperty> zfsProperties) {
		this.zfsProperties = zfsProperties;
	}

	public boolean isProject() {
		return project;
	}

	public void setProject(boolean project) {
		this.project = project;
	}

	public String getDatasetGuid() {
		return datasetGuid;
	}

	public void setDatasetGuid(String datasetGuid) {
		this.datasetGuid = datasetGuid;
	}

	public String getConfigGuid() {
		return configGuid;
	}

	public void setConfigGuid(String configGuid) {
		this.configGuid = configGuid;
	}

	public Map<String, String> getChildren() {
		return children;
	}

	public void setChildren(Map<String, String> children) {
		this.children = children;
	}

	public String getArrayName() {
		return arrayName;
	}

	public void setArrayName(String arrayName) {
		this.arrayName = arrayName;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getArrayGuid() {
		return arrayGuid;
	}

	public void setArrayGuid(String arrayGuid) {
		this.arrayGuid = arrayGuid;
	}


	public Long getLogicalSizeBytes() {
		return logicalSizeBytes;
	}

	public void setLogicalSizeBytes(Long logicalSizeBytes) {
		this.logicalSizeBytes = logicalSizeBytes;
	}

	public Long getS3UsageBytes() {
		return s3UsageBytes;
	}

	public void setS3UsageBytes(Long s3UsageBytes) {
		this.s3UsageBytes = s3UsageBytes;
	}

	public String getProjectGuid() {
		return projectGuid;
	}

	public void setProjectGuid(String projectGuid) {
		this.projectGuid = projectGuid;
	}

	public String getParentDatasetGuid() {
		return parentDatasetGuid;
	}

	public void setParentDatasetGuid(String parentDatasetGuid) {
		this.parentDatasetGuid = parentDatasetGuid;
	}

	@Override
	public int getVersion() {
		return version;
	}
	
}
