/*
 * Holds properties grouped under headers and turns each non-empty group into one name-and-text
 * entry for event identification output.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.common.util.Triplet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FMEventData implements IEventSpecificDataIF {
    private Map<String, Map<String, String>> fmProperties;

    public FMEventData(Map<String, Map<String, String>> fmProperties) {
        this.fmProperties = fmProperties;
    }

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
        List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();
        for (String header : fmProperties.keySet()) {
            Map<String, String> valProps = fmProperties.get(header);
            // Headers with a null or empty map are dropped, so the result can hold fewer entries
            // than there are headers.
            if(valProps == null || valProps.isEmpty()) {
                continue;
            }
            // Builds a numbered multi-line block: a header mapping {a=1, b=null} becomes "\n1) a:
            // 1\n2) b: --\n", with numbering restarting at 1 for each header.
            StringBuilder propertyValue = new StringBuilder();
            propertyValue.append("\n");
            int index = 1;
            for(Map.Entry<String, String> es: valProps.entrySet()) {
                String key = es.getKey();
                String value = es.getValue();
                propertyValue.append(index).append(") ").append(key).append(": ");
                propertyValue.append((value == null) ? "--" : value);
                propertyValue.append("\n");

                index++;
            }

            // The third field is always true, marking each entry as hyperlinked; entry order
            // follows the outer map's iteration order.
            eventIdentificationData.add(new Triplet<String, String, Boolean>(header, propertyValue.toString(), true));
        }
        return eventIdentificationData;
    }

    public Map<String, Map<String, String>> getFmProperties() {
        return fmProperties;
    }
}
