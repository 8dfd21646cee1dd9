/*
 * Paging settings for system log listings, adding a list of strings and a read flag to the base
 * page configuration.
 */
package com.selsario.skywalk.syslogs;

import com.selsario.skywalk.paging.dto.PageConfig;

import java.util.List;

public class SystemLogPageConfig extends PageConfig {

	private static final long serialVersionUID = 1L;
	
	private List<String> notificationImpList;
	/**
	 * Starts true, so it reads true unless setRead(false) is called.
	 */
	private boolean read = true;
	
	public void setNotificationImpList(List<String> notificationImpList) {
		this.notificationImpList = notificationImpList;
	}
	public List<String> getNotificationImpList() {
		return notificationImpList;
	}
	
	public void setRead(boolean read) {
		this.read = read;
	}
	
	public boolean isRead() {
		return read;
	}
}
