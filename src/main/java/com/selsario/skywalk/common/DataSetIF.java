package com.selsario.skywalk.common;

/**
 * Enum that contains all the known dataSets.
 */
public enum DataSetIF {
	/**
	 * Each constant carries a fixed display name, which getName returns.
	 */
	SHARE("Share"),
	PROJECT("Project"),
	VOLUME("Volume"),
	FOLDER("Folder"),
	SNAPSHOT("Snapshot");

	private String name;
	
	private DataSetIF(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the dataSet.
	 */
	public String getName() {
		return name;
	}
}
