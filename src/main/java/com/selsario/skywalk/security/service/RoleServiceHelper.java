/*
 * Carries out role writes so that each one runs in a single Spring transaction, keeping the role
 * row and its authority list changing together. RoleService calls it as a separate bean, so the
 * @Transactional proxy applies.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.service.BaseRepositoryService;
import com.selsario.skywalk.security.dao.RoleDao;
import com.selsario.skywalk.security.dto.Role;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "roleServiceHelper")
public class RoleServiceHelper extends BaseRepositoryService<Role, ServiceEvent> {

  @Autowired
  public AuthorityService authorityService;

  @Autowired
  public RoleServiceHelper(RoleDao dao) {
    super(dao, ServiceEvent.class);
  }

  public RoleServiceHelper() {
  }

  @Override
  @Transactional
  public void save(Role role) {
    // Writes only what the role marks as changed; a role with neither dirty flag causes no writes.
    if (role.isPropertyDirty()) {
      super.update(role);
    }
    if (role.isAuthorityDirty()) {
      authorityService.updateByRole(role, role.getAuthorities());
    }
  }

  @Transactional
  public void create(Role role) {
    // The insert always happens, while authorities are written only when marked dirty.
    super.insert(role);
    if (role.isAuthorityDirty()) {
      authorityService.updateByRole(role, role.getAuthorities());
    }
  }
}
