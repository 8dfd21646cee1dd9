/*
 * Runs the service-status shell script through the inherited command executor, passing the script
 * name to the base constructor. Each public method sends one command keyword to that script, then
 * reads the executor's exit status. Any status other than CMD_EXEC_SUCCESS raises a ZebiException
 * carrying the script's output as its message. Otherwise the raw output string goes back to the
 * caller.
 */
package com.selsario.skywalk.service.servicesStatus.service;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;
import com.selsario.skywalk.common.exception.ZebiException;

import org.springframework.stereotype.Component;

@Component
public class ServiceStatusLogCommandExecutor extends BaseCommandExecutorBridge {

	private static final String GET_SERVICE_STATUS = "GET_SERVICE_STATUS";
	private static final String RESTART_ZEBI_BOX = "RESTART_ZEBI_BOX";
	private static final String POWEROFF_ZEBI_BOX = "POWEROFF_ZEBI_BOX";

	public ServiceStatusLogCommandExecutor() {
		super("servicestatus.pl");
	}

	public String getServiceStatusLogString() {
		String cmd = GET_SERVICE_STATUS;
		// The exit status is fetched from the executor as a separate call, so it must be read
		// right after this command and before any other command runs on the same executor.
		String retVal = cmdExec.executeCBCommandString(cmd, SCRIPT_FILE);
		
		int result = cmdExec.getExitStatus();
		if (result != CMD_EXEC_SUCCESS) {
			throw new ZebiException(retVal);
		}
		return retVal;
	}
	public String restartZebiBox() {
		String cmd = RESTART_ZEBI_BOX;
		String retVal = cmdExec.executeCBCommandString(cmd, SCRIPT_FILE);
		
		int result = cmdExec.getExitStatus();
		if (result != CMD_EXEC_SUCCESS) {
			throw new ZebiException(retVal);
		}
		return retVal;
	}
	public String poweroffZebiBox() {
		String cmd = POWEROFF_ZEBI_BOX;
		String retVal = cmdExec.executeCBCommandString(cmd, SCRIPT_FILE);
		
		int result = cmdExec.getExitStatus();
		if (result != CMD_EXEC_SUCCESS) {
			throw new ZebiException(retVal);
		}
		return retVal;
	}
}
