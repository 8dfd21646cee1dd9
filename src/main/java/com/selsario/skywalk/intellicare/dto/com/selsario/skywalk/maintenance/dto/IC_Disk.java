/*
 * Holds a snapshot of one disk's placement, identity, capacity, health and lock settings as an
 * IntellicareDataObject for Disk. The usual path is to construct it, which fills placement
 * defaults, and then call copyContents with a Disk, which overwrites every field from that source.
 * The setters can change single fields afterwards. The one nested value, the pool, is not taken as
 * is: it goes through ConversionHelper with IC_Pool as the target class.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.maintenance.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto.IC_Pool;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;

public class IC_Disk implements IntellicareDataObject<Disk> {

    private String chassisId;
    private String chassisModel;
    private String chassisSerial;
    /**
     * Placement coordinates of the disk. chassisIndex and diskIndex start at 0 and bayIndex at -1
     * until copyContents or a setter replaces them.
     */
    private int chassisIndex;
    private int bayIndex;
    private int diskIndex;
    private String path;
    private String name;

    private String alias;
    private String controllerName;

    private String vendor;
    private String product;
    /**
     * blockCount, blockSize and size are stored as given and copied separately. Nothing here
     * derives one from the others, so code that changes one must set the others itself if they are
     * meant to agree.
     */
    private long blockCount;
    private int blockSize;
    private long size;
    /**
     * error and status are independent. No code here ties a nonzero error to a false status or the
     * reverse.
     */
    private int error;
    private boolean status;
    private String useType;
    private String diskType;
    /**
     * Typed against the IntellicareDataObject interface rather than IC_Pool, so setPool accepts
     * any implementation. copyContents fills it through ConversionHelper.
     */
    private IntellicareDataObject<Pool> pool;
    private boolean remote;
    private boolean ledStatus;
    /**
     * diskRPM and diskRevision have getters only, and copyContents is the only code here that
     * assigns them. On a freshly constructed object they stay 0 and null.
     */
    private int diskRPM;
    private String diskRevision;

    private boolean authorizationEnabled;
    private boolean authorizationSupported;
    private boolean diskLocked;

    public boolean isAuthorizationEnabled() {
        return authorizationEnabled;
    }

    public void setAuthorizationEnabled(boolean authorizationEnabled) {
        this.authorizationEnabled = authorizationEnabled;
    }

    public boolean isAuthorizationSupported() {
        return authorizationSupported;
    }

    public void setAuthorizationSupported(boolean authorizationSupported) {
        this.authorizationSupported = authorizationSupported;
    }

    public boolean isDiskLocked() {
        return diskLocked;
    }

    public void setDiskLocked(boolean diskLocked) {
        this.diskLocked = diskLocked;
    }

    /**
     * Sets defaults so an unfilled object reads as chassis index 0, bay -1, disk 0, type HDD, with
     * empty strings for the chassis details and use type. Path, name, alias, controllerName,
     * vendor, product and pool stay null, the capacity fields stay 0 and the lock flags stay
     * false.
     */
    public IC_Disk() {
        this.chassisId = "";
        this.chassisModel = "";
        this.chassisSerial = "";
        this.chassisIndex = 0;
        this.bayIndex = -1;
        this.diskIndex = 0;
        this.useType = "";
        this.diskType = "HDD";
        this.remote = false;
        this.ledStatus = false;
        this.authorizationSupported = false;
    }

    public String getChassisId() {
        return chassisId;
    }

    public void setChassisId(String chassisId) {
        this.chassisId = chassisId;
    }

    public String getChassisModel() {
        return chassisModel;
    }

    public void setChassisModel(String chassisModel) {
        this.chassisModel = chassisModel;
    }

    public String getChassisSerial() {
        return chassisSerial;
    }

    public void setChassisSerial(String chassisSerial) {
        this.chassisSerial = chassisSerial;
    }

    public int getChassisIndex() {
        return chassisIndex;
    }

    public void setChassisIndex(int chassisIndex) {
        this.chassisIndex = chassisIndex;
    }

    public int getBayIndex() {
        return bayIndex;
    }

    public void setBayIndex(int bayIndex) {
        this.bayIndex = bayIndex;
    }

    public int getDiskIndex() {
        return diskIndex;
    }

    public void setDiskIndex(int diskIndex) {
        this.diskIndex = diskIndex;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public long getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(long blockCount) {
        this.blockCount = blockCount;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getUseType() {
        return useType;
    }

    public void setUseType(String useType) {
        this.useType = useType;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public IntellicareDataObject<Pool> getPool() {
        return pool;
    }

    public void setPool(IntellicareDataObject<Pool> pool) {
        this.pool = pool;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public boolean isLedStatus() {
        return ledStatus;
    }

    public void setLedStatus(boolean ledStatus) {
        this.ledStatus = ledStatus;
    }

    /**
     * Overwrites every field from the Disk, including those the constructor defaulted. A null
     * chassisId in the source therefore replaces the empty-string default with null. Strings and
     * scalars are assigned directly from the getters; only the pool is rebuilt.
     */
    @Override
    public void copyContents(Disk obj) {
        this.chassisId = obj.getChassisId();
        this.chassisModel = obj.getChassisModel();
        this.chassisSerial = obj.getChassisSerial();
        this.chassisIndex = obj.getChassisIndex();
        this.bayIndex = obj.getBayIndex();
        this.diskIndex = obj.getDiskIndex();
        this.path = obj.getPath();
        this.name = obj.getName();
        this.alias = obj.getAlias();
        this.controllerName = obj.getControllerName();
        this.vendor = obj.getVendor();
        this.product = obj.getProduct();
        this.blockCount = obj.getBlockCount();
        this.blockSize = obj.getBlockSize();
        this.size = obj.getSize();
        this.error = obj.getError();
        this.status = obj.isStatus();
        this.useType = obj.getUseType();
        this.diskType = obj.getDiskType();
        // A new ConversionHelper receives the source pool and IC_Pool.class, and its return value,
        // not the source object, is stored. This object's pool is whatever that helper returns for
        // the given input.
        this.pool = new ConversionHelper<>().cloneObject(obj.getPool(), IC_Pool.class);
        this.remote = obj.isRemote();
        this.ledStatus = obj.isLedStatus();
        this.diskRPM = obj.getDiskRPM();
        this.diskRevision = obj.getDiskRevision();
        this.authorizationEnabled = obj.isAuthorizationEnabled();
        this.authorizationSupported=obj.isAuthorizationSupported();
        this.diskLocked =obj.isDiskLocked();
    }

    public int getDiskRPM() {
        return diskRPM;
    }

    public String getDiskRevision() {
        return diskRevision;
    }
}
