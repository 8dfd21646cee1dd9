package com.selsario.skywalk.api.v2;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.service.CopyUIService;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.snmp.dto.IpAddressPort;
import com.selsario.skywalk.snmp.dto.SNMPSettings;
import com.selsario.skywalk.snmp.service.SNMPService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service("publicAPI_V2_1")
@Validated
public class PublicAPI_V2_1 extends PublicAPI_V2 implements IPublicAPI_V2_1
 {

	@Autowired
	private BaseStmfService baseSTMFService;

	@Autowired
	private IscsiService iscsiService;

	@Autowired
	private SNMPService snmpService;

	@Autowired
	private CopyUIService copyUIService;

	//--------------------------------------------------
	//Private helper methods
	//--------------------------------------------------
	private ISCSITarget_V2_1 convertIscsiTargetToV2_1(IscsiTarget targetIn){
		ISCSITarget_V2_1 retTarget = new ISCSITarget_V2_1();

		retTarget.targetName = targetIn.getTargetName();
		retTarget.targetAlias = targetIn.getTargetAlias();

		// Throws if the stored target name is not a well-formed iqn name, so one such target fails
		// the whole conversion.
		retTarget.targetSuffixName = parseSuffixFromTargetName(targetIn.getTargetName());
		// A target without a group is reported with an empty group name instead of null.
		retTarget.targetGroupName = "";
		if (null != targetIn.getTargetGroup())
			retTarget.targetGroupName = targetIn.getTargetGroup().getTargetGroupName();

		retTarget.targetNetworkBinding = targetIn.getTpgTagList().toArray(new String[0]);
		retTarget.targetAuthenticationMode = targetIn.getAuthMechanism();
		retTarget.targetChapName = "";
		// A blank CHAP user name is reported as an empty string.
		if (!StringUtil.isWhite(targetIn.getChapUserName()))
			retTarget.targetChapName = targetIn.getChapUserName();

		retTarget.targetChapSecret = targetIn.getSecret();

		return retTarget;
	}

	private boolean matchProtocol(String initiatorGroupProtocol, String intendedProtocol, boolean compatibilityCheck){
		boolean retValue = true;

		// The comparison is exact and case-sensitive. With compatibilityCheck, a group whose
		// protocol is "Unknown" is also accepted.
		if (!intendedProtocol.equals(initiatorGroupProtocol)){
			retValue = false;
			//allow un-matched if compatible with unknown
			if (compatibilityCheck)
				if (initiatorGroupProtocol.equals("Unknown")){
					retValue = true;
				}
		}
		return retValue;
	}

	private void checkIfInitiatorGroupExists(String initiatorGroupName, String intendedProtocol, boolean compatibilityCheck, boolean throwIfNotFound){
		boolean foundGroupName = false;
		boolean foundProtocolMatch = false;

		try {
			InitiatorGroup_V2_1[] initiatorGroups = listInitiatorGroups();
			for (InitiatorGroup_V2_1 aGroup : initiatorGroups) {
				// Group names are compared exactly and the first group with the name decides the
				// protocol check. The loop breaks on a match, so foundGroupName is true afterwards
				// only if some group matched.
				foundGroupName = aGroup.initiatorGroupName.equals(initiatorGroupName);
				if (foundGroupName){
					foundProtocolMatch = matchProtocol(aGroup.intendedProtocol, intendedProtocol, compatibilityCheck);
					break;
				}
			}
		}catch(Exception ex){
			logger.debug("Failed to find and match initiator host-group", ex);
			throw new ZebiException("Unexpected error validating initiator group", ex);
		}

		// When the group is absent and throwIfNotFound is false, the method returns without error.
		if (throwIfNotFound && !foundGroupName)
			throw new ZebiException("Initiator group [" + initiatorGroupName + "] must exist for this operation", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);

		if (foundGroupName && !foundProtocolMatch){
			String requestedProtocols = intendedProtocol;
			if (compatibilityCheck) requestedProtocols += " or " + "Unknown";
			throw new ZebiException("Initiator group requested [" + initiatorGroupName + "] does not have expected protocol [" + requestedProtocols + "] for this operation.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
	}

	private String normalizeFcInitiatorName(String initiatorName){
		String normalizedName = "";
		String regexFcPattern = "^(wwn\\.)([0-9a-fA-F]{16})$";
		Pattern pattern = Pattern.compile(regexFcPattern);
		Matcher matcher = pattern.matcher(initiatorName.toLowerCase());

		if (matcher.matches()){
			// Input is lowercased for matching and the hex digits are then uppercased, so
			// "WWN.abcdef0123456789" becomes "wwn.ABCDEF0123456789". The last group holds the 16
			// hex digits.
			normalizedName = "wwn." + matcher.group(matcher.groupCount()).toUpperCase();
		}else{
			throw new ZebiException("Failed to parse fibre channel wwn name should be of the format wwn.1234567890123456", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		return normalizedName;
	}

	//-----------------------------------------------------------------------------
	//iSCSI related
	//-----------------------------------------------------------------------------

	private TargetGroup getTargetGroupForName(String targetGroupName){

		// A blank name means "no target group" and returns null instead of failing.
		if (StringUtil.isWhite(targetGroupName)) return null;

		TargetGroup retGroup = new TargetGroup();
		try {
			retGroup = baseSTMFService.getTargetGroup(targetGroupName);
		}catch(Exception ex){
			throw new ZebiException(String.format("Error getting target group [%s].", targetGroupName), ex);
		}

		if (null == retGroup){
			throw new ZebiException(String.format("Failed to find target group [%s].", targetGroupName), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		return retGroup;
	}

	private IscsiTarget convertISCSITarget_V2(String iSCSITargetNameIn, String targetAliasIn, String targetGroupNameIn, String targetAuthenticationModeIn, String targetChapNameIn, String targetChapSecretIn, String[] targetNetworkBindingIn){

		IscsiTarget iscsiTargetOut = new IscsiTarget();

		// Target names are stored lowercased, so lookups and duplicate checks see one spelling.
		iscsiTargetOut.setTargetName(iSCSITargetNameIn.toLowerCase());
		iscsiTargetOut.setTargetAlias(targetAliasIn);
		iscsiTargetOut.setTpgTagList(Arrays.asList(targetNetworkBindingIn));

		//chap setting defaults, over-written below depending on the authentication mode
		iscsiTargetOut.setChapUserName("");
		iscsiTargetOut.setSecret("");
		iscsiTargetOut.setAuthMechanism(targetAuthenticationModeIn);

		// "mutual" is stored as mechanism "chap" with the caller's name and secret. Plain "chap"
		// stores the user name "none" and an empty secret. Both checks test the input mode, not
		// the mechanism set above, so they never both apply.
		if ("mutual".equalsIgnoreCase(targetAuthenticationModeIn)){
			iscsiTargetOut.setAuthMechanism("chap");
			iscsiTargetOut.setChapUserName(targetChapNameIn);
			iscsiTargetOut.setSecret(targetChapSecretIn);
		}

		if ("chap".equalsIgnoreCase(targetAuthenticationModeIn)){
			iscsiTargetOut.setChapUserName("none");
			iscsiTargetOut.setSecret("");
		}

		//no target group is used when none is specified
		iscsiTargetOut.setTargetGroup(getTargetGroupForName(targetGroupNameIn));

		//sanity on protocol passed in to make sure it matches
		if ((null != iscsiTargetOut.getTargetGroup()) && !StringUtil.isWhite(iscsiTargetOut.getTargetGroup().getIntendedProtocol())){
			String targetGroupProtocol = iscsiTargetOut.getTargetGroup().getIntendedProtocol();
			// Only an FC group is rejected here; a group whose protocol is iSCSI, Unknown or blank
			// is accepted.
			if ("FC".equals(targetGroupProtocol)){
				throw new ZebiException("Target group requested [" + targetGroupNameIn + "] does not have expected protocol [" + "iSCSI" + ", " + "Unknown"  + "] for this operation.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}

		return iscsiTargetOut;
	}

	private String parseSuffixFromTargetName(String targetNameIn){
		String retSuffix = "";
		//iqn.yyyy-mm.[reverse-domain-name]:suffix, the last match group is the suffix
		String regexIscsiName = "^((iqn\\.)([0-9]{4}-[0-9]{2}\\.)([a-zA-Z]{2,})(\\.[a-zA-Z0-9]+(-[a-zA-Z0-9]+)*)+(\\:)(.+))$";
		Pattern pattern = Pattern.compile(regexIscsiName);
		Matcher matcher = pattern.matcher(targetNameIn);

		if (matcher.matches()){
			int numberOfMatches = matcher.groupCount();
			retSuffix = matcher.group(numberOfMatches);
		}else{
			throw new ZebiException("Failed to parse iSCSI target name which should be in the format iqn.yyyy-mm.[reverse-domain-name]:suffix", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}

		return retSuffix;
	}

	/***
	 *
	 * @param targetNameIn
	 * @param mustExist if true, checks if targetName exists on system and if not throws exception, if false, checks if it exists, and if does throws exception
	 * @return the iSCSI target found, or null if none was found
	 */
	private IscsiTarget checkIfIscsiTargetExists(String targetNameIn, Boolean mustExist){

		IscsiTarget iscsiTarget = null;
		try{
			// Lookup failures are only logged and treated as "target does not exist".
			iscsiTarget = iscsiService.getIscsiTarget(targetNameIn);
		}catch(Exception ex){
			logger.debug("Failed to find ISCSI Target to process {}.", targetNameIn);
		}

		boolean iscsiTargetExists = false;
		// A target returned with a blank name counts as absent.
		if ((null != iscsiTarget) && !StringUtil.isWhite(iscsiTarget.getTargetName())){
			iscsiTargetExists = true;
		}

		if (mustExist && !iscsiTargetExists)
			throw new ZebiException(String.format("Failed to find iSCSI Target[%s]. The target must exist for this operation to succeed.", targetNameIn), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);

		if (!mustExist && iscsiTargetExists)
			throw new ZebiException(String.format("iSCSI Target[%s] already exists. The target must not exist yet for this operation to succeed.", targetNameIn), ZebiErrorCode.EZEBI_RESOURCE_EXIST);

		return iscsiTarget;
	}

	//each requested network binding must be one of the bindings of the target's group
	private void checkIfNetworkBindingValid(IscsiTarget targetIn){

		String targetGroupName = "Unknown Target Group";

		try {
			if (!StringUtil.isWhite(targetIn.getTargetGroup().getTargetGroupName()))
				targetGroupName = targetIn.getTargetGroup().getTargetGroupName();

			List<String> currentGroupNetworkBinding = iscsiService.getIscsiTargetNetworkBindingsByTargetGroup(targetIn.getTargetGroup());
			if((null == currentGroupNetworkBinding) || (currentGroupNetworkBinding.isEmpty())){
				throw new ZebiException("Failed to find network bindings associated with target group: " + targetGroupName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
			}

			//loop over network-bindings from target:port
			for (String aNetBinding : targetIn.getTpgTagList()){
				if (!currentGroupNetworkBinding.contains(aNetBinding)){
					throw new ZebiException(String.format("Requested network binding[%s] is not associated with the target group[%s]. Please select different ip:port network binding(s) (e.g. %s).", aNetBinding, targetGroupName, currentGroupNetworkBinding.toString()), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
			}

		}catch(ZebiException zex){
			throw zex;
		}
		catch (Exception ex){
			throw new ZebiException("Failed to validate requested network bindings associated with target group: " + targetGroupName, ex);
		}
	}

	private void checkIfTargetInDefaultGroup(IscsiTarget targetIn, boolean newTarget){
		TargetGroup targetGroup = targetIn.getTargetGroup();

		if (null != targetGroup && targetGroup.isDefaultGroup()){
			String tgName = targetGroup.getTargetGroupName();
			if (StringUtil.isWhite(tgName)) tgName = "Unknown";

			// The flag only selects the message; a target in the default group is rejected either
			// way.
			if (newTarget){
				throw new ZebiException(String.format("This operation would move the iSCSI Target[%s] to be part of the default target group[%s] which is not allowed.", targetIn.getTargetName(), tgName), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}else {
				throw new ZebiException(String.format("This operation would modify the iSCSI Target[%s] which is part of the default target group[%s] which is not allowed.", targetIn.getTargetName(), tgName), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}
	}

	private void checkIfFcInitiatorExists(String newFcInitiatorNameIn, String operationNameIn){
		List<FCInitiator_V2_1> existingFcInitiators = new ArrayList<>();
		try {
			// The name is normalized first so existing initiators match regardless of case. Any
			// failure, including a name that fails normalization, is only logged, leaving the list
			// empty so this check passes.
			existingFcInitiators = listFCInitiators(normalizeFcInitiatorName(newFcInitiatorNameIn));
		}catch(Exception ex){
			logger.debug("Failed to find FC initiator {} for {}", newFcInitiatorNameIn, operationNameIn, ex);
		}

		if (existingFcInitiators.size() > 0)
			throw new ZebiException(String.format("The Fibre Channel initiator [%s] already exists, but must not exist for this operation [%s].", newFcInitiatorNameIn, operationNameIn), ZebiErrorCode.EZEBI_RESOURCE_EXIST);

	}

	private void checkIfDefaultTargetGroup(String targetGroupNameIn){

		try {
			// A blank group name yields null, so nothing is checked and no error is raised.
			TargetGroup targetGroup = getTargetGroupForName(targetGroupNameIn);
			if (null != targetGroup && targetGroup.isDefaultGroup()) {
				String theMessage = String.format("Unable to delete group [%s] because its the default target group.", targetGroupNameIn);
				throw new ZebiException(theMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}catch(ZebiException zex){
			throw zex;
		}
		catch(Exception ex){
			throw new ZebiException("Failed to find and validate the target group to delete.", ex);
		}
	}

	//--------------------------------------------------
	//End Private helper methods
	//--------------------------------------------------

	/**
	 * Is SNMP Service is enabled
	 *
	 * @return true if snmp service is enabled, false if snmp service is disabled
	 * @throws ZebiException if a zebi exception occurs, check context for details
	 */
	@Override
	public boolean isSNMPServiceEnabled() {
		boolean snmpEnabled = false;
		SNMPSettings snmpSettings = new SNMPSettings();
		try {
			snmpSettings = snmpService.getSNMPSettings();
		}catch(Exception ex){
			throw new ZebiException("Failed to get SNMP Service settings to determine if service enabled", ex);
		}
		snmpEnabled =  snmpSettings.isServiceEnabled();

		return snmpEnabled;
	}

	/**
	 * Each SNMP change reads the settings, edits them and saves them as a whole. These methods are
	 * synchronized so two changes on this bean cannot overwrite each other.
	 */
	@Override
	//ensure no other thread enabling at the same time
	public synchronized int enableSNMPService(String communityString) {
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		SNMPSettings snmpSettings = new SNMPSettings();
		try {
			snmpSettings = snmpService.getSNMPSettings();
		}catch(Exception ex){
			throw new ZebiException("Failed to query SNMP to enable the SNMP Service", ex);
		}

		//update to set to enabled
		try {
			snmpSettings.setServiceEnabled(true);
			// Enabling also replaces the community string with the one given.
			snmpSettings.setCommunityString(communityString);
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to enable the SNMP Service", ex);
		}

		return retValueStatus;
	}

	@Override
	//ensure no other thread disabling at the same time
	public synchronized int disableSNMPService() {
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		SNMPSettings snmpSettings = new SNMPSettings();
		try {
			snmpSettings = snmpService.getSNMPSettings();
		}catch(Exception ex){
			throw new ZebiException("Failed to query SNMP Service to disable the service.", ex);
		}

		//update to disable service
		try {
			snmpSettings.setServiceEnabled(false);
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to disable the SNMP Service", ex);
		}

		return retValueStatus;
	}

	@Override
	public synchronized int modifySNMPCommunityString(String communityString) {
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		SNMPSettings snmpSettings = new SNMPSettings();

		//fail if service not enabled
		checkSnmpServiceEnabled();

		try {
			snmpSettings = snmpService.getSNMPSettings();
		}catch(Exception ex){
			throw new ZebiException("Failed to get current SNMP settings to modify the SNMP Service community string", ex);
		}

		//update the settings
		try {
			snmpSettings.setCommunityString(communityString);
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to modify the SNMP Service community string", ex);
		}

		return retValueStatus;
	}

	@Override
	public synchronized int addSNMPTrapListener(String trapListenerIp, int trapListenerPort) {
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		boolean trapAlreadyExists = false;
		SNMPSettings snmpSettings = new SNMPSettings();

		//fail if service not enabled
		checkSnmpServiceEnabled();

		//get current settings and check if trap already exists
		try {

			snmpSettings = snmpService.getSNMPSettings();

			// Listeners are matched by exact IP string and port, so two spellings of the same
			// address count as different listeners.
			for(IpAddressPort ipPort : snmpSettings.getTrapListeners()){
				if (trapListenerIp.equals(ipPort.getIpAddress()) && (trapListenerPort == ipPort.getPort())){
					trapAlreadyExists = true;
					break;
				}
			}
		}catch(Exception ex){
			throw new ZebiException("Failed to query existing SNMP settings to add new SNMP trap listerner", ex);
		}

		//throw if already present
		if (trapAlreadyExists){
			String exMessage = String.format("Trap listener %s:%d already exists in SNMP settings and cannot be added", trapListenerIp, trapListenerPort);
			throw new ZebiException(exMessage, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
		}

		//check if at maximum if so throw exception, don't exceed maximum
		if (snmpSettings.getTrapListeners().size() >= snmpService.getMaximumTrapListeners()){
			String exMessage = String.format("Unable to add new SNMP trap listener because the maximum number of traps[%d] has been reached", snmpService.getMaximumTrapListeners());
			throw new ZebiException(exMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}

		//save the new trap
		try {
			snmpSettings.getTrapListeners().add(new IpAddressPort(trapListenerIp, trapListenerPort));
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to add SNMP trap listener, error detected while saving listener settings", ex);
		}

		return retValueStatus;
	}

	@Override
	public String copyDataset(CopySource_V2_1 source, CopyDestination_V2_1 destination) {

		String sourcePoolName = source.poolName;

		return copyUIService.copyDataset(sourcePoolName, source, destination);
	}


	@Override
	public CopyStatus_V2_1 getCopyStatus(String copyTaskID) {
		CopyTask copyTask = null;
		try {
			// The pool is not part of the request and is looked up from the task id before
			// querying status. Lookup errors are logged and rethrown unchanged.
			String srcPoolName = copyUIService.getPoolNameFromCopyTaskGuid(copyTaskID);
			copyTask = copyUIService.getCopyStatus(srcPoolName, copyTaskID);
		} catch (Exception e) {
			logger.error("Cannot find copy process {}", copyTaskID, e);
			throw e;
		}
		String poolName = copyTask.getPoolName();
		String projectName = copyTask.getProjectName();

		CopyStatus_V2_1 copyStatus_v2_1 = new CopyStatus_V2_1();
		copyStatus_v2_1.numberOfCopies = copyTask.getTotal();
		copyStatus_v2_1.completedCopies = copyTask.getCompleted();
		copyStatus_v2_1.status = copyTask.getStatus().toString();
		copyStatus_v2_1.errorCode = copyTask.getErrorCode();

		List<String> allDsList = new ArrayList<String>();
		List<String> completedDsList = new ArrayList<String>();
		List<String> pendingDsList = new ArrayList<String>();

		DatasetPath dsPath = new DatasetPath();
		dsPath.setPoolName(poolName);

		// Copied datasets are listed under the "Local" container of the task's pool and project.
		dsPath.setContainerName("Local");
		dsPath.setProjectName(projectName);

		for (long i = 0; i < copyStatus_v2_1.numberOfCopies; i++) {
			// One DatasetPath is reused and only its dataset name changes; each path string is
			// taken right away, before the next index overwrites the name.
			dsPath.setDatasetName(copyTask.getSubProjectNameAtIndex(i));
			String dstPath = dsPath.getDatasetPath();
			allDsList.add(dstPath);
			// The first completedCopies entries count as completed and the rest as pending, so
			// with 5 copies and 2 completed, indices 0 and 1 are completed and indices 2 to 4 are
			// pending.
			if (i + 1 > copyStatus_v2_1.completedCopies) {
				pendingDsList.add(dstPath);
			} else {
				completedDsList.add(dstPath);
			}
		}

		copyStatus_v2_1.allDatasets = allDsList.toArray(new String[0]);
		copyStatus_v2_1.completedDatasets = completedDsList.toArray(new String[0]);
		copyStatus_v2_1.pendingDatasets = pendingDsList.toArray(new String[0]);
		copyStatus_v2_1.percentComplete = copyTask.getPercentComplete();
		// A new SimpleDateFormat is made on each call because the class is not thread-safe. The
		// numeric time is taken as epoch milliseconds, and XXX prints the offset as "+05:30", or
		// "Z" for UTC.
		copyStatus_v2_1.startTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format((copyTask.getStartTime()));
		// An end time of 0 marks a copy that has not finished, and it is reported as the literal
		// "0" instead of a formatted time.
		if (copyTask.getEndTime() == 0) {
			copyStatus_v2_1.endTime = "0";
		} else {
			copyStatus_v2_1.endTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format((copyTask.getEndTime()));
		}
		return copyStatus_v2_1;
	}

	@Override
	public void abortCopy(final String taskGuid) throws Exception {

		// The task's pool is looked up from its id first, because abort is addressed by pool and
		// id.
		String poolName = copyUIService.getPoolNameFromCopyTaskGuid(taskGuid);
		copyUIService.abortCopy(poolName, taskGuid);

	}

	@Override
	public String[] listRunningCopyOperations() {
		return copyUIService.listAllCopyOperations(true, true);
	}

	@Override
	public String[] listAllCopyOperations() {
		return copyUIService.listAllCopyOperations(false, true);
	}

	@Override
	public synchronized int removeSNMPTrapListener(String trapListenerIp, int trapListenerPort) {
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		boolean trapFound = false;
		SNMPSettings snmpSettings = new SNMPSettings();

		checkSnmpServiceEnabled();

		//get current settings and delete the specified trap if found
		try {
			snmpSettings = snmpService.getSNMPSettings();

			//find the trap if found break and remove
			Iterator<IpAddressPort> iter = snmpSettings.getTrapListeners().iterator();
			while (iter.hasNext()) {
				IpAddressPort ipPort = iter.next();
				if (trapListenerIp.equals(ipPort.getIpAddress()) && (trapListenerPort == ipPort.getPort())){
					trapFound = true;
					iter.remove();
					break;
				}
			}
		}catch(Exception ex){
			throw new ZebiException("Failed to get enumerate existing SNMP settings to remove SNMP trap listerner", ex);
		}

		//a listener that is not found is reported as an error
		if (!trapFound){
			throw new ZebiException("Failed to find SNMP trap listener to remove", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		//save the new settings
		try {
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to remove the SNMP trap listener", ex);
		}

		return retValueStatus;
	}
}
