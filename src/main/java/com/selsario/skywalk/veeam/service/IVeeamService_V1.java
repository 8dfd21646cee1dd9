/*
 * Declares a storage service contract for volumes, snapshots and per-protocol host exports over
 * iSCSI, Fibre Channel and NFS, with each method guarded by a Spring Security @Secured authority
 * string. Queries ask for the read authority and every method that creates, exports, unexports or
 * deletes asks for the all authority. Path and name strings are constrained with CheckString, host
 * DTOs with bean validation through @Valid, and a few arguments only with @NotNull or nothing.
 * Export and unexport methods come in iSCSI, FC and NFS variants of the same shape.
 */
package com.selsario.skywalk.veeam.service;

import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.StringType;
import com.selsario.skywalk.veeam.dto.VeeamFcHost;
import com.selsario.skywalk.veeam.dto.VeeamInfrastructureItem;
import com.selsario.skywalk.veeam.dto.VeeamIscsiHost;
import com.selsario.skywalk.veeam.dto.VeeamLunExport;
import com.selsario.skywalk.veeam.dto.VeeamNfsExport;
import com.selsario.skywalk.veeam.dto.VeeamNfsHost;
import com.selsario.skywalk.veeam.dto.VeeamSnapshot;
import com.selsario.skywalk.veeam.dto.VeeamTargetInfo;
import com.selsario.skywalk.veeam.dto.VeeamVolume;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.security.access.annotation.Secured;

/**
 * A caller holding only the read authority can reach the query methods but is denied every method
 * annotated with the all authority.
 */
public interface IVeeamService_V1 {

	/**
	 * Volume lookups take a DATASET_PATH string, whereas snapshot lookups take a SNAPSHOT_PATH
	 * string, so the two kinds of name are checked against different StringType rules.
	 */
	@Secured("method#veeam#operate#read")
	VeeamVolume getVolume(@CheckString(StringType.DATASET_PATH) String volumePath);

	@Secured("method#veeam#operate#read")
	List<VeeamVolume> listVolumes();

	@Secured("method#veeam#operate#read")
	List<String> listSupportedProtocols();

	@Secured("method#veeam#operate#read")
	String getStorageName();

	@Secured("method#veeam#operate#read")
	String getStorageOsVersion();

	@Secured("method#veeam#operate#read")
	VeeamSnapshot getSnapshot(@CheckString(StringType.SNAPSHOT_PATH) String snapshotName);

	@Secured("method#veeam#operate#read")
	List<VeeamSnapshot> listSnapshots(@CheckString(StringType.DATASET_PATH) String datasetPath,
			boolean isResolveProtectionTags);

	@Secured("method#veeam#operate#all")
	VeeamSnapshot createSnapshot(String systemUuid, @NotNull String datasetPath, @NotNull String name);

	@Secured("method#veeam#operate#all")
	void deleteSnapshot(String snapshotName);

	@Secured("method#veeam#operate#read")
	List<VeeamVolume> getLUNsThatMayBeAccessedByIScsiHost(@Valid VeeamIscsiHost host);

	@Secured("method#veeam#operate#read")
	List<VeeamVolume> getLUNsThatMayBeAccessedByFcHost(@Valid VeeamFcHost host);

	/**
	 * NoSuchAlgorithmException is checked, so every caller of this and of the snapshot export and
	 * unexport methods must catch or declare it.
	 */
	@Secured("method#veeam#operate#all")
	VeeamVolume createVolumeSnapshotClone(@CheckString(StringType.SNAPSHOT_PATH) String snapshotName, String systemUuid)
			throws NoSuchAlgorithmException;

	@Secured("method#veeam#operate#all")
	VeeamLunExport exportIscsiLUNSnapshotClone(@CheckString(StringType.DATASET_PATH) String volumeName,
			@Valid VeeamIscsiHost exportTo, boolean enableChap);

	@Secured("method#veeam#operate#all")
	VeeamLunExport exportFcLUNSnapshotClone(@CheckString(StringType.DATASET_PATH) String volumeName,
			@Valid VeeamFcHost exportTo, short[] lunIds, boolean allowWrite);

	@Secured("method#veeam#operate#all")
	VeeamNfsExport exportNfsShareSnapshotClone(@CheckString(StringType.DATASET_PATH) String volumeName,
			@Valid VeeamNfsHost exportTo, boolean allowWrite);

	@Secured("method#veeam#operate#all")
	VeeamLunExport exportIscsiLUNSnapshot(@CheckString(StringType.SNAPSHOT_PATH) String snapshotName,
			@Valid VeeamIscsiHost host) throws NoSuchAlgorithmException;

	@Secured("method#veeam#operate#all")
	VeeamLunExport exportFcLUNSnapshot(@CheckString(StringType.SNAPSHOT_PATH) String snapshotName,
			@Valid VeeamFcHost exportTo, short[] lunIds) throws NoSuchAlgorithmException;

	@Secured("method#veeam#operate#all")
	VeeamNfsExport exportNfsShareSnapshot(@CheckString(StringType.SNAPSHOT_PATH) String snapshotName,
			@Valid VeeamNfsHost exportTo) throws NoSuchAlgorithmException;

	@Secured("method#veeam#operate#all")
	void unexportIscsiLUNSnapshotClone(@CheckString(StringType.DATASET_PATH) String volumeName,
			@Valid VeeamIscsiHost exportTo);

	@Secured("method#veeam#operate#all")
	void unexportFcLUNSnapshotClone(@CheckString(StringType.DATASET_PATH) String volumeName,
			@Valid VeeamFcHost exportTo);

	@Secured("method#veeam#operate#all")
	void unexportNfsShareSnapshotClone(@CheckString(StringType.DATASET_PATH) String volumeName,
			@Valid VeeamNfsHost exportTo);

	@Secured("method#veeam#operate#all")
	String unexportIscsiLUNSnapshot(@CheckString(StringType.SNAPSHOT_PATH) String snapshotName, String cloneVolumeName,
			@Valid VeeamIscsiHost host) throws NoSuchAlgorithmException;

	@Secured("method#veeam#operate#all")
	String unexportFcLUNSnapshot(@CheckString(StringType.SNAPSHOT_PATH) String snapshotName, String cloneVolumeName,
			@Valid VeeamFcHost exportTo) throws NoSuchAlgorithmException;

	@Secured("method#veeam#operate#all")
	String unexportNfsShareSnapshot(@CheckString(StringType.SNAPSHOT_PATH) String snapshotName, String cloneVolumeName,
			@Valid VeeamNfsHost exportTo) throws NoSuchAlgorithmException;

	@Secured("method#veeam#operate#all")
	void deleteVolume(@CheckString(StringType.DATASET_PATH) String volumeName);

	@Secured("method#veeam#operate#read")
	List<VeeamTargetInfo> getiSCSILUNsTargetInfo();

	@Secured("method#veeam#operate#read")
	List<VeeamTargetInfo> getSharesTargetInfo();

	@Secured("method#veeam#operate#read")
	String validateSnapshotName(String volumeName, String snapshotName);

	/**
	 * Returns the infrastructure items the call reports, and needs the all authority because it
	 * deletes.
	 */
	@Secured("method#veeam#operate#all")
	List<VeeamInfrastructureItem> deleteTempInfrastructure();
}
