/*
 * Share subtype placed under a parent hierarchy. Unless a dataset name is set explicitly, the name
 * is built from pool, container, project, parent hierarchy and its own name.
 */
package com.selsario.skywalk.share.dto;

public class SubShare extends Share {
	private static final long serialVersionUID = 1L;
	private String parentHierarchy;

	public SubShare() {
		super("SubShare");
		this.setType("SubShare");
		Folder folder = new Folder();
		folder.setName("");
		children.add(folder);
	}
	
	/**
	 * Unlike the no-arg constructor, this one adds no unnamed Folder child.
	 */
	public SubShare(String type) {
		super();
		this.setType(type);
	}

	/**
	 * @return the parentHierarchy
	 */
	public String getParentHierarchy() {
		return parentHierarchy;
	}

	/**
	 * @param parentHierarchy
	 *            the parentHierarchy to set
	 */
	public void setParentHierarchy(String parentHierarchy) {
		this.parentHierarchy = parentHierarchy;
	}

	@Override
	public String getZfsDataSetName() {
		// A blank or whitespace-only explicit name falls back to the built path: pool p, container
		// c, project pr, hierarchy a/b and name s give p/c/pr/a/b/s.
		return (zfsDataSetName == null || "".equals(zfsDataSetName.trim()) ? getPoolName() + '/' + getContainerName()
				+ '/' + getProjectName() + '/' + getParentHierarchy() + "/" + getName() : zfsDataSetName);
	}
}
