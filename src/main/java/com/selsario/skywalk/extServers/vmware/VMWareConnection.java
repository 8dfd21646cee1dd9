/*
 * Wraps one vSphere session and uses it to create, clone, expand and delete NAS and SAN
 * datastores, to manage the VMs, snapshots and usage alarms on them, to register an extension, and
 * to read or change ESXi host settings. connect has to run first: it opens si, takes rootFolder
 * from it and starts the dsWorkers pool, while disconnect shuts the pool down and logs the session
 * out. The datastore and host methods search rootFolder for HostSystem entities, usually keep only
 * connected ones, and match hosts and datastores by exact name. Work outside the SOAP API, such as
 * project lookups, share or volume deletion and host commands, goes through
 * VMWareConnectionHelper, and NAS create and delete results are reported as events through
 * eventCreatorIF. Long calls raise the SOAP client's read timeout and set it back to
 * readTimeoutMillis afterwards.
 */
package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.dto.DatastoreAlarm;
import com.selsario.skywalk.extServers.vmware.dto.VMInfo;
import com.selsario.skywalk.extServers.vmware.dto.VMWareCluster;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWarePluginInfo;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventData;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMWareDatastoreData;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.share.dto.Share;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.AlarmAction;
import com.vmware.vim25.AlarmExpression;
import com.vmware.vim25.AlarmSpec;
import com.vmware.vim25.AlarmTriggeringAction;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionEventTypeInfo;
import com.vmware.vim25.ExtensionResourceInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.HostActiveDirectoryInfo;
import com.vmware.vim25.HostAuthenticationStoreInfo;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaAuthenticationProperties;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostInternetScsiHbaTargetSet;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.HostPatchManagerPatchManagerOperationSpec;
import com.vmware.vim25.HostPatchManagerResult;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostService;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.MethodAction;
import com.vmware.vim25.MethodActionArgument;
import com.vmware.vim25.MetricAlarmExpression;
import com.vmware.vim25.MetricAlarmOperator;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.OrAlarmExpression;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PlatformConfigFault;
import com.vmware.vim25.RequestCanceled;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ScsiLunState;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmfsAmbiguousMount;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreExpandSpec;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.AlarmManager;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostImageConfigManager;
import com.vmware.vim25.mo.HostPatchManager;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.ws.Client;
import com.vmware.vim25.ws.ClientCreator;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * This class deals with methods pertaining to a particular VMWARE Server. It wraps one vSphere
 * ServiceInstance connection to a vCenter or ESX server.
 * <p>
 * It turns SAN LUNs into VMFS datastores, either by formatting a new LUN or by resignaturing a
 * cloned one, expands SAN datastores, stops or destroys their VMs, deletes datastores, and checks
 * whether an NFS datastore is served from one of ipInterfaceList's addresses.
 * <p>
 * Search calls start from rootFolder: most methods search every HostSystem under it and match
 * datastores by name, and the alarm methods only look at hosts whose connection state is
 * connected. readTimeoutMillis is the normal read timeout that is put back after long calls.
 */
public class VMWareConnection {

    /**
     * Size of the dsWorkers pool that connect builds. The constructor overwrites this default of
     * 10 with VMWareConnectionHelper.VMW_CONN_DS_THREAD_COUNT, so changing the initializer alone
     * has no effect on a constructed instance.
     */
    private int VMW_CONN_DS_THREAD_COUNT = 10;

    // VMWare related
    private static final String SELSARIO_DS_USAGE_ALARM = "SELSARIO_DS_USAGE_ALARM_";
    private static final String SELSARIO_DS_USAGE_ALARM_DESCRIPTION = "SELSARIO_DS_USAGE_ALARM";

    /**
     * Session to the SDK endpoint. It is null until connect succeeds and is replaced on every
     * reconnect. The alarm, task, custom-field, extension and about-info calls all read their
     * managers from it, so they need connect to have run first.
     */
    private ServiceInstance si;
    /**
     * Never null after construction: a helper passed by the caller is kept, otherwise a default
     * one is built. It does the work that is not a vSphere SOAP call, such as project and target
     * lookups, share and volume deletion, host commands and the perf counter cache.
     */
    private final VMWareConnectionHelper vmwareConnectionHelper;
    /**
     * Addresses and host names of the local interfaces. checkIfDatastoreIsHostedOnZebi compares
     * NAS remote hosts against them, first as strings and then after a DNS lookup.
     */
    private final List<IPInterface> ipInterfaceList;
    /**
     * Holds the connection parameters (hostname, port, credentials, session id and service URL)
     * and the host name used in event targets. populateVcenterDetails writes the API version back
     * into it.
     */
    private final VMWareServer vmwareServer;
    private final Logger logger;

    /**
     * Root of every InventoryNavigator search. connect sets it, and getESXHosts,
     * createVMWareSANDatastore and getAllDatastoresAndVmInfoBelongingtoZebi fetch it again from
     * si.
     */
    private Folder rootFolder;
    /**
     * Resolves NAS remote host names to addresses in the DNS fallback of
     * checkIfDatastoreIsHostedOnZebi.
     */
    private final InetAddressService inetAddressService;
    /**
     * Connect timeout in milliseconds, used for the main session and for the session-id
     * connection.
     */
    private final Integer connectionTimeoutMillis;
    /**
     * Normal read timeout in milliseconds. Methods that raise the SOAP client's read timeout for a
     * long call set it back to this value afterwards.
     */
    private final Integer readTimeoutMillis;
    /**
     * Read timeout in force for the whole of createVMWareSANDatastore.
     */
    private final Integer createSANDatastoreReadTimeoutMillis;
    /**
     * Read timeout used by getESXHosts and getAllDatastoresAndVmInfoBelongingtoZebi while they
     * walk every host of the inventory.
     */
    private final Integer vmwareEsxReadTimeoutMillis;
    /**
     * Factory for notification events. createVMWareNFSDatastore and deleteVMWareDatastore use it
     * to report the hosts where a NAS datastore was created or removed.
     */
    private EventCreatorIF eventCreatorIF;

    /**
     * The standard iSCSI port. Every static target that addScsiTargets adds uses it, and
     * containsStaticTarget treats a configured target on another port as absent, so a second
     * target for the same name and address would then be added.
     */
    private static final int ISCSI_DISCOVERY_PORT = 3260;
    private static final String COLON = ":";
    // utility for identifying VMWare error cases and creating appropriate exceptions 
    private static VMWareError vmwError = new VMWareError();

    /**
     * Daemon thread pool of VMW_CONN_DS_THREAD_COUNT threads, made by connect and shut down by
     * disconnect. It is handed to VMInfoHelper, so getAllDatastoresAndVmInfoBelongingtoZebi needs
     * a connected instance.
     */
    private ExecutorService dsWorkers;
    
    /**
     * Only stores its arguments; no network call happens until connect. The ipInterfaceList
     * reference is stored as given, so later changes to that list are seen by
     * checkIfDatastoreIsHostedOnZebi.
     */
    public VMWareConnection(VMWareServer vmwareServer, List<IPInterface> ipInterfaceList, Logger logger,
			InetAddressService inetAddressService, Integer connectionTimeoutMillis, Integer readTimeoutMillis, 
		    Integer createSANDatastoreReadTimeoutMillis, 
		    Integer vmwareEsxReadTimeoutMillis,
		    VMWareConnectionHelper vmwareConnectionHelper,
		    EventCreatorIF eventCreatorIF) {

        VMW_CONN_DS_THREAD_COUNT = VMWareConnectionHelper.VMW_CONN_DS_THREAD_COUNT;
		this.ipInterfaceList = ipInterfaceList;
		this.logger = logger;
		this.vmwareServer = vmwareServer;
		this.inetAddressService = inetAddressService;
		this.connectionTimeoutMillis = connectionTimeoutMillis;
		this.readTimeoutMillis = readTimeoutMillis;
		this.createSANDatastoreReadTimeoutMillis = createSANDatastoreReadTimeoutMillis;
		this.vmwareEsxReadTimeoutMillis = vmwareEsxReadTimeoutMillis;
		// A null helper is replaced by a default instance, which keeps the final field non-null
		// for every later call.
		if (vmwareConnectionHelper != null) {
		    this.vmwareConnectionHelper = vmwareConnectionHelper;
		} else {
		    this.vmwareConnectionHelper = new VMWareConnectionHelper();
		}

		this.eventCreatorIF = eventCreatorIF;
		// ClientCreator.clientClass is static, so this assignment makes every ServiceInstance
		// created afterwards in the JVM, by any instance of this class or by other code, use
		// CustomWSClient. It has to happen before connect builds a ServiceInstance, and
		// constructing any instance is enough.
		ClientCreator.clientClass = CustomWSClient.class;
	}

    
	// ----------------------------------------------------------------------------------------------
	// Call this to close connections
	//
	public void disconnect() throws Exception {
	    // The worker pool goes first: shutdownNow interrupts running datastore workers before the
	    // session they use is logged out. The field is cleared so a repeated disconnect skips it,
	    // and a failure here is only logged so that logout still runs.
	    if(dsWorkers != null) {
	        try {
	            dsWorkers.shutdownNow();
	            dsWorkers = null;
	        } catch(Exception e) {
	            logger.error(e.getMessage());
	        }
	    }
	    // Only the server session is ended; si and rootFolder keep their values until connect
	    // replaces them. An exception from logout reaches the caller, and connect logs and ignores
	    // it.
	    if (si != null) {
			ServerConnection sc = si.getServerConnection();
			if (sc != null) {
				sc.logout();
			}
		}
	}

    // ----------------------------------------------------------------------------------------------
    // Call this to establish initial connection and to reconnect
    //
    public void connect() throws Exception {
        // Both hostname and username must be non-null; otherwise nothing is opened, si keeps
        // whatever it held before, and the null check after the try decides the outcome. On a
        // first call that means the Can not establish vCenter server connection error.
        try {
            logger.trace("Entering connect() {}", vmwareServer.getHostname());
            if (vmwareServer.getHostname() != null && vmwareServer.getUsername() != null) {
                String url = deriveUrl();
                String userName = vmwareServer.getUsername();
                String password = vmwareServer.getPassword();
                // release the previous session and worker pool before reconnecting
                try {
                    // The old session and pool are released before new ones replace them. A
                    // failure to release is logged at debug level and the new connection is still
                    // opened.
                    disconnect();
                } catch (Exception e) {
                    logger.debug("Failed to close previous connection: {}", e.getMessage());
                }
                // connect to vCenter server
                si = new ServiceInstance(new URL(url), userName, password, true, connectionTimeoutMillis,
                        readTimeoutMillis);
                // The pool is created only after the session opened, so a failed login leaves
                // dsWorkers null, as disconnect left it. Daemon threads do not keep the JVM alive.
                SelsarioThreadFactory tFactory = new SelsarioThreadFactory("VMDS");
                tFactory.setDaemon(true);
                dsWorkers = Executors.newFixedThreadPool(VMW_CONN_DS_THREAD_COUNT, tFactory);
            }
        } catch (NullPointerException npe) {
            String msg = "Invalid VMWare server parameters. Web application session might have timed out. "
                    + "Try re-open the application and log in again. ";
            throw new ZebiException(msg);
        } catch (MalformedURLException mue) {
            String msg = "Malformed VMWare server sdk URL. ";
            throw new ZebiException(msg);
        } catch (RemoteException re) {
            // A RemoteException chooses the error code: InvalidLogin gives
            // EZEBI_PERMISSION_DENIED, a cause of UnknownHostException or SocketTimeoutException
            // gives EZEBI_HOST_UNREACHABLE, anything else EZEBI_GENERAL. Only this branch logs the
            // exception and keeps it as the cause.
            ZebiErrorCode zebiErrorCode = ZebiErrorCode.EZEBI_GENERAL;
            if (re instanceof InvalidLogin) {
                zebiErrorCode = ZebiErrorCode.EZEBI_PERMISSION_DENIED;
            } else if (re.getCause() instanceof UnknownHostException
                    || re.getCause() instanceof SocketTimeoutException) {
                zebiErrorCode = ZebiErrorCode.EZEBI_HOST_UNREACHABLE;
            }
            logger.error(re.getMessage(), re);
            throw new ZebiException(
                    String.format("Remote connection Failure to %s.", vmwareServer.getHostname()),
                    zebiErrorCode, re);
        } catch (Exception e) {
            String msg = "Can not establish vCenter server connection. Web application session might have timed out. "
                    + "Try re-open the application and log in again. ";
            throw new ZebiException(msg);
        }
        // Reached without an exception when the parameters were missing and no earlier session
        // exists.
        if (si == null) {
            String msg = "Can not establish vCenter server connection. Web application session might have timed out. "
                    + "Try re-open the application and log in again. ";
            throw new ZebiException(msg);
        }

        // rootFolder is taken only from a session that passed the check above, so every inventory
        // search after connect starts from the new session.
        rootFolder = si.getRootFolder();
        logger.trace("Exiting connect() {}", vmwareServer.getHostname());
    }

	private String deriveUrl() {
		String url;
		if (vmwareServer.getPort() != null) {
			url = "https://" + vmwareServer.getHostname() + ":" + vmwareServer.getPort() + "/sdk";
		} else {
			url = "https://" + vmwareServer.getHostname() + "/sdk";
		}
		return url;
	}

	/**
	 * Opens a separate connection from the server's session id and checks the user's role.
	 * 
	 * @return true if the logged in user has the VMware administrator role
	 * @throws Exception
	 */
	public boolean connectSessionAndCheckUserAdminPrivilege() throws Exception {
		// Works from the session id and service URL stored on vmwareServer rather than the user
		// name and password, and opens a second, local ServiceInstance; si and rootFolder are not
		// touched.
		String sessionId = vmwareServer.getSessionId();
		String serviceUrl = vmwareServer.getServiceUrl();
		ServiceInstance si_session = null;
		boolean isAdmin = false;
		try {
			if (sessionId != null && serviceUrl != null) {
				si_session = new ServiceInstance(new URL(serviceUrl), sessionId, true);
			}
			// A null session id or service URL leaves si_session null, which leads to the
			// session-timeout message.
			if (si_session == null) {
				String msg = "Can not establish vCenter server connection through session ID. "
						+ "Web application session might have timed out. "
						+ "Try re-open the application and log in again. ";
				throw new ZebiException(msg);
			}

			// The timeouts are set on the new connection's SOAP client after it is created and
			// before the role query, so they govern getEffectiveRole.
			Client wsc = si_session.getServerConnection().getVimService().getWsc();
			wsc.setReadTimeout(readTimeoutMillis);
			wsc.setConnectTimeout(connectionTimeoutMillis);

			// The effective role ids come from the root folder, so the check covers the whole
			// inventory. Id -1 is the built-in administrator role; the loop does not stop at the
			// first match, and a null array leaves the result false.
			int[] roleIds = si_session.getRootFolder().getEffectiveRole();
			if (roleIds != null) {
				for (int id : roleIds) {
					if (id == -1) {
						isAdmin = true;
					}
				}
			}
		} catch (NullPointerException npe) {
			String msg = "Invalid VMWare server parameters. Web application session might have timed out. "
					+ "Try re-open the application and log in again. ";
			throw new ZebiException(msg);
		} catch (MalformedURLException mue) {
			String msg = "Malformed VMWare server sdk URL. ";
			throw new ZebiException(msg);
		} catch (RemoteException re) {
			String msg = "Remote connection Failure. ";
			throw new ZebiException(msg);
		} catch (Exception e) {
			String msg = "Can not establish vCenter server connection through session ID. "
					+ "Web application session might have timed out. "
					+ "Try re-open the application and log in again. ";
			throw new ZebiException(msg);
		}
		return isAdmin;
	}

	/**
	 * Builds the NAS volume spec for ESX version >= 6.x.
	 */
	private HostNasVolumeSpec setHostNasVolumeSPec6(String mountpoint, String datastoreName,
			VMWareZebiDatastore vmzd) {
		HostNasVolumeSpec hnvs6 = new HostNasVolumeSpec();
		hnvs6.setAccessMode("readWrite");
		hnvs6.setSecurityType("AUTH_SYS");
		// Only the exact value NFS41 takes this branch; any other protocol value gets a
		// single-address spec built from serviceIp, with no type set.
		if (vmzd.getNasProtocol().equals("NFS41")) {
			hnvs6.setType("NFS41");
			hnvs6.setRemoteHost(vmzd.getNfsV4ServiceIPs().get(0));
			hnvs6.setRemoteHostNames(vmzd.getNfsV4ServiceIPs().toArray(new String[0]));

			// Kerberos and read-only are applied only on the NFS41 path. createVMWareNFSDatastore
			// has already skipped hosts whose Active Directory store is disabled before this spec
			// is used with Kerberos.
			if (vmzd.getNfsV4Kerberos()) {
				hnvs6.setSecurityType("SEC_KRB5");
			}
			if (vmzd.isNfsV4ReadOnly()) {
				hnvs6.setAccessMode("readOnly");
			}
		} else {
			hnvs6.setRemoteHost(vmzd.getServiceIp());
			hnvs6.setRemoteHostNames(new String[] { vmzd.getServiceIp() });
		}

		// remotePath is the share's mount point on the storage side and localPath is the datastore
		// name the host shows. Both are the same for every host of one create call.
		hnvs6.setRemotePath(mountpoint);
		hnvs6.setLocalPath(datastoreName);

		return hnvs6;
	}

	/**
	 * Builds the NAS volume spec for ESX version < 6.x.
	 */
	private HostNasVolumeSpec setHostNasVolumeSPec5(String mountpoint, String datastoreName, VMWareZebiDatastore vmzd) {
		// Spec for hosts whose version starts below 6. Only access mode, one remote host from
		// serviceIp and the two paths are set, so NFS41 address lists, Kerberos and read-only
		// settings in vmzd do not reach these hosts.
		HostNasVolumeSpec hnvs5 = new HostNasVolumeSpec();
		hnvs5.setAccessMode("readWrite");
		hnvs5.setRemoteHost(vmzd.getServiceIp());
		hnvs5.setRemotePath(mountpoint);
		hnvs5.setLocalPath(datastoreName);
		return hnvs5;

	}

	/**
	 * Create NAS(NFS) datastore on the shared hosts of the datastore.
	 * 
	 * @return
	 * @throws Exception
	 */
    public IVCPAPI_V2_0.DatastoreInfoObject createVMWareNFSDatastore(Share share, VMWareZebiDatastore vmzd)
							throws Exception {
		// success becomes true only after both try blocks finish normally, so the status set at
		// the end is always COMMAND_SUCCEED; a failure leaves through an exception instead.
		boolean success = false;
		String mountpoint = null;
		String datastoreName = null;
		HostNasVolumeSpec hnvs6 = null;
		HostNasVolumeSpec hnvs5 = null;
        // Names of hosts on which createNasDatastore returned. It decides three things: whether
        // the share is deleted on failure, whether an event is sent, and whether the call fails as
        // a whole.
        List<String> successfulHosts = new ArrayList<>();
		String msg = "";
        String esxHostName = "";

		// Collects one warning per skipped or failed host. It is returned only on the success
		// path.
		IVCPAPI_V2_0.DatastoreInfoObject result = new IVCPAPI_V2_0.DatastoreInfoObject();
		logger.trace("Entering createVMWareNFSDatastore()");
        // Checked before any try block, so a null argument throws without share cleanup and
        // without an event.
        if ((null == share) || (null == vmzd)) {
            throw new ZebiException(
					"Datastore creation failed. Invalid argument (null share or datastore) passed to create datastore.",
					ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
		try {
			try {
				// getSharedHosts already keeps only connected hosts whose name is in the
				// comma-separated list, in inventory order. An empty result throws inside the
				// inner try, so the share is removed and no event is sent.
				ArrayList<HostSystem> hosts = getSharedHosts(vmzd.getSharedHosts());

				if (hosts.size() <= 0) {
					throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list. ");
				}

				mountpoint = share.getMountPoint();
				
				datastoreName = share.getName();
	            // used for NFS41 with Kerberos
	            boolean v4KerberosAD = false;
	            // Overwritten by every skipped or failed host. When no host succeeds, the thrown
	            // error carries the message and code of the last host that failed, prefixed with a
	            // summary title.
	            ZebiException lastError = new ZebiException("Unknown create datastore error");
				for (HostSystem esxHost : hosts) {

	                // Repeats the connection test because a host can disconnect after
	                // getSharedHosts. Such a host becomes an EZEBI_HOST_UNREACHABLE warning and
	                // the loop moves on.
	                if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
	                    esxHostName = getHostName(esxHost);
						lastError = new ZebiException(
	                            String.format("Host %s was not connected for datastore create", esxHostName),
	                            ZebiErrorCode.EZEBI_HOST_UNREACHABLE);
						logger.debug(lastError.getMessage());
						IVCPAPI_V2_0.DatastoreInfoObject.addWarning(result, esxHostName, lastError);
						continue;
					}

					// Only the first character of the product version is compared. Example: 5.5.0
					// gives '5', which is below '6', so the reduced v5 spec is used; 6.7.0 and
					// 7.0.3 take the v6 spec.
					String esxVersion = (String) (esxHost.getPropertyByPath("config.product.version"));
					HostNasVolumeSpec hnvs;
					if (esxVersion.charAt(0) < '6') {
						// Each spec is built at most once per call and shared by all hosts of the
						// same generation, because it depends only on the share and vmzd.
						if (null == hnvs5) {
							hnvs5 = setHostNasVolumeSPec5(mountpoint, datastoreName, vmzd);
						}
						hnvs = hnvs5;
					} else {
						// Kerberos is supported for NFSv4.1 protocol with ESXi version >= 6.x
						if (vmzd.getNasProtocol().equals("NFS41") && vmzd.getNfsV4Kerberos()) {
							boolean adEnabled = true;
							HostAuthenticationStoreInfo[] hasi = esxHost.getConfig().getAuthenticationManagerInfo().getAuthConfig();
							// only the first Active Directory entry is checked
							for (HostAuthenticationStoreInfo info : hasi) {
								if (info instanceof HostActiveDirectoryInfo) {
									if (!info.enabled) {
										adEnabled = false;
									}
									break;
								}
							}
							// A host outside the domain is skipped with a warning rather than
							// failing the whole call; the other hosts still get the datastore.
							if (!adEnabled) {
	                            esxHostName = getHostName(esxHost);
								lastError = new ZebiException("Host " + esxHostName
										+ " is not part of an Active Directory domain. Skipping this host"
										+ " when mounting " + vmzd.getName() + ", an NFS41 datastore with Kerberos.");
								logger.info(lastError.getMessage());
	                            IVCPAPI_V2_0.DatastoreInfoObject.addWarning(result, esxHostName, lastError);
								continue;
							} else {
								// Records that at least one host of version 6 or later passed the
								// domain check; the check after the loop relies on it.
								v4KerberosAD = true;
							}
						}
						if (null == hnvs6) {
							hnvs6 = setHostNasVolumeSPec6(mountpoint, datastoreName, vmzd);
						}
						hnvs = hnvs6;
					}
					// A create failure on one host is recorded as a warning, with a message built
					// by VMWareError, and the next host is tried.
					Datastore ds = null;
					try {
						HostDatastoreSystem hds = esxHost.getHostDatastoreSystem();
						ds = hds.createNasDatastore(hnvs);
					} catch (Exception e) {
	                    esxHostName = getHostName(esxHost);
						lastError = vmwError.makeException(String.format("Error creating datastore on host %s.", esxHostName), e);
						IVCPAPI_V2_0.DatastoreInfoObject.addWarning(result, esxHostName, lastError);
						continue;
					}

					// The name the server gives the datastore is written back to vmzd; with
					// several hosts the last success wins.
					String dsName = ds.getName();
	                esxHostName = getHostName(esxHost);
	                successfulHosts.add(esxHostName);
					vmzd.setName(dsName);
				}
				
				//Use Kerberos only if host is part of an AD domain
				if (vmzd.getNasProtocol().equals("NFS41") && vmzd.getNfsV4Kerberos() && !v4KerberosAD) {
					msg = "Invalid host AD configuration: To use Kerberos authentication, each host that mounts "
							+ "this datastore has to be a part of an Active Directory domain and its NFS "
							+ "authentication credentials need to be set. ";
					throw new ZebiException(msg);
				}
				// no successes at all? this becomes a failure
				if (successfulHosts.isEmpty()) {
					String title = "Creating NAS datastore failed on all hosts";
					msg = VMWareError.appendError(title, lastError.getMessage());
					throw new ZebiException(msg, lastError.getZebiErrorCode(), lastError);
				}
			} catch (ZebiException zex) {
				logger.error("VMWare Datastore creation failed.", zex);
				//Delete share on error only if we haven't created any datastore successfully and
				//failure wasn't due to share already existing.
				if (successfulHosts.isEmpty() && !VMWareError.isObjectExists(zex)) {
					cleanupShareOnError(share);
				}
				throw zex;
			} catch (Exception e) {
				ZebiException zex = vmwError.makeException("VMWare Datastore creation failed.", e);
				//Delete share on error only if we haven't created any datastore successfully and
				//failure wasn't due to share already existing.
				if (successfulHosts.isEmpty() && !VMWareError.isObjectExists(e)) {
					cleanupShareOnError(share);
				}
				
				throw zex;
			}
		} catch (Throwable t) {
			// report the hosts that did get the datastore before passing the failure on
			try {
				if (!successfulHosts.isEmpty()) {
					String esxHostNameTitle;
					// more than one successful (possibly some errors?)
					if (successfulHosts.size() > 1) {
						esxHostNameTitle = "Multiple ESXi Hosts";
					} else // single success
					{
						esxHostNameTitle = successfulHosts.get(0);
					}
					// event params
					Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
					eventDescriptionParameters.put("<datastore_name>",
							(null == datastoreName) ? "" : datastoreName);
					eventDescriptionParameters.put("<esx_host_name>", esxHostNameTitle);
					eventDescriptionParameters.put("<vmware_esx>", "ESXi");
					// event details
					VMEventTypeIF vmEventTypeIF = VMEventTypeIF.VM_WARE_NFS_DATASTORE_CREATED_SUCCESSFULLY;
					// The host list is passed in its toString form, for example [esxA, esxB].
					VMWareDatastoreData vmWareDatastoreData = new VMWareDatastoreData(datastoreName, mountpoint,
							successfulHosts.toString());
					List<IEventSpecificDataIF> supportingData = new ArrayList<IEventSpecificDataIF>();
					supportingData.add(vmWareDatastoreData);
					VMEventData vmEventData = new VMEventData(supportingData);
					// The target entity is the server host name and the datastore name joined by a
					// dash, such as vc1-ds1; the event id is a fresh random UUID.
					String targetEntity = this.vmwareServer.getHostname() + "-" + datastoreName;

					EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
							targetEntity, "VMWare-access-service",
							eventDescriptionParameters);
					NotificationEventIF event = this.eventCreatorIF.createNewEvent(NotificationEventIF.class,
							vmEventTypeIF, eventGeneralData, vmEventData);
					// send the event
					event.sendEvent();
				}
			} catch (Exception e) {
				logger.warn("Error raising event: {}", e.getMessage());
			}
			throw t;
		}

		success = true;
		try {
			// Same event as in the failure path. successfulHosts cannot be empty here, because
			// that case threw above.
			if (!successfulHosts.isEmpty()) {
				String esxHostNameTitle;
				// more than one successful (possibly some errors?)
				if (successfulHosts.size() > 1) {
					esxHostNameTitle = "Multiple ESXi Hosts";
				} else // single success
				{
					esxHostNameTitle = successfulHosts.get(0);
				}
				// ---------------------------------------------------------
				// event params
				Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
				eventDescriptionParameters.put("<datastore_name>", (null == datastoreName) ? "" : datastoreName);
				eventDescriptionParameters.put("<esx_host_name>", esxHostNameTitle);
				eventDescriptionParameters.put("<vmware_esx>", "ESXi");
				// event details
				VMEventTypeIF vmEventTypeIF = VMEventTypeIF.VM_WARE_NFS_DATASTORE_CREATED_SUCCESSFULLY;
				VMWareDatastoreData vmWareDatastoreData = new VMWareDatastoreData(datastoreName, mountpoint,
						successfulHosts.toString());
				List<IEventSpecificDataIF> supportingData = new ArrayList<IEventSpecificDataIF>();
				supportingData.add(vmWareDatastoreData);
				VMEventData vmEventData = new VMEventData(supportingData);
				String targetEntity = this.vmwareServer.getHostname() + "-" + datastoreName;

				EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity,
						"VMWare-access-service", eventDescriptionParameters);
				@SuppressWarnings("rawtypes")
				NotificationEventIF event = eventCreatorIF.createNewEvent(NotificationEventIF.class, vmEventTypeIF,
						eventGeneralData, vmEventData);
				// ---------------------------------------------------------
				// send the event
				event.sendEvent();
			}
		} catch (Exception e) {
			logger.warn("Error raising event: {}", e.getMessage());
		}

	    // status is COMMAND_SUCCEED here, and the warnings gathered per host travel with it.
	    result.status = (success) ? ZebiErrorCode.COMMAND_SUCCEED : ZebiErrorCode.COMMAND_FAILED;
	    logger.trace("created ds, (vmwConn) sanClus:{} status:{} warn:{}", 
	                 result.sanClustered, result.status, result.warnings);
	    logger.trace("Exiting createVMWareNFSDatastore()");
		return result;
	}

	/**
	 * Removes the share through the helper when a NAS create fails. A failure of its own is only
	 * logged, with the share name or unknown, so the caller still sees the create error that
	 * triggered it.
	 */
	private void cleanupShareOnError(Share share) {
        try {
            vmwareConnectionHelper.deleteShare(share);
        } catch (Exception ex) {
            String shareName = "unknown";
            if (null != share && !StringUtil.isWhite(share.getName())) {
                shareName = share.getName();
            }
            logger.error("Failed to remove share on error cleanup, share:" + shareName, ex);
        }
	    
    }

	/**
	 * Reads the host name for messages and events. If the server call fails, it logs the failure
	 * and returns unknownEsxHost, so building a warning never throws.
	 */
	private String getHostName(HostSystem esxHost) {
		String hostName = "unknownEsxHost";
		try {
			hostName = esxHost.getName();
		} catch(Exception ex) {
			logger.error("Failed to get host name", ex);
		}
		return hostName;
	}

	/**
	 * Refreshes the storage info of the datastore on the first connected host that has it.
	 * 
	 * @throws Exception
	 * 
	 */
	public void refreshVMWareDatastore(VMWareZebiDatastore vmzd) throws Exception {
		// SAN datastores are looked up across the cluster of vmzd's ESX host, and NAS ones across
		// the connected hosts in vmzd's shared host list.
		logger.trace("Entering refreshVMWareDatastore() {}", vmzd.getZfsDatasetPath());
		ArrayList<HostSystem> hosts = null;
		if (vmzd.getType().equals("SAN")) {
			hosts = getVMWareCluster(vmzd).getHostsInCluster();
		} else {
			hosts = getSharedHosts(vmzd.getSharedHosts());
		}

		// For NAS an empty host list passes this check; the loop below then does nothing, and the
		// call returns without refreshing and without failing.
		if (hosts == null) {
			throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
		}

		// Stops after the first connected host that lists a datastore with the exact name, and
		// that single refresh is all the method does. Any server error becomes a ZebiException
		// without a cause, with the server message appended.
		boolean refreshed = false;
		try {
			for (HostSystem esxHost : hosts) {
				if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
					continue;
				}
				Datastore[] dsArray = esxHost.getDatastores();
				for (Datastore ds : dsArray) {
					if (ds.getName().equals(vmzd.getName())) {
						ds.refreshDatastoreStorageInfo();
						refreshed = true;
						break;
					}
				}
				if (refreshed) {
					break;
				}
			}
		} catch (Exception e) {
			String err = "Refresh VMWare datastore failed. ";
			if (e.getMessage() != null) {
				err = err + e.getMessage();
			}
			logger.debug(err);
			throw new ZebiException(err);
		}

		logger.trace("Exiting refreshVMWareDatastore() {}", vmzd.getZfsDatasetPath());

	}

    /**
     * Grows a VMFS datastore into free space on its LUN, using the first connected cluster host
     * that lists it by name. thinProvisioning is unboxed, so it must not be null. A datastore
     * found on no host ends the call without expansion and without an error.
     */
    public void expandVMWareSANDatastore(VMWareZebiDatastore vmzd, Boolean thinProvisioning) throws Exception {
        
        if (logger.isTraceEnabled()) {
            logger.trace("Entering expandVMWareSANDatastore() {}", vmzd.getZfsDatasetPath());
        }

        ArrayList<HostSystem> hosts = getVMWareCluster(vmzd).getHostsInCluster();

        if (null == hosts) {
            throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
        }
        Datastore datastore = null;

        HostDatastoreSystem hds;
        boolean expanded = false;
        try {
            for (ManagedEntity host : hosts){
                if (host instanceof HostSystem) {
                    HostSystem esxHost = ((HostSystem) host);
                    if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        continue;
                    }
                    Datastore[] dsArray = esxHost.getDatastores();
                    for (Datastore ds : dsArray) {
                        if (!ds.getName().equals(vmzd.getName())) {
                            continue;
                        }

                        hds = esxHost.getHostDatastoreSystem();

                        // A null answer is retried up to 4 more times with 2.5 s between tries,
                        // about 10 s of waiting at most, before the call gives up.
                        VmfsDatastoreOption[] vmfsDatastoreOption = hds.queryVmfsDatastoreExpandOptions(ds);
                        int i = 4;
                        while (null == vmfsDatastoreOption && i > 0) {
                            Thread.sleep(2500);
                            if (logger.isDebugEnabled()) {
                                logger.debug("expandVMWareSANDatastore: queryVmfsDatastoreExpandOptions returned null, retrying...");
                            }
                            vmfsDatastoreOption = hds.queryVmfsDatastoreExpandOptions(ds);
                            i--;
                        }

                        if (null == vmfsDatastoreOption) {
                            throw new ZebiException("unable to expand datastore in the vCenter");
                        }

                        // The first expand option offered is used as is; no choice is made between
                        // several options.
                        VmfsDatastoreExpandSpec vmfsDatastoreExpandSpec = (VmfsDatastoreExpandSpec) vmfsDatastoreOption[0].getSpec();

                        datastore = hds.expandVmfsDatastore(ds, vmfsDatastoreExpandSpec);
                        // For thin provisioning, the same host also rescans VMFS after the expand.
                        if(thinProvisioning){
                            esxHost.getHostStorageSystem().rescanVmfs();
                        }
                        expanded = true;
                        break;
                    }

                    if (expanded) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including the ZebiException for no options, is rewrapped with the
            // prefix Expand VMWare SAN datastore failed. followed by its message.
            String err = "Expand VMWare SAN datastore failed. ";
            if (null != e.getMessage()) {
                err += e.getMessage();
            }
            logger.debug(err);
            throw new ZebiException(err);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Exiting expandVMWareSANDatastore() {}", vmzd.getZfsDatasetPath());
        }
    }


    /**
     * Power down all running vms on the datastore inside vCenter
     *
     * @param vmzd vmware datastore
     * @throws Exception
     */
    public void powerOffAllVMs(VMWareZebiDatastore vmzd) throws Exception {
        
        // SAN datastores use the cluster hosts of vmzd's ESX host, NAS ones the shared host list.
        // Only the first connected host that lists the datastore is used, and through it ds.getVms
        // returns the VMs on the datastore.
        logger.trace("Entering powerOffAllVMs()");

        ArrayList<HostSystem> hosts = null;
        if (vmzd.getType().equals("SAN")){
            hosts = getVMWareCluster(vmzd).getHostsInCluster();
        }else{
            hosts = getSharedHosts(vmzd.getSharedHosts());
        }

        if (null == hosts) {
            throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
        }
        Datastore datastore = null;

        boolean bPoweredOff = false;
        try {

            for (ManagedEntity host : hosts){
                if (host instanceof HostSystem) {

                    HostSystem esxHost = ((HostSystem) host);
                    if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        continue;
                    }
                    Datastore[] dsArray = esxHost.getDatastores();
                    for (Datastore ds : dsArray) {
                        if (!ds.getName().equals(vmzd.getName())) {
                            continue;
                        }

                        // VMs are handled one by one: each powered-on VM is powered off, and the
                        // method waits for that task before going to the next. Suspended and
                        // powered-off VMs are left as they are.
                        VirtualMachine[] vmList = ds.getVms();
                        for (VirtualMachine vm : vmList) {
                            if (vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOn)) {
                                Task powerOffTask = vm.powerOffVM_Task();
                                powerOffTask.waitForTask();
                            }
                        }
                        bPoweredOff = true;
                        break;
                    }
                    if (bPoweredOff){
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops work on the remaining VMs and surfaces as one ZebiException that
            // names the datastore.
            String err = "Power off virtual machines on " + vmzd.getName() + " failed. ";
            if (null != e.getMessage()) {
                err += e.getMessage();
            }
            logger.debug(err);
            throw new ZebiException(err);
        }
        logger.trace("Exiting powerOffAllVMs()");
    }

    /**
     * Power down and destroy all vms on the datastore inside vCenter
     *
     * @param vmzd vmware datastore
     * @throws Exception
     */
    private void powerOffAndDestroyAllVMs(VMWareZebiDatastore vmzd) throws Exception {
        // Works like powerOffAllVMs, but every VM on the datastore is destroyed, after a power off
        // for those that are running. Each task is awaited before the next VM, and the first
        // failure stops the rest.
        logger.trace("Entering powerOffAndDestroyAllVMs()");

        ArrayList<HostSystem> hosts = null;

        if (vmzd.getType().equals("SAN")) {
            hosts = getVMWareCluster(vmzd).getHostsInCluster();
        } else {
            hosts = getSharedHosts(vmzd.getSharedHosts());
        }

        if (null == hosts) {
            throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
        }

        Datastore datastore = null;

        boolean bPoweredOff = false;
        try {

            for (ManagedEntity host : hosts) {

                if (host instanceof HostSystem) {

                    HostSystem esxHost = ((HostSystem) host);
                    if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        continue;
                    }

                    Datastore[] dsArray = esxHost.getDatastores();
                    for (Datastore ds : dsArray) {
                        if (!ds.getName().equals(vmzd.getName())) {
                            continue;
                        }

                        VirtualMachine[] vmList = ds.getVms();
                        for (VirtualMachine vm : vmList) {
                            if (vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOn)) {
                                Task powerOffTask = vm.powerOffVM_Task();
                                powerOffTask.waitForTask();
                            }
                            // Destroy runs for every VM on the datastore, whatever its power
                            // state.
                            Task destroyTask = vm.destroy_Task();
                            destroyTask.waitForTask();
                        }

                        bPoweredOff = true;
                        break;
                    }

                    if (bPoweredOff) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            String err = "Failed to destroy virtual machines on " + vmzd.getName() + ". ";
            if (null != e.getMessage()) {
                err += e.getMessage();
            }
            logger.debug(err);
            throw new ZebiException(err);
        }
        logger.trace("Exiting powerOffAndDestroyAllVMs()");
    }

    /**
     * Delete Datastores from VMWare Side.
     *
     * @param vmzdList : List of VMWare Datastores
     */
    public void batchDeleteDatastores(ArrayList<VMWareZebiDatastore> vmzdList) {
        // For each entry the VMs are destroyed first. NAS entries then go to
        // deleteVMWareDatastore; SAN entries get no removal call here, only a VMFS rescan of each
        // connected cluster host with a 3 s pause. Entries of any other type stop once their VMs
        // are gone.
        logger.trace("Entering batchDeleteDatastores()");

        for (VMWareZebiDatastore vmzd : vmzdList) {
            try {
                powerOffAndDestroyAllVMs(vmzd);
                if (vmzd.getType().equals("NAS")) {
                    deleteVMWareDatastore(vmzd);
                    continue;
                }
                if (vmzd.getType().equals("SAN")) {

                    VMWareCluster cluster = getVMWareCluster(vmzd);
                    ArrayList<HostSystem> hostsToScan = cluster.getHostsInCluster();

                    for (HostSystem hostToScan : hostsToScan) {
                        if (!hostToScan.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                            continue;
                        }
                        HostStorageSystem hss = hostToScan.getHostStorageSystem();
                        try {
                            // Rescan errors and interrupted sleeps are ignored; the next host is
                            // rescanned either way.
                            hss.rescanVmfs();
                            Thread.sleep(3000);
                        } catch (Exception ignored) {

                        }
                    }
                }
            } catch (Exception e) {
                // A failure for one datastore is logged at debug level and the loop goes on, so
                // this method never reports a failure to its caller.
                String err = "Failed to unmount datastore " + vmzd.getName() + " . ";
                if (null != e.getMessage()) {
                    err += e.getMessage();
                }
                logger.debug(err);
            }
        }
        logger.trace("Exiting batchDeleteDatastores()");
    }

    /**
     * Unmount the VMWare Datastore and also delete the SCSI lun.
     *
     * @param vmzd
     * @throws Exception
     */
    public void deleteVMWareDatastore(VMWareZebiDatastore vmzd) throws Exception {

        if (logger.isTraceEnabled()) {
            logger.trace("Entering deleteVMWareDatastore() {}", vmzd.getZfsDatasetPath());
        }

        // Removes a datastore by name. NAS: it is removed on every connected host named in vmzd's
        // shared host list. SAN: only vmzd's ESX host drives the removal, which unmounts the
        // datastore and detaches its LUNs on the hosts that mount it.
        boolean bRemoved = false;
        String datastoreName = vmzd.getName();
        // Names are split on commas without trimming, so they must match host names exactly.
        // Example: esxA,esxB matches both hosts, while esxA, esxB leaves a leading space in the
        // second name, which then matches no host.
        String[] sharedHosts = vmzd.getSharedHosts().split(",");
        ManagedEntity hosts[] = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem", "name"},}, true);
        VMWareCluster cluster = null;
        // Hosts where a NAS removal happened, kept in order and without duplicates. It feeds the
        // deletion event and is the only thing the finally block looks at.
        Set<String> deletedESXList = new LinkedHashSet<>();
        try {
            for (ManagedEntity host : hosts) {
                if (host instanceof HostSystem) {

                    HostSystem esxHost = ((HostSystem) host);
                    if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        continue;
                    }
                    if (vmzd.getType().equals("NAS")) {

                        for (String esxServer : sharedHosts) {

                            if (esxServer.equals(esxHost.getName())) {
                                HostDatastoreSystem hds = esxHost.getHostDatastoreSystem();

                                Datastore[] datastoreList = esxHost.getDatastores();
                                // Reset for each matching host, so after the loop bRemoved
                                // reflects the last connected shared host visited. Example:
                                // removed on esxA but absent on esxB, visited later, ends with
                                // bRemoved false, and the not-found error is thrown after the
                                // event for esxA.
                                bRemoved = false;
                                for (Datastore ds : datastoreList) {
                                    if (ds.getInfo().getName().equals(datastoreName)) {
                                        hds.removeDatastore(ds);
                                        bRemoved = true;
                                        deletedESXList.add(esxServer);
                                        break;
                                    }
                                }
                                if (bRemoved) {
                                    logger.debug("Deleted datastore: {} on esx host: {}", datastoreName, esxServer);
                                    break;
                                }
                            }
                        }

                    } else if (vmzd.getType().equals("SAN")) {

                        // SAN path: only vmzd's own ESX host drives the deletion; other hosts are
                        // reached through the mount list below.
                        String esxServer = vmzd.getVmwareHost().getEsxServerName();
                        cluster = getVMWareCluster(vmzd);
                        ArrayList<HostSystem> clusterHosts = cluster.getHostsInCluster();


                        if (!esxHost.getName().equals(esxServer)) {
                            continue;
                        }

                        Datastore[] datastoreList = esxHost.getDatastores();
                        bRemoved = false;
                        for (Datastore ds : datastoreList) {
                            if (!ds.getInfo().getName().equals(datastoreName)) {
                                continue;
                            }

                            // The hosts that actually mount the datastore replace the cluster list
                            // when they can be read. If reading fails, the failure is logged and
                            // the cluster list is used.
                            ArrayList<HostSystem> dsHosts = new ArrayList<>();
                            try {
                                // A null mount list is raised here and caught just below, which
                                // leaves the cluster list in place.
                                DatastoreHostMount[] dsHostMounts = ds.getHost();
                                if (null == dsHostMounts) {
                                    throw new ZebiException("Failed to get host mounts for datastore");
                                }
                                for(DatastoreHostMount dsHostMount : dsHostMounts){
                                    HostSystem hostDs = getEsxHostByMoref(dsHostMount.getKey().getType(), dsHostMount.getKey().getVal());
                                    dsHosts.add(hostDs);
                                }
                                if (!dsHosts.isEmpty()) {
                                    clusterHosts = dsHosts;
                                }
                            } catch (Exception ex){
                                logger.error(String.format("Failed to build host list for datastore (%s - %s)", datastoreName, ds.getMOR().toString()),ex);
                            }
                            // Only delete on one remote host in ESXi 4
                            String hostVersion = (String) esxHost.getPropertyByPath("config.product.version");
                            if (hostVersion.charAt(0) < '5') {
                                esxHost.getHostDatastoreSystem().removeDatastore(ds);
                            }


                            // Visits every connected host of the chosen list. On version 5 or
                            // later it unmounts the VMFS volume by uuid, detaches each LUN that
                            // backs an extent, then rescans with a 3 s pause; on version 4 it only
                            // rescans.
                            for (HostSystem clusterHost : clusterHosts) {

                                if (!clusterHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                                    continue;
                                }
                                String esxVersion = (String) clusterHost.getPropertyByPath("config.product.version");
                                HostStorageSystem hss = clusterHost.getHostStorageSystem();
                                if (esxVersion.charAt(0) >= '5') {
                                    // VMFS info is read from the datastore, not from the host; if
                                    // the info is missing, this host is skipped without an
                                    // unmount.
                                    VmfsDatastoreInfo vdif = (VmfsDatastoreInfo) ds.getInfo();
                                    if ((null == vdif) || (null == vdif.getVmfs())) {
                                        continue;
                                    }
                                    HostVmfsVolume vmfs = vdif.getVmfs();
                                    hss.unmountVmfsVolume(vmfs.getUuid());
                                    HostScsiDiskPartition[] extents = vmfs.getExtent();
                                    if (null == extents || (extents.length <= 0)) {
                                        continue;
                                    }
                                    ScsiLun[] scsiLunList = hss.getStorageDeviceInfo().getScsiLun();

                                    // Extents are matched to LUNs by canonical name, ignoring
                                    // case. Example: extent disk naa.600abc matches a LUN whose
                                    // canonical name is NAA.600ABC, and that LUN's uuid is then
                                    // detached.
                                    for (HostScsiDiskPartition ext : extents) {
                                        String luId = ext.getDiskName();
                                        for (ScsiLun s : scsiLunList) {
                                            String lunName = s.getCanonicalName();
                                            if (luId.equalsIgnoreCase(lunName)) {
                                                hss.detachScsiLun(s.getUuid());
                                                break;
                                            }
                                        }
                                    }
                                    try {
                                        hss.rescanVmfs();
                                        Thread.sleep(3000);
                                    } catch (Exception ignored) {
                                    }
                                } else {
                                    // Don't rescan on local host when we are running in ESXi 4
                                    if (clusterHost.getName().equals(esxServer)) {
                                        // On version 4 the selected host, which already removed
                                        // the datastore, is not rescanned.
                                        continue;

                                    }
                                    try {
                                        hss.rescanVmfs();
                                        Thread.sleep(3000);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            // Marked removed once all hosts were processed, even if some were
                            // skipped. The return below still runs the finally block, which sends
                            // nothing for SAN because deletedESXList stays empty.
                            bRemoved = true;

                            break;
                        }
                        if (bRemoved) {
                            logger.debug("Deleted datastore: {} on esx host: {}", datastoreName, esxServer);
                            // deleted on esx host, we don't need to do anything else,
                            // just return
                            return;
                        }

                    }
                }
            }
        } catch (Exception e) {
            // The message adds a remedy from VMWareError, and the error code comes from the same
            // classifier; the original exception is logged but not attached.
            String err = VMWareError.getMessageWCause("VMWare Datastore deletion failed",
                    VMWareError.getRemedy(e), e);
            logger.error(err, e);
            throw new ZebiException(err, VMWareError.getErrorCode(e));
        } finally {
            // Runs on every exit, failures included, so hosts where a NAS datastore was already
            // removed are always reported. One host gives its name as the title; more give
            // Multiple ESXi Hosts.
            if (!deletedESXList.isEmpty()) {
                try {
                    String esxHostNameTitle;
                    if (deletedESXList.size() > 1) {
                        esxHostNameTitle = "Multiple ESXi Hosts";
                    } else {
                        esxHostNameTitle = deletedESXList.iterator().next();
                    }
                    Map<String, String> eventDescriptionParameters = new HashMap<>();
                    eventDescriptionParameters.put("<datastore_name>", datastoreName);
                    eventDescriptionParameters.put("<esx_host_name>", esxHostNameTitle);
                    eventDescriptionParameters.put("<vmware_esx>", "ESXi");
                    VMEventTypeIF vmEventTypeIF = VMEventTypeIF.VM_WARE_NFS_DATASTORE_DELETED_SUCCESSFULLY;
                    VMWareDatastoreData vmWareDatastoreData = new VMWareDatastoreData(datastoreName, null, deletedESXList.toString());
                    List<IEventSpecificDataIF> supportingData = new ArrayList<IEventSpecificDataIF>();
                    supportingData.add(vmWareDatastoreData);
                    VMEventData vmEventData = new VMEventData(supportingData);
                    String targetEntity = vmwareServer.getHostname() + "-" + datastoreName;
                    EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "VMWare-access-service", eventDescriptionParameters);
                    // This event is created through VMEventIF, while the create path uses
                    // NotificationEventIF; both go through eventCreatorIF.
                    NotificationEventIF fmEvent = eventCreatorIF.createNewEvent(VMEventIF.class, vmEventTypeIF, eventGeneralData, vmEventData);
                    fmEvent.sendEvent();
                } catch (Exception e) {
                    logger.warn("Error raising event: {}", e.getMessage());
                }

            }
        }

        // Reached by NAS deletions and by SAN deletions that found nothing. For NAS the flag comes
        // from the last matching host visited, and it is false when no shared host was connected.
        if (!bRemoved) {
            throw new ZebiException("VMWare Datastore Deletion failed. Datastore is not found.");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exiting deleteVMWareDatastore() {}", vmzd.getZfsDatasetPath());
        }

    }

    /**
     * Key that identifies a VM in vmUUIDSet, in the snapshot queue tracker and in
     * processedVMIdSet. Example: instanceUuid a1 and uuid b2 give a1_b2; with no instanceUuid the
     * key is just b2.
     */
    private String getUniqueUuid(VirtualMachineConfigInfo vmci) {
        //When instanceUuid is not set, the uuid alone is used.
        return null == vmci.getInstanceUuid() ? vmci.getUuid() : vmci.getInstanceUuid() + "_" + vmci.getUuid();
    }

    /**
     * Matches the remote host ip of the NAS datastore with the list of IP address of interfaces on the Zebi controller
     * @param nasDsInfo
     * @return true if remote host IP matches to one of the ip interfaces
     */
    protected boolean checkIfDatastoreIsHostedOnZebi(NasDatastoreInfo nasDsInfo) {
        // Two passes: a string match first, then DNS. NFS41 volumes are checked through every
        // entry of remoteHostNames and other types through remoteHost; a match on an interface IP
        // or host name returns true at once.
        if(logger.isTraceEnabled()){
            logger.trace("Entering checkIfDatastoreIsHostedOnZebi() {}", nasDsInfo.getName());
        }
        HostNasVolume hostNasVolume = nasDsInfo.getNas();
        String remoteHost = hostNasVolume.getRemoteHost();
        String []remoteHostNames = hostNasVolume.getRemoteHostNames();
        for(IPInterface ipInterface: ipInterfaceList){
            String ipAddress = ipInterface.getIpAddress();
            String hostname = ipInterface.getHostName();
            if(hostNasVolume.getType().equals("NFS41"))
            {
                for(String host:remoteHostNames)
                {
                    if(host.equals(ipAddress) || host.equals(hostname))
                    {
                        return true;
                    }
                }
            }
            else
            {
                if (remoteHost.equals(ipAddress) || remoteHost.equals(hostname)){
                    return true;
                }
            }
        }
        //if match does not happen, do a DNS lookup 
        //Note: DNS lookup can take a long time in case the DNS server is unreachable, hence only doing it if absolutely necessary.
        if(logger.isDebugEnabled()){
            logger.debug("VMWare server remoteHost did not match with the list of IntelliFlash IP, now proceeding to do a DNS lookup");
        }
        try {
            InetAddress ipAddress = null;
            if(hostNasVolume.getType().equals("NFS41"))
            {
                for(String host:remoteHostNames)
                {
                    ipAddress = inetAddressService.getByName(host);

                    if (ipAddress != null) {
                        String ipAddressString = ipAddress.getHostAddress();
                        if(logger.isDebugEnabled()){
                            logger.debug("Got this IP of the remote host after DNS lookup {}", ipAddressString);
                        }

                        if (ipAddressString != null) {
                            for (IPInterface ipInterface : ipInterfaceList) {
                                String zebiIp = ipInterface.getIpAddress();
                                if (ipAddressString.equals(zebiIp)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                ipAddress = inetAddressService.getByName(remoteHost);

                if (ipAddress != null) {
                    String ipAddressString = ipAddress.getHostAddress();
                    if(logger.isDebugEnabled()){
                        logger.debug("Got this IP of the remote host after DNS lookup {}", ipAddressString);
                    }

                    if (ipAddressString != null) {
                        for (IPInterface ipInterface : ipInterfaceList) {
                            String zebiIp = ipInterface.getIpAddress();
                            if (ipAddressString.equals(zebiIp)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
            logger.error("Unknown host exception, when trying to resolve ip address for NAS datastore remote host name {}", remoteHost);
        }
        if(logger.isDebugEnabled()){
            logger.debug("{} mostly does not match with any IntelliFlash IP", remoteHost);
        }
        if(logger.isTraceEnabled()){
            logger.trace("Exiting checkIfDatastoreIsHostedOnZebi() {}", nasDsInfo.getName());
        }
        // No match in either pass, so the result is false.
        return false;
    }
 
    /**
     * This is a synchronous task which will return only when all VMs' snapshots are completed
     * @param ownerDS
     * @param snapshotName
     * @param vmUUIDSet
     * @param vmParallelSnapshotHelper 
     * @param operation
     * @throws Exception
     */
    private SnapshotResult processSnapshotOperation(VMWareZebiDatastore ownerDS, String snapshotName, HashSet<String> vmUUIDSet, VMWareParallelSnapshotHelper vmParallelSnapshotHelper,String operation) throws Exception{
		// Works on one datastore only. On the host named by ownerDS it takes the matching
		// datastore, schedules one snapshot take or delete per VM on vmParallelSnapshotHelper, and
		// then blocks until the helper finishes them all. Any operation value other than ADD is
		// treated as a delete.
		logger.trace("Entering processSnapshotOperation() {} {}", ownerDS.getName(), snapshotName);

		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {
			{ "HostSystem", "name" }, }, true);

		SnapshotResult result = new SnapshotResult();

		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem){
				HostSystem esxServer = (HostSystem)host;
				// The host is found by name. The inner loop does not stop at a match, so if two
				// datastores there share the name, the later one is used.
				if(esxServer.getName().equals(ownerDS.getVmwareHost().getEsxServerName())){
					Datastore[] dsArray = esxServer.getDatastores();
					Datastore candidateDatastore = null;
					for(Datastore ds: dsArray){
						if(ds.getName().equals(ownerDS.getName())){
							candidateDatastore = ds;
						}
					}
					if(candidateDatastore != null){
						logger.debug("Found the candidate datastore under {}", esxServer.getName());

						VirtualMachine[] datastoreVMs = candidateDatastore.getVms();
						SnapCoordinator sc = new SnapCoordinator();
						HashSet<VirtualMachine> vmsAlreadyInSnapshotQueue = new HashSet<>();
						for(VirtualMachine vm : datastoreVMs){
							// VMs without a config are skipped, because they have no uuid to key
							// on.
							if( vm != null && vm.getConfig() != null){
								String uuid = getUniqueUuid(vm.getConfig());
								String vmName = uuid;
								try {
									vmName = vm.getName();
								} catch (Exception e) {
									logger.debug("Failed getting vm properties, using uuid {}",e.toString());
								}

								// vmUUIDSet is shared by the caller across datastores. A VM seen
								// before, for example one with disks on two datastores, counts as
								// succeeded without new work, so it is snapshotted once.
								if(vmUUIDSet.contains(uuid)){
									sc.incrementSucceededTasks();
									continue;
								}

								// Added before the tracker check, so a VM that is busy now still
								// counts as handled for later datastores; this call submits it
								// once it is free.
								vmUUIDSet.add(uuid);

								// The tracker allows one operation per VM across all callers. When
								// it accepts, sc counts one more pending task and the helper gets
								// the VM; when another operation holds the VM, the VM waits in
								// vmsAlreadyInSnapshotQueue.
								if(VMWareVMSnapshotQueueTracker.checkAndAdd(uuid)){
									sc.increment();
									if(operation.equals("ADD")){
										logger.debug("Assigning to parallel snapshot helper to take snapshot {} for VM {}",snapshotName,vmName);
										vmParallelSnapshotHelper.takeSnapshotOfVM(vm, "Snapshot taken by IntelliFlash with quiesce. IntelliFlash snapshot name: " + snapshotName, false, true, sc, snapshotName,uuid);
									} else{
										logger.debug("Assigning to parallel snapshot helper to delete snapshot {} for VM {}",snapshotName,vmName);
										vmParallelSnapshotHelper.deleteSnapshotOfVM(vm, snapshotName, sc,uuid);
									}

								} else{
									logger.debug("Parallel snapshot worker is already assigned VM {} hence not trying again",vmName);
									vmsAlreadyInSnapshotQueue.add(vm);
								}
							}
						}
						logger.debug("VM already in snapshot queue obtained as {}",vmsAlreadyInSnapshotQueue);
						// Polls every 5 s until each busy VM is released by the tracker and
						// claimed here, then submits it. A VM claimed by someone else again in the
						// meantime stays in the set. An interrupt ends the waiting, and VMs still
						// busy are then not submitted.
						while(vmsAlreadyInSnapshotQueue.size() > 0){
							//Uuid set of VM which are not in queue anymore
							try{
								logger.debug("Sleeping for 5 seconds as one of the vm snapshot is busy with operation: {}",operation);
								Thread.sleep(5000);
								HashSet<VirtualMachine> finishedSet = new HashSet<>();
								for(VirtualMachine vm : vmsAlreadyInSnapshotQueue){
									if( vm != null && vm.getConfig() != null){
										String uuid = getUniqueUuid(vm.getConfig());
										if(!VMWareVMSnapshotQueueTracker.isVMCurrentlyInSnapshotQueue(uuid)){
											finishedSet.add(vm);
										}
									}
								}
								logger.debug("Finished vm uuid set obtained as {}",finishedSet);
								// Each released VM is claimed again; on success it is submitted
								// and removed from the waiting set.
								for(VirtualMachine finishedVM : finishedSet ){
									if( finishedVM != null && finishedVM.getConfig() != null){
										String finishedVMUUID = getUniqueUuid(finishedVM.getConfig());
										String finishedVmName = finishedVMUUID;
										try {
											finishedVmName = finishedVM.getName();
										} catch (Exception e) {
											logger.debug("Failed getting finished vm name, {}",e.toString());
										}
										if(VMWareVMSnapshotQueueTracker.checkAndAdd(finishedVMUUID)){
											sc.increment();
											if(operation.equals("ADD")){
												logger.debug("Assigning to parallel snapshot helper to take snapshot {} for VM {}",snapshotName,finishedVmName);
												vmParallelSnapshotHelper.takeSnapshotOfVM(finishedVM, "Snapshot taken by IntelliFlash with quiesce. IntelliFlash snapshot name: " + snapshotName, false, true, sc, snapshotName,finishedVMUUID);
												vmsAlreadyInSnapshotQueue.remove(finishedVM);
											} else{
												logger.debug("Assigning to parallel snapshot helper to delete snapshot {} for VM {}",snapshotName,finishedVmName);
												vmParallelSnapshotHelper.deleteSnapshotOfVM(finishedVM, snapshotName, sc,finishedVMUUID);
												vmsAlreadyInSnapshotQueue.remove(finishedVM);
											}

										}
									}
								}
							} catch (InterruptedException e) {
								break;
							}
						}
						//VM is busy in between snapshot operation..might be taking snapshot 
						sc.waitForFinish();
						
						// waitForFinish blocks until every submitted task has reported. The error
						// code then sums up the result: failures and successes give
						// EZEBI_QUIESCE_PARTIAL, only failures give EZEBI_QUIESCE_FAILED, only
						// successes give EZEBI_QUIESCE_SUCCEED, and with no VMs no code is set.
						result.setFailedVMList(sc.getFailedVMList());
						
						// Every branch leaves the host loop, so the search ends after the first
						// datastore found, whatever the outcome.
						if(sc.getFailedTasks()>0 && sc.getSucceededTasks()>0){
//						    Quiesce snapshoot partially succeeded in this ds
						    result.setErrorCode(ZebiErrorCode.EZEBI_QUIESCE_PARTIAL);
//						    Don't process remaining datastores
						    break;
						}
						if(sc.getFailedTasks()>0){
//						    Quiesce snapshot failed in this ds
						    result.setErrorCode(ZebiErrorCode.EZEBI_QUIESCE_FAILED);
						    break;
						}
						if(sc.getSucceededTasks()>0){
//						    Quiesce snapshot succeed in this ds
						    result.setErrorCode(ZebiErrorCode.EZEBI_QUIESCE_SUCCEED);
						    break;
						}else{
						    //No VM in this DS
                            break;
						}
					}
				}
			}
		}

		logger.trace("Exiting processSnapshotOperation() {} {}", ownerDS.getName(), snapshotName);
		return result;
	}

	/**
	 * Takes a snapshot of the VMs of one datastore; processSnapshotOperation applies the shared
	 * vmUUIDSet rules.
	 */
	public SnapshotResult takeSnapshotOfAllVMInDatastore(VMWareZebiDatastore ownerDS, String snapshotName, HashSet<String> vmUUIDSet, VMWareParallelSnapshotHelper vmParallelSnapshotHelper) throws Exception{

		return processSnapshotOperation(ownerDS, snapshotName, vmUUIDSet, vmParallelSnapshotHelper,"ADD");
	}

	/**
	 * Deletes the named snapshot from each VM of the datastore, through the same path.
	 */
	public SnapshotResult deleteTempSnapshotOfAllVMInDatastore(VMWareZebiDatastore ownerDS, String snapshotName, HashSet<String> vmUUIDSet, VMWareParallelSnapshotHelper vmParallelSnapshotHelper) throws Exception{

		return processSnapshotOperation(ownerDS, snapshotName, vmUUIDSet, vmParallelSnapshotHelper,"DELETE");
	}

/**
 * Extension management region
 */
	public void registerSelsarioPlugin(VMWarePluginInfo vmpi) throws RuntimeFault, RemoteException {
		// Registers a new extension built from vmpi. getExtensionManager throws first when the
		// server has no extension manager.
		logger.trace("Entering registerSelsarioPlugin()");

		ExtensionManager extMgr = getExtensionManager();
		Extension ext = createExtensionObject(vmpi);
		extMgr.registerExtension(ext);
		logger.trace("Exiting registerSelsarioPlugin()");
	}

	/**
	 * Returns every extension registered on the server, not only this program's.
	 */
	public Extension[] getVmwareExtensionList() {
		logger.info("Entering getVmwareExtensionList()");
		ExtensionManager extensionManager = getExtensionManager();
		return extensionManager.getExtensionList();
	}

	/**
	 * Finds VMFS datastores backed by exactly one extent whose disk name contains lunGuid,
	 * ignoring case; for example, guid ABC123 matches disk naa.abc123. The source list holds each
	 * datastore once per host that mounts it, so the result can repeat a datastore. Any error is
	 * logged and the datastores found so far are returned.
	 */
	private List<Datastore> getDSsWithLun(String lunGuid) {
		List<com.vmware.vim25.mo.Datastore> dsList = new ArrayList<com.vmware.vim25.mo.Datastore>();
	    try {
	    	logger.trace("getDSsWithLun checking for lunGuid {}", lunGuid);
	    	List<Datastore> dss = new ArrayList<Datastore>();
	        dss = getAllManagedEntityDatastores();
	        dss.forEach(ds -> {
            			DatastoreInfo dsInfo = ds.getInfo();
            			if (dsInfo instanceof VmfsDatastoreInfo) {
							logger.trace("DS: {}", ds.getName());
							VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) dsInfo;
							HostScsiDiskPartition[] dParts = vmfsInfo.getVmfs()
									.getExtent();
							for (HostScsiDiskPartition dpart : dParts) {
								if (dParts.length == 1 && dpart.getDiskName().toLowerCase().contains(lunGuid.toLowerCase())) {
									logger.trace(
											"Found guid {} as part of the DS {} with guid{}",
											dpart.getDiskName(), ds.getName(),
											lunGuid);
									dsList.add(ds);
								}
							}
						}
            		});
		} catch (Exception e) {
			logger.error("Unable to set affinity {}", e.getMessage());
		}
	   return dsList;
	}

	/**
	 * Adds a Datastore-typed custom field definition with the given name. Existing definitions are
	 * only traced; a failure to add, for example because the field already exists, is logged and
	 * ignored.
	 */
	public void AddDSCustomField(String name) {
		logger.trace("AddDSCustomField: Enter");
		CustomFieldsManager cfm = si.getCustomFieldsManager();
		try { // log the existing field defs
			CustomFieldDef[] definitions = cfm.getField();


			for(CustomFieldDef def : definitions ) {
				logger.trace("AddDSCustomField: def.getName(): {}, def.getManagedObjectType():{}", def.getName(), def.getManagedObjectType());
			}
		}
		catch(Exception e) {
			logger.trace("AddDSCustomField: definitions is null");
		}

		try {
			cfm.addCustomFieldDef(name, "Datastore", null, null);
		}
		catch (Exception e) {
			logger.error("Unable to add a customfield definition name:{}", name);
		}
		logger.trace("AddDSCustomField: Exit");
	}

	/**
	 * Sets the custom field ArrayAffinity to array on each datastore backed by guid; the field
	 * must already exist, see AddDSCustomField. The first failure stops the loop and returns
	 * false, and no matching datastore returns true.
	 */
	public boolean setDSArrayAffinity(String guid, String array) {
		List<Datastore> dss = null;
		boolean ret = true;
		logger.trace("setDSArrayAffinity: guid: {}, array:{}", guid, array);
		dss = getDSsWithLun(guid);
		for (Datastore ds : dss) {
			try {
				ds.setCustomValue("ArrayAffinity", array);
			}
			catch(Exception e) {
				logger.trace("setDSArrayAffinity:Custom Field definitiion not present, returning false.");
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Creates one running custom task per datastore backed by guid. An entry is null where
	 * creation failed; the list is meant for completeCustomTaskList, which skips nulls.
	 */
	public List<Task> startSyncRepFailOverLunPathTask(String guid) {
		List<Task> taskList = new ArrayList<Task>();
		try {
			List<Datastore> dss = null;
			dss = getDSsWithLun(guid);
			for (Datastore ds : dss) {
				logger.trace(
						"startChangeOverLunPathTask: found on vCenter {} DS {} with guid {}",
						vmwareServer.getHostname(), ds.getName(), guid);

				taskList.add(startCustomTask(ds, "SyncRepFailOverLunPathTask"));
			}
		}
		catch(Exception e) {
			logger.warn("Unable to start the custom task");
		}
		return taskList;
	}

	/**
	 * Creates a task with the given type id on the datastore, with cancelable set to true, wraps
	 * its reference in a Task, and marks it running. The type id is the one whose texts
	 * createExtensionObject registers. Any failure returns null.
	 */
	private Task startCustomTask(Datastore ds, String taskName) {
		TaskManager tm = si.getTaskManager();
		Task task = null;
		try {
			logger.trace("startCustomTask: vCenter: {} tm: {}, ds: {}, taskName: {}, user {}, true",
					 				vmwareServer.getHostname(), tm.getMOR().get_value(), ds.getName(), taskName, vmwareServer.getUsername());
			TaskInfo ti = tm.createTask(ds, taskName, vmwareServer.getUsername(), true);
			task = new Task(si.getServerConnection(), ti.getTask());
			task.setTaskState(TaskInfoState.running, null, null);
		} catch (Exception e) {
			logger.warn("Task creation failed {}", ds.getName());
		}

		return task;
	}

	/**
	 * Sets each task to success or error. A task whose update fails is logged, and the rest are
	 * still updated.
	 */
	public void completeCustomTaskList(List<Task> taskList, boolean isSuccess){
		try {
			taskList.forEach(task -> {
				if (task == null) {
					return;
				}
				try {
					task.setTaskState(
								isSuccess ? TaskInfoState.success : TaskInfoState.error,
								null, null);
				} catch (InvalidState e) {
					logger.error("unable to update the task state to sucess", e);
				} catch (RuntimeFault e) {
					logger.error("unable to update the task state to sucess", e);
				} catch (RemoteException e) {
					logger.error("unable to update the task state to sucess", e);
				}
			});

		} catch (Exception e) {
			logger.error("unable to update the task state to sucess", e);
		}
	}

	/**
	 * Replaces the stored definition of the extension with vmpi's key by a newly built one.
	 */
	public void updateSelsarioPlugin(VMWarePluginInfo vmpi) throws RuntimeFault, RemoteException {
		logger.trace("Entering updateSelsarioPlugin()");
		ExtensionManager extMgr = getExtensionManager();
		Extension ext = createExtensionObject(vmpi);
		extMgr.updateExtension(ext);
		logger.trace("Exiting updateSelsarioPlugin()");
	}

	/**
	 * A null manager means the server has no extension support, and the message blames a host
	 * given in place of vCenter. Every plugin call passes through this check.
	 */
	public ExtensionManager getExtensionManager() {
		logger.trace("Entering getExtensionManager()");
		ExtensionManager extMgr = si.getExtensionManager();
		if (extMgr == null) {
			throw new ZebiException("Plugins can be registered with Vcenter only. Most likely vserver was specified.");
		}
		logger.trace("Exiting getExtensionManager()");
		return extMgr;
	}

	/**
	 * Builds the extension record. One Description, with the key as label and vmpi's description
	 * as summary, is shared by the server entry, the client entry and the extension. Both entries
	 * carry type com.vmware.vim.viClientScripts and the external URL, and the heartbeat time is
	 * set to now.
	 */
	private Extension createExtensionObject(VMWarePluginInfo vmpi) {
		logger.trace("Entering createExtensionObject()");
		logger.info ("Entering createExtensionObject()");
		final String company = vmpi.getCompany();
		final String summary = vmpi.getDescription();
		final String key = vmpi.getKey();
		final String extUrl = vmpi.getExternalURL();
		final String adminEmail = vmpi.getAdminEmail();
		final String version = vmpi.getVersion();

		Description description = new Description();
		description.setLabel(key);
		description.setSummary(summary);

		ExtensionServerInfo esi = new ExtensionServerInfo();
		esi.setDescription(description);
		esi.setUrl(extUrl);
		esi.setCompany(company);
		esi.setType("com.vmware.vim.viClientScripts");
		esi.setAdminEmail(new String[] { adminEmail });

		ExtensionClientInfo eci = new ExtensionClientInfo();
		eci.setCompany(company);
		eci.setUrl(extUrl);
		eci.setType("com.vmware.vim.viClientScripts");
		eci.setVersion(version);
		eci.setDescription(description);

		ExtensionTaskTypeInfo ettiFailover = new ExtensionTaskTypeInfo();
		ettiFailover.setTaskID("SyncRepFailOverLunPathTask");
		
		ExtensionEventTypeInfo eetiFailover = new ExtensionEventTypeInfo();
		eetiFailover.setEventID("SyncRepFailOverLunPathEvent");

		KeyValue kv1 = new KeyValue();
		kv1.setKey("SyncRepFailOverLunPathTask.category");
		kv1.setValue("info");
		KeyValue kv2 = new KeyValue();
		kv2.setKey("SyncRepFailOverLunPathTask.label");
		kv2.setValue("Sync Replication Lun Failover");

		KeyValue kv3 = new KeyValue();
		kv3.setKey("SyncRepFailOverLunPathTask.fullFormat");
		kv3.setValue("Synchronous Replication Lun failover");

		// Localized texts for the custom task type SyncRepFailOverLunPathTask that startCustomTask
		// creates: category, label and full format, for locale en in the task module.
		ExtensionResourceInfo eri = new ExtensionResourceInfo();
		eri.setLocale("en");
		eri.setModule("task");
		eri.setData(new KeyValue[] { kv1, kv2, kv3 });

		Extension ext = new Extension();
		ext.setServer(new ExtensionServerInfo[] { esi });
		ext.setClient(new ExtensionClientInfo[] { eci });
		ext.setDescription(description);
		ext.setKey(key);
		ext.setVersion(version);
		ext.setCompany(company);
		ext.setLastHeartbeatTime(Calendar.getInstance());
		ext.setResourceList(new ExtensionResourceInfo[] { eri });
		logger.trace("Exiting createExtensionObject()");
		logger.info ("Exiting createExtensionObject()");
		return ext;
	}

	/**
	 * Reads a registered extension into VMWarePluginInfo. A RemoteException is logged and handled
	 * as not found; not found traces all keys and returns null. The type comes from the first
	 * client entry, the URL and admin e-mail from the first server entry, and each is null when
	 * absent.
	 */
	public VMWarePluginInfo getRegisteredSelsarioPlugin(String key) {
		logger.trace("Entering getRegisteredSelsarioPlugin()");
		ExtensionManager extMgr = getExtensionManager();
		Extension extension = null;
		try {
			extension = extMgr.findExtension(key);
		} catch (RemoteException ex) {
			logger.error(ex.getMessage());
		}
		if (extension == null) {
			traceExtensions(key, extMgr);
			return null;
		}
		VMWarePluginInfo vmPluginInfo = new VMWarePluginInfo();
		vmPluginInfo.setCompany(extension.getCompany());
		if (extension.getDescription() != null)
			vmPluginInfo.setDescription(extension.getDescription().getSummary());

		vmPluginInfo.setKey(extension.getKey());
		vmPluginInfo.setVersion(extension.getVersion());
		if (extension.getClient() != null && extension.getClient().length > 0) {
			ExtensionClientInfo extensionClientInfo = extension.getClient()[0];
			vmPluginInfo.setType(extensionClientInfo.getType());
		} else {
			vmPluginInfo.setType(null);
		}

		if (extension.getServer() != null && extension.getServer().length > 0) {
			ExtensionServerInfo extensionServerInfo = extension.getServer()[0];
			vmPluginInfo.setExternalURL(extensionServerInfo.getUrl());
			vmPluginInfo.setAdminEmail(extensionServerInfo.getAdminEmail() != null && extensionServerInfo.getAdminEmail().length > 0 ?
					extensionServerInfo.getAdminEmail()[0] : null);
		} else {
			vmPluginInfo.setExternalURL(null);
			vmPluginInfo.setAdminEmail(null);
		}
		return vmPluginInfo;
	}

	/**
	 * Trace-only dump of all registered extensions when a key is not found. Any error is
	 * swallowed, so the lookup result is unaffected.
	 */
	private void traceExtensions(String key, ExtensionManager extMgr) {
		try {
			if (!logger.isTraceEnabled()) return;
			logger.trace("Failed to find key: {}", key);
			for (Extension vcExtension : extMgr.getExtensionList()) {
				logger.trace(" vcExtension.key:{}", vcExtension.getKey());
				logger.trace("   company:{}", vcExtension.getCompany());
				logger.trace("   type:   {}", vcExtension.getType());
				logger.trace("   version:{}", vcExtension.getVersion());
			}
		} catch (Exception ex) {
			// shallow trace, if any exception will be suppressed
		}
	}

	/**
	 * Logs the server's about-info at info level, but only when trace is enabled; errors are
	 * swallowed.
	 */
	private void traceVmwareServerProperties(AboutInfo ai, VMWareServer vs) {
		try {
			if (!logger.isTraceEnabled()) return;

			logger.info("vmwareServerProperties, apiVer:{}, name:{} version:{} apiType:{}",
					ai.getApiVersion(), ai.getName(), ai.getVersion(), ai.getApiType());
			logger.info ("  build:{} product:{} fullName:{} localBld:{} localVer:{}",
					ai.getBuild(), ai.getProductLineId(), ai.getFullName(), ai.getLocaleBuild(), ai.getLocaleVersion());

			logger.info ("  os:{} licProduct:{} licVer:{} vendor:{} name:{}",
					ai.getOsType(), ai.getLicenseProductName(), ai.getLicenseProductVersion(), ai.getVendor(), ai.getName());

		} catch (Exception ex) {
			// shallow trace, if any exception will be suppressed
		}
	}

	/**
	 * Unregisters by key; NotFound and other faults reach the caller.
	 */
	public void unRegisterSelsarioPlugin(String key) throws NotFound, RuntimeFault, RemoteException {
		logger.trace("Entering unRegisterSelsarioPlugin()");
		ExtensionManager extMgr = getExtensionManager();
		extMgr.unregisterExtension(key);
		logger.trace("Exiting unRegisterSelsarioPlugin()");
	}

	/**
	 * VCenter management
	 */

	public void populateVcenterDetails(VMWareServer vs) {
		// Marks vs as vCenter when the about-info name contains vcenter in any case, otherwise as
		// a plain host. The instance uuid goes to vs, while the API version goes to this
		// connection's vmwareServer, which may be a different object.
		logger.trace("Entering populateVcenterDetails() {}",vs.getHostname());
		// check whether this is an ESX or a vCenter server

		AboutInfo ai = si.getAboutInfo();

		if (ai != null){
			String serverName = ai.getName();
			if (serverName != null && serverName.toLowerCase().contains("vcenter")) {
				vs.setVcenter(true);
			} else {
				vs.setVcenter(false);
			}
			vs.setInstanceUuid(ai.getInstanceUuid());
			vmwareServer.setVersion(ai.getApiVersion());
			traceVmwareServerProperties (ai, vs);
		}
		logger.trace("Exiting populateVcenterDetails() {}",vs.getHostname());
	}

	/**
	 * Returns the session's about-info as is.
	 */
	public AboutInfo getServerAboutInfo() {
		logger.trace("Entering getServerAboutInfo()");

		AboutInfo ai = si.getAboutInfo();

		logger.trace("Exiting getServerAboutInfo() {}");
		return ai;
	}

	/**
	 * Throws when the session has no customization spec manager, so callers never receive null.
	 */
	public CustomizationSpecManager getCustomizationSpecManager() {
		logger.trace("Entering getCustomizationSpecManager()");
		CustomizationSpecManager customizationSpecManager = si.getCustomizationSpecManager();
		if (customizationSpecManager == null) {
			throw new ZebiException("Unable to get reference of CustomizationSpecManager");
		}
		logger.trace("Exiting getCustomizationSpecManager()");
		return customizationSpecManager;
	}

	/**
	 * Checks each descriptor key against the server. Unless forceDetect is set, types that
	 * VMWarePluginInfo.isTypeAllowed rejects are skipped. The loop stops at the first registered
	 * plugin whose type equals the descriptor's.
	 */
	public void populateVcpPluginStatus(VMWareServer vs, Map<String, VMWarePluginInfo> pluginDetectionMap, boolean forceDetect) {
		logger.trace("Entering populateSelsarioPluginStatus() {}", vs.getHostname());

		VMWarePluginInfo pluginRegistered = null;
		VMWarePluginInfo pluginDescriptor = null;
        String pluginTypeKey = "";

        for (Map.Entry<String, VMWarePluginInfo> pluginDetectEntry : pluginDetectionMap.entrySet()) {
            pluginDescriptor = pluginDetectEntry.getValue();
            pluginTypeKey = pluginDescriptor.getKey();

            // skip plugin types that are not allowed unless detection is forced
            if (!forceDetect) {
                if (!VMWarePluginInfo.isTypeAllowed(pluginDescriptor)) {
                    continue;
                }
            }

            pluginRegistered = getRegisteredSelsarioPlugin(pluginTypeKey);
            if (null != pluginRegistered) {

                // registered plugin matches the descriptor type
                if (pluginRegistered.getType().equals(pluginDescriptor.getType())) {
                    break;
                }
            }
        }

        // Process data
        if (pluginRegistered != null) {
            pluginRegistered.cloneDetectionParameters(pluginDescriptor);
            vs.setSelsarioPluginRegistered(true);
            vs.setSelsarioPluginInfo(pluginRegistered);
        } else {
            vs.setSelsarioPluginRegistered(false);
            vs.setSelsarioPluginInfo(null);
        }

        logger.trace("Exiting populateSelsarioPluginStatus() {}", vs.getHostname());
	}
	
	@Deprecated
	public List<VMWareZebiDatastore> getAllDatastoresOnDatacenterBelongingtoZebi(Set<String> luIDSet, String dcName) throws Exception {
		// Always throws ZebiException; getAllDatastoresAndVmInfoBelongingtoZebi returns datastores
		// together with VM info.
		throw new ZebiException("This method is not supported");
	}
	
	/**
	 * Linear search over every host's datastores for a reference whose type and value both match,
	 * for example Datastore and datastore-12. Returns null when none does.
	 */
	public Datastore getDatastoreByMoref(String selectedObjType, String selectedObjValue) throws Exception {
		List<Datastore> totalManagedEntityDatastoreList = getAllManagedEntityDatastores();

		Datastore dsFound = null;
		for (Datastore ds : totalManagedEntityDatastoreList) {
			if (ds.getMOR().getType().equals(selectedObjType) && ds.getMOR().getVal().equals(selectedObjValue)) {
				dsFound = ds;
				break;
			}
		}
		logger.debug("Found datastore {}", dsFound != null ? dsFound.getName() : null);
		return dsFound;
	}
	
	/**
	 * Same search over hosts, disconnected ones included; returns null when nothing matches.
	 */
	public HostSystem getEsxHostByMoref(String selectedObjType, String selectedObjValue) throws Exception {
		logger.trace("Entering getEsxHostByMoref()");
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(
				new String[][] { { "HostSystem", "name" } }, true);

		HostSystem hostFound = null;
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				if (host.getMOR().getType().equals(selectedObjType) && host.getMOR().getVal().equals(selectedObjValue)) {
					hostFound = (HostSystem)host;
					break;
				}
			}
		}

		logger.trace("Exiting getEsxHostByMoref() {}", hostFound != null ? hostFound.getName() : null);
		
		return hostFound;
	}
	
	// Get all datastore from ESX servers
	public List<Datastore> getAllManagedEntityDatastores() throws Exception {
		// Collects datastores per host, with no de-duplication and no connection check, so a
		// datastore mounted on three hosts appears three times.
		logger.trace("Entering getAllManagedEntityDatastores() {}", vmwareServer.getHostname());
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(
				new String[][] { { "HostSystem", "name" } }, true);

		List<Datastore> totalManagedEntityDatastoreList = new ArrayList<Datastore>();
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxServer = (HostSystem)host;
				Datastore[] dsArray = esxServer.getDatastores();
			
				for (Datastore ds : dsArray) {
					totalManagedEntityDatastoreList.add(ds);
				}
			}
		}
		
		logger.trace("Exiting getAllManagedEntityDatastores() {}", vmwareServer.getHostname());
		
		return totalManagedEntityDatastoreList;
	}
	
	/*
	 * 
	 * @param parentId
	 * @param includeDetails boolean Flag to indicate if details datastore connectivity and other esx settings should be included in the response.
	 * @return the list of connected ESX servers.
	 * @throws ZebiException if no ESX server information could be collected.
	 */
	public List<VMWareHost> getESXHosts(Long parentId, boolean includeDetails) throws Exception {
		// Lists connected hosts with version, build and cluster name; with includeDetails also the
		// VIB level, NFS options and FC queue depth. parentId is copied into each entry.
		logger.trace("Entering getESXHosts() {}", vmwareServer.getHostname());

		Client wsc = si.getServerConnection().getVimService().getWsc();
		// Raises the read timeout for the whole walk over all hosts; it is set back to
		// readTimeoutMillis near the end.
		wsc.setReadTimeout(vmwareEsxReadTimeoutMillis);
		
		// Update root folder for this connection
		rootFolder = si.getRootFolder();
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder)
				.searchManagedEntities(
						new String[][] { { "HostSystem", "name" } }, true);

		List<VMWareHost> hostList = new ArrayList<VMWareHost>();
		
		// find corresponding cluster for esx
		// Synchronous request to get all the clusters
		ManagedEntity[] drsClusters = new InventoryNavigator(rootFolder).searchManagedEntities(
				new String[][] { { "ClusterComputeResource", "name" } }, true);
		// Maps each host reference value to its cluster name in one pass over the clusters, so
		// finding a host's cluster later is a map lookup. Hosts outside any cluster get an empty
		// name.
		HashMap<String, String> esxIdToClusterNameMapping = new HashMap<>();
		for (ManagedEntity cluster : drsClusters) {
			if (cluster instanceof ClusterComputeResource) {
				ClusterComputeResource ccr = (ClusterComputeResource) cluster;
				String clusterName = ccr.getName();
				HostSystem[] hostsInCluster = ccr.getHosts();
				for (HostSystem hs : hostsInCluster) {
					esxIdToClusterNameMapping.put(hs.getMOR().getVal()/* hostMor */, clusterName);
				}
			}
		}
		
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxHost = (HostSystem) host;
				if (esxHost.getRuntime().getConnectionState().equals(
						HostSystemConnectionState.connected)) {
					try {
						VMWareHost vmHost = new VMWareHost();
						// The entry is added before its fields are filled, so a host whose later
						// calls fail still appears, with whatever was set so far and the Unknown
						// placeholders.
						hostList.add(vmHost);
						vmHost.setEsxServerName(esxHost.getName());
						vmHost.setParentId(parentId);

						String esxVersion = (String) esxHost.getPropertyByPath("config.product.version");
						String esxBuild = (String) esxHost.getPropertyByPath("config.product.build");

						vmHost.setBuildNumber(esxBuild);
						vmHost.setVersion(esxVersion);
						
						// Defaults shown when details are not requested or cannot be read.
						vmHost.setVibAcceptanceLevel("Unknown");
						vmHost.setVaaiPluginVersion("Unknown");
						
						String clusterName = esxIdToClusterNameMapping.get(esxHost.getMOR().getVal()/* hostMor */);
						if (clusterName != null) {
							vmHost.setClusterName(clusterName);
						} else {
							vmHost.setClusterName("");
						}

						// Detail mode adds the VIB acceptance level, the NFS advanced options, and
						// for hosts older than 5.5 the global Disk.SchedNumReqOutstanding.
						if (includeDetails) {
							// get VIB acceptance level
							HostImageConfigManager hicm = esxHost.getHostImageConfigManager();
							if (hicm != null) {
								try {
									String vibAcceptanceLevel = hicm.hostImageConfigGetAcceptance();
									vmHost.setVibAcceptanceLevel(vibAcceptanceLevel);
								} catch (Exception e) {
									logger.error("Failed to get vib acceptance level on host {}", vmHost.getEsxServerName());
								}	
							}
							
							OptionValue[] options1 = null;
							OptionValue[] options2 = null;
							OptionValue[] options3 = null;
							OptionValue[] options4 = null;
							try {
								OptionManager om = esxHost.getOptionManager();
								options1 = om.queryOptions("NFS.MaxQueueDepth");
								options3 = om.queryOptions("NFS.HeartbeatFrequency");
								options4 = om.queryOptions("NFS.DeleteRPCTimeout");
								
								// if ESX server version is less than 5.5, then read Disk.SchedNumReqOutstanding for FC Device
								if ((esxVersion.charAt(0) < '5') ||
									(esxVersion.charAt(0) == '5' && esxVersion.charAt(2) < '5')) {
									// The version test uses the first and third characters.
									// Example: 5.1.0 and 4.1 read the option; 5.5.0 and 6.0 do
									// not, and getEsxSettings reads those per LUN instead.
									options2 = om.queryOptions("Disk.SchedNumReqOutstanding");
								}
							} catch (InvalidName n) {
								// An unknown option name stops the remaining queries, so options
								// queried after it stay null and their fields keep their defaults.
								logger.error("Failed to get options on host {}", vmHost.getEsxServerName());
							}
							if (options1 != null && options1[0] != null) {
								vmHost.setNfsMaxQueueDepth((Long)options1[0].getValue());
							}
							if (options3 != null && options3[0] != null) {
								vmHost.setNfsHeartbeatFrequency((Long)options3[0].getValue());
							}
							if (options4 != null && options4[0] != null) {
								vmHost.setNfsDeleteRPCTimeout((Long)options4[0].getValue());
							}
							
							// A null options2, as on 5.5 or later or after a failed query, is
							// reported as an FC queue depth of -1.
							if (options2 != null && options2[0] != null) {
								vmHost.setFcMaxQueueDepth((Long)options2[0].getValue());
							} else {
								vmHost.setFcMaxQueueDepth(new Long(-1));
							}
						}
					} catch (RemoteException re) {
						// Connection and other errors for one host are logged, that host keeps its
						// partial entry, and the walk continues.
						logger.debug("Connection lost while getting esx host information. ");
					} catch (Exception e) {
						logger.debug("Exception thrown while getting esx host information. ");
					}
				}
			}
		}
		// The timeout is restored after the walk, and rootFolder is fetched again as well.
		wsc.setReadTimeout(readTimeoutMillis);

		// Update root folder for this connection
		rootFolder = si.getRootFolder();

		// The list is empty only when no host was connected, since each entry is added before
		// anything can fail.
		if (hostList.size() == 0) {
			throw new ZebiException("Unable to get ESXi servers. ");
		}

		logger.trace("Exiting getESXHosts() {}", vmwareServer.getHostname());
		return hostList;
	}
	
	/**
	 * Applies settings to the connected host named by newEsxServer: each NFS option is written by
	 * its own update call, then the FC queue depth is set either per LUN or as the global option.
	 * A host that is missing or disconnected is left alone without an error.
	 */
	public void saveEsxSettings(VMWareHost newEsxServer) throws Exception {
		logger.trace("Entering saveEsxSettings() for {} ", newEsxServer.getEsxServerName());

		ManagedEntity[] hosts = new InventoryNavigator(rootFolder)
				.searchManagedEntities(
						new String[][] { { "HostSystem", "name" } }, true);

		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxHost = (HostSystem) host;

				if (esxHost.getRuntime().getConnectionState().equals(
						HostSystemConnectionState.connected)) {
					if(esxHost.getName().equals(newEsxServer.getEsxServerName())){
						try {
							OptionValue[] optionsNfsMaxQueueDepth = new OptionValue[1];
							optionsNfsMaxQueueDepth[0] = new OptionValue();
							optionsNfsMaxQueueDepth[0].setKey("NFS.MaxQueueDepth");
							optionsNfsMaxQueueDepth[0].setValue(newEsxServer.getNfsMaxQueueDepth());
							esxHost.getOptionManager().updateOptions(optionsNfsMaxQueueDepth);
							
							OptionValue[] optionsNfsHeartbeatFrequency = new OptionValue[1];
							optionsNfsHeartbeatFrequency[0] = new OptionValue();
							optionsNfsHeartbeatFrequency[0].setKey("NFS.HeartbeatFrequency");
							optionsNfsHeartbeatFrequency[0].setValue(newEsxServer.getNfsHeartbeatFrequency());
							esxHost.getOptionManager().updateOptions(optionsNfsHeartbeatFrequency);

							OptionValue[] optionsNfsDeleteRPCTimeout = new OptionValue[1];
							optionsNfsDeleteRPCTimeout[0] = new OptionValue();
							optionsNfsDeleteRPCTimeout[0].setKey("NFS.DeleteRPCTimeout");
							optionsNfsDeleteRPCTimeout[0].setValue(newEsxServer.getNfsDeleteRPCTimeout());
							esxHost.getOptionManager().updateOptions(optionsNfsDeleteRPCTimeout);

							// The version comes from newEsxServer, not from the host, and chooses
							// the FC path: 5.5 and later set the value per device through the
							// helper, older versions use the global Disk.SchedNumReqOutstanding
							// option.
							String esxVersion = newEsxServer.getVersion();
							if ((esxVersion.charAt(0) > '5') ||
									(esxVersion.charAt(0) == '5' && esxVersion.charAt(2) >= '5')) {
								// if ESX server is 5.5 or higher, then set SchedNumReqOutstanding per FC Device
								ScsiLun[] scsiDevices = esxHost.getHostStorageSystem().getStorageDeviceInfo().getScsiLun();
								HashMap<String, String> luIdToVolumeNameMappingForISCSI = DataCollector.getLUIdToVolumeNameMapping("iSCSI", true);
								HashMap<String, String> luIdToVolumeNameMappingForFC = DataCollector.getLUIdToVolumeNameMapping("FC", false);
								for (ScsiLun device : scsiDevices) {
									// Only the first operational state is checked, and only
									// devices that are ok or degraded are touched.
									String operationalState = device.operationalState[0];
									if (operationalState.equalsIgnoreCase(ScsiLunState.ok.name()) || operationalState.equalsIgnoreCase(ScsiLunState.degraded.name())) {
										// Get LUNs
										boolean bZebiDevice = false;
										String deviceName = device.getDeviceName();
										// The device name is cut from naa. onward, and the LU id
										// is what follows that prefix. Example:
										// /vmfs/devices/disks/naa.600abc becomes naa.600abc with
										// LU id 600abc, looked up in the iSCSI map and then, only
										// when that map is non-null, in the FC map.
										if (deviceName.contains("naa.")) {
											deviceName = deviceName.substring(deviceName.indexOf("naa."), deviceName.length());
											String luId = deviceName.substring(4, deviceName.length());
											if (luIdToVolumeNameMappingForISCSI != null) {
												String volumeName = luIdToVolumeNameMappingForISCSI.get(luId);
												if (volumeName != null) {
													bZebiDevice = true;
												} else if (luIdToVolumeNameMappingForFC != null) {
													volumeName = luIdToVolumeNameMappingForFC.get(luId);
													if (volumeName != null) {
														bZebiDevice = true;
													}
												}
											}
										}

										if (bZebiDevice) {
											// Devices found in neither map are left alone. A
											// helper result containing error is only logged, and
											// the next device is still handled.
											String result = vmwareConnectionHelper.setSchedNumReqOutstanding(newEsxServer.getEsxServerName(), newEsxServer.getUsername(), newEsxServer.getPassword(), deviceName, newEsxServer.getFcMaxQueueDepth());
											if (result.contains("error")) {
												logger.debug("esxcli command set SchedNumReqOutstanding returns error on LUN: " + deviceName + ". ");
											}
										}
									}
								}
							} else {
								OptionValue[] optionsFcMaxQueueDepth = new OptionValue[1];
								optionsFcMaxQueueDepth[0] = new OptionValue();
								optionsFcMaxQueueDepth[0].setKey("Disk.SchedNumReqOutstanding");
								optionsFcMaxQueueDepth[0].setValue(newEsxServer.getFcMaxQueueDepth());
								esxHost.getOptionManager().updateOptions(optionsFcMaxQueueDepth);
							}
						} catch (Exception e) {
							// Any failure stops the remaining settings and is raised with just the
							// exception message; updates already made stay applied.
							String err = " ";
							if (e.getMessage() != null) {
								err += e.getMessage();
							}
							logger.debug("Failed to save NFS.MaxQueueDepth, NFS.HeartbeatFrequency, or Disk.SchedNumReqOutstanding on ESX "+ newEsxServer.getEsxServerName() + err);
							throw new ZebiException(err);
						}
						break;
					}
				}
			}
		}

		logger.trace("Exiting saveEsxSettings() for {} ", newEsxServer.getEsxServerName());
	}
	
	/**
	 * Fills esxHost from the host itself: SATP rule state, VAAI plugin version, and for 5.5 and
	 * later the FC queue depth read per LUN. Returns the same object it was given.
	 */
	public VMWareHost getEsxSettings(VMWareHost esxHost) {
		logger.trace("Entering getEsxSettings() for {} ", esxHost.getEsxServerName());
		
		boolean isSatpAluaRuleAdded = vmwareConnectionHelper.isSatpAluaRuleAdded(esxHost.getEsxServerName(), esxHost.getUsername(), esxHost.getPassword());
		// The default AA rule is checked only when the ALUA rule exists; both must be present for
		// isSatpRulesAdded to be true.
		boolean isSatpDefaultAARuleAdded = isSatpAluaRuleAdded && vmwareConnectionHelper.isSatpDefaultAARuleAdded(esxHost.getEsxServerName(), esxHost.getUsername(), esxHost.getPassword());
		if (isSatpAluaRuleAdded == true && isSatpDefaultAARuleAdded == true) {
			esxHost.setIsSatpRulesAdded(true);
		} else {
			esxHost.setIsSatpRulesAdded(false);
		}

		String result = vmwareConnectionHelper.getVaaiVersion(esxHost.getEsxServerName(), esxHost.getUsername(), esxHost.getPassword());
		// A result containing no_found means no plugin. Otherwise the text from the plugin name on
		// is split on whitespace and the second token is the version; for example,
		// tgl-vaai-nas-diskplugin 1.0-1 VMware gives 1.0-1. Output with neither marker throws out
		// of this method.
		if (result.contains("no_found")) {
			result = "Unknown";
		} else {
			result = result.substring(result.indexOf("tgl-vaai-nas-diskplugin"));
			String[] tokens = result.split("\\s+");
			result = tokens[1].trim();
		}
		
		esxHost.setVaaiPluginVersion(result);
		
		String esxVersion = esxHost.getVersion();
		// Same 5.5 test as in saveEsxSettings, on esxHost's recorded version.
		if ((esxVersion.charAt(0) > '5') ||
			(esxVersion.charAt(0) == '5' && esxVersion.charAt(2) >= '5')) {
			// read Disk.SchedNumReqOutstanding of the FC Devices
			try {
				ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] { { "HostSystem", "name" } }, true);
				for (ManagedEntity host : hosts) {
					if (host instanceof HostSystem) {
						HostSystem hostSystem = (HostSystem) host;
						if (hostSystem.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
							if(hostSystem.getName().equals(esxHost.getEsxServerName())) {
								ScsiLun[] scsiDevices = hostSystem.getHostStorageSystem().getStorageDeviceInfo().getScsiLun();
								HashMap<String, String> luIdToVolumeNameMappingForISCSI = DataCollector.getLUIdToVolumeNameMapping("iSCSI", true);
								HashMap<String, String> luIdToVolumeNameMappingForFC = DataCollector.getLUIdToVolumeNameMapping("FC", false);

								// Query all zebi LUNs; if they share one value, return it, otherwise -1.
								Long schedNumReqOutstandingAllDevices = new Long(0);
								// 0 means no value seen yet. The first parsed value is kept, and a
								// differing later value, a helper error or an unparsable value
								// sets -1 and stops the loop. Example: LUNs at 32 and 32 give 32,
								// 32 and 64 give -1, and no matching LUN leaves 0, which is
								// reported as -1.
								for (ScsiLun device : scsiDevices) {
									String operationalState = device.operationalState[0];
									if (operationalState.equalsIgnoreCase(ScsiLunState.ok.name()) || operationalState.equalsIgnoreCase(ScsiLunState.degraded.name())) {
										// Get LUNs
										boolean bZebiDevice = false;
										String deviceName = device.getDeviceName();
										if (deviceName.contains("naa.")) {
											deviceName = deviceName.substring(deviceName.indexOf("naa."), deviceName.length());
											String luId = deviceName.substring(4, deviceName.length());
											if (luIdToVolumeNameMappingForISCSI != null) {
												String volumeName = luIdToVolumeNameMappingForISCSI.get(luId);
												if (volumeName != null) {
													bZebiDevice = true;
												} else if (luIdToVolumeNameMappingForFC != null) {
													volumeName = luIdToVolumeNameMappingForFC.get(luId);
													if (volumeName != null) {
														bZebiDevice = true;
													}
												}
											}
										}

										if (bZebiDevice) {
											result = vmwareConnectionHelper.getSchedNumReqOutstanding(esxHost.getEsxServerName(), esxHost.getUsername(), esxHost.getPassword(), deviceName);
											if (StringUtil.isEmpty(result) || result.contains("error")) {
												logger.debug("esxcli command get Disk.SchedNumReqOutstanding returns error on LUN: " + deviceName + ". ");
												schedNumReqOutstandingAllDevices = new Long (-1);
												break;
											} else {
												// parse output
												String header = "No of outstanding IOs with competing worlds: ";
												// The value is the text between the header and
												// \nsuccess, trimmed; for example, No of outstanding
												// IOs with competing worlds: 32\nsuccess gives 32.
												result = result.substring(result.indexOf(header) + header.length(), result.indexOf("\nsuccess"));
												result = result.trim();
												Long lresult = 0l;
												try {
													lresult = Long.parseLong(result);
												} catch (NumberFormatException nfe) {
													logger.debug("esxcli command get Disk.SchedNumReqOutstanding returns invalid value on LUN: " + deviceName + ". ");
													schedNumReqOutstandingAllDevices = new Long (-1);
													break;
												}

												// A parsed 0 leaves the marker at 0, so the next
												// device's value replaces it.
												if (schedNumReqOutstandingAllDevices.equals(0l)) {
													schedNumReqOutstandingAllDevices = lresult;
												} else if (schedNumReqOutstandingAllDevices > 0l && !schedNumReqOutstandingAllDevices.equals(lresult)) {
													// LUNs have different Disk.SchedNumReqOutstanding values
													schedNumReqOutstandingAllDevices = new Long (-1);
													break;
												}
											}
										}
									}
								}
								if (schedNumReqOutstandingAllDevices > 0l) {
									esxHost.setFcMaxQueueDepth(schedNumReqOutstandingAllDevices);
								} else {
									esxHost.setFcMaxQueueDepth(-1l);
								}
								
								// Stops after the named host. Any error is only logged and leaves
								// the FC depth unchanged.
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				logger.debug("Failed to get Disk.SchedNumReqOutstanding on ESX " + esxHost.getEsxServerName() + " Error: " + e.getMessage());
			}
		}

		logger.trace("Exiting getEsxSettings() for {} ", esxHost.getEsxServerName());
		
		return esxHost;
	}
	
	/**
	 * Returns whether the service labelled SSH, in any case, is running on the named connected
	 * host. It is false when the host is missing or disconnected or has no such service; a failure
	 * reading services is thrown.
	 */
	public boolean checkEsxSshStatus(VMWareHost esxServer) throws Exception {
		logger.trace("Entering checkEsxSshStatus() for {} ", esxServer.getEsxServerName());
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder)
				.searchManagedEntities(
						new String[][] { { "HostSystem", "name" } }, true);

		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxHost = (HostSystem) host;
				if (esxHost.getRuntime().getConnectionState().equals(
						HostSystemConnectionState.connected)) {
					if (esxHost.getName().equals(esxServer.getEsxServerName())) {
						try {
							HostService[] hostServices = esxHost
									.getHostServiceSystem().getServiceInfo()
									.getService();
							for (HostService hostService : hostServices) {
								if (hostService.getLabel().equalsIgnoreCase("SSH")) {
									logger.trace("Exiting checkEsxSshStatus()");
									return hostService.isRunning();
								}
							}
						} catch (Exception e) {
							String err = " ";
							if (e.getMessage() != null) {
								err += e.getMessage();
							}
							logger.debug("Failed to get ssh status on ESX "
									+ esxServer.getEsxServerName() + err);
							throw new ZebiException(err);
						}
					}
				}
			}
		}

		logger.trace("Exiting checkEsxSshStatus() for {} ", esxServer.getEsxServerName());
		return false;
	}
		
	/**
	 * Starts the service with key TSM-SSH on every connected host with that name; a missing host
	 * is not an error.
	 */
	public void startEsxSshService(VMWareHost esxServer) throws Exception {
		logger.trace("Entering startEsxSshService() for {} ", esxServer.getEsxServerName());
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem","name"}}, true);
		
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxHost = (HostSystem)host;
				
				if (esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected) && esxHost.getName().equals(esxServer.getEsxServerName())) {
					try {
						esxHost.getHostServiceSystem().startService("TSM-SSH");
					} catch (Exception e) {
						String err = " ";
						if(e.getMessage() != null) {
							err += e.getMessage();
						}
						logger.debug("Failed to start ssh on ESX " + esxServer.getEsxServerName() + err);
						throw new ZebiException(err);
					}
				}
			}
		}
		
		logger.trace("Exiting startEsxSshService() for {} ", esxServer.getEsxServerName());
	}
	
	/**
	 * Stops TSM-SSH in the same way; a missing host is not an error.
	 */
	public void stopEsxSshService(VMWareHost esxServer) throws Exception {
		logger.trace("Entering stopEsxSshService() for {} ", esxServer.getEsxServerName());
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem","name"}}, true);
		
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxHost = (HostSystem)host;
				
				if (esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected) && esxHost.getName().equals(esxServer.getEsxServerName())) {

					try {
						esxHost.getHostServiceSystem().stopService("TSM-SSH");
					} catch (Exception e) {
						String err = " ";
						if(e.getMessage() != null) {
							err += e.getMessage();
						}
						logger.debug("Failed to stop ssh on ESX " + esxServer.getEsxServerName() + err);
						throw new ZebiException(err);
					}
				}
			}
		}
		
		logger.trace("Exiting stopEsxSshService() for {} ", esxServer.getEsxServerName());
	}
	
	
	/**
	 * Removes existing SATP rules first, ignoring that result, then adds the ALUA and default AA
	 * rules. Messages from both adds are joined, and the flag is set only when neither reported an
	 * error.
	 */
	public void addEsxSatpRules(VMWareHost esxServer) {
		String result1;
		String result2;
		String errMsg = "";
		
		logger.trace("Entering addEsxSatpRules() for {} ", esxServer.getEsxServerName());
		
		// Remove the existing SATP rules first.
		vmwareConnectionHelper.removeEsxSatpRules(esxServer.getEsxServerName(), esxServer.getUsername(), esxServer.getPassword());
		
		// Now add the rules (VMW_SATP_ALUA)
		result1 = vmwareConnectionHelper.addEsxSatpAluaRule(esxServer.getEsxServerName(), esxServer.getUsername(), esxServer.getPassword());
		
		// error_duplicate is tested first because it also contains error. Example: a result of
		// error_duplicate gives the duplicate-rule text, and any other result containing error
		// gives the generic one.
		if (result1.contains("error_duplicate")) {
			errMsg = "Error adding SATP user rule: Duplicate user rule found for SATP VMW_SATP_ALUA . \n";
		} else if (result1.contains("error")) {
			errMsg = "esxcli command executor returns error adding VMW_SATP_ALUA rule. \n";
		}
		
		// Now add the second rule (VMW_SATP_DEFAULT_AA)
		result2 = vmwareConnectionHelper.addEsxSatpDefaultAARule(esxServer.getEsxServerName(), esxServer.getUsername(), esxServer.getPassword());
		
		if (result2.contains("error_duplicate")) {
			errMsg += "Error adding SATP user rule: Duplicate user rule found for SATP VMW_SATP_DEFAULT_AA . ";
		} else if (result2.contains("error")) {
			errMsg += "esxcli command executor returns error adding VMW_SATP_DEFAULT_AA rule. ";
		}
		
		if (errMsg.length() == 0) {
			esxServer.setIsSatpRulesAdded(true);
		} else {
			throw new ZebiException(errMsg);
		}
		
		logger.trace("Exiting addEsxSatpRules() for {} ", esxServer.getEsxServerName());
	}
		
	/**
	 * Finds the host named by vmzd in any connection state, then the first cluster containing it.
	 * Example: esxA in cluster C1 with esxB yields both hosts and C1's DRS flag; a standalone esxA
	 * yields just esxA with DRS false; an unknown name yields an empty list.
	 */
	public VMWareCluster getVMWareCluster(VMWareZebiDatastore vmzd) throws Exception {
		logger.trace("Entering getVMWareCluster() for datastore {} on host {}", vmzd.getName(), vmzd.getVmwareHost());
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem","name"}}, true);
		
		String esxServer = vmzd.getVmwareHost().getEsxServerName();
		HostSystem currentHost = null;
		
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxHost = (HostSystem)host;
				if (esxHost.getName().equals(esxServer)) {
					currentHost = esxHost;
					break;
				}
			}
		}
		
		ArrayList<HostSystem> hostsToAdd = new ArrayList<HostSystem>();
		boolean isDRSenabled = false;
		
		if (currentHost != null) {
			
			ManagedEntity[] clusters = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"ClusterComputeResource","name"}}, true);
			
			boolean bClusterFound = false;
		
			for (ManagedEntity cluster : clusters) {
				if (cluster instanceof ClusterComputeResource) {
					ClusterComputeResource hostCluster = (ClusterComputeResource) cluster;
					
					HostSystem[] hostsInCluster = hostCluster.getHosts();
					
					for (HostSystem hostInCluster : hostsInCluster) {
						
						if (hostInCluster.getName().equals(esxServer)) {
							bClusterFound = true;
							isDRSenabled = hostCluster.getConfiguration().getDrsConfig().getEnabled();
							
							hostsToAdd.addAll(Arrays.asList(hostsInCluster));
							break;
						}
					}
					
					if (bClusterFound == true) {
						break;
					}
				}
			}
			
			if (!bClusterFound) {
				hostsToAdd.add(currentHost);
			}
		}
		
		VMWareCluster cluster = new VMWareCluster();
		cluster.setHostsInCluster(hostsToAdd);
		cluster.setIsDRSenabled(isDRSenabled);
		
		logger.trace("Exiting getVMWareCluster() for datastore {} on host {}", vmzd.getName(), vmzd.getVmwareHost());
		return cluster;
	}
	
	/**
	 * Keeps connected hosts whose name equals an entry of the comma-separated list exactly, in
	 * inventory order. Example: esxA,esxB returns both if connected, and a name repeated in the
	 * string adds its host twice.
	 */
	public ArrayList<HostSystem> getSharedHosts(String sharedHostsString) throws Exception {
		logger.trace("Entering getSharedHosts() {}", sharedHostsString);
		
		String[] sharedHostsArray = sharedHostsString.split(",");
		ArrayList<HostSystem> sharedHosts = new ArrayList<HostSystem>();
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem","name"}}, true);
		
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxHost = (HostSystem)host;
				
				if (esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
					for (String esxServer : sharedHostsArray) {
						if (esxServer.equals(esxHost.getName())) {
							sharedHosts.add(esxHost);
						}
					}
				}
			}
		}
		
		logger.trace("Exiting getSharedHosts() {}", sharedHostsString);
		return sharedHosts;
	}
			
	/**************************************************************************************************************************
	 * Adds the project's iSCSI targets as static targets on every online iSCSI adapter of the connected hosts
	 * whose initiator is in the project mapping, and updates the CHAP settings of targets already configured.
	 ***************************************************************************************************************************/
	private void addScsiTargets(String serviceIP, ArrayList<HostSystem> hostsToAdd, String esxServer,
			List<IscsiInitiator> projectInitiatorList, List<IscsiTarget> projectTargetList) throws Exception {
		
		// For each connected host and each online iSCSI adapter whose initiator is mapped,
		// existing static targets get their CHAP settings aligned and missing ones are added. Two
		// flags gathered over all hosts decide the final errors: no online iSCSI adapter at all,
		// or no adapter whose initiator is mapped.
		logger.trace("Entering addScsiTargets() {}", serviceIP);
		
		if (hostsToAdd == null) {
			throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
		}
		
		boolean bTargetFound = false;
		boolean bHostInProjectMapping = false;
		boolean bEsxHbaIninitiatorInProjectInitiators = false;
		
		try {
			for (HostSystem clusterHost : hostsToAdd) {
				
				if (clusterHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected) == false) {
					continue;
				}
				
				HostStorageSystem hss = clusterHost.getHostStorageSystem();
				HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();
				HostHostBusAdapter[] hhbaList = hsdi.getHostBusAdapter();
				
				for (HostHostBusAdapter hhba : hhbaList) {
					bEsxHbaIninitiatorInProjectInitiators = false;
					
					String hhbaStatus = hhba.getStatus();
					
					if (!hhbaStatus.equalsIgnoreCase("online")) {
						continue;
					}
	
					//Is this a iSCSI adapter? iSCSI adapters can be of hardwareISCSI or softwareISCSI type.
					if (hhba instanceof HostInternetScsiHba) {
						bTargetFound = true;
						HostInternetScsiHba hish = (HostInternetScsiHba) hhba;
						String zebiInitiatorUserChapName = null;
						String zebInitiatorChapSecret = null;
						
						// A null initiator list makes every adapter count as mapped, with no CHAP
						// credentials; createVMWareSANDatastore passes null for a project mapped
						// to the All host group.
						if (projectInitiatorList != null) {
							
							for (IscsiInitiator zebiInitiator : projectInitiatorList) {
								
								// Initiators match the adapter's iSCSI name ignoring case. The
								// matched initiator supplies the CHAP name and secret used for all
								// targets on this adapter.
								if (zebiInitiator.getInitiatorName().equalsIgnoreCase(hish.getIScsiName())) {
									zebiInitiatorUserChapName = zebiInitiator.getChapUserName();
									zebInitiatorChapSecret = zebiInitiator.getChapSecret();
									bHostInProjectMapping = true;
									bEsxHbaIninitiatorInProjectInitiators = true;
									break;
								}
							}
							
						} else {
							//Without an initiator list the static target is added even if the mapping is not there.
							bHostInProjectMapping = true;
							bEsxHbaIninitiatorInProjectInitiators = true;
						}
						
						if (bEsxHbaIninitiatorInProjectInitiators) {
						
							hish.getAuthenticationProperties();
							
							ArrayList<HostInternetScsiHbaStaticTarget> staticTargetsToAdd = new ArrayList<HostInternetScsiHbaStaticTarget>();
							
							// Each project target is either already configured on the adapter,
							// with the same name, port 3260 and the same address ignoring case,
							// and is then updated in place, or it is collected for one batch add
							// below.
							for (int i = 0; i < projectTargetList.size(); i++) {
								boolean propertiesSet = false;

								IscsiTarget zebiStaticTarget = projectTargetList.get(i);
								
								//Is this Zebi target part of the adapter's configured static targets?
								HostInternetScsiHbaStaticTarget configuredTarget = containsStaticTarget(zebiStaticTarget.getTargetName(), ISCSI_DISCOVERY_PORT, serviceIP, hish.getConfiguredStaticTarget());
								
								//Does Zebi target have CHAP or Mutual CHAP?
								if (zebiStaticTarget.getAuthMechanism().equals("chap") || zebiStaticTarget.getAuthMechanism().equals("mutual")) {
									
									//If corresponding Zebi initiator has chap properties set.
									if (zebiInitiatorUserChapName != null && zebInitiatorChapSecret != null && 
											(zebiInitiatorUserChapName.length() > 0 && zebInitiatorChapSecret.length() > 0)) {
										// CHAP is applied only when the target asks for chap or
										// mutual and the initiator has both a non-empty name and a
										// non-empty secret.
										propertiesSet = true;
									}
								}
								
								//If the adapter has the static target configured.
								if (configuredTarget != null) {
									// For an existing target with CHAP due, the settings are
									// rewritten when the name, the secret, the type chapRequired
									// or the enabled flag differs; without CHAP they are always
									// rewritten to prohibit CHAP.
									HostInternetScsiHbaAuthenticationProperties configuredTargetProperties = configuredTarget.getAuthenticationProperties();
									
									//If the static target from Zebi and corresponding initiator have CHAP set
									if (propertiesSet) {
										
										//Does the current CHAP setting on the static target match the CHAP info.
										if (zebiInitiatorUserChapName.equals(configuredTargetProperties.getChapName()) != true || 
												zebInitiatorChapSecret.equals(configuredTargetProperties.getChapSecret()) != true ||
												("chapRequired".equals(configuredTargetProperties.getChapAuthenticationType()) != true) ||
												Boolean.TRUE.equals(configuredTargetProperties.isChapAuthEnabled()) != true) {
											
											HostInternetScsiHbaAuthenticationProperties hbaAuthProp = new HostInternetScsiHbaAuthenticationProperties();
											hbaAuthProp.setChapAuthEnabled(true);
											hbaAuthProp.setChapName(zebiInitiatorUserChapName);
											
											// The stored secret is Base64, and the decoded UTF-8
											// text is what the adapter receives. Mutual CHAP is
											// set to prohibited even for targets whose mechanism
											// is mutual.
											byte[] bytes = Base64.decodeBase64(zebInitiatorChapSecret.getBytes("UTF-8"));
											String str = new String(bytes, "UTF-8");
											
											hbaAuthProp.setChapSecret(str);
											
											hbaAuthProp.setChapInherited(false);
											hbaAuthProp.setChapAuthenticationType("chapRequired");
											
											hbaAuthProp.setMutualChapAuthenticationType("chapProhibited");
											hbaAuthProp.setMutualChapInherited(false);
											
											configuredTarget.setAuthenticationProperties(hbaAuthProp);
											
											HostInternetScsiHbaStaticTarget[] staticTargetsToUpdateArray = new HostInternetScsiHbaStaticTarget[1];
											staticTargetsToUpdateArray[0] = configuredTarget;
											
											HostInternetScsiHbaTargetSet hbaTargetSet = new HostInternetScsiHbaTargetSet();
											hbaTargetSet.setStaticTargets(staticTargetsToUpdateArray);
											
											// Updates only this one target of the adapter, which
											// is named by its device.
											hss.updateInternetScsiAuthenticationProperties(hhba.getDevice(), hbaAuthProp, hbaTargetSet);
										}
										
									}
									//Otherwise clear CHAP properties on static target.
									else {
										HostInternetScsiHbaAuthenticationProperties hbaAuthProp = new HostInternetScsiHbaAuthenticationProperties();
										hbaAuthProp.setChapAuthEnabled(false);
										hbaAuthProp.setChapInherited(false);
										hbaAuthProp.setChapAuthenticationType("chapProhibited");
										
										hbaAuthProp.setMutualChapInherited(false);
										hbaAuthProp.setMutualChapAuthenticationType("chapProhibited");
										
										configuredTarget.setAuthenticationProperties(hbaAuthProp);
										
										HostInternetScsiHbaStaticTarget[] staticTargetsToUpdateArray = new HostInternetScsiHbaStaticTarget[1];
										staticTargetsToUpdateArray[0] = configuredTarget;
										
										HostInternetScsiHbaTargetSet hbaTargetSet = new HostInternetScsiHbaTargetSet();
										hbaTargetSet.setStaticTargets(staticTargetsToUpdateArray);
										
										hss.updateInternetScsiAuthenticationProperties(hhba.getDevice(), hbaAuthProp, hbaTargetSet);
									}
									
								} else {
									// A new target at serviceIP and port 3260, with the same CHAP
									// choice as above.
									HostInternetScsiHbaStaticTarget hostStaticTarget = new HostInternetScsiHbaStaticTarget();
									hostStaticTarget.setAddress(serviceIP);
									hostStaticTarget.setPort(ISCSI_DISCOVERY_PORT);
									hostStaticTarget.setIScsiName(zebiStaticTarget.getTargetName());
									
									if (propertiesSet) {
										HostInternetScsiHbaAuthenticationProperties hbaAuthProp = new HostInternetScsiHbaAuthenticationProperties();
										
										hbaAuthProp.setChapAuthEnabled(true);
										hbaAuthProp.setChapName(zebiInitiatorUserChapName);
										
										byte[] bytes = Base64.decodeBase64(zebInitiatorChapSecret.getBytes("UTF-8"));
										String str = new String(bytes, "UTF-8");
										
										hbaAuthProp.setChapSecret(str);
										
										hbaAuthProp.setChapInherited(false);
										hbaAuthProp.setChapAuthenticationType("chapRequired");
										
										hbaAuthProp.setMutualChapAuthenticationType("chapProhibited");
										hbaAuthProp.setMutualChapInherited(false);
										
										hostStaticTarget.setAuthenticationProperties(hbaAuthProp);
									} else {
										HostInternetScsiHbaAuthenticationProperties hbaAuthProp = new HostInternetScsiHbaAuthenticationProperties();
										
										hbaAuthProp.setChapAuthEnabled(false);
										
										hbaAuthProp.setChapInherited(false);
										hbaAuthProp.setChapAuthenticationType("chapProhibited");
										
										hbaAuthProp.setMutualChapInherited(false);
										hbaAuthProp.setMutualChapAuthenticationType("chapProhibited");
										
										hostStaticTarget.setAuthenticationProperties(hbaAuthProp);
									}
									
									staticTargetsToAdd.add(hostStaticTarget);
								}
							}
							
							String device = hhba.getDevice();
							
							// All new targets of this adapter are added in one call.
							if (staticTargetsToAdd.size() > 0) {
								HostInternetScsiHbaStaticTarget[] staticTargetsToAddArray = new HostInternetScsiHbaStaticTarget[staticTargetsToAdd.size()];
								hss.addInternetScsiStaticTargets(device, staticTargetsToAdd.toArray(staticTargetsToAddArray));
							}
							
							// Hosts other than the selected one rescan this adapter here, with a 4
							// s pause and errors ignored; the selected host is rescanned later by
							// createVMWareSANDatastore.
							if (!clusterHost.getName().equals(esxServer)) {
								try {
									hss.rescanHba(device);
									Thread.sleep(4000);
								} catch (Exception e) {

								}
							}
						}
					}
				}
				
			}

			// Checked over all hosts together, so one suitable adapter anywhere avoids these
			// errors.
			if (bTargetFound == false) {
				throw new ZebiException("iSCSI software adapter is not found on the datastore host or any of the hosts in the cluster. "
						+ "To create a iSCSI datastore from a host, at least one adapter should be configured.");
			}
			
			if (bHostInProjectMapping == false) {
				throw new ZebiException("Host iSCSI initiator is not added to the IntelliFlash project mappings. " 
						+ "To create a iSCSI datastore on the selected project, at least one iSCSI initiator from the selected host needs to be mapped.");
			}
			
		} catch(RuntimeFault e) {
			// Server faults pass through unchanged; other failures, including the two checks
			// above, are rewrapped with the prefix Add iSCSI target failed.
			throw(e);
		} catch(Exception e) {
			String err = "Add iSCSI target failed. ";
			if (e.getMessage() != null) {
				err += e.getMessage();
			}
			logger.error(err);
			throw new ZebiException(err);
		}
 		
		logger.trace("Exiting addScsiTargets() {}", serviceIP);
	}
	
	/**
	 * Returns a warning text when any target of the named project uses chap or mutual, and an
	 * empty string otherwise. Lookup errors are logged and also give an empty string.
	 */
	public String isOverwriteEsxHbaChapAndZebiTargetChapSettingsPossible(VMWareZebiDatastore vmzd, String poolName, String projName) {
		logger.trace("Entering isOverwriteEsxHbaChapAndZebiTargetChapSettingsPossible()");
		String msg = "";		

		try {			
			Project dsProject = vmwareConnectionHelper.findProject(poolName, projName);
			List<IscsiTarget> projectIscsiTargetList = vmwareConnectionHelper.getIscsiTargetListForProject(dsProject);
			
			for (int i = 0; i < projectIscsiTargetList.size(); i++) {
				IscsiTarget zebiStaticTarget = projectIscsiTargetList.get(i);
				
				if (zebiStaticTarget.getAuthMechanism().equals("chap") || zebiStaticTarget.getAuthMechanism().equals("mutual")) {
					msg += "Zebi iSCSI target(s) has chap set. Datastore creation may need to overwrite the chap settings on existing ESXi iSCSI HBA static discovery targets. ";
					break;
				}
			}
			
		} catch(Exception e) {
			String err = "Check Zebi iscsi target/initiator chap property failed. ";
			if (e.getMessage() != null) {
				err += e.getMessage();
			}
			logger.error(err);
		}
 		
		logger.trace("Exiting isOverwriteEsxHbaChapAndZebiTargetChapSettingsPossible()");
		return msg;
	}
	
	/**
	 * Returns the configured target with the same name and address, both compared ignoring case,
	 * and the same port, or null when none matches or the array is null or empty.
	 */
	private HostInternetScsiHbaStaticTarget containsStaticTarget(String zebiTargetName, int port, String serviceIP, HostInternetScsiHbaStaticTarget[] configuredTargets) {
		
		logger.trace("Entering containsStaticTarget() {} ", zebiTargetName);
		
		HostInternetScsiHbaStaticTarget hostStaticTargetFound = null;
		
		if (configuredTargets != null && configuredTargets.length > 0) {
			for (HostInternetScsiHbaStaticTarget target : configuredTargets) {
				if (target.getIScsiName().equalsIgnoreCase(zebiTargetName) && 
						target.getPort().intValue() == port &&
						target.getAddress().equalsIgnoreCase(serviceIP)) {
					hostStaticTargetFound = target;
					break;
				}
			}
			
			logger.trace("Exiting containsStaticTarget() {} ", zebiTargetName);
			return hostStaticTargetFound;
		}
		
		logger.trace("Exiting HostInternetScsiHbaStaticTarget()");
		return null;
	}
		
	/**
	 * True when any initiator name equals the adapter's iSCSI name ignoring case. A null or empty
	 * list gives false, so callers that mean every adapter test the All mapping before calling.
	 */
	private boolean containedInIscsiProjectMapping(HostInternetScsiHba hish, List<IscsiInitiator> projectInitiatorList) {
		
		logger.trace("Entering containedInIscsiProjectMapping()");
		
		if (projectInitiatorList != null && projectInitiatorList.size() > 0) {
			for (IscsiInitiator ini : projectInitiatorList) {
				if (ini.getInitiatorName().equalsIgnoreCase(hish.getIScsiName())) {
					
					logger.trace("Exiting containedInIscsiProjectMapping()");
					return true;
				}
			}
			
			logger.trace("Exiting containedInIscsiProjectMapping()");
			return false;
		}
		
		logger.trace("Exiting containedInIscsiProjectMapping()");
		return false;
	}
	
	/**
	 * Project port names are hex strings, parsed to long and compared with the adapter's port WWN.
	 * Example: 2100001b32a1b2c3 parsed in base 16 equals an adapter WWN of that value. Separators
	 * such as colons make the parse throw. A null or empty list gives false.
	 */
	private boolean containedInFcProjectMapping(HostFibreChannelHba hfch, List<FcRemoteHbaPort> projectFcInitiatorList) {
		
		logger.trace("Entering containedInFcProjectMapping()");
		
		if (projectFcInitiatorList != null && projectFcInitiatorList.size() > 0) {
			Long wwpn = hfch.getPortWorldWideName();
			
			for (FcRemoteHbaPort port : projectFcInitiatorList) {
				Long projectWwpn = Long.parseLong(port.getPortWWN(), 16);
				
				if (projectWwpn.equals(wwpn)) {
					
					logger.trace("Exiting containedInFcProjectMapping()");
					return true;
				}
			}
			
			logger.trace("Exiting containedInFcProjectMapping()");
			return false;
		}
		
		logger.trace("Exiting containedInFcProjectMapping()");
		return false;
	}

    /**
     * True when the named connected host has any Fibre Channel adapter, online or not. An error
     * reading the adapters becomes a ZebiException.
     */
    public boolean findHostFCAdapter(String esxServer) throws Exception {
        logger.trace("Entering findHostFCAdapter() {}", esxServer);
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem", "name"}}, true);
        try {
            for (ManagedEntity host : hosts) {
                if (host instanceof HostSystem) {
                    HostSystem esxHost = (HostSystem) host;

                    if (esxHost.getName().equals(esxServer) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        HostStorageSystem hss = esxHost.getHostStorageSystem();
                        HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();

                        HostHostBusAdapter[] hhbaList = hsdi.getHostBusAdapter();
                        for (HostHostBusAdapter hhba : hhbaList) {
                            if (hhba instanceof HostFibreChannelHba) {
                                logger.trace("Exiting findHostFCAdapter()");
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            String err = "Failed to retrieve host Fibre Channel HBA information. ";
            if (e.getMessage() != null) {
                err = err + e.getMessage();
            }
            logger.error(err);
            throw new ZebiException(err);
        }
        logger.trace("Exiting findHostFCAdapter() {}", esxServer);
        return false;
    }


    /**
     * Mounts a cloned LUN. The selected host rescans its mapped adapters and VMFS, resignatures
     * the unresolved volume whose label is the source datastore name, and renames the resulting
     * datastore to the volume name; the other cluster hosts then rescan. Returns true when the
     * cluster has more than one host. Any failure deletes the volume through the helper.
     */
    public boolean cloneVMWareSANDatastore(Volume volume, VMWareZebiDatastore vmzd) throws Exception {

        logger.trace("Entering cloneVMWareSANDatastore() {} to {} ", vmzd.getZfsDatasetPath(), volume.getZfsDataSetName());

        List<IscsiInitiator> projectIscsiInitiatorList = null;
        List<FcRemoteHbaPort> projectFcInitiatorList = null;
        List<IscsiTarget> projectIscsiTargetList = null;

        String esxServer = vmzd.getVmwareHost().getEsxServerName();
        VMWareCluster cluster = getVMWareCluster(vmzd);
        ArrayList<HostSystem> hostsToAdd = cluster.getHostsInCluster();
        boolean isHostInCluster = hostsToAdd.size() > 1 ? true : false;
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem", "name"}}, true);
        Project dsProject = vmwareConnectionHelper.findProject(volume.getPoolName(), volume.getProjectName());

        try {
            boolean isProjectIscsiMappedToAll = false;
            // A project whose default iSCSI view uses host group All rescans every online iSCSI
            // adapter; otherwise only adapters whose initiator is in the project list are
            // rescanned. FC always uses the project's port list.
            if (vmzd.getSanProtocol().equals("iSCSI")) {
                for (ITView iscsiView : dsProject.getDefaultIscsiViews()) {
                    if (iscsiView.getHostGroup().getHostGroupName().equals("All")) {
                        isProjectIscsiMappedToAll = true;
                        break;
                    }
                }
                if (!isProjectIscsiMappedToAll) {
                    projectIscsiInitiatorList = vmwareConnectionHelper.getIscsiInitiatorListWithChapForProject(dsProject);
                }
            } else if (vmzd.getSanProtocol().equals("FC")) {
                projectFcInitiatorList = vmwareConnectionHelper.getFcRemoteHbaPortListForProject(dsProject);
            }

            for (ManagedEntity host : hosts) {
                if (host instanceof HostSystem) {
                    HostSystem esxHost = (HostSystem) host;
                    if (esxHost.getName().equals(esxServer)) {

                        // Check if the selected esx host supports selected VMFS Version
                        String esxVersion = (String) esxHost.getPropertyByPath("config.product.version");
                        // VMFS 5 is refused on hosts whose version starts with 4.
                        if (esxVersion.charAt(0) == '4' && vmzd.getFileSystemVersion() == 5) {
                            throw new ZebiException("Selected ESXi host does not support VMFS-" + vmzd.getFileSystemVersion());
                        }

                        HostStorageSystem hss = esxHost.getHostStorageSystem();
                        HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();

                        HostHostBusAdapter[] hhbaList = hsdi.getHostBusAdapter();
                        for (HostHostBusAdapter hhba : hhbaList) {
                            String hhbaStatus = hhba.getStatus();
                            if (hhbaStatus.equalsIgnoreCase("online")) {
                                String device = hhba.getDevice();

                                if (vmzd.getSanProtocol().equals("iSCSI")) {
                                    if (hhba instanceof HostInternetScsiHba) {
                                        HostInternetScsiHba hish = (HostInternetScsiHba) hhba;

                                        if (isProjectIscsiMappedToAll || containedInIscsiProjectMapping(hish, projectIscsiInitiatorList)) {
                                            try {
                                                // Each matching adapter is rescanned with a 4 s
                                                // pause, then VMFS is rescanned with a 3 s pause,
                                                // and rescan errors are ignored.
                                                hss.rescanHba(device);
                                                Thread.sleep(4000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }
                                } else if (vmzd.getSanProtocol().equals("FC")) {
                                    if (hhba instanceof HostFibreChannelHba) {
                                        HostFibreChannelHba hfch = (HostFibreChannelHba) hhba;
                                        if (containedInFcProjectMapping(hfch, projectFcInitiatorList)) {
                                            try {
                                                hss.rescanHba(device);
                                                Thread.sleep(4000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            hss.rescanVmfs();
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            //Rescan failures are ignored.
                        }

                        // get ambiguous datastore
                        HostDatastoreSystem hds = esxHost.getHostDatastoreSystem();
                        // Unresolved volumes are matched by VMFS label against vmzd's name, the
                        // source datastore's label that the clone carries.
                        HostUnresolvedVmfsVolume[] unresolvedVolumes = hds.queryUnresolvedVmfsVolumes();

                        HostUnresolvedVmfsResignatureSpec resolutionSpec;
                        String extentDevicePath = null;

                        if (unresolvedVolumes != null) {
                            for (HostUnresolvedVmfsVolume unresolvedVolume : unresolvedVolumes) {
                                if (unresolvedVolume.getVmfsLabel().equalsIgnoreCase(vmzd.getName())) { //Clone and source labels match
                                    // Partial extents, multiple copies and any other unresolvable
                                    // state each stop the clone with their own message.
                                    if (unresolvedVolume.getResolveStatus().incompleteExtents) {
                                        throw new ZebiException("The cloned volume contains a partial list of extents. " +
                                                "A volume can only be resignatured if all extents composing that volume are " +
                                                "available. ");
                                    }
                                    if (unresolvedVolume.getResolveStatus().multipleCopies) {
                                        throw new ZebiException("Can not resignature the cloned volume due to duplicate extents. " +
                                                "The original volume might contain multiple copies of extents. Check if the volume has " +
                                                "multiple unmounted clones on IntelliFlash. If so, remove the extra clones or " +
                                                "remove the target and ESXi initiator mappings to those extra clones. Clones need to " +
                                                "be presented one at a time for resignaturing. ");
                                    }
                                    if (!unresolvedVolume.getResolveStatus().isResolvable()) {
                                        throw new ZebiException("ESXi server can not resolve the clone volume. ");
                                    }
                                    HostUnresolvedVmfsExtent[] unresolvedExtents = unresolvedVolume.getExtent();
                                    // Only extents whose device path contains the volume's LU
                                    // name, ignoring case, are resignatured, one task each. A task
                                    // that does not end in success raises its localized message
                                    // and its first fault message.
                                    for (HostUnresolvedVmfsExtent unresolvedExtent : unresolvedExtents) {
                                        extentDevicePath = unresolvedExtent.getDevicePath();
                                        if (extentDevicePath != null) {
                                            if (extentDevicePath.toLowerCase().contains(volume.getLuName().toLowerCase())) {
                                                resolutionSpec = new HostUnresolvedVmfsResignatureSpec();
                                                String[] devicePath = new String[]{extentDevicePath};
                                                resolutionSpec.setExtentDevicePath(devicePath);
                                                Task resignatureTask = hds.resignatureUnresolvedVmfsVolume_Task(resolutionSpec);
                                                resignatureTask.waitForTask();
                                                TaskInfo taskInfo = resignatureTask.getTaskInfo();
                                                if (taskInfo.getState() != TaskInfoState.success) {
                                                    String msg = "";
                                                    if (taskInfo.getError() != null) {
                                                        msg = msg + taskInfo.getError().getLocalizedMessage();
                                                    }
                                                    if (taskInfo.getError() != null && taskInfo.getError().getFault() != null && taskInfo.getError().getFault().getFaultMessage() != null) {
                                                        msg = msg + " " + taskInfo.getError().getFault().getFaultMessage()[0].getMessage();
                                                    }
                                                    throw new ZebiException(msg);
                                                }
                                                logger.debug("Successfully resignatured unresolved volume at " + extentDevicePath);
                                                try {
                                                    hss.rescanVmfs();
                                                    Thread.sleep(3000);
                                                } catch (Exception e) {
                                                    //Rescan failures are ignored.
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // With no unresolved volumes, the LU name itself is used to find the
                            // datastore.
                            extentDevicePath = volume.getLuName();
                        }

                        // Check if any of the resignatured volume matches the ambiguous datastore
                        boolean cloneFound = false;
                        // A VMFS datastore matches when its first extent's disk name and
                        // extentDevicePath contain one another, ignoring case; for example, path
                        // /vmfs/devices/disks/naa.600abc:1 contains disk naa.600abc. Each match is
                        // renamed to the volume name, and since the list has one entry per host, a
                        // datastore can be renamed more than once.
                        List<Datastore> allDatastores = getAllManagedEntityDatastores();
                        for (Datastore ds : allDatastores) {
                            DatastoreInfo dsInfo = ds.getInfo();
                            if (dsInfo instanceof VmfsDatastoreInfo) {
                                VmfsDatastoreInfo vmfsDsInfo = (VmfsDatastoreInfo) dsInfo;
                                if (vmfsDsInfo != null) {
                                    String diskName = vmfsDsInfo.getVmfs().getExtent()[0].getDiskName();
                                    if (extentDevicePath != null && (extentDevicePath.toLowerCase().contains(diskName.toLowerCase())
                                            || diskName.toLowerCase().contains(extentDevicePath.toLowerCase()))) {
                                        cloneFound = true;
                                        ds.renameDatastore(volume.getName());
                                    }
                                }
                            }
                        }
                        // No match means no datastore was found for the clone, and the error path
                        // deletes the volume.
                        if (!cloneFound) {
                            throw new ZebiException("ESXi host could not detect the cloned volume on Zebi. " +
                                    "Check the status of host storage adapters. Make sure the volume is unresolved " +
                                    "and its VMFS version is supported by the host.");
                        }

                        //Scan all the added hosts in cluster
                        for (HostSystem hostToScan : hostsToAdd) {
                            if (!hostToScan.getName().equals(esxServer) && hostToScan.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                                HostStorageSystem hssToScan = hostToScan.getHostStorageSystem();
                                try {
                                    hssToScan.rescanVmfs();
                                    Thread.sleep(3000);
                                } catch (Exception e) {
                                    //Rescan failures are ignored.
                                }
                            }
                        }
                    }
                }
            }
        } catch (VmfsAmbiguousMount v) {
            // Each fault type is logged, the volume is deleted when present, and a ZebiException
            // with its own message is thrown; only the RuntimeFault and generic branches carry
            // fault or exception text.
            logger.debug("VMWare Datastore creation failed. Error: VMFS volume has multiple extents or multiple copies of VMFS volumes are available. " +
                    "ESX is unable to resolve the extents of a VMFS volume unambiguously. ");
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException("VMFS volume has multiple extents or multiple copies of VMFS volumes are available. " +
                    "ESXi is unable to resolve the extents of a VMFS volume unambiguously. ");
        } catch (HostConfigFault f) {
            logger.debug("VMWare Datastore creation failed. Error: Host Configuration Fault.");
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException("Host Configuration Fault.");
        } catch (RuntimeFault rt) {
            String err = "Error: Runtime Fault. ";
            if (rt.getFaultMessage() != null) {
                err = err + rt.getFaultMessage();
            }
            if (rt.getFaultCause() != null) {
                err = err + rt.getFaultCause();
            }
            logger.debug("VMWare Datastore creation failed. " + err);
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException(err);
        } catch (RemoteException re) {
            logger.debug("VMWare Datastore creation failed. Error: Remote Exception. Check VMWare and Zebi logs for details. ");
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException("Remote Exception. Check VMWare and IntelliFlash logs for details. ");
        } catch (Exception e) {
            String err = " ";
            if (e.getMessage() != null) {
                err = err + e.getMessage();
            }
            logger.debug("VMWare Datastore creation failed. " + err);
            if (volume != null) {
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException(err);
        }

        logger.trace("Exiting cloneVMWareSANDatastore() {} to {} ", vmzd.getZfsDatasetPath(), volume.getZfsDataSetName());
        return isHostInCluster;
    }


    /**
     * Formats a new LUN as VMFS on vmzd's ESX host and makes it visible on the rest of its
     * cluster. Returns true when the cluster has more than one host. When no host got the
     * datastore and the error is not already exists, the volume is deleted.
     */
    public boolean createVMWareSANDatastore(Volume volume, VMWareZebiDatastore vmzd) throws Exception {

        logger.trace("Entering createVMWareSANDatastore() {} ", volume.getZfsDataSetName());

        Client wsc = si.getServerConnection().getVimService().getWsc();
        rootFolder = si.getRootFolder();

        List<IscsiInitiator> projectIscsiInitiatorList = null;
        List<FcRemoteHbaPort> projectFcInitiatorList = null;
        List<IscsiTarget> projectIscsiTargetList = null;
        // Gets the selected host's name once the datastore exists; a non-empty list keeps the
        // volume from being deleted if a later step fails.
        List<String> successfulHosts = new ArrayList<>();

        String esxServer = vmzd.getVmwareHost().getEsxServerName();
        VMWareCluster cluster = getVMWareCluster(vmzd);

        ArrayList<HostSystem> hostsToAdd = cluster.getHostsInCluster();
        boolean isHostInCluster = hostsToAdd.size() > 1 ? true : false;

        new VMWareError();
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem", "name"}}, true);
        Project dsProject = vmwareConnectionHelper.findProject(volume.getPoolName(), volume.getProjectName());

        if (null == volume || null == vmzd) {
            throw new ZebiException("Datastore creation failed. Invalid argument (null LUN or datastore) passed to create datastore." , ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Creating a VMFS datastore can take longer than the normal read timeout. The longer
        // timeout is set just before the try block and is restored in its finally block on every path.
        wsc.setReadTimeout(createSANDatastoreReadTimeoutMillis);

        try {
            boolean isProjectIscsiMappedToAll = false;
            if (vmzd.getSanProtocol().equals("iSCSI")) {
                for (ITView iscsiView : dsProject.getDefaultIscsiViews()) {
                    if (iscsiView.getHostGroup().getHostGroupName().equals("All")) {
                        isProjectIscsiMappedToAll = true;
                        break;
                    }
                }
                if (!isProjectIscsiMappedToAll) {
                    projectIscsiInitiatorList = vmwareConnectionHelper.getIscsiInitiatorListWithChapForProject(dsProject);
                }
                // For iSCSI, the project targets are added to every cluster host before any rescan
                // below.
                projectIscsiTargetList = vmwareConnectionHelper.getIscsiTargetListForProject(dsProject);

                //Add new target IP address if missing
                addScsiTargets(vmzd.getServiceIp(), hostsToAdd, esxServer, projectIscsiInitiatorList, projectIscsiTargetList);

            } else if (vmzd.getSanProtocol().equals("FC")) {
                projectFcInitiatorList = vmwareConnectionHelper.getFcRemoteHbaPortListForProject(dsProject);
            }

            for (ManagedEntity host : hosts) {
                if (host instanceof HostSystem) {
                    HostSystem esxHost = (HostSystem) host;
                    if (esxHost.getName().equals(esxServer)) {

                        // Check if the selected esx host supports selected VMFS Version
                        String esxVersion = (String) esxHost.getPropertyByPath("config.product.version");
                        if (esxVersion.charAt(0) == '4' && vmzd.getFileSystemVersion() == 5) {
                            throw new ZebiException("Selected ESXi host does not support VMFS-" + vmzd.getFileSystemVersion());
                        }

                        HostStorageSystem hss = esxHost.getHostStorageSystem();
                        HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();

                        HostHostBusAdapter[] hhbaList = hsdi.getHostBusAdapter();
                        for (HostHostBusAdapter hhba : hhbaList) {
                            String hhbaStatus = hhba.getStatus();
                            if (hhbaStatus.equalsIgnoreCase("online")) {
                                String device = hhba.getDevice();

                                if (vmzd.getSanProtocol().equals("iSCSI")) {
                                    if (hhba instanceof HostInternetScsiHba) {
                                        HostInternetScsiHba hish = (HostInternetScsiHba) hhba;

                                        if (isProjectIscsiMappedToAll || containedInIscsiProjectMapping(hish, projectIscsiInitiatorList)) {
                                            try {
                                                hss.rescanHba(device);
                                                Thread.sleep(4000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }
                                } else if (vmzd.getSanProtocol().equals("FC")) {
                                    if (hhba instanceof HostFibreChannelHba) {
                                        HostFibreChannelHba hfch = (HostFibreChannelHba) hhba;
                                        if (containedInFcProjectMapping(hfch, projectFcInitiatorList)) {
                                            try {
                                                hss.rescanHba(device);
                                                Thread.sleep(4000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            hss.rescanVmfs();
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            //Rescan failures are ignored.
                        }

                        HostDatastoreSystem hds = esxHost.getHostDatastoreSystem();
                        // Lists the disks the host can format as VMFS; the first whose device name
                        // contains the volume's LU name, ignoring case, is used.
                        HostScsiDisk[] availableDisks = hds.queryAvailableDisksForVmfs(null);

                        if (availableDisks != null && availableDisks.length >= 1) {
                            Datastore datastore = null;
                            for (HostScsiDisk hostScsiDisk : availableDisks) {
                                if (hostScsiDisk != null && hostScsiDisk.deviceName.toLowerCase().contains(volume.getLuName().toLowerCase())) {
                                    VmfsDatastoreOption[] vmfsDatastoreOption = hds.queryVmfsDatastoreCreateOptions(hostScsiDisk.getDevicePath());
                                    // The spec of the first create option is taken, and only name,
                                    // version and partition format are changed.
                                    VmfsDatastoreCreateSpec vmfsDatastoreCreateSpec = (VmfsDatastoreCreateSpec) (vmfsDatastoreOption[0].getSpec());
                                    vmfsDatastoreCreateSpec.getVmfs().setVolumeName(volume.getName());
                                    // On hosts of version 5 and later, the VMFS major version
                                    // follows vmzd, with mbr for 3 and gpt for 5 and 6. Example:
                                    // VMFS 5 on a 6.7 host gives major version 5 and gpt. Version
                                    // 4 hosts keep the option's defaults.
                                    if (esxVersion.charAt(0) >= '5') {
                                        vmfsDatastoreCreateSpec.getVmfs().setMajorVersion(vmzd.getFileSystemVersion());
                                        if (vmzd.getFileSystemVersion() == 3) {
                                            vmfsDatastoreCreateSpec.getPartition().setPartitionFormat("mbr");
                                        } else if (vmzd.getFileSystemVersion() == 5) {
                                            vmfsDatastoreCreateSpec.getPartition().setPartitionFormat("gpt");
                                        } else if (vmzd.getFileSystemVersion() == 6) {
                                            vmfsDatastoreCreateSpec.getPartition().setPartitionFormat("gpt");
                                        }
                                    }
                                    datastore = hds.createVmfsDatastore(vmfsDatastoreCreateSpec);
                                    // Recorded right after creation and before the rescans, so a
                                    // later failure does not delete the volume.
                                    successfulHosts.add(getHostName(esxHost));

                                    //Scan all the added hosts in cluster
                                    for (HostSystem hostToScan : hostsToAdd) {
                                        if (!hostToScan.getName().equals(esxServer) && hostToScan.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                                            HostStorageSystem hssToScan = hostToScan.getHostStorageSystem();
                                            try {
                                                hssToScan.rescanVmfs();
                                                Thread.sleep(3000);
                                            } catch (Exception e) {
                                                //Rescan failures are ignored.
                                            }
                                        }
                                    }

                                    if (datastore != null) {
                                        logger.debug("Created SAN datastore on vmware: {}", datastore.getName());
                                        // vmzd takes the server's datastore name, and the return
                                        // inside the try still runs the finally block.
                                        vmzd.setName(datastore.getName());
                                        logger.trace("Exiting createVMWareSANDatastore()");
                                        return isHostInCluster;
                                    } else {
                                        throw new ZebiException("Unable to create SAN datastore on vmware.");
                                    }
                                }
                            }
                            // No disk matched: checkMaxLunLimit may raise a more specific error
                            // first, otherwise the message points to the project mappings.
                            if (datastore == null) {
                                vmwError.checkMaxLunLimit(esxHost, volume, esxVersion, vmwareConnectionHelper);
                                throw new ZebiException("Use IntelliFlash web UI to verify and correct SAN mappings in the project.");
                            }
                        } else {
                            throw new ZebiException("Could not get the required disk to create datastore. Try manually create the volume/LUN.");
                        }
                    }
                }
            }
        } catch (Exception e) {
            String err = VMWareError.getMessageWCause("VMWare Datastore creation failed", VMWareError.getRemedy(e), e);
            logger.error(err, e);
            // Volume deletion follows the same rule as share deletion for NAS: only when no host
            // succeeded and the error is not already exists.
            if (successfulHosts.isEmpty() && !VMWareError.isObjectExists(e)) {
                //If datastore creation failed for all hosts, delete volume.
                vmwareConnectionHelper.deleteVolume(volume);
            }
            throw new ZebiException(err, e);
        } finally {
            // Runs on every exit, the early return included, restoring the normal read timeout and
            // refreshing rootFolder.
            wsc.setReadTimeout(readTimeoutMillis);
            rootFolder = si.getRootFolder();
        }
        // Reached only when no inventory host has the selected name: nothing is created and no
        // error is raised.
        logger.trace("Exiting createVMWareSANDatastore() {} ", volume.getZfsDataSetName());
        return isHostInCluster;
    }
	
    /**
     * For checking accessibility of the host in vCenter.
     *
     * @param vmzd VMWare host datastore.
     *
     * @return true if the host is valid and connected to this vCenter.
     */
    public boolean isHostAccessible(VMWareZebiDatastore vmzd)
        throws Exception
    {
        // True only when a host with exactly that name is in the inventory and connected.
        String esxServer  = vmzd.getVmwareHost().getEsxServerName();
        logger.trace("Entering isHostAccessible() {} ", esxServer);
        
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
        for(ManagedEntity host : hosts) {
            if(host instanceof HostSystem) {
                HostSystem esxHost = (HostSystem)host;
                
                if(esxHost.getName().equals(esxServer) && 
                   esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                    logger.trace("Exiting isHostAccessible()");
                    return true;
                }
            }
        }
        logger.trace("Exiting isHostAccessible()");
        return false;
    }
    
    /**
     * For installing the plugin on multiple hosts.
     *
     * @param selectedHosts ESX host entities.
     * @param vib_url VIB file URL.
     * @param zebiAcceptanceLevel VIB file acceptance level.
     *
     * @return error messages for hosts where the plugin installation failed.
     */
    public String installVAAIPluginMultipleHosts(VMWareHost[] selectedHosts, String vib_url, String zebiAcceptanceLevel)
        throws Exception
    {
	// For each selected host: find it connected, lower its image acceptance level if it is
	// stricter than the VIB's, install the VIB with --nosig, and read the XML result. Errors are
	// collected as name: message lines and returned, so an empty string means no error. Hosts not
	// found are skipped without a message.
	logger.trace("Entering installVAAIPluginMultipleHosts()");
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	String returnMsg = "";
	for (VMWareHost selectedHost : selectedHosts) {
	 try {
	    for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                      {
                    	  String hostAcceptanceLevel = selectedHost.getVibAcceptanceLevel();
                          // Levels are compared as numbers from getAcceptanceLevelNumber, using
                          // the level the caller recorded on selectedHost. Example: host certified
                          // (3) and VIB partner (1) lower the host to partner; a host level of
                          // Unknown gives -1 and nothing changes.
                          if (getAcceptanceLevelNumber(hostAcceptanceLevel) > getAcceptanceLevelNumber(zebiAcceptanceLevel)) {
                              HostImageConfigManager hicm = esxHost.getHostImageConfigManager();
                              if (hicm != null)
                                  hicm.updateHostImageAcceptanceLevel(zebiAcceptanceLevel);
                          }
                            
                          // Install the plugin.
                          HostPatchManagerPatchManagerOperationSpec spec = new HostPatchManagerPatchManagerOperationSpec();
                          spec.setCmdOption("--nosig");
                    	  HostPatchManager patch_mgr = esxHost.getHostPatchManager();
                    	  String[] vib_urls = {vib_url};
                    	  
                    	  Task installTask = patch_mgr.installHostPatchV2_Task(null, null, vib_urls, spec);
                    	  installTask.waitForTask();
            
                    	  TaskInfo taskInfo = installTask.getTaskInfo();
                    	  HostPatchManagerResult resultObject = (HostPatchManagerResult)taskInfo.getResult();
                    	  String result = resultObject.getXmlResult();
                            
                    	  // The XML result is parsed once per attribute, each time from a new
                    	  // stream. errorCode 80 is the success case, which the log says needs a
                    	  // reboot; 7 adds the url attribute to the message; anything else raises
                    	  // errorDesc.
                    	  InputStream stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	  String errorCode = FileUtil.getAttributeFromXML(stream, "errorCode");
                    	  stream.close();
            
                    	  stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	  String errorDesc = FileUtil.getAttributeFromXML(stream, "errorDesc");
                    	  stream.close();
                            
                    	  if (errorCode.equals("7")) {
                    	      stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                              String url = FileUtil.getAttributeFromXML(stream, "url");
                    	      stream.close();
                              throw new ZebiException(errorDesc + " from URL: " + url);
                          }
                          else if (!errorCode.equals("80")) { // Host update failed.
                              throw new ZebiException(errorDesc);
                          }
                          else {
                              logger.debug("VAAI NFS plugin installation: The update completed successfully, but the system needs to be rebooted for the changes to be effective.");
			      break; // Found the host, nothing more to do for it.
                          }
            	      }
	    	   }
	    }
	 } catch(Exception e) {
	   String err = " "; 
	   if (e.getMessage() != null)
		err = err + e.getMessage();
	   logger.debug("VAAI NFS plugin installation failed on ESX host " + selectedHost.getEsxServerName() + ". " + err);
	   returnMsg = returnMsg + selectedHost.getEsxServerName() + ": " + err + "\n"; 
	 } 
	}
	logger.trace("Exiting installVAAIPluginMultipleHosts()");
	return returnMsg;
    }
    
    /**
     * For installing the plugin on a single host.
     *
     * @param selectedHost ESX host entity.
     * @param vib_url VIB file URL.
     * @param zebiAcceptanceLevel VIB file acceptance level.
     */
     public void installVAAIPlugin(VMWareHost selectedHost, String vib_url, String zebiAcceptanceLevel)
        throws Exception
    {
	// Same install for a single host, but faults get specific messages, and a host that is missing
	// or disconnected is an error.
	logger.trace("Entering installVAAIPlugin()");
	boolean bInstalled = false;
        // Search through all the hosts in this vCenter to check if the host is still available.
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	try 
	{
	    for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                  {
                    	String hostAcceptanceLevel = selectedHost.getVibAcceptanceLevel();
                        if (getAcceptanceLevelNumber(hostAcceptanceLevel) > getAcceptanceLevelNumber(zebiAcceptanceLevel)) {
                            HostImageConfigManager hicm = esxHost.getHostImageConfigManager();
                            if (hicm != null)
                               hicm.updateHostImageAcceptanceLevel(zebiAcceptanceLevel);
                        }
                            
                        // Install the plugin.
                        HostPatchManagerPatchManagerOperationSpec spec = new HostPatchManagerPatchManagerOperationSpec();
                        spec.setCmdOption("--nosig");
                    	HostPatchManager patch_mgr = esxHost.getHostPatchManager();
                    	String[] vib_urls = {vib_url};
                    	  
                    	Task installTask = patch_mgr.installHostPatchV2_Task(null, null, vib_urls, spec);
                    	installTask.waitForTask();
            
                    	TaskInfo taskInfo = installTask.getTaskInfo();
                    	HostPatchManagerResult resultObject = (HostPatchManagerResult)taskInfo.getResult();
                    	String result = resultObject.getXmlResult();
                            
                    	InputStream stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorCode = FileUtil.getAttributeFromXML(stream, "errorCode");
                    	stream.close();
            
                    	stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorDesc = FileUtil.getAttributeFromXML(stream, "errorDesc");
                    	stream.close();
                            
                    	if (errorCode.equals("7")) {
                    	    stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                            String url = FileUtil.getAttributeFromXML(stream, "url");
                    	    stream.close();
                            throw new ZebiException(errorDesc + " from URL: " + url);
                        }
                        else if (!errorCode.equals("80")) { // Host update failed.
                            throw new ZebiException(errorDesc);
                        }
                        else {
                            logger.debug("VAAI NFS plugin installation: The update completed successfully, but the system needs to be rebooted for the changes to be effective.");
			    bInstalled = true;
			    break;
                        }
            	   }
	    	}
	    }
        } catch (PlatformConfigFault pcf) {
		String err = "Error: Platform Config Fault. "; 
	   	if (pcf.getFaultMessage() != null)
			err = err + pcf.getFaultMessage();
	   	if (pcf.getFaultCause() != null)
			err = err + pcf.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch (RequestCanceled rc) {
		String err = "Error: Request canceled. "; 
	   	if (rc.getFaultMessage() != null)
			err = err + rc.getFaultMessage();
	   	if (rc.getFaultCause() != null)
			err = err + rc.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch(InvalidState is) {
		String err = "Error: Feature can not be supported on the platform. "; 
	   	if (is.getFaultMessage() != null)
			err = err + is.getFaultMessage();
	   	if (is.getFaultCause() != null)
			err = err + is.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch (TaskInProgress tip) {
		String err = "Error: Task In Progress. "; 
	   	if (tip.getFaultMessage() != null)
			err = err + tip.getFaultMessage();
	   	if (tip.getFaultCause() != null)
			err = err + tip.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch (RuntimeFault rt) {
		String err = "Error: Runtime Fault. "; 
	   	if (rt.getFaultMessage() != null)
			err = err + rt.getFaultMessage();
	   	if (rt.getFaultCause() != null)
			err = err + rt.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch(RemoteException re) {
	    logger.debug("VAAI NFS plugin installation failed. Error: Remote Exception. Check VMWare and Zebi logs for details. ");
            throw new ZebiException("Error: Remote Exception. Check VMWare and IntelliFlash logs for details. ");
        } catch(Exception e) {
	   String err = " "; 
	   if (e.getMessage() != null)
		err = err + e.getMessage();
	   logger.debug("VAAI NFS plugin installation failed. " + err);
	   throw new ZebiException(err);
	}
	if (!bInstalled) {
	   logger.debug("Did not find the host {} for plugin installation. Either host is offline or not managed by this vCenter anymore. ", selectedHost.getEsxServerName());
	   throw new ZebiException("Cannot access the host for plugin installation. Either host is offline or not managed by this vCenter anymore. ");
	}
	logger.trace("Exiting installVAAIPlugin()");
    }

    /**
     * Matching is exact and case-sensitive, so other spellings such as Certified give -1.
     */
    private int getAcceptanceLevelNumber(String acceptanceLevel) {
        /*
         * CommunitySupported=0, PartnerSupported=1, VMwareAccepted=2, VMwareCertified=3, unknown=-1
         *
         * Higher value for higher acceptance level.
         */
        if (acceptanceLevel.equals("certified") || 
            acceptanceLevel.equals("VMwareCertified") ||
            acceptanceLevel.equals("vmware_certified")) {
               return 3;
        }
        if (acceptanceLevel.equals("accepted") || 
            acceptanceLevel.equals("VMwareAccepted") ||
            acceptanceLevel.equals("vmware_accepted")) {
            return 2;
        }
        if (acceptanceLevel.equals("partner") || acceptanceLevel.equals("PartnerSupported")) {
            return 1;
        }
        if (acceptanceLevel.equals("community") || acceptanceLevel.equals("CommunitySupported")) {
            return 0;
        }
        return -1;
    }

    /**
     * For un-installing the plugin on multiple hosts.
     *
     * @param selectedHosts ESX host entities.
     * @param bulletinId VIB's bulletin ID.
     *
     * @return error messages for hosts where the plugin un-installation failed.
     */
    public String uninstallVAAIPluginMultipleHosts(VMWareHost[] selectedHosts, String bulletinId)
        throws Exception
    {
	// Removes the bulletin from each selected connected host, and only errorCode 80 counts as
	// success. Errors are collected per host and returned, and missing hosts are skipped silently.
	logger.trace("Entering uninstallVAAIPluginMultipleHosts()");
	ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	String returnMsg = "";
	for (VMWareHost selectedHost : selectedHosts) {
	 try {
	    for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                  {
                      HostPatchManagerPatchManagerOperationSpec spec = new HostPatchManagerPatchManagerOperationSpec();
                      String[] bulletinIds = {bulletinId};
                    	HostPatchManager patch_mgr = esxHost.getHostPatchManager();
                    	 
                    	Task removeTask = patch_mgr.uninstallHostPatch_Task(bulletinIds, spec);
                    	removeTask.waitForTask();
            
                    	TaskInfo taskInfo = removeTask.getTaskInfo();
                    	HostPatchManagerResult resultObject = (HostPatchManagerResult)taskInfo.getResult();
                    	String result = resultObject.getXmlResult();
                            
                    	InputStream stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorCode = FileUtil.getAttributeFromXML(stream, "errorCode");
                    	stream.close();
            
                    	stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorDesc = FileUtil.getAttributeFromXML(stream, "errorDesc");
                    	stream.close();
                            
                    	if (!errorCode.equals("80")) { // Host update failed.
                        	throw new ZebiException(errorDesc);
                        }
                        else {
                            logger.debug("VAAI NFS plugin uninstall: The update completed successfully, but the system needs to be rebooted for the changes to be effective.");
			    break;
                        }
            	   }
	    	}
	    }
         } catch (Exception e) {
	   String err = " "; 
	   if (e.getMessage() != null)
		err = err + e.getMessage();
	   logger.debug("Failed to uninstall VAAI NFS plugin on ESX host " + selectedHost.getEsxServerName() + ". " + err);
	   returnMsg = returnMsg + selectedHost.getEsxServerName() + ": " + err + "\n"; 
         }
        }
	logger.trace("Exiting uninstallVAAIPluginMultipleHosts()");
	return returnMsg;
    }
    
    /**
     * For un-installing the plugin on a single host.
     *
     * @param selectedHost ESX host entity.
     * @param bulletinId VIB's bulletin ID.
     */
    public void uninstallVAAIPlugin(VMWareHost selectedHost, String bulletinId)
        throws Exception
    {
	// Single-host uninstall with fault-specific messages; a missing or disconnected host is an
	// error.
	logger.trace("Entering uninstallVAAIPlugin()");
	
        // Search through all the hosts in this vCenter to check if the host is still available.
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	boolean bUninstalled = false;
	try
	{
    	  for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                  {
                      HostPatchManagerPatchManagerOperationSpec spec = new HostPatchManagerPatchManagerOperationSpec();
                      String[] bulletinIds = {bulletinId};
                    	HostPatchManager patch_mgr = esxHost.getHostPatchManager();
                    	 
                    	Task removeTask = patch_mgr.uninstallHostPatch_Task(bulletinIds, spec);
                    	removeTask.waitForTask();
            
                    	TaskInfo taskInfo = removeTask.getTaskInfo();
                    	HostPatchManagerResult resultObject = (HostPatchManagerResult)taskInfo.getResult();
                    	String result = resultObject.getXmlResult();
                            
                    	InputStream stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorCode = FileUtil.getAttributeFromXML(stream, "errorCode");
                    	stream.close();
            
                    	stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorDesc = FileUtil.getAttributeFromXML(stream, "errorDesc");
                    	stream.close();
                            
                    	if (!errorCode.equals("80")) { // Host update failed.
                        	throw new ZebiException(errorDesc);
                        }
                        else {
                            logger.debug("VAAI NFS plugin uninstall: The update completed successfully, but the system needs to be rebooted for the changes to be effective.");
			    bUninstalled = true;
			    break;
                        }
            	   }
	    	}
	    }
	 } catch (PlatformConfigFault pcf) {
		String err = "Error: Platform Config Fault. "; 
	   	if (pcf.getFaultMessage() != null)
			err = err + pcf.getFaultMessage();
	   	if (pcf.getFaultCause() != null)
			err = err + pcf.getFaultCause();
	   	logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
		throw new ZebiException(err);
	 } catch(InvalidState is) {
		String err = "Error: Feature can not be supported on the platform. "; 
	   	if (is.getFaultMessage() != null)
			err = err + is.getFaultMessage();
	   	if (is.getFaultCause() != null)
			err = err + is.getFaultCause();
	   	logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
		throw new ZebiException(err);
	 } catch (TaskInProgress tip) {
		String err = "Error: Task In Progress. "; 
	   	if (tip.getFaultMessage() != null)
			err = err + tip.getFaultMessage();
	   	if (tip.getFaultCause() != null)
			err = err + tip.getFaultCause();
	   	logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
		throw new ZebiException(err);
	 } catch (RuntimeFault rt) {
		String err = "Error: Runtime Fault. "; 
	   	if (rt.getFaultMessage() != null)
			err = err + rt.getFaultMessage();
	   	if (rt.getFaultCause() != null)
			err = err + rt.getFaultCause();
	   	logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
		throw new ZebiException(err);
	 } catch(RemoteException re) {
	    logger.debug("Failed to uninstall VAAI NFS plugin. Error: Remote Exception. Check VMWare and Zebi logs for details. ");
            throw new ZebiException("Error: Remote Exception. Check VMWare and IntelliFlash logs for details. ");
         } catch (Exception e) {
	   String err = " "; 
	   if (e.getMessage() != null)
		err = err + e.getMessage();
	   logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
	   throw new ZebiException(err);
         }
	 if (!bUninstalled) {
	   logger.debug("Did not find the host {} to uninstall the plugin. Either host is offline or not managed by this vCenter anymore. ", selectedHost.getEsxServerName());
	   throw new ZebiException("Cannot access the host for uninstall. Either host is offline or not managed by this vCenter anymore. ");
	 }
	logger.trace("Exiting uninstallVAAIPlugin()");
    }

    /**
     * For rebooting ESX host.
     *
     * @param selectedHost ESX host entity.
     */
    public void rebootESXServer(VMWareHost selectedHost)
        throws Exception
    {
	// Reboots every connected host with that name, with the force flag set, and waits for each
	// reboot task. Faults get specific messages, and no matching host is an error.
	logger.trace("Entering rebootESXServer() {}", selectedHost.getEsxServerName());
	ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	boolean rebooted = false;
	try
	{
    	  for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                  {
                      Task rebootTask = esxHost.rebootHost(true);
                      rebootTask.waitForTask();

		      rebooted = true;
            	  }
	    	}
	  }
  	} catch (InvalidState is) {
		String err = "Error: Feature can not be supported on the platform. "; 
	   	if (is.getFaultMessage() != null)
			err = err + is.getFaultMessage();
	   	if (is.getFaultCause() != null)
			err = err + is.getFaultCause();
	   	logger.debug("Failed to reboot ESX host. " + err);
		throw new ZebiException(err);
  	} catch (RuntimeFault rt) {
		String err = "Error: Runtime Fault. "; 
	   	if (rt.getFaultMessage() != null)
			err = err + rt.getFaultMessage();
	   	if (rt.getFaultCause() != null)
			err = err + rt.getFaultCause();
	   	logger.debug("Failed to reboot ESX host. " + err);
		throw new ZebiException(err);
  	} catch(RemoteException re) {
		logger.debug("Failed to reboot ESX host. Error: Remote Exception. Check VMWare and Zebi logs for details. ");
            	throw new ZebiException("Error: Remote Exception. Check VMWare and IntelliFlash logs for details. ");
        } catch(Exception e) {
		String err = " "; 
	   	if (e.getMessage() != null)
			err = err + e.getMessage();
	   	logger.debug("Failed to reboot ESX host. " + err);
	   	throw new ZebiException(err);
	}
	if (!rebooted) {
	   logger.debug("Did not find the host {} to reboot. Either host is offline or not managed by this vCenter anymore. ", selectedHost.getEsxServerName());
	   throw new ZebiException("Cannot access the host to reboot. ");
	}
	logger.trace("Exiting rebootESXServer() {}", selectedHost.getEsxServerName());
    }

    /**
     * For rebooting ESX hosts.
     *
     * @param selectedHosts ESX host entities.
     */
    public void rebootESXServers(VMWareHost[] selectedHosts)
        throws Exception
    {
	// Reboots the selected hosts one after another, waiting for each task. Failures are only
	// logged and missing hosts are skipped, so this method reports no per-host errors.
	logger.trace("Entering rebootESXServers()");
	ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	for (VMWareHost selectedHost : selectedHosts) {
		try {
    		  for(ManagedEntity host : hosts) { 
        		if(host instanceof HostSystem)
        		{
            		  HostSystem esxHost = (HostSystem)host;
 
            		  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                	  {
                      	      Task rebootTask = esxHost.rebootHost(true);
                      	      rebootTask.waitForTask();
		      	      break;
            	           }
	    	       }
	        }
		} catch(Exception e) {
			String err = " "; 
	   		if (e.getMessage() != null)
				err = err + e.getMessage();
	   		logger.debug("Failed to reboot ESX host " + selectedHost.getEsxServerName() + ". " + err);
		}
        }
        logger.trace("Exiting rebootESXServers()");
     }

    /**
     * Returns all zebi datastores on the ESX nodes together with their VM info.
     */
    public Pair<List<VMWareZebiDatastore>, List<VMInfo>> getAllDatastoresAndVmInfoBelongingtoZebi(Set<String> luIDSet,
            boolean skipVmInfo) throws Exception {
        // Needs connect: dsWorkers is handed to VMInfoHelper, which does the per-datastore work.
        // The raised read timeout and a fresh rootFolder cover the walk, and both are reset
        // afterwards.
        logger.trace("Entering getAllDatastoresAndVmInfoBelongingtoZebi() {}", vmwareServer.getHostname());

        Client wsc = si.getServerConnection().getVimService().getWsc();
        wsc.setReadTimeout(vmwareEsxReadTimeoutMillis);
        rootFolder = si.getRootFolder();

        // get list of all esx hosts under this vCenter
        ManagedEntity[] hosts = new InventoryNavigator(
                rootFolder).searchManagedEntities(new String[][] { { "HostSystem", "name" }, }, true);

        Pair<List<VMWareZebiDatastore>, List<VMInfo>> info = new VMInfoHelper(this, vmwareServer,
                hosts, dsWorkers).getAllDatastoresAndVmInfoBelongingtoZebi(luIDSet, skipVmInfo);

        // reset the changed value
        wsc.setReadTimeout(readTimeoutMillis);
        rootFolder = si.getRootFolder();
        logger.trace("Exiting getAllDatastoresAndVmInfoBelongingtoZebi {}", vmwareServer.getHostname());
        return info;
    }

    /**
     * Checks if the user specified in connection string has admin privilege. To verify admin
     * privilege we check if effective user role set contains all.
     */
    public boolean checkUserAdminPrivilege() {
        // Uses the main session's root folder. A null role list means no admin, and -1 in the list
        // is the administrator role.
        logger.trace("Entering checkUserAdminPrivilege()");

        int[] roleIds = rootFolder.getEffectiveRole();
        if (roleIds == null) {
            logger.trace("Exiting checkUserAdminPrivilege()");
            return false;
        }
        boolean adminAccess = false;
        for (int id : roleIds) {
            if (id == -1) { // Check if the role set contains "-1" which indicates "all"
                adminAccess = true;
                break;
            }
        }
        logger.trace("Exiting checkUserAdminPrivilege()");
        return adminAccess;
    }

    // Deletes vm snapshots associated with datastore passed as input
    public void removeVmSnapshotsAssociatedtoDatastore(List<String> datastoreNameList,
                                                       VMWareParallelSnapshotHelper vmParallelSnapshotHelper,
                                                       int vmwareShapCleanerSchedule) throws Exception {
        // Entries of datastoreNameList have the form host:datastore, such as esxA:ds1, and are
        // matched exactly. Each VM is handled once across hosts; a VM the snapshot tracker already
        // holds is skipped, not waited for. The helper removes the snapshot tree with the given
        // schedule.
        logger.trace("Entering removeVmSnapshotsAssociatedtoDatastore() {}", vmwareShapCleanerSchedule);
        StringBuffer vmNameUuidInfo = new StringBuffer();

        // get list of all esx hosts under this vCenter
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(
                new String[][]{{"HostSystem", "name"},}, true);

        HashSet<String> processedVMIdSet = new HashSet<>();

        // iterate through all esx hosts
        for (ManagedEntity host : hosts) {
            if (!(host instanceof HostSystem)) {
                continue;
            }
            HostSystem esxServer = (HostSystem) host;
            Datastore[] dsArray = esxServer.getDatastores();
            for (Datastore ds : dsArray) {
                String searchString = esxServer.getName() + ":" + ds.getName();
                if (datastoreNameList.indexOf(searchString) == -1) {
                    continue;
                }
                // datastore is in the list, so get its VMs
                VirtualMachine datastoreVMs[] = ds.getVms();
                // NOTE: For each VM in datastore we need to remove its snapshot
                for (VirtualMachine vm : datastoreVMs) {
                    if (vm == null || vm.getConfig() == null) {
                        continue;
                    }
                    String uuid = getUniqueUuid(vm.getConfig());
                    if (processedVMIdSet.contains(uuid)) {
                        continue;
                    }
                    processedVMIdSet.add(uuid);
                    if (!VMWareVMSnapshotQueueTracker.checkAndAdd(uuid)) {
                        continue;
                    } else {
                        vmNameUuidInfo.append("Vm:" + vm.getName() + " with uuid " + uuid + " ");
                        vmParallelSnapshotHelper.deleteSnapshotTreeOfVM(vm, vmwareShapCleanerSchedule, uuid);
                    }
                }
            }
        }
        logger.info("Invoked delete snapshot tree for " + vmNameUuidInfo.toString() + ".");
        logger.trace("Exiting removeVmSnapshotsAssociatedtoDatastore()");
    }

    public void createDatastoreUsageThresholdAlarm(VMWareZebiDatastore vmzd, String alarmName, String description) {

        AlarmSpec alarmSpec = null;

        // Creates the usage alarm on the first datastore with vmzd's name found on a connected
        // host, using the spec from generateAlarmSpec; alarmName and description are not used.
        AlarmManager am = this.si.getAlarmManager();
        try {
            Datastore targetDs = null;
            // get list of all esx hosts under this vCenter
            ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(
                    new String[][]{{"HostSystem", "name"},}, true);

            hostloop:
            for (ManagedEntity esxHost : hosts) {
                if ((esxHost instanceof HostSystem)) {
                    HostSystem host = (HostSystem) esxHost;
                    //for each datastore check if it matches the datastore passed as argument
                    if (host.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        Datastore dsArray[] = host.getDatastores();
                        for (Datastore ds : dsArray) {
                            if (ds.getName().equals(vmzd.getName())) {
                                //Generate alarm spec
                                targetDs = ds;
                                alarmSpec = generateAlarmSpec(vmzd);
                                break hostloop;
                            }
                        }
                    }
                }
            }
            // Nothing is created unless a datastore was found and both the manager and the spec
            // exist. Errors become a ZebiException that carries their message.
            if (targetDs != null && am != null && alarmSpec != null) {
                am.createAlarm(targetDs, alarmSpec);
                logger.debug("Successfully created alarm: " + alarmSpec.getName());
            }
        } catch (Exception e) {
            String err = "Error create datastore usage threshold alarm: " + e.getMessage();
            throw new ZebiException(err);
        }
    }

    /**
     * Creates metricAlarmExpression that is needed for creating an alarm
     *
     * @param operator:     Operator for metric expression whether it is "above", "below"
     * @param red:          Operand for red condition
     * @param yellow:       Operand for yellow condition
     * @param type:         Type of metric for which threshold expression is defined (e.g VMGuestOS, VirtualMachine, etc)
     * @param perfMetricId: Metric the expression applies to
     * @return the metric alarm expression
     * @throws ZebiException if the thresholds are out of range
     */
    private MetricAlarmExpression createMetricAlarmExpression(MetricAlarmOperator operator, int red,
                                                              int yellow, String type, PerfMetricId perfMetricId) {

        // Thresholds are percentages, stored multiplied by 100, and retrieveAlarmList divides by
        // 100 again. Example: red 90 and yellow 75 give 9000 and 7500; red 100, or a red not above
        // yellow, throws.
        MetricAlarmExpression mexpression = null;
        //100 > red > yellow >= 0 check necessary for creation of alarm
        //if red or yellow specified in invalid range, an error is generated
        if (100 > red && red > yellow && yellow >= 0) {
            mexpression = new MetricAlarmExpression();
            mexpression.setOperator(operator);
            mexpression.setRed(red * 100);
            mexpression.setYellow(yellow * 100);
            mexpression.setType(type);
            mexpression.setMetric(perfMetricId);

        } else {
            throw new ZebiException("Invalid threshold value for datastore usage alarm.");
        }
        return mexpression;
    }

    /**
     * Creates MethodAction which is needed for creating Action for alarm
     */
    private MethodAction createMethodAction(String task) {
        // One action argument, whose value is null.
        MethodAction action = new MethodAction();
        action.setName(task);
        MethodActionArgument argument = new MethodActionArgument();
        argument.setValue(null);
        action.setArgument(new MethodActionArgument[]{argument});
        return action;
    }

    /**
     * Create AlarmTriggeringAction which is needed for creating alarm
     */
    private AlarmTriggeringAction createAlarmTriggerAction(MethodAction ma) {
        AlarmTriggeringAction alarmAction = new AlarmTriggeringAction();
        // the action is triggered when the alarm changes from yellow to red
        alarmAction.setYellow2red(true);
        alarmAction.setAction(ma);

        return alarmAction;
    }

    /*
        Creates AlarmSpec which is needed for creating alarm on vmzd
    */
    private AlarmSpec createAlarmSpec(String alarmName, AlarmAction action, AlarmExpression expression,
                                      String description) {

        // Always enabled here; generateAlarmSpec sets enabled again from its own source.
        AlarmSpec spec = new AlarmSpec();
        spec.setAction(action);
        spec.setExpression(expression);
        spec.setName(alarmName);
        spec.setDescription(description);
        spec.setEnabled(true);
        return spec;
    }

    /*
       Runs unmap on the specified datastore, then rescans VMFS on the connected hosts of its cluster
   */
    public void unmap(VMWareZebiDatastore vmzd, String username, String password, String number) {

        // The helper runs unmap for the named datastore, with number passed through, and returns
        // text; any text containing Failed is treated as a failure. Otherwise the connected
        // cluster hosts rescan VMFS, with a 3 s pause and rescan errors ignored.
        String result;
        result = vmwareConnectionHelper.unmap(vmzd, username, password,
                vmzd.getName(), number);
        if (!result.contains("Failed")) {
            try {
                VMWareCluster cluster = getVMWareCluster(vmzd);
                List<HostSystem> hostsToScan = cluster.getHostsInCluster();
                for (HostSystem h : hostsToScan) {
                    if (!h.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected))
                        continue;
                    HostStorageSystem hss = h.getHostStorageSystem();
                    try {
                        hss.rescanVmfs();
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception e) {
                String err = "Fail to rescan host vmfs after unmap, some hosts may still display wrong space info.";
                logger.error(err);
                throw new ZebiException(err);
            }
        } else {
            throw new ZebiException("Unmap failed, please check credentials or datastore status.");
        }
    }

    /*
    Reads the thresholds and state of the Selsario usage alarm on the datastore
     */

    public DatastoreAlarm retrieveAlarmList(VMWareZebiDatastore vmzd) throws InvalidProperty,
            RuntimeFault, RemoteException {
        // Finds the alarm named SELSARIO_DS_USAGE_ALARM_ plus the datastore name on the first
        // matching datastore of a connected host. The expression is read as the first child of an
        // OrAlarmExpression or, when that cast fails, as the metric expression itself, and
        // thresholds are divided by 100. When no alarm is found, a default DatastoreAlarm is
        // returned.
        DatastoreAlarm ret;
        MetricAlarmExpression exp;
        AlarmManager am = this.si.getAlarmManager();
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder)
                .searchManagedEntities(new String[][]{{"HostSystem", "name"}, }, true);
        for (ManagedEntity esxHost : hosts) {
            if ((esxHost instanceof HostSystem)) {
                HostSystem host = (HostSystem) esxHost;
                if (host.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                    Datastore[] dsArray = host.getDatastores();
                    for (Datastore ds : dsArray) {
                        if (ds.getName().equals(vmzd.getName())) {
                            Alarm[] temp = am.getAlarm(ds);
                            for (Alarm a : temp) {
                                if (a.getAlarmInfo().name.equals(
                                        "SELSARIO_DS_USAGE_ALARM_" +
                                                ds.getName())) {
                                    ret = new DatastoreAlarm();
                                    exp = null;
                                    ret.isEnabled = a.getAlarmInfo().enabled;
                                    // the expression is either an OR expression wrapping the metric expression or the metric expression itself
                                    try {
                                        OrAlarmExpression oexp = (OrAlarmExpression) a.getAlarmInfo().expression;
                                        exp = (MetricAlarmExpression) oexp.expression[0];
                                    } catch (Exception e) {
                                        exp = (MetricAlarmExpression) a.getAlarmInfo().expression;
                                    }
                                    ret.red = exp.red.intValue() / 100;
                                    ret.yellow = exp.yellow.intValue() / 100;
                                    return ret;
                                }
                            }

                        }
                    }
                }
            }
        }
        return new DatastoreAlarm();
    }

    /**
     * Builds the usage alarm spec for vmzd's datastore, with no action and the expression built
     * from its thresholds.
     */
    public AlarmSpec generateAlarmSpec(VMWareZebiDatastore vmzd) {
        int red = vmzd.getDiskUsageAlertThreshold();
        int yellow = vmzd.getDiskUsageWarningThreshold();

        PerfMetricId perfMetricId = new PerfMetricId();
        // The counter key comes from the cached perf counters under the name diskused.latest.
        perfMetricId.setCounterId(getPerfCounterCache().get("diskused.latest").key);
        perfMetricId.setInstance("");
        AlarmSpec alarmSpec;
        // A negative threshold in vmzd means the alarm's current values are kept: both thresholds
        // and the enabled state are then read back with retrieveAlarmList. Example: red 90 and
        // yellow 75 build a new spec, while red -1 reuses the stored values.
        if (red >= 0 && yellow >= 0) {
            MetricAlarmExpression expression = createMetricAlarmExpression(
                    MetricAlarmOperator.isAbove,
                    red,
                    yellow,
                    "Datastore",
                    perfMetricId);

            // The name must stay "SELSARIO_DS_USAGE_ALARM_" plus the datastore name.
            // retrieveAlarmList, updateSelsarioUsageAlarm and deleteAlarm find the alarm by this
            // exact string.
            alarmSpec = createAlarmSpec("SELSARIO_DS_USAGE_ALARM_" + vmzd.getName(),
                    null,
                    expression,
                    "None");
            alarmSpec.enabled = vmzd.isAlarmEnabled;
        } else {
            try {
                // If no alarm with the SELSARIO name exists, this returns a default DatastoreAlarm.
                // createMetricAlarmExpression then decides whether its values pass.
                DatastoreAlarm temp = retrieveAlarmList(vmzd); //Directly get alarm from its definition
                red = temp.red;
                yellow = temp.yellow;
                boolean isAlarmEnabled = temp.isEnabled;
                MetricAlarmExpression expression = createMetricAlarmExpression(
                        MetricAlarmOperator.isAbove,
                        red,
                        yellow,
                        "Datastore",
                        perfMetricId);

                alarmSpec = createAlarmSpec("SELSARIO_DS_USAGE_ALARM_" + vmzd.getName(),
                        null,
                        expression,
                        "None");
                alarmSpec.enabled = isAlarmEnabled;
            } catch (Exception e) {
                // Any failure on the reuse path, thresholds out of range included, yields a null
                // spec and only a log line.
                logger.error("Can't fetch alarm on selected datastore.");
                alarmSpec = null;
            }
        }

        return alarmSpec;
    }

    /*
       Invoked when selsario USAGE alarm is updated
        */
    public void updateSelsarioUsageAlarm(VMWareZebiDatastore vmzd) throws InvalidProperty,
            RuntimeFault, RemoteException {

        // Updates the alarm on the matching datastore of every connected host, creating it when
        // absent. A datastore shared by several hosts is visited once per host, and later visits
        // find the alarm and reconfigure it again.
        Alarm[] temp;
        AlarmManager am = this.si.getAlarmManager();
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder)
                .searchManagedEntities(new String[][]{{"HostSystem", "name"},}, true);

        for (ManagedEntity esxHost : hosts) {
            if ((esxHost instanceof HostSystem)) {
                HostSystem host = (HostSystem) esxHost;
                if (host.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                    Datastore[] dsArray = host.getDatastores();
                    for (Datastore ds : dsArray) {
                        //check if it matches the datastore passed as argument
                        if (ds.getName().equals(vmzd.getName())) {
                            temp = am.getAlarm(ds);
                            AlarmSpec alarmSpec = generateAlarmSpec(vmzd);

                            boolean hasAlarm = false;
                            for (Alarm a : temp) {
                                if (a.getAlarmInfo().getName().equals("SELSARIO_DS_USAGE_ALARM_" + ds.getName())) {
                                    a.reconfigureAlarm(alarmSpec);
                                    hasAlarm = true;
                                    break;
                                }
                            }
                            if (!hasAlarm) {
                                am.createAlarm(ds, alarmSpec);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    public void deleteAlarm(String a, VMWareZebiDatastore vmzd) {
        // Removes the first alarm named a on each matching datastore of connected hosts. Any error
        // becomes a ZebiException without a cause.
        try {
            AlarmManager am = this.si.getAlarmManager();
            Alarm[] temp;
            List<Alarm> targetDSAlarms = new ArrayList<>();
            ManagedEntity[] hosts = new InventoryNavigator(rootFolder)
                    .searchManagedEntities(new String[][]{{"HostSystem", "name"},}, true);

            for (ManagedEntity esxHost : hosts) {
                if ((esxHost instanceof HostSystem)) {
                    HostSystem host = (HostSystem) esxHost;
                    if (host.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                        Datastore[] dsArray = host.getDatastores();
                        //check if it matches the datastore passed as argument
                        for (Datastore ds : dsArray) {
                            if (ds.getName().equals(vmzd.getName())) {
                                temp = am.getAlarm(ds);
                                for (Alarm alarm : temp) {
                                    if (alarm.getAlarmInfo().getName().equals(a)) {
                                        alarm.removeAlarm();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new ZebiException("Error deleting alarm.");
        }
    }

    public Map<String, PerfCounterInfo> getPerfCounterCache() {
        // The helper caches the counters per server entity name.
        return vmwareConnectionHelper.getPerfCounterCache(vmwareServer.getEntityName(),
                si.getPerformanceManager());
    }

    public List<String> rescanHba(List<IscsiInitiator> iscsiInitiatorList, List<FcRemoteHbaPort> fcInitiatorList) {

        // Submits one task per host, in any connection state, to a new pool of 10 threads. Results
        // are gathered in submit order, and any task failure aborts the call with a ZebiException.
        // shutdown in finally lets running rescans finish.
        List<String> failedInitiatorList = new ArrayList<>();
        List<Future<List<String>>> futureList = new ArrayList<>();
        ExecutorService executorService = Executors.newFixedThreadPool(10, new SelsarioThreadFactory("migration-rescan-host", true, false));
        try {
            ManagedEntity[] hosts = new InventoryNavigator(rootFolder)
                    .searchManagedEntities(new String[][]{{"HostSystem", "name"},}, true);
            for (ManagedEntity host : hosts) {
                if (!(host instanceof HostSystem)) {
                    continue;
                }
                Future<List<String>> future = executorService.submit(new rescanHostRunner(iscsiInitiatorList, fcInitiatorList, (HostSystem) host));
                futureList.add(future);
            }
            for (Future<List<String>> future : futureList) {
                failedInitiatorList.addAll(future.get());
            }
        } catch (Exception e) {
            throw new ZebiException("Unable to rescan hba.", e);
        } finally {
            executorService.shutdown();
        }
        return failedInitiatorList;
    }

    /**
     * Rescans one host's online adapters and returns the initiator names whose rescan failed.
     */
    private class rescanHostRunner implements Callable<List<String>> {
        List<IscsiInitiator> iscsiInitiatorList;
        List<FcRemoteHbaPort> fcInitiatorList;
        HostSystem host;


        rescanHostRunner(List<IscsiInitiator> iscsiInitiatorList, List<FcRemoteHbaPort> fcInitiatorList, HostSystem host) {
            this.fcInitiatorList = fcInitiatorList;
            this.iscsiInitiatorList = iscsiInitiatorList;
            this.host = host;
        }

        @Override
        public List<String> call() throws Exception {

            boolean rescan = false;
            String initiatorName = "";
            HostSystem esxHost = host;
            HostStorageSystem hss = esxHost.getHostStorageSystem();
            HostStorageDeviceInfo hsdi = hss.getStorageDeviceInfo();
            HostHostBusAdapter[] hhbaList = hsdi.getHostBusAdapter();

            List<String> initiatorList = new ArrayList<>();
            for (HostHostBusAdapter hhba : hhbaList) {
                rescan = false;


                String hhbaStatus = hhba.getStatus();
                if (!hhbaStatus.equalsIgnoreCase("online")) {
                    continue;
                }
                // A null list rescans every adapter of that protocol, an empty list rescans none,
                // and otherwise only mapped adapters are rescanned.
                if (hhba instanceof HostInternetScsiHba) {
                    HostInternetScsiHba hish = (HostInternetScsiHba) hhba;
                    initiatorName = hish.getIScsiName();
                    if ((iscsiInitiatorList == null))
                        rescan = true;
                    else if (!iscsiInitiatorList.isEmpty()) {
                        rescan = containedInIscsiProjectMapping(hish, iscsiInitiatorList);
                    }
                }
                if (hhba instanceof HostFibreChannelHba) {
                    HostFibreChannelHba hfch = (HostFibreChannelHba) hhba;
                    // FC names are wwn. followed by the port WWN in lowercase hex without padding,
                    // for example wwn.2100001b32a1b2c3.
                    initiatorName = "wwn." + Long.toHexString(hfch.getPortWorldWideName());
                    if (fcInitiatorList == null)
                        rescan = true;
                    else if (!fcInitiatorList.isEmpty()) {
                        rescan = containedInFcProjectMapping(hfch, fcInitiatorList);
                    }
                }
                if (rescan) {
                    String device = hhba.getDevice();
                    logger.info("Rescan HBA initiated for initiator: {}", initiatorName);
                    try {
                        hss.rescanHba(device);
                        logger.info("Rescan HBA done for initiator: {}", initiatorName);
                    } catch (Exception e) {
                        // A rescan failure is recorded, and the remaining adapters are still
                        // rescanned.
                        logger.error("Unable to rescan hhba. {}", initiatorName, e);
                        initiatorList.add(initiatorName);
                    }
                }

            }
            return initiatorList;
        }
    }

}
