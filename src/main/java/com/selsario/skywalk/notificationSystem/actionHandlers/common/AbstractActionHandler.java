/*
 * Base for notification action handlers; its doAction is empty, so subclasses override it.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;

public abstract class AbstractActionHandler implements IActionHandler {

    @Override
    public void doAction(IHandlerData iHandlerData) {

    }

}
