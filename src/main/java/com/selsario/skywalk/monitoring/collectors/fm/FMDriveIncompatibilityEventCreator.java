/*
 * Builds events for drive compatibility records. The record class selects the incorrect-drive or
 * incorrect-format event type, with the unknown disk type for anything else. The description
 * parameters copy the drive characteristic and system requirement fields from the record. There is
 * no error code, an empty recommended action, and disk data with both fields null. The event type
 * is computed once in the constructor and cached.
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
import com.selsario.solaris.lib.fm.FmNVLField;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.Map;

public class FMDriveIncompatibilityEventCreator extends AbstractFMEventCreator {
    private IEventTypeIF eventType = null;
    
    protected FMDriveIncompatibilityEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF, String arrayOSName) {
        super(fmLogRecord, eventCreatorIF);
        // Computed at construction, and getEventType always returns a non-null value.
        eventType = getEventType();
    }

    @Override
    public IEventTypeIF createEventType() {
        if (null == eventType) {
            eventType = getEventType();
        }

        return eventType;
    }

    /**
     * A record class unknown to FmRecordClass makes the switch throw. The exception is caught
     * and the unknown disk event type is returned.
     */
    private IEventTypeIF getEventType() {
        IEventTypeIF eventTypeIF = null;
        try {
            FmRecordClass fmRecordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
            switch (fmRecordClass) {
                case FM_EREPORT_IO_DISK_COMPATIBILITY_FIPS:
                    eventTypeIF = DiskEventTypeIF.INCORRECT_DRIVE_INSERTED;
                    break;
                case FM_EREPORT_IO_DISK_COMPATIBILITY_FORMAT:
                    eventTypeIF = DiskEventTypeIF.INCORRECT_FORMAT_INSERTED;
                    break;
                default:
                    eventTypeIF = DiskEventTypeIF.UNKNOWN_DISK_EVENT;
            }

        } catch (Exception e) {
            eventTypeIF = DiskEventTypeIF.UNKNOWN_DISK_EVENT;
        }
        return eventTypeIF;
    }

    @Override
    protected IEventSpecificDataIF createEventSpecificData() {
        // Disk event data with both arguments null, because this record does not identify a disk.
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
        // Either value is stored as null when the record lacks that field.
        Map<String, String> descriptionParameters = new HashMap<String, String>();
        Map<String, String> fmProps = fmLogRecord.getProperties();
        descriptionParameters.put("<drive_characteristic>", fmProps.get(FmNVLField.DRIVE_CHARACTERISTIC.toString()));
        descriptionParameters.put("<system_requires>", fmProps.get(FmNVLField.SYSTEM_REQUIRES.toString()));
        return descriptionParameters;
    }

    @Override
    public String createRecommendedAction() {
        // No recommendation is given for these events.
        return "";
    }

}
