/*
 * Holds one disk's description as a mutable bean. copy() fills the hardware fields from a native
 * zb_dsk_info_t record, then derives the controller pair and a numeric target from the disk's
 * alias. Pool membership, role flags, topology, LED state and authorization status are set
 * separately through setters. Equality and hashing use only the alias, while natural ordering uses
 * the derived target, so sorting places disks with an unknown target first.
 */
package com.selsario.solaris.lib.disk;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.disk.encryption.DiskAuthorizationStatus;
import com.selsario.solaris.lib.disk.jna.zb_dsk_info_t;

import org.jvnet.solaris.libzfs.ZFSPool;

public class DiskInfo implements Comparable<DiskInfo> {
    /**
     * Sentinel target for aliases with no parsable target part; parseAlias stores it and compareTo
     * ranks it below every known target.
     */
    public static final long DISK_TARGET_UNKNOWN = -1L;

    public DiskAuthorizationStatus getDiskAuthorizationStatus() {
        return diskAuthorizationStatus;
    }

    public void setDiskAuthorizationStatus(DiskAuthorizationStatus _diskAuthorizationStatus) {
        diskAuthorizationStatus = _diskAuthorizationStatus;
    }

    private String path;
    private String name;
    private String controllerName;
    private String vendor;
    private String product;
    private String alias;
    private String kstatName;

    private long blockCount;
    private int blockSize;

    private int error;
    private int status;
    private int type;
    /**
     * Set only by parseAlias, to either a parsed number or DISK_TARGET_UNKNOWN.
     */
    private long diskTarget;

    private ControllerInfo controllerInfo;

    private int softErrors;
    private int hardErrors;
    private int transportErrors;

    private DiskTopo topo;

    /**
     * Null when the disk belongs to no pool; isUsed and isSystem test this.
     */
    private ZFSPool pool;
    /**
     * These role flags are set only through their setters; copy does not touch them.
     */
    private boolean isLog;
    private boolean isSpare;
    private boolean isL2Cache;
    private boolean isMeta;
    private boolean isIflash;
    private boolean nvme;

    private int ledstatus;

    private int diskRpm;
    private int diskBay; // hardware slot
    private String diskRevision;
    private String diskChassis;
    private String diskSerial;
    /**
     * Not filled by copy; only the setter assigns it.
     */
    private DiskAuthorizationStatus diskAuthorizationStatus;

    public void setPool(ZFSPool pool) {
        this.pool = pool;
    }

    public ZFSPool getPool() {
        return pool;
    }

    public boolean isSystem() {
        // True only when the disk is in a pool whose name matches this one fixed string exactly,
        // case included.
        return (pool != null) && "ZebiSystem".equals(pool.getName());
    }

    public boolean isUsed() {
        return (pool != null);
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getControllerName() {
        return controllerName;
    }

    public ControllerInfo getController() {
        return controllerInfo;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String value) {
        vendor = value;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String value) {
        product = value;
    }

    public String getAlias() {
        return alias;
    }

    public long getBlockCount() {
        return blockCount;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public long getSize() {
        // blockSize is widened to long before the multiply, so 1,000,000,000 blocks of 512 bytes
        // give 512,000,000,000 without int overflow.
        return blockCount * blockSize;
    }

    public int getError() {
        return error;
    }

    public boolean getStatus() {
        // Collapses the native status code to a flag: only a value of 1 counts as true.
        return (status == 1);
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setTopo(DiskTopo topo) {
        this.topo = topo;
    }

    public DiskTopo getTopo() {
        return topo;
    }

    public long getDiskTarget() {
        return diskTarget;
    }

    public int getDiskRpm() {
        return diskRpm;
    }

    public int getDiskBay() {
        return diskBay;
    }

    public String getDiskSerial() {
        return diskSerial;
    }

    public String getDiskChassis() {
        return diskChassis;
    }

    public String getDiskRevision() {
        return diskRevision;
    }

    public int getSoftErrors() {
        return softErrors;
    }

    public int getHardErrors() {
        return hardErrors;
    }

    public int getTransportErrors() {
        return transportErrors;
    }

    private void parseAlias() {
        // Splits on every lowercase 't' or 'd', so "c0t5d0" becomes ["c0", "5", "0"]: piece 0 is
        // the controller prefix and piece 1 the target.
        String[] split = alias.split("[td]");
        String ctrl = "";
        long tgtNum = -1L;
        // With fewer than two pieces the controller prefix stays empty and the target stays -1
        // (unknown).
        if (split.length >= 2) {
            ctrl = split[0];
            String tgt = split[1];
            try { // target may be in hex format, try-catch is added just in case
                // Targets longer than three characters are read as hex, shorter ones as decimal:
                // "5" gives 5, while "1234ABCD" gives 305441741. Any parse failure is swallowed
                // and leaves the target unknown.
                tgtNum = tgt.length() > 3 ? Long.parseLong(tgt, 16) : Long.parseLong(tgt);
            }
            catch (Exception e) {
            }
        }
        // Pairs the native controller name with the alias prefix, so controllerName must already
        // be set when this runs.
        controllerInfo = new ControllerInfo(controllerName, ctrl);
        diskTarget = tgtNum;
    }

    /**
     * Overwrites every native-backed field from the record; pool, role flags, topology, LED state
     * and authorization status are left untouched.
     */
    public void copy(zb_dsk_info_t disk) {
        path = StringUtil.nullTermStr(disk.path);
        name = StringUtil.nullTermStr(disk.name);
        controllerName = StringUtil.nullTermStr(disk.ctrlr_name);
        vendor = StringUtil.nullTermStr(disk.vendor_id);
        product = StringUtil.nullTermStr(disk.product_id);
        alias = StringUtil.nullTermStr(disk.alias);
        kstatName = StringUtil.nullTermStr(disk.kstat_name);

        blockCount = disk.blk_count;
        blockSize = disk.blk_size;

        error = disk.error;
        status = disk.status;
        type = disk.drv_type;
        diskRevision = StringUtil.nullTermStr(disk.dsk_revision_id);
        diskChassis = StringUtil.nullTermStr(disk.dsk_chassis);
        diskSerial = StringUtil.nullTermStr(disk.serial);
        diskRpm = disk.dsk_rpm;

        softErrors = disk.soft_errors;
        hardErrors = disk.hard_errors;
        transportErrors = disk.transport_errors;

        diskBay = disk.dsk_bay;
        // Must come last: it reads alias and controllerName, which are assigned above.
        parseAlias();
    }

    public void setLog(boolean isLog) {
        this.isLog = isLog;
    }

    public boolean isLog() {
        return isLog;
    }

    public void setSpare(boolean isSpare) {
        this.isSpare = isSpare;
    }

    public boolean isSpare() {
        return isSpare;
    }

    public void setL2Cache(boolean isL2Cache) {
        this.isL2Cache = isL2Cache;
    }

    public boolean isL2Cache() {
        return isL2Cache;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // With a null alias the object equals only itself.
        if (alias == null)
            return false;
        if (other instanceof DiskInfo)
            return alias.equals(((DiskInfo)other).getAlias());
        return false;
    }

    @Override
    public int hashCode() {
        int multi = 17;
        int code = 5;
        // Hash depends on alias alone, matching equals: 85 plus the alias hash.
        return multi * code + alias.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DISK# ").append("Path: ").append(getPath()).append(", Name: ").append(getName()).append(", Controller: ").append(getControllerName()).append(", Vendor: ").append(getVendor()).append(", Product: ").append(getProduct())
                .append(", Alias: ").append(getAlias()).append(", Blocks: ").append(getBlockCount()).append(", BlockSize: ").append(getBlockSize()).append(", Size:").append(getSize()).append(", Error: ")
                .append(getError()).append(", Status: ").append(getStatus()).append(", Type: ").append(getType()).append(", Soft Error: ").append(getSoftErrors()).append(", Hard Error: ").append(getHardErrors())
                .append(", Transport Error: ").append(getTransportErrors()).append("\n");
        // Topology, when known, follows on the line after the disk fields.
        if (topo != null) {
            sb.append(topo);
        }
        return sb.toString();
    }

    public void setMeta(boolean isMeta) {
        this.isMeta = isMeta;
    }

    public boolean isMeta() {
        return isMeta;
    }

    public boolean isNVMe() {
        return nvme;
    }

    public void setNVMe(boolean nvme) {
        this.nvme = nvme;
    }

    public int getLedstatus() {
        return ledstatus;
    }

    public void setLedstatus(int ledstatus) {
        this.ledstatus = ledstatus;
    }

    @Override
    public int compareTo(DiskInfo other) {
        int ret = 0;
        // Known targets compare numerically; a known target ranks above an unknown one, and two
        // unknowns, or two equal targets, compare as 0 even when their aliases differ.
        if (diskTarget != DISK_TARGET_UNKNOWN && other.diskTarget != DISK_TARGET_UNKNOWN) {
            if (diskTarget == other.diskTarget)
                ret = 0;
            else
                ret = diskTarget > other.diskTarget ? 1 : -1;
        } else if (diskTarget != DISK_TARGET_UNKNOWN) {
            ret = 1;
        } else if (other.diskTarget != DISK_TARGET_UNKNOWN) {
            ret = -1;
        } else {
            ret = 0;
        }
        return ret;
    }

    public String getKstatName() {
        return kstatName;
    }

    public void setKstatName(String kstatName) {
        this.kstatName = kstatName;
    }

    public boolean isIflash() {
        return isIflash;
    }

    public void setIflash(boolean iflash) {
        this.isIflash = iflash;
    }
}
