package com.selsario.skywalk.notificationSystem.events.datasets;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * Unlike the snapshot and volume categories, each project category has its own code (2000, 2001,
 * 2002), so getEventCode alone tells them apart.
 */
public enum ProjectEventCategoryIF implements IEventCategoryIF
{ 
   PROJECT_CREATE("Project Create", 2000), 
   PROJECT_MODIFY("Project Modify", 2001), 
   PROJECT_DELETE("Project Delete", 2002);

   // ---------------------------------------------------------------------------------------------------------------------

   private String               eventTypeName;
   private Integer              eventCode;

   private ProjectEventCategoryIF(String eventTypeName, Integer eventCode)
   {
      this.eventTypeName = eventTypeName;
      this.eventCode = eventCode;
   }

   // ---------------------------------------------------------------------------------------------------------------------

   /**
    * This method returns Unique event code.
    * 
    * @return Returns an int.
    */
   public int getEventCode()
   {
      // Codes come from literals, so unboxing never sees null.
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
// End of ProjectEventCategoryIF.java
