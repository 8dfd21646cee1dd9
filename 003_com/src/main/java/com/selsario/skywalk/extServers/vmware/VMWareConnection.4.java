package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWarePluginInfo;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.vmware.vim25.HostService;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ScsiLunState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostImageConfigManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.ws.Client;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;

public class VMWareConnection {

	private final Logger logger;
	private ServiceInstance si;
	private Folder rootFolder;
	
	private final VMWareConnectionHelper vmwareConnectionHelper;
	
    private final Integer readTimeoutMillis;
    private final Integer vmwareEsxReadTimeoutMillis;

	private final VMWareServer vmwareServer;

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

            // pluginRegistered is overwritten on every entry that is not skipped. After a break,
            // it and pluginDescriptor both refer to the matching entry, which
            // cloneDetectionParameters relies on.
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
		// This always throws, whatever the arguments.
		throw new ZebiException("This method is not supported");
	}
	
	public Datastore getDatastoreByMoref(String selectedObjType, String selectedObjValue) throws Exception {
		List<Datastore> totalManagedEntityDatastoreList = getAllManagedEntityDatastores();

		Datastore dsFound = null;
		for (Datastore ds : totalManagedEntityDatastoreList) {
			// Both the managed object type and value must match. The first match is returned, or
			// null if there is none.
			if (ds.getMOR().getType().equals(selectedObjType) && ds.getMOR().getVal().equals(selectedObjValue)) {
				dsFound = ds;
				break;
			}
		}
		logger.debug("Found datastore {}", dsFound != null ? dsFound.getName() : null);
		return dsFound;
	}
	
	public HostSystem getEsxHostByMoref(String selectedObjType, String selectedObjValue) throws Exception {
		logger.trace("Entering getEsxHostByMoref()");
		
		// Returns the first HostSystem whose managed object type and value both match, or null.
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
		logger.trace("Entering getAllManagedEntityDatastores() {}", vmwareServer.getHostname());
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(
				new String[][] { { "HostSystem", "name" } }, true);

		List<Datastore> totalManagedEntityDatastoreList = new ArrayList<Datastore>();
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxServer = (HostSystem)host;
				// A datastore shared by several hosts appears once per host in the returned list.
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
		logger.trace("Entering getESXHosts() {}", vmwareServer.getHostname());

		Client wsc = si.getServerConnection().getVimService().getWsc();
		// The longer ESX read timeout is used while each host is queried, and line 272 puts back
		// the normal timeout.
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
		HashMap<String, String> esxIdToClusterNameMapping = new HashMap<>();
		for (ManagedEntity cluster : drsClusters) {
			if (cluster instanceof ClusterComputeResource) {
				ClusterComputeResource ccr = (ClusterComputeResource) cluster;
				String clusterName = ccr.getName();
				HostSystem[] hostsInCluster = ccr.getHosts();
				for (HostSystem hs : hostsInCluster) {
					// Keyed by the host's managed object value so hosts can be matched to clusters
					// without comparing names.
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
						// The host is added before its fields are read. A RemoteException or other
						// failure further down leaves it in the list, partly filled, with
						// "Unknown" or null values.
						hostList.add(vmHost);
						vmHost.setEsxServerName(esxHost.getName());
						vmHost.setParentId(parentId);

						String esxVersion = (String) esxHost.getPropertyByPath("config.product.version");
						String esxBuild = (String) esxHost.getPropertyByPath("config.product.build");

						vmHost.setBuildNumber(esxBuild);
						vmHost.setVersion(esxVersion);
						
						vmHost.setVibAcceptanceLevel("Unknown");
						vmHost.setVaaiPluginVersion("Unknown");
						
						String clusterName = esxIdToClusterNameMapping.get(esxHost.getMOR().getVal()/* hostMor */);
						if (clusterName != null) {
							vmHost.setClusterName(clusterName);
						} else {
							vmHost.setClusterName("");
						}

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
									options2 = om.queryOptions("Disk.SchedNumReqOutstanding");
								}
							} catch (InvalidName n) {
								logger.error("Failed to get options on host {}", vmHost.getEsxServerName());
							}
							if (options1 != null && options1[0] != null) {
								// Only the first returned value is used, and it is cast to Long.
								vmHost.setNfsMaxQueueDepth((Long)options1[0].getValue());
							}
							if (options3 != null && options3[0] != null) {
								vmHost.setNfsHeartbeatFrequency((Long)options3[0].getValue());
							}
							if (options4 != null && options4[0] != null) {
								vmHost.setNfsDeleteRPCTimeout((Long)options4[0].getValue());
							}
							
							if (options2 != null && options2[0] != null) {
								vmHost.setFcMaxQueueDepth((Long)options2[0].getValue());
							} else {
								// -1 marks the FC queue depth as not read here, which is always
								// the case for 5.5 and later.
								vmHost.setFcMaxQueueDepth(new Long(-1));
							}
						}
					} catch (RemoteException re) {
						logger.debug("Connection lost while getting esx host information. ");
					} catch (Exception e) {
						logger.debug("Exception thrown while getting esx host information. ");
					}
				}
			}
		}
		wsc.setReadTimeout(readTimeoutMillis);

		// Update root folder for this connection
		rootFolder = si.getRootFolder();

		// This is reached only when no connected host exists, because failed hosts are still
		// listed.
		if (hostList.size() == 0) {
			throw new ZebiException("Unable to get ESXi servers. ");
		}

		logger.trace("Exiting getESXHosts() {}", vmwareServer.getHostname());
		return hostList;
	}
	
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
							// Each option is written in its own call. If a later update fails, the
							// earlier ones stay applied on the host.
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

							String esxVersion = newEsxServer.getVersion();
							// 5.5 or later: the value is set per device through the helper, only
							// on LUNs found in our iSCSI or FC mappings. Older versions use the
							// global option.
							if ((esxVersion.charAt(0) > '5') ||
									(esxVersion.charAt(0) == '5' && esxVersion.charAt(2) >= '5')) {
								// if ESX server is 5.5 or higher, then set SchedNumReqOutstanding per FC Device
								ScsiLun[] scsiDevices = esxHost.getHostStorageSystem().getStorageDeviceInfo().getScsiLun();
								HashMap<String, String> luIdToVolumeNameMappingForISCSI = DataCollector.getLUIdToVolumeNameMapping("iSCSI", true);
								HashMap<String, String> luIdToVolumeNameMappingForFC = DataCollector.getLUIdToVolumeNameMapping("FC", false);
								for (ScsiLun device : scsiDevices) {
									// Only LUNs whose first operational state is ok or degraded
									// are considered.
									String operationalState = device.operationalState[0];
									if (operationalState.equalsIgnoreCase(ScsiLunState.ok.name()) || operationalState.equalsIgnoreCase(ScsiLunState.degraded.name())) {
										// Get LUNs
										boolean bZebiDevice = false;
										String deviceName = device.getDeviceName();
										if (deviceName.contains("naa.")) {
											// The name is cut to start at "naa.", and the LU id is
											// what follows those 4 characters. For example, "x
											// naa.ABC" gives "naa.ABC" and luId "ABC".
											deviceName = deviceName.substring(deviceName.indexOf("naa."), deviceName.length());
											String luId = deviceName.substring(4, deviceName.length());
											// The FC mapping is only consulted when the iSCSI
											// mapping is non-null. A LUN counts as ours if either
											// mapping knows its id.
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
											String result = vmwareConnectionHelper.setSchedNumReqOutstanding(newEsxServer.getEsxServerName(), newEsxServer.getUsername(), newEsxServer.getPassword(), deviceName, newEsxServer.getFcMaxQueueDepth());
											// An error from one LUN is only logged, and the
											// remaining LUNs are still processed.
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
							String err = " ";
							if (e.getMessage() != null) {
								err += e.getMessage();
							}
							logger.debug("Failed to save NFS.MaxQueueDepth, NFS.HeartbeatFrequency, or Disk.SchedNumReqOutstanding on ESX "+ newEsxServer.getEsxServerName() + err);
							// The message starts with a space, so a failure without a message
							// yields just " ".
							throw new ZebiException(err);
						}
						// Only the first connected host with this name is updated. If none
						// matches, the method returns without error.
						break;
					}
				}
			}
		}

		logger.trace("Exiting saveEsxSettings() for {} ", newEsxServer.getEsxServerName());
	}
	
	public VMWareHost getEsxSettings(VMWareHost esxHost) {
		logger.trace("Entering getEsxSettings() for {} ", esxHost.getEsxServerName());
		
		boolean isSatpAluaRuleAdded = vmwareConnectionHelper.isSatpAluaRuleAdded(esxHost.getEsxServerName(), esxHost.getUsername(), esxHost.getPassword());
		// The second remote check runs only when the ALUA rule is present. Both rules must be
		// present for the flag to be true.
		boolean isSatpDefaultAARuleAdded = isSatpAluaRuleAdded && vmwareConnectionHelper.isSatpDefaultAARuleAdded(esxHost.getEsxServerName(), esxHost.getUsername(), esxHost.getPassword());
		if (isSatpAluaRuleAdded == true && isSatpDefaultAARuleAdded == true) {
			esxHost.setIsSatpRulesAdded(true);
		} else {
			esxHost.setIsSatpRulesAdded(false);
		}

		String result = vmwareConnectionHelper.getVaaiVersion(esxHost.getEsxServerName(), esxHost.getUsername(), esxHost.getPassword());
		if (result.contains("no_found")) {
			result = "Unknown";
		} else {
			// The version is the token that follows "tgl-vaai-nas-diskplugin". For example,
			// "tgl-vaai-nas-diskplugin 1.0-1 ..." gives "1.0-1".
			result = result.substring(result.indexOf("tgl-vaai-nas-diskplugin"));
			String[] tokens = result.split("\\s+");
			result = tokens[1].trim();
		}
		
		esxHost.setVaaiPluginVersion(result);
		
		String esxVersion = esxHost.getVersion();
		if ((esxVersion.charAt(0) > '5') ||
			(esxVersion.charAt(0) == '5' && esxVersion.charAt(2) >= '5')) {
			// read Disk.SchedNumReqOutstanding of the FC Devices
			try {
				ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] { { "HostSystem", "name" } }, true);
				for (ManagedEntity host : hosts) {
					if (host instanceof HostSystem) {
						HostSystem hostSystem = (HostSystem) host;
						// Only a connected host whose name equals the requested server name is
						// inspected.
						if (hostSystem.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
							if(hostSystem.getName().equals(esxHost.getEsxServerName())) {
								ScsiLun[] scsiDevices = hostSystem.getHostStorageSystem().getStorageDeviceInfo().getScsiLun();
								HashMap<String, String> luIdToVolumeNameMappingForISCSI = DataCollector.getLUIdToVolumeNameMapping("iSCSI", true);
								HashMap<String, String> luIdToVolumeNameMappingForFC = DataCollector.getLUIdToVolumeNameMapping("FC", false);

								// Query all zebi LUNs; if they share one value, return it, otherwise -1.
								Long schedNumReqOutstandingAllDevices = new Long(0);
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
												// This break leaves only the LUN loop. The host loop
												// is ended by the break after the result is stored.
												break;
											} else {
												// parse output
												String header = "No of outstanding IOs with competing worlds: ";
												// The value is the text between the header and the
												// "\nsuccess" marker, trimmed. For example, "No of
												// outstanding IOs with competing worlds:
												// 32\nsuccess" gives 32.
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
								
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				// A failure here is only logged, and the FC queue depth keeps whatever value
				// esxHost already had.
				logger.debug("Failed to get Disk.SchedNumReqOutstanding on ESX " + esxHost.getEsxServerName() + " Error: " + e.getMessage());
			}
		}

		logger.trace("Exiting getEsxSettings() for {} ", esxHost.getEsxServerName());
		
		return esxHost;
	}
	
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
								// The first service labelled SSH, compared without case, decides
								// the result.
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
		// Reached when no connected host has that name or it has no SSH service.
		return false;
	}
}
