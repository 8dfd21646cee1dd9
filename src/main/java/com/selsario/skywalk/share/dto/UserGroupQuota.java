/*
 * Holds one quota entry: the name it applies to, the quota amount with its unit string, the amount
 * used, and whether it is a user or group quota. Type links each kind to the ZFS property that
 * sets it, userquota or groupquota, returned by getZFSProperty.
 */
package com.selsario.skywalk.share.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class UserGroupQuota extends BaseDomain {
	private static final long serialVersionUID = 1L;
	private String name;
	private double quota;
	private String quotaMetric;
	private Type quotaType;
	private double usedSize;

	public enum Type {
		/**
		 * The constant names are lowercase, so toString and valueOf use user and group as written.
		 */
		user("userquota"), group("groupquota");

		private final String zfsProp;

		private Type(String name) {
			zfsProp = name;
		}

		public String getZFSProperty() {
			return zfsProp;
		}
	}

	public UserGroupQuota() {
	}

	public UserGroupQuota(String name, Type quotaType, double quota, String quotaMetric, double usedSize) {
		this.name = name;
		this.quotaType = quotaType;
		this.quota = quota;
		this.quotaMetric = quotaMetric;
		this.usedSize = usedSize;
	}


	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getQuota() {
		return quota;
	}
	public void setQuota(double quota) {
		this.quota = quota;
	}
	public String getQuotaMetric() {
		return quotaMetric;
	}
	public void setQuotaMetric(String quotaMetric) {
		this.quotaMetric = quotaMetric;
	}
	public Type getQuotaType() {
		return quotaType;
	}
	public void setQuotaType(Type quotaType) {
		this.quotaType = quotaType;
	}
	public double getUsedSize() {
		return usedSize;
	}
	public void setUsedSize(double usedSize) {
		this.usedSize = usedSize;
	}

	@Override
	public String toString() {
		// usedSize is left out of this text, and the quota appears under the key size.
		return "{name:" + name + ", size:" + quota + ", metric:" + quotaMetric + ",type:" + quotaType + "}";
	}
}
