/*
 * Base type for network links. It stores the link name, class, MTU, state, bridge, the link it
 * sits over and flags, and it owns a primary IP interface plus optional alias interfaces.
 * setLinkParams fills the fields from a six-field colon-separated string. Link names drive both
 * equality and the name kept on the primary IP interface, and subclasses such as aggregated links
 * reuse these fields and the separator.
 */
package com.selsario.skywalk.network.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.ArrayList;
import java.util.List;

public class BaseLink extends BaseDomain {
    private static final long serialVersionUID = 8572914895019543175L;

    /**
     * Separator used by setLinkParams here and by subclass parse and format methods. Each value is
     * split on it with a -1 limit.
     */
    public static String FIELD_SEPARATOR = ":";
    public static String LINK_PHYS = "phys";
    public static String LINK_VLAN = "vlan";
    public static String LINK_AGGR = "aggr";
    public static String LINK_IPMP = "ipmp";

    protected String flags;
    protected String linkName;
    protected String linkClass;
    protected int linkMTU = 0;
    protected String linkBridge;
    protected String linkOver;
    protected String linkState;
    /**
     * Runs before any constructor body, so the string constructor's setLinkParams can already push
     * the link name into this interface.
     */
    protected IPInterface ipInterface = new IPInterface(this);
    /**
     * Stays null until the first alias is added or a list is set.
     */
    protected List<IPInterface> ipAliases;

    /**
     * Excluded from JSON, and only set through setParentLink.
     */
    @JsonIgnore
    protected BaseLink parentLink;

    public BaseLink() {
    }

    public BaseLink(String linkParams) {
        setLinkParams(linkParams);
    }

    /**
     * Fields in order are name, class, MTU, state, bridge and linkOver. For "a:b:1500:c:d: e " the
     * MTU becomes 1500 and linkOver becomes "e" after trimming. A non-numeric MTU field throws
     * NumberFormatException from parseInt after the name and class are already set. Null or empty
     * input, or a field count other than six, returns with nothing changed.
     */
    public void setLinkParams(String linkParams) {
        if (linkParams == null || linkParams.isEmpty()) return;

        String[] params = linkParams.split(FIELD_SEPARATOR,-1);
        if (params.length != 6) return;

        setLinkName(params[0]);
        setLinkClass(params[1]);
        setLinkMTU(Integer.parseInt(params[2].trim()));
        setLinkState(params[3]);
        setLinkBridge(params[4]);
        setLinkOver(params[5]);
    }

    /**
     * Copies the same six fields that setLinkParams sets. Flags, IP interfaces and the parent link
     * are not copied. Throws NullPointerException if baseLink is null.
     */
    public void setBaseParams(BaseLink baseLink) {
        setLinkName(baseLink.getLinkName());
        setLinkClass(baseLink.getLinkClass());
        setLinkMTU(baseLink.getLinkMTU());
        setLinkState(baseLink.getLinkState());
        setLinkBridge(baseLink.getLinkBridge());
        setLinkOver(baseLink.getLinkOver());
    }

    /**
     * Also renames the current primary IP interface, so the link and its interface keep the same
     * name.
     */
    public void setLinkName(String linkName) {
        this.linkName = linkName;
        if (ipInterface != null) {
            ipInterface.setLinkName(linkName);
        }
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkClass(String linkClass) {
        this.linkClass = linkClass;
    }

    public String getLinkClass() {
        return linkClass;
    }

    public void setLinkMTU(int linkMTU) {
        this.linkMTU = linkMTU;
    }

    public int getLinkMTU() {
        return linkMTU;
    }

    /**
     * Trims surrounding whitespace, so " e " is stored as "e". Null is kept as null.
     */
    public void setLinkOver(String linkOver) {
        if (linkOver != null) {
            this.linkOver = linkOver.trim();
        } else this.linkOver = linkOver;
    }

    public String getLinkOver() {
        return linkOver;
    }

    public void setLinkState(String linkState) {
        this.linkState = linkState;
    }

    public String getLinkState() {
        return linkState;
    }


    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getFlags() {
        return flags;
    }

    /**
     * An alias index of 0 replaces the primary interface. Any other index goes into the alias
     * list, where an entry equal to ip by IPInterface.equals is removed first, so the new one ends
     * up last.
     */
    public void addIPInterface(IPInterface ip) {
        if (ip.getAliasIndex() == 0) {
            this.ipInterface = ip;
        } else {
            if (ipAliases == null) {
                ipAliases = new ArrayList<IPInterface>();
            }
            int i = ipAliases.indexOf(ip);
            if (i > -1) {
                ipAliases.remove(i);
            }
            ipAliases.add(ip);
        }
    }

    public void clearIPAliases() {
        if (ipAliases != null) {
            ipAliases.clear();
        }
    }

    /**
     * Two links with the same non-null name are equal, whatever their other fields. If this link's
     * name is null, or obj is not a BaseLink, BaseDomain.equals decides.
     */
    @Override
    public boolean equals(Object obj) {
        if (getLinkName() != null && obj instanceof BaseLink) {
            return getLinkName().equals(((BaseLink)obj).getLinkName());
        }
        return super.equals(obj);
    }

    public void setLinkBridge(String linkBridge) {
        this.linkBridge = linkBridge;
    }

    public String getLinkBridge() {
        return linkBridge;
    }

    public void setIpInterface(IPInterface ipInterface) {
        this.ipInterface = ipInterface;
    }

    public IPInterface getIpInterface() {
        return ipInterface;
    }

    public void setIpAliases(List<IPInterface> ipAliases) {
        this.ipAliases = ipAliases;
    }

    public List<IPInterface> getIpAliases() {
        return ipAliases;
    }

    /**
     * Requires ipInterface to be non-null, since the call dereferences it. The parent is assigned
     * first so that the group name computation can see it.
     */
    public void setParentLink(BaseLink baseLink){
        this.parentLink = baseLink;
        ipInterface.computeAndSetIpmpGroupName(this);
    }

    @JsonIgnore
    public BaseLink getParentLink(){
        return parentLink;
    }

    /**
     * Turns a null or empty value into the literal text "null".
     */
    protected String check(String value){
        if (value == null || value.isEmpty()){
            return "null";
        } else {
            return value;
        }
    }

    /**
     * Builds a new list each call, with the primary interface first and then the aliases in list
     * order. Adding to or removing from the result leaves the link unchanged, but its elements are
     * the link's own objects.
     */
    @JsonIgnore
    public List<IPInterface> getIpList(){
        List<IPInterface> list = new ArrayList<IPInterface>();
        if (ipInterface != null){
            list.add(ipInterface);
        }
        if (ipAliases != null){
            list.addAll(ipAliases);
        }
        return list;
    }
}
