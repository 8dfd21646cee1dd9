/*
 * Builds SAS notification events for expanders, connectors and physical links from FM log records.
 * The event type is fixed in the constructor by a one-to-one mapping from the record class, and
 * the error code comes from FMSasError. Properties, description parameters and the target entity
 * all read the same NVL fields from the record's property map, keyed by FmNVLField.toString(). The
 * description and target narrow that field set by record class: expander records use the chassis
 * ID, connector records add the connector, and other records use every field.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.sas.SasEventIF;
import com.selsario.skywalk.notificationSystem.events.sas.SasEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmNVLField;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FMSasEventCreator extends AbstractFMEventCreator {

    /**
     * Null only when getEventType caught an exception; createEventType then tries again.
     */
    private IEventTypeIF eventType = null;

    protected FMSasEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF) {
        super(fmLogRecord, eventCreatorIF);
        this.eventType = getEventType();
    }

    @Override
    protected Map<String, Map<String, String>> createFMProperties() {

        Map<String, Map<String, String>> fmProperties = super.createFMProperties();

        Map<String, String> eventProperties = new HashMap<>();
        Map<String, String> fmProps = this.fmLogRecord.getProperties();

        if (fmProps != null) {
            // Collects all five fields regardless of record class, unlike the description and
            // target code, and skips any value that is blank.
            List<FmNVLField> propNames = new ArrayList<>(Arrays.asList(
                    FmNVLField.CHASSIS_ID,
                    FmNVLField.CONNECTOR,
                    FmNVLField.PHY_ADDRESS,
                    FmNVLField.PHY_ID,
                    FmNVLField.DESCRIPTION
            ));

            for (FmNVLField propName : propNames) {
                String propNameStr = propName.toString();
                if (fmProps.containsKey(propNameStr)) {
                    String propValueStr = fmProps.get(propNameStr);
                    if (!StringUtil.isWhite(propValueStr)) {
                        eventProperties.put(propNameStr, propValueStr);
                    }
                }
            }
        }

        // Added even when fmProps is null, so the target entity is always reported.
        eventProperties.put("Target SAS Entity", getTargetEntity());

        if (!eventProperties.isEmpty()) {
            fmProperties.put("Event Information", eventProperties);
        }
        return fmProperties;
    }

    @Override
    protected IErrorCodeIF getErrorCode() {
        FmRecordClass recordClass = FmRecordClass.fromClassName(this.fmLogRecord.getRecordClass());
        // Gives null for classes FMSasError does not list, such as the online events and PHY
        // warning.
        return FMSasError.fromFmRecordClass(recordClass);
    }

    @Override
    protected Map<String, String> createDescriptionParameters() {
        Map<String, String> eventDescriptionParameters = new HashMap<>();

        try {

            FmRecordClass fmRecordClass = FmRecordClass.fromClassName(this.fmLogRecord.getRecordClass());
            Map<String, String> fmProps = this.fmLogRecord.getProperties();

            // This default set is kept for PHY records and any class not listed below.
            List<FmNVLField> propNames = new ArrayList<>(Arrays.asList(
                    FmNVLField.CHASSIS_ID,
                    FmNVLField.CONNECTOR,
                    FmNVLField.PHY_ADDRESS,
                    FmNVLField.PHY_ID,
                    FmNVLField.DESCRIPTION
            ));

            switch (fmRecordClass) {
                case FM_EREPORT_SAS_EXPANDER_FAIL:
                case FM_EREPORT_SAS_EXPANDER_OFFLINE:
                case FM_EREPORT_SAS_EXPANDER_ONLINE:
                    propNames = new ArrayList<>(Arrays.asList(
                            FmNVLField.CHASSIS_ID,
                            FmNVLField.DESCRIPTION
                    ));
                    break;
                case FM_EREPORT_SAS_CONNECTOR_OFFLINE:
                case FM_EREPORT_SAS_CONNECTOR_ONLINE:
                    propNames = new ArrayList<>(Arrays.asList(
                            FmNVLField.CHASSIS_ID,
                            FmNVLField.CONNECTOR,
                            FmNVLField.DESCRIPTION
                    ));
                    break;
                default:
            }

            // Every field in the set gets a "<name>" tag, even when it is missing or blank, so
            // each tag is present with at least an empty value.
            for (FmNVLField propName : propNames) {
                String propNameStr = propName.toString();
                String propValueStr = "";
                if (fmProps != null && fmProps.containsKey(propNameStr)) {
                    propValueStr = fmProps.get(propNameStr);
                }

                if (StringUtil.isWhite(propValueStr)) {
                    propValueStr = "";
                }
                String propertyTag = String.format("<%s>", propNameStr);
                eventDescriptionParameters.put(propertyTag, propValueStr);
            }
        } catch (Exception e) {
        }

        return eventDescriptionParameters;
    }

    @Override
    public IEventTypeIF createEventType() {
        if (null == this.eventType) {
            this.eventType = getEventType();
        }
        return this.eventType;
    }

    @Override
    public IEventSpecificDataIF createEventSpecificData() {
        return new FMEventData(this.fmProperties);
    }

    @Override
    public Class<? extends IEventIF> createEventClass() {
        return SasEventIF.class;
    }

    @Override
    protected String getTargetEntity() {
        String targetClass = "JBOD-Connector-PhysicalDevice";
        String target = "";

        try {
            FmRecordClass fmRecordClass = FmRecordClass.fromClassName(this.fmLogRecord.getRecordClass());
            Map<String, String> fmProps = this.fmLogRecord.getProperties();

            List<FmNVLField> propNames = new ArrayList<>(Arrays.asList(
                    FmNVLField.CHASSIS_ID,
                    FmNVLField.CONNECTOR,
                    FmNVLField.PHY_ADDRESS,
                    FmNVLField.PHY_ID
            ));

            switch (fmRecordClass) {
                case FM_EREPORT_SAS_EXPANDER_FAIL:
                case FM_EREPORT_SAS_EXPANDER_OFFLINE:
                case FM_EREPORT_SAS_EXPANDER_ONLINE:
                    targetClass = "JBOD Expander";
                    propNames = new ArrayList<>(Arrays.asList(
                            FmNVLField.CHASSIS_ID
                    ));
                    break;
                case FM_EREPORT_SAS_CONNECTOR_OFFLINE:
                case FM_EREPORT_SAS_CONNECTOR_ONLINE:
                    targetClass = "Connector";
                    propNames = new ArrayList<>(Arrays.asList(
                            FmNVLField.CHASSIS_ID,
                            FmNVLField.CONNECTOR
                    ));
                    break;
                default:
                    targetClass = "Physical Link Device";
            }

            // Joins the non-blank values with ":" in list order. For example, chassis "J1" and
            // connector "2" give "J1:2", and a missing field leaves no empty segment.
            for (FmNVLField propName : propNames) {
                String propNameStr = propName.toString();
                if (fmProps != null && fmProps.containsKey(propNameStr)) {
                    String propValueStr = fmProps.get(propNameStr);

                    if (StringUtil.isWhite(propValueStr)) {
                        continue;
                    }

                    if (!target.isEmpty()) {
                        target = target + ":";
                    }

                    target = target + propValueStr;
                }
            }

            // With no usable value, a generic name is returned instead, for example "SAS
            // Connector" or "SAS JBOD Expander".
            if (StringUtil.isWhite(target)) {
                return String.format("SAS %s", targetClass);
            } else {
                return target;
            }
        } catch (Exception e) {
        }

        // Reached only when an exception was thrown above.
        return super.getTargetEntity();
    }

    @Override
    public String createRecommendedAction() {
        // SAS events carry no recommended action.
        return "";
    }

    /**
     * Classes not listed map to SAS_UNKNOWN_EVENT; a failure while resolving the class returns
     * null.
     */
    private IEventTypeIF getEventType() {
        IEventTypeIF eventTypeIF = null;
        try {
            FmRecordClass fmRecordClass = FmRecordClass.fromClassName(this.fmLogRecord.getRecordClass());
            switch (fmRecordClass) {
                case FM_EREPORT_SAS_EXPANDER_FAIL:
                    eventTypeIF = SasEventTypeIF.SAS_EXPANDER_FAIL;
                    break;
                case FM_EREPORT_SAS_EXPANDER_OFFLINE:
                    eventTypeIF = SasEventTypeIF.SAS_EXPANDER_OFFLINE;
                    break;
                case FM_EREPORT_SAS_EXPANDER_ONLINE:
                    eventTypeIF = SasEventTypeIF.SAS_EXPANDER_ONLINE;
                    break;
                case FM_EREPORT_SAS_CONNECTOR_OFFLINE:
                    eventTypeIF = SasEventTypeIF.SAS_CONNECTOR_OFFLINE;
                    break;
                case FM_EREPORT_SAS_CONNECTOR_ONLINE:
                    eventTypeIF = SasEventTypeIF.SAS_CONNECTOR_ONLINE;
                    break;
                case FM_EREPORT_SAS_PHY_WARNING:
                    eventTypeIF = SasEventTypeIF.SAS_PHYLAYER_WARNING;
                    break;
                case FM_EREPORT_SAS_PHY_OFFLINE:
                    eventTypeIF = SasEventTypeIF.SAS_PHYLAYER_OFFLINE;
                    break;
                case FM_EREPORT_SAS_PHY_ONLINE:
                    eventTypeIF = SasEventTypeIF.SAS_PHYLAYER_ONLINE;
                    break;
                default:
                    eventTypeIF = SasEventTypeIF.SAS_UNKNOWN_EVENT;
            }

        } catch (Exception e) {
        }
        return eventTypeIF;
    }

}
