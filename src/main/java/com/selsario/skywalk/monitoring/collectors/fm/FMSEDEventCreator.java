/*
 * Maps a fault-management record to a disk event that reports an encryption key change. The
 * record's class and properties are not consulted, so every record handled here yields the same
 * event type. No disk data is attached, and the description's only parameter is the array OS name
 * passed in at construction.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventData;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;

import java.util.HashMap;
import java.util.Map;

public class FMSEDEventCreator extends AbstractFMEventCreator {

	/**
	 * The empty default is always overwritten by the constructor, so a null argument leaves this
	 * null.
	 */
	private String arrayOSName="";

	protected FMSEDEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF, String arrayOSName) {
		super(fmLogRecord, eventCreatorIF);
		this.arrayOSName = arrayOSName;
	}

	@Override
	protected IEventTypeIF createEventType() {
		// Fixed type whatever the record class.
		return DiskEventTypeIF.ENCRYPTION_KEY_CHANGED;
	}

	@Override
	protected IEventSpecificDataIF createEventSpecificData() {
		// No disk-specific data is attached to this event.
		return new DiskEventData(null, null);
	}

	@Override
	protected Class<? extends IEventIF> createEventClass() {
		return DiskEventIF.class;
	}

	@Override
	protected IErrorCodeIF getErrorCode() {
		return null;
	}
	
	@Override
	protected Map<String, String> createDescriptionParameters() {
		Map<String, String> descriptionParameters = new HashMap<String, String>();
		// The value goes in as given, and a null name is stored as a null map value, which HashMap
		// accepts.
		descriptionParameters.put("<array_os_name>", arrayOSName);

		return descriptionParameters;
	}
	
	@Override
	public String createRecommendedAction() {
		return "";
	}
}
