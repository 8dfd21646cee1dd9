/*
 * Wraps an upgrade-process payload, a download payload, or both, behind one IEventSpecificDataIF.
 * Either part can be supplied through a constructor or a setter, and getEventIdentificationData
 * merges the entries of whichever parts are non-null into a single list.
 */
package com.selsario.skywalk.notificationSystem.events.upgrade;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class UpgradeEventData implements IEventSpecificDataIF {


    /**
     * Both fields are optional and independent: the constructors set at most one, but the setters
     * can fill in the other.
     */
    private UpgradeProcessEventData upgradeProcessEventData;
    private UpgradeDownloadEventData upgradeDownloadEventData;

    /**
     * Leaves both parts null, so identification data stays an empty list until a setter is called.
     */
    public UpgradeEventData() {
    }

    public UpgradeEventData(UpgradeProcessEventData upgradeProcessEventData) {
        this.upgradeProcessEventData = upgradeProcessEventData;
    }

    public UpgradeEventData(UpgradeDownloadEventData upgradeDownloadEventData) {
        this.upgradeDownloadEventData = upgradeDownloadEventData;
    }


    /**
     * Give all Identification data of the Event. Those elements want to set "Identification" must set UseAsIdentification flag "true" in the Event Identification Data
     *
     * @return List of Event Identification Data.
     */
    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<>();
        // Download entries come before process entries in the merged list. A part that is null is
        // skipped, and any exception thrown by a part's own method propagates unchanged.
        if (upgradeDownloadEventData != null) {
            eventIdentificationData.addAll(upgradeDownloadEventData.getEventIdentificationData());
        }
        if (upgradeProcessEventData != null) {
            eventIdentificationData.addAll(upgradeProcessEventData.getEventIdentificationData());
        }
        return eventIdentificationData;
    }

    public UpgradeProcessEventData getUpgradeProcessEventData() {
        return upgradeProcessEventData;
    }

    public void setUpgradeProcessEventData(UpgradeProcessEventData upgradeProcessEventData) {
        this.upgradeProcessEventData = upgradeProcessEventData;
    }

    public UpgradeDownloadEventData getUpgradeDownloadEventData() {
        return upgradeDownloadEventData;
    }

    public void setUpgradeDownloadEventData(UpgradeDownloadEventData upgradeDownloadEventData) {
        this.upgradeDownloadEventData = upgradeDownloadEventData;
    }
}
