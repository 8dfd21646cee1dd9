package com.selsario.skywalk.notificationSystem.actionHandlers.common;

/**
 * Handlers are looked up by Spring bean name, so the name must match a registered bean.
 */
public interface ActionHandlerFactory {

    /**
     * create action handler
     * @param actionHandlerBeanName name of the action handler in spring context
     * @return action handler
     */
    IActionHandler createActionHandler(String actionHandlerBeanName);
}
