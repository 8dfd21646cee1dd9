/*
 * Writes one audit log line per call. doAction casts the incoming data to the audit DTO and
 * gathers eight label/value pairs in a fixed order, which sets the field order of the output.
 * formatMessage then joins the pairs into a single string that is logged at info level. Nothing is
 * kept between calls.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.AuditActionHandlerDto;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditingActionHandler extends AbstractActionHandler {

    /**
     * The logger is looked up by name rather than by class, so logging configuration can address
     * audit output under that name.
     */
    protected static Logger logger = LoggerFactory.getLogger("AUDITING");

    @Override
    public void doAction(IHandlerData iHandlerData) {
        // Any other handler data type throws ClassCastException here, and nothing in this method
        // catches it.
        AuditActionHandlerDto auditData = (AuditActionHandlerDto)iHandlerData;

        List<Pair<String, String>> logParams = new ArrayList<>();
        String userName = auditData.getUserName();
        String userMachineId = auditData.getUserMachineId();
        String ticket = auditData.getTicketId();
        String dateString = auditData.getDate();
        String actionType = auditData.getAction();
        String actionResult = auditData.getActionResult();
        String data = auditData.getData();
        String eventCode = auditData.getEventCode();

        logParams.add(new Pair<>("User Name: ", userName));
        logParams.add(new Pair<>("User Machine: ", userMachineId));
        logParams.add(new Pair<>("Ticket Id: ", ticket));
        logParams.add(new Pair<>("Event Code: ", eventCode));
        logParams.add(new Pair<>("Time: ", dateString));
        logParams.add(new Pair<>("Action: ", actionType));
        logParams.add(new Pair<>("Action Result: ", actionResult));
        // Unlike the other labels, this one has no trailing space, so it prints as Action
        // Params:'...'.
        logParams.add(new Pair<>("Action Params:", data));

        String auditMessage = formatMessage(logParams);
        logger.info(auditMessage);
    }

    /**
     * Example: the pairs (User Name: , admin) and (Time: , t1) give User Name: 'admin' || Time:
     * 't1'. A null value prints as 'null', and an empty list gives an empty string.
     */
    private String formatMessage(List<Pair<String, String>> logParams) {
        String message = "";
        boolean first = true;
        for (Pair<String, String> logParam : logParams) {
            // The flag keeps the separator off the front, so it appears only between pairs.
            if (first) {
                first = false;
            } else {
                message = message.concat(" || ");
            }

            String param = logParam.getFirst();
            String value = logParam.getSecond();
            message = message.concat(param).concat("'" + value + "'");
        }

        return message;
    }

}
