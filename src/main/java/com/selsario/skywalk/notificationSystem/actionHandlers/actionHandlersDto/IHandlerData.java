/*
 * The audit, email, SMIS and SNMP data interfaces all extend this empty marker, which gives them
 * one common type.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

public interface IHandlerData
{

}
