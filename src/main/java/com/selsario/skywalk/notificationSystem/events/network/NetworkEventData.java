/*
 * Carries network properties as a map from section header to key/value pairs and turns them into
 * display rows. getEventIdentificationData builds one triplet per non-empty section: the header, a
 * numbered multi-line text of its entries, and a false flag. The no-argument constructor leaves
 * the map null, which yields an empty list.
 */
package com.selsario.skywalk.notificationSystem.events.network;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkEventData implements IEventSpecificDataIF {
    //Properties retreived from FM data
    private Map<String, Map<String, String>> fmProperties;

    public NetworkEventData() {
        fmProperties = null;
    }
    
    public NetworkEventData(Map<String, Map<String, String>> fmPropertiesPrm) {
        fmProperties = fmPropertiesPrm;
    }
    
    /**
     * Example: header "Port" with entries state=up and speed=null gives the text "\n1) state:
     * up\n2) speed: --\n". Numbering restarts at 1 for each header and follows the inner map's
     * iteration order; null or empty inner maps add no row.
     */
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
        List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();
        if (null != fmProperties){
            for(String header : fmProperties.keySet()) {
                Map<String, String> valProps = fmProperties.get(header);
                if(valProps != null && !valProps.isEmpty()) {
                    StringBuilder propertyValue = new StringBuilder();
                    propertyValue.append("\n");
                    int index = 1;
                    for(Map.Entry<String, String> es : valProps.entrySet()) {
                        String key = es.getKey();
                        String value = es.getValue();
                        propertyValue.append(index).append(") ").append(key).
                        append(": ").append((value == null) ? "--" : value).append("\n");
                        index++;
                    }
                    eventIdentificationData.add(new Triplet<String, String, Boolean>(header, propertyValue.toString(),
                            false));
                }
            }
        }
        return eventIdentificationData;
    }
    
    /**
     * Returns the stored map itself, so changes made through it show up in later identification
     * data.
     */
    public Map<String, Map<String, String>> getFmProperties() {
        return fmProperties;
    }
}
