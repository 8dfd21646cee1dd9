/*
 * Contract for handlers that perform one notification action on handler data.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;

public interface IActionHandler {
	void doAction(IHandlerData dto);
}
