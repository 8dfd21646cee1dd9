/*
 * Manages local database users, machine accounts and external groups mapped to roles, through a
 * DAO the base service holds as baseDao. Creation and save check the password policy and role ids,
 * write through the helper, then call syncToCCR; creation and deletion can also send an account
 * event. Saving a disabled account or deleting one kicks the user out locally and, when
 * haSupported() holds, on the peer node. The class also enables and disables 2FA with a generated
 * secret, and classifies the logged-in user as root or non-root, LDAP or local.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.exception.InvalidRoleException;
import com.selsario.skywalk.common.exception.PasswordPolicyFailureException;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseRepositoryService;
import com.selsario.skywalk.common.service.PeerServiceHelper;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.UserAccountEventData;
import com.selsario.skywalk.security.dao.UserAccountDao;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.dto.Authority;
import com.selsario.skywalk.security.dto.ExternalGroup;
import com.selsario.skywalk.security.dto.Role;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.dto.UserAccount.Type;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jboss.aerogear.security.otp.api.Base32;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingExclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("userAccountService")
@RemotingDestination
public class UserAccountService extends BaseRepositoryService<UserAccount, ServiceEvent> {

  /**
   * Result values of checkUserType; isUserWithoutRootPrivilege accepts only the two root values,
   * compared case-insensitively.
   */
  public final static String ROOT_LDAP_USER = "root_ldap_user";
  public final static String LDAP_USER = "non_root_ldap_user";
  public final static String ROOT_DB_USER = "root_db_user";
  public final static String DB_USER = "db_user";
  public final static String INVALID_USER = "invalid_user";

  @Autowired
  public AuthorityService authorityService;
  @Autowired
  public AuthenticationService authenticationService;
  @Autowired
  public RoleService roleService;
  @Autowired
  public UserAccountServiceHelper helper;
  @Autowired
  public PeerServiceHelper peerServiceHelper;
  @Autowired
  public CCRService ccrService;
  @Autowired private EventCreatorIF eventCreatorIF;
  @Autowired private DashboardService dashboardService;
  @Autowired private LdapDomainService ldapDomainService;

  /**
   * Four lookaheads demand at least one lowercase letter, one uppercase letter, one digit and one
   * symbol from the listed set, space included; length is checked separately in
   * validatePasswordPolicy.
   */
  private final Pattern passwordPolicyPattern = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[~`!@#$%^&*(){}\\[\\]:;,.?|_\\\\/=+\\-'\" ]).*$");

  /**
   * The DAO is handed to the base service, and the type-specific queries below cast baseDao back
   * to UserAccountDao.
   */
  @Autowired
  public UserAccountService(UserAccountDao dao) {
    super(dao, ServiceEvent.class);
  }
  
  public UserAccountService() {
  }
  
  @Secured("method#admin#read")
  public List<UserAccount> findByRole(Role role) {
    // A null role or one with id 0 means no filter: every account of every type is returned.
    if (role == null || role.getId() == 0) {
      return ((UserAccountDao)baseDao).loadAll();
    }

    return ((UserAccountDao)baseDao).findByRoleId(role.getId());
  }
  
  @Secured("method#admin#read")
  public UserAccount findByName(String name) {
    return _findByName(name);
  }
  
  /**
   * Lookup without a permission check for server-side callers such as validateUser; findByName
   * wraps it with the admin read check.
   */
  @RemotingExclude
  public UserAccount _findByName(String name) {
    return ((UserAccountDao)baseDao).findByName(name);
  }

  @Secured("method#admin#read")
  public UserAccount findByNameType(String name, Type type) {
    return ((UserAccountDao)baseDao).findByNameType(name, type);
  }

  @Secured("method#admin#read")
  public UserAccount findByMatchingNameType(String name, Type type) {
    return ((UserAccountDao)baseDao).findByMatchingNameType(name, type);
  }

  @Secured("method#admin#read")
  public List<UserAccount> loadAllLocal(int depth) {
    List<UserAccount> accountList = ((UserAccountDao)baseDao).loadAllByType(Type.USER_DB);
    // Any nonzero depth, negative included, fills roles and authorities with two queries per
    // account; depth 0 returns the accounts as the DAO loaded them.
    if (0 != depth) {
      for (UserAccount account: accountList) {
        List<Role> roles = roleService.findByUserAccount(account);
        List<Authority> authorities = authorityService.findByUserAccount(account);
        account.setRoles(roles);
        account.setAuthorities(authorities);
      }
    }
    return accountList;
  }


  @Secured("method#admin#read")
  @RemotingExclude
  public List<UserAccount> loadAllExternalGroups() {
    List<UserAccount> accountList = ((UserAccountDao)baseDao).loadAllByType(Type.EXTERNAL_GROUP);
    // Groups get only their roles attached; authorities stay as the DAO returned them.
    for (UserAccount account: accountList) {
      List<Role> roles = roleService.findByUserAccount(account);
      account.setRoles(roles);
    }
    return accountList;
  }

  @Secured("method#admin#read")
  @RemotingExclude
  public List<UserAccount> loadAllExternalGroupsByDomain(String domain) {
    List<UserAccount> accountList = ((UserAccountDao)baseDao).loadAllByType(Type.EXTERNAL_GROUP);
    List<UserAccount> result = new ArrayList<UserAccount>();
    for (UserAccount account: accountList) {
      String accountName = account.getUsername();
      // The domain is the text after the last '@', matched ignoring case: 'ops@lab' yields 'lab'.
      // A name without '@' gives lastIndexOf -1, so the whole name is compared.
      String domainName=accountName.substring(accountName.lastIndexOf('@') + 1,accountName.length());
      if (domainName.equalsIgnoreCase(domain)) {
        List<Role> roles = roleService.findByUserAccount(account);
        account.setRoles(roles);
        result.add(account);
      }
    }
    return result;
  }

  @RemotingExclude
  @Secured("method#admin#create")
  public void addGroupRole(String group, String role) {
    // check if group already exists
    UserAccount acct = findByName(group);
    if (acct != null) {
      throw new ZebiException("Group " + group + " is already mapped.",
          ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }
    // New groups are enabled and typed EXTERNAL_GROUP, which makes createAccount skip the password
    // policy; the dirty flags are set on the account handed to helper.create.
    acct = new UserAccount(group);
    acct.setType(Type.EXTERNAL_GROUP);
    acct.setEnabled(true);
    
    // check if role exists
    Role r = roleService.findByName(role);
    if (r == null) {
      throw new ZebiException("Role " + role + " is not found.",
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
    List<Role> roles = Arrays.asList(r);
    acct.setRoles(roles);
    acct.setPropertyDirty(true);
    acct.setRoleDirty(true);
    // Going through create means the role ids are validated, the sync runs and a created event is
    // sent.
    create(acct);
  }
  
  @RemotingExclude
  @Secured("method#admin#update_role")
  public void saveGroupRole(String group, String role) {
    // check if group already exist
    UserAccount acct = findByName(group);
    if (acct == null) {
      throw new ZebiException("Group " + group + " is not mapped yet. Please add the group first.",
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
    
    // check if role exists
    Role r = roleService.findByName(role);
    if (r == null) {
      throw new ZebiException("Role " + role + " is not found.",
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
    
    // update
    List<Role> roles = Arrays.asList(r);
    // The group's roles are replaced by this single role through RoleService rather than save, so
    // no role-id validation or kickout runs; only the sync follows.
    roleService.updateUserAccountRoles(acct, roles);
    syncToCCR();
  }

  @Secured("method#admin#delete")
  @RemotingExclude
  public void deleteGroupRole(String group) {
    UserAccount acct = findByName(group);
    if (acct == null) {
      throw new ZebiException("Group " + group + " is not found. ",
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
    // Going through delete applies the id-below-100 and self-deletion guards to groups as well.
    delete(acct);
  }

  @Secured("method#admin#delete")
  @RemotingExclude
  public void deleteGroupRoleListOnDomain(String domain) {
    List<UserAccount> accountList = loadAllExternalGroupsByDomain(domain);
    // Groups are deleted one by one; if delete throws for one, the loop stops and the groups
    // already deleted stay deleted.
    for (UserAccount acct: accountList) {
      delete(acct);
    }
  }


  @Secured("method#admin#read")
  public List<UserAccount> loadAll(int depth) {
    if (depth == 0) {
      return loadAll();
    }
    
    // Same enrichment as loadAllLocal, but over accounts of every type.
    List<UserAccount> accountList = loadAll();
    for (UserAccount account: accountList) {
      List<Role> roles = roleService.findByUserAccount(account);
      List<Authority> authorities = authorityService.findByUserAccount(account);
      account.setRoles(roles);
      account.setAuthorities(authorities);
    }
    return accountList;
  }
  
  @Secured({"method#admin#read", "method#role#read"})
  public List<UserAccount> getList() {
    List<UserAccount> accountList = baseDao.loadAll();
    for (UserAccount account: accountList) {
      // Password and id are blanked on each returned account, so callers holding only role-read
      // permission receive the accounts without them.
      account.setPassword("");
      account.setId(0L);
    }
    return accountList;
  }
  
  @Secured({"method#admin#read", "method#role#read"})
  public List<UserAccount> getListLocal() {
    List<UserAccount> accountList = ((UserAccountDao)baseDao).loadAllByType(Type.USER_DB);
    for (UserAccount account: accountList) {
      account.setPassword("");
      account.setId(0L);
    }
    return accountList;
  }

  @Override
  public void save(UserAccount account) {
    try {

      // The password is checked only when properties are dirty and the account is not an external
      // group; roles only when the role flag is set.
      if (account.isPropertyDirty() && !Type.EXTERNAL_GROUP.equals(account.getType())) {
        validatePasswordPolicy(account.getPassword());
      }

      if (account.isRoleDirty()) {
        validateRoleAssignments(account.getRoles());
      }

      helper.save(account);
      // Sync and kickout follow only a successful helper.save; the sync runs before the kickout.
      syncToCCR();
      if (!account.isEnabled()) { // disabled the user, kick out user immediately
        kickoutUser(account);
      }

    } catch (DuplicateKeyException dke) {
      // A unique-key clash from the helper is reported as a resource-exists error naming the user.
      throw new ZebiException("'" + account.getUsername() + "' already exists", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    } catch (PasswordPolicyFailureException e) {
      logger.error("Password policy validation failed for User {}", account.getUsername(), e);
      // Policy and role failures are logged with the stack trace and rethrown as a ZebiException
      // carrying only the message.
      throw new ZebiException(e.getMessage());
    } catch (InvalidRoleException e) {
      logger.error("Invalid role while creating User {}", account.getUsername(), e);
      throw new ZebiException(e.getMessage());
    }
  }

  /**
   * The secret is set on the account before it is stored and also returned under the key 'secret';
   * without 2FA the map is empty.
   */
  public HashMap<String, String> create(UserAccount account) {
    HashMap<String, String> secretData = new HashMap<>();
    if (account.getIsUsing2FA()) {
      String secret = generateSecret();
      secretData.put("secret", secret);
      account.setSecret(secret);
    }
    createAccount(account, true);
    return secretData;
  }

  /**
   * Unlike save, creation checks the password (except for external groups) and the roles whatever
   * the dirty flags say. Sync and event follow only a successful helper.create; notify false
   * suppresses just the event.
   */
  private void createAccount(UserAccount account, boolean notify) {
    try {
      if (!Type.EXTERNAL_GROUP.equals(account.getType())) {
        validatePasswordPolicy(account.getPassword());
      }
      validateRoleAssignments(account.getRoles());
      helper.create(account);
    } catch (DuplicateKeyException dke) {
      throw new ZebiException("'" + account.getUsername() + "' already exists",
              ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    } catch (PasswordPolicyFailureException e) {
      logger.error("Password policy validation failed for User {}", account.getUsername(), e);
      throw new ZebiException(e.getMessage());
    } catch (InvalidRoleException e) {
      logger.error("Invalid role while creating User {}", account.getUsername(), e);
      throw new ZebiException(e.getMessage());
    }
    syncToCCR();
    logger.info("User Account created for User: " + account.getUsername() + ".");

    if (notify) {
      IntelliFlashEventTypeIF eventTypeIF = IntelliFlashEventTypeIF.USER_ACCOUNT_CREATED;
      sendUserAccountEvent(account, eventTypeIF);
    }
  }

  private void sendUserAccountEvent(UserAccount account, IntelliFlashEventTypeIF eventTypeIF) {
    // The event carries type name, username, description and roles; each event gets a random UUID,
    // and the map binds the placeholder key <user_name> to the account name.
    UserAccountEventData userAccountEventData = new UserAccountEventData(account.getType().name(),
            account.getUsername(), account.getDescription(), account.getRoles());
    Map<String, String> eventDescriptionParameters = new HashMap<>();
    eventDescriptionParameters.put("<user_name>", account.getUsername());
    EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), account.getUsername(),
            "user-account-service", eventDescriptionParameters);
    IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(userAccountEventData);
    eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, eventTypeIF,
            eventGeneralData, intelliFlashEventDataIF);
  }

  @Override
  @Secured("object#admin#delete")
  public void delete(UserAccount account) {
    // not allowed for predefined admin
    if (account.getId() < 100) {
      throw new ZebiException("Pre-defined admin accounts cannot be deleted.",
          ZebiErrorCode.EZEBI_PERMISSION_DENIED);
    }
    
    // can't delete itself
    if (authenticationService.getLoggedInUserName().equals(account.getUsername())) {
      // The comparison uses the session's login name, so an admin cannot remove the account they
      // are logged in with.
      throw new ZebiException("Cannot delete logged in user itself.",
          ZebiErrorCode.EZEBI_PERMISSION_DENIED);
    }
    // notify is true, so a deletion through this path always sends the deleted event.
    deleteAccount(account, true);
  }

  /**
   * Holds no id or self checks; those are in delete. Order: kickout, base delete, syncToCCR, log,
   * then the event if notify is set.
   */
  @Secured("object#admin#delete")
  public void deleteAccount(UserAccount account, boolean notify) {
    // kick out user immediately
    kickoutUser(account);
    super.delete(account);
    syncToCCR();
    IntelliFlashEventTypeIF eventTypeIF = IntelliFlashEventTypeIF.USER_ACCOUNT_DELETED;
    logger.info("User Account deleted for User: " + account.getUsername() + ".");

    if (notify) {
      sendUserAccountEvent(account, eventTypeIF);
    }

  }
  
  
  /**
   * The local kickout always runs, before any peer call.
   */
  protected void kickoutUser(UserAccount account) {
    // kick out user immediately
    authenticationService.kickoutUser(account);
    
    // kick out on the peer node
    if (haSupported()) {
      // The peer kickout is best-effort: any exception is logged with its message and not
      // rethrown, so the caller's save or delete still completes.
      try {
        IAuthenticationService peerAuthenticationService = peerServiceHelper.getService(IAuthenticationService.class, false);
        peerAuthenticationService.kickoutUser(account);
      } catch (Exception e) {
        logger.error("Unable to kick out user {} from the peer node: {}", account.getUsername(), e.getMessage());
      }
    }
  }
  
  
  /**
   * Role ids looked up by createMachineAccount: 2 when replicationOnly, 4 otherwise.
   */
  private final long replicationRoleId = 2;
  private final long applianceRoleId = 4;
  
  @Secured("method#admin#create")
  public UserAccount createMachineAccount(String machineId, String sharedKey, boolean replicationOnly) {
    // The shared key becomes the password, so it must pass the password policy like any account
    // that is not an external group; authorities start empty and no event is sent.
    UserAccount account = new UserAccount();
    List<Authority> authorities = new ArrayList<Authority>();
    List<Role> roles = new ArrayList<Role>();
    Role role = replicationOnly ? roleService.findById(replicationRoleId) : roleService.findById(applianceRoleId);
    roles.add(role);
    account.setType(Type.MACHINE);
    account.setEnabled(true);
    account.setAuthorities(authorities);
    account.setRoles(roles);
    account.setPassword(sharedKey);
    account.setUsername(machineId);
    account.setPropertyDirty(true);
    account.setRoleDirty(true);
    account.setAuthorityDirty(true);
    createAccount(account, false);
    syncToCCR();
    return account;
  }

  /**
   * Each change in this class ends here: administrators are synced through CCRService, then the
   * authentication cache is cleared.
   */
  protected void syncToCCR() {
    ccrService.syncAdministrator();
    authenticationService.clearAuthenticationCache();
  }
  
  /**
   * Reads the current session's details; a null last-login timestamp yields null, otherwise the
   * same instant as a Date.
   */
  public Date getLastLoginTime(String name) {
    AuthenticationDetails details = authenticationService.getLoggedInUserDetail();
    Timestamp lastLogin = details.getLastLogin();
    if (lastLogin == null) {
      return null;
    } else {
      return new Date(lastLogin.getTime());
    }
  }

  /**
   * Self-service disable: a null code is rejected before any lookup, then the logged-in user's own
   * code must validate before the DAO clears 2FA.
   */
  public void disable2FA(String verificationCode) {
    String loggedInUser = authenticationService.getLoggedInUserName();
    if (Objects.isNull(verificationCode)) {
      throw new BadCredentialsException("Invalid Request, 2FA is already disabled for user " + loggedInUser);
    }
    authenticationService.validate2FAVerificationCode(loggedInUser, verificationCode, false);
    ((UserAccountDao)baseDao).disable2FA(loggedInUser);
    syncToCCR();
  }

  /**
   * Root only: the first dashboard user detail must contain 'root'. Both users must exist or
   * validateUser throws; the target must currently use 2FA, and the caller's own code is checked
   * only when the caller has 2FA.
   */
  public void disable2FA(String username, String verificationCode) {
    String loggedInUser = authenticationService.getLoggedInUserName();
    String loggedInUserDetails[] = dashboardService.getUserDetails();
    if (loggedInUserDetails[0].contains("root")) {
      UserAccount user = validateUser(username);
      if (!user.getIsUsing2FA()) {
        throw new BadCredentialsException("Invalid Request, 2FA is already disabled for user " + username);
      }
      user = validateUser(loggedInUser);
      if (user.getIsUsing2FA()) {
        authenticationService.validate2FAVerificationCode(loggedInUser, verificationCode, false);
      }
      ((UserAccountDao)baseDao).disable2FA(username);
      syncToCCR();
    } else {
      throw new BadCredentialsException("Invalid Request, logged in user " + loggedInUser + " doesn't have required privilege to disable 2FA for user " + username);
    }
  }

  /**
   * Enables 2FA for the logged-in user: a fresh secret is stored with the flag and returned under
   * 'secret'; a user who already has it is rejected.
   */
  public HashMap<String, String> enable2FA () {
    HashMap<String, String> secretData = new HashMap<>();
    String username = authenticationService.getLoggedInUserName();
    UserAccount user = validateUser(username);
    if (user.getIsUsing2FA()) {
      throw new BadCredentialsException("Invalid Request, 2FA is already enabled for user " + username);
    }
    if (!user.getIsUsing2FA()) {
      String secret = generateSecret();
      ((UserAccountDao)baseDao).enable2FA(username, true, secret);
      secretData.put("secret", secret);
    }
    syncToCCR();
    return secretData;
  }

  @Secured("method#admin#update")
  public HashMap<String, String> enable2FA (String userName) {
    logger.info("Enforcing 2FA for user {}",userName);
    HashMap<String, String> secretData = new HashMap<>();
    UserAccount user = validateUser(userName);
    if (user.getIsUsing2FA()) {
      throw new BadCredentialsException("Invalid Request, 2FA is already enabled for user " + userName);
    }
    String secret = generateSecret();
    ((UserAccountDao)baseDao).enable2FA(userName, true, secret);
    secretData.put("secret", secret);
    syncToCCR();
    return secretData;
  }

  /**
   * Random Base32 string from the aerogear OTP library, stored and returned as the user's 2FA
   * secret.
   */
  protected String generateSecret() {
    return Base32.random();
  }

  /**
   * Turns an unknown name into BadCredentialsException, so callers never receive a null account.
   */
  public UserAccount validateUser(String username) {
    UserAccount user = _findByName(username);
    if (user == null) {
      throw new BadCredentialsException("Invalid username");
    }
    return user;
  }

  /**
   * The result depends on the session, and username is used only in the LDAP group search. A
   * non-empty domain with type EXTERNAL_GROUP leads to the LDAP branch, and an empty domain with
   * USER_DB to the local one. Any other mix, such as an empty domain with EXTERNAL_GROUP, gives
   * INVALID_USER.
   */
  public String checkUserType(String username) {
    String loggedInUserDomain = authenticationService.getLoggedInUserDomain();
    String loggedInUserAccountType = authenticationService.getLoggedInUserAccountType();
    if (!loggedInUserDomain.isEmpty() && loggedInUserAccountType.equalsIgnoreCase(Type.EXTERNAL_GROUP.toString())) {
      // LDAP user, root or non-root depending on its group roles
      if (isLdapUserWithRootPrivilege(loggedInUserDomain, username)) {
        return ROOT_LDAP_USER;
      }
      return LDAP_USER;
    } else if (loggedInUserDomain.isEmpty() && loggedInUserAccountType.equalsIgnoreCase(Type.USER_DB.toString())) {
      // local DB user, root or non-root
      String loggedInUserDetails[] = dashboardService.getUserDetails();
      // For local users, root means the first dashboard detail contains 'root';
      // disable2FA(username, code) uses the same test.
      if (loggedInUserDetails[0].contains("root")) {
        return ROOT_DB_USER;
      }
      return DB_USER;
    }
    return INVALID_USER;
  }

  /**
   * Returns normally only for ROOT_LDAP_USER or ROOT_DB_USER; LDAP_USER, DB_USER and INVALID_USER
   * throw.
   */
  public void isUserWithoutRootPrivilege(String username) {
    String userType = checkUserType(username);
    if (!ROOT_LDAP_USER.equalsIgnoreCase(userType) && !ROOT_DB_USER.equalsIgnoreCase(userType)) {
      throw new ZebiException("provided user doesn't have root privilege.");
    }
  }

  public boolean isLdapUserWithRootPrivilege(String domainName, String username) {
    // AtomicBoolean lets the ifPresent lambda set the result, since lambdas capture only
    // effectively final locals.
    AtomicBoolean rootPrivilegeStatus = new AtomicBoolean(false);
    // the user's own groups are read under the system role: the user (at login, too) may hold only a read role
    Authentication userAuthentication = SecurityContextHolder.getContext().getAuthentication();
    SecurityContextHolder.getContext().setAuthentication(null);
    authenticationService.grantSystemRole();
    List<ExternalGroup> externalGroups;
    try {
      externalGroups = ldapDomainService.searchGroupRoleListForUser(domainName, username);
    } finally {
      authenticationService.removeSystemRole();
      SecurityContextHolder.getContext().setAuthentication(userAuthentication);
    }
    // True if any group's role equals 'root' ignoring case; only the first such group is logged.
    Optional<ExternalGroup> findGroupWithRootRole = externalGroups
            .stream()
            .filter(externalGroup -> {
              return "root".equalsIgnoreCase(externalGroup.getRole());
            })
            .findFirst();
    findGroupWithRootRole.ifPresent(group -> {
      logger.info("First group with role 'root': {}, {}", group.getGroup(), group.getRole());
      rootPrivilegeStatus.set(true);
    });
    return rootPrivilegeStatus.get();
  }

  private void validatePasswordPolicy(String password) throws PasswordPolicyFailureException {
    // Length is tested first, so 'Ab1!' fails before the pattern runs. 'Abcdef1!' has eight
    // characters and all four classes and passes, while 'Abcdefg1' lacks a symbol and fails.
    if (password == null || password.length() < 8) {
      throw new PasswordPolicyFailureException("Password can't be null and should have least 8 characters");
    }
    if (!passwordPolicyPattern.matcher(password).find()) {
      throw new PasswordPolicyFailureException("Password should have combination of digit, lowercase, uppercase and symbol");
    }
  }

  private void validateRoleAssignments(List<Role> roles) throws InvalidRoleException {
    // Null or empty lists fail, and each requested role must then match a stored role by id only.
    // Example: with stored ids {1, 2, 4}, a request for id 9 fails with a message naming id 9 and
    // its name.
    if (roles == null || roles.isEmpty()) {
      throw new InvalidRoleException("Roles should not be empty, assign role for user");
    }
    List<Role> availableRoles = roleService.loadAll();
    Set<Long> roleIds = availableRoles.stream().map(BaseDomain::getId).collect(Collectors.toSet());
    for (Role req : roles) {
      if (!roleIds.contains(req.getId())) {
        throw new InvalidRoleException("Invalid role- Requested role is not present (" + req.getId() + ", " +req.getName() + ")");
      }
    }
  }
}
