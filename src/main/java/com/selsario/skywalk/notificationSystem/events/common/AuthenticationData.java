/*
 * Captures who triggered an event: the user name passed in, plus the remote address, ticket and
 * account type read from AuthenticationDetails at construction, and a flag for a vCenter login.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.dto.UserAccount;

public class AuthenticationData extends BaseDomain implements IAuthenticationData{

	   private String loggedInUserName;

	    private String remoteAddress;

	    private String ticket;

	    /**
	     * Defaults to USER_DB; the constructor copies it from the details, and setUserAccountType changes it.
	     */
	    private UserAccount.Type userAccountType = UserAccount.Type.USER_DB;
	    
	    private boolean vCenterLogin;
	    
	    /**
	     * loggedInUserDetail must be non-null. Its account type replaces the USER_DB default, even
	     * when that account type is null.
	     */
	    public AuthenticationData(String loggedInUserName, AuthenticationDetails loggedInUserDetail,boolean vCenterUserLogin){
		    this.loggedInUserName=loggedInUserName;
		    this.remoteAddress=loggedInUserDetail.getRemoteAddress();
		    this.ticket=loggedInUserDetail.getTicket();
		    this.userAccountType=loggedInUserDetail.getUserAccountType();
		    this.vCenterLogin=vCenterUserLogin;
	    }
		
		public String getUserName() {
			return loggedInUserName;
		}
		
		/**
		 * Returns the remote address captured from the authentication details, as the machine
		 * identifier.
		 */
		public String getUserMachineId() {
		   return remoteAddress;
		}	
		
		/**
		 * Returns the ticket copied at construction; later changes to the source details are not
		 * seen here.
		 */
		public String getTicket() {		
		    return ticket;
		}
		
		public boolean isvCenterLogin() {
			return vCenterLogin;
		}

		public void setvCenterLogin(boolean vCenterLogin) {
			this.vCenterLogin = vCenterLogin;
		}		

		public UserAccount.Type getUserAccountType() {
			return userAccountType;
		}

		public void setUserAccountType(UserAccount.Type userAccountType) {
			this.userAccountType = userAccountType;
		}

}
