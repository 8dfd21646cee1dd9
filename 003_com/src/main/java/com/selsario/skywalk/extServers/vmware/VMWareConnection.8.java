package com.selsario.skywalk.extServers.vmware;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.extServers.vmware.dto.DatastoreAlarm;
import com.selsario.skywalk.extServers.vmware.dto.VMInfo;
import com.selsario.skywalk.extServers.vmware.dto.VMWareCluster;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.vmware.vim25.AlarmAction;
import com.vmware.vim25.AlarmExpression;
import com.vmware.vim25.AlarmSpec;
import com.vmware.vim25.AlarmTriggeringAction;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.MethodAction;
import com.vmware.vim25.MethodActionArgument;
import com.vmware.vim25.MetricAlarmExpression;
import com.vmware.vim25.MetricAlarmOperator;
import com.vmware.vim25.OrAlarmExpression;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.AlarmManager;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.ws.Client;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.slf4j.Logger;

/**
 * Works against one vCenter or ESX server through its ServiceInstance. Most methods search every
 * HostSystem under rootFolder and match datastores by name, and the alarm methods only look at
 * hosts whose connection state is connected.
 */
public class VMWareConnection {
    private ServiceInstance si;
    private final VMWareConnectionHelper vmwareConnectionHelper;
    private final VMWareServer vmwareServer;
    private final Logger logger;
    private Folder rootFolder;
    private final Integer readTimeoutMillis;
    private final Integer vmwareEsxReadTimeoutMillis;
    private ExecutorService dsWorkers;

    /**
     * Returns all zebi datastores on the ESX nodes together with their VM info.
     */
    public Pair<List<VMWareZebiDatastore>, List<VMInfo>> getAllDatastoresAndVmInfoBelongingtoZebi(Set<String> luIDSet,
            boolean skipVmInfo) throws Exception {
        logger.trace("Entering getAllDatastoresAndVmInfoBelongingtoZebi() {}", vmwareServer.getHostname());

        Client wsc = si.getServerConnection().getVimService().getWsc();
        // The ESX read timeout applies only while VMInfoHelper runs. It is set back to
        // readTimeoutMillis after the call returns normally.
        wsc.setReadTimeout(vmwareEsxReadTimeoutMillis);
        // The other methods search from the rootFolder field, so this refresh also affects the
        // inventory they see later.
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
        logger.trace("Entering checkUserAdminPrivilege()");

        int[] roleIds = rootFolder.getEffectiveRole();
        // A null role set counts as no admin access.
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
                // Entries in datastoreNameList must use the form "hostName:datastoreName", for
                // example "esx01:ds1". A datastore is matched separately for each host that mounts
                // it.
                String searchString = esxServer.getName() + ":" + ds.getName();
                if (datastoreNameList.indexOf(searchString) == -1) {
                    continue;
                }
                // datastore is in the list, so get its VMs
                VirtualMachine datastoreVMs[] = ds.getVms();
                // NOTE: For each VM in datastore we need to remove its snapshot
                for (VirtualMachine vm : datastoreVMs) {
                    // VMs without a config have no uuid to key on, so they are skipped.
                    if (vm == null || vm.getConfig() == null) {
                        continue;
                    }
                    String uuid = getUniqueUuid(vm.getConfig());
                    // A VM reachable through several hosts or datastores is handled once per call.
                    if (processedVMIdSet.contains(uuid)) {
                        continue;
                    }
                    processedVMIdSet.add(uuid);
                    // Deletion starts only when the tracker's checkAndAdd accepts the uuid.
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
                                // Stops at the first connected host that mounts a datastore with
                                // this name. The alarm is created once, on that Datastore entity.
                                break hostloop;
                            }
                        }
                    }
                }
            }
            // If no connected host mounts the datastore, nothing is created and no error is
            // raised.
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

        MetricAlarmExpression mexpression = null;
        //100 > red > yellow >= 0 check necessary for creation of alarm
        //if red or yellow specified in invalid range, an error is generated
        if (100 > red && red > yellow && yellow >= 0) {
            mexpression = new MetricAlarmExpression();
            mexpression.setOperator(operator);
            // Thresholds are stored scaled by 100, so red 90 and yellow 75 become 9000 and 7500.
            // retrieveAlarmList divides by 100 to get them back.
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

        String result;
        result = vmwareConnectionHelper.unmap(vmzd, username, password,
                vmzd.getName(), number);
        // Any occurrence of "Failed" in the helper's output counts as failure, and then no rescan
        // is done.
        if (!result.contains("Failed")) {
            try {
                VMWareCluster cluster = getVMWareCluster(vmzd);
                List<HostSystem> hostsToScan = cluster.getHostsInCluster();
                // Hosts are rescanned one after another with a 3 second pause after each. A
                // failing host is skipped silently. Only an error getting the cluster or its hosts
                // raises ZebiException.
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
                                // The match depends on the name set in generateAlarmSpec.
                                if (a.getAlarmInfo().name.equals(
                                        "SELSARIO_DS_USAGE_ALARM_" +
                                                ds.getName())) {
                                    ret = new DatastoreAlarm();
                                    exp = null;
                                    ret.isEnabled = a.getAlarmInfo().enabled;
                                    // the expression is either an OR expression wrapping the metric expression or the metric expression itself
                                    try {
                                        // Alarms created here use a bare metric expression. If the
                                        // expression is not an OR expression, the cast fails and
                                        // the catch reads it directly. Any other expression type
                                        // still throws ClassCastException out of this method.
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
        // No matching alarm gives a default DatastoreAlarm instead of null.
        return new DatastoreAlarm();
    }

    public AlarmSpec generateAlarmSpec(VMWareZebiDatastore vmzd) {
        int red = vmzd.getDiskUsageAlertThreshold();
        int yellow = vmzd.getDiskUsageWarningThreshold();

        PerfMetricId perfMetricId = new PerfMetricId();
        // The cache must contain "diskused.latest", otherwise get() returns null and this line
        // throws.
        perfMetricId.setCounterId(getPerfCounterCache().get("diskused.latest").key);
        perfMetricId.setInstance("");
        AlarmSpec alarmSpec;
        // A negative value in either threshold means "keep what the existing alarm has", and then
        // both thresholds come from vCenter. If no alarm exists or its values fail the range
        // check, the result is null.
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
            // This replaces the enabled=true that createAlarmSpec sets.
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
                logger.error("Can't fetch alarm on selected datastore.");
                // Callers get null here rather than an exception.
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
                            // The spec is built once for each connected host that mounts the
                            // datastore.
                            AlarmSpec alarmSpec = generateAlarmSpec(vmzd);

                            boolean hasAlarm = false;
                            // The first matching alarm is reconfigured. Otherwise a new one is
                            // created, so later hosts sharing the datastore find it and
                            // reconfigure it again.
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
                            // This leaves only the datastore loop. The remaining hosts are still
                            // visited.
                            break;
                        }
                    }
                }
            }
        }
    }

    public void deleteAlarm(String a, VMWareZebiDatastore vmzd) {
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
                                    // Matches on the exact alarm name passed in `a`, and removes
                                    // at most one alarm per datastore visit.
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
            // Any failure during the search or removal is reported with this single message.
            throw new ZebiException("Error deleting alarm.");
        }
    }

    public Map<String, PerfCounterInfo> getPerfCounterCache() {
        return vmwareConnectionHelper.getPerfCounterCache(vmwareServer.getEntityName(),
                si.getPerformanceManager());
    }

    public List<String> rescanHba(List<IscsiInitiator> iscsiInitiatorList, List<FcRemoteHbaPort> fcInitiatorList) {

        List<String> failedInitiatorList = new ArrayList<>();
        List<Future<List<String>>> futureList = new ArrayList<>();
        // Each call creates its own pool of 10 threads, one task per host, and shuts it down in
        // the finally block.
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
                // Waits on each host in submission order. One host's task throwing aborts the
                // whole call with ZebiException, and tasks already running are allowed to finish
                // after shutdown.
                failedInitiatorList.addAll(future.get());
            }
        } catch (Exception e) {
            throw new ZebiException("Unable to rescan hba.", e);
        } finally {
            executorService.shutdown();
        }
        return failedInitiatorList;
    }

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
                // Reset for each adapter so a match on the previous adapter does not carry over.
                rescan = false;


                String hhbaStatus = hhba.getStatus();
                // Offline adapters are never rescanned or reported.
                if (!hhbaStatus.equalsIgnoreCase("online")) {
                    continue;
                }
                if (hhba instanceof HostInternetScsiHba) {
                    HostInternetScsiHba hish = (HostInternetScsiHba) hhba;
                    initiatorName = hish.getIScsiName();
                    // A null list rescans every online iSCSI adapter. An empty list rescans none.
                    // Otherwise only adapters found in the mapping are rescanned.
                    if ((iscsiInitiatorList == null))
                        rescan = true;
                    else if (!iscsiInitiatorList.isEmpty()) {
                        rescan = containedInIscsiProjectMapping(hish, iscsiInitiatorList);
                    }
                }
                if (hhba instanceof HostFibreChannelHba) {
                    HostFibreChannelHba hfch = (HostFibreChannelHba) hhba;
                    // The name is built from the port WWN in lowercase hex without leading zeros,
                    // for example 0x2100001b32a0b1c2 gives "wwn.2100001b32a0b1c2".
                    initiatorName = "wwn." + Long.toHexString(hfch.getPortWorldWideName());
                    // Null, empty and non-empty lists behave as for iSCSI above.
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
                        logger.error("Unable to rescan hhba. {}", initiatorName, e);
                        // A failed rescan is recorded by initiator name and returned to rescanHba,
                        // so the other adapters are still processed.
                        initiatorList.add(initiatorName);
                    }
                }

            }
            return initiatorList;
        }
    }
}
