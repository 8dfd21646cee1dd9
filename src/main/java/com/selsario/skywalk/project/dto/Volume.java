/*
 * Holds the settings and status of one volume as a plain data bean built on SubProject. The
 * constructor tags each new instance with the type string "Volume". Every other method reads or
 * writes exactly one field, with no checks, conversion or side effects, so the class itself
 * enforces no ordering or consistency between fields. Unset fields keep the defaults given in
 * their declarations.
 */
package com.selsario.skywalk.project.dto;

import java.util.ArrayList;
import java.util.List;

public class Volume extends SubProject {

	private static final long serialVersionUID = 7326951959419582774L;

	private String  luName;
	/**
	 * The used size is a whole Long starting at 0 and has no unit field of its own, unlike the
	 * Double sizes below.
	 */
	private Long    usedSize            = 0L;
	/**
	 * Allocated size is a number paired with allocatedSizeUnit, so the default reads as 1.0 with
	 * "GiB"; changing one without the other changes the meaning.
	 */
	private Double  allocatedSize       = 1.0;
	private String  allocatedSizeUnit   = "GiB";
	/**
	 * Volume size follows the same number-plus-unit pairing as the allocated size, defaulting to
	 * 1.0 "GiB".
	 */
	private Double  volSize             = 1.0;
	private String  volSizeUnit         = "GiB";
	/**
	 * The field is a boxed Boolean and its setter accepts null, so a caller that unboxes it must
	 * allow for null to avoid a NullPointerException.
	 */
	private Boolean thinProvisioning    = false;
	private String  blockSize           = "16KiB";
	/**
	 * This primitive starts as true, unlike overrideViews and activeOnly, which default to false.
	 */
	private boolean forceBlockSize      = true;
	private String  writeBackCache         = "enable";
	private String  luStatus            = "";
	/**
	 * Starts as an empty list so getViewList returns a usable list until a setter replaces it.
	 */
	private List<ITView> viewList       = new ArrayList<ITView>();
	private boolean overrideViews;
	private String  mgmtUrl             = "";
	private boolean activeOnly;
	private Long    volDSSize           = 0L;
	private String  protocol;
	/**
	 * Boxed like thinProvisioning, so setEdit(null) is stored and later unboxing would throw.
	 */
	private Boolean edit = true;
	private long    tpgidPrefix;
	private long    remoteTpgidPrefix;
	private String  migrationPeerName;
	private String  productId;
	
	public Volume() {
		// Runs for every instance built with this constructor, so the type is set before any
		// caller can see the object.
		setType("Volume");
	}

	public String getLuName() {
		return luName;
	}

	public void setLuName(String name) {
		this.luName = name;
	}

	public Long getUsedSize() {
		return usedSize;
	}

	public void setUsedSize(Long usedSize) {
		this.usedSize = usedSize;
	}

	public Boolean getThinProvisioning() {
		return thinProvisioning;
	}
	public void setThinProvisioning(Boolean thinProvisioning) {
		this.thinProvisioning = thinProvisioning;
	}

	public void setAllocatedSizeUnit( String allocatedSizeUnit ) {
		this.allocatedSizeUnit = allocatedSizeUnit;
	}

	public String getAllocatedSizeUnit() {
		return allocatedSizeUnit;
	}

	public void setEdit(Boolean b) {
		this.edit = b;
	}

	public Boolean getEdit() {
		return edit;
	}

	public void setAllocatedSize(Double allocatedSize) {
		this.allocatedSize = allocatedSize;
	}

	public Double getAllocatedSize() {
		return allocatedSize;
	}

	public void setBlockSize(String blockSize) {
		this.blockSize = blockSize;
	}

	public String getBlockSize() {
		return blockSize;
	}

	public boolean isForceBlockSize() {
		return forceBlockSize;
	}

	public void setForceBlockSize(boolean forceBlockSize) {
		this.forceBlockSize = forceBlockSize;
	}

	public void setWriteBackCache(String writeCache) {
		this.writeBackCache = writeCache;
	}

	public String getWriteBackCache() {
		return writeBackCache;
	}

	public String getLuStatus() {
		return luStatus;
	}

	public void setLuStatus(String nthStatus) {
		this.luStatus = nthStatus;
	}

	public void setVolSize(Double volSize) {
		this.volSize = volSize;
	}

	public Double getVolSize() {
		return volSize;
	}

	public void setVolSizeUnit( String volSizeUnit ) {
		this.volSizeUnit = volSizeUnit;
	}

	public String getVolSizeUnit() {
		return volSizeUnit;
	}

    public void setViewList(List<ITView> views) {
		// Keeps the caller's list reference rather than a copy, so later changes to that list show
		// up here; passing null replaces the empty default list.
		this.viewList = views;
	}

    public List<ITView> getViewList() {
		return viewList;
	}

    public boolean isOverrideViews() {
        return overrideViews;
    }

    public void setOverrideViews(boolean overrideViews) {
        this.overrideViews = overrideViews;
    }

    public String getMgmtUrl() {
        return mgmtUrl;
    }

    public void setMgmtUrl(String mgmtUrl) {
        this.mgmtUrl = mgmtUrl;
    }

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public Long getVolDSSize() {
		return volDSSize;
	}

	public void setVolDSSize(Long volDSSize) {
		this.volDSSize = volDSSize;
	}

    public boolean isActiveOnly() {
        return activeOnly;
    }

    public void setActiveOnly(boolean activeOnly) {
        this.activeOnly = activeOnly;
    }

    public long getTpgidPrefix() {
        return tpgidPrefix;
    }

    public void setTpgidPrefix(long tpgPrefix) {
        this.tpgidPrefix = tpgPrefix;
    }

    public String getMigrationPeerName() {
        return migrationPeerName;
    }

    public void setMigrationPeerName(String peerName) {
        this.migrationPeerName = peerName;
    }

    public long getRemoteTpgidPrefix() {
        return remoteTpgidPrefix;
    }

    public void setRemoteTpgidPrefix(long remoteTpgPrefix) {
        this.remoteTpgidPrefix = remoteTpgPrefix;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
