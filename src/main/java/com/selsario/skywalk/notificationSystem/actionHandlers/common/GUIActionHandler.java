/*
 * Turns database event data into a system event log object through the base class builder and
 * upserts it into the GUI event cache.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.DBEventDataHandlerDto;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;
import com.selsario.skywalk.notificationSystem.guiEventCache.GUIEventCacheService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GUIActionHandler extends AbstractCommonDisplayDataHandler {

	@Autowired
	private GUIEventCacheService guiEventCacheService;
	@Logging
	protected Logger logger;


	@Override
	public void doAction(IHandlerData iHandlerData) {
		DBEventDataHandlerDto handlerData = (DBEventDataHandlerDto)iHandlerData;
		SystemEventLogIF systemEventLogIF = createSystemEventLog(handlerData);
		// Only the cache write is guarded; a bad cast or a failure while building the log object
		// propagates to the caller.
		try {
			guiEventCacheService.upsertGuiCache(systemEventLogIF);
		} catch (Exception e) {
			logger.error("Error in storing data in Gui Cache",e);
		}
	}
}
