/*
 * Base for handlers that show events: createSystemEventLog copies the event fields of a database
 * event DTO into a new system event log object, one setter per field, for subclasses to store or
 * display.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.DBEventDataHandlerDto;

import java.sql.Timestamp;

public abstract class AbstractCommonDisplayDataHandler extends AbstractActionHandler {

	protected SystemEventLogIF createSystemEventLog(DBEventDataHandlerDto handlerData) {
		SystemEventLogIF systemEventLogIF = new SystemEventLogIF();
		systemEventLogIF.setJobId(handlerData.getJobId());
		systemEventLogIF.setPriority(handlerData.getPriority());
		systemEventLogIF.setDescription(handlerData.getDescription());
		systemEventLogIF.setEventCode(handlerData.getEventCode());
		systemEventLogIF.setSubState(handlerData.getSubState());
		systemEventLogIF.setState(handlerData.getState());
		systemEventLogIF.setRecordType(handlerData.getRecordType());
		systemEventLogIF.setResultType(handlerData.getResultType());
		systemEventLogIF.setCollectorName(handlerData.getCollectorName());
		// This is the only field that is converted rather than copied: the event time becomes a
		// java.sql.Timestamp through Timestamp.valueOf, which throws on a null value and so fails
		// the whole copy.
		systemEventLogIF.setEventTime(Timestamp.valueOf(handlerData.getEventTime()));
		systemEventLogIF.setLogMessage(handlerData.getLogMessage());
		systemEventLogIF.setErrorMessage(handlerData.getErrorMessage());
		systemEventLogIF.setTargetEntity(handlerData.getTargetEntity());
		systemEventLogIF.setExtraInfo(handlerData.getExtraInfo());
		systemEventLogIF.setNodeName(handlerData.getNodeName());
		systemEventLogIF.setEventViewed(handlerData.isEventViewed());
		// A new object is built on each call, so callers never share one instance.
		return systemEventLogIF;
	}

}
