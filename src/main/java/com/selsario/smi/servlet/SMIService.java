/*
 * Bridges SMI-S storage management onto the platform's storage services, and runs the embedded
 * WBEM server whose providers call into this bean. Whether SMI-S is enabled, along with a default
 * pool, project and volume name, is stored through SMISServerDao. Changes to that setting are
 * synced through the CCR service and pushed to the HA peer. The static smiServerState caches that
 * setting: getSMIServerStatusAndDefaults and updatePeerSMIServerStatus refresh it, and
 * checkSmiServiceEnabled reads it to reject storage calls while SMI-S is disabled. The storage
 * operations cover shares, volumes, views, initiator groups, pools, disks, network, properties and
 * replicas. Most of them wrap failures in a ZebiException, while the listing methods skip or log
 * items that fail one at a time.
 */
package com.selsario.smi.servlet;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_2;
import com.selsario.skywalk.api.v2.PublicAPI_V2_8;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseJmxService;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.IHAService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.dto.PhysicalLink;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.service.ServiceEventData;
import com.selsario.skywalk.notificationSystem.events.service.ServiceEventIF;
import com.selsario.skywalk.notificationSystem.events.service.ServiceEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.kerberosAccess.service.KerberosAccessService;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.smi.jserver.soma.SelsarioAuthService;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.library.DiskLibrary;
import com.selsario.smi.library.IndicationLibrary;
import com.selsario.smi.library.SMIConst;
import com.selsario.smi.library.SmiLibrary;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.library.ViewLibrary;
import com.selsario.smi.service.SMISZebiService;
import com.selsario.smi.servlet.dao.SMISServerDao;
import com.selsario.smi.servlet.dto.SMISServer;
import com.selsario.solaris.lib.stmf.StmfException;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.TServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.ZFSException;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean smiService and published as a Flex remoting destination. The
 * haSupported check used below is not defined in this class, so it comes from BaseJmxService or
 * the implemented interface.
 */
@Service("smiService")
@RemotingDestination
public class SMIService extends BaseJmxService implements ISMIService {

    /**
     * Has no initializer; the logger is supplied through the Logging annotation, so it is null
     * until the container has processed the bean.
     */
    @Logging
    private Logger logger;

    /**
     * Used only to push the smis_server_config data to the cluster after the enabled state and
     * defaults are written locally.
     */
    @Autowired private CCRService ccrService;

    /**
     * Holds the SMI-S server setting. Readers take the first row of loadAll, and the setter
     * updates when any row exists and inserts otherwise.
     */
    @Autowired private SMISServerDao smisServerDao;

    /**
     * Sends the SMIS_SERVICE_STARTED and SMIS_SERVICE_STOPPED events raised by the notify helpers.
     */
    @Autowired private EventCreatorIF eventCreatorIF;

    /**
     * Public field used both to reach the peer's ISMIService, for updatePeerSMIServerStatus, and
     * to reach the local IHAService, which supplies the peer node name in error messages.
     */
    @Autowired public ServiceManager serviceManager;

    /**
     * Supplies scoping system names, resource group lookups, the cluster FC port list and the
     * floating IP resources used by most operations below.
     */
    @Autowired private ClusterService clusterService;

    /**
     * Reads and saves shares and volumes by dataset path, and deletes shares.
     */
    @Autowired private SubProjectService subProjectService;

    @Autowired private ProjectService projectService;

    @Autowired private PoolService poolService;

    @Autowired private VolumeService volumeService;

    @Autowired private SnapshotService snapshotService;

    @Autowired private DeleteService deleteService;

    /**
     * The STMF layer behind host groups, their members, intended protocols and LU views.
     */
    @Autowired private BaseStmfService baseSTMFService;

    /**
     * Used to validate and create iSCSI initiators before they are put into host groups.
     */
    @Autowired private IscsiService iscsiService;

    @Autowired private FcService fcService;

    @Autowired private KerberosAccessService kerberosAccessService;

    /**
     * Passed into the pool and disk generators in SmiLibrary and DiskLibrary.
     */
    @Autowired private SMISZebiService smisZebiService;
    
    /**
     * Public API used here for system property values, the initiator group list and the floating
     * IP list per pool.
     */
    @Autowired private PublicAPI_V2_8 v2;
    
    @Autowired private DiskService diskService;
    
    @Autowired private HAService haService;
    
    @Autowired private NetworkService networkService;
    
    @Autowired private AuthenticationService authService;
    
    @Autowired private SystemInfoService systemInfoService;
    
    @Autowired private SMBService smbService;

    /**
     * Static, so every instance of this class shares one cached setting. Null means it has not
     * been loaded yet; getSMIServerStatusAndDefaults overwrites it on each call.
     */
    private static SMISServer smiServerState = null;

    /**
     * The embedded WBEM server; null until startServer has run.
     */
    private TServer jServer;

    /**
     * Created once and never replaced. startServer hands this same object to JServerSettings, and
     * getParser returns it to the Cimom servlet, so both sides share one instance.
     */
    private final SelsarioServerProtocolData parser = new SelsarioServerProtocolData();
    
    // Property values.
    @Value("${smis.nas.enabled}")
    public boolean nasEnabled = true;
    
    /**
     * Returned by getPreferredIP for resource group names ending in 1. Spring replaces the
     * initializer with the smis.nas.rg1.preferred.ip property value at injection.
     */
    @Value("${smis.nas.rg1.preferred.ip}")
    public String rg1preferredIP = null;
    
    /**
     * Returned by getPreferredIP for resource group names ending in 2. It is injected from
     * smis.nas.rg2.preferred.ip in the same way.
     */
    @Value("${smis.nas.rg2.preferred.ip}")
    public String rg2preferredIP = null;
    
    /**
     * Injected from smis.nas.force.preferred.ip and only exposed through isForcePreferredIP.
     */
    @Value("${smis.nas.force.preferred.ip}")
    public boolean forcePreferredIP = false;

    /**
     * Sets the status and the default pool, project and volume for SMI server and syncs with peer.
     *
     * @param enable
     * @param poolName
     * @param projName
     * @param volName
     */
    @RemotingInclude
    @Secured("method#app_aware/smis#update")
    public synchronized void setSMIServerStatusAndDefaults(boolean enable, String poolName,
                                                                String projName, String volName) {
        // Every failure in this block ends in the outer catch, including the ZebiException thrown
        // by the sync handler below. The caller therefore always gets a ZebiException whose
        // message starts with the generic state-change text.
        try{
            // get last state
            SMISServer lastState = getSMIServerStatusAndDefaults();

            // set new values
            SMISServer smisServer = new SMISServer(enable, poolName, projName, volName);

            // The previous state was read above, which also refreshed the static cache, so that
            // transitions can be detected after the save. The table is treated as holding one
            // setting: an existing row is updated, and a null or empty list leads to an insert.
            List<SMISServer> list = smisServerDao.loadAll();

            if(list != null && list.size() > 0) //update
            {
                smisServerDao.update(smisServer);
            } else { //insert
                smisServerDao.insert(smisServer);
            }
            //Sync it
            try {
                // The local row has already been written when this sync runs, so a sync or peer
                // failure leaves the new local value in place while the call still fails.
                ccrService.sync("smis_server_config");
                logger.info("Syncing of smis server config success.");

                //Sync peer
                if(haSupported()) {
                    // On the peer this reloads its cached state; see
                    // updatePeerSMIServerStatus.
                    serviceManager.getPeerService(ISMIService.class)
                            .updatePeerSMIServerStatus();
                }
            }
            catch (Exception e){
                // Builds the message step by step. When the peer lookup works the result reads
                // like "Unable to change SMI Service enabled state on controller nodeB. <cause>";
                // when it fails, the peer name is simply left out.
                String err = "Unable to change SMI Service enabled state";
                try {
                    String peerNodeName = serviceManager.getService(IHAService.class,true)
                            .getPeerNodeName(true);
                    err += " on controller " + peerNodeName;
                } catch(Exception e2){
                    // the peer name is only added to the message when available
                }
                err += ". " + e.getMessage();
                logger.error(err, e);
                // The inner catch handler's ZebiException is caught again by the outer catch, so
                // the message reaching the caller holds both texts.
                throw new ZebiException(err, e);
            }


            // the Cimom servlet starts the server only if it is enabled when the servlet loads
            if (enable) startServer(false);
            //Notifications
            smiServerState = getSMIServerStatusAndDefaults();
            // startServer is called only when enabling, and disabling does not close the WBEM
            // server. Storage calls are refused instead, because the cache reloaded just above now
            // reports disabled. Events fire only on a real transition: enabling an already enabled
            // service raises nothing.
            if (enable && !lastState.isServerEnabled())
                enableServerNotify(true, smiServerState);
            else if (!enable && lastState.isServerEnabled())
                disableServerNotify(true, smiServerState);
        }
        catch (Exception e){
            // The message starts with a space and adds the cause's message after the fixed text.
            String err = " Failure changing smis service state. " + e.getMessage();
            logger.error(err, e);
            throw new ZebiException(err, e);
        }
    }

    /**
     * Gets the status and the default pool, project and volume for SMI server.
     *
     * @return
     */
    @RemotingInclude
    public synchronized SMISServer getSMIServerStatusAndDefaults() {
        // Reads the persisted setting on every call; nothing here returns a cached value.
        List<SMISServer> list = smisServerDao.loadAll();

        SMISServer ss = null;

        if (list != null && list.size() > 0) {
            // Only the first row is used, even if the DAO returns several.
            ss = list.get(0);
        } else {
            // With no stored row, callers get a disabled setting with the default SMIPool,
            // SMIProject and SMIVolume names. Nothing is written to the database here.
            ss = new SMISServer(false, "SMIPool", "SMIProject", "SMIVolume");
        }
        // Every read replaces the shared static cache, which is how the other callers of this
        // method refresh it.
        smiServerState = ss;
        return ss;
    }

    /**
     * Checks to see if server is enabled. Reads database if enabled state is not set.
     */
    private synchronized void checkSmiServiceEnabled(){
        try {
            // The database is read only when nothing is cached yet. After that, the cache changes
            // only through getSMIServerStatusAndDefaults or updatePeerSMIServerStatus.
            if (null == smiServerState) {
                smiServerState = getSMIServerStatusAndDefaults();
            }
        } catch(Exception ex){
            // A load failure is reported as a ZebiException with its own message, not as the
            // disabled error below.
            throw new ZebiException("Failed to load and check smis enabled state during check.",ex);
        }
        // The gate that the storage operations below call first: when the cached setting is
        // disabled, the whole call is rejected before any storage work.
        if (!smiServerState.isServerEnabled())
            throw new ZebiException("SMI Service is not currently running please restart SMI service through web UI or cli.");
    }

    /**
     * Reloads the enabled state when triggered by a peer.
     */
    @Override
    public void updatePeerSMIServerStatus() {
        // Called on the peer through ServiceManager. It reloads the state and replaces any
        // cached value.
        try {
            // Reloads from the database, which on the peer holds the value synced through CCR, and
            // replaces the static cache.
            smiServerState = getSMIServerStatusAndDefaults();
        } catch(Exception ex) {
            throw new ZebiException("Failed to load peer enabled state.", ex);
        }
    }

    /**
     * Starts the embedded WBEM server that runs the SMI providers, with SelsarioAuthService as its
     * security plugin, taking its requests from the Cimom servlet through the protocol data of
     * getParser. A running server is kept unless restart is set, which closes and starts it again.
     */
    public synchronized void startServer(boolean restart) {
        // A running server is left alone unless restart is set. With restart, it is closed and its
        // reference cleared before the new one is built.
        if (null != jServer) {
            if (!restart) {
                return;
            }
            jServer.close();
            jServer = null;
        }
        // The security plugin is the SelsarioAuthService class name, and providers are loaded from
        // com.selsario.smi.providers.
        Properties props = new Properties();
        props.setProperty(JServerProperties.SECURITY_PLUGIN, SelsarioAuthService.class.getName());
        props.setProperty(JServerProperties.PROVIDER_PACKAGES, "com.selsario.smi.providers");
        // The shared protocol data must be registered with JServerSettings before the TServer is
        // constructed, so that the new server picks up this parser.
        JServerSettings.setEmbeddedData(parser);
        try {
            // If construction throws, jServer stays null. On a restart the old server is already
            // closed at this point, so none is left running and isJserverRunning reports false.
            jServer = new TServer(new JServerProperties(props));
            logger.info("SMIS WBEM server started. ");
        } catch (Exception e) {
            logger.error("Unable to start the SMIS WBEM server. ", e);
            throw new ZebiException("Unable to start the SMIS WBEM server. " + e.getMessage(), e);
        }
    }

    /**
     * The protocol data through which the Cimom servlet reaches the server's CIM-XML handler.
     */
    public SelsarioServerProtocolData getParser() {
        // Returns the same final instance that startServer registered, so the servlet and the
        // server share it.
        return parser;
    }

    public boolean isJserverRunning() {
        // True only when the reference is set; it does not check whether the server is still
        // responding.
        return null != jServer;
    }

    // START HELPERS
    public void enableServerNotify(boolean bRaiseEvent, SMISServer serverState){
        // Acts only when the supplied setting says enabled. It logs success either way, and raises
        // the started event only when bRaiseEvent is set.
        if (serverState.isServerEnabled()) {
            logger.info("SMIS service enabled successfully. ");
            try {
                if (bRaiseEvent) {
                    // Each event gets a fresh random UUID and an empty data map, and is tagged
                    // with the SMIS Service name and the smis-service id.
                    String uuid = UUID.randomUUID().toString();
                    ServiceEventData serviceEventData = new ServiceEventData();
                    EventGeneralData eventGeneralData = new EventGeneralData(uuid,"SMIS Service","smis-service",
                            Collections.emptyMap());
                    ServiceEventTypeIF serviceEventTypeIF = ServiceEventTypeIF.SMIS_SERVICE_STARTED;

                    eventCreatorIF.createAndSendEvent(ServiceEventIF.class,serviceEventTypeIF,eventGeneralData,
                            serviceEventData);
                }
            } catch (Exception ex){
                // Any failure while building or sending the event is rethrown as a ZebiException
                // that carries the cause's message.
                throw new ZebiException("Error raising event while enabling SMIService. " + ex.getMessage(), ex);
            }
        }
    }

    private void disableServerNotify(boolean bRaiseEvent, SMISServer serverState){
        // The mirror of enableServerNotify: it acts only when the setting says disabled, and
        // raises SMIS_SERVICE_STOPPED.
        if (!serverState.isServerEnabled()) {
            logger.info("SMIS service disabled successfully. ");
            try {
                if (bRaiseEvent) {
                    ServiceEventData serviceEventData = new ServiceEventData();
                    String uuid = UUID.randomUUID().toString();
                    EventGeneralData eventGeneralData = new EventGeneralData(uuid,"SMIS Service","smis-service",
                            Collections.emptyMap());
                    ServiceEventTypeIF serviceEventTypeIF = ServiceEventTypeIF.SMIS_SERVICE_STOPPED;
                    eventCreatorIF.createAndSendEvent(ServiceEventIF.class,serviceEventTypeIF,eventGeneralData,
                            serviceEventData);
                }
            }
            catch (Exception ex){
                // Event failures are wrapped into a ZebiException; note that this message has no
                // space before the cause text.
                throw new ZebiException("Error raising event while disabling SMIService." + ex.getMessage(),ex);
            }
        }
    }
    // END HELPERS
    
    public boolean isNasEnabled() {
    	// Returns the injected smis.nas.enabled value.
    	return nasEnabled;
    }
    
    // Returns preferred IP address for given resource group.
    // Null means no preference.
    public String getPreferredIP(String resourceGroupName) {
    	String preferredIP = null;
    	// Only the last character of the name decides: "rg1" and "rg11" both get rg1preferredIP,
    	// "rg2" gets rg2preferredIP, and "rg3" or a null name gets null, since
    	// StringUtils.endsWith returns false for null.
    	if(StringUtils.endsWith(resourceGroupName, "1")) {
    		preferredIP = rg1preferredIP;
    	} else if(StringUtils.endsWith(resourceGroupName, "2")) {
    		preferredIP = rg2preferredIP;
    	}
    	return preferredIP;
    }
    
    public boolean isForcePreferredIP() {
    	// Returns the injected smis.nas.force.preferred.ip value.
    	return forcePreferredIP;
    }

    /**
     * Sequentially searches -- not fast or big. Returns first matching IPInterface.
     *
     * @param floatingIp to match.
     * @param ipInterfacePairs to search.
     * @return
     */
    private IPInterface matchFloatingIpToInterface(IPublicAPI_V2_2.FloatingIP_V2_2 floatingIp, List<Pair<IPInterface, String>> ipInterfacePairs) {
        // A linear scan that compares the floating IP address with each interface address as
        // strings. The first match wins, and the second element of each pair is not looked at.
        for(Pair<IPInterface, String> ip : ipInterfacePairs) {
            if(floatingIp.ipAddress.equals(ip.getFirst().getIpAddress())) {
                return ip.getFirst();
            }
        }
        // With no match the caller receives null, which listSmisPoolIps passes straight into the
        // SMISIPInterface_V1_0 constructor.
        logger.warn("Failed to match floating ip:{}", floatingIp.ipAddress);
        return null;
    }

    /**
     * Creates a share and, if needed, its default project.
     *
     * Defaults:
     *      Recordsize override is off with 32k size.
     *      quota == size (if supplied and > 0)
     *      mountpoint is /export/proj/share
     *      share display name is the name of the share
     *      sharenfs and sharesmb properties are off
     *
     * @param poolName
     * @param elementName
     * @param size in bytes
     * @return
     */
    @Override
    public synchronized SMISShare_V1_0 createSmisShare(String poolName, String elementName, Long size) {
        // Checked before any name resolution, so a disabled service fails without touching
        // storage.
        checkSmiServiceEnabled();

        SMISShare_V1_0 result = null;
        String shareName = null;
        String projectName = null;
        try {
            // The pool, project and share names are resolved through SmiLibrary, which is handed
            // this service. The project name depends on both the pool and the element name.
            poolName = SmiLibrary.getValidPoolName(poolName, this);
            projectName = SmiLibrary.getValidProjectName(poolName, elementName, this);
            shareName = SmiLibrary.getValidSubProjectName(elementName, "Share", this);

            // create share properties
            Share s = new Share();
            // Marked as a local dataset, which matches the Local container used in the project
            // path below.
            s.setLocalDataset(true);
            s.setPoolName(poolName);

            // For example, pool "tank" and project "p1" give "tank/Local/p1". The project is
            // created only if this path does not exist yet.
            String datasetPath = String.format("%s/%s/%s", poolName, "Local", projectName);
            if(!projectService.dataSetPathExists(datasetPath)){
                try {
                    synchronized (this) {
                        // The existence check is repeated while holding this object's monitor. Any
                        // exception from creating the default project is swallowed, and the share
                        // save below runs either way.
                        if (!projectService.dataSetPathExists(datasetPath)) {
                            SmiLibrary.createDefaultProject(poolName, projectName, "Share", projectService);
                        }
                    }
                }  catch (Exception e){
                    // project creation failures are ignored here
                }
            }

            s.setProjectName(projectName);
            s.setName(shareName);
            // For example, project "p1" and share "s1" give "/export/p1/s1"; overrideMountPoint
            // stays false.
            String mountPoint = "/export/" + projectName + "/" + shareName;
            s.setMountPoint(mountPoint);
            s.setOverrideMountPoint(false);
            s.setReservationEnabled(false);
            // A quota in bytes is set only for a positive size. A null or zero size leaves the
            // quota off, and no reservation is made in either case.
            if (null!=size && size.compareTo(0L)>0) {
                s.setQuotaEnabled(true);
                s.setQuota(size);
                s.setQuotaMetric("B");
                //NB:  we dont reserve here just applying quota
            }
            // The record size is fixed at 32KiB without an override. SmiLibrary then applies its
            // remaining share defaults, using smbService.
            s.setOverrideRecordSize(false);
            s.setRecordSize("32KiB");
            SmiLibrary.setShareDefaultsSmi(s,smbService);

            // Adds one Allow entry for the Everyone type, with the Both inheritance flag and the
            // fixed access value, to the share's ACL list.
            UserACL userAcl = new UserACL();
            userAcl.setAclInheritanceFlag("Both");
            userAcl.setAclMode("Allow");
            userAcl.setAclType("Everyone");
            userAcl.setAclVal(0x1f01ff);
            s.getAclList().add(userAcl);
            // SMB and NFS sharing are both explicitly overridden to off at creation;
            // exportSmisShare later turns SMB on.
            s.setOverrideSharesmb(true);
            s.setSharesmb("off");
            s.setSharenfs("off");
            s.setOverrideSharenfs(true);
            // Share name and FS name are both set to the share name.
            s.setCifsDisplayName(shareName);
            s.setSmisFilesystemName(shareName);

            // The save reports its outcome as a string. Anything other than exactly "success" is
            // raised as a failure, and that message names the ZFS dataset.
            String message = subProjectService.saveGeneralPropertiesOfShare(s);
            if (!message.equals("success")) {
                throw new ZebiException( String.format("Share create(%s) failed. %s", s.getZfsDataSetName(), message));
            }

            // Returns CompletedOK together with the saved share, so the result can be filled in
            // from it.
            result = new SMISShare_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(),clusterService,
                    poolName,projectName,shareName,s,subProjectService,logger);

        } catch (ZebiException zex){
            // ZebiExceptions, including the save failure above, pass through unchanged; the catch
            // below wraps any other exception with EZEBI_GENERAL.
            logger.error("Share create error {}",elementName,zex);
            throw zex;
        } catch (Exception ex) {
            logger.error("Share create error {}",elementName,ex);
            throw new ZebiException(String.format("Share create error[%s]. %s",shareName,SmiLibrary.getError(ex)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(ex),ex);
        }
        return result;
    }

    @Override
    public synchronized SMISShare_V1_0 deleteSmisShare(String poolName, String projectName,
                                                             String shareName) {
        // Checked first so that a disabled service does no lookup.
        checkSmiServiceEnabled();

        SMISShare_V1_0 result = null;
        try {
            // The share is found by its SMI-S filesystem name, not by its dataset leaf.
            Share s = StorageVolumeLibrary.getShareByFSName(projectService, subProjectService,
                    poolName, projectName, shareName);
            // When no share matches, the method returns null without raising an error.
            if (null!= s){
                try {
                    // A ZFS not-found error during the delete is swallowed, so the method returns
                    // null. Any other ZFS error is rethrown, and the outer catch wraps it.
                    subProjectService.deleteShare(s);

                    result = new SMISShare_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(), clusterService,
                            poolName, projectName, shareName);
                } catch (ZFSException zex){
                    if (!ErrorCode.EZFS_NOENT.equals(zex.getCode())) {
                        throw zex;
                    }
                }
            }
        } catch (Exception ex)
        {
            logger.error("Share delete error {}",shareName,ex);
            throw new ZebiException(String.format("Share delete error[%s]. %s",shareName,SmiLibrary.getError(ex)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(ex),ex);
        }
        return result;
    }

    @Override
    public synchronized SMISShare_V1_0 releaseSmisShare(String poolName, String projectName,
                                                              String shareName) {
        checkSmiServiceEnabled();
        SMISShare_V1_0 result = null;
        try {
            Share share = StorageVolumeLibrary.getShareByFSName(projectService, subProjectService,
                    poolName, projectName, shareName);
            if (null != share) {
                try {
                    // Sharing is stopped by forcing sharesmb off and clearing the SMB network ACL
                    // list before the CIFS properties are saved.
                    share.setSharesmb("off");
                    share.setOverrideSharesmb(true);
                    
                    //NB: clear ACL list and saving should sync with smbService to stop sharing
                    share.setSmbNetworkACLList(new ArrayList<>());

                    // Sync the config files
                    if (!subProjectService.saveCIFSPropertiesOfShare(share, true)) {
                        throw new ZebiException("Failed to save cifs-smb3 properties of share, to disable sharing.");
                    }
                    result = new SMISShare_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(),clusterService,
                            poolName,projectName,shareName);
                } catch (ZFSException zex){
                    // As in deleteSmisShare, a ZFS not-found error ends in a null result rather
                    // than an error.
                    if (!ErrorCode.EZFS_NOENT.equals(zex.getCode())) {
                        throw zex;
                    }
                }
            }
        } catch (Exception ex)
        {
            logger.error("Share release error {}",shareName,ex);
            throw new ZebiException(String.format("Share release error[%s]. %s",shareName,SmiLibrary.getError(ex)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(ex),ex);
        }
        return result;
    }

    @Override
    public synchronized SMISShare_V1_0 exportSmisShare(String poolName, String projectName, String shareName,
            String shareNameOriginalGuid) {
        checkSmiServiceEnabled();

        SMISShare_V1_0 result = null;
        String oldDatasetPath = "";

        try
        {
            // The path starts at the share's current dataset, named by the GUID under the Local
            // container of the given project.
            DatasetPath datasetPath = new DatasetPath();
            datasetPath.setPoolName(poolName);
            datasetPath.setContainerName("Local");
            datasetPath.setProjectName(projectName);
            datasetPath.setDatasetName(shareNameOriginalGuid);

            // The requested name is validated before any rename, so an invalid name fails with the
            // GUID dataset still present, and the cleanup in the catch then deletes it.
            NameFormat.validateSubprojectName(shareName, "Share");

            // Renames only when the names differ. For example, GUID "a1b2" and name "Finance" move
            // the dataset from the a1b2 leaf to the Finance leaf of the same project.
            if(!shareNameOriginalGuid.equals(shareName)) {
                oldDatasetPath = datasetPath.getDatasetPath();
                datasetPath.setDatasetName(shareName);
                subProjectService.renameDataset(oldDatasetPath, datasetPath.getDatasetPath());
            }
           
            // the share is renamed, so no cleanup is needed from here on
            shareNameOriginalGuid = "";
            // The GUID has been blanked by this point, so later failures no longer delete
            // anything. The share is read back under its new name before SMB sharing is turned on.
            Share s = (Share )subProjectService.getSubProject(datasetPath.getDatasetPath());
            s.setOverrideSharesmb(true);
            s.setSharesmb("on");
            
            // The CIFS display name is set to the exported share name before the CIFS properties
            // are saved.
            s.setCifsDisplayName(shareName);
            
            // Sync the config files
            subProjectService.saveCIFSPropertiesOfShare(s);

            result = new SMISShare_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(), clusterService,
                    poolName, projectName, shareName, s, subProjectService, logger);
        } catch (Throwable th) {
            logger.error("Unexpected error exporting share {}",shareName,th);
            try {
                // Cleanup runs only when the GUID is still set and differs from the share name,
                // that is, when the failure came before the rename step finished. It then deletes
                // the share still named by the GUID.
                if (!StringUtil.isWhite(shareNameOriginalGuid) && !shareName.equals(shareNameOriginalGuid)) {
                    Share s = StorageVolumeLibrary.getShareByName(projectService,subProjectService,poolName, projectName, shareNameOriginalGuid);
                    if (null!=s) {
                        subProjectService.deleteShare(s);
                    }
                }
            } catch (Exception ex){
                // Cleanup errors are logged at debug level only, so the original error is the one
                // reported.
                logger.debug("Unexpected error on CreateExportedShare error cleanup",ex);
            }
            throw new ZebiException(String.format("Error exporting share [%s]. %s",
                    shareName,SmiLibrary.getError(th)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return result;
    }

    @Override
    public SMISShare_V1_0[] listSmisShares(String datasetPathPattern) {
        checkSmiServiceEnabled();

        List<SMISShare_V1_0> result = new ArrayList<SMISShare_V1_0>();
        try {
            // Every returned entry carries CompletedOK, and the two scoping names are computed
            // once for the whole list.
            SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
            String controllerScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.LocalController);
            String arrayScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);

            // The whole list is loaded first and then filtered in memory by dataset path.
            List<Share> shares = StorageVolumeLibrary.getAllSharesLight(poolService, projectService, subProjectService);

            for (Share share : shares) {
                SMISShare_V1_0 smisShare = new SMISShare_V1_0();

                String shareName = share.getName();
                smisShare.datasetPath = SmiLibrary.buildDatasetPath(share.getPoolName(), share.getProjectName(), shareName);
                // The pattern is applied only when both it and the built path are non-blank, and
                // String.matches needs the whole path to match. For example, "tank/.*" keeps every
                // share in pool tank, and a blank pattern keeps them all.
                if (!StringUtil.isWhite(datasetPathPattern) && !StringUtil.isWhite(smisShare.datasetPath)) {
                    if (!smisShare.datasetPath.matches(datasetPathPattern))
                        continue;
                }
                smisShare.poolName = share.getPoolName();
                smisShare.local = share.isLocalDataset();
                smisShare.projectName = share.getProjectName();
                smisShare.name = shareName;
                smisShare.smisFilesystemName = share.getSmisFilesystemName();
                // Space usage is filled in from the share itself; the third argument is passed as
                // null here.
                smisShare.populateSpaceUsed(share,subProjectService,null);

                smisShare.mountpoint = share.getMountPoint();
                // CIFS Display name will contain the cifs display name (not the fs name.)
                smisShare.cifsDisplayName = share.getCifsDisplayName();

                smisShare.arrayScope = arrayScope;
                smisShare.controllerScope = controllerScope;
                smisShare.status = status.getValue();

                result.add(smisShare);
            }
        } catch (Exception ex){
            logger.error("Share enumeration error: {}",datasetPathPattern,ex);
            throw new ZebiException(String.format("Error enumerating shares [%s]. %s",datasetPathPattern,SmiLibrary.getError(ex)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(ex),ex);
        }
        return result.toArray(new SMISShare_V1_0[]{});
    }

    /**
     * Creates or modifies a volume with basic defaults for smis.
     *
     * (elementName=volumeName)
     *
     * @param poolName
     * @param elementName  volume name
     * @param volumePath zfs dataset path for existing item only, deviceID in smis
     * @param elementType 2, 5 (thin) or 7
     * @param size
     * @return
     */
    @Override
    public synchronized SMISVolume_V1_0 createSmisVolume(String poolName, String elementName, String volumePath, Long elementType, Long size) {
        checkSmiServiceEnabled();

        SMISVolume_V1_0 result = null;
        boolean thinProvisioning = false;
        boolean isEdit = false;
        String methodName = "CreateOrModifyElementFromStoragePool";
        String projectName=null, volumeName=null;
        try {
            DatasetPath path = null;
            // A non-blank volumePath means an edit. Pool, project and volume name then come from
            // that path, and the poolName argument is replaced.
            if(!StringUtil.isWhite(volumePath)){
                isEdit = true;
                path = new DatasetPath(volumePath);
                poolName = path.getPoolName();
                projectName = path.getProjectName();
                volumeName = path.getDatasetPathLeaf();
            }

            // The pool name is resolved in both modes. New names for project and volume are
            // derived from elementName only when creating.
            poolName = SmiLibrary.getValidPoolName(poolName,this);
            if (!isEdit) {
                projectName = SmiLibrary.getValidProjectName(poolName,elementName, this);
                volumeName = SmiLibrary.getValidSubProjectName(elementName,"Volume", this);
            }

            // This is the same check-and-create of the default project as in createSmisShare, with
            // Volume as the type; creation errors are swallowed here as well.
            String datasetPath = String.format("%s/%s/%s", poolName, "Local", projectName);
            if(!projectService.dataSetPathExists(datasetPath)){
                try {
                    synchronized (this) {
                        if (!projectService.dataSetPathExists(datasetPath)) {
                            SmiLibrary.createDefaultProject(poolName, projectName, "Volume", projectService);
                        }
                    }
                }  catch (Exception e){
                    // project creation failures are ignored here
                }
            }

            // Type 5 sets thin provisioning and falls through into the shared body of types 2 and
            // 7, which are created thick. Any other type goes to the default branch and fails.
            switch(elementType.intValue()) {
                case 5:
                    thinProvisioning = true;
                case 2: //Thick
                case 7:
                    // A null or zero size is rejected before anything is saved.
                    if (null==size || 0==size){
                        throw new ZebiException(String.format("%s [%s] invalid volume size which is null or empty. ", methodName, volumeName));
                    }
                    if (5==elementType) thinProvisioning=true;
                    // The Volume is built by SmiLibrary and saved. In edit mode isEdit is passed
                    // along, so the save changes the existing volume.
                    Volume v = SmiLibrary.initializeSMIVolume(poolName, projectName, volumeName, size, thinProvisioning, isEdit);
                    volumeService.saveVolume(v);
                    result = new SMISVolume_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(),clusterService,
                            poolName, projectName, volumeName);
                    // The returned value is the one generated from the saved Volume with both
                    // scoping names, which replaces the plain status result built just above.
                    result = SmiLibrary.generateSMISVolume_V1_0(null, v,
                            StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray),
                            StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.LocalController),
                            false, subProjectService);
                    break;
                default:
                    throw new ZebiException(String.format("%s [%s] element type is not supported. type:%d", methodName, volumeName, elementType));
            }
        }catch (ZebiException zex) {
            logger.error("Error creating-modifying pool element:{}", volumeName, zex);
            // ZebiExceptions, such as bad size or type, reach the caller as they are; other
            // exceptions are wrapped with EZEBI_GENERAL.
            throw zex;
        }catch (Exception ex) {
            logger.error("Error creating-modifying pool element{}",volumeName,ex);
            throw new ZebiException(String.format("Error creating-modifying pool element[%s]. %s",volumeName,
                    SmiLibrary.getError(ex)), ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(ex),ex);
        }
        return result;
    }


    /**
     * Deletes a volume, or a snapshot if the path names one. For a volume, the parent snapshot of an
     * SMI clone is deleted too.
     *
     * @param datasetPathIn
     * @return
     */
    @Override
    public synchronized SMISVolume_V1_0 deleteSmisVolume(String datasetPathIn) {
        checkSmiServiceEnabled();

        SMISVolume_V1_0 result = null;
        String methodName = "ReturnToStoragePool";
        try {
            // The path decides the mode: a snapshot path deletes only that snapshot, and any other
            // path deletes the volume.
            DatasetPath datasetPath = new DatasetPath(datasetPathIn);
            String path = "";
            if (!datasetPath.isSnapshot()) {
                path = datasetPath.getDatasetPath();
                Volume vol = (Volume) subProjectService.getSubProject(path);
                // The parent snapshot of an SMI clone is looked up while the volume still exists,
                // since it is deleted only after the volume is gone.
                String parentSnapshotPath = SmiLibrary.findSmiCloneParentSnapshot(vol, snapshotService);

                // Retry the delete a few times before giving up.
                int count = 0, maxTries = 5;
                // The delete is tried up to five times. The first four failures each sleep five
                // seconds and retry, and the fifth is rethrown. A not-found ZebiException counts
                // as done and leaves the loop.
                while (true) {
                    try {
                        deleteService.deleteDataset(path, true, false, false, true);
                    } catch (Exception e) {
                        if (e instanceof ZebiException
                                && ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.equals(((ZebiException) e).getZebiErrorCode())) {
                            //ignore if volume does not exist
                        } else if (++count != maxTries) {
                            try {
                                // An interrupted sleep is ignored and the retry still happens.
                                Thread.sleep(5000);
                            } catch (Exception e1) {
                                // retry regardless
                            }
                            continue;
                        } else {
                            throw e;
                        }
                    }
                    // Reached after a successful delete or an ignored not-found error.
                    break;
                }

                // The parent snapshot is deleted only when one was found. Its failure is logged
                // here and then wrapped by the outer catch, even though the volume is already
                // deleted.
                if (!StringUtil.isEmpty(parentSnapshotPath)) {
                    try {
                        snapshotService.deleteSnapshotByName(parentSnapshotPath, false, true, null);
                    } catch (Throwable th) {
                        logger.error("{} {} deleteSnapshot failed.", methodName, parentSnapshotPath, th);
                        throw th;
                    }
                }

            } else {
                // In snapshot mode the full DatasetPath string, including the snapshot part, names
                // the snapshot to delete.
                path = datasetPath.toString();
                snapshotService.deleteSnapshotByName(path, false, true, null);
            }
            // The result names the pool, project and dataset name taken from the parsed path.
            result = new SMISVolume_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(),clusterService,
                            datasetPath.getPoolName(), datasetPath.getProjectName(), datasetPath.getDatasetName());
        } catch (Exception ex){
            logger.error("Error retruning pool element [{}]", datasetPathIn,ex);
            throw new ZebiException(String.format("Error retruning pool element [%s]. %s",datasetPathIn,
                    SmiLibrary.getError(ex)), ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(ex),ex);
        }
        return result;
    }

    @Override
    public SMISVolume_V1_0[] listSmisVolumes(String datasetPathPattern) {
        checkSmiServiceEnabled();
        List<SMISVolume_V1_0> result = new ArrayList<SMISVolume_V1_0>();
        try {
            String controllerScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.LocalController);
            String arrayScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);

            HashMap<String,Pool> poolsMap = new HashMap<String,Pool>(); //pool cache shared by the lookups below
            // The pools map is filled during the volume lookup and passed to each
            // generateSMISVolume_V1_0 call, so pool data is looked up once per call of this
            // method.
            List<SubProject> subProjects = StorageVolumeLibrary.getVolumes(poolsMap, poolService, projectService, subProjectService, datasetPathPattern, logger);
            for (SubProject subProject : subProjects) {
                try {
                    SMISVolume_V1_0 smisVolume = SmiLibrary.generateSMISVolume_V1_0(
                            poolsMap,subProject,arrayScope,controllerScope,false,subProjectService);
                    // Volumes for which the generator returns null are left out of the result.
                    if (null == smisVolume)
                        continue;
                    result.add(smisVolume);
                } catch (Exception ex){
                    // A volume that fails to convert is logged and skipped; the rest of the list
                    // is still returned.
                    logger.error("Error enumerating {} for volume. msg:{}",subProject.getZfsDataSetName(),SmiLibrary.getError(ex),ex);
                }
            }
        } catch (Throwable th){
            logger.error("Error enumerating {} for volumes. msg:{}",datasetPathPattern,SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error enumerating [%s] for volumes. details:%s",
                    datasetPathPattern,SmiLibrary.getError(th)),ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return result.toArray(new SMISVolume_V1_0[]{});
    }

    /**
     * Adds initiators to an existing initiator group, moving them out of any group they already belong to.
     *
     * @param initiatorPortIDs
     * @param initiatorGroupName
     * @return
     */
    @Override
    public synchronized SMISInitiatorGroup_V1_0 addSmisInitiatorsToView(String[] initiatorPortIDs, String initiatorGroupName) {
        checkSmiServiceEnabled();

        // The group check happens before the try block, so a missing group reaches the caller as
        // RESOURCE_NOT_FOUND and is not wrapped as a general error.
        if (!ViewLibrary.checkInitiatorGroupExists(baseSTMFService, initiatorGroupName)) {
            throw new ZebiException(String.format("Host Group %s does not exist", initiatorGroupName),
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        SMISInitiatorGroup_V1_0 result = new SMISInitiatorGroup_V1_0(SMIConst.MethodStatus.Failed.getValue());
        try {
            String intendedProtocol = baseSTMFService.getHostGroupIntentProtocol(initiatorGroupName);
            // Only an exact "iSCSI" counts as iSCSI; every other intended protocol is handled as
            // FC.
            boolean isIscsi = intendedProtocol.equals("iSCSI");
            // Called with the target group name before the loop, whatever the group's protocol is.
            SmiLibrary.validateAndCreateIscsiInitiators(initiatorPortIDs, initiatorGroupName, iscsiService, logger);
            for (String initiatorPortID : initiatorPortIDs) {
                // FC initiators are group members under a wwn. prefix
                if (!isIscsi) {
                    // FC members are stored with a wwn. prefix, so an ID X is handled as wwn.X.
                    initiatorPortID = String.format("wwn.%s", initiatorPortID);
                }
                try {
                    // An initiator can belong to only one host group here, so it is first removed
                    // from any group it is linked to. That includes the target group itself, after
                    // which it is added back.
                    HostGroup hostGroup = baseSTMFService.getHostGroupLinkedToInitiator(initiatorPortID);
                    if (hostGroup != null) {
                        baseSTMFService.removeHostGroupMember(hostGroup.getHostGroupName(), initiatorPortID);
                    }
                    baseSTMFService.addHostGroupMember(initiatorGroupName, initiatorPortID);
                } catch (ZebiException e) {
                    // A ZebiException for one initiator is logged and the loop goes on. Other
                    // exceptions abort the call through the outer catch.
                    logger.error(String.format("Error adding initiator : %s to hostGroup : %s", initiatorPortID, initiatorGroupName), e);
                }
            }
            // CompletedOK is returned even when some initiators failed to move.
            result = new SMISInitiatorGroup_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(), initiatorGroupName, intendedProtocol, clusterService);
        } catch (Throwable th) {
            logger.error("Error adding initiators to view. {}",SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error adding initators to view. %s",SmiLibrary.getError(th)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return result;
    }

    @Override
    public synchronized SMIConst.MethodStatus createSmisIscsiInitiator(String initiatorGroupName, String inStorageID, Integer inIDType) {
        checkSmiServiceEnabled();

        // Anything other than CompletedOK from the library becomes an INVALID_ARGUMENT error.
        if (SMIConst.MethodStatus.CompletedOK == SmiLibrary.createSmisIscsiInitiatorEx(initiatorGroupName, inStorageID,
                inIDType, iscsiService, logger)) {
            return SMIConst.MethodStatus.CompletedOK;
        }
        throw new ZebiException(String.format("Invalid initiator type to create requested for %s", inStorageID),
                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
    }

    /**
     * Maps the given LUs to an initiator group, adding a view on each volume.
     *
     * @param luNames
     * @param deviceNumbers LU numbers, or null/empty for the default
     * @param initiatorGroupName
     * @return
     */
    @Override
    public synchronized SMISInitiatorGroup_V1_0 createSmisView(String[] luNames,String[] deviceNumbers, String initiatorGroupName) {
        checkSmiServiceEnabled();

        SMISInitiatorGroup_V1_0 result = new SMISInitiatorGroup_V1_0(SMIConst.MethodStatus.Failed.getValue());
        try {
            // The volumes come from the LU names. deviceNumbers, when given, is indexed in step
            // with this returned array.
            Volume[] vols = SmiLibrary.getVolumesFromLuNames(luNames,subProjectService,poolService,logger);

            String intendedProtocol = baseSTMFService.getHostGroupIntentProtocol(initiatorGroupName);
            boolean isIscsiNode = intendedProtocol.equals("iSCSI");
            // A null or empty deviceNumbers means every view gets LU number -1 instead of a value
            // parsed per volume.
            boolean defaultLUNumber = (null==deviceNumbers || deviceNumbers.length==0)?true:false;
            boolean activeOnlyProject = false ;
            for(int i = 0; i < vols.length; i++) {
                Volume vol = vols[i];

                try {
                    String targetGroupName = null;
                    if (isIscsiNode) {
                        // For iSCSI the pool's default target supplies the target group. A default
                        // target with no TPG tags fails this volume with a message about binding a
                        // floating IP.
                        IscsiTarget defTarget = poolService.getDefaultIscsiTarget(vol.getPoolName());
                        if (defTarget!=null) {
                            if (defTarget.getTpgTagList().size() == 0) {
                            	String msg = String.format("Default iSCSI target belonging to pool: %s named: %s needs to have a floating ip configured and must bind to it.", vol.getPoolName(), defTarget.getTargetName());
                            	logger.error(msg);
                                throw new ZebiException(msg, ZebiErrorCode.EZEBI_GENERAL, msg);
                            }
                            targetGroupName = defTarget.getTargetGroup().getTargetGroupName();
                        }
					} else {
                        // FC uses the default FC target group. It switches to the pool's NPIV
                        // target group only when the volume's project has NPIV fibre enabled and
                        // the host group is connected to an NPIV target.
                        targetGroupName = "default-fc-target-group";
                        activeOnlyProject = projectService.isNpivFibreEnabled(vol.getProjectZfsPath()) ;
                        if (activeOnlyProject &&  SmiLibrary.isHostGroupConnectedToNpivFibreTarget(initiatorGroupName, clusterService, baseSTMFService, logger)){
                            targetGroupName = FcService.getDefaultNpivTargetGroupName(vol.getPoolName());
						}
                    }
                    // Reached when iSCSI finds no default target for the pool, which makes this
                    // volume fail.
                    if (targetGroupName == null) {
                        throw new ZebiException(String.format("Need to have default target group for pool %s", vol.getPoolName()));
                    }

                    List<ITView> oldViews = vol.getViewList();

                    // A device number that does not parse as a short, such as "70000", throws
                    // NumberFormatException. That is not caught per volume, so it aborts the whole
                    // call through the outer catch.
                    short lunNbr = defaultLUNumber ? (short) -1 : Short.parseShort(deviceNumbers[i]);
                    // The candidate view is built first so it can be compared with the volume's
                    // current views; an equal view already present means nothing is changed.
                    ITView newView = baseSTMFService.getITView(lunNbr, initiatorGroupName, targetGroupName,false);

                    // Check the view does not already exist on this volume.
                    if (!oldViews.contains(newView)) {
                        // Check to see if protocol is the same as current protocol of volume.
                        String oldProtocol = vol.getProtocol();
                        String newProtocol = isIscsiNode ? "iSCSI" : "FC";

                        // When the volume's protocol differs from the group's, the view is
                        // appended and the protocol switched in one full volume save. Otherwise
                        // only the view is added.
                        if (!oldProtocol.equals(newProtocol)) {
                            // Change the volume protocol on the first mapping of the other protocol.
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
                } catch (ZebiException | StmfException e) {
                    // ZebiException and StmfException fail only the current volume; the loop
                    // continues and the call still reports CompletedOK.
                    logger.error("Error adding view for luName[{}} on volume {}. {}",vol.getLuName(),vol.getZfsDataSetName(),SmiLibrary.getError(e),e);
                }
            }
            result = new SMISInitiatorGroup_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(),initiatorGroupName,intendedProtocol,clusterService);
        } catch (Throwable th) {
            logger.error("Error adding view for luName on volume. {}",SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error adding view for luName on volume. %s",SmiLibrary.getError(th)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return result;
    }

    @Override
    public synchronized SMISInitiatorGroup_V1_0 createSmisViewAndInitiatorGroup(String[] luNames, String[] deviceNumbers, String[] initiatorPortIDs) {
        checkSmiServiceEnabled();

        //NB: if iqns, then it attempts to create them (if they don't already exist)
        SMISInitiatorGroup_V1_0 result = new SMISInitiatorGroup_V1_0(SMIConst.MethodStatus.Failed.getValue());
        try {
            // iSCSI initiators are created with no group name, before the group is looked up from
            // the initiator IDs.
            SmiLibrary.validateAndCreateIscsiInitiators(initiatorPortIDs,null,iscsiService,logger);
            // The group returned here provides only its name to the createSmisView call below.
            result = SmiLibrary.getInitiatorGroupFromInitiatorIDs(initiatorPortIDs,fcService,iscsiService,clusterService);
            // The re-entrant call checks the enabled state again and maps the LUs to that group.
            // Its result replaces the one from the lookup.
            result = createSmisView(luNames,deviceNumbers,result.initiatorGroupName);
        } catch (Throwable th) {
            logger.error("Error adding view for luName on volume. {}",SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error adding view for luName on volume. %s",SmiLibrary.getError(th)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return result;
    }


    @Override
    public synchronized SMISInitiatorGroup_V1_0 removeSmisLunsFromView(String[] luNames, String initiatorGroupName) {
        checkSmiServiceEnabled();

        SMISInitiatorGroup_V1_0 result = new SMISInitiatorGroup_V1_0(SMIConst.MethodStatus.Failed.getValue());
        // As in addSmisInitiatorsToView, a missing group is thrown before the try block with
        // RESOURCE_NOT_FOUND.
        if (!ViewLibrary.checkInitiatorGroupExists(baseSTMFService, initiatorGroupName)) {
            throw new ZebiException(String.format("Missing or invalid SPC (initiator group name) %s.",
                    initiatorGroupName), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        try {
            // The reported protocol is "iSCSI" unless a view is removed, in which case it becomes
            // that view's group protocol; the last removal wins.
            String intendedProtocol = "iSCSI";
            Volume[] vols = SmiLibrary.getVolumesFromLuNames(luNames,subProjectService,poolService,logger);
            for (Volume vol : vols) {
                List<ITView> views = vol.getViewList();
                for (ITView view : views) {
                    // Views of the named group and views of the group named All are both removed
                    // from each listed volume.
                    if (view.getHostGroup() != null && (initiatorGroupName.equals(view.getHostGroup().getHostGroupName()) || view.getHostGroup().getHostGroupName().equals("All"))) {
                        try {
                            volumeService.deleteViewFromVolume(view, vol);
                            intendedProtocol = view.getHostGroup().getIntendedProtocol();
                        } catch (ZebiException e) {
                            // A failure to remove one view is logged and the remaining views and
                            // volumes are still processed.
                            logger.error(String.format("Error removing the view %s from volume %s", view.toString(), vol.getLuName()), e);
                        }
                    }
                }
            }
            result = new SMISInitiatorGroup_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(), initiatorGroupName, intendedProtocol, clusterService);
        } catch (Throwable th){
            logger.error("Error removing Luns from view [{}]. {}",initiatorGroupName,SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error removing LUNs from view [%s]. %s",initiatorGroupName,SmiLibrary.getError(th)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return result;
    }

    /**
     * Removes the group's views from all volumes mapped to it, then deletes the initiator group.
     *
     * @param initiatorGroupName
     * @return
     */
    @Override
    public synchronized SMISInitiatorGroup_V1_0 deleteSmisInitiatorGroup(String initiatorGroupName, boolean DeleteChildrenProtocolControllers, boolean DeleteUnits) {
        checkSmiServiceEnabled();

        SMISInitiatorGroup_V1_0 result = new SMISInitiatorGroup_V1_0(SMIConst.MethodStatus.Failed.getValue());
        // A missing group is rejected before any view is touched.
        if (!ViewLibrary.checkInitiatorGroupExists(baseSTMFService, initiatorGroupName)) {
            throw new ZebiException(String.format("Initiator group not found or invalid SPC name: %s.",
                    initiatorGroupName), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // Stays "iSCSI" when no matching view is found; otherwise it takes the protocol of the
        // last matching view's group.
        String intendedProtocol = "iSCSI";
        try {
            //Remove the views
            List<String> vols = baseSTMFService.getVolumePathsMappedToHostGroup(initiatorGroupName);
            // Each volume path mapped to the group is loaded, and only the views that belong to
            // this exact group are removed from it.
            for (String volPath : vols) {
                Volume vol = (Volume) subProjectService.getSubProject(volPath);
                for(ITView view: vol.getViewList()) {
                    HostGroup hostGroup = view.getHostGroup();
                    if(hostGroup != null && hostGroup.getHostGroupName().equals(initiatorGroupName)) {
                        try {
                            // The protocol is read before the delete, so it is recorded even when
                            // the delete then fails.
                            intendedProtocol = hostGroup.getIntendedProtocol();
                            volumeService.deleteViewFromVolume(view, vol);
                        } catch (ZebiException e) {
                            logger.error(String.format("Error removing the view %s from volume %s", view.toString(), volPath));
                        }
                    }
                }
            }
            try{
                // A failure to delete the host group is only logged, and the result still reports
                // CompletedOK.
                baseSTMFService.deleteHostGroup(initiatorGroupName);
            } catch (ZebiException zex){
                logger.error(String.format("Error deleting the host group %s", initiatorGroupName));
            }
            result = new SMISInitiatorGroup_V1_0(SMIConst.MethodStatus.CompletedOK.getValue(), initiatorGroupName, intendedProtocol, clusterService);
        } catch (Throwable th){
            logger.error("Error deleting initiator group[{}]. {}",initiatorGroupName,SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error deleting initiator group[%s]. %s",initiatorGroupName,SmiLibrary.getError(th)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return result;
    }

    @Override
    public String getResourceGroupForPool(String poolName) {
        checkSmiServiceEnabled();

        String resourceName = null;
        try {
            // Any failure, including one from the cluster lookup, is logged and wrapped with
            // EZEBI_GENERAL.
            resourceName = clusterService.getResourceGroupNameByPool(poolName);
        } catch (Throwable th){
            logger.error("Error finding resource for pool[{}]. {}",poolName,SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error finding resource group for pool[%s]. %s",
                    poolName,SmiLibrary.getError(th)),ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return resourceName;
    }

    public String getPoolNetworkAddress(String poolName) {
        checkSmiServiceEnabled();
        String name = null;
        try {
            // Resolves pool to resource group and then to an IP through StorageArrayLibrary, which
            // is given this service.
            String resourceGroup = clusterService.getResourceGroupNameByPool(poolName);
            name = StorageArrayLibrary.getResourceGroupIP(resourceGroup,clusterService, kerberosAccessService,this, logger);
        } catch (Throwable th){
            logger.error("Error finding default network address for pool[{}]. {}",poolName,SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error finding default pool network address [%s]. %s",poolName,
                    SmiLibrary.getError(th)),ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return name;
    }

    /**
     * Gets pool resources, default ips and the domain name, by pool name.
     *
     * Pools that fail are skipped; the last error is thrown only if no pool succeeded.
     * @return
     */
    @Override
    public Map<String, SMISPoolResource_V1_0> getSmisPoolResources() {
        checkSmiServiceEnabled();

        Map<String, SMISPoolResource_V1_0> result = new HashMap<String, SMISPoolResource_V1_0>();
        Exception exLastError = null;
        try {
            // If the domain lookup throws, the name stays empty and the Kerberos flag stays false.
            // If it returns a blank name, the returned values are kept and only a debug line notes
            // the fallback.
            String domainName = "";
            Boolean kerberosDomainName = false;
            try {
                Pair<String, Boolean> domainAttrs = StorageArrayLibrary.getDomainName(kerberosAccessService, clusterService, null);
                domainName = domainAttrs.getFirst();
                kerberosDomainName = domainAttrs.getSecond();
                
                if (StringUtil.isWhite(domainName)) {
                    throw new Exception("Bad domain or local host name");
                }
            } catch (Exception e) {
                logger.debug("Failed to get a valid domain name, reverting to non-domain account lookup",e);
            }
            // System pools are skipped. Each remaining pool costs two more enabled checks and two
            // resource group lookups through the helper methods.
            List<Pool> pools = StoragePoolLibrary.getSmiPoolList(poolService);
            for (Pool pool : pools) {
                try {
                    //skip system pool
                    if (StoragePoolLibrary.isSystemPool(pool))
                        continue;

                    String networkAddressPreferred = getPoolNetworkAddress(pool.getPoolName());
                    String resourceGroupName = getResourceGroupForPool(pool.getPoolName());
                    result.put(pool.getPoolName(), new SMISPoolResource_V1_0(pool.getPoolName(), resourceGroupName, networkAddressPreferred, domainName, kerberosDomainName));
                }
                catch (Exception ex){
                    // A failing pool is left out, and only the last error is kept. For example,
                    // with three pools of which two fail, one entry is returned with no error.
                    exLastError = ex;
                    logger.error("Error enumerating [{}] pool resources and prefered ip. msg:{}",pool.getPoolName(),SmiLibrary.getError(ex),ex);
                }
            }
            // The last error is rethrown only when no pool succeeded, and the outer catch wraps it
            // with EZEBI_GENERAL.
            if (result.isEmpty() && null!=exLastError) {
                throw exLastError;
            }
        } catch (Throwable th){
            logger.error("Error finding default network address and resources for pools. {}",SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error finding default network address for pools. %s", SmiLibrary.getError(th)),
                    ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return result;
    }

    /**
     * List all pools that match the pool name pattern passed in.
     *
     * @param poolPathPattern all or a single pattern
     * @return
     */
    @Override
    public SMISPool_V1_0[] listSmisPools(String poolPathPattern) {
        checkSmiServiceEnabled();

        List<SMISPool_V1_0> result = new ArrayList<SMISPool_V1_0>();
        // A blank pattern becomes ".*", which lists every non-system pool and the primordial pool.
        if (StringUtil.isWhite(poolPathPattern)) poolPathPattern = ".*";
        try {
            String controllerScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.LocalController);
            String arrayScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);

            List<Pool> pools = StoragePoolLibrary.getSmiPoolList(poolService);
            for (Pool pool : pools){
                try {
                    if(StoragePoolLibrary.isSystemPool(pool)) continue;
                    // String.matches needs the whole pool name to match. An invalid regex throws
                    // here and is logged per pool; it then fails the call at the primordial pool
                    // check.
                    if (!pool.getPoolName().matches(poolPathPattern)) continue;

                    SMISPool_V1_0 smisPool = SmiLibrary.generateSMISPool_V1_0Concrete(pool,arrayScope,controllerScope,smisZebiService,clusterService,poolService,logger);
                    result.add(smisPool);
                }
                catch (Exception ex){
                    // Per-pool generation errors are logged and the pool is skipped.
                    logger.error("Error enumerating [{}] pool. msg:{}",pool.getPoolName(),SmiLibrary.getError(ex),ex);
                }
            }
            //Now add in the primordial pool...
            if ("PrimordialPool".matches(poolPathPattern)) {
                // Added only when the literal name PrimordialPool matches the pattern: ".*"
                // includes it, while "tank" does not.
                SMISPool_V1_0 smisPool = SmiLibrary.generateSMISPool_V1_0Primordial(arrayScope, controllerScope, smisZebiService, clusterService, poolService, logger);
                if (null != smisPool)
                    result.add(smisPool);
            }

        } catch (Throwable th){
            logger.error("Error enumerating {} pools. msg:{}",poolPathPattern,SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error enumerating [%s] pools. details:%s",poolPathPattern,
                    SmiLibrary.getError(th)),ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }

        return result.toArray(new SMISPool_V1_0[]{});
    }

    /**
     * List all disks whose device id matches the regex expression passed in.
     *
     * @param diskNamePattern regex matched against the disk device id
     * @param schemaName
     * @return
     */
    @Override
    public SMISDisk_V1_0[] listSmisDisks(String diskNamePattern, String schemaName) {
       checkSmiServiceEnabled();
        
       List<SMISDisk_V1_0> result = new ArrayList<SMISDisk_V1_0>();
       
       try {
           // A blank pattern becomes ".*". The pattern is then compiled once for all disks.
           if (StringUtil.isWhite(diskNamePattern)) diskNamePattern = ".*";
           String controllerScope = StorageArrayLibrary.getScopingSystemName(clusterService,
                   SMIConst.SystemScope.LocalController);
           String arrayScope = StorageArrayLibrary.getScopingSystemName(clusterService,
                   SMIConst.SystemScope.EntireArray);
           
           String deviceId="";
           java.util.regex.Pattern diskPathPattern = null ;
           try {
        	   diskPathPattern = Pattern.compile(diskNamePattern);
           }
           catch(Exception ex) {
        	   logger.error("Error enumerating {} disks. namePattern. msg:{}",
        			   diskNamePattern,SmiLibrary.getError(ex),ex);
        	   // A bad regex is thrown as INVALID_ARGUMENT. Because that happens inside the outer
        	   // try, the caller receives it wrapped as EZEBI_GENERAL.
        	   throw new ZebiException(String.format("Failed to compare disk alias pattern to disks found. %s %s",
        			   		               ex.toString(), ex.getMessage()), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
           }
           
           List<Disk> disks = diskService.getArrayDisks();
           
           for (Disk disk : disks){
        	   deviceId = disk.getDeviceId();
        	   // The whole device id must match. For example, "c0t.*" keeps ids that start with
        	   // c0t.
        	   if(diskPathPattern.matcher(deviceId).matches()) {
        		   SMISDisk_V1_0 smisDisk =  DiskLibrary.generateSMISDisk_V1_0(disk,arrayScope,
                           controllerScope,schemaName,smisZebiService,clusterService,poolService,logger);
        		   // Disks for which DiskLibrary returns null are left out.
        		   if(null == smisDisk) {
                       continue;
                   }
                   result.add(smisDisk);
                } 
            }
       } catch (Throwable th){
           logger.error("Error enumerating {} disks. msg:{}",diskNamePattern,SmiLibrary.getError(th),th);
           throw new ZebiException(String.format("Error enumerating [%s] pools. details:%s",diskNamePattern,
                   SmiLibrary.getError(th)),ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
       }
       
       return result.toArray(new SMISDisk_V1_0[]{});
    }
       
    
   /**
    * List the system properties that correspond to the ZEBI_SYSTEM_PROPERTY and SMIS_SYSTEM_PROPERTY enums.
    * 
    * @param propertyNames
    * @return
    */
    @Override
    public String[] listSmisSystemProperties(String[] propertyNames) {
        checkSmiServiceEnabled();
        // The result array has the same length and order as the requested names, so each slot
        // answers the name at the same index.
        String[] results = new String[propertyNames.length];  
        boolean propertyFound = false;
        
        try {
        	
        	for(int i=0; i<propertyNames.length; i++){
        		IPublicAPI_V1_0.ZEBI_SYSTEM_PROPERTY property=null ;
                propertyFound = false;
        		//Try Selsario system properties
        		try {
        			// The name is first tried as a ZEBI_SYSTEM_PROPERTY and read through the
        			// public API. If either step throws, the name is tried as an SMIS property
        			// instead.
        			property=IPublicAPI_V1_0.ZEBI_SYSTEM_PROPERTY.valueOf(propertyNames[i]);
        			results[i]=v2.listSystemProperties(new String[] {property.toString()})[0] ;
        			propertyFound = true;
        		}
                catch(Exception ex) {}
        		
        		// Try SMI_LIB system properties
        		if (!propertyFound) {
        			ISMIService.SMIS_SYSTEM_PROPERTY smiProperty=null ;
        			try {
        				// The SMIS lookup covers array and controller scope, controller management
        				// IPs, the logged-in user and the domain name.
        				smiProperty=SMIS_SYSTEM_PROPERTY.valueOf(propertyNames[i]);
                        propertyFound = true;
        				switch(smiProperty) {
        				case SMIS_ARRAY_SCOPE:
        					results[i]=StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);
        					break;
        				case SMIS_CONTROLLER_SCOPE :
        					results[i]=StorageArrayLibrary.getScopingSystemName(clusterService,SMIConst.SystemScope.LocalController);
        					break;
        				case SMIS_CONTROLLER_MGTIPS :
        					results[i]=StorageArrayLibrary.getControllerManagementIps(clusterService);
        					break ;
        				case SMIS_LOGGEDIN_USER :
        					results[i] = authService.getLoggedInUserName();
        					break;
        				case SMIS_DOMAIN_NAME :
        				    results[i] = systemInfoService.getSystemHost().getDomainName();
        				    break;
        				default:
                            // An SMIS enum value without a case here counts as not found.
                            propertyFound = false;
                            break;	
        				}
        			}
                    catch(Exception ex) {                    	
                        // A name that matches neither enum, or a value lookup that throws, also
                        // counts as not found.
                        propertyFound = false;
        			}
        		}
                if (!propertyFound) {
                    // A name that is not found gets the text EZEBI_RESOURCE_NOT_FOUND in its slot
                    // instead of failing the call. For example, SMIS_ARRAY_SCOPE and BOGUS give
                    // the array scope name and that marker.
                    results[i] = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.name();
        		}
            }
        } catch (Throwable th){
            logger.error("Error enumerating system(smis) properties. msg:{}",SmiLibrary.getError(th),th);
            throw new ZebiException(String.format("Error enumerating system(smis) properties. details:%s",
                    SmiLibrary.getError(th)),ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return results;
    }

    /**
     * Retrieves the host groups (from fc and iscsi) whose protocol matches the pattern passed in. 
     * 
     * @param protocolPatternIn is a regex string to match on protocol.
     * @return
     */
    @Override
    public SMISInitiatorGroup_V1_0[] listSmisInitiatorGroups(String protocolPatternIn) {
		checkSmiServiceEnabled();
        
        List<SMISInitiatorGroup_V1_0> results = new ArrayList<SMISInitiatorGroup_V1_0>();
        try{
        	String controllerScope = StorageArrayLibrary.getScopingSystemName(clusterService,SMIConst.SystemScope.LocalController);
        	String arrayScope = StorageArrayLibrary.getScopingSystemName(clusterService,SMIConst.SystemScope.EntireArray);

           java.util.regex.Pattern protocolPattern = null ;
            try {
        	    // A blank pattern becomes ".*". A bad regex is thrown as INVALID_ARGUMENT, which
        	    // the outer catch then wraps as EZEBI_GENERAL.
        	    protocolPattern = Pattern.compile(StringUtil.isWhite(protocolPatternIn) ? ".*" : protocolPatternIn);
            }
            catch(Exception ex) {
        	    logger.error("Error enumerating {} initiators. namePattern. msg:{}",
	              protocolPatternIn,SmiLibrary.getError(ex),ex);
	            throw new ZebiException(String.format("Invalid initator protocol to match found. %s %s",
	    		    ex.toString(),ex.getMessage()),ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            
        	// Groups come from the public API, and the whole intended protocol must match: "FC"
        	// keeps FC groups only, and ".*" keeps all.
        	for (IPublicAPI_V2_1.InitiatorGroup_V2_1 igroup : v2.listInitiatorGroups()) {
        	    if (protocolPattern.matcher(igroup.intendedProtocol).matches()) {
        	        // The members of each group are read from STMF when its entry is built.
        	        results.add(new SMISInitiatorGroup_V1_0(
        	        		SMIConst.MethodStatus.CompletedOK.getValue(), arrayScope,
        	        		controllerScope, igroup.initiatorGroupName,igroup.intendedProtocol,
        	        		baseSTMFService.listHostGroupMember(igroup.initiatorGroupName)));
        	    }
        	}
        }
        catch (Throwable th){
        	logger.error("Error enumerating system(smis) ininitiator groups. msg:{}",SmiLibrary.getError(th),th);
        	throw new ZebiException(String.format("Error enumerating initiator groups. details:%s",
                    SmiLibrary.getError(th)),ZebiErrorCode.EZEBI_GENERAL,SmiLibrary.getError(th),th);
        }
        return results.toArray(new SMISInitiatorGroup_V1_0[]{});
    }
    
    /**
     * List Fibre Channel targets that match the name pattern passed in.
     * 
     * @param targetNamePatternIn is regex pattern
     * @return
     */
    @Override
    public SMISFcTarget_V1_0[] listSmisFCTargets(String targetNamePatternIn) {
        checkSmiServiceEnabled();

        List<SMISFcTarget_V1_0> results = new ArrayList<SMISFcTarget_V1_0>();
        List<FcHbaPort> fcTargets = new ArrayList<FcHbaPort>();

        try {
            // Failure to read the cluster FC port list has its own message, separate from pattern
            // errors.
            fcTargets = clusterService.getClusterFcHbaPortList();
        } catch (Exception ex) {
           throw new ZebiException("Failure enumerating Fibre Channel targets.",ex);
        }
        try {
            // Unlike the other listing methods, a blank pattern is not replaced with ".*". An
            // empty pattern matches only empty target names, and the whole target name must match.
            Pattern targetNamePattern = Pattern.compile(targetNamePatternIn);
            for (FcHbaPort fcTarget : fcTargets) {
                if (targetNamePattern.matcher(fcTarget.getTargetName()).matches()){
                    results.add(SmiLibrary.generateSmisFcTarget_V1_0(fcTarget,networkService));
                }
            }
        } catch (Exception ex){
            throw new ZebiException(String.format("Failed to match requested Fibre Channel target. [%s]",targetNamePatternIn),ex);
        }
        return results.toArray(new SMISFcTarget_V1_0[]{});
    }
    
    /**
     * Lists the target to initiator map for the iSCSI or FC protocol.
     * 
     * @param protocol
     * @return
     */
    @Override
    public Map<String, HashSet<String>> listSmisTargetInitiatorMap(String protocol){
    	checkSmiServiceEnabled();
    	Map<String, HashSet<String>> result = new HashMap<String, HashSet<String>>();
		try{
			// The protocol is compared ignoring case, so "iscsi" and "fc" are accepted, but the
			// library always receives the canonical spelling.
			if(protocol.equalsIgnoreCase("iSCSI")){
				result = SmiLibrary.listTargetInitiatorGroupMap(logger, baseSTMFService, iscsiService, poolService, subProjectService, "iSCSI");
			}
			else if(protocol.equalsIgnoreCase("FC")){
				result = SmiLibrary.listTargetInitiatorGroupMap(logger, baseSTMFService, iscsiService, poolService,subProjectService, "FC");
			}
			else{
				// An unknown protocol, or a null one through the resulting exception, ends in the
				// catch below and is reported as a map failure naming the protocol.
				throw new ZebiException("Unknown protocol passed");
			}
			
		}
        catch(Exception ex) {
        	throw new ZebiException(String.format("Failed to get requested Target-Initiator Map. [%s]",protocol),ex);
        }
		return result;
    }

    @Override
    public Map<String,List<SMISVolume_V1_0>> listSmisInitiatorGroupVolumeMap() {
        checkSmiServiceEnabled();
        Map<String,List<SMISVolume_V1_0>> result = new HashMap<String, List<SMISVolume_V1_0>>();

        // The pool cache is shared across all groups, so each pool is looked up once per call.
        HashMap<String,Pool> poolsMap = new HashMap<String,Pool>(); //pool cache shared by the lookups below
        try {
            String controllerScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.LocalController);
            String arrayScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);
            Map<String,List<Volume>> igroupVolMap = SmiLibrary.listInitiatorGroupToVolumeMap(logger, baseSTMFService, iscsiService, poolService, subProjectService);
            for (Map.Entry<String,List<Volume>> entry :igroupVolMap.entrySet()) {
                List<SMISVolume_V1_0> smisVolumes = new ArrayList<SMISVolume_V1_0>();
                for (Volume volume : entry.getValue()) {
                    // The true flag passed here differs from the other callers of the generator,
                    // which pass false.
                    SMISVolume_V1_0 smisVolume = SmiLibrary.generateSMISVolume_V1_0(
                            poolsMap, volume,arrayScope,controllerScope,true,subProjectService);
                    if (null == smisVolume)
                        continue;
                    smisVolumes.add(smisVolume);
                }
                // A group whose volumes all generate as null still appears in the map, with an
                // empty list.
                result.put(entry.getKey(),smisVolumes);
            }
        } catch(Exception ex) {
            throw new ZebiException(String.format("Failed to get requested hostgroup-volume map."),ex);
        }
        return result;
    }

    /**
    * Gets the floating ip network interfaces of the pools, by pool name.
    *
    * NB:
    * Returns all pool ips if the pool name pattern is null, empty or equals .*
    *
    * @param poolNamePatternIn name pattern match (null or empty for all)
    * @param includeArrayMgtIp flag to also include the array-wide floating ips
    * @return
	 */
    @Override
    public Map<String,List<SMISIPInterface_V1_0>> listSmisPoolIps(String poolNamePatternIn, boolean includeArrayMgtIp) {
    	Map<String,List<SMISIPInterface_V1_0>> results = new  HashMap<String,List<SMISIPInterface_V1_0>>();
 
        checkSmiServiceEnabled();
        
        try{
            // A blank pattern or ".*" is sent to the API as an empty string, which the method
            // comment describes as returning all pools' IPs.
            String poolNamePattern = ((StringUtil.isWhite(poolNamePatternIn) || ".*".equals(poolNamePatternIn)) ? "" : poolNamePatternIn) ;
            // All interfaces are read once and reused when matching every floating IP below.
            List<Pair<IPInterface, String>> ipInterfacesPair = networkService.getAllIPsHA();
    	    IPublicAPI_V2_2.FloatingIP_V2_2[] floatingPoolIps = v2.getFloatingIPList(poolNamePattern);
            for(IPublicAPI_V2_2.FloatingIP_V2_2 floatingPoolIp : floatingPoolIps){
                try {
                    String poolName = floatingPoolIp.poolName;

                    // Make sure the poolName field isn't null or blank.
                    if(StringUtil.isWhite(poolName)) {
                        // IPs without a pool name are grouped under the empty-string key.
                        poolName = "";
                    }
                    // getOrDefault followed by put gathers several IPs of one pool into a single
                    // list.
                    List<SMISIPInterface_V1_0> poolIps = results.getOrDefault(poolName, new ArrayList<SMISIPInterface_V1_0>());
                    // The matched interface can be null when no interface has the same address.
                    poolIps.add(new SMISIPInterface_V1_0(floatingPoolIp, this.matchFloatingIpToInterface(floatingPoolIp, ipInterfacesPair)));
                    results.put(poolName, poolIps);
                } catch(Exception ex1){
                    // A failure on any single IP aborts the whole call. The caller then sees it
                    // wrapped again by the outer catch.
                    throw new ZebiException(String.format("Failed to get requested smis floating ip interface map."),ex1);
                }
    	    }
            try {
                // Array-wide IPs are added only on request. They come from cluster resources whose
                // type contains LogicalHostname and whose group is arrayResourceGroup.
                if (includeArrayMgtIp) {
                    List<Resource> ipList = clusterService.getFloatingIpList();
                    if (ipList != null) {
                        for (Resource resource : ipList) {
                            if (resource.getResourceType().indexOf("LogicalHostname") > -1
                                    && "arrayResourceGroup".equals(resource.getGroupName())) {
                                IPublicAPI_V2_2.FloatingIP_V2_2 floatIP = new IPublicAPI_V2_2.FloatingIP_V2_2();
                                floatIP.description = resource.getDescription();
                                floatIP.failoverMode = resource.getFailoverMode();
                                floatIP.ipAddress = resource.getHostname();
                                floatIP.resourceGroupName = resource.getGroupName();
                                floatIP.netmask = resource.getNetmask();
                                //NOTE: arraywide nomenclature is not normal
                                String poolName = "arraywide-floatingip-"+resource.getHostname();
                                floatIP.poolName = poolName;
                                List<SMISIPInterface_V1_0> poolIps = results.getOrDefault(poolName, new ArrayList<SMISIPInterface_V1_0>());
                                poolIps.add(new SMISIPInterface_V1_0(floatIP,this.matchFloatingIpToInterface(floatIP, ipInterfacesPair)));
                                results.put(poolName, poolIps);
                            }
                        }
                    }
                }
            } catch(Exception ex2){
                // A failure here is wrapped twice as well, first with the array message and then
                // with the general one.
                throw new ZebiException(String.format("Failed to get requested smis floating array interface map."),ex2);
            }
    	}
        catch (Exception ex2){
            throw new ZebiException(String.format("Failed to get requested smis ip interface map."),ex2);
        }
        return results;
    }

	/**
	* Gets all physical network cards.
    *
	* @return
	 */
	@Override
	public List<SMISNetworkCard_V1_0> listSmisNetworkCards() {
	    checkSmiServiceEnabled();
	    List<SMISNetworkCard_V1_0> results = new ArrayList<SMISNetworkCard_V1_0>();
	    try {
	        // One card entry is built for each physical link. Any failure fails the whole list.
	        for (PhysicalLink netLink : networkService.getPhysicalLinkList())
	            results.add(new SMISNetworkCard_V1_0(netLink));
	    } catch (Exception ex){
            throw new ZebiException(String.format("Failed to get requested smis ip physical link map."),ex);
	    }
	    return results;
	}

	/**
	* List Resiliency Settings through Default Storage Setting Lib
	*
	*
	* @return
	 */
	@Override
	public List<SMISResiliency_V1_0> listSmisResiliency(String redundancyType) {
	    checkSmiServiceEnabled();
	    List<SMISResiliency_V1_0> results = new ArrayList<>();
	    try {
	        // The settings are found by redundancy type and converted one to one.
	        List<DefaultStorageSetting> settings = DefaultStorageSetting.findSettingByRedundancy(redundancyType);
	        for (DefaultStorageSetting setting : settings)
	            results.add(new SMISResiliency_V1_0(setting));
	    } catch (Exception ex){
            throw new ZebiException(String.format("Failed to get requested storage settings, %s.",redundancyType),ex);
	    }
	    return results;
	}

	/**
	 * List projects found outside the system pool.
     *
	 * @param projectPatternIn regex matched over the dataset path.
	 * @return
	 */
	@Override
	public List<SMISProject_V1_0> listSmisProjects(String projectPatternIn) {
		checkSmiServiceEnabled();
		List<SMISProject_V1_0> results = new ArrayList<SMISProject_V1_0>();
        Exception lastError = null;
        try {
            // A blank pattern becomes ".*". A bad regex is thrown as INVALID_ARGUMENT and then
            // wrapped by the outer catch.
            projectPatternIn = StringUtil.isWhite(projectPatternIn) ? ".*" : projectPatternIn;
            Pattern projectPattern = null;
            try {
                projectPattern = Pattern.compile(projectPatternIn);
            } catch (Exception ex) {
                throw new ZebiException(String.format("Failed to compare pattern to projects found. %s %s",
                        ex.toString(), ex.getMessage()), ZebiErrorCode.EZEBI_INVALID_ARGUMENT, ex);
            }
            // Pools named ZebiSystem, in any case, are skipped before their projects are read.
            List<Pool> pools = poolService.getLightPoolListHA(false);
            for (Pool pool : pools) {
                if ("ZebiSystem".equalsIgnoreCase(pool.getPoolName())) continue;
                List<Project> projectsInPool = poolService.getLightProjectList(pool);
                for (Project project : projectsInPool) {
                    try {
                        // The pattern must match the whole project ZFS dataset name. For example,
                        // "tank/.*" keeps the projects under pool tank.
                        if (projectPattern.matcher(project.getZfsDataSetName()).matches())
                            results.add(new SMISProject_V1_0(project));
                    }
                   catch (Exception ex) {
                       // A failing project is skipped and only the last error is kept. That error
                       // is thrown only when no project matched.
                       lastError = new ZebiException(String.format("Failed to process project found. %s %s",
                        ex.toString(), ex.getMessage()),ZebiErrorCode.EZEBI_INVALID_ARGUMENT,ex);
                    }
                }
            }
            if (0 == results.size() && null != lastError) throw lastError;
        } catch (Exception ex) {
            throw new ZebiException(String.format("Failed to get requested project(s), %s.",projectPatternIn),ex);
        }
        return results;
    }


    /**
     * Returns the SMI event counts by event type.
     *
     * @return
     */
    @Override
    public Map<IndicationLibrary.SMIEventType, Long> listSmisEventCounts(){
        checkSmiServiceEnabled();
        // Returns the counts straight from IndicationLibrary once the enabled check passes.
        return IndicationLibrary.listEventCounts();
    }


    /**
     * Creates a snapshot or a clone replica of a source volume.
     * @param elementName
     * @param pathSource
     * @param pathTarget -- optional; if given, must be in the source pool
     * @param copyTypeIn
     * @return
     */
    @Override
    public SMISVolume_V1_0 createSmiVolumeReplica(String elementName, String pathSource, String pathTarget,  int copyTypeIn) {
        checkSmiServiceEnabled();
        SMISVolume_V1_0 result = null;
        SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
        String msg = "createReplica succeeded. ";
        String replicaName = elementName;
        // The copy type starts as the clone type, UnSyncUnAssoc, and is replaced by the validated
        // value.
        SMIConst.StorageConfigurationCopyType copyType = SMIConst.StorageConfigurationCopyType.UnSyncUnAssoc;
        
        DatasetPath cleanupSnapshotPath = null;
        DatasetPath cleanupClonePath = null;
        try{
            // Copy type, replica name and source path are validated in that order, and each can
            // fail the call before any snapshot is made.
            copyType = StorageVolumeLibrary.validateCopyType(copyTypeIn);
            replicaName = StorageVolumeLibrary.validateReplicaName(elementName,copyType);
            DatasetPath sourceVolumePath = StorageVolumeLibrary.validateReplicaSource(pathSource);

            // A target is optional
            if (null==pathTarget || StringUtil.isWhite(pathTarget)) { }
            else {
                // A given target is checked only for its pool, compared ignoring case. The replica
                // is placed by the source path in both branches below.
                DatasetPath targetVolumePath = new DatasetPath(pathTarget);
                if (!targetVolumePath.getPoolName().equalsIgnoreCase(sourceVolumePath.getPoolName())) {
                    msg = "Invalid snapshot-clone target pool: target pool is not supported for createReplica. Must pool equal the source pool.";
                    throw new ZebiException(msg);
                }
            }

            String snapshotNameLeaf = "";
            String cloneNameLeaf  = "";
   
            switch (copyType) {
                case UnSyncAssoc:
                    snapshotNameLeaf = replicaName;
                    // The snapshot is named by the replica name. The cleanup path is recorded
                    // right after creation, so a later failure removes it.
                    snapshotService.createSnapshotByPath(sourceVolumePath.toString(), snapshotNameLeaf, true, "Off", true, null);
                    cleanupSnapshotPath = new DatasetPath(sourceVolumePath.toString());
                    cleanupSnapshotPath.setSnapshotName(snapshotNameLeaf);
                    // The result is named leaf@snapshot, so volume vol1 and replica rep1 give
                    // vol1@rep1.
                    result = new SMISVolume_V1_0(status.getValue(), clusterService, sourceVolumePath.getPoolName(),
                            sourceVolumePath.getProjectName(), sourceVolumePath.getDatasetPathLeaf() + "@" + snapshotNameLeaf);
                    break;
                case UnSyncUnAssoc:
                    cloneNameLeaf = replicaName;
                    // A clone needs a base snapshot, so a temporary one named Smis- plus a random
                    // UUID is made first. deleteSmisVolume deletes a volume's SMI clone parent
                    // snapshot after deleting the volume.
                    snapshotNameLeaf = "Smis-" + UUID.randomUUID().toString();
    
                    snapshotService.createSnapshotByPath(sourceVolumePath.toString(), snapshotNameLeaf,true, "Off",true,null);
                    cleanupSnapshotPath = new DatasetPath(sourceVolumePath.toString());
                    cleanupSnapshotPath.setSnapshotName(snapshotNameLeaf);
    
                    Volume volume = (Volume)subProjectService.getSubProject(sourceVolumePath.toString());
                    VolumeCloneOptions cloneOptions = new VolumeCloneOptions();
    
                    // The clone inherits the source volume's mappings but not the project's, and
                    // is marked iSCSI only when the source protocol is exactly "iSCSI".
                    cloneOptions.setInheritMappingsFromVolume(true);
                    cloneOptions.setInheritMappingsFromProject(false);
                    cloneOptions.setCloneName(cloneNameLeaf);
                    cloneOptions.setSnapshotName(snapshotNameLeaf);
                    cloneOptions.setIscsiProtocol(volume.getProtocol().equals("iSCSI"));

                    snapshotService.cloneVolumeSnapshotUsingWizard(volume, cloneOptions);
    
                    // The clone path is the source path with its dataset name replaced, so the
                    // clone lands in the source project. It is recorded only after the clone
                    // succeeds.
                    cleanupClonePath = new DatasetPath(sourceVolumePath.toString());
                    cleanupClonePath.setDatasetName(cloneNameLeaf);
    
                    Volume cloneVolume = (Volume)subProjectService.getSubProject(cleanupClonePath.toString());
                    result = SmiLibrary.generateSMISVolume_V1_0(null, cloneVolume,
                            StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray),
                            StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.LocalController),
                            false, subProjectService);
                    break;
                default:
                    // Copy types other than the two handled ones fail here.
                    msg = String.format("Invalid replica type: snapshot copy type passed is unsupported (must be clone or snapshot). replicaType:%d ", copyType);
                    throw new ZebiException(msg);
            }
        } catch (Throwable th) {
            logger.error( "Error creating replica", th);
            // Cleanup receives only the paths recorded so far. If the clone step fails, only the
            // snapshot path is set, and the clone path stays null.
            StorageVolumeLibrary.cleanupCreateReplica(cleanupSnapshotPath,cleanupClonePath,volumeService,subProjectService,snapshotService,logger);
            msg = String.format( "Unexpected error creating a snapshot, clone, or replica, error: %s", th.getMessage());
            throw new ZebiException( msg, th);
        }
        return result;
    }
}
