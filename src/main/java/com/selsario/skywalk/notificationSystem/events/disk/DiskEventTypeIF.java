/*
 * Defines each concrete disk event as a constant holding a numeric mnemonic, an EventTypeData
 * descriptor and an EventListenerData flag value. The descriptor ties the event to an originator
 * and a DiskEventCategoryIF category, and fixes its result type, priority, state and a message
 * template with angle-bracket placeholders such as <disk_name>. Listener flags are combined with
 * bitwise OR, so one event can carry several. Mnemonics run from 22000 to 22010, one per constant,
 * and the getters return the stored parts unchanged.
 */
package com.selsario.skywalk.notificationSystem.events.disk;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.monitoring.collectors.fm.FMDiskError;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * This enum lists the exact event types for the disk category.
 *
 */
public enum DiskEventTypeIF implements IEventTypeIF 
{
    /**
     * Informational, medium priority and completed; it carries only the LOG_IN_DB flag.
     */
    DISK_IS_ONLINE(22000, 
    		 new EventTypeData (
	    	    		 					EventOriginatorIF.DISK, 
	    	    		 					DiskEventCategoryIF.ONLINE, 
	    	    		 					EventResultTypeIF.INFORMATION,
	    	    		 					EventPriorityIF.MEDIUM, 
	    	    		 					EventStateIF.COMPLETED, 
	    	    		 					"Disk <disk_name> is now online."
	    	    		 				),
	    	    	new EventListenerData(EventListenerData.LOG_IN_DB)
	    	    	),
	    	    /**
	    	     * Uses the same ONLINE category as DISK_IS_ONLINE and is distinguished from it by
	    	     * its ERROR result, CRITICAL priority and FAILED state.
	    	     */
	    	    DISK_GONE_OFFLINE(22001, 
	    	    	    	new EventTypeData (
		    	    		 					EventOriginatorIF.DISK, 
	    	 	    	    	    			DiskEventCategoryIF.ONLINE, 
	    	    	    	    	    		EventResultTypeIF.ERROR,
	    	    	    	    	    		EventPriorityIF.CRITICAL, 
	    	    	    	    	    		EventStateIF.FAILED, 
	    	    	    	    	    		"Disk <disk_name> is offline."
	    	    	    	    	    	),
	    	    	    	 new EventListenerData(EventListenerData.LOG_IN_DB)
	    	    	    	    	), 
	    
	    	  /**
	    	   * Uses the ALL listener flag rather than individual flags. Its template takes two
	    	   * placeholders, the failed disk and the spare.
	    	   */
	    	  SPARE_DISK_REPLACED(22002, 
	    	    		    				new EventTypeData	(
	    	    		 							EventOriginatorIF.DISK, 
	    	    		 							DiskEventCategoryIF.DISK_REPLACE, 
	    	    		 							EventResultTypeIF.INFORMATION,
	    	    		 							EventPriorityIF.CRITICAL, 
	    	    		 							EventStateIF.COMPLETED, 
	    	    		 							"The failed disk <disk_name> is replaced by spare disk <spare_disk_name>."
	    	    		    				       ), 
	    	    		    				new EventListenerData(EventListenerData.ALL)
									),
	    
	     /**
	      * The only constant that passes an error code class, FMDiskError, to its EventTypeData.
	      * Its message has no placeholder.
	      */
	     DISK_ERROR(22003,	
	    		    	new EventTypeData(
	    		    						EventOriginatorIF.DISK, 
	    		    						DiskEventCategoryIF.DISK_FAILURE,
	    		    						EventResultTypeIF.ERROR, 
	    		    						EventPriorityIF.CRITICAL, 
	    		    						EventStateIF.FAILED, 
	    		    						"Disk error occurred. ",
	    		    						FMDiskError.class),
	 	    		    new EventListenerData(EventListenerData.ALL)
	    		     
			),
	 
	     /**
	      * Shares the DISK_FAILURE category with DISK_ERROR, but at MEDIUM priority and with only
	      * the LOG_IN_DB flag.
	      */
	     UNKNOWN_DISK_EVENT(22004, 
				     		new EventTypeData	(
						 							EventOriginatorIF.DISK, 
						 							DiskEventCategoryIF.DISK_FAILURE, 
						 							EventResultTypeIF.ERROR,
						 							EventPriorityIF.MEDIUM, 
						 							EventStateIF.FAILED, 
						 							"Unknown disk event for disk <disk_name>. "
				     								),
				     		new EventListenerData(EventListenerData.LOG_IN_DB)
	     				),
 
	     /**
	      * A WARNING, and the only constant here that adds ACK_REQUIRED to its listener flags. Its
	      * template names the array, not a disk.
	      */
	     MIXED_ENCRYPTED_DRIVES(22005,
	     		    	new EventTypeData(
	     		    		 			EventOriginatorIF.DISK, 
	     		    		 			DiskEventCategoryIF.DISK_ENCRYPTION,
	     		    		 			EventResultTypeIF.WARNING, 
	     		    		 			EventPriorityIF.MEDIUM, 
	     		    		 			EventStateIF.COMPLETED, 
	     		    		 			"The <array_os_name> array has both SED and non-SED drives."
	     		    		 			 
	     		    			   ),
	     		    	new EventListenerData(EventListenerData.LOG_IN_DB 
	     		    		 			| EventListenerData.ACK_REQUIRED)
	     					),
	     
	     /**
	      * Informational at HIGH priority, flagged for both LOG_IN_DB and LOG_AUDIT.
	      */
	     ENCRYPTION_KEY_CHANGED(22006,
	     					new EventTypeData(
	     						 			EventOriginatorIF.DISK, 
	     						 			DiskEventCategoryIF.DISK_ENCRYPTION,
	     						 			EventResultTypeIF.INFORMATION, 
	     						 			EventPriorityIF.HIGH, 
	     						 			EventStateIF.COMPLETED, 
	     						 			"Encryption is enabled on your <array_os_name> array."
	     						 			),
	     					new EventListenerData(EventListenerData.LOG_IN_DB 
	     							| EventListenerData.LOG_AUDIT)
	     						),
	     
	     /**
	      * Filed under the SATADOM_ERROR category with an ERROR result but a COMPLETED state.
	      */
	     DISK_SLOW_IO(22007,
	    	    	    	new EventTypeData (
	    	    		 					EventOriginatorIF.DISK, 
	    	    		 					DiskEventCategoryIF.SATADOM_ERROR, 
	    	    		 					EventResultTypeIF.ERROR,
	    	    		 					EventPriorityIF.MEDIUM, 
	    	    		 					EventStateIF.COMPLETED, 
	    	    		 					"Slow I/O operations observed on SATADOM: <disk_name>."
	    	    		 				),
	    	    	 new EventListenerData (EventListenerData.LOG_IN_DB 
	    	    			 					| EventListenerData.LOG_AUDIT)
	    	    	    	    	), 	     
	     
	     /**
	      * Takes three placeholders, the old disk, the new disk and the pool, and is marked
	      * SUCCESS at HIGH priority.
	      */
	     POOL_DISK_REPLACED(22008, 
			 		 new EventTypeData	(
					 							EventOriginatorIF.DISK, 
					 							DiskEventCategoryIF.DISK_REPLACE, 
					 							EventResultTypeIF.SUCCESS,
					 							EventPriorityIF.HIGH, 
					 							EventStateIF.COMPLETED, 
					 							"Disk <old_disk> is replaced by <new_disk> in Pool <pool_name>."
					 					),
			 		new EventListenerData(EventListenerData.LOG_IN_DB 
			 					| EventListenerData.LOG_AUDIT)
		),
        
	     /**
	      * Its originator is FIPS rather than DISK. The two-sentence template repeats
	      * <drive_characteristic> and adds <system_requires>. The next constant follows the same
	      * pattern with the FORMAT originator.
	      */
	     INCORRECT_DRIVE_INSERTED(22009, 
				 		 new EventTypeData	(
						 							EventOriginatorIF.FIPS, 
						 							DiskEventCategoryIF.INCORRECT_DRIVE_INSERTED, 
						 							EventResultTypeIF.SUCCESS,
						 							EventPriorityIF.MEDIUM, 
						 							EventStateIF.COMPLETED, 
						 							"Incompatible drives are detected in this system where one or more <drive_characteristic> certified drives have been inserted. " +
						 							"Remove the <drive_characteristic> drive(s) and replace them with compatible <system_requires> certified drives."
						 							),
				 		new EventListenerData(EventListenerData.LOG_IN_DB 
				 							| EventListenerData.LOG_AUDIT)
			),

        ///////////////////INCOMPATIBLE FORMAT DRIVE/////////////////////
        INCORRECT_FORMAT_INSERTED(22010, 
           new EventTypeData	(
                                            EventOriginatorIF.FORMAT, 
                                            DiskEventCategoryIF.INCORRECT_FORMAT_INSERTED, 
                                            EventResultTypeIF.SUCCESS,
                                            EventPriorityIF.MEDIUM, 
                                            EventStateIF.COMPLETED, 
                                            "Incompatible drives are detected in this system where one or more <drive_characteristic> format drives have been inserted. " +
                                            "Remove the <drive_characteristic> drive(s) and replace them with compatible <system_requires> format drives."
                                            ),
           new EventListenerData(EventListenerData.LOG_IN_DB 
                                            | EventListenerData.LOG_AUDIT)
        );
	     
	     
        
        
        private int eventMnemonic;
        private EventTypeData eventTypeData;
        private EventListenerData eventListenerSpecificData;
        
        /**
         * Unboxes the Integer mnemonic into the int field. All constants pass literals, so no null
         * reaches it.
         */
        private DiskEventTypeIF(Integer eventMnemonic, 
				EventTypeData eventTypeData,	
				EventListenerData eventListenerSpecificData) {
        	this.eventMnemonic = eventMnemonic; 
        	this.eventTypeData = eventTypeData;
        	this.eventListenerSpecificData = eventListenerSpecificData;
        }

		@Override
		public int getEventTypeMnemonic() {
			return this.eventMnemonic;
		}

		@Override
		public EventTypeData getEventTypeData() {
			return this.eventTypeData;
		}
		
		@Override
		public EventListenerData getEventTypeListenerData() {
			return this.eventListenerSpecificData;
		}

		/**
		 * Returns FMDiskError.class for every constant, whether or not its EventTypeData was given
		 * an error class.
		 */
		public Class<? extends IErrorCodeIF> getErrorCodeClass(){
			return FMDiskError.class;
		}
}
