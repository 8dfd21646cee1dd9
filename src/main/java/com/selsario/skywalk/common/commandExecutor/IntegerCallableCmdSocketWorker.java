/*
 * Adapts CmdSocketWorker to Callable so CommandExecutor can submit it to its single-thread
 * executor; the result is execute's exit status, or -1 after failed attempts.
 */
package com.selsario.skywalk.common.commandExecutor;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegerCallableCmdSocketWorker extends CmdSocketWorker implements Callable<Integer> {
	private static Logger logger = LoggerFactory.getLogger(IntegerCallableCmdSocketWorker.class);
	
	public IntegerCallableCmdSocketWorker(String command, SocketPool socketPool) {
		super(command, socketPool);
	}

	@Override
	public Integer call() throws Exception {
		return super.execute();
	}
};
