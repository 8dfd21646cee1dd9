package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;

import java.io.File;

/**
 * Base interface for an event.
 */
public interface IEventIF {

	/**
	 * Interface fields are implicitly public static final, so every implementation shares this one
	 * prefix.
	 */
	public static final String INTELLI_FLASH_CODE = "[IF]-";
	
	/**
	 * Returns nothing, so the caller gets no result from sending. Any failure reaches it only as
	 * an unchecked exception.
	 */
	void sendEvent();

	/**
	 * Handles the event for the single listener named by the given ListenerID.
	 */
	void processEvent(ListenerID listenerID);
	
	/**
	 * This method will return event identifier.
	 */
	String getEventIdentifier();
	
	/**
	 * This method uniquely identifies an event
	 */
	String getUuid();

	/**
	 * Returns originator of event.
	 */
	EventOriginatorIF getEventOriginator();

	/**
	 * Returns event category for this event.
	 */
	IEventCategoryIF getEventCategory();

	/**
	 * This method returns boolean value which signifies that acknowledgment is needed for this event.
	 */
	boolean isNeedAck();
	
	/**
	 * This method returns boolean value which signifies whether this event should be logged in db or not.
	 */
	boolean isLogInDB();
	
	/**
	 * This method returns boolean value which signifies whether this event should be logged for audit or not
	 */
	boolean isLogAudit();

	/**
	 * Returns IEventTypeIF for this event.
	 */
	IEventTypeIF getEventType();
	
	/**
	 * Returns timeStamp of the event in milliseconds.
	 */
	Long getEventTimestampInMillis();

	/**
	 * Returns object which is impacted by this event.
	 */
	String getEventTarget();
	
	/**
	 * Returns result or status of the event.
	 */
	EventResultTypeIF getEventResultType();
	
	/**
	 * Returns priority of an event.
	 */
	EventPriorityIF getEventPriority();

	/**
	 * Provides description about an event.
	 */
	String getEventDescription();

	/**
	 * Returns overall state of an event at time of generating it.
	 */
	EventStateIF getEventStateIF();

	/**
	 * Provides event code for an event.
	 */
	String getCode();

	/**
	 * Returns event details about an event. Provides understandable lines about an event
	 */
	String getEventDetails();

	/**
	 * Returns error message about an event.
	 */
    String getErrorMessage();

	/**
	 * A plain string. If it holds an EventStateIF display name such as "In Progress",
	 * EventStateIF.fromStateName maps it back to the enum.
	 */
	String getState();
    
    String getSubState();
    
    /**
     * This method returns collectorname associated with the event.
     */
    String getCollectorName();
    
    /**
     * This method return the extra information if any to be send along with the event.
     */
    String getExtraInfo();
    
    /**
     * This method returns whether callHome needs to be send or not.
     */
    boolean isSendCallHomeMail();

    /**
     * Returns Email Id of user to whom event will be mailed.
     */
	String toEmail();

	/**
	 * Returns Email Id from which the event is mailed.
	 */
    String fromEmail();
    
    /**
     * This method returns whether there is an attachment for mail or not. 
     */
    boolean isSendAttachment();
    
    /**
     * This method returns attachment object associated with active event.
     */
    File getAttachment();
    
    /**
     * This method returns file name of attachment file.
     */
    String getAttachedFileName();
    
    /**
     * Returns SystemEventLogIF object for SystemEvent.
     */
    SystemEventLogIF toSystemEventLog();
    
	/**
	 * This method should contain details related to authentication which were need to raise this specific event.
	 */
    
    IAuthenticationData getAuthenticationData();
    
    /**
     * Returns true if there is any waiting task linked with event.
     */
    boolean isWaitForTaskThreadToFinish();
    
    /**
     * Returns name of node where event has been generated.
     */
    String getNodeName();
    
    /**
     * Carries a pool name and a usage string; see EventThresholdData.
     */
    EventThresholdData getEventThresholdData();

    String getRecommendedAction();
}
