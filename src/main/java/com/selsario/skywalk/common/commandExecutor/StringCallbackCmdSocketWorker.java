/*
 * Runs CmdSocketWorker.execute as a Callable that yields the response payload, keeping the exit
 * status for CommandExecutor to read after the future completes. The payload is null when no 1 to
 * 1,048,576-byte response is read.
 */
package com.selsario.skywalk.common.commandExecutor;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringCallbackCmdSocketWorker extends CmdSocketWorker implements Callable<String>{
	private static Logger logger = LoggerFactory.getLogger(StringCallbackCmdSocketWorker.class);
	
	private int exitStatus;
	
	public StringCallbackCmdSocketWorker(String command, SocketPool socketPool) {
		super(command,socketPool);
	}

	public int getExitStatus() {
		return exitStatus;
	}




	
	@Override
	public String call() throws Exception {
		exitStatus = super.execute();
		return response;
	}

};
