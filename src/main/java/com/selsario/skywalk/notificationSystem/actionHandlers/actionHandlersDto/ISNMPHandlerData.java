/*
 * Empty marker for SNMP handler data, implemented by SNMPActionHandlerDto.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

public interface ISNMPHandlerData extends IHandlerData
{

}
