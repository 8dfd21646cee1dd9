/*
 * Builds network notification events from FM log records about IPMP groups, member interfaces and
 * links. initialize() reads NodeName, IPMPName and IFName from the record. It then classifies
 * IFName, through NetworkService, as a physical link, private HA interface or link aggregation,
 * and marks the creator skipped when none matches. The name is stored as either ifName or
 * linkAggrName before the superclass initialization runs. The overrides map the record class to an
 * event type, fill description parameters and an "Event Information" block, and compose a
 * lower-case target key. shouldSkipEvent adds rules per record class on top of that result.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.dao.NetworkCommandExecutorBridge;
import com.selsario.skywalk.network.dto.AggregatedLink;
import com.selsario.skywalk.network.dto.PhysicalLink;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventData;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import flex.messaging.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class FMNetworkEventCreator extends AbstractFMEventCreator {
    private String ifName;
    private String linkAggrName;
    private String ipmpName;

    @Override
    public String toString() {
        return "FMNetworkEventCreator [ifName=" + ifName + ", linkAggrName=" + linkAggrName
               + ", ipmpName=" + ipmpName + ", controllerName=" + controllerName + ", isLinkAggr=" + isLinkAggr
               + ", bSkip=" + bSkip + "]";
    }

    /**
     * Set only by initializeLinkType. It decides which field receives IFName, whether member
     * add/remove use the aggregation variants, and which name leads the target key.
     */
    private boolean isLinkAggr = false;
    /**
     * Set when the link cannot be resolved, or by shouldSkipEvent. Once true it stays true,
     * because shouldSkipEvent re-evaluates only while it is false.
     */
    private boolean bSkip = false;
    private NetworkService networkService;
    private String controllerName;
    private ClusterService clusterService;

    protected FMNetworkEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF,
                                    ClusterService clusterService, NetworkService networkService) {
        super(fmLogRecord, eventCreatorIF);
        this.clusterService = clusterService;
        this.networkService = networkService;
    }

    /**
     * Checks physical link device names, then private HA interfaces, then aggregation names; the
     * first match wins. Example: "aggr1" is found only among aggregations, so isLinkAggr becomes
     * true. With an empty IFName the record counts as found only if ipmpName is non-blank, so
     * ipmpName must be read before this call.
     */
    private void initializeLinkType() {
        boolean bFound = false;
        Map<String, String> fmProps = fmLogRecord.getProperties();
        try {
            String linkName = fmProps.get("IFName");
            if (!StringUtils.isEmpty(linkName)) {
                // check for physical links
                for (PhysicalLink link : networkService.getPhysicalLinkListAll()) {
                    if (link.getDeviceName().equalsIgnoreCase(linkName)) {
                        isLinkAggr = false;
                        bFound = true;
                        break;
                    }
                }

                // check for HA interfaces
                if (!bFound && NetworkCommandExecutorBridge.isPrivateHAInterface(linkName)) {
                    isLinkAggr = false;
                    bFound = true;
                }

                // check for link aggregations
                if (!bFound) {
                    for (AggregatedLink link : networkService.getAggregatedLinkList()) {
                        if (link.getLinkName().equalsIgnoreCase(linkName)) {
                            isLinkAggr = true;
                            bFound = true;
                            break;
                        }
                    }
                }
            } else {if(!StringUtil.isWhite(ipmpName)){bFound = true;}}
        } catch (Exception ex) {
            // An exception before any match leaves bFound false, so the event is then marked to be
            // skipped.
            logger.info("Exception during checking if to skip the event or not for {} : {}",
                        fmProps.get("IFName"), ex.getMessage());
        }

        // skip events for link interfaces which do not exist
        if (!bFound)
            bSkip = true;
    }

    @Override
    public void initialize() {
        Map<String, String> fmProps = fmLogRecord.getProperties();

        // Controller Name
        this.controllerName = fmProps.get("NodeName");

        // IPMP Group Name
        this.ipmpName = fmProps.get("IPMPName");

        // link type
        initializeLinkType();

        // IFName lands in exactly one of the two fields and the other stays null. The null field
        // prints as "unknown" and is left out of the target key.
        if (this.isLinkAggr)
            this.linkAggrName = fmProps.get("IFName");
        else
            this.ifName = fmProps.get("IFName");

        super.initialize();

        logger.debug("FM Network Event : {}", toString());
    }

    @Override
    protected Map<String, String> createDescriptionParameters() {
        Map<String, String> eventProperties = new HashMap<>();

        // The node value is the local host name, not the record's NodeName. Missing names are
        // filled with "unknown" so every placeholder has a value.
        eventProperties.put("<NodeName>", this.clusterService.getLocalHostName());
        if (null != this.ipmpName)
            eventProperties.put("<IPMPName>", this.ipmpName);
        else
            eventProperties.put("<IPMPName>", "unknown");

        if (null != this.ifName)
            eventProperties.put("<IFName>", this.ifName);
        else
            eventProperties.put("<IFName>", "unknown");

        if (null != this.linkAggrName)
            eventProperties.put("<LinkAggrName>", this.linkAggrName);
        else
            eventProperties.put("<LinkAggrName>", "unknown");

        return eventProperties;
    }

    @Override
    protected Map<String, Map<String, String>> createFMProperties() {
        // Adds an "Event Information" map to the base properties. Group and interface entries
        // appear only when known, and linkAggrName is never listed.
        Map<String, Map<String, String>> fmProperties = super.createFMProperties();

        // Append Event information
        Map<String, String> eventProperties = new HashMap<>();
        fmProperties.put("Event Information", eventProperties);

        eventProperties.put("Host Name", this.clusterService.getLocalHostName());
        if (null != this.ipmpName)
            eventProperties.put("Interface Group Name", this.ipmpName);

        if (null != this.ifName) {
            eventProperties.put("Interface Name", this.ifName);
            String interfaceType = "";

            // HA interfaces are "Interconnect". Otherwise the first physical link with this name
            // and a non-blank IPMP group gives "Management" for ipmp0 or mgmt0 and "Data" for any
            // other group. Example: net1 in ipmp1 gives Data. With no match the type stays blank
            // and the key is omitted.
            if (!NetworkCommandExecutorBridge.isPrivateHAInterface(this.ifName)) {
                for (PhysicalLink link : this.networkService.getNetworkConfiguration()
                                                            .getPhysicalLinkList()) {
                    if (link.getLinkName().equals(this.ifName) &&
                        !StringUtil.isWhite(link.getIpInterface().getIpmpGroupName())) {
                        String ipmpname = link.getIpInterface().getIpmpGroupName();
                        if (ipmpname.equals("ipmp0") || ipmpname.equals("mgmt0"))
                            interfaceType = "Management";
                        else
                            interfaceType = "Data";
                        break;
                    }
                }
            } else
                interfaceType = "Interconnect";

            if (!StringUtil.isWhite(interfaceType))
                eventProperties.put("Interface Type", interfaceType);
        }

        fmProperties.put("Event Information", eventProperties);
        return fmProperties;
    }

    @Override
    protected IEventTypeIF createEventType() {
        IEventTypeIF eventTypeIF = null;
        String eventName = this.fmLogRecord.getRecordClass();
        FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);
        // Classes not listed become UNKNOWN_NETWORK_EVENT. Link up and down become the cluster
        // interconnect variants when ifName is a private HA interface.
        switch (recordClass) {
        case FM_EREPORT_ZEBI_NETWORK_IPMP_GROUP_UP:
            eventTypeIF = NetworkEventTypeIF.NETWORK_IPMP_GROUP_UP;
            break;
        case FM_EREPORT_ZEBI_NETWORK_IPMP_GROUP_DOWN:
            eventTypeIF = NetworkEventTypeIF.NETWORK_IPMP_GROUP_DOWN;
            break;
        case FM_EREPORT_ZEBI_NETWORK_IPMP_MEMBERINTERFACE_ADD:
            if (isLinkAggr)
                eventTypeIF = NetworkEventTypeIF.NETWORK_IPMP_MEMBER_LINK_AGGR_ADD;
            else
                eventTypeIF = NetworkEventTypeIF.NETWORK_IPMP_MEMBER_INTERFACE_ADD;
            break;
        case FM_EREPORT_ZEBI_NETWORK_IPMP_MEMBERINTERFACE_REMOVE:
            if (isLinkAggr)
                eventTypeIF = NetworkEventTypeIF.NETWORK_IPMP_MEMBER_LINK_AGGR_REMOVE;
            else
                eventTypeIF = NetworkEventTypeIF.NETWORK_IPMP_MEMBER_INTERFACE_REMOVE;
            break;
        case FM_EREPORT_ZEBI_NETWORK_LINK_UP:
            if (NetworkCommandExecutorBridge.isPrivateHAInterface(this.ifName))
                eventTypeIF = NetworkEventTypeIF.CLUSTER_INTERCONNECT_UP;
            else
                eventTypeIF = NetworkEventTypeIF.NETWORK_LINK_UP;
            break;
        case FM_EREPORT_ZEBI_NETWORK_LINK_DOWN:
            if (NetworkCommandExecutorBridge.isPrivateHAInterface(this.ifName))
                eventTypeIF = NetworkEventTypeIF.CLUSTER_INTERCONNECT_DOWN;
            else
                eventTypeIF = NetworkEventTypeIF.NETWORK_LINK_DOWN;
            break;
        default:
            eventTypeIF = NetworkEventTypeIF.UNKNOWN_NETWORK_EVENT;
        }

        return eventTypeIF;
    }

    @Override
    protected String getTargetEntity() {
        // Joins the link or aggregation name, IPMP group and controller with "-", drops missing
        // parts and lower-cases the result. Example: "Net0", "IPMP1", "NodeA" give
        // "net0-ipmp1-nodea"; only "IPMP1" gives "ipmp1".
        String entity = "";

        if (this.isLinkAggr) {
            if (null != this.linkAggrName)
                entity = this.linkAggrName;
        } else if (null != this.ifName)
            entity = this.ifName;

        if (null != this.ipmpName) {
            if (!entity.isEmpty()) {
                entity = entity.concat("-");
                entity = entity.concat(this.ipmpName);
            } else
                entity = this.ipmpName;
        }

        if (null != this.controllerName) {
            if (!entity.isEmpty()) {
                entity = entity.concat("-");
                entity = entity.concat(this.controllerName);
            } else
                entity = this.controllerName;
        }
        return entity.toLowerCase();
    }

    @Override
    protected IEventSpecificDataIF createEventSpecificData() {
        return new NetworkEventData(this.fmProperties);
    }

    @Override
    protected Class<? extends IEventIF> createEventClass() {
        return NetworkEventIF.class;
    }

    @Override
    protected IErrorCodeIF getErrorCode() {
        return null;
    }

    @Override
    public String createRecommendedAction() {
        return "";
    }

    /**
     * Runs only while not yet skipped. Member add/remove records are skipped when NodeName is
     * non-blank and differs from the local controller name. Link up/down records are skipped for
     * private HA interfaces. The record class comes from the argument, but the names come from
     * initialization, and a skip is logged.
     */
    @Override
    public boolean shouldSkipEvent(FmLogRecord fmLogRecord) {
        if (!this.bSkip) {
            String eventName = fmLogRecord.getRecordClass();
            FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);
            switch (recordClass) {
            case FM_EREPORT_ZEBI_NETWORK_IPMP_MEMBERINTERFACE_ADD:
            case FM_EREPORT_ZEBI_NETWORK_IPMP_MEMBERINTERFACE_REMOVE:
                if (!StringUtil.isWhite(this.controllerName))
                    this.bSkip =
                            !this.controllerName.equals(this.clusterService.getLocalControllerName());
                break;
            case FM_EREPORT_ZEBI_NETWORK_LINK_UP:
            case FM_EREPORT_ZEBI_NETWORK_LINK_DOWN:
                // skip HA interfaces
                if (!StringUtil.isWhite(this.ifName))
                    this.bSkip = NetworkCommandExecutorBridge.isPrivateHAInterface(this.ifName);
                break;
            default:
                break;
            }

            if (this.bSkip) {
                logger.info("skipping network event '{}' for : {}", eventName, this.toString());
            }
        }
        return this.bSkip;
    }
}
