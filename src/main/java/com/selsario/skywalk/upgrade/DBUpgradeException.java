/*
 * Unchecked exception the upgrade steps throw to abort, with an optional cause.
 */
package com.selsario.skywalk.upgrade;

public class DBUpgradeException extends RuntimeException {
	private static final long serialVersionUID = -4911990579307497034L;

	public DBUpgradeException( String msg ) {
		super( msg);
	}

	public DBUpgradeException( String msg, Throwable t ) {
		super( msg, t );
	}
}
