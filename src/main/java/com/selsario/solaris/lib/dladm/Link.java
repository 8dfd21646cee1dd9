/*
 * Mutable holder for one data link's id, name, class and media labels and flags, as filled by
 * getLinkMap. Fields stay 0 or null until set.
 */
package com.selsario.solaris.lib.dladm;

public class Link {
	private int linkId;
	private String linkName;
	private String linkClass;
	private String linkMedia;
	private int linkFlags;
	
	public void setLinkId(int id) {
		this.linkId = id;
	}
	
	public int getLinkId() {
		return this.linkId;
	}
	
	public void setLinkName(String name) {
		this.linkName = name;
	}
	
	public String getLinkName() {
		return this.linkName;
	}
	
	public void setLinkClass(String lclass) {
		this.linkClass = lclass;
	}
	
	public String getLinkClass() {
		return this.linkClass;
	}

	public void setLinkMedia(String lmedia) {
		this.linkMedia = lmedia;
	}
	
	public String getLinkMedia() {
		return this.linkMedia;
	}
	
	/**
	 * Stores the persistence flags read for the link.
	 */
	public void setLinkFlags(int i) {
		this.linkFlags = i;
	}
	
	public int getLinkFlags() {
		return this.linkFlags;
	}
}
