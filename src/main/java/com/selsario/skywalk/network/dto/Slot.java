package com.selsario.skywalk.network.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A PCI slot of the controller as the network page shows it: its id, the kind of card (for
 * example "10G Ethernet" or "16 Fibre Channel") and the names of its links.
 */
public class Slot implements Serializable {
    private static final long serialVersionUID = 1L;

    private int slotId;
    private String linkType;
    private List<String> physicalLinkList = new ArrayList<String>();

    public Slot() {
    }

    public Slot(int slotId, String linkType) {
        this.slotId = slotId;
        this.linkType = linkType;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public List<String> getPhysicalLinkList() {
        return physicalLinkList;
    }

    public void setPhysicalLinkList(List<String> physicalLinkList) {
        this.physicalLinkList = physicalLinkList;
    }
}
