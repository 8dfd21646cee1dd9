package com.selsario.smi.library;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that map views, host groups, target groups and FC ports to the names and instance
 * IDs used here. They work only on the lists and services passed in.
 */
@SuppressWarnings("nls")
public class ViewLibrary {
	/**
	 * Matched case-insensitively by checkInitiatorGroupExists, where it counts as existing without
	 * a service lookup.
	 */
	public static final String ALL = "All";
	public static final int SPC_INITIATORGROUP_IDX = 0;
	public static final int SPC_TARGETGROUP_IDX = 1;

	/**
	 * List all the views that have volumes mapped to them.
	 * 
	 * @return list of all views.
	 */
	public static List<ITView> listViews(PoolService poolService, SubProjectService subProjectService) {
		List<ITView> views = new ArrayList<ITView>();

		try {

			// Any failure while collecting is rethrown as a ZebiException. An empty list only
			// means that no volume has a view.
			Map<ITView, Map<Volume, Short>> viewMap = getVolumesInViews(poolService, subProjectService);
			views.addAll(viewMap.keySet());

		} catch (Exception ex) {
			throw new ZebiException("Error detected listing views for volumes", ex);
		}

		return views;
	}

	/**
	 * Builds a map from each view to the volumes it maps, with each volume's LUN number. A volume
	 * appears under every view in its view list.
	 */
	public static Map<ITView, Map<Volume, Short>> getVolumesInViews(PoolService poolService,
			SubProjectService subProjectService) {

		Map<ITView, Map<Volume, Short>> viewMap = new HashMap<ITView, Map<Volume, Short>>();
		List<SubProject> vols = StorageVolumeLibrary.getAllVolumes(null, poolService, subProjectService);
		for (SubProject sub : vols) {
			// Assumes getAllVolumes returns only Volume objects. Any other SubProject throws
			// ClassCastException here.
			Volume vol = (Volume) sub;
			List<ITView> views = vol.getViewList();

			for (ITView view : views) {
				if (!viewMap.containsKey(view)) {
					viewMap.put(view, new HashMap<Volume, Short>());
				}
				viewMap.get(view).put(vol, view.getLunNbr());
			}
		}

		return viewMap;
	}

	/**
	 * Gives one host group name per view, so duplicates are kept. Views with no host group or an
	 * unnamed one are skipped.
	 */
	public static List<String> listSCSIProtocolControllers(List<ITView> views) {
		List<String> spcs = new ArrayList<String>();
		for (ITView view : views) {
			if (view.getHostGroup() != null && view.getHostGroup().getHostGroupName() != null) {
				spcs.add(view.getHostGroup().getHostGroupName());
			}
		}

		return spcs;
	}

	/**
	 * Get the initiator name from the SPC instance id.
	 * 
	 * @param instanceID
	 * @return the iqn or eui initiator name, or null if none is found.
	 */
	public static String getInitiatorNameFromInstanceID(String instanceID) {
		String initiatorName = null;

		// find() lets any prefix precede the name. An iqn needs a yyyy-mm date, for example
		// "ab:iqn.2000-01.x" yields "iqn.2000-01.x". An eui needs 16 hex digits.
		String patternString = "(.*)(iqn\\.\\d\\d\\d\\d-\\d\\d\\..*)|(.*)(eui\\.[0-9 a-f A-F]{16})";
		Pattern r = Pattern.compile(patternString);
		Matcher m = r.matcher(instanceID);

		if (m.find()) {
			if (m.groupCount() == 4) {

				// Group 2 holds an iqn name, group 4 an eui name.
				if (m.group(2) != null) {
					return m.group(2);
				} else if (m.group(4) != null) {
					return m.group(4);
				}
			}
		}

		return initiatorName;
	}

	/**
	 * Matches the target name exactly and case-sensitively. Returns the first matching port, or
	 * null.
	 */
	public static BaseTarget getFcPort(String targetName, FcService fcService) {
		BaseTarget ret = null;

		List<FcHbaPort> ports = fcService.getFcHbaPortList();
		for (FcHbaPort port : ports) {
			if (port.getTargetName().equals(targetName)) {
				return port;
			}
		}
		return ret;
	}

	public static String getIntendedProtocolFromInstanceID(String instanceID) {
		String intendedProtocol = null;

		// The protocol is the second underscore-separated part after the colon, for example
		// "x:spc_iSCSI_grp1" yields "iSCSI". Underscores in the last part move the split.
		String patternString = "\\w+:\\w+_(\\w+)_\\w+";
		Pattern r = Pattern.compile(patternString);
		Matcher m = r.matcher(instanceID);

		if (m.find()) {
			if (m.groupCount() == 1) {
				return m.group(1);
			}
		}

		return intendedProtocol;
	}

	public static String getGroupNameFromInstanceID(String instanceID) {
		String groupName = null;

		// Captures letters, digits and spaces after the third part, for example "x:spc_iSCSI_grp1"
		// yields "grp1".
		String patternString = "\\w+:\\w+_\\w+_([A-Z a-z - 0-9]+)";
		Pattern r = Pattern.compile(patternString);
		Matcher m = r.matcher(instanceID);

		if (m.find()) {
			if (m.groupCount() == 1) {
				return m.group(1);
			}
		}
		return groupName;
	}

	/**
	 * Each call returns a new random UUID, so every default name differs.
	 */
	public static String getDefaultInitiatorGroupName() {
		return UUID.randomUUID().toString();
	}

	public static String getDefaultTargetGroupName() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Splits the printed form of a view, "[hostGroup:targetGroup]", into the host group (the
	 * DeviceID of its SCSIProtocolController, index SPC_INITIATORGROUP_IDX) and the target group
	 * (index SPC_TARGETGROUP_IDX). Null when the text is not of that form or the host group no
	 * longer exists.
	 */
	public static String[] parseExistingSPCDeviceID(String viewString, BaseStmfService baseStmfService) {
		Matcher m = null == viewString ? null : Pattern.compile("\\[(.*):(.*)\\]").matcher(viewString);
		if (null == m || !m.matches() || !checkInitiatorGroupExists(baseStmfService, m.group(1))) {
			return null;
		}
		String[] groups = new String[2];
		groups[SPC_INITIATORGROUP_IDX] = m.group(1);
		groups[SPC_TARGETGROUP_IDX] = m.group(2);
		return groups;
	}

	public static boolean checkInitiatorGroupExists(BaseStmfService baseStmfService, String initiatorGroupName) {
		// "All" returns true before the service is asked. A null name throws.
		return (initiatorGroupName.equalsIgnoreCase(ALL)
				|| (baseStmfService.checkHostGroup(initiatorGroupName) != null));
	}

	/**
	 * Unlike the initiator check, this scans the whole target group list, ignoring case.
	 */
	public static boolean checkTargetGroupExists(BaseStmfService baseStmfService, String targetGroupName) {
		List<TargetGroup> targetGroups = baseStmfService.listTargetGroup();
		for (TargetGroup targetGroup : targetGroups) {
			if (targetGroup.getTargetGroupName().equalsIgnoreCase(targetGroupName)) {
				return true;
			}
		}
		return false;
	}

	public static String getTargetNameFromiSCSIProtocolEndpointName(String name) {
		// Expected form: <target name>,t,<hex tag>
		String patternString = "(.+),t,[0-9 a-f A-F]+";
		Pattern r = Pattern.compile(patternString);
		Matcher m = r.matcher(name);

		if (m.find()) {
			if (m.groupCount() == 1) {
				return m.group(1);
			}
		}

		return null;
	}

	public static FcRemoteHbaPort getFcInitiator(String initiatorName, List<FcRemoteHbaPort> initiators) {
		for (FcRemoteHbaPort initiator : initiators) {
			if (initiator.getPortWWN().equalsIgnoreCase(initiatorName)) {
				return initiator;
			}
		}
		return null;
	}

	/**
	 * @param initiatorPortID
	 * @return true if the id is an iSCSI (iqn/eui) name, false if a WWN, null
	 *         otherwise.
	 */
	public static Boolean isIscsiNode(String initiatorPortID) {
		// Both tests need a whole-string match. Anything that is neither iSCSI nor a WWN returns
		// null, so unboxing the result without a check can throw.
		if (initiatorPortID.matches("(iqn\\.\\d\\d\\d\\d-\\d\\d\\..*)|(eui\\.[0-9 a-f A-F]{16})"))
			return true;
		if (initiatorPortID.matches("\\w{16}|wwn\\.\\w{16}"))
			return false;

		return null;
	}

	public static Boolean isIscsiNode(String targetGroupName, BaseStmfService baseSTMFService) {
		// Case-sensitive. Any protocol other than "iSCSI" gives false, and a null protocol throws.
		return baseSTMFService.getTargetGroupIntentProtocol(targetGroupName).equals("iSCSI") ? true : false;
	}

	public static FcHbaPort getFcTarget(String targetName, List<FcHbaPort> targets) {
		for (FcHbaPort target : targets) {
			// Matches the port WWN ignoring case, while getFcPort matches the target name exactly.
			if (target.getPortWWN().equalsIgnoreCase(targetName)) {
				return target;
			}
		}
		return null;
	}

	/**
	 * return ip from ip-portal
	 * 
	 * @param portal
	 *            ip-portal
	 * @return ip address
	 */
	public static String getIPFromPortal(String portal) {
		String[] parsed = portal.split(":");
		if (parsed.length != 2) {
			return null;
		}
		return parsed[0];
	}

	/**
	 * Check to see if an initiator name is connected to an NPIV fibre channel
	 * target.
	 * 
	 * @param fcHbaPorts
	 *            list all known Fibre channel HBAs on the system.
	 * @param initiatorName
	 *            the initiator name we want to check on.
	 * @return true if the initiator is connected to an NPIV fibre channel
	 *         target.
	 */
	private static boolean isInitiatorConnectedToNpivTarget(List<FcHbaPort> fcHbaPorts, String initiatorName) {

		for (FcHbaPort fcTarget : fcHbaPorts) {

			if (!fcTarget.isNpiv()) {
				continue;
			}

			for (FcRemoteHbaPort rhbaPort : fcTarget.getRemotePorts()) {
				if (rhbaPort.getInitiatorName().equals(initiatorName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Counts members with at least one NPIV link, not links. A name that is listed twice is
	 * counted twice.
	 */
	public static int countInitiatorConnectionsToNpivFibreTarget(List<String> initiatorGroupMembers,
			List<FcHbaPort> fcHbaPorts) {
		int connectedCount = 0;
		for (String initiatorName : initiatorGroupMembers) {
			if (isInitiatorConnectedToNpivTarget(fcHbaPorts, initiatorName)) {
				connectedCount++;
			}
		}
		return connectedCount;
	}

}
