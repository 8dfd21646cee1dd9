package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Mutating methods are synchronized on this bean, so they do not interleave with each other
 * through this instance; listing methods take a Java regular expression.
 */
@Service("publicAPI_V2_1")
@Validated
public class PublicAPI_V2_1 extends PublicAPI_V2
	implements IPublicAPI_V2_1
{
	@Autowired
	private BaseStmfService baseSTMFService;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private IscsiService iscsiService;

	@Autowired
	private FcService fcService;

    @Autowired
    private DiskService           diskService;

	/**
	 * The pattern must match the whole alias or peer alias, as with Pattern.matches. A null or
	 * malformed pattern, and any failure while converting a disk, is reported as
	 * EZEBI_INVALID_ARGUMENT.
	 */
	private List<Disk_V2_1> getDisksInternal(final String diskAliasPatternIn)
	{
        List<Disk_V2_1> disksFound = new ArrayList<>();
        List<Disk> disks = diskService.getArrayDisks();

        //match array disk against requested disk pattern
        String alias = "";

        try
        {
        	Pattern diskAliasPattern = Pattern.compile(diskAliasPatternIn);
            for(Disk disk : disks){
                alias = disk.getAlias();
                if(diskAliasPattern.matcher(alias).matches())
                {
                	 disksFound.add(convertToV2Disk(disk));
                	 // Skipping the peer alias check keeps a disk that matches on both aliases
                	 // from being added twice.
                	 continue;
                }

                alias = disk.getAliasPeer();
                if(diskAliasPattern.matcher(alias).matches())
                {
                	 disksFound.add(convertToV2Disk(disk));
                }
            }

            return disksFound;
        }
        catch (Exception ex)
        {
        	throw new ZebiException(String.format("Failed to compare disk alias pattern to disks found. %s %s",  ex.toString(), ex.getMessage()),
        			ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
	}


	@Override
	synchronized public int identifyDisk(String diskAlias, boolean blinkLED)
	{
		boolean foundDisk = false;

		// A white alias is rejected before the disk list is fetched.
		if (StringUtil.isWhite(diskAlias))
		{
			throw new ZebiException("Failed to pass a valid disk alias (controller-target-disk) parameter.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		List<Disk> disks = diskService.getArrayDisks();
		for (Disk disk : disks)
		{
            // Matching is exact against either alias or peer alias; only the first matching disk
            // has its LED changed.
            if (disk.getAlias().equals(diskAlias) || disk.getAliasPeer().equals(diskAlias))
            {
            	diskService.updateDiskLEDStatus(disk, blinkLED);
				foundDisk = true;
            	break;
            }
		}

		if (!foundDisk)
		{
			throw new ZebiException(String.format("Failed to find the disk requested (%s).", diskAlias), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND );
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

    @Override
	synchronized public int identifyDiskByIndex(int diskBayIndex, int chassisIndex, boolean blinkLED)
	{
		IPublicAPI_V1_0.COMMAND_STATUS status = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED;
		boolean foundDisk = false;
		int maxChassisIndex = 0;
		int maxDiskBayIndex = 0;

		List<Disk> disks = diskService.getArrayDisks();
		for (Disk disk : disks)
		{
			if (disk.getChassisIndex() > maxChassisIndex)
			{
				maxChassisIndex = disk.getChassisIndex();
			}

			if (disk.getBayIndex() > maxDiskBayIndex)
			{
				maxDiskBayIndex = disk.getBayIndex();
			}


            // The loop breaks on the first match, so the maxima are only partial on success; they
            // are read only when nothing matched, and then every disk has been scanned.
            if (disk.getBayIndex() == diskBayIndex && disk.getChassisIndex() == chassisIndex)
            {
            	diskService.updateDiskLEDStatus(disk, blinkLED);
				foundDisk = true;
            	break;
            }
		}

		// Chassis is checked before bay, so an index too large in both reports only the chassis.
		// With no disks both maxima stay 0, so any positive index is reported against a maximum of
		// 0. Negative or in-range but absent pairs get the generic message.
		if (!foundDisk)
		{
			if (chassisIndex > maxChassisIndex)
			{
				throw new ZebiException(
						String.format("Invalid chassis index of %d was passed, the maximum chassis index currently available is %d.",
				        		chassisIndex, maxChassisIndex), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND );
			}
			if (diskBayIndex > maxDiskBayIndex)
			{
				throw new ZebiException(
						String.format("Invalid disk bay index of %d was passed, the maximum disk bay index currently available is %d.",
						diskBayIndex, maxDiskBayIndex), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND );
			}
			throw new ZebiException(
					String.format("Failed to find the disk requested, disk bay:%d chassis:%d.",
						diskBayIndex, chassisIndex),
						ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		return status.value();
	}

	private Disk_V2_1 convertToV2Disk(Disk disk)
	{
		Disk_V2_1 v2Disk = new Disk_V2_1();

		v2Disk.diskAlias = disk.getAlias();
		v2Disk.diskChassisIndex = disk.getChassisIndex();
		v2Disk.diskBayIndex = disk.getBayIndex();

		// A white chassis id is reported as empty so the formatted name still parses as
		// "id[model]".
		String diskChassisId = disk.getChassisId();
		if(StringUtil.isWhite(diskChassisId))
		{
			diskChassisId = "";
		}

		String chassisModel = disk.getChassisModel();
		// Comparing from the literal side means a null SES model simply fails the test.
		if ("HD4000".equals(disk.getSesChassisModel())) {
			chassisModel += " HD Shelf";
			diskChassisId = "";
		}
		// For example id "ABC" and model "M" give "ABC[M]"; a white id gives "[M]"; an HD4000 SES
		// model gives "[M HD Shelf]" whatever the id.
		v2Disk.diskChassisName = String.format("%s[%s]",  diskChassisId, chassisModel);
		v2Disk.diskSize = disk.getSizeH();

		v2Disk.poolName = "";
		// Disks outside any pool get an empty pool name.
		if (disk.getPool() != null)
		{
			v2Disk.poolName = disk.getPool().getPoolName();
		}
		v2Disk.diskType  = disk.getDiskType();
		v2Disk.deviceId = disk.getDeviceId();

		return v2Disk;
	}

	@Override
	public InitiatorGroup_V2_1[] listInitiatorGroups()
	{
		List<HostGroup> hostGroupList = baseSTMFService.listHostGroup();
		List<InitiatorGroup_V2_1> hgList = new ArrayList<InitiatorGroup_V2_1>();
		for (HostGroup hg : hostGroupList)
		{
			InitiatorGroup_V2_1 v2Ig = new InitiatorGroup_V2_1();
			v2Ig.initiatorGroupName = hg.getHostGroupName();
			v2Ig.intendedProtocol = hg.getIntendedProtocol();
			hgList.add(v2Ig);
		}
		return hgList.toArray(new InitiatorGroup_V2_1[]{});
	}

	@Override
    public List<ISCSITarget_V2_1> listISCSITargets(String targetNamePatternIn)
	{
        List<ISCSITarget_V2_1> iscsiTargets_V2 = new ArrayList<>();
        List<IscsiTarget> iscsiTargets = new ArrayList<>();

        // Enumeration and matching are wrapped separately so a bad pattern can be told apart from
        // a failure to list targets.
        try
        {
            iscsiTargets = iscsiService.getIscsiTargetList();
        }
        catch (Exception ex)
        {
            throw new ZebiException("Failure enumerating iSCSI targets.", ex);
        }

        try
        {
        	// A null or malformed pattern is caught below and reported with the pattern text;
        	// matching needs the whole target name.
        	Pattern targetNamePattern = Pattern.compile(targetNamePatternIn);
            for (IscsiTarget iscsiTarget : iscsiTargets)
            {
            	 if(targetNamePattern.matcher(iscsiTarget.getTargetName()).matches())
	             {
	            	 iscsiTargets_V2.add(convertIscsiTargetToV2_1(iscsiTarget));
	             }
            }

            return iscsiTargets_V2;
        }
        catch (Exception ex)
        {
        	throw new ZebiException(
        			String.format("Failed to match requested iSCSI target name. [%s]",
        					targetNamePatternIn), ex);
        }
    }

	@Override
	public List<FCTarget_V2_1> listFCTargets(String targetNamePatternIn)
	{
		List<FCTarget_V2_1> fcTargets_V2 = new ArrayList<FCTarget_V2_1>();
        List<FcHbaPort> fcTargets = new ArrayList<FcHbaPort>();

        try
        {
        	fcTargets = clusterService.getClusterFcHbaPortList();
        }
        catch (Exception ex)
        {
            throw new ZebiException("Failure enumerating Fibre Channel targets.", ex);
        }

        try
        {
        	// Same whole-name matching as the iSCSI listing; targets come from the cluster FC port
        	// list.
        	Pattern targetNamePattern = Pattern.compile(targetNamePatternIn);
            for (FcHbaPort fcTarget : fcTargets)
            {
            	if(targetNamePattern.matcher(fcTarget.getTargetName()).matches())
	             {
            		fcTargets_V2.add(convertFcTargetToV2(fcTarget));
	             }
            }

            return fcTargets_V2;
        }
        catch (Exception ex)
        {
        	throw new ZebiException(
        			String.format("Failed to match requested Fibre Channel target name. [%s]", targetNamePatternIn), ex);
        }
	}


    @Override
    public List<FCInitiator_V2_1> listFCInitiators(final String initiatorNamePatternIn)
    {
    	List<FCInitiator_V2_1> fcInitiators_V2 = new ArrayList<FCInitiator_V2_1>();
        // Enumeration is outside the try, so its failures propagate without the pattern in the
        // message.
        List<FcRemoteHbaPort> fcInitiators = fcService.getFcInitiatorList();

        try
        {
        	Pattern initiatorNamePattern = Pattern.compile(initiatorNamePatternIn);
            for(FcRemoteHbaPort fcInitiator : fcInitiators)
            {
            	 if(initiatorNamePattern.matcher(fcInitiator.getInitiatorName()).matches()) {
            		 FCInitiator_V2_1 fcInitiator_V2 = new FCInitiator_V2_1();

            		 fcInitiator_V2.initiatorName = fcInitiator.getInitiatorName();
            		 fcInitiator_V2.initiatorGroupName = "";
            		 // An initiator with no host group is listed with an empty group name.
            		 if(null != fcInitiator.getHostGroup())
            		 {
            			 fcInitiator_V2.initiatorGroupName = fcInitiator.getHostGroup().getHostGroupName();
            		 }

            		 fcInitiators_V2.add(fcInitiator_V2);
	             }
            }

            return fcInitiators_V2;
        }
        catch (Exception e)
        {
        	throw new ZebiException(
        			String.format("Failed to match requested Fibre Channel initiator name. [%s]",
        					initiatorNamePatternIn), e);
        }
    }

	@Override
    public List<ISCSIInitiator_V2_1> listISCSIInitiators(String initiatorNamePatternIn)
    {
		List<ISCSIInitiator_V2_1> iscsiInitiators_V2 = new ArrayList<ISCSIInitiator_V2_1>();
        List<IscsiInitiator> iscsiInitiators = new ArrayList<IscsiInitiator>();

        try {
        	iscsiInitiators = iscsiService.getIscsiInitiatorList();
        }
        catch (Exception ex)
        {
            throw new ZebiException("Failed to enumerate the existing iSCSI initiators.", ex);
        }

        try
        {
        	Pattern initiatorNamePattern = Pattern.compile(initiatorNamePatternIn);
            for (IscsiInitiator iscsiInitiator : iscsiInitiators)
            {
            	 if(initiatorNamePattern.matcher(iscsiInitiator.getInitiatorName()).matches()) {
            		ISCSIInitiator_V2_1 initiatorV2 = new ISCSIInitiator_V2_1();
	        		initiatorV2.initiatorName = iscsiInitiator.getInitiatorName();
	        		initiatorV2.initiatorGroupName = "";
	        		if(null != iscsiInitiator.getHostGroup())
	        		{
	        			HostGroup initiatorGroup = iscsiInitiator.getHostGroup();
	        			// A white group name is reported as empty rather than passed through.
	        			if(!StringUtil.isWhite(initiatorGroup.getHostGroupName()))
	        			{
	        				initiatorV2.initiatorGroupName = initiatorGroup.getHostGroupName();
	        			}
	        		}

	        		initiatorV2.chapUserName = iscsiInitiator.getChapUserName();
	        		initiatorV2.chapSecret = null; // the CHAP secret is never returned
	        		iscsiInitiators_V2.add(initiatorV2);
	             }
            }

            return iscsiInitiators_V2;
        }
        catch (Exception ex)
        {
        	throw new ZebiException(String.format("Failed to find and match the requested iSCSI initiator name. [%s]", initiatorNamePatternIn), ex);
        }
    }

	@Override
	synchronized public int deleteTargetGroup(String targetGroupName)
	{
		// Runs before the try, so its exception is not rewrapped as a delete error.
		checkIfDefaultTargetGroup(targetGroupName);
		try
		{
			baseSTMFService.deleteTargetGroup( targetGroupName );
		}
		catch (Exception ex)
		{
			throw new ZebiException(String.format("Error detected deleting target group [%s].", targetGroupName), ex);
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int deleteInitiatorGroup(String initiatorGroupName)
	{
		try
		{
			baseSTMFService.deleteHostGroup( initiatorGroupName );
		}
		catch (Exception ex)
		{
			throw new ZebiException(String.format("Error detected deleting initiator group [%s].", initiatorGroupName), ex);
		}
		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int createISCSITargetForGroup(String targetNameSuffix, String targetAlias, String targetGroupName)
	{
		 String[] targetNetworkBinding = {};

		 IscsiTarget iscsiTarget = new IscsiTarget();

         try
         {
        	 // The suffix is appended to a fixed IQN prefix, so only the part after the colon
        	 // comes from the caller.
        	 final String targetName = "iqn.2012-02.com.selsario:"+ targetNameSuffix; 
        	//passing "none" as Authentication Mode
        	 iscsiTarget = convertISCSITarget_V2(targetName, targetAlias, targetGroupName, "none", "", "" , targetNetworkBinding);
         }
         catch (Exception e)
         {
        	throw new ZebiException("Failed to setup iSCSI target for creation on target group: " + targetGroupName, e);
         }

         /* Need to assign network bindings associated with the group as none were passed */
         try
         {
        	// No bindings were passed, so the target takes every binding of its group. This runs
        	// before the existence checks, so a group without bindings fails even for a duplicate
        	// name.
        	List<String> groupNetBindings = iscsiService.getIscsiTargetNetworkBindingsByTargetGroup(iscsiTarget.getTargetGroup());

	         if(null == groupNetBindings || groupNetBindings.isEmpty())
	         {
	        	 // Thrown inside the try, so the caller sees it wrapped by the catch below as the
	        	 // cause.
	        	 throw new ZebiException("Failed to find network bindings associated with target group: " + targetGroupName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
	         }

	         iscsiTarget.setTpgTagList(groupNetBindings);
         }
         catch (Exception e)
         {
        	throw new ZebiException("Failed to find network bindings associated with target group: " + targetGroupName, e);
         }

         //init and validate object
		 checkIfIscsiTargetExists(iscsiTarget.getTargetName(),  false);
		 checkIfTargetInDefaultGroup(iscsiTarget, true);

		 try
		 {
			 //save and commit to STMF
			 iscsiService.saveIscsiTarget(iscsiTarget, false, true);
		 }
		 catch (Exception e)
		 {
			 throw new ZebiException("Error creating iSCSI Target.", e);
		 }

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	/**
	 * Conversion, existence, default group and binding checks all sit in one try, so any of their
	 * failures reaches the caller as "Error creating iSCSI Target." with the original as cause.
	 * Bindings are checked here because the caller supplies them.
	 */
	@Override
	synchronized public int createISCSITarget(ISCSITargetCreate_V2_1 iscsiTargetV2)
	{
		 try
		 {
			 final String targetName = "iqn.2012-02.com.selsario:"+ iscsiTargetV2.targetSuffixName;
			 IscsiTarget iscsiTarget = convertISCSITarget_V2(targetName, iscsiTargetV2.targetAlias, iscsiTargetV2.targetGroupName,
					                                  iscsiTargetV2.targetAuthenticationMode, iscsiTargetV2.targetChapName,
					                                  iscsiTargetV2.targetChapSecret, iscsiTargetV2.targetNetworkBinding);

			 checkIfIscsiTargetExists(iscsiTarget.getTargetName(),  false);
			 checkIfTargetInDefaultGroup(iscsiTarget, true);
			 checkIfNetworkBindingValid(iscsiTarget);

			 iscsiService.saveIscsiTarget(iscsiTarget, false, true);
         }
         catch (Exception e)
         {
        	throw new ZebiException("Error creating iSCSI Target.", e);
         }

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int deleteISCSITarget(final String targetName)
	{
		// Lookup and default group check run outside the try, so their errors are not rewrapped as
		// delete failures.
		IscsiTarget iscsiTarget = checkIfIscsiTargetExists(targetName, true);
		checkIfTargetInDefaultGroup(iscsiTarget, false);
		try
		{
			iscsiService.deleteIscsiTarget(iscsiTarget);
		}
		catch (Exception e)
		{
			throw new ZebiException(String.format("Failed to delete iSCSI Target [%s].",  targetName), e);
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int deleteISCSIInitiator(final String initiatorName)
	{
		IscsiInitiator iscsiInitiator = new IscsiInitiator();
		try {
			iscsiInitiator = iscsiService.getIscsiInitiator(initiatorName);
			// A missing initiator is thrown inside the try and so surfaces wrapped as "Failed to
			// find", with the not-found error as cause.
			if (null == iscsiInitiator) {
				throw new ZebiException(
						"ISCSI Initiator was not found.",
						ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
			}
		} catch (Exception e) {
			throw new ZebiException(String.format(
					"Failed to find iSCSI Initiator to delete [%s].",
					initiatorName), e);
		}

		try {
			iscsiService.deleteIscsiInitiator(iscsiInitiator);
		} catch (Exception e) {
			throw new ZebiException(String.format(
					"Failed to delete iSCSI Initiator [%s].", initiatorName), e);
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int modifyISCSITargetAlias(final String targetName,
	                                               final String targetAlias)
	{
		IscsiTarget iscsiTarget = new IscsiTarget();

		try
		{
			// Lookup and the default group check share this try, so either failure is reported as
			// "Failed to find".
			iscsiTarget = checkIfIscsiTargetExists(targetName, true);
			checkIfTargetInDefaultGroup(iscsiTarget, false);
			iscsiTarget.setTargetAlias(targetAlias);
		}
		catch (Exception e)
		{
			throw new ZebiException(String.format("Failed to find iSCSI Target to modify [%s].", targetName), e);
		}

		try
		{
			// Only the alias differs from the stored target.
			iscsiService.saveIscsiTarget(iscsiTarget, true, false);
		}
		catch (Exception e)
		{
			throw new ZebiException("Error modifying iSCSI Target.", e);
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int createFCInitiator( final String initiatorName,
			                               final String initiatorGroupName)
	{
		 /* Verify the initiator does not already exist */
   		 checkIfFcInitiatorExists(initiatorName, "create initiator");

         /* Verify the initiator group exists */
         checkIfInitiatorGroupExists(initiatorGroupName, "FC", true, true);

		 try
		 {
			 // The group member is added under the normalized name, not the name as given.
			 String fcInitiatorName = normalizeFcInitiatorName(initiatorName);
			 fcService.addHostGroupMember(initiatorGroupName, fcInitiatorName);
		 }
		 catch (Exception e)
		 {
			throw new ZebiException("Error creating FC initiator and adding to initiator group.", e);
		 }

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	private FCTarget_V2_1 convertFcTargetToV2(FcHbaPort fcTarget)
	{
		FCTarget_V2_1 fcTarget_V2 = new FCTarget_V2_1();

		fcTarget_V2.targetName = fcTarget.getTargetName();
		String targetGroupName = "";
		// A port without a target group gets an empty group name.
		if(null != fcTarget.getTargetGroup())
		{
			targetGroupName = fcTarget.getTargetGroup().getTargetGroupName();
		}
		fcTarget_V2.targetGroupName = targetGroupName;
		fcTarget_V2.targetNode = fcTarget.getNodeName();
		fcTarget_V2.targetStatus = fcTarget.getState();
		// A white state is reported as "offline" so the field is never blank.
		if(StringUtil.isWhite(fcTarget_V2.targetStatus))
		{
			fcTarget_V2.targetStatus = "offline";
		}
		fcTarget_V2.targetSpeed = "Unknown";
		// A white speed becomes "Unknown"; otherwise leading and trailing space is dropped.
		if(!StringUtil.isWhite(fcTarget.getCurrentSpeed()))
		{
			fcTarget_V2.targetSpeed = fcTarget.getCurrentSpeed().trim();
		}

		if(fcTarget.isNpiv())
		{
			fcTarget_V2.targetPortType = "NPIV";
		}
		else
		{
			fcTarget_V2.targetPortType = "HBA";
		}

		return fcTarget_V2;
	}

}
