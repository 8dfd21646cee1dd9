package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Every delete call comes in a strict pair: the overload without a verification code serves only
 * users without 2FA, and the one with a code serves only 2FA users. Each call looks up the
 * logged-in user again, so a 2FA change applies to the next request.
 */
@Service("publicAPI_V2_8")
@Validated
public class PublicAPI_V2_8 extends PublicAPI_V2_7 implements IPublicAPI_V2_8 {

	/**
	 * The overrides below return these, so this level reports 2.8 instead of 2.7.
	 */
	private final static String ZEBI_API_VERSION_VALUE = "2.8";
	private static final String ZEBI_API_MINOR_VERSION_VALUE = "8";

	
	@Autowired
	private UserAccountService userAccountService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private ProjectService projectService;
	

	@Override
	protected String getZebiAPIMinorVersionValue() {
		return ZEBI_API_MINOR_VERSION_VALUE;
	}

	@Override
	protected String getZebiAPIVersionValue() {
		return ZEBI_API_VERSION_VALUE;
	}

	/**
	 * Delete the specified share using path.
	 */

	@Override
	public int deleteShare(String datasetPath, boolean recursive, boolean errorIfNotExist, boolean promote) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		
		// 2FA users are refused here so a delete cannot skip the code check by calling the old
		// signature.
		if (!user.getIsUsing2FA()) {
			return super.deleteShare(datasetPath, recursive, errorIfNotExist, promote);
		}
		
		throw new ZebiException("Invalid Request, 2FA is enabled for user " + username
				+ ". V2 supports 2FA, please send a request along with valid verification code.");
	}

	/**
	 * Delete the specified share using path.
	 * @param verificationCode -> Mandatory parameter for users who enabled 2FA
	 * @return -> Return code if successful, else error is thrown
	 */

	@Override
	public int deleteShare(String datasetPath, boolean recursive, boolean errorIfNotExist, boolean promote,
			String verificationCode) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		if (user.getIsUsing2FA()) {
			
			// The code check runs before the parent delete, so the delete happens only once the
			// check returns.
			authenticationService.validate2FAVerificationCode(username, verificationCode, false);
			return super.deleteShare(datasetPath, recursive, errorIfNotExist, promote);
			
		} else {
			// Users without 2FA must call the overload without a code; a supplied code is never
			// checked for them.
			throw new ZebiException("Invalid Request, 2FA is disabled for user " + username);
		}
	}

	/**
	 * Delete the specified volume using path.
	 */

	@Secured("auth#")
	@Override
	public int deleteVolume(String datasetPath, boolean recursive, boolean errorIfNotExist, boolean promote) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		
		if (!user.getIsUsing2FA()) {
			return super.deleteVolume(datasetPath, recursive, errorIfNotExist, promote);
		}
		
		throw new ZebiException("Invalid Request, 2FA is enabled for user " + username
				+ ". V2 supports 2FA, please send a request along with valid verification code.");		
	}

	/**
	 * Delete the specified volume using path.
	 * @param verificationCode -> Mandatory parameter for users who enabled 2FA
	 * @return -> Return code if successful, else error is thrown
	 */

	@Secured("auth#")
	@Override
	public int deleteVolume(String datasetPath, boolean recursive, boolean errorIfNotExist, boolean promote,
			String verificationCode) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		if (user.getIsUsing2FA()) {
			authenticationService.validate2FAVerificationCode(username, verificationCode, false);
			return super.deleteVolume(datasetPath, recursive, errorIfNotExist, promote);		
		} else {
			throw new ZebiException("Invalid Request, 2FA is disabled for user " + username);
		}
	}

	/**
	 * Delete given pool.
	 */

	@Override
	public int deletePool(String poolName, boolean force) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		
		if (!user.getIsUsing2FA()) {
			return super.deletePool(poolName, force);
		}
		
		throw new ZebiException("Invalid Request, 2FA is enabled for user " + username
				+ ". V2 supports 2FA, please send a request along with valid verification code.");		
	}
	
	/**
	 * Delete given pool.
	 * @param verificationCode -> Mandatory parameter for users who enabled 2FA
	 * @return -> Return code if successful, else error is thrown
	 */

	@Override
	public int deletePool(String poolName, boolean force, String verificationCode) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		if (user.getIsUsing2FA()) {
			authenticationService.validate2FAVerificationCode(username, verificationCode, false);
			return super.deletePool(poolName, force);		
		} else {
			throw new ZebiException("Invalid Request, 2FA is disabled for user " + username);
		}
	}

	/**
	 * Delete the specified project using path.
	 */

	@Override
	public int deleteProject(String datasetPath) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		
		if (!user.getIsUsing2FA()) {
			return super.deleteProject(datasetPath);
		}
		
		throw new ZebiException("Invalid Request, 2FA is enabled for user " + username
				+ ". V2 supports 2FA, please send a request along with valid verification code.");		
	}

	/**
	 * Delete the specified project using path.
	 * @param verificationCode -> Mandatory parameter for users who enabled 2FA
	 * @return -> Return code if successful, else error is thrown
	 */

	@Override
	public int deleteProject(String datasetPath, String verificationCode) {
		// The project is looked up before the user, so a missing project reports
		// EZEBI_RESOURCE_NOT_FOUND even when the 2FA state or code would be refused.
		Project project = projectService.getProject(datasetPath);
		if (project == null) {
			throw new ZebiException("Cannot find the specified project '" + datasetPath + "'.",
					ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		
		if (user.getIsUsing2FA()) {
			
			authenticationService.validate2FAVerificationCode(username, verificationCode, false);
			
			// Unlike the other 2FA overloads, this deletes through the project service rather than
			// the parent method.
			projectService.deleteProjectOps(project);
			
			// A fixed success code is returned; failures surface only as exceptions.
			return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		} else {
			throw new ZebiException("Invalid Request, 2FA is disabled for user " + username);
		}
	}

	/**
	 * Deletes the snapshot schedules of a project path/share path
	 */

	@Override
	public int deleteSnapshotSchedules(String path) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		
		if (!user.getIsUsing2FA()) {
			return super.deleteSnapshotSchedules(path);
		}
		
		
		throw new ZebiException("Invalid Request, 2FA is enabled for user " + username
				+ ". V2 supports 2FA, please send a request along with valid verification code.");	
	}
	
	/**
	 * Deletes the snapshot schedules of a project path/share path
	 * @param verificationCode -> Mandatory parameter for users who enabled 2FA
	 * @return -> Return code if successful, else error is thrown
	 */

	@Override
	public int deleteSnapshotSchedules(String path, String verificationCode) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		if (user.getIsUsing2FA()) {
			
			authenticationService.validate2FAVerificationCode(username, verificationCode, false);
			
			return super.deleteSnapshotSchedules(path);
		} else {
			throw new ZebiException("Invalid Request, 2FA is disabled for user " + username);
		}
	}

	/**
	 * Delete a snapshot schedule from project path/share path
	 */

	@Override
	public int deleteSnapshotSchedule(String datasetPath, long scheduleId) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		
		if (!user.getIsUsing2FA()) {
			return super.deleteSnapshotSchedule(datasetPath, scheduleId);
		}
		
		throw new ZebiException("Invalid Request, 2FA is enabled for user " + username
				+ ". V2 supports 2FA, please send a request along with valid verification code.");	
	}
	
	/**
	 * Delete a snapshot schedule from project path/share path
	 * @param verificationCode -> Mandatory parameter for users who enabled 2FA
	 * @return -> Return code if successful, else error is thrown
	 */

	@Override
	public int deleteSnapshotSchedule(String datasetPath, long scheduleId, String verificationCode) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		if (user.getIsUsing2FA()) {

			authenticationService.validate2FAVerificationCode(username, verificationCode, false);
			
			return super.deleteSnapshotSchedule(datasetPath, scheduleId);
		} else {
			throw new ZebiException("Invalid Request, 2FA is disabled for user " + username);
		}
	}

	/**
	 * Delete subshare snapshot
	 */

	@Override
	public void deleteSubshareSnapshot(String dataSetPath, String snapshotName, boolean notify, boolean recursive,
			String jobID) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		
		if (!user.getIsUsing2FA()) {
			super.deleteSubshareSnapshot(dataSetPath, snapshotName, notify, recursive, jobID);
			// The method returns void, so the explicit return keeps a successful delete from
			// reaching the throw below.
			return;
		}
		
		throw new ZebiException("Invalid Request, 2FA is enabled for user " + username
				+ ". V2 supports 2FA, please send a request along with valid verification code.");	
	}
	
	/**
	 * Delete subshare snapshot
	 * @param verificationCode -> Mandatory parameter for users who enabled 2FA
	 */

	@Override
	public void deleteSubshareSnapshot(String dataSetPath, String snapshotName, boolean notify, boolean recursive,
			String jobID, String verificationCode) {
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
		if (user.getIsUsing2FA()) {

			authenticationService.validate2FAVerificationCode(username, verificationCode, false);
			
			super.deleteSubshareSnapshot(dataSetPath, snapshotName, notify, recursive, jobID);
		} else {
			throw new ZebiException("Invalid Request, 2FA is disabled for user " + username);
		}
	}
}
