/*
 * Holds the IPMP status of one link, parsed from a single colon-separated line of six fields.
 * groupName and linkName can be set only by that parsing, while the four state fields also have
 * setters.
 */
package com.selsario.skywalk.network.dto;

import java.io.Serializable;

public class IpmpInterface implements Serializable {
    public static String FIELD_SEPARATOR = ":";
    private static final long serialVersionUID = 5672757143303473098L;
    private String groupName;
    private String linkName;
    private String linkState;
    private String probeState;
    private String ipmpState;
    private String activeState;
    
    public IpmpInterface () {
    }
    
    public IpmpInterface(String ipmpParams) {
        this.setIpmpParams(ipmpParams);
    }
    
    public void setIpmpParams(String ipmpParams) {
	if (ipmpParams == null || ipmpParams.isEmpty()) {
            return;
	}		
	// The -1 limit keeps trailing empty strings, so "grp:net0:a:i:p:" still yields six fields with
	// an empty link state. Fields are read in the order group, link, active, ipmp, probe, link
	// state. Any other count leaves every field unchanged.
	String[] params = ipmpParams.split(FIELD_SEPARATOR, -1);
	if (params.length == 6) { 
            groupName = params[0];
            linkName = params[1];
            this.setActiveState(params[2]);			
            this.setIpmpState(params[3]);
            this.setProbeState(params[4]);
            this.setLinkState(params[5]);
	}
    }
	
    public void setProbeState( String probeState ) {
        this.probeState = probeState;
    }

    public String getProbeState() {
	return this.probeState;
    }

    public void setIpmpState(String ipmpState) {
	this.ipmpState = ipmpState;
    }
	
    public String getIpmpState() {
        return this.ipmpState;
    }

    public void setActiveState(String activeState) {
        this.activeState = activeState;
    }
	
    public String getActiveState() {
	return this.activeState;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getLinkName() {
        return this.linkName;
    }

    public void setLinkState(String linkState) {
        this.linkState = linkState;
    }
	
    public String getLinkState() {
        return this.linkState;
    }
}
