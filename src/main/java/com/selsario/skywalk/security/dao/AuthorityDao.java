/*
 * Declares lookups and bulk replacements for authority records, each tied to an owner id. Records
 * can be fetched by owner alone, by owner and type, by feature prefix, or across a user account
 * and its roles.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.security.dto.Authority;

import java.util.List;

public interface AuthorityDao extends BaseDao<Authority> {

	public List<Authority> findByRoleId(Long ownerId);

	public List<Authority> findByUserAccountId(Long ownerId);

	public List<Authority> findByUserAccountIdAndType(Long ownerId, int type);

	/**
	 * Find Authorities for both users and assigned roles.
	 * 
	 * @param accountId
	 * @return
	 */
	public List<Authority> findByUserAndRole(Long accountId);

	public List<Authority> findByFeature(Long accountId, String feature);

	public int[] updateByRoleId(Long id, List<Authority> list);

	public int[] updateByUserAccountId(Long id, List<Authority> list);

}
