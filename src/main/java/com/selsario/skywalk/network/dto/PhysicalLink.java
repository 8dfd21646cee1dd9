/*
 * Models a physical network link. A seven-field status record is parsed into its fields, and
 * shorter records are written back for configuration (toPhysParams) and sync
 * (getNetworkSyncParams). The link also holds its VLAN links, where re-adding an equal VLAN
 * replaces the old entry, and its IPMP status. Records use the FIELD_SEPARATOR inherited from
 * BaseLink.
 */
package com.selsario.skywalk.network.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class PhysicalLink extends BaseLink {

    private static final long serialVersionUID = -3469834402102749363L;
    private String media;
    private String speed;
    private String maxSpeed;
    private String duplex;
    private String deviceName;
    private String address;
    private List<VlanLink> vlanLinks;
    private IpmpInterface ipmpStatus;
    private String linkId;
    private int linkStateId;
    private boolean privateInterconnect;

    public PhysicalLink(){
        //Empty is here to be able to create an empty physical link object and populate it just in time.
    }

    public PhysicalLink(String physParams) {
        super();
        setPhysParams(physParams);
    }

    public void setPhysParams(String physParams) {
    	if (physParams != null && !physParams.isEmpty()) {
            // A limit of 7 puts everything after the sixth separator into the address field. A
            // record with fewer fields, or a null or empty one, leaves the object unchanged.
            String[] params = physParams.split(FIELD_SEPARATOR, 7);
            if (params.length == 7) {
                setLinkName(params[0]);
                setMedia(params[1]);
                setLinkState(params[2]);
                setSpeed(params[3]);
                setDuplex(params[4]);
                setDeviceName(params[5]);
                setAddress(params[6]);
            }
    	}
    }

    /**
     * Writes five fields in a different order from the parsed record: name, speed, duplex, device
     * name, then MTU. Media and address are not written, and a null value is appended as "null".
     */
    public String toPhysParams(){
        StringBuffer params = new StringBuffer();
        params.append(getLinkName()).append(FIELD_SEPARATOR);
        params.append(getSpeed()).append(FIELD_SEPARATOR);
        params.append(getDuplex()).append(FIELD_SEPARATOR);
        params.append(getDeviceName()).append(FIELD_SEPARATOR);
        params.append(getLinkMTU());

        return params.toString();
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getMedia() {
        return media;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getSpeed() {
        return speed;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(String maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    public String getDuplex() {
        return duplex;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        if (address == null) {
            this.address = null;
            return;
        }
        StringBuilder finaladdress = new StringBuilder();
        // Groups of a single character get a leading zero, so "a:1b" is stored as "0a:1b". A colon
        // is put back only between groups.
        String[] addressArray = address.split(":");
        for ( int i=0; i < addressArray.length; i++){
            if (addressArray[i].length() ==1){
                finaladdress.append("0"+addressArray[i]);
            } else {
                finaladdress.append(addressArray[i]);
            }
            if ( i+1 != addressArray.length){
                finaladdress.append(":");
            }
        }
        this.address = finaladdress.toString();
    }

    public void setVlanLinks(List<VlanLink> vlanLinks) {
        this.vlanLinks = vlanLinks;
    }

    public List<VlanLink> getVlanLinks() {
        return vlanLinks;
    }

    public void addVlanLink(VlanLink link){
        if (vlanLinks == null) {
            vlanLinks = new ArrayList<VlanLink>();
        }
        // An entry equal to link by VlanLink's equals is removed first. The new object therefore
        // replaces it and moves to the end of the list.
        final int i = vlanLinks.indexOf(link);
        if( i > -1){
            vlanLinks.remove(i);
        }
        vlanLinks.add(link);
    }

    public void clearVlanLink(){
        // Empties the existing list in place; a list that was never created stays null.
        if(vlanLinks != null){
            vlanLinks.clear();
        }
    }

    public void setIpmpStatus(IpmpInterface ipmpStatus) {
        this.ipmpStatus = ipmpStatus;
    }

    public IpmpInterface getIpmpStatus() {
        return ipmpStatus;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public int getLinkStateId() {
        return linkStateId;
    }

    public void setLinkStateId(int linkStateId) {
        this.linkStateId = linkStateId;
    }

    /**
     * Jackson skips this getter, so the sync record never appears in JSON output.
     */
    @JsonIgnore
    public String getNetworkSyncParams(){
        // Just the link name and its MTU.
        StringBuffer params = new StringBuffer();
        params.append(getLinkName()).append(FIELD_SEPARATOR);
        params.append(getLinkMTU());

        return params.toString();
    }

    public void setPrivateInterconnect ( boolean privateInterconnectIn ) {
    	privateInterconnect = privateInterconnectIn;
    }

    public boolean getPrivateInterconnect () {
    	return privateInterconnect;
    }
}
