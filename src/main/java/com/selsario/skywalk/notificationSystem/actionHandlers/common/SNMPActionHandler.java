/*
 * Forwards a notification event to the SNMP service when that service is running, and logs any
 * failure instead of throwing it.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.SNMPActionHandlerDto;
import com.selsario.skywalk.snmp.service.SNMPService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SNMPActionHandler extends AbstractActionHandler {

    @Autowired
    private SNMPService snmpService;
    @Logging
    protected Logger logger;

    @Override
    public void doAction(IHandlerData handlerData) {
        try {
            // When the service is not running, the event is dropped without a log entry.
            if (snmpService.isServiceRunning()) {
                // The cast sits inside the try, so a wrong data type is logged like any other
                // error.
                SNMPActionHandlerDto snmpActionHandlerDto = (SNMPActionHandlerDto) handlerData;
 
                snmpService.sendNotification(snmpActionHandlerDto.getNotificationEvent());
            }
        } catch (Exception ex) {
            logger.error("Error handling SNMP event : ", ex);
        }
	}
}
