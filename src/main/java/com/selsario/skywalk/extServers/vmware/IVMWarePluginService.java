/*
 * Declares the operations a VMware plugin offers over a vCenter or ESX server and the datastores
 * it keeps on Zebi storage. These cover ESX host settings, the SSH service and SATP rules,
 * datastore discovery, provisioning, resizing and deletion, snapshots and clones, VM and
 * performance statistics, usage alarms, and lookups of disk LU ids and share paths. Many calls
 * take the target server as a VMWareServer and the datastore as a VMWareZebiDatastore. A caller
 * therefore first resolves those objects and then passes them into each operation.
 */
package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0;
import com.selsario.skywalk.extServers.vmware.dto.DatastoreAlarm;
import com.selsario.skywalk.extServers.vmware.dto.VMWareEntity;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareMetricsBase;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareVM;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;
import com.vmware.vim25.Extension;

import java.util.List;
import java.util.Map;

public interface IVMWarePluginService {

    /**
     * Returns nothing, so a caller learns whether the file is readable only through an exception
     * or some other side effect of the implementation.
     */
    void isPluginConfigurationFileReadable(String configFilePath);

    boolean isFCSupportedOnZebi();

    List<VMWareHost> getESXServers(VMWareServer vmvcenter, boolean full);

    void saveEsxSettings(VMWareServer vmvc, VMWareHost vmwh);

    VMWareHost getEsxSettings(VMWareServer vmvcenter, VMWareHost vmwh);

    void addEsxSatpRules(VMWareServer vmvcenter, VMWareHost vmwh);

    /**
     * Answers with a String rather than a boolean, so callers must read the returned text to learn
     * whether the overwrite is possible.
     */
    String isOverwriteEsxHbaChapAndZebiTargetChapSettingsPossible(VMWareZebiDatastore vmwStore, String chapUsername, String chapSecret, VMWareServer vmvc);

    boolean checkEsxSshStatus(VMWareServer vmvc, VMWareHost vmwh);

    void startEsxSshService(VMWareServer vmvc, VMWareHost vmwh);

    void stopEsxSshService(VMWareServer vmvc, VMWareHost vmwh);

    /*******************
     * VCenter Methods
     *****************/
    List<VMWareZebiDatastore> getCurrentDatastoresOnZebi(VMWareServer vmvc);

    List<VMWareZebiDatastore> getCacheDatastoresOnZebi(VMWareServer vmvc);

    List<VMWareZebiDatastore> getCurrentDatacenterDatastoresOnZebi(String accessPath, VMWareServer vmvc);

    /**
     * Returns the storage-side description as an IVCPAPI_V2_0.DatastoreInfoObject; the three
     * boolean flags are independent switches passed along with the target ESX name and service IP.
     */
    public IVCPAPI_V2_0.DatastoreInfoObject provisionDatastore(VMWareZebiDatastore vmwStore, String svcIp, String esxName, boolean datastoreCreation, boolean partialProvisioning,
            VMWareServer vmvc, boolean checkVersions);

    boolean datasetExists(String datastoreName);

    void deleteVMWareDatastore(VMWareZebiDatastore vmwStore);

    void deleteShareOrVolume(String name);

    boolean cloneVMWareDatastoreSnapshot(VMWareZebiDatastore vmwStore, String snapName, String cloneName, boolean datastoreCreation, boolean overwrite);

    /**
     * Creates a snapshot of a VM datastore.
     *
     * @param management
     * @param name
     * @param description
     */
    public String createManualSnapshotForDatastore(String management, String name, String description);

    /**
     * Deletes the given snapshots of a VM datastore.
     *
     * @param datastoreName
     * @param ssList
     */
    String deleteDatastoreSnapshots(String datastoreName, List<Snapshot> ssList);

    /**
     * Resolves a datastore name inside a datacenter, given by its managed object reference id,
     * into the plugin's own datastore object.
     */
    VMWareZebiDatastore mapMorefToZebiDatastore(String datastoreName, String datacenterMorefId, VMWareServer vmvc);

    /**
     * The new size comes as a number plus a separate metric string, matching the capacity and
     * capacity metric pair kept on the datastore object.
     */
    void resizeDatastore(VMWareZebiDatastore vmwStore, double newSize, String metric);

    /**
     * Destroys the snapshots whose clones are no longer needed.
     *
     * @param vmwStore
     * @param inactiveClones
     */
    void unmountInactiveClones(VMWareZebiDatastore vmwStore, List<String> inactiveClones);

    void rollbackToDatastoreSnapshot(VMWareZebiDatastore vmwStore);

    List<VMWareVM> getVMStats(VMWareZebiDatastore vmwStore);

    /**
     * Returns the esx host name for the given esx MOR.
     *
     * @param morId - esx MOR ID
     * @return esx host name from VC
     */
    String getEsxHostNameFromMoref(String morId, String datacenterMoref, VMWareServer vmvc);

    <S extends VMWareEntity> VMWareMetricsBase getLatestPerformance(S vmwe);

    <T extends VMWareEntity> List<? extends VMWareMetricsBase> getLastHalfHourData(T vmwe);

    SubProjectUsageStat getUsageValues(VMWareZebiDatastore vmwStore);

    void createDiskUsageAlarm(VMWareZebiDatastore vmwStore);

    void unmap(VMWareZebiDatastore vmwStore,String esxMOR, String naaId, String esxName);

    List<VMWareVM> getVMListAndItsFileInfoForAllDatastores(VMWareServer vmvc);

    String getMgmtName();

    DatastoreAlarm retrieveAlarmList(VMWareZebiDatastore vmwStore);

    void reconfigureUsageAlarm(String string, VMWareZebiDatastore vmwStore);

    /**
     * Two overloads delete usage alarms: this one also takes a String, the next one takes only the
     * datastore.
     */
    void deleteUsageAlarm(String string, VMWareZebiDatastore vmwStore);

    void deleteUsageAlarm(VMWareZebiDatastore vmwStore);

    /**
     * Kept next to updateUsageAlarm, which reports a result where this one returns nothing.
     */
    @Deprecated
    void updateSelsarioUsageAlarm(VMWareZebiDatastore vmwStore);

    /**
     * Returns a boxed Boolean, so a caller that unboxes it must allow for null besides true and
     * false.
     */
    Boolean updateUsageAlarm(VMWareZebiDatastore vmwStore);

    /**
     * Returns a raw vim25 Extension array for the given server rather than a plugin data object.
     */
    Extension[] getVmwareExtensionList(VMWareServer vmvcenter);

    /**
     * Fetches all disk LUIDs.
     */
    Map<String, Map<String, String>> fetchAllDiskLuIDs();

    /**
     * Fetches all share paths.
     */
    Map<String, String> fetchAllSharepath();
}
