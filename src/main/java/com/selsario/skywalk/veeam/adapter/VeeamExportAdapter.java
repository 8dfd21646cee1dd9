/*
 * Maps storage datasets to Veeam clients and removes those mappings: volumes over Fibre Channel or
 * iSCSI LUN views, shares through NFS network ACLs. Each public method first resolves the dataset
 * path to a Volume or Share through the sub-project service. FC mapping matches adapter port WWNs
 * to the host groups of known initiators and adds views on a default FC target group. iSCSI
 * mapping finds or creates a "Veeam-InitiatorGroup-<iqn>" host group and initiator, then reuses or
 * creates a view. Both report the target ports or addresses a client can log in to, together with
 * the LUN number. The two share-mapping methods are synchronized on the adapter instance, so their
 * read-modify-save of a share's ACL list never interleaves with each other.
 */
package com.selsario.skywalk.veeam.adapter;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.fc.service.IFcService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.ISubProjectService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.veeam.dto.VeeamFcAdapter;
import com.selsario.skywalk.veeam.dto.VeeamFcExportDetail;
import com.selsario.skywalk.veeam.dto.VeeamIscsiExportDetail;
import com.selsario.skywalk.veeam.dto.VeeamNfsExport;
import com.selsario.solaris.lib.stmf.StmfGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service under the bean name "VeeamExportAdapter". It holds no mutable
 * state of its own, and all work is delegated to the injected services.
 */
@Service(value = "VeeamExportAdapter")
public final class VeeamExportAdapter implements IVeeamExportAdapter {
    /**
     * Collaborators are injected once through the constructor and never reassigned; serviceManager
     * is used only to reach the peer node's services.
     */
    private final ProjectService projService;
    private final SubProjectService subProjectService;
    private final FcService fcService;
    private final IscsiService iscsiService;
    private final VolumeService volumeService;
    private final NetworkService networkService;
    private final ServiceManager serviceManager;

    private final Logger logger = LoggerFactory.getLogger(VeeamExportAdapter.class);

    @Autowired
    public VeeamExportAdapter(ProjectService projService,
                              SubProjectService subProjectService,
                              FcService fcService,
                              IscsiService iscsiService,
                              VolumeService volumeService,
                              NetworkService networkService,
                              ServiceManager serviceManager){
        this.projService = projService;
        this.subProjectService = subProjectService;
        this.fcService = fcService;
        this.iscsiService = iscsiService;
        this.volumeService = volumeService;
        this.networkService = networkService;
        this.serviceManager = serviceManager;
    }

    /**
     * Casting the looked-up sub-project to Volume means a path naming a share fails with
     * ClassCastException; a missing path passes the cast as null and is rejected just below.
     */
    @Override
    public List<VeeamFcExportDetail> createMappingForFcLun(String datasetPath, VeeamFcAdapter[] adapters, short[] occupiedLunNumbers, boolean readOnly){
        logger.trace("Creating mapping for FC LUN: {}, for Veeam adapters: {}", datasetPath, getAdapterPortString(adapters));
        Volume vol = (Volume) subProjectService.getSubProject(datasetPath);
        logger.trace("Found volume for dataset path: {}",datasetPath);

        if(vol == null) {
            throw new ZebiException("Cannot create mapping. Cannot find volume: "+datasetPath,ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // occupiedLunNumbers is passed through to view creation, and the result holds one entry
        // per active target port per matching view.
        return generateExportDetailsForAdapterMappings(adapters,occupiedLunNumbers,readOnly, vol);
    }

    /**
     * Unlike the FC variant, this takes a single initiator name and ignores caller-supplied
     * occupied LUN numbers; an empty array is used when a view must be created.
     */
    @Override
    public List<VeeamIscsiExportDetail> createMappingForIscsiLun(String datasetPath, String iqn, boolean readOnly) {
        logger.trace("Creating mapping for iSCSI LUN: {}, for Veeam iqn: {}, as {}",datasetPath, iqn, readOnly ? "readOnly" : "write");
        Volume vol = (Volume) subProjectService.getSubProject(datasetPath);
        logger.trace("Found volume for dataset path: {}",datasetPath);

        if(vol == null) {
            throw new ZebiException("Cannot create mapping. Cannot find volume: "+datasetPath,ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        return generateExportDetailsForIqnMappings(iqn,readOnly,vol);
    }

    @Override
    public synchronized VeeamNfsExport createMappingForShare(String datasetPath, List<String> ipAddresses, boolean readonly) {
        Share share = (Share) subProjectService.getSubProject(datasetPath);
        if(share == null) {
            throw new ZebiException("Cannot create mapping. Cannot find share: "+datasetPath,ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        logger.trace("IP addresses to be mapped to share...");
        ipAddresses.forEach(logger::trace);
        // This only changes the in-memory share; it reaches storage only through the save in
        // setNetworkACLSOnShare.
        share.setSharenfs("on");

        ArrayList<NetworkACL> aclList = share.getNfsNetworkACLList();
        logger.trace("Existing IP's...");
        aclList.forEach(acl-> logger.trace(acl.getIP()));

        // Sized for the worst case, where no existing entry is dropped.
        ArrayList<NetworkACL> updatedAclList = new ArrayList<>(aclList.size()+ipAddresses.size());
        // Holds the "@"-prefixed form of each requested IP, so existing entries, compared as
        // stored, can be filtered against it.
        Set<String> acldIps = new HashSet<>();

        for (String ip : ipAddresses) {
            logger.trace("Creating network ACL for IP: {}",ip);
            // Requests may arrive with or without the leading "@"; normalizing both sides makes
            // the comparison at the existing-entry filter work either way.
            String convertedIp = addAtChar(ip);
            NetworkACL nAcl = new NetworkACL();
            nAcl.setShareType("NFS");
            nAcl.setIP(convertedIp);
            // Every entry added by this method grants root access, whether read-only or
            // read-write.
            nAcl.setRootAccessForNFS(true);
            if(readonly) {
                nAcl.setAccessMode("Read-Only");
            } else {
                nAcl.setAccessMode("Read-Write");
            }
            updatedAclList.add(nAcl);
            acldIps.add(convertedIp);
        }

        for(NetworkACL acl : aclList) {
            if(!acldIps.contains(acl.getIP())){
                logger.trace("Adding existing network ACL, IP: {}, to updated ACL list",acl.getIP());
                updatedAclList.add(acl);
            }
        }

        // The list is empty only when no IPs were requested and the share had no ACLs; then no
        // save is made and the returned export still lists the pool's service IPs.
        if(updatedAclList.size()>0) {
            logger.trace("Updated ACL list to be set on share...");
            updatedAclList.forEach(acl-> logger.trace(acl.getIP()));
            setNetworkACLSOnShare(share, updatedAclList);
        }

        // The client receives every service IP of the share's pool plus the mount point, not only
        // addresses tied to the requested IPs.
        return new VeeamNfsExport(networkService.getServiceIPListByPool(share.getPoolName()), share.getMountPoint());
    }

    /**
     * Delegates with checkAdditionalInitiators false, so views are removed even if other
     * initiators share the host group.
     */
    @Override
    public void deleteMappingFromFcLun(String datasetPath, VeeamFcAdapter[] adapters){
        deleteMappingFromFcLun(datasetPath, adapters, false);
    }

    /**
     * Candidate host groups are those that appear in the volume's views and also contain one of
     * the adapters' initiators. For each one, only the view pairing it with the default FC target
     * group is removed; views to other target groups stay.
     */
    @Override
    public void deleteMappingFromFcLun(String datasetPath, VeeamFcAdapter[] adapters, boolean checkAdditionalInitiators){
        Volume vol = (Volume) subProjectService.getSubProject(datasetPath);
        List<String> adapterList = new ArrayList<>();
        HashSet<String> hostGroups = new HashSet<>();
        vol.getViewList().forEach(view -> hostGroups.add(view.getHostGroup().getHostGroupName()));
        // Keeps only host groups that both have a view on this volume and map at least one given
        // adapter.
        hostGroups.retainAll(getMatchingFcHostGroups(adapters));
        // Computed from the volume's active-only flag exactly as at creation, so deletion targets
        // the same target group the view was created with.
        String defaultTargetGroup = getDefaultFcTargetGroupName(vol);
        logger.info("Found {} host groups for {}", hostGroups.size(), datasetPath);
        // Uses the same "wwn." plus uppercase form as getMatchingFcHostGroups, so removeAll below
        // can match host group member names.
        Arrays.stream(adapters).forEach( a -> adapterList.add(normalizeFcInitiatorName(a.portWWN)));
        for(String hostGroup : hostGroups){
            if(checkAdditionalInitiators){
                List<String> hgMembers = fcService.listHostGroupMember(hostGroup);
                // Example: members [wwn.A, wwn.B] and adapters [a] leave [wwn.B], so the group is
                // skipped. With members [wwn.A] alone the list empties and the view is deleted.
                hgMembers.removeAll(adapterList);
                if(!hgMembers.isEmpty()){
                    logger.info("Additional initiators detected in this hostgroup {}, so not deleting the mapping.", hostGroup);
                    continue;
                }
            }
            logger.trace("Removing view for host group: {} from volume: {}",hostGroup, datasetPath);
            deleteViewFromLun(vol,hostGroup,defaultTargetGroup);

        }
    }

    /**
     * Only views whose host group has the generated "Veeam-InitiatorGroup-" name are deleted. A
     * view made under another host group, one the iqn already belonged to when mapped, is left in
     * place.
     */
    @Override
    public void deleteMappingFromIscsiLun(String datasetPath, String iqn) {
        Volume vol = (Volume) subProjectService.getSubProject(datasetPath);

        logger.trace("Found volume for path: {}, proceeding to delete views mapping iqn: {}",datasetPath,iqn);
        iscsiService.listViews(vol.getLuName()).stream()
                .filter(v -> v.getHostGroup().getHostGroupName().equals("Veeam-InitiatorGroup-"+iqn))
                .forEach(v-> {
                    logger.trace("Deleting view mapping hg: {}, from volume.",v.getHostGroup().getHostGroupName());
                    volumeService.deleteViewFromVolume(v,vol);
                });
    }

    /**
     * Removes every view on the volume, Veeam-created or not.
     */
    @Override
    public void deleteAllViewsFromVolume(String datasetPath) {
        Volume v = (Volume) subProjectService.getSubProject(datasetPath);
        volumeService.deleteAllViewsFromVolume(v);
    }

    /**
     * Removes the ACL entries for the given IPs and saves the rest. The save happens even when
     * nothing matched or when the list ends up empty.
     */
    @Override
    public synchronized void deleteMappingFromShare(String datasetPath, List<String> ipAddresses) {
        Share share = (Share) subProjectService.getSubProject(datasetPath);
        ipAddresses.forEach(ip->logger.trace("IP to remove from share: {}",ip));
        // The protocol check runs before any ACL change, so an unsupported share is rejected
        // without being modified.
        subProjectService.checkIfOperationIsSupportedByProtocol(share, "NFS");

        ArrayList<NetworkACL> aclList = share.getNfsNetworkACLList();
        logger.trace("Found {} ACL's on share {}",aclList.size(),datasetPath);
        aclList.forEach(acl -> logger.trace("Existing IP: {}",acl.getIP()));
        // Requested IPs are normalized to the "@" form so they match the stored entries, whichever
        // form the caller used.
        Set<String> ipSet = ipAddresses.stream().map(ip->addAtChar(ip)).collect(Collectors.toSet());
        logger.trace("Removing requested IP's");
        aclList.removeIf((networkACL -> ipSet.contains(networkACL.getIP())));
        logger.trace("ACL list now contains {}",aclList.size());
        aclList.forEach(acl -> logger.trace("Remaining IP: {}",acl.getIP()));
        setNetworkACLSOnShare(share, aclList);
    }

    /**
     * For a volume, reports whether it has any LUN view; for a share, whether it has any NFS ACL
     * entry. A null lookup result fails both instanceof tests and also ends in the exception.
     */
    @Override
    public boolean hasViewsOrAcls(String datasetPath) {
        SubProject subProject = subProjectService.getSubProject(datasetPath);
        if (subProject instanceof Volume) {
            Volume v = (Volume) subProject;
            return !v.getViewList().isEmpty();
        } else if (subProject instanceof Share) {
            Share s = (Share) subProject;
            return !s.getNfsNetworkACLList().isEmpty();
        } else {
            throw new ZebiException("Unrecognized subproject type.  Subproject was not an instance of Share or Volume");
        }
    }

    /**
     * Builds a map from normalized initiator WWN to host group name, then looks up each adapter's
     * normalized WWN. Adapters with no registered initiator, and initiators without a host group,
     * contribute nothing. The result holds distinct names. Example: initiator port "abc" in HG1 is
     * keyed "wwn.ABC", and adapter port "ABC" normalizes to the same key, so HG1 is returned.
     */
    @Override
    public HashSet<String> getMatchingFcHostGroups(VeeamFcAdapter[] adapters){
        logger.trace("Getting matching host groups for FC adapters...");
        HashSet<String> hostGroups = new HashSet<>();
        HashMap<String, String> initiatorHostGroups = new HashMap<>();
        for(FcRemoteHbaPort fci : fcService.getFcInitiatorList() ){
            HostGroup hg = fci.getHostGroup();
            if(hg !=null){
                logger.trace("Normalized existing initiator port WWN: {}",normalizeFcInitiatorName(fci.getPortWWN()));
                // If two initiators normalize to the same key, the later one's host group
                // overwrites the earlier one.
                initiatorHostGroups.put(normalizeFcInitiatorName(fci.getPortWWN()),fci.getHostGroup().getHostGroupName());
            }
        }

        for(VeeamFcAdapter adapter : adapters){
            logger.trace("Normalized incoming initiator port WWN: {}",normalizeFcInitiatorName(adapter.portWWN));
            if (initiatorHostGroups.containsKey(normalizeFcInitiatorName(adapter.portWWN))){
                hostGroups.add(initiatorHostGroups.get(normalizeFcInitiatorName(adapter.portWWN)));
            }
        }
        return hostGroups;
    }

    @Override
    public boolean hasFcHba(){
        // True when the local port list fetched with the true flag is non-empty; peer ports are
        // not consulted here.
        return fcService.getFcHbaPortList(true).size() > 0;
    }

    /**
     * Walks every host group whose name has the Veeam prefix. For each member initiator it removes
     * the group's views from mapped volumes and then deletes the initiator. Finally it deletes the
     * host group itself. Failures are logged and skipped, and the method returns only the
     * initiators that were actually deleted.
     */
    @Override
    public List<String> deleteVeeamGeneratedInitiatorsAndHostGroups(){
        Set<String> attemptedDeletedInitiators = new HashSet<>();
        List<String> successfullyDeletedInitiators = new LinkedList<>();
        for(HostGroup hg : iscsiService.listHostGroup()){
            logger.trace("Checking if {}, is a Veeam InitiatorGroup.",hg.getHostGroupName());
            if(hg.getHostGroupName().startsWith("Veeam-InitiatorGroup-")){
                logger.trace("Deleting initiators that are members of {} ",hg.getHostGroupName());
                for(String host : iscsiService.listHostGroupMember(hg.getHostGroupName())){
                    logger.trace("Checking if {} has already been deleted.",host);
                    // The set add comes first and short-circuits. An initiator listed in several
                    // Veeam groups is processed only under the first group visited, and it counts
                    // as attempted even when that attempt fails.
                    if( attemptedDeletedInitiators.add(host) && removeVeeamViewFromAssociatedVolumes(hg, host)){
                        successfullyDeletedInitiators.add(host);
                    }
                }
                // The host group deletion is attempted even when some member initiators could not
                // be removed; an error here is logged, and the loop moves on to the next group.
                try {
                    logger.trace("Deleting {}.", hg.getHostGroupName());
                    iscsiService.deleteHostGroup(hg.getHostGroupName());
                } catch (Exception e){
                    logger.warn("Failed to delete Veeam host group: {}, Error:\n{}", hg.getHostGroupName(), e);
                }
            }
        }
        return successfullyDeletedInitiators;
    }

    /**
     * Returns true only when every step completed, ending with the initiator deletion. Any
     * exception outside the peer lookup is caught, logged, and turns the result into false, so
     * earlier view deletions stay done.
     */
    private boolean removeVeeamViewFromAssociatedVolumes(HostGroup hg, String host) {
        boolean success = false;
        try {
            logger.trace("Host {} is still in use removing, removing all views with this host group.",host);
            List<String> mappedVols = iscsiService.getVolumePathsMappedToHostGroup(hg.getHostGroupName());
            if(mappedVols != null){
                for(String path : mappedVols){
                    logger.trace("Getting volume for path {}.", path);
                    Volume v = null;
                    // insert "/Local" after the pool name to get the dataset path
                    int firstSlash = path.indexOf("/");
                    // Example: "tank/vol1" becomes "tank/Local/vol1". A path with no "/" makes
                    // substring(0, -1) throw, which the outer catch turns into a false result.
                    String localizedPath = path.substring(0,firstSlash) + "/Local" + path.substring(firstSlash);
                    // Datasets not present on this node are looked up on the peer, and views are
                    // then removed through the same local services using that volume.
                    if(projService.checkIfDatasetExists(localizedPath, true)){
                        logger.trace("Dataset exists locally, path {}.",localizedPath);
                        v = (Volume) subProjectService.getSubProject(localizedPath);
                    } else {
                        logger.trace("Checking peer for dataset, path {}.",localizedPath);
                        try {
                            // A peer failure leaves v null, so only this dataset is skipped and
                            // the remaining paths are still processed.
                            v = (Volume) serviceManager.getPeerService(ISubProjectService.class).getSubProject(localizedPath);
                        } catch (Exception e){
                            logger.warn("Failed to contact peer, skipping removal of any existing views containing a Veeam host for this dataset {}. Error:\n{}"
                                    , localizedPath, e);
                        }
                    }

                    if(v == null){
                        logger.trace("Dataset not found, path {}.",localizedPath);
                        continue;
                    }
                    logger.trace("Removing views mapping {} from volume {}", hg.getHostGroupName(), path);
                    // Copied into a final local because v is reassigned in the loop and cannot be
                    // captured by the lambda.
                    Volume caputredVol = v;
                    iscsiService.listViews(v.getLuName()).stream()
                            .filter(itv -> itv.getHostGroup().getHostGroupName()
                                    .equals(hg.getHostGroupName()))
                            .forEach(itv -> volumeService.deleteViewFromVolume(itv, caputredVol));
                }
            }
            logger.trace("Deleting {}.",host);
            iscsiService.deleteIscsiInitiator(iscsiService.getIscsiInitiator(host));
            success = true;
        } catch ( Exception ex){
            logger.warn("Failed to delete iSCSI initiator: {}. Error:\n{}", host, ex);
        }
        return success;
    }


    /**
     * Builds a view request with LUN number -1 and rejects it when validateAddViewToVolume returns
     * true. Otherwise it adds the view and returns the matching view from the updated list, found
     * by host and target group name. Callers take the LUN number from that returned view, not from
     * the request.
     */
    private ITView createITView(boolean readOnly, Volume vol, String defaultTargetGroupName, String defaultVeeamInitiatorGroupName, short[] occupiedLunNumbers){
        logger.trace("Creating view for {} from {} to {} as {}",vol.getZfsDataSetName(),defaultVeeamInitiatorGroupName,defaultTargetGroupName, readOnly ? "readonly" : "write");
        ITView viewToAdd = iscsiService.getITView((short) -1,defaultVeeamInitiatorGroupName,defaultTargetGroupName,readOnly);
        if (volumeService.validateAddViewToVolume(vol, viewToAdd)){
            throw new ZebiException("Mapping already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }
        logger.trace("ITView is {}",viewToAdd.getReadOnly() ? "readonly" : "write");
        // occupiedLunNumbers is passed to addViewToVolume along with the false flag; the FC path
        // forwards the caller's array, and the iSCSI path passes an empty one.
        List<ITView> currentViews = volumeService.addViewToVolume(viewToAdd,vol,false, occupiedLunNumbers);
        return currentViews.stream().filter(v -> v.getHostGroup().getHostGroupName().equals(defaultVeeamInitiatorGroupName)
                && v.getTargetGroup().getTargetGroupName().equals(defaultTargetGroupName))
                .findFirst().orElseThrow(() -> new ZebiException("Failed to find newly created view for dataset: "
                        + vol.getZfsDataSetName() +
                        ", host group: " +defaultVeeamInitiatorGroupName+
                        ", target group: "+defaultTargetGroupName)
                );

    }

    /**
     * Looked up per pool; a pool without a default iSCSI target group aborts the mapping before
     * any view is created.
     */
    private TargetGroup getDefaultIscsiTargetGroup(String poolName) {
        TargetGroup defaultTargetGroup = iscsiService.getDefaultTargetGroupByPool(poolName);

        if(defaultTargetGroup==null){
            throw new ZebiException("Could not find the default target group!");
        }
        return defaultTargetGroup;
    }

    /**
     * An existing initiator is returned unchanged even if it belongs to a different host group. A
     * new one requires the host group to exist already, then is saved, followed by the CCR update,
     * and only then added to the group.
     */
    private IscsiInitiator createIscsiInitiatorIfNotExists(String iqn, String hostGroup) {
        NameFormat.validateIscsiInitiatorName(iqn);
        IscsiInitiator initiator = iscsiService.getIscsiInitiator(iqn);
        if (initiator == null) {
            logger.trace("Initiator does not exist creating new one.");
            HostGroup hg = iscsiService.getHostGroup(hostGroup);
            if (hg == null) {
                throw new ZebiException(String.format("Cannot create iscsi initiator, host group: %s intended to contain new initiator does not exist!", hostGroup));
            }
            initiator = new IscsiInitiator();
            initiator.setInitiatorName(iqn);
            initiator.setHostGroup(hg);
            // The alias reuses the full iqn after "Veeam-", so generated initiators can be told
            // apart by alias.
            initiator.setAlias("Veeam-" + iqn);
            logger.trace("Saving new initiator and updateCCR.");
            iscsiService.saveIscsiInitiator(initiator, true, true);
            iscsiService.updateCCR();
            iscsiService.addInitiatorToHostGroup(initiator);
        }
        return initiator;
    }

    /**
     * Returns the host group of the first initiator whose name equals iqn exactly, or null. Any
     * exception inside the pipeline is swallowed at trace level, including an initiator whose host
     * group is null, and also yields null.
     */
    private String getHostGroupNameFromIqn(String iqn) {
        String hostGroupName = null;
        try {
            hostGroupName = iscsiService.getIscsiInitiatorList()
                    .stream()
                    .filter(i -> i.getInitiatorName().equals(iqn))
                    .findFirst()
                    .map(iscsiInitiator -> iscsiInitiator.getHostGroup().getHostGroupName())
                    .orElse(null);
        } catch(Exception e){logger.trace("getIscsiInitiatorList() threw Exception ",e); }
        return hostGroupName;
    }

    /**
     * Resolves a host group for the iqn, creating the generated group and initiator when none is
     * found, then reuses or creates a view and turns it into export details.
     */
    private List<VeeamIscsiExportDetail> generateExportDetailsForIqnMappings(String iqn, boolean readOnly, Volume vol) {
        logger.trace("Setting up views for vol: {}",vol.getName());
        logger.trace("Getting matching host group for given IQN");
        String hostGroupName = getHostGroupNameFromIqn(iqn);
        if (hostGroupName == null) {
            String newHostGroup = "Veeam-InitiatorGroup-"+iqn;
            logger.trace("Host group {} is not associated with {}",newHostGroup,iqn);
            // The group may already exist from an earlier run even though no initiator points to
            // it, so it is created only when the check returns null.
            StmfGroup stmfGroup = iscsiService.checkHostGroup(newHostGroup);
            if (stmfGroup == null) {
                logger.trace("Host group does not exist, creating host group, name: {}",newHostGroup);
                iscsiService.createHostGroup(newHostGroup);
            }
            // An initiator can exist here when the lookup returned null because its host group was
            // unreadable. It is deleted so the next step recreates it inside the generated group.
            IscsiInitiator initiator = iscsiService.getIscsiInitiator(iqn);
            if(initiator != null) {
                logger.trace("Cleaning up partially created Initiator: {}",initiator.getInitiatorName());
                iscsiService.deleteIscsiInitiator(initiator);
            }
            createIscsiInitiatorIfNotExists(iqn,newHostGroup);
            hostGroupName = newHostGroup;
        }

        String captureHostGroupName = hostGroupName;
        // An existing view for the host group is reused as is, whatever its read-only flag or
        // target group. readOnly and the default target group apply only when a view must be
        // created.
        ITView viewToExport =
                iscsiService.listViews(vol.getLuName()).stream().filter(v -> v.getHostGroup()
                        .getHostGroupName()
                        .equals(captureHostGroupName))
                        .findFirst()
                        .orElseGet(() -> createITView(readOnly, vol, getDefaultIscsiTargetGroup(vol.getPoolName()).getTargetGroupName(), captureHostGroupName,
                                new short[]{}
                                ));

        // The reported target group and LUN come from the chosen view, so a reused view reports
        // its own target group rather than the pool default.
        return createVeeamIscsiExportDetails(vol.getPoolName(),viewToExport.getTargetGroup(), viewToExport.getLunNbr());
    }

    /**
     * Throws when no adapter maps to a host group. Views are created only for host groups with no
     * view on this LU, then the views are listed again so new LUN numbers are included.
     */
    private List<VeeamFcExportDetail> generateExportDetailsForAdapterMappings(VeeamFcAdapter[] adapters, short [] occupiedLunNumbers, boolean readOnly, Volume vol) {
        logger.trace("Getting distinct set of host groups for initiators associated with given FC ports.");
        HashSet<String> hostGroups = getMatchingFcHostGroups(adapters);

        if(hostGroups.isEmpty()){
            throw new ZebiException("No matching matching initiators found for FC ports: "+getAdapterPortString(adapters));
        }

        String defaultTargetGroupName = getDefaultFcTargetGroupName(vol);
        Set<String> existingHostGroups = fcService.listViews(vol.getLuName()).stream().map(v -> v.getHostGroup().getHostGroupName()).collect(Collectors.toSet());
        for(String hg : hostGroups){
            if(!existingHostGroups.contains(hg)) {
                createITView(readOnly, vol, defaultTargetGroupName, hg, occupiedLunNumbers);
            }
        }

        // Any view for a matching host group contributes, including one on a target group other
        // than the default.
        return fcService.listViews(vol.getLuName()).stream()
                .filter(v-> hostGroups.contains(v.getHostGroup().getHostGroupName()))
                .flatMap(v-> createVeeamFcExportDetails(v).stream())
                .collect(Collectors.toList());
    }

    /**
     * Produces one detail per active FC port in the view's target group, each carrying the view's
     * LUN number.
     */
    private List<VeeamFcExportDetail> createVeeamFcExportDetails( ITView v) {
        logger.trace("Creating export details for host group: {} and target group: {}"
                ,v.getHostGroup().getHostGroupName()
                ,v.getTargetGroup().getTargetGroupName());

        List<VeeamFcExportDetail> veeamFcAdapters = new LinkedList<>();
        List<FcHbaPort> targets = getTargetsInFcGroup(v.getTargetGroup().getTargetGroupName());
        for (FcHbaPort t : targets) {
            logger.trace("Add target: {}",t.getPortWWN());
            veeamFcAdapters.add(new VeeamFcExportDetail(t.getNodeWWN(), t.getPortWWN(), v.getLunNbr())) ;
        }
        return veeamFcAdapters;
    }

    private String getAdapterPortString(VeeamFcAdapter[] adapters) {
        // Only used to build log and error text.
        return String.join(",",Arrays.stream(adapters).map(a->a.portWWN).collect(Collectors.toList()));
    }

    /**
     * Targets without TPG tags are reachable on every service IP of the pool, so they yield one
     * detail per pool IP. Tagged targets yield one detail per tag, using the text before its first
     * ':'. Example: a tag "x:y" gives address "x". A tag with no ':' makes substring throw.
     */
    private List<VeeamIscsiExportDetail> createVeeamIscsiExportDetails(String poolName, TargetGroup tg, short luNbr) {

        logger.trace("Creating export details, LUN Number is: {}",luNbr);

        List<VeeamIscsiExportDetail> exportDetails = new LinkedList<>();
        for (IscsiTarget t : getTargetsInIscsiGroup(tg.getTargetGroupName())) {
            logger.trace("Add targets to output.");
            String tn = t.getTargetName();

            if (t.getTpgTagList() == null || t.getTpgTagList().size() == 0) {
                logger.trace("target: {}, contained no tpg tags, using all IPs assigned to pool",tn);
                for (String ip : networkService.getServiceIPListByPool(poolName)) {
                    logger.trace("Add target by pool IP: {}",ip);
                    exportDetails.add(new VeeamIscsiExportDetail(luNbr, ip,tn));
                }
                continue;
            }

            logger.trace("Adding target: {}, with {} tpg tags",tn,t.getTpgTagList().size());
            for (String tpgt : t.getTpgTagList()) {
                logger.trace("Add target: {}",tpgt);
                exportDetails.add(new VeeamIscsiExportDetail(luNbr, tpgt.substring(0,tpgt.indexOf(':')),tn));
            }
        }
        return exportDetails;
    }

    private String getDefaultFcTargetGroupName(Volume vol){
        // Active-only volumes use the pool-specific NPIV target group; all others use the fixed
        // default FC target group name.
        return vol.isActiveOnly() ? FcService.getDefaultNpivTargetGroupName(vol.getPoolName()) : "default-fc-target-group";
    }

    /**
     * Targets with no target group or a null group name never match.
     */
    private List<IscsiTarget> getTargetsInIscsiGroup(String groupName){

        List<IscsiTarget> targets = new LinkedList<>();
        for (IscsiTarget t : iscsiService.getIscsiTargetList()) {
            TargetGroup tg = t.getTargetGroup();
            if(tg != null){
                String tgn = tg.getTargetGroupName();
                if (tgn != null && tgn.equals(groupName)){
                    targets.add(t);
                }
            }
        }
        return targets;
    }

    /**
     * Combines peer ports, fetched first, with local ports, skips ports whose status is false, and
     * keeps those in the named target group. If the peer call throws, the list stays empty and
     * only local ports are used.
     */
    private List<FcHbaPort> getTargetsInFcGroup(String groupName){
        List<FcHbaPort> targets = new LinkedList<>();
        logger.trace("Get FC targets in {}",groupName);
        List<FcHbaPort> fullPortList = new LinkedList<>();
        List<FcHbaPort> peerPortList = new LinkedList<>();
        try {
            peerPortList = serviceManager.getPeerService(IFcService.class).getFcHbaPortList(true);
        } catch (Exception e) {
            logger.warn("Unable to contact peer to get FC ports, only local ports will be used for export.");
        }
        fullPortList.addAll(peerPortList);
        fullPortList.addAll(fcService.getFcHbaPortList(true));

        for (FcHbaPort target : fullPortList) {
            if (!target.getStatus()) {
                logger.trace("Target: {}, status returned false, skipping.",target.getPortWWN());
                continue;
            }
            logger.trace("Checking if {} is in group.",target.getPortWWN());
            TargetGroup tg = target.getTargetGroup();
            if(tg != null) {
                String tgn = tg.getTargetGroupName();
                logger.trace("Target {} is part of group {}.",target.getPortWWN(),tgn);
                if(tgn!=null && tgn.equals(groupName)){
                    logger.trace("Adding target {} to be returned.",target.getPortWWN());
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    /**
     * Example: "21ab" becomes "wwn.21AB". Both stored and incoming WWNs go through this, so
     * matching ignores case; a null name throws.
     */
    private String normalizeFcInitiatorName(String fcName) {
        return "wwn."+fcName.toUpperCase();
    }

    /**
     * Sets the list and the override flag before saving. A false save result becomes an exception
     * carrying the general error's message, so callers never see a silent failure.
     */
    private void setNetworkACLSOnShare(Share share, ArrayList<NetworkACL> aclList){
        share.setNfsNetworkACLList(aclList);
        share.setOverrideSharenfs(true);
        logger.trace("Set aclList and override share nfs");
        boolean result = subProjectService.saveNFSPropertiesOfShare(share);
        if (result == false) {
            throw new ZebiException(ZebiErrorCode.EZEBI_GENERAL.getErrorDetails().getErrorMessage());
        }
    }


    private String addAtChar(String IP) {
        if('@' == IP.charAt(0)){
            return IP;
        }
        else{
            return "@" + IP;
        }
    }

    /**
     * Deletes only the view pairing exactly these host and target group names; when none matches,
     * it logs at debug level and returns without error.
     */
    private void deleteViewFromLun(Volume vol , String hostGroupName, String targetGroupName){
        ITView view = findITView(vol.getViewList(),hostGroupName, targetGroupName);
        if(view!=null){
            logger.debug("Found view, deleting...");
            volumeService.deleteViewFromVolume(view,vol);
        }
        else{
            logger.debug("No view with {} and {} found.",hostGroupName, targetGroupName);
        }
    }

    /**
     * Returns the first view whose host and target group names both equal the arguments. A null
     * list, null entries, or null group names never match, and the result is null when nothing
     * matches.
     */
    private ITView findITView(List<ITView> viewList, String initiatorGroupName, String targetGroupName ) {
        if (viewList!=null){
            for (ITView itView: viewList){
                if (itView != null){
                    String vHostGroupName = itView.getHostGroup().getHostGroupName();
                    String vTargetGroupName = itView.getTargetGroup().getTargetGroupName();
                    if (vHostGroupName!=null
                            && vHostGroupName.equals(initiatorGroupName)
                            && vTargetGroupName!=null
                            && vTargetGroupName.equals(targetGroupName)){
                        return itView;
                    }
                }
            }
        }
        return null;
    }
}
