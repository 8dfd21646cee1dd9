/*
 * Event subclass with a default constructor whose getter casts the inherited data to
 * IntelliFlashEventDataIF, or throws ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class IntelliFlashEventIF extends NotificationEventIF {

  @Override
  public IntelliFlashEventDataIF getEventSpecificDataIF() {
    return (IntelliFlashEventDataIF) super.getEventSpecificDataIF();
  }
}
