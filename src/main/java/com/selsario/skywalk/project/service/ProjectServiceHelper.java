/*
 * Static helpers that turn project templates and per-purpose properties files into Project, Share
 * and Volume objects, read ZFS properties, ACL entries and sharing options back into those
 * objects, and check mount points before datasets are created or moved. A template reaches the
 * Project through populateUserDefinedProjectProperties and populateProjectPropertiesFromFile, and
 * populateUserDefinedShareLunPropertiesOfProject then expands it into counted share or LUN entries
 * whose names addIndexToSubProjectName can number. Reading goes the other way: a property map
 * fetched for the ids that initRequiredZFSProperties or initRequiredZFSPropertiesForVolume collect
 * is handed to the matching initialize method, and ACLs move between ace_t arrays and UserACL
 * lists through mirrored flag and mask tables. Shared state is one LibZFS handle, one Random
 * generator and the fixed mount point deny list.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventData;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventIF;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.project.aclMigrator.ACLMigratorService;
import com.selsario.skywalk.project.dao.ACLMigrationEntityDao;
import com.selsario.skywalk.project.dto.ACLMigrationEntity;
import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.skywalk.project.dto.ExchangeServer2007ProjectTemplate;
import com.selsario.skywalk.project.dto.GenericProjectTemplate;
import com.selsario.skywalk.project.dto.HyperVVDIProjectTemplate;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.InitiatorTargetGroupName;
import com.selsario.skywalk.project.dto.ItViewWizardData;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.ProjectTemplate;
import com.selsario.skywalk.project.dto.Purpose;
import com.selsario.skywalk.project.dto.SQLServerProjectTemplate;
import com.selsario.skywalk.project.dto.Size;
import com.selsario.skywalk.project.dto.SizeUnit;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.SubProjectWithCount;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.VMWareVDIProjectTemplate;
import com.selsario.skywalk.project.dto.VirtualServerProjectTemplate;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.activeDirectory.service.ADService;
import com.selsario.skywalk.service.cifsAutoHome.service.AutoHomeService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.share.dto.SubShare;
import com.selsario.solaris.lib.sys.ACL;
import com.selsario.solaris.lib.sys.ACLException;
import com.selsario.solaris.lib.sys.UserGroup;
import com.selsario.solaris.lib.sys.jna.ace_t;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static. The interface supplies constants such as
 * VOLUME_EXCHANGE_2007_SERVER_DATABASE and VOLUME_EXCHANGE_2010_2013_SERVER_LOG, which the LUN
 * builder uses unqualified.
 */
public class ProjectServiceHelper implements ProjectTemplateConstants {
    
    private static Logger logger = LoggerFactory.getLogger(ProjectServiceHelper.class);
    
    /*
     * Don't allow mount points to be created under these system folders
     */
    private static final String[] MOUNTPOINT_DENY_LIST = {
        "/boot/",
        "/dev/",
        "/devices/",
        "/etc/",
        "/home/",
        "/kernel/",
        "/lib/",
        "/lost+found/",
        "/media/",
        "/mnt/",
        "/net/",
        "/platform/",
        "/proc/",
        "/root/",
        "/sbin/",
        "/system/",
        "/tmp/",
        "/usr/",
        "/var/",
        "/zebi/",
        "/zebiadmin/",
        "/ZebiSystem/"
    };
    
    /**
     * Handle used by getObjectType(String) to open datasets by name. validateMountpointUsingParent
     * takes a LibZFS parameter with the same name, which shadows this field inside that method.
     */
    private static final LibZFS libzfs = new LibZFS();
    /**
     * Shared by every caller of getRandomValue, which draws from 0 up to RANDOM_GENERATOR_LIMIT
     * minus one, so from 0 to 9999 inclusive.
     */
    private static Random RANDOM_GENERATOR = new Random();
    private static int RANDOM_GENERATOR_LIMIT = 10000;
    /**
     * Compared with the security option that ACLParseHelper extracts from a sharenfs option
     * string; an exact match turns on Kerberos status for the share or the project being loaded.
     */
    private static final String SECURITY_KERBEROS = "krb5";
    
    /**
     * The parameter order is the reverse of SizeUtil.convertUnitToGB, which takes the value first;
     * callers here pass the unit first, as the exchange log sizing does with the database LUN's
     * unit and a tenth of its size.
     */
    public static double convertUnitToGb(String unit, double value) {
        return SizeUtil.convertUnitToGB(value, unit);
    }
    
    /**
     * Result pair of the size calculators: lunSize holds the number and lunMatric the binary unit
     * name it is expressed in, such as "GiB" or "TiB". Callers copy both straight into a volume's
     * size and unit or a share's quota and metric.
     */
    public static class LunSize{
        public double lunSize;
        public String lunMatric;
    }
    
    public static final String DEFAULT_PURPOSE = "custom";
    
    /**
     * Comma-separated list naming all four protocols, used as the fallback when nothing narrower
     * is given.
     */
    public static final String DEFAULT_PROTOCOL = "NFS,SMB,FC,iSCSI";
    
    /**
     * Passed as the property key argument to
     * InitiatorTargetViewHelper.appendViewInformationToZFSProperty when appendViewInfoToProject
     * records iSCSI views on the project dataset; DEFAULT_FC_VIEWS plays the same part for FC
     * views.
     */
    public static final String DEFAULT_ISCSI_VIEWS = "com.selsario.zebi:default_iscsiviews:";
    
    public static final String DEFAULT_FC_VIEWS = "com.selsario.zebi:default_fcviews:";
    
    /**
     * Byte counts for each unit, read once from SizeUnit when the class loads so they match that
     * enum's values.
     */
    public static final long KB = SizeUnit.KB.longValue();
    
    public static final long MB = SizeUnit.MB.longValue();
    
    public static final long GB = SizeUnit.GB.longValue();
    
    public static final long TB = SizeUnit.TB.longValue();
    
    public static final long PB = SizeUnit.PB.longValue();
    
    public static final long EB = SizeUnit.EB.longValue();
    
    /**
     * Treats the input as GiB and returns it unchanged unless it exceeds 99999, in which case it
     * is expressed in TiB and rounded up to the next quarter TiB. Example: 200 desktops of 50 GiB
     * give 10000, returned as 10000 GiB; 3000 desktops of 40 GiB give 120000, which becomes
     * 117.1875 TiB and is rounded up to 117.25 TiB.
     */
    public static LunSize calculateVDILunSize(double numLunSize){
        
        LunSize volSize = new LunSize();
        if(numLunSize > 99999){
                volSize.lunSize =  (numLunSize/1024.0); /*In TiB*/
                volSize.lunMatric = "TiB";
        
            // Rounds up to a multiple of 0.25 by adding the missing part of the quarter:
            // 146.484375 % 0.25 is 0.234375, and adding 0.015625 gives 146.5. Values already on a
            // quarter, such as 146.5, are left alone.
            if((volSize.lunSize % 0.25)!=0){
                volSize.lunSize = volSize.lunSize+(0.25-(volSize.lunSize%0.25));
            }
            
        }else{
            volSize.lunSize = numLunSize;
            volSize.lunMatric="GiB";
            
        } 
                
    return volSize;
    }
    
    /**
     * Rescales a size upward through KiB, MiB, GiB, TiB, PiB and EiB, dividing by 1024 per step,
     * until the number is no more than 1024 or EiB is reached. Each branch calls itself again only
     * while the quotient is still above 1024. Example: 2048 GiB becomes 2 TiB; 3145728 MiB becomes
     * 3072 GiB and then 3 TiB.
     */
    public static LunSize calculateVolumeSize(double numLunSize, String strVolumeSize){
        
        LunSize volSize = new LunSize();
        
                // Each branch needs at least 1024 to rescale, but recursion needs more than 1024,
                // so an exact multiple stops at 1024 of the next unit: 1048576 MiB becomes 1024
                // GiB, not 1 TiB.
                if((numLunSize >= 1024.0) && (("KiB".equals(strVolumeSize)))){
                    Double newLunSize =( numLunSize/1024.0);
                    String newVolume = "MiB"; 
                    if(newLunSize > 1024.0){
                         volSize = calculateVolumeSize(newLunSize, newVolume);
                    }else{
                        volSize.lunSize = newLunSize;
                        volSize.lunMatric = newVolume;
                    }
                }else if((numLunSize >= 1024.0)&&(("MiB".equals(strVolumeSize)))){
                    Double newLunSize =(numLunSize/1024.0);
                    String newVolume = "GiB"; 
                    if(newLunSize > 1024.0){ 
                       volSize = calculateVolumeSize(newLunSize, newVolume);
                    }else{
                        volSize.lunSize = newLunSize;
                        volSize.lunMatric = newVolume;
                    }
                }else if((numLunSize >= 1024.0)&&(("GiB".equals(strVolumeSize)))){
                    Double newLunSize =(numLunSize/1024.0);
                    String newVolume = "TiB"; 
                    if(newLunSize > 1024.0){
                        volSize = calculateVolumeSize(newLunSize, newVolume);
                    }else{
                        volSize.lunSize = newLunSize;
                        volSize.lunMatric = newVolume;
                    }
                }else if((numLunSize >= 1024.0) && (("TiB".equals(strVolumeSize)))){
                    Double newLunSize =(numLunSize/1024.0);
                    String newVolume = "PiB"; 
                    
                    if(newLunSize > 1024.0){
                        volSize = calculateVolumeSize(newLunSize, newVolume);
                    }else{
                        volSize.lunSize = newLunSize;
                        volSize.lunMatric = newVolume;
                    }
                }else if((numLunSize >= 1024.0) && (("PiB".equals(strVolumeSize)))){
                    Double newLunSize =(numLunSize/1024.0);
                    String newVolume = "EiB"; 
                    volSize.lunSize = newLunSize;
                    volSize.lunMatric = newVolume;
                }else{
                    volSize.lunSize = numLunSize;
                    volSize.lunMatric = strVolumeSize;
                }
    
    return volSize;       
    }
    
    /**
     * Checks a protocol against the fixed list for a project purpose: both exchange purposes and
     * "sql_server" accept SMB, iSCSI and FC; "virtual_server" also accepts NFS; "vmware_vdi"
     * accepts iSCSI, FC and NFS; "hyperv_vdi" accepts SMB, iSCSI and FC. A listed purpose with an
     * unlisted protocol throws ZebiException; matches are case-sensitive, so "iscsi" is refused.
     */
    public static boolean isProtocolSupported(String protocol, String purpose) throws ZebiException{
        
        switch(purpose){
            case "exchange_2007_server":
            case "exchange_2010_server":
            case "sql_server":
                if(protocol.equals("SMB") || 
                        protocol.equals("iSCSI") ||
                        protocol.equals("FC")){
                    
                }else{
                    throw new ZebiException("Protocol: "+protocol+" is not supported for Project "+purpose);
                }
                break;
            case "virtual_server":
                if(protocol.equals("SMB") || 
                        protocol.equals("iSCSI") ||
                        protocol.equals("FC") || 
                        protocol.equals("NFS")){
                    
                }else{
                    throw new ZebiException("Protocol: "+protocol+" is not supported for Project "+purpose);
                }
                break;
            case "vmware_vdi":
                if(protocol.equals("iSCSI") || 
                        protocol.equals("FC") ||
                        protocol.equals("NFS")){
                    
                }else{
                    throw new ZebiException("Protocol: "+protocol+" is not supported for Project "+purpose);   
                }
                break;
            case "hyperv_vdi": 
                if(protocol.equals("SMB") || 
                        protocol.equals("iSCSI") ||
                        protocol.equals("FC")){
                    
                }else{
                    throw new ZebiException("Protocol: "+protocol+" is not supported for Project "+purpose);    
                }
                break;
            // Purposes without a rule, "custom" among them, return false without looking at the
            // protocol, whereas every listed purpose either throws or returns true.
            default:
                return false;
        }
        return true;
    }
    
    /**
     * Normalises the access mode of each network ACL and stamps the given protocol as its share
     * type. Modes are matched by prefix, so "Read-Write" followed by more text is kept as written;
     * any other mode is replaced with "Read-Only". An empty list changes nothing.
     */
    public static void populateNetworkACLsProperties(List<NetworkACL> aclList, String Protocol){
        
        for(NetworkACL acl : aclList){
            if(!acl.getAccessMode().startsWith("Read-Only")
                    && !acl.getAccessMode().startsWith("Read-Write")) {
                acl.setAccessMode("Read-Only");
            }
            acl.setShareType(Protocol);
        }
    }
    
    /**
     * Defaults that populateVolumePropertiesFromFile applies before reading the properties file,
     * so file entries for sync, write-back cache or readonly replace them.
     */
    public static void populateDefaultVolumeProperties(Volume volume){
        
        volume.setEdit(false);
        volume.setSync("standard");
        volume.setWriteBackCache("enable");
        volume.setReadonly("off");
    }
    
    /**
     * Gives a share with no ACL entries a single allow entry for everyone, inherited by both files
     * and directories, then resets readonly, the edit flag and the child list. The ACL list must
     * already exist, since its size is read and the new entry is added to it in place.
     */
    public static void populateDefaultShareProperties(Share share){
        if(share.getAclList().size()==0){
            UserACL usrAcl=new UserACL();
            usrAcl.setAclInheritanceFlag("Both");
            usrAcl.setAclType("Everyone");
            usrAcl.setAclMode("Allow");
            // The same mask value that initACLDatastructureForSettingOnShares puts in its fallback
            // entry, there with deny instead of allow.
            usrAcl.setAclVal(2032127);
            ArrayList<UserACL> aclList = share.getAclList();
            aclList.add(usrAcl);
            share.setAclList(aclList);
        }
        share.setReadonly("off");
        share.setEdit(false);
        // The children list is replaced on every call, so any children set before this point are
        // dropped.
        share.setChildren(new LinkedList<>());
        // The purpose must be non-null here. An "Autohome" share keeps whatever autohome setting
        // it already carries; every other purpose has it switched off.
        if (!share.getPurpose().equals("Autohome")) {
            share.setAutohomeEnabled("off");
        }
    }
    
    /**
     * Copies pool and project name from the project and takes the first intended protocol as the
     * volume's protocol, so the project's protocol list must be non-empty.
     */
    private static void populateCommonVolumeProperties(Volume volume, Project project){
        
        volume.setPoolName(project.getPoolName());
        volume.setProjectName(project.getProjectName());
        volume.setProtocol(project.getIntendedProtocolList().get(0));
    }
    
    public static void populateCommonShareProperties(Share share, Project project){
        
        share.setPoolName(project.getPoolName());
        share.setProjectName(project.getProjectName());
    }
    
    /**
     * Throws ZebiException when a purpose is not known to the properties file. Project purposes
     * are checked as keys of their own; share and volume purposes must appear in the
     * comma-separated "share_purposes" or "volume_purposes" entry, and a missing entry rejects
     * every purpose of that kind.
     */
    public static void validatePurpose(String purpose, Purpose.PurposeType purposeType, Properties prop) {
        
        switch(purposeType)
        {
            
            case PROJECT: 
                String projectPurpose;
                // Any value, even an empty one, is enough for a project purpose; only a missing
                // key fails.
                projectPurpose = prop.getProperty(purpose);
                if (projectPurpose == null) {
                    throw new ZebiException("Project purpose :"+purpose+" is unavailable in properties file.");
                }
                break;
            case SHARE:
                boolean shareFound = false;
                String sharePurposes = prop.getProperty("share_purposes");
                if(sharePurposes != null){
                    // Entries are trimmed and compared case-sensitively, so a list of "custom,
                    // custom_backup" accepts "custom_backup" but not "Custom_backup".
                    for(String sharePurpose : sharePurposes.split(",")){
                        if(purpose.equals(sharePurpose.trim())){
                            shareFound=true;
                            break;
                        }
                    }
                    if(!shareFound){
                        throw new ZebiException("Share purpose :"+purpose+" is invalid/unavailable in properties file.");
                    }
                }
                else
                {
                    throw new ZebiException("Share purpose :"+purpose+" is invalid/unavailable in properties file.");
                }
                break;
            case VOLUME:
                boolean volFound = false;
                String volPurposes = prop.getProperty("volume_purposes");
                if(volPurposes != null){
                    for(String volPurpose : volPurposes.split(",")){
                        if(purpose.equals(volPurpose.trim())){
                            volFound=true;
                            break;
                        }
                    }
                    if(!volFound){
                        throw new ZebiException("Volume purpose :"+purpose+" is invalid/unavailable in properties file.");
                    }
                }
                else
                {
                    throw new ZebiException("Volume purpose :"+purpose+" is invalid/unavailable in properties file.");
                }
                break;
        }
    }
    
    /**
     * Fills a view with new host and target groups that both carry the protocol. The default flag
     * on the target group is set only when defaultView is true; false leaves the group's own
     * initial value untouched.
     */
    static void createView(ITView view, String protocol, String initiatorGroupName, String targetGroupName, boolean defaultView) {
        
        HostGroup hostGp = new HostGroup();        
        hostGp.setIntendedProtocol(protocol);
        hostGp.setHostGroupName(initiatorGroupName);        
        view.setHostGroup(hostGp);
        TargetGroup targetGp = new TargetGroup();
        targetGp.setIntendedProtocol(protocol);
        targetGp.setTargetGroupName(targetGroupName);        
        if (defaultView) {
            targetGp.setDefaultGroup(defaultView);
        }
        view.setTargetGroup(targetGp);
    }
    
    /**
     * Builds a view from wizard data using the host group of the first initiator only, so the
     * initiator list must be non-empty, and the target group of the wizard's target.
     */
    public static ITView getITViewFromWizard(ItViewWizardData wizardData) {
        ITView itView = new ITView();
        List<BaseInitiator> initiators = wizardData.getInitiatorList();
        BaseInitiator initiator = initiators.get(0);
        itView.setHostGroup(initiator.getHostGroup());
        itView.setTargetGroup(wizardData.getTarget().getTargetGroup());
        return itView;
    }
    
    /**
     * Collects the initiator/target views a new project needs, one set per intended protocol.
     * Protocol names are trimmed before matching, and names other than "iSCSI" and "FC" add
     * nothing. Without wizard data, views come from the template's group name pairs and are also
     * written to the project dataset as they are built; with wizard data, one view is built from
     * it and returned without being written.
     */
    public static List<ITView> appendViewInfoToProject(Project project, ProjectTemplate projectTemplate){
        List<ITView> viewsList = new ArrayList();
        if (project.getIntendedProtocolList() != null) {
            for (String protocol : project.getIntendedProtocolList()) {
                switch(protocol.trim()){
                    case "iSCSI": 
                        if (project.getIscsiItvwd() == null) {
                            // The default target group name embeds the pool name, for example pool
                            // "tank" gives "default-tank-iscsi-target-group"; a template pair
                            // naming exactly this group produces a view flagged as default.
                            String defaultTGName = "default-" + project.getPoolName() + "-iscsi-target-group";
                            if(projectTemplate.getIscsiInitiatorTargetGroupNames() != null){
                                for(InitiatorTargetGroupName iscsiInTarGpName: projectTemplate.getIscsiInitiatorTargetGroupNames()){
                                    ITView iscsiView = new ITView();
                                    createView(iscsiView, "iSCSI", iscsiInTarGpName.getInitiatorGroupName(), iscsiInTarGpName.getTargetGroupName(), iscsiInTarGpName.getTargetGroupName().equals(defaultTGName));
                                    viewsList.add(iscsiView);
                                    // Each template-derived view is written to the project dataset
                                    // as soon as it is built, so a failure part way through leaves
                                    // the earlier views already recorded.
                                    InitiatorTargetViewHelper.appendViewInformationToZFSProperty(iscsiView, project.getZfsDataSetName(), DEFAULT_ISCSI_VIEWS);
                                }
                            }else{
                                ITView iscsiView = new ITView();
                                // Without template pairs, a single view joins the "All" initiator
                                // group to the pool's default iSCSI target group and is flagged as
                                // default.
                                createView(iscsiView, "iSCSI", "All", defaultTGName, true);
                                viewsList.add(iscsiView);
                                InitiatorTargetViewHelper.appendViewInformationToZFSProperty(iscsiView, project.getZfsDataSetName(), DEFAULT_ISCSI_VIEWS);
                            }
                        } 
                        else {
                            ItViewWizardData iscsiItvwd = project.getIscsiItvwd();
                            // The wizard data must carry both a target and an initiator list;
                            // otherwise this protocol contributes no view at all.
                            if(iscsiItvwd != null && iscsiItvwd.getTarget() != null && iscsiItvwd.getInitiatorList() != null){
                                ITView itView = getITViewFromWizard(iscsiItvwd);
                                viewsList.add(itView);
                            }
                        }
                        break;
                    case "FC":
                        // FC views are never flagged as default, and unlike iSCSI there is no
                        // fallback: a project asking for FC with neither wizard data nor template
                        // pairs throws ZebiException.
                        if (project.getFcItvwd() == null) {                            
                            if(projectTemplate.getFcInitiatorTargetGroupNames() != null){
                                for(InitiatorTargetGroupName fcInTarGpName: projectTemplate.getFcInitiatorTargetGroupNames()){
                                    ITView fcView = new ITView();
                                    createView(fcView, "FC", fcInTarGpName.getInitiatorGroupName(), fcInTarGpName.getTargetGroupName(), false);
                                    viewsList.add(fcView);
                                    InitiatorTargetViewHelper.appendViewInformationToZFSProperty(fcView, project.getZfsDataSetName(), DEFAULT_FC_VIEWS);
                                }
                            }else{
                                throw new ZebiException("Initator and target group names are not available.");
                            }
                        } 
                        else {
                            ItViewWizardData fcItvwd = project.getFcItvwd();
                            if(fcItvwd != null && fcItvwd.getTarget() != null && fcItvwd.getInitiatorList() != null){
                                ITView itView = getITViewFromWizard(fcItvwd);
                                viewsList.add(itView);
                            }
                        }
                        break;
                    
                }
            }   
        }
        return viewsList;
    }
    
    /**
     * Copies the template's user choices onto the project after checking that name, pool and
     * purpose are non-empty, in that order; the first empty one throws and leaves the project
     * partly filled. Snapshot settings and NPIV status are copied for every purpose; dedup,
     * compression and the optional quota and reservation only for "custom".
     */
    public static void populateUserDefinedProjectProperties(Project project, ProjectTemplate projectTemplate){
        
        String templateString = null;
                
        // Each check assigns the template value to templateString inside the condition, so the
        // setter that follows stores exactly the value just tested.
        if(StringUtil.isEmpty(templateString=projectTemplate.getProjectName())){
                    throw new ZebiException("Project name is null/empty.");
                }
        project.setProjectName(templateString);
                
        if(StringUtil.isEmpty(templateString=projectTemplate.getPoolName())){
                    throw new ZebiException("Pool name is null/empty.");
                }
        project.setPoolName(templateString);
                
        if(StringUtil.isEmpty(templateString=projectTemplate.projectPurpose()))
                {
                    throw new ZebiException("Project purpose is null/empty.");
                }
        project.setPurpose(templateString);
        // The mount point is always rebuilt from the trimmed project name, so a name of " sales "
        // gives "/export/sales" and any mount point set earlier is replaced.
        project.setMountPoint("/export/"+project.getProjectName().trim());
        // The snapshot template group name must be non-null, because toString is called on it.
        project.setSnapshotTemplateGroupName(projectTemplate.getSnapshotTemplateGroupName().toString());
        project.setSnapshotScheduleList(projectTemplate.getSnapshotScheduleList());
        // A "custom" purpose requires the template to be a GenericProjectTemplate, or the cast
        // throws ClassCastException. Quota and reservation are copied only when enabled in the
        // template; otherwise the project's own quota and reservation fields stay as they were.
        if(projectTemplate.projectPurpose().equals("custom")){
            GenericProjectTemplate gpt = (GenericProjectTemplate) projectTemplate;
            project.setDedup(gpt.getDedup().toString());
            project.setCompressionClass(gpt.getCompressionClass());
            project.setCompression(gpt.getCompression().toString());

            if(gpt.isProjectQuotaEnabled()){
                project.setQuota(gpt.getProjectQuota());
                project.setQuotaMetric(gpt.getProjectQuotaUnit());
                project.setQuotaEnabled(true);
            }
            if(gpt.isProjectReservationEnabled()){
                project.setReservation(gpt.getProjectReservation());
                project.setReservationMetric(gpt.getProjectReservationUnit());
                project.setReservationEnabled(true);
            }
        }
        project.setNpivStatus(projectTemplate.getNpivStatus());
    }
    
    
   
    /**
     * Expands the template into SubProjectWithCount entries, each a share or volume to create plus
     * how many copies of it. Only the first intended protocol decides between shares and LUNs, and
     * the template's runtime class must match the project purpose or the cast throws. Nothing is
     * created on disk here; the caller receives the entries through subProjectsList.
     */
    public static void populateUserDefinedShareLunPropertiesOfProject(List<SubProjectWithCount> subProjectsList, ProjectTemplate projectTemplate, Project project){
        String projectPurpose = project.getPurpose();
        // The purpose must be non-null, as a switch on a null String throws;
        // populateUserDefinedProjectProperties sets it from the template.
        switch(projectPurpose){
            case "exchange_2007_server":
            case "exchange_2010_server":
                // Both exchange purposes share one template class and one layout; only the volume
                // purpose constants differ between them.
                ExchangeServer2007ProjectTemplate espt = (ExchangeServer2007ProjectTemplate)projectTemplate;
                
                Volume dbVolume = new Volume();
                Volume logVolume = new Volume();
                LunSize logLunSizeTemp = null;
                
                populateCommonVolumeProperties(dbVolume, project);
                dbVolume.setName(espt.getLunName()+"DBLUN");
                dbVolume.setPurpose(projectPurpose.equals("exchange_2007_server")
                        ? VOLUME_EXCHANGE_2007_SERVER_DATABASE
                        : VOLUME_EXCHANGE_2010_2013_SERVER_DATABASE);
                // Only GiB and TiB are accepted for the database LUN. The copy below reuses the
                // same unit, so it needs no separate check.
                if(espt.getLunSizeUnit().equals("GiB") || espt.getLunSizeUnit().equals("TiB")){
                    dbVolume.setVolSizeUnit(espt.getLunSizeUnit());
                } else {
                    throw new ZebiException("Volume size unit "+espt.getLunSizeUnit()+" is not supported for this Project purpose");
                }
                dbVolume.setVolSize(espt.getLunSize());
                // The database, copy and log entries all take the number of exchange servers as
                // their count, so each server gets one of each.
                subProjectsList.add(new SubProjectWithCount(dbVolume,espt.getNoOfExchangeServers()));
                
                // The optional passive copy mirrors the database LUN in size, unit and purpose,
                // with the name suffix "DBCopyLUN".
                if(espt.isEnablePassiveDBLunCopy()){
                Volume dbCopyVolume = new Volume();
                populateCommonVolumeProperties(dbCopyVolume, project);
                dbCopyVolume.setName(espt.getLunName()+"DBCopyLUN");
                dbCopyVolume.setPurpose(projectPurpose.equals("exchange_2007_server")
                        ? VOLUME_EXCHANGE_2007_SERVER_DATABASE
                        : VOLUME_EXCHANGE_2010_2013_SERVER_DATABASE);
                dbCopyVolume.setVolSizeUnit(espt.getLunSizeUnit());
                dbCopyVolume.setVolSize(espt.getLunSize());
                subProjectsList.add(new SubProjectWithCount(dbCopyVolume,espt.getNoOfExchangeServers()));
                }
                populateCommonVolumeProperties(logVolume, project);
                logVolume.setName(espt.getLunName()+"LogLUN");
                logVolume.setPurpose(projectPurpose.equals("exchange_2007_server")
                        ? VOLUME_EXCHANGE_2007_SERVER_LOG
                        : VOLUME_EXCHANGE_2010_2013_SERVER_LOG);
                // The log LUN is a tenth of the database LUN, converted to GB through SizeUtil,
                // rounded up to a whole number and then rescaled by calculateVolumeSize, so a
                // result of 2048 comes out as 2 TiB.
                double logLunSize = convertUnitToGb(dbVolume.getVolSizeUnit(), dbVolume.getVolSize()*0.1);
                // Rounds up by adding the missing fraction: 50.5 % 1 is 0.5, and 50.5 + 0.5 gives
                // 51. Whole numbers pass unchanged.
                if((logLunSize % 1) != 0){
                    logLunSize = logLunSize + (1 - (logLunSize % 1));
                }
                logLunSizeTemp = calculateVolumeSize(logLunSize, "GiB");
                logVolume.setVolSize(logLunSizeTemp.lunSize);
                logVolume.setVolSizeUnit(logLunSizeTemp.lunMatric);
                subProjectsList.add(new SubProjectWithCount(logVolume,espt.getNoOfExchangeServers()));
                break;
            case "sql_server":
                SQLServerProjectTemplate sopt = (SQLServerProjectTemplate)projectTemplate;
                // With SMB first in the protocol list the SQL layout is one share entry; with any
                // other first protocol it is five LUN entries plus an optional large object LUN.
                if(project.getIntendedProtocolList().get(0).equals("SMB")){
                    Share sqlShare = new Share();
                    populateCommonShareProperties(sqlShare, project);
                    sqlShare.setPurpose("sql_server_smb");
                    sqlShare.setName(sopt.getShareName());
                    // The template's mount point is used only when it is absolute, and then the
                    // override flag is set; otherwise the share mounts below the project, for
                    // example "/export/sales" and share name "db " give "/export/sales/db".
                    if((sopt.getMountPoint() != null) && (sopt.getMountPoint().startsWith("/"))) {
                        sqlShare.setMountPoint(sopt.getMountPoint());
                        sqlShare.setOverrideMountPoint(true);
                    } else {
                        sqlShare.setMountPoint(project.getMountPoint()+"/"+sopt.getShareName().trim());
                    }
                    if(sopt.isShareQuotaEnabled()){
                        sqlShare.setQuota(sopt.getShareQuota());
                        sqlShare.setQuotaMetric(sopt.getShareQuotaUnit());
                        sqlShare.setQuotaEnabled(true);
                    }
                    if(sopt.isShareReservationEnabled()){
                        sqlShare.setReservation(sopt.getShareReservation());
                        sqlShare.setReservationMetric(sopt.getShareReservationUnit());
                        sqlShare.setReservationEnabled(true);
                    }
                    // Sharing is switched on for both the share and the project only when the
                    // template says exactly "on"; any other value leaves both as they were.
                    if(sopt.getNfsOrSmbSharing().equals("on")){
                        sqlShare.setSharesmb("on");
                        project.setSharesmb("on");
                    }
                    subProjectsList.add(new SubProjectWithCount(sqlShare,sopt.getShareCount()));
                }
                else{
                // Each of the five volumes takes its own name, size, unit and count from the
                // template; counts are independent, so the LUN types may differ in number.
                Volume dbVol = new Volume();
                Volume backupVol = new Volume();
                Volume logVol = new Volume();
                Volume tempDBVol = new Volume();
                Volume tempDBLogVol = new Volume();
                
             populateCommonVolumeProperties(dbVol, project);
                dbVol.setName(sopt.getDatabaseLunName());
                dbVol.setVolSizeUnit(sopt.getDatabaseLunSizeUnit());
                dbVol.setVolSize(sopt.getDatabaseLunSize());
                dbVol.setPurpose("sql_server_database");
                subProjectsList.add(new SubProjectWithCount(dbVol, sopt.getDatabaseLunCount()));
                
                populateCommonVolumeProperties(backupVol, project);
                backupVol.setName(sopt.getBackupLunName());
                backupVol.setVolSizeUnit(sopt.getBackupLunSizeUnit());
                backupVol.setVolSize(sopt.getBackupLunSize());
                backupVol.setPurpose("sql_server_backup");
                subProjectsList.add(new SubProjectWithCount(backupVol, sopt.getBackupLunCount()));
                
                populateCommonVolumeProperties(logVol, project);
                logVol.setName(sopt.getLogLunName());
                logVol.setVolSizeUnit(sopt.getLogLunSizeUnit());
                logVol.setVolSize(sopt.getLogLunSize());
                logVol.setPurpose("sql_server_log");
                subProjectsList.add(new SubProjectWithCount(logVol, sopt.getLogLunCount()));
                
                populateCommonVolumeProperties(tempDBVol, project);
                tempDBVol.setName(sopt.getTempDBLunName());
                tempDBVol.setVolSizeUnit(sopt.getTempDBLunSizeUnit());
                tempDBVol.setVolSize(sopt.getTempDBLunSize());
                tempDBVol.setPurpose("sql_server_temp_db");
                subProjectsList.add(new SubProjectWithCount(tempDBVol, sopt.getTempDBLunCount()));
                
                populateCommonVolumeProperties(tempDBLogVol, project);
                tempDBLogVol.setName(sopt.getTempDBLogLunName());
                tempDBLogVol.setVolSizeUnit(sopt.getTempDBLogLunSizeUnit());
                tempDBLogVol.setVolSize(sopt.getTempDBLogLunSize());
                tempDBLogVol.setPurpose("sql_server_temp_db_log");
                subProjectsList.add(new SubProjectWithCount(tempDBLogVol, sopt.getTempDBLogLunCount()));
                
                // The large object LUN is added only for a positive count; zero or a negative
                // count adds nothing.
                if(sopt.getLargeObjLunCount() > 0){
                Volume largeObjVol = new Volume();
                populateCommonVolumeProperties(largeObjVol, project);
                largeObjVol.setName(sopt.getLargeObjLunName());
                largeObjVol.setVolSizeUnit(sopt.getLargeObjLunSizeUnit());
                largeObjVol.setVolSize(sopt.getLargeObjLunSize());
                largeObjVol.setPurpose("sql_server_large_object");
                subProjectsList.add(new SubProjectWithCount(largeObjVol, sopt.getLargeObjLunCount()));
                }
                }
                break;
            
                
            case "virtual_server":
                VirtualServerProjectTemplate vspt = (VirtualServerProjectTemplate)projectTemplate;
                // NFS or SMB first gives one share entry, purpose "virtual_server" or
                // "virtual_server_smb"; any other first protocol gives one LUN entry counted by
                // the template's LUN count.
                if(project.getIntendedProtocolList().get(0).equals("NFS") || project.getIntendedProtocolList().get(0).equals("SMB")){
                    Share vrtlShare = new Share();
                    populateCommonShareProperties(vrtlShare, project);
                    if(project.getIntendedProtocolList().get(0).equals("NFS")){
                        vrtlShare.setPurpose("virtual_server");
                    }else{
                        vrtlShare.setPurpose("virtual_server_smb");
                    }
                    vrtlShare.setName(vspt.getShareName());
                    if((vspt.getMountPoint() != null) && (vspt.getMountPoint().startsWith("/"))) {
                        vrtlShare.setMountPoint(vspt.getMountPoint());
                        vrtlShare.setOverrideMountPoint(true);
                    } else {
                        vrtlShare.setMountPoint(project.getMountPoint()+"/"+vspt.getShareName().trim());
                    }
                    if(vspt.isShareQuotaEnabled()){
                        vrtlShare.setQuota(vspt.getShareQuota());
                        vrtlShare.setQuotaMetric(vspt.getShareQuotaUnit());
                        vrtlShare.setQuotaEnabled(true);
                    }
                    if(vspt.isShareReservationEnabled()){
                        vrtlShare.setReservation(vspt.getShareReservation());
                        vrtlShare.setReservationMetric(vspt.getShareReservationUnit());
                        vrtlShare.setReservationEnabled(true);
                    }
                    // Only the protocol that decided the share type is switched on, NFS or SMB, on
                    // both share and project.
                    if(vspt.getNfsOrSmbSharing().equals("on")){
                        if(project.getIntendedProtocolList().get(0).equals("NFS")){
                            vrtlShare.setSharenfs("on");
                            project.setSharenfs("on");
                        }else{
                            vrtlShare.setSharesmb("on");
                            project.setSharesmb("on");
                        }
                    }
                    subProjectsList.add(new SubProjectWithCount(vrtlShare,vspt.getShareCount()));
                } else {
                Volume vrtlVolume = new Volume();
                
                populateCommonVolumeProperties(vrtlVolume, project);
                vrtlVolume.setName(vspt.getLunName());
                vrtlVolume.setVolSizeUnit(vspt.getLunSizeUnit());
                vrtlVolume.setVolSize(vspt.getLunSize());
                vrtlVolume.setPurpose("virtual_server");
                subProjectsList.add(new SubProjectWithCount(vrtlVolume, vspt.getLunCount()));
                }
                break;
            case "vmware_vdi":
                VMWareVDIProjectTemplate vvpt = (VMWareVDIProjectTemplate)projectTemplate;
                // With NFS first the whole desktop pool goes into one share whose quota is total
                // desktops times average size, passed through calculateVDILunSize; for example 200
                // desktops of 50 GiB give a 10000 GiB quota. The share count is always 1.
                if(project.getIntendedProtocolList().get(0).equals("NFS")){
                    Share vmwrShare = new Share();
                    populateCommonShareProperties(vmwrShare, project);
                    vmwrShare.setPurpose("vmware_vdi");
                    vmwrShare.setName(vvpt.getShareName());
                    vmwrShare.setMountPoint(project.getMountPoint()+"/"+vvpt.getShareName().trim());
                    LunSize shareSize = calculateVDILunSize(vvpt.getAvgSizeOfDesktop()*vvpt.getTotalNumOfDesktops());
                    vmwrShare.setQuota(shareSize.lunSize);
                    vmwrShare.setQuotaMetric(shareSize.lunMatric);
                    vmwrShare.setQuotaEnabled(true);
                    if(vvpt.getNfsOrSmbSharing().equals("on")){
                        vmwrShare.setSharenfs("on");
                        project.setSharenfs("on");
                    }
                    subProjectsList.add(new SubProjectWithCount(vmwrShare,1));
                } else {
                Volume vmwrVolume = new Volume();
                // Persistent desktops are packed 40 per LUN and non-persistent ones 100 per LUN.
                int desktopPerLunPersistent = 40;
                int desktopPerLunNonPersistent = 100;
                double nsDesktopSize = vvpt.getAvgSizeOfDesktop();
                int nsDesktopsCount = vvpt.getTotalNumOfDesktops();
                int numLunCount;
                LunSize lunSizeTemp = null;
                double numLunSize; 
                if(vvpt.isPersistent()==true){
                    // The division is between ints, so it truncates before Math.ceil sees it: 100
                    // desktops give 100/40 = 2, and ceil leaves 2. The remaining desktops are
                    // handled by the extra LUN added below.
                    numLunCount = (int)Math.ceil(nsDesktopsCount/desktopPerLunPersistent);
                    // With fewer desktops than one LUN holds, the LUN is sized for just those
                    // desktops and the count from above is 0; 30 persistent desktops of 50 GiB
                    // give count 0 and size 1500.
                    if(nsDesktopsCount < desktopPerLunPersistent)
                        numLunSize = nsDesktopSize*nsDesktopsCount;
                    else
                        numLunSize = nsDesktopSize*desktopPerLunPersistent;
                }
                else{
                    numLunCount = (int)Math.ceil(nsDesktopsCount/desktopPerLunNonPersistent);
                    if(nsDesktopsCount < desktopPerLunNonPersistent)
                        numLunSize = nsDesktopSize*nsDesktopsCount;
                    else
                        numLunSize = nsDesktopSize*desktopPerLunNonPersistent; 
                }
                    // One size is worked out for all full LUNs, in GiB or, above 99999, in
                    // quarter-TiB steps.
                    lunSizeTemp = calculateVDILunSize(numLunSize);
                    
                populateCommonVolumeProperties(vmwrVolume, project);
                vmwrVolume.setName(vvpt.getLunName());
                vmwrVolume.setPurpose("vmware_vdi");
                vmwrVolume.setVolSize(lunSizeTemp.lunSize);
                vmwrVolume.setVolSizeUnit(lunSizeTemp.lunMatric);
                subProjectsList.add(new SubProjectWithCount(vmwrVolume, numLunCount));
                // Remaining desktops that do not fill a whole LUN get one extra LUN
                int lastLunCount = nsDesktopsCount%(vvpt.isPersistent()==true?desktopPerLunPersistent:desktopPerLunNonPersistent);
                // Traces: 100 persistent desktops of 50 GiB give two 2000 GiB LUNs plus one 1000
                // GiB LUN for the remaining 20; 30 persistent desktops give the first entry with
                // count 0 and one 1500 GiB LUN here. When the per-LUN size is 1 or less no extra
                // LUN is added, and an exact multiple, such as 80 persistent desktops, leaves no
                // remainder.
                if(numLunSize > 1 && lastLunCount > 0){
                Volume lastVmwrVolume = new Volume();
                double lastLunSz = (nsDesktopsCount%(vvpt.isPersistent()==true?desktopPerLunPersistent:desktopPerLunNonPersistent))*nsDesktopSize;
                LunSize lastLunSize = null;
                lastLunSize = calculateVDILunSize(lastLunSz); 
                populateCommonVolumeProperties(lastVmwrVolume, project);
                lastVmwrVolume.setName(vvpt.getLunName());
                lastVmwrVolume.setPurpose("vmware_vdi");
                lastVmwrVolume.setVolSize(lastLunSize.lunSize);
                lastVmwrVolume.setVolSizeUnit(lastLunSize.lunMatric);
                subProjectsList.add(new SubProjectWithCount(lastVmwrVolume, 1));
                }
                }
                
                break;
            case "hyperv_vdi":
                HyperVVDIProjectTemplate hvpt = (HyperVVDIProjectTemplate)projectTemplate;
                // Same layout as "vmware_vdi" except that SMB, not NFS, selects the single share,
                // the purpose is "hyperv_vdi", and sharing is turned on over SMB.
                if(project.getIntendedProtocolList().get(0).equals("SMB")){
                    Share hyperShare = new Share();
                    populateCommonShareProperties(hyperShare, project);
                    hyperShare.setPurpose("hyperv_vdi");
                    hyperShare.setName(hvpt.getShareName());
                    hyperShare.setMountPoint(project.getMountPoint()+"/"+hvpt.getShareName().trim());
                    LunSize shareSize = calculateVDILunSize(hvpt.getAvgSizeOfDesktop()*hvpt.getTotalNumOfDesktops());
                    hyperShare.setQuota(shareSize.lunSize);
                    hyperShare.setQuotaMetric(shareSize.lunMatric);
                    hyperShare.setQuotaEnabled(true);
                    if(hvpt.getNfsOrSmbSharing().equals("on")){
                        hyperShare.setSharesmb("on");
                        project.setSharesmb("on");
                    }
                    subProjectsList.add(new SubProjectWithCount(hyperShare,1));
                } else {
                // LUN sizing repeats the "vmware_vdi" arithmetic: 40 or 100 desktops per LUN, an
                // int division for the full LUN count, and one extra LUN for any remainder when
                // the per-LUN size is above 1.
                Volume hyperVolume = new Volume();

                int desktopPerLunPersistent = 40;
                int desktopPerLunNonPersistent = 100;
                double nsDesktopSize = hvpt.getAvgSizeOfDesktop();
                int nsDesktopsCount = hvpt.getTotalNumOfDesktops();
                int numLunCount;
                LunSize lunSizeTemp = null;
                double numLunSize; 
                if(hvpt.isPersistent()==true){
                    numLunCount = (int)Math.ceil(nsDesktopsCount/desktopPerLunPersistent);
                    if(nsDesktopsCount < desktopPerLunPersistent)
                        numLunSize = nsDesktopSize*nsDesktopsCount;
                    else
                        numLunSize = nsDesktopSize*desktopPerLunPersistent;
                }
                else{
                    numLunCount = (int)Math.ceil(nsDesktopsCount/desktopPerLunNonPersistent);
                    if(nsDesktopsCount < desktopPerLunNonPersistent)
                        numLunSize = nsDesktopSize*nsDesktopsCount;
                    else
                        numLunSize = nsDesktopSize*desktopPerLunNonPersistent; 
                }
                    lunSizeTemp = calculateVDILunSize(numLunSize);
                
                populateCommonVolumeProperties(hyperVolume, project);
                hyperVolume.setName(hvpt.getLunName());
                hyperVolume.setPurpose("hyperv_vdi");
                hyperVolume.setVolSize(lunSizeTemp.lunSize);
                hyperVolume.setVolSizeUnit(lunSizeTemp.lunMatric);
                subProjectsList.add(new SubProjectWithCount(hyperVolume, numLunCount));
                // Remainder of desktops left after the full LUNs; for 250 non-persistent desktops
                // of 30 GiB it is 50, giving two 3000 GiB LUNs plus one 1500 GiB LUN.
                int lastLunCount = nsDesktopsCount%(hvpt.isPersistent()==true?desktopPerLunPersistent:desktopPerLunNonPersistent);
                if(numLunSize > 1 && lastLunCount > 0){
                Volume lastHyperVolume = new Volume();
                double lastLunSz =
                  (nsDesktopsCount%(hvpt.isPersistent()==true?desktopPerLunPersistent:desktopPerLunNonPersistent))*nsDesktopSize;
                LunSize lastLunSize = null;
                lastLunSize = calculateVDILunSize(lastLunSz); 
                populateCommonVolumeProperties(lastHyperVolume, project);
                lastHyperVolume.setName(hvpt.getLunName());
                lastHyperVolume.setPurpose("hyperv_vdi");
                lastHyperVolume.setVolSize(lastLunSize.lunSize);
                lastHyperVolume.setVolSizeUnit(lastLunSize.lunMatric);
                subProjectsList.add(new SubProjectWithCount(lastHyperVolume, 1));
                }
                }
                    
                    
                break;
            // "custom" adds no entries, and purposes matching no case also fall through with the
            // list unchanged.
            case "custom": 
                break;
        }
    }
    

    
    /**
     * Adds a "share_" or "volume_" prefix to generic purpose names so share and volume settings
     * read different keys of the properties file; for example "custom" as a share becomes
     * "share_custom" and as a volume "volume_custom". Other names pass through unchanged. Any
     * other purpose type returns an empty string.
     */
    public static String getModifiedPurposeName(String purposeName, Purpose.PurposeType purposeType) {
        
        String modPurposeName = "";
        
        if (purposeType == Purpose.PurposeType.SHARE) {
            
            switch(purposeName) {
                case "custom_backup":
                case "custom_database":
                case "custom_file_sharing":
                case "Autohome":
                case "custom":
                    modPurposeName = "share_" + purposeName;
                    break;
                default:
                    modPurposeName = purposeName;
            }
        }
        else if (purposeType == Purpose.PurposeType.VOLUME) {
            
            switch(purposeName) {
                case "custom_backup":
                case "custom_database":
                case "custom_storage":
                case "custom":
                    modPurposeName = "volume_" + purposeName;
                    break;
                default:
                    modPurposeName = purposeName;
            }
        }
        
        return modPurposeName;
    }
    
    /*
     * Populates the share properties from a supplied properties file
     */
    public static void populateSharePropertiesFromFile(Share share, Properties prop){
        
        String propertyString = null;
        String sharePurpose = share.getPurpose();
        // Defaults go in first so that file entries such as "_readonly" can replace them.
        populateDefaultShareProperties(share);
        // Keys use the prefixed name, while the switches below still test the share's own
        // unprefixed purpose.
        sharePurpose = getModifiedPurposeName(sharePurpose, Purpose.PurposeType.SHARE); 
        // Boolean settings are true only for the exact text "true"; "TRUE" or "yes" store false.
        if((propertyString = prop.getProperty(sharePurpose+"_overrideMountPoint")) != null)
            share.setOverrideMountPoint(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_compressionClass")) != null) 
            share.setCompressionClass(propertyString); 
        if((propertyString = prop.getProperty(sharePurpose+"_compression")) != null){ 
            share.setCompression(propertyString); 
        }     
        if((propertyString = prop.getProperty(sharePurpose+"_overrideCompression")) != null) 
            share.setOverrideCompression(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_dedup")) != null) 
            share.setDedup(propertyString);
        if((propertyString = prop.getProperty(sharePurpose+"_overrideDedup")) != null) 
            share.setOverrideDedup(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_copies")) != null)
            share.setCopies(propertyString);
        if((propertyString = prop.getProperty(sharePurpose+"_overrideCopies")) != null) 
            share.setOverrideCopies(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_primaryCache")) != null) 
            share.setPrimaryCache(propertyString);
        if((propertyString = prop.getProperty(sharePurpose+"_overridePrimaryCache")) != null) 
            share.setOverridePrimaryCache(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_secondaryCache")) != null) 
            share.setSecondaryCache(propertyString);
        if((propertyString = prop.getProperty(sharePurpose+"_overrideSecondaryCache")) != null) 
            share.setOverrideSecondaryCache(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_readonly")) != null)
            share.setReadonly(propertyString);
        if((propertyString = prop.getProperty(sharePurpose+"_overrideReadonly")) != null) 
            share.setOverrideReadonly(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_logbias")) != null)
            share.setLogbias(propertyString);
        if((propertyString = prop.getProperty(sharePurpose+"_overrideLogbias")) != null)
            share.setOverrideLogbias(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_sync")) != null) 
            share.setSync(propertyString);
        if((propertyString = prop.getProperty(sharePurpose+"_overrideSync")) != null) 
            share.setOverrideSync(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_compressedLog")) != null)
            share.setCompressedLog(propertyString);
        if((propertyString = prop.getProperty(sharePurpose+"_overrideCompressedLog")) != null) 
            share.setOverrideCompressedLog(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_krbStatus")) != null) 
            share.setKrbStatus(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_aclInherit")) != null)
            share.setAclInherit(propertyString);
        if((propertyString = prop.getProperty(sharePurpose+"_overrideAclInherit")) != null)
            share.setOverrideAclInherit(propertyString.equals("true")?true:false);
        
        // Both branches do the same thing: a record size comes from the file only when the share
        // has none yet.
        switch(share.getPurpose()) {
                
                case "custom_backup":
                
                case "custom_database":
                case "custom_file_sharing":
                case "custom":
                    if(StringUtil.isEmpty(share.getRecordSize()) && (propertyString = prop.getProperty(sharePurpose+"_recordSize")) != null) {
                        share.setRecordSize(propertyString);
                    }
                    break;
                default:
                    if(StringUtil.isEmpty(share.getRecordSize()) && (propertyString = prop.getProperty(sharePurpose+"_recordSize")) != null) {
                        share.setRecordSize(propertyString);
                    }                    
        }
        if((propertyString = prop.getProperty(sharePurpose+"_forceRecordSize")) != null)
            share.setForceRecordSize(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_overrideRecordSize")) != null) 
            share.setOverrideRecordSize(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(sharePurpose+"_atime")) != null) 
            share.setAtime(propertyString);
        // As with record size, both branches take nbmand from the file only when the share has
        // none yet.
        switch(share.getPurpose()) {
                case "custom_file_sharing":
                case "custom":
                case "hyperv_vdi":
                    if(StringUtil.isEmpty(share.getNbmand()) && (propertyString = prop.getProperty(sharePurpose+"_nbmand")) != null)
                        share.setNbmand(propertyString);
                    break;
                default:
                    if(StringUtil.isEmpty(share.getNbmand()) && (propertyString = prop.getProperty(sharePurpose+"_nbmand")) != null)
                        share.setNbmand(propertyString);
        }
        if((propertyString = prop.getProperty(sharePurpose+"_storeNFSCIFSSharingProps")) != null)
            share.setStoreNFSCIFSSharingProps(propertyString.equals("true")?true:false);
    }
    
    /*
     * Populates the volume properties from a supplied properties file
     */
    public static void populateVolumePropertiesFromFile(Volume volume, Properties prop,boolean thinProvEdited){
                
        String propertyString = null;
        String volumePurpose = volume.getPurpose();
        volumePurpose = getModifiedPurposeName(volumePurpose, Purpose.PurposeType.VOLUME); 
        populateDefaultVolumeProperties(volume);
        if((propertyString = prop.getProperty(volumePurpose+"_compressionClass")) != null) 
            volume.setCompressionClass(propertyString); 
        if((propertyString = prop.getProperty(volumePurpose+"_compression")) != null) 
            volume.setCompression(propertyString); 
        if((propertyString = prop.getProperty(volumePurpose+"_overrideCompression")) != null) 
            volume.setOverrideCompression(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(volumePurpose+"_dedup")) != null)
            volume.setDedup(propertyString);
        if((propertyString = prop.getProperty(volumePurpose+"_overrideDedup")) != null) 
            volume.setOverrideDedup(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(volumePurpose+"_copies")) != null)
            volume.setCopies(propertyString);
        if((propertyString = prop.getProperty(volumePurpose+"_overrideCopies")) != null)
            volume.setOverrideCopies(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(volumePurpose+"_primaryCache")) != null)
            volume.setPrimaryCache(propertyString);
        if((propertyString = prop.getProperty(volumePurpose+"_overridePrimaryCache")) != null)
            volume.setOverridePrimaryCache(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(volumePurpose+"_secondaryCache")) != null)
            volume.setSecondaryCache(propertyString);
        if((propertyString = prop.getProperty(volumePurpose+"_overrideSecondaryCache")) != null)
            volume.setOverrideSecondaryCache(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(volumePurpose+"_readonly")) != null)
            volume.setReadonly(propertyString);
        if((propertyString = prop.getProperty(volumePurpose+"_overrideReadonly")) != null) 
            volume.setOverrideReadonly(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(volumePurpose+"_logbias")) != null)
            volume.setLogbias(propertyString);
        if((propertyString = prop.getProperty(volumePurpose+"_overrideLogbias")) != null)
            volume.setOverrideLogbias(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(volumePurpose+"_sync")) != null)
            volume.setSync(propertyString);
        if((propertyString = prop.getProperty(volumePurpose+"_overrideSync")) != null) 
            volume.setOverrideSync(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(volumePurpose+"_compressedLog")) != null)
            volume.setCompressedLog(propertyString);
        if((propertyString = prop.getProperty(volumePurpose+"_overrideCompressedLog")) != null)
            volume.setOverrideCompressedLog(propertyString.equals("true")?true:false);
        if(!thinProvEdited){
        if((propertyString = prop.getProperty(volumePurpose+"_thinProvisioning")) != null)
            volume.setThinProvisioning(propertyString.equals("true")?true:false);
        }
        
        // For the generic purposes a block size already on the volume is kept; every other purpose
        // takes the file's block size whenever the key exists, replacing any value set earlier.
        switch(volume.getPurpose()) {
                
                case "custom_backup":
                case "custom_database":
                case "custom_storage":
                case "custom":
                    if(StringUtil.isEmpty(volume.getBlockSize()) && (propertyString = prop.getProperty(volumePurpose+"_blockSize")) != null){
                        volume.setBlockSize(propertyString);
                    }
                    break;
                default:
                    if((propertyString = prop.getProperty(volumePurpose+"_blockSize")) != null){
                        volume.setBlockSize(propertyString);
                    }
        }
        
        
        if((propertyString = prop.getProperty(volumePurpose+"_forceBlockSize")) != null)
            volume.setForceBlockSize(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(volumePurpose+"_writeBackCache")) != null)
            volume.setWriteBackCache(propertyString);
    }
    
    /*
     * Populates the project properties from a supplied properties file
     */
    public static void populateProjectPropertiesFromFile(Project project, Properties prop){
                
        String propertyString = null;
        String projectPurpose = null;
        projectPurpose = project.getPurpose();
        project.setEdit(false);
        if((propertyString = prop.getProperty(projectPurpose+"_compressionClass")) != null){
            // For "custom" a compression class already on the project is kept and the file value
            // is used only when the current one is empty; other purposes always take the file
            // value. The same rule applies to compression and dedup below, so values copied
            // earlier by populateUserDefinedProjectProperties survive this call.
            String compressionClass = projectPurpose.equals("custom")
                ? (!StringUtil.isEmpty(project.getCompressionClass()))?project.getCompressionClass():propertyString
                : propertyString;
            project.setCompressionClass(compressionClass);
        }
        if((propertyString = prop.getProperty(projectPurpose+"_compression")) != null){
            String compression = projectPurpose.equals("custom")
                    ?
                                                    (!StringUtil.isEmpty(project.getCompression()))?project.getCompression():propertyString
                    :
                                                    propertyString;
            project.setCompression(compression);
        }
        if((propertyString = prop.getProperty(projectPurpose+"_dedup")) != null){
            String dedup = projectPurpose.equals("custom")
                           ?
                                                                                    (!StringUtil.isEmpty(project.getDedup()))?project.getDedup():propertyString
                           :
                                                                                    propertyString;
            project.setDedup(dedup);
        }
        if((propertyString = prop.getProperty(projectPurpose+"_copies")) != null)
            project.setCopies(propertyString);
        if((propertyString = prop.getProperty(projectPurpose+"_primaryCache")) != null)
            project.setPrimaryCache(propertyString);
        if((propertyString = prop.getProperty(projectPurpose+"_secondaryCache")) != null)
            project.setSecondaryCache(propertyString);
        if((propertyString = prop.getProperty(projectPurpose+"_readonly")) != null)
            project.setReadonly(propertyString);
        if((propertyString = prop.getProperty(projectPurpose+"_logbias")) != null)
            project.setLogbias(propertyString);
        if((propertyString = prop.getProperty(projectPurpose+"_aclInherit")) != null)
            project.setAclInherit(propertyString);
        if((propertyString = prop.getProperty(projectPurpose+"_aclMode")) != null)
            project.setAclMode(propertyString);
        if((propertyString = prop.getProperty(projectPurpose+"_recordSize")) != null)
            project.setRecordSize(propertyString);
        if((propertyString = prop.getProperty(projectPurpose+"_krbStatus")) != null)
            project.setKrbStatus(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(projectPurpose+"_defaultThinProvisioning")) != null)
            project.setDefaultThinProvisioning(propertyString.equals("true")?true:false);
        if((propertyString = prop.getProperty(projectPurpose+"_sync")) != null)
            project.setSync(propertyString);
        if((propertyString = prop.getProperty(projectPurpose+"_compressedLog")) != null)
            project.setCompressedLog(propertyString);
    }
    
    /*
     * Adds index to subproject name based on number of LUNs/Shares being created
     */
    public static void addIndexToSubProjectName(SubProject subProject, int index, boolean isShare){
        String indexString = (index < 0) ? "" : String.valueOf(index); 
        if(isShare == true){
            Share share = (Share)subProject;
            String shareName = share.getName();
            String mountPoint = share.getMountPoint();
            String cifsDisplayName = share.getCifsDisplayName();
            
            // The name must be non-null. Only the first "#" is replaced, so "a#b#" with 2 gives
            // "a2b#".
            if(shareName.indexOf("#") != -1){
                share.setName(shareName.replaceFirst("#", indexString));
            }
            else if(index >= 0){
                share.setName(shareName+"_"+indexString);
            }
            // The mount point must be non-null and is renamed alongside the name, for example
            // "/export/p/db" with 1 becomes "/export/p/db_1".
            if(mountPoint.indexOf("#") != -1){
                share.setMountPoint(mountPoint.replaceFirst("#", indexString));
            }
            else if(index >= 0){
                share.setMountPoint(mountPoint+"_"+indexString);
            }
            if(!StringUtil.isEmpty(cifsDisplayName)){
                if(cifsDisplayName.indexOf("#") != -1){
                    share.setCifsDisplayName(cifsDisplayName.replaceFirst("#", indexString));
                }
                else if(index >= 0){
                    share.setCifsDisplayName(cifsDisplayName+"_"+indexString);
                }
            }
        }
        else {
            Volume volume = (Volume)subProject;
            String volName = volume.getName();
            if(volName.indexOf("#") != -1){
                volume.setName(volName.replaceFirst("#", indexString));
            }
            else if(index >= 0){

            volume.setName(volName+"_"+indexString);
        }
    }
    }
    
    /**
     * Adds the property ids that initializeShareWithProperties reads. Apart from nbmand, quota,
     * reservation and origin, that method calls getValue on each fetched entry without a null
     * check, so a map fetched for fewer ids makes it throw NullPointerException.
     */
    public static void initRequiredZFSProperties(Collection<zfs_prop_t> props) {
        
        props.add(zfs_prop_t.ZFS_PROP_COMPRESSION);
        props.add(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
        props.add(zfs_prop_t.ZFS_PROP_QUOTA);
        props.add(zfs_prop_t.ZFS_PROP_RESERVATION);
        props.add(zfs_prop_t.ZFS_PROP_SHARENFS);
        props.add(zfs_prop_t.ZFS_PROP_SHARESMB);
        props.add(zfs_prop_t.ZFS_PROP_DEDUP);
        props.add(zfs_prop_t.ZFS_PROP_ACLINHERIT);
        props.add(zfs_prop_t.ZFS_PROP_COPIES);
        props.add(zfs_prop_t.ZFS_PROP_PRIMARYCACHE);
        props.add(zfs_prop_t.ZFS_PROP_READONLY);
        props.add(zfs_prop_t.ZFS_PROP_SECONDARYCACHE);
        props.add(zfs_prop_t.ZFS_PROP_LOGBIAS);
        props.add(zfs_prop_t.ZFS_PROP_RECORDSIZE);
        props.add(zfs_prop_t.ZFS_PROP_ATIME);
        props.add(zfs_prop_t.ZFS_PROP_CASE);
        props.add(zfs_prop_t.ZFS_PROP_NBMAND);
        props.add(zfs_prop_t.ZFS_PROP_MOUNTED);
        props.add(zfs_prop_t.ZFS_PROP_SYNC);
        props.add(zfs_prop_t.ZFS_PROP_ORIGIN);
        props.add(zfs_prop_t.ZFS_PROP_COMPRESSEDLOG);
    }
    
    /**
     * Volume counterpart of initRequiredZFSProperties, matching exactly the ids
     * initializeVolumeWithZfsProperties reads; mount point, quota and the sharing properties are
     * not requested.
     */
    public static void initRequiredZFSPropertiesForVolume(Collection<zfs_prop_t> props) {
        
        props.add(zfs_prop_t.ZFS_PROP_COMPRESSION);
        props.add(zfs_prop_t.ZFS_PROP_DEDUP);
        props.add(zfs_prop_t.ZFS_PROP_COPIES);
        props.add(zfs_prop_t.ZFS_PROP_PRIMARYCACHE);
        props.add(zfs_prop_t.ZFS_PROP_READONLY);
        props.add(zfs_prop_t.ZFS_PROP_SECONDARYCACHE);
        props.add(zfs_prop_t.ZFS_PROP_LOGBIAS);
        props.add(zfs_prop_t.ZFS_PROP_SYNC);
        props.add(zfs_prop_t.ZFS_PROP_ORIGIN);
        props.add(zfs_prop_t.ZFS_PROP_COMPRESSEDLOG);
        
    }

    /**
     * Takes the quota as a byte count string. Null, "0" and "none" disable it and store 0.0,
     * leaving the metric unchanged; any other text must parse as a long, or NumberFormatException
     * is thrown. The plain, unformatted form of findSizeWithMetric is asked for so that
     * Double.parseDouble can read the number back.
     */
    public static void setProjectQuotaProperties(String quota,Project project) {
        
        if(quota != null && !"0".equals(quota) && !"none".equals(quota)) {
                        
            Long quotaNum = Long.parseLong(quota);
                        
            String[] size = findSizeWithMetric(quotaNum, false);
            project.setQuota(Double.parseDouble(size[1]));
            project.setQuotaMetric(size[0]);
            project.setQuotaEnabled(true); 
        } 
        else {
            
            project.setQuotaEnabled(false);
            project.setQuota(0.0);
        }  
    }

    /**
     * Stores "unknown" first so that text that is not an int leaves it there. The byte count is
     * divided by 1024 as ints and followed by the KB unit name: 131072 gives "128" plus that name,
     * and 1536 gives "1".
     */
    public static void setRecordSize(String recordSizeString, Project project) {
        project.setRecordSize("unknown");
        try {
            int recordSize = Integer.parseInt(recordSizeString);
            project.setRecordSize(""+(recordSize/1024) + SizeUnit.KB.getName());
        }catch(Exception e){}
    }
    
    /**
     * Returns the part before the first slash of a dataset name, for example "tank/c/proj" gives
     * "tank". Names with no slash, names starting with a slash, and null all return null.
     */
    public static String getPoolNameFromDatasetName(String datasetName) {
        if (datasetName != null && datasetName.contains("/") && !datasetName.startsWith("/")) {
            int firstIndex = datasetName.indexOf("/");

            return datasetName.substring(0, firstIndex);
        } else {
            return null;
        }
    }
    
    /**
     * Paths starting with a slash are reported as "FOLDER" without touching ZFS. Names with no
     * slash, even a bare pool name, return null. Other names are opened with the shared handle and
     * classified; the handle is disposed in finally, and an open failure is logged and returns
     * null.
     */
    public static String getObjectType(String zfsPath) {
        String datasetType = null;
        if(zfsPath != null && zfsPath.contains("/")) {
            if(zfsPath.startsWith("/")) {
                datasetType = "FOLDER";
            } else {
                ZFSObject zfsObject = null;
                try {
                    zfsObject = libzfs.open(zfsPath);
                    datasetType = getObjectType(zfsObject);
                } catch(Exception e) {
                    logger.error("Failed to open dataset {} ",zfsPath);
                } finally {
                    if(zfsObject!=null) {
                        zfsObject.dispose();
                    }
                }
            }
        }
        return datasetType;
    }
    
    /**
     * Classifies an open ZFS object as "Project", "Share", "Volume" or "Snapshot"; null input,
     * other types and any exception while reading give null. The exception is logged only at trace
     * level.
     */
    public static String getObjectType(ZFSObject zfsObject) {
        String datasetType = null;
        if(zfsObject==null) {
            return datasetType;
        }
        try {
            ZFSType objType = zfsObject.getType();
            String zfsPath = zfsObject.getName();
            switch(objType) {
                case FILESYSTEM:
                    // A filesystem with exactly three name parts is a project and any other
                    // filesystem a share: "tank/c/proj" gives "Project", while "tank/c/proj/db"
                    // gives "Share".
                    datasetType = (zfsPath.split("\\/").length == 3) ? "Project" : "Share";
                    break;
                case VOLUME:
                    datasetType = "Volume";
                    break;
                case SNAPSHOT:
                    datasetType = "Snapshot";
                    break;
                default :
                    break;
            }
        } catch(Exception e) {
            logger.trace("Unable to get find zfsObject Type ",e);
        }
        return datasetType;
    }
    
    /**
     * Returns the text after the last slash of the object's name, or the whole name when it has no
     * slash; "tank/c/proj/db" gives "db".
     */
    public static String getJustName(ZFSObject zfsObject) {
        String name = null;
        if(zfsObject==null) {
            return name;
        }
        name = zfsObject.getName();
        return ((name!=null) && (name.lastIndexOf('/')!=-1))
                ? name.substring(name.lastIndexOf('/')+1) : name;
    }
    
    /**
     * String form of the method above; null and names without a slash come back unchanged.
     */
    public static String getJustName(String path) {
        return ((path!=null) && (path.lastIndexOf('/')!=-1))
                ? path.substring(path.lastIndexOf('/')+1) : path;
    }
    
    /**
     * Same rules as setProjectQuotaProperties, applied to the reservation fields.
     */
    public static void setProjectReservationProperties(String reservation,Project project) {

        if(reservation != null && !"0".equals(reservation) && !"none".equals(reservation)) {

            Long resNum = Long.parseLong(reservation);

            String[] size = findSizeWithMetric(resNum, false);
    
            project.setReservation(Double.parseDouble(size[1]));
            project.setReservationMetric(size[0]);
            project.setReservationEnabled(true);                
        } 
        else {
            
            project.setReservationEnabled(false);
            project.setReservation(0.0);
        }    
    }
    
    /**
     * Copies volume-level ZFS properties from a fetched map onto the volume. An override flag is
     * set when the value's source is not inherited; flags are only ever set to true here, so a
     * reused Volume keeps earlier true flags. The map must hold every id from
     * initRequiredZFSPropertiesForVolume, since only origin is null-checked.
     */
    public static void initializeVolumeWithZfsProperties(Map<zfs_prop_t, ZFSProperty> resultMap, Volume vol,ZFSObject zfsObject, ProjectService projectService) {
        
        ZFSProperty zp = resultMap.get(zfs_prop_t.ZFS_PROP_COMPRESSION); 
        vol.setCompression(zp.getValue());
        // The compression class comes from the pool's compression map through
        // mapCompressionAlgorithmToCompressionClass, which throws ZebiException when that map is
        // null or incomplete.
        vol.setCompressionClass(ProjectServiceHelper.mapCompressionAlgorithmToCompressionClass(projectService.fetchPoolCompressionAlgorithmMap(vol.getPoolName())
                , zp.getValue()));
        
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            vol.setOverrideCompression(true); 
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_DEDUP); 
        vol.setDedup(zp.getValue());
        // Any dedup value other than "off", such as "verify", is shown simply as "on".
        if(!"off".equals(vol.getDedup())) {
            vol.setDedup("on");
        } 
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            vol.setOverrideDedup(true);
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_COPIES); 
        vol.setCopies(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            vol.setOverrideCopies(true);
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_PRIMARYCACHE); 
        vol.setPrimaryCache(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            vol.setOverridePrimaryCache(true);
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_SECONDARYCACHE); 
        vol.setSecondaryCache(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            vol.setOverrideSecondaryCache(true);
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_READONLY); 
        vol.setReadonly(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            vol.setOverrideReadonly(true);
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_LOGBIAS); 
        vol.setLogbias(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            vol.setOverrideLogbias(true);
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_SYNC); 
        vol.setSync(zp.getValue());        
        // Unlike the other properties, sync counts as overridden only when its source is neither
        // inherited nor default.
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED && zp.getSource() != zprop_source_t.ZPROP_SRC_DEFAULT) {
            vol.setOverrideSync(true);
        } 
        
        // set clone properties
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_ORIGIN);
        // An origin marks the volume as a clone; the text before "@" names the source dataset, so
        // "tank/c/p/vol1@snap1" gives parent "vol1". The origin must contain "@", or substring
        // throws.
        if(zp != null) {
            vol.setClone(true);
            String origin = zp.getValue();
            String parentSubProjectPath = origin.substring(0, origin.indexOf("@"));
            String parentSubProjectName = getJustName(parentSubProjectPath);
            vol.setOrigin(origin);
            vol.setParentSubProject(parentSubProjectName);
        }
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_COMPRESSEDLOG); 
        vol.setCompressedLog(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            vol.setOverrideCompressedLog(true);
        } 
    }
    
    /**
     * Defaults to the pretty format, meant for display; callers that parse the number back use the
     * two-argument form with false.
     */
    public static String[] findSizeWithMetric(Long size) {
        return findSizeWithMetric(size, true);
    }
    
    /**
     * Returns a pair: index 0 holds the unit name chosen by SizeUtil.formatLongSize, index 1 the
     * value. The plain form uses Double.toString and can be read back with Double.parseDouble; the
     * pretty form uses SizeUtil's decimal format and is meant for display.
     */
    public static String[] findSizeWithMetric(Long size, boolean prettyFormat) {
        
        String s[] = new String[2];
        
        Size sizeWithMetric = SizeUtil.formatLongSize(size, SizeUnit.MB);
        s[0] = sizeWithMetric.getUnitName();
        s[1] = Double.toString(sizeWithMetric.getValue().doubleValue());
        if(prettyFormat) {
            // Output format as pretty format.
            s[1] = SizeUtil.getDecimalFormat().format(sizeWithMetric.getValue());
        }
        return s;
    }
    
    /**
     * Copies share-level ZFS properties from a fetched map onto the share, setting override flags
     * by the same source rules as the volume version. It also handles mount point, ACL
     * inheritance, record size, atime, nbmand, quota and reservation, and the autohome user quota.
     * Only nbmand, quota, reservation and origin may be missing from the map; any other missing
     * entry throws NullPointerException.
     */
    public static void initializeShareWithProperties(Map<zfs_prop_t, ZFSProperty> resultMap, Share share, ZFSObject zfsObject, ProjectService projectService) {
            
        ZFSProperty zp = resultMap.get(zfs_prop_t.ZFS_PROP_COMPRESSION); 
        share.setCompression(zp.getValue());
        share.setCompressionClass(ProjectServiceHelper.mapCompressionAlgorithmToCompressionClass(projectService.fetchPoolCompressionAlgorithmMap(share.getPoolName()),
                zp.getValue()));
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideCompression(true);    
        }
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_DEDUP); 
        share.setDedup(zp.getValue());
        if(!"off".equals(share.getDedup())) {
            share.setDedup("on");
        }
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideDedup(true); 
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_MOUNTPOINT); 
        share.setMountPoint(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideMountPoint(true);
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_ACLINHERIT);
        String aclInherit = zp.getValue();
        // Only "discard" shows as "off"; every other ACL inheritance value shows as "on".
        if("discard".equals(aclInherit)) {
            share.setAclInherit("off");
        } else {
            share.setAclInherit("on");
        }
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideAclInherit(true);
        }       
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_COPIES); 
        share.setCopies(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideCopies(true); 
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_PRIMARYCACHE); 
        share.setPrimaryCache(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverridePrimaryCache(true); 
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_SECONDARYCACHE); 
        share.setSecondaryCache(zp.getValue());        
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideSecondaryCache(true);
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_READONLY); 
        share.setReadonly(zp.getValue());   
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideReadonly(true); 
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_LOGBIAS); 
        share.setLogbias(zp.getValue());
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideLogbias(true); 
        } 
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_RECORDSIZE); 
        share.setRecordSize("unknown");
        // As in setRecordSize, the value stays "unknown" when the property text is not an int, and
        // the byte count is divided by 1024, so 131072 gives "128".
        try {
            int recordSize = Integer.parseInt(zp.getValue());
            share.setRecordSize(""+(recordSize/1024) + SizeUnit.KB.getName());
        }catch(Exception e){}
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideRecordSize(true);
        } 
        
        // Atime is copied without an override flag, whatever its source.
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_ATIME); 
        share.setAtime(zp.getValue());
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_SYNC); 
        share.setSync(zp.getValue());
        
        // Sync counts as overridden only when set locally, neither inherited nor default, matching
        // the volume rule.
        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED && zp.getSource() != zprop_source_t.ZPROP_SRC_DEFAULT) {
            share.setOverrideSync(true); 
        }
        
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_NBMAND); 
        // When the map has no nbmand entry the share keeps whatever value it already had.
        if(zp != null) {
            share.setNbmand(zp.getValue());
        }
        
        
        
        ZFSProperty qp = resultMap.get(zfs_prop_t.ZFS_PROP_QUOTA);
        String quota = null;
        if(qp!=null) {
            quota = qp.getValue();
        }
        // Same conversion as setProjectQuotaProperties: null, "0" or "none" disable the quota,
        // while any other text must parse as a long byte count.
        if(quota != null && !"0".equals(quota) && !"none".equals(quota)) {
            
            Long quotaNum = Long.parseLong(quota);
                        
            String[] size = findSizeWithMetric(quotaNum, false);
            share.setQuota(Double.parseDouble(size[1]));
            share.setQuotaMetric(size[0]);
            share.setQuotaEnabled(true);              
        } else {
            
            share.setQuotaEnabled(false);
            share.setQuota(0.0);
        }
        
        ZFSProperty rp = resultMap.get(zfs_prop_t.ZFS_PROP_RESERVATION);
        String reservation = null;
        if(rp!=null) {
            reservation = rp.getValue();
        }
        if(reservation != null && !"0".equals(reservation) && !"none".equals(reservation)) {

            Long resNum = Long.parseLong(reservation);

            String[] size = findSizeWithMetric(resNum, false);
    
            share.setReservation(Double.parseDouble(size[1]));
            share.setReservationMetric(size[0]);
            share.setReservationEnabled(true);                
        } else {
            
            share.setReservationEnabled(false);
            share.setReservation(0.0);
        }
        
        // For "Autohome" shares this reads a user property from zfsObject, so the object must be
        // non-null for them.
        populateUserQuotaIfAutohomeShare(share, zfsObject);
        
        // Clone detection as for volumes: the origin must contain "@", and the text before it
        // names the parent.
        zp = resultMap.get(zfs_prop_t.ZFS_PROP_ORIGIN);
        if(zp != null) {
            share.setClone(true);
            String origin = zp.getValue();
            String parentSubProjectPath = origin.substring(0, origin.indexOf("@"));
            String parentSubProjectName = getJustName(parentSubProjectPath);
            share.setOrigin(origin);
            share.setParentSubProject(parentSubProjectName);
        }

        zp = resultMap.get(zfs_prop_t.ZFS_PROP_COMPRESSEDLOG); 
        share.setCompressedLog(zp.getValue());

        if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
            share.setOverrideCompressedLog(true);
        } 
    }
    
    /**
     * Loads the per-user quota of an autohome share from a ZFS user property. A missing value or
     * "none" disables it and stores 1.0 GiB as the value to show; other purposes are left
     * untouched.
     */
    private static void populateUserQuotaIfAutohomeShare(Share share, ZFSObject zfsObject) {
        if("Autohome".equals(share.getPurpose())) {
            String userQuota = zfsObject.getUserProperty("com.selsario.zebi:ah_user_quota");
            if(userQuota != null && !"none".equals(userQuota)){
                try {
                    share.setUserQuotaEnabled(true);
                    // A value SizeUtil cannot parse is logged and falls back to the same disabled
                    // 1.0 GiB defaults as a missing one.
                    Size userQuotaSize = SizeUtil.formatDecimalSize(userQuota);
                    share.setUserQuota(userQuotaSize.getValue());
                    share.setUserQuotaMetric(userQuotaSize.getUnitName());
                } catch(Exception e) {
                    logger.error("Error while parsing autohome share user quota.",e);
                    share.setUserQuotaEnabled(false);
                    share.setUserQuota(1.0);
                    share.setUserQuotaMetric("GiB");
                }
            } else {
                share.setUserQuotaEnabled(false);
                share.setUserQuota(1.0);
                share.setUserQuotaMetric("GiB");
            }
        }
    }
    
    /**
     * Reads the ACL of the file at the share's mount point and rebuilds the share's UserACL list
     * from its allow and deny entries, in order. The list is replaced only after every entry is
     * read; an ACLException is logged and leaves the earlier list in place.
     */
    public static void populateUserAclsOnShare(Share share) {
        String mountPoint = share.getMountPoint();
        ACL acl = new ACL(mountPoint);
        ace_t[] aclArray = null;
        UserACL userAcl;
        ArrayList<UserACL> aclList = new ArrayList();
        try {
            aclArray = acl.getAcl();
            for(int i=0 ; i< aclArray.length ; i++) {
                userAcl = new UserACL();
                short aclType = aclArray[i].a_type;
                // 0 = allow, 1 = deny; other entry types are skipped
                if(aclType == 0) {
                    userAcl.setAclMode("Allow");
                } else if(aclType == 1) {
                    userAcl.setAclMode("Deny");
                } else {
                    continue;
                }
                populateAclType(userAcl, aclArray[i]);
                populateAcls(userAcl, aclArray[i]);
                aclList.add(userAcl);
            }
            share.setAclList(aclList);
            
        } catch(ACLException e) {
            logger.error("Unable to populate ACL on {} share!",share.getZfsDataSetName(),e);
        }
    }
    
    /**
     * Stores the raw mask and a 14-character display string with one position per permission,
     * showing the letter when its bit is set and "-" otherwise, in the order r w x p d D a A R W c
     * C o s. The order follows display, not bit value: x is bit 0x20 but comes third. Example:
     * mask 0x23 (0x1, 0x2 and 0x20) gives "rwx" followed by eleven dashes.
     */
    private static void populateAcls(UserACL userAcl, ace_t ace) {
        int mask = ace.a_access_mask;
        logger.debug("ACLMASK: "+mask);
        userAcl.setAclVal(mask);
        StringBuffer s = new StringBuffer();
        
        if((mask & 0x1) == 0x1) {
            s.append("r");
        } else {
            s.append("-");
        }
        if((mask & 0x2) == 0x2) {
            s.append("w");
        } else {
            s.append("-");
        }
        if((mask & 0x20) == 0x20) {
            s.append("x");
        } else {
            s.append("-");
        }
        
        if((mask & 0x4) == 0x4) {
            s.append("p");
        } else {
            s.append("-");
        }
        if((mask & 0x10000) == 0x10000) {
            s.append("d");
        } else {
            s.append("-");
        }
        if((mask & 0x40) == 0x40) {
            s.append("D");
        } else {
            s.append("-");
        }
        
        if((mask & 0x80) == 0x80) {
            s.append("a");
        } else {
            s.append("-");
        }
        if((mask & 0x100) == 0x100) {
            s.append("A");
        } else {
            s.append("-");
        }
        
        if((mask & 0x8) == 0x8) {
            s.append("R");
        } else {
            s.append("-");
        }
        if((mask & 0x10) == 0x10) {
            s.append("W");
        } else {
            s.append("-");
        }
        
        if((mask & 0x20000) == 0x20000) {
            s.append("c");
        } else {
            s.append("-");
        }
        if((mask & 0x40000) == 0x40000) {
            s.append("C");
        } else {
            s.append("-");
        }
        
        
        if((mask & 0x80000) == 0x80000) {
            s.append("o");
        } else {
            s.append("-");
        }
        if((mask & 0x100000) == 0x100000) {
            s.append("s");
        } else {
            s.append("-");
        }
        String aclDisplayVal = s.toString();
        
        userAcl.setAclValDisplay(aclDisplayVal);
    }
    
    /**
     * Maps an entry's flags to a UserACL type, checking in a fixed order: 0x4000 is "Everyone",
     * 0x2000 with 0x40 is "Group" without a lookup, 0x40 alone is "Group" with the entry's id
     * resolved to a name, 0x1000 is "Owner", 0x8000 is "Owner_Rights", and anything else is "User"
     * with its id resolved. These are the flag values initACLDatastructureForSettingOnShares
     * writes, so a list read here can be written back.
     */
    private static void populateAclType(UserACL userAcl, ace_t ace) {
        short flags = ace.a_flags; 
        if((flags & 0x4000) == 0x4000) {
            userAcl.setAclType("Everyone");            
        } else if((flags & 0x2000) == 0x2000 && (flags & 0x40) == 0x40) {
            userAcl.setAclType("Group");
        } else if((flags & 0x40) == 0x40) {
            userAcl.setAclType("Group");
            int groupId = ace.a_who;
            userAcl.setGroupId(groupId);
            UserGroup usrGrp = new UserGroup();
            String groupName = usrGrp.getGroupName(groupId);
            userAcl.setAclGroup(groupName);
        } else if((flags & 0x1000) == 0x1000) {
            userAcl.setAclType("Owner");
        } else if((flags & 0x8000) == 0x8000) {
            userAcl.setAclType("Owner_Rights");
        } else {
            userAcl.setAclType("User"); //This is a user or an unknown situation
            int userId = ace.a_who;
            userAcl.setUserId(userId);
            UserGroup usrGrp = new UserGroup();
            String userName = usrGrp.getUserName(userId);
            userAcl.setAclUser(userName);
        }
        // Both 0x1 and 0x2 give "Both", either one alone gives "Files" or "Directories", and
        // neither gives "None", mirroring the flags set when writing.
        if((flags & 0x1) == 0x1 && (flags & 0x2) == 0x2) {
            userAcl.setAclInheritanceFlag("Both");
        } else if((flags & 0x1) == 0x1) {
            userAcl.setAclInheritanceFlag("Files");
        } else if((flags & 0x2) == 0x2) {
            userAcl.setAclInheritanceFlag("Directories");
        } else {
            userAcl.setAclInheritanceFlag("None");
        }
    }
    
    /**
     * Turns a user name into its numeric id, throwing RuntimeException when the lookup returns -1;
     * one unknown name therefore aborts a whole ACL conversion.
     */
    public static int getUserIdFromName(String userName) {
        UserGroup usrGrp = new UserGroup();
        int uId = usrGrp.getUserUid(userName);
        if(uId == -1) {
            throw new RuntimeException("UserName invalid!");
        }
        return uId;
    }
    
    /**
     * Group counterpart of getUserIdFromName, throwing RuntimeException for an unknown name.
     */
    public static int getGroupIdFromName(String groupName) {
        UserGroup usrGrp = new UserGroup();
        int gId = usrGrp.getGroupId(groupName);
        if(gId == -1) {
            throw new RuntimeException("GroupName invalid!");
        }
        return gId;
    }
    
    /**
     * Returns whatever the group lookup gives, without checking for an unknown id.
     */
    public static String getGroupNameFromGroupId(int groupId) {
        UserGroup usrGrp = new UserGroup();
        return usrGrp.getGroupName(groupId);
    }
    
    /**
     * A dataset counts as shared when either sharenfs or sharesmb holds any value other than
     * "off", including an option string; a null value counts as not shared.
     */
    public static boolean isDatasetSharedOverNFSOrCIFS(ZFSObject zfsShare) {
        String sharedOverNFS = zfsShare.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
        String sharedOverCIFS = zfsShare.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
        boolean shared = false;
        if(sharedOverNFS != null && !"off".equals(sharedOverNFS)) {
            shared = true;
        }
        if(sharedOverCIFS != null && !"off".equals(sharedOverCIFS)) {
            shared = true;
        }
        return shared;
    }
    
    /**
     * Converts the UserACL list into ace_t entries in list order, then appends the audit entries
     * of the file's current ACL. Allow and deny entries of the current ACL are not carried over,
     * so the result replaces them entirely.
     */
    public static ace_t[] initACLDatastructureForSettingOnShares(ArrayList<UserACL> userAclList, ACL currentAcl) {
        // Now let us initialize the ACL datastructure for setting the ACLs on the Share
        ArrayList<ace_t> fAclList = new ArrayList();
        
        for(int i=0 ; i<userAclList.size() ; i++) {
            UserACL userAcl = userAclList.get(i);
            ace_t entry = new ace_t();
            entry.a_access_mask = userAcl.getAclVal();
            logger.debug("Obtained acl value as: {} AclMode: {}", userAcl.getAclVal(), userAcl.getAclMode());
            // Only the exact text "Allow" produces an allow entry; any other mode, null included,
            // produces a deny entry.
            if("Allow".equals(userAcl.getAclMode())) {
                entry.a_type = 0;
            } else {
                entry.a_type = 1;
            }
            short flags = 0;
            
            
            String aclType = userAcl.getAclType();
            if("User".equals(aclType)) {
                String uName = userAcl.getAclUser();
                int uId = 0;
                // A blank or missing name falls back to the numeric id stored on the UserACL; a
                // given name is trimmed and resolved, and an unknown one throws.
                if(uName == null || uName.trim().equals("")) {
                    uId = userAcl.getUserId();
                } else {
                    uId = getUserIdFromName(uName.trim());
                }
                entry.a_who = uId;
            } else if("Group".equals(aclType)) {
                String gName = userAcl.getAclGroup();
                int gId = 0;
                if(gName == null || gName.trim().equals("")) {
                    gId = userAcl.getGroupId();
                } else {
                    gId = getGroupIdFromName(gName.trim());
                }
                entry.a_who = gId;
                flags |= 0x40;
            } else if("Everyone".equals(aclType)) {
                flags |= 0x4000;
            } else if("Owner_Rights".equals(aclType)) {
                flags |= 0x8000;
            } else if("Owner".equals(aclType)) {
                flags |= 0x1000;
            } 
            else {
                // Any other type, null included, throws and aborts the whole conversion, so no
                // partial array is returned.
                throw new RuntimeException("Unsupported ACL Type!");
            }
            
            
            String inheritanceFlag = userAcl.getAclInheritanceFlag();
            // Unknown inheritance text adds no flag, just like "None".
            if(!"None".equals(inheritanceFlag)) {
                if("Files".equals(inheritanceFlag)) {
                    flags |= 0x1;
                } else if("Directories".equals(inheritanceFlag)) {
                    flags |= 0x2;
                } else if("Both".equals(inheritanceFlag)) {
                    flags |= 0x2;
                    flags |= 0x1;
                }
            }
            
            entry.a_flags = flags;
            fAclList.add(entry);
        }
        
        if(fAclList.size() < 1) {
            // No entries supplied: fall back to a single everyone@ deny entry
            ace_t entry = new ace_t();
            entry.a_access_mask = 2032127;
            entry.a_type = 1;
            short flags = 0;
            flags |= 0x4000;
            entry.a_flags = flags;
            fAclList.add(entry);
        }
        
        // Keep the existing audit entries (type 2)
        try {
            ace_t[] oldAcl = currentAcl.getAcl();
            for(int i =0 ;i < oldAcl.length; i++) {
                // Audit entries are those of type 2; they are appended after the new entries,
                // keeping their order from the current ACL.
                if(oldAcl[i].a_type == 2) {
                    fAclList.add(oldAcl[i]);
                }
            }
        } catch(Exception e) {
            logger.error("Failed to read ACL; unable to merge Audit ACEs into new ACL!",e);
        }

        ace_t[] aceArray = new ace_t[fAclList.size()];
        for(int i=0 ; i<fAclList.size() ; i++) {
            aceArray[i] = fAclList.get(i);
        }
        return aceArray;
    }
    
    /**
     * Loads NFS and SMB sharing state into a share from the two ZFS properties, either of which
     * may be null. "on" and "off" are stored as they are; any other value is an option string that
     * ACLParseHelper parses into network ACLs, the sharing flag then being set to "on". Override
     * flags are only set to true here, never cleared.
     */
    public static void loadShareObjNetworkACLs(Share share, ZFSProperty sharenfsProp, ZFSProperty sharesmbProp) {
        String sharenfs = null;
        String sharesmb = null;
        if(sharenfsProp != null)
            sharenfs = sharenfsProp.getValue();
        if(sharesmbProp != null)
            sharesmb = sharesmbProp.getValue();
        
        if(sharenfs != null) {
            // The override flag is set only for values set explicitly, neither inherited nor
            // default.
            if(sharenfsProp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED && sharenfsProp.getSource() != zprop_source_t.ZPROP_SRC_DEFAULT) {
                share.setOverrideSharenfs(true);
            }
            
            if("on".equals(sharenfs)) {
                share.setSharenfs(sharenfs);
            } else if("off".equals(sharenfs)) {
                share.setSharenfs(sharenfs);
            } else {
                share.setSharenfs("on");
                StringBuilder nameStringBuilder = new StringBuilder();
                StringBuilder guestStatus = new StringBuilder();
                StringBuilder secStringBuilder = new StringBuilder();
                StringBuilder anonBuilder = new StringBuilder();
                // parseACLList fills the four StringBuilders as out-parameters: the share name,
                // the guest setting, the security mode and the anonymous id.
                ArrayList<NetworkACL> nfsACLList = ACLParseHelper.parseACLList(sharenfs, "NFS", nameStringBuilder, guestStatus, secStringBuilder, anonBuilder);
                share.setNfsNetworkACLList(nfsACLList);
                if(anonBuilder.length() > 0) {
                    share.setAnonymousIdFromField(anonBuilder);
                }
                if(SECURITY_KERBEROS.equals(secStringBuilder.toString())) {
                    share.setKrbStatus(true);
                }
            }    
        }
        
        if(sharesmb != null) {
            if(sharesmbProp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED && sharesmbProp.getSource() != zprop_source_t.ZPROP_SRC_DEFAULT) {
                share.setOverrideSharesmb(true);
            }
            if("on".equals(sharesmb)) {
                share.setSharesmb(sharesmb);
            } else if("off".equals(sharesmb)) {
                share.setSharesmb(sharesmb);
            } else {
                share.setSharesmb("on");
                StringBuilder nameStringBuilder = new StringBuilder();
                StringBuilder guestStatus = new StringBuilder();
                StringBuilder secStringBuilder = new StringBuilder();
                StringBuilder anonBuilder = new StringBuilder();
                ArrayList<NetworkACL> smbACLList = ACLParseHelper.parseACLList(sharesmb, "CIFS", nameStringBuilder, guestStatus, secStringBuilder, anonBuilder);
                share.setSmbNetworkACLList(smbACLList);
                // The override check above runs first and decides this branch. When SMB sharing is
                // not overridden, the display name is built from the dataset name parts after the
                // first two, joined with "_": "tank/c/proj/db" gives "proj_db". When it is
                // overridden, the parsed name is used if present, and otherwise the share keeps
                // its current display name.
                if(!share.isOverrideSharesmb()) {
                    String zfsDataSetName = share.getZfsDataSetName();
                    String[] components = zfsDataSetName.split("/");
                    StringBuilder cifsDisplayNameBuilder = new StringBuilder();
                    for(int i=2 ; i< components.length ; i++) {
                        if(cifsDisplayNameBuilder.length() > 0) {
                            cifsDisplayNameBuilder.append("_").append(components[i]);
                        } else {
                            cifsDisplayNameBuilder.append(components[i]);
                        }
                    }
                    share.setCifsDisplayName(cifsDisplayNameBuilder.toString());
                } else {
                    if(nameStringBuilder.length() > 0) {
                        String dispName = nameStringBuilder.toString();
                        share.setCifsDisplayName(dispName);
                    }
                }
                // Boolean.parseBoolean accepts only "true", ignoring case, so an empty builder
                // gives false.
                share.setGuestStatus(Boolean.parseBoolean(guestStatus.toString()));
            } 
        }
    }
    
    /**
     * Project version of loadShareObjNetworkACLs that takes the raw values directly. It records no
     * override flags, display name or guest status, only the sharing flags, parsed network ACLs,
     * anonymous id and Kerberos status.
     */
    public static void loadProjectObjNetworkACLs(Project project, String sharenfs, String sharesmb) {
        if(sharenfs != null) {
            if("on".equals(sharenfs)) {
                project.setSharenfs(sharenfs);
            } else if("off".equals(sharenfs)) {
                project.setSharenfs(sharenfs);
            } else {
                project.setSharenfs("on");
                StringBuilder nameStringBuilder = new StringBuilder();
                StringBuilder guestStatus = new StringBuilder();
                StringBuilder secStringBuilder = new StringBuilder();
                StringBuilder anonBuilder = new StringBuilder();
                ArrayList<NetworkACL> nfsACLList = ACLParseHelper.parseACLList(sharenfs, "NFS", nameStringBuilder, guestStatus, secStringBuilder, anonBuilder);
                project.setNfsNetworkACLList(nfsACLList);
                if(anonBuilder.length() > 0) {
                    project.setAnonymousIdFromField(anonBuilder);
                }
                if(SECURITY_KERBEROS.equals(secStringBuilder.toString())) {
                    project.setKrbStatus(true);
                }
            }    
        }
        
        if(sharesmb != null) {
            if("on".equals(sharesmb)) {
                project.setSharesmb(sharesmb);
            } else if("off".equals(sharesmb)) {
                project.setSharesmb(sharesmb);
            } else {
                project.setSharesmb("on");
                StringBuilder nameStringBuilder = new StringBuilder();
                StringBuilder guestStatus = new StringBuilder();
                StringBuilder secStringBuilder = new StringBuilder();
                StringBuilder anonBuilder = new StringBuilder();
                ArrayList<NetworkACL> smbACLList = ACLParseHelper.parseACLList(sharesmb, "CIFS", nameStringBuilder, guestStatus, secStringBuilder, anonBuilder);
                project.setSmbNetworkACLList(smbACLList);
            } 
        }
    }
    
    /**
     * Reverts each named property on the dataset to its inherited value. "mountpoint" is skipped
     * in the loop and handled last, after every other property has been reverted.
     */
    public static void inheritProperties(ZFSObject zfsShare, HashSet<String> inheritedProps, Share share) {
        Iterator<String> iter = inheritedProps.iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            if("mountpoint".equals(key)) {
                continue;
            }
            zfsShare.inheritProperty(key, false);
        }
        if(inheritedProps.contains("mountpoint")) {
            // Inherit the mountpoint only if it is not already inherited
            Collection<zfs_prop_t> zfsProps = new ArrayList();
            zfsProps.add(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
            Map<zfs_prop_t, ZFSProperty> resultMap = zfsShare.getZfsPropertyObj(zfsProps);
            ZFSProperty zp = resultMap.get(zfs_prop_t.ZFS_PROP_MOUNTPOINT); 
            // The source is read again just before inheriting, so a mount point that is already
            // inherited is left alone.
            if(zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
                zfsShare.inheritProperty("mountpoint", false);
            } else {
                logger.debug("Mountpoint property is already inherited so not trying to inherit again");
            }
        }
    }
    
    /**
     * Reverts every named property on the volume to its inherited value, with no special handling
     * for any name.
     */
    public static void inheritProjectPropertiesToVolume(ZFSObject zfsVol, HashSet<String> inheritedProps) {
        
        for(String key : inheritedProps) {
            
            zfsVol.inheritProperty(key, false);
        }
    }
    
    /**
     * Returns true when the share's nbmand differs from the dataset's, including when the dataset
     * value is null. The share's nbmand must be non-null.
     */
    public static boolean isNBMandChanged(Share share, ZFSObject zfsShare) {
        String nbmand = zfsShare.getZfsProperty(zfs_prop_t.ZFS_PROP_NBMAND);
        if(share.getNbmand().equals(nbmand))
            return false;
        return true;    
    }
    
    /**
     * Refuses "/", anything under the deny list, and any existing file or non-empty directory; a
     * missing path or an empty directory passes. A valid path must then not clash with existing
     * mount points, and for a share that is not a sub-share no ancestor directory may be a mount
     * point. Most refusals throw a plain Exception, while an ancestor clash throws ZebiException.
     */
    public static void validateMountpoint(String mountpoint, ProjectService projectService, Boolean isSubShare, String oldMountPoint) throws Exception {
        
        boolean valid=true;
        if(mountpoint.equals("/"))
            valid=false;
        else if(isMountPointInDenyList(mountpoint))
            valid=false;
        else if(isMountpointAFileOrNonEmptyFolder(mountpoint))
            valid=false;
                
        if(valid){
            
            // oldMountPoint is passed to the existing-mount-point check together with the new
            // path; a clash throws before the ancestor walk starts.
            if(projectService.checkIfMountpointExists(mountpoint, oldMountPoint,true))
                throw new Exception(mountpoint+" conflicts with existing mountpoints. Please choose some other.");
            if(!isSubShare) {
                // The walk expects an absolute path. "/export/p/db" checks "/export/p" and then
                // "/export", and stops when the remaining text is empty; a path without any slash
                // would make substring throw.
                String tempMountPoint = mountpoint.substring(0,mountpoint.lastIndexOf('/'));
                while(!tempMountPoint.equals("")) {
                    if(projectService.checkIfMountpointExists(tempMountPoint,null,false)) {
                        logger.warn("Mountpoint inside an existing mountpoint is not allowed.");
                        throw new ZebiException("Mountpoint inside an existing mountpoint :"+tempMountPoint+" is not allowed.");
                    }
                    tempMountPoint = tempMountPoint.substring(0,tempMountPoint.lastIndexOf('/'));
                }
            }
        } else {
            throw new Exception(mountpoint+" cannot be chosen as a mountpoint. Please choose some other.");
        }
        
    }
    
    /**
     * A directory that cannot be listed, for which list returns null, is treated like an empty one
     * and allowed.
     */
    private static boolean isMountpointAFileOrNonEmptyFolder(String mountpoint) {
        File f = new File(mountpoint);
        if(f.exists()) {
            if(f.isFile()) {
                return true;
            } else {
                String[] folderListing = f.list();
                if(folderListing != null && folderListing.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The trailing slash keeps prefixes on name boundaries: "/usr" becomes "/usr/" and is refused,
     * while "/usrdata/" matches no entry.
     */
    private static boolean isMountPointInDenyList(String mountpoint) {
        
        if(!mountpoint.endsWith("/"))
            mountpoint = mountpoint+"/";
        for(String s : MOUNTPOINT_DENY_LIST)
        {
            if(mountpoint.startsWith(s))
                return true;
        }
        return false;
    }

    /**
     * Works out the mount point a share would inherit from its parent dataset and validates it.
     * The parent is pool/container/project, for example "tank/c/proj", extended by the parent
     * hierarchy for a sub-share. The parent must be a filesystem, or the cast throws
     * ClassCastException.
     */
    public static void validateMountpointUsingParent(Share share, LibZFS libzfs, ProjectService projectService, String oldMountPoint) throws Exception {
        boolean isSubShare = false;
        String parentPath = share.getPoolName()+'/'+share.getContainerName()+'/'+share.getProjectName();
        if(share instanceof SubShare) {
            isSubShare = true;
            parentPath+= "/"+((SubShare)share).getParentHierarchy();
        }
        ZFSObject zfsObj = libzfs.open(parentPath);
        ZFSFileSystem fs = (ZFSFileSystem)zfsObj;
        String mountpoint = fs.getMountPoint().toString();
        String childMountpoint = mountpoint+'/'+share.getName();
        logger.debug("Validating project inherited mountpoint...");
            
        // The handle is disposed before validation runs, so a validation exception cannot leave it
        // open.
        zfsObj.dispose();
    
        validateMountpoint(childMountpoint, projectService,isSubShare,oldMountPoint);

    }

    /**
     * Asks the helper script for the NFS server status; only exit status 0 together with the
     * trimmed reply "online" counts as enabled.
     */
    public static boolean checkIfNFSEnabled(CommandExecutor commandExecutor) {
        String response = commandExecutor.executeCBCommandString("findServiceStatus nfs/server", "misc.pl");
        int exitStatus = commandExecutor.getExitStatus();
        if(exitStatus == 0 && "online".equals(response.trim())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends a slash before the prefix test so that "/export/a" counts as the parent of
     * "/export/a/b" but not of "/export/ab". A key equal to the mount point without a trailing
     * slash does not match.
     */
    public static boolean isShareMountpointParentOfAnother(String mountPoint, Map<String,String> mountPoints) {
        if(mountPoint != null && !mountPoint.endsWith("/")) {
            mountPoint = mountPoint+"/";
        }
        for(String mp : mountPoints.keySet()) {
            if(mp.startsWith(mountPoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the dataset of the first mounted share whose mount point equals or prefixes the
     * given path. When several mount points match, which one is returned depends on the map's
     * iteration order. forceRead is passed to DataCollector to choose between a fresh and a stored
     * reading.
     */
    public static String findDatasetNameFromMountpoint(String mountPoint,boolean forceRead) {

        HashMap<String,String> mountedShareMap = DataCollector.getMountedShareMap(forceRead);
        for(String mp : mountedShareMap.keySet()) {
            if(mountPoint.equals(mp) || mountPoint.startsWith(mp)) {
                return mountedShareMap.get(mp);
            } 
        }
        return null;

    }

    /**
     * Uses the stored reading of the mounted share map rather than forcing a new one.
     */
    public static String findDatasetNameFromMountpoint(String mountPoint) {

        return findDatasetNameFromMountpoint(mountPoint,false);
    }

    public static Map<String, String> getMountedShareMap() {
        return DataCollector.getMountedShareMap();
    }

    /**
     * Records ACL entries added since the older list as migration rows, or, when nothing was
     * added, the entries removed from it, and starts the migrator for the share's pool. When the
     * newer list both adds and drops entries, only the additions are recorded. Equality of entries
     * comes from UserACL's own equals and hashCode.
     */
    public static String dealWithACLMigrationForExistingData(ArrayList<UserACL> olderAclList, ArrayList<UserACL> newerAclList, String mountPoint, ACLMigrationEntityDao aclMigrationEntityDao, ACLMigratorService aclMigratorService,Share share, EventCreatorIF eventCreatorIF) {
        HashSet<UserACL> olderAclSet = new HashSet();
        HashSet<UserACL> newerAclSet = new HashSet();
        olderAclSet.addAll(olderAclList);
        newerAclSet.addAll(newerAclList);
        HashSet<UserACL> diffSet = new HashSet();
        diffSet.addAll(newerAclSet);
        diffSet.removeAll(olderAclSet);
        boolean addition = true;
        if(diffSet.size() < 1) {
            addition = false;
            diffSet.clear();
            diffSet.addAll(olderAclSet);
            diffSet.removeAll(newerAclSet);
        }
        boolean migrationNeeded = false;
        // Create an entry in DB for each
            String jobID = UUID.randomUUID().toString();
            for(UserACL uAcl : diffSet) {
                // Entries whose inheritance flag is "None" are skipped, so a change made only of
                // such entries inserts nothing and leads to the not-required event below.
                if(!"None".equals(uAcl.getAclInheritanceFlag())) {// No migration if aclInheritFlag is NONE
                    ACLMigrationEntity ame = new ACLMigrationEntity();
                    ame.setAddition(addition);
                    ame.setMountPoint(mountPoint);
                    ame.setUserACL(uAcl);
                    ame.setJobId(jobID);
                    aclMigrationEntityDao.insert(ame);
                    migrationNeeded = true;
                }
            }
            // The migrator is started only when at least one row was inserted. Otherwise an
            // ACL_MIGRATION_NOT_REQUIRED event is sent for the dataset owning the mount point. The
            // job id is returned in both cases; a failure to start the migrator is logged and its
            // rows stay in the database.
            if(migrationNeeded) {
                try {
                    aclMigratorService.run("ACLMigrator", share.getPoolName());
                } catch(Exception e) {
                    logger.error("Failed to start ACL migrator for job {} on {}", jobID, mountPoint, e);
            
                }
            } else {

                // We should raise an event
                String uuid = UUID.randomUUID().toString();
                
                // The event's entity name comes from the mounted share map and is null when no
                // mount point matches.
                String entityName = findDatasetNameFromMountpoint(mountPoint);
                Map<String,String> descriptionParameters = new HashMap();
                descriptionParameters.put("<share_name>", entityName);
                ACLEventData aclEventData = new ACLEventData();
                EventGeneralData eventGeneralData = new EventGeneralData(uuid, entityName, "sub-project-service", descriptionParameters);
                ACLEventTypeIF aclEventTypeIF = ACLEventTypeIF.ACL_MIGRATION_NOT_REQUIRED;
                eventCreatorIF.createAndSendEvent(ACLEventIF.class, aclEventTypeIF, eventGeneralData, aclEventData);
            }

            return jobID;
    }

    /**
     * Applies the share's autohome user quota to every user that the autohome usage data lists,
     * setting "userquota@<user>" on the dataset. A disabled quota is written as "none".
     */
    public static void migrateAHUserQuotaValue(ZFSObject zfsShare, Share share, AutoHomeService ahService, ADService adService) {

        /*
         * Set the userquota value on all autohome users.
         * Get domain name if necessary and combine it to user@domain
         */

        ActiveDirectory ad = adService.getCurrentActiveDirectoryConfig();
        String domainName = null;
        // Only the join mode "DOMAIN" adds a domain, turning each user into "user@domain".
        if("DOMAIN".equals(ad.getJoinMode())) {
            domainName = ad.getDomainName();
        }
        HashMap<String,String> ahUsers = ahService.getAutohomeUsageData();
        String userQuota = "none";
        if(share.isUserQuotaEnabled()) {
            // The quota text is the value followed directly by its metric, for example 10.0 and
            // "GiB" give "10.0GiB", which LibZFS.toSize turns into the number written.
            userQuota = String.valueOf(LibZFS.toSize(share.getUserQuota()+share.getUserQuotaMetric()));
        }
        for(String user : ahUsers.keySet()) {
            try {
                if(domainName != null) {
                    user = user + "@"+domainName;
                }
                // A failure for one user is logged and the loop goes on with the next, so the
                // other users still get their quota.
                zfsShare.setProperty("userquota@"+user, userQuota);
            } catch(Exception e) {
                logger.error("Exception when trying to set userquota: ",e);
            }
        }

    }

    /**
     * Runs the helper script on each call and looks up the exact mount point, returning null when
     * it is absent or the script fails.
     */
    public static String getDatasetFromMountpoint(String mountpoint, CommandExecutor commandExecutor) {
        HashMap<String,String> mountpointDatasetMap = getMountpointDatasetMap(commandExecutor);
        return mountpointDatasetMap.get(mountpoint);
    }

    /**
     * Parses the helper script's output into a map from mount point to dataset. A non-zero exit
     * status or empty output gives an empty map rather than an error.
     */
    public static HashMap<String,String> getMountpointDatasetMap(CommandExecutor commandExecutor) {
        String output = commandExecutor.executeCBCommandString("getMountpointDatasetMap", "misc.pl");
        int exitStatus = commandExecutor.getExitStatus();
        HashMap<String,String> mountpointDatasetMap = new HashMap();
        if(exitStatus != 0 || output == null || output.length() < 1) {
            return mountpointDatasetMap;
        }
        String[] rows = output.split("\n");
        for(String row : rows) {
            if(row == null) {
                continue;
            }
            // Each row is split at its first space, dataset before and mount point after:
            // "tank/c/proj /export/proj" maps "/export/proj" to "tank/c/proj". Rows are expected
            // to contain a space; rows where either side is empty are dropped.
            int spaceIndex = row.indexOf(" ");
            String ds = row.substring(0, spaceIndex).trim().replaceAll("\n", "");
            String mp = row.substring(spaceIndex, row.length()).trim().replaceAll("\n", "");
            if(ds.length() > 0 && mp.length() > 0) {
                mountpointDatasetMap.put(mp, ds);
            }
        }
        return mountpointDatasetMap;
    }

    /**
     * Returns a value from 0 to 9999 inclusive, drawn from the shared generator.
     */
    public static int getRandomValue() {
        return RANDOM_GENERATOR.nextInt(RANDOM_GENERATOR_LIMIT);
    }

    /**
     * Loads the project and returns its stored default views. Any protocol other than exactly
     * "iSCSI" returns the FC views, and the project must exist.
     */
    public static List<ITView> fetchDefaultViewsFromProject(String poolName, String projectName, String protocol, ProjectService projectService) {
        Project project = projectService.findProject(poolName, projectName);
        List<ITView> itViewList = null;
        if("iSCSI".equals(protocol)) {
            itViewList = project.getDefaultIscsiViews();
        } else {
            itViewList = project.getDefaultFcViews();
        }
        return itViewList;
    }

    /**
     * Converts a size in the given unit to bytes through SizeUtil; the size must be non-null
     * because it is unboxed.
     */
    public static long getBytesFromVariousScales(Double size, String units) {
        
        return SizeUtil.convertUnitToBytes(size.doubleValue(), units);
    }
    
    /**
     * Case-sensitive membership test on the project's intended protocols. A null project or a
     * protocol that StringUtil.isWhite flags is logged and gives false. Unlike the purpose-based
     * isProtocolSupported, this looks only at what the project itself lists.
     */
    public static boolean isProtocolSupported(Project project, String protocol) {
        boolean isProtocolSupported = false;
        if(project != null && !StringUtil.isWhite(protocol)) {
            List<String> protocolList = project.getIntendedProtocolList();
            isProtocolSupported = protocolList.contains(protocol);
        } else {
            logger.error("Either project is null or protocol is empty");
        }
        return isProtocolSupported;
    }
    
    /**
     * Names the compression class of an algorithm by comparing it, ignoring case, with the pool's
     * "ocompress" and "zcompress" settings. "off" is checked first, and "ocompress" wins if both
     * settings are equal. An algorithm matching neither gives null, while a null map, a missing
     * key or a null algorithm throws ZebiException.
     */
    public static String mapCompressionAlgorithmToCompressionClass(Map<String, String> poolCompressionMap, String compressionAlgorithm){
        if(null == poolCompressionMap){
            throw new ZebiException("Internal Error. Got unexpected null compression property map.");
        }
        String ocompress = poolCompressionMap.get("ocompress");
        String zcompress = poolCompressionMap.get("zcompress");
        if(null == ocompress || null == zcompress){
            throw new ZebiException("Internal Error. Got unexpected pool compression properties.");
        }
        if(null == compressionAlgorithm){
            throw new ZebiException("Internal Error. Got an unexpected null compression algorithm.");
        }
        String compressionClass = null;
        if(compressionAlgorithm.equalsIgnoreCase("OFF")) {
            compressionClass = "OFF";
        }
        else if(compressionAlgorithm.equalsIgnoreCase(ocompress)) {
            compressionClass = "Optimal Performance";
        }
        else if(compressionAlgorithm.equalsIgnoreCase(zcompress)) {
            compressionClass = "High Compression";
        }
        return compressionClass;
    }
    
    /**
     * Same as isProtocolSupported(Project, String), but compares each listed protocol ignoring
     * case, so "iscsi" matches "iSCSI".
     */
    public static boolean isProtocolSupportedIgnoreCase(Project project, String protocol) {
        boolean isProtocolSupported = false;
        if(project != null && !StringUtil.isWhite(protocol)) {
            List<String> protocolList = project.getIntendedProtocolList();
            for(String localProtocol : protocolList) {
                if(localProtocol.equalsIgnoreCase(protocol)) {
                    isProtocolSupported = true;
                    break;
                }
            }
        } else {
            logger.error("Either project is null or protocol is empty");
        }
        return isProtocolSupported;
    }

    /**
     * Computes the djb2 hash of the mount point as an unsigned 64-bit value: start at 5381 and,
     * for each byte read as 0 to 255, multiply by 33 and add the byte. The bytes come from the
     * platform's default charset. Example: "/" is byte 47, giving 5381 * 33 + 47 = 177620.
     */
    public static BigInteger getMountpointHashcode(String mountPoint) {
        //java implementation for C unsigned long hash code (djb2)
        byte[] hashInBytes = mountPoint.getBytes();
        BigInteger ULONG_MAX_RANGE = new BigInteger("18446744073709551615");
        BigInteger ALLOWED_UNUMBERS = new BigInteger("18446744073709551616");
        int index=0;
        BigInteger hashValue = new BigInteger("5381");
        while (hashInBytes.length > index) {
            int c = Byte.toUnsignedInt(hashInBytes[index++]);
            hashValue = hashValue.shiftLeft(5).add(hashValue).add(BigInteger.valueOf(c));
            // Whenever the value passes the largest unsigned 64-bit number it is reduced modulo 2
            // to the 64th, matching the wraparound of an unsigned 64-bit long.
            if (hashValue.compareTo(ULONG_MAX_RANGE) == 1) {
                hashValue = hashValue.remainder(ALLOWED_UNUMBERS);
            }
        }
        return hashValue;
    }

    /**
     * Maps a purpose label shown in the UI to the internal volume purpose name, ignoring case. A
     * null or blank label throws ZebiException with an invalid-argument code.
     */
    public static String convertUIDisplayToSkywalkVolumePurpose(String uiDisplayVolumePurpose) {
        if (StringUtil.isWhite(uiDisplayVolumePurpose)) {
            throw new ZebiException("Volume purpose is invalid. A null or empty volume purpose was detected.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        List<String> expectedVolumePurposeList = new ArrayList<String>();
        expectedVolumePurposeList.add("Backup");
        expectedVolumePurposeList.add("Database");
        expectedVolumePurposeList.add("Storage");
        expectedVolumePurposeList.add("Virtual Server");
        expectedVolumePurposeList.add("VMware VDI");
        expectedVolumePurposeList.add("Hyper-V VDI");
        expectedVolumePurposeList.add("SQL Data");
        expectedVolumePurposeList.add("SQL Log");
        expectedVolumePurposeList.add("SQL Backup");
        expectedVolumePurposeList.add("SQL TempDB Data");
        expectedVolumePurposeList.add("SQL TempDB Log");
        expectedVolumePurposeList.add("SQL Large Object");
        expectedVolumePurposeList.add("Exchange Server 2010/2013 Database");
        expectedVolumePurposeList.add("Exchange Server 2010/2013 Log");
        expectedVolumePurposeList.add("Exchange Server 2007 Database");
        expectedVolumePurposeList.add("Exchange Server 2007 Log");
        expectedVolumePurposeList.add("Generic");
        
        // Labels that match no branch, a misspelt one included, fall back to "custom" without an
        // error, as "Generic" does explicitly.
        String skywalkVolumePurpose = "custom";
        if ("Database".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "custom_database";
        } else if ("Storage".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "custom_storage";
        }else if ("Backup".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "custom_backup";
        }else if ("Virtual Server".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "virtual_server";
        }else if ("VMware VDI".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "vmware_vdi";
        }else if ("Hyper-V VDI".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "hyperv_vdi";
        }else if ("SQL Data".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "sql_server_database";
        }else if ("SQL Log".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "sql_server_log";
        }else if ("SQL Backup".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "sql_server_backup";
        }else if ("SQL TempDB Data".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "sql_server_temp_db";
        }else if ("SQL TempDB Log".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "sql_server_temp_db_log";
        }else if ("SQL Large Object".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "sql_server_large_object";
        }else if ("Exchange Server 2007 Database".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "exchange_2007_server_database";
        }else if ("Exchange Server 2007 Log".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "exchange_2007_server_log";
        }else if ("Exchange Server 2010/2013 Database".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "exchange_2010_server_database";
        }else if ("Exchange Server 2010/2013 Log".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "exchange_2010_server_log";
        }else if ("Generic".equalsIgnoreCase(uiDisplayVolumePurpose)) {
            skywalkVolumePurpose = "custom";
        }
        return skywalkVolumePurpose;
    }
}
