/*
 * Holds one complete network configuration as a plain serializable value object built on
 * BaseDomain. It carries physical and aggregated links, IPMP groups, static routes, hosts, the
 * system host, slots, FC HBA ports and interconnect links and slots. Every accessor stores or
 * returns the caller's reference directly, so later changes to a passed list show up here. Every
 * list and the system host stays null until its setter is called.
 */
package com.selsario.skywalk.network.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.fc.dto.FcHbaPort;

import java.util.ArrayList;
import java.util.List;

public class NetworkConfiguration extends BaseDomain {

    /**
     * Pins the serialization version, so serialized copies stay readable as long as this number is
     * unchanged.
     */
    private static final long serialVersionUID = -8062326380162218427L;
    private List<PhysicalLink> physicalLinkList;
    private List<AggregatedLink> aggregatedLinkList;
    private List<IpmpGroup> ipmpGroupList;
    private List<Route> staticRouteList;
    private List<Host> hostList;
    private SystemHost systemHost;
    /**
     * Defaults to 0 when never set. The class gives the number no meaning of its own.
     */
    private int clusterMode;
    /**
     * A boxed Boolean, so null is possible when the value was never set. Unboxing it directly into
     * a boolean would then throw.
     */
    private Boolean guiIpmpProbeEnabled;
    private List<Slot> slotList;
    /**
     * Defaults to false until setLocal is called.
     */
    private boolean local;
    private List<FcHbaPort> fcHbaPortList;
    /**
     * Kept separate from ipmpGroupList even though both hold IpmpGroup elements, so each list must
     * be read and set on its own.
     */
    private List<IpmpGroup> virtualIpmpGroupList;
    /**
     * Declared as the concrete ArrayList, not List, so callers must pass an ArrayList to the
     * setter.
     */
    private ArrayList<PhysicalLink> interconnectLinks;
    private List<Slot> interconnectSlots;

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setPhysicalLinkList(List<PhysicalLink> physicalLinkList) {
        this.physicalLinkList = physicalLinkList;
    }

    public List<PhysicalLink> getPhysicalLinkList() {
        return physicalLinkList;
    }

    public void setAggregatedLinkList(List<AggregatedLink> aggregatedLinkList) {
        this.aggregatedLinkList = aggregatedLinkList;
    }

    public List<AggregatedLink> getAggregatedLinkList() {
        return aggregatedLinkList;
    }

    public void setIpmpGroupList(List<IpmpGroup> ipmpGroupList) {
        this.ipmpGroupList = ipmpGroupList;
    }

    public List<IpmpGroup> getIpmpGroupList() {
        return ipmpGroupList;
    }

    public void setStaticRouteList(List<Route> staticRouteList) {
        this.staticRouteList = staticRouteList;
    }

    public List<Route> getStaticRouteList() {
        return staticRouteList;
    }

    public void setHostList(List<Host> hostList) {
        this.hostList = hostList;
    }

    public List<Host> getHostList() {
        return hostList;
    }

    public void setSystemHost(SystemHost systemHost) {
        this.systemHost = systemHost;
    }

    public SystemHost getSystemHost() {
        return systemHost;
    }

    public void setClusterMode(int clusterMode) {
        this.clusterMode = clusterMode;
    }

    public int getClusterMode() {
        return clusterMode;
    }

    public void setGuiIpmpProbeEnabled(Boolean guiIpmpProbeEnabled) {
        this.guiIpmpProbeEnabled = guiIpmpProbeEnabled;
    }

    public Boolean getGuiIpmpProbeEnabled() {
        return guiIpmpProbeEnabled;
    }

    public List<Slot> getSlotList() {
        return slotList;
    }

    public void setSlotList(List<Slot> slotList) {
        this.slotList = slotList;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public List<FcHbaPort> getFcHbaPortList() {
        return fcHbaPortList;
    }

    public void setFcHbaPortList(List<FcHbaPort> fcHbaPortList) {
        this.fcHbaPortList = fcHbaPortList;
    }

    public List<IpmpGroup> getVirtualIpmpGroupList() {
        return virtualIpmpGroupList;
    }

    public void setVirtualIpmpGroupList(List<IpmpGroup> virtualIpmpGroupList) {
        this.virtualIpmpGroupList = virtualIpmpGroupList;
    }

    /**
     * Only accepts an ArrayList. Passing a List from elsewhere means first copying it into an
     * ArrayList.
     */
    public void setInterconnectLinks ( ArrayList<PhysicalLink> interconnectLinksIn ) {
    	interconnectLinks = interconnectLinksIn;
    }

    public ArrayList<PhysicalLink> getInterconnectLinks () {
    	return interconnectLinks;
    }

    /**
     * Unlike the links, the interconnect slots take any List implementation.
     */
    public void  setInterconnectSlots ( List<Slot> interconnectSlotsIn ) {
    	interconnectSlots = interconnectSlotsIn;
    }

    public List<Slot> getInterconnectSlots () {
    	return interconnectSlots;
    }
    
}
