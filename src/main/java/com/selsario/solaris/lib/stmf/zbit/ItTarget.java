/*
 * Mutable holder for one target's settings. The strings start null and the generation starts at
 * zero. The list of portal group tags starts as an empty list, so a new instance can take tags at
 * once without a setter call.
 */
package com.selsario.solaris.lib.stmf.zbit;

import java.util.ArrayList;
import java.util.List;

/**
 * An iSCSI target of the iscsit configuration: its properties and its portal group tags.
 */
public class ItTarget {
	private String name;
	private long generation;
	private String alias;
	private String auth;
	private String targetChapUser;
	private String targetChapSecret;
	/**
	 * Boxed Byte, so null can stand for an unset value, distinct from every byte value.
	 */
	private Byte autobind;
	/**
	 * These flags are boxed and stay null until set. Unboxing the result of isInternalTarget or
	 * isRemoteTarget into a boolean throws NullPointerException while the flag is unset.
	 */
	private Boolean internalTarget;
	private Boolean remoteTarget;
	private List<ItTargetPortalGroupTag> tpgtList = new ArrayList<ItTargetPortalGroupTag>();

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

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getTargetChapUser() {
		return targetChapUser;
	}

	public void setTargetChapUser(String targetChapUser) {
		this.targetChapUser = targetChapUser;
	}

	public String getTargetChapSecret() {
		return targetChapSecret;
	}

	public void setTargetChapSecret(String targetChapSecret) {
		this.targetChapSecret = targetChapSecret;
	}

	public Byte getAutobind() {
		return autobind;
	}

	public void setAutobind(Byte autobind) {
		this.autobind = autobind;
	}

	public Boolean isInternalTarget() {
		return internalTarget;
	}

	public void setInternalTarget(Boolean internalTarget) {
		this.internalTarget = internalTarget;
	}

	public Boolean isRemoteTarget() {
		return remoteTarget;
	}

	public void setRemoteTarget(Boolean remoteTarget) {
		this.remoteTarget = remoteTarget;
	}

	/**
	 * Returns the stored list itself, so elements added or removed through it change this target.
	 */
	public List<ItTargetPortalGroupTag> getTpgtList() {
		return tpgtList;
	}

	/**
	 * Replaces the list reference. Passing null makes getTpgtList return null rather than an empty
	 * list.
	 */
	public void setTpgtList(List<ItTargetPortalGroupTag> tpgtList) {
		this.tpgtList = tpgtList;
	}
}
