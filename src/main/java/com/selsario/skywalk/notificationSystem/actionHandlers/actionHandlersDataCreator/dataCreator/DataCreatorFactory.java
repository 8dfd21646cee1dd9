package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator;

/**
 * Callers pass a Spring bean name. The returned creator builds the handler DTOs.
 */
public interface DataCreatorFactory {
    /**
     * Creates Handler Data creators based on the specified Spring bean name
     * @param dataCreatorBeanName Spring bean name
     * @return Data Creator Spring Bean
     */
    DataCreator createCreator(String dataCreatorBeanName);
}
