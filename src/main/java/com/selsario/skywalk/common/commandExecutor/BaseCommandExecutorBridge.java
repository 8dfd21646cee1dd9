/*
 * Base for classes that run a named script through CommandExecutor and turn its result into a
 * string, a Reader or a ZebiException. Each call passes SCRIPT_FILE, which CommandExecutor places
 * after its script folder and before the command text. It then reads the exit status that
 * CommandExecutor stored for that call. Status 0 yields the output, and any other status is thrown
 * as a ZebiException whose error code is chosen from the status.
 */
package com.selsario.skywalk.common.commandExecutor;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseCommandExecutorBridge {
	@Logging protected Logger logger;

	@Autowired protected CommandExecutor cmdExec;
	protected String errorMessage;
	protected final String SCRIPT_FILE;
	protected static final String DEFAULT_ARG = "null";
	protected static final String SPACE = " ";
	protected static final String EMPTY = "[[EMPTY]]";
	protected static final int CMD_EXEC_SUCCESS = 0;
	
	protected static final String PROP_VALUE_SEPARATOR = "#";
	protected static final String READ_PROP_VALUE_SEPARATOR = "\\\\|";
	protected static final String PROP_VALUE_SUB_SEPARATOR = ",";
	
	protected BaseCommandExecutorBridge(String file) {
		SCRIPT_FILE = file;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Null, empty or whitespace-only arguments become the literal "null"; e.g. "  " gives "null",
	 * while " a " is returned unchanged.
	 */
	protected String getValidString(String arg) {
		if (arg == null || arg.matches("\\s*")) {
			arg = DEFAULT_ARG;
		}
		return arg;
	}
	
	protected String removeLineTerminator(String value) {
		if(value.endsWith("\n")) {
			return value.substring(0, value.length() - 1);
		}
		
		return value;
	}
	
	/*
	 * Executes the given command
	 * */
	protected String executeCommand(String command) {
		// getExitStatus must be read after this call, because CommandExecutor updates its
		// exitStatus field while running the command.
		String result = cmdExec.executeCBCommandString(command, SCRIPT_FILE);
		int code = cmdExec.getExitStatus();
		if(code == CMD_EXEC_SUCCESS) {
			if(result != null) 
			{
				result = result.trim();
				result = removeLineTerminator(result);
				// Output equal to the EMPTY marker is returned as an empty string, as is null
				// output.
				if(result.equals(EMPTY))
				{
					result = "";
				}
			}
			else
			{
				result = "";
			}
		}
		else {
			logger.error("{} returns {}", command, code);
			// generateZebiException always throws, so on failure this method never returns.
			generateZebiException(code, command, result);
		}
		
		return result;
	}
	
	/*
	 * Executes the given command and returns the response as Reader
	 */
	protected Reader executeCommandReader(String command) {
		BufferedReader reader = null;
		InputStream is = cmdExec.executeCBCommandIS(command, SCRIPT_FILE);
		int code = cmdExec.getExitStatus();
		if(code == CMD_EXEC_SUCCESS) 
		{
			if(is != null)
			{
				// CommandExecutor supplies the whole response as an in-memory byte stream; the
				// Reader is null if no stream was returned.
				reader = new BufferedReader(new InputStreamReader(is));
			}
		}
		else 
		{
			generateZebiException(code, command, null);
		}
		
		return reader;
	}
	
	protected String readScriptOutput(String s)
	{
		if(s != null)
		{
			s = s.trim();
		}
		logger.debug("trimmed script o/p = {}", s);
		
		return s;
	}
	
	/**
	 * Maps statuses 100 and 104 to EZEBI_REQUEST_TIMEOUT, 102 to EZEBI_INVALID_ARGUMENT, 103 to
	 * EZEBI_RESOURCE_CORRUPTED, and 101 and any other status to EZEBI_GENERAL. A default message
	 * replaces the given one only when StringUtil.isEmpty reports it empty. For -1 the code
	 * becomes EZEBI_REQUEST_INTERRUPTED only when no message was given.
	 */
	protected void generateZebiException(int code, String command, String message)
	{
		ZebiErrorCode errorCode = ZebiErrorCode.EZEBI_GENERAL;
		if (code == 100)
		{ 
			if(StringUtil.isEmpty(message))
			{
				message = "Command timed out";
			}
			errorCode = ZebiErrorCode.EZEBI_REQUEST_TIMEOUT;
		}
		else if (code == 101)
		{
			if(StringUtil.isEmpty(message))
			{
				message = "Command failed";
			}
			errorCode = ZebiErrorCode.EZEBI_GENERAL;
		}
		else if (code == 102)
		{
			if(StringUtil.isEmpty(message))
			{
				message = "Invalid command";
			}
			errorCode = ZebiErrorCode.EZEBI_INVALID_ARGUMENT;
		}
		else if (code == 103)
		{
			if(StringUtil.isEmpty(message))
			{
				message = "Invalid CBCE script";
			}
			errorCode = ZebiErrorCode.EZEBI_RESOURCE_CORRUPTED;
		}
		else if (code == 104)
		{
			if(StringUtil.isEmpty(message))
			{
				message = "Command failed to terminate";
			}
			errorCode = ZebiErrorCode.EZEBI_REQUEST_TIMEOUT;
		}
		else if (code == -1 && StringUtil.isEmpty(message))
		{
			message = "IO Error";
			errorCode = ZebiErrorCode.EZEBI_REQUEST_INTERRUPTED;
		}
		
		ZebiException e = new ZebiException(message, errorCode, command);
		throw e;
	}
}
