/*
 * Describes one error with its numeric code, message, event priority and event listener data, all
 * serializable with the error code.
 */
package com.selsario.skywalk.common;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;

import java.io.Serializable;

public interface IErrorDetails extends Serializable {

    int getErrorCode();
    
    String getErrorMessage();
    EventPriorityIF getEventPriorityIF();
    
    EventListenerData getEventListenerData();
}
