/*
 * Adds to BaseDao role lookups by account and by name, and a replacement of an account's role set
 * that returns per-row counts.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.security.dto.Role;

import java.util.List;

public interface RoleDao extends BaseDao<Role> {
    List<Role> findByUserAccountId(Long userAccountId);

    Role findByName(String name);

    int[] updateRoles(Long accountId, List<Role> roles);
}
