package com.selsario.skywalk.extServers.vmware;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.extServers.vmware.dto.VMWarePluginInfo;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionEventTypeInfo;
import com.vmware.vim25.ExtensionResourceInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.VirtualMachine;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import org.slf4j.Logger;

/**
 * This class deals with methods pertaining to a particular VMWARE Server.
 * 
 *
 */
public class VMWareConnection{

    private final Logger logger;

    private ServiceInstance si;
    private Folder rootFolder;
    /**
     * Supplies the hostname for logs and the user name under which custom tasks are created.
     */
    private final VMWareServer vmwareServer;
 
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
		// Finds the datastore named by ownerDS on its ESX host and runs operation ("ADD" or
		// anything else for delete) on each of its VMs through the helper. Returns once every
		// assigned task has finished.
		logger.trace("Entering processSnapshotOperation() {} {}", ownerDS.getName(), snapshotName);

		ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {
			{ "HostSystem", "name" }, }, true);

		SnapshotResult result = new SnapshotResult();

		for (ManagedEntity host : hosts) {
			if (host instanceof HostSystem){
				HostSystem esxServer = (HostSystem)host;
				if(esxServer.getName().equals(ownerDS.getVmwareHost().getEsxServerName())){
					Datastore[] dsArray = esxServer.getDatastores();
					Datastore candidateDatastore = null;
					for(Datastore ds: dsArray){
						// If several datastores share the name, the last one listed wins.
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
							if( vm != null && vm.getConfig() != null){
								String uuid = getUniqueUuid(vm.getConfig());
								// The uuid is kept as the display name for logging if getName
								// throws.
								String vmName = uuid;
								try {
									vmName = vm.getName();
								} catch (Exception e) {
									logger.debug("Failed getting vm properties, using uuid {}",e.toString());
								}

								// A VM already in the caller's set was handled for an earlier
								// datastore, so it counts as a success here and is not snapshotted
								// twice. The set is changed in place, so its contents carry over
								// between calls.
								if(vmUUIDSet.contains(uuid)){
									sc.incrementSucceededTasks();
									continue;
								}

								vmUUIDSet.add(uuid);

								// A VM is handed to the helper only when checkAndAdd returns true.
								// Otherwise it is parked in vmsAlreadyInSnapshotQueue and retried
								// below.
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
						// Polls every 5 seconds until each parked VM has left the tracker's queue
						// and has been handed to the helper. The loop exits early only on
						// interrupt, and waitForFinish still runs after that.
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
								for(VirtualMachine finishedVM : finishedSet ){
									if( finishedVM != null && finishedVM.getConfig() != null){
										String finishedVMUUID = getUniqueUuid(finishedVM.getConfig());
										String finishedVmName = finishedVMUUID;
										try {
											finishedVmName = finishedVM.getName();
										} catch (Exception e) {
											logger.debug("Failed getting finished vm name, {}",e.toString());
										}
										// Leaving the queue is not enough, because another caller
										// may claim the VM first. In that case the VM stays parked
										// for the next round.
										if(VMWareVMSnapshotQueueTracker.checkAndAdd(finishedVMUUID)){
											sc.increment();
											if(operation.equals("ADD")){
												logger.debug("Assigning to parallel snapshot helper to take snapshot {} for VM {}",snapshotName,finishedVmName);
												vmParallelSnapshotHelper.takeSnapshotOfVM(finishedVM, "Snapshot taken by IntelliFlash with quiesce. IntelliFlash snapshot name: " + snapshotName, false, true, sc, snapshotName,finishedVMUUID);
												// Removal is from vmsAlreadyInSnapshotQueue while
												// finishedSet is the set being iterated, so the
												// removal does not disturb the loop.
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
						
						result.setFailedVMList(sc.getFailedVMList());
						
						// Precedence is partial, then failed, then succeeded. Every branch breaks,
						// so at most one matching host and datastore is processed.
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

	public SnapshotResult takeSnapshotOfAllVMInDatastore(VMWareZebiDatastore ownerDS, String snapshotName, HashSet<String> vmUUIDSet, VMWareParallelSnapshotHelper vmParallelSnapshotHelper) throws Exception{

		return processSnapshotOperation(ownerDS, snapshotName, vmUUIDSet, vmParallelSnapshotHelper,"ADD");
	}

	public SnapshotResult deleteTempSnapshotOfAllVMInDatastore(VMWareZebiDatastore ownerDS, String snapshotName, HashSet<String> vmUUIDSet, VMWareParallelSnapshotHelper vmParallelSnapshotHelper) throws Exception{

		return processSnapshotOperation(ownerDS, snapshotName, vmUUIDSet, vmParallelSnapshotHelper,"DELETE");
	}

/**
 * Extension management region
 */
	public void registerSelsarioPlugin(VMWarePluginInfo vmpi) throws RuntimeFault, RemoteException {
		logger.trace("Entering registerSelsarioPlugin()");

		ExtensionManager extMgr = getExtensionManager();
		Extension ext = createExtensionObject(vmpi);
		extMgr.registerExtension(ext);
		logger.trace("Exiting registerSelsarioPlugin()");
	}

	public Extension[] getVmwareExtensionList() {
		logger.info("Entering getVmwareExtensionList()");
		ExtensionManager extensionManager = getExtensionManager();
		return extensionManager.getExtensionList();
	}

	/**
	 * Returns the VMFS datastores that have exactly one extent whose disk name contains lunGuid,
	 * compared case-insensitively. Any exception is logged and ends the search, and the datastores
	 * found so far are returned.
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
								// Datastores with more than one extent are never matched, even
								// when one of the extents is on this LUN.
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
	 * Adds a Datastore-scoped custom field named name. Any failure when adding is logged and
	 * ignored, so the caller cannot tell whether the field exists.
	 */
	public void AddDSCustomField(String name) {
		logger.trace("AddDSCustomField: Enter");
		CustomFieldsManager cfm = si.getCustomFieldsManager();
		// This listing only feeds trace logs. A failure here does not stop the add below.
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
	 * Sets ArrayAffinity on every datastore backed by the LUN. It stops at the first failure and
	 * returns false, and datastores updated before that keep the new value. It returns true when
	 * no datastore matches.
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
	 * Opens one SyncRepFailOverLunPathTask per datastore on the LUN. Entries are null where task
	 * creation failed. The task name must match the task ID registered in createExtensionObject.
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
	 * Creates a cancelable task on ds under the configured user and moves it to running at once.
	 * Returns null if any step throws.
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
	 * Moves each task to success or error. A failed state change is logged and the loop goes on
	 * with the next task.
	 */
	public void completeCustomTaskList(List<Task> taskList, boolean isSuccess){
		try {
			taskList.forEach(task -> {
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

	public void updateSelsarioPlugin(VMWarePluginInfo vmpi) throws RuntimeFault, RemoteException {
		logger.trace("Entering updateSelsarioPlugin()");
		ExtensionManager extMgr = getExtensionManager();
		Extension ext = createExtensionObject(vmpi);
		extMgr.updateExtension(ext);
		logger.trace("Exiting updateSelsarioPlugin()");
	}

	/**
	 * A null manager is treated as a connection to a host rather than a vCenter, and raises
	 * ZebiException.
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
	 * Builds the extension record used for both register and update. The key is also the
	 * description label, and the one Description object is shared by the server, client and
	 * extension entries.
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

		// Resource keys are prefixed with the task ID set above, so renaming the task means
		// renaming these keys as well.
		KeyValue kv1 = new KeyValue();
		kv1.setKey("SyncRepFailOverLunPathTask.category");
		kv1.setValue("info");
		KeyValue kv2 = new KeyValue();
		kv2.setKey("SyncRepFailOverLunPathTask.label");
		kv2.setValue("Sync Replication Lun Failover");

		KeyValue kv3 = new KeyValue();
		kv3.setKey("SyncRepFailOverLunPathTask.fullFormat");
		kv3.setValue("Synchronous Replication Lun failover");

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
		// The heartbeat is stamped with the local time at build time.
		ext.setLastHeartbeatTime(Calendar.getInstance());
		ext.setResourceList(new ExtensionResourceInfo[] { eri });
		logger.trace("Exiting createExtensionObject()");
		logger.info ("Exiting createExtensionObject()");
		return ext;
	}

	/**
	 * Returns null when the key is not registered or the lookup threw RemoteException. Only the
	 * first client entry and the first server entry are read.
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
	 * Lists every registered extension, and does so only when trace logging is on. Any exception
	 * is swallowed.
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
	 * Gated on trace level but writes at info. Exceptions are swallowed.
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
		logger.trace("Entering populateVcenterDetails() {}",vs.getHostname());
		// check whether this is an ESX or a vCenter server

		AboutInfo ai = si.getAboutInfo();

		if (ai != null){
			String serverName = ai.getName();
			// A server counts as a vCenter when its about-info name contains "vcenter", in any
			// case.
			if (serverName != null && serverName.toLowerCase().contains("vcenter")) {
				vs.setVcenter(true);
			} else {
				vs.setVcenter(false);
			}
			vs.setInstanceUuid(ai.getInstanceUuid());
			// The API version goes on this connection's own server record, not on vs.
			vmwareServer.setVersion(ai.getApiVersion());
			traceVmwareServerProperties (ai, vs);
		}
		logger.trace("Exiting populateVcenterDetails() {}",vs.getHostname());
	}

	public AboutInfo getServerAboutInfo() {
		logger.trace("Entering getServerAboutInfo()");

		AboutInfo ai = si.getAboutInfo();

		logger.trace("Exiting getServerAboutInfo() {}");
		return ai;
	}

	/**
	 * A null manager raises ZebiException rather than being returned.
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

}
