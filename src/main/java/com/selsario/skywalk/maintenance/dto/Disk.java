/*
 * Describes one disk: identity, size, error counts, encryption state, enclosure placement, LED
 * state and what the disk is used for. It is filled either through setters or from a DiskInfo via
 * setDiskInfo, which copies fields, derives the byte size, decides the LED state and picks a use
 * type. Appliance.addDisk later reads the chassis serial, index, bay, type and NVMe flag to decide
 * where the disk belongs. getChassisModel prefers a model looked up by chassis index and falls
 * back to the stored one, while getSesChassisModel always returns the stored value.
 */
package com.selsario.skywalk.maintenance.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.solaris.lib.disk.DiskInfo;
import com.selsario.solaris.lib.disk.encryption.DiskAuthorizationStatus;
import com.selsario.solaris.lib.ses.jna.zbses_led_color_t;

public class Disk extends BaseDomain {
	private static final long serialVersionUID = 8454213155259439143L;
	/**
	 * Disk type labels. diskType starts as TYPE_HDD, and setDiskInfo never changes it.
	 */
	public static String TYPE_HDD = "HDD";
	public static String TYPE_READ_SSD = "READ_SSD";
	public static String TYPE_WRITE_SSD = "WRITE_SSD";
	public static String TYPE_RW_SSD = "RW_SSD";
	public static String TYPE_META_SSD = "META_SSD";
	public static String TYPE_RW_META_SSD = "RW_META_SSD";
	public static String TYPE_GENERIC_SSD = "SSD";
	public static String TYPE_NVMe = "NVMe";

	/**
	 * Use type labels. setDiskInfo writes the same literals, plus IFLASH, which has no constant
	 * here.
	 */
	public static String USETYPE_SYSTEM = "SYSTEM";
	public static String USETYPE_RW = "RW";
	public static String USETYPE_LOG = "LOG";
	public static String USETYPE_CACHE = "CACHE";
	public static String USETYPE_SPARE = "SPARE";
	public static String USETYPE_META = "META";
	public static String USETYPE_DATA = "DATA";
	private String chassisId = "";
	private String chassisModel = "";
	private String chassisSerial = "";
	/**
	 * Copied from the topology alongside chassisSerial but held separately; Appliance matches only
	 * on chassisSerial.
	 */
	private String sesChassisSerial = "";

	private int chassisIndex = 0;
	/**
	 * A value of -1 means no bay, and Appliance.addDisk puts such a disk in its unknown list.
	 */
	private int bayIndex = -1;
	private int diskIndex = 0;
	private boolean nodeSerialPresent = false;
	private String path;
	private String name;
	private String alias;
	private String aliasPeer = "";
	private String controllerName;
	private String vendor;
	private String product;
	private long blockCount;
	private int blockSize;
	/**
	 * Bytes, set in setDiskInfo to blockCount times blockSize. Calling either setter later does
	 * not recompute it.
	 */
	private long size;
	private int error;
	private boolean status;

	/**
	 * Only setDiskInfo sets this; there is no setter.
	 */
	private boolean nvme;


	/**
	 * Stays empty until setDiskInfo finds a matching flag or setUseType is called.
	 */
	private String useType = "";
	private String diskType = Disk.TYPE_HDD;
	private Pool pool;
	private boolean remote = false;
	private boolean ledStatus = false;

	private boolean authorizationEnabled;
	private boolean authorizationSupported = false;
	private boolean diskLocked;
	private int cert;

	private int diskRPM;
	private String diskRevision;
	private int softErrors;
	private int hardErrors;
	private int transportErrors;
	
	private String diskSerial;

	public Disk() {
	}

	public Disk(DiskInfo diskInfo) {
		setDiskInfo(diskInfo);
	}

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

	public int getCert() {
		return cert;
	}

	public void setCert(int cert) {
		this.cert = cert;
	}

	/**
	 * Expects a non-null DiskInfo and overwrites this disk's fields from it. Fields behind null
	 * checks keep their earlier values when that part of the source is absent.
	 */
	public void setDiskInfo(DiskInfo diskInfo) {
		path = diskInfo.getPath();
		name = diskInfo.getName();
		alias = diskInfo.getAlias();
		nvme = diskInfo.isNVMe();
		controllerName = diskInfo.getControllerName();
		vendor = diskInfo.getVendor();
		product = diskInfo.getProduct();
		blockCount = diskInfo.getBlockCount();
		blockSize = diskInfo.getBlockSize();
		// The product of a long and an int is computed in long: 1,953,525,168 blocks of 512 bytes
		// give 1,000,204,886,016.
		setSize(blockCount * blockSize);
		error = diskInfo.getError();
		setStatus(diskInfo.getStatus());

		// Without an authorization status, the four encryption fields keep their prior values,
		// which on a new disk are false and 0.
		DiskAuthorizationStatus dda = diskInfo.getDiskAuthorizationStatus();
		if (null != dda) {
			authorizationEnabled = dda.isAuthorizationEnabled();
			authorizationSupported = dda.isAuthorizationSupported();
			diskLocked = dda.isDiskLocked();
			cert = dda.getCert();
		}

		softErrors = diskInfo.getSoftErrors();
		hardErrors = diskInfo.getHardErrors();
		transportErrors = diskInfo.getTransportErrors();

		// With a topology, placement comes from it and the LED counts as on for any color code
		// other than the off code. Without one, only the bay index is taken, from getDiskBay, and
		// the chassis fields stay as they were.
		if (null != diskInfo.getTopo()) {
			bayIndex = diskInfo.getTopo().getBayIndex();
			chassisIndex = diskInfo.getTopo().getChassisIndex();
			chassisModel = diskInfo.getTopo().getChassisModel();
			chassisSerial = diskInfo.getTopo().getChassisSerial();
			sesChassisSerial = diskInfo.getTopo().getSesChassisSerial();
			nodeSerialPresent = diskInfo.getTopo().isNodeSerialPresent();
			chassisId = diskInfo.getTopo().getChassisSerialId();
			diskIndex = diskInfo.getTopo().getDiskIndex();
			if (diskInfo.getTopo().getLedStateColor() == zbses_led_color_t.ZBSES_LED_OFF.code) {
				ledStatus = false;
			} else {
				ledStatus = true;
			}

		} else {
			bayIndex = diskInfo.getDiskBay();
		}

		// NVMe drives report their LED state directly
		if (nvme) {
			// Only the value 1 means on, and this overrides the topology color for NVMe drives.
			if (diskInfo.getLedstatus() == 1)
				ledStatus = true;
			else
				ledStatus = false;
		}

		// A new Pool wraps the reported pool. With none reported, the previous pool, if any, is
		// kept, and it also feeds the IFLASH check below.
		if (null != diskInfo.getPool()) {
			pool = new Pool(diskInfo.getPool());

		}

		// The first matching flag wins, in this order: system, log together with L2 cache, log,
		// cache, spare, meta, used. A disk flagged both log and L2 cache becomes RW, not LOG, and
		// a disk with none of the flags keeps its previous use type.
		if (diskInfo.isSystem()) {
			setUseType("SYSTEM");
		} else if (diskInfo.isLog() && diskInfo.isL2Cache()) {
			setUseType("RW");
		} else if (diskInfo.isLog()) {
			setUseType("LOG");
		} else if (diskInfo.isL2Cache()) {
			setUseType("CACHE");
		} else if (diskInfo.isSpare()) {
			setUseType("SPARE");
		} else if (diskInfo.isMeta()) {
			if (pool != null && pool.isIflashPool()) {
				setUseType("IFLASH");
			} else {
				setUseType("META");
			}
		} else if (diskInfo.isUsed()) {
			setUseType("DATA");
		} 
		diskRPM = diskInfo.getDiskRpm();
		diskRevision = diskInfo.getDiskRevision();
		diskSerial = diskInfo.getDiskSerial();
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setControllerName(String controllerName) {
		this.controllerName = controllerName;
	}

	public String getControllerName() {
		return controllerName;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getVendor() {
		return vendor;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getProduct() {
		return product;
	}

	public void setBlockCount(long blockCount) {
		this.blockCount = blockCount;
	}

	public long getBlockCount() {
		return blockCount;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getError() {
		return error;
	}

	public void setDiskType(String diskType) {
		this.diskType = diskType;
	}

	public String getDiskType() {
		return diskType;
	}

	public void setChassisId(String chassisId) {
		this.chassisId = chassisId;
	}

	public String getChassisId() {
		return chassisId;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isStatus() {
		return status;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Left out of Jackson serialization. A two-part helper result is joined second part first,
	 * with a space between; any other result, including null, falls back to the raw count with a
	 * Bytes suffix.
	 */
	@JsonIgnore
	public String getSizeH() {

		String[] hSize = ProjectServiceHelper.findSizeWithMetric(size);
		if (null != hSize && hSize.length == 2) {
			return hSize[1] + " " + hSize[0];
		}

		return size + " Bytes";
	}

	public void setBayIndex(int bayIndex) {
		this.bayIndex = bayIndex;
	}

	public int getBayIndex() {
		return bayIndex;
	}

	public void setDiskIndex(int diskIndex) {
		this.diskIndex = diskIndex;
	}

	public int getDiskIndex() {
		return diskIndex;
	}

	public void setChassisIndex(int chassisIndex) {
		this.chassisIndex = chassisIndex;
	}

	public int getChassisIndex() {
		return chassisIndex;
	}

	public void setUseType(String useType) {
		this.useType = useType;
	}

	public String getUseType() {
		return useType;
	}

	public void setPool(Pool pool) {
		this.pool = pool;
	}

	public Pool getPool() {
		return pool;
	}

	public void setChassisModel(String chassisModel) {
		this.chassisModel = chassisModel;
	}

	/**
	 * The DiskService lookup by chassis index wins, and only a result StringUtil.isEmpty accepts
	 * falls back to the stored model, so this can differ from what setChassisModel stored.
	 */
	public String getChassisModel() {
		String chassisModel = DiskService.getChassisModelByIndex(chassisIndex);
		if (StringUtil.isEmpty(chassisModel)) {
			chassisModel = this.chassisModel;
		}
		return chassisModel;
	}

	/**
	 * Returns the stored model without the DiskService lookup and is hidden from JSON.
	 */
	@JsonIgnore
	public String getSesChassisModel() {
		return this.chassisModel;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public boolean isRemote() {
		return remote;
	}

	public void setChassisSerial(String chassisSerial) {
		this.chassisSerial = chassisSerial;
	}

	public String getChassisSerial() {
		return chassisSerial;
	}
	
	public String getSesChassisSerial() {
		return sesChassisSerial;
	}
	
	public void setSesChassisSerial(String sesChassisSerial) {
		this.sesChassisSerial = sesChassisSerial;
	}

	public boolean isNodeSerialPresent() {
		return nodeSerialPresent;
	}

	public void setNodeSerialPresent(boolean nodeSerialPresent) {
		this.nodeSerialPresent = nodeSerialPresent;
	}

	public void setLedStatus(boolean ledStatus) {
		this.ledStatus = ledStatus;
	}

	public boolean isLedStatus() {
		return ledStatus;
	}

	public int getSoftErrors() {
		return softErrors;
	}

	public void setSoftErrors(int softErrors) {
		this.softErrors = softErrors;
	}

	public int getHardErrors() {
		return hardErrors;
	}

	public void setHardErrors(int hardErrors) {
		this.hardErrors = hardErrors;
	}

	public int getTransportErrors() {
		return transportErrors;
	}

	public void setTransportErrors(int transportErrors) {
		this.transportErrors = transportErrors;
	}

	public int getDiskRPM() {
		return diskRPM;
	}

	public String getDiskRevision() {
		return diskRevision;
	}

	/**
	 * Returns the text between the first and second '@' of the name, so "a@b@c" gives "b". The
	 * name must be non-null and contain '@' with text after it, or the index 1 lookup throws.
	 */
	@JsonIgnore
	public String getDeviceId() {
		return name.split("@")[1];
	}

	public String getAliasPeer() {
		return aliasPeer;
	}

	/**
	 * Sets aliasPeer, not alias.
	 */
	public void setAliasPeer(String alias) {
		this.aliasPeer = alias;
	}

	public boolean isNVMe() {
		return nvme;
	}
	
	public String getDiskSerial() {
		return diskSerial;
	}
}
