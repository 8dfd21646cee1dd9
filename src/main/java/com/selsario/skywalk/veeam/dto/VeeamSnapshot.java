/*
 * Snapshot description returned to a Veeam caller: name, id, description, creation time, the id of
 * its volume, and an access id. All fields are set only by the constructor and read through
 * getters. The creation time is kept as a String, and nothing here parses or checks its format.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamSnapshot implements Serializable {
	private static final long serialVersionUID = -1576761979387091856L;
	
	private String name;
    private String id;
    private String description;
    private String creationTimeUtc;
    private String volumeId;
    private String accessId;

    public VeeamSnapshot(String name, String id, String description, String creationTimeUtc, String volumeId, String accessId) {
        this.name = name;
        this.id = id;
        this.description = description;
        this.creationTimeUtc = creationTimeUtc;
        this.volumeId = volumeId;
        this.accessId = accessId;
    }

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getCreationTimeUtc() {
		return creationTimeUtc;
	}

	public String getVolumeId() {
		return volumeId;
	}

	public String getAccessId() {
		return accessId;
	}
}
