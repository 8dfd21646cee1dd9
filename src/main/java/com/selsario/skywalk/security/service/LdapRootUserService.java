/*
 * Remote service for LDAP root user records: it creates, lists and deletes them, and turns
 * two-factor authentication on or off. Every change goes through the DAO and is followed by
 * userAccountService.syncToCCR(). Admin-only operations read the logged-in user's details from the
 * dashboard service. They need entry 0 to contain "root" and entry 2 to contain "admin", and
 * otherwise throw BadCredentialsException. The self-service 2FA methods act on the logged-in user
 * name from the authentication service.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.service.BaseRepositoryService;
import com.selsario.skywalk.security.dao.LdapRootUsersDao;
import com.selsario.skywalk.security.dto.LdapRootUsers;
import com.selsario.skywalk.security.dto.UserAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingExclude;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;

@Service("ldapRootUserService")
@RemotingDestination
public class LdapRootUserService extends BaseRepositoryService<LdapRootUsers, ServiceEvent> {
    @Autowired
    private UserAccountService   userAccountService;
    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private DashboardService      dashboardService;

    @Autowired
    public LdapRootUserService(LdapRootUsersDao dao) {
        super(dao, ServiceEvent.class);
    }

    /**
     * Inserts through the base service and then syncs; the returned map is not filled here.
     */
    public HashMap<String, String> create(LdapRootUsers account) {
        HashMap<String, String> secretData = new HashMap<String, String>();
        super.insert(account);
        userAccountService.syncToCCR();
        return secretData;
    }

    /**
     * Excluded from remoting, so remote clients cannot call this name lookup; it returns whatever
     * the DAO finds.
     */
    @RemotingExclude
    public LdapRootUsers _findByName(String name) {
        return ((LdapRootUsersDao) baseDao).findByName(name);
    }

    /**
     * Assumes getUserDetails returns at least three entries; the action text only feeds the
     * exception message, for example "delete ldap root user bob".
     */
    private void requireRootAdmin(String action) {
        String[] loggedInUserDetails = dashboardService.getUserDetails();
        if (!(loggedInUserDetails[0].contains("root") && loggedInUserDetails[2].contains("admin"))) {
            throw new BadCredentialsException("Invalid Request, logged in user "
                    + authenticationService.getLoggedInUserName()
                    + " doesn't have required privilege to " + action);
        }
    }

    @RemotingInclude
    public List<LdapRootUsers> loadAllLdapRootUsers() {
        return ((LdapRootUsersDao) baseDao).loadAllLdapRootUsers();
    }

    @RemotingInclude
    public void deleteLdapUserByName(String ldapUser) {
        // The check runs before the delete, so an unprivileged call changes nothing and skips the
        // sync.
        requireRootAdmin("delete ldap root user " + ldapUser);
        ((LdapRootUsersDao) baseDao).deleteByName(ldapUser);
        userAccountService.syncToCCR();
    }

    @RemotingInclude
    public void disable2FA(String username, String verificationCode) {
        String loggedInUser = authenticationService.getLoggedInUserName();
        String[] loggedInUserDetails = dashboardService.getUserDetails();
        if (loggedInUserDetails[0].contains("root") && loggedInUserDetails[2].contains("admin")) {
            LdapRootUsers ldapUser = this._findByName(username);
            if (!ldapUser.getIsUsing2FA()) {
                throw new BadCredentialsException("Invalid Request, 2FA is already disabled for ldap user " + username);
            }
            UserAccount user = userAccountService._findByName(loggedInUser);
            if (user.getIsUsing2FA()) {
                // This runs before the DAO update, so the flag is cleared only after validation
                // returns.
                authenticationService.validate2FAVerificationCode(loggedInUser, verificationCode, false);
            }
            ((LdapRootUsersDao) baseDao).disable2FA(username);
            userAccountService.syncToCCR();
        } else {
            throw new BadCredentialsException("Invalid Request, logged in ldap user "
                    + loggedInUser
                    + " doesn't have required privilege to disable 2FA for user "
                    + username);
        }
    }

    @RemotingInclude
    public void disable2FA(String verificationCode) {
        String loggedInUser = authenticationService.getLoggedInUserName();
        if (Objects.isNull(verificationCode)) {
            throw new BadCredentialsException("Invalid Request, 2FA is already disabled for user " + loggedInUser);
        } else {
            authenticationService.validate2FAVerificationCode(loggedInUser, verificationCode, false);
            ((LdapRootUsersDao) baseDao).disable2FA(loggedInUser);
            userAccountService.syncToCCR();
        }
    }

    @RemotingInclude
    public HashMap<String, String> enable2FA() {
        HashMap<String, String> secretData = new HashMap<String, String>();
        String username = authenticationService.getLoggedInUserName();
        LdapRootUsers ldapUser = _findByName(username);
        // Enabling twice is refused, so past this point the record has 2FA off and a new secret is
        // generated.
        if (ldapUser.getIsUsing2FA()) {
            throw new BadCredentialsException("Invalid Request, 2FA is already enabled for user " + username);
        }

        if (!ldapUser.getIsUsing2FA()) {
            String secret = userAccountService.generateSecret();
            ((LdapRootUsersDao) baseDao).enable2FA(username, true, secret);
            // The DAO stores the secret with the flag set to true, and the caller receives it
            // under the key "secret".
            secretData.put("secret", secret);
        }
        userAccountService.syncToCCR();
        return secretData;
    }

    @RemotingInclude
    public HashMap<String, String> enable2FA(String username) {
        requireRootAdmin("enable 2FA for user " + username);
        logger.info("Enforcing 2FA for user {}", username);
        HashMap<String, String> secretData = new HashMap<String, String>();
        LdapRootUsers ldapUser = _findByName(username);
        if (ldapUser.getIsUsing2FA()) {
            throw new BadCredentialsException("Invalid Request, 2FA is already enabled for user " + username);
        }

        if (!ldapUser.getIsUsing2FA()) {
            String secret = userAccountService.generateSecret();
            ((LdapRootUsersDao) baseDao).enable2FA(username, true, secret);
            // The new secret is returned to the calling admin, not to the named user.
            secretData.put("secret", secret);
        }
        userAccountService.syncToCCR();
        return secretData;
    }
}
