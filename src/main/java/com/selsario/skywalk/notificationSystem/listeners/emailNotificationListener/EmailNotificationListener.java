/*
 * Records when an event was emailed. updateDB picks the processed-details DAO for the event's pool
 * and writes the current time against the event's code and target. The class is a Spring component
 * built on the details-processing listener base, which decides when updateDB runs. It reports
 * EMAIL_EVENT_LISTENER_ID as its ID.
 */
package com.selsario.skywalk.notificationSystem.listeners.emailNotificationListener;

import com.selsario.skywalk.common.dao.EventProcessedDetailsRecordsDao;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;
import com.selsario.skywalk.notificationSystem.events.common.EventThresholdData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.PoolResourceEventDBHelper;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.notificationSystem.listeners.dbListener.AbstractDetailsProcessingNotificationListener;

import java.sql.Timestamp;

import org.springframework.stereotype.Component;

@Component
public class EmailNotificationListener extends AbstractDetailsProcessingNotificationListener {

	public final ListenerID listenerID = ListenerID.EMAIL_EVENT_LISTENER_ID;

	/**
	 * The executor is set up at construction, once for each instance.
	 */
	public EmailNotificationListener() {
		createThreadExecutor();
	}

	@Override
	public ListenerID getListenerID() {
		return listenerID;
	}

	@Override
		protected void updateDB(IEventIF eventIF,
				NotificationOccurrencePolicy notificationOccurrencePolicy){
			String eventCode = eventIF.getCode();
			String eventTarget = eventIF.getEventTarget();
			EventThresholdData eventThresholdData = eventIF.getEventThresholdData();
			// poolName stays null when the event has no threshold data, and null is then passed to
			// the helper as the pool name.
			String poolName = null;
			if (eventThresholdData != null) {
				poolName = eventThresholdData.getPoolName();
			}

			// The DAO is looked up on each call from the inherited poolResourceService and the
			// pool name.
			EventProcessedDetailsRecordsDao eventProcessedDetailsRecordsDao = PoolResourceEventDBHelper
					.getEventProcessedDetailsDaoInstance(poolResourceService, poolName);

			// The time is taken when the record is written, not from the event itself.
			Timestamp emailTime = new Timestamp(System.currentTimeMillis());
			eventProcessedDetailsRecordsDao.updateEmailData(eventCode,
					eventTarget, emailTime, 0, notificationOccurrencePolicy);
	}
}
