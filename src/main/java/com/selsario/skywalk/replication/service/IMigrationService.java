package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationStatus;

import java.util.List;
import java.util.Map;

/**
 * getMigrationConfigByGuid takes (dstSystemId, srcFullName) but getMigrationConfigByProject takes
 * (srcFullName, dstSystemId). Both are plain Strings, so swapped arguments compile without error.
 * createDstProject returns a boolean while createDstVolume returns nothing.
 * checkMigrationStatusForDataset is the only method declaring the checked ZebiException.
 * getEstimatedDataSize returns a boxed Double, so unboxing a null result throws
 * NullPointerException.
 */
public interface IMigrationService {

  /**
   * 
   * @param migrationConfig
   * @return
   */
  public String saveMigrationConfig(MigrationConfig migrationConfig);

  /**
   * 
   * @param dstSystemId
   * @param srcFullName
   * @return
   */
  public MigrationConfig getMigrationConfigByGuid(String dstSystemId,
      String srcFullName);

  /**
   * 
   * @param srcFullName
   * @param dstSystemId
   * @return
   */
  public List<MigrationConfig> getMigrationConfigByProject(
      String srcFullName, String dstSystemId);

  /**
   * 
   * @param migrationConfig
   * @param isVolume
   */
  public void createDstVolume(MigrationConfig migrationConfig,
      boolean isVolume);

  /**
   * 
   * @param migrationConfig
   * @return
   */
  public boolean createDstProject(MigrationConfig migrationConfig);

  /**
   * 
   * @param migrationConfig
   */
  public void manualCutover(MigrationConfig migrationConfig); 

  /**
   * 
   * @param poolName
   */
  public void abandonMigrationByPool(String poolName);

  /**
   * 
   * @param migrationConfig
   */
  public void saveMappingsData(MigrationConfig migrationConfig);

  /**
   * 
   * @param migrationConfig
   * @return
   */
  public List<MigrationStatus> getMigrationStatusAtLunLevel(
      MigrationConfig migrationConfig);

  /**
   * 
   * @param migrationConfig
   */
  public void saveSnapshotData(MigrationConfig migrationConfig);

  /**
   * 
   * @param migrationConfig
   */
  public void saveSettingsData(MigrationConfig migrationConfig);

  /**
   * 
   * @param migrationConfig
   */
  public void abortMigration(MigrationConfig migrationConfig);

  /**
   * 
   * @param migrationConfig
   */
  public void pauseMigration(MigrationConfig migrationConfig);

  /**
   * 
   * @param migrationConfig
   */
  public void resumeMigration(MigrationConfig migrationConfig);

  /**
   * @param migrationConfig
   */
  public void deleteMigrationConfigDBEntries(MigrationConfig migrationConfig);
  
  /**
   * 
   * @param migrationConfig
   */
  public void deleteMigrationConfig(MigrationConfig migrationConfig);

  /**
   * 
   * @param migrationConfig
   */
  public void restartMigration(MigrationConfig migrationConfig);

  /**
   * 
   * @param dataSetPath
   * @return
   */
  public List<MigrationConfig> getMigrationConfigForDataset(
      String dataSetPath);

  /**
   * 
   * @param project
   * @return
   */
  public List<Volume> listVolumes(Project project);

  /**
   * 
   * @param systemId
   * @param path
   * @param srcMap
   * @return
   */
  public List<String> listSubProjectExistOnDst(String systemId,
      String path, Map<String, String> srcMap);

  /**
   * Check source Migration Status for Dataset
   * @param guid
   * @param dataSetPath
   * @param skipLogDump
   * @throws ZebiException 
   */
  public void checkMigrationStatusForDataset(String guid,
      String dataSetPath, boolean skipLogDump) throws ZebiException;
  
  /**
   * Get Estimated size of Volume's Datapath.
   * @param migrationConfig
   * @return
   */
  public Double getEstimatedDataSize(MigrationConfig migrationConfig);
  
}
