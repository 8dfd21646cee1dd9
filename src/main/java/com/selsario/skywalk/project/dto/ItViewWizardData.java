/*
 * Carries the iSCSI target and initiator wizard input: a protocol flag, flags for which targets,
 * initiators, groups and CHAP settings to create or edit, plus the target, initiator list and
 * group member lists. The flags default to false except the protocol flag, which defaults to true.
 * No method here links the flags to the data fields, so a caller can set createTarget without a
 * target.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class ItViewWizardData extends BaseDomain {

    private static final long serialVersionUID = 1L;

    /**
     * Whether it is iSCSI protocol.
     */
    private boolean iscsiProtocol = true;

    /**
     * Whether it to create target.
     */
    private boolean createTarget = false;

    /**
     * Whether to create initiator.
     */
    private boolean createInitiator = false;

    /**
     * Whether to create target group.
     */
    private boolean createTargetGroup = false;

    /**
     * Whether to create initiator group.
     */
    private boolean createInitiatorGroup = false;

    /**
     * Whether to edit target chap setting.
     */
    private boolean editTargetChap = false;

    /**
     * Whether to edit initiator chap setting.
     */
    private boolean editInitiatorChap = false;

    /**
     * The target configuration data.
     */
    private BaseTarget target;

    /**
     * The list of initator configuration data.
     */
    private List<BaseInitiator> initiatorList;

    /**
     * The list of members in target group
     */
    private List<String> membersInTargetGroup;

    /**
     * The list of members in initiator group
     */
    private List<String> membersInInitiatorGroup;

    public boolean isIscsiProtocol() {
        return iscsiProtocol;
    }

    public void setIscsiProtocol(boolean iscsiProtocol) {
        this.iscsiProtocol = iscsiProtocol;
    }

    public boolean isCreateTarget() {
        return createTarget;
    }

    public void setCreateTarget(boolean createTarget) {
        this.createTarget = createTarget;
    }

    public boolean isCreateInitiator() {
        return createInitiator;
    }

    public void setCreateInitiator(boolean createInitiator) {
        this.createInitiator = createInitiator;
    }

    public boolean isCreateTargetGroup() {
        return createTargetGroup;
    }

    public void setCreateTargetGroup(boolean createTargetGroup) {
        this.createTargetGroup = createTargetGroup;
    }

    public boolean isCreateInitiatorGroup() {
        return createInitiatorGroup;
    }

    public void setCreateInitiatorGroup(boolean createInitiatorGroup) {
        this.createInitiatorGroup = createInitiatorGroup;
    }

    public boolean isEditTargetChap() {
        return editTargetChap;
    }

    public void setEditTargetChap(boolean editTargetChap) {
        this.editTargetChap = editTargetChap;
    }

    public boolean isEditInitiatorChap() {
        return editInitiatorChap;
    }

    public void setEditInitiatorChap(boolean editInitiatorChap) {
        this.editInitiatorChap = editInitiatorChap;
    }

    public BaseTarget getTarget() {
        return target;
    }

    public void setTarget(BaseTarget target) {
        this.target = target;
    }

    public List<BaseInitiator> getInitiatorList() {
        return initiatorList;
    }

    /**
     * The list is kept as given, so later changes by the caller are seen here.
     */
    public void setInitiatorList(List<BaseInitiator> initiatorList) {
        this.initiatorList = initiatorList;
    }

    public List<String> getMembersInTargetGroup() {
        return membersInTargetGroup;
    }

    public void setMembersInTargetGroup(List<String> membersInTargetGroup) {
        this.membersInTargetGroup = membersInTargetGroup;
    }

    public List<String> getMembersInInitiatorGroup() {
        return membersInInitiatorGroup;
    }

    public void setMembersInInitiatorGroup(List<String> membersInInitiatorGroup) {
        this.membersInInitiatorGroup = membersInInitiatorGroup;
    }
}
