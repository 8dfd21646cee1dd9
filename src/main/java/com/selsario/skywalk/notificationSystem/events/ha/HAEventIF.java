/*
 * Event subclass whose getter casts the inherited event-specific data to HAEventDataIF, throwing
 * ClassCastException for any other data type.
 */
package com.selsario.skywalk.notificationSystem.events.ha;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class HAEventIF extends NotificationEventIF {

  public HAEventIF() {
    super();
  }

  @Override
  public HAEventDataIF getEventSpecificDataIF() {
    return (HAEventDataIF) super.getEventSpecificDataIF();
  }

}
