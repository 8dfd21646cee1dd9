/*
 * Drains the pending ACL migration records stored in each pool's database and applies each one to
 * the files under its mount point, reporting progress through events. The scheduler calls
 * run(token, poolName), which rejects a token that is already active, marks it active and queues
 * an ACLMigratorWorker on a single-thread executor that startService must have created first. The
 * worker goes through every pool and record, sends a started event, walks the directory tree
 * through migrate, applyACLRecursively and applyACL, sends a completed event and then deletes the
 * record. The worker removes its token in a finally block, so a later run with the same token can
 * start once the worker ends.
 */
package com.selsario.skywalk.project.aclMigrator;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventData;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventIF;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.project.dao.JdbcACLMigrationEntityDao;
import com.selsario.skywalk.project.dto.ACLMigrationEntity;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.solaris.lib.sys.ACL;
import com.selsario.solaris.lib.sys.ACLException;
import com.selsario.solaris.lib.sys.jna.ace_t;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Applies the pending ACL migrations stored in each pool's database (the Share/Folder, the ACL and
 * whether it is added or removed) to the file system.
 *
 * It is triggered as a scheduled task through {@link ISchedulerInterface}.
 *
 */
@Service
public class ACLMigratorService extends BaseZFSService implements ISchedulerInterface {

    @Logging
    protected Logger logger;


    @Autowired
    private AuthenticationService authService;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    /**
     * Created in startService and set back to null in stopService, so run only works between those
     * two calls.
     */
    private ExecutorService singleThreadExec;

    /**
     * Static, so it is shared by every instance. It is read and changed only through the three
     * static synchronized helpers below, which all lock on the class.
     */
    private static final HashSet<String> ACTIVE_TOKEN_SET = new HashSet<String>();


    /**
     * Checks if the token is in ACTIVE_TOKEN_SET
     */
    private static synchronized boolean isTokenActive(String token) {
        return ACTIVE_TOKEN_SET.contains(token);
    }

    /**
     * Adds the token to ACTIVE_TOKEN_SET
     */
    private static synchronized void addTokenToActiveSet(String token) {
        ACTIVE_TOKEN_SET.add(token);
    }

    /**
     * Removes the token from ACTIVE_TOKEN_SET
     */
    private static synchronized void removeTokenFromActiveSet(String token) {
        ACTIVE_TOKEN_SET.remove(token);
    }




    /**
     * Private internal class which does the work of applying the ACLs to a {@link Share}/Folder's contents
     *
     */
    private class ACLMigratorWorker implements Runnable {
        /**
         * The token this worker removes from the active set when it finishes, whether it ends
         * normally or with an error.
         */
        private final String token;

        public ACLMigratorWorker(String token) {
            this.token = token;
        }

        @Override
        public void run() {
            try {
                // The worker runs on the executor thread rather than the caller's thread, so it
                // grants itself the system role before it calls any service or DAO.
                authService.grantSystemRole();

                logger.debug("Inside run method of ACLMigratorWorker");

                List<PoolResource> poolResourceList = poolResourceService.getPoolResourceList(false);

                for (PoolResource p : poolResourceList) {
                    String poolName = p.getPoolName();

                    // A separate try for each pool: if one pool's DAO or record list fails, the
                    // error is logged and the remaining pools are still processed.
                    try {

                        JdbcACLMigrationEntityDao jdbcACLMigDao = p.getDao(JdbcACLMigrationEntityDao.class);
                        List<ACLMigrationEntity> list = jdbcACLMigDao.loadAll();

                        for (ACLMigrationEntity aclme : list) {

                            // A separate try for each record: if a record throws, the delete below
                            // is skipped, the record stays in the table and is retried on the next
                            // run, and the loop moves on.
                            try {
                                logger.info("ACL migration for {} ", aclme);

                                String mountPoint = aclme.getMountPoint();
                                String datasetName = ProjectServiceHelper.findDatasetNameFromMountpoint(mountPoint, true);

                                //sanity check: the dataset for the mountpoint may not be found
                                if(datasetName!=null){
                                    String datasetinfo = "";
                                    String justName = ProjectServiceHelper.getJustName(mountPoint);
                                    // A mount point found in the mounted share map is labelled
                                    // "Share", any other is labelled "Folder". For example, with
                                    // mount point /p/s1 and getJustName giving s1, the title
                                    // becomes "Share s1 [/p/s1]".
                                    if(ProjectServiceHelper.getMountedShareMap().get(mountPoint) != null){
                                        String type = "Share";
                                        datasetinfo = type + " " + justName;
                                    }else{
                                        String type = "Folder";
                                        datasetinfo = type + " " + justName;
                                    }
                                    String title = datasetinfo + " [" + mountPoint + "]";
                                    Map<String, String> descriptionParameters = new HashMap<>();
                                    descriptionParameters.put("<dataset_info>", title);

                                    // The same general data, with the record's job ID, is reused
                                    // for both the started event and the completed event.
                                    EventGeneralData eventGeneralData = new EventGeneralData(
                                            aclme.getJobId(),
                                            datasetName,
                                            "intelli-flash",
                                            descriptionParameters);

                                    ACLEventTypeIF aclEventTypeIF = ACLEventTypeIF.ACL_MIGRATION_STARTED;
                                    ACLEventData aclEventData = new ACLEventData(aclme.getUserACL(), mountPoint);

                                    eventCreatorIF.createAndSendEvent(
                                            ACLEventIF.class,
                                            aclEventTypeIF,
                                            eventGeneralData,
                                            aclEventData);

                                    // If migrate throws, for example when the child filesystems
                                    // cannot be listed, no completed event is sent and the record
                                    // is not deleted.
                                    migrate(aclme, datasetinfo, datasetName);

                                    aclEventTypeIF = ACLEventTypeIF.ACL_MIGRATION_COMPLETED;
                                    aclEventData = new ACLEventData(aclme.getUserACL(), mountPoint);

                                    eventCreatorIF.createAndSendEvent(
                                            ACLEventIF.class,
                                            aclEventTypeIF,
                                            eventGeneralData,
                                            aclEventData);

                                }else{
                                    logger.error("Ignoring {} as the datasetName for mountpoint {} is null", aclme, mountPoint);
                                }

                                // Reached both after a successful migration and when no dataset
                                // was found, so a record whose dataset is missing is discarded
                                // rather than retried.
                                jdbcACLMigDao.delete(aclme);

                            } catch (Exception e) {
                                logger.error("Error migrating {}", aclme, e);
                            }
                        }

                    } catch (Exception e) {
                        logger.error("Error in dealing with {} dao", poolName, e);
                    }
                }

            } catch (Exception e) {
                logger.error("Exception in ACLMigratorWorker", e);
            } finally {
                // Releases the token even when the whole pass fails, so the next scheduled run is
                // not rejected.
                removeTokenFromActiveSet(token);
            }

        }


        /**
         * Applies the ACL to the mountpoint
         */
        private void migrate(ACLMigrationEntity aclme, String datasetInfo, String datasetName) {
            String mountPoint = aclme.getMountPoint();

            UserACL userACL = aclme.getUserACL();
            boolean addition = aclme.isAddition();

            HashSet<String> mountpointIgnoreSet = new HashSet<>();

            // When sub-shares are excluded, the mountpoints of the filesystems under the dataset
            // are collected so the walk stops at them. If the lookup fails, the migration of the
            // entry is abandoned and the entry stays for the next run.
            if(!userACL.isIncludeSubShares()){
                findMountpointsToIgnore(mountpointIgnoreSet, mountPoint, datasetName);

            }

            // The walk starts with a count of 0. The total it returns is not used here.
            applyACLRecursively(mountPoint, userACL, addition, 0, datasetInfo, aclme.getJobId(), mountpointIgnoreSet, datasetName);

        }

        private void findMountpointsToIgnore(HashSet<String> mountpointIgnoreSet, String mountPoint, String datasetName){
            try {
                ZFSObject zfsObject = libzfs.open(datasetName);
                // Each child filesystem's mount point is read, and the handle is disposed of once
                // its mount point has been read.
                List<ZFSObject> filesystems = zfsObject.filesystems(true);
                for(ZFSObject filesystem : filesystems){
                    String mountpoint = filesystem.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);

                    if(mountpoint != null){
                        mountpointIgnoreSet.add(mountpoint);
                    }
                    filesystem.dispose();
                }
                zfsObject.dispose();
            } catch (Exception e){
                logger.error("Unable to find child filesystems to ignore", e);
                // Throwing the error again stops migrate before any ACL is applied, which leaves
                // the record in place for the worker.
                throw new IllegalStateException("Unable to find child filesystems to ignore", e);
            }
        }



        /**
         * Applies the given ACL to the given file/directory.
         *
         * If applying the ACL to a directory, recursively calls the method to go through all child files.
         */
        private int applyACLRecursively(String fileName, UserACL userACL, boolean addition, int numEntities, String datasetInfo, String uuid, HashSet<String> mountpointIgnoreSet, String datasetName){
            // Returns the running count of entities given the ACL. The count is threaded through
            // every recursive call so that each progress message shows the total so far.
            File f = new File(fileName);

            // A path that no longer exists, or a symbolic link (whose target may lie outside the
            // share or above this directory), adds nothing and sends no progress event.
            if(!f.exists() || Files.isSymbolicLink(f.toPath())){
                return numEntities;
            }

            String inheritanceFlag = userACL.getAclInheritanceFlag();

            // With no inheritance flag, nothing is applied or counted and no progress event is
            // sent for this path or anything below it.
            if(inheritanceFlag==null){
                return numEntities;
            }


            if(f.isDirectory()){

                for(String ignoreMountpoint : mountpointIgnoreSet){
                    String absolutePath = f.getAbsolutePath();
                    // The "/" suffix keeps sibling names from matching. With /p/s/child ignored,
                    // /p/s/child and /p/s/child/x are skipped, but /p/s/children is walked. A
                    // skipped directory is not counted and sends no event.
                    if(absolutePath.equals(ignoreMountpoint) || absolutePath.startsWith(ignoreMountpoint + "/")){
                        return numEntities;
                    }
                }

                // A directory is counted and walked even when the flag is "Files" and it gets no
                // ACL itself.
                numEntities++;

                if(inheritanceFlag.equals("Both") || inheritanceFlag.equals("Directories")){
                    applyACL(fileName, userACL, addition, true);
                }

                // File.list() returns null when the directory cannot be read. That case is logged
                // and treated as an empty directory, so the walk goes on.
                String[] fileNameList = f.list();
                if(fileNameList == null){
                    logger.error("Unable to list contents of {}", fileName);
                    fileNameList = new String[0];
                }

                for(String s : fileNameList){
                    // Each child gets back the updated count, so the totals add up. For example, a
                    // directory holding two files with flag "Both" gives 1, then 2 and 3 for the
                    // files, and the directory's own event reports 3.
                    numEntities = applyACLRecursively(
                            fileName + '/' + s,
                            userACL,
                            addition,
                            numEntities,
                            datasetInfo,
                            uuid,
                            mountpointIgnoreSet,
                            datasetName);
                }

            }else{
                // A file is counted and changed only when the flag covers files. Otherwise it is
                // left alone, but it still sends a progress event below.
                if(inheritanceFlag.equals("Both") || inheritanceFlag.equals("Files")) {
                    numEntities++;
                    applyACL(fileName, userACL, addition, false);
                }
            }

            // Sent once for every path that reaches this point, after its children have been
            // processed. So a directory's event comes after all the events from inside it.
            Map<String, String> descriptionParameters = new HashMap<>();
            descriptionParameters.put("<dataset_info>", datasetInfo);
            descriptionParameters.put("<progress_message>", "Applied ACL to " + numEntities + " entities");

            EventGeneralData eventGeneralData = new EventGeneralData(
                    uuid,
                    datasetName,
                    "intelli-flash",
                    descriptionParameters);

            ACLEventTypeIF aclEventTypeIF = ACLEventTypeIF.ACL_MIGRATION_IN_PROGRESS;
            ACLEventData aclEventData = new ACLEventData(userACL, fileName);

            eventCreatorIF.createAndSendEvent(
                    ACLEventIF.class,
                    aclEventTypeIF,
                    eventGeneralData,
                    aclEventData);


            return numEntities;
        }

        private void applyACL(String fileName, UserACL userACL, boolean addition, boolean dir){
            // Loads the path's current ACL entries through a temporary Share that carries this
            // path as its mount point, so the list below holds what is on disk now.
            Share s = new Share();
            s.setMountPoint(fileName);

            ProjectServiceHelper.populateUserAclsOnShare(s);

            ArrayList<UserACL> finalAclList = s.getAclList();


            if(addition){
                // An ACL that is already present, by equals, means there is nothing to write.
                // Otherwise the new entry is put at index 0, ahead of the existing entries.
                if(finalAclList.size() > 0 && finalAclList.contains(userACL)){
                    return;
                }
                finalAclList.add(0, userACL);
            }else{

                // The sizes before and after removal show whether an entry matching by equals was
                // taken out.
                int size = finalAclList.size();
                finalAclList.remove(userACL);

                if(size == finalAclList.size()){

                    //for a directory, nothing is changed if the ACL was not found
                    if(dir){
                        return;
                    }

                    //for a file, retry with the relaxed comparison and remove the first match
                    for(int i=0;i<size;i++){
                        if (userACL.equals(finalAclList.get(i), true)) {
                            finalAclList.remove(i);
                            break;
                        }
                    }
                }

                // If neither comparison matched, the ACL on disk is left untouched.
                if(size == finalAclList.size()){
                    return;
                }

            }


            ACL acl = new ACL(fileName);

            // The whole list, not just the changed entry, is turned into ACE structures and
            // written, so the path's full ACL is replaced.
            ace_t[] aclArray = ProjectServiceHelper.initACLDatastructureForSettingOnShares(finalAclList, acl);

            try {
                acl.setAcl(aclArray);
            } catch (ACLException e) {
                // A failure to write is logged but not thrown, so the walk goes on and the record
                // still counts as migrated.
                logger.error("Unable to set ACL on {}", fileName, e);
            }
        }

    }


    @PostInitialize
    public void startService() {
        logger.debug("Inside the startService method of ACLMigratorService");

        // One thread means queued workers run one after another and never at the same time.
        singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("ACLMS"));
    }


    @PreDestroy
    public void stopService() {
        // shutdownNow interrupts a worker that is running and drops those still queued. The field
        // is then null until startService runs again.
        singleThreadExec.shutdownNow();
        singleThreadExec = null;
    }


    /**
     * Triggers the ACL Migrator method. This checks if the token is already active i.e. computation running. In that case, throws a {@link RunnerNotReadyException}.
     */
    @Override
    public void run(String token, String poolName) {
        logger.debug("Inside run method of ACLMigratorService");
        // A token is rejected for as long as its worker is queued or running. Workers with other
        // tokens are accepted and wait on the single thread.
        if (isTokenActive(token)) {
            throw new RunnerNotReadyException();
        }
        addTokenToActiveSet(token);

        // execute returns at once. Any errors come from the worker's own logging, not from this
        // method.
        singleThreadExec.execute(new ACLMigratorWorker(token));
    }
}
