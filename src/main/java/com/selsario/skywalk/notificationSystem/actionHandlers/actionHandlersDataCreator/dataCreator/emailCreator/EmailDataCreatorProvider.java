/*
 * Hands out email data creators by bean name by delegating entirely to EmailCreatorFactory; it
 * holds no state and does not check the name.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailDataCreatorProvider implements DataCreatorProvider {

    @Autowired
    private EmailCreatorFactory emailCreatorFactory;

    /**
     * The factory's result for the given name is returned unchanged.
     */
    @Override
    public DataCreator provideCreator(String dataCreatorBeanName) {
        return emailCreatorFactory.createCreator(dataCreatorBeanName);
    }
}
