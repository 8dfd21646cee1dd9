/*
 * Builds notification events from high-availability take-over and take-back fault-management
 * records. shouldSkipEvent lets only those two record classes through, and createEventType maps
 * them to the completed resource-group event types, falling back to HA_UNKNOWN for anything else.
 * Description placeholders are filled with the local and peer host names from the injected
 * ClusterService. Event data wraps the inherited FM properties unchanged, and no error code is
 * attached.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class FMHAEventCreator.
 */
public class FMHAEventCreator extends AbstractFMEventCreator {

    /**
     * Source of the host names used in descriptions; set once in the constructor.
     */
    private ClusterService clusterService;

    
    /**
     * Instantiates a new FM HA event creator.
     *
     * @param fmLogRecord
     *            the fm log record
     * @param eventCreatorIF
     *            the event creator IF
     * @param clusterService
     *            the cluster service
     */
    protected FMHAEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF, ClusterService clusterService) {
        super(fmLogRecord, eventCreatorIF);
        this.clusterService = clusterService;
    }
    
    /* (non-Javadoc)
     * @see com.selsario.skywalk.monitoring.collectors.fm.AbstractFMEventCreator#createFMProperties()
     */
    @Override
    protected Map<String, Map<String, String>> createFMProperties() {
     
        // Adds no HA-specific groups to the superclass properties.
        return super.createFMProperties();
    }

    /* (non-Javadoc)
     * @see com.selsario.skywalk.monitoring.collectors.fm.AbstractFMEventCreator#createEventType()
     */
    @Override
    protected IEventTypeIF createEventType() {
        FmRecordClass recordClass = FmRecordClass.fromClassName(this.fmLogRecord.getRecordClass());

        // Only the two ZEBI HA classes map to specific types; every other class breaks out to
        // HA_UNKNOWN below.
        switch (recordClass) {
            case FM_EREPORT_ZEBI_HA_TAKE_OVER:
                return HAEventTypeIF.HA_RESOURCE_GROUP_TAKE_OVER_COMPLETED;

            case FM_EREPORT_ZEBI_HA_TAKE_BACK:
                return HAEventTypeIF.HA_RESOURCE_GROUP_TAKE_BACK_COMPLETED;

            default:
                break;
        }

        return HAEventTypeIF.HA_UNKNOWN;
    }
    
    @Override
    protected IEventSpecificDataIF createEventSpecificData() {
        return new FMEventData(this.fmProperties);
    }

    /* (non-Javadoc)
     * @see com.selsario.skywalk.monitoring.collectors.fm.AbstractFMEventCreator#createEventClass()
     */
    @Override
    protected Class<? extends IEventIF> createEventClass() {
        return HAEventIF.class;
    }

    @Override
    protected IErrorCodeIF getErrorCode() {
        // HA events carry no error code.
        return null;
    }

    /* (non-Javadoc)
     * @see com.selsario.skywalk.monitoring.collectors.fm.AbstractFMEventCreator#createDescriptionParameters()
     */
    @Override
    protected Map<String, String> createDescriptionParameters() {
        // Both names are fetched from the cluster service each time descriptions are built. They
        // are put even if null, since HashMap accepts null values.
        String localHostName = this.clusterService.getLocalHostName();
        String peerHostName = this.clusterService.getPeerHostName();

        Map<String, String> eventDescriptionParameters = new HashMap<>();

        eventDescriptionParameters.put("<node_name>", localHostName);
        eventDescriptionParameters.put("<peer_node_name>", peerHostName);

        return eventDescriptionParameters;

    }
    
    @Override
    public String createRecommendedAction() {
        // Empty string rather than null for HA events.
        return "";
    }
    
    @Override
    public boolean shouldSkipEvent(FmLogRecord fmLogRecord) {
       // Judges the record passed in, not the stored fmLogRecord field.
       FmRecordClass recordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());

        // False means keep. Only take-over and take-back are kept, matching the classes
        // createEventType names; every other class is skipped.
        switch (recordClass) {
            case FM_EREPORT_ZEBI_HA_TAKE_OVER:
               return false;
               
            case FM_EREPORT_ZEBI_HA_TAKE_BACK:
               return false;
               
           default:
               return true;
        }
    }

}
