/*
 * Lists the sub-project event types for creating several shares or volumes from a template. Each
 * constant ties a mnemonic from 41000 to 41003 to an EventTypeData descriptor and an
 * EventListenerData flag mask. All four fall under SUBPROJECT_CREATE and cover the started,
 * in-progress, failed and completed states. The getters return the values given at declaration.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.subproject;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * This class denotes the Sub Project event types
 */
public enum SubProjectEventTypeIF implements IEventTypeIF{

	//SUBPROJECT_CREATE --> 41000
	SUBPROJECT_CREATION_VIA_TEMPLATE_STARTED(41000,
			new EventTypeData(
					EventOriginatorIF.SUBPROJECT,
					SubProjectEventCategoryIF.SUBPROJECT_CREATE,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.STARTED,
					"Creation of multiple <subproject_type> using template started."),
			new EventListenerData(0)
			),
			
	/**
	 * The started and in-progress types pass mask 0, so no LOG flags are set. This template ends
	 * with a <progress_message> placeholder.
	 */
	SUBPROJECT_CREATION_VIA_TEMPLATE_IN_PROGRESS(41001, 
			new EventTypeData(
					EventOriginatorIF.SUBPROJECT,
					SubProjectEventCategoryIF.SUBPROJECT_CREATE,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.IN_PROGRESS,
					"Multiple <subproject_type> creation using template is in progress. <progress_message>."),
			new EventListenerData(0)
			),
			
	/**
	 * This failure type sets only LOG_IN_DB, carries HIGH priority and appends a <failure-message>
	 * placeholder.
	 */
	SUBPROJECT_CREATION_VIA_TEMPLATE_FAILED(41002, 
			new EventTypeData(
					EventOriginatorIF.SUBPROJECT,
					SubProjectEventCategoryIF.SUBPROJECT_CREATE,
					EventResultTypeIF.ERROR,
					EventPriorityIF.HIGH,
					EventStateIF.FAILED,
					"Unable to create multiple <subproject_type> using template. <failure-message>"),
			new EventListenerData(EventListenerData.LOG_IN_DB)
			),
			
	/**
	 * The success type is the only one here that sets both LOG_IN_DB and LOG_AUDIT.
	 */
	SUBPROJECT_VIA_TEMPLATE_CREATED_SUCCESSFULLY(41003,
			new EventTypeData(
					EventOriginatorIF.SUBPROJECT,
					SubProjectEventCategoryIF.SUBPROJECT_CREATE,
					EventResultTypeIF.SUCCESS,
					EventPriorityIF.LOW,
					EventStateIF.COMPLETED,
					"Multiple <subproject_type> has been created successfully using template."),
			new EventListenerData(EventListenerData.LOG_IN_DB
					| EventListenerData.LOG_AUDIT)
			);
	
			
	private int eventMnemonic;
	private EventListenerData eventListenerData;
	private EventTypeData eventTypeData;

	/**
	 * The Integer mnemonic is unboxed into the int field. Every constant passes an int literal, so
	 * no null reaches it.
	 */
	private SubProjectEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
		this.eventMnemonic = eventMnemonic;
		this.eventTypeData= eventTypeData;
		this.eventListenerData = eventListenerData;
	}

	/**
	 * Returns the declared number, for example 41002 for SUBPROJECT_CREATION_VIA_TEMPLATE_FAILED.
	 */
	@Override
	public int getEventTypeMnemonic() {
		return eventMnemonic;
	}

	@Override
	public EventTypeData getEventTypeData() {
		return eventTypeData;
	}

	@Override
	public EventListenerData getEventTypeListenerData() {
		return eventListenerData;
	}
}
