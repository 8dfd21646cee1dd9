/*
 * Plain mutable holder for four string settings. Each field starts null, and each setter stores
 * its argument unchanged with no validation, so callers must check for null before using a value.
 */
package com.selsario.solaris.lib.stmf.zbit;

/**
 * Global iscsit defaults: RADIUS server and secret, authentication method and alias.
 */
public class ItDefaults {
	private String radiusServer;
	/**
	 * Held as plain text and returned by its getter exactly as it was stored.
	 */
	private String radiusSecret;
	private String auth;
	private String alias;

	public String getRadiusServer() {
		return radiusServer;
	}

	public void setRadiusServer(String radiusServer) {
		this.radiusServer = radiusServer;
	}

	public String getRadiusSecret() {
		return radiusSecret;
	}

	public void setRadiusSecret(String radiusSecret) {
		this.radiusSecret = radiusSecret;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
