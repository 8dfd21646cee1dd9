/*
 * Describes a link aggregation built over physical links, with VLAN links on top of it, and
 * converts it to and from colon-separated strings. setAggrParams reads a six-field string, while
 * toAggrParams and getNetworkSyncParams each write their own field layout, so the three formats
 * are not interchangeable. Child links are kept in lazily created lists in which a link with the
 * same name replaces the earlier entry.
 */
package com.selsario.skywalk.network.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AggregatedLink extends BaseLink {
    private static final long serialVersionUID = 5979781346719644693L;

    private String aggrPolicy;
    private String aggrAddrPolicy;
    private String aggrLacpActivity;
    private String aggrLacpTimer;

    private List<VlanLink> vlanLinks;
    private List<PhysicalLink> physicalLinks;
    private IpmpInterface ipmpStatus;
    /**
     * Appended as the last field of toAggrParams. It defaults to an empty string, so that field is
     * empty rather than "null" unless a caller sets it.
     */
    public String linkToRemove = "";

    public AggregatedLink() {
    }

    public AggregatedLink(String aggrParams) {
        setAggrParams(aggrParams);
    }

    /**
     * Fields in order are name, policy, address policy, LACP activity, LACP timer and flags. For
     * "a:b:c:d:e:f" the name is a and the flags are f. The -1 limit keeps trailing empty fields,
     * so "a:b:c:d:e:" still gives six fields with empty flags. A null or empty string, or any
     * other field count, returns without changing anything.
     */
    public void setAggrParams(String aggrParams) {
        if (aggrParams == null || aggrParams.isEmpty()) return;

        String[] params = aggrParams.split(FIELD_SEPARATOR,-1);
        if (params.length != 6) return;

        setLinkName(params[0]);
        setAggrPolicy(params[1]);
        setAggrAddrPolicy(params[2]);
        setAggrLacpActivity(params[3]);
        setAggrLacpTimer(params[4]);
        setFlags(params[5]);
    }

    /**
     * Writes name, linkOver, MTU, policy, LACP activity, LACP timer and linkToRemove, which is not
     * the layout setAggrParams reads. A null getter value is appended as the text "null" by
     * StringBuffer.
     */
    public String toAggrParams(){

        StringBuffer params = new StringBuffer();
        params.append(getLinkName()).append(FIELD_SEPARATOR);
        params.append(getLinkOver()).append(FIELD_SEPARATOR);
        params.append(getLinkMTU()).append(FIELD_SEPARATOR);
        params.append(getAggrPolicy()).append(FIELD_SEPARATOR);
        params.append(getAggrLacpActivity()).append(FIELD_SEPARATOR);
        params.append(getAggrLacpTimer()).append(FIELD_SEPARATOR);
        params.append(linkToRemove);
        return params.toString();
    }

    public void setAggrLacpTimer(String aggrLacpTimer) {
        this.aggrLacpTimer = aggrLacpTimer;
    }

    public String getAggrLacpTimer() {
        return aggrLacpTimer;
    }

    public void setAggrLacpActivity(String aggrLacpActivity) {
        this.aggrLacpActivity = aggrLacpActivity;
    }

    public String getAggrLacpActivity() {
        return aggrLacpActivity;
    }

    public void setAggrPolicy(String aggrPolicy) {
        this.aggrPolicy = aggrPolicy;
    }

    public String getAggrPolicy() {
        return aggrPolicy;
    }

    public void setAggrAddrPolicy(String aggrAddrPolicy) {
        this.aggrAddrPolicy = aggrAddrPolicy;
    }

    public String getAggrAddrPolicy() {
        return aggrAddrPolicy;
    }

    public void setVlanLinks(List<VlanLink> vlanLinks) {
        this.vlanLinks = vlanLinks;
    }

    public List<VlanLink> getVlanLinks() {
        return vlanLinks;
    }

    public void setPhysicalLinks(List<PhysicalLink> physicalLinks) {
        this.physicalLinks = physicalLinks;
    }

    public List<PhysicalLink> getPhysicalLinks() {
        return physicalLinks;
    }

    /**
     * indexOf relies on BaseLink.equals, which matches by link name, so adding a link whose name
     * is already present drops the old entry and appends the new one at the end of the list.
     */
    public void addVlanLink(VlanLink link) {
        if (vlanLinks == null) {
            vlanLinks = new ArrayList<VlanLink>();
        }
        int i = vlanLinks.indexOf(link);
        if (i > -1){
            vlanLinks.remove(i);
        }
        vlanLinks.add(link);
    }

    public void clearVlanLink() {
        if (vlanLinks != null){
            vlanLinks.clear();
        }
    }

    /**
     * Same replace-by-name rule as addVlanLink: at most one entry per link name, with the latest
     * one at the end.
     */
    public void addPhysicalLink(PhysicalLink link) {
        if (physicalLinks == null) {
            physicalLinks = new ArrayList<PhysicalLink>();
        }
        int i = physicalLinks.indexOf(link);
        if (i > -1){
            physicalLinks.remove(i);
        }
        physicalLinks.add(link);
    }

    public void clearPhysicalLink() {
        if (physicalLinks != null){
            physicalLinks.clear();
        }
    }

    public void setIpmpStatus(IpmpInterface ipmpStatus) {
        this.ipmpStatus = ipmpStatus;
    }

    public IpmpInterface getIpmpStatus() {
        return ipmpStatus;
    }

    /**
     * Collects physical link names into a HashSet, so duplicates collapse and the order printed by
     * the set's toString, for example "[net0, net1]", is not fixed. The output is name, name set,
     * policy, LACP activity and MTU, each followed by a separator, so the result ends with ":". A
     * null physical link list yields "[]".
     */
    @JsonIgnore
    public String getNetworkSyncParams() {
        Set<String> physLinkNames = new HashSet<String>();

        for (PhysicalLink link : physicalLinks != null ? physicalLinks : new ArrayList<PhysicalLink>()) {
            physLinkNames.add(link.getLinkName());
        }

        StringBuffer params = new StringBuffer();
        params.append(getLinkName()).append(FIELD_SEPARATOR);
        params.append(physLinkNames).append(FIELD_SEPARATOR);
        params.append(getAggrPolicy()).append(FIELD_SEPARATOR);
        params.append(getAggrLacpActivity()).append(FIELD_SEPARATOR);
        params.append(getLinkMTU()).append(FIELD_SEPARATOR);

        return params.toString();
    }
}
