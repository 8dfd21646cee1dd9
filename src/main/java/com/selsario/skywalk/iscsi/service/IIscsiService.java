/*
 * Declares the iSCSI operations a node offers. It covers listing, reading, saving and deleting
 * targets and initiators, and creating and deleting target portal groups. It also filters targets
 * and initiators by volume, project or pool, reads network bindings, and sets up or removes a
 * pool's default targets. Most mutators come in overload families that add boolean flags such as
 * notify, createTargetOnly or breakIfNotNew, and the shorter forms leave those flags to the
 * implementation.
 */
package com.selsario.skywalk.iscsi.service;

import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.dto.IscsiTpg;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

import java.util.List;

/**
 * The iSCSI targets, initiators and portal groups of a node; the peer node's are reached through
 * this interface.
 */
public interface IIscsiService {

    public void migrateToActiveOnlyLuns();

    public List<IscsiTarget> getIscsiTargetList();

    /**
     * The no-argument form above takes no such flag, so callers that need the internal and remote
     * targets as well must use this overload.
     */
    public List<IscsiTarget> getIscsiTargetList(boolean includeInternalAndRemote);

    public IscsiTarget getIscsiTarget(String targetName);

    public void editTargetChap(IscsiTarget iscsiTarget);

    public void createTargetNoSync(IscsiTarget iscsiTarget, boolean notify);

    /**
     * The three saveIscsiTarget overloads differ only in whether the caller passes
     * createTargetOnly and notify, while saveIscsiTargets takes a whole list in one call.
     */
    public void saveIscsiTarget(IscsiTarget target, boolean createTargetOnly);

    public void saveIscsiTarget(IscsiTarget target, boolean createTargetOnly, boolean notify);

    public void saveIscsiTarget(IscsiTarget target);

    public void saveIscsiTargets(List<IscsiTarget> targets);

    public void deleteIscsiTarget(IscsiTarget target);

    public void deleteIscsiTarget(IscsiTarget target, boolean notify);

    public List<String> getUnusedTargetNameList();

    /**
     * Both groups are given as plain strings, so they are matched by name rather than by object.
     */
    public List<String> getApplicableTargetNameList(String targetGroupName, String resourceGroupName);

    public void createTargetPortalGroup(IscsiTpg tpg);

    public void deleteTargetPortalGroup(IscsiTpg tpg);

    public List<IscsiTpg> getTargetPortalGroupList();

    public List<IscsiInitiator> getIscsiInitiatorList();

    public List<IscsiTarget> getIscsiTargetListForVolume(Volume v);

    public List<IscsiInitiator> getIscsiInitiatorListForProject(Project project);

    public List<IscsiInitiator> getIscsiInitiatorListForVolume(Volume v);

    public List<IscsiInitiator> getIscsiInitiatorListWithChapForProject(Project project);

    public List<IscsiTarget> getIscsiTargetListForProject(Project project);

    public IscsiInitiator getIscsiInitiator(String hostName);

    public void editInitiatorChap(IscsiInitiator iscsiInitiator);

    public void createInitiatorNoSync(IscsiInitiator iscsiInitiator);

    public void createInitiatorNoSync(IscsiInitiator iscsiInitiator, boolean notify);

    /**
     * saveIscsiInitiator mirrors saveIscsiTarget but adds breakIfNotNew, which every overload
     * requires; only createInitiatorOnly and notify may be left out.
     */
    public void saveIscsiInitiator(IscsiInitiator initiator, boolean breakIfNotNew, boolean createInitiatorOnly);

    public void saveIscsiInitiator(IscsiInitiator initiator, boolean breakIfNotNew, boolean createInitiatorOnly, boolean notify);

    public void saveIscsiInitiator(IscsiInitiator initiator, boolean breakIfNotNew);

    public void deleteIscsiInitiator(IscsiInitiator initiator);

    public List<String> getUnusedInitiatorNameList();

    public List<String> getIscsiTargetNetworkBindingsByPool(String poolName);

    public List<String> getIscsiTargetNetworkBindingsByTargetGroup(TargetGroup tg);

    public void correctTargetGroupToResourceGroupAssociationIfNeeded(String poolName, String rgName);

    public List<IscsiTarget> listIscsiTargetByPool(String poolName);

    /**
     * The singular configure, group-name and unconfigure methods share the same (poolName,
     * internal) pair, so callers should pass matching values to each; the plural forms take only
     * the pool name.
     */
    public void configureDefaultIscsiTarget(String poolName, boolean internal);

    public void configureDefaultIscsiTargets(String poolName);

    public String getDefaultIscsiTargetGroupName(String poolName, boolean internal);

    public void unconfigureDefaultIscsiTarget(String poolName, boolean internal);

    public void unconfigureDefaultIscsiTargets(String poolName);
}
