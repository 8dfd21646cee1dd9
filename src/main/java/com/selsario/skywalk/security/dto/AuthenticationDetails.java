/*
 * Serializable carrier of per-login facts: client address, ticket, account type, last login time,
 * role names, granted IntelliPermission, originating node id and LDAP domain name. String fields
 * start empty and the account type starts as USER_DB.
 */
package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.security.service.IntelliPermission;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class AuthenticationDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private String remoteAddress = "";
    private String ticket = "";
    private UserAccount.Type userAccountType = UserAccount.Type.USER_DB;
    private Timestamp lastLogin;
    /**
     * Null until set; getRoleString hands back the same list object that was stored, not a copy.
     */
    private List<String> roleString;
    private IntelliPermission intelliPermissionGranted;
    // This is the node from where the current active session is initiated.
    private String originNodeId;
    private String ldapDomain = "";

    public AuthenticationDetails() {
    }

    /**
     * Copies address, ticket, account type, last login and role list; the list reference is shared
     * with src, while LDAP domain, origin node and granted permission keep their defaults.
     */
    public AuthenticationDetails(AuthenticationDetails src) {
        this.remoteAddress = src.remoteAddress;
        this.ticket = src.ticket;
        this.userAccountType = src.userAccountType;
        this.lastLogin = src.lastLogin;
        this.roleString = src.roleString;
    }

    /**
     * A null request or a null remote address leaves remoteAddress as the empty string rather than
     * null.
     */
    public AuthenticationDetails(HttpServletRequest webRequest) {
        if (webRequest != null) {

            final String addr = webRequest.getRemoteAddr();

            if (addr != null) {
                remoteAddress = addr;
            }
        }
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setLdapDomain(String ldapDomain) {
        this.ldapDomain = ldapDomain;
    }

    public String getLdapDomain() {
        return ldapDomain;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getTicket() {
        return ticket;
    }

    public UserAccount.Type getUserAccountType() {
        return userAccountType;
    }

    public void setUserAccountType(UserAccount.Type userAccountType) {
        this.userAccountType = userAccountType;
    }

    public Timestamp getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Timestamp lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setRoleString(List<String> roleString) {
        this.roleString = roleString;
    }

    public List<String> getRoleString() {
        return roleString;
    }

    public IntelliPermission getIntelliPermissionGranted() {
        return intelliPermissionGranted;
    }

    public void setIntelliPermissionGranted(IntelliPermission intelliPermissionGranted) {
        this.intelliPermissionGranted = intelliPermissionGranted;
    }

    public String getOriginNodeId() {
        return originNodeId;
    }

    public void setOriginNodeId(String originNodeId) {
        this.originNodeId = originNodeId;
    }


}
