/*
 * Holds one parsed change record. Equality and hashing use all four fields, but the object key
 * uses only type and full path. Two records for the same object with different statuses therefore
 * share a key yet are unequal.
 */
package com.selsario.skywalk.service.snapshots.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * One file or folder that changed between two snapshots: its path, name, change status and type.
 */
public class SnapshotFileChangeResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fullpath;
	private String name;
	private String status;
	private String type;

	public String getFullpath() {
		return fullpath;
	}
	public void setFullpath(String fullpath) {
		this.fullpath = fullpath;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The key that identifies the filesystem object: its type and full path.
	 */
	public String makeFilesystemObjectKey() {
		// A null field prints as "null". For example, type "T" and path "/a/b" give "T:/a/b".
		return type + ":" + fullpath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof also accepts subclasses and rejects null, so equals(null) returns false.
		if (!(o instanceof SnapshotFileChangeResponse)) {
			return false;
		}
		SnapshotFileChangeResponse other = (SnapshotFileChangeResponse) o;
		return Objects.equals(fullpath, other.fullpath) && Objects.equals(name, other.name)
				&& Objects.equals(status, other.status) && Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		// Built from the same four fields as equals, so equal objects always get equal hashes.
		// Null fields are allowed.
		return Objects.hash(fullpath, name, status, type);
	}

	@Override
	public String toString() {
		return "SnapshotFileChangeResponse [fullpath=" + fullpath + ", name=" + name + ", status="
				+ status + ", type=" + type + "]";
	}
}
