package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * One row of userpreference: a key/value setting of a user account (format tells how the value is encoded).
 */
public class UserPreference extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private long userId;
	private String key;
	private String value;
	private int format;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

}
