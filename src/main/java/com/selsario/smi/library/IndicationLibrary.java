/*
 * Keeps process-wide static state: two provider registries keyed by class name and a counter for
 * each SMIEventType. The fire methods iterate the registries as they stand at the time of the
 * call, so a provider receives nothing fired before it registers. ConcurrentHashMap lets
 * registration overlap with that iteration. A failure in one provider is logged and the remaining
 * providers still run. enableTrace is set false in the static initializer, and nothing in this
 * class sets it otherwise.
 */
package com.selsario.smi.library;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.SMISActionHandlerDto;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.IndicationType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.cim.CIMObjectPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry points for SMI indications. Instance indications go to the providers registered for them
 * whose indication filters select the changed class, and service events to the registered internal
 * event providers; service events are also counted per type. With tracing off, alert indications
 * do nothing.
 */
public class IndicationLibrary {
	/**
	 * Controls the info logging in all three fire methods.
	 */
	private static boolean enableTrace = false;
	private static Logger logger = null;
	
	public enum TypeOfIndication {
		UNKNOWN,
		ALERT_INDICATION,
		INSTANCE_INDICATION,
		SMI_SERVICE_EVENT
	}
	
	// The instance Indication that can happen
	public enum InstanceIndicationClass {
		UNKNOWN,
		CIM_AuthorizedSubject, 
		CIM_ComputerSystem,
		CIM_DiskDrive,
		CIM_ProtocolControllerForUnit, 
		CIM_SAPAvailableForElement, 
		CIM_SCSIProtocolController, 
		CIM_SCSIProtocolEndpoint, 
		CIM_StorageExtent, 
		CIM_StorageHardwareID, 
		CIM_StoragePool, 
		CIM_StorageSynchronized, 
		CIM_StorageVolume		
	};

	public enum AlertIndicationClass {
		UNKNOWN
	};
	
	public enum SMIEventType {
		EVENT_UNKNOWN_MINIMUM,
		EVENT_POOL_RECONFIGURE,
		EVENT_DISK_RECONFIGURE,
		EVENT_HOSTGROUP_RECONFIGURE,
		EVENT_ISCSI_INITIATOR_RECONFIGURE,
		EVENT_FC_INITIATOR_RECONFIGURE,
		EVENT_ISCSI_TARGET_RECONFIGURE,
		EVENT_FC_TARGET_RECONFIGURE,
		EVENT_POOL_RESOURCE_RECONFIGURE,
		EVENT_SHARE_RECONFIGURE,
		EVENT_VOLUME_RECONFIGURE,
		EVENT_VOLUME_VIEW_RECONFIGURE,
		EVENT_PROJECT_RECONFIGURE,
		EVENT_LDAP_RECONFIGURE,
		EVENT_NETWORK_RECONFIGURE,
		EVENT_RESILIENCY_RECONFIGURE,
		EVENT_UNKNOWN_MAXIMUM
	};
	
	/**
	 * A plain HashMap, so fireSmiServiceInternalEvent synchronizes on it for each update. The
	 * static block seeds every constant, including both sentinels, with 0.
	 */
	private static final Map<SMIEventType, Long> EventModificationCountMap =
			new HashMap<SMIEventType, Long> ();
	
	static {
		// EnumSet.range includes both ends, so all 17 constants get an entry.
		EnumSet<SMIEventType> events = EnumSet.range(SMIEventType.EVENT_UNKNOWN_MINIMUM, SMIEventType.EVENT_UNKNOWN_MAXIMUM);
		for ( SMIEventType eventType : events ) {
			EventModificationCountMap.put ( eventType, new Long (0));
		}
		
		logger = LoggerFactory.getLogger(IndicationLibrary.class);
		
		enableTrace = false;			
	}
	
	/**
	 * Providers that deliver instance indications, by the class they serve.
	 */
	private static final Map<String, GenericBaseProvider> instanceIndicationProviders =
			new ConcurrentHashMap<String, GenericBaseProvider>();

	/**
	 * Providers that handle the SMI service's internal events, by the class they serve.
	 */
	private static final Map<String, GenericBaseProvider> internalEventProviders =
			new ConcurrentHashMap<String, GenericBaseProvider>();

	/**
	 * A second registration under the same class name replaces the first provider.
	 */
	public static void addInstanceIndicationProvider(String className, GenericBaseProvider provider) {
		instanceIndicationProviders.put(className, provider);
	}

	public static void addInternalEventProvider(String className, GenericBaseProvider provider) {
		internalEventProviders.put(className, provider);
	}

	public static void fireInstanceIndicationEvent( 
			InstanceIndicationClass indicationClass, // which property changed  
			SMIConst.SmiSvcIndicationType indicationType,	// Create / Delete ?
			IEventSpecificDataIF eventData			// The Changed data
			) {
			
		// Each provider whose indication filters name the changed class ("... ISA CIM_StoragePool")
		// builds and delivers the indication.
		for (Map.Entry<String, GenericBaseProvider> entry : instanceIndicationProviders.entrySet()) {
			// A failing provider is logged here and the loop moves on to the next one.
			try {
				for (String query : entry.getValue().getSupportedIndicationQueries()) {
					// This is a plain substring test for " ISA " followed by the enum name. The
					// break fires at most one indication per provider, even when several of its
					// queries match.
					if (query.contains(" ISA " + indicationClass.name())) {
						// The type is mapped by enum name, so an SmiSvcIndicationType name missing
						// from IndicationType makes valueOf throw, and the catch below logs it.
						entry.getValue().fireIndication(new CIMObjectPath(entry.getKey()),
								IndicationType.valueOf(indicationType.name()), eventData);
						break;
					}
				}
			} catch (Throwable th) {
				logger.error("Unexpected error firing instance indication", th);
			}
		}
		if ( enableTrace ) {
			try {
				String dataClass = "noClassSet";
				if ( null != eventData ) {
					dataClass = eventData.getClass ().getName ();
				}
				logger.info( "SMI Instance Indication event class:{} type:{} dataClass:{}", 
						indicationClass, indicationType, dataClass);
			} catch (Throwable th) {
				logger.error("Unexpected error handling instance indication", th);
			}
		}
	}

	/**
	 * With tracing off this does nothing. With tracing on, a null map makes toString throw, and
	 * the catch logs that error.
	 */
	public static void fireAlertIndicationEvent (
			Map<String, String> alertIndicationData,		// These are the Key Value pair that is the Alert Indication 
			IEventSpecificDataIF eventData				// The Changed data
			) {
			
		if ( enableTrace ) {
			try {
				String dataClass = "noClassSet";
				if ( null != eventData ) {
					dataClass = eventData.getClass ().getName ();
				}
				logger.info( "SMI Alert Indication event dataClass:{} map:{}", dataClass, alertIndicationData.toString () );

			} catch (Throwable th) {
				logger.error("Unexpected error handling alert indication", th);
			}
		}
	}

	
	/**
	 * The order is: count the event, hand it to every internal provider, then trace. The outer
	 * catch silently drops any exception from the handler DTO itself, such as a null
	 * smisActionHandler.
	 */
	public static void fireSmiServiceInternalEvent( 
			InstanceIndicationClass indicationClass, 		// which model changed  
			SMIConst.SmiSvcIndicationType indicationType,			// Create / Delete ?
			SMISActionHandlerDto smisActionHandler			// The SMIS Internal Event
			) {
		
		try {
			IEventSpecificDataIF eventData = smisActionHandler.getEventData();
			String dataClass = "noDataClassSet";
			if ( null != eventData ) {
				dataClass = eventData.getClass ().getName ();
			}
			SMIEventType eventType = smisActionHandler.getEventType ();
			Long eventCount = null;
			
			if ( null != eventType ) {
				// The read, increment and write must happen as one step on a map that is not
				// thread-safe.
				synchronized ( EventModificationCountMap ) {
					eventCount = EventModificationCountMap.getOrDefault ( eventType, new Long (0));
					// The count is at least Long.MAX_VALUE only when it equals it. It then resets
					// to 0 and the increment below makes it 1, so it never overflows to a negative
					// value.
					if ( eventCount >= Long.MAX_VALUE) {
						eventCount = new Long (0);
					}
					eventCount++;
					EventModificationCountMap.put ( eventType, eventCount);
				}
			}
			// Every internal provider gets every event, whatever indicationClass is.
			for ( GenericBaseProvider provider : internalEventProviders.values() ) {
				try {
					provider.handleProviderInternalEvent ( smisActionHandler );
				} catch (Throwable th) {
					logger.error("Unexpected error handling service event", th);
				}
			}
			if ( enableTrace ) {
				try {
					logger.info( "SMI Service event indclass:{} indType:{} evtType:{} evtCount:{} dataClass:{}", 
							indicationClass, indicationType, eventType, eventCount, dataClass);
				} catch (Throwable th) {
					logger.error("Unexpected error service event", th);
				}
			}
		} catch ( Exception ex ) {
			// Ignore failing to save it
		}
	}
	
	/**
	 * Returns the live map, not a copy, and its updates happen under synchronization on the map
	 * itself.
	 */
	public static Map<SMIEventType, Long> listEventCounts () {
		if ( null == EventModificationCountMap ) {
			return new HashMap<SMIEventType, Long> ();
		}
		return EventModificationCountMap;
	}
}
