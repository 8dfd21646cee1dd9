/*
 * Builds command strings of the form "verb arg ..." for the cbconfig.sh script named in the
 * constructor, passes each through the inherited executeCommand and returns that call's text
 * output. The list getters split a space-separated reply into an array. getTimeDate is the one
 * method that runs no command: it formats the JVM's current time in the requested zone.
 */
package com.selsario.skywalk.network.dao;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.springframework.stereotype.Component;

@Component
public class SystemConfigCommandExecutorBridge extends BaseCommandExecutorBridge {

	public SystemConfigCommandExecutorBridge() {
		super("cbconfig.sh");
	}

	public String setHostName(String hostName) {
		String cmd;
		cmd = "setHostName " + hostName;
		return executeCommand(cmd);
	}

	public String getHostName() {
		return executeCommand("getHostName");
	}
	
	public String setDomainName(String domainName) {
		String cmd;
		cmd = "setDomainName " + domainName;
		return executeCommand(cmd);
	}

	public String getDomainName() {
		return executeCommand("getDomainName");
	}
	
	/**
	 * Each server gets a leading space, so {"a","b"} gives "setDNSServers a b". An empty array
	 * sends the bare verb "setDNSServers".
	 */
	public String setDnsServers(String[] servers) {
		String cmd = "";
		for (String server: servers) {
			cmd += (" " + server);
		}
		cmd = "setDNSServers" + cmd;
		return executeCommand(cmd);
	}

	public String[] getDnsServers() {
		String dnsServerList = executeCommand("getDNSServers");
		// An empty reply means no servers. Without this check, split would return a one-element
		// array holding an empty string.
		if(dnsServerList.isEmpty()) {
			return new String[0];
		}
		return dnsServerList.split(" ");
	}
	
	public String setTimeZone(String timezone) {
		String cmd;
		cmd = "setTimeZone " + timezone;
		return executeCommand(cmd);
	}

	public String getTimeZone() {
		return executeCommand("getTimeZone");
	}

	public String setTimeDate(String timeInfo, String timeZone){
		String cmd;
		cmd = "setTimeDate " + timeInfo + " " + timeZone;
		return executeCommand(cmd);
	}

	public String getTimeDate(String timeZone) {
		SimpleDateFormat sdf = null;
		Calendar cal = null;

		cal = Calendar.getInstance();
		// Fields are hour (24-hour), minute, month, day of month, four-digit year and seconds,
		// separated by spaces. An unrecognised zone ID makes TimeZone.getTimeZone fall back to
		// GMT.
		sdf = new SimpleDateFormat("HH mm MM dd yyyy ss");
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));

		return sdf.format(cal.getTime());
	}
	
	/**
	 * The code of a mode is sent as the first argument of setTimeServers.
	 */
	public enum SyncMode {
		NO_SYNC(0), FOREGROUND_SYNC(1), BACKGROUND_SYNC(2);
		
		private int code;
		
		private SyncMode(int i) {
			this.code = i;
		}
		
		public int getCode() {
			return code;
		}
	}

    public String setTimeServers(String[] timeServerIps, SyncMode mode) {
		String cmd = "";
		// Servers are joined with commas and no leading separator: {"a","b"} gives "a,b".
		for (String server: timeServerIps) {
			if(cmd.equals("")) {
				cmd = server;
			} else{
				cmd += ("," + server);
			}
		}
		// The chosen mode's code is sent only when at least one server is given. For {"a","b"}
		// with BACKGROUND_SYNC the command is "setTimeServers 2 a,b". An empty array sends
		// "setTimeServers 0 " whatever the mode.
		if(timeServerIps.length > 0 && mode != SyncMode.NO_SYNC) {
	        cmd = "setTimeServers " + mode.getCode() + " " + cmd;
		} else {
	        cmd = "setTimeServers " + SyncMode.NO_SYNC.getCode() + " " + cmd;
		}
		logger.trace("Setting time servers with cmd:{}", cmd);
		String result = executeCommand(cmd);
		logger.trace("setTimeServers result:{} for cmd:{}",result, cmd);
		return result;
    }

    public String[] getTimeServers() {
        String timeServerList = executeCommand("getTimeServers");
        if(timeServerList.isEmpty()) {
            return new String[0];
        }
        return timeServerList.split(" ");
    }

    public void updateBootArchive() {
        executeCommand("updateBootArchive");
    }
}
