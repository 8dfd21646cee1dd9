/*
 * The count is set separately from the list and is never derived from it, so the two can differ.
 */
package com.selsario.skywalk.service.localUserAccounts.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The users or groups a search found, and how many.
 */
public class LocalUserSearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int matchesFound;
	/**
	 * Starts empty, so a new result returns an empty list rather than null unless the setter is
	 * given null.
	 */
	private List<LocalUser> localUserList = new ArrayList<LocalUser>();

	public int getMatchesFound() {
		return matchesFound;
	}

	public void setMatchesFound(int matchesFound) {
		this.matchesFound = matchesFound;
	}

	public List<LocalUser> getLocalUserList() {
		return localUserList;
	}

	public void setLocalUserList(List<LocalUser> localUserList) {
		this.localUserList = localUserList;
	}
}
