/*
 * Spring component that hands out DB data creators. It forwards each bean name to the injected DB
 * creator factory and returns the DB-specific creator type.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.dbEntryCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DBDataCreatorProvider implements DataCreatorProvider {

    @Autowired
    private DBCreatorFactory dbCreatorFactory;

    @Override
    public DBDataCreator provideCreator(String dataCreatorBeanName) {
        return dbCreatorFactory.createCreator(dataCreatorBeanName);
    }
}
