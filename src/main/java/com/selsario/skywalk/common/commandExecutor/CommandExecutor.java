package com.selsario.skywalk.common.commandExecutor;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.Logging;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Runs scripts by sending "<scriptFolder><scriptName> <args>" to the command server over a socket.
 * All socket work goes through one single-thread executor, so SocketPool and the workers are never
 * used concurrently.
 */
@Service
public class CommandExecutor implements InitializingBean{
	@Logging protected Logger logger;
	
	@Value("${cbce.script.folder}") private String scriptFolder;
	@Value("${cbce.server.port}") private int cmdServerPort;
	@Value("${cbce.server.host}") private String cmdServerHostName = "localhost";
	
	private ExecutorService singleThreadExec;
	private SocketPool socketPool;
	/**
	 * Status of the last string or stream command, shared by all callers, so read it right after
	 * the call that set it. The int-returning executeCBCommand variants and failed calls leave it
	 * unchanged.
	 */
	private int exitStatus;
	
	/**
	 * The Spring-framework-specified hook for destroying.
	 */
	@PreDestroy
	public void stopService() {
		// The fields are nulled so that later commands hit the catch blocks and get -1 or null.
		if (singleThreadExec != null) {
			singleThreadExec.shutdown();
		}
		if (socketPool != null) {
			socketPool.shutdown();
		}
		singleThreadExec = null;
		socketPool = null;
	}
	
	public int executeCBCommand(String command, String scriptName) {
		// scriptFolder is concatenated as is, so it must end with a separator. E.g. "/opt/s/" +
		// "x.sh" + " list" gives "/opt/s/x.sh list".
		String fullCommand = scriptFolder + scriptName + " " + command;
		return executeSocketCommand(fullCommand, null);
	}
	
	public String executeCBCommandString(String command, String scriptName) {
		String fullCommand = scriptFolder + scriptName + " " + command;
		return executeSocketCommandString(fullCommand, null);
	}
	
	public InputStream executeCBCommandIS(String command, String scriptName) {
		String fullCommand = scriptFolder + scriptName + " " + command;
		return executeSocketCommandIS(fullCommand);
	}
	
	/**
	 * When log is given, it replaces the command text in debug output; pass it when the command
	 * holds sensitive data.
	 */
	public int executeCBCommand(String command, String scriptName, String log) {
		String fullCommand = scriptFolder + scriptName + " " + command;
		return executeSocketCommand(fullCommand, log);
	}
	
	public String executeCBCommandString(String command, String scriptName, String log) {
		String fullCommand = scriptFolder + scriptName + " " + command;
		return executeSocketCommandString(fullCommand, log);
	}

	private int executeSocketCommand(String command, String log) {		
		//in some cases, the command string contains password, *nix commands and may contain other very sensitive data
		//so, don't log the complete string
		if(log != null) {
			logger.debug("About to execute the following command: {}", log);			
		}
		else {
			logger.debug("About to execute the following command: {}", command);
		}

		try {
			IntegerCallableCmdSocketWorker intCallback = new IntegerCallableCmdSocketWorker(command, socketPool);
			Future<Integer> f = singleThreadExec.submit(intCallback);
			// Blocks until the worker finishes. Any failure, including interruption or a null
			// executor after stopService, returns -1.
			Integer exitStatus = f.get();
			
			//in some cases, the command string contains password, *nix commands and may contain other very sensitive data
			//so, don't log the complete string
			if(log != null) {
				logger.debug("Executed {}. Following exit status obtained: {}", log, exitStatus);	
			}
			else {
				logger.debug("Executed {}. Following exit status obtained: {}", command, exitStatus);
			}
			
			return exitStatus;
		}
		catch(Exception e) {
			logger.error("Exception when trying to executeSocketCommand", e);
			return -1;
		}
	}
	
	private String executeSocketCommandString(String command, String log) {		
		//in some cases, the command string contains password, *nix commands and may contain other very sensitive data
		//so, don't log the complete string
		if(log != null) {
			logger.debug("About to execute the following command: {}", log);			
		}
		else {
			logger.debug("About to execute the following command: {}", command);
		}

		try {
		    StringCallbackCmdSocketWorker isCallback = new StringCallbackCmdSocketWorker(command, socketPool);
			Future<String> f = singleThreadExec.submit(isCallback);
			// null on any exception, and also when the server sent no payload.
			String s = f.get();
			
			//in some cases, the command string contains password, *nix commands and may contain other very sensitive data
			//so, don't log the complete string
			if(log != null) {
				logger.debug("Executed {}. Following result obtained: {}", log, s);	
			}
			else {
				logger.debug("Executed {}. Following result obtained: {}", command, s);
			}
			exitStatus = isCallback.getExitStatus();
			return s;
		}
		catch(Exception e) {
			logger.error("Exception when trying to executeSocketCommandString", e);		
			return null;
		}
	}
	
	/**
	 * Always logs the full command. A null response makes getBytes throw, so this returns null
	 * then too. The bytes use the platform default charset.
	 */
	private InputStream executeSocketCommandIS(String command) {		
		logger.debug("About to execute the following command: {}", command);	
		
		try {
			StringCallbackCmdSocketWorker isCallback = new StringCallbackCmdSocketWorker(command, socketPool);
			Future<String> f = singleThreadExec.submit(isCallback);
			String s = f.get();
			
			logger.debug("Executed {}. Following result obtained: {}", command, s);			
			exitStatus = isCallback.getExitStatus();
			return new ByteArrayInputStream(s.getBytes());
		}
		catch(Exception e) {
			logger.error("Exception when trying to executeSocketCommandIS", e);		
			return null;
		}
	}

	public int getExitStatus() {
		return exitStatus;
	}
	
	/**
	 * Sets up the executor and the socket pool.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		logger.debug("Inside the afterPropertiesSet method of commandexecutor");
		logger.debug("cbce folder {}", scriptFolder);
		logger.debug("cbce port {}", cmdServerPort);
		logger.debug("cbce host {}", cmdServerHostName);
		
	    // One thread, because SocketPool holds a single unsynchronized socket.
	    singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("CE"));
		socketPool = new SocketPool(cmdServerHostName, cmdServerPort);

	}
}
