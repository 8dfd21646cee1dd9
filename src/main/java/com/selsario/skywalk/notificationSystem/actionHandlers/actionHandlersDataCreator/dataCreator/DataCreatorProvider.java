package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator;

/**
 * Service which provides Handler Data Creators {@link DataCreator}.
 */
public interface DataCreatorProvider {
    /**
     * Provides Data Creators based on the specified Spring bean name
     * @param dataCreatorBeanName Spring bean name
     * @return Data Creator Spring Bean
     */
    DataCreator provideCreator(String dataCreatorBeanName);
}
