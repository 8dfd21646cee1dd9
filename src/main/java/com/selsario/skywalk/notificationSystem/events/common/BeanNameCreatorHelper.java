/*
 * Derives Spring bean names from listener and event prefixes by lowercasing them and appending
 * fixed suffixes. For six specific listeners, data-creator names ignore the event prefix.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;

import org.springframework.util.StringUtils;

public class BeanNameCreatorHelper {
	
		private static final String  dataCreatorProviderSuffix = "DataCreatorProvider";
		private static final String  dataCreatorSuffix = "DataCreator";
		private static final String  actionHandlerSuffix="ActionHandler";
		
		public static String createDataCreatorProviderBeanName(String listenerPrefix) {
			return listenerPrefix.toLowerCase().concat(dataCreatorProviderSuffix);
		}

		/**
		 * For a listener outside the skip list, event "Alarm" and listener "MAIL" give
		 * "alarmMailDataCreator". For a listener in the skip list, the result is that listener
		 * prefix lowercased plus "DataCreator", and every event shares it.
		 */
		public static String createDataCreatorBeanName(String eventPrefix, String listenerPrefix) {		
			StringBuilder s = new StringBuilder();

			String listenerLowerCasePrefix = listenerPrefix.toLowerCase();

			if (skipAppendingEventID(listenerPrefix)) {
				s.append(listenerPrefix.toLowerCase())
						.append(dataCreatorSuffix);
			} else {
				s.append(eventPrefix.toLowerCase()) 
				 .append(StringUtils.capitalize(listenerLowerCasePrefix)) 
				 .append(dataCreatorSuffix);
			}

			return s.toString();
		}

		public static String createActionHandlerBeanName(String listenerPrefix){
			return listenerPrefix.toLowerCase().concat(actionHandlerSuffix);
		}

		/**
		 * Uses case-sensitive equals on the unmodified prefix, so a prefix in different casing
		 * does not match and gets the event-prefixed form.
		 */
		private static boolean skipAppendingEventID(String listenerPrefix) {
			return listenerPrefix.equals(ListenerID.DB_EVENT_LISTENER_ID.getBeanNamePrefix())
					|| listenerPrefix.equals(ListenerID.SNMP_EVENT_LISTENER_ID.getBeanNamePrefix())
					|| listenerPrefix.equals(ListenerID.SMIS_EVENT_LISTENER_ID.getBeanNamePrefix())
					|| listenerPrefix.equals(ListenerID.CALL_HOME_EVENT_LISTENER_ID.getBeanNamePrefix())
					|| listenerPrefix.equals(ListenerID.AUDITING_NOTIFICATION_LISTENER.getBeanNamePrefix())
					|| listenerPrefix.equals(ListenerID.GUI_EVENT_LISTENER_ID.getBeanNamePrefix())
					;
		}


}
