/*
 * Names an STMF host or target group and fetches its members from LibStmf on each request, without
 * caching them.
 */
package com.selsario.solaris.lib.stmf;

import java.util.List;

public class StmfGroup {
	private final String name;
	private final GroupType type;

	public StmfGroup(String name, GroupType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public GroupType getType() {
		return type;
	}
	
	/**
	 * Chooses the lookup by type; a null type matches neither branch and throws StmfException.
	 */
	public List<String> getMembers() {
		List<String> members = null;
		if (type == GroupType.HOST) {
			members = LibStmf.listHostGroupMember(name); 
		} else if (type == GroupType.TARGET) {
			members = LibStmf.listTargetGroupMember(name);
		} else {
			throw new StmfException("Invalid stmf group type");
		}
		return members;
	}
}
