/*
 * Implements a CIM controller configuration service for LUN masking. It publishes one service
 * instance for the whole array and answers ExposePaths, HidePaths, DeleteProtocolController and
 * CreateProtocolControllerWithPorts. A masking view is modelled as a SCSI protocol controller
 * (SPC) whose DeviceID key is a host group name. Exposing LUs adds views that join volumes to that
 * host group and a target group, and hiding or deleting removes those views. The service beans
 * come from the Spring context in initialize, so initialize must run before any other call.
 * ExposePaths runs as a background job; the other methods run in the calling thread.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.library.ViewLibrary;
import com.selsario.smi.providers.common.BaseData;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider.SMI_LOG_LEVEL;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.common.SMIConst.MethodStatus;
import com.selsario.smi.providers.common.SMIConst.SystemScope;
import com.selsario.smi.providers.common.SelsarioSMIJob;
import com.selsario.solaris.lib.stmf.StmfException;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Each ControllerConfigurationServiceData record built by getInstrumentationData becomes one CIM
 * instance in generateInstance, keyed by its four scoping and name properties.
 */
public class ControllerConfigurationServiceProvider extends BaseProvider<ControllerConfigurationServiceData> {

    /**
     * These service references are null until initialize runs, and every method below uses at
     * least one of them.
     */
    private FcService fcService;

    private ClusterService clusterService;

    private PoolService poolService;

    private BaseStmfService baseSTMFService;

    private IscsiService iscsiService;

    private SubProjectService subProjectService;

    private VolumeService volumeService;

    private ProjectService projectService;

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        // The base provider is set up first, so getClassName and log work inside the catch block
        // below.
        super.initialize(handle);
        try {
            // Beans are looked up by name and cast. A missing bean or a wrong type goes to the
            // catch below.
            fcService = (FcService) SpringApplicationContext.getBean("fcService");
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            poolService = (PoolService) SpringApplicationContext.getBean("poolService");
            iscsiService = (IscsiService) SpringApplicationContext.getBean("iscsiService");
            baseSTMFService = (BaseStmfService) SpringApplicationContext.getBean("baseSTMFService");
            subProjectService = (SubProjectService) SpringApplicationContext.getBean("subProjectService");
            volumeService = (VolumeService) SpringApplicationContext.getBean("volumeService");
            projectService = (ProjectService) SpringApplicationContext.getBean("projectService");
        }
        catch (Throwable th) {
            // Catching Throwable also covers a ClassCastException from the casts. Fields assigned
            // before the failure keep their values.
            log(SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
            // The failure is raised as a CIM other-failure on a path naming only this class,
            // tagged with operation EnumerateInstances and detail initialize.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
                    "EnumerateInstances", "initialize");
        }
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected CIMInstance generateInstance(CIMObjectPath pOP, ControllerConfigurationServiceData svcData)
            throws WBEMException {
        String classname = pOP.getObjectName();
        CIMInstance ci = null;
        try {
            CIMProperty[] keys = getKeys(svcData);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    mClassName, keys);
            // getProperties returns the same four key properties, so the instance has no non-key
            // properties.
            CIMProperty[] props = getProperties(svcData, classname, keys);
            ci = new CIMInstance(op, props);
        }
        catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
        return ci;
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<ControllerConfigurationServiceData> pIter,
            String[] pPropertyList) {
        try {
            ControllerConfigurationServiceData svcData = new ControllerConfigurationServiceData(pPropertyList);
            SystemScope scope = SystemScope.EntireArray;
            // The scoping class and name are the same values that addSPCToOutArgs puts into each
            // SPC path, so the SPCs and the service name the same system.
            String scopingClass = StorageArrayLibrary.getScopingSystemClass(scope);
            String scopingName = StorageArrayLibrary.getScopingSystemName(clusterService, scope);

            svcData.SetSystemCreationClassName(scopingClass);
            svcData.SetSystemName(scopingName);
            svcData.SetCreationClassName(getClassName());
            String serviceName = String.format("%s:%s_%s", getClassSchema(), getClassSuffix(),
                    clusterService.getLocalHostAddress());
            svcData.SetName(serviceName);
            pIter.add(svcData);
        }
        finally {
            // done is called even when a lookup throws. The exception still propagates after the
            // iterator is closed.
            pIter.done();
        }
    }

    /**
     * Gets the registered hardware-ID management provider from ProviderRegistry rather than
     * building a new one. New iSCSI initiators are therefore created through that provider's
     * CreateStorageHardwareID. The raw class variable only matches getProvider's parameter type.
     */
    private StorageHardwareIDManagementServiceProvider getSHIDManagementServiceProvider() {
        @SuppressWarnings("unchecked")
        Class<? extends BaseProvider<? extends BaseData>> shidManagementServiceProviderClass = StorageHardwareIDManagementServiceProvider.class;

        return (StorageHardwareIDManagementServiceProvider) ProviderRegistry
                .getProvider(shidManagementServiceProviderClass);
    }

    /**
     * Classifies the arguments with validateExposePathsParameters and runs the matching action.
     * deviceAccesses is accepted here but is not passed to any action. The CIMObjectPath list
     * outSPCs collects the SPC paths that the job returns.
     */
    private MethodStatus exposePaths(ArrayList<CIMObjectPath> outSPCs, CIMObjectPath opMaskingService,
            String[] luNames, String[] initiatorPortIDs, String[] targetPortIDs, String[] deviceNumbers,
            UnsignedInteger16[] deviceAccesses, CIMObjectPath[] objPathProtocolControllers) throws WBEMException {
        int useCase = validateExposePathsParameters(opMaskingService, luNames, initiatorPortIDs, targetPortIDs,
                deviceNumbers, objPathProtocolControllers);
        switch (useCase) {
            // Use case 1 and use case 5 differ only in whether TargetPortIDs were given. Neither
            // passes target IDs on: createNewView chooses the target group itself from each
            // volume's pool and protocol.
            case 1:
            case 5: {
                // Unknown iSCSI initiators are created first, so that the iSCSI lookup in
                // getInitiatorGroupFromInitiatorIDs finds every ID.
                validateAndCreateInitiators(initiatorPortIDs, opMaskingService);
                String hostGroupName = getInitiatorGroupFromInitiatorIDs(initiatorPortIDs, opMaskingService);
                return createNewView(outSPCs, opMaskingService, luNames, deviceNumbers, hostGroupName);
            }
            case 2: {
                // Only the first SPC is used. Its DeviceID holds the host group name, as written
                // by addSPCToOutArgs.
                CIMObjectPath spc = objPathProtocolControllers[0];
                String initiatorGroupName = (String) spc.getKeyValue("DeviceID");
                return createNewView(outSPCs, opMaskingService, luNames, deviceNumbers, initiatorGroupName);
            }
            case 3:
                return addInitiatorsToView(outSPCs, opMaskingService, initiatorPortIDs, objPathProtocolControllers);
            case 4:
                return addTargetIDsToView(outSPCs, opMaskingService, targetPortIDs, objPathProtocolControllers);
            // Reached for use case 0: SPCs were given, but no LUs, initiators or targets.
            default:
                throw WBEMOperationErrors.getMissingInputParameterException(opMaskingService,
                        WBEMOperation.INVOKEMETHOD, "User did not pass in any parameters", "ExposePaths");
        }
    }

    /**
     * Returns a use case code or throws for a bad combination. With SPCs: LUs give 2, initiators
     * give 3, targets give 4, and nothing gives 0. Without SPCs, both LUs and initiators are
     * required, giving 5 with no targets and 1 with targets. Null and empty arrays are treated
     * alike everywhere.
     */
    private int validateExposePathsParameters(CIMObjectPath opMaskingService, String[] luNames,
            String[] initiatorPortIDs, String[] targetPortIDs, String[] deviceNumbers,
            CIMObjectPath[] objPathProtocolControllers) throws WBEMException {
        if ((objPathProtocolControllers != null) && (objPathProtocolControllers.length != 0)) {
            if ((luNames != null) && (luNames.length > 0)) {
                // DeviceNumbers may be empty, or else must match LUNames one for one. For example,
                // LUNames [a,b] with DeviceNumbers [7] fails, while DeviceNumbers [] passes.
                if ((deviceNumbers != null) && (deviceNumbers.length > 0) && (deviceNumbers.length != luNames.length)) {
                    throw GenericOperationErrors.getInvalidValueForInputParameterException(opMaskingService,
                            "ExposePaths", "There should be as many lun#s as LUNS", "DeviceNumbers",
                            deviceNumbers.toString());
                }
                if ((targetPortIDs != null) && (targetPortIDs.length > 0)) {
                    throw GenericOperationErrors.getInvalidValueForInputParameterException(opMaskingService,
                            "ExposePaths", "If adding LUNs to a view, targetPortIDs must be empty", "TargetPortIDs",
                            targetPortIDs.toString());
                }
                if ((initiatorPortIDs != null) && (initiatorPortIDs.length > 0)) {
                    throw GenericOperationErrors.getInvalidValueForInputParameterException(opMaskingService,
                            "ExposePaths", "If adding LUNs to a view, initiatorPortIDs must be empty",
                            "InitiatorPortIDs", initiatorPortIDs.toString());
                }
                // Use case 2 adds LUs to an existing SPC's host group, so no ports may come with
                // them.
                return 2;
            }
            // LUs are absent from here on. Initiators together with targets are rejected, and
            // initiators alone mean use case 3.
            if ((initiatorPortIDs != null) && (initiatorPortIDs.length > 0)) {
                if ((targetPortIDs != null) && (targetPortIDs.length > 0)) {
                    throw GenericOperationErrors.getInvalidValueForInputParameterException(opMaskingService,
                            "ExposePaths", "If adding LUNs to a view, targetPortIDs must be empty", "TargetPortIDs",
                            targetPortIDs.toString());
                }
                return 3;
            }
            if ((targetPortIDs != null) && (targetPortIDs.length > 0)) {
                return 4;
            }
            // An SPC with no other lists falls through to 0, which exposePaths turns into a
            // missing-parameter error.
            return 0;
        }

        // Without SPCs a new view is being built, so LUs are mandatory.
        if ((luNames == null) || (luNames.length == 0)) {
            throw GenericOperationErrors.getMissingInputParameterException(opMaskingService, "ExposePaths",
                    "Did not pass in luNames", "LUNames");
        }

        if ((deviceNumbers != null) && (deviceNumbers.length > 0) && (deviceNumbers.length != luNames.length)) {
            throw GenericOperationErrors.getInvalidValueForInputParameterException(opMaskingService, "ExposePaths",
                    "There should be as many lun#s as LUNS", "DeviceNumbers", deviceNumbers.toString());
        }

        // Without SPCs the host group has to come from initiators, so at least one initiator is
        // required.
        if ((initiatorPortIDs == null) || (initiatorPortIDs.length == 0)) {
            throw GenericOperationErrors.getMissingInputParameterException(opMaskingService, "ExposePaths",
                    "Did not pass in initiators", "InitiatorPortIDs");
        }
        // Target IDs are optional here. Their presence only changes the code from 5 to 1.
        if ((targetPortIDs == null) || (targetPortIDs.length == 0)) {
            return 5;
        }

        return 1;
    }

    /**
     * Moves each given initiator into the host group named by the first SPC. FC IDs are stored
     * with a wwn. prefix, so 2100AA becomes wwn.2100AA, while iSCSI names are used as given.
     * Failures for single initiators are logged and skipped, and the call still returns
     * CompletedOK with that SPC.
     */
    private MethodStatus addInitiatorsToView(ArrayList<CIMObjectPath> outSPCs, CIMObjectPath opMaskingService,
            String[] initiatorPortIDs, CIMObjectPath[] objPathProtocolControllers) throws WBEMException {
        CIMObjectPath spc = objPathProtocolControllers[0];
        String hostGroupName = (String) spc.getKeyValue("DeviceID");
        // An SPC naming a host group that no longer exists is reported as instance-not-found on
        // the SPC path itself.
        if (!ViewLibrary.checkInitiatorGroupExists(baseSTMFService, hostGroupName)) {
            throw WBEMOperationErrors.getInstanceNotFoundException(spc, WBEMOperation.INVOKEMETHOD,
                    String.format("Host Group %s does not exist", hostGroupName));
        }

        // The group's protocol intent decides how every ID in this call is formatted. No per-ID
        // format check is made here.
        boolean isIscsi = (baseSTMFService.getHostGroupIntentProtocol(hostGroupName).equals("iSCSI"));
        validateAndCreateInitiators(initiatorPortIDs, opMaskingService);

        for (String initiatorPortID : initiatorPortIDs) {
            String fullPortID = initiatorPortID;
            if (!isIscsi) {
                fullPortID = String.format("wwn.%s", initiatorPortID);
            }
            try {
                // Membership is moved, not copied: the initiator leaves its current group before
                // joining the target group. An initiator already in the target group is removed
                // and added back.
                HostGroup hostGroup = baseSTMFService.getHostGroupLinkedToInitiator(fullPortID);
                if (hostGroup != null) {
                    baseSTMFService.removeHostGroupMember(hostGroup.getHostGroupName(), fullPortID);
                }
                // If the add fails, the initiator is put back into its previous group so it keeps
                // its earlier access. The error is then rethrown to the outer catch.
                try {
                    baseSTMFService.addHostGroupMember(hostGroupName, fullPortID);
                }
                catch (ZebiException e) {
                    // Put the initiator back into its previous group so it keeps its access.
                    if (hostGroup != null) {
                        baseSTMFService.addHostGroupMember(hostGroup.getHostGroupName(), fullPortID);
                    }
                    throw e;
                }
            }
            catch (ZebiException e) {
                // Per-initiator errors end here, so one bad ID does not stop the remaining IDs
                // from being moved.
                log(SMI_LOG_LEVEL.error,
                        String.format("Error adding initiator : %s to hostGroup : %s", fullPortID, hostGroupName), e);
            }
        }

        addSPCToOutArgs(opMaskingService, hostGroupName, outSPCs);
        return MethodStatus.CompletedOK;
    }

    /**
     * Use case 4 always ends with a method-not-supported error. No targets are added to any SPC.
     */
    private MethodStatus addTargetIDsToView(ArrayList<CIMObjectPath> outSPCs, CIMObjectPath opMaskingService,
            String[] targetPortIDs, CIMObjectPath[] objPathProtocolControllers) throws WBEMException {
        throw WBEMOperationErrors.getMethodNotSupportedException(opMaskingService, "Cannot add targets to SPC",
                WBEMOperation.INVOKEMETHOD);
    }

    /**
     * Returns true when at least one member of the host group reaches an NPIV fibre target among
     * the cluster's FC HBA ports. Partial coverage only logs a warning. An exception thrown before
     * the count is assigned leaves it at 0, so the result is false.
     */
    private boolean isHostGroupConnectedToNpivFibreTarget(String initiatorGroup) {
        int connectedCount = 0;
        
        try {
            List<String> initiatorGroupMembers = baseSTMFService.listHostGroupMember(initiatorGroup);
            List<FcHbaPort> fcHbaPorts = clusterService.getClusterFcHbaPortList();
                
            connectedCount = ViewLibrary.countInitiatorConnectionsToNpivFibreTarget(initiatorGroupMembers, fcHbaPorts);
                
            if(connectedCount != initiatorGroupMembers.size()) {
                log(SMI_LOG_LEVEL.warn, String.format("Not all the initiators in the hostgroup [%s] were connected to NPIV targets", initiatorGroup), null);
            }
        }
        catch(Exception ex) {
            log(SMI_LOG_LEVEL.error, String.format("Error detecting initiator connection to NPIV targets for hostGroup : %s", initiatorGroup), ex);    
        }
        
        // Any positive count is enough. For example, 1 of 3 members connected gives true with a
        // warning.
        return (connectedCount > 0) ? true : false;
    }

    /**
     * Adds one view per volume that joins the volume to the host group. It is synchronized on the
     * provider so that two calls cannot interleave the read, change and save of a volume's view
     * list. Per-volume service or STMF errors are logged and that volume is skipped. A
     * WBEMException, however, aborts the call, and views already added to earlier volumes stay in
     * place.
     */
    private synchronized MethodStatus createNewView(ArrayList<CIMObjectPath> outSPCs, CIMObjectPath opMaskingService,
            String[] luNames, String[] deviceNumbers, String initiatorGroupName) throws WBEMException {
        // Volumes come back in LUNames order, so vols[i] pairs with deviceNumbers[i]. An unknown
        // LU name throws before any view is changed.
        Volume[] vols = getVolumesFromLuNames(luNames);
        boolean isIscsiNode = baseSTMFService.getHostGroupIntentProtocol(initiatorGroupName).equals("iSCSI");
        // With no device numbers, -1 is passed to getITView as the LU number for every volume.
        boolean defaultLUNumber = (deviceNumbers == null) || (deviceNumbers.length == 0);
        boolean activeOnlyProject = false;

        for (int i = 0; i < vols.length; i++) {
            Volume vol = vols[i];
            try {
                String targetGroupName = null;
                // The protocol comes from the host group, not from the volume. A volume currently
                // on FC can therefore be switched to iSCSI below.
                if (isIscsiNode) {
                    IscsiTarget defTarget = poolService.getDefaultIscsiTarget(vol.getPoolName());
                    // A default target with no TPG tags stops the whole call with a WBEMException,
                    // which the ZebiException/StmfException catch below does not handle.
                    if ((defTarget != null) && (defTarget.getTpgTagList().size() == 0)) {
                        String msg = String.format(
                                "Default iSCSI target belonging to pool: %s named: %s needs to have a floating ip configured and must bind to it.",
                                vol.getPoolName(), defTarget.getTargetName());
                        log(SMI_LOG_LEVEL.error, msg, null);
                        throw WBEMOperationErrors.getOtherFailureException(opMaskingService, msg,
                                WBEMOperation.INVOKEMETHOD, vol.getPoolName());
                    }
                    // When the pool has no default iSCSI target, the name stays null and the check
                    // below skips this volume.
                    if (defTarget != null) {
                        targetGroupName = defTarget.getTargetGroup().getTargetGroupName();
                    }
                } else {
                    // FC views use the shared default FC target group unless the NPIV conditions
                    // below both hold.
                    targetGroupName = "default-fc-target-group";
    
                    activeOnlyProject = projectService.isNpivFibreEnabled(vol.getProjectZfsPath());
                    // Both conditions must hold: the volume's project has NPIV fibre enabled, and
                    // at least one member of the host group reaches an NPIV target. Only then is
                    // the pool's NPIV target group used.
                    if (activeOnlyProject && isHostGroupConnectedToNpivFibreTarget(initiatorGroupName)) {
                        targetGroupName = FcService.getDefaultNpivTargetGroupName(vol.getPoolName());
                    }
                }

                if(targetGroupName == null) {
                    // Thrown as ZebiException so the catch below logs it and moves on to the next
                    // volume.
                    throw new ZebiException(String.format("Need to have default target group for pool %s", vol.getPoolName()));
                }

                List<ITView> oldViews = vol.getViewList();
                // Device numbers are parsed as shorts. For example, ["5","7"] give LU 5 to vols[0]
                // and LU 7 to vols[1]. A non-numeric value or one beyond 32767 throws
                // NumberFormatException out of this method.
                short lunNbr = defaultLUNumber ? -1 : Short.parseShort(deviceNumbers[i]);
                ITView newView = baseSTMFService.getITView(lunNbr, initiatorGroupName, targetGroupName, false);
                // An equal view already on the volume means nothing is changed for it.
                if (!oldViews.contains(newView)) {
                    String oldProtocol = vol.getProtocol();
                    String newProtocol = isIscsiNode ? "iSCSI" : "FC";
                    // When the protocol changes, the view is appended, the protocol is updated and
                    // the volume is saved with overrideViews. This keeps the protocol and the
                    // views in one save. When the protocol is unchanged, only the single view is
                    // added.
                    if (!oldProtocol.equals(newProtocol)) {
                        /* add view and call SaveVolume. */
                        oldViews.add(newView);
                        vol.setProtocol(newProtocol);
                        vol.setEdit(true);
                        vol.setOverrideViews(true);
                        vol.setViewList(oldViews);
                        volumeService.saveVolume(vol);
                    } else {
                        volumeService.addViewToVolume(newView, vol);
                    }
                }
            }
            catch (ZebiException | StmfException e) {
                log(SMI_LOG_LEVEL.error, String.format("Error adding view for luName : %s", vol.getZfsDataSetName()), e);
            }
        }

        // The SPC for the host group is returned even when every volume was skipped.
        addSPCToOutArgs(opMaskingService, initiatorGroupName, outSPCs);
        return MethodStatus.CompletedOK;
    }

    /**
     * Builds the SELSARIO_SCSIProtocolController path returned to the client. Its DeviceID is the
     * host group name. ExposePaths, HidePaths and DeleteProtocolController read that name back
     * from the same key, so the two must stay in step.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void addSPCToOutArgs(CIMObjectPath opMaskingService, String viewName, List<CIMObjectPath> outArgs) {
        // The two scoping keys use the same values as getInstrumentationData, so an SPC and its
        // service name the same system.
        CIMProperty[] keys = { new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T,
                StorageArrayLibrary.getScopingSystemClass(SystemScope.EntireArray), true),
                new CIMProperty("SystemName", CIMDataType.STRING_T,
                        StorageArrayLibrary.getScopingSystemName(clusterService, SystemScope.EntireArray), true),
                new CIMProperty("CreationClassName", CIMDataType.STRING_T, "SELSARIO_SCSIProtocolController", true),
                new CIMProperty("DeviceID", CIMDataType.STRING_T, viewName, true) };
        // The SPC path reuses the scheme, host, port and namespace of the service path that the
        // client invoked.
        CIMObjectPath spc = new CIMObjectPath(opMaskingService.getScheme(), opMaskingService.getHost(),
                opMaskingService.getPort(), opMaskingService.getNamespace(), "SELSARIO_SCSIProtocolController", keys);

        outArgs.add(spc);
    }

    /**
     * Returns the host group that all the given initiators should share. If every initiator
     * already sits in one and the same group, that group is reused. Otherwise a new group is named
     * after the first ID and every initiator is moved into it. For example, A in g1 and B in no
     * group give A_group, while A and B both in g1 give g1.
     */
    private String getInitiatorGroupFromInitiatorIDs(String[] initiatorPortIDs, CIMObjectPath opMaskingService)
            throws WBEMException {
        Set<String> initiatorGroups = new HashSet<>();
        boolean newGroup = false;
        // Only the first ID decides whether all the IDs are iSCSI or FC. A null result means that
        // first ID has neither format and is rejected as invalid.
        Boolean iscsi = ViewLibrary.isIscsiNode(initiatorPortIDs[0]);

        if (iscsi == null) {
            throw WBEMOperationErrors.getInvalidValueForInputParameterException(opMaskingService,
                    WBEMOperation.INVOKEMETHOD, "Invalid value passed in for initiatorPortID", "InitiatorPortIDs",
                    initiatorPortIDs[0]);
        }

        List<BaseInitiator> initiators = new ArrayList<>();
        // The list of remote FC ports is fetched once and searched for each ID.
        List<FcRemoteHbaPort> fcInitiators = fcService.getFcRemotePortUniqueList();

        for (String initiatorID : initiatorPortIDs) {
            BaseInitiator initiator;
            if (iscsi) {
                initiator = iscsiService.getIscsiInitiator(initiatorID);
            } else {
                initiator = ViewLibrary.getFcInitiator(initiatorID, fcInitiators);
            }

            // For iSCSI this relies on exposePaths having already called
            // validateAndCreateInitiators, which creates any initiator that is not yet known.
            HostGroup initiatorGroup = initiator.getHostGroup();

            if (initiatorGroup != null) {
                initiatorGroups.add(initiatorGroup.getHostGroupName());
            } else {
                newGroup = true;
            }

            initiators.add(initiator);
        }

        // A single existing group with no ungrouped initiator is reused. Initiators spread over
        // two groups, or any ungrouped initiator, lead to a new group.
        if ((initiatorGroups.size() == 1) && !newGroup) {
            return initiatorGroups.iterator().next();
        }

        HostGroup newInitiatorGroup = new HostGroup();
        newInitiatorGroup.setHostGroupName(String.format("%s_%s", initiatorPortIDs[0], "group"));
        for (BaseInitiator initiator : initiators) {
            // iSCSI initiators get the new group set on the object and are saved through the iSCSI
            // service. FC initiators are removed from their old group and added to the new one
            // through the FC service.
            if (iscsi) {
                initiator.setHostGroup(newInitiatorGroup);
                iscsiService.saveIscsiInitiator((IscsiInitiator) initiator, false);
            } else {
                if (initiator.getHostGroup() != null) {
                    fcService.removeHostGroupMember(initiator.getHostGroup().getHostGroupName(),
                            initiator.getInitiatorName());
                }
                fcService.addHostGroupMember(newInitiatorGroup.getHostGroupName(), initiator.getInitiatorName());
            }
        }

        return newInitiatorGroup.getHostGroupName();
    }

    /**
     * Creates any iSCSI initiator the system does not know yet, using the hardware-ID provider
     * with storage ID type iSCSIName. IDs match only if they look like iqn.NNNN-NN. followed by
     * text, or eui. followed by 16 hex characters. FC IDs do not match and are skipped. The
     * two-slot output array is discarded after the call.
     */
    private void validateAndCreateInitiators(String[] initiatorPortIDs, CIMObjectPath opMaskingService)
            throws WBEMException {
        StorageHardwareIDManagementServiceProvider shidProvider = getSHIDManagementServiceProvider();

        for (String initiatorID : initiatorPortIDs) {
            if (initiatorID.matches("(iqn\\.\\d\\d\\d\\d-\\d\\d\\..*)|(eui\\.[0-9 a-f A-F]{16})")) {
                BaseInitiator initiator = iscsiService.getIscsiInitiator(initiatorID);
                if (initiator == null) {
                    CIMArgument[] outArgs = new CIMArgument[2];
                    shidProvider.CreateStorageHardwareID(outArgs, opMaskingService, null, initiatorID,
                            new UnsignedInteger16(SMIConst.StorageIDType.iSCSIName.getValue()), null, null, null);
                }
            }
        }
    }

    /**
     * Loads every volume, maps each by LU name and returns them in the order of the given names.
     * If two volumes share an LU name, the one put later wins. The first unknown name throws an
     * invalid-parameter error with a null object path, so no partial array is returned.
     */
    private Volume[] getVolumesFromLuNames(String[] luNames) throws WBEMException {
        List<SubProject> subProjects = StorageVolumeLibrary.getAllVolumes(null, poolService, subProjectService);
        Map<String, Volume> luNameToVolume = new HashMap<String, Volume>();
        for (SubProject subProject : subProjects) {
            // Every SubProject from getAllVolumes is cast to Volume, so any other kind would throw
            // a ClassCastException here.
            Volume vol = (Volume) subProject;
            luNameToVolume.put(vol.getLuName(), vol);
        }

        Volume[] volumes = new Volume[luNames.length];
        for (int i = 0; i < luNames.length; i++) {
            String luName = luNames[i];
            if (luNameToVolume.containsKey(luName)) {
                Volume vol = luNameToVolume.get(luName);
                volumes[i] = vol;
            } else {
                log(SMI_LOG_LEVEL.error, String.format("Passed in lun %s does not correspond with any lun", luName),
                        null);
                throw GenericOperationErrors.getInvalidValueForInputParameterException(null, "ExposePaths",
                        "Passed in invalid luName", "LUNames", luName);
            }
        }

        return volumes;
    }

    /**
     * Only use case 1 (LUs alone) and use case 4 (LUs with initiators) do any work, and both
     * remove the LUs from the SPC's host group. The initiator IDs are not used. Use cases 0, 2 and
     * 3 return NotSupported without raising an error.
     */
    private MethodStatus hidePaths(List<CIMObjectPath> outArgs, CIMObjectPath opCtlCfgService, String[] luNames,
            String[] initiatorPortIDs, String[] targetPortIDs, CIMObjectPath[] objPathProtocolControllers)
            throws WBEMException {
        int useCase = validateHidePathsParameters(opCtlCfgService, luNames, initiatorPortIDs, targetPortIDs,
                objPathProtocolControllers);
        switch (useCase) {
            case 1:
            case 4:
                return removeLUsFromView(outArgs, opCtlCfgService, luNames, objPathProtocolControllers);
            case 2:
            case 3:
            default:
                return MethodStatus.NotSupported;
        }
    }

    /**
     * SPCs are mandatory. LUs with initiators give 4, and this is checked before targets, so LUs,
     * initiators and targets together also give 4. LUs with targets are rejected and LUs alone
     * give 1. Without LUs: initiators with targets are rejected, initiators give 2, targets give 3
     * and nothing gives 0.
     */
    private int validateHidePathsParameters(CIMObjectPath opCtlCfgService, String[] luNames, String[] initiatorPortIDs,
            String[] targetPortIDs, CIMObjectPath[] objPathProtocolControllers) throws WBEMException {
        if ((objPathProtocolControllers == null) || (objPathProtocolControllers.length == 0)) {
            throw GenericOperationErrors.getMissingInputParameterException(opCtlCfgService, "HidePaths",
                    "Did not pass in SPCs", "ProtocolControllers");
        }
        if ((luNames != null) && (luNames.length > 0)) {
            if ((initiatorPortIDs != null) && (initiatorPortIDs.length > 0)) {
                return 4;
            }
            if ((targetPortIDs != null) && (targetPortIDs.length > 0)) {
                log(SMI_LOG_LEVEL.error,
                        String.format("Passed in luNames and targetPortIDs for hidePaths : %s , %s", luNames.toString(),
                                targetPortIDs.toString()),
                        null);
                throw GenericOperationErrors.getInvalidValueForInputParameterException(opCtlCfgService, "HidePaths",
                        "Can't pass in both luNames and targetPortIDs", "TargetPortIDs", targetPortIDs.toString());
            }
            return 1;
        }
        if ((initiatorPortIDs != null) && (initiatorPortIDs.length > 0)) {
            if ((targetPortIDs != null) && (targetPortIDs.length > 0)) {
                log(SMI_LOG_LEVEL.error,
                        String.format("Passed in luNames and targetPortIDs for hidePaths : %s , %s", luNames.toString(),
                                targetPortIDs.toString()),
                        null);
                throw GenericOperationErrors.getInvalidValueForInputParameterException(opCtlCfgService, "HidePaths",
                        "Can't pass in both luNames and targetPortIDs", "TargetPortIDs", targetPortIDs.toString());
            }
            return 2;
        }
        if ((targetPortIDs != null) && (targetPortIDs.length > 0)) {
            return 3;
        }
        return 0;
    }

    /**
     * Removes from each named volume every view whose host group is the first SPC's group or the
     * group named All. Each removal failure is logged and skipped, and the SPC is returned with
     * CompletedOK.
     */
    private MethodStatus removeLUsFromView(List<CIMObjectPath> outArgs, CIMObjectPath opCtlCfgService, String[] luNames,
            CIMObjectPath[] objPathProtocolControllers) throws WBEMException {
        CIMObjectPath spc = objPathProtocolControllers[0];
        String initiatorGroupName = (String) spc.getKeyValue("DeviceID");
        // A missing host group is reported as an invalid ProtocolControllers value, not as
        // instance-not-found as in addInitiatorsToView.
        if (!ViewLibrary.checkInitiatorGroupExists(baseSTMFService, initiatorGroupName)) {
            throw WBEMOperationErrors.getInvalidValueForInputParameterException(opCtlCfgService,
                    WBEMOperation.INVOKEMETHOD, "Invalid value passed in for SPC", "ProtocolControllers",
                    initiatorGroupName);
        }

        Volume[] vols = getVolumesFromLuNames(luNames);

        for (Volume vol : vols) {
            List<ITView> views = vol.getViewList();
            // Views with no host group are left alone. Views for the group named All are removed
            // along with the SPC's own views.
            for (ITView view : views) {
                if ((view.getHostGroup() != null)
                        && ((initiatorGroupName.equals(view.getHostGroup().getHostGroupName()))
                        || (view.getHostGroup().getHostGroupName().equals("All")))) {
                    try {
                        volumeService.deleteViewFromVolume(view, vol);
                    }
                    catch (ZebiException e) {
                        log(SMI_LOG_LEVEL.error,
                                String.format("Error removing the view %s from volume %s", view.toString(),
                                        vol.getLuName()),
                                null);
                    }
                }
            }
        }

        addSPCToOutArgs(opCtlCfgService, initiatorGroupName, outArgs);
        return MethodStatus.CompletedOK;
    }

    /**
     * Deletes the whole masking view: first the host group's views on every volume mapped to it,
     * then the host group itself. Errors in either step are only logged, and CompletedOK is
     * returned with the SPC path. DeleteChildrenProtocolControllers and DeleteUnits do not change
     * what is removed.
     */
    private MethodStatus deleteProtocolController(List<CIMObjectPath> outSPCs, CIMObjectPath opMaskingService,
            CIMObjectPath objPathProtocolController, boolean DeleteChildrenProtocolControllers, boolean DeleteUnits)
            throws WBEMException {
        String initiatorGroupName = (String) objPathProtocolController.getKeyValue("DeviceID");
        if (!ViewLibrary.checkInitiatorGroupExists(baseSTMFService, initiatorGroupName)) {
            throw WBEMOperationErrors.getInvalidValueForInputParameterException(opMaskingService,
                    WBEMOperation.INVOKEMETHOD, "Invalid value passed in for SPC", "ProtocolControllers",
                    initiatorGroupName);
        }

        /* remove the views of all volumes mapped to the host group */
        List<String> vols = baseSTMFService.getVolumePathsMappedToHostGroup(initiatorGroupName);
        // The volume paths are read before any deletion, while the group still exists. Each path
        // is loaded as a SubProject and cast to Volume.
        for (String volPath : vols) {
            Volume vol = (Volume) subProjectService.getSubProject(volPath);
            List<ITView> views = vol.getViewList();
            for (ITView view : views) {
                HostGroup hostGroup = view.getHostGroup();
                // Only views naming this exact group are removed. Views for the group named All
                // stay, unlike in removeLUsFromView.
                if ((hostGroup != null) && (hostGroup.getHostGroupName().equals(initiatorGroupName))) {
                    try {
                        volumeService.deleteViewFromVolume(view, vol);
                    }
                    catch (ZebiException e) {
                        log(SMI_LOG_LEVEL.error,
                                String.format("Error removing the view %s from volume %s", view.toString(), volPath),
                                null);
                    }
                }
            }
        }

        /* delete the host group */
        try {
            // The group is deleted only after the view loop has run.
            baseSTMFService.deleteHostGroup(initiatorGroupName);
        }
        catch (ZebiException e) {
            log(SMI_LOG_LEVEL.error, String.format("Error deleting the host group %s", initiatorGroupName), null);
        }

        addSPCToOutArgs(opMaskingService, initiatorGroupName, outSPCs);
        return MethodStatus.CompletedOK;
    }

    /**
     * Reports NotSupported for every input. No protocol controller is created.
     */
    private MethodStatus createProtocolControllerWithPorts(String elementName, String[] ports,
            UnsignedInteger16 protocol, CIMObjectPath objPathPrivilege, CIMObjectPath objPathIdentity,
            CIMObjectPath objPathProtocolController) {
        return MethodStatus.NotSupported;
    }

    /**
     * Dispatches the four method names. Each argument is read by name into locals that default to
     * empty arrays, null or false, so an argument that is not sent behaves like an empty one.
     * ExposePaths returns as soon as its job is submitted, while the other methods finish before
     * this call returns. Unknown names go to the base provider.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object invokeMethod(CIMObjectPath opCtlCfgService, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException {
        if (mLogger.isLoggable(Level.INFO)) {
            log(SMI_LOG_LEVEL.info, String.format("Invoke Method: %s", methodName), null);
            log(SMI_LOG_LEVEL.info,
                    String.format("Invoke objPath: %s[%s]", opCtlCfgService.getObjectName(),
                            opCtlCfgService.toString()),
                    null);
            // At INFO level each argument is logged, except DeviceAccesses, with array values
            // logged one element per line.
            for (CIMArgument<?> inArg : inArgs) {
                if (inArg.getName().equals("DeviceAccesses"))
                    continue;
                log(SMI_LOG_LEVEL.info, String.format("Argument: %s", inArg.getName()), null);
                Object value = inArg.getValue();
                if ((value != null) && value.getClass().isArray()) {
                    Object[] array = (Object[]) value;
                    for (int i = 0; i < array.length; i++) {
                        log(SMI_LOG_LEVEL.info, String.format("Value array index %s: %s", i, array[i].toString()),
                                null);
                    }
                } else {
                    log(SMI_LOG_LEVEL.info, String.format("Value: %s", String.valueOf(value)), null);
                }
            }
        }
        MethodStatus ret = MethodStatus.Failed;
        try {
            // job, tempValue and the unused parameters below exist only so that every branch can
            // share one set of declarations.
            CIMObjectPath job = null;
            String elementName = "";
            String[] ports = new String[0];
            CIMObjectPath objPathPrivilege = null;
            CIMObjectPath objPathIdentity = null;
            CIMObjectPath objPathProtocolController = null;
            UnsignedInteger16 protocol = new UnsignedInteger16(0);
            String[] lunNames = new String[0];
            String[] initiatorPortIDs = new String[0];
            String[] targetPortIDs = new String[0];
            String[] deviceNumbers = new String[0];
            UnsignedInteger16[] deviceAccesses = new UnsignedInteger16[0];
            CIMObjectPath[] protocolControllers = new CIMObjectPath[0];
            CIMObjectPath protocolController = null;
            boolean deleteChildrenProtocolControllers = false;
            boolean deleteUnits = false;

            String tempValue = "0";

            if ("ExposePaths".equals(methodName)) {

                for (CIMArgument<?> inArg : inArgs) {
                    if ("LUNames".equals(inArg.getName())) {
                        lunNames = (String[]) inArg.getValue();
                    } else if ("InitiatorPortIDs".equals(inArg.getName())) {
                        initiatorPortIDs = (String[]) inArg.getValue();
                    } else if ("TargetPortIDs".equals(inArg.getName())) {
                        targetPortIDs = (String[]) inArg.getValue();
                    } else if ("DeviceNumbers".equals(inArg.getName())) {
                        deviceNumbers = (String[]) inArg.getValue();
                    } else if ("DeviceAccesses".equals(inArg.getName())) {
                        deviceAccesses = (UnsignedInteger16[]) inArg.getValue();
                    } else if ("ProtocolControllers".equals(inArg.getName())) {
                        protocolControllers = (CIMObjectPath[]) inArg.getValue();
                    }
                }

                final ArrayList<CIMObjectPath> outSPCs = new ArrayList<>();
                // Final copies are needed because the job's anonymous class captures them, and the
                // originals are reassigned in the loop above.
                final String[] finalLunNames = lunNames;
                final String[] finalInitiatorPortIDs = initiatorPortIDs;
                final String[] finalTargetPortIDs = targetPortIDs;
                final String[] finalDeviceNumbers = deviceNumbers;
                final UnsignedInteger16[] finalDeviceAccesses = deviceAccesses;
                final CIMObjectPath[] finalProtocolControllers = protocolControllers;
                // The ExposePaths work runs inside the job, so parameter validation and its errors
                // happen when the job runs, not during this call. The job's result is the list of
                // affected SPC paths.
                SelsarioSMIJob selsarioSMIJob = new SelsarioSMIJob(opCtlCfgService, "ExposePaths", new CIMObjectPath[0]) {
                    @Override
                    @SuppressWarnings("synthetic-access")
                    protected CIMObjectPath[] jobTask() throws WBEMException {
                        exposePaths(outSPCs, opCtlCfgService, finalLunNames, finalInitiatorPortIDs, finalTargetPortIDs,
                                finalDeviceNumbers, finalDeviceAccesses, finalProtocolControllers);
                        if (outSPCs.size() > 0) {
                            return outSPCs.toArray(new CIMObjectPath[outSPCs.size()]);
                        }
                        return new CIMObjectPath[0];
                    }
                };

                // outArgs[0] receives the job reference returned by submitJob, and the method
                // reports MethodParametersCheckedJobStarted.
                outArgs[0] = selsarioSMIJob.submitJob("Job");

                ret = MethodStatus.MethodParametersCheckedJobStarted;
            } else if ("HidePaths".equals(methodName)) {
                for (CIMArgument<?> inArg : inArgs) {
                    if ("LUNames".equals(inArg.getName())) {
                        lunNames = (String[]) inArg.getValue();
                    } else if ("InitiatorPortIDs".equals(inArg.getName())) {
                        initiatorPortIDs = (String[]) inArg.getValue();
                    } else if ("TargetPortIDs".equals(inArg.getName())) {
                        targetPortIDs = (String[]) inArg.getValue();
                    } else if ("ProtocolControllers".equals(inArg.getName())) {
                        protocolControllers = (CIMObjectPath[]) inArg.getValue();
                    }
                }

                final ArrayList<CIMObjectPath> outSPCs = new ArrayList<>();
                final String[] finalLunNames = lunNames;
                final String[] finalInitiatorPortIDs = initiatorPortIDs;
                final String[] finalTargetPortIDs = targetPortIDs;
                final CIMObjectPath[] finalProtocolControllers = protocolControllers;
                // HidePaths runs in the calling thread and its status is returned as is, including
                // NotSupported.
                ret = hidePaths(outSPCs, opCtlCfgService, finalLunNames, finalInitiatorPortIDs, finalTargetPortIDs,
                        finalProtocolControllers);
                // Only use cases 1 and 4 fill outSPCs, so the output argument is set only when LUs
                // were actually removed from a view.
                if (outSPCs.size() > 0) {
                    // HidePaths runs synchronously. The affected SPC is returned as an array of
                    // SELSARIO_SCSIProtocolController references in outArgs[0].
                    CIMDataType cdt = new CIMDataType("SELSARIO_SCSIProtocolController", outSPCs.size());
                    outArgs[0] = new CIMArgument<>("ProtocolControllers", cdt,
                            outSPCs.toArray(new CIMObjectPath[outSPCs.size()]));
                }

            } else if ("DeleteProtocolController".equals(methodName)) {
                for (CIMArgument<?> inArg : inArgs) {
                    if ("ProtocolController".equals(inArg.getName())) {
                        protocolController = (CIMObjectPath) inArg.getValue();
                    } else if ("DeleteChildrenProtocolControllers".equals(inArg.getName())) {
                        // The Boolean values are unboxed, so an argument sent with a null value
                        // throws, and the catch below reports the failure.
                        deleteChildrenProtocolControllers = (Boolean) inArg.getValue();
                    } else if ("DeleteUnits".equals(inArg.getName())) {
                        deleteUnits = (Boolean) inArg.getValue();
                    }
                }
                final ArrayList<CIMObjectPath> outSPCs = new ArrayList<>();
                // A missing ProtocolController argument leaves the path null when it reaches
                // deleteProtocolController.
                ret = deleteProtocolController(outSPCs, opCtlCfgService, protocolController,
                        deleteChildrenProtocolControllers, deleteUnits);
                if (outSPCs.size() > 0 && outArgs.length > 0) {
                    CIMDataType cdt = new CIMDataType("SELSARIO_SCSIProtocolController", outSPCs.size());
                    outArgs[0] = new CIMArgument<>("ProtocolController", cdt,
                            outSPCs.toArray(new CIMObjectPath[outSPCs.size()]));
                }
            } else if ("CreateProtocolControllerWithPorts".equals(methodName)) {
                for (CIMArgument<?> inArg : inArgs) {
                    if ("ElementName".equals(inArg.getName())) {
                        elementName = (String) inArg.getValue();
                    } else if ("Ports".equals(inArg.getName())) {
                        ports = (String[]) inArg.getValue();
                    } else if ("Protocol".equals(inArg.getName())) {
                        protocol = (UnsignedInteger16) inArg.getValue();
                    } else if ("Privilege".equals(inArg.getName())) {
                        objPathPrivilege = (CIMObjectPath) inArg.getValue();
                    } else if ("Identity".equals(inArg.getName())) {
                        objPathIdentity = (CIMObjectPath) inArg.getValue();
                    } else if ("ProtocolController".equals(inArg.getName())) {
                        objPathProtocolController = (CIMObjectPath) inArg.getValue();
                    }

                }
                ret = createProtocolControllerWithPorts(elementName, ports, protocol, objPathPrivilege, objPathIdentity,
                        objPathProtocolController);
            } else {
                // Unknown method names go to the base provider, still inside the try, so its
                // failures are also wrapped below.
                return super.invokeMethod(opCtlCfgService, methodName, inArgs, outArgs);
            }
        }
        catch (Throwable th) {
            String msg = String.format("Fatal error executing %s method.", methodName);
            log(SMI_LOG_LEVEL.error, msg, th);
            throw GenericOperationErrors.getOtherFailureException(opCtlCfgService, th, "InvokeMethod",
                    String.format("InvokeMethod method:%s", methodName));
        }

        // The numeric code of the method status is the CIM return value.
        return ret.getValue();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private CIMProperty[] getKeys(ControllerConfigurationServiceData svcData) {
        // The key order matters: getProperties copies keys[0] to keys[3] by position.
        CIMProperty<?>[] keys = {
                new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, svcData.getSystemCreationClassName(),
                        true),
                new CIMProperty("SystemName", CIMDataType.STRING_T, svcData.getSystemName(), true),
                new CIMProperty("CreationClassName", CIMDataType.STRING_T, svcData.getCreationClassName(), true),
                new CIMProperty("Name", CIMDataType.STRING_T, svcData.getName(), true) };

        return keys;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private CIMProperty[] getProperties(ControllerConfigurationServiceData svcData, String pClassname,
            CIMProperty[] keys) {
        // The instance carries exactly the four key properties. The class name argument does not
        // change the result.
        CIMProperty<?>[] props = { keys[0], keys[1], keys[2], keys[3] };

        return props;
    }

    /**
     * Used as CreationClassName of the service instance and as the class named in initialize's
     * error path.
     */
    @Override
    protected String getClassName() {
        return "SELSARIO_ControllerConfigurationService";
    }
}
