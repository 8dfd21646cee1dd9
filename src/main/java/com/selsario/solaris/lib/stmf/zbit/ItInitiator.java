/*
 * Mutable holder for one initiator's name, generation counter, CHAP user and CHAP secret. The
 * strings start null, the generation starts at zero, and the setters store values without any
 * checks.
 */
package com.selsario.solaris.lib.stmf.zbit;

/**
 * An iSCSI initiator of the iscsit configuration with its CHAP credentials.
 */
public class ItInitiator {
	private String name;
	/**
	 * This is a primitive long, so an unset generation reads as zero rather than null.
	 */
	private long generation;
	private String chapUser;
	private String chapSecret;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getGeneration() {
		return generation;
	}

	public void setGeneration(long generation) {
		this.generation = generation;
	}

	public String getChapUser() {
		return chapUser;
	}

	public void setChapUser(String chapUser) {
		this.chapUser = chapUser;
	}

	public String getChapSecret() {
		return chapSecret;
	}

	public void setChapSecret(String chapSecret) {
		this.chapSecret = chapSecret;
	}
}
