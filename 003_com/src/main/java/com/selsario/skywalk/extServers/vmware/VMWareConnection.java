package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventData;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMWareDatastoreData;
import com.selsario.skywalk.share.dto.Share;
import com.vmware.vim25.HostActiveDirectoryInfo;
import com.vmware.vim25.HostAuthenticationStoreInfo;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.ws.Client;
import com.vmware.vim25.ws.ClientCreator;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;

public class VMWareConnection {

    private int VMW_CONN_DS_THREAD_COUNT = 10;

    // VMWare related
    private static final String SELSARIO_DS_USAGE_ALARM = "SELSARIO_DS_USAGE_ALARM_";
    private static final String SELSARIO_DS_USAGE_ALARM_DESCRIPTION = "SELSARIO_DS_USAGE_ALARM";

    private ServiceInstance si;
    private final VMWareConnectionHelper vmwareConnectionHelper;
    private final List<IPInterface> ipInterfaceList;
    private final VMWareServer vmwareServer;
    private final Logger logger;

    private Folder rootFolder;
    private final InetAddressService inetAddressService;
    private final Integer connectionTimeoutMillis;
    private final Integer readTimeoutMillis;
    private final Integer createSANDatastoreReadTimeoutMillis;
    private final Integer vmwareEsxReadTimeoutMillis;
    private EventCreatorIF eventCreatorIF;

    private static final int ISCSI_DISCOVERY_PORT = 3260;
    private static final String COLON = ":";
    // utility for identifying VMWare error cases and creating appropriate exceptions 
    private static VMWareError vmwError = new VMWareError();

    private ExecutorService dsWorkers;
    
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
		if (vmwareConnectionHelper != null) {
		    this.vmwareConnectionHelper = vmwareConnectionHelper;
		} else {
		    this.vmwareConnectionHelper = new VMWareConnectionHelper();
		}

		this.eventCreatorIF = eventCreatorIF;
		ClientCreator.clientClass = CustomWSClient.class;
	}

    
	// ----------------------------------------------------------------------------------------------
	// Call this to close connections
	//
	public void disconnect() throws Exception {
	    if(dsWorkers != null) {
	        try {
	            dsWorkers.shutdownNow();
	            dsWorkers = null;
	        } catch(Exception e) {
	            logger.error(e.getMessage());
	        }
	    }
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
        try {
            logger.trace("Entering connect() {}", vmwareServer.getHostname());
            if (vmwareServer.getHostname() != null && vmwareServer.getUsername() != null) {
                String url = deriveUrl();
                String userName = vmwareServer.getUsername();
                String password = vmwareServer.getPassword();
                // connect to vCenter server
                si = new ServiceInstance(new URL(url), userName, password, true, connectionTimeoutMillis,
                        readTimeoutMillis);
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
        if (si == null) {
            String msg = "Can not establish vCenter server connection. Web application session might have timed out. "
                    + "Try re-open the application and log in again. ";
            throw new ZebiException(msg);
        }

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
		String sessionId = vmwareServer.getSessionId();
		String serviceUrl = vmwareServer.getServiceUrl();
		ServiceInstance si_session = null;
		boolean isAdmin = false;
		try {
			if (sessionId != null && serviceUrl != null) {
				si_session = new ServiceInstance(new URL(serviceUrl), sessionId, true);
			}
			if (si_session == null) {
				String msg = "Can not establish vCenter server connection through session ID. "
						+ "Web application session might have timed out. "
						+ "Try re-open the application and log in again. ";
				throw new ZebiException(msg);
			}

			Client wsc = si_session.getServerConnection().getVimService().getWsc();
			wsc.setReadTimeout(readTimeoutMillis);
			wsc.setConnectTimeout(connectionTimeoutMillis);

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
		if (vmzd.getNasProtocol().equals("NFS41")) {
			hnvs6.setType("NFS41");
			hnvs6.setRemoteHost(vmzd.getNfsV4ServiceIPs().get(0));
			hnvs6.setRemoteHostNames(vmzd.getNfsV4ServiceIPs().toArray(new String[0]));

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

		hnvs6.setRemotePath(mountpoint);
		hnvs6.setLocalPath(datastoreName);

		return hnvs6;
	}

	/**
	 * Builds the NAS volume spec for ESX version < 6.x.
	 */
	private HostNasVolumeSpec setHostNasVolumeSPec5(String mountpoint, String datastoreName, VMWareZebiDatastore vmzd) {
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
		boolean success = false;
		String mountpoint = null;
		String datastoreName = null;
		HostNasVolumeSpec hnvs6 = null;
		HostNasVolumeSpec hnvs5 = null;
        List<String> successfulHosts = new ArrayList<>();
		String msg = "";
        String esxHostName = "";

		IVCPAPI_V2_0.DatastoreInfoObject result = new IVCPAPI_V2_0.DatastoreInfoObject();
		logger.trace("Entering createVMWareNFSDatastore()");
        if ((null == share) || (null == vmzd)) {
            throw new ZebiException(
					"Datastore creation failed. Invalid argument (null share or datastore) passed to create datastore.",
					ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
		try {
			try {
				ArrayList<HostSystem> hosts = getSharedHosts(vmzd.getSharedHosts());

				if (hosts.size() <= 0) {
					throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list. ");
				}

				mountpoint = share.getMountPoint();
				
				datastoreName = share.getName();
	            // used for NFS41 with Kerberos
	            boolean v4KerberosAD = false;
	            ZebiException lastError = new ZebiException("Unknown create datastore error");
				for (HostSystem esxHost : hosts) {

	                if (!esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
	                    esxHostName = getHostName(esxHost);
						lastError = new ZebiException(
	                            String.format("Host %s was not connected for datastore create", esxHostName),
	                            ZebiErrorCode.EZEBI_HOST_UNREACHABLE);
						logger.debug(lastError.getMessage());
						IVCPAPI_V2_0.DatastoreInfoObject.addWarning(result, esxHostName, lastError);
						continue;
					}

					String esxVersion = (String) (esxHost.getPropertyByPath("config.product.version"));
					HostNasVolumeSpec hnvs;
					if (esxVersion.charAt(0) < '6') {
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
							if (!adEnabled) {
	                            esxHostName = getHostName(esxHost);
								lastError = new ZebiException("Host " + esxHostName
										+ " is not part of an Active Directory domain. Skipping this host"
										+ " when mounting " + vmzd.getName() + ", an NFS41 datastore with Kerberos.");
								logger.info(lastError.getMessage());
	                            IVCPAPI_V2_0.DatastoreInfoObject.addWarning(result, esxHostName, lastError);
								continue;
							} else {
								v4KerberosAD = true;
							}
						}
						if (null == hnvs6) {
							hnvs6 = setHostNasVolumeSPec6(mountpoint, datastoreName, vmzd);
						}
						hnvs = hnvs6;
					}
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
					VMWareDatastoreData vmWareDatastoreData = new VMWareDatastoreData(datastoreName, mountpoint,
							successfulHosts.toString());
					List<IEventSpecificDataIF> supportingData = new ArrayList<IEventSpecificDataIF>();
					supportingData.add(vmWareDatastoreData);
					VMEventData vmEventData = new VMEventData(supportingData);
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

	    result.status = (success) ? ZebiErrorCode.COMMAND_SUCCEED : ZebiErrorCode.COMMAND_FAILED;
	    logger.trace("created ds, (vmwConn) sanClus:{} status:{} warn:{}", 
	                 result.sanClustered, result.status, result.warnings);
	    logger.trace("Exiting createVMWareNFSDatastore()");
		return result;
	}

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
		logger.trace("Entering refreshVMWareDatastore() {}", vmzd.getZfsDatasetPath());
		ArrayList<HostSystem> hosts = null;
		if (vmzd.getType().equals("SAN")) {
			hosts = getVMWareCluster(vmzd).getHostsInCluster();
		} else {
			hosts = getSharedHosts(vmzd.getSharedHosts());
		}

		if (hosts == null) {
			throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
		}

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

}
