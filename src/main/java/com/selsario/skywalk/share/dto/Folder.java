package com.selsario.skywalk.share.dto;

/**
 * Represents filesystem entity.
 * 
 * Filesystem entity maps to zfs-dataset.
 */
public class Folder extends Share {
	private static final long serialVersionUID = 1L;

	public Folder() {
		// The one-argument Share constructor adds no child Folder. Share() creates a Folder, so
		// calling it here would recurse without end.
		super("Folder");
		this.setType("Folder");
	}
}
