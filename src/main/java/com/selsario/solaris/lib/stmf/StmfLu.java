/*
 * Wraps one STMF logical unit by name and reads its state from the native libstmf through JNA. The
 * basic properties (alias, provider, status and the only-active flag) come from one properties
 * call and are cached after the first successful read. Status is the exception and is re-read on
 * every getStatus call. Each extended property is fetched separately through a resource handle
 * that is obtained for that call and freed in a finally block. Pool and dataset names are derived
 * from the data file path, with the alias used instead when the path is unavailable.
 */
package com.selsario.solaris.lib.stmf;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.stmf.jna.libstmf;
import com.selsario.solaris.lib.stmf.jna.stmfGuid;
import com.selsario.solaris.lib.stmf.jna.stmfLogicalUnitProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StmfLu {
	private final String PARENT_ZVOL_PATH = "/dev/zvol/rdsk/"; 
	private final Logger logger = LoggerFactory.getLogger(StmfLu.class);

	private final String luName;
	private String alias;
	private String provider;
	private StmfStatus status;
	private boolean onlyActive;
	/**
	 * Set only by a successful readProps, so after a failed read the next cached getter tries
	 * again.
	 */
	private boolean fillProps;

	public StmfLu(String luName) {
		this.luName = luName;
		fillProps = false;
	}

	public String getLuName() {
		return luName;
	}

	public String getAlias() {
		if (!fillProps)
			readProps();
		return alias;
	}

	public String getProvider() {
		if (!fillProps)
			readProps();
		return provider;
	}

	/**
	 * Re-reads even when properties are cached; if the read fails, the previous status is
	 * returned, which is null if no read has ever succeeded.
	 */
	public StmfStatus getStatus() {
		// Update status
		readProps();
		return status;
	}

	/**
	 * On any nonzero error it returns early and leaves the earlier values and fillProps unchanged.
	 */
	private void readProps() {
		logger.debug("Loading LU properties for {}", luName);
		stmfGuid guid = LibStmf.getStmfGuid(luName);

		stmfLogicalUnitProperties luProps = new stmfLogicalUnitProperties();
		int err = libstmf.LIBSTMF.stmfGetLogicalUnitProperties(guid, luProps);
		if (err != 0) {
			logger.error("Unable to get LU properties for {}. Error: {}", luName, err);
			return;
		}
		alias = StringUtil.nullTermStr(luProps.alias);
		provider = StringUtil.nullTermStr(luProps.providerName);
		// Unknown status codes become null here.
		status = StmfStatus.fromCode(luProps.status);
		onlyActive = luProps.onlyActive;
		fillProps = true;
	}


	public int getViewCount() {
		return LibStmf.viewCount(luName);
	}

	public String getSize() {
		return getLuPropEx(StmfLuProp.STMF_LU_PROP_SIZE);
	}

	public String getDataFileName() {
		return getLuPropEx(StmfLuProp.STMF_LU_PROP_FILENAME);
	}

	public String getMetaFileName() {
		return getLuPropEx(StmfLuProp.STMF_LU_PROP_META_FILENAME);
	}

	/**
	 * After trimming, only "true" in any letter case gives true; any other text, or a failed
	 * lookup, gives false.
	 */
	public boolean getWriteProtect() {
		String writeProtect = getLuPropEx(StmfLuProp.STMF_LU_PROP_WRITE_PROTECT);
		if (writeProtect != null) {
			writeProtect = writeProtect.trim();
			return new Boolean(writeProtect);
		}
		return false;
	}

	public boolean getWriteCacheDisabled() {
		String writeCacheDisabled = getLuPropEx(StmfLuProp.STMF_LU_PROP_WRITE_CACHE_DISABLE);
		if (writeCacheDisabled != null) {
			writeCacheDisabled = writeCacheDisabled.trim();
			return new Boolean(writeCacheDisabled);
		}
		return false;
	}
	
	/**
	 * A missing or non-numeric value becomes code 0, and fromCode maps unknown codes to ACTIVE, so
	 * this never returns null.
	 */
	public StmfLuAccessState getAccessState() {
		String value = getLuPropEx(StmfLuProp.STMF_LU_PROP_ACCESS_STATE);
		int code = 0;
		if (value != null) {
			try {
				code = Integer.parseInt(value.trim());
			} catch (Exception ex) {
				// Whatever, we will revert to the default
			}
		}
		return StmfLuAccessState.fromCode(code);
	}

	/**
	 * Passing true logs a missing optional property at debug level only, and null is turned into
	 * an empty string.
	 */
	public String getMgmtUrl() {
		String mgmtUrl = getLuPropEx(StmfLuProp.STMF_LU_PROP_MGMT_URL, true);
		return mgmtUrl == null ? "" : mgmtUrl;
	}
	
	public boolean getForceAptpl() {
		String forceAptpl = getLuPropEx(StmfLuProp.STMF_LU_PROP_FORCE_APTPL);
		if (forceAptpl != null) {
			forceAptpl = forceAptpl.trim();
			return new Boolean(forceAptpl);
		}
		return false;
	}
	
	public String getVendorId() {
		String vendorId = getLuPropEx(StmfLuProp.STMF_LU_PROP_VID, true);
		return vendorId == null ? "" : vendorId;
	}
	
	public String getMigrationState() {
		String migrationState = getLuPropEx(StmfLuProp.STMF_LU_PROP_MIG_STATE, true);
		return migrationState == null ? "" : migrationState;
	}
	
	public String getRemoteSyncMode() {
		String remoteSync = getLuPropEx(StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, true);
		return remoteSync == null ? "" : remoteSync;
	}
	
	public String getProductId() {
		String productId = getLuPropEx(StmfLuProp.STMF_LU_PROP_PID, true);
		return productId == null ? "" : productId;	
	}
	
	public String getTpgIdPrefix() {
		String tpguId = getLuPropEx(StmfLuProp.STMF_LU_PROP_TPGID_PREFIX, true);
		return tpguId == null ? "" : tpguId;
	}

	/**
	 * This public form logs lookup failures at error level.
	 */
	public String getLuPropEx(StmfLuProp luProp) {
		return getLuPropEx(luProp, false);
	}

	/**
	 * Returns null when no handle is available or the native call fails; otherwise it returns the
	 * value trimmed.
	 */
	private String getLuPropEx(StmfLuProp luProp, boolean supressError) {
		/*
		 * Get resource handle
		 */
		Pointer hdl = LibStmf.getLuResource(luName);
		if (hdl == null)
			return null;

		// Reads the first short of the handle's memory for the debug log only.
		logger.debug("Deref luResource, Type: {}",  hdl.getShort(0L));

		// propLen goes in as the buffer capacity of 256 and comes back as the length used to build
		// the string.
		byte [] propVal = new byte[256];
		LongByReference propLen = new LongByReference();
		propLen.setValue(propVal.length);

		try {
			int err = libstmf.LIBSTMF.stmfGetLuProp(hdl, luProp.code,
					propVal, propLen);
			if (err != 0) {
				// Optional props may be unset, so only log at debug level when asked
				if (!supressError)
					logger.error("Get LU extended prop for {} failed. Error: {}", 
							luProp.name(), Integer.toHexString(err));
				else
					logger.debug("Get LU extended prop for {} failed. Error: {}", 
							luProp.name(), Integer.toHexString(err));
				return null;
			}
		} finally {
			// Runs on both success and failure, so the handle obtained above is released before
			// the method returns.
			int err = libstmf.LIBSTMF.stmfFreeLuResource(hdl);
			if (err != 0) {
				logger.warn("stmfFreeLuResource failed. {}:{}", 
						luName, luProp.name());
			}
		}
		// The long length is narrowed to int for the string conversion.
		String value = StringUtil.lenTermStr(propVal, (int) propLen.getValue());
		value = (value != null ? value.trim() : null);

		return value;
	}

	/**
	 * Returns the pool name, taken from the fifth component of the data file
	 * path (/dev/zvol/rdsk/<poolname>/...), falling back to the alias.
	 *
	 * @return the pool name, or null if the path has too few components
	 */ 
	
	public String getPoolName() {
		String dataFile = getDataFileName();
		
		// getDataFileName returns null on any lookup failure, and in that case the alias stands in
		// for the path.
		if (dataFile == null)
			dataFile = getAlias();
		if (dataFile == null)
			return null;

		// For "/dev/zvol/rdsk/tank/vol1", split gives ["", "dev", "zvol", "rdsk", "tank", "vol1"],
		// so index 4 is "tank"; the leading slash is what creates the empty first element.
		String[] split = dataFile.split("/");
		if (split.length < 5) {
			return null;
		}
		return split[4];
	}

	/**
	 * Returns the data file path (or the alias) with the /dev/zvol/rdsk/
	 * prefix removed.
	 *
	 * @return the dataset name, or null if neither path nor alias is known
	 */ 

	public String getDatasetName() {
		String datasetName = null;
		String dataFileName = getDataFileName();
		if (dataFileName == null)
			dataFileName = getAlias();
		// For example, "/dev/zvol/rdsk/tank/vol1" becomes "tank/vol1", while a value without the
		// prefix is returned unchanged.
		if (dataFileName != null)
			datasetName = dataFileName.startsWith(PARENT_ZVOL_PATH)
					? dataFileName.substring(PARENT_ZVOL_PATH.length()) : dataFileName;
		
		return datasetName;
	}

	/**
	 * Uses the cached flag, which stays false if no read has ever succeeded.
	 */
	public boolean isActiveOnly() {
		if (!fillProps) {
			readProps();
		}
		return onlyActive;
	}
}
