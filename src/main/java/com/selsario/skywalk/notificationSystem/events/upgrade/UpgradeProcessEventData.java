/*
 * Describes one host's upgrade, giving its previous and new version together with a list of
 * progress messages. It emits these as four labelled identification entries, joining the messages
 * into a single newline-separated text.
 */
package com.selsario.skywalk.notificationSystem.events.upgrade;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class UpgradeProcessEventData implements IEventSpecificDataIF {

    private String hostName;
    private String currentVersion;
    private String newVersion;
    /**
     * Must not be null: convertStateMessageListToString iterates over it directly.
     */
    private List<String> stateMessageList;

    public UpgradeProcessEventData(String hostName, String currentVersion, String newVersion, List<String> stateMessageList) {
        this.hostName = hostName;
        this.currentVersion = currentVersion;
        this.newVersion = newVersion;
        this.stateMessageList = stateMessageList;
    }

    /**
     * Give all Identification data of the Event. Those elements want to set "Identification" must set UseAsIdentification flag "true" in the Event Identification Data
     * @return List of Event Identification Data.
     */
    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<>();
        eventIdentificationData.add(new Triplet<>("Host Name", hostName, true));
        eventIdentificationData.add(new Triplet<>("Previous Version", currentVersion, true));
        eventIdentificationData.add(new Triplet<>("New Version", newVersion, true));
        // Host name, previous version, new version and progress are always added in this order;
        // null scalar values are passed through as they are.
        eventIdentificationData.add(new Triplet<>("Upgrade Progress", convertStateMessageListToString(), true));
        return  eventIdentificationData;
    }

    /**
     * Joins the messages with "\n" and adds no leading or trailing newline. For example,
     * ["Started", "Done"] gives "Started\nDone", and an empty list gives "".
     */
    private String convertStateMessageListToString() {
        String finalMessage = "";
        boolean first = true;
        for (String message: this.stateMessageList) {
            // The first message is appended bare; every later one is preceded by a newline.
            if (first) {
                finalMessage = finalMessage.concat(message);
                first = false;
                continue;
            }
            finalMessage = finalMessage.concat("\n").concat(message);
        }
        return finalMessage;
    }
}
