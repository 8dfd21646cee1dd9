/*
 * Holds one ZFS property as a mutable, serializable record of name, value, source and a
 * user-property flag. The shorter constructors all chain down to the four-argument one, and
 * inNativeForm turns a non-user property into its native identifier.
 */
package org.jvnet.solaris.libzfs;

import java.io.Serializable;

import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;

/**
 * 
 * A generic ZFS property.
 * 
 */

public class ZFSProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String value;
	private zprop_source_t source;
	private boolean isUserProperty;

	public ZFSProperty(final String name, final String value,
			final zprop_source_t source, final boolean isUserProperty) {
		this.name = name;
		this.value = value;
		this.source = source;
		this.isUserProperty = isUserProperty;
	}

	public ZFSProperty(final String name, final String value,
			final zprop_source_t source) {
		this(name, value, source, false);
	}

	public ZFSProperty(final String name, final String value) {
		this(name, value, zprop_source_t.ZPROP_SRC_NONE);
	}

	/**
	 * Chains to an empty value with source ZPROP_SRC_NONE and the user flag cleared, so new
	 * ZFSProperty("quota") has value "" rather than null.
	 */
	public ZFSProperty(final String name) {
		this(name, "");
	}

	/**
	 * Leaves name, value and source null and the user flag false until the setters fill them in.
	 */
	public ZFSProperty() {
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public zprop_source_t getSource() {
		return source;
	}

	public boolean isUserProperty() {
		return isUserProperty;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setSource(zprop_source_t source) {
		this.source = source;
	}

	public void setUserProperty(boolean setUser) {
		isUserProperty = setUser;
	}

	/**
	 * Passes name unchanged to zfs_prop_t.valueOf, so the lookup depends on how that type matches
	 * names; user properties return null without any lookup.
	 */
	public zfs_prop_t inNativeForm() {
		if (isUserProperty)
			// User properties have no native counterpart.
			return null;
		else
			return zfs_prop_t.valueOf(name);
	}
}
