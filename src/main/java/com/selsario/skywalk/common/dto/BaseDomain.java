package com.selsario.skywalk.common.dto;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base of the domain objects: the row id given by the DAOs, the HA controller ("A" or "B") that
 * owns the object, and the secure id the voters and the auto-forwarding check. Objects that
 * are checked override getSecureId; the base has none.
 */
public class BaseDomain implements Serializable, AuthorizationAware {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String controllerId;

	public BaseDomain() {}

	public BaseDomain(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Not yet stored: no id, or the 0 some objects are built with.
	 */
	@JsonIgnore
	public boolean isNew() {
		return id == null || id.longValue() == 0;
	}

	public String getControllerId() {
		return controllerId;
	}

	public void setControllerId(String controllerId) {
		this.controllerId = controllerId;
	}

	@JsonIgnore
	@Override
	public String getSecureId() {
		return null;
	}
}
