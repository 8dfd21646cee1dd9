/*
 * Records each incoming event against its code and target in a per-pool store, then asks every
 * injected event filter which listeners may receive it and dispatches to the listeners that pass.
 * notify drives the flow: it records processing details, calls shouldDispatchEvent to merge the
 * filter verdicts per listener ID, then walks the listener list, tracing and dispatching. A
 * listener is dispatched only if the merged map holds true for its ID. Exceptions are logged at
 * each stage rather than thrown to the caller. The injected listener and filter lists are shared
 * state, emptied at container shutdown.
 */
package com.selsario.skywalk.notificationSystem.common;

import com.selsario.skywalk.common.dao.EventProcessedDetailsRecordsDao;
import com.selsario.skywalk.common.dto.EventProcessingDetailsDto;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.events.common.EventThresholdData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.PoolResourceEventDBHelper;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.filters.IEventFilter;
import com.selsario.skywalk.notificationSystem.listeners.common.INotificationListener;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("notificationServiceIF")
public class NotificationServiceIF  extends BaseService implements INotificationService
{
	/**
	 * Every listener is offered the event in this list's order; the merged filter verdict decides
	 * which ones actually receive it.
	 */
	@Autowired
	private List<INotificationListener> notificationListeners;
	
	/**
	 * Consulted in list order; each returns a verdict per listener ID, and these are combined in
	 * shouldDispatchEvent.
	 */
	@Autowired
	private List<IEventFilter> eventFilterList;
	
	@Autowired
	private SystemInfoService systemInfoService;

    @Autowired
    private PoolResourceService poolResourceService;
    
    @Autowired
    private NotificationConfigurationService notificationConfigurationService;
	
	@Logging
	protected Logger	logger;
	
	/**
	 * Never throws exceptions to the caller; failures while recording, filtering or dispatching
	 * are logged.
	 */
	@Override
	public void notify(IEventIF notificationEvent)
	{
		try {
			EventThresholdData eventThresholdData = notificationEvent.getEventThresholdData();
			String poolName = null;

			// Without threshold data the pool name stays null and is passed as is to the DAO
			// lookup.
			if (null != eventThresholdData) {
				poolName = eventThresholdData.getPoolName();
			}

			// Its own try block, so a failure while recording details is logged and dispatch still
			// goes ahead.
			try {
			EventProcessedDetailsRecordsDao eventProcessedDetailsRecordsDao = PoolResourceEventDBHelper.getEventProcessedDetailsDaoInstance(poolResourceService, poolName);
	        EventProcessingDetailsDto processingDetailsDto = eventProcessedDetailsRecordsDao.getEventProcessingDetails(notificationEvent.getCode(), notificationEvent.getEventTarget());
	        // The first occurrence of a code and target pair inserts a new record; a repeat adds
	        // one to both skip counts, so email 2 and call-home 0 become 3 and 1.
	        if (null == processingDetailsDto) {
	            eventProcessedDetailsRecordsDao.insert(new EventProcessingDetailsDto(notificationEvent.getCode(), notificationEvent.getEventTarget()));
	        }else {
	            processingDetailsDto.setEmailSkipCount(processingDetailsDto.getEmailSkipCount()+1);
	            processingDetailsDto.setCallHomeSkipCount(processingDetailsDto.getCallHomeSkipCount()+1);
	            eventProcessedDetailsRecordsDao.updateSkipCount(processingDetailsDto);
	        }
			} catch (Exception e) {
				logger.error("Error while recording processing details for event: {}", notificationEvent.getCode(), e);
			}
			// Makes the event's header trace line appear once per notify call, before the first
			// listener line.
			boolean tracedEvent = false;

			// Checking if the event is allowed
			Map<ListenerID, Boolean> eventEnablePerListener = shouldDispatchEvent(notificationEvent, notificationListeners);

			// Dispatching the events
			for (INotificationListener notificationListener : notificationListeners) {
				// A listener missing from the merged map gets null and is treated as disabled, so
				// with no filters, or none naming it, it is never dispatched.
				Boolean aBoolean = eventEnablePerListener.get(notificationListener.getListenerID());
				tracedEvent = traceEventDispatch(notificationEvent, tracedEvent, notificationListener, aBoolean);
				if (aBoolean != null && aBoolean) {
					// Caught per listener so one failing listener does not stop the rest;
					// postDispatchEvent runs only if eventDispatched returned normally.
					try {
						notificationListener.eventDispatched(notificationEvent);
						notificationListener.postDispatchEvent(notificationEvent);
					} catch (Exception e) {
						logger.error("Error while dispatching event: {} to listener: {}", notificationEvent.getCode(), notificationListener.getListenerID(), e);
					}
				}
			}
		}catch(Exception e) {
			// An exception outside the per-listener dispatch ends the call. The event code and
			// the exception are logged.
			logger.error("Error while sending the notification for event: {}",notificationEvent.getCode(), e );
		}
	}

	/**
	 * Returns the updated header flag for the caller to pass back on the next listener; with trace
	 * off it returns the flag unchanged, and any exception here is swallowed so tracing cannot
	 * affect dispatch.
	 */
	private boolean traceEventDispatch(IEventIF notificationEvent, boolean tracedEvent, INotificationListener notificationListener, Boolean aBoolean)
	{
		try {
			if (!logger.isTraceEnabled())
				return tracedEvent;

			if (!tracedEvent) {
				tracedEvent = true;
				logger.trace("notify.event:{} desc:{}", notificationEvent.getCode(), notificationEvent.getEventDescription());
			}
			logger.trace("   listener:{} enabled:{}", notificationListener.getListenerID(), (aBoolean != null && aBoolean));
		}catch(Exception e){}
		return tracedEvent;
	}

	/**
	 * Combines filter verdicts with AND per listener ID: a listener is enabled only if every
	 * filter that names it says true. Example: filter A returns {L1 true, L2 true} and B returns
	 * {L1 false}, giving L1 false and L2 true.
	 */
	private Map<ListenerID, Boolean> shouldDispatchEvent(IEventIF notificationEvent, List<INotificationListener> notificationListener) {

		Map<ListenerID, Boolean> finalMap = new HashMap<>();
		try {
			for (IEventFilter eventFilter : eventFilterList) {
				Map<ListenerID, Boolean> eventEnablePerListener = null;

				try {
					eventEnablePerListener = eventFilter.shouldProcessEvent(notificationEvent, notificationListener);
				} catch (Exception e) {
					logger.error("Skipping Filter '" + eventFilter.getFilterName() + "' due to Exception: " + e.getMessage());
					logger.debug("Skipping Filter '" + eventFilter.getFilterName() + "' due to Exception", e);
				}

				if (eventEnablePerListener == null) // some exception happened, continue with the next filter
					continue;

				for (Map.Entry<ListenerID, Boolean> es : eventEnablePerListener.entrySet()) {
					ListenerID listenerID = es.getKey();
					Boolean sendEvent = es.getValue();
					if (finalMap.containsKey(listenerID)) {
						finalMap.put(listenerID, finalMap.get(listenerID) && sendEvent);
					} else {
						finalMap.put(listenerID, sendEvent);
					}
				}
			}
		}
		catch(Exception e) // top level catch block
		{
			logger.error("Exception while processing Event Filters. " + e.getMessage()); // always show error message
			logger.debug("Exception while processing Event Filters", e);                 // show exception if debug is enabled
		}
		// Returns whatever was merged before any failure; an empty map means no listener is
		// dispatched.
		return finalMap;
	}
	
	/**
	 * Runs at container shutdown; after the lists are emptied, notify consults no filters and
	 * dispatches to no listener.
	 */
	@PreDestroy
	public void cleanUp() {
		notificationListeners.clear();
		eventFilterList.clear();
	}

	public SystemInfoService getSystemInfoService() {
		return systemInfoService;
	}
	
	
}
