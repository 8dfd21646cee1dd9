package com.selsario.skywalk.security.dto;

import java.io.Serializable;
import java.util.List;

/**
 * What a login returns to the client: the user name, the authority patterns granted, and whether
 * a second factor is still to be given.
 */
public class AuthorizationData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private List<String> authorities;
	private boolean using2FA;

	public AuthorizationData() {}

	public AuthorizationData(String username, List<String> authorities) {
		this(username, authorities, false);
	}

	public AuthorizationData(String username, List<String> authorities, boolean using2FA) {
		this.username = username;
		this.authorities = authorities;
		this.using2FA = using2FA;
	}

	public String getUsername() {
		return username;
	}

	public List<String> getAuthorities() {
		return authorities;
	}

	public boolean getIsUsing2FA() {
		return using2FA;
	}
}
