package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

   @Autowired ReplicationService replicationService;

   @Autowired ReplicationConfigService replicationConfigService;

   @Autowired SnapshotService snapshotService;

   @Autowired PoolResourceService poolResourceService;

   @Autowired private MigrationHelperService migrationHelperService;

   @RemotingInclude
   @Override
   @Secured({ "object#data#update_replication", "method#replication#delete" })
   @AutoForward
   public void deleteMigrationConfig(MigrationConfig migrationConfig) {
      if (null == migrationConfig) {
         throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
            "Invalid Migration configuration.");
      }
      try {
         PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());

         JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);

         MigrationStatus status =
            migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
         // This check runs before anything is removed, so a refused delete leaves all config and
         // status rows intact.
         if (!status.isDeleteConfigAllowed()) {
            throw new MigrationException(MigrationException.MigrationErrorCode.MIGRATION_RUNNING,
               "Cannot delete migration config. Please abort migration and retry.");
         }

         // Destination datasets are removed only for aborted or failed migrations.
         if ((status.getCurrentStatus() == MigrationStatus.State.ABORTED)
            || (status.getCurrentStatus() == MigrationStatus.State.ERROR)) {
            cleanUpDstDatasets(migrationConfig);
         }
         logger.info("Deleting all migration config and status from DB for migration config = {} .", migrationConfig);
         // Local DB entries go first. The partner-side delete below may fail without stopping the
         // source-side removal that follows.
         deleteMigrationConfigDBEntries(migrationConfig);

         try {
            if (migrationConfig.isLocalArrayMigration()) {
               migrationHelperService.deleteMigrationConfigHelper(migrationConfig.getDstPoolName(), migrationConfig);
            } else {

               IMigrationPartnerService service =
                  getMigrationPartnerService(migrationConfig.getDstHostGuid(), migrationConfig.getDstHostName());
               service.deleteDstMigrationConfig(migrationConfig.getDstPoolName(), migrationConfig);

            }
         } catch (Exception ex) {
            logger.error("Unable to delete migration config {} in partner.", migrationConfig);
         }
         migrationHelperService.deleteMigrationConfigHelper(migrationConfig.getSrcPoolName(), migrationConfig);
         statusDao.deleteByMigrationConfigID(migrationConfig.getId());
      } catch (MigrationException e) {
         throw e;
      } catch (Exception e) {
         throw new ZebiException("Unable to delete migration config.", e);
      }
   }


   public void doPendingCleanupInPool(String poolName) {

      // These two pool names are never cleaned. Any other pool gets destination cleanup first,
      // then source cleanup. poolName must be non-null.
      if (poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool")) {
         return;
      }
      doDstCleanupInPool(poolName);
      doSrcCleanupInPool(poolName);
   }

   private void doDstCleanupInPool(String dstPoolName) {
      MigrationConfig srcConfig = null;
      IMigrationPartnerService service = null;
      logger.info("Invoking destination cleanup in pool : {}.", dstPoolName);
      PoolResource poolResource = poolResourceService.getPoolResource(dstPoolName);
      JdbcMigrationConfigDao configdao = poolResource.getDao(JdbcMigrationConfigDao.class);
      List<MigrationConfig> migrationConfigList = configdao.getUnfinishedDstMigrationConfig(dstPoolName);
      logger.info(" {} unfinised migration config found at destination array.", migrationConfigList.size());

      for (MigrationConfig dstConfig : migrationConfigList) {
         // do not act on the source config fetched for a previous entry
         srcConfig = null;
         try {
            // The partner service is fetched only for migrations between arrays. Local migrations
            // use the helper service on this array.
            if (!dstConfig.isLocalArrayMigration()) {
               service = getMigrationPartnerService(dstConfig.getSrcHostGuid(), dstConfig.getSrcHostName());
            }

            try {
               if (dstConfig.isLocalArrayMigration()) {
                  srcConfig = migrationHelperService.getMigrationConfig(dstConfig.getSrcPoolName(), dstConfig.getGuid());
               } else {

                  srcConfig = service.getSrcMigrationConfig(dstConfig.getSrcPoolName(), dstConfig.getGuid());
               }
            } catch (Exception e) {
               logger.error("Unable to get the migration config from source for dst config : {}.", dstConfig, e);

            }
            // A null source config means the fetch above failed. That entry is skipped and its
            // pending cleanup stays recorded for the next pass.
            if (srcConfig != null) {
               // Any pending value other than NONE means the source still expects destination
               // cleanup. SUCCESS_CLEANUP_PENDING cleans the partner node and then clears the flag
               // on the source side. FAILURE_CLEANUP_PENDING only reruns the failed-state cleanup;
               // no flag is updated here.
               if (!srcConfig.getDstCleanupPending().equals(MigrationConfig.CleanupPending.NONE)) {
                  if (srcConfig.getDstCleanupPending().equals(MigrationConfig.CleanupPending.SUCCESS_CLEANUP_PENDING)) {
                     logger.info("Retrying destination cleanup in success case for migration config {} .", dstConfig);
                     migrationHelperService.cleanUpAtPartnerNode(dstConfig.getDstPoolName(), dstConfig);
                     if (srcConfig.isLocalArrayMigration()) {
                        migrationHelperService.updateDstCleanupFlag(dstConfig.getSrcPoolName(), dstConfig);
                     } else {
                        service.updateDstCleanupFlagAtDst(dstConfig.getSrcPoolName(), dstConfig);
                     }
                  } else if (srcConfig.getDstCleanupPending().equals(MigrationConfig.CleanupPending.FAILURE_CLEANUP_PENDING)) {
                     logger.info("Retrying destination cleanup in failed case for migration config : {} .", dstConfig);

                     if (srcConfig.isLocalArrayMigration()) {
                        migrationHelperService.cleanUpDstAtAbortState(srcConfig);
                     } else {
                        service.cleanUpAtDestinationInFailedState(dstConfig);
                     }
                  }
               }
            }
         } catch (Exception e) {
            logger.error("Unable to do destination cleanup for migration config : {}.", dstConfig, e);
         }
      }
   }

   private void doSrcCleanupInPool(String srcPoolName) {
      logger.info("Invoking source cleanup in pool : {}.", srcPoolName);
      PoolResource poolResource = poolResourceService.getPoolResource(srcPoolName);
      JdbcMigrationConfigDao configdao = poolResource.getDao(JdbcMigrationConfigDao.class);
      JdbcMigrationStatusDao statusdao = poolResource.getDao(JdbcMigrationStatusDao.class);
      List<MigrationConfig> migrationConfigList = configdao.getUnfinishedSrcMigrationConfig(srcPoolName);
      logger.info(" {} unfinised migration config found at source array.", migrationConfigList.size());
      for (MigrationConfig srcConfig : migrationConfigList) {
         try {
            MigrationStatus migrationStatus = statusdao.findByGuid(srcConfig.getGuid());
            // Configs with no status row are skipped entirely, so their cleanup flag is never
            // touched here.
            if (migrationStatus != null) {
               if ((migrationStatus.getCurrentStatus() == MigrationStatus.State.ERROR)
                  && (srcConfig.isSrcFailureCleanupPending())) {
                  logger.info("Retrying source cleanup in error case for migration config : {} .", srcConfig);
                  // Source cleanup after an error is retried only while the failure-cleanup flag
                  // is still set.
                  cleanUpAtFailedState(srcConfig);
                  srcConfig.setSrcFailureCleanupPending(false);
               } else if (migrationStatus.getCurrentStatus() == MigrationStatus.State.ABORTING) {
                  logger.info("Retrying source cleanup in aborting case for migration config : {} .", srcConfig);
                  // An interrupted abort is resumed by running the abort again. The flag is then
                  // cleared and persisted below.
                  abortMigration(srcConfig, true);
                  srcConfig.setSrcFailureCleanupPending(false);
               }
               // This runs for every config that has a status row, even when neither branch
               // matched. In that case the flag is written back unchanged.
               configdao.updateSrcCleanupPendingFlag(srcConfig);
            }
         } catch (Exception e) {
            logger.error("Unable to do source cleanup for migration config : {}.", srcConfig, e);
         }
      }
   }

   private void runMigrationTask(MigrationTask migrationTask, MigrationConfig config, Map<String, String> statusMap,
      MigrationProcess process, boolean resume, boolean migratePrimeSnap) throws Exception {
      String lastHistoricalSnap = null;
      if (!migratePrimeSnap) {

         // The process is checked for interruption before each long step, so an abort takes effect
         // between phases rather than partway through one.
         checkMigrationProcessInterrupt(process);

         // The presence of either preprime_snap or prime-snap on the source shows the historical
         // phase already finished. Historical snapshots are then not resent on a rerun.
         if (!libzfs.exists(migrationTask.getSrcPath() + "@" + "preprime_snap")
            && !libzfs.exists(migrationTask.getSrcPath() + "@" + "prime-snap")) {

            lastHistoricalSnap = sendHistoricalSnapshots(migrationTask, config, statusMap, process, resume);
         }
      } else {

         checkMigrationProcessInterrupt(process);
         // Project tasks do nothing in the prime phase; only dataset tasks send preprime and prime
         // snapshots.
         if (!migrationTask.isProjectMigrationTask()) {
            if (!libzfs.exists(migrationTask.getSrcPath() + "@" + "prime-snap")) {
               lastHistoricalSnap = sendPreprimeSnapshot(migrationTask, statusMap, process, resume);
            } else {
               lastHistoricalSnap = "preprime_snap";
            }

            checkMigrationProcessInterrupt(process);
            sendPrimeSnapshot(migrationTask, lastHistoricalSnap, statusMap, process);
         }
      }
   }

   private String sendHistoricalSnapshots(MigrationTask migrationTask, MigrationConfig config,
      Map<String, String> statusMap, MigrationProcess migrationProcess, boolean resume) throws Exception {

      logger.info("Start sending historical snapshots for {}", migrationTask.getSrcPath());
      PoolResource poolResource = poolResourceService.getPoolResource(migrationTask.getSrcPoolName());
      JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
      JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);

      runPreChecks(migrationTask);
      ReplicationConfig replicationConfig = null;
      List<ReplicationTask> replicationTaskList = new ArrayList<ReplicationTask>();

      // A fresh run always creates a new replication config and task list. A resumed run reuses
      // what is stored for this dataset.
      if (!resume) {
         // prepare replication config
         replicationConfig = prepareReplicationConfig(migrationTask);
         // Saving the replication config to db
         logger.debug("Saving replication config to db for {}: ", migrationTask.getSrcPath());
         // The instance returned by insert is the one used from here on, including its id for the
         // task lookup.
         replicationConfig = replicationConfigDao.insert(replicationConfig);

         // prepare replication task list
         replicationTaskList = prepareReplicationTask(migrationTask, config, replicationConfig);

         // Saving the replication task to db
         logger.debug("Saving replication tasks to db for {}", migrationTask.getSrcPath());
         logger.trace("Replication task list {}", replicationTaskList);
         // A failed task insert leaves the config row in the database. A later resume finds that
         // config and rebuilds its tasks.
         try {
            JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
            dao.insert(replicationTaskList);
         } catch (RuntimeException e) {
            String message =
               "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'"
                  + replicationConfig.getRemoteHost() + "') tasks to database";
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);


         }

      } else {
         logger.debug("Since resume is true, loading replication config  and replication tasks from  db for '{}' ",
            migrationTask.getSrcPath());
         replicationConfig = getReplicationConfigForSourceDataset(migrationTask.getSrcPoolName(),
            migrationTask.getSrcProjectName(), new ArrayList<String>(Arrays.asList(migrationTask.getSrcDatasetName())));

         // The config and tasks are deleted only after a successful replication. With no stored
         // config, any snapshot already on the destination means this phase completed earlier, and
         // null is returned.
         if (replicationConfig == null) {
            List<Snapshot> snapshotList = (List<Snapshot>)invoke("getSnapshotListForDst", new Class[] { MigrationTask.class },
               new Object[] {migrationTask}, migrationProcess);
            if (snapshotList.size() > 0) {
               logger.debug("Historical snapshots already migrated for {}. Proceeding with next task",
                  migrationTask.getSrcPath());
               return null;
            }

            // prepare replication config
            replicationConfig = prepareReplicationConfig(migrationTask);
            // Saving the replication config to db
            logger.debug("Saving replication config to db for {} ", migrationTask.getSrcPath());
            replicationConfig = replicationConfigDao.insert(replicationConfig);
         }

         replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

         // A stored config can have no tasks if the task insert failed after the config insert.
         // The tasks are regenerated so the resume can still proceed.
         if (replicationTaskList.size() == 0) {
            // prepare replication task list
            replicationTaskList = prepareReplicationTask(migrationTask, config, replicationConfig);

            // Saving the replication task to db
            logger.debug("Saving replication tasks to db for {}: {}", migrationTask.getSrcPath(), replicationTaskList);
            try {
               JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
               dao.insert(replicationTaskList);
            } catch (RuntimeException e) {
               String message =
                  "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'"
                     + replicationConfig.getRemoteHost() + "') tasks to database";
               logger.error(message);
               throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);

            }
         }
      }
      checkMigrationProcessInterrupt(migrationProcess);

      // running replication
      String lastSnapshot = runReplicationForMigration(replicationConfig, replicationTaskList, statusMap, migrationProcess, migrationTask);
      logger.info("Replication completed for {}. Deleting replication config for historical snapshot from db.",
         migrationTask.getSrcPath());

      // delete replication config form DB if replication is success
      replicationConfigService.deleteConfig(replicationConfig);
      replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
      return lastSnapshot;
   }

   private String sendPreprimeSnapshot(MigrationTask migrationTask, Map<String, String> statusMap,
      MigrationProcess process, boolean resume) throws Exception {

      String preprimeSnap = "preprime_snap";
      logger.info("Start taking preprime snapshot with name {}...", preprimeSnap);

      PoolResource poolResource = poolResourceService.getPoolResource(migrationTask.getSrcPoolName());
      JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
      JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);


      checkMigrationProcessInterrupt(process);

      ReplicationConfig replicationConfig = null;
      List<ReplicationTask> replicationTaskList = new ArrayList<ReplicationTask>();

      ZFSObject z;
      // The snapshot is created only when absent, so a retry after a partial run does not try to
      // recreate an existing name.
      if (!libzfs.exists(migrationTask.getSrcPath() + "@" + "preprime_snap")) {
         z = libzfs.open(migrationTask.getSrcPath());
         ZFSSnapshot snapshot = z.createSnapshot(preprimeSnap, false);

         snapshotService.setQuiesceResult(snapshot.getName(), "no", "");
         snapshot.dispose();
         z.dispose();
      } else {
         logger.info("Preprime snapshot already exists on source dataset {}.", migrationTask.getSrcPath());
      }

      // The resume handling matches the historical phase. Stored config and tasks are reused, and
      // missing tasks are regenerated.
      if (!resume) {
         // prepare replication config
         replicationConfig = prepareReplicationConfig(migrationTask);
         // Saving the replication config to db
         logger.debug("Saving replication config for preprime snapshot to db for {}: ", migrationTask.getSrcPath());
         replicationConfig = replicationConfigDao.insert(replicationConfig);

         // prepare replication task list
         replicationTaskList = prepareReplicationTaskForPreprime(migrationTask, replicationConfig, process);
         // Saving the replication task to db
         logger.debug("Saving replication tasks for preprime snapshot to db for {}: {}", migrationTask.getSrcPath(),
            replicationTaskList);
         try {
            JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
            dao.insert(replicationTaskList);
         } catch (RuntimeException e) {
            String message =
               "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'"
                  + replicationConfig.getRemoteHost() + "') tasks to database";
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);

         }

      } else {
         logger.debug("Since resume is true, loading replication config  and replication tasks from  db for '{}' ",
            migrationTask.getSrcPath());
         replicationConfig = getReplicationConfigForSourceDataset(migrationTask.getSrcPoolName(),
            migrationTask.getSrcProjectName(), new ArrayList<String>(Arrays.asList(migrationTask.getSrcDatasetName())));

         if (replicationConfig == null) {
            List<Snapshot> snapshotList = (List<Snapshot>)invoke("getSnapshotListForDst", new Class[] { MigrationTask.class },
               new Object[] {migrationTask}, process);
            boolean snapshotFound = false;

            // The name match is case-insensitive. Finding preprime_snap on the destination means
            // it was already sent, so the prime step can continue from it.
            for (Snapshot snap : snapshotList) {
               if (snap.getSnapshotName().equalsIgnoreCase("preprime_snap")) {
                  snapshotFound = true;
               }
            }

            if (snapshotFound) {
               logger.debug("Preprime snapshot already migrated for {}. Proceeding with migrating prime snapshot.",
                  migrationTask.getSrcPath());
               // The returned name is used as the base snapshot for sending the prime snapshot.
               return "preprime_snap";
            }

            // prepare replication config
            replicationConfig = prepareReplicationConfig(migrationTask);
            // Saving the replication config to db
            logger.debug("Saving replication config to db for {} ", migrationTask.getSrcPath());
            replicationConfig = replicationConfigDao.insert(replicationConfig);
         }

         logger.debug("Since resume is true, loading replication tasks from db for {}.", migrationTask.getSrcPath());
         replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

         if (replicationTaskList.size() == 0) {
            // prepare replication task list
            replicationTaskList = prepareReplicationTaskForPreprime(migrationTask, replicationConfig, process);
            // Saving the replication task to db
            logger.debug("Saving replication tasks for preprime snapshot to db for {}: {}", migrationTask.getSrcPath(),
               replicationTaskList);
            try {
               JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
               dao.insert(replicationTaskList);
            } catch (RuntimeException e) {
               String message =
                  "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'"
                     + replicationConfig.getRemoteHost() + "') tasks to database";
               logger.error(message);
               throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
         }

      }
      checkMigrationProcessInterrupt(process);

      // running replication
      String lastSnapshot = runReplicationForMigration(replicationConfig, replicationTaskList, statusMap, process, migrationTask);
      logger
         .info(
            "Replication completed for preprime snapshot for  {}. Deleting replication config for preprime snapshot from db.",
            migrationTask.getSrcPath());
      replicationConfigService.deleteConfig(replicationConfig);
      replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
      // This is the last snapshot replicated, which runMigrationTask passes on as the base for the
      // prime snapshot.
      return lastSnapshot;
   }

}
