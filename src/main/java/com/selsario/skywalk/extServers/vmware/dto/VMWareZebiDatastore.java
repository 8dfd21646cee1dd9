/*
 * Holds the description of one storage datastore as seen from a VMware host: its protocols, sizes,
 * host lists, VM names, thresholds and NFSv4 settings, mostly through plain getters and setters.
 * The subproject field carries a slash-separated path of pool, project and subproject.
 * getSecureId, getZfsDatasetPath, getPoolName and getEntityName all derive their results from that
 * path, so it must be set before any of them is called. getAnalyticId picks a monitor name from
 * type and sanProtocol, and toString joins name and clusterHosts.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.common.exception.ZebiException;

import java.util.ArrayList;
import java.util.HashSet;

public class VMWareZebiDatastore extends VMWareEntity {
    private static final long           serialVersionUID = 1L;

    private String                      name;
    private String                      type;
    private String                      sanProtocol;
    private String                      nasProtocol;
    private String                      luId;
    private String                      mountpoint;
    private VMWareHost                  vmwareHost;
    private String                      clusterHosts;
    private String                      sharedHosts;
    /**
     * Starts empty rather than null. getVmNames hands out this same set, so callers that add to
     * the returned set change this datastore's contents.
     */
    private HashSet<String>             vmNames          = new HashSet<String>();
    private double                      size;
    private String                      sizeMetric;
    private String                      subproject;
    private double                      capacity;
    private String                      capacityMetric;
    private String                      serviceIp;
    private int                         fileSystemVersion;
    /**
     * This is a boxed Boolean, so although it starts false, setThinProvisioning can store null and
     * getThinProvisioning will then return null.
     */
    private Boolean                     thinProvisioning = false;
    private String                      manualSnapshotName;
    private String                      purpose;
    private String                      compressionString;
    private int                         diskUsageAlertThreshold;
    private int                         diskUsageWarningThreshold;
    public boolean                      isAlarmEnabled   = false;
    private String                      status;
    private ArrayList<String>           nfsV4ServiceIPs  = new ArrayList<String>();
    private boolean                     nfsV4ReadOnly    = false;
    private boolean                     nfsV4Kerberos    = false;

    /**
     * Thresholds start at -1 rather than the int default 0, and status starts as "ok"; every other
     * field keeps its Java default or initialiser until a setter runs.
     */
    public VMWareZebiDatastore() {
        diskUsageAlertThreshold = -1;
        diskUsageWarningThreshold = -1;
        this.status = "ok";
    }

    @Override
    public String getSecureId() {

        // The split on "/" expects at least three segments, pool/project/subproject. A null
        // subproject throws NullPointerException, fewer segments throw
        // ArrayIndexOutOfBoundsException, and segments past the third are ignored.
        String[] components = subproject.split("/");

        String poolName = components[0];
        String projectName = components[1];
        String subprojectName = components[2];
        // Built as Module.DATA, then the three segments, each preceded by Module.DIVIDER.
        return (Module.DATA + Module.DIVIDER) + poolName + Module.DIVIDER + projectName + Module.DIVIDER + subprojectName;
    }

    public String getSanProtocol() {
        return sanProtocol;
    }

    public void setSanProtocol(String sanProtocol) {
        this.sanProtocol = sanProtocol;
    }

    public String getNasProtocol() {
        return nasProtocol;
    }

    public void setNasProtocol(String nasProtocol) {
        this.nasProtocol = nasProtocol;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public String getSizeMetric() {
        return sizeMetric;
    }

    public void setSizeMetric(String sizeMetric) {
        this.sizeMetric = sizeMetric;
    }

    public String getSubproject() {
        return subproject;
    }

    public void setSubproject(String subproject) {
        this.subproject = subproject;
    }

    public VMWareHost getVmwareHost() {
        return vmwareHost;
    }

    public void setVmwareHost(VMWareHost vmwareHost) {
        this.vmwareHost = vmwareHost;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLuId() {
        return luId;
    }

    public void setLuId(String luId) {
        this.luId = luId;
    }

    public String getMountpoint() {
        return mountpoint;
    }

    public void setMountpoint(String mountpoint) {
        this.mountpoint = mountpoint;
    }

    /**
     * Returns the live set, not a copy.
     */
    public HashSet<String> getVmNames() {
        return vmNames;
    }

    public void setVmNames(HashSet<String> vmNames) {
        this.vmNames = vmNames;
    }

    public String getClusterHosts() {
        return clusterHosts;
    }

    public void setClusterHosts(String clusterHosts) {
        this.clusterHosts = clusterHosts;
    }

    public String getSharedHosts() {
        return sharedHosts;
    }

    public void setSharedHosts(String sharedHosts) {
        this.sharedHosts = sharedHosts;
    }

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    public String getCapacityMetric() {
        return capacityMetric;
    }

    public void setCapacityMetric(String capacityMetric) {
        this.capacityMetric = capacityMetric;
    }

    public String getServiceIp() {
        return serviceIp;
    }

    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }

    public int getFileSystemVersion() {
        return fileSystemVersion;
    }

    public void setFileSystemVersion(int fileSystemVersion) {
        this.fileSystemVersion = fileSystemVersion;
    }

    public Boolean getThinProvisioning() {
        return thinProvisioning;
    }

    public void setThinProvisioning(Boolean thinProvisioning) {
        this.thinProvisioning = thinProvisioning;
    }

    public String getManualSnapshotName() {
        return manualSnapshotName;
    }

    public void setManualSnapshotName(String manualSnapshotName) {
        this.manualSnapshotName = manualSnapshotName;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getPurpose() {
        return this.purpose;
    }

    public String getZfsDatasetPath() {
        // Uses the same three-segment parsing and has the same failure cases as getSecureId.
        String[] components = subproject.split("/");

        String poolName = components[0];
        String projectName = components[1];
        String subprojectName = components[2];

        // Inserts a fixed "Local" level after the pool, so "tank/proj/sub" yields
        // "tank/Local/proj/sub".
        return poolName + "/" + "Local" + "/" + projectName + "/" + subprojectName;
    }

    public String getCompressionString() {
        return compressionString;
    }

    public void setCompressionString(String compressionString) {
        this.compressionString = compressionString;
    }

    public int getDiskUsageAlertThreshold() {
        return diskUsageAlertThreshold;
    }

    public void setDiskUsageAlertThreshold(int diskUsageAlertThreshold) {
        this.diskUsageAlertThreshold = diskUsageAlertThreshold;
    }

    public int getDiskUsageWarningThreshold() {
        return diskUsageWarningThreshold;
    }

    public void setDiskUsageWarningThreshold(int diskUsageWarningThreshold) {
        this.diskUsageWarningThreshold = diskUsageWarningThreshold;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the primitive field boxed. The Boolean setter below unboxes its argument, so passing
     * null throws NullPointerException.
     */
    public Boolean isNfsV4ReadOnly() {
        return nfsV4ReadOnly;
    }

    public void setNfsV4ReadOnly(Boolean nfsV4ReadOnly) {
        this.nfsV4ReadOnly = nfsV4ReadOnly;
    }

    public Boolean getNfsV4Kerberos() {
        return nfsV4Kerberos;
    }

    /**
     * Unboxes the argument into a primitive field, so null throws NullPointerException.
     */
    public void setNfsV4Kerberos(Boolean nfsV4Kerberos) {
        this.nfsV4Kerberos = nfsV4Kerberos;
    }

    public ArrayList<String> getNfsV4ServiceIPs() {
        return nfsV4ServiceIPs;
    }

    public void setNfsV4ServiceIPs(ArrayList<String> nfsV4ServiceIPs) {
        this.nfsV4ServiceIPs = nfsV4ServiceIPs;
    }

    @Override
    public String getEntityName() {
        // The raw subproject path is used unchanged as the entity name.
        return subproject;
    }

    @Override
    public String getAnalyticId() {
        // type is checked first, so any datastore whose type is exactly "NAS" gets the NFS monitor
        // whatever its sanProtocol. The comparisons are case-sensitive. A null type, or a null
        // sanProtocol on a non-NAS datastore, throws NullPointerException before the ZebiException
        // branch is reached.
        if(this.type.equals("NAS")) {
            return "zebi-nfs-monitor";
        } else if(this.sanProtocol.equals("FC")) {
            return "zebi-fc-monitor";
        } else if(this.sanProtocol.equals("iSCSI")) {
            return "zebi-iscsi-monitor";
        } else {
            // Reached for a non-NAS datastore whose sanProtocol is neither "FC" nor "iSCSI", for
            // example "fc" in lower case.
            throw new ZebiException("Can't determine analytic type for datastore: " + this.name);
        }
    }

    @Override
    public String toString() {
        // A null name or clusterHosts prints as the text "null", for example "null@hostA".
        return getName() + "@" + getClusterHosts();
    }

    public String getPoolName() {
        // Only the first segment is read, so unlike getSecureId this accepts a one-segment path
        // such as "tank" and returns "tank"; a null subproject still throws.
        String[] parts = subproject.split("/");
        return parts[0];
    }
}
