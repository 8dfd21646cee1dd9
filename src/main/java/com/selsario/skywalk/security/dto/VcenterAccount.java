package com.selsario.skywalk.security.dto;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The authentication of a vCenter single sign-on: the local vcenter_user account acting for a
 * vCenter session (the session id is the credential; none when the peer forwards the login).
 */
public class VcenterAccount extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	private final UserDetails user;
	private final String sessionId;

	public VcenterAccount(UserDetails user, String sessionId) {
		super(user.getAuthorities());
		this.user = user;
		this.sessionId = sessionId;
	}

	@Override
	public Object getCredentials() {
		return sessionId;
	}

	@Override
	public Object getPrincipal() {
		return user;
	}
}
