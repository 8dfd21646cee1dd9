package com.selsario.skywalk.notificationSystem.events.copy;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * The only category used by copy events. Its code 4250 is what getEventCode reports for every copy
 * event type.
 */
public enum CopyEventCategoryIF implements IEventCategoryIF
{
   COPY_PROCESS_EVENT("Copy Process Event", 4250);
   
   private String eventTypeName;
   private Integer eventCode;
   
   private CopyEventCategoryIF(String eventTypeName, Integer eventCode)
   {
      this.eventTypeName = eventTypeName;
      this.eventCode = eventCode;
   }
   
   /**
    * This method returns Unique event code.
    * 
    * @return Returns an int.
    */
   public int getEventCode()
   {
      // eventCode always comes from a literal, so unboxing here cannot throw.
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
// End of CopyEventCategoryIF.java
