package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.common.dao.DataRetrievalFailureException;
import com.selsario.skywalk.security.dto.LdapRootUsers;

import java.util.List;

/**
 * Every name lookup in JdbcLdapRootUsersDao ignores case.
 */
public interface LdapRootUsersDao extends BaseDao<LdapRootUsers> {
	/* Simply returns the object, will not throw exception if it cannot be found */
	public LdapRootUsers findByName(String userName);
	
	/* In case the object is not found, it will throw an exception */
	public LdapRootUsers loadByName(String userName) throws DataRetrievalFailureException;

	public List<LdapRootUsers> loadAllLdapRootUsers();

	/**
	 * In JdbcLdapRootUsersDao, no matching row deletes nothing and raises no error.
	 */
	public void deleteByName(String username);

	public void disable2FA(String username);

	public void enable2FA(String username, boolean isUsing2FA, String secret);
}
