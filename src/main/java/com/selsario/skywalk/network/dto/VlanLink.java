/*
 * Describes a VLAN link as a BaseLink that carries a VLAN id, a parent link reference that Jackson
 * skips, and an attached IpmpInterface status.
 */
package com.selsario.skywalk.network.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class VlanLink extends BaseLink {
    private static final long serialVersionUID = 950626368925048798L;
    /**
     * vlan stays 0 until it is parsed or set.
     */
    private int vlan = 0;
    @JsonIgnore
    private BaseLink vlanParentLink;
    private IpmpInterface ipmpStatus ;    
    
    public VlanLink() {
    }
	
    public VlanLink(String vlanParams) {
        this.setVlanParams(vlanParams);
    }

    public void setVlanParams(String vlanParams) {
        if (vlanParams == null || vlanParams.isEmpty()) {
            return;
        }
        // Fields are read as name, VLAN id, link over and flags, and any count other than four
        // leaves the link unchanged. A non-numeric id makes parseInt throw NumberFormatException
        // after the name has already been set.
        String[] params = vlanParams.split(FIELD_SEPARATOR, -1);
        if (params.length == 4) { 
            this.setLinkName(params[0]);
            this.setVlan(Integer.parseInt(params[1]));
            this.setLinkOver(params[2]);
            this.setFlags(params[3]);
        }  
    }
	
    public String toVlanParams() {        
        StringBuffer params = new StringBuffer();
        params.append(this.getLinkName()).append(FIELD_SEPARATOR);		
        params.append(this.getVlan()).append(FIELD_SEPARATOR);
        params.append(this.getLinkOver()).append(FIELD_SEPARATOR); 
        // The fourth field written is the MTU, whereas setVlanParams reads flags in that position.
        params.append(this.getLinkMTU());
        return params.toString();
    }
	
    public void setVlan(int vlan) {
        this.vlan = vlan;
    }

    public int getVlan() {
        return this.vlan;
    }	

    public void setVlanParentLink(BaseLink vlanParentLink) {
	this.vlanParentLink = vlanParentLink;	
    }
    
    @JsonIgnore
    public BaseLink getVlanParentLink() {		
	return this.vlanParentLink;
    }
    
    public void setIpmpStatus(IpmpInterface ipmpStatus) {
        this.ipmpStatus = ipmpStatus ;
    }
    
    public IpmpInterface getIpmpStatus() {
        return this.ipmpStatus;
    }
}
