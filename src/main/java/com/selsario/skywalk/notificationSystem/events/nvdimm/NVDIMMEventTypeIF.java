/*
 * Defines the NVDIMM event types. Each one ties a mnemonic from 65000 to 65005 to an EventTypeData
 * and to listener data. The EventTypeData holds the originator, category, result, priority, state
 * and a message template. All six types are CRITICAL, use the ALL listener flag and have
 * originator NVDIMM. Callers read these values through the three IEventTypeIF getters.
 */
package com.selsario.skywalk.notificationSystem.events.nvdimm;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * EMS & FMS event definitions for NVDIMM area
 */

public enum NVDIMMEventTypeIF implements IEventTypeIF {

		/**
		 * The first three types carry a '<device-path>' token in their message templates. Each of
		 * them points at the category constant of the same name.
		 */
		NVDIMM_FAIL_HARD_ERROR  (65000, new EventTypeData(EventOriginatorIF.NVDIMM, NVDIMMEventCategoryIF.NVDIMM_FAIL_HARD_ERROR,
				EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED,
				"NVDIMM device '<device-path>' is unusable: State transition ARMED -> UNARMED."),
				new EventListenerData(EventListenerData.ALL)),
		
	    NVDIMM_FAIL_SOFT_ERROR  (65001, new EventTypeData(EventOriginatorIF.NVDIMM, NVDIMMEventCategoryIF.NVDIMM_FAIL_SOFT_ERROR,
				EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED,
				"NVDIMM device '<device-path>' is  unusable: Failed to ARM at boot time."),
				new EventListenerData(EventListenerData.ALL)),
				
         NVDIMM_FAIL_CANNOT_ARM     (65002, new EventTypeData(EventOriginatorIF.NVDIMM, NVDIMMEventCategoryIF.NVDIMM_FAIL_CANNOT_ARM,
				EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED,
				"NVDIMM device '<device-path>' is unusable: Failed to ARM in the OS"),
				new EventListenerData(EventListenerData.ALL)),
                
        /**
         * The only type here whose result is INFORMATION rather than ERROR, while its priority is
         * still CRITICAL.
         */
        NVDIMM_UNKNOWN       (65003, new EventTypeData(EventOriginatorIF.NVDIMM, NVDIMMEventCategoryIF.NVDIMM_UNKNOWN,
        		EventResultTypeIF.INFORMATION, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED,
                "Unknown NVDIMM failure events encountered. Please see the event details."),
                new EventListenerData(EventListenerData.ALL)),
        
        /**
         * This type and the next reuse the NVDIMM_UNKNOWN category. Grouping by category alone
         * therefore cannot tell them apart from NVDIMM_UNKNOWN itself; only the mnemonic or the
         * enum constant can.
         */
        SPD_NVDIMM_FAULT     (65004, new EventTypeData(EventOriginatorIF.NVDIMM, NVDIMMEventCategoryIF.NVDIMM_UNKNOWN,
        		EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED, // TODO: Should it have separate category?
                "One of the NVDIMM devices has faulted (no non-volatile pages), see the event information for more details."),
                new EventListenerData(EventListenerData.ALL)),
        
        SPD_DIMM_NOT_WRITE_PROTECTED(65005, new EventTypeData(EventOriginatorIF.NVDIMM, NVDIMMEventCategoryIF.NVDIMM_UNKNOWN,
        		EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED, // TODO: Should it have separate category?
                "One of the DIMM devices is not write-protected for SPD, see the event information for more details."),
                new EventListenerData(EventListenerData.ALL));
    
    
    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;

    /**
     * The mnemonic arrives as Integer and is unboxed into the int field. Each constant passes an
     * int literal, so it is never null.
     */
    private NVDIMMEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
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
		return this.eventListenerData;
	}
}
