/*
 * Registers a Spring component that keeps all of SNMPDataCreator's behaviour unchanged under a
 * bean of its own.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.snmpCreator;

import org.springframework.stereotype.Component;

@Component
public class DiskSNMPDataCreator extends SNMPDataCreator {

}
