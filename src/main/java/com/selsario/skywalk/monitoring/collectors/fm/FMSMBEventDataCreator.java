/*
 * Converts SMB-related fault-management records into SMB events. The record class string is parsed
 * into an FmRecordClass in both createFMProperties and createEventType. Three known classes get
 * their own event type and action text, and any other class falls back to an unknown SMB type and
 * generic support text. The event data wraps the inherited fmProperties field, and the description
 * has no parameters.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.smb.SMBEventIF;
import com.selsario.skywalk.notificationSystem.events.smb.SMBEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FMSMBEventDataCreator extends AbstractFMEventCreator {

	protected FMSMBEventDataCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF) {
		super(fmLogRecord, eventCreatorIF);
	}

	@Override
	protected Map<String, Map<String, String>> createFMProperties() {
		final String eventName = fmLogRecord.getRecordClass();
		FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);

		Map<String, Map<String, String>> fmProperties = super.createFMProperties();
		Map<String, String> eventProperties = new HashMap<String, String>();

		final String key = "ActionRequired";
		// Generic text kept for any record class not matched below.
		String actionRequired = "Please contact support for further trouble shooting.";

		switch (recordClass) {
		// Both socket-failure classes share the same action text but still map to different event
		// types.
		case FM_EREPORT_ZEBI_SMBD_NETWORK_SMB_SOCKET_FAILURE:
		case FM_EREPORT_ZEBI_SMBD_NETWORK_NETBIOS_SOCKET_FAILURE:
			actionRequired = "SMB service has been disrupted due to excessive network failures. Verify the availability of the data exported to SMB clients. Please contact support for further trouble shooting.";
			break;
		case FM_EREPORT_ZEBI_SMBD_AUTOHOME_LOGIN_FAILURE:
			actionRequired = "The file system associated with SMB Autohome share is not mounted. Autohome shares will not be accessible. Please contact support for further trouble shooting.";
			break;
		default:
			break;
		}

		eventProperties.put(key, actionRequired);
		// The section holds only the ActionRequired entry and replaces any "Event Information"
		// section the superclass already put under that key.
		fmProperties.put("Event Information", eventProperties);

		return fmProperties;
	}

	@Override
	protected IEventTypeIF createEventType() {

		String eventName = fmLogRecord.getRecordClass();
		FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);

		IEventTypeIF eventTypeIF = null;
		// These cases must stay in step with the switch in createFMProperties, so a new record
		// class needs adding in both places to get matching type and action text.
		switch (recordClass) {
		case FM_EREPORT_ZEBI_SMBD_NETWORK_SMB_SOCKET_FAILURE:
			eventTypeIF = SMBEventTypeIF.SMB_SOCKET_FAILURE;
			break;
		case FM_EREPORT_ZEBI_SMBD_NETWORK_NETBIOS_SOCKET_FAILURE:
			eventTypeIF = SMBEventTypeIF.NETBIOS_SOCKET_FAILURE;
			break;
		case FM_EREPORT_ZEBI_SMBD_AUTOHOME_LOGIN_FAILURE:
			eventTypeIF = SMBEventTypeIF.AUTOHOME_LOGIN_FAILURE;
			break;
		default:
			eventTypeIF = SMBEventTypeIF.UNKNOWN_SMB_EVENT;
			break;
		}

		return eventTypeIF;
	}

	@Override
	protected IEventSpecificDataIF createEventSpecificData() {
		// Builds from the inherited field rather than calling createFMProperties, so it reflects
		// whatever that field holds at this point.
		return new FMEventData(fmProperties);
	}

	@Override
	protected Class<? extends IEventIF> createEventClass() {
		return SMBEventIF.class;
	}

	@Override
	protected IErrorCodeIF getErrorCode() {
		return null;
	}

	@Override
	protected Map<String, String> createDescriptionParameters() {
		// The returned map is immutable and empty, since SMB descriptions take no placeholders
		// here.
		return Collections.emptyMap();
	}

	@Override
	public String createRecommendedAction() {
		return "";
	}

}
