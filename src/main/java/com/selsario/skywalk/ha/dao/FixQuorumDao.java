/*
 * Runs zebiFixQuorumDisk.sh with no subcommand and turns a non-zero exit status into a
 * ZebiException. The public constants are the script's exit codes, which execute compares against.
 * On failure it logs the code and output, then lets generateZebiException build an exception. A
 * general-category exception is replaced by one whose message depends on the exit code, keeping
 * its error code and the script output; other exceptions are rethrown unchanged.
 */
package com.selsario.skywalk.ha.dao;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;

import org.springframework.stereotype.Component;

@Component
public class FixQuorumDao extends BaseCommandExecutorBridge {

	/**
	 * Exit codes returned by the script; only ALREADY_RUNNING, ADD_QUORUM and
	 * INSUFFICIENT_QUORUM_VOTES get their own messages below.
	 */
	public static int ERR_OK						= 0;
	public static int ERR_ALREADY_RUNNING			= 1;
	public static int ERR_NOT_IN_HA_MODE			= 2;
	public static int ERR_INVALID_OLD_QUORUM		= 3;
	public static int ERR_INSUFFICIENT_QUORUM_VOTES	= 4;
	public static int ERR_INVALID_NEW_QUORUM		= 5;
	public static int ERR_ADD_QUORUM				= 6;
	
	public FixQuorumDao()
	{
		super("zebiFixQuorumDisk.sh");
	}

	public void execute()
	{
		// The script is invoked with an empty command string, so it receives no subcommand.
		String command = "";
		String result = cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		int code = cmdExec.getExitStatus();
		
		if (code != ERR_OK)
		{
			logger.error(SCRIPT_FILE + " returns " + code + ": " + result);
			
			try {
				// The message replacement below happens only if this call throws.
				generateZebiException(code, command, result);
			} catch (ZebiException e) {
				// Only general errors are replaced by a message specific to the script's exit code
				if (e.getZebiErrorCode() == ZebiErrorCode.EZEBI_GENERAL)
				{
					if (code == ERR_ALREADY_RUNNING) {
						throw new ZebiException("Quorum configuration changes are underway. Please re-attempt the operation after 5 minutes. " +
								"If the problem persists, please call Acme Support.", e.getZebiErrorCode(), result);
					}
					else if (code == ERR_ADD_QUORUM) {
						throw new ZebiException("Unable to add quorum device. Please re-attempt the operation after 5 minutes. " +
								"If the problem persists, please call Acme Support.", e.getZebiErrorCode(), result);
					}
					else if (code == ERR_INSUFFICIENT_QUORUM_VOTES) {
						throw new ZebiException("Unable to reset quorum device. Please make sure both controllers are running in HA-mode and re-attempt the operation.", e.getZebiErrorCode(), result);
					}
					else  {
						// Any code without a specific message, including ERR_NOT_IN_HA_MODE and
						// both invalid-quorum codes, gets this message with the numeric code
						// appended.
						throw new ZebiException("Unable to reset quorum device. Error:" + code, e.getZebiErrorCode(), result);
					}
				} else {
					// Exceptions outside the general category propagate unchanged.
					throw e;
				}
			}
		}
	}
}
