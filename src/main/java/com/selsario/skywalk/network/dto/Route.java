/*
 * Models one static route and converts it to and from a comma-separated line. setRouteParams
 * accepts a CIDR prefix for type "network" or a dotted mask for type "netmask", and stores both as
 * "network" with a dotted mask. toRouteParams turns the mask back into a prefix for "network"
 * routes. IPInterface performs both conversions.
 */
package com.selsario.skywalk.network.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class Route extends BaseDomain {
    private static final long serialVersionUID = -8326679040256497823L;
    
    private String type;
    private String ip;
    private String mask;
    private String gateway;
    private boolean permanent;
    private String ifp = "";
    private boolean floating = false;
    protected static final String FIELD_SEPARATOR = ",";

    public Route() {
    }

    public Route(String params) {
        this.setRouteParams(params);
    }
	
    public void setRouteParams(String routeParams) {
        if (routeParams == null || routeParams.isEmpty()) {
            return;
        }

        String[] params = routeParams.split(",");
        if (params.length >= 4) {
            type = params[0];
            ip = params[1];
            // For any other type the mask is not set. The local mask variable shadows the field.
            if (type.equals("network")) {
                String mask = IPInterface.cidr2mask(params[2]);
                this.setMask(mask);
            } else if (type.equals("netmask")) {
                type = "network";
                this.setMask(params[2]);
            }
 	    this.gateway = params[3];
 	    // Every route read from a line is marked permanent.
 	    this.permanent = true;
            if (params.length >= 5) {
                ifp = params[4];
            }
            if (params.length >= 6) {
                // Only the exact text "1" sets floating.
                floating = "1".equals(params[5]);
            }
	}	
    }
		
    public String toRouteParams() {        
        // Always writes six fields. An empty or null ip or mask becomes "null" through check,
        // while gateway and ifp are appended as they are.
        StringBuffer params = new StringBuffer();
        params.append(this.type).append(",");
        params.append(this.check(ip)).append(",");	
        if (this.type.equals("network")) {
            String cidr = IPInterface.mask2cidr(this.mask);
            params.append(this.check(cidr)).append(",");
        } else {
            params.append(this.check(mask)).append(",");
        }        
        params.append(this.gateway).append(",") ;
        params.append(this.ifp).append(",") ;
        params.append(this.floating ? "1" : "0");
        return params.toString();	
    }	
	
    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
	
    public String getGateway() {
        return this.gateway;
    }	
	
    public void setPermanent( boolean value ) {
        this.permanent = value;
    }
	
    public boolean isPermanent() {
        return this.permanent;
    }
	
    public void setType( String type ) {
       this.type = type;
    }
	
    public String getType() {
	return this.type;
    }
	
    public void setIp( String ip ) {
	this.ip = ip;
    }
	
    public String getIp() {
        return this.ip;
    }
	
    public void setMask( String mask ) {
        this.mask = mask;
    }
	
    public String getMask() {
	return this.mask;
    }
    
    public void setIfp( String ifp ) {
	this.ifp = ifp;
    }
	
    public String getIfp() {
        return this.ifp;
    }
	
    protected String check(String value) {
        return value == null || value.isEmpty() ? "null" : value;
    }

    public boolean isFloating() {
        return floating;
    }

    public void setFloating(boolean floatingConfigured) {
        this.floating = floatingConfigured;
    }
}
