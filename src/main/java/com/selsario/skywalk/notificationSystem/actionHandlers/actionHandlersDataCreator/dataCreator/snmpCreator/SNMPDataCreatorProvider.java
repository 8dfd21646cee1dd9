/*
 * Supplies SNMP data creators by passing the bean name unchanged to the injected
 * SNMPCreatorFactory and returning its SNMPDataCreator as a plain DataCreator.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.snmpCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SNMPDataCreatorProvider implements DataCreatorProvider {

    @Autowired
    private SNMPCreatorFactory snmpCreatorFactory;


    @Override
    public DataCreator provideCreator(String dataCreatorBeanName) {
        // Whatever the factory returns or throws for this name, including for a name it does not
        // know, reaches the caller as is.
        return this.snmpCreatorFactory.createCreator(dataCreatorBeanName);
    }
}
