package com.selsario.smi.library;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.smi.providers.blockservices.GeneratedStorageSettingData;
import com.selsario.smi.providers.common.SMIConst;

import java.util.ArrayList;
import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

import org.apache.commons.lang.StringUtils;

/**
 * Contains seperate cache of all outstanding temporary storage settings generated out of "pools." Unlike most of our backend data
 * transactions between clients/providers - the temporary setting instances will have a significant timeout.
 * 
 */
public class GeneratedStorageSettingCache {

	/**
	 * Every read and write of settingsCache takes this lock. The list is a plain ArrayList, which
	 * is not thread-safe.
	 */
	private static Object generatedSettingsMutex = new Object();
	private static ArrayList<GeneratedStorageSettingData> settingsCache = new ArrayList<GeneratedStorageSettingData>();

	/**
	 * Entries live MINUTES_MAX * MS_PER_MIN = 60 * 60,000 = 3,600,000 ms, one hour from their
	 * creation time.
	 */
	public static final long MS_PER_MIN = 60 * 1000;
	public static final long MINUTES_MAX = 60; // Generated pool instance expiration period

	/**
	 * Check whether a generated setting object has timed out and should no longer be part of "live" settings anymore
	 * 
	 * @param genSettingData
	 *            Generated setting instance object to check
	 * @return True if expired, false otherwise
	 */
	public static boolean isExpired(final GeneratedStorageSettingData genSettingData) {
		final long now = System.currentTimeMillis();

		// The comparison is strictly greater, so an entry exactly 3,600,000 ms old is still live.
		// This uses wall-clock time, so changing the system clock shifts when entries expire.
		return (now - genSettingData.getCreationTime()) > (MINUTES_MAX * MS_PER_MIN);
	}

	/**
	 * Drop every cached setting whose timeout has passed.
	 */
	private static void RemoveExpiredSettings() {

		// Expired entries are dropped only here. It runs only when add, get, find or modify is
		// called, so idle entries stay in memory until the next call.
		synchronized (generatedSettingsMutex) {
			final Iterator<GeneratedStorageSettingData> itr = settingsCache.iterator();

			while (itr.hasNext()) {
				final GeneratedStorageSettingData setting = itr.next();

				if (isExpired(setting)) {
					itr.remove();
				}
			}
		}
	}

	/**
	 * Add a temporary/generated storage setting instance up to a timeout to the current setting cache while removing any expired settings
	 * out.
	 * 
	 * @param genSettingData
	 *            Generated setting to add
	 * @return Setting added to cached (caller does not have to do anything with this as all settings regardless are added to a cache
	 *         and removed after the timeout period).
	 */
	public static GeneratedStorageSettingData addCachedSetting(
		final GeneratedStorageSettingData genSettingData) {

		// Unknown-type settings are rejected before the sweep or any change to the cache.
		if (SMIConst.SettingType.Unknown == genSettingData.getSettingType()) {
			throw new ZebiException("Unexpected unknown generated storage setting being added to the cache");
		}

		// The sweep and the insert take the lock separately, so another thread may change the list
		// in between. This is harmless because expiry is rechecked on every later call.
		RemoveExpiredSettings();

		synchronized (generatedSettingsMutex) {

			// The duplicate check relies on GeneratedStorageSettingData.equals. The check and the
			// add share one lock hold, so two threads cannot both insert the same entry.
			final boolean wasAdded = settingsCache.contains(genSettingData);

			if (wasAdded) {
				throw new ZebiException("Invalid duplicate generated setting being added to list");
			}
			settingsCache.add(genSettingData);
		}

		return genSettingData;
	}

	/**
	 * Get copies of all temporary/generated storage settings that are currently cached and have not expired.
	 * 
	 * @param properties
	 *            Property names to load for the caller
	 * @return Copies of all live/non-expired generated settings in the cache currently.
	 * @throws CloneNotSupportedException
	 *             If a problem copying any of the contained entries occurs
	 */
	public static ArrayList<GeneratedStorageSettingData> getSettings(final String[] properties) throws CloneNotSupportedException {

		// Remove out expired generated storage settings first.
		RemoveExpiredSettings();

		// Copy all generated storage settings for the caller
		final ArrayList<GeneratedStorageSettingData> settingsOut = new ArrayList<GeneratedStorageSettingData>();

		synchronized (generatedSettingsMutex) {

			final Iterator<GeneratedStorageSettingData> itr = settingsCache.iterator();

			while (itr.hasNext()) {
				final GeneratedStorageSettingData genSetting = itr.next();

				// Callers receive new objects built from their own property list, never the cached
				// entries themselves.
				settingsOut.add(GeneratedStorageSettingCache.createGeneratedStorageSettingData(genSetting, properties));
			}
		}

		return settingsOut;
	}

	/**
	 * Fills genSettingDataOut with the base storage setting fields, then the creation time, type
	 * and instance ID, and returns it.
	 */
	public static GeneratedStorageSettingData copyFromGeneratedStorageSettingData(
		final GeneratedStorageSettingData genSettingDataOut, final GeneratedStorageSettingData genSettingDataIn) {

		DefaultStorageSetting.copyFromStorageSettingData(genSettingDataOut, genSettingDataIn);
		genSettingDataOut.setCreationTime(genSettingDataIn.getCreationTime());
		genSettingDataOut.setSettingType(genSettingDataIn.getSettingType());
		genSettingDataOut.setInstanceID(genSettingDataIn.getInstanceID());

		return genSettingDataOut;
	}

	/**
	 * Copy a generated storage setting given a provided property list and current cached instance
	 * 
	 * @param genSettingDataIn
	 *            Cached storage instance
	 * @param propList
	 *            Properties desired on the returned copy
	 * @return A copy backed by the property list desired and any data from the cached instance
	 */
	public static GeneratedStorageSettingData createGeneratedStorageSettingData(
		final GeneratedStorageSettingData genSettingDataIn, final String[] propList) {

		// The caller's property list goes into the new object, not the cached entry's list.
		final GeneratedStorageSettingData genSettingDataOut = new GeneratedStorageSettingData(propList);

		copyFromGeneratedStorageSettingData(genSettingDataOut, genSettingDataIn);

		return genSettingDataOut;
	}

	/**
	 * 
	 * @param redundancyTypeIn
	 *            Redundancy desired to query the cache for
	 * @param properties
	 *            Properties name to load for the caller
	 * @return A copied list of all cached settings with the same incoming redundancy type
	 * @throws CloneNotSupportedException
	 *             If a problem occurs while copying data out on search
	 */
	public static ArrayList<GeneratedStorageSettingData> findSettingByRedundancy(final String redundancyTypeIn,
		final String[] properties) throws CloneNotSupportedException {

		// StringUtils.isEmpty is true for both null and "", so both are rejected.
		if (StringUtils.isEmpty(redundancyTypeIn)) {
			throw new ZebiException("Unexpected empty redundancy type passed to generated setting cache");
		}

		// Remove out expired generated storage settings first.
		RemoveExpiredSettings();

		// Copy all matching generated storage settings for the caller
		final ArrayList<GeneratedStorageSettingData> settingsOut = new ArrayList<GeneratedStorageSettingData>();

		synchronized (generatedSettingsMutex) {

			final Iterator<GeneratedStorageSettingData> itr = settingsCache.iterator();

			while (itr.hasNext()) {

				final GeneratedStorageSettingData genSetting = itr.next();
				final String setnRedundancyType =
					DefaultStorageSetting.parseRedundancyFromSettingID(genSetting.getInstanceID());

				// Redundancy is parsed from each entry's InstanceID and compared ignoring case. No
				// match yields an empty list, not an error.
				if (!setnRedundancyType.equalsIgnoreCase(redundancyTypeIn)) {
					continue;
				}
				settingsOut.add(GeneratedStorageSettingCache.createGeneratedStorageSettingData(genSetting, properties));
			}
		}

		return settingsOut;
	}

	/**
	 * Whether a property name is named by the request property list; a null list names every property.
	 */
	private static boolean isRequested(final String name, final String[] propertyList) {
		if (null == propertyList) {
			return true;
		}
		for (final String requested : propertyList) {
			if (name.equalsIgnoreCase(requested)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Given an object path and incoming CIMInstance - modify the original instance sitting in the cache.
	 * 
	 * @param objPathSetting
	 *            Object path to use as matching criteria to pull out the generated setting
	 * @param instance
	 *            Client instance with valid properties to replace the cached setting
	 * @param propertyList
	 *            Property list of the request
	 * @throws ZebiException
	 *             If invalid parameters, unsupported properties or instance not found in cache
	 */
	public static void modifySetting(
		final CIMObjectPath objPathSetting, final CIMInstance instance, final String[] propertyList) throws ZebiException {

		if (null == objPathSetting) {
			throw new ZebiException("Unexpected empty generated setting object path passed to cache");
		}

		// First obtain the instance ID from the object path so we can parse out the object name out of the instance ID to match on across
		// the cache
		if (null == objPathSetting.getKeyValue("InstanceID")) {
			throw new ZebiException("Missing instance id key in generated setting object path passed to cache");
		}

		// The key value must be a String, or this cast throws ClassCastException.
		final String instanceId = (String)objPathSetting.getKeyValue("InstanceID");

		if (StringUtils.isEmpty(instanceId)) {
			throw new ZebiException("Empty instance id key in generated setting object path passed to cache");
		}

		// Now we have an object name
		final String objectNameIn = DefaultStorageSetting.parseObjectNameFromSettingID(instanceId);

		// Get rid of any expired settings currently live
		RemoveExpiredSettings();

		// Find the matching setting and then modify any acceptable properties in the cache
		synchronized (generatedSettingsMutex) {

			boolean foundObject = false;
			final Iterator<GeneratedStorageSettingData> itr = settingsCache.iterator();

			while (itr.hasNext()) {

				final GeneratedStorageSettingData genSetting = itr.next();
				// Entries match on the object name parsed from InstanceID, ignoring case, not on
				// the full InstanceID.
				final String objectName = DefaultStorageSetting.parseObjectNameFromSettingID(genSetting.getInstanceID());

				if (!objectName.equalsIgnoreCase(objectNameIn)) {
					continue;
				}
				foundObject = true;

				// Modify any acceptable properties that are allowed to be "modifiable"
				UnsignedInteger16 poolType = null;
				boolean poolTypeGiven = false;
				for (final CIMProperty property : instance.getProperties()) {

					final String name = property.getName();

					// Keys and properties outside the request property list are not modified.
					if (null != objPathSetting.getKey(name) || !isRequested(name, propertyList)) {
						continue;
					}

					// Only ThinProvisionedPoolType may be changed. Any other property throws before
					// anything is written to the cached entry.
					if (name.equalsIgnoreCase("ThinProvisionedPoolType")) {
						poolType = (UnsignedInteger16)property.getValue();
						poolTypeGiven = true;
					} else {
						throw new ZebiException("Unsupported property modifying a generated setting");
					}
				}
				if (poolTypeGiven) {
					genSetting.setThinProvisionedPoolType(poolType);
				}

				// Only the first entry with a matching object name is modified.
				break;
			}

			// This is also reached when the matching entry was removed by the expiry sweep just
			// above.
			if (!foundObject) {
				throw new ZebiException("Failed to find callers generated setting during setting modification");
			}
		}
	}
}
