/*
 * Manages roles for remote admin calls: listing them with optional hiding and authority loading,
 * looking them up by name or account, assigning them to accounts, and creating, updating and
 * deleting them. Create and update go through RoleServiceHelper, and this class turns a
 * duplicate-key clash into a resource-exists error. Each successful write ends with syncToCCR,
 * which pushes the administrator configuration through CCRService and clears the authentication
 * cache.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseRepositoryService;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.security.dao.RoleDao;
import com.selsario.skywalk.security.dto.Authority;
import com.selsario.skywalk.security.dto.Role;
import com.selsario.skywalk.security.dto.UserAccount;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingExclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("roleService")
@RemotingDestination
public class RoleService extends BaseRepositoryService<Role, ServiceEvent> {

  @Autowired
  public RoleServiceHelper helper;

  @Autowired
  public AuthorityService authorityService;

  @Autowired
  public AuthenticationService authenticationService;

  @Autowired
  public UserAccountService userAccountService;

  @Autowired
  public CCRService ccrService;

  /**
   * Comma-separated role names left out when loadAll is called with includeHiddenRoles false.
   */
  @Value("${hidden.roles}")
  public String hiddenRoles;

  @Autowired
  public RoleService(RoleDao dao) {
    super(dao, ServiceEvent.class);
  }

  public RoleService() {
  }

  @Secured("method#role#read")
  public List<Role> loadAll(boolean includeDepth, boolean includeHiddenRoles) {
    // Hidden roles are dropped before authorities are loaded, so no lookups are made for them.
    List<Role> roleList = loadAll();
    if(!includeHiddenRoles) {
      removeHiddenRoles(roleList);
    }
    if (includeDepth) {
      // One authority lookup is made per remaining role.
      for (Role role : roleList) {
        List<Authority> authorities = authorityService.findByRole(role);
        role.setAuthorities(authorities);
      }
    }

    return roleList;
  }

  private void removeHiddenRoles(List<Role> roleList) {
    if(hiddenRoles != null) {
      // Example: ' ops , audit ' trims to 'ops , audit' and splits into {'ops', 'audit'}. Role
      // names are matched exactly, with case counting.
      Set<String> hiddenRolesSet = new HashSet<String>(Arrays.asList(hiddenRoles.trim().split("\\s*,\\s*")));
      if(hiddenRolesSet.size() > 0) {
        Iterator<Role> iterator = roleList.iterator();
        while(iterator.hasNext()) {
          if(hiddenRolesSet.contains(iterator.next().getName())) {
            iterator.remove();
          }
        }
      }
    }
  }

  @Secured("object#admin#read")
  public List<Role> findByUserAccount(UserAccount account) {
    return _findByUserAccount(account);
  }

  @RemotingExclude
  public List<Role> _findByUserAccount(UserAccount account) {
    return ((RoleDao)baseDao).findByUserAccountId(account.getId());
  }

  @Secured("method#admin#read")
  public Role findByName(String name) {
    return ((RoleDao)baseDao).findByName(name);
  }

  @Secured("object#admin#update_role")
  public int[] updateUserAccountRoles(UserAccount account, List<Role> roles) {
    // Returns the DAO's update counts; the sync runs only if the update did not throw.
    int[] result = ((RoleDao)baseDao).updateRoles(account.getId(), roles);
    syncToCCR();
    return result;
  }

  @Override
  public void save(Role role) {
    try {
      helper.save(role);
    } catch (DuplicateKeyException dke) {
      throw new ZebiException("'" + role.getName() + "' role already exists",
          ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }
    syncToCCR();
  }

  public void create(Role role) {
    try {
      helper.create(role);
    } catch (DuplicateKeyException dke) {
      throw new ZebiException("'" + role.getName() + "' role already exists",
          ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }
    syncToCCR();
  }

  @Override
  public void delete(Role role) {
    // A role still assigned to any account cannot be deleted. The error lists those accounts, e.g.
    // "'ops' role is used by u1,u2".
    List<UserAccount> accountList = userAccountService.findByRole(role);
    if (accountList != null && accountList.size() > 0) {
      String accountNames =
          accountList.stream().map(userAccount -> userAccount.getUsername())
              .collect(Collectors.joining(","));
      throw new ZebiException("'" + role.getName() + "' role is used by " + accountNames,
          ZebiErrorCode.EZEBI_RESOURCE_INUSE);
    }
    super.delete(role);
    syncToCCR();
  }

  @RemotingExclude
  protected void syncToCCR() {
    // The authentication cache is cleared after the sync, and both run after every successful role
    // write in this class.
    ccrService.syncAdministrator();
    authenticationService.clearAuthenticationCache();
  }
}
