/*
 * Exposes role-checked remote operations that read, update and delete three kinds of notification
 * configuration: global profiles, per-event-code exceptions and per-code-and-target thresholds. It
 * also answers the event pipeline's runtime questions about whether each listener is notified and
 * how often. Writes are split by kind and handed to the matching configuration bean. Every change
 * operation except the path-based threshold deletion then emits a configuration-changed event
 * naming the logged-in user and the action. Reads merge stored configuration with the event-code
 * catalogue in codesMap, which is filled once after context start-up and backs every description
 * lookup. At runtime a per-code exception is chosen over the active profile only when that profile
 * is named "Custom", apart from two session codes in getNotificationOccurrencePropertyMap.
 */
package com.selsario.skywalk.notificationSystem.events.common.config;

import com.selsario.skywalk.common.DataSetIF;
import com.selsario.skywalk.common.dao.EventProcessedDetailsRecordsDao;
import com.selsario.skywalk.common.dao.NotificationDeletionPolicyDao;
import com.selsario.skywalk.common.dao.NotificationExternalSystemFilterDao;
import com.selsario.skywalk.common.dto.NotificationConfigurationDto;
import com.selsario.skywalk.common.dto.NotificationExceptionsConfigurationDto;
import com.selsario.skywalk.common.dto.NotificationExternalSystemFilterDto;
import com.selsario.skywalk.common.dto.NotificationGlobalConfigurationDto;
import com.selsario.skywalk.common.dto.NotificationThresholdConfigurationDto;
import com.selsario.skywalk.common.dto.SpaceUsageThresholdInputDto;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.monitoring.AlertSchedule;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.EventsDescriptionGenerator;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrenceProperty;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationThresholdKey;
import com.selsario.skywalk.notificationSystem.events.common.PoolResourceEventDBHelper;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.UserAccountEventData;
import com.selsario.skywalk.notificationSystem.filters.ThresholdHandlingStrategy;
import com.selsario.skywalk.notificationSystem.filters.ThresholdHandlingStrategyHelper;
import com.selsario.skywalk.notificationSystem.listeners.common.INotificationListener;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.security.service.AuthenticationService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * This service handles CRUD operations on all types of configurations which could be set for notifications<br>
 */
@Service("notificationConfigurationService")
@RemotingDestination
public class NotificationConfigurationService extends BaseService
{
    /**
     * Used by resetAllConfigurations to list the pools and to obtain each pool's processed-record
     * DAO.
     */
    @Autowired
    private PoolResourceService poolResourceService;

	/**
	 * Used only by syncTable, and only when haSupported() returns true, to push a changed table to
	 * the peer.
	 */
	@Autowired
	private CCRService ccrService;

	/**
	 * Holds the profiles. Its active profile drives every runtime decision and supplies the
	 * defaults for event codes that have no exception.
	 */
	@Autowired
	private NotificationGlobalConfiguration notificationGlobalConfiguration;
	/**
	 * Stores per-event-code exceptions. Its map keys are the event codes used throughout the read
	 * methods.
	 */
	@Autowired
	private NotificationExceptionsConfiguration notificationExceptionsConfiguration;
	/**
	 * Stores thresholds keyed by event code and event target. It serves batch upserts, key-based
	 * deletes and path-based deletes.
	 */
	@Autowired
	private NotificationThresholdConfiguration notificationThresholdConfiguration;
	/**
	 * Reads and writes the deletion policy record used by the schedule getter and setter.
	 */
	@Autowired
	private NotificationDeletionPolicyDao notificationDeletionPolicyDao;
	/**
	 * Supplies the two participant sets behind getEventsWithFrequency. It also builds the per-code
	 * strategy that getConfiguredThreshold queries.
	 */
	@Autowired
	private ThresholdHandlingStrategyHelper thresholdHandlingStrategyHelper;
	/**
	 * Builds the space-usage options returned by getThresholdSpaceUsageInput.
	 */
	@Autowired
	private NotificationThresholdConfigurationUIContentCreator notificationThresholdConfigurationUIContentCreator;
	/**
	 * Supplies the user name written into audit events, and grants and removes the system role
	 * around getEventsData.
	 */
	@Autowired
	private AuthenticationService authenticationService;
	/**
	 * Creates and dispatches the configuration-changed events built in both sendNotification
	 * variants.
	 */
	@Autowired
	private EventCreatorIF eventCreatorIF;
	/**
	 * Per-event-code SNMP and SMIS flags, read only by getEventsData.
	 */
	@Autowired
	private NotificationExternalSystemFilterDao notificationExternalSystemFilterDao;
    /**
     * Used only by isAllFlash.
     */
    @Autowired
    private PoolService poolService;

    /**
     * Event-code catalogue keyed by code. It is empty until initializeCodesMap runs, so any
     * earlier lookup returns null. getEventCodes hands out this same instance, so a caller that
     * changes the returned map changes the shared catalogue.
     */
    private LinkedHashMap<String, SystemEventLogIF> codesMap = new LinkedHashMap<>();

    /**
     * This method is invoked during initialization of spring context, after all beans
     * are initialized.
     * The purpose of this method is to initialize the codes map.
     */
    @PostInitialize
    public void initializeCodesMap() {
        // The field is reassigned rather than filled, so a reference obtained before this call
        // still points at the old empty map.
        codesMap = EventsDescriptionGenerator.collectEventCodes();
    }

    /**
     * Resets all configuration for notifications, restores default Global configuration and clears
     * processed event records
     */
    @RemotingInclude
    @Secured("method#*#update")
    public void resetAllConfigurations(){
		// A failure here is caught, and only a fixed message is logged without the exception. The
		// audit event and the clearing of processed records still run afterwards.
		try {
			notificationGlobalConfiguration.restoreDefaults();
		} catch (Exception e) {
			logger.error("Error in resetting Global configuration.");
		}
		// An empty array makes sendNotification drop the "with following values" part, so the
		// reset event carries only user, action and type.
		NotificationConfigurationDto[] emptyNcdArray = new NotificationConfigurationDto[0];
        sendNotification("Default Profile", "Reset", emptyNcdArray);

        // The shared store and every pool's store are cleared inside one try block. If one pool
        // fails, the loop stops, the pools after it keep their records, and only a fixed error
        // message is logged.
        try {
            EventProcessedDetailsRecordsDao eventProcessedDetailsRecordsDao;
            //Clear processed records.
            eventProcessedDetailsRecordsDao = PoolResourceEventDBHelper.getEventProcessedDetailsDaoInstance(poolResourceService, null);
            eventProcessedDetailsRecordsDao.delete();
            List<PoolResource> poolResourceList = poolResourceService.getPoolResourceList();
            //Now delete all processed records for the respective pools
            for (PoolResource poolResource : poolResourceList) {
                // Each pool's name selects that pool's own processed-records DAO, whose delete
                // call empties it.
                String poolName = poolResource.getPoolName();
                eventProcessedDetailsRecordsDao = PoolResourceEventDBHelper.getEventProcessedDetailsDaoInstance(poolResourceService, poolName);
                eventProcessedDetailsRecordsDao.delete();
            }
        }catch(Exception e){
            logger.error("Error in clearing processed records");
        }
    }

    /**
     * Returns map of _Event Id_ to _Is_ ThresholdBased Map of Events which maps to whether it is time based/space based
     *
     * @return Events map with whether it is threshold based
     */
    @RemotingInclude
    @Secured("auth#")
    public Map<String, Boolean> getEventsWithFrequency() {
        // The map keeps insertion order: time-difference codes come first as false, then
        // space-usage codes as true. A code found in both sets keeps its first position but ends
        // as true, because the later put replaces the value. For example, time {A,B} and space
        // {B,C} give {A=false, B=true, C=true}.
        LinkedHashMap<String,Boolean> eventCodeMap=new LinkedHashMap<>();
        LinkedHashSet<String> timeDifferenceParticipants = thresholdHandlingStrategyHelper.getTimeDifferenceParticipants();
        for (String eventCode : timeDifferenceParticipants) {
            eventCodeMap.put(eventCode, false);
        }
        LinkedHashSet<String> spaceUsageParticipants = thresholdHandlingStrategyHelper.getSpaceUsageParticipants();
        for (String eventCode : spaceUsageParticipants) {
            eventCodeMap.put(eventCode, true);
        }
        return eventCodeMap;
    }

    /**
     * Returns a Map of Event Codes to SystemEventLog (access to getDescription(),getLogMesage(),getExtrainfo(),getPriority(),getOriginator())
     *
     * @return Map of Event Code to SystemEventLog
     */
    @RemotingInclude
    @Secured("auth#")
    public LinkedHashMap<String, SystemEventLogIF> getEventCodes(){
        // Returns the shared catalogue itself, not a copy; the read methods below rely on it being
        // fully populated.
        return codesMap;
    }

    /**
     * Updates the Notification Configuration
     *
     * @param notificationConfigurationList It can be of any type, Global/Exception/Threshold. Method takes care of internal management of this List
     */
    @RemotingInclude
    @Secured({"method#*#update","method#*#create"})
    public void updateNotificationConfiguration(NotificationConfigurationDto[] notificationConfigurationList) {
        // Each input item goes into at most one of these three lists.
        List<NotificationConfigurationDto> globalConfigurationParticipants=new ArrayList<>();
        List<NotificationConfigurationDto> exceptionsParticipants=new ArrayList<>();
        List<NotificationConfigurationDto> thresholdParticipants=new ArrayList<>();
        for (NotificationConfigurationDto notificationConfigurationDto : notificationConfigurationList) {
            String profileName = notificationConfigurationDto.getProfileName();
            // The checks run in a fixed order. An item with a non-null target and a non-null
            // threshold is a threshold entry, whatever its profile name. A null profile name makes
            // it an exception. "Custom" or "Default" makes it global. Any other profile name is
            // dropped without notice. For example, profile "Custom" with target "p1" and threshold
            // "80" is treated as a threshold.
            if (notificationConfigurationDto.getEventTarget() != null && notificationConfigurationDto.getThreshold() != null) {
                thresholdParticipants.add(notificationConfigurationDto);
            } else if (profileName == null) {
                exceptionsParticipants.add(notificationConfigurationDto);
            } else if (profileName.equals("Custom") || profileName.equals("Default")) {
                globalConfigurationParticipants.add(notificationConfigurationDto);
            }
        }
        // The groups are applied in the order global, exceptions, thresholds, each followed by its
        // own event. Each event lists the whole input array, not just its group, so a mixed
        // request yields up to three events that each show every item. An exception thrown by an
        // earlier update skips the later groups and their events.
        if (!globalConfigurationParticipants.isEmpty()){
            updateGlobalConfiguration(globalConfigurationParticipants);
            sendNotification("Global profile", "Added/Updated",notificationConfigurationList);
        }
        if (!exceptionsParticipants.isEmpty()){
            updateExceptionsConfiguration(exceptionsParticipants);
            sendNotification("Custom", "Added/Updated", notificationConfigurationList);
        }
        if (!thresholdParticipants.isEmpty()){
            updateThresholdConfiguration(thresholdParticipants);
            sendNotification("Threshold", "Added/Updated", notificationConfigurationList);
        }
    }

    /**
     * Converts each item to a threshold DTO and sends the whole batch in a single upsert call.
     */
    private void updateThresholdConfiguration(List<NotificationConfigurationDto> thresholdParticipants) {
        List<NotificationThresholdConfigurationDto> thresholdConfigurationList=new ArrayList<>();
        for (NotificationConfigurationDto thresholdParticipant : thresholdParticipants) {
            thresholdConfigurationList.add(new NotificationThresholdConfigurationDto(thresholdParticipant));
        }
        notificationThresholdConfiguration.upsertThresholdConfiguration(thresholdConfigurationList);
    }

    /**
     * Converts each item to an exceptions DTO and sends the batch in a single upsert call, keyed
     * by event code on the storage side.
     */
    private void updateExceptionsConfiguration(List<NotificationConfigurationDto> exceptionParticipants) {
        List<NotificationExceptionsConfigurationDto> exceptionCandidates=new ArrayList<>();
        for (NotificationConfigurationDto exceptionsParticipant : exceptionParticipants) {
            exceptionCandidates.add(new NotificationExceptionsConfigurationDto(exceptionsParticipant));
        }
        notificationExceptionsConfiguration.upsertNotificationExceptionsConfiguration(exceptionCandidates);
    }

    /**
     * Converts each item to a global DTO and sends the batch in one call. Unlike the other two
     * groups, this goes through an update method rather than an upsert.
     */
    private void updateGlobalConfiguration(List<NotificationConfigurationDto> globalConfigurationParticipants) {
        List<NotificationGlobalConfigurationDto> notificationGlobalConfigurationList=new ArrayList<>();
        for (NotificationConfigurationDto globalConfigurationParticipant : globalConfigurationParticipants) {
            notificationGlobalConfigurationList.add(new NotificationGlobalConfigurationDto(globalConfigurationParticipant));

        }
        notificationGlobalConfiguration.updateNotificationGlobalConfiguration( notificationGlobalConfigurationList);
    }

    /**
     * Returns map of _Participant Name_ to _Pair<NotificationConfigurationDto/NotificationThresholdConfigurationDto>_.<br>
     * If the type requested is *All*, and all threshold configuration is requested,
     * then left part of pair would contain configuration of the type *basic*, and right part would
     * contain configuration of the type *Threshold*.<br>
     * Right part can be null
     *
     * @param configurationType either threshold or all
     * @return map
     */
	@RemotingInclude	
	@Secured("auth#")
    public Map<String, List<Pair<NotificationConfigurationDto,NotificationConfigurationDto>>> getThresholdConfigurations(String configurationType){
        // Delegates entirely; the meaning of configurationType and the shape of each Pair are
        // decided by the threshold configuration bean.
        return notificationThresholdConfiguration.getThresholdConfigurations(configurationType);
    }

    /**
     * Spaceusage InputDto containing the space types and threshold values, and time inputs
     *
     * @param isMetaSpace whether the options are requested for meta space
     * @return SpaceUsageThresholdInputDto
     */
    @RemotingInclude
    @Secured("auth#")
    public SpaceUsageThresholdInputDto getThresholdSpaceUsageInput(boolean isMetaSpace) {
        // Delegates; the flag selects between the meta-space options and the regular options.
        return notificationThresholdConfigurationUIContentCreator.createSpaceUsageUIOptions(isMetaSpace);
    }

    /**
     * Returns profile configuration for all the profiles.<br>
     *
     * @return map
     */
    @RemotingInclude
    @Secured({"auth#"})
    public Map<String,NotificationConfigurationDto> getProfileConfigurations() {
        // Builds a map from profile name to DTO. Only the "Custom" entry carries the number of
        // stored exceptions; every other profile gets null for it. For example, with three stored
        // exceptions the "Custom" entry is built with 3.
        Map<String,NotificationConfigurationDto> notificationProfileConfigurationMap=new HashMap<>();

        // Counted once before the loop, because the same value is needed only for the "Custom"
        // entry.
        int exceptionCount=notificationExceptionsConfiguration.getAllNotificationExceptionsConfiguration().size();
        Map<String,NotificationGlobalConfigurationDto> allNotificationGlobalConfiguration = notificationGlobalConfiguration.getAllNotificationGlobalConfiguration();
        for (String profileName : allNotificationGlobalConfiguration.keySet()) {
            NotificationConfigurationDto notificationConfigurationDto;
            NotificationGlobalConfigurationDto notificationGlobalConfigurationDto = allNotificationGlobalConfiguration.get(profileName);
            if (profileName.equals("Custom")) {
                notificationConfigurationDto = new NotificationConfigurationDto(notificationGlobalConfigurationDto, exceptionCount);
            } else {
                notificationConfigurationDto = new NotificationConfigurationDto(notificationGlobalConfigurationDto, null);
            }
            notificationProfileConfigurationMap.put(profileName,notificationConfigurationDto);
        }
        return notificationProfileConfigurationMap;
    }

    /**
     * Returns configuration exception for the selected event code  <br>
     *
     * @param eventCode event code
     * @return configuration exception
     */
	@RemotingInclude
	@Secured("auth#")
    public NotificationConfigurationDto getConfigurationException(String eventCode){
        // Returns null when no exception is stored for the code. The occurrence and status methods
        // read that null as "use the active profile".
        NotificationExceptionsConfigurationDto notificationExceptionsConfigurationDto = notificationExceptionsConfiguration.getNotificationExceptionConfiguration(eventCode);
        if (notificationExceptionsConfigurationDto==null) return null;
        // The stored exception is enriched in place with catalogue text. The code must be present
        // in codesMap, because eventLogIF is dereferenced below without a check.
        LinkedHashMap<String, SystemEventLogIF> eventCodes = getEventCodes();
        SystemEventLogIF eventLogIF = eventCodes.get(eventCode);
        Map<String, String> eventOriginatorMap = EventOriginatorIF.getEventOriginatorMap();
        notificationExceptionsConfigurationDto.setEventDescription(eventLogIF.getDescription());
        notificationExceptionsConfigurationDto.setEventDetails(eventLogIF.getLogMessage());
        notificationExceptionsConfigurationDto.setEventPriority(eventLogIF.getPriority());
        notificationExceptionsConfigurationDto.setEventCategory(eventLogIF.getExtraInfo());
        // The event class is looked up by the first three characters of the code; for a code
        // beginning "XYZ" the key is "XYZ". A code shorter than three characters makes substring
        // throw.
        notificationExceptionsConfigurationDto.setEventClass(eventOriginatorMap.get(eventCode.substring(0,3)));
        return new NotificationConfigurationDto(notificationExceptionsConfigurationDto);
    }

    /**
     * Returns configuration exceptions <br>
     *
     * @return configuration exceptions
     */
	@RemotingInclude
	@Secured("auth#")
	public List<NotificationConfigurationDto> getConfigurationExceptions(){
        // Builds one DTO per stored exception. The list follows the key iteration order of the
        // returned map, and each stored DTO is enriched in place, as in getConfigurationException.
        List<NotificationConfigurationDto> notificationExceptions = new ArrayList<>();
        Map<String,NotificationExceptionsConfigurationDto> allNotificationExceptionsConfiguration = notificationExceptionsConfiguration.getAllNotificationExceptionsConfiguration();
        LinkedHashMap<String, SystemEventLogIF> eventCodes = getEventCodes();
        Map<String, String> eventOriginatorMap = EventOriginatorIF.getEventOriginatorMap();
        for (String eventCode : allNotificationExceptionsConfiguration.keySet()) {
            SystemEventLogIF eventLogIF = eventCodes.get(eventCode);
            NotificationExceptionsConfigurationDto notificationExceptionsConfigurationDto = allNotificationExceptionsConfiguration.get(eventCode);
            // Same three-character prefix lookup as in getConfigurationException. Each code must
            // also exist in codesMap, because eventLogIF is used without a null check.
            notificationExceptionsConfigurationDto.setEventClass(eventOriginatorMap.get(eventCode.substring(0,3)));
            notificationExceptionsConfigurationDto.setEventDescription(eventLogIF.getDescription());
            notificationExceptionsConfigurationDto.setEventDetails(eventLogIF.getLogMessage());
            notificationExceptionsConfigurationDto.setEventPriority(eventLogIF.getPriority());
            notificationExceptionsConfigurationDto.setEventCategory(eventLogIF.getExtraInfo());
            NotificationConfigurationDto notificationConfigurationDto = new NotificationConfigurationDto(notificationExceptionsConfigurationDto);
            notificationExceptions.add(notificationConfigurationDto);
        }
        return notificationExceptions;
    }

    /**
     * Sort Notification Configuration Details based on event codes
     */
    private void sortNotificationConfigurationDto (List<NotificationConfigurationDto> notificationList){
        // Sorts by the first two characters, then by the text from index 8 to the end, comparing
        // strings. Characters 2 to 7 play no part in the order, and a code shorter than eight
        // characters makes substring throw. For "AB_EVT_0042", the keys are "AB" and then "042".
        notificationList.sort(Comparator.comparing((NotificationConfigurationDto dto) -> dto.getEventCode().substring(0, 2))
                .thenComparing(dto -> dto.getEventCode().substring(8)));
    }

    /**
     * Returns all notifications grouped by event type ex(Exceptions,General)
     * The map contains all event codes , description of event codes
     *
     * @return list of all event codes
     */
    @RemotingInclude
    @Secured("auth#")
    public Map<String, List<NotificationConfigurationDto>> getAllNotificationsDetailsMap () {
        // Both lists are put into the map before they are filled. The map holds these same list
        // objects, so it sees the entries added and the sorting done afterwards.
        Map<String, List<NotificationConfigurationDto>> allCodesMap = new HashMap<>();
        List<NotificationConfigurationDto> exceptions = new ArrayList<>();
        List<NotificationConfigurationDto> nonExceptions = new ArrayList<>();
        allCodesMap.put("Exceptions", exceptions);
        allCodesMap.put("General", nonExceptions);
        // Stored exceptions go into the first list and profile-derived defaults into the second;
        // see fillEventConfigurations.
        fillEventConfigurations(exceptions, nonExceptions);

        // Each group is sorted on its own, so exceptions never mix with general entries in the
        // result.
        sortNotificationConfigurationDto(exceptions);
        sortNotificationConfigurationDto(nonExceptions);

        return allCodesMap;
    }

    /**
     * Returns all notifications <br>
     * The list contains all event codes , description of event codes,priority <br>
     * and  config info
     *
     * @return list of all event codes
     */
	@RemotingInclude
	@Secured("auth#")
	public List<NotificationConfigurationDto> getAllNotificationsDetails(){
        // The same list is passed for both parameters. Exceptions and defaults therefore come out
        // together in catalogue order, unsorted, unlike getAllNotificationsDetailsMap.
        List<NotificationConfigurationDto> allCodes = new ArrayList<>();
        fillEventConfigurations(allCodes, allCodes);
        return allCodes;
	}

    /**
     * Walks the catalogue in insertion order. A code with a stored exception is enriched and added
     * to exceptions. Any other code gets a new DTO built from the active global profile and is
     * added to nonExceptions. The profile is fetched once per call and then shared by all codes.
     */
    private void fillEventConfigurations(List<NotificationConfigurationDto> exceptions, List<NotificationConfigurationDto> nonExceptions) {
        LinkedHashMap<String, SystemEventLogIF> eventCodes = getEventCodes();
        Map<String, NotificationExceptionsConfigurationDto> allNotificationExceptionsConfiguration = notificationExceptionsConfiguration.getAllNotificationExceptionsConfiguration();
        NotificationGlobalConfigurationDto activeNotificationGlobalConfiguration = notificationGlobalConfiguration.getActiveNotificationGlobalConfiguration();
        Map<String, String> eventOriginatorMap = EventOriginatorIF.getEventOriginatorMap();
        for (String eventCode : eventCodes.keySet()) {
            SystemEventLogIF eventLogIF = eventCodes.get(eventCode);
            // Stored exceptions are used as stored. Only their descriptive fields and event code
            // are overwritten from the catalogue; their send flags and policies are kept.
            if (allNotificationExceptionsConfiguration.containsKey(eventCode)){
                NotificationExceptionsConfigurationDto notificationExceptionsConfigurationDto = allNotificationExceptionsConfiguration.get(eventCode);
                notificationExceptionsConfigurationDto.setEventCode(eventCode);
                notificationExceptionsConfigurationDto.setEventDescription(eventLogIF.getDescription());
                notificationExceptionsConfigurationDto.setEventDetails(eventLogIF.getLogMessage());
                notificationExceptionsConfigurationDto.setEventPriority(eventLogIF.getPriority());
                notificationExceptionsConfigurationDto.setEventCategory(eventLogIF.getExtraInfo());
                notificationExceptionsConfigurationDto.setEventClass(eventOriginatorMap.get(eventCode.substring(0,3)));
                NotificationConfigurationDto notificationConfigurationDto = new NotificationConfigurationDto(notificationExceptionsConfigurationDto);
                exceptions.add(notificationConfigurationDto);
            }else {
                NotificationExceptionsConfigurationDto notificationExceptionsConfigurationDto = new NotificationExceptionsConfigurationDto();
                // A code whose catalogue priority resolves to null is logged and skipped, so it
                // appears in neither list.
                EventPriorityIF eventPriority = EventPriorityIF.fromName(eventLogIF.getPriority());
                if (eventPriority == null) {
                    logger.error("Event priority is empty or invalid, can't process the notification configuration for event: " + eventCode);
                    continue;
                }
                // Email is on only when the profile enables email and the event's priority is
                // equal to or higher than the profile's email priority. If either is false,
                // sendEmail is false. emailEnabled is a Boolean that gets unboxed here, so the
                // profile must supply a value.
                EventPriorityIF emailSendPriority = EventPriorityIF.fromName(activeNotificationGlobalConfiguration.getEmailSendPriority());
                Boolean emailEnabled = activeNotificationGlobalConfiguration.getEmailEnabled();
                notificationExceptionsConfigurationDto.setSendEmail(emailEnabled && eventPriority.equalOrHigh(emailSendPriority));
                // Call-home follows the same rule as email, using the profile's call-home switch
                // and call-home priority.
                EventPriorityIF callHomePriority = EventPriorityIF.fromName(activeNotificationGlobalConfiguration.getCallHomePriority());
                Boolean callHomeEnabled = activeNotificationGlobalConfiguration.getCallHomeEnabled();
                notificationExceptionsConfigurationDto.setSendCallHome(callHomeEnabled && eventPriority.equalOrHigh(callHomePriority));
                // Acknowledgement is required exactly when the catalogue entry reports the event
                // as not viewed.
                notificationExceptionsConfigurationDto.setNeedAcknowledgement(!eventLogIF.isEventViewed());

                // Occurrence policies and constraints are copied unchanged from the active
                // profile, so every non-exception code shares them.
                notificationExceptionsConfigurationDto.setEmailOccurrencePolicy(activeNotificationGlobalConfiguration.getEmailOccurrencePolicy());
                notificationExceptionsConfigurationDto.setEmailOccurrenceConstraint(activeNotificationGlobalConfiguration.getEmailOccurrenceConstraint());
                notificationExceptionsConfigurationDto.setCallHomeOccurrencePolicy(activeNotificationGlobalConfiguration.getCallHomeOccurrencePolicy());
                notificationExceptionsConfigurationDto.setCallHomeOccurrenceConstraint(activeNotificationGlobalConfiguration.getCallHomeOccurrenceConstraint());
                notificationExceptionsConfigurationDto.setEventCode(eventCode);
                notificationExceptionsConfigurationDto.setEventDescription(eventLogIF.getDescription());
                notificationExceptionsConfigurationDto.setEventDetails(eventLogIF.getLogMessage());
                notificationExceptionsConfigurationDto.setEventPriority(eventLogIF.getPriority());
                notificationExceptionsConfigurationDto.setEventCategory(eventLogIF.getExtraInfo());
                notificationExceptionsConfigurationDto.setEventClass(eventOriginatorMap.get(eventCode.substring(0,3)));
                NotificationConfigurationDto notificationConfigurationDto = new NotificationConfigurationDto(notificationExceptionsConfigurationDto);
                nonExceptions.add(notificationConfigurationDto);
            }
        }
    }

    /**
     * Delete all configuration exceptions from db
     */
    @RemotingInclude
    @Secured({"method#*#update","method#*#delete"})
    public void deleteAllExceptionsConfigurations() {
        // Removes every stored exception, then emits an event with no values section because the
        // array is empty.
        notificationExceptionsConfiguration.deleteAllExceptionsConfigurations();
        NotificationConfigurationDto[] emptyNcdArray=new NotificationConfigurationDto[0];
        sendNotification("Custom", "Deleted All", emptyNcdArray);
    }

    /**
     * Delete configuration exceptions for the given event codes
     */
	@RemotingInclude	
	@Secured({"method#*#update","method#*#delete"})
    public void deleteExceptionsConfigurations(List<String> eventCodeList) {
        // The audit message lists the deleted codes using the list's toString form.
        notificationExceptionsConfiguration.deleteNotificationExceptionsConfiguration(eventCodeList);
        sendNotification("Custom", "Deleted", eventCodeList.toString());
    }

    /**
     * Delete configuration exception for the given event code
     */
	@RemotingInclude	
	@Secured({"method#*#update","method#*#delete"})
    public void deleteExceptionsConfigurations(String eventCode) {
        // Single-code variant; its audit message names only that one code.
        notificationExceptionsConfiguration.deleteNotificationExceptionsConfiguration(eventCode,true);
        sendNotification("Custom", "Deleted", eventCode);
    }

    /**
     * Delete threshold configurations
     *
     * @param thresholdConfigList list of threshold configuration to be deleted
     */
	@RemotingInclude
	@Secured({"method#*#update","method#*#delete"})
	public void deleteThresholdConfigurations(NotificationConfigurationDto[] thresholdConfigList){
        // A key is built from each item's event code and event target only; all other fields of
        // the item are ignored.
        List<NotificationThresholdKey> deletionCandidates=new ArrayList<>();
        for (NotificationConfigurationDto notificationConfigurationDto : thresholdConfigList) {
            deletionCandidates.add(new NotificationThresholdKey(notificationConfigurationDto.getEventCode(), notificationConfigurationDto.getEventTarget()));
        }
        notificationThresholdConfiguration.deleteThresholdConfiguration(deletionCandidates);
        // The event lists the full DTOs as received, not just the keys that were deleted.
        sendNotification("Threshold", "Deleted", thresholdConfigList);
    }

    /**
     * Updates scheduling for notification deletion policy task
     */
	@RemotingInclude
	@Secured({"method#*#update"})
	public void setNotificationsDeletionSchedule(NotificationDeletionPolicyDto notificationDeletionPolicyDto) {
		// The schedule code must map to an AlertSchedule, and the constraint must be non-null and
		// not negative. Zero is accepted and -1 is rejected. Nothing is written until this check
		// and the priority check both pass.
		AlertSchedule alertSchedule = AlertSchedule.fromCode(notificationDeletionPolicyDto.getAlertScheduleValue());
		Integer alertScheduleValue = notificationDeletionPolicyDto.getAlertScheduleConstraint();
        if (alertSchedule==null || alertScheduleValue == null || alertScheduleValue < 0) {
            String errorMessage="Notification delete schedule is invalid, can't set notification deletion schedule";
            logger.error(errorMessage);
            throw new ZebiException(errorMessage);
        }
        // The notification priority must resolve to a known priority. If it does not, a
        // ZebiException is thrown and the stored policy is left unchanged.
        EventPriorityIF eventPriorityIF = EventPriorityIF.fromName(notificationDeletionPolicyDto.getNotificationPriority());
		if (eventPriorityIF==null) {
		    String errorMessage="Priority is empty, can't set notification deletion schedule";
			logger.error(errorMessage);
			throw new ZebiException(errorMessage);
		}

		// The order is write, then peer sync, then audit event. A sync failure is logged inside
		// syncTable and does not stop the event.
		notificationDeletionPolicyDao.update(notificationDeletionPolicyDto);
        syncTable("notification_deletion_policy");
		sendNotification("Notification deletion schedule", "Updated", notificationDeletionPolicyDto.toString());
    }

    /**
	 * Sync Notification Data with the peer
	 */
	private void syncTable(String tableName) {
		// Without HA support nothing happens. A sync error is logged together with the exception
		// and is not rethrown, so callers cannot detect it.
		if (haSupported()) {
			try {
				ccrService.sync(tableName);
				logger.info("Syncing of " + tableName + " success.");
			} catch (Exception e) {
				logger.error("Unable to sync " + tableName + " table. ", e);
			}
		}
	}

	/**
	 * Returns true for exactly two codes, the session-started and session-ended codes, compared
	 * without regard to case.
	 */
	private boolean applyExceptionRule(String eventCode) {
        if (eventCode.equalsIgnoreCase(EventsDescriptionGenerator.getCode(IntelliFlashEventTypeIF.INTELLISHELL_SESSION_STARTED)) ||
                eventCode.equalsIgnoreCase(EventsDescriptionGenerator.getCode(IntelliFlashEventTypeIF.INTELLISHELL_SESSION_ENDED))) {
            return true;
        }
        return false;
    }

    /**
     * retrieve a notification schedule
     * @return the {@link NotificationDeletionPolicyDto} which contains the notification schedule.
     */
	@RemotingInclude
	@Secured({"auth#"})
	public NotificationDeletionPolicyDto getNotificationsDeletionSchedule(){
        // Returns the stored deletion policy record exactly as the DAO provides it.
        return notificationDeletionPolicyDao.getRecord();
    }
    
    /**
     * Returns map of _Notification Listener ID_ to _Notification Occurrence property_
     * <br>
     * Whenever an event is created, it uses profile and exceptions configuration to determine the notification occurrence property
     *
     * @param eventIF   event
     * @param listeners list of listeners
     * @return map of listerer ID  to notification occurrence property
     */
    public Map<ListenerID, NotificationOccurrenceProperty> getNotificationOccurrencePropertyMap(IEventIF eventIF, List<INotificationListener> listeners) {
        // An exception is applied directly when one exists and the active profile is "Custom".
        // Under any other profile the active profile applies, with one exception: if an exception
        // exists for one of the two session codes, that exception is used anyway. For example,
        // under profile "Default" a stored exception for the session-start code still decides the
        // policies.
        NotificationConfigurationDto exceptionConfiguration = getConfigurationException(eventIF.getCode());
        NotificationConfigurationDto activeProfileConfiguration = getActiveProfileConfigurationNew();
        if (exceptionConfiguration==null || !activeProfileConfiguration.getProfileName().equals("Custom")) {
            if(exceptionConfiguration != null && applyExceptionRule(eventIF.getCode())){
                return getListenerToNotificationOccurrencePropertyMap(listeners, exceptionConfiguration);
            }
            exceptionConfiguration=activeProfileConfiguration;
        }
        return getListenerToNotificationOccurrencePropertyMap(listeners, exceptionConfiguration);
    }

    /**
     * Email and call-home listeners each read their own policy and constraint from the given
     * configuration. Every other listener gets ALWAYS with a constraint of 0. Entries are keyed by
     * listener ID, so two listeners with the same ID leave only the last one.
     */
    private Map<ListenerID, NotificationOccurrenceProperty> getListenerToNotificationOccurrencePropertyMap(List<INotificationListener> listeners, NotificationConfigurationDto configurationException) {
        Map<ListenerID, NotificationOccurrenceProperty> listenerToNotificationOccurrencePropertyMap=new HashMap<>();
        for (INotificationListener listener : listeners) {
            NotificationOccurrencePolicy notificationOccurrencePolicy;
            Double notificationOccurrenceConstraint;
            if(listener.getListenerID().equals(ListenerID.EMAIL_EVENT_LISTENER_ID)){
                // The stored policy name is turned into a NotificationOccurrencePolicy; the
                // constraint is passed on exactly as stored.
                notificationOccurrencePolicy =NotificationOccurrencePolicy.getName(configurationException.getEmailOccurrencePolicy());
                notificationOccurrenceConstraint = configurationException.getEmailOccurrenceConstraint();
            }else if(listener.getListenerID().equals(ListenerID.CALL_HOME_EVENT_LISTENER_ID)){
                notificationOccurrencePolicy =NotificationOccurrencePolicy.getName(configurationException.getCallHomeOccurrencePolicy());
                notificationOccurrenceConstraint = configurationException.getCallHomeOccurrenceConstraint();
            }else {
                notificationOccurrencePolicy =NotificationOccurrencePolicy.ALWAYS;
                notificationOccurrenceConstraint = 0d;
            }
            listenerToNotificationOccurrencePropertyMap.put(listener.getListenerID(),new NotificationOccurrenceProperty(notificationOccurrencePolicy, notificationOccurrenceConstraint));
        }
        return listenerToNotificationOccurrencePropertyMap;
    }

    /**
     * Returns notification occurrence property
     * Whenever an event is created, it uses profile and exceptions configuration to determine the notification occurrence property
     *
     * @param eventIF event
     * @param listenerID type of listener
     * @return  notification occurrence property
     */
    public NotificationOccurrenceProperty getNotificationOccurrenceProperty(IEventIF eventIF, ListenerID listenerID){
        // Uses the same choice as getNotificationOccurrencePropertyMap but without the
        // session-code rule. Under a non-"Custom" profile the active profile is always used, even
        // if an exception exists.
        NotificationConfigurationDto configurationException = getConfigurationException(eventIF.getCode());
        NotificationConfigurationDto activeProfileConfiguration = getActiveProfileConfigurationNew();
        if (configurationException==null || !activeProfileConfiguration.getProfileName().equals("Custom")) {
            return getNotificationOccurrenceProperty(listenerID,activeProfileConfiguration);
        }
        return getNotificationOccurrenceProperty(listenerID, configurationException);
    }

    /**
     * Single-listener version of the per-listener rule in
     * getListenerToNotificationOccurrencePropertyMap: email and call-home read their own settings,
     * and anything else gets ALWAYS with 0.
     */
    private NotificationOccurrenceProperty getNotificationOccurrenceProperty(ListenerID listenerID, NotificationConfigurationDto configurationException) {
        NotificationOccurrencePolicy notificationOccurrencePolicy;
        Double notificationOccurrenceConstraint;
        if (listenerID.equals(ListenerID.EMAIL_EVENT_LISTENER_ID)) {
            notificationOccurrencePolicy = NotificationOccurrencePolicy.getName(configurationException.getEmailOccurrencePolicy());
            notificationOccurrenceConstraint = configurationException.getEmailOccurrenceConstraint();
        } else if (listenerID.equals(ListenerID.CALL_HOME_EVENT_LISTENER_ID)) {
            notificationOccurrencePolicy = NotificationOccurrencePolicy.getName(configurationException.getCallHomeOccurrencePolicy());
            notificationOccurrenceConstraint = configurationException.getCallHomeOccurrenceConstraint();
        } else {
            notificationOccurrencePolicy = NotificationOccurrencePolicy.ALWAYS;
            notificationOccurrenceConstraint = 0d;
        }
        return new NotificationOccurrenceProperty(notificationOccurrencePolicy, notificationOccurrenceConstraint);
    }
    
    /**
     * Returns map of _Notification Listener ID_ to Boolean,
     * which implies it is enabled
     * while creating an event whether the notification for that event should be enabled or not for particular listener
     *
     * @param eventIF  event
     * @param listeners list of listeners
     * @return notification enabled status map
     */
    public Map<ListenerID, Boolean> getNotificationStatusMap(IEventIF eventIF, List<INotificationListener> listeners) {
        // Picks the configuration with the same rule as getNotificationOccurrenceProperty: the
        // exception applies only under the "Custom" profile.
        NotificationConfigurationDto configurationException = getConfigurationException(eventIF.getCode());
        NotificationConfigurationDto activeProfileConfiguration = getActiveProfileConfigurationNew();
        if (configurationException==null || !activeProfileConfiguration.getProfileName().equals("Custom")) {
            return getListenerToEventEnabledMap(eventIF,listeners, activeProfileConfiguration);
        }
        return getListenerToEventEnabledMap(eventIF,listeners, configurationException);
    }

    /**
     * Returns one entry per listener whose ID appears in the switch below. A listener with any
     * other ID gets no entry, so a lookup for it returns null.
     */
    private Map<ListenerID, Boolean> getListenerToEventEnabledMap(IEventIF eventIF, List<INotificationListener> listeners, NotificationConfigurationDto configuration) {
        Map<ListenerID, Boolean> listenerToEventStatusMap=new HashMap<>();
        EventPriorityIF eventPriority = eventIF.getEventPriority();
        // The active profile is read again here. Its global email and call-home switches are
        // applied on top of the chosen configuration, so turning one off globally also silences it
        // for codes with an exception.
        NotificationGlobalConfigurationDto activeConfiguration = notificationGlobalConfiguration.getActiveNotificationGlobalConfiguration();
        for (INotificationListener listener : listeners) {
            switch (listener.getListenerID()){
                // These three listeners are always enabled, whatever the configuration says.
                case GUI_EVENT_LISTENER_ID:
                case SNMP_EVENT_LISTENER_ID:
                case SMIS_EVENT_LISTENER_ID:
                    listenerToEventStatusMap.put(listener.getListenerID(),true);
                    break;
                // Audit and DB logging follow flags carried by the event itself, not by any
                // configuration.
                case AUDITING_NOTIFICATION_LISTENER:
                    listenerToEventStatusMap.put(listener.getListenerID(),eventIF.isLogAudit());
                    break;
                case DB_EVENT_LISTENER_ID:
                    listenerToEventStatusMap.put(listener.getListenerID(),eventIF.isLogInDB());
                    break;
                case EMAIL_EVENT_LISTENER_ID:
                    // Email is sent when the chosen configuration enables it and the global email
                    // switch is on. If a send priority is set, the event's priority must also be
                    // equal to or higher than it. A null send priority skips the priority test.
                    String emailSendPriority=configuration.getEmailSendPriority();
                    boolean sendEmail;
                    if (emailSendPriority != null) {
                        sendEmail= configuration.getEnableEmail() && activeConfiguration.getEmailEnabled() && eventPriority.equalOrHigh(EventPriorityIF.fromName(emailSendPriority));
                    } else {
                        sendEmail= configuration.getEnableEmail() && activeConfiguration.getEmailEnabled();
                    }
                    listenerToEventStatusMap.put(listener.getListenerID(),sendEmail);
                    break;
                case CALL_HOME_EVENT_LISTENER_ID:
                    // Same rule as email, using the call-home switch and the call-home priority.
                    String callHomePriority=configuration.getCallHomePriority();
                    boolean sendCallHome;
                    if (callHomePriority != null) {
                        sendCallHome = configuration.getEnableCallHome() && activeConfiguration.getCallHomeEnabled() && eventPriority.equalOrHigh(EventPriorityIF.fromName(callHomePriority));
                    } else {
                        sendCallHome = configuration.getEnableCallHome() && activeConfiguration.getCallHomeEnabled();
                    }
                    listenerToEventStatusMap.put(listener.getListenerID(), sendCallHome);
                    break;
            }
        }
        return listenerToEventStatusMap;
    }


    /**
     * Returns threshold set for the specific code
     *
     * @param eventCode   event code for threshold
     * @param eventTarget event target
     * @return String - threshold for code
     * @see ThresholdHandlingStrategy#getThreshold(String,String)
     */
    public String getConfiguredThreshold(String eventCode, String eventTarget) {
        // The strategy is chosen by event code, and it performs the actual threshold lookup for
        // the code and target.
        ThresholdHandlingStrategy thresholdHandlingStrategy = thresholdHandlingStrategyHelper.createThresholdHandlingStrategy(eventCode);
        return thresholdHandlingStrategy.getThreshold(eventCode, eventTarget);
    }

    /**
     * Returns the notification configuration of the selected profile
     *
     * @return active Notification Profile Configuration Details
     */
    public NotificationGlobalConfigurationDto getActiveProfileConfiguration(){
        // Returns the global profile DTO exactly as the configuration bean provides it.
        return notificationGlobalConfiguration.getActiveNotificationGlobalConfiguration();
    }

    public NotificationConfigurationDto getActiveProfileConfigurationNew(){
        // Wraps the active profile in the combined DTO type, which the occurrence and status
        // methods compare by profile name.
        return new NotificationConfigurationDto(notificationGlobalConfiguration.getActiveNotificationGlobalConfiguration());
    }

    /**
     * Getting all like event code , (name,description,type) and other fields associated <br>
     * eventCode ---> {propertyName---->Property Value}
     *
     * @return Map of Event information
     */
    public Map<String, Map<String,String>> getEventsData(){
        // The system role is granted before any reads. The finally block removes it on every exit
        // path, including when an exception is thrown.
        authenticationService.grantSystemRole();
        try {
            Map<String, NotificationConfigurationDto> codeToConfigurationDetails = new HashMap<>();
            // Indexes the combined list by event code. Codes skipped in fillEventConfigurations
            // because of an invalid priority have no entry here.
            List<NotificationConfigurationDto> allNotificationsDetails = getAllNotificationsDetails();
            for (NotificationConfigurationDto allNotificationsDetail : allNotificationsDetails) {
                codeToConfigurationDetails.put(allNotificationsDetail.getEventCode(), allNotificationsDetail);
            }
            Map<String, NotificationExternalSystemFilterDto> notificationExternalSystemFilterDtoMap = notificationExternalSystemFilterDao.getRecordMap();
            // The map from collectCodeWithData is updated in place and then returned, so its own
            // entries are kept and the configuration fields are added to them.
            Map<String, Map<String, String>> eventCodeWithData = EventsDescriptionGenerator.collectCodeWithData();
            for (Map.Entry<String, Map<String, String>> eventCodeToEventDetailsEntry : eventCodeWithData.entrySet()) {
                String eventCode = eventCodeToEventDetailsEntry.getKey();
                Map<String, String> dataMap = eventCodeToEventDetailsEntry.getValue();
                // A code from collectCodeWithData with no entry from getAllNotificationsDetails
                // keeps its data map without the configuration entries.
                NotificationConfigurationDto notificationConfigurationDto = codeToConfigurationDetails.get(eventCode);
                if (notificationConfigurationDto == null) {
                    continue;
                }
                dataMap.put("Event Priority", notificationConfigurationDto.getEventPriority());
                // The boolean getters are called through toString, so each DTO must carry non-null
                // values for acknowledgement, email and call-home.
                dataMap.put("Acknowledgement Required", notificationConfigurationDto.getNeedAcknowledgement().toString());
                dataMap.put("Email Enabled", notificationConfigurationDto.getEnableEmail().toString());
                String emailOccurrencePolicy = notificationConfigurationDto.getEmailOccurrencePolicy();
                dataMap.put("Email Policy", emailOccurrencePolicy);
                // The constraint is shown only when the policy is not ALWAYS; for ALWAYS the value
                // is an empty string. The policy name must be non-null because equals is called on
                // it.
                dataMap.put("Email Policy Value", emailOccurrencePolicy.equals(NotificationOccurrencePolicy.ALWAYS.getName()) ? "" : notificationConfigurationDto.getEmailOccurrenceConstraint().toString());
                dataMap.put("Call Home Enabled", notificationConfigurationDto.getEnableCallHome().toString());
                String callHomeOccurrencePolicy = notificationConfigurationDto.getCallHomeOccurrencePolicy();
                dataMap.put("Call Home Policy", callHomeOccurrencePolicy);
                // Call-home is formatted with the same rule as email: an empty value for ALWAYS,
                // otherwise the constraint's string form.
                dataMap.put("Call Home Policy Value", callHomeOccurrencePolicy.equals(NotificationOccurrencePolicy.ALWAYS.getName()) ? "" : notificationConfigurationDto.getCallHomeOccurrenceConstraint().toString());
                // A code with no external-system filter record is reported as "false" for both
                // SNMP and SMIS.
                dataMap.put("SNMP Enabled", notificationExternalSystemFilterDtoMap.get(eventCode) == null ? Boolean.FALSE.toString() : notificationExternalSystemFilterDtoMap.get(eventCode).getSnmpEnabled().toString());
                dataMap.put("SMIS Enabled", notificationExternalSystemFilterDtoMap.get(eventCode) == null ? Boolean.FALSE.toString() : notificationExternalSystemFilterDtoMap.get(eventCode).getSmisEnabled().toString());
                dataMap.put("Event Class", notificationConfigurationDto.getEventClass());
                dataMap.put("Event Description", notificationConfigurationDto.getEventDescription());
                dataMap.put("Event Details", notificationConfigurationDto.getEventDetails());
            }
            return eventCodeWithData;
        }finally {
            authenticationService.removeSystemRole();
        }
    }

    /**
     * Constructs an event with event type {@link IntelliFlashEventTypeIF#NOTIFICATIONS_CONFIGURATION_CHANGED}<br>
     * target entity for which event is created is notification configuration action plus timestamp
     * in which action is notification configuration change i.e. Added, Edit, Delete and Reset<br>
     * target entity type is notification-configuration-service
     * <br>
     * A generalized message is provided which contains <br>
     * <ol>
     *  <li>user name</li>
     *  <li>Type : Global/Exception/Threshold</li>
     *  <li>Action: performed such as Added/Updated. Deleted All, Deleted, Reset</li>
     *  <li>ToString of object for which action was performed/li>
     *  <li>eg: "User: '<user name>' Added/Update 'Global' notification configuration with following values: toString of notification configuration dto"</li>
     * </ol>
     *
     *
     * @param configurationType  can be Global/Exception/Threshold. This is used to generate meaningful message
     * @param action can be expresed as Added/Updated. Deleted All, Deleted, Reset. This is used to generate meaningful message
     * @param notificationConfigurationDtoList  List of objects on which operation was performed
     */
    private void sendNotification(String configurationType,String action, NotificationConfigurationDto[] notificationConfigurationDtoList) {
		try {
			// The target entity is the action followed by the current milliseconds, for example
			// "Reset" at 12345 gives "Reset12345". This gives each event a distinct target.
			String userName = authenticationService.getLoggedInUserName();
			String targetEntity = action.concat(String.valueOf(System.currentTimeMillis()));

			HashMap<String, String> eventDescriptionParams = new HashMap<>();
			eventDescriptionParams.put("<user_name>", userName);
			UserAccountEventData userAccountEventData = new UserAccountEventData(null, userName, null, null);
			IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(userAccountEventData);
			IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.NOTIFICATIONS_CONFIGURATION_CHANGED;
			// Each event gets a freshly generated random UUID as its identifier.
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity,
					"notification-configuration-service", eventDescriptionParams);

			// Each DTO's toString goes on its own line, in the order of the array.
			StringBuilder stringBuilder = new StringBuilder();
			for (NotificationConfigurationDto notificationConfigurationDto : notificationConfigurationDtoList) {
				stringBuilder.append(notificationConfigurationDto.toString()).append(System.lineSeparator());
			}
			// For an empty array the values section is left out, and the message ends after
			// "notification configuration ".
			String message = "User: '" + userName + "' "+action+"' " + configurationType
					+ "' notification configuration "
					+ (notificationConfigurationDtoList.length == 0 ? ""
							: "with following values: " + System.lineSeparator() + stringBuilder.toString());
			intelliFlashEventDataIF.setMessage(message);
			eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData,
					intelliFlashEventDataIF);
		} catch (Exception e) {
			logger.error("Could not send configuration changed notification.");
		}
	}

	/**
	 *This method is used for sending notifications related to exception deletions and the notification deletion schedule
	 */
    private void sendNotification(String configurationType,String action, String dataMessage) {
        try {
            String userName = authenticationService.getLoggedInUserName();
            String targetEntity = action.concat(String.valueOf(System.currentTimeMillis()));
            HashMap<String, String> eventDescriptionParams = new HashMap<>();
            eventDescriptionParams.put("<user_name>", userName);
            UserAccountEventData userAccountEventData = new UserAccountEventData(null, userName, null, null);
            IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(userAccountEventData);
            IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.NOTIFICATIONS_CONFIGURATION_CHANGED;
            EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "notification-configuration-service", eventDescriptionParams);

            String message = "User: '" + userName + "' "+ action + "'" + configurationType
                    + "' notification configuration for " + dataMessage;
            intelliFlashEventDataIF.setMessage(message);
            eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
        } catch (Exception e) {
            logger.error("Could not send configuration changed notification.");
        }
    }

    /**
     * Check whether the file servers are allflash or not.
     * @return true if all pools are all flash
     */
    @RemotingInclude
    @Secured({"auth#"})
    public boolean isAllFlash() {
        // The result comes directly from the pool service's all-flash check; nothing else is
        // consulted.
        return poolService.areAllFlashPools();
    }

    /**
     * Method to delete threshold configurations for a particular path.
     */
    public void deleteThresholdConfigurations(DataSetIF dataSetIF,String poolName, String projectName, String subProjectName) {
        // The target depends on scope: no data set gives "pool%", PROJECT gives the exact
        // "pool/project" and then "pool/project/%", and SHARE or VOLUME give the exact
        // "pool/project/subProject". For pool "p1" and project "pr", PROJECT gives "p1/pr" and "p1/pr/%".
        String targetString = poolName;
        // With no data set, only the pool-prefixed target is deleted; the single delete happens
        // after the branches.
        if (dataSetIF == null) {
            targetString = targetString.concat("%");
        } else if (dataSetIF.equals(DataSetIF.PROJECT)) {
            targetString = targetString.concat("/").concat(projectName);
            // PROJECT is the only case that calls deleteRecord twice: once for the exact project
            // target here, and once for the child pattern further down.
            notificationThresholdConfiguration.deleteRecord(targetString, poolName);
            targetString = targetString.concat("/%");
        } else {
            if (dataSetIF.equals(DataSetIF.SHARE) || dataSetIF.equals(DataSetIF.VOLUME)) {
                targetString = targetString.concat("/").concat(projectName).concat("/").concat(subProjectName);
            } else {
                // Any other data set type returns without deleting anything.
                return;
            }
        }
        // The pool name is passed along with the target in every delete call in this method.
        notificationThresholdConfiguration.deleteRecord(targetString, poolName);
    }


}
