/*
 * Names each step and outcome of an upgrade and attaches fixed display text to it. getState turns
 * a state name in a string back into its constant, and UpgradeStatesHelper uses that to render
 * pipe-separated state lists. The texts say "Software" where MessageMapper inserts the OS name.
 * Two constants, PEER_DOWN and PEER_NODE_IS_DOWN_AS_PART_OF_HA, share the same text, so a message
 * cannot be mapped back to a single state.
 */
package com.selsario.skywalk.zebiupgrade;

public enum UpgradeStates {
    UPGRADE_STARTED("Software Upgrade initiated."),
    UPGPRECHECK_STARTED("Upgrade pre-checks started."),
    UPGPRECHECK_DONE("Upgrade pre-checks completed."),
    UPGPRECHECK_FAILED("Upgrade pre-checks failed."),
    UPGPRECHECK_TIMEED_OUT("Upgrade pre-checks timed out."),
    DISABLE_REPLICATION("Delete Replication."),
    STOP_DELETESERVICE("Stopping if any deletion of data is in progress."),
    SWITCHING_RESOURCES("Switching preferred Resources to peer node for upgrade."),
    REBOOT_IN_NON_HA("Upgrade in progress, the node is rebooting in a non-HA mode."),
    PRE_UPGRADE_SCRIPT_LAUNCH("Performing pre-upgrade tasks."),
    UPGRADE_SCRIPT_LAUNCH("Upgrade launched."),
    RESTARTING_TOMCAT("Restarting UI Service. Please wait.."),
    REBOOT("Rebooting the node after upgrade."),
    END("Upgrade launcher task completed."), 
    SWITCHING_RESOURCES_BACK("Switching resources back."),
    COMPLETED("Upgrade Completed."),
    UPGRADE_TIMED_OUT("Upgrade Timed out."),
    UPGRADE_FAILED("Upgrade Failed."),
    UPGRADE_NOT_STARTED("Upgrade has not started."),
    SWITCH_BACK_RESOURCES_FAILED("Switching preferred resources back failed."),
    SWITCH_BACK_RESOURCES_TIMED_OUT("Switching preferred resources back did not finish on time."),
    PEER_DOWN("Peer node is down."),
    UPG_LAUNCHED("Upgrade Launched."),
    INVALID_UPGRADE_DIRECTORY_PATH("Upgrade Aborted! Invalid upgrade package provided for upgrade."),
    UPG_ERR_INVALID_CONF("Upgrade Aborted! Invalid configuration in upgrade package."),
    UPG_ERR_NO_ZEBI_VERSION("Upgrade Aborted! Invalid Software version for Upgrade."),
    UPG_ERR_UPGRADED("Upgrade Aborted! Upgrade error occurred."),
    UPG_ERR_VER_UNSUPPORTED("Upgrade Aborted! Unsupported Software version for upgrade."),
    UPG_PKG_EXTRACT_FAILED("Upgrade package {} extraction failed. File may be invalid."),
    UPGRADE_LAUNCHER_SCRIPT_MISSING("Upgrade Aborted! Upgrade launcher script missing."),
    INVALID_SCRIPT_PERMISSION("Upgrade Aborted! Invalid Permissions."),
    UNKNOWN_ERROR("Unknown error code received from upgrade launcher."),
    PEER_NODE_IS_DOWN_AS_PART_OF_HA("Peer node is down."),
    START_DELETESERVICE("Resuming deleting of data marked for deletion."),
    RESTARTED_TOMCAT("Server Restarted."),
    UPGPRECHECK_DONE_WITH_WARNINGS("Upgrade pre-checks completed with warnings.");
    
    private final String message;
    
    UpgradeStates(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
    
    /**
     * Matching is exact and case-sensitive against the constant name, with or without one leading
     * "|". "|REBOOT" and "REBOOT" both give REBOOT, while "reboot", " REBOOT" or "" give null. A
     * null argument also gives null, since equals(null) is false, so callers must handle a null
     * result.
     */
    public static UpgradeStates getState(String state) {
        for(UpgradeStates us : values()) {
            if(us.name().equals(state) || ("|" + us.name()).equals(state)) {
                return us;
            }
        }
        return null;
    }
}
