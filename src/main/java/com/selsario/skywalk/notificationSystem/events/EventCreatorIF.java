/*
 * Builds notification events by instantiating a given class reflectively, then wiring in the
 * injected factories and notification service and attaching the event data. createNewEvent fills
 * in the logged-in user's authentication data only when the general data lacks it.
 * createDummyEvent passes null general and specific data and always attaches the current user's
 * authentication. createAndSendEvent builds through createNewEvent and then calls sendEvent on the
 * result. If the class cannot be instantiated, the error is logged and null is returned.
 */
package com.selsario.skywalk.notificationSystem.events;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataFactoryCreator.DataCreatorProviderFactory;
import com.selsario.skywalk.notificationSystem.actionHandlers.common.ActionHandlerFactory;
import com.selsario.skywalk.notificationSystem.common.NotificationServiceIF;
import com.selsario.skywalk.notificationSystem.events.common.AuthenticationData;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.security.service.AuthenticationService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("eventCreatorIF")
public class EventCreatorIF {

	/**
	 * Service the created events are sent through
	 */
	@Autowired
	private NotificationServiceIF notificationServiceIF;

	/**
	 * Creator factory for action handlers
	 */
	@Autowired
	private DataCreatorProviderFactory factoryCreatorFactory;

	/**
	 * Creates all action handlers and find specific action handlers.
	 */
	@Autowired
	private ActionHandlerFactory actionHandlerFactory;

	/* Logger initializer */
	@Logging
	protected Logger logger;

	/**
	 * Supplies the current user's name, detail and vCenter-login flag for the AuthenticationData
	 * built below.
	 */
	@Autowired
	private AuthenticationService authService;

	/**
	 * Create a new event
	 *
	 * @return event object
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public NotificationEventIF createNewEvent(
			Class clazz,
			IEventTypeIF eventType,
			EventGeneralData eventGeneralData,
			IEventSpecificDataIF eventSpecificDataIF) {

		// Stays null only when newInstance throws, because the catch covers just the two
		// reflection exceptions.
		NotificationEventIF notificationEventIF = null;

		try
		{
			//Always pass correct values to factoryCreatorFactory and actionHandlerFactory
			notificationEventIF = (NotificationEventIF)clazz.newInstance();

			// Each event gets the same injected collaborators, so it can find action handlers,
			// data creators and the notification service on its own.
			notificationEventIF.setActionHandlerFactory(actionHandlerFactory);
			notificationEventIF.setFactoryCreatorFactory(factoryCreatorFactory);
			notificationEventIF.setNotificationServiceIF(notificationServiceIF);
			notificationEventIF.setEventDataIF(eventType, eventGeneralData, eventSpecificDataIF);
			// eventGeneralData must not be null here. Authentication data it already carries is
			// left in place rather than overwritten by the current user's.
			if (null == eventGeneralData.getAuthenticationData()) {
			    notificationEventIF.setAuthenticationData(new AuthenticationData(authService.getLoggedInUserName(), authService.getLoggedInUserDetail(),authService.isVCenterUserLogin()));
            }

		} catch (InstantiationException | IllegalAccessException e) {
			// The logger is filled by the @Logging injection rather than assigned here, hence the
			// guard.
			if(logger != null ){
				logger.error("Error in creating event", e);
			}
		}

		// A clazz that does not implement NotificationEventIF throws ClassCastException instead of
		// returning null.
		return notificationEventIF;
	}

	/**
	 * Create a new event and send it to listeners
	 */
	public NotificationEventIF createAndSendEvent(
			Class clazz,
			IEventTypeIF eventType,
			EventGeneralData eventGeneralData,
			IEventSpecificDataIF eventSpecificDataIF) {

		NotificationEventIF newEvent = createNewEvent(clazz, eventType, eventGeneralData,eventSpecificDataIF);
		// sendEvent runs on whatever createNewEvent returned, so clazz needs an accessible
		// no-argument constructor or this call fails on null.
		newEvent.sendEvent();

		return newEvent;
	}

    /**
     * Create an event without general or specific data, carrying the logged-in user's authentication data
     */
    public NotificationEventIF createDummyEvent(
        Class clazz,
        IEventTypeIF eventType) {

        NotificationEventIF notificationEventIF = null;

        try
        {
            //Always pass correct values to factoryCreatorFactory and actionHandlerFactory
            notificationEventIF = (NotificationEventIF)clazz.newInstance();

            notificationEventIF.setActionHandlerFactory(actionHandlerFactory);
            notificationEventIF.setFactoryCreatorFactory(factoryCreatorFactory);
            notificationEventIF.setNotificationServiceIF(notificationServiceIF);
            // No general data is passed, so authentication always comes from the logged-in user on
            // the next line.
            notificationEventIF.setEventDataIF(eventType, null, null);
            notificationEventIF.setAuthenticationData(new AuthenticationData(authService.getLoggedInUserName(), authService.getLoggedInUserDetail(),  authService.isVCenterUserLogin()));
        } catch (InstantiationException | IllegalAccessException e) {
            if(logger != null ){
                logger.error("Error in creating event", e);
            }
        }

        return notificationEventIF;
    }
}
