/*
 * Fixed storage setting data extended with a setting type, which starts as Unknown, and a creation
 * time stamped in milliseconds at construction. Equality and hashing go by InstanceID, ignoring
 * case.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.SMIConst;

import org.apache.commons.lang.StringUtils;

/**
 * Data object for a generated storage setting.
 */
public class GeneratedStorageSettingData extends FixedStorageSettingData implements Cloneable {

	private SMIConst.SettingType mSettingType = SMIConst.SettingType.Unknown;
	private long mCreationTime = 0;

	public GeneratedStorageSettingData(String[] pPropertyList) {
		super(pPropertyList);
		setCreationTime(System.currentTimeMillis());
	}

	public SMIConst.SettingType getSettingType() {
		return mSettingType;
	}

	public long getCreationTime() {
		return mCreationTime;
	}

	public void setSettingType(SMIConst.SettingType settingTypeIn) {
		mSettingType = settingTypeIn;
	}

	public void setCreationTime(long creationTimeIn) {
		mCreationTime = creationTimeIn;
	}

	@Override
	public boolean equals(Object o) {

		// Equal only when both InstanceIDs are non-empty and match ignoring case, so "ab" equals
		// "AB". An object with a null or empty InstanceID equals nothing, itself included.
		if ((null != o) && o instanceof GeneratedStorageSettingData) {
			GeneratedStorageSettingData genSettingRhs = (GeneratedStorageSettingData) o;

			if (null != genSettingRhs) {
				String instanceIdLhs = getInstanceID();
				String instanceIdRhs = genSettingRhs.getInstanceID();

				if (!StringUtils.isEmpty(instanceIdLhs) && !StringUtils.isEmpty(instanceIdRhs)) {
					return instanceIdLhs.equalsIgnoreCase(instanceIdRhs);
				}
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		String instanceIdLhs = getInstanceID();

		if (null == instanceIdLhs) {
			return 0;
		}

		// Lowercasing keeps the hash consistent with the case-insensitive equals: "AB" and "ab"
		// hash alike.
		return instanceIdLhs.toLowerCase().hashCode();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
