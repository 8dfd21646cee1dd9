package com.selsario.skywalk.iscsi.dto;

import java.io.Serializable;

/**
 * An iSCSI target portal group: its tag name and the portals (ip[:port]) it holds.
 */
public class IscsiTpg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String[] portalList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getPortalList() {
        return portalList;
    }

    public void setPortalList(String[] portalList) {
        this.portalList = portalList;
    }
}
