package com.selsario.skywalk.monitoring.collectors;

import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsWriteCache;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.monitoring.utils.AnalyticsDecimalFormat;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for RRD collectors. It keeps the last value per key, gives vanished keys a 2-minute grace
 * period, and shares 10-second caches of the LU-id and mountpoint maps across all collectors.
 */
public abstract class DataCollector implements IRRDDataCollectorInterface {

	/*
	 * Please make sure that all hashmap keys are strictly unique. If handling
	 * stats for each metric (transmit , receive , write , read) independently
	 * keep the keys simple..
	 * 
	 * Example :: If public static final String READ_OPS = "Read_Ops" is the
	 * metric you want to track , keep the hashmap Keys as "Read_Ops" and
	 * "ShareA/Read_Ops" etc. DO NOT add extra suffixes or prefixes as different
	 * aggregations will be lost. Using this convention allows you to skip even
	 * the check for ops if its not present for certain keys..
	 * 
	 * However if you have a single metric to track , using multiple HashMaps
	 * with different metric helps achieve independent aggregation.
	 * 
	 * Example :: If public static final String TOTAL = "Total" is the metric
	 * you want to track , use 2 Hashmaps of TOTAL_MBPS , TOTAL_OPS along with
	 * Hashmap of READ_OPS , WRITE_OPS , READ_MBPS , WRITE_MBPS for different
	 * aggregation. Also note that if using multiple maps , keys of all these
	 * maps should be EXACTLY same..
	 */

	public static final String READ_OPS = "Read_Ops";
	public static final String TOTAL = "Total";
	public static final String WRITE_LATENCY = "Write_Latency";
	public static final String WRITE_OPS = "Write_Ops";
	public static final String WRITE_MBytesPS = "Write_MBps";
	public static final String READ_LATENCY = "Read_Latency";
	public static final String READ_MBytesPS = "Read_MBps";
	public static final String TRANSMIT_MBitsPS = "Transmit_Mbps";
	public static final String RECEIVE_MBitsPS = "Receive_Mbps";
	public static final String TOTAL_MBitsPS = "Total_Mbps";
	public static final String TOTAL_MBytesPS = "Total_MBps";
	public static final String TOTAL_OPS = "Total_Ops";
	public static final String AVG_LATENCY = "Average_Latency";
	public static final String AVG = "Avg";
	public static final String RSYNC_WRITE_LATENCY = "Rsync_Write_Latency";
	public static final String RSYNC_WRITE_OPS = "Rsync_Write_Ops";
	public static final String RSYNC_WRITE_MBytesPS = "Rsync_Write_MBps";

	public static final String DATA = "Data";
	public static final String META = "Meta";
	public static final String CACHE = "Cache";
	public static final String IFLASH = "Iflash";

	// Indicates if this collector is enabled
	protected boolean enabled = false;
	protected static Logger logger = LoggerFactory.getLogger(DataCollector.class);

	// Lookup table for last value for each device/data point pair, for
	// calculating differences
	protected final HashMap<AnalyticsKey, Double> lastKnownValues = new HashMap<AnalyticsKey, Double>();
	protected final HashMap<AnalyticsKey, Long> keyCleanupHelperMap = new HashMap<AnalyticsKey, Long>();
	private long lastUpdatedTime = 0;

	// Write cache state
	protected final AnalyticsWriteCache awc = new AnalyticsWriteCache();

	public static final String DS_DELIMITER = "/";
	private static final String LOCAL_STRING = "/Local/";

	public static final AnalyticsDecimalFormat df = new AnalyticsDecimalFormat();

	private static long lastMountpointMapRefreshTime = 0;
	private static HashMap<String, HashMap<String, String>> cachedLuIdToNameMapping = null;
	private static long lastLuIdMapRefreshTime = 0;
	private static HashMap<String, String> cachedShareMountpointMap = null;

	// Converts the full dataset name received from RRDs i.e ::
	// Pool1/Local/project/bla to Pool1/project/bla
	public static String getFormattedDSName(String value) { // pool1/Local/test/iqn

		// Returns null unless the name contains "/Local/" and at least one more "/" after it. For
		// example, "pool1/Local/test/iqn" gives "pool1/test/iqn", while "pool1/Local/test" gives
		// null.
		if (value.contains(LOCAL_STRING)) {
			String poolName = value.substring(0, value.indexOf(DS_DELIMITER));
			int index = value.indexOf(LOCAL_STRING);
			index += LOCAL_STRING.length();
			String dsName = value.substring(index, value.length());
			if (dsName != null && dsName.contains(DS_DELIMITER)) {
				// We pick project/lun part from
				// pool/Local/project/lun
				// and prefix it with the pool name:
				// pool/project/lun
				return poolName + DS_DELIMITER + dsName;
			}
		}
		return null;
	}

	/**
	 * Returns the LU id to volume name mapping for the given protocol (iSCSI or FC).
	 */
	public synchronized static HashMap<String, String> getLUIdToVolumeNameMapping(String protocol) {
		return getLUIdToVolumeNameMapping(protocol, false);
	}

	private static boolean checkIfVSSCloneVolume(ZFSVolume volume) {
		return volume.getUserPropertyLong("com.selsario.zebi:clone_type") == 1;
	}

	/**
	 * Rebuilds both protocol maps from ZFS at most every 10 s, unless forceRead is set. Math.abs
	 * means a backwards clock jump also forces a refresh. Returns the shared cached map for the
	 * protocol, or null for anything other than "iSCSI" or "FC".
	 */
	public synchronized static HashMap<String, String> getLUIdToVolumeNameMapping(String protocol, boolean forceRead) {
		long currentTime = System.currentTimeMillis();
		if ((forceRead || (Math.abs(currentTime - lastLuIdMapRefreshTime) >= 10 * 1000) || cachedLuIdToNameMapping == null)) {

			// Built locally and published only after the whole scan finishes, so an exception
			// leaves the previous cache and refresh time untouched.
			HashMap<String, HashMap<String, String>> luIdToNameMapping = new HashMap<String, HashMap<String, String>>();
			luIdToNameMapping.put("iSCSI", new HashMap<String, String>());
			luIdToNameMapping.put("FC", new HashMap<String, String>());

			LibZFS libzfs = new LibZFS();
			try {
				for (ZFSFileSystem root : libzfs.roots()) {
					for (ZFSVolume volume : root.descendantsWithoutSnap(ZFSVolume.class)) {

						boolean replicaProjectVolume = checkIfReplicaProjectVolume(volume.getName());
						boolean vssCloneVolume = checkIfVSSCloneVolume(volume);
						if (replicaProjectVolume || vssCloneVolume) {
							// Ignore replica volumes and VSS clone volumes
							volume.dispose();
							continue;
						}

						// For example, "pool/Local/proj/vol" becomes "pool/proj/vol".
						String volumeName = volume.getName().replaceFirst("/Local", "");
						// We get volume info , if present.. If not present
						// , volume is not related to ISCSI or FC
						String volProp = volume.getUserProperty("com.selsario.zebi:iscsi:volume");
						String migDone = volume.getUserProperty("com.selsario.zebi:migrated");
						// Boolean.valueOf(null) is false, so a volume without the migrated
						// property counts as not migrated.
						if ((volProp != null) && (!Boolean.valueOf(migDone))) {

							String[] props = volProp.split("#");
							if (props.length > 0) {
								String protocolProp = volume.getUserProperty("com.selsario.zebi:protocol");
								boolean protocolPresent = false;
								if (protocolProp != null) {
									if ("iSCSI".equals(protocolProp) || "FC".equals(protocolProp)) {
										protocolPresent = true;
									}
								}
								// The LU id is the first "#"-separated field, lowercased, so
								// lookups must use lowercase ids.
								String lunId = props[0].toLowerCase();

								if (protocolPresent) {
									HashMap<String, String> protocolLevelLunMapping = luIdToNameMapping
											.get(protocolProp);
									protocolLevelLunMapping.put(lunId, volumeName);
								} else {
									// Protocol property is missing: we add the
									// volume against both iSCSI and FC.
									HashMap<String, String> protocolLevelLunMapping = luIdToNameMapping.get("iSCSI");
									protocolLevelLunMapping.put(lunId, volumeName);

									protocolLevelLunMapping = luIdToNameMapping.get("FC");
									protocolLevelLunMapping.put(lunId, volumeName);
								}

							}
						}
						volume.dispose();
					}
					root.dispose();
				}
			} finally {
				disposeLibZFS(libzfs);
			}
			cachedLuIdToNameMapping = luIdToNameMapping;
			lastLuIdMapRefreshTime = currentTime;
			logger.debug("Returning FRESH instance of cachedLuIdToNameMapping..");
		} else {
			logger.debug("Returning cached instance of LuIdToNameMapping..");
		}
		return cachedLuIdToNameMapping.get(protocol);
	}

	private static boolean checkIfReplicaProjectVolume(String volumeName) {
		if (volumeName != null) {
			// Pool name is the text before the first "/"; any volume whose name begins with
			// "<pool>/Replica" is treated as a replica.
			String poolName = volumeName.substring(0, volumeName.indexOf("/"));
			String replicaName = poolName + "/Replica";
			if (volumeName.startsWith(replicaName)) {
				return true;
			}
		}
		return false;
	}

	public synchronized static HashMap<String, String> getMountedShareMap() {
		return getMountedShareMap(false);
	}

	public synchronized static HashMap<String, String> getMountedShareMap(boolean forceRead) {
		long currentTime = System.currentTimeMillis();
		// Same 10-second caching rule as the LU-id map: local build, publish on success, abs()
		// handles clock jumps.
		if ((forceRead || (Math.abs(currentTime - lastMountpointMapRefreshTime) >= 10 * 1000) || cachedShareMountpointMap == null)) {

			HashMap<String, String> shareMountpointMap = new HashMap<String, String>();
			LibZFS zfs = new LibZFS();
			try {
				for (ZFSFileSystem fs : zfs.roots()) {
					// The "ZebiSystem" root is never scanned.
					if (fs.getName().equals("ZebiSystem")) {
						fs.dispose();
						continue;
					}
					for (ZFSFileSystem descendant : fs.descendantsWithoutSnap(ZFSFileSystem.class)) {
						if (descendant.isMounted()) {
							String dsname = descendant.getName();
							String mountPoint = null;
							File f = (descendant.getMountPoint());
							if (f != null) {
								if (f.getAbsoluteFile() != null) {
									mountPoint = f.getAbsolutePath();
								}
							}
							if (mountPoint != null) {
								// Keyed by absolute mountpoint with the dataset name as value;
								// only mounted datasets that report a mountpoint appear.
								shareMountpointMap.put(mountPoint, dsname);
							}

						}
						descendant.dispose();
					}

					fs.dispose();
				}
			} finally {
				disposeLibZFS(zfs);
			}
			cachedShareMountpointMap = shareMountpointMap;
			lastMountpointMapRefreshTime = currentTime;
			logger.debug("Returning FRESH instance of shareMountpointMap..");
		} else {
			logger.debug("Returning cached instance of shareMountpointMap");
		}
		return cachedShareMountpointMap;
	}

	/**
	 * Dispose errors are swallowed so the finally blocks cannot replace an earlier exception or
	 * fail a completed scan.
	 */
	private static void disposeLibZFS(LibZFS libzfs) {
		if (libzfs != null) {
			try {
				libzfs.dispose();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public boolean enabled() {
		return enabled;
	}

	public static double convertBitsToMegaBitsPerSecond(long bitsPerSecond) {
		return new Double(bitsPerSecond / (1024.0 * 1024));
	}

	public static double convertBitsToMegaBitsPerSecond(Double bitsPerSecond) {
		return bitsPerSecond / (1024 * 1024);
	}

	/**
	 * Example: 8388608 bits/s gives 1.0 MB/s.
	 */
	public static double convertBitsToMegaBytesPerSecond(Double bitsPerSecond) {
		return bitsPerSecond / (8 * 1024 * 1024);
	}
	
	public static double convertBytesToMegaBytesPerSecond(Double bytesPerSecond) {
		return bytesPerSecond / (1024 * 1024);
	}

	public static double convertBytesToMegaBytes(long bytes) {
		return new Double(bytes / (1024.0 * 1024));
	}

	/**
	 * Example: 2500 µs gives 2.5 ms.
	 */
	public static double convertUsecToMsec(double microsec) {
		return (microsec / 1000);
	}
	
	/**
	 * Keeps two decimals, e.g. 3.14159 gives 3.14.
	 */
	public static double roundDecimal(double val) {
		return Math.round(val * 100.0) / 100.0;
	}

	@Override
	public synchronized HashMap<AnalyticsKey, Double> getLastKnownValues() {
		// Returns a rounded copy, with null values reported as 0.0, so callers never touch the
		// live map.
		HashMap<AnalyticsKey, Double> copyOfData = new HashMap<AnalyticsKey, Double>();
		for (AnalyticsKey key : lastKnownValues.keySet()) {
			Double val = lastKnownValues.get(key);
			if (val == null) {
				val = 0.0;
			}
			copyOfData.put(key, roundDecimal(val));
		}
		return copyOfData;
	}

	@Override
	public synchronized void clearAndUpdateLastKnownValues(HashMap<AnalyticsKey, Double> data) {
		lastKnownValues.clear();
		for (AnalyticsKey key : data.keySet()) {
			lastKnownValues.put(key, data.get(key));
		}
		this.lastUpdatedTime = System.currentTimeMillis();
	}

	/**
	 * Drops every key under "<poolName>/"; keyCleanupHelperMap is left as it is.
	 */
	public synchronized void removePoolFromLastKnownValues(String poolName) {
		HashMap<AnalyticsKey, Double> freshDataMap = new HashMap<AnalyticsKey, Double>();
		for (AnalyticsKey ak : lastKnownValues.keySet()) {
			// The trailing "/" stops "pool1" from also matching "pool10/...".
			if (ak.getKey().startsWith(poolName + "/")) {
				continue;
			} else {
				freshDataMap.put(ak, lastKnownValues.get(ak));
			}
		}
		lastKnownValues.clear();
		lastKnownValues.putAll(freshDataMap);
	}

	protected void clearMissingKey(AnalyticsKey key) {
		// simply remove the key.
		lastKnownValues.remove(key);
	}

	/**
	 * Merges data into lastKnownValues. A key absent from data reads 0.0 until 2 minutes after it
	 * was first missed, then it is removed; if it reappears, its timer is cleared.
	 */
	@Override
	public synchronized void updateLastKnownValues(HashMap<AnalyticsKey, Double> data) {
		for (AnalyticsKey key : data.keySet()) {
			lastKnownValues.put(key, data.get(key));
			keyCleanupHelperMap.remove(key);
		}
		Set<AnalyticsKey> diffKeySet = new HashSet<AnalyticsKey>();
		diffKeySet.addAll(lastKnownValues.keySet());
		diffKeySet.removeAll(data.keySet());
		// The keys present in the lastKnownValues but not in data map
		// which have already been removed however their values should be
		// set to zero temporarily..
		long currentTimeMillis = System.currentTimeMillis();
		this.lastUpdatedTime = currentTimeMillis;
		for (AnalyticsKey key : diffKeySet) {
			if (keyCleanupHelperMap.get(key) == null) {
				keyCleanupHelperMap.put(key, currentTimeMillis);
				lastKnownValues.put(key, 0.0);
			} else {
				long lastSeenTime = keyCleanupHelperMap.get(key);
				// Example: first missed at t, still zeroed by an update at t+119 s, removed by the
				// first update after t+120 s.
				if (lastSeenTime > (currentTimeMillis - 2 * 60 * 1000)) {
					lastKnownValues.put(key, 0.0);
				} else {
					clearMissingKey(key);
					keyCleanupHelperMap.remove(key);
				}
			}
		}
	}

	@Override
	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	/**
	 * True when sharenfs (NFS) or sharesmb (CIFS) holds any value other than "off"; any other
	 * protocol gives false.
	 */
	public static boolean isSharingOverProtocolEnabled(String protocol, String shareName) {
		LibZFS libzfs = new LibZFS();
		boolean shared = false;
		try {
			ZFSObject zfsObject = libzfs.open(shareName);
			ZFSProperty zfsProp = null;
			if("NFS".equals(protocol)) {
				zfsProp = zfsObject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARENFS);
			} else if("CIFS".equals(protocol)) {
				zfsProp = zfsObject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB);
			}
			if(zfsProp!=null) {
				String propValue = zfsProp.getValue();
				if (propValue != null && !"off".equals(propValue)) {
					shared = true;
				}
			}
			zfsObject.dispose();
		} finally {
			disposeLibZFS(libzfs);
		}
		return shared;
	}
}
