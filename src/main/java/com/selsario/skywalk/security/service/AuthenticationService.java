/*
 * Runs password login, second-factor checks, vCenter single sign-on and logout for remote clients,
 * and answers questions about the caller from Spring's SecurityContextHolder. Password logins go
 * through the cached authentication manager. When a second factor is needed, the successful
 * Authentication is parked in pendingAuthentications under the user name, and
 * validate2FAVerificationCode moves it into the security context once the TOTP code passes, so
 * those two calls must come in that order. Logins, failed logins and logouts are reported through
 * the event creator. It also lends a fixed SYSTEM authentication to internal work and caches the
 * session timeout properties for five minutes.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.common.spring.SkywalkSessionRepository;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.AuthenticationData;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.UserAccountEventData;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.dto.Authority;
import com.selsario.skywalk.security.dto.AuthorizationData;
import com.selsario.skywalk.security.dto.LdapRootUsers;
import com.selsario.skywalk.security.dto.SessionTimeoutSettings;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.dto.VcenterAccount;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.jboss.aerogear.security.otp.Totp;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("authenticationService")
@RemotingDestination
public class AuthenticationService implements IAuthenticationService {

    @Autowired
    @Qualifier("cachedAuthenticationManager")
    private CachedAuthenticationManager manager;

    @Autowired
    private SkywalkSessionRepository sessionRepository;

    @Autowired
    private LocalUserDetailService localUserDetailService;

    @Autowired
    private VMWareAccessService vmwareAccessService;

    @Logging
    private Logger logger;

    /**
     * Spring injects a proxy that resolves to the request of the current thread; it is read only
     * for web logins, to fill AuthenticationDetails.
     */
    @Autowired
    private HttpServletRequest webRequest;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private SystemInfoService sysInfoService;

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private CommonInfoService commonInfoService;

    @Autowired
    private LdapRootUserService ldapRootUserService;

    /**
     * Installed by logoutPrincipal in place of the user, so later calls still find an
     * authentication with AuthenticationDetails. Its details are set in the static block below,
     * which runs after this field is assigned because static initializers run in textual order.
     */
    public static final AnonymousAuthenticationToken ANONYMOUS_USER = new
                          AnonymousAuthenticationToken("anonymous", "anonymousUser",
                          AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"));

    private int sessionAbsoluteTimeoutMinutes;
    private int sessionIdleTimeoutMinutes;
    /**
     * Starts at zero so the first timeout getter call refreshes: the current time minus zero
     * exceeds the 300000 ms interval.
     */
    private long sessionTimeoutsRefreshed = 0;
    private long sessionTimeoutsRefreshIntervalMs = 5 * 60 * 1000; // 5 minutes
    private Authentication authentication;
    /**
     * Authentications that passed the password check but still await a TOTP code, keyed by user
     * name. A second login under the same name replaces the earlier entry. Entries leave only
     * through validate2FAVerificationCode. A concurrent map is used because this singleton service
     * is shared by all request threads.
     */
    private final Map<String, Authentication> pendingAuthentications = new ConcurrentHashMap<>();

    static {
        ANONYMOUS_USER.setDetails(new AuthenticationDetails());
    }

    /**
     * A single shared instance; grantSystemRole, removeSystemRole and isSystemRole compare against
     * it by identity (==), not by name.
     */
    public static final Authentication SYSTEM = new SystemAuthentication();

    @RemotingInclude
    public AuthorizationData authenticatePrincipal(String username, String password) {
        return authenticatePrincipal(username, password,true);
    }

    /**
     * The user is looked up before authenticating. Having no local account, or an account the
     * manager reports as EXTERNAL_GROUP, sends the login through the directory branch. isWebUser
     * chooses where the details come from: the HTTP request, or for other callers the RMI thread
     * name. isWebUser also decides whether success events are raised here.
     */
    public AuthorizationData authenticatePrincipal(String username, String password, boolean isWebUser) {
        UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(username, password);

        String loginVia = "WEB UI";
        long newLoginTime = System.currentTimeMillis();

        AuthorizationData authorizationData = null;
        UserAccount user = userAccountService._findByName(username);
        boolean checkLdap = Objects.isNull(user);
        AuthenticationDetails details;
        if(isWebUser){
            details = new AuthenticationDetails(webRequest);
        }else{
            details= new AuthenticationDetails();
            // The remote address of an RMI caller is taken from the thread name. For example, "RMI
            // TCP Connection(3)-host" splits on "-" into two parts, so "host" becomes the address
            // and the login is reported as via PEER HOST. Any other thread name leaves the address
            // unset and the label as WEB UI.
            String currentThreadName = Thread.currentThread().getName();
            if (currentThreadName.startsWith("RMI TCP") && currentThreadName.contains("-")) {
                String[] names = currentThreadName.split("-");
                if (names.length > 1) {
                    String remoteAddress = names[1];
                    details.setRemoteAddress(remoteAddress);
                }
                loginVia = "PEER HOST";
            }
        }
        try {
            details.setLastLogin(new Timestamp(newLoginTime));
            usernamePasswordAuthenticationToken.setDetails(details);

            // Throws AuthenticationException on bad credentials; the catch below reports the
            // failure and then rethrows it.
            Authentication authentication = manager.authenticate(usernamePasswordAuthenticationToken);
            if(UserAccount.Type.EXTERNAL_GROUP.equals(((AuthenticationDetails)authentication.getDetails()).getUserAccountType())){
                checkLdap=true;
            }
            // The order of the || matters. With no local account checkLdap is already true, so
            // user is never dereferenced while null. Logins with neither a directory path nor 2FA
            // go to the else branch, which puts the authentication straight into the context.
            if (checkLdap || user.getIsUsing2FA()){
                if(checkLdap) {
                    // A directory user with no LdapRootUsers row is logged in at once, without a
                    // second factor. If checkUserType names it root_ldap_user, a row with 2FA off
                    // is created, so its next login takes the branch below. A row with 2FA off
                    // also logs in at once.
                    LdapRootUsers ldapUser=ldapRootUserService._findByName(username);
                    if (Objects.isNull(ldapUser)) {
                        SecurityContextHolder.getContext().setAuthentication(authentication);
                        String userType = userAccountService.checkUserType(username);
                        if("root_ldap_user".equalsIgnoreCase(userType))
                            createLocalEntryForLDAPUser(username);
                        return obtainAuthorizationData();
                    } else {
                        if (!ldapUser.getIsUsing2FA()) {
                            SecurityContextHolder.getContext().setAuthentication(authentication);
                            return obtainAuthorizationData();
                        }
                    }
                    // The result is built from the parked authentication rather than from the
                    // context, because web callers do not yet have it in their context. Non-web
                    // callers get it in their context at once as well; the parked copy is what
                    // validate2FAVerificationCode installs later.
                    if(ldapUser.getIsUsing2FA()){
                        if (!isWebUser){
                            SecurityContextHolder.getContext().setAuthentication(authentication);
                        }
                        pendingAuthentications.put(username, authentication);
                        return obtainAuthorizationData(ldapUser.getIsUsing2FA(), authentication);
                    }
                    return authorizationData;
                }
                // Reached only with a local account whose 2FA is on. Non-web callers also get the
                // authentication in their context now, while web callers wait for the code.
                if (user.getIsUsing2FA() && !isWebUser) {
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                    pendingAuthentications.put(username, authentication);
                    return obtainAuthorizationData(user.getIsUsing2FA(), authentication);
                }
                pendingAuthentications.put(username, authentication);
                authorizationData = obtainAuthorizationData(user.getIsUsing2FA(), authentication);
                return authorizationData;
            }else{
                // No second factor: the context is set first, so obtainAuthorizationData, called
                // with false, reads it there. The success event is raised only for web logins.
                logger.info("2FA is disabled for user {} ", username);
                SecurityContextHolder.getContext().setAuthentication(authentication);
                authorizationData = obtainAuthorizationData(user.getIsUsing2FA(),null);
                if(isWebUser){
                raiseUserLoginSuccessEvent();
                }
                return authorizationData;
            }

        } catch(AuthenticationException aex) {
            // Failed logins raise USER_LOGIN_FAILED unless the name belongs to a MACHINE account.
            // Unknown names are reported too, since a null account passes the check. The reason
            // carries the localized exception message, and the event target is the name, a dash,
            // and the login time.
            logger.error("Error cause: {}", aex.getMessage());
            UserAccount account = userAccountService._findByName(username);
            if(account == null || !account.getType().equals(UserAccount.Type.MACHINE)) {
                HashMap<String, String> eventDescriptionParams = new HashMap<>();
                eventDescriptionParams.put("<login_via>", loginVia);
                eventDescriptionParams.put("<user_name>", username);
                eventDescriptionParams.put("<node_name>", sysInfoService.getLocalHostName());
                eventDescriptionParams.put("<reason>", aex.getLocalizedMessage());

                Date loginTime = new Date(newLoginTime);
                String targetEntity = username + "-" + loginTime.toString();
                UserAccountEventData userAccountEventData = new UserAccountEventData(null, username,
                        null, null, loginTime, null, loginVia);
                if(!StringUtils.isEmpty(details.getRemoteAddress())) {
                    userAccountEventData.setUserMachine(details.getRemoteAddress());
                }

                IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(userAccountEventData);
                IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.USER_LOGIN_FAILED;

                EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "authentication-service", eventDescriptionParams);
                eventGeneralData.setAuthenticationData(new AuthenticationData(username, details, isVCenterUserLogin()));
                eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
            }
            // Rethrown so the remoting caller sees the failure; nothing has been placed in the
            // context or the pending map.
            throw aex;
        }
    }

    @RemotingInclude
    public void validate2FAVerificationCode(String username, String verificationCode) {
        validate2FAVerificationCode(username,verificationCode,true);
    }
    
     /**
      * Both tables are checked, so a name present in both must pass both secrets with the same
      * code. If neither a local account nor an LdapRootUsers row exists, a BadCredentialsException
      * is thrown. A wrong code also throws. twoFAEnabled turns true only when the code is non-null
      * and the matching row has 2FA on and a secret. Only then is the pending entry removed and
      * installed. A null code, or a secret that is missing, changes nothing and throws nothing.
      */
     public void validate2FAVerificationCode(String username, String verificationCode,boolean isWebUser) {
        UserAccount user = userAccountService._findByName(username);
        LdapRootUsers ldapUser=ldapRootUserService._findByName(username);
        boolean twoFAEnabled=false;
        if (Objects.isNull(user) && Objects.isNull(ldapUser)) {
            throw new BadCredentialsException("Invalid username");
        }
        if(Objects.nonNull(user)&&user.getIsUsing2FA() && verificationCode != null) {
            if(user.getSecret() != null) {
                twoFAEnabled = true;
                Totp totp = new Totp(user.getSecret());
                // A code that Long.parseLong rejects, such as one containing letters, is refused
                // before Totp.verify ever sees it.
                if ((totp != null && !isValidLong(verificationCode)) || !totp.verify(verificationCode)) {
                    throw new BadCredentialsException("Invalid verification code provided for user " + username);
                }
            }
        }
        if(Objects.nonNull(ldapUser)&& ldapUser.getIsUsing2FA() && verificationCode != null){
            if(ldapUser.getSecret() != null) {
                twoFAEnabled = true;
                Totp totp = new Totp(ldapUser.getSecret());
                if ((totp != null && !isValidLong(verificationCode)) || !totp.verify(verificationCode)) {
                    throw new BadCredentialsException("Invalid verification code provided for ldap user " + username);
                }
            }
        }
            // remove both fetches and drops the entry, so one parked login can be promoted only
            // once. A later call with the same name finds nothing to install.
            Authentication pendingAuthentication = (twoFAEnabled && username != null)
                    ? pendingAuthentications.remove(username) : null;
            if (pendingAuthentication != null) {
                SecurityContextHolder.getContext().setAuthentication(pendingAuthentication);
                logger.info("2FA verification code is valid for user {}, Access is granted.", username);
            }
            // The login event is raised here rather than at password time for web 2FA logins. It
            // needs the authentication already in the context, which the line above provides.
            if(isWebUser && pendingAuthentication != null){
                raiseUserLoginSuccessEvent();
            }
    }

    /**
     * Authenticates through the same manager but leaves the context, the pending map and the
     * events untouched. It returns the result for the caller to use, and an
     * AuthenticationException propagates unchanged.
     */
    public Authentication authenticatePrincipalToDBOnly(String username, String password, boolean isWebUser) {
        UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(username, password);
        AuthenticationDetails details;
        if(isWebUser){
            details=new AuthenticationDetails(webRequest);
        }else{
            details=new AuthenticationDetails();
        }
        long newLoginTime = System.currentTimeMillis();
        details.setLastLogin(new Timestamp(newLoginTime));
        usernamePasswordAuthenticationToken.setDetails(details);
        return manager.authenticate(usernamePasswordAuthenticationToken);
    }

    @RemotingInclude
    public AuthorizationData authenticateVcenterSession(String sessionId, String serviceUrl) {
        UserDetails user = null;
        // check if user has administrator privileges
        boolean isAdmin = vmwareAccessService.checkSessionUserAdminPrivilege(sessionId, serviceUrl);
        // Only a vCenter session with administrator rights is mapped, and it maps to the local
        // vcenter_user account. Otherwise, or if that account is disabled, the method returns the
        // data of whatever the context already holds.
        if(isAdmin) {
            try {
                user = localUserDetailService.loadUserByUsername("vcenter_user");
            } catch(Exception e) {
                // A failed lookup of vcenter_user also falls back to the existing context instead
                // of propagating.
                return obtainAuthorizationData();
            }
            if(user != null && user.isEnabled()) {
                logger.info("single-sign-on for vcenter session on {}", serviceUrl);
                VcenterAccount vcenterAuth = new VcenterAccount(user, sessionId);
                AuthenticationDetails details = new AuthenticationDetails(webRequest);
                long newLoginTime = System.currentTimeMillis();
                details.setLastLogin(new Timestamp(newLoginTime));
                vcenterAuth.setDetails(details);
                // An AbstractAuthenticationToken starts unauthenticated, so the flag must be set
                // before the token goes into the context.
                vcenterAuth.setAuthenticated(true);
                SecurityContextHolder.getContext().setAuthentication(vcenterAuth);
                raiseUserLoginSuccessEvent();
            }
        }

        return obtainAuthorizationData();
    }

    /**
     * Reads the name and details from the context, so it must run after the new authentication is
     * installed. The login time comes from the lastLogin stored in the details at login, not from
     * the current clock.
     */
    private void raiseUserLoginSuccessEvent() {
        String loggedInUserName = getLoggedInUserName();
        AuthenticationDetails details = getLoggedInUserDetail();

        HashMap<String, String> eventDescriptionParams = new HashMap<>();
        eventDescriptionParams.put("<user_name>", loggedInUserName);

        Date loginTime = details.getLastLogin();
        String targetEntity = loggedInUserName + "-" + loginTime.toString();
        UserAccountEventData userAccountEventData = new UserAccountEventData(null, loggedInUserName,
                null, null, loginTime, null);
        if(!StringUtils.isEmpty(details.getRemoteAddress())) {
            userAccountEventData.setUserMachine(details.getRemoteAddress());
        }

        IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(userAccountEventData);
        IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.USER_LOGGED_IN;

        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "authentication-service", eventDescriptionParams);
        eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
    }

    @RemotingInclude
    public void logoutPrincipal() {
        // A logout event is logged when the current details say EXTERNAL_GROUP, or else when a
        // local non-MACHINE account of that name exists. Names with no account and machine logouts
        // raise no event.
        boolean logEvent = false;

        String loggedInUserName = getLoggedInUserName();
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if(authentication != null) {
            AuthenticationDetails details = getLoggedInUserDetail();
            if(details.getUserAccountType() == UserAccount.Type.EXTERNAL_GROUP) {
                logEvent = true;
            }
        }
        if(!logEvent) {
            UserAccount account = userAccountService._findByName(loggedInUserName);
            if (account != null && !account.getType().equals(UserAccount.Type.MACHINE)) {
                logEvent = true;
            }
        }
        if(logEvent) {
            HashMap<String, String> eventDescriptionParams = new HashMap<>();
            eventDescriptionParams.put("<user_name>", loggedInUserName);

            Date logoutTime = new Date(System.currentTimeMillis());
            String targetEntity = loggedInUserName + "-" + logoutTime.toString();
            UserAccountEventData userAccountEventData = new UserAccountEventData(null, loggedInUserName,
                    null, null, null, logoutTime);
            IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(userAccountEventData);
            IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.USER_LOGGED_OUT;

            EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "authentication-service", eventDescriptionParams);
            // The event is sent with a flag to wait for the task thread, before the authentication
            // is replaced below.
            eventGeneralData.setWaitForTaskThreadToFinish(true);
            eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
        }

        // Replaces the authentication rather than clearing it, so later reads see ANONYMOUS_USER
        // and its AuthenticationDetails.
        SecurityContextHolder.getContext().setAuthentication(ANONYMOUS_USER);
    }

    @Override
    @RemotingInclude
    @Secured({"object#admin#delete", "object#admin#update_property"})
    public void kickoutUser(UserAccount useraccount) {
        // Ends every stored session of that user name at once; requires one of the two admin
        // permissions.
        sessionRepository.removeAllSessionsByUserName(useraccount.getUsername());
    }

    /**
     * The body only logs. The eviction of every entry in the "authentication" cache is done by the
     * annotation when the call goes through the Spring proxy.
     */
    @CacheEvict(value = "authentication", allEntries = true)
    public void clearAuthenticationCache() {
        logger.info("Clear authentication cache");
    }

    /**
     * With isUsing2FA true, the authorities are read from the authen argument, because a pending
     * web login is not yet in the context. Otherwise they are read from the context. Each
     * GrantedAuthority is copied as its string, so a token granting "object#admin#delete" yields
     * that one string in the list.
     */
    @RemotingInclude
    @Transactional
    @PolledMethod
    public AuthorizationData obtainAuthorizationData(boolean isUsing2FA,Authentication authen) {
        try {
            if(isUsing2FA){
                Collection<? extends GrantedAuthority> authorities = authen.getAuthorities();
                ArrayList<String> grantedAuthorities = new ArrayList<String>();
                for( GrantedAuthority ga : authorities ) {
                    grantedAuthorities.add(ga.getAuthority());
                }
                return new AuthorizationData(authen.getName(), grantedAuthorities,true);
            }else {
                String username = SecurityContextHolder.getContext().getAuthentication().getName();
                Collection<? extends GrantedAuthority> authorities =
                        SecurityContextHolder.getContext().getAuthentication().getAuthorities();
                ArrayList<String> grantedAuthorities = new ArrayList<String>();
                for (GrantedAuthority ga : authorities) {
                    grantedAuthorities.add(ga.getAuthority());
                }
                return new AuthorizationData(username, grantedAuthorities);
            }
        } catch(Exception e) {
            // Any failure, such as a null authen or an empty context, is logged and turned into a
            // null result instead of an exception.
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    @RemotingInclude
    @Transactional
    @PolledMethod
    public AuthorizationData obtainAuthorizationData() {
        return obtainAuthorizationData(false,null);
    }

    /**
     * Returns -1 when there is no authentication or its principal is not a UserAccountDetail, as
     * with SYSTEM or the anonymous token.
     */
    public long getLoggedInUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        if (authentication != null) {
            Object principal = authentication.getPrincipal();

            if (principal instanceof LocalUserDetailService.UserAccountDetail) {
                return ((LocalUserDetailService.UserAccountDetail)principal).getUserId();
            }
        }

        return -1;
    }

    /**
     * Returns the name of the principal of the current authentication.
     * @return the userName of the current user, or an empty string if there is no authentication.
     */
    public String getLoggedInUserName() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        if (authentication != null) {
            Object principal = authentication.getPrincipal();

            // Principal is tested first. SYSTEM is its own principal and an Authentication is a
            // Principal, so it yields "SYSTEM". The anonymous token's String principal falls
            // through to toString and gives "anonymousUser".
            if (principal instanceof Principal) {
                return ((Principal)principal).getName();
            } else if (principal instanceof LocalUserDetailService.UserAccountDetail) {
                return ((LocalUserDetailService.UserAccountDetail)principal).getUsername();
            }

            return principal.toString();
        }else{
            return "";
        }
    }

    public String getLoggedInUserDomain() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            Object details = authentication.getDetails();
            // Precondition: a non-null authentication must carry AuthenticationDetails, or the
            // cast throws. Only a missing authentication gives the empty string.
            return ((AuthenticationDetails)details).getLdapDomain();
        }else{
            return "";
        }
    }

    public String getLoggedInUserAccountType() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            Object details = authentication.getDetails();
            return ((AuthenticationDetails)details).getUserAccountType().toString();
        }else{
            return "";
        }
    }

    @Secured("auth#")
    public String getLoggedInUserPassword() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            // Returns whatever the current authentication holds as credentials, cast to String:
            // the session id for a VcenterAccount, a fixed marker for SYSTEM.
            return (String)authentication.getCredentials();
        }else{
            return "";
        }
    }

    @Secured({"auth#"})
    public AuthenticationDetails getLoggedInUserDetail() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            Object details = authentication.getDetails();
            if (details != null && details instanceof AuthenticationDetails) {
                return (AuthenticationDetails)details;
            }
        }

        // An empty details object is returned instead of null, so callers can read fields without
        // a null check.
        return new AuthenticationDetails();
    }

    @Secured({"auth#"})
    public boolean isVCenterUserLogin() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication instanceof VcenterAccount;
    }

    /**
     * Installs SYSTEM only when the context is empty or anonymous, so a real user's authentication
     * is never replaced. If SYSTEM or the reserved HA account is already in place, it only traces.
     * Any other authentication is logged as an error and left in place.
     */
    public void grantSystemRole() {
        //do not override anything
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (null != auth && !(auth instanceof AnonymousAuthenticationToken)) {
            if (SYSTEM == auth) {
                logger.trace("No need to re-grantSystemRole.");
            } else if ("account_reserved_for_zebi_ha".equals(auth.getName())) {
                logger.trace("No need to grant SystemRole on top of ReservedHaRole");
            } else {
                try {
                    // The exception is thrown and caught on the spot only so the error log carries
                    // a stack trace showing who asked.
                    throw new Exception("Illegal system role");
                } catch(Exception e) {
                    logger.error("Authentication is {} while trying to grant SystemRole.", auth.getName(), e);
                }
            }
        } else {
            SecurityContextHolder.getContext().setAuthentication(SYSTEM);
        }
    }

    /**
     * Clears the context only if it still holds SYSTEM by identity. A user authentication set in
     * between is left alone, so this pairs safely with grantSystemRole.
     */
    public void removeSystemRole() {
        if (SYSTEM == SecurityContextHolder.getContext().getAuthentication()) {
            SecurityContextHolder.getContext().setAuthentication(null);
        }
    }

    public boolean isSystemRole() {
        return (SYSTEM == SecurityContextHolder.getContext().getAuthentication());
    }


    /**
     * Both values come from stored properties as decimal strings. If either read or parse fails,
     * both fall back to 10080 minutes, which is 7 × 24 × 60, or seven days.
     */
    private void refreshSessionTimeouts() {
        try {
            sessionAbsoluteTimeoutMinutes = Integer.parseInt(
                    commonInfoService.getProperty("session_absolute_timeout_minutes"));
            sessionIdleTimeoutMinutes = Integer.parseInt(
                    commonInfoService.getProperty("session_idle_timeout_minutes"));
        } catch(Exception e) {
            logger.error("Could not set session idle timeouts: ", e);
            sessionAbsoluteTimeoutMinutes = 10080; // 7 days
            sessionIdleTimeoutMinutes = 10080;        // 7 days
        }

        // Stamped even after a fallback, so a failing property is retried only once the
        // five-minute interval has passed again.
        sessionTimeoutsRefreshed = System.currentTimeMillis();
    }

    @Override
    public int getSessionAbsoluteTimeoutMinutes() {
        // For example, with the last refresh at time T, a call at T + 300001 ms reloads both
        // values, while a call at T + 300000 ms still returns the cached ones.
        if(System.currentTimeMillis()-sessionTimeoutsRefreshed > sessionTimeoutsRefreshIntervalMs) {
            refreshSessionTimeouts();
        }
        return sessionAbsoluteTimeoutMinutes;
    }

    @Override
    public int getSessionIdleTimeoutMinutes() {
        if(System.currentTimeMillis()-sessionTimeoutsRefreshed > sessionTimeoutsRefreshIntervalMs) {
            refreshSessionTimeouts();
        }
        return sessionIdleTimeoutMinutes;
    }

    @RemotingInclude
    @Secured({"auth#"})
    public SessionTimeoutSettings getSessionTimeoutSettings() {
        SessionTimeoutSettings sts = new SessionTimeoutSettings();
        sts.setAbsoluteTimeoutMinutes(getSessionAbsoluteTimeoutMinutes());
        sts.setIdleTimeoutMinutes(getSessionIdleTimeoutMinutes());
        return sts;
    }

    /**
     * The parameters come idle first, then absolute, while the properties are written absolute
     * first. Refreshing at once serves the new values without waiting out the five-minute cache.
     */
    @RemotingInclude
    @Secured({"method#admin#update"})
    public void setSessionTimeoutSettings(int idleTimeoutMinutes, int absoluteTimeoutMinutes) {
        commonInfoService.setProperty("session_absolute_timeout_minutes",
                String.valueOf(absoluteTimeoutMinutes), true);
        commonInfoService.setProperty("session_idle_timeout_minutes",
                String.valueOf(idleTimeoutMinutes), true);

        refreshSessionTimeouts();
    }

    /**
     * Accepts any string Long.parseLong takes, including a leading sign. Null or non-numeric input
     * returns false instead of throwing.
     */
    private boolean isValidLong(String code) {
        try {
            Long.parseLong(code);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * Creates the row with 2FA off and no secret. The next login of this directory user finds the
     * row and is logged in directly without a code.
     */
    private void createLocalEntryForLDAPUser(String username){

        LdapRootUsers account = new LdapRootUsers();
        account.setUsername(username);
        account.setUsing2FA(false);
        account.setSecret(null);
        ldapRootUserService.create(account);
    }
    
    /**
     * Authentication used for internal system-level operations.
     */
    private static final class SystemAuthentication implements Authentication {

        /**
         * The constructor adds one Authority built from ACCOUNT_ID, 2 and wildcard strings. NAME
         * serves as both the name and the details, and the principal is the object itself.
         */
        private static final long serialVersionUID = 8205506607382495087L;
        public static final String NAME = "SYSTEM";
        public static final long ACCOUNT_ID = 9999l;

        private final Collection<GrantedAuthority> authorities = new ArrayList<>();

        public SystemAuthentication() {
            this.authorities.add(new Authority(ACCOUNT_ID, 2, "*", "*", "SYSTEM"));
        }

        /**
         * Each call returns a new list, so callers cannot change the shared list of this static
         * instance. The Authority objects in it are the same ones, not copies.
         */
        @Override
        public Collection<GrantedAuthority> getAuthorities() {
            // for security consideration, need to return a new copy of collection always.
            Collection<GrantedAuthority> newList = new ArrayList<>();
            for (GrantedAuthority authority : authorities) {
                newList.add(authority);
            }
            return newList;
        }

        @Override
        public Object getCredentials() {
            return "DO_NOT_HAVE_ONE";
        }

        @Override
        public Object getDetails() {
            return NAME;
        }

        @Override
        public Object getPrincipal() {
            return this;
        }

        @Override
        public boolean isAuthenticated() {
            return true;
        }

        /**
         * The argument is ignored, so isAuthenticated stays true for the life of the instance.
         */
        @Override
        public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        }

        @Override
        public String getName() {
            return NAME;
        }
    }
}
