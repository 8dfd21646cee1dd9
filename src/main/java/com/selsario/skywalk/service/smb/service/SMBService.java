/*
 * Spring service, exposed to Flex remoting, that reads and changes the SMB server settings of a
 * controller node. It covers the protocol mode (CIFS or SMB3), the forbidden IP list, the PDC
 * parameter, the anonymous and guest restrictions, and two feature flags kept in the common info
 * table. Most write methods run a script through CommandExecutor, reject a non-zero exit status,
 * and then call syncSMBConfig to push the change to the peer node. Methods using
 * executeCBCommandString read the status with a separate getExitStatus call, so they rely on the
 * executor keeping the last command's status. A protocol mode change is applied locally first,
 * then on the peer when HA is supported, and switching to CIFS also clears every forbidden IP.
 */
package com.selsario.skywalk.service.smb.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.nas.audit.service.AuditConfigService;
import com.selsario.skywalk.network.dao.NetworkCommandExecutorBridge;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.cifs.dto.CIFSServer;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.smb.LibSMB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name smbService; RemotingDestination makes the methods marked
 * RemotingInclude callable from Flex clients, each guarded by the Secured permission above it.
 */
@Service("smbService")
@RemotingDestination
public class SMBService extends BaseService implements ISMBService {
    @Logging
    private Logger logger;

    @Autowired
    private CommandExecutor commandExecutor;
    @Autowired
    private NetworkCommandExecutorBridge networkCommandExecutorBridge;

    @Autowired
    private LibSMB libSMB;
    @Autowired
    private PoolService poolService;
    @Autowired
    private SubProjectService subProjectService;
    @Autowired
    private ProjectService projectService;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private SystemInfoService systemInfoService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private CommonInfoService commonInfoService;

    @Autowired
    private AuditConfigService auditConfigService;

    /**
     * SMB3 and CIFS are the only values setSMBProtocolMode accepts, compared case-sensitively.
     */
    public static final String SMB3 = "SMB3";

    public static final String CIFS = "CIFS";

    @Override
    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public List<String> getSMBConfiguredForbiddenIPs() {
        // Any failure yields an empty list instead of an exception; only a message naming the
        // local controller is logged, not the exception itself.
        try {
            return libSMB.getSMBConfiguredForbiddenIPs();
        } catch (Exception e) {
            final String errorMessage = "Unable to get SMB forbidden IPs from node '" + systemInfoService.getLocalControllerName() + "'.";
            logger.error(errorMessage);
            return Collections.emptyList();
        }
    }

    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public List<Pair<IPInterface, String>> getAllIPsHA() {
        return networkService.getAllIPsHA();

    }

    @Override
    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public boolean deleteSMBConfiguredForbiddenIPs(List<String> ips) {
        // The library call runs before the sync, so a sync failure also lands in the catch and
        // returns false after the IPs have already been removed locally.
        try {
            libSMB.deleteSMBConfiguredForbiddenIPS(ips);
            syncSMBConfig();
            return true;
        } catch (Exception e) {
            final String errorMessage = "Unable to remove SMB forbidden IPs from node '" + systemInfoService.getLocalControllerName() + "'.";
            logger.error(errorMessage);
            return false;
        }
    }

    @Override
    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public boolean addSMBConfiguredForbiddenIPs(List<String> ips) {
        try {
            // Same shape as the delete method: a failure in the library call or in the sync is
            // reported only as false.
            libSMB.addSMBConfiguredForbiddenIPs(ips);
            syncSMBConfig();
            return true;
        } catch (Exception e) {
            final String errorMessage = "Unable to add SMB Forbidden IPs to node '" + systemInfoService.getLocalControllerName() + "'.";
            logger.error(errorMessage);
            return false;
        }
    }

    @Override
    @RemotingInclude
    @Secured({"method#data_service/cifs#read", "method#main#read"})
    public String getSMBProtocolMode() {
        try {
            // The script's output is read first and its exit status afterwards; a non-zero status
            // gives null, which callers such as isSMB3Enabled treat as not SMB3. Trim strips
            // surrounding whitespace such as a trailing newline.
            String smbProtocol = commandExecutor.executeCBCommandString("getSMBProtocol", "misc.pl");
            final int retVal = commandExecutor.getExitStatus();
            if (retVal != 0) {
                return null;
            }
            return smbProtocol.trim();
        } catch (Exception e) {
            final String errorMessage = "Unable to get SMB Protocol mode from node '" + systemInfoService.getLocalControllerName() + "'.";
            logger.error(errorMessage);
            return null;
        }
    }


    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public void setSMBProtocolMode(String smbProtocolMode) {
        logger.trace("Setting smb protocol mode: {}", smbProtocolMode);

        // The argument must be non-null, because equals is called on it before any other check.
        if (!smbProtocolMode.equals(CIFS) && !smbProtocolMode.equals(SMB3)) {
            logger.error("Incorrect input: SMB protocol can only be CIFS or SMB3.");
            throw new ZebiException("Invalid SMB type requested " + smbProtocolMode + ".");
        }

        // SMB3 is refused while NAS auditing is on; this check runs before anything is changed, so
        // a rejected request leaves both nodes untouched.
        if (SMB3.equals(smbProtocolMode) && auditConfigService.isAuditEnabled()) {
            logger.error("Incorrect input: attempt to use TNAS while NAS auditing was already enabled.");
            throw new ZebiException("Enabling  Virtualization File Services SMB is not supported while NAS audit is enabled. Please " +
                    "disable auditing before using Virtualization File Services SMB.");
        }
        // A local failure throws here, before the peer is contacted or any flag is set.
        setSMBProtocol(smbProtocolMode);

        // Check if peer node service is available
        if(haSupported()) {
            try {
                // A peer failure is only logged, so the two nodes can end up in different modes
                // while this method carries on.
                serviceManager.getPeerService(ISMBService.class).setSMBProtocol(smbProtocolMode);
            } catch (Exception e) {
                logger.error("Unable to set SMB protocol mode in peer node.");
            }
        }

        // Marks is_servermode_changed as true after every mode change that gets this far, whatever
        // the direction.
        setSMBServerModeFeatureState(true);

        // When changing smb mode to cifs, remove all forbidden ips
        if (!smbProtocolMode.equals("SMB3")) {
            final List<String> forbiddenIPs;
            try {
                forbiddenIPs = libSMB.getSMBConfiguredForbiddenIPs();
            } catch (Exception e) {
                logger.error("Unable to get SMB forbidden IPs.", e);
                throw new ZebiException("Unable to get SMB forbidden IPs.");
            }
            if (!deleteSMBConfiguredForbiddenIPs(forbiddenIPs)) {
                throw new ZebiException("Unable to remove SMB forbidden IPs.");
            }
        }
        syncSMBConfig();
    }

    @Override
    public void setSMBProtocol(String smbProtocolMode) {
        // Also called on the peer through ServiceManager's proxy; a non-zero exit throws so the
        // caller can see the failure.
        final int retVal = commandExecutor.executeCBCommand("setSMBProtocol " + smbProtocolMode, "misc.pl");
        if (retVal != 0) {
            final String errorMessage = "Unable to set SMB protocol mode.";
            logger.error(errorMessage);
            throw new ZebiException(errorMessage);
        }
    }

    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public List<String> shouldSwitchModeHA() {
        // Collects datasets that have both NFS and SMB enabled; the LinkedHashSet keeps first-seen
        // order and drops repeats. For example, shares A (NFS+SMB), B (SMB only) and A again give
        // [A].
        LinkedHashSet<String> dualModeEnabledShares = new LinkedHashSet<>();
        try {
            List<Share> allShares = getAllShares();
            for (Share share : allShares) {
                if (share.isNFSEnabled() && share.isSMBEnabled()) {
                    dualModeEnabledShares.add(share.getZfsDataSetName());
                }
            }
        } catch (ZebiException e) {
            // Only ZebiException is rewrapped with the extra sentence; other runtime exceptions
            // pass through unchanged.
            throw new ZebiException(e.getMessage() + " Can't change the SMB protocol mode");
        }
        return new ArrayList<>(dualModeEnabledShares);
    }

    private List<Share> getAllShares() {
        // Walks pools, then projects, then sub-projects, keeping only those that are Share
        // instances, so volumes returned by getShareAndVolumeList are skipped.
        final List<Pool> pools = poolService.getLightPoolListHA(false);
        final List<Share> shares = new ArrayList<>();
        for (Pool pool : pools) {
            List<Project> lightProjectList = projectService.getLightProjectList(pool);
            for (Project project : lightProjectList) {
                final List<SubProject> shareAndVolumeList = subProjectService.getShareAndVolumeList(project);
                for (SubProject sp : shareAndVolumeList) {
                    if (sp instanceof Share) {
                        Share s = (Share) sp;
                        shares.add(s);
                    }
                }
            }
        }
        return shares;
    }

    /**
     * @return : true if SMB3 is enabled, else false
     */
    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public boolean isSMB3Enabled() {
        String smbProtocolModeHA = getSMBProtocolMode();
        // The contains test already covers the equals test. For example, "SMB3" gives true, "CIFS"
        // gives false, and null (read failed) gives false.
        return smbProtocolModeHA != null && (smbProtocolModeHA.equals(SMB3) || smbProtocolModeHA.contains(SMB3));
    }

    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public boolean isTnasVFsSmbEnabled() {
        return isSMB3Enabled();
    }

    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public boolean isGpnasSmbEnabled() {
        // Because a failed mode read counts as not SMB3, this also returns true when the mode
        // cannot be read.
        return !isSMB3Enabled();
    }

    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public void saveCIFSConfig(CIFSServer cifsServer) {
        // String.valueOf inside quoteShellArgument turns a null PDC into the text null.
        String command =  quoteShellArgument(cifsServer.getPdc()) ;

        // The command's output is ignored; only the exit status decides success before the sync
        // runs.
        commandExecutor.executeCBCommandString("setCIFSParams " + command, "misc.pl");
        final int retVal = commandExecutor.getExitStatus();
        if (retVal != 0) {
            throw new ZebiException("Unable to save settings to SMB server.");
        }

        syncSMBConfig();

    }

    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public CIFSServer getCIFSConfig() {
        String configVal = commandExecutor.executeCBCommandString("getCIFSParams", "misc.pl");
        final int retVal = commandExecutor.getExitStatus();
        if (retVal != 0) {
            throw new ZebiException("Unable to fetch SMB server parameters!");
        }

        CIFSServer cifsServer = new CIFSServer();

        if (configVal != null) {
            // Only the first '#'-separated field is used. For example, "pdc1#x" gives the PDC
            // "pdc1", and an empty output gives an empty PDC. A null output leaves the PDC unset.
            String[] params = configVal.split("#");
            logger.debug("Got these parameters: {}", params[0]);
            cifsServer.setPdc(params[0]);
        }

        // The subshares flag comes from the common info table, not from the script output.
        setSubsharesFeatureBoolean(cifsServer);

        return cifsServer;
    }

    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public String getPdc() {
        // Runs the full getCIFSConfig, including the script call and the flag lookup, and throws
        // the same exceptions.
        return getCIFSConfig().getPdc();
    }

    private void setSubsharesFeatureBoolean(CIFSServer cifsServer) {
        cifsServer.setSubsharesFeatureEnabled(isSubsharesFeatureEnabled());
    }

    // Wraps the value in single quotes so it is passed to the script as one shell argument
    private String quoteShellArgument(String input) {
        final String value = String.valueOf(input);
        // Each embedded single quote closes the quoted string, adds an escaped quote and reopens
        // it. For example, O'Brien becomes 'O'\''Brien'.
        return "'" + value.replace("'", "'\\''") + "'";
    }


    /**
     * Method to determine if the subshares feature enabled flag.
     * Persisted in common info table.
     * If it is not set then return false.
     */
    @RemotingInclude
    @Secured({"method#data_service/cifs#read", "method#main#read"})
    public Boolean isSubsharesFeatureEnabled() {
        try {
            // A missing or empty value, or a lookup that throws, gives false; any text other than
            // true (in any case) also gives false through Boolean.valueOf.
            String subSharesFeatureEnabled = commonInfoService.getProperty("subshares_feature");
            if (subSharesFeatureEnabled != null && !"".equals(subSharesFeatureEnabled)) {
                return Boolean.valueOf(subSharesFeatureEnabled);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Persists the subshares feature flag in common info table.
     */
    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public void setSubshareFeatureState(boolean enabled) {
        // Stored as the text true or false, which is the form isSubsharesFeatureEnabled parses
        // back.
        commonInfoService.setProperty("subshares_feature", String.valueOf(enabled), true);
    }

    /**
     * Synchronize SMB config in both nodes
     */
    public void syncSMBConfig() {
        try {
            // A non-zero exit throws inside the try; the catch below then replaces it with a new
            // exception carrying the same message. Either way, callers get a ZebiException and the
            // failure is logged only at debug level.
            final int exitStatus = commandExecutor.executeCBCommand("update_ccr", "smb_cfg_sync.sh");
            if (exitStatus != 0) {
                final String errorMessage = "Unable to sync the SMB config changes to node: " + systemInfoService.getPeerControllerName();
                logger.debug(errorMessage);
                throw new ZebiException(errorMessage);
            }
        } catch (Exception e) {
            final String errorMessage = "Unable to sync the SMB config changes to node: " + systemInfoService.getPeerControllerName();
            logger.debug(errorMessage, e);
            throw new ZebiException(errorMessage);
        }
        // Reached only when the sync script exits with 0.
        logger.info("SMB configuration is synced to node: " + systemInfoService.getPeerControllerName());
    }

    @Override
    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public void enableRestrictAnonymous() {
        String command = "ENABLE_RESTRICT_ANONYMOUS";
        // Each of the four restrict setters uses this same pattern: run one smb_security.pl
        // command, throw on a non-zero exit, then sync to the peer.
        if (commandExecutor.executeCBCommand(command, "smb_security.pl") != 0) {
            throw new ZebiException("Unable to save settings to SMB server.");
        }

        syncSMBConfig();
    }

    @Override
    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public void disableRestrictAnonymous() {
        String command = "DISABLE_RESTRICT_ANONYMOUS";

        if (commandExecutor.executeCBCommand(command, "smb_security.pl") != 0) {
            throw new ZebiException("Unable to save settings to SMB server.");
        }

        syncSMBConfig();
    }

    @Override
    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public void enableRestrictGuest() {
        String command = "ENABLE_RESTRICT_GUEST";
        if (commandExecutor.executeCBCommand(command, "smb_security.pl") != 0) {
            throw new ZebiException("Unable to save settings to SMB server.");
        }
        syncSMBConfig();
    }

    @Override
    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public void disableRestrictGuest() {
        String command = "DISABLE_RESTRICT_GUEST";
        if (commandExecutor.executeCBCommand(command, "smb_security.pl") != 0) {
            throw new ZebiException("Unable to save settings to SMB server.");
        }
        syncSMBConfig();
    }

    @Override
    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public boolean isRestrictAnonymousEnabled() {
        String command = "GET_RESTRICT_ANONYMOUS";
        // The output is compared without trimming, so only an output equal to TRUE in any case
        // counts as enabled; null or any other text gives false.
        String configVal = commandExecutor.executeCBCommandString(command, "smb_security.pl");
        final int retVal = commandExecutor.getExitStatus();
        if (retVal != 0) {
            throw new ZebiException("Unable to fetch SMB server configuration!");
        }
        if(configVal != null && configVal.equalsIgnoreCase("TRUE")) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public boolean isRestrictGuestEnabled() {
        String command = "GET_RESTRICT_GUEST";
        // Same read as isRestrictAnonymousEnabled with the guest command; a non-zero exit throws
        // instead of returning false.
        String configVal = commandExecutor.executeCBCommandString(command, "smb_security.pl");
        final int retVal = commandExecutor.getExitStatus();
        if (retVal != 0) {
            throw new ZebiException("Unable to fetch SMB server configuration!");
        }
        if (configVal != null && configVal.equalsIgnoreCase("TRUE")) {
            return true;
        } else {
            return false;
        }
    }

    @RemotingInclude
    @Secured({"method#data_service/cifs#read", "method#main#read"})
    public Boolean isSMBServerModeFeatureChanged() {
        try {
            // Reads the flag set by setSMBServerModeFeatureState; a missing, empty or failed
            // lookup gives false, as in isSubsharesFeatureEnabled.
            String serverModeFeatureChanged = commonInfoService.getProperty("is_servermode_changed");
            if (serverModeFeatureChanged != null && !"".equals(serverModeFeatureChanged)) {
                return Boolean.valueOf(serverModeFeatureChanged);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public void setSMBServerModeFeatureState(boolean enabled) {
        commonInfoService.getProperty("is_servermode_changed");
        // Stored as text so that isSMBServerModeFeatureChanged can parse it back with
        // Boolean.valueOf.
        commonInfoService.setProperty("is_servermode_changed", String.valueOf(enabled), true);
    }
}
