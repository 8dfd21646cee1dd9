package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.auditCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Passes the bean name unchanged to the injected AuditCreatorFactory, so every creator it returns
 * is an AuditDataCreator. No caching or validation happens here.
 */
@Component
public class AuditDataCreatorProvider implements DataCreatorProvider {

    @Autowired
    private AuditCreatorFactory auditCreatorFactory;
    /**
     * Provides Data Creators based on the specified Spring bean name
     *
     * @param dataCreatorBeanName Spring bean name
     * @return Data Creator Spring Bean
     */
    @Override
    public DataCreator provideCreator(String dataCreatorBeanName) {
        return auditCreatorFactory.createCreator(dataCreatorBeanName);
    }
}
