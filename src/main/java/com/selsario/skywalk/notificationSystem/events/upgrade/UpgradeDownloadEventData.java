/*
 * Holds the outcome of an upgrade download (versions that downloaded, versions that failed, and a
 * message) and turns it into labelled identification entries for a notification event. The
 * constructor stores the lists and message by reference, and getEventIdentificationData reads them
 * each time it is called.
 */
package com.selsario.skywalk.notificationSystem.events.upgrade;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class UpgradeDownloadEventData implements IEventSpecificDataIF {

    private List<String> downloadedVersions;
    private List<String> failedVersions;
    private String message;

    public UpgradeDownloadEventData(List<String> downloadedVersions, List<String> failedVersions, String message) {
        this.downloadedVersions = downloadedVersions;
        this.failedVersions = failedVersions;
        this.message = message;
    }

    /**
     * Give all Identification data of the Event. Those elements want to set "Identification" must set UseAsIdentification flag "true" in the Event Identification Data
     * @return List of Event Identification Data.
     */
    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<>();
        // A null or empty list becomes null rather than "[]", so an empty result never shows up as
        // a bracket pair. A non-empty ArrayList prints in its toString form, for example ["1.2",
        // "1.3"] becomes "[1.2, 1.3]".
        String downloadedVersionsString = downloadedVersions != null && !downloadedVersions.isEmpty() ? downloadedVersions.toString() : null;
        String failedVersionsString = failedVersions != null && !failedVersions.isEmpty() ? failedVersions.toString() : null;
        // All three entries are always added, in this order, even when their value is null.
        eventIdentificationData.add(new Triplet<>("Message", message, true));
        eventIdentificationData.add(new Triplet<>("Successfully downloaded Versions", downloadedVersionsString, true));
        eventIdentificationData.add(new Triplet<>("Failed to download Versions", failedVersionsString, true));
        return  eventIdentificationData;
    }
}
