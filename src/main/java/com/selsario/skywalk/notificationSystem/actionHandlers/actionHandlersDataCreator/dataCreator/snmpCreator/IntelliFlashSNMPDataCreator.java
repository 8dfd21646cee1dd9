/*
 * Registers another Spring component that inherits SNMPDataCreator's behaviour without any
 * changes.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.snmpCreator;

import org.springframework.stereotype.Component;

@Component
public class IntelliFlashSNMPDataCreator extends SNMPDataCreator{

}
