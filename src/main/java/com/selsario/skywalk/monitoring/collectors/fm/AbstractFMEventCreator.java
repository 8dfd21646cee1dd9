/*
 * Base for turning one FmLogRecord into a notification event. The record and an EventCreatorIF are
 * fixed at construction. initialize then runs the subclass hooks to build the event type, general
 * data, specific data and event class, and asks the EventCreatorIF for the event. General data
 * takes its job id from a random UUID, its target from the record's ENA, its collector name from
 * FMCollector.ID and its timestamp from the record time. getFMEvent returns null until initialize
 * has run.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFMEventCreator implements IFMEventCreator {

    protected FmLogRecord fmLogRecord;
    protected Map<String, Map<String, String>> fmProperties;
    private EventCreatorIF eventCreatorIF;
    private IEventIF eventIF;

    protected static Logger logger = LoggerFactory.getLogger ( AbstractFMEventCreator.class );

    protected AbstractFMEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF) {
        this.fmLogRecord = fmLogRecord;
        this.eventCreatorIF = eventCreatorIF;
    }

    /**
     * fmProperties is filled first so the hooks called after it can read it; the event is stored
     * only after all four parts exist.
     */
    public void initialize() {
        fmProperties = createFMProperties();
        IEventTypeIF eventType = createEventType();
        EventGeneralData eventGeneralData = createEventGeneralData();
        IEventSpecificDataIF eventSpecificData = createEventSpecificData();
        Class<? extends IEventIF> eventClass = createEventClass();
        eventIF = eventCreatorIF.createNewEvent(eventClass, eventType, eventGeneralData, eventSpecificData);
    }

    /**
     * Default is an empty insertion-ordered map; subclasses override it to supply per-record
     * properties.
     */
    protected Map<String, Map<String, String>> createFMProperties() {
        return new LinkedHashMap<>();
    }

    protected abstract IEventTypeIF createEventType();

    protected abstract IEventSpecificDataIF createEventSpecificData();

    protected abstract Class<? extends IEventIF> createEventClass();

    protected abstract IErrorCodeIF getErrorCode();
    
    protected abstract Map<String, String> createDescriptionParameters ();

    protected abstract String createRecommendedAction();

    protected EventGeneralData createEventGeneralData() {
        String uuid = createJobId();
        String collectorName = FMCollector.ID;
        String targetEntity = getTargetEntity();
        Map<String, String> descriptionParameters = createDescriptionParameters();
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, targetEntity, collectorName,
                descriptionParameters);
        eventGeneralData.setErrorCodeIF(getErrorCode());
        eventGeneralData.setRecommendedAction(createRecommendedAction());
        // The event time is the record's own time, not the time it was processed.
        eventGeneralData.setEventTimestampInMillis(fmLogRecord.getRecordTime().getTime());
        return eventGeneralData;
    }

    protected String createJobId() {
        return UUID.randomUUID().toString();
    }

    protected String getTargetEntity() {
        // The ENA is rendered as a decimal string, so 12345 becomes "12345".
        return Long.toString(fmLogRecord.getRecordEna());
    }
    
    protected String getExtraInfo(){
        return fmLogRecord.getRecordClass();
    }

    // override this method for custom filter
    public boolean shouldSkipEvent(FmLogRecord fmLogRecord) {
        // The default keeps every record; a subclass returning true makes FMCollector skip the
        // record without sending anything.
        return false;
    }

    public IEventIF getFMEvent() {
        return eventIF;
    }
}
