/*
 * Describes an IPMP group as a BaseLink whose link class both constructors fix to "ipmp". Member
 * links are tracked two ways: groupLinks holds names with no duplicates, and ipmpLinks holds
 * object references that Jackson skips. setGroupParams reads a parameter line into the inherited
 * name and state plus fdTime. getNetworkSyncParams flattens the VLAN, the inconsistent VLAN ids,
 * the member names and the MTU into one string.
 */
package com.selsario.skywalk.network.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class IpmpGroup extends BaseLink {
    private static final long serialVersionUID = 5672757143303473098L;
    private String fdTime;
    private int groupVlan = -2;
    
    /**
     * groupLinks and inconsistentGroupVlans start as empty lists, so the add methods need no null
     * check. Those methods assume any list passed to the setters is non-null.
     */
    private List<String> groupLinks = new ArrayList<String>();
    private List<Integer> inconsistentGroupVlans = new ArrayList<Integer>();
    private int groupMtu = 0;
    
    private boolean logicalHost = false;
    @JsonIgnore
    private List<BaseLink> ipmpLinks;
    
    public IpmpGroup() {
        setLinkClass("ipmp");
    }
    
    public IpmpGroup(String groupParams) {
        this.setGroupParams(groupParams);
        setLinkClass("ipmp");
    }
	
    public void setGroupParams(String groupParams) {
        if (groupParams == null || groupParams.isEmpty()) {
            return;
        }		
        // The -1 limit keeps trailing empty fields, so the count check sees every separator. Any
        // count other than four leaves the object unchanged, and only the first three fields are
        // stored.
        String[] params = groupParams.split(FIELD_SEPARATOR, -1);
        if (params.length == 4) { 
            this.setLinkName(params[0]);
            this.setLinkState(params[1]);
            this.setFdTime(params[2]);
        }	
    }
		
    public String toGroupParams() {        
        StringBuffer params = new StringBuffer();
        params.append(this.getLinkName()).append(FIELD_SEPARATOR);        
        params.append(this.check(ipInterface.getIpAddress())).append(FIELD_SEPARATOR);
        params.append(this.check(ipInterface.getCidrMask())).append(FIELD_SEPARATOR);        
        return params.toString();	
    }
	
    /**
     * An equal link already in the list (per BaseLink's equals) is removed first. The list
     * therefore holds one entry per link, and the newest instance ends up last.
     */
    public void addIpmpLink(BaseLink link) {		
        if (ipmpLinks == null) {
            ipmpLinks = new ArrayList<BaseLink>();
        }
        int i = ipmpLinks.indexOf(link);
        if (i > -1) {
            ipmpLinks.remove(i);
        }
        ipmpLinks.add(link);
    }	
	
    public void clearIpmpLinks() {
        if (ipmpLinks != null)
            ipmpLinks.clear();
    }

    public void addGroupLink(String linkName) {		
        int i = groupLinks.indexOf(linkName);
        if (i < 0) {
            groupLinks.add(linkName);
        }
    }	
	
    public void clearGroupLinks() {
        if (groupLinks != null)
            groupLinks.clear();
    }

    public void setFdTime(String fdTime) {
        this.fdTime = fdTime;
    }

    public String getFdTime() {
        return this.fdTime;
    }
    
    @JsonIgnore
    public List<BaseLink> getIpmpLinks() {
        return ipmpLinks;
    }
	
    public void setIpmpLinks( List<BaseLink> value) {
        this.ipmpLinks = value;
    }	
    
    public void setLogicalHost(boolean logicalHost) {
        this.logicalHost = logicalHost;
    }

    public boolean isLogicalHost() {
        return logicalHost;
    }

    public void setGroupVlan(int vlan) {
        this.groupVlan = vlan;
    }

    public int getGroupVlan() {
        return groupVlan;
    }

    
    public void setGroupLinks(List<String> groupLinks) {
        this.groupLinks = groupLinks;
    }

    public List<String> getGroupLinks() {
        return groupLinks;
    }

    public void setInconsistentGroupVlans(List<Integer> inconsistentGroupVlans) {
        this.inconsistentGroupVlans = inconsistentGroupVlans;
    }

    public List<Integer> getInconsistentGroupVlans() {
        return inconsistentGroupVlans;
    }

    /**
     * Boxing first makes indexOf compare by value, so each VLAN id appears at most once, in the
     * order first added.
     */
    public void addInconsistentVlan(int vlan) {
        Integer v = vlan;
        int i = inconsistentGroupVlans.indexOf(v);
        if (i < 0) {
            inconsistentGroupVlans.add(v);
        }
    }

    public void setGroupMtu(int groupMtu) {
        this.groupMtu = groupMtu;
    }

    public int getGroupMtu() {
        return groupMtu;
    }
    
    @JsonIgnore
    public String getNetworkSyncParams() {
        StringBuffer params = new StringBuffer();
        params.append(this.getLinkName()).append(FIELD_SEPARATOR);
        params.append(this.getGroupVlan()).append(FIELD_SEPARATOR);        
        // Copying into a HashSet drops duplicates and prints in the form "[a, b]". Element order
        // follows HashSet iteration, not list order.
        params.append(new HashSet(inconsistentGroupVlans)).append(FIELD_SEPARATOR);
        params.append(new HashSet(this.getGroupLinks())).append(FIELD_SEPARATOR);
        params.append(this.getGroupMtu());
        return params.toString();
    }
}
