/*
 * Lists the NVDIMM event categories. Each one pairs a display name with a numeric code, running
 * from 6500 to 6503. The two interface getters return these values, so NVDIMMEventTypeIF constants
 * can group themselves under a category.
 */
package com.selsario.skywalk.notificationSystem.events.nvdimm;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * EMS & FMS event definitions for NVDIMM area
 */

public enum NVDIMMEventCategoryIF implements IEventCategoryIF {
	 	/*
         * Event Code  > BaseCodeRange[6500]
         */
    
		NVDIMM_FAIL_HARD_ERROR         ("NVDIMM Fail Hard Error",              6500),
		NVDIMM_FAIL_SOFT_ERROR         ("NVDIMM Fail Soft Error",              6501),
		NVDIMM_FAIL_CANNOT_ARM		   ("NVDIMM Fail Cannot Arm", 			   6502),
		NVDIMM_UNKNOWN	                                 ("Unknown NVDIMM event",			   6503);

    private String eventTypeName;
    /**
     * Stored boxed but returned as int by getEventCode. Every constant passes a literal, so the
     * unboxing there cannot hit null.
     */
    private Integer eventCode;

    private NVDIMMEventCategoryIF(String eventTypeName, Integer eventCode) {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }

    @Override
    public int getEventCode() {
        return this.eventCode;
    }
    
    
    @Override
    public String getEventCategoryName() {
        return this.eventTypeName;
    }

}
