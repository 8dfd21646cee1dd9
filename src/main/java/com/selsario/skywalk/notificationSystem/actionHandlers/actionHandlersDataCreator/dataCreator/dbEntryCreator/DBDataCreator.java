/*
 * Turns a notification event into a DB event DTO ready for insertion. It copies the event's
 * fields, converting state and priority with toString, the result type and category to their
 * names, and the millisecond timestamp to text. The viewed flag comes from a per-code
 * configuration looked up through the notification configuration service, or else from the event's
 * own acknowledgement flag. The event object itself is attached to the DTO as well.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.dbEntryCreator;

import com.selsario.skywalk.common.dto.NotificationConfigurationDto;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.DBEventDataHandlerDto;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DBDataCreator implements DataCreator {

    @Logging
    protected Logger logger;

    @Autowired
    private NotificationConfigurationService notificationConfigurationService;

    @Override
    public DBEventDataHandlerDto createHandlerDto(IEventIF notificationEvent) {

        // Any exception, including a failed cast to NotificationEventIF or a null state, priority,
        // category, result type or general data, is caught here. The message is logged with the
        // exception and the method returns null, so callers must handle null.
        try {
            // The parameter must also implement NotificationEventIF for the copying below to run.
            // The later code and needAck reads still go through the IEventIF parameter.
            NotificationEventIF notificationEventIF
                    = (NotificationEventIF) notificationEvent;
            //Configuring data before inserting into DB
            DBEventDataHandlerDto dbEventDataHandlerDto = new DBEventDataHandlerDto();
            dbEventDataHandlerDto.setEventCode(notificationEventIF.getCode());
            dbEventDataHandlerDto.setSubState(notificationEventIF.getSubState());
            dbEventDataHandlerDto.setState(notificationEventIF.getEventStateIF().toString());
            dbEventDataHandlerDto.setDescription(notificationEventIF.getEventDescription());
            dbEventDataHandlerDto.setPriority(notificationEventIF.getEventPriority().toString());
            dbEventDataHandlerDto.setCollectorName(notificationEventIF.getCollectorName());
            // Timestamp.toString renders in the JVM's default time zone in the form yyyy-mm-dd
            // hh:mm:ss.f. For example, 0 millis on a UTC JVM gives 1970-01-01 00:00:00.0.
            Timestamp timestamp = new Timestamp(notificationEventIF.getEventTimestampInMillis());
            dbEventDataHandlerDto.setEventTime(timestamp.toString());
            dbEventDataHandlerDto.setRecordType(notificationEventIF.getEventCategory().getEventCategoryName());
            dbEventDataHandlerDto.setResultType(notificationEventIF.getEventResultType().getName());
            dbEventDataHandlerDto.setSaveInDb(notificationEventIF.isLogInDB());
            dbEventDataHandlerDto.setLogMessage(notificationEventIF.getEventDetails());
            dbEventDataHandlerDto.setErrorMessage(notificationEventIF.getErrorMessage());
            dbEventDataHandlerDto.setJobId(notificationEventIF.getUuid());
            dbEventDataHandlerDto.setTargetEntity(notificationEventIF.getEventTarget());
            dbEventDataHandlerDto.setExtraInfo(notificationEventIF.getExtraInfo());

            //If a configuration exists for the event, its needAcknowledgement decides eventViewed;
            //otherwise the event's own needAck flag does
            NotificationConfigurationDto configurationException
                    = notificationConfigurationService.getConfigurationException(notificationEvent.getCode());
            if (configurationException != null) {
                // Example: a configuration with needAcknowledgement true stores eventViewed false,
                // so the event starts out as not yet viewed.
                dbEventDataHandlerDto.setEventViewed(!configurationException.getNeedAcknowledgement());
            } else {
                dbEventDataHandlerDto.setEventViewed(!notificationEvent.isNeedAck());
            }

            dbEventDataHandlerDto.setNodeName(notificationEventIF.getNodeName());
            dbEventDataHandlerDto.setActionOnDuplicateRecord(notificationEventIF.getEventGeneralData().getActionOnDuplicateRecord());

            /* 
             * Setting notification event IF also.
             */
            dbEventDataHandlerDto.setNotificationEventIF(notificationEventIF);
            // The DTO is returned only after every setter has run, so a half-filled DTO never
            // leaves this method.
            return dbEventDataHandlerDto;
        } catch (Exception e) {
            logger.error( "Error in creating the DB Event Data.", e);
        }
        return null;
    }
}
