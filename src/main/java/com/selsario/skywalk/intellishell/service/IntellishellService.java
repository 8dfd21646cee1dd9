/*
 * Manages a remote support shell by running subcommands of supportHelper.sh through
 * CommandExecutor and parsing its '#'-separated key:value output into IntellishellConfig and
 * IntellishellStatus objects. The single-node methods check the exit status after each call and
 * throw ZebiException on failure, except getIntellishellStatus, which returns an inactive status
 * instead; the mutators then re-read the node's config to return it. The remoting-exposed array
 * methods run the same operation locally and, when haSupported() is true, on the peer through
 * ServiceManager, then fold both answers together with mergeIntellishellConfig or a status merge.
 * Enable and disable also publish notification events after the script succeeds.
 */
package com.selsario.skywalk.intellishell.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.intellishell.dto.ArrayIntellishellConfig;
import com.selsario.skywalk.intellishell.dto.ArrayIntellishellStatus;
import com.selsario.skywalk.intellishell.dto.IntellishellConfig;
import com.selsario.skywalk.intellishell.dto.IntellishellStatus;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntellishellEventData;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("intellishellService")
@RemotingDestination
public class IntellishellService extends BaseService implements IIntellishellService {

    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private SystemInfoService sysInfoService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private ClusterService clusterService;

    @Logging
    private Logger logger;

    /**
     * Tolerance in seconds when comparing the two nodes' expirySeconds in
     * getArrayIntellishellConfig: a gap of 100 is accepted, a gap of 200 triggers a resync.
     */
    private static final int expiryFudge = 120;

    /**
     * Delimiter used in both directions: responses are split on it into key:value segments, and
     * setIntellishellConfig uses it to join expiry and email into one argument.
     */
    private static final String separator = "#";

    /**
     * Script run for every operation in this class; only the argument string differs between
     * calls.
     */
    private static final String SCRIPT_SUPPORT = "supportHelper.sh";

    @Override
    public IntellishellConfig getIntellishellConfig() {
        String[] propVal, configPairs;
        String arguments, response, value;
        int code;

        IntellishellConfig ishConfig = new IntellishellConfig();
        arguments = "getIntellishellConfig";
        // Output is expected as key:value segments joined by '#', e.g.
        // 'enabled:true#expiry_seconds:3600.5'.
        response = commandExecutor.executeCBCommandString(arguments, SCRIPT_SUPPORT);
        // Read straight after the call, as every method here does, so no other command runs in
        // between.
        code = commandExecutor.getExitStatus();
        if (code != 0) {
            logger.error(SCRIPT_SUPPORT + " " + arguments + " returned non-zero (code " + code + ")");
            throw new ZebiException("Could not get IntelliShell configuration info.");
        }
        configPairs = response.split(separator);
        for (String pair : configPairs) {
            // Limit 2 splits only on the first colon, so a value that itself holds colons, such as
            // a URL, stays whole; values are trimmed, keys are not.
            propVal = pair.split(":", 2);
            value = propVal[1].trim();
            switch (propVal[0]) {
            case "enabled":
                // Only the exact text 'true' enables; 'True' or '1' leave it false.
                ishConfig.setEnabled(value.equals("true") ? true : false);
                break;
            case "session_url":
                ishConfig.setSessionUrl(value);
                break;
            case "auth_token":
                ishConfig.setAuthToken(value);
                break;
            case "alert_email":
                ishConfig.setAlertEmail(value);
                break;
            case "exit_reason":
                ishConfig.setExitReason(value);
                break;
            case "expiry_seconds":
                if (!value.isEmpty()) {
                    // Parsed as a double and truncated toward zero, so '3599.9' becomes 3599; an
                    // empty value keeps the constructor default of 0.
                    ishConfig.setExpirySeconds((long) Double.parseDouble(value));
                }
                break;
            // Unknown keys are ignored, and keys absent from the output keep the defaults set in
            // the IntellishellConfig constructor.
            default:
                break;
            }
        }
        return ishConfig;
    }

    @Override
    public IntellishellConfig setIntellishellConfig(IntellishellConfig intellishellConfig) {
        String arguments, email;
        // Produces e.g. 'setIntellishellConfig 2.000#none': expiry in hours with three decimals,
        // then the email field.
        String argFormat = "setIntellishellConfig %.3f" + separator + "%s";
        int code;
        double expiry;

        // A null email sends an empty field after '#', an empty string is sent as the word 'none',
        // and any other value passes through unchanged.
        email = intellishellConfig.getAlertEmail();
        if (email == null) {
            email = "";
        } else {
            if (email.equals("")) {
                email = "none";
            }
        }
        expiry = intellishellConfig.getExpirySeconds();
        // Seconds become hours only when positive: 5400 gives 1.500, while 0 is sent as 0.000 and
        // a negative value keeps its seconds figure.
        if (expiry > 0) {
            expiry = expiry / 3600;
        }
        arguments = String.format(argFormat, expiry, email);
        // The output is discarded; success is judged by the exit status alone.
        commandExecutor.executeCBCommandString(arguments, SCRIPT_SUPPORT);
        code = commandExecutor.getExitStatus();
        if (code != 0) {
            logger.error(SCRIPT_SUPPORT + " " + arguments + " returned non-zero (code " + code + ")");
            throw new ZebiException("Could not save IntelliShell settings.  Please try again.");
        }
        // Returns the config as the node reports it after the change, not an echo of the input.
        return this.getIntellishellConfig();
    }

    @Override
    public IntellishellConfig clearIntellishellWarning() {
        String arguments;
        int code;

        arguments = "clearIntellishellWarning";
        commandExecutor.executeCBCommandString(arguments, SCRIPT_SUPPORT);
        code = commandExecutor.getExitStatus();
        if (code != 0) {
            logger.error(SCRIPT_SUPPORT + " " + arguments + " returned non-zero (code " + code + ")");
            throw new ZebiException("Error while clearing IntelliShell warning.");
        }
        return this.getIntellishellConfig();
    }

    @Override
    public IntellishellConfig newIntellishellToken() {
        String arguments;
        int code;

        arguments = "newIntellishellToken";
        commandExecutor.executeCBCommandString(arguments, SCRIPT_SUPPORT);
        code = commandExecutor.getExitStatus();
        if (code != 0) {
            logger.error(SCRIPT_SUPPORT + " " + arguments + " returned non-zero (code " + code + ")");
            throw new ZebiException("Could not retrieve new token.  Please verify communication with the server.");
        }
        // As with the other mutators, the result is the config re-read after the subcommand, not a
        // value the subcommand itself returned.
        return this.getIntellishellConfig();
    }

    @Override
    public IntellishellConfig enableIntellishell() {
        IntellishellConfig ishConfig;
        String arguments;
        int code;

        arguments = "enableIntellishell";
        commandExecutor.executeCBCommandString(arguments, SCRIPT_SUPPORT);
        code = commandExecutor.getExitStatus();
        if (code != 0) {
            logger.error(SCRIPT_SUPPORT + " " + arguments + " returned non-zero (code " + code + ")");
            throw new ZebiException("Could not enable IntelliShell");
        }
        // Read after enabling, so the event carries the session URL reported once the script has
        // run.
        ishConfig = this.getIntellishellConfig();
        //Send notification event
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        // Placeholder keys in angle brackets, filled with the session URL and this node's host
        // name.
        eventDescriptionParameters.put("<session_url>", ishConfig.getSessionUrl());
        eventDescriptionParameters.put("<node_name>", sysInfoService.getLocalHostName());
        IntellishellEventData intellishellEventData = new IntellishellEventData(ishConfig.getSessionUrl());
        IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF("IntelliShell allows remote access to this system for Northwind Support.  It can be disabled from the 'Customer Support' administration page.");
        // A random UUID gives each event a distinct id.
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "intelli-flash", "intellishell", eventDescriptionParameters);
        intelliFlashEventDataIF.setIntellishellEventData(intellishellEventData);
        // Sent only after the script succeeded; a failure above throws before any notification
        // goes out.
        eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, IntelliFlashEventTypeIF.INTELLISHELL_SESSION_STARTED, eventGeneralData, intelliFlashEventDataIF);

        return ishConfig;
    }

    @Override
    public IntellishellConfig disableIntellishell() {
        IntellishellConfig ishConfig;
        String arguments;
        int code;

        arguments = "disableIntellishell";
        // Read first: if the node is already disabled, that config is returned without running the
        // script or sending an event, so repeated disables do nothing.
        ishConfig = this.getIntellishellConfig();
        if (!ishConfig.isEnabled()) {
            return ishConfig;
        }
        commandExecutor.executeCBCommandString(arguments, SCRIPT_SUPPORT);
        code = commandExecutor.getExitStatus();
        if (code != 0) {
            logger.error(SCRIPT_SUPPORT + " " + arguments + " returned non-zero (code " + code + ")");
            throw new ZebiException("Could not disable IntelliShell.  Please try again.");
        }
        //Send notification event
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        // The session URL comes from the config read before the script ran.
        eventDescriptionParameters.put("<session_url>", ishConfig.getSessionUrl());
        eventDescriptionParameters.put("<node_name>", sysInfoService.getLocalHostName());
        IntellishellEventData intellishellEventData = new IntellishellEventData(ishConfig.getSessionUrl());
        IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF("Northwind Support will no longer be able to access this system remotely.");
        intelliFlashEventDataIF.setIntellishellEventData(intellishellEventData);
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "intelli-flash", "intellishell", eventDescriptionParameters);
        eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, IntelliFlashEventTypeIF.INTELLISHELL_SESSION_ENDED, eventGeneralData, intelliFlashEventDataIF);
        // Read again so the caller gets the state after disabling rather than the snapshot taken
        // above.
        return this.getIntellishellConfig();
    }

    @Override
    public IntellishellStatus getIntellishellStatus() {
        IntellishellStatus ishStatus = new IntellishellStatus();
        String[] propVal, configPairs;
        String value, arguments, response, userList = "";
        int code;

        arguments = "getIntellishellStatus";
        response = commandExecutor.executeCBCommandString(arguments, SCRIPT_SUPPORT);
        code = commandExecutor.getExitStatus();
        // Unlike the config methods, a failed or null response does not throw; the status comes
        // back with active false and nothing else set here.
        if (code != 0 || response == null) {
            logger.error(SCRIPT_SUPPORT + " " + arguments + " returned non-zero (code " + code + ")");
            logger.error(SCRIPT_SUPPORT + " " + arguments + ": " + response);
            ishStatus.setActive(false);
            return ishStatus;
        }
        configPairs = response.split(separator);
        for (String pair : configPairs) {
            propVal = pair.split(":", 2);
            // Same key:value parsing as getIntellishellConfig, with the value trimmed and the key
            // compared as is.
            value = propVal[1].trim();
            switch (propVal[0]) {
            case "active":
                ishStatus.setActive(value.equals("true") ? true : false);
                break;
            case "duration_seconds":
                // Truncated like expiry_seconds: '61.7' gives 61.
                ishStatus.setDuration((long) Double.parseDouble(value));
                break;
            case "user_list":
                // Kept aside and split after the loop, so the position of user_list among the
                // segments does not matter.
                userList = value;
                break;
            default:
                break;
            }
        }
        // Comma-separated names are deduplicated through a set, so 'a,b,a' yields two users; an
        // empty list leaves users unset.
        if (!userList.equals("")) {
            Set<String> userSet = new HashSet<String>();
            for (String user : userList.split(",")) {
                userSet.add(user);
            }
            ishStatus.setUsers(userSet.toArray(new String[userSet.size()]));
        }
        return ishStatus;
    }

    /* Merge configs from each node into one UI display */
    private ArrayIntellishellConfig mergeIntellishellConfig(IntellishellConfig localConfig, IntellishellConfig peerConfig) {
        // peerConfig is null when HA is not supported or the peer call failed; that null lands in
        // the peer's slot and the local config supplies the shared fields.
        ArrayIntellishellConfig arrayConfig = new ArrayIntellishellConfig();

        // Slots follow controller identity, not which node handled the request: on controller A
        // the local config fills A, otherwise it fills B.
        if (isControllerA()) {
            arrayConfig.setIntellishellConfigA(localConfig);
            arrayConfig.setIntellishellConfigB(peerConfig);
        } else {
            arrayConfig.setIntellishellConfigA(peerConfig);
            arrayConfig.setIntellishellConfigB(localConfig);
        }

        /* It does not matter who we use for email and expiry; get the config that
         * is enabled.  If both or neither are enabled, use local. */
        if (peerConfig != null && peerConfig.isEnabled() && (localConfig == null || !localConfig.isEnabled())) {
            arrayConfig.setAlertEmail(peerConfig.getAlertEmail());
            arrayConfig.setExpirySeconds(peerConfig.getExpirySeconds());
            // exitReason comes from the same node as email and expiry, so the three shared fields
            // never mix nodes.
            arrayConfig.setExitReason(peerConfig.getExitReason());
        } else {
            arrayConfig.setAlertEmail(localConfig.getAlertEmail());
            arrayConfig.setExpirySeconds(localConfig.getExpirySeconds());
            arrayConfig.setExitReason(localConfig.getExitReason());
        }
        return arrayConfig;

    }

    /* Get configuration of both nodes.  Make sure email and expiry are the same, if not overwrite the peer with the local settings. */
    @RemotingInclude
    @Secured("method#admin#create")
    public ArrayIntellishellConfig getArrayIntellishellConfig() {
        // peerConfig stays null unless HA is supported and the peer answers.
        IntellishellConfig localConfig, peerConfig = null;

        localConfig = this.getIntellishellConfig();
        if (this.haSupported()) {
            try {
                peerConfig = serviceManager.getPeerService(IIntellishellService.class).getIntellishellConfig();
            } catch (Exception e) {
                // A peer failure is only logged at debug level; the merge then proceeds with local
                // data alone.
                logger.debug("Could not get IntelliShell config from peer: ", e);
            }
            // Settings are compared only when both nodes are enabled; a disabled node is never
            // resynced here.
            if (peerConfig != null && peerConfig.isEnabled() && localConfig.isEnabled()) {
                // Email must match exactly, while expiry may differ by up to expiryFudge seconds:
                // 3600 against 3700 passes, 3600 against 3800 triggers a push.
                if (!peerConfig.getAlertEmail().equals(localConfig.getAlertEmail())
                        || Math.abs(peerConfig.getExpirySeconds() - localConfig.getExpirySeconds()) > expiryFudge) {
                    logger.info("Mismatch in IntelliShell configuration between peers -- setting expiry: '" + localConfig.getExpirySeconds() + "'"
                            + " and email: '" + localConfig.getAlertEmail() + "'");
                    try {
                        // Local settings win: they are written to the peer and the peer's reply
                        // replaces peerConfig; if the push fails, the earlier peer read is kept.
                        peerConfig = serviceManager.getPeerService(IIntellishellService.class).setIntellishellConfig(localConfig);
                    } catch (Exception e) {
                        logger.info("Could not apply IntelliShell settings to peer: ", e);
                    }
                }
            }
        }
        return mergeIntellishellConfig(localConfig, peerConfig);
    }

    @RemotingInclude
    @Secured("method#admin#create")
    public ArrayIntellishellConfig setArrayIntellishellConfig(ArrayIntellishellConfig arrayIntellishellConfig) {
        IntellishellConfig localConfig, peerConfig = null;
        String errorMessage;
        // Only email and expiry are copied from the request; the per-node A and B configs it
        // carries are not used.
        IntellishellConfig ishConfig = new IntellishellConfig();

        ishConfig.setAlertEmail(arrayIntellishellConfig.getAlertEmail());
        ishConfig.setExpirySeconds(arrayIntellishellConfig.getExpirySeconds());
        // The local node is updated first; if the peer then fails, the ZebiException is thrown
        // after the local change has already been applied.
        localConfig = this.setIntellishellConfig(ishConfig);
        if (this.haSupported()) {
            try {
                peerConfig = serviceManager.getPeerService(IIntellishellService.class).setIntellishellConfig(ishConfig);
            } catch (Exception e) {
                // clusterService supplies the peer host name for the user-facing message.
                errorMessage = "Could not apply IntelliShell settings to host '" + clusterService.getPeerHostName() + "'";
                logger.error(errorMessage + ": ", e);
                throw new ZebiException(errorMessage);
            }
        }
        return mergeIntellishellConfig(localConfig, peerConfig);
    }

    @RemotingInclude
    @Secured("method#admin#create")
    public ArrayIntellishellConfig newArrayIntellishellToken() {
        IntellishellConfig localConfig, peerConfig = null;
        String errorMessage;

        // Token refresh, enable and disable share this order: local first, then peer, with a peer
        // failure raising ZebiException that names the peer host.
        localConfig = this.newIntellishellToken();
        if (this.haSupported()) {
            try {
                peerConfig = serviceManager.getPeerService(IIntellishellService.class).newIntellishellToken();
            } catch (Exception e) {
                errorMessage = "Could not refresh IntelliShell token on host '" + clusterService.getPeerHostName() + "'";
                logger.error(errorMessage + ": ", e);
                throw new ZebiException(errorMessage);
            }
        }
        return mergeIntellishellConfig(localConfig, peerConfig);
    }

    @RemotingInclude
    @Secured("method#admin#create")
    public ArrayIntellishellConfig clearArrayIntellishellWarning() {
        IntellishellConfig localConfig, peerConfig = null;

        localConfig = this.clearIntellishellWarning();
        if (this.haSupported()) {
            try {
                peerConfig = serviceManager.getPeerService(IIntellishellService.class).clearIntellishellWarning();
            } catch (Exception e) {
                // Unlike the other array mutators, a peer failure here is only logged, and the
                // merge continues with peerConfig null.
                logger.error("Could not clear IntelliShell warning peer: ", e);
            }
        }
        return mergeIntellishellConfig(localConfig, peerConfig);
    }

    @RemotingInclude
    @Secured("method#admin#create")
    public ArrayIntellishellConfig enableArrayIntellishell() {
        IntellishellConfig localConfig, peerConfig = null;
        String errorMessage;

        localConfig = this.enableIntellishell();
        if (this.haSupported()) {
            try {
                peerConfig = serviceManager.getPeerService(IIntellishellService.class).enableIntellishell();
            } catch (Exception e) {
                errorMessage = "Could not enable IntelliShell on host '" + clusterService.getPeerHostName() + "'";
                logger.error(errorMessage + ": ", e);
                // When this throws, the local node has already been enabled and its event sent;
                // the caller gets the error instead of the merged config.
                throw new ZebiException(errorMessage);
            }
        }
        return mergeIntellishellConfig(localConfig, peerConfig);
    }

    @RemotingInclude
    @Secured("method#admin#create")
    public ArrayIntellishellConfig disableArrayIntellishell() {
        IntellishellConfig localConfig, peerConfig = null;
        String errorMessage;

        // Locally, a node that is already disabled is left as is, through disableIntellishell's
        // early return.
        localConfig = this.disableIntellishell();
        if (this.haSupported()) {
            try {
                peerConfig = serviceManager.getPeerService(IIntellishellService.class).disableIntellishell();
            } catch (Exception e) {
                errorMessage = "Could not disable IntelliShell on host '" + clusterService.getPeerHostName() + "'";
                logger.error(errorMessage + ": ", e);
                throw new ZebiException(errorMessage);
            }
        }
        return mergeIntellishellConfig(localConfig, peerConfig);
    }

    /* Any authenticated user can get IntelliShell status */
    @RemotingInclude
    @Secured("auth#")
    public ArrayIntellishellStatus getArrayIntellishellStatus() {
        IntellishellStatus localStatus, peerStatus = null;
        Set<String> userSet;
        ArrayIntellishellStatus arrayIshStatus = new ArrayIntellishellStatus();

        // A local status failure does not throw, so it shows up here as inactive.
        localStatus = this.getIntellishellStatus();
        userSet = new HashSet<String>();
        arrayIshStatus.setDuration(localStatus.getDuration());
        arrayIshStatus.setActive(localStatus.isActive());
        for (String user : localStatus.getUsers()) {
            userSet.add(user);
        }
        if (this.haSupported()) {
            try {
                peerStatus = serviceManager.getPeerService(IIntellishellService.class).getIntellishellStatus();
                // Users from both nodes are unioned, so a user on both counts once: {a,b} and
                // {b,c} give 3.
                for (String user : peerStatus.getUsers()) {
                    userSet.add(user);
                }
                /* It does not matter whether the local or remote node is active, we need to show it is active. */
                if (!arrayIshStatus.isActive() && peerStatus.isActive()) {
                    arrayIshStatus.setActive(true);
                }
                // Reports the longer of the two durations: 300 locally and 900 on the peer give
                // 900.
                if (peerStatus.getDuration() > arrayIshStatus.getDuration()) {
                    arrayIshStatus.setDuration(peerStatus.getDuration());
                }
            } catch (Exception e) {
                // A peer failure is logged at debug; any users or flags merged before the
                // exception stay in the result.
                logger.debug("Could not get IntelliShell status from peer: ", e);
            }
        }
        // Only the count of distinct users is returned, not their names.
        arrayIshStatus.setUsers(userSet.size());
        return arrayIshStatus;
    }

}
