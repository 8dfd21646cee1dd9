/*
 * Defines the fixed set of copy-process notification event types, each binding a numeric mnemonic
 * to an EventTypeData descriptor and an EventListenerData built from OR-ed flags. Every constant
 * shares the COPY originator, the COPY_PROCESS_EVENT category and the LOG_IN_DB plus LOG_AUDIT
 * flags; they differ in result type, priority, state and message template. Each template holds one
 * <?> placeholder. Callers read a constant's settings through the three getters.
 */
package com.selsario.skywalk.notificationSystem.events.copy;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum CopyEventTypeIF implements IEventTypeIF
{
   // copy_xxxxx EVENTS ----------------------------------------------------------------------------------------

   COPY_STARTED
      (43001,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.STARTED, "Copy started from <?>. "),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

   /**
    * Shares state STARTED with COPY_STARTED, so the two are told apart by mnemonic and message
    * rather than by state.
    */
   COPY_RESUMED
      (43002,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.STARTED, "Copy is resumed <?>."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

   COPY_IN_PROGRESS
      (43003,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS, "Copy is in progress. <?>."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

   /**
    * The three constants from 43004 to 43006 are the only ones with CRITICAL priority; their
    * result type is ERROR for a failure and ABEND for an abort or abandon.
    */
   COPY_FAILED
      (43004,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.FAILED, "Copy from <?> failed."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

   COPY_ABORTED
      (43005,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.ABEND, EventPriorityIF.CRITICAL, EventStateIF.ABORTED, "Copy from <?> is aborted."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

   COPY_ABANDONED
      (43006,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.ABEND, EventPriorityIF.CRITICAL, EventStateIF.ABANDONED, "Copy from <?> is abandoned."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

   /**
    * One of five IN_PROGRESS types (43003, 43007, 43009, 43011, 43012), distinguished only by
    * mnemonic and message.
    */
   COPY_SOURCE_SEND_COMPLETE
      (43007,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS, "Copy source send complete from <?>."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
   
   /**
    * The only constant with a SUCCESS result type.
    */
   COPY_COMPLETE
      (43008,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "Copy completed from <?>."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

   COPY_RECEIVING_IN_PROGRESS
      (43009,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS, "Copy is in progress, receiving dataset(s) from source controller. <?>."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
       
   COPY_PAUSED
      (43010,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.WARNING, EventPriorityIF.LOW, EventStateIF.COMPLETED, "Copy from <?> is paused."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
   
   COPY_TARGET_SIDE_REPLICATION_IN_PROGRESS
      (43011,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS, "Copy is in progress at target controller. <?>."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
   
   COPY_SENDING_IN_PROGRESS
      (43012,
       new EventTypeData(EventOriginatorIF.COPY, CopyEventCategoryIF.COPY_PROCESS_EVENT, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS, "Copy is in progress, sending dataset(s) to target controller. <?>."),
       new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
   
   /**
    * The lone semicolon closes the constant list; Java accepts the trailing comma before it, so a
    * new constant can be added above this line ending with a comma.
    */
   ;

   // ------------------------------------------------------------------------------------------------------------------------------------------
   private int                  eventMnemonic;
   /**
    * Descriptor holding the originator, category, result type, priority, state and message
    * template passed by each constant.
    */
   private EventTypeData        eventTypeData;
   /**
    * Built from a bitwise OR of listener flags; every constant here combines LOG_IN_DB and
    * LOG_AUDIT.
    */
   private EventListenerData    eventListenerData;
   /**
    * Set only by the four-argument constructor; the three-argument one, used by every constant
    * above, leaves it null.
    */
   private Class<? extends IErrorCodeIF>  errorCodeIF;

   // ------------------------------------------------------------------------------------------------------------------------------------------
   private CopyEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData)
   {
      // Unboxes the Integer, so a null mnemonic would throw NullPointerException; the constants
      // pass int literals that autobox.
      this.eventMnemonic = eventMnemonic.intValue();
      this.eventTypeData = eventTypeData;
      this.eventListenerData = eventListenerData;
   }

   private CopyEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData,
                     Class<? extends IErrorCodeIF> errorCodeIF)
   {
      this.eventMnemonic = eventMnemonic.intValue();
      this.eventTypeData = eventTypeData;
      this.eventListenerData = eventListenerData;
      this.errorCodeIF = errorCodeIF;
   }

   // ------------------------------------------------------------------------------------------------------------------------------------------
   public int getEventTypeMnemonic()
   {
      // Returns the mnemonic as given, for example 43008 for COPY_COMPLETE; mnemonics run
      // consecutively from 43001 in declaration order.
      return eventMnemonic;
   }

   public EventTypeData getEventTypeData()
   {
      return eventTypeData;
   }

   public EventListenerData getEventTypeListenerData()
   {
      // Returns the instance stored at construction; no copy is made here.
      return eventListenerData;
   }
}
// End of CopyEventTypeIF.java
