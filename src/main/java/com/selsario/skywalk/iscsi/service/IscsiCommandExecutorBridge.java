/*
 * Sends iSCSI management commands through the base bridge, which is given the iscsimgmt.pl script
 * name at construction.
 */
package com.selsario.skywalk.iscsi.service;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;

import org.springframework.stereotype.Component;

@Component
public class IscsiCommandExecutorBridge extends BaseCommandExecutorBridge {

    public IscsiCommandExecutorBridge() {
        super("iscsimgmt.pl");
    }

    public void updateCCR() {
        executeCommand("UPDATE_CCR");
    }

    public void resetHbaPort(String port) {
        String command = "RESET_FC_PORT " + port;
        executeCommand(command);

        // pause after the port reset before returning
        try {
            // Blocks the caller for two seconds after every reset. An interrupt ends the wait
            // early and re-sets the thread's interrupt flag so callers can still see it.
            Thread.sleep(2000);
        } catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

}
