/*
 * Holds the details of one user-account event and turns them into label/value rows through
 * getEventIdentificationData. Three constructors set more or fewer of the account type, username,
 * description, roles, login and logout times and login channel. The last request time and the
 * user's machine are set only through setters. The row list always starts with account type,
 * username and description, and each later row is added only when its field has a value, so a
 * sparsely built object gives a shorter list.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.security.dto.Role;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserAccountEventData implements IEventSpecificDataIF{

	private String accountType;
	private String username;
	private String description;
	private String userMachine;
	private List<Role> roles;
	private Date loginTime;
	private Date logoutTime;
	private String loginVia;
	private Date lastRequest;
	/**
	 * Labels for the login channel; loginVia is a free string, so nothing in this class limits it
	 * to these values.
	 */
	public static final String LOGIN_VIA_REST_API = "WEB API";
	public static final String LOGIN_VIA_WEB_UI = "WEB UI";
	public static final String LOGIN_VIA_SSH = "SSH";
	public static final String LOGIN_VIA_PEER_HOST = "PEER HOST";
	public static final String REST_API_REMOTE_USER = "WEB_API_REMOTE_USER";
	

	/**
	 * Leaves the login and logout times and the login channel null, so their rows are left out of
	 * the identification data.
	 */
	public UserAccountEventData(String accountType,
			String username, String description, List<Role> roles) {
		super();
		this.accountType = accountType;
		this.username = username;
		this.description = description;
		this.roles = roles;
	}
	
	public UserAccountEventData(String accountType,
			String username, String description, List<Role> roles, Date loginTime, Date logoutTime) {
		super();
		this.accountType = accountType;
		this.username = username;
		this.description = description;
		this.roles = roles;
		this.loginTime = loginTime;
		this.logoutTime = logoutTime;
	}
	
	public UserAccountEventData(String accountType,
			String username, String description, List<Role> roles, Date loginTime, Date logoutTime,String loginVia) {
		super();
		this.accountType = accountType;
		this.username = username;
		this.description = description;
		this.roles = roles;
		this.loginTime = loginTime;
		this.logoutTime = logoutTime;
		this.loginVia = loginVia;
	}

	public String getLoginVia() {
		return loginVia;
	}

	public void setLoginVia(String loginVia) {
		this.loginVia = loginVia;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getUsername() {
		return username;
	}

	public String getDescription() {
		return description;
	}

	public List<Role> getRoles() {
		return roles;
	}
	
	public Date getLastRequest() {
		return lastRequest;
	}

	public void setLastRequest(Date lastRequest) {
		this.lastRequest = lastRequest;
	}

	public String getUserMachine() {
		return userMachine;
	}

	public void setUserMachine(String userMachine) {
		this.userMachine = userMachine;
	}

	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception 
	{
		ArrayList<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
		// Built on each call, so no SimpleDateFormat instance is shared between threads. It uses
		// the default locale and time zone and prints weekday, month, day, year, 24-hour time, the
		// literal GMT with a numeric offset such as +0530, and the full zone name in parentheses.
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z (zzzz)");
		details.add(new Triplet<String, String, Boolean>("Account Type",accountType,true));
		details.add(new Triplet<String, String, Boolean>("Username",username, true));
		details.add(new Triplet<String, String, Boolean>("Description",description,true));
		// Roles are listed only when the list is non-null and non-empty, which also keeps
		// getRolesNames from iterating a null list.
		if (roles != null && !roles.isEmpty()) {
			details.add(new Triplet<String, String, Boolean>("Roles",getRolesNames(),true));
		}
		if (loginVia != null) {
			details.add(new Triplet<String, String, Boolean>("Login Via",loginVia,true));
		}
		if (loginTime != null) {
			details.add(new Triplet<String, String, Boolean>("Login Time",format.format(loginTime),true));
		}
		if (logoutTime != null) {
			details.add(new Triplet<String, String, Boolean>("Logout Time",format.format(logoutTime),true));
		}
		// Unlike the login and logout times, the last request time is rendered with Date.toString
		// rather than the pattern above.
		if(lastRequest != null) {
			details.add(new Triplet<String, String, Boolean>("Last Request",lastRequest.toString(),true));
		}
		if(userMachine != null) {
			details.add(new Triplet<String, String, Boolean>("User Machine",userMachine,true));
		}
		return details;
	}

	/**
	 * Joins role names with a comma and a space, so roles named admin and ops give "admin, ops";
	 * roles must be non-null when this runs.
	 */
	private String getRolesNames() 
	{
		StringBuilder rolesName = new StringBuilder();
		boolean first = true;
		for (Role r : roles) {
			if (first) {
				first = false;
				rolesName = rolesName.append(r.getName());
			} else {
				rolesName = rolesName.append(", " + r.getName());
			}
		}
		return rolesName.toString();
	}
}
