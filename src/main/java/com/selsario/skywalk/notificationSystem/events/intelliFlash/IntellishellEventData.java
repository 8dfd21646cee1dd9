/*
 * Holds the session URL for an IntelliShell event and reports it as the only labelled entry in the
 * event's identification data.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class IntellishellEventData implements IEventSpecificDataIF  {
    
    private String sessionUrl;
    
    public IntellishellEventData(String sessionUrl){
        this.sessionUrl = sessionUrl;
    }
    
    public String getSessionUrl() {
        return sessionUrl;
    }

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        
        ArrayList<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
        // The URL is added even when it is null, and the entry's third value is true.
        details.add(new Triplet<String, String, Boolean>("IntelliShell Session URL", sessionUrl, true));
        return details;
    }
}
