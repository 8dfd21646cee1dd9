/*
 * Turns one FC fault-management log record into the parts of a notification event. initialize
 * copies the port alias, port WWN and mapped-LUN properties from the record into fields, and the
 * description, FM-property and target-entity overrides read those fields, so initialize must run
 * before them. The fields are set before super.initialize() is called, so any overridden method
 * the superclass calls from it already sees them. Event type is chosen from the raw record class
 * name, and the error code from the parsed record class.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCFMEventIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCFMEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class FMFCEventCreator.
 */
public class FMFCEventCreator extends AbstractFMEventCreator {

    /** The port WWN. */
    private String portWWN;

    /** The port alias. */
    private String portAlias;

    /** The lun mapped. */
    private String lunMapped;

    /**
     * Instantiates a new FM FC event creator.
     *
     * @param fmLogRecord
     *            the fm log record
     * @param eventCreatorIF
     *            the event creator IF
     */
    protected FMFCEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF) {
        super(fmLogRecord, eventCreatorIF);
    }

    /* (non-Javadoc)
     * @see com.selsario.skywalk.monitoring.collectors.fm.AbstractFMEventCreator#initialize()
     */
    @Override
    public void initialize() {
        Map<String, String> fmProps = fmLogRecord.getProperties();
        // A missing key leaves its field null, and every later method treats null as absent.
        this.portAlias = fmProps.get("port-alias");
        this.portWWN = fmProps.get("port-wwn");
        this.lunMapped = fmProps.get("lun-mapped");

        // Called last so the three fields are already filled when the superclass initialization
        // runs.
        super.initialize();
    }

    @Override
    protected Map<String, String> createDescriptionParameters() {
        // Keys keep their angle brackets as description placeholders. Alias and WWN always get a
        // value, falling back to "unknown", while the LUN key is added only when the record had
        // lun-mapped.
        Map<String, String> eventProperties = new HashMap<>();
        if (null != this.portAlias) {
            eventProperties.put("<port-alias>", this.portAlias);
        }
        else {
            eventProperties.put("<port-alias>", "unknown");
        }

        if (null != this.portWWN) {
            eventProperties.put("<port-wwn>", this.portWWN);
        }
        else {
            eventProperties.put("<port-wwn>", "unknown");
        }

        if (null != this.lunMapped) {
            eventProperties.put("<lun-mapped>", this.lunMapped);
        }

        return eventProperties;
    }

    @Override
    protected Map<String, Map<String, String>> createFMProperties() {
        // Starts from the superclass groups and adds or replaces the "Event Information" group.
        // Only non-null port values go in, so the group can be empty when the record had none of
        // the three properties.
        Map<String, Map<String, String>> fmProperties = super.createFMProperties();

        Map<String, String> eventProperties = new HashMap<>();
        fmProperties.put("Event Information", eventProperties);
        if (null != this.portAlias) {
            eventProperties.put("Port Alias", this.portAlias);
        }

        if (null != this.portWWN) {
            eventProperties.put("Port WWN", this.portWWN);
        }

        if (null != this.lunMapped) {
            eventProperties.put("LUN Mapped", this.lunMapped);
        }

        fmProperties.put("Event Information", eventProperties);

        return fmProperties;
    }

    @Override
    protected IErrorCodeIF getErrorCode() {
        // Parses the class name to the enum and looks up the FC error. Any class other than port
        // offline gives null.
        FmRecordClass recordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
        return FMFCError.fromFmRecordClass(recordClass);
    }

    /* (non-Javadoc)
     * @see com.selsario.skywalk.monitoring.collectors.fm.AbstractFMEventCreator#createEventType()
     */
    @Override
    public IEventTypeIF createEventType() {
        // Compares the raw class name with each known error name in turn. A name matching none of
        // the three gives FC_UNKNOWN.
        String recordClass = fmLogRecord.getRecordClass();

        if ( recordClass.equals(FmRecordClass.FM_EREPORT_FC_PORT_OFFLINE.getErrorName()) ) {
            return FCFMEventTypeIF.FC_PORT_OFFLINE;
        }
        if ( recordClass.equals(FmRecordClass.FM_EREPORT_FC_PORT_ONLINE.getErrorName()) ) {
            return FCFMEventTypeIF.FC_PORT_ONLINE;
        }
        if ( recordClass.equals(FmRecordClass.FM_EREPORT_FC_PORT_ID_ACK_FAILURE.getErrorName()) ) {
            return FCFMEventTypeIF.FC_PORT_ID_ACK_FAILURE;
        }
        return FCFMEventTypeIF.FC_UNKNOWN;
    }

    @Override
    protected String getTargetEntity() {
        // The WWN from initialize, which is null when the record lacked port-wwn.
        return this.portWWN;
    }

    @Override
    public IEventSpecificDataIF createEventSpecificData() {
        // Wraps the inherited fmProperties field, not a fresh createFMProperties() result.
        return new FMEventData(this.fmProperties);
    }

    @Override
    public Class<? extends IEventIF> createEventClass() {
        return FCFMEventIF.class;
    }

    @Override
    public String createRecommendedAction() {
        // Empty string rather than null for FC events.
        return "";
    }

}
