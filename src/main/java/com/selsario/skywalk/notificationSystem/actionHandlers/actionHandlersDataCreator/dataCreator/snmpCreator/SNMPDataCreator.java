/*
 * Builds the SNMP handler DTO for a notification event. createHandlerDto wraps the event in a new
 * SNMPActionHandlerDto. If that throws, it logs the exception and returns null instead of
 * rethrowing, so callers must be ready for a null result. The two subclasses in this package
 * inherit this behaviour as is.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.snmpCreator;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.SNMPActionHandlerDto;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SNMPDataCreator implements DataCreator {

    @Logging
    protected Logger logger;


    @Override
    public SNMPActionHandlerDto createHandlerDto(IEventIF notificationEvent) {
        // Starting from null gives the success path and the catch path one shared exit value.
        SNMPActionHandlerDto snmpActionHandler = null;
        try
        {
            snmpActionHandler = new SNMPActionHandlerDto();
            // The event is stored as given, even when it is null.
            snmpActionHandler.setNotificationEvent(notificationEvent);

        } catch (Exception ex)
        {
            this.logger.error("Error creating SNMP event data handler : ", ex);
            snmpActionHandler = null;
        }
        return snmpActionHandler;
    }

}
