/*
 * Declares helper operations for migrating volumes and projects between pools: iSCSI target setup
 * and cleanup, per-volume LU migration calls, LUN numbering and HBA rescans, reachability between
 * local and remote IPs, and saving, loading and updating migration configuration, status and
 * partner records. Most operations take a pool name together with a MigrationConfig or a Volume.
 * Because the declarations carry no behaviour, each implementation defines what every call
 * actually does.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationPartner;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IMigrationHelperService {
	/**
	 * There are three target setters. This one takes volume and management targets plus
	 * destination interfaces, each paired with a string, and returns a list of strings. The other
	 * setTarget takes only an interface list, and setTargetHA adds a pool name in front of this
	 * one's arguments.
	 */
	List<String> setTarget(IscsiTarget volumeTarget, IscsiTarget mgmtTarget,
			List<Pair<IPInterface, String>> dstInfs);

	void cleanupTarget(IscsiTarget iscsiTarget);

	String getInternalInitiator();

	/**
	 * This call and the next two each take a single Volume and return nothing.
	 * getLunMigrationState returns a volume's state as a string.
	 */
	void callLuMigStartRecv(Volume volume);

	void callLuMigSyncDone(Volume volume);

	void callLuMigSyncFinish(Volume volume);

	Map<String, List<String>> getLunCutOverReadinessStatus(String poolName, MigrationConfig config, boolean isDestRemote);

	List<String> listSubProjectsExistOnDst(Map<String, String> subProjectInfo, String dstIp);

	void cleanUpAtPartnerNode(String poolName, MigrationConfig config);

	List<MigrationConfig> loadAllMigrationConfig(Pool pool);

	void enableSameArrayMigration(String name);

	void disableSameArrayMigration(String name);

	Short getLunNumberPostValidation(String srcPoolName, Set<Short> lunNumbers,
			String volumeName, String dstPool, boolean split);

	/**
	 * The first two arguments are strings, but the destination path is passed as a byte array.
	 */
	void copyPgrFile(String pgrSrcPath, String pgFileName, byte[] pgrDstPath);

	void addInternalMappingOnVolume(String srcPoolName, String dstPoolName);

	void addExternalMappingsOnDstProject(Project dstProject);

	String scanLun(String dstPoolName, String initiator);

	void setTarget(List<String> ifaceList);

	void setTargetHA(String poolName, IscsiTarget volumeTarget, IscsiTarget mgmtTarget,
			List<Pair<IPInterface, String>> dstInfs);

	boolean cleanUpLUNsAtPartnerNode(String srcNodeIp, MigrationConfig config);

	String getLunMigrationState(Volume volume);

	String getSrcGUIDFromDst(String dstGuid);

	void deleteDstProject(String projectName);

	void saveMigrationPartner(MigrationPartner setPartner);

	/**
	 * The two boolean options are positional, so swapping them still compiles; callers must keep
	 * their order.
	 */
	MigrationConfig saveConfiguration(String poolName, MigrationConfig setConfig, boolean firstOption,
			boolean secondOption);

	MigrationStatus getMigrationStatus(String poolName, String srcProjectName);

	/**
	 * The three save helpers have the same signature of a pool name and a config, so the compiler
	 * cannot catch one being called in place of another.
	 */
	void saveMappingsDataHelper(String poolName, MigrationConfig config);

	void saveSettingsDataHelper(String poolName, MigrationConfig config);

	void saveSnapshotDataHelper(String poolName, MigrationConfig config);

	void deleteMigrationConfigHelper(String srcPoolName,
			MigrationConfig config);

	void updateCompleted(String srcPoolName, MigrationConfig config);

	void updateDstCleanupFlag(String srcPoolName, MigrationConfig config);

	void updateConnectivityStatus(String srcPoolName, MigrationConfig config,
			MigrationStatus status);

	/**
	 * The result maps each string key to a list of strings. The fast flag is passed alongside the
	 * two IP lists.
	 */
	Map<String, List<String>> getReachableRemoteIPToLocalIPsMap(List<String> localIps, List<String> remoteIps,
                                                                boolean fast);

	MigrationConfig getMigrationConfig(String poolName, String srcProjectName);

	void cleanUpDstAtAbortState(MigrationConfig config);

	String getRemoteSyncMode(Volume volume);

	boolean existsLu(String luName);

	boolean zvolWithLuNameExists(String eventName);

	/**
	 * Together with loadAllMigrationConfig, this method and the next one take a Pool and return a
	 * list of MigrationConfig.
	 */
	List<MigrationConfig> loadAllSourceMigrationConfig(Pool pool);

	List<MigrationConfig> loadAllDestinationMigrationConfig(Pool pool);

	void cleanupMigrationSnapshot(String name, boolean isForced);

	List<String> rescanHbaForVolume(Volume volume);

	boolean checkCPUUtilisatonForMigration(String name);

	String getLuDatasetName(String eventName);

	List<SnapshotSchedule> listSnapshotSchedulesHelper(String projectName);

	void rescanHbaForVolumes(String name, List<Volume> specifiedVolumeList);

	void refreshExternalServerStorage(String name);

	/**
	 * This is the only helper here that takes both a destination Volume and a MigrationConfig.
	 */
	void setLuJobProps(Volume dstVolume, MigrationConfig config);

}
