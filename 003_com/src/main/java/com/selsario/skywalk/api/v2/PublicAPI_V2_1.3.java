package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service("publicAPI_V2_1")
@Validated

public class PublicAPI_V2_1 extends PublicAPI_V2  implements IPublicAPI_V2_1 {

    @Autowired
    private ProjectService projectService;
    
    @Autowired
    protected SubProjectService subProjectService;
    
    @Autowired
    private PoolService poolService;
    
    @Override
    public int removeSMBNetworkACLOnProject(String datasetPath, String type, String host) {
        Project project = getProjectFromDatasetPath(datasetPath);
        removeNetworkACL(project, type, host, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }
    
    @Override
    public int removeAllNFSNetworkACLsOnProject(String datasetPath) {
        Project project = getProjectFromDatasetPath(datasetPath);
        setNetworkACLs(project, new NetworkACL_V2_1[]{}, "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }
    
    @Override
    public int removeAllSMBNetworkACLsOnProject(String datasetPath) {
        Project project = getProjectFromDatasetPath(datasetPath);
        setNetworkACLs(project, new NetworkACL_V2_1[]{}, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }
    
    @Override
    public boolean isProjectExposedOverNFS(String datasetPath) {
        Project project = getProjectFromDatasetPath(datasetPath);
        try {
            subProjectService.checkIfOperationIsSupportedByProtocol(project, "NFS");
        } catch(ZebiException e) {
            logger.error(e.getMessage());
            return false;
        }
        return project.isNFSEnabled();
    }
    
    @Override
    public boolean isProjectExposedOverSMB(String datasetPath) {
        Project project = getProjectFromDatasetPath(datasetPath);
        try {
            subProjectService.checkIfOperationIsSupportedByProtocol(project, "SMB");
        } catch(ZebiException e) {
            logger.error(e.getMessage());
            return false;
        }
        return project.isSMBEnabled();
    }
    
    @Override
    public List<NetworkACL_V2_1> getNFSNetworkACLsOnProject(String datasetPath) {
        Project project = getProjectFromDatasetPath(datasetPath);
        return getNetworkACLs(project, "NFS");
    }
    
    @Override
    public List<NetworkACL_V2_1> getSMBNetworkACLsOnProject(String datasetPath) {
        Project project = getProjectFromDatasetPath(datasetPath);
        return getNetworkACLs(project, "SMB");
    }
    
    protected Share getShareFromDatasetPath(String datasetPath) {
        // The path must have at least four '/'-separated parts, as in "pool/Local/project/share".
        // A project path such as "pool/Local/project" has three parts and is rejected.
        if(datasetPath == null || datasetPath.split("/").length < 4)
            throw new ZebiException("Dataset path is not valid for Share: " + datasetPath,
                                     ZebiErrorCode.EZEBI_INVALID_ARGUMENT,
                                     "Dataset path for Share is not correct, " +
                                     "make sure the path points to the specific Share");
        SubProject subProject = subProjectService.getSubProject(datasetPath);
        // A resolvable sub-project that is not a Share is still rejected.
        if (subProject instanceof Share)
            return (Share) subProject;
        throw new ZebiException(String.format("%s is not a share.", datasetPath),
                                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
    }
    
    protected Project getProjectFromDatasetPath(String datasetPath) {
        Project project = projectService.getProject(datasetPath);
        if (null == project) {
            throw new ZebiException("Cannot find the specified project '" + datasetPath + "'.",
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        return project;
    }
    
    private void setNetworkACLSOnShare(Share share, String shareType, ArrayList<NetworkACL> aclList) {
        boolean result = false;
        if ("NFS".equals(shareType)) {
            share.setNfsNetworkACLList(aclList);
            // The override flag is set on every save through this path, before persisting.
            share.setOverrideSharenfs(true);
            result = subProjectService.saveNFSPropertiesOfShare(share);
        } else if ("SMB".equals(shareType)) {
            share.setSmbNetworkACLList(aclList);
            share.setOverrideSharesmb(true);
            result = subProjectService.saveCIFSPropertiesOfShare(share);
        }
        // A failed save throws a general error. A share type other than NFS or SMB also ends here,
        // because result stays false.
        if (!result) {
            throw new ZebiException(ZebiErrorCode.EZEBI_GENERAL.getErrorDetails().getErrorMessage());
        }
    }
    
    /**
     * Unlike the share variant, an unknown share type is silently ignored here, and the save
     * result is not checked.
     */
    private void setNetworkACLSOnProject(Project project, String shareType, ArrayList<NetworkACL> aclList) {
        if ("NFS".equals(shareType)) {
            project.setNfsNetworkACLList(aclList);
            projectService.saveNFSPropertiesOfProject(project);
        } else if ("SMB".equals(shareType)) {
            project.setSmbNetworkACLList(aclList);
            projectService.saveCIFSPropertiesOfProject(project);
        }
    }
    
    private List<NetworkACL> getProjectNetworkACLs(Project project, String shareType) {
        if ("NFS".equals(shareType)) {
            return project.getNfsNetworkACLList();
        } else if ("SMB".equals(shareType)) { 
            return project.getSmbNetworkACLList();
        } else {
            throw new ZebiException("Invalid share type: " + shareType,
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }
    
    private List<NetworkACL> getShareNetworkACLs(Share share, String shareType) {
        if ("NFS".equals(shareType)) {
            return share.getNfsNetworkACLList();
        } else if ("SMB".equals(shareType)) { 
            return share.getSmbNetworkACLList();
        } else {
            throw new ZebiException("Invalid share type: " + shareType,
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }
    
    /*
     * shareType: NFS or SMB
     */
    private void setNetworkACLs(Object obj, NetworkACL_V2_1[] acls, String shareType) {
        // The share type is checked before the protocol check and before any list is built, so an
        // unknown type never reaches the services.
        if (!"NFS".equals(shareType)
                && !"SMB".equals(shareType)) {
            throw new ZebiException("Invalid share type: " + shareType,
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        
        subProjectService.checkIfOperationIsSupportedByProtocol(obj, shareType);
        
        // The stored list is replaced rather than merged. An empty array clears every ACL of that
        // protocol.
        ArrayList<NetworkACL> aclList = new ArrayList<NetworkACL>();
        for (NetworkACL_V2_1 networkACL : acls) {
            NetworkACL nAcl = new NetworkACL();
            nAcl.setShareType(shareType);
            // IP hosts are stored with a leading '@' and FQDN hosts as given. The caller's element
            // is overwritten with the stored form, so the input array is changed too.
            networkACL.host = "IP".equalsIgnoreCase(networkACL.hostType) ? addAtChar(networkACL.host) : networkACL.host;
            nAcl.setIP(networkACL.host);
            // Only the exact value "ro" gives read-only. Null or any other value gives read-write.
            if ("ro".equals(networkACL.accessMode)) {
                nAcl.setAccessMode("Read-Only");
            } else{
                nAcl.setAccessMode("Read-Write");
            }
            
            // Root access exists only for NFS. It is recorded both as a flag and as the ",root"
            // suffix that getNetworkACLs reads.
            if ("NFS".equals(shareType)) {
                if (networkACL.rootAccessForNFS) {
                    nAcl.setRootAccessForNFS(true);
                    nAcl.setAccessMode(nAcl.getAccessMode() + ",root");
                }
            }
            aclList.add(nAcl);
        }
        
        if (obj instanceof Project) {
            setNetworkACLSOnProject((Project)obj, shareType, aclList);
        } else if (obj instanceof Share) {
            setNetworkACLSOnShare((Share)obj, shareType, aclList);
        }
    }

    private void addNetworkACL(Object obj, String type, String host, String accessMode,
            boolean isRoot, String shareType) {
        subProjectService.checkIfOperationIsSupportedByProtocol(obj, shareType);
        
        ArrayList<NetworkACL> aclList = new ArrayList<NetworkACL>();
        
        // The list returned by the getter is the one held by the project or share. The new entry
        // is appended to it in place before it is persisted.
        if (obj instanceof Project) {
            aclList = (ArrayList<NetworkACL>)getProjectNetworkACLs((Project)obj, shareType);
        } else if (obj instanceof Share) {
            aclList = (ArrayList<NetworkACL>)getShareNetworkACLs((Share)obj, shareType);
        }
        
        host = "IP".equalsIgnoreCase(type) ? addAtChar(host) : host;
        
        // The comparison is against the '@' form, so an IP and an FQDN with the same text never
        // collide. The error message strips the '@' again for IP hosts.
        for (NetworkACL networkACL : aclList) {
            if (networkACL.getIP().equals(host)) {
                throw new ZebiException(
                        String.format("ACL: '%s' already exists",
                                "IP".equalsIgnoreCase(type) ? host.substring(1) : host),
                        ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
        }
        
        NetworkACL nAcl = new NetworkACL();
        nAcl.setShareType(shareType);
        host = "IP".equalsIgnoreCase(type) ? addAtChar(host) : host;
        nAcl.setIP(host);
        
        if ("ro".equals(accessMode)) {
            nAcl.setAccessMode("Read-Only");
        } else {
            nAcl.setAccessMode("Read-Write");
        }
        
        if ("NFS".equals(shareType)) {
            if (isRoot) {
                nAcl.setRootAccessForNFS(true);
                nAcl.setAccessMode(nAcl.getAccessMode() + ",root");
            }
        }
        aclList.add(nAcl);
        
        if (obj instanceof Project) {
            setNetworkACLSOnProject((Project)obj, shareType, aclList);
        } else if (obj instanceof Share) {
            setNetworkACLSOnShare((Share)obj, shareType, aclList);
        }
    }
    
    private void removeNetworkACL(Object obj, String type, String host, String shareType) {
        subProjectService.checkIfOperationIsSupportedByProtocol(obj, shareType);
        
        boolean found = false;
        
        ArrayList<NetworkACL> aclList = new ArrayList<NetworkACL>();
        
        if (obj instanceof Project) {
            aclList = (ArrayList<NetworkACL>)getProjectNetworkACLs((Project)obj, shareType);
        } else if (obj instanceof Share) {
            aclList = (ArrayList<NetworkACL>)getShareNetworkACLs((Share)obj, shareType);
        }
        
        host = "IP".equalsIgnoreCase(type) ? addAtChar(host) : host;
        
        // Only the first matching entry is removed. The list is then saved back whole.
        for(Iterator<NetworkACL> itr = aclList.iterator(); itr.hasNext(); ) {
            NetworkACL networkACL = itr.next();
            if (networkACL.getIP().equals(host)) {
                itr.remove();
                found = true;
                break;
            } 
        }
        
        // The message shows the stored form, so IP hosts appear with their '@'.
        if (!found) {
            throw new ZebiException(
                    "The specified ACL '" + host + "' does not belong to the dataset.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        
        if (obj instanceof Project) {
            setNetworkACLSOnProject((Project)obj, shareType, aclList);
        } else if (obj instanceof Share) {
            setNetworkACLSOnShare((Share)obj, shareType, aclList);
        }
    }
    
    private List<NetworkACL_V2_1> getNetworkACLs(Object obj, String shareType) {
        ArrayList<NetworkACL> aclList = new ArrayList<NetworkACL>();
        if (obj instanceof Project) {
            aclList = (ArrayList<NetworkACL>)getProjectNetworkACLs((Project)obj, shareType);
        } else if (obj instanceof Share) {
            aclList = (ArrayList<NetworkACL>)getShareNetworkACLs((Share)obj, shareType);
        }
        
        List<NetworkACL_V2_1> nAclList = new ArrayList<NetworkACL_V2_1>();
        for (NetworkACL networkACL : aclList) {
            NetworkACL_V2_1 nAcl = new NetworkACL_V2_1();
            nAcl.host = networkACL.getIP();
            if ('@' == nAcl.host.charAt(0)) {
                nAcl.hostType = "IP";
                nAcl.host = nAcl.host.substring(1);
            } else {
                nAcl.hostType = "FQDN";
            }
            
            // This is the inverse of the write path. "Read-Only" and "Read-Only,root" map to "ro",
            // and anything else maps to "rw".
            nAcl.accessMode = networkACL.getAccessMode().startsWith("Read-Only") ? "ro" : "rw";
            
            if ("NFS".equals(shareType)) {
                // The root flag is derived from the ",root" suffix that the add and set paths
                // append, for example "Read-Write,root". It is left unset for SMB.
                nAcl.rootAccessForNFS = networkACL.getAccessMode().endsWith(",root");
            }
            
            nAclList.add(nAcl);
        }
        return nAclList;
    }
    
    public String addAtChar(String IP) {
        if ('@' == IP.charAt(0))
            return IP;
        return "@" + IP;
    }
    
    protected Project createProjectTemplate(String poolName, String projectName) {
        
        Pool pool = poolService.findPoolByName(poolName);
        if (null == pool) {
            throw new ZebiException("Pool not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        
        Project p = new Project();
        
        p.setPurpose("custom");
        p.setPoolName(poolName);
        p.setProjectName(projectName);
        
        //Other properties are set later
        p.setEdit(false);
        p.setLocalDataset(true);
        p.setMountPoint("/export/" + projectName);
        List<String> intendedProtocolList = new ArrayList<String>();
        p.setIntendedProtocolList(intendedProtocolList);
        // The quota and reservation values are defaults only. Both are disabled below, and
        // createProject may replace the quota.
        p.setQuota(1.0);
        p.setQuotaMetric("GB");
        p.setReservation(1.0);
        p.setReservationMetric("GB");
         
        p.setDedup("on");
        p.setCopies("1");
        p.setPrimaryCache("all");
        p.setReadonly("off");
        p.setSecondaryCache("all");
        p.setLogbias("latency");
        
        // Templates are always local datasets: pool "p1" and project "x" give "p1/Local/x". The
        // same name is then used for the duplicate check below.
        p.setZfsDataSetName(poolName + "/" + "Local" + "/"  + projectName);
        
        p.setSharenfs("off");
        p.setSharesmb("off");
        
        p.setAclInherit("on");
        p.setAclMode("passthrough");
        p.setRecordSize("32KB");
        
        p.setDefaultVolumeSize(1.0);
        p.setDefaultVolumeSizeUnit("GB");
        p.setDefaultVolumeBlockSize("32KB");
        
        p.setQuotaEnabled(false);
        p.setReservationEnabled(false);
        
        if (projectService.getProject(p.getZfsDataSetName()) == null) {
            return p;
        }
        throw new ZebiException("Project with given name already exists!", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }
    
    /**
     * Synchronized, so the duplicate check in createProjectTemplate and the save are not
     * interleaved with another create or modify on this bean.
     */
    @Override
    public synchronized int createProject(Project_V2_1 input) {
        String result = "";
        if (input != null) {
            try {
                
                /*
                 * Creating project template and then reflecting passed properties    
                 */
                Project project = createProjectTemplate(input.poolName, input.projectName);
                
                // Every declared field of Project_V2_1 must also exist on Project under the same
                // name. Otherwise getDeclaredField throws, and the error surfaces as "Can't create
                // project".
                Field[] fields = Project_V2_1.class.getDeclaredFields();
                for (Field sourceField : fields) {
                    Field destField = Project.class.getDeclaredField(sourceField.getName());
                    sourceField.setAccessible(true);
                    destField.setAccessible(true);
                    
                    // Null fields keep the template default. Quota fields are handled after the
                    // loop. intendedProtocolList keeps the template's empty list.
                    if (sourceField.get(input) != null && 
                            !sourceField.getName().equalsIgnoreCase("quotaEnabled") && 
                            !sourceField.getName().equalsIgnoreCase("quotaInByte") && 
                            !sourceField.getName().equalsIgnoreCase("quota") && 
                            !sourceField.getName().equalsIgnoreCase("quotaMetric") &&
                            !sourceField.getName().equalsIgnoreCase("intendedProtocolList")) {
                        destField.set(project, sourceField.get(input));
                    }
                 }
                
                // quotaInByte takes precedence and switches the quota on, in bytes. For example,
                // 1073741824 is stored as quota 1.073741824E9 with metric "B". A true quotaEnabled
                // without bytes leaves the template's disabled quota.
                if (input.quotaInByte != null) {
                    project.setQuota(new Double(input.quotaInByte));
                    project.setQuotaMetric("B");
                    project.setQuotaEnabled(true);
                }
                else if ( !  input.quotaEnabled )
                {
                    project.setQuotaEnabled( false );
                }
                
                result = projectService.saveGeneralPropertiesOfProject(project);
            } catch (ZebiException e) {
                throw new ZebiException(e);
            } catch (Exception e) {
                throw new ZebiException("Can't create project: " + e.getMessage(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
        // A null input skips creation and reports failure. Any save result other than "success"
        // also reports failure.
        return result.equals("success")? IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value() : IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_FAILED.value();
    }
    
    @Override
    public synchronized int modifyProjectProperties(String zfsDataPath , Project_V2_1 projectProperties ) {
        
        Project project = getProjectFromDatasetPath( zfsDataPath );
        String result = "";
        
        // A null properties object saves nothing and reports failure.
        if ( projectProperties != null ) {
            setProjectProperties(project, Project_V2_1.class, projectProperties, projectProperties.compressionClass, projectProperties.compression,
                    projectProperties.poolName, projectProperties.projectName,
                    projectProperties.intendedProtocolList,
                    projectProperties.quotaInByte,
                    projectProperties.quotaEnabled);
            result = projectService.saveGeneralPropertiesOfProject(project);
        }    
        
        return result.equals("success")? IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value() : IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_FAILED.value();
    }
    
    protected void setProjectProperties(Project project, Class<?> sourceClass
            , Object sourceObject, String compressionClass, String compression,
            String poolName, String projectName,
            List<String> intendedProtocolList,
            Long quotaInByte,
            boolean quotaEnabled) {
        
        try {
            
            // When only compression is given, the stored compression class is cleared.
            if ( null == compressionClass && compression != null ) {
                project.setCompressionClass(null);
            }
            
            // Pool name, project name and intended protocols are fixed at creation. Supplying any
            // of them rejects the whole update before any field is copied. For example, poolName
            // plus projectName gives "poolName, projectName properties can only be set once...".
            if (poolName != null || projectName != null || intendedProtocolList != null) {
                List<String> doNotModifyFieldList = new ArrayList<String>();
                
                if (poolName != null) {
                    doNotModifyFieldList.add("poolName");
                }
                
                if (projectName != null) {
                    doNotModifyFieldList.add("projectName");
                }
                
                if (intendedProtocolList != null) {
                    doNotModifyFieldList.add("intendedProtocolList");
                }
                
                String errorMessage = StringUtils.join(doNotModifyFieldList, ", ");
                if (doNotModifyFieldList.size() == 1) {
                    errorMessage += " property";
                } else {
                    errorMessage += " properties";
                }
                errorMessage += " can only be set once at the time the project is created and cannot be updated afterwards.";
                                
                throw new ZebiException(errorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            
            List<Field> fields = new ArrayList<Field>();
            // Fields of sourceClass and all its superclasses are copied. Each copied field must be
            // declared on Project itself, because getDeclaredField does not search superclasses.
            for (Class<?> c = sourceClass; c != null; c = c.getSuperclass()) {
                fields.addAll(Arrays.asList(c.getDeclaredFields()));
              }
            
            for ( Field sourceField : fields ) {
                sourceField.setAccessible(true);
                
                // Null fields leave the project unchanged. Quota fields and space-usage threshold
                // fields are never copied by this method.
                if (sourceField.get(sourceObject) != null
                        && !sourceField.getName().equalsIgnoreCase("quotaEnabled") 
                        && !sourceField.getName().equalsIgnoreCase("quotaInByte") 
                        && !sourceField.getName().equalsIgnoreCase("quota") 
                        && !sourceField.getName().equalsIgnoreCase("quotaMetric")
                        && !sourceField.getName().equalsIgnoreCase("overrideSpaceUsageThreshold")
                        && !sourceField.getName().equalsIgnoreCase("spaceUsageWarningThreshold")
                        && !sourceField.getName().equalsIgnoreCase("spaceUsageCriticalThreshold")
                        && !sourceField.getName().equalsIgnoreCase("spaceUsageThresholdStatus")
                        ) {
                    Field destField = Project.class.getDeclaredField(sourceField.getName());
                    destField.setAccessible(true);
                    destField.set(project, sourceField.get(sourceObject));
                }
            }

            // This runs after the copy loop, so this quota handling is what ends up on the
            // project.
            if (quotaInByte != null) {
                project.setQuota(new Double(quotaInByte));
                project.setQuotaMetric("B");
                project.setQuotaEnabled(true);
            }
            else if ( ! quotaEnabled  )
            {
                project.setQuotaEnabled( false );
            }
             
        } catch ( ReflectiveOperationException e1) {
            throw new ZebiException("Can't update properties:" + e1.getMessage(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    
    }
    
    @Override
    public Project_V2_1 getProject(String poolName, String projectName, boolean local)
    {
       
        // Both names are required. Null and "" are rejected alike.
        if (StringUtils.isEmpty( poolName ) ||
            StringUtils.isEmpty( projectName ) ) {
            throw new ZebiException("Pool name or Project Name cannot be empty.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);  
        }

        String zfsDataPath = null;
        // Local projects live under "<pool>/Local/<project>" and replicas under
        // "<pool>/Replica/<project>".
        if ( local ) {
             zfsDataPath = poolName + "/" + "Local" + "/" + projectName ;
        }
        else {
             zfsDataPath = poolName + "/" + "Replica" + "/" + projectName ;
        }
        
        Project project = getProjectFromDatasetPath( zfsDataPath );
        return getProject( project );
    }
}
