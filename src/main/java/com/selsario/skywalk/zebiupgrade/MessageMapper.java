/*
 * Builds a fixed table from status and error keys to display text and looks messages up by key.
 * The array OS name given at construction is spliced into three of the messages. The one-argument
 * lookup falls back to the key itself, while the two-argument lookup fills a "{}" placeholder. The
 * keys largely match constant names in UpgradeStates and UpgradeErrorCode, but not exactly:
 * STOP_DELETE_SERVICE here is STOP_DELETESERVICE there.
 */
package com.selsario.skywalk.zebiupgrade;

import java.util.HashMap;
import java.util.Map;

public class MessageMapper {
    /**
     * Filled only by the constructor and never changed afterwards, so the lookup methods only read
     * it.
     */
    private final Map<String, String> messagesMap = new HashMap<>();

    /**
     * The name is joined by plain string concatenation, so a null name appears as the text "null",
     * e.g. "null Upgrade initiated.".
     */
    public MessageMapper(String arrayOSName) {
        messagesMap.put("UPGRADE_STARTED", arrayOSName + " Upgrade initiated.");
        messagesMap.put("STOP_DELETE_SERVICE","Stopping if any deletion of data is in progress.");
        messagesMap.put("START_DELETE_SERVICE", "Resuming deleting of data marked for deletion.");
        messagesMap.put("SWITCHING_RESOURCES", "Switching preferred Resources to peer node for upgrade.");
        messagesMap.put("REBOOT_IN_NON_HA", "Upgrade in progress, the node is rebooting in a non-HA mode.");
        messagesMap.put("PRE_UPGRADE_SCRIPT_LAUNCH", "Performing preupgrade tasks.");
        messagesMap.put("UPGRADE_SCRIPT_LAUNCH","Upgrade launched.");
        messagesMap.put("RESTARTING_TOMCAT", "Restarting UI Service. Please wait..");
        messagesMap.put("RESTARTED_TOMCAT", "Server Restarted.");
        messagesMap.put("REBOOT", "Rebooting the node after upgrade.");
        messagesMap.put("END", "Upgrade launcher task completed."); 
        messagesMap.put("SWITCHING_RESOURCES_BACK", "Switching pool resources back.");
        messagesMap.put("COMPLETED", "Upgrade Completed");
        messagesMap.put("UPGRADE_TIMED_OUT", "Upgrade Timed out");
        messagesMap.put("UPGRADE_FAILED", "Upgrade Failed");
        messagesMap.put("SWITCH_BACK_RESOURCES_FAILED", "Switching preferred resources back failed");
        messagesMap.put("SWITCH_BACK_RESOURCES_TIMED_OUT", "Switching preferred resources back did not finish on time.");
        messagesMap.put("PEER_DOWN", "Peer node is down.");
        messagesMap.put("UPG_LAUNCHED","Upgrade Launched.");
        
        messagesMap.put("INVALID_UPGRADE_DIRECTORY_PATH", "Upgrade Aborted! Invalid upgrade package provided for upgrade.");
        messagesMap.put("UPG_ERR_INVALID_CONF", "Upgrade Aborted! Invalid configuration in upgrade package.");
        messagesMap.put("UPG_ERR_NO_ZEBI_VERSION", "Upgrade Aborted! Invalid " + arrayOSName + " version for Upgrade.");
        messagesMap.put("UPG_ERR_UPGRADED", "Upgrade Aborted! Upgrade error occurred.");
        messagesMap.put("UPG_ERR_VER_UNSUPPORTED", "Upgrade Aborted! Unsupported " + arrayOSName + " version for upgrade.");
        messagesMap.put("UPG_PKG_EXTRACT_FAILED", "Upgrade package {} extraction failed. File may be invalid.");
        messagesMap.put("UPGRADE_LAUNCHER_SCRIPT_MISSING", "Upgrade Aborted! Upgrade launcher script missing.");
        messagesMap.put("INVALID_SCRIPT_PERMISSION", "Upgrade Aborted! Invalid Permissions");
        messagesMap.put("UNKNOWN_ERROR", "Unknown error code received from upgrade launcher");
    }
    
    public String getMessage(String key) {
        // An unknown key comes back unchanged, e.g. getMessage("FOO") returns "FOO", so a non-null
        // key always yields a non-null string.
        return messagesMap.get(key) == null? key: messagesMap.get(key);
    }
    
    public String getMessage(String key, String value) {
        // The key must be one that is in the map, since there is no fallback here. Every "{}" in
        // the message is replaced, e.g. ("UPG_PKG_EXTRACT_FAILED", "pkg.tgz") gives "Upgrade
        // package pkg.tgz extraction failed. File may be invalid.".
        return messagesMap.get(key).replace("{}", value);
    }
}
