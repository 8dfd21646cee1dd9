/*
 * Lists the IPMI event categories, pairing each lower-case category name with a numeric code from
 * 5600 to 5608; IPMIEventTypeIF uses these constants to group its event types.
 */
package com.selsario.skywalk.notificationSystem.events.ipmi;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum IPMIEventCategoryIF implements IEventCategoryIF{

	
	IPMI_THRESHOLD("ipmi_threshold", 5600),
	IPMI_POWER_SUPPLY("ipmi_power_supply", 5601),
	IPMI_MEMORY("ipmi_memory", 5602),
	IPMI_CRITICAL_INTERRUPT("ipmi_critical_interrupt", 5603),
	IPMI_TEMPERATURE("ipmi_temperature", 5604),
	IPMI_VOLTAGE("ipmi_voltage", 5605),
	IPMI_CURRENT("ipmi_current", 5606),
	IPMI_FAN("ipmi_fan", 5607),
	IPMI_OTHER("ipmi_other", 5608);
	
	private String eventTypeName;
	private Integer eventCode;
	
	private IPMIEventCategoryIF(String eventTypeName, Integer eventCode) {
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}
	
	/**
	 * Unboxes the stored Integer code into the int the interface returns.
	 */
	@Override
	public int getEventCode() {
		return eventCode;
	}

	@Override
	public String getEventCategoryName() {
		return eventTypeName;
	}
}
