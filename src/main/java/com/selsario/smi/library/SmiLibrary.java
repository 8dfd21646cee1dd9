/*
 * Builds SMI-S result records from storage objects (volumes, pools, FC target ports, host and
 * target groups) and resolves or creates the pool, project, volume and initiator-group names that
 * SMI requests use. The name helpers split an optional "project/volume" string, fall back first on
 * the defaults reported by SMIService and then on fixed names, and check the result with
 * NameFormat. The record generators read space figures from PoolService or SubProjectService and
 * turn sizes into bytes and block counts. The mapping methods combine views listed through
 * ViewLibrary with host and target group membership from BaseStmfService to relate targets, host
 * groups and volumes. All methods are static; the only class-level mutable state is the public
 * redundantPoolGenericCache map, which none of these methods read or write.
 */
package com.selsario.smi.library;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.smi.service.SMISZebiService;
import com.selsario.smi.servlet.ISMIService;
import com.selsario.smi.servlet.SMIService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

public class SmiLibrary {
	/**
	 * Class-wide map keyed by string; it is a plain HashMap, so callers that write to it from
	 * several threads need their own locking.
	 */
	public static HashMap<String, RedundantPool> redundantPoolGenericCache = new HashMap<String, RedundantPool>();
	/**
	 * Multiplier used by convertBlockSizeToBytesSmi for both the "KB" and the "KiB" suffix, so
	 * "32KB" and "32KiB" both yield 32768 bytes.
	 */
	public static final double KB = 1024;

    /**
     * Fills a new Project with fixed settings (1 GiB quota and reservation, lz4, dedup on, 32KiB
     * record size), saves it through ProjectService and returns the service's status string. It
     * either returns "success" or throws a ZebiException that carries the service's own result
     * text.
     */
    public static String createDefaultProject(String poolName, String projectName, 
    		String subProjectType, ProjectService projectService) {
        final Project p = new Project();
        p.setPurpose("custom");
        p.setPoolName(poolName);
        p.setProjectName(projectName);
        p.setEdit(false);
        p.setLocalDataset(true);
        p.setMountPoint("/export/" + projectName);
        List<String> intendedProtocolList = new ArrayList<>();
        p.setIntendedProtocolList(intendedProtocolList);
        p.setCompression("lz4");
        p.setQuota(1.0);
        p.setQuotaMetric("GiB");
        p.setReservation(1.0);
        p.setReservationMetric("GiB");
        p.setDedup("on");
        p.setCopies("1");
        p.setPrimaryCache("all");
        p.setReadonly("off");
        p.setSecondaryCache("all");
        p.setLogbias("latency");
        // Same pool/Local/project layout that buildDatasetPath extends with a volume name.
        p.setZfsDataSetName(poolName + "/" + "Local" + "/" + projectName);
        p.setSharenfs("off");
        p.setSharesmb("off");
        p.setAclInherit("on");
        p.setAclMode("passthrough");
        p.setRecordSize("32KiB");
        p.setDefaultVolumeSize(1.0);
        p.setDefaultVolumeSizeUnit("GiB");
        p.setDefaultVolumeBlockSize("32KiB");
        
        p.setSharesmb("on");
        
        // The service reports its outcome as a string, and only the exact text "success" counts as
        // success.
        String result = projectService.saveGeneralPropertiesOfProject(p);
        
        if (!result.equals("success")) {
            throw new ZebiException("Failed to create project, reason: " + result);
        }
        
        return result;
    }
	    
    /**
     * Turns off every override flag on the share and sets fixed values for atime, ACL inheritance,
     * purpose and similar properties. Only nbmand varies, depending on whether SMB3 is enabled.
     */
    public static void setShareDefaultsSmi(Share s, SMBService smbService) {
	    s.setOverrideAclInherit(false);
	    s.setOverrideCompression(false);
	    s.setOverrideCopies(false);
	    s.setOverrideDedup(false);
	    s.setOverrideLogbias(false);
	    s.setOverridePrimaryCache(false);
	    s.setOverrideReadonly(false);
	    s.setOverrideSecondaryCache(false);
	    s.setOverrideSync(false);
	    s.setOverrideProjectSnapshotSettings(false);
	    s.setEdit(false);
	    s.setAclInherit("on");
	    s.setAtime("on");
   	    s.setGuestStatus(false);
	    s.setLocalDataset(true);
	    s.setMarkedForDelete(false);
	    s.setMountpointParentOfAnother(false);
	    s.setPurpose("Virtualization");

	    // nbmand is "off" when SMB3 is enabled and "on" otherwise.
	    if (smbService.isSMB3Enabled()) {
	       s.setNbmand("off");
	    } else {
	      s.setNbmand("on");
	    }
    }
     
    /**
     * Splits an element name into a two-slot array {project, subProject}. For example, "proj/vol"
     * gives {"proj","vol"}, "vol" gives {null,"vol"}, and null or blank gives {null,null}. "a/b/c"
     * throws. "a/" also throws, because split drops the trailing empty string and leaves one
     * element. "/b" passes and yields an empty project name.
     */
    public static String[] getPathElements(String elementName) {
    	String[] elements = {null, null};
    	if (StringUtil.isWhite(elementName)) {
    		return elements;    		
    	}
    	
    	if (elementName.indexOf('/') != -1) {
    		// split removes trailing empty strings, so the length check below also rejects names
    		// that end in a slash.
    		elements = elementName.split("/");
    		if (elements.length != 2) {
    			throw new ZebiException(String.format("Invalid sub project name (%s) detected which can only contain one or two elements with at most"
    					+ " one slash between a project and volume.", elementName));
    		}
    	} else {
	    	elements[1] = elementName;
    	}
    	return elements;
    }
    
    /**
     * Takes the project part of elementName. When no project part is given, it builds
     * "<pool>-<default project>", for example "tank-SMIProject" when the server reports no
     * default. An explicit project name is used without the pool prefix. Every ZebiException, from
     * splitting or from validation, is rethrown wrapped in a generic message.
     */
    public static String getValidProjectName(String poolName, String elementName, SMIService smiService) {
    	String projectName = null;
    	try {
    		projectName = getPathElements(elementName)[0];
	    	if (null ==  projectName) {
		    	// We were not passed a project name. Grab a default name to use, if one exists.
		    	try {
		    		// Any failure while reading the server defaults falls back to the fixed
		    		// "SMIProject" suffix instead of failing the call.
		    		String defaultProject = smiService.getSMIServerStatusAndDefaults().getDefaultProjectName();
		    		projectName = poolName + "-" + (StringUtil.isWhite(defaultProject) ? "SMIProject" : defaultProject);
		    	} catch (Exception e) {
		    		projectName = poolName + "-" + "SMIProject";
		       	}
		    }
	    	NameFormat.validateSubprojectName(projectName, "Project");
	    	return projectName;
    	} catch (ZebiException exZebi) {
    		throw new ZebiException("Invaid project name.", exZebi);
    	}
    }
    
    /**
     * Takes the volume or share part of elementName. When none is given, it uses the server's
     * default volume name, or "SMIVolume"/"SMIShare" chosen by subProjectType, and appends "-"
     * plus a random UUID so that each generated name is distinct. An explicit name is only
     * validated, and never gets a suffix.
     */
    public static String getValidSubProjectName(String elementName, String subProjectType, SMIService smiService) {
    	String subProjectName = null;
    	try {
    		subProjectName = getPathElements(elementName)[1]; 
	    	if (null ==  subProjectName) {
		    	// We were not passed a sub project name. Grab a default name to use, if one exists.
		    	try {
		    		subProjectName = smiService.getSMIServerStatusAndDefaults().getDefaultVolumeName();
		    	} catch (Exception e) {
		    		subProjectName = "Volume".equals(subProjectType) ? "SMIVolume" : "SMIShare";
		    	}
		    	// Covers both a failed defaults lookup that was already handled and a default that
		    	// came back blank, so the fallback name always applies before the UUID is added.
		    	if (StringUtil.isWhite(subProjectName)) {
		    		subProjectName = "Volume".equals(subProjectType) ? "SMIVolume" : "SMIShare";
		    	}
		    	subProjectName += "-";
		    	subProjectName += UUID.randomUUID().toString();   
		    }
	    	NameFormat.validateSubprojectName(subProjectName, subProjectType);
    	} catch (ZebiException exZebi) {
    		throw new ZebiException("Invaid volume or share name.", exZebi);
    	}
    	return subProjectName;
    }

    /**
     * Trims the pool name. Only a null result from safeTrim triggers the fallback to the server
     * default pool, or to "SMIPool" if reading the defaults throws. The chosen name is then
     * checked with NameFormat.validatePoolName.
     */
    public static String getValidPoolName(String poolName, SMIService smiService) {
    	try {
    	   poolName = StringUtil.safeTrim(poolName);
    	   if (null == poolName) {
		    	try {
		    		poolName = smiService.getSMIServerStatusAndDefaults().getDefaultPoolName();
		    	} catch (Exception e) {
		    		poolName = "SMIPool";
		       	}
    	   }
	       NameFormat.validatePoolName(poolName);
	       return poolName;
    	} catch (ZebiException exZebi) {
    		throw new ZebiException("Invaid pool name.", exZebi);
    	}    	
    }
    
    /**
     * Builds an unsaved Volume with allocated and volume size both given in bytes (unit "B"), FC
     * protocol, a 32KB block size and overridden views. size must not be null, because doubleValue
     * on a null Long throws NullPointerException.
     */
    public static Volume initializeSMIVolume(String poolName, String projectName, String volumeName, Long size, 
    		             boolean thinProvisioning, boolean isEdit) {
        Volume volume = new Volume();
        volume.setName(volumeName);
        volume.setPoolName(poolName);
        volume.setProjectName(projectName);
        volume.setLocalDataset(true);
        volume.setAllocatedSizeUnit("B");
        volume.setAllocatedSize(size.doubleValue());
        volume.setVolSize(size.doubleValue());
        volume.setVolSizeUnit("B");
        volume.setThinProvisioning(thinProvisioning);
        volume.setEdit(isEdit);
        volume.setUsedSize(0L);
        volume.setVolDSSize(0L);
        volume.setOverrideViews(true);
        volume.setProtocol("FC");
        volume.setBlockSize("32KB");
        volume.setPurpose("custom");
        
        return volume;
    }
    
    /**
     * Joins the parts as pool/Local/project/volume; for example "tank","p","v" gives
     * "tank/Local/p/v". A null part appears as the text "null".
     */
    public static String buildDatasetPath(String poolName, String projectName, String volumeName) {
		try {
		    return poolName + "/" + "Local" + "/" + 
		    		projectName + "/" + volumeName;
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Returns the throwable's message, or "Unknown error" when the message is null. A null
	 * throwable triggers a NullPointerException, which is caught and also yields "Unknown error".
	 */
	public static String getError(Throwable th) {
		 try {
			 return  th.getMessage() == null ? "Unknown error" : th.getMessage();
		 }
		 catch (Exception exx) {
			 return "Unknown error";
		 }
	}
	
	/**
	 * Returns the parent snapshot path only when the snapshot name starts with "Smis-"; otherwise
	 * it returns an empty string. When the lookup finds nothing, its own empty result is passed
	 * through unchanged.
	 */
	public static String findSmiCloneParentSnapshot(SubProject subProjectToCheck, SnapshotService snapshotService) {
		String snapshotPath = StorageVolumeLibrary.findVolumeParentSnapshot(subProjectToCheck, snapshotService, null);
		if (!StringUtil.isEmpty(snapshotPath)) {
			DatasetPath dsSnapPath = new DatasetPath(snapshotPath);
			// We only return a parent dataset/snapshot path if it was created through a smi clone operation. 
			if (!dsSnapPath.getSnapshotName().startsWith("Smis-")) {
				snapshotPath = "";
			}
		}
		
		return snapshotPath;
	}
	
	/**
	 * Parses a size string into bytes. The "KB" and "KiB" checks must come before the bare "B"
	 * check, because both suffixes also end in "B"; with "B" first, "32KB" would leave "32K" and
	 * fail to parse. Examples: "32KB" gives 32768.0 and "512B" gives 512.0. "0B" throws a
	 * ZebiException, and "32MB" leaves "32M", which makes parseDouble throw NumberFormatException.
	 */
	public static double convertBlockSizeToBytesSmi(String blockSize) {
		double blkSize = 0.0;
		if (blockSize.endsWith("KB")) {
			String size = blockSize.substring(0, blockSize.length() - 2);
			blkSize = Double.parseDouble(size) * KB;
		} else if (blockSize.endsWith("KiB")) {
			String size = blockSize.substring(0, blockSize.length() - 3);
			blkSize = Double.parseDouble(size) * KB;			
		} else if (blockSize.endsWith("B")) {
			String size = blockSize.substring(0, blockSize.length() - 1);
			blkSize = Double.parseDouble(size);
		} else {
			throw new ZebiException("Incorrect volume block size. ");
		}
		
		if (blkSize <= 0.0) {
			throw new ZebiException("Incorrect volume block size. ");
		}
		
		return blkSize;
	}
	
	/**
	 * Converts a volume into its SMI-S record, including identity attributes, space and block
	 * figures, health state, and optionally its LUN view mappings. subProject must actually be a
	 * Volume, or the cast throws ClassCastException.
	 */
	public static ISMIService.SMISVolume_V1_0 generateSMISVolume_V1_0(HashMap<String, Pool>  poolsMap, 
			SubProject subProject, String arrayScope, String controllerScope, boolean returnMappings, 
			SubProjectService subProjectService) {
	  Volume vol = (Volume)subProject;
	  // Clones of type 1 produce no record, so callers must be ready for a null return.
	  if (vol.isClone() && 1L == vol.getCloneType()) {
		  return null;
	  }
	  ISMIService.SMISVolume_V1_0 smisVolume = new ISMIService.SMISVolume_V1_0();
	  smisVolume.arrayScope = arrayScope;
	  smisVolume.controllerScope = controllerScope;
	  smisVolume.status = SMIConst.MethodStatus.CompletedOK.getValue();
	  smisVolume.datasetPath = vol.getZfsDataSetName();
	  smisVolume.luId = vol.getLuName();
	  smisVolume.name = vol.getName();
	  smisVolume.projectName = vol.getProjectName();
	  smisVolume.poolName = vol.getPoolName();
	  smisVolume.local = vol.isLocalDataset();
	  smisVolume.poolName = vol.getPoolName();
	  smisVolume.protocol = vol.getProtocol();
	  // The block size is stored as the text of a double, for example "32768.0" for "32KB".
	  smisVolume.blockSize = String.valueOf(convertBlockSizeToBytesSmi(vol.getBlockSize()));
	  smisVolume.thinProvision = vol.getThinProvisioning();	
	  String redundancyType = "unknown";
	  String redundancyName = "redundancyType";
	  // Redundancy stays "unknown" when no pool map is given, the pool is not in the map, or the
	  // pool reports an empty type.
	  if (null != poolsMap) {
          Pool pool = poolsMap.get(vol.getPoolName());
          if (null != pool && !StringUtil.isEmpty(pool.getRedundancyType())) {
        	  redundancyType = pool.getRedundancyType();
          }
      }
	  // identityAttributes and identityDescription are parallel arrays; the entry at index i in
	  // one is named by the entry at index i in the other, so both must change together.
	  smisVolume.identityAttributes = new String[] 
   		  { subProject.getGuid(), subProject.getPurpose(), String.valueOf(subProject.isClone()), String.valueOf(subProject.isLocalDataset()), redundancyType };
      smisVolume.identityDescription = new String[] { "guid", "purpose", "clone", "localDataset", redundancyName };
      smisVolume.redunancy = redundancyType;
	  // The units of size are bytes, which we want.
      ZfsObjectSpaceInfo spaceInfo = subProjectService.getLunSpaceInfo(vol);
      double datasetSpace = spaceInfo.getDatasetSpace();
      double reservedSpace = spaceInfo.getAllReservedSpace();
      smisVolume.volSize = 
    		  ProjectServiceHelper.getBytesFromVariousScales(vol.getVolSize(), vol.getVolSizeUnit());
      double totalVolumeSize = 
    		  ProjectServiceHelper.getBytesFromVariousScales(vol.getVolSize(), vol.getVolSizeUnit());
      // ConsumableBlocks = used or reserved depending on if the volume is thinly provisioned. 
      double blockSizeBytesDbl = convertBlockSizeToBytesSmi(vol.getBlockSize()); 
      // Worked example: a 1 GiB volume (1073741824 bytes) with 32KB blocks has 32768 blocks. If it
      // is thin and its dataset space is 65536 bytes, consumable is 2 blocks; if it is thick, the
      // reserved space is divided by the block size instead.
      double consumableBlocks =
    		 vol.getThinProvisioning().booleanValue() ?
    		 datasetSpace/blockSizeBytesDbl :
    		 reservedSpace/blockSizeBytesDbl;
      // Share of the volume size that is reserved, as a percentage; for example 536870912 reserved
      // bytes out of 1073741824 gives 50.
      double reservationPercent = 100*reservedSpace/totalVolumeSize;
      double blocks = totalVolumeSize/blockSizeBytesDbl;
      // Caps consumable blocks at the volume's total block count, so the reported consumption
      // never exceeds the size.
      if (blocks < consumableBlocks) {
    	  consumableBlocks = blocks;
      }
      // The long casts drop the fractional part, so 2.9 blocks is reported as "2".
      smisVolume.consumableBlocks = String.valueOf((long)consumableBlocks); 
      smisVolume.deltaReservation = String.valueOf((long)reservationPercent);
      smisVolume.numberOfBlocks = String.valueOf((long)(blocks));	   
      smisVolume.healthState = StorageArrayLibrary.getIntegerHealthState(vol.getLuStatus());
      smisVolume.operationalStatus = StorageArrayLibrary.getIntegerOperationalState(vol.getLuStatus());
      String reservationSpace = "0";
	  // reservedSpace stays "0" unless a reservation is enabled, in which case it holds the
	  // reservation converted to bytes from its value and metric.
	  if(vol.isReservationEnabled() == true)   {
	  	 long reservedSpaceSizeValue = 
	    		  ProjectServiceHelper.getBytesFromVariousScales(vol.getReservation(), vol.getReservationMetric());
		  reservationSpace =  Long.toString(reservedSpaceSizeValue);
	  }
	  smisVolume.reservedSpace = reservationSpace;	  
	  // View mappings are built only on request, one per view carrying the LUN number, host group,
	  // target group and read-only flag; otherwise the field is not set here.
	  if (returnMappings) {
		  List<ISMIService.SMISVMapping_V1_0> viewMappings = new ArrayList<ISMIService.SMISVMapping_V1_0>();
		  for (ITView view : vol.getViewList()) {
			  viewMappings.add(new ISMIService.SMISVMapping_V1_0(Short.valueOf(view.getLunNbr()), 
			  view.getHostGroup().getHostGroupName(), view.getTargetGroup().getTargetGroupName(), 
              Boolean.valueOf(view.getReadOnly())));
		 }
		 smisVolume.viewMappings = viewMappings.toArray(new ISMIService.SMISVMapping_V1_0[0]);
	 }
	 smisVolume.originClonePath = vol.getOrigin();
	 // Non-clones report 0. A clone whose own type is 0 is reported as 100001, so a clone never
	 // reports 0.
	 smisVolume.cloneType = 0l;
	 if (vol.isClone()) {
		 smisVolume.cloneType = vol.getCloneType();
		 if (0L == smisVolume.cloneType) {
			 smisVolume.cloneType = 100001L;
		 }
	 }
	 
	 return smisVolume;
	}
	
	/**
	 * Resolves LU names to volumes, returning an array in the same order as luNames. One unknown
	 * name logs an error and fails the whole call. If two volumes share an LU name, the one listed
	 * later wins, and a name repeated in the input returns the same Volume twice.
	 */
	public static Volume[] getVolumesFromLuNames(
			String[] luNames,
			SubProjectService subProjectService,
			PoolService poolService,
			Logger logger) {
		List<SubProject> subProjects = new ArrayList<SubProject>();
		try {
			subProjects = StorageVolumeLibrary.getAllVolumes(null, poolService, subProjectService);
		} catch (Exception ex) {
	        throw new ZebiException(String.format("Error enumerating volumes. %s", getError(ex)), ZebiErrorCode.EZEBI_GENERAL, ex);
		}
		
		Map<String, Volume> luNameToVolume = new HashMap<String, Volume>();
		for (SubProject subProject : subProjects) {
			Volume vol = (Volume)subProject;
			luNameToVolume.put(vol.getLuName(), vol);
		}
		Volume[] volumes = new Volume[luNames.length];
		for (int i = 0; i < luNames.length; i++) {
			String luName = luNames[i];
			if (!luNameToVolume.containsKey(luName)) {
				logger.error("Passed in lun {} does not correspond with any lun", luName);
		        throw new ZebiException(String.format(
		        		"Invalid luName[%s] to surface LUN with initiators found, does not correspond to any LUN", luName));				
			}
			Volume vol = luNameToVolume.get(luName);
			volumes[i] = vol;
		}

		return volumes;
	}
	
	/**
	 * Returns true when at least one member of the host group is connected to an NPIV fibre
	 * target. Partial connectivity only logs a warning. An exception raised before the count is
	 * computed leaves it at zero, so the method returns false instead of throwing.
	 */
	public static boolean isHostGroupConnectedToNpivFibreTarget(
			String initiatorGroup,
			ClusterService clusterService,
			BaseStmfService baseSTMFService,
			Logger logger) {
		int connectedCount = 0;
		try {
		  List<String> initiatorGroupMembers = baseSTMFService.listHostGroupMember(initiatorGroup);
		  List<FcHbaPort> fcHbaPorts = clusterService.getClusterFcHbaPortList();
		  connectedCount = ViewLibrary.countInitiatorConnectionsToNpivFibreTarget(initiatorGroupMembers, fcHbaPorts);
		  if (connectedCount != initiatorGroupMembers.size()) {
			  logger.warn("Not all the initiators in the hostgroup [{}] were connected to NPIV targets", initiatorGroup);
		  }
		} catch (Exception ex) {
			logger.error("Error detecting initiator connection to NPIV targets for hostGroup : {}", initiatorGroup, ex);
		}
		return connectedCount > 0;
	}
	
	/**
	 * Creates one iSCSI initiator in the named host group, then confirms it by scanning the full
	 * initiator list for the exact name. The ID must be of iSCSI-name type and match either "iqn."
	 * followed by a four-digit and two-digit date then a dot, or "eui." followed by sixteen
	 * characters from the bracketed class. A wrong type or pattern throws an invalid-argument
	 * error, and an initiator that is missing after creation throws a not-found error.
	 */
	public static SMIConst.MethodStatus createSmisIscsiInitiatorEx(
			String initiatorGroupName, 
			String inStorageID, 
			Integer inIDType,
			IscsiService iscsiService,
			Logger logger) {

		if(inIDType.equals(SMIConst.StorageIDType.iSCSIName.getValue()) && inStorageID.matches("(iqn\\.\\d\\d\\d\\d-\\d\\d\\..*)|(eui\\.[0-9 a-f A-F]{16})")) {
			IscsiInitiator iscsiInitiator = new IscsiInitiator();
			iscsiInitiator.setInitiatorName(inStorageID);
			HostGroup hostGroup = new HostGroup();
			hostGroup.setHostGroupName(initiatorGroupName);
			iscsiInitiator.setHostGroup(hostGroup);
			
			// The creation call is the no-sync variant, and the list lookup that follows is what
			// decides success.
			iscsiService.createInitiatorNoSync(iscsiInitiator);
			List<IscsiInitiator> iscsiInitiatorList = iscsiService.getIscsiInitiatorList();
			for(IscsiInitiator initiator:iscsiInitiatorList) {
				if (initiator.getInitiatorName().equals(inStorageID)) {
					return SMIConst.MethodStatus.CompletedOK;
				}
			}
			logger.error("Could not find initiator : {} after creation", inStorageID);
			throw new ZebiException(String.format("Could not find initiator : %s after creation", inStorageID), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		} else {
			throw new ZebiException(String.format("Invalid initiator type to create requested for %s", inStorageID), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);			
		}
	}
	
	/**
	 * Creates, in initiatorGroupName, each iSCSI-pattern ID that does not exist yet. IDs that fail
	 * the pattern, such as FC port names, are skipped without error. Initiators that already exist
	 * keep their current host group.
	 */
	public static void validateAndCreateIscsiInitiators(String[] initiatorPortIDs,
			String initiatorGroupName,
			IscsiService iscsiService, Logger logger) {
	   for (String initiatorID : initiatorPortIDs) {
		   if (initiatorID.matches("(iqn\\.\\d\\d\\d\\d-\\d\\d\\..*)|(eui\\.[0-9 a-f A-F]{16})")) {
			   BaseInitiator initiator = iscsiService.getIscsiInitiator(initiatorID);
			   if (initiator == null) {
				   createSmisIscsiInitiatorEx(initiatorGroupName, initiatorID,
						                       SMIConst.StorageIDType.iSCSIName.getValue(), 
							                   iscsiService, logger);
			   }
		   }
	    }
	}
	/**
	 * Algorithm:  The protocol is taken from the first initiator. Retrieve all initiators and
	 * see if they are already in a hostGroup. If they are all in the same hostGroup, return 
	 * that hostGroup. If they are in different groups, or any of them is not in a hostGroup,
	 * then create a new hostGroup and assign all of them to that hostGroup.
   	 */
	public static ISMIService.SMISInitiatorGroup_V1_0 getInitiatorGroupFromInitiatorIDs(
			String[] initiatorPortIDs,
			FcService fcService,
			IscsiService iscsiService,
			ClusterService clusterService) {
		
		Set<String> initiatorGroups = new HashSet<String>();
		boolean newGroup = false;
		
		// The protocol comes from the first ID alone, and every other ID is looked up with that
		// protocol. An empty array throws ArrayIndexOutOfBoundsException here.
		Boolean iscsi = ViewLibrary.isIscsiNode(initiatorPortIDs[0]);
		if (iscsi == null) {
			throw new ZebiException(
					String.format("Invalid value passed in for initiatorPortID :%s", initiatorPortIDs[0]));					
		}
		String intendedProtocol = "FC";
		if (iscsi) {
			intendedProtocol = "iSCSI";
		}
		
		List<BaseInitiator> initiators = new ArrayList<BaseInitiator>();
		// The FC remote port list is fetched once, up front, and searched for each FC ID in the
		// loop.
		List<FcRemoteHbaPort> fcInitiators = fcService.getFcRemotePortUniqueList();

	    for(String initiatorID : initiatorPortIDs) {
	    	BaseInitiator initiator;
	    	
	    	if (iscsi) {
	    		initiator = iscsiService.getIscsiInitiator(initiatorID);
	    	} else {
	    		initiator = ViewLibrary.getFcInitiator(initiatorID, fcInitiators);
	    	}
	    	HostGroup initiatorGroup = initiator.getHostGroup();
	    	if (initiatorGroup != null) {
	    	   initiatorGroups.add(initiatorGroup.getHostGroupName());
	    	} else {
	    	   newGroup = true;
	    	}
	    	initiators.add(initiator);
	    }
	    
	    // Example: if A and B are both in "g1", then "g1" is returned unchanged. If A is in "g1"
	    // and B has no group, or A is in "g1" and B is in "g2", the code falls through and builds
	    // a new group.
	    if ((initiatorGroups.size() == 1) && !newGroup) {
	    	// We have a unique hostGroup that we can use. 
	    	String initiatorGroupName = initiatorGroups.iterator().next();
  	       	return new ISMIService.SMISInitiatorGroup_V1_0(
	    			SMIConst.MethodStatus.CompletedOK.getValue(),
	    			initiatorGroupName,
	    			intendedProtocol, clusterService);
	    }
	    
	    // We have to do a merge of initators into a new group. 
	    HostGroup newInitiatorGroup = new HostGroup();
    	// The new group name comes from the first ID, for example "iqn.x" becomes "iqn.x_group".
    	newInitiatorGroup.setHostGroupName(String.format("%s_%s", initiatorPortIDs[0], "group"));
	    for (BaseInitiator initiator : initiators) {
	       // iSCSI initiators are moved by saving them with the new host group. FC initiators are
	       // first removed from any old group and then added as members of the new one through
	       // FcService.
	       if (iscsi) {
	            initiator.setHostGroup(newInitiatorGroup);
	            iscsiService.saveIscsiInitiator((IscsiInitiator)initiator, false);
	       } else {
	    	   if (initiator.getHostGroup() != null) {
	    	      fcService.removeHostGroupMember(initiator.getHostGroup().getHostGroupName(), initiator.getInitiatorName());
	    	   }
	    	   fcService.addHostGroupMember(newInitiatorGroup.getHostGroupName(),  initiator.getInitiatorName());
	       }
	    }

    	return new ISMIService.SMISInitiatorGroup_V1_0(
    			SMIConst.MethodStatus.CompletedOK.getValue(),
    			newInitiatorGroup.getHostGroupName(),
    			intendedProtocol, clusterService);
	}
	
        /**
         * Builds the SMI-S record for a real pool. Total size is available plus used space and
         * available size is the available space, both truncated to long; both stay 0 when either
         * figure is missing.
         */
        public static ISMIService.SMISPool_V1_0 generateSMISPool_V1_0Concrete(Pool pool, String arrayScope, 
			String controllerScope, SMISZebiService smisZebiService, ClusterService clusterService, 
			PoolService poolService, Logger logger) {
		ISMIService.SMISPool_V1_0 smisPool = new ISMIService.SMISPool_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(),
	    		  clusterService, pool.getPoolName(), new Boolean(false));
	      smisPool.poolState = pool.getState();
	      smisPool.primordial = false;
	      smisPool.redundancyType = pool.getRedundancyType();
	      smisPool.poolId = pool.getGuid();
	      ZfsObjectSpaceInfo spaceInfo = poolService.getPoolSpaceInfo(pool);
	        Double availableSize = spaceInfo.getAvailableSpace();
	        Double usedSize = spaceInfo.getUsedSpace();
	        smisPool.availableSize = 0L;
	        smisPool.totalSize     = 0L;
	        if (availableSize != null && usedSize != null) {
	        	double ts = availableSize + usedSize;
	        	smisPool.availableSize = (long)availableSize.doubleValue();
	        	smisPool.totalSize = (long)ts;
	        }

              return smisPool;
	}

	// Generate the primordial SMISPool representation as the sum of the space of all
	// non-system pools.
	public static ISMIService.SMISPool_V1_0 generateSMISPool_V1_0Primordial(
			String arrayScope, String controllerScope, SMISZebiService smisZebiService, 
			ClusterService clusterService, PoolService poolService, Logger logger) {
		// Builds the SMI-S record for the single virtual "PrimordialPool" by adding up the space
		// of every non-system pool from the light HA pool list.
		ISMIService.SMISPool_V1_0 smisPool = new ISMIService.SMISPool_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(), clusterService, "PrimordialPool", new Boolean(true));
		smisPool.primordial = true;
		smisPool.redundancyType = "jbod";
		smisPool.poolState = "rawdisks";
        // Uses the record's own arrayScope field, not the arrayScope parameter, to form the id
        // "<scope>:PrimordialPool".
        smisPool.poolId = String.format("%s:%s", smisPool.arrayScope, "PrimordialPool") ;
        List<Pool> poolList = poolService.getLightPoolListHA(false);
        BigDecimal totalSpace = new BigDecimal(0);
        BigDecimal totalRemainingSpace = new BigDecimal(0);
        BigDecimal totalReservedSpace = new BigDecimal(0);
        // Sums are kept in BigDecimal and converted to long only once at the end. A pool with
        // missing available or used space adds zero to both totals.
        for (Pool pool : poolList) {
        	 if (StoragePoolLibrary.isSystemPool(pool)) {
        		 continue;
        	 }
        	 ZfsObjectSpaceInfo spaceInfo = poolService.getPoolSpaceInfo(pool);
        	 Double availableSize = spaceInfo.getAvailableSpace();
 	         Double usedSize = spaceInfo.getUsedSpace();
 	         BigDecimal poolAvailableSize = new BigDecimal(0);
 	         BigDecimal poolTotalSize = new BigDecimal(0);
 	         if (availableSize != null && usedSize != null) {
 	        	double ts = availableSize + usedSize;     
 	        	poolAvailableSize = new BigDecimal(availableSize.doubleValue());
        	    poolTotalSize = new BigDecimal(ts);
 	         }
 	         totalSpace = totalSpace.add(poolTotalSize);
 	         totalRemainingSpace = totalRemainingSpace.add(poolAvailableSize);
        }
      
        smisPool.totalSize = totalSpace.toBigInteger().longValue();
        smisPool.availableSize = totalRemainingSpace.toBigInteger().longValue();
        return smisPool;
	}
	
	///
    /// FC TARGET
    ///
    private static String[] getNetworkAddressesForFCTargetSmis(NetworkService networkService) {
        // Returns the IP addresses of the iSCSI-target interface list in list order, or an empty
        // array when the list is null or empty.
        List<IPInterface> ipList = networkService.getIPInterfaceListForIscsiTarget();
        if (ipList != null && ipList.size() > 0) {
            String[] addresses = new String[ipList.size()];
            int index = 0;
            for (IPInterface ipInterface : ipList) {
                addresses[index] = ipInterface.getIpAddress();
                index++;
            }
            return addresses;
        } else {
            return new String[0];
        }
    }

    /*
     * Convert the restriction name to an integer representing
     * the enumeration defined within the smi implementation
     */
    private static int getIntegerUsageRestrictionSmis(String usageRestriction) {
    	int ur;
    	if((usageRestriction.equalsIgnoreCase("TARGET") == true) || (usageRestriction.equalsIgnoreCase("INITIATOR") == true)) {
    		ur = SMIConst.UsageRestriction.FrontEndOnly.getValue();
    	} else if (usageRestriction.equalsIgnoreCase("NOTRESTRICTED") == true) {
    		ur = SMIConst.UsageRestriction.NotRestricted.getValue();
    	} else {
    		ur = SMIConst.UsageRestriction.Unknown.getValue();
    	}
    	return ur;
    }

    /*
     * Convert the HBA port type to an smi integer enumeration
     */
    private static int getIntegerPortTypeSmis(String sPortType) {
    	int iPortType;
    	if(sPortType.equalsIgnoreCase("N-port")) {
    		iPortType = SMIConst.PortType.N.getValue();
    	} else if(sPortType.equalsIgnoreCase("F-port")) {
    		iPortType = SMIConst.PortType.F.getValue();
    	} else if(sPortType.equalsIgnoreCase("FNL-port")) {
    		iPortType = SMIConst.PortType.FNL.getValue();
    	} else if(sPortType.equalsIgnoreCase("NL-port")) {
    		iPortType = SMIConst.PortType.NL.getValue();
    	} else if(sPortType.equalsIgnoreCase("FL-port")) {
    		iPortType = SMIConst.PortType.FL.getValue();
    	} else if(sPortType.equalsIgnoreCase("E-port")) {
    		iPortType = SMIConst.PortType.E.getValue();
    	} else if(sPortType.equalsIgnoreCase("G-port")) {
    		iPortType = SMIConst.PortType.G.getValue();
    	} else if(sPortType.equalsIgnoreCase("Nx_port")) {
    		iPortType = SMIConst.PortType.Nx.getValue();
    	} else if(sPortType.equalsIgnoreCase("B_port")) {
    		iPortType = SMIConst.PortType.B.getValue();
    	} else {
    		iPortType = SMIConst.PortType.Unknown.getValue();
    	}

    	return iPortType;
    }

    /*
     * Convert the current speed to bits/seconds
     */
    private static BigInteger getCurrentSpeedBitsPerSecSmis(String speed) {
    	long bits = 0;
    	if (StringUtil.isWhite(speed)) {
    		return new BigInteger("0");
    	}
    	speed = speed.trim();
    	if(speed.equalsIgnoreCase("not established") == true) {
    		return new BigInteger("0");
    	} else {
    		// Pick off the gb
    		String str = speed.substring(0,speed.length()-2);
    		long speedInGB = Long.parseLong(str);
    		switch((int)speedInGB) {
    		case 1:
    		case 2:
    		case 4:
    		case 8:
    		case 16:
    		case 32:
    		case 64:
    		case 128:
    		case 256: bits = speedInGB<<30;
    		break;
    		default:
    			bits = 4l * 1024l * 1024l * 1024l; // 4G
    		}

    		return BigInteger.valueOf(bits);
    	}
    }

    /*
     * Convert the maximum supported speed to bits/sec
     */
    private static BigInteger getMaxSpeedBitsPerSecSmis(String supportedSpeed) {
    	long bits = 0;
    	String[] speeds = supportedSpeed.split("\\s+");
    	// What we need is the last speed element in this list
    	String maxSpeed = speeds[speeds.length-1].trim();
    	// split of the GB
    	String str = maxSpeed.substring(0,maxSpeed.length()-2);
    	long i = Long.parseLong(str);
    	switch((int)i) {
    	case 1: bits = 1l * 1024l * 1024l * 1024l;
    	break;
    	case 2: bits = 2l * 1024l * 1024l * 1024l;
    	break;
    	case 4: bits = 4l * 1024l * 1024l * 1024l;
    	break;
    	case 8:
    	case 16:
    	case 32:
    	case 64:
    	case 128:
    	case 256: bits = i<<30;
    	break;
    	default:
    		bits = 4l * 1024l * 1024l * 1024l; // 4G
    	}

    	return BigInteger.valueOf(bits);

    }
	
	/* SMIS PRODUCT GENERATION
	 * 
	 */
	public static ISMIService.SMISFcTarget_V1_0 generateSmisFcTarget_V1_0(FcHbaPort fcTarget, 
			NetworkService networkService) {
	  String targetGroupName = "";
      if(null != fcTarget.getTargetGroup()) {
    	targetGroupName = fcTarget.getTargetGroup().getTargetGroupName();
      }

      List<String> initiatorNames = new ArrayList<String>();
      List<FcRemoteHbaPort> fcInitiators = fcTarget.getRemotePorts();
	  if(fcInitiators != null) {
	    for(FcRemoteHbaPort fcInitiator:fcInitiators) {
		   initiatorNames.add(fcInitiator.getPortWWN());
	    }
	  }

	  ISMIService.SMISFcTarget_V1_0	fcTarget_V1_0 = new ISMIService.SMISFcTarget_V1_0(fcTarget.getTargetName(),
	   	      fcTarget.getNodeName(), targetGroupName,
			  initiatorNames);
	  fcTarget_V1_0.targetStatus = fcTarget.getState();
	  // If no state is reported, treat the target as offline. 
	  if (StringUtil.isWhite(fcTarget_V1_0.targetStatus)) {
		 fcTarget_V1_0.targetStatus = "offline";		  
	  }
		  
	  fcTarget_V1_0.targetSpeed = "Unknown";
	  if (!StringUtil.isWhite(fcTarget.getCurrentSpeed())) {
	     fcTarget_V1_0.targetSpeed = fcTarget.getCurrentSpeed().trim();
	  }

	  if(fcTarget.isNpiv()) {
		 fcTarget_V1_0.targetPortType = "NPIV";
	  } else {
		 fcTarget_V1_0.targetPortType = "HBA";
	  }
	 
	  fcTarget_V1_0.portTypeSmis = getIntegerPortTypeSmis(fcTarget.getType());
	  fcTarget_V1_0.usageRestrictionSmis = getIntegerUsageRestrictionSmis(fcTarget.getPortMode());
	  fcTarget_V1_0.currentSpeedSmis = getCurrentSpeedBitsPerSecSmis(fcTarget.getCurrentSpeed());
	  // Unlike the current speed, the supported speeds are parsed without a blank check, so this
	  // value must be present.
	  fcTarget_V1_0.maxSpeedSmis = getMaxSpeedBitsPerSecSmis(fcTarget.getSupportedSpeeds());
	  fcTarget_V1_0.networkAddresses = getNetworkAddressesForFCTargetSmis(networkService);

      return fcTarget_V1_0;
	}
	
		///
		/// TARGET GROUP
	    ///
	    
	  private static Map<String, Set<HostGroup>> constructViewMap(PoolService poolService, SubProjectService subProjectService, String protocol) {
		// Maps target group names to the host groups that see them through views of one protocol.
		// Trace: the first view for a target group creates its set. A later "All" view replaces
		// the set with {All}. A later named group is added only while the set holds no "All". As a
		// result, any target group with an "All" view ends up as the single set {All}.
		Map<String, Set<HostGroup>> viewMap = new HashMap<String, Set<HostGroup>>();
		try {		  
		List<ITView> views = ViewLibrary.listViews(poolService, subProjectService);
		// Only views of the given protocol ("iSCSI" or "FC") are taken into the map
		for (ITView view : views) {
			Set<HostGroup> hostGroupSet = null;
			HostGroup hostGroup = view.getHostGroup();
			TargetGroup targetGroup = view.getTargetGroup();
			if (hostGroup != null && targetGroup != null && targetGroup.getIntendedProtocol().equals(protocol)) {
			  // An "All" host group always takes the else branch, which is what replaces an
			  // existing set with a fresh {All}.
			  if (viewMap.containsKey(targetGroup.getTargetGroupName()) && !hostGroup.getHostGroupName().equals("All")) {
				   hostGroupSet = viewMap.get(targetGroup.getTargetGroupName());
				   // If any hostGroup in this set is a wildcard hostGroup, then all others must be.
				   HostGroup anyHostGroup = hostGroupSet.iterator().next();
				   if (!anyHostGroup.getHostGroupName().equals("All")) {
				       hostGroupSet.add(hostGroup);
				   } 
			   } else {
				  hostGroupSet = new HashSet<HostGroup>();
				  hostGroupSet.add(hostGroup);
				  viewMap.put(targetGroup.getTargetGroupName(), hostGroupSet);
			   }
			}
		 }
		} catch (Exception ex) {
			throw new ZebiException("Unexpected error constructing view map from volumes", ex);
		}
		return viewMap;
      }

	/**
	 * Maps each member target ID of a target group to the names of the host groups of the given
	 * protocol ("iSCSI" or "FC") that reach it through a view. Target groups with no members are
	 * skipped, and "All" expands to every host group STMF lists.
	 */
	public static Map<String, HashSet<String>> listTargetInitiatorGroupMap(Logger logger, BaseStmfService baseSTMFService, 
			IscsiService iscsiService, PoolService poolService, SubProjectService subProjectService, String protocol) {
          Map<String, HashSet<String>> result = new HashMap<String, HashSet<String>>();
          try {
        	  
        	  Map<String, Set<HostGroup>> viewMap = constructViewMap(poolService, subProjectService, protocol);
        	  // Every host group is listed once, before the loop, and reused whenever a target
        	  // group's views use "All".
        	  List<HostGroup> allHostGroups = baseSTMFService.listHostGroup();
        	  for (Map.Entry<String, Set<HostGroup>> entry : viewMap.entrySet()) {
        		  String targetGroup = entry.getKey();
        		  List<String> targetIDs = baseSTMFService.listTargetGroupMember(targetGroup);
        		  if (targetIDs.size() == 0) {
        			  continue;
        		  }

        		  List<HostGroup> hostGroups = new ArrayList<HostGroup>(entry.getValue());
        		  HostGroup firstEntry = hostGroups.get(0);
        		  // Checking only the first entry is enough, because constructViewMap leaves any
        		  // set containing "All" with "All" as its only member.
        		  if (firstEntry.getHostGroupName().equals("All")) {
        			  hostGroups = allHostGroups;
        		  }
        		  for (HostGroup hostGroup : hostGroups) {
        			  // Only host groups of the given protocol are mapped
        			  if(!hostGroup.getIntendedProtocol().equals(protocol)) {
        			      continue;
        			   }
	   	        	   for (String targetId : targetIDs) {
		        		  if (result.containsKey(targetId)) {
		        			  result.get(targetId).add(hostGroup.getHostGroupName());
		        		  } else {
		        			  HashSet<String> hostGroupSet = new HashSet<String>();
		        			  hostGroupSet.add(hostGroup.getHostGroupName());
		        			  result.put(targetId, hostGroupSet);
		        		  }
		        	   }
        	       }
        	  }
        	  
        	  return result;
          } catch (Exception ex) {
        	  throw new ZebiException("Error building Target-Initiator Map.", ex);
          }
      }
	
	    /**
	     * Collects the volumes visible to one host group. A view counts when its target group's
	     * protocol equals the host group's protocol and its host group is either this one or
	     * "All". Volumes are deduplicated by ZFS dataset name, keeping the first one seen. The
	     * list order follows HashMap iteration, so no particular order is guaranteed.
	     */
	    private static List<Volume> getVolumesForHostGroup(Map<ITView, Map<Volume, Short>> viewMap, 
	    		                                                            HostGroup hostGroup, 
		                                                                    BaseStmfService baseSTMFService) {
	    	HashMap<String, Volume> volumes = new HashMap<String, Volume>();
	    	String hostGroupName = hostGroup.getHostGroupName();
	    	String hostGroupIntentProtocol = baseSTMFService.getHostGroupIntentProtocol(hostGroupName);
	    	for (ITView view : viewMap.keySet()) {
	    		String viewIntentProtocol = view.getTargetGroup().getIntendedProtocol();
	    		if (!viewIntentProtocol.equals(hostGroupIntentProtocol)) {
	    			continue;
	    		}
	    		if (view.getHostGroup() != null && (view.getHostGroup().getHostGroupName().equals("All") || 
	              		view.getHostGroup().getHostGroupName().equals(hostGroupName))) {
	    			Map<Volume, Short> vols = viewMap.get(view);

	    			for (Volume vol: vols.keySet()) {
	     			if (!volumes.containsKey(vol.getZfsDataSetName())) {
	    					volumes.put(vol.getZfsDataSetName(), vol);
	    				}
	    			}
	    		}
	    	}
	    	return new ArrayList<Volume>(volumes.values());
	    }
		
		/**
		 * Returns one entry per host group that STMF lists, keyed by name, with an empty list for
		 * groups that see no volumes. Each host group triggers its own protocol lookup inside
		 * getVolumesForHostGroup. Any failure is logged and rethrown as a ZebiException.
		 */
		public static Map<String, List<Volume>> listInitiatorGroupToVolumeMap(Logger logger, BaseStmfService baseSTMFService, 
				IscsiService iscsiService, PoolService poolService, SubProjectService subProjectService) {
	          Map<String, List<Volume>> resultHostgroupVolsMap = new HashMap<String, List<Volume>>();
	          try {
	        	  Map<ITView, Map<Volume, Short>> viewMap = ViewLibrary.getVolumesInViews(poolService, subProjectService);
	        	  List<HostGroup> hostGroups = baseSTMFService.listHostGroup();
	        	  List<ITView> views = new ArrayList<ITView>();
	        	  views.addAll(viewMap.keySet());
	        	  for (HostGroup hostGroup : hostGroups) {
	        	       List<Volume> volumes = getVolumesForHostGroup(viewMap, hostGroup, baseSTMFService);
	        	       resultHostgroupVolsMap.put(hostGroup.getHostGroupName(), volumes);
	        	  }
	        	  
	        	  return resultHostgroupVolsMap;
	          } catch (Exception ex) {
	        	  logger.error("Failed to generate the hostgroup to volume map for SMIS", ex);
	        	  throw new ZebiException("Failed to generate the hostgroup to volume map for SMIS", ex);
	          }
	      }
}
