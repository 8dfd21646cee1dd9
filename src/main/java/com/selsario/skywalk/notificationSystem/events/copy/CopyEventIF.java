/*
 * Narrows the inherited event data getter to CopyEventData by casting; other data types throw
 * ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.copy;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class CopyEventIF extends NotificationEventIF
{
   public CopyEventData getEventSpecificDataIF()
   {
      return (CopyEventData) super.getEventSpecificDataIF();
   }
}
