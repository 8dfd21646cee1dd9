/*
 * Adds Kerberos status and enable/disable calls, an edit to one share ACL entry's inheritance
 * flag, and a controller uptime report on top of the inherited API, passing work to injected
 * services. The ACL edit checks both flags against a fixed list, loads the share from a built
 * dataset path, changes the first matching entry on that loaded share, then saves the whole share
 * through the sub-project service. The uptime report puts local and peer uptimes into the A/B
 * slots according to whether the local controller is A.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_2;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.kerberosAccess.dto.KrbIp;
import com.selsario.skywalk.service.kerberosAccess.service.KerberosAccessService;
import com.selsario.skywalk.share.dto.Share;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service("publicAPI_V2_7")
@Validated
public class PublicAPI_V2_7 extends PublicAPI_V2_6 implements IPublicAPI_V2_7 {

	/**
	 * Returned by the two version overrides below in place of the parent's values.
	 */
	private final static String ZEBI_API_VERSION_VALUE = "2.7";
	private static final String ZEBI_API_MINOR_VERSION_VALUE = "7";

	@Autowired
	private KerberosAccessService kaService;

	@Autowired
	private HAService haService;

	@Autowired
	private SubProjectService subProjectService;

	@Autowired
	private DashboardService dashboardService;

	@Override
	protected String getZebiAPIMinorVersionValue() {
		return ZEBI_API_MINOR_VERSION_VALUE;
	}

	@Override
	protected String getZebiAPIVersionValue() {
		return ZEBI_API_VERSION_VALUE;
	}

	/**
	 * Retrieve information about the status of Kerberos on the system
	 */
	@Override
	public List<KrbIp> getKerberosInfo() {
		return kaService.getKrbStatus();
	}

	/**
	 * Enable Kerberos on an IP address
	 */
	@Override
	public void enableKerberos(String ip, String username, String password) {
		// The single IP is wrapped in a one-element list because the service call takes a list.
		kaService.enableKerberos(Collections.singletonList(ip), username, password);
	}

	/**
	 * Disable Kerberos on an IP address
	 */
	@Override
	public void disableKerberos(String ip, String username, String password) {
		kaService.disableKerberos(Collections.singletonList(ip), username, password);
	}

	/**
	 * Modify the inheritance flag of an ACL.
	 */
	@Override
	public void modifyACLInheritanceOfShare(String projectName, String poolName, String shareName, String type,
			String access, String userName, String groupName, String oldACLInheritanceFlag, String newACLInheritanceFlag) {
		// Flags are lowercased only for this check, so "Both" passes; the new flag is stored
		// exactly as given, and stored flags are matched case-insensitively.
		List<String> allowedInheritanceFlags = Arrays.asList("files", "directories", "both", "none");

		if (!allowedInheritanceFlags.contains(oldACLInheritanceFlag.toLowerCase())) {
			throw new ZebiException(
					"Cannot find the specified old inheritance flag, please provide a valid inheritance flag value.");
		}

		if (!allowedInheritanceFlags.contains(newACLInheritanceFlag.toLowerCase())) {
			throw new ZebiException(
					"Cannot find the specified new inheritance flag, please provide a valid inheritance flag value.");
		}

		// For pool "p1", project "proj" and share "s1" this builds "p1/Local/proj/s1".
		String sharePath = poolName + "/" + "Local" + "/" + projectName + "/" + shareName;
		Share share = getShareFromDatasetPath(sharePath);
		if (share == null) {
			throw new ZebiException("Cannot find the specified share '" + sharePath + "'.",
					ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		// The type is compared case-insensitively with the enum constant names; any other value
		// reaches the final throw, after the share lookup has already run.
		if (type.equalsIgnoreCase(IPublicAPI_V1_2.SharePermissions.Permission_type_enum.USER.name())) {

			if (userName == null || userName.isEmpty()) {
				throw new ZebiException("Username value is empty. Please provide a valid username.");
			}

			// Only entries that pass the filter reach peek, and findFirst stops at the first one,
			// so exactly one entry gets the new flag; with no match the exception is thrown and
			// nothing is saved.
			share.getAclList().stream()
					.filter(acl -> acl.getAclUser().equalsIgnoreCase(userName) && acl.getAclMode().equalsIgnoreCase(access)
							&& acl.getAclInheritanceFlag().equalsIgnoreCase(oldACLInheritanceFlag))
					.peek(acl -> acl.setAclInheritanceFlag(newACLInheritanceFlag)).findFirst()
					.orElseThrow(() -> new ZebiException(
							"Details provided doesn't match existing username, access, inheritance to modify USER type ACL. Please provide valid details."));

		} else if (type.equalsIgnoreCase(IPublicAPI_V1_2.SharePermissions.Permission_type_enum.GROUP.name())) {

			if (groupName == null || groupName.isEmpty()) {
				throw new ZebiException("GroupName value is empty. Please provide a valid groupName.");
			}

			share.getAclList().stream()
					.filter(acl -> acl.getAclGroup().equalsIgnoreCase(groupName) && acl.getAclMode().equalsIgnoreCase(access)
							&& acl.getAclInheritanceFlag().equalsIgnoreCase(oldACLInheritanceFlag))
					.peek(acl -> acl.setAclInheritanceFlag(newACLInheritanceFlag)).findFirst()
					.orElseThrow(() -> new ZebiException(
							"Details provided doesn't match existing group-name, access, inheritance to modify GROUP type ACL. Please provide valid details."));
		} else if (type.equalsIgnoreCase(IPublicAPI_V1_2.SharePermissions.Permission_type_enum.EVERYONE.name())) {

			// EVERYONE entries are matched by their type field rather than by a name, so userName
			// and groupName are ignored here.
			share.getAclList().stream()
					.filter(acl -> acl.getAclType().equalsIgnoreCase(type)
							&& acl.getAclMode().equalsIgnoreCase(access)
							&& acl.getAclInheritanceFlag().equalsIgnoreCase(oldACLInheritanceFlag))
					.peek(acl -> acl.setAclInheritanceFlag(newACLInheritanceFlag)).findFirst()
					.orElseThrow(() -> new ZebiException(
							"Details provided doesn't match existing access, inheritance to modify EVERYONE type ACL. Please provide valid details."));

		} else {

			throw new ZebiException("Cannot find the specified ACL Type, please provide correct ACL details.");

		}

		// Reached only after one entry was changed, since each branch otherwise throws.
		subProjectService.saveUserAclsOfShare(share);
	}

	@Override
	public HashMap<String, String> fetchContollerStatus() {
		HashMap<String, String> controllerData = new HashMap<String, String>();
		// Decides whether the local uptime goes in the A or the B slot.
		boolean localControllerA = dashboardService.isControllerA();
		String peerUpTime = "";
		String localUpTime = "";
		try {
			// Called with true for the local uptime and with false for the peer uptime below.
			localUpTime = haService.getPeerUptime(true).trim();
			if (dashboardService.haSupported()) {
				peerUpTime = haService.getPeerUptime(false).trim();
				if (localControllerA) {
					controllerData.put("upTimeA", localUpTime);
					controllerData.put("upTimeB", peerUpTime);
				} else {
					controllerData.put("upTimeA", peerUpTime);
					controllerData.put("upTimeB", localUpTime);
				}
			} else {
				// Without HA only upTimeA is filled, whichever role the local controller has.
				controllerData.put("upTimeA", localUpTime);
			}
		} catch (Exception e) {
			// All puts come after both uptime calls, so any failure here returns an empty map
			// instead of propagating.
			logger.error("Error in getting controller details", e);
		}
		return controllerData;
	}
}
