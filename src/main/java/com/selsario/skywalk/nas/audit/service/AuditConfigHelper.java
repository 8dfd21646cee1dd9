/*
 * Builds NAS audit log share objects and per-pool audit settings, checks them for consistency, and
 * drives pool audit setup and log rotation through the external scripts sacl_audit_config.sh and
 * sacl_logadm.sh. Reading a pool's audit share runs from getAuditDataset through
 * getAuditPoolConfig, which parses the script's "#"-separated reply, then loadAuditLogShareObject,
 * which opens the dataset with libzfs and adds space and threshold data. Pool setup state lives in
 * the pool's user property com.selsario.zebi:pool_audit_state, which isAuditShareInitialized reads
 * and advances and initializeNasAuditSpaceThresholds sets to NAL_SHARE. The check* methods turn
 * mismatches between pools into warning strings on an AuditConfig. The log-rotation methods run
 * locally, or pass the call to the HA peer's instance with the local flag set.
 */
package com.selsario.skywalk.nas.audit.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.nas.audit.dto.AuditConfig;
import com.selsario.skywalk.nas.audit.dto.AuditDataset;
import com.selsario.skywalk.nas.audit.dto.AuditPoolConfig;
import com.selsario.skywalk.nas.audit.dto.AuditPoolConfigDetail;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Size;
import com.selsario.skywalk.project.dto.SizeUnit;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.ACLParseHelper;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("auditConfigHelper")
public class AuditConfigHelper extends BaseZFSService implements IAuditConfigHelper
{
    /**
     * Shared command runner. Every caller reads getExitStatus immediately after
     * executeCBCommandString, because the status belongs to that last command, so no other command
     * call may come between the two.
     */
    @Autowired protected CommandExecutor commandExecutor;

    @Autowired protected ProjectService projectService;

    @Autowired protected SubProjectService subProjService;

    @Autowired private SMBService smbService;

    @Autowired private SystemInfoService systemInfoService;

    @Autowired private PoolService poolService;

    @Autowired private ServiceManager serviceManager;

    @Autowired private ClusterService clusterService;

    public String getLocalHostName()
    {

        // If the first cluster lookup throws, no assignment happens and this default is what gets
        // returned.
        String name = "localHost";
        try
        {
            name = clusterService.getLocalHostName();
            if (StringUtil.isWhite( name ))
                name = clusterService.getLocalHostAddress();
            if (StringUtil.isWhite( name ))
                name = systemInfoService.getLocalControllerName();
        }
        catch (Exception ex)
        {
            logger.trace( "Error getting local controller host, ex:{}", ex );
        }
        // Covers a blank value left when a later lookup throws, or when every source returns
        // blank. In that case the result is reset to the default rather than returned blank.
        if (StringUtil.isWhite( name ))
            name = "localHost";
        return name;
    }

    /**
     * Uses the same three-step fallback as getLocalHostName, but for the peer controller. Returns
     * an empty string, not "peerHost", when haSupported() is false, so callers can tell a
     * single-controller system from a failed lookup.
     */
    public String getPeerHostName()
    {
        if (!haSupported())
            return "";
        String name = "peerHost";
        try
        {
            name = clusterService.getPeerHostName();
            if (StringUtil.isWhite( name ))
                name = clusterService.getPeerHostAddress();
            if (StringUtil.isWhite( name ))
                name = systemInfoService.getPeerControllerName();
        }
        catch (Exception ex)
        {
            logger.trace( "Error getting peer controller host, ex:{}", ex );
        }
        if (StringUtil.isWhite( name ))
            name = "peerHost";
        return name;
    }

    /**
     * Prefers the array management host name, then the management address, then the local host
     * name. "CurrentArray" is kept when a lookup throws or all of them are blank.
     */
    public String getArrayName()
    {
        String arrayName = "CurrentArray";

        try
        {
            arrayName = clusterService.getArrayManagementHostName();
            if (StringUtil.isWhite( arrayName ))
            {
                arrayName = clusterService.getArrayManagementAddress();
                arrayName = !StringUtil.isWhite( arrayName ) ? arrayName : systemInfoService.getLocalHostName();
            }
        }
        catch (Exception ex)
        {
            logger.trace( "Failed to get array name", ex );
        }

        if (StringUtil.isWhite( arrayName ))
            arrayName = "CurrentArray";

        return arrayName;
    }

    /**
     * When the size/metric pattern finds a match, group 1 is parsed as the number and group 2 is
     * passed as the unit text. When it finds nothing, the whole string must be a plain number such
     * as "500", which gives 500 in unitDefault. Any other text throws NumberFormatException.
     */
    private static Size parseNumberUnitSize(String sizeStr, SizeUnit unitDefault)
    {
        Matcher m = SizeUtil.PTTRN_SEPERATE_SIZE_AND_METRIC.matcher( sizeStr );
        if (m.find())
            return new Size( Double.valueOf( m.group( 1 ) ), m.group( 2 ) );

        return new Size( Double.valueOf( sizeStr ), unitDefault );
    }

    /**
     * With a pattern match, the number and unit go through Size into SizeUtil.convertUnitToBytes.
     * Without one, the whole string is read as a byte count with Long.valueOf, so an unmatched
     * fractional value like "1.5" throws NumberFormatException.
     */
    private static Long parseToByteSizeLong(String sizeStr)
    {
        Matcher m = SizeUtil.PTTRN_SEPERATE_SIZE_AND_METRIC.matcher( sizeStr );
        if (m.find())
        {
            Size sizeInUnits = new Size( Double.valueOf( m.group( 1 ) ), m.group( 2 ) );
            return SizeUtil.convertUnitToBytes( sizeInUnits.getValue(), sizeInUnits.getUnit() );
        }

        return Long.valueOf( sizeStr );
    }

    /**
     * Opens the dataset and fills a new AuditDataset from its ZFS name and share properties. Any
     * failure, including the open itself, is rethrown as ZebiException naming the path.
     */
    private AuditDataset getAuditLogShare(String datasetPath)
    {
        ZFSObject z = null;
        AuditDataset share = null;
        try
        {
            z = libzfs.open( datasetPath );
            share = new AuditDataset();
            share.setZfsDataSetName( z.getName() );
            // The name fix-up runs before the properties are loaded, so the ACL helpers see the
            // corrected name and project.
            correctDatasetName( share );
            populateShareAccessProperties( z, share );
        }
        catch (Exception e)
        {
            logger.error( "Unable to get dataset '{}'. {} ", datasetPath, e.getMessage(), e );
            throw new ZebiException( "Unable to get audit dataset '" + datasetPath + "'", e );
        }
        finally
        {
            // The handle is disposed even when reading properties throws. It is skipped when open
            // failed and z is still null.
            if (z != null)
            {
                z.dispose();
            }
        }

        return share;
    }

    /**
     * Passes when no access protocol is requested. Otherwise it passes only if the Gpnas SMB mode
     * is enabled.
     */
    public boolean isMultiProtocolOk(AuditConfig auditConfig)
    {
        if (StringUtil.isListEmpty( auditConfig.getAccessProtocols() ))
            return true;

        // Return true if ok otherwise false.
        if (smbService.isGpnasSmbEnabled())
            return true;

        return false;
    }

    /**
     * When the share name is blank but a project name is set, the project name moves into the
     * name. For example, name "" with project "Audit" becomes name "Audit" with project null.
     * Every other combination is left unchanged.
     */
    public void correctDatasetName(Share share)
    {
        if (StringUtil.isWhite( share.getName() ))
        {
            if (!StringUtil.isWhite( share.getProjectName() ))
            {
                share.setName( share.getProjectName() );
                share.setProjectName( null );
            }

        }

    }

    /**
     * Fetches mountpoint, mounted, sharenfs and sharesmb in one getZfsPropertyObj call, then maps
     * them onto the share.
     */
    private void populateShareAccessProperties(ZFSObject z, Share s)
    {
        Collection<zfs_prop_t> l = new ArrayList<zfs_prop_t>();
        l.add( zfs_prop_t.ZFS_PROP_MOUNTPOINT );
        l.add( zfs_prop_t.ZFS_PROP_MOUNTED );
        l.add( zfs_prop_t.ZFS_PROP_SHARENFS );
        l.add( zfs_prop_t.ZFS_PROP_SHARESMB );
        Map<zfs_prop_t, ZFSProperty> map = z.getZfsPropertyObj( l );

        ZFSProperty zp = map.get( zfs_prop_t.ZFS_PROP_MOUNTPOINT );
        s.setMountPoint( zp.getValue() );
        // Any mountpoint source other than inherited counts as an override. The flag is only ever
        // set here, never cleared, so a share already marked true stays true.
        if (zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED)
        {
            s.setOverrideMountPoint( true );
        }
        // User ACLs are loaded only when the dataset is mounted, that is, when the mounted value
        // is anything but "no". Network ACLs are loaded from sharenfs and sharesmb either way.
        boolean notMountedShare = map.get( zfs_prop_t.ZFS_PROP_MOUNTED ).getValue().equals( "no" );
        if (!notMountedShare)
        {
            ProjectServiceHelper.populateUserAclsOnShare( s );
        }
        ProjectServiceHelper.loadShareObjNetworkACLs( s, map.get( zfs_prop_t.ZFS_PROP_SHARENFS ),
                map.get( zfs_prop_t.ZFS_PROP_SHARESMB ) );

    }

    /**
     * Returns the value re-rendered as a whole number. Unparsable input becomes "0" and adds a
     * warning to aPoolCfg: for example, "abc" with caller "quota on p1" yields "0" and "Invalid
     * audit setting for quota on p1 of [abc].". Fractions like "1.5" also fall to "0".
     */
    private String getValidNumberStr(String numberStr, AuditPoolConfigDetail aPoolCfg, String caller)
    {
        Long number = 0L;
        try
        {
            number = Long.valueOf( numberStr );
        }
        catch (Exception ignore)
        {
            number = 0L;
            logger
                    .trace( "Invalid number audit setting returned on:{} with value:{}", caller,
                            numberStr );
            aPoolCfg.addWarningMessage(
                    String.format( "Invalid audit setting for %s of [%s].", caller, numberStr ) );
        }

        return number.toString();
    }

    /**
     * Returns the pool's total space from poolService and records it on aPoolCfg as text. If the
     * lookup throws, it returns 1 and leaves aPoolCfg's total space unchanged.
     */
    private Double getAuditPoolConfigTotalSpace(AuditPoolConfigDetail aPoolCfg)
    {
        Double totalSpace = 1d;
        ZfsObjectSpaceInfo spaceInfo = new ZfsObjectSpaceInfo();
        try
        {
            Pool aPool = new Pool();
            aPool.setPoolName( aPoolCfg.getPoolName() );
            spaceInfo = poolService.getPoolSpaceInfo( aPool );
            totalSpace = spaceInfo.getTotalSpace();
            aPoolCfg.setTotalSpace( String.valueOf( totalSpace ) );
        }
        catch (Exception ex)
        {
            logger.error( "Failed to get pool space information building audit pool configuration.",
                    ex );
        }

        return totalSpace;
    }

    /**
     * Tells the audit script that the pool has arrived on this node, running e.g.
     * "notifiyOnFailbackOfAuditPool pool1 OP". Any non-zero exit status becomes a ZebiException
     * carrying the trimmed script output.
     */
    public void notifiyOnFailbackOfAuditPool(String poolName, String rsoperation)
    {
        // The folder trace runs before the script, so the log records the pool's Audit folder as
        // it was before the notification.
        tracePoolAccessible( poolName, rsoperation );
        final String response =
                commandExecutor.executeCBCommandString( "notifiyOnFailbackOfAuditPool " + poolName
                        + " " + rsoperation, "sacl_audit_config.sh" );
        final int exitStatus = commandExecutor.getExitStatus();
        logger.trace(
                "Called to notify on failback (import) pool, returnCode:{} response:[{}] host:{} pool:{} op:{}",
                exitStatus, response, systemInfoService.getLocalHostIp(), poolName, rsoperation );

        if (exitStatus != 0)
        {
            logger.info( "Error:{} running cmd:{} for script:{}", exitStatus,
                    "notifiyOnFailbackOfAuditPool " + poolName + " " + rsoperation,
                    "sacl_audit_config.sh" );
            final String msg = String.format(
                    "Unable to notify NAS Audit of pool[%s] arrival. %s status:%d", poolName,
                    StringUtil.safeTrim( response ), exitStatus );
            logger.error( msg );
            throw new ZebiException( msg );
        }

    }

    /**
     * Tells the audit script that the pool is departing, the counterpart of
     * notifiyOnFailbackOfAuditPool. A non-zero exit status likewise throws, with the trimmed
     * response in the message.
     */
    public void notifiyOnFailoverOfAuditPool(String poolName, String rsoperation)
    {
        tracePoolAccessible( poolName, rsoperation );
        final String response =
                commandExecutor.executeCBCommandString( "notifiyOnFailoverOfAuditPool " + poolName
                        + " " + rsoperation, "sacl_audit_config.sh" );
        final int exitStatus = commandExecutor.getExitStatus();
        logger.trace(
                "Notified on pool failover(export), exitStatus:{} response:[{}] host:{} pool:{} operation:{}",
                exitStatus, response, systemInfoService.getLocalHostIp(), poolName, rsoperation );

        if (exitStatus != 0)
        {
            logger.trace( "Error:{} running cmd:{} for script:{}", exitStatus,
                    "notifiyOnFailoverOfAuditPool " + poolName + " " + rsoperation,
                    "sacl_audit_config.sh" );
            final String msg = String.format(
                    "Unable to notify NAS audit of pool[%s] departure. %s status:%d.", poolName,
                    StringUtil.safeTrim( response ), exitStatus );
            logger.error( msg );
            throw new ZebiException( msg );
        }
    }

    /**
     * Rejects NAS audit operations while TNAS VFS SMB mode is enabled. The update methods call
     * this first, so nothing is written in that mode.
     */
    @Secured("method#data_service/nasaudit#update")
    public void checkSmbSupport()
    {
        if (smbService.isTnasVFsSmbEnabled())
        {
            logger.error( "Invalid attempt to do NAS audit operation while TNAS enabled" );
            throw new ZebiException(
                    "NAS Audit feature is only supported when General Purpose SMB is enabled. Please reconfigure SMB to use General Purpose server mode and try again." );
        }
    }

    /**
     * Turns the rejection from checkSmbSupport into a warning string. Returns "" when SMB support
     * is fine, and a fixed text when the exception has no message.
     */
    public String checkSmbSupportWarning()
    {
        String warning = "";
        try
        {
            checkSmbSupport();
        }
        catch (Exception ex)
        {
            warning = ex.getMessage(); // Take exception message as the warning
            if (null == ex.getMessage())
                warning = "Null Exception checking for SMB support";
        }
        return warning;
    }

    /**
     * Diagnostic only: it returns at once unless trace logging is on. For pool "tank" it logs
     * whether "/tank/Audit" exists and how many entries it holds. Every error is swallowed.
     */
    public void tracePoolAccessible(String poolName, String rsoperation)
    {
        String auditPath = "";
        try
        {
            // This check is inside the try, so with trace off no file system access happens at
            // all.
            if (!logger.isTraceEnabled())
                return;
            auditPath = "/" + poolName + "/Audit";
            logger.trace( "Checking audit folder[{}] exists for pool [{}] on [{}]", auditPath,
                    poolName, rsoperation );
            final File folderToTest = new File( auditPath );

            if (folderToTest.exists())
            {
                final File[] folderContents = folderToTest.listFiles();
                logger.trace( "Find audit folder[{}] succeed with items:{}", auditPath,
                        folderContents.length );
            }
            else
            {
                logger.trace( "Find audit folder[{}] failed with no items:{}", auditPath, 0 );
            }
        }
        catch (Exception ex)
        {
            logger.trace( "Error attempting to verify " + poolName );
        }
    }

    /**
     * Adds warnings to auditConfig and never throws for missing data. With no pools it adds one
     * warning and stops; otherwise the two checks below run independently, so both can add a
     * warning.
     */
    public void checkPoolsInitializedWarning(List<Pool> pools, List<AuditDataset> auditDatasetList,
            AuditConfig auditConfig)
    {
        if (StringUtil.isListEmpty( pools ))
        {
            auditConfig.addWarningMessage( "No pools were found to retrieve the NAS audit"
                    + " log share configuration." );
            return;
        }

        // The %b flags show which side is missing. For example, 2 pools with an empty dataset list
        // but a config list present gives "datasets[false] or configuration settings[true]".
        if (StringUtil.isListEmpty( auditDatasetList )
                || StringUtil.isListEmpty( auditConfig.getAuditPoolConfigList() ))
        {
            auditConfig.addWarningMessage( String.format(
                    "Pools[%d] found but failed to find configured audit log datasets[%b]"
                            + " or configuration settings[%b]. Please reconfigure.",
                    pools.size(), !StringUtil.isListEmpty( auditDatasetList ),
                    !StringUtil.isListEmpty( auditConfig.getAuditPoolConfigList() ) ) );
        }

        // A null dataset list skips the count check, but an empty list counts as 0. So 2 pools
        // with an empty list adds this warning as well as the one above.
        if ((null != auditDatasetList) && (pools.size() != auditDatasetList.size()))
        {
            auditConfig.addWarningMessage( String.format(
                    "Pools[%d] found but there should be equivalent number of configured audit log datasets[%d]."
                            + " Please reconfigure.",
                    pools.size(), auditDatasetList.size() ) );
        }

    }

    /**
     * Needs exactly two datasets to compare. Zero or one is silently accepted, and more than two
     * only reports the count without comparing.
     */
    public void checkACLMismatchWarning(List<AuditDataset> auditDatasetList,
            AuditConfig auditConfig)
    {
        if ( (null == auditDatasetList) || (auditDatasetList.size() <= 1))
            return;

        if (auditDatasetList.size() > 2)
        {
            auditConfig.addWarningMessage(
                    String.format( "More then two audit datasets detected: %d",
                            auditDatasetList.size() ) );
            return;
        }

        // The helper's result is added as a warning whether it returns text or null.
        auditConfig.addWarningMessage(
                checkAndGetACLMismatchWarning( auditDatasetList.get( 0 ), auditDatasetList.get( 1 ) ) );

        return;
    }

    /**
     * Like the ACL check, this compares only when exactly two pool configs exist, and a null entry
     * or null retention gives a single warning. The mismatch and out-of-range checks below are
     * independent, so both messages can be added.
     */
    public void checkLogRetentionValidWarning(List<AuditPoolConfig> auditPoolConfigList,
            AuditConfig auditConfig)
    {
        if (auditPoolConfigList.size() <= 1)
            return;

        if (auditPoolConfigList.size() > 2)
        {
            auditConfig.addWarningMessage(
                    String.format( "More then 2 pool audit configurations: %d",
                            auditPoolConfigList.size() ) );
            return;
        }

        if ( (null == auditPoolConfigList.get( 0 ))
                || (null == auditPoolConfigList.get( 1 ))
                || (null == auditPoolConfigList.get( 0 ).getLogRetentionDays())
                || (null == auditPoolConfigList.get( 1 ).getLogRetentionDays()))
        {
            auditConfig.addWarningMessage( "Invalid null values"
                    + " in audit log rotation configuration" );
            return;
        }

        AuditPoolConfig aPoolCfg1 = auditPoolConfigList.get( 0 );
        AuditPoolConfig aPoolCfg2 = auditPoolConfigList.get( 1 );

        final long logRetentionDays1 = aPoolCfg1.getLogRetentionDays();
        final long logRetentionDays2 = aPoolCfg2.getLogRetentionDays();
        if (logRetentionDays1 != logRetentionDays2)
        {
            String msg = String.format(
                    "Warning: Mismatch of log rotation values between the pools."
                            + " %s=%d %s=%d. Please reconfigure.",
                    aPoolCfg1.getPoolName(), logRetentionDays1, aPoolCfg2.getPoolName(),
                    logRetentionDays2 );
            logger.error( msg );
            auditConfig.addWarningMessage( msg );
        }

        // Both pools' values are checked against NALConst's inclusive range. For example, if the
        // range were 7–365, values 3 and 30 would add only this warning, not the mismatch one.
        if ( (logRetentionDays1 < NALConst.MIN_AUDIT_RETENTION_DAYS)
                || (logRetentionDays2 < NALConst.MIN_AUDIT_RETENTION_DAYS)
                || (logRetentionDays1 > NALConst.MAX_AUDIT_RETENTION_DAYS)
                || (logRetentionDays2 > NALConst.MAX_AUDIT_RETENTION_DAYS))
        {
            String msg = String.format(
                    "Warning: Log retention values outside allowed range (%d-%d)"
                            + " for pools. %s=%d %s=%d. Please reconfigure.",
                    NALConst.MIN_AUDIT_RETENTION_DAYS, NALConst.MAX_AUDIT_RETENTION_DAYS,
                    aPoolCfg1.getPoolName(), logRetentionDays1, aPoolCfg2.getPoolName(),
                    logRetentionDays2 );
            logger.error( msg );
            auditConfig.addWarningMessage( msg );
        }

        return;

    }

    /**
     * Returns true when the sizes differ, or when some entry of userACLs2 is absent from userACLs1
     * by equals. The check runs one way only, so with duplicates, list1 [a,b] and list2 [a,a]
     * report no mismatch.
     */
    public boolean anyMistmatchInUserACL(List<UserACL> userACLs1, List<UserACL> userACLs2)
    {
        boolean isMistmatchUserACL = false;

        if (userACLs1.size() == userACLs2.size())
        {
            for (UserACL acl : userACLs2)
            {
                if ( !userACLs1.contains( acl ))
                {
                    isMistmatchUserACL = true;
                    break;
                }
            }
        }
        else
            isMistmatchUserACL = true;

        return isMistmatchUserACL;
    }

    /**
     * Same size-then-containment test as the user ACL check, applied to network ACLs, with the
     * same one-way behaviour on duplicates.
     */
    public boolean anyMismatchInNetworkACL(List<NetworkACL> nwACLs1, List<NetworkACL> nwACLs2)
    {
        boolean isMismatchNwACL = false;

        if (nwACLs1.size() == nwACLs2.size())
        {
            for (NetworkACL acl : nwACLs2)
            {
                if ( !nwACLs1.contains( acl ))
                {
                    isMismatchNwACL = true;
                    break;
                }
            }
        }
        else
            isMismatchNwACL = true;

        return isMismatchNwACL;
    }

    /**
     * Compares the cluster's resource pool list with the pools actually found. Equal sizes return
     * null without comparing names. For example, cluster [p1,p2] with found [p1] gives "Pools p2
     * not reachable.".
     */
    public String checkAndGetErrorReachingPools(List<Pool> pools)
    {
        List<Pool> clusterPoolList = clusterService.getPoolListByResource();
        String error = null;
        if (clusterPoolList.size() != pools.size())
        {
            StringBuilder errorMessage = new StringBuilder();
            for (Pool clstrPool : clusterPoolList)
            {
                if (pools
                        .stream()
                        .noneMatch(
                                p -> p
                                        .getPoolName()
                                        .equals(clstrPool.getPoolName())))
                {
                    if (errorMessage.length() != 0)
                    {
                        errorMessage.append( ", " );
                    }
                    errorMessage.append( clstrPool.getPoolName() );
                }
            }
            // The prefix and suffix are added only when at least one pool name was collected. If
            // the sizes differ but every cluster pool is present, the result is "" rather than
            // null.
            if (errorMessage.length() > 0)
            {
                errorMessage.insert( 0, "Pools " );
                errorMessage.append( " not reachable." );
            }
            error = errorMessage.toString();
        }
        return error;
    }

    /**
     * Builds one sentence naming the out-of-sync parts, e.g. "User ACLs and Network Access not in
     * sync for all audit shares. Please update.". Returns null when both match.
     */
    public String checkAndGetACLMismatchWarning(Share dataset1, Share dataset2)
    {
        StringBuilder warningMessage = new StringBuilder();

        if (anyMistmatchInUserACL( dataset1.getAclList(), dataset2.getAclList() ))
        {
            warningMessage.append( "User ACLs" );
        }

        // Network access differs if either raw share string differs or either protocol's network
        // ACL list differs; the || stops at the first difference.
        if ( !dataset1.getSharesmb().equals( dataset2.getSharesmb() )
                || !dataset1.getSharenfs().equals( dataset2.getSharenfs() )
                || anyMismatchInNetworkACL( dataset1.getSmbNetworkACLList(),
                        dataset2.getSmbNetworkACLList() )
                || anyMismatchInNetworkACL( dataset1.getNfsNetworkACLList(),
                        dataset2.getNfsNetworkACLList() ))
        {
            if (warningMessage.length() > 0)
            {
                warningMessage.append( " and " );
            }
            warningMessage.append( "Network Access" );

        }

        if (warningMessage.length() > 0)
        {
            warningMessage.append( " not in sync for all audit shares. Please update." );
            return warningMessage.toString();
        }

        return null;
    }

    /**
     * Throws EZEBI_INVALID_ARGUMENT on a null or empty list. Each entry must equal "NFS" or "SMB"
     * exactly, so "nfs" is rejected as unsupported.
     */
    public void checkForValidAccessProtocols(List<String> accessProtocols)
    {
        if (StringUtil.isListEmpty( accessProtocols ))
            throw new ZebiException( "Invalid empty list of access protocols (SMB or NFS) to process.",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT );

        // Assume content of access protocol to enable for share is only SMB or NFS type
        for (String accessProtocol : accessProtocols)
        {
            if ( !ProtocolType.NFS.name().equals( accessProtocol )
                    && !ProtocolType.SMB.name().equals( accessProtocol ))
            {
                throw new ZebiException( "Found unsupported protocol requested: " + accessProtocol );
            }
        }
    }

    /**
     * Any share value other than "off" counts as enabled, e.g. "on" or "name=x". A protocol other
     * than "SMB" or "NFS" never throws here.
     */
    public void checkProtocolAlreadyEnabled(Share auditShare, String newProtocol)
    {
        boolean existingProtocolAlreadyEnabled = false;

        if ("SMB".equals( newProtocol ) && !auditShare.getSharesmb().equals( "off" ))
        {
            existingProtocolAlreadyEnabled = true;
        }
        if ("NFS".equals( newProtocol ) && !auditShare.getSharenfs().equals( "off" ))
        {
            existingProtocolAlreadyEnabled = true;
        }

        if (existingProtocolAlreadyEnabled)
        {
            throw new ZebiException( "Log share already has access protocol enabled : " + newProtocol,
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT );
        }
    }

    /**
     * Runs the script's initAuditConfig for the pool and throws on a non-zero exit. When
     * serverInit is set and the pool was not yet marked initialized, it then sets default space
     * thresholds and advances the pool's audit state.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void initAuditConfig(final String poolName, boolean serverInit)
    {
        // The state is read before the script runs, so the result reflects the pool as it was
        // before this initialization.
        boolean auditShareInitialized = isAuditShareInitialized( poolName );
        final String response =
                commandExecutor.executeCBCommandString( "initAuditConfig " + poolName,
                        "sacl_audit_config.sh" );
        final int exitStatus = commandExecutor.getExitStatus();

        logger.trace( "Called Audit configuration initialize for pool:{}, returnCode:{} response:{}",
                poolName,
                exitStatus, response );

        if (exitStatus != 0)
        {
            logger.trace( "Error:{} running cmd:{} for script:{}", exitStatus,
                    "initAuditConfig " + poolName, "sacl_audit_config.sh" );
            final String msg = String.format(
                    "Error intializing audit configuration for the pool:%s. %s status:%d", poolName,
                    StringUtil.safeTrim( response ), exitStatus );
            logger.error( msg );
            throw new ZebiException( msg );
        }

        // Default thresholds are applied only during server initialization. Other callers only run
        // the script.
        if ( !auditShareInitialized && serverInit)
            auditShareInitialized = initializeNasAuditSpaceThresholds( poolName );

        logger.trace( "Pool [{}] initialized for audit, complete:[{}] server initialize stage:[{}]",
                poolName, auditShareInitialized, serverInit );

    }

    /**
     * Reads the pool's audit state property: blank is treated as NAL_RAW. Only a state other than
     * NAL_RAW or NAL_SHARE_RAW, such as the NAL_SHARE written after thresholds are set, returns
     * true. The method is synchronized on this instance, so the read-then-write on the property
     * does not interleave between threads here.
     */
    private synchronized boolean isAuditShareInitialized(final String poolName)
    {
        boolean auditShareInitialized = false;
        ZFSObject zfsObject = null;
        try
        {
            String state = "NAL_RAW";
            zfsObject = libzfs.open( poolName );
            state = zfsObject.getUserProperty( "com.selsario.zebi:pool_audit_state" );

            if (StringUtil.isWhite( state ))
                state = "NAL_RAW";

            switch (state)
            {
            // In NAL_RAW the state is rewritten from whether "<pool>/Audit" exists, e.g.
            // "tank/Audit" present gives NAL_SHARE_RAW. The result stays false either way.
            case "NAL_RAW":
                // If the share exists, we know it's NAL_SHARE_RAW state otherwise NAL_RAW state.
                boolean shareExists =
                        projectService.dataSetPathExists( String.format( "%s/Audit", poolName ) );

                zfsObject.setProperty( "com.selsario.zebi:pool_audit_state",
                        (shareExists) ? "NAL_SHARE_RAW" : "NAL_RAW" );
                auditShareInitialized = false;
                break;
            case "NAL_SHARE_RAW":
                auditShareInitialized = false;
                break;
            default:
                auditShareInitialized = true;
                break;
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a failed open or property write, returns false, so the caller
            // treats the pool as not initialized. The finally block still disposes a handle that
            // was opened.
            logger.trace( "Failed to determine if audit dataset exists", ex );
            return auditShareInitialized;
        }
        finally
        {
            if (null != zfsObject)
                zfsObject.dispose();
        }

        return auditShareInitialized;
    }

    /**
     * Writes the sharesmb property from the share's SMB network ACLs, or from its raw sharesmb
     * value when they give an empty string. It refuses when TNAS VFS SMB is on and the share has
     * both NFS and SMB enabled.
     */
    @Override
    @AutoForward
    public boolean saveCIFSProperties(Share share)
    {
        if (share.isNFSEnabled() && share.isSMBEnabled() && smbService.isTnasVFsSmbEnabled())
        {
            String msg = "The SMB property of share '" + share.getZfsDataSetName()
                    + "' can't be enabled mode is SMB3 and NFS property of share is already enabled.";
            logger.error( msg );
            throw new ZebiException( msg );
        }

        // Enable SMB service upfront before sharing
        subProjService.enableSMBServiceIfOffline();
        String shareSMBString = ACLParseHelper.getNetworkSharingString(
                share.getSmbNetworkACLList(), "CIFS" );
        if (StringUtil.isWhite( shareSMBString ))
            shareSMBString = share.getSharesmb();

        // A null from open is turned into a ZebiException before any property is written.
        ZFSObject shareZfs = libzfs.open( share.getZfsDataSetName() );
        if (shareZfs == null)
        {
            throw new ZebiException(
                    "Dataset '" + share.getZfsDataSetName() + "' does not exist or couldn't open." );
        }

        if ( !"off".equals( shareSMBString ))
        {
            String cifsDisplayName = share.getCifsDisplayName();
            // A missing display name is generated as pool_name_ddHHmmss$. For example, pool "p1",
            // share "Audit" at day 05 14:03:22 gives "p1_Audit_05140322$". If formatting the time
            // fails, the time part is dropped.
            if ((cifsDisplayName == null) || cifsDisplayName.length() < 1)
            {
                String time = "";
                try
                {
                    final DateTimeFormatter timeFmt = DateTimeFormatter.ofPattern( "ddHHmmss" );
                    time = "_" + timeFmt.format( LocalDateTime.now() );
                }
                catch (Exception ex)
                {
                    logger.trace( "Failed to get time in string format for cifsDisplayName", ex );
                }

                cifsDisplayName = share.getPoolName() + "_" + share.getName() + time + "$";
                share.setCifsDisplayName( cifsDisplayName );
            }

            // "on" becomes "name=<display>", a non-blank value S becomes "S,name=<display>", and a
            // blank value becomes "name=<display>".
            if ("on".equals( shareSMBString ))
            {
                shareSMBString = "name=" + share.getCifsDisplayName();
            }
            else if ( !StringUtil.isWhite( shareSMBString ))
            {
                shareSMBString = shareSMBString + ",name=" + share.getCifsDisplayName();
            }
            else
                // set shareSMBString to default one when shareSMBString is null.
                shareSMBString = "name=" + share.getCifsDisplayName();
            // The guest flag is appended to every value except "off". For example,
            // "name=p1_Audit_05140322$,guestok=false".
            shareSMBString += ( ",guestok=" + share.isGuestStatus());
        }
        // An "off" value reaches this point unchanged and is written as is. The handle is disposed
        // whether or not the write succeeds.
        try
        {
            shareZfs.setProperty( "sharesmb", shareSMBString );
        }
        finally
        {
            shareZfs.dispose();
        }

        return true;
    }

    /**
     * Writes the sharenfs property from the NFS network ACLs, or from the share's raw sharenfs
     * value when they give an empty string. It refuses in the same TNAS dual-protocol case as the
     * SMB save.
     */
    @Override
    @AutoForward
    public boolean saveNFSProperties(Share share)
    {
        if (share.isNFSEnabled() && share.isSMBEnabled() && smbService.isTnasVFsSmbEnabled())
        {
            String msg = "The NFS property of share '" + share.getZfsDataSetName()
                    + "' can't be enabled as mode is SMB3 and SMB property of share is already enabled.";
            logger.error( msg );
            throw new ZebiException( msg );
        }

        ZFSObject shareZfs = libzfs.open( share.getZfsDataSetName() );
        if (shareZfs == null)
        {
            throw new ZebiException( "Dataset '" + share.getZfsDataSetName() + "' does not exist or couldn't open" );
        }
        String shareNFSString = "INHERITED";
        shareNFSString = ACLParseHelper.getNetworkSharingString(
                share.getNfsNetworkACLList(), ProtocolType.NFS.name() );
        if (StringUtil.isWhite( shareNFSString ))
            shareNFSString = share.getSharenfs();

        if ( !"off".equals( shareNFSString ))
        {
            // "on" becomes "sec=krb5" when Kerberos is set and otherwise stays "on". Any other
            // value S gets a security prefix: "sec=krb5,S" or "sec=sys,S".
            if ("on".equals( shareNFSString ))
            {
                if (share.isKrbStatus())
                    shareNFSString = "sec=krb5";
            }
            else
            {
                if (share.isKrbStatus())
                    shareNFSString =
                            "sec=krb5" + "," + shareNFSString;
                else
                    shareNFSString = "sec=sys," + shareNFSString;
            }
        }
        try
        {
            shareZfs.setProperty( "sharenfs", shareNFSString );
        }
        finally
        {
            shareZfs.dispose();
        }

        return true;
    }

    /**
     * Converts quotaInGB to bytes and writes it together with the pool's current retention. It
     * throws if the current config cannot be read, so retention is never overwritten with a
     * missing value.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void updateAuditQuota(String poolName, Long quotaInGB)
    {
        checkSmbSupport();

        AuditPoolConfigDetail aPoolCfg = getAuditPoolConfig( poolName );
        if (null == aPoolCfg)
        {
            logger.error(
                    "Failed to get audit log rotation for quota update on pool:{} quota:{}",
                    poolName, quotaInGB );
            throw new ZebiException(
                    "Failed to get audit log rotation for quota update on pool:" + poolName );
        }

        setAuditPoolConfig( poolName, SizeUtil.convertUnitToBytes( quotaInGB, SizeUnit.GB ),
                aPoolCfg.getLogRetentionDays() );
    }

    /**
     * Keeps the pool's current quota and writes the new retention. The current quota must pass
     * isValidValue, or a ZebiException is thrown before anything is written.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void updateAuditLogRetention(String poolName, Long logRetentionDays)
    {
        checkSmbSupport();

        AuditPoolConfigDetail aPoolCfg = getAuditPoolConfig( poolName );
        if ((null == aPoolCfg) || !(AuditPoolConfigDetail.isValidValue( aPoolCfg.getQuota() )))
        {
            logger.error( "Failed to get audit quota for log rotation update on pool:{} logRotation:{}", poolName,
                    logRetentionDays );
            throw new ZebiException( "Failed to get qouota for log rotation update" );
        }

        // The quota text is parsed to a long by parseToByteSizeLong and then passed through
        // convertUnitToBytes with GB before being handed to setAuditPoolConfig.
        final Long quotaCfg = parseToByteSizeLong( aPoolCfg.getQuota() );
        final Long quotaInBytes = SizeUtil.convertUnitToBytes( quotaCfg, SizeUnit.GB );
        setAuditPoolConfig( poolName, quotaInBytes, logRetentionDays );
    }

    /**
     * Runs e.g. "setAuditConfig pool1 <quotaBytes> <days>" after the SMB mode check. A non-zero
     * exit status throws with the trimmed script output.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void setAuditPoolConfig(String poolName, Long quotaInBytes, Long logRotationDays)
    {
        checkSmbSupport();

        final String response =
                commandExecutor
                        .executeCBCommandString(
                                "setAuditConfig " + poolName + " " + quotaInBytes + " "
                                        + logRotationDays,
                                "sacl_audit_config.sh" );
        final int exitStatus = commandExecutor.getExitStatus();
        logger.trace(
                "Called to set audit pool config,returnCode:{} response:[{}] host:{} pool:{} quota:{} retn:{}",
                exitStatus, response, systemInfoService.getLocalHostIp(), poolName, quotaInBytes,
                logRotationDays );

        if (exitStatus != 0)
        {
            logger.trace( "Error:{} running cmd:{} for script:{}", exitStatus,
                    "setAuditConfig   " + poolName + " " + quotaInBytes + " " + logRotationDays,
                    "sacl_audit_config.sh" );
            final String msg = String.format(
                    "Unable to set pool[%s] audit configuration. %s status:%d", poolName,
                    StringUtil.safeTrim( response ), exitStatus );
            logger.error( msg );
            throw new ZebiException( msg );
        }

    }

    /**
     * Combines the libzfs view of the dataset with the script's config values. The quota, used
     * space, pool total, space threshold and retention days all come from aPoolCfg or the pool.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public AuditDataset loadAuditLogShareObject(String poolName, AuditPoolConfigDetail aPoolCfg)
    {
        AuditDataset share = getAuditLogShare( aPoolCfg.getDatasetPath() );
        share.setMountPoint( aPoolCfg.getMountPoint() );

        // A quota with no unit is read as GB, and the quota counts as enabled only when its value
        // is above 0. For example, "0" gives 0 GB and quota disabled.
        Size dsQuota = parseNumberUnitSize( aPoolCfg.getQuota(), SizeUnit.GB );
        share.setQuota( dsQuota.getValue() );
        share.setQuotaMetric( dsQuota.getUnitName() );
        share.setQuotaEnabled( dsQuota.getValue() > 0.0 );

        // Used space with no unit is read as bytes; the total comes from the pool's space info, or
        // 1 if that lookup failed.
        Size dsUsed = parseNumberUnitSize( aPoolCfg.getUsedQuota(), SizeUnit.B );
        ZfsObjectSpaceInfo spaceInfo = new ZfsObjectSpaceInfo();
        spaceInfo.setUsedSpace( dsUsed.getValue() );
        spaceInfo.setTotalSpace( getAuditPoolConfigTotalSpace( aPoolCfg ) );
        share.setSpaceInfo( spaceInfo );
        ZFSObject zfsObject = null;
        SpaceUsageThreshold spaceThreshold = null;
        try
        {
            // The threshold is computed with the dataset name set by getAuditLogShare. If it
            // fails, the error is logged and the share is returned without a threshold.
            zfsObject = libzfs.open( aPoolCfg.getDatasetPath() );
            spaceThreshold =
                    subProjService.calculateSpaceUsageThreshold( share, zfsObject, poolName,
                            share.getZfsDataSetName() );
            share.setSpaceUsageThreshold( spaceThreshold );
        }
        catch (Exception ex)
        {
            logger.error( "failed to load and set threshold properties", ex );
        }
        finally
        {
            if (null != zfsObject)
                zfsObject.dispose();
        }

        // This stays null when getAuditPoolConfig skipped retention because SACL_AUDIT_MODE is
        // off.
        share.setLogRetentionDays( aPoolCfg.getLogRetentionDays() );

        return share;
    }

    /**
     * Parses the script reply "quota#usedquota#mountpoint#datasetFullpath#logRetention". It
     * returns only on exit 0 with a non-blank reply of at least five fields; every other outcome
     * throws ZebiException.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public AuditPoolConfigDetail getAuditPoolConfig(String poolName)
    {
        AuditPoolConfigDetail aPoolCfg = new AuditPoolConfigDetail();

        // "quota#usedquota#mountpoint#datasetFullpath#logRetention"
        final int expectedResponseSize = 5;
        final String response =
                commandExecutor.executeCBCommandString( "getAuditConfig " + poolName,
                        "sacl_audit_config.sh" );
        final int exitStatus = commandExecutor.getExitStatus();
        logger.trace(
                "Called to get NAS Audit config for a pool, exitStatus:{} response:[{}] host:{} pool:{}",
                exitStatus, response, systemInfoService.getLocalHostIp(), poolName );

        if ((0 == exitStatus) && !StringUtil.isWhite( response ))
        {
            try
            {
                // For example, "1024#12#/tank/Audit#tank/Audit#30" gives quota "1024", used "12",
                // mount "/tank/Audit", path "tank/Audit" and retention 30. Extra fields are
                // ignored.
                String[] responseItems = response.trim().split( "#" );
                if (responseItems.length < expectedResponseSize)
                {
                    throw new ZebiException(
                            String.format( "Unexpected number of items returned: %d of %d",
                                    responseItems.length, expectedResponseSize ) );
                }

                aPoolCfg.setPoolName( poolName );
                aPoolCfg.setQuota( getValidNumberStr( responseItems[0], aPoolCfg,
                        "quota on " + poolName ) );
                aPoolCfg.setUsedQuota( getValidNumberStr( responseItems[1], aPoolCfg,
                        "usedQuota on " + poolName ) );
                aPoolCfg.setTotalSpace( getValidNumberStr( responseItems[1], aPoolCfg,
                        "totalSpace on " + poolName ) );
                aPoolCfg.setMountPoint( responseItems[2] );
                aPoolCfg.setDatasetPath( responseItems[3] );

                // Retention is parsed only in SACL audit mode; otherwise the fifth field is
                // ignored and retention stays unset.
                if (NALConst.SACL_AUDIT_MODE)
                {
                    String logRetentionStr =
                            getValidNumberStr( responseItems[4], aPoolCfg, "logRetention" );
                    aPoolCfg.setLogRetentionDays( Long.valueOf( logRetentionStr ) );
                }

                return aPoolCfg;
            }
            catch (Exception ex)
            {
                // The short-reply exception and any parse error are rewrapped here with the pool
                // name.
                logger.trace( "Error:{} running cmd:{} for script:{}", exitStatus,
                        "getAuditConfig " + poolName, "sacl_audit_config.sh" );
                logger.error( "Response for getAuditConfig({}) has bad format. {}", poolName,
                        response );
                throw new ZebiException( "Unable to get audit configuration for pool '" + poolName
                        + "'.", ex );
            }
        }

        // Reached on a non-zero exit status or a blank reply.
        logger.trace( "Error:{} running cmd:{} for script:{}", exitStatus,
                "getAuditConfig " + poolName, "sacl_audit_config.sh" );
        final String msg = String.format( "Unable to get audit configuration for pool:%s. %s status:%d", poolName,
                StringUtil.safeTrim( response ), exitStatus );
        logger.error( msg );
        throw new ZebiException( msg );
    }

    /**
     * Loads the share only when quota, mount point and dataset path all pass isValidValue;
     * otherwise it throws. Failures from getAuditPoolConfig also propagate.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public AuditDataset getAuditDataset(String poolName)
    {
        AuditPoolConfigDetail aPoolCfg = getAuditPoolConfig( poolName );
        if (AuditPoolConfigDetail.isValidValue( aPoolCfg.getQuota() )
                && AuditPoolConfigDetail.isValidValue( aPoolCfg.getMountPoint() )
                && AuditPoolConfigDetail.isValidValue( aPoolCfg.getDatasetPath() ))
        {
            return loadAuditLogShareObject( poolName, aPoolCfg );
        }
        else
        {
            logger.error( "Response for getAuditConfig({}) has missing fields for datasets", poolName );
            throw new ZebiException( "Unable to get audit configuration response for pool '" + poolName
                    + "'." );
        }
    }

    /**
     * Delegates to the subproject service, which writes the share's space usage threshold settings
     * to the dataset.
     */
    @Override
    @AutoForward
    public void modifyAuditShareProperties(Share share)
    {
        subProjService.setShareSpaceUsageThresholdProperties( share );
    }

    /**
     * For each audit dataset with a matching pool config whose used quota parses below 5 and whose
     * threshold is unset, sets warning 60 and critical 80. Any exception ends the whole loop and
     * is only logged.
     */
    public void initializeNasAuditSpaceThresholdsV1(AuditConfig auditConfig)
    {
        try
        {
            if (StringUtil.isListEmpty( auditConfig.getAuditDatasetList() ))
            {
                logger.trace( "Skip initialize audit default thresholds, audit dataset list empty" );
                return;
            }

            if (StringUtil.isListEmpty( auditConfig.getAuditPoolConfigList() ))
            {
                logger.trace( "Skip initialize audit default thresholds, audit config list empty" );
                return;
            }

            for (AuditDataset auditShare : auditConfig.getAuditDatasetList())
            {
                AuditPoolConfig aPoolCfg =
                        auditConfig
                                .getAuditPoolConfigList()
                                .stream()
                                .filter( apcfg -> auditShare.getPoolName().equals(
                                        apcfg.getPoolName() ) )
                                .findAny().orElse( null );

                // Long.MAX_VALUE is the default, so a missing config or an unparsable used quota
                // fails the "< 5" test and leaves that share untouched.
                Long usedQuota = Long.MAX_VALUE;
                if (null != aPoolCfg)
                {
                    try
                    {
                        usedQuota = Long.valueOf( aPoolCfg.getUsedQuota() );
                    }
                    catch (Exception ex)
                    {
                        logger.trace( "Unexpected error parsing used quota", ex );
                    }
                }

                SpaceUsageThreshold spaceThreshold = auditShare.getSpaceUsageThreshold();

                // For example, used quota "0" on an unconfigured share sets 60/80, while "2048"
                // skips it.
                if ( (usedQuota < 5) && !spaceThreshold.isConfigured())
                {
                    spaceThreshold.setConfigured( true );
                    spaceThreshold
                            .setConfiguredWarningThreshold( 60 );
                    spaceThreshold
                            .setConfiguredCriticalThreshold( 80 );
                    modifyAuditShareProperties( auditShare );
                    logger
                            .trace(
                                    "Set default configured space threshold for pool:{} usedQuota:{} 60 80",
                                    auditShare.getPoolName(), usedQuota );
                }
            }
        }
        catch (Exception ex)
        {
            logger.error( "Failed to initialize default space warning thresholds", ex );
        }
    }

    /**
     * Sets the NALConst default thresholds when none are configured, then marks the pool NAL_SHARE
     * so isAuditShareInitialized returns true next time. Errors loading the dataset are logged and
     * give false.
     */
    public boolean initializeNasAuditSpaceThresholds(final String poolName)
    {
        boolean auditShareInitialized = false;
        try
        {
            AuditDataset auditShare = getAuditDataset( poolName );

            if (null == auditShare)
            {
                logger.error( String.format(
                        "Failed to find audit share on pool %s after initialize, unable to set default warn thresholds",
                        poolName ) );
                return auditShareInitialized;
            }

            SpaceUsageThreshold spaceThreshold = auditShare.getSpaceUsageThreshold();

            // An already configured threshold is kept. Only the state property is then updated.
            if ( !spaceThreshold.isConfigured())
            {
                spaceThreshold.setConfigured( true );
                spaceThreshold
                        .setConfiguredWarningThreshold( NALConst.INITIAL_SPACEWARNTHRESHOLD );
                spaceThreshold
                        .setConfiguredCriticalThreshold( NALConst.INITIAL_SPACEWARNCRITTHRESHOLD );
                modifyAuditShareProperties( auditShare );
                logger
                        .trace(
                                "Set default configured space threshold for pool:{} [{}-{}] ",
                                poolName, NALConst.INITIAL_SPACEWARNTHRESHOLD,
                                NALConst.INITIAL_SPACEWARNCRITTHRESHOLD );
            }

            ZFSObject zfsObject = null;
            try
            {
                // NAL_SHARE falls into isAuditShareInitialized's default case, ending threshold
                // setup on later initAuditConfig calls.
                zfsObject = libzfs.open( poolName );
                zfsObject.setProperty(
                        "com.selsario.zebi:pool_audit_state",
                        "NAL_SHARE" );
            }
            catch (Exception ex)
            {
                logger.error( "Failed update state of nas audit pool to initialized", ex );
            }
            finally
            {
                if (null != zfsObject)
                    zfsObject.dispose();
            }

            // Set even if the state write above failed; that failure is only logged.
            auditShareInitialized = true;
        }
        catch (Exception ex)
        {
            logger.error( "Failed to initialize default space warning thresholds for pool:{}",
                    poolName, ex );
        }

        return auditShareInitialized;
    }

    /**
     * Starts a processes on the local node to bringUserAuditLogs XML based on current audit settings.
     */
    @Override
    public void bringUserAuditLogsUpToDate(final boolean local, final Long logRetentionDays)
    {
        // On the local node, runs "rotateLogs <days>" synchronously and throws on a non-zero exit.
        // Otherwise it calls the peer's instance with LOCAL_NODE, so the script runs on the peer.
        if (local)
        {
            final String response =
                    commandExecutor.executeCBCommandString( "rotateLogs " + logRetentionDays,
                            "sacl_logadm.sh" );
            final int exitStatus = commandExecutor.getExitStatus();
            logger.trace( "Start bringing XML audit logs up-to-date for local controller:[{}], status:{} response:{}",
                    getLocalHostName(), exitStatus, response );

            if (exitStatus != 0)
            {
                logger.trace( "Error:{} running cmd:{} for script:{}", exitStatus,
                        "rotateLogs " + logRetentionDays, "sacl_logadm.sh" );
                final String msg = String.format( "Error starting task to update NAS audit logs." +
                        " host:[%s] %s status:%d",
                        getLocalHostName(),
                        StringUtil.safeTrim( response ), exitStatus );
                logger.error( msg );
                throw new ZebiException( msg );
            }
        }
        else
        {
            // Need local version to start the log rotation
            serviceManager.getPeerService( IAuditConfigHelper.class )
                    .bringUserAuditLogsUpToDate( HAService.LOCAL_NODE, logRetentionDays );
        }
    }

    /**
     * Checks on the local node whether the background update of the XML audit logs has completed.
     */
    @Override
    public AuditLogUpdateStatus checkLogRotateCompletion(final boolean local, AuditLogUpdateStatus taskStatus)
    {
        // Polls a background rotation using the task id and start time returned by
        // startRotateLogsBackground. When not local, the peer's instance checks instead and its
        // status object is returned.
        int exitStatus = 0;
        if (local)
        {
            final String response = commandExecutor
                    .executeCBCommandString( "rotateLogsCheckCompletion " + taskStatus.getTaskId() + " " +
                            taskStatus.getTaskStartTime(),
                            "sacl_logadm.sh" );
            exitStatus = commandExecutor.getExitStatus();
            logger.trace( "Check status for bringing XML audit logs up-to-date async on local controller:[{}], status:{} response:{}",
                    getLocalHostName(), exitStatus, response );

            // Exit 0 means finished and 1 means still running; any other status throws with the
            // trimmed response.
            if ((exitStatus != 1) && (exitStatus != 0))
            {
                logger.trace( "Error:{} running cmd:{} for script:{}", exitStatus,
                        "rotateLogsCheckCompletion " + taskStatus.getTaskId() + " " +
                                taskStatus.getTaskStartTime(),
                        "sacl_logadm.sh" );
                final String msg = String.format( "Background update of audit logs detected error." +
                        " host:[%s] %s status:%d",
                        getLocalHostName(),
                        StringUtil.safeTrim( response ), exitStatus );
                logger.error( msg );
                throw new ZebiException( msg );
            }

            // The raw exit code is kept, and only 0 changes the state to UPDATE_AUDITLOGS_DONE.
            // Exit 1 only updates the message, so the caller keeps polling.
            taskStatus.setStatusCode( exitStatus );
            if (0 == exitStatus)
            {
                taskStatus.setState( NasAuditState.UPDATE_AUDITLOGS_DONE );
                taskStatus.setErrorMessage( "Update audit logs completed on " + taskStatus.controllerHost );
            }

            if (1 == exitStatus)
            {
                taskStatus.setErrorMessage( "Update audit logs is in progress on " + taskStatus.controllerHost );
            }
        }
        else
        {
            // Need local version on the peer to check the log rotation
            taskStatus = serviceManager.getPeerService( IAuditConfigHelper.class )
                    .checkLogRotateCompletion( HAService.LOCAL_NODE, taskStatus );
        }

        return taskStatus;
    }

    /**
     * Starts a processe on the local node to bringUserAuditLogs up to date based on current audit settings.
     */
    @Override
    public AuditLogUpdateStatus startRotateLogsBackground(final boolean local, final Long logRetentionDays)
    {
        // Placeholder status; both branches below replace it or throw.
        AuditLogUpdateStatus taskStatus =
                new AuditLogUpdateStatus( "Failed to start background log update.", getLocalHostName(), local );

        if (local)
        {
            final String response =
                    commandExecutor.executeCBCommandString( "rotateLogsBG " + logRetentionDays,
                            "sacl_logadm.sh" );
            final int exitStatus = commandExecutor.getExitStatus();
            logger.trace( "Start to bring XML audit logs up-to-date for local controller:[{}], status:{} response:{}",
                    getLocalHostName(), exitStatus, response );

            // The reply must be exactly two space-separated tokens, such as "A B". A blank reply
            // or any other token count throws with "Unexpected response found." even when the exit
            // status is 0.
            if ((exitStatus != 0) || StringUtil.isWhite( response ) || (response.split( " " ).length != 2))
            {
                logger.trace( "Error:{} running cmd:{} for script:{}", exitStatus,
                        "rotateLogsBG " + logRetentionDays, "sacl_logadm.sh" );
                String subErrMsg = "";
                if (StringUtil.isWhite( response ) || (response.split( " " ).length != 2))
                    subErrMsg = "Unexpected response found.";
                final String msg = String.format( "Error starting process to bring logs up to date." +
                        " host:[%s] %s status:%d %s",
                        getLocalHostName(),
                        StringUtil.safeTrim( response ), exitStatus, subErrMsg );
                logger.error( msg );
                throw new ZebiException( msg );
            }

            // The first and second tokens go into the returned status. A later
            // checkLogRotateCompletion passes them back to the script as the task id and start
            // time.
            String[] idStart = response.split( " " );
            taskStatus = new AuditLogUpdateStatus( StringUtil.safeTrim( idStart[0] ),
                    StringUtil.safeTrim( idStart[1] ), getLocalHostName(),
                    exitStatus, HAService.LOCAL_NODE, "Started audit log update on " + getLocalHostName() );
        }
        else
        {
            // The peer starts the task on its own node and returns a status built there.
            taskStatus = serviceManager.getPeerService( IAuditConfigHelper.class )
                    .startRotateLogsBackground( HAService.LOCAL_NODE, logRetentionDays );
            // The peer's status is marked as the peer node so later checks from this side are
            // forwarded to the peer.
            taskStatus.setLocal( HAService.PEER_NODE );
        }

        return taskStatus;
    }
}
