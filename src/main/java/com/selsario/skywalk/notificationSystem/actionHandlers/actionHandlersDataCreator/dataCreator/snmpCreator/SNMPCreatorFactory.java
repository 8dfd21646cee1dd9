/*
 * Narrows the factory contract so that createCreator, given a bean name, returns an
 * SNMPDataCreator instead of the general type declared by DataCreatorFactory.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.snmpCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorFactory;

public interface SNMPCreatorFactory extends DataCreatorFactory {
    @Override
    public SNMPDataCreator createCreator(String dataCreatorBeanName);
}
