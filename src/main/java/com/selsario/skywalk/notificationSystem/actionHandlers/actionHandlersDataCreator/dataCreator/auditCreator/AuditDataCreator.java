/*
 * Builds the audit handler's DTO from a notification event: user name, machine id and ticket from
 * the authentication data, the timestamp as text, a readable event type name, the event code, the
 * result name and a comma-joined list of identifying fields. Identification data is built in a
 * nested try, so a failure there still returns a DTO with empty data, while any other failure
 * gives null.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.auditCreator;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.AuditActionHandlerDto;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IAuditHandlerData;
import com.selsario.skywalk.notificationSystem.events.common.IAuthenticationData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AuditDataCreator implements DataCreator {
    @Logging
    protected Logger logger;
    /**
     * Generate Handler DTO based on specified data
     *
     * @param eventIF Event, based on which IHandler DTO should be generated.
     *                Should be casted to the proper sub-type within implementation.
     * @return Generated Handler DTO. Specific sub-type interface should be created in order to satisfy specific Handler needs.
     */
    @Override
    public IAuditHandlerData createHandlerDto(IEventIF eventIF) {
        // Any failure, such as a non-NotificationEventIF argument or a null timestamp, logs the
        // error with its cause and returns null.
        try {
            // Any event that is not a NotificationEventIF fails here and falls to the outer catch.
            NotificationEventIF notificationEvent = (NotificationEventIF)eventIF;
            IAuthenticationData auditData = notificationEvent.getAuthenticationData();
            // Each field is "?" only when the authentication data is absent; null getter values
            // pass through unchanged.
            String userName = auditData != null ? auditData.getUserName() : "?";
            String userMachineId = auditData != null ? auditData.getUserMachineId() : "?";
            String ticket = auditData != null ? auditData.getTicket() : "?";
            Long eventTimestampInMillis = notificationEvent.getEventTimestampInMillis();
            Date date = new Date(eventTimestampInMillis);
            // Date.toString renders in the JVM's default time zone, in the form "EEE MMM dd
            // HH:mm:ss zzz yyyy".
            String dateString = date.toString();
            String actionType = getReadableEventTypeName(notificationEvent.getEventType());
            String eventCode = notificationEvent.getCode();
            String eventResult = notificationEvent.getEventResultType().getName();
            String data = "";
            try {
                List<Triplet<String, String, Boolean>> eventIdentificationData = notificationEvent.getEventSpecificDataIF().getEventIdentificationData();
                if (eventIdentificationData != null) {
                    data = createData(eventIdentificationData);
                }
            } catch (Exception e) {
                // Only the message is logged at error level; the stack trace appears only at debug
                // level, and data stays empty.
                logger.error("Error in creating Audit Action Data.");
                logger.debug("Error in creating Audit Action Data.", e);
            }

            return new AuditActionHandlerDto(userName, userMachineId, ticket, dateString, actionType, eventResult, data, eventCode);
        } catch(Exception e){
            logger.error("Error in creating Audit Event Data.", e);
            return null;
        }
    }

    /**
     * Keeps only triplets whose third value is true and whose second value is non-null, e.g.
     * ("Pool","p1",true), ("Id","7",false), ("Vol","v2",true) gives "Pool: 'p1', Vol: 'v2'"; a
     * null third value throws, which the caller's inner catch handles.
     */
    private String createData(List<Triplet<String, String, Boolean>> eventIdentificationData) {
        String data = "";
        boolean firstIteration = true;
        for (Triplet<String, String, Boolean> eventData : eventIdentificationData) {
            if (eventData.getThird()) {
                String first = eventData.getFirst();
                String second = eventData.getSecond();
                if (second != null) {
                    // The flag flips only when an entry is appended, so skipped entries never
                    // cause a leading comma.
                    if (firstIteration) {
                        firstIteration = false;
                        data = data.concat(first + ": '" + second + "'");
                    } else {
                        data = data.concat(", " + first + ": '" + second + "'");
                    }
                }

            }
        }
        return data;
    }

    private String getReadableEventTypeName(IEventTypeIF eventTypeIF) {
        String eventTypeName = eventTypeIF.toString();
        String underscoresReplaced = eventTypeName.replaceAll("_", " ");
        // capitalize uppercases only the first character, e.g. "pool_created" becomes "Pool
        // created", and all-caps names stay as they are.
        return StringUtils.capitalize(underscoresReplaced);
    }
}
