/*
 * Holds the array-level management host name and address, domain name, netmask and gateway, plus
 * one SystemHost for each of the two hosts, A and B. It has plain getters and setters and no
 * validation. Every field starts null, and the two hosts are stored as given, with no checks
 * between them.
 */
package com.selsario.skywalk.network.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class ArraySystemHost extends BaseDomain {
    private static final long serialVersionUID = 1L;

    private String arrayMgmtHostName;
    private String arrayMgmtAddress;
    private String domainName;
    private String netmask;
    private String gateway;


    // server host configs
    private SystemHost systemHostA;
    /**
     * Stored independently of systemHostA. Nothing here checks that the two hosts differ or agree
     * with the shared netmask and gateway.
     */
    private SystemHost systemHostB;

    public String getArrayMgmtHostName() {
        return arrayMgmtHostName;
    }

    public void setArrayMgmtHostName(String arrayMgmtHostName) {
        this.arrayMgmtHostName = arrayMgmtHostName;
    }

    public String getArrayMgmtAddress() {
        return arrayMgmtAddress;
    }

    public void setArrayMgmtAddress(String arrayMgmtAddress) {
        this.arrayMgmtAddress = arrayMgmtAddress;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public SystemHost getSystemHostA() {
        return systemHostA;
    }

    public void setSystemHostA(SystemHost systemHostA) {
        this.systemHostA = systemHostA;
    }

    public SystemHost getSystemHostB() {
        return systemHostB;
    }

    public void setSystemHostB(SystemHost systemHostB) {
        this.systemHostB = systemHostB;
    }
}
