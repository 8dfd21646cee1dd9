/*
 * Manages the stored LDAP and Active Directory domain settings behind admin remote calls, and maps
 * directory groups to local roles. Writes go through initializeProvider, which fills in or checks
 * the server URLs, root DN and NetBIOS name. They then go through create or save, which trim
 * fields and encrypt the admin password before the DAO call; findByDomainName and
 * getActiveLdapDomainList decrypt it again on read. Each successful insert, update and delete ends
 * with syncToCCR, which pushes the change through CCRService. Group-to-role mappings are kept by
 * UserAccountService under the name group@domain, and a directory search through
 * LdapAuthenticationProvider checks that a group exists.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseRepositoryService;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.security.dao.JdbcRoleDao;
import com.selsario.skywalk.security.dao.LdapDomainDao;
import com.selsario.skywalk.security.dto.ActiveDirectoryLdapSchema;
import com.selsario.skywalk.security.dto.CustomLdapSchema;
import com.selsario.skywalk.security.dto.ExternalGroup;
import com.selsario.skywalk.security.dto.LdapDomain;
import com.selsario.skywalk.security.dto.LdapSchema;
import com.selsario.skywalk.security.dto.LdapUserInfo;
import com.selsario.skywalk.security.dto.Role;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.util.StringEncryptor;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service(value = "ldapDomainService")
@RemotingDestination
public class LdapDomainService extends BaseRepositoryService<LdapDomain, ServiceEvent> {
  /**
   * Encrypts the admin password before it is stored; the read paths in this class decrypt it
   * again.
   */
  @Autowired
  @Qualifier(value = "stringEncryptor")
  private StringEncryptor encryptor;

  @Autowired
  private SystemInfoService systemInfoService;
  @Autowired
  private UserAccountService userAccountService;
  @Autowired
  private LdapAuthenticationProvider ldapProvider;
  
  /**
   * Property-driven switch. When true, getActiveLdapDomainList first tries to pick the one domain
   * named in the username, and only then falls back to all enabled domains. The injected property
   * value replaces the initializer.
   */
  @Value(value = "${admin.ldap.optimize.user.domain.exact.match}")
  private boolean optimizeForUserDomainExactMatch = true;
  
  @Value(value = "${admin.ldap.default.port}")
  private int ldapDefaultPort;
  
  @Value(value = "${admin.ldaps.default.port}")
  private int ldapsDefaultPort;
  
  @Autowired
  private ActiveDirectoryLdapSchema adLdapSchema;
  @Autowired
  private CustomLdapSchema customLdapSchema;
  
  @Autowired
  private JdbcRoleDao jdbcRoleDao;

  @Autowired
  public CCRService ccrService;

  
  @Autowired
  public LdapDomainService(LdapDomainDao dao) {
    super(dao, ServiceEvent.class);
  }
  
  public LdapDomainService() {}

  @Secured("method#admin#read")
  @RemotingInclude
  public List<String> getLdapDomainNameList() {
    // Names come back in the order loadAll yields them, with no filtering by enabled state.
    List<LdapDomain> ldapDomainList = ((LdapDomainDao) baseDao).loadAll();
    List<String> ldapDomainNameList = new ArrayList<>();
    for (LdapDomain domain : ldapDomainList) {
      ldapDomainNameList.add(domain.getDomain());
    }
    return ldapDomainNameList;
  }

  @Secured("method#admin#read")
  @RemotingInclude
  public List<LdapDomain> getLdapDomainList() {
    List<LdapDomain> ldapDomainList = ((LdapDomainDao) baseDao).loadAll();
    for (LdapDomain domain : ldapDomainList) {
      // Blanks the admin password on each returned domain so it is not sent back to remote
      // callers.
      domain.setAdminPassword(null);
    }
    return ldapDomainList;
  }

  @Secured("method#admin#create")
  @RemotingInclude
  public void addLdapDomain(LdapDomain ldapDomain, boolean testBeforeAdd) {
    // When requested, the directory test runs before anything is stored, so a server that cannot
    // be bound aborts the add.
    if (testBeforeAdd) {
      testLdapDomain(ldapDomain);
    }
    // Looks up the trimmed name, so ' corp.example.com ' counts as a duplicate of
    // 'corp.example.com'.
    LdapDomain d = findByDomainName(ldapDomain.getDomain().trim());
    if (d != null) {
      throw new ZebiException("LDAP domain " + ldapDomain.getDomain() + " is already configured.",
          ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }
    // initializeProvider resolves the URLs, root DN and NetBIOS name; create then trims, encrypts
    // and inserts.
    ldapDomain = initializeProvider(ldapDomain);
    create(ldapDomain);
  }
  
  @Secured("method#admin#update")
  @RemotingInclude
  public void updateLdapDomain(LdapDomain ldapDomain, boolean testBeforeUpdate) {
    if (testBeforeUpdate) {
      testLdapDomain(ldapDomain);
    }
    LdapDomain d = findByDomainName(ldapDomain.getDomain().trim());
    if (d == null) {
      throw new ZebiException(
          "LDAP domain " + ldapDomain.getDomain() + " is not configured yet. Please add the group first. ",
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
    // Copies the stored id so the update targets the existing row.
    ldapDomain.setId(d.getId());
    // If the caller sent a null admin password, initializeProvider copies the stored decrypted
    // one, which save then encrypts again, so a null password keeps the current one.
    ldapDomain = initializeProvider(ldapDomain);
    save(ldapDomain);
  }
  
  @Secured("method#admin#delete")
  @RemotingInclude
  public void deleteLdapDomain(String domainName) {
    LdapDomain d = findByDomainName(domainName);
    if (d == null) {
      throw new ZebiException("LDAP domain " + domainName + " is not found. ",
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
    // The domain row is removed before its group mappings. A failure in either step is logged with
    // the domain name and rethrown unchanged.
    try {
      delete(d);
      userAccountService.deleteGroupRoleListOnDomain(domainName);
    } catch (Exception e) {
      logger.error("Failed to delete LDAP domain {} and its group mappings.", domainName, e);
      throw e;
    }
  }

  @Secured("method#admin#read")
  public LdapDomain findByDomainName(String domainName) {
    LdapDomain ldapDomain = ((LdapDomainDao) baseDao).findByDomainName(domainName);
    if (ldapDomain != null) {
      // Stored passwords are encrypted, so callers of this method get the plain value.
      ldapDomain.setAdminPassword(encryptor.decrypt(ldapDomain.getAdminPassword()));
    }
    return ldapDomain;
  }


  @Override
  public void delete(LdapDomain ldapDomain) {
    // The sync runs only after the delete has returned without throwing.
    super.delete(ldapDomain);
    syncToCCR();
  }

  protected void create(LdapDomain ldapDomain) {
    try {
      ldapDomain.setDomain(ldapDomain.getDomain().trim());
      // A null admin username or password becomes an empty string, so an encrypted empty password
      // is stored rather than null.
      String username = ldapDomain.getAdminUsername() == null ? "" : ldapDomain.getAdminUsername().trim();
      String password = ldapDomain.getAdminPassword() == null ? "" : ldapDomain.getAdminPassword().trim();
      ldapDomain.setAdminUsername(username);
      ldapDomain.setAdminPassword(encryptor.encrypt(password));
      super.insert(ldapDomain);
    } catch (DuplicateKeyException dke) {
      throw new ZebiException("LDAP domain '" + ldapDomain.getDomain() + "' already exists",
          ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }
    syncToCCR();
  }

  @Override
  public void save(LdapDomain ldapDomain) {
    ldapDomain.setDomain(ldapDomain.getDomain().trim());
    String username = ldapDomain.getAdminUsername() == null ? "" : ldapDomain.getAdminUsername().trim();
    ldapDomain.setAdminUsername(username);
    // Only a non-null password is trimmed and encrypted; a null one is passed to the update as it
    // is.
    if (ldapDomain.getAdminPassword() != null) {
      ldapDomain.setAdminPassword(encryptor.encrypt(ldapDomain.getAdminPassword().trim()));
    }
    super.update(ldapDomain);
    syncToCCR();
  }

  protected void syncToCCR() {
    // Pushes the administrator configuration through CCRService after each change to the domains.
    ccrService.syncAdministrator();
  }  
  
  /**
   * This function provides a list of LDAP domains that is optimized for authenticating a user.
   * If the username provided in the input contains a domain portion and the domain is found in
   * the LDAP domain configuration, then that domain will be returned as the sole item in the
   * returned list. Otherwise, all active LDAP domains are returned.
   * @param username The username to be authenticated
   * @return a list of LDAP domains that has had its adminPassword decrypted.
   */
  protected List<LdapDomain> getActiveLdapDomainList(String username) {
    List<LdapDomain> domains = new ArrayList<>();
    if (optimizeForUserDomainExactMatch) {
      int atChar = username.lastIndexOf('@');
      if (atChar > 0 && atChar < username.length()) {
        String userDomain = username.substring(atChar + 1);
        LdapDomain domain = ((LdapDomainDao) baseDao).findByDomainName(userDomain);
        // A match that is disabled falls through to the NetBIOS check and then to the full list.
        if (domain != null && domain.isEnabled()) {
          domain.setAdminPassword(encryptor.decrypt(domain.getAdminPassword()));
          domains.add(domain);
          return domains;
        }
      }
      // Example: 'CORP\jdoe' gives backslashChar 4 and the NetBIOS name 'CORP'. At least two
      // characters must come before the backslash.
      int backslashChar = username.indexOf("\\");
      if (backslashChar > 1) {
        String userNetbios = username.substring(0, backslashChar);
        LdapDomain domain = ((LdapDomainDao) baseDao).findByNetbiosName(userNetbios);
        if (domain != null && domain.isEnabled()) {
          domain.setAdminPassword(encryptor.decrypt(domain.getAdminPassword()));
          domains.add(domain);
          return domains;
        }
      }
    }

    // Fall through. Return all active LDAP servers with the pre-defined LDAP domain first.
    domains = ((LdapDomainDao) baseDao).loadAllEnabled();
    String systemDomainName = systemInfoService.getSystemHost().getDomainName();
    LdapDomain primaryDomain = null;
    // The system host's domain name is compared ignoring case; if several domains match, the last
    // one in the list is the one moved to the front.
    for (LdapDomain ld : domains) {
      // Every returned domain carries its decrypted password, just as on the single-domain paths
      // above.
      ld.setAdminPassword(encryptor.decrypt(ld.getAdminPassword()));
      if (ld.getDomain().equalsIgnoreCase(systemDomainName)) {
        primaryDomain = ld;
      }
    }
    if (primaryDomain != null) {
      // Move the primary domain to the front of the domain list.
      domains.remove(primaryDomain);
      domains.add(0, primaryDomain);
    }
    return domains;
  }

  /**
   * Builds an AD root DN from a dotted domain name: 'corp.example.com' becomes
   * 'dc=corp,dc=example,dc=com', and null gives an empty string.
   */
  private String rootDnFromDomain(String domain) {
    if (domain == null) {
      return "";
    }
    // Spring's tokenizer trims tokens and drops empty ones, so 'a..b' yields 'dc=a,dc=b'.
    String[] tokens = StringUtils.tokenizeToStringArray(domain, ".");
    StringBuilder root = new StringBuilder();
    if (tokens.length > 0) {
      for (String token : tokens) {
        if (root.length() > 0) {
          root.append(',');
        }
        root.append("dc=").append(token);
      }
    }
    String rootDn = root.toString();
    logger.info("Use {} as the root DN for the AD domain {}", rootDn, domain);
    return rootDn;
  }

  /**
   * Completes and checks a domain in place before it is stored or tested, and returns the same
   * object.
   */
  protected LdapDomain initializeProvider(LdapDomain domain) {
    // A blank or null domain name becomes null here and is written back at the end.
    String domainName = StringUtils.hasText(domain.getDomain()) ? domain.getDomain().trim() : null;
    // To get a complete LdapDomain object, we must have a complete set of properties including
    // the adminPassword which could be obtained from the domain parameter. Otherwise we must
    // retrieve it from the current database.
    if (domain.getAdminPassword() == null) {
      LdapDomain ld = findByDomainName(domainName);
      if (ld != null) {
        domain.setAdminPassword(ld.getAdminPassword());
      }
    }
    
    boolean tlsRequired = domain.isTlsRequired();
    boolean autoDiscoverUrl = domain.isAutoDiscoverUrl();
    String ldapServerUrl = domain.getLdapServerUrl();
    if (autoDiscoverUrl) {
      String[] urls;
      try {
        // The lookup gets the domain name and the TLS flag. An empty result and a NamingException
        // both end as EZEBI_HOST_UNKNOWN.
        urls = ldapProvider.nsLookupLdapService(domainName, tlsRequired);
        if (urls.length == 0) {
          throw new ZebiException("Unable to automatically discover LDAP URLs", ZebiErrorCode.EZEBI_HOST_UNKNOWN);
        }
      } catch (NamingException e) {
        throw new ZebiException("Unable to automatically discover LDAP URLs", ZebiErrorCode.EZEBI_HOST_UNKNOWN, e);
      }
      // Discovered URLs are stored as one comma-separated string, the same form a manual entry
      // uses.
      ldapServerUrl = String.join(",", urls);
    } else {
      if (ldapServerUrl == null) {
        throw new ZebiException("LDAP URL is not configured", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
      }
      ldapServerUrl = ldapServerUrl.trim();
      String[] urls = ldapServerUrl.split(",");
      for (String url: urls) {
        String lowercaseUrl = url.toLowerCase().trim();
        if (!lowercaseUrl.startsWith("ldap://") && !lowercaseUrl.startsWith("ldaps://")) {
          throw new ZebiException("LDAP URL must start with ldap:// or ldaps://", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
      }
    }
    domain.setLdapServerUrl(ldapServerUrl);

    String rootDn = domain.getRootDn();
    String netbiosName = "";
    // Root DN and NetBIOS handling happen only for the 'AD' schema key. Other schemas keep the
    // given root DN and get an empty NetBIOS name.
    if ("AD".equals(domain.getSchema())) {
      // A root DN given by the caller wins; only a blank one is derived from the domain name.
      rootDn = StringUtils.hasText(rootDn) ? rootDn : rootDnFromDomain(domainName);
      domain.setRootDn(rootDn);
      // If the LDAP server type is AD, we also want to query the netbios name from
      // the LDAP server.
      netbiosName = ldapProvider.queryNetbiosName(domain);
    }
    // The trimmed name replaces the original, so the stored name has no surrounding spaces.
    domain.setDomain(domainName);
    domain.setRootDn(rootDn);
    domain.setNetbios(netbiosName);
    return domain;
  }
  
  /**
   * Builds one ExternalGroup per group name, in input order, with the name of the first role of
   * the local account named group@domain. Groups with no such account, or with no roles, get no
   * role.
   */
  protected List<ExternalGroup> getExternalGroups(List<String> groupNames, String domainName) {
    List<ExternalGroup> result = new ArrayList<>();
    for (String groupName : groupNames) {
      ExternalGroup eg = new ExternalGroup();
      eg.setGroup(groupName);
      UserAccount acct = userAccountService.findByName(groupName + "@" + domainName);
      if (acct != null) {
        List<Role> roles = jdbcRoleDao.findByUserAccountId(acct.getId());
        if (roles != null && roles.size() > 0) {
          eg.setRole(roles.get(0).getName());
        }
      }
      result.add(eg);
    }
    return result;
  }
  
  /**
   * This function tests an LDAP domain. If the schema type is AD and the admin username is not a
   * DN, the user is looked up and a bind is performed using the credentials configured in
   * LdapDomain. Otherwise, a bind as the configured admin is performed.
   *
   * @param domain LDAP domain to be tested
   */
  @RemotingInclude
  @Secured({"method#admin#create", "method#admin#update"})
  public void testLdapDomain(LdapDomain domain) {
    // Fills in the URLs, root DN, NetBIOS name and a missing password before the bind is tried.
    domain = initializeProvider(domain);
    if ("AD".equals(domain.getSchema()) && domain.getAdminUsername() != null &&
        domain.getAdminUsername().indexOf("=") <= 0) {
      // We have a SAM name or UPN as the username. Let's look up the user,
      // bind using the username and password.
      ldapProvider.bindAndSearchForUser(domain.getAdminUsername(), domain.getAdminPassword(), domain, false);
    } else {
      DirContext context = null;
      try {
        // A failed bind surfaces as the exception from bindAsAdmin; the finally block only closes
        // a context that was opened.
        context = ldapProvider.bindAsAdmin(domain);
      } finally {
        if (context != null) {
          try {
            context.close();
          } catch (Exception e) {
            // A failure to close is logged only at debug level, so a successful bind is not
            // reported as a failed test.
            logger.debug(e.getMessage());
          }
        }
      }
    }
  }

  /**
   * This function adds a group-to-role mapping entry in the database.
   * The authenticateAndFindGroups() function is used to check whether the group is valid or not.
   */
  @RemotingInclude
  @Secured("method#admin#create")
  public void addGroupRole(String domainName, String groupName, String roleName) {
    int lastAtSign = groupName.lastIndexOf("@");
    if (lastAtSign > -1 && domainName.equalsIgnoreCase(groupName.substring(lastAtSign + 1))) {
      groupName = groupName.substring(0, lastAtSign);
    }

    // The name is checked by a directory search. If no group matches, nothing is stored and no
    // error is raised.
    if (isGroupOnDomain(groupName, domainName)) {
      userAccountService.addGroupRole(groupName + "@" + domainName, roleName);
    }
  }
  
  @RemotingInclude
  @Secured("method#admin#update_role")
  public void saveGroupRole(String domainGroupName, String roleName) {
    // The full group@domain name is passed through with no directory check.
    userAccountService.saveGroupRole(domainGroupName, roleName);
  }
  
  @RemotingInclude
  @Secured("method#admin#delete")
  public void deleteGroupRole(String group) {
    userAccountService.deleteGroupRole(group);
  }
  
  @RemotingInclude
  @Secured("method#admin#read")
  public List<UserAccount> loadAllExternalGroupsByDomain(String domain) {
    return userAccountService.loadAllExternalGroupsByDomain(domain);
  }
  
  /**
   * This function returns a list of LDAP groups matching the pattern.
   * @param domainName The domain name to be searched.
   * @param groupPattern Pattern with wildcard character (*) to be matched
   * @return List of LDAP groups on the domain
   */
  @RemotingInclude
  @Secured({"method#admin#create", "method#admin#update"})
  public List<String> authenticateAndFindGroups(String domainName, String groupPattern) {
    // Loads the domain with its admin password decrypted before handing it to the provider search.
    // An unknown domain name fails here.
    LdapDomain domain = findByDomainName(domainName);
    if (domain == null) {
      throw new ZebiException("Domain " + domainName + " is not configured", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
    return ldapProvider.searchForGroupsOnDomain(domain, groupPattern);
  }
  
  @RemotingInclude
  @Secured({"method#admin#create", "method#admin#update"})
  public List<ExternalGroup> searchGroupRoleList(String domainName) {
    List<String> groups = authenticateAndFindGroups(domainName, "*");
    return getExternalGroups(groups, domainName);
  }
  
  @RemotingInclude
  @Secured({"method#admin#create", "method#admin#update"})
  public List<ExternalGroup> searchGroupRoleListForGroup(String domainName, String groupName) {
    // A name without a wildcard becomes a contains search, so 'ops' turns into '*ops*'. A name
    // that already has '*' is used as given.
    if (groupName.indexOf("*") < 0) {
      groupName = "*" + groupName + "*";
    }
    List<String> groups = authenticateAndFindGroups(domainName, groupName);
    return getExternalGroups(groups, domainName);
  }
  
  @RemotingInclude
  @Secured({"method#admin#create", "method#admin#update"})
  public List<ExternalGroup> searchGroupRoleListForUser(String domainName, String username) {
    LdapDomain ldapDomain = findByDomainName(domainName);
    if (ldapDomain == null) {
      throw new ZebiException("Domain " + domainName + " is not configured", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
    // Looks up the user with a null password, then maps the groups the provider reports for that
    // user the same way as the other searches.
    LdapUserInfo userInfo = ldapProvider.bindAndSearchForUser(username, null, ldapDomain, false);
    List<String> groups = userInfo.getGroups();
    return getExternalGroups(groups, domainName);
  }
  
  @Secured({"method#admin#read", "method#admin#update"})
  protected boolean isGroupOnDomain(String groupName, String domainName) {
    // The group name is used as the search pattern, so a name containing '*' can match several
    // groups and still count as present.
    List<String> groups = authenticateAndFindGroups(domainName, groupName);
    return groups.size() > 0;
  }

  @RemotingInclude
  @Secured("method#admin#read")
  public Map<String, LdapSchema> getLdapSchemaMap() {
    // The 'AD' key is the schema value that initializeProvider and testLdapDomain compare against.
    HashMap<String, LdapSchema> schemaMap = new HashMap<>();
    LdapSchema sch1 = adLdapSchema;
    LdapSchema sch2 = customLdapSchema;
    schemaMap.put("AD", sch1);
    schemaMap.put("CUSTOM", sch2);
    return schemaMap;
  }

  @RemotingInclude
  @Secured("method#admin#read")
  public List<LdapSchema> getLdapSchemaList() {
    // Holds the same two schemas as getLdapSchemaMap, with AD first.
    List<LdapSchema> schemaList = new ArrayList<>();
    schemaList.add(adLdapSchema);
    schemaList.add(customLdapSchema);
    return schemaList;
  }
}
