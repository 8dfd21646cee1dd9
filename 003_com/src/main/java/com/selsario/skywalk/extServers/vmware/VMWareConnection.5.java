package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.extServers.vmware.dto.VMWareCluster;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.project.dto.Project;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaAuthenticationProperties;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostInternetScsiHbaTargetSet;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

public class VMWareConnection {
	private final VMWareConnectionHelper vmwareConnectionHelper;
	
	private Folder rootFolder;
	private final Logger logger;
		
	public void startEsxSshService(VMWareHost esxServer) throws Exception {
		logger.trace("Entering startEsxSshService() for {} ", esxServer.getEsxServerName());
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem","name"}}, true);
		
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxHost = (HostSystem)host;
				
				// Only connected hosts with exactly this name are affected. If none matches, the
				// method returns without doing anything or raising an error.
				if (esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected) && esxHost.getName().equals(esxServer.getEsxServerName())) {
					try {
						esxHost.getHostServiceSystem().startService("TSM-SSH");
					} catch (Exception e) {
						String err = " ";
						if(e.getMessage() != null) {
							err += e.getMessage();
						}
						logger.debug("Failed to start ssh on ESX " + esxServer.getEsxServerName() + err);
						// The message always begins with a space and is just " " when the cause
						// has no message.
						throw new ZebiException(err);
					}
				}
			}
		}
		
		logger.trace("Exiting startEsxSshService() for {} ", esxServer.getEsxServerName());
	}
	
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
	
	
	public void addEsxSatpRules(VMWareHost esxServer) {
		String result1;
		String result2;
		String errMsg = "";
		
		logger.trace("Entering addEsxSatpRules() for {} ", esxServer.getEsxServerName());
		
		// Remove the existing SATP rules first.
		vmwareConnectionHelper.removeEsxSatpRules(esxServer.getEsxServerName(), esxServer.getUsername(), esxServer.getPassword());
		
		// Now add the rules (VMW_SATP_ALUA)
		result1 = vmwareConnectionHelper.addEsxSatpAluaRule(esxServer.getEsxServerName(), esxServer.getUsername(), esxServer.getPassword());
		
		// "error_duplicate" must be checked before "error" because it also contains "error". In
		// the other order, every duplicate would be reported as a generic executor error.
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
		
		// An empty message means both rules were added. Only then is the host marked as having its
		// SATP rules.
		if (errMsg.length() == 0) {
			esxServer.setIsSatpRulesAdded(true);
		} else {
			throw new ZebiException(errMsg);
		}
		
		logger.trace("Exiting addEsxSatpRules() for {} ", esxServer.getEsxServerName());
	}
		
	public VMWareCluster getVMWareCluster(VMWareZebiDatastore vmzd) throws Exception {
		logger.trace("Entering getVMWareCluster() for datastore {} on host {}", vmzd.getName(), vmzd.getVmwareHost());
		
		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"HostSystem","name"}}, true);
		
		String esxServer = vmzd.getVmwareHost().getEsxServerName();
		HostSystem currentHost = null;
		
		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem) {
				HostSystem esxHost = (HostSystem)host;
				// The host is matched by name whatever its connection state. The other lookups in
				// this class only accept connected hosts.
				if (esxHost.getName().equals(esxServer)) {
					currentHost = esxHost;
					break;
				}
			}
		}
		
		ArrayList<HostSystem> hostsToAdd = new ArrayList<HostSystem>();
		boolean isDRSenabled = false;
		
		if (currentHost != null) {
			
			// The first cluster that contains the host is used. If no cluster contains it, the
			// host is returned on its own with DRS reported as disabled.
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
		
		// If the host is not in the inventory, this returns an empty host list with DRS disabled.
		VMWareCluster cluster = new VMWareCluster();
		cluster.setHostsInCluster(hostsToAdd);
		cluster.setIsDRSenabled(isDRSenabled);
		
		logger.trace("Exiting getVMWareCluster() for datastore {} on host {}", vmzd.getName(), vmzd.getVmwareHost());
		return cluster;
	}
	
	/**
	 * Names are split on commas without trimming, so " esx1" does not match "esx1". Disconnected
	 * hosts are left out, and a name listed twice adds its host twice.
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
		
		logger.trace("Entering addScsiTargets() {}", serviceIP);
		
		// A null host list is rejected here. An empty list instead reaches the "adapter is not
		// found" error below.
		if (hostsToAdd == null) {
			throw new ZebiException("Host not found in VCenter. Check the VCenter managed hosts list.");
		}
		
		// These flags accumulate over all hosts and adapters. They are only checked after every
		// host has been processed, so a single qualifying adapter anywhere is enough to pass.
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
					// This flag is reset for each adapter because it decides whether this adapter
					// gets targets. The two flags above are never reset.
					bEsxHbaIninitiatorInProjectInitiators = false;
					
					String hhbaStatus = hhba.getStatus();
					
					// Adapters that are not online are skipped and do not count as finding an
					// iSCSI adapter.
					if (!hhbaStatus.equalsIgnoreCase("online")) {
						continue;
					}
	
					//Is this a iSCSI adapter? iSCSI adapters can be of hardwareISCSI or softwareISCSI type.
					if (hhba instanceof HostInternetScsiHba) {
						bTargetFound = true;
						HostInternetScsiHba hish = (HostInternetScsiHba) hhba;
						String zebiInitiatorUserChapName = null;
						String zebInitiatorChapSecret = null;
						
						// A null initiator list accepts every iSCSI adapter. An empty list accepts
						// none, so the method ends with the project-mapping error.
						if (projectInitiatorList != null) {
							
							for (IscsiInitiator zebiInitiator : projectInitiatorList) {
								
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
							
							// When an adapter qualifies, projectTargetList must not be null.
							for (int i = 0; i < projectTargetList.size(); i++) {
								boolean propertiesSet = false;

								IscsiTarget zebiStaticTarget = projectTargetList.get(i);
								
								//Is this Zebi target part of the adapter's configured static targets?
								HostInternetScsiHbaStaticTarget configuredTarget = containsStaticTarget(zebiStaticTarget.getTargetName(), 3260, serviceIP, hish.getConfiguredStaticTarget());
								
								//Does Zebi target have CHAP or Mutual CHAP?
								if (zebiStaticTarget.getAuthMechanism().equals("chap") || zebiStaticTarget.getAuthMechanism().equals("mutual")) {
									
									//If corresponding Zebi initiator has chap properties set.
									if (zebiInitiatorUserChapName != null && zebInitiatorChapSecret != null && 
											(zebiInitiatorUserChapName.length() > 0 && zebInitiatorChapSecret.length() > 0)) {
										propertiesSet = true;
									}
								}
								
								//If the adapter has the static target configured.
								if (configuredTarget != null) {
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
											
											// The project stores the CHAP secret Base64-encoded
											// and the host needs the plain text, so it is decoded
											// before it is sent. For example, "YWJj" becomes
											// "abc".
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
											
											// Existing targets are updated one call at a time,
											// each with its own single-entry target set. New
											// targets are instead sent together in one call after
											// the loop.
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
									HostInternetScsiHbaStaticTarget hostStaticTarget = new HostInternetScsiHbaStaticTarget();
									hostStaticTarget.setAddress(serviceIP);
									hostStaticTarget.setPort(3260);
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
										
										hbaAuthProp.setChapAuthEnabled(true);
										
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
							
							// The add call is skipped when every project target is already
							// configured on this adapter.
							if (staticTargetsToAdd.size() > 0) {
								HostInternetScsiHbaStaticTarget[] staticTargetsToAddArray = new HostInternetScsiHbaStaticTarget[staticTargetsToAdd.size()];
								hss.addInternetScsiStaticTargets(device, staticTargetsToAdd.toArray(staticTargetsToAddArray));
							}
							
							// Every host except the datastore host is rescanned, with a
							// four-second pause after each. A failed rescan does not stop the
							// remaining adapters or hosts.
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

			// These checks run inside the try block, so their ZebiException is caught below and
			// rethrown with the "Add iSCSI target failed. " prefix.
			if (bTargetFound == false) {
				throw new ZebiException("iSCSI software adapter is not found on the datastore host or any of the hosts in the cluster. "
						+ "To create a iSCSI datastore from a host, at least one adapter should be configured.");
			}
			
			if (bHostInProjectMapping == false) {
				throw new ZebiException("Host iSCSI initiator is not added to the IntelliFlash project mappings. " 
						+ "To create a iSCSI datastore on the selected project, at least one iSCSI initiator from the selected host needs to be mapped.");
			}
			
		} catch(RuntimeFault e) {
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
	 * Returns a non-empty warning when any project target uses CHAP. It returns "" both when no
	 * target does and when the lookup fails, because failures are only logged.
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
	 * Matches on a case-insensitive name and address plus an exact port, and returns the first
	 * match. Returns null when there is no match or the array is null or empty.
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
	 * Initiator names are compared ignoring case. A null or empty list always gives false.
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
	
	private boolean containedInFcProjectMapping(HostFibreChannelHba hfch, List<FcRemoteHbaPort> projectFcInitiatorList) {
		
		logger.trace("Entering containedInFcProjectMapping()");
		
		if (projectFcInitiatorList != null && projectFcInitiatorList.size() > 0) {
			// The two WWNs are compared as numbers after the project value is parsed from hex. A
			// null or empty project list always gives false.
			Long wwpn = hfch.getPortWorldWideName();
			
			for (FcRemoteHbaPort port : projectFcInitiatorList) {
				// The project WWN is parsed as plain hexadecimal, so "1f" becomes 31. Separators
				// such as colons, or a value of 8000000000000000 or above, make parseLong throw
				// NumberFormatException.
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
}
