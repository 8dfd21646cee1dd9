/*
 * Narrows the inherited event-specific data to FMEventData; a ClassCastException follows if some
 * other data type was stored on the event.
 */
package com.selsario.skywalk.notificationSystem.events.fm;

import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class FMEventIF extends NotificationEventIF {
  
  public FMEventIF() {
  }

  @Override
  public FMEventData getEventSpecificDataIF() {
    return (FMEventData) super.getEventSpecificDataIF();
  }
}
