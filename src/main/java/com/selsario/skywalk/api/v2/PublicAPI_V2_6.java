/*
 * Implements version 2.6 of the public service API on top of the 2.5 implementation, adding NAS
 * audit management, storage path classification, and lookup of system events and log-update jobs.
 * Audit calls read the global audit state through auditConfigService, then load the audit datasets
 * and treat the first dataset's user or network ACL list as the current value: they edit that one
 * list and write it back to every dataset through subProjectService or auditConfigHelper. Guards
 * (SMB support, audit enabled, pool present, ACL rules) mostly run before any save, but a failure
 * inside a save loop leaves earlier datasets already updated. Conversion between public DTOs and
 * internal ACLs uses two matching encodings: an '@' prefix marks IP hosts and a ",root" suffix on
 * the access mode marks NFS root access.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_2;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.nas.audit.dto.AuditConfig;
import com.selsario.skywalk.nas.audit.dto.AuditDataset;
import com.selsario.skywalk.nas.audit.dto.AuditPoolConfig;
import com.selsario.skywalk.nas.audit.service.AuditConfigHelper;
import com.selsario.skywalk.nas.audit.service.AuditConfigService;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.SizeUnit;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.localUserAccounts.service.LocalUserService;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.syncreplication.service.SyncReplicationHelperService;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.syslogs.SystemLogDisplayService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service("publicAPI_V2_6")
@Validated
public class PublicAPI_V2_6 extends PublicAPI_V2_5 implements IPublicAPI_V2_6 {

    /**
     * Full version string returned by getZebiAPIVersionValue; together with the minor part below,
     * callers of the two overridden hooks on this bean get "2.6" and "6" instead of the parent's
     * values.
     */
    private final static String ZEBI_API_VERSION_VALUE = "2.6";
    //Minor part of the API version
    private final static String ZEBI_API_MINOR_VERSION_VALUE = "6";

    @Autowired
    private SyncReplicationService syncRepService;
    @Autowired
    private SyncReplicationHelperService syncReplicationHelperService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private SubProjectService subProjectService;
    @Autowired
    private LocalUserService localUserService;
    @Autowired
    private SMBService smbService;
    @Autowired
    private PoolService poolService;

    /**
     * auditConfigService supplies the global audit state and the audit dataset list;
     * auditConfigHelper writes per-pool settings and share properties and performs the SMB support
     * check.
     */
    @Autowired
    private AuditConfigService auditConfigService;
    @Autowired
    private AuditConfigHelper auditConfigHelper;

    @Autowired
    private SystemLogDisplayService systemLogDisplayService;


    @Override
    protected String getZebiAPIMinorVersionValue() {
        return ZEBI_API_MINOR_VERSION_VALUE;
    }

    @Override
    protected String getZebiAPIVersionValue() {
        return ZEBI_API_VERSION_VALUE;
    }

    /**
     * Builds the public audit view. It fails if audit is disabled or the stored config carries an
     * error message, and passes a warning through without failing. Dataset, ACL and permission
     * fields are filled only when at least one audit dataset is stored; with none, the result
     * holds at most the warning and its list fields stay at their defaults.
     */
    @Override
    public AuditConfig_V2_6 getAuditConfig() {
        AuditConfig_V2_6 auditConfig_V2 = new AuditConfig_V2_6();

        com.selsario.skywalk.nas.audit.dto.AuditConfig auditConfig = auditConfigService.getAuditConfig();

        if (!auditConfig.isEnabled()) {
            throw new ZebiException("Audit is not enabled. Please enable audit.");
        }

        // Checked after the enabled test, so a disabled audit reports the enable prompt even when
        // an error message is also recorded.
        if(!StringUtil.isEmpty(auditConfig.getErrorMessage())) {
            throw new ZebiException(auditConfig.getErrorMessage());
        }

        if(!StringUtil.isEmpty(auditConfig.getWarningMessage())) {
            auditConfig_V2.warning = auditConfig.getWarningMessage();
        }

        //Set config if there is stored configuration
        if (auditConfig.getAuditDatasetList().size() > 0) {

            // Each stored Share becomes a reduced DTO; the quota is copied raw together with its
            // metric, not converted.
            auditConfig_V2.auditDatasets = new ArrayList<>();
            for (Share shr : auditConfig.getAuditDatasetList()) {
                // Every DTO gets the same global protocol list, and its retention comes from the
                // pool config whose pool name matches the dataset's.
                AuditDataset_V2_6 dsv2_6 = new AuditDataset_V2_6();

                //set only a subset of the dataset parameters
                dsv2_6.name = shr.getName();
                dsv2_6.poolName = shr.getPoolName();
                dsv2_6.datasetPath = shr.getZfsDataSetName();
                dsv2_6.mountPoint = shr.getMountPoint();
                dsv2_6.cifsDisplayName = shr.getCifsDisplayName();
                dsv2_6.auditQuota = shr.getQuota();
                dsv2_6.quotaMetric = shr.getQuotaMetric();
                // Each dataset needs a space-info object here; used and total space are copied as
                // returned.
                dsv2_6.usedSpace = shr.getSpaceInfo().getUsedSpace();
                dsv2_6.totalSpace = shr.getSpaceInfo().getTotalSpace();

                //set protocol
                dsv2_6.protocol = auditConfig.getAccessProtocols();


                //set pool specific retention days using config object
                AuditPoolConfig aPoolCfg = auditConfig.getAuditPoolConfigList().stream()
                        .filter(apcfg -> shr.getPoolName().equals(apcfg.getPoolName())).findAny().orElse(null);
                // No matching pool config leaves logRetentionDays at its default; if several
                // configs share a pool name, findAny may pick any of them.
                if(null != aPoolCfg) {
                    dsv2_6.logRetentionDays = aPoolCfg.getLogRetentionDays();
                }

                //setup dataset specific threshold
                SpaceUsageThreshold spaceThreshold = shr.getSpaceUsageThreshold();
                // Reports the effective thresholds: the dataset's own values when it overrides,
                // otherwise the inherited ones; e.g. configured false with inherited warning 80
                // and critical 90 gives 80 and 90 here. A null threshold object leaves all three
                // fields at their defaults.
                if(null != spaceThreshold) {
                    dsv2_6.spaceThresholdConfigured = spaceThreshold.isConfigured();
                    if(dsv2_6.spaceThresholdConfigured) {
                        dsv2_6.spaceCriticalThreshold = spaceThreshold.getConfiguredCriticalThreshold();
                        dsv2_6.spaceWarningThreshold = spaceThreshold.getConfiguredWarningThreshold();
                    } else {
                        dsv2_6.spaceCriticalThreshold = spaceThreshold.getInheritedCriticalThreshold();
                        dsv2_6.spaceWarningThreshold = spaceThreshold.getInheritedWarningThreshold();
                    }
                }
                auditConfig_V2.auditDatasets.add(dsv2_6);
            }

            //Set network acl separately
            auditConfig_V2.nfsNetworkAcls = new ArrayList<>();
            // Both lists are created even for a protocol that is off, so callers get empty lists
            // rather than null once any dataset exists.
            auditConfig_V2.smbNetworkAcls = new ArrayList<>();

            // This protocol list decides below which ACL lists are filled; user permissions are
            // converted regardless of protocol.
            auditConfig_V2.accessProtocols = auditConfig.getAccessProtocols();

            // ACLs are converted only for protocols in the list; with ["SMB"] the stored NFS ACLs
            // are not reported and nfsNetworkAcls stays empty.
            if (!StringUtil.isListEmpty(auditConfig_V2.accessProtocols)) {
                if (auditConfig_V2.accessProtocols.contains("NFS")) {
                    convertToNetworkAcl_V2_6(auditConfig_V2.nfsNetworkAcls,
                            "NFS", auditConfig.getNfsNetworkAclList());

                }
                if (auditConfig_V2.accessProtocols.contains("SMB")) {
                    convertToNetworkAcl_V2_6(auditConfig_V2.smbNetworkAcls,
                            "SMB", auditConfig.getSmbNetworkAclList());

                }
            }

            //convert user ACLs to SharePermissions
            auditConfig_V2.userPermissions = convertUserAclsToPermissionsV2_6(auditConfig.getUserACLList());
        }

        return auditConfig_V2;
    }

    private void convertToNetworkAcl_V2_6(List<IPublicAPI_V2_1.NetworkACL_V2_1> resultNetworkAcls,
                                     String accessProtocol, List<NetworkACL> networkAclList) {
        for (NetworkACL nwACL : networkAclList) {
            IPublicAPI_V2_1.NetworkACL_V2_1 acl_v2_6 = new IPublicAPI_V2_1.NetworkACL_V2_1();
            acl_v2_6.accessMode = nwACL.getAccessMode();
            acl_v2_6.host = nwACL.getIP();
            if( '@' == acl_v2_6.host.charAt(0)) {
                acl_v2_6.hostType = "IP";
                acl_v2_6.host = acl_v2_6.host.substring(1);
            } else {
                acl_v2_6.hostType = "FQDN";
            }

            // Overwrites the raw mode copied above: any mode starting with "Read-Only" becomes
            // "ro", every other one "rw"; for NFS a ",root" suffix sets root access, so
            // "Read-Write,root" gives "rw" with rootAccessForNFS true. SMB entries leave the root
            // flag unset.
            acl_v2_6.accessMode = nwACL.getAccessMode().startsWith("Read-Only") ? "ro" : "rw";
            if ("NFS".equals(accessProtocol)) {
                acl_v2_6.rootAccessForNFS = nwACL.getAccessMode().endsWith(",root");
            }
            resultNetworkAcls.add(acl_v2_6);
        }
    }

    /**
     * Maps internal user ACLs to public permissions. A null or empty list yields a list holding
     * one default entry rather than an empty list. Types are matched case-insensitively and
     * entries of any other type are skipped. Any exception ends the conversion early and the
     * entries built so far are returned, with the cause logged only at trace level.
     */
    public List<IPublicAPI_V2_6.SharePermissions_V2_6> convertUserAclsToPermissionsV2_6(List<UserACL> aclList){
        List<SharePermissions_V2_6> permissions = new ArrayList<>();
        try{
            if(null == aclList || aclList.size() == 0){
                SharePermissions_V2_6 perm = new SharePermissions_V2_6();
                permissions.add(perm);
                return permissions;
            }

            for(int i = 0; i < aclList.size(); i++){
                UserACL userAcl = aclList.get(i);
                if(userAcl.getAclType().equalsIgnoreCase("Everyone")){
                    SharePermissions_V2_6 perm = new SharePermissions_V2_6();

                    // Mode is compared case-sensitively; Allow and Deny get the same fixed mask,
                    // and any other mode leaves both mode and mask at their defaults while the
                    // entry is still added.
                    if(userAcl.getAclMode().equals("Allow")){
                        perm.sharePermissionMode = IPublicAPI_V1_2.SharePermissions.Mode_enum.ALLOW;
                        perm.permissionMask = 2032127;
                    }else if(userAcl.getAclMode().equals("Deny")){
                        perm.sharePermissionMode = IPublicAPI_V1_2.SharePermissions.Mode_enum.DENY;
                        perm.permissionMask = 2032127;
                    }
                    permissions.add(perm);
                }else if(userAcl.getAclType().equalsIgnoreCase("Group")) {
                    SharePermissions_V2_6 perm = new SharePermissions_V2_6();

                    // A group missing from the local store only produces a trace log; the
                    // permission entry is still built from the ACL's stored name and id.
                    if(!this.localGroupExists(userAcl.getAclGroup())) {
                        logger.trace("Failed to find group:{} groupId:{} perms:{} mode:{} type:{}",
                                userAcl.getAclGroup(), userAcl.getGroupId(), userAcl.getAclValDisplay(), userAcl.getAclMode(), userAcl.getAclType());
                    }

                    IPublicAPI_V1_2.LocalGroup_V1_2 group = new IPublicAPI_V1_2.LocalGroup_V1_2();
                    group.groupName = userAcl.getAclGroup();
                    group.groupId = userAcl.getGroupId();
                    perm.groupList.add(group);
                    // Inheritance flag and mask are copied unchanged; sharePermissionMode is not
                    // set for group or user entries, so it keeps the DTO default.
                    perm.inheritance = userAcl.getAclInheritanceFlag();
                    perm.permissionMask = userAcl.getAclVal();

                    permissions.add(perm);
                }else if(userAcl.getAclType().equalsIgnoreCase("User")){
                    SharePermissions_V2_6 perm = new SharePermissions_V2_6();

                    // As in the group case, an unknown user is traced, not rejected, and the entry
                    // carries the user's group name and id as well.
                    if(!this.localUserExists(userAcl.getAclUser())) {
                        logger.trace("Failed to find user:{} userId:{} group:{} groupId:{} perms:{} mode:{} type:{}",
                                userAcl.getAclUser(), userAcl.getUserId(), userAcl.getAclGroup(), userAcl.getGroupId(), userAcl.getAclValDisplay(), userAcl.getAclMode(), userAcl.getAclType());
                    }

                    IPublicAPI_V1_2.LocalUser_V1_2 luser = new IPublicAPI_V1_2.LocalUser_V1_2();
                    luser.groupName = userAcl.getAclGroup();
                    luser.groupId = userAcl.getGroupId();
                    luser.userId = userAcl.getUserId();
                    luser.userName = userAcl.getAclUser();
                    perm.userList.add(luser);
                    perm.inheritance = userAcl.getAclInheritanceFlag();
                    perm.permissionMask = userAcl.getAclVal();

                    permissions.add(perm);
                }
            }
        }catch(Exception ex){
            logger.trace("Error converting userAcls to permissions. " + ex.getMessage());
        }
        return permissions;
    }





    /**
     * Delegates entirely to the audit config service; the log line records the request, not its
     * result.
     */
    @Override
    public void enableAudit() {

        logger.info("Requesting to enable NAS Audit via public interface");
        auditConfigService.enableAndInitAuditConfig();
    }

    @Override
    public void disableAudit() {
        logger.info("Requesting to disable NAS Audit via public interface");

        auditConfigService.disableAudit();
    }

    /**
     * Also serves as the guard in the configuration and share-property methods below.
     */
    @Override
    public boolean isAuditEnabled() {
        return auditConfigService.isAuditEnabled();
    }

    /**
     * Checks run in order: audit enabled, then a non-empty pool name present in the light HA pool
     * list. Only then is the quota converted from GiB to bytes through SizeUtil with SizeUnit.GB
     * and stored with the retention days for that pool.
     */
    @Override
    public void setPoolAuditConfig(String poolName, Long quotaInGiB, Long logRotationInDays) {
        if(!isAuditEnabled()) {
            throw new ZebiException("Audit is not enabled to set configuration. " +
                    "Please enable NAS audit and retry.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        List<Pool> pools = poolService.getLightPoolListHA(false);
        // The empty-name test comes first, so a null or empty name fails without scanning the
        // pools; unlike the enabled check, this exception carries no error code.
        if(StringUtil.isEmpty(poolName) || !pools.stream().anyMatch(pool -> pool.getPoolName().equals(poolName))) {
            throw new ZebiException("Either pool '" + poolName + "' does not exist or is not reachable");
        }

        auditConfigHelper.setAuditPoolConfig(poolName, SizeUtil.convertUnitToBytes(quotaInGiB, SizeUnit.GB), logRotationInDays);
    }

    /**
     * Applies the same quota and retention to every pool in the list; an empty list is
     * RESOURCE_NOT_FOUND. Pools are updated one by one, so if one update throws, earlier pools
     * keep the new values and later ones are untouched.
     */
    @Override
    public void setAuditConfig(Long quotaInGiB, Long logRotationInDays) {
        if(!isAuditEnabled()) {
            throw new ZebiException("Audit is not enabled to set configuration. " +
                    "Please enable NAS audit and retry.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        List<Pool> pools = poolService.getLightPoolListHA(false);
        if(StringUtil.isListEmpty(pools)) {
            throw new ZebiException("Pools do not exist or are not reachable to set configuration"
                    , ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        for(Pool pool : pools) {
            auditConfigHelper.setAuditPoolConfig(pool.getPoolName(), SizeUtil.convertUnitToBytes(quotaInGiB, SizeUnit.GB), logRotationInDays);
        }
    }

    /**
     * Wraps the single protocol in a list and calls updateProtocol with true;
     * removeAuditDatatsetAccessProtocols makes the same call with false and both protocols.
     */
    @Override
    public void addAuditDatatsetAccessProtocol(String newProtocol) {
        List<String> accessProtocols = new ArrayList<String>();
        accessProtocols.add(newProtocol);
        auditConfigService.updateProtocol(accessProtocols, true);
    }

    /**
     * Both SMB and NFS are passed regardless of which are currently enabled.
     */
    @Override
    public void removeAuditDatatsetAccessProtocols() {
        List<String> accessProtocols = new ArrayList<>();
        accessProtocols.add("SMB");
        accessProtocols.add("NFS");

        auditConfigService.updateProtocol(accessProtocols, false);
    }

    /**
     * mustExist is passed through unchanged; every caller here passes true and then reads element
     * 0, so each depends on a non-empty list.
     */
    private List<AuditDataset> getAuditDatasets(boolean mustExist) {
        return auditConfigService.getAuditDatasetsHA(mustExist);
    }

    /**
     * Appends one permission: converts it with the inherited populateUserACL, adds it to the first
     * dataset's ACL list and writes that combined list to every dataset. All datasets thus end up
     * with the first one's ACLs plus the new entry. Duplicates are not filtered, so adding an
     * existing ACL stores it twice.
     */
    @Override
    public void addUserACLForAuditDataset(IPublicAPI_V1_2.SharePermissions sharePermission) {
        auditConfigHelper.checkSmbSupport();

        List<AuditDataset> auditDatasets = getAuditDatasets(true);
        ArrayList<UserACL> newACLList = new ArrayList<UserACL>();
        populateUserACL(new IPublicAPI_V1_2.SharePermissions[]{sharePermission}, newACLList);


        // The first dataset's list is extended in place, and that same list instance is then set
        // on each share.
        ArrayList<UserACL> oldACLList = auditDatasets.get(0).getAclList();
        oldACLList.addAll(newACLList);

        for (Share share : auditDatasets) {
            share.setEdit(true);
            share.setAclList(oldACLList);
            subProjectService.saveUserAclsOfShare(share);

        }
    }

    /**
     * Replaces the ACLs of every audit dataset with the list built from the given array; the old
     * ACLs are not consulted.
     */
    @Override
    public void saveUserACLForAuditDataset(IPublicAPI_V1_2.SharePermissions[] sharePermissions) {
        auditConfigHelper.checkSmbSupport();

        List<AuditDataset> auditDatasets = getAuditDatasets(true);
        ArrayList<UserACL> newACLList = new ArrayList<UserACL>();
        populateUserACL(sharePermissions, newACLList);

        for (Share share : auditDatasets) {
            share.setEdit(true);
            share.setAclList(newACLList);
            subProjectService.saveUserAclsOfShare(share);
        }
    }

    /**
     * Removes one ACL. A GROUP permission must name exactly one group, and any other type,
     * including the everyone type, must name exactly one user; otherwise it is rejected before
     * datasets are loaded.
     */
    @Override
    public void removeUserACLForAuditDataset(IPublicAPI_V1_2.SharePermissions shrPermission) {
        auditConfigHelper.checkSmbSupport();

        IPublicAPI_V1_2.SharePermissions.Permission_type_enum sharePermissionEnum = shrPermission.sharePermissionEnum;
        if (IPublicAPI_V1_2.SharePermissions.Permission_type_enum.GROUP == sharePermissionEnum) {
            if (StringUtil.isListEmpty(shrPermission.groupList) || shrPermission.groupList.size() != 1) {
                throw new ZebiException("A single group must be in the group list to delete.");
            }
        } else {
            if (StringUtil.isListEmpty(shrPermission.userList) || shrPermission.userList.size() != 1) {
                throw new ZebiException("A single user must be in the user list to delete.");
            }
        }

        List<AuditDataset> auditDatasets = getAuditDatasets(true);
        // Converting to an internal UserACL lets equals match stored entries; only the first equal
        // entry in the first dataset's list is removed.
        UserACL toDeleteACL = convertV1PermissionToUserACL(shrPermission);

        boolean found = false;
        ArrayList<UserACL> oldACLList = auditDatasets.get(0).getAclList();
        Iterator<UserACL> itr = oldACLList.listIterator();
        while (itr.hasNext()) {
            UserACL acl = itr.next();
            if (acl.equals(toDeleteACL)) {
                found = true;
                itr.remove();
                break;
            }
        }
        // When nothing matches, RESOURCE_NOT_FOUND is thrown before any dataset is saved.
        if (!found) {
            throw new ZebiException("The specified ACL does not belong to the dataset",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // The shortened list is written to every dataset, replacing their own lists.
        for (Share share : auditDatasets) {
            share.setEdit(true);
            share.setAclList(oldACLList);
            subProjectService.saveUserAclsOfShare(share);
        }

    }

    /**
     * Reuses the array-based populateUserACL for one permission and returns its first result; an
     * empty result becomes an exception.
     */
    private UserACL convertV1PermissionToUserACL(IPublicAPI_V1_2.SharePermissions shrPermission) {
        ArrayList<UserACL> newAclList = new ArrayList<UserACL>();
        populateUserACL(new IPublicAPI_V1_2.SharePermissions[]{shrPermission}, newAclList);
        if (StringUtil.isListEmpty(newAclList)) {
            throw new ZebiException("Failed to convert permission to internal user ACL. Please check format and retry.");
        }
        return newAclList.get(0);
    }

    /**
     * Reverse of convertToNetworkAcl_V2_6. For hostType "IP" (any case) it writes the '@'-prefixed
     * host back into the caller's object, which is why the error messages in
     * updateNetworkACLsOfAuditDatasets strip the first character for IP hosts.
     */
    private NetworkACL convertV2ToInternalNetworkAcl(IPublicAPI_V2_1.NetworkACL_V2_1 nwACL, String shareType) {
        nwACL.host = "IP".equalsIgnoreCase(nwACL.hostType) ? addAtChar(nwACL.host)
                : nwACL.host;
        NetworkACL nAcl = new NetworkACL();
        nAcl.setShareType(shareType);
        nAcl.setIP(nwACL.host);

        // Any mode other than exactly "ro", null included, becomes "Read-Write".
        if ("ro".equals(nwACL.accessMode)) {
            nAcl.setAccessMode("Read-Only");
        } else {
            nAcl.setAccessMode("Read-Write");
        }

        // Only NFS records root access, both as a flag and as a ",root" suffix, e.g.
        // "Read-Write,root", matching the suffix that convertToNetworkAcl_V2_6 reads.
        if ("NFS".equals(shareType)) {
            if (nwACL.rootAccessForNFS) {
                nAcl.setRootAccessForNFS(true);
                nAcl.setAccessMode(nAcl.getAccessMode() + ",root");
            }
        }

        return nAcl;
    }

    /**
     * Adds or removes one network ACL across all audit datasets. The order is: SMB support check,
     * load datasets, protocol enabled on the first dataset, ACL rules, conversion, then a search
     * of the first dataset's list for an equal ACL. A duplicate add or a missing remove throws
     * before anything is saved; otherwise the edited list is saved to every dataset.
     */
    private void updateNetworkACLsOfAuditDatasets(IPublicAPI_V2_1.NetworkACL_V2_1 v2_networkACL, boolean isAddition, String updateProtocol) {
        auditConfigHelper.checkSmbSupport();

        List<AuditDataset> auditDatasets = getAuditDatasets(true);

        //checking all for same protocol so just check first
        AuditDataset auditDataset = auditDatasets.get(0);
        checkAuditNetworkAclProtocol(auditDataset, updateProtocol);

        // For a removal the mode must still be "ro", but root access is allowed, so an NFS
        // "Read-Only,root" entry can be matched and removed.
        checkAuditNetworkAcl(v2_networkACL, updateProtocol, isAddition);

        NetworkACL newACLObj = convertV2ToInternalNetworkAcl(v2_networkACL, updateProtocol);

        // The SMB list is the default; it is swapped for the NFS list only when the protocol is
        // exactly "NFS".
        ArrayList<NetworkACL> aclList = auditDataset.getSmbNetworkACLList();
        if ("NFS".equals(updateProtocol)) {
            aclList = auditDataset.getNfsNetworkACLList();
        }

        //find existing acl
        Iterator<NetworkACL> iterator = aclList.iterator();
        // The matched entry is removed for both add and remove; for an add, the match leads to the
        // exception below, so that removal is never saved.
        boolean found = false;
        while (iterator.hasNext()) {
            NetworkACL oldACL = iterator.next();
            if (oldACL.equals(newACLObj)) {
                found = true;
                iterator.remove();
                break;
            }
        }

        if (found) {
            if (isAddition) {
                throw new ZebiException(String.format("ACL: '%s' already exists", "IP".equalsIgnoreCase(v2_networkACL.hostType) ? v2_networkACL.host.substring(1) : v2_networkACL.host), ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
        } else {
            if (!isAddition) {
                throw new ZebiException("The specified ACL '" + ("IP".equalsIgnoreCase(v2_networkACL.hostType) ? v2_networkACL.host.substring(1) : v2_networkACL.host) + "' does not belong to the dataset.",
                        ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            } else {
                aclList.add(newACLObj);
            }
        }

        // Each dataset receives the same list instance, taken from the first dataset, and is saved
        // through its protocol's own save call.
        for (Share share : auditDatasets) {
            if (updateProtocol.equals("SMB")) {
                share.setSmbNetworkACLList(aclList);
                auditConfigHelper.saveCIFSProperties(share);
            } else if (updateProtocol.equals("NFS")) {
                share.setNfsNetworkACLList(aclList);
                auditConfigHelper.saveNFSProperties(share);
            }
        }
    }

    /**
     * Thin wrapper; the boolean selects addition, and the remove wrapper below passes false.
     */
    @Override
    public void addNetworkACLForAuditDataset(String protocol, IPublicAPI_V2_1.NetworkACL_V2_1 networkACL) {
        updateNetworkACLsOfAuditDatasets(networkACL, true, protocol);
    }

    @Override
    public void removeNetworkACLForAuditDataset(String protocol, IPublicAPI_V2_1.NetworkACL_V2_1 networkACL) {
        updateNetworkACLsOfAuditDatasets(networkACL, false, protocol);
    }

    /**
     * Replaces the whole network ACL list for one protocol. Every entry is validated as an
     * addition before any write, so NFS root access and non-"ro" modes are rejected up front. The
     * protocol-enabled check runs per dataset inside the save loop, so a later dataset without the
     * protocol fails after earlier ones are saved. An empty array writes an empty list; duplicates
     * in the input are kept.
     */
    @Override
    public void setNetworkACLForAuditDataset(String protocol, IPublicAPI_V2_1.NetworkACL_V2_1[] networkACLs) {
        auditConfigHelper.checkSmbSupport();

        List<AuditDataset> auditDatasets = getAuditDatasets(true);
        ArrayList<NetworkACL> netAcls = new ArrayList<NetworkACL>();

        for (IPublicAPI_V2_1.NetworkACL_V2_1 v2_acl : networkACLs) {

            checkAuditNetworkAcl(v2_acl, protocol, true);

            NetworkACL newACLObj = convertV2ToInternalNetworkAcl(v2_acl, protocol);
            netAcls.add(newACLObj);
        }

        for (AuditDataset auditDataset : auditDatasets) {

            checkAuditNetworkAclProtocol(auditDataset, protocol);

            // The two tests are independent; a protocol other than NFS or SMB passes the checks
            // and saves nothing.
            if ("NFS".contentEquals(protocol)) {
                auditDataset.setNfsNetworkACLList(netAcls);
                auditConfigHelper.saveNFSProperties(auditDataset);
            }
            if ("SMB".contentEquals(protocol)) {
                auditDataset.setSmbNetworkACLList(netAcls);
                auditConfigHelper.saveCIFSProperties(auditDataset);
            }
        }
    }

    /**
     * Throws OPERATION_NOT_ALLOWED with a user-facing detail when the named protocol's sharing is
     * off on the dataset; other protocol names always pass.
     */
    private void checkAuditNetworkAclProtocol(AuditDataset auditDataset, String protocol) {
        if (("NFS".contentEquals(protocol) && !auditDataset.isNFSEnabled())
                || ("SMB".contentEquals(protocol) && !auditDataset.isSMBEnabled())) {
            throw new ZebiException(String.format("%s sharing is not enabled for the audit dataset(s).", protocol),
                    ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED,
                    String.format("%s sharing is not enabled on the specified dataset. Please enable %s sharing on the audit log dataset(s) and then try the operation again.",
                            protocol, protocol));
        }
    }

    /**
     * Root access is rejected only on NFS additions; otherwise the mode must be exactly "ro", so
     * removing with mode "rw" fails with INVALID_ARGUMENT. When the root test throws, the mode is
     * not examined.
     */
    private void checkAuditNetworkAcl(IPublicAPI_V2_1.NetworkACL_V2_1 v2_networkACL, String protocol, boolean isAddition) {
        if (protocol.equals("NFS") && v2_networkACL.rootAccessForNFS && isAddition) {
            throw new ZebiException("Root access can not be enabled for NFS audit share network ACLs. Please set rootAccessForNFS to false for NFS audit shares.",
                    ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
        } else if (!"ro".equals(v2_networkACL.accessMode)) {
            throw new ZebiException("NAS audit log shares require read-only network ACL access mode.",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT,
                    "NAS Audit log shares require a read-only network ACL access mode: 'ro'. Please set and try again.");
        }
    }

    /**
     * Classifies a path by its number of "/" parts: one part is "Pool", two parts with the second
     * "Local" or "Replica" is "Container", and more is a dataset whose type is read from the
     * project service. A missing object appends ":NotExist"; e.g. "p1/Local/ds1" with no such
     * dataset gives "Dataset:NotExist", while "p1/Other" stays "Unknown" with no existence check.
     */
    @Override
    public String getPathType(String storageFileSystemPath, String snapshotName) {
        if (StringUtil.isWhite(storageFileSystemPath)) {
            throw new ZebiException("Invalid storage array filesystem path", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        String[] tokens = storageFileSystemPath.split("/");
        // split never returns null, but a path made only of slashes, such as "//", splits to an
        // empty array and is rejected here.
        if (null == tokens || tokens.length <= 0) {
            throw new ZebiException("Invalid storage array filesystem path (no elements)", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        String pathType = "Unknown";
        boolean doesNotExist = false;
        try {
            if (1 == tokens.length) {
                pathType = "Pool";
                doesNotExist = !this.projectService.dataSetPathExists(storageFileSystemPath);
            } else if (2 == tokens.length) {
                if (tokens[1].equals("Local") || tokens[1].equals("Replica")) {
                    pathType = "Container";
                    doesNotExist = !this.projectService.dataSetPathExists(storageFileSystemPath);
                }
            } else if (2 < tokens.length) {
                pathType = "Dataset";
                // A non-blank snapshot name is joined with "@", so "p1/Local/ds1" and "snap1"
                // query "p1/Local/ds1@snap1".
                if (!StringUtil.isWhite(snapshotName)) {
                    storageFileSystemPath = storageFileSystemPath + "@" + snapshotName;
                }
                String objType = "";
                try {
                    // Lookup failures are swallowed and leave objType empty, which the next test
                    // treats like a blank type: the dataset is reported as not existing.
                    objType = this.projectService.getDatasetType(storageFileSystemPath);
                } catch (Exception ignore) {
                }
                if (StringUtil.isWhite(objType)) {
                    doesNotExist = true;
                } else {
                    // A non-blank type replaces "Dataset", so the result is the reported type with
                    // no ":NotExist" suffix.
                    pathType = objType;
                }
            }

            if(doesNotExist) {
                pathType += ":NotExist";
            }

        } catch (Exception ex) {
            // Failures from the pool or container existence checks are logged with the type found
            // so far and rethrown with the original as cause.
            logger.error("Failed to determine the specific path type[{}] for [{}]", pathType, storageFileSystemPath, ex);
            throw new ZebiException(String.format("Failed to determine the path type for: %s", storageFileSystemPath), ex);
        }

        return pathType;
    }



    /**
     * Applies threshold properties to the audit datasets of one pool. After the enabled and pool
     * checks, each dataset on that pool gets the inherited getV24KVMap output applied through
     * setDatasetPropertiesFromMap and is saved via auditConfigService; the map is rebuilt for each
     * dataset from the same input. Datasets saved before a failing one keep their changes. The
     * return value is the success status code.
     */
    @Override
    public int modifyAuditShareProperties(String poolName, IPublicAPI_V2_4.Share_V2_4 datasetProperties) {

        if (!isAuditEnabled()) {
            throw new ZebiException("Audit service is not enabled. Please enable audit.");
        }

        List<Pool> pools = poolService.getLightPoolListHA(false);
        if(StringUtil.isEmpty(poolName) || !pools.stream().anyMatch(pool -> pool.getPoolName().equals(poolName))) {
            throw new ZebiException("Either pool '" + poolName + "' does not exist or is not reachable", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        //all audit datasets of the pool are updated; if one update fails the API fails
        for(Share auditShare : getAuditDatasets(true)) {
            if(poolName.equals(auditShare.getPoolName())) {
                Map<String, Object> propMap = getV24KVMap(IPublicAPI_V2_4.Share_V2_4.class, datasetProperties);
                setDatasetPropertiesFromMap(auditShare, propMap);

                auditConfigService.modifyAuditShareProperties(auditShare);
            }
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Only the space-usage thresholds are taken from the map. Warning and critical are applied
     * only as a pair, which also marks the threshold as configured; a lone one is ignored. An
     * override flag, if present, is applied afterwards and wins: thresholds 70 and 85 with
     * override false store 70 and 85 but leave configured false, so getAuditConfig reports the
     * inherited values. Values must be Integer and Boolean for the casts.
     */
    private void setDatasetPropertiesFromMap(SubProject subProject,
                                             Map<String, Object> propMap) {

        SpaceUsageThreshold spaceThreshold = subProject.getSpaceUsageThreshold();
        if(null != propMap.get("spaceUsageWarningThreshold") && null != propMap.get("spaceUsageCriticalThreshold")) {
            spaceThreshold.setConfigured(true);
            spaceThreshold.setConfiguredWarningThreshold((Integer) propMap.get("spaceUsageWarningThreshold"));
            spaceThreshold.setConfiguredCriticalThreshold((Integer) propMap.get("spaceUsageCriticalThreshold"));
        }

        if(null != propMap.get("overrideSpaceUsageThreshold")) {
            spaceThreshold.setConfigured((Boolean)propMap.get("overrideSpaceUsageThreshold"));
        }


    }

    /**
     * Applies threshold properties to the audit datasets of every pool. Unlike the per-pool
     * variant, it checks SMB support first and saves through auditConfigHelper. Datasets are
     * reloaded once per pool and only those on that pool are changed, so datasets on pools missing
     * from the pool list are skipped.
     */
    @Override
    public int modifyAuditShareProperties(IPublicAPI_V2_4.Share_V2_4 datasetProperties) {
        auditConfigHelper.checkSmbSupport();

        if (!isAuditEnabled()) {
            throw new ZebiException("Audit service is not enabled. Please enable audit.");
        }
        List<Pool> pools = poolService.getLightPoolListHA(false);

        if(StringUtil.isListEmpty(pools)) {
            throw new ZebiException("Failed to find audit enabled pools to modify. Please enable audit, create or online" +
                    " pools then retry.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        //all audit datasets are updated; if one update fails the API fails
        for(Pool pool : pools) {
            for(Share auditShare : getAuditDatasets(true)) {
                if(pool.getPoolName().equals(auditShare.getPoolName())) {
                    Map<String, Object> propMap = getV24KVMap(IPublicAPI_V2_4.Share_V2_4.class, datasetProperties);
                    setDatasetPropertiesFromMap(auditShare, propMap);

                    auditConfigHelper.modifyAuditShareProperties(auditShare);
                }
            }
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Starts the user audit log update and returns its job id; a null event or a blank job id is
     * an error.
     */
    @Override
    public String bringUserAuditLogsUpToDate() {

        SystemEventLogIF startEvent = auditConfigService.updateUserAuditLogs();
        if (null == startEvent || StringUtil.isWhite(startEvent.getJobId())) {
            throw new ZebiException("Failed to start log update with job id");
        }
        return startEvent.getJobId();
    }

    /**
     * Loads an event by id and converts it with the inherited convertEventToNotificationV26. Every
     * failure, including a missing event, is caught, logged at error level with the id and
     * rethrown as a new exception naming the id, with the original as cause.
     */
    @Override
    public Notification_V2_6 getNotificationById(String eventId) {
        try {
            SystemEventLogIF event = systemLogDisplayService.getEvent(eventId);
            if (null == event) {
                throw new ZebiException("Failed to start update with job id");
            }

            return convertEventToNotificationV26(event);
        } catch (Exception ex) {
            logger.error("Error fetching event id: {}", eventId, ex);
            throw new ZebiException(String.format("Failed to retrive notification by id: %s", eventId), ex);
        }
    }
}
