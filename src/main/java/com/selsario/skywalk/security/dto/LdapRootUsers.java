/*
 * Holds one LDAP root user's username, 2FA flag and secret, with the id set through the inherited
 * setId.
 */
package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * Object that carries information specific to the root users from LDAP
 */
public class LdapRootUsers extends BaseDomain {
	private String username;
	private String secret;
    /**
     * The boxed flag starts as false and is set only from a primitive, so getIsUsing2FA never
     * unboxes null.
     */
    private Boolean isUsing2FA = false;
	
	public void setUsername(String name) {
		this.username = name;
	}

	public String getUsername() {
		return this.username;
	}

	public boolean getIsUsing2FA() {
        return isUsing2FA;
    }

    public void setUsing2FA(boolean isUsing2FA) {
        this.isUsing2FA = isUsing2FA;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

}
