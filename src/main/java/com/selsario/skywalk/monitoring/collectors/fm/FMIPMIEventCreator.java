/*
 * Turns an IPMI fault-management log record into a notification event. createFMProperties copies
 * the record's sensor fields into an "Event Information" group under display keys, together with
 * the local host name from ClusterService. createDescriptionParameters, createEventType and
 * getTargetEntity then read that group back from fmProperties. The record class picks the event
 * type and the message wording, and for threshold records the event units and sensor suspect
 * refine both. The message and the array OS name given to the constructor become the description
 * parameters.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.ipmi.IPMIEventIF;
import com.selsario.skywalk.notificationSystem.events.ipmi.IPMIEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.Map;

/**
 * An event creator for the IPMI events.
 * 
 */
public class FMIPMIEventCreator extends AbstractFMEventCreator {

	/**
	 * Supplies the local host name that is stored under "Host Name".
	 */
	private ClusterService clusterService;
	/**
	 * Passed through unchanged as the "<array_os_name>" description parameter.
	 */
	private String arrayOSName;

	/**
	 * Constructor
	 * 
	 * 
	 * @param fmLogRecord
	 * @param eventCreatorIF
	 * @param clusterService
     * @param arrayOSName
	 */
	protected FMIPMIEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF, ClusterService clusterService, String arrayOSName) {
		super(fmLogRecord, eventCreatorIF);
		this.clusterService = clusterService;
        this.arrayOSName = arrayOSName;
	}

	@Override
	protected Map<String, Map<String, String>> createFMProperties() {

		// Starts from the superclass's property groups and adds one more group to them.
		Map<String, Map<String, String>> fmProperties = super.createFMProperties();
		Map<String, String> eventProperties = new HashMap<>();
		Map<String, String> fmProps = fmLogRecord.getProperties();
		
		// use host name as event source
		eventProperties.put("Host Name", clusterService.getLocalHostName());

        // Without record properties, only the host name goes in. The first three keys are copied
        // even when absent, so they may map to null. The remaining five keys are added only when
        // present, so a later get of any of them returns null either way.
        if(fmProps != null){
            eventProperties.put("Sensor Event", fmProps.get("SensorEvent"));
            eventProperties.put("Event Action", fmProps.get("EventAction"));
            eventProperties.put("Sensor Number", fmProps.get("SensorNumber"));
            if (null != fmProps.get("SensorName")) {
                eventProperties.put("Sensor Name", fmProps.get("SensorName"));
            }
            if (null != fmProps.get("SensorSuspect")) {
                eventProperties.put("Sensor Suspect", fmProps.get("SensorSuspect"));
            }
            if (null != fmProps.get("EventReadingTrigger")) {
                eventProperties.put("Event Reading Trigger", fmProps.get("EventReadingTrigger"));
            }
            if (null != fmProps.get("EventThresholdTrigger")) {
                eventProperties.put("Event Threshold Trigger", fmProps.get("EventThresholdTrigger"));
            }
            
            if (null != fmProps.get("EventUnits")) {
            	eventProperties.put("Event Units", fmProps.get("EventUnits"));
            }
        }
        
		if (!eventProperties.isEmpty()) {
			fmProperties.put("Event Information", eventProperties);
		}

		return fmProperties;
	}

	@Override
	protected IErrorCodeIF getErrorCode() {
		return null;
	}

	@Override
	protected Map<String, String> createDescriptionParameters() {
		// Stays empty only if an exception is thrown before any case assigns it; the catch below
		// keeps whatever value was last assigned.
		String message = "";

		try {
			FmRecordClass fmRecordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
			
			// Reads the group that createFMProperties puts into fmProperties; this is null when
			// that group is absent.
			Map<String, String> eventProperties = fmProperties.get("Event Information");
			
			switch (fmRecordClass) {
				
			case FM_EREPORT_IO_IPMI_THRESHOLD: {
				
				message = "An IPMI Threshold event was generated. Please check the event details.";
				
				if (null != eventProperties) {
				
					String eventAction = eventProperties.get("Event Action");
					String eventSuspect = eventProperties.get("Sensor Suspect");

					String eventSeverity = null;
					String sensorName = null;
					String eventSensorUnit = eventProperties.get("Event Units");

					// Maps the unit to a component phrase by a case-insensitive match on four
					// units; any other non-empty unit leaves sensorName null.
					if(eventSensorUnit.length() > 0){
						if(eventSensorUnit.equalsIgnoreCase("degrees C")){
							sensorName = "One of the System components";
						}else if(eventSensorUnit.equalsIgnoreCase("Volts")){
							sensorName = "One of the CPU components";
						}else if(eventSensorUnit.equalsIgnoreCase("Amps")){
							sensorName = "One of the System Sensors";
						}else if(eventSensorUnit.equalsIgnoreCase("RPM")){
							sensorName = "One of the Fans";
						}
					}
						
					
					// The first match wins and contains is case-sensitive. For example, a suspect
					// of "Upper Non-critical going high" gives "Non-Critical event", and text
					// matching none of the three gives "IPMI event".
					if(eventSuspect.contains("Non-recoverable")){
						eventSeverity = "Non-Recoverable event";
					}else if(eventSuspect.contains("Non-critical")){
						eventSeverity = "Non-Critical event";
					}else if(eventSuspect.contains("Critical")){
						eventSeverity = "Critical event";
					}else{
						eventSeverity = "IPMI event";
					}
					
					// An empty unit, or one other than the four known ones, keeps the generic
					// threshold message.
					if (sensorName == null) {
						message = "An IPMI Threshold event was generated. Please check the event details.";
						break;
					}
					
					// Example: unit "RPM", the suspect above and action "Asserted" give "One of
					// the Fans has raised an Non-Critical event. Please check the event details.";
					// an action other than Asserted or Deasserted uses the neutral third form.
					if(eventAction.equalsIgnoreCase("Asserted")){
						message = sensorName + " has raised an " + eventSeverity + ". Please check the event details.";
					} else if (eventAction.equalsIgnoreCase("Deasserted")) {
						message = sensorName + " has recovered from an " + eventSeverity + ". Please check the event details.";
					} else {
						message = "A " + eventSeverity + " was raised related to " + sensorName + ". Please check the event details.";
					}
				} else {
					message = "An IPMI Threshold event was generated. Please check the event details.";
				}
				
				break;
			}	
			case FM_EREPORT_IO_IPMI_POWER_SUPPLY: {
				
				// This default stays unless the action is Asserted or Deasserted, in any case, and
				// the suspect text is non-empty; in that case the suspect is appended to an error
				// or recovery sentence.
				message = "An IPMI event was raised related to array's Power Supply. Please check the event details.";
				
				if (null != eventProperties) {
					
					String eventAction = eventProperties.get("Event Action");
					String eventSuspect = eventProperties.get("Sensor Suspect");
					
					if(eventAction.equalsIgnoreCase("Asserted")){
						if(eventSuspect.length() > 0){
							message = "System's Power supply has received an error: " + eventSuspect;
						}
					}else if(eventAction.equalsIgnoreCase("Deasserted")){
						if(eventSuspect.length() > 0){
							message = "System's Power supply has recovered from error: " + eventSuspect;
						}
					}
				}
				
				break;
			}
			
			case FM_EREPORT_IO_IPMI_MEMORY: {
				
				// Same pattern as the power-supply case, worded for system memory.
				message = "A Memory error was detected. Please check the event details.";
				
				if (null != eventProperties) {
					
					String eventAction = eventProperties.get("Event Action");
					String eventSuspect = eventProperties.get("Sensor Suspect");
					
					if(eventAction.equalsIgnoreCase("Asserted")){
						if(eventSuspect.length() > 0){
							message = "System memory has received an error: " + eventSuspect;
						}
					}else if(eventAction.equalsIgnoreCase("Deasserted")){
						if(eventSuspect.length() > 0){
							message = "System memory has recovered from error: " + eventSuspect;
						}
					}
				}
				
				break;
			}
			
			case FM_EREPORT_IO_IPMI_CRITICAL_INTERRUPT:{
				
				message = "An IPMI Critical Interrupt was received. Please check the event details.";
				
				if (null != eventProperties) {
					
					String eventAction = eventProperties.get("Event Action");
					String eventSuspect = eventProperties.get("Sensor Suspect");
					
					if(eventAction.equalsIgnoreCase("Asserted")){
						if(eventSuspect.length() > 0){
							// When asserted, a suspect containing "degraded" is shown as is. When
							// deasserted, it gets a fixed bus-recovery sentence. Other suspects
							// are wrapped in generic alert or recovery text.
							if(eventSuspect.contains("degraded")){
								message = "IPMI Critical Interrupt Alert: " + eventSuspect; 
							}else {
								message = "IPMI Critical Interrupt Alert: System has recieved a " + eventSuspect;
							}
							
						}
					}else if(eventAction.equalsIgnoreCase("Deasserted")){
						if(eventSuspect.length() > 0){
							if(eventSuspect.contains("degraded")){
								message = "System Bus has recovered from degraded performance operating state.";
							}else {
								message = "System has recovered from " + eventSuspect;
							}
							
						}
					}
				}
				
				break;
			
			}
			
			default:
				// Any record class without its own case gets this message, including classes
				// outside the four IPMI ones.
				message = "An unknown IPMI event was raised. Please check the event details.";
			}
				
		} catch (Exception e) {
		}

		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		// Both parameters are always returned: the message, possibly empty, and arrayOSName as
		// given.
		eventDescriptionParameters.put("<message>", message);
		eventDescriptionParameters.put("<array_os_name>", arrayOSName);
		return eventDescriptionParameters;
	}
	
	@Override
	public IEventTypeIF createEventType() {
		// Stays null only if an exception is thrown before a case assigns it.
		IEventTypeIF eventTypeIF = null;

		try {
			FmRecordClass fmRecordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
			
			switch (fmRecordClass) {
				
				case FM_EREPORT_IO_IPMI_THRESHOLD:
				{
					Map<String, String> eventProperties = fmProperties.get("Event Information");
					
					if (null != eventProperties) {
						
							String eventSensorUnit = eventProperties.get("Event Units");
							
							// Uses the same four-unit mapping as the threshold message. A missing,
							// empty or unrecognised unit falls back to IPMI_THRESHOLD, as does a
							// missing Event Information group. Example: "volts" matches ignoring
							// case and gives IPMI_VOLTAGE.
							if(eventSensorUnit != null && eventSensorUnit.length() > 0){
								if(eventSensorUnit.equalsIgnoreCase("degrees C")){
									eventTypeIF = IPMIEventTypeIF.IPMI_TEMPERATURE;
								}else if(eventSensorUnit.equalsIgnoreCase("Volts")){
									eventTypeIF = IPMIEventTypeIF.IPMI_VOLTAGE;
								}else if(eventSensorUnit.equalsIgnoreCase("Amps")){
									eventTypeIF = IPMIEventTypeIF.IPMI_CURRENT;
								}else if(eventSensorUnit.equalsIgnoreCase("RPM")){
									eventTypeIF = IPMIEventTypeIF.IPMI_FAN;
								}else{
									eventTypeIF = IPMIEventTypeIF.IPMI_THRESHOLD;
								}
							} else {
								eventTypeIF = IPMIEventTypeIF.IPMI_THRESHOLD;
							}
						} else {
							eventTypeIF = IPMIEventTypeIF.IPMI_THRESHOLD;
						}
						
						break;
				}
			
				case FM_EREPORT_IO_IPMI_POWER_SUPPLY: {
					eventTypeIF = IPMIEventTypeIF.IPMI_POWER_SUPPLY;
					break;
				}
				
				case FM_EREPORT_IO_IPMI_MEMORY: {
					eventTypeIF = IPMIEventTypeIF.IPMI_MEMORY;
					break;
				}
				
				case FM_EREPORT_IO_IPMI_CRITICAL_INTERRUPT: {
					eventTypeIF = IPMIEventTypeIF.IPMI_CRITICAL_INTERRUPT;
					break;
				}
				
				default:
					// Every other record class maps to IPMI_OTHER.
					eventTypeIF = IPMIEventTypeIF.IPMI_OTHER;
			}
		} catch (Exception e) {
		}

		return eventTypeIF;
	}

	@Override
	public IEventSpecificDataIF createEventSpecificData() {
		// Wraps the whole fmProperties map, so every property group, Event Information included,
		// travels with the event.
		return new FMEventData(fmProperties);
	}

	@Override
	public Class<? extends IEventIF> createEventClass() {
		return IPMIEventIF.class;
	}

	@Override
	public String createRecommendedAction() {
		return "";
	}

	@Override
	protected String getTargetEntity() {
		Map<String, String> eventProperties = fmProperties.get("Event Information");
		
		String eventAction = eventProperties.get("Event Action");
		String sensorNumber = eventProperties.get("Sensor Number");
		String sensorName = eventProperties.get("Sensor Name");
		
		// Identifies the sensor by name, number and action; for example, "FAN1", "12" and
		// "Asserted" give "FAN1-12-Asserted". When StringUtil.isWhite reports the number as white,
		// the record's ENA is used instead, as a decimal string. A missing sensor name appears as
		// "null" in the joined string.
		if (StringUtil.isWhite(sensorNumber)) {
			return Long.toString(fmLogRecord.getRecordEna());
		}else{
			return sensorName + "-" + sensorNumber + "-" + eventAction;
		}
		
	}
}
