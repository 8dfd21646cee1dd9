/*
 * Turns a fault-management memory record into an FM memory-failure event. createFMProperties
 * copies three hardware-component name and id pairs from the record into a "Memory Details" group,
 * and the event data wraps the whole property map. The error code is derived from the record
 * class, with an unknown-memory fallback. No description parameters or recommended action are
 * supplied.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.fm.FMEventIF;
import com.selsario.skywalk.notificationSystem.events.fm.FMEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmNVLField;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FMMemoryEventCreator extends AbstractFMEventCreator {

    /**
     * @param fmLogRecord
     * @param eventCreatorIF
     */
    protected FMMemoryEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF) {
        super(fmLogRecord, eventCreatorIF);
    }

    @Override
    public IEventTypeIF createEventType() {
        // Fixed type: every record handled here is reported as a memory failure, whatever its
        // record class.
        return FMEventTypeIF.MEMORY_FAILURE;
    }

    @Override
    public IEventSpecificDataIF createEventSpecificData() {
        return new FMEventData(fmProperties);
    }

    @Override
    protected Map<String, Map<String, String>> createFMProperties() {
        Map<String, Map<String, String>> fmProperties = super.createFMProperties();

        Map<String, String> properties = fmLogRecord.getProperties();

        // The three HC name/id pairs are read in order from 1 to 3 and stored as Device, Device
        // Part and Memory. A missing field yields a null value in the group.
        String deviceName = properties.get(FmNVLField.HC_NAME_1.toString());
        String deviceId = properties.get(FmNVLField.HC_ID_1.toString());
        String subPartName = properties.get(FmNVLField.HC_NAME_2.toString());
        String subPartId = properties.get(FmNVLField.HC_ID_2.toString());
        String memoryName = properties.get(FmNVLField.HC_NAME_3.toString());
        String memoryPartId = properties.get(FmNVLField.HC_ID_3.toString());

        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("Device", deviceName);
        eventProperties.put("Device Id", deviceId);
        eventProperties.put("Device Part", subPartName);
        eventProperties.put("Device Part Id", subPartId);
        eventProperties.put("Memory", memoryName);
        eventProperties.put("Memory Id", memoryPartId);
        fmProperties.put("Memory Details", eventProperties);

        return fmProperties;
    }

    @Override
    protected IErrorCodeIF getErrorCode() {
        FmRecordClass fmRecordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());

        // Record classes with no FMErrorCode mapping fall back to UNKNOWN_MEMORY_ERROR, so the
        // returned code is not null.
        FMErrorCode fmErrorCode = FMErrorCode.fromFmRecordClass(fmRecordClass);
        if (fmErrorCode == null) {
            fmErrorCode = FMErrorCode.UNKNOWN_MEMORY_ERROR;
        }
        return fmErrorCode;
    }

    @Override
    protected Map<String, String> createDescriptionParameters() {
        // Empty and immutable, so callers cannot add parameters to it.
        return Collections.emptyMap();
    }

    @Override
    public Class<? extends IEventIF> createEventClass() {
        return FMEventIF.class;
    }

    @Override
    public String createRecommendedAction() {
        return "";
    }

}
