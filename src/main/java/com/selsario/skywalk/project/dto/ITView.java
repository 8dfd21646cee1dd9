/*
 * Represents one LUN mapping view that links a host group to a target group, with an index, LUN
 * number, read-only flag and LUN name. Identity rests only on the two group names: toString builds
 * "[host:target]" from them, hashCode hashes that string, and equals compares the names, ignoring
 * index, LUN number, read-only flag and LUN name.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

public class ITView extends BaseDomain {

    private static final long serialVersionUID = 1L;
    /**
     * Stays -1 unless the five-argument constructor or setIndex supplies a value.
     */
    private int index = -1;
    /**
     * A short, so LUN numbers above 32767 cannot be stored; it stays -1 unless a constructor or
     * setter sets it.
     */
    private short lunNbr = -1;
    private HostGroup hostGroup;
    private TargetGroup targetGroup;
    private boolean readOnly = false;
    private String lunName;

    public ITView() {
    }

    public ITView(short lNbr, HostGroup hg, TargetGroup tg) {

        lunNbr = lNbr;
        hostGroup = hg;
        targetGroup = tg;
    }

    /**
     * Chains to the three-argument constructor, then sets index and read-only; no constructor sets
     * lunName.
     */
    public ITView(int id, short lNbr, HostGroup hg, TargetGroup tg, boolean readOnly) {

        this(lNbr, hg, tg);
        this.index = id;
        this.readOnly = readOnly;
    }

    /**
     * @return the lunName
     */
    public String getLunName() {
        return lunName;
    }

    /**
     * @param lunName the lunName to set
     */
    public void setLunName(String lunName) {
        this.lunName = lunName;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return the lunNbr
     */
    public short getLunNbr() {
        return lunNbr;
    }

    /**
     * @param lunNbr the lunNbr to set
     */
    public void setLunNbr(short lunNbr) {
        this.lunNbr = lunNbr;
    }

    /**
     * @return the hostGroup
     */
    public HostGroup getHostGroup() {
        return hostGroup;
    }

    /**
     * @param hostGroup the hostGroup to set
     */
    public void setHostGroup(HostGroup hostGroup) {
        this.hostGroup = hostGroup;
    }

    /**
     * @return the targetGroup
     */
    public TargetGroup getTargetGroup() {
        return targetGroup;
    }

    /**
     * @param targetGroup the targetGroup to set
     */
    public void setTargetGroup(TargetGroup targetGroup) {
        this.targetGroup = targetGroup;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public String toString() {
        // A missing group prints as "null(hg)" or "null(tg)", so a view with neither group prints
        // "[null(hg):null(tg)]".
        String hg = hostGroup == null ? "null(hg)" : hostGroup.getHostGroupName();
        String tg = targetGroup == null ? "null(tg)" : targetGroup.getTargetGroupName();
        return "[" + hg + ":" + tg + "]";
    }

    @Override
    public int hashCode() {
        // Derived from the group names, so changing hostGroup or targetGroup while the view sits
        // in a hash-based collection leaves it filed under its old hash.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Non-ITView arguments and null are rejected first; the same instance is then always equal
        // to itself.
        if ((obj != null && obj instanceof ITView) == false) {
            return false;
        } else if (this == obj) {
            return true;
        }

        ITView that = (ITView) obj;
        // Different instances are equal only when both host group names and both target group
        // names are present and match, so a view whose group or group name is null equals no other
        // instance.
        if (this.hostGroup != null && this.hostGroup.getHostGroupName() != null
                && that.getHostGroup() != null
                && this.hostGroup.getHostGroupName().equals(that.getHostGroup().getHostGroupName())) {
            if (this.targetGroup != null && this.targetGroup.getTargetGroupName() != null
                    && that.getTargetGroup() != null
                    && this.targetGroup.getTargetGroupName().equals(that.getTargetGroup().getTargetGroupName())) {
                return true;
            }
        }
        return false;
    }
}
