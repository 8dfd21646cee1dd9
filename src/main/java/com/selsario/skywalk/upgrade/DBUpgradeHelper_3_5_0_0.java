/*
 * Converts system event log records between the old SystemEventLog form and the newer
 * SystemEventLogIF form, in both directions, using static methods with no shared state. The
 * thirteen-argument forward converter holds all the forward mapping logic, and its SystemEventLog
 * overload only unpacks getters and delegates to it. Forward conversion passes most fields
 * through, but a record of type ZEBI_UPGRADE_EVENT with a message is reshaped: its pipe-delimited
 * message yields a sub-state and is passed through convertEnumLogMessage. The backward converter
 * builds an upgrade record with a fixed type and collector, a status sentence derived from the
 * completion and error flags, and the caller's host name, file path and versions.
 */
package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.dto.SystemEventLog;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventCategoryIF;
import com.selsario.skywalk.zebiupgrade.UpgradeStatesHelper;

import java.sql.Timestamp;

import org.springframework.util.StringUtils;

public class DBUpgradeHelper_3_5_0_0 {
	
	/**
	 * Converts existing Data in Notification system to 3.5.0.0 compatible( NEW )
	 * 
	 * @param collector_name
	 * @param log_message
	 * @param severity
	 * @param event_viewed
	 * @param extra_info
	 * @param is_error
	 * @param is_completed
	 * @param target_entity
	 * @param event_time
	 * @param record_error
	 * @param jobid
	 * @param record_type
	 * @param nodeName
	 * @return SystemEventLogIF
	 */
	public static SystemEventLogIF convertSystemEventLogOldTableToNew(
																		String collector_name, 
																		String log_message, 
																		String severity, 
																		boolean event_viewed, 
																		String extra_info, 
																		boolean is_error, 
																		boolean is_completed,
																		String target_entity, 
																		Timestamp event_time, 
																		String record_error, 
																		String jobid, 
																		String record_type, 
																		String nodeName
																	)
	{
		// severity and record_type must be non-null, because toLowerCase and equals are called on
		// them directly and would throw NullPointerException.
		SystemEventLogIF systemEventLogIF = new SystemEventLogIF();
		
		//Set collector_name as is
		systemEventLogIF.setCollectorName(collector_name);
		
		//set priority as earlier severity but starting with capital letter
		severity = StringUtils.capitalize(severity.toLowerCase());
		// For example "WARNING" and "warning" both become "Warning"; the backward converter
		// uppercases it again.
		systemEventLogIF.setPriority(severity);
		
		//set event_viewed as is
		systemEventLogIF.setEventViewed(event_viewed);
		
		//Take decision about resultType and state based on is_error and is_completed
		String resultType="";
		String state = "";
				
		// Only is_error selects ERROR; without it, is_completed alone chooses SUCCESS with
		// COMPLETED over INFORMATION with IN_PROGRESS, and the state is IN_PROGRESS whenever
		// is_completed is false. All four branches assign both values, so the empty initial
		// strings never reach the setters.
		if(is_error)// is_error=true
		{
			if(is_completed)// is_completed=true
			{
				resultType = EventResultTypeIF.ERROR.getName();
				state = EventStateIF.FAILED.getStateName();
			}
			else// is_completed=false
			{
				resultType = EventResultTypeIF.ERROR.getName();
				state = EventStateIF.IN_PROGRESS.getStateName();
			}
		}
		else// is_error=false
		{
			if(is_completed)// is_completed=true
			{
				resultType = EventResultTypeIF.SUCCESS.getName();
				state = EventStateIF.COMPLETED.getStateName();
			}
			else//  is_completed=false
			{
				resultType = EventResultTypeIF.INFORMATION.getName();
				state = EventStateIF.IN_PROGRESS.getStateName();
			}
		}
		systemEventLogIF.setResultType(resultType);
		systemEventLogIF.setState(state);
		
		//set eventTime field as is
		systemEventLogIF.setEventTime(event_time);
		
		//set description as earlier record_error
		systemEventLogIF.setDescription(record_error);
		
		//set jobId field as is
		if(null==jobid)
		{
			// A null jobid is stored as an empty string rather than null.
			jobid="";
		}
		systemEventLogIF.setJobId(jobid);
		
		//set eventCode as ""(empty)
		systemEventLogIF.setEventCode("");
		
		// nodeName is used only in the upgrade branch below; a null nodeName becomes one space,
		// giving a target entity such as " |3.5.0|extra".
		if ( null == nodeName) nodeName = " ";
		
		//special handling for Enum_upgrade
		if ( record_type.equals("ZEBI_UPGRADE_EVENT") && !
				StringUtil.isEmpty( log_message ) ) {
			// The pipe is escaped because split takes a regex. Trailing empty tokens are dropped,
			// so "a|b|c" and "a|b|c|" both give "c" as the sub-state below.
			String [] log_tokens = log_message.split("\\|");
			systemEventLogIF.setRecordType(UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE.getEventCategoryName());
			// The raw, unconverted message moves into extra info, and the original extra_info
			// moves into the target entity; the backward converter later copies extra info back
			// into the log message.
			systemEventLogIF.setExtraInfo(log_message);
			systemEventLogIF.setSubState(log_tokens[log_tokens.length - 1]);
			//nodeName|3.5.0|extraInfo
			systemEventLogIF.setTargetEntity(nodeName+"|" + "3.5.0" + "|" + extra_info);
			//now perform conversion
			systemEventLogIF.setLogMessage (convertEnumLogMessage (log_message));
		}
		else
		{
			// Pass-through branch: fields keep their old values, the sub-state is empty and a null
			// target_entity becomes an empty string.
			systemEventLogIF.setRecordType(record_type);
			systemEventLogIF.setExtraInfo(extra_info);
			systemEventLogIF.setSubState("");
			systemEventLogIF.setLogMessage(log_message);
			if(null==target_entity)
			{
				target_entity="";
			}
			systemEventLogIF.setTargetEntity(target_entity);
		}		
		return systemEventLogIF;
	}
	
	/**
	 * Unpacks every field the thirteen-argument converter needs from the old record and delegates
	 * to it, so the same non-null requirements on severity and record type apply here.
	 */
	public static SystemEventLogIF convertSystemEventLogOldTableToNew( SystemEventLog oldlog ) {
		String collector_name 	= oldlog.getCollectorName();
		String log_message 		= oldlog.getLogMessage();
		String severity 		= oldlog.getSeverity();
		boolean event_viewed 	= oldlog.isEventViewed();
		String extra_info 		= oldlog.getExtraInfo();
		boolean is_error 		= oldlog.isError();
		boolean is_completed 	= oldlog.isCompleted();
		String target_entity 	= oldlog.getTargetEntity();
		Timestamp event_time	= oldlog.getEventTime();
		String record_error 	= oldlog.getRecordError();
		String jobid 			= oldlog.getJobId();
		String record_type 		= oldlog.getRecordType();
		String nodeName			= oldlog.getNodeName();
	
		return convertSystemEventLogOldTableToNew (
													collector_name, 
													log_message, 
													severity, 
													event_viewed, 
													extra_info, 
													is_error, 
													is_completed,
													target_entity, 
													event_time, 
													record_error, 
													jobid, 
													record_type, 
													nodeName
													);
	}
	
	/**
	 * Converts Notification service-event( NEW )  to backward-compatible-event( OLD )
	 * 
	 * @param systemEventLogIF
	 * @param localHostName
	 * @return SystemEventLog
	 */
	public static SystemEventLog convertSystemEventLogIFForBackwardCompatibility(
			SystemEventLogIF systemEventLogIF, 
			String localHostName,
			String upgradeFilePath, 
			Pair<String, String> oldToNewVersion)
	{
		// The pair holds the old version first and the new one second; both end up in the record
		// error text.
		String oldVersion = oldToNewVersion.getFirst();
		String newVersion = oldToNewVersion.getSecond();
		
		boolean completed = systemEventLogIF.isCompleted();
		boolean error = systemEventLogIF.isError();
		
		String status = "";
		// error changes the status only for completed events: completed with error gives "has
		// failed", completed without error "is completed", and any unfinished event "is in
		// progress" whatever its error flag.
		if(completed)
		{
			if(error){
				status = "has failed";
			}else{
				status = "is completed";
			}
		}else{
			status = "is in progress";
		}
		
		SystemEventLog systemEventLog = new SystemEventLog();
		
		systemEventLog.setNodeName(localHostName);
		systemEventLog.setLocalNode(false);
		systemEventLog.setCompleted(completed);
		
		systemEventLog.setError(error);
		systemEventLog.setJobId(systemEventLogIF.getJobId());
		// Priority is uppercased back, so "Warning" becomes "WARNING"; a null priority would throw
		// here.
		systemEventLog.setSeverity(systemEventLogIF.getPriority().toUpperCase());
		
		// The record type is always ZEBI_UPGRADE_EVENT, so converting the result forward again
		// takes the upgrade branch whenever its log message is not empty.
		systemEventLog.setRecordType("ZEBI_UPGRADE_EVENT");
		
		systemEventLog.setEventTime(systemEventLogIF.getEventTime());
		
		systemEventLog.setCollectorName("Notification-Service");
		systemEventLog.setEventViewed(false);
		systemEventLog.setDuplicationCount(1);
		systemEventLog.setEmailSent(false);
		
		// With versions X and Y and a completed, error-free event this yields "Upgrade is
		// completed from X to Y ", trailing space included.
		systemEventLog.setRecordError("Upgrade " + status + " from " + oldVersion + " to " + newVersion + " ");
		
		String extraInfo = systemEventLogIF.getExtraInfo();
		systemEventLog.setLogMessage(extraInfo);
		
		// upgradeFilePath replaces the extra info, and localHostName fills both the node name and
		// the target entity.
		systemEventLog.setExtraInfo(upgradeFilePath);
		
		systemEventLog.setTargetEntity(localHostName);
		
		return systemEventLog;
	}
	
	/**
	 * Hands the whole pipe-delimited message to UpgradeStatesHelper.stateToMessage; any Exception
	 * from it is swallowed, so the forward converter never fails at this step.
	 */
	private static String convertEnumLogMessage(String logMessage) {
		
		try {
			return UpgradeStatesHelper.stateToMessage( logMessage );
		} catch ( Exception ex ) {
			//return whatever it is recieved 
			return logMessage;
		}
	}
}
