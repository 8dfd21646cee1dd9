package com.selsario.skywalk.notificationSystem.events.datasets;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * All three volume categories share code 4000 with each other and with the snapshot categories.
 * Only the constant or its name identifies the category.
 */
public enum VolumeEventCategoryIF implements IEventCategoryIF
{
   VOLUME_CREATE("Volume Create", 4000), 
   VOLUME_DELETE("Volume Delete", 4000), 
   VOLUME_MODIFY("Volume Modify", 4000);

   // ---------------------------------------------------------------------------------------------------------------------

   private String               eventTypeName;
   private Integer              eventCode;

   private VolumeEventCategoryIF(String eventTypeName, Integer eventCode)
   {
      this.eventTypeName = eventTypeName;
      this.eventCode = eventCode;
   }

   // ---------------------------------------------------------------------------------------------------------------------

   /**
    * This method returns the event code.
    * 
    * @return Returns an int.
    */
   public int getEventCode()
   {
      // Returns 4000 for every constant, so the value cannot be used as a unique key.
      return eventCode.intValue();
   }

   /**
    * This method returns Unique event type name.
    * 
    * @return Returns an String.
    */
   public String getEventCategoryName()
   {
      return eventTypeName;
   }
}
// End of VolumeEventCategoryIF.java
