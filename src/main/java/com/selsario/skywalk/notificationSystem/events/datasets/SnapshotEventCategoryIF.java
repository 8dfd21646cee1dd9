package com.selsario.skywalk.notificationSystem.events.datasets;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * All four snapshot categories share code 4000, and so do the volume categories. Use the constant
 * itself or getEventCategoryName to tell them apart.
 */
public enum SnapshotEventCategoryIF implements IEventCategoryIF
{
   SNAPSHOT_CREATE("Snapshot Create", 4000), 
   SNAPSHOT_DELETE("Snapshot Delete", 4000), 
   SNAPSHOT_CLONE("Snapshot Clone", 4000), 
   SNAPSHOT_ROLLBACK("Snapshot Rollback", 4000);

   // ---------------------------------------------------------------------------------------------------------------------

   private String               eventTypeName;
   private Integer              eventCode;

   private SnapshotEventCategoryIF(String eventTypeName, Integer eventCode)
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
      // Returns 4000 for every constant, so this value is not unique per category.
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
// End of SnapshotEventCategoryIF.java
