package com.selsario.skywalk.project.dto;

import java.io.Serializable;

/**
 * A purpose name from the project template properties and the kind of dataset it applies to.
 */
public class Purpose implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum PurposeType {
		PROJECT,
		SHARE,
		VOLUME
	}

	private PurposeType purposeType;
	private String purposeName;

	public PurposeType getPurposeType() {
		return purposeType;
	}

	public void setPurposeType(PurposeType purposeType) {
		this.purposeType = purposeType;
	}

	public String getPurposeName() {
		return purposeName;
	}

	public void setPurposeName(String purposeName) {
		this.purposeName = purposeName;
	}
}
