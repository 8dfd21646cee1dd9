/*
 * Holds the Kerberos/LDAP settings that KerberosAccessService.getKerberosConfig parses from the
 * client script's output: the domain name, the search base DN and an optional list of global
 * catalog servers.
 */
package com.selsario.skywalk.service.kerberosAccess.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class KerberosConfig extends BaseDomain {

    private static final long serialVersionUID = 1L;
    
    private String domainName;
    private String searchBaseDn;
    /**
     * Stays null when the script output has no third '#' field; otherwise it holds the
     * comma-separated entries in their original order.
     */
    private List<String> gcList;
    
    public String getDomainName() {
        return domainName;
    }
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
    public String getSearchBaseDn() {
        return searchBaseDn;
    }
    public void setSearchBaseDn(String searchBaseDn) {
        this.searchBaseDn = searchBaseDn;
    }
    public List<String> getGcList() {
        return gcList;
    }
    public void setGcList(List<String> gcList) {
        this.gcList = gcList;
    }
   
}
