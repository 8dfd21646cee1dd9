/*
 * Holds one native session entry as read once in the constructor: the initiator identity, alias
 * and creation time.
 */
package com.selsario.solaris.lib.stmf;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.stmf.jna.stmfSession;

public class StmfSession {
	private final String initiator;
	private final String alias;
	private final long createTime;
	
	public StmfSession(stmfSession session) {
		this.initiator = StringUtil
				.nullTermStr(session.initiator.ident);
		this.alias = StringUtil
				.nullTermStr(session.alias);
		// creationTime is kept as the raw long from the native entry, with no unit conversion.
		this.createTime = session.creationTime;
	}

	public String getInitiator() {
		return initiator;
	}

	public String getAlias() {
		return alias;
	}

	public long getCreateTime() {
		return createTime;
	}
}
