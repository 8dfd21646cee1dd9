/*
 * Wraps one STMF target by identifier and loads its alias, provider, protocol and status from
 * libstmf on first use. These values are cached after a successful read. getStatus is the
 * exception and re-reads on every call. Sessions are listed fresh through LibStmf each time they
 * are requested.
 */
package com.selsario.solaris.lib.stmf;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.stmf.jna.libstmf;
import com.selsario.solaris.lib.stmf.jna.stmfDevid;
import com.selsario.solaris.lib.stmf.jna.stmfTargetProperties;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StmfTarget {
	private final Logger logger = LoggerFactory.getLogger(StmfTarget.class);
	
	private final String ident;
	private String alias;
	private String provider;
	private StmfProtocol protocol;
	private StmfStatus status;
	/**
	 * Set only on a successful read, so a failed read is retried by the next getter.
	 */
	private boolean fillProps;

	public StmfTarget(String ident) {
		this.ident = ident;
		fillProps = false;
	}

	public String getIdent() {
		return ident;
	}

	public String getAlias() {
		if (!fillProps)
			readProps();
		return alias;
	}

	public String getProvider() {
		if (!fillProps)
			readProps();
		return provider;
	}

	public StmfProtocol getProtocol() {
		if (!fillProps)
			readProps();
		return protocol;
	}
	
	public StmfStatus getStatus() {
		// If the read fails, the previous status is returned, which is null if no read has ever
		// succeeded.
		readProps();
		return status;
	}

	private void readProps() {
		logger.debug("Loading LU properties for {}", ident);
		stmfDevid dev = LibStmf.getStmfDevid(ident);

		stmfTargetProperties targetProps = new stmfTargetProperties();
		int err = libstmf.LIBSTMF.stmfGetTargetProperties(dev, targetProps);
		if (err != 0) {
			logger.error("Unable to get target {} properties. Error: {}", ident, err);
			return;
		}
		alias = StringUtil.nullTermStr(targetProps.alias);
		provider = StringUtil.nullTermStr(targetProps.providerName);
		status = StmfStatus.fromCode(targetProps.status);
		// Null when the code is unknown to StmfProtocol.
		protocol = StmfProtocol.fromCode(targetProps.protocol);
		fillProps = true;
	}
	
	public List<StmfSession> getSessionList() {
		return LibStmf.listSession(ident);
	}
}
